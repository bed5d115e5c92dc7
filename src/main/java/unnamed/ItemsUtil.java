package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: resources, record stores, random numbers, arrays and menu lists.
 */
public final class ItemsUtil {
	/** read buffer for images */
	public static byte[] buffer = new byte[64 * 1024];
	/** the resource opened by openResource */
	public static DataInputStream input;
	/** record stores are named with this prefix */
	static String storePrefix = "";
	static Random rand = new Random();

	private ItemsUtil() {}

	public static void openResource(String dir, String name) {
		// A missing resource leaves input wrapping null, so the first read on it throws.
		input = new DataInputStream(ItemsUtil.class.getResourceAsStream(dir + name));
	}

	public static void closeResource() {
		try {
			input.close();
		} catch (Exception ex) {
		}
		input = null;
	}

	/** the bytes of a resource, or null */
	public static byte[] readResource(String path) {
		try {
			DataInputStream in = new DataInputStream(ItemsUtil.class.getResourceAsStream(path));
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int n;
			// This uses the shared static buffer. A missing resource throws on read, which ends in
			// the catch and returns null.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	/** the record stored under name, or null */
	public static byte[] readData(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storePrefix + name, false);
			// Only record 1 is read. An empty store gives null, and a store that does not exist
			// throws because create is false, which also returns null.
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/** stores data under name; replace overwrites what is there */
	public static boolean writeData(byte[] data, String name, boolean replace) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storePrefix + name, true);
			// Without replace, or when the store is empty, the record is appended. readData
			// returns only record 1, so it never sees later appends.
			if (rs.getNumRecords() > 0 && replace) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			try {
				// rs is still null if opening failed; the inner catch swallows that.
				rs.closeRecordStore();
			} catch (Exception e) {
			}
			return false;
		}
	}

	/** a tile the actor may step on: on the map, no wall and no other actor */
	public static boolean canWalk(GameMain actor, int x, int y) {
		MapScene map = GameMain.map;
		return map.isFree(x, y) && map.actorAt(x, y, actor) < 0;
	}

	/** v held between 0 and max */
	public static int clamp(int v, int max) {
		return v < 0 ? 0 : (v > max ? max : v);
	}

	/** 0 to n - 1 */
	public static int random(int n) {
		// The >>> 1 clears the sign bit, so the remainder is never negative. For example, a
		// nextInt of -7 becomes a large positive value before % n. If n is 0 or less, the result
		// is 0 instead of throwing.
		return n <= 0 ? 0 : (rand.nextInt() >>> 1) % n;
	}

	/** from to to - 1 */
	public static int randomRange(int from, int to) {
		// If to is not above from, the result is from, because random returns 0 for a count of 0
		// or less.
		return from + random(to - from);
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		// The int length prefix matches writeIntArray. A negative count throws
		// NegativeArraySizeException.
		int[] a = new int[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	public static short[] readShortArray(DataInputStream in) throws IOException {
		short[] a = new short[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	public static void writeIntArray(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	public static void writeShortArray(DataOutputStream out, short[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	/** a menu row for each label, with its detail text and the list it leads to */
	public static void fill(Vector list, String[] labels, String[] details, int[] states) {
		list.removeAllElements();
		for (int i = 0; i < labels.length; i++) {
			// If details or states is null, every row gets a null detail or state -1. Otherwise
			// each array must be at least as long as labels.
			list.addElement(new MenuItem(labels[i], details != null ? details[i] : null, states != null ? states[i] : -1));
		}
	}

	/** rows for the items of pool whose type is one of types and that the party has left */
	public static void fillItemMenu(short[] types, Vector pool, Vector list, int state) {
		list.removeAllElements();
		for (int i = 0; i < pool.size(); i++) {
			FishItem item = (FishItem) pool.elementAt(i);
			for (int j = 0; j < types.length; j++) {
				// The break lists a pool item only once, even if its type appears twice in types.
				// A row's index is the item's position in pool, not in list.
				if (item.type == types[j] && item.count > item.usedCount) {
					MenuItem row = itemRow(item, i, state);
					// attrs[2] holds how many of the item are left unused.
					row.attrs[2] = item.count - item.usedCount;
					list.addElement(row);
					break;
				}
			}
		}
	}

	/** rows for the skills of pool whose id is one of ids */
	public static void fillSkills(short[] ids, Vector pool, Vector list, int state) {
		list.removeAllElements();
		for (int i = 0; i < pool.size(); i++) {
			FishItem item = (FishItem) pool.elementAt(i);
			for (int j = 0; j < ids.length; j++) {
				if (item.id == ids[j]) {
					list.addElement(itemRow(item, i, state));
					break;
				}
			}
		}
	}

	private static MenuItem itemRow(FishItem item, int index, int state) {
		MenuItem row = new MenuItem(item.name, item.description, state);
		row.index = index;
		row.attrs[0] = 6046;
		row.attrs[1] = item.params[0];
		return row;
	}
}
