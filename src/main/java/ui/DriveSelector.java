package ui;

/**
 * Which drive model is switched on for each device on the serial bus (devices 8 to 11).
 */
public class DriveSelector {
	public static final int NONE = 0, CBM1541 = 1, CBM1571 = 2;

	public final int[] model = {CBM1541, NONE, NONE, NONE};
	/** Drives from device 8 up that the bus runs. */
	public int drivesActivated = 1;
}
