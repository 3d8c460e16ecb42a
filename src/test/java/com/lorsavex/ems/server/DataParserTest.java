/*
 * Unit tests, with no Android runtime, of DataParser's payload builders and of packing and parsing
 * a framed packet.
 */
package com.lorsavex.ems.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataParserTest {

    @Test
    public void commandPayloadsHaveTheLengthsTheScreensSend() {
        // frequency 80, stimulation 4000 ms, ramp down 500 ms, relax potency 20, relax frequency 5,
        // pause 4000 ms, relax pulse 30, ramp up 800 ms, impulse type 2, session 1200 s
        byte[] stage = DataParser.sendStage(new int[]{80, 4000, 500, 20, 5, 4000, 30, 800, 2, 1200});
        // 4000 ms takes two big-endian bytes, 0x0F and 0xA0, ramps of 500 and 800 ms go as 5 and 8
        // in 100 ms steps, and 1200 s becomes 0x04 0xB0.
        assertArrayEquals(new byte[]{80, 0x0F, (byte) 0xA0, 5, 20, 5, 0x0F, (byte) 0xA0, 30, 8, 2, 0x04, (byte) 0xB0}, stage);
        // u16 reads the two bytes at an offset back as one number: offset 1 gives 4000, offset 11
        // gives 1200.
        assertEquals(4000, DataParser.u16(stage, 1));
        assertEquals(1200, DataParser.u16(stage, 11));
        assertEquals(2, DataParser.sendMains(new int[]{40, 20}).length);
        assertEquals(10, DataParser.sendLevels(new int[10]).length);
        // Chronaxies go in 10 us units
        assertArrayEquals(new byte[]{0, 35, 40, 30}, DataParser.sendChronaxy(new int[]{0, 350, 400, 300}));
        // One impulse type is repeated ten times.
        assertArrayEquals(new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, DataParser.sendImpulseType(3));
        assertEquals(1, DataParser.sendPotencyMax(new int[]{90}).length);
    }

    @Test
    public void packetCarriesHeaderUidAndPayloadAndAShortOneIsRefused() {
        byte[] b = DataParser.packet(DataParser.COMMAND, DataParser.MAINS, (byte) 2, "V1", new byte[]{40, 20});
        // Four header bytes, then the uid's characters, then the payload.
        assertArrayEquals(new byte[]{1, 4, 2, 2, 'V', '1', 40, 20}, b);
        DataParser.Packet p = DataParser.parse(b, b.length);
        assertEquals("V1", p.uid);
        assertArrayEquals(new byte[]{40, 20}, p.payload);
        // One byte short of the full packet makes parse return null.
        assertNull(DataParser.parse(b, b.length - 1));
    }
}
