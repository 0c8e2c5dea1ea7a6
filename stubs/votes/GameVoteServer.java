package votes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game-vote server that GameVoteClient posts to, which can't be reached from here.
 * JDK only, on 127.0.0.1: {@code java stubs/votes/GameVoteServer.java PORT}, or start(port) from a
 * test. POST /api/tilttrace/game-votes with {"game_id": ..., "voter_token": ...} answers 200 when
 * the vote is recorded, 400 for an empty game_id or a token that isn't 32 hex digits, 409 for a
 * second vote by one token for one game. It keeps the count for each game.
 */
public final class GameVoteServer {
    private final HttpServer server;
    /** The voter tokens that voted for each game. */
    private final Map<String, Set<String>> voters = new HashMap<>();

    private GameVoteServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/tilttrace/game-votes", this::handle);
        server.start();
    }

    public static GameVoteServer start(int port) throws IOException { return new GameVoteServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public synchronized int count(String gameId) { return voters.getOrDefault(gameId, Set.of()).size(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String gameId = field(body, "game_id"), token = field(body, "voter_token");
            if (gameId == null || gameId.isEmpty() || token == null || !token.matches("[0-9a-fA-F]{32}")) {
                status = 400;
            } else {
                synchronized (this) { status = voters.computeIfAbsent(gameId, id -> new HashSet<>()).add(token.toLowerCase()) ? 200 : 409; }
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The string value of one top-level key in a flat JSON object, or null when it has none. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder value = new StringBuilder();
        String raw = m.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') { value.append(c); continue; }
            char e = raw.charAt(++i);
            if (e == 'u') { value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
            else value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        return value.toString();
    }

    public static void main(String[] args) throws IOException {
        GameVoteServer server = start(Integer.parseInt(args[0]));
        System.out.println("Game-vote stand-in on http://127.0.0.1:" + server.port() + "/api/tilttrace/game-votes");
    }
}
