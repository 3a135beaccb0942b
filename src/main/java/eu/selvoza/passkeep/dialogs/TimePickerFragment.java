package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.BackupUtils;

import java.util.Calendar;

/**
 * A 24-hour time picker that opens at the current time. It stores the choice as the auto-backup
 * time and reschedules the alarm if auto-backup is on.
 */
public class TimePickerFragment extends DialogFragment {

	public static final String TAG = TimePickerFragment.class.getSimpleName();

	public interface TimeSelectedListener {
		public void onTimeSelected(final String time);
	}

	private TimeSelectedListener callback;

	/**
	 * Creates a new instance of the {@link TimePickerFragment}
	 */
	public TimePickerFragment() {
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		callback = (TimeSelectedListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		//use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(final TimePicker view,
								  final int hourOfDay, final int minute) {
				//pad single digit minutes with a leading 0
				String minuteString = String.valueOf(minute);
				// Only minutes are padded. For example, 7 and 5 become "7:05", and the hour is
				// left as it is.
				if (minuteString.length() == 1) {
					minuteString = "0" + minuteString;
				}
				//format the selected time
				final String formattedTime = BackupUtils.formatTimeOfDay(hourOfDay, minute);
				//save new time
				AppPrefs.setAutoBackupDate(formattedTime, getActivity());
				//reschedule if enabled
				if (AppPrefs.isAutoBackupEnabled(getActivity())) {
					// The old alarm is cancelled first. The new one reads the time back from
					// prefs, so the time must be saved before this point.
					BackupUtils.cancelBackupAlarm(getActivity());
					BackupUtils.scheduleBackupAlarm(AppPrefs.getAutoBackupDate(getActivity()), getActivity());
				}
				// The listener gets this padded display string, not the value from formatTimeOfDay
				// that was saved.
				callback.onTimeSelected(hourOfDay + ":" + minuteString);
			}
		}, hour, minute, true);
	}
}
