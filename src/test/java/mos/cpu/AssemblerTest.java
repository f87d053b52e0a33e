/*
 * Checks the 6507 monitor's assembler on a board that is nothing but 64K of RAM. Each source line
 * is assembled at an address, the bytes written there are compared, and the disassembler's listing
 * of those bytes must give the line back in capitals. Branch targets become offsets from the
 * following instruction, and a line that matches no opcode returns an empty prompt and leaves
 * memory untouched.
 */
package mos.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;


/**
 * The monitor's assembler and disassembler over a plain 64K memory.
 */
class AssemblerTest {
    private final Core6502Test.Board pla = new Core6502Test.Board();
    /**
     * This is the same array the board's RAM uses, so bytes the assembler writes can be read
     * straight back.
     */
    private final int[] bytes = pla.ram;

    {
        // The board's memory bank reads cpu.AB, so a CPU is joined to the board before any test
        // runs.
        pla.cpu = new MOS6507(pla);
    }

    /** Assembles a line as the monitor's "a <pc> <line>" does; gives the next prompt. */
    private String assemble(int pc, String line) {
        // Splitting on whitespace gives "a", the hex address, then the mnemonic and operand
        // tokens. Only args[0] is filled, with the start address.
        String[] inst = ("a " + Integer.toHexString(pc) + " " + line).split("\\s+");
        int[] args = new int[inst.length - 1];
        args[0] = pc;
        return pla.cpu.assemble(inst, args);
    }

    private int[] at(int pc, int length) {
        return Arrays.copyOfRange(bytes, pc, pc + length);
    }

    @Test
    void everyAddressingModeAssemblesAndDisassemblesBack() {
        Object[][] cases = {
                {"lda #$01", new int[] {0xa9, 0x01}},
                {"lda $12", new int[] {0xa5, 0x12}},
                {"lda $12,x", new int[] {0xb5, 0x12}},
                {"ldx $12,y", new int[] {0xb6, 0x12}},
                {"lda $1234", new int[] {0xad, 0x34, 0x12}},
                {"lda $0012", new int[] {0xad, 0x12, 0x00}}, // four digits stay absolute
                {"lda $1234,x", new int[] {0xbd, 0x34, 0x12}},
                {"lda $1234,y", new int[] {0xb9, 0x34, 0x12}},
                {"lda ($12,x)", new int[] {0xa1, 0x12}},
                {"lda ($12),y", new int[] {0xb1, 0x12}},
                {"jmp ($1234)", new int[] {0x6c, 0x34, 0x12}},
                {"asl", new int[] {0x0a}},
                {"nop", new int[] {0xea}}, // not the undocumented 0x1a that comes first
        };
        for (Object[] c : cases) {
            String line = (String) c[0];
            int[] code = (int[]) c[1];
            // The prompt returned is the address after the code, so a two-byte instruction at
            // $1000 gives "a 1002 ".
            assertEquals(String.format("a %04x ", 0x1000 + code.length), assemble(0x1000, line), line);
            assertArrayEquals(code, at(0x1000, code.length), line);
            String listing = pla.cpu.disassemble(0x1000, 0x1000);
            // Column 17 is where the mnemonic starts. In "\n1010: d0 ee     BNE $1000", the
            // newline, the address and the byte columns take up characters 0 to 16.
            assertEquals(line.toUpperCase(), listing.substring(17).trim(), listing);
        }
    }

    @Test
    void branchesTakeTheirTargetAsAnOffsetFromTheNextInstruction() {
        // The instruction after the branch is at $1012, and $1000 − $1012 = −18, which is written
        // as $ee.
        assertEquals("a 1012 ", assemble(0x1010, "bne $1000"));
        // $1081 − $1002 = $7f, the furthest a branch can reach forward.
        assertEquals("a 1002 ", assemble(0x1000, "beq $1081"));
        // The offset wraps at 64K: $0002 − $fff2 gives $10.
        assertEquals("a fff2 ", assemble(0xfff0, "bcc $0002"));
        assertArrayEquals(new int[] {0xf0, 0x7f}, at(0x1000, 2));
        assertArrayEquals(new int[] {0xd0, 0xee}, at(0x1010, 2));
        assertArrayEquals(new int[] {0x90, 0x10}, at(0xfff0, 2));
        assertEquals("\n1010: d0 ee     BNE $1000", pla.cpu.disassemble(0x1010, 0x1010).stripTrailing());
        assertEquals("\nfff0: 90 10     BCC $0002", pla.cpu.disassemble(0xfff0, 0xfff0).stripTrailing());
        // a target is four hex digits, as the disassembler shows it
        assertEquals("", assemble(0x2000, "bne $10"));
    }

    @Test
    void aLineThatMatchesNoOpcodeWritesNothing() {
        for (String line : new String[] {"xyz", "lda", "sta #$01", "lda ($12)", "jmp $12,x", ""})
            assertEquals("", assemble(0x2000, line), line);
        // No line wrote anything, so the four bytes at $2000 are still all zero.
        assertArrayEquals(new int[4], at(0x2000, 4));
    }
}
