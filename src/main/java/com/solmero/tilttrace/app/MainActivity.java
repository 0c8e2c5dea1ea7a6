/*
 * Builds the heart-rate screen in code and, while the activity is resumed, polls
 * LiveHeartRateState once a second to redraw it. onCreate calls LiveHeartRateState.hydrate before
 * any view exists, then stacks every view in one vertical LinearLayout. onResume starts the poll
 * loop and onPause removes it, so refresh runs on the main looper only between the two. refresh
 * pushes a value into the sparkline, pulse and zone views only when the state's timestamp has
 * changed, and then shows the sparkline's stats. The Vote button passes the trimmed game id to
 * GameVoteClient and writes its yes-or-no answer into voteResult.
 */
package com.solmero.tilttrace.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmero.tilttrace.R;
import com.solmero.tilttrace.core.model.LiveHeartRateState;

import java.util.Locale;

/**
 * The live heart-rate screen: the latest reading, a beating heart, its zone and the last minute's
 * line, and a vote for a game.
 */
public final class MainActivity extends Activity {
    private static final long POLL_MS = 1_000;

    /**
     * Bound to the main looper, so refresh and its view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        // Each run schedules the next one POLL_MS later, so the loop goes on until onPause removes
        // the pending callback.
        @Override public void run() { refresh(); handler.postDelayed(this, POLL_MS); }
    };
    /**
     * Package-private, and MainActivityTest reads and drives these fields directly.
     */
    TextView reading, stats, voteResult;
    EditText gameId;
    Button vote;
    private PulseView pulse;
    private ZoneBarView zones;
    private SparklineView sparkline;
    private int accent;
    /**
     * Timestamp of the reading last pushed to the views; it stays 0 until the first reading
     * arrives.
     */
    private long shownAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveHeartRateState.hydrate(this);
        accent = getColor(R.color.teal_200);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        screen.setPadding(pad, pad, pad, pad);
        reading = new TextView(this);
        reading.setTextSize(22);
        pulse = new PulseView(this);
        zones = new ZoneBarView(this);
        sparkline = new SparklineView(this);
        sparkline.setAccent(accent);
        stats = new TextView(this);
        gameId = new EditText(this);
        gameId.setHint("Game id");
        vote = new Button(this);
        vote.setText("Vote");
        // trim turns an id of only spaces into an empty string, which MainActivityTest expects to
        // be answered Vote not accepted.
        vote.setOnClickListener(v -> GameVoteClient.submit(this, gameId.getText().toString().trim(),
                accepted -> voteResult.setText(accepted ? "Vote accepted" : "Vote not accepted")));
        voteResult = new TextView(this);
        screen.addView(reading);
        screen.addView(pulse, LinearLayout.LayoutParams.MATCH_PARENT, dp(120));
        screen.addView(zones, LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        screen.addView(sparkline, LinearLayout.LayoutParams.MATCH_PARENT, dp(90));
        screen.addView(stats);
        screen.addView(gameId);
        screen.addView(vote);
        screen.addView(voteResult);
        setContentView(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the first refresh happens at once on resume.
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    private void refresh() {
        long at = LiveHeartRateState.getTimestamp();
        // A timestamp of 0 or below means no reading is stored; the pulse is reset with bpm 0, and
        // the stats line keeps whatever it showed.
        if (at <= 0L) {
            reading.setText("No reading yet");
            pulse.setBpm(0, accent);
            return;
        }
        // A new timestamp is a new reading; the same one seen again is not pushed twice.
        if (at != shownAt) {
            shownAt = at;
            int bpm = LiveHeartRateState.getBpm();
            reading.setText(String.format(Locale.US, "%d bpm · %s", bpm, LiveHeartRateState.getSource()));
            sparkline.push(bpm);
            pulse.setBpm(bpm, accent);
            zones.setBpm(bpm);
        }
        // Read on every tick, even when no new reading came; a null result empties the stats line.
        int[] minAvgMax = sparkline.stats();
        stats.setText(minAvgMax == null ? "" : String.format(Locale.US,
                "Last minute: min %d · avg %d · max %d", minAvgMax[0], minAvgMax[1], minAvgMax[2]));
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives 24.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
