/*
 * Starts the Atari 2600 through Started, held so that the test steps it, and works its screen as a
 * user does. It finds controls by their text in the settings window, clicks them on the event
 * thread, answers file dialogs and sends Alt presses to the screen's key listeners. Frames, layout
 * and focus settle only as the machine runs or the event queue drains. For that reason the helpers
 * poll in bounded loops and then assert once, so a timeout fails the test.
 */
package ui.videoOut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.Command;
import common.Scheduler;
import common.VideoChip;
import portal.Started;
import portal.Z64K;

/**
 * The screen jobs as a user reaches them: the settings window, the file dialogs, the Alt keys and
 * the control panel of the Atari 2600 the start runs.
 */
class VideoDisplayTest {
	@TempDir
	File dir;

	/**
	 * The machine is built as each test instance is made, which is why the constructor declares
	 * InterruptedException.
	 */
	private final Z64K z = Started.machine("atari2600");

	VideoDisplayTest() throws InterruptedException {
	}

	private <T extends Component> T settings(Class<T> type, String text) {
		for (T c : Started.find(z.display.screenControls.getContentPane(), type))
			if (text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText())) return c;
		throw new AssertionError(text);
	}

	private void click(String text) throws Exception {
		AbstractButton button = settings(AbstractButton.class, text);
		// invokeAndWait returns only after the click has run on the event thread, so its effects
		// are in place.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Frames are drawn only as the machine runs, so the held machine is run a frame at a time.
	 */
	private void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Started.cycles(z, 30000);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Answers the file dialog a loader has opened, as a user picking the file would.
	 */
	private void choose(String title, File file) throws Exception {
		JDialog dialog = null;
		// Looks every 20 ms, for up to about 4 s, for a visible dialog with this title. The sleep
		// sits in the loop's step.
		for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(20))
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) dialog = (JDialog) w;
		// The dialog's content pane is the chooser itself. Selecting and approving the file on the
		// event thread answers it as a user's pick would.
		JFileChooser chooser = (JFileChooser) dialog.getContentPane();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/**
	 * The screen takes the machine's keys without a click; focus moves on the event queue.
	 */
	private void screenFocused() throws Exception {
		for (int i = 0; i < 100 && !z.display.mainPanel.isFocusOwner(); i++, Thread.sleep(20))
			SwingUtilities.invokeAndWait(() -> {});
		assertTrue(z.display.mainPanel.isFocusOwner());
	}

	private void alt(int key, int modifiers) {
		// Alt is always held, and modifiers adds others, such as Ctrl for the second reset.
		KeyEvent e = new KeyEvent(z.display.mainPanel, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK | modifiers, key,
				KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : z.display.mainPanel.getKeyListeners())
			listener.keyPressed(e);
	}

	private static boolean grey(int rgb) {
		// True when red, green and blue of a packed 0xRRGGBB value are equal.
		return (rgb >> 16 & 0xff) == (rgb & 0xff) && (rgb >> 8 & 0xff) == (rgb & 0xff);
	}

	@Test
	void eachCaptureModeSavesAPngOfItsSize() throws Exception {
		// Width and height are read only once a cropped frame exists.
		waitFor(() -> z.display.videoSignal.croppedPixelsSize > 0);
		int w = z.display.videoSignal.display_width, h = z.display.videoSignal.display_height;
		assertEquals(320, w);
		String[] modes = {"1:1 pixels", "4:3 screen (X)", "4:3 screen (Y)"};
		// 1:1 keeps w by h. 4:3 (X) keeps the width and makes the height w * 3 / 4, which is 240
		// for w = 320. 4:3 (Y) keeps the height and makes the width h * 4 / 3.
		int[][] sizes = {{w, h}, {w, w * 3 / 4}, {h * 4 / 3, h}};
		JMenu machine = z.frame.getJMenuBar().getMenu(1);
		JMenuItem save = null;
		for (int i = 0; i < machine.getItemCount(); i++)
			if (machine.getItem(i) != null && "Save Screenshot".equals(machine.getItem(i).getText())) save = machine.getItem(i);
		for (int m = 0; m < 3; m++) {
			click(modes[m]);
			SwingUtilities.invokeAndWait(save::doClick);
			// The name has no extension, and the saved file is read with .png added.
			File png = new File(dir, "shot" + m);
			choose("Save", png);
			BufferedImage image = ImageIO.read(new File(png.getPath() + ".png"));
			assertEquals(sizes[m][0], image.getWidth());
			assertEquals(sizes[m][1], image.getHeight());
		}
	}

	@Test
	void colourControlsChangeTheColoursShown() throws Exception {
		VideoChip chip = z.computer.videoChip;
		click("NTSC");
		assertSame(chip.palettes[1], chip.currentPalette);
		int[] ntsc = chip.palettes[1].rgb[104];
		// With NTSC chosen, entry 104 of the signal's colours is that palette's RGB packed as
		// 0xRRGGBB.
		assertEquals(ntsc[0] << 16 | ntsc[1] << 8 | ntsc[2], z.display.videoSignal.color[104]);
		click("PAL");
		assertSame(chip.palettes[0], chip.currentPalette);
		int pal = z.display.videoSignal.color[104];
		// Entry 104 must be coloured under PAL for the saturation change to show.
		assertFalse(grey(pal));

		// The slider is found beside its label, in the label's parent.
		JSlider saturation = Started.find(settings(JLabel.class, "Saturation").getParent(), JSlider.class).get(0);
		SwingUtilities.invokeAndWait(() -> saturation.setValue(0));
		int rec601 = z.display.videoSignal.color[104];
		assertTrue(grey(rec601));
		click("Rec. 709 ");
		assertTrue(grey(z.display.videoSignal.color[104]));
		// Both weightings give grey, but different greys, so the weights took effect.
		assertNotEquals(rec601, z.display.videoSignal.color[104]);
		click("Reset Sliders");
		// At the default saturation the luma weights no longer change a colour, so entry 104 is
		// the PAL colour again.
		assertEquals(pal, z.display.videoSignal.color[104]);
	}

	@Test
	void borderAndPixelSizeButtonsAndTheAspectButtonSizeTheScreen() throws Exception {
		click("debug");
		assertEquals(3, z.computer.videoChip.border_mode);
		// The renderer thread crops too, and may be part way through the change of border mode.
		for (int i = 0; i < 100 && z.display.videoSignal.display_width != 228 * 2; i++) {
			Thread.sleep(20);
			// Cropping here as well lets the width settle without waiting for the renderer.
			z.display.videoSignal.cropImage();
		}
		assertEquals(228 * 2, z.display.videoSignal.display_width);
		assertEquals(z.computer.videoChip.model.totalY(), z.display.videoSignal.display_height);

		click("triple");
		// The triple-size panel is 1080 wide, and 810 is 1080 * 3 / 4.
		waitFor(() -> z.display.mainPanel.getWidth() == 1080);
		assertEquals(810, z.display.output.screenHeight);

		z.display.output.setSize(900, 500);
		// With the output at 900 by 500, a 4:3 picture fits the height: 500 * 4 / 3 is 666 after
		// truncation.
		SwingUtilities.invokeAndWait(z.display.aspectButton::doClick);
		waitFor(() -> z.display.output.screenWidth == 666 && z.display.mainPanel.getWidth() == 666);
	}

	@Test
	void aVplFileBecomesTheCustomPaletteUnlessALineIsMalformed() throws Exception {
		VideoChip chip = z.computer.videoChip;
		AbstractButton custom = settings(AbstractButton.class, "Custom");
		File vpl = new File(dir, "test.vpl");
		// The first file has a line of three fields, the second a letter among the digits, and the
		// third two good lines, one with spaces around it.
		String[] files = {"# comment\n\n10 20 30 0\n40 50 60\n", "10 20 30 0\n40 5G 60 0\n",
				"# comment\n\n10 20 30 0\n 40 50 60 0 \n"};
		for (int f = 0; f < files.length; f++) {
			Files.writeString(vpl.toPath(), files[f]);
			// invokeLater leaves the click's dialog open on the event thread while choose, on this
			// thread, finds and answers it.
			SwingUtilities.invokeLater(settings(AbstractButton.class, "load custom")::doClick);
			choose("Load", vpl);
			// A malformed line stops the load with the palette still unselectable.
			assertEquals(f == 2, custom.isEnabled());
		}
		assertTrue(custom.isSelected());
		assertSame(chip.palettes[2], chip.currentPalette);
		// Each line gives one colour's red, green and blue. Entries after the last line read 0.
		assertEquals(0x102030, z.display.videoSignal.color[0]);
		assertEquals(0x405060, z.display.videoSignal.color[1]);
		assertEquals(0, z.display.videoSignal.color[2]);
	}

	@Test
	void altShortcutsReachFullScreenPauseResetAndSpeedLimit() throws Exception {
		// A cartridge that counts its resets in RAM at $80 and then waits: INC $80; JMP *.
		byte[] cart = new byte[4096];
		byte[] code = {(byte) 0xE6, (byte) 0x80, 0x4C, 0x02, (byte) 0xF0};
		System.arraycopy(code, 0, cart, 0, code.length);
		// Both vector high bytes are $F0 with low bytes 0, so the code starts at $F000.
		cart[0xFFD] = cart[0xFFF] = (byte) 0xF0;
		File bin = new File(dir, "count.bin");
		Files.write(bin.toPath(), cart);
		JMenu file = z.frame.getJMenuBar().getMenu(0);
		// The File menu fills in after start, so its items are waited for before the first is
		// clicked.
		waitFor(() -> file.getItemCount() > 0);
		// The machine running is marked in the Machine menu.
		assertTrue(z.frame.getJMenuBar().getMenu(1).getItem(0).isSelected());
		screenFocused();
		SwingUtilities.invokeLater(file.getItem(0)::doClick);
		choose("Load", bin);
		screenFocused();
		// A few cycles let the cartridge start and count its first reset before the count is read.
		Started.cycles(z, 20);
		int resets = z.computer.pla.memoryBank.getByte(0x80);
		alt(KeyEvent.VK_R, 0);
		Started.cycles(z, 20);
		alt(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
		Started.cycles(z, 20);
		// Alt+R and Ctrl+Alt+R each reset the machine once, so the count rises by two.
		assertEquals(resets + 2, z.computer.pla.memoryBank.getByte(0x80));

		boolean limit = Scheduler.limit_speed;
		// Alt+W flips the static speed limit. The second press leaves it as it was found for later
		// tests.
		alt(KeyEvent.VK_W, 0);
		assertEquals(!limit, Scheduler.limit_speed);
		alt(KeyEvent.VK_W, 0);
		assertEquals(limit, Scheduler.limit_speed);

		// The held scheduler runs again on pause, and stops on the next.
		alt(KeyEvent.VK_PAUSE, 0);
		assertTrue(z.scheduler.is_Running);
		alt(KeyEvent.VK_PAUSE, 0);
		// The stop takes effect on the scheduler's own thread, hence the polling.
		for (int i = 0; i < 100 && z.scheduler.is_Running; i++)
			Thread.sleep(20);
		assertFalse(z.scheduler.is_Running);

		var device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		alt(KeyEvent.VK_ENTER, 0);
		// Full screen means the frame is the device's full-screen window and the output spans its
		// width.
		waitFor(() -> device.getFullScreenWindow() == z.frame && z.display.output.screenWidth == z.frame.getWidth());
		alt(KeyEvent.VK_ENTER, 0);
		waitFor(() -> device.getFullScreenWindow() == null && z.frame.isDisplayable());
		// Back in the window the screen takes the window's size again.
		waitFor(() -> z.display.output.screenWidth == z.display.mainPanel.getWidth());
	}

	@Test
	void enablingTheShownScreenKeepsItsRendererAndLeavingAWindowKeepsIt() throws Exception {
		// The renderer threads are found by name beforehand, so the check is that those same
		// threads are still alive afterwards.
		List<Thread> renderers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("Z64K Renderer")).toList();
		SwingUtilities.invokeAndWait(() -> z.display.enable(true));
		Thread.sleep(200);
		assertTrue(!renderers.isEmpty() && renderers.stream().allMatch(Thread::isAlive));

		JFrame window = new JFrame();
		// A fresh frame told to leave full screen must still end up shown. It is disposed so no
		// window outlives the test.
		SwingUtilities.invokeAndWait(() -> new FullScreen(window).setFullScreen(false));
		assertTrue(window.isVisible());
		window.dispose();
	}

	@Test
	void theControlPanelDrawsTheRegionsAMachineAsksForAndTakesTheirClicks() throws Exception {
		// The control panel is whatever sits in the south of the screen's BorderLayout.
		JComponent panel = (JComponent) ((BorderLayout) z.display.mainPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		assertSame(z.computer.control_panel, z.display.controlPanel);
		waitFor(() -> panel.getHeight() > 0 && panel.getWidth() == z.display.output.screenWidth);

		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 4);
		int[] clicks = {0};
		int region = z.display.controlPanel.request_region(red, 0, 0, 1, 2, 0, false, new Command() {
			@Override
			public void execute() {
				clicks[0]++;
			}
		});
		z.display.controlPanel.enable_region(region, true);

		BufferedImage drawn = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> panel.paint(drawn.getGraphics()));
		// A tenth of the width lies in the red region, and half the width, at x * 5, does not,
		// both at mid height.
		int x = panel.getWidth() / 10, y = panel.getHeight() / 2;
		assertEquals(Color.RED.getRGB(), drawn.getRGB(x, y));
		assertNotEquals(Color.RED.getRGB(), drawn.getRGB(x * 5, y));

		for (int px : new int[]{x, x * 5})
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, px, y, 1, false));
		assertEquals(1, clicks[0]);
	}
}
