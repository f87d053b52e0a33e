/*
 * Checks the 2600 bank-switching cartridges on images whose 4K banks are filled with their own
 * number, so a read at $1000 names the selected bank. The first two tests drive the schemes
 * directly through read, getByte and setByte. The last one goes through a PLA's cartridge slot,
 * whose loader picks the scheme from the image size and replaces pla.cartridge. It also turns
 * Superchip RAM on from the image's leading bytes.
 */
package model.atari2600.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import common.Scheduler;

import files.FileFormat;

import model.atari2600.Atari2600PLA;

class CartridgeTest {
    /**
     * An image of 4K banks, each filled with its own number, so any read tells the bank in use.
     */
    private static byte[] banks(int count) {
        byte[] image = new byte[count * 0x1000];
        for (int b = 0; b < count; b++)
            Arrays.fill(image, b * 0x1000, (b + 1) * 0x1000, (byte) b);
        return image;
    }

    @Test
    void eachSchemeSwitchesAtItsHotspots() {
        Cartridge[] schemes = {new Cartridge_F8(), new Cartridge_F6(false), new Cartridge_F4(false)};
        int[] first = {0x1FF8, 0x1FF6, 0x1FF4};
        for (int s = 0; s < schemes.length; s++) {
            Cartridge cartridge = schemes[s];
            // This gives 2, 4 and 8 banks for F8, F6 and F4; the hotspots run from first[s] to
            // first[s] + count - 1.
            int count = 2 << s;
            cartridge.read(banks(count));
            assertEquals(count - 1, cartridge.getByte(0x1000), "starts in the last bank");
            // For F8, reading $1FF8 selects bank 0 and writing $1FF9 selects 1; the next round
            // reads $1FF9 and writes $1FF8. Every scheme therefore leaves the loop in bank 0,
            // which the neighbour check below relies on.
            for (int b = 0; b < count; b++) {
                // a read of a hotspot switches before its byte is returned
                assertEquals(b, cartridge.getByte(first[s] + b));
                assertEquals(b, cartridge.getByte(0x1000));
                cartridge.setByte(first[s] + (count - 1 - b), 0);
                assertEquals(count - 1 - b, cartridge.getByte(0x1000), "a write switches too");
            }
            cartridge.getByte(first[s] - 1);
            cartridge.getByte(first[s] + count);
            assertEquals(0, cartridge.getByte(0x1000), "neighbours of the hotspots switch nothing");
            // $E000 | $1FF9 is $FFF9 for F8; only the low 13 address bits pick the hotspot.
            assertEquals(1, cartridge.getByte(0xE000 | (first[s] + 1)), "hotspots switch as $FFFx too");
        }
    }

    @Test
    void superchipRamIsWrittenAtF000AndReadAtF080InEveryBank() {
        Cartridge[] superchips = {new Cartridge_F6(true), new Cartridge_F4(true)};
        for (int s = 0; s < superchips.length; s++) {
            Cartridge cartridge = superchips[s];
            int count = 4 << s;
            int first = s == 0 ? 0x1FF6 : 0x1FF4;
            cartridge.read(banks(count));
            // $1000 and $107F are the ends of the 128-byte write port, read back at $1080 and
            // $10FF.
            cartridge.setByte(0x1000, 0x11);
            cartridge.setByte(0x107F, 0x7F);
            for (int b = 0; b < count; b++) {
                cartridge.getByte(first + b);
                assertEquals(0x11, cartridge.getByte(0x1080));
                assertEquals(0x7F, cartridge.getByte(0x10FF));
                assertEquals(b, cartridge.getByte(0x1000), "the write port reads the ROM");
            }
        }
        Cartridge plain = new Cartridge_F6(false);
        plain.read(banks(4));
        plain.setByte(0x1000, 0x11);
        // Plain F6 starts in bank 3, so $1080 still reads the ROM filler 3.
        assertEquals(3, plain.getByte(0x1080), "without the Superchip the ROM stays");
    }

    @Test
    void imageSizePicksTheScheme() {
        Atari2600PLA pla = new Atari2600PLA(new Scheduler());
        Atari2600_Cartridge slot = pla.atari2600_cartridge;
        FileFormat bin = slot.file_loader.current_file_type;

        byte[] twoK = new byte[0x800];
        twoK[0x100] = 0x42;
        bin.read(twoK);
        assertSame(Cartridge.class, pla.cartridge.getClass());
        // $1900 is $1000 + $800 + $100, the same byte in the second copy of the 2K image.
        assertEquals(0x42, pla.cartridge.getByte(0x1900), "2K is mirrored in the 4K window");
        bin.read(banks(1));
        assertSame(Cartridge.class, pla.cartridge.getClass());
        bin.read(banks(2));
        assertSame(Cartridge_F8.class, pla.cartridge.getClass());
        bin.read(banks(4));
        assertSame(Cartridge_F6.class, pla.cartridge.getClass());
        bin.read(banks(8));
        assertSame(Cartridge_F4.class, pla.cartridge.getClass());

        // the 6507 has 13 address lines: code at $Fxxx reaches the hotspots as $FFFx
        pla.cpu.AB = 0xFFF5;
        pla.memoryBank.getByte();
        // F4's hotspots start at $1FF4, so $FFF5 selects bank 1, whose filler byte lands in
        // pla.data.
        assertEquals(1, pla.data);
        assertEquals(1, pla.memoryBank.getByte(0xFFF4), "the monitor's read switches no bank");

        Cartridge running = pla.cartridge;
        bin.read(new byte[0x8001]);
        assertSame(running, pla.cartridge, "an image over 32K is refused");
        assertTrue(slot.inserted, "the running cartridge keeps its TIA");

        // a leading run of 255 equal filler bytes marks the Superchip RAM
        for (int run : new int[]{254, 255}) {
            byte[] image = banks(4);
            Arrays.fill(image, 0, 0x1000, (byte) 0x55);
            // The run of $FF comes before the $55 filler, so a run of 254 stays one short and the
            // write at $1000 does not reach $1080.
            Arrays.fill(image, 0, run, (byte) 0xFF);
            bin.read(image);
            pla.cartridge.setByte(0x1000, 0x99);
            assertEquals(run == 255, pla.cartridge.getByte(0x1080) == 0x99, "run of " + run);
        }
    }
}
