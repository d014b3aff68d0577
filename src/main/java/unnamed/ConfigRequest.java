/*
 * Serializes a client description into the binary header that opens each POST to the proxy: a
 * version word 2, a zero byte, the comma-joined parameters, the install id and the token. The body
 * is built on demand and cached only once the install id is nonzero, so a call made before the id
 * is known is rebuilt on the next call. Backoff and retry both throw, so the header is never
 * retried itself.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ConfigRequest extends BackoffRequest {
	private String token;
	private String paramString;
	private byte[] cachedBody;

	public ConfigRequest(String id, String version, String clientId, String osName, String authToken) {
		// Arguments in order plus a fixed locale, for example "app,1.0,chan,android,en_US".
		this.paramString = id + ',' + version + ',' + clientId + ',' + osName + ',' + "en_US";
		this.token = authToken;
	}

	private byte[] buildBody() throws IOException {
		byte[] body;
		synchronized(this) {
			body = this.cachedBody;
		}
		if (body == null) {
			long installId = InstallIdProvider.getInstance().getInstallId();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(2);
			out.writeByte(0);
			out.writeUTF(this.paramString);
			out.writeLong(installId);
			out.writeUTF(token);
			out.close();
			bytes.close();
			body = bytes.toByteArray();
			// The body was built outside the lock; if another thread cached one first, that cached
			// body is returned so callers share the same bytes.
			synchronized(this) {
				if(this.cachedBody == null) {
					// only cache once an id is known
					if(installId != 0)
						this.cachedBody = body;
				} else
					body = this.cachedBody;
			}
		}
		return body;
	}

	@Override
	public final void close() {
	}

	@Override
	public final int getLength() throws IOException {
		return buildBody().length;
	}

	@Override
	public final InputStream openStream() throws IOException {
		return new ByteArrayInputStream(buildBody());
	}
		
	@Override
	public final long nextBackoff() {
		throw new RuntimeException();
	}

	@Override
	public final boolean shouldRetry() {
		throw new RuntimeException();
	}
}
