package mos.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import common.MemoryBank;
import common.PLA;

/**
 * The 6502 rules every machine rests on, run through a MOS6507 joined to 64K of RAM as the Atari
 * joins its CPU. Programs start at $F000 from the reset vector; IRQ and BRK go to $F800, NMI to
 * $F900.
 */
class Core6502Test {

    /**
     * CPU bus reads and writes go through cpu.AB, so pla.cpu must be set before the first cycle.
     */
    static class Board extends PLA {
        final int[] ram = new int[0x10000];

        Board() {
            memoryBank = new MemoryBank() {
                public void getByte() {
                    data = ram[cpu.AB];
                }

                public void setByte() {
                    ram[cpu.AB] = data;
                }

                public int getByte(int address) {
                    return ram[address];
                }
            };
        }

        /** The monitor's assembler writes here. */
        @Override
        public void updateRAM(int address, int data) {
            ram[address] = data;
        }
    }

    private final Board pla = new Board();
    private final int[] ram = pla.ram;
    private MOS6507 cpu;

    private void poke(int address, int... bytes) {
        for (int b : bytes) ram[address++] = b;
    }

    /** Puts code at $F000, joins a new CPU and runs its reset sequence up to the first fetch. */
    private void load(int... code) {
        poke(0xF000, code);
        // Low byte first: NMI $F900, reset $F000, IRQ and BRK $F800.
        poke(0xFFFA, 0x00, 0xF9, 0x00, 0xF0, 0x00, 0xF8);
        pla.cpu = cpu = new MOS6507(pla);
        cpu.reset();
        step();
    }

    /** Runs to the next opcode fetch (one instruction or interrupt sequence); returns its cycles. */
    private int step() {
        int cycles = 0;
        do {
            cpu.clockCycle.execute();
            cycles++;
        } while (!cpu.clockCycle.isFetchCycle() && cycles < 20);
        return cycles;
    }

    /** Steps until the opcode at end is fetched; returns the cycles of each step. */
    private int[] run(int end) {
        List<Integer> cycles = new ArrayList<>();
        while (cpu.PC != end && cycles.size() < 50) cycles.add(step());
        return cycles.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A register from the state line: 1 A, 2 X, 4 SP. */
    private int reg(int column) {
        return Integer.parseInt(cpu.get_state_values().trim().split(" +")[column], 16);
    }

    /** A, X and the N V Z C flags (capital when set) once code has run from $F000 to its end. */
    private String result(int... code) {
        load(code);
        // Runs until the fetch of the byte after the code, so the last instruction is complete.
        run(0xF000 + code.length);
        String flags = "";
        // The N, V, Z and C bits of P.
        int[] masks = {0x80, 0x40, 0x02, 0x01};
        for (int i = 0; i < 4; i++) {
            char flag = "NVZC".charAt(i);
            flags += (cpu.P & masks[i]) != 0 ? flag : Character.toLowerCase(flag);
        }
        return String.format("%02x %02x %s", reg(1), reg(2), flags);
    }

    @Test
    void decimalAdcAndSbcCorrectDigitsAndCarry() {
        // SED, CLC/SEC, LDA #a, ADC/SBC #b
        assertEquals("10 00 nvzc", result(0xF8, 0x18, 0xA9, 0x09, 0x69, 0x01));
        // 58 + 46 + 1 = 105: A $05 with carry.
        assertEquals("05 00 NVzC", result(0xF8, 0x38, 0xA9, 0x58, 0x69, 0x46));
        // NMOS: Z follows the binary sum $9A, N the sum after the low digit fix
        assertEquals("00 00 NvzC", result(0xF8, 0x18, 0xA9, 0x99, 0x69, 0x01));
        assertEquals("27 00 nvzC", result(0xF8, 0x38, 0xA9, 0x40, 0xE9, 0x13));
        // 00 - 01 borrows: 99 with C clear.
        assertEquals("99 00 Nvzc", result(0xF8, 0x38, 0xA9, 0x00, 0xE9, 0x01));
        // With C clear, SBC takes one more: 32 - 02 - 1 = 29.
        assertEquals("29 00 nvzC", result(0xF8, 0x18, 0xA9, 0x32, 0xE9, 0x02));
    }

    @Test
    void flagsOfAdcSbcCmpAndBit() {
        // $50 + $50 = $A0: 80 + 80 leaves the signed range, so V and N are set.
        assertEquals("a0 00 NVzc", result(0x18, 0xA9, 0x50, 0x69, 0x50));
        // $FF + $00 + 1 = $100: A 0 with Z and C.
        assertEquals("00 00 nvZC", result(0x38, 0xA9, 0xFF, 0x69, 0x00));
        // $50 - $B0 is 80 - (-80) = 160, which overflows like the sum above.
        assertEquals("a0 00 NVzc", result(0x38, 0xA9, 0x50, 0xE9, 0xB0));
        // CMP leaves A and V alone
        assertEquals("40 00 nVZC", result(0xA9, 0x40, 0x69, 0x40, 0xA9, 0x40, 0xC9, 0x40));
        // $40 - $41 borrows: C clear, and the difference $FF sets N.
        assertEquals("40 00 Nvzc", result(0xA9, 0x40, 0xC9, 0x41));
        // BIT: N and V from memory, Z from A & memory
        poke(0x90, 0xC0, 0x01);
        // $3F & $C0 = 0 sets Z; N and V are bits 7 and 6 of $C0.
        assertEquals("3f 00 NVZc", result(0xA9, 0x3F, 0x24, 0x90));
        // The second BIT reads $0091 absolute: $41 & $01 is not zero, and $01 clears N and V.
        assertEquals("41 00 nvzc", result(0xA9, 0x41, 0x24, 0x90, 0x2C, 0x91, 0x00));
    }

    @Test
    void cycleCountsOfPageCrossingAndBranches() {
        // Pointers: $80 holds $10FF, $82 holds $1000; with Y = 2 they give $1101, which crosses,
        // and $1002.
        poke(0x80, 0xFF, 0x10, 0x00, 0x10);
        poke(0x1200, 0x42);
        // Offset 1 from $F0FF lands on $F100, a taken branch into another page.
        poke(0xF0FD, 0x90, 0x01); // BCC to $F100
        load(0xA2, 0x01, 0xA0, 0x02, // LDX #1, LDY #2
                0xBD, 0xFF, 0x10, // LDA $10FF,X crosses
                0xBD, 0x00, 0x10, // LDA $1000,X
                0x9D, 0x00, 0x10, // STA $1000,X
                0x9D, 0xFF, 0x10, // STA $10FF,X
                0xB1, 0x80, // LDA ($80),Y crosses
                0xB1, 0x82, // LDA ($82),Y
                0x91, 0x82, // STA ($82),Y
                0xDF, 0x00, 0x10, // DCP $1000,X
                0xBF, 0xFE, 0x11, // LAX $11FE,Y crosses
                0x18, 0xB0, 0x00, 0x90, 0x00, // CLC, BCS not taken, BCC taken
                0x4C, 0xFD, 0xF0); // JMP $F0FD
        // Stores and DCP take their extra cycle whether or not they cross; a taken branch adds
        // one, and one more into another page.
        assertArrayEquals(new int[] {2, 2, 5, 4, 5, 5, 6, 5, 6, 7, 5, 2, 2, 3, 3, 4}, run(0xF100));
        // LAX reads $11FE + 2 = $1200 into both A and X.
        assertEquals(0x42, reg(1));
        assertEquals(0x42, reg(2));
    }

    @Test
    void irqWaitsForClearIAndBrkPushesBSet() {
        load(0xEA, 0x58, 0xEA, 0xEA, 0x00, 0xFF, 0xEA); // NOP, CLI, NOP, NOP, BRK, NOP
        poke(0xF800, 0x40); // RTI
        assertEquals(0xF000, cpu.PC);
        assertEquals(0xFD, reg(4));
        assertEquals(0x04, cpu.P & 0x04);
        int irq = cpu.IRQ.getStateNumber();
        // From here the IRQ counts as held.
        cpu.IRQ.clearState(irq);
        // masked until CLI, then taken after the instruction following CLI
        assertArrayEquals(new int[] {2, 2, 2}, run(0xF003));
        assertEquals(7, step());
        assertEquals(0xF800, cpu.PC);
        assertArrayEquals(new int[] {0x00, 0x03, 0xF0}, new int[] {ram[0x1FB] & 0x14, ram[0x1FC], ram[0x1FD]});
        assertEquals(0x04, cpu.P & 0x04);
        // Released here; otherwise the RTI below would be followed by the IRQ again.
        cpu.IRQ.setState(irq);
        assertEquals(6, step());
        assertEquals(0xF003, cpu.PC);
        assertEquals(0, cpu.P & 0x04);
        assertArrayEquals(new int[] {2, 7}, run(0xF800));
        // BRK pushes B set, and its return address $F006 passes over the byte after BRK.
        assertArrayEquals(new int[] {0x10, 0x06, 0xF0}, new int[] {ram[0x1FB] & 0x10, ram[0x1FC], ram[0x1FD]});
        assertEquals(6, step());
        assertEquals(0xF006, cpu.PC);
    }

    @Test
    void nmiIsEdgeTriggeredAndWinsOverIrq() {
        load(0x58, 0xEA, 0xEA, 0xEA, 0xEA, 0xEA, 0xEA, 0xEA); // CLI, NOPs
        poke(0xF800, 0x40);
        poke(0xF900, 0x40);
        int irq = cpu.IRQ.getStateNumber(), nmi = cpu.NMI.getStateNumber();
        // Both lines are held at once.
        cpu.NMI.clearState(nmi);
        cpu.IRQ.clearState(irq);
        run(0xF002);
        assertEquals(7, step());
        assertEquals(0xF900, cpu.PC);
        assertEquals(0x00, ram[0x1FB] & 0x14);
        // RTI clears I again, so the IRQ still held follows at once
        assertArrayEquals(new int[] {6, 7}, new int[] {step(), step()});
        assertEquals(0xF800, cpu.PC);
        cpu.IRQ.setState(irq);
        // RTI from the IRQ handler, with IRQ now released.
        step();
        // NMI still held: no second one without a new edge
        assertArrayEquals(new int[] {2, 2}, run(0xF004));
        cpu.NMI.setState(nmi);
        // Releasing and holding NMI again makes a new edge.
        step();
        cpu.NMI.clearState(nmi);
        assertArrayEquals(new int[] {2, 2, 7}, run(0xF900));
    }

    @Test
    void undocumentedOpcodesGiveTheirKnownResults() {
        poke(0x80, 0x8F, 0x00, 0x41, 0x0F, 0x81, 0x03, 0x02, 0x80);
        assertEquals("8f 8f Nvzc", result(0xA7, 0x80)); // LAX $80
        // A & X = $F0 & $3C = $30 is stored; no flags change.
        assertEquals("f0 3c nvzc", result(0xA9, 0xF0, 0xA2, 0x3C, 0x87, 0x81)); // ASX $81
        assertEquals(0x30, ram[0x81]);
        // $41 is decremented to $40 and compared with A: equal, so Z and C.
        assertEquals("40 00 nvZC", result(0xA9, 0x40, 0xC7, 0x82)); // DCP $82
        assertEquals(0x40, ram[0x82]);
        // $0F becomes $10, then $20 - $10 = $10.
        assertEquals("10 00 nvzC", result(0x38, 0xA9, 0x20, 0xE7, 0x83)); // ISB $83
        assertEquals(0x10, ram[0x83]);
        // SBX ignores the carry in and sets it as CMP does
        assertEquals("f0 f0 Nvzc", result(0xA9, 0xF0, 0xA2, 0x3C, 0xCB, 0x40));
        // ($FF & $03) >> 1 = $01; the bit shifted out sets C.
        assertEquals("01 00 nvzC", result(0xA9, 0xFF, 0x4B, 0x03)); // ALR #$03
        // $80 & $FF = $80, and C copies N.
        assertEquals("80 00 NvzC", result(0xA9, 0x80, 0x0B, 0xFF)); // ANC #$FF
        // ($80 & $80) rotated right with C clear gives $40; C is bit 6, V is bit 6 xor bit 5.
        assertEquals("40 00 nVzC", result(0xA9, 0x80, 0x6B, 0x80)); // ARR #$80
        // $81 << 1 = $02 with C set; A = $01 | $02 = $03.
        assertEquals("03 00 nvzC", result(0xA9, 0x01, 0x07, 0x84)); // ASO $84
        assertEquals(0x02, ram[0x84]);
        // $03 >> 1 = $01 with C set; A = $FF ^ $01 = $FE.
        assertEquals("fe 00 NvzC", result(0xA9, 0xFF, 0x47, 0x85)); // LSE $85
        assertEquals(0x01, ram[0x85]);
        // $02 rotated right with C set is $81 with C clear; $01 + $81 = $82.
        assertEquals("82 00 Nvzc", result(0x38, 0xA9, 0x01, 0x67, 0x86)); // RRA $86
        assertEquals(0x81, ram[0x86]);
        // $80 rotated left with C set is $01 with C set; $FF & $01 = $01.
        assertEquals("01 00 nvzC", result(0x38, 0xA9, 0xFF, 0x27, 0x87)); // RLA $87
        assertEquals(0x01, ram[0x87]);
        // RLA follows SEC at $F000 and LDA #$FF at $F001.
        assertTrue(cpu.disassemble(0xF003, 0xF003).contains("RLA $87"));
    }

    @Test
    void undocumentedNopsSkipTheirOperandsAndJamLocks() {
        load(0xA2, 0x01, // LDX #1
                0x04, 0x10, 0x14, 0x10, // NOP $10, NOP $10,X
                0x0C, 0x00, 0x10, 0x1C, 0xFF, 0x10, // NOP $1000, NOP $10FF,X
                0x80, 0x55, 0x1A, 0x02); // NOP #$55, NOP, JAM
        // The skipped operand costs the matching read mode: zero page 3, zero page,X 4, absolute
        // 4, absolute,X crossing to $1100 5.
        assertArrayEquals(new int[] {2, 3, 4, 4, 5, 2, 2}, run(0xF00F));
        // JAM at $F00F never reaches $F010; this run ends at its step cap.
        run(0xF010);
        assertEquals(0xF00F, cpu.PC);
    }
}
