package eu.selvoza.passkeep.adapters;

import android.database.Cursor;
import android.util.Log;
import android.widget.Filter;

/**
 * Filter that runs queries through a CursorFilterClient. performFiltering runs on a worker thread
 * and publishResults on the UI thread.
 */
class CursorFilter extends Filter {

    /**
     * Interface declaring the methods to be used with {@link CursorFilter}
     */
    interface CursorFilterClient {

        /**
         * @return the {@link Cursor} of the data to show in the RecyclerView
         */
        Cursor getCursor();

        /**
         * Perform a query on the database with the given constraint for filtering
         * @param constraint the filter query pattern.
         * @return  {@link Cursor} representing the results or NULL of none found
         */
        Cursor runFilterQuery(CharSequence constraint);

        /**
         * Binds the new {@link Cursor} with the current one
         *
         * @param cursor the Cursor to bind to
         */
        void changeCursor(Cursor cursor);

        /**
         * Converts the value to be filtered to a String
         *
         * @param cursor the {@link Cursor} to return as String
         * @return the given Cursor as String
         */
        CharSequence convertToString(Cursor cursor);
    }

    private CursorFilterClient client;

    CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object cursor) {
        Log.i(CursorRecyclerAdapter.class.getSimpleName(), "Convert result to string");
        return client.convertToString((Cursor) cursor);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Log.i(CursorRecyclerAdapter.class.getSimpleName(), "Perform filtering");
        // This runs on the Filter's worker thread, so the query stays off the UI thread.
        Cursor cursor = client.runFilterQuery(constraint);

        FilterResults results = new FilterResults();

        if (cursor != null) {
            results.count = cursor.getCount();
            // The cursor itself is handed to publishResults. It is not copied.
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Log.i(CursorRecyclerAdapter.class.getSimpleName(), "Pushlish results cursor");
        Cursor oldCursor = client.getCursor();

        // A null result or the current cursor leaves the adapter untouched. Any other cursor
        // replaces it, and changeCursor closes the old one.
        if (results.values != null && results.values != oldCursor) {

            client.changeCursor((Cursor) results.values);
        }
    }
}
