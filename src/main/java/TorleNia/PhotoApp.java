package TorleNia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The app's MIDlet: points the app at its server and the Graph API by the application properties
 * Server-URL and Graph-URL, and shows the app's screen.
 */
public final class PhotoApp extends MIDlet {

	private UiLayout layout;

	protected void startApp() {
		if (getAppProperty("Server-URL") != null) {
			AppConfig.serverUrl = getAppProperty("Server-URL");
		}
		if (getAppProperty("Graph-URL") != null) {
			AppConfig.graphUrl = getAppProperty("Graph-URL");
		}
		if (layout == null) {
			layout = new UiLayout(this);
		}
		Display.getDisplay(this).setCurrent(layout);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
