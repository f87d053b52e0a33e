package model.commodore128;

import common.Scheduler;

import java.io.File;

import javax.swing.JPanel;

import ui.DriveSelector;
import ui.MachineSettings;
import ui.RomConfiguration;

/**
 * The C128's settings: its drives, its ROM files with those of C64 mode and the function ROM
 * sockets, the expansion port, and the SETTINGS block of a snapshot with the screenshot for the
 * preview.
 */
public class C128Settings extends MachineSettings {
    public DriveSelector driveSelector = new DriveSelector();
    private final StartC128 c128;

    public C128Settings(StartC128 computer, Scheduler scheduler) {
        super(scheduler, computer);
        c128 = computer;
        saveStateFile = new File(jarDir, "c128.zsf");
        snapshotSettings = new ScreenshotSettings();
    }

    public void setDefaultState() {
        driveSelector.drivesActivated = 1;
    }

    @Override
    public void configRoms() {
        // C64 mode runs on the C64's ROMs, types 0-2; the C128's own are types 6-8
        readRoms("c64", new String[]{"basic", "kernal", "chargen"});
        readRoms("c128", new String[]{"basic", "chargen", "kernal"}, 6);
        RomConfiguration.internal.load(jarDir);
        RomConfiguration.external.load(jarDir);
    }

    @Override
    protected void addSettings(JPanel panel) {
        panel.add(driveSelector.panel(scheduler, c128.c128pla.Sbus.fd_drive[0]));
        panel.add(c128.c128pla.c64Cartridge.cartridgeUI.panel);
    }
}
