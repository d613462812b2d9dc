package dz.geocontact;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import dz.geocontact.util.GeoContactUtil;
import server.Server;

/**
 * Test fixture: the replacement server on 127.0.0.1 with the app's host address setting pointed
 * at it, a signed-in account, and a way to run code off the main thread as a device does.
 */
public final class TestServer {

	private TestServer() {
	}

	/** Starts the server with the sample data and points geocontact_host_address at it. */
	public static Server start() throws Exception {
		Server server = Server.start(0, Server.DEFAULT_DATA);
		GeoContactUtil.HOST_ADDRESS_PREF.set("http://127.0.0.1:" + server.port());
		// GeoContactUtil keeps the token of the first request until a sign-out; each test's
		// process starts without one.
		GeoContactUtil.forgetAuthToken();
		return server;
	}

	/** Signs in on the server and adds the account as the login screen does (token and roles). */
	public static Account signIn(Server server, String username, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("username", username).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply;
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			reply = new JSONObject(s.next());
		}
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(username, "gpcdz.geocontact.pro");
		manager.addAccountExplicitly(account, null, null);
		manager.setAuthToken(account, "Bearer", reply.getString("access_token"));
		manager.setUserData(account, "ROLES", reply.getJSONArray("roles").toString());
		return account;
	}

	/** Runs the job on a background thread while the main looper delivers, and returns its result. */
	public static <T> T inBackground(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Thread thread = new Thread(task);
		thread.start();
		for (int i = 0; i < 3000 && thread.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}

	/** Lets the main looper deliver the answers of requests made on it, until done says so. */
	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 3000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
