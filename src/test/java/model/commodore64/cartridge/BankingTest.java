/*
 * Checks how each cartridge type maps its banks after a generated .crt is loaded into the shared
 * C64: each table row builds eight banks, runs its actions as CPU writes, reads or clock advances,
 * then checks the EXROM and GAME lines and the bytes at $8000 and at $A000 or $E000. A read action
 * counts only for its effect on the cartridge, and T moves pla.clock.tick forward without running
 * the CPU. The Epyx test instead lets the machine run so the KERNAL starts the cartridge.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import model.commodore64.C64PLA;
import portal.Started;
import portal.Z64K;

/**
 * Each hardware type from a .crt of eight banks, ROML of bank b filled with $1b and ROMH with
 * $2b: after the CPU's writes (W), reads (R) and waits (T cycles), the lines give the mode and the
 * banks show at $8000 and at $A000 ($E000 in Ultimax).
 */
class BankingTest {
    private static Z64K z;
    private static C64PLA pla;

    @BeforeAll
    static void start() throws InterruptedException {
        z = Started.machine("c64");
        pla = (C64PLA) z.computer.pla;
    }

    @Test
    void theStandInKernalStartsEpyxFastLoadBeforeItsRomTimesOut() {
        // CBM80 at $8004; the code at $8009 puts Y on the screen and loops in the ROM, which stays on
        pla.crt.read(new Crt(10, false, true).chip(0, 0x8000, 0x2000, 0xFF, 0x09, 0x80, 0, 0, 0xC3, 0xC2, 0xCD,
                0x38, 0x30, 0xA9, 0x19, 0x8D, 0x00, 0x04, 0x4C, 0x0E, 0x80).bytes());
        // Long enough for the KERNAL to reach the CBM80 code; EXROM still false afterwards shows
        // the ROM stayed on.
        Started.cycles(z, 20000);
        assertEquals(0x19, pla.ram[0x400]);
        assertFalse(pla.cartridge.EXROM);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            0  | 0 | 1 | -                     | 8K      | 10 | -
            0  | 0 | 0 | -                     | 16K     | 10 | 20
            0  | 1 | 0 | -                     | Ultimax | 10 | 20
            4  | 0 | 1 | W DE00 00             | 16K     | 10 | 20
            4  | 0 | 1 | W DE00 00; R DE00    | 8K      | 10 | -
            5  | 0 | 0 | W DE00 03             | 16K     | 13 | 23
            8  | 0 | 0 | W DF00 02             | 16K     | 12 | 22
            8  | 0 | 0 | W DF00 09; W DF00 02  | 16K     | 11 | 21
            8  | 0 | 0 | W DF00 04             | off     | -  | -
            10 | 0 | 1 | T 100                 | 8K      | 10 | -
            10 | 0 | 1 | T 600; R 8000         | off     | -  | -
            10 | 0 | 1 | T 600; R 8000; W DE00 00 | 8K   | 10 | -
            17 | 0 | 1 | R DE05                | 8K      | 15 | -
            18 | 0 | 0 | R 9000                | 16K     | 10 | 21
            18 | 0 | 0 | R 9000; R 8000        | 16K     | 10 | 20
            19 | 0 | 1 | W DE00 03             | 8K      | 13 | -
            19 | 0 | 1 | W DE00 80             | off     | -  | -
            20 | 0 | 0 | W DE00 16             | 16K     | 13 | 23
            32 | 1 | 0 | W DE00 02             | Ultimax | 12 | 22
            32 | 1 | 0 | W DE02 07; W DE00 01  | 16K     | 11 | 21
            32 | 1 | 0 | W DE02 06             | 8K      | 10 | -
            32 | 1 | 0 | W DE02 04             | off     | -  | -
            53 | 0 | 0 | W DE80 02             | 16K     | 11 | 21
            53 | 0 | 0 | W DE80 08; W 8000 5A  | 16K     | 5A | -
            53 | 0 | 0 | W DE80 10             | off     | -  | -
            """)
    void eachTypeSwitchesItsBanksAndLines(int type, int exrom, int game, String actions, String mode, String lo, String hi) {
        Crt crt = new Crt(type, exrom == 1, game == 1);
        for (int b = 0; b < 8; b++)
            crt.chip(b, 0x8000, 0x2000, 0x10 + b).chip(b, 0xA000, 0x2000, 0x20 + b);
        pla.crt.read(crt.bytes());
        for (String action : actions.split(";")) {
            // Actions are separated by semicolons; each is a letter followed by hex fields split
            // on spaces.
            String[] a = action.trim().split(" ");
            switch (a[0]) {
                case "W" -> Crt.w(pla, hex(a[1]), hex(a[2]));
                case "R" -> Crt.r(pla, hex(a[1]));
                case "T" -> pla.clock.tick += Integer.parseInt(a[1]);
            }
        }
        Cartridge c = pla.cartridge;
        // EXROM and GAME are true when high: both high leaves the cartridge off, EXROM high with
        // GAME low is Ultimax, and EXROM low gives 8K with GAME high or 16K with GAME low.
        assertEquals(mode, c.EXROM ? c.GAME ? "off" : "Ultimax" : c.GAME ? "8K" : "16K");
        // In Ultimax ROMH shows at $E000 instead of $A000; a dash in lo or hi skips that check.
        if (!hi.equals("-")) assertEquals(hex(hi), Crt.r(pla, mode.equals("Ultimax") ? 0xE000 : 0xA000));
        if (!lo.equals("-")) assertEquals(hex(lo), Crt.r(pla, 0x8000));
    }

    private static int hex(String s) {
        return Integer.parseInt(s, 16);
    }
}
