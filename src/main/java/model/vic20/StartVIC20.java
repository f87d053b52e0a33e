package model.vic20;

import common.CBM_Computer;
import common.Scheduler;

import ui.videoOut.VideoDisplay;

public class StartVIC20 extends CBM_Computer {

    public VIC20PLA vic20pla;
    private final VIC20Settings vic20Settings;

    public StartVIC20(Scheduler scheduler) {
        super(scheduler);
        settings = vic20Settings = new VIC20Settings(this, scheduler);
    }

    @Override
    protected String[] getTests() {
        return new String[]{"z64kvic20"};
    }

    @Override
    public void connectDisplay(VideoDisplay display) {
        // The PLA is built here rather than in the constructor. fileMenu, start and updatePaths
        // all use vic20pla, so connectDisplay must run first.
        pla = vic20pla = new VIC20PLA(display, vic20Settings.driveSelector);
        super.connectDisplay(display);
        videoChip = vic20pla.vic;
        soundChip = vic20pla.vic.audio;
        vic20pla.scheduler = scheduler;
        // Keys must match those stored in snapshot files. restoreState also reads "SETTINGS" on
        // its own.
        snapshot.register("SETTINGS", settings.snapshotSettings);
        snapshot.register("VIC20MEM", vic20pla);
        snapshot.register("MAINCPU", vic20pla.maincpu);
        snapshot.register("VIC", vic20pla.vic);
        snapshot.register("SBUS", vic20pla.Sbus);
        snapshot.register("VIA1", vic20pla.VIA1);
        snapshot.register("VIA2", vic20pla.VIA2);
        snapshot.register("AUDIO", vic20pla.vic.audio);
        connect(vic20pla.Sbus, vic20pla.c1530, vic20pla.fileLoader, vic20pla.peripheralClock);
    }

    @Override
    protected void setDefaultState() {
        vic20Settings.setDefaultState();
    }

    @Override
    public String getName() {
        return "vic20";
    }

    @Override
    public void prepareDebugCartScreenShot() {
        display.expandScreenShot(2, 1);
    }

}
