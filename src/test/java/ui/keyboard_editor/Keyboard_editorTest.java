/*
 * Works the keyboard editor through its buttons. Pressing a host key on a selected key's button
 * gives it that host code and swaps with the key that held it. Save writes a 320-byte file, named
 * for the host's input locale, that a new Z64K reads back. A missing file or one of the wrong size
 * leaves the bundled mapping. The mapping lives in the shared keyboard_keys values, and the saved
 * file is deleted after each test.
 */
package ui.keyboard_editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import common.Keyboard.keyboard_keys;
import files.FileLoader;
import portal.Started;
import portal.Z64K;
import ui.Application;

class Keyboard_editorTest {
	private final Keyboard_editor editor = new Keyboard_editor();
	/**
	 * The name follows the input locale, so the test finds the file the editor writes on any host.
	 */
	private final File saved = new File(editor.jarDir + "/config/keyboard/" + InputContext.getInstance().getLocale() + ".kb");

	@AfterEach
	void removeSaved() {
		saved.delete();
	}

	private AbstractButton button(Class<? extends AbstractButton> type, String text) {
		for (AbstractButton b : Started.find(editor.frame.getContentPane(), type))
			if (b.getText().equals(text)) return b;
		throw new AssertionError(text);
	}

	/**
	 * The first 64 entries take each key's host code and the next 64 its location, indexed by
	 * ordinal. This holds only while there are at most 64 keys.
	 */
	private int[] mapping() {
		int[] mapping = new int[128];
		for (keyboard_keys key : keyboard_keys.values()) {
			mapping[key.ordinal()] = key.keyboard_mapping;
			mapping[64 + key.ordinal()] = key.location;
		}
		return mapping;
	}

	private int[] bundled() {
		new Keyboard_editor().init();
		return mapping();
	}

	@Test
	void remappedKeySavedIsReadBackAtStartAndCancelClosesWithoutSaving() {
		editor.init();
		AbstractButton w = button(JToggleButton.class, "W");
		w.setSelected(true);
		int oldW = keyboard_keys.W.keyboard_mapping;
		// Q's host key goes to W, and Q takes W's old one
		int q = keyboard_keys.Q.keyboard_mapping;
		KeyEvent press = new KeyEvent(w, KeyEvent.KEY_PRESSED, 0, 0, q, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
		for (KeyListener listener : w.getKeyListeners())
			listener.keyPressed(press);
		assertEquals(q, keyboard_keys.W.keyboard_mapping);
		assertEquals(oldW, keyboard_keys.Q.keyboard_mapping);
		AbstractButton save = button(JButton.class, Application.messages.getString("save"));
		save.doClick();
		// Just after saving there is nothing new to save.
		assertFalse(save.isEnabled());
		byte[] file = FileLoader.readFileBytes(saved);
		assertEquals(320, file.length);

		int[] remapped = mapping();
		// the start loads the saved mapping
		new Z64K();
		assertArrayEquals(remapped, mapping());
		button(JButton.class, Application.messages.getString("reset")).doClick();
		assertEquals(oldW, keyboard_keys.W.keyboard_mapping);
		editor.enable();
		button(JButton.class, "cancel").doClick();
		assertFalse(editor.frame.isVisible());
		// Cancel closes without writing, so the file is byte for byte what Save wrote, even though
		// Reset changed the mapping.
		assertArrayEquals(file, FileLoader.readFileBytes(saved));
	}

	@Test
	void missingOrWrongSizedFileGivesTheBundledMapping() {
		int[] bundled = bundled();
		assertEquals(KeyEvent.VK_W, keyboard_keys.W.keyboard_mapping);
		// One byte short of the 320 a saved mapping takes. W is zeroed so that only a reload can
		// bring its code back.
		Application.writeFile(saved, new byte[319]);
		keyboard_keys.W.keyboard_mapping = 0;
		new Keyboard_editor().init();
		assertArrayEquals(bundled, mapping());
	}
}
