/*
 * STAND-IN: a small working replacement for the payment gateway, which cannot be had here. It
 * takes the form that asynctasks.ProcessXactTask posts and answers in the JSON that
 * utils.TransactionResponse reads. A sale or auth is approved when its amount is positive and it
 * carries reader data (EncData) or a Luhn-valid, unexpired keyed card; a return, void, auth-to-sale
 * or reversal is approved when its TransID was issued here. Transaction IDs count up from 1001.
 * Tests start it in-process; by hand: java -cp target/test-classes gateway.GatewayStub [port]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GatewayStub implements HttpHandler {

    private final HttpServer server;
    private final Set<String> issued = new HashSet<String>();
    private int nextId = 1001;
    /** Every form posted, in order. */
    public final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

    public GatewayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The URL to point the SDK's epn.gateway.url at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/transactSDK.pl";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Gateway stand-in at " + stub.url());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(read(exchange.getRequestBody()));
        String reply;
        synchronized (this) {
            posts.add(form);
            reply = answer(form);
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(Map<String, String> form) {
        String type = value(form, "TranType");
        boolean approved;
        if (type.equals("Sale") || type.equals("AuthOnly")) {
            approved = amountPositive(value(form, "Total"))
                    && (!value(form, "EncData").isEmpty() || keyedCardGood(form));
        } else {
            approved = issued.contains(value(form, "TransID"));
        }
        String id = String.valueOf(nextId++);
        issued.add(id);
        String resp = approved ? "Y" : "N";
        // Approval codes here are computed from the transaction ID as six digits of the ID times 7
        // (ID 1001 gives 007007), whereas a real gateway passes on the approval code that the card
        // issuer returns.
        String auth = approved ? String.format(Locale.US, "%06d", Integer.parseInt(id) * 7 % 1000000) : "";
        String text = approved ? "APPROVED " + auth : "DECLINED";
        StringBuilder json = new StringBuilder("{\"-responsefields\":{");
        json.append("\"-resp\":\"").append(resp).append("\",\"-text\":\"").append(text)
                .append("\",\"-xactid\":\"").append(id).append("\",\"-auth\":\"").append(auth).append('"');
        if (value(form, "ProcessAs").equals("EMV")) {
            // The EMV reply data is tag 91 with length 0A (ten bytes): the transaction ID as eight
            // bytes of hex (1001 gives 00000000000003E9) and two fixed bytes. Unlike issuer
            // authentication data from a real issuer, it carries no cryptogram.
            json.append(",\"EmvRespData\":\"910A").append(String.format(Locale.US, "%016X", Long.parseLong(id))).append("3030\"");
        }
        json.append("},\"-array\":[\"").append(resp).append("\",\"").append(text).append("\",\"")
                .append(auth).append("\",\"").append(id).append("\"]}");
        return json.toString();
    }

    private static boolean amountPositive(String total) {
        try {
            return Double.parseDouble(total) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean keyedCardGood(Map<String, String> form) {
        String pan = value(form, "CardNo");
        if (!pan.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        try {
            int month = Integer.parseInt(value(form, "ExpMonth"));
            int year = 2000 + Integer.parseInt(value(form, "ExpYear")) % 100;
            Calendar now = Calendar.getInstance(Locale.US);
            int today = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
            return sum % 10 == 0 && year * 12 + month >= today;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String value(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }
}
