package model.vic20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import common.Keyboard;
import common.Scheduler;

import portal.Started;
import portal.Z64K;

/**
 * The stand-in KERNAL/BASIC (stubs/roms) on the running VIC-20.
 */
class StandInRomTest {
    private static Z64K z;
    private static VIC20PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        z = Started.machine("vic20");
        pla = (VIC20PLA) z.computer.pla;
        frames(30);
    }

    private static void frames(int n) {
        Started.cycles(z, n * 22168);
    }

    /** The screen as text, one line per row. */
    private static String screen() {
        StringBuilder text = new StringBuilder();
        // 22 × 23 = 506 screen codes, one per cell.
        int[] codes = pla.md(0x1e00, 22 * 23);
        for (int i = 0; i < codes.length; i++) {
            // Bit 7 (reverse) is dropped, and codes below 0x20 are moved up by 0x40, so 0x08
            // prints as 'H'.
            int c = codes[i] & 0x7f;
            text.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 22 == 21 ? "\n" : "");
        }
        // Trailing spaces of each row are removed, so checks can match text followed directly by a
        // newline.
        return text.toString().replaceAll(" +\n", "\n");
    }

    private static void type(String line) {
        pla.keyboard.autoPetscii(Keyboard.asciiToPetscii(line));
        frames(30);
    }

    private static void key(int code) {
        // Press, then release, with three frames after each, so the keyboard scan can see both.
        for (boolean down : new boolean[] {true, false}) {
            Started.key(z, code, KeyEvent.KEY_LOCATION_STANDARD, down);
            frames(3);
        }
    }

    @Test
    void bootsToReadyAndRunsTheSysOfALoadedProgram() {
        assertTrue(screen().startsWith("Z64K VIC-20 STAND-IN"), screen());
        assertTrue(screen().contains("READY."), screen());
        // 10 SYS4109, then at 4109: LDA #7, STA $910F, RTS
        Scheduler.exitCode = 0;
        pla.loadfile(new byte[] {1, 0x10, 0x0b, 0x10, 10, 0, (byte) 0x9e, '4', '1', '0', '9', 0, 0, 0,
                (byte) 0xa9, 7, (byte) 0x8d, 0x0f, (byte) 0x91, 0x60}, true, 0, true);
        frames(30);
        assertEquals(7, Scheduler.exitCode);
        assertTrue(screen().contains("RUN\nREADY."), screen());
    }

    @Test
    void commandsItCannotRunAndKeysOfTheMatrix() {
        type("load\"x\",9\n");
        assertTrue(screen().contains("SEARCHING FOR X\n?DEVICE NOT PRESENT  E"), screen());
        type("sys\n");
        assertTrue(screen().contains("SYS\n?SYNTAX  ERROR"), screen());
        // H, I, SHIFT+1, DEL, then RETURN on the line "HI"
        key(KeyEvent.VK_H);
        key(KeyEvent.VK_I);
        key(KeyEvent.VK_Q);
        key(KeyEvent.VK_BACK_SPACE);
        key(KeyEvent.VK_ENTER);
        // HI gives a syntax error only if the DEL removed the shifted character.
        assertTrue(screen().contains("HI\n?SYNTAX  ERROR"), screen());
    }
}
