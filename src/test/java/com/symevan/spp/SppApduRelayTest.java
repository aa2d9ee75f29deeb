/*
 * Checks that SppHandler relays an APDU from an EMV thread over a shadow RFCOMM socket. The SELECT
 * goes out as one 15-byte frame, and the length-prefixed reply comes back as an Apdu_Resp with the
 * data and status words, leaving the process running.
 */
package com.symevan.spp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import com.symevan.emv.Apdu_Resp;
import com.symevan.emv.Apdu_Send;
import com.symevan.utils.StringUtils;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class SppApduRelayTest {

    @Test
    public void emvThreadGetsReaderReplyOverSerialLink() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        SppHandler handler = new SppHandler(context);
        handler.setBlueTooth(true);
        handler.connect(device);
        assertTrue(handler.isConnected());
        // Gets the shadow socket whose output sink and input feeder carry the handler's traffic.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // the EMV kernel's thread selects the Visa AID
        FutureTask<Apdu_Resp> emv = new FutureTask<>(() -> handler.transmitApdu(new Apdu_Send(
                new byte[] {0x00, (byte) 0xA4, 0x04, 0x00}, new byte[] {(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10})));
        // transmitApdu blocks until the reader replies, so it runs on its own thread while this
        // one plays the reader.
        new Thread(emv).start();
        PipedInputStream sink = socket.getOutputStreamSink();
        // Polls until the whole 15-byte frame is available, failing after five seconds.
        for (long end = System.currentTimeMillis() + 5000; sink.available() < 15; Thread.sleep(10)) {
            assertTrue("nothing sent", System.currentTimeMillis() < end);
        }
        byte[] sent = new byte[15];
        assertEquals(15, sink.read(sent));
        // 02, header, Lc, data, Le, XOR check
        assertEquals("0200a4040007a000000003101000" + "04", StringUtils.convertBytesToHex(sent));
        PipedOutputStream feeder = socket.getInputStreamFeeder();
        // Reply: data length 3, the three data bytes, then status 90 00.
        feeder.write(new byte[] {0x03, 0x6F, 0x01, (byte) 0x84, (byte) 0x90, 0x00});
        feeder.flush();
        Apdu_Resp response = emv.get(5, TimeUnit.SECONDS);
        assertEquals(3, response.getLenOut());
        assertArrayEquals(new byte[] {0x6F, 0x01, (byte) 0x84}, Arrays.copyOf(response.getDataOut(), 3));
        assertEquals((byte) 0x90, response.getSWA());
        assertEquals(0x00, response.getSWB());
        assertTrue(handler.isRunning());
        // The process is still running after a good reply, so it is finished and the handler
        // destroyed here.
        handler.finishProcess();
        handler.onDestroy();
    }
}
