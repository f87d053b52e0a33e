package ui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import common.Command;

/**
 * The strip under the screen: a background image divided into a grid of cells, and regions of
 * cells that show an image and run a Command when clicked.
 */
public class ControlPanel {
	private final int columns, rows;
	private final BufferedImage background;
	private final JComponent component;
	private final List<Region> regions = new ArrayList<>();
	private int width, height;
	private boolean enabled = true;

	private class Region {
		final BufferedImage image;
		final int x, y, w, h, padding;
		final boolean keepAspect;
		final Command action;
		/**
		 * Regions start disabled. enable_region must be called before they draw or take clicks.
		 */
		boolean enabled;

		Region(BufferedImage image, int x, int y, int w, int h, int padding, boolean keepAspect, Command action) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.padding = padding;
			this.keepAspect = keepAspect;
			this.action = action;
		}

		int left() {
			// Edges come from integer scaling, so neighbouring regions meet without gaps. For
			// example, width 100 and 3 columns give edges 0, 33, 66 and 100.
			return x * width / columns;
		}

		int top() {
			return y * height / rows;
		}

		int right() {
			return (x + w) * width / columns;
		}

		int bottom() {
			return (y + h) * height / rows;
		}

		boolean contains(int px, int py) {
			// Right and bottom are exclusive, so a click on a shared edge hits only the region to
			// the right or below.
			return px >= left() && px < right() && py >= top() && py < bottom();
		}

		/**
		 * The image fills its cells less the padding, centred and scaled evenly when keepAspect.
		 */
		void draw(Graphics g) {
			int dw = right() - left() - 2 * padding, dh = bottom() - top() - 2 * padding;
			// This also keeps the scale below from dividing by a zero image size.
			if (dw <= 0 || dh <= 0 || image.getWidth() == 0 || image.getHeight() == 0) return;
			if (keepAspect) {
				double scale = Math.min(dw / (double) image.getWidth(), dh / (double) image.getHeight());
				int sw = (int) (image.getWidth() * scale), sh = (int) (image.getHeight() * scale);
				// For example, cells 100 by 50 with padding 5 give 90 by 40. A 20 by 10 image then
				// scales by 4 to 80 by 40 and is moved 5 right.
				g.drawImage(image, left() + padding + (dw - sw) / 2, top() + padding + (dh - sh) / 2, sw, sh, null);
			} else g.drawImage(image, left() + padding, top() + padding, dw, dh, null);
		}
	}

	public ControlPanel(int columns, int rows, BufferedImage background, JComponent component) {
		this.columns = columns;
		this.rows = rows;
		this.background = background;
		this.component = component;
	}

	/**
	 * Reserves w by h cells from column x, row y; the returned id names the region from then on.
	 */
	public int request_region(BufferedImage image, int x, int y, int w, int h, int padding, boolean keepAspect,
			Command action) {
		regions.add(new Region(image, x, y, w, h, padding, keepAspect, action));
		// Ids are list indexes. Regions are never removed, so an id stays valid.
		return regions.size() - 1;
	}

	public void enable_region(int region, boolean enable) {
		regions.get(region).enabled = enable;
		component.repaint();
	}

	public void redraw_region(int region) {
		Region r = regions.get(region);
		// Only the region's rectangle is repainted, at the size from the last resize().
		component.repaint(r.left(), r.top(), r.right() - r.left(), r.bottom() - r.top());
	}

	public void checkClicked(int x, int y) {
		if (!enabled) return;
		for (Region r : regions)
			if (r.enabled && r.contains(x, y)) r.action.execute();
	}

	public void enable(boolean enable) {
		enabled = enable;
	}

	/**
	 * Until this is first called, width and height are 0 and every region has no size.
	 */
	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void redraw(Graphics g) {
		g.drawImage(background, 0, 0, width, height, null);
		for (Region r : regions)
			if (r.enabled) r.draw(g);
	}
}
