package eu.selvoza.passkeep.adapters;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * <p/>
 * Base {@link android.support.v7.widget.RecyclerView.Adapter} backed by a {@link Cursor}
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends SelectionAdapter<VH> implements Filterable, CursorFilter.CursorFilterClient {

    public static final String TAG = CursorRecyclerAdapter.class.getSimpleName();

    /**
     * The cursor for retrieving data from Database
     */
    private Cursor cursor;

    private boolean dataValid; // indicates whether or not the database cursor is readable
    private int idColumn;
    private ContentChangeObserver changeObserver;
    private DataSetObserver dataSetObserver;
    private FilterQueryProvider filterQueryProvider;
    private CursorFilter filter;

    /**
     * Stable ids are enabled, so each row's id is read from the "_id" column, or from "_pid" when
     * there is no "_id".
     */
    CursorRecyclerAdapter(Cursor c) {
        initCursor(c);
        setHasStableIds(true);
    }

    /**
     * Sets up the cursor so that data from the Database to the RecyclerView can be bound
     *
     * @param c the cursor to initiate
     */
    private void initCursor(Cursor c) {

        boolean cursorPresent = c != null;

        cursor = c;
        dataValid = cursorPresent;

        // Prefers "_id" and falls back to "_pid". getColumnIndexOrThrow throws
        // IllegalArgumentException when the cursor has neither column.
        idColumn = cursorPresent ? c.getColumnIndex("_id") : -1;

        if (cursorPresent && idColumn == -1) {
            idColumn = c.getColumnIndexOrThrow("_pid");
        }

        changeObserver = new ContentChangeObserver();
        dataSetObserver = new DataSetChangeObserver();

        if (cursorPresent) {

            if (changeObserver != null) c.registerContentObserver(changeObserver);
            if (dataSetObserver != null) c.registerDataSetObserver(dataSetObserver);
        }

    }

    @Override
    public int getItemCount() {
        // After the cursor is invalidated, the count is 0 even though the cursor is still held.
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions the cursor cannot move to get id 0.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void changeCursor(Cursor c) {
        Log.i(TAG, "Change cursor called");
        // Unlike swapCursor, this closes the previous cursor, so callers must not use it
        // afterwards.
        Cursor old = swapCursor(c);
        if (old != null)
            old.close();
    }

    public Cursor swapCursor(Cursor c) {
        // Returning null for the same cursor keeps changeCursor from closing the cursor that is
        // still in use.
        if (c == cursor)
            return null;

        Cursor oldCursor = cursor;

        // Observers move from the old cursor to the new one, so the old cursor's events stop
        // reaching this adapter.
        if (oldCursor != null) {
            if (changeObserver != null) oldCursor.unregisterContentObserver(changeObserver);
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
        }

        cursor = c;

        if (c != null) {
            if (changeObserver != null) c.registerContentObserver(changeObserver);
            if (dataSetObserver != null) c.registerDataSetObserver(dataSetObserver);
            // The id column is looked up again because the new cursor may use "_id" or "_pid".
            if (c.getColumnIndex("_id") != -1)
                idColumn = c.getColumnIndex("_id");
            else
                idColumn = c.getColumnIndexOrThrow("_pid");

            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {

            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldCursor.getCount());
        }

        // The old cursor is returned still open. The caller owns it.
        return oldCursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Cursor runFilterQuery(CharSequence constraint) {
        // With no provider this returns the current cursor, which publishResults then ignores
        // because it is the same object.
        return filterQueryProvider != null ? filterQueryProvider.runQuery(constraint) :
                cursor;
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new CursorFilter(this);
        }


        return filter;
    }

    /**
     * Called when the {@link ContentObserver} on which this adapter is registered to receives
     * a notification that data change has occurred
     */
    protected void onContentChanged() {
    }

    private class ContentChangeObserver extends ContentObserver {

        ContentChangeObserver() {
            // new Handler() binds to the constructing thread's looper, so onChange is delivered on
            // that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reports changes made through this app's own writes.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class DataSetChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // notify the observers about the lack of a data set, while the count is still the
            // number of rows shown
            notifyItemRangeRemoved(0, getItemCount());
            dataValid = false;
        }
    }
}
