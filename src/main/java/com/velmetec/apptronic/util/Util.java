package com.velmetec.apptronic.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.velmetec.apptronic.AppActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Common utility functions for the application
 */
public class Util
{

	public static class HttpResult
	{
		private InputStream in = null;
		private boolean notModified = false;

		/**
		 * When notModified is true, the stream is always dropped and set to null.
		 */
		public HttpResult(InputStream in, boolean notModified)
		{
			if (notModified)
			{
				this.notModified = true;
				this.in = null;
			} else
			{
				this.notModified = false;
				this.in = in;
			}
		}

		public InputStream getIn()
		{
			return in;
		}

		public boolean isNotModified()
		{
			return notModified;
		}

	}

	/**
	 * Performs an HTTP fetch with given URL and if modified since the given date
	 * (or null indicating always), following up to 30 redirects
	 * 
	 * @param url
	 *            to fetch
	 * @param lastDate
	 *            of previously downloaded file or null indicating download
	 *            unequivocally
	 * @return result holding the input stream or the not modified flag
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws FileNotFoundException
	 */
	public static HttpResult fetchFile(
			String url,
			String lastDate)
			throws ClientProtocolException,
			IOException,
			URISyntaxException
	{

		HttpParams params = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 15 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);

		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpGet request = new HttpGet();

		URI uri = new URI(url);

		// no Host header of its own: the client names the host of each request, a redirect's too

		request.addHeader("User-Agent", AppActivity.userAgent);
		// Only a non-empty lastDate makes the request conditional.
		if (lastDate != null && lastDate.length() > 0)
		{
			request.addHeader("If-Modified-Since", lastDate);
			request.addHeader("Cache-Control", "no-store, no-transform");
		} else
		{
			request.addHeader("Cache-Control", "no-cache, no-transform");
		}
		request.addHeader("Accept-Encoding", "gzip, deflate");

		int HTTP_STATUS_REDIRECT = 302;
		int HTTP_STATUS_NOT_MODIFIED = 304;
		int HTTP_STATUS_NOT_FOUND = 404;

		HttpResponse res = null;
		// Only status 302 is followed, and only up to 30 times. After that, the last response
		// falls through to the status checks below.
		for (int i = 0;i< 30;i++)
		{
			request.setURI(uri);
			res = httpClient.execute(request);
			if (res.getStatusLine().getStatusCode() != HTTP_STATUS_REDIRECT)
			{
				break;
			}
			url = res.getFirstHeader("Location").getValue();
			uri = new URI(url);
		}
		HttpResult result = null;
		if (res.getStatusLine().getStatusCode() == HTTP_STATUS_NOT_MODIFIED)
		{
			// A 304 is treated as an error unless a date was sent.
			if (lastDate != null && lastDate.length() > 0)
			{
				result = new HttpResult(null, true);
			} else
			{
				throw new IOException("Not Modifed returned without modification date in header");
			}
		} else if (res.getStatusLine().getStatusCode() == HTTP_STATUS_NOT_FOUND)
		{
			httpClient.getConnectionManager().shutdown();
			throw new FileNotFoundException(url);
		} else if (res.getStatusLine().getStatusCode() != 200)
		{
			httpClient.getConnectionManager().shutdown();
			throw new IOException("HTTP not OK:" + res.getStatusLine().getStatusCode() + " " + res.getStatusLine().getReasonPhrase());
		} else
		{
			// Unwrap a gzip encoded body
			InputStream in = res.getEntity().getContent();
			// Only gzip is unwrapped, even though deflate is advertised in Accept-Encoding.
			Header contentEncoding = res.getFirstHeader("Content-Encoding");
			if (contentEncoding != null)
			{
				if (contentEncoding.getValue().equalsIgnoreCase("gzip"))
				{
					in = new GZIPInputStream(in);
				}
			}
			result = new HttpResult(in, false);
		}
		return result;
	}

	/**
	 * Generate a full filename using a prefix and a URL making the assumption
	 * that the image is the last entry point in the URL
	 * 
	 * @param prefix
	 *            the name of the local file without the extension
	 * @param url
	 *            of the image
	 * @return the name of the file for caching
	 */
	public static String getFilename(String prefix, String url)
	{
		StringBuffer fileBuffer = new StringBuffer(24);
		fileBuffer.append(prefix).append(".");
		fileBuffer.append(url.substring(url.lastIndexOf('.') + 1));
		return fileBuffer.toString();
	}

	/**
	 * Loads a bitmap drawable from a stream with anti-aliasing on.
	 * 
	 * @param resources
	 *            the resources used for the drawable
	 * @param imageIn
	 *            the source stream, closed after decoding
	 * @return the image as a bitmap drawable
	 * @throws IOException
	 *             throws an IO exception if it fails
	 */
	public static BitmapDrawable loadBitmap(Resources resources, InputStream imageIn) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inPurgeable = true;
		options.inInputShareable = true;
		System.gc(); // Garbage collect prior to decoding and creating next
						// image to reduce possible concurrent memory contention
		Bitmap bm = BitmapFactory.decodeStream(imageIn,null,options);
		// The caller's stream is always closed here.
		imageIn.close();
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bm);
		bitmapDrawable.setAntiAlias(true);
		return bitmapDrawable;
	}
	/**
	 *  Create a reflected bitmap making some assumptions on size and spacing 
	 * @param reflectionGap number of pixels between image and reflection
	 * @param originalImage the non-reflected image
	 * @param displayWidth the approximate width of the view to display the image
	 * @param displayHeight the approximate height of the view to display the image
	 * @return the reflected image
	 */
	public static BitmapDrawable getReflectedBitmap(
			Resources resources,
			int reflectionGap,
			Bitmap originalImage,
			int displayWidth,
			int displayHeight)
	{
		// The image gets a 1.75x height budget, then is shrunk to fit displayHeight. Example:
		// 480x800 display and a square image give width 300 and height 525, which fits, and the
		// final height is 300.
		float aspect = (float)originalImage.getWidth() / (float)originalImage.getHeight();
		//Make the image 5/8 of the screen width and determine sensible heights
		int width = (int)(displayWidth * 0.625f);
		int height = (int)(width * 1.75 / aspect);
		if (height > displayHeight){
			width = (int)(width * (float)displayHeight / (float)height);
			height = displayHeight;
		}
		height = (int)(height/1.75);
		
		Bitmap scaledImage = Bitmap.createScaledBitmap(originalImage, width, height,true);
		// The original bitmap is recycled, so callers must not use it afterwards.
		originalImage.recycle();
		
		Matrix matrix = new Matrix();

		// setup matrix to flip

		matrix.preScale(1.0f, -1.0f);
		
		// The lower half of the image, flipped vertically.
		Bitmap reflectionImage = Bitmap.createBitmap(scaledImage,0,height/2, width, height/2,matrix, false);
		// The canvas holds a quarter-height top margin, the image, and a half-height reflection:
		// 0.25h + h + 0.5h tall.
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height/2+height+height/4), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmapWithReflection); 
		canvas.drawBitmap(scaledImage, 0, height/4, null); 
		scaledImage.recycle();
		
		// The reflection starts reflectionGap pixels below the image.
		canvas.drawBitmap(reflectionImage, 0, height/4+height+reflectionGap, null); 
		reflectionImage.recycle();
		Paint paint = new Paint();
		// Fades the reflection from 0x70 alpha to fully transparent.
		LinearGradient shader = new LinearGradient(
			0,
			height/4+height,
			0,
			bitmapWithReflection.getHeight() + reflectionGap,
			0x70ffffff,
			0x00ffffff,
			Shader.TileMode.CLAMP);
		paint.setShader(shader); 
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height/4+height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmapWithReflection);
		bitmapDrawable.setAntiAlias(true);
		return bitmapDrawable;
	}

}
