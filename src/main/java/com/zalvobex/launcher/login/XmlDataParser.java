/*
 * Base for parsers that turn XML into Credential lists; a single pull-parser factory is created
 * when the class loads and is shared by every createParser call.
 */
package com.zalvobex.launcher.login;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlDataParser<T extends Credential> {
    private static XmlPullParserFactory factory;
    static {
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the string as UTF-8 bytes and parses them as UTF-8; on any exception, including a
     * null string or a factory that failed to load, it prints the trace and returns null.
     */
    public XmlPullParser createParser(String xml) {
        XmlPullParser parser = null;
        ByteArrayInputStream inputStream = null;
        
        try {
            inputStream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser = factory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return parser;
    };
}
