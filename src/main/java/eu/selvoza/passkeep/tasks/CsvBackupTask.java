/*
 * Exports every password, joined with its custom fields, to a CSV file on a background thread and
 * shows a toast with the outcome on the UI thread. exportCsv makes sure the configured backup
 * folder exists, writes the cursor's column names as the header row and then each row as text, and
 * closes the writer and cursor in every case. showResult picks the success or failure message from
 * the Boolean it gets.
 */
package eu.selvoza.passkeep.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.CsvWriter;
import eu.selvoza.passkeep.db.PasswordContentProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CsvBackupTask extends AsyncTask<String, Void, Boolean> {

	private final Context context;
	private final String filePath;

	public CsvBackupTask(Context context, String filePath) {
		this.context = context;
		this.filePath = filePath;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(String... params) {
		return exportCsv(params);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		showResult(aBoolean);
	}

	protected Boolean exportCsv(String... params) {
		boolean exportSuccess;
		CsvWriter writer = null;
		Cursor cursor = null;

		final File backupFolder = new File(AppPrefs.getCsvLocation(context));
		if (!backupFolder.exists())
			backupFolder.mkdirs();

		final File backupFile = new File(filePath);

		try {
			// createNewFile leaves an existing file alone, and FileWriter then truncates it, so a
			// repeated export to the same path overwrites the earlier one.
			backupFile.createNewFile();
			writer = new CsvWriter(
					new FileWriter(backupFile));

			// The CSV_EXPORT query yields one row per password and custom field pair, so a
			// password fills as many lines as it has fields, at least one.
			cursor = context.getContentResolver().query(
					PasswordContentProvider.CSV_EXPORT_URI, null, null, null,
					null);
			writer.writeNext(cursor.getColumnNames());
			while (cursor.moveToNext()) {
				// read every column of the current row
				String[] row = new String[cursor.getColumnNames().length];
				for (int i = 0; i < cursor.getColumnNames().length; i++) {
					// getString renders each column as text; null columns stay null in the row
					// handed to the writer.
					row[i] = cursor.getString(i);
				}
				writer.writeNext(row);
			}
			exportSuccess = true;
		} catch (IOException e) {
			Log.e(CsvBackupTask.class.getSimpleName(), e.getMessage(), e);
			exportSuccess = false;
		} finally {
			// A failed close, such as data that cannot be flushed, reports failure.
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				exportSuccess = false;
			}

			if (cursor != null)
				cursor.close();
		}
		return exportSuccess;
	}

	protected void showResult(Boolean exportSuccess) {
		if (exportSuccess) {
			Toast.makeText(context, context.getString(R.string.toast_message_backup_success), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, context.getString(R.string.toast_message_backup_fail), Toast.LENGTH_SHORT).show();
		}
	}
}
