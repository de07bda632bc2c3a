/*
 * Shows one card per Challenge.ChallengeType value and starts the challenge the user picks. The
 * whitelist button and a confirmation dialog lead into ChallengeService. Fixed types take their
 * duration from a list bounded by the neighbouring types' saved durations. The custom type C maps
 * a slider index into customTimes, offers chained date and time pickers, and shows a "till" label
 * that a Handler refreshes every minute. Slider, dialogs and pickers all write the shared
 * customTime (minutes), which is saved through AppContext.settings().setCustomTimeValue. The
 * constructor must load the saved value and create the handler before any C card is bound.
 */
package com.fenvalix.ddc.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.ActivityUtils;
import com.fenvalix.common.util.ColorUtil;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.ClearTopAndFinishActivity;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.activity.SettingsActivity;
import com.fenvalix.ddc.activity.SettingsWhitelistActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.service.DdcAccessibilityService;
import com.fenvalix.ddc.util.DateUtil;
import com.fenvalix.ddc.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Card order follows the enum order in the challenges array, so a position maps directly to a
 * challenge type.
 */
public class ChallengeAdapter extends RecyclerView.Adapter<ChallengeAdapter.ChallengeViewHolder> {

	/**
	 * Milliseconds per minute, 60000. Saved and enum durations are in milliseconds, and dividing
	 * by this gives minutes.
	 */
	public final static long TIME_TO_MINUTE = 1000 * 60;

	/**
	 * Durations in minutes, strictly ascending, with 98 entries (indices 0 to 97) from 5 minutes
	 * to 86400 minutes. The steps grow from 5 to 15, then 30 minutes, then whole days (1440), 2880
	 * and finally 14400 minutes. The slider value is an index into this array, and the lookups in
	 * the constructor and updateChallengeTime rely on the ascending order.
	 */
	public final static int [] customTimes = {
			5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 60, 75, 90,
			105, 120, 135, 150, 165, 180, 195, 210, 225, 240, 255, 270, 285, 300, 315, 330, 345, 360, 375, 390,
			405, 420, 435, 450, 465, 480, 510, 540, 570, 600, 630, 660, 690, 720, 750, 780, 810,
			840, 870, 900, 930, 960, 990, 1020, 1050, 1080, 1110, 1140, 1170, 1200, 1230, 1260 ,1290, 1320,
			1350, 1380, 1410, 1440, 2880, 4320, 5760, 7200, 8640, 10080, 11520, 12960, 14400, 15840, 17280, 18720,
			20160,21600, 23040,24480, 25920, 27360, 28800, 31680, 34560, 37440, 40320, 43200, 57600, 72000, 86400
	};

	/**
	 * Whitelist button of the first card, kept so the whitelist selection callback can refresh its
	 * label after the dialog closes.
	 */
	private TextView whitelistText;

	/**
	 * "Till" label of the custom card, read by the refresh handler. It stays null until a C card
	 * has been bound, and while it is null the refresh loop stops.
	 */
	private TextView tillTimeTextView = null;

	/**
	 * Static, so it is shared by every adapter instance. It holds the index of the first
	 * customTimes entry at or above the saved custom value and is only set in the constructor.
	 */
	public static int initialCustomTimeIndex = 0;
	private Handler handler;
	/**
	 * Custom challenge length in minutes. The pickers can set values that are not in customTimes,
	 * such as 137.
	 */
	public long customTime;

	/**
	 * The type argument only labels the caller and is not stored.
	 */
	private void setCustomTime(long time, String type) {
		this.customTime = time;
	}

	public long getCustomTime() {
		return customTime;
	}

	/**
	 * Fixed at the number of enum values, because challenges is never reassigned.
	 */
	@Override
	public int getItemCount() {
		return challenges.length;
	}

	public interface WhitelistCallback {
		void onWhitelistSelected(String whitelistId);
	}

	/**
	 * Lists the whitelist entries built from current_whitelist_values, so a tapped row index
	 * selects the value at the same index of that array. The Rename and Settings buttons hand off
	 * to SettingsActivity, and the Cancel button only dismisses the dialog.
	 */
	public static void selectWhitelist(final Activity activity, final WhitelistCallback callback) {
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(R.string.accessibility_service_title);

		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
				R.layout.dialog_item, new Settings(activity).getWhitelistEntries(activity.getResources().getStringArray(R.array.current_whitelist_values)));

		builder.setPositiveButton(R.string.cancel_simple, null);
		builder.setNegativeButton(R.string.rename, (dialog, which) -> SettingsActivity.showWhitelistRenameDialog(activity));
		builder.setNeutralButton(R.string.settings, (dialog, which) -> SettingsActivity.start(activity, new Intent(activity, SettingsWhitelistActivity.class)));
		builder.setAdapter(adapter, (dialog, which) -> callback.onWhitelistSelected(activity.getResources().getStringArray(R.array.current_whitelist_values)[which]));
		builder.show();
	}


	/**
	 * Sets the progress for this slider in the range from
	 * {@link Slider#getValueFrom()} to {@link Slider#getValueTo()}.
	 *
	 * @param value the desired progress
	 */
	private void setSliderValueSafe(Slider slider, float value) {
		// Clamps into [valueFrom, valueTo]. For example, 120 on the custom slider (0 to 97)
		// becomes 97, and -1 becomes 0.
		float maxValue = slider.getValueTo();
		value = Math.min(value, maxValue);
		float minValue = slider.getValueFrom();
		value = Math.max(value, minValue);
		slider.setValue(value);
	}

	@Override
	public void onBindViewHolder(ChallengeViewHolder holder, final int position) {
		final Context context = holder.vTitle.getContext();

		final Challenge.ChallengeType challenge = this.challenges[position];
		// The title string is resolved by name, for example "challenge_title_C" for type C.
		holder.vTitle.setText(ResourceUtil.getResourceByName(R.string.class, "challenge_title_" + this.challenges[position].name()));
		// Hidden by default because holders are recycled, and only the C branch makes it visible
		// again.
		holder.vDesc2.setVisibility(View.GONE);

		// The custom card gets a slim 36dp header with no image and no animation, and no side
		// margins.
		if (challenges[position] == Challenge.ChallengeType.C) {
			holder.vHeader.setImageResource(0);
			ViewGroup.LayoutParams params = holder.vHeader.getLayoutParams();
			params.height = ActivityUtils.getDip(context, 36);
			holder.vHeader.setLayoutParams(params);

			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, ActivityUtils.getDip(activity, 16), 0, ActivityUtils.getDip(activity, 16));
			holder.itemView.setLayoutParams(layoutParams);
			if (holder.itemView.findViewById(R.id.header_anim) != null) {
				holder.itemView.findViewById(R.id.header_anim).setVisibility(View.GONE);
			}

		} else {

			// The other types get 16dp margins on every side and a 130dp header.
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(ActivityUtils.getDip(activity, 16), ActivityUtils.getDip(activity, 16), ActivityUtils.getDip(activity, 16), ActivityUtils.getDip(activity, 16));
			holder.itemView.setLayoutParams(layoutParams);


		// A "banner_" drawable is tried first. If the name lookup throws, the "header_" drawable
		// is used instead.
		try {
			holder.vHeader.setImageResource(ResourceUtil.getResourceByName(R.drawable.class, "banner_" + this.challenges[position].name().toLowerCase()));
		} catch (Exception e) {
			holder.vHeader.setImageResource(ResourceUtil.getResourceByName(R.drawable.class, "header_" + this.challenges[position].name().toLowerCase()));
		}

		// The animation is optional. When "anim_banner_<type>" is missing, the exception is
		// swallowed and the view keeps its previous visibility.
		try {
			((LottieAnimationView) holder.itemView.findViewById(R.id.header_anim)).setAnimation(ResourceUtil.getResourceByName(R.raw.class, "anim_banner_" + this.challenges[position].name().toLowerCase()));
			holder.itemView.findViewById(R.id.header_anim).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
			ViewGroup.LayoutParams params = holder.vHeader.getLayoutParams();
			params.height = ActivityUtils.getDip(context, 130);
			holder.vHeader.setLayoutParams(params);


		}

		// The top margin is set again here, over the one set above: 6dp for the first card and 2dp
		// for the others. The other margins are kept.
		if (position == 0) {
			RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, ActivityUtils.getDip(holder.itemView.getContext(), 6), layoutParams.rightMargin, layoutParams.bottomMargin);
			holder.itemView.setLayoutParams(layoutParams);

			// The button is only made visible while no challenge is running. Otherwise its
			// visibility is left as the layout or a previous binding set it.
			if (!ChallengeService.isRunning())
				holder.vWhitelist.setVisibility(View.VISIBLE);

			whitelistText = holder.vWhitelist;
		} else {
			RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, ActivityUtils.getDip(holder.itemView.getContext(), 2), layoutParams.rightMargin, layoutParams.bottomMargin);
			holder.itemView.setLayoutParams(layoutParams);
			holder.vWhitelist.setVisibility(View.GONE);
		}

		final long time = this.challenges[position].getTime();
		float score = this.challenges[position].getScore();

		holder.vScore.setText(context.getString(R.string.points, Challenge.getScoreStr(score)));

		// The lambda captures this card's type, so each Start button starts its own challenge.
		holder.vStart.setOnClickListener(view -> startChallenge(challenge));

		// The whitelist name is only shown once usage-stats permission is granted. Otherwise the
		// layout's text stays.
		if (ChallengeService.getUsageStatsPermissionsStatus(context) == ChallengeService.PermissionStatus.GRANTED) {
			holder.vWhitelist.setText(context.getString(R.string.apps) + ": " + AppContext.settings().getCurrentWhitelistName());
		}

		// The checks run in order: a running challenge shows a toast, a lock before a scheduled
		// detox shows a message, granted permission opens the whitelist chooser, and otherwise
		// whitelist settings open with "enableWhitelist". NEW_TASK is added because the view
		// context may not be an Activity.
		holder.vWhitelist.setOnClickListener(view -> {
			if (!ChallengeService.isRunning()) {
				if (AppContext.settings().isLockedBecauseDetoxScheduledSoon()) {
					new MaterialAlertDialogBuilder(context).setMessage(R.string.schedule_locked).setPositiveButton(R.string.ok, null).show();
				} else if (ChallengeService.getUsageStatsPermissionsStatus(context) == ChallengeService.PermissionStatus.GRANTED) {
					ChallengeAdapter.selectWhitelist(activity, name -> {
						AppContext.settings().setCurrentWhitelist(name);
						if (whitelistText != null) {
							whitelistText.setText(context.getString(R.string.apps) + ": " + AppContext.settings().getCurrentWhitelistName());
						}
					});
				} else {
					Intent intent = new Intent(context, SettingsWhitelistActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("enableWhitelist", true);
					SettingsActivity.start(context, intent);
				}
			} else {
				Toast.makeText(activity, R.string.no_settings_in_detox, Toast.LENGTH_LONG).show();
			}
		});

		// Converts the enum duration from milliseconds, for example 3600000 to 60.
		final long timeMinute = time / TIME_TO_MINUTE;

		final Slider vTimeBar = holder.vTimeBar;

		// Styling is applied on every card, even though only the C card shows the slider.
		vTimeBar.setTrackCornerSize(ActivityUtils.getDip(context, 24));
		vTimeBar.setCustomThumbDrawable(R.mipmap.ic_launcher);
		vTimeBar.setThumbTrackGapSize(0);

		vTimeBar.setTrackInactiveTintList(ColorStateList.valueOf(ColorUtil.getColor(context, R.color.pressed)));

		// The slider value is an index. For example, index 11 is 75 minutes and goes through
		// formatMinutesPositive. Index 72 is 2880 minutes, more than a day, and uses the challenge
		// time string instead.
		vTimeBar.setLabelFormatter(value -> {
			int minutes = customTimes[(int) value];

			if (minutes > 24 * 60) {
				return Challenge.getChallengeTimeString(context, minutes);
			}
			return DateUtil.formatMinutesPositive(minutes);
		});


		final TextView vDesc = holder.vDesc;
		if (challenges[position] == Challenge.ChallengeType.C) {

			holder.vStart.setText(R.string.start_short);

			vTimeBar.setVisibility(View.VISIBLE);

			// One slider step per customTimes entry, from 0 to 97.
			vTimeBar.setValueTo(customTimes.length - 1);

			// The slider starts at the saved index and then moves to an exact match of customTime
			// when one exists. A picker value such as 137 matches nothing and leaves the saved
			// index.
			setSliderValueSafe(vTimeBar, initialCustomTimeIndex);

			if (getCustomTime() > -1) {
				for (int i = 0; i < customTimes.length; i++) {
					if (getCustomTime() == customTimes[i]) {
						setSliderValueSafe(vTimeBar, i);
					}
				}
			}
			// Description and score follow the table entry at the slider's index, while the till
			// label uses customTime itself.
			updateChallengeTime(challenges[position], holder.vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, customTimes[(int) vTimeBar.getValue()]);

			holder.vDesc2.setVisibility(View.VISIBLE);
			tillTimeTextView = holder.vDesc2;
			holder.vDesc2.setOnClickListener(view -> showDateTimePickers(holder));
			updateTillTime(context, holder.vDesc2, getCustomTime());

			// Clearing pending messages first keeps rebinds from stacking refresh loops. The first
			// refresh comes after 30s, and the handler then repeats every 60s.
			handler.removeMessages(666);
			handler.sendEmptyMessageDelayed(666, 30000);

			// For type C the duration dialog applies no bounds, so all entries are listed and the
			// returned index equals the customTimes index used here.
			holder.vDesc.setOnClickListener(v -> {
				createDurationDialog(activity, challenge, (value, minutes) -> {
					setSliderValueSafe(vTimeBar, value);
					setCustomTime(customTimes[value], "list");
					updateChallengeTime(challenges[position], vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, customTimes[value]);
					AppContext.settings().setCustomTimeValue(customTimes[value]);
				}).show();
			});

			// Only user drags update the preview text and score, and nothing is saved until the
			// touch ends.
			vTimeBar.addOnChangeListener((slider1, value, fromUser) -> {
				if (fromUser) {
					updateChallengeTimeMove(challenges[position], vDesc, holder.vScore, customTimes[(int) value]);
				}
			});

			// Touch start shows a preview of the value. Touch stop commits it: customTime, full
			// refresh including the till label, and the persisted setting.
			vTimeBar.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
				@Override
				public void onStartTrackingTouch(@NonNull Slider slider) {
					updateChallengeTimeMove(challenges[position], vDesc, holder.vScore, customTimes[(int) slider.getValue()]);
				}

				@Override
				public void onStopTrackingTouch(@NonNull Slider slider) {
					setCustomTime(customTimes[(int) slider.getValue()], "progress");
					updateChallengeTime(challenges[position], vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, customTimes[(int) slider.getValue()]);
					AppContext.settings().setCustomTimeValue(customTimes[(int) slider.getValue()]);
				}
			});


		} else {
			holder.vStart.setText(R.string.start_short);
			// The chosen minutes are saved as this type's duration in milliseconds, for example 90
			// becomes 5400000, and the card refreshes.
			holder.vDesc.setOnClickListener(view -> {
				createDurationDialog(activity, challenge, (value, minutes) -> {
					AppContext.settings().setChallengeDuration(challenge, minutes * TIME_TO_MINUTE);
					updateChallengeTime(challenge, holder.vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, minutes);
				}).show();
			});

			vTimeBar.setVisibility(View.GONE);

			holder.vScore.setVisibility(View.VISIBLE);
			updateChallengeTime(challenge, holder.vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, timeMinute);

		}

		// The last card gets a 120dp bottom margin. The params are changed in place, so
		// requestLayout is needed to apply them.
		if (position == getItemCount() - 1) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
			marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, ActivityUtils.getDip(context, 120));
			holder.itemView.requestLayout();
		}
	}

	/**
	 * The picker opens at selectedDate's hour and minute and follows the system 24-hour setting.
	 */
	private void showTimePicker(Calendar selectedDate, final ChallengeViewHolder holder) {

		final MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder()
				.setHour(selectedDate.get(Calendar.HOUR_OF_DAY))
				.setMinute(selectedDate.get(Calendar.MINUTE))
				.setTimeFormat(DateFormat.is24HourFormat(activity) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
				.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK);

		final MaterialTimePicker picker = builder.build();
		picker.addOnPositiveButtonClickListener(v -> {

			selectedDate.set(Calendar.HOUR_OF_DAY, picker.getHour());
			selectedDate.set(Calendar.MINUTE, picker.getMinute());

			// A time earlier than now is moved to the next day, so the end is always in the
			// future.
			if (selectedDate.getTime().before(new Date())) {
				selectedDate.add(Calendar.DAY_OF_YEAR, 1);
			}

			// The value is whole minutes until the target plus one, with a minimum of 10. For
			// example, a target 29m40s away gives 29 + 1 = 30, and a target 3 minutes away gives
			// 10.
			setCustomTime(Math.max(((int) ((selectedDate.getTimeInMillis() - System.currentTimeMillis()) / TIME_TO_MINUTE)) + 1, 10), "picker");
			updateChallengeTime(Challenge.ChallengeType.C, holder.vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, getCustomTime());
			AppContext.settings().setCustomTimeValue((int) getCustomTime());
		});
		// The adapter's activity must be a FragmentActivity to host the picker.
		picker.show(((FragmentActivity)getActivity()).getSupportFragmentManager(), "fromPicker");
	}

	private void showDatePicker(Calendar selectedDate, final ChallengeViewHolder holder) {

		// DateValidatorPointForward stops days before today from being picked.
		final MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
		builder.setTitleText(getActivity().getString(R.string.challenge_desc_short, ""));
		builder.setCalendarConstraints(new CalendarConstraints.Builder().setValidator(DateValidatorPointForward.now()).build());
		final MaterialDatePicker picker = builder.build();
		picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {

			Calendar tempCal;
			// The selection is read in a fixed zone rather than the device zone, so the picked
			// calendar day does not shift.
			tempCal = Calendar.getInstance(TimeZone.getTimeZone("UTF"));
			tempCal.setTimeInMillis(selection);
			Logger.logInfo("NewAddRecordActivity: DatePicker tz " + tempCal.getTimeZone().getID());
			Logger.logInfo("NewAddRecordActivity: DatePicker day " + tempCal.getTime());

			// Only year, month and day are copied, so selectedDate keeps its hour and minute for
			// the time picker.
			selectedDate.set(Calendar.YEAR, tempCal.get(Calendar.YEAR));
			selectedDate.set(Calendar.MONTH, tempCal.get(Calendar.MONTH));
			selectedDate.set(Calendar.DAY_OF_MONTH, tempCal.get(Calendar.DAY_OF_MONTH));

			// Limit of now plus 30 days. A later pick keeps its own time-of-day on the limit's
			// date, for example day 31 at 15:00 becomes day 30 at 15:00.
			Calendar max = Calendar.getInstance();
			max.add(Calendar.DAY_OF_YEAR, 30);

			// Only today can still be in the past here, because earlier days are blocked. The date
			// stays today, and the minimum below then yields 10 minutes.
			if (selectedDate.getTimeInMillis() < System.currentTimeMillis()) {
				Calendar todayCal = Calendar.getInstance();
				selectedDate.set(Calendar.YEAR, todayCal.get(Calendar.YEAR));
				selectedDate.set(Calendar.MONTH, todayCal.get(Calendar.MONTH));
				selectedDate.set(Calendar.DAY_OF_MONTH, todayCal.get(Calendar.DAY_OF_MONTH));
			} else if (selectedDate.getTimeInMillis() > max.getTimeInMillis()) {
				selectedDate.set(Calendar.YEAR, max.get(Calendar.YEAR));
				selectedDate.set(Calendar.MONTH, max.get(Calendar.MONTH));
				selectedDate.set(Calendar.DAY_OF_MONTH, max.get(Calendar.DAY_OF_MONTH));
			}

			// Same formula as in the time picker. This preview is only saved once the chained time
			// picker confirms.
			long startMinute = Math.max(((int) ((selectedDate.getTimeInMillis() - System.currentTimeMillis()) / TIME_TO_MINUTE)) + 1, 10);

			updateChallengeTime(Challenge.ChallengeType.C, holder.vDesc, holder.vScore, holder.vDesc2, holder.vTimeBar, startMinute);
			setCustomTime(startMinute, "picker");
			// The time picker opens next, with the already adjusted date.
			showTimePicker(selectedDate, holder);

		});
		picker.show(((FragmentActivity)getActivity()).getSupportFragmentManager(), builder.toString());
	}


	private void showDateTimePickers(final ChallengeViewHolder holder) {

		// Starts at now plus customTime. The date picker opens without a preselected day, so this
		// mainly supplies the time picker's starting hour and minute.
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.add(Calendar.MINUTE, (int) getCustomTime());

		showDatePicker(selectedDate, holder);
	}



	/**
	 * The end is now plus the given minutes. More than 7 days (10080 minutes) shows time and date,
	 * another calendar day shows time and day, and otherwise only the time is shown. For example,
	 * 30 minutes at 23:50 shows time and day.
	 */
	private void updateTillTime(Context context, TextView textView, long timeMinutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, (int) timeMinutes);

		String from = DateUtil.formatTime(context, c.getTimeInMillis());

		if (timeMinutes > 7 * 24 * 60) {
			from = DateUtil.formatTimeDate(context, c.getTimeInMillis());
		} else if (!DateUtil.isSameDate(c.getTime(), new Date())) {
			from = DateUtil.formatTimeDay(context, c.getTimeInMillis());
		}

		textView.setText(context.getResources().getString(R.string.challenge_desc_short, from));
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * The index is the row in the shown list, and it equals the customTimes index only when no
	 * entries were filtered out.
	 */
	public interface DurationCallback {
		void onDurationSelected(int index, int minutes);
	}

	public interface DayCallback {
		public void onDaySelected(int day, boolean checked);
	}

	/**
	 * Lists only customTimes entries strictly between the bounds, so each type stays between its
	 * neighbours (E, M, H, G). For example, with E at 30, M at 60 and H at 240 minutes, M offers
	 * entries above max(30, 59) and below 240, that is 60 to 225. Types without a case are
	 * unbounded.
	 */
	public static Dialog createDurationDialog(final Activity activity, Challenge.ChallengeType challengeType, final DurationCallback callback) {
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity, R.layout.row_duration);
		final List<Integer> times = new ArrayList<>();

		long minMinutes = 0;
		long maxMinutes = Long.MAX_VALUE;

		Settings settings = new Settings(activity);

		switch (challengeType) {
			case E:
				minMinutes = 19;
				// Saved durations are in milliseconds, so dividing by TIME_TO_MINUTE gives minutes.
				maxMinutes = settings.getChallengeDuration(Challenge.ChallengeType.M) / TIME_TO_MINUTE;
				break;
			case M:
				minMinutes = Math.max(settings.getChallengeDuration(Challenge.ChallengeType.E) / TIME_TO_MINUTE, 59);
				maxMinutes = settings.getChallengeDuration(Challenge.ChallengeType.H) / TIME_TO_MINUTE;
				break;
			case H:
				minMinutes = Math.max(settings.getChallengeDuration(Challenge.ChallengeType.M) / TIME_TO_MINUTE, 239);
				maxMinutes = settings.getChallengeDuration(Challenge.ChallengeType.G) / TIME_TO_MINUTE;
				break;
			case G:
				minMinutes = Math.max(settings.getChallengeDuration(Challenge.ChallengeType.H) / TIME_TO_MINUTE, 479);
				break;
		}

		// times is kept parallel to the adapter rows, so a row index returns that row's minutes.
		for (int item : customTimes) {
			if (item > minMinutes && item < maxMinutes) {
				adapter.add(Challenge.getChallengeTimeString(activity, item));
				times.add(item);
			}
		}
		// Every type uses the C title. The tapped row's index and its minute value go to the
		// callback.
		return new MaterialAlertDialogBuilder(activity).setTitle(R.string.challenge_title_C).setAdapter(adapter, (dialog, item) -> {
			callback.onDurationSelected(item, times.get(item));
		}).create();
	}

	/**
	 * Refreshes description, score, optional till label and optional slider from one minute value.
	 */
	private void updateChallengeTime(Challenge.ChallengeType type, TextView challengeTime, TextView challengeScore, TextView tillTimeText, Slider timeBar, long minutes) {
		Logger.logInfo("ChallengeAdapter: updateChallengeTime " + Challenge.getChallengeTimeString(challengeTime.getContext(), minutes) + (" min " + minutes));
		challengeTime.setText(Challenge.getChallengeTimeString(challengeTime.getContext(), minutes));
		updateChallengeScore(type, challengeTime, challengeScore, minutes);
		if (tillTimeText != null) {
			updateTillTime(challengeTime.getContext(), tillTimeText, minutes);
		}
		if (timeBar != null) {
			// Because customTimes is ascending, the last entry at or below minutes wins. For
			// example, 137 minutes puts the slider on index 15 (135). Below 5 minutes nothing
			// matches and the slider stays where it was.
			int counter = 0;
			for (int item : customTimes) {
				if (minutes >= item) {
					setSliderValueSafe(timeBar, Math.min(timeBar.getValueTo(), counter));
				}
				counter++;
			}
		}
	}

	/**
	 * The score comes from a temporary Challenge of the type forTime picks for this length,
	 * starting now with result S. When forTime returns null, the score text is left as it was.
	 */
	private void updateChallengeScore(Challenge.ChallengeType type, TextView challengeTime, TextView challengeScore, long minutes) {
		Challenge.ChallengeType closest = null;
		long time = minutes * TIME_TO_MINUTE;

		closest = Challenge.ChallengeType.forTime(time);
		if (closest != null) {
			Challenge individualChallenge = new Challenge(System.currentTimeMillis(), System.currentTimeMillis() + time, closest, Challenge.ChallengeResult.S, 0);
			challengeScore.setText(challengeTime.getContext().getString(R.string.points, Challenge.getScoreStr(individualChallenge.getScore())));
		}
	}

	/**
	 * Over a day, the full update runs without till label or slider, so the thumb is not moved
	 * during a drag. Shorter values use the same format as the slider label.
	 */
	private void updateChallengeTimeMove(Challenge.ChallengeType type, TextView challengeTime, TextView challengeScore, int minutes) {
		if (minutes > 24 * 60) {
			updateChallengeTime(type, challengeTime, challengeScore, null, null, minutes);
			return;
		}
		challengeTime.setText(DateUtil.formatMinutesPositive(minutes));
		updateChallengeScore(type, challengeTime, challengeScore, minutes);

	}

	/**
	 * Nothing starts while a challenge runs. Overlay permission or the accessibility service is
	 * required first. Otherwise a saved unfinished challenge is resumed without asking, or a new
	 * one is confirmed through a dialog.
	 */
	private void startChallenge(final Challenge.ChallengeType type) {
		if (ChallengeService.isRunning()) {
			Logger.logInfo("Start challenge already active");
			new MaterialAlertDialogBuilder(activity).setMessage(activity.getString(R.string.active_challenge)).setPositiveButton(android.R.string.ok, null).show();
 		} else {
			Logger.logInfo("Start challenge " + getCustomTime() + " type " + type);

			if (!android.provider.Settings.canDrawOverlays(activity) && !DdcAccessibilityService.isAccessibilityEnabled(activity)) {
				MainActivity.showOverlayPermissionDialog(activity);
			} else {

				Logger.logInfo("Start challenge - there is one saved");
				// A saved challenge ending within the next minute (60000 ms) is not resumed, and a
				// new one is offered instead.
				if (AppContext.settings().getCurrentChallenge() != null && AppContext.settings().getCurrentChallenge().getEndTime() > System.currentTimeMillis() + 60000) {

					ChallengeService.start(activity);

					// Each step has its own try block, so a failing finish does not prevent the
					// clear-top launch. Failures are only logged.
					try {
						Logger.logInfo("Finish 3");
						activity.finish();
					} catch (Exception e) {
						Logger.logSevere(e);
					}

					try {
						Logger.logInfo("Finish 4");
						Intent i = new Intent(activity, ClearTopAndFinishActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(i);
					} catch (Exception e) {
						Logger.logSevere(e);
					}

				} else {

					Logger.logInfo("Start challenge - NEW");

					// The message combines the duration (customTime for C, the enum time
					// otherwise), the in-app price warning, and the emergency reminder unless
					// no-emergency is set.
					new MaterialAlertDialogBuilder(activity).setTitle(activity.getString(R.string.caution_title)).
							setMessage(
									activity.getString(R.string.challenge_desc_long, type == Challenge.ChallengeType.C ? Challenge.getChallengeTimeString(activity, getCustomTime()) : Challenge.getChallengeTimeString(activity, type.getTime() / TIME_TO_MINUTE)) +
											"\n\n" +
									activity.getResources().getString(R.string.inapp_warning, AppContext.settings().getLocalInappPrice()) +
											"\n\n" +
									(AppContext.settings().isNoEmergency() ? "" : activity.getString(R.string.emergency_reminder))).
							setPositiveButton(R.string.do_it, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (type == Challenge.ChallengeType.C) {
										// The custom length is converted to milliseconds, for
										// example 90 minutes becomes 5400000.
										ChallengeService.startCustom(activity.getApplicationContext(), getCustomTime() * TIME_TO_MINUTE);
									} else {
										ChallengeService.start(activity.getApplicationContext(), type);
									}

									try {
										Logger.logInfo("Finish 1");
										activity.finish();
									} catch (Exception e) {
										Logger.logSevere(e);
									}

									try {
										Logger.logInfo("Finish 2");
										Intent i = new Intent(activity, ClearTopAndFinishActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										activity.startActivity(i);
									} catch (Exception e) {
										Logger.logSevere(e);
									}
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			}
		}
	}

	/**
	 * Used for dialogs, dip conversion, picker hosting and the refresh handler's destroyed check.
	 */
	private Activity activity;
	private Challenge.ChallengeType[] challenges = Challenge.ChallengeType.values();

	/**
	 * For example, a saved value of 100 finds 105 at index 13, and 137 finds 150 at index 16. A
	 * value above 86400 matches nothing, and the static index keeps whatever it held before.
	 */
	public ChallengeAdapter(Activity activity) {
		this.activity = activity;

		int value = com.fenvalix.ddc.context.AppContext.settings().getCustomTimeValue();
		setCustomTime(value, "init");
		for (int i = 0; i < customTimes.length; i++) {
			if (customTimes[i] >= value) {
				initialCustomTimeIndex = i;
				Logger.logInfo("Initial custom time " + initialCustomTimeIndex + " value " + value);
				break;
			}
		}

		// refreshes the "till" time label of the custom challenge every minute
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message 666 is the same refresh id that onBindViewHolder schedules. The loop
				// stops once no "till" label is held or the activity is destroyed.
				if (msg.what == 666) {
					if (tillTimeTextView != null && !activity.isDestroyed()) {
						// The application context is used only for formatting the label text.
						updateTillTime(activity.getApplicationContext(), tillTimeTextView, getCustomTime());
						handler.sendEmptyMessageDelayed(666, 60000);
					}
				}
			}
		};
	}

    @NonNull
	@Override
	public ChallengeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The card_challenge root must be a CardView, because of the cast below.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_challenge, parent, false);
		((CardView) view).setPreventCornerOverlap(false);
		return new ChallengeViewHolder(view);
	}

	/**
	 * Caches the card's views once per inflated layout, so binding avoids repeated lookups.
	 */
	public static class ChallengeViewHolder extends RecyclerView.ViewHolder {
		protected TextView vTitle;
		protected TextView vDesc;
		protected TextView vDesc2;
		protected TextView vWarn;
		protected Button vStart;
		protected Button vWhitelist;
		protected ImageView vHeader;
		protected TextView vScore;
		protected Slider vTimeBar;

		public ChallengeViewHolder(View v) {
			super(v);
			vTitle = (TextView) v.findViewById(R.id.title);
			vDesc = (TextView) v.findViewById(R.id.desc);
			vDesc2 = (TextView) v.findViewById(R.id.desc2);
			vStart = (Button) v.findViewById(R.id.start_button);
			vWhitelist = (Button) v.findViewById(R.id.whitelist_button);
			vHeader = (ImageView) v.findViewById(R.id.header);
			vScore = (TextView) v.findViewById(R.id.score);
			vTimeBar = (Slider) v.findViewById(R.id.time);
		}
	}
}
