/*
 * Holds the C64-only settings and puts their controls in the settings panel. The mouse and RS-232
 * boxes take effect through commands the scheduler runs between batches of cycles, not directly
 * from the Swing event thread. The mouse choice also travels through the snapshot's SETTINGS
 * block, and apply() pushes it into the PLA.
 */
package model.commodore64;

import common.Command;
import common.Scheduler;

import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ui.DriveSelector;
import ui.MachineSettings;

/**
 * The C64's settings: its drives, ROM files, the 1351 mouse in control port 1, the RS-232
 * interface on the user port with the address it dials, and the SETTINGS block of a snapshot with
 * the screenshot for the preview.
 */
public class C64Settings extends MachineSettings {
    public DriveSelector driveSelector = new DriveSelector();
    private final JCheckBox mouse = new JCheckBox("1351 mouse in port 1");
    private final JCheckBox rs232 = new JCheckBox("RS-232 on the user port, dialling");
    private final CBM_Computer c64;

    public C64Settings(CBM_Computer computer, Scheduler scheduler) {
        super(scheduler, computer);
        c64 = computer;
        // Save State writes this file and Restore State reads it back.
        saveStateFile = new File(jarDir, "c64.zsf");
        snapshotSettings = new ScreenshotSettings() {
            @Override
            public void snapshot() {
                super.snapshot();
                // The box's state goes out as 1 or 0 under snapshot key 1, and the box is then set
                // from the value that comes back.
                mouse.setSelected(snapshot(1, mouse.isSelected() ? 1 : 0) == 1);
                if (module.snapshot_mode == 1) useMouse();
            }
        };
        mouse.setFocusable(false);
        mouse.addActionListener(e -> scheduler.executeCommand(new Command() {
            @Override
            public void execute() {
                useMouse();
            }
        }, true));
        rs232.setFocusable(false);
        rs232.addActionListener(e -> scheduler.executeCommand(new Command() {
            @Override
            public void execute() {
                c64.c64pla.userport.setEnabled(rs232.isSelected());
            }
        }, true));
    }

    public void setDefaultState() {
        // By default one drive is activated, so updatePaths gives a disk folder only to drive 0.
        driveSelector.drivesActivated = 1;
    }

    @Override
    public void apply() {
        super.apply();
        // The mouse box is not covered by super.apply(), so its state is copied into the PLA here.
        useMouse();
    }

    private void useMouse() {
        c64.c64pla.mouse.enabled = mouse.isSelected();
    }

    @Override
    public void configRoms() {
        readRoms("c64", new String[]{"basic", "kernal", "chargen"});
    }

    @Override
    public void addSettings(JPanel panel) {
        // The drive selector panel is built around the first drive on the serial bus.
        panel.add(driveSelector.panel(scheduler, c64.c64pla.Sbus.fd_drive[0]));
        panel.add(mouse);
        JPanel userport = new JPanel(new FlowLayout(FlowLayout.LEFT));
        userport.add(rs232);
        userport.add(c64.c64pla.userport.addressField());
        userport.add(c64.c64pla.userport.status);
        panel.add(userport);
        panel.add(c64.c64pla.c64Cartridge.cartridgeUI.panel);
    }
}
