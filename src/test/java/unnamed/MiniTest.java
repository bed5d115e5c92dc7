package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MiniTest {
	static GameCanvas c;
	static GameLevel level;

	static Field field(String name) throws Exception {
		return Game.field(GameLevel.class, name);
	}

	static void start() throws Exception {
		// After the mini scene opens, fire starts the round.
		Game.waitForScene(c, GameCanvas.MINI);
		level = (GameLevel) c.getScene(GameCanvas.MINI);
		Thread.sleep(300);
		Game.press(-5);
	}

	static void waitForEnd() throws Exception {
		// State 3 ends the round. Up to three ten-second waits allow about 30 seconds per round.
		for (int i = 0; i < 3 && field("state").getByte(level) != 3; i++) {
			Game.waitForState(level, 3);
		}
		Thread.sleep(1200);
	}

	/** left alone, the player is hit by every stone: the round is lost, fire retries, another key leaves */
	@Test
	public void lostRoundRetriesThenLeaves() throws Exception {
		c = Game.newGame();
		c.runScript(new String[] {"mini", "0"}, false);
		start();
		waitForEnd();
		assertFalse(field("won").getBoolean(level));
		assertTrue("stones hit", field("lives").getShort(level) < 3);
		Game.press(-5);
		assertEquals("fire starts the round again", 3, field("lives").getShort(level));
		Game.press(-5);
		waitForEnd();
		Game.press(-2);
		assertTrue(Game.waitForScene(c, GameCanvas.MAP));
		// Leaving a lost round gives battleResult 0, while a won round gives 2.
		assertEquals(0, c.battleResult);
	}

	/** a round won without a loss, started from the title's list of mini-games, returns to the title */
	@Test
	public void wonRoundFromTheTitle() throws Exception {
		c = Game.toTitle();
		// Six downs from the first option, then two fires, start a mini-game from the title.
		for (int i = 0; i < 6; i++) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.press(-5);
		start();
		// Set right after the round starts, a distance of 50 lets this unattended round end won.
		field("distance").setShort(level, (short) 50);
		waitForEnd();
		Game.press(-5);
		assertTrue(Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return c.sceneId == GameCanvas.TITLE && c.getScene(GameCanvas.TITLE).param == 1;
			}
		}));
		assertEquals(2, c.battleResult);
	}
}
