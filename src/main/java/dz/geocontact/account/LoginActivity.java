/*
 * Signs the user in from a form. onLogin sends the trimmed username and the password as JSON to
 * the login URL. A 200 reply carrying a token leads to addAccount, which registers the account
 * locally, stores the token and roles, enables sync and returns the result to the account system
 * before closing. Refusals and failures only write a message into the error view and leave the
 * form open.
 */
package dz.geocontact.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import dz.geocontact.R;
import dz.geocontact.sync.SyncPlugin;
import dz.geocontact.util.ConstantsUtil;
import dz.geocontact.util.GeoContactUtil;
import dz.geocontact.volley.Response;
import dz.geocontact.volley.VolleyError;
import dz.geocontact.volley.toolbox.JsonObjectRequest;

/**
 * Signs the user in on the server and adds the account with its token and roles.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	private EditText username;
	private EditText password;
	private TextView error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		error = (TextView) findViewById(R.id.error);
	}

	/**
	 * This is public and takes a View so it can serve as a click handler. The name is trimmed
	 * before it is sent and reused as the account name; the password is sent exactly as typed.
	 */
	public void onLogin(View v) {
		final String name = username.getText().toString().trim();
		JSONObject credentials = new JSONObject();
		try {
			credentials.put("username", name);
			credentials.put("password", password.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		error.setText("");
		GeoContactUtil.addToRequestQueue(new JsonObjectRequest(ConstantsUtil.login(), credentials,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response, int statusCode) {
						// access_token is preferred, then token; when the reply has neither, the
						// result is the empty string.
						String token = response.optString("access_token", response.optString("token"));
						// A 200 reply without a token is treated as a refusal, the same as any
						// other status.
						if (statusCode != 200 || token.isEmpty()) {
							error.setText("Connexion refusée");
							return;
						}
						// Roles are saved as JSON array text under "ROLES", or as "[]" when the
						// reply has none.
						addAccount(name, token, response.optJSONArray("roles") == null ? "[]" : response.optJSONArray("roles").toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						// Only a 401 means bad credentials. Any other failure, including one with
						// no HTTP response at all, is shown as the server being unreachable.
						error.setText(e.networkResponse != null && e.networkResponse.statusCode == 401
								? "Nom d'utilisateur ou mot de passe incorrect" : "Serveur injoignable");
					}
				}));
	}

	private void addAccount(String name, String token, String roles) {
		AccountManager accountManager = AccountManager.get(this);
		Account account = new Account(name, Authenticator.ACCOUNT_TYPE);
		// If the account already exists, addAccountExplicitly does not add it again, but the next
		// lines still replace its token and roles.
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setAuthToken(account, Authenticator.TOKEN_TYPE, token);
		accountManager.setUserData(account, "ROLES", roles);
		SyncPlugin.enableSync();

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		// The bundle is handed to the authenticator response when the activity finishes,
		// completing the request that opened this screen.
		setAccountAuthenticatorResult(result);
		setResult(RESULT_OK);
		finish();
	}
}
