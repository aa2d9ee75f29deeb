/*
 * Builds a URL-encoded form from the shared Transaction and from the account and restrict key
 * passed to execute, then posts it on a background thread and returns the trimmed reply text.
 * onPostExecute stores that reply on the same Transaction, parses it and then tells the listener,
 * all on the main thread. The process type must be set before execute, because it decides whether
 * the earlier transaction id is sent. A failed post gives an empty reply instead of an exception.
 */
package asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import interfaces.ProcessXactListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import utils.SerialCardData;
import utils.Transaction;
import utils.ePNEnums;
import utils.ePNStrings;

/**
 * Posts the shared Transaction to the gateway as a form. Run it with {account, restrict key}.
 * The reply is stored on the Transaction and parsed on the main thread before the listener is
 * told. The gateway URL is ePNStrings.transact_sdk_url unless the system property
 * "epn.gateway.url" names another.
 */
public class ProcessXactTask extends AsyncTask<String, Void, String> {

    /**
     * The property is read on each post, so setting it before execute sends that post elsewhere;
     * when it is unset the default gateway URL is used.
     */
    public static final String GATEWAY_URL_PROPERTY = "epn.gateway.url";

    private final String TAG = "ProcessXactTask";

    private ProcessXactListener xactListener;
    /**
     * Defaults to a plain transaction, and doInBackground reads it to decide whether the
     * transaction id goes into the form.
     */
    private ePNEnums.ProcessXactType processXactType = ePNEnums.ProcessXactType.PROCESS_XACT;

    public void setXactListener(ProcessXactListener listener) {
        this.xactListener = listener;
    }

    public void setProcessXactType(ePNEnums.ProcessXactType type) {
        this.processXactType = type;
    }

    @Override
    protected String doInBackground(String... params) {
        Transaction xact = Transaction.getTransaction();
        StringBuilder form = new StringBuilder();
        // params needs at least two entries, account first and restrict key second; with fewer,
        // this throws ArrayIndexOutOfBoundsException outside the try block below.
        addField(form, ePNStrings.epn_account_param, params[0]);
        addField(form, ePNStrings.restrict_key_param, params[1]);
        addField(form, ePNStrings.tran_type_param, xact.getTranTypePostValue());
        addField(form, ePNStrings.total_param, xact.getAmount());
        addField(form, ePNStrings.description_param, xact.getDescription());
        addField(form, ePNStrings.first_name_param, xact.getFirstName());
        addField(form, ePNStrings.last_name_param, xact.getLastName());
        addField(form, ePNStrings.email_param, xact.getEmail());
        addField(form, ePNStrings.phone_param, xact.getPhone());
        addField(form, ePNStrings.company_param, xact.getCompany());
        addField(form, ePNStrings.address_param, xact.getAddress());
        addField(form, ePNStrings.city_param, xact.getCity());
        addField(form, ePNStrings.state_param, xact.getState());
        addField(form, ePNStrings.zip_code_param, xact.getZip());
        addField(form, ePNStrings.inv_param, xact.getInv());
        // Only return-with-id, auth-to-sale, void and reversal posts refer to an earlier
        // transaction, so only they carry its id.
        switch (processXactType) {
            case PROCESS_RETURN_WITH_TRANSID:
            case PROCESS_AUTH_2_SALE:
            case PROCESS_VOID:
            case PROCESS_REVERSAL:
                addField(form, ePNStrings.transact_id_param, xact.getXactID());
                break;
            default:
                break;
        }
        SerialCardData card = xact.getCardData();
        // A card with an encryption format posts its encrypted data, that format and the
        // process-as name; any other card posts number, expiry and CVV2 in clear; with no card,
        // neither set is sent.
        if (card != null && card.getEncFormat() != null) {
            addField(form, ePNStrings.enc_data_param, card.getEncData());
            addField(form, ePNStrings.enc_format_param, card.getEncFormat());
            addField(form, ePNStrings.process_as_param, xact.getProcessAs().name());
        } else if (card != null) {
            addField(form, ePNStrings.card_no_param, card.getPan().toString());
            addField(form, ePNStrings.exp_month_param, card.getExpMM());
            addField(form, ePNStrings.exp_year_param, card.getExpYY());
            addField(form, ePNStrings.cvv2_param, card.getCVV2());
        }

        try {
            String url = System.getProperty(GATEWAY_URL_PROPERTY, ePNStrings.transact_sdk_url);
            HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(new URL(url).openConnection());
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The whole reply is copied in 1 KB chunks until end of stream, then decoded as UTF-8
            // and trimmed.
            for (int n; (n = in.read(buffer)) != -1; ) reply.write(buffer, 0, n);
            in.close();
            return reply.toString("UTF-8").trim();
        } catch (Exception e) {
            Log.e(TAG, "Posting " + processXactType + " failed", e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        Transaction xact = Transaction.getTransaction();
        // The reply is stored before parsing, and the listener is told only after both, so it sees
        // the parsed result.
        xact.setFullResponse(response);
        xact.parseJSONResponse();
        if (xactListener != null) xactListener.onProcessXactFinished();
    }

    private static void addField(StringBuilder form, String name, String value) {
        // Null and empty values are left out entirely, name included.
        if (value == null || value.length() == 0) return;
        try {
            // Pairs are joined with '&' and only the value is URL-encoded: with form "a=1", name b
            // and value "x y&z", the form becomes "a=1&b=x+y%26z".
            if (form.length() > 0) form.append('&');
            form.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
