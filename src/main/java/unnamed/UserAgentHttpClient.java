/*
 * HttpClient that forwards each call to an HttpGuard created with an extended user agent. Only
 * execute with an HttpUriRequest and an optional context does more: it re-parses the URI, copies
 * the request into a fresh RequestWrapper and sends that copy instead.
 */
package unnamed;

import android.content.ContentResolver;
import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class UserAgentHttpClient implements HttpClient {
	private final HttpGuard delegate;
	
	public UserAgentHttpClient(ContentResolver resolver, String userAgent, boolean isBackground) {
		// The device name and build id are appended in parentheses, then "; gzip": for "Agent/1",
		// device "d" and build "b" this gives "Agent/1 (d b); gzip".
		userAgent += " ("+ Build.DEVICE + " " + Build.ID + ")";
		userAgent = userAgent + "; gzip";
		this.delegate = HttpGuard.create(userAgent);
	}
	
	/**
	 * Entity-enclosing requests get the wrapper type that keeps their body; resetHeaders loads the
	 * wrapper's headers from the original request. A ProtocolException from building the wrapper
	 * is rethrown as ClientProtocolException.
	 */
	private static RequestWrapper wrapRequest(final HttpUriRequest request) throws ClientProtocolException {
        RequestWrapper wrapper;
        try {
            if (request instanceof HttpEntityEnclosingRequest) {
                wrapper = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
            } else {
                wrapper = new RequestWrapper(request);
            }
            wrapper.resetHeaders();
        } catch (ProtocolException pe) {
            throw new ClientProtocolException(pe);
        }
        return wrapper;
    }
	
	/**
	 * Sends through the delegate with the caller's context, which may be null.
	 */
	private HttpResponse executeLogged(HttpUriRequest uriRequest, HttpContext httpContext) throws IOException {
		return this.delegate.execute(uriRequest, httpContext);
	}

	@Override
	public final ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	@Override
	public final HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	public final HttpResponse execute(HttpHost host, HttpRequest httpRequest) throws IOException {
		// Host-based requests go to the delegate unchanged, without wrapping.
		return delegate.execute(host, httpRequest);
	}

	@Override
	public final HttpResponse execute(HttpHost host, HttpRequest httpRequest, HttpContext context) throws IOException {
		return delegate.execute(host, httpRequest, context);
	}

	@Override
	public final HttpResponse execute(HttpUriRequest httpUriRequest) throws IOException {
		// Uses a null context, so this overload takes the same wrapping path.
		return execute(httpUriRequest, (HttpContext) null);
	}

	@Override
	public final HttpResponse execute(HttpUriRequest httpUriRequest, HttpContext context) throws IOException {
		// The URI is round-tripped through its string form; a string that fails to parse becomes
		// an unchecked RuntimeException naming the URL, not an IOException.
		final String url = httpUriRequest.getURI().toString();
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Bad URL from: " + url, e);
		}
		RequestWrapper wrapper = wrapRequest(httpUriRequest);
		// Setting the URI on the copy leaves the caller's request object unchanged.
		wrapper.setURI(uri);
		return executeLogged(wrapper, context);
	}

	@Override
	public final Object execute(HttpHost host, HttpRequest httpRequest, ResponseHandler responseHandler) throws IOException {
		// The ResponseHandler overloads skip the wrapping and go straight to the delegate.
		return delegate.execute(host, httpRequest, responseHandler);
	}

	@Override
	public final Object execute(HttpHost host, HttpRequest httpRequest, ResponseHandler responseHandler, HttpContext context) throws IOException {
		return delegate.execute(host, httpRequest, responseHandler, context);
	}

	@Override
	public final Object execute(HttpUriRequest httpUriRequest, ResponseHandler responseHandler) throws IOException {
		return delegate.execute(httpUriRequest, responseHandler);
	}

	@Override
	public final Object execute(HttpUriRequest httpUriRequest, ResponseHandler responseHandler, HttpContext context) throws IOException {
		return delegate.execute(httpUriRequest, responseHandler, context);
	}
}
