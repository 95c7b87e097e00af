/*
 * Holds a tree of configuration values: the root keeps scalar fields, a string dictionary and one
 * object per screen area, and the nested types hold theme palettes, icons, splash, home, info,
 * header bar, button bar and streams. Every type in the tree implements Serializable, so a whole
 * configuration can be written out and read back as one object graph. Most fields have getters
 * only, so nothing in these classes assigns them beyond their initial values. Buttonbar.Button,
 * Theme's palette id and StreamMetaData's url are the only members with setters. Lookups on the
 * button bar and theme are linear scans over their lists.
 */
package com.velmetec.apptronic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * this class represents a full apptronic configuration.
 */
public class Configuration implements Serializable {

    /**
     * Used for objects which are cacheable and maybe sourced from an external location.
     */
    protected interface Cacheable {
        /**
         * Implementers pair a source url with its last-modified string; the interface only exposes
         * the two values and compares nothing itself.
         */
        public String getLastmodified();
        public String getUrl();
    }

    /**
     * Stays 0 unless set from outside, since this class has no setter or initializer for it.
     */
    private int id;
    private String version = null;
    private String name = null;
    private String description = null;
    private String lastmodified = null;
    private Theme theme = null;
    private Icon icon = null;
    private Splash splash = null;
    private Home home = null;
    private Info info = null;
    private Poweredby poweredby = null;
    private Headerbar headerbar = null;
    private Error error = null;
    private Buttonbar buttonbar = null;
    /**
     * getDictionary returns this reference itself, so callers share the map and see null until it
     * is assigned.
     */
    private Map<String, String> dictionary = null;



    public int getId() { return  this.id; }
    public String getVersion() { return this.version; }
    public String getName() { return this.name; }
    public String getDescription() { return this.description; }
    public String getLastmodified() { return this.lastmodified; }

    public Map<String,String> getDictionary() { return this.dictionary; }

    public Theme getTheme() { return this.theme; }
    public Icon getIcon() { return this.icon; }
    public Splash getSplash() { return this.splash; }
    public Home getHome() { return this.home; }
    public Poweredby getPoweredby() { return this.poweredby; }
    public Info getInfo() { return this.info; }
    public Headerbar getHeaderbar() { return this.headerbar; }
    public Error getError() { return this.error; }
    public Buttonbar getButtonbar() { return this.buttonbar; }

    /**
     * Theme configuration.
     */
    protected static class Theme implements Serializable {

        /**
         * Single color palette of the theme, selected by its mode.
         */
        protected static class Palette implements Serializable {
            /**
             * getPalette matches this key exactly and case-sensitively; a null mode makes
             * getPalette throw NullPointerException when the scan reaches that entry.
             */
            private String mode;
            private String font;
            private String bg;
            private String headerbar;
            private String buttonbar;

            public String getMode() {return this.mode; }
            public String getButtonbar() { return this.buttonbar; }
            public String getHeaderbar() { return this.headerbar; }
            public String getBg() { return this.bg; }
            public String getFont() { return this.font; }
        }

        private boolean darkencolors;
        private boolean fullwidthcontent;
        private boolean headerbarcolor;
        private boolean buttonbarcolor;
        /**
         * Stored apart from the palette list; nothing in this class uses it to pick an entry,
         * since palettes are selected by mode.
         */
        private int paletteid;
        /**
         * While left at its initial empty value, getPalette returns null for any mode.
         */
        private ArrayList<Palette> palette = new ArrayList<Palette>();

        public boolean isDarkencolors() {return this.darkencolors;}
        public boolean isFullwidthcontent() {return this.fullwidthcontent;}
        public boolean isHeaderbarcolor() {return this.headerbarcolor;}
        public boolean isButtonbarcolor() {return this.buttonbarcolor;}
        /**
         * Returns the first palette whose mode equals the argument, or null if none match. For
         * example, with modes ["day","night"], getPalette("night") returns the second entry and
         * getPalette("Night") returns null. A null argument matches nothing, because equals on a
         * non-null mode is false for null.
         */
        public Palette getPalette(String mode) {
            for(Palette p : this.palette) {
                if(p.getMode().equals(mode)) return p;
            }
            return null;
        }
        public int getPaletteid() {return this.paletteid;}
        public void setPaletteid(int paletteid) { this.paletteid = paletteid; }
    }

    /**
     * Common icon configuration, e.g. for application, headerbar buttonbar, stream etc.
     */
    public static class Icon implements Serializable, Cacheable {
        private String lastmodified;
        private String url;

        @Override
        public String getLastmodified() { return this.lastmodified; }
        @Override
        public String getUrl() { return this.url; }
    }

    /**
     * Splash configuration.
     */
    protected static class Splash implements Serializable, Cacheable {
        private String lastmodified;
        private String url;
        private String ad;

        public String getLastmodified() { return this.lastmodified; }
        public String getUrl() { return this.url; }
        public String getAd() { return this.ad; }
    }

    /**
     * Home configuration.
     */
    protected static class Home implements Serializable, Cacheable {
        private String title;
        private String lastmodified;
        private String url;

        public String getTitle() { return this.title; }
        public String getLastmodified() { return this.lastmodified; }
        public String getUrl() { return this.url; }
    }

    /**
     * Info configuration.
     */
    protected static class Info implements Serializable {
        /**
         * Has a url but no last-modified value, so unlike its neighbours it does not implement
         * Cacheable.
         */
        private String title;
        private String url;

        public String getTitle() { return this.title; }
        public String getUrl() { return this.url; }
    }

    /**
     * Configuration for the "powered by" information.
     */
    protected static class Poweredby implements Serializable, Cacheable {
        private String lastmodified;
        private String url;

        @Override
        public String getLastmodified() { return this.lastmodified; }
        @Override
        public String getUrl() { return this.url; }
    }

    /**
     * Headerbar configuration.
     */
    protected static class Headerbar implements Serializable, Cacheable {
        private String lastmodified;
        private String url;

        @Override
        public String getLastmodified() { return this.lastmodified; }
        @Override
        public String getUrl() { return this.url; }
    }

    /**
     * Buttonbar configuration.
     */
    public static class Buttonbar implements Serializable, Cacheable {


        /**
         * Button configuration
         */
        public static class Button implements Serializable, Cacheable {
            /**
             * Ids -1 and -2 mark special buttons that Buttonbar.getButtons leaves out; any other
             * id counts as regular.
             */
            private int id;
            private String name;
            private String lastmodified;
            private String url;
            private String mimetype;
            private Icon icon;
            private StreamList streamlist = null;
            private String ad;


            public int getId() { return this.id; }
            public String getName() { return this.name; }
            public String getMimetype() { return this.mimetype; }
            public String getLastmodified() { return this.lastmodified; }
            public String getUrl() { return this.url; }
            public Icon getIcon() { return this.icon; }
            public StreamList getStreamlist() { return this.streamlist; }

            /**
             * Button is mutable through these setters, unlike most configuration types; ad has no
             * setter.
             */
            public void setId(int id) { this.id = id; }

            public void setName(String name) { this.name = name; }

            public void setMimetype(String mimetype) { this.mimetype = mimetype; }

            public void setLastmodified(String lastmodified) {  this.lastmodified = lastmodified; }

            public void setIcon(Icon icon) {  this.icon = icon; }

            public void setStreamlist(StreamList streamlist) {  this.streamlist = streamlist; }

            public void setUrl(String url) { this.url = url; }

            public String getAd() {return this.ad;}

        }
        private String lastmodified;
        private String url;
        /**
         * Holds the full list, including the special ids, and starts empty, so the scans below
         * work even when no buttons were given.
         */
        private ArrayList<Button> button = new ArrayList<Button>();

        @Override
        public String getLastmodified() { return this.lastmodified; }
        @Override
        public String getUrl() { return this.url; }

        /**
         * Returns the internal list itself, so additions or removals through it change this button
         * bar.
         */
        public ArrayList<Button> getAllButtons() { return this.button; }

        /**
         * return list of "regular" buttons - all except the special ids -1 and -2
         */
        public ArrayList<Button> getButtons() {
            // Builds a new list on every call, so changing the result leaves the stored list
            // alone, though the Button objects are shared.
            ArrayList<Button> ret = new ArrayList<Button>();
            for(Buttonbar.Button b : this.button) {
                // Keeps the original order of the regular buttons, which getButtonIndex relies on
                // for its positions.
                if(!(b.getId() == -1 || b.getId() == -2))
                    ret.add(b);
            }
            return  ret;
        }
        /**
         * Gives the position among regular buttons only, not in the full list. For example, with
         * ids [-1, 5, 7], getButtonIndex(7) is 1, and getButtonIndex(-1) is -1 because special
         * buttons are filtered out first. With duplicate ids, the first position wins.
         */
        public int getButtonIndex(int id) {
            int index = 0;
            for(Buttonbar.Button b : this.getButtons()) {
                if(b.getId() == id) return index;
                index++;
            }
            return -1;
        }

        /**
         * Searches the full list, unlike getButtonIndex, so the special ids -1 and -2 can be found
         * here; returns the first match or null.
         */
        public Buttonbar.Button getButtonById(int id) {
            for(Button b : this.button) {
                if(b.getId() == id) return b;
            }

            return null;
        }
    }

    /**
     * A single stream entry.
     */
    public static class Stream implements Serializable {
        private int id;
        private String mimetype = null;
        private String url = null;
        private StreamMetaData metadata = null;
        private Icon icon = null;
        private String name = null;
        private String ad = null;

        public String getMimetype() { return this.mimetype; }
        public String getUrl() { return this.url; }
        public StreamMetaData getMetadata() { return this.metadata; }
        public Icon getIcon() { return this.icon; }
        public String getName() { return this.name; }
        public int getId() {return this.id; }
        public String getAd() {return this.ad;}

    }

    /**
     * A list of streams
     */
    public static class StreamList implements Serializable {
        /**
         * getStreams returns this same list, so an untouched stream list yields an empty list
         * rather than null.
         */
        private ArrayList<Stream> stream = new ArrayList<Stream>();
        /**
         * Carries the same url and last-modified pair as the Cacheable types but does not
         * implement that interface, so it cannot be passed where a Cacheable is expected.
         */
        private String url = null;
        private String lastmodified = null;
        private String name = null;

        public ArrayList<Stream> getStreams() { return this.stream; }
        public String getUrl() { return  this.url;}
        public String getLastmodified() { return this.lastmodified; }
        public String getName() { return this.name; }
    }

    /**
     * Stream metadata.
     */
    public static class StreamMetaData implements Serializable {
        private String mimetype = null;
        private String url = null;
        private String artist = null;
        private String title = null;
        private String image = null; //url

        public String getMimetype() { return this.mimetype; }
        public String getUrl() { return this.url; }
        public String getArtist() { return this.artist; }
        public String getTitle() {return this.title; }
        public String getImage() { return this.image; }

        /**
         * The only setter here, letting the metadata url be replaced while the other fields stay
         * unchanged.
         */
        public void setUrl(String url) { this.url = url; }
    }
}
