package com.zalvobex.launcher.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Static access to the user_info table through the shared UserInfoDbHelper, matching usernames
 * without regard to case. saveUser records the username in shared preferences, replaces the
 * account's row and then trims the table. trimUsers keeps at most three rows and runs after each
 * save and before each full load.
 */
public class UserInfoDao {
	
	/**
	 * Returns the number of rows deleted. String.valueOf turns a null username into the text
	 * "null", which is then matched as a name.
	 */
	public static int deleteByUsername(Context context, String username) {
		SQLiteDatabase db = UserInfoDbHelper.getInstance(context).getWritableDatabase();
		return db.delete("user_info", "username" + "=? COLLATE NOCASE", new String[]{String.valueOf(username)});
	}
	
	/**
	 * Walks the rows in the order the unsorted query returns them, collecting names while more
	 * than three rows remain, then deletes those names. For example, with 5 rows the first 2 are
	 * collected while the count drops 5→4→3, and the loop then stops.
	 */
	private static void trimUsers(Context context) {
		// find users to be trimmed
		ArrayList<String> usernames = new ArrayList<String>();
		int totalCount = 0;
		SQLiteDatabase db = UserInfoDbHelper.getInstance(context).getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("user_info");
		Cursor c = qb.query(db, null, null, null, null, null, null);
		if(c != null) {
			try {
				totalCount = c.getCount();
				while(c.moveToNext() && totalCount > 3) {
					int idx = c.getColumnIndex("username");
					if(idx != -1){
						usernames.add(c.getString(idx));
					}
					totalCount --;
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
		}
		
		// trim users
		if(!usernames.isEmpty()) {
			for(String username : usernames) {
				if(!TextUtils.isEmpty(username)) {
					db.delete("user_info", "username" + "=? COLLATE NOCASE", new String[]{String.valueOf(username)});
				}
			}
			usernames.clear();
		}
	}
	
	public static void saveUser(Context context, UserInfo userInfo) {
		if(userInfo != null && userInfo.getUsername() != null) {
			// commit writes the preference synchronously before the database work starts.
			SharedPreferences sharedPreferences = context.getSharedPreferences("userinfo_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("userinfokey_username", userInfo.getUsername());
			editor.commit();
			
			SQLiteDatabase db = UserInfoDbHelper.getInstance(context).getWritableDatabase();
			// When an existing row matches, it is deleted and a new row is inserted, so the save
			// always ends in a fresh insert instead of an in-place update.
			int rows = db.update("user_info", userInfo.toContentValues(), "username" + "=? COLLATE NOCASE", new String[]{String.valueOf(userInfo.getUsername())});
			if(rows != 0) {
				deleteByUsername(context, userInfo.getUsername());
			}
			db.insert("user_info", null, userInfo.toContentValues());
			trimUsers(context);
		}
	}
	
	/**
	 * Returns null when no row matches. If the query returns no cursor at all, it returns a new,
	 * empty UserInfo.
	 */
	public static UserInfo findUser(Context context, String username) {
		SQLiteDatabase db = UserInfoDbHelper.getInstance(context).getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("user_info");
		String selection = "username" + "=? COLLATE NOCASE";
		String[] args = new String[]{String.valueOf(username)};
		UserInfo userInfo = new UserInfo();
		Cursor c = qb.query(db, null, selection, args, null, null, null);
		if(c != null) {
			if (c.moveToNext()) {
				userInfo.loadFromCursor(c);
			} else {
				userInfo = null;
			}
			c.close();
		}
		return userInfo;
	}
	
	public static ArrayList<UserInfo> loadAllUsers(Context context) {
		trimUsers(context);
		ArrayList<UserInfo> users = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = UserInfoDbHelper.getInstance(context).getWritableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("user_info");
			c = qb.query(db, null, null, null, null, null, null);
			if (c != null) {
				users = new ArrayList<UserInfo>();
				while (c.moveToNext()) {
					UserInfo userInfo = new UserInfo();
					userInfo.loadFromCursor(c);
					// Inserting at index 0 reverses the cursor order, so the last row read comes
					// first.
					users.add(0, userInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// An empty table gives null rather than an empty list, so callers must check for null. An
		// exception thrown before the list is created also ends in null.
		return (users != null) && (users.size() > 0) ? users : null;
	}
}
