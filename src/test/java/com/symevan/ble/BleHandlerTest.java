/*
 * Drives BleHandler under Robolectric through a shadow GATT whose callback is wrapped to record
 * each written chunk and, once a buffered frame checks out, to answer with the next queued reply
 * as a notification. Listener calls are captured through a dynamic proxy as strings. A local HTTP
 * server counts the first-connection reports that arrive with query reader=2. The tests cover LE
 * support and scanning, notification setup, plain and triple-DES swipes, card insert and removal,
 * PIN pad frames, framed and retried cipher-code commands, reconnects after drops, APDU relaying
 * to an EMV thread, and timeouts.
 */
package com.symevan.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.symevan.emv.*;
import com.symevan.enums.BleInitStatus;
import com.symevan.utils.StringUtils;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleHandlerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Written from the test thread and from the thread that plays the EMV kernel, hence the
     * synchronized list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Hex of each chunk the handler writes, in order, so the tests can check framing and chunk
     * sizes.
     */
    private final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    /**
     * One reply is consumed for each complete command frame; when the queue is empty the command
     * goes unanswered, which is how the tests provoke timeouts.
     */
    private final Deque<String> replies = new ConcurrentLinkedDeque<>();
    /**
     * Buffers written chunks until they form a complete frame by the XOR check in the write
     * callback.
     */
    private final StringBuilder commandFrame = new StringBuilder();
    private volatile int reports; // reports from the update server's one thread
    private HttpServer updateServer;
    private BleHandler handler;
    private BluetoothGatt gatt;
    private BluetoothGattCallback handlerCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    @Before
    public void setUp() throws Exception {
        updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        updateServer.createContext("/", exchange -> {
            if ("reader=2".equals(exchange.getRequestURI().getQuery())) reports++;
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        updateServer.start();
        // The handler sends its first-connection report to the address in this property.
        System.setProperty("symevan.update.url", "http://127.0.0.1:" + updateServer.getAddress().getPort() + "/");
        // Both runtime permissions are granted so that init, scanning and connecting are not
        // refused.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        handler = newHandler();
    }

    @After
    public void tearDown() {
        // Ends any EMV process a test left running, then releases the handler, so no state reaches
        // the next test.
        handler.finishProcess();
        handler.onDestroy();
        updateServer.stop(0);
    }

    @Test
    public void initReportsSupportAndScanFindsReaders() {
        // Without the LE system feature, init reports UNSUPPORTED; turning the feature on makes
        // the same call succeed.
        assertEquals(BleInitStatus.UNSUPPORTED, handler.init());
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(BleInitStatus.SUCCESS, handler.init());
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice reader = handler.mBluetoothAdapter.getRemoteDevice(ADDRESS);
        shadowOf(handler.mBluetoothAdapter).getSingleLeScanCallback().onLeScan(reader, -60, new byte[0]);
        // Idling ten seconds lets the scan run out, so the expected order is start, the one reader
        // with RSSI -60, then finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("onStartedDiscovery", "onFindReader [" + reader + ", -60]", "onFinishedDiscovery"), events);
    }

    @Test
    public void connectEnablesNotificationsAndReportsOnlyTheFirstConnectionEver() throws Exception {
        // One service with characteristics next to one without shows the handler picks the notify
        // characteristic out of several services and writes ENABLE_NOTIFICATION_VALUE to its
        // descriptor.
        connect(handler, service(uuid("ffe0"), true), service(uuid("ffd0"), false));
        assertTrue(handler.isConnected());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // The first connection ever is reported once and stored as hasLoad in the BleHandler
        // preferences.
        await(() -> reports == 1 && application.getSharedPreferences("BleHandler", 0).getBoolean("hasLoad", false));
        handler.onDestroy();
        handler = newHandler(); // the app starts again
        connect(handler, readerService());
        // A fresh handler reads hasLoad and sends no second report; the pause gives any stray
        // report time to arrive.
        Thread.sleep(300);
        assertEquals(1, reports);
    }

    @Test
    public void swipeGivesTracksInPlainAndTripleDesFormsAndMagErr() throws Exception {
        connect(handler, readerService());
        String tracks = "%B4111111111111111^DOE/JOHN^25121010000000000000?;4111111111111111=25121010000000000?;991234567890?";
        // Two-key triple DES: the 16-byte MD5 digest followed by its first eight bytes again fills
        // the 24 bytes DESede needs.
        byte[] digest = MessageDigest.getInstance("MD5").digest("TRACK_DES_KEY_PLACEHOLDER".getBytes());
        byte[] key = Arrays.copyOf(digest, 24);
        System.arraycopy(digest, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        // NoPadding needs whole 8-byte blocks, so the text is zero-filled up to the next multiple
        // of eight; for example, 90 bytes become (90 + 7) / 8 * 8 = 96.
        String encrypted = StringUtils.convertBytesToHex(cipher.doFinal(Arrays.copyOf(tracks.getBytes(), (tracks.length() + 7) / 8 * 8)));
        // The plain form ends in ?MAGP and the encrypted form ends in a clear ?MAGD; both must
        // yield the same tracks, PAN and YYMM expiry.
        for (String payload : new String[] {hex(tracks + "?MAGP"), encrypted + hex("?MAGD")}) {
            events.clear();
            notifyReader(payload);
            assertEquals("onCardDetected [SWIPED]", events.get(0));
            assertEquals("4111111111111111", handler.getMagPan());
            assertEquals("B4111111111111111^DOE/JOHN^25121010000000000000", handler.getTrack1Data());
            assertEquals("4111111111111111=25121010000000000", handler.getTrack2Data());
            assertEquals("991234567890", handler.getTrack3Data());
            assertEquals("2512", handler.getMagExpDate());
        }
        events.clear();
        // ?MAGERR on its own reports a failed read and no other event.
        notifyReader(hex("?MAGERR"));
        assertEquals(Arrays.asList("onCardDetected [MAGERR]"), events);
    }

    @Test
    public void cardInsertedAndRemovedAndRemovalCancelsRunningEmvProcess() throws Exception {
        connect(handler, readerService());
        // A one-second timeout and no retries keep the EMV waits short.
        handler.setTimeout(1);
        handler.setRetryCount(0);
        // Single-character status frames: 6 reports insertion and 7 reports removal.
        notifyReader(hex("6?"));
        notifyReader(hex("7?"));
        assertEquals(Arrays.asList("onCardDetected [INSERTED]", "onCardDetected [REMOVED]"), events);
        events.clear();
        Future<List<Apdu_Resp>> kernel = kernel(select());
        // Waits until the SELECT has been written so that the removal arrives while the command is
        // outstanding.
        await(() -> writes.size() == 1);
        notifyRaw("2503ff3f2503373f"); // the card pulled while the reader works on the APDU
        // The removal makes transmitApdu return null, stops the process and sets EMV_CANCEL, and
        // the listener still hears REMOVED.
        assertNull(kernel.get(1, TimeUnit.SECONDS).get(0));
        assertEquals(Arrays.asList("onCardDetected [REMOVED]"), events);
        assertFalse(handler.isRunning());
        assertEquals(EMVConstants.EMV_CANCEL, handler.status);
    }

    @Test
    public void pinPadFramesReachOnPinPad() throws Exception {
        connect(handler, readerService());
        // These frames are handed whole to onPinPad as hex instead of being parsed as card events.
        notifyReader("233123");
        notifyReader("23fe23");
        notifyReader("1122334455667788" + hex("?PINK"));
        assertEquals(Arrays.asList("onPinPad 233123", "onPinPad 23fe23", "onPinPad 1122334455667788" + hex("?PINK")), events);
    }

    @Test
    public void cipherCodeIsFramedChunkedAndRetriedOnBusyErrorAndInvalid() throws Exception {
        // Before any connection there is no reader to ask, so null comes back.
        assertNull(handler.getDataWithCipherCode("00"));
        connect(handler, readerService());
        handler.setRetryCount(3);
        replies.addAll(Arrays.asList(hex("B?"), hex("E?"), hex("I?"), "9000"));
        String code = "800102030405060708090a0b0c0d0e0f1011121314151617";
        // Spaces between hex pairs are accepted on input; the frame is written without them.
        assertEquals("9000", handler.getDataWithCipherCode(code.replaceAll("..", "$0 ")));
        // 02 start byte, the code, then 80: the XOR of bytes 01 through 17 is zero, so 80 makes
        // the XOR of everything after 02 zero.
        String frame = "02" + code + "80";
        // Each 26-byte frame goes out as a 20-byte chunk and a 6-byte chunk, four times over.
        assertEquals(String.join(",", Collections.nCopies(4, frame.substring(0, 40) + "," + frame.substring(40))), String.join(",", writes));
    }

    @Test
    public void dropReconnectsUnlessTheAppCancelled() throws Exception {
        BluetoothDevice device = connect(handler, readerService());
        // A disconnect the app asks for gives a single onDisconnect and no reconnect during the
        // following 800 ms.
        handler.cancelConnect();
        Thread.sleep(800);
        assertEquals(Arrays.asList("onDisconnect"), events);
        assertFalse(handler.isConnected());
        handler.connect(device);
        await(() -> events.remove("onConnected"));
        events.clear();
        // A drop the app did not ask for is followed by an automatic reconnect.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        await(() -> events.contains("onConnected"));
        assertEquals(Arrays.asList("onDisconnect", "onConnected"), events);
        Thread.sleep(300);
        assertEquals(1, reports); // later connections are not reported
    }

    @Test
    public void emvThreadGetsReaderRepliesAsApduResp() throws Exception {
        connect(handler, readerService());
        handler.setBlueTooth(true);
        StringBuilder record = new StringBuilder();
        for (int i = 0; i < 256; i++) record.append(String.format("%02x", i));
        // Replies are a data length, the data, then the status words: 03 for three bytes, ff01 for
        // 255 + 1 = 256 bytes, and 00 for a bare 6a82.
        replies.addAll(Arrays.asList("036f01849000", "ff01" + record + "9000", "006a82"));
        List<Apdu_Resp> responses = kernel(select(), new Apdu_Send(new byte[] {0, (byte) 0xB2, 1, 0x0C}, null), select()).get(5, TimeUnit.SECONDS);
        // Each APDU goes out as 02, the four header bytes, Lc and data when there is data, Le 00,
        // then an XOR check; for READ RECORD, b2 ^ 01 ^ 0c = bf, and Lc is left out.
        assertEquals(Arrays.asList("0200a4040007a00000000310100004", "0200b2010c00bf", "0200a4040007a00000000310100004"), writes);
        String[] expected = {"6f01849000", record + "9000", "6a82"};
        for (int i = 0; i < 3; i++) {
            Apdu_Resp response = responses.get(i);
            // Only the first getLenOut bytes of the data buffer count; the two status bytes are
            // appended to rebuild each reply.
            assertEquals(expected[i], StringUtils.convertBytesToHex(Arrays.copyOf(response.getDataOut(), response.getLenOut()))
                    + StringUtils.convertBytesToHex(new byte[] {response.getSWA(), response.getSWB()}));
        }
        // Normal replies leave the EMV process running.
        assertTrue(handler.isRunning());
    }

    @Test
    public void silentReaderTimesOutAndReleasesEmvThread() throws Exception {
        connect(handler, readerService());
        handler.setTimeout(1);
        handler.setRetryCount(0);
        // With no reply queued, the one-second wait expires: the response is null, the status is
        // EMV_TIME_OUT, the process has stopped, and exactly two writes were recorded.
        assertNull(kernel(select()).get(5, TimeUnit.SECONDS).get(0));
        assertEquals(EMVConstants.EMV_TIME_OUT, handler.status);
        assertFalse(handler.isRunning());
        assertEquals(2, writes.size());
    }

    private BleHandler newHandler() {
        BleHandler bleHandler = new BleHandler(application);
        // Each listener call becomes a string: the bare method name when there are no arguments,
        // the PinPadEvent data for PIN pad calls, and otherwise the argument list.
        bleHandler.addBleListener((BleListener) Proxy.newProxyInstance(BleListener.class.getClassLoader(), new Class<?>[] {BleListener.class},
                (proxy, method, arguments) -> {
                    events.add(method.getName() + (arguments == null ? ""
                            : arguments[0] instanceof PinPadEvent ? " " + ((PinPadEvent) arguments[0]).getData() : " " + Arrays.toString(arguments)));
                    return null;
                }));
        return bleHandler;
    }

    /**
     * Turns on LE, opens a GATT to the fixed address and adds the given services, then wraps the
     * handler's callback before announcing the connection, so every later write passes through the
     * recorder.
     */
    private BluetoothDevice connect(BleHandler bleHandler, BluetoothGattService... services) throws Exception {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bleHandler.init();
        BluetoothDevice device = bleHandler.mBluetoothAdapter.getRemoteDevice(ADDRESS);
        bleHandler.connect(device);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken because each connect on the device adds another.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService service : services) shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback callback = handlerCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() { // records each write, answers complete commands
            @Override
            public void onConnectionStateChange(BluetoothGatt changed, int status, int state) {
                callback.onConnectionStateChange(changed, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt discovered, int status) {
                callback.onServicesDiscovered(discovered, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
                String chunk = StringUtils.convertBytesToHex(characteristic.getValue());
                writes.add(chunk);
                commandFrame.append(chunk);
                int checksum = 0;
                // The frame's first byte is skipped as the start byte; for 00 b2 01 0c 00 bf the
                // XOR of the rest is zero, so the frame counts as complete, while partial frames
                // wait for more chunks.
                for (byte value : StringUtils.convertHexToBytes(commandFrame.substring(2))) checksum ^= value;
                if (checksum != 0) return;
                commandFrame.setLength(0);
                String reply = replies.poll();
                if (reply != null) notifyReader(reply);
            }
        });
        shadowGatt.notifyConnection(ADDRESS);
        // Waits for onConnected and removes it, so the tests see only later events.
        await(() -> events.remove("onConnected"));
        return device;
    }

    private BluetoothGattService readerService() {
        return service(UUID.fromString("11112233-4455-6677-8899-aabbccddeeff"), true);
    }

    /**
     * Expands a 16-bit id onto the Bluetooth base UUID.
     */
    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothGattService service(UUID uuid, boolean withCharacteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (withCharacteristics) {
            // ffe2 notifies and carries the 2902 client configuration descriptor the handler
            // enables; ffe1 is the write characteristic.
            notifyCharacteristic = new BluetoothGattCharacteristic(uuid("ffe2"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /** 25, length (payload + 1, or ff and the part past 255), payload. */
    private void notifyReader(String payload) {
        // The length counts payload bytes plus one; for example, 257 bytes give 258, which is sent
        // as ff followed by 258 - 255 = 03.
        int length = payload.length() / 2 + 1;
        notifyRaw("25" + (length < 0xff ? String.format("%02x", length) : String.format("ff%02x", length - 0xff)) + payload);
    }

    private void notifyRaw(String frame) {
        // Splits the frame into 20-byte notifications and feeds each straight to the handler's
        // callback.
        for (int start = 0; start < frame.length(); start += 40) {
            notifyCharacteristic.setValue(StringUtils.convertHexToBytes(frame.substring(start, Math.min(start + 40, frame.length()))));
            handlerCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    /**
     * Runs the commands in order on a separate thread, as the EMV kernel would, so the test thread
     * stays free to feed replies or wait.
     */
    private Future<List<Apdu_Resp>> kernel(Apdu_Send... commands) {
        FutureTask<List<Apdu_Resp>> kernel = new FutureTask<>(() -> {
            List<Apdu_Resp> responses = new ArrayList<>();
            for (Apdu_Send command : commands) responses.add(handler.transmitApdu(command));
            return responses;
        });
        new Thread(kernel).start();
        return kernel;
    }

    private static Apdu_Send select() {
        return new Apdu_Send(new byte[] {0, (byte) 0xA4, 4, 0}, new byte[] {(byte) 0xA0, 0, 0, 0, 3, 0x10, 0x10});
    }

    private static String hex(String text) {
        return StringUtils.convertBytesToHex(text.getBytes());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after five seconds.
        for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }
}
