package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The game's constant tables, read from /data/const.txt ("key=value" lines; lists are split by
 * ',' and the rows of a table by ';').
 */
public final class Constants {
	public static String[] mainLabels;
	/** what each title option does, see MenuScreen */
	public static int[] mainActions;
	/** the list each title option opens, -1: none */
	public static int[] mainHelp;
	/** frame of the title option sheet for each option */
	public static int[] frameIndices;
	public static String helpText;
	public static String creditsText;
	/** the page "more games" opens */
	public static String platformKey;
	/** per party member: first level, then 8 values a level: exp, hp, sp, attack, hit, defence, evade, speed */
	public static int[][] levelTable;
	/** per party member: pairs of level, skill learned */
	public static short[][] skillTable;
	public static int[] qualityColors;
	public static int[] moveSpeeds;
	public static int[] turnSpeeds;

	private Constants() {}

	/** names the record stores of the game after key */
	public static void prepare(byte[] key) {
		ItemsUtil.storePrefix = new String(key) + "_";
	}

	/** seeds the random numbers from key and the clock */
	public static void setup(byte[] key) {
		long seed = System.currentTimeMillis();
		for (int i = 0; i < key.length; i++) {
			seed = seed * 31 + key[i];
		}
		ItemsUtil.rand = new Random(seed);
	}

	public static void load() {
		Hashtable t = table("/data/const.txt");
		mainLabels = split((String) t.get("mainLabels"), ',');
		mainActions = ints((String) t.get("mainActions"));
		mainHelp = ints((String) t.get("mainHelp"));
		frameIndices = ints((String) t.get("frameIndices"));
		helpText = (String) t.get("helpText");
		creditsText = (String) t.get("creditsText");
		platformKey = (String) t.get("platformKey");
		String[] rows = split((String) t.get("levelTable"), ';');
		levelTable = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			levelTable[i] = ints(rows[i]);
		}
		rows = split((String) t.get("skillTable"), ';');
		skillTable = new short[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			skillTable[i] = shorts(rows[i]);
		}
		qualityColors = ints((String) t.get("qualityColors"));
		moveSpeeds = ints((String) t.get("moveSpeeds"));
		turnSpeeds = ints((String) t.get("turnSpeeds"));
	}

	/** the lines of a UTF-8 resource */
	public static String[] lines(String path) {
		try {
			return split(new String(ItemsUtil.readResource(path), "UTF-8"), '\n');
		} catch (Exception ex) {
			throw new RuntimeException(path);
		}
	}

	/** the "key=value" lines of a resource */
	public static Hashtable table(String path) {
		String[] ls = lines(path);
		Hashtable t = new Hashtable();
		for (int i = 0; i < ls.length; i++) {
			int eq = ls[i].indexOf('=');
			if (eq > 0) {
				t.put(ls[i].substring(0, eq).trim(), ls[i].substring(eq + 1).trim());
			}
		}
		return t;
	}

	public static String[] split(String s, char sep) {
		Vector v = new Vector();
		int from = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				String part = s.substring(from, i);
				if (part.endsWith("\r")) {
					part = part.substring(0, part.length() - 1);
				}
				v.addElement(part);
				from = i + 1;
			}
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public static int[] ints(String s) {
		String[] p = split(s, ',');
		int[] a = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			a[i] = Integer.parseInt(p[i].trim());
		}
		return a;
	}

	public static short[] shorts(String s) {
		if (s.length() == 0) {
			return null;
		}
		int[] v = ints(s);
		short[] a = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			a[i] = (short) v[i];
		}
		return a;
	}
}
