/*
 * Sends resource-fetch and version-check commands to the "g:r" service and hands each reply to a
 * callback as a ResourceSpec. getResource and checkResource both go through one lazily created
 * shared instance, which setInstance can replace. submitRequest serializes a command byte and the
 * spec's fields, wraps them in a PlainRequest, attaches a listener and submits the request through
 * the MobileServiceMux singleton. On status 200 the listener reads a name, a version and a length
 * and leaves the rest of the stream for the caller. On 304 it copies the requested name and
 * version, and on any other status it records only the status code.
 */
package com.cyterel.masf.services;

import com.cyterel.masf.MobileServiceMux;
import com.cyterel.masf.ServiceCallback;
import com.cyterel.masf.protocol.PlainRequest;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceService {
	static final byte COMMAND_CHECKVERSION = 2;
	static final byte COMMAND_GETRESOURCE = 1;
	static final byte REPLY_DOESNOTEXIST = -127;
	static final byte REPLY_NOCHANGE = -126;
	static final byte REPLY_RESOURCEDATA = -124;
	static final byte REPLY_RESOURCEINFO = -125;
	private static final String RESOURCE_SERVICE_URI = "g:r";
	private static ResourceService singleton;

	ResourceService() {
	}

	public static void checkResource(ResourceSpec spec,
			ServiceCallback callback) throws IOException {
		getInstance().submitRequest((byte) 2, spec, callback);
	}

	/**
	 * Synchronized so that two threads making the first call at once still create only one
	 * instance.
	 */
	private static synchronized ResourceService getInstance() {
		if (singleton == null) {
			singleton = new ResourceService();
		}
		return singleton;
	}

	public static void getResource(ResourceSpec spec,
			ServiceCallback callback) throws IOException {
		getInstance().submitRequest((byte) 1, spec, callback);
	}

	/**
	 * Replaces the instance that getResource and checkResource use, so a subclass overriding
	 * submitRequest can take its place.
	 */
	static void setInstance(ResourceService singleton) {
		ResourceService.singleton = singleton;
	}

	void submitRequest(byte command, final ResourceSpec spec,
			final ServiceCallback callback) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(
				bytes);
		out.writeByte(command);
		String name = spec.getName();
		String version = spec.getVersion();
		// writeUTF throws NullPointerException on null, so a missing name is sent as an empty
		// string.
		if (name == null) {
			name = "";
		}
		out.writeUTF(name);
		out.writeUTF(version);
		out.writeUTF(spec
				.getDownloadLocale());
		// writeByte keeps only the low eight bits of the policy; the defined policies 1 to 4 fit.
		out.writeByte(spec
				.getMatchPolicy());
		// the app version is only sent when one is set
		if ((spec.getAppVersion() != null)
				&& (spec.getAppVersion().length() > 0))
			out.writeUTF(spec
					.getAppVersion());
		out.close();
		bytes.close();
		PlainRequest request = new PlainRequest("g:r", 0,
				bytes.toByteArray());

		request.setListener(new Request.Listener() {
			public void requestCompleted(Request req, Response resp) {
				ResourceSpec result = new ResourceSpec();
				int statusCode = resp.getStatusCode();
				result.setResultStatusCode(statusCode);
				DataInputStream input;
				switch (statusCode) {
				case 200:
					try {
						InputStream stream = resp.getInputStream();
						input = new DataInputStream(stream);
						result.setName(input.readUTF());
						result.setVersion(input.readUTF());
						result.setLength(input.readInt());
						// The stream is handed over positioned just past the length field, so the
						// caller reads the resource bytes from it.
						result.setStream(stream);
						break;
					} catch (IOException e) {
						result.setException(e);
						break;
					}
				// Not modified: the result echoes the requested name and version, so the caller
				// can keep its existing copy.
				case 304:
					result.setName(spec.getName());
					result.setVersion(spec.getVersion());
					break;
				}
				// For any other status the result carries only that code, a null name and version
				// 0.0.0.
				callback.onRequestComplete(result);

			}

			// The status code stays at 0, the int default, so callers test hasException to tell a
			// transport failure apart.
			public void requestFailed(Request req, Exception e) {
				ResourceSpec result = new ResourceSpec();
				result.setException(e);
				callback.onRequestComplete(result);
			}
		});
		MobileServiceMux.getSingleton().submitRequest(request, true);
	}
}
