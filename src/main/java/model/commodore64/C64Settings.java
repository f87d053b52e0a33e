package model.commodore64;

/**
 * SKELETON: the C64's settings.
 */
public class C64Settings {
	public static byte[] getSnapshotScreenshot(int[] settingsBlock) {
		return null;
	}
}
