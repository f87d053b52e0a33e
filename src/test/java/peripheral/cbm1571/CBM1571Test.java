package peripheral.cbm1571;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import org.junit.jupiter.api.Test;

import common.Keyboard;

import media.D71;
import media.D81;

import model.vic20.VIC20PLA;

import portal.Started;
import portal.Z64K;

import ui.DriveSelector;

public class CBM1571Test {
    /** Byte offset of a block on a .d71 (each side as a 1541 disk) and on a .d81 (40 blocks a track). */
    public static final IntBinaryOperator D71_AT = (t, s) -> {
        int blocks = 0;
        for (int i = 1; i < t; i++) {
            // k starts again at 1 on track 36, so the back side repeats the zones: 21 blocks to
            // track 17, 19 to 24, 18 to 30, 17 to 35. Track 18 sector 0 is block 357, byte 91392.
            int k = (i - 1) % 35 + 1;
            blocks += k < 18 ? 21 : k < 25 ? 19 : k < 31 ? 18 : 17;
        }
        return (blocks + s) * 256;
    }, D81_AT = (t, s) -> ((t - 1) * 40 + s) * 256;

    /** A disk with one file NAME of `data` in a chain of blocks on `track`, its entry first in the directory at dirT/dirS. */
    public static byte[] disk(int size, IntBinaryOperator at, int dirT, int dirS, int track, byte[] data) {
        byte[] disk = new byte[size];
        disk[at.applyAsInt(18, 0) + 3] = (byte) 0x80; // double-sided (read on .d71 only)
        int e = at.applyAsInt(dirT, dirS);
        // Link track 0 ends the directory; the first entry starts at byte 2 with type $82, a
        // closed PRG, its first block at `track`, sector 0.
        disk[e + 1] = (byte) 0xff;
        disk[e + 2] = (byte) 0x82;
        disk[e + 3] = (byte) track;
        Arrays.fill(disk, e + 5, e + 21, (byte) 0xa0);
        System.arraycopy("NAME".getBytes(), 0, disk, e + 5, 4);
        // Each block holds 254 bytes after its link; the last links to track 0 with the offset of
        // its last byte, so 300 bytes end in sector 1 at 47.
        for (int s = 0, p = 0; p < data.length; s++, p += 254) {
            int o = at.applyAsInt(track, s), n = Math.min(254, data.length - p);
            boolean last = p + 254 >= data.length;
            disk[o] = (byte) (last ? 0 : track);
            disk[o + 1] = (byte) (last ? n + 1 : s + 1);
            System.arraycopy(data, p, disk, o + 2, n);
        }
        return disk;
    }

    /** BASIC line 10 SYS at $100D (the program loaded at `base`): stores the marker at `screen`. */
    public static byte[] program(int base, int marker, int screen, int size) {
        byte[] p = new byte[size];
        // Only a four-digit address fits the line: base $1001 gives 4109, $100D.
        int sys = base + 12;
        String digits = String.valueOf(sys);
        int[] code = {base & 0xff, base >> 8, (base + 11) & 0xff, (base + 11) >> 8, 10, 0, 0x9e,
                digits.charAt(0), digits.charAt(1), digits.charAt(2), digits.charAt(3), 0, 0, 0,
                0xa9, marker, 0x8d, screen & 0xff, screen >> 8, 0x60};
        for (int i = 0; i < code.length; i++) p[i] = (byte) code[i];
        return p;
    }

    /** Waits up to 24M steps: a slow load of 16 blocks takes 10 s, 21M steps of the C128's 2 MHz clock. */
    public static String typeAndWait(Z64K z, String line) {
        z.computer.pla.keyboard.autoPetscii(Keyboard.asciiToPetscii(line + "\n"));
        // Counting prompts first keeps an old one on screen from ending the wait; the -1 limit
        // also counts a match at the very end.
        int readys = screen(z).split("ready\\.", -1).length;
        for (int i = 0; i < 1200; i++) {
            Started.cycles(z, 20000);
            String screen = screen(z);
            if (screen.split("ready\\.", -1).length > readys || screen.contains("error")) return screen;
        }
        return screen(z);
    }

    public static String screen(Z64K z) {
        return z.computer.videoChip.getScreenCharacters().toLowerCase();
    }

    @Test
    void theVic20LoadsFromTheBackOfA71AndThroughTheWd1770FromA81() throws InterruptedException {
        Z64K z = Started.machine("vic20");
        VIC20PLA pla = (VIC20PLA) z.computer.pla;
        pla.Sbus.fd_drive[0].select(DriveSelector.CBM1571);
        byte[] prg = program(0x1001, 7, 0x1e00, 300);
        // 349696 bytes is a 70-track image; track 40 lies on the back side.
        pla.Sbus.fd_drive[0].insert(new D71(disk(349696, D71_AT, 18, 1, 40, prg), null));
        Started.cycles(z, 1_000_000);
        assertTrue(typeAndWait(z, "load\"name\",8").contains("loading"), screen(z));
        typeAndWait(z, "run");
        assertEquals(7, pla.getRam()[0x1e00]);

        // 819200 bytes is 80 tracks of 40 blocks; 600 bytes take three blocks.
        pla.Sbus.fd_drive[0].insert(new D81(disk(819200, D81_AT, 40, 3, 41, program(0x1001, 9, 0x1e00, 600)), null));
        typeAndWait(z, "load\"name\",8");
        typeAndWait(z, "run");
        assertEquals(9, pla.getRam()[0x1e00]);
    }
}
