/*
 * Bank-switches the cartridge through a single register at $DF00 that can be locked, starting in
 * bank 0 with EXROM and GAME false.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Super_Games extends Cartridge {
    private boolean latch;

    public Super_Games(final C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO2() {
        // Writes count only at $DF00 and only until bit 3 latches the register; e.g. 0x0D picks
        // bank 1, sets EXROM and GAME, and every later write is ignored until reset clears the
        // latch.
        if (!latch && memory.cpu.AB == 0xDF00) {
            switch_bank(memory.data & 3);
            EXROM = GAME = (memory.data & 4) == 4;
            latch = (memory.data & 8) == 8;
            memory.memoryBank.changeMemConfig();
        }
    }

    @Override
    public void reset() {
        latch = false;
        switch_bank(0);
    }

    @Override
    public String getName() {
        return "Super Games";
    }

    @Override
    protected boolean getDefaultEXROM() {
        return false;
    }

    @Override
    protected boolean getDefaultGAME() {
        return false;
    }

}
