package ui;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import common.IntegratedCircuit;

/**
 * Base of the tool windows, each with a frame of its own, and home of the shared UI helpers.
 */
public class Application {
	/**
	 * The bundle is loaded once, when the class is first used. A missing "messages" bundle fails
	 * there with MissingResourceException.
	 */
	public static ResourceBundle messages = ResourceBundle.getBundle("messages");

	/**
	 * getName() runs in this field initialiser, before a subclass's constructor body. An override
	 * must not depend on the subclass's own fields.
	 */
	public final JFrame frame = new JFrame(getName());
	/**
	 * The folder of the jar, or of the classes when run without one; user settings live below it.
	 */
	public String jarDir = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().getPath())
			.getParent();

	{
		// a tool with nothing in it yet still opens as a window that can be seen and closed
		frame.setMinimumSize(new Dimension(320, 120));
	}

	public static JPanel getBox() {
		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
		return box;
	}

	public static JPanel getBox(String title) {
		JPanel box = getBox();
		box.setBorder(BorderFactory.createTitledBorder(title));
		return box;
	}

	public static ImageIcon getAppIcon(String path) {
		return new ImageIcon(Application.class.getClassLoader().getResource(path));
	}

	/**
	 * A label wide enough for size characters, so changing text does not move its neighbours.
	 */
	public static JLabel resizedLabel(String text, int size) {
		JLabel label = new JLabel(text);
		Dimension d = label.getPreferredSize();
		// The height stays the font's. For example, size 8 with a 10-pixel 'W' gives a width of
		// 80.
		label.setPreferredSize(new Dimension(label.getFontMetrics(label.getFont()).charWidth('W') * size, d.height));
		return label;
	}

	public static int get_font_size() {
		return UIManager.getFont("Label.font").getSize();
	}

	public static String pad(int size, int value) {
		return IntegratedCircuit.pad(size, value);
	}

	/**
	 * Seconds as m:ss, or h:mm:ss when hours are asked for.
	 */
	public static String timerOutput(int seconds, boolean hours) {
		String ss = String.format("%02d", seconds % 60);
		// For example, 3725 seconds gives 1:02:05 with hours and 62:05 without.
		if (hours) return seconds / 3600 + ":" + String.format("%02d", seconds / 60 % 60) + ":" + ss;
		return seconds / 60 + ":" + ss;
	}

	/**
	 * Missing folders on the way are made first.
	 */
	public static void writeFile(File file, byte[] data) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			// If the folders cannot be made, Files.write throws. Only the printed stack trace
			// shows it; the caller is not told.
			parent.mkdirs();
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void out(String text) {
		System.out.println(getName() + ": " + text);
	}

	public String getName() {
		return "";
	}

	public void enable() {
		frame.pack();
		frame.setVisible(true);
		frame.toFront();
	}

	public void exit() {
		// The frame is only hidden, so the tool keeps its state and reopens as it was. shutDown()
		// disposes of it.
		frame.setVisible(false);
	}

	public void shutDown() {
		frame.dispose();
	}
}
