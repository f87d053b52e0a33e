/*
 * Drives one shared C64, started once, by writing ROM images, port and CIA registers directly,
 * then reading RAM, banked bytes and chip registers back. rom() hands a filled ROM array to the
 * PLA, and read() goes through whatever memory map is current. The tests share the machine, so the
 * map test puts GAME and the port output back and typed keys are released.
 */
package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import portal.Started;
import portal.Z64K;

class C64Test {
    private static Z64K z;
    private static C64PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        z = Started.machine("c64");
        pla = (C64PLA) z.computer.pla;
    }

    /**
     * Fills size bytes with fill and copies code to the start; for the 8K KERNAL at $E000 (type 1)
     * offset $1FFC is $FFFC, so the bytes 00 E0 make the 6502 reset vector point at $E000 and a
     * reset runs the code.
     */
    private static void rom(int type, int size, int fill, int... code) {
        int[] rom = new int[size];
        Arrays.fill(rom, fill);
        System.arraycopy(code, 0, rom, 0, code.length);
        if (type == 1) {
            rom[0x1FFC] = 0x00;
            rom[0x1FFD] = 0xE0;
        }
        pla.updateRom(type, rom);
    }

    private static int read(int address) {
        return pla.memoryBank.getByte(address);
    }

    @Test
    void kernalTakesTheTypedRunAndTheLoadedProgramChangesScreenAndBorder() {
        // reset: screen on at $0400, blue border, buffer limit 10, an S on the screen, then wait
        // for the four typed keys of RUN and jump to the program
        rom(1, 0x2000, 0, 0xA2, 0xFF, 0x9A, 0xA9, 0x1B, 0x8D, 0x11, 0xD0, 0xA9, 0x14, 0x8D, 0x18, 0xD0,
                0xA9, 0x06, 0x8D, 0x20, 0xD0, 0xA9, 0x0A, 0x8D, 0x89, 0x02, 0xA9, 0x13, 0x8D, 0x00, 0x04,
                0xA5, 0xC6, 0xC9, 0x04, 0xD0, 0xFA, 0x4C, 0x00, 0xC0);
        pla.reset(true);
        Started.cycles(z, 2 * 19705);
        int[] before = pla.vicii.pixels.clone();
        // LDA #1, STA $0401, LDA #2, STA $D020 (red border), JMP *
        pla.loadfile(new byte[]{0x00, (byte) 0xC0, (byte) 0xA9, 0x01, (byte) 0x8D, 0x01, 0x04, (byte) 0xA9, 0x02,
                (byte) 0x8D, 0x20, (byte) 0xD0, 0x4C, 0x0A, (byte) 0xC0}, true, 0, true);
        // The loaded bytes begin with load address $C000, and the 13 code bytes after it end at
        // $C00D, which the load stores in $2D/$2E.
        assertEquals(0xC00D, pla.ram[0x2D] | pla.ram[0x2E] << 8);
        Started.cycles(z, 3 * 19705);
        assertEquals(0x13, pla.ram[0x400]);
        assertEquals(1, pla.ram[0x401]);
        // $C6 keeps the 4 keys the ROM waited for; the fourth queued key, at $0277 + 3, is the
        // return (13) after RUN.
        assertEquals(4, pla.ram[0xC6]);
        assertEquals(13, pla.ram[0x27A]);
        // Screen codes $13 and 1 read as "sa": the ROM's S and the loaded program's byte at $0401.
        assertEquals("sa", z.computer.videoChip.getScreenCharacters().substring(0, 2));
        assertFalse(Arrays.equals(before, pla.vicii.pixels));
    }

    @Test
    void theFiveLinesChooseTheMap() {
        rom(0, 0x2000, 0xBA);
        rom(1, 0x2000, 0xEE);
        rom(2, 0x1000, 0xCC);
        pla.ram[0xA000] = pla.ram[0xD000] = pla.ram[0xE000] = 0x11;
        // LORAM HIRAM CHAREN: 7 BASIC, I/O, KERNAL; 3 the character ROM; 6 RAM at $A000; 0 all RAM
        int[][] maps = {{7, 0xBA, -1, 0xEE}, {3, 0xBA, 0xCC, 0xEE}, {6, 0x11, -1, 0xEE}, {0, 0x11, 0x11, 0x11}};
        // DDR 7 makes all three port bits outputs, so output alone sets LORAM, HIRAM and CHAREN;
        // -1 skips $D000 where I/O shows.
        pla.mos6510.ddr = 7;
        for (int[] map : maps) {
            pla.mos6510.output = map[0];
            pla.memoryBank.changeMemConfig();
            assertEquals(map[1], read(0xA000));
            if (map[2] >= 0) assertEquals(map[2], read(0xD000));
            assertEquals(map[3], read(0xE000));
        }
        // Ultimax: GAME low; the cartridge's ROMs at $8000 and $E000, I/O at $D000, $A000 open
        pla.cartridge.GAME = false;
        pla.cartridge.RomHi = new int[0x2000];
        pla.cartridge.RomHi[0] = 0x55;
        pla.memoryBank.changeMemConfig();
        pla.vicii.setByte(0x20, 3);
        assertEquals(0x55, read(0xE000));
        assertEquals(3, read(0xD020) & 15);
        pla.data = 0x77;
        // Nothing drives $A000 in Ultimax, so the read returns the value last left in data.
        assertEquals(0x77, read(0xA000));
        // Restores GAME and the normal port so later tests on the shared machine see BASIC, I/O
        // and KERNAL.
        pla.cartridge.GAME = true;
        pla.mos6510.output = 7;
        pla.memoryBank.changeMemConfig();
    }

    @Test
    void keyboardMatrixJoystickAndMouseReachCia1AndTheSid() {
        // DDRA $FF drives the rows; A sits in column 2 of row 1, so PB reads $FF with bit 2 low,
        // $FB.
        pla.cia1.setByte(2, 0xFF);
        pla.cia1.setByte(0, 0xFD); // select row 1: 3 W A 4 Z S E LSHIFT
        Started.key(z, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, true);
        assertEquals(0xFB, pla.cia1.getByte(1));
        pla.cia1.setByte(0, 0xFE);
        assertEquals(0xFF, pla.cia1.getByte(1));
        Started.key(z, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, false);
        // joystick 2 (numpad 8 up, right Ctrl fire) on PA
        pla.cia1.setByte(2, 0);
        Started.key(z, KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, true);
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, true);
        assertEquals(0xEE, pla.cia1.getByte(0));
        Started.key(z, KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD, false);
        Started.key(z, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, false);
        // the 1351's position reaches POTX/POTY while PA6 selects port 1
        pla.mouse.potx = 0x42;
        pla.mouse.poty = 0x84;
        // PA6 and PA7 become outputs and $40 raises PA6; mouse() then copies that port's pot
        // values into SID registers $19 and $1A.
        pla.cia1.setByte(2, 0xC0);
        pla.cia1.setByte(0, 0x40);
        pla.mouse();
        assertEquals(0x42, pla.sid_chip.getByte(0x19));
        assertEquals(0x84, pla.sid_chip.getByte(0x1A));
        // With PA7 raised instead, the 1351's values no longer show and POTX reads $FF.
        pla.cia1.setByte(0, 0x80);
        pla.mouse();
        assertEquals(0xFF, pla.sid_chip.getByte(0x19));
    }
}
