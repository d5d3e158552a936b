/*
 * Wraps one shared writable SQLite database that stores unsent analytics messages in table msg.
 * The single adapter is created on the first get call, and the database is opened right then
 * through the helper. Its data methods are synchronized on that one instance, so calls from
 * several threads do not overlap.
 */
package com.mirovik.analytics.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirovik.analytics.APIMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics API information database persistance manager
 */
public class AnalyticsDBAdapter {
	public static final String KEY_ID = "id";
	public static final String DATABASE_NAME = "Analytics.db";
	public static final int    DATABASE_VERSION = 1;
	public static final String DATABASE_TABLE_MSG = "msg";

    /**
     * The time column is filled by SQLite with the current UTC time, not by the caller.
     */
    public static final String TABLE_MSG_INSERT = "INSERT INTO msg(time, api, params) VALUES (DATETIME('now'), ?, ?)";
    public static final String TABLE_MSG_QUERY = "SELECT * FROM msg";
    public static final String TABLE_MSG_REMOVE_API = "DELETE FROM msg WHERE api = ?";
    public static final String TABLE_MSG_REMOVE_API_PARAMS = "DELETE FROM msg WHERE api = ? AND params = ?";
    /**
     * Matches rows by the m_id column, which holds the same value that getUnsendMsgs reads as each
     * message's id.
     */
    public static final String TABLE_MSG_REMOVE_ID = "DELETE FROM msg WHERE m_id = ?";
	
	private static AnalyticsDBAdapter dbAdapter = null;
	private Context context = null;
	private AnalyticsDBHelper dbHelper = null;
	private SQLiteDatabase db = null;
	
	private AnalyticsDBAdapter(Context context) {
		this.context = context;
		this.dbHelper = new AnalyticsDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		open();
	}
	
	private AnalyticsDBAdapter open() throws SQLException {
        db = dbHelper.getWritableDatabase();
        return this;
    }
	
	/**
	 * Synchronized on the class so that concurrent first calls build only one adapter; only the
	 * first caller's context is kept, and later contexts are ignored.
	 */
	public static synchronized AnalyticsDBAdapter get(Context context) throws SQLException {
		if (dbAdapter == null)
			dbAdapter = new AnalyticsDBAdapter(context);
		
		return dbAdapter;
	}

    /**
     * The static instance is not cleared here, so a later get returns this same adapter.
     */
    public void close() {
        dbHelper.close();
    }

    public synchronized List<APIMessage> getUnsendMsgs(int minPriority) {
        List<APIMessage> msgs = new ArrayList<APIMessage>();
        // Priority is not stored, so every row is read and filtered here; for example, a
        // minPriority of 2 keeps error-report, send-package and feedback rows.
        Cursor cur = db.rawQuery(TABLE_MSG_QUERY, null);
        while(cur.moveToNext()) {
            // Columns are read by position (0 as id, 2 as api, 3 as params), so this depends on
            // the table's column order.
            APIMessage msg = new APIMessage(cur.getString(2), cur.getString(3), cur.getLong(0));
            if (msg.getPriority() >= minPriority)
                msgs.add(msg);
        }
        cur.close();

        return msgs;
    }

    public synchronized boolean removeMsgAPI(String api) {
		// Always returns true, because execSQL signals failure by throwing SQLException rather
		// than by a return value.
		db.execSQL(TABLE_MSG_REMOVE_API, new String[] { api });
        return true;
    }

    public synchronized void insertMsg(String api, String params) {
        db.execSQL(TABLE_MSG_INSERT, new String[] { api, params });
    }

    public synchronized boolean removeMsg(String api, String params) {
		// Deletes every row with both the same api and the same params, so duplicate messages are
		// removed together.
		db.execSQL(TABLE_MSG_REMOVE_API_PARAMS, new String[] { api, params });
        return true;
    }

    public synchronized boolean removeMsg(Long id) {
		db.execSQL(TABLE_MSG_REMOVE_ID, new String[] { String.valueOf(id) });
        return true;
    }
}
