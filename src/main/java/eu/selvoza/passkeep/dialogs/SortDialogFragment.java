/*
 * Offers the sort options as a single-choice list with the stored sort type preselected. A tap
 * saves the chosen index through AppPrefs, tells the host activity the matching SortOrder and
 * closes the dialog.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;

/**
 * Dialog Fragment shown to user when sort password dialog is shown
 * to select sort order
 */
public class SortDialogFragment extends DialogFragment {

    public static final String TAG = SortDialogFragment.class.getSimpleName();
    private OnSortOrderListener sortListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnSortOrderListener, or attaching throws
        // ClassCastException.
        sortListener = (OnSortOrderListener) activity;
    }

    public interface OnSortOrderListener {
        void onSortOrderChanged(SortOrder sortOrder);
    }

    /**
     * The tapped list index is used directly as an ordinal, so the order of R.array.sort_options
     * must match these six constants. For example, tapping the fourth option (index 3) yields
     * DATE_DSC.
     */
    public enum SortOrder {
        ALPHA_ASC,
        ALPHA_DSC,
        DATE_ASC,
        DATE_DSC,
        COLOR_ASC,
        COLOR_DSC,
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int defSortType = AppPrefs.getSortType(getActivity());
        final String[] sortOptions = getActivity().getResources().getStringArray(R.array.sort_options);
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(sortOptions, defSortType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setSortType(which, getActivity());
                        sortListener.onSortOrderChanged(SortOrder.values()[which]);
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setTitle(getActivity().getString(R.string.alert_title_sort_passwords))
                .create();
    }
}
