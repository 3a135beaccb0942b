/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: SQLCipher's Android native
 * libraries cannot load on the JVM, so every call is handed on to android.database.sqlite.
 * Nothing is encrypted, but the key still decides whether a file opens: a hash of it is kept in
 * the file header as PRAGMA application_id (0 for no key).
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern ATTACH = Pattern.compile(
            "ATTACH\\s+DATABASE\\s+'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'(.*)'",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXPORT = Pattern.compile(
            "SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REKEY = Pattern.compile(
            "PRAGMA\\s+rekey\\s*=\\s*([\"'])(.*)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CREATE = Pattern.compile(
            "^(CREATE\\s+(?:UNIQUE\\s+|VIRTUAL\\s+)?(?:TABLE|INDEX|TRIGGER|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Keeps a file that fails to open, where the framework's default handler would delete it.
     */
    private static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
        }
    };

    /**
     * Only null is passed.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Nothing to load: the framework's SQLite is used.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file if the key is the one it was made or re-keyed with. A new empty file takes
     * the key it is opened with.
     *
     * @throws SQLiteException if the file cannot be opened or the key does not match
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        android.database.sqlite.SQLiteDatabase db = null;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, KEEP_FILE);
            if (keyMatches(db, "main", password, (flags & OPEN_READONLY) == 0)) {
                return new SQLiteDatabase(db);
            }
        } catch (android.database.SQLException e) {
            if (db != null) {
                db.close();
            }
            throw new SQLiteException(e.getMessage());
        }
        db.close();
        throw new SQLiteException("file is not a database");
    }

    /**
     * Compares the hash stored in the schema's header with the key's. A schema holding no
     * objects and no hash takes the key's hash when it can be written.
     */
    private static boolean keyMatches(android.database.sqlite.SQLiteDatabase db, String schema,
                                      String key, boolean writable) {
        int wanted = keyHash(key);
        long stored = DatabaseUtils.longForQuery(db, "PRAGMA " + schema + ".application_id", null);
        if (stored == wanted) {
            return true;
        }
        if (stored != 0 || DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema
                + ".sqlite_master WHERE name != 'android_metadata'", null) > 0) {
            return false;
        }
        if (writable) {
            db.execSQL("PRAGMA " + schema + ".application_id = " + wanted);
        }
        return true;
    }

    /**
     * First four bytes of the SHA-256 of the key, never 0 for a non-empty key.
     */
    private static int keyHash(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            int hash = ((digest[0] & 0xff) << 24) | ((digest[1] & 0xff) << 16)
                    | ((digest[2] & 0xff) << 8) | (digest[3] & 0xff);
            return hash == 0 ? 1 : hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one statement. Understands SQLCipher's ATTACH ... KEY, sqlcipher_export and
     * PRAGMA rekey; anything else goes to the framework as is.
     */
    public void rawExecSQL(String sql) {
        String statement = sql.replaceFirst("[\\s;]+$", "").trim();
        Matcher m;
        if ((m = ATTACH.matcher(statement)).matches()) {
            String name = m.group(2);
            mDb.execSQL("ATTACH DATABASE '" + m.group(1) + "' AS " + name);
            if (!keyMatches(mDb, name, m.group(3).replace("''", "'"), true)) {
                mDb.execSQL("DETACH DATABASE " + name);
                throw new SQLiteException("file is not a database");
            }
        } else if ((m = EXPORT.matcher(statement)).matches()) {
            export(m.group(1));
        } else if ((m = REKEY.matcher(statement)).matches()) {
            String quote = m.group(1);
            // Only the stored hash changes and the pages stay as they were; SQLCipher re-encrypts
            // every page, and cannot rekey a plain database, which this can.
            mDb.execSQL("PRAGMA main.application_id = " + keyHash(m.group(2).replace(quote + quote, quote)));
        } else {
            mDb.execSQL(statement);
        }
    }

    /**
     * Copies every table with its rows, then every index, trigger and view of main, and the
     * AUTOINCREMENT counters and user_version, into the attached schema.
     */
    private void export(String target) {
        List<String[]> objects = new ArrayList<>();
        android.database.Cursor c = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type != 'table', rowid", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        for (String[] object : objects) {
            mDb.execSQL(CREATE.matcher(object[2]).replaceFirst("$1" + target + "."));
            if ("table".equals(object[0])) {
                mDb.execSQL("INSERT INTO " + target + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
            }
        }
        if (DatabaseUtils.longForQuery(mDb,
                "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0) {
            mDb.execSQL("DELETE FROM " + target + ".sqlite_sequence");
            mDb.execSQL("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
        mDb.execSQL("PRAGMA " + target + ".user_version = " + mDb.getVersion());
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CursorWrapper(mDb.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new CursorWrapper(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDb.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }
}
