/*
 * Plain data tree for a parsed VAST response: a list of ads, each holding an InLine or a Wrapper.
 * Their creatives carry a Linear part made of media files, click URIs, tracking events and a
 * duration. Besides the MediaFile constructor and Extensions.addExtension, nothing here assigns
 * the fields after their defaults, so they are filled from outside these classes. The converters
 * build the MediaFile, TrackingEvent and Extensions objects, and getters hand out the lists
 * themselves, so a caller who changes one changes the tree.
 */
package com.velmetec.apptronic.vast;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates the entire VAST XML response.
 */
public class Vast {

    /**
     * Starts empty rather than null, so a response with no ads yields an empty list.
     */
    private List<Ad> ads = new LinkedList<Ad>();

    public List<Ad> getAds() {
        return ads;
    }


    /**
     * Represents the AD node inside the VAST XML response
     */
    public static class Ad {

        private String id = null;
        /**
         * Both inLine and wrapper start null, and nothing here requires exactly one to be set, so
         * either may be null when read.
         */
        private InLine inLine = null;
        private Wrapper wrapper = null;

        public InLine getInLine() {
            return inLine;
        }

        public Wrapper getWrapper() {
            return wrapper;
        }

        public String getId() {
            return id;
        }


        /**
         * Represents the InLine node inside the VAST XML response.
         */
        public static class InLine {

            private String system = null;
            private String title = null;
            private String description = null;
            private URI errorURI = null;
            /**
             * One entry per Impression URI, in list order; it is read through getImpressionURIs.
             */
            private List<URI> impressionURI = new LinkedList<URI>();
            private List<Creative> creatives = new LinkedList<Creative>();
            /**
             * Stays null unless assigned; ExtensionsConverter produces this type.
             */
            private Extensions extensions = null;

            public String getSystem() {
                return system;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public URI getErrorURI() {
                return errorURI;
            }

            public List<URI> getImpressionURIs() {
                return impressionURI;
            }

            public List<Creative> getCreatives() {
                return creatives;
            }

            public Extensions getExtensions() {
                return extensions;
            }


            /**
             * Represents the Creative node inside the VAST XML response.
             */
            public static class Creative {

                private Linear linear = null;

                public Linear getLinear() {
                    return linear;
                }


                /**
                 * Represents the Linear node inside the VAST XML response.
                 */
                public static class Linear {

                    /**
                     * Defaults to 0. No unit is fixed here, though DurationConverter turns
                     * HH:MM:SS text into whole seconds.
                     */
                    int duration = 0;

                    /**
                     * Package-private like duration and mediaFiles, so classes in this package can
                     * reach it without the getter.
                     */
                    List<TrackingEvent> trackingEvents = new LinkedList<TrackingEvent>();

                    private VideoClicks videoClicks = null;

                    List<MediaFile> mediaFiles = new LinkedList<MediaFile>();

                    public int getDuration() {
                        return duration;
                    }

                    public VideoClicks getVideoClicks() {
                        return videoClicks;
                    }

                    public List<MediaFile> getMediaFiles() {
                        return mediaFiles;
                    }

                    public List<TrackingEvent> getTrackingEvents() {
                        return trackingEvents;
                    }


                    /**
                     * Represents the MediaFile node inside the VAST XML response.
                     */
                    public static class MediaFile {

                        /**
                         * Both fields are package-private and, in the code here, set only through
                         * the constructor.
                         */
                        URI uri = null;
                        String type = null;

                        /**
                         * Stores the given values as they are; either may be null.
                         */
                        public MediaFile(URI uri, String type) {
                            this.uri = uri;
                            this.type = type;
                        }

                        public URI getUri() {
                            return uri;
                        }

                        public String getType() {
                            return type;
                        }
                    }


                    /**
                     * Represents the VideoClicks node inside the VAST XML response.
                     */
                    public static class VideoClicks {

                        /**
                         * Each click URI stays null unless set, and none is required.
                         */
                        private URI clickThrough = null;
                        private URI clickTracking = null;
                        private URI customClick = null;

                        public URI getClickThrough() {
                            return clickThrough;
                        }

                        public URI getClickTracking() {
                            return clickTracking;
                        }

                        public URI getCustomClick() {
                            return customClick;
                        }
                    }
                }
            }


            /**
             * Represents the Extensions node inside the VAST XML Response.
             */
            public static class Extensions {

                /**
                 * Keyed by extension name. Adding the same key again replaces the earlier value,
                 * as HashMap does.
                 */
                private Map<String,String> extensionMap = new HashMap<String, String>();

                public void addExtension(String key, String value) {
                    extensionMap.put(key,value);
                }

                /**
                 * Returns null for a key never added, for example any key other than AdContext
                 * when the object came from ExtensionsConverter.
                 */
                public String getExtension(String key) {
                    return extensionMap.get(key);
                }

            }
        }


        /**
         * Represents the wrapper node inside the VAST XML response.
         */
        public static class Wrapper {

            private String system = null;
            /**
             * URI of the next VAST document this wrapper points to; null until set.
             */
            private URI vastAdTagURI = null;
            private URI errorURI = null;
            private List<URI> impressionURI = new LinkedList<URI>();
            /**
             * Reuses InLine.Creative, so wrapper creatives have the same Linear structure as
             * inline ones.
             */
            private List<InLine.Creative> creatives = new LinkedList<InLine.Creative>();

            public String getSystem() {
                return system;
            }

            public URI getVastAdTagURI(){
                return vastAdTagURI;
            }

            public URI getErrorURI() {
                return errorURI;
            }

            public List<URI> getImpressionURIs() {
                return impressionURI;
            }

            public List<InLine.Creative> getCreatives() {
                return creatives;
            }
        }
    }
}
