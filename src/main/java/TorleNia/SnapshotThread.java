/*
 * Takes one camera snapshot on its own thread. It decodes the bytes into camera.image, then closes
 * and drops the player. On success it marks the capture, sets the size to 360x270, passes the
 * image to useImage and sets state 25. Any exception sets an error message, type 3 and state 20.
 */
package TorleNia;

import javax.microedition.lcdui.Image;

final class SnapshotThread extends Thread {

    private final CameraView camera;

    public SnapshotThread(CameraView camera) {
        this.camera = camera;
    }

    public final void run() {

        try {
            // A null type asks the player for its default snapshot encoding.
            byte[] capture= camera.player.getSnapshot(null);
            camera.snapshot = capture;
            if (capture != null) {
                camera.image = Image.createImage(capture,0,capture.length);
            }

            camera.player.close();
            camera.player = null;
            camera.snapshot = null;

            if (camera.image != null) {
                // Restored after being cleared above, so snapshot keeps the bytes only when they
                // decoded into an image.
                camera.snapshot=capture;
                camera.captured =true;
                AppConfig.width = 360;
                AppConfig.height =270;
                camera.useImage(camera.image);
                AppConfig.state=25;
            }

        } catch (Exception e) {
            camera.errorMessage="Please Allow Camera to  take Picture";
            camera.player.close();
            camera.player = null;
            camera.snapshot = null;
            camera.image = null;
            camera.errorType = 3;
            AppConfig.state=20;

        }
    }
}
