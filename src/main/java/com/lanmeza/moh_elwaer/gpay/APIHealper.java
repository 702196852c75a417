/*
 * Converts the positional String arrays the screens build into named request parameters. Each
 * getter only supplies the list of names for its call, and build pairs that list with the array
 * index by index. withModule puts the shared module and action names in front of the names for
 * calls that carry a module. Nothing is kept between calls, so one instance may serve any number
 * of requests.
 */
package com.lanmeza.moh_elwaer.gpay;

import com.lanmeza.utils.datastructure.Dictionary;

/**
 * Turns the screens' String arrays into request parameters. Each array is read in the order the
 * screens build it: module (where there is one), action, then the values named below.
 */
public class APIHealper {

    /**
     * Shared by every call that takes only a module and an action; build reads this array and
     * never writes to it.
     */
    private static final String[] MODULE_ACTION = {"module", "action"};

    /** Pairs names and values in order; a missing value is sent as a key with no value. */
    private static Dictionary<String, Object> build(String[] values, String... names) {
        Dictionary<String, Object> params = new Dictionary<>();
        // The loop follows names, not values: values past the last name are dropped, so {"a", "b",
        // "c"} given to getLogoutParameters yields only action="a".
        for (int i = 0; i < names.length; i++) {
            params.add(names[i], i < values.length ? values[i] : null);
        }
        return params;
    }

    private static String[] withModule(String... names) {
        // Example: withModule("account_id") gives {"module", "action", "account_id"}, so for
        // getStatementParameters values[0] is the module, values[1] the action and values[2] the
        // account.
        String[] all = new String[MODULE_ACTION.length + names.length];
        System.arraycopy(MODULE_ACTION, 0, all, 0, MODULE_ACTION.length);
        System.arraycopy(names, 0, all, MODULE_ACTION.length, names.length);
        return all;
    }

    /** {lang, api version, client type}: the templates' defaults. */
    public Dictionary<String, Object> getAllRequestsParameters(String[] data) {
        return build(data, "lang", "api_version", "client_type");
    }

    public Dictionary<String, Object> getLoginParameters(String[] data) {
        return build(data, "action", "username", "password");
    }

    public Dictionary<String, Object> getLogoutParameters(String[] data) {
        return build(data, "action");
    }

    public Dictionary<String, Object> getRegisterRequestParameters(String[] data) {
        return build(data, "action", "national_no", "id_no", "phone");
    }

    public Dictionary<String, Object> getConfirmSmsParameters(String[] data) {
        return build(data, "action", "sms_pin");
    }

    public Dictionary<String, Object> getResendSmsParameters(String[] data) {
        return build(data, "action");
    }

    public Dictionary<String, Object> getRegisterReqParameters(String[] data) {
        return build(data, "action", "username", "password", "pin");
    }

    public Dictionary<String, Object> getLinkRequestsParameters(String[] data) {
        return build(data, MODULE_ACTION);
    }

    public Dictionary<String, Object> getLinkAccountParameters(String[] data) {
        return build(data, withModule("affiliation_id"));
    }

    public Dictionary<String, Object> getBankAccountsParameters(String[] data) {
        return build(data, MODULE_ACTION);
    }

    public Dictionary<String, Object> getStatementParameters(String[] data) {
        return build(data, withModule("account_id"));
    }

    public Dictionary<String, Object> getStatementTimeStampParameters(String[] data) {
        return build(data, withModule("account_id", "timestamp"));
    }

    public Dictionary<String, Object> getLocalTransfareParameters(String[] data) {
        return build(data, withModule("from_account", "to_account", "amount"));
    }

    public Dictionary<String, Object> getInfoParameters(String[] data) {
        return build(data, withModule("username", "with_balance"));
    }

    public Dictionary<String, Object> getRequestInfoParameters(String[] data) {
        return build(data, withModule("account_id", "request_id", "requester_username"));
    }

    public Dictionary<String, Object> getRequestInfosParameters(String[] data) {
        return build(data, withModule("request_id", "account_id"));
    }

    public Dictionary<String, Object> getPayParameters(String[] data) {
        // Six values in order: module, action, request id, requester user name, payer, pin; a
        // five-element array leaves pin without a value.
        return build(data, withModule("request_id", "requester_username", "payer", "pin"));
    }

    public Dictionary<String, Object> getPayToGatewayParameters(String[] data) {
        return build(data, withModule("gateway_id", "payer", "pin", "amount", "description"));
    }

    public Dictionary<String, Object> getPaymentRequestsParameters(String[] data) {
        return build(data, MODULE_ACTION);
    }

    public Dictionary<String, Object> getPayQrParameters(String[] data) {
        return build(data, withModule("request_id"));
    }

    public Dictionary<String, Object> getIsRequestPayedParameters(String[] data) {
        // Unlike its neighbours, this call has no module: values[0] is the action and values[1]
        // the request id.
        return build(data, "action", "request_id");
    }

    public Dictionary<String, Object> getShowRequestParameters(String[] data) {
        return build(data, MODULE_ACTION);
    }

    public Dictionary<String, Object> getAddRequestParameters(String[] data) {
        // AddRequestActivity passes {"PayRequest", "add_payment_request", amount, description,
        // payer}, which gives module, action, amount, description and payer_username in that
        // order.
        return build(data, withModule("amount", "description", "payer_username"));
    }
}
