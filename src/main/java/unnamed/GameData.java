package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's data: texts, items and skills with the counts the party holds, units, events,
 * sprite sheets, battle effects, story flags and what the title menu has unlocked.
 */
public final class GameData {
	public static final int STR_EMPTY = 0, STR_LOCKED = 1, STR_LOADING = 2, STR_RECORD_FIRST = 3,
		STR_RECORD_SECOND = 4, STR_RECORD_THIRD = 5, STR_SOUND_OFF = 6, STR_SOUND_LOW = 7,
		STR_SOUND_HIGH = 8, STR_YES = 9, STR_NO = 10, STR_ATTACK = 11, STR_SKILL = 12, STR_ITEM = 13,
		STR_FLEE = 14, STR_AUTO = 15, STR_APPEARS = 16, STR_BATTLE_START = 17, STR_VICTORY = 18,
		STR_DEFEAT = 19, STR_FLEE_FAILED = 20, STR_RAN_AWAY = 21, STR_RETREAT = 22,
		STR_CANNOT_USE_HERE = 23, STR_LOG_DEFAULT = 24, STR_MENU_PARTY = 25, STR_MENU_ITEMS = 26,
		STR_MENU_SYSTEM = 27, STR_MENU_EQUIP = 28, STR_MENU_STATUS = 29, STR_MENU_SKILLS = 30,
		STR_MENU_LOG = 31, STR_MENU_SAVE = 32, STR_MENU_LOAD = 33, STR_MENU_SOUND = 34,
		STR_MENU_QUIT = 35, STR_SLOT_FIRST = 36, STR_SLOT_SECOND = 37, STR_SLOT_THIRD = 38,
		STR_UNEQUIP = 39, STR_SAVE_DONE = 40;
	public static final int pauseTitleId = 41, pauseHintId = 42;

	private static String[] texts;
	private static Hashtable items;
	private static Hashtable units;
	private static Hashtable events;
	/** sheet id -> {columns, rows} */
	private static Hashtable sheetSizes;
	private static Hashtable sheets = new Hashtable();
	/**
	 * Shared for lookups only. Stored keys are always new IntKeys, since each lookup overwrites
	 * this one's value.
	 */
	private static IntKey key = new IntKey();

	/** battle effects: per effect and frame, five bytes a sprite (sheet, tile, x, y, flags) */
	public static byte[][][] effects;
	private static byte[][] frameActions;
	private static byte[] effectAnchors, effectModes;

	/** story flags the events set */
	public static boolean[] flags = new boolean[64];

	public static String[] storyNames;
	public static int[] unlockIds;
	/** per story scene: 0 locked, 1 open, 2 open by purchase */
	public static int[] unlockStates;
	public static String[] galleryNames;
	public static boolean[] galleryPresent;
	/** per mini-game: the arguments of its "mini" command */
	public static String[][] miniIcons;
	/** bought the ticket that opens every story scene */
	public static boolean hasTicket;

	private GameData() {}

	public static void init() {
		texts = Constants.lines("/data/text.txt");
		items = new Hashtable();
		String[] ls = Constants.lines("/data/items.txt");
		for (int i = 0; i < ls.length; i++) {
			String[] f = Constants.split(ls[i], '|');
			// Lines with fewer than five fields, such as blank ones, are skipped; a sixth field is
			// optional.
			if (f.length < 5) {
				continue;
			}
			FishItem it = new FishItem();
			it.id = Integer.parseInt(f[0]);
			it.type = Integer.parseInt(f[1]);
			it.name = f[2];
			it.description = f[3];
			it.params = Constants.shorts(f[4]);
			it.effects = f.length > 5 ? Constants.shorts(f[5]) : null;
			items.put(new IntKey(it.id), it);
		}
		units = new Hashtable();
		ls = Constants.lines("/data/units.txt");
		for (int i = 0; i < ls.length; i++) {
			String[] f = Constants.split(ls[i], '|');
			if (f.length < 5) {
				continue;
			}
			UnitRecord u = new UnitRecord();
			u.name = f[1];
			u.values = Constants.shorts(f[2]);
			u.skillIds = Constants.shorts(f[3]);
			u.drops = Constants.shorts(f[4]);
			units.put(new IntKey(Integer.parseInt(f[0])), u);
		}
		events = new Hashtable();
		ls = Constants.lines("/data/events.txt");
		Vector ev = null;
		// Runs one past the end so the last event is stored too. The file must open with a '#'
		// header before any command.
		for (int i = 0; i <= ls.length; i++) {
			if (i == ls.length || ls[i].startsWith("#")) {
				if (ev != null) {
					String[][] script = new String[ev.size()][];
					ev.copyInto(script);
					// The first word of the header is the id; a later event with the same id
					// replaces the earlier one.
					events.put(new IntKey(Integer.parseInt(script[0][0])), script);
				}
				if (i < ls.length) {
					ev = new Vector();
					ev.addElement(Constants.split(ls[i].substring(1).trim(), ' '));
				}
			} else if (ls[i].trim().length() > 0) {
				ev.addElement(command(ls[i].trim()));
			}
		}
		sheetSizes = new Hashtable();
		ls = Constants.lines("/data/sheets.txt");
		for (int i = 0; i < ls.length; i++) {
			if (ls[i].length() > 0) {
				int[] v = Constants.ints(ls[i]);
				// Each line reads id, columns, rows.
				sheetSizes.put(new IntKey(v[0]), new int[] {v[1], v[2]});
			}
		}
		Hashtable t = Constants.table("/data/menu.txt");
		storyNames = Constants.split((String) t.get("storyNames"), ',');
		unlockIds = Constants.ints((String) t.get("unlockIds"));
		unlockStates = Constants.ints((String) t.get("unlockStates"));
		galleryNames = Constants.split((String) t.get("galleryNames"), ',');
		galleryPresent = new boolean[galleryNames.length];
		int[] present = Constants.ints((String) t.get("galleryPresent"));
		String[] minis = Constants.split((String) t.get("miniIcons"), ';');
		miniIcons = new String[minis.length][];
		// present and miniIcons must have at least as many entries as galleryNames.
		for (int i = 0; i < galleryPresent.length; i++) {
			galleryPresent[i] = present[i] != 0;
			miniIcons[i] = Constants.split(minis[i], ',');
		}
	}

	/** an event line as command words; the text of "msg" stays whole */
	static String[] command(String line) {
		if (line.startsWith("msg ")) {
			// The text keeps its spaces.
			return new String[] {"msg", line.substring(4)};
		}
		return Constants.split(line, ' ');
	}

	public static String getString(int id) {
		return texts[id];
	}

	public static FishItem getItem(int id) {
		key.value = id;
		return (FishItem) items.get(key);
	}

	public static UnitRecord getUnitRecord(int id) {
		key.value = id;
		return (UnitRecord) units.get(key);
	}

	/** the commands of an event; its first row holds its id and condition */
	public static String[][] getEvent(int id) {
		key.value = id;
		return (String[][]) events.get(key);
	}

	/** the sheet with this id, loaded from /img/id.png on first use; null where there is none */
	public static TileSheet getSprite(int id) {
		key.value = id;
		TileSheet ts = (TileSheet) sheets.get(key);
		if (ts == null) {
			byte[] png = ItemsUtil.readResource("/img/" + id + ".png");
			// A missing image is not cached, so each call tries to read it again.
			if (png == null) {
				return null;
			}
			int[] size = (int[]) sheetSizes.get(key);
			// A sheet with no size entry is a single tile.
			ts = new TileSheet(new DataInputStream(new ByteStream(png)), 0, size != null ? size[0] : 1, size != null ? size[1] : 1);
			sheets.put(new IntKey(id), ts);
		}
		return ts;
	}

	public static void releaseSprite(int id) {
		key.value = id;
		// Only drops it from the cache; the next getSprite reloads it.
		sheets.remove(key);
	}

	public static boolean isLoaded(int id) {
		key.value = id;
		return sheets.containsKey(key);
	}

	/** sheet of battle effects, 4000 + id */
	public static TileSheet getEffectSheet(byte id) {
		return getSprite(4000 + id);
	}

	/** releases the effect sheets */
	public static void releaseImages() {
		Vector ids = new Vector();
		// Keys are gathered first and removed afterwards, so removal does not disturb the
		// enumeration.
		for (Enumeration e = sheets.keys(); e.hasMoreElements();) {
			IntKey k = (IntKey) e.nextElement();
			// The same range getEffectSheet uses.
			if (k.value >= 4000 && k.value < 5000) {
				ids.addElement(k);
			}
		}
		for (int i = 0; i < ids.size(); i++) {
			sheets.remove(ids.elementAt(i));
		}
	}

	/** releases every sheet */
	public static void release() {
		sheets.clear();
	}

	/**
	 * effect.bin: count of effects, then per effect: anchor, mode, frame count, and per frame:
	 * action, sprite count, five bytes a sprite.
	 */
	public static void loadEffects(DataInputStream in) {
		try {
			// Counts are signed bytes: each must be at most 127, as a negative one fails the array
			// allocation.
			int n = in.readByte();
			effects = new byte[n][][];
			frameActions = new byte[n][];
			effectAnchors = new byte[n];
			effectModes = new byte[n];
			for (int i = 0; i < n; i++) {
				effectAnchors[i] = in.readByte();
				effectModes[i] = in.readByte();
				int frames = in.readByte();
				effects[i] = new byte[frames][];
				frameActions[i] = new byte[frames];
				for (int f = 0; f < frames; f++) {
					frameActions[i][f] = in.readByte();
					effects[i][f] = new byte[in.readByte() * 5];
					in.readFully(effects[i][f]);
				}
			}
		} catch (IOException ex) {
			// Any read error becomes unchecked, naming the file.
			throw new RuntimeException("effect.bin");
		}
	}

	public static int getFrameCount(int effect) {
		return effects[effect].length;
	}

	public static byte[] getFrame(int effect, int frame) {
		return effects[effect][frame];
	}

	/** > 0: screen state to show; < 0: state of the units hit; 0: none */
	public static int getFrameAction(int effect, int frame) {
		return frameActions[effect][frame];
	}

	/** 0: at the actor, 1: at the target, else the middle of the field */
	public static int getEffectAnchor(int effect) {
		return effectAnchors[effect];
	}

	public static int getEffectMode(int effect) {
		return effectModes[effect];
	}

	/** the items of these types the party holds (types null: all) */
	public static void collectItems(short[] types, Vector out) {
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			FishItem it = (FishItem) e.nextElement();
			// Items not held are skipped, and types 20 to 29 are never listed.
			if (it.count <= 0 || it.type >= 20 && it.type < 30) {
				continue;
			}
			boolean match = types == null;
			// With types null, match is already true and types is never read.
			for (int j = 0; !match && j < types.length; j++) {
				match = it.type == types[j];
			}
			if (match) {
				out.addElement(it);
			}
		}
	}

	/** the skills of ids that out does not hold yet */
	public static void collectSkills(short[] ids, Vector out) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			FishItem sk = getItem(ids[i]);
			// Id 0 marks an empty slot and is skipped, as are unknown ids.
			if (ids[i] != 0 && sk != null && !out.contains(sk)) {
				out.addElement(sk);
			}
		}
	}

	public static boolean hasItem(int id) {
		return hasCount(id, 1);
	}

	public static boolean hasCount(int id, int n) {
		FishItem it = getItem(id);
		return it != null && it.count >= n;
	}

	/** changes the count the party holds, kept between 0 and 99 */
	public static void addItemCount(int id, int delta) {
		FishItem it = getItem(id);
		// The id must name an item. The result fits the byte since it stays at most 99.
		it.count = (byte) ItemsUtil.clamp(it.count + delta, 99);
	}

	/** no items held and no story flag set, as at a new game */
	public static void reset() {
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			FishItem it = (FishItem) e.nextElement();
			it.count = it.usedCount = 0;
		}
		// A fresh array keeps the same length, 64.
		flags = new boolean[flags.length];
	}

	public static boolean isFlagSet(int i) {
		return flags[i];
	}

	/** the counts of the items held (keyOnly: of the key items only) */
	public static void saveItems(DataOutputStream out, boolean keyOnly) throws IOException {
		Vector held = new Vector();
		collectItems(null, held);
		// Runs backwards so a removal does not skip the next entry.
		for (int i = held.size() - 1; i >= 0; i--) {
			if (keyOnly && ((FishItem) held.elementAt(i)).type != 30) {
				held.removeElementAt(i);
			}
		}
		// Record: an int count, then per item an int id and the count and usedCount as bytes.
		out.writeInt(held.size());
		for (int i = 0; i < held.size(); i++) {
			FishItem it = (FishItem) held.elementAt(i);
			out.writeInt(it.id);
			out.writeByte(it.count);
			out.writeByte(it.usedCount);
		}
	}

	/** the counts saved by saveItems; keep leaves the items the record does not name as they are (else clears them and the flags) */
	public static void loadItems(DataInputStream in, boolean keep) throws IOException {
		if (!keep) {
			reset();
		}
		for (int n = in.readInt(); n > 0; n--) {
			// Every id in the record must name an item.
			FishItem it = getItem(in.readInt());
			it.count = in.readByte();
			it.usedCount = in.readByte();
		}
	}

	/** the story flags */
	public static void saveGlobal(DataOutputStream out) throws IOException {
		for (int i = 0; i < flags.length; i++) {
			out.writeBoolean(flags[i]);
		}
	}

	/** the story flags; merge keeps the flags already set */
	public static void loadGlobal(DataInputStream in, boolean merge) throws IOException {
		for (int i = 0; i < flags.length; i++) {
			// Every flag is read either way, keeping the stream in step. With merge a flag set in
			// memory stays set.
			flags[i] = in.readBoolean() || merge && flags[i];
		}
	}

	/** what the title menu has opened: story scenes and mini-games */
	public static void saveOpened(DataOutputStream out) throws IOException {
		// The lengths come from menu.txt, so changing its lists changes this record.
		for (int i = 0; i < unlockStates.length; i++) {
			out.writeByte(unlockStates[i]);
		}
		for (int i = 0; i < galleryPresent.length; i++) {
			out.writeBoolean(galleryPresent[i]);
		}
	}

	public static void loadOpened(DataInputStream in) throws IOException {
		for (int i = 0; i < unlockStates.length; i++) {
			unlockStates[i] = in.readByte();
		}
		for (int i = 0; i < galleryPresent.length; i++) {
			galleryPresent[i] = in.readBoolean();
		}
	}

	/** the state of the purchase scripts */
	public static void saveScripts(DataOutputStream out) throws IOException {
		out.writeBoolean(hasTicket);
	}

	public static void loadScripts(DataInputStream in) throws IOException {
		hasTicket = in.readBoolean();
	}
}
