package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	static GameCanvas c;

	static void battle(String enemies, String type) throws Exception {
		c = Game.newGame();
		c.runScript(new String[] {"battle", enemies, type, "1"}, false);
		Game.waitForScene(c, GameCanvas.BATTLE);
		// The sleep lets the battle scene settle before stats are changed.
		Thread.sleep(1000);
	}

	static Unit member(int i) {
		return (Unit) c.party.elementAt(i);
	}

	/** fire until the battle has ended and the game has left the battle scene */
	static void fightToTheEnd() throws Exception {
		// At most 400 presses of -5. The loop stops once the game is off the battle scene and the
		// canvas is ready.
		for (int i = 0; i < 400 && (c.sceneId == GameCanvas.BATTLE || !c.isReady()); i++) {
			Game.press(-5);
		}
	}

	/** a won battle gives exp, money and a level-up that teaches a skill, then returns to the map */
	@Test
	public void victoryGivesExpMoneyAndLevels() throws Exception {
		battle("12,12", "0");
		for (int i = 0; i < 2; i++) {
			// stats[6][3] is the attack that applyAttack reads, raised so the two type-12 enemies
			// fall quickly.
			member(i).stats[6][3] = 500;
			member(i).stats[10][3] = 200;
		}
		int gold = c.gold;
		fightToTheEnd();
		assertEquals(GameCanvas.MAP, c.sceneId);
		assertEquals(1, c.battleResult);
		// This win is worth exactly 100 gold.
		assertEquals(gold + 100, c.gold);
		assertEquals(2, member(0).getStat(0, 0));
		assertEquals(2, member(1).getStat(0, 0));
		boolean learned = false;
		for (int i = 0; i < member(1).skillIds.length; i++) {
			learned |= member(1).skillIds[i] == 24;
		}
		assertTrue("a skill learned at level 2", learned);
		assertEquals("after a win the billing service is asked, and answers unpaid", 1, Bootstrap.lastRequest[0]);
	}

	/** a lost battle offers revival, which the unpaid purchase cannot give, then ends the game */
	@Test
	public void defeatEndsTheGame() throws Exception {
		battle("12,12", "1");
		for (int i = 0; i < 2; i++) {
			// With hp 1 and stats [8][3] and [12][3] at 0, the members fall to the first blows.
			member(i).stats[3][0] = 1;
			member(i).stats[8][3] = 0;
			member(i).stats[12][3] = 0;
		}
		boolean offered = false;
		for (int i = 0; i < 400 && c.sceneId == GameCanvas.BATTLE; i++) {
			offered |= c.choice == 0 && !c.isReady();
			// Every seventh press is the star key; the rest are -5.
			Game.press(i % 7 == 0 ? Canvas_KEY_STAR : -5);
		}
		assertTrue(offered);
		assertEquals(GameCanvas.TITLE, c.sceneId);
		assertEquals("game-over view", 2, c.getScene(GameCanvas.TITLE).param);
		assertEquals(0, c.battleResult);
		// Pressing -5 leaves the game-over view (param 2) for param 1.
		for (int i = 0; i < 20 && c.getScene(GameCanvas.TITLE).param != 1; i++) {
			Game.press(-5);
		}
		assertEquals("a new game starts without the old party", 0, c.party.size());
	}

	static final int Canvas_KEY_STAR = 42;

	/** a set battle cannot be fled; a skill needs its sp */
	@Test
	public void setBattleRefusesFleeAndSkillNeedsSp() throws Exception {
		battle("11", "0");
		member(0).stats[5][0] = 0;
		member(1).stats[5][0] = 0;
		Game.press(-5);
		Thread.sleep(500);
		Game.press(Canvas_KEY_POUND);
		assertFalse("无法撤退", c.isReady());
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		Game.press(-5);
		assertFalse("not enough sp", c.isReady());
		Game.press(-5);
		Game.press(-7);
		Game.press(-1);
		member(0).stats[6][3] = 500;
		member(1).stats[6][3] = 500;
		fightToTheEnd();
	}

	static final int Canvas_KEY_POUND = 35;

	/** damage is attack less defence and 1 to 3 more, never healing; hp stays between 0 and max */
	@Test
	public void attackDamageRule() throws Exception {
		Game.start();
		Unit a = new Unit(1, false), b = new Unit(11, true);
		a.stats[6][3] = 20;
		b.stats[8][3] = 5;
		int hp = b.getStat(3, 0);
		b.applyAttack(a, 1);
		// Attack 20 less defence 5 is 15, plus 1 to 3, which gives -16 to -18.
		assertTrue(b.hpChange <= -16 && b.hpChange >= -18);
		assertEquals(hp + b.hpChange, b.getStat(3, 0));
		b.stats[8][3] = 100;
		b.applyAttack(a, 1);
		// Defence above attack still deals 1 to 3 and never heals.
		assertTrue(b.hpChange < 0 && b.hpChange >= -3);
		a.stats[6][3] = 999;
		b.applyAttack(a, 1);
		// Overkill damage leaves hp at 0, not negative.
		assertEquals(0, b.getStat(3, 0));
	}

	/** levels rise by the level table and teach the skills of the skill table */
	@Test
	public void levelUpRule() throws Exception {
		Game.start();
		Unit u = new Unit(2, false);
		java.util.Vector learned = new java.util.Vector();
		assertFalse(u.collectSkills(0, learned));
		assertTrue(u.collectSkills(2, learned));
		assertEquals(2, u.getStat(0, 0));
		// Level 2 gives max hp 130, and current hp is refilled to match.
		assertEquals(130, u.getStat(2, 3));
		assertEquals(u.getStat(2, 3), u.getStat(3, 0));
		assertEquals(50, u.getStat(1, 0));
		assertTrue(learned.contains(new Integer(24)));
	}

	/** an effect at its target is drawn from the target's place: x by its draw x, y by its draw y */
	@Test
	public void effectDrawnAtTheTarget() throws Exception {
		BattleScene b = new BattleScene(Game.start());
		Unit u = new Unit(1, false);
		u.battle.setPosition(100, 150);
		u.battle.drawY = 20;
		((java.util.Vector) Game.field(BattleScene.class, "actors").get(b)).addElement(u);
		// The -28 in these bytes appears as the offset in the expected top row.
		Game.field(BattleScene.class, "effectData").set(b, new byte[] {0, 0, -8, -28, 1});
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 220);
		java.lang.reflect.Method draw = BattleScene.class.getDeclaredMethod("drawEffects", javax.microedition.lcdui.Graphics.class, int.class);
		draw.setAccessible(true);
		draw.invoke(b, img.getGraphics(), new Integer(1));
		int[] column = new int[220];
		// Column x = 93 is scanned down to its first non-white pixel.
		img.getRGB(column, 0, 1, 93, 0, 1, 220);
		int top = 0;
		while (top < 219 && (column[top] & 0xFFFFFF) == 0xFFFFFF) {
			top++;
		}
		// For a 32 px tall sprite this is 150 + 20 - 16 - 28 = 126.
		assertEquals(150 + 20 - GameData.getSprite(u.imageId).getTileHeight() / 2 - 28, top);
	}

	/** an item heals up to the maximum; a revival item raises a fallen member */
	@Test
	public void itemRules() throws Exception {
		Game.start();
		Unit u = new Unit(1, false);
		u.stats[3][0] = 100;
		u.applyGrowth(GameData.getItem(1));
		// Item 1 heals 20, so 100 becomes 120.
		assertEquals(120, u.getStat(3, 0));
		assertEquals(20, u.hpChange);
		u.stats[3][0] = 0;
		u.knockedOut = true;
		u.applyGrowth(GameData.getItem(2));
		assertFalse(u.knockedOut);
		assertEquals(60, u.getStat(3, 0));
	}
}
