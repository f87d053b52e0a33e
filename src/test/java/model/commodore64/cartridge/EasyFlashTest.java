/*
 * Runs a C64 with the test KERNAL from Crt and an EasyFlash image built by Crt, then checks screen
 * RAM, the cartridge label, a save-and-reload of the image, and the return to the KERNAL after
 * eject. A second test writes the two cartridge registers through the memory map and checks that a
 * reset reads them back as 0.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.commodore64.C64PLA;
import portal.Started;
import portal.Z64K;

class EasyFlashTest {

    @Test
    void theProgramFlashesAByteThatTheSavedImageKeepsAndEjectGoesBackToTheKernal(@TempDir Path dir) throws Exception {
        Z64K z = Started.machine("c64");
        C64PLA pla = (C64PLA) z.computer.pla;
        Crt.kernal(pla);
        // Ultimax from ROMH: program $42 at $8100, poll until it reads back, show it; then bank 1's
        // first byte beside it (its ROMH holds the same code, as the bank switch takes both chips)
        int[] code = {0xA9, 0xAA, 0x8D, 0x55, 0x85, 0xA9, 0x55, 0x8D, 0xAA, 0x82, 0xA9, 0xA0, 0x8D, 0x55, 0x85,
                0xA9, 0x42, 0x8D, 0x00, 0x81, 0xAD, 0x00, 0x81, 0xC9, 0x42, 0xD0, 0xF9, 0x8D, 0x00, 0x04, 0xA9,
                0x01, 0x8D, 0x00, 0xDE, 0xAD, 0x00, 0x80, 0x8D, 0x01, 0x04, 0x4C, 0x29, 0xE0};
        // Chip order matters: at() writes into the last chip added, so the reset vector lands in
        // bank 0's ROMH. Banks 0 and 1 of ROML are filled with 0xFF and 0x11, so a read at $8000
        // tells which bank is mapped.
        pla.crt.read(new Crt(32, true, false).chip(0, 0x8000, 0x2000, 0xFF).chip(1, 0x8000, 0x2000, 0x11)
                .chip(0, 0xE000, 0x2000, 0xEA, code).at(0x1FFC, 0x00, 0xE0).chip(1, 0xE000, 0x2000, 0xEA, code).bytes());
        Started.cycles(z, 300);
        assertEquals(0x42, pla.ram[0x400]);
        assertEquals(0x11, pla.ram[0x401]);
        // An empty task on the Swing thread waits for label updates already queued there, so the
        // text is read after them.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals("EasyFlash: TEST", pla.c64Cartridge.cartridgeUI.cartridgeInfo.getText());

        // what save_as writes, loaded again
        Path saved = dir.resolve("flashed.crt");
        pla.crt.write(saved.toString());
        pla.crt.read(Files.readAllBytes(saved));
        assertEquals(0x42, pla.memoryBank.getByte(0x8100));
        // 0xFF is bank 0's fill, so only the one programmed byte changed, and the reloaded image
        // maps bank 0 again (bank 1 would read 0x11).
        assertEquals(0xFF, pla.memoryBank.getByte(0x8101));

        pla.c64Cartridge.eject.execute();
        Started.cycles(z, 300);
        // 0x12 is what the test KERNAL writes when no CBM80 signature answers at $8004.
        assertEquals(0x12, pla.ram[0x400]);
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals("No cartridge", pla.c64Cartridge.cartridgeUI.cartridgeInfo.getText());
    }

    @Test
    void resetClearsTheBankAndModeRegisters() throws InterruptedException {
        Z64K z = Started.machine("c64");
        C64PLA pla = (C64PLA) z.computer.pla;
        pla.crt.read(new Crt(32, true, false).chip(0, 0xE000, 0x2000, 0xEA).bytes());
        Crt.w(pla, 0xDE00, 5);
        Crt.w(pla, 0xDE02, 0x87);
        pla.reset(false);
        assertEquals(0, Crt.r(pla, 0xDE00));
        assertEquals(0, Crt.r(pla, 0xDE02));
    }
}
