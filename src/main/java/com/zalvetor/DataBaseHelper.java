package com.zalvetor;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Copies a prebuilt database from the assets into the app's databases directory. onCreate and
 * onUpgrade are empty because the schema comes from the copied file.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	//The Android's default system path of your application database.
	private static String DB_PATH = "";

	public SQLiteDatabase mDataBase;
	private static String DB_NAME = "MyDatabase";
	private final Context mContext;
	private static String TAG = "DataBaseHelper";

	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 */
	public DataBaseHelper(Context context) {

		super(context, DB_NAME, null, 1);
		// DB_PATH is static and set only here, so paths built before any helper is constructed
		// lack the directory.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		this.mContext = context;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException 
	{
		//Copy the database from the assets unless it is there already, with any rows written since
		String mPath = DB_PATH + DB_NAME;
		if (checkDataBase())
			return;
		// The native libraries must be loaded before any database is opened.
		SQLiteDatabase.loadLibs(mContext);
		// Opening and closing first makes the helper create the databases directory, so the
		// FileOutputStream in copyDataBase has a parent to write into.
		getReadableDatabase(mPath);
		close();
		try {
			copyDataBase();
			Log.e(TAG, "createDatabase database created");
		}
		catch (IOException mIOException) {
			// The IOException becomes an Error, so the declared IOException never reaches callers.
			throw new Error("ErrorCopyingDataBase");
		}
	}

	//Check that the database file exists in the databases directory
	private boolean checkDataBase() {
		System.out.println("Check File:" + DB_PATH + DB_NAME);
		File dbFile = new File(DB_PATH + DB_NAME);
		System.out.println("dbFile.exists():" + dbFile.exists());
		return dbFile.exists();
	}

	//Copy the database from assets
	private void copyDataBase() throws IOException {
		// The asset must be named exactly DB_NAME.
		InputStream mInput = mContext.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream mOutput = new FileOutputStream(outFileName);
		System.out.println("input data:"+mContext.getAssets()+DB_NAME);
		System.out.println("Out data:"+outFileName);
		byte[] mBuffer = new byte[1024];
		int mLength;
		// read returns -1 at end of stream, which ends the loop.
		while ((mLength = mInput.read(mBuffer))>0) {
			mOutput.write(mBuffer, 0, mLength);
		}
		mOutput.flush();
		mOutput.close();
		mInput.close();
	}

	//Open the database, so we can query it
	public boolean openDataBase() throws SQLException {
		// The native libraries must be loaded before any database is opened.
		SQLiteDatabase.loadLibs(mContext);
		String mPath = DB_PATH + DB_NAME;
		System.out.println("mPath:"+mPath);
		// CREATE_IF_NECESSARY creates an empty database when the file is missing, so a true result
		// does not prove the copy ran.
		mDataBase = SQLiteDatabase.openDatabase(mPath, "", null, SQLiteDatabase.CREATE_IF_NECESSARY);
		return mDataBase != null;
	}

	@Override
	public synchronized void close() { 
		// Closes the handle opened by openDataBase as well as the one the helper manages.
		if (mDataBase != null)
			mDataBase.close();
		super.close();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
