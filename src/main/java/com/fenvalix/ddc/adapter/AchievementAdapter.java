/*
 * Shows finished challenges as cards below one summary header in a RecyclerView. The constructor
 * copies the given list and reverses it, and getItemCount adds one slot for the header.
 * getItemViewType marks position 0 as the header, onCreateViewHolder inflates the header or card
 * layout for that type, and onBindViewHolder fills either the statistics header, computed from all
 * challenges on each bind, or one challenge card. The button on each card opens FinishActivity for
 * that challenge.
 */
package com.fenvalix.ddc.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.common.util.ActivityUtils;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.FinishActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Achievements;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.fenvalix.common.logging.Logger.logInfo;

public class AchievementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for position 0. Every other position gets the default type from
     * super.getItemViewType, and onCreateViewHolder builds a card for it.
     */
    private static final int TYPE_HEADER = 1;
    private static final int HEADER_POSITION = 0;

    /**
     * A private reversed copy of the constructor's list, so later changes to the caller's list do
     * not reach the adapter.
     */
    private List<Challenge> challenges;
    private Activity activity;

    /**
     * Holds the views of one challenge card, found by id once when the card layout is inflated.
     */
    public static class ChallengeViewHolder extends RecyclerView.ViewHolder {

        protected TextView vTitle;
        protected TextView vDesc;
        protected Button vStart;
        protected ImageView vHeader;
        protected TextView vXps;

        public ChallengeViewHolder(View v) {
            super(v);

            vTitle =  v.findViewById(R.id.title);
            vDesc = v.findViewById(R.id.desc);
            vStart = v.findViewById(R.id.start_button);
            vHeader = v.findViewById(R.id.header);
            vXps = v.findViewById(R.id.score);
        }
    }


    /**
     * Holds the seven statistic text views of the header layout.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        protected TextView hours;
        protected TextView days;
        protected TextView success;
        protected TextView streak;
        protected TextView streakLong;
        protected TextView week;
        protected TextView weekAvg;

        public HeaderViewHolder(View v) {
            super(v);
            hours =  v.findViewById(R.id.hours);
            days = v.findViewById(R.id.days);
            success = v.findViewById(R.id.success);
            streak = v.findViewById(R.id.streak);
            streakLong = v.findViewById(R.id.streak_long);
            week = v.findViewById(R.id.week_hours);
            weekAvg = v.findViewById(R.id.week_avg_hours);
        }
    }

    public AchievementAdapter(Activity activity, List<Challenge> challenges) {
        this.activity = activity;
        // Copying before reversing keeps Collections.reverse from reordering the caller's list.
        // With [a, b, c] the cards show c, b, a at positions 1 to 3.
        this.challenges = new ArrayList<>(challenges);
        Collections.reverse(this.challenges);
    }

    @Override
    public int getItemCount() {
        // One more than the number of challenges because of the header, so an empty list still
        // shows the header alone.
        return challenges.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ChallengeViewHolder) {
            final ChallengeViewHolder holder = (ChallengeViewHolder) viewHolder;

            final Context context = holder.vTitle.getContext();
            // Position 0 is the header, so card position p maps to challenge p - 1.
            final Challenge challenge = challenges.get(position - 1);

            // Only result F counts as a failure; every other result shows the success title.
            holder.vTitle.setText(context.getString(challenge.getChallengeResult() == Challenge.ChallengeResult.F ? R.string.fail : R.string.success));

            if (challenge.getChallengeResult() == Challenge.ChallengeResult.F) {
                holder.vHeader.setImageResource(R.drawable.fail);
                holder.vHeader.setVisibility(View.VISIBLE);
            } else {
                // A successful challenge gets a banner drawable looked up by name, banner_ plus
                // the lowercased challenge type name.
                holder.vHeader.setImageResource(ResourceUtil.getResourceByName(R.drawable.class, "banner_" + challenge.getChallengeType().name().toLowerCase()));
                holder.vHeader.setVisibility(View.VISIBLE);
            }

            holder.vXps.setText(context.getString(R.string.points, Challenge.getScoreStr(challenge.getScore())));

            // End date and time, then the duration in whole minutes: (end - start) ms divided by
            // 60 and by 1000 with integer division, so 5,400,000 ms gives 90.
            holder.vDesc.setText(
                    DateFormat.getDateFormat(holder.vDesc.getContext()).format(new Date(challenge.getEndTime())) + " " +
                            DateFormat.getTimeFormat(holder.vDesc.getContext()).format(new Date(challenge.getEndTime())) + " " +
                            "(" + Challenge.getChallengeTimeString(context, (challenge.getEndTime() - challenge.getStartTime()) / 60  / 1000) + ")");

            // The lambda captures this bind's challenge, and a recycled holder gets a new listener
            // each time it is bound.
            holder.vStart.setOnClickListener(v -> share(holder.vTitle.getContext(), challenge));

            // The last card gets an extra 120dp bottom margin; a recycled holder gets the layout's
            // 8dp back.
            if (position == getItemCount() - 1) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, ActivityUtils.getDip(context, 120));
                holder.itemView.requestLayout();
            } else {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, ActivityUtils.getDip(context, 8));
            }

            logInfo("Achievement: " + challenge.toString() + " score " + challenge.getScore());

        } else if (viewHolder instanceof HeaderViewHolder) {
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

            final Context context = holder.hours.getContext();

            // The statistics are recomputed from the full reversed list on every header bind and
            // are not cached.
            final Achievements achievements = new Achievements();
            achievements.calculate(challenges);

            // In this method the offset is only logged and does not change any displayed value.
            int scoreOffset = AppContext.settings().getScoreOffset();

            logInfo("Achievement score=" + achievements.getScore());

            if (scoreOffset > 0) {
                logInfo("Achievement score offset=" + scoreOffset);
            }

            holder.hours.setText(context.getString(R.string.challenge_desc_hour, achievements.getHours()));

            holder.days.setText(context.getString(R.string.challenge_desc_days, achievements.getDays()));
            holder.success.setText(achievements.getSuccessRate() + "%");
            holder.streak.setText(achievements.getCurrentStreak() + "×");
            holder.streakLong.setText(achievements.getStreakLongest() + "×");
            holder.week.setText(context.getString(R.string.challenge_desc_hour, achievements.getWeekly()));
            holder.weekAvg.setText(context.getString(R.string.challenge_desc_hour, achievements.getWeeklyAverage()));
            holder.streakLong.setText(achievements.getStreakLongest() + "×");
        }

    }

    /**
     * Opens FinishActivity for the chosen challenge with false as the third argument.
     */
    private void share(Context context, Challenge challenge) {
        FinishActivity.start(context, challenge, false);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, which matches the position - 1 mapping in
        // onBindViewHolder.
        if (position == HEADER_POSITION) {
            return TYPE_HEADER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.header_achievement, viewGroup, false);
            holder = new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.card_achievement, viewGroup, false);
            // The card layout's root is cast to CardView, so it must be one. Corner overlap
            // prevention is turned off on it.
            CardView cardView = (CardView) v;
            cardView.setPreventCornerOverlap(false);
            holder = new ChallengeViewHolder(v);
        }

        return holder;
    }
}
