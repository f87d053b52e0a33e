package mos.videochip;

import common.MasterClock;
import common.SoundChip;
import common.VideoChip;

/**
 * SKELETON: the VIC (6561, PAL) of the VIC-20, with its sound generator as audio.
 */
public class MOS6561 extends VideoChip {

    public SoundChip audio;

    public MOS6561(MasterClock clock) {
        super(clock);
    }

    /** The byte at the VIC's 14-bit address; the machine maps it onto its memory. */
    protected int fetch(int address) {
        return 0;
    }

    /** The colour nibble the VIC reads beside the screen byte at the VIC's 14-bit address. */
    protected int fetchColor(int address) {
        return 0;
    }

    public int getByte(int register) {
        return 0;
    }

    public void setByte(int register, int value) {
    }
}
