/*
 * Stores an integer preference chosen with a NumberPicker in a dialog. The dialog view is built in
 * code around a centered picker, which is bound to the range 1 to 200 and to the current value. On
 * a positive close, the picked number is saved through setValue if the change listener accepts it.
 * The value field mirrors what setValue last persisted, and the initial value comes from storage
 * or from the XML default.
 */
package eu.selvoza.passkeep.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    /**
     * Created anew in each onCreateDialogView; onBindDialogView and onDialogClosed use the latest
     * one.
     */
    private NumberPicker picker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The range is set before setValue because the picker fits a new value to its current
        // minimum and maximum.
        picker.setMinValue(1);
        picker.setMaxValue(200);
        picker.setWrapSelectorWheel(true);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus makes the picker accept any number still being typed before getValue
            // reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            // Nothing is saved if the listener rejects the number or the dialog closes without the
            // positive button.
            if (callChangeListener(newValue))
                setValue(newValue);
        }
    }

    @Override
    protected void showDialog(Bundle bundle) {
        super.showDialog(bundle);
        // getDialog is only set once super.showDialog has run; below Lollipop, the window
        // background is then made transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default missing from the XML attribute falls back to 1.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored int is used, or 1 if nothing is stored; otherwise the
        // default from onGetDefaultValue is unboxed.
        setValue(restoreValue
                ? getPersistedInt(1)
                : (Integer) defaultValue);
    }

    public void setValue(int value) {
        // Every call writes through persistInt, including the first call from onSetInitialValue.
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }
}
