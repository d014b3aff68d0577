package com.google.android.apps.uploader.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.SettingsActivity;
import com.google.android.googleapps.GoogleLoginCredentialsResult;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;

public class YouTubeAuthorizationProvider extends AuthorizationProvider {
    // the type of call we make to the service when trying to get the authToken.
    private static final String SERVICE = "youtube";
    
    /**
     * Token value returned when the Google account has no linked YouTube account. It is treated as
     * no usable token.
     */
    private static final String ACCOUNT_NOT_LINKED = "NoLinkedYouTubeAccount";
    private static final String USER_SERVICE ="YouTubeUser";
    
    private String ytAccount;
    private String ytUsername;
    private String ytAuthToken;
    
    public YouTubeAuthorizationProvider(Context context) {
        super(context);
    }
    
    /**
     * Runs the blocking login helper on a new thread. Except when the link prompt is launched, it
     * always reports through onCredentialsResult on the UI thread. errorCode 1 means no token was
     * found; 0 means the login service is missing.
     */
    @Override
    public void requestCredentials(final SettingsActivity callbackActivity) {
        
        new Thread(
            new Runnable() {
                public void run() {
                    Intent result = new Intent();
                    int resultCode = Activity.RESULT_OK;
                    try {
                        GoogleLoginServiceBlockingHelper loginHelper =
                                new GoogleLoginServiceBlockingHelper(context);

                        // retrieve credentials or ask the user to link their account
                        retrieveCredentials(loginHelper);

                        // check if we are able to retrieve the auth token
                        if (TextUtils.isEmpty(ytAuthToken)) {
                            Log.w("MediaUploader", "could not retrieve a valid authToken");
                            resultCode = Activity.RESULT_CANCELED;
                            result.putExtra("errorCode", 1);

                        } else if (ACCOUNT_NOT_LINKED.equals(ytAuthToken)) {
                            // we have to prompt the user to link the YouTubeAccount
                            Log.d("MediaUploader", "YouTube account not linked");
                            // Reached when the last token obtained was the not-linked value. The
                            // prompt is for ytAccount, the account matched by "@youtube.", which
                            // need not be the account that returned that value.
                            GoogleLoginCredentialsResult credentials =
                                    loginHelper.getCredentials(ytAccount, SERVICE, false);

                            // get the intent to prompt the user or authToken
                            Intent intent = credentials != null
                                    ? credentials.getCredentialsIntent() : null;
                            if (intent != null) {
                                Log.d("MediaUploader", "prompting user");
                                // prompt the user to link their account
                                callbackActivity.startActivityForResult(intent, AUTH_REQUEST);
                                // done here, and the activity will notify us when it's done
                                return; 
                            } else if (credentials != null) {
                                // populate the username and authToken for easier access
                                ytUsername = extractUsername(credentials.getAccount());
                                ytAuthToken = credentials.getCredentialsString();
                            }
                        }

                    } catch (GoogleLoginServiceNotFoundException e) {
                        Log.w("MediaUploader", e);
                        resultCode = Activity.RESULT_CANCELED;
                        result.putExtra("errorCode", 0);
                    }
                    // These extras are set on failure too, when they may be null.
                    Log.d("MediaUploader", "using credentials " + ytUsername);
                    result.putExtra("authAccount", ytUsername);
                    result.putExtra("authtoken", ytAuthToken);
                    
                    final int finalResultCode = resultCode;
                    final Intent dataIntent = result;
                    callbackActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            callbackActivity.onCredentialsResult(finalResultCode, dataIntent);
                        }
                    });
                }
            }).start();
    }
    
    /**
     * Clears all three fields first so values from an earlier call never carry over. ytUsername is
     * set only for the account whose token is accepted.
     */
    private void retrieveCredentials(GoogleLoginServiceBlockingHelper loginHelper) 
        throws GoogleLoginServiceNotFoundException {
        
        ytAccount = null;
        ytUsername = null;
        ytAuthToken = null;

        // get all the accounts on the device
        String[] accounts = loginHelper.getAccounts();

        // move the account named like `user@youtube.*` to be the first
        // account in the list to be the default one.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].contains("@youtube.")) {
                ytAccount = accounts[i];
                // swap it with the first one
                String temp = accounts[0];
                accounts[0] = accounts[i];
                accounts[i] = temp;
            }
        }

        // try to retrieve a valid authToken in order.
        for (String account : accounts) {
            Log.d("MediaUploader", "trying account: " + account);
            // let's try to retrieve the authToken from this account.
            
            try {
                // On an AuthenticationException ytAuthToken keeps the previous account's value.
                // After the loop it can therefore still hold an empty or not-linked token.
                ytAuthToken = loginHelper.getAuthToken(account, SERVICE);
            } catch (GoogleLoginServiceBlockingHelper.AuthenticationException e) {
                Log.w("MediaUploader", e);
                continue;
            }
            Log.d("MediaUploader", "ytAuthToken empty: " + TextUtils.isEmpty(ytAuthToken));

            // let's try the next one
            if (TextUtils.isEmpty(ytAuthToken) ||
                    ACCOUNT_NOT_LINKED.equals(ytAuthToken)) {
                continue;
            }

            // let's save away the username
            ytUsername = loginHelper.peekCredentials(account, USER_SERVICE);
            if (TextUtils.isEmpty(ytUsername)) {
                ytUsername = extractUsername(account);
            }

            Log.d("MediaUploader", "ytUsername: " + ytUsername);
            break;
        }
    }
    
    @Override
    public void refreshAuthToken() {
        Log.d("MediaUploader", "refreshing YouTube authToken");
        try {
            GoogleLoginServiceBlockingHelper loginHelper =
                    new GoogleLoginServiceBlockingHelper(context);
            // Invalidate first so the lookup below does not hand back the same token.
            loginHelper.invalidateAuthToken(getAuthToken());
            retrieveCredentials(loginHelper);
            setUsername(ytUsername);
            // The not-linked marker is no token.
            setAuthToken(ACCOUNT_NOT_LINKED.equals(ytAuthToken) ? null : ytAuthToken);
        } catch (GoogleLoginServiceNotFoundException e) {
            // When the login service is missing, both token and username are cleared.
            Log.w("MediaUploader", "Google Login Service not found", e);
            setAuthToken(null);
            setUsername(null);
        }
    }
}
