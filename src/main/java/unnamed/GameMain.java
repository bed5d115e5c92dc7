package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map: the player or an NPC. It stands on a tile, walks tile by tile at
 * moveSpeed pixels a frame and is moved by its behaviour. The statics hold the map's state
 * that the behaviours read.
 */
public final class GameMain {
	/** tile offsets of the directions up, right, down, left */
	static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};

	/** the map */
	public static MapScene map;
	/** scripts have paused the map */
	public static int pauseDepth;
	/** the mode of the map (4: a field, where the home jump works) */
	public static int sceneMode;
	public static boolean canHide, hidden;
	/** the player's own sprite, while hidden */
	public static int playerSprite;
	/** at home after the home jump; where the jump came from */
	public static boolean transitioning, pendingExit;
	public static int returnScene, returnX, returnY;

	/** the tile the actor moves to, and the tile it stands on */
	public short posX, posY, tileX, tileY;
	/** walking direction (4: none) and the direction it faces */
	public byte dir, facing;
	/** tiles to walk, or frames to wait, before the behaviour chooses again */
	public byte steps;
	/**
	 * A step lasts tileSize / moveSpeed frames, rounded up: 16 pixel tiles at 2 take 8 frames.
	 */
	public int moveSpeed = 2, turnSpeed = 4;
	public AutoBehavior behavior;
	public int spriteId, nextSprite;
	/** the event run when the player bumps into the actor */
	public String[][] event;
	public boolean dirty;
	/** a step is under way, and how far in pixels */
	public boolean busy;
	private int offset;
	/** animation: 0 stands, 1 walks, 2 acts */
	private byte anim;
	private int animTick;

	// the player's walking
	public byte step, savedDir = -1, cooldown;
	public boolean walking, idle = true, reversing;
	// wandering
	public boolean moving;
	public int distance, targetX, targetY;
	// scripts
	public ObjectList script;
	public boolean finished, autoMode = true, free;
	public byte endState;

	public GameMain(int x, int y, int dir, int spriteId, AutoBehavior behavior) {
		this.spriteId = spriteId;
		setPosition(x, y, dir);
		targetX = x;
		targetY = y;
		this.behavior = behavior;
	}

	public static void setup() {
		pauseDepth = 0;
		hidden = transitioning = pendingExit = false;
		playerSprite = 1001;
	}

	/** puts the actor on a tile, facing dir */
	public final void setPosition(int x, int y, int dir) {
		// posX equal to tileX and posY equal to tileY means at rest.
		posX = tileX = (short) x;
		posY = tileY = (short) y;
		busy = false;
		offset = 0;
		setDir((byte) dir);
	}

	public final void setDir(byte d) {
		// Direction 4 (none) keeps the facing.
		if (d < 4) {
			facing = d;
		}
	}

	public final void setState(byte s) {
		anim = s;
	}

	public final void playMove(byte d) {
		setDir(d);
		anim = 2;
		animTick = 0;
	}

	/** 1: step to the next tile in dir, or tell the behaviour what blocks it; 0: stop */
	public final void setStep(byte s) {
		step = s;
		if (s == 0) {
			if (!busy) {
				setState((byte) 0);
			}
			return;
		}
		// Uses dir, not facing; dir must be 0 to 3 here.
		int nx = posX + DX[dir], ny = posY + DY[dir];
		int who = map.actorAt(nx, ny, this);
		// free walks through walls and actors; a negative actorAt means nobody there.
		if (free || map.isFree(nx, ny) && who < 0) {
			posX = (short) nx;
			posY = (short) ny;
			busy = true;
			offset = 0;
			setState((byte) 1);
		} else if (behavior.tryAutoTurn(this, who)) {
			setStep((byte) 1);
		}
	}

	public final void update() {
		if (cooldown > 0) {
			cooldown--;
		}
		if (nextSprite != 0) {
			spriteId = nextSprite;
			nextSprite = 0;
		}
		animTick++;
		// The cooldown, sprite change and animation above run even while the behaviour holds the
		// actor.
		if (!behavior.canRun(this, pauseDepth)) {
			return;
		}
		if (busy) {
			offset += moveSpeed;
			// Any pixels past the tile are dropped, and the actor stands on the new tile before
			// checkArrival.
			if (offset >= map.tileSize) {
				offset = 0;
				busy = false;
				tileX = posX;
				tileY = posY;
				behavior.checkArrival(this);
			}
			return;
		}
		behavior.tick(this);
	}

	/** pixel position on the map */
	public final int pixelX() {
		// posX - tileX is -1, 0 or 1 in a step: tile 3 moving right, with 16 pixel tiles and
		// offset 6, is at 54.
		return tileX * map.tileSize + (posX - tileX) * offset;
	}

	public final int pixelY() {
		return tileY * map.tileSize + (posY - tileY) * offset;
	}

	/** sprite sheet: a row per facing, walking frames 0-1, acting frame 2 */
	public final void paint(Graphics g, int camX, int camY) {
		TileSheet ts = GameData.getSprite(spriteId);
		if (ts == null) {
			return;
		}
		// Walking alternates every turnSpeed frames: at 4, ticks 0-3 show frame 0 and 4-7 frame 1.
		int frame = anim == 2 ? 2 : (anim == 1 ? animTick / turnSpeed % 2 : 0);
		// The acting frame ends in paint, so it ends only while the actor is drawn.
		if (anim == 2 && animTick > turnSpeed * 2) {
			anim = 0;
		}
		// Centred across the tile, feet on its bottom edge.
		ts.drawTileAt(g, facing * ts.getColumns() + frame, pixelX() - camX + (map.tileSize - ts.getTileWidth()) / 2,
			pixelY() - camY + map.tileSize - ts.getTileHeight());
	}

	/** recentres the map's view on the player */
	public static void refresh() {
		map.follow();
	}

	/** kind 1: opens the party menu */
	public static void doAction(int kind, int arg) {
		if (kind == 1) {
			map.canvas.switchScene(GameCanvas.PARTY, arg);
		}
	}

	/** runs the event on the tile, if it has one; true if it did */
	public static boolean runTileEvent(int x, int y) {
		String[][] ev = map.eventAt(x, y);
		return ev != null && triggerEvent(ev, false);
	}

	/** a step ended on a tile with no event: counts it and may meet enemies */
	public static void countStep() {
		map.canvas.stepCount++;
		map.checkEncounter();
	}

	/** the player bumped into actor i from direction dir: it turns to the player and runs its event */
	public static void bumpActor(int i, int dir) {
		GameMain a = map.getUnit(i);
		a.setDir((byte) dir);
		triggerEvent(a.event, true);
	}

	/** queues the commands of an event whose condition holds; true if it did */
	public static boolean triggerEvent(String[][] ev, boolean bumped) {
		if (ev == null) {
			return false;
		}
		StringBuffer cond = new StringBuffer();
		// The condition words are joined without spaces; an empty one always holds.
		for (int i = 1; i < ev[0].length; i++) {
			cond.append(ev[0][i]);
		}
		if (cond.length() > 0 && !map.parser.evaluate(cond.toString())) {
			return false;
		}
		map.canvas.eventCount++;
		for (int i = 1; i < ev.length; i++) {
			// Appended behind the commands already waiting.
			map.canvas.runScript(ev[i], false);
		}
		return true;
	}

	/** remembers the map and the tile the home jump leaves from: the tile the player stands on */
	public static void recordStep(int scene, int x, int y, int dir, int standX, int standY) {
		returnScene = scene;
		returnX = standX;
		returnY = standY;
	}

	/**
	 * The order here must match load.
	 */
	public static void save(DataOutputStream out) throws IOException {
		out.writeBoolean(hidden);
		out.writeInt(playerSprite);
		out.writeBoolean(transitioning);
		out.writeInt(returnScene);
		out.writeInt(returnX);
		out.writeInt(returnY);
	}

	public static void load(DataInputStream in) throws IOException {
		hidden = in.readBoolean();
		playerSprite = in.readInt();
		transitioning = in.readBoolean();
		returnScene = in.readInt();
		returnX = in.readInt();
		returnY = in.readInt();
	}
}
