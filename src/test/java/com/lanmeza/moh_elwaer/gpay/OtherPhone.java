/*
 * Plays a second user against the backend with no UI, using the same parameter builders the app
 * uses. The constructor logs the user in over HTTP, so it must run before request or pay. Every
 * call goes through send, which posts APIHealper's parameters to /api/private or /api/public on
 * the configured server. send unwraps the reply's "data" object and turns a reported error into an
 * exception. request chains two calls, add then QR, and returns text that the tests parse for
 * request_id.
 */
package com.lanmeza.moh_elwaer.gpay;

import com.lanmeza.framework.utils.http.HttpRequestManager;
import com.lanmeza.utils.datastructure.Dictionary;

import org.json.JSONObject;

import stubs.host.AppHost;

/** Another user's phone: the calls its app makes (APIHealper, HttpRequestManager), in a session of its own. */
final class OtherPhone {

    final APIHealper api = new APIHealper();
    private final HttpRequestManager http = new HttpRequestManager(null);
    /**
     * The server comes from the system property gpay.server, or else the loopback default.
     */
    private final String server = System.getProperty("gpay.server", "http://127.0.0.1:8086");

    OtherPhone(String user, String password) throws Exception {
        // Called before logging in, as Phone.main also does; its result is not used.
        AppHost.backend();
        send("private", api.getLoginParameters(new String[]{"LOGIN", user, password}));
    }

    /** Sends to /api/private or /api/public; returns the reply's data, fails on data.error. */
    JSONObject send(String endpoint, Dictionary<String, Object> params) throws Exception {
        // The reply is parsed as JSON, and getJSONObject throws if it has no "data" object.
        JSONObject data = new JSONObject(http.restfulAPIRequest(server + "/api/" + endpoint, params).toString())
                .getJSONObject("data");
        if (data.has("error")) {
            throw new IllegalStateException(data.getString("error"));
        }
        return data;
    }

    /** Adds a payment request for the payer; returns its QR's text (get_pay_qr's data, as QRViewActivity encodes it). */
    String request(String amount, String description, String payer) throws Exception {
        // The request_id returned by add_payment_request is the only link to the second call,
        // get_pay_qr.
        String id = send("private", api.getAddRequestParameters(
                new String[]{"PayRequest", "add_payment_request", amount, description, payer})).getString("request_id");
        return send("private", api.getPayQrParameters(new String[]{"PayRequest", "get_pay_qr", id})).toString();
    }

    /** Pays a request with this user's PIN, as PinNumberActivity does. */
    JSONObject pay(String requestId, String requester, String payer, String pin) throws Exception {
        // Unlike the login and request calls, paying goes to the public endpoint.
        return send("public", api.getPayParameters(new String[]{"PayRequest", "pay", requestId, requester, payer, pin}));
    }
}
