package co.midalor.sdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendServer;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in and the SDK against it, logged in as a guest; destroys both after.
 * Shared helpers of the tests: waits by idling the main looper, listeners, other players.
 */
public class SdkRule extends ExternalResource {
	public static final String APP = "0123456789abcdef0123456789abcdef";
	public BackendServer server;

	@Override
	protected void before() throws Throwable {
		server = new BackendServer();
		server.start();
		beforeInit();
		init();
	}

	/** Runs before the SDK starts, e.g. to add login providers. */
	protected void beforeInit() {
	}

	/** Starts the SDK from a plist; a test that starts it its own way overrides this. */
	protected void init() throws Exception {
		call(l -> MidaLor.initializeRaveWithConfig(context(),
				plist(RaveSettings.General.ApplicationID, APP, RaveSettings.General.ServerURL, server.getUrl()), l));
	}

	/** A plist of the given keys and values. */
	public static InputStream plist(String... settings) {
		StringBuilder plist = new StringBuilder("<plist version=\"1.0\"><dict>");
		for (int i = 0; i < settings.length; i += 2) {
			plist.append("<key>").append(settings[i]).append("</key><string>").append(settings[i + 1]).append("</string>");
		}
		return new ByteArrayInputStream(plist.append("</dict></plist>").toString().getBytes());
	}

	@Override
	protected void after() {
		try {
			Method destroy = MidaLor.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		server.stop();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static String me() {
		return MidaLor.getManager().getLoginManager().getCachedRaveID();
	}

	/** Idles the main looper until the condition holds (10 s at most), then once more. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(5);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the call with a completion listener and waits for it; an error is thrown. */
	public static void call(Consumer<RaveCompletionListener> call) throws Exception {
		Got<Object> got = new Got<Object>();
		call.accept(e -> got.set(null, e));
		got.await();
	}

	/** The error a call with a completion listener ends with. */
	public static RaveException failure(Consumer<RaveCompletionListener> call) throws Exception {
		Got<Object> got = new Got<Object>();
		call.accept(e -> got.set(null, e));
		waitFor(() -> got.called);
		return got.error;
	}

	/** What a listener was handed. */
	public static class Got<T> {
		public volatile T value;
		public volatile RaveException error;
		volatile boolean called;

		public void set(T value, RaveException error) {
			this.value = value;
			this.error = error;
			called = true;
		}

		/** Waits for the answer and gives its value, also when an error came with it. */
		public T awaitValue() throws Exception {
			waitFor(() -> called);
			return value;
		}

		public T await() throws Exception {
			awaitValue();
			if (error != null) {
				throw error;
			}
			return value;
		}
	}

	/**
	 * Registers another player (extra: more members of the register body) on the backend and opens
	 * a session for it; returns the session id.
	 */
	public String addUser(String uuid, String email, String app, String extra) throws Exception {
		String from = "\"device\":{\"identifier\":\"" + uuid + "\"},\"app\":{\"uuid\":\"" + app + "\"}";
		send(null, "POST", "/auth/register", "{\"user\":{\"uuid\":\"" + uuid + "\",\"email\":\"" + email + "\",\"display_name\":\""
				+ email.split("@")[0] + "\"}," + from + extra + "}");
		return send(null, "POST", "/auth/sessions", "{\"user\":{\"uuid\":\"" + uuid + "\"}," + from + "}").getString("sid");
	}

	/** A backend call made by another player; returns the reply's data. */
	public JSONObject send(String sid, String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (sid != null) {
			c.setRequestProperty("SID", sid);
		}
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
		}
	}
}
