/*
 * Stand-in for SQLCipher's SQLiteOpenHelper: SQLCipher's native library does not load on a desktop JVM,
 * so it hands on to android.database.sqlite.SQLiteOpenHelper; the password is not used.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase opened;

	public SQLiteOpenHelper(Context context, String name,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (opened == null || opened.db != db) {
			opened = new SQLiteDatabase(db);
		}
		return opened;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Any password, even a wrong one, gives the database here, whereas SQLCipher fails to open a
	 * file whose key does not match.
	 */
	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return wrap(helper.getReadableDatabase());
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(helper.getWritableDatabase());
	}

	public synchronized void close() {
		helper.close();
		opened = null;
	}
}
