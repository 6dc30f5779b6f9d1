/*
 * Lets the user browse the device file system through FileConnection, starting from the registry's
 * roots, and pick an image file to pass to the camera view. The list is a state machine over
 * currentPath and selectedName. A selection records the entry, clears the list and calls loadPath.
 * loadPath either descends into a folder or opens the file as an image on a Form. While a Form is
 * shown, showingImage routes commandAction to its Back and Ok handling instead of list navigation.
 * Failures are reported either on a Form or through the camera's error fields plus AppConfig.state
 * 20.
 */
package TorleNia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class FileBrowser  extends List
                                 implements CommandListener {

    private MIDlet midlet;
    private CameraView camera;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command okCommand = new Command("Ok", Command.OK, 1);
    private String rootPath = "file:///";
    private String currentPath = null;
    /**
     * The entry picked but not yet opened, relative to currentPath. It is cleared once it proves
     * to be a folder, and stays set while a file's Form is shown.
     */
    private String selectedName = null;
    private FileConnection connection = null;
    private InputStream fileInputStream;
    private Image image;
    /**
     * True while a Form, not this list, owns the screen; commandAction branches on it.
     */
    private boolean showingImage;
    private Form form;

    public FileBrowser(MIDlet midlet,CameraView camera) {
        super("File List",List.IMPLICIT);
        addCommand(backCommand);
        setCommandListener(this);
        this.midlet=midlet;
        this.camera = camera;

        loadPath();

    }

    private void loadPath() {

        if (currentPath == null ) {
            // list file system roots
            try {
                Enumeration rootList = FileSystemRegistry.listRoots();

                currentPath = rootPath;
                setTitle(currentPath);
                while (rootList.hasMoreElements()) {
                    append((String) rootList.nextElement(), null);
                }
                Display.getDisplay(midlet).setCurrent(this);
            } catch (Exception e) {
                // Listing roots failed, so the camera view shows the error instead; return skips
                // the file-opening code below.
                camera.errorMessage="Please allow to read file directory";
                camera.errorType=3;
                AppConfig.state = 20;
                 Display.getDisplay(midlet).setCurrent(camera);
            }
             return;
        }

        // open the selected directory or file

        if (selectedName != null) {
            setTitle(currentPath+selectedName);

        }
        else {
            setTitle(currentPath);
        }
        try {
            if (selectedName != null) {
                connection = (FileConnection) Connector.open(currentPath+selectedName, Connector.READ);
            }
            else {
                connection = (FileConnection) Connector.open(currentPath, Connector.READ);
            }


            if(connection.isDirectory()){
                if (selectedName != null) {
                    currentPath += selectedName;
                    selectedName = null;
                }

                Enumeration files = connection.list();
                while (files.hasMoreElements()) {
                    append((String) files.nextElement(), null);
                }

                Display.getDisplay(midlet).setCurrent(this);

                // The entries are already copied into the list, so the connection is released
                // right away.
                try {
                   if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                   } catch(IOException ioe) {
                     camera.errorMessage="Please allow to read file directory";
                        camera.errorType=3;
                        AppConfig.state = 20;
                }
            }
            else{
                try{

                             // currentPath stays at the parent folder and selectedName stays set,
                             // which is what Back relies on to relist that folder.
                             connection.close();
                             connection = (FileConnection) Connector.open(currentPath+selectedName, Connector.READ_WRITE);
                             fileInputStream  = connection.openInputStream();
                             image = Image.createImage(fileInputStream);
                             // The scaled copy replaces the decoded image, so Ok later rescales
                             // this 320x270 copy rather than the original.
                             image = CameraView.scaleImage(this.image,320,270);

                            form = new Form(selectedName);
                            form.append(image);
                            form.addCommand(backCommand);
                            form.addCommand(okCommand);
                            form.setCommandListener(this);
                            showingImage = true;
                            Display.getDisplay(midlet).setCurrent(form);
                        }catch(OutOfMemoryError ome){
                            form = new Form(selectedName);
                            form.append("Image Too large to open");
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            showingImage = true;
                            Display.getDisplay(midlet).setCurrent(form);
                        }
                        catch(IOException ioe){
                            form = new Form(selectedName);
                            form.append("Image either too large to open or of unsupported format");
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            showingImage = true;
                            Display.getDisplay(midlet).setCurrent(form);
                        }
                 }
            }
         catch(Exception ioe) {
            form = new Form(selectedName);
            form.append("Please allow to read file directory " +ioe);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            showingImage = true;
            Display.getDisplay(midlet).setCurrent(form);
        }


    }

    /**
     * Handles two modes. On a Form, Back unwinds the last step and Ok hands the image to the
     * camera view; on the list, a selection opens an entry and Back climbs one folder.
     */
    public final void commandAction(Command c, 
                                    Displayable d) {
        if(showingImage){
            if (c == backCommand) {
                showingImage = false;

                // A file, or an entry that failed to open, left currentPath at its folder, which is
                // listed again; a folder that failed to list climbs back to its parent.
                boolean folded = selectedName == null;
                selectedName = null;
                AlbumLoader.close(fileInputStream, connection);
                connection = null;
                Display.getDisplay(midlet).setCurrent(this);


                // This path was cleared at selection, so loadPath just appends the folder's
                // entries again.
                if (!folded) {
                    form.deleteAll();
                    loadPath();
                }
                else if (!currentPath.equals(rootPath)) {
                    int end = currentPath.lastIndexOf('/', currentPath.length() - 2);
                    currentPath = currentPath.substring(0, end + 1);

                    if (currentPath.equals(rootPath)) {
                        currentPath = null;
                    }
                    form.deleteAll();
                    // The failed listing may have appended some entries before failing, so the
                    // list is emptied before reloading.
                    this.deleteAll();

                    loadPath();
                }
            }
            if (c == okCommand) {
                try {
                                        
                // Rescales the 320x270 preview to the camera's 360x270 size before useImage takes
                // it.
                camera.image = CameraView.scaleImage(this.image,360,270);
                camera.useImage(camera.image);
                             
                okCommand = null;
                image = null;
                fileInputStream.close();
                connection.close();
                showingImage = false;
                form.deleteAll();
                // State 25 is the value SnapshotThread also sets after a successful capture.
                AppConfig.state = 25;
                 Display.getDisplay(midlet).setCurrent(camera);
                }catch (IOException ex){
                    // Uses the same failure fields as the other paths: a message, type 3 and
                    // state 20.
                    camera.errorMessage = "Image too large to load...";
                    camera.errorType = 3;
                    AppConfig.state = 20;
                }
            }
        }
        else{
        // open the selected entry
        if (c == List.SELECT_COMMAND) {
            // The list is cleared before loadPath because loadPath only appends.
            selectedName = getString(getSelectedIndex());
            deleteAll();
            loadPath();
        }

        // Back
        if (c == backCommand) {

            if (!currentPath.equals(rootPath)) {
                int end = currentPath.lastIndexOf('/', currentPath.length() - 2);
                currentPath = currentPath.substring(0, end + 1);

                if (currentPath.equals(rootPath)) {
                    currentPath = null;
                }
                deleteAll();
                loadPath();
            }
            else {
                // At the top level, Back leaves the browser and returns to the camera view.
                Display.getDisplay(midlet).setCurrent(camera);
            }


        }
    }
}
}
