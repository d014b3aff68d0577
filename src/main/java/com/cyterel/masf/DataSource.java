/*
 * Holds a response body either as a one-shot InputStream or as a byte array. Draining the stream
 * into bytes first lets getNewInputStream hand out any number of fresh streams; taking the raw
 * stream first leaves neither form behind.
 */
package com.cyterel.masf;

import unnamed.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataSource {
    private Object[] metaData;
    private InputStream is;
    private byte[] data;

    public DataSource( InputStream is ) {
        this.is = is;
    }

    public DataSource( byte[] data ) {
        this.data = data;
    }

    public byte[] getData() {
        // try to convert incoming InputStream to byte[] via IoUtils.readAllBytes()
        storeDataInByteArray();
        return data;
    }

    public Object[] getMetaData() {
        return metaData;
    }

    public InputStream getNewInputStream() {
        InputStream result;
        if ((is == null) && (data != null)) {
            result = new ByteArrayInputStream( data );
        } else {
            // The raw stream is handed over once; after that both fields are null, so getData
            // returns null.
            result = is;
            is = null;
        }

        return result;
    }

    public boolean isDataAvailable() {
        return (is != null) || (data != null);
    }

    public void setMetaData( Object[] m ) {
        metaData = m;
    }

    public void storeDataInByteArray() {
        if ((data == null) && (is != null)) {
            try {
                // A read failure leaves data null, and the stream is dropped anyway.
                data = IoUtils.readAllBytes( is, 4096 );
            } catch (IOException io) {
                // no-op
            }
            is = null;
        }
    }
}
