package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class UrlLauncher extends KeyState {
	public UrlLauncher() {
		super();
	}
	public static void launch(String l) {
		try {
			((MIDlet) GameMidlet.getInstance()).platformRequest(l);
		} catch (Exception e) {
		}
	}
}
