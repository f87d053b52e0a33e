/*
 * Placeholder application that only gives its name.
 */
package apps;

import ui.Application;

public class MediaRecorder extends Application {
	@Override
	public String getName(){
		return "Media Recorder";
	}
}
