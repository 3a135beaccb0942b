/*
 * Turns vertical RecyclerView scrolling into onHide and onShow calls: only downward movement while
 * visible, or upward movement while hidden, is summed, and passing 100 pixels down or 50 up fires
 * the callback and resets the sum.
 */
package eu.selvoza.passkeep.utils;

import android.support.v7.widget.RecyclerView;

public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    int scrollDistance = 0;
    private boolean visible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The sum is checked before this event's dy is added, so with dy 60 on each event the hide
        // fires on the third event.
        if (visible && (scrollDistance > 100)) {
            onHide();
            scrollDistance = 0;
            visible = false;
        } else if (!visible && scrollDistance < -50) {
            onShow();
            scrollDistance = 0;
            visible = true;
        }

        if ((visible && dy > 0) || (!visible && dy < 0)) {
            scrollDistance += dy;
        }
    }

    public abstract void onShow();

    public abstract void onHide();
}
