package peripheral;

import files.FileLoader;

/**
 * SKELETON: a drive slot on the bus: its drive model and its disk-image loader.
 */
public class FloppyDrive {
    public DriveModel currentDriveModel = new DriveModel();
    public FileLoader fileLoader;
}
