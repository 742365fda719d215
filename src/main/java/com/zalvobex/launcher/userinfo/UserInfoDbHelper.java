/*
 * Opens the userinfo.db database through one process-wide helper and defines the user_info table.
 * Any version change drops the table and creates it again, which discards every stored account.
 */
package com.zalvobex.launcher.userinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserInfoDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "userinfo.db";

	private static final int DATABASE_VERSION = 10;

	private static UserInfoDbHelper instance;

	private UserInfoDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * synchronized keeps two threads from each creating a helper. The Context passed on the first
	 * call is the one the helper keeps.
	 */
	public static synchronized UserInfoDbHelper getInstance(Context context) {
		if (null == instance) {
			instance = new UserInfoDbHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// username is the primary key. nickname, pswd and uid are NOT NULL, so inserting a row
		// whose values for these are null or missing fails.
		db.execSQL("CREATE TABLE user_info ("
				+ "username TEXT  PRIMARY KEY ,"
				+ "nickname TEXT NOT NULL,"
				+ "pswd TEXT NOT NULL,"
				+ "realname TEXT ,"
				+ "headimg TEXT ,"
				+ "headbytes BLOB,"
				+ "uid TEXT NOT NULL,"
				+ "hexencuser TEXT ,"
				+ "sessionid TEXT ,"
				+ "deskey TEXT ,"
				+ "publickey TEXT ,"
				+ "lastbook TEXT,"
				+ "localmac TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS user_info");
		onCreate(db);
	}

}
