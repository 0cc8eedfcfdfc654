/*
 * Plain stand-in for the game's HTTP server (the host behind DBUtil.mMainURL): eruditsupport.aspx,
 * erudit.aspx, wpuzzle.aspx and mcomet.ashx, answering in the formats the game's code parses.
 * It keeps in memory what clients send (users, records, suggested words and votes, searches and
 * hints, chat and game messages) and answers from it. It listens on 127.0.0.1 only.
 * Start: new GameServer(port) (0 = any free port), then point pref "server_host" at host().
 */
package com.obnevo.eruditeng.server;

import com.obnevo.eruditeng.DBUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Serves the game's HTTP endpoints from in-memory state. handle parses the query string and routes
 * mcomet.ashx to comet outside any lock; erudit.aspx and eruditsupport.aspx go to game and support
 * under a lock on this object. Accounts in users back both the account actions and the support
 * requests. Paired play links game, startGame, post and comet through the inbox map, where long
 * polls wait on the inbox monitor and are woken by post and newPoll. List replies go through zip,
 * and every reply is encoded as windows-1251. Construct to start listening, optionally seed words
 * and tournament tasks, and call stop to end both the listener and its threads.
 */
public class GameServer {
    /**
     * handle encodes every reply body with this charset, and zip encodes its gzip payload with it
     * too.
     */
    static final Charset CP1251 = Charset.forName("windows-1251");
    /**
     * Three days in milliseconds: 3 * 24 * 3600 * 1000 = 259,200,000.
     */
    static final long VOTE_TIME = 3 * 24 * 3600 * 1000L;

    /**
     * An account keyed by login in users; id addresses the user's mcomet inbox. The rating, won,
     * lost and draw arrays are indexed by rule set 0 or 1, and every account starts at a rating of
     * 1200 in both.
     */
    static class User {
        /**
         * auth refreshes time on each authenticated game request, and action=top lists it.
         */
        int id; String login, pass; long time = System.currentTimeMillis(); // time: last active
        /**
         * dictSearch refuses when searches is 0 or less but does not decrement it; consumehint
         * spends hints and buyhints adds to them.
         */
        int searches = 20, hints = 3;
        int[] rating = {1200, 1200}, won = new int[2], lost = new int[2], draw = new int[2];
    }

    /**
     * A word put to vote. suggestword overwrites the initial end with now plus voteTime, and
     * votelist filters by action.
     */
    static class Suggestion {
        String word, desc, author; int action, yes, no; long end = System.currentTimeMillis() + VOTE_TIME;
        /**
         * Holds the logins that have voted, so a second vote from the same login makes add return
         * false and is not counted.
         */
        HashSet<String> voters = new HashSet<>();
        /**
         * There is no explicit closing step: a suggestion moves from the open lists to the history
         * purely by time.
         */
        boolean closed() { return end <= System.currentTimeMillis(); }
    }

    /**
     * A record stored by wordrecord1; submitRecords accepts only types 0 to 19, and sortedRecords
     * ranks value within each type.
     */
    static class Record {
        String user, word; int type, value; long time = System.currentTimeMillis();
    }

    /**
     * One tournament result: day is LocalDate.toString's yyyy-mm-dd, and several results for one
     * login and day add up in score().
     */
    static class Tournament { String login; String day; int score; }

    /** A tournament day's task, a row as Solver.generateTournamentMatches writes it. */
    static class Task { int day; String desk, hand; int cpu; }

    /**
     * Created in the constructor and started there, so requests can arrive before any loadWords or
     * addTournamentTasks call.
     */
    private final HttpServer http;
    /**
     * A cached pool lets each comet long poll hold its own thread for up to 25 s while other
     * requests are still served; the threads are daemon, so they do not by themselves keep the JVM
     * running.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
    /**
     * LinkedHashMap keeps registration order; ids follow that order too, and ranking uses them to
     * break rating ties.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Suggestion> suggestions = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final List<Tournament> tournament = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Keyed by the trimmed game name; joingame removes an entry, so a name can be used again once
     * its game has started.
     */
    private final Map<String, User> userGames = new HashMap<>();  // user game name -> its creator, waiting
    /**
     * TreeMap keeps the uppercase words sorted, so dictsearch returns its matches in alphabetical
     * order.
     */
    private final Map<String, String> descriptions = new TreeMap<>();
    /**
     * Chat rooms by id, each holding "login: text" lines that are never trimmed.
     */
    private final Map<String, List<String>> chat = new HashMap<>();
    /**
     * Pending mcomet messages per user id. The map's own monitor guards it and polls, not this
     * object's, because comet runs outside the server lock and waits on it.
     */
    private final Map<Integer, List<String>> inbox = new HashMap<>();
    /**
     * One waiting list per rule set, indexed by the 0 or 1 that game derives from rules.
     */
    private final List<List<User>> queue = List.of(new ArrayList<>(), new ArrayList<>());
    /**
     * When each queued user joined, for queueinfo's waited seconds; startGame removes both
     * players.
     */
    private final Map<User, Long> queued = new HashMap<>();
    /**
     * gameresult removes the entry, so only the host can report a game, and only once.
     */
    private final Map<User, User> games = new HashMap<>();  // the host (who deals) of a paired game -> the other player
    /**
     * The tokens are compared by identity: a poll whose token is no longer the newest for its id
     * gives up.
     */
    private final Map<Integer, Object> polls = new HashMap<>();  // each id's newest mcomet poll
    /** How long a suggested word stays on vote (tests shorten it to see votes close). */
    public long voteTime = VOTE_TIME;

    public GameServer(int port) throws IOException {
        // Binds to the loopback address with a backlog of 50; a port of 0 lets the OS choose one.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        // A single context on "/" receives every path, so handle routes by path suffix.
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** host:port for DBUtil.setURLGame / pref "server_host". */
    public String host() {
        // Reads the port actually bound, which differs from the constructor argument when 0 was
        // given.
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the pool
        // threads, so a waiting comet poll returns "".
        http.stop(0);
        pool.shutdownNow();
    }

    /** Usage: GameServer [port, default 8080] [word list: "word[ description]" a line] [tournament.sql]. */
    public static void main(String[] args) throws IOException {
        // The arguments are positional and optional; a non-numeric port makes parseInt throw
        // before anything starts.
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) s.loadWords(args[1]);
        // The SQL file is read whole as UTF-8 text.
        if (args.length > 2) s.addTournamentTasks(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        System.out.println("Game server stand-in on " + s.host());
    }

    /** Seeds the meanings/search store (getdescription, dictsearch, exp) from "word[ description]" lines. */
    public synchronized void loadWords(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            // The first whitespace-separated token is the word and the rest of the line is its
            // description. A blank line gives an empty token and is skipped, and a later line for
            // the same word replaces the earlier one.
            String[] p = line.trim().split("\\s+", 2);
            if (p[0].length() > 0) descriptions.put(p[0].toUpperCase(), p.length > 1 ? p[1] : "");
        }
    }

    /**
     * Adds tournament days from the lines Solver.generateTournamentMatches writes (tournament.sql):
     * INSERT INTO tournament_task ([play_day],[desk],[hand],[cpu_score]) VALUES (yyyymmdd,'desk','hand',score);
     */
    public synchronized void addTournamentTasks(String sql) {
        // Each match needs "VALUES (", digits, a quoted desk and a quoted hand with no quotes
        // inside them, and a score that may be negative; text that does not match is skipped
        // without notice. For example, VALUES (5,'ab','cd',-3) gives day 5, desk ab, hand cd and
        // cpu -3.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("VALUES \\((\\d+),'([^']*)','([^']*)',(-?\\d+)\\)").matcher(sql);
        while (m.find()) {
            Task t = new Task();
            t.day = Integer.parseInt(m.group(1)); t.desk = m.group(2); t.hand = m.group(3); t.cpu = Integer.parseInt(m.group(4));
            tasks.add(t);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // A request without a query leaves q empty, so action, e and cmd all default to "".
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                // '+' is turned into "%2B" before decoding, so a plus arrives as a literal plus
                // and not a space, which keeps Base64 values intact. Pairs without '=' or with an
                // empty key are dropped, and a repeated key keeps its last value.
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        String path = ex.getRequestURI().getPath(), res;
        try {
            // comet stays outside the synchronized block because a long poll can wait 25 s, and
            // holding the server lock that long would stall every other request.
            if (path.endsWith("/mcomet.ashx")) res = comet(q);
            else synchronized (this) {
                // game and support share all the collections, so they are serialized on this.
                if (path.endsWith("/erudit.aspx")) res = game(q);
                else if (path.endsWith("/eruditsupport.aspx")) res = support(q);
                else res = "";  // wpuzzle.aspx info: no news kept
            }
        } catch (RuntimeException | LinkageError e) {  // LinkageError: DBUtil.decrypt outside the Android runtime
            // Any runtime failure, such as a NumberFormatException or an index past a short split
            // in suggestword, is answered "-1" rather than with an HTTP error.
            res = "-1";
        }
        // Characters that windows-1251 cannot map are replaced by '?'.
        byte[] b = res.getBytes(CP1251);
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body.
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static int num(String s, int def) {
        // Any parse failure, including null input, gives def.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    /** The user whose login and stored pass (as the game sends it, DBUtil.encrypt form) match; marks them active now. */
    private User auth(Map<String, String> q) {
        User u = users.get(q.get("login"));
        // The pass is compared exactly as sent, in its encrypted form; an unknown login or a
        // mismatch gives null.
        if (u == null || !u.pass.equals(q.get("pass"))) return null;
        u.time = System.currentTimeMillis();
        return u;
    }

    /** Base64 of DBUtil.decompressZip's format: 4-byte little-endian length, gzip of windows-1251 text; "" when empty. */
    static String zip(String text) throws IOException {
        // Empty text gives "" rather than a header with a length of zero, so an empty list reaches
        // the client as an empty reply.
        if (text.isEmpty()) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The header holds the character count, which equals the byte count in single-byte
        // windows-1251; "ABC" gives 03 00 00 00.
        bos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length()).array());
        // Closing the gzip stream writes its trailer into bos before toByteArray reads it.
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) { gos.write(text.getBytes(CP1251)); }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    private List<User> ranking(int rules) {
        List<User> l = new ArrayList<>(users.values());
        // Higher rating comes first, and equal ratings go by lower id: ratings 1216 (id 3), 1200
        // (id 1) and 1200 (id 2) sort as 3, 1, 2.
        l.sort((a, b) -> a.rating[rules] != b.rating[rules] ? b.rating[rules] - a.rating[rules] : a.id - b.id);
        return l;
    }

    /** name;rating;rank;won;lost;draw for both rule sets (11 fields). */
    private String stats(User u) {
        StringBuilder sb = new StringBuilder(u.login);
        // Rank is the 1-based position in ranking(r); the users passed in come from users, so the
        // position is found. An example row is "bob;1216;1;1;0;0;1200;2;0;0;0".
        for (int r = 0; r < 2; r++)
            sb.append(';').append(u.rating[r]).append(';').append(ranking(r).indexOf(u) + 1).append(';')
              .append(u.won[r]).append(';').append(u.lost[r]).append(';').append(u.draw[r]);
        return sb.toString();
    }

    // erudit.aspx?action=...
    private String game(Map<String, String> q) {
        String a = q.getOrDefault("action", "");
        String login = q.getOrDefault("login", ""), pass = q.getOrDefault("pass", "");
        if (a.equals("register")) {
            // A blank login or an empty pass is refused with "-1", and a login that is already
            // taken gets "1".
            if (login.trim().isEmpty() || pass.isEmpty()) return "-1";
            if (users.containsKey(login)) return "1";
            User u = new User();
            // Accounts are never removed, so size + 1 gives unique, consecutive ids starting at 1.
            u.id = users.size() + 1; u.login = login; u.pass = pass;
            users.put(login, u);
            return "ok";
        }
        if (a.equals("userdetail")) {
            // userdetail checks only that the caller's login exists, with no password; "1" means
            // the caller is unknown and "-1" means the target is unknown.
            User t = users.get(q.get("targetlogin"));
            if (!users.containsKey(login)) return "1";
            return t == null ? "-1" : stats(t);
        }
        User u = auth(q);
        // A failed auth answers "1", the same code that register uses for a taken login.
        if (u == null) return "1";
        // A missing rules value counts as 0, and any nonzero value selects rule set 1.
        int rules = num(q.get("rules"), 0) == 0 ? 0 : 1;
        switch (a) {
            case "login": return "ok";
            case "changepass":
                String np = q.getOrDefault("newpass", "");
                if (np.isEmpty()) return "-1";
                u.pass = np;
                return "ok";
            case "rating": return stats(u);
            case "top": {
                List<User> l = ranking(rules);
                // Both values are clamped to at least 1; cnt 20 with page 2 lists indexes 20 to 39
                // and stops early at the end of the list.
                int cnt = Math.max(1, num(q.get("cnt"), 20)), page = Math.max(1, num(q.get("page"), 1));
                // The header is "login;rating;rank~total~", followed by "login:rating:time;" for
                // each user listed.
                StringBuilder sb = new StringBuilder(u.login + ";" + u.rating[rules] + ";" + (l.indexOf(u) + 1) + "~" + l.size() + "~");
                for (int i = (page - 1) * cnt; i < Math.min(l.size(), page * cnt); i++) {
                    User t = l.get(i);
                    sb.append(t.login).append(':').append(t.rating[rules]).append(':').append(t.time).append(';');
                }
                return sb.toString();
            }
            case "numsolves": return "" + u.hints;
            case "consumehint":
                // Hints never drop below 0, and the reply is the count left.
                if (u.hints > 0) u.hints--;
                return "" + u.hints;
            case "queue2": {
                // A missing, non-numeric or negative vers is answered "4" without queuing.
                if (num(q.get("vers"), -1) < 0) return "4";
                List<User> l = queue.get(rules);
                // Joining registers a new poll for the id, which releases any older poll for it
                // with "".
                if (!l.contains(u)) { l.add(u); queued.put(u, System.currentTimeMillis()); newPoll(u.id); }
                // Once two users wait, the two earliest are paired and the first becomes host; if
                // one user was already waiting when the caller joined, that user hosts.
                if (l.size() >= 2) startGame(l.remove(0), l.remove(0));
                // The reply carries the caller's id, which keys its mcomet inbox.
                return "ok," + u.id;
            }
            case "newgame": {  // a user game: created by name, it waits for the one who joins it
                String name = q.getOrDefault("name", "").trim();
                // An empty name or one already waiting is answered "2".
                if (name.isEmpty() || userGames.containsKey(name)) return "2";
                userGames.put(name, u);
                newPoll(u.id);
                return "ok," + u.id;
            }
            case "joingame": {
                User c = userGames.get(q.getOrDefault("name", "").trim());
                // An unknown name, or the creator trying to join its own game, is answered "2".
                if (c == null || c == u) return "2";
                // Removes one entry mapped to the creator before pairing; the creator becomes
                // host.
                userGames.values().remove(c);
                newPoll(u.id);
                startGame(c, u);
                return "ok," + u.id;
            }
            case "queueinfo": {
                int pos = queue.get(rules).indexOf(u);
                // A user who is not queued, including one already paired, gets "0,0".
                if (pos < 0) return "0,0";
                // The 1-based position and the seconds waited, for example "1,12".
                return (pos + 1) + "," + (System.currentTimeMillis() - queued.get(u)) / 1000;
            }
            case "gameresult": {  // the host's end of a paired game: score, the other's opscore; rating by Elo, K 32
                User o = games.remove(u);
                // Only the host has an entry in games, so anyone else, or a second report, gets
                // "-1".
                if (o == null) return "-1";
                // r is 1, 0 or -1 from the host's side.
                int r = Integer.compare(num(q.get("score"), 0), num(q.get("opscore"), 0));
                (r > 0 ? u.won : r < 0 ? u.lost : u.draw)[rules]++;
                (r > 0 ? o.lost : r < 0 ? o.won : o.draw)[rules]++;
                // The expected score is 1 / (1 + 10^((other - host) / 400)), and the actual score
                // (r + 1) / 2 is 1, 0.5 or 0. If both players are at 1200 and the host wins, d =
                // round(32 * 0.5) = 16, so the host goes to 1216 and the other to 1184; the
                // exchange is zero-sum.
                int d = (int) Math.round(32 * ((r + 1) / 2.0 - 1 / (1 + Math.pow(10, (o.rating[rules] - u.rating[rules]) / 400.0))));
                u.rating[rules] += d;
                o.rating[rules] -= d;
                return "ok";
            }
            case "tournament_check": {
                String day = day(0);
                // "0" means the login already has a result today; "1" means it may still play.
                for (Tournament t : tournament) if (t.login.equals(login) && t.day.equals(day)) return "0";
                return "1";
            }
            case "tournament_task": {  // today's task (else one of the days kept): desk,hand,cpu_score
                if (tasks.isEmpty()) return "-1";
                // Removing the dashes from yyyy-mm-dd gives the yyyymmdd number that Task.day is
                // compared with.
                int today = Integer.parseInt(day(0).replace("-", ""));
                // The fallback picks a task by epoch day modulo the task count, so it changes each
                // day.
                Task t = tasks.get((int) (java.time.LocalDate.now().toEpochDay() % tasks.size()));
                // When several tasks match today, the last one kept wins.
                for (Task k : tasks) if (k.day == today) t = k;
                return t.desk + "," + t.hand + "," + t.cpu;
            }
            case "tournament_result": {
                Tournament t = new Tournament();
                // Every result is stored, even a second one for the same day; tournament_check is
                // the only place that reports an earlier one.
                t.login = login; t.day = day(0); t.score = num(q.get("score"), 0);
                tournament.add(t);
                return "1";
            }
            case "tournament_stat_z1":
                try { return zip(tournamentStats(u)); } catch (IOException e) { return "-1"; }
        }
        return "-1";
    }

    /**
     * Pairs two players (the rated queue or a user game): each gets "start,<opponent id>,<1|0>,<opponent login>"
     * in its mcomet inbox, 1 for a, who deals and moves first; their game messages then go by cmd=c to each other.
     */
    private void startGame(User a, User b) {
        queued.remove(a);
        queued.remove(b);
        games.put(a, b);
        post(a.id, "start," + b.id + ",1," + b.login);
        post(b.id, "start," + a.id + ",0," + a.login);
    }

    /**
     * Messages pile up in the recipient's list until a cmd=l poll takes them all.
     */
    private void post(int to, String message) {
        synchronized (inbox) {
            inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
            // notifyAll wakes every waiting poll, and each one rechecks its own id.
            inbox.notifyAll();
        }
    }

    /** A new poll for id (a game is started, or cmd=l): the one waiting, if any, is released with "" and takes nothing. */
    private Object newPoll(int id) {
        synchronized (inbox) {
            // A fresh object is the new token; notifyAll lets an older poll for the same id see
            // that it has been superseded and return "".
            Object p = new Object();
            polls.put(id, p);
            inbox.notifyAll();
            return p;
        }
    }

    private static String day(int back) {
        // ISO yyyy-mm-dd, so substring(0, 7) gives the yyyy-mm month prefix.
        return java.time.LocalDate.now().minusDays(back).toString();
    }

    /** Sum of tournament scores per login for the days accepted by the filter, best first. */
    private List<Map.Entry<String, Integer>> tournamentTop(java.util.function.Predicate<String> days) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // Scores are summed per login; LinkedHashMap keeps first-appearance order, which the
        // stable sort keeps for ties.
        for (Tournament t : tournament) if (days.test(t.day)) m.merge(t.login, t.score, Integer::sum);
        List<Map.Entry<String, Integer>> l = new ArrayList<>(m.entrySet());
        l.sort((x, y) -> y.getValue() - x.getValue());
        // At most 20 entries, highest total first.
        return l.subList(0, Math.min(20, l.size()));
    }

    /** monthly~today~yesterday~userstats, the sections TournamentDialog.refreshList reads. */
    private String tournamentStats(User u) {
        String month = day(0).substring(0, 7), today = day(0), yesterday = day(1);
        // The monthly rows are "login,,today's score,month total;".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : tournamentTop(d -> d.startsWith(month)))
            sb.append(e.getKey()).append(",,").append(score(e.getKey(), today)).append(',').append(e.getValue()).append(';');
        // The today rows are "login,,score,results on all days,0,0,score;".
        sb.append('~');
        for (Map.Entry<String, Integer> e : tournamentTop(today::equals))
            sb.append(e.getKey()).append(",,").append(e.getValue()).append(',').append(games(e.getKey())).append(",0,0,").append(e.getValue()).append(';');
        // The yesterday rows are "login,,score,0,0,0,score;".
        sb.append('~');
        for (Map.Entry<String, Integer> e : tournamentTop(yesterday::equals))
            sb.append(e.getKey()).append(",,").append(e.getValue()).append(",0,0,0,").append(e.getValue()).append(';');
        int total = 0;
        // The total covers every day ever recorded for the user.
        for (Tournament t : tournament) if (t.login.equals(u.login)) total += t.score;
        // The prefix of the previous calendar month, compared against each result's day.
        String lastMonth = java.time.LocalDate.now().minusMonths(1).toString().substring(0, 7);
        int lastMonthScore = 0, monthScore = 0;
        for (Tournament t : tournament)
            if (t.login.equals(u.login)) {
                // The same result can count toward only one of the two months, since the prefixes
                // differ.
                if (t.day.startsWith(lastMonth)) lastMonthScore += t.score;
                if (t.day.startsWith(month)) monthScore += t.score;
            }
        // The fields are the user's rank today, this month and yesterday (0 when outside the top
        // 20), today's score, the month score, the total, the result count, yesterday's score, six
        // zeros and last month's score.
        sb.append('~').append(rank(u.login, today::equals)).append(',').append(rank(u.login, d -> d.startsWith(month))).append(',')
          .append(rank(u.login, yesterday::equals)).append(',').append(score(u.login, today)).append(',').append(monthScore).append(',')
          .append(total).append(',').append(games(u.login)).append(',').append(score(u.login, yesterday)).append(",0,0,0,0,0,0,").append(lastMonthScore);
        return sb.toString();
    }

    private int score(String login, String day) {
        int s = 0;
        // Sums every result the login has for that exact day.
        for (Tournament t : tournament) if (t.login.equals(login) && t.day.equals(day)) s += t.score;
        return s;
    }

    private int games(String login) {
        int n = 0;
        // Counts results across all days, not distinct days.
        for (Tournament t : tournament) if (t.login.equals(login)) n++;
        return n;
    }

    private int rank(String login, java.util.function.Predicate<String> days) {
        List<Map.Entry<String, Integer>> l = tournamentTop(days);
        // The rank is 1-based within the top 20, and 0 when the login is not among them.
        for (int i = 0; i < l.size(); i++) if (l.get(i).getKey().equals(login)) return i + 1;
        return 0;
    }

    // eruditsupport.aspx?e=... (reports a=m / a=w and the version g=v get "": none kept)
    private String support(Map<String, String> q) {
        String e = q.getOrDefault("e", "");
        // Most e values look the user up by u alone; only getnumbersearches also checks p against
        // the stored pass.
        User u = users.get(q.getOrDefault("u", ""));
        try {
            switch (e) {
                case "exp": {
                    // Each comma-separated word gives one "WORD - description" line. An empty w
                    // yields a single empty word, so the reply is "- no description" once trimmed.
                    StringBuilder sb = new StringBuilder();
                    for (String w : q.getOrDefault("w", "").split(","))
                        sb.append(w.toUpperCase()).append(" - ").append(descriptions.getOrDefault(w.toUpperCase(), "no description")).append('\n');
                    return sb.toString().trim();
                }
                case "chat": {
                    // A room is created on first access, even for a read, and a non-empty m is
                    // appended before the room is returned.
                    List<String> room = chat.computeIfAbsent(q.getOrDefault("id", ""), k -> new ArrayList<>());
                    if (!q.getOrDefault("m", "").isEmpty()) room.add(q.get("u") + ": " + q.get("m"));
                    return String.join("\n", room);
                }
                case "getnumbersearches":
                    return u != null && u.pass.equals(q.get("p")) ? "" + u.searches : "-1";
                case "buysearch": {
                    int c = num(q.get("c"), 0);
                    // c may be negative to spend searches; a change that would leave fewer than
                    // zero is refused with "0".
                    if (u == null || u.searches + c < 0) return "0";
                    u.searches += c;
                    return "1";
                }
                case "buyhints": {
                    // c is decrypted, and its first comma-separated field is the number of hints
                    // added.
                    String c = DBUtil.decrypt(q.get("c"));
                    if (u == null || c == null) return "-1";
                    u.hints += num(c.split(",")[0], 0);
                    return "" + u.hints;
                }
                case "dictsearch": return dictSearch(q.getOrDefault("q", ""), q.getOrDefault("u", ""), u);
                case "votelist":
                case "votelistshort": {
                    // A missing a selects action 1.
                    int action = num(q.get("a"), 1);
                    List<String> l = new ArrayList<>();
                    // The fields are word, description, action, author, yes, no, end in ms, and
                    // the author's accepted and rejected counts.
                    for (Suggestion s : suggestions)
                        if (s.action == action && !s.closed())
                            l.add(s.word + "<~>" + s.desc + "<~>" + s.action + "<~>" + s.author + "<~>" + s.yes + "<~>" + s.no
                                    + "<~>" + s.end + "<~>" + authorStat(s.author, true) + "<~>" + authorStat(s.author, false));
                    // An empty list zips to "".
                    return zip(String.join("<|>", l));
                }
                case "votehistorylist": {  // the closed votes, in the vote list's record format
                    List<String> l = new ArrayList<>();
                    for (Suggestion s : suggestions)
                        if (s.closed())
                            l.add(s.word + "<~>" + s.desc + "<~>" + s.action + "<~>" + s.author + "<~>" + s.yes + "<~>" + s.no + "<~>" + s.end);
                    return zip(String.join("<|>", l));
                }
                case "suggestword": {
                    // r is the Base64 of UTF-8 "word<~>desc<~>login<~>pass<~>action"; the -1 limit
                    // keeps trailing empty fields. Fewer than five fields throws, and handle then
                    // answers "-1".
                    String[] f = new String(Base64.getDecoder().decode(q.getOrDefault("r", "")), StandardCharsets.UTF_8).split("<~>", -1);
                    User a = users.get(f[2]);
                    if (a == null || !a.pass.equals(f[3])) return "1,Sign in to suggest words";
                    // The duplicate check is case-insensitive and covers open votes only, so a
                    // word can be suggested again once its vote has closed.
                    for (Suggestion s : suggestions)
                        if (s.word.equalsIgnoreCase(f[0]) && !s.closed()) return "2,The word is already on vote";
                    Suggestion s = new Suggestion();
                    s.word = f[0].trim().toUpperCase(); s.desc = f[1]; s.author = a.login; s.action = num(f[4], 1);
                    s.end = System.currentTimeMillis() + voteTime;
                    suggestions.add(s);
                    // A description for an action 1 word is stored at once, before any vote, and
                    // never replaces an existing one.
                    if (s.action == 1 && !s.desc.trim().isEmpty()) descriptions.putIfAbsent(s.word, s.desc.trim());
                    return "0,The word is sent to vote";
                }
                case "uservotestat":
                    return authorStat(q.getOrDefault("u", ""), true) + "," + authorStat(q.getOrDefault("u", ""), false);
                case "vote":
                    // voters.add is tested last, so a user's repeat vote falls through to any
                    // other open suggestion for the same word.
                    for (Suggestion s : suggestions)
                        if (u != null && s.word.equalsIgnoreCase(q.get("w")) && !s.closed() && s.voters.add(u.login)) {
                            // A v of 1 counts as yes, and any other value counts as no.
                            if (num(q.get("v"), 0) == 1) s.yes++; else s.no++;
                            return "1";
                        }
                    return "0";
                case "wordrecord1": return submitRecords(DBUtil.decrypt(q.get("w")), u);
                case "wordrecordlist1": {
                    List<String> l = new ArrayList<>();
                    // Each record is written as user<~>type<~>value<~>word<~>time, in ranking
                    // order.
                    for (Record r : sortedRecords()) l.add(r.user + "<~>" + r.type + "<~>" + r.value + "<~>" + r.word + "<~>" + r.time);
                    return zip(String.join("<|>", l));
                }
                case "getdescription": {
                    String w = q.getOrDefault("w", "").trim().toUpperCase(), d = descriptions.get(w);
                    // Newlines become <br>, and an unknown word gives "".
                    return d == null ? "" : zip(w + "<~>" + d.replace("\n", "<br>"));
                }
            }
        } catch (IOException ex) {
            return "-1";
        }
        // Any other e value, including the reports and the version query, gets "".
        return "";
    }

    /** Suggestions of the author closed as accepted (true) or rejected (false). */
    private int authorStat(String author, boolean accepted) {
        int n = 0;
        // Accepted means yes > no strictly, so a tie counts as rejected.
        for (Suggestion s : suggestions)
            if (s.author.equals(author) && s.closed() && (s.yes > s.no) == accepted) n++;
        return n;
    }

    /** Element 0 is the count; then word<~>description for each known word matching q ('?'/'_' one letter, '*'/'%' any). */
    private String dictSearch(String pattern, String login, User u) throws IOException {
        // The errors are checked in this order: an empty pattern gives "-1", an unknown login
        // other than guest_user gives "-3", and no searches left gives "-2". A guest is not
        // limited.
        if (pattern.trim().isEmpty()) return "-1";
        if (u == null && !"guest_user".equals(login)) return "-3";
        if (u != null && u.searches <= 0) return "-2";
        // Characters other than letters and wildcards are dropped, then "?" and "_" become "." and
        // "*" and "%" become ".*"; "c?t*" becomes "C.T.*". String.matches then requires the whole
        // key to match.
        String re = pattern.trim().toUpperCase().replaceAll("[^A-Z?_*%]", "").replaceAll("[?_]", ".").replaceAll("[*%]", ".*");
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, String> d : descriptions.entrySet())
            if (d.getKey().matches(re)) l.add(d.getKey() + "<~>" + d.getValue());
        // The count placed first is the number of matches, without itself.
        l.add(0, "" + l.size());
        return zip(String.join("<|>", l));
    }

    /**
     * wordrecord1: the decrypted text holds records "type<~>value<~>word" joined by "<|>"; each is stored for the
     * user and the reply is the rank of each within its type, every one followed by ','.
     */
    private String submitRecords(String text, User u) {
        if (u == null || text == null) return "-1";
        List<Record> added = new ArrayList<>();
        for (String item : text.split("<\\|>")) {
            String[] f = item.split("<~>", -1);
            // Items with fewer than three fields, or with a type outside 0 to 19, are skipped
            // without notice.
            if (f.length < 3 || num(f[0], -1) < 0 || num(f[0], -1) >= 20) continue;
            Record r = new Record();
            r.user = u.login; r.type = num(f[0], 0); r.value = num(f[1], 0); r.word = f[2];
            records.add(r);
            added.add(r);
        }
        List<Record> sorted = sortedRecords();
        StringBuilder sb = new StringBuilder();
        for (Record r : added) {
            int rank = 1;
            // The rank is 1 plus the same-type records ahead of this one; the stable sort puts
            // earlier submissions first on equal values. With type 0 values 50 and 40 stored, a
            // new 45 gets rank 2.
            for (Record o : sorted) {
                if (o == r) break;
                if (o.type == r.type) rank++;
            }
            sb.append(rank).append(',');
        }
        return sb.toString();
    }

    /** By type, best first (type 3, fewest turns to win, lowest first). */
    private List<Record> sortedRecords() {
        List<Record> l = new ArrayList<>(records);
        // Types ascend; within type 3 lower values come first, and within every other type higher
        // values come first.
        l.sort((a, b) -> a.type != b.type ? a.type - b.type : a.type == 3 ? a.value - b.value : b.value - a.value);
        return l;
    }

    /**
     * mcomet.ashx: cmd=c&to=<id>&message=<Base64> queues a message (chat text, or a Connector message of a
     * game) for user id <to>; cmd=l&id=<id> waits up to
     * 25 s for messages to <id> and returns them one a line (or "" when none came, or a newer poll of <id> came:
     * one left waiting by a client gone takes nothing from the next game).
     */
    private String comet(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        if (cmd.equals("c")) {
            // A missing to posts to id 0; the message is queued exactly as sent, still in Base64.
            post(num(q.get("to"), 0), q.getOrDefault("message", ""));
            return "1";
        }
        if (cmd.equals("l")) {
            int id = num(q.get("id"), 0);
            // The deadline is fixed once, so spurious wakeups and notifications meant for other
            // ids do not extend it.
            long end = System.currentTimeMillis() + 25000;
            // Registering the poll first supersedes any older poll still waiting for the same id.
            Object me = newPoll(id);
            synchronized (inbox) {
                List<String> box;
                // The loop rechecks after each wake, because notifyAll also fires for other ids
                // and for new polls.
                while ((box = inbox.get(id)) == null || box.isEmpty() || polls.get(id) != me) {
                    long left = end - System.currentTimeMillis();
                    // A superseded poll or one that has run out of time returns "" and leaves any
                    // messages for the next poll.
                    if (left <= 0 || polls.get(id) != me) return "";
                    // wait releases the inbox monitor, so post and newPoll can run while this poll
                    // waits.
                    try { inbox.wait(left); } catch (InterruptedException e) { return ""; }
                }
                // Every pending message is returned at once, one per line, and the list is
                // cleared.
                String res = String.join("\n", box);
                box.clear();
                return res;
            }
        }
        // Any cmd other than c or l gets "".
        return "";
    }
}
