/*
 * Builds a VIC-IIe beside a 6510 and a PLA, with the PLA's clock switch and the chip's slow-mode
 * entry overridden to record their calls. The test writes registers $2f and $30 and checks the
 * values read back, the K-line output and whether the current cycle is valid for the CPU.
 */
package mos.videochip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import common.IO;
import common.MasterClock;
import common.MemoryBank;
import common.PLA;
import mos.cpu.MOS6510;
import ui.videoOut.VideoDisplay;

/**
 * The VIC-IIe's two registers: the keyboard's K lines and the 2 MHz bit with its handshake.
 */
class VIC_IIeTest {
    private final int[] ram = new int[0x10000];
    private boolean fastClock, slowEntered;
    private final PLA pla = new PLA(new MasterClock()) {
        @Override
        public void adjustClock(boolean fast) {
            fastClock = fast;
        }
    };
    private final MOS6510 cpu = new MOS6510(pla);
    private final IO k = new IO();
    private final VIC_IIe vic = new VIC_IIe(cpu, new int[0x400], k, pla.clock) {
        @Override
        public void enterSlowMode() {
            slowEntered = true;
        }
    };

    VIC_IIeTest() {
        pla.memoryBank = new MemoryBank() {
            @Override
            public void getByte() {
                pla.data = ram[cpu.AB];
            }
        };
        pla.cpu = cpu;
        // Only the three low bits of the K-line port are compared.
        k.mask = 7;
        new VideoDisplay(new JFrame(), "vicii").connectVideoChip(vic);
        vic.reset();
    }

    @Test
    void kLinesAndTwoMegahertzBit() {
        vic.setByte(0x2f, 0xfa);
        assertEquals(0xfa, vic.getByte(0x2f));
        // $fa & 7 = 2 appears on the K lines.
        assertEquals(2, k.output & 7);
        // Bit 0 of $30, the 2 MHz bit, reads clear after reset.
        assertEquals(0xfc, vic.getByte(0x30));
        assertEquals(false, vic.is_valid_cycle());
        // Setting the 2 MHz bit asks the PLA for the fast clock and makes the cycle valid.
        vic.setByte(0x30, 1);
        assertEquals(0xfd, vic.getByte(0x30));
        assertEquals(true, vic.is_valid_cycle());
        assertEquals(true, fastClock);
        // Clearing the bit calls enterSlowMode and also asks the PLA for the slow clock.
        vic.setByte(0x30, 0);
        assertEquals(true, slowEntered);
        assertEquals(false, fastClock);
        assertEquals(false, vic.is_valid_cycle());
    }
}
