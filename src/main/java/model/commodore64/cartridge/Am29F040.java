package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64PLA;

/**
 * A 512K flash chip of 64 banks of 8K; the cartridge's bank register drives its upper address
 * lines. Writes are commands: two unlock cycles (AA to $555, 55 to $2AA, only the low 11 address
 * bits decode) and a command byte to $555: A0 programs the next byte written, 80 and a second
 * unlock erase the chip (10) or the 64K sector written to (30), 90 shows the chip's IDs, F0 goes
 * back to reading. The banks live in the loaded CRT image, so what is flashed is saved with it.
 */
class Am29F040 {
    // rough data sheet times in C64 cycles: a byte program, a sector and the whole chip erase
    private static final int PROGRAM_TIME = 8, SECTOR_TIME = 985_248, CHIP_TIME = 8 * SECTOR_TIME;

    /**
     * Every command starts with the same two unlock writes, so ERASE needs its own pair of unlock
     * states.
     */
    private enum State { READ, UNLOCKED1, UNLOCKED2, PROGRAM, ERASE, ERASE_UNLOCKED1, ERASE_UNLOCKED2, AUTOSELECT }

    /** Banks holding data, the ones a saved image carries. */
    boolean[] notErased = new boolean[64];
    private final boolean hi;
    private final C64PLA memory;
    private State state = State.READ;
    private int bank, busyUntil, status;

    /** The chip at baseAddress ($8000 ROML, $E000 ROMH); only the low 13 address bits reach it. */
    Am29F040(int baseAddress, boolean hi, C64PLA memory) {
        this.hi = hi;
        this.memory = memory;
        // Banks present in the loaded image count as holding data.
        for (int i = 0; i < 64; i++)
            notErased[i] = memory.crt.bankExists(i, hi);
    }

    /** Selects the chip's bank, as the cartridge's bank register does, and gives its array. */
    int[] getCartridgeBank(int bank) {
        // The bank is kept, so later reads and command writes address the selected bank.
        this.bank = bank;
        return memory.crt.getUniqueCartridgeBank(bank, hi);
    }

    private boolean busy() {
        // The difference, not tick < busyUntil, keeps the test correct when the int tick wraps
        // around.
        return memory.clock.tick - busyUntil < 0;
    }

    /** While an embedded program or erase runs, every read gives status with DQ6 toggling. */
    int read() {
        int a = memory.cpu.AB & 0x1fff;
        // DQ6 flips on every read while busy. A program of 0x00 leaves status 0x80, so reads give
        // 0xC0, 0x80, 0xC0, and so on.
        if (busy()) return status ^= 0x40;
        // In autoselect, addresses 0 and 1 give the IDs and every other address reads 0.
        if (state == State.AUTOSELECT) return a == 0 ? 0x01 : a == 1 ? 0xA4 : 0x00;
        return memory.crt.getUniqueCartridgeBank(bank, hi)[a];
    }

    void execute() {
        // Writes during a program or erase are ignored, F0 included.
        if (busy()) return;
        // With only 11 bits decoded, a write to $8D55 matches $555, since $8D55 & $7FF = $555.
        int a = memory.cpu.AB & 0x7ff, d = memory.data;
        state = switch (state) {
            // F0 leaves autoselect. In READ and AUTOSELECT, any other write that is not an unlock
            // leaves the state as it is.
            case READ, AUTOSELECT -> d == 0xAA && a == 0x555 ? State.UNLOCKED1 : d == 0xF0 ? State.READ : state;
            // A wrong second unlock write drops back to READ.
            case UNLOCKED1 -> d == 0x55 && a == 0x2AA ? State.UNLOCKED2 : State.READ;
            case UNLOCKED2 -> a != 0x555 ? State.READ : switch (d) {
                case 0xA0 -> State.PROGRAM;
                case 0x80 -> State.ERASE;
                case 0x90 -> State.AUTOSELECT;
                default -> State.READ;
            };
            case PROGRAM -> {
                // programming only clears bits; DQ7 reads inverted until it is done
                int[] array = memory.crt.getUniqueCartridgeBank(bank, hi);
                // Programming over data that is not erased ANDs the two, e.g. 0xF0 & 0x3C = 0x30.
                array[memory.cpu.AB & 0x1fff] &= d;
                notErased[bank] = true;
                // Until the program time ends, reads show bit 7 of the written byte inverted.
                start(PROGRAM_TIME, ~d & 0x80);
                yield State.READ;
            }
            case ERASE -> d == 0xAA && a == 0x555 ? State.ERASE_UNLOCKED1 : State.READ;
            case ERASE_UNLOCKED1 -> d == 0x55 && a == 0x2AA ? State.ERASE_UNLOCKED2 : State.READ;
            case ERASE_UNLOCKED2 -> {
                if (d == 0x10 && a == 0x555) erase(0, 64, CHIP_TIME);
                else if (d == 0x30) erase(bank & ~7, 8, SECTOR_TIME);
                yield State.READ;
            }
        };
    }

    private void erase(int first, int banks, int time) {
        for (int b = first; b < first + banks; b++) {
            Arrays.fill(memory.crt.getUniqueCartridgeBank(b, hi), 0xFF);
            notErased[b] = false;
        }
        // DQ7 reads 0 and DQ3 1 while an erase runs
        start(time, 0x08);
    }

    private void start(int cycles, int status) {
        this.status = status;
        busyUntil = memory.clock.tick + cycles;
    }
}
