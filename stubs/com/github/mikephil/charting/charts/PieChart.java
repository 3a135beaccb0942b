/*
 * Stand-in for the chart library (com.github.mikephil.charting): PieChart, a View that draws one
 * slice per entry of its data set and lets the user select a slice by touch.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Kept but never drawn, while the library draws the description text in a corner of the chart.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final float density;

    private PieData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    private float phase = 1f;
    private float centerX;
    private float centerY;
    private float radius;

    private boolean usePercentValues;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private float dragDecelerationFrictionCoef = 0.9f;
    private CharSequence centerText;
    private float centerTextSize = 12f;
    private int centerTextColor = Color.BLACK;
    private Typeface centerTextTypeface;
    private boolean drawCenterText = true;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean highlightPerTap = true;

    /**
     * Only this constructor exists here, so the view cannot be built without attributes, unlike
     * the library, which also has PieChart(Context).
     */
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(PieData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows each slice's share of the total instead of its value */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** Sets the space around the chart in dp */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    /** Stored only: the stand-in does not rotate the chart by dragging */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    /** Stored only: the stand-in does not rotate the chart by dragging */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** Sets the angle in degrees, clockwise from 3 o'clock, where the first slice starts */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    /** Sets the centre text size in dp */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** Sets the entry label size in dp */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** Sets the hole radius in percent of the chart radius */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** Sets the radius of the see-through ring around the hole in percent of the chart radius */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /**
     * Grows the slices from nothing to their full size
     *
     * @param durationMillis length of the animation
     * @param easing         the easing curve
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Selects a slice without telling the listener; null clears the selection
     */
    public void highlightValue(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    /**
     * Selects the slice at index x of data set dataSetIndex, or clears the selection if there is
     * no such slice
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        final List<PieEntry> entries = data == null ? null : data.getDataSet().getEntries();
        if (entries == null || dataSetIndex != 0 || x < 0 || x >= entries.size()) {
            highlight = null;
            if (callListener && listener != null) {
                listener.onNothingSelected();
            }
        } else {
            highlight = new Highlight((int) x);
            if (callListener && listener != null) {
                listener.onValueSelected(entries.get((int) x), highlight);
            }
        }
        invalidate();
    }

    /**
     * A tap on a slice selects it; a tap on the selected slice or beside the pie clears the
     * selection
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || !highlightPerTap) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final int index = indexAt(event.getX(), event.getY());
            highlightValue(index == selectedIndex() ? -1 : index, 0, true);
            performClick();
        }
        return true;
    }

    private int selectedIndex() {
        return highlight == null ? -1 : (int) highlight.getX();
    }

    private float total() {
        float total = 0f;
        for (PieEntry entry : data.getDataSet().getEntries()) {
            total += entry.getY();
        }
        return total;
    }

    private int indexAt(float x, float y) {
        final float total = total();
        if (total <= 0f || Math.hypot(x - centerX, y - centerY) > radius) {
            return -1;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)) - rotationAngle;
        angle = (angle % 360f + 360f) % 360f;
        final List<PieEntry> entries = data.getDataSet().getEntries();
        for (int i = 0; i < entries.size(); i++) {
            angle -= entries.get(i).getY() / total * 360f;
            if (angle < 0f) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        final PieDataSet dataSet = data.getDataSet();
        final List<PieEntry> entries = dataSet.getEntries();
        final RectF area = new RectF(extraLeft * density, extraTop * density,
                getWidth() - extraRight * density, getHeight() - extraBottom * density);
        legend.draw(canvas, area, dataSet, density);

        final float shift = dataSet.getSelectionShift() * density;
        centerX = area.centerX();
        centerY = area.centerY();
        radius = Math.min(area.width(), area.height()) / 2f - shift;
        final float total = total();
        if (radius <= 0f || total <= 0f) {
            return;
        }
        final float inner = drawHole ? radius * holeRadius / 100f : 0f;

        // slices, as rings around the hole
        paint.setStyle(Paint.Style.STROKE);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            final float sweep = entries.get(i).getY() / total * 360f * phase;
            final float outer = radius + (i == selectedIndex() ? shift : 0f);
            paint.setColor(dataSet.getColor(i));
            drawRing(canvas, inner, outer, angle, sweep);
            angle += sweep;
        }
        if (drawHole) {
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(transparentCircleColor);
                paint.setAlpha(transparentCircleAlpha);
                drawRing(canvas, inner, radius * transparentCircleRadius / 100f, 0f, 360f);
            }
            paint.setColor(holeColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, inner, paint);
        }

        // values, and labels below them, in the middle of each slice
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            final PieEntry entry = entries.get(i);
            final float sweep = entry.getY() / total * 360f * phase;
            final double middle = Math.toRadians(angle + sweep / 2f);
            final float distance = drawHole ? (radius + inner) / 2f : radius * 0.7f;
            final float x = centerX + distance * (float) Math.cos(middle);
            final float y = centerY + distance * (float) Math.sin(middle);
            if (dataSet.isDrawValues()) {
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(data.getValueTextSize() * density);
                canvas.drawText(data.format(usePercentValues ? entry.getY() / total * 100f : entry.getY()), x, y, paint);
            }
            if (drawEntryLabels) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(entryLabelTextSize * density);
                canvas.drawText(entry.getLabel(), x, y + paint.getFontSpacing(), paint);
            }
            angle += sweep;
        }

        if (drawCenterText && !TextUtils.isEmpty(centerText)) {
            paint.setColor(centerTextColor);
            paint.setTextSize(centerTextSize * density);
            paint.setTypeface(centerTextTypeface);
            final Paint.FontMetrics metrics = paint.getFontMetrics();
            // The text is drawn on one line, while the library lays centre text out over several
            // lines inside the hole.
            canvas.drawText(centerText.toString(), centerX, centerY - (metrics.ascent + metrics.descent) / 2f, paint);
            paint.setTypeface(null);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws the part of the ring between the radii inner and outer from angle start over sweep
     * degrees, with the current paint
     */
    private void drawRing(Canvas canvas, float inner, float outer, float start, float sweep) {
        final float middle = (inner + outer) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outer - inner);
        oval.set(centerX - middle, centerY - middle, centerX + middle, centerY + middle);
        canvas.drawArc(oval, start, sweep, false, paint);
    }
}
