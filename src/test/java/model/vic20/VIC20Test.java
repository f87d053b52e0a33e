/*
 * Checks the VIC-20 model on one machine shared by the class. It covers a tiny KERNAL put in ROM
 * that waits for typed keys and jumps to a loaded program, and key and joystick presses read
 * through the two VIAs' ports. It also covers RESTORE raising a VIA interrupt flag, and the loader
 * placing a file and setting its end pointer.
 */
package model.vic20;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import common.Scheduler;

import portal.Started;
import portal.Z64K;

class VIC20Test {
    private static Z64K z;
    private static VIC20PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        z = Started.machine("vic20");
        pla = (VIC20PLA) z.computer.pla;
    }

    private static int[] bytes(int... b) {
        return b;
    }

    /**
     * A .prg image: the load address little-endian, then the code, so prg(0x033C, 1, 2, 3) gives
     * 3C 03 01 02 03.
     */
    private static byte[] prg(int address, int... code) {
        byte[] file = new byte[code.length + 2];
        file[0] = (byte) address;
        file[1] = (byte) (address >> 8);
        for (int i = 0; i < code.length; i++)
            file[i + 2] = (byte) code[i];
        return file;
    }

    @Test
    void kernalTakesTheTypedRunAndTheLoadedProgramWritesTheScreenAndExitCode() {
        // reset: the VIC's 22x23 screen at $1E00, buffer limit 10, an S on the screen, then wait
        // for four typed keys and jump to the program
        int[] code = bytes(0xA2, 0xFF, 0x9A, 0xA9, 0x96, 0x8D, 0x02, 0x90, 0xA9, 0x2E, 0x8D, 0x03, 0x90, 0xA9, 0xF0,
                0x8D, 0x05, 0x90, 0xA9, 0x0A, 0x8D, 0x89, 0x02, 0xA9, 0x13, 0x8D, 0x00, 0x1E,
                0xA5, 0xC6, 0xC9, 0x04, 0xD0, 0xFA, 0x4C, 0x01, 0x10);
        int[] kernal = new int[0x2000];
        System.arraycopy(code, 0, kernal, 0, code.length);
        // The reset vector at offsets 0x1FFC/0x1FFD, little-endian, points to $E000, so the code
        // at index 0 runs from reset.
        kernal[0x1FFC] = 0x00;
        kernal[0x1FFD] = 0xE0;
        pla.updateRom(1, kernal);
        pla.reset(true);
        // LDA #1, STA $1E01, LDA #42, STA $910F, JMP *
        pla.loadfile(prg(0x1001, 0xA9, 0x01, 0x8D, 0x01, 0x1E, 0xA9, 0x2A, 0x8D, 0x0F, 0x91, 0x4C, 0x0A, 0x10),
                true, 0, true);
        int[] ram = pla.getRam();
        // Thirteen code bytes from 0x1001 end at 0x100D, so the end pointer is 0x100E.
        assertEquals(0x100E, ram[0x2D] | ram[0x2E] << 8);
        Started.cycles(z, 3 * 22168);
        assertEquals(0x13, ram[0x1E00]);
        assertEquals(1, ram[0x1E01]);
        assertEquals(4, ram[0xC6]);
        // The fourth queued key, 13 (RETURN), sits at $27A in the keyboard buffer.
        assertEquals(13, ram[0x27A]);
        assertEquals(42, Scheduler.exitCode);
        // Screen codes 0x13 and 1 at $1E00 and $1E01 read as "sa".
        assertEquals("sa", z.computer.videoChip.getScreenCharacters().substring(0, 2));
    }

    @Test
    void keyboardJoystickAndRestoreReachTheVIAs() {
        // Register 2 is VIA2's port B direction register; 0xFF makes all eight lines outputs for
        // the column select.
        pla.VIA2.setByte(2, 0xFF);
        pla.VIA2.setByte(0, 0xFD); // select PB1: 3 W A LSHIFT Z S E 4
        Started.key(z, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, true);
        // 0xFB has only bit 2 low, the row of A on the selected column; with PB0 selected instead,
        // nothing reads as down.
        assertEquals(0xFB, pla.memoryBank.getByte(0x9121));
        pla.VIA2.setByte(0, 0xFE);
        assertEquals(0xFF, pla.memoryBank.getByte(0x9121));
        Started.key(z, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, false);
        pla.VIA2.setByte(0, 0xFD);
        assertEquals(0xFF, pla.memoryBank.getByte(0x9121));
        // numpad 8 is up on PA2, numpad 6 right on VIA2 PB7 when it is an input
        Started.key(z, KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, true);
        Started.key(z, KeyEvent.VK_NUMPAD6, KeyEvent.KEY_LOCATION_NUMPAD, true);
        assertEquals(0, pla.memoryBank.getByte(0x9111) & 0x04);
        // With DDRB at 0x7F, PB7 becomes an input and reads the joystick's right.
        pla.VIA2.setByte(2, 0x7F);
        assertEquals(0, pla.memoryBank.getByte(0x9120) & 0x80);
        Started.key(z, KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, false);
        Started.key(z, KeyEvent.VK_NUMPAD6, KeyEvent.KEY_LOCATION_NUMPAD, false);
        assertEquals(0x04, pla.memoryBank.getByte(0x9111) & 0x04);
        // RESTORE falls on CA1: the VIA's flag 2
        pla.VIA1.setByte(12, 0);
        Started.key(z, KeyEvent.VK_PAGE_UP, KeyEvent.KEY_LOCATION_STANDARD, true);
        Started.cycles(z, 1);
        Started.key(z, KeyEvent.VK_PAGE_UP, KeyEvent.KEY_LOCATION_STANDARD, false);
        assertEquals(0x02, pla.VIA1.peek(13) & 0x02);
    }

    @Test
    void loaderPutsAProgramAtItsOwnAddressAndSetsTheEnd() {
        pla.loadfile(prg(0x033C, 1, 2, 3), true, 0, false);
        int[] ram = pla.getRam();
        // 0x033C + 2 = 0x033E holds the third byte, and the end pointer is one past it.
        assertEquals(3, ram[0x033E]);
        assertEquals(0x033F, ram[0x2D] | ram[0x2E] << 8);
    }
}
