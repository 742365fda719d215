/*
 * Walks an XML pull parser from its current event to the end of the document and builds one User
 * for each "msg" element. The builder is filled from the uid, nickname, real, img and figure
 * attributes at the start tag, then built and added at the matching end tag. The String overload
 * only creates a parser with the inherited createParser and delegates. Any exception is printed
 * and the list gathered so far is returned.
 */
package com.zalvobex.launcher.login;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds one User per "msg" element from its attributes.
 */
public class UserListParser extends XmlDataParser<User> {

    public List<User> readUsers(User user, String text){
        return readUsers(user, createParser(text));
    }

    public List<User> readUsers(User user, XmlPullParser parser) {
        // Created only on the START_DOCUMENT event, so the parser must still be at that event;
        // otherwise the first "msg" end tag throws inside the try and the method returns null.
        List<User> users = null;
        User.UserBuilder builder = null;
        try{

            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        users = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("msg".equals(parser.getName())) {
                            builder =  User.newBuilder();
                            // Every parsed user gets the same Pid value of 1.
                            builder.setPid(Pid.of(1L));
                            builder.setUid(parser.getAttributeValue(null, "uid"));
                            builder.setNickname(parser.getAttributeValue(null, "nickname"));
                            builder.setRealName(parser.getAttributeValue(null, "real"));
                            builder.setImageUrl(parser.getAttributeValue(null,"img"));
                            builder.setFigure(parser.getAttributeValue(null, "figure"));

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("msg".equals(parser.getName())) {
                            users.add(builder.build());
                        }
                        break;
                }
                eventType = parser.next();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return users;

    }

}
