package model.commodore64.cartridge;

import common.Command;
import common.IntegratedCircuit;

import files.FileFormat;
import files.FileLoader;

import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import model.commodore64.C64PLA;

/**
 * The expansion port: a .crt loaded through file_loader is plugged in as the cartridge class of
 * its hardware type and the machine is powered up with it; eject takes it out again. Its snapshot
 * carries the image, so a restored state has the same cartridge in.
 */
public class Cartridge_Slot extends IntegratedCircuit {
	public final JButton ejectButton = new JButton("Eject");
	/** The GAME line: selected while it is high. */
	public final JToggleButton ga = new JToggleButton("GAME");
	public final FileLoader file_loader;
	public final CartridgeUI cartridgeUI = new CartridgeUI();
	public final CPM cpm = new CPM();
	private final C64PLA memory;
	/** Cartridges without a ROM image, which the slot's own buttons plug in: past the .crt types. */
	public static final int SWIFTLINK = 1000, DIGIMAX = 1001;

	/** The slot's panel: what is plugged in, and the cartridge's own controls. */
	public static class CartridgeUI {
		public final JLabel cartridgeInfo = new JLabel();
		public final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JPanel controls = new JPanel();

		CartridgeUI() {
			panel.add(cartridgeInfo);
			panel.add(controls);
		}
	}

	/** The C128's CP/M cartridge; the C64 has none. */
	public static class CPM {
		public boolean enabled;
	}

	public Cartridge_Slot(C64PLA memory) {
		this.memory = memory;
		includeInSnapshot = true;
		file_loader = new FileLoader(new FileFormat[] {memory.crt}, "cartridge", new File("./cartridge"));
		memory.crt.action_on_load = powerUp;
		ejectButton.setFocusable(false);
		ejectButton.addActionListener(e -> memory.scheduler.executeCommand(eject, true));
		ga.setFocusable(false);
		ga.addActionListener(e -> memory.scheduler.executeCommand(new Command() {
			@Override
			public void execute() {
				memory.cartridge.GAME = ga.isSelected();
				memory.memoryBank.changeMemConfig();
			}
		}, true));
		cartridgeUI.panel.add(insertButton("SwiftLink", SWIFTLINK));
		cartridgeUI.panel.add(insertButton("Digimax", DIGIMAX));
		plug();
	}

	private JButton insertButton(String name, int type) {
		JButton button = new JButton(name);
		button.setFocusable(false);
		button.addActionListener(e -> memory.scheduler.executeCommand(new Command() {
			@Override
			public void execute() {
				insert(type);
			}
		}, true));
		return button;
	}

	/** Plugs in one of the cartridges without an image, as loading a .crt plugs its type. */
	public void insert(int type) {
		memory.crt.eject();
		memory.crt.type = type;
		powerUp.execute();
	}

	private final Command powerUp = new Command() {
		@Override
		public void execute() {
			plug();
			memory.reset(true);
		}
	};

	public final Command eject = new Command() {
		@Override
		public void execute() {
			memory.crt.eject();
			powerUp.execute();
		}
	};

	/** The cartridge class for the image's hardware type; -1 is an empty slot. */
	private void plug() {
		memory.cartridge.eject();
		memory.cartridge = switch (memory.crt.type) {
			case -1, 0 -> new Cartridge(memory);
			case SWIFTLINK -> new SwiftLink(memory);
			case DIGIMAX -> new Digimax(memory);
			// the other hardware types join here, each by its CRT type number
			default -> {
				System.out.println("Cartridge type " + memory.crt.type + " is not supported yet");
				memory.crt.eject();
				yield new Cartridge(memory);
			}
		};
		memory.cartridge.module = module;
		JPanel top = new JPanel();
		memory.cartridge.setTopPanel(top);
		if (memory.crt.type >= 0) memory.cartridge.connect();
		memory.cartridge.reset();
		memory.memoryBank.changeMemConfig();
		SwingUtilities.invokeLater(() -> {
			cartridgeUI.cartridgeInfo.setText(memory.crt.type < 0 ? "No cartridge"
					: memory.cartridge.getName() + (memory.crt.name.isEmpty() ? "" : ": " + memory.crt.name));
			ga.setSelected(memory.cartridge.GAME);
			cartridgeUI.controls.removeAll();
			cartridgeUI.controls.add(top);
			if (memory.crt.type >= 0) memory.cartridge.setControlPanel(cartridgeUI.controls);
			cartridgeUI.panel.revalidate();
			cartridgeUI.panel.repaint();
		});
	}

	public boolean cpmInserted() {
		return false;
	}

	/** Where an REU image turns the slot into the REU, when that cartridge joins. */
	public void enable_reu() {
	}

	public void hardreset() {
		memory.cartridge.hardreset();
	}

	@Override
	public void reset() {
		memory.cartridge.reset();
	}

	@Override
	public void snapshot() {
		byte[] image = memory.crt.dataBuffer;
		int size = snapshot(4, image.length);
		if (module.snapshot_mode == 1) image = new byte[size];
		for (int i = 0; i < size; i++)
			image[i] = (byte) snapshot(1, image[i] & 0xff);
		if (module.snapshot_mode == 1) {
			if (size == 0) memory.crt.eject();
			else memory.crt.init(image);
			plug();
		}
		memory.cartridge.EXROM = snapshot(1, memory.cartridge.EXROM ? 1 : 0) == 1;
		memory.cartridge.GAME = snapshot(1, memory.cartridge.GAME ? 1 : 0) == 1;
		memory.cartridge.snapshot();
		if (module.snapshot_mode == 1) memory.memoryBank.changeMemConfig();
	}
}
