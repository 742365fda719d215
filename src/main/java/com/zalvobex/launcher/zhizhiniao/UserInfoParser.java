/*
 * Turns server response text into login, user, class and error objects. Responses are parsed with
 * Jsoup and read under a resultinfo element. getAnyType walks resultinfo, result and anyType down
 * to the element holding the payload fields, while getRetValue and getErrorCode read the retcode
 * and ReturnText elements beside it. Each getter returns null when the payload is missing or its
 * key field is empty, and getErrorInfo falls back to localized login-failure messages when no
 * payload is present. ZZNUserInfoObj bundles the parsed pieces with the credentials and region
 * used to log in.
 */
package com.zalvobex.launcher.zhizhiniao;

import android.content.Context;
import android.text.TextUtils;

import com.pep.platform.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UserInfoParser {
	/**
	 * Matched exactly against the trimmed ReturnText in getErrorInfo.
	 */
	private static final String ERR_CODE_1 = "ErrCode:-1";
	private static final String ERR_CODE_2 = "ErrCode:-2";
	private static final String ERR_CODE_3 = "ErrCode:-3";
	private static final String ERR_CODE_4 = "ErrCode:-4";
	private static final String ERR_CODE_5 = "ErrCode:-5";
	private static final String ERR_CODE_100 = "ErrCode:100";
	
	/**
	 * Return codes as read from retcode; RET_ERR is also returned when retcode is absent or empty.
	 */
	public static final String RET_OK = "1";
	public static final String RET_ERR = "-1";
	/**
	 * A retcode of -100 selects the login_fail_return_100 message, and RC_UNKOWN is the code given
	 * to every fallback error.
	 */
	private static final String RC_FAIL = "-100";
	private static final String RC_UNKOWN = "0";
	
	/**
	 * Equality and hash use only the login name, so two objects for the same user are
	 * interchangeable in sets and maps even with different sessions or passwords.
	 */
	public static class ZZNUserInfoObj{
		public ZZNLoginInfo mZZNLoginInfo;
		public ZZNUserInfo mZZNUserInfo;
		public ZZNClassInfo mZZNClassInfo;
		public String mUserName;
		public String mPassword;
		public String mLoginRegion;// 登录地区
		/**
		 * Milliseconds since the epoch, taken when the object is constructed.
		 */
		public long mLoginTime;
		public ZZNUserInfoObj(ZZNLoginInfo loginInfo, ZZNUserInfo userInfo, ZZNClassInfo classInfo, String username,
				String password, String region){
			mZZNLoginInfo = loginInfo;
			mZZNUserInfo = userInfo;
			mZZNClassInfo = classInfo;
			mUserName = username;
			mPassword = password;
			mLoginRegion = region;
			mLoginTime = System.currentTimeMillis();
		}
		@Override
		public boolean equals(Object o) {
			// Compares the two login names; a null own login name or a non-ZZNUserInfoObj argument throws.
			return mZZNUserInfo.loginname.equals(((ZZNUserInfoObj)o).mZZNUserInfo.loginname);// user name
		}
		@Override
		public int hashCode() {
			return mZZNUserInfo.loginname.hashCode();// user name
		}
	}
	
	public static class ZZNClassTeacher{
		public int subjectidx;
		public int teacherid;
		public String subjectname;
		public String teachername;
		public ZZNClassTeacher(int subjectIdx, int teacherId, String subjectName, String teacherName){
			subjectidx = subjectIdx;
			teacherid = teacherId;
			subjectname = subjectName;
			teachername = teacherName;
		}
	}
	
	public static class ZZNClassInfo{
		public int classidx;
		public String classname;
		public boolean isheadteacher;
		/**
		 * Starts empty and is filled by getClassInfo with one entry per subject teacher that has
		 * both indices.
		 */
		public ArrayList<ZZNClassTeacher> stlist;

		public ZZNClassInfo(int classIdx, String className, boolean isHeadteacher){
			classidx = classIdx;
			classname = className;
			isheadteacher = isHeadteacher;
			stlist = new ArrayList<UserInfoParser.ZZNClassTeacher>();
		}
	}
	
	public static class ZZNErrInfo{
		public static final String ERR_USERNAME = "1";
		public static final String ERR_PASSWORD = "2";
		
		public String mMsg;
		public String mCode;
		
		public ZZNErrInfo(String msg, String code){
			mMsg = msg;
			mCode = code;
		}
	}
	
	public static class ZZNUserInfo {
		public String userid;
		public String loginname;//登录名
		public String realname;//真实姓名
		public String email;//邮箱
		public String period;//学段
		public String grade;//年级
		public boolean ismale;//男
		public String birthdate;//出生日期
		public String phonenumber;//移动电话
		public String province;//省
		public String city;//城市
		public String district;//地区
		public String school;//学校
		public String avatar;//头像或 GIF 图片 URL 地址
		
		public ZZNUserInfo(String userId, String loginName, String realName, String eMail, String Period, String Grade, boolean isMale, String birthDate,
				String PhoneNumber, String Province, String City, String District, String School, String Avatar){
			userid = userId;
			loginname = loginName;
			realname = realName;
			email = eMail;
			period = Period;
			grade = Grade;
			ismale = isMale;
			birthdate = birthDate;
			phonenumber = PhoneNumber;
			province = Province;
			city = City;
			district = District;
			school = School;
			avatar = Avatar;
		}
	}
	
	public static class ZZNLoginInfo{
		public String session;
		public String role;
		public String key;
		public String token;
		public ZZNLoginInfo(String sess, String Role, String Key, String Token){
			session = sess;
			role = Role;
			key = Key;
			token = Token;
		}
	}
	
	/*
	 * return Anytype entity
	 */
	private static Element getAnyType(String result){
		// Each step takes the first match found at or below the previous element, so a payload
		// nested deeper is still found. An empty result or any missing level yields null.
		if(!TextUtils.isEmpty(result)){
			Elements elements;
			Element body_ele;
			elements = null;
			body_ele = null;
			// Parsed with Jsoup's lenient HTML parser, which does not fail on malformed input.
			Element doc = Jsoup.parse(result, "");
			if(doc != null){
				elements = doc.getElementsByTag("resultinfo");
				if(elements != null){
					body_ele = elements.first();
					if(body_ele != null){
						elements = body_ele.getElementsByTag("result");
						if(elements != null){
							body_ele = elements.first();
							if(body_ele != null){
								elements = body_ele.getElementsByTag("anyType");
								if(elements != null){
									body_ele = elements.first();
									if(body_ele != null){
										return body_ele;
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the text of the first element with the tag at or below ele, or an empty string when
	 * there is none, so callers test for emptiness rather than null.
	 */
	private static String getElementText(Element ele, String tag){
		Elements elements = ele.getElementsByTag(tag);
		Element body_ele = null;
		if(elements != null){
			body_ele = elements.first();
			if(body_ele != null){
				return body_ele.text();
			}
		}
		return "";
	}
	
	public static ZZNUserInfo getUserInfo(String result){
		Element element = getAnyType(result);
		if(element != null){
			String userid = getElementText(element, "userid");
			String loginname = getElementText(element, "loginname");
			String realname = getElementText(element, "realname");
			String email = getElementText(element, "email");
			String period = getElementText(element, "period");
			String grade = getElementText(element, "grade");
			String ismale_str = getElementText(element, "ismale");
			// Only text equal to "true", ignoring case, gives true; a missing or other value gives
			// false.
			boolean ismale = !TextUtils.isEmpty(ismale_str) ? Boolean.parseBoolean(ismale_str) : false;
			String birthdate = getElementText(element, "birthdate");
			String phonenumber = getElementText(element, "phonenumber");
			String province = getElementText(element, "province");
			String city = getElementText(element, "city");
			String district = getElementText(element, "district");
			String school = getElementText(element, "school");
			String avatar = getElementText(element, "avatar");
			
			// userid is the one required field; the others may be empty strings.
			if(!TextUtils.isEmpty(userid)){
				return new ZZNUserInfo(userid, loginname, realname, email, period, grade, ismale, birthdate, phonenumber, province, city,
						district, school, avatar);
			}
		}
		return null;
	}
	
	public static ZZNClassInfo getClassInfo(String result){
		Element element = getAnyType(result);
		if(element != null){
			String classidx = getElementText(element, "classidx");
			String classname = getElementText(element, "classname");
			String isheadteacher = getElementText(element, "isheadteacher");
			boolean isheadteacher_b = !TextUtils.isEmpty(isheadteacher) ? Boolean.parseBoolean(isheadteacher) : false;
			if(!TextUtils.isEmpty(classidx)){
				// classidx must be an integer string, otherwise Integer.parseInt throws
				// NumberFormatException.
				ZZNClassInfo classinfo = new ZZNClassInfo(Integer.parseInt(classidx), classname, isheadteacher_b);
				Elements elements = element.getElementsByTag("stlist");
				if(elements != null){
					Element stlist = elements.first();
					if(stlist != null){
						// Every SubjectTeacher below the first stlist is read. One with subjectidx
						// 2 and teacherid 15 becomes an entry, while one lacking either value is
						// skipped.
						Elements teacherElements = stlist.getElementsByTag("SubjectTeacher");
						if(teacherElements != null && teacherElements.size() > 0){
							for(Element teacherElement : teacherElements){
								String subjectidx = getElementText(teacherElement, "subjectidx");
								String teacherid = getElementText(teacherElement, "teacherid");
								String subjectname = getElementText(teacherElement, "subjectname");
								String teachername = getElementText(teacherElement, "teachername");
								if(!TextUtils.isEmpty(subjectidx) && !TextUtils.isEmpty(teacherid))
									classinfo.stlist.add(new ZZNClassTeacher(Integer.parseInt(subjectidx), Integer.parseInt(teacherid), subjectname, teachername));
							}
						}
					}
				}
				return classinfo;
			}
		}
		return null;
	}
	
	public static ZZNLoginInfo getLoginInfo(String result){
		Element element = getAnyType(result);
		if(element != null){
			String session = getElementText(element, "session");
			String role = getElementText(element, "role");
			String key = getElementText(element, "key");
			String token = getElementText(element, "token");
			// A login is accepted only with a non-empty session; role, key and token may be empty.
			if(!TextUtils.isEmpty(session)){
				return new ZZNLoginInfo(session, role, key, token);
			}
		}
		return null;
	}
	
	public static String getRetValue(String result){
		if(!TextUtils.isEmpty(result)){
			Elements elements;
			Element ret_ele;
			Element body_ele;
			String ret_str;
			elements = null;
			ret_ele = null;
			body_ele = null;
			ret_str = "";
			Element doc = Jsoup.parse(result, "");
			if(doc != null){
				elements = doc.getElementsByTag("resultinfo");
				if(elements != null){
					body_ele = elements.first();
					if(body_ele != null){
						elements = body_ele.getElementsByTag("retcode");
						if(elements != null){
							ret_ele = elements.first();
							// hasText rejects a retcode holding only whitespace, which then yields
							// RET_ERR.
							if(ret_ele != null && ret_ele.hasText()){
								ret_str = ret_ele.text();
								ret_str = TextUtils.isEmpty(ret_str) ? RET_ERR : ret_str;
								return ret_str;
							}
						}
					}
				}
			}
		}
		return RET_ERR;
	}
	
	/**
	 * Returns the trimmed text of the first ReturnText under resultinfo, or an empty string when
	 * the response or element is missing.
	 */
	private static String getErrorCode(String result){
		if(!TextUtils.isEmpty(result)){
			Elements elements;
			Element returncode;
			Element body_ele;
			String ret_str;
			elements = null;
			returncode = null;
			body_ele = null;
			ret_str = "";
			Element doc = Jsoup.parse(result, "");
			if(doc != null){
				elements = doc.getElementsByTag("resultinfo");
				if(elements != null){
					body_ele = elements.first();
					if(body_ele != null){
						elements = body_ele.getElementsByTag("ReturnText");
						if(elements != null){
							returncode = elements.first();
							if(returncode != null && returncode.hasText()){
								ret_str = returncode.text().trim();
							}
						}
					}
				}
			}
			return ret_str;
		}
		return "";
	}

	public static ZZNErrInfo getErrorInfo(Context context, String result){
		// When the payload exists but has no error text, null is returned rather than a fallback
		// message.
		Element element = getAnyType(result);
		if(element != null){
			String error = getElementText(element, "error");
			String errcode = getElementText(element, "errcode");
			if(!TextUtils.isEmpty(error)){
				return new ZZNErrInfo(error, errcode);
			}
		}else{
			// Without a payload, the message is chosen from retcode and ReturnText; context is
			// used only in this branch.
			String ret = UserInfoParser.getRetValue(result);
			String error_code = getErrorCode(result);
			
			// The default message is replaced by the -100 message when retcode is -100, and any
			// known ReturnText code then overrides both. For example, retcode -100 with ReturnText
			// ErrCode:-2 gives login_fail_error_2.
			String msg = context.getString(R.string.login_fail_return_0);
			if(RC_FAIL.equals(ret)){
				msg = context.getString(R.string.login_fail_return_100);
			}
			
			if(ERR_CODE_1.equals(error_code)){
				msg = context.getString(R.string.login_fail_error_1);
			}else if(ERR_CODE_2.equals(error_code)){
				msg = context.getString(R.string.login_fail_error_2);
			}else if(ERR_CODE_3.equals(error_code)){
				msg = context.getString(R.string.login_fail_error_3);
			}else if(ERR_CODE_4.equals(error_code)){
				msg = context.getString(R.string.login_fail_error_4);
			}else if(ERR_CODE_5.equals(error_code)){
				msg = context.getString(R.string.login_fail_error_5);
			}else if(ERR_CODE_100.equals(error_code)){
				msg = context.getString(R.string.login_fail_error_100);
			}
			// The returned code is always 0 here, so the kind of failure is carried only in the
			// message text.
			return new ZZNErrInfo(msg, RC_UNKOWN);
		}
		return null;
	}
}
