package peripheral;

import common.Input;
import common.IntegratedCircuit;
import common.MasterClock;

import ui.DriveSelector;

/**
 * SKELETON: the serial bus. Open-collector lines, each pulled low by any device's mask.
 */
public class SerialBus extends IntegratedCircuit {
    /** Line levels as inputs: trigger is true while the line is high (released by every device). */
    public final Input DATA = new Input(), SRQIN = new Input();
    /** ATN level: true while high (released). */
    public boolean ATN = true;
    public final FloppyDrive[] fd_drive;
    public final DriveSelector driveSelector;

    public SerialBus(MasterClock clock, DriveSelector driveSelector) {
        this.driveSelector = driveSelector;
        fd_drive = new FloppyDrive[]{new FloppyDrive()};
        clockCycle = new ClockCycle();
    }

    /** A new bit for one device's pulls. */
    public int getDeviceMask() {
        return 0;
    }

    public void setCLK(int mask) {
    }

    public void clrCLK(int mask) {
    }

    public void setDATA(int mask) {
    }

    public void clrDATA(int mask) {
    }

    public void setSRQ(int mask) {
    }

    public void clrSRQ(int mask) {
    }

    /** The computer's ATN output changed (ATN holds the new level). */
    public void atnChanged() {
    }

    /** Line levels, true while high. */
    public boolean clk() {
        return true;
    }

    public boolean data() {
        return true;
    }

    public void updateDrives() {
    }

    public void updateDisk() {
    }

    public void close() {
    }
}
