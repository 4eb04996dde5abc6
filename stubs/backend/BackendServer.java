/*
 * Stand-in for the game's backend server (the service behind RaveSettings ServerURL). An in-process
 * HTTPS server on 127.0.0.1 that keeps in memory what the SDK sends and answers from it.
 * Wire format: see co.midalor.sdk.system.net.controllers.AbsApiController (header SID, replies
 * {"data": ...} or an HTTP error status with {"error": {"code", "message"}}).
 * The TLS key is read from the file named by javax.net.ssl.trustStore (made by keytool at build).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> PROVIDERS = Arrays.asList("facebook", "twitter", "gplus");

    private final HttpsServer server;

    // uuid -> user, as sent to the SDK (snake_case keys)
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
    // sid -> {user, app, device}
    private final Map<String, Map<String, String>> sessions = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    // "<provider or source>:<account id>" -> user uuid
    private final Map<String, String> links = new HashMap<String, String>();
    // "<provider>:<token or key>" -> account id, as the provider would answer
    private final Map<String, String> providerAccounts = new HashMap<String, String>();
    private final Map<String, List<String>> facebookFriends = new HashMap<String, List<String>>();
    private final Map<String, Map<String, Object>> apps = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, List<String>> recommendations = new HashMap<String, List<String>>();
    private final Map<String, Set<String>> appUsers = new HashMap<String, Set<String>>();
    // app uuid -> key -> leaderboard / achievement
    private final Map<String, Map<String, Map<String, Object>>> leaderboards = new HashMap<String, Map<String, Map<String, Object>>>();
    private final Map<String, Map<String, Map<String, Object>>> achievements = new HashMap<String, Map<String, Map<String, Object>>>();
    // "<app>/<leaderboard key>" -> user uuid -> best score
    private final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();
    // "<app>/<user>" -> unlocked achievement keys
    private final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();
    // user uuid -> contact uuid -> sources
    private final Map<String, Map<String, Set<String>>> contacts = new HashMap<String, Map<String, Set<String>>>();
    // user uuid -> uuids of the users merged into it
    private final Map<String, Set<String>> merged = new HashMap<String, Set<String>>();
    // "<source>:<external request id>" -> gift key held under that request; user uuid -> gift keys
    private final Map<String, String> externalGifts = new HashMap<String, String>();
    private final Map<String, List<String>> gifts = new HashMap<String, List<String>>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();

    /**
     * Listens on 127.0.0.1 at a free port; call start().
     */
    public BackendServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The ServerURL to give the SDK, e.g. https://127.0.0.1:40123.
     */
    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Mounts another service (e.g. the BigFish sign-in stand-in) under its own path.
     */
    public void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    // ---- seeding and reading, for tests and the example

    public synchronized void addApp(String uuid, String name, String description, String iconUrl, String... sampleImageUrls) {
        Map<String, Object> resources = map("icon", iconUrl, "smaple_image_urls", JSON.valueToTree(sampleImageUrls).toString());
        apps.put(uuid, map("id", apps.size() + 1, "uuid", uuid, "name", name, "description", description, "resources", resources));
    }

    /**
     * Recommends the game recommendedUuid (added with addApp) to the players of appUuid.
     */
    public synchronized void addRecommendedGame(String appUuid, String recommendedUuid) {
        list(recommendations, appUuid).add(recommendedUuid);
    }

    public synchronized void addLeaderboard(String appUuid, String key, String name, boolean ascending) {
        inner(leaderboards, appUuid).put(key, map("key", key, "name", name, "is_asc", ascending));
    }

    public synchronized void addAchievement(String appUuid, String key, String name, String description, String imageUrl) {
        inner(achievements, appUuid).put(key, map("key", key, "name", name, "description", description, "image_url", imageUrl));
    }

    /**
     * Tells whose provider account ("facebook", "twitter" key, "gplus") a token is; by default the
     * token itself is taken as the account id (for a Twitter key, the user id it starts with, as
     * Twitter's access tokens do: "<user id>-...").
     */
    public synchronized void addProviderToken(String provider, String token, String accountId) {
        providerAccounts.put(provider + ":" + token, accountId);
    }

    public synchronized void addFacebookFriends(String facebookId, String... friendIds) {
        facebookFriends.put(facebookId, Arrays.asList(friendIds));
    }

    public synchronized Map<String, Object> getUser(String uuid) {
        return users.get(uuid);
    }

    public synchronized List<Map<String, Object>> getUsers() {
        return new ArrayList<Map<String, Object>>(users.values());
    }

    /**
     * The user uuid of each open session, by SID.
     */
    public synchronized Map<String, String> getSessions() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Map<String, String>> e : sessions.entrySet()) {
            result.put(e.getKey(), e.getValue().get("user"));
        }
        return result;
    }

    public synchronized Map<String, Integer> getScores(String appUuid, String key) {
        return new HashMap<String, Integer>(inner(scores, appUuid + "/" + key));
    }

    public synchronized Set<String> getUnlockedAchievements(String appUuid, String userUuid) {
        return set(unlocked, appUuid + "/" + userUuid);
    }

    public synchronized Map<String, Set<String>> getContacts(String userUuid) {
        return inner(contacts, userUuid);
    }

    /**
     * Makes contactUuid a contact of userUuid from a source ("facebook", "contacts", ...).
     */
    public synchronized void addContact(String userUuid, String contactUuid, String source) {
        set(inner(contacts, userUuid), contactUuid).add(source);
    }

    /**
     * A gift sent through an external request (e.g. a Facebook app request), held under the
     * request's id until a user detaches it.
     */
    public synchronized void addExternalGift(String source, String externalId, String giftKey) {
        externalGifts.put(source + ":" + externalId, giftKey);
    }

    public synchronized List<String> getGifts(String userUuid) {
        return new ArrayList<String>(list(gifts, userUuid));
    }

    public synchronized Set<String> getMergedUsers(String userUuid) {
        return set(merged, userUuid);
    }

    public synchronized List<Map<String, Object>> getPosts() {
        return posts;
    }

    // ---- HTTP

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One request as the endpoints see it.
     */
    private static class Call {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, Object> body;
        String sid;
        Map<String, String> session;
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange exchange) {
        int status = 200;
        Object reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    call.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            InputStream in = exchange.getRequestBody();
            byte[] bytes = in.readAllBytes();
            call.body = bytes.length == 0 ? new HashMap<String, Object>() : JSON.readValue(bytes, Map.class);
            call.sid = exchange.getRequestHeaders().getFirst("SID");
            synchronized (this) {
                reply = map("data", route(call));
            }
        } catch (Failure f) {
            status = f.code;
            reply = map("error", map("code", f.code, "message", f.getMessage()));
        } catch (Exception e) {
            status = 500;
            reply = map("error", map("code", 500, "message", String.valueOf(e)));
        }
        try {
            byte[] out = JSON.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private Object route(Call c) throws Failure {
        String first = c.path[0];
        if (first.equals("auth")) {
            return auth(c);
        }
        if (c.path.length == 3 && c.path[1].equals("email") && c.path[2].equals("verify")) {
            return verifyEmail(first, c.query.get("email"));
        }
        if (first.equals("me")) {
            requireSession(c);
            return me(c, c.session.get("user"), c.session.get("app"));
        }
        if (first.equals("common") && c.path.length == 2 && c.path[1].equals("recommendations")) {
            return recommendedGames(c.query.get("app_uuid"), c.query);
        }
        if (first.equals("config") && c.path.length == 2) {
            throw new Failure(411, "No config bundle for this application");
        }
        if (first.equals("users")) {
            requireSession(c);
            return usersApi(c);
        }
        throw new Failure(404, "No such endpoint: " + c.method + " /" + join(c.path));
    }

    private void requireSession(Call c) throws Failure {
        c.session = c.sid == null ? null : sessions.get(c.sid);
        if (c.session == null) {
            throw new Failure(401, "The session is not valid");
        }
    }

    // ---- auth

    @SuppressWarnings("unchecked")
    private Object auth(Call c) throws Failure {
        String what = c.path.length > 1 ? c.path[1] : "";
        String provider = c.path.length > 2 ? c.path[2] : null;
        Map<String, Object> app = obj(c.body.get("app"));
        Map<String, Object> device = obj(c.body.get("device"));
        Map<String, Object> sent = obj(c.body.get("user"));
        if (what.equals("sessions") && c.method.equals("DELETE")) {
            sessions.remove(c.sid);
            return map();
        }
        if (what.equals("device") && c.method.equals("POST")) {
            requireSession(c);
            set(devices, c.session.get("user")).add((String) c.body.get("identifier"));
            return c.body;
        }
        if (what.equals("register") && c.method.equals("POST")) {
            String uuid = (String) sent.get("uuid");
            if (uuid == null || users.containsKey(uuid)) {
                throw new Failure(409, "A user with this uuid already exists");
            }
            checkUnique(null, "username", sent.get("username"));
            checkUnique(null, "email", sent.get("email"));
            String account = provider == null ? null : providerAccount(provider, obj(c.body.get(provider)));
            String source = (String) c.body.get("source");
            String thirdParty = source == null ? null : thirdPartyAccount(obj(c.body.get(source)));
            checkFree(provider, account, null);
            checkFree(source, thirdParty, null);
            Map<String, Object> user = map("uuid", uuid);
            for (String field : Arrays.asList("username", "display_name", "name", "email", "birthdate", "gender")) {
                if (sent.get(field) != null) {
                    user.put(field, sent.get(field));
                }
            }
            if (user.get("username") == null) {
                // as the service does, a guest gets a username of its own that leaves it anonymous
                user.put("username", "guest" + uuid);
                user.put("username_state", "anonymous");
            }
            users.put(uuid, user);
            link(user, provider, account);
            link(user, source, thirdParty);
            updateState(user);
            set(devices, uuid).add((String) device.get("identifier"));
            set(appUsers, (String) app.get("uuid")).add(uuid);
            return user;
        }
        if (what.equals("sessions") && c.method.equals("POST")) {
            Map<String, Object> user;
            String source = (String) c.body.get("source");
            if (provider != null || source != null) {
                String key = provider != null ? provider : source;
                String account = provider != null ? providerAccount(provider, obj(c.body.get(provider))) : thirdPartyAccount(obj(c.body.get(source)));
                user = users.get(links.get(key + ":" + account));
                if (user == null) {
                    throw new Failure(404, "No user is connected to this " + key + " account");
                }
                set(devices, (String) user.get("uuid")).add((String) device.get("identifier"));
            } else {
                user = sent.get("uuid") != null ? users.get(sent.get("uuid")) : findUser("username", sent.get("username"));
                if (user == null || sent.get("username") != null && !sent.get("username").equals(user.get("username"))) {
                    throw new Failure(401, "Unknown user or username");
                }
                if (!set(devices, (String) user.get("uuid")).contains(device.get("identifier"))) {
                    throw new Failure(403, "The device is unknown for this user");
                }
            }
            Map<String, Object> mergeUser = obj(c.body.get("merge_user"));
            if (mergeUser.get("uuid") != null && users.containsKey(mergeUser.get("uuid"))) {
                merge((String) mergeUser.get("uuid"), (String) user.get("uuid"));
            }
            String sid = UUID.randomUUID().toString().replace("-", "");
            String userUuid = (String) user.get("uuid");
            Map<String, String> session = new HashMap<String, String>();
            session.put("user", userUuid);
            session.put("app", (String) app.get("uuid"));
            session.put("device", (String) device.get("identifier"));
            sessions.put(sid, session);
            set(appUsers, (String) app.get("uuid")).add(userUuid);
            return map("sid", sid, "user", user);
        }
        throw new Failure(404, "No such endpoint: " + c.method + " /" + join(c.path));
    }

    // ---- me

    @SuppressWarnings("unchecked")
    private Object me(Call c, String uuid, String app) throws Failure {
        Map<String, Object> user = users.get(uuid);
        String[] p = c.path;
        String m = c.method;
        String second = p.length > 1 ? p[1] : "";
        if (p.length == 1) {
            if (m.equals("PUT")) {
                checkUnique(uuid, "username", c.body.get("username"));
                checkUnique(uuid, "email", c.body.get("email"));
                if (c.body.get("username") != null && !c.body.get("username").equals(user.get("username"))) {
                    user.put("username_state", "set");
                }
                for (String field : Arrays.asList("username", "display_name", "name", "email", "birthdate", "gender", "p_image_url")) {
                    if (c.body.get(field) != null) {
                        user.put(field, c.body.get(field));
                    }
                }
                updateState(user);
            }
            return user;
        }
        if (second.equals("merge") && m.equals("POST")) {
            for (String key : c.body.keySet()) {
                Map<String, Object> credentials = obj(c.body.get(key));
                String account = PROVIDERS.contains(key) ? providerAccount(key, credentials) : thirdPartyAccount(credentials);
                String target = links.get(key + ":" + account);
                if (target == null) {
                    throw new Failure(404, "No user is connected to this " + key + " account");
                }
                if (target.equals(uuid) || set(merged, target).contains(uuid)) {
                    throw new Failure(459, "The users are already merged");
                }
                merge(uuid, target);
                return map("user", users.get(target));
            }
            throw new Failure(400, "Nothing to merge with");
        }
        if (second.equals("application")) {
            return application(c, user, app);
        }
        if (second.equals("contacts")) {
            if (m.equals("POST") && p.length == 3 && p[2].equals("emails")) {
                addContacts(uuid, "contacts", (List<String>) c.body.get("emails"));
                return map();
            }
            if (m.equals("POST")) {
                String source = (String) c.body.get("source");
                List<String> ids = (List<String>) c.body.get("ids");
                // Facebook without ids: the backend adds the friends of the player's linked account
                addContacts(uuid, source, ids == null && "facebook".equals(source) ? friendsOf((String) user.get("fb_uid")) : ids);
                return map();
            }
            if (m.equals("DELETE") && p.length > 2) {
                inner(contacts, uuid).remove(p[2]);
                return map();
            }
            return map("contacts", contactList(uuid, null));
        }
        if (second.equals("gifts") && p.length == 3 && p[2].equals("detach") && m.equals("POST")) {
            String gift = externalGifts.remove(c.body.get("source") + ":" + c.body.get("external_id"));
            if (gift == null) {
                throw new Failure(404, "No gift is held under this request");
            }
            list(gifts, uuid).add(gift);
            return map("gift", gift);
        }
        if (second.equals("identities")) {
            List<String> ids = new ArrayList<String>(Collections.singletonList(uuid));
            ids.addAll(set(merged, uuid));
            return ids;
        }
        if (second.equals("token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(token, uuid);
            return map("token", token);
        }
        if (second.equals("profile_image") && m.equals("POST")) {
            user.put("p_image_url", c.body.get("image"));
            user.put("p_image_source", "gg");
            return user;
        }
        if (p.length == 3 && (p[2].equals("messages") || p[2].equals("brags"))) {
            posts.add(map("user", uuid, "target", second + "/" + p[2], "message", c.body.get("message"), "image", c.body.get("image")));
            return map();
        }
        if (p.length == 3 && second.equals("facebook") && p[2].equals("contacts")) {
            addContacts(uuid, "facebook", friendsOf(providerAccount("facebook", c.body)));
            return contactList(uuid, "facebook");
        }
        if (p.length == 2) {
            // a provider or third-party link: facebook, twitter, gplus or a source like bigfishgames
            String account = PROVIDERS.contains(second) || second.equals(user.get("third_party_source")) ? (String) user.get(linkField(second)) : null;
            if (m.equals("POST")) {
                Map<String, Object> credentials = obj(c.body.get(second));
                String newAccount = PROVIDERS.contains(second) ? providerAccount(second, credentials) : thirdPartyAccount(credentials);
                if (account != null && !account.equals(newAccount)) {
                    throw new Failure(445, "This user is already connected to another " + second + " account");
                }
                String owner = links.get(second + ":" + newAccount);
                if (owner != null && !owner.equals(uuid)) {
                    if (!Boolean.TRUE.equals(c.body.get("force"))) {
                        throw new Failure(442, "This " + second + " account is connected to another user");
                    }
                    unlink(users.get(owner), second);
                }
                link(user, second, newAccount);
                updateState(user);
            } else if (m.equals("DELETE")) {
                unlink(user, second);
                return user;
            }
            boolean connected = m.equals("POST") || account != null;
            return map(second, map("connected", connected), "user", user);
        }
        throw new Failure(404, "No such endpoint: " + m + " /" + join(p));
    }

    private Object application(Call c, Map<String, Object> user, String app) throws Failure {
        String uuid = (String) user.get("uuid");
        String[] p = c.path;
        String what = p.length > 2 ? p[2] : "";
        if (what.equals("leaderboards")) {
            if (p.length == 3) {
                List<Object> result = new ArrayList<Object>();
                for (String key : inner(leaderboards, app).keySet()) {
                    result.add(leaderboard(app, key, uuid));
                }
                return result;
            }
            String key = p[3];
            if (!inner(leaderboards, app).containsKey(key)) {
                throw new Failure(404, "Unknown leaderboard " + key);
            }
            if (p.length == 5 && p[4].equals("scores")) {
                if (c.method.equals("POST")) {
                    int score = ((Number) obj(c.body.get("leaderboard")).get("score")).intValue();
                    Map<String, Integer> board = inner(scores, app + "/" + key);
                    Integer best = board.get(uuid);
                    if (best == null || (isAscending(app, key) ? score < best : score > best)) {
                        board.put(uuid, score);
                    }
                    return leaderboard(app, key, uuid);
                }
                return scorePage(c, app, key, uuid);
            }
            return leaderboard(app, key, uuid);
        }
        if (what.equals("achievements")) {
            Set<String> mine = set(unlocked, app + "/" + uuid);
            if (p.length == 4) {
                if (!inner(achievements, app).containsKey(p[3])) {
                    throw new Failure(404, "Unknown achievement " + p[3]);
                }
                if (c.method.equals("PUT")) {
                    mine.add(p[3]);
                } else if (c.method.equals("DELETE")) {
                    mine.remove(p[3]);
                }
                return map();
            }
            List<Object> result = new ArrayList<Object>();
            for (Map<String, Object> a : inner(achievements, app).values()) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>(a);
                copy.put("unlocked", mine.contains(a.get("key")));
                result.add(copy);
            }
            return result;
        }
        if (what.equals("contacts")) {
            return map("contacts", contactList(uuid, null, app));
        }
        if (what.equals("recommendations")) {
            return recommendedGames(app, c.query);
        }
        if (what.equals("identities")) {
            List<String> ids = new ArrayList<String>();
            for (String id : identities(uuid)) {
                if (set(appUsers, app).contains(id)) {
                    ids.add(id);
                }
            }
            return ids;
        }
        if (what.equals("users")) {
            String forApp = c.query.containsKey("app_uuid") ? c.query.get("app_uuid") : app;
            List<Object> result = new ArrayList<Object>();
            for (String other : set(appUsers, forApp)) {
                if (!identities(uuid).contains(other) && !("true".equals(c.query.get("non_friends")) && inner(contacts, uuid).containsKey(other))) {
                    result.add(users.get(other));
                }
            }
            Collections.shuffle(result);
            int limit = c.query.containsKey("limit") ? Integer.parseInt(c.query.get("limit")) : result.size();
            return result.subList(0, Math.min(Math.max(limit, 0), result.size()));
        }
        if (what.equals("friends")) {
            return contactList(uuid, null, app);
        }
        throw new Failure(404, "No such endpoint: " + c.method + " /" + join(p));
    }

    private List<Object> recommendedGames(String app, Map<String, String> query) {
        List<Object> result = new ArrayList<Object>();
        for (String recommended : list(recommendations, app)) {
            result.add(apps.get(recommended));
        }
        return page(result, query);
    }

    /**
     * The leaderboard with the user's best score and positions among all players and among the
     * user's contacts.
     */
    private Map<String, Object> leaderboard(String app, String key, String uuid) {
        Map<String, Object> board = new LinkedHashMap<String, Object>(inner(leaderboards, app).get(key));
        Integer best = inner(scores, app + "/" + key).get(uuid);
        board.put("high_score", best);
        if (best != null) {
            board.put("global_position", ranking(app, key, uuid, false).indexOf(uuid) + 1);
            board.put("friends_position", ranking(app, key, uuid, true).indexOf(uuid) + 1);
        }
        return board;
    }

    private boolean isAscending(String app, String key) {
        return Boolean.TRUE.equals(inner(leaderboards, app).get(key).get("is_asc"));
    }

    /**
     * The players of a leaderboard, best first; friends: only the user and the user's contacts.
     */
    private List<String> ranking(String app, String key, String uuid, boolean friends) {
        final Map<String, Integer> board = inner(scores, app + "/" + key);
        final boolean ascending = isAscending(app, key);
        List<String> players = new ArrayList<String>();
        for (String player : board.keySet()) {
            if (!friends || player.equals(uuid) || inner(contacts, uuid).containsKey(player)) {
                players.add(player);
            }
        }
        Collections.sort(players, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return ascending ? board.get(a) - board.get(b) : board.get(b) - board.get(a);
            }
        });
        return players;
    }

    /**
     * A page of scores: by page (1-based), or the page (or the adjacent rows) around a user or
     * around where a score would rank.
     */
    private Object scorePage(Call c, String app, String key, String uuid) {
        Map<String, Integer> board = inner(scores, app + "/" + key);
        List<String> players = ranking(app, key, uuid, "true".equals(c.query.get("friends")));
        int page = intParam(c.query, "page"), size = intParam(c.query, "page_size");
        int adjacent = intParam(c.query, "adjacent"), score = intParam(c.query, "score");
        int from = 0, to = players.size();
        if (page < 1) {
            int at = players.indexOf(c.query.get("user"));
            if (c.query.get("user") == null && score >= 0) {
                at = 0;
                while (at < players.size() && (isAscending(app, key) ? board.get(players.get(at)) <= score : board.get(players.get(at)) >= score)) {
                    at++;
                }
            }
            page = size > 0 ? Math.max(at, 0) / size + 1 : 1;
            if (adjacent > 0) {
                from = Math.max(at - adjacent, 0);
                to = Math.min(at + adjacent + 1, players.size());
            }
        }
        if (adjacent <= 0 && size > 0) {
            from = Math.min((page - 1) * size, players.size());
            to = Math.min(from + size, players.size());
        }
        List<Object> rows = new ArrayList<Object>();
        for (int i = from; i < to; i++) {
            Map<String, Object> player = users.get(players.get(i));
            rows.add(map("user_uuid", player.get("uuid"), "user_display_name", player.get("display_name"),
                    "user_profile_image_url", player.get("p_image_url"), "score", board.get(players.get(i)), "position", i + 1));
        }
        return map("key", key, "score_list", rows, "q_page", page, "q_page_size", adjacent > 0 ? 2 * adjacent + 1 : size);
    }

    // ---- users and the third-party email check

    private Object usersApi(Call c) throws Failure {
        if (c.path.length == 2 && !c.path[1].equals("search")) {
            Map<String, Object> user = users.get(c.path[1]);
            if (user == null) {
                throw new Failure(404, "Unknown user " + c.path[1]);
            }
            return map("user", user);
        }
        if (c.query.get("email") == null || c.query.get("email").isEmpty()) {
            throw new Failure(400, "An email address is required");
        }
        List<Object> result = new ArrayList<Object>();
        for (Map<String, Object> user : users.values()) {
            if (c.query.get("email").equalsIgnoreCase((String) user.get("email"))) {
                result.add(user);
            }
        }
        return result;
    }

    private Object verifyEmail(String source, String email) {
        Map<String, Object> user = findUser("email", email);
        if (user == null) {
            // a user made through the source's own login is known by its link under that email
            user = users.get(links.get(source + ":" + email));
        }
        boolean hasPassword = user != null && source.equals(user.get("third_party_source"));
        return map("exists", user != null, "has_password", hasPassword);
    }

    // ---- helpers

    private String providerAccount(String provider, Map<String, Object> credentials) throws Failure {
        String token = (String) credentials.get(provider.equals("twitter") ? "key" : "token");
        if (token == null) {
            throw new Failure(400, "No " + provider + " credentials");
        }
        String account = providerAccounts.get(provider + ":" + token);
        return account != null ? account : provider.equals("twitter") ? token.split("-")[0] : token;
    }

    /**
     * A third-party account is known by its email when given, else by its user token.
     */
    private static String thirdPartyAccount(Map<String, Object> data) {
        Object id = data.get("email") != null ? data.get("email") : data.get("usertoken");
        return id == null ? null : String.valueOf(id);
    }

    private void checkFree(String key, String account, String uuid) throws Failure {
        String owner = key == null ? null : links.get(key + ":" + account);
        if (owner != null && !owner.equals(uuid)) {
            throw new Failure(442, "This " + key + " account is connected to another user");
        }
    }

    private void checkUnique(String uuid, String field, Object value) throws Failure {
        Map<String, Object> other = findUser(field, value);
        if (other != null && !other.get("uuid").equals(uuid)) {
            throw new Failure(440, "The " + field + " is not unique");
        }
    }

    private Map<String, Object> findUser(String field, Object value) {
        for (Map<String, Object> user : users.values()) {
            if (value != null && value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    private void link(Map<String, Object> user, String key, String account) {
        if (key == null || account == null) {
            return;
        }
        links.put(key + ":" + account, (String) user.get("uuid"));
        user.put(linkField(key), account);
        if (!PROVIDERS.contains(key)) {
            user.put("third_party_source", key);
        }
    }

    private void unlink(Map<String, Object> user, String key) {
        links.remove(key + ":" + user.remove(linkField(key)));
        if (!PROVIDERS.contains(key)) {
            user.remove("third_party_source");
        }
    }

    /**
     * The user field holding the account id of a provider or third-party source.
     */
    private static String linkField(String key) {
        return key.equals("facebook") ? "fb_uid" : key.equals("twitter") ? "tw_uid" : key.equals("gplus") ? "gplus_uid" : "third_party_id";
    }

    /**
     * anonymous: a uuid and a given username; authenticated: connected to a provider or third party;
     * personalized: has a username of its own or an email.
     */
    private static void updateState(Map<String, Object> user) {
        boolean linked = user.get("fb_uid") != null || user.get("tw_uid") != null || user.get("gplus_uid") != null || user.get("third_party_id") != null;
        boolean ownName = user.get("username") != null && !"anonymous".equals(user.get("username_state"));
        user.put("state", linked ? "authenticated" : ownName || user.get("email") != null ? "personalized" : "anonymous");
        user.put("username_state", ownName ? "set" : "anonymous");
    }

    /**
     * Moves the scores, achievements, contacts and links of one user into another.
     */
    private void merge(String from, String into) {
        if (from.equals(into)) {
            return;
        }
        for (Map.Entry<String, Map<String, Integer>> board : scores.entrySet()) {
            Integer score = board.getValue().remove(from);
            Integer best = board.getValue().get(into);
            String[] appAndKey = board.getKey().split("/", 2);
            if (score != null && (best == null || (isAscending(appAndKey[0], appAndKey[1]) ? score < best : score > best))) {
                board.getValue().put(into, score);
            }
        }
        for (String app : apps.keySet()) {
            set(unlocked, app + "/" + into).addAll(set(unlocked, app + "/" + from));
        }
        inner(contacts, into).putAll(inner(contacts, from));
        inner(contacts, into).remove(into);
        for (Map.Entry<String, String> l : links.entrySet()) {
            if (l.getValue().equals(from)) {
                l.setValue(into);
            }
        }
        for (Set<String> players : appUsers.values()) {
            if (players.contains(from)) {
                players.add(into);
            }
        }
        set(merged, into).add(from);
        set(merged, into).addAll(set(merged, from));
    }

    private Set<String> identities(String uuid) {
        Set<String> ids = new LinkedHashSet<String>(Collections.singletonList(uuid));
        ids.addAll(set(merged, uuid));
        return ids;
    }

    /**
     * Adds the users behind external ids (Facebook ids; emails for the phone book) as contacts.
     */
    private void addContacts(String uuid, String source, List<String> ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            String contact = source.equals("contacts") ? (findUser("email", id) == null ? null : (String) findUser("email", id).get("uuid")) : links.get(source + ":" + id);
            if (contact != null && !contact.equals(uuid)) {
                set(inner(contacts, uuid), contact).add(source);
            }
        }
    }

    /**
     * The Facebook ids of a Facebook account's friends.
     */
    private List<String> friendsOf(String account) {
        List<String> friends = facebookFriends.get(account);
        return friends == null ? new ArrayList<String>() : friends;
    }

    private List<Object> contactList(String uuid, String source) {
        return contactList(uuid, source, null);
    }

    /**
     * The user's contacts as { "user", "source": [...] }, optionally only from a source or only
     * those who played an app.
     */
    private List<Object> contactList(String uuid, String source, String app) {
        List<Object> result = new ArrayList<Object>();
        for (Map.Entry<String, Set<String>> contact : inner(contacts, uuid).entrySet()) {
            if ((source == null || contact.getValue().contains(source)) && (app == null || set(appUsers, app).contains(contact.getKey()))) {
                result.add(map("user", users.get(contact.getKey()), "source", new ArrayList<String>(contact.getValue())));
            }
        }
        return result;
    }

    private static List<Object> page(List<Object> items, Map<String, String> query) {
        int offset = Math.min(Math.max(intParam(query, "offset"), 0), items.size());
        int limit = intParam(query, "limit");
        return items.subList(offset, limit < 0 ? items.size() : Math.min(offset + limit, items.size()));
    }

    private static int intParam(Map<String, String> query, String name) {
        return query.containsKey(name) ? Integer.parseInt(query.get(name)) : -1;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static <V> Map<String, V> inner(Map<String, Map<String, V>> outer, String key) {
        Map<String, V> value = outer.get(key);
        if (value == null) {
            outer.put(key, value = new LinkedHashMap<String, V>());
        }
        return value;
    }

    private static Set<String> set(Map<String, Set<String>> outer, String key) {
        Set<String> value = outer.get(key);
        if (value == null) {
            outer.put(key, value = new LinkedHashSet<String>());
        }
        return value;
    }

    private static List<String> list(Map<String, List<String>> outer, String key) {
        List<String> value = outer.get(key);
        if (value == null) {
            outer.put(key, value = new ArrayList<String>());
        }
        return value;
    }

    private static String join(String[] parts) {
        return String.join("/", parts);
    }
}
