/*
 * Keeps a SQLite file with the china_city table (id, name, parent_id), and creates and fills it
 * from a raw comma-separated resource whenever the table is found empty. openDatabase must run
 * before getDatabase returns anything. obtainCityCode opens, queries by exact name and closes the
 * database on every call. All openings share one static lock, so two managers cannot both see an
 * empty table and fill it twice.
 */
package com.dormedor.ev1886.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dormedor.ev1886.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Access to the city database (table china_city), filled on first use from res/raw/china_city.txt.
 */
public class CityDBManager {
	private static final String DB_NAME = "china_city.db";
	private static final Object LOCK = new Object();

	private final Context context;
	private SQLiteDatabase database;

	public CityDBManager(Context context) {
		this.context = context;
	}

	public void openDatabase() {
		synchronized (LOCK) {
			File file = context.getDatabasePath(DB_NAME);
			// The folder from getDatabasePath may not exist yet on a fresh install; mkdirs returns
			// false when it already exists, and that result is ignored.
			file.getParentFile().mkdirs();
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS china_city(id TEXT, name TEXT, parent_id TEXT)");
			Cursor cursor = database.rawQuery("SELECT count(*) FROM china_city", null);
			long count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getLong(0);
			}
			cursor.close();
			// The table is empty only on first use or after a failed fill, because the rolled-back
			// transaction leaves zero rows, so the next open retries the fill.
			if (count == 0) {
				fill();
			}
		}
	}

	private void fill() {
		// One transaction covers all rows, which is much faster than a commit per insert, and a
		// read error rolls back every row.
		database.beginTransaction();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources()
					.openRawResource(R.raw.china_city), "UTF-8"));
			SQLiteStatement insert = database
					.compileStatement("INSERT INTO china_city(id,name,parent_id) VALUES(?,?,?)");
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines without exactly three comma-separated fields, such as blank lines, are
				// skipped; for example, "a, b ,c" inserts a, b and c trimmed.
				String[] cols = line.trim().split(",");
				if (cols.length != 3) {
					continue;
				}
				insert.bindString(1, cols[0].trim());
				insert.bindString(2, cols[1].trim());
				insert.bindString(3, cols[2].trim());
				insert.executeInsert();
			}
			insert.close();
			// Reached only when every line was read, so endTransaction commits; otherwise it rolls
			// back.
			database.setTransactionSuccessful();
		} catch (IOException e) {
			Log.e("evcg", "读取城市数据失败：" + e);
		} finally {
			database.endTransaction();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void closeDatabase() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * 根据城市名称取城市编码；找不到时返回 ""
	 */
	public String obtainCityCode(String cityName) {
		if (cityName == null) {
			return "";
		}
		String code = "";
		// Each lookup opens and then closes the same database field, so callers must not hold on
		// to getDatabase across a call to this method.
		openDatabase();
		try {
			Cursor cursor = database.rawQuery("SELECT id FROM china_city WHERE name=?",
					new String[] { cityName });
			if (cursor.moveToFirst()) {
				code = cursor.getString(0);
			}
			cursor.close();
		} finally {
			closeDatabase();
		}
		return code;
	}
}
