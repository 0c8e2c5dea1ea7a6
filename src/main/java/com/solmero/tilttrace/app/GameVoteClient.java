/*
 * Sends a vote for a game as a JSON POST and reports on the main thread whether the server
 * accepted it. submit loads or creates a voter token that persists in the "tilttrace_votes"
 * preferences. It then queues the request on a shared single-thread executor, so requests run one
 * at a time in submission order. The callback is posted after the request finishes or fails.
 */
package com.solmero.tilttrace.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class GameVoteClient {
    private static final String ENDPOINT = "https://votes.example/api/tilttrace/game-votes";
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    interface Callback { void complete(boolean accepted); }

    static void submit(Context context, String gameId, Callback callback) {
        SharedPreferences prefs = context.getSharedPreferences("tilttrace_votes", Context.MODE_PRIVATE);
        String token = prefs.getString("voter_token", null);
        // The token is created only when none is stored, so every later vote from this install
        // carries the same voter_token.
        if (token == null) {
            token = token();
            prefs.edit().putString("voter_token", token).apply();
        }
        final String voterToken = token;
        NETWORK.execute(() -> {
            boolean accepted = false;
            try {
                // The "endpoint" preference overrides ENDPOINT when it is set.
                HttpURLConnection connection = (HttpURLConnection) new URL(prefs.getString("endpoint", ENDPOINT)).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // gameId is escaped by JSONObject.quote; the token is inserted as is because it
                // holds only hex digits.
                byte[] payload = ("{\"game_id\":" + JSONObject.quote(gameId) + ",\"voter_token\":\"" + voterToken + "\"}").getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
                // Only status 200 counts as accepted, so another 2xx code still yields false.
                accepted = connection.getResponseCode() == 200;
                connection.disconnect();
            } catch (Exception ignored) {
                // Any failure is reported as not accepted.
            }
            final boolean result = accepted;
            new Handler(Looper.getMainLooper()).post(() -> callback.complete(result));
        });
    }

    private static String token() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder(32);
        // %02x formats each byte unsigned with two digits, so -1 becomes "ff" and 16 bytes give 32
        // characters.
        for (byte b : bytes) value.append(String.format(Locale.US, "%02x", b));
        return value.toString();
    }
}
