/*
 * Fetches album, photo, like, comment and friend data over HTTP on a worker thread and writes the
 * results into fields of a UiLayout and into static AppConfig values, which the screens then read.
 * A caller builds an AlbumLoader, sets operationType where needed, and calls start(mode); run()
 * then picks a branch by mode, and most branches go through one of three fetch methods that share
 * the same connect, status check and body read. Text answers made of "key:value#" pairs are parsed
 * with extractValue, and JSON answers with org.json. Failures are reported by setting
 * layout.errorMessage, layout.errorCode and AppConfig.state rather than by throwing. commandAction
 * handles the back commands of the lists and the album screen, and starts mode 12 on this same
 * loader when an album is picked.
 */
package TorleNia;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlbumLoader implements Runnable, CommandListener{

	 /**
	  * Request address for modes 1, 2, 14 and the default branch of run(); in mode 3 the same
	  * string is also sent as the POST body.
	  */
	 private String url ;
	 /**
	  * Holds the size of the last chunk in the unknown-length read loops; each chunk overwrites
	  * it, so it is not a running total.
	  */
	 private int bytesRead ;
	 /**
	  * Read first thing in run() to pick a branch; start() writes it before the thread starts.
	  */
	 private int mode = 0;
	 private MIDlet midlet ;
	 private Form albumResponseForm = new Form("Album Response IS");
	 /**
	  * Added to the failure form built in mode 3; commandAction returns from it to the camera or
	  * to the layout, depending on layout.uploadRequest.
	  */
	 private Command responseBackCommand = new Command("Back", Command.BACK, 0);
	 /**
	  * Reused by every failed post in mode 3: deleteAll() clears the previous message before the
	  * new one is appended.
	  */
	 private Form form = new Form("Response");
	 private UiLayout layout ;
	 /**
	  * Package-visible so a caller can set it before start(); modes 1, 2 and the default branch
	  * pass it to fetchAndDispatch. For example, operationType 2 with start(2) ends in
	  * parseAlbums.
	  */
	 int operationType = 0 ;
	 /**
	  * Set from the constructor's startIndex; mode 14 stores its image in layout.photosArr at this
	  * slot, and the default branch passes it to fetchAndDispatch as the index.
	  */
	 private int position = 0 ;
	 /**
	  * Cache of decoded images; loadImage writes slot index and returns it, so index must stay
	  * below 200.
	  */
	 private Image images[] = new Image[200] ;
	 private Form jsonErrorForm = new Form("JsonEcxeption");
	 private Form albumRespForm = new Form("albumResp");
	 private Form friendsForm = new Form("Friends Form");
	 private List nameList = new List("NameList", List.IMPLICIT);
	 private Form dataForm = new Form("Data Recieved");
	 /**
	  * Page size for splitting an album's photos into pages in fetchAndApply.
	  */
	 private int maxPerPage = 10 ;
	 private Command moreCommand = new Command("More..", Command.SCREEN, 0);
	 private ChoiceGroup popupChoice = new ChoiceGroup("Pop Up choice", ChoiceGroup.POPUP);
	 private Form choiceForm = new Form("Choice Form");
	 /**
	  * root, pictureObj and dataJson hold the last parsed picture answer in fetchAndDispatch types
	  * 4 and 5; each request overwrites them.
	  */
	 private JSONObject root ;
	 private JSONObject pictureObj ;
	 private JSONObject dataJson ;
	 /**
	  * Gets one row per request in mode 11 and is emptied by backCommand in commandAction.
	  */
	 private List likesList = new List("Liked by", List.IMPLICIT);
	 /**
	  * Gets one row per request in mode 10 and is emptied by backCommand in commandAction.
	  */
	 private List commentsList = new List("Comments", List.IMPLICIT);
	 /**
	  * Added to likesList and commentsList; in commandAction it closes either list and sets
	  * layout.listClosed, which stops later rows from being shown.
	  */
	 private Command backCommand = new Command("Back", Command.BACK, 1);
	 private List friendsListScreen = new List("Friends List", List.IMPLICIT);
	 /**
	  * Login flag parsed from the "login:" value; any value above zero counts as logged in.
	  */
	 private int loginStatus ;
	 /**
	  * Holds the album count after parseAlbums, then the photo count after an operation-6 fetch;
	  * parseAlbumPhotos sizes its arrays by it.
	  */
	 private int albumTotal = 0 ;
	 private Form albumImgForm = new Form("AlbumImg");
	 private Command albumBackCommand = new Command("back", Command.BACK, 0);
	 private List albumPicsList = new List("Album Pics", List.IMPLICIT);
	 private Form previewForm = new Form("Preview Image");
	 private Command previewBackCommand = new Command("Back", Command.BACK, 0);
	 private Thread thread ;
	
/**
 * Used where run() builds its own addresses from layout state (modes 10 to 13) or where only
 * commandAction is needed.
 */
public AlbumLoader(MIDlet midlet , UiLayout layout){
		this.midlet = midlet ; 
		this.layout =  layout ;
		
	}
	
	/**
	 * The boolean is not read; startIndex becomes position, which modes 14 and the default branch
	 * use.
	 */
	public AlbumLoader(String url, boolean fl, MIDlet midlet , UiLayout layout , int startIndex){
		this.url = url ;
		this.midlet = midlet ; 
		this.layout =  layout ;
		
		position = startIndex ; 
		
	}
	
	/**
	 * Downloads an image body and decodes it; fullSize false gives a thumbnail resized with
	 * UiLayout.resizeImage to 100, and true gives a 360 by 360 scale that also hands the display
	 * back to the layout. Any Exception during download or decoding is caught inside, so the
	 * method then returns whatever images[index] held before, which is null if the slot was never
	 * filled.
	 */
	private Image loadImage(String imageUrl, int index, boolean fullSize) throws IOException {
		
		//Getting image data
		
		HttpConnection httpConnection = null ;
		
		DataInputStream dataInpStream = null;
		
		byte imageData[] = null ;
		
		try {
			httpConnection = (HttpConnection)Connector.open(imageUrl);
			
			// Depends on the server sending a Content-Length: with none, getLength gives -1, the
			// array allocation throws, and the catch below absorbs it.
			int imageContentLength = (int)httpConnection.getLength();
			
			imageData = new byte[imageContentLength];
			dataInpStream = new DataInputStream(httpConnection.openInputStream());
			
			// readFully blocks until the whole declared length has arrived.
			dataInpStream.readFully(imageData);
			
			
			if(!fullSize){
				
				// OutOfMemoryError is caught here so a large picture leaves the slot unchanged
				// instead of ending the worker thread.
				try{
					
				images[index] = UiLayout.resizeImage(Image.createImage(imageData, 0, imageData.length),100);
				
				}catch(OutOfMemoryError er)
				{
					
					
				}
			
			}
			
			else{
				
				Image image = Image.createImage(imageData, 0,imageData.length);
				// The target size is written into AppConfig before scaling, so other code reading
				// AppConfig.width and height sees 360 after any full-size load.
				AppConfig.width = 360 ;
				AppConfig.height = 360 ;
				images[index] = CameraView.scaleImage(image , AppConfig.width,AppConfig.height);
				// A full-size load finishes the busy state itself and switches to the layout from
				// this worker thread; mode 13 relies on this before it asks for likes and
				// comments.
				AppConfig.busy = false ;
				AppConfig.state = 23 ;
				Display.getDisplay(midlet).setCurrent(layout);
				
			}
			
		} catch (Exception excp) {
			
		}
		finally{
			
			// Close failures are not caught here, so they leave the method as the declared
			// IOException.
			if(httpConnection != null){
				
				httpConnection.close() ;
				
			}
			
			if(dataInpStream != null){
				
				dataInpStream.close() ;
				
			}
			
		}	
		
		return images[index];
	}
	
	  /**
	   * Rebuilds the per-photo arrays in layout to albumTotal entries and fills the source address
	   * and id of each; photosArr, photosThumbArr and namesArr are only allocated here, so their
	   * entries stay null. albumTotal never exceeds jArr.length here because fetchAndApply caps it
	   * with Math.min.
	   */
	  private void parseAlbumPhotos(JSONArray jArr){
		  
				layout.photosArr = new Image[albumTotal] ;
				layout.photosThumbArr = new Image[albumTotal] ;
				layout.photosSrcArr = new String[albumTotal] ;
				layout.namesArr = new String[albumTotal] ;
				layout.imageIDArr = new String[albumTotal] ;
				
				// An entry missing "source" or "id" leaves that slot null, and the later slots are
				// still filled.
				for(int i = 0 ; i < albumTotal  ; ++i){
					 		if(jArr.getJSONObject(i).has("source")) {
								  layout.photosSrcArr[i] = jArr.getJSONObject(i).getString("source") ;
					 		}
							if(jArr.getJSONObject(i).has("id")) {
								  layout.imageIDArr[i] =  jArr.getJSONObject(i).getString("id");
							}
				}
				// Hands the freshly allocated, still empty name array and page 0 to the layout
				// once every address is stored.
				layout.updatePhotosCallback(layout.namesArr, 0);
		  
	  }
	  
	  /**
	   * Parses the text answer for one photo: like_length with like_nameN and like_idN, then
	   * comment_length with comment_msgN, comment_idN and comment_nameN. For
	   * "like_length:1#like_name0:x#like_id0:5#comment_length:0#" it builds one-entry like arrays
	   * and empty comment arrays.
	   */
	  private void parseLikesAndComments(String responseBody){
			 // Without a like_length key, layout.likeCountStr keeps the value it had before and
			 // the code below uses that.
			 if(responseBody.indexOf("like_length") !=-1){
				 layout.likeCountStr = extractValue(responseBody, "like_length:") ;
						
			  }
			 // The like arrays are only rebuilt when the count is not "0", so a zero count leaves
			 // the previous arrays in place.
			 if(!layout.likeCountStr.equals("0")){
				 int totalLikes =  Integer.parseInt(layout.likeCountStr) ;
				 layout.likeArr = new String[totalLikes] ; 
				 layout.likeIDArr = new String[totalLikes] ;
				 for(int i = 0 ; i < totalLikes ; ++i){
					
					 	layout.likeArr[i] = extractValue(responseBody, "like_name"+i+":") ;
					 	layout.likeIDArr[i] = extractValue(responseBody, "like_id"+i +":") ;
				 
			 	}
			 }
				
				
			 // comment_length is read with no presence check, so the answer must contain it with a
			 // numeric value or Integer.parseInt throws NumberFormatException.
			 layout.commentsCountStr = extractValue(responseBody, "comment_length:");
			 int countNo = Integer.parseInt(layout.commentsCountStr) ;
			 layout.commentsArr = new String[countNo] ;
			 layout.commentsID = new String[countNo] ;
			 // Replaces layout.namesArr, which parseAlbumPhotos also uses, with the commenter
			 // names.
			 layout.namesArr = new String[countNo] ; 
			 
			 if(countNo > 0 ){
				 for(int i = 0 ; i < countNo ; ++i){
						
					 	layout.commentsArr[i] = extractValue(responseBody, "comment_msg"+i+":") ;
					 	layout.commentsID[i] = extractValue(responseBody, "comment_id"+i +":") ;
					 	layout.namesArr[i] = extractValue(responseBody, "comment_name"+i +":") ;
				 
			 	}
			 }
		
		  // Clears busy and sets state 23 after both lists are parsed, whatever the counts were.
		  AppConfig.busy = false ;
		  AppConfig.state = 23  ;
	
	}
	  
	/**
	 * Handles the text answer for the album list and ends in one of three ways: logged in with
	 * albums, it fills the album arrays and fetches each cover in turn; logged in with none, it
	 * sets state 19 and shows the layout; not logged in, it sets record 3 to "null", errorCode 9
	 * and state 20.
	 */
	private void parseAlbums(String response){
		  this.loginStatus = Integer.parseInt(extractValue(response, "login:"));
		  
		  if(this.loginStatus > 0){
			  // albumTotal follows layout.albumCount so later code sees the album count until a
			  // photo fetch replaces it.
			  layout.albumCount = Integer.parseInt(extractValue(response, "length:"));
			  albumTotal = layout.albumCount;
			  
			  if(layout.albumCount > 0 ){
				  
				  // The test matches "id" anywhere in the text, including inside the per-album
				  // keys, so the stored user id is the value after the first "id:" found.
				  if(response.indexOf("id")!=-1){
					  
					  // The user id is kept both in AppConfig and in record 0 of SessionStore.
					  AppConfig.userId = extractValue(response, "id:");
					  SessionStore.setRecord(0, AppConfig.userId);
				  
				  }
				  
				  if(response.indexOf("name")!=-1){
					  
					  extractValue(response, "name:");
				  	}
				  
				  if(response.indexOf("token")!=-1){
					  
					  // The token found here replaces AppConfig.accessToken and record 1 before it
					  // goes into every cover address built below.
					  AppConfig.accessToken = extractValue(response, "token:");
					  SessionStore.setRecord(1, AppConfig.accessToken);
				  	}
				  
				  // Six arrays indexed alike: entry i of each belongs to album i, read from keys
				  // album_id i, album_name i and so on.
				  layout.albumIDArr = new String[layout.albumCount] ;
				  layout.albumNameArr = new String[layout.albumCount] ;
				  layout.albumImageCountArr = new String[layout.albumCount] ;
				  layout.coverIdArr = new String[layout.albumCount] ;
				  layout.albumTypeArr = new String[layout.albumCount] ;
				  layout.imagesArr = new Image[layout.albumCount] ;
				  
				  for(int i = 0 ; i < layout.albumCount ; ++i){
					  
					  	// The colon at the end of each key keeps "album_id1:" from matching inside
					  	// "album_id10:".
					  	layout.albumIDArr[i] = extractValue(response, "album_id"+i+":") ;
					  	layout.albumNameArr[i] = extractValue(response, "album_name"+i+":") ; 
					  	layout.albumImageCountArr[i] = extractValue(response, "album_image_count"+i+":");
					  	layout.coverIdArr[i] = extractValue(response, "album_cover_id"+i+":");
					  	layout.albumTypeArr[i] = extractValue(response, "album_type"+i+":");
					  
					  // Albums without a cover get the placeholder image
					  if(layout.coverIdArr[i].indexOf("zero") != -1){
						  layout.imagesArr[i] = layout.noImage ;
						  // Placeholder rows are appended at once, and the album screen is shown
						  // unless the user has already left it (leftAlbums).
						  AppConfig.albumScreen.append(layout.albumNameArr[i], layout.imagesArr[i]);
						  if(!layout.leftAlbums){
						  
						  Display.getDisplay(this.midlet).setCurrent(AppConfig.albumScreen);
						  
						  }
					  }
					  else {
					  	// Cover lookup on AppConfig.graphUrl for the cover id, asking only for the
					  	// picture field with the current token.
					  	String albumCoverUrl = AppConfig.graphUrl+ layout.coverIdArr[i] +"?access_token="+AppConfig.accessToken+"&&fields=picture"	;
					  
					  	// Runs on this same thread, so each cover fetch finishes, and appends its
					  	// row on success, before the next album is handled.
					  	fetchAndApply(albumCoverUrl , 4, i);
					  }
				 	}
				  // Returns without clearing busy; the album screen shown by the cover fetches
				  // takes over the display.
				  return ;
				 
			  }
				  
			  // Logged in but no albums: the layout is shown with state 19.
			  AppConfig.busy = false ;
			  AppConfig.state = 19;
			  Display.getDisplay(this.midlet).setCurrent(layout);
			  return ;
			  
		  }
			  
		  // Not logged in: record 3 is set to the string "null" and the error is left for the
		  // layout to show.
		  SessionStore.setRecord(3, "null");
		  layout.errorCode = 9;
		  layout.errorMessage = "Please login to facebook & try again";
		  AppConfig.state = 20 ;
		
		}
	
	// Closes what a request or a file read opened; either may be null.
	static void close(InputStream inputStream, Connection connection){
		// Both closes share one try, so an IOException from the stream close skips the connection
		// close.
		try{
			if(inputStream != null){
				inputStream.close();
			}
			if(connection != null){
				connection.close();
			}
		}catch(IOException e){
			
		}
	}
	
	// Fetches a photo's likes and comments as text.
private String fetchText(String url, int operationType, int index){
	
	// Opens the address, reports listed error statuses through layout and AppConfig.state, reads
	// the body with or without a known length, copies it into AppConfig.responseBody and parses it
	// with parseLikesAndComments. Returns the body, null after a reported failure, or "" for a
	// status that is neither 200 nor one of the listed ones.
	HttpConnection httpConnection = null ;
	InputStream inputStream = null ;
	
	DataInputStream dataInpStream = null;
	byte [] responseText = null ;
	String response = "";
	
	ByteArrayOutputStream byteArrayOS = null ;
	
	try {
		// The third argument asks the platform to raise timeout exceptions, which land in the
		// IOException handler below.
		httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
	} catch (IOException e) {
		
		// Every failure branch in this method uses the same split: in state 9 it clears record 3
		// and reports errorCode 9, otherwise errorCode 3; both set state 20 and return null.
		if(AppConfig.state == 9){
			
			SessionStore.setRecord(3, "null");
			layout.errorMessage = "Please login to facebook & try again";
			layout.errorCode = 9 ;
			AppConfig.state = 20 ;
			return null ;
			
		}else{
		
			layout.errorMessage = "There is some network problem." + "Please try again" ;
			layout.errorCode = 3 ;
			AppConfig.state = 20 ;
			return null ;
		}
		
		
	}
	catch (SecurityException secEx){
		
		if(AppConfig.state == 9){
			
			SessionStore.setRecord(3, "null");
			layout.errorMessage = "Please login to facebook and try again";
			layout.errorCode = 9 ;
			AppConfig.state = 20 ;
			return null ;
			
		}else{
		
			layout.errorMessage = "There is some network problem." + "Please try again" ;
			layout.errorCode = 3 ;
			AppConfig.state = 20 ;
			return null ;
		}
		
		
	}
	
	// With MIDP HttpConnection the request is sent on the first getResponseCode call, and later
	// calls return the same code.
	try {
		
		// Statuses 408, 504, 404, 503, 500, 414, 415 and 400 each take the shared failure branch.
		if(httpConnection.getResponseCode()== HttpConnection.HTTP_CLIENT_TIMEOUT){
			
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		
		else if(httpConnection.getResponseCode()==HttpConnection.HTTP_GATEWAY_TIMEOUT)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		else if(httpConnection.getResponseCode()== HttpConnection.HTTP_NOT_FOUND)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		else if(httpConnection.getResponseCode()==HttpConnection.HTTP_UNAVAILABLE)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		else if(httpConnection.getResponseCode()==HttpConnection.HTTP_INTERNAL_ERROR)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		else if(httpConnection.getResponseCode()==HttpConnection.HTTP_REQ_TOO_LONG)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		else if(httpConnection.getResponseCode()==HttpConnection.HTTP_UNSUPPORTED_TYPE)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		else if(httpConnection.getResponseCode()==HttpConnection.HTTP_BAD_REQUEST)
		{
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
		}
		
		// A status outside the list and not 200, such as 401, goes to the else below, which sets
		// no error message and leaves response as "".
		if(httpConnection.getResponseCode() == HttpConnection.HTTP_OK){
			
			// getLength gives -1 when the server sends no Content-Length, which selects the
			// chunked read.
			int length = (int) httpConnection.getLength();
			inputStream = httpConnection.openInputStream();
			
			if (length != -1) {
				
				dataInpStream = new DataInputStream(inputStream);
				responseText = new byte[length];
				dataInpStream.readFully(responseText);				
				// new String(byte[]) decodes with the platform default encoding; the same bytes
				// are decoded twice to fill both response and AppConfig.responseBody.
				response = new String (responseText);
				AppConfig.responseBody = new String(responseText);
			}
			else { // content length unknown
				int ch;
				
				byteArrayOS = new ByteArrayOutputStream();
						
				 //reading data					
				 byte[] b = new byte[1500];
				
				 // Reads up to 1500 bytes at a time until read() returns -1 at the end of the
				 // body.
				 while ((ch = inputStream.read(b)) != -1)
					{
					  bytesRead = ch;					  
					 
					  byteArrayOS.write(b,0,ch);
					  
					}									 
					response = new String(byteArrayOS.toByteArray());
					AppConfig.responseBody = new String(byteArrayOS.toByteArray());
					byteArrayOS.close();
					}
				
			// A failure closing the stream returns null with no error message set, apart from
			// clearing record 3 in state 9.
			try{
			if(inputStream != null){
				
				inputStream.close();
			}
			
			}catch(Throwable throwable){
				
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					
				}
				return null ;
			}
			
			if(httpConnection != null){
			
				// Parsing happens before the connection is closed, so the layout fields are filled
				// by the time the method returns.
				parseLikesAndComments(response);
			
			}			
			
			httpConnection.close();
			
			
		}
		
		else {
			
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				
			}
			
		}
	} catch (IOException e) {
		
		// An IOException while reading gets the same state-9 split as the connect failure above.
		if(AppConfig.state == 9){
			
			SessionStore.setRecord(3, "null");
			layout.errorMessage = "Please Login To Facebook And Try Again";
			layout.errorCode = 9 ;
			AppConfig.state = 20 ;
			return null ;
			
		}else{
		
			layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
			layout.errorCode = 3 ;
			AppConfig.state = 20 ;
			return null ;
		}
		
	}	
	finally{
		// Runs on every exit, including the early returns, so a stream or connection left open by
		// a failure is closed here.
		close(inputStream, httpConnection);
	}
	
	
	return response;
	
}	

	//Fetching album photos and album covers
	
	private String fetchAndApply(String url, int operationType, int index){
		
		// Same connect, status and read steps as fetchText, then acts on the body by
		// operationType: 9 parses likes and comments, 6 sets up album paging, and 4 adds an album
		// cover row to AppConfig.albumScreen. Returns the body, null after a reported failure, or
		// "" for an unlisted status.
		HttpConnection httpConnection = null ;
		InputStream inputStream = null ;
		
		DataInputStream dataInpStream = null;
		byte [] responseText = null ;
		String response = "";
		
		ByteArrayOutputStream byteArrayOS = null ;
		
		try {
			// Opened for read and write with timeout exceptions enabled, as in the other fetch
			// methods.
			httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
		} catch (IOException e) {
			
			// Same state-9 split as fetchText: errorCode 9 with record 3 cleared, otherwise
			// errorCode 3, and state 20 either way.
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook & try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
			
		}
		catch (SecurityException secEx){
			
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please login to facebook and try again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is some network problem." + "Please try again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
			
		}
		
		try {
			
			// The same eight error statuses as in fetchText are checked, in the same order.
			if(httpConnection.getResponseCode()== HttpConnection.HTTP_CLIENT_TIMEOUT){
				
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_GATEWAY_TIMEOUT)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()== HttpConnection.HTTP_NOT_FOUND)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_UNAVAILABLE)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_INTERNAL_ERROR)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_REQ_TOO_LONG)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
					
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_UNSUPPORTED_TYPE)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_BAD_REQUEST)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please login to facebook and try again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is some network problem." + "Please try again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			
			// Only a 200 answer is read and passed on to the operation handlers below.
			if(httpConnection.getResponseCode() == HttpConnection.HTTP_OK){
				
				int length = (int) httpConnection.getLength();
				inputStream = httpConnection.openInputStream();
				
				// A known length is read in one readFully call; -1 falls back to reading 1500-byte
				// chunks.
				if (length != -1) {
					
					dataInpStream = new DataInputStream(inputStream);
					responseText = new byte[length];
					dataInpStream.readFully(responseText);				
					response = new String (responseText);
					AppConfig.responseBody = new String(responseText);
				}
				else { // content length unknown
					int ch;
					
					byteArrayOS = new ByteArrayOutputStream();
							
					 //reading data					
					 byte[] b = new byte[1500];
					
					 while ((ch = inputStream.read(b)) != -1)
						{
						  bytesRead = ch;					  
						 
						  byteArrayOS.write(b,0,ch);
						  
						}									 
						response = new String(byteArrayOS.toByteArray());
						AppConfig.responseBody = new String(byteArrayOS.toByteArray());
						byteArrayOS.close();
						}
					
				// A failure closing the stream returns null before any handler runs.
				try{
				if(inputStream != null){
					
					inputStream.close();
				}
				
				}catch(Throwable throwable){
					
					if(AppConfig.state == 9){
						
						SessionStore.setRecord(3, "null");
						
					}
					return null ;
				}
				
			if(httpConnection != null){
				 
				// Type 9 here parses likes and comments, while the same number in fetchAndDispatch
				// means a login check.
				if(operationType == 9){
					
					parseLikesAndComments(response);
					
				}
				   		
				
				if(operationType == 6)
				{
					
					// An album may count more photos than the answer lists, as past the limit of 200; one
					// that lists none is shown as empty.
					JSONArray photos = new JSONObject(response).getJSONArray("data");
					// The album's listed count is capped by the number of photos actually
					// returned. commandAction only starts mode 12 when the count string lacks
					// "zero", so this parse sees a number, and the row is taken from the album
					// screen's current selection.
					albumTotal = Math.min(Integer.parseInt(layout.albumImageCountArr[AppConfig.albumScreen.getSelectedIndex()]), photos.length()); 
					layout.photoCount = albumTotal ;
					
					// Split the album photos into pages of maxPerPage
					if (albumTotal < maxPerPage)
					{
						layout.pageCount = 1;
						layout.pageSize = albumTotal;
					}
					else
					{
						layout.fullPages = albumTotal / maxPerPage;
						layout.remainder = albumTotal % maxPerPage;
						if (layout.remainder == 0)
						{
							layout.pageCount = layout.fullPages;
							layout.pageSize = maxPerPage;
						}
						else
						{
							layout.pageCount = layout.fullPages + 1;
							layout.pageSize = maxPerPage;
							layout.lastPageSize = layout.remainder;
						}
					}
				
					// An empty result sets emptyAlbum and state 23 and skips the photo arrays,
					// which keep their previous contents.
					if(albumTotal == 0){
						layout.emptyAlbum = true ;
						AppConfig.busy = false ;
						AppConfig.state = 23 ;
					}else{
						parseAlbumPhotos(photos); 
					}
					
				}
				else if(operationType == 4){
					
					// leftAlbums is set by AppConfig.backCommand in commandAction, so covers that
					// arrive after the user has left the album screen are dropped.
					if(!layout.leftAlbums){
						
						AppConfig.albumScreen.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
						JSONObject coverJson = new JSONObject(response);
						if(coverJson.has("picture")) {
							
							// An empty imagesArr means parseAlbums has no albums, so the cover
							// cannot be stored and an error is reported instead.
							if (layout.imagesArr.length <= 0){
								
								layout.errorMessage = "There is some Network Problem Please Try again" ;
								AppConfig.state = 20 ;
								return response;
								
							}
							
							try{ 
								// The cover is loaded as a thumbnail into images[index] and
								// appended with the album name at the same index.
								layout.imagesArr[index] = this.loadImage(coverJson.getString("picture"), index, false);
								AppConfig.albumScreen.append(layout.albumNameArr[index], layout.imagesArr[index]);
						
							}catch(NegativeArraySizeException nase){
							
								layout.errorMessage = "Please try again" ;
								AppConfig.state = 20 ;
							}
						}else{
							
							// A cover answer without "picture" gets the placeholder image, as
							// covers marked "zero" do in parseAlbums.
							layout.imagesArr[index] = layout.noImage ;
							AppConfig.albumScreen.append(layout.albumNameArr[index], layout.imagesArr[index]);
							
						}
						// Each cover registers this loader as the album screen's listener, so the
						// latest loader handles the album-screen commands.
						AppConfig.albumScreen.addCommand(AppConfig.backCommand);
						AppConfig.albumScreen.setCommandListener(this) ;
					
						// albumHidden is set once an album has been opened, which keeps a late
						// cover from taking the display away from the photos.
						if(!layout.albumHidden){
						
							Display.getDisplay(midlet).setCurrent(AppConfig.albumScreen);
						}
					}
										
				}
				
			}
				
				// Closed here after handling; the finally block closes again through close().
				httpConnection.close();
				
				
			}
			
			else {
				
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					
				}
				
			}
		} catch (IOException e) {
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please Login To Facebook And Try Again" ;
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;	
			}
				
				else{
					
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;	
				}
			
		}
		finally{
			close(inputStream, httpConnection);
		}

		return response;
		
	}
	
	/**
	 * Parses the text friends answer: login, length, then frd_idN and frd_nameN for each friend,
	 * appended to layout.friendsList. The arrays are sized from length before login is checked, so
	 * they are replaced even when the user is not logged in.
	 */
	private void parseFriends(String response){
		
		int login = Integer.parseInt(extractValue(response, "login:"));
		int numberOfFriends = Integer.parseInt(extractValue(response, "length:"));
		AppConfig.friendIds = new String[numberOfFriends] ;
		AppConfig.friendNames = new String[numberOfFriends] ;
		layout.friendTotal = numberOfFriends ;
		layout.frdCnt = numberOfFriends ;
		layout.frndIDArr = new String[numberOfFriends] ;
		if(login > 0){ 
			
			if(numberOfFriends > 0 ){
				
				for(int i=0 ;  i< numberOfFriends ; ++i){
					
					AppConfig.friendIds[i] = extractValue(response, "frd_id"+i+":");
					AppConfig.friendNames[i] = extractValue(response, "frd_name"+i+":");
					layout.frndIDArr[i] = AppConfig.friendIds[i];
					// friendCounter is only incremented here, never reset, so it grows across
					// repeated loads.
					layout.friendCounter++ ;
					layout.friendsList.append(AppConfig.friendNames[i] ,null); 
				
				}
				
			}else{
				
				// Zero friends shows an info alert over the friends list that stays until
				// dismissed.
				Alert alert = new Alert("INFO", " No such friend found ! ", null , AlertType.INFO);
				Display.getDisplay(midlet).setCurrent(alert,layout.friendsList);
				alert.setTimeout(Alert.FOREVER) ;
				
			}
			
			AppConfig.busy = false ;
			return ;
			
		}
			
		// Not logged in: record 3 is cleared and state is set to 9 without an errorCode.
		layout.errorMessage = "Please login to facebook...";
		SessionStore.setRecord(3, "null");
		AppConfig.state = 9 ; 
			
	}

	// Fetches a request and dispatches its answer by its operation type.
	
	private String fetchAndDispatch(String url, int operationType, int index){
		
		// Shares the transport steps of fetchText and fetchAndApply and then dispatches on
		// operationType: 10 friends, 9 login, 8 friend update, 6 and 1 show the layout, 2 albums,
		// 4 a liker's picture, 5 a commenter's picture, 15 album-change check. The checks are
		// separate ifs but the values differ, so one handler runs per call.
		HttpConnection httpConnection = null ;
		InputStream inputStream = null ;
		
		DataInputStream dataInpStream = null;
		byte [] responseText = null ;
		String response = "";
		
		ByteArrayOutputStream byteArrayOS = null ;
		
		try {
			// Same open call as the other fetch methods; failures take the state-9 split below.
			httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
		} catch (IOException e) {
			
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please Login To Facebook And Try Again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
			
		}
		catch (SecurityException secEx){
			
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please Login To Facebook And Try Again";
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;
				
			}else{
			
				layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
				layout.errorCode = 3 ;
				AppConfig.state = 20 ;
				return null ;
			}
			
			
		}
		
		try {
			
			// The eight listed error statuses each report errorCode 9 in state 9 and errorCode 3
			// otherwise.
			if(httpConnection.getResponseCode()== HttpConnection.HTTP_CLIENT_TIMEOUT){
				
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_GATEWAY_TIMEOUT)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()== HttpConnection.HTTP_NOT_FOUND)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_UNAVAILABLE)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_INTERNAL_ERROR)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_REQ_TOO_LONG)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
					
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_UNSUPPORTED_TYPE)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			else if(httpConnection.getResponseCode()==HttpConnection.HTTP_BAD_REQUEST)
			{
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					layout.errorMessage = "Please Login To Facebook And Try Again";
					layout.errorCode = 9 ;
					AppConfig.state = 20 ;
					return null ;
					
				}else{
				
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;
				}
				
			}
			
			// Only a 200 answer reaches the handlers; its body is also copied into
			// AppConfig.responseBody.
			if(httpConnection.getResponseCode() == HttpConnection.HTTP_OK){
				
				int length = (int) httpConnection.getLength();
				inputStream = httpConnection.openInputStream();
				
				if (length != -1) {
					
					dataInpStream = new DataInputStream(inputStream);
					responseText = new byte[length];
					dataInpStream.readFully(responseText);				
					response = new String (responseText);
					AppConfig.responseBody = new String(responseText);
				}
				else { // content length unknown
					int ch;
					
					byteArrayOS = new ByteArrayOutputStream();
							
					 //reading data					
					 byte[] b = new byte[1500];
					
					 while ((ch = inputStream.read(b)) != -1)
						{
						  bytesRead = ch;					  
						 
						  byteArrayOS.write(b,0,ch);
						  
						}									 
						response = new String(byteArrayOS.toByteArray());
						AppConfig.responseBody = new String(byteArrayOS.toByteArray());
						byteArrayOS.close();
						}
					
				// A failure closing the stream returns null before any handler runs.
				try{
				if(inputStream != null){
					
					inputStream.close();
				}
				
				}catch(Throwable throwable){
					
					if(AppConfig.state == 9){
						
						SessionStore.setRecord(3, "null");
						
					}
					return null ;
				}
				
			if(httpConnection != null){
				
				if(operationType == 10){
					
					parseFriends(response);
					
				}
				
				if(operationType == 9){
					
					// A logged-in answer supplies fb_user_id and fb_user_token, which go to
					// AppConfig and to records 0 and 1; otherwise record 3 is cleared and state
					// becomes 9.
					loginStatus = Integer.parseInt(extractValue(response, "login:"));
					
					if(loginStatus  > 0 ){
					
					AppConfig.userId = extractValue(response, "fb_user_id:");
					AppConfig.accessToken = extractValue(response, "fb_user_token:");
					SessionStore.setRecord(0, AppConfig.userId);
					SessionStore.setRecord(1, AppConfig.accessToken);
					
					AppConfig.busy = false ;
					AppConfig.state = 3;
					
				  }else{
					  
						layout.errorMessage = "Please login to facebook...";
						SessionStore.setRecord(3, "null");
						AppConfig.state = 9 ; 
						
					}
					
				}
					
				if(operationType == 8){
					
					// The "update:" value decides the path: 0 shows an "update not required"
					// message with errorCode 3, anything else opens the server's update page
					// through platformRequest with that count as the uid parameter.
					layout.updateCount = Integer.parseInt(extractValue(response, "update:"));
					
					if(layout.updateCount == 0 ){
						
						layout.errorMessage = "You Have not added any new freinds Recenlty. Update is Not required" ;
						layout.errorCode = 3;
						AppConfig.busy = false ;
						AppConfig.state = 20 ;
						
					}else{
					
						 AppConfig.busy = false ;
							
						 AppConfig.state = 3;
						 
						  try {
							// platformRequest hands the address to the device;
							// ConnectionNotFoundException means it cannot be opened there, which
							// is reported as errorCode 3.
							midlet.platformRequest(AppConfig.serverUrl + "birthday/update_new.php?uid=" +layout.updateCount);
						} catch (ConnectionNotFoundException e1) {
							
							layout.errorMessage = "Network Connection Error. Please try again" ;
							layout.errorCode = 3;
							AppConfig.state = 20 ;

							}
						 
					}				
				}	
					
				// Types 6 and 1 only switch back to the layout with state 3; type 1 also clears
				// busy.
				if(operationType == 6){
					
					AppConfig.state = 3 ;
					Display.getDisplay(midlet).setCurrent(layout);
					
				}
				
				if(operationType == 1)
				{
					AppConfig.state = 3 ;
					AppConfig.busy = false ;	
				
					Display.getDisplay(midlet).setCurrent(layout);
					
				}
				
				if(operationType == 2){
					
					parseAlbums(response);
					
				}
				
				if(operationType == 4){
					
				  // Handles one liker per call: the JSON path picture, data, url gives the
				  // thumbnail, shown next to likeArr[index]. A missing "picture" or "data" object
				  // throws JSONException, which run() catches, so the rest of the mode-11 loop is
				  // skipped.
				  layout.showingLikes = true ;
				  layout.showingComments = false ;
					
					root = new JSONObject(response);
					pictureObj = root.getJSONObject("picture");
					dataJson = pictureObj.getJSONObject("data");
					
					// listClosed is set when the user presses back on a list, so later rows are
					// neither appended nor shown once it is true.
					if(!layout.listClosed){
						
						if(dataJson.has("url")) {
							likesList.append(layout.likeArr[index], this.loadImage(dataJson.getString("url"), index, false));
						}
						likesList.addCommand(backCommand);
						likesList.setCommandListener(this) ;
						AppConfig.busy = false ;
					
						if(!layout.listClosed){
						
							Display.getDisplay(midlet).setCurrent(likesList);
						}
					}
					
				}
				
				if(operationType == 5){
					
					layout.showingLikes = false ;
					layout.showingComments = true ;
					commentsList.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
					
					root = new JSONObject(response);
					pictureObj = root.getJSONObject("picture");
					dataJson = pictureObj.getJSONObject("data");
					if(dataJson.has("url")) {
							
						// One row per comment, labelled with the commenter name, five spaces and
						// the message, both taken at the same index.
						commentsList.append(layout.namesArr[index] + "     " +layout.commentsArr[index],  this.loadImage(dataJson.getString("url"), index, false));
					}
					
				commentsList.addCommand(backCommand);
				commentsList.setCommandListener(this) ;
				AppConfig.busy = false ;
				// Unlike the likes branch, the row is appended even after listClosed is set; only
				// the display switch is skipped.
				if(!layout.listClosed){
					
					Display.getDisplay(midlet).setCurrent(commentsList);
				}
				
				}
				
				if(operationType == 15){
					
					// An "update:" value of 1 asks the user to run an update first (errorCode 29);
					// any other value starts a fresh album load.
					if(Integer.parseInt(extractValue(response, "update:")) == 1){
						
						AppConfig.busy = false ;
						layout.errorMessage = "You have made some changes with your album .Please update using update option" ;
						layout.errorCode = 29 ;
						AppConfig.state = 20 ;
						
					}else{
						
						// The album reload reads the uid from record 3, clears leftAlbums and
						// albumHidden so the new covers can show, and runs a new loader in mode 2
						// with operationType 2, which ends in parseAlbums.
						layout.uid = SessionStore.getRecord(3);
						layout.leftAlbums = false ;
						layout.albumHidden = false ;
						try{
							
							layout.loader = new AlbumLoader(AppConfig.serverUrl + "fbmanager2/response.php?uid=" + layout.uid, true, layout.midlet, layout, 0);
							layout.loader.operationType = 2 ;
							layout.loader.start(2);
							
						}catch(Exception excp){
							
							AppConfig.state = 20 ;
						}
					}
					
				}
				
			}
				
				// Closed after the handlers have run; the finally block closes again through
				// close().
				httpConnection.close();
				
				
			}
			
			else {
				
				// An unlisted status only clears record 3 in state 9 and returns "".
				if(AppConfig.state == 9){
					
					SessionStore.setRecord(3, "null");
					
				}
				
			}
		} catch (IOException e) {
			// An IOException while reading or handling gets the same state-9 split as a failed
			// connect.
			if(AppConfig.state == 9){
				
				SessionStore.setRecord(3, "null");
				layout.errorMessage = "Please Login To Facebook And Try Again" ;
				layout.errorCode = 9 ;
				AppConfig.state = 20 ;
				return null ;	
			}
				
				else{
					
					layout.errorMessage = "There is Some Network Problem." + "Please Try Again" ;
					layout.errorCode = 3 ;
					AppConfig.state = 20 ;
					return null ;	
				}
			
		}
		finally{
			close(inputStream, httpConnection);
		}

		return response;
		
	}
	
	/**
	 * mode must be written before the thread starts because run() reads it first; each call makes
	 * a new thread, and an exception from starting it is swallowed.
	 */
	public final void start(int mode){
		
		this.mode = mode ;
		this.thread  = new Thread(this);
		
		try{
			
			this.thread.start();
		
		}
		catch(Exception exception){
			
			
		}
		
	}
	
	  /**
	   * Picks a branch by mode: 1 login, 2 fetch by operationType, 3 POST, 10 commenter pictures,
	   * 12 album photos, 13 preview with likes and comments, 11 liker pictures, 14 one full-size
	   * photo, and any other value a fetchAndDispatch with operationType and position.
	   * JSONException and IOException from any branch are caught at the end and printed.
	   */
	  public final void run() {
		  
		  try{
		  
		  if(mode == 1){
			  
			  // Mode 1 does nothing once state is already 3.
			  if(AppConfig.state == 3){
				 return  ;
			  }
			  
			  try{
				  
			  //Log in button was clicked	 
			  AppConfig.responseBody = fetchAndDispatch(this.url, this.operationType, 0);	  
			  // Any null result is reported as not logged in (errorCode 9), replacing whatever
			  // error fetchAndDispatch set.
			  if(AppConfig.responseBody == null){
				  
				  	layout.errorCode = 9; 
					layout.errorMessage = "You have not logged in to facebook. Please login" ;
					AppConfig.state = 20;
			  
			  }	  
			  }catch (Exception excp){
				  excp.printStackTrace();
			  }
			  return ;
			  	
		  }
		  
	if(mode == 2){
		
		// Only a null result with errorCode 3 gets the connection message; a null with errorCode 9
		// keeps the login message. errorCode is read as the last request, or any earlier one, left
		// it.
		if((AppConfig.responseBody = fetchAndDispatch(this.url, this.operationType, 0)) == null && layout.errorCode == 3){
			
			layout.errorCode = 3;
			layout.errorMessage = "Check network Connection & try again";
			AppConfig.state = 20;
			return ;
		}
		return ;
	}
	
	// Posts the request data to the server
	if(mode == 3){
		
		// The address string is both the target and the body. For a 42-character address the
		// Content-Length header is sent as " 42", with the leading space.
		String postData = this.url ;
		OutputStream outputStream = null ;
		HttpConnection httpConnection = null ;
		
		try{
			
			httpConnection = (HttpConnection)Connector.open(this.url);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Length", " " + postData.length());
			outputStream = httpConnection.openOutputStream();
			outputStream.write(postData.getBytes());
			outputStream.flush();
			// A status other than 200 is turned into an IOException so it takes the same failure
			// path as a network error.
			if(httpConnection.getResponseCode() != HttpConnection.HTTP_OK){
				throw new IOException("HTTP " + httpConnection.getResponseCode());
			}
			
		}catch(Throwable throwable){
			
			// The finally block reports a post done only while it still holds the connection.
			close(null, httpConnection);
			// Nulling the reference makes the finally block skip the success report.
			httpConnection = null ;
			// The failure form replaces the current screen and offers responseBackCommand to go
			// back.
			form.deleteAll();
			form.append("\nNetwork failure in retrieving data from server. Try Again!");
			form.addCommand(responseBackCommand);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			
		}finally{
			
			try{
				if(outputStream != null){
					outputStream.close();
				}
			}catch(Throwable throwable){
				
			}
			
			try{
				if(httpConnection != null){
					
					// The request flags are checked in order like, comment, upload, and the first
					// one set decides which done flags change. With none set, the previous
					// errorMessage is still drawn.
					if(layout.likeRequest){
						
						layout.errorMessage = "Data Posted Successfully...";
						AppConfig.commentDone = false ;
						AppConfig.likeDone = true ;
						
					}else if(layout.commentRequest){
						
						layout.errorMessage = "Data Posted Successfully...";
						AppConfig.commentDone = true ;
						AppConfig.likeDone = false ;
						
					}else if(layout.uploadRequest){
						
						layout.errorMessage = "Data Posted Successfully...";
						AppConfig.commentDone = false ;
						AppConfig.likeDone = false ;
						AppConfig.uploadDone = true ;
					}
					
					// The message box is placed with UiLayout.scaleX and scaleY from 10, 30, 70
					// and 40.
					layout.drawMessage(layout.graphics, layout.errorMessage, UiLayout.scaleX(10), UiLayout.scaleY(30), UiLayout.scaleX(70), UiLayout.scaleY(40), layout.messageFont, null, false, false);
					AppConfig.busy = false ;
					AppConfig.state = 23 ;
					httpConnection.close();
				}
			}catch(Throwable throwable){
				
			}
		}
		return ;
	}
		  
	if(mode == 10 ){
		
		// One request per comment, in order; index i ties each answer to namesArr[i] and
		// commentsArr[i]. The count string is parsed again on every pass of the loop.
		for(int i = 0 ; i < Integer.parseInt(layout.commentsCountStr) ; ++i){
			
		String photoUrl  = AppConfig.graphUrl+ layout.commentsID[i] +"?access_token="+AppConfig.accessToken+"&&fields=picture"	;
		
		fetchAndDispatch(photoUrl , 5, i);	
	
		}
		return ;
		
	}
 
	if(mode == 12 )
	{
			
		// Album photo request for the album at layout.selected, at most 200 photos, asking for the
		// source field at the given height and width.
		String albumPhotosUrl =AppConfig.graphUrl+ layout.albumIDArr[layout.selected] +"/photos?access_token="+AppConfig.accessToken+"&&fields=source&&limit=200&&height=200&&width=240"	;
		
		fetchAndApply(albumPhotosUrl , 6, layout.selected);
		return ;
		
	 }
	
	if(mode == 13)
		{
		
		try{
			layout.imagePreview = true ;
			// The full-size preview is stored in images[0], and loadImage already switches to the
			// layout before the likes and comments text is fetched and parsed.
			layout.previewImage = loadImage(layout.photosSrcArr[layout.selected], 0, true);		
			String commentLikeReq = AppConfig.serverUrl + "fbmanager/jsonres.php?photo_id=" +layout.imageIDArr[layout.selected] +"&&type=comments&&type1=likes&&token="+AppConfig.accessToken;
			fetchText(commentLikeReq, 9, 0);
			return ;
			
		} catch (JSONException excp) {
			layout.errorMessage = "Check Data connection.." ;
			layout.errorCode = 3;
			AppConfig.state = 20;
			return ;
			
		}	
	}
	
	//Getting the profile pictures of the people who liked the photo
	if(mode == 11 )
	{
		
		// One request per liker, in order; index i picks likeArr[i] as the row label.
		for(int i = 0 ; i < Integer.parseInt(layout.likeCountStr) ; ++i){
			
		String photoUrl  = AppConfig.graphUrl+ layout.likeIDArr[i] +"?access_token="+AppConfig.accessToken+"&&fields=picture"	;
		
		fetchAndDispatch(photoUrl , 4, i);	
			
	}
		return ;
		
    }

	
	if(mode == 14){
		
		// Decodes into images[10] and keeps the result in layout.photosArr at position.
		layout.photosArr[position]	= loadImage(this.url, 10, true) ;
		return ;
	}
	
	// Any other mode fetches this.url and dispatches on operationType with position as the index.
	fetchAndDispatch(this.url, this.operationType, position);
	
		  }catch(JSONException excp){
			  excp.printStackTrace();
		  }catch(IOException excp){
			  excp.printStackTrace();
		  }
		
}
		
	
   public void commandAction(Command command, Displayable displayable){
	   
	  // This branch has no return, so a dismiss also falls through to the checks below.
	  if(command == Alert.DISMISS_COMMAND)
	  {
	    Display.getDisplay(midlet).setCurrent(AppConfig.albumScreen);  
	   
	  } 
		
		if(command == responseBackCommand){
			// Goes back to the camera after a failed upload, otherwise to the layout.
			Display.getDisplay(midlet).setCurrent(layout.uploadRequest ? layout.camera : layout);
			return ;
		}
		
		if(command  == backCommand){
			
			layout.showingLikes = false ;
			layout.emptyAlbum = false ;
			layout.showingComments = false ;
			// listClosed stops the like and comment fetches still running from showing their lists
			// again.
			layout.listClosed = true ;
			likesList.deleteAll();
			commentsList.deleteAll();
			
			AppConfig.busy = false ;
			
			Display.getDisplay(midlet).setCurrent(layout);
			
			AppConfig.state  = 23 ;
			return ;
		}
		
		// A null command resets the list flags, clears albumHidden and returns to the album
		// screen.
		if (command == null){
			
			layout.showingLikes = false ;
			layout.emptyAlbum = false ;
			layout.showingComments = false ;
			layout.albumHidden = false ;
			AppConfig.busy = false ;
			Display.getDisplay(midlet).setCurrent(AppConfig.albumScreen);
			return ;
		}
	
		// Leaving the album screen sets leftAlbums, which makes pending cover fetches drop their
		// rows, and empties the screen for the next load.
		if(command == AppConfig.backCommand){
				layout.emptyAlbum = false ;
				layout.leftAlbums = true ;
				layout.albumHidden = true ;
				AppConfig.busy = false;
				AppConfig.albumScreen.deleteAll() ;
				layout.page = 0 ;
				Display.getDisplay(midlet).setCurrent(layout);
				AppConfig.state = 3;
				return ;
		}
		
		// Album selection is only handled while neither the likes nor the comments list is
		// showing.
		if((!layout.showingLikes) && (!layout.showingComments))
	   {
			
		if (AppConfig.albumScreen.isSelected(AppConfig.albumScreen.getSelectedIndex()) ){
			layout.page = 0 ;
			layout.leftAlbums = false ;
			layout.albumHidden = true ;
			layout.showingLikes = false ;
			layout.showingComments = false ;
			layout.viewingPhoto = false ;
			
			layout.selected = AppConfig.albumScreen.getSelectedIndex() ;
			
			// A count string containing "zero" marks an empty album; any other opens it through
			// mode 12 on this loader.
			if((layout.albumImageCountArr[layout.selected]).indexOf("zero") == -1 ){
				
				layout.emptyAlbum = false ;
				AppConfig.busy = true ;
				layout.errorMessage = "Getting album data...";
				Display.getDisplay(this.midlet).setCurrent(layout);
				AppConfig.state = 12 ;
				this.start(12);
				return ;
			
			}
				
			layout.emptyAlbum = true ;
			AppConfig.state = 23 ;
			Display.getDisplay(this.midlet).setCurrent(layout);
			return ;
		}
		
		// With nothing selected, the album screen's title is changed instead.
		AppConfig.albumScreen.setTitle("Album has no image to display..");
		return ;
		
	   }
	   
   }
   
//	 Returns the text between the given key and the next '#' in the response.
	
	private static String extractValue(String response, String key) {
		
		 // Find the key in the response, then separate the value from its "#" terminator.
		 
		int start = response.indexOf(key) + key.length();
		// Example: for "login:1#length:3#" and key "length:", start is 8 + 7 = 15 and the next '#'
		// is at 16, so the result is "3". If the key is absent, start becomes key.length() - 1 and
		// text near the head of the response is read; if no '#' follows start, substring throws
		// StringIndexOutOfBoundsException.
		return response.substring(start, response.indexOf("#",start));
	}
}
