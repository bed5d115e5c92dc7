package unnamed;

/**
 * An item or a skill of the game's item table, with the count the party holds.
 */
public final class FishItem {
	public int id;
	public String name;
	public String description;
	/** 0-5 items, 10-15 equipment, 20-27 skills, 30 key items */
	public int type;
	public short[] params;
	/** status effects: stat, mode, amount, turns */
	public short[] effects;
	public byte count;
	/** how many of count are equipped */
	public byte usedCount;
}
