package com.google.android.apps.uploader.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.googleapps.GoogleLoginCredentialsResult;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;

/**
 * Uses local credential store to authorize google requests.
 *
 */
public class DeviceAuthorizationProvider implements AuthorizationProvider {

	private final Activity context;

	public DeviceAuthorizationProvider(Activity context) {
		this.context = context;
	}

	public void requestCredentials() {
		// The answer comes back under AUTH_REQUEST and should be handed to getAuthContext.
		GoogleLoginServiceHelper.getCredentials(context, AUTH_REQUEST, null, true, "lh2", true);
	}

	/**
	 * Returns null unless resultCode is RESULT_OK and both the account and token extras are
	 * present. Any other result code also gives null.
	 */
	public GoogleAuthContext getAuthContext(int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			String account = data.getStringExtra("authAccount");
			String authToken = data.getStringExtra("authtoken");
			if(authToken != null && account != null) {
				return new GoogleAuthContext(account, authToken);
			}
			break;
		case Activity.RESULT_CANCELED:
			// The user chose not to login
			Log.d("picasa", "Login cancelled: " + data);
			// The error code is only logged, and the method still returns null.
			if (data != null && data.hasExtra("errorCode")) {
				int errorCode = data.getIntExtra(
						"errorCode", 0);

				Log.d("picasa", "Login cancelled with error code: "
						+ errorCode);
			}
			break;
		}

		return null;
	}
	
	/**
	 * Blocking call to get a fresh auth token on a background thread. Blocks until the user responds
	 * to any auth prompts.
	 * 
	 * @param oldAuthToken The old auth token that should be invalidated.
	 * @return A new authToken, or null if its not available.
	 */
	public static String getFreshAuthToken(Context ctx, String oldAuthToken) {
		try {
			GoogleLoginServiceBlockingHelper glsHelper = new GoogleLoginServiceBlockingHelper(ctx);
			// The old token is invalidated before asking again, so the old token is not the one
			// handed back.
			glsHelper.invalidateAuthToken(oldAuthToken);
			
			String account = glsHelper.getAccount(true);
			GoogleLoginCredentialsResult result = glsHelper.getCredentials(account, "lh2", true);
			return (result != null) ?  result.getCredentialsString() : null;
		} catch (GoogleLoginServiceNotFoundException e) {
			// A missing login service is only logged and is reported as null, the same as having
			// no credentials.
			Log.d("picasa", "Couldn't get auth token. GLS not found.", e);
		}
		return null;
	}
}
