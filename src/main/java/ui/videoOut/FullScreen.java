/*
 * Switches a given frame between windowed and exclusive full-screen display on the default screen
 * device, and offers a panel for picking the full-screen resolution, color depth and refresh rate
 * from the modes that device reports. The pickers narrow each other: a resolution limits the
 * depths, a depth limits the refresh rates, and update_resolution stores the resulting mode in
 * fullscreen_mode. enableFullscreen switches to that mode, saving the previous one in windowed for
 * exitFullScreen, and sets up a centered, optionally 4:3 area that draw paints through a
 * two-buffer strategy.
 */
package ui.videoOut;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import ui.Application;

/*
 * Class dealing with the full screen for video out
 */
class FullScreen {
	private final GraphicsDevice device;
	private final DisplayMode[] modes;
	/**
	 * fullscreen_mode is the mode chosen for full screen and windowed the mode to restore on exit;
	 * both start as the current mode.
	 */
	private DisplayMode fullscreen_mode, windowed;
	private final JFrame frame;
	private final JCheckBox keep_aspect = new JCheckBox();

	public FullScreen(JFrame frame) {
		this.frame = frame;
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		modes = env.getDefaultScreenDevice().getDisplayModes();
		device = env.getDefaultScreenDevice();
		fullscreen_mode = windowed = device.getDisplayMode();
	}

	public JPanel fullscreen_panel() {
		JPanel screen = Application.getBox("Full Screen");
		JPanel res = Application.getBox();

		keep_aspect.setText("Keep aspect ratio");
		// The resolution box is built first because building it fills bd and ref, which the next
		// two rows add.
		res.add(fs_panel("Resolution :", screen_resolution_select()));
		res.add(fs_panel("Color depth :", bd));
		res.add(fs_panel("Refresh rate :", ref));
		screen.add(res);
		screen.add(keep_aspect);
		return screen;
	}

	private JPanel fs_panel(String label, JComponent p) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(Application.resizedLabel(label, 10));
		panel.add(p);
		return panel;
	}

	private int selectedResolution = 0;
	private int fs_refresh_rate, fs_bit_depth;
	private boolean refilling;

	private JComboBox screen_resolution_select() {
		JComboBox<String> screenResolutions = new JComboBox<>();
		Dimension[] screen_modes = get_screen_resolutions();
		fs_refresh_rate = fullscreen_mode.getRefreshRate();
		fs_bit_depth = fullscreen_mode.getBitDepth();
		for (int i = 0; i < screen_modes.length; i++) {
			// Preselects the entry matching the current full-screen mode; if none matches, the
			// first entry stays selected.
			if (fullscreen_mode.getWidth() == (int) screen_modes[i].getWidth() && (fullscreen_mode.getHeight()) == (int) (screen_modes[i].getHeight())) {
				selectedResolution = i;
			}
			screenResolutions.addItem((int) screen_modes[i].getWidth() + " x " + (int) screen_modes[i].getHeight());
		}
		screenResolutions.setSelectedIndex(selectedResolution);
		screenResolutions.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				int i = screenResolutions.getSelectedIndex();
				if (selectedResolution != i) {
					selectedResolution = i;
					update_resolution((int) screen_modes[i].getWidth(), (int) screen_modes[i].getHeight(), modes);
				}
			}
		});
		// A depth or refresh rate the user picks narrows the modes of the chosen resolution again.
		ActionListener mode_change = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (!refilling) {
					update_resolution(fullscreen_mode.getWidth(), fullscreen_mode.getHeight(), modes);
				}
			}
		};
		bd.addActionListener(mode_change);
		ref.addActionListener(mode_change);
		update_resolution(fullscreen_mode.getWidth(), fullscreen_mode.getHeight(), modes);
		return screenResolutions;
	}

	private Dimension[] get_screen_resolutions() {
		// get sorted screen_modes
		TreeMap<Integer, DisplayMode> sort = new TreeMap<>();
		for (DisplayMode mode : modes) {
			// The key orders by width, then height, as long as heights stay below 65536: 1280 x
			// 1024 gives 1280 * 65536 + 1024 = 83887104.
			sort.put((mode.getWidth() << 16) | mode.getHeight(), mode);
		}
		Iterator<Map.Entry<Integer, DisplayMode>> it = sort.entrySet().iterator();
		int number_of_modes = sort.entrySet().toArray().length;
		int i = 0;
		// repeated values are already merged by the map key; fill resolutions
		Dimension[] screen_modes = new Dimension[number_of_modes];
		while (it.hasNext()) {
			Map.Entry<Integer, DisplayMode> entry = it.next();
			DisplayMode mode = entry.getValue();
			screen_modes[i++] = new Dimension(mode.getWidth(), mode.getHeight());
		}
		return screen_modes;
	}

	/**
	 * Narrows display_modes in three steps: keep those of size w by h, pick a depth among them,
	 * then a refresh rate among those of that depth, and set fullscreen_mode to a match. A depth
	 * or rate already shown in its box is kept if still offered; otherwise the first remaining
	 * mode's value is used. If no mode has the size, it returns leaving the boxes and
	 * fullscreen_mode as they were.
	 */
	private void update_resolution(int w, int h, DisplayMode[] display_modes) {
		int n = 0;
		Map<Integer, DisplayMode> bit_depth = new HashMap<>();
		for (DisplayMode mode : display_modes) {
			if (mode.getWidth() == w && mode.getHeight() == h) {
				bit_depth.put(n++, mode);
			}
		}
		display_modes = new DisplayMode[bit_depth.size()];
		int i = 0;
		for (Map.Entry<Integer, DisplayMode> entry : bit_depth.entrySet()) {
			display_modes[i++] = entry.getValue();
		}
		if (display_modes.length == 0) {
			return;
		}
		// On the first call the boxes are empty, so the depth read from the current mode in
		// screen_resolution_select is used.
		if (bd.getItemCount() > 0) {
			fs_bit_depth = ((Integer) bd.getSelectedItem()).intValue();
		}
		if (!find_bit_depth(display_modes, fs_bit_depth)) {
			fs_bit_depth = display_modes[0].getBitDepth();
		}
		Map<Integer, DisplayMode> refresh_rate = new HashMap<>();
		n = 0;
		Set<Integer> bit_depths = new TreeSet<>();
		for (DisplayMode mode : display_modes) {
			bit_depths.add(mode.getBitDepth());
			if (mode.getBitDepth() == fs_bit_depth) {
				refresh_rate.put(n++, mode);
			}
		}
		display_modes = new DisplayMode[refresh_rate.size()];
		i = 0;
		for (Map.Entry<Integer, DisplayMode> entry : refresh_rate.entrySet()) {
			display_modes[i++] = entry.getValue();
		}
		if (display_modes.length == 0) {
			return;
		}
		if (ref.getItemCount() > 0) {
			fs_refresh_rate = ((Integer) ref.getSelectedItem()).intValue();
		}
		if (!find_refresh_rate(display_modes, fs_refresh_rate)) {
			fs_refresh_rate = display_modes[0].getRefreshRate();
		}

		Set<Integer> refresh_rates = new TreeSet<>();
		for (DisplayMode mode : display_modes) {
			refresh_rates.add(mode.getRefreshRate());
			if (mode.getRefreshRate() == fs_refresh_rate) {
				// When several modes share the chosen rate, the last one in the array wins.
				fullscreen_mode = mode;
			}
		}
		// Clearing and refilling fires action events on the boxes, which refilling keeps from
		// narrowing again; fs_bit_depth and fs_refresh_rate are already set, so the indices chosen
		// below follow them.
		refilling = true;
		bd.removeAllItems();
		ref.removeAllItems();
		n = 0;
		int index = 0;
		// TreeSet iteration lists depths and rates in ascending order.
		for (int in : bit_depths) {
			bd.addItem(in);
			if (in == fs_bit_depth) {
				index = n;
			}
			n++;
		}
		bd.setSelectedIndex(index);
		n = 0;
		index = 0;
		for (int in : refresh_rates) {
			ref.addItem(in);
			if (in == fs_refresh_rate) {
				index = n;
			}
			n++;
		}
		ref.setSelectedIndex(index);
		refilling = false;
	}

	private final JComboBox<Integer> ref = new JComboBox<>(), bd = new JComboBox<>();
	private int fs_height, fs_width, fs_x, fs_y;
	public boolean fullscreen;

	private boolean find_bit_depth(DisplayMode[] display_modes, int bit_depth) {
		for (DisplayMode mode : display_modes) {
			if (mode.getBitDepth() == bit_depth) {
				return true;
			}
		}
		return false;
	}

	private boolean find_refresh_rate(DisplayMode[] display_modes, int refresh_rate) {
		for (DisplayMode mode : display_modes) {
			if (mode.getRefreshRate() == refresh_rate) {
				return true;
			}
		}
		return false;
	}

	public void setFullScreen(boolean set) {
		if (set) {
			enableFullscreen();
		} else {
			exitFullScreen(true);
		}
	}

	/**
	 * visible decides whether the frame is shown again after leaving full screen. The frame is
	 * disposed first because Swing allows changing decoration only while a frame is not
	 * displayable.
	 */
	public void exitFullScreen(boolean visible) {
		fullscreen = false;
		if (device.isDisplayChangeSupported()) {
			device.setDisplayMode(windowed);
		}
		device.setFullScreenWindow(null);
		frame.dispose();
		frame.setUndecorated(false);
		frame.setAlwaysOnTop(false);
		frame.setVisible(visible);
		frame.repaint();
		System.out.println("Exit Full Screen");
	}

	private void enableFullscreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		double width = screenSize.getWidth();
		double height = screenSize.getHeight();
		DisplayMode find = new DisplayMode(fullscreen_mode.getWidth(), fullscreen_mode.getHeight(), (int) width, (int) height);
		for (DisplayMode mode : modes) {
			if (find.equals(mode)) {
				fullscreen_mode = mode;
			}
		}

		fs_height = (fullscreen_mode.getHeight());
		// With keep_aspect the image is 4:3 at full height: a 1920 x 1080 mode gives fs_width 1440
		// and fs_x 960 - 720 = 240, leaving 240-pixel side bars; fs_y is always 0 since fs_height
		// equals the mode height.
		fs_width = keep_aspect.isSelected() ? (4 * fs_height / 3) : fullscreen_mode.getWidth();
		// If exclusive full screen is unsupported the frame is left as it is and fullscreen stays
		// false, though the draw geometry below is still set.
		if (device.isFullScreenSupported()) {
			frame.dispose();
			frame.setUndecorated(true);
			windowed = device.getDisplayMode();
			device.setFullScreenWindow(frame);
			// draw relies on this two-buffer strategy, created once the frame is the full-screen
			// window.
			frame.createBufferStrategy(2);
			frame.setAlwaysOnTop(true);
			if (device.isDisplayChangeSupported()) {
				device.setDisplayMode(fullscreen_mode);
			}
			fullscreen = true;
		}
		fs_x = (fullscreen_mode.getWidth() >> 1) - (fs_width >> 1);
		fs_y = (fullscreen_mode.getHeight() >> 1) - (fs_height >> 1);
	}

	public boolean valid = true;

	/**
	 * Paints one frame: black bars at left and right, each fs_x wide, with the image scaled to
	 * fs_width by fs_height between them. The nested loops follow the BufferStrategy protocol,
	 * redrawing while restored contents need repainting and showing again while the buffer was
	 * lost; clearing valid ends both loops. Any exception while drawing prints a trace and returns
	 * without showing.
	 */
	public void draw(BufferedImage processed) {
		BufferStrategy strategy = frame.getBufferStrategy();
		Graphics2D graphics = null;
		do {
			do {
				try {
					graphics = (Graphics2D) strategy.getDrawGraphics();
					AffineTransform t = graphics.getTransform();
					// Replaces any scaling on the graphics with identity so offsets and sizes are
					// in device pixels.
					t.setToScale(1, 1);
					graphics.setTransform(t);
					graphics.setColor(Color.BLACK);
					graphics.fillRect(0, 0, fs_x, fs_height);
					graphics.drawImage(processed, fs_x, fs_y, fs_width, fs_height, null);
					graphics.fillRect(fs_width + fs_x, 0, fs_x, fs_height);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Unexpected");
					return;
				} finally {
					if (graphics != null) {
						graphics.dispose();
					}
				}
			} while (strategy.contentsRestored() && valid);

			strategy.show();
		} while (strategy.contentsLost() && valid);
	}
}
