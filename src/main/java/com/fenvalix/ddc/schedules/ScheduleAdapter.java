/*
 * Adapts the activity's schedule list to rows of row_schedule. It keeps its own list reference,
 * and getCount, getItem and getView read from that field, so setList can swap every row at once. A
 * row is drawn in the tertiary color when its schedule is disabled, has day -1, 0 or 100, or has a
 * date whose start time has already passed; otherwise it uses the accent and primary colors.
 */
package com.fenvalix.ddc.schedules;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleAdapter extends ArrayAdapter<Schedule> {

    private Context context;

    private List<Schedule> list;

    public ScheduleAdapter(Context context, int textViewResourceId, List<Schedule> list) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.list = list;
    }

    public void setList(List<Schedule> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields no rows instead of failing.
        if (list != null) return list.size();
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the schedule itself.
        return position;
    }

    @Override
    public Schedule getItem(int position) {
        if (list != null) return list.get(position);
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled row views are reused; a new row is inflated only when none is offered.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_schedule, null);
        }
        Schedule item = list.get(position);
        if (item != null) {
            TextView titleText = (TextView) view.findViewById(R.id.title);
            TextView text = (TextView) view.findViewById(R.id.text);
            TextView subText = (TextView) view.findViewById(R.id.subtitle);

			Date scheduleDate = item.getDate();
			// Only dated schedules get their date plus start hour and minute. For any other
			// schedule the calendar stays at "now" and is used only inside the date branch of the
			// check below.
			Calendar calendar = Calendar.getInstance();
			if (scheduleDate != null) {
				calendar.setTime(scheduleDate);
				calendar.set(Calendar.HOUR_OF_DAY, item.getHour());
				calendar.set(Calendar.MINUTE, item.getMinute());
			}

			// For example, a schedule dated today at 08:00 viewed at 09:00 is in the past and gets
			// greyed.
			if (item.getState() == Schedule.STATE_DISABLED || item.getDay() == -1 || item.getDay() == 0 || item.getDay() == 100 || (item.getDate() != null && calendar.getTimeInMillis() < System.currentTimeMillis())) {
				titleText.setTextColor(context.getResources().getColor(R.color.tertiary));
				text.setTextColor(context.getResources().getColor(R.color.tertiary));
				subText.setTextColor(context.getResources().getColor(R.color.tertiary));
			} else {
				titleText.setTextColor(context.getResources().getColor(R.color.accent));
				text.setTextColor(context.getResources().getColor(R.color.primary));
				subText.setTextColor(context.getResources().getColor(R.color.accent));
			}

            titleText.setText(item.getDayPresentation(text.getContext()));
            // The start time and the duration are joined with an HTML line break, and the duration
            // is narrowed to int for the formatter.
            text.setText(Html.fromHtml(item.getTimePresentation(text.getContext()) + "<br/>" + Challenge.getChallengeTimeString(subText.getContext(), (int)item.getDuration())));
            subText.setText(AppContext.settings().getWhitelistName(item.getWhitelist()));
        }
        return view;
    }
}
