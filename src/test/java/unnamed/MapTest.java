package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
	static GameCanvas c;

	@BeforeClass
	public static void toMap() throws Exception {
		c = Game.newGame();
	}

	/** a new game leads to map 1 with the party, and the arrow keys walk the player */
	@Test
	public void newGameWalksOnTheMap() throws Exception {
		// A new game starts on map 1 with a party of two.
		assertEquals(1, c.map.sceneId);
		assertEquals(2, c.party.size());
		final GameMain p = c.map.getUnit(0);
		final int x = p.posX;
		// The key is held, not pressed, so the player keeps walking until its tile changes and the
		// step is over.
		KeyInput.keyEvent(true, -4);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return p.tileX != x && !p.busy;
			}
		});
		KeyInput.keyEvent(false, -4);
		assertTrue(p.tileX > x);
	}

	/** a step into a wall is not taken; a step into an actor runs the actor's event */
	@Test
	public void wallsAndActorsBlock() throws Exception {
		// At 1,1 the step is refused: the actor does not become busy and posY stays 1.
		GameMain a = new GameMain(1, 1, 0, 1001, new AutoWalker(c));
		a.setStep((byte) 1);
		assertFalse(a.busy);
		assertEquals(1, a.posY);

		int talker = c.map.actorAt(10, 8, null);
		// Standing at 9,8 facing direction 1 puts the talker found at 10,8 in the way. The step is
		// not taken and its event opens a message.
		a.setPosition(9, 8, 1);
		a.dir = 1;
		a.setStep((byte) 1);
		assertEquals(9, a.posX);
		assertTrue("the talker's message", Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !c.isReady();
			}
		}));
		assertEquals(3, c.map.getUnit(talker).facing);
		// The two fires close the talker's message so that later tests find the game ready.
		Game.press(-5);
		Game.press(-5);
	}

	/** a wandering actor never leaves the tiles within its distance */
	@Test
	public void patrolStaysInRange() {
		GameMain a = new GameMain(5, 5, 2, 1002, new RandomPatrol(c));
		a.distance = 1;
		// Over 3000 updates with distance 1, the actor must stay within 4..6 on both axes.
		for (int i = 0; i < 3000; i++) {
			a.update();
			assertTrue(Math.abs(a.posX - 5) <= 1 && Math.abs(a.posY - 5) <= 1);
		}
	}

	/** a script moves its actor, waits, sets its place and ends with over */
	@Test
	public void scriptCommandsRun() {
		GameMain a = new GameMain(2, 3, 1, 1003, new CommandRunner(c));
		// From 2,3: xmove 2 gives x 4, ymove 1 gives y 4, setx 6 gives x 6, so the actor ends at
		// 6,4 facing 0.
		String[] cmds = {"xmove 2", "wait 3", "ymove 1", "setx 6", "turn 0", "over"};
		a.script = new ObjectList(cmds.length);
		for (int i = 0; i < cmds.length; i++) {
			a.script.add(Constants.split(cmds[i], ' '));
		}
		a.endState = 4;
		for (int i = 0; i < 200 && !a.finished; i++) {
			a.update();
		}
		assertTrue(a.finished);
		assertEquals(6, a.posX);
		assertEquals(4, a.posY);
		assertEquals(0, a.facing);
	}

	/** event conditions: comparisons bind before & and |, ! negates, brackets group; flags, items and money are read */
	@Test
	public void eventConditions() {
		ExpressionParser p = c.map.parser;
		assertTrue(p.evaluate("3>2&!0"));
		assertFalse(p.evaluate("1=2|2>1&1<0"));
		assertFalse(p.evaluate("(1|0)&0"));
		assertTrue(p.evaluate("!(2<1)"));
		// Flag 5 and the gold stay set for any test that runs later.
		GameData.flags[5] = true;
		assertTrue(p.evaluate("f5&!f6"));
		// This compares against whatever count item 1 has now.
		assertTrue(p.evaluate("i1=" + GameData.getItem(1).count));
		c.gold = 300;
		assertTrue(p.evaluate("g>299"));
	}
}
