/*
 * Starts the server and app, checks the first screen, then signs in as user 1 and checks the login
 * request URL and the SessionStore records written.
 */
package TorleNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAndLoginTest {

	@Test
	public void startShowsLoginPromptThenSignsIn() throws Exception {
		AppDriver.startServer();
		AppDriver.startApp();
		assertEquals(9, AppConfig.state);
		assertTrue(AppDriver.current() instanceof UiLayout);

		AppDriver.signIn("1");
		String uid = SessionStore.getRecord(3);
		assertTrue(AppDriver.requests.get(0).endsWith("fbmanager2/login.php?uid=" + uid));
		assertEquals("1", SessionStore.getRecord(0));
		assertEquals("tok-ana-7f3a", SessionStore.getRecord(1));
	}
}
