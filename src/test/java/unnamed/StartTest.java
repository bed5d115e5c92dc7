package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/** the MIDlet starts, shows the logo splash and reaches the title menu after the sound prompt */
	@Test
	public void startsToTitleMenu() throws Exception {
		final GameCanvas c = Game.start();
		assertTrue("title scene", c.sceneId == GameCanvas.TITLE);
		assertTrue("the menu follows the splash", Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return c.getScene(GameCanvas.TITLE).fadeTime == 1;
			}
		}));
	}
}
