/*
 * Tests ePNBTiMixPay, a Bluetooth swiper wrapper that posts its events as Messages to a
 * main-looper Handler, here collected into a list. Discovery broadcasts become started, found and
 * finished messages only while discovery is on. Connecting and closing report connected and
 * disconnected. Swipe bytes arriving on a shadow RFCOMM socket are kept as hex card data and
 * announced according to their length. Lifecycle calls release the receiver and close and reopen
 * the link to the chosen reader.
 */
package com.veltaZo.AndroidSDK;

import static com.veltaZo.AndroidSDK.ePNBTDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BTiMixPayTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final ePNBTiMixPay swiper = new ePNBTiMixPay(context, new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Copied with obtain because the looper recycles the original Message once
            // handleMessage returns.
            messages.add(Message.obtain(message));
        }
    }, "080880", "restrictKey");
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The shadow device hands this same socket to the swiper's connect, so the test can feed
        // it and check its state.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Waits for the next message of this kind, takes it and gives its obj. */
    private Object await(int what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Idles the main looper on each pass so that posted messages reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : messages) {
                if (message.what == what) {
                    messages.remove(message);
                    return message.obj;
                }
            }
        }
        throw new AssertionError("no message " + what + " in " + messages);
    }

    private void broadcastDiscovery() {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryReportsStartDeviceAndEndUntilFinished() {
        swiper.startBluetoothDiscovery();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcastDiscovery();
        // After finishBluetoothDiscovery the same broadcasts post nothing, so the count stays at
        // three.
        swiper.finishBluetoothDiscovery();
        broadcastDiscovery();
        assertEquals(3, messages.size());
        assertEquals(BLUETOOTH_STARTED_DISCOVERY, messages.get(0).what);
        assertEquals(BLUETOOTH_DEVICE_FOUND, messages.get(1).what);
        assertSame(device, messages.get(1).obj);
        assertEquals(BLUETOOTH_FINISHED_DISCOVERY, messages.get(2).what);
    }

    @Test
    public void connectThenCloseReportsBoth() throws Exception {
        swiper.connectToReader(device);
        await(BLUETOOTH_SWIPER_CONNECTED);
        assertTrue(swiper.isConnected());
        swiper.closeBTReader();
        await(BLUETOOTH_SWIPER_DISCONNECTED);
        assertFalse(swiper.isConnected());
        assertFalse(socket.isConnected());
    }

    @Test
    public void swipesGiveLastFourOrSuccessAndSwiperDropDisconnects() throws Exception {
        swiper.connectToReader(device);
        await(BLUETOOTH_SWIPER_CONNECTED);
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // ISO-8859-1 keeps each character as one byte, NULs included: 100 + 4 + 8 + 1 = 113 bytes.
        feeder.write(("A".repeat(100) + "1234" + "\0".repeat(8) + "B").getBytes(StandardCharsets.ISO_8859_1));
        feeder.flush();
        // The message is X and the four digits that come before the NUL run.
        assertEquals("X1234", await(BLUETOOTH_DID_RECEIVE_SWIPE));
        // Card data is the hex of every received byte, 113 bytes giving 226 characters.
        assertEquals("41".repeat(100) + "31323334" + "00".repeat(8) + "42", swiper.getCardNum());
        // 101 bytes with no such digits give the fixed success text instead.
        feeder.write("A".repeat(101).getBytes(StandardCharsets.ISO_8859_1));
        feeder.flush();
        assertEquals("Swipe Successful", await(BLUETOOTH_DID_RECEIVE_SWIPE));
        // 100 hex characters: no swipe message, the payload is still kept
        feeder.write(("A".repeat(38) + "1234" + "\0".repeat(8)).getBytes(StandardCharsets.ISO_8859_1));
        // Closing the feeder ends the swiper's input, which it reports as a disconnect.
        feeder.close();
        await(BLUETOOTH_SWIPER_DISCONNECTED);
        assertFalse(swiper.isConnected());
        assertEquals("41".repeat(38) + "31323334" + "00".repeat(8), swiper.getCardNum());
        // No other message was posted along the way.
        assertEquals(Arrays.asList(), messages);
    }

    @Test
    public void lifecycleReleasesReceiverAndReconnectsChosenReader() throws Exception {
        swiper.onCreate();
        swiper.onStart();
        swiper.onResume();
        swiper.connectToReader(device);
        await(BLUETOOTH_SWIPER_CONNECTED);
        swiper.startBluetoothDiscovery();
        swiper.onPause();
        swiper.onStop(); // releases the receiver a second time and closes the reader's link
        await(BLUETOOTH_SWIPER_DISCONNECTED);
        assertFalse(swiper.isConnected());
        assertFalse(socket.isConnected());
        ShadowBluetoothDevice.reset(); // the next connection gets a new socket, as on a device
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The receiver has been released, so these broadcasts post nothing, as the empty list
        // further down confirms.
        broadcastDiscovery();
        // Restarting reconnects to the reader chosen before the stop.
        swiper.onRestart();
        swiper.onStart();
        swiper.onResume();
        await(BLUETOOTH_SWIPER_CONNECTED);
        assertTrue(swiper.isConnected());
        // onResume after onStart connects no second time
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), messages);
        // finished while started: the handler it holds is shut down
        swiper.onDestroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void stopAfterFailedReconnectRaisesNothing() throws Exception {
        swiper.connectToReader(device);
        await(BLUETOOTH_SWIPER_CONNECTED);
        swiper.onStop(); // closes the socket, which the shadow device hands out again
        await(BLUETOOTH_SWIPER_DISCONNECTED);
        swiper.onStart(); // a new handler whose reconnect fails
        // Waits for SppHandler to log "connect failed", which shows that the reconnect ran and
        // failed.
        for (long end = System.currentTimeMillis() + 5000;
                ShadowLog.getLogsForTag("SppHandler").stream().noneMatch(log -> log.msg.equals("connect failed"));
                Thread.sleep(10)) {
            assertTrue("no failed connect", System.currentTimeMillis() < end);
        }
        // Stopping and destroying after the failed reconnect must not throw, and the swiper stays
        // disconnected.
        swiper.onStop();
        swiper.onDestroy();
        assertFalse(swiper.isConnected());
    }
}
