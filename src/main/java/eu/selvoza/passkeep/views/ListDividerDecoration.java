/*
 * Replaces DividerItemDecoration's default drawable with the theme's android:listDivider wrapped
 * in an InsetDrawable, so each divider starts leftInset pixels in. With leftInset zero or less, or
 * a theme lacking that drawable, the superclass keeps its own divider.
 */
package eu.selvoza.passkeep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Draws the theme's list divider between the rows of a vertical list, starting leftInset pixels
 * from the left edge.
 */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(int leftInset, Context context) {
        super(context, VERTICAL);
        if (leftInset > 0) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            Drawable divider = a.getDrawable(0);
            // Recycled as soon as the drawable is read, as pooled TypedArrays require.
            a.recycle();
            if (divider != null)
                setDrawable(new InsetDrawable(divider, leftInset, 0, 0, 0));
        }
    }
}
