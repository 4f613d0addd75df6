package sollerix.toponavigator.maps.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * A helper class to manage database creation and version management.
 */
public abstract class VersionedDatabaseHelper {
	
	private static final String TAG = VersionedDatabaseHelper.class.getSimpleName();

	private final String filePath;
	private final String name;
	private final SQLiteDatabase.CursorFactory factory;
	private final int version;
	private SQLiteDatabase database = null;
	private boolean initializing = false;

	public VersionedDatabaseHelper(String path, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		if (version < 1)
			throw new IllegalArgumentException("Version must be >= 1, was " + version);

		this.filePath = !path.endsWith(File.separator) ? path + File.separator : path;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	/**
	 * Create and/or open a database that will be used for reading and writing.
	 * Once opened successfully, the database is cached, so you can call this
	 * method every time you need to write to the database. (Make sure to call
	 * {@link #close} when you no longer need the database.)
	 * 
	 * @throws SQLiteException
	 *             if the database cannot be opened for writing
	 * @return a read/write database object valid until
	 *         {@link #close} is called
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null) {
			if (!database.isOpen()) {
				// The database was closed elsewhere.
				database = null;
			} else if (!database.isReadOnly()) {
				return database;  // The database is already open for business.
			}
		}

		if (initializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			initializing = true;
			if (name == null) {
				db = SQLiteDatabase.create(null);
			} else {
				db = SQLiteDatabase.openDatabase(filePath + name,
						null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			int version = db.getVersion();
			if (version != this.version) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						if (version > this.version) {
							onDowngrade(db, version, this.version);
						} else {
							onUpgrade(db, version, this.version);
						}
					}
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			database = db;
			onOpen(db);
			success = true;
			return db;
		} finally {
			initializing = false;
			if (success) {
				database = db;
			} else {
				if (db != null) db.close();
			}
		}
	}

	/**
	 * Called when the database is new (its version is 0). This method
	 * executes within a transaction.
	 * 
	 * @param db
	 *            The database, right after it was first opened.
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * This method executes within a transaction. If an exception is thrown, all
	 * changes will automatically be rolled back.
	 */
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

	/**
	 * Create and/or open a database. This will be the same object returned by
	 * {@link #getWritableDatabase} unless some problem, such as a full disk,
	 * requires the database to be opened read-only. In that case, a read-only
	 * database object will be returned.
	 * 
	 * @throws SQLiteException
	 *             if the database cannot be opened
	 * @return a database object valid until {@link #getWritableDatabase}
	 *         or {@link #close} is called.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (database != null) {
			if (database.isOpen()) {
				return database;  // The database is already open for business.
			} else {
				database = null;
			}
		}

		if (initializing) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}

		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			if (name == null) throw e;  // Can't open a temp database read-only.
			Log.e(TAG, "Couldn't open " + name + " for writing (will try read-only):", e);
		}

		SQLiteDatabase db = null;
		try {
			initializing = true;
			String path = filePath + name;
			db = SQLiteDatabase.openDatabase(path, factory, SQLiteDatabase.OPEN_READONLY);
			if (db.getVersion() != version) {
				throw new SQLiteException("Can't upgrade read-only database from version " +
						db.getVersion() + " to " + version + ": " + path);
			}
			onOpen(db);
			Log.w(TAG, "Opened " + name + " in read-only mode");
			database = db;
			return database;
		} finally {
			initializing = false;
			if (db != null && db != database) db.close();
		}
	}

	/**
	 * Called each time the database has been opened.
	 * @param db the opened database
	 */
	public void onOpen(SQLiteDatabase db) {}

	/**
	 * This method executes within a transaction. If an exception is thrown, all changes
	 * will automatically be rolled back.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
	}

	/**
	 * Close any open database object.
	 */
	public synchronized void close() {
		if (initializing) throw new IllegalStateException("Closed during initialization");

		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}
}
