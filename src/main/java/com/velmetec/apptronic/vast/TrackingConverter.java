/*
 * Turns a Tracking element into a TrackingEvent by pairing its event attribute with the URL in its
 * text. Empty text and unknown event names are logged as warnings instead of failing. Only a
 * malformed URL or URI raises an error, which is wrapped as a ConversionException after its stack
 * trace is printed.
 */
package com.velmetec.apptronic.vast;

import android.util.Log;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.URI;
import java.net.URL;

/**
 * Simple Converter implementation to convert Tracking node.
 */
public class TrackingConverter implements Converter {
    @Override
    public boolean canConvert(Class type) {
        return (type.equals(TrackingEvent.class));
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context){
        try {
            String uriStr = reader.getValue();
            TrackingEvent trackingEvent = null;

            //Only process if the url is not empty
            if(uriStr != null && uriStr.trim().length() != 0) {
                URL url = new URL(uriStr);
                // The multi-argument URI constructor quotes characters such as spaces that the
                // single-string constructor rejects. User info and fragment are dropped, and a
                // port of -1 from URL means no port.
                URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);

                String event = reader.getAttribute("event");
                trackingEvent = new TrackingEvent(event, uri);

                //Log warning message if we don't recognize the event
                if(trackingEvent.getEvent() == null) {
                    Log.w("LiquidAd", "Unknown Tracking event " + event);
                }
            } else {
                //Log warning message and add a tracking event with null uri
                Log.w("LiquidAd", "Empty URI for Tracking event " + reader.getAttribute("event"));
                // The event attribute is not passed here, so the event is null as well as the URI.
                trackingEvent = new TrackingEvent(null, null);
            }
            return trackingEvent;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConversionException(e);
        }
    }
}
