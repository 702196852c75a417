/*
 * Sends form-encoded HTTP POST requests through one Apache HttpClient and cookie store. The reply
 * is returned as a string or parsed Json, passed as a stream to a handler, or copied to an output
 * stream. Each request is built by prepareHttpRequest and registered in the requests list so
 * abortAllRequests can cancel it, then removed by finalizeHttpRequest in a finally block.
 * Asynchronous variants start an HttpAsyncHandler thread that runs the matching blocking method
 * and reports to an IResponseHandler. Failures fire events to the FastFrp listener and rethrow,
 * unless the request was aborted, in which case the call returns null or false.
 */
package com.lanmeza.framework.utils.http;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequestManager extends FastFrp<HttpRequestManager, HttpRequestManager.Events> {

	/**
	 * CONNECTION_FAILED fires when a request that was not aborted fails. REQUEST_ERROR fires with
	 * the error text when a JSON reply carries an "error" field.
	 */
	public enum Events {
		CONNECTION_FAILED,
		REQUEST_ERROR,
	};
	
	private HttpRequestDebugger debugger;
	/**
	 * Package-private so HttpRequestDebugger can list its cookies. The client uses it as its
	 * default store, so cookies received are sent with every later request of this manager.
	 */
	final BasicCookieStore cookieStore = new BasicCookieStore();
	private final ISSLKeyStore sslKeystore;
	private final CloseableHttpClient httpClient;
	/**
	 * Holds the requests in flight. Every access synchronizes on the list itself, because
	 * asynchronous threads add and remove entries while abortAllRequests iterates.
	 */
	private final ArrayList<HttpPost> requests;
	private Charset defaultCharset;
	
	public HttpRequestManager(int timeout, ISSLKeyStore sslKeystore, FastFrpListener<HttpRequestManager, Events> eventTarget) {
	    super(eventTarget);

	    this.sslKeystore = sslKeystore;
		HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultCookieStore(this.cookieStore);

	    if(sslKeystore != null) {
			clientBuilder.setSslcontext(this.sslKeystore.getSslContext());
	    }

	    // A timeout of zero or less keeps the client's default request config. A positive value,
	    // in milliseconds, sets both the connect and socket timeouts.
	    if(timeout > 0) {
			RequestConfig reqConf = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setSocketTimeout(timeout)
				.build();

	    	clientBuilder.setDefaultRequestConfig(reqConf);
		}

	    this.httpClient = clientBuilder.build();
	    this.requests = new ArrayList<HttpPost>();
	    this.defaultCharset = StandardCharsets.UTF_8;
    }

    public HttpRequestManager(ISSLKeyStore sslKeystore, FastFrpListener<HttpRequestManager, Events> eventTarget) {
    	this(0, sslKeystore, eventTarget);
    }

    public HttpRequestManager(int timeout, FastFrpListener<HttpRequestManager, Events> eventTarget) {
		this(timeout, null, eventTarget);
	}
    
    public HttpRequestManager(FastFrpListener<HttpRequestManager, Events> eventTarget) {
    	this(null, eventTarget);
    }
    
    /**
     * An IOException from closing is swallowed, so close never throws it.
     */
    public void close() {
    	try {
			this.httpClient.close();
		} 
    	catch (IOException e) {
		}
    }
    
    /**
     * Aborting makes the pending execute fail. The request methods then see isAborted and return
     * null or false instead of throwing, and their finally blocks remove the entries.
     */
    public void abortAllRequests() {
    	
    	synchronized(this.requests) {
    		for(HttpPost req : this.requests) {
    			req.abort();
    		}
    	}
    }
    
    public void setDefaultCharset(Charset defaultCharset) {
		this.defaultCharset = defaultCharset;
	}
    
    public Charset getDefaultCharset() {
		return this.defaultCharset;
	}
    
    public void setDebugger(HttpRequestDebugger debugger) {
		this.debugger = debugger;
	}
    
    public HttpRequestDebugger getDebugger() {
		return debugger;
	}
    
    /**
     * Each entry becomes a form field through toString, and a null value is kept as a field with
     * no value. params must not be null, since its entrySet is read. The request is registered
     * before it is returned, so the caller must make sure finalizeHttpRequest runs.
     */
    private HttpPost prepareHttpRequest(String uri, Charset charset, Dictionary<String, Object> params) throws Exception {
    	
		HttpPost httpPost = new HttpPost(new URI(uri));

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
	    	
	    	final String key = entry.getKey();
	    	final Object value = entry.getValue();
	    	if (value != null) {
	        	nvps.add(new BasicNameValuePair(key, value.toString()));
	        }
	        else {
	            nvps.add(new BasicNameValuePair(key, null));
	        }
	    } 
	
		// A null charset falls back to defaultCharset for encoding the form body.
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, charset == null ? this.defaultCharset.name() : charset.name()));
    	
    	if(this.debugger != null) {
    		this.debugger.debugRequest(this, httpPost);
    	}
    	
    	synchronized(this.requests) {
    		this.requests.add(httpPost);
    	}

    	return httpPost;
    }
    
    /**
     * Null is accepted because the caller's finally block also runs when prepareHttpRequest threw
     * before a request was assigned.
     */
    private void finalizeHttpRequest(HttpPost httpPost) {
    	
    	if(httpPost != null) {
	    	synchronized(this.requests) {
	    		this.requests.remove(httpPost);
	    	}
    	}
    }
    
	public String httpRequest(String uri, Charset charset, Dictionary<String, Object> params) throws Exception {
		
		HttpPost httpPost = null;
		
	    try {

	    	httpPost = prepareHttpRequest(uri, charset, params);

		    // The header names the same charset that was chosen for encoding the entity.
		    httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset="+(charset == null ? defaultCharset : charset).name());

	        // try-with-resources closes the response on every path, including the throw for a
	        // non-200 code.
	        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
	        	
	        	int code = response.getStatusLine().getStatusCode();
	        	
	        	// Only 200 counts as success, and every other code is an error. For example, 204
	        	// takes the else branch and throws.
	        	if(code == HttpStatus.SC_OK) {
		
		            final ResponseHandler<String> handler = new BasicResponseHandler();
		            String retval = handler.handleResponse(response);
		
		            if(this.debugger != null) {
		        		this.debugger.debugResponse(this, code, retval);
		        	}
		
		            return retval;
	        	}
	        	else {

	        		if(this.debugger != null) {
		        		this.debugger.debugResponse(this, response);
		        	} 
	        	
	        		// Redirects are not followed here. The Location headers are only printed to
	        		// standard output before the error is raised.
	        		if(code >= 300 && code < 400) {
	        			Header[] locations = response.getHeaders("Location");
	        			System.out.println("Redirect to: ");
	        			for(Header h : Arrays.asList(locations)) {
	        				System.out.println(h.getName() + " = " + h.getValue());
	        			}
	        		}
	        	
	        		// This exception is thrown inside the try, so the catch below receives it too.
	        		// That catch adds CONNECTION_FAILED and a second error event before
	        		// rethrowing.
	        		Exception e = new Exception("Request returned code "+code);
	        		fireErrorEvent("Request failed.", e);
	        		throw e;
	        	}
	        } 
	        catch (Exception e) {
				
	        	// An aborted request is not reported. The call returns null, which
	        	// restfulAPIRequest and the async handler treat as no result.
	        	if(!httpPost.isAborted()) {

	        		if(this.debugger != null) {
		        		this.debugger.debugError("Connection failed", e);
		        	}

		        	fireEvent(Events.CONNECTION_FAILED);
		        	fireErrorEvent("Connection failed", e);
			        throw e;
	        	}
	        	else {
	        		return null;
	        	}
			}
	    } 
	    finally {
	    	finalizeHttpRequest(httpPost);
	    }
	}
	
	public String httpRequest(String uri, Dictionary<String, Object> params) throws Exception {
		return this.httpRequest(uri, null, params);
	}
	
	public void httpAsyncRequest(String uri, Charset charset, Dictionary<String, Object> params, IResponseHandler<String> handler) throws Exception {
    	(new HttpAsyncHandler(RequestTypes.STRING, String.class, uri, charset, params, handler)).start();
    }

	public void httpAsyncRequest(String uri, Dictionary<String, Object> params, IResponseHandler<String> handler) throws Exception {
		this.httpAsyncRequest(uri, null, params, handler);
    }

    /**
     * A null string from an aborted request is passed on as null. Otherwise the body must parse as
     * Json, and a non-null "error" field fires REQUEST_ERROR with its text and then throws.
     */
    public Json restfulAPIRequest(String uri, Charset charset, Dictionary<String, Object> params) throws Exception {
		String retval = httpRequest(uri, charset, params);
		if(retval == null) {
			return null;
		}
		
		Json json = Json.parse(retval);
		String error = json.getString("error");
		if(error != null) {
			fireEvent(Events.REQUEST_ERROR, error);
			throw new Exception("request returned error: "+error);
		}
		
		return json;
	}

	public Json restfulAPIRequest(String uri, Dictionary<String, Object> params) throws Exception {
		return this.restfulAPIRequest(uri, null, params);
	}

	public void restfulAPIAsyncRequest(String uri, Charset charset, Dictionary<String, Object> params, IResponseHandler<Json> handler) throws Exception {
		(new HttpAsyncHandler(RequestTypes.JSON, Json.class, uri, charset, params, handler)).start();
    }

	public void restfulAPIAsyncRequest(String uri, Dictionary<String, Object> params, IResponseHandler<Json> handler) throws Exception {
		this.restfulAPIAsyncRequest(uri, null, params, handler);
    }
	
	/**
	 * Returns true when the handler has received the body and false when the request was aborted.
	 * The handler must read the stream inside onSuccess, because the response is closed as soon as
	 * onSuccess returns.
	 */
	public boolean streamRequest(String uri, Charset charset, Dictionary<String, Object> params, IResponseHandler<InputStream> handler) throws Exception {
		
		HttpPost httpPost = null;
		
	    try {

	    	httpPost = prepareHttpRequest(uri, charset, params);

	        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

	        	int code = response.getStatusLine().getStatusCode();
	        	
	        	if(this.debugger != null) {
	        		this.debugger.debugResponse(this, response);
	        	} 
	        	
	        	if(code != HttpStatus.SC_OK) {
	        		Exception e = new Exception("Request returned code "+code);
	        		fireErrorEvent("Request failed.", e);
	        		throw e;
	        	}
	        
	            // An exception thrown by the handler is caught below and handled like a connection
	            // failure unless the request was aborted.
	            handler.onSuccess(response.getEntity().getContent());
	            
	            return true;
	        } 
	        catch (Exception e) {

	        	if(!httpPost.isAborted()) {

	        		if(this.debugger != null) {
		        		this.debugger.debugError("Connection failed", e);
		        	}

		        	fireEvent(Events.CONNECTION_FAILED);
		        	fireErrorEvent("Connection failed", e);
			        throw e;
	        	}
	        	else {
	        		return false;
				}
			}
	    } 
	    finally {
	    	finalizeHttpRequest(httpPost);
	    }
		
	}
	
	public boolean streamRequest(String uri, Dictionary<String, Object> params, IResponseHandler<InputStream> handler) throws Exception {
		return this.streamRequest(uri, null, params, handler);
	}
	
	public void streamAsyncRequest(String uri, Charset charset, Dictionary<String, Object> params, IResponseHandler<InputStream> handler) throws Exception {
    	(new HttpAsyncHandler(RequestTypes.INSTREAM, InputStream.class, uri, charset, params, handler)).start();
	}
	
	public void streamAsyncRequest(String uri, Dictionary<String, Object> params, IResponseHandler<InputStream> handler) throws Exception {
		this.streamAsyncRequest(uri, null, params, handler);
	}
	
	/**
	 * Copies the whole body into out in 1000-byte chunks, without closing or flushing out. The
	 * empty onFailure is not called by streamRequest.
	 */
	public boolean writeHttpRequest(final OutputStream out, String uri, Charset charset, Dictionary<String, Object> params) throws Exception {
		return streamRequest(uri, charset, params, new IResponseHandler<InputStream>() {

			@Override
			public void onSuccess(InputStream inStream) throws Exception {

		        byte[] buf = new byte[1000];
		        int len = 0;
		        // read returns -1 at end of stream, and the loop also stops on a zero-length read.
		        while((len = inStream.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }				
			}

			@Override
			public void onFailure(String reason) {
			}
		});
	}
	
	public boolean writeHttpRequest(OutputStream out, String uri, Dictionary<String, Object> params) throws Exception {
		return this.writeHttpRequest(out, uri, null, params);
	}
	
	/**
	 * On success, the handler receives the same out stream after the body has been written into
	 * it.
	 */
	public void writeHttpAsyncRequest(OutputStream out, String uri, Charset charset, Dictionary<String, Object> params, IResponseHandler<OutputStream> handler) throws Exception {
		(new HttpAsyncHandler(out, uri, charset, params, handler)).start();
	}
	
	public void writeHttpAsyncRequest(OutputStream out, String uri, Dictionary<String, Object> params, IResponseHandler<OutputStream> handler) throws Exception {
		
		this.writeHttpAsyncRequest(out, uri, null, params, handler);
	}
	
	/**
	 * This class wraps an HttpRequestManager and pre-configured the default uri and charset for the requests made using this client.
	 * This class is used for model objects connected to REST API for the sake of implementing the Dataset class easilly.
	 */
	public HttpRequestManagerTemplate createTemplate(String uri, Charset charset, Dictionary<String, Object> params) {
		return new HttpRequestManagerTemplate(this, uri, charset, params);
	}
	
	
	/**
	 * @see createTemplate(String uri, Charset charset, Dictionary<String, Object> params)
	 */
	public HttpRequestManagerTemplate createTemplate(String uri, Dictionary<String, Object> params) {
		return this.createTemplate(uri, null, params);
	}
	
	/**
	 * @see createTemplate(String uri, Charset charset, Dictionary<String, Object> params)
	 */
	public HttpRequestManagerTemplate createTemplate(String uri, Charset charset) {
		return new HttpRequestManagerTemplate(this, uri, charset);
	}
	
	/**
	 * @see createTemplate(String uri, Charset charset, Dictionary<String, Object> params)
	 */
	public HttpRequestManagerTemplate createTemplate(String uri) {
		// The cast selects the (String, Charset) overload, because a bare null would be ambiguous
		// with the Dictionary overload.
		return this.createTemplate(uri, (Charset)null);
	}
	
	/**
	 * Selects which blocking method HttpAsyncHandler.run calls. OUTSTREAM also needs the writer
	 * field.
	 */
	private enum RequestTypes {
		STRING,
		JSON,
		OUTSTREAM,
		INSTREAM
	}
	
	/**
	 * Each asynchronous request runs on a new thread that nothing here joins, so handler callbacks
	 * run on that thread.
	 */
	private class HttpAsyncHandler extends Thread {

		private final String url;
		private final Dictionary<String, Object> params;
		private final Charset charset;
		private final IResponseHandler hander;
		private final Class clazz;
		private final RequestTypes reqType;
		/**
		 * Set only by the OutputStream constructor after it delegates, so it cannot be final. It
		 * stays null for the other request types.
		 */
		private OutputStream writer;
		
		/**
		 * T ties the handler's result type to clazz, for example Json.class with
		 * IResponseHandler<Json>, even though the fields use raw types.
		 */
		public <T> HttpAsyncHandler(RequestTypes reqType, Class<T> clazz, String url, Charset charset, Dictionary<String, Object> params, IResponseHandler<T> hander) {
			
			this.hander = hander;
			this.clazz = clazz;
			this.params = params;
			this.url = url;
			this.reqType = reqType;
			this.charset = charset;
		}
		
		public <T> HttpAsyncHandler(OutputStream writer, String url, Charset charset, Dictionary<String, Object> params, IResponseHandler<OutputStream> hander) {
			this(RequestTypes.OUTSTREAM, OutputStream.class, url, charset, params, hander);
			
			this.writer = writer;
		}
		
		/**
		 * This method handles asynchronous requests. 
		 */
		@Override
		public void run() {
			
			try {

				Json result;
				String stringResult;
				// Each case calls the matching blocking method on the enclosing manager. A null or
				// false result means the request was aborted, so no callback is made.
				switch(this.reqType) {
					case INSTREAM:
						// streamRequest itself calls onSuccess with the open stream, so this case
						// makes no callback of its own.
						HttpRequestManager.this.streamRequest(this.url, this.charset, this.params, this.hander);
						break;
					
					case JSON:
						result = HttpRequestManager.this.restfulAPIRequest(this.url, this.charset, this.params);
						if(result != null) {
							this.hander.onSuccess(result);
						}
						break;
						
					case OUTSTREAM:
						
						if(HttpRequestManager.this.writeHttpRequest(this.writer, this.url, this.charset, this.params)) {
							this.hander.onSuccess(this.writer);
						}
						
						break;
					case STRING:
						stringResult = HttpRequestManager.this.httpRequest(this.url, this.charset, this.params);
						if(stringResult != null) {
							this.hander.onSuccess(stringResult);
						}
						break;
				}
			}
			catch(Exception e) {
				// Any exception, including one thrown by the handler's onSuccess, is printed and
				// passed to onFailure as its message, which may be null.
				e.printStackTrace(System.err);
				this.hander.onFailure(e.getMessage());
			}
		}
	}
}
