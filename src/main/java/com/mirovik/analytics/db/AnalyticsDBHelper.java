/*
 * Creates the SQLite table msg with an autoincrementing m_id, a time, the api name and its params.
 * Any version upgrade drops the table, losing every queued row, and then builds it again empty.
 */
package com.mirovik.analytics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The offline queue's database: table msg, its columns in the order AnalyticsDBAdapter reads them.
 */
public class AnalyticsDBHelper extends SQLiteOpenHelper {

	public AnalyticsDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE msg (m_id INTEGER PRIMARY KEY AUTOINCREMENT, time DATETIME, api TEXT, params TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS msg");
		onCreate(db);
	}
}
