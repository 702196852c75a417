package com.lanmeza.moh_elwaer.gpay;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import stubs.host.AppHost;

/** The other party's phone in a payment: the calls its app makes, sent straight to the backend stand-in. */
final class OtherPhone {

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private final String server = System.getProperty("gpay.server", "http://127.0.0.1:8086");

    OtherPhone(String user, String password) throws Exception {
        AppHost.backend();
        send("private", "action", "LOGIN", "username", user, "password", password);
    }

    /** POSTs the form to /api/private or /api/public; returns the reply's data, fails on data.error. */
    JSONObject send(String endpoint, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/api/" + endpoint))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        JSONObject data = new JSONObject(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("data");
        if (data.has("error")) {
            throw new IllegalStateException(data.getString("error"));
        }
        return data;
    }

    /** Adds a payment request for the payer; returns its QR's text (get_pay_qr's data, as QRViewActivity encodes it). */
    String request(String amount, String description, String payer) throws Exception {
        String id = send("private", "module", "PayRequest", "action", "add_payment_request", "amount", amount,
                "description", description, "payer_username", payer).getString("request_id");
        return send("private", "module", "PayRequest", "action", "get_pay_qr", "request_id", id).toString();
    }
}
