/*
 * Starts a Python server script on a local port and runs PhotoApp in MicroEmulator's headless
 * launcher. A generated JAD points Server-URL and Graph-URL at that port. The app is driven only
 * through its commands, list selections and key presses, and every step polls with waitFor until
 * the expected screen or state appears. URLs that the app asks the platform to open are recorded
 * in requests, which is how signIn finds the login page to visit as a chosen data user. All state
 * is static, one app per test class.
 */
package TorleNia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the app in MicroEmulator's headless launcher against the server stand-in and drives it as a
 * user does, through its own commands. Each test class gets a new JVM, so a new app.
 */
final class AppDriver {

	/**
	 * The emulator's message listener appends to this list from its own thread while tests read
	 * it, hence the copy-on-write list.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<String>();
	static String server;
	static File serverLog;
	static UiLayout layout;

	private static Process process;
	private static int port;

	/** Starts the server stand-in on a free port, or anew on its port, with no one signed in. */
	static void startServer() throws Exception {
		if (process == null) {
			// Binding port 0 finds a free port, which is released before the script takes it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			server = "http://127.0.0.1:" + port + "/";
			serverLog = new File("target/server-" + port + ".log");
			// The shutdown hook is registered once and always destroys whichever server process is
			// current.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		} else {
			// A restart keeps the same port, so the URLs already in the app stay valid while the
			// server forgets its sign-ins.
			process.destroy();
			process.waitFor();
		}
		process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(serverLog)).start();
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void startApp() throws Exception {
		File jad = new File("target/test.jad");
		try (FileWriter writer = new FileWriter(jad)) {
			writer.write("MIDlet-1: TorleNia, , TorleNia.PhotoApp\nMIDlet-Name: TorleNia\nMIDlet-Vendor: TorleNia\n"
					+ "MIDlet-Version: 1.0\nServer-URL: " + server + "\nGraph-URL: " + server + "graph/\n");
		}
		Message.addListener((level, title, text, error) -> {
			// This catches platformRequest calls such as the login page, keeping the URL from
			// "http" onward.
			if (text.startsWith("MIDlet requests")) {
				requests.add(text.substring(text.indexOf("http")));
			}
		});
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				"--propertiesjad", jad.getPath(), "TorleNia.PhotoApp"});
		waitFor(() -> current() instanceof UiLayout);
		layout = (UiLayout) current();
	}

	/** Starts the server and the app, and signs in as the given user of the data. */
	static void startSignedIn(String user) throws Exception {
		startServer();
		startApp();
		signIn(user);
	}

	static void signIn(String user) throws Exception {
		// Clearing the list makes requests.get(0) the login URL of this sign-in.
		requests.clear();
		press("Login");
		waitFor(() -> AppConfig.state == 9 && "Please login to facebook...".equals(layout.errorMessage) && !requests.isEmpty());
		get(requests.get(0) + "&user=" + user);
		press("Login");
		waitFor(() -> AppConfig.state == 3);
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Chooses the command with this label once the current screen shows it. */
	static void press(String label) throws Exception {
		Command[] found = new Command[1];
		Displayable[] screen = new Displayable[1];
		// Displayable has no public accessor for its commands, so the package-private getCommands
		// is called through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		waitFor(() -> {
			screen[0] = current();
			try {
				// The search repeats until the current screen shows the label, because the polling
				// thread adds commands after a state change.
				for (Object command : (Vector<?>) commands.invoke(screen[0])) {
					if (((Command) command).getLabel().equals(label)) {
						found[0] = (Command) command;
					}
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found[0] != null;
		});
		display().commandAction(found[0], screen[0]);
	}

	static void select(int index) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		list.setSelectedIndex(index, true);
		// Setting the selection and firing SELECT_COMMAND is what choosing an item in an implicit
		// list does.
		display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after about 30 seconds, 300 checks 100 ms apart, and then fails with "timed
		// out".
		for (int i = 0; i < 300 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(100);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
