/*
 * Drives a MOS6532's interval timer one cycle at a time through its TIM write registers, then
 * checks the count read back at $284 and the underflow flag in bit 7 of $285.
 */
package mos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MOS6532Test {
    private static void cycles(MOS6532 riot, int n) {
        for (int i = 0; i < n; i++)
            riot.cycle();
    }

    @Test
    void timerCountsInIntervalsAndFlagsItsUnderflow() {
        MOS6532 riot = new MOS6532();
        riot.setByte(0x295, 2); // TIM8T: two intervals of 8 cycles
        cycles(riot, 1);
        assertEquals(1, riot.getByte(0x284));
        // That makes sixteen cycles in all. The count left 2 on the first cycle and holds 0 for a
        // full interval, so no underflow has come yet.
        cycles(riot, 15);
        assertEquals(0, riot.getByte(0x284));
        assertEquals(0, riot.getByte(0x285) & 0x80);
        cycles(riot, 1);
        assertEquals(0x80, riot.getByte(0x285) & 0x80, "underflow sets the flag");
        assertEquals(0, riot.getByte(0x285) & 0x80, "reading the flag clears it");
        // past the underflow the timer counts once a cycle from 0xff
        assertEquals(0xff, riot.getByte(0x284));
        // Two cycles at the once-a-cycle rate take $ff to $fd.
        cycles(riot, 2);
        assertEquals(0xfd, riot.getByte(0x284));

        riot.setByte(0x297, 3); // TIM1024T
        cycles(riot, 3 * 1024);
        assertEquals(0, riot.getByte(0x284));
        assertEquals(0, riot.getByte(0x285) & 0x80);
        // By the pattern above this cycle is the underflow, 3 × 1024 + 1 just as 2 × 8 + 1 was, so
        // the next write has a set flag to clear.
        cycles(riot, 1);
        riot.setByte(0x294, 5); // TIM1T: a write clears the flag
        assertEquals(0, riot.getByte(0x285) & 0x80);
        assertEquals(5, riot.getByte(0x284));
    }
}
