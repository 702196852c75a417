/*
 * Binds a fixed URL, charset and optional base parameters to an HttpRequestManager, so callers
 * pass only the parameters for each call. Every public method merges the base and call parameters
 * through prepareParams, then hands the stored url and charset to the manager method of the same
 * name. Results, booleans and handler callbacks come straight from the manager. The constructors
 * are package-private, so instances are created only from this package.
 */
package com.lanmeza.framework.utils.http;

import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class HttpRequestManagerTemplate {
    public final String url;
    public final Dictionary params;
    public final HttpRequestManager manager;
    public final Charset charset;

    HttpRequestManagerTemplate(HttpRequestManager manager, String url, Charset charset, Dictionary params) {
        this.url = url;
        this.params = params;
        this.manager = manager;
        this.charset = charset;
    }

    /**
     * Without base parameters the field stays null, and prepareParams skips it.
     */
    HttpRequestManagerTemplate(HttpRequestManager manager, String url, Charset charset) {
        this.url = url;
        this.params = null;
        this.manager = manager;
        this.charset = charset;
    }


    /**
     * Builds a new dictionary on each call, so merging never writes into the template's own
     * params. The base entries are added first and the call's entries after them. A null on either
     * side is skipped, and when both are null an empty dictionary is returned, never null.
     */
    private Dictionary prepareParams(Dictionary<String, Object> params) {
        Dictionary finalParams = new Dictionary<>();
        if (this.params != null) {
            finalParams.putAll(this.params);
        }
        if (params != null) {
            finalParams.putAll(params);
        }
        return finalParams;
    }

    public String httpRequest(Dictionary<String, Object> params) throws Exception {
        return manager.httpRequest(url, charset, prepareParams(params));
    }

    public void httpAsyncRequest(Dictionary<String, Object> params, final IResponseHandler<String> handler) throws Exception {
        manager.httpAsyncRequest(url, charset, prepareParams(params), handler);
    }

    public Json restfulAPIRequest(Dictionary<String, Object> params) throws Exception {
        return manager.restfulAPIRequest(url, charset, prepareParams(params));
    }

    public void restfulAPIAsyncRequest(Dictionary<String, Object> params, final IResponseHandler<Json> handler) throws Exception {
        manager.restfulAPIAsyncRequest(url, charset, prepareParams(params), handler);
    }

    /**
     * The boolean is whatever the manager's streamRequest returns; this method does not interpret
     * it.
     */
    public boolean streamRequest(Dictionary<String, Object> params, final IResponseHandler<InputStream> handler) throws Exception {
        return manager.streamRequest(url, charset, prepareParams(params), handler);
    }

    public void streamAsyncRequest(Dictionary<String, Object> params, final IResponseHandler<InputStream> handler) throws Exception {
        manager.streamAsyncRequest(url, charset, prepareParams(params), handler);
    }

    public boolean writeHttpRequest(OutputStream out, Dictionary<String, Object> params) throws Exception {
        return manager.writeHttpRequest(out, url, charset, prepareParams(params));
    }

    public void writeHttpAsyncRequest(OutputStream out, Dictionary<String, Object> params, final IResponseHandler<OutputStream> handler) throws Exception {
        manager.writeHttpAsyncRequest(out, url, charset, prepareParams(params), handler);
    }
}
