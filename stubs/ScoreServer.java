// Stand-in for the game's online score server, for local testing only. It is NOT part of the game.
// It answers the requests of NetClient, ScoreSubmitThread and SyncThread (valid, record, synchronize, getpos)
// and keeps the scores it is sent: in memory, or also in FILE if one is given.
//
// Run:  java stubs/ScoreServer.java [port] [file]     (port 8765 by default; binds to 127.0.0.1 only)
// Game: Score-URL = http://127.0.0.1:<port>/score?d=
//
// Request: GET or POST /score?d=<payload>. The payload is 4 hex digits per char, then 4 hex digits of the
// checksum sum = (sum*31 + c) & 0xFFFF over those chars; the chars are the command XORed with "Felix2".
// Reply: always HTTP 200 text/plain; "OK..." on success, "NO" (refused) or "ERR" (unreadable request).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ScoreServer {
    static final String GAME_ID = "Felix2";
    static final int TOP = 9;

    record Entry(int id, String key, String name, int score) {}

    static final List<Entry> entries = new ArrayList<>();
    static Path file;
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        if (args.length > 1) {
            file = Path.of(args[1]);
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t");
                    if (f.length == 4) {
                        Entry e = new Entry(Integer.parseInt(f[0]), f[1], f[2], Integer.parseInt(f[3]));
                        entries.add(e);
                        nextId = Math.max(nextId, e.id() + 1);
                    }
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score", ScoreServer::handle);
        server.start();
        System.out.println("score server on http://127.0.0.1:" + port + "/score?d= (" + entries.size() + " scores"
                + (file != null ? ", file " + file : ", in memory") + ")");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try (InputStream body = ex.getRequestBody()) {
            body.readAllBytes();
        }
        String method = ex.getRequestMethod();
        String reply;
        String command = null;
        if (!method.equals("GET") && !method.equals("POST")) {
            reply = "ERR";
        } else {
            command = decode(param(ex.getRequestURI().getRawQuery(), "d"));
            reply = command == null ? "ERR" : answer(command);
        }
        System.out.println(method + " " + command + " -> " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (var os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String param(String query, String name) {
        if (query != null)
            for (String p : query.split("&"))
                if (p.startsWith(name + "="))
                    return p.substring(name.length() + 1);
        return null;
    }

    // hex groups + checksum -> chars, XOR with the game id -> command; null if malformed
    static String decode(String d) {
        if (d == null || d.length() < 4 || d.length() % 4 != 0 || !d.matches("[0-9a-fA-F]*"))
            return null;
        int n = d.length() / 4 - 1;
        StringBuilder s = new StringBuilder();
        int sum = 0;
        for (int i = 0; i < n; i++) {
            int c = Integer.parseInt(d.substring(4 * i, 4 * i + 4), 16);
            sum = (sum * 31 + c) & 0xFFFF;
            s.append((char) (c ^ GAME_ID.charAt(i % GAME_ID.length())));
        }
        return sum == Integer.parseInt(d.substring(4 * n), 16) ? s.toString() : null;
    }

    static String answer(String command) throws IOException {
        String[] f = command.split(",", -1);
        switch (f[0]) {
            case "valid":               // valid,name,score
                return f.length == 3 && validName(f[1]) && validScore(f[2]) ? "OK" : "NO";
            case "record": {            // record,name,score,key -> OK<id>
                if (f.length != 4 || !validName(f[1]) || !validScore(f[2]) || f[3].isEmpty())
                    return "NO";
                Entry e = new Entry(nextId++, f[3], f[1], Integer.parseInt(f[2]));
                entries.add(e);
                if (file != null)
                    Files.write(file, entries.stream()
                            .map(x -> x.id() + "\t" + x.key() + "\t" + x.name() + "\t" + x.score())
                            .collect(Collectors.toList()), StandardCharsets.UTF_8);
                return "OK" + e.id();
            }
            case "synchronize":         // synchronize,,,key -> OK id,name,score|... (best first, at most 9)
                if (f.length != 4)
                    return "ERR";
                return "OK" + ranked(f[3]).stream().limit(TOP)
                        .map(e -> e.id() + "," + e.name() + "," + e.score())
                        .collect(Collectors.joining("|"));
            case "getpos": {            // getpos,id,id,... -> OK rank,rank,... (1-based in its key; 0 = unknown)
                List<String> ranks = new ArrayList<>();
                for (int i = 1; i < f.length; i++)
                    ranks.add(String.valueOf(rank(f[i])));
                return "OK" + String.join(",", ranks);
            }
            default:
                return "ERR";
        }
    }

    static boolean validName(String s) {
        return !s.isBlank() && s.indexOf('|') < 0;
    }

    static boolean validScore(String s) {
        return s.matches("\\d{1,9}");
    }

    // the entries of a key, best first; ties: the earlier entry first
    static List<Entry> ranked(String key) {
        return entries.stream().filter(e -> e.key().equals(key))
                .sorted(Comparator.comparingInt(Entry::score).reversed().thenComparingInt(Entry::id))
                .collect(Collectors.toList());
    }

    static int rank(String id) {
        for (Entry e : entries)
            if (String.valueOf(e.id()).equals(id))
                return ranked(e.key()).indexOf(e) + 1;
        return 0;
    }
}
