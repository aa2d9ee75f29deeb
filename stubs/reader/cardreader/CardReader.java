/*
 * STAND-IN: a plain replacement for the card reader's SDK and the reader device behind
 * devices.BBPOS, which cannot be had here. It holds only what BBPOS calls. The run presents a card
 * (CardReader.present, removeCard, pressCancel), and everything the reader reports is computed from
 * that card and the amount. Nothing is encrypted: the "encrypted" tracks are the tracks in hex.
 */
package cardreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CardReader {

    public enum CheckCardMode { SWIPE, INSERT, SWIPE_AND_INSERT }

    public enum CheckCardResult { NO_CARD, MSR, BAD_SWIPE, INSERTED_CARD }

    public enum TransactionResult { APPROVED, DECLINED, CARD_REMOVED, CANCELED }

    public interface Listener {
        void onDevicesFound(List<BluetoothDevice> devices);
        void onScanTimeout();
        void onScanStopped();
        void onConnected();
        void onDisconnected();
        void onCardChecked(CheckCardResult result, Hashtable<String, String> decodeData);
        void onRequestSetAmount();
        void onRequestOnlineProcess(String tlv);
        void onTransactionResult(TransactionResult result);
        void onError(String message);
    }

    /** A card as the run presents it: swiped tracks, or a chip card that approves or declines. */
    public static class Card {
        final String track1, track2, pan, expiry, name;
        final boolean chip, approves;

        private Card(String track1, String track2, String pan, String expiry, String name, boolean chip, boolean approves) {
            this.track1 = track1;
            this.track2 = track2;
            this.pan = pan;
            this.expiry = expiry;
            this.name = name;
            this.chip = chip;
            this.approves = approves;
        }

        public static Card swiped(String track1, String track2) {
            return new Card(track1, track2, null, null, null, false, false);
        }

        /** expiry is YYMM; approves is the card's own answer to an online approval. */
        public static Card chip(String pan, String expiry, String name, boolean approves) {
            return new Card(null, null, pan, expiry, name, true, approves);
        }
    }

    private static Card presented;
    private static CardReader active;
    private static int ksnCounter = 0;

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            listener.onScanTimeout();
        }
    };
    private BluetoothDevice device;
    private CheckCardMode checking;
    private Card emvCard;

    public CardReader(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Puts a card on the reader; a reader waiting for one reads it. */
    public static void present(Card card) {
        presented = card;
        if (active != null && active.checking != null) active.readCard();
    }

    public static void removeCard() {
        presented = null;
        if (active != null && active.emvCard != null) active.end(TransactionResult.CARD_REMOVED);
    }

    public static void pressCancel() {
        if (active != null && (active.emvCard != null || active.checking != null)) {
            active.end(TransactionResult.CANCELED);
        }
    }

    /** Reports the adapter's bonded devices, then a time-out when the scan period ends. */
    public void startScan(int seconds) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // No discovery runs, so a reader in range that is not already paired is never found.
        // onDevicesFound also comes only once, before startScan returns.
        listener.onDevicesFound(new ArrayList<BluetoothDevice>(manager.getAdapter().getBondedDevices()));
        handler.postDelayed(scanTimeout, seconds * 1000L);
    }

    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        listener.onScanStopped();
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        // Connecting only records the device and reports success at once. No Bluetooth link is
        // opened, so a connect here never fails or takes time, as a real reader connection can.
        listener.onConnected();
    }

    public void disconnect() {
        device = null;
        listener.onDisconnected();
    }

    public void checkCard(CheckCardMode mode) {
        if (device == null) {
            listener.onError("Reader not connected");
            return;
        }
        active = this;
        checking = mode;
        if (presented != null) readCard();
    }

    private void readCard() {
        Card card = presented;
        CheckCardMode mode = checking;
        checking = null;
        if (card.chip && mode != CheckCardMode.SWIPE) {
            emvCard = card;
            listener.onCardChecked(CheckCardResult.INSERTED_CARD, null);
        } else if (!card.chip && mode != CheckCardMode.INSERT) {
            Hashtable<String, String> decoded = decode(card);
            listener.onCardChecked(decoded == null ? CheckCardResult.BAD_SWIPE : CheckCardResult.MSR, decoded);
        } else {
            listener.onCardChecked(CheckCardResult.NO_CARD, null);
        }
    }

    /** The decode table of a swipe, or null when Track 2 cannot be read. */
    private static Hashtable<String, String> decode(Card card) {
        String t2 = card.track2 == null ? "" : card.track2;
        int sep = t2.indexOf('=');
        if (!t2.startsWith(";") || sep < 2 || t2.length() < sep + 8) return null;
        String pan = t2.substring(1, sep);
        Hashtable<String, String> d = new Hashtable<String, String>();
        d.put("formatID", "38");
        d.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4));
        d.put("expiryDate", t2.substring(sep + 1, sep + 5));
        d.put("serviceCode", t2.substring(sep + 5, sep + 8));
        String t1 = card.track1 == null ? "" : card.track1;
        String[] fields = t1.split("\\^");
        d.put("cardholderName", fields.length > 2 ? fields[1].trim() : "");
        d.put("track1Length", String.valueOf(t1.length()));
        d.put("track2Length", String.valueOf(t2.length()));
        d.put("encTrack1", hex(t1));
        d.put("encTrack2", hex(t2));
        // The KSN only counts swipes across all readers in the process (the first swipe ends in
        // 00001), and no key is derived from it.
        d.put("ksn", String.format(Locale.US, "FFFF9876543210E%05X", ++ksnCounter));
        return d;
    }

    public void startEmv() {
        if (emvCard != null) listener.onRequestSetAmount();
    }

    /** An expired card or an amount that is not positive is declined offline. */
    public void setAmount(String amount, String currencyCode) {
        Card card = emvCard;
        if (card == null) return;
        long cents;
        try {
            cents = Math.round(Double.parseDouble(amount) * 100);
        } catch (RuntimeException e) {
            cents = 0;
        }
        Calendar now = Calendar.getInstance(Locale.US);
        int today = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
        if (cents <= 0 || Integer.parseInt(card.expiry) < today) {
            end(TransactionResult.DECLINED);
            return;
        }
        String pan = card.pan.length() % 2 == 0 ? card.pan : card.pan + "F";
        listener.onRequestOnlineProcess(tlv("5A", pan) + tlv("5F24", card.expiry + "31")
                + tlv("5F20", hex(card.name)) + tlv("9F02", String.format(Locale.US, "%012d", cents))
                + tlv("5F2A", "0" + currencyCode));
    }

    /** The issuer's answer: approved when it carries the approval tag and the card agrees. */
    public void sendOnlineProcessResult(String tlv) {
        Card card = emvCard;
        if (card == null) {
            listener.onError("No transaction in progress");
            return;
        }
        end(tlv.startsWith("8A023030") && card.approves ? TransactionResult.APPROVED : TransactionResult.DECLINED);
    }

    private void end(TransactionResult result) {
        emvCard = null;
        checking = null;
        listener.onTransactionResult(result);
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format(Locale.US, "%02X", valueHex.length() / 2) + valueHex;
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) sb.append(String.format(Locale.US, "%02X", (int) c));
        return sb.toString();
    }
}
