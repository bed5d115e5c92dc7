package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class FishingTest {
	static GameCanvas c;
	static FishingScene f;

	static Field field(String name) throws Exception {
		return Game.field(FishingScene.class, name);
	}

	/** with the best bait only, which every fish bites */
	static void toPond() throws Exception {
		c = Game.newGame();
		// Adding -99 clears baits 125 and 126 whatever their count, leaving only 128.
		GameData.addItemCount(125, -99);
		GameData.addItemCount(126, -99);
		GameData.addItemCount(128, 20);
		c.runScript(new String[] {"fish", "0"}, false);
		Game.waitForScene(c, GameCanvas.FISHING);
		f = (FishingScene) c.getScene(GameCanvas.FISHING);
		Thread.sleep(300);
	}

	/** waits for the flash after casting with the chosen bait */
	static void castAndWaitForFlash() throws Exception {
		Game.press(-5);
		// A large timer value makes the flash state 4 come without the usual wait.
		field("timer").setInt(f, 10000);
		Game.waitForState(f, 4);
	}

	/** waits for the message of the outcome, then closes it */
	static boolean messageShownThenClosed() throws Exception {
		boolean shown = Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !c.isReady();
			}
		});
		Game.closeMessages(c);
		return shown;
	}

	/** striking in the second second of the flash catches a fish that likes the bait; it goes to the bag */
	@Test
	public void catchGoesToTheBag() throws Exception {
		toPond();
		int caught = GameData.getItem(130).count + GameData.getItem(131).count;
		// A strike can still fail, so up to 10 casts are made.
		for (int i = 0; i < 10 && GameData.getItem(130).count + GameData.getItem(131).count == caught; i++) {
			castAndWaitForFlash();
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					try {
						// Past frameRate + 2 frames (17 at 15 fps) the flash is in its second
						// second.
						return field("timer").getInt(f) > ScreenConfig.frameRate + 2;
					} catch (Exception ex) {
						return false;
					}
				}
			});
			Game.press(-5);
			messageShownThenClosed();
		}
		assertTrue("a fish in the bag", GameData.getItem(130).count + GameData.getItem(131).count > caught);
	}

	/** no strike during the flash loses the bait with a message; leaving returns to the map */
	@Test
	public void missAndLeave() throws Exception {
		toPond();
		int bait = GameData.getItem(128).count;
		castAndWaitForFlash();
		assertTrue(messageShownThenClosed());
		// A miss uses exactly one bait.
		assertEquals(bait - 1, GameData.getItem(128).count);
		for (int i = 0; i < 10 && c.sceneId != GameCanvas.MAP; i++) {
			// Up to 10 presses of -7 to leave the pond.
			Game.press(-7);
		}
		assertEquals(GameCanvas.MAP, c.sceneId);
	}

	/** a second batch of bait is listed after the first */
	@Test
	public void baitListTakesAnotherBatch() throws Exception {
		Game.start();
		ItemList list = new ItemList(null);
		java.util.Vector bait = new java.util.Vector();
		bait.addElement(GameData.getItem(125));
		list.addItems(bait);
		list.addItems(bait);
		// The same bait added twice gives two rows.
		assertEquals(2, list.count);
	}

	/** without bait the pond says so and sends the player back */
	@Test
	public void noBait() throws Exception {
		c = Game.newGame();
		GameData.addItemCount(125, -99);
		GameData.addItemCount(126, -99);
		c.runScript(new String[] {"fish", "0"}, false);
		assertTrue(Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !c.isReady();
			}
		}));
		Game.closeMessages(c);
		assertTrue(Game.waitForScene(c, GameCanvas.MAP));
		assertFalse(GameData.hasItem(125));
	}
}
