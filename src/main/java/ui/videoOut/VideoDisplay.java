/*
 * Shows an emulated video chip's picture in a Swing frame and runs a separate settings window with
 * colour sliders, palette and luma choice, screen size, fullscreen and capture options. A
 * background render thread waits on this object's monitor. refresh, switch_colors and resizeScreen
 * wake it, and each wake-up runs draw once. draw handles a pending fullscreen toggle, a window
 * resize, a model change, and then crops and paints the signal. The volatile lock flag keeps draw
 * and resizeScreen from running over each other, and refresh restarts the render thread if lock
 * stays set for more than ten seconds. connectVideoChip must come before recolouring or enabling,
 * because those paths read video_chip; connectInput must come before a fullscreen toggle, because
 * draw resets the keyboard.
 */
package ui.videoOut;

import common.Command;
import common.Keyboard;
import common.Luma_Coefficents;
import common.Scheduler;
import common.VideoChip;

import files.FileFormat;
import files.FileLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.Application;
import ui.ControlPanel;
import ui.MachineSettings;

public class VideoDisplay {

	/**
	 * Set by the toggle_fullscreen thread and cleared by the draw that carries the toggle out.
	 */
	private boolean toggleFS = false;
	/**
	 * When false, enable only clears the chip's active flag and leaves the frame, the renderer and
	 * the settings window alone.
	 */
	public boolean allowDisplay = true;

	/**
	 * Raised by the resize listener and after a fullscreen toggle; the next draw then reads the
	 * screen size from mainPanel.
	 */
	private volatile boolean resize = false;
	/**
	 * Raised when a size is picked by button or aspect ratio; refresh then calls resizeScreen
	 * instead of just waking the renderer.
	 */
	private volatile boolean requestResize = false;
	/**
	 * True while renderLoop runs; clearing it ends the loop the next time the thread wakes.
	 */
	private volatile boolean isRunning;
	/**
	 * Set while draw or resizeScreen works; either one returns at once if it finds the flag set,
	 * and switch_colors skips its wake-up call.
	 */
	private volatile boolean lock = false;

	private Thread screenRender;

	/**
	 * Screen size button to select on the first run after setSize; index 4 means the saved width
	 * and height are applied as they are.
	 */
	private int buttonNumber = 1;

	private final JButton load_palette_button = new JButton("load custom");
	private final ButtonGroup captureMode = new ButtonGroup();

	/**
	 * PNG bytes of the last capture, which the png format writes to disk.
	 */
	public static byte[] screenshot;

	/**
	 * Slider changes recolour only once a chip is connected, since switch_colors reads video_chip.
	 */
	private boolean video_chip_ready = false;

	private final Custom_JSlider[] sliders;
	public final JFrame frame;
	private boolean controlPanelAvailable;
	private Keyboard keyboard;
	public final JToolBar settings = new JToolBar();

	public final JButton screen_button, aspectButton;
	private final FullScreen fullScreenMode;
	public final RescaledImage output;

	private final String name;
	public final JPanel mainPanel;

	private int totalHeight;

	public final JFrame screenControls;
	public final VideoSignal videoSignal;

	/**
	 * Monitor the render thread waits on; it is this instance.
	 */
	private final Object object = this;
	private final ComponentListener resizeListener;
	private final JPanel palette = Application.getBox("Palette");

	public VideoDisplay(JFrame frame, String name) {

		this.name = name;
		this.frame = frame;

		settings.setFloatable(false);

		// Every size change of mainPanel marks a resize and draws at once on the event thread;
		// repack detaches this listener while it packs.
		resizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resize = true;
				draw();
			}
		};

		output = new RescaledImage();
		videoSignal = new VideoSignal(output);

		frame.setMinimumSize(new Dimension(500, 400));
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.addComponentListener(resizeListener);
		// panelComponent is a field initializer, so it already exists here; clicks reach whichever
		// controlPanel is connected when they happen.
		this.panelComponent.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				controlPanel.checkClicked(e.getX(), e.getY());
			}
		});

		fullScreenMode = new FullScreen(frame);
		mainPanel.add(output.image, BorderLayout.CENTER);
		// The screen takes the keys whenever the window comes back, e.g. after a file dialog.
		frame.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				mainPanel.requestFocusInWindow();
			}
		});

		// The two numbers in each entry are the standard red and blue luma weights of Rec. 601,
		// 709 and 2020.
		luma_coefficients = new Luma_Coefficents[3];
		luma_coefficients[0] = new Luma_Coefficents("Rec. 601 ", 0.299, 0.114);
		luma_coefficients[1] = new Luma_Coefficents("Rec. 709 ", 0.2126, 0.0722);
		luma_coefficients[2] = new Luma_Coefficents("Rec. 2020", 0.2627, 0.0593);

		// Multiplier 2 only scales the shown number, so the default 0.5 reads as 1.0 next to the
		// slider.
		RGB[0] = new Color_component("R", 0.5f, 2);
		RGB[1] = new Color_component("G", 0.5f, 2);
		RGB[2] = new Color_component("B", 0.5f, 2);

		// Must run before luma() below, which reads this.luma for its labels.
		set_luma_coefficients(0);
		sliders = new Custom_JSlider[7];
		sliders[0] = new Custom_JSlider(RGB[0]);
		sliders[1] = new Custom_JSlider(RGB[1]);
		sliders[2] = new Custom_JSlider(RGB[2]);
		sliders[3] = new Custom_JSlider(saturationComponent);
		sliders[4] = new Custom_JSlider(brightnessComponent);
		sliders[5] = new Custom_JSlider(contrast);
		sliders[6] = new Custom_JSlider(gammaComponent);

		JTabbedPane tabs = new JTabbedPane();

		JPanel colors = Application.getBox();
		JPanel color_holder = new JPanel(new GridLayout(1, 2));
		color_holder.add(palette);
		color_holder.add(luma());
		colors.add(color_holder);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.setBorder(BorderFactory.createTitledBorder("Colour Output"));
		JPanel screenControl = Application.getBox();
		for (Custom_JSlider slider : sliders) {
			screenControl.add(slider);
		}

		JButton reset_sliders = new JButton("Reset Sliders");
		reset_sliders.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				set_default_color_components();
			}
		});
		JPanel reset_holder = new JPanel(new FlowLayout(FlowLayout.CENTER));
		reset_holder.add(reset_sliders);
		screenControl.add(reset_holder);

		panel.add(screenControl);
		colors.add(panel);

		tabs.add("Colour adjust", colors);
		tabs.add("Screen", screen());
		tabs.add("Full Screen", fullScreenMode.fullscreen_panel());
		tabs.add("Capture", capturePanel());

		screenControls = new JFrame("Screen Settings");

		screen_button = new JButton(Application.getAppIcon("assets/images/size16/screensettings.png"));
		screen_button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				screenControls.setVisible(true);
			}
		});
		screen_button.setFocusable(false);
		aspectButton = new JButton(Application.getAppIcon("assets/images/size16/aspect43.png"));
		aspectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				forceAspectRatio(4, 3);
			}
		});
		aspectButton.setFocusable(false);

		screenControls.setTitle("Screen Settings");
		screenControls.setContentPane(tabs);
		screenControls.setResizable(false);
		screenControls.revalidate();
		screenControls.pack();

		mainPanel.setFocusTraversalKeysEnabled(false);
		// The vpl field initializer has already run before this body, so the loader gets a ready
		// format.
		load_palette_button.addActionListener(new FileLoader(new FileFormat[]{vpl}, "", new File("./vpl")).load);
	}

	private void draw() {
		// A draw that finds another draw or a resize in progress is dropped, not queued; the next
		// wake-up draws again.
		if (lock) {
			return;
		}
		lock = true;
		// A pending fullscreen toggle uses the whole call, and the frame is not painted until the
		// next draw.
		if (toggleFS) {
			fullScreenMode.setFullScreen(!fullScreenMode.fullscreen);
			mainPanel.requestFocus();
			if (this.controlPanelAvailable) {
				controlPanel.enable(!fullScreenMode.fullscreen);
			}
			frame.setIgnoreRepaint(fullScreenMode.fullscreen);
			// Keys still held at the switch are released so they don't stay pressed in the new
			// mode.
			keyboard.reset_keyboard();
			Scheduler.latencyGoal = 40;
			toggleFS = false;
			// The frame's dispose drops the resize events of its panels, so the next draw reads
			// their size itself.
			resize = true;
			lock = false;
			return;
		}
		// Example with a control panel and a panel height of 600: the screen gets round(600 × 93 /
		// 100) = 558, the total is 558 + 558 × 7 / 93 = 600, and the control panel gets the
		// remaining 42.
		if (resize) {
			resize = false;
			mainScreenHeight = mainPanel.getHeight();
			mainScreenWidth = mainPanel.getWidth();
			if (controlPanelAvailable) {
				mainScreenHeight = Math.round(mainScreenHeight * cpPercentage / 100f);
			}
			// A size produced by dragging the window matches no fixed pixel size, so the custom
			// button is shown as selected.
			screen_size_control.set_button(4);

			output.setSize(mainScreenWidth, mainScreenHeight);
			if (controlPanelAvailable && !fullScreenMode.fullscreen) {
				totalHeight = Math.round(mainScreenHeight + ((mainScreenHeight * (100 - cpPercentage)) / cpPercentage));
				resizeControlPanel(mainScreenWidth, totalHeight - mainScreenHeight);
			}
		}

		// Raised by default_screen so the renderer and the colours are rebuilt on this thread
		// rather than on the caller's.
		if (changeModel) {
			changeModel = false;
			videoSignal.changeRenderer = true;
			switch_colors();
		}
		// The picture is pushed out only when cropImage returns true, to the fullscreen window or
		// to the on-screen image.
		if (videoSignal.cropImage()) {
			if (fullScreenMode.fullscreen) {
				fullScreenMode.draw(output.processedImage);
			} else {
				output.image.repaint();
			}
		}
		lock = false;
		// The saved size is applied after the first draw, once the render thread is running.
		if (firstRun && isRunning) {
			firstRun();
		}
	}

	/**
	 * For button 4 the width and height saved by setSize are applied directly through
	 * resizeScreen.
	 */
	private void firstRun() {
		firstRun = false;
		screen_size_control.set_button(buttonNumber);
		if (buttonNumber == 4) {
			mainScreenWidth = restoreWidth;
			mainScreenHeight = restoreHeight;
			resizeScreen();
		}
	}

	private final JRadioButton captureButton1 = new JRadioButton("1:1 pixels");
	private final JRadioButton captureButton2 = new JRadioButton("4:3 screen (X)");
	private final JRadioButton captureButton3 = new JRadioButton("4:3 screen (Y)");

	/**
	 * The three modes are exclusive, and 1:1 pixels is selected at start.
	 */
	private JPanel capturePanel() {
		JPanel capture = Application.getBox("Capture mode");
		captureMode.add(captureButton1);
		captureMode.add(captureButton2);
		captureMode.add(captureButton3);
		capture.add(captureButton1);
		capture.add(captureButton2);
		capture.add(captureButton3);
		captureButton1.setSelected(true);
		return capture;
	}

	/**
	 * Each reset fires the slider's listener only if the position changes; the final switch_colors
	 * recolours in any case.
	 */
	public void set_default_color_components() {
		for (Custom_JSlider slider : sliders) {
			slider.reset();
		}
		switch_colors();
	}

	/**
	 * The button index multiplies this width and the height is three quarters of it, so index 2
	 * gives 720 × 540 and index 3 gives 1080 × 810.
	 */
	private final int referenceWidth = 360; // Reference width per pixel size; height follows at 4:3
	private int pixelSize = 2;
	public MachineSettings.Grouped_Buttons screen_size_control;
	private int controlPanelWidth;
	private int controlPanelHeight;

	private JPanel screen_size() {
		final JPanel screen_size = new JPanel(new GridLayout(1, 4));
		screen_size.setBorder(BorderFactory.createTitledBorder("pixel_size"));
		screen_size_control = new MachineSettings.Grouped_Buttons(screen_size,
				new String[]{"single", "double", "triple", "quadruple", "custom"}, 4, 1, false) {
			@Override
			public void execute() {
				if (selected < 5) {
					pixelSize = selected;
					mainScreenWidth = referenceWidth * pixelSize;
					mainScreenHeight = mainScreenWidth * 3 / 4;
					requestResize = true;
					refresh(true);
				}
			}
		};
		// Buttons 0 and 4 are disabled, so a click can only choose a multiplier from 1 to 3.
		screen_size_control.enable_button(0, false);
		screen_size_control.enable_button(4, false);
		return screen_size;
	}

	/**
	 * Keeps the height and narrows the width when the screen is too wide and the narrower width
	 * stays at least 500, the frame's minimum; otherwise it keeps the width and sets the height.
	 * At 4:3, a 1000 × 600 screen becomes 800 × 600 and a 600 × 600 screen becomes 600 × 450, all
	 * with integer division.
	 */
	private void forceAspectRatio(int x, int y) {
		if ((output.screenWidth * y / x) == output.screenHeight) {
			return;
		}
		if ((output.screenWidth * y / x > output.screenHeight) && output.screenHeight * x / y >= 500) {
			mainScreenWidth = output.screenHeight * x / y;
			mainScreenHeight = output.screenHeight;
		} else {
			mainScreenWidth = output.screenWidth;
			mainScreenHeight = output.screenWidth * y / x;
		}
		requestResize = true;
		refresh(true);
	}

	private JPanel screen() {
		JPanel screen = Application.getBox();
		JPanel config = new JPanel(new GridLayout(1, 2));
		config.add(videoSignal.sd.border_mode);
		config.add(videoSignal.deinterlace_mode);
		screen.add(config);
		screen.add(videoSignal.sd);
		screen.add(this.screen_size());
		return screen;
	}

	/**
	 * The stored size feeds panelComponent's preferred size, so the next pack gives the panel this
	 * height.
	 */
	private void resizeControlPanel(int width, int height) {
		this.controlPanelWidth = width;
		this.controlPanelHeight = height;
		this.controlPanel.resize(width, height);
	}

	/**
	 * Painting is left to controlPanel, so that field must be set before the component is first
	 * shown.
	 */
	private final JComponent panelComponent = new JComponent() {
		@Override
		public void paintComponent(Graphics g) {
			controlPanel.redraw(g);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(controlPanelWidth, controlPanelHeight);
		}
	};

	public ControlPanel controlPanel;

	/**
	 * Panel and badge images come from assets named after the lowercased name, and a missing image
	 * becomes a 1 × 1 placeholder through get_image.
	 */
	public ControlPanel controlPanel(String name, int badge_size) {
		name = name.toLowerCase();
		controlPanel = new ControlPanel(5, 2, get_image("assets/images/" + name + "_panel.png"), panelComponent);
		controlPanel.enable_region(
				controlPanel.request_region(get_image("assets/images/" + name + "_badge.png"), 4, 2 - badge_size, 1,
						badge_size, 4, true, new Command()), true);
		return controlPanel;
	}

	/**
	 * The component is added to the layout only on the first call; later calls just swap the
	 * ControlPanel that draws into it.
	 */
	public void connectControlPanel(ControlPanel controlPanel) {
		if (!this.controlPanelAvailable) {
			mainPanel.add(panelComponent, BorderLayout.SOUTH);
			controlPanelAvailable = true;
		}
		this.controlPanel = controlPanel;
	}

	/**
	 * value is a fraction from 0 to 1 taken from the slider; the multiplier only affects the
	 * number shown next to it.
	 */
	public class Color_component {
		final int multiplier;
		final float default_value;
		final String label;
		public float value;

		Color_component(String label) {
			this.label = label;
			this.default_value = 0.5f;
			this.value = 0.5f;
			this.multiplier = 1;
		}

		Color_component(String label, float default_value, int multiplier) {
			this.label = label;
			this.value = default_value;
			this.default_value = default_value;
			this.multiplier = multiplier;
		}
	}

	/**
	 * A default JSlider runs from 0 to 100, so a default of 0.55 puts the slider at 55, and gamma
	 * then shows 0.55 × 4 = 2.2.
	 */
	class Custom_JSlider extends JPanel {

		private final JSlider slider;
		final JLabel label;
		final JLabel display_value;
		final Color_component component;

		Custom_JSlider(Color_component c) {
			this.component = c;
			slider = new JSlider();
			label = Application.resizedLabel(c.label, 10);
			display_value = Application.resizedLabel(c.value * c.multiplier + "", 5);
			add(label);
			add(display_value);
			add(slider);
			// The position is set before the listener is attached, so building a slider triggers
			// no recolouring.
			slider.setValue((int) (c.default_value * slider.getMaximum()));
			slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					int v = slider.getValue();
					c.value = (float) v / (float) slider.getMaximum();
					display_value.setText(c.value * c.multiplier + "");
					if (video_chip_ready) {
						actionOnChange();
					}
				}
			});
		}

		void reset() {
			slider.setValue((int) (component.default_value * slider.getMaximum()));
		}

		void actionOnChange() {
			switch_colors();
		}
	}

	public double saturation;
	public double con;
	public int bri;
	public double gamma_dest;
	public VideoChip video_chip;

	/**
	 * At the defaults, saturation = 0.5 × 2 = 1.0, contrast = 0.8 + 0.2 = 1.0, brightness = 50 −
	 * 50 = 0 (range −50 to 50), and gamma = 0.55 × 4 = 2.2 rounded to three decimals. The palette
	 * reads these fields through this reference.
	 */
	public void switch_colors() {
		this.saturation = saturationComponent.value * 80f / 40.0;
		this.con = Math.round((contrast.value + 0.2) * 1000) / 1000.0;
		this.bri = (int) (brightnessComponent.value * 100f - 50f);
		this.gamma_dest = Math.round(gammaComponent.value * 4000.0) / 1000.0;
		video_chip.currentPalette.updateRGB(this);
		int c = video_chip.model.getColors().length;
		// The colour table is reallocated only when the model's colour count changes.
		if (videoSignal.color.length != c) {
			videoSignal.color = new int[c];
		}
		int[][] colors = video_chip.currentPalette.processed_rgb;
		for (int loop = 0; loop < c; loop++) {
			// Each processed colour is packed as 0xRRGGBB; (255, 128, 0) gives 0xFF8000.
			videoSignal.color[loop] =
					(colors[loop][0] << 16) & 0xFF0000 | (colors[loop][1] << 8) & 0xFF00 | (colors[loop][2]) & 0xFF;
		}
		// The renderer is not woken while draw or resizeScreen holds lock.
		if (!lock) {
			synchronized (object) {
				object.notify();
			}
		}
	}

	/**
	 * Deactivates the previous chip first. The new chip runs only while the frame is visible, and
	 * its border buttons and palette list replace those of the old one.
	 */
	public void connectVideoChip(VideoChip videoChip) {
		if (this.video_chip_ready) {
			video_chip.active = false;
		}
		video_chip_ready = true;
		video_chip = videoChip;
		// palette() reads video_chip, so the assignment above must come first.
		this.palette();
		videoChip.active = frame.isVisible();
		videoChip.videoOut = this;
		videoSignal.connectVideoChip(videoChip);
		boolean borderSize = videoChip.allowCustomBorderSize();
		videoSignal.sd.borderSizeButtons.enable_button(0, borderSize);
		videoSignal.sd.borderSizeButtons.enable_button(1, borderSize);
		videoSignal.sd.borderSizeButtons.enable_button(2, borderSize);
		videoSignal.sd.borderSizeButtons.enable_button(3, borderSize);
		videoSignal.sd.borderSizeButtons.set_button(videoChip.border_mode);
		screenControls.revalidate();
		screenControls.pack();
		screenControls.repaint();
	}

	/**
	 * Detaches the previous keyboard so that keys are not delivered twice.
	 */
	public void connectInput(Keyboard keyboard) {
		if (this.keyboard != null) {
			mainPanel.removeKeyListener(this.keyboard);
		}
		this.keyboard = keyboard;
		mainPanel.addKeyListener(keyboard);
		mainPanel.setFocusable(true);
		mainPanel.requestFocus();
	}

	private final Color_component contrast = new Color_component("Contrast", 0.8f, 1);
	private final Color_component saturationComponent = new Color_component("Saturation", 0.5f, 2);
	private final Color_component brightnessComponent = new Color_component("Brightness");
	private final Color_component gammaComponent = new Color_component("Gamma", 0.55f, 4);
	public final Color_component[] RGB = new Color_component[3];

	public Luma_Coefficents luma;
	private int current_luma_coefficient;
	private final Luma_Coefficents[] luma_coefficients;

	private void set_luma_coefficients(int luma) {
		this.luma = luma_coefficients[luma];
		current_luma_coefficient = luma;
	}

	/**
	 * If the resource cannot be read, a 1x1 image is returned in place of the error.
	 */
	private BufferedImage get_image(String filename) {
		// getResourceAsStream gives null for a missing resource, and ImageIO.read then throws an
		// IllegalArgumentException, which this handler does not catch.
		try {
			return ImageIO.read(this.getClass().getClassLoader().getResourceAsStream(filename));
		} catch (IOException e) {
			e.printStackTrace();
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		}
	}

	/**
	 * Only flags the change; the next draw on the render thread rebuilds the renderer and the
	 * colours.
	 */
	public void default_screen() {
		changeModel = true;
	}

	private static final FileFormat png = new FileFormat("png") {
		@Override
		public void write(String filename) {
			Application.writeFile(new File(filename), screenshot);
		}
	};

	private static final FileLoader image_loader =
			new FileLoader(new FileFormat[]{png}, "Screenshot", new File("./screenshots"));
	/**
	 * One-shot scale factors set by expandScreenShot; capture puts both back to 1 afterwards.
	 */
	private int xExpand = 1;
	private int yExpand = 1;

	public void capture() {
		// With the frame hidden or no cropped frame yet, a draw is forced on the calling thread so
		// there are pixels to capture.
		if (!frame.isVisible() || (videoSignal.croppedPixelsSize == 0)) {
			default_screen();
			draw();
		}
		if (captureButton1.isSelected()) {
			screenshot = capture(videoSignal.display_width * xExpand,
					videoSignal.display_height * yExpand);
		} else if (captureButton2.isSelected()) {
			// Mode X keeps the width and sets the height to three quarters of it: a 384 × 272
			// picture is captured at 384 × 288. Mode Y keeps the height, giving 272 × 4 / 3 = 362
			// × 272.
			screenshot = capture(videoSignal.display_width * xExpand,
					videoSignal.display_width * 3 * xExpand / 4);
		} else {
			screenshot = capture(
					videoSignal.display_height * yExpand * 4 / 3,
					videoSignal.display_height * yExpand);
		}
		yExpand = 1;
		xExpand = 1;
	}

	public void expandScreenShot(int x, int y) {
		xExpand = x;
		yExpand = y;
	}

	/**
	 * The shared screenshot image is scaled to x × y and encoded as PNG; if encoding fails,
	 * whatever bytes were written are returned, possibly none.
	 */
	public byte[] capture(int x, int y) {
		screenShotFrame.screenShotImage.setSourceImage(videoSignal.display_width, videoSignal.display_height,
				videoSignal.croppedPixels, videoSignal.croppedPixelsSize);
		screenShotFrame.screenShotImage.setSize(x, y);
		screenShotFrame.screenShotImage.render();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(screenShotFrame.screenShotImage.processedImage, "PNG", bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/**
	 * Static, so every display shares the same screenshot image.
	 */
	private static final ScreenShot screenShotFrame = new ScreenShot();

	/**
	 * The capture runs on the calling thread and the save dialog on its own thread, named after
	 * this display.
	 */
	public final Command save_screen_shot = new Command() {
		@Override
		public void execute() {
			capture();
			new Thread(new Runnable() {
				@Override
				public void run() {
					image_loader.save();
				}
			}, VideoDisplay.this.name + "Screenshot").start();
		}
	};

	public final Command toggle_fullscreen = new Command() {
		// This lock is separate from the display's own and keeps a second toggle thread from
		// starting while one runs.
		private boolean lock = false;

		@Override
		public void execute() {
			if (!lock) {
				lock = true;
				new Thread(toggleTask, "Toggle Fullscreen").start();
			}
		}

		private final Runnable toggleTask = new Runnable() {
			@Override
			public void run() {
				// If draw finds the display lock set, it returns at once and toggleFS stays true,
				// so a later draw performs the toggle.
				toggleFS = true;
				draw();
				lock = false;
			}
		};
	};

	public boolean isEnabled() {
		return frame.isVisible();
	}

	/**
	 * Leaving fullscreen comes first. The chip can be deactivated here but never activated, since
	 * &= can only clear the flag. The renderer starts when enabling, unless it runs already, and
	 * stops when disabling.
	 */
	public void enable(boolean enable) {
		if (fullScreenMode.fullscreen) {
			fullScreenMode.exitFullScreen(false);
		}
		// With &=, enabling leaves the chip's active flag unchanged; only disabling clears it.
		video_chip.active &= enable;
		if (allowDisplay) {
			if (frame.isVisible() ^ enable) {
				frame.setVisible(enable);
			}
			if (enable && !isRunning) {
				screenRender = new Thread(renderLoop, name + " Renderer");
				screenRender.start();
			} else if (!enable) {
				stopRenderer();
			}
			screenControls.setVisible(false);
		}
	}

	private int count = 0;
	/**
	 * Time of the last refresh that asked for a frame while lock was clear; used to measure how
	 * long lock has been held.
	 */
	private long startTime = 0;
	private boolean restartScreenRender;
	private boolean firstRun = true;

	public void refresh(boolean display_this_frame) {
		// If lock has stayed set for more than 10 s (10,000,000,000 ns), the renderer is marked
		// stopped and a restart is scheduled, and fullscreen drawing is marked invalid until then.
		if (lock && display_this_frame) {
			long lockTime = System.nanoTime() - startTime;
			if (lockTime > 10000000000L && isRunning) {
				isRunning = false;
				restartScreenRender = true;
				fullScreenMode.valid = false;
			}
		}
		if (display_this_frame && !lock) {
			startTime = System.nanoTime();
			if (!isRunning) {
				// The restart happens on the first later refresh that finds lock clear; the old
				// loop clears lock when it exits.
				if (restartScreenRender) {
					restartScreenRender = false;
					fullScreenMode.valid = true;
					screenRender = new Thread(renderLoop, name + " Renderer");
					screenRender.start();
				}
			} else if (requestResize) {
				resizeScreen();
			} else {
				synchronized (object) {
					object.notify();
				}
			}
		}
	}

	private final float cpPercentage = 93f;
	private boolean changeModel = false;
	private int mainScreenWidth;
	private int mainScreenHeight;

	private int restoreWidth, restoreHeight;

	/**
	 * Only records the size; firstRun applies it after the first draw.
	 */
	public void setSize(int width, int height, int button) {
		buttonNumber = button;
		restoreWidth = width;
		restoreHeight = height;
		firstRun = true;
	}

	private void resizeScreen() {
		if (lock) {
			return;
		}
		lock = true;
		requestResize = false;

		// output may adjust the requested size, so the values actually used are read back from it.
		output.setSize(mainScreenWidth, mainScreenHeight);
		mainScreenWidth = output.screenWidth;
		totalHeight = mainScreenHeight = output.screenHeight;
		video_chip.active = frame.isVisible();

		if (controlPanelAvailable && !fullScreenMode.fullscreen) {
			// The control panel gets 7/93 of the screen height: for a 540-pixel screen the total
			// is round(540 + 40.6) = 581, which leaves 41 for the panel.
			totalHeight = Math.round(mainScreenHeight + ((mainScreenHeight * (100f - cpPercentage)) / cpPercentage));
			resizeControlPanel(mainScreenWidth, totalHeight - mainScreenHeight);
		}
		repack();
		lock = false;
		synchronized (object) {
			object.notify();
		}
	}

	public void repack() {
		// Without this, the size change from pack would fire a draw that selects the custom button
		// and reads the size back from the panel.
		mainPanel.removeComponentListener(resizeListener);
		frame.revalidate();
		frame.pack();
		mainPanel.addComponentListener(resizeListener);
	}

	/**
	 * The notify wakes a loop waiting in wait(), so it sees isRunning cleared and exits.
	 */
	public void stopRenderer() {
		if (isRunning) {
			isRunning = false;
			synchronized (object) {
				object.notify();
			}
		}
	}

	private final Runnable renderLoop = new Runnable() {
		@Override
		public void run() {
			isRunning = true;
			while (isRunning) {
				synchronized (object) {
					try {
						// A notify sent while the thread is busy drawing is lost, so wake-ups are
						// not counted and frames can be skipped.
						object.wait();
						draw();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs once the loop ends: it clears lock so a new renderer can draw, and it empties
			// the signal.
			lock = false;
			videoSignal.clear();
			System.out.println("Renderer stopped");
		}
	};

	private MachineSettings.Grouped_Buttons palette_buttons;

	private int[][] custom_palette;

	/**
	 * The last palette is the custom slot; its button is enabled only if that palette is
	 * initialised, and custom_palette shares its rgb array, so a vpl load writes into it directly.
	 */
	private void palette() {
		palette.removeAll();
		palette_buttons = new MachineSettings.Grouped_Buttons(palette, video_chip.get_palette_labels(),
				video_chip.current_palette, 0, false) {
			@Override
			public void execute() {
				video_chip.current_palette = selected;
				video_chip.currentPalette = video_chip.palettes[selected];
				switch_colors();
			}
		};
		int custom_palette_pos = video_chip.palettes.length - 1;
		custom_palette = video_chip.palettes[custom_palette_pos].rgb;
		palette_buttons.enable_button(custom_palette_pos, video_chip.palettes[custom_palette_pos].initialised);
		palette.add(load_palette_button);
	}

	private JPanel luma() {
		final JLabel yr = new JLabel("Wr = " + luma.Wr);
		final JLabel yg = new JLabel("Wg = " + luma.Wg);
		final JLabel yb = new JLabel("Wb = " + luma.Wb);
		JPanel luma_panel = Application.getBox("Luma Coefficient");
		String[] luma_labels = new String[luma_coefficients.length];
		for (int i = 0; i < luma_labels.length; i++) {
			luma_labels[i] = luma_coefficients[i].name;
		}
		@SuppressWarnings("unused")
		MachineSettings.Grouped_Buttons luma_buttons =
				new MachineSettings.Grouped_Buttons(luma_panel, luma_labels, current_luma_coefficient, 0, false) {
					@Override
					public void execute() {
						set_luma_coefficients(selected);
						// Every palette is marked not initialised before recolouring with the new
						// weights.
						for (Palette palette : video_chip.palettes) {
							palette.initialised = false;
						}
						switch_colors();
						yr.setText("Wr = " + luma.Wr);
						yg.setText("Wg = " + luma.Wg);
						yb.setText("Wb = " + luma.Wb);
					}
				};
		luma_panel.add(yr);
		luma_panel.add(yg);
		luma_panel.add(yb);
		return luma_panel;
	}

	/**
	 * Reads lines of four hex fields each, skipping blank lines and lines starting with '#'; "0 FF
	 * 80 00" fills a row with 0, 255, 128, 0. A line with a wrong field count or a non-hex field
	 * ends the load, and rows already read stay written.
	 */
	private final FileFormat vpl = new FileFormat("vpl") {
		@Override
		public void read(byte[] buffer) {
			String filecontents = new String(buffer, Charset.defaultCharset());
			String[] lines = filecontents.split("\n");
			int color_number = 0;
			for (String l : lines) {
				String line = l.trim();
				if (line.length() > 0) {
					if (line.charAt(0) == '#') {
						continue;
					}
					String[] rgb = line.split("\\s+");
					if (rgb.length != 4) {
						System.out.println("invalid file structure");
						return;
					}
					System.out.println();
					for (int c = 0; c < 4; c++) {
						String colorcomponent = rgb[c];
						if (!colorcomponent.matches("[0-9a-fA-F]+")) {
							System.out.println("invalid entry :" + colorcomponent);
							return;
						}
						System.out.print(colorcomponent + " ");
						custom_palette[color_number][c] = Integer.parseInt(colorcomponent, 16);
					}
					color_number++;
				}
			}
			// After a full read, the custom palette is enabled, selected, marked not initialised
			// and then applied.
			int custom_palette_pos = video_chip.palettes.length - 1;
			palette_buttons.enable_button(custom_palette_pos, true);
			palette_buttons.set_button(custom_palette_pos);
			video_chip.palettes[custom_palette_pos].initialised = false;
			switch_colors();
		}
	};
}
