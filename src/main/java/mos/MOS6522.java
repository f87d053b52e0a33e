package mos;

import common.Input;
import common.IntegratedCircuit;

/**
 * SKELETON: the VIA (6522). Public surface agreed for the VIC-20 and the 1541; bodies to be written.
 */
public class MOS6522 extends IntegratedCircuit {

    /** Output latch and data direction of each port (mask: 1 = output). */
    public final common.IO PA = new common.IO(), PB = new common.IO();

    /**
     * @param interrupt the line the VIA's IRQ output pulls (clearState asserts, setState releases)
     * @param name name used in diagnostic output
     */
    public MOS6522(Input interrupt, String name) {
    }

    /** Levels the outside drives onto port A's pins (0xff = nothing pulls); read where DDR is 0. */
    protected int inputA() {
        return 0xff;
    }

    protected int inputB() {
        return 0xff;
    }

    /** Called after a write to ORA/DDRA with the pin levels: (output & ddr) | ~ddr. */
    protected void outputA(int pins) {
    }

    protected void outputB(int pins) {
    }

    /** Control line inputs (edge detected per PCR). */
    public void CA1(boolean level) {
    }

    public void CB1(boolean level) {
    }

    public void CA2(boolean level) {
    }

    public void CB2(boolean level) {
    }

    /** Control line outputs, called on each change. */
    protected void CA2out(boolean level) {
    }

    protected void CB2out(boolean level) {
    }

    /** Port B bit 6 input level, counted by timer 2 in pulse-counting mode. */
    public void PB6(boolean level) {
    }

    public int getByte(int register) {
        return 0;
    }

    /** A read without side effects, for the monitor. */
    public int peek(int register) {
        return 0;
    }

    public void setByte(int register, int value) {
    }
}
