/*
 * Cartridge in which each read of the low ROM also chooses which bank is mapped as the high ROM.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Zaxxon extends Cartridge {

    public Zaxxon (C64PLA memory) {
        super(memory);
    }

    @Override
    public String getName() {
        return "Zaxxon, Super Zaxxon (SEGA)";
    }

    @Override
    protected boolean getDefaultEXROM() {
        return false; //main in 16k
    }

    @Override
    protected boolean getDefaultGAME() {
        return false; //main in 16k
    } 

    @Override
    public void readRomLo() {
        // Address bit 12 chooses the bank: $8000-$8FFF maps bank 0 and $9000-$9FFF maps bank 1.
        // Masking with 0x1fff means $9000 reads RomLo[0x1000].
        RomHi = memory.crt.getCartridgeBank((memory.cpu.AB & 0x9000) == 0x8000 ? 0 : 1, true);
        memory.data = RomLo[memory.cpu.AB & 0x1fff];
    }

}
