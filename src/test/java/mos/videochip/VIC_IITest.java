package mos.videochip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import common.MasterClock;
import common.MemoryBank;
import common.PLA;
import mos.cpu.MOS6510;
import ui.videoOut.VideoDisplay;

class VIC_IITest {
    private final int[] ram = new int[0x10000], vram = new int[0x4000], colours = new int[0x400];
    private final PLA pla = new PLA(new MasterClock()) {};
    private final MOS6510 cpu = new MOS6510(pla);
    private final VIC_II vic = new VIC_II(cpu, colours, pla.clock);

    VIC_IITest() {
        pla.memoryBank = new MemoryBank() {
            @Override
            public void getByte() {
                pla.data = ram[cpu.AB];
            }

            @Override
            public void setByte() {
                ram[cpu.AB] = pla.data;
            }

            @Override
            public void getGFXByte(int address) {
                pla.data = vram[address];
            }
        };
        pla.cpu = cpu;
        new VideoDisplay(new JFrame(), "vicii").connectVideoChip(vic);
        // The CPU loops on JMP $1000, reading every cycle; its IRQ vector points there too.
        ram[0x1000] = 0x4c;
        // $1000: 4C 00 10 is JMP $1000; $FFFE stays 0, so the IRQ vector is $1000.
        ram[0x1002] = ram[0xffff] = 0x10;
        cpu.jump(0x1000);
        // Screen on, 25 rows, YSCROLL 3, 40 columns; matrix at $0400, characters at $1000.
        vic.setByte(0x11, 0x1b);
        vic.setByte(0x16, 0x08);
        vic.setByte(0x18, 0x14);
    }

    // One 1 MHz cycle as the C64 runs it.
    private void cycle() {
        vic.clockCycle.execute();
        cpu.clockCycle.execute();
        // The VIC half runs first, then the CPU; the data the CPU left on the bus is passed to the
        // VIC for the same cycle.
        vic.phase2Data = pla.data;
    }

    private void runTo(int line, int cycle) {
        // Runs at least one cycle, so a call at the target position runs a whole frame.
        do cycle(); while (vic.raster != line || vic.getcycle() != cycle);
    }

    // The cycles of the next line with BA low, and those the CPU may not use.
    private List<List<Integer>> busLine() {
        List<Integer> dma = new ArrayList<>(), stolen = new ArrayList<>();
        // 63 cycles from cycle 1, as called after runTo reaches cycle 63.
        for (int c = 1; c <= 63; c++) {
            vic.clockCycle.execute();
            if (vic.DMA != 0) dma.add(c);
            if (!vic.is_valid_cycle()) stolen.add(c);
            cpu.clockCycle.execute();
        }
        return List.of(dma, stolen);
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> l = new ArrayList<>();
        for (int i = from; i <= to; i++) l.add(i);
        return l;
    }

    @Test
    void badlinesAndSpritesTakeTheBus() {
        // Sprite 0 starts its DMA on line $33, a badline (raster & 7 == YSCROLL).
        vic.setByte(0x15, 1);
        vic.setByte(1, 0x33);
        runTo(0x32, 63);
        // BA falls at cycle 12; the CPU halts at its read there and runs again from cycle 60.
        assertEquals(List.of(range(12, 59), range(13, 59)), busLine());
        assertEquals(List.of(range(55, 59), range(56, 59)), busLine(), "sprite 0 alone on the next line");
        // DEN counts only in line $30: cleared there, the next frame has no badlines.
        vic.setByte(0x11, 0x0b);
        // Passing $100 first carries the run over the frame start and through line $30 with DEN
        // clear.
        runTo(0x100, 63);
        runTo(0x3a, 63);
        assertEquals(List.of(range(55, 59), range(56, 59)), busLine(), "no badline with the screen off");
    }

    @Test
    void rasterInterruptAtTheCompareLine() {
        // Compare line $40; register $1A enables the raster IRQ.
        vic.setByte(0x12, 0x40);
        vic.setByte(0x1a, 1);
        runTo(0x3f, 63);
        // Unused bits read as ones: $70 with no latch set.
        assertEquals(0x70, vic.getByte(0x19));
        cycle();
        // Bit 7 for a pending IRQ, bit 0 for the raster latch.
        assertEquals(0xf1, vic.getByte(0x19));
        assertNotEquals(0, cpu.IRQ.flags);
        // Writing 1 clears the raster latch; the IRQ line is released by the next cycle.
        vic.setByte(0x19, 1);
        cycle();
        assertEquals(0x70, vic.getByte(0x19));
        assertEquals(0, cpu.IRQ.flags);
    }

    @Test
    void spritesCollideWithEachOtherAndWithForeground() {
        // Sprites 0 and 1 overlap at (100, 100) over a solid character in row 6 column 9;
        // sprite 2 is alone over blank characters.
        vic.setByte(0x15, 7);
        for (int n = 0; n < 3; n++) {
            // X in even registers, Y in odd: sprites 0 and 1 both at 100, sprite 2 at x 200.
            vic.setByte(2 * n, n == 2 ? 200 : 100);
            vic.setByte(2 * n + 1, 100);
            // Sprite pointers follow the matrix at $0400 + $3F8; $80 * 64 = $2000.
            vram[0x7f8 + n] = 0x80;
        }
        // $2000 to $203E: all 63 data bytes of a solid sprite.
        Arrays.fill(vram, 0x2000, 0x203f, 0xff);
        vram[0x400 + 6 * 40 + 9] = 1;
        // Character 1 at $1000 + 8 is solid over its eight rows.
        Arrays.fill(vram, 0x1008, 0x1010, 0xff);
        runTo(0x80, 1);
        // Sprites 0 and 1 overlap; sprite 2 touches none.
        assertEquals(3, vic.getByte(0x1e));
        assertEquals(0, vic.getByte(0x1e), "cleared on read");
        // Sprites 0 and 1 are over foreground; sprite 2 is not.
        assertEquals(3, vic.getByte(0x1f));
        assertEquals(0x06, vic.getByte(0x19) & 0x86, "both collision latches, no IRQ enabled");
    }

    @Test
    void textCellDrawsCharacterColourOverBackground() {
        vic.setByte(0x20, 14);
        vic.setByte(0x21, 6);
        vram[0x400] = 1;
        colours[0] = 2;
        vram[0x1008] = 0xaa;
        runTo(0x34, 1);
        // Line $33 from X $17 (border) over column 0 into column 1 (code 0, blank).
        int at = 0x33 * 504 + 0x17 + 504 - 0x194;
        // One border pixel, $AA as colour 2 over background 6, then blank column 1.
        assertArrayEquals(new int[]{14, 2, 6, 2, 6, 2, 6, 2, 6, 6}, Arrays.copyOfRange(vic.pixels, at, at + 10));
        // Code 1 copies as "a", code 0 as "@".
        assertEquals("a" + "@".repeat(39), vic.getScreenCharacters().lines().findFirst().get(), "copied screen");
    }
}
