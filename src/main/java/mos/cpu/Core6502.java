/*
 * Emulates a 6502 processor one clock cycle at a time. Each cycle is a ClockCycle object held in
 * clockCycle: a step updates registers, names the following step in clockCycle, then normally does
 * one bus access through dataBus.read() or write(), so a not-ready bus can freeze the CPU between
 * steps and later resume it from halt. The constructor fills the 256-entry opcodes table by
 * pairing an operation, chosen from Decode6502.codes, with an addressing-mode front end, chosen
 * from Decode6502.addressingModes. The fetch step dispatches opcodes[DL], the front end forms the
 * address, and the operation ends in fetch() or writeToBus(). Interrupt polls in checkIRQ and
 * checkIRQr swap the fetch handler for triggerInterrupt, so the next fetch pushes PC and P and
 * loads PC from a vector instead of running the opcode. The class also assembles single
 * instructions from text, disassembles, prints the opcode grid and state lines, and saves or
 * restores registers through snapshot.
 */
package mos.cpu;

import common.ConstantValue;
import common.Microprocessor;
import common.PLA;

/**
 * 6502 Micro Processor CPUs
 * <p>
 * Unusual and undocumented opcodes are implemented individually.
 */
public class Core6502 extends Microprocessor {

    /**
     * Runs after every field initializer of the class, so interrupt, nop, the shared operations
     * and both IndexRegister objects already exist when the loop reads them. For each opcode value
     * from 0 to 255, the first switch picks the operation from the mnemonic and the second wraps
     * it in an addressing-mode object stored in opcodes. The SEI/CLI restart hooks and the fetch
     * handler are installed only after the table is complete.
     */
    Core6502(PLA memory) {
        super(memory);
        // Both start on the interrupt steps; reset() later replaces clockCycle with the reset
        // steps, and halt holds the step a stopped CPU resumes from.
        clockCycle = halt = interrupt;
        // With getMask() returning 0xffff here, himask is 0xff00, so branch_1 compares only the
        // high (page) bytes of the old and new PC.
        himask = getMask() & 0xff00;// used to test branch crossed pages
        // Numbers each distinct mnemonic in the order its first opcode appears in the loop; the
        // numbers go into validopcodes at the end of each pass.
        int occounter = 0;
        for (int opcode = 0; opcode <= 255; opcode++) {
            CpuState instruction;
            switch (Decode6502.codes[opcode]) {
                case ADC:
                    instruction = adc;
                    break;
                case SBC:
                    instruction = sbc;
                    break;
                case STA:
                    instruction = sta;
                    break;
                case LDA:
                    instruction = lda;
                    break;
                case CMP:
                    instruction = cmp;
                    break;
                case STX:
                    instruction = X.store;
                    break;
                case STY:
                    instruction = Y.store;
                    break;
                case LDY:
                    instruction = Y.load;
                    break;
                case CPX:
                    instruction = X.compare;
                    break;
                case CPY:
                    instruction = Y.compare;
                    break;
                case AND:
                    instruction = and;
                    break;
                case ORA:
                    instruction = ora;
                    break;
                case EOR:
                    instruction = eor;
                    break;
                case ROL:
                    // The accumulator form is picked when the opcode's low nibble is 0xa, as in
                    // 0x2a; the other modes share the memory operation rol. Worked case: AC=0x80
                    // with C set gives 0x100 | 1 = 0x101, so C is set and AC becomes 0x01.
                    // setNZC's arguments are evaluated left to right, so the carry test sees the
                    // unmasked value before the assignment masks it.
                    instruction = (opcode & 0xf) == 0xa ? new CpuState() {
                        // ROL A
                        public void execute() {
                            AC = AC << 1;
                            AC = AC | (((P & 1)));
                            setNZC(AC > 255, AC = (AC & 0xff));
                            fetch();
                        }
                    } : rol;
                    break;
                case ROR:
                    instruction = (opcode & 0xf) == 0xa ? new CpuState() {
                        // ROR A
                        public void execute() {
                            // Carry goes into bit 8 so the right shift moves it into bit 7, and
                            // bit 0 is tested before the shift. Example: AC=0x01 with C set gives
                            // 0x101, carry out 1, and AC=0x80 with N set.
                            AC = AC | (((P & 1) << 8));
                            setNZC((AC & 1) == 1, AC = (AC >> 1));
                            fetch();
                        }
                    } : ror;
                    break;
                case INC:
                    instruction = inc;
                    break;
                case DEC:
                    instruction = dec;
                    break;
                case BIT:
                    instruction = bit;
                    break;
                case JMP:
                    // Opcode 0x4c gets a plain OPCODE6502 wrapper in the second switch, so the low
                    // operand byte is already in DL here. This step reads the high byte, and
                    // setPC_FETCH joins the two into PC, making a three-cycle jump.
                    if (opcode == 0x4c)
                        instruction = new CpuState() {
                            // JMP abs
                            public void execute() {
                                INCPC();// step1
                                SB = DL;// step2
                                clockCycle = setPC_FETCH;
                                checkIRQr();// step3
                            }
                        };
                    else
                        instruction = new CpuState() {
                            // JMP (abs)
                            public void execute() {
                                // The low operand byte waits in SB while the high byte is read.
                                // jmpi_1 then reads through the pointer and reuses rti_3 to read
                                // the target's high byte and jump via setPC_FETCH.
                                INCPC();// step1
                                SB = DL;// step2
                                clockCycle = jmpi_1;
                                dataBus.read();// step3
                            }

                            private final ClockCycle jmpi_1 = new CpuState() {
                                public void execute() {
                                    incrementPC();// step4
                                    AB = (DL << 8) | SB;// step5
                                    // rti_3 steps the pointer with incABL, which wraps inside the
                                    // page. For a pointer of 0x10FF, the low target byte comes
                                    // from 0x10FF and the high byte from 0x1000.
                                    clockCycle = rti_3; // interchangeable clockCycles
                                    dataBus.read();
                                }
                            };
                        };
                    break;
                case BRK:
                    instruction = new CpuState() {
                        // BRK step1
                        public void execute() {// fall through
                            // The implied-mode wrapper has already read the byte after BRK. Moving
                            // PC past it means the address pushed by the interrupt steps is the
                            // opcode address plus two. The pushed P carries bit 0x10 as P holds
                            // it; brk_2 and reset_2 set that bit after each push, while
                            // triggerInterrupt clears it before a hardware interrupt's push.
                            incrementPC();
                            interrupt.execute();
                        }
                    };
                    break;
                case ANE:
                    instruction = new CpuState() {
                        // ANE imm unofficial
                        public void execute() {
                            // Combines AC, X and the immediate byte into AC and sets only N and Z;
                            // C and V keep their values.
                            AC = ((AC | 0xee) & X.indexValue & DL);
                            setNZ(AC);
                            fetch();
                        }
                    };
                    break;
                case LDX:
                    instruction = X.load;
                    break;
                case BPL:
                    // mask is the status bit tested, matching flags(): 0x80 N, 0x40 V, 0x01 C,
                    // 0x02 Z. set=true branches when that bit is 1, and set=false branches when it
                    // is 0.
                    instruction = branch(false, 128);
                    break;
                case BMI:
                    instruction = branch(true, 128);
                    break;
                case BVC:
                    instruction = branch(false, 64);
                    break;
                case BVS:
                    instruction = branch(true, 64);
                    break;
                case BCC:
                    instruction = branch(false, 1);
                    break;
                case BCS:
                    instruction = branch(true, 1);
                    break;
                case BNE:
                    instruction = branch(false, 0x02);
                    break;
                case BEQ:
                    instruction = branch(true, 0x02);
                    break;
                case CLC:
                    instruction = new ClearFlag(0x01);
                    break;
                case SEC:
                    instruction = new SetFlag(0x01);
                    break;
                case CLD:
                    instruction = new ClearFlag(0x08);
                    break;
                case SED:
                    instruction = new SetFlag(0x08);
                    break;
                case CLI:
                    // Besides clearing I (0x04), CLI lets IRQ trigger again and raises it at once
                    // if any IRQ source is already pending in IRQ.flags.
                    instruction = new ClearFlag(0x04) {
                        public void execute() {
                            super.execute();
                            IRQ.allowTrigger = true;
                            IRQ.trigger = IRQ.flags != 0;
                        }
                    };
                    break;
                case SEI:
                    // Besides setting I, SEI drops any IRQ trigger already raised, so a following
                    // poll sees only an NMI request.
                    instruction = new SetFlag(0x04) {
                        public void execute() {
                            super.execute();
                            IRQ.allowTrigger = false;
                            IRQ.trigger = false;
                        }
                    };
                    break;
                case CLV:
                    instruction = new ClearFlag(0x40);
                    break;
                case DEY:
                    instruction = Y.decrement;
                    break;
                case TAY:
                    instruction = Y.transferIn;
                    break;
                case TAX:
                    instruction = X.transferIn;
                    break;
                case INY:
                    instruction = Y.increment;
                    break;
                case DEX:
                    instruction = X.decrement;
                    break;
                case INX:
                    instruction = X.increment;
                    break;
                case TYA:
                    instruction = Y.transferOut;
                    break;
                case TXA:
                    instruction = X.transferOut;
                    break;
                case TXS:
                    instruction = new CpuState() {
                        public void execute() {// NOTE doesn't set NZ
                            SP = X.indexValue;
                            fetch();
                        }
                    };
                    break;
                case TSX:
                    instruction = new CpuState() {
                        public void execute() {
                            setNZ(X.indexValue = SP);
                            fetch();
                        }
                    };
                    break;
                case PHA:
                    instruction = new CpuState() {
                        public void execute() {
                            // pushStack aims AB at 0x100|SP and lowers SP. writeToBus stores AC
                            // there and queues nop, so with the implied wrapper PHA takes three
                            // cycles.
                            pushStack();
                            DL = AC;
                            writeToBus();
                        }
                    };
                    break;
                case PLA:
                    instruction = new PullFromStack(lda);
                    break;
                case PHP:
                    instruction = new CpuState() {
                        public void execute() {
                            pushStack();
                            // Only the pushed copy gets bit 0x10; P itself is unchanged.
                            DL = P | 0x10;
                            writeToBus();
                        }
                    };
                    break;
                case PLP:
                    instruction = new PullFromStack(new CpuState() {
                        public void execute() {
                            byteFlag(DL);
                            fetch();
                        }
                    });
                    break;
                case RTI:
                    // ret() reads a dummy stack byte and then P. This step restores P and aims AB
                    // at the next slot for the low PC byte; rti_3 reads the high byte from the
                    // slot after it and jumps there without adding one.
                    instruction = ret(new CpuState() {
                        public void execute() {
                            byteFlag(DL);
                            pullStack();
                            clockCycle = rti_3; // interchangeable clockCycles
                            dataBus.read();
                        }
                    });
                    break;
                case RTS:
                    // Trace with SP=0xfd: the dummy read is at 0x1fd and the low byte at 0x1fe,
                    // which setSB keeps in SB. The high byte comes from 0x1ff via incABL, leaving
                    // SP at 0xff, and rts_3 then adds one to the pulled address.
                    instruction = ret(setSB(rts_3));
                    break;
                case JSR:
                    instruction = new CpuState() {
                        public void execute() {
                            SB = DL;// step2
                            // The low target byte waits in SB while AB is aimed at the stack top
                            // for a dummy read. PC moves to the high operand byte without changing
                            // AB, so jsr_1 and jsr_2 push the address of JSR's last byte, which
                            // rts_3 later steps past.
                            AB = 0x0100 | SP;
                            incrementPC();// step4
                            clockCycle = jsr_1; // interchangeable clockCycles
                            dataBus.read();// step5
                        }
                    };
                    break;
                case ALR:
                    instruction = new CpuState() {
                        // unofficial
                        public void execute() {
                            // AND with the immediate byte, then a logical right shift, with carry
                            // taking bit 0 of the AND result. Example: AC=0xff and DL=0x03 give
                            // 0x03, carry 1, AC=0x01.
                            AC = (AC & DL);
                            setNZC((AC & 1) == 1, AC = (AC >> 1));
                            fetch();
                        }
                    };
                    break;
                case ANC:
                    instruction = anc;
                    break;
                case ARR:
                    instruction = new CpuState() {
                        public void execute() {
//                            A:=((#i & A) >> 1) + (Carry << 7)
                            AC = (AC & DL);
                            DL = (DL & 0x11);
                            // The old carry goes into bit 8 of the AND result, so the shift in the
                            // ARR unit's setSB moves it into bit 7. ARR.execute therefore receives
                            // 0 as its carry in.
                            AC = (AC | (((P & 1)) << 8));
                            ARR.execute(0);
                            fetch();
                        }
                    };
                    break;
                case DCP:
                    instruction = dcp;
                    break;
                case ISB:
                    instruction = isb;
                    break;
                case LAS:
                    instruction = new CpuState() {
                        // unofficial
                        public void execute() {
                            // A,X,S:={adr}&S
                            setNZ(AC = (X.indexValue = (SP = (SP & DL))));
                            // The chain assigns from the right: SP becomes SP & DL first, then X
                            // and AC copy it. Example: SP=0xf0 and DL=0x3c put 0x30 in all three.
                            fetch();
                        }
                    };
                    break;
                case ASX:
                    instruction = asx;
                    break;
                case LSR:
                    instruction = (opcode & 0xf) == 0xa ? new CpuState() {
                        // LSR A
                        public void execute() {
                            setNZC((AC & 1) == 1, AC = (AC >> 1));
                            fetch();
                        }
                    } : lsr;
                    break;
                case LAX:
                    instruction = lax;
                    break;
                case ASL:
                    instruction = (opcode & 0xf) == 0xa ? new CpuState() {
                        // ASL A
                        public void execute() {
                            AC = (AC << 1);
                            setNZC(AC > 255, AC = (AC & 0xff));
                            fetch();
                        }
                    } : asl;
                    break;
                case SBX:
                    instruction = new CpuState() {
                        // illegalOpcodes
                        public void execute() {
                            // X:= (A & X) - #{imm}
                            // doesn't affect the V flag
                            X.indexValue = X.indexValue & AC;
                            X.indexValue = X.indexValue - DL;

                            // The sign of the unmasked difference gives the carry. Example:
                            // X=0x0f, AC=0xff, DL=0x10 gives -1, so C is cleared and X becomes
                            // 0xff; any result of 0 or more sets C.
                            setNZC(X.indexValue >= 0, X.indexValue = (X.indexValue & 0xff));
                            fetch();
                        }
                    };
                    break;
                case RLA:
                    instruction = rla;
                    break;
                case LXA:
                    instruction = new CpuState() {
                        // unofficial
                        public void execute() {
                            // X = A = ((A | 0xee) & imm)
                            AC = (AC | 0xee);
                            // The same value goes to AC and X and sets N and Z; C and V are
                            // untouched.
                            setNZ(X.indexValue = (AC = (AC & DL)));
                            fetch();
                        }
                    };
                    break;
                case SHA:
                    instruction = sha;
                    break;
                case LSE:
                    instruction = lse;
                    break;
                case SHX:
                    instruction = X.sh;
                    break;
                case SHY:
                    instruction = Y.sh;
                    break;
                case SHS:
                    instruction = new CpuState() {
                        public void execute() {
                            // SP takes AC & X before sh() masks the stored byte, so SP keeps the
                            // unmasked AND even when the written byte differs.
                            SP = (DL = (AC & X.indexValue));
                            sh(DL);
                        }
                    };
                    break;
                case RRA:
                    instruction = rra;
                    break;
                case ASO:
                    instruction = aso;
                    break;
                default:
                    instruction = nop;
                    break;
            }
            // The mode object sets the bus timing and forms the address. It keeps the chosen
            // operation as its instruction, which runs once the operand is in DL or the write
            // address is on AB.
            switch (Decode6502.addressingModes[opcode]) {
                case ABSOLUTE:
                    // 0x20 and 0x4c use the plain wrapper because their own steps read the second
                    // operand byte and move PC. Every other absolute opcode goes through
                    // Absolute's address cycles.
                    opcodes[opcode] = opcode == 0x20 || opcode == 0x4c ? new OPCODE6502(opcode, instruction) : new Absolute(opcode, instruction);
                    break;
                case ABSOLUTE_X:
                    opcodes[opcode] = X.absoluteIndexed(opcode, instruction, false);
                    break;
                case ABSOLUTE_Y:
                    opcodes[opcode] = Y.absoluteIndexed(opcode, instruction, false);
                    break;
                case IMPLIED:
                case RELATIVE:
                    opcodes[opcode] = new OPCODE6502(opcode, instruction) {
                        // two cycle opcodes
                        public void execute() {
                            // Second cycle: reads the byte after the opcode while polling
                            // interrupts. For implied opcodes this is a dummy read of the next
                            // opcode; for branches it is the offset, which branch() steps past.
                            INCPC();
                            clockCycle = this.instruction;
                            checkIRQr();
                        }
                    };
                    break;
                case IMMEDIATE:
                    opcodes[opcode] = new OPCODE6502(opcode, instruction) {
                        // step2
                        public void execute() {
                            INCPC();
                            clockCycle = this.instruction;
                            // PC moves past the operand after AB was set, so the read still
                            // fetches the operand into DL while the operation's fetch() starts at
                            // the next opcode.
                            incrementPC();// step3
                            checkIRQr();
                        }
                    };
                    break;
                case INDIRECT_INDEXED:
                    opcodes[opcode] = Y.absoluteIndexed(opcode, instruction, true);
                    break;
                case INDEXED_INDIRECT:
                    opcodes[opcode] = new IndexedIndirect(opcode, instruction);
                    break;
                case INDIRECT:
                    opcodes[opcode] = new OPCODE6502(opcode, instruction);
                    break;
                case HALT:
                    // clockCycle is not changed, so it stays on the fetch step while AB stays put.
                    // Each cycle therefore rereads the same address and dispatches that byte
                    // again, until reset() replaces clockCycle.
                    opcodes[opcode] = new OPCODE6502(opcode, hlt) {
                        public void execute() {// jam: keeps reading without advancing PC
                            dataBus.read();
                        }
                    };
                    break;
                case ZERO_PAGE:
                    opcodes[opcode] = new ZeroPage(opcode, instruction);
                    break;
                case ZERO_PAGE_X:
                    opcodes[opcode] = X.zeroPageIndexed(opcode, instruction);
                    break;
                case ZERO_PAGE_Y:
                    opcodes[opcode] = Y.zeroPageIndexed(opcode, instruction);
                    break;
                default:
                    opcodes[opcode] = new OPCODE6502(opcode, instruction);
                    break;
            }
            // validopcodes maps each mnemonic's text to its occounter number; later opcodes with
            // the same mnemonic leave the entry unchanged.
            if (!validopcodes.containsKey(Decode6502.codes[opcode].toString())) validopcodes.put(Decode6502.codes[opcode].toString(), occounter++);
        }
        opcodes[0x78].instruction.restart = opcodes[0x58].instruction.restart = new CpuStopped() {
            //stopping CPU interrupt triggered on final cycle needs clock restart
            public void execute() {
                halt.execute();
                clockCycle = nop;
                checkIRQ();
                irqchecked = false;
            }
        };

        // This is the normal opcode dispatcher. checkIRQ may replace it with triggerInterrupt, and
        // brk_3 puts it back.
        fetch = fetchinstruction;
    }

    /**
     * Step that the not-ready bus's read parks the CPU on.
     */
    private final ClockCycle cpuStop = new CpuStopped();

    /**
     * Hands DL to the memory bank as the byte to store. This path does not go through dataBus, so
     * the not-ready stop in getRDYFalse does not apply to writes.
     */
    protected void write() {
        memory.data = DL;
        memory.memoryBank.setByte();
    }

    private static final int resetvector = 0xfffc;
    private final int himask;
    /**
     * Address of the vector's low byte for the next interrupt sequence. reset() sets 0xfffc, an
     * NMI masks it with 0xfffa, and brk_3 ORs in 6 after reading, so 0xfffc becomes 0xfffe.
     */
    private int irqVector;
    /**
     * Set when an interrupt poll ended on a not-ready read, so that restart() runs checkIRQ once
     * the CPU resumes.
     */
    private boolean irqchecked = false;

    public void reset() {
        // for simple 6502 CPU reset sequence resembles the push interrupt sequence
        // and can be reused
        halt = interrupt;
        clockCycle.start();
        // standard reset sequence
        clockCycle = reset;
        // Reset steps do reads where interrupts write, so the stack bytes are left unchanged while
        // the vector at 0xfffc is used.
        irqVector = resetvector;
        irqchecked = false;
        // SP starts at 0, and each of the three reset steps lowers it through pushStack. The
        // sequence reads 0x100, 0x1ff and 0x1fe and ends with SP=0xfd.
        SP = 0;
        cpu_halt = false;
    }

    protected void updateirqs() {
        IRQ.update();
        NMI.update();
    }

    public final Interrupt IRQ = new Interrupt();
    public final Interrupt NMI = new Non_Maskable_Interrupt();

    public void enable() {
        IRQ.update_IRQ = NMI.update_IRQ = prepareIRQ;
        IRQ.allowTrigger = (P & 0x04) == 0;
        IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0;
    }

    /**
     * Sets the stack address before decrementing, wrapping inside page 1. SP=0x00 gives AB 0x0100
     * and leaves SP=0xff.
     */
    private void pushStack() {
        AB = (0x0100 | SP);
        SP = ((SP - 1) & 0xff);
    }

    /**
     * Aims AB at the current slot and then raises SP. Callers read that slot as a dummy and take
     * pulled bytes from the following slots, as ret() and PullFromStack do.
     */
    private void pullStack() {
        AB = (0x0100 | SP);
        SP = ((SP + 1) & 0xff);
    }

    /**
     * True when the CPU is on a fetch step whose handler reports an interrupt, as triggerInterrupt
     * does once a poll has installed it.
     */
    public boolean irqTriggered() {
//        Interrupt type dependant on level of interrupt at clockCycle of interrupt and fetched code execution
        return clockCycle.isFetchCycle() && fetch.triggersInterrupt();
    }

    /**
     * Installed as fetch by checkIRQ. On the fetch cycle it ignores the opcode just read and
     * starts the push steps instead, clearing bit 0x10 after the read so that brk_2 pushes P with
     * it clear.
     */
    final private FetchInstruction triggerInterrupt = new FetchInstruction() {
        public void execute() {
            clockCycle = interrupt;
            dataBus.read();// ensure halt
            P &= ~0x10;// push B = 0
        }

        public boolean triggersInterrupt() {
            return true;
        }
    };

    private void checkIRQ() {
        // Only swaps the fetch handler. The current instruction finishes, and the switch takes
        // effect at the next fetch step.
        if (IRQ.trigger || NMI.trigger)
            fetch = triggerInterrupt;
    }

    /**
     * Polls, then does the step's read. If that read found the bus not ready, the poll is marked
     * for restart() to repeat when the CPU resumes.
     */
    private void checkIRQr() {
        checkIRQ();
        dataBus.read();
        irqchecked = !dataBus.RDY;
    }

    /**
     * Clears N and Z (0x80 and 0x02 in flags()) and ORs in the Decode6502.nz entry for value.
     * Callers mask value to 8 bits before passing it.
     */
    private void setNZ(int value) {
        P = ((P & ~0x82) | Decode6502.nz[value]);
    }

    /**
     * (value - DL) & 0xff is the 8-bit difference used for N and Z, and C is set when value >= DL.
     * Example: value=0x10 and DL=0x20 give 0xf0, so N is set and C is clear.
     */
    private void compare(int value) {
        P = ((P & ~0x83) | Decode6502.nz[value - DL & 0xff]);
        if (value >= DL) P = (P | 0x01);
    }

    /**
     * Like setNZ, but also clears C (0x01) and sets it from carry.
     */
    private void setNZC(boolean carry, int value) {
        P = ((P & ~0x83) | Decode6502.nz[value]);
        if (carry) P = (P | 0x01);
    }

    private void byteFlag(int v) {
        P = P & 0x30;
        P = P | v;
        setIRQFlag((v & 0x04) == 0x04);
    }

    private void setIRQFlag(boolean set) {
        if (set) {
            P |= 0x04;
            IRQ.allowTrigger = IRQ.trigger = false;
        } else {
            P &= ~0x04;
            IRQ.allowTrigger = true;
            IRQ.trigger = IRQ.flags != 0;
        }
    }

    //registers
    private final IndexRegister X = new IndexRegister(), Y = new IndexRegister();
    /**
     * Kept in 0..255; operations mask after each arithmetic step.
     */
    private int SP, AC;// data

    /**
     * DL receives every byte read and holds the byte write() stores; P starts with bit 0x20 set.
     */
    int DL, P = 0x20;

    /**
     * SB holds a low address byte, or a branch offset, between steps. AD is the indexed address
     * with its high byte plus one; rdy and fix are set in AbsoluteIndexed.getAddress and read by
     * sh().
     */
    private int SB, AD;// address
    private boolean rdy, fix;

    /**
     * Polls interrupts, then writes and queues nop, so the cycle after a store or
     * read-modify-write operation is a fetch.
     */
    private void writeToBus() {
        checkIRQ();
        clockCycle = nop;
        write();
    }

    /**
     * Sync Cycle Fetch
     */
    private final FetchInstruction fetchinstruction = new FetchInstruction() {
        // opcodes array: useful for trace logging
        public void execute() {
            // DL holds the opcode that fetch() read, so its table entry runs on this cycle.
            opcodes[DL].execute();
        }
    };

    /**
     * Address mask of this core; himask keeps its high byte.
     */
    int getMask() {
        return 0xffff;
    }

    /**
     * Increments only the low byte of AB, so 0x01ff becomes 0x0100 and paired reads stay in one
     * page.
     */
    private void incABL() {
        AB = (AB & 0xff00) | (((AB + 1) & 0xff));
    }

    /**
     * Advances PC without touching AB, so the current read still uses the old address.
     */
    private void incrementPC() {
        PC = (PC + 1 & 0xffff);
    }

    /**
     * Puts PC on the address bus, records it as the instruction's address, queues the fetch
     * handler and reads the opcode into DL. A breakpoint set for that address is reported after
     * the read.
     */
    protected void fetch() {
        currentInstructionPC = AB = PC;// set fetch adr, for trace
        clockCycle = fetch;
        dataBus.read();
        if (memory.breakpoint[AB]) breakpoint();
    }

    /**
     * Advances PC and puts it on AB for the next read.
     */
    private void INCPC() {
        PC = (PC + 1 & 0xffff);
        AB = PC;
    }

    /**
     * Resume step for a stopped CPU: it returns to the saved step in halt and repeats the read. If
     * the bus is still not ready, that read parks the CPU again on the same step; otherwise a
     * deferred poll runs here.
     */
    protected ClockCycle restart() {
        // restart clock with fetch at first cycle
        return new CpuStopped() {
            public void execute() {
                clockCycle = halt;
                dataBus.read();// maintain halt
                if (irqchecked) {
                    // ready to check for irq
                    checkIRQ();
                    irqchecked = false;
                }
            }
        };
    }

    private final CpuState hlt = new CpuState();

    /**
     * Shared last step that fetches the next opcode. writeToBus, rts_3 and branch_1 queue it so
     * their following cycle is a fetch.
     */
    private final CpuState nop = new CpuState() {// simple opcodes

        public void execute() {
            fetch();
        }
    };

    //INTERRUPTS
    // Used for interrupts and the reset sequence as timing is the same
    // six cycles halt, set PC, fetch opcode
    private final ClockCycle reset = new CpuState() {

        // Same shape as the interrupt steps but with reads in place of writes, so SP moves by
        // three while stack memory is untouched.
        public void execute() {
            DL = (PC >> 8);
            pushStack();
            clockCycle = reset_1;
            dataBus.read();
        }

        private final ClockCycle reset_1 = new CpuState() {
            public void execute() {// low byte
                DL = (PC & 0xff);
                pushStack();
                clockCycle = reset_2;
                dataBus.read();
            }

            private final ClockCycle reset_2 = new CpuState() {
                public void execute() {
                    DL = P;
                    pushStack();
                    if (NMI.trigger) { // prioritise NMI
                        NMI.trigger = false;
                        irqVector = irqVector & 0xfffa;
                    }
                    clockCycle = brk_3; // interchangeable clockCycles
                    P |= 0x10;
                    dataBus.read();
                }
            };
        };
    };

    private final ClockCycle interrupt = new CpuState() {

        // Pushes PC high, PC low and P in three write cycles. It is entered from triggerInterrupt
        // and called directly by BRK.
        public void execute() {
            DL = (PC >> 8);
            pushStack();
            clockCycle = brk_1;
            write();
        }

        private final ClockCycle brk_1 = new CpuState() {
            public void execute() {// low byte
                DL = (PC & 0xff);
                pushStack();
                clockCycle = brk_2;
                write();
            }

            private final ClockCycle brk_2 = new CpuState() {
                public void execute() {
                    DL = P;
                    pushStack();
                    // NMI wins if it is pending when P is pushed. Masking with 0xfffa turns 0xfffe
                    // into 0xfffa, and clearing NMI.trigger makes it taken once.
                    if (NMI.trigger) { // prioritise NMI
                        NMI.trigger = false;
                        irqVector = irqVector & 0xfffa;
                    }
                    clockCycle = brk_3;
                    P |= 0x10;
                    write();
                }
            };
        };
    };

    private final ClockCycle brk_3 = new CpuState() {
        public void execute() {
            // Reads the vector's low byte. ORing with 6 turns 0xfffa or 0xfffc into 0xfffe for the
            // next sequence.
            AB = irqVector;
            irqVector = (irqVector | 0x0006);// select the vector's high byte
            clockCycle = brk_4;
            fetch = fetchinstruction;// restore fetch after fetching irqVector
            dataBus.read();// step4
        }
    };

    private final ClockCycle brk_4 = new CpuState() {

        public void execute() {
            SB = DL;// step5
            P |= 0x04;
            IRQ.allowTrigger = IRQ.trigger = false;// prevent IRQ while in IRQ vector
            incABL();
            clockCycle = setPC_FETCH;// step6
            dataBus.read();
        }
    };

    private final ClockCycle setPC_FETCH = new CpuState() {

        public void execute() {
            // Joins DL (high) and SB (low) into PC and fetches there. It is shared by JMP, JSR,
            // RTI, interrupts and reset.
            PC = ((DL << 8) | SB);
            fetch();
        }
    };

    //STACK
    private final ClockCycle jsr_1 = new CpuState() {

        public void execute() {
            // AB from pushStack equals the address of JSR's dummy stack read, so the high PC byte
            // is written where that read was.
            DL = (PC >> 8);
            pushStack();
            clockCycle = jsr_2;
            write();
        }

        private final ClockCycle jsr_2 = new CpuState() {

            public void execute() {
                DL = (PC & 0xff);// LO
                pushStack();
                clockCycle = jsr_3; // interchangeable clockCycles
                write();
            }

            private final ClockCycle jsr_3 = new CpuState() {
                public void execute() {
                    // The high target byte is read last, after both pushes, from the operand
                    // address PC still holds.
                    AB = PC;// step6
                    clockCycle = setPC_FETCH;// step7
                    checkIRQr();
                }
            };
        };
    };

    private final ClockCycle rts_3 = new CpuState() {
        public void execute() {
            // PC becomes the pulled address plus one and goes on AB for a dummy read, and nop then
            // fetches there, so RTS takes six cycles.
            PC = ((DL << 8) | SB);
            INCPC();
            clockCycle = nop;
            checkIRQr();
        }
    };

    private final ClockCycle rti_3 = new CpuState() {
        public void execute() {
            // Shared by RTI and JMP (abs): SB takes the low byte, and incABL reads the high byte
            // from the next address in the same page.
            SB = DL;
            incABL();
            clockCycle = setPC_FETCH;
            checkIRQr();
        }
    };

    private final CpuState sha = new CpuState() {
        public void execute() {
            sh(AC & X.indexValue);
        }
    };

    /**
     * address bus high byte must be made to match both data bus and the adl
     */
    private void sh(int data) {
        // In write mode this runs in the address cycle after setAB. When the index carried, the
        // address high byte is ANDed with data. The stored byte is data ANDed with the base high
        // byte plus one if RDY was high, else data unmasked. Example: base 0x12f0 with index 0x20
        // and data 0x12 turns AB 0x1310 into 0x1210 and writes 0x12 & 0x13 = 0x12.
        if (fix) AB = AB & ((data << 8) | 0x00ff);
        DL = data & (rdy ? AD >> 8 : 0xff);
        writeToBus();
    }

    // unofficial
    private final CpuState anc = new CpuState() {
        public void execute() {
//            A=A and #imm
//            C=bit7(RESULT)
//            N=bit7(RESULT)
//            Z=!RESULT
            setNZC((AC & DL & 0x80) == 128, AC = (AC & DL));
            fetch();
        }
    };

    private final CpuState bit = new CpuState() {
        public void execute() {
            // Clears N, V and Z. Z comes from AC & DL, while N and V copy bits 7 and 6 of the
            // memory byte; DL=0xc0 with AC=0x01 sets all three.
            P &= ~0xc2;
            if ((AC & DL) == 0) P |= 0x02;
            P |= DL & 0xc0;
            fetch();
        }
    };

    private final CpuState dec = new CpuState() {
        public void execute() {
            // DL=0x00 becomes -1, masked to 0xff with N set. In read-modify-write mode this write
            // follows the unchanged write made by rwm.
            DL--;
            setNZ(DL &= 0xff);
            writeToBus();
        }
    };

    private final CpuState inc = new CpuState() {
        public void execute() {
            DL++;
            setNZ(DL &= 0xff);
            writeToBus();
        }
    };

    private final CpuState ora = new CpuState() {
        public void execute() {
            setNZ(AC = (AC | DL));
            fetch();
        }
    };

    private final CpuState and = new CpuState() {
        public void execute() {
            setNZ(AC = (AC & DL));
            fetch();
        }
    };

    private final CpuState eor = new CpuState() {
        public void execute() {
            setNZ(AC = (AC ^ DL));
            fetch();
        }
    };

    private final CpuState sta = new CpuState() {
        public void execute() {
            DL = AC;
            writeToBus();
        }
    };

    private final CpuState lda = new CpuState() {
        public void execute() {
            setNZ(AC = DL);
            fetch();
        }
    };

    private final CpuState cmp = new CpuState() {
        public void execute() {
            compare(AC);
            fetch();
        }
    };

    private final CpuState asl = new CpuState() {
        public void execute() {
            // Bit 8 after the shift is the carry: DL=0x81 gives 0x102, so C is set and DL is 0x02.
            DL = (DL << 1);
            setNZC(DL > 255, DL &= 0xff);
            writeToBus();
        }
    };

    private final CpuState rol = new CpuState() {
        public void execute() {
            DL = (DL << 1);
            DL = (DL | (P & 1));
            setNZC(DL > 255, DL &= 0xff);
            writeToBus();
        }
    };

    private final CpuState lsr = new CpuState() {
        public void execute() {
            setNZC((DL & 1) == 1, DL >>= 1);
            writeToBus();
        }
    };

    private final CpuState ror = new CpuState() {
        public void execute() {
            DL = (DL | ((P & 1) << 8));
            setNZC((DL & 1) == 1, DL >>= 1);
            writeToBus();
        }
    };

    /**
     * ADC adds with s=1, and its carry limit is 0x100 & m = 0x100. SBC subtracts with s=-1 and
     * m=0, so its carry means the result stayed at 0 or above. base is the low-digit limit for
     * decimal mode: 9 for ADC and 0x0f for SBC.
     */
    private final ALU ADC = new ALU(0x09, 1, -1);
    private final ALU SBC = new ALU(0x0f, -1, 0);
    /**
     * Reuses the ALU pass but replaces the sum with AC shifted right. V comes from bit 5 of AC XOR
     * bit 6 of SB, moved to 0x40, and C from bit 6 of SB. In decimal mode the high-digit step uses
     * hb instead of SB.
     */
    private final ALU ARR = new ALU(0x05, 1, -1) {
        protected void setSB() {
            AC = AC >> 1;
            if (AC == 0) P = P | 0x02;
            SB = AC;
        }

        protected void fixlo() {
            SB = (SB & 0xf0) | ((SB + c0) & 0xf);
        }

        protected void setVC() {
            P = P | (((AC ^ (SB >> 1)) & 0x20) << 1);
            if ((SB & 0x40) == 0x40) P = P | 0x01;
            if ((P & 0x08) == 8) Dhi(hb);
        }
    };

    /**
     * Nibble-split adder shared by ADC, SBC and ARR. Low and high nibbles are summed separately so
     * decimal mode can adjust each digit; c0, c1 and c2 are the adjustments 6, 0x10 and 0x60,
     * signed by s.
     */
    class ALU {
        final int base;
        final int s;// sign
        final int m;// mask overflow bits
        final int c0;
        final int c1;
        final int c2;

        ALU(int base, int s, int m) {// s = 1 increment s = -1 additive inverse
            this.base = base;
            this.s = s;
            this.m = m;
            this.c0 = 0x06 * s;
            this.c1 = 0x10 * s;
            this.c2 = c0 << 4;
        }

        int lb, hb; // low byte high byte

        /**
         * Order matters: Z comes from the binary sum in setSB, N from bit 7 after the low-digit
         * step, then V, C and the high-digit step in setVC. AC takes the final low 8 bits. Binary
         * ADC example: AC=0x50, DL=0x50, C=0 gives 0xa0 with N and V set and C clear.
         */
        void execute(int carry) {
            P = (P & ~0xc3);
            // For SBC, the operand nibbles and the borrow are subtracted, so lb and hb can go
            // negative.
            lb = (AC & 0x0f) + ((DL & 0x0f) + carry) * s;
            hb = (AC & 0xf0) + (DL & 0xf0) * s;
            setSB();
            // Decimal low-digit step, taken when the low sum passes base. ADC example AC=0x09,
            // DL=0x01: lb=0x0a > 9, so SB becomes 0x10 | ((0x0a+6)&0xf) = 0x10.
            if ((P & 0x08) == 8 && (lb & 0x1f) > base) fixlo();
            // bit 7 only is valid for N flag
            P |= SB & 0x80;
            setVC();
            AC = SB & 0xff;
        }

        void setSB() {
            // Z is judged here on the binary sum, before any decimal step changes SB.
            SB = hb + lb;
            if ((SB & 0xff) == 0) P = P | 0x02;
        }

        void fixlo() {
            // + binds tighter than |. SBC example 0x10 - 0x01 with C set: lb=-1 and SB=0x0f, so
            // (0x10-0x10) | ((0x0f-6)&0xf) gives 0x09.
            SB = hb + c1 | ((SB + c0) & 0xf);
        }

        void Dhi(int value) {
            // High-digit step: when bits 4-8 of value exceed the shifted base, SB moves by 0x60
            // signed by s, and ADC also sets carry. ADC example 0x50+0x50: 0xa0 > 0x90, so
            // SB=0x100, C is set and AC=0x00. For SBC, a negative SB has bit 8 set in value &
            // 0x1f0 and is lowered by 0x60 with C untouched.
            if ((value & 0x01f0) > (base << 4)) {
                SB += c2;
                if (s == 1) P = P | 0x01;
            }
        }

        void setVC() {
            // v = ((AC^result)&(AC^DL^m))&0x80
            P = P | (((AC ^ SB) & (AC ^ DL ^ m) & 0x80) >> 1);
            // Carry is tested on the result before Dhi: ADC sets it at 0x100 or more, and SBC at 0
            // or more, meaning no borrow.
            if (SB >= (0x100 & m)) P = P | 0x01;
            if ((P & 0x08) == 8) Dhi(SB);
        }

    }

    private final CpuState adc = new CpuState() {

        public void execute() {
            // Carry in is P's bit 0x01; sbc passes its inverse as the borrow.
            ADC.execute(P & 0x01);
            fetch();
        }
    };

    private final CpuState sbc = new CpuState() { // inverted decimal adc

        public void execute() {
            // (1-c) is the same as ~P & 1
            SBC.execute(~P & 0x01);
            fetch();
        }
    };

    /**
     * Each instance owns its value and its own operation objects, so X.load and Y.load are
     * separate instances bound to X and Y.
     */
    private class IndexRegister {
        private int indexValue;

        final CpuState compare = new CpuState() {
            public void execute() {
                compare(indexValue);
                fetch();
            }
        };
        final CpuState transferIn = new CpuState() {
            public void execute() {
                setNZ(indexValue = AC);
                fetch();
            }
        };

        final CpuState transferOut = new CpuState() {
            public void execute() {
                setNZ(AC = indexValue);
                fetch();
            }
        };

        final CpuState increment = new CpuState() {

            public void execute() {
                indexValue++;
                setNZ(indexValue = (indexValue & 0xff));
                fetch();
            }
        };

        final CpuState decrement = new CpuState() {

            public void execute() {
                indexValue--;
                setNZ(indexValue = (indexValue & 0xff));
                fetch();
            }
        };

        final CpuState load = new CpuState() {
            public void execute() {
                setNZ(indexValue = DL);
                fetch();
            }
        };
        final CpuState store = new CpuState() {
            public void execute() {
                DL = indexValue;
                writeToBus();
            }
        };
        final CpuState sh = new CpuState() {
            public void execute() {
                sh(indexValue);
            }
        };

        /**
         * Used for abs,X, abs,Y and (zp),Y. getAddress forms the address without the carry first,
         * and setAB switches to the carried one when needed.
         */
        private class AbsoluteIndexed extends Absolute {
            AbsoluteIndexed(int value, CpuState instruction) {
                super(value, instruction);
            }

            ClockCycle modeStart() {
                return abs(rwMode());
            }

            ClockCycle rwMode() {
//                write and RMW modes always take the extra cycle,
//                read modes only when the page boundary is crossed
                final ClockCycle mode = getMode();
                // Both branches read at the uncarried address first. When fix is false, the
                // read-only branch goes straight to the operation with an interrupt poll, saving
                // the second address cycle.
                return rmw() > 0 ?
                        new CpuState() {
                            public void execute() {
                                getAddress();
                                clockCycle = mode;
                                dataBus.read();
                            }
                        }
                        : new CpuState() {
                    public void execute() {
                        getAddress();
                        if (fix) {
                            clockCycle = mode;
                            dataBus.read();
                        } else {
                            clockCycle = AbsoluteIndexed.this.instruction;
                            checkIRQr();
                        }
                    }
                };
            }

            protected void setAB() {
                // No PC step here, because abs() or zp() already moved PC past the operand.
                if (fix) AB = AD;
            }

            void getAddress() {
//                AL = AL + IX (LB)
                SB = SB + indexValue;// step4    (b only)
                // Example: base 0x12f0 with index 0x20 gives SB=0x110 and AB=0x1210 with the high
                // byte not yet carried. It also sets fix=true and AD=0x1310, which setAB switches
                // to on the next step.
                AB = ((DL << 8) | ((SB & 0xff)));// step5    (b only)
                fix = SB > 0xff;
                AD = (AB + 0x100) & 0xffff;
                // rdy records whether RDY was high on this address cycle. sh() then chooses between
                // AND-ing the stored value with the high byte plus one and storing it unmasked.
                rdy = dataBus.RDY;
            }
        }

        ZeroPage zeroPageIndexed(int value, CpuState instruction) {
            return new ZeroPage(value, instruction) {
                ClockCycle modeStart() {// zp,x & zp,y have same cycle length
                    return zp(getMode());
                }

                protected void setAB() {
                    // The index wraps inside page zero, so base 0xf0 with X=0x20 reads 0x10. zp()
                    // already stepped PC, so this setAB does not.
                    AB = ((AB + indexValue) & 0xff);
                }
            };
        }

        AbsoluteIndexed absoluteIndexed(int value, CpuState instruction, boolean indirect) {
            return indirect ? new AbsoluteIndexed(value, instruction) {
                ClockCycle modeStart() {
                    // (zp),Y: zp reads the pointer's low byte, and setSB keeps it and reads the
                    // high byte from the next page-zero address, so pointer 0xff wraps to 0x00.
                    // rwMode then adds Y as for abs,Y.
                    return zp(setSB(rwMode()));
                }
            } : new AbsoluteIndexed(value, instruction);
        }
    }

    /**
     * One letter per bit from 0x80 down, upper case when set, with bit 0x20 shown as 1 or 0.
     * Example: 0x24 gives nv1bdIzc.
     */
    private String flags(int flag) {
        String temp = "";
        temp += (flag & 0x80) == 0x80 ? "N" : "n";
        temp += (flag & 0x40) == 0x40 ? "V" : "v";
        temp += (flag & 0x20) == 0x20 ? "1" : "0";
        temp += (flag & 0x10) == 0x10 ? "B" : "b";
        temp += (flag & 0x08) == 8 ? "D" : "d";
        temp += (flag & 0x04) == 0x04 ? "I" : "i";
        temp += (flag & 0x02) == 0x02 ? "Z" : "z";
        temp += (flag & 0x01) == 0x01 ? "C" : "c";
        return temp;
    }

    /**
     * Assembles one instruction from text into args and validargs. The first three characters are
     * the mnemonic and the rest the operand. Opcodes with that mnemonic are tried in order, the
     * first whose operand() text matches wins, and readmode is 1 only while searching.
     */
    public void find(String f) {
        validargs = 0;
        if (f.length() >= 3) {
            readmode = 1;
            String mnemonic = f.substring(0, 3);
            if (f.length() > 3)
                f = f.substring(3);
            else
                f = "";
            for (int l = 0; l < 256; l++) {// find opcodes
                validargs = 0;
                if (Decode6502.codes[l].toString().equalsIgnoreCase(mnemonic)) {
                    String oc = operand(l);
                    // Every hex digit in the typed operand becomes 0 before the case-insensitive
                    // compare, so matching is by shape: $12,X and $FF,X give the same pattern.
                    if (oc.equalsIgnoreCase(f.replaceAll("[0-9a-fA-F]", "0"))) {
                        if (!f.equals("")) convert(f);
                        validargs++;
                        // When opcode 0x1a matches first, 0xea is stored instead.
                        if (l == 0x1a) l = 0xea;// alias
                        args[0] = l;
                        break;
                    }
                }
            }
            readmode = 0;
        }
    }

    private String label(int word) {
        return "$" + hex(4, word);
    }

    private void convert(String text) {
        int pos = 0;
        char c = text.charAt(pos++);
        // Skips to the first character that can start a value ($, %, digit, letter, '.', '<' or
        // '>'). The next loop collects up to a comma, ')', space, tab or the end.
        while ((pos < text.length() && (c != '$') && (c != '%') && (c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c >
                'Z') && (c != '.')) && c != '<' && c != '>')
            c = text.charAt(pos++);
        StringBuilder number = new StringBuilder();
        boolean valid = true;
        while (valid) {
            number.append(c);
            if (pos < text.length()) c = text.charAt(pos);// fix overrun
            if (!(pos < text.length() && c != ',' && c != ')' && c != ' ' && c != '\t')) valid = false;
            else pos++;
        }
        int dec = (ConstantValue.evaluate(number.toString()) & 0xffff);
        args[1] = (dec & 0xff);
        validargs++;
        // A second byte is stored when the value exceeds 0xff or is written as $ plus four
        // characters, so $0012 still yields two operand bytes (0x12, 0x00).
        if (dec > 0xff || (number.charAt(0) == '$' && number.length() == 5)) {
            args[2] = dec >> 8;// high byte
            validargs++;
        }
    }

    public String list() {
        return show_opcodes(opcodes, 7);
    }

    public String get_state_labels() {
        return "PC   A  X  Y  SP  NV-BDIZC  ";
    }

    public String get_state_values() {
        return " " + hex(4, PC) + " " + hex(2, AC) + " " + hex(2, X.indexValue) + " "
                + hex(2, Y.indexValue) + " " + hex(2, SP) + "  " + bool(8, P, 0) + "  ";
    }

    /**
     * Passes each register through snapshot with its byte width (4 for the clock tick, 2 for PC, 1
     * for the rest) and keeps the returned value.
     */
    public void snapshot() {
        memory.clock.tick = snapshot(4, memory.clock.tick);
        AC = snapshot(1, AC);
        X.indexValue = snapshot(1, X.indexValue);
        Y.indexValue = snapshot(1, Y.indexValue);
        SP = snapshot(1, SP);
        PC = snapshot(2, PC);
        P = snapshot(1, P);
        DL = snapshot(1, DL);
        if (module.snapshot_mode == 1) byteFlag(P);
    }

    public String get_disassemble() {
        // debug_data is cleared before the instruction is decoded and padded to 9 characters
        // afterwards.
        debug_data = "";// clear comment field
        String d = hex(4, debugPC) + ": ";
        String temp = disassembleCpuState(readByte());
        while (debug_data.length() < 9) debug_data += " ";
        d += debug_data + " " + temp;
        return d;
    }

    public String disassembleCpuState(int i) {
        StringBuilder temp = new StringBuilder(Decode6502.codes[i] + " " + operand(i));
        while (temp.length() < 11) temp.append(' ');
        return temp.toString();
    }

    private String operand(int i) {
        switch (Decode6502.addressingModes[i]) {
            case ABSOLUTE:
                return label(readWord());
            case ABSOLUTE_X:
                return label(readWord()) + ",X";
            case ABSOLUTE_Y:
                return label(readWord()) + ",Y";
            case INDIRECT:
                return "(" + label(readWord()) + ")";
            case INDEXED_INDIRECT:
                return "($" + hex(2, readByte()) + ",X)";
            case INDIRECT_INDEXED:
                return "($" + hex(2, readByte()) + "),Y";
            case IMMEDIATE:
                return "#$" + hex(2, readByte());
            case RELATIVE:
                // The offset is cast to byte for its sign, so 0xfe added to debugPC gives debugPC
                // - 2, masked to 16 bits.
                return "$" + hex(4, ((byte) readByte()) + debugPC & 0xffff);// disassemble jump address
            case ZERO_PAGE:
                return "$" + hex(2, readByte());
            case ZERO_PAGE_X:
                return "$" + hex(2, readByte()) + ",X";
            case ZERO_PAGE_Y:
                return "$" + hex(2, readByte()) + ",Y";
        }
        return "";
    }

    /**
     * Renders a 16 by 16 grid: a header of low-nibble digits, then for each high nibble one row of
     * mnemonics and one row of operand() texts. readmode is 1 only while the grid is built.
     */
    protected String show_opcodes(OPCODE[] opcodes, int cell_size) {
        readmode = 1;
        // With cell_size 7: (7+1)*16+4 = 132, giving a divider of 131 dashes and a newline.
        int divider_size = ((cell_size + 1) * 16) + 4;
        StringBuilder divider = new StringBuilder(divider_size);
        for (int i = 0; i < divider_size - 1; i++) divider.append('-');
        divider.append('\n');
        StringBuilder output = new StringBuilder(divider_size * 50 + 1);//allocate all at once
        output.append("\n  |");
        for (int i = 0; i < 16; i++)
            output.append(pad(cell_size, pad(cell_size >> 1, "") + hex(1, i)).toUpperCase()).append('|');
        for (int opcode = 0; opcode < opcodes.length; opcode++) {
            // A row pair is emitted when the opcode's low nibble reaches 0xf, covering opcode &
            // 0xf0 through opcode.
            if ((opcode & 0x00f) == 0x00f) {
                output.append("\n").append(divider).append(hex(1, (opcode >> 4) & 0xf).toUpperCase()).append(" |");
                for (int o = opcode & 0x00f0; o <= opcode; o++)
                    output.append(centred(cell_size, Decode6502.codes[o].toString())).append('|');
                output.append("\n  |");
                for (int o = opcode & 0x00f0; o <= opcode; o++)
                    output.append(centred(cell_size, operand(o))).append('|');
            }
        }
        output.append("\n").append(divider);
        readmode = 0;
        return output.toString();
    }

    private class Absolute extends ZeroPage {
        Absolute(int value, CpuState instruction) {
            super(value, instruction);
        }

        ClockCycle modeStart() {
            return abs(getMode());
        }

        CpuState abs(ClockCycle mode) {
            return new CpuState() {
                public void execute() {
                    // PC is stepped before the read, putting the high operand byte on AB, and
                    // again after it. PC thus reaches the next opcode while AB keeps the operand
                    // address.
                    INCPC();
                    SB = DL;
                    clockCycle = mode;
                    dataBus.read();
                    incrementPC();
                }
            };
        }

        /**
         * Joins the high byte just read with the low byte kept in SB into the access address.
         */
        protected void setAB() {
            AB = (DL << 8) | SB;
        }
    }

    private class IndexedIndirect extends Absolute {
        IndexedIndirect(int value, CpuState instruction) {
            super(value, instruction);
        }

        /**
         * (zp,X): zp reads the base address as a dummy, the added X wraps in page zero, setSB
         * reads the pointer's two bytes, and getMode accesses through Absolute.setAB.
         */
        ClockCycle modeStart() {
            final ClockCycle indexed = setSB(getMode());
//            (zp,x) has 2 clockCycles before its i/o r/w cycles begin;
            return zp(new CpuState() {
                public void execute() {
                    // Example: base 0xf0 with X=0x20 reads the pointer's low byte at 0x10, and
                    // setSB reads its high byte at 0x11.
                    AB = ((AB & 0xff00) | (((AB + X.indexValue) & 0xff)));// zp, x overflow correction
                    clockCycle = indexed;
                    dataBus.read();
                }
            });
        }
    }

    private class ZeroPage extends OPCODE6502 {
        /**
         * Initialised after the OPCODE constructor has set value and instruction but before any
         * subclass fields, so modeStart overrides must not read subclass fields.
         */
        final ClockCycle start = modeStart();

        ZeroPage(int value, CpuState instruction) {
            super(value, instruction);
        }

        ClockCycle modeStart() {
            return getMode();
        }

        public void execute() {
            // ZeroPage step1
            INCPC();
            clockCycle = start;
            dataBus.read();
        }

        void setAB() {
            incrementPC();// step2
            AB = DL;
        }

        /**
         * Worked on standard 6502 values: 0xad gives 0 (read); 0x8d gives 2 because 0x8d & 0xe4 is
         * 0x84 (write); 0xee gives 1 because its 0x6 bits are set and 0xee & 0xc0 is not 0x80
         * (read-modify-write).
         */
        int rmw() {// 0 read, 1 read-modify-write, 2 write
            return ((value & 0x6) != 0x6 && (value & 0x1b) != 0x1b && (value & 0x0f) != 0x03) || (value & 0xc0) == 0x80 ? (
                    (value & 0xe4) != 0x84 && value != 0x99 && value != 0x9b && (value & 0xed) != 0x81) ? 0 : 2 : 1;
        }

        ClockCycle getMode() {
            switch (rmw()) {
                case 0:
                    // Read: sets the address, queues the operation and reads the operand with an
                    // interrupt poll, so the operation finds it in DL on the next cycle.
                    return new CpuState() {
                        public void execute() {
                            setAB();
                            clockCycle = ZeroPage.this.instruction;
                            checkIRQr();
                        }
                    };
                case 1:
                    // Read-modify-write: reads the byte, rwm writes it back unchanged, then the
                    // operation modifies DL and writes it with writeToBus.
                    return new CpuState() {
                        public void execute() {
                            setAB();
                            clockCycle = rwm;
                            dataBus.read();// step1
                        }

                        private final ClockCycle rwm = new CpuState() {
                            public void execute() {
                                clockCycle = ZeroPage.this.instruction; // interchangeable clockCycles
                                write();
                            }
                        };
                    };
            }
            // Write: the operation runs in the address cycle itself, so its writeToBus stores on
            // this same cycle.
            return new CpuState() {
                public void execute() {// write: store in the address cycle
                    setAB();
                    ZeroPage.this.instruction.execute();
                }
            };
        }

        /**
         * Adds a cycle that moves PC past the operand and reads the page-zero address it names
         * before mode continues.
         */
        CpuState zp(final ClockCycle mode) {
            return new CpuState() {// one cycle to read the zero page address before r/w begins
                public void execute() {
                    incrementPC();
//                    step2
                    AB = DL;
                    clockCycle = mode;
                    dataBus.read();// step3
                }
            };
        }
    }

    /**
     * Clears the given P bits and fetches; the masks follow flags(), as 0x01 C, 0x04 I, 0x08 D and
     * 0x40 V.
     */
    private class ClearFlag extends CpuState {
        final int mask;

        ClearFlag(int mask) {
            this.mask = mask;
        }

        public void execute() {
            P = ((P & ~mask));
            fetch();
        }
    }

    private class SetFlag extends CpuState {
        final int mask;

        SetFlag(int mask) {
            this.mask = mask;
        }

        public void execute() {
            P = (P | mask);
            fetch();
        }
    }

    /**
     * Shared start of RTS and RTI: a dummy stack read, then the first pulled byte, which
     * instruction receives in DL on the following step.
     */
    private CpuState ret(final ClockCycle instruction) {
        return new CpuState() {
            public void execute() {
                pullStack();
                incrementPC();// step4
                clockCycle = rts_1; // interchangeable clockCycles
                dataBus.read();// step5
            }

            private final ClockCycle rts_1 = new CpuState() {
                public void execute() {
                    pullStack();// step6
                    clockCycle = instruction;
                    dataBus.read();// step7
                }
            };
        };
    }

    /**
     * Default front end: moves PC onto the byte after the opcode, reads it into DL and hands over
     * to instruction.
     */
    private class OPCODE6502 extends OPCODE {
        OPCODE6502(int value, CpuState instruction) {
            super(value, instruction);
        }

        public void execute() {
            INCPC();
            clockCycle = instruction;
            dataBus.read();
        }
    }

    /**
     * For PLA and PLP: pullStack reads the current slot as a dummy and raises SP, then pl_1 reads
     * the next slot, where SP now points. Example: SP=0xfc gives a dummy read at 0x1fc and the
     * value from 0x1fd, and SP ends at 0xfd.
     */
    private class PullFromStack extends CpuState {
        final ClockCycle pl_1;

        PullFromStack(final ClockCycle instruction) {
            pl_1 = new CpuState() {
                public void execute() {
                    incABL();
                    clockCycle = instruction;
                    checkIRQr();
                }
            };
        }

        public void execute() {
            pullStack();// step2
            clockCycle = pl_1; // interchangeable clockCycles
            dataBus.read();// step3
        }
    }

    /**
     * Keeps the byte just read, a pointer or stack low byte, in SB and reads the next address in
     * the same page, so next finds the high byte in DL.
     */
    private CpuState setSB(final ClockCycle next) {
        return new CpuState() {
            public void execute() {
                SB = DL;// step3
                incABL();
                clockCycle = next; // interchangeable clockCycles
                dataBus.read();// step4
            }
        };
    }

    private CpuState branch(boolean set, final int mask) {
        return new CpuState() {
            // fs is the value (P & mask) has when the branch is not taken: 0 for set=true, mask
            // for set=false.
            final int fs = set ? 0x00 : mask;

            public void execute() {
                // flag set or clear test
                incrementPC();
                // Not taken: the two-cycle wrapper already read the offset, so fetching now makes
                // two cycles. Taken: the offset goes to SB, and the next opcode is read as a dummy
                // before branch_1 adds it.
                if ((P & mask) == fs) {
                    fetch();
                } else {
                    SB = DL;// step3
                    AB = PC;
                    clockCycle = branch_1; // interchangeable clockCycles
                    dataBus.read();
                }
            }
        };
    }

    @Override
    public String disassemble() {
        debugPC = PC + 1 & 0xffff;
        return ": " + hex(4, PC) + ":" + (clockCycle.isFetchCycle() ? disassembleCpuState(DL) + "   " : "              ")
                + hex(4, AB) + " " + hex(2, DL) + "    "
                + hex(2, AC) + " " + hex(2, X.indexValue) + " "
                + hex(2, Y.indexValue) + " " + hex(2, SP) + " "
                + flags(P) + " ";
    }

    protected class DataBus6502 extends DataBus {
        DataBus6502(boolean RDY) {
            super(RDY);
        }

        /**
         * Ready bus: asks the memory bank for the byte and copies memory.data into DL.
         */
        public void read() {
            memory.memoryBank.getByte();
            DL = memory.data;
        }
    }

    protected DataBus getRDYTrue() {
        return new DataBus6502(true);
    }

    /**
     * Not-ready bus: instead of reading, it saves clockCycle in halt and parks the CPU on cpuStop.
     * Steps set clockCycle before calling dataBus.read(), so the saved value is the step that
     * should run after the read.
     */
    protected DataBus6502 getRDYFalse() {
        return new DataBus6502(false) {
            public void read() {
//                Remember where we are and stop the CPU
                halt = clockCycle;
                clockCycle = cpuStop;
            }
        };
    }

    private final ClockCycle branch_1 = new CpuState() { // step4

        public void execute() {
            // (byte) sign-extends the offset, so 0xfe moves PC back by 2. AB still holds the PC
            // from before the add, so the XOR with himask tests whether the high byte changed.
            PC += (byte) (SB);
            if (((PC ^ AB) & himask) == 0)// branch stays on the same page
                fetch();
            else {
                // Page crossed: PC is masked back into 16 bits, since the sum can pass below
                // 0x0000 or above 0xffff. One more cycle with an interrupt poll comes before nop
                // fetches, giving four cycles against three on the same page.
                PC = (PC & 0xffff);
                clockCycle = nop;
                checkIRQr();
            }
        }
    };

    // ILLEGAL OPCODES
    private final CpuState lse = new CpuState() {
        public void execute() {
            // 4f
            boolean carry = (DL & 1) == 1;
            // Carry is the bit shifted out of the memory byte, but N and Z come from the EOR
            // result in AC; the shifted byte is what gets written.
            DL = (DL >> 1);
            setNZC(carry, AC = (AC ^ DL));
            writeToBus();
        }
    };

    private final CpuState rra = new CpuState() {
        public void execute() {
            // Rotates the memory byte right through carry and feeds the bit shifted out into ADC
            // as its carry in. The rotated byte is written back while AC takes the sum.
            DL = (DL | (((P & 1)) << 8));
            int carry = DL & 1;
            DL = (DL >> 1);
            ADC.execute(carry);
            writeToBus();
        }
    };

    private final CpuState asx = new CpuState() {
        public void execute() {
            // 8f unofficial
//            {adr} = a&x
            DL = (AC & X.indexValue);
            writeToBus();
        }
    };

    private final CpuState aso = new CpuState() {
        public void execute() {
//            {adr}=ASL{adr}
//            A =A|{adr}
//            N=bit7(A)
            DL = (DL << 1);
            // DL is at most 0x1fe after the shift, so DL >> 8 is exactly the carry bit.
            P = (P & ~1);
            P = (P | (DL >> 8));
            DL = (DL & 0xff);
            setNZ(AC = (AC | DL));
            writeToBus();
        }
    };

    private final CpuState rla = new CpuState() {
        public void execute() {
//            {adr}={adr}rol A
//            A=a and {adr}
//            N=bit7(A)
//            Z=!a
            DL = (DL << 1);
            DL = (DL | ((P & 1)));
            P = (P & ~1);
            P = (P | (DL >> 8));
            DL = (DL & 0xff);
            setNZ(AC = (AC & DL));
            writeToBus();
        }
    };

    private final CpuState lax = new CpuState() {
        public void execute() {
            // b3
            setNZ(AC = (X.indexValue = DL));
            fetch();
        }
    };

    private final CpuState dcp = new CpuState() {
        public void execute() {
            // Decrements the memory byte, compares AC with the new value, and writes the
            // decremented byte.
            DL = (DL - 1);
            DL &= 0xff;
            compare(AC);
            writeToBus();
        }
    };
    private final CpuState isb = new CpuState() {
        public void execute() {
            // Increments the memory byte, subtracts the new value from AC with the borrow taken
            // from C, and writes the incremented byte.
            DL++;
            DL &= 0xff;
            SBC.execute(~P & 0x01);
            writeToBus();
        }
    };
}
