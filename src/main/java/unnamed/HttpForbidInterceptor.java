/*
 * Apache HttpClient interceptor that throws to stop a request whenever HttpGuard.forbidHttp holds
 * true; a null value lets the request through.
 */
package unnamed;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class HttpForbidInterceptor implements HttpRequestInterceptor {
   public final void process(HttpRequest httpRequest, HttpContext httpContext) {
      if(HttpGuard.forbidHttp.get() != null && ((Boolean)HttpGuard.forbidHttp.get()).booleanValue()) {
         throw new RuntimeException("This thread forbids HTTP requests");
      }
   }
}
