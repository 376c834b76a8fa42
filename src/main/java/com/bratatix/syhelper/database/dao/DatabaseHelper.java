package com.bratatix.syhelper.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bratatix.syhelper.database.bean.MessageSession;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.bean.SYNotify;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's local database: tables for SYMessage (MessageDao), SYNotify (NotifyDao) and
 * MessageSession (MessageSessionDao). One instance serves the whole process, so the DAOs on pool
 * threads and on the main thread share one connection.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "syhelper.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper _instance = null;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the instance on first use, bound to the application context so no activity is kept.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (_instance == null) {
			Context appContext = context.getApplicationContext();
			_instance = new DatabaseHelper(appContext != null ? appContext : context);
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, SYMessage.class);
			TableUtils.createTableIfNotExists(connectionSource, SYNotify.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageSession.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * There is one schema version so far; a later version drops and recreates the tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, SYMessage.class, true);
			TableUtils.dropTable(connectionSource, SYNotify.class, true);
			TableUtils.dropTable(connectionSource, MessageSession.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
