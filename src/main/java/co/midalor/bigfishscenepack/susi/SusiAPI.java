/*
 * Sends the sign-in service's three requests through one shared instance. Each public method
 * builds an email and password map and hands it to post. post does the HTTP exchange on a new
 * thread, maps the reply with Jackson into the type the call names, and posts delivery to the main
 * looper. Delivery picks the listener cast from the listener's type, so the listener a call passes
 * must match its reply type.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Handler;
import android.os.Looper;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the BigFish sign-in service ("susi"). Each call POSTs a JSON object to
 * {ServerURL}/{call} on a worker thread and hands the parsed reply to its listener on the main
 * thread; the reply is null when the service could not be reached.
 */
public class SusiAPI {
    private static final String TAG = "SusiAPI";

    /**
     * Setting with the service's base address, e.g. "https://susi.example.com/api".
     */
    public static final String ServerURL = RaveSettings.BigFish.SusiURL;

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls get one instance.
     */
    private static SusiAPI instance;
    /**
     * Shared by every request thread for both writing the request and reading the reply.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread started the
     * call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized SusiAPI getInstance() {
        if (instance == null) {
            instance = new SusiAPI();
        }
        return instance;
    }

    public void signIn(String email, String password, SignInListener listener) {
        post("signin", params(email, password), SignInResponse.class, listener);
    }

    /**
     * Creates an account; the reply is that of a sign-in to the new account.
     */
    public void signUp(String email, String password, SignInListener listener) {
        post("signup", params(email, password), SignInResponse.class, listener);
    }

    public void forgotPassword(String email, ForgotPasswordListener listener) {
        // The map still holds a password key with null, which Jackson writes as "password": null
        // by default.
        post("forgotpassword", params(email, null), ForgotPasswordResponse.class, listener);
    }

    private Map<String, String> params(String email, String password) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        return params;
    }

    private void post(final String call, final Map<String, String> params, final Class<?> type, final Object listener) {
        new Thread(new Runnable() {
            public void run() {
                Object response = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(RaveSettings.get(ServerURL) + "/" + call).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    mapper.writeValue(out, params);
                    // For an HTTP error status getInputStream throws, so such replies land in the
                    // catch and the listener gets null, the same as with no connection.
                    InputStream in = connection.getInputStream();
                    response = mapper.readValue(in, type);
                    in.close();
                } catch (Exception e) {
                    RaveLog.e(TAG, "Request " + call + " failed", e);
                }
                // A final copy is needed for the inner Runnable. It stays null after any failure.
                final Object result = response;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Only SignInListener and ForgotPasswordListener are distinguished. Any
                        // other listener type takes the forgot-password cast.
                        if (listener instanceof SignInListener) {
                            ((SignInListener) listener).onResponse((SignInResponse) result);
                        } else {
                            ((ForgotPasswordListener) listener).onResponse((ForgotPasswordResponse) result);
                        }
                    }
                });
            }
        }).start();
    }
}
