/*
 * Robolectric tests of MainActivity. setUp clears LiveHeartRateState's static reading through
 * HeartRateFlowTest.restartProcess before building the activity, so a reading from an earlier test
 * cannot show. Readings arrive by broadcast, and the main looper is advanced so that the
 * one-second poll shows them. Votes go through the real button to a GameVoteServer on a loopback
 * port, and the server's URL is written into the tilttrace_votes preferences first.
 */
package com.solmero.tilttrace.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solmero.tilttrace.core.HeartRateFlowTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import votes.GameVoteServer;

/** Jobs 4 and 5: the live heart-rate screen, and a game vote cast from it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        HeartRateFlowTest.restartProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the first refresh posted by onResume, so No reading yet is already on screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsLatestReadingAndLastMinuteStats() {
        assertEquals("No reading yet", activity.reading.getText().toString());
        assertEquals("", activity.stats.getText().toString());
        for (int bpm : new int[]{70, 91}) {
            HeartRateFlowTest.broadcast(activity, new Intent("hr").putExtra("bpm", bpm).putExtra("source", "Band"));
            // Advancing one second lets a poll tick pick up each reading, so both go into the
            // sparkline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("91 bpm · Band", activity.reading.getText().toString());
        // 70 and 91 average 80.5, which is shown as 81.
        assertEquals("Last minute: min 70 · avg 81 · max 91", activity.stats.getText().toString());
    }

    @Test
    public void voteIsCountedOnceAndEmptyIdRefused() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through port().
        GameVoteServer server = GameVoteServer.start(0);
        try {
            pointVotesAt(server.port());
            assertEquals("Vote accepted", vote("tetris"));
            assertEquals(1, server.count("tetris"));
            // The voter token is kept, so a second vote from this install is a repeat.
            assertEquals("Vote not accepted", vote("tetris"));
            assertEquals(1, server.count("tetris"));
            assertEquals("Vote not accepted", vote(""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerIsNotAccepted() throws Exception {
        int port;
        // Binds a free loopback port and closes it at once, so nothing is listening there when the
        // vote is sent.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = closed.getLocalPort(); }
        pointVotesAt(port);
        assertEquals("Vote not accepted", vote("tetris"));
    }

    private void pointVotesAt(int port) {
        // commit writes synchronously, so the endpoint is stored before the next click.
        activity.getSharedPreferences("tilttrace_votes", Context.MODE_PRIVATE).edit()
                .putString("endpoint", "http://127.0.0.1:" + port + "/api/tilttrace/game-votes").commit();
    }

    /** Types the id, presses Vote and waits, ten seconds at most, for the answer on the main thread. */
    private String vote(String gameId) throws InterruptedException {
        // Cleared first, so the loop below can recognise a new answer by its non-empty text.
        activity.voteResult.setText("");
        activity.gameId.setText(gameId);
        activity.vote.performClick();
        // 500 tries of 20 ms make the ten-second limit; each pass sleeps in real time and then
        // runs whatever is queued on the main looper.
        for (int tries = 0; tries < 500 && activity.voteResult.length() == 0; tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.voteResult.getText().toString();
    }
}
