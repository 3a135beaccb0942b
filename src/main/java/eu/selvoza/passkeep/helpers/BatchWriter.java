/*
 * Collects ContentValues rows in memory and writes them to the passwords URI in a single
 * bulkInsert when flush is called. A timeout posted to the main looper calls the listener first
 * and then clears the pending rows and its own handler, so a listener that wants the batch saved
 * must flush inside onTimeout. flush does not empty the list; clearPending does.
 */
package eu.selvoza.passkeep.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import eu.selvoza.passkeep.db.PasswordContentProvider;

import java.util.ArrayList;

public class BatchWriter {

    private ArrayList<ContentValues> pendingValues = new ArrayList<>();
    private Handler timeoutHandler;

    public int getPendingCount() {
        return pendingValues == null ? 0 : pendingValues.size();
    }

    public void addValues(ContentValues contentValues) {
        pendingValues.add(contentValues);
    }

    public void scheduleTimeout(long timeInMillis, final TimeoutListener listener) {
        cancelTimeout();
        timeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (listener != null) listener.onTimeout();
                pendingValues.clear();
                cancelTimeout();
                return true;
            }
        });

        // A zero or negative delay becomes 5000 ms, and each call cancels any earlier timeout
        // first, so only the latest one fires.
        timeoutHandler.sendMessageDelayed(Message.obtain(timeoutHandler), timeInMillis <= 0 ? 5000 : timeInMillis);
    }

    public void cancelTimeout() {

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    public void flush(ContentResolver contentResolver) {
        final ContentValues[] passwords = pendingValues.toArray(new ContentValues[pendingValues.size()]);
        contentResolver.bulkInsert(PasswordContentProvider.PASSWORDS_URI, passwords);
    }

    public void clearPending() {
        pendingValues.clear();
    }

    public interface TimeoutListener {
        void onTimeout();
    }

}
