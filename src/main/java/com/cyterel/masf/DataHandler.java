/*
 * Receives a request's body on success, or its metadata on failure.
 */
package com.cyterel.masf;

public interface DataHandler {
    public void handleData( String dataId, DataSource source );
    public void handleDataFailure( String dataId, Object[] metaData );
}
