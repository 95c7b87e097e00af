/*
 * Holds one tracking entry as an Event constant plus its URI. The constructor maps the raw
 * attribute through a case-sensitive name lookup, so an unknown or null name leaves the event null
 * while the URI is still kept.
 */
package com.velmetec.apptronic.vast;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the relevent data from a VAST Tracking node in the VAST XML.
 */
public class TrackingEvent {

    private Event event = null;
    private URI uri;

    public TrackingEvent(String event, URI uri) {
        this.event = Event.getEvent(event);
        this.uri = uri;
    }

    public Event getEvent() {
        return event;
    }

    public URI getURI() {
        return uri;
    }

    /**
     * Lists different possible lineair events and their corresponding string representations used in the Linear tag.
     */
    public enum Event {
        // Tracking Events
        CREATIVEVIEW("creativeView"), START("start"), FIRSTQUARTILE("firstQuartile"), MIDPOINT("midpoint"),
        THIRDQUARTILE("thirdQuartile"), COMPLETE("complete"), MUTE("mute"), UNMUTE("unmute"),
        PAUSE("pause"), RESUME("resume"), REWIND("rewind"), FULLSCREEN("fullscreen"), CLOSE("close"),
        EXPAND("expand"), COLLAPSE("collapse"), ACCEPTINVITATION("acceptInvitation"), FINALRETURN("finalReturn"),
        IMPRESSION("impression"), REPLAY("replay"), STOP("stop"), PREFETCHED("prefetched");

        /**
         * The static block fills this once from each constant's camelCase name, so "firstQuartile"
         * finds FIRSTQUARTILE but "FirstQuartile" finds nothing.
         */
        private static Map<String, Event> lookup = new HashMap<String, Event>();
        static {
            for (Event e : Event.values()) lookup.put(e.getName(), e);
        }

        private String name;

        private Event(String strName) {
            this.name = strName;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for any string not among the names, including null, since no null key is
         * ever stored.
         */
        public static Event getEvent(String trackingEvent) {
            return lookup.get(trackingEvent);
        }
    }

}
