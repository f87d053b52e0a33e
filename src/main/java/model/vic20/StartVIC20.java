/*
 * Builds and runs the VIC-20 machine on top of the shared Microcomputer base. connectDisplay
 * creates the memory PLA for the display and registers each chip with the snapshot under a fixed
 * key, which the file menu, start and the save and restore calls then use. start applies settings
 * and resets only on its first run, then starts the scheduler. Restoring takes two calls: the
 * first reads the save file and restores only the settings, and the second restores all modules as
 * a command on the scheduler.
 */
package model.vic20;

import common.Command;
import common.Microcomputer;
import common.Scheduler;
import common.Snapshot;

import files.FileLoader;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import portal.Z64K;

import ui.Application;
import ui.videoOut.VideoDisplay;

public class StartVIC20 extends Microcomputer {

    public VIC20PLA vic20pla;
    final Snapshot snapshot;
    private final  VIC20Settings vic20Settings;

    public StartVIC20(Scheduler scheduler) {
        super(scheduler);
        settings = vic20Settings = new VIC20Settings(this, scheduler);
        snapshot = new Snapshot(this, scheduler) {
            @Override
            protected void preLoadSnapshot() {
                // The reset restores the ROM and cartridge setup in memory before the snapshot
                // modules are loaded over it.
                pla.reset(true); //restore rom/cartridge config in memory 
                stable();
            }
            @Override
            protected void postLoadSnapshot() {
                // Turns on the model of drive 0 after the load.
                vic20pla.Sbus.fd_drive[0].currentDriveModel.ON();
            }
        };
    }

    @Override
    protected String[] getTests() {
        return new String[]{"z64kvic20"};
    }

    @Override
    public void connectDisplay(VideoDisplay display) {
        // Most of what follows reads vic20pla, so it has to be created first.
        pla = vic20pla = new VIC20PLA(display, vic20Settings.driveSelector);
        super.connectDisplay(display);
        videoChip = vic20pla.vic;
        soundChip = vic20pla.vic.audio;
        vic20pla.scheduler = scheduler;
        // These keys must match the module names stored in a snapshot; restoreState looks up the
        // settings under "SETTINGS".
        snapshot.register("SETTINGS", settings.snapshotSettings);
        snapshot.register("VIC20MEM", vic20pla);
        snapshot.register("MAINCPU", vic20pla.maincpu);
        snapshot.register("VIC", vic20pla.vic);
        snapshot.register("SBUS", vic20pla.Sbus);
        snapshot.register("VIA1", vic20pla.VIA1);
        snapshot.register("VIA2", vic20pla.VIA2);
        snapshot.register("AUDIO", vic20pla.vic.audio);
        vic20pla.Sbus.fd_drive[0].registerSnapshot(snapshot);
    }

    @Override
    public void fileMenu(JMenu menu) {
        menu.add(vic20pla.fileLoader.load);
        menu.add(vic20pla.c1530.menu());
        JMenu disk = new JMenu("Disk");
        disk.add(vic20pla.Sbus.fd_drive[0].fileLoader.load);
        menu.add(disk);
        menu.addSeparator();
        JMenu snapshotMenu = new JMenu("Snapshot");
        snapshotMenu.add(snapshot.fileLoader.load);
        snapshotMenu.add(snapshot.fileLoader.save_as);
        menu.add(snapshotMenu);
        JMenu reset = new JMenu(Application.messages.getString("reset"));
        JMenuItem hard = menu_item(scheduler, hardReset, true);
        JMenuItem soft = menu_item(scheduler, softReset, true);
        hard.setText("Hard");
        soft.setText("Soft");
        reset.add(hard);
        reset.add(soft);
        menu.add(reset);
    }

    @Override
    protected void setDefaultState() {
        vic20Settings.setDefaultState();
    }

    @Override
    public void start() {
        scheduler.set_sound_chip(soundChip);
        scheduler.initialise_clocks(pla.clock, vic20pla.peripheralClock);
        // Settings are applied, the machine reset and the default state set only once; later
        // starts only reconfigure the ROMs and restart the scheduler.
        if (!ready) {
            settings.apply(); //apply all settings
            pla.reset(true); 
            ready = true;
            setDefaultState();
        }
        settings.configRoms();
        scheduler.start();
    }

    @Override
    public String getName() {
        return "vic20";
    }

    @Override
    public void saveState() {
       stateChanged = false;
        // The snapshot is built in memory first and then written to the save file.
        snapshot.fileLoader.filename = settings.saveStateFile.toString();
        snapshot.createSnapshot();
        snapshot.zsf.write(settings.saveStateFile.toString());
        // Lets a later restoreState read the file just written.
        settings.allowRestore = true;
    }

    @Override
    public void restoreState() {
        // Set by the branch below; the full restore only runs on the call after the file and
        // settings have been read.
        if (restoreAvailable) {
            // The restore runs as a scheduler command, not directly on the caller's thread.
            scheduler.executeCommand(new Command() {
                @Override
                public void execute() {
                    snapshot.restoreAll(snapshot.zsf);
                    System.out.println("update snapshot attempt");
                    restoreAvailable = false;
                }
            }, true);
        } else {
            //read save state file and restore settings
            snapshot.zsf.read(FileLoader.readFileBytes(settings.saveStateFile));
            snapshot.restoreModule(settings.snapshotSettings, "SETTINGS");
            restoreAvailable = true;
        }
    }

    @Override
    public void closeApplications() {
        super.closeApplications();
        vic20pla.Sbus.close();
    }

    @Override
    public void updatePaths() {
        //file loader directories
        vic20pla.fileLoader.directory = Z64K.globalSettings.getDirectory("vic20_PRG");
        vic20pla.c1530.file_loader.directory = Z64K.globalSettings.getDirectory("vic20_TAPE");
        File diskDir = Z64K.globalSettings.getDirectory("vic20_DISK");
        // Only the first drivesActivated drives get the disk directory.
        for (int i = 0; i < vic20pla.Sbus.driveSelector.drivesActivated; i++) {
            vic20pla.Sbus.fd_drive[i].fileLoader.directory = diskDir;
        }
    }

    @Override
    public void prepareDebugCartScreenShot() {
        display.expandScreenShot(2, 1);
    }

}
