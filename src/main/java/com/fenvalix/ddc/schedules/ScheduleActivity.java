/*
 * Lists the user's stored detox schedules and edits them in a dialog, reading and writing them
 * through AppContext.settings(). onResume rebuilds the ScheduleAdapter from the stored schedules
 * and wires the add button and row taps to editSchedule. After each change, update refreshes that
 * adapter and switches between the list and the empty view. editSchedule changes the Schedule in
 * place as the user picks times, days, duration and whitelist, and only the OK button writes it
 * back, by deleting a pre-edit copy and adding the edited one. Launching with the "add" extra, as
 * startAdd does, sets addMode, so the editor opens at once and its buttons finish the activity.
 * The static start methods put a quit code check in front of the screen when the mentor
 * restriction is on.
 */
package com.fenvalix.ddc.schedules;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.adapter.ChallengeAdapter;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.view.ToolbarUtil;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScheduleActivity extends AppCompatActivity {

	private ScheduleAdapter adapter;

	/**
	 * Set only from the launching intent's "add" extra. When true, the OK, delete and cancel
	 * buttons and the caution warning end by finishing the activity instead of leaving the list
	 * open.
	 */
	private boolean addMode = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
    protected void onCreate(Bundle b) {
    	super.onCreate(b);

        AppContext.initAll(getApplicationContext());

    	// Clear empty
		Schedule schedule = new Schedule(-1, -1, -1, 10L);
		// Removes stored entries matching a template whose first two fields are -1 and whose third
		// field is -1, and then 0.
		AppContext.settings().deleteProfileSchedules(schedule);
		schedule = new Schedule(-1, -1, 0, 10L);
		AppContext.settings().deleteProfileSchedules(schedule);

        setContentView(R.layout.activity_schedule);

        ToolbarUtil.apply(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.schedule_detox);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((ListView)findViewById(R.id.list)).setNestedScrollingEnabled(true);


		// The overlay permission prompt is offered only when at least one schedule is already
		// stored.
		if (AppContext.settings().getProfileSchedules().size() > 0) {
			MainActivity.showOverlayPermissionDialog(this);
		}

		// In add mode the editor opens straight from onCreate, before onResume has created the
		// adapter field, so the null field is what gets passed along.
		if (getIntent() != null && getIntent().hasExtra("add")) {
			addMode = true;
			addSchedule();
		}

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// The exact alarm permission check exists only from Android 12 (API 31). When it is
		// missing, the user is offered the system screen for this package, and a toast is shown if
		// that screen cannot be opened.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
			alert.setTitle(getString(R.string.exact_alarm_restrictions_title));
			alert.setMessage(getString(R.string.exact_alarm_restrictions_summary));

			alert.setPositiveButton(R.string.resolve, (di, b1) -> {
				try {
					Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.fromParts("package", getPackageName(), null));
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
				}
			});

			alert.setNegativeButton(R.string.cancel_simple, null);
			alert.show();
		}
	}

	public void addSchedule() {
		Calendar calendar = Calendar.getInstance();
		// A new schedule starts at the current hour and minute, with -1 in its third field and a
		// 15 minute duration. Passing edit=true lets it past the running-challenge check in
		// editSchedule.
		Schedule sc = new Schedule(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), -1, 15L);
		editSchedule(this, adapter, sc, true);
	}


    @Override
    protected void onResume() {
		super.onResume();
		List<Schedule> profileSchedules = AppContext.settings().getProfileSchedules();
        // The adapter is rebuilt from settings on every resume, so changes stored while the
        // activity was in the background show up.
        adapter = new ScheduleAdapter(this, R.id.text, profileSchedules);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
		findViewById(R.id.fab).setOnClickListener((v) -> {
			addSchedule();
		});
        ((ListView) findViewById(R.id.list)).setOnItemClickListener((parent, view, position, id) -> {
			Schedule schedule = adapter.getItem(position);
			if (schedule != null) {
				// Existing rows open with edit=false, so they are refused while a challenge is
				// running.
				editSchedule(ScheduleActivity.this, adapter, schedule);
			}
		});

        update(adapter);
    }

	public void editSchedule(final Context context, final ScheduleAdapter adapter, Schedule schedule) {
		editSchedule(context, adapter, schedule, false);
	}

    public void editSchedule(final Context context, final ScheduleAdapter adapter, Schedule schedule, boolean edit) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (schedule != null) {

			// Copied before any listener touches `schedule`. The toString round trip does not
			// carry the legacy day, so that field is copied separately. The copy is the key used
			// later to delete the stored pre-edit entry.
			final Schedule originalSchedule = new Schedule(schedule.toString());
			originalSchedule.setDayLegacy(schedule.getDayLegacy());

			long lockTime = AppContext.settings().getScheduleLockMillis();

			// Editing is refused inside the lock window before an enabled schedule's next alarm.
			// For example, with lockTime 30 min and the next alarm 20 min away, nextAlarm - 30 min
			// is already past, so the dialog is blocked; at 45 min away it opens. A lockTime of 0
			// turns the lock off.
			if (schedule.getState() == Schedule.STATE_ENABLED && lockTime > 0 && schedule.getNextAlarm() > System.currentTimeMillis() && schedule.getNextAlarm() - lockTime < System.currentTimeMillis()) {
				new MaterialAlertDialogBuilder(this).setMessage(R.string.schedule_locked).setPositiveButton(R.string.ok, null).show();
				return;
			}

			// Only existing schedules (edit false) are blocked during a running challenge; new
			// ones from addSchedule pass.
			if (ChallengeService.isRunning() && !edit) {
				Toast.makeText(getApplicationContext(), R.string.no_settings_in_detox, Toast.LENGTH_LONG).show();
				return;
			}

            final ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.dialog_schedule, null);

            ((CompoundButton) dialogView.findViewById(R.id.enabled)).setChecked(schedule.getState() == Schedule.STATE_ENABLED);
            ((CompoundButton) dialogView.findViewById(R.id.enabled)).setOnCheckedChangeListener((buttonView, isChecked) -> {
				// The switch writes straight into `schedule`; nothing is stored until OK.
				schedule.setState(isChecked ? Schedule.STATE_ENABLED : Schedule.STATE_DISABLED);
			});

            ((TextView) dialogView.findViewById(R.id.time)).setText(schedule.getTimeRepresentation(this));
            dialogView.findViewById(R.id.time).setOnClickListener((v) -> {
				MaterialTimePicker.Builder pickerBuilder = new MaterialTimePicker.Builder();
				// The picker opens at the current start time and follows the device's 12/24 hour
				// setting.
				pickerBuilder.setHour(schedule.getHour());
				pickerBuilder.setMinute(schedule.getMinute());
				pickerBuilder.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK);
				pickerBuilder.setTimeFormat(DateFormat.is24HourFormat(getApplicationContext()) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H);
				final MaterialTimePicker materialTimePicker = pickerBuilder.build();
				materialTimePicker.addOnPositiveButtonClickListener((v1) -> {
					// Moving the start keeps the duration, so the end time label is recomputed
					// from the new start.
					schedule.setHour(materialTimePicker.getHour());
					schedule.setMinute(materialTimePicker.getMinute());
					((TextView) dialogView.findViewById(R.id.time)).setText(schedule.getTimeRepresentation(this));
					((TextView) dialogView.findViewById(R.id.end_time)).setText(schedule.getEndTimeRepresentation(this));
				});
				materialTimePicker.show(getSupportFragmentManager(), "time");
			});

			dialogView.findViewById(R.id.end_time).setOnClickListener((v) -> {
				MaterialTimePicker.Builder pickerBuilder = new MaterialTimePicker.Builder();
				pickerBuilder.setHour(schedule.getEndHour());
				pickerBuilder.setMinute(schedule.getEndMinute());
				pickerBuilder.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK);
				pickerBuilder.setTimeFormat(DateFormat.is24HourFormat(getApplicationContext()) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H);
				final MaterialTimePicker materialTimePicker = pickerBuilder.build();
				materialTimePicker.addOnPositiveButtonClickListener((v1) -> {

					// The duration is derived from the picked end time. Both calendars are set to
					// today, and an end earlier than the start is moved to the next day. For
					// example, start 22:30 and end 06:15 give 465 minutes. Equal times are not
					// "before", so they give 0 minutes.
					Calendar endCalendar = Calendar.getInstance();
					endCalendar.set(Calendar.HOUR_OF_DAY, materialTimePicker.getHour());
					endCalendar.set(Calendar.MINUTE, materialTimePicker.getMinute());

					Calendar startCalendar = (Calendar) endCalendar.clone();
					startCalendar.set(Calendar.HOUR_OF_DAY, schedule.getHour());
					startCalendar.set(Calendar.MINUTE, schedule.getMinute());

					if (endCalendar.before(startCalendar)) {
						endCalendar.add(Calendar.DAY_OF_MONTH, 1);
					}

					long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();

					// Rounded to whole minutes; both calendars keep the same seconds.
					long minutes = Math.round(diff / 60000d);

					Logger.logInfo(startCalendar.getTime() + " - " + endCalendar.getTime() + " = " + minutes);

					schedule.setDuration(minutes);

					((TextView) dialogView.findViewById(R.id.end_time)).setText(schedule.getEndTimeRepresentation(this));
					((TextView) dialogView.findViewById(R.id.duration)).setText(Challenge.getChallengeTimeString(getApplicationContext(), schedule.getDuration()));
				});

				materialTimePicker.show(getSupportFragmentManager(), "end_time");
			});

			dialogView.findViewById(R.id.duration).setOnClickListener((v) -> {
				ChallengeAdapter.createDurationDialog(
					this, Challenge.ChallengeType.C, new ChallengeAdapter.DurationCallback() {
						@Override
						public void onDurationSelected(int index, int minutes) {
							// A preset duration replaces the current one, and the end time label
							// is derived from start plus duration.
							schedule.setDuration(minutes);
							((TextView) dialogView.findViewById(R.id.end_time)).setText(schedule.getEndTimeRepresentation(ScheduleActivity.this));
							((TextView) dialogView.findViewById(R.id.duration)).setText(Challenge.getChallengeTimeString(getApplicationContext(), schedule.getDuration()));
						}
					}
				).show();
			});


			((TextView) dialogView.findViewById(R.id.end_time)).setText(schedule.getEndTimeRepresentation(this));
			((TextView) dialogView.findViewById(R.id.duration)).setText(Challenge.getChallengeTimeString(getApplicationContext(), schedule.getDuration()));

			final TextView daysText = (TextView) dialogView.findViewById(R.id.days_text);

            ((TextView) dialogView.findViewById(R.id.day)).setText(schedule.getDayPresentation(context));
            ((TextView) dialogView.findViewById(R.id.day)).setOnClickListener((View e) -> createDayDialog(this, schedule, (day, isChecked) -> {

				Calendar calendar = Calendar.getInstance();
				if (schedule.getDate() != null) {
					calendar.setTime(schedule.getDate());
				}

				// Entries above 9 are the single date entry. Entries 0 to 9 are passed to
				// setDayIndex as they are.
				if (day > 9) {
					if (isChecked) {
						final MaterialDatePicker.Builder<Long> pickerBuilder = MaterialDatePicker.Builder.datePicker();
						// MaterialDatePicker selections are UTC midnight millis, so the current
						// local date (the schedule's date, or today) is copied into a UTC calendar
						// at 00:00.
						Calendar utcSelection = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

						utcSelection.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
						utcSelection.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
						utcSelection.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
						utcSelection.set(Calendar.HOUR_OF_DAY, 0);
						utcSelection.set(Calendar.MINUTE, 0);
						utcSelection.set(Calendar.SECOND, 0);
						utcSelection.set(Calendar.MILLISECOND, 0);

						pickerBuilder.setSelection(utcSelection.getTimeInMillis());
						pickerBuilder.setTitleText(R.string.day);

						final MaterialDatePicker materialDatePicker = pickerBuilder.build();
						materialDatePicker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {

							// The picked day is read back in UTC and then rebuilt in the local
							// zone, so the day number does not shift with the device's offset.
							Calendar calendarSe = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							calendarSe.setTimeInMillis(selection);
							int day1 = calendarSe.get(Calendar.DAY_OF_MONTH);
							int month = calendarSe.get(Calendar.MONTH);
							int year = calendarSe.get(Calendar.YEAR);

							Logger.logInfo("SetAlarm: selected day " + calendarSe.getTime());

							Calendar cCal = Calendar.getInstance();
							cCal.set(Calendar.YEAR, year);
							cCal.set(Calendar.MONTH, month);
							cCal.set(Calendar.DAY_OF_MONTH, day1);
							// The schedule's start time is applied, with 0 used for an unset -1,
							// only so the check below can tell whether that start has already
							// passed.
							cCal.set(Calendar.HOUR_OF_DAY, schedule.getHour() != -1 ? schedule.getHour() : 0);
							cCal.set(Calendar.MINUTE, schedule.getMinute() != -1 ? schedule.getMinute() : 0);
							cCal.set(Calendar.SECOND, 0);
							cCal.set(Calendar.MILLISECOND, 0);

							Logger.logInfo("SetAlarm: selected day adjust " + cCal.getTime());

							// A past date only triggers a warning; it is still stored.
							if (cCal.getTimeInMillis() < System.currentTimeMillis()) {
								Toast.makeText(this, R.string.date_in_past, Toast.LENGTH_LONG).show();
							}

							// The hour and minute are zeroed again, so the stored day is local
							// midnight of the picked date.
							cCal.set(Calendar.HOUR_OF_DAY, 0);
							cCal.set(Calendar.MINUTE, 0);

							calendar.setTimeInMillis(cCal.getTimeInMillis());

							// The day is stored as epoch millis, far above 1000, the threshold
							// createDayDialog uses to show the date entry as checked.
							schedule.setDay(calendar.getTimeInMillis());
							((TextView) dialogView.findViewById(R.id.day)).setText(Schedule.getDaysText(this, schedule));
						});
						materialDatePicker.show(getSupportFragmentManager(), "day");
					} else {
						// Unchecking the date entry clears the date, leaving no day set.
						schedule.setDayIndex(day, false);
					}
				} else {
					// Setting a weekday clears the "days" label back to the generic day string.
					schedule.setDayIndex(day, isChecked);
					if (daysText != null) {
						daysText.setText(getResources().getString(R.string.day));
					}
				}

                ((TextView) dialogView.findViewById(R.id.day)).setText(Schedule.getDaysText(this, schedule));

            }).show());


			// The label shows the whitelist's display name from settings, not the stored value
			// itself.
			String currentWhitelist = schedule.getWhitelist();

            ((TextView) dialogView.findViewById(R.id.whitelist)).setText(AppContext.settings().getWhitelistName(currentWhitelist));
            dialogView.findViewById(R.id.whitelist).setOnClickListener((e) -> {
				ChallengeAdapter.selectWhitelist(this, (whitelist) -> {
					schedule.setWhitelist(whitelist);
					((TextView) dialogView.findViewById(R.id.whitelist)).setText(AppContext.settings().getWhitelistName(whitelist));
				});
			});


			MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background);
			alertBuilder.setView(dialogView)
			.setTitle(R.string.schedule_detox)
			.setPositiveButton(R.string.ok, (dialog, which) -> {
				Logger.logInfo("Check overlapping schedule " + schedule.getDay() + " " + schedule.getDuration());
				// The warning blocks saving a weekly schedule when the duration is over 1380 minutes
				// (23 h) with Monday to Friday set, or over 8640 minutes (6 days) otherwise. Nothing
				// is stored. In add mode the activity closes after the warning.
				boolean weekdays = schedule.isDaySet(0) && schedule.isDaySet(1) && schedule.isDaySet(2) && schedule.isDaySet(3) && schedule.isDaySet(4);
				if (schedule.getDate() == null && (weekdays && schedule.getDuration() > 1380L || schedule.getDuration() > 8640L)) {
					new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Background).setMessage(R.string.caution_schedule_always).setPositiveButton(R.string.ok, (dialog1, whichButton) -> {
						if (addMode) {
							finish();
						}
					}).setTitle(R.string.caution).show();
					return;
				}
				// Deleting the pre-edit copy before adding the edited schedule keeps an edit from
				// leaving the old entry stored beside the new one. scheduleDetox runs only after
				// both store calls.
				AppContext.settings().deleteProfileSchedules(originalSchedule);
				AppContext.settings().addProfileSchedule(schedule);
				AppContext.settings().scheduleDetox(this);


				if (addMode) {
					finish();
				} else {
					// Outside add mode, the overlay prompt is offered again and the list is
					// reloaded from settings.
					MainActivity.showOverlayPermissionDialog(this);
					update(adapter);
				}
			})
			.setNeutralButton(R.string.delete, (dialog, which) -> {
				if (addMode) {
					finish();
					return;
				}
				// Only a copy with a set hour (not -1) is deleted from the store and then
				// rescheduled. Deleting in add mode just closes the screen, since nothing was
				// stored.
				if (originalSchedule.getHour() != -1) {
					AppContext.settings().deleteProfileSchedules(originalSchedule);
					Logger.logInfo("Deleting " + originalSchedule);
					update(adapter);
					AppContext.settings().scheduleDetox(this);
				}
			})
			.setNegativeButton(R.string.cancel_simple, (dialog, which) -> {
				// Reloading from settings replaces the list items, dropping any changes the dialog
				// made to `schedule` in place.
				update(adapter);

				if (addMode) {
					finish();
				}
			}).show();
        }
    }

	/**
	 * Builds the checked state for the day_schedule array, which needs at least 11 entries.
	 * Entries 0 to 6 mirror isDaySet. Entry 7 is checked when 0 to 4 are set, entry 8 when 5 and 6
	 * are set, and entry 9 when all seven are set. A day value of 1000 or more unchecks entries 0
	 * to 9 and checks only entry 10.
	 */
	public static Dialog createDayDialog(Activity context, Schedule schedule, ChallengeAdapter.DayCallback cb) {
		final String[] days = context.getResources().getStringArray(R.array.day_schedule);
		boolean[] c = new boolean[days.length];
		for (int i = 0; i < 7; ++i) {
			c[i] = schedule.isDaySet(i);
		}

		if (c[0] && c[1] && c[2] && c[3] && c[4]) c[7] = true;
		if (c[5] && c[6]) c[8] = true;
		if (c[0] && c[1] && c[2] && c[3] && c[4] && c[5] && c[6]) c[9] = true;
		if (schedule.getDay() >= 1000L) {
			for (int i = 0; i < 10; ++i) c[i] = false;
			c[10] = true;
		}

		MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context).
				setMultiChoiceItems(days, c, (dialog1, day, isChecked) -> {
					cb.onDaySelected(day, isChecked);
					// Entries 0 to 6 keep the dialog open so several days can be ticked. Any
					// higher entry closes it after the callback runs.
					if (day > 6) {
						dialog1.dismiss();
					}
				}).setTitle(R.string.days);
		// OK has no listener, because each tick has already been applied through the callback.
		dialog.setPositiveButton(R.string.ok, null);
		return dialog.create();
	}

    /**
     * Swaps the adapter's list for the stored schedules and shows either the list or the no_data
     * view. Any exception, including one from a null adapter, is logged rather than thrown.
     */
    public void update(ScheduleAdapter adapter) {
    	try {
			List<Schedule> profileSchedules = AppContext.settings().getProfileSchedules();
			adapter.setList(profileSchedules);
			adapter.notifyDataSetChanged();

			if (!profileSchedules.isEmpty()) {
				findViewById(R.id.no_data).setVisibility(View.GONE);
				findViewById(R.id.list).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.no_data).setVisibility(View.VISIBLE);
				findViewById(R.id.list).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logger.logSevere(e);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item is reported as handled; only home has an effect, which is closing the
		// screen.
		return true;
	}

	public static void startAdd(Context context) {
		Intent intent = new Intent(context, ScheduleActivity.class);
		// The "add" extra makes onCreate enter add mode. CLEAR_TOP reuses an existing instance on
		// the back stack instead of stacking a second one.
		intent.putExtra("add", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		start(context, intent);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, ScheduleActivity.class);
		start(context, intent);
	}

	public static void start(Context context, Intent intent) {
		// NEW_TASK lets callers without an Activity, such as a service, start the screen. The same
		// intent, with this flag already set, is reused after the quit code check.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// With the mentor restriction, the screen opens only after a valid quit code. The input is
		// trimmed first. The lock screen passes its service, which has no window for a dialog: the
		// dialog then gets the app theme and an overlay window of the lock screen's kind.
		if (AppContext.settings().isMentorSettingsRestriction()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup text = (ViewGroup) inflater.inflate(R.layout.dialog_edit, null);

			Context dialogContext = context instanceof Activity ? context : new ContextThemeWrapper(context, R.style.AppTheme);
			AlertDialog alert = new MaterialAlertDialogBuilder(dialogContext).setTitle(R.string.mentor_settings_restriction_title)
					.setMessage(context.getString(R.string.settings_mentor_generate_unlock) + ":")
					.setView(text)
					.setNegativeButton(R.string.cancel_simple, null)
					.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
						Settings settings = AppContext.settings();
						String value = ((EditText) text.findViewById(R.id.edit)).getText().toString().trim();
						if (settings.isMentorQuitCodeValid(value)) {
							context.startActivity(intent);
						} else {
							Toast.makeText(context, R.string.settings_mentor_validate_error, Toast.LENGTH_LONG).show();
						}
					}).create();
			if (!(context instanceof Activity)) {
				alert.getWindow().setType(context instanceof AccessibilityService ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
						: Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			alert.show();
		} else {
			context.startActivity(intent);
		}
	}
}
