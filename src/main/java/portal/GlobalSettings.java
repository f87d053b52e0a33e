package portal;

import java.io.File;

/**
 * Settings shared by every machine: the folder each kind of file is looked for in, under the
 * folder the program runs from.
 */
public class GlobalSettings {
	public File getDirectory(String key) {
		// Underscores become folder separators, so "roms_c64" gives roms/c64, relative to the
		// working folder.
		return new File(key.replace('_', File.separatorChar));
	}
}
