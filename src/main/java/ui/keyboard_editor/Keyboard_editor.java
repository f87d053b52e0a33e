/*
 * Lets the user rebind the 64 emulated keys to host keys and stores the result as a 320-byte .kb
 * file per input locale. The constructor builds a grid of toggle buttons with labels and loads
 * bundled defaults and, when present, an external file, but the keys change only when init decodes
 * the chosen buffer into the shared keyboard_keys enum constants. Pressing a host key while a
 * button is selected rewrites that constant, save encodes every constant back to bytes, and update
 * refreshes the labels from the enum.
 */
package ui.keyboard_editor;

import common.Keyboard.keyboard_keys;

import files.FileLoader;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.Application;

public class Keyboard_editor extends Application {
	private final byte[] default_values;
	private byte[] buffer;
	private final JToggleButton[] buttons;
	private final JLabel[] labels;
	private final JButton save;
	/**
	 * Index of the selected toggle button, or -1 when none is; the change listener below keeps at
	 * most one selected.
	 */
	private int current_selected = -1;
	private final File theDir;

	public Keyboard_editor() {
		final JPanel main = getBox();
		JPanel top = new JPanel(new GridLayout(1, 4));
		top.setBorder(BorderFactory.createTitledBorder("Standard keys"));
		theDir = new File(this.jarDir + File.separator + "config" + File.separator + "keyboard");
		buttons = new JToggleButton[64];
		labels = new JLabel[64];
		keyboard_keys[] keys = keyboard_keys.values();
		final KeyListener listener = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Consumed so the press is not also handled by the focused button's own key
				// bindings, such as toggling it.
				e.consume();
				if (current_selected != -1) {
					save.setEnabled(true);
					keyboard_keys[] keys = keyboard_keys.values();
					int key_value = e.getKeyCode();
					// Keys with no virtual key code report 0 here, so the extended code identifies
					// them instead.
					if (key_value == 0) {
						key_value = e.getExtendedKeyCode();
					}
					for (keyboard_keys key : keys) {
						// If another key already uses this host key and side, it takes the
						// selected key's old binding, swapping the two so that first match no
						// longer shares it.
						if ((key.keyboard_mapping == key_value) && (key.location == e.getKeyLocation())) {
							key.keyboard_mapping = keys[current_selected].keyboard_mapping;
							key.location = keys[current_selected].location;
							break;
						}
					}
					keys[current_selected].keyboard_mapping = key_value;
					keys[current_selected].location = e.getKeyLocation();
					update();
				}
			}
		};
		for (int i = 0; i < 64; i += 16) {
			JPanel item = getBox();
			for (int j = 0; j < 16; j++) {
				final int number = i + j;
				JPanel element = new JPanel(new GridLayout(1, 2));
				buttons[number] = new JToggleButton("" + keys[number]);
				buttons[number].addChangeListener(new ChangeListener() {

					@Override
					public void stateChanged(ChangeEvent e) {
						if (buttons[number].isSelected()) {
							if ((current_selected != -1) && (current_selected != number)) {
								buttons[current_selected].setSelected(false);
							}
							current_selected = number;
						} else if (current_selected == number) {
							current_selected = -1;
						}
					}
				});
				buttons[number].addKeyListener(listener);
				labels[number] = new JLabel();
				element.add(buttons[number]);
				element.add(labels[number]);
				item.add(element);
			}
			top.add(item);
		}
		main.add(top);
		JPanel options = new JPanel(new GridLayout(1, 3));
		JButton reset = new JButton(messages.getString("reset"));
		Action reset_values = new AbstractAction(messages.getString("reset")) {

			public void actionPerformed(ActionEvent e) {
				load_kb(default_values);
				update();
				save.setEnabled(true);
			}
		};
		reset.setAction(reset_values);
		save = new JButton(messages.getString("save"));
		Action save_configuration = new AbstractAction(messages.getString("save")) {

			public void actionPerformed(ActionEvent e) {

				// Layout: 64 big-endian four-byte key codes in bytes 0 to 255, then one location
				// byte per key in bytes 256 to 319; for example code 65 on key 2 is stored as 0,
				// 0, 0, 65 in bytes 8 to 11.
				byte[] output = new byte[320];
				keyboard_keys[] keys = keyboard_keys.values();
				for (int i = 0; i < (16 * 16); i += 4) {
					int value = keys[i >> 2].keyboard_mapping;
					for (int j = 0; j < 4; j++) {
						output[i + j] = (byte) ((value & 0xFF000000) >> 24);
						value <<= 8;
					}
				}
				for (int i = 0; i < 64; i++) {
					output[(16 * 16) + i] = (byte) keys[i].location;
				}
				String name = InputContext.getInstance().getLocale().toString();
				writeFile(new File(theDir + File.separator + name + ".kb"), output);
				save.setEnabled(false);
			}

		};
		save.setAction(save_configuration);
		JButton cancel = new JButton("cancel");
		cancel.addActionListener(e -> exit());
		options.add(reset);
		options.add(save);
		options.add(cancel);

		main.add(options);
		frame.add(main);
		frame.pack();
		frame.setResizable(false);
		String name = InputContext.getInstance().getLocale().toString();
		String msg;
		// Bundled mappings are looked up beside this class, named after the current input locale,
		// with default.kb as the fallback.
		if (getClass().getResource(name + ".kb") != null) {
			default_values = FileLoader.getBytes(getClass().getResourceAsStream(name + ".kb"));
			msg = "Internal keyboard mapping loaded:" + name + ".kb";
		} else {
			default_values = FileLoader.getBytes(getClass().getResourceAsStream("default.kb"));
			msg = "Default keyboard mapping loaded:default.kb";
		}
		buffer = null;
		File cfg = new File(theDir + File.separator + name + ".kb");
		if (cfg.exists()) {
			buffer = FileLoader.readFileBytes(cfg);
			out("External keyboard mapping loaded:" + cfg.getName());
		} else {
			out(cfg.getName() + " not found");
		}
		// A missing file or one of the wrong length falls back to the bundled defaults; the chosen
		// buffer is applied only by init.
		if ((buffer == null) || (buffer.length != 320)) {
			buffer = default_values;
			out(msg);
		}
	}

	private void load_kb(byte[] buffer) {
		keyboard_keys[] keys = keyboard_keys.values();
		for (int i = 0; i < (16 * 16); i += 4) {
			int value = 0;
			for (int j = 0; j < 4; j++) {
				value <<= 8;
				// Masking undoes sign extension of the byte, so a byte of 0xFF adds 255 rather
				// than -1.
				value |= 0x000000FF & buffer[i + j];
			}
			keys[i >> 2].keyboard_mapping = value;
		}
		for (int i = 0; i < 64; i++) {
			keys[i].location = buffer[(16 * 16) + i];
		}
	}

	public void init() {
		load_kb(buffer);
	}

	private void update() {
		for (keyboard_keys key : keyboard_keys.values()) {
			String location = "";
			if (key.location == KeyEvent.KEY_LOCATION_LEFT) {
				location = "- L";
			} else if (key.location == KeyEvent.KEY_LOCATION_RIGHT) {
				location = " - R";
			}
			String t = KeyEvent.getKeyText(key.keyboard_mapping);
			// Codes that KeyEvent has no name for are shown as their number.
			if (t.toLowerCase().startsWith("unknown")) {
				t = "" + key.keyboard_mapping;
			}

			labels[key.ordinal()].setText(" " + ((key.keyboard_mapping == 0) ? "undefined" : (t + location)));
		}
	}

	/**
	 * Refreshes the labels so they match the enum whenever the editor is enabled again.
	 */
	public void enable() {
		super.enable();
		update();
	}

}
