package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
	static GameCanvas c;

	/**
	 * This counts downs from the first option, so the cursor must start there, as toTitle leaves
	 * it.
	 */
	static void option(int index) throws Exception {
		for (int i = 0; i < index; i++) {
			Game.press(-2);
		}
		Game.press(-5);
	}

	/** the sound option sets the level chosen */
	@Test
	public void soundLevel() throws Exception {
		c = Game.toTitle();
		option(2);
		// Two ups and one down, then fire, choose sound level 1.
		Game.press(-1);
		Game.press(-1);
		Game.press(-2);
		Game.press(-5);
		assertEquals(1, GameCanvas2.soundLevel);
	}

	/** story replay: an open scene shows its picture, a locked one says so, a sold one asks the
	 * billing service, which answers unpaid, so it stays locked */
	@Test
	public void storyReplay() throws Exception {
		c = Game.toTitle();
		option(5);
		Game.press(-5);
		assertTrue(Game.waitFor(new Game.Condition() {
			public boolean holds() {
				// imageState is 2 while the picture shows and 0 once it has closed.
				return c.imageState == 2;
			}
		}));
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return c.imageState == 0 && c.isReady();
			}
		});
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		// A locked scene opens a message, so the game is not ready.
		assertFalse("locked", c.isReady());
		Game.closeMessages(c);
		Game.press(-2);
		Game.press(-5);
		Thread.sleep(300);
		// The purchase id sent is 9. As the answer is unpaid, unlock state 2 stays 2.
		assertEquals(9, Bootstrap.lastRequest[0]);
		assertEquals(2, GameData.unlockStates[2]);
	}

	/** when the phone hides the game it stops; fire on the pause screen goes on */
	@Test
	public void pauseAndResume() throws Exception {
		c = Game.newGame();
		final GameMain p = c.map.getUnit(0);
		int x = p.tileX;
		// hideNotify is called directly, as the phone would call it. A right key held for 600 ms
		// must not move the player.
		c.app.hideNotify();
		KeyInput.keyEvent(true, -4);
		Thread.sleep(600);
		KeyInput.keyEvent(false, -4);
		assertEquals(x, p.tileX);
		c.app.showNotify();
		// After showNotify a pause screen takes the key, so the player stays put until fire.
		Game.press(-4);
		assertEquals(x, p.tileX);
		Game.press(-5);
		KeyInput.keyEvent(true, -4);
		assertTrue(Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return p.busy;
			}
		}));
		KeyInput.keyEvent(false, -4);
	}
}
