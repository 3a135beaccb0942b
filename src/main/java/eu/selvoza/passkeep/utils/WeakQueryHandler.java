/*
 * Forwards AsyncQueryHandler completions to small listener interfaces. Each constructor sets
 * exactly one listener and leaves the others null, so a handler serves one kind of operation. The
 * query listener is held by a strong reference, while the insert, update and delete listeners are
 * held through WeakReference. A weakly held listener that is collected before its operation
 * finishes simply receives no callback.
 */
package eu.selvoza.passkeep.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class WeakQueryHandler extends AsyncQueryHandler {

    /**
     * Held strongly, unlike the others, so query results still reach it even when nothing else
     * references the listener.
     */
    private QueryListener queryListener;
    private WeakReference<InsertListener> insertListener;
    private WeakReference<DeleteListener> deleteListener;
    private WeakReference<UpdateListener> updateListener;

    public WeakQueryHandler(ContentResolver cr, QueryListener queryListener) {
        super(cr);
        this.queryListener = queryListener;
    }

    public WeakQueryHandler(ContentResolver cr, InsertListener insertListener) {
        super(cr);
        this.insertListener = new WeakReference<>(insertListener);
    }

    public WeakQueryHandler(ContentResolver cr, UpdateListener updateListener) {
        super(cr);
        this.updateListener = new WeakReference<>(updateListener);
    }

    public WeakQueryHandler(ContentResolver cr, DeleteListener deleteListener) {
        super(cr);
        this.deleteListener = new WeakReference<>(deleteListener);
    }


    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Without a query listener nothing takes ownership of the cursor, so it is closed here to
        // release it.
        if (queryListener != null) {
            queryListener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        // get() returns null once the listener has been collected, and the result is then dropped.
        InsertListener listener = insertListener.get();
        if (listener != null) {
            listener.onInsertComplete(token, cookie, uri);
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        DeleteListener listener = deleteListener.get();
        if (listener != null) {
            listener.onDeleteComplete(token, cookie, result);
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        UpdateListener listener = updateListener.get();
        if (listener != null) {
            listener.onUpdateComplete(token, cookie, result);
        }
    }

    public interface QueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public interface InsertListener {
        void onInsertComplete(int token, Object cookie, Uri uri);
    }

    public interface DeleteListener {
        void onDeleteComplete(int token, Object cookie, int result);
    }

    public interface UpdateListener {
        void onUpdateComplete(int token, Object cookie, int result);
    }

}
