package com.cyterel.masf.services;

import com.cyterel.common.Config;
import com.cyterel.common.Log;
import com.cyterel.common.io.IoUtil;
import com.cyterel.common.io.PersistentStore;
import com.cyterel.common.io.protocol.ProtoBuf;
import com.cyterel.common.io.protocol.ProtoBufType;
import com.cyterel.masf.DataHandler;
import com.cyterel.masf.DataSource;
import com.cyterel.masf.HttpRequest;
import com.cyterel.masf.ServiceCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a local AuthService that wraps network calls into
 * Google Accounts to handle authentication.
 */
public class AuthService implements DataHandler {

    /**
     * Callback interface for the image for a captcha challenge.
     */
    public interface CaptchaCallback {
        /**
         * The image for the captcha has been loaded.
         *
         * @param   image Byte array of data of an image loaded. Format is the
         * same supported by back-end. This can be null, when there
         * was an error.
         * @param   token Token for the captcha image. This is the same as
         * the token in the network request for captcha token.
         */
        void doneLoading(byte[] image, String token);
    }

    /**
     * Helper class to manage network loading for the captcha challenge
     * image.
     */
    private static class CaptchaImageLoader implements DataHandler {
        private static final int LOADING_IMAGE = 0;
        private static final int DONE_LOADING_IMAGE = 1;

        private int status;
        private byte[] imageData;
        private Vector callbacks = new Vector();
        private String token;

        /**
         * Constructor
         *
         * @param   token Token from the authentication service to reference the
         * captcha image.
         */
        public CaptchaImageLoader(String token) {
            this.token = token;
            status = LOADING_IMAGE;
            // The download starts as soon as the loader is built. status is set to loading first,
            // so callbacks given before the response are queued.
            HttpRequest.startHTTPS(CAPTCHA_URL_PREFIX + token,
                                   (String[][]) null,
                                   null,
                                   STRING_CAPTCHA_DATA_ID,
                                   this);
        }

        /**
         * Get the image. If the image has not finished loading, the
         * callback will be called when it completes.
         *
         * @param   callback Callback to pass the image data to when the
         * image is finished loading.
         */
        public synchronized void getImage(CaptchaCallback callback) {
            // While loading, callbacks are queued. Once done, the stored data is passed at once,
            // and it is null if loading failed.
            if (status != DONE_LOADING_IMAGE) {
                callbacks.addElement(callback);
            } else {
                callback.doneLoading(imageData, token);
            }
        }

        /**
         * Implementation of DataHandler interface.
         */
        public synchronized void handleData(String id, DataSource ds) {
            if (STRING_CAPTCHA_DATA_ID.equals(id)) {
                // Without data, imageData stays null and queued callbacks still run, so every
                // caller hears back once.
                if (ds.isDataAvailable()) {
                    imageData = ds.getData();
                }
                handleCallbacks();
            }
        }

        /**
         * Implementation of DataHandler interface.
         */
        public synchronized void handleDataFailure(String id, Object[] data) {
            if (STRING_CAPTCHA_DATA_ID.equals(id)) {
                // Take any action even for failure.
                handleCallbacks();
            }
        }

        /**
         * Handle any callback in the queue.
         */
        private synchronized void handleCallbacks() {
            // Queued callbacks are notified before status becomes done. This all happens under the
            // same lock as getImage, so no callback can slip between the two steps.
            for (int i = 0; i < callbacks.size(); ++i) {
                ((CaptchaCallback) callbacks.elementAt(i)).doneLoading(
                        imageData, token);
            }
            status = DONE_LOADING_IMAGE;
        }
    }


    // --- Captcha image ---
    /**
     * Prefix to the captcha challenge image URL.
     */
    public static final String CAPTCHA_URL_PREFIX = "www.google.com/accounts/Captcha?ctoken=";
    /**
     * Data id for the captcha image.
     */
    private static final String STRING_CAPTCHA_DATA_ID = "MasfAuthCaptcha";
    /**
     * The current message from the response for this service.
     */
    private String resultMessage;

    /**
     * The name of the block used to store this particular data store.
     */
    private static final String STRING_DATA_ID = "MasfAuthService";
    /**
     * The name of the block used to store data in the persistent store.
     */
    private static final String STORE_BLOCK = "MasfAuthService";

    /**
     * Account type for a hosted Google account.
     */
    public static final String STRING_ACCOUNT_TYPE_HOSTED = "HOSTED";
    /**
     * Account type for a regular Google account.
     */
    public static final String STRING_ACCOUNT_TYPE_GOOGLE = "GOOGLE";
    /**
     * Account type for either hosted or regular Google accounts.
     */
    public static final String STRING_ACCOUNT_TYPE_BOTH = "HOSTED_OR_GOOGLE";

    // Request information
    /**
     * URL for the network call to authenticate.
     */
    private static final String STRING_CLIENT_LOGIN_URL = "www.google.com/accounts/ClientLogin";
    /**
     * Form parameter name of the original login name.
     */
    private static final String STRING_LOGIN_NAME_FORMAT = "Email";
    /**
     * Form parameter name of the original password.
     */
    private static final String STRING_PASSWORD_FORMAT = "Passwd";
    /**
     * Form parameter name of the original sources.
     */
    private static final String STRING_SOURCE_FORMAT = "source";
    /**
     * Form parameter name of the service to return the authentication
     * token for.
     */
    private static final String STRING_SERVICE_FORMAT = "service";
    /**
     * Form parameter name of the account type.
     */
    private static final String STRING_ACCOUNT_TYPE_FORMAT = "accountType";
    /**
     * Form parameter name for the user's answer to the captcha in the login
     * challenge.
     */
    private static final String STRING_CAPTCHA_ANSWER_FORMAT = "logincaptcha";
    /**
     * Form parameter name for the captcha token returned in the login
     * challenge.
     */
    private static final String STRING_CAPTCHA_TOKEN_FORMAT = "logintoken";

    // ---- Session variables ----
    /**
     * The username we are making the current login request for.
     */
    private String requestUsername;
    /**
     * The service we are making the current login request for.
     */
    private String requestService;
    /**
     * Maintain a handle on the captcha loader.
     */
    private CaptchaImageLoader captcha;

    // ---- Status of outstanding request ----
    /**
     * Value for the status of a login request.
     */
    public static final int STATUS_UNKNOWN = -1;
    /**
     * Value for the status of a login request.
     */
    public static final int STATUS_LOGIN_STAGING = 1;
    /**
     * Value for the status of a login request.
     */
    public static final int STATUS_LOGIN_ONGOING = 2;
    /**
     * Value for the status of a login request.
     */
    public static final int STATUS_LOGIN_RESPONDED = 3;
    /**
     * Value for the status of a login request.
     */
    public static final int STATUS_LOGIN_ERROR = 4;
    /**
     * Indicate the state of the AuthService with regards to login
     * requests.
     */
    private int status;
    /**
     * Indicates if a request is active. This value is true when
     * there's an ongoing request, and used to block multiple requests
     * when one is in progress.
     */
    private boolean active;
    /**
     * Observers waiting for the obtaining of an authentication token.
     */
    private Vector observers;
    // ---------------------------

    // ---- Login information ----
    /**
     * The authentication token has been successfully retrieved.
     */
    public static final int RESULT_LOGIN_SUCESS = 1;
    /**
     * Generic failure.
     */
    public static final int RESULT_LOGIN_FAILED = 2;
    /**
     * The particular token for the particular service has expired.
     */
    public static final int RESULT_LOGIN_TOKEN_EXPIRED = 3;

    // ---- Response information ----
    /**
     * Tag that precedes the authentication token in the response.
     */
    private static final String AUTH_EQUALS = "Auth=";
    /**
     * Precedes the captcha token in the response.
     */
    private static final String CAPTCHA_TOKEN_EQUALS = "CaptchaToken=";
    /**
     * The private singleton AuthService.
     */
    private static AuthService theAuthService = null;

    private AuthService() {
        resetStatus();
    }

    /**
     * Replace the persistent store with an empty one.
     */
    private synchronized void clearOutPersistentStore() {
        saveStore(new ProtoBuf(AuthserviceMessageTypes.AUTH_SERVICE_STORE));
    }

    /**
     * Format a list of name=value pairs for use in a HTTP URL as either
     * part of the URL of or the request entity body. This method URL
     * encodes both the names and values.
     *
     * @param   pairs An array of elements, where each element is a pair.
     * The first element in the pair is the name of the field, and the
     * second element in the pair is the value of the field.
     *
     * @return  The list of name=value pairs as a string, with all
     * fields URL encoded.
     */
    public static String encodeURLParameters(String[][] pairs) {
        StringBuffer sb = new StringBuffer();
        // Null pairs are skipped, any pair not of length 2 throws, and '&' goes only between
        // entries. For example, {{"a","1"}, null, {"b","2"}} gives "a=1&b=2".
        for (int i = 0; i < pairs.length; ++i) {
            String[] curr = pairs[i];
            if (curr == null) {
                continue;
            }
            if (curr.length != 2) {
                throw new IllegalArgumentException(
                "expects type / value pairs");
            }
            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(IoUtil.encodeURL(curr[0]));
            sb.append('=');
            sb.append(IoUtil.encodeURL(curr[1]));
        }
        return sb.toString();
    }

    /**
     * Extract the value from the response line. For use by clients to
     * extract the response token. The tag should end with the '=' sign.
     *
     * @return  The value from the response, if the responseLine matches
     * the tag. null, value otherwise.
     */
    private String extractResponse(String response, String tag) {
        String result = null;
        // The value runs from just after the tag to the next '\n', so the value must be followed
        // by a newline. For example, "SID=x\nAuth=abc\n" with "Auth=" gives "abc".
        int pos = response.indexOf(tag);
        if (pos >= 0) {
            int eqPos = pos + tag.length();
            int endPos = response.indexOf('\n', eqPos);
            result = response.substring(eqPos, endPos);
        }
        return result;
    }

    /**
     * Find the index of the service token in the store.
     */
    private static int findServiceToken(ProtoBuf store, String service) {
        int tokenCount = store.getCount(AuthServiceStore.TOKENS);
        // Returns the index of the first entry whose service matches, or -1 if none does.
        for (int i = 0; i < tokenCount; ++i) {
            ProtoBuf tokens = store.getProtoBuf(AuthServiceStore.TOKENS, i);
            String serviceToFind = tokens.getString(
                    AuthServiceStore.TOKENS_SERVICE);
            if (serviceToFind.equals(service)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the authentication token for the given service.
     *
     * @param   service Service type. Services are defined on the server
     * side, and should be consistent between the client and
     * server (Google Accounts).
     *
     * @return  Returns the authentication token, or null if there is no
     * such token.
     */
    public static String getAuthToken(String service) {
        return AuthService.getSingleton().getAuthTokenForService(service);
    }

    /**
     * Get the authentication token for the given service.
     *
     * @param   service Service type. Services are defined on the server
     * side, and should be consistent between the client and
     * server (Google Accounts).
     * @param   forceRefresh Currently ignored.
     *
     * @return  Returns the authentication token, or null if there is no
     * such token.
     */
    public static String getAuthToken(String service, boolean forceRefresh) {
        return AuthService.getSingleton().getAuthTokenForService(service);
    }

    /**
     * Internal method to look up the stored token for a service.
     * This will not log in the user.
     */
    private synchronized String getAuthTokenForService(String tokenWanted) {
        // Reads the persistent store on every call. It never makes a network request.
        ProtoBuf store = loadStore();
        int tokenIndex = findServiceToken(store, tokenWanted);
        if (tokenIndex != -1) {
            return store.getProtoBuf(AuthServiceStore.TOKENS, tokenIndex
                    ).getString(AuthServiceStore.TOKENS_TOKEN);
        }
        return null;
    }

    /**
     * Obtain the identity of the authenticated user.
     *
     * @return  Currently always null.
     */
    public static String getAuthenticatedUserId() {
        return AuthService.getSingleton().getAuthenticatedUsername();
    }

    /**
     * Internal method to facilitate checking if the current user is
     * authenticated.
     */
    private synchronized String getAuthenticatedUsername() {
        return null;
    }

    /**
     * Get the image for the captcha challenge.
     *
     * @param   callback Callback to handle the image once it is
     * loaded. If the image data is already loaded, or there is no
     * captcha challenge, the callback will be called immediately.
     */
    public static void getCaptchaImage(CaptchaCallback callback) {
        AuthService that = AuthService.getSingleton();
        // captcha is set only after a login response carried a CaptchaToken. Otherwise the
        // callback is called at once with null image and token.
        if (that.captcha != null) {
            that.captcha.getImage(callback);
        } else {
            callback.doneLoading(null, null);
        }
    }

    /**
     * Singleton method to AuthService.
     */
    private static synchronized AuthService getSingleton() {
        // Created lazily on first use. The static lock keeps this to a single instance.
        if (theAuthService == null) {
            theAuthService = new AuthService();
        }
        return theAuthService;
    }

    /**
     * Does nothing.
     */
    public static void initStore() {
        return;
    }

    /**
     * Load the AuthService Store. Internal use only.
     */
    private static ProtoBuf loadStore() {
        ProtoBuf store = new ProtoBuf(
                AuthserviceMessageTypes.AUTH_SERVICE_STORE);
        PersistentStore persStore =
                Config.getInstance().getPersistentStore();
        byte[] blockData = persStore.readBlock(STORE_BLOCK);
        // A missing block yields an empty store. A parse IOException is ignored.
        if (blockData != null) {
            try {
                // Parse DATA block into a protobuf datatype
                store.parse(blockData);
            } catch (IOException e) {
            }
        }
        return store;
    }

    /**
     * Start a login request with Google Accounts. The request is
     * asynchronous; the callback will be called with this AuthService
     * upon completion (which includes error).
     *
     * @param   username The username to sign in as.
     * @param   password The password, typed in by the user.
     * @param   source The source of the login. Usually uses the package
     * name of the client app.
     * @param   service The service name for whom we are getting a
     * service token on behalf of.
     * @param   callback The callback to notify upon completion of the loading.
     *
     * @return  AuthService.
     */
    public synchronized static AuthService login(String username,
                        String password,
                        String source,
                        String service,
                        ServiceCallback callback) {
        return login(username, password, source, service,
                     callback, STRING_ACCOUNT_TYPE_BOTH, null, null);
    }

    /**
     * Start a login request with Google Accounts. The request is
     * asynchronous; the callback will be called with this AuthService
     * upon completion (which includes error).
     *
     * @param   username The login username for the user.
     * @param   password The login password for the user.
     * @param   source The source of the login. Usually uses the package
     * name of the client app.
     * @param   service The service name for whom we are getting a
     * service token on behalf of.
     * @param   callback The callback to notify upon completion.
     * @param   accountType The type of Google Account.
     * @param   captchaAnswer The user's answer to the captcha challenge.
     * @param   captchaToken The token of the captcha challenge.
     *
     * @return  The AuthService singleton. Callback will be called
     * when there is a result.
     */
    public synchronized static AuthService login(String username,
                        String password,
                        String source,
                        String service,
                        ServiceCallback callback,
                        String accountType,
                        String captchaAnswer,
                        String captchaToken) {
        // Null arguments are sent as empty strings, except accountType, which is passed through as
        // given.
        String request = encodeURLParameters(new String[][] {
            {
                STRING_LOGIN_NAME_FORMAT,
                username == null ? "" : username},
            {STRING_PASSWORD_FORMAT,
                password == null ? "" : password},
            {STRING_SOURCE_FORMAT,
                source == null ? "" : source},
            {STRING_SERVICE_FORMAT,
                service == null ? "" : service},
            {STRING_CAPTCHA_TOKEN_FORMAT,
                captchaToken == null ? "" : captchaToken},
            {STRING_CAPTCHA_ANSWER_FORMAT,
                captchaAnswer == null ? "" : captchaAnswer},
            { STRING_ACCOUNT_TYPE_FORMAT,
                accountType}
        });
        AuthService that = AuthService.getSingleton();
        // Only one login may be in flight. While the previous request is active, a new call throws
        // instead of queueing, and leaves that request's username and service alone.
        if (that.active) {
            throw new IllegalStateException(
                    "Don't handle multiple login requests");
        }
        that.requestUsername = username;
        that.requestService = service;
        that.startRequest(callback, request);
        return that;
    }

    /**
     * Notify observers that the query has been answered.
     */
    private synchronized void notifyObserversOfCompletion() {
        if (observers != null) {
            // A RuntimeException from one observer is logged so the remaining observers are still
            // notified.
            for (int i = 0; i < observers.size(); ++i) {
                ServiceCallback callback = (ServiceCallback)
                        observers.elementAt(i);
                try {
                    callback.onRequestComplete(this);
                } catch (RuntimeException re) {
                    Log.logThrowable("AuthService.notifyObserversOfCompletion",
                            re);
                }
            }
            // Dropping the list means each observer is notified at most once. resetStatus then
            // installs a fresh list for the next request.
            observers = null;
        }
    }

    /**
     * Save the authentication token for a service.
     *
     * @param   service The name of the particular service that the token
     * is applicable to.
     * @param   username The user the token belongs to.
     * @param   authToken The authentication token for the service.
     */
    private synchronized void persistAuthToken(String service,
            String username,
            String authToken) {
        ProtoBuf store = loadStore();
        // The store holds tokens for one user only. A response for a different user wipes the
        // stored tokens first.
        if (store.has(AuthServiceStore.USERNAME)
            && !store.getString(AuthServiceStore.USERNAME).equals(username)) {
            // Overwrite the data for a different user
            store.clear();
        }
        store.setString(AuthServiceStore.USERNAME, requestUsername);
        int tokenIndex = findServiceToken(store, service);
        // The old entry for this service is removed before the new one is appended. This keeps one
        // entry per service, though its position moves to the end.
        if (tokenIndex != -1) {
            store.remove(AuthServiceStore.TOKENS, tokenIndex);
        }
        ProtoBuf newService = new ProtoBuf((ProtoBufType)
                AuthserviceMessageTypes.AUTH_SERVICE_STORE.getData(
                    AuthServiceStore.TOKENS));
        newService.setString(AuthServiceStore.TOKENS_SERVICE, service);
        newService.setString(AuthServiceStore.TOKENS_TOKEN, authToken);
        store.addProtoBuf(AuthServiceStore.TOKENS, newService);
        saveStore(store);
    }

    /**
     * Clear the state, so a new request may be made.
     */
    private synchronized void resetStatus() {
        active = false;
        // Each request gets a fresh observer list, so callbacks from an earlier request are never
        // reused.
        observers = new Vector();
        status = STATUS_UNKNOWN;
    }

    /**
     * Save the data to the persistent store. Use Config object
     * from the system.
     */
    private static void saveStore(ProtoBuf store) {
        if (store == null) {
            return;
        }
        PersistentStore persStore =
                Config.getInstance().getPersistentStore();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            // A serialization failure becomes an unchecked exception. A failure while writing the
            // block is ignored.
            store.outputTo(bout);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.toString());
        }
        try {
            persStore.writeBlockX(bout.toByteArray(), STORE_BLOCK);
        } catch (IOException e) {
        }
    }

    /**
     * Sets the response message for this service.
     */
    private synchronized void setMessage(String message) {
        resultMessage = message;
    }

    /**
     * Sign out the user by clearing out the information in the persistent
     * store.
     */
    public synchronized static void signout() {
        AuthService that = AuthService.getSingleton();
        // Overwrites the persisted block with an empty store, which drops the username and all
        // service tokens.
        that.clearOutPersistentStore();
        that.requestService = null;
        that.requestUsername = null;
    }

    /**
     * ONLY used from login()!
     */
    private synchronized void startRequest(ServiceCallback callback,
                                           String request) {
        if (callback != null) {
            // The callback is registered before the request starts, so a response that arrives
            // quickly still finds it.
            observers.addElement(callback);
        }
        if (!active) {
            status = STATUS_LOGIN_STAGING;
            // The form-encoded parameters are sent as the body of an HTTPS request to ClientLogin.
            // Replies come back through handleData or handleDataFailure with STRING_DATA_ID.
            HttpRequest.startHTTPS(
                    STRING_CLIENT_LOGIN_URL,
                    (String[][]) null,
                    request.getBytes(),
                    STRING_DATA_ID,
                    this);
            active = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //// Results
    /**
     * Retrieve the message obtained from the response, which is
     * either a success or error message.
     *
     * @return  The response message. Null if no response has been handled.
     */
    public String getMessage() {
        return resultMessage;
    }

    /**
     * Returns the status of the login request.
     *
     * @return  Status of the login request, one of the STATUS_ values.
     */
    public int getStatus() {
        return status;
    }

    ///////////////////////////////////////////////////////////////////////
    //// DataHandler interface
    /**
     * Parses the http response and stores the persistent auth token.
     */
    public synchronized void handleData(String id, DataSource source) {
        if (STRING_DATA_ID.equals(id)) {
            try {
                if (source.isDataAvailable()) {
                    byte [] data = source.getData();
                    // Returning here still runs the finally block, so observers are told the
                    // request responded even when the body is empty.
                    if ((data == null) || (data.length == 0)) {
                        return;
                    }
                    String response = new String(data);
                    // The whole response body is kept as the message, whether it holds a token or
                    // an error.
                    setMessage(response);
                    String authToken = extractResponse(response, AUTH_EQUALS);
                    String captchaToken = extractResponse(response,
                            CAPTCHA_TOKEN_EQUALS);
                    // A token is saved only while the request's username and service are known.
                    // They are cleared afterward, so a repeated response cannot store it again.
                    if ((authToken != null) && (requestService != null)
                        && (requestUsername != null)) {
                        // The loaded store is not used here
                        loadStore();
                        persistAuthToken(
                                requestService,
                                requestUsername,
                                authToken);
                        requestUsername = null;
                        requestService = null;
                    } else if ((captchaToken != null)
                            && (requestService != null)
                            && (requestUsername != null)) {
                        // A captcha challenge starts loading its image now. getCaptchaImage later
                        // hands it to callers.
                        captcha = new CaptchaImageLoader(captchaToken);
                    }
                }
            } finally {
                // Observers see STATUS_LOGIN_RESPONDED during their callback. resetStatus then
                // sets it back to STATUS_UNKNOWN and clears active, so a later getStatus reads
                // unknown.
                status = STATUS_LOGIN_RESPONDED;
                notifyObserversOfCompletion();
                resetStatus();
            }
        }
    }

    /**
     * Handle HttpRequest failure.
     */
    public synchronized void handleDataFailure(String id, Object[] failCode) {
        // The failure id is not checked. Observers see STATUS_LOGIN_ERROR, after which the state
        // is reset so a new login can start.
        status = STATUS_LOGIN_ERROR;
        notifyObserversOfCompletion();
        resetStatus();
    }

    /**
     * Invalidate a particular token for a token-service,
     * if that is the one we are keeping track of.
     */
    public void notifyTokenExpired(String testService,
            String testUsername,
            String testToken) {
        // Only the service name selects the entry to remove. If no entry matches, the store is not
        // rewritten.
        final ProtoBuf store = loadStore();
        final int tokenIndex = findServiceToken(store, testService);
        if (tokenIndex != -1) {
            store.remove(AuthServiceStore.TOKENS, tokenIndex);
            saveStore(store);
        }
    }
}
