/*
 * Runs a MOS6561 on its own, with its memory and colour fetches overridden to read two 16K arrays
 * and to log every video fetch address in order. The tests check the fetch order, the pixels drawn
 * into its frame buffer, raster register reads, and how long each audio voice holds its level. The
 * constructor connects the chip to a VideoDisplay before any test clocks it.
 */
package mos.videochip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import common.MasterClock;
import ui.videoOut.VideoDisplay;

class MOS6561Test {
    /**
     * Cycles per raster line, so one frame of 312 lines takes 312 × LINE cycles.
     */
    private static final int LINE = 71;
    private final int[] ram = new int[0x4000], colours = new int[0x4000];
    private final List<Integer> fetched = new ArrayList<>();
    private final MOS6561 vic = new MOS6561(new MasterClock()) {
        @Override
        protected int fetch(int address) {
            fetched.add(address);
            return ram[address];
        }

        @Override
        protected int fetchColor(int address) {
            return colours[address];
        }
    };

    MOS6561Test() {
        new VideoDisplay(new JFrame(), "vic").connectVideoChip(vic);
    }

    private void registers(int... values) {
        // Value i goes to register i, starting at register 0.
        for (int r = 0; r < values.length; r++) vic.setByte(r, values[r]);
    }

    private void cycles(int n) {
        for (int i = 0; i < n; i++) vic.clockCycle.execute();
    }

    @Test
    void fetchesScreenThenCharacterBytesRowByRow() {
        // 3 columns, 2 rows of 8x16 characters from line 32; screen at $3E00, characters at $3C00
        registers(5, 0x10, 0x83, 0x05, 0, 0xff);
        int[] codes = {0x01, 0x40, 0x7f, 0x02, 0x03, 0x41};
        for (int i = 0; i < codes.length; i++) ram[0x3e00 + i] = codes[i];
        cycles(312 * LINE);
        List<Integer> expected = new ArrayList<>();
        // On each raster line of a row, each column fetches its screen code and then its character
        // byte: 2 rows × 16 lines × 3 columns gives 96 pairs.
        for (int row = 0; row < 2; row++)
            for (int line = 0; line < 16; line++)
                for (int col = 0; col < 3; col++) {
                    int screen = 0x3e00 + row * 3 + col;
                    expected.add(screen);
                    // code $40 lands past $3FFF and wraps to $0000
                    expected.add(0x3c00 + ram[screen] * 16 + line & 0x3fff);
                }
        assertEquals(expected, fetched);
        assertEquals("a..\nbcA\n", vic.getScreenCharacters());
        cycles(77 * LINE);
        assertEquals(38, vic.getByte(4), "raster bits 8-1");
        assertEquals(0x85, vic.getByte(3), "raster bit 0 over rows and size");
    }

    @Test
    void drawsHiresAndMulticolourCharactersInTheBorder() {
        // 2 columns, 1 row from line 32, fetched from cycle 5 and shown from pixel 28;
        // auxiliary colour 10, background 6, border 3
        registers(5, 0x10, 0x82, 0x02, 0, 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0xa0, 0x6b);
        // Register 3 here is $02 with bit 0 clear, so characters are 8 rows tall and code 1 reads
        // its first byte at $3c08.
        ram[0x3e01] = 1;
        ram[0x3c00] = 0b10110001;
        ram[0x3c08] = 0b00011011;
        colours[0x3e00] = 2;
        // Bit 3 of a colour marks the cell as multicolour, using colour 5.
        colours[0x3e01] = 8 | 5;
        // The pairs 00, 01, 10, 11 of $1b map to background 6, border 3, character colour 5 and
        // auxiliary 10, two pixels each.
        int[] multicolour = {6, 6, 3, 3, 5, 5, 10, 10};
        cycles(33 * LINE);
        assertArrayEquals(line(new int[]{2, 6, 2, 2, 6, 6, 6, 2}, multicolour), Arrays.copyOfRange(vic.pixels, 32 * 284 + 24, 32 * 284 + 48));
        // $63 clears bit 3 of register 15, which turns on reverse mode. Background and border keep
        // their values of 6 and 3.
        vic.setByte(15, 0x63);
        cycles(312 * LINE);
        assertArrayEquals(line(new int[]{6, 2, 6, 6, 2, 2, 2, 6}, multicolour), Arrays.copyOfRange(vic.pixels, 32 * 284 + 24, 32 * 284 + 48), "reverse mode inverts hires only");
    }

    private static int[] line(int[] hires, int[] multicolour) {
        // Four border pixels, eight hires pixels, eight multicolour pixels, then four border
        // pixels.
        int[] l = {3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3};
        System.arraycopy(hires, 0, l, 4, 8);
        System.arraycopy(multicolour, 0, l, 12, 8);
        return l;
    }

    /**
     * Sets volume 15 and the voice register, and runs 20000 audio cycles first to settle. It then
     * returns the number of cycles between each change of the mixed level.
     */
    private List<Integer> runs(int register, int value, int cycles) {
        vic.setByte(14, 15);
        vic.setByte(register, value);
        for (int i = 0; i < 20000; i++) vic.audio.clockCycle.execute();
        List<Integer> runs = new ArrayList<>();
        int last = vic.audio.mix(), run = 0;
        for (int i = 0; i < cycles; i++) {
            vic.audio.clockCycle.execute();
            run++;
            if (vic.audio.mix() != last) {
                last = vic.audio.mix();
                runs.add(run);
                run = 0;
            }
        }
        return runs;
    }

    @Test
    void voicesToggleAtTheirRateAndNoiseVaries() {
        // register $FE: 2 counts to overflow; a count takes 128, 64, 32 cycles on voices 1-3
        for (int v = 0; v < 3; v++) {
            // In 25600 cycles voice 1 changes every 2 × 128 = 256 cycles, 100 times in all. Voices
            // 2 and 3 give 200 and 400 changes.
            assertEquals(100 << v, runs(10 + v, 0xfe, 25600).size());
            vic.setByte(10 + v, 0);
        }
        assertEquals(4, runs(10, 0x80, 4 * 16384).size(), "register $80: 128 counts of 128 cycles");
        vic.setByte(10, 0);
        // Register 13 is the noise voice. Its runs are collected as a set of distinct lengths.
        Set<Integer> lengths = new HashSet<>(runs(13, 0xf0, 100000));
        assertTrue(lengths.size() > 3, "noise holds its level for varying times: " + lengths);
    }
}
