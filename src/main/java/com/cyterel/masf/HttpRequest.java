/*
 * Performs one HTTP or HTTPS exchange as a TimerTask on a single shared Timer thread, so scheduled
 * requests run one after another. run steps through the STATE_ constants in order, setting state
 * before each step, so a failure leaves state naming the step that threw. The body goes to the
 * DataHandler as a DataSource, or into responseData when no handler was given. end closes every
 * resource after success or failure.
 */
package com.cyterel.masf;

import com.cyterel.common.Config;
import com.cyterel.common.Log;
import com.cyterel.common.io.GoogleHttpConnection;
import com.cyterel.common.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class HttpRequest extends TimerTask {
    public static final int STATE_INIT = 0;
    public static final int STATE_CONNECT = 1;
    public static final int STATE_WRITE_HEADERS = 2;
    public static final int STATE_WRITE_DATA = 3;
    public static final int STATE_READ_RESPONSE_CODE = 4;
    public static final int STATE_READ_HEADERS = 5;
    public static final int STATE_READ_DATA = 6;
    public static final int STATE_HANDLE_DATA = 7;
    public static final int STATE_COMPLETE = 8;

    public static final int META_DATA_HEADER_KEYS = 0;
    public static final int META_DATA_HEADER_VALUES = 1;

    /**
     * Shared by all requests; a java.util.Timer runs its tasks one at a time on one thread, so a
     * slow request delays the next.
     */
    private static Timer timer = new Timer();

    private int state;
    private GoogleHttpConnection http;
    private OutputStream outputStream;
    private InputStream inputStream;

    private int responseCode;
    private Vector responseHeaderKeys = new Vector();
    private Vector responseHeaderValues = new Vector();
    private byte[] responseData;

    private String url;
    private String[][] postHeaders;
    private byte[] postData;
    private String dataId;
    private DataHandler dataHandler;
    private boolean useHTTPS;

    private boolean failed;
    private Throwable caught;

    private HttpRequest( String url, String[][] postHeaders, byte[] postData, String dataId, DataHandler dataHandler, boolean useHTTPS ) {
        this.url = url;
        this.postHeaders = postHeaders;
        this.postData = postData;
        this.dataId = dataId;
        this.dataHandler = dataHandler;
        this.useHTTPS = useHTTPS;
    }

    /**
     * Order is state, response code, header keys, header values; the Vectors are passed by
     * reference, not copied.
     */
    private Object[] createMetaData() {
        return new Object[] {
            new Integer( state ),
            new Integer( responseCode ),
            responseHeaderKeys,
            responseHeaderValues
        };
    }

    /**
     * Each resource is closed in its own try so one failure still closes the others, and nulling
     * them makes a repeat call do nothing; run's finally and cancelRequest can both call it.
     */
    private synchronized void end() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            outputStream = null;
        }

        if (http != null) {
            try {
                http.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            http = null;
        }
    }

    private void processData() throws IOException {
        if (dataHandler != null) {
            // The handler runs on the timer thread and must read the stream before returning,
            // because run's finally calls end, which closes it.
            DataSource src = new DataSource( inputStream );
            src.setMetaData( createMetaData() );

            // process data in the same call chain (e.g., on the current thread)
            try {
                dataHandler.handleData( dataId, src );
            } catch (RuntimeException e) {
                Log.logThrowable( "HttpRequest caught exception from data handler", e );
                e.printStackTrace();
            }
        } else {
            // convert to byte[] and save
            responseData = IoUtil.readAllBytes( inputStream );
        }
    }

    /**
     * Schedules with zero delay and returns at once; results arrive through the handler or the
     * getters.
     */
    public static HttpRequest start( String url, String[][] postHeaders, byte[] postData, String dataId, DataHandler dataHandler ) {
        HttpRequest request = new HttpRequest( url, postHeaders, postData, dataId, dataHandler, false );
        timer.schedule( request, 0 );
        return request;
    }
    
    public static HttpRequest startHTTPS( String url, String[][] postHeaders, byte[] postData, String dataId, DataHandler dataHandler ) {
        HttpRequest request = new HttpRequest( url, postHeaders, postData, dataId, dataHandler, true );
        timer.schedule( request, 0 );
        return request;
    }

    /**
     * Clears inputs and results and closes anything open through end; cancel keeps the task from
     * running if it has not started yet. Afterwards the header getters return null.
     */
    public void cancelRequest() {
        dataHandler = null;
        url = null;
        postHeaders = null;
        postData = null;

        responseCode = 0;
        responseHeaderKeys = null;
        responseHeaderValues = null;
        responseData = null;

        dataId = null;

        failed = false;
        caught = null;

        end();
        cancel();
    }

    public Throwable getCaught() {
        return caught;
    }

    /**
     * responseData is only filled when no handler was given.
     */
    public InputStream getData() {
        return new ByteArrayInputStream( responseData );
    }

    public Vector getHeaderKeys() {
        return responseHeaderKeys;
    }

    public Vector getHeaderValues() {
        return responseHeaderValues;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Example: if getResponseCode throws, state stays at 4 (STATE_READ_RESPONSE_CODE) and the
     * failure metadata carries 4 at index 0.
     */
    public int getState() {
        return state;
    }

    public boolean isFailed() {
        return failed;
    }

    public void run() {
		final String HTTP_PREFIX = "http://";
		final String HTTPS_PREFIX = "https://";
        String scheme = useHTTPS ? HTTPS_PREFIX : HTTP_PREFIX;

        try {
            state = STATE_CONNECT;
            // The flag passed is true only when there is post data to send.
            http = (Config.getInstance().getConnectionFactory()).createConnection( scheme + url, postData != null );
            url = null;

            state = STATE_WRITE_HEADERS;
            if (postData != null) {
                String contentType = (useHTTPS ? "application/x-www-form-urlencoded" : "application/binary" );
                String contentLength = Integer.toString( postData.length );
                http.setConnectionProperty( useHTTPS ? "content-type" : "Content-Type", contentType );
                http.setConnectionProperty( "Content-Length", contentLength );
            }

            if (postHeaders != null) {
                for (int i = 0; i < postHeaders.length; i++) {
                    String[] header = postHeaders[i];
                    // Each entry is a name and value pair at indices 0 and 1.
                    http.setConnectionProperty( header[0], header[1] );
                }
            }

            state = STATE_WRITE_DATA;
            outputStream = http.openDataOutputStream();

            if (postData != null) {
                outputStream.write( postData );
                postData = null;
            }

            state = STATE_READ_RESPONSE_CODE;
            responseCode = http.getResponseCode();

            state = STATE_READ_HEADERS;
            // Reads headers by index until the connection returns a null key, keeping keys and
            // values aligned by position.
            for (int i = 0;; i++) {
                String name = http.getHeaderFieldKey( i );
                if (name == null) {
                    break;
                }
                responseHeaderKeys.addElement( name );
                responseHeaderValues.addElement( http.getHeaderField( i ) );
            }

            state = STATE_READ_DATA;
            inputStream = http.openDataInputStream();

            processData();

            state = STATE_COMPLETE;
        } catch (Throwable t) {
            // Any Throwable from any step is recorded in failed and caught for the getters.
            failed = true;
            caught = t;
            // Catching here keeps any exception from leaving run, which would end the shared
            // Timer's thread and stop every later request.
            try {
                dataHandler.handleDataFailure( dataId, createMetaData() );
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } finally {
            end();
        }
    }
}
