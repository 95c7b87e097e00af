/*
 * Parses a KML stream with a SAX handler that builds a KML object as elements close. Text is
 * gathered between a start tag and an end tag. Each Placemark element opens a Placemark that the
 * tags inside it fill in, and its end tag adds it to the list. A name outside any placemark
 * becomes the document name.
 */
package com.velmetec.apptronic.ui.map;

import com.google.android.maps.GeoPoint;
import com.velmetec.spodtronic.httpserver.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the document name and the placemarks of a KML file
 */
public class KMLParser {

	public static class KML {
		private String name;
		private List<Placemark> placemarks = new ArrayList<Placemark>();

		public String getName() { return name; }
		public List<Placemark> getPlacemarks() { return placemarks; }
	}

	public static class Placemark {
		private String name;
		private String description;
		private boolean open;
		private Point point;

		public String getName() { return name; }
		public String getDescription() { return description; }
		public boolean isOpen() { return open; }
		public Point getPoint() { return point; }
	}

	public static class Point {
		private GeoPoint coordinates;

		/**
		 * @param text KML coordinates: longitude,latitude[,altitude] in degrees
		 */
		Point(String text) {
			// For "24.9384,60.1699,0" longitude is 24.9384 and latitude 60.1699, giving a GeoPoint
			// of 60169900 and 24938400 microdegrees, latitude first; altitude is ignored.
			String[] parts = text.trim().split(",");
			double longitude = Double.parseDouble(parts[0].trim());
			double latitude = Double.parseDouble(parts[1].trim());
			coordinates = new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}

		public GeoPoint getCoordinates() { return coordinates; }
	}

	private static class KMLHandler extends DefaultHandler {
		private KML kml = new KML();
		private Placemark placemark = null;
		private StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Clearing here drops whitespace between tags, so an element's value is only text
			// inside it.
			text.setLength(0);
			if ("Placemark".equals(localName)) placemark = new Placemark();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String value = text.toString().trim();
			if ("Placemark".equals(localName)) {
				kml.placemarks.add(placemark);
				placemark = null;
			} else if (placemark != null) {
				// A placemark without coordinates keeps a null point, and open is true only for
				// the text 1.
				if ("name".equals(localName)) placemark.name = value;
				else if ("description".equals(localName)) placemark.description = value;
				else if ("open".equals(localName)) placemark.open = "1".equals(value);
				else if ("coordinates".equals(localName)) placemark.point = new Point(value);
			} else if ("name".equals(localName) && kml.name == null) {
				// Only the first such name counts, so later names outside placemarks do not
				// replace it.
				kml.name = value;
			}
			text.setLength(0);
		}
	}

	public static KML parseStream(InputStream in) throws IOException, SAXException {
		KMLHandler handler = new KMLHandler();
		IOUtils.parseXML(in, handler);
		return handler.kml;
	}
}
