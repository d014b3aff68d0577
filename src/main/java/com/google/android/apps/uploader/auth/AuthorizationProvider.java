package com.google.android.apps.uploader.auth;

import android.content.Intent;

/**
 * An interface that abstracts simple operations for obtaining authorization
 * credentials.
 * 
 */
public interface AuthorizationProvider {
	
	/**
	 * Get credentials from the security service.
	 * 
	 */
	public void requestCredentials();

	/**
	 * Called when the requested credentials have been obtained.
	 * 
	 * @param resultCode result code from {@link Activity#onActivityResult}
	 * @param data intent passed into {@link Activity#onActivityResult}
	 * 
	 * @return A context that can be used with the picasa web album API's.
	 */
	public GoogleAuthContext getAuthContext(int resultCode, Intent data);
	
	/**
	 * Request codes that tell results apart in onActivityResult. INVALIDATE_REQUEST is 0 + 2 = 2,
	 * so it never equals AUTH_REQUEST.
	 */
	public static final int AUTH_REQUEST = 0;
	public static final int INVALIDATE_REQUEST = AUTH_REQUEST + 2;
	
}
