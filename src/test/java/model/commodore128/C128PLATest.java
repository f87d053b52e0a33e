package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

import common.Scheduler;
import ui.DriveSelector;
import ui.videoOut.VideoDisplay;

/**
 * The C128's start: the Z80 runs first from $0000 and its write to the MMU's mode register gives
 * the bus to the 8502, which starts from its reset vector.
 */
class C128PLATest {
    @Test
    void z80HandsTheMachineToThe8502() {
        C128PLA pla = new C128PLA(new VideoDisplay(new JFrame(), "c128"), new Scheduler(), new DriveSelector(),
                new JToggleButton());
        int[] kernal = new int[0x4000];
        // the Z80's code, at $D000 of the image, seen by the Z80 at $0000:
        // DI; LD BC,$D505; LD A,$B1; OUT (C),A; JR $
        int[] z80 = {0xf3, 0x01, 0x05, 0xd5, 0x3e, 0xb1, 0xed, 0x79, 0x18, 0xfe};
        System.arraycopy(z80, 0, kernal, 0x1000, z80.length);
        // the 8502's, at $E000: LDA #$42; STA $0400; JMP $E005
        int[] m8502 = {0xa9, 0x42, 0x8d, 0x00, 0x04, 0x4c, 0x05, 0xe0};
        System.arraycopy(m8502, 0, kernal, 0x2000, m8502.length);
        // The image sits at $C000, so 0x3ffd is the high byte of the reset vector at $FFFD, and
        // the 8502 starts at $E000.
        kernal[0x3ffd] = 0xe0;
        pla.updateRom(8, kernal);
        pla.enableScreen1();
        pla.reset(false);
        assertSame(pla.z80, pla.cpu);
        for (int i = 0; i < 2000; i++) {
            // clockCycle does not advance tick, so the loop advances it itself.
            pla.clock.clockCycle();
            pla.clock.tick++;
        }
        assertSame(pla.mos6510, pla.cpu);
        // The JR $ at byte 8 jumps to itself, so the Z80 stays parked at 8 after handing over.
        assertEquals(8, pla.z80.PC);
        assertEquals(0x42, pla.ram[0x400]);
        // CAPS LOCK is bit 6 of the 8502's port, low while locked
        pla.keyboard.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CAPS_LOCK,
                KeyEvent.CHAR_UNDEFINED));
        assertEquals(0, pla.memoryBank.getByte(1) & 0x40);
    }

    @Test
    void aProgramLoadedWithoutItsAddressLandsAtTheStartOfBasicText() {
        C128PLA pla = new C128PLA(new VideoDisplay(new JFrame(), "c128"), new Scheduler(), new DriveSelector(),
                new JToggleButton());
        pla.ram[45] = 0x01; // the BASIC text at $1C01
        pla.ram[46] = 0x1c;
        // The two-byte $0801 header is ignored because of the start-of-text pointer set in
        // $2D/$2E.
        pla.loadfile(new byte[]{0x01, 0x08, 0x42}, false, 8, false);
        assertEquals(0x42, pla.ram[0x1c01]);
    }
}
