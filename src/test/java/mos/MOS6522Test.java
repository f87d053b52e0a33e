package mos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import common.Input;

/**
 * The VIA's timers and interrupt registers, seen through its registers and its IRQ line.
 */
class MOS6522Test {
    private final Input irq = new Input();
    private int pins;
    private final MOS6522 via = new MOS6522(irq, "VIA") {
        @Override
        protected void outputB(int p) {
            pins = p;
        }
    };

    /**
     * Cycles run until the IRQ line is pulled, at most limit. The first is the cycle of the write
     * before it, as in a machine, where the VIA runs in the cycle of the CPU's write.
     */
    private int cyclesToIRQ(int limit) {
        for (int c = 1; c <= limit; c++) {
            via.clockCycle.execute();
            // Counting from 1 makes the write's own cycle the first, so a latch of N times out in
            // N + 2.
            if (irq.flags != 0) return c;
        }
        return -1;
    }

    @Test
    void timer1OneShotAndFreeRunningWithInterruptRegisters() {
        via.reset();
        via.setByte(14, 0xc0); // enable T1
        // Bit 7 reads back as 1 along with the enabled flags.
        assertEquals(0xc0, via.getByte(14));
        via.setByte(4, 10);
        via.setByte(5, 0);
        // Latch 10: 10 + 2 = 12 cycles.
        assertEquals(12, cyclesToIRQ(100));
        // T1's flag $40, plus bit 7 for an enabled flag that is set.
        assertEquals(0xc0, via.getByte(13));
        via.getByte(4); // reading the low counter clears the flag
        assertEquals(0, irq.flags);
        assertEquals(-1, cyclesToIRQ(100000)); // one-shot: no second time-out
        // free-running with PB7 toggling: every N + 2 cycles
        via.setByte(11, 0xc0);
        // Writing the high counter starts the timer again from the latch, 10.
        via.setByte(5, 0);
        assertEquals(0, pins & 0x80);
        // Each time-out toggles PB7: high after the first, low after the next.
        assertEquals(12, cyclesToIRQ(100));
        assertEquals(0x80, pins & 0x80);
        via.setByte(13, 0x40); // writing a 1 to IFR clears it
        assertEquals(12, cyclesToIRQ(100));
        assertEquals(0, pins & 0x80);
        // a flag that is not enabled sets IFR but not bit 7 or the line
        via.setByte(14, 0x40);
        assertEquals(0x40, via.peek(13));
        assertEquals(0, irq.flags);
    }

    @Test
    void timer2OneShotAndPulseCounting() {
        via.reset();
        via.setByte(14, 0xa0);
        via.setByte(8, 5);
        via.setByte(9, 0);
        // Latch 5: 5 + 2 = 7 cycles.
        assertEquals(7, cyclesToIRQ(100));
        via.getByte(8);
        // 70000 cycles is longer than a 16-bit count takes to wrap, and there is still no IRQ.
        assertEquals(-1, cyclesToIRQ(70000));
        via.setByte(11, 0x20); // count PB6 falling edges
        via.setByte(8, 2);
        via.setByte(9, 0);
        via.PB6(false);
        via.PB6(true);
        // Still short of the count of 2, so no interrupt yet.
        assertEquals(0, irq.flags);
        via.PB6(false);
        // T2's flag $20 plus bit 7.
        assertEquals(0xa0, via.peek(13));
    }
}
