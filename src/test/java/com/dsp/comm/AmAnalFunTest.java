/*
 * Tests the reply parsers in AmAnalFun: each test builds a reply with BleOptTest's frame and words
 * helpers, passes it to one parser, then checks the DeviceModel fields that parser changed.
 */
package com.dsp.comm;

import static com.ry.ble.BleOptTest.frame;
import static com.ry.ble.BleOptTest.words;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AmAnalFunTest {
    private static DeviceModel dm;

    @Before
    public void resetModel() {
        // Parsers write CsysMess.Dm and the asserts read dm, so both must name the same fresh
        // model.
        dm = CsysMess.Dm = new DeviceModel();
    }

    private static int[] range(int from, int count) {
        int[] w = new int[count];
        for (int i = 0; i < count; i++)
            w[i] = from + i;
        return w;
    }

    /**
     * Zero-pads or truncates to size; "Rock" at 16 gives 4 letters and 12 zero bytes.
     */
    private static byte[] name(String name, int size) {
        return Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), size);
    }

    @Test
    public void oneWordIsSignedLittleEndian() {
        // -300 is 0xFED4, sent as D4 FE; Word reverses the pair before getShort.
        AmAnalFun.AnalMainGain(frame(0x1001, words(-300)));
        assertEquals(-300, dm.MainGain);
    }

    @Test
    public void singleRepliesFillTheNamedEntry() {
        AmAnalFun.AnalChGain(frame(0x0201, words(5, -60)));
        AmAnalFun.AnalChHp(frame(0x0801, words(2, 120, 1, 3)));
        AmAnalFun.AnalEq(frame(0x0601, words(7, 9, 1000, -5, 14)));
        AmAnalFun.AnalMix(frame(0x1801, words(3, 2, 40)));
        assertEquals(-60, dm.ChGain[5]);
        assertArrayEquals(new int[]{120, 1, 3}, dm.ChHp[2]);
        assertArrayEquals(new int[]{1000, -5, 14}, dm.Eq[7][9]);
        assertEquals(40, dm.Mix[3][2]);
    }

    @Test
    public void allRepliesFillAsManyChannelsAsThePayloadHolds() {
        AmAnalFun.AnalChGains(frame(0x0202, words(range(10, 8))));
        AmAnalFun.AnalChLps(frame(0x0A02, words(range(0, 24))));
        AmAnalFun.AnalOutModes(frame(0x0C02, words(4, 5, 6)));
        assertArrayEquals(range(10, 8), dm.ChGain);
        // 24 words fill 8 rows of 3; row 7 starts at word 21.
        assertArrayEquals(new int[]{21, 22, 23}, dm.ChLp[7]);
        // Fill stops when the 3 words run out, so channels 3 to 7 keep 0.
        assertArrayEquals(new int[]{4, 5, 6, 0, 0, 0, 0, 0}, dm.OutMode);
    }

    @Test
    public void tablesRunChannelByChannel() {
        AmAnalFun.AnalEqs(frame(0x0602, words(range(0, 240))));
        AmAnalFun.AnalMixs(frame(0x1802, words(range(0, 32))));
        assertArrayEquals(new int[]{0, 1, 2}, dm.Eq[0][0]);
        // Channel 1 starts at word 1*10*3 = 30, and band 2 at 30 + 2*3 = 36.
        assertArrayEquals(new int[]{36, 37, 38}, dm.Eq[1][2]);
        assertArrayEquals(new int[]{237, 238, 239}, dm.Eq[7][9]);
        assertArrayEquals(new int[]{12, 13, 14, 15}, dm.Mix[3]);
    }

    @Test
    public void namesStopAtTheirPadding() {
        byte[] names = new byte[96];
        System.arraycopy(name("Rock", 16), 0, names, 16, 16);
        System.arraycopy(name("Sixteen chars ok", 16), 0, names, 80, 16);
        AmAnalFun.AnalPstNames(frame(0x0104, names));
        // The payload is word 4 then 16 name bytes, so Name reads at most 28 - 12 = 16 bytes from
        // offset 2.
        byte[] one = Arrays.copyOf(words(4), 2 + 16);
        System.arraycopy(name("Live", 8), 0, one, 2, 8);
        AmAnalFun.AnalPstName(frame(0x0103, one));
        AmAnalFun.AnalInfo(frame(0x0003, name("DSP-8 v1.2", 10)));
        // Zero blocks give ""; slot 4 is first "" from the table, then "Live".
        assertArrayEquals(new String[]{"", "Rock", "", "", "Live", "Sixteen chars ok"}, dm.PstNames);
        assertEquals("DSP-8 v1.2", dm.Info);
    }
}
