/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: thrown when a database cannot
 * be opened, or is opened with a key other than its own.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }
}
