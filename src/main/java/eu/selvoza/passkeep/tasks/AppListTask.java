/*
 * Loads the installed applications on a background thread, skipping system apps unless the
 * preference asks for them, and hands the list, sorted by the natural ordering of AppEntry, to an
 * AppListListener on the UI thread. Progress is published once per scanned app, whether or not it
 * was kept, and reaches the listener's onProgress.
 */
package eu.selvoza.passkeep.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.model.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListTask extends AsyncTask<Void, Integer, ArrayList<AppEntry>> {

	private final Context context;
	private AppListListener listener;

	public AppListTask(Context context, AppListListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	private AppEntry createAppItem(ApplicationInfo app,
			PackageManager packageManager) {
		return new AppEntry(app.loadLabel(packageManager).toString(),
				app.packageName, app.loadIcon(packageManager));
	}

	@Override
	protected ArrayList<AppEntry> doInBackground(Void... params) {
		boolean includeSystemApps = AppPrefs.isShowSystemApps(context);
		PackageManager packageManager = context.getPackageManager();

		ArrayList<AppEntry> appList = new ArrayList<AppEntry>();

		List<ApplicationInfo> appListApplications = packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);

		// the total number of apps
		int apps = appListApplications.size();
		int appNo = 0;

		for (ApplicationInfo app : appListApplications) {
			if (includeSystemApps) {
				appList.add(createAppItem(app, packageManager));
			} else {
				// if system apps are not required check to make sure its not a
				// sys app
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					appList.add(createAppItem(app, packageManager));
				}
			}
			appNo++;
			// The percentage is computed in float before the int cast: app 3 of 4 gives 75, not
			// the 0 integer division would give. An empty list never enters the loop, so no
			// division by zero happens.
			publishProgress((int) ((appNo / (float) apps) * 100), appNo, apps);
		}

		Collections.sort(appList);

		return appList;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values holds the percentage, apps scanned so far and the total, in the order
		// doInBackground publishes them.
		listener.onProgress(values[0], values[1], values[2]);
	}

	@Override
	protected void onPostExecute(ArrayList<AppEntry> appList) {
		listener.onAppsLoaded(appList);
	}

	public interface AppListListener {
		public void onProgress(int totalProgress, int appNo, int apps);

		public void onAppsLoaded(ArrayList<AppEntry> appList);
	}
}
