/*
 * Stand-in for the chart library (com.github.mikephil.charting): Legend, a row of coloured squares
 * with the slice labels, drawn at the top or bottom of the chart.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;

public class Legend {

    public enum LegendVerticalAlignment { TOP, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public enum LegendDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    /**
     * Stored but never read by draw, so RIGHT_TO_LEFT draws like LEFT_TO_RIGHT; the library lays
     * the entries out from the right.
     */
    private LegendDirection direction = LegendDirection.LEFT_TO_RIGHT;
    private boolean drawInside;
    private boolean wordWrap;
    private boolean enabled = true;
    private float formSize = 8f;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;
    private float yOffset = 3f;
    /**
     * There is no setter, so labels are always 10 dp; the library's Legend has setTextSize.
     */
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setDirection(LegendDirection direction) {
        this.direction = direction;
    }

    /** Sets whether the legend is drawn inside the chart (stored only) */
    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    /** Sets whether long labels wrap (stored only) */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Sets the size of the coloured squares in dp */
    public void setFormSize(float size) {
        formSize = size;
    }

    /** Sets the horizontal space between entries in dp */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    /** Sets the vertical space between lines in dp */
    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }

    /** Sets the space between the legend and the view's edge in dp */
    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Draws one entry per slice of the data set at the top or bottom of the area, breaking lines
     * where the width runs out, and takes the height it used out of the area.
     */
    public void draw(Canvas canvas, RectF area, PieDataSet dataSet, float density) {
        final int count = dataSet.getEntries().size();
        if (!enabled || count == 0) {
            return;
        }
        paint.setTextSize(textSize * density);
        final float form = formSize * density;
        final float xSpace = xEntrySpace * density;
        final float ySpace = yEntrySpace * density;
        final float offset = yOffset * density;
        final float lineHeight = Math.max(form, paint.getFontSpacing());

        final List<Integer> starts = new ArrayList<>();
        final List<Float> widths = new ArrayList<>();
        float lineWidth = 0f;
        for (int i = 0; i < count; i++) {
            float width = form * 1.5f + paint.measureText(dataSet.getEntries().get(i).getLabel());
            // Lines break whenever the width runs out, whatever wordWrap holds; the library wraps
            // a horizontal legend only when word wrap is enabled.
            if (i == 0 || orientation == LegendOrientation.VERTICAL || lineWidth + xSpace + width > area.width()) {
                if (i > 0) {
                    widths.add(lineWidth);
                }
                starts.add(i);
                lineWidth = width;
            } else {
                lineWidth += xSpace + width;
            }
        }
        widths.add(lineWidth);
        starts.add(count);

        final float height = widths.size() * lineHeight + (widths.size() - 1) * ySpace;
        float top = verticalAlignment == LegendVerticalAlignment.TOP ? area.top + offset : area.bottom - offset - height;
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int line = 0; line < widths.size(); line++) {
            float x = horizontalAlignment == LegendHorizontalAlignment.LEFT ? area.left
                    : horizontalAlignment == LegendHorizontalAlignment.RIGHT ? area.right - widths.get(line)
                    : area.centerX() - widths.get(line) / 2f;
            for (int i = starts.get(line); i < starts.get(line + 1); i++) {
                String label = dataSet.getEntries().get(i).getLabel();
                paint.setColor(dataSet.getColor(i));
                canvas.drawRect(x, top + (lineHeight - form) / 2f, x + form, top + (lineHeight + form) / 2f, paint);
                x += form * 1.5f;
                paint.setColor(textColor);
                canvas.drawText(label, x, top + lineHeight / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
                x += paint.measureText(label) + xSpace;
            }
            top += lineHeight + ySpace;
        }
        if (verticalAlignment == LegendVerticalAlignment.TOP) {
            area.top += height + offset;
        } else {
            area.bottom -= height + offset;
        }
    }
}
