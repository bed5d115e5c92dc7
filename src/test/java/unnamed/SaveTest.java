package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveTest {
	/** a game saved in slot 2 comes back from the title's continue as it was */
	@Test
	public void saveAndLoadFromTheTitle() throws Exception {
		final GameCanvas c = Game.newGame();
		// Party member 0 is hime and member 1 is qing.
		Unit hime = (Unit) c.party.elementAt(0), qing = (Unit) c.party.elementAt(1);
		c.map.getUnit(0).setPosition(5, 2, 1);
		hime.setEquipped(GameData.getItem(41), true);
		qing.collectSkills(3, new java.util.Vector());
		c.gold = 1234;
		GameData.addItemCount(3, 2);
		// saveRecord returns null on success and a message string when it refuses.
		assertNull(SaveManager.saveRecord(2, null));

		// The reset empties item 3, so finding 2 after loading proves the save restored it.
		Game.reset(c);
		assertEquals(0, GameData.getItem(3).count);
		// With the cursor on the first option, two fires load the game last saved, slot 2.
		Game.press(-5);
		Game.press(-5);
		Game.waitForScene(c, GameCanvas.MAP);
		GameMain p = c.map.getUnit(0);
		assertEquals(1, c.map.sceneId);
		assertEquals(5, p.tileX);
		assertEquals(2, p.tileY);
		assertEquals(1, p.facing);
		assertEquals(2, c.party.size());
		hime = (Unit) c.party.elementAt(0);
		qing = (Unit) c.party.elementAt(1);
		assertEquals(3, qing.getStat(0, 0));
		assertEquals(41, hime.equipIds[0]);
		// Item 41 adds 5 to stat 6,3, as equipRules shows.
		assertEquals(19, hime.getStat(6, 3));
		assertEquals(2, GameData.getItem(3).count);
		assertEquals(1, GameData.getItem(41).usedCount);
		assertEquals(1234, c.gold);
		assertEquals(2, SaveManager.getLastCommittedSlot());
	}

	/** an empty slot does not load; saving is refused on a tile that forbids it */
	@Test
	public void refusedLoadAndSave() throws Exception {
		GameCanvas c = Game.newGame();
		// Slot 3 holds no save, so loadRecord returns its message instead of null.
		assertEquals("\u65e0\u6548\u5b58\u6863", SaveManager.loadRecord(3, null));
		// Tile 13,6 forbids saving, so saveRecord returns a message.
		c.map.getUnit(0).setPosition(13, 6, 1);
		assertEquals("\u6b64\u4f4d\u7f6e\u6682\u4e0d\u80fd\u5b58\u6863", SaveManager.saveRecord(1, null));
	}

	/** equipping adds its stats and holds the item; another weapon takes the slot back first */
	@Test
	public void equipRules() throws Exception {
		Game.start();
		Unit u = new Unit(1, false);
		FishItem wood = GameData.getItem(41), iron = GameData.getItem(43);
		int atk = u.getStat(6, 3), woodUsed = wood.usedCount;
		u.setEquipped(wood, true);
		assertEquals(atk + 5, u.getStat(6, 3));
		// Iron takes the weapon slot from wood: the stat is base + 12, not + 17, and wood's
		// usedCount goes back to what it was.
		u.setEquipped(iron, true);
		assertEquals(atk + 12, u.getStat(6, 3));
		assertEquals(43, u.equipIds[0]);
		assertEquals(woodUsed, wood.usedCount);
		u.setEquipped(iron, false);
		assertEquals(atk, u.getStat(6, 3));
		assertEquals(0, u.equipIds[0]);
	}

	/** a healing skill heals a member by a share of its maximum */
	@Test
	public void skillUseRule() throws Exception {
		Game.start();
		Unit caster = new Unit(2, false), target = new Unit(1, false);
		target.stats[3][0] = 10;
		target.applyAction(caster, GameData.getItem(23));
		// With a maximum of 120 and a share of 30 percent, the heal is 36, so 10 becomes 46.
		assertEquals(10 + 120 * 30 / 100, target.getStat(3, 0));
	}
}
