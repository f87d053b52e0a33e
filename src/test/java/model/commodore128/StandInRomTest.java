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

/**
 * The stand-in C128 ROMs (stubs/roms/c128.a): the Z80 hands over to the 8502, whose editor comes
 * up on the VIC or, with 40/80 down at reset, on the VDC; GO64 starts the C64 stand-in.
 */
class StandInRomTest {
    private final C128PLA pla = new C128PLA(new VideoDisplay(new JFrame(), "c128"), new Scheduler(),
            new DriveSelector(), new JToggleButton());

    private void start(boolean key4080) throws IOException {
        load("c128", 6, "basic.bin", "chargen.bin", "kernal.bin");
        pla.enableScreen1();
        if (key4080) pla.keyboard.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0,
                KeyEvent.VK_SCROLL_LOCK, KeyEvent.CHAR_UNDEFINED));
        pla.vdc.reset();
        pla.reset(false);
        frames(60);
    }

    private void load(String machine, int type, String... files) throws IOException {
        for (String file : files) {
            byte[] b = Files.readAllBytes(Path.of("stubs/roms", machine, file));
            int[] data = new int[b.length];
            for (int i = 0; i < b.length; i++) data[i] = b[i] & 0xff;
            pla.updateRom(type++, data);
        }
    }

    private void frames(int n) {
        for (int i = 0; i < n * 39400; i++) {
            pla.clock.clockCycle();
            pla.clock.tick++;
            pla.peripheralClock.clockCycle();
        }
    }

    private String vic() {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            int c = pla.ram[0x400 + i] & 0x7f;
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
        for (int a = 0; a < 480; a += 64) t.append(pla.vdc.mem(a));
        // READY. in screen codes at the start of the third row
        assertTrue(t.toString().contains("00a0:12 05 01 04 19 2e"), t.toString());
    }
}
