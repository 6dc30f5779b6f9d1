package TorleNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class AppConfig {

    /**
     * Defaults to 360x360; SnapshotThread sets 360x270 once a capture decodes.
     */
    static int width=360;
    static int height=360;
    static boolean syncDone=false;
    static boolean loginDone=false;
    static boolean isLoading=false;
    static boolean isCameraOn=false;
    static String syncMessage="This App Needs to Sync your Friends Data Please Login with Facebook to Continue.";
    /**
     * Shared state: the shown failure paths set 20, and an accepted image sets 25.
     */
    static int status =1;
    public static String[] albumNames;
    public static String[] albumIds;
    public static String token;
    public static String userId;
    public static String title;
    public static boolean enabled=true;
    static List albumsList = new List(" Your Albums..",List.IMPLICIT);
    static Command backCommand;

    static{
        new Command("Ok", Command.OK, 0);
        backCommand = new Command("Back",Command.BACK,0);
    }

    public AppConfig() {
    }
}
