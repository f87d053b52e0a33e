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
        drive.insert(new D64(new byte[174848], null));
        int[] phases = {2, 3, 0, 1, 0};
        int[] halfTracks = {34, 35, 36, 37, 36};
        for (int i = 0; i < phases.length; i++) {
            mechanism.control(phases[i]);
            assertEquals(halfTracks[i], mechanism.halfTrack);
        }
        // On track 19 (zone 2); a half track has no data of its own.
        assertEquals(DOS.trackSize(2), mechanism.disk.track.end_of_track);
        mechanism.control(1);
        assertEquals(DOS.trackSize(2), mechanism.disk.track.end_of_track);

        for (int zone = 0; zone < 4; zone++) {
            // Bytes 0, 1, 2 ... have no run of ten ones, so no SYNC is seen among them.
            for (int i = 0; i < mechanism.disk.track.end_of_track; i++) mechanism.disk.track.rawData[i] = i & 0x7f;
            mechanism.disk.track.headOffset = 0;
            mechanism.control(1 | 4 | zone << 5);
            int byteTime = 32 - 2 * zone;
            for (int c = 0; c < 10 * byteTime - 1; c++) mechanism.clockCycle.execute();
            assertEquals(8, mechanism.readByte);
            mechanism.clockCycle.execute();
            assertEquals(9, mechanism.readByte);
            assertFalse(mechanism.sync);
        }
    }

    @Test
    void atnReachesVia1AndTheDriveAnswersOnData() {
        assertTrue(bus.data());
        bus.ATN = false;
        bus.atnChanged();
        assertFalse(bus.data());
    }
}
