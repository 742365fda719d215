/*
 * Reads Des objects out of an XML string by feeding a pull parser from XmlDataParser into
 * parseDocument, which returns them as a list. Parse errors are printed and whatever list exists
 * at that moment is returned, so the result is null if parsing failed before the document start
 * was handled, for example when createParser returned null.
 */
package com.zalvobex.launcher.login;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DesParser extends XmlDataParser<Des> {

    public List<Des> parse(Des des, String xml) {
        return parseDocument(des, createParser(xml));
    }

    /**
     * Takes the first two <string> elements as desKey and uinfo and adds one Des once a third
     * <string> has been read.
     */
    public List<Des> parseDocument(Des des, XmlPullParser parser) {
        List<Des> results = null;
        Des.DesBuilder builder = null;
        int eventType = 0;
        try {
            eventType = parser.getEventType();
            // index counts <string> tags from 1; it reaches 4 only after the third, 5 once built.
            int index = 1;
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                    .next()) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        if (null == results) {
                            results = new ArrayList<Des>();
                            builder = Des.newBuilder();
                        }
                        continue;

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("string".equalsIgnoreCase(name) && index < 4) {
                            if (index == 1) {
                                builder.setDesKey(parser.nextText());
                            } else if (index == 2) {
                                builder.setUinfo(parser.nextText());
                            }
                            index++;
                        }
                        continue;
                    // nextText() leaves the parser on the END_TAG of the first two strings, and
                    // the loop's next() steps past it, so the first END_TAG seen with index 4
                    // closes the third string; e.g.
                    // <a><string>k</string><string>u</string><string/></a> yields one Des with
                    // desKey k and uinfo u, and fewer than three strings yield an empty list.
                    case XmlPullParser.END_TAG:
                        if(4 == index) {
                            results.add(builder.build());
                            index++;
                        }
                        
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }
}
