/*
 * Background daemon that polls a stream's metadata XML to keep the activity's title and cover art
 * current. On each cycle, under lock, it fetches the XML from the metadata URL and parses it with
 * a SAX handler. The handler matches element names configured in the StreamMetaData and calls
 * setTitle, setArtist and setImage. The loop then reports the combined title and downloads the
 * image when its URL has changed. setMetadata, called from another thread, swaps the stream and
 * wakes the loop, and end stops it.
 */
package com.velmetec.spodtronic;

import android.graphics.drawable.BitmapDrawable;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.Configuration;
import com.velmetec.apptronic.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumArtThread extends Thread {
	private AppActivity			context;
	private Configuration.StreamMetaData		metadata;
	private int									streamID;
	private String								imageUrl;
	private String								currentImageUrl;
	private String								title;
	private String								artist;
	/**
	 * Checked once per cycle; end clears it and interrupts the wait so the loop exits promptly.
	 */
	boolean										running			= true;
	private Object								lock			= new Object();
	private XMLReader reader;

	private static class MetadataHandler extends DefaultHandler {
		private enum TagType {
			NONE, ARTIST, TITLE, IMAGE
		}
		private AlbumArtThread	albumArtThread;
		private TagType	currentTag = TagType.NONE;
		private String	currentValue = "";
		
		public MetadataHandler(AlbumArtThread albumArtThread) {
			this.albumArtThread = albumArtThread;
		}

		@Override
		public void startElement(String uri, String localname, String qName, Attributes attributes) {
			// Reset at every element so that only text inside the configured artist, title or
			// image elements is collected.
			currentTag = TagType.NONE;
			if (localname != null && albumArtThread.getStreamMetadata() != null) {
				if (localname.equals(albumArtThread.getStreamMetadata().getArtist())) {
					currentTag = TagType.ARTIST;
				} else if (localname.equals(albumArtThread.getStreamMetadata().getTitle())) {
					currentTag = TagType.TITLE;
				} else if (localname.equals(albumArtThread.getStreamMetadata().getImage())) {
					currentTag = TagType.IMAGE;
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			if (currentTag != TagType.NONE) {
				// SAX may split one text node over several calls, so the pieces are appended until
				// endElement.
				currentValue += new String(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String uri, String localname, String qName) {
			if (currentTag != TagType.NONE) {
				if (currentTag == TagType.TITLE) {
					albumArtThread.setTitle(currentValue);
				} else if (currentTag == TagType.ARTIST) {
					albumArtThread.setArtist(currentValue);
				} else if (currentTag == TagType.IMAGE) {
					albumArtThread.setImage(currentValue);
				}
				currentTag = TagType.NONE;
				currentValue = "";
			}
		}
	}

	public AlbumArtThread(AppActivity context) throws SAXException, ParserConfigurationException {
		this.context = context;
		setDaemon(true);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// the handler matches local names, which only a namespace aware parser reports everywhere
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		reader = parser.getXMLReader();
		// Keep remote metadata from pulling in external entities, where the parser allows it
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		reader.setContentHandler(new MetadataHandler(this));
	}

	@Override
	public void run() {
		while (running) {
			synchronized (lock) {
				if (metadata != null && metadata.getUrl() != null && !"".equals(metadata.getUrl())) {
					try {
						artist = null;
						title = null;
						// Captured before the slow fetches so the cover is tagged with the stream
						// that was current when this cycle began, even if setMetadata changes
						// streamID meanwhile.
						int fetchedStreamID = streamID;
						BitmapDrawable bitmap = null;

						InputStream in = Util.fetchFile(metadata.getUrl(), null).getIn();
						try {
							reader.parse(new InputSource(in));
						} finally {
							in.close();
						}

						if (title != null || artist != null) {
							// Joins with " -- " only when both parts have non-blank text. Artist
							// "A" and title "B" give "A -- B"; a null artist with title "B" gives
							// "B".
							context.handleNewTitle((artist != null ? artist : "") + ((artist != null && artist.trim().length() > 0 && title != null && title.trim().length() > 0) ? " -- " : "") + (title != null ? title : ""));
						}
						if (imageUrl != null && !imageUrl.equals(currentImageUrl)) {
							in = Util.fetchFile(imageUrl, null).getIn();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int blockSize;
							byte[] buffer = new byte[1024];
							try {
								while ((blockSize = in.read(buffer)) != -1) {
									baos.write(buffer, 0, blockSize);
								}
							} finally {
								in.close();
							}
							baos.close();

							// With a cover flow count other than 1, the image goes to
							// Util.getReflectedBitmap with the cover flow's width and height. With
							// exactly one item, it is used as loaded.
							if (context.getCoverFlow().getCount() != 1) {
								bitmap = Util.getReflectedBitmap(context.getResources(), 4, Util.loadBitmap(context.getResources(), new ByteArrayInputStream(baos.toByteArray())).getBitmap(), context.getCoverFlow().getWidth(), context.getCoverFlow().getHeight());
							} else {
								bitmap = Util.loadBitmap(context.getResources(), new ByteArrayInputStream(baos.toByteArray()));
							}

							context.setCover(fetchedStreamID, bitmap);
							// Recorded only after setCover, so a failed download keeps the old URL
							// and is retried on the next cycle.
							currentImageUrl = imageUrl;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// Waiting releases the lock. It returns after 10 seconds, or sooner when
					// setMetadata calls notifyAll.
					lock.wait(10000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void end() {
		running = false;
		this.interrupt();
	}

	private Configuration.StreamMetaData getStreamMetadata() {
		return metadata;
	}
	
	public void setMetadata(int streamID, Configuration.StreamMetaData metadata) {
		this.streamID = streamID;
		this.metadata = metadata;
		// Cleared so no image is downloaded for the new stream until its own metadata names one.
		this.imageUrl = null;
		if (metadata != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		} else {
			// With no metadata, the cover is cleared under stream id 0 and the last URL is
			// forgotten, so the same image is downloaded again if a later stream names it.
			context.setCover(0, null);
			currentImageUrl = null;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImage(String imageUrl) {
		// Spaces are always escaped, but ampersands only when there is no query. "a b&c.jpg"
		// becomes "a%20b%26c.jpg", while "x.jpg?a=1&b=2" keeps its ampersands.
		String s = imageUrl.replaceAll(" ", "%20");
		if (s.indexOf('?') == -1) {
			s = s.replaceAll("&", "%26");
		}
		this.imageUrl = s;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}
}
