package peripheral;

import common.PLA;
import common.Snapshot;

/**
 * SKELETON: a drive model with its own processor and memory.
 */
public class DriveModel {
    public PLA pla;

    public void ON() {
    }

    public void registerSnapshot(Snapshot snapshot) {
    }
}
