/*
 * Switches among up to 64 ROM banks on a write to $DE00, using the low six bits of the written
 * byte, and ignores other I/O-1 addresses.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Ocean_Type_1 extends Cartridge {

    public Ocean_Type_1(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() { // I/O-1
        if (memory.cpu.AB == 0xDE00) {
            switch_bank(memory.data & 0x3F);
        }
    }

    @Override
    public String getName() {
        return "Ocean Type 1";
    }

    /**
     * EXROM and GAME both start false, and no write here changes them.
     */
    @Override
    protected boolean getDefaultEXROM() {
        return false;
    }

    @Override
    protected boolean getDefaultGAME() {
        return false;
    }

}
