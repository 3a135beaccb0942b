/*
 * Lets the user pick one application from a list that is loaded in the background. onAttach keeps
 * the host activity as the listener, and onCreateDialog builds a dialog that has only a cancel
 * button and starts AppListTask. The task's progress callbacks update a bar and a found/total
 * counter until onAppsLoaded swaps the loading views for a RecyclerView. Tapping a row reports
 * that AppEntry to the host and closes the dialog.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.adapters.AppInfoAdapter;
import eu.selvoza.passkeep.model.AppEntry;
import eu.selvoza.passkeep.tasks.AppListTask;

import java.util.ArrayList;

/**
 * Dialog Fragment which is inflated with a {@link RecyclerView} to contain
 * a list of applications whereby the user can select one.
 */
public class AppSelectionDialog extends DialogFragment {

    public static final String TAG = AppSelectionDialog.class.getSimpleName();

    private AppSelectedListener callback;

    public interface AppSelectedListener {
        void onAppSelected(AppEntry app);
    }

    public static AppSelectionDialog newInstance() {
        return new AppSelectionDialog();
    }

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement AppSelectedListener; with any other activity this cast
		// throws ClassCastException when the dialog attaches.
		callback = (AppSelectedListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

	    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_app_selection, null);

        final RecyclerView appsRecyclerView = (RecyclerView) view.findViewById(R.id.rv_app_selection);
        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.pb_app_loading_progress);
        final TextView loadingApplicationsTV = (TextView)view.findViewById(R.id.tv_loading_apps);
        final TextView completionRateView = (TextView)view.findViewById(R.id.tv_completion_rate);

        // The dialog is built before the task starts because the row click handler below needs it
        // in order to cancel itself.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setTitle(getActivity().getString(R.string.alert_title_select_application))
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                })
                .create();

        //async load the applications & insert into the adapter when complete to display list
        final AppListTask appTask = new AppListTask(getActivity(), new AppListTask.AppListListener() {
            @Override
            public void onAppsLoaded(final ArrayList<AppEntry> list) {
                // The clicked position is looked up in the same list the adapter was built from;
                // the host is told first, then the dialog is cancelled.
                final RecyclerView.Adapter adapter = new AppInfoAdapter(list, new AppInfoAdapter.OnAppClickListener() {
                    @Override
                    public void onItemClick(final int position) {
                        callback.onAppSelected(list.get(position));
                        dialog.cancel();
                    }
                });
                appsRecyclerView.setAdapter(adapter);
                // The loading text, progress bar and counter are hidden, and the list is shown,
                // only once the whole list has arrived.
                loadingApplicationsTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                completionRateView.setVisibility(View.GONE);
                appsRecyclerView.setVisibility(View.VISIBLE);

		    }

            @Override
            public void onProgress(final int progress, final int found, final int total) {
                progressBar.setProgress(progress);
                // Shows raw counts, so found 12 of total 40 reads 12/40; the bar gets the separate
                // progress value.
                completionRateView.setText(found + "/" + total);
            }
        });
        // A new task starts on every onCreateDialog call, including when the dialog is recreated.
        appTask.execute();

        return dialog;
	}
}
