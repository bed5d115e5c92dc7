package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers: panels, borders, bars, numbers, marked-up text and the off-screen buffer.
 * In text, '(' or '[' starts the highlight colour, ')' ends it and '|' breaks the line.
 */
public final class GraphicsUtil {
	/** graphics of the off-screen buffer (backgrounds and maps) */
	public static Graphics buffer;
	private static Image bufferImage;

	private static final int[] fillColors = {0x1C2848, 0x0E1630, 0x000000, 0x402810, 0x283C64};
	private static final int[] borderColors = {0xE8D8A8, 0xA08050, 0x6080C0, 0xFFFFFF, 0x8090B0};
	private static final int HIGHLIGHT = 0xFFE040;

	private GraphicsUtil() {}

	public static void prepare(Graphics g) {
		g.setFont(ScreenConfig.font);
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
	}

	public static void finish(Graphics g) {
		// Undoes any translation and opens the clip to the whole scaled screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, ScreenConfig.width * ScreenConfig.scale, ScreenConfig.height * ScreenConfig.scale);
	}

	/** clears the off-screen buffer to black */
	public static void prepareBuffer() {
		// Made once at screen size; later calls only clear it.
		if (bufferImage == null) {
			bufferImage = Image.createImage(ScreenConfig.width, ScreenConfig.height);
			buffer = bufferImage.getGraphics();
			buffer.setFont(ScreenConfig.font);
		}
		buffer.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		buffer.setColor(0);
		buffer.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
	}

	/** draws the buffer at (x, y), inside the given clip */
	public static void drawBuffer(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		g.clipRect(clipX, clipY, clipW, clipH);
		g.drawImage(bufferImage, x, y, 0);
		// The clip goes back to the whole screen, not to the clip set before the call.
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
	}

	/** draws the band at the top of the buffer, w wide, from y - h down: where the screen is short, its top is cut */
	public static void drawBand(Graphics g, int x, int y, int w, int h) {
		// clipRect narrows the current clip, and this leaves it narrowed.
		g.clipRect(x, 0, w, ScreenConfig.height);
		g.drawImage(bufferImage, x, y - h, 0);
	}

	/** draws cols x rows tiles of a map, starting at (col, row) of a map stride tiles wide, into the buffer */
	public static void renderTiles(TileSheet sheet, byte[] map, int col, int row, int stride, int dstCol, int dstRow, int cols, int rows) {
		int tw = sheet.getTileWidth(), th = sheet.getTileHeight();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Tile bytes are read unsigned, 0 to 255.
				int tile = map[(row + r) * stride + col + c] & 0xFF;
				sheet.drawTileAt(buffer, tile, (dstCol + c) * tw, (dstRow + r) * th);
			}
		}
	}

	public static void fillBox(Graphics g, int x, int y, int w, int h, int style) {
		// Styles wrap around the five colours.
		g.setColor(fillColors[style % fillColors.length]);
		g.fillRect(x, y, w, h);
	}

	public static void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(borderColors[style % borderColors.length]);
		// drawRect covers w + 1 pixels, hence w - 1.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(borderColors[(style + 1) % borderColors.length]);
		// The inner line uses the next style's colour.
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** a title box one line high */
	public static void drawBox(Graphics g, int x, int y, int w) {
		fillBox(g, x, y, w, ScreenConfig.fontHeight + 6, 0);
		drawBorder(g, x, y, w, ScreenConfig.fontHeight + 6, 0);
	}

	public static void fillColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** vertical gradient through the colours at 0, 3, 6, ... of colors */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
		// With 9 entries there are 3 colours and 2 steps; halfway down, pos is 256, so k 1 and f 0
		// give the middle colour exactly.
		int steps = colors.length / 3 - 1;
		for (int i = 0; i < h; i++) {
			int pos = i * steps * 256 / h;
			int k = pos >> 8, f = pos & 0xFF;
			int a = colors[k * 3], b = colors[Math.min(k + 1, steps) * 3];
			int c = 0;
			// Blends blue, green and red separately; the top byte is dropped.
			for (int sh = 0; sh <= 16; sh += 8) {
				int ca = (a >> sh) & 0xFF, cb = (b >> sh) & 0xFF;
				c |= (ca + (cb - ca) * f / 256) << sh;
			}
			g.setColor(c);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	/**
	 * the bar behind the selected menu row; y is where a cursor of sheet 6026 stands centred in the
	 * row, whose text starts (lineHeight + 2 - its tile height) / 2 + 2 higher
	 */
	public static void drawCursor(Graphics g, int x, int y, int w) {
		g.setColor(0x3C5CA8);
		g.fillRect(x, y - (ScreenConfig.lineHeight + 2 - GameData.getSprite(6026).getTileHeight()) / 2 - 2, w, ScreenConfig.lineHeight);
		g.setColor(0xFFFFFF);
	}

	/** vertical scroll bar of a list: first visible row, rows visible, rows in all */
	public static void drawScrollBar(Graphics g, int x, int y, int h, int first, int visible, int total) {
		g.setColor(0x4E5E80);
		g.fillRect(x, y, 3, h);
		if (total <= 0) {
			return;
		}
		// With h 60, first 10, visible 5, total 30, the thumb starts at 20 and is 10 long; it is
		// at least 2 pixels and never runs past the end.
		int top = first * h / total;
		int len = Math.min(h - top, Math.max(2, visible * h / total));
		g.setColor(0x8D96A4);
		g.fillRect(x, y + top, 3, len);
	}

	/** hp (red) or sp (blue) bar of a unit */
	public static void drawCardBar(Unit u, boolean hp, Graphics g, int x, int y, int w, int h) {
		int cur = hp ? u.getStat(3, 0) : u.getStat(5, 0);
		int max = hp ? u.getStat(2, 3) : u.getStat(4, 3);
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		g.setColor(hp ? 0xE03030 : 0x3070E0);
		// A max of 0 draws an empty bar.
		g.fillRect(x, y, max > 0 ? cur * w / max : 0, h);
	}

	/** the hp bar lit white, for the blinking of a unit near death */
	public static void drawBlinkBar(Unit u, Graphics g, int x, int y, int w, int h) {
		int max = u.getStat(2, 3);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, max > 0 ? u.getStat(3, 0) * w / max : 0, h);
	}

	/** "current/max" of hp or sp in the digits of sheet; currentOnly leaves out the max */
	public static void drawCardStat(Unit u, boolean hp, boolean currentOnly, Graphics g, TileSheet sheet, int x, int y) {
		int cur = hp ? u.getStat(3, 0) : u.getStat(5, 0);
		int max = hp ? u.getStat(2, 3) : u.getStat(4, 3);
		int end = drawNumber(cur, 0, sheet, g, x, y);
		if (!currentOnly) {
			g.setColor(0xFFFFFF);
			g.drawLine(end + 1, y + sheet.getTileHeight() - 1, end + 4, y);
			drawNumber(max, 0, sheet, g, end + 6, y);
		}
	}

	/**
	 * A number in the digits of sheet (tiles 0-9); anchor 0 left, 1 centred, 2 right of x.
	 * A negative number is drawn without its sign. Returns the right edge.
	 */
	public static int drawNumber(int value, int anchor, TileSheet sheet, Graphics g, int x, int y) {
		String s = String.valueOf(Math.abs(value));
		int tw = sheet.getTileWidth();
		int w = s.length() * tw;
		x -= anchor == 1 ? w / 2 : (anchor == 2 ? w : 0);
		for (int i = 0; i < s.length(); i++) {
			// Each digit is drawn as the tile of its value.
			sheet.drawTileAt(g, s.charAt(i) - '0', x + i * tw, y);
		}
		return x + w;
	}

	/** a number in the font, in the colour set; sign adds '+' before positive numbers; anchor as above */
	public static void drawNumber(int value, boolean sign, int anchor, Graphics g, int x, int y) {
		// Zero and negative numbers get no '+'.
		String s = (sign && value > 0 ? "+" : "") + value;
		int w = ScreenConfig.font.stringWidth(s);
		g.drawString(s, x - (anchor == 1 ? w / 2 : (anchor == 2 ? w : 0)), y, 0);
	}

	/** falling light dots over the screen; moving makes them fall with phase */
	public static void drawBackground(Graphics g, int phase, boolean moving) {
		g.setColor(moving ? 0xFFFFFF : 0xF0D890);
		for (int i = 0; i < 8; i++) {
			// Fixed positions; only y moves with phase.
			int x = (i * 53 + 11) % ScreenConfig.width;
			int y = ((moving ? phase * 4 : 0) + i * 27) % ScreenConfig.height;
			g.fillRect(x, y, 2, 2);
		}
	}

	/** the frame around the whole screen, drawn last */
	public static void endFrame(Graphics g) {
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		g.setColor(borderColors[0]);
		g.drawRect(0, 0, ScreenConfig.width - 1, ScreenConfig.height - 1);
	}

	/** the labels of the soft keys above y = h */
	public static void drawSoftKeys(Graphics g, int h) {
		int y = h - ScreenConfig.fontHeight - 2;
		String ok = "\u786e\u5b9a", back = "\u8fd4\u56de";
		g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
		g.setColor(0xFFFFFF);
		// confirmOnLeft swaps the two labels.
		drawString(g, ScreenConfig.confirmOnLeft ? ok : back, 2, y, true);
		String right = ScreenConfig.confirmOnLeft ? back : ok;
		drawString(g, right, ScreenConfig.width - 2 - stringWidth(right), y, true);
	}

	public static int stringWidth(String s) {
		return ScreenConfig.font.stringWidth(plain(s));
	}

	/** s without its marks */
	private static String plain(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// The marks take no width, so widths are measured without them.
			if (c != '(' && c != ')' && c != '[' && c != '|') {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** one line of marked-up text in the colour set; outline draws it with a dark edge */
	public static void drawString(Graphics g, String s, int x, int y, boolean outline) {
		drawText(s, 0, 0, 1, g, x, y, outline);
	}

	/** how many lines s takes when wrapped at width (0: no wrapping) */
	public static int countLines(String s, int width) {
		return layout(s, width, 0, 0, null, 0, 0, false);
	}

	/**
	 * Marked-up text wrapped at width (0: no wrapping), skipping its first skip lines and drawing
	 * at most rows lines (0: all) from (x, y). Returns the number of lines of the whole text.
	 */
	public static int drawText(String s, int width, int skip, int rows, Graphics g, int x, int y, boolean outline) {
		return layout(s, width, skip, rows, g, x, y, outline);
	}

	private static int layout(String s, int width, int skip, int rows, Graphics g, int x, int y, boolean outline) {
		if (s == null) {
			return 0;
		}
		// Text starts in the colour set before the call; ')' returns to it, and it is restored at
		// the end.
		int base = g != null ? g.getColor() : 0;
		int color = base, line = 0, cx = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == '[') {
				color = HIGHLIGHT;
				continue;
			}
			if (c == ')') {
				color = base;
				continue;
			}
			// '|' has no width and only breaks the line.
			int cw = c == '|' ? 0 : ScreenConfig.font.charWidth(c);
			if (c == '|' || (width > 0 && cx + cw > width)) {
				line++;
				cx = 0;
				if (c == '|') {
					continue;
				}
			}
			int row = line - skip;
			// Without g only lines are counted. Lines before skip, and past rows when rows is not
			// 0, are not drawn.
			if (g != null && row >= 0 && (rows == 0 || row < rows)) {
				int px = x + cx, py = y + row * ScreenConfig.lineHeight;
				if (outline) {
					g.setColor(0x000000);
					// The outline is a black copy one pixel down and right, drawn first.
					g.drawChar(c, px + 1, py + 1, 0);
				}
				g.setColor(color);
				g.drawChar(c, px, py, 0);
			}
			cx += cw;
		}
		if (g != null) {
			g.setColor(base);
		}
		// An empty string has 0 lines; any other has at least one, even one of marks only.
		return s.length() > 0 ? line + 1 : 0;
	}
}
