/*
 * Drives one signed-in session through the Friends and Update commands, checking lists, request
 * URLs, alert text and AppConfig.state after each press. Each step starts from the screen and
 * session the previous step left, so their order matters.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Friends and the update check, then their other answers: no friends, no update, not signed in. */
public class FriendsAndUpdateTest {

	@Test
	public void friendsAndUpdate() throws Exception {
		AppDriver.startSignedIn("1");
		// Kept before requests is cleared so the same sign-in URL can be replayed later with an
		// added user.
		String signIn = AppDriver.requests.get(0);
		AppDriver.press("Friends");
		AppDriver.waitFor(() -> AppDriver.layout.friendsList.size() == 2);
		assertEquals("Chen Li", AppDriver.layout.friendsList.getString(1));
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppDriver.current() == AppDriver.layout);

		// Cleared so the update request is the first entry read below.
		AppDriver.requests.clear();
		AppDriver.press("Update");
		AppDriver.waitFor(() -> !AppDriver.requests.isEmpty());
		assertEquals(AppDriver.server + "birthday/update_new.php?uid=2", AppDriver.requests.get(0));
		assertEquals(3, AppConfig.state);

		// Replays sign-in with user=2; the checks after it expect the alert and the no-update
		// message.
		AppDriver.get(signIn + "&user=2");
		AppDriver.press("Friends");
		AppDriver.waitFor(() -> AppDriver.current() instanceof Alert);
		assertEquals(" No such friend found ! ", ((Alert) AppDriver.current()).getString());
		// Dismissing the alert through commandAction returns to the friends list.
		AppDriver.display().commandAction(Alert.DISMISS_COMMAND, AppDriver.current());
		AppDriver.waitFor(() -> AppDriver.current() == AppDriver.layout.friendsList);
		AppDriver.press("Back");

		AppDriver.press("Update");
		AppDriver.waitFor(() -> AppConfig.state == 20);
		assertTrue(AppDriver.layout.errorMessage.endsWith("Update is Not required"));
		AppDriver.press("Back");
		AppDriver.waitFor(() -> AppConfig.state == 3);

		// Friends is pressed after the server is started again, and the wait expects state 9 on
		// the main layout.
		AppDriver.startServer();
		AppDriver.press("Friends");
		AppDriver.waitFor(() -> AppConfig.state == 9 && AppDriver.current() == AppDriver.layout);
	}
}
