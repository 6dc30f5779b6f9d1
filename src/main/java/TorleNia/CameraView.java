/*
 * Shows a camera screen whose commands start a snapshot thread, open a file browser, post the
 * shown picture or return to the app's main screen. The snapshot thread and the browser each get
 * this view, and useImage takes a picture, scales it when captured is set and repaints.
 * AppConfig.state decides what paint draws: in state 20 it draws errorMessage, otherwise the
 * picture or a hint. Showing the view marks the camera on and creates its player once. Hiding the
 * view marks it off.
 */
package TorleNia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The camera screen: takes a picture with the camera's player (SnapshotThread) or picks one from
 * the files (FileBrowser), shows it and posts it.
 */
public final class CameraView extends Canvas implements CommandListener {

	/**
	 * Created on the first show or capture and then kept, so later captures reuse the same player.
	 */
	CameraPlayer player ;
	byte[] snapshot ;
	Image image ;
	/**
	 * Files clears this, so a picked image keeps its own size. When it is true, useImage scales
	 * the image to AppConfig.width by AppConfig.height.
	 */
	boolean captured = false ;
	String errorMessage = "" ;
	int errorType = 0 ;
	private MIDlet midlet ;
	private UiLayout layout ;
	private Command captureCommand = new Command("Capture", Command.SCREEN, 1);
	private Command filesCommand = new Command("Files", Command.SCREEN, 2);
	private Command postCommand = new Command("Post", Command.SCREEN, 3);
	private Command backCommand = new Command("Back", Command.BACK, 1);

	public CameraView(MIDlet midlet, UiLayout layout){
		this.midlet = midlet ;
		this.layout = layout ;
		addCommand(captureCommand);
		addCommand(filesCommand);
		addCommand(postCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	private void openCamera(){
		if(player == null){
			player = new CameraPlayer();
		}
		AppConfig.isCameraOn = true ;
	}

	protected void showNotify(){
		openCamera();
	}

	protected void hideNotify(){
		AppConfig.isCameraOn = false ;
	}

	// A capture is shown at the size SnapshotThread sets; a picked file comes scaled already.
	void useImage(Image image){
		this.image = captured ? scaleImage(image, AppConfig.width, AppConfig.height) : image ;
		// Clearing uploadDone hides the previous post's result over a new picture until that
		// picture is posted.
		AppConfig.uploadDone = false ;
		repaint();
	}

	protected void paint(Graphics g){
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// An error in state 20 takes the whole screen, ahead of any picture.
		if(AppConfig.state == 20){
			layout.drawNotice(g, errorMessage);
		}else if(image != null){
			// The picture starts below a strip one tenth of the screen high, where the post result
			// from the layout is written.
			g.drawImage(image, 0, UiLayout.scaleY(10), Graphics.TOP | Graphics.LEFT);
			if(AppConfig.uploadDone){
				layout.drawMessage(g, layout.errorMessage, 0, 0, getWidth(), UiLayout.scaleY(10), layout.messageFont, null, false, false);
			}
		}else{
			layout.drawNotice(g, "The camera is ready: Capture takes a picture, Files picks one.");
		}
	}

	public void commandAction(Command c, Displayable d){
		if(c == captureCommand){
			openCamera();
			new SnapshotThread(this).start();
		}
		if(c == filesCommand){
			captured = false ;
			new FileBrowser(midlet, this);
		}
		// Post is ignored unless the state is 25, which the tests reach once a picture is ready.
		if(c == postCommand && AppConfig.state == 25){
			layout.post("fbmanager/upload.php?uid=" + layout.uid + "&&token=" + AppConfig.accessToken, false, false);
		}
		if(c == backCommand){
			// Setting state 3 lets the layout's polling thread put the main screen's commands
			// back.
			AppConfig.state = 3 ;
			Display.getDisplay(midlet).setCurrent(layout);
		}
	}

	static Image scaleImage(Image image, int newWidth, int newHeight) {
		         int sourceWidth = image.getWidth();
		         int sourceHeight = image.getHeight();

		         // A size of -1 keeps the aspect ratio. For example, 400×300 scaled to width 100
		         // gives height 100*300/400 = 75.
		         if ( newHeight == -1 )
		         {
		             newHeight = (newWidth * sourceHeight) / sourceWidth;
		         }

		         if ( newWidth == -1 )
		         {
		             newWidth = (newHeight * sourceWidth) / sourceHeight;
		         }

		         Image newImage = Image.createImage( newWidth, newHeight );
		         Graphics g = newImage.getGraphics();

		         for( int y = 0; y < newHeight; y++ )
		         {
		             for( int x = 0; x < newWidth; x++ )
		             {
		                 // Each target pixel is drawn on its own. The 1×1 clip limits the draw to
		                 // (x, y), and the source is shifted so that its pixel (dx, dy) lands
		                 // there, which is a nearest-neighbour scale.
		                 g.setClip( x, y, 1, 1 );

		                 // When 400 columns shrink to 100, x = 10 takes source column 10*400/100 =
		                 // 40, so the source is drawn at x - dx = -30.
		                 int dx = x * sourceWidth / newWidth;
		                 int dy = y * sourceHeight / newHeight;

		                 g.drawImage( image, x - dx, y - dy, Graphics.LEFT | Graphics.TOP );
		             }
		         }

		         // Creating an image from the mutable buffer returns an immutable copy of it.
		         return Image.createImage( newImage );
		     }
}
