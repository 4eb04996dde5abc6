// Stand-in for the BigFish sign-in service ("susi") that SusiAPI talks to: mounted on the backend
// stand-in server with addContext(path, new SusiServer()), SusiAPI.ServerURL pointing at that path.
package susi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts in memory. POST {path}/signin, /signup and /forgotpassword take {"email", "password"}
 * and answer as the service does: {"success", "usertoken", "useremail", "username"} or the field
 * messages "email_login", "pass", "forgotPassword".
 */
public class SusiServer implements HttpHandler {
    private final ObjectMapper mapper = new ObjectMapper();
    /** email -> {password, usertoken, username} */
    private final Map<String, String[]> accounts = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** Emails a password reset was sent to, in order. */
    public final List<String> resetsSent = Collections.synchronizedList(new ArrayList<String>());

    /** Creates an account and returns its token. */
    public String addAccount(String email, String password) {
        String token = UUID.randomUUID().toString();
        accounts.put(email, new String[] { password, token, email.substring(0, email.indexOf('@')) });
        return token;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<?, ?> request = mapper.readValue(exchange.getRequestBody(), Map.class);
        String email = (String) request.get("email");
        String path = exchange.getRequestURI().getPath();
        String[] account = accounts.get(email);
        Map<String, Object> reply = new HashMap<String, Object>();
        if (path.endsWith("/signup")) {
            if (account == null) {
                addAccount(email, (String) request.get("password"));
                account = accounts.get(email);
            } else {
                reply.put("email_login", message("An account with this email already exists"));
                account = null;
            }
        } else if (path.endsWith("/forgotpassword")) {
            if (account != null) {
                resetsSent.add(email);
            } else {
                reply.put("forgotPassword", message("No account with this email"));
            }
        } else if (account == null) {
            reply.put("email_login", message("No account with this email"));
        } else if (!account[0].equals(request.get("password"))) {
            reply.put("pass", message("Wrong password"));
            account = null;
        }
        reply.put("success", account != null);
        if (account != null && !path.endsWith("/forgotpassword")) {
            reply.put("usertoken", account[1]);
            reply.put("useremail", email);
            reply.put("username", account[2]);
        }
        byte[] body = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> message(String text) {
        return Collections.singletonMap("msg", text);
    }
}
