package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import common.MemoryBank;
import common.PLA;
import mos.cpu.MOS6510;

/**
 * The stand-in Z80 on a small bus: memory through the PLA's map, ports through its I/O map.
 */
class Z80Test {
    /**
     * The full 64K, indexed directly by the address bus.
     */
    private final int[] ram = new int[0x10000];
    /** I/O writes as port << 8 | value. */
    private final List<Integer> out = new ArrayList<>();
    private final PLA pla = new PLA() {
        {
            memoryBank = new MemoryBank() {
                @Override
                public void getByte() {
                    data = ram[cpu.AB];
                }

                @Override
                public void setByte() {
                    ram[cpu.AB] = data;
                }

                @Override
                public int getByte(int address) {
                    return ram[address];
                }
            };
        }

        @Override
        public void iogetByte() {
            // An IN returns the port's high byte, so with BC = $3001 it returns $30.
            data = cpu.AB >> 8;
        }

        @Override
        public void iosetByte() {
            // For example, port $D505 and value $B1 are recorded as $D505B1.
            out.add(cpu.AB << 8 | data);
        }
    };
    private final MOS6510 m8502 = new MOS6510(pla);
    /**
     * The Z80 shares the 8502's IRQ and NMI lines.
     */
    private final Z80 z80 = new Z80(pla, m8502.IRQ, m8502.NMI);

    /**
     * Each call resets the Z80, so after the last load it starts again at 0. Code from earlier
     * calls stays in RAM.
     */
    private void load(int address, int... code) {
        for (int b : code) ram[address++] = b;
        pla.cpu = z80;
        z80.enable();
        z80.reset();
    }

    /** Cycles until the first I/O write, at most limit. */
    private int cyclesToOut(int limit) {
        // Counting from 1, the returned number includes the cycle that did the write.
        for (int c = 1; c <= limit; c++) {
            z80.clockCycle.execute();
            if (!out.isEmpty()) return c;
        }
        return -1;
    }

    @Test
    void startCodeStoresAndHandsOverThroughThePort() {
        load(0, 0xf3,               // DI
                0x3e, 0x42,         // LD A,$42
                0x32, 0x00, 0x20,   // LD ($2000),A
                0x01, 0x01, 0x30,   // LD BC,$3001
                0x02,               // LD (BC),A
                0xed, 0x78,         // IN A,(C)       A = $30 from the test port
                0x47,               // LD B,A
                0xc3, 0x20, 0x00);  // JP $0020
        load(0x20, 0x01, 0x05, 0xd5, // LD BC,$D505
                0x3e, 0xb1,         // LD A,$B1
                0xed, 0x79,         // OUT (C),A      the MMU's mode register: bit 0 gives the bus to the 8502
                0x18, 0xfe);        // JR $0027
        // the OUT runs on the first cycle after DI 4, LD 7, LD 13, LD 10, LD 7, IN 12, LD 4, JP 10, LD 10, LD 7
        assertEquals(85, cyclesToOut(200));
        assertEquals(List.of(0xd505b1), out);
        assertEquals(0x42, ram[0x2000]);
        assertEquals(0x42, ram[0x3001]);
        // JR $0027 jumps to itself, so PC stays at $27 however long the Z80 runs.
        for (int c = 0; c < 100; c++) z80.clockCycle.execute();
        assertEquals(0x27, z80.PC);
        assertEquals("0027: 18 fe     JR $0027", z80.disassemble(0x27, 0x27).trim());
    }

    @Test
    void sharedIrqIsTakenInMode1OnlyAfterEI() {
        load(0, 0x31, 0x00, 0x80,   // LD SP,$8000
                0xfb,               // EI
                0x00,               // NOP
                0x18, 0xfe);        // JR $0005
        m8502.IRQ.clearState(1);
        for (int c = 0; c < 19; c++) z80.clockCycle.execute();
        assertEquals(0x38, z80.PC);  // LD SP 10 cycles, EI 4 and the NOP 4 after it, then the interrupt
        // The push moved SP from $8000 to $7FFE, with the low byte at $7FFE. The return address
        // $0005 is the JR after the NOP, since EI lets the interrupt in only after the next
        // instruction.
        assertEquals(0x05, ram[0x7ffe]);
        load(0, 0x31, 0x00, 0x80, 0x76); // LD SP; HALT with interrupts off: no IRQ, stays
        for (int c = 0; c < 50; c++) z80.clockCycle.execute();
        // 3 is the HALT's own address: PC neither advances nor goes to $38, with the IRQ still in
        // the state set by the first part.
        assertEquals(3, z80.PC);
    }
}
