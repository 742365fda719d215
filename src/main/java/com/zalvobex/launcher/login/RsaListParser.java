/*
 * Reads the RSA service's XML reply into a list of Rsa records, taking the first <string>
 * element's text as the session id and the second's as the public key.
 */
package com.zalvobex.launcher.login;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RsaListParser extends XmlDataParser<Rsa>
{
	/**
	 * @param response 服务器返回的xml
	 */
	public List<Rsa> parseRsaList(Rsa rsaInfo, String response)
	{
		XmlPullParser parser = createParser(response);
		return parseRsaListFromParser(rsaInfo, parser);
	}

	public List<Rsa> parseRsaListFromParser(Rsa rsaInfo,XmlPullParser parser)
	{
		List<Rsa> list = null;
		try {
			int type = parser.getEventType();
			// tagCount only grows, so at most one Rsa is built, added at the first end tag after
			// both values are set; later <string> elements are skipped. A parser already past
			// START_DOCUMENT never creates the list, so null is returned, and an exception returns
			// what was built so far.
			int tagCount = 1;
			Rsa.RsaBuilder builder = null;
			for (; type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if(type == XmlPullParser.START_DOCUMENT)
				{
					if (list == null)
					{
						list = new ArrayList<Rsa>();
						builder = Rsa.newBuilder();
					}
				}else if(type == XmlPullParser.START_TAG){
					String name = parser.getName();
					if("string".equalsIgnoreCase(name)){
						if (tagCount == 1)
						{
							builder.setSessionId(parser.nextText());
						}else if (tagCount == 2){
							builder.setPubKey(parser.nextText());
						}else{
							continue;
						}
						tagCount++;
					}
				}else if(type == XmlPullParser.END_TAG){
					if (tagCount == 3)
					{
						list.add(builder.build());
						tagCount++;
					}
				}
			}
		} catch  (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
