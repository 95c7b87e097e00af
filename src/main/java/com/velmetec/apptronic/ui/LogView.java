/*
 * A WebView that displays pages fetched by its own HTTP client. loadSynchronousUrl blocks on a GET
 * that shares the activity's cookie store. For a 200 response of type text/html, it posts the
 * decoded HTML to the UI thread with the final URL as base. A lock and the loading flag make a
 * caller wait while an earlier post is still pending, until the finish callback for a data: URL or
 * a load error clears the flag, or for up to 60 seconds. Pages reported for other URLs are
 * replaced with an empty page 100 ms after they finish, and caching is switched off.
 */
package com.velmetec.apptronic.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmetec.apptronic.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class LogView extends WebView {
	private LogViewChromeClient logViewChromeClient=new LogViewChromeClient();
	private HttpContext httpContext;
	private DefaultHttpClient httpClient=new DefaultHttpClient();
	/**
	 * Guards loading; waiting callers and the finish and error callbacks all synchronize on it.
	 */
	private Object lock=new Object();
	boolean loading=false;

	/**
	 * Thrown by loadSynchronousUrl for any status other than 200, for example "HTTP not OK:404 Not
	 * Found".
	 */
	public class LogCallException extends Exception {

		public LogCallException(String string) {
			super(string);
		}
	}

	public LogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public LogView(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * Shared by all constructors; the context must be an AppActivity, whose HTTP context supplies
	 * the cookie store.
	 */
	private void initialize() {
		setWebViewClient(webViewClient);
		setWebChromeClient(logViewChromeClient);
    	getSettings().setAppCacheEnabled(false);
    	getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	httpContext=((AppActivity) getContext()).getHttpContext();
	}
	
	/**
	 * Must run off the UI thread: it blocks on the network and in lock.wait, and the callbacks
	 * that end the wait run on the UI thread, so there the wait could only end by its 60 s
	 * timeout.
	 */
	public void loadSynchronousUrl(String url) throws URISyntaxException, ClientProtocolException, IOException, ProtocolException,LogCallException {
		HttpGet httpRequest = new HttpGet();
		URI uri=new URI(url);
		httpRequest.addHeader("User-Agent", AppActivity.userAgent);
		httpRequest.addHeader("Cache-Control", "no-cache, no-transform");
		httpRequest.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
		httpRequest.setURI(uri);

		BasicHttpContext localContext =  new BasicHttpContext();
		// A fresh context per call keeps request state separate, while cookies are read from and
		// stored into the activity's shared store.
		localContext.setAttribute(ClientContext.COOKIE_STORE, httpContext.getAttribute(ClientContext.COOKIE_STORE));
		HttpResponse response = httpClient.execute(httpRequest,localContext);
		if (response.getStatusLine().getStatusCode()==200) {
			HttpHost host = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
			String finalUrl=host.toURI() + currentReq.getURI().toString();

			Header contentType = response.getLastHeader("Content-Type");
			if (contentType!=null) {
				if (contentType.getValue().startsWith("text/html")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					response.getEntity().writeTo(baos);
					baos.close();
					// The charset comes from the Content-Type header and falls back to US-ASCII.
					String charset=EntityUtils.getContentCharSet(response.getEntity());
					final String html=new String(baos.toByteArray(),charset!=null ? charset : "US-ASCII");
					synchronized(lock) {
						// Each wait ends by notify or after 60 s and then forces loading false, so
						// the loop leaves after one wait; an interrupt leaves the flag set and
						// waits again.
						while (loading) {
							try {
								lock.wait(60000);
								loading=false;
							} catch(InterruptedException e) {}
						}
						// Set before posting, so the next call waits until this page finishes or
						// fails.
						loading=true;
						((AppActivity)getContext()).runOnUiThread(new Runnable() {
							
							public void run() {
								// stopLoading halts any page still loading before the new HTML
								// replaces it.
								stopLoading();
								loadDataWithBaseURL(finalUrl, html, "text/html", "US-ASCII", "");
							}
						});
					}
				}
			}
			// The entity is consumed on every path, including non-HTML responses, so the
			// connection can be reused.
			EntityUtils.consume(response.getEntity());
		} else {
			EntityUtils.consume(response.getEntity());
			throw new LogCallException("HTTP not OK:"+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
		}

	}
	

	private WebViewClient webViewClient = new WebViewClient() {
        // Link clicks reload through the WebView with a no-cache header; returning true keeps it
        // from loading the URL a second time without that header.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String,String> extraHeaders = new HashMap<String,String>();
			extraHeaders.put("Cache-Control", "no-cache,no-transform");
            view.loadUrl(url, extraHeaders);
            return true;
        }
		public void onPageFinished(WebView webView, String currentUrl) {
			// A data: page finishing releases one waiting caller.
			if (currentUrl!=null && currentUrl.startsWith("data:")) {
				synchronized (lock) {
					loading=false;
					lock.notify();
				}
			} else {
				synchronized (lock) {
					// Other pages are cleared from a timer thread after 100 ms, and the empty page
					// itself is loaded on the UI thread.
					final Timer t = new Timer();
					t.schedule(new TimerTask() {
						
						public void run() {
							// one run ends the timer with its thread
							t.cancel();
							((AppActivity)getContext()).runOnUiThread(new Runnable() {
								
								public void run() {
									loadData("", "text/plain", "US-ASCII");
								}
							});
						}
					}, 100);
				}
			}
		}	
		// A failed load blanks the view and releases a waiting caller, just as a finished data:
		// page does.
		public void onReceivedError(WebView wv,int errorCode,String description,String url) {
			synchronized(lock) {
				loadData("", "text/plain", "US-ASCII");
				loading=false;
				lock.notify();
			}
		}
	};
	
	public class LogViewChromeClient extends WebChromeClient{
		/**
		 * Script alerts show as a non-cancelable dialog, and the result is confirmed only on OK.
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(getContext())
		    .setTitle("javaScript dialog")
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok,
		            new AlertDialog.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    result.confirm();
		                }
		            })
		    .setCancelable(false)
		    .create()
		    .show();
			return true;
		}
	};
}
