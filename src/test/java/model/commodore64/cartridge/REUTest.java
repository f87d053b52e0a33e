package model.commodore64.cartridge;

import static model.commodore64.cartridge.Crt.r;
import static model.commodore64.cartridge.Crt.w;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import model.commodore64.C64PLA;
import portal.Started;
import portal.Z64K;

/** The REU's four transfers of 16 bytes between C64 and REU memory, run by the machine's clock. */
class REUTest {
    private Z64K z;
    private C64PLA pla;

    /** Addresses and length as a program writes them after power-on, then the command. */
    private int transfer(int c64, int reu, int type) {
        // Reading the status clears the flags of the last transfer, so the value returned belongs
        // to this one.
        r(pla, 0xDF00);
        w(pla, 0xDF02, c64 & 0xFF);
        w(pla, 0xDF03, c64 >> 8);
        w(pla, 0xDF04, reu & 0xFF);
        w(pla, 0xDF05, reu >> 8);
        w(pla, 0xDF07, 16);
        w(pla, 0xDF08, 0);
        // Bit 7 starts the transfer, and bit 4 starts it now rather than on a write to $FF00; type
        // 0 is stash, 1 fetch, 2 swap, 3 verify.
        w(pla, 0xDF01, 0x90 | type);
        // While it transfers, the REU takes the CPU's place; 60 cycles cover 16 bytes and hand the
        // 6510 back.
        assertNotSame(pla.mos6510, pla.cpu);
        Started.cycles(z, 60);
        assertSame(pla.mos6510, pla.cpu);
        return r(pla, 0xDF00);
    }

    /** The machine with the slot's empty REU in, its CPU waiting in the stand-in KERNAL. */
    private REU_cartridge plugged() throws InterruptedException {
        z = Started.machine("c64");
        pla = (C64PLA) z.computer.pla;
        Crt.kernal(pla);
        pla.c64Cartridge.insertREU.execute();
        Started.cycles(z, 100);
        return (REU_cartridge) pla.cartridge;
    }

    @Test
    void stashFetchSwapAndVerifyMoveAndCompareMemory() throws InterruptedException {
        int[] reu = plugged().reu.get_bank(0);
        for (int i = 0; i < 16; i++) {
            pla.ram[0x1000 + i] = i + 1;
            pla.ram[0x3000 + i] = 0xA0 + i;
        }
        // end of block in the status, no verify error
        assertEquals(0x40, transfer(0x1000, 0x100, 0) & 0x60);
        assertEquals(0x40, transfer(0x1000, 0x100, 3) & 0x60);
        // Fetch copies the stashed bytes to $2000; swap then trades $3000 with REU $100.
        transfer(0x2000, 0x100, 1);
        transfer(0x3000, 0x100, 2);
        for (int i = 0; i < 16; i++) {
            assertEquals(i + 1, pla.ram[0x2000 + i]);
            assertEquals(i + 1, pla.ram[0x3000 + i]);
            assertEquals(0xA0 + i, reu[0x100 + i]);
        }
        // REU $100 on now holds $A0 and up, so verifying against $1000 sets the verify error bit
        // $20.
        assertEquals(0x20, transfer(0x1000, 0x100, 3) & 0x20);
    }

    @Test
    void aLoadedImageIsWholeAndItsSizeButtonKeepsIt() throws Exception {
        REU_cartridge cartridge = plugged();
        // 128 KB, in which offset $10000 is byte 0 of bank 1.
        byte[] image = new byte[128 << 10];
        image[0x10000] = 0x77;
        cartridge.reu.read(image);
        // a 128K REU decodes address bit 16 alone: its bank 3 is bank 1
        w(pla, 0xDF06, 3);
        // Fetches from REU address 0 of bank 3 into $2000.
        transfer(0x2000, 0, 1);
        assertEquals(0x77, pla.ram[0x2000]);

        image = new byte[16 << 20];
        image[0] = 0x42;
        cartridge.reu.read(image);
        // Clicking size8 must keep the loaded image rather than clear it.
        SwingUtilities.invokeAndWait(cartridge.size8::doClick);
        assertEquals(0x42, cartridge.reu.get_bank(0)[0]);
    }
}
