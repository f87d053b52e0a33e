package peripheral.cbm1571;

import common.Input;
import common.IntegratedCircuit;
import common.MasterClock;

import media.FloppyDisk;
import media.MFM;

public class WD1770 extends IntegratedCircuit {

    /**
     * When true, step-rate codes 2 and 3 give 2000 and 3000 calls per step instead of 20000 and
     * 30000; codes 0 and 1 are the same either way.
     */
    public boolean wd1772 = true;
    private int shifter;
    private int bitCount;
    private final boolean dden = false;
    private int track;
    private int sector;
    private int data;
    public boolean write_protect;
    private final Input irq;
    private int step;
    /**
     * True makes step5 raise the track register by one, false lowers it; protected so an
     * overriding stepPulse can read it.
     */
    protected boolean direction;
    private int shift_counter;
    private int buffer;
    /**
     * Type number 1 to 4 of the last decoded command; it stays set after the command ends, so
     * updateStatus can keep applying the force-interrupt I2 rule.
     */
    private int type = 0;
    private int status;
    private int res;
    /**
     * Raw command byte whose low bits are the flags the machines test (H, V, U, M, E, A, step
     * rate); endCommand zeroes it, so every flag reads as clear after a command ends.
     */
    private int cmd;
    private final FloppyDisk disk;
    /**
     * Running CRC fed through MFM.fdd_crc; once an ID or data field has been fed including its two
     * stored CRC bytes, a nonzero value counts as a CRC error.
     */
    private int crc;
    private int dsr;
    private int last_step;
    /**
     * Index pulses counted by ip(true) since it was last zeroed; spin-up waits, search timeouts,
     * track read and write windows and the motor-off check all compare against it.
     */
    private int fdd_index_count;
    /**
     * Per-step byte counter: counts down through ID and data fields and up through the
     * write-sector preamble.
     */
    private int byte_count;
    /**
     * True when the previous byte read was 0x1a1, so an address mark is accepted only directly
     * after such a byte.
     */
    private boolean sync;
    private boolean track0;
    /**
     * Shared scratch: the sector size code in type II, the CRC-active flag in write track, and the
     * last index count seen after a force interrupt.
     */
    private int tmp;
    private boolean ip;
    /**
     * Command flag bits; WD_V and WD_E share 0x04 and WD_U and WD_M share 0x10, so what a bit
     * means depends on the command type.
     */
    private final int WD_A = 0x01;    /* Deleted data mark flag (a0) */
    private final int WD_V = 0x04;    /* Verify flag */
    private final int WD_E = 0x04;    /* finish delay flag */
    private final int WD_H = 0x08;    /* Load Head flag */
    private final int WD_U = 0x10;    /* Update track register flag */
    private final int WD_M = 0x10;    /* Read/Write Multi Command flag */
    private final int WD_I2 = 0x04;   /* I0, I1, I2 is interrupt type bits */
    private final int WD_I3 = 0x08;   /* I3 is interrupt type bit */

    private final int WD_MO = 0x80;    /* FDC Motor On bit*/
    private final int WD_WP = 0x40;    /* Write Protect Bit */
    private final int WD_RT = 0x20;    /* Record Type Bit */
    private final int WD_SE = 0x10;    /* Seek Error Bit */
    private final int WD_RNF = 0x10;   /* Record Not Found Bit */
    private final int WD_CRC = 0x08;   /* CRC Error Bit */
    private final int WD_T0 = 0x04;    /* Track0 reached Bit */
    private final int WD_LD = 0x04;    /* Lost data bit */
    private final int WD_IP = 0x02;    /* Index pulse Bit */
    private final int WD_DRQ = 0x02;   /* Data Request Bit */
    private final int WD_BSY = 0x01;   /* Busy Bit */


    private final int WD_RESTORE = 0x00;         /*  Type I Commands  */
    private final int WD_SEEK = 0x10;
    private final int WD_STEP = 0x20;
    private final int WD_STEP_IN = 0x40;
    private final int WD_STEP_OUT = 0x60;
    private final int WD_READ_SECTOR = 0x80;  /*  Type II Commands  */
    private final int WD_WRITE_SECTOR = 0xa0;
    private final int WD_READ_ADDRESS = 0xc0; /*  Type III Commands  */
    private final int WD_FORCE_INTERRUPT = 0xd0;
    private final int WD_READ_TRACK = 0xe0;   /*  Type III Commands  */
    private final int WD_WRITE_TRACK = 0xf0;  /*  Type III Commands  */

    /**
     * Decoded command; only setByte sets it, so type II and III steps can tell reads from writes.
     */
    private wd_command command;
    private int delay_count;
    private final MasterClock clock;
    private final int clock_frequency = 2;
    private final int SETTLING = 60000;
    /**
     * Number of execute calls between disk bytes in every read and write loop.
     */
    private final int BYTE_RATE = 32;
    private final int BIT_RATE = 2;
    /**
     * Countdown shared by all machines: a step that decrements it and returns while still positive
     * holds for that many calls, so 32 holds for 31 calls and acts on the 32nd.
     */
    private int delay;

    private final int PREPARE = 48;
    /**
     * Idle state; clockCycle rests here between commands.
     */
    private final ClockCycle nullCommand = new ClockCycle();

    /**
     * Shared command finish: zeroing fdd_index_count restarts the motor-off count that
     * updateStatus checks. Callers then hand over to resetBusy, directly or through end.
     */
    private void endCommand() {
        cmd = 0;
        irq.setState(irqNumber);
        fdd_index_count = 0;
    }

    /**
     * Final step of every command: waits out whatever is left in delay (at once if it is 1 or
     * less), then clears busy, clears the irq state and goes idle. The motor bit drops here only
     * if ten index pulses arrived since endCommand zeroed the counter.
     */
    private final ClockCycle resetBusy = new ClockCycle() {
        @Override
        public void execute() {
            if (--delay > 0) {
                return;
            }
            status &= ~WD_BSY;
            irq.clearState(irqNumber);
            clockCycle = nullCommand;
            if (fdd_index_count >= 10) {
                status &= ~WD_MO;
                System.out.println("WD1772 Motor Off");
            }

        }
    };
    private final ClockCycle type1 = new ClockCycle() {

        /* Type I commands */
        @Override
        public void execute() {
            if (--delay > 0) {
                return;
            }
            status |= WD_BSY;
            status &= ~(WD_SE | WD_CRC | WD_IP);
            irq.setState(irqNumber);
            clockCycle = step1;
        }

        // The spin-up wait is skipped when the H flag is set or the motor bit is already on;
        // otherwise the motor bit is turned on and step2 waits for six index pulses.
        private final ClockCycle step1 = new ClockCycle() {

            @Override
            public void execute() {
                if (((cmd & WD_H) == WD_H) || ((status & WD_MO) == WD_MO)) {
                    status |= WD_MO;
                    clockCycle = step3;
                } else {
                    /* wait 6 rotations */
                    status |= WD_MO;
                    fdd_index_count = 0;
                    clockCycle = step2;
                }
            }
        };
        private final ClockCycle step2 = new ClockCycle() {

            @Override
            public void execute() {
                if (fdd_index_count < 6) {
                    return;
                }
                clockCycle = step3;
            }
        };
        private final ClockCycle step3 = new ClockCycle() {

            @Override
            public void execute() {
                // STEP, STEP_IN and STEP_OUT go to step5 or step6 depending on U, with STEP
                // keeping the old direction. Restore sets the track register to 0xff and the
                // target to 0, then falls through so it shares seek's compare loop in step4.
                switch (command) {

                    case WD_STEP:
                        break;

                    case WD_STEP_IN:
                        direction = true;
                        break;

                    case WD_STEP_OUT:
                        direction = false;
                        break;

                    case WD_RESTORE:
                        track = 0xff;
                        data = 0;
                    default:
                        clockCycle = step4;
                        return;
                }
                clockCycle = ((cmd & WD_U) == WD_U) ? step5 : step6;
            }
        };
        // Seek loop: stops when the track register equals the target in data, otherwise moves one
        // track toward it; a seek from 5 to 8 passes through step5 three times and ends on the
        // fourth visit here.
        private final ClockCycle step4 = new ClockCycle() {

            @Override
            public void execute() {
                if (data == track) {
                    clockCycle = step8;
                    return;
                }
                direction = data > track;
                clockCycle = step5;
            }
        };
        private final ClockCycle step5 = new ClockCycle() {

            @Override
            public void execute() {
                // Wraps within 0 to 255, so stepping out from 0 gives 255.
                track += (direction) ? 1 : -1;
                track &= 0xFF;
                clockCycle = step6;
            }
        };
        private final ClockCycle step6 = new ClockCycle() {

            @Override
            public void execute() {
                // At track 0 no outward pulse is issued; the register is forced to 0 and the
                // command moves to verify. A restore ends here once the drive reports track 0, or
                // in step4 after 255 steps bring the register to 0.
                if (track0 && !direction) {
                    track = 0;
                    clockCycle = step8;
                    return;
                }
                stepPulse();
                clockCycle = step7;
                // The low two command bits choose the step time in calls, counted down in step7.
                switch (cmd & 0x3) {
                    case 0:
                        delay = 6000;
                        break;
                    case 1:
                        delay = 12000;
                        break;
                    case 2:
                        delay = (wd1772) ? 2000 : 20000;
                        break;
                    case 3:
                        delay = (wd1772) ? 3000 : 30000;
                        break;
                }

            }
        };
        private final ClockCycle step7 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                // Restore and seek (command below 0x20) return to step4 for the next step; the
                // single-step commands go to verify after one pulse.
                clockCycle = (cmd < 0x20) ? step4 : step8;
            }
        };
        private final ClockCycle step8 = new ClockCycle() {

            @Override
            public void execute() {
                if ((cmd & WD_V) == 0) {
                    endCommand();
                    clockCycle = end;
                    return;
                }
                clockCycle = step9;
                // With V set, waits 30000 calls before searching for an ID.
                delay = 30000;
                
            }
        };
        private final ClockCycle step9 = new ClockCycle() {

            @Override
            public void execute() {

                if (--delay > 0) {
                    return;
                }
                // Zeroing the counter starts the timeout: six index pulses without a matching ID
                // set the seek error.
                fdd_index_count = 0;
                sync = false;
                delay = BYTE_RATE;
                clockCycle = step10;
            }
        };
        private final ClockCycle step10 = new ClockCycle() {

            @Override
            public void execute() {
                if (fdd_index_count >= 6) {
                    status |= WD_SE;
                    clockCycle = end;
                    endCommand();
                    return;
                }
                if (--delay > 0) {
                    return;
                }


                delay = BYTE_RATE;
                res = fdd_read();

                // An ID field begins with 0xfe directly after a 0x1a1 byte; the CRC starts from
                // 0xb230 and step11 reads the six bytes that follow.
                if (sync && res == 0xfe) {
                    sync = false;
                    crc = 0xb230;
                    byte_count = 6;
                    clockCycle = step11;
                    return;
                }

                sync = (res == 0x1a1);
            }
        };
        private final ClockCycle step11 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;
                res = fdd_read();

                // The first ID byte must equal the track register; any other ID sends the search
                // back to step10.
                if (byte_count == 6 && res != track) {
                    clockCycle = step10;
                    return;
                }

                crc = MFM.fdd_crc(crc, res);

                if (--byte_count > 0) {
                    return;
                }

                // A bad CRC sets the CRC bit and the search goes on until the index timeout.
                if (crc > 0) {
                    status |= WD_CRC;
                    clockCycle = step10;
                    return;
                }
                status &= ~WD_CRC;
                clockCycle = end;
                endCommand();
            }
        };
    };
    /**
     * Type II entry: after the 24-call wait, sets busy and clears the write-protect, record-type,
     * record-not-found, lost-data and DRQ bits.
     */
    private final ClockCycle type2 = new ClockCycle() {

        /* Type II commands */
        @Override
        public void execute() {
            if (--delay > 0) {
                return;
            }
            status |= WD_BSY;
            status &= ~(WD_WP | WD_RT | WD_RNF | WD_LD | WD_DRQ);
            clockCycle = step1;
        }

        private final ClockCycle step1 = new ClockCycle() {

            @Override
            public void execute() {
                // Same spin-up rule as type I.
                if (((cmd & WD_H) == WD_H) || ((status & WD_MO) == WD_MO)) {
                    status |= WD_MO;/* fall through with no delay */
                    clockCycle = step3;
                } else {
                    /* wait 6 rotations */
                    status |= WD_MO;
                    fdd_index_count = 0;
                    clockCycle = step2;
                }

            }
        };
        private final ClockCycle step2 = new ClockCycle() {

            @Override
            public void execute() {
                if (fdd_index_count < 6) {
                    return;
                }
                clockCycle = step3;
            }
        };
        private final ClockCycle step3 = new ClockCycle() {

            @Override
            public void execute() {
                // With E set, waits 30000 calls before the search.
                if ((cmd & WD_E) == 0) {
                    clockCycle = step5;
                } else {
                    clockCycle = step4;
                    delay = 30000;
                }
            }
        };
        private final ClockCycle step4 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                clockCycle = step5;
            }
        };
        private final ClockCycle step5 = new ClockCycle() {

            @Override
            public void execute() {
                // A write sector on a write-protected disk ends at once with the write-protect
                // bit.
                if (command == wd_command.WD_WRITE_SECTOR && write_protect) {
                    status |= WD_WP;
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                } else {
                    fdd_index_count = 0;
                    sync = false;
                    clockCycle = step6;
                    delay = BYTE_RATE;
                }
            }
        };
        private final ClockCycle step6 = new ClockCycle() {

            @Override
            public void execute() {
                // Five index pulses without a matching ID end the command with record not found.
                if (fdd_index_count >= 5) {
                    status |= WD_RNF;
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }
                if (--delay > 0) {
                    return;
                }


                delay = BYTE_RATE;
                res = fdd_read();

                if (sync && res == 0xfe) {
                    sync = false;
                    crc = 0xb230;
                    byte_count = 6;
                    clockCycle = step7;
                    return;
                }

                sync = (res == 0x1a1);
            }
        };
        private final ClockCycle step7 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;
                res = fdd_read();

                // ID bytes are counted down from 6: the first must match the track register, the
                // third the sector register, the fourth is kept in tmp as the size code, and the
                // last two are the stored CRC.
                if (byte_count == 6 && res != track) {
                    clockCycle = step6;
                    return;
                }


                if (byte_count == 4 && res != sector) {
                    clockCycle = step6;
                    return;
                }

                if (byte_count == 3) {
                    tmp = res; /* size */
                }
                crc = MFM.fdd_crc(crc, res);

                if (--byte_count > 0) {
                    return;
                }

                if (crc > 0) {
                    status |= WD_CRC;
                    clockCycle = step6;
                    return;
                }
                status &= ~WD_CRC;

                // The CRC restarts at 0xffff for the data field; a read then looks for the data
                // mark within 43 bytes, while a write goes to step10 with byte_count counting up
                // from 0.
                crc = 0xffff;

                if (command == wd_command.WD_WRITE_SECTOR) {
                    byte_count = 0;
                    clockCycle = step10;
                    return;
                }

                byte_count = 43;
                clockCycle = step8;
            }
        };
        private final ClockCycle step8 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;

                // After 43 bytes without a data mark, this ID is given up and step6 searches for
                // the next one.
                if ((byte_count--) == 0) {
                    clockCycle = step6;
                    return;
                }

                res = fdd_read();

                // 0xfb or 0xf8 directly after a 0x1a1 byte is the data mark, and 0xf8 sets the
                // record-type bit. The field is 128 shifted by the size code plus two CRC bytes,
                // so size code 2 gives 514 bytes.
                if (sync && (res == 0xfb || res == 0xf8)) {
                    crc = MFM.fdd_crc(crc, res);
                    status |= ((res & 0xff) == 0xf8) ? WD_RT : 0;
                    byte_count = 128 << tmp;
                    byte_count += 2;
                    clockCycle = step9;
                    return;
                }

                // Any byte read while sync is false restarts the CRC, so the CRC covers only the
                // last unbroken run of 0x1a1 bytes before the mark, plus the mark itself.
                if (!sync) {
                    /* reset crc */
                    crc = 0xffff;
                }
                crc = MFM.fdd_crc(crc, res);

                sync = (res == 0x1a1);
            }
        };
        private final ClockCycle step9 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;

                res = fdd_read();

                // Only data bytes, not the two CRC bytes, reach the data register; if DRQ is still
                // set because the host has not read the previous byte, the lost-data bit is set
                // and that byte is overwritten.
                if (byte_count > 2) {
                    status |= ((status & WD_DRQ) == WD_DRQ) ? WD_LD : WD_DRQ;
                    data = res;
                }
                crc = MFM.fdd_crc(crc, res);

                if (--byte_count > 0) {
                    return;
                }

                if (crc > 0) {
                    status |= WD_CRC;
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }

                // With M set, step5 looks for the next sector number; this loop ends only through
                // write protect, record not found, a CRC error or a new command.
                if ((cmd & WD_M) == WD_M) {
                    /* next sector */
                    sector++;
                    clockCycle = step5;
                    return;
                } else {
                    /* done */
                    endCommand();
                    clockCycle = resetBusy;
                }
            }
        };
        // Write-sector preamble counted in byte times: DRQ asks for the first byte at count 2, and
        // the command ends with lost data if the host has not supplied it by count 11. Counts 3 to
        // 22 write nothing, 23 to 34 write twelve zeros, 35 to 37 write three 0x1a1 bytes and 38
        // writes the data mark.
        private final ClockCycle step10 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;

                byte_count++;
                status |= (byte_count == 2) ? WD_DRQ : 0;

                if (byte_count == 11 && ((status & WD_DRQ) == WD_DRQ)) {
                    // DRQ is known to be set and LD was cleared at entry, so the exclusive or
                    // clears DRQ and sets LD.
                    status ^= (WD_DRQ | WD_LD);
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }

                if (byte_count <= 22) {
                    return;
                }

                if (byte_count <= 34) {
                    fdd_write(0x00);
                    return;
                }

                if (byte_count <= 37) {
                    fdd_write(0x1a1);
                    /* CRC starts here */
                    crc = MFM.fdd_crc(crc, 0xa1);
                    return;
                }

                // The A flag selects the 0xf8 mark instead of 0xfb.
                res = (((cmd & WD_A) == WD_A) ? 0xf8 : 0xfb);
                fdd_write(res & 0xff);
                crc = MFM.fdd_crc(crc, res);

                // Size code 1 gives 259, counted down 258 to 3 for 256 data bytes, then 2 and 1
                // for the CRC and 0 for a final 0xff.
                byte_count = 128 << tmp;
                byte_count += 3;
                clockCycle = step11;
            }
        };
        private final ClockCycle step11 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;

                switch (--byte_count) {
                    case 0:
                        fdd_write(0xff);

                        if ((cmd & WD_M) == WD_M) {
                            sector++;
                            clockCycle = step5;
                        } else {
                            endCommand();
                            clockCycle = resetBusy;
                        }
                        break;
                    case 1:
                        // Low CRC byte, one byte time after the high byte written at count 2.
                        fdd_write(crc & 0xff);
                        break;
                    case 2:
                        fdd_write((crc >> 8) & 0xff);
                        break;
                    default:
                        // Every data byte time asks for the next byte, or sets lost data if the
                        // last request was not answered; data is zeroed after writing, so a byte
                        // the host missed goes out as 0.
                        status |= ((status & WD_DRQ) == WD_DRQ) ? WD_LD : WD_DRQ;
                        crc = MFM.fdd_crc(crc, data);
                        fdd_write(data);
                        data = 0;
                        break;
                }
            }
        };
    };
    /**
     * Type III entry: after the 24-call wait, sets busy and clears the CRC, record-not-found,
     * lost-data, DRQ and track-0 bits.
     */
    private final ClockCycle type3 = new ClockCycle() {

        @Override
        public void execute() {
            if (--delay > 0) {
                return;
            }
            status |= WD_BSY;
            status &= ~(WD_CRC | WD_RNF | WD_LD | WD_DRQ | WD_T0);
            clockCycle = step1;
        }
        private final ClockCycle step1 = new ClockCycle() {

            @Override
            public void execute() {
                if (((cmd & WD_H) == WD_H) || ((status & WD_MO) == WD_MO)) {
                    status |= WD_MO;
                    clockCycle = step3;
                } else {
                    /* wait 6 rotations */
                    status |= WD_MO;
                    fdd_index_count = 0;
                    clockCycle = step2;
                }

            }
        };
        private final ClockCycle step2 = new ClockCycle() {

            @Override
            public void execute() {
                if (fdd_index_count < 6) {
                    return;
                }
                clockCycle = step3;
            }
        };
        private final ClockCycle step3 = new ClockCycle() {

            @Override
            public void execute() {
                if ((cmd & WD_E) == 0) {
                    clockCycle = step5;
                } else {
                    clockCycle = step4;
                    delay = 30000;
                }
            }
        };
        private final ClockCycle step4 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                clockCycle = step5;
            }
        };
        private final ClockCycle step5 = new ClockCycle() {

            @Override
            public void execute() {
                // Read track takes the default route to step6. Write track checks write protection
                // and raises DRQ for its first byte, waiting BYTE_RATE + 64 calls in step9. Read
                // address goes to step7.
                fdd_index_count = 0;
                sync = false;
                clockCycle = step6;
                delay = BYTE_RATE;

                if (command == wd_command.WD_WRITE_TRACK) {
                    if (write_protect) {
                        status |= WD_WP;
                        endCommand();
                        clockCycle = resetBusy;
                        return;
                    }
                    status |= WD_DRQ;
                    byte_count = 3;
                    clockCycle = step9;
                    delay = BYTE_RATE + 64;

                } else if (command != wd_command.WD_READ_TRACK) {
                    clockCycle = step7;
                    delay = BYTE_RATE;
                }
            }
        };
        private final ClockCycle step6 = new ClockCycle() //wait for index pulse, then read the track
        {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                if (fdd_index_count < 1) //not ready yet
                {
                    return;
                }
                // A second index pulse since step5 zeroed the counter ends the read, so bytes are
                // delivered only during one revolution.
                if (fdd_index_count > 1) {
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }
                delay = BYTE_RATE;

                // Masking hands a stored 0x1a1 value to the host as 0xa1.
                data = fdd_read() & 0xff;
                status |= ((status & WD_DRQ) == WD_DRQ) ? WD_LD : WD_DRQ;
            }
        };
        private final ClockCycle step7 = new ClockCycle() {

            @Override
            public void execute() {
                if (fdd_index_count >= 6) //search too long
                {
                    status |= WD_RNF;
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }
                if (--delay > 0) {
                    return;
                }

                delay = BYTE_RATE;
                res = fdd_read();

                if (sync && res == 0xfe) {
                    crc = 0xb230;
                    byte_count = 6;
                    clockCycle = step8;
                    return;
                }

                sync = (res == 0x1a1);
            }
        };
        private final ClockCycle step8 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;

                // All six ID bytes, CRC included, pass through the data register with the usual
                // DRQ and lost-data handling, and the first one is also copied into the sector
                // register.
                status |= ((status & WD_DRQ) == WD_DRQ) ? WD_LD : WD_DRQ;
                data = fdd_read() & 0xff;
                if (byte_count == 6) {
                    sector = data;
                }
                crc = MFM.fdd_crc(crc, data);

                if (--byte_count > 0) {
                    return;
                }


                // A bad CRC only sets the bit; the command ends either way.
                status |= (crc > 0) ? WD_CRC : 0;
                endCommand();
                clockCycle = resetBusy;
            }
        };
        private final ClockCycle step9 = new ClockCycle()// write track
        {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return; //byte time
                }
                delay = BYTE_RATE;

                // If the host has not written the first byte within BYTE_RATE + 64 calls, the
                // command ends with lost data; the exclusive or turns DRQ off and LD on, since LD
                // was cleared at entry.
                if ((status & WD_DRQ) == WD_DRQ) {
                    status ^= (WD_DRQ | WD_LD);
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }

                byte_count = 0;
                tmp = 0;
                clockCycle = step10;
            }
        };
        // Writes one byte per byte time from the first index pulse to the second. 0xf5 writes
        // 0x1a1, and restarts the CRC if accumulation was off; 0xf6 writes 0x1c2. 0xf7 writes the
        // CRC high byte now and the low byte at the next byte time, then stops accumulation until
        // the next 0xf5.
        private final ClockCycle step10 = new ClockCycle() {

            @Override
            public void execute() {
                if (--delay > 0) {
                    return;
                }
                delay = BYTE_RATE;

                if (fdd_index_count < 1) //not ready yet
                {
                    return;
                }
                if (fdd_index_count > 1) {
                    status &= ~WD_DRQ;
                    endCommand();
                    clockCycle = resetBusy;
                    return;
                }
                res = data;
                // A pending CRC low byte takes this byte time; the host's byte stays in data and
                // is written on the next pass, with no new DRQ.
                if (byte_count > 0) {
                    fdd_write(crc & 0xff);
                    byte_count--;
                    return;
                }

                status |= ((status & WD_DRQ) == WD_DRQ) ? WD_LD : WD_DRQ;

                switch (res) {
                    case 0xf5:
                        res = 0x1a1;
                        if (tmp == 0) {
                            crc = 0xffff;
                            tmp = 1;
                        }
                        break;
                    case 0xf6:
                        res = 0x1c2;
                        break;
                    case 0xf7:
                        byte_count = 1;
                        res = crc >> 8;
                        tmp = 0;

                }
                // While tmp is 1 each written value, including the translated 0x1a1, goes into the
                // CRC; so for F5 F5 F5 FE, four ID bytes and F7, the CRC covers three 0x1a1
                // values, the mark and the four bytes.
                if (tmp > 0) {
                    crc = MFM.fdd_crc(crc, res);
                }

                fdd_write(res);
                // A byte the host misses is therefore written as 0.
                data = 0;


            }
        };
    };
    /**
     * Flips readThisCycle on each call, so one bit from disk.track.readNextBit() is shifted into
     * shifter on every second call; its own bitCount, separate from the outer field, wraps after
     * eight bits.
     */
    private ClockCycle readByte = new ClockCycle() {
        private boolean readThisCycle = true;
        private int bitCount;

        @Override
        public void execute() {
            // read one bit every second clock
            if (readThisCycle = !readThisCycle) {
                shifter = shifter << 1;
                shifter |= disk.track.readNextBit();
                bitCount++;
                if (bitCount == 8) {
                    bitCount = 0;
                }
            }
        }
    };
    /**
     * setByte has already replaced clockCycle, so the running command stops at whatever step it
     * reached. cmd and type are left in place for the I2 rule in updateStatus, and zeroing both
     * counter and tmp makes that rule fire on the next index pulse.
     */
    private final ClockCycle type4 = new ClockCycle() {
        /* Force Interrupt */

        @Override
        public void execute() {
            if (--delay > 0) {
                return;
            }
            status &= WD_BSY; /* Keep only busy flag */
            if ((cmd & WD_I3) == WD_I3) {
                irq.clearState(irqNumber);
            }
            tmp = fdd_index_count = 0;

            clockCycle = ((status & WD_BSY) == WD_BSY) ? resetBusy : end;

        }
    };
    /**
     * State number taken from irq in the constructor and passed to every setState and clearState
     * call.
     */
    private final int irqNumber;

    /**
     * Passes values such as 0x1a1 to writeByte as they are and marks the disk image as changed.
     */
    private void fdd_write(int data) {
        disk.track.writeByte(data);
        disk.changed = true;

    }

    /**
     * Writes eight pairs of bits, most significant data bit first, each preceded by a true bit.
     */
    private void fddWriteData(int data) {
        for (int i = 0; i < 8; i++) {
            disk.track.writeBit(true);
            disk.track.writeBit((data & 0x80) == 0x80);
            data <<= 1;
        }

    }

    private void fddWriteA1Sync() {
        int data = 0x4489;

    }

    /**
     * Starts in the idle state; registers hold zero until the host writes them.
     */
    public WD1770(MasterClock clock, FloppyDisk disk, Input irq) {

        this.clock = clock;
        this.disk = disk;
        clockCycle = nullCommand;
        this.irq = irq;
        this.irqNumber = irq.getStateNumber();
    }

    /**
     * A command byte matches an entry when its bits under mask equal command, and setByte takes
     * the first match in declaration order. Masks of 0xe0 leave bit 4 free as the U or M flag.
     * Every byte from 0x00 to 0xff matches exactly one entry; 0x88 fails the six before
     * READ_SECTOR and matches it.
     */
    private enum wd_command {

        WD_RESTORE(0xf0, 0x00, 1), /*  Type I Commands  */
        WD_SEEK(0xf0, 0x10, 1),
        WD_STEP(0xe0, 0x20, 1),
        WD_STEP_IN(0xe0, 0x40, 1),
        WD_STEP_OUT(0xe0, 0x60, 1),
        WD_READ_SECTOR(0xe0, 0x80, 2), /*  Type II Commands  */
        WD_WRITE_SECTOR(0xe0, 0xa0, 2),
        WD_READ_ADDRESS(0xf0, 0xc0, 3), /*  Type III Commands  */
        WD_FORCE_INTERRUPT(0xf0, 0xd0, 4),
        WD_READ_TRACK(0xf0, 0xe0, 3),   /*  Type III Commands  */
        WD_WRITE_TRACK(0xf0, 0xf0, 3);  /*  Type III Commands  */

        private final int mask;    /*  Masks s0,s1,u,v  */
        private final int command;    /*  Commands  */
        private final int type;

        wd_command(int mask, int command, int type) {
            this.mask = mask;
            this.command = command;
            this.type = type;
        }
    }

    /**
     * Register reads by the low two address bits: 0 status, 1 track, 2 sector, 3 data. Reading
     * status refreshes it and sets the irq state; reading data clears DRQ, which the machines take
     * as the host having taken the byte.
     */
    public int getByte(int address) {
        switch (address & 0x3) {
            case 0:
                updateStatus();
                irq.setState(irqNumber);
                return status;
            case 1:
                return track;
            case 2:
                return sector;
            case 3:
                status &= ~WD_DRQ;
                return data;
            default:
                return 0;
        }
    }

    private void updateStatus() {
        if (type1command) {
            status &= ~(WD_WP | WD_T0 | WD_IP);
            status |= ((disk.track.headOffset >> 3) < 16) ? WD_IP : 0;
            status |= (track0) ? WD_T0 : 0;
            status |= (write_protect) ? WD_WP : 0;
        }
        if (fdd_index_count >= 10) {
            status &= ~(WD_MO); // Motor Off
        }
        // With the I2 bit of a force interrupt set, the IRQ is released once for each new index
        // pulse. tmp holds the last index count seen.
        if (type == 4 && (cmd & WD_I2) == WD_I2 && fdd_index_count != tmp) {
            irq.clearState(irqNumber);
            tmp = fdd_index_count;
        }

    }

    /**
     * updateStatus runs before any register changes. A command write decodes the byte, chooses the
     * machine for its type and sets delay to 24, so the entry step acts on its 24th call; any
     * command that was running is dropped at once.
     */
    public void setByte(int address, int data) {
        updateStatus();

        switch (address & 0x3) {
            case 0:
                cmd = data;
                for (wd_command c : wd_command.values()) {
                    if (c.command == (c.mask & data)) {
                        command = c;
                        type = command.type;
                        type1command = (type == 1 || type == 4);
                        switch (type) {
                            case 1:
                                clockCycle = type1;
                                break;
                            case 2:
                                clockCycle = type2;
                                break;
                            case 3:
                                clockCycle = type3;
                                break;
                            case 4:
                                clockCycle = type4;
                                break;
                        }
                        delay = 24;
                        return;

                    }
                }
                return;
            case 1:
                track = data;
                break;
            case 2:
                sector = data;
                break;
            case 3:
                // The host has supplied a byte; clearing DRQ is how the write loops tell it apart
                // from a missed one.
                status &= ~WD_DRQ;
                this.data = data;
        }

    }

    private boolean type1command;

    /**
     * headOffset counts bits, so shifting by 3 gives the byte under the head; the stored value is
     * returned whole, so callers can compare it with 0x1a1, and the head is not moved.
     */
    private int fdd_read() {
        return disk.track.rawData[disk.track.headOffset >> 3];
    }

    private final ClockCycle end = new ClockCycle() {

        @Override
        public void execute() {
            status &= ~(WD_WP | WD_T0 | WD_IP); /* clear write protect, track0 and index pulse flags */
            status |= (disk.track.headOffset >> 3) < 16 ? WD_IP : 0;
            status |= (track0) ? WD_T0 : 0;
            status |= (write_protect) ? WD_WP : 0;
            clockCycle = resetBusy;
        }
    };

    /**
     * Clears registers, command and status, motor bit included, but leaves clockCycle, delay and
     * the index counter as they are.
     */
    @Override
    public void reset() {

        type = 0;
        status = 0;
        track = 0;
        sector = 0;
        data = 0;
        cmd = 0;
        step = -1;

    }

    protected void stepPulse() {
    }

    public void track0(boolean set) {
        track0 = set;
    }

    /**
     * Counts calls with true, not edges, so true passed on several calls in a row adds several
     * pulses to every timeout; false is ignored.
     */
    public void ip(boolean set) {
        if (set) {
            fdd_index_count++;

        }

    }
}
