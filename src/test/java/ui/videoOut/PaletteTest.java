/*
 * Pushes one colour at a time through Palette.updateRGB under the display's settings and reads
 * back processed_rgb. It checks channel gain, saturation around the luma of the chosen weights,
 * contrast around mid grey, brightness clipped to 0..255 and the change from palette to display
 * gamma.
 */
package ui.videoOut;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import common.Luma_Coefficents;

/**
 * The colour rules a palette entry goes through on its way to the screen.
 */
class PaletteTest {
	private final VideoDisplay display = new VideoDisplay(new JFrame(), "palette");

	PaletteTest() {
		// The slider defaults: no gain, saturation or contrast change, no brightness, gamma 2.2.
		display.saturation = 1;
		display.con = 1;
		display.bri = 0;
		display.gamma_dest = 2.2;
	}

	private int[] shown(int... rgb) {
		Palette palette = new Palette("test", new int[][]{rgb}, 2.2);
		palette.updateRGB(display);
		return palette.processed_rgb[0];
	}

	@Test
	void channelGainsAndSaturationAroundTheLumaOfTheChosenWeights() {
		assertArrayEquals(new int[]{12, 130, 250}, shown(12, 130, 250));
		// A gain of 0.5 leaves a channel as it is, and 0.25 halves it, so red 200 becomes 100.
		display.RGB[0].value = 0.25f;
		assertArrayEquals(new int[]{100, 130, 250}, shown(200, 130, 250));
		display.RGB[0].value = 0.5f;

		display.saturation = 0;
		// The Rec. 601 luma of pure red is 0.299 * 255 = 76.2, shown as 76. Rec. 709 gives 0.2126
		// * 255 = 54.2, shown as 54.
		assertArrayEquals(new int[]{76, 76, 76}, shown(255, 0, 0));
		display.luma = new Luma_Coefficents("Rec. 709", 0.2126, 0.0722);
		assertArrayEquals(new int[]{54, 54, 54}, shown(255, 0, 0));
		display.luma = new Luma_Coefficents("Rec. 601", 0.299, 0.114);
		// Twice the saturation doubles each channel's distance from luma 111.4, within 0..255.
		display.saturation = 2;
		// 100 becomes 111.4 - 2 * 11.4 = 88.6, shown as 89, and 200 becomes 288.6, clipped to 255.
		assertArrayEquals(new int[]{89, 89, 255}, shown(100, 100, 200));
	}

	@Test
	void contrastAroundMidGreyThenBrightnessWithinTheRange() {
		display.con = 0.5;
		// Half contrast halves each channel's distance from 128: 228 becomes 178 and 28 becomes
		// 78.
		assertArrayEquals(new int[]{178, 128, 78}, shown(228, 128, 28));
		display.con = 1;
		display.bri = 20;
		// Brightness is added and clipped: 250 + 20 stops at 255, and -100 takes 50 to 0 and 255
		// to 155.
		assertArrayEquals(new int[]{120, 255, 20}, shown(100, 250, 0));
		display.bri = -100;
		assertArrayEquals(new int[]{0, 100, 155}, shown(50, 200, 255));
	}

	@Test
	void gammaTurnsThePalettesGammaIntoTheDisplays() {
		display.gamma_dest = 1.1;
		// The exponent is palette gamma over display gamma: (128/255)^2 * 255 is about 64. At 4.4
		// the root takes 64 back to 128.
		assertArrayEquals(new int[]{64, 0, 255}, shown(128, 0, 255));
		display.gamma_dest = 4.4;
		assertArrayEquals(new int[]{128, 0, 255}, shown(64, 0, 255));
	}
}
