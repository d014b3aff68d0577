/*
 * Stand-in for the sign-in service behind the AccountManager: an account that has no token for a
 * token type gets a fresh one on request, which the stand-in services accept until it is
 * invalidated. A token set beforehand is handed out as it is, unknown to the services, as a stale
 * token would be. An account named refused gets no fresh token. Registered in
 * robolectric.properties.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import server.MediaServices;

@Implements(AccountManager.class)
public class ShadowSignIn extends ShadowAccountManager {
  private static final AtomicInteger issued = new AtomicInteger();
  private static final Set<String> refused = new HashSet<>();

  /** The account's sign-in is refused: it gets no fresh token. */
  public static void refuse(String accountName) {
    refused.add(accountName);
  }

  @Override
  @Implementation
  protected String blockingGetAuthToken(Account account, String authTokenType,
      boolean notifyAuthFailure) {
    String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
    if (token == null && Arrays.asList(getAccounts()).contains(account)
        && !refused.contains(account.name)) {
      token = "token" + issued.incrementAndGet();
      MediaServices.issue(token);
      setAuthToken(account, authTokenType, token);
    }
    return token;
  }

  @Override
  @Implementation
  protected void invalidateAuthToken(String accountType, String authToken) {
    MediaServices.revoke(authToken);
    super.invalidateAuthToken(accountType, authToken);
  }
}
