package eu.selvoza.passkeep.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.selvoza.passkeep.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListTask extends AsyncTask<Boolean, Void, ArrayList<File>> {

	public final static String TAG = FileListTask.class.getSimpleName();

	private int headerIndex = -1;
	private File directory;
	private FileListListener listener;
	private String title;
	private Context context;

	public FileListTask(File directory, Context context,
			FileListListener listener) {
		super();
		this.directory = directory;
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected ArrayList<File> doInBackground(Boolean... params) {
		return buildFileList(params);
	}

	@Override
	protected void onPostExecute(ArrayList<File> result) {
		publishFiles(result);
	}

	/**
	 * params[0] picks descending order and must be supplied; execute() with no argument throws.
	 */
	protected ArrayList<File> buildFileList(Boolean... params) {
		return collectEntries(params[0]);
	}

	/**
	 * With no listener the result is dropped.
	 */
	protected void publishFiles(ArrayList<File> result) {
		if (listener != null) {
			listener.onFilesLoaded(result, headerIndex, title);
		}
	}

	/**
	 * A null directory, or one that can't be read, gives an empty list.
	 */
	private ArrayList<File> listDirectory(boolean getFolders) {
		ArrayList<File> dirFiles = new ArrayList<File>();
		if (directory != null) {
			File[] entries = directory.listFiles();
			// listFiles() returns null when the directory can't be read
			if (entries == null)
				return dirFiles;
			for (File file : entries) {
				if (getFolders) {
					if (file.isDirectory())
						dirFiles.add(file);
				} else {
					if (!file.isDirectory())
						dirFiles.add(file);
				}
			}
		}
		return dirFiles;
	}

	/**
	 * Example: 3 folders and 2 files give [d0, d1, d2, header, f0, f1] with headerIndex 3. With no
	 * folders or no files there is no header and headerIndex is -1. The title is title_files only
	 * when there are no folders.
	 */
	private ArrayList<File> collectEntries(boolean sortAlphaDescending) {
		ArrayList<File> dirEntries = new ArrayList<File>();

		// Sort folders first
		ArrayList<File> files = listDirectory(true);
		sortFiles(files, sortAlphaDescending);
		ArrayList<File> folderFiles = files;

		// Sort files last
		files = listDirectory(false);
		sortFiles(files, sortAlphaDescending);
		ArrayList<File> fileFiles = files;

		// Now add folders to dirEntries first then files
		dirEntries.addAll(folderFiles);

		// Set the header index of the first occurrence of a file. This is used
		// to detect whether or not to show the card header.
		headerIndex = fileFiles.isEmpty() || dirEntries.isEmpty() ? -1
				: dirEntries.size();

		// The placeholder File never exists on disk. The listener has to treat position
		// headerIndex as a header, not an entry.
		if (headerIndex != -1) {
			// Add the dummy header item to the main folder file array
			dirEntries.add(new File("HeaderDummyItem"));
		}

		// Now add the files after the folders
		dirEntries.addAll(fileFiles);

		// Set the title to reflect what type of files are shown
		title = context.getString(folderFiles.isEmpty() ? R.string.title_files
				: R.string.title_folders);

		return dirEntries;
	}

	/**
	 * Sorts ArrayList of files by name, ignoring case, in descending order
	 * when sortAlphaDescending is set
	 */
	private static void sortFiles(ArrayList<File> files,
			final boolean sortAlphaDescending) {
		if (sortAlphaDescending) {
			Collections.sort(files, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					// Negating the case-insensitive comparison turns ascending order into
					// descending.
					return (o1.getName().compareToIgnoreCase(o2.getName()) * -1);
				}
			});
		} else {
			Collections.sort(files, new Comparator<File>() {

				@Override
				public int compare(File o1, File o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
		}
	}

	public static interface FileListListener {
		public void onFilesLoaded(ArrayList<File> files, int headerIndex,
				String title);
	}

}
