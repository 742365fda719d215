/*
 * Holds one stored account's profile, credentials and session values, and converts them to and
 * from a user_info row. toContentValues encrypts the password and local MAC with SeeData and
 * stores them as uppercase hex text. loadFromCursor does the reverse: it hex-decodes and then
 * decrypts them. Most setters turn null or empty input into "", so a field set through them is
 * non-null and is written out. sessionId, desKey, publicKey and hexEncUser start as null, and they
 * are left out of the ContentValues until they are set.
 */
package com.zalvobex.launcher.userinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fennolor.SeeData;

public class UserInfo {
	
	private String username = "";
	
	private String nickname = "";
	
	private String realname = "";
	
	private String headImg = "";
	
	private String password = "";
	
	private String uid = "";
	
	private String sessionId;

	private String desKey;

	private String publicKey;
	
	private String hexEncUser;

	private String lastBook = "";

	private String localMac = "";
	
	/**
	 * Returns the digit's index in the uppercase digit string; for example 'B' gives 11. Callers
	 * uppercase the input first, because a character outside the string gives indexOf -1, which
	 * casts to byte -1.
	 */
	private byte hexCharToByte(char hex) {
		String hexDigits = "0123456789ABCDEF";
		return (byte)hexDigits.indexOf(hex);
	}
	
	/**
	 * Masking with 0xFF turns a negative byte into 0–255 before formatting, so -1 becomes "FF". A
	 * single digit gets a leading 0, so 10 becomes "0A". A null or empty array returns null, not
	 * "".
	 */
	private String bytesToHex(byte []byteArray) {
		StringBuilder digitString = new StringBuilder("");
		if(byteArray == null || byteArray.length <= 0) return null;
		for(int i = 0; i < byteArray.length; i++) {
			String digits = Integer.toHexString(byteArray[i] & 0x00FF).toUpperCase();
			if(digits.length() < 2) {
				digitString.append(0);
			}
			digitString.append(digits);
		}
		return digitString.toString();
	}	
	
	/**
	 * Inverse of bytesToHex. The input is uppercased so lowercase hex decodes too, and each pair
	 * of characters becomes the high nibble shifted left by 4 ORed with the low nibble. For
	 * example, "0aff" becomes {0x0A, (byte)0xFF}. An odd final character is dropped, because the
	 * length is halved with integer division.
	 */
	private byte[] hexToBytes(String hexString) {
		if(hexString == null || hexString.equals(""))
			return null;
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2; 
		char [] ch = hexString.toCharArray();
		byte [] retByte = new byte[length];
		for(int i = 0; i < length; i++)
			retByte[i] = (byte)(hexCharToByte(ch[i*2]) << 4 | hexCharToByte(ch[i*2+1]));
		return retByte;
	}
	
	/**
	 * username is always put, even if it is empty. Each other column is put only when its field is
	 * non-null, so a null field leaves that column out.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("username", username);
		if (nickname != null) {
			values.put("nickname", nickname);
		}

		if (realname != null) {
			values.put("realname", realname);
		}

		if (headImg != null) {
			values.put("headimg", headImg);
		}

		// The password is encrypted even when it is ""; if encryption yields no bytes, bytesToHex
		// returns null and the pswd value is null.
		if (password != null) {
			SeeData.initialize("");
			byte[] encryptedPassword = SeeData.SeeEncryptData(password.getBytes(), "", 1);
			values.put("pswd", bytesToHex(encryptedPassword));
		}

		if (uid != null) {
			values.put("uid", uid);
		}

		if (hexEncUser != null) {
			values.put("hexencuser", hexEncUser);
		}

		if (sessionId != null) {
			values.put("sessionid", sessionId);
		}
		
		if (desKey != null) {
			values.put("deskey", desKey);
		}

		if (publicKey != null) {
			values.put("publickey", publicKey);
		}

		if (lastBook != null) {
			values.put("lastbook", lastBook);
		}

		// Unlike the password, an empty MAC is skipped entirely rather than encrypted.
		if (!TextUtils.isEmpty(localMac)) {
			SeeData.initialize("");
			byte[] encryptedMac = SeeData.SeeEncryptData(localMac.getBytes(), "", 1);
			values.put("localmac", bytesToHex(encryptedMac));
		}

		
		return values;
	}
	
	/**
	 * Each column is read only when the cursor has it (index not -1); a missing column leaves the
	 * field's current value.
	 */
	public void loadFromCursor(Cursor cursor) {

		// username
		int idx = cursor.getColumnIndex("username");
		if(idx != -1){
			username = cursor.getString(idx);
		}

		// nickname
		idx = cursor.getColumnIndex("nickname");
		if (idx != -1) {
			nickname = cursor.getString(idx);
		}

		// realname
		idx = cursor.getColumnIndex("realname");
		if (idx != -1) {
			realname = cursor.getString(idx);
		}
		
		// headimg
		idx = cursor.getColumnIndex("headimg");
		if (idx != -1) {
			headImg = cursor.getString(idx);
		}

		idx = cursor.getColumnIndex("headbytes");
		if (idx != -1) {
			cursor.getBlob(idx);
		}
		
		// password
		idx = cursor.getColumnIndex("pswd");
		if (idx != -1) {
			String pswd = cursor.getString(idx);
			// A null or blank stored password becomes "" without calling the decryptor.
			if (pswd != null && !pswd.trim().equals("")) {
				SeeData.initialize("");
				byte[] pswdTarget = SeeData.SeeDecryptData(hexToBytes(pswd));
				password = new String(pswdTarget);
			} else {
				password = "";
			}
		}
		
		// uid
		idx = cursor.getColumnIndex("uid");
		if (idx != -1) {
			uid = cursor.getString(idx);
		}

		// hexEncUser
		idx = cursor.getColumnIndex("hexencuser");
		if (idx != -1) {
			this.hexEncUser = cursor.getString(idx);
		}

		// sessionId
		idx = cursor.getColumnIndex("sessionid");
		if (idx != -1) {
			this.sessionId = cursor.getString(idx);
		}
		
		// desKey
		idx = cursor.getColumnIndex("deskey");
		if (idx != -1) {
			this.desKey = cursor.getString(idx);
		}

		// publicKey
		idx = cursor.getColumnIndex("publickey");
		if (idx != -1) {
			this.publicKey = cursor.getString(idx);
		}

		// lastBook
		idx = cursor.getColumnIndex("lastbook");
		if (idx != -1) {
			this.lastBook = cursor.getString(idx);
		}

		// localMac
		idx = cursor.getColumnIndex("localmac");
		if (idx != -1) {
			String macText = cursor.getString(idx);
			if (!TextUtils.isEmpty(macText)) {
				SeeData.initialize("");
				byte[] macBytes = SeeData.SeeDecryptData(hexToBytes(macText));
				this.localMac = new String(macBytes);
			} else {
				this.localMac = "";
			}
		}

	}

	public String getDesKey() {
		return desKey;
	}
	/**
	 * Like the other setters that use TextUtils.isEmpty, this stores "" for null, so the column is
	 * then always written by toContentValues.
	 */
	public void setDesKey(String desKey) {
		if(TextUtils.isEmpty(desKey)) {
			desKey = "";
		}
		this.desKey = desKey;
	}

	public String getHeadImg() {
		return headImg;
	}
	public void setHeadImg(String headImg) {
		if(TextUtils.isEmpty(headImg)) {
			headImg = "";
		}
		this.headImg = headImg;
	}
	
	public String getHexEncUser() {
		return hexEncUser;
	}

	public void setHexEncUser(String hexEncUser) {
		if (TextUtils.isEmpty(hexEncUser)) {
			hexEncUser = "";
		}
		this.hexEncUser = hexEncUser;
	}

	/**
	 * Storing "" here makes toContentValues skip the localmac column.
	 */
	public void setLocalMac(String macText) {
		if (TextUtils.isEmpty(macText)) {
			macText = "";
		}
		this.localMac = macText;
	}

	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		if(TextUtils.isEmpty(nickname)) {
			nickname = "";
		}
		this.nickname = nickname;
	}
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		if(TextUtils.isEmpty(password)) {
			password = "";
		}
		this.password = password;
	}
	
	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		if(TextUtils.isEmpty(publicKey)) {
			publicKey = "";
		}
		this.publicKey = publicKey;
	}

	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		if(TextUtils.isEmpty(realname)) {
			realname = "";
		}
		this.realname = realname;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		if(TextUtils.isEmpty(sessionId)) {
			sessionId = "";
		}
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		if(TextUtils.isEmpty(uid)) {
			uid = "";
		}
		this.uid = uid;
	}
	public String getUsername() {
		return username;
	}
	
	/**
	 * Unlike the other setters, null is ignored and leaves the previous name in place, while "" is
	 * accepted.
	 */
	public void setUsername(String username) {
		if(username != null) {
			this.username = username;
		}
	}
}
