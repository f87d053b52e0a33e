package peripheral.cbm1571;

import common.Input;
import common.Command;
import common.IntegratedCircuit;
import common.Snapshot;

import media.FloppyDisk;

import mos.MOS6526;

import peripheral.SerialBus;
import peripheral.SerialDrive;

/**
 * The 1571: the 1541's processor, RAM and VIAs, with a CIA at $4000 whose serial port carries the
 * C128's fast serial on DATA (SP) and SRQ (CNT), a WD1770 at $2000 for MFM disks, a second head
 * for the back of double-sided disks and a 2 MHz mode. VIA1 port A: b1 fast serial direction (1 =
 * the drive sends), b2 side, b5 2 MHz. ROM: 32K at $8000.
 */
public class CBM1571 extends SerialDrive {
    final MOS6526 cia;
    final WD1770 wd;
    /** The track under the head, as the WD1770 sees it. */
    private final FloppyDisk head = new FloppyDisk(null);
    private boolean fastOut, fast;
    private int side, mfmByte, mfmCycles;

    public CBM1571(SerialBus bus, int device, int mask) {
        super(bus, device, mask, "dos1571.bin", 0x8000);
        cia = new MOS6526(cpu.IRQ, name + "CIA");
        cia.sp_out = new Command() {
            @Override
            public void execute() {
                lines();
            }
        };
        cia.cnt_out = new Command() {
            @Override
            public void execute() {
                srqOut();
            }
        };
        wd = new WD1770(pla.clock, head, new Input()) {
            @Override
            protected void stepPulse() {
                mechanism.step(direction ? 1 : -1);
            }
        };
        reset();
    }

    @Override
    protected int read(int a, boolean peek) {
        if (a >= 0x8000) return rom[a & 0x7fff];
        if ((a & 0x6000) == 0x4000) return cia.getByte(a & 15);
        if ((a & 0x6000) == 0x2000) return wd.getByte(a & 3);
        return readLow(a, peek);
    }

    @Override
    protected void write(int a, int data) {
        if (a >= 0x8000) return;
        if ((a & 0x6000) == 0x4000) cia.setByte(a & 15, data);
        else if ((a & 0x6000) == 0x2000) wd.setByte(a & 3, data);
        else writeLow(a, data);
    }

    @Override
    protected void portA(int pins) {
        fastOut = (pins & 2) != 0;
        fast = (pins & 0x20) != 0;
        side = pins >> 2 & 1;
        mechanism.disk.side(side);
        lines();
        srqOut();
    }

    /** Sending, the CIA's serial port drives DATA: a 0 bit pulls it low. */
    @Override
    protected boolean pullsData() {
        return fastOut && !cia.SP.trigger;
    }

    private void srqOut() {
        if (fastOut && !cia.CNT.trigger) bus.clrSRQ(mask);
        else bus.setSRQ(mask);
    }

    /** Receiving, SRQ clocks the bit on DATA into the CIA: DATA low is a 1 bit. */
    @Override
    protected void srq() {
        cia.SP.input(!bus.data());
        cia.CNT.input(bus.SRQIN.trigger);
    }

    @Override
    protected void halfCycle(boolean second) {
        if (second || fast) {
            cpuCycle();
            cia.clockCycle.execute();
        }
        if (second) disk();
    }

    @Override
    protected void cycle() {
        halfCycle(false);
        halfCycle(true);
    }

    /**
     * The disk at 1 MHz: GCR through the read/write circuit, or an MFM disk under the WD1770, a
     * byte every 32 us (250 kbit/s), with an index pulse each turn.
     */
    private void disk() {
        if (!mechanism.disk.mfm()) {
            mechanism.clockCycle.execute();
            return;
        }
        if (mechanism.motor && ++mfmCycles == 32) {
            mfmCycles = 0;
            mfmByte = (mfmByte + 1) % mechanism.disk.track.end_of_track;
            mechanism.disk.track.headOffset = mfmByte << 3;
            if (mfmByte == 0) wd.ip(true);
        }
        head.track = mechanism.disk.track;
        wd.track0(mechanism.halfTrack == 0);
        wd.clockCycle.execute();
        if (head.changed) {
            head.changed = false;
            mechanism.disk.changed = true;
        }
    }

    @Override
    public void insert(FloppyDisk disk) {
        super.insert(disk);
        disk.side(side);
    }

    @Override
    protected void reset() {
        super.reset();
        cia.reset();
        wd.reset();
        fastOut = fast = false;
        side = 0;
        mechanism.disk.side(0);
        lines();
        srqOut();
    }

    @Override
    public void registerSnapshot(Snapshot snapshot) {
        super.registerSnapshot(snapshot);
        register(snapshot, new IntegratedCircuit[]{cia}, new String[]{"CIA"});
    }
}
