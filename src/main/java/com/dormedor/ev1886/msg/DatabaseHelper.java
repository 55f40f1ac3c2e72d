/*
 * SQLiteOpenHelper for a message database whose file name comes from the caller; on first open, it
 * creates ln_cs_msg with the text columns id, content and time.
 */
package com.dormedor.ev1886.msg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地消息库：推送消息存放在 ln_cs_msg 表中
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table ln_cs_msg(id TEXT, content TEXT, time TEXT)");
	}

	/**
	 * Because this body is empty, raising VERSION leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
