/*
 * Runs a 1571's WD1770 controller on a .d81 image and checks the sectors read, the status bits
 * after each command, the head position and that a written sector reaches the image on flush. The
 * controller is reached two ways: from a small 6502 program in the drive's ROM, and directly
 * through its registers. Each test builds a bus with drive 8 set to a 1571, resets it, turns the
 * drive on and then steps the bus clock, which runs the drive's processor.
 */
package peripheral.cbm1571;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import common.MasterClock;

import media.D81;

import org.junit.jupiter.api.Test;

import peripheral.SerialBus;

import ui.DriveSelector;

class WD1770Test {
    /** A .d81's bytes: a pattern that differs in every 512-byte sector. */
    static byte[] image() {
        byte[] d = new byte[819200];
        // Without i / 512 the pattern would repeat, because 7 * 512 is a multiple of 256 and every
        // sector would hold the same bytes.
        for (int i = 0; i < d.length; i++) d[i] = (byte) (i * 7 + i / 512);
        return d;
    }

    /** A bus with a 1571 as drive 8. */
    static SerialBus bus() {
        DriveSelector selector = new DriveSelector();
        // The model is set before the bus is built from this selector, and the cast on
        // currentDriveModel depends on it.
        selector.model[0] = DriveSelector.CBM1571;
        return new SerialBus(new MasterClock(), selector);
    }

    @Test
    void theDrivesProcessorRestoresSeeksStepsReadsWithCrcAndWrites() {
        SerialBus bus = bus();
        CBM1571 drive = (CBM1571) bus.fd_drive[0].currentDriveModel;
        D81 disk = new D81(image(), null);
        disk.seek(6);
        // The bit is flipped on the raw track before the disk is inserted, so only the track copy
        // differs from the image. seek(0) then puts the disk back on the first cylinder.
        disk.track.rawData[146 + 2 * 612 + 60 + 10] ^= 1; // a data byte of sector 3 on cylinder 6
        disk.seek(0);
        drive.insert(disk);
        int[] rom = new int[0x8000];
        int[] code = {
                0xa9, 0x26, 0x8d, 0x03, 0x18, 0xa9, 0x20, 0x8d, 0x0f, 0x18, // 2 MHz, side 0
                0xa9, 0x04, 0x8d, 0x02, 0x1c, 0x8d, 0x00, 0x1c, // motor on
                0xa9, 0x0a, 0x20, 0x80, 0x80, // restore
                0xa9, 0x05, 0x8d, 0x03, 0x20, 0xa9, 0x1a, 0x20, 0x80, 0x80, // seek 5
                0xa9, 0x3a, 0x20, 0x80, 0x80, // step on, updating the track register
                0xad, 0x01, 0x20, 0x8d, 0x00, 0x03,
                0xa9, 0x02, 0x8d, 0x02, 0x20, 0xa9, 0x88, 0x20, 0x90, 0x80, 0x8d, 0x01, 0x03, // read sector 2
                0xee, 0x00, 0x04, 0xa9, 0xa8, 0x20, 0xb0, 0x80, 0x8d, 0x02, 0x03, // write it back changed
                0xa9, 0x03, 0x8d, 0x02, 0x20, 0xa9, 0x88, 0x20, 0x90, 0x80, 0x8d, 0x03, 0x03, // read sector 3
                0x4c, 0x51, 0x80};
        System.arraycopy(code, 0, rom, 0, code.length);
        // $8080: command and wait while busy
        System.arraycopy(new int[]{0x8d, 0x00, 0x20, 0xa2, 0x28, 0xca, 0xd0, 0xfd, 0xad, 0x00, 0x20, 0x4a, 0xb0, 0xfa, 0x60}, 0, rom, 0x80, 15);
        // $8090: read to ($F0) from $0400 on each data request; $80B0: write from it
        System.arraycopy(new int[]{0x20, 0xd0, 0x80, 0xad, 0x00, 0x20, 0x4a, 0x90, 0x0f, 0x4a, 0x90, 0xf7, 0xad, 0x03, 0x20,
                0x91, 0xf0, 0xc8, 0xd0, 0xef, 0xe6, 0xf1, 0xd0, 0xeb, 0xad, 0x00, 0x20, 0x60}, 0, rom, 0x90, 28);
        System.arraycopy(new int[]{0x20, 0xd0, 0x80, 0xad, 0x00, 0x20, 0x4a, 0x90, 0x0f, 0x4a, 0x90, 0xf7, 0xb1, 0xf0, 0x8d,
                0x03, 0x20, 0xc8, 0xd0, 0xef, 0xe6, 0xf1, 0xd0, 0xeb, 0xad, 0x00, 0x20, 0x60}, 0, rom, 0xb0, 28);
        System.arraycopy(new int[]{0x8d, 0x00, 0x20, 0xa2, 0x28, 0xca, 0xd0, 0xfd, 0xa0, 0x00, 0x84, 0xf0, 0xa9, 0x04, 0x85,
                0xf1, 0x60}, 0, rom, 0xd0, 17);
        // Only the high byte of the reset vector is set, so the drive starts at $8000, where the
        // main code was copied.
        rom[0x7ffd] = 0x80;
        drive.pla.updateRom(0, rom);
        bus.reset();
        drive.ON();
        // Three million cycles leave room for restore, seek, step, two reads and a write. The
        // results land at $0300 to $0303, and the last sector read lands at $0400.
        for (int c = 0; c < 3_000_000; c++) bus.clockCycle.execute();
        int[] ram = drive.pla.getRam();
        assertEquals(6, ram[0x300]);
        assertEquals(6, drive.mechanism.halfTrack);
        assertEquals(0, ram[0x301] & 0x1c); // no record-not-found, CRC or lost data
        assertEquals(0, ram[0x302] & 0x5c);
        assertEquals(8, ram[0x303] & 0x1c); // CRC error
        // offset counts tracks from 1 and sectors from 0, so (7, 2) is cylinder 6, sector 3: the
        // last sector read. The image never got the flipped bit, so the expected copy flips it.
        int at = disk.image.offset(7, 2);
        int[] sector = Arrays.copyOfRange(disk.image.data, at, at + 512);
        sector[10] ^= 1;
        assertArrayEquals(sector, Arrays.copyOfRange(ram, 0x400, 0x600));
        // The block before is sector 2, written back with its first byte one higher. The change
        // must show in the image's data after flush.
        int before = disk.image.data[at - 512];
        disk.flush();
        assertEquals(before + 1, disk.image.data[at - 512]);
    }

    @Test
    void aSectorReadWithTheSettleDelayIsWholeAndAVerifyAfterIdleTurnsFindsItsTrack() {
        SerialBus bus = bus();
        CBM1571 drive = (CBM1571) bus.fd_drive[0].currentDriveModel;
        D81 disk = new D81(image(), null);
        drive.insert(disk);
        int[] rom = new int[0x8000];
        rom[0] = 0x4c; // JMP $8000
        rom[2] = rom[0x7ffd] = 0x80;
        drive.pla.updateRom(0, rom);
        bus.reset();
        drive.ON();
        // The data direction register is set first, so that the write to port B drives bit 2 high.
        drive.via2.setByte(2, 0x04);
        drive.via2.setByte(0, 0x04); // motor on
        int cylinder = drive.mechanism.halfTrack;
        // The track register is given the head's own cylinder, so the read needs no seek.
        drive.wd.setByte(1, cylinder); // where the head is
        drive.wd.setByte(2, 1);
        drive.wd.setByte(0, 0x8c); // read sector 1, with the settle delay
        int[] read = new int[600];
        int n = 0;
        for (int c = 0; c < 600_000; c++) {
            bus.clockCycle.execute();
            // Status bit 1 is the data request. Each byte is taken from register 3 as it is
            // offered, and n must end at 512 for the match below.
            if ((drive.wd.getByte(0) & 2) != 0) read[n++] = drive.wd.getByte(3);
        }
        // Sector 1 of the register is image sector 0, and cylinder c is image track c + 1.
        int at = disk.image.offset(cylinder + 1, 0);
        assertArrayEquals(Arrays.copyOfRange(disk.image.data, at, at + 512), Arrays.copyOf(read, n));
        for (int c = 0; c < 1_500_000; c++) bus.clockCycle.execute(); // seven idle turns
        drive.wd.setByte(3, cylinder);
        // Command $1C seeks to the data register's cylinder with verify. Status bit 0 (busy) and
        // bit 4 (seek error) must both be clear.
        drive.wd.setByte(0, 0x1c); // seek the same cylinder and verify it
        for (int c = 0; c < 300_000; c++) bus.clockCycle.execute();
        assertEquals(0, drive.wd.getByte(0) & 0x11); // done, no seek error
    }
}
