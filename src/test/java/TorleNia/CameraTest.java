/*
 * Checks that a capture fails with an error in state 20 when the camera.image property is unset,
 * and otherwise shows a 400×300 picture at 360×270 in state 25. It then picks files through the
 * browser: a text file gives an error Form, while the PNG replaces the picture without leaving
 * file handles open. Finally it posts the picture and finds the upload in the server log. The
 * pictures are written into the emulator's home filesystem before the app starts, so the browser
 * lists them.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A picture from the camera or the files, and its post; no picture, no image. */
public class CameraTest {

	private static void choose(String name) throws Exception {
		// Waits for a non-empty browser list before searching, because the listing loads after the
		// screen is shown.
		AppDriver.waitFor(() -> AppDriver.current() instanceof FileBrowser && ((List) AppDriver.current()).size() > 0);
		List files = (List) AppDriver.current();
		for (int i = 0; i < files.size(); ++i) {
			if (files.getString(i).equals(name)) {
				AppDriver.select(i);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	// The files this JVM holds open.
	private static long openFiles() throws Exception {
		// Each entry in /proc/self/fd is an open descriptor of this Linux process.
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
			return files.count();
		}
	}

	@Test
	public void takePickAndPostAPicture() throws Exception {
		File pictures = new File(System.getProperty("user.home"), ".microemulator/filesystem/pictures");
		pictures.mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "photo.png"));
		Files.write(new File(pictures, "notes.txt").toPath(), "not an image".getBytes());
		AppDriver.startSignedIn("1");
		AppDriver.press("Camera");
		CameraView camera = AppDriver.layout.camera;

		System.clearProperty("camera.image");
		AppDriver.press("Capture");
		AppDriver.waitFor(() -> AppConfig.state == 20);
		assertEquals("Please Allow Camera to  take Picture", camera.errorMessage);
		System.setProperty("camera.image", new File(pictures, "photo.png").getPath());
		AppDriver.press("Capture");
		AppDriver.waitFor(() -> AppConfig.state == 25);
		assertEquals(270, camera.image.getHeight());
		assertEquals(360, camera.image.getWidth());

		AppDriver.press("Files");
		choose("pictures/");
		// The descriptor count is taken before opening two files and compared after, which checks
		// that the browser closes what it reads.
		long openFiles = openFiles();
		choose("notes.txt");
		AppDriver.waitFor(() -> AppDriver.current() instanceof Form);
		assertTrue(((StringItem) ((Form) AppDriver.current()).get(0)).getText().startsWith("Image either"));
		AppDriver.press("Back");
		choose("photo.png");
		AppDriver.waitFor(() -> AppDriver.current() instanceof Form);
		// Keeping the old picture lets the wait tell when the picked image replaces it.
		Object captured = camera.image;
		AppDriver.press("Ok");
		AppDriver.waitFor(() -> AppDriver.current() == camera && camera.image != captured);
		assertEquals(25, AppConfig.state);
		assertEquals(openFiles, openFiles());

		AppDriver.press("Post");
		AppDriver.waitFor(() -> AppConfig.uploadDone);
		assertEquals("Data Posted Successfully...", AppDriver.layout.errorMessage);
		String uid = SessionStore.getRecord(3);
		// The upload request must appear in the server log with status 200.
		assertTrue(new String(Files.readAllBytes(AppDriver.serverLog.toPath()))
				.contains("POST /fbmanager/upload.php?uid=" + uid + "&&token=tok-ana-7f3a HTTP/1.1\" 200"));
	}
}
