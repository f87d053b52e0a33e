package peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import common.Command;
import common.Keyboard;
import media.TestImages;
import model.commodore64.C64PLA;
import model.vic20.VIC20PLA;
import portal.Started;
import portal.Z64K;

class DatasetteTest {

    @Test
    void loadAndRunAProgramFromTape() throws Exception {
        // 10 SYS4109, then: put "TAP" at the top left of the screen and stay
        int[] program = {0x0B, 0x10, 10, 0, 0x9E, '4', '1', '0', '9', 0, 0, 0, 0xA2, 2, 0xBD, 0x1A, 0x10, 0x9D, 0,
                0x1E, 0xCA, 0x10, 0xF7, 0x30, 0xFE, 20, 1, 16};
        Z64K z = Started.machine("vic20");
        VIC20PLA pla = (VIC20PLA) z.computer.pla;
        typeLoad(z, pla.c1530, 0x1001, program);
        Started.cycles(z, 200_000);
        // Nothing has pressed PLAY yet, so the sense line is still true and the tape has not
        // started.
        assertTrue(pla.c1530.CSS);
        assertEquals(-1, screen(z).indexOf("found"));
        play(z);
        assertEquals(false, pla.c1530.CSS);
        run(z, "found hello\nloading\nready.");
        pla.keyboard.autoPetscii(Keyboard.asciiToPetscii("run\n"));
        Started.cycles(z, 100_000);
        assertTrue(screen(z).startsWith("tap"), screen(z));
    }

    @Test
    void theC128LoadsFromTapeToo() throws Exception {
        // 10 SYS7181, then: LDA #5; STA $0400; RTS
        int[] program = {0x0B, 0x1C, 10, 0, 0x9E, '7', '1', '8', '1', 0, 0, 0, 0xA9, 5, 0x8D, 0, 4, 0x60};
        Z64K z = Started.machine("c128");
        C64PLA pla = (C64PLA) z.computer.pla;
        typeLoad(z, pla.c1530, 0x1C01, program);
        play(z);
        run(z, "found hello\nloading\nready.");
        pla.keyboard.autoPetscii(Keyboard.asciiToPetscii("run\n"));
        Started.cycles(z, 200_000);
        assertEquals(5, pla.ram[0x400]);
    }

    /** Once the machine is ready: the program on tape as HELLO, and LOAD typed, which waits for PLAY. */
    private static void typeLoad(Z64K z, Datasette c1530, int start, int[] program) {
        run(z, "ready.");
        // The image goes straight into the loader, with no file dialog.
        c1530.file_loader.current_file_type.read(TestImages.tap("HELLO", start, program));
        z.computer.pla.keyboard.autoPetscii(Keyboard.asciiToPetscii("load\n"));
        run(z, "press play on tape");
    }

    /** PLAY from File > Tape, as the user presses it. */
    private static void play(Z64K z) throws Exception {
        // The menu is Swing state, so the click runs on the event thread and the test waits for
        // it.
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : z.frame.getJMenuBar().getMenu(0).getMenuComponents())
                if (c instanceof JMenu tape && tape.getText().equals("Tape"))
                    for (Component item : tape.getMenuComponents())
                        if (((JMenuItem) item).getText().equals("Play")) ((JMenuItem) item).doClick();
        });
    }

    /**
     * A tape on its own, with no machine.
     */
    private final Datasette tape = new Datasette(null);
    private final List<Integer> falls = new ArrayList<>();
    private int cycle;

    /** Inserts the image, presses PLAY and runs the motor; falls records the falling edges' cycles. */
    private void start(int version, int... pulses) {
        byte[] b = new byte[pulses.length];
        // Each value must fit in one unsigned byte.
        for (int i = 0; i < b.length; i++) b[i] = (byte) pulses[i];
        tape.file_loader.current_file_type.read(TestImages.tap(version, b));
        tape.readChange = new Command() {
            @Override
            public void execute() {
                // Only falling edges are recorded.
                if (!tape.read) falls.add(cycle);
            }
        };
        tape.play();
        // A false motor line runs the tape; true stops it.
        tape.set_CMSC(false);
    }

    private List<Integer> lengths(int cycles) {
        for (int i = 0; i < cycles; i++, cycle++) tape.clockCycle.execute();
        List<Integer> l = new ArrayList<>();
        // Each length is the gap between two falls; the first fall only anchors.
        for (int i = 1; i < falls.size(); i++) l.add(falls.get(i) - falls.get(i - 1));
        return l;
    }

    @Test
    void pulsesAreEightCyclesAByteAndZeroIsALongPulse() {
        start(0, 0x30, 0, 0x56, 1);
        // Each value is 8 cycles; 0 counts as 256.
        assertEquals(List.of(0x30 * 8, 256 * 8, 0x56 * 8), lengths(5000));
        falls.clear();
        // version 1: a zero is followed by the cycle count; a machine at twice the rate doubles all
        tape.clockAdjust = 1;
        start(1, 0x30, 0, 0x10, 0x27, 0, 0x42, 1);
        // $10 $27 $00 is $2710 = 10000 cycles, doubled to 20000; $30 * 16 comes from the same
        // doubling.
        assertEquals(List.of(0x30 * 16, 20000, 0x42 * 16), lengths(30000));
    }

    @Test
    void theMotorLineAndPlayRunTheTapeAndPlaySetsTheSenseLine() {
        assertTrue(tape.CSS);
        start(0, 0x30, 0x30, 0x30, 0x30);
        assertEquals(false, tape.CSS);
        lengths(500);
        tape.set_CMSC(true);
        // $30 * 8 = 384; the motor stopped after 500 cycles.
        assertEquals(List.of(384), lengths(5000));
        tape.set_CMSC(false);
        // the second pulse went on where it stopped, 5000 cycles later
        assertEquals(List.of(384, 384 + 5000), lengths(400));
        tape.stop();
        assertTrue(tape.CSS);
        // Stopped: no more falls.
        assertEquals(2, lengths(5000).size());
        // rewound, PLAY again: the tape starts over
        tape.rewind();
        tape.play();
        falls.clear();
        assertEquals(List.of(384, 384, 384), lengths(2000));
    }

    private static String screen(Z64K z) {
        return z.computer.videoChip.getScreenCharacters();
    }

    /** Runs the machine until the text is on its screen, for up to 24M steps (the C128 steps its 2 MHz clock). */
    private static void run(Z64K z, String text) {
        // 1200 rounds of 20000 are 24M steps.
        for (int i = 0; i < 1200 && !screen(z).contains(text); i++) Started.cycles(z, 20_000);
        assertTrue(screen(z).contains(text), screen(z));
    }
}
