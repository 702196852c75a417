/*
 * Reports HttpRequestManager traffic for debugging. Each request, response or error becomes one
 * message. That message is printed to the console when the matching flag is on, and is also passed
 * to the loger when one is set. The setters return this, so flags can be chained during setup. The
 * manager calls the package-private debug methods, and each request or response message has the
 * current contents of the manager's cookie store appended.
 */
package com.lanmeza.framework.utils.http;

import com.lanmeza.log.AbstractLoger;

import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;

public class HttpRequestDebugger {

	private AbstractLoger loger;
	private boolean printRequests;
	private boolean printResults;
	private boolean printErrors;

	public HttpRequestDebugger setLoger(AbstractLoger loger) {

	    this.loger = loger;
	    return this;
    }

	public HttpRequestDebugger setPrintRequests(boolean printRequests) {

	    this.printRequests = printRequests;
	    return this;
    }

	public HttpRequestDebugger setPrintResults(boolean printResults) {

	    this.printResults = printResults;
	    return this;
    }

	public HttpRequestDebugger setPrintErrors(boolean printErrors) {

	    this.printErrors = printErrors;
	    return this;
    }

	public AbstractLoger getLoger() {
		return loger;
	}

	public boolean isPrintRequests() {
		return printRequests;
	}

	public boolean isPrintResults() {
		return printResults;
    }

    /**
     * Reads the manager's shared cookie store when called, so request and response listings show
     * the same store before and after the exchange. It returns an empty string when there are no
     * cookies, and the flag only picks the heading.
     */
    private String gatherCookies(HttpRequestManager reqman, boolean response) {

	    List <Cookie> cookies = reqman.cookieStore.getCookies();
	    String retval = "";
	    if(!cookies.isEmpty()) {
	        if(response) {
                retval += "\nResponse cookies: \n";
            }
            else {
	            retval += "\nRequest cookies: \n";
            }
            for(Cookie cookie : cookies) {
                retval += cookie.getName() + " : " + cookie.getValue() + "\n";
            }
        }

	    return retval;
    }

	/**
	 * Printing and logging are independent, so with printRequests off and a loger set, the message
	 * still reaches the loger.
	 */
	void debugRequest(HttpRequestManager reqman, HttpPost request) {
		String msg = "[HttpRequestManager -> Request]: " + request.toString() + gatherCookies(reqman,false);

		if(this.printRequests) {
			System.out.println(msg);
		}

		if(this.loger != null) {
		    this.loger.addInfo(msg);
        }
	}

	/**
	 * Used when the body is not read as a string (non-200 replies and stream requests), so only
	 * the status code is reported.
	 */
	void debugResponse(HttpRequestManager reqman, CloseableHttpResponse response) {
		
		String msg = "[HttpRequestManager -> Response]: CODE "+response.getStatusLine().getStatusCode() + gatherCookies(reqman,true);
		if(this.printResults) {
			System.out.println(msg);
		}
		
		if(this.loger != null) {
			this.loger.addInfo(msg);
		}
	}
	
	/**
	 * Used after a 200 body has been read into a string, so the body is included in the message.
	 */
	void debugResponse(HttpRequestManager reqman, int responseCode, String data) {
		
		String msg = "[HttpRequestManager -> Response]: CODE "+responseCode+", RESPONSE \n" + data + gatherCookies(reqman,true);
		if(this.printResults) {
			System.out.println(msg);
		}
		
		if(this.loger != null) {
			this.loger.addInfo(msg);
		} 
		
	}
	
	/**
	 * The prefix goes to both outputs. The stack trace is printed only on the console path, while
	 * the loger receives the throwable itself.
	 */
	void debugError(String msg, Throwable e) {
		
		msg = "[HttpRequestManager]: " + msg;
		
		if(this.printErrors) {
			System.err.println("[ERROR]: " + msg);
			e.printStackTrace(System.err);
		}
		
		if(this.loger != null) {
			this.loger.addError(msg, e);
		}
	}
	
}
