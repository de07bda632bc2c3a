/*
 * Shows one finished challenge passed in as a string extra, rebuilt through
 * Challenge.parseFromString. Image, title, score and duration are set once in onCreate. The share
 * button sends the challenge's share text, plus its image when getShareUri returns one. start is
 * the entry point; it writes the extras that onCreate reads.
 */
package com.fenvalix.ddc.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.util.ResourceUtil;

/**
 * The result of one challenge (success or failure, score, duration) with a share action.
 */
public class FinishActivity extends AppCompatActivity {

    public static final String EXTRA_FIRST_SHOW = "extra_first_show";
    public static final String EXTRA_ACHIEVEMENT = "extra_achievement";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.initAll(getApplicationContext());

        // start puts challenge.toString() here. Both sides must use the same string format, or
        // parsing gives the wrong challenge.
        final Challenge challenge = Challenge.parseFromString(getIntent().getStringExtra(EXTRA_ACHIEVEMENT));
        setContentView(R.layout.activity_finish);

        // The same images that getShareUri shares.
        boolean fail = challenge.getChallengeResult() == Challenge.ChallengeResult.F;
        ((ImageView) findViewById(R.id.image)).setImageResource(ResourceUtil.getResourceByName(R.drawable.class,
                fail ? "fail" : "win_" + challenge.getChallengeType().name().toLowerCase()));
        ((TextView) findViewById(R.id.title)).setText(fail ? R.string.fail : R.string.success);
        ((TextView) findViewById(R.id.score)).setText(getString(R.string.points, Challenge.getScoreStr(challenge.getScore())));
        ((TextView) findViewById(R.id.duration)).setText(Challenge.getChallengeTimeString(this, challenge.getDuration() / 60 / 1000));

        findViewById(R.id.share).setOnClickListener(v -> share(challenge));
    }

    private void share(Challenge challenge) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, challenge.getShareText(this));
        Uri uri = challenge.getShareUri(this);
        // When there is an image, the type becomes image/png and the read grant lets the receiving
        // app open the URI. Without one, only the text is sent as text/plain.
        if (uri != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // The chooser asks each time, even if the user once set a default app for sharing.
        startActivity(Intent.createChooser(intent, getString(R.string.share_simple)));
    }

    /**
     * firstShow is true when the challenge has just ended, false when an earlier result is opened
     * again.
     */
    public static void start(Context context, Challenge challenge, boolean firstShow) {
        Intent intent = new Intent(context, FinishActivity.class);
        // Started from the service with the application context as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FIRST_SHOW, firstShow);
        intent.putExtra(EXTRA_ACHIEVEMENT, challenge.toString());
        context.startActivity(intent);
    }
}
