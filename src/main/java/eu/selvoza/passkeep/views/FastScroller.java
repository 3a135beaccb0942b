/*
 * Draws a draggable handle beside a RecyclerView and keeps the two in step in both directions.
 * setViews must run first to supply the bubble and handle, then setRecyclerView attaches the
 * scroll listener; until both are set, touches fall back to the LinearLayout default. While the
 * handle is selected, a drag is in progress, so the scroll listener leaves the handle to the
 * finger; otherwise every list scroll moves the handle to the list's scroll fraction. A drag maps
 * the finger's height fraction to a handle position and to an adapter position, and the bubble
 * shows that row's title when the adapter provides section titles.
 */
package eu.selvoza.passkeep.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scroll bar for a RecyclerView: dragging the handle scrolls the list in proportion and shows
 * the adapter's section title in a bubble beside it; the handle follows the list as it scrolls.
 */
public class FastScroller extends LinearLayout {

    /**
     * Implemented by adapters that give the bubble a title for the row at a position.
     */
    public interface SectionTitleProvider {
        /**
         * Returning null hides the bubble rather than showing an empty title.
         */
        String getSectionTitle(int position);
    }

    private TextView bubble;
    /**
     * The handle's selected state doubles as the drag-in-progress flag that the scroll listener
     * reads; it and the bubble stay null until setViews runs.
     */
    private View handle;
    /**
     * Only one list is listened to at a time; null until setRecyclerView.
     */
    private RecyclerView recyclerView;

    /**
     * Kept in a final field so this same instance can be removed when the list is replaced.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // During a drag the touch code places the handle, so reacting here as well would make
            // it jump to the list's slightly different offset.
            if (handle == null || handle.isSelected())
                return;
            // range is how far the content can scroll: a scroll range of 2000 with an extent of
            // 500 gives 1500, and an offset of 750 yields 0.5. A list that fits on screen gives 0,
            // which pins the handle at the top instead of dividing by zero.
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            setHandlePosition(range > 0 ? (float) rv.computeVerticalScrollOffset() / range : 0f);
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Lets the bubble draw outside this view's bounds, beside the track.
        setClipChildren(false);
    }

    public FastScroller(Context context) {
        this(context, null);
    }

    /**
     * Inflates the scroller's layout into this view and finds its bubble and handle.
     */
    public void setViews(int layoutId, int bubbleId, int handleId) {
        // attachToRoot true makes the inflated layout a child of this view, so the findViewById
        // calls below search it.
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        bubble = (TextView) findViewById(bubbleId);
        handle = findViewById(handleId);
        // The bubble stays hidden until a drag produces a title.
        if (bubble != null)
            bubble.setVisibility(INVISIBLE);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaches from the previous list so its scrolls no longer move this handle.
        if (this.recyclerView != null)
            this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null)
            return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's track starts a drag; touches beside it go to the list.
                if (event.getX() < handle.getX())
                    return false;
                handle.setSelected(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Fraction of this view's height under the finger, clamped to 0..1 so a drag above
                // or below the track pins to the ends; y 300 in a 600-pixel view gives 0.5.
                float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                setHandlePosition(proportion);
                scrollListTo(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selection lets the scroll listener move the handle again.
                handle.setSelected(false);
                if (bubble != null)
                    bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float proportion) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0)
            return;
        int count = adapter.getItemCount();
        // 0.5 of 40 rows gives position 20; 1.0 would give 40, one past the end, so the result is
        // capped at the last index, 39.
        int position = Math.min((int) (proportion * count), count - 1);
        recyclerView.scrollToPosition(position);
        if (bubble == null)
            return;
        // Adapters without SectionTitleProvider get no title, which hides the bubble below.
        String title = adapter instanceof SectionTitleProvider
                ? ((SectionTitleProvider) adapter).getSectionTitle(position) : null;
        if (title == null) {
            bubble.setVisibility(INVISIBLE);
        } else {
            bubble.setText(title);
            bubble.setVisibility(VISIBLE);
        }
    }

    /**
     * Moves the handle (and the bubble beside it) to the given fraction of the track.
     */
    private void setHandlePosition(float proportion) {
        int height = getHeight();
        // The handle's top runs from 0 to the view height minus the handle's own height, so the
        // handle never leaves the track; a fraction of 0.5 with a 600-pixel view and a 100-pixel
        // handle puts it at 250.
        float handleY = proportion * (height - handle.getHeight());
        handle.setY(handleY);
        if (bubble != null) {
            // Puts the bubble's bottom at the handle's middle, then clamps it inside the view; a
            // handle at 250 with height 100 and an 80-pixel bubble gives 250 + 50 - 80 = 220.
            float bubbleY = handleY + handle.getHeight() / 2f - bubble.getHeight();
            bubble.setY(Math.max(0, Math.min(bubbleY, height - bubble.getHeight())));
        }
    }
}
