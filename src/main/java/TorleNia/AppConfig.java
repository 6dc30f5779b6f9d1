/*
 * Holds the app's shared state as static fields: screen size, progress flags, a numeric screen
 * state, login and album or friend data, and the album list and Back command. Other classes read
 * and write these fields directly. FileBrowser and SnapshotThread set state to 20 along with an
 * error message, and to 25 after passing an image to the camera view.
 */
package TorleNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class AppConfig {

    static int width=360;
    static int height=360;
    static boolean syncDone=false;
    static boolean loginDone=false;
    static boolean busy=false;
    static boolean isCameraOn=false;
    static String syncMessage="This App Needs to Sync your Friends Data Please Login with Facebook to Continue.";
    static int state =1;
    public static String[] albumNames;
    public static String[] albumIds;
    public static String accessToken;
    public static String userId;
    public static String title;
    public static boolean enabled=true;
    /**
     * Built when the class loads, so the list exists before any album names are appended to it.
     */
    static List albumScreen = new List(" Your Albums..",List.IMPLICIT);
    static Command backCommand;
    public static String responseBody;
    public static String[] friendIds;
    public static String[] friendNames;
    static boolean likeDone=false;
    static boolean commentDone=false;
    static boolean uploadDone=false;
    /**
     * The app's web server and the Graph API; the MIDlet sets both at start from its
     * application properties Server-URL and Graph-URL.
     */
    static String serverUrl="http://photoapp.example/";
    static String graphUrl="https://graph.facebook.com/";

    static{
        // Created once here, so every user of AppConfig.backCommand gets the same Command
        // instance.
        backCommand = new Command("Back",Command.BACK,0);
    }

    public AppConfig() {
    }
}
