/*
 * Shows a list preference's single-choice dialog as an AppCompat AlertDialog in place of the
 * framework one. showDialog checks the entry arrays, preselects the stored value, asks to be told
 * when the activity is destroyed, and keeps the built dialog in a field. getDialog returns that
 * field, and onActivityDestroy dismisses the dialog if it is still showing. A tap on an item saves
 * the matching entry value if the change listener accepts it, and the tap always closes the
 * dialog.
 */
package eu.selvoza.passkeep.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.AttributeSet;

import java.lang.reflect.Method;

public class AppCompatListPreference extends ListPreference {

    /**
     * Null until showDialog first runs; each later showDialog call replaces it.
     */
    private AppCompatDialog dialog;
    /**
     * The context passed to the constructor; the AlertDialog is built with it, so the dialog takes
     * that context's theme.
     */
    private Context context;

    public AppCompatListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public AppCompatListPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
    }

    public AppCompatDialog getAppCompatDialog() {
        return dialog;
    }

    @Override
    public Dialog getDialog() {
        return getAppCompatDialog();
    }

    @Override
    protected void showDialog(Bundle state) {

        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // findIndexOfValue gives -1 when the current value is null or is not among the entry
        // values, and -1 leaves every item unchecked.
        int preselect = findIndexOfValue(getValue());
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon()).setSingleChoiceItems(
                        getEntries(), preselect, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position in the entries array, and the value
                                // is read from the same position in entryValues, so the two arrays
                                // must line up.
                                if (which >= 0 && AppCompatListPreference.this.getEntryValues() != null) {
                                    String value = AppCompatListPreference.this.getEntryValues()[which].toString();
                                    // The value is set only if the change listener accepts it;
                                    // setValue saves it only when the preference is persistent.
                                    if (AppCompatListPreference.this.callChangeListener(value)) {
                                        AppCompatListPreference.this.setValue(value);
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

        PreferenceManager preferenceManager = getPreferenceManager();
        try {
            // registerOnActivityDestroyListener is not public on PreferenceManager, so it is
            // looked up and called by reflection. If that fails, the stack trace is printed and
            // the dialog is still shown, but onActivityDestroy is then not called for it.
            Method m = preferenceManager.getClass().getDeclaredMethod("registerOnActivityDestroyListener",
                    PreferenceManager.OnActivityDestroyListener.class);
            m.setAccessible(true);
            m.invoke(preferenceManager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog = builder.create();
        // A non-null state restores the dialog's saved view state, for example when the activity
        // is recreated.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.show();

    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // dialog is null if showDialog never ran; dismissing here keeps the dialog from outliving
        // the destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


}
