package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import model.commodore64.C64PLA;
import portal.Started;
import portal.Z64K;

class FreezeTest {

    @Test
    void theFreezeButtonStopsTheProgramInTheCartridgesCodeAndResetGivesTheKernalBack() throws Exception {
        Z64K z = Started.machine("c64");
        C64PLA pla = (C64PLA) z.computer.pla;
        Crt.kernal(pla);
        // Super Snapshot V5 in 16K mode; its ROMH, seen only in Ultimax, sends NMI to $E000: F on
        // the screen, then wait
        pla.crt.read(new Crt(20, false, false).chip(0, 0x8000, 0x2000, 0x10)
                .chip(0, 0xE000, 0x2000, 0xEA, 0xA9, 0x06, 0x8D, 0x00, 0x04, 0x4C, 0x05, 0xE0)
                .at(0x1FFA, 0x00, 0xE0).bytes());
        // ROML is filled with $10, so there is no CBM80 at $8004 and the KERNAL shows its marker,
        // $12.
        Started.cycles(z, 200);
        assertEquals(0x12, pla.ram[0x400]);
        // the button as a user presses it, with the machine running
        z.scheduler.start();
        SwingUtilities.invokeAndWait(() -> Started.find(pla.c64Cartridge.cartridgeUI.panel, JButton.class).stream()
                .filter(b -> b.getText().equals("Freeze")).findFirst().get().doClick());
        // Waits at most 500 times 10 ms for the freeze code's F.
        for (int i = 0; i < 500 && pla.ram[0x400] != 0x06; i++)
            Thread.sleep(10);
        assertTrue(z.scheduler.is_Running);
        // Stops the machine before its state is read, so nothing changes under the asserts.
        Started.hold(z);
        assertEquals(0x06, pla.ram[0x400]);
        // EXROM high and GAME low is Ultimax, where ROMH sits at $E000.
        assertTrue(pla.cartridge.EXROM && !pla.cartridge.GAME);
        // The PC is inside the freeze code's loop, between $E000 and $E00F.
        assertEquals(0xE000, pla.mos6510.PC & 0xFFF0);
        pla.reset(false);
        Started.cycles(z, 200);
        assertEquals(0x12, pla.ram[0x400]);
    }
}
