package com.velmetec.spodtronic;

import java.util.Map;

/**
 * Objects that will be used to listen to fire callbacks from the spodtronic library should implement this interface
 */
public interface StreamListener {

    /**
     * Called when the stream fails to start, with the exception that caused it.
     */
    public void handleStartError(Exception e);

    public void handleStreamPrepared(String streamUrl);

    public void handleInitialMetaData(String name, String genre,boolean hasMetaint, Map<String, String> metaData);

    /**
     * Fired each time new metadata arrives, with the stream title it holds.
     */
    public void metadataReceived(String streamTitle, Map<String, String> metaData);

    public void startTimeoutTimer();
}
