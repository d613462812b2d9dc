/*
 * Robolectric tests of signing in and out against the local test server, which setUp starts fresh
 * and tearDown stops for each test. The login helper fills the login screen, clicks its button and
 * polls the main looper until the screen finishes or shows an error. The first test plays the
 * system account service by hand: it resolves the authenticator service declared for this package,
 * binds it, asks it to add an account and opens the login intent it returns. The sign-out test
 * fills local tables, a file and a preference, then checks that the Déconnexion entry empties them
 * and removes the account.
 */
package dz.geocontact.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.activeandroid.ActiveAndroid;

import java.io.File;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.util.GeoContactUtil;
import net.norlalix.plus.activities.SettingsActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A new server is started before each test and stopped after it, so every test gets its own
	 * port and data.
	 */
	private Server server;
	private AccountManager manager;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		manager = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types the name and password into the login screen, clicks and lets the answer arrive. */
	private static void login(LoginActivity activity, String name, String password) throws Exception {
		((EditText) activity.findViewById(R.id.username)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((ViewGroup) activity.findViewById(R.id.username).getParent()).getChildAt(3).performClick();
		// Success finishes the screen and failure writes into the error view, so either ends the
		// wait; until gives up after 3000 rounds of about 5 ms, and the asserts that follow then
		// fail.
		TestServer.until(() -> activity.isFinishing() || ((TextView) activity.findViewById(R.id.error)).length() > 0);
	}

	@Test
	public void connexionEntryAddsTheAccountThroughTheAuthenticator() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// position returns the row index of the titled entry; this click sends the request to the
		// account manager that the end of the test answers.
		shadowOf(settings.getListView()).performItemClick(position(settings, "Connexion"));

		// What the system's account service does with the request: find the authenticator of the
		// type in the manifest, bind it and ask it to add an account.
		PackageManager pm = settings.getPackageManager();
		Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(settings.getPackageName());
		// get(0) takes the first service in this package answering the authenticator action; with
		// none declared it throws and the test fails.
		ResolveInfo service = pm.queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
		XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(pm, "android.accounts.AccountAuthenticator");
		// These two steps move the parser onto the authenticator element, so the attribute read
		// below comes from it.
		xml.next();
		xml.next();
		String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
		assertEquals("gpcdz.geocontact.pro", type);
		// Robolectric's account manager doesn't read the manifest: it must be told the type.
		shadowOf(manager).addAuthenticator(type);
		// The authenticator's binder checks that its caller holds ACCOUNT_MANAGER before it serves
		// addAccount.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		AuthenticatorService authenticator = Robolectric.setupService(AuthenticatorService.class);
		// Slot 0 gets the first onResult, the login intent from addAccount; slot 1 gets the
		// second, sent once the login succeeds. A third call would overwrite slot 1.
		final Bundle[] results = new Bundle[2];
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle value) {
				// Fills the first empty slot.
				results[results[0] == null ? 0 : 1] = value;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
			}
		};
		// Calls the authenticator through its binder interface, as the system would.
		IAccountAuthenticator.Stub.asInterface(authenticator.onBind(bind))
				.addAccount(response, "gpcdz.geocontact.pro", null, null, new Bundle());
		Intent intent = results[0].getParcelable(AccountManager.KEY_INTENT);

		// The screen is built from the authenticator's intent, so a successful login answers
		// through the response above into results[1].
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		login(activity, "driver", "driver-pass");

		assertEquals("driver", GeoContactUtil.getAccountName());
		// The roles are stored as the JSON array text of the login reply.
		assertEquals("[\"ROLE_USER\",\"ROLE_DELIVERY\"]", GeoContactUtil.getRoles().toString());
		assertTrue(GeoContactUtil.isDelivery());
		assertEquals("driver", results[1].getString(AccountManager.KEY_ACCOUNT_NAME));

		// The account service answers the settings screen's request, which then restarts itself.
		manager.removeAccountExplicitly(GeoContactUtil.getAccount());
		shadowOf(manager).addAccount(new Account("driver", type));
		// Idling delivers the answer to the settings screen on the main thread, after which it
		// finishes and starts a new SettingsActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordOrNoServerIsRefused() throws Exception {
		// One screen is used for both attempts: first a bad password, then a host on port 1, where
		// nothing is expected to listen.
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		TextView error = (TextView) activity.findViewById(R.id.error);
		login(activity, "driver", "wrong");
		assertEquals("Nom d'utilisateur ou mot de passe incorrect", error.getText().toString());

		GeoContactUtil.HOST_ADDRESS_PREF.set("http://127.0.0.1:1");
		login(activity, "driver", "driver-pass");
		assertEquals("Serveur injoignable", error.getText().toString());

		assertFalse(activity.isFinishing());
		// Neither failed attempt may leave an account behind.
		assertEquals(0, manager.getAccountsByType("gpcdz.geocontact.pro").length);
	}

	@Test
	public void deconnexionEntryRemovesTheAccountTheRowsAndTheData() throws Exception {
		Account driver = TestServer.signIn(server, "driver", "driver-pass");
		// start() dropped any cached token, so the token read here must be the one signIn stored.
		assertEquals(manager.peekAuthToken(driver, "Bearer"), GeoContactUtil.getAuthToken());
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		// The tables the sign-out must empty. Each gets one row, and DEFAULT VALUES lets a single
		// statement fit every table whatever its columns.
		String[] tables = { "Entity", "EntityType", "Survey", "Questionnaire", "Event", "GPSStatus", "Client", "Payment" };
		for (String table : tables) {
			db.execSQL("INSERT INTO " + table + " DEFAULT VALUES");
		}
		Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "note.txt");
		assertTrue(file.createNewFile());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("k", "v").commit();

		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		shadowOf(settings.getListView()).performItemClick(position(settings, "Déconnexion"));
		// The Déconnexion click only opens a confirmation; its positive button starts the
		// sign-out, and idling runs what that posts.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, manager.getAccountsByType("gpcdz.geocontact.pro").length);
		for (String table : tables) {
			assertEquals(table, 0, DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), table));
		}
		assertFalse(file.exists());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("k"));
		assertTrue(settings.isFinishing());
		// the next account's requests carry its own token
		Account agent = TestServer.signIn(server, "agent", "agent-pass");
		// The token cached for driver must be gone after the sign-out, or agent's requests would
		// still carry it.
		assertEquals(manager.peekAuthToken(agent, "Bearer"), GeoContactUtil.getAuthToken());
	}

	/**
	 * Returns the index of the first row whose Preference title equals title, or -1 if none does;
	 * every row is cast to Preference.
	 */
	private static int position(SettingsActivity settings, String title) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
				return i;
			}
		}
		return -1;
	}
}
