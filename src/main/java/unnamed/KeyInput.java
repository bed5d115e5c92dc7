package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keys of the phone as the game reads them: 2 up, 3 down, 4 left, 5 right, 6 fire,
 * 0 the left soft key, 7 the right soft key, 1, 8 and 9 further keys.
 */
public final class KeyInput {
	private static int held;
	private static byte lastKey = -1;
	private static int pointerX = -1, pointerY = -1;

	private KeyInput() {}

	/** the game's key for a key code of the phone, or -1 */
	static byte map(int code) {
		switch (code) {
			case -1: case Canvas.KEY_NUM2: return 2;
			case -2: case Canvas.KEY_NUM8: return 3;
			case -3: case Canvas.KEY_NUM4: return 4;
			case -4: case Canvas.KEY_NUM6: return 5;
			case -5: case Canvas.KEY_NUM5: return 6;
			case -6: return 0;
			case -7: return 7;
			case Canvas.KEY_NUM1: return 1;
			case Canvas.KEY_STAR: case Canvas.KEY_NUM7: return 8;
			case Canvas.KEY_POUND: case Canvas.KEY_NUM9: return 9;
		}
		return -1;
	}

	public static void keyEvent(boolean pressed, int code) {
		byte k = map(code);
		if (k < 0) {
			return;
		}
		if (pressed) {
			held |= 1 << k;
			lastKey = k;
		} else {
			held &= ~(1 << k);
			if (lastKey == k) {
				lastKey = -1;
			}
		}
	}

	/** a touch: the lower corners are the soft keys, the rest of the screen the arrows and fire */
	public static void pointerEvent(int x, int y, boolean pressed) {
		int code;
		int w = ScreenConfig.width, h = ScreenConfig.height;
		if (y > h - 24 && x < 40) {
			code = -6;
		} else if (y > h - 24 && x > w - 40) {
			code = -7;
		} else if (y < h / 3) {
			code = -1;
		} else if (y > h * 2 / 3) {
			code = -2;
		} else if (x < w / 3) {
			code = -3;
		} else if (x > w * 2 / 3) {
			code = -4;
		} else {
			code = -5;
		}
		if (pressed) {
			pointerX = x;
			pointerY = y;
			keyEvent(true, code);
		} else {
			pointerX = -1;
			clear();
		}
	}

	public static boolean isPressed(int key) {
		return (held & (1 << key)) != 0;
	}

	/** the key held last, or -1 */
	public static byte getKey() {
		return held == 0 ? -1 : lastKey;
	}

	/** forget every key held, so one press acts once */
	public static void clear() {
		held = 0;
		lastKey = -1;
	}

	/** marks the point of a touch while it is held */
	public static void paint(Graphics g) {
		if (pointerX >= 0) {
			g.setColor(0xFFFFFF);
			g.drawArc(pointerX - 6, pointerY - 6, 12, 12, 0, 360);
		}
	}
}
