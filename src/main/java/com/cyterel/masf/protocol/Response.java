package com.cyterel.masf.protocol;

import com.cyterel.common.io.Gunzipper;
import com.cyterel.masf.DelimitedInputStream;
import com.cyterel.masf.InputStreamProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response from the service provider (service) to the service client
 * (application).<br>
 * 
 * Request id: 2 bytes (unsigned)<br>
 * Status code: 2 bytes (unsigned)<br>
 * Encoding chain: UTF<br>
 * Payload length: 4 bytes
 * 
 */
public class Response extends Block implements InputStreamProvider {
    protected DelimitedInputStream delimitedInputStream;
    protected int statusCode;
    protected String encodingChain;
    protected int payloadLength;

    /**
     * Constructs a new Response object by reading a response block from the supplied
     * InputStream.
     */
    public Response(DelimitedInputStream delimitedInputStream) throws IOException {
        this.delimitedInputStream = delimitedInputStream;
        // Header fields must be read in this order. DataInputStream reads them big-endian, and
        // readUTF expects a 2-byte length prefix.
        DataInputStream ois = new DataInputStream(delimitedInputStream);
        try {
            setId(ois.readUnsignedShort());
            statusCode = ois.readUnsignedShort();
            encodingChain = ois.readUTF();
            payloadLength = ois.readInt();
        } catch (IOException e) {
            throw e;
        }
    }

    public void bufferAndDetach() {
        delimitedInputStream.bufferAndDetach();
    }

    /**
     * Overrides the InputStreamProvider method.
     */
    @Override
    public void dispose() {
        
    }

    /**
     * Overrides the InputStreamProvider method.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        InputStream decodedInputStream = delimitedInputStream;
        if (encodingChain != null) {
            // decode from the last encoding in the comma-separated chain backwards
            for (int i = encodingChain.length(); i > 0;) {
                // For "g,n": i=3 finds the comma at 1 and decodes "n", then i=1 finds none (-1),
                // decodes "g" and ends with i=-1. A chain with no comma is one code. An empty
                // chain skips the loop and returns the raw stream.
                int lastcodeIndex = encodingChain.lastIndexOf(',', i - 1);
                String lastcode = encodingChain.substring(lastcodeIndex + 1, i);
                i = lastcodeIndex;
                if (lastcode.equals("g")) {
                    // GZIP
                    decodedInputStream = Gunzipper.gunzip(decodedInputStream);
                } else if (lastcode.equals("n")) {
                    // Do nothing
                } else {
                    // Any code other than "g" or "n" fails here, including the empty code between
                    // two adjacent commas.
                    throw new IllegalArgumentException("unrecognised encoding: " + lastcode);
                }
            }
        }
        return decodedInputStream;
    }

    /**
     * Gets the status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Overrides the InputStreamProvider method.
     */  
    @Override
    public int getStreamLength() {
        return payloadLength;
    }
}
