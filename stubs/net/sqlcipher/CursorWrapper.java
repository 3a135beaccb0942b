/*
 * Stand-in for SQLCipher's net.sqlcipher.CursorWrapper: wraps a cursor from
 * android.database.sqlite so it can be returned as a net.sqlcipher.Cursor.
 */
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    /**
     * Takes any android.database.Cursor; the library's constructor takes a net.sqlcipher.Cursor.
     */
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
