/*
 * Loads an EasyFlash .crt in Ultimax before each test and talks to its two flash chips with Crt.w
 * and Crt.r, advancing pla.clock.tick by hand to let programming and erasing finish. command()
 * sends the unlock cycles at $555 and $2AA of the chip picked by base, $8000 for ROML or $E000 for
 * ROMH, before the command's own address and data pairs.
 */
package model.commodore64.cartridge;

import static model.commodore64.cartridge.Crt.r;
import static model.commodore64.cartridge.Crt.w;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.commodore64.C64PLA;
import portal.Started;

/** EasyFlash's flash chips in Ultimax: ROML bank 0 erased, bank b (1-9) holding $1b, ROMH $20. */
class Am29F040Test {
    private static C64PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        pla = (C64PLA) Started.machine("c64").computer.pla;
    }

    @BeforeEach
    void insert() {
        // Reloading before each test gives every test fresh chip contents.
        Crt crt = new Crt(32, true, false).chip(0, 0x8000, 0x2000, 0xFF).chip(0, 0xE000, 0x2000, 0x20);
        for (int b = 1; b < 10; b++)
            crt.chip(b, 0x8000, 0x2000, 0x10 + b);
        pla.crt.read(crt.bytes());
    }

    private static void command(int base, int... bytes) {
        w(pla, base | 0x555, 0xAA);
        w(pla, base | 0x2AA, 0x55);
        for (int i = 0; i < bytes.length; i += 2)
            w(pla, bytes[i], bytes[i + 1]);
    }

    @Test
    void programOnlyAfterTheUnlockCyclesWhileStatusTogglesUntilDone() {
        // A plain write, then an unlock with $56 in place of $55 followed by a program command,
        // both leave the erased byte at $FF.
        w(pla, 0x8100, 0x42);
        w(pla, 0x8555, 0xAA);
        w(pla, 0x82AA, 0x56);
        w(pla, 0x8555, 0xA0);
        w(pla, 0x8100, 0x42);
        assertEquals(0xFF, r(pla, 0x8100));
        command(0x8000, 0x8555, 0xA0, 0x8100, 0x42);
        int first = r(pla, 0x8100), second = r(pla, 0x8100);
        // DQ7 the inverse of the byte's bit 7, DQ6 toggling
        assertEquals(0x80, first & 0x80);
        // $42 has bit 7 clear, so DQ7 reads 1; two reads differ only in DQ6.
        assertEquals(0x40, first ^ second);
        pla.clock.tick += 8;
        assertEquals(0x42, r(pla, 0x8100));
        // programming clears bits only
        command(0x8000, 0x8555, 0xA0, 0x8100, 0x0F);
        pla.clock.tick += 8;
        // $42 AND $0F is $02: programming cannot turn a 0 bit back to 1.
        assertEquals(0x02, r(pla, 0x8100));
    }

    @Test
    void sectorEraseClearsItsEightBanksAndChipEraseAllButNotTheOtherChip() {
        // Bank 2 lies in the sector of banks 0-7 that an erase at $8000 clears; bank 8 keeps $18.
        w(pla, 0xDE00, 2);
        command(0x8000, 0x8555, 0x80);
        command(0x8000, 0x8000, 0x30);
        int first = r(pla, 0x8000), second = r(pla, 0x8000);
        // DQ7 0 and DQ3 1 while erasing
        assertEquals(0x08, first & 0x88);
        assertEquals(0x40, first ^ second);
        pla.clock.tick += 985_248;
        assertEquals(0xFF, r(pla, 0x8000));
        w(pla, 0xDE00, 7);
        assertEquals(0xFF, r(pla, 0x9FFF));
        w(pla, 0xDE00, 8);
        assertEquals(0x18, r(pla, 0x8000));
        command(0x8000, 0x8555, 0x80);
        command(0x8000, 0x8555, 0x10);
        pla.clock.tick += 8 * 985_248;
        assertEquals(0xFF, r(pla, 0x8000));
        w(pla, 0xDE00, 0);
        // Chip erase cleared only the ROML chip; ROMH of bank 0 still holds $20.
        assertEquals(0x20, r(pla, 0xE000));
    }

    @Test
    void autoselectGivesTheMakerAndDeviceUntilReset() {
        command(0xE000, 0xE555, 0x90);
        assertEquals(0x01, r(pla, 0xE000));
        assertEquals(0xA4, r(pla, 0xE001));
        // The ROML chip is not in autoselect: it reads its erased $FF, not the maker code.
        assertEquals(0xFF, r(pla, 0x8000));
        w(pla, 0xE000, 0xF0);
        assertEquals(0x20, r(pla, 0xE000));
    }
}
