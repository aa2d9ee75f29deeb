package utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response fields of a gateway JSON reply, read from its "-responsefields" object. A missing
 * field throws JSONException, except the EMV data, which is null when absent.
 */
public class TransactionResponse {

    private final String respChar;
    private final String responseText;
    private final String xactID;
    private final String auth;
    private final String emvData;

    public TransactionResponse(JSONObject reply) throws JSONException {
        JSONObject fields = reply.getJSONObject(ePNStrings.json_response_fields);
        respChar = fields.getString(ePNStrings.json_resp);
        responseText = fields.getString(ePNStrings.json_response_text);
        xactID = fields.getString(ePNStrings.json_xact_id);
        auth = fields.getString(ePNStrings.json_auth);
        emvData = fields.optString(ePNStrings.json_emv_resp_data, null);
    }

    public String getRespChar() {
        return respChar;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getXactID() {
        return xactID;
    }

    public String getAuth() {
        return auth;
    }

    public String getEmvData() {
        return emvData;
    }
}
