package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map the game is played on (scene 4): tiles from /mapdata/N.map (width, height, mode, a
 * byte a tile) drawn with its tileset; what stands on it comes from /mapdata/N.txt, a line each:
 * tileset=, walls= (tiles that block), music=, hide=1, save=1, blocked= (x,y pairs where saving
 * is not allowed), encounter=rate,enemy types..., event=x,y,event,
 * npc=x,y,direction,sprite,behaviour (0 stands, 1 wanders, 2 follows its script),distance,event,
 * and script=commands;... for the npc before it.
 */
public final class MapScene extends GameScene {
	public int sceneId = -1;
	public int tilesetId;
	public int tileSize = 16;
	public int mapWidth, mapHeight;
	private byte[] tiles;
	private boolean[] walls = new boolean[256];
	public boolean saveAllowed;
	public int[] blockedTiles = new int[0];
	public int scrollX, scrollY;
	private Vector actors = new Vector();
	private Vector events = new Vector();
	private int[] encounters;
	private String music;
	public ExpressionParser parser;
	private int entryScene = -1, entryX, entryY, entryDir;

	public MapScene(GameCanvas canvas) {
		super(canvas);
		GameMain.map = this;
		parser = new ExpressionParser(canvas);
	}

	/** the map and tile the scene opens on next */
	public final void setEntry(int scene, int x, int y, int dir) {
		entryScene = scene;
		entryX = x;
		entryY = y;
		entryDir = dir;
	}

	public final void setActive(boolean active) {
		if (!active) {
			return;
		}
		if (entryScene >= 0) {
			load(entryScene);
			// The player is always inserted at index 0; follow, update and paint all treat
			// getUnit(0) as the player. While hidden, the player uses a fixed sprite.
			GameMain player = new GameMain(entryX, entryY, entryDir, GameMain.hidden ? 1049 : GameMain.playerSprite, new AutoWalker(canvas));
			actors.insertElementAt(player, 0);
			// Clearing entryScene means the next activation, such as returning from a battle,
			// keeps the actors and their positions instead of reloading.
			entryScene = -1;
			// NPCs get onEnter only on a fresh load, from last to index 1. The player's onEnter
			// runs on every activation.
			for (int i = actors.size() - 1; i > 0; i--) {
				getUnit(i).behavior.onEnter(getUnit(i));
			}
		}
		getUnit(0).behavior.onEnter(getUnit(0));
		MusicPlayer.play(music, -1);
	}

	private void load(int id) {
		ItemsUtil.openResource("/mapdata/", id + ".map");
		DataInputStream in = ItemsUtil.input;
		try {
			mapWidth = in.readInt();
			mapHeight = in.readInt();
			// The .map layout is read in this order: int width, int height, a mode byte, then
			// width*height tile bytes.
			GameMain.sceneMode = in.readByte();
			tiles = new byte[mapWidth * mapHeight];
			in.readFully(tiles);
		} catch (Exception ex) {
			throw new RuntimeException("map " + id);
		}
		ItemsUtil.closeResource();
		sceneId = id;
		// Per-map state is reset before parsing. music is not reset, so a map without a music=
		// line keeps the previous map's music.
		actors.removeAllElements();
		events.removeAllElements();
		walls = new boolean[256];
		encounters = null;
		saveAllowed = GameMain.canHide = false;
		blockedTiles = new int[0];
		String[] ls = Constants.lines("/mapdata/" + id + ".txt");
		for (int i = 0; i < ls.length; i++) {
			int eq = ls[i].indexOf('=');
			if (eq < 0) {
				continue;
			}
			String k = ls[i].substring(0, eq), v = ls[i].substring(eq + 1);
			if (k.equals("tileset")) {
				tilesetId = Integer.parseInt(v);
				tileSize = GameData.getSprite(tilesetId).getTileWidth();
			} else if (k.equals("walls")) {
				int[] w = Constants.ints(v);
				for (int j = 0; j < w.length; j++) {
					// Wall ids index a 256-entry table; an id outside 0..255 throws.
					walls[w[j]] = true;
				}
			} else if (k.equals("music")) {
				music = v;
			} else if (k.equals("hide")) {
				GameMain.canHide = v.equals("1");
			} else if (k.equals("save")) {
				saveAllowed = v.equals("1");
			} else if (k.equals("blocked")) {
				blockedTiles = Constants.ints(v);
			} else if (k.equals("encounter")) {
				encounters = Constants.ints(v);
			} else if (k.equals("event")) {
				events.addElement(Constants.ints(v));
			} else if (k.equals("npc")) {
				int[] n = Constants.ints(v);
				// Behaviour 1 wanders and 2 runs its script; any other value stands still.
				AutoBehavior b = n[4] == 1 ? new RandomPatrol(canvas) : (n[4] == 2 ? new CommandRunner(canvas) : new AutoBehavior(canvas));
				GameMain a = new GameMain(n[0], n[1], n[2], n[3], b);
				a.distance = n[5];
				a.event = GameData.getEvent(n[6]);
				actors.addElement(a);
			} else if (k.equals("script")) {
				// A script= line applies to the npc line above it. Without an earlier npc,
				// lastElement throws.
				GameMain a = (GameMain) actors.lastElement();
				String[] cmds = Constants.split(v, ';');
				a.script = new ObjectList(cmds.length);
				for (int j = 0; j < cmds.length; j++) {
					a.script.add(Constants.split(cmds[j].trim(), ' '));
				}
			}
		}
	}

	public final GameMain getUnit(int i) {
		return (GameMain) actors.elementAt(i);
	}

	/** the index of the actor on or stepping onto the tile, other than self; -1: none */
	public final int actorAt(int x, int y, GameMain self) {
		for (int i = 0; i < actors.size(); i++) {
			GameMain a = getUnit(i);
			// An actor occupies both the tile it is on (pos) and the tile it is stepping to
			// (tile), so two actors cannot claim the same target. Free actors never block.
			if (a != self && !a.free && (a.posX == x && a.posY == y || a.tileX == x && a.tileY == y)) {
				return i;
			}
		}
		return -1;
	}

	/** on the map and not a wall */
	public final boolean isFree(int x, int y) {
		// Masking with 0xFF keeps tile bytes above 127 from becoming negative indices.
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && !walls[tiles[y * mapWidth + x] & 0xFF];
	}

	public final String[][] eventAt(int x, int y) {
		for (int i = 0; i < events.size(); i++) {
			int[] e = (int[]) events.elementAt(i);
			if (e[0] == x && e[1] == y) {
				return GameData.getEvent(e[2]);
			}
		}
		return null;
	}

	/** after a step: a random battle with one or two enemies, at the map's rate in percent, unless the player is hidden */
	public final void checkEncounter() {
		if (encounters != null && !GameMain.hidden && ItemsUtil.random(100) < encounters[0]) {
			// encounters[0] is the rate and the rest are enemy types, so at least one type must
			// follow the rate.
			String type = String.valueOf(encounters[1 + ItemsUtil.random(encounters.length - 1)]);
			// Half the time there is one enemy, otherwise two of the same type. The battle is
			// random (1) and losing ends the game (1).
			exec(new String[] {"battle", ItemsUtil.random(2) == 0 ? type : type + "," + type, "1", "1"});
		}
	}

	/** the view follows the player, the map centred where it is smaller than the screen */
	public final void follow() {
		GameMain p = getUnit(0);
		// The view centres on the middle of the player's tile. For example, pixelX 200 with 16 px
		// tiles gives 200 + 8 - 88 = 120 before clamping.
		scrollX = view(p.pixelX() + tileSize / 2 - ScreenConfig.width / 2, mapWidth * tileSize, ScreenConfig.width);
		scrollY = view(p.pixelY() + tileSize / 2 - ScreenConfig.height / 2, mapHeight * tileSize, ScreenConfig.height);
	}

	private static int view(int v, int size, int screen) {
		// A map narrower than the screen gets a negative scroll, which centres it. For example,
		// 160 px on 176 gives -8. Otherwise the scroll is clamped to 0..size-screen.
		return size <= screen ? (size - screen) / 2 : Math.max(0, Math.min(v, size - screen));
	}

	/** the map's commands: scene id x y direction, and the battles and games started from the map */
	public final void exec(String[] c) {
		String op = c[0];
		if (op.equals("scene")) {
			setEntry(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
			canvas.switchScene(GameCanvas.MAP, 0);
		} else if (op.equals("battle")) {
			// battle enemy types (comma separated), type (1 random, 0 set), mode (1: losing ends the game)
			BattleScene b = (BattleScene) canvas.getScene(GameCanvas.BATTLE);
			for (int i = 0; i < canvas.party.size(); i++) {
				// Party members are added before the enemies.
				b.addUnit((Unit) canvas.party.elementAt(i));
			}
			int[] types = Constants.ints(c[1]);
			for (int i = 0; i < types.length; i++) {
				b.addUnit(new Unit(types[i], true));
			}
			canvas.battleType = Integer.parseInt(c[2]);
			canvas.gameMode = Integer.parseInt(c[3]);
			canvas.battleCount++;
			b.mapId = String.valueOf(sceneId);
			canvas.switchScene(GameCanvas.BATTLE, 0);
		} else if (op.equals("fish")) {
			FishingScene.stageIndex = Integer.parseInt(c[1]);
			canvas.switchScene(GameCanvas.FISHING, 0);
		} else if (op.equals("mini")) {
			canvas.switchScene(GameCanvas.MINI, Integer.parseInt(c[1]));
		}
	}

	public final void update() {
		for (int i = 0; i < actors.size(); i++) {
			// The player moves only while the canvas is ready; the other actors keep updating.
			if (i > 0 || canvas.isReady()) {
				getUnit(i).update();
			}
		}
		follow();
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
		TileSheet ts = GameData.getSprite(tilesetId);
		// The scroll is negative on centred maps, so the first row and column are clamped to 0.
		int c0 = Math.max(0, scrollX / tileSize), r0 = Math.max(0, scrollY / tileSize);
		for (int r = r0; r < mapHeight && r * tileSize - scrollY < ScreenConfig.height; r++) {
			for (int c = c0; c < mapWidth && c * tileSize - scrollX < ScreenConfig.width; c++) {
				ts.drawTileAt(g, tiles[r * mapWidth + c] & 0xFF, c * tileSize - scrollX, r * tileSize - scrollY);
			}
		}
		// Actors are drawn row by row of posY, so lower actors overlap higher ones. An actor whose
		// posY is outside the map is never drawn.
		for (int row = 0; row < mapHeight; row++) {
			for (int i = 0; i < actors.size(); i++) {
				GameMain a = getUnit(i);
				if (a.posY == row) {
					a.paint(g, scrollX, scrollY);
				}
			}
		}
	}
}
