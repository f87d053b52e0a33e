package peripheral.cbm1541;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.MasterClock;

import media.D64;
import media.DOS;

import org.junit.jupiter.api.Test;

import peripheral.SerialBus;

import ui.DriveSelector;

class CBM1541Test {
    final SerialBus bus = new SerialBus(new MasterClock(), new DriveSelector());
    final CBM1541 drive = (CBM1541) bus.fd_drive[0].currentDriveModel;
    final CBM1541.Mechanism mechanism = drive.mechanism;

    @Test
    void theHeadStepsHalfTracksAndBytesPassAtTheRateOfTheZone() {
        // 174848 bytes is 683 blocks of 256, a 35-track image.
        drive.insert(new D64(new byte[174848], null));
        // Phase 3 after reset puts the head on half track 33; phases 0, 1, 2, 1 step it out and back.
        int[] phases = {0, 1, 2, 1};
        int[] halfTracks = {34, 35, 36, 35};
        for (int i = 0; i < phases.length; i++) {
            mechanism.control(phases[i]);
            assertEquals(halfTracks[i], mechanism.halfTrack);
        }
        mechanism.control(2);
        // On track 19, in zone 2.
        assertEquals(DOS.trackSize(2), mechanism.disk.track.end_of_track);

        for (int zone = 0; zone < 4; zone++) {
            // Bytes 0, 1, 2 ... have no run of ten ones, so no SYNC is seen among them.
            for (int i = 0; i < mechanism.disk.track.end_of_track; i++) mechanism.disk.track.rawData[i] = i & 0x7f;
            mechanism.disk.track.headOffset = 0;
            // Phase 2 keeps the head on track 19, 4 turns the motor on and bits 5 and 6 pick the
            // zone's bit rate.
            mechanism.control(2 | 4 | zone << 5);
            // Zone 0 gives 32 cycles a byte, zone 3 gives 26.
            int byteTime = 32 - 2 * zone;
            // One cycle short of ten byte times the last byte read is 8; byte 9 lands on the very
            // next cycle, which pins the rate exactly.
            for (int c = 0; c < 10 * byteTime - 1; c++) mechanism.clockCycle.execute();
            assertEquals(8, mechanism.readByte);
            mechanism.clockCycle.execute();
            assertEquals(9, mechanism.readByte);
            assertFalse(mechanism.sync);
        }
    }

    @Test
    void theDriveRunsItsRomOnTheBusClock() {
        int[] rom = new int[0x4000];
        // $C000: LDA #$42, STA $0300, JMP $C005; reset vector $C000.
        System.arraycopy(new int[]{0xa9, 0x42, 0x8d, 0x00, 0x03, 0x4c, 0x05, 0xc0}, 0, rom, 0, 8);
        // With the ROM at $C000, offset 0x3ffd is $FFFD; the low byte stays 0.
        rom[0x3ffd] = 0xc0;
        drive.pla.updateRom(0, rom);
        bus.reset();
        for (int c = 0; c < 20; c++) bus.clockCycle.execute();
        assertEquals(0x42, drive.pla.getRam()[0x300]);
    }

    @Test
    void atnReachesVia1AndTheDriveAnswersOnData() {
        drive.via1.setByte(12, 1); // CA1 interrupt on the rising edge: ATN asserted
        // Register 14 with bit 7 set enables the CA1 interrupt, bit 1.
        drive.via1.setByte(14, 0x82);
        drive.via1.setByte(2, 0x1a); // PB1, PB3, PB4 out, all low: the drive lets go of the bus
        drive.via1.setByte(0, 0);
        assertTrue(bus.data());
        bus.ATN = false;
        bus.atnChanged();
        assertFalse(bus.data());
        // Bit 1 is CA1's flag and bit 7 the flag of any enabled interrupt.
        assertEquals(0x82, drive.via1.getByte(13) & 0x82);
        // Setting ATNA (PB4) as the program acknowledges releases DATA.
        drive.via1.setByte(0, 0x10);
        assertTrue(bus.data());
    }
}
