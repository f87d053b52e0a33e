package model.commodore64;

import common.Scheduler;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ui.videoOut.VideoDisplay;

public class StartC64 extends CBM_Computer {

    private final C64Settings c64Settings;

    public StartC64(Scheduler scheduler) {
        super(scheduler);
        // C64Settings uses c64pla only in its listeners and addSettings, so it can be built before
        // the PLA exists.
        settings = c64Settings = new C64Settings(this, scheduler);
    }

    @Override
    public void connectDisplay(VideoDisplay display) {
        // The PLA is built here, as it needs the display; fileMenu, start and updatePaths use it.
        pla = c64pla = new C64PLA(display, scheduler, c64Settings.driveSelector);
        super.connectDisplay(display);
        connect(c64pla);
        // C64MEM is registered only by the C64, after the shared parts; like the other keys, it
        // must match the snapshot files.
        snapshot.register("C64MEM", c64pla);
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

    /**
     * Called from start() only on the first start.
     */
    @Override
    protected void setDefaultState() {
        c64Settings.setDefaultState();
    }

    @Override
    public String getName() {
        return "c64";
    }
}
