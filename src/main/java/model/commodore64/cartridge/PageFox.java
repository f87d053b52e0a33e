/*
 * Emulates a cartridge with banked ROM and 32K of RAM, controlled by writes from $DE80 upward.
 * writeIO1 decodes the control byte into bank, chip and enable state, which CRTwrite, readRomLo
 * and readRomHi consult to route each access to ROM or to the ram array.
 */
package model.commodore64.cartridge;

import model.commodore64.C64PLA;

public class PageFox extends Cartridge {

    private final int[] ram = new int[0x8000];
    private boolean pagefox_enabled = false;
    private int chipselect = 0;
    private int bankselect = 0;
    private int value;

    public PageFox(C64PLA memory) {
        super(memory);
    }

    @Override
    public void writeIO1() { // I/O-1, from $DE80

        // Writes from $DE00 to $DE7F do nothing.
        if (memory.cpu.AB < 0xDE80) {
            return;
        }

        // For data $06, bankselect is 1, chipselect is 1 and bit 4 is clear, so the cartridge is
        // enabled and bank (1<<1|1)&3 = 3 is chosen.
        bankselect = (memory.data >> 1) & 1;
        chipselect = (memory.data >> 2) & 3;
        pagefox_enabled = ((memory.data & 0x10) == 0);

        // The &3 mask keeps only bit 0 of chipselect, so chips 2 and 3 pick the same banks as
        // chips 0 and 1.
        switch_bank((chipselect << 1 | bankselect) & 3);

        GAME = !pagefox_enabled;
        EXROM = !pagefox_enabled;
        memory.memoryBank.changeMemConfig();
    }

    @Override
    public void CRTwrite() {
        switch (chipselect) {
            case 0: // ROM (ROML + ROMH) (x2)
            case 1:
                memory.updateRAM();
                break;
            case 2: // RAM (2x8k)
                // bankselect picks a 16K half of ram. For example, AB $9123 with bankselect 1
                // gives index $1123 + $4000 = $5123.
                ram[(memory.cpu.AB & 0x3fff) + (bankselect << 14)] = memory.data;
                memory.updateRAM();
                break;
            case 3:
                break;
        }
    }

    @Override
    public void reset() {
        bankselect = 0;
        chipselect = 0;
        switch_bank(0);
    }

    @Override
    public String getName() {
        return "Pagefox";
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
    public void readRomLo() {
        switch (chipselect) {
            case 0:
            case 1: // ROM;
                // Thirteen address bits index one 8K chip window.
                memory.data = RomLo[memory.cpu.AB & 0x1FFF];
                break;
            case 2: // RAM
                memory.data = ram[(memory.cpu.AB & 0x3fff) + (bankselect << 14)];
                break;
            // Chip 3 leaves memory.data unchanged.
            case 3:
                break;
        }
    }

    @Override
    public void readRomHi() {
        switch (chipselect) {
            case 0:
            case 1: // ROM
                memory.data = RomHi[memory.cpu.AB & 0x1FFF];
                break;
            case 2: // RAM
                memory.data = ram[(memory.cpu.AB & 0x3fff) + (bankselect << 14)];
                break;
            case 3:
                break;
        }
    }

}
