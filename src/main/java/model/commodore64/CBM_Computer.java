package model.commodore64;

import common.Command;
import common.MasterClock;
import common.Microcomputer;
import common.Scheduler;
import common.Snapshot;

import files.FileFormat;
import files.FileLoader;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import peripheral.Datasette;
import peripheral.SerialBus;

import portal.Z64K;

import ui.Application;

/**
 * What the starts of the C64 and the C128 share: program, tape and disk loading in the File menu,
 * snapshots, Save/Restore State, resets, and the start on the machine's two clocks. A machine
 * hands its parts over with connect() when its PLA is made.
 */
public class CBM_Computer extends Microcomputer {
    public C64PLA c64pla;
    protected final Snapshot snapshot;
    private SerialBus sbus;
    private Datasette c1530;
    private FileLoader programs;
    private MasterClock peripheralClock;

    public CBM_Computer(Scheduler scheduler) {
        super(scheduler);
        snapshot = new Snapshot(this, scheduler) {
            @Override
            protected void preLoadSnapshot() {
                pla.reset(true); //restore rom/cartridge config in memory
                // a few cycles on, to an instruction boundary
                stable();
            }

            @Override
            protected void postLoadSnapshot() {
                // Runs after every module is restored, so the drive starts from the loaded state.
                sbus.fd_drive[0].currentDriveModel.ON();
            }
        };
    }

    /**
     * The parts the C64 and the C128 share: the chips registered with the snapshot under their
     * keys, which must match those stored in snapshot files, and the media the File menu loads.
     */
    protected void connect(C64PLA c64pla) {
        this.c64pla = c64pla;
        videoChip = c64pla.vicii;
        soundChip = c64pla.sid_chip;
        sbus = c64pla.Sbus;
        c1530 = c64pla.c1530;
        programs = programLoader();
        peripheralClock = c64pla.peripheralClock;
        // restoreState's first call restores this key alone, before any other module.
        snapshot.register("SETTINGS", settings.snapshotSettings);
        snapshot.register("MAINCPU", c64pla.mos6510);
        snapshot.register("VIC", c64pla.vicii);
        snapshot.register("SID", c64pla.sid_chip);
        snapshot.register("CIA1", c64pla.cia1);
        snapshot.register("CIA2", c64pla.cia2);
        snapshot.register("SBUS", sbus);
        snapshot.register("TAPE", c1530);
        snapshot.register("CARTRIDGE", c64pla.c64Cartridge);
        // The drive registers its own parts under its own keys.
        sbus.fd_drive[0].registerSnapshot(snapshot);
    }

    /** A loader of .prg files that loads and runs them between two batches of cycles. */
    private FileLoader programLoader() {
        return new FileLoader(new FileFormat[] {new FileFormat("prg") {
            @Override
            public void read(byte[] buffer) {
                // The load waits for a scheduler command, so memory is not written while a batch
                // of cycles runs.
                scheduler.executeCommand(new Command() {
                    @Override
                    public void execute() {
                        pla.loadfile(buffer, true, 0, true);
                    }
                }, true);
            }
        }}, "program", new File("."));
    }

    @Override
    public void fileMenu(JMenu menu) {
        menu.add(programs.load);
        menu.add(c1530.menu());
        JMenu disk = new JMenu("Disk");
        disk.add(sbus.fd_drive[0].fileLoader.load);
        menu.add(disk);
        // Machine-specific entries sit between the media and the Snapshot menu.
        machineMenu(menu);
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

    /** The machine's own File menu entries, after the media. */
    protected void machineMenu(JMenu menu) {
    }

    @Override
    public void start() {
        // The sound chip is handed to the scheduler before the clocks are bound and the scheduler
        // starts.
        scheduler.set_sound_chip(soundChip);
        // Clocks are rebound on every start.
        scheduler.initialise_clocks(pla.clock, peripheralClock);
        // Settings are applied and the machine reset only on the first start; ROMs are configured
        // every time.
        if (!ready) {
            settings.apply();
            pla.reset(true);
            ready = true;
            // The default state is set only after the first apply() and reset, so neither of them
            // overwrites it.
            setDefaultState();
        }
        settings.configRoms();
        scheduler.start();
    }

    @Override
    public void saveState() {
        // Saving clears the changed flag before the file is written.
        stateChanged = false;
        // The file name is set before the snapshot is created, and restoreState reads the same file
        // back.
        snapshot.fileLoader.filename = settings.saveStateFile.toString();
        snapshot.createSnapshot();
        snapshot.zsf.write(settings.saveStateFile.toString());
        // Restore is allowed only once a state file has been written.
        settings.allowRestore = true;
    }

    @Override
    public void restoreState() {
        // Restoring takes two calls. The first reads the file and restores only settings. The
        // second restores every module inside a scheduler command.
        if (restoreAvailable) {
            scheduler.executeCommand(new Command() {
                @Override
                public void execute() {
                    snapshot.restoreAll(snapshot.zsf);
                    // Clearing the flag here means a later restoreState reads the file again,
                    // instead of restoring the old contents a second time.
                    restoreAvailable = false;
                }
            }, true);
        } else {
            snapshot.zsf.read(FileLoader.readFileBytes(settings.saveStateFile));
            snapshot.restoreModule(settings.snapshotSettings, "SETTINGS");
            // The second call restores from the zsf already read here, so the file is not read
            // again between the two calls.
            restoreAvailable = true;
        }
    }

    @Override
    public void closeApplications() {
        super.closeApplications();
        // The serial bus is closed after the shared applications.
        sbus.close();
    }

    /** Program, tape and disk folders: <name>/PRG, <name>/TAPE, <name>/DISK. */
    @Override
    public void updatePaths() {
        // Directory keys are the machine name plus a suffix, e.g. "c64_PRG" for the C64.
        programs.directory = Z64K.globalSettings.getDirectory(getName() + "_PRG");
        c1530.file_loader.directory = Z64K.globalSettings.getDirectory(getName() + "_TAPE");
        File diskDir = Z64K.globalSettings.getDirectory(getName() + "_DISK");
        // Only activated drives get the disk directory.
        for (int i = 0; i < sbus.driveSelector.drivesActivated; i++)
            sbus.fd_drive[i].fileLoader.directory = diskDir;
    }
}
