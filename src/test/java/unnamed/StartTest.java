package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/** the MIDlet starts, shows the logo splash and reaches the title menu after the sound prompt */
	@Test
	public void startsToTitleMenu() throws Exception {
		// If another test class started the game first, startScene and menuReached describe that
		// first start.
		Game.start();
		assertTrue("title scene", Game.startScene == GameCanvas.TITLE);
		assertTrue("the menu follows the splash", Game.menuReached);
	}
}
