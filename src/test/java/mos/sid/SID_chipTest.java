/*
 * Steps a SID one clock cycle at a time, with its clock set to 985248 cycles a second, and checks
 * voice state, register reads and the mixed output. The tests cover waveforms taken from the phase
 * accumulator, the noise generator, the envelope from attack to release, the low-pass filter, and
 * what reads of write-only registers return.
 */
package mos.sid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import common.MasterClock;

class SID_chipTest {
    private static SID_chip sid() {
        MasterClock clock = new MasterClock();
        // At this rate 2 ms is about 1970 cycles, the figure the envelope test uses.
        clock.cycles_per_second = 985248;
        SID_chip sid = new SID_chip(clock);
        sid.reset();
        return sid;
    }

    private static void cycles(SID_chip sid, int n) {
        for (int i = 0; i < n; i++)
            sid.clockCycle.execute();
    }

    @Test
    void waveformsFollowTheAccumulator() {
        SID_chip sid = sid();
        sid.setByte(0x0f, 0x80); // voice 3 frequency $8000: accumulator = cycles * $8000
        sid.setByte(0x12, 0x20);
        cycles(sid, 100); // $320000
        // Taking the top 12 bits of the 24-bit accumulator: $320000 >> 12 = $320.
        assertEquals(0x320, sid.voice[2].waveform(), "sawtooth: top 12 bits");
        assertEquals(0x32, sid.getByte(0x1b), "OSC3: top 8 bits");
        sid.setByte(0x12, 0x10);
        // Bit 23 is clear, so the triangle is ($320000 >> 11) & $fff = $640.
        assertEquals(0x640, sid.voice[2].waveform(), "triangle rises with bits 22-11");
        sid.setByte(0x10, 0x00);
        sid.setByte(0x11, 0x08); // pulse width $800
        sid.setByte(0x12, 0x40);
        assertEquals(0, sid.voice[2].waveform(), "pulse low below the width");
        // 288 cycles × $8000 = $900000. Its top 12 bits, $900, are at or above the width of $800,
        // so the pulse is high.
        cycles(sid, 188); // $900000
        assertEquals(0xfff, sid.voice[2].waveform());
        sid.setByte(0x12, 0x10);
        // With bit 23 set, bits 22-11 of $900000 are $200 and the triangle inverts them, giving
        // $dff.
        assertEquals(0xfff - 0x200, sid.voice[2].waveform(), "triangle falls past the top bit");
        sid.setByte(0x12, 0x30);
        assertEquals(0xdff & 0x900, sid.voice[2].waveform(), "combined waveforms AND");

        sid.setByte(0x12, 0x18); // test bit holds the accumulator at zero
        cycles(sid, 10);
        assertEquals(0, sid.voice[2].acc);
        // voice 1 is synced by voice 3, whose top bit rises after 256 cycles
        sid.setByte(0x12, 0x00);
        // This gives voice 1 a frequency of $100 a cycle, and writing $02 to its control register
        // sets the sync bit. Voice 3 restarts from zero at $8000 a cycle.
        sid.setByte(0x01, 0x01);
        sid.setByte(0x04, 0x02);
        cycles(sid, 255);
        assertEquals(255 * 0x100, sid.voice[0].acc);
        // On cycle 256, voice 3's accumulator reaches 256 × $8000 = $800000. Its top bit rises and
        // voice 1 resets to 0.
        cycles(sid, 1);
        assertEquals(0, sid.voice[0].acc);
    }

    @Test
    void noiseChangesAndTheTestBitResetsIt() {
        SID_chip sid = sid();
        sid.setByte(0x0f, 0xff);
        sid.setByte(0x12, 0x80);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 64; i++) {
            cycles(sid, 100);
            seen.add(sid.getByte(0x1b));
        }
        // Of 64 samples taken 100 cycles apart, more than 30 must differ.
        assertTrue(seen.size() > 30, "noise values: " + seen.size());
        // Setting the test bit together with noise gives $88, and after one cycle OSC3 reads $ff.
        sid.setByte(0x12, 0x88);
        cycles(sid, 1);
        assertEquals(0xff, sid.getByte(0x1b));
    }

    @Test
    void envelopeAttacksDecaysToSustainAndReleases() {
        SID_chip sid = sid();
        sid.setByte(0x13, 0x09); // attack 0 (2 ms), decay 9
        sid.setByte(0x14, 0xa0); // sustain $aa, release 0
        sid.setByte(0x12, 0x01);
        cycles(sid, 1970); // 2 ms
        // Partway up the fastest attack, the level lies strictly between 200 and 255.
        assertTrue(sid.getByte(0x1c) > 200 && sid.getByte(0x1c) < 255);
        cycles(sid, 400);
        assertEquals(255, sid.getByte(0x1c));
        cycles(sid, 200000);
        assertEquals(0xaa, sid.getByte(0x1c), "sustain level held");
        // Clearing the gate bit starts the release.
        sid.setByte(0x12, 0x00);
        // release rate 0 is below the count reached for decay 9: the counter first wraps at 2^15
        cycles(sid, 32768 + 1000);
        int level = sid.getByte(0x1c);
        assertTrue(level < 0xaa && level > 0, "level " + level);
        cycles(sid, 10000);
        assertEquals(0, sid.getByte(0x1c));
    }

    @Test
    void lowPassRemovesATone() {
        SID_chip sid = sid();
        sid.setByte(0x00, 0xff);
        // A frequency of $ffff gives a period of about 2^24 / $ffff ≈ 256 cycles.
        sid.setByte(0x01, 0xff); // about 3.8 kHz
        sid.setByte(0x02, 0x00);
        // A pulse width of $800 is half the 12-bit range, a square wave.
        sid.setByte(0x03, 0x08);
        // Sustain nibble $f holds the level at full while the gate is on.
        sid.setByte(0x06, 0xf0);
        sid.setByte(0x04, 0x41);
        sid.setByte(0x18, 0x1f); // low pass, cutoff 0
        cycles(sid, 5000);
        int direct = swing(sid);
        sid.setByte(0x17, 0x01); // voice 1 through the filter
        cycles(sid, 20000);
        int filtered = swing(sid);
        // Through the filter, the swing must be less than a fiftieth of the direct one.
        assertTrue(filtered * 50 < direct, filtered + " of " + direct);
    }

    /**
     * Peak-to-peak value of mixed over 1000 cycles, which spans about four periods of the
     * 256-cycle tone.
     */
    private static int swing(SID_chip sid) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int i = 0; i < 1000; i++) {
            cycles(sid, 1);
            min = Math.min(min, sid.mixed);
            max = Math.max(max, sid.mixed);
        }
        return max - min;
    }

    @Test
    void readsOfWriteOnlyRegistersSeeTheLastWrite() {
        SID_chip sid = sid();
        sid.setByte(0x05, 0x5a);
        // Both $05 and $18 are write-only, and both read back the last value written to any
        // register.
        assertEquals(0x5a, sid.getByte(0x05));
        assertEquals(0x5a, sid.getByte(0x18));
        // Unlike $1a, which returns potY, $19 reads $ff here.
        assertEquals(0xff, sid.getByte(0x19));
        sid.potY = 0x40;
        assertEquals(0x40, sid.getByte(0x1a));
        assertNotEquals(0x5a, sid.getByte(0x1c));
    }
}
