package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Magic_Desk extends Cartridge {

    public Magic_Desk(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() { // I/O-1
        // Only a write to $DE00 selects a bank; other I/O-1 addresses are ignored.
        if (memory.cpu.AB == 0xDE00) {
            // Bit 7 switches the ROM off (EXROM high), and the low six bits pick one of 64 banks.
            EXROM = (memory.data & 0x80) == 0x80;
            switch_bank(memory.data & 0x3F);
            memory.memoryBank.changeMemConfig();
        }
    }

    @Override
    public String getName() {
        return "Magic Desk, Domark, HES Australia";
    }

}
