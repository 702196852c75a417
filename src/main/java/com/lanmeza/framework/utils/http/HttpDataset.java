/*
 * Fills a Dataset from a REST call made through an HttpRequestManagerTemplate, merging the
 * parameters fixed at construction with those passed to each submit. A synchronous submit blocks
 * on restfulAPIRequest and processes the Json reply at once. An asynchronous submit hands the
 * reply to the inner ResponseHandler, which holds the append choice and an in-progress flag so
 * that a second submit is refused while that request is pending. A reply with "data" stores only
 * that sub-object, a reply with "error" is stored whole, and failures are stored as a Json with an
 * "error" key.
 */
package com.lanmeza.framework.utils.http;

import com.lanmeza.framework.utils.data.Dataset;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

public class HttpDataset extends Dataset {

	private Dictionary<String, Object> params;
	private HttpRequestManagerTemplate httpReqManager;
	private final ResponseHandler handler;
	
	public HttpDataset(HttpRequestManagerTemplate httpReqManager, Dictionary<String, Object> params, FastFrpListener<Dataset, Dataset.Events> eventTarget) {
		super(eventTarget);
		
		this.httpReqManager = httpReqManager;
		this.params = params;
		this.handler = new ResponseHandler();
	}
	
	public HttpDataset(HttpRequestManagerTemplate httpReqManager, FastFrpListener<Dataset, Dataset.Events> eventTarget) {
		this(httpReqManager, null, eventTarget);
	}
	
	public Dictionary<String, Object> getParams() {
		return this.params;
	}
	
	public HttpRequestManagerTemplate getHttpReqManager() {
		return this.httpReqManager;
	}
	
	private void processResponse(Json response, boolean append) throws Exception {
		
		// A reply containing both keys takes the "data" branch, because "error" is checked only
		// when "data" is absent.
		if(response.containsKey("data")) {
			setData(response.getJson("data"), append);
		}
		else if(response.containsKey("error")) {
			setData(response, append);
		}
		else {
			throw new Exception("Request returned unexpected response: "+response.toString(true));
		}
	}

	public synchronized void submit(Dictionary<String, Object> params, boolean append) throws Exception {
		submit(params, append, false);
	}
	
	public synchronized void submit(Dictionary<String, Object> params, boolean append, boolean async) throws Exception {

		if(this.handler.inProgress) {
			throw new Exception("There is a request still in progress...");
		}
		
		// The stored params are copied first, so a per-call param with the same key overrides
		// them. For example, stored {page:1} with call {page:2} sends page=2.
		Dictionary<String, Object> fullParams = new Dictionary<String, Object>();
		if(this.params != null) {
			fullParams.putAll(this.params);
		}
		
		if(params != null) {
			fullParams.putAll(params);
		}
		
		// The flag and append choice are set before the request is started, so they are in place
		// when the handler is called back.
		if(async) {
			handler.inProgress = true;
			handler.appendData = append;
			this.httpReqManager.restfulAPIAsyncRequest(fullParams, handler);	
		}
		else {
			Json result = this.httpReqManager.restfulAPIRequest(fullParams);
			processResponse(result, append);
		}
	}
	
	/**
	 * Defaults to appending and to a synchronous request.
	 */
	public void submit(Dictionary<String, Object> params) throws Exception {
		submit(params, true);
	}
	
	public void submit() throws Exception {
		submit(null);
	}
	
	/**
	 * A single handler instance is reused for every asynchronous submit, so its fields describe
	 * only the latest request.
	 */
	private class ResponseHandler implements IResponseHandler<Json> {

		private volatile boolean inProgress;
		private boolean appendData;
		
		@Override
		public void onFailure(String reason) {
			
			this.inProgress = false;
			// The failure is recorded in the dataset as a Json with an "error" key instead of
			// being thrown.
			setData(new Json("error", reason), this.appendData);
		}

		@Override
		public void onSuccess(Json data) {
			// The flag is cleared before processing, so a new submit is allowed even if processing
			// fails. A processing exception is rerouted to onFailure with its message.
			this.inProgress = false;
			
			try {
				processResponse(data, this.appendData);
			}
			catch(Exception e) {
				onFailure(e.getMessage());
			}
		}
		
		public ResponseHandler() {
			inProgress = false;
		}
	}
}
