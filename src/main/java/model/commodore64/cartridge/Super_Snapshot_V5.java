/*
 * Freezer cartridge with banked ROM and 8 KB of on-board RAM, controlled by writes to I/O area 1
 * while the cartridge is enabled. switch_bank rebuilds the ROM views and maps the RAM in place of
 * the low ROM when ramSelected is set, so the control write updates that flag first. A control
 * write with bit 3 set disables the cartridge: ROM reads, I/O 1 reads and RAM writes stop until
 * reset. initfreeze asserts IRQ and NMI, and once the CPU takes the IRQ the interrupts are reset
 * and the ULTIMAX map is selected.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class Super_Snapshot_V5 extends Freezer_Cartridge {
    private final int[] ram;
    private boolean ramSelected, enabled;
    private int[] loRom;

    public Super_Snapshot_V5(final C64PLA memory) {
        super(memory);
        ram = new int[0x2000];
    }

    @Override
    public void readIO1() {
        if (enabled) {
            memory.data = loRom[memory.cpu.AB & 0x1FFF];
        }
    }

    @Override
    public int readIO1(final int addr) {
        return enabled ? loRom[memory.cpu.AB & 0x1FFF] : memory.data;
    }

    @Override
    public void writeIO1() {

        if (enabled) {
            enabled = (memory.data & 8) == 0;
            // Bank bit 0 comes from data bit 2 and bank bit 1 from data bit 4; e.g. 0x14 gives
            // (0x04 | 0x08) >> 2 = 3.
            final int bank = ((memory.data & 4) | ((memory.data & 0x30) >> 1)) >> 2 & 3;
            // A clear bit 1 sets both EXROM and ramSelected, and ramSelected is set before
            // switch_bank so RomLo points at the RAM.
            EXROM = (memory.data & 2) == 0;
            ramSelected = EXROM;
            GAME = (memory.data & 1) == 1;
            switch_bank(bank);
            memory.memoryBank.changeMemConfig();
        }
    }

    @Override
    protected boolean getDefaultEXROM() {
        return false;
    }

    @Override
    protected boolean getDefaultGAME() {
        return false;
    }

    @Override
    void switch_bank(final int b) {
        current_bank = b;
        loRom = memory.crt.getCartridgeBank(b, false);
        RomHi = memory.crt.getCartridgeBank(b, true);
        RomLo = ramSelected ? ram : loRom;
    }

    @Override
    public void CRTwrite() {
        if (ramSelected && enabled) {
            ram[memory.cpu.AB & 0x1FFF] = memory.data;
        } else {
            memory.updateRAM();
        }
    }

    /**
     * In the ULTIMAX map, writes the cartridge RAM does not take are dropped rather than passed to
     * C64 RAM.
     */
    @Override
    public void CRTwriteULTIMAX() {
        if (ramSelected && enabled) {
            ram[memory.cpu.AB & 0x1FFF] = memory.data;
        }
    }

    @Override
    public void readRomLo() {
        if (enabled) {
            memory.data = RomLo[memory.cpu.AB & 0x1FFF];
        }
    }

    @Override
    public void readRomHi() {
        if (enabled) {
            memory.data = RomHi[memory.cpu.AB & 0x1FFF];
        }
    }

    @Override
    public void reset() {
        enabled = true;
        ramSelected = false;
        switch_bank(0);
        // The on-board RAM is cleared on every reset.
        int i = 0;
        while (i < ram.length) {
            ram[i++] = 0;
        }
        reset_freeze();
        freeze = false;
    }

    @Override
    protected void initfreeze() {
        memory.cartridgeSetIRQ(false);
        memory.cartridgeSetNMI(false);
    }

    @Override
    protected void execfreeze() {
        if (memory.cpu.irqTriggered()) {
            freeze = false;
            reset_freeze();
            ULTIMAX();
        }
    }

    @Override
    void reset_freeze() {
        memory.resetCartridgeInterrupts();
    }

    @Override
    public String getName() {
        return "Super Snapshot V5";
    }

}
