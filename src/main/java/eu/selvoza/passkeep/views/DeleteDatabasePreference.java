/*
 * Turns a preference click into a confirmation dialog that deletes the whole password database. On
 * confirmation it deletes through DatabaseHelper and shows a toast. When the preference's context
 * leads to an Activity, it also sets an OK result carrying the keySettingsResult extra and
 * finishes that activity.
 */
package eu.selvoza.passkeep.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.db.DatabaseHelper;

public class DeleteDatabasePreference extends DialogPreference {


    public DeleteDatabasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unwraps at most one support ContextThemeWrapper; any other context type, or a deeper chain
     * of wrappers, gives null. For example, an Activity passed directly is returned by the second
     * branch, but a wrapper around a wrapper around an Activity is not found.
     */
    public static Activity getActivityFromContext(Context context) {
        if (context instanceof ContextThemeWrapper) {
            if (((ContextThemeWrapper) context).getBaseContext() instanceof Activity) {
                return (Activity) ((ContextThemeWrapper) context).getBaseContext();
            }
        } else if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;

    }

    @Override
    protected void onClick() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setTitle(R.string.pref_title_delete_all_passwords)
                .setMessage(R.string.pref_summary_delete_all_passwords)
                .setCancelable(true)
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    // Nothing to do here; AlertDialog closes itself after a button click.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DatabaseHelper.getInstance(getContext().getApplicationContext()).
                                deleteDatabase(getContext().getApplicationContext());
                        Toast.makeText(getContext(), R.string.toast_message_db_deleted, Toast.LENGTH_SHORT).show();

                        // Looked up before the dialog is dismissed. If it is null, the database is
                        // still deleted and the toast shown, but no result is set and the screen
                        // stays open.
                        Activity activity = getActivityFromContext(getContext());
                        // The dialog is dismissed before the activity finishes, so its window is
                        // not still attached when the activity goes away.
                        dialogInterface.dismiss();
                        if (activity != null) {
                            Intent intent = new Intent();
                            // Returned with RESULT_OK under the key keySettingsResult to whatever
                            // started this activity for a result.
                            intent.putExtra("keySettingsResult", 2184);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }

}
