package unnamed;

/**
 * A fish swimming in the fishing pond; FishingScene moves and draws it.
 */
public final class Fish {
	/**
	 * Fixed at construction, so a fish stays tied to the scene that made it.
	 */
	public final FishingScene scene;
	public String name;
	/** sprite: sheet 1000 + kind */
	public int kind;
	public int catchChance;
	public int tileX, tileY;
	/** the item a catch puts into the bag */
	public int itemId;
	public int x, y;
	public TileSheet sheet;
	/** 1: swims */
	public int state;
	public int direction;
	/** lowest bait level it bites */
	public int requiredLevel;
	public int frame;
	/** sheet frames: two per direction up, right, down, left */
	public byte[] frames = {0, 1, 2, 3, 4, 5, 6, 7};
	public int ticks;

	public Fish(FishingScene scene) {
		this.scene = scene;
	}
}
