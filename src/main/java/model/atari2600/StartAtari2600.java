/*
 * Sets up the Atari 2600 machine. connectDisplay builds the PLA and picks up its TIA as video and
 * sound chip, and start wires these into the scheduler.
 */
package model.atari2600;

import common.Microcomputer;
import common.Scheduler;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ui.Application;
import ui.MachineSettings;
import ui.videoOut.VideoDisplay;

public class StartAtari2600 extends Microcomputer {
	private Atari2600PLA atariPLA;
	public StartAtari2600(Scheduler scheduler) {
		super(scheduler);
        settings = new MachineSettings(scheduler,this);

    }

	@Override public void connectDisplay(VideoDisplay videoDisplay) {
		// The PLA exists only after connectDisplay, so start and fileMenu must be called after it.
		pla = atariPLA = new Atari2600PLA(scheduler);
		super.connectDisplay(videoDisplay);
		videoChip = atariPLA.tia;
		soundChip = atariPLA.tia.audio;
	}

	@Override public void start() {
		scheduler.set_sound_chip(soundChip);
		scheduler.initialise_clocks(pla.clock, peripheral());
		// The hard reset happens only on the first start. Later starts resume without a reset.
		if (!ready) {
			pla.reset(true);
			ready = true;
		}
		scheduler.start();
	}

	@Override public void fileMenu(JMenu file) {
		file.add(atariPLA.atari2600_cartridge.file_loader.load);
		file.addSeparator();
		JMenu reset = new JMenu(Application.messages.getString("reset"));
		JMenuItem hard = menu_item(scheduler, hardReset, true);
		JMenuItem soft = menu_item(scheduler, softReset, true);
		hard.setText("Hard");
		soft.setText("Soft");
		reset.add(hard);
		reset.add(soft);
		file.add(reset);
	}
}
