/*
 * Obtains and refreshes login credentials for the service named by SERVICE. requestCredentials
 * starts a credential request on behalf of the settings activity, using the AUTH_REQUEST request
 * code. refreshAuthToken blocks instead: it invalidates the stored token, looks up the account,
 * fetches fresh credentials and stores the new token. If the login service is missing, the token
 * and username are both cleared.
 */
package com.google.android.apps.uploader.picasa;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.SettingsActivity;
import com.google.android.googleapps.GoogleLoginCredentialsResult;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;

public class PicasaAuthorizationProvider extends AuthorizationProvider {
    private static final String SERVICE = "lh2";

    public PicasaAuthorizationProvider(Context context) {
        super(context);
    }

    @Override
    public void requestCredentials(SettingsActivity settingsActivity) {
        GoogleLoginServiceHelper.getCredentials(settingsActivity, AUTH_REQUEST, null, true, SERVICE,
            true);
    }

    @Override
    public void refreshAuthToken() {
        Log.d("MediaUploader", "refreshing Picasa authToken");
        // The blocking helper's calls wait for their answers, so this method returns only once the
        // new token is stored or cleared.
        try {
            GoogleLoginServiceBlockingHelper glsbh = new GoogleLoginServiceBlockingHelper(context);
            // The current token is invalidated first, so the following getCredentials call cannot
            // return the same token again.
            glsbh.invalidateAuthToken(getAuthToken());
            String account = glsbh.getAccount(true);
            GoogleLoginCredentialsResult newCreds =
                    glsbh.getCredentials(account, SERVICE, false);
            Log.d("MediaUploader", "result " + newCreds.getAccount());
            setAuthToken(newCreds.getCredentialsString());
        } catch (GoogleLoginServiceNotFoundException e) {
            Log.w("MediaUploader", "Google Login Service not found", e);
            // Both values are cleared together, so the provider holds neither a token nor a
            // username.
            setAuthToken(null);
            setUsername(null);
        }
    }
}
