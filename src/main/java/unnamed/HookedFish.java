package unnamed;

/**
 * The float on the water while the player fishes, with the bait it carries.
 */
public final class HookedFish {
	/** 1: floats, 2: pulled in */
	public int state = 1;
	public int ticks;
	public int x, y;
	public TileSheet sheet;
	/** bait level, and the catch chance in percent the bait adds */
	public int baitLevel;
	public int baitBonus;

	/** baits are the items 125 to 128; each adds 10 more percent */
	public HookedFish(FishingScene scene, int baitId, int baitLevel) {
		this.baitLevel = baitLevel;
		baitBonus = (baitId - 125) * 10;
		sheet = GameData.getSprite(1153);
		x = (ScreenConfig.width - sheet.getTileWidth()) / 2;
		y = (ScreenConfig.height - sheet.getTileHeight()) / 2;
	}
}
