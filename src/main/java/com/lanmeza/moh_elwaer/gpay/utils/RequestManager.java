/*
 * Holds one HttpRequestManager that uses this object as its listener. Two request templates are
 * built from it, one for GPayApplication.publicUrl and one for GPayApplication.url. Both are UTF-8
 * and carry the same default parameters from APIHealper. Events and log messages are ignored, and
 * errors only print the stack trace of their cause.
 */
package com.lanmeza.moh_elwaer.gpay.utils;

import com.lanmeza.framework.utils.http.DefaultSSLKeyStore;
import com.lanmeza.framework.utils.http.HttpRequestManager;
import com.lanmeza.framework.utils.http.HttpRequestManagerTemplate;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.moh_elwaer.gpay.APIHealper;
import com.lanmeza.moh_elwaer.gpay.GPayApplication;
import com.lanmeza.moh_elwaer.gpay.MainActivity;
import com.lanmeza.moh_elwaer.gpay.R;

import java.nio.charset.StandardCharsets;

public class RequestManager implements FastFrpListener<HttpRequestManager,HttpRequestManager.Events> {
    /**
     * Built as a field initializer, before the constructor body runs, so both templates below come
     * from this one manager.
     */
    public final HttpRequestManager requestManager = new HttpRequestManager(5000, new DefaultSSLKeyStore(), this);
    public final HttpRequestManagerTemplate publicRequest;
    public final HttpRequestManagerTemplate privateRequest;

    public RequestManager(MainActivity context) throws Exception {

        APIHealper healper=new APIHealper();
        // The first entry is the localized R.string.lang value. The two "1" entries are passed
        // through as they stand.
        String [] data={context.getString(R.string.lang),"1","1"};
        // Both templates share the same parameter set and differ only in their base URL.
        publicRequest = requestManager.createTemplate(GPayApplication.publicUrl, StandardCharsets.UTF_8, healper.getAllRequestsParameters(data));
        privateRequest = requestManager.createTemplate(GPayApplication.url, StandardCharsets.UTF_8, healper.getAllRequestsParameters(data));
    }

    @Override
    public void on(HttpRequestManager source,HttpRequestManager.Events event, Object data) {

        switch (event){

        }
    }

    @Override
    public void log(HttpRequestManager source, LogType type, String message) {

    }

    @Override
    public void error(HttpRequestManager source, String message, Throwable cause) {
        cause.printStackTrace(System.err);
    }
}
