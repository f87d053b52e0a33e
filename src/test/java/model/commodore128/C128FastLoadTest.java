package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import media.D64;
import media.D71;
import media.TestImages;

import peripheral.cbm1571.CBM1571;
import peripheral.cbm1571.CBM1571Test;

import portal.Started;
import portal.Z64K;

/**
 * The C128 on its stand-in ROMs with drive 8 switched to a 1571 in the settings: LOAD"NAME",8 of
 * a program on the back of a .d71 comes over fast serial, and RUN runs it. With the default 1541
 * a long program comes whole the slow way, in some 10 s as on the C64, and so does a short one
 * after a snapshot of the machine in slow mode is saved and restored.
 */
class C128FastLoadTest {
    @Test
    void loadsFromA71OverFastSerialAndRuns() throws InterruptedException {
        Z64K z = Started.machine("c128");
        C128PLA pla = ((StartC128) z.computer).c128pla;
        JPanel settings = new JPanel();
        ((C128Settings) z.computer.settings).addSettings(settings);
        Started.find(settings, JRadioButton.class).stream().filter(b -> b.getText().equals("1571")).findFirst().get().doClick();
        assertTrue(pla.Sbus.fd_drive[0].currentDriveModel instanceof CBM1571);
        byte[] prg = CBM1571Test.program(0x1c01, 5, 0x0400, 1000);
        pla.Sbus.fd_drive[0].insert(new D71(CBM1571Test.disk(349696, CBM1571Test.D71_AT, 18, 1, 40, prg), null));
        // Lets the machine reach BASIC before anything is typed.
        Started.cycles(z, 2_000_000);
        assertTrue(CBM1571Test.typeAndWait(z, "load\"name\",8").contains("loading"), CBM1571Test.screen(z));
        assertEquals(0x80, pla.ram[0xa6] & 0x80); // the loader heard the drive answer fast
        CBM1571Test.typeAndWait(z, "run");
        assertEquals(5, pla.ram[0x400]);
    }

    @Test
    void loadsALongProgramFromA1541() throws InterruptedException {
        Z64K z = Started.machine("c128");
        C128PLA pla = ((StartC128) z.computer).c128pla;
        byte[] disk = TestImages.d64();
        TestImages.file(disk, 0, "NAME", 17, CBM1571Test.program(0x1c01, 6, 0x0400, 4000));
        pla.Sbus.fd_drive[0].insert(new D64(disk, null));
        Started.cycles(z, 2_000_000);
        CBM1571Test.typeAndWait(z, "load\"name\",8");
        assertEquals(0x1c01 + 3998, pla.ram[0x2d] | pla.ram[0x2e] << 8);
        CBM1571Test.typeAndWait(z, "run");
        assertEquals(6, pla.ram[0x400]);
    }

    /** RAM, the 8502's registers, the VDC's registers and a corner of its RAM. */
    private static String state(C128PLA pla) {
        String vdc = pla.vdc.stat();
        // Only the VDC status before "Calc" is compared; if "Calc" were missing, indexOf would
        // give -1 and substring would throw.
        return pla.mos6510.get_state_values() + Arrays.toString(pla.ram) + vdc.substring(0, vdc.indexOf("Calc"))
                + pla.vdc.mem(0x1230);
    }

    /** 8502 cycles in a second of the drives' clock, in slow mode one a 1 MHz tick. */
    private static int slowCyclesPerSecond(Z64K z, C128PLA pla) {
        // Two million cycles of the machine's clock make one second for the drives.
        int from = pla.slowClock.tick;
        Started.cycles(z, 2_000_000);
        return pla.slowClock.tick - from;
    }

    @Test
    void aSnapshotTakenAt1MHzRunsOnAt1MHzAndLoads(@TempDir File dir) throws InterruptedException {
        Z64K z = Started.machine("c128");
        StartC128 c128 = (StartC128) z.computer;
        C128PLA pla = c128.c128pla;
        byte[] disk = TestImages.d64();
        TestImages.file(disk, 0, "NAME", 17, CBM1571Test.program(0x1c01, 7, 0x0400, 300));
        pla.Sbus.fd_drive[0].insert(new D64(disk, null));
        Started.cycles(z, 2_000_000);
        int[][] writes = {{18, 0x12}, {19, 0x34}, {31, 0x5a}}; // $5A into VDC RAM at $1234
        for (int[] w : writes) {
            pla.vdc.setAddress(w[0]);
            pla.vdc.set_data(w[1]);
            Started.cycles(z, 100);
        }
        // The snapshot is written to a temporary directory, so no file outlives the test.
        c128.settings.saveStateFile = new File(dir, "c128.zsf");
        c128.saveState();
        // Taken right after saving, so it describes what the snapshot holds.
        String saved = state(pla);
        int before = slowCyclesPerSecond(z, pla);
        pla.reset(true);
        Started.cycles(z, 1000);
        // The reset must change the state, or the restore below would prove nothing.
        assertNotEquals(saved, state(pla));
        c128.restoreState();
        // Restored a second time, from the already restored state; the result must still match the
        // snapshot.
        c128.restoreState();
        assertEquals(saved, state(pla));
        // the 8502 runs on in slow mode at 1 MHz, not at half that, and LOAD"NAME",8 still works
        assertEquals(before, slowCyclesPerSecond(z, pla), 1000);
        CBM1571Test.typeAndWait(z, "load\"name\",8");
        CBM1571Test.typeAndWait(z, "run");
        assertEquals(7, pla.ram[0x400]);
    }
}
