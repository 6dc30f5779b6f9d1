// Stands in for the phone's camera: the picture is the image file that the run names in the
// system property camera.image; with none, the camera refuses, as one the user did not allow.
package TorleNia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

final class CameraPlayer {

	byte[] getSnapshot(String encoding) throws IOException {
		String file = System.getProperty("camera.image");
		if (file == null) {
			throw new IOException("No camera");
		}
		return Files.readAllBytes(Paths.get(file));
	}

	void close() {
	}
}
