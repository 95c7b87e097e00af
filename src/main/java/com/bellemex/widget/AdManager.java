/*
 * Builds ad request URLs from a slot URI plus cached device facts, fetches the ad over HTTP and
 * returns the parsed JSON when the server reports success. requestAd drives the path createAdUrl,
 * retrieveAd, createJSONObject, and a failure anywhere on it ends in null. One shared instance per
 * activity keeps the HTTP client, the activity's HTTP context and the in-flight request that
 * abortRequest cancels. Hosts starting with "test-" skip the network: two return fixed responses
 * and the rest give null.
 */
package com.bellemex.widget;

import android.content.Context;
import android.util.Log;

import com.velmetec.apptronic.AppActivity;
import com.bellemex.util.AppHttpKeepAliveStrategy;
import com.bellemex.util.Constants;
import com.bellemex.util.DeviceInfoCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The AdManager is a Singleton.
 */
public class AdManager {

	public static final String TAG = "AdManager";

	private static AdManager INSTANCE;
	
	/**
	 * createAdUrl fills the fifteen %s slots in exactly this order, so a parameter is added or
	 * moved in both places together.
	 */
	private static final String AD_URL_TEMPLATE = "https://engine.bellemex.com/map/engine/sdk"
					+ "?sid=%s" +
					"&coordinates=%s" +
					"&ver=%s" +
					"&mode=%s" +
					"&uuid=%s" +
					"&deviceManufacturer=%s" +
					"&deviceModel=%s" +
					"&deviceVersion=%s" +
					"&deviceOsPlatform=%s" +
					"&deviceLocale=%s" +
					"&operator=%s" +
					"&countryCode=%s" +
					"&screenWidth=%s" +
					"&screenHeight=%s" +
					"&connectionType=%s";


	/**
	 * The cached manager is reused only for the same Context object, compared by identity. Any
	 * other Context replaces it, so a manager built for an earlier activity is dropped.
	 */
	public static AdManager getInstance(Context context) {
		synchronized (AdManager.class) {
			// a new activity gets a manager of its own, so none keeps one that is gone
			if (INSTANCE == null || INSTANCE.context != context) {
				INSTANCE = new AdManager(context);
			}
		}
		return INSTANCE;
	}

	private DefaultHttpClient httpClient;
	private HttpGet httpGet;

	private DeviceInfoCache dic;

	private AppActivity context;

	private HttpContext httpContext;

	private AdManager(Context context) {
		dic = new DeviceInfoCache(context);

		httpClient = new DefaultHttpClient();
		// Connect and read timeouts are both 5000 ms, so a stalled server ends in a
		// SocketTimeoutException after about five seconds.
		httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());

		// The Context must be an AppActivity or this cast throws. Its HTTP context is passed to
		// every request.
		this.context = (AppActivity)context;
		this.httpContext = this.context.getHttpContext();

	}

	/**
	 * Create the ad url as a URI
	 */
	public URI createAdUrl(URI sid) throws URISyntaxException {
		// A null URI, or one with no host, yields null, which retrieveAd treats as no ad.
		if (sid == null ||sid.getHost() == null) {
			sid = null;
		} else {
			if(!sid.getHost().startsWith("test-")) {
				try {

					String uriString = String.format(AD_URL_TEMPLATE,
									URLEncoder.encode(sid.getHost(), "US-ASCII"),
									URLEncoder.encode(""),
									URLEncoder.encode(Constants.VERSION, "US-ASCII"),
									URLEncoder.encode(Constants.MODE, "US-ASCII"),
									URLEncoder.encode(dic.getUuid() == null ? "" : dic.getUuid(), "US-ASCII"), //UUID
									URLEncoder.encode(dic.getDeviceManufacturer() == null ? "" : dic.getDeviceManufacturer(), "US-ASCII"), //deviceManufacturer
									URLEncoder.encode(dic.getDeviceModel() == null ? "" : dic.getDeviceModel(), "US-ASCII"), //deviceModel
									URLEncoder.encode(dic.getDeviceVersion() == null ? "" : dic.getDeviceVersion(), "US-ASCII"), //deviceVersion
									URLEncoder.encode(dic.getDeviceOSPlatform() == null ? "" : dic.getDeviceOSPlatform(), "US-ASCII"), //deviceOSPlatform
									URLEncoder.encode(dic.getDeviceLocale() == null ? "" : dic.getDeviceLocale(), "US-ASCII"), //deviceLocale
									URLEncoder.encode(dic.getOperator() == null ? "" : dic.getOperator(), "US-ASCII"), //operator
									URLEncoder.encode(dic.getCountryCode() == null ? "" : dic.getCountryCode(), "US-ASCII"), //countryCode
									URLEncoder.encode(dic.getScreenWidth() == null ? "" : dic.getScreenWidth(), "US-ASCII"), //screenWidth
									URLEncoder.encode(dic.getScreenHeight() == null ? "" : dic.getScreenHeight(), "US-ASCII"), //screenHeight
									URLEncoder.encode(dic.getConnectionType() == null ? "" : dic.getConnectionType(), "US-ASCII")); //connectionType
	
					if (sid.getQuery() != null) {
						uriString += "&";
						uriString += sid.getQuery();
					}
	
					sid = new URI(uriString);
	
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// The checked encoding exception is turned into a URISyntaxException, so
					// callers handle a single failure type.
					throw new URISyntaxException("Could not compose URI", e.getMessage());
				}
			}
		}
		return sid;

	}

	/**
	 * A null slot, an uncanned test host, a noad or error status, or any exception all give null.
	 */
	public JSONObject requestAd(URI sid) {
		try {
			URI adUrl = createAdUrl(sid);
			JSONObject adResponse = retrieveAd(adUrl);
			if (adResponse != null) {
				return adResponse;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unhandled exception thrown from ad request", e);
		}

		return null;
	}

	/**
	 * Acts only while execute is still running; retrieveAd clears httpGet once execute returns, so
	 * reading the body cannot be aborted here.
	 */
	public void abortRequest() {
		if (httpGet != null) {
			httpGet.abort();
		}
	}

	public JSONObject retrieveAd(URI adUrl) {
		if(adUrl != null) {
			String responseStr = null;
			if(adUrl.getHost().equals("test-button-1")) {
				responseStr = "{\"showonload\":\"false\",\"status\": \"ok\", \"reqId\": \"1476477219\", \"adId\": \"1315\", \"type\": \"normal\", "
						+ "\"code\": \" <a href=\\\"http://engine.bellemex.com/map/engine/click?sid=41ee3e41-d28f-40e0-a797-ea043e7e7462&asid=c2e3abc6-3c34-438b-a4a3-ef97c02f6936&adid=1315&rlid=1476477219\\\" target=\\\"_parent\\\"><img src=\\\"http://engine.bellemex.com/map/engine/showbanner?sid=41ee3e41-d28f-40e0-a797-ea043e7e7462&asid=c2e3abc6-3c34-438b-a4a3-ef97c02f6936&adid=1315\\\" border=\\\"0\\\" style=\\\"border: 0\\\" /></a> <script>ad.onLoad();</script>\","
						+ "\"inAnimation\":\"up (fade)\",\"outAnimation\":\"down (fade)\",\"showTime\":30,\"updateFrequency\":86400}";
			} else if(adUrl.getHost().equals("test-stream-1")) {
				responseStr =  "{\"status\": \"ok\", \"reqId\": \"6856276262\", \"adId\": \"4141\", \"type\": \"expandable\", \"locationCacheUpdateFrequency\": \"3600\", \"code\": \" <!-- preroll url=\\\"http://" + context.getServer().substring("http://".length()) + "/smartclip-wrapper.xml\\\" closable=\\\"YES\\\" --> \", \"adLayout\":{\"width\":\"auto\"},\"inAnimation\":\"left\",\"outAnimation\":\"right\",\"showTime\":600,\"updateFrequency\":90}";
			} else {
				if(adUrl.getHost().startsWith("test-")){
					return null;
				}
				BufferedReader reader = null;
				try {
					httpGet = new HttpGet(adUrl);
					httpGet.setHeader("User-Agent", AppActivity.userAgent);
					httpGet.addHeader("Cache-Control", "no-cache, no-transform");
					HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
					// Cleared once execute returns, so abortRequest stops affecting this request.
					httpGet = null;
	
					StringBuilder sb = new StringBuilder();
					reader = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity().getContent()));
					String line = null;
					// readLine drops line breaks, so the body is joined into one string before
					// parsing.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					responseStr = sb.toString();
				}catch (SocketException e) {
					Log.d(TAG, "Ad request interrupted");
				}
				catch (SocketTimeoutException e) {
					Log.d(TAG, "Ad request timed out");
				} catch (Exception e) {
					Log.e(TAG, "Unhandled exception thrown from ad request", e);
				} finally {
					if(reader != null)
						try {
							reader.close();
						} catch (Exception e2) {
							Log.e(TAG, "Error closing reader in request ad method", e2);
						}
				}
			}
			
			if(responseStr != null)
				return createJSONObject(responseStr);
		}

		return null;
	}

	/**
	 * Only status ok, in any case, is accepted. noad, error and unknown statuses give null, with
	 * errorText logged for error. Malformed JSON, or a missing status or errorText, throws inside
	 * the try and also gives null.
	 */
	private JSONObject createJSONObject(String adResponseStr) {
		try {
			JSONObject reader = new JSONObject(new JSONTokener(adResponseStr));
			String status = reader.getString("status");
			if (status != null) {
				if (status.equalsIgnoreCase("ok")) {
					return reader;
				} else if (status.equalsIgnoreCase("noad")) {
					return null; // no ad to show
				} else if (status.equalsIgnoreCase("error")) {
					String errorText = reader.getString("errorText");
					Log.e(TAG, errorText);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Unhandled exception thrown from createJSONObject", e);
		}
		return null;
	}

	/**
	 * The device snapshot taken when this manager was created.
	 */
	public DeviceInfoCache getDic() {
		return dic;
	}
}
