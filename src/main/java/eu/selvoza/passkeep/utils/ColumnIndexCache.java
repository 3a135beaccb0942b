package eu.selvoza.passkeep.utils;

import android.database.Cursor;
import android.support.v4.util.ArrayMap;

/**
 * Caches the column index values of a cursor for the given column names.
 */
public class ColumnIndexCache {

    /**
     * Keyed by column name only. Call clear before reading a cursor with another projection, or
     * stale indices are returned.
     */
    private ArrayMap<String, Integer> columnIndices;

    public ColumnIndexCache() {
        columnIndices = new ArrayMap<>();
    }

    /**
     * Gets the column index for the provided column name, if the index is not yet cached, gets it
     * from the {@link android.database.Cursor#getColumnIndex(String)} function and caches it.
     *
     * @param cursor     The cursor to get the column index for
     * @param columnName The name of the column get the index for
     * @return the index value of the given column
     */
    public int getColumnIndex(Cursor cursor, String columnName) {
        if (!columnIndices.containsKey(columnName)) {
            // column name index not found, get the index value and cache it
            columnIndices.put(columnName, cursor.getColumnIndex(columnName));
        }

        // return the value of the column name from map
        return columnIndices.get(columnName);
    }

    /**
     * Clears the cached column index values
     */
    public void clear() {
        columnIndices.clear();
    }
}
