/*
 * Runs the fishing mini-game. On activation it loads this stage's fish table and tile map, builds
 * a bait menu from the bag and spawns wandering fish; after that, update advances a small state
 * machine and paint draws the map, header, fish and an overlay for the current state. Play loops
 * from bait selection (NOT_FISHING) to waiting (FISH_WAITING), then to a timed flash (FLASH) where
 * a key press decides the outcome, then to a result message (RESULT) and back to selection. The
 * timer field is shared: it counts the wait in FISH_WAITING and the reaction window in FLASH. The
 * static stageIndex must hold a valid stage row before activation, and deactivation resets it to
 * -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**钓鱼场景**/
public final class FishingScene extends GameScene
{
	/**状态:选择鱼饵*/
	private static final byte NOT_FISHING = 6;
	
	/**状态:等待鱼上钩*/
	private static final byte FISH_WAITING = 1;
	
	/**状态:收鱼*/
	private static final byte PULL_FISH = 3;
	
	/**状态:闪光点*/
	private static final byte FLASH = 4;
	
	/**状态:显示结果*/
	private static final byte RESULT = 2;
	
	/**状态:退出场景*/
	private static final byte GIVE_UP = 5;
	
	/**结果:鱼逃脱*/
	private static final int RES_FISH_GO_AWAY = 1;
		
	/**结果:钓鱼结束*/
	private static final int RES_FINISH = 2;
	
	/**结果:钓到鱼*/
	private static final int RES_CAUGHT_SUCCESS = 3;
	
	/**结果:钓鱼失败*/
	private static final int RES_CAUGHT_FAIL = 4;
	
	/**结果:收杆太早*/
	private static final int RES_HOOK_BROKEN = 5;
	
	/**结果:鱼看不起鱼饵*/
	private static final int RES_FISH_UGLY = 6;
		
	/**选择框*/
	private ItemList menu;
	
	/**地图数据*/
	private byte[] mapData;
	
	/**地图宽*/
	int mapWidth;
	
	/**地图高*/
	int mapHeight;
	
	/**地图ID*/
	private static String mapId;
	
	/**是否需要重绘地图缓存*/
	private boolean mapLoaded;
	
	/**场景位置*/
	public static int stageIndex;
	
	/**鱼数量*/
	private int fishCount;
	
	/**钓起的鱼数量*/
	private int catchCount;
	
	/**当前鱼钩*/
	private HookedFish hookedFish;
	
	/**鱼列表*/
	private Vector fish;
	
	/**鱼饵*/
	private Vector baitItems;
	
	/**对话*/
	private String message;
	
	/**是否显示*/
	private boolean showMessage;
	
	/**钓到的鱼名称*/
	private String caughtName;
	
	/**钓鱼消耗*/
	private int baitUsed;
	
	/**精灵*/
	private TileSheet indicator;
	
	/**地图ID表*/
	private int[][] mapIds;
	
	/**鱼配置表*/
	private int[][][] spawnTable;
	
	/**计时*/
	private int timer;
	
	/**延迟帧数*/
	private int delay;
	
	/**状态*/
	private byte state;
	
	/**钓鱼结果*/
	private int outcome;
	
	/**进入前的背景音乐*/
	private String savedMusic;
	
	/**
	 * Starts with no fish and stageIndex -1. The map, tables, menu and bait list stay null until
	 * setActive(true) fills them, so paint and update must not run before activation.
	 */
	public FishingScene(GameCanvas mainCanvas)
	{
		super(mainCanvas);
		fish = new Vector();
		fishCount = 0;
		catchCount = 0;
		stageIndex = -1;
		visible = true;
		message = "";
		delay = 0;
		outcome = 0;
		baitUsed = 0;
		timer = 0;
	}
	
	/**
	 * On activation it reads the data, builds the scene and starts its own music. On deactivation
	 * it drops the loaded data and resumes the music recorded on entry, or stops music if none was
	 * recorded.
	 */
	public final void setActive(boolean active)
	{
		if (active)
		{
			savedMusic = MusicPlayer.getCurrentName();
			MusicPlayer.stop();
			// The layout of fishcfg.bin is one byte row count, one int that is skipped, that many
			// map-id ints, an int stage count, then for each stage an int fish count followed by
			// nine ints per fish.
			ItemsUtil.openResource("/", "fishcfg.bin");
			DataInputStream settingsReader = ItemsUtil.input;
			try
			{
				byte rows;
				rows = settingsReader.readByte();
				settingsReader.readInt();
				mapIds = new int[rows][1];
				for (int i = 0; i < rows; i++)
				{
					mapIds[i][0] = settingsReader.readInt();
				}
				int layers = settingsReader.readInt();
				spawnTable = new int[layers][][];
				for (int layer = 0; layer < layers; layer++)
				{
					int count = settingsReader.readInt();
					spawnTable[layer] = new int[count][9];
					for (int j = 0; j < count; j++)
					{
						for (int v = 0; v < 9; v++)
						{
							spawnTable[layer][j][v] = settingsReader.readInt();
						}
					}
				}
			}
			catch (IOException ex)
			{
			}
			ItemsUtil.closeResource();
			// stageIndex selects both the map row here and the spawn row below, so it must be in
			// range for both tables.
			mapId = String.valueOf(mapIds[stageIndex][0]);
			// The map file holds an int width, an int height, one skipped byte, then width*height
			// tile bytes.
			ItemsUtil.openResource("/mapdata/", mapId + ".map");
			DataInputStream mapReader = ItemsUtil.input;
			try
			{
				mapWidth = mapReader.readInt();
				mapHeight = mapReader.readInt();
				mapReader.readByte();
				mapData = new byte[mapWidth * mapHeight];
				mapReader.readFully(mapData, 0, mapWidth * mapHeight);
			}
			catch (Exception ex)
			{
			}
			ItemsUtil.closeResource();
			System.gc();
			// Tells paint to redraw the off-screen map cache once, on its next frame.
			mapLoaded = true;
			baitItems = new Vector();
			Vector bagItems = new Vector();
			GameData.collectItems(null, bagItems);
			// Only bag entries with ids 125 to 128 and a non-zero count become bait choices; the
			// id tests exclude each other, so each entry is added at most once.
			for (int i = 0; i < bagItems.size(); i++)
			{
				if (((FishItem)bagItems.elementAt(i)).id == 125 && ((FishItem)bagItems.elementAt(i)).count != 0)
				{
					baitItems.addElement(bagItems.elementAt(i));
				}
				if (((FishItem)bagItems.elementAt(i)).id == 126 && ((FishItem)bagItems.elementAt(i)).count != 0)
				{
					baitItems.addElement(bagItems.elementAt(i));
				}
				if (((FishItem)bagItems.elementAt(i)).id == 127 && ((FishItem)bagItems.elementAt(i)).count != 0)
				{
					baitItems.addElement(bagItems.elementAt(i));
				}
				if (((FishItem)bagItems.elementAt(i)).id == 128 && ((FishItem)bagItems.elementAt(i)).count != 0)
				{
					baitItems.addElement(bagItems.elementAt(i));
				}
			}
			menu = new ItemList(this);
			menu.addItems(baitItems);
			indicator = GameData.getSprite(1152);
			// Creates one Fish per configured row of this stage; fishCount equals the vector size
			// and bounds the loops in drawFish and update.
			fishCount = spawnTable[stageIndex].length;
			catchCount = 0;
			for (int i = 0; i < fishCount; i++)
			{
				Fish newFish = new Fish(this);
				String name = GameData.getItem(spawnTable[stageIndex][i][6]).name;
				// Columns used: 0 is the sprite kind, 4 and 5 the tile position, 6 the item id
				// awarded on a catch, 7 the base catch chance, and 8 the level the bait must
				// reach.
				int kind = spawnTable[stageIndex][i][0];
				int baseMax = spawnTable[stageIndex][i][1];
				int variance = spawnTable[stageIndex][i][2];
				int difficulty = spawnTable[stageIndex][i][3];
				int catchChance = spawnTable[stageIndex][i][7];
				int tileX = spawnTable[stageIndex][i][4];
				int tileY = spawnTable[stageIndex][i][5];
				int itemId = spawnTable[stageIndex][i][6];
				int requiredLevel = spawnTable[stageIndex][i][8];
				newFish.name = name;
				newFish.kind = kind;
				newFish.catchChance = catchChance;
				newFish.tileX = tileX;
				newFish.tileY = tileY;
				newFish.itemId = itemId;
				// Tiles are 16 pixels, and the map is centred horizontally and centred vertically
				// below a 16-pixel header strip, the same offsets paint uses. Example: width 240
				// and mapWidth 11 give an offset of (240-176)/2 = 32, so tileX 3 lands at x 80.
				newFish.x = tileX * 16 + (ScreenConfig.width - newFish.scene.mapWidth * 16) / 2;
				newFish.y = tileY * 16 + (ScreenConfig.height - 16 - newFish.scene.mapHeight * 16) / 2 + 16;
				newFish.sheet = GameData.getSprite(kind + 1000);
				newFish.state = 1;
				// The starting direction is a random value from 0 to 3, which update reads as up,
				// right, down and left.
				newFish.direction = ItemsUtil.random(100) % 4;
				newFish.requiredLevel = requiredLevel;
				fish.addElement(newFish);
			}
			state = NOT_FISHING;
			MusicPlayer.play("14.mid", -1);
			canvas.runScript(new String[]
			{
				"fadein"
			}, true);
		}
		else
		{
			mapData = null;
			state = 0;
			fish.removeAllElements();
			hookedFish = null;
			// The menu exists only after a prior activation, so this branch assumes the scene was
			// activated first.
			menu.items.removeAllElements();
			stageIndex = -1;
			baitUsed = 0;
			indicator = null;
			System.gc();
			if (savedMusic != null)
			{
				MusicPlayer.play(savedMusic, -1);
			}
			else
			{
				MusicPlayer.stop();
			}
		}
	}
	
	/**
	 * Each direction owns two consecutive entries in frames, at index direction*2 plus ticks/3 mod
	 * 2, so the sprite alternates every three ticks. The +8 offsets centre the tile on the
	 * 16-pixel cell at the fish position.
	 */
	private void drawFish(Graphics g)
	{
		for (int i = 0; i < fishCount; i++)
		{
			Fish f = (Fish)fish.elementAt(i);
			f.frame = f.frames[(f.direction << 1) + (f.ticks / 3 % 2)];
			f.sheet.drawTileAt(g, f.frame, f.x - f.sheet.getTileWidth() / 2 + 8, f.y - f.sheet.getTileHeight() / 2 + 8);
		}
	}
	
	/**
	 * State 1 alternates tiles 0 and 1 every three ticks, state 2 holds tile 0, and other states
	 * draw nothing.
	 */
	private void drawHookedFish(Graphics g)
	{
		if (hookedFish != null)
		{
			switch (hookedFish.state)
			{
				case 1:
					hookedFish.sheet.drawTileAt(g, hookedFish.ticks / 3 % 2, hookedFish.x, hookedFish.y);
					break;
				case 2:
					hookedFish.sheet.drawTileAt(g, 0, hookedFish.x, hookedFish.y);
					break;
			}
		}
	}
	
	/**
	 * Draws nothing when no bait was found and leaves the no-bait message and exit to update.
	 * Otherwise it draws the background, the cached map, the header with counts, the fish and the
	 * current state's overlay, and finally hands any pending message to the canvas.
	 */
	public final void paint(Graphics g)
	{
		if (baitItems.size() == 0)
		{
			return;
		}
		int oldColor = g.getColor();
		g.setColor(1520205);
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
		g.setColor(oldColor);
		int xOffset = (ScreenConfig.width - mapWidth * 16) / 2;
		int yOffset = (ScreenConfig.height - 16 - mapHeight * 16) / 2 + 16;
		g.setColor(1520205);
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
		// 地图缓存只在进入场景后绘制一次
		if (mapLoaded)
		{
			// The flag is cleared first so that the tile render into GraphicsUtil.buffer happens
			// once per activation; later frames only copy from the buffer.
			mapLoaded = false;
			TileSheet mapSheet;
			mapSheet = GameData.getSprite(2011);
			if (mapSheet != null)
			{
				GraphicsUtil.buffer.setColor(1520205);
				GraphicsUtil.buffer.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
				GraphicsUtil.renderTiles(mapSheet, mapData, 0, 0, mapWidth, 0, 0, mapWidth, mapHeight);
			}
		}
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		GraphicsUtil.drawBuffer(g, xOffset, yOffset, xOffset, yOffset, ScreenConfig.width, ScreenConfig.height);
		GraphicsUtil.fillBox(g, 1, 1, ScreenConfig.width - 2, ScreenConfig.fontHeight, 0);
		GraphicsUtil.drawBorder(g, 0, 0, ScreenConfig.width - 2, ScreenConfig.fontHeight + 3, 0);
		g.setColor(16777215);
		String caughtText;
		caughtText = "钓起：" + catchCount;
		GraphicsUtil.drawString(g, caughtText, 4, 1, ScreenConfig.textOutline);
		String baitText;
		baitText = "所用鱼饵：" + baitUsed;
		// Right-aligns the bait label by estimating its width as character count times charWidth.
		GraphicsUtil.drawString(g, baitText, ScreenConfig.width - 8 - baitText.length() * ScreenConfig.charWidth, 1, ScreenConfig.textOutline);
		drawFish(g);
		// While delay counts down, only the map, header and fish are drawn.
		if (delay > 0)
		{
			return;
		}
		switch (state)
		{
			case FISH_WAITING:
			{
				drawHookedFish(g);
				int c = g.getColor();
				g.setColor(16777215);
				if (ScreenConfig.confirmOnLeft)
				{
					// confirmOnLeft swaps the soft-key sides. Right-side labels start 2*charWidth
					// from the edge, which leaves room for a two-character label.
					GraphicsUtil.drawString(g, "放弃", ScreenConfig.width - 2 - (ScreenConfig.charWidth << 1), ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				}
				else
				{
					GraphicsUtil.drawString(g, "放弃", 2, ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				}
				g.setColor(c);
				break;
			}
			case RESULT:
			{
				// Builds the outcome text, which is shown at the end of this method only if update
				// set showMessage when entering RESULT.
				switch (outcome)
				{
					case FishingScene.RES_CAUGHT_SUCCESS:
						message = ")恭喜你，钓到了:|(" + caughtName + ")";
						break;
					case FishingScene.RES_CAUGHT_FAIL:
						// A 0 to 99 roll picks one of four failure texts, one for each quarter of
						// the range.
						int randomVal = ItemsUtil.random(100);
						message = randomVal < 25 ?
						")鱼偷偷吃掉你的鱼饵，并大摇大摆的游走了。(钓鱼失败！" : randomVal < 50 ?
						")鱼盯了一眼鱼饵，毫无兴趣的离开了。(钓鱼失败！" : randomVal < 75 ?
						"鱼钩上只留下一些吃剩了的余料，看来鱼也要挑食的…" :
						")鱼看着你的鱼饵，欲张嘴却又犹豫了…(钓鱼失败！";
						break;
					case FishingScene.RES_FINISH:
						message = "游戏结束";
						break;
					case FishingScene.RES_HOOK_BROKEN:
						message = ")不要心急嘛，下手太快了，鱼儿都被你吓跑了。";
						break;
					case FishingScene.RES_FISH_GO_AWAY:
						message = ItemsUtil.random(100) < 50 ? ")鱼奋力反抗，摆脱鱼钩逃走了…" : "鱼巧妙的一个翻身，华丽的躲过了你的拉杆！";
						break;
					case FishingScene.RES_FISH_UGLY:
						message = ")这条鱼很嚣张，看不起你的鱼饵，唉。。。";
						break;
				}
				break;
			}
			case PULL_FISH:
			{
				drawHookedFish(g);
				int c = g.getColor();
				g.setColor(16777215);
				if (ScreenConfig.confirmOnLeft)
				{
					GraphicsUtil.drawString(g, "放下", 2, ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
					GraphicsUtil.drawString(g, "重选", ScreenConfig.width - 2 - (ScreenConfig.charWidth << 1), ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				}
				else
				{
					GraphicsUtil.drawString(g, "重选", 2, ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
					GraphicsUtil.drawString(g, "放下", ScreenConfig.width - 2 - (ScreenConfig.charWidth << 1), ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				}
				g.setColor(c);
				break;
			}
			case FLASH:
			{
				// Tiles 0 and 1 blink every four frames during the first frameRate ticks, and
				// tiles 2 and 3 during the second. These match the too-early and catch windows in
				// update; after them nothing is drawn.
				if (timer < ScreenConfig.frameRate)
				{
					indicator.drawTileAt(g, timer / 4 % 2, ScreenConfig.width / 2 - indicator.getTileWidth() / 2, ScreenConfig.height / 2 - indicator.getTileHeight() / 2);
				}
				else if (timer < (ScreenConfig.frameRate << 1))
				{
					indicator.drawTileAt(g, timer / 4 % 2 + 2, ScreenConfig.width / 2 - indicator.getTileWidth() / 2, ScreenConfig.height / 2 - indicator.getTileHeight() / 2);
				}
				break;
			}
			case NOT_FISHING:
			{
				if (baitItems.size() > 0)
				{
					menu.render(g);
				}
				int c = g.getColor();
				g.setColor(16777215);
				if (ScreenConfig.confirmOnLeft)
				{
					GraphicsUtil.drawString(g, "选择", 2, ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				    GraphicsUtil.drawString(g, "退出", ScreenConfig.width - 2 - (ScreenConfig.charWidth << 1), ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				}
				else
				{
					GraphicsUtil.drawString(g, "退出", 2, ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				    GraphicsUtil.drawString(g, "选择", ScreenConfig.width - 2 - (ScreenConfig.charWidth << 1), ScreenConfig.height - ScreenConfig.fontHeight - 2, ScreenConfig.textOutline);
				}
				g.setColor(c);
				break;
			}
		}
		// Passes the message to the canvas once and then clears it, so the dialog is not reopened
		// on later frames.
		if ((!message.equals("")) && showMessage)
		{
			canvas.showMessage(-1, -1, message, null, false);
			message = "";
			showMessage = false;
		}
	}
	
	/**
	 * Does nothing while the canvas reports busy work, and otherwise burns down delay one frame at
	 * a time. Once delay is zero it handles the give-up key while waiting, moves every fish and
	 * advances the state machine.
	 */
	public final void update()
	{
		if (canvas.busyCount > 0)
		{
			return;
		}
		if (delay > 0)
		{
			delay--;
			return;
		}
		// While waiting, key 1 or 7 abandons the cast: hookedFish moves to state 2, play returns
		// to bait selection and timer resets. Any other key keeps waiting.
		if ((hookedFish != null) && (state == FISH_WAITING))
		{
			hookedFish.ticks++;
			byte key = KeyInput.getKey();
			int result = -1;
			switch (hookedFish.state)
			{
				case 1:
					if ((key == 7) || (key == 1))
					{
						KeyInput.clear();
						hookedFish.state = 2;
						result = 2;
					}
					else
					{
						result = 1;
					}
					break;
			}
			if (result == 1)
			{
				state = FISH_WAITING;
			}
			else if (result == 2)
			{
				state = NOT_FISHING;
				timer = 0;
			}
		}
		// Fish in state 1 move 2 pixels per frame in their direction (0 up, 1 right, 2 down, 3
		// left) and have a 10% chance each frame to pick a new direction.
		for (int i = 0; i < fishCount; i++)
		{
			Fish f = (Fish)fish.elementAt(i);
			f.ticks++;
			switch (f.state)
			{
				case 1:
				{
					f.sheet = GameData.getSprite(f.kind + 1000);
					switch (f.direction)
					{
						case 0:
							f.y -= 2;
							break;
						case 1:
							f.x += 2;
							break;
						case 2:
							f.y += 2;
							break;
						case 3:
							f.x -= 2;
							break;
					}
					if (ItemsUtil.random(100) < 10)
					{
						int rand = ItemsUtil.random(100);
						// A roll below 25 gives left, 26 to 49 gives up, 51 to 74 gives right, and
						// everything else, including exactly 25 and 50, gives down.
						f.direction = rand < 25 ? 3 : rand < 50 && rand > 25 ? 0 : rand > 50 && rand < 75 ? 1 : 2;
					}
					// Each edge test pushes the fish back 2 pixels and picks a new direction that
					// is never the blocked one. With width 240 and mapWidth 11, (15-11)/2*16 = 32,
					// so the right limit is 240-32-16 = 192 and the left limit is 16+32 = 48.
					if (f.x + f.sheet.getTileWidth() >= (ScreenConfig.width) - (((ScreenConfig.width / 16 - f.scene.mapWidth) / 2) << 4) - 16)
					{
						f.x -= 2;
						int rand = ItemsUtil.random(75);
						f.direction = rand < 25 ? 3 : rand < 50 && rand > 25 ? 0 : 2;
					}
					if (f.x < 16 + (((ScreenConfig.width / 16 - f.scene.mapWidth) / 2) << 4))
					{
						f.x += 2;
						int rand = ItemsUtil.random(75);
						f.direction = rand < 25 ? 1 : rand < 50 && rand > 25 ? 0 : 2;
					}
					// The top margin adds 32 rather than the 16 used on the left, one tile more.
					if (f.y < 32 + (((ScreenConfig.height / 16 - f.scene.mapHeight) / 2) << 4))
					{
						f.y += 2;
						int rand = ItemsUtil.random(75);
						f.direction = rand < 25 ? 3 : rand < 50 && rand > 25 ? 1 : 2;
					}
					if (f.y + f.sheet.getTileHeight() >= (ScreenConfig.height) - 16 - (((ScreenConfig.height / 16 - f.scene.mapHeight) / 2) << 4))
					{
						f.y -= 2;
						int rand = ItemsUtil.random(75);
						f.direction = rand < 25 ? 3 : rand < 50 && rand > 25 ? 0 : 1;
					}
					break;
				}
			}
		}
		switch (state)
		{
			case FISH_WAITING:
			{
				// The threshold of frameRate times randomRange(6,12) is re-rolled every frame, so
				// the wait ends on the first frame whose counter exceeds that frame's roll; timer
				// then restarts for the flash window.
				if (timer++ > ScreenConfig.frameRate * ItemsUtil.randomRange(6, 12))
				{
					timer = 0;
					state = FLASH;
					return;
				}
				break;
			}
			case RESULT:
			{
				// Holds RESULT until canvas.isReady; RES_FINISH then exits the scene, and every
				// other outcome returns to bait selection.
				if (!canvas.isReady())
				{
					return;
				}
				if (outcome == RES_CAUGHT_SUCCESS)
				{
					state = NOT_FISHING;
					return;
				}
				else if (outcome == RES_FISH_GO_AWAY)
				{
					state = NOT_FISHING;
					return;
				}
				else if (outcome == RES_CAUGHT_FAIL)
				{
					state = NOT_FISHING;
					return;
				}
				else if (outcome == RES_HOOK_BROKEN)
				{
					state = NOT_FISHING;
					return;
				}
				else if (outcome == RES_FISH_UGLY)
				{
					state = NOT_FISHING;
					return;
				}
				if (outcome == RES_FINISH)
				{
					state = GIVE_UP;
					return;
				}
				break;
			}
			case PULL_FISH:
			{
				if (hookedFish == null)
				{
					state = GIVE_UP;
					return;
				}
				break;
			}
			case FLASH:
			{
				// timer counts frames since the flash began.
				timer++;
				byte key = KeyInput.getKey();
				// Keys 0 and 6 pull the rod. Any other key resolves the cast only once timer
				// passes twice frameRate, and then as a failure.
				if (key != 0 && key != 6)
				{
					if (timer > (ScreenConfig.frameRate << 1))
					{
						timer = 0;
						state = RESULT;
						outcome = RES_CAUGHT_FAIL;
						showMessage = true;
						return;
					}
				}
				else
				{
					// A pull within the first frameRate frames is too early. With frameRate 15, a
					// pull at timer 1 to 15 breaks the hook, 16 to 30 tries a catch, and a later
					// pull only clears input.
					if (timer <= ScreenConfig.frameRate)
					{
						timer = 0;
						outcome = RES_HOOK_BROKEN;
						state = RESULT;
						showMessage = true;
					}
					else if (timer > ScreenConfig.frameRate && timer <= (ScreenConfig.frameRate << 1))
					{
						timer = 0;
						// A random fish from the pond is the candidate. It bites only if its
						// requiredLevel is at most the bait's level, and then it is caught when
						// catchChance plus the bait bonus exceeds randomRange(0, 100); for
						// example, 40 plus 10 succeeds when the roll is below 50.
						int randomFish = ItemsUtil.randomRange(0, fish.size());
						Fish f = (Fish)fish.elementAt(randomFish);
						if (f.requiredLevel <= hookedFish.baitLevel)
						{
							int caughtChance = f.catchChance + hookedFish.baitBonus;
							if (caughtChance > ItemsUtil.randomRange(0, 100))
							{
								state = RESULT;
								outcome = RES_CAUGHT_SUCCESS;
								caughtName = f.name;
								showMessage = true;
								catchCount++;
								// A catch adds one of the fish's items to the inventory and raises
								// the header count.
								GameData.addItemCount(f.itemId, 1);
								return;
							}
							else
							{
								state = RESULT;
								outcome = RES_FISH_GO_AWAY;
								showMessage = true;
								return;
							}
						}
						else
						{
							state = RESULT;
							outcome = RES_FISH_UGLY;
							showMessage = true;
							return;
						}
					}
					KeyInput.clear();
				}
				break;
			}
			case GIVE_UP:
			{
				// Returns to the map scene; switchScene is called on every update while the scene
				// stays in this state.
				canvas.switchScene(GameCanvas.MAP, 0);
				break;
			}
			case NOT_FISHING:
			{
				// 处理鱼饵选择框的按键
				Object chosenItem = null;
				byte key = KeyInput.getKey();
				switch (key)
				{
					case 0:
					case 6:
						KeyInput.clear();
						// A bait is chosen only when the menu is non-empty and the highlighted
						// bait still has stock; entries whose count reaches zero stay listed but
						// cannot be picked.
						if (menu.items.size() != 0 && ((FishItem)menu.items.elementAt(menu.selected)).count > 0)
						{
							chosenItem = menu.items.elementAt(menu.selected);
						}
						break;
					case 1:
					case 7:
						KeyInput.clear();
						// Keys 1 and 7 leave for the map straight from the menu.
						menu.owner.canvas.switchScene(GameCanvas.MAP, 0);
						break;
					case 2:
						KeyInput.clear();
						// Keys 2 and 3 move the highlight, wrapping around over menu.count
						// entries.
						menu.selected--;
						if (menu.selected < 0)
						{
							menu.selected = menu.count - 1;
						}
						break;
					case 3:
						KeyInput.clear();
						menu.selected++;
						if (menu.selected == menu.count)
						{
							menu.selected = 0;
						}
						break;
				}
				// With bait available, one unit is used, a HookedFish is made from the item id and
				// its last parameter, and waiting begins. With no bait at all, the scene shows an
				// explanation and exits.
				if (baitItems.size() > 0)
				{
					if (chosenItem != null)
					{
						FishItem item = (FishItem)chosenItem;
						item.count--;
						hookedFish = new HookedFish(this, item.id, item.params[item.params.length - 1]);
						baitUsed++;
						state = FISH_WAITING;
						return;
					}
				}
				else
				{
					canvas.showMessage(-1, -1, ")道具中没有鱼饵，无法进行此游戏，您可以直接在购买菜单中购买(鱼饵大餐。", null, false);
					state = GIVE_UP;
					return;
				}
				break;
			}
		}
	}
}
