package com.cyterel.masf.protocol;

/**
 * A unit of exchange, tagged with a request id. A response carries the id of
 * the request it answers.
 */
public abstract class Block {
    /**
     * Stays 0 until setId is called; Response sets it from the first header field.
     */
    private int id;
    
    /**
     * Gets the request id.
     */
    public final synchronized int getId() {
        return id;
    }

    /**
     * Sets the request id.
     */
    public final synchronized void setId(int id) {
        this.id = id;
    }
}
