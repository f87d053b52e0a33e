/*
 * Drives one shared Atari 2600 machine the way a user does. Cartridge images built here go through
 * the slot's file loader, and the machine then runs for a number of scanlines' worth of cycles.
 * The tests then look at the cropped picture, at TIA and RIOT registers read as the CPU reads
 * them, and at RAM. Since the machine is made once in start, a loaded cartridge and toggled
 * switches carry from one test into the next.
 */
package model.atari2600;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import portal.Started;
import portal.Z64K;

class Atari2600Test {
    private static Z64K z;
    private static Atari2600PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        z = Started.machine("atari2600");
        pla = (Atari2600PLA) z.computer.pla;
    }

    /**
     * A 4K image at $F000: the setup code, then a frame of three VSYNC lines and lines - 3 more,
     * forever.
     */
    private static byte[] image(int lines, int... setup) {
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        for (int b : setup)
            code.write(b);
        // This is the address of the frame loop, placed after the setup bytes so the setup runs
        // once per start. The closing JMP comes back here; with the 14-byte setup of the first
        // test it is $F00E.
        int frame = 0xF000 + code.size();
        // VSYNC is held for three STA WSYNC. Then X = 0 runs DEX/BNE 256 times, because DEX from 0
        // wraps to 255. Then X = lines - 259 runs once per line: 3 + 256 + 3 = 262 lines, or 3 +
        // 256 + 53 = 312. This keeps the count exact for lines from 260 to 515.
        int[] loop = {0xA9, 0x02, 0x85, 0x00, 0x85, 0x02, 0x85, 0x02, 0x85, 0x02, 0xA9, 0x00, 0x85, 0x00,
                0xA2, 0x00, 0x85, 0x02, 0xCA, 0xD0, 0xFB, // 256 lines
                0xA2, lines - 259, 0x85, 0x02, 0xCA, 0xD0, 0xFB,
                0x4C, frame & 0xff, frame >> 8};
        for (int b : loop)
            code.write(b);
        byte[] image = new byte[0x1000];
        System.arraycopy(code.toByteArray(), 0, image, 0, code.size());
        // Only the high byte of the reset vector at $FFFD is set. The low byte stays 0, so the
        // 6507 starts at $F000, where the setup begins.
        image[0xFFD] = (byte) 0xF0;
        return image;
    }

    private static void load(byte[] image) {
        pla.atari2600_cartridge.file_loader.current_file_type.read(image);
    }

    private static void frames(int n) {
        // This is 76 cycles a scanline times 312 lines, so n = 4 gives 94,848 cycles, more than
        // four frames of a 262-line image.
        Started.cycles(z, n * 312 * 76);
    }

    private static int rgb(int[] c) {
        return c[0] << 16 | c[1] << 8 | c[2];
    }

    @Test
    void cartridgeRunsAndItsPictureShowsTheColoursItWrites() {
        // COLUBK $1E, COLUPF $44, PF1 $FF: the playfield covers TIA pixels 16 to 47
        int[] setup = {0x78, 0xD8, 0xA9, 0x1E, 0x85, 0x09, 0xA9, 0x44, 0x85, 0x08, 0xA9, 0xFF, 0x85, 0x0E};
        // Each line count is paired with the palette the picture must then use: 262 lines with
        // NTSC, 312 with PAL.
        int[][][] palettes = {TIApalette.NTSC, TIApalette.PAL};
        int[] lines = {262, 312};
        for (int p = 0; p < 2; p++) {
            load(image(lines[p], setup));
            frames(4);
            assertPicture(palettes[p]);
        }
        // An image one byte over 32K is refused, as CartridgeTest checks. The PAL cartridge loaded
        // last keeps running, so the picture stays PAL.
        load(new byte[0x8001]);
        frames(2);
        assertPicture(TIApalette.PAL);
    }

    private static void assertPicture(int[][] palette) {
        assertEquals(true, z.display.videoSignal.cropImage());
        int width = z.display.videoSignal.display_width;
        // Offset of the middle row's first pixel in the row-major croppedPixels.
        int row = z.display.videoSignal.display_height / 2 * width;
        int[] pixels = z.display.videoSignal.croppedPixels;
        // pixels are doubled across
        assertEquals(rgb(palette[0x1E >> 1]), pixels[row + 2 * 8]);
        assertEquals(rgb(palette[0x44 >> 1]), pixels[row + 2 * 16]);
        assertEquals(rgb(palette[0x44 >> 1]), pixels[row + 2 * 47]);
        assertEquals(rgb(palette[0x1E >> 1]), pixels[row + 2 * 48]);
    }

    private static void press(int code) {
        Started.key(z, code, KeyEvent.KEY_LOCATION_STANDARD, true);
        Started.key(z, code, KeyEvent.KEY_LOCATION_STANDARD, false);
    }

    /**
     * The address goes on the CPU's address bus and the memory bank fills pla.data, so I/O
     * registers answer as they would to a running program.
     */
    private static int read(int address) {
        pla.cpu.AB = address;
        pla.memoryBank.getByte();
        return pla.data;
    }

    @Test
    void displayKeysReachTheJoystickAndConsoleSwitches() {
        int numpad = KeyEvent.KEY_LOCATION_NUMPAD;
        Started.key(z, KeyEvent.VK_NUMPAD9, numpad, true);
        assertEquals(0x6F, read(0x280), "up and right are bits 4 and 7 of SWCHA");
        Started.key(z, KeyEvent.VK_NUMPAD9, numpad, false);
        assertEquals(0xFF, read(0x280));
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT, true);
        assertEquals(0x80, read(0x0C) & 0x80, "left Ctrl is no fire button");
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, true);
        assertEquals(0, read(0x0C) & 0x80, "right Ctrl fires INPT4");
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, false);

        press(KeyEvent.VK_F11);
        pla.clock.powerCycle();
        Started.key(z, KeyEvent.VK_NUMPAD1, numpad, true);
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, true);
        // On port 1 the directions sit in SWCHA's low nibble. Down and left clear bits 1 and 2,
        // giving $F9.
        assertEquals(0xF9, read(0x280), "after F11 the joystick is on port 1: down and left");
        assertEquals(0x80, read(0x0C) & 0x80);
        assertEquals(0, read(0x0D) & 0x80, "and fires INPT5");
        Started.key(z, KeyEvent.VK_NUMPAD1, numpad, false);
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, false);
        press(KeyEvent.VK_F11);
        pla.clock.powerCycle();
        Started.key(z, KeyEvent.VK_NUMPAD2, numpad, true);
        // Down on port 0 is bit 5, giving $DF.
        assertEquals(0xDF, read(0x280), "F11 again brings it back to port 0");
        Started.key(z, KeyEvent.VK_NUMPAD2, numpad, false);

        assertEquals(0x0B, read(0x282), "colour, both difficulties B, select and reset up");
        // Each toggle keeps the previous one's effect: F2 clears bit 3 ($03), F3 sets bit 6 ($43),
        // then F6 sets bit 7 ($C3).
        int[][] toggles = {{KeyEvent.VK_F2, 0x03}, {KeyEvent.VK_F3, 0x43}, {KeyEvent.VK_F6, 0xC3}};
        for (int[] toggle : toggles) {
            press(toggle[0]);
            assertEquals(toggle[1], read(0x282));
        }
        // A held key pulls its bit low only while down: F7 clears bit 1, F8 clears bit 0, and each
        // release gives $C3 back.
        int[][] held = {{KeyEvent.VK_F7, 0xC1}, {KeyEvent.VK_F8, 0xC2}};
        for (int[] hold : held) {
            Started.key(z, hold[0], KeyEvent.KEY_LOCATION_STANDARD, true);
            assertEquals(hold[1], read(0x282));
            Started.key(z, hold[0], KeyEvent.KEY_LOCATION_STANDARD, false);
            assertEquals(0xC3, read(0x282));
        }
        // Pressing each toggle again restores $0B, so the shared machine keeps its starting
        // switches.
        for (int[] toggle : toggles)
            press(toggle[0]);
        assertEquals(0x0B, read(0x282));
    }

    @Test
    void collisionRegistersTakeOnlyTheirTwoBitsFromTheLatches() {
        // STA CXCLR, then LDA $40 reads CXM0P with $40 last on the data bus; STA $80
        load(image(262, 0x85, 0x2C, 0xA5, 0x40, 0x85, 0x80));
        frames(1);
        // $40 has bit 6 set, so a result of 0 shows that bit 6 came from the latch cleared by
        // CXCLR and not from the data bus.
        assertEquals(0, pla.memoryBank.getByte(0x80));
    }

    @Test
    void resetMenuRestartsTheCartridge() {
        load(image(262, 0xE6, 0x80)); // INC $80 at each start
        frames(1);
        // This is the count after the first start. Each click can only raise it by one if RAM at
        // $80 keeps its value across the restart.
        int starts = pla.memoryBank.getByte(0x80);
        JMenu file = new JMenu();
        z.computer.fileMenu(file);
        // The file menu's third entry is the reset submenu, and each of its first two items is
        // clicked.
        JMenu reset = (JMenu) file.getMenuComponent(2);
        for (int item = 0; item < 2; item++) {
            ((JMenuItem) reset.getMenuComponent(item)).doClick();
            frames(1);
            assertEquals(++starts, pla.memoryBank.getByte(0x80), reset.getItem(item).getText());
        }
    }
}
