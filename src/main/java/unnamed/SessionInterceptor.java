/*
 * Apache HttpClient request interceptor that, when the client's LogHelper exists and is active,
 * logs a description of each URI request; other requests pass through untouched.
 */
package unnamed;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class SessionInterceptor implements HttpRequestInterceptor {
	private HttpGuard client;

	SessionInterceptor(HttpGuard client) {
		this.client = client;
	}

	public final void process(HttpRequest request, HttpContext httpContext) {
		LogHelper logHelper = HttpGuard.getLogHelper(this.client);
		if (logHelper != null && LogHelper.isActive(logHelper) && request instanceof HttpUriRequest)
			LogHelper.log(logHelper, HttpGuard.describeRequest((HttpUriRequest) request));
	}
}
