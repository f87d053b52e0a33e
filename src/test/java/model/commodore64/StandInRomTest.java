package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import common.Keyboard;

import media.D64;
import media.TestImages;

import portal.Started;
import portal.Z64K;

/**
 * The stand-in KERNAL/BASIC (stubs/roms/c64.a) on the running C64: READY., typing, LOAD from the
 * 1541 and the datasette, and a program's raster interrupt.
 */
class StandInRomTest {
    /**
     * One PAL frame: 312 raster lines of 63 cycles, 19656 cycles.
     */
    private static final int FRAME = 312 * 63;
    private static Z64K z;
    private static C64PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        z = Started.machine("c64");
        pla = (C64PLA) z.computer.pla;
        Started.cycles(z, 20 * FRAME);
    }

    private static String screen() {
        return z.computer.videoChip.getScreenCharacters().toLowerCase();
    }

    /** Runs until the screen has one more READY. (or an error) than before. */
    private static String enter(String line) {
        // split with -1 keeps trailing empty parts, so the count is the number of READY. plus one;
        // the loop below waits up to 500 frames for it to grow.
        int readys = screen().split("ready\\.", -1).length;
        pla.keyboard.autoPetscii(Keyboard.asciiToPetscii(line + "\n"));
        for (int i = 0; i < 500 && screen().split("ready\\.", -1).length <= readys; i++) Started.cycles(z, FRAME);
        return screen();
    }

    /** 10 SYS2061; at 2061 the marker goes to the top left of the screen. */
    private static int[] program(int marker) {
        // Loaded at $0801, the 12 BASIC bytes end at $080C, so the machine code starts at $0801 +
        // 12 = $080D, the 2061 that SYS calls.
        return new int[] {0x0B, 0x08, 10, 0, 0x9E, '2', '0', '6', '1', 0, 0, 0, 0xA9, marker, 0x8D, 0, 4, 0x60};
    }

    private static void key(int code) {
        // Each press and each release gets three frames so the KERNAL's keyboard scan sees both.
        for (boolean down : new boolean[] {true, false}) {
            Started.key(z, code, KeyEvent.KEY_LOCATION_STANDARD, down);
            Started.cycles(z, 3 * FRAME);
        }
    }

    @Test
    void bootsToReadyAndTypedKeysAppear() {
        assertTrue(screen().startsWith("z64k c64 stand-in\n\nready.\n"), screen());
        key(KeyEvent.VK_H);
        key(KeyEvent.VK_I);
        assertTrue(screen().contains("\nhi"), screen());
        key(KeyEvent.VK_ENTER);
        assertTrue(screen().contains("hi\n?syntax  error\nready."), screen());
    }

    @Test
    void loadsAndRunsAProgramFromDiskAndFromTape() {
        byte[] disk = TestImages.d64(), prg = new byte[20];
        int[] program = program(1);
        // The first two bytes are the load address $0801, low byte first.
        prg[0] = 1;
        prg[1] = 8;
        for (int i = 0; i < program.length; i++) prg[i + 2] = (byte) program[i];
        TestImages.file(disk, 0, "DISKPRG", 17, prg);
        pla.Sbus.fd_drive[0].currentDriveModel.insert(new D64(disk, null));
        assertTrue(enter("load\"diskprg\",8").contains("searching for diskprg\nloading\nready."), screen());
        enter("run");
        assertEquals(1, pla.ram[0x400]);

        pla.c1530.file_loader.current_file_type.read(TestImages.tap("TAPEPRG", 0x801, program(2)));
        pla.c1530.play();
        assertTrue(enter("load").contains("found tapeprg\nloading\nready."), screen());
        enter("run");
        assertEquals(2, pla.ram[0x400]);
    }

    @Test
    void aRasterInterruptSplitsTheBorder() {
        // from raster line 100 the border is red (2), from 200 light blue (14) again
        int[] code = {0x0b, 0x08, 0x0a, 0x00, 0x9e, 0x32, 0x30, 0x36, 0x31, 0x00, 0x00, 0x00, 0x78, 0xad, 0x14,
                0x03, 0x8d, 0x58, 0x08, 0xad, 0x15, 0x03, 0x8d, 0x59, 0x08, 0xa9, 0x30, 0x8d, 0x14, 0x03, 0xa9, 0x08,
                0x8d, 0x15, 0x03, 0xa9, 0x64, 0x8d, 0x12, 0xd0, 0xa9, 0x01, 0x8d, 0x1a, 0xd0, 0x58, 0x60, 0xad, 0x19,
                0xd0, 0x29, 0x01, 0xf0, 0x1e, 0x8d, 0x19, 0xd0, 0xa2, 0x02, 0xa9, 0xc8, 0xac, 0x12, 0xd0, 0xc0, 0x96,
                0x90, 0x04, 0xa2, 0x0e, 0xa9, 0x64, 0x8e, 0x20, 0xd0, 0x8d, 0x12, 0xd0, 0x68, 0xa8, 0x68, 0xaa, 0x68,
                0x40, 0x6c, 0x58, 0x08, 0x00, 0x00};
        byte[] prg = new byte[code.length + 2];
        prg[0] = 1;
        prg[1] = 8;
        for (int i = 0; i < code.length; i++) prg[i + 2] = (byte) code[i];
        pla.loadfile(prg, true, 0, true);
        Started.cycles(z, 20 * FRAME);
        // the left border of lines 40, 150, 190 and 260 (the 60 Hz IRQ may delay a split by lines)
        int[] border = new int[4], lines = {40, 150, 190, 260};
        // Each pixel row holds 504 entries, so lines[i] * 504 + 116 is column 116 of that raster
        // line.
        for (int i = 0; i < 4; i++) border[i] = pla.vicii.pixels[lines[i] * 504 + 116];
        assertEquals("[14, 2, 2, 14]", java.util.Arrays.toString(border));
        assertTrue(screen().contains("run\nready."), screen());
    }
}
