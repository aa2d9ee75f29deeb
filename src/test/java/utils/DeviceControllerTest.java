/*
 * Drives ePNDeviceController as an app would and checks each result through three channels:
 * callback strings the listener adds to events, the forms a GatewayStub records in posts, and the
 * fields of the Transaction that holds the parsed reply. One GatewayStub serves the whole class,
 * so its posts and its transaction IDs keep growing from test to test. Tests feed the card reader
 * through CardReader's static present, removeCard and pressCancel. They then call await to idle
 * the main looper until the expected callback arrives. setUp clears the static card and the shared
 * transaction before each test so nothing carries over.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import asynctasks.ProcessXactTask;
import cardreader.CardReader;
import gateway.GatewayStub;
import interfaces.ePNDeviceControllerListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** An app's use of ePNDeviceController against the gateway stand-in, with the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {

    /**
     * Shared by every test and never cleared, so tests compare post counts against the size taken
     * at their start, never against a fixed number.
     */
    private static GatewayStub gateway;
    /**
     * Last two digits of the year two years ahead, for example 27 in 2025, so keyed, swiped and
     * chip expiries built from it are always in the future.
     */
    private static final String YY = String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
    /**
     * Synchronized because callbacks may be added off the test thread while await scans the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Hashtable<String, String>> cards = new ArrayList<Hashtable<String, String>>();
    /**
     * Results of every post are read back from this object, so it is reset in setUp before each
     * test.
     */
    private final Transaction xact = Transaction.getTransaction();
    private ePNDeviceController controller;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one actually bound; the
        // URL goes into the property before any controller is made.
        gateway = new GatewayStub(0);
        System.setProperty(ProcessXactTask.GATEWAY_URL_PROPERTY, gateway.url());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Clears the card left by an earlier test; if an earlier reader still holds a chip
        // transaction, this also ends it with CARD_REMOVED.
        CardReader.removeCard();
        xact.reset();
        // The account and key come back in each post as ePNAccount and RestrictKey, which the
        // keyed sale test checks.
        controller = new ePNDeviceController("080880", "restrict", RuntimeEnvironment.getApplication());
        // Each callback becomes a string with a fixed first word, so await can match it by prefix;
        // card data tables are also kept in cards.
        controller.setMyDeviceListener(new ePNDeviceControllerListener() {
            public void onReturnBTScanResults(List<BluetoothDevice> scanResults) { events.add("scan " + scanResults); }
            public void onBTStopped() { events.add("stopped"); }
            public void onBTScanTimeout() { events.add("timeout"); }
            public void onDeviceConnected() { events.add("connected"); }
            public void onDeviceDisconnected() { events.add("disconnected"); }
            public void onError(ePNEnums.DeviceControllerError error, String message) { events.add("error " + error); }
            public void onBadSwipe() { events.add("bad swipe"); }
            public void onReceivedCardData(Hashtable<String, String> decodeData) { cards.add(decodeData); events.add("card"); }
            public void onEntryOnlyFinished() { events.add("entry only"); }
            public void onReversalFinsihed() { events.add("reversal"); }
            public void onOnlineEMVProcess() { events.add("online"); }
            public void onFinishedProcessingTransaction(String response) { events.add("finished " + response); }
        });
    }

    /** Idles the main looper until an event starting with prefix arrives, and returns it. */
    private String await(String prefix) throws InterruptedException {
        // Polls for up to five seconds, idling the main looper on each pass so queued callbacks
        // and delayed runnables get to run, with a 10 ms sleep between passes.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating a synchronized list needs its lock; returning right after the remove keeps
            // the loop from going on over a changed list.
            synchronized (events) {
                // The oldest match is removed, so a later await with the same prefix finds the
                // next event of that kind.
                for (String e : events) if (e.startsWith(prefix)) { events.remove(e); return e; }
            }
        }
        // fail throws, so the null return is never reached.
        fail("no '" + prefix + "' in " + events);
        return null;
    }

    private Map<String, String> lastPost() {
        // Needs at least one recorded post, or the index is -1 and get throws.
        return gateway.posts.get(gateway.posts.size() - 1);
    }

    private String keyedSale(String pan) throws InterruptedException {
        controller.setAmount("10.00");
        controller.setCardNo(pan);
        // Sets a four-digit year, but the post carries only its last two digits as ExpYear, as the
        // first test shows.
        controller.setExpirationDate("12", "20" + YY);
        controller.setCVV2("123");
        controller.postTransaction();
        // Waits for the reply to be parsed into xact before its ID is read.
        await("finished");
        return xact.getXactID();
    }

    @Test
    public void keyedSaleIsPostedWithItsFieldsAndApproved() throws Exception {
        controller.setFirstName("Ann");
        controller.setZipCode("12345");
        String id = keyedSale("4111111111111111");
        assertTrue(xact.isApproved());
        // GatewayStub builds the code as id times 7 mod 1000000 padded to six digits, so ID 1001
        // gives 007007.
        assertEquals(6, xact.getAuthCode().length());
        Map<String, String> post = lastPost();
        // The ID must be a plain decimal number: 1001 survives the round trip, but 01001 or a
        // value with spaces would not.
        assertEquals(id, String.valueOf(Integer.parseInt(id)));
        assertEquals("080880 restrict Sale 10.00 4111111111111111 12 " + YY + " 123 Ann 12345",
                post.get("ePNAccount") + " " + post.get("RestrictKey") + " " + post.get("TranType") + " " + post.get("Total") + " "
                        + post.get("CardNo") + " " + post.get("ExpMonth") + " " + post.get("ExpYear") + " " + post.get("CVV2") + " "
                        + post.get("FirstName") + " " + post.get("Zip"));
    }

    @Test
    public void noAmountIsAnErrorAndNothingIsPosted() throws Exception {
        int posts = gateway.posts.size();
        controller.setCardNo("4111111111111111");
        controller.postTransaction();
        assertEquals("error NO_AMOUNT_ERROR", await("error"));
        // Gives any background post time to reach the gateway, so an unwanted post would show up
        // in the count.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(posts, gateway.posts.size());
    }

    @Test
    public void cardFailingLuhnIsDeclinedAndClearedTransactionTakesTheNextCard() throws Exception {
        // Changing the last digit of the Luhn-valid 4111111111111111 by one shifts the checksum by
        // one, so the gateway's mod-10 test fails and the sale is declined.
        keyedSale("4111111111111112");
        assertFalse(xact.isApproved());
        controller.clearTransaction();
        keyedSale("4111111111111111");
        assertTrue(xact.isApproved());
    }

    @Test
    public void returnAuthToSaleAndVoidCarryTheirTypeAndId() throws Exception {
        String sale = keyedSale("4111111111111111");
        // The gateway approves a return, void, auth-to-sale or reversal only when its TransID was
        // one it issued earlier.
        controller.returnWithTransID(sale, "5.00");
        assertPosted("Return", sale);
        controller.postAuthOnlyTransaction();
        await("finished");
        assertEquals("AuthOnly", lastPost().get("TranType"));
        String auth = xact.getXactID();
        // The gateway records every ID it hands out, approved or not, so this auth-to-sale is
        // approved whatever the auth's own result.
        controller.postAuth2SaleTransaction("10.00", auth);
        assertPosted("Auth2Sale", auth);
        // The sale's ID is still known to the gateway after the return, so the void is approved as
        // well.
        controller.voidTransaction(sale, "10.00");
        assertPosted("Void", sale);
    }

    /**
     * Besides the posted type and ID, checks that the finished message contains the new
     * transaction ID, which the gateway puts in both -xactid and -array.
     */
    private void assertPosted(String tranType, String transID) throws InterruptedException {
        String finished = await("finished");
        assertEquals(tranType + " " + transID, lastPost().get("TranType") + " " + lastPost().get("TransID"));
        assertTrue(finished, xact.isApproved() && finished.contains(xact.getXactID()));
    }

    @Test
    public void repliesAreParsedAsJsonOrCommaSeparated() {
        // In the comma-separated form, the fields map in order to the response character, the auth
        // text, the auth code and the transaction ID.
        xact.setFullResponse("\"Y\",\"APPROVED 123456\",123456,789");
        xact.parseJSONResponse();
        assertEquals("Y APPROVED 123456 123456 789", xact.getResponseChar() + " " + xact.getAuth() + " " + xact.getAuthCode() + " " + xact.getXactID());
        // The SDK response is the -array elements written back as quoted, comma-separated text,
        // and EmvRespData becomes the EMV response data.
        xact.setFullResponse("{\"-responsefields\":{\"-resp\":\"N\",\"-text\":\"DECLINED\",\"-xactid\":\"7\",\"-auth\":\"\","
                + "\"EmvRespData\":\"910A01\"},\"-array\":[\"N\",\"DECLINED\"]}");
        xact.parseJSONResponse();
        assertEquals("N DECLINED 7 910A01 \"N\",\"DECLINED\"", xact.getResponseChar() + " " + xact.getAuth() + " " + xact.getXactID() + " "
                + xact.getEMVResponseData() + " " + xact.getSDKResponse());
        // A reply without the required fields falls back to the comma-separated parser.
        xact.setFullResponse("{\"-array\":[]}");
        xact.parseJSONResponse();
        assertEquals("N", xact.getResponseChar());
        xact.setFullResponse("");
        xact.parseJSONResponse();
        assertEquals("U", xact.getResponseChar());
    }

    @Test
    public void scanReportsBondedReadersThenTimesOutAndStops() throws Exception {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothAdapter adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        // The reader reports the adapter's bonded devices as soon as the scan starts, so the
        // result holds exactly this device.
        adapter.setBondedDevices(Collections.singleton(reader));
        controller.startBTScan();
        assertEquals("scan [" + reader + "]", await("scan"));
        // Moves the looper clock ten seconds ahead so the reader's delayed scan time-out runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("timeout", await("timeout"));
        controller.startBTScan();
        // Stopping removes the pending time-out, so idling past the scan period afterwards brings
        // only "stopped".
        controller.stopBTScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The first scan and the timeout were already taken out by await, so only the second scan
        // report and the stop remain.
        assertEquals("[scan [" + reader + "], stopped]", events.toString());
    }

    private void connect() throws InterruptedException {
        // The reader refuses checkCard while no device is connected, so every reader test connects
        // first.
        controller.connect(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        await("connected");
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        connect();
        controller.disconnect();
        await("disconnected");
    }

    @Test
    public void swipeGivesTheDecodeTableAndIsPostedAsReaderData() throws Exception {
        connect();
        controller.setAmount("12.50");
        // Track 2 carries the expiry as YYMM right after the equals sign, here YY followed by 12.
        CardReader.present(CardReader.Card.swiped("%B4111111111111111^DOE/JOHN^" + YY + "12101?", ";4111111111111111=" + YY + "12101?"));
        controller.startTransaction(ePNEnums.CheckCardMode.SWIPE);
        await("card");
        Hashtable<String, String> card = cards.get(0);
        // The masked PAN keeps the first six and last four digits, so 4111111111111111 becomes
        // 411111******1111; the name is the second caret field of Track 1.
        assertEquals("411111******1111 " + YY + "12 DOE/JOHN", card.get(ePNStrings.bbpos_masked_pan) + " "
                + card.get(ePNStrings.bbpos_expiry_date) + " " + card.get(ePNStrings.bbpos_cardholder_name));
        assertFalse(card.get(ePNStrings.bbpos_enc_track2).isEmpty() || card.get(ePNStrings.bbpos_ksn).isEmpty());
        assertEquals(ePNEnums.ProcessType.MSR, xact.getProcessAs());
        controller.postTransaction();
        await("finished");
        assertTrue(xact.isApproved());
        assertEquals("MSR", lastPost().get("ProcessAs"));
        // A post with non-empty EncData is approved without the keyed card checks, and its EncData
        // must include the reader's KSN.
        assertTrue(lastPost().get("EncData").contains(card.get(ePNStrings.bbpos_ksn)));

        // Track 2 here has no equals sign, so the reader cannot decode it and reports a bad swipe.
        CardReader.present(CardReader.Card.swiped("%B^?", ";?"));
        controller.startTransaction(ePNEnums.CheckCardMode.SWIPE);
        await("bad swipe");
    }

    private void insert(String expiry, boolean cardApproves) throws InterruptedException {
        connect();
        controller.setAmount("25.00");
        // The card is presented before the transaction starts, so the reader's checkCard reads it
        // at once.
        CardReader.present(CardReader.Card.chip("5454545454545454", expiry, "JOHN DOE", cardApproves));
        controller.startTransaction(ePNEnums.CheckCardMode.INSERT);
    }

    @Test
    public void chipSaleGoesOnlineAndTheReaderApproves() throws Exception {
        // Expiry is YYMM, so this is December two years ahead and passes the reader's offline
        // expiry check.
        insert(YY + "12", true);
        await("online");
        assertEquals("finished APPROVED", await("finished"));
        assertEquals("EMV", lastPost().get("ProcessAs"));
        // The amount goes in as a 12-digit cent count: 25.00 gives 2500, padded to 000000002500,
        // with length byte 06 after tag 9F02.
        assertTrue(lastPost().get("EncData").contains("9F0206000000002500"));
        assertTrue(xact.getEMVResponseData().startsWith("910A"));
    }

    @Test
    public void cardDeclineAfterApprovalIsReversedAndOfflineDeclineIsRecorded() throws Exception {
        insert(YY + "12", false);
        // IDs start at 1001 and each post takes the next one, so the coming online sale gets 1001
        // plus the number of posts so far; after three posts it is 1004.
        String approvedID = String.valueOf(gateway.posts.size() + 1001);
        await("online");
        String finished = await("finished");
        // The card declines the gateway's approval, so the last post is a Reversal of that
        // approved sale's ID.
        assertEquals("Reversal " + approvedID, lastPost().get("TranType") + " " + lastPost().get("TransID"));
        assertEquals("finished " + xact.getFullResponse(), finished);

        int posts = gateway.posts.size();
        // Expiry 1001 is October 2010, earlier than today, so the reader declines offline and
        // never asks for online processing.
        insert("1001", true);
        finished = await("finished");
        assertEquals("finished " + xact.getFullResponse(), finished);
        // One form is still posted for the offline decline.
        assertEquals(posts + 1, gateway.posts.size());
        // The earlier online event was removed by await, so any online event here would have come
        // from this second card.
        assertFalse(events.contains("online"));
    }

    @Test
    public void cardRemovedOrCancelledAtTheReaderIsAnError() throws Exception {
        insert(YY + "12", true);
        // Removing the card while the chip transaction is open ends it with CARD_REMOVED.
        CardReader.removeCard();
        assertEquals("error CARD_REMOVED", await("error"));
        // A second error event follows the removal; taking it out leaves the next await to see
        // only the cancel.
        await("error");
        // No card is on the reader now, so it is left waiting for one and pressCancel ends that
        // wait with CANCELED.
        controller.startTransaction(ePNEnums.CheckCardMode.SWIPE);
        CardReader.pressCancel();
        assertEquals("error TRANSACTION_CANCELLED", await("error"));
    }
}
