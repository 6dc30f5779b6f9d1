/*
 * Runs three failing Albums requests in one app: signed in as user 2 it ends in state 19; after
 * the recorded login URL is visited as user 3 it shows error 29; after the server restarts it
 * shows error 9, stores the uid as "null" and returns to login.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The paths where the albums can't be shown: no albums, albums changed, not signed in. */
public class AlbumErrorsTest {

	private static void albumsFail(int state) throws Exception {
		AppDriver.press("Albums");
		AppDriver.waitFor(() -> AppConfig.state == state);
		AppDriver.press("Back");
	}

	@Test
	public void noAlbumsChangedAlbumsAndSignedOut() throws Exception {
		AppDriver.startSignedIn("2");
		albumsFail(19);
		AppDriver.waitFor(() -> AppConfig.state == 3);

		// requests.get(0) is the login URL that signIn captured, so this signs the same uid in
		// again, this time as user 3.
		AppDriver.get(AppDriver.requests.get(0) + "&user=3");
		albumsFail(20);
		assertEquals(29, AppDriver.layout.errorCode);
		AppDriver.waitFor(() -> AppConfig.state == 3);

		AppDriver.startServer();
		albumsFail(20);
		assertEquals(9, AppDriver.layout.errorCode);
		assertEquals("null", SessionStore.getRecord(3));
		AppDriver.waitFor(() -> AppConfig.state == 9 && AppDriver.current() == AppDriver.layout);
	}
}
