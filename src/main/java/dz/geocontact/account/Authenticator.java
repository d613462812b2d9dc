/*
 * Lets the Android account system add accounts of type "gpcdz.geocontact.pro" and hand out their
 * tokens. Adding an account, updating credentials, or asking for a token that is not stored all
 * answer with an intent that opens LoginActivity. That intent carries the caller's response
 * object, so LoginActivity can report the result itself. A stored token is returned directly
 * without showing any screen.
 */
package dz.geocontact.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The authenticator of the account type "gpcdz.geocontact.pro": an account is added through
 * LoginActivity, and its token is the "Bearer" token that LoginActivity stored.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	/**
	 * LoginActivity creates accounts with this type and stores tokens under TOKEN_TYPE, so both
	 * values must stay equal to what getAuthToken looks up.
	 */
	public static final String ACCOUNT_TYPE = "gpcdz.geocontact.pro";
	public static final String TOKEN_TYPE = "Bearer";
	private final Context context;

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return loginIntent(response);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		// peekAuthToken only reads the token AccountManager already holds, without contacting the
		// server. A null result means no token is stored, and the user is sent to sign in.
		String token = AccountManager.get(context).peekAuthToken(account, TOKEN_TYPE);
		if (token == null) {
			return loginIntent(response);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	private Bundle loginIntent(AccountAuthenticatorResponse response) {
		Intent intent = new Intent(context, LoginActivity.class);
		// The response travels in the intent so that LoginActivity, an
		// AccountAuthenticatorActivity, can deliver its result bundle back to the waiting caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return TOKEN_TYPE;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return loginIntent(response);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Every feature query is answered false, whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
