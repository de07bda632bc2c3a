/*
 * Models a timed window (start hour and minute, length in minutes, enabled state, app-list key)
 * that repeats on selected weekdays or falls on one date. The day field holds either 100 plus a
 * seven-bit weekday mask or, above 1000, a date in epoch milliseconds. The string constructor
 * parses the "@@@" forms that the toString variants write, and setDay, setDayIndex and
 * setDayInMask keep day and dayMask in step. getNextAlarm combines these fields to find the next
 * start time.
 */
package com.fenvalix.ddc.schedules;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class Schedule {

	/**
	 * -1 in hour or minute means no time is set; see hasScheduledTime.
	 */
	private int hour = -1;
	private int minute = -1;

	/**
	 * 100 plus dayMask for weekday schedules, or epoch milliseconds above 1000 for a single date;
	 * other methods use the > 1000 threshold to tell the two apart.
	 */
	private long day = -1;
	/**
	 * Raw day number as parsed, so toStringLegacy3 can write it back unchanged after setDay has
	 * re-encoded day.
	 */
	private long dayLegacy = -1;
	private long duration = 15;
	private String whitelist = "settings_app_list";
	
	/**
	 * Bit i selects weekday i, from 0 = Monday to 6 = Sunday; 31 selects Monday to Friday and is
	 * stored in day as 131.
	 */
	private int dayMask = 0;

	public static final int STATE_ENABLED = 1;
	public static final int STATE_DISABLED = 0;
	
	private int state = STATE_ENABLED;

	public void setWhitelist(final String whitelist) {
		this.whitelist = whitelist;
	}
	
	public String getWhitelist() {
		return this.whitelist;
	}
	
	public long getDayLegacy() {
		return dayLegacy;
	}

	public void setDayLegacy(long dayLegacy) {
		this.dayLegacy = dayLegacy;
	}

	/**
	 * day goes through setDay, so 0 to 9 set mask bits instead of being stored raw.
	 */
	public Schedule(int hour, int minute, int day, long duration) {
		this.hour = hour;
		this.minute = minute;
		this.setDay(day);
		this.duration = duration;
	}

	/**
	 * Accepts four to six fields: hour, minute, day, duration, then an optional state and
	 * whitelist, so the four-, five- and six-field forms all parse; a non-numeric field throws
	 * NumberFormatException.
	 */
	public Schedule(String string) {
		String[] strings = string.split("@@@");
		if (strings.length < 4 || strings.length > 6) {
			throw new IllegalArgumentException("Wrong schedule " + string);
		}
		hour = Integer.parseInt(strings[0]);
		minute = Integer.parseInt(strings[1]);
		
		String dayString = strings[2];
		
		// Unwraps the toString form: "MO-WE(105)" becomes "105", which setDay turns into dayMask 5
		// (Monday and Wednesday).
		if (dayString.contains("(") && dayString.endsWith(")")) {
			dayString = dayString.substring(dayString.indexOf('(') + 1, dayString.length() - 1);
		}
		
		dayLegacy = Long.parseLong(dayString);

		setDay(Long.parseLong(dayString));
		duration = Long.parseLong(strings[3]);
		if (strings.length > 4) {
			state = Integer.parseInt(strings[4]);
		}
		if (strings.length > 5) {
			whitelist = strings[5];
		}
	}

	/**
	 * Only hour, minute, day and duration are compared; state, whitelist and dayLegacy are
	 * ignored, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Schedule))
			return false;
		Schedule that = (Schedule) o;
		if (this.hour != that.hour)
			return false;
		if (this.minute != that.minute)
			return false;
		if (this.day != that.day)
			return false;
		if (this.duration != that.duration)
			return false;

		return true;
	}

	public int getState() {
		return state;
	}
	
	public long getDuration() {
		return duration;
	}

	/**
	 * Start is today at hour and minute; the end adds duration and may fall on the next day, which
	 * the time-only format does not show.
	 */
	public String getTimePresentation(final Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, this.hour);
		calendar.set(Calendar.MINUTE, this.minute);

		Date startDate = calendar.getTime();
		calendar.add(Calendar.MINUTE, (int) this.duration);
		
		return DateUtils.formatDateTime(context, startDate.getTime(), DateUtils.FORMAT_SHOW_TIME) + " - " + DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
	}

	public String getDayPresentation(final Context context) {
		return getDaysText(context, this);
	}

	@Override
    public int hashCode() {
        return (int)(((hour * 31 + minute) * 31  + day) * 31 + duration);
    }

	public String getDaysShort() {
		
		// DAY_OF_WEEK is 1 for Sunday, so the array starts at SU, and MONTH is zero-based, hence
		// the +1: a Tuesday on 14 March gives "TU-3/14".
		if (this.day > 1000) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(this.day);
			
			return  new String[] { "SU" ,"MO", "TU", "WE", "TH", "FR", "SA"}[c.get(Calendar.DAY_OF_WEEK) - 1 ] + "-" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
		}
		
		// Mask 5 (bits 0 and 2) yields "MO-WE"; an empty mask yields "NONE".
		String[] strings = new String[] { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < 7; i++) {
			if (isDaySet(i)) {
				if (builder.length() > 0) {
					builder.append("-");
				}
				builder.append(strings[i]);
			}
		}
		if (builder.length() > 0) {
			return builder.toString();
		} else {
			return "NONE";
		}
		
	}
	
	@Override
	public String toString() {
		// Stays parseable: the constructor keeps only the number inside the parentheses.
		return  hour + "@@@" + minute + "@@@" + getDaysShort() + "(" + day + ")" + "@@@" + duration + "@@@" + state + "@@@" + whitelist;
	}

	public String toStorageString() {
		return  hour + "@@@" + minute + "@@@" + day + "@@@" + duration + "@@@" + state + "@@@" + whitelist;
	}

	public String toStringLegacy3() {
		return hour + "@@@" + minute + "@@@" + dayLegacy + "@@@" + duration + "@@@" + state + "@@@" + whitelist;
	}
	
	/**
	 * Older layouts drop the whitelist or also the state; parsing them keeps the defaults
	 * STATE_ENABLED and "settings_app_list".
	 */
	public String toStringLegacy2() {
		return hour + "@@@" + minute + "@@@" + day + "@@@" + duration + "@@@" + state;
	}
	
	public String toStringLegacy() {
		return hour + "@@@" + minute + "@@@" + day + "@@@" + duration;
	}

	public boolean hasScheduledTime() {
		return this.hour > -1 && this.minute > -1;
	}
	
	public String getTimeRepresentation(final Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, this.hour);
		calendar.set(Calendar.MINUTE, this.minute);
		calendar.set(Calendar.SECOND, 0);

		return DateFormat.getTimeFormat(context).format(calendar.getTime());
	}
	
	public String getEndTimeRepresentation(final Context context) {
		Calendar calendar = getEndCalendar();

		return DateFormat.getTimeFormat(context).format(calendar.getTime());
	}

	public int getHour() {
		return hour;
	}
	
	/**
	 * Built on today's date, so crossing midnight rolls over: 23:30 plus 45 minutes ends at 00:15,
	 * and getEndHour returns 0.
	 */
	public Calendar getEndCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, this.hour);
		calendar.set(Calendar.MINUTE, this.minute);
		calendar.set(Calendar.SECOND, 0);
		
		calendar.add(Calendar.MINUTE, (int)getDuration());
		return calendar;
	}
	
	public int getEndHour() {
		return getEndCalendar().get(Calendar.HOUR_OF_DAY);
	}
	
	public int getEndMinute() {
		return getEndCalendar().get(Calendar.MINUTE);
	}

	public void setTime(Calendar time) {
		this.hour = time.get(Calendar.HOUR_OF_DAY);
		this.minute = time.get(Calendar.MINUTE);
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public long getDay() {
		return day;
	}
	
	public Date getDate() {
		// Weekday schedules return null, which getNextAlarm uses to choose its branch.
		if (day > 1000) {
			return new Date(day);
		} else {
			return null;
		}
	}

	/**
	 * 0 to 6 set one bit, 7 Monday to Friday, 8 Saturday and Sunday, 9 all days, only adding to
	 * the existing mask. Other values are stored as is; 100 to 999 also load the mask.
	 */
	public void setDay(long day) {
		if (day >= 0 && day < 7) {
			setDayInMask(day, true);
		} else if (day == 7) {
			for (int i = 0; i < 5; i++) {
				setDayInMask(i, true);
			}
		} else if (day == 8) {
			for (int i = 5; i < 7; i++) {
				setDayInMask(i, true);
			}
		} else if (day == 9) {
			for (int i = 0; i < 7; i++) {
				setDayInMask(i, true);
			}
		} else {
			this.day = day;
			if (day >= 100 && day < 1000) {
				this.dayMask = (int)day - 100;
			}
		}
	}
	
	/**
	 * Like setDay but can clear bits; any value outside 0 to 9 clears the whole mask, leaving day
	 * at 100.
	 */
	public void setDayIndex(long day, boolean set) {
		if (day >= 0 && day < 7) {
			setDayInMask(day, set);
		} else if (day == 7) {
			for (int i = 0; i < 5; i++) {
				setDayInMask(i, set);
			}
		} else if (day == 8) {
			for (int i = 5; i < 7; i++) {
				setDayInMask(i, set);
			}
		} else if (day == 9) {
			for (int i = 0; i < 7; i++) {
				setDayInMask(i, set);
			}
		} else {
			for (int i = 0; i < 7; i++) {
				setDayInMask(i, false);
			}
		}
	}

	public static String getDaysText(Context context, Schedule schedule) {

		if (schedule.getDay() > 1000) {
			return DateUtil.formatDate(context, schedule.getDate().getTime());
		}

		// mask indexes: 0 = Monday ... 6 = Sunday
		if (schedule.isDaySet(0) && schedule.isDaySet(1)
				&& schedule.isDaySet(2) && schedule.isDaySet(3)
				&& schedule.isDaySet(4) && schedule.isDaySet(5)
				&& schedule.isDaySet(6)) {
			// day_schedule indexes 0 to 6 are day names; 7, 8 and 9 are the weekdays, weekend and
			// every-day labels.
			return context.getResources().getStringArray(R.array.day_schedule)[9];
		}

		StringBuilder builder = new StringBuilder();

		// These bounds skip days already covered by the weekdays or weekend label.
		int first = 0;
		int second = 7;

		if (schedule.isDaySet(0) && schedule.isDaySet(1)
				&& schedule.isDaySet(2) && schedule.isDaySet(3)
				&& schedule.isDaySet(4)) {
			builder.append(context.getResources().getStringArray(R.array.day_schedule)[7]).append(" ");
			first = 5;
		}

		if (schedule.isDaySet(5) && schedule.isDaySet(6)) {
			builder.append(context.getResources().getStringArray(R.array.day_schedule)[8]).append(" ");
			second = 5;
		}

		int count = schedule.countDaySet();

		for (int i = first; i < second; i++) {
			if (schedule.isDaySet(i)) {
				// One selected day shows its full name; with more, each name is cut to three
				// characters.
				if (count < 2) {
					builder.append(context.getResources().getStringArray(R.array.day_schedule)[i]).append(" ");
				} else {
					builder.append(context.getResources().getStringArray(R.array.day_schedule)[i].substring(0, 3)).append(" ");
				}
			}
		}

		if (builder.length() == 0) {
			builder.append(context.getString(R.string.never));
		}

		return builder.toString();
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isDaySet(int i) {
		if (i > 6) {
			return false;
		}
		return (this.dayMask & (1 << i)) > 0; 
	}

	public int countDaySet() {
		int count = 0;
		for (int i = 0; i < 7; i++) {
			if (isDaySet(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Indexes above 6 are ignored. Each change rewrites day as 100 + dayMask, replacing a date
	 * value too.
	 */
	public void setDayInMask(long day, boolean set) {
		if (day > 6) {
			return;
		}
		if (set) {
			this.dayMask = this.dayMask | (1 << (int)day);
		} else {
			this.dayMask = this.dayMask & ~(1 << (int)day);
		}
		this.day = 100 + this.dayMask;
	}

	/**
	 * A time at or before now's hour and minute counts as passed, so the search starts tomorrow.
	 * Now Wednesday 10:00, schedule 09:00 Monday only: Thursday 1, Friday 2, Saturday 3, Sunday 4,
	 * Monday 5. Stops at 14 with no match.
	 */
	private int getAddDays(Calendar now) {
		int plusDays = 0;
		
		Calendar newCal = Calendar.getInstance();
		newCal.setTime(now.getTime());
		
		if (this.hour < newCal.get(Calendar.HOUR_OF_DAY) || (this.hour == newCal.get(Calendar.HOUR_OF_DAY) && this.minute <= newCal.get(Calendar.MINUTE))) {
			newCal.add(Calendar.DAY_OF_YEAR, 1);
			plusDays = 1;
		}		
		
		while (plusDays < 14) {

			// converts Calendar.DAY_OF_WEEK (Sunday = 1) to mask index (Monday = 0)
			int weekDay = (newCal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			
			if (isDaySet(weekDay)) {
				break;
			}
			plusDays++;
			newCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return plusDays;
	}

	public long getNextAlarm() {
		return getNextAlarm(System.currentTimeMillis());
	}

	/**
	 * Returns epoch milliseconds or -1 for no alarm; seconds and milliseconds are zeroed so the
	 * result lands on the minute.
	 */
	public long getNextAlarm(long now) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(now);

		Date dayDate = getDate();
		if (dayDate != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(dayDate);
			calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		}

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if (dayDate == null) {
			// With no day set ("never") there is no alarm.
			if (countDaySet() == 0) {
				return -1L;
			}
			Calendar nowCalendar = Calendar.getInstance();
			nowCalendar.setTimeInMillis(now);
			int addDays = getAddDays(nowCalendar);
			if (addDays > 0) {
				calendar.add(Calendar.DAY_OF_YEAR, addDays);
			}
		} else {
			
			// A one-off date does not repeat, so a start behind now yields no alarm.
			if (calendar.getTimeInMillis() < now) {
				Logger.logInfo("Alarm in past " + calendar.getTime() + " returning no alarm now " + new Date(now));
				return -1L;
			}
		}

		Logger.logInfo("Alarm for schedule " + this.toString() + " time " + calendar.getTime() + " now " + new Date(now));

		return calendar.getTimeInMillis();
	}

}
