/*
 * Types LOAD and RUN lines on a VIC-20 whose drive 8 holds a D64 built in the test, and watches
 * the screen text for each line to finish. It then checks the loaded RAM, the end pointer in
 * $2D/$2E, the program's screen marker and the error for a missing file.
 */
package model.vic20;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import common.Keyboard;

import media.D64;
import media.TestImages;

import portal.Started;
import portal.Z64K;

/**
 * LOAD"NAME",8 on the VIC-20 as a user types it: the stand-in KERNAL talks to the 1541 over the
 * serial bus and the stand-in DOS reads the disk through its head, GCR and directory.
 */
class DiskLoadTest {
    private static Z64K z;

    /** BASIC line 10 SYS 4109; the code at 4109 writes the marker to the top left of the screen. */
    private static byte[] program(int marker, int size) {
        // Bytes past the code stay 0. The first two bytes are the load address 0x1001, so code
        // index 14 lands at 0x1001 + 14 - 2 = 0x100D, which is 4109.
        byte[] p = new byte[size];
        int[] code = {0x01, 0x10, 0x0B, 0x10, 10, 0, 0x9E, '4', '1', '0', '9', 0, 0, 0,
                0xA9, marker, 0x8D, 0x00, 0x1E, 0x60};
        for (int i = 0; i < code.length; i++) p[i] = (byte) code[i];
        return p;
    }

    private static String screen() {
        return z.computer.videoChip.getScreenCharacters().toLowerCase();
    }

    private static String typeAndWait(String line) {
        z.computer.pla.keyboard.autoPetscii(Keyboard.asciiToPetscii(line + "\n"));
        String before = screen();
        // Split with limit -1 keeps trailing empty parts, so n occurrences of "ready." give n + 1
        // parts. The loop returns once a new one or "error" shows, after at most 400 × 20000
        // cycles.
        int readys = before.split("ready\\.", -1).length;
        for (int i = 0; i < 400; i++) {
            Started.cycles(z, 20000);
            String screen = screen();
            if (screen.split("ready\\.", -1).length > readys || screen.contains("error")) return screen;
        }
        return screen();
    }

    @Test
    void loadsTheNamedFileFromDrive8AndRunsIt() throws InterruptedException {
        z = Started.machine("vic20");
        byte[] disk = TestImages.d64();
        // A first file named FIRST makes the load choose by name rather than take the first entry.
        TestImages.file(disk, 0, "FIRST", 17, program(1, 30));
        byte[] second = program(2, 400); // two sectors
        TestImages.file(disk, 1, "SECOND", 19, second);
        VIC20PLA pla = (VIC20PLA) z.computer.pla;
        pla.Sbus.fd_drive[0].currentDriveModel.insert(new D64(disk, null));
        Started.cycles(z, 1_000_000);

        String screen = typeAndWait("load\"second\",8");
        assertTrue(screen.contains("loading"), screen);
        int[] ram = pla.getRam();
        // 398 is the 400-byte file less its two address bytes.
        int[] loaded = Arrays.copyOfRange(ram, 0x1001, 0x1001 + 398);
        int[] expected = new int[398];
        for (int i = 0; i < 398; i++) expected[i] = second[i + 2] & 0xff;
        assertArrayEquals(expected, loaded);
        // The end pointer is one past the last byte: 0x1001 + 398 = 0x118F.
        assertEquals(0x1001 + 398, ram[0x2D] | ram[0x2E] << 8);
        typeAndWait("run");
        assertEquals(2, ram[0x1E00]);

        screen = typeAndWait("load\"none\",8");
        assertTrue(screen.contains("?file not found  error"), screen);
    }
}
