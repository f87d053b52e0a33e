/*
 * Builds a panel with a volume slider, a three-digit readout, a level icon and a sound-chip
 * checkbox, and exposes the slider and a small icon button for use elsewhere. Slider changes
 * update the readout, swap both icons when the coarse level changes, then call the overridable
 * volumeChange hook; checkbox changes call enableSound.
 */
package ui;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VolumeControl extends JPanel {
	public final JButton volume_button;
	public final JSlider slider;
	private final JLabel display_value;
	/**
	 * Row 0 holds the 16-pixel icons shown on volume_button and row 1 the 24-pixel icons shown on
	 * volume_icon; columns are levels 0 (mute) to 3 (full).
	 */
	private final ImageIcon[][] volume_icons = new ImageIcon[2][4];
	private final JLabel volume_icon;
	private int current_level;
	public JCheckBox enableSoundChip = new JCheckBox("Enable Sound Chip");

	protected void volumeChange() {
	}

	protected void enableSound() {
	}

	public VolumeControl() {
		String[] v = { "mute", "volume_low", "volume_mid", "volume_full" };
		for (int i = 0; i < 4; i++) {
			volume_icons[0][i] = get_icon(16, v[i]);
			volume_icons[1][i] = get_icon(24, v[i]);
		}
		volume_button = new JButton(volume_icons[0][3]);
		volume_button.revalidate();

		slider = new JSlider();
		display_value = new JLabel("100");
		display_value.setFont(new Font("monospaced", Font.BOLD, Application.get_font_size()));
		int fontSize = display_value.getFont().getSize();
		display_value.setPreferredSize(new Dimension(3 * fontSize, fontSize));
		volume_icon = new JLabel(volume_icons[1][3]);
		JPanel controlContainer = new JPanel();
		controlContainer.add(volume_icon);
		controlContainer.add(slider);
		controlContainer.add(display_value);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(controlContainer);
		add(enableSoundChip);
		slider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				int v = slider.getValue();
				display_value.setText(Application.pad(3, v));
				// Maps the slider value to an icon column; with the default 0 to 100 range, 0
				// gives 0, 1 to 33 give 1, 34 to 67 give 2 and 68 to 100 give 3 (100 / 34 + 1 =
				// 3).
				int level = v > 0 ? ((v / 34) + 1) : 0;
				if (current_level != level) {
					update_component(level);
				}
				volumeChange();
			}

		});
		// current_level starts at 0, so moving to the maximum fires the listener above and sets
		// the full-volume icons and readout.
		slider.setValue(slider.getMaximum());
		enableSoundChip.setSelected(true);
		enableSoundChip.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				enableSound();
			}

		});
	}

	private void update_component(int level) {
		current_level = level;
		volume_button.setIcon(volume_icons[0][level]);
		volume_icon.setIcon(volume_icons[1][level]);
	}

	private ImageIcon get_icon(int size, String filename) {
		try {
			return new ImageIcon(ImageIO.read(getClass().getClassLoader()
					.getResourceAsStream("assets/images/size" + size + "/" + filename + ".png")));
		} catch (IOException e) {
			e.printStackTrace();
			return new ImageIcon();
		}
	}
}
