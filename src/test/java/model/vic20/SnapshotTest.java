/*
 * Starts one VIC-20 for the class and loads a program that counts frames on the screen. It packs
 * the visible machine state into strings and compares them before a snapshot is saved, after a
 * reset, and after the .zsf is restored. Other tests check the file's header, module names and
 * screenshot, that a file which is no snapshot changes nothing, and that restoring swaps drive 8
 * to the 1541 or 1571 model it was saved with.
 */
package model.vic20;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.Snapshot;

import files.ZSF;

import peripheral.DriveModel;
import peripheral.FloppyDrive;
import peripheral.cbm1541.CBM1541;
import peripheral.cbm1571.CBM1571;

import portal.Started;
import portal.Z64K;

import ui.DriveSelector;
import ui.videoOut.VideoDisplay;

/**
 * Snapshots of the running VIC-20: written to a .zsf, loaded into a changed machine, which then
 * runs on from where it was saved.
 */
class SnapshotTest {
    /**
     * Shared by every test in the class; the first test resets this machine and then restores it
     * from its file.
     */
    private static Z64K z;
    private static VIC20PLA pla;
    private static StartVIC20 vic20;
    private static DriveModel drive;
    /**
     * JUnit fills this static field with one temporary directory for the whole class.
     */
    @TempDir
    static File dir;

    /** 10 SYS4109: four '0' digits at the top left of the screen, then one count a frame. */
    private static final int[] COUNTER = {0x01, 0x10, 0x0B, 0x10, 10, 0, 0x9E, '4', '1', '0', '9', 0, 0, 0,
            0xA9, 0x30, 0xA2, 0x03, 0x9D, 0x00, 0x1E, 0xCA, 0x10, 0xFA, // LDA #'0' LDX #3 STA $1E00,X DEX BPL
            0xAD, 0x04, 0x90, 0xD0, 0xFB, 0xAD, 0x04, 0x90, 0xF0, 0xFB, // wait for raster line 0, then past it
            0xA2, 0x03, 0xFE, 0x00, 0x1E, 0xBD, 0x00, 0x1E, 0xC9, 0x3A, 0xD0, 0xEA, // count up digit X
            0xA9, 0x30, 0x9D, 0x00, 0x1E, 0xCA, 0x10, 0xEE, 0x30, 0xE0}; // '9' wraps to '0', carry left

    @BeforeAll
    static void startAndRunTheCounter() throws InterruptedException {
        z = Started.machine("vic20");
        vic20 = (StartVIC20) z.computer;
        pla = vic20.vic20pla;
        drive = pla.Sbus.fd_drive[0].currentDriveModel;
        // Thirty frames run before the load and forty after, so the counter is on screen and
        // counting when a test starts.
        frames(30);
        byte[] prg = new byte[COUNTER.length];
        for (int i = 0; i < prg.length; i++) prg[i] = (byte) COUNTER[i];
        pla.loadfile(prg, true, 0, true);
        frames(40);
    }

    private static void frames(int n) {
        // 22168 cycles are taken as one frame, so frames(10) runs 221,680 cycles.
        Started.cycles(z, n * 22168);
    }

    private static int count() {
        int[] digits = pla.md(0x1e00, 4);
        // The screen codes of the digits, 0x30 to 0x39, are also their ASCII codes, so 0x30 0x30
        // 0x31 0x32 parses as 12.
        return Integer.parseInt(new String(digits, 0, 4));
    }

    /** The CPU and its clock, the VIAs, the VIC, RAM, colour RAM and the screen. */
    private static String machine() {
        int[] ram = pla.getRam();
        // Everything goes into one string, so a single assertEquals compares CPU, clock tick, VIA,
        // VIC and memory state at once.
        StringBuilder s = new StringBuilder(pla.maincpu.get_state_values() + pla.clock.tick);
        for (int r = 0; r < 16; r++) s.append(' ').append(pla.VIA1.peek(r)).append(',').append(pla.VIA2.peek(r));
        for (int r = 0; r < 16; r++) s.append(' ').append(pla.vic.getByte(r));
        return s.append(Arrays.toString(Arrays.copyOf(ram, 0x2000))).append(Arrays.toString(Arrays.copyOfRange(ram, 0x9400, 0x9800)))
                .append(z.computer.videoChip.getScreenCharacters()).toString();
    }

    private static String driveState(DriveModel drive) {
        return drive.pla.cpu.get_state_values() + drive.pla.clock.tick + Arrays.toString(drive.pla.getRam());
    }

    private static ZSF read(File file) throws Exception {
        ZSF zsf = new ZSF();
        zsf.read(Files.readAllBytes(file.toPath()));
        return zsf;
    }

    @Test
    void aLoadedSnapshotCountsOnFromWhereItWasSaved() throws Exception {
        // asked for while the drive's CPU is inside an instruction
        while (!pla.maincpu.clockCycle.isFetchCycle() || drive.pla.sync()) Started.cycles(z, 1);
        vic20.snapshot.createSnapshot();
        String saved = machine(), savedDrive = driveState(drive);
        int count = count();
        frames(10);
        String ranOn = machine();
        File file = new File(dir, "count.zsf");
        // The file is written only after ten more frames, so a restore that brings back saved
        // shows the file holds what createSnapshot took, not the state at writing.
        vic20.snapshot.zsf.write(file.toString());

        pla.reset(true);
        frames(30);
        // Reset and 30 frames must change the state, or the restore below would pass without doing
        // anything.
        assertNotEquals(saved, machine());
        vic20.snapshot.restoreAll(read(file));
        assertEquals(saved, machine());
        assertEquals(savedDrive, driveState(drive));
        frames(10);
        // One count a frame: a saved count of 57 reads 67 ten frames after the restore.
        assertEquals(count + 10, count());
        // The restored machine runs cycle for cycle as the original did over the same ten frames.
        assertEquals(ranOn, machine());
        // the drive runs on in its DOS (the bus clock's skipped cycles may fall one cycle apart)
        assertTrue(drive.pla.cpu.PC >= 0xc000);
    }

    @Test
    void theFileHoldsTheModulesAndTheScreenshotAndOtherFilesAreRefused() throws Exception {
        // The capture goes into VideoDisplay.screenshot and is handed to the computer, so the
        // snapshot's SETTINGS block carries it.
        z.display.capture();
        z.computer.setScreenshot(VideoDisplay.screenshot);
        vic20.snapshot.createSnapshot();
        File file = new File(dir, "modules.zsf");
        vic20.snapshot.zsf.write(file.toString());
        ZSF zsf = read(file);
        assertEquals("Z64K Snapshot File 3.0 VIC20", zsf.header + " " + zsf.VMAJOR + "." + zsf.VMINOR + " " + zsf.MODULENAME);
        // Set equality needs exactly these 13 module names, no more and no fewer.
        assertEquals(Set.of("SETTINGS", "VIC20MEM", "MAINCPU", "VIC", "SBUS", "VIA1", "VIA2", "AUDIO", "DRIVE8CPU",
                "DRIVE8RAM", "DRIVE8VIA1", "DRIVE8VIA2", "DRIVE8DISK"), zsf.modules.keySet());
        assertArrayEquals(pla.module.snapshot, zsf.modules.get("VIC20MEM"));
        assertArrayEquals(pla.VIA2.module.snapshot, zsf.modules.get("VIA2"));

        // the preview: the PNG of the screen, from the SETTINGS block
        byte[] png = VIC20Settings.getSnapshotScreenshot(zsf.modules.get("SETTINGS"));
        assertArrayEquals(VideoDisplay.screenshot, png);
        assertTrue(ImageIO.read(new ByteArrayInputStream(png)).getWidth() > 200);

        // a file that is no snapshot gives no modules, and loading it leaves the machine running
        File other = new File(dir, "text.zsf");
        byte[] notSnapshot = new byte[200];
        Arrays.fill(notSnapshot, (byte) 'x');
        Files.write(other.toPath(), notSnapshot);
        zsf = read(other);
        assertTrue(zsf.modules.isEmpty());
        String before = machine();
        // No cycles run between the two machine() strings, so they match only if restoring an
        // empty ZSF wrote nothing.
        vic20.snapshot.restoreAll(zsf);
        assertEquals(before, machine());
    }

    @Test
    void aSnapshotPutsInTheDriveModelItWasTakenWith() throws Exception {
        // A separate machine keeps the drive swaps off the shared one.
        Z64K m = Started.machine("vic20");
        Snapshot snapshot = ((StartVIC20) m.computer).snapshot;
        FloppyDrive drive8 = ((StartVIC20) m.computer).vic20pla.Sbus.fd_drive[0];
        File with1541 = new File(dir, "1541.zsf"), with1571 = new File(dir, "1571.zsf");
        Started.cycles(m, 100_000);
        snapshot.createSnapshot();
        snapshot.zsf.write(with1541.toString());
        String state1541 = driveState(drive8.currentDriveModel);
        // select replaces currentDriveModel, which is why the field is read again after each
        // switch.
        drive8.select(DriveSelector.CBM1571);
        Started.cycles(m, 100_000);
        snapshot.createSnapshot();
        snapshot.zsf.write(with1571.toString());
        String state1571 = driveState(drive8.currentDriveModel);

        // The drive is back on the 1541 first, so restoring the 1571 file has to change the model.
        drive8.select(DriveSelector.CBM1541);
        Started.cycles(m, 100_000);
        snapshot.restoreAll(read(with1571));
        assertTrue(drive8.currentDriveModel instanceof CBM1571);
        assertEquals(state1571, driveState(drive8.currentDriveModel));
        snapshot.restoreAll(read(with1541));
        assertTrue(drive8.currentDriveModel instanceof CBM1541);
        assertEquals(state1541, driveState(drive8.currentDriveModel));
    }
}
