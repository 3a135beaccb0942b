package eu.selvoza.passkeep.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.dialogs.DatabaseUpgradeDialogFragment;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.PasswordHasher;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.model.MasterKeyData;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.ColumnIndexCache;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;

/**
 * DatabaseHelper providing access to the credentials database
 * <p/>
 * This is an encrypted database from SQLCipher.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Single shared helper, created lazily in getInstance under the class lock.
     */
    private static DatabaseHelper instance;

    public static final String TAG = DatabaseHelper.class.getSimpleName();

    private SQLiteDatabase database;

    private Context appContext;

    /**
     * Get the instance of the DatabaseHelper singleton class
     *
     * @param context context to perform database helper operations on
     * @return instance of DatabaseHelper
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        Context appContext = context.getApplicationContext();

        // The first caller's application context is kept. Later calls return the same instance
        // whatever context they pass.
        if (instance == null) {
            instance = new DatabaseHelper(appContext);

        }
        return instance;
    }

    /**
     * Get the open database
     * <p/>
     * <p> If not created or not open then it will be opened again.
     *
     * @return the current database
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        // Four open attempts run in order: master key through the helper, master key on the file
        // directly, empty key through the helper, then empty key on the file directly. The flag
        // turns false only when all four fail, and that skips the conversion below.
        boolean isDbEncrypted = true;
        // A cached open handle is returned as is, so the key is only applied when there is no
        // handle or it has been closed.
        if ((database == null) || (!database.isOpen())) {
            // getWritableDatabase() will attempt to open an existing database or create one if it doesn't exist
            try {
                // Open with the master key
                database = getInstance(context.getApplicationContext()).getWritableDatabase(AppSettings.getInstance().getMasterPassword());
            } catch (SQLiteException exception) {
                Log.e(TAG, "Get writable database error getWritableDB masterkey");
                try {
                    // Open existing database
                    database = SQLiteDatabase.openDatabase(context.getDatabasePath("passkeep").getPath(),
                            AppSettings.getInstance().getMasterPassword(), null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException ex) {
                    Log.e(TAG, "Get openDB error masterkey");
                    try {
                        // Open without a key
                        database = getInstance(context.getApplicationContext()).getWritableDatabase("");
                    } catch (SQLiteException exc) {
                        Log.e(TAG, "Get writable database error, going to encrypt next");
                        try {
                            // Open existing db without a key
                            database = SQLiteDatabase.openDatabase(context.getDatabasePath("passkeep").getPath(), "",
                                    null, SQLiteDatabase.OPEN_READWRITE);
                        } catch (SQLiteException e) {
                            Log.e(TAG, "Get openDB error, going to encrypt next");
                            e.printStackTrace();
                            isDbEncrypted = false;
                        }
                    }
                    // Reached only after both master-key attempts failed. When the file still
                    // opened without a key and a non-empty master password exists, the file is
                    // converted to use it. encryptDatabase ends in reopen, which re-enters this
                    // synchronized method on the same thread.
                    try {
                        // Encrypt the database with the master key
                        if (isDbEncrypted && AppSettings.getInstance().getMasterPassword() != null &&
                                !TextUtils.isEmpty(AppSettings.getInstance().getMasterPassword())) {
                            encryptDatabase(AppSettings.getInstance().getMasterPassword());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                exception.printStackTrace();
            }


        }

        // Null, or a previously closed handle, when every attempt failed.
        return database;
    }

    /**
     * Converts the file that opens with an empty key into one keyed with updatedKey. The data is
     * exported into a temp file, the original is deleted and the temp file is renamed over it. The
     * caller must hold no other open handle on the file being replaced.
     */
    public void encryptDatabase(String updatedKey) throws IOException {

        final String originalFileName = "passkeep";
        // Create handles to both the original plain-text database file, as well as to a new location for the encrypted database.
        File databaseFile = appContext.getDatabasePath(originalFileName);
        File tempFile = File.createTempFile("sqlcipherutils", "tmp",
                appContext.getCacheDir());

        // Open the plain-text database
        SQLiteDatabase db;
        try {
            // Open existing db
            db = SQLiteDatabase.openDatabase(databaseFile.getPath(), "",
                    null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            db = getInstance(appContext.getApplicationContext()).getWritableDatabase("");
        }

        // The key sits inside a SQL string literal, so single quotes are doubled. A key of it's is
        // written as 'it''s'.
        db.rawExecSQL("ATTACH DATABASE '" + tempFile.getPath() + "' AS encrypted KEY '" + escapeQuotes(updatedKey, "'") + "';");


        // sqlcipher_export copies the schema and rows of the main database into the attached one.
        // It must finish before DETACH, and the source handle is closed before the files are
        // swapped.
        db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
        db.rawExecSQL("DETACH DATABASE encrypted;");

        db.close();

        databaseFile.delete();
        tempFile.renameTo(databaseFile);

        // Replaces the singleton's cached handle so later reads use the new key.
        getInstance(appContext.getApplicationContext()).reopen(appContext.getApplicationContext());

    }

    // Prevent direct instantiation
    private DatabaseHelper(Context context) {
        // Raising the version number triggers onUpgrade for existing files, and onUpgrade treats 4
        // as the target.
        super(context, "passkeep", null, 4);
        this.appContext = context;
    }

    /**
     * Creates both tables and the trigger that stamps _last_edited with the current time after any
     * update to a main row. The trigger's own UPDATE does not fire it again, because SQLite leaves
     * recursive triggers off by default.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate() STARTED");

        db.rawExecSQL(PasskeepSchema.CREATE_MAIN_TABLE);
        db.rawExecSQL(PasskeepSchema.CREATE_CUSTOM_FIELDS_TABLE);

        // Set some triggers
        db.rawExecSQL("CREATE TRIGGER IF NOT EXISTS update_time_trigger " +
                " AFTER UPDATE ON passkeep_main FOR EACH ROW " +
                " BEGIN UPDATE passkeep_main " +
                " SET _last_edited = current_timestamp " +
                " WHERE _id = old._id; " +
                " END");

        Log.d(TAG, "onCreate() ENDED");
    }

    /**
     * Steps fall through. Version 1 runs the steps for 1, 2 and 3, version 2 runs 2 and 3, and
     * version 3 runs only its own step. Any other old version leaves currentVersion unequal to 4,
     * so passkeep_main is dropped and recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() STARTED:  from " + oldVersion + " to " + newVersion);

        // Set before the steps, and the first-run branch of the version 3 step resets it to false.
        // importDatabase reads this flag to choose its ".temp" target.
        AppSettings.getInstance().setUpgradePending(true);

        int currentVersion = oldVersion;

        // Each case falls through to the next upgrade step
        switch (currentVersion) {
            case 1:
                db.execSQL("ALTER TABLE passkeep_main ADD COLUMN " + DatabaseSchema.apkPackageColumn + " TEXT DEFAULT ''");

            // Rebuilds the main table through temp_table. Only the version 2 columns are copied,
            // so the extra value and category columns start with their empty-string defaults.
            case 2:
                // db version 2 to version 3
                db.execSQL(DatabaseSchema.createTempTable);
                db.execSQL(DatabaseSchema.copyMainToTemp);
                db.execSQL("DROP TABLE passkeep_main");
                db.execSQL(DatabaseSchema.createMainTable);
                db.execSQL(DatabaseSchema.copyTempToMain);
                db.execSQL("DROP TABLE temp_table");

            // First run takes the legacy encrypted path, which also re-encrypts every row.
            // Otherwise the master key row is saved to preferences before the table is rebuilt.
            case 3:
                // db version 3 to version 4
                if (AppSettings.getInstance().isFirstRun()) {
                    AppSettings.getInstance().setUpgradePending(false);
                    migrateLegacyEncrypted(db);
                } else {
                    migrateLegacyPlain(db);
                }

                // Marks success so the drop-and-recreate below is skipped.
                currentVersion = 4;
                break;
            default:
                break;
        }

        if (currentVersion != 4) {
            db.execSQL("DROP TABLE IF EXISTS passkeep_main");
            onCreate(db);
        }

        Log.d(TAG, "onUpgrade() ENDED: from " + oldVersion + " to " + newVersion);
    }

    /**
     * Order matters here. Rows go to temp_table, skipping the placeholder row, before
     * passkeep_main is dropped. Custom fields are copied from temp_table before
     * decryptLegacyDatabase, which drops temp_table at its end. The first-run flag is cleared only
     * after every step has returned.
     */
    private void migrateLegacyEncrypted(SQLiteDatabase db) {

        // Create the temporary table
        db.execSQL(DatabaseSchema.createTempTable);

        // Copy from main into temporary
        db.execSQL(DatabaseSchema.copyToTempSkippingPlaceholder);

        // Recreate main with all fields
        db.execSQL("DROP TABLE passkeep_main");
        db.execSQL(PasskeepSchema.CREATE_MAIN_TABLE);
        db.execSQL(DatabaseSchema.restoreFromTempFull);

        // Create custom fields table
        db.execSQL(PasskeepSchema.CREATE_CUSTOM_FIELDS_TABLE);
        db.execSQL(DatabaseSchema.copyCustomFields);

        // Re-encrypt the entries stored with the legacy encryption
        DatabaseHelper.decryptLegacyDatabase(db, null);

        AppSettings.getInstance().setFirstRun(false);
    }

    /**
     * The placeholder row is read from passkeep_main before the table is dropped, since the copy
     * into temp_table leaves it out. Only the first matching row is saved. A JSON error skips
     * saving and the migration still continues.
     */
    private void migrateLegacyPlain(SQLiteDatabase db) {
        // Create the temporary table first
        db.execSQL(DatabaseSchema.createTempTable);
        // Copy from main into temporary
        db.execSQL(DatabaseSchema.copyToTempSkippingPlaceholder);

        // Let's get the master key data
        Cursor cursor = db.rawQuery(DatabaseSchema.selectPlaceholderRow, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String masterKey = cursor.getString(cursor.getColumnIndex(DatabaseSchema
                            .passwordColumn));
                    String masterUser = cursor.getString(cursor.getColumnIndex(DatabaseSchema
                            .usernameColumn));
                    String masterCode = cursor.getString(cursor.getColumnIndex(DatabaseSchema
                            .extraValueColumn));
                    MasterKeyData keyData = new MasterKeyData(masterKey, masterCode, masterUser);
                    AppPrefs.saveMaster(keyData.toJson(), appContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        // Recreate main with all fields
        db.execSQL("DROP TABLE passkeep_main");
        db.execSQL(PasskeepSchema.CREATE_MAIN_TABLE);
        db.execSQL(DatabaseSchema.restoreFromTempFull);

        // Create custom fields table
        db.execSQL(PasskeepSchema.CREATE_CUSTOM_FIELDS_TABLE);
        db.execSQL(DatabaseSchema.copyCustomFields);
    }

    /**
     * Copies the live database file to destinationPath. Returns false without
     * copying when that file is absent. Copy errors surface as IOException.
     */
    public static boolean backupDatabase(String destinationPath, Context context) throws IOException {
        boolean result = false;
        File toDbPath = new File(destinationPath);
        File fromDbPath  = context.getDatabasePath("passkeep");

        if (fromDbPath.exists()) {
            // Successfully copied
            AndroidUtils.copyFile(fromDbPath, toDbPath);
            result = true;
        }

        return result;
    }

    /**
     * The extension is taken from the last dot in the whole path and compared case-sensitively.
     * "/sdcard/backup.sqlite" gives ".sqlite", while "/x.d/backup" gives ".d/backup". A path
     * without a dot throws StringIndexOutOfBoundsException, which callers catch.
     */
    private static boolean isSqliteFile(File database) {
        String fileExtension = database.getAbsolutePath().substring(database.getAbsolutePath().lastIndexOf("."));

        return fileExtension.equals(".sqlite");
    }

    /**
     * Checks whether the file can be used as a backup
     *
     * @param selectedFile file to check against
     * @return <b>true</b> if the file is a .sqlite backup that opens with the current master key or without a key,
     * or a legacy backup whose master key matches,
     * <b>false</b> otherwise
     */
    public static boolean isValidBackup(String selectedFile) {
        // A .sqlite file is valid if it opens read-only with the current master key or with an
        // empty key. Any other file is opened as a plain SQLite database and is valid only when
        // its placeholder row holds a hash that the current master key verifies against. A path
        // without a dot, a missing placeholder row, or any open or hash error gives false.
        net.sqlcipher.database.SQLiteDatabase testDb = null;

        try {
            File dbFile = new File(selectedFile);

            if (isSqliteFile(dbFile)) {
                // Encrypted sqlite
                try {
                    testDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
                            AppSettings.getInstance().getMasterPassword(), null, SQLiteDatabase.OPEN_READONLY);
                    testDb.close();
                    return true;
                } catch (net.sqlcipher.database.SQLiteException e) {
                    try {
                        testDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
                                "", null, SQLiteDatabase.OPEN_READONLY);
                        testDb.close();
                        return true;
                    } catch (net.sqlcipher.database.SQLiteException exc) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } else {
                android.database.sqlite.SQLiteDatabase oldDatabase = null;
                try {
                    MasterKeyData legacyKey = null;
                    oldDatabase =
                            android.database.sqlite.SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
                                    null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);

                    // Legacy database: read the placeholder row holding the master key
                    // and verify it against the current master key
                    if (oldDatabase != null) {
                        Cursor cursor = oldDatabase.rawQuery(DatabaseSchema.selectPlaceholderRow, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                String masterKey = cursor.getString(cursor.getColumnIndex(DatabaseSchema
                                        .passwordColumn));
                                String masterUser = cursor.getString(cursor.getColumnIndex(DatabaseSchema
                                        .usernameColumn));
                                String masterCode = cursor.getString(cursor.getColumnIndex(DatabaseSchema
                                        .extraValueColumn));
                                legacyKey = new MasterKeyData(masterKey, masterCode, masterUser);
                            }
                            cursor.close();
                        }

                        oldDatabase.close();
                    }

                    if (legacyKey != null) {
                        if (PasswordHasher.verify(AppSettings.getInstance().getMasterPassword(), legacyKey.getMasterKey())) {
                            return true;
                        }
                    }

                } catch (android.database.sqlite.SQLiteException exc) {
                    exc.printStackTrace();
                    // A file without the expected table fails the query; its handle is closed here
                    if (oldDatabase != null) oldDatabase.close();
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    e.printStackTrace();
                }

                return false;
            }
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Import database from storage backup
     *
     * @param selectedFile path of backup file to restore
     * @param context      of activity
     * @return success of restore
     */
    public static boolean importDatabase(String selectedFile, Context context) throws IOException {
        // The imported database is re-encrypted with the current master key
        File fromDbFile = new File(selectedFile);
        // With an upgrade pending, the copy goes to a ".temp" sibling of the app's database file.
        // That file is then deleted and the copy renamed to it; the selected file stays.
        File appDbFile = context.getDatabasePath("passkeep");
        File toDbFile = new File(appDbFile.getPath() + (AppSettings.getInstance().isUpgradePending() ? ".temp" : ""));

        boolean dbWasInserted = false;

        // On first run a stale file at the target is removed first.
        if (AppSettings.getInstance().isFirstRun()) {
            // Delete old restore db if exists
            if (toDbFile.exists()) {
                toDbFile.delete();
            }
        }

        if (fromDbFile.exists()) {
            // Successfully copied
            AndroidUtils.copyFile(fromDbFile, toDbFile);

            if (AppSettings.getInstance().isUpgradePending()) {
                appDbFile.delete();

                // rename the temp file
                toDbFile.renameTo(appDbFile);
            }
            dbWasInserted = true;
        }

        // Decides how encryptImportedDatabase opens the file. A path without a dot counts as not
        // .sqlite.
        boolean isSqLiteFile = false;
        try {
            isSqLiteFile = isSqliteFile(fromDbFile);
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        // The conversion works on the app's passkeep database file, not on toDbFile itself.
        if (dbWasInserted) // db was copied
        {
            // Encrypt the copied database with the current master key
            encryptImportedDatabase(context, isSqLiteFile, AppSettings.getInstance().getMasterPassword());
        }

        return dbWasInserted;
    }

    /**
     * Rewrites the passkeep database file keyed with updatedKey, and does nothing when the file is
     * absent. A .sqlite import is tried with the master key directly, then through the helper with
     * it, then with an empty key. Any other import is tried with an empty key directly, then
     * through the helper with one. An exception from the last attempt propagates.
     */
    private static void encryptImportedDatabase(Context context, boolean isSqlite, String updatedKey) throws IOException {
        Log.i(TAG, "Encrypting database");
        final String originalFileName = "passkeep";
        // Create handles to both the original plain-text database file, as well as to a new location for the encrypted database.
        File databaseFile = context.getDatabasePath(originalFileName);

        if (databaseFile.exists()) {
            File tempFile = File.createTempFile("sqlcipherutils", "tmp",
                    context.getCacheDir());

            SQLiteDatabase db = null;
            if (isSqlite) {
                // Encrypted but may be different pass
                try {
                    db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                            AppSettings.getInstance().getMasterPassword(), null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                    try {
                        db = getInstance(context.getApplicationContext()).getWritableDatabase(
                                AppSettings.getInstance().getMasterPassword());
                    } catch (SQLiteException ex) {
                        // Open existing db
                        db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                                "", null, SQLiteDatabase.OPEN_READWRITE);
                    }
                }
            } else {
                // Not encrypted
                try {
                    // Open existing db
                    db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                            "", null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                    db = getInstance(context.getApplicationContext()).getWritableDatabase("");
                }
            }

            // Single quotes in the key are doubled because it is placed in a SQL literal.
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                    tempFile.getAbsolutePath(),
                    escapeQuotes(updatedKey, "'")));

            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");


            db.rawExecSQL("DETACH DATABASE encrypted;");

            // The schema version is read before closing and written into the export. This way the
            // helper sees the same version in the new file rather than judging it by the export's
            // own.
            int version = db.getVersion();
            db.close();

            // The key is passed unescaped here because it is an argument, not SQL text.
            db = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), updatedKey, null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            // This replace plaintext with new encrypted database
            databaseFile.delete();
            tempFile.renameTo(databaseFile);
            getInstance(context.getApplicationContext()).reopen(context.getApplicationContext());
        }
    }

    public static void changePassword(final String oldpass, final String newPass, Context context) {
        String cmd = String.format("PRAGMA rekey = \"%s\";", escapeQuotes(newPass, "\""));

        SQLiteDatabase db;
        try {
            db = DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase(oldpass);
        } catch (SQLiteException e) {
            db = SQLiteDatabase.openDatabase(context.getDatabasePath("passkeep").getPath(),
                    oldpass, null, SQLiteDatabase.OPEN_READWRITE);
        }

        if (db != null) {
            db.rawExecSQL(cmd);
        }

        getInstance(context.getApplicationContext()).reopen(context.getApplicationContext());
    }

    // Doubles the quote character so a key cannot end the SQL literal it is placed in
    private static String escapeQuotes(String value, String quote) {
        // With quote ' the value a'b becomes a''b. Null stays null.
        return value == null ? null : value.replace(quote, quote + quote);
    }


    /**
     * Each main row is re-encrypted with the master password and loses the deprecated placeholder package.
     * Its last-edited value is rewritten from the default-locale "MMMM d y HH:mm" to "yyyy-MM-dd
     * HH:mm:ss". In an English locale "March 5 2015 14:30" becomes "2015-03-05 14:30:00", and an
     * unparsable date is written back unchanged. Every custom field is then renamed Password2,
     * combined with the master password and flagged as a password. The listener may be null.
     */
    public static void decryptLegacyDatabase(SQLiteDatabase db, DatabaseUpgradeDialogFragment.OnUpgradeCompleteListener upgradeCompleteListener) {
        Log.i(TAG, "Decrypt Legacy DB called");
        Cursor cursor = db.query("passkeep_main", PasskeepSchema.MAIN_COLUMNS, null, null,
                null, null, null);
        ColumnIndexCache indexCache = new ColumnIndexCache();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Password password = new Password(indexCache, cursor);

                Password newPassword = password.encrypt(AppSettings.getInstance().getMasterPassword());

                // Clear the deprecated placeholder package name
                if (newPassword.getPackageName()
                        .equals(PasskeepApplication.appResources.getString(R.string.deprecated_message_placeholder_apk_package))) {
                    newPassword.setPackageName("");
                }

                // Parse LastEdited String and update it in Db
                String lastEditedDate = newPassword.getLastEdited();
                if (lastEditedDate != null && !TextUtils.isEmpty(lastEditedDate)) {
                    DateFormat oldDateFormat = new SimpleDateFormat("MMMM d y HH:mm", Locale.getDefault());
                    DateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                    try {
                        lastEditedDate = newDateFormat.format(oldDateFormat.parse(lastEditedDate.trim()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                ContentValues contentValues = newPassword.toContentValues();
                // Put after toContentValues so the reformatted date overrides the row's own value.
                contentValues.put("_last_edited", lastEditedDate);

                // The custom field column is not part of the main table
                if (contentValues.containsKey("cf")) {
                    contentValues.remove("cf");
                }

                db.update("passkeep_main", contentValues, "_id = ?",
                        new String[]{String.valueOf(newPassword.getId())});
            }
            cursor.close();
        }

        Cursor customFieldCursor = db.query("custom_fields", PasskeepSchema.CUSTOM_FIELDS_COLUMNS,
                null, null,
                null, null, null);

        if (customFieldCursor != null) {
            while (customFieldCursor.moveToNext()) {
                CustomField customField = new CustomField(indexCache, customFieldCursor);

                String encryptedValueOfPassword2 = customField.getValue();

                String encrypted = AndroidUtils.xorStringsOrEmpty(encryptedValueOfPassword2,
                        AppSettings.getInstance().getMasterPassword());

                customField.setKey("Password2");
                customField.setValue(encrypted);
                customField.setDirty(false);
                customField.setPassword(true);
                db.update("custom_fields", customField.toContentValues(), "_id = ?",
                        new String[]{String.valueOf(customField.getId())});
            }
            customFieldCursor.close();
        }

        indexCache.clear();

        // Created only after the row updates, so those rows keep the reformatted dates instead of
        // being stamped with the current time. The rebuilt main table lost its trigger when the
        // old table was dropped.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_time_trigger " +
                " AFTER UPDATE ON passkeep_main FOR EACH ROW " +
                " BEGIN UPDATE passkeep_main " +
                " SET _last_edited = current_timestamp " +
                " WHERE _id = old._id; " +
                " END");

        // The listener fires before temp_table is dropped.
        if (upgradeCompleteListener != null) {
            upgradeCompleteListener.onUpgradeComplete();
        }

        // We drop the temp table after decryption
        db.execSQL("DROP TABLE IF EXISTS temp_table");
    }

    /**
     * Closes the cached handle and opens again through getDatabase, which tries the current master
     * password first.
     */
    public void reopen(Context context) {
        if ((database != null) && (database.isOpen())) {
            database.close();
        }

        getDatabase(context);
    }

    /**
     * Closes the cached handle before the file is removed. The field keeps the closed handle, so
     * the next getDatabase call creates a fresh database through onCreate.
     */
    public void deleteDatabase(Context context) {
        if ((database != null) && (database.isOpen())) {
            database.close();
        }
        context.deleteDatabase("passkeep");
    }

}
