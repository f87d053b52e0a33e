package model.commodore64;

import common.CBM_Computer;
import common.Scheduler;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ui.videoOut.VideoDisplay;

public class StartC64 extends CBM_Computer {

    public C64PLA c64pla;
    private final C64Settings c64Settings;

    public StartC64(Scheduler scheduler) {
        super(scheduler);
        settings = c64Settings = new C64Settings(this, scheduler);
    }

    @Override
    public void connectDisplay(VideoDisplay display) {
        // The PLA is built here, as it needs the display; fileMenu, start and updatePaths use it.
        pla = c64pla = new C64PLA(display, scheduler, c64Settings.driveSelector);
        super.connectDisplay(display);
        videoChip = c64pla.vicii;
        soundChip = c64pla.sid_chip;
        // Keys must match those stored in snapshot files.
        snapshot.register("SETTINGS", settings.snapshotSettings);
        snapshot.register("C64MEM", c64pla);
        snapshot.register("MAINCPU", c64pla.mos6510);
        snapshot.register("VIC", c64pla.vicii);
        snapshot.register("SID", c64pla.sid_chip);
        snapshot.register("CIA1", c64pla.cia1);
        snapshot.register("CIA2", c64pla.cia2);
        snapshot.register("SBUS", c64pla.Sbus);
        snapshot.register("TAPE", c64pla.c1530);
        snapshot.register("CARTRIDGE", c64pla.c64Cartridge);
        connect(c64pla.Sbus, c64pla.c1530, programLoader(), c64pla.peripheralClock);
    }

    /** The expansion port: a .crt or an REU goes in, or the cartridge comes out; each powers the machine up. */
    @Override
    protected void machineMenu(JMenu menu) {
        JMenu cartridge = new JMenu("Cartridge");
        cartridge.add(c64pla.c64Cartridge.file_loader.load).setText("Insert .crt or .reu");
        JMenuItem reu = menu_item(scheduler, c64pla.c64Cartridge.insertREU, true);
        reu.setText("Insert REU (512 KB)");
        cartridge.add(reu);
        JMenuItem eject = menu_item(scheduler, c64pla.c64Cartridge.eject, true);
        eject.setText("Eject");
        cartridge.add(eject);
        menu.add(cartridge);
    }

    @Override
    protected void setDefaultState() {
        c64Settings.setDefaultState();
    }

    @Override
    public String getName() {
        return "c64";
    }
}
