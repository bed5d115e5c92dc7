package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The functions sold in the game (level caps, hiding, revival, bonuses, ...): which the build
 * offers, which were bought and their settings, from /data/features.txt ("id|offered|values|switched on").
 * Only a purchase through the billing service unlocks one.
 */
public final class FeatureFlags {
	public static boolean[] enabled = new boolean[16];
	/** bought, per function and level */
	public static boolean[][] unlocked = new boolean[16][];
	/** switched on by the player, per function and level */
	public static boolean[][] options = new boolean[16][];
	public static int[][] values = new int[16][];

	static {
		for (int f = 0; f < values.length; f++) {
			values[f] = new int[1];
		}
		String[] ls = Constants.lines("/data/features.txt");
		for (int i = 0; i < ls.length; i++) {
			String[] p = Constants.split(ls[i], '|');
			if (p.length == 4) {
				int f = Integer.parseInt(p[0]);
				enabled[f] = p[1].equals("1");
				values[f] = Constants.ints(p[2]);
				options[f] = new boolean[values[f].length];
				options[f][0] = p[3].equals("1");
			}
		}
		for (int f = 0; f < values.length; f++) {
			unlocked[f] = new boolean[values[f].length];
			if (options[f] == null) {
				options[f] = new boolean[values[f].length];
			}
		}
	}

	private FeatureFlags() {}

	/** offered and bought */
	public static boolean isActive(byte f, int level) {
		return enabled[f] && unlocked[f][level];
	}

	/**
	 * The first level after from that is not bought and whose value compares with value as mode
	 * says (0: equal, 1: less, 2: less or equal); -1 where there is none.
	 */
	public static int find(int f, int from, int value, int mode) {
		for (int i = from + 1; i < values[f].length; i++) {
			int v = values[f][i];
			if (!unlocked[f][i] && (mode == 0 ? v == value : (mode == 1 ? v < value : v <= value))) {
				return i;
			}
		}
		return -1;
	}

	public static void save(DataOutputStream out) throws IOException {
		for (int f = 0; f < unlocked.length; f++) {
			for (int i = 0; i < unlocked[f].length; i++) {
				out.writeBoolean(unlocked[f][i]);
				out.writeBoolean(options[f][i]);
			}
		}
	}

	public static void load(DataInputStream in) throws IOException {
		for (int f = 0; f < unlocked.length; f++) {
			for (int i = 0; i < unlocked[f].length; i++) {
				unlocked[f][i] = in.readBoolean();
				options[f][i] = in.readBoolean();
			}
		}
	}
}
