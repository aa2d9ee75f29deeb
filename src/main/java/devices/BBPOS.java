/*
 * Connects a CardReader to the controller and transaction listeners and keeps the shared
 * Transaction filled with what the reader produced. Each reader result is stored as new card data
 * that has an encryption format set, so ProcessXactTask posts it as encrypted data with its
 * process-as type. onlineRequested and followUp carry state through one card session. The first
 * separates an offline decline from a decline after going online. The second makes the next
 * sendResponse report a reversal or entry-only post instead of answering the reader.
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cardreader.CardReader;

import com.veltaZo.AndroidSDK.ePNSerialMessage;

import interfaces.ProcessXactListener;
import interfaces.ePNDevice;
import interfaces.ePNDeviceControllerListener;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

import utils.SerialCardData;
import utils.Transaction;
import utils.ePNEnums;
import utils.ePNStrings;

/**
 * The BBPOS reader. A swipe puts the reader's decode table on the shared Transaction (MSR); an
 * inserted card runs EMV: the reader's online request goes on the Transaction (EMV) to be posted,
 * and sendResponse hands the gateway's answer back to the reader. When the card declines after an
 * online approval a reversal is posted; when the reader declines offline an entry-only record is;
 * sendResponse then reports that post's end.
 */
public class BBPOS implements ePNDevice, CardReader.Listener {

    private final String TAG = "BBPOS";
    /**
     * Passed to startScan as the length of the scan in seconds.
     */
    private static final int SCAN_SECONDS = 10;
    /** The EncFormat that reader data is posted with. */
    public static final String ENC_FORMAT = "BBPOS";

    private final CardReader reader;
    private final ePNDeviceControllerListener deviceListener;
    private final ProcessXactListener xactListener;
    private final Transaction myXact = Transaction.getTransaction();
    /**
     * Cleared on each card insertion and set once the reader asks to go online.
     */
    private boolean onlineRequested = false;
    // The reversal or entry-only post in flight, if any.
    private ePNEnums.ProcessXactType followUp = null;

    public BBPOS(Context context, ePNDeviceControllerListener deviceListener, ProcessXactListener xactListener) {
        this.deviceListener = deviceListener;
        this.xactListener = xactListener;
        this.reader = new CardReader(context, this);
    }

    @Override
    public void startTransaction(ePNEnums.CheckCardMode chkCardMode) {
        // The two mode enums are matched by constant name; a name missing from CardReader's enum
        // makes valueOf throw IllegalArgumentException.
        reader.checkCard(CardReader.CheckCardMode.valueOf(chkCardMode.name()));
    }

    @Override
    public void connect(BluetoothDevice device) {
        reader.connect(device);
    }

    @Override
    public void disconnect() {
        reader.disconnect();
    }

    @Override
    public void startBTScan() {
        reader.startScan(SCAN_SECONDS);
    }

    @Override
    public void stopBTScan() {
        reader.stopScan();
    }

    @Override
    public void sendResponse() {
        // followUp is cleared before the dispatch, so each follow-up post is reported once and the
        // next call answers the reader again.
        ePNEnums.ProcessXactType finished = followUp;
        followUp = null;
        if (finished == ePNEnums.ProcessXactType.PROCESS_REVERSAL) {
            deviceListener.onReversalFinsihed();
        } else if (finished == ePNEnums.ProcessXactType.PROCESS_ENTRY_ONLY) {
            deviceListener.onEntryOnlyFinished();
        } else if (myXact.isApproved()) {
            String emvData = myXact.getEMVResponseData();
            // The approval text is followed by the gateway's EMV data, or by nothing when the
            // Transaction holds none.
            reader.sendOnlineProcessResult(ePNStrings.bbpos_approval + (emvData == null ? "" : emvData));
        } else {
            reader.sendOnlineProcessResult(ePNStrings.bbpos_decline);
        }
    }

    /*
    FUNCTIONS TO IMPLEMENT THE READER'S LISTENER
     */

    @Override
    public void onDevicesFound(List<BluetoothDevice> devices) {
        deviceListener.onReturnBTScanResults(devices);
    }

    @Override
    public void onScanTimeout() {
        deviceListener.onBTScanTimeout();
    }

    @Override
    public void onScanStopped() {
        deviceListener.onBTStopped();
    }

    @Override
    public void onConnected() {
        deviceListener.onDeviceConnected();
    }

    @Override
    public void onDisconnected() {
        deviceListener.onDeviceDisconnected();
    }

    @Override
    public void onCardChecked(CardReader.CheckCardResult result, Hashtable<String, String> decodeData) {
        Log.i(TAG, "onCardChecked: " + result);
        switch (result) {
            case MSR:
                // The decode table is stored as JSON text with process-as MSR before the
                // controller hears of it.
                useCardData(ePNEnums.ProcessType.MSR, new JSONObject(decodeData).toString());
                deviceListener.onReceivedCardData(decodeData);
                break;
            case BAD_SWIPE:
                deviceListener.onBadSwipe();
                break;
            case INSERTED_CARD:
                onlineRequested = false;
                // This empty EMV data stays in place until onRequestOnlineProcess replaces it with
                // the reader's request.
                useCardData(ePNEnums.ProcessType.EMV, "");
                reader.startEmv();
                break;
            default:
                // Any other check result is reported as an error asking to insert or swipe again
                // or to try another card.
                deviceListener.onError(ePNEnums.DeviceControllerError.INSERT_SWIPE_TRY_ANOTHER_CARD, "No card read");
                break;
        }
    }

    @Override
    public void onRequestSetAmount() {
        // The amount is passed exactly as the Transaction holds it, with the configured currency
        // code.
        reader.setAmount(myXact.getAmount(), ePNStrings.bbpos_us_currency_code);
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        onlineRequested = true;
        // The reader's TLV request replaces the empty card data set at insertion, so the post
        // carries that request.
        useCardData(ePNEnums.ProcessType.EMV, tlv);
        deviceListener.onOnlineEMVProcess();
    }

    @Override
    public void onTransactionResult(CardReader.TransactionResult result) {
        Log.i(TAG, "onTransactionResult: " + result);
        switch (result) {
            case DECLINED:
                // Never going online means the reader declined offline, so an entry-only record is
                // prepared. Going online with an approved Transaction means the card refused the
                // gateway's approval, so a reversal is prepared. Any other decline is passed on by
                // name.
                if (!onlineRequested) {
                    myXact.prepareOfflineDecline();
                    // followUp is set before the listener is told, so the sendResponse that
                    // follows that post already sees it.
                    followUp = ePNEnums.ProcessXactType.PROCESS_ENTRY_ONLY;
                    xactListener.onOfflineDecline();
                } else if (myXact.isApproved()) {
                    myXact.prepareForReversal();
                    followUp = ePNEnums.ProcessXactType.PROCESS_REVERSAL;
                    xactListener.onReversal();
                } else {
                    xactListener.onEMVTransactionResult(result.name());
                }
                break;
            case CARD_REMOVED:
                deviceListener.onError(ePNEnums.DeviceControllerError.CARD_REMOVED, "Card removed");
                break;
            case CANCELED:
                deviceListener.onError(ePNEnums.DeviceControllerError.TRANSACTION_CANCELLED, "Transaction cancelled");
                break;
            default:
                xactListener.onEMVTransactionResult(result.name());
                break;
        }
    }

    @Override
    public void onError(String message) {
        // All reader errors map to CARD_READER_ERROR and carry the reader's own message.
        deviceListener.onError(ePNEnums.DeviceControllerError.CARD_READER_ERROR, message);
    }

    /** Puts new card data holding the reader's data on the shared Transaction. */
    private void useCardData(ePNEnums.ProcessType processAs, String readerData) {
        SerialCardData card = new SerialCardData();
        // The reader data is kept one byte per character in the card's encrypted slot, under
        // ENC_FORMAT.
        card.SetEncrypted(ENC_FORMAT, new ePNSerialMessage(readerData));
        myXact.setCardData(card);
        myXact.setProcessAs(processAs);
    }
}
