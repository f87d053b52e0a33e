package ui;

/**
 * SKELETON: which drive models are switched on for each device.
 */
public class DriveSelector {
	public int drivesActivated = 1;
}
