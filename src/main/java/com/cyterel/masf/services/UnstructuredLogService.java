/*
 * Sends one free-text log entry to the "g:log:u" service and ignores whether it succeeds or fails.
 * log puts timestamp, source and text into an entry message and inserts it under tag 2 of a
 * log-data message. It then serializes the message and submits it through the MobileServiceMux
 * singleton. When no mux exists, nothing is sent.
 */
package com.cyterel.masf.services;

import com.cyterel.common.io.protocol.ProtoBuf;
import com.cyterel.common.io.protocol.ProtoBufType;
import com.cyterel.masf.MobileServiceMux;
import com.cyterel.masf.protocol.PlainRequest;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UnstructuredLogService implements Request.Listener
{
	private UnstructuredLogService() {}
	
    public static void log(long timestamp, String source, String message)
    {
		MobileServiceMux mux = MobileServiceMux.getSingleton();
		if (mux != null)
		{
			ProtoBuf entry = new ProtoBuf((ProtoBufType) LogserviceMessageTypes.LOG_DATA_PROTO.getData(2));
			entry.setLong(3, timestamp);
			entry.setString(4, source);
			entry.setString(5, message);
			ProtoBuf payload = new ProtoBuf(LogserviceMessageTypes.LOG_DATA_PROTO);
			payload.insertProtoBuf(2, 0, entry);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				payload.outputTo(baos);
			}
			catch (IOException e)
			{
				// The IOException is rethrown unchecked, so log declares no checked exceptions.
				throw new RuntimeException(e.toString());
			}
			PlainRequest request = new PlainRequest("g:log:u", 1, baos.toByteArray());
			UnstructuredLogService handler = new UnstructuredLogService();
			request.setListener(handler);
			mux.submitRequest(request, false);
		}
	}

	@Override
	public void requestCompleted(Request req, Response resp)
	{	
	}

	@Override
	public void requestFailed(Request req, Exception e)
	{
	}
}
