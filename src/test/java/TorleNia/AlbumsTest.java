/*
 * Drives one app, signed in once as data user 1, through album listing, paging, key moves, empty
 * albums, photo previews, the likes and comments lists, and posting a like and a comment. Helpers
 * press commands and wait for the state, busy flag and current screen that each step should reach.
 * The @After method presses Back until the main screen shows, so every test starts from the same
 * place whatever order JUnit runs them in.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Albums, pages, photos, likes and comments, from the main screen of the data's first user. */
public class AlbumsTest {

	private static UiLayout layout;

	@BeforeClass
	public static void start() throws Exception {
		AppDriver.startSignedIn("1");
		layout = AppDriver.layout;
	}

	// Opens an album and waits for the photos of its first page, whose loaders each show the album.
	private static void openAlbum(int index, int photos) throws Exception {
		AppDriver.press("Albums");
		AppDriver.waitFor(() -> AppConfig.albumScreen.size() == 4 && AppDriver.current() == AppConfig.albumScreen);
		AppDriver.select(index);
		AppDriver.waitFor(() -> AppConfig.state == 23 && !AppConfig.busy && AppDriver.current() == layout);
		AppDriver.waitFor(() -> photos == 0 || Arrays.stream(layout.photosArr, 0, photos).allMatch(photo -> photo != null));
	}

	private static void openPhoto(String likes, String comments) throws Exception {
		// The wait also checks the counts, because the preview can show before the like and
		// comment counts arrive.
		AppDriver.press("Open");
		AppDriver.waitFor(() -> layout.imagePreview && !AppConfig.busy && likes.equals(layout.likeCountStr)
				&& comments.equals(layout.commentsCountStr));
	}

	private static void likeFails() throws Exception {
		AppDriver.press("Like");
		// A failed like shows a Form alert instead of setting likeDone, and Back returns from that
		// alert to the preview.
		AppDriver.waitFor(() -> AppDriver.current() instanceof Form);
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == layout && layout.imagePreview);
		assertFalse(AppConfig.likeDone);
	}

	private static void key(int gameAction, int selected) throws Exception {
		// Sends the platform key code for the game action, just as a phone key would, and then
		// waits for the selection to move.
		AppDriver.display().keyPressed(layout.getKeyCode(gameAction));
		AppDriver.waitFor(() -> layout.selected == selected);
	}

	// Each test ends as it began, on the main screen.
	@After
	public void backToMainScreen() throws Exception {
		// A sleep of 300 ms between presses gives the 250 ms polling thread time to swap in the
		// next screen's commands.
		while (AppConfig.state != 3 || AppDriver.current() != layout) {
			AppDriver.press("Back");
			Thread.sleep(300);
		}
	}

	@Test
	public void albumListWithCovers() throws Exception {
		AppDriver.press("Albums");
		AppDriver.waitFor(() -> AppConfig.albumScreen.size() == 4 && AppDriver.current() == AppConfig.albumScreen);
		assertEquals("Holidays", AppConfig.albumScreen.getString(0));
		assertEquals(100, AppConfig.albumScreen.getImage(0).getWidth());
		assertEquals("Garden", AppConfig.albumScreen.getString(1));
		// An album without a cover shares the one noImage instance, so assertSame is used instead
		// of a pixel comparison.
		assertSame(layout.noImage, layout.imagesArr[1]);
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppConfig.state == 3 && AppDriver.current() == layout);
	}

	@Test
	public void albumPagesLoadEachPhotoIntoItsSlot() throws Exception {
		openAlbum(0, 10);
		assertEquals(2, layout.pageCount);
		// The first page fills 10 distinct slots while slot 10, the first slot of page 2, stays
		// empty, which shows that each loader writes only to its own index.
		assertEquals(10, Arrays.stream(layout.photosArr).filter(photo -> photo != null).distinct().count());
		assertNull(layout.photosArr[10]);
		// Left on the page's first photo keeps the selection at 0.
		key(Canvas.LEFT, 0);
		key(Canvas.RIGHT, 1);

		AppDriver.press("More..");
		AppDriver.waitFor(() -> layout.photosArr[10] != null && layout.photosArr[11] != null);
		assertEquals(10, layout.selected);
		key(Canvas.RIGHT, 11);
		// The second page has two photos, so Right on the last one keeps the selection at 11.
		key(Canvas.RIGHT, 11);
		key(Canvas.LEFT, 10);

		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == AppConfig.albumScreen);
		AppDriver.press("Back");
	}

	@Test
	public void emptyAlbumAndAlbumListingFewerPhotosThanItCounts() throws Exception {
		openAlbum(2, 0);
		assertTrue(layout.emptyAlbum);
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == AppConfig.albumScreen);
		AppDriver.press("Back");

		// Album 1 counts more photos than it lists, and photoCount follows the two photos that are
		// listed.
		openAlbum(1, 2);
		assertEquals(2, layout.photoCount);
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == AppConfig.albumScreen);
		AppDriver.press("Back");

		openAlbum(3, 0);
		assertTrue(layout.emptyAlbum);
	}

	@Test
	public void photoWithItsLikesAndComments() throws Exception {
		openAlbum(0, 10);
		openPhoto("2", "2");

		AppDriver.press("Likes");
		AppDriver.waitFor(() -> AppDriver.current() instanceof List && ((List) AppDriver.current()).size() == 2);
		List likes = (List) AppDriver.current();
		assertEquals("Ben Okafor", likes.getString(0));
		// Each entry in the likes list carries an image as well as a name.
		assertNotNull(likes.getImage(1));
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == layout && layout.imagePreview);

		AppDriver.press("Comments");
		AppDriver.waitFor(() -> AppDriver.current() instanceof List && ((List) AppDriver.current()).size() == 2);
		assertEquals("Chen Li     Take me there", ((List) AppDriver.current()).getString(1));
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == layout && layout.imagePreview);
	}

	@Test
	public void likeAndCommentArePosted() throws Exception {
		openAlbum(0, 10);
		key(Canvas.RIGHT, 1);
		// The second photo starts with one like and no comments, and after the like and the
		// comment below, reopening it shows 2 and 1.
		openPhoto("1", "0");

		AppDriver.press("Like");
		AppDriver.waitFor(() -> AppConfig.likeDone && !AppConfig.busy);
		assertEquals("Data Posted Successfully...", layout.errorMessage);
		AppDriver.press("Comment");
		AppDriver.waitFor(() -> AppDriver.current() instanceof TextBox);
		((TextBox) AppDriver.current()).setString("Sunny & warm");
		AppDriver.press("Send");
		AppDriver.waitFor(() -> AppConfig.commentDone && !AppConfig.busy);

		// A like the server refuses, or that can't reach it, is not reported as posted.
		String token = AppConfig.accessToken;
		// The server refuses this token, while port 1 below refuses connections, so each failure
		// path is tried in turn and then restored.
		AppConfig.accessToken = "expired";
		likeFails();
		AppConfig.accessToken = token;
		String server = AppConfig.serverUrl;
		AppConfig.serverUrl = "http://127.0.0.1:1/";
		likeFails();
		AppConfig.serverUrl = server;

		AppDriver.press("Back");
		openPhoto("2", "1");
		assertEquals("Sunny & warm", layout.commentsArr[0]);
	}
}
