package peripheral;

import files.FileFormat;
import files.FileLoader;

import media.D64;
import media.G64;

import peripheral.cbm1541.CBM1541;

import ui.DriveSelector;

/**
 * A drive slot on the bus: its drive model and its disk-image loader, whose .d64 and .g64 formats
 * insert the image they read.
 */
public class FloppyDrive {
    public final DriveModel currentDriveModel;
    public final FileLoader fileLoader;

    FloppyDrive(SerialBus bus, int device, int model) {
        currentDriveModel = model == DriveSelector.CBM1541 ? new CBM1541(bus, device) : new DriveModel();
        fileLoader = new FileLoader(new FileFormat[]{
                new FileFormat("d64") {
                    @Override
                    public void read(byte[] buffer) {
                        currentDriveModel.insert(new D64(buffer, fileLoader.filename));
                    }
                },
                new FileFormat("g64") {
                    @Override
                    public void read(byte[] buffer) {
                        currentDriveModel.insert(new G64(buffer, fileLoader.filename));
                    }
                }}, "Disk", null);
    }
}
