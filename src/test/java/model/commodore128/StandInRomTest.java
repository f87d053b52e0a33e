package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

import common.Keyboard;
import common.Scheduler;
import ui.DriveSelector;
import ui.videoOut.VideoDisplay;
import ui.videoOut.VideoSignal;

/**
 * The stand-in C128 ROMs (stubs/roms/c128.a): the Z80 hands over to the 8502, whose editor comes
 * up on the VIC or, with 40/80 down at reset, on the VDC; GO64 starts the C64 stand-in.
 */
class StandInRomTest {
    private final C128PLA pla = new C128PLA(new VideoDisplay(new JFrame(), "c128"), new Scheduler(),
            new DriveSelector(), new JToggleButton());

    /**
     * The 40/80 key is pressed before the VDC and PLA resets, so the reset already finds it down.
     */
    private void start(boolean key4080) throws IOException {
        load("c128", 6, "basic.bin", "chargen.bin", "kernal.bin");
        pla.enableScreen1();
        if (key4080) pla.keyboard.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0,
                KeyEvent.VK_SCROLL_LOCK, KeyEvent.CHAR_UNDEFINED));
        pla.vdc.reset();
        pla.reset(false);
        frames(60);
    }

    /**
     * Each file takes the next ROM type, counting up from the given one: for the C128, basic 6,
     * chargen 7, kernal 8.
     */
    private void load(String machine, int type, String... files) throws IOException {
        for (String file : files) {
            byte[] b = Files.readAllBytes(Path.of("stubs/roms", machine, file));
            int[] data = new int[b.length];
            // Java bytes are signed, so the mask turns a byte such as -1 into 255.
            for (int i = 0; i < b.length; i++) data[i] = b[i] & 0xff;
            pla.updateRom(type++, data);
        }
    }

    /** As the scheduler runs them, with the once-a-frame step that types queued keys. */
    private void frames(int n) {
        for (int i = 0; i < n * 39400; i++) {
            pla.clock.clockCycle();
            pla.clock.tick++;
            pla.peripheralClock.clockCycle();
            // This runs on the first cycle of each frame (i = 0, 39400, 78800, ...), so it also
            // runs before the first frame's cycles.
            if (i % 39400 == 0) pla.clock.powerCycle();
        }
    }

    /**
     * The VIC screen is 1000 bytes at $0400, read as 25 rows of 40.
     */
    private String vic() {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            int c = pla.ram[0x400 + i] & 0x7f;
            // Screen codes 0 to 31 become 64 to 95 (1 gives 'A'), and 32 to 127 keep their value;
            // bit 7 is dropped before that.
            t.append((char) (c < 0x20 ? c + 0x40 : c)).append(i % 40 == 39 ? "\n" : "");
        }
        return t.toString();
    }

    @Test
    void bootsOnTheVicAndGo64StartsTheC64Kernal() throws IOException {
        start(false);
        assertTrue(vic().startsWith("Z64K C128 STAND-IN"), vic());
        assertTrue(vic().contains("READY."), vic());
        // the 8502's port as the reset set it: both colour RAM halves, the character ROM for the VIC
        assertEquals(3, pla.mos6510.readIO() & 7);
        // The C64 ROMs go in before GO64, as types 0, 1 and 2 in the order basic, kernal, chargen,
        // which differs from the C128 order.
        load("c64", 0, "basic.bin", "kernal.bin", "chargen.bin");
        pla.keyboard.autoPetscii(Keyboard.asciiToPetscii("go64\n"));
        frames(60);
        assertTrue(vic().startsWith("Z64K C64 STAND-IN"), vic());
        assertTrue(vic().contains("READY."), vic());
    }

    @Test
    void bootsOnTheVdcWith4080Down() throws IOException {
        start(true);
        StringBuilder t = new StringBuilder();
        // Eight dumps of 64 bytes cover VDC addresses 0 to 479. With 80 columns the third row
        // starts at 2 × 80 = 160 = $00A0.
        for (int a = 0; a < 480; a += 64) t.append(pla.vdc.mem(a));
        // READY. in screen codes at the start of the third row
        assertTrue(t.toString().contains("00a0:12 05 01 04 19 2e"), t.toString());
        // a paste longer than the key buffer, typed whole; copied from the screen as the VDC maps it
        pla.keyboard.autoPetscii(Keyboard.asciiToPetscii("rem more keys than the buffer holds\n"));
        frames(30);
        assertTrue(pla.vdc.getScreenCharacters().contains("rem more keys than the buffer holds"),
                pla.vdc.getScreenCharacters());

        // the VDC's window crops lines of register 0 + 1 characters of 8 pixels: the banner's 'Z'
        // (top left lit pixel) shows row by row
        VideoSignal signal = pla.second_screen.videoSignal;
        pla.second_screen.switch_colors();
        assertTrue(signal.cropImage());
        // 127 characters of 8 pixels give 1016 pixels per line.
        assertEquals(127 * 8, signal.display_width);
        int[] p = signal.croppedPixels, z = {0xfe, 0xc6, 0x8c, 0x18, 0x32, 0x66, 0xfe, 0};
        int at = 0;
        while (p[at] == p[0]) at++;
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                assertEquals((z[y] << x & 0x80) != 0, p[at + y * signal.display_width + x] != p[0], y + "," + x);
        // the power-on registers point past the end of VDC memory
        pla.vdc.reset();
        // The result is not checked; this only has to return without throwing.
        pla.vdc.getScreenCharacters();
    }
}
