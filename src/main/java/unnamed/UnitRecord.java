package unnamed;

/**
 * A row of the unit table: type, rank and base stats, skills and drops.
 */
public final class UnitRecord {
	/**
	 * values has 21 entries, with the stats starting at index 2. drops holds pairs.
	 */
	public String name;
	/** type id, rank, then the 19 stats */
	public short[] values;
	public short[] skillIds;
	/** drops: item id, chance in percent */
	public short[] drops;
}
