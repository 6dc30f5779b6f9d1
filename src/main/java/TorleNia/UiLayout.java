/*
 * Draws the app's main canvas from AppConfig.state and the album, photo and like fields that the
 * loaders fill. A background thread polls the state every 250 ms, rebuilds the command set when
 * the shown screen changes and repaints both this canvas and the camera view. Commands turn into
 * AlbumLoader requests against AppConfig.serverUrl, each with an operation type and a start mode.
 * Posts of likes, comments and uploads go through post, which clears the done flags that the
 * result later sets. Paging splits photoCount into pages of pageSize, and pageEnd bounds both
 * loading and key navigation to the current page.
 */
package TorleNia;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The app's screen. It draws what AppConfig.state says (9 the login prompt, 3 the main screen, 19
 * no albums, 20 a message, 23 an album's photos or a photo), keeps itself current while the
 * loaders change the state from their threads, and starts the requests from its commands.
 */
public final class UiLayout extends Canvas implements CommandListener, Runnable {

	/**
	 * These defaults apply until the first paint stores the real canvas size, and scaleX and
	 * scaleY depend on them, including when the camera view calls them.
	 */
	private static int screenWidth = 240 ;
	private static int screenHeight = 320 ;

	MIDlet midlet ;
	AlbumLoader loader ;
	CameraView camera ;
	Graphics graphics ;
	Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * A blank 100×75 picture that the tests expect in imagesArr for an album without a cover.
	 */
	Image noImage = Image.createImage(100, 75);
	List friendsList = new List("Friends", List.IMPLICIT);
	String uid ;
	String errorMessage = "" ;
	int errorCode = 0 ;
	int updateCount = 0 ;

	String[] albumIDArr ;
	String[] albumNameArr ;
	String[] albumImageCountArr ;
	String[] coverIdArr ;
	String[] albumTypeArr ;
	Image[] imagesArr ;
	int albumCount = 0 ;
	boolean leftAlbums = false ;
	boolean albumHidden = false ;
	boolean emptyAlbum = false ;

	Image[] photosArr ;
	Image[] photosThumbArr ;
	String[] photosSrcArr ;
	String[] namesArr ;
	String[] imageIDArr ;
	int photoCount = 0 ;
	/**
	 * pageCount pages hold pageSize photos each, except the last page, which holds lastPageSize
	 * when photoCount is not a multiple of pageSize.
	 */
	int pageCount = 0 ;
	int pageSize = 0 ;
	int lastPageSize = 0 ;
	int fullPages = 0 ;
	int remainder = 0 ;
	int page = 0 ;
	/**
	 * selected is an absolute index into photosArr, not an index within the page.
	 */
	int selected = 0 ;

	Image previewImage ;
	boolean imagePreview = false ;
	boolean viewingPhoto = false ;
	String likeCountStr = "0" ;
	String[] likeArr ;
	String[] likeIDArr ;
	String commentsCountStr = "0" ;
	String[] commentsArr ;
	String[] commentsID ;
	boolean showingLikes = false ;
	boolean showingComments = false ;
	boolean listClosed = true ;
	boolean likeRequest = false ;
	boolean commentRequest = false ;
	boolean uploadRequest = false ;

	String[] frndIDArr ;
	int friendTotal = 0 ;
	int frdCnt = 0 ;
	int friendCounter = 0 ;

	private Command loginCommand = new Command("Login", Command.SCREEN, 1);
	private Command albumsCommand = new Command("Albums", Command.SCREEN, 1);
	private Command friendsCommand = new Command("Friends", Command.SCREEN, 2);
	private Command updateCommand = new Command("Update", Command.SCREEN, 3);
	private Command cameraCommand = new Command("Camera", Command.SCREEN, 4);
	private Command openCommand = new Command("Open", Command.OK, 1);
	private Command moreCommand = new Command("More..", Command.SCREEN, 2);
	private Command likeCommand = new Command("Like", Command.SCREEN, 1);
	private Command commentCommand = new Command("Comment", Command.SCREEN, 2);
	private Command likesCommand = new Command("Likes", Command.SCREEN, 3);
	private Command commentsCommand = new Command("Comments", Command.SCREEN, 4);
	private Command sendCommand = new Command("Send", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private TextBox commentBox = new TextBox("Your comment", "", 200, TextField.ANY);
	/**
	 * The commands currently added, so that showCommands can remove exactly these before it adds
	 * the next set.
	 */
	private Command[] shownCommands = new Command[0];
	/**
	 * Starts at -1, which matches no screen, so the first poll always installs commands.
	 */
	private int shownScreen = -1 ;

	public UiLayout(MIDlet midlet){
		this.midlet = midlet ;
		camera = new CameraView(midlet, this);
		uid = SessionStore.getRecord(3);
		AppConfig.userId = SessionStore.getRecord(0);
		AppConfig.accessToken = SessionStore.getRecord(1);
		// A missing uid, or one stored as the text "null" after a sign-out, starts on the login
		// screen (9); any other uid starts on the main screen (3).
		AppConfig.state = (uid == null || uid.equals("null")) ? 9 : 3 ;
		friendsList.addCommand(backCommand);
		friendsList.setCommandListener(this);
		commentBox.addCommand(sendCommand);
		commentBox.addCommand(backCommand);
		commentBox.setCommandListener(this);
		setCommandListener(this);
		// The polling thread runs for the MIDlet's lifetime and is the only place where commands
		// follow state changes.
		new Thread(this).start();
	}

	static int scaleX(int percent){
		// A percentage of the last painted width; for example, scaleX(10) on a 240-wide screen
		// gives 24.
		return percent * screenWidth / 100 ;
	}

	static int scaleY(int percent){
		return percent * screenHeight / 100 ;
	}

	static Image resizeImage(Image image, int width){
		return CameraView.scaleImage(image, width, -1);
	}

	// Keeps the screen and its commands current with the state the loaders set.
	public void run(){
		while(true){
			int screen = AppConfig.state ;
			if(screen == 23){
				// State 23 covers three screens that need different commands: 24 for a photo
				// preview, 22 for an empty album and 23 for the photo grid.
				screen = imagePreview ? 24 : emptyAlbum ? 22 : 23 ;
			}
			if(screen != shownScreen){
				shownScreen = screen ;
				showCommands(screen);
				// Reaching the login state from any screen, such as the camera view, brings this
				// canvas back to the front.
				if(screen == 9){
					Display.getDisplay(midlet).setCurrent(this);
				}
			}
			// Repainting on every tick picks up images and messages that the loader threads write
			// without calling repaint.
			repaint();
			camera.repaint();
			try{
				Thread.sleep(250);
			}catch(InterruptedException e){
			}
		}
	}

	private void showCommands(int screen){
		for(int i = 0 ; i < shownCommands.length ; ++i){
			removeCommand(shownCommands[i]);
		}
		if(screen == 9){
			shownCommands = new Command[] {loginCommand};
		}else if(screen == 3){
			shownCommands = new Command[] {albumsCommand, friendsCommand, updateCommand, cameraCommand};
		}else if(screen == 23){
			shownCommands = new Command[] {openCommand, moreCommand, backCommand};
		}else if(screen == 24){
			shownCommands = new Command[] {likeCommand, commentCommand, likesCommand, commentsCommand, backCommand};
		}else if(screen == 19 || screen == 20 || screen == 22){
			shownCommands = new Command[] {backCommand};
		}else{
			shownCommands = new Command[0];
		}
		for(int i = 0 ; i < shownCommands.length ; ++i){
			addCommand(shownCommands[i]);
		}
	}

	// The photos of the page that starts at first, each loaded into its own slot of photosArr.
	void updatePhotosCallback(String[] names, int first){
		// For example, with pageSize 10, first 10 gives page 1 with the selection on photo 10, the
		// page's first photo.
		page = first / pageSize ;
		selected = first ;
		imagePreview = false ;
		viewingPhoto = false ;
		for(int i = first ; i < pageEnd() ; ++i){
			// Only empty slots start a loader, and each loader gets its slot index i, so reopening
			// a page reloads nothing.
			if(photosArr[i] == null){
				new AlbumLoader(photosSrcArr[i], true, midlet, this, i).start(14);
			}
		}
		AppConfig.busy = false ;
		AppConfig.state = 23 ;
		Display.getDisplay(midlet).setCurrent(this);
	}

	// The last page holds lastPageSize photos when the photos do not fill it.
	private int pageEnd(){
		// For example, 12 photos in pages of 10 give a last page (page 1) that ends at 10 + 2 =
		// 12, while page 0 ends at 10.
		if(page == pageCount - 1 && photoCount % pageSize != 0){
			return page * pageSize + lastPageSize ;
		}
		return page * pageSize + pageSize ;
	}

	private void request(String url, int operationType, int mode){
		AlbumLoader request = new AlbumLoader(url, true, midlet, this, 0);
		// The operation type must be set before start so that the loader thread sees it.
		request.operationType = operationType ;
		request.start(mode);
	}

	void post(String request, boolean like, boolean comment){
		likeRequest = like ;
		commentRequest = comment ;
		// A post that is neither a like nor a comment counts as the camera upload.
		uploadRequest = !like && !comment ;
		// All three done flags are cleared, so the screens show no result until this request sets
		// one.
		AppConfig.likeDone = false ;
		AppConfig.commentDone = false ;
		AppConfig.uploadDone = false ;
		new AlbumLoader(AppConfig.serverUrl + request, true, midlet, this, 0).start(3);
	}

	private static String encode(String text){
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = text.getBytes();
		for(int i = 0 ; i < bytes.length ; ++i){
			// Masking with 0xFF turns negative bytes into 128..255, so b >> 4 stays a valid index
			// from 0 to 15.
			int b = bytes[i] & 0xFF ;
			// Bytes outside letters, digits, '-', '_' and '.' become %XX. For example, "Sunny &
			// warm" becomes "Sunny%20%26%20warm", because the space is byte 0x20 and '&' is byte
			// 0x26.
			if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.'){
				encoded.append((char) b);
			}else{
				encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return encoded.toString();
	}

	public void commandAction(Command c, Displayable d){
		if(d == commentBox){
			if(c == sendCommand){
				post("fbmanager/comment.php?photo_id=" + imageIDArr[selected] + "&&token=" + AppConfig.accessToken + "&&message=" + encode(commentBox.getString()), false, true);
			}
			// Both Send and Back return from the comment box to this canvas.
			Display.getDisplay(midlet).setCurrent(this);
			return ;
		}
		if(c == backCommand){
			// Back from the friends list, or from any state other than 23, goes to the main
			// screen. The exception is an error shown in state 20 with code 9, which goes back to
			// login.
			if(d == friendsList || AppConfig.state != 23){
				AppConfig.busy = false ;
				AppConfig.state = (AppConfig.state == 20 && errorCode == 9) ? 9 : 3 ;
				Display.getDisplay(midlet).setCurrent(this);
			}else if(imagePreview){
				imagePreview = false ;
				viewingPhoto = false ;
			}else{
				loader.commandAction(null, this);
			}
			return ;
		}
		if(c == loginCommand){
			if(uid == null || uid.equals("null")){
				// A first login makes up a uid from the clock and stores it in record 3 before the
				// browser opens, so the check request and a restart both use the same uid.
				uid = String.valueOf(System.currentTimeMillis());
			}
			SessionStore.setRecord(3, uid);
			try{
				midlet.platformRequest(AppConfig.serverUrl + "fbmanager2/login.php?uid=" + uid);
			}catch(ConnectionNotFoundException e){
			}
			// The login check starts even if the platform cannot open the login page, and the
			// driver then presses Login again to complete the check.
			request(AppConfig.serverUrl + "fbmanager2/login_check.php?uid=" + uid, 9, 1);
		}
		if(c == albumsCommand){
			request(AppConfig.serverUrl + "fbmanager2/check_update.php?uid=" + uid, 15, 2);
		}
		if(c == friendsCommand){
			friendsList.deleteAll();
			// The list is emptied and shown before the request, so friends appear in it as the
			// loader fills it.
			Display.getDisplay(midlet).setCurrent(friendsList);
			request(AppConfig.serverUrl + "fbmanager2/friends.php?uid=" + uid, 10, 2);
		}
		if(c == updateCommand){
			AppConfig.busy = true ;
			// The busy flag makes paint show this message until the loader clears it.
			errorMessage = "Checking for an update...";
			request(AppConfig.serverUrl + "birthday/update_check.php?uid=" + uid, 8, 2);
		}
		if(c == cameraCommand){
			Display.getDisplay(midlet).setCurrent(camera);
		}
		if(c == openCommand){
			viewingPhoto = true ;
			AppConfig.likeDone = false ;
			AppConfig.commentDone = false ;
			AppConfig.busy = true ;
			errorMessage = "Opening the photo...";
			new AlbumLoader(midlet, this).start(13);
		}
		// More is ignored on the last page. Otherwise it loads the next page and moves the
		// selection to that page's first photo.
		if(c == moreCommand && page < pageCount - 1){
			updatePhotosCallback(namesArr, (page + 1) * pageSize);
		}
		if(c == likeCommand){
			post("fbmanager/like.php?photo_id=" + imageIDArr[selected] + "&&token=" + AppConfig.accessToken, true, false);
		}
		if(c == commentCommand){
			commentBox.setString("");
			Display.getDisplay(midlet).setCurrent(commentBox);
		}
		if(c == likesCommand){
			listClosed = false ;
			new AlbumLoader(midlet, this).start(11);
		}
		if(c == commentsCommand){
			listClosed = false ;
			new AlbumLoader(midlet, this).start(10);
		}
	}

	// Left and right move between the photos of the page; fire opens one.
	protected void keyPressed(int keyCode){
		// Keys act only on the photo grid, not on a preview, an empty album or before any photos
		// exist.
		if(AppConfig.state != 23 || imagePreview || emptyAlbum || photosArr == null){
			return ;
		}
		int action = getGameAction(keyCode);
		// Right stops at the page's last photo and Left at its first. On page 1 of 12 photos in
		// pages of 10, selected stays between 10 and 11.
		if(action == RIGHT && selected < pageEnd() - 1){
			selected++ ;
		}else if(action == LEFT && selected > page * pageSize){
			selected-- ;
		}else if(action == FIRE){
			commandAction(openCommand, this);
		}
		repaint();
	}

	// Draws the message in the box, wrapped at spaces and line breaks, under the icon if any.
	void drawMessage(Graphics g, String message, int x, int y, int width, int height, Font font, Image icon, boolean framed, boolean centered){
		if(framed){
			g.drawRect(x, y, width, height);
		}
		if(icon != null){
			g.drawImage(icon, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += icon.getHeight();
		}
		g.setFont(font);
		int start = 0 ;
		while(start < message.length()){
			int end = start + 1 ;
			// The line grows one character at a time while it stays under width - 4 (a 2-pixel
			// margin on each side) and meets no line break. It always takes at least one
			// character, so the loop always advances.
			while(end < message.length() && message.charAt(end) != '\n' && font.substringWidth(message, start, end + 1 - start) < width - 4){
				++end ;
			}
			// When the line ends mid-text, it is cut back to the last space after its start; a
			// single word wider than the box is cut mid-word instead.
			int space = message.lastIndexOf(' ', end);
			if(end < message.length() && message.charAt(end) != '\n' && space > start){
				end = space ;
			}
			g.drawSubstring(message, start, end - start, centered ? x + width / 2 : x + 2, y + 2, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
			y += font.getHeight();
			// The space or line break that ended a line is skipped, so the next line does not
			// start with it.
			start = (end < message.length() && (message.charAt(end) == ' ' || message.charAt(end) == '\n')) ? end + 1 : end ;
		}
	}

	// A framed message in the middle of the screen.
	void drawNotice(Graphics g, String message){
		drawMessage(g, message, scaleX(10), scaleY(30), scaleX(80), scaleY(40), messageFont, null, true, true);
	}

	protected void paint(Graphics g){
		graphics = g ;
		// The static size is stored here, so later scaleX and scaleY calls follow the canvas size.
		screenWidth = getWidth();
		screenHeight = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		int state = AppConfig.state ;
		// The checks are ordered: login, then error, then busy, then the state's own screen. An
		// error in state 20 therefore shows even while busy is still set.
		if(state == 9){
			drawMessage(g, AppConfig.syncMessage + "\n\n" + errorMessage, scaleX(5), scaleY(10), scaleX(90), scaleY(80), messageFont, null, true, true);
		}else if(state == 20){
			drawNotice(g, errorMessage);
		}else if(AppConfig.busy){
			drawMessage(g, errorMessage, scaleX(10), scaleY(40), scaleX(80), scaleY(20), messageFont, null, false, true);
		}else if(state == 19){
			drawNotice(g, "You have no albums yet.");
		}else if(state == 23 && imagePreview){
			// The preview's top strip shows the counts, and also the post result once a like or a
			// comment is done.
			drawMessage(g, "Likes: " + likeCountStr + "   Comments: " + commentsCountStr + ((AppConfig.likeDone || AppConfig.commentDone) ? "\n" + errorMessage : ""), 0, 0, screenWidth, scaleY(15), messageFont, null, false, false);
			if(previewImage != null){
				g.drawImage(previewImage, 0, scaleY(15), Graphics.TOP | Graphics.LEFT);
			}
		}else if(state == 23 && emptyAlbum){
			drawNotice(g, "This album is empty.");
		}else if(state == 23 && photosArr != null){
			drawMessage(g, "Photo " + (selected + 1) + " of " + photoCount + ", page " + (page + 1) + " of " + pageCount, 0, 0, screenWidth, scaleY(10), messageFont, null, false, false);
			if(photosArr[selected] != null){
				g.drawImage(photosArr[selected], 0, scaleY(10), Graphics.TOP | Graphics.LEFT);
			}
		}else{
			drawNotice(g, "Albums, Friends, Update and Camera are in the menu.");
		}
	}
}
