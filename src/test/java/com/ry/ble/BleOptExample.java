package com.ry.ble;

import static com.ry.ble.BleOptTest.frame;
import static com.ry.ble.BleOptTest.words;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.dsp.comm.CsysMess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, outside the default test run: the app reads the main gain over the link, and the
 * stand-in device answers it. Run it with: mvn test -Dtest=BleOptExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleOptExample {
    @Test
    public void readMainGain() throws Exception {
        // The app's part.
        BleOpt ble = new BleOpt(RuntimeEnvironment.getApplication());
        BleDevice device = new BleDevice();
        // The stub connects at once, so Initl has already run when the listener is added and Write
        // is called.
        BleOptTest.connect(ble, device);
        ble.addDeviceCallbackListener((proId, type, data) ->
                System.out.println("Main gain read from the device: " + CsysMess.Dm.MainGain));
        ble.Write(frame(0x1001));

        // The device's part: take the request, answer with its gain.
        byte[] request = device.takeWritten(BUUID.UUID_SERVICE_WRITE, BUUID.UUID_CHAR_WRITE, 1000);
        System.out.println("The device got: " + BleOpt.byteArray2HexStr(request));
        device.sendNotification(BUUID.UUID_SERVICE_READ, BUUID.UUID_CHAR_READ, frame(0x1001, words(-12)));

        // Runs what the reply posted to the main looper, as BleOptTest.reply does; without this
        // nothing is printed before ShutDown.
        shadowOf(Looper.getMainLooper()).idle();
        ble.ShutDown();
    }
}
