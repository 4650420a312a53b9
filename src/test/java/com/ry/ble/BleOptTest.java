/*
 * Drives BleOpt against a BleDevice that acts as the amplifier: each test connects a new device,
 * takes the frames written to it, sends replies as notifications, and checks what the listeners,
 * the model and the device saw. reply() idles the main looper so that work queued there runs
 * before the asserts. Frames are written from threads named "SendCmd Thread", so reads of written
 * frames wait with timeouts. One BleOpt serves every test, and @After shuts it down and waits for
 * those threads, so the next test starts without a writer left over.
 */
package com.ry.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.dsp.comm.CsysMess;
import com.ry.common.DeviceCallback;
import com.ry.common.DeviceOffLineListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric supplies the Application and the main Looper that these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class BleOptTest {
    // The app builds one BleOpt: its listener lists and queue are static.
    private static BleOpt ble;
    private BleDevice device;
    /**
     * Every reply frame the listener got, in arrival order.
     */
    private final List<byte[]> received = new ArrayList<>();
    /**
     * Records only the frame; proId and type are ignored.
     */
    private final DeviceCallback listener = (proId, type, data) -> received.add(data);
    private final List<byte[]> offline = new CopyOnWriteArrayList<>();
    private final DeviceOffLineListener offlineListener = (proId, data) -> offline.add(data);

    /** A frame as PROTOCOL.md lays it out: header, function, length, payload, checksum. */
    public static byte[] frame(int fun, byte... payload) {
        // 8 header bytes plus 2 checksum bytes, so a 2-byte payload gives a 12-byte frame.
        byte[] f = new byte[payload.length + 10];
        // Of the first four header bytes, only byte 0 is set; bytes 1 to 3 stay 0.
        f[0] = 0x55;
        // The function code and the payload length are both written low byte first, so 0x1001
        // becomes 01 10.
        f[4] = (byte) fun;
        f[5] = (byte) (fun >> 8);
        f[6] = (byte) payload.length;
        f[7] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 8, payload.length);
        // The checksum covers only the payload: it is the negated byte sum, low byte first.
        // Payload D4 FE sums to 466, and -466 is 0xFE2E, stored as 2E FE; an empty payload gives
        // 00 00.
        int sum = 0;
        for (byte b : payload)
            sum += b & 0xFF;
        f[f.length - 2] = (byte) -sum;
        f[f.length - 1] = (byte) (-sum >> 8);
        return f;
    }

    /**
     * Writes each int as a 16-bit little-endian word and keeps only the low 16 bits, so -60 gives
     * C4 FF.
     */
    public static byte[] words(int... w) {
        byte[] b = new byte[w.length * 2];
        for (int i = 0; i < w.length; i++) {
            b[2 * i] = (byte) w[i];
            b[2 * i + 1] = (byte) (w[i] >> 8);
        }
        return b;
    }

    /** The app's connect: Initl once the link is up, the observers told of a link it did not drop. */
    public static void connect(BleOpt ble, BleDevice device) {
        CsysMess.Ble.connect(device, new BleGattCallback() {
            public void onStartConnect() {
            }

            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                ble.Initl(bleDevice, gatt);
            }

            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if (!isActiveDisConnected)
                    ObserverManager.getInstance().notifyObserver(bleDevice);
            }
        });
    }

    @Before
    public void open() {
        // Kept across tests; each @Before connects this same instance to a new device, which runs
        // Initl again.
        if (ble == null)
            ble = new BleOpt(RuntimeEnvironment.getApplication());
        // A new device for each test, so frames still queued on the previous device are never read
        // here.
        device = new BleDevice();
        connect(ble, device);
        ble.addDeviceCallbackListener(listener);
    }

    @After
    public void close() throws InterruptedException {
        // Without this, the listeners of earlier tests would pile up on the shared BleOpt and keep
        // receiving.
        ble.removeAllDeviceCallbackListener();
        ble.ShutDown();
        // Waits for the writer threads to end; only shutDownStopsTheWriterAndTheLink checks the
        // result.
        writersStopped();
    }

    /**
     * Joins each live thread named "SendCmd Thread" for up to 10 s and reports whether all of them
     * ended; it returns true when there are none.
     */
    private static boolean writersStopped() throws InterruptedException {
        boolean stopped = true;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SendCmd Thread")) {
                t.join(10000);
                stopped &= !t.isAlive();
            }
        }
        return stopped;
    }

    /**
     * The next frame written to the device's write characteristic, or null if none comes within
     * millis ms.
     */
    private byte[] sent(long millis) throws InterruptedException {
        return device.takeWritten(BUUID.UUID_SERVICE_WRITE, BUUID.UUID_CHAR_WRITE, millis);
    }

    /**
     * Sends each chunk as its own notification, then idles the main looper so that the parsing and
     * listener calls finish before the caller asserts.
     */
    private void reply(byte[]... chunks) {
        for (byte[] chunk : chunks)
            device.sendNotification(BUUID.UUID_SERVICE_READ, BUUID.UUID_CHAR_READ, chunk);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls Online every 10 ms for up to 8 s and returns either way, so the caller asserts the
     * outcome.
     */
    private void awaitOffline() throws InterruptedException {
        for (int i = 0; i < 800 && CsysMess.Dm.Online; i++)
            Thread.sleep(10);
    }

    @Test
    public void initlSubscribesAndStartsTheWriter() throws Exception {
        // An empty payload gives a 10-byte request.
        byte[] request = frame(0x1001);
        ble.Write(request);
        assertArrayEquals(request, sent(1000));
        reply(frame(0x1001, words(3)));
        // The reply reaches the listener only because Initl subscribed to the read characteristic
        // during connect.
        assertEquals(1, received.size());
    }

    @Test
    public void writerSendsTheNextFrameOnlyAfterAReply() throws Exception {
        byte[] first = frame(0x1001), second = frame(0x1201);
        ble.Write(first);
        ble.Write(second);
        assertArrayEquals(first, sent(1000));
        // 300 ms of silence shows that the second frame is held while the first waits for its
        // reply.
        assertNull(sent(300));
        reply(frame(0x1001, words(1)));
        assertArrayEquals(second, sent(1000));
        reply(frame(0x1201, words(1)));
    }

    @Test
    public void splitFrameIsJoinedAfterLeadingBytes() {
        byte[] f = frame(0x1001, words(-7));
        // Two junk bytes, then the 12-byte frame split into 5, 4 and 3 bytes over three
        // notifications; exactly one frame is expected out.
        byte[] head = {0x01, 0x02, f[0], f[1], f[2], f[3], f[4]};
        reply(head, Arrays.copyOfRange(f, 5, 9), Arrays.copyOfRange(f, 9, f.length));
        assertEquals(1, received.size());
        // The listener gets the frame alone, without the leading junk bytes.
        assertArrayEquals(f, received.get(0));
    }

    @Test
    public void replyReachesTheModelBeforeTheListeners() {
        List<Integer> gains = new ArrayList<>();
        // Added after listener, so it reads MainGain after each reply has been parsed.
        ble.addDeviceCallbackListener((proId, type, data) -> gains.add(CsysMess.Dm.MainGain));
        reply(frame(0x1001, words(-12)));
        reply(frame(0x1002, words(5))); // no parser: the model stays, the listeners still hear it
        assertEquals(Arrays.asList(-12, -12), gains);
    }

    @Test
    public void badFramesAreDiscardedAndTheNextGoodOneParses() {
        byte[] good = frame(0x1001, words(1));
        byte[] badChecksum = frame(0x1001, words(1));
        // Flips one checksum bit and leaves the rest of the frame valid.
        badChecksum[badChecksum.length - 1] ^= 1;
        byte[] badLength = frame(0x1001, words(1));
        badLength[6] = (byte) 0xF8; // 2040 + 10 bytes do not fit the buffer
        badLength[7] = 0x07;
        // The header promises 2000 payload bytes, 2010 bytes in all.
        byte[] longHeader = frame(0x1001, new byte[2000]);
        // The 8 header bytes, then 2049 bytes in total; the zero payload and zero checksum would
        // form a valid frame, so the test expects this burst to be dropped as too long rather than
        // parsed.
        byte[][] overflow = {Arrays.copyOf(longHeader, 8), new byte[2041]};
        for (byte[][] bad : new byte[][][]{{badChecksum}, {badLength}, overflow}) {
            // Cleared for each case, so each bad input is judged alone, and the good frame after
            // it shows that parsing recovered.
            received.clear();
            reply(bad);
            reply(good);
            assertEquals(1, received.size());
            assertArrayEquals(good, received.get(0));
        }
    }

    @Test
    public void callbackListenersAreAddedOnceAndRemoved() {
        List<byte[]> other = new ArrayList<>();
        DeviceCallback removed = (proId, type, data) -> other.add(data);
        // A second add of the same listener; the count below stays 1.
        ble.addDeviceCallbackListener(listener);
        ble.addDeviceCallbackListener(removed);
        ble.removeDeviceCallbackListener(removed);
        reply(frame(0x1001, words(1)));
        assertEquals(1, received.size());
        assertTrue(other.isEmpty());
        ble.removeAllDeviceCallbackListener();
        reply(frame(0x1001, words(1)));
        assertEquals(1, received.size());
    }

    @Test
    public void unansweredFrameGoesOfflineAfterThreeSends() throws Exception {
        // Appends null if it is ever called, which the size check would catch.
        DeviceOffLineListener removed = (proId, data) -> offline.add(null);
        ble.addDeviceOffLineListener(offlineListener);
        ble.addDeviceOffLineListener(offlineListener);
        ble.addDeviceOffLineListener(removed);
        ble.removeDeviceOffLineListener(removed);
        byte[] request = frame(0x1001);
        ble.Write(request);
        ble.Write(frame(0x1201));
        // The same request is expected three times, within 3 s each, before the device counts as
        // offline.
        for (int i = 0; i < 3; i++)
            assertArrayEquals(request, sent(3000));
        awaitOffline();
        assertFalse(CsysMess.Dm.Online);
        // One call despite the double add, and none from the removed listener.
        assertEquals(1, offline.size());
        assertArrayEquals(request, offline.get(0));
        // The queued 0x1201 frame is expected not to go out after going offline.
        assertNull(sent(300));
    }

    @Test
    public void attributeReadNeverGoesOffline() throws Exception {
        ble.addDeviceOffLineListener(offlineListener);
        // Retried three times like the others, yet the test expects no offline change afterwards.
        byte[] request = frame(0x0003);
        ble.Write(request);
        for (int i = 0; i < 3; i++)
            assertArrayEquals(request, sent(3000));
        // Leaves 2.5 s after the third send for an offline change that must not come.
        Thread.sleep(2500);
        assertTrue(CsysMess.Dm.Online);
        assertTrue(offline.isEmpty());
    }

    @Test
    public void clearDataListDropsQueuedFrames() throws Exception {
        // Keeps the frame queued so that ClearDataList has something to drop.
        ble.setEnableWrite(false);
        ble.Write(frame(0x1001));
        ble.ClearDataList();
        ble.setEnableWrite(true);
        assertNull(sent(300));
    }

    @Test
    public void shutDownStopsTheWriterAndTheLink() throws Exception {
        ble.setEnableWrite(false);
        // Held by the disabled writer, so only ShutDown can empty the queue here.
        ble.Write(frame(0x1001));
        ble.ShutDown();
        assertTrue(writersStopped());
        assertTrue(BleOpt.queue.isEmpty());
        assertNull(device.getLink());
        // The test expects a reply sent after ShutDown to reach no listener.
        reply(frame(0x1001, words(1)));
        assertTrue(received.isEmpty());
    }

    @Test
    public void byteArray2HexStrWritesTwoDigitsAByte() {
        // Lowercase, two digits per byte, each followed by a space.
        assertEquals("55 0a ff ", BleOpt.byteArray2HexStr(new byte[]{0x55, 0x0a, (byte) 0xff}));
        // The test expects null for empty input, not an empty string.
        assertNull(BleOpt.byteArray2HexStr(new byte[0]));
    }

    @Test
    public void disabledWritingHoldsFramesUntilEnabled() throws Exception {
        byte[] first = frame(0x1001), second = frame(0x1201);
        ble.setEnableWrite(false);
        ble.Write(first);
        ble.Write(second);
        assertNull(sent(300));
        // Re-enabling releases the held frames in order, one for each reply.
        ble.setEnableWrite(true);
        assertArrayEquals(first, sent(1000));
        reply(frame(0x1001, words(1)));
        assertArrayEquals(second, sent(1000));
        reply(frame(0x1201, words(1)));
    }

    @Test
    public void droppedLinkReconnectsButShutDownDoesNot() throws Exception {
        byte[] pending = frame(0x1201);
        ble.Write(pending);
        assertArrayEquals(pending, sent(1000));
        // An unexpected drop: isActiveDisConnected is false, so the connect callback in this class
        // tells the observers.
        device.dropLink();
        assertNull(sent(2500)); // the writer that the reconnect replaced sends it no more
        byte[] request = frame(0x1001);
        // A fresh write after the reconnect is expected to go out at once.
        ble.Write(request);
        assertArrayEquals(request, sent(1000));
        reply(frame(0x1001, words(1)));
        assertEquals(1, received.size());
        ble.ShutDown();
        // ShutDown is an active disconnect, so no reconnect follows and the link stays null.
        assertNull(device.getLink());
    }

    @Test
    public void onlineFollowsTheLink() throws Exception {
        // True right after the connect in @Before.
        assertTrue(CsysMess.Dm.Online);
        ble.addDeviceOffLineListener(offlineListener);
        // With no callback listeners, the test expects Online to turn false without any offline
        // listener call.
        ble.removeAllDeviceCallbackListener();
        ble.Write(frame(0x1001));
        awaitOffline();
        assertFalse(CsysMess.Dm.Online);
        assertTrue(offline.isEmpty());
        device.dropLink();
        // dropLink calls onDisConnected inline, so Online is expected to be true again at once.
        assertTrue(CsysMess.Dm.Online);
    }
}
