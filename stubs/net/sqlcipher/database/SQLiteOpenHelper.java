/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens the named database in
 * the app's database folder through this package's SQLiteDatabase, creating or upgrading it like
 * the framework helper does.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

/**
 * Opens one keyed database, keeps it for later calls, and runs onCreate or onUpgrade together with
 * setVersion in one transaction, closing the database if either throws.
 */
public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final int mNewVersion;

    private SQLiteDatabase mDatabase;

    /**
     * The factory is ignored and openDatabase gets null, while SQLCipher's helper keeps the
     * factory and opens the database with it.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    /**
     * Returns the open database, opening it with the key when there is none. A new database is
     * passed to onCreate, an older one to onUpgrade.
     *
     * @throws SQLiteException if the database cannot be opened with this key
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }

        File file = mContext.getDatabasePath(mName);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), password, null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        try {
            int version = db.getVersion();
            if (version < mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            mDatabase = db;
        } finally {
            if (mDatabase != db) {
                db.close();
            }
        }
        return db;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
