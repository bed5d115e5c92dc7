package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's controller: holds the scenes and switches between them, runs the event scripts,
 * shows the message box, and keeps the party, the money and the log.
 */
public final class GameCanvas {
	/** scene ids */
	public static final int TITLE = 0, BATTLE = 1, PARTY = 2, FISHING = 3, MAP = 4, MINI = 5;

	public GameCanvas2 app;
	private GameScene[] scenes;
	public int sceneId = -1;
	/** the map */
	public MapScene map;

	public Vector party = new Vector();
	public Vector reserveUnits = new Vector();
	public int gold;
	public String playerName = "";
	public int chapter;
	public byte leader;
	public Vector logEntries = new Vector();
	/** where a loaded game puts the player: map, x, y, direction */
	public int entryScene, entryX, entryY, entryDir;
	public int stepCount, turnCount, battleCount, eventCount;
	public int scrollX;
	public boolean restored;
	public boolean keyItemUsed;
	public Hashtable properties = new Hashtable();

	/** battle: 1 random (may flee), 0 set; gameMode 1: losing ends the game */
	public int battleType, gameMode;
	/** how the last battle or mini-game ended: 0 lost or fled, 1 won, 2 won without loss */
	public int battleResult;
	/** battles and mini-games under way; the script waits for them */
	public int sceneLevel;
	public int busyCount;

	/** commands waiting to run */
	private Vector queue = new Vector();
	private int waitTimer;
	private int fadeTimer;

	private String message;
	private String[] options;
	private int messageFace, messagePos, messagePage, messageLines, messageTimer;
	private boolean messageBrief;
	/** the option chosen in the last question */
	public int choice;

	/** the picture shown over the scene: 0 none, 2 shown, 1 to be closed */
	public int imageState;
	private int imageId, imageX, imageY;
	private boolean imageBlack;

	/** the last purchase: finished, and paid */
	private boolean eventDone = true;
	public boolean eventSucceeded;

	public GameCanvas(GameCanvas2 app) {
		this.app = app;
		// Hashtable.put rejects a null value, so the key is only stored when the property is
		// present.
		String qq = app.readAppProperty("qqid");
		if (qq != null) {
			properties.put("qqid", qq);
		}
		map = new MapScene(this);
		// The order must match the scene ids: TITLE is index 0, MAP index 4, and index 4 is the
		// same object as map.
		scenes = new GameScene[] {new ViewSwitcher(this), new BattleScene(this), new CardScreen(this),
			new FishingScene(this), map, new GameLevel(this)};
		// The host is set before the loads, and the title comes last, after the saved state is in.
		SaveManager.setHost(this);
		SaveManager.loadTimes(0);
		SaveManager.loadGlobalState();
		switchScene(TITLE, 0);
	}

	public final GameScene getScene(int id) {
		return scenes[id];
	}

	public final void switchScene(int id, int param) {
		// sceneId starts at -1, so the first switch has no scene to deactivate.
		if (sceneId >= 0) {
			scenes[sceneId].activate(false, 0);
		}
		sceneId = id;
		// param is stored before activate, so the scene can read it during activation too.
		scenes[id].param = param;
		scenes[id].activate(true, param);
		// Drops the key press that caused the switch, so it does not act again in the new scene.
		KeyInput.clear();
	}

	/**
	 * Queues a command: first puts it before the commands waiting, as the next thing to run when
	 * the battle or mini-game under way ends.
	 */
	public final void runScript(String[] cmd, boolean first) {
		if (first) {
			// Each first command goes ahead of the last one inserted, so several such calls run in
			// the reverse order of the calls.
			queue.insertElementAt(cmd, 0);
		} else {
			queue.addElement(cmd);
		}
	}

	/** no message and no wait */
	public final boolean isReady() {
		// Battles under way (sceneLevel) and queued commands are not counted here.
		return message == null && waitTimer == 0;
	}

	/** drops the commands still waiting */
	public final void clearState() {
		// An open message stays open.
		queue.removeAllElements();
		waitTimer = 0;
	}

	public final void finish() {
		app.saveConfig();
	}

	/** where the next map scene puts the player (a loaded game) */
	public final void setEntry(int scene, int x, int y, int dir) {
		map.setEntry(scene, x, y, dir);
	}

	/** adds money; capped stops at 9999999 and answers -1 when it had to; show tells the player */
	public final int addMoney(int amount, boolean capped, boolean show) {
		gold += amount;
		int result = gold;
		// The cap applies after adding. With gold 9999990 and 20 capped, gold becomes 9999999 and
		// the answer is -1. Uncapped, gold is not limited.
		if (capped && gold > 9999999) {
			gold = 9999999;
			result = -1;
		}
		if (show) {
			// Shows the amount asked, even where the cap kept part of it.
			showMessage(-1, 0, "\u83b7\u5f97\u91d1\u94b1" + amount, null, true);
		}
		return result;
	}

	/** the party member of this unit type */
	public final Unit getMember(int type) {
		// The first member with this recordId; null if none.
		for (int i = 0; i < party.size(); i++) {
			Unit u = (Unit) party.elementAt(i);
			if (u.recordId == type) {
				return u;
			}
		}
		return null;
	}

	/** the member of this unit type learns a skill; show tells the player */
	public final void learnSkill(int type, boolean show, int skillId) {
		// The type must be in the party. A skill already known, or no empty (0) slot, leaves the
		// list unchanged.
		Unit u = getMember(type);
		for (int i = 0; i < u.skillIds.length; i++) {
			if (u.skillIds[i] == skillId) {
				return;
			}
			if (u.skillIds[i] == 0) {
				u.skillIds[i] = (short) skillId;
				if (show) {
					logEntries.addElement(new LogEntry(1, u.name + "\u9886\u609f" + GameData.getItem(skillId).name));
				}
				return;
			}
		}
	}

	/** kind 0: the member of this unit type rises amount levels and learns their skills */
	public final void applyReward(int kind, int amount, int type, boolean show) {
		Unit u = getMember(type);
		if (kind == 0) {
			Vector learned = new Vector();
			// Skills for getStat(0, 0) plus amount; each goes through learnSkill, so ones already
			// known are skipped.
			u.collectSkills(u.getStat(0, 0) + amount, learned);
			for (int i = 0; i < learned.size(); i++) {
				learnSkill(type, show, ((Integer) learned.elementAt(i)).intValue());
			}
		}
	}

	/** a purchase, handed to the billing service; isEventDone and eventSucceeded tell its end */
	public final void sendEvent(int id, int[] args) {
		// False only while the purchase call runs, so a caller sees it false only during that
		// call.
		eventDone = false;
		eventSucceeded = Bootstrap.purchase(id, args);
		eventDone = true;
	}

	public final boolean isEventDone() {
		return eventDone;
	}

	/**
	 * Opens the message box. face: portrait (sheet 3000 + face), -1 none; pos 0 at the bottom,
	 * else in the middle; options: answers split by '|'; brief: closes by itself.
	 */
	public final void showMessage(int face, int pos, String text, String opts, boolean brief) {
		message = text;
		options = opts != null ? Constants.split(opts, '|') : null;
		messageFace = face;
		messagePos = pos;
		messageBrief = brief;
		messagePage = 0;
		messageTimer = 0;
		// Counted at the width and box that paintMessage draws with, so paging agrees with what is
		// drawn.
		messageLines = GraphicsUtil.countLines(text, ScreenConfig.width - 16);
		choice = 0;
		KeyInput.clear();
	}

	public final void update() {
		// A picture is hidden once its state is 1, since paint draws state 2 only; the sheet is
		// freed on the next update.
		if (imageState == 1) {
			GameData.releaseSprite(imageId);
			imageState = 0;
		}
		if (fadeTimer > 0) {
			fadeTimer--;
		}
		if (message != null) {
			updateMessage();
		} else if (waitTimer > 0) {
			waitTimer--;
		}
		// Runs commands in the same frame until one opens a message, sets a wait or starts a
		// battle or mini-game.
		while (message == null && waitTimer == 0 && sceneLevel == 0 && queue.size() > 0) {
			String[] cmd = (String[]) queue.elementAt(0);
			queue.removeElementAt(0);
			exec(cmd);
		}
		scenes[sceneId].update();
	}

	private void updateMessage() {
		messageTimer++;
		if (options != null) {
			if (KeyInput.isPressed(2) || KeyInput.isPressed(3)) {
				// Adding length - 1 steps back one with wrap: with 3 options, choice 0 goes to 2.
				choice = (choice + (KeyInput.isPressed(2) ? options.length - 1 : 1)) % options.length;
				KeyInput.clear();
			}
		}
		// Where there are options, only keys 6 and 0 answer; otherwise any key does.
		boolean key = KeyInput.isPressed(6) || KeyInput.isPressed(0) || options == null && KeyInput.getKey() >= 0;
		// Keys count only after 2 frames, so the press that opened the box does not close it. A
		// brief message closes after two seconds.
		if (key && messageTimer > 2 || messageBrief && messageTimer > ScreenConfig.frameRate * 2) {
			KeyInput.clear();
			messageTimer = 0;
			// Three lines a page. With 7 lines, pages 0, 1 and 2 show before it closes; a question
			// never pages.
			if (options == null && (messagePage + 1) * 3 < messageLines) {
				messagePage++;
			} else {
				message = null;
			}
		}
	}

	private void exec(String[] c) {
		String op = c[0];
		if (op.equals("stage")) {
			switchScene(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
		} else if (op.equals("trigger")) {
			GameMain.triggerEvent(GameData.getEvent(Integer.parseInt(c[1])), false);
		} else if (op.equals("msg")) {
			showMessage(-1, 0, c[1], null, false);
		} else if (op.equals("image")) {
			if (c.length > 1) {
				imageId = Integer.parseInt(c[1]);
				// c[2] is not read; c[3] and c[4] offset the picture from the screen centre.
				imageX = Integer.parseInt(c[3]);
				imageY = Integer.parseInt(c[4]);
				imageBlack = false;
				// Nothing is shown where the sheet cannot be loaded.
				imageState = GameData.getSprite(imageId) != null ? 2 : 0;
			} else if (imageState == 2) {
				imageState = 1;
			}
		} else if (op.equals("black")) {
			imageBlack = true;
			// c[1] is in hundredths of a second: 150 at 20 frames a second waits 30 frames.
			waitTimer = Integer.parseInt(c[1]) * ScreenConfig.frameRate / 100;
		} else if (op.equals("wait")) {
			// Here c[1] counts frames.
			waitTimer = Integer.parseInt(c[1]);
		} else if (op.equals("fadein")) {
			// Half a second of fade.
			fadeTimer = ScreenConfig.frameRate / 2;
		} else if (op.equals("join")) {
			// A unit type already in the party is not added again.
			if (getMember(Integer.parseInt(c[1])) == null) {
				party.addElement(new Unit(Integer.parseInt(c[1]), false));
			}
		} else if (op.equals("gold")) {
			addMoney(Integer.parseInt(c[1]), true, false);
		} else if (op.equals("item")) {
			GameData.addItemCount(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
		} else if (op.equals("set")) {
			// The index must be below the 64 flags.
			GameData.flags[Integer.parseInt(c[1])] = true;
		} else if (op.equals("log")) {
			logEntries.addElement(new LogEntry(Integer.parseInt(c[1]), c[2]));
		} else if (op.equals("open")) {
			// story scene c[1] can be replayed from the title
			GameData.unlockStates[Integer.parseInt(c[1])] = 1;
			SaveManager.saveGlobalState();
		} else if (op.equals("buy")) {
			// function c[1] at level c[2], bought through the billing service
			int f = Integer.parseInt(c[1]), level = Integer.parseInt(c[2]);
			sendEvent(f, new int[] {level});
			// |= keeps an earlier purchase; a failed one never takes it back.
			FeatureFlags.unlocked[f][level] |= eventSucceeded;
			showMessage(-1, 0, eventSucceeded ? "\u8d2d\u4e70\u6210\u529f" : "\u8d2d\u4e70\u672a\u5b8c\u6210", null, true);
		} else if (op.equals("reset")) {
			// the game starts anew from the title
			clearState();
			party.removeAllElements();
			reserveUnits.removeAllElements();
			logEntries.removeAllElements();
			gold = stepCount = turnCount = battleCount = eventCount = 0;
			GameData.reset();
			GameMain.setup();
			switchScene(TITLE, 1);
		} else {
			// Any other command is the map's.
			map.exec(c);
		}
	}

	public final void paint(Graphics g) {
		scenes[sceneId].paint(g);
		// Resets the clip the scene's painting may have left.
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		if (imageState == 2) {
			if (imageBlack) {
				g.setColor(0);
				g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
			}
			TileSheet ts = GameData.getSprite(imageId);
			ts.drawTile(g, (ScreenConfig.width - ts.getTileWidth()) / 2 + imageX, (ScreenConfig.height - ts.getTileHeight()) / 2 + imageY);
		}
		if (fadeTimer > 0) {
			// blinds closing from black as the fade runs out
			int gap = 8 * fadeTimer * 2 / ScreenConfig.frameRate;
			g.setColor(0);
			for (int y = 0; y < ScreenConfig.height; y += 8) {
				g.fillRect(0, y, ScreenConfig.width, gap);
			}
		}
		if (message != null) {
			paintMessage(g);
		}
	}

	private void paintMessage(Graphics g) {
		int h = ScreenConfig.lineHeight * 3 + 10;
		// Position 0 keeps a 2 pixel margin below the box.
		int y = messagePos == 0 ? ScreenConfig.height - h - 2 : (ScreenConfig.height - h) / 2;
		GraphicsUtil.fillBox(g, 2, y, ScreenConfig.width - 4, h, 0);
		GraphicsUtil.drawBorder(g, 2, y, ScreenConfig.width - 4, h, 0);
		TileSheet face = messageFace >= 0 ? GameData.getSprite(3000 + messageFace) : null;
		if (face != null) {
			// The portrait stands on the top edge of the box.
			face.drawTile(g, 4, y - face.getTileHeight());
		}
		g.setColor(0xFFFFFF);
		// Three lines from the current page, starting at x 8 with the width countLines used.
		GraphicsUtil.drawText(message, ScreenConfig.width - 16, messagePage * 3, 3, g, 8, y + 5, ScreenConfig.textOutline);
		if (options != null) {
			int w = 0;
			for (int i = 0; i < options.length; i++) {
				w = Math.max(w, GraphicsUtil.stringWidth(options[i].trim()));
			}
			int oh = options.length * ScreenConfig.lineHeight + 8;
			// The options box ends 4 pixels from the right edge: ox + w + 20 = width - 4.
			int ox = ScreenConfig.width - w - 24;
			GraphicsUtil.fillBox(g, ox, y - oh, w + 20, oh, 0);
			GraphicsUtil.drawBorder(g, ox, y - oh, w + 20, oh, 0);
			// drawCursor subtracts this same offset, so the bar lands on the top of the chosen
			// row.
			int cursor = (ScreenConfig.lineHeight + 2 - GameData.getSprite(6026).getTileHeight()) / 2 + 2;
			GraphicsUtil.drawCursor(g, ox + 4, y - oh + 4 + choice * ScreenConfig.lineHeight + cursor, w + 12);
			for (int i = 0; i < options.length; i++) {
				GraphicsUtil.drawString(g, options[i].trim(), ox + 10, y - oh + 4 + i * ScreenConfig.lineHeight, ScreenConfig.textOutline);
			}
		}
	}
}
