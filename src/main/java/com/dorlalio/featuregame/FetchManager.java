/*
 * Sends protobuf messages to fixed HTTP endpoints and downloads icon images. The two connect
 * overloads POST the serialized request with 20-second timeouts, feature requests to uri and click
 * reports to uri2. Each parses a 200 body into the matching response type and returns null on any
 * other status, parse failure or I/O error. getImageFromNet GETs an image after re-encoding its
 * query string. Each call creates its own DefaultHttpClient and shuts its connection manager down
 * in finally, so no connection state carries between calls.
 */
package com.dorlalio.featuregame;

import android.content.Context;
import android.util.Log;

import java.net.SocketException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FetchManager {

	/**
	 * Public and non-final, so callers may point the feature and click requests at another
	 * endpoint before connecting.
	 */
	public static String uri = "http://promo.example:8090/feature/f";
	public static String uri2 = "http://promo.example:8090/feature/c";
	static Context mContext;
	
	public static Featuregame.FeatrueGameResponse connect( Featuregame.FeatrueGameRequest req ) {
		Featuregame.FeatrueGameResponse response = null;

		// Values in milliseconds: 20000 = 20 seconds to connect and at most 20 seconds between
		// reads.
		int timeoutConnection = 20000;
		int timeoutSocket = 20000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost post = new HttpPost(uri);
		ByteArrayEntity entity = new ByteArrayEntity(req.toByteArray());
		post.setEntity(entity);
		HttpResponse httpresponse;

		byte[] b = null;
		try {
			httpresponse = httpclient.execute(post);
			// A non-200 status aborts without reading the body; b stays null and the method
			// returns null.
			if (httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				post.abort();
			} else {
				b = EntityUtils.toByteArray(httpresponse.getEntity());
			}

			if (b != null) {
				// parseFrom throws on malformed bytes; that is caught below and response stays
				// null.
				response = Featuregame.FeatrueGameResponse.parseFrom(b);
			}

		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// Runs on every path, including exceptions, so the client's sockets are released.
			httpclient.getConnectionManager().shutdown();
		}

		return response;
	}
	
	/**
	 * Same flow as the overload above, but posts to uri2 and parses a click response.
	 */
	public static Featuregame.FeatrueGameClickResponse connect( Featuregame.FeatrueGameClickRequest req ) {
		Featuregame.FeatrueGameClickResponse response = null;

		int timeoutConnection = 20000;
		int timeoutSocket = 20000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost post = new HttpPost(uri2);
		ByteArrayEntity entity = new ByteArrayEntity(req.toByteArray());
		post.setEntity(entity);
		HttpResponse httpresponse;

		byte[] b = null;
		try {
			httpresponse = httpclient.execute(post);
			if (httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				post.abort();
			} else {
				b = EntityUtils.toByteArray(httpresponse.getEntity());
			}

			if (b != null) {
				response = Featuregame.FeatrueGameClickResponse.parseFrom(b);
			}

		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return response;
	}
	
	/**
	 * Returns the response body bytes on status 200, otherwise null. Any exception, such as
	 * invalid URI syntax or a network error, also gives null.
	 */
	public static byte[] getImageFromNet( String url ) {
    	byte[] image = null;
    	HttpClient client = null;
        URI sourceUri = null;
    	try {
        	client = new DefaultHttpClient();
        	
        	/* rebuild the uri with an encoded query part */
        	
			sourceUri = new URI(url);
			// The query parameters are decoded here and encoded again by format below. For
			// example, a query q=%41 decodes to A and is sent as q=A.
			List<NameValuePair> params = URLEncodedUtils.parse(sourceUri, HTTP.UTF_8);

	        Log.w("FetchImagemanager","Url: "+sourceUri.toString());
	        
	        // The URI is rebuilt from scheme, host, port and path with the query parameters of url
	        // encoded again; a fragment is dropped.
	        URI encodedUri = URIUtils.createURI(sourceUri.getScheme(), sourceUri.getHost(), sourceUri.getPort(), sourceUri.getPath(),
	                URLEncodedUtils.format(params, HTTP.UTF_8), null);
	        
        	HttpGet req_get = new HttpGet(encodedUri);
        	HttpResponse response = client.execute(req_get);
        	
        	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        		req_get.abort();
        	} else {
        		image = EntityUtils.toByteArray(response.getEntity());	
        	}
	        
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// client is null only when the DefaultHttpClient constructor itself threw.
        	if ( client != null) {
        		client.getConnectionManager().shutdown();
        	}
        }
    	
    	return image;
    }
}
