// Stand-in for Twitter's OAuth 1.0a sign-in and account/verify_credentials (api.twitter.com): a plain in-process HTTP
// server on 127.0.0.1 that twitter4j reaches through its own twitter4j.* system properties, set by start().
package twitterstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterStandIn {
    /** A Twitter account: id, screen name and name. */
    public static final class Account {
        public final long id;
        public final String screenName;
        public final String name;

        public Account(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    private static String baseUrl;
    private static volatile Account signedIn;
    /** request token -> callback, then verifier and the account that authorized it. */
    private static final Map<String, String> callbacks = new HashMap<String, String>();
    private static final Map<String, String> verifiers = new HashMap<String, String>();
    private static final Map<String, Account> authorized = new HashMap<String, Account>();
    /** access token -> account. */
    private static final Map<String, Account> accessTokens = new HashMap<String, Account>();

    /** Starts the server once per process and points twitter4j at it; answers its base URL. */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                try {
                    handle(ex);
                } catch (RuntimeException e) {
                    send(ex, 500, e.toString());
                }
            });
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", baseUrl + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl + "oauth/access_token");
            System.setProperty("twitter4j.oauth.authenticationURL", baseUrl + "oauth/authenticate");
            System.setProperty("twitter4j.restBaseURL", baseUrl + "1.1/");
        }
        return baseUrl;
    }

    /** The user signed in on the authorize page (null: the user denies access). */
    public static void signIn(Account account) {
        signedIn = account;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> oauth = oauthParams(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        oauth.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String token = oauth.get("oauth_token");
        Account user = accessTokens.get(token);
        // Any request with a consumer key gets a token: unlike Twitter, no OAuth signature is
        // checked here or at any later step.
        if (path.equals("/oauth/request_token") && oauth.get("oauth_consumer_key") != null) {
            String requestToken = UUID.randomUUID().toString();
            callbacks.put(requestToken, oauth.get("oauth_callback"));
            send(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(query.get("oauth_token"))) {
            String requestToken = query.get("oauth_token");
            String callback = callbacks.get(requestToken) + (callbacks.get(requestToken).contains("?") ? "&" : "?");
            // Redirects at once to the callback, where Twitter shows a sign-in page; signIn()
            // stands in for what the user does there.
            if (signedIn == null) {
                callback += "denied=" + requestToken;
            } else {
                String verifier = UUID.randomUUID().toString();
                verifiers.put(requestToken, verifier);
                authorized.put(requestToken, signedIn);
                callback += "oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
            }
            ex.getResponseHeaders().set("Location", callback);
            send(ex, 302, "");
        } else if (path.equals("/oauth/access_token") && token != null && verifiers.containsKey(token)
                && verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
            Account account = authorized.remove(token);
            verifiers.remove(token);
            callbacks.remove(token);
            String accessToken = account.id + "-" + UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(accessToken, account);
            send(ex, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + account.id
                    + "&screen_name=" + account.screenName);
        } else if (user == null) {
            send(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.equals("/1.1/account/verify_credentials.json")) {
            send(ex, 200, userJson(user));
        } else {
            send(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    /**
     * Twitter's user object carries many more fields; this one has only id, id_str, screen_name
     * and name.
     */
    private static String userJson(Account account) {
        return "{\"id\":" + account.id + ",\"id_str\":\"" + account.id + "\",\"screen_name\":" + quote(account.screenName)
                + ",\"name\":" + quote(account.name) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static Map<String, String> oauthParams(String header) {
        Map<String, String> params = new HashMap<String, String>();
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
