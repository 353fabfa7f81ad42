/*
 * Passes a URL to the platform through the running MIDlet and ignores any exception the request
 * raises.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class UrlLauncher extends KeyState {
	public UrlLauncher() {
		super();
	}
	public static void launch(String url) {
		try {
			((MIDlet) GameMidlet.getInstance()).platformRequest(url);
		} catch (Exception e) {
		}
	}
}
