/*
 * Turns movement over the frame's content pane into two position values, and button presses into
 * active-low bits of the inherited value. While capture is on, each motion event adds its distance
 * from the pane centre to 9-bit totals, which output() scales into potx and poty. A Robot then
 * pulls the pointer back to that centre, so the next event measures a fresh distance. The centre
 * comes from mouseEntered or focusGained, and capture follows the inherited enabled flag together
 * with focused.
 */
package common;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;

public class Mouse extends InputDevice implements MouseMotionListener,
		MouseListener, FocusListener {
	/**
	 * Start at 0xff; output() keeps them between 0x40 and 0xbe, and resetmice() sets 0x40.
	 */
	public int potx = 0xff, poty = 0xff;
	/**
	 * Running movement totals, wrapped to 0..511.
	 */
	private int potx1 = 0, poty1 = 0;
	private boolean focused = true;
	private final byte[] imageByte = new byte[0];
	private final Point myPoint = new Point(0, 0);
	private final Image cursorImage = Toolkit.getDefaultToolkit().createImage(
			imageByte);
	private int xoffset = 0;
	private int yoffset = 0;
	private int x = 0;
	private int y = 0;
	private final JFrame mainFrame;
	private final static Cursor defaultCursor = Cursor.getDefaultCursor();
	private final Cursor myCursor = Toolkit.getDefaultToolkit()
			.createCustomCursor(cursorImage, myPoint, "cursor");
	private Robot rob;
	public Command action_on_right_click = new Command();

	public Mouse(final JFrame mainFrame) {
		this.mainFrame = mainFrame;
		mainFrame.getContentPane().addMouseMotionListener(this);
		mainFrame.getContentPane().addMouseListener(this);
		try {
			// Stays null on AWTException, and output() then skips recentring.
			rob = new Robot();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	public void focusGained(FocusEvent e) {
		if (enabled) {
			Point locOnScreen = mainFrame.getContentPane()
					.getLocationOnScreen();
			xoffset = mainFrame.getContentPane().getWidth() / 2;
			yoffset = mainFrame.getContentPane().getHeight() / 2;
			x = locOnScreen.x + xoffset;
			y = locOnScreen.y + yoffset;
		}
	}

	public void focusLost(FocusEvent e) {
		mainFrame.getContentPane().setCursor(defaultCursor);
		// With enabled cleared, the next motion event drops capture and resets the outputs.
		enabled = false;
	}

	public void mouseClicked(MouseEvent e) {
		if (!enabled)
			return;
	}

	public void mouseEntered(MouseEvent e) {
		Point locOnScreen = mainFrame.getContentPane().getLocationOnScreen();
		xoffset = mainFrame.getContentPane().getWidth() / 2;
		yoffset = mainFrame.getContentPane().getHeight() / 2;
		x = locOnScreen.x + xoffset;
		y = locOnScreen.y + yoffset;
	}

	public void mouseExited(MouseEvent e) {
		mainFrame.getContentPane().setCursor(defaultCursor);
		focused = false;
	}

	public void mousePressed(MouseEvent e) {
		if (focused) {
			int value = this.getValue();
			// Button 1 clears bit 4 and any other button clears bit 0, so a 0 bit means held.
			// Presses are ignored without capture, but releases always set their bit.
			if (e.getButton() == MouseEvent.BUTTON1)
				value &= 0xef;
			else
				value &= 0xfe;
			this.value = value;
		}
	}

	public void mouseReleased(MouseEvent e) {
		int value = this.getValue();
		if (e.getButton() == MouseEvent.BUTTON1)
			value |= 0x10;
		else
			value |= 0x1;
		this.value = value;
	}

	public void mouseDragged(MouseEvent e) {
		output(e);
	}

	public void mouseMoved(MouseEvent e) {
		output(e);
	}

	private void output(MouseEvent e) {
		if (!focused && enabled) {
			focused = true;
			mainFrame.getContentPane().setCursor(myCursor);
		} else if (focused && !enabled) {
			focused = false;
			mainFrame.getContentPane().setCursor(defaultCursor);
			resetmice();
		}
		if (focused) {
			// Y is inverted so upward movement adds. For example, from 0, a move 20 px right gives
			// potx1 20, then 20>>2 = 5, &0x7e = 4, so potx is 0x44. A move 8 px left instead wraps
			// potx1 to 504 and gives 0xbe.
			potx1 = (potx1 + (e.getX() - xoffset)) & 0x1ff;
			poty1 = (poty1 + (yoffset - e.getY())) & 0x1ff;

			potx = ((potx1 >> 2) & 0x7e) + 0x40;
			poty = ((poty1 >> 2) & 0x7e) + 0x40;
			// keep the pointer pinned to the centre of the content pane
			if (rob != null)
				rob.mouseMove(x, y);
		}
	}

	private void resetmice() {
		// Run when capture drops: both values centred, every button released.
		potx = 0x40;
		poty = 0x40;
		value = 0xff;
	}
}
