/*
 * Keeps a stack of open menu lists and draws every open level, storing four ints per depth in
 * frames. handleInput reads the keys. Up and down move the selection with a repeat delay, and key
 * 6 queues entry into the list named by the selected item's state. Key 7 queues a step back and
 * key 9 pages the description text. A queued move is applied at the start of the next handleInput
 * call, before keys are read. paint lays out each shown depth from that list's layout row and lets
 * the GameScene override each part before drawing the defaults.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 嵌套菜单框架，通过方向键进入和跳转多个子菜单
public final class NestedMenu {
	/** Ptr to item menu lists */
	public Vector[] items;
	/**
	 * One row per list, read as: [0] width, [1] visible rows, [2] description rows, [3] nonzero to
	 * remember the selection, [4] nonzero to center labels, [5] x and [6] y (-1 centers on
	 * screen), [7] drawing flag bits.
	 */
	private int[][] layout;
	/** Stack of menu frames, four ints per depth: list, selection, first and end visible row */
	public int[] frames = new int[20];
	/**
	 * One flag per depth; when set, paint draws the cursor on every row of that depth. It is
	 * cleared when that depth is left.
	 */
	public boolean[] frameFlags = new boolean[20];
	/**
	 * Top index of frames; 20 ints hold at most five depths.
	 */
	public int depth;
	/** Current menu list index */
	private int currentList;
	private int selected;
	/** Pending navigation: 1 enters targetList, -1 goes back one level */
	private int pendingAction;
	/** 目标菜单编号 */
	private int targetList;
	/** Outer frame position and size */
	private int outerX;
	public int outerY;
	public int outerWidth;
	public int outerHeight;
	public int innerX;
	private int innerY;
	public int innerWidth;
	private int innerHeight;
	/** Rows of the description area below the list */
	private int detailHeight;
	public int padding = 3;
	public int inset = 5;
	public int margin = 5;
	private int detailLines = 0;
	/** Offset for longer menu description */
	private int textScrollOffset = 0;
	/**
	 * Last selection per list, used only when that list's layout[3] is nonzero.
	 */
	private int[] savedSelections;

	private int firstVisible;
	private int endVisible;

	/**
	 * Each unit makes handleInput go back one more level.
	 */
	public int pendingMoves;
	public int scrollMarkWidth;
	public int rowHeight = ScreenConfig.lineHeight;
	/**
	 * The repeat state cycles 1 (move), 2, 0. Holding the key moves once on press, then waits
	 * about six calls, then moves every third call.
	 */
	private int upRepeatState;
	private int upRepeatCount;
	private int downRepeatState;
	private int downRepeatCount;
	public boolean keyRepeat;

	public NestedMenu(Vector[] items, int[][] layout) {
		this.items = items;
		this.layout = layout;
		savedSelections = new int[items.length];
		reset();
	}

	private int getSavedSelection(int index) {
		return layout[index][3] == 0 ? 0 : savedSelections[index];
	}

	public final void reset() {
		currentList = 0;
		depth = 0;
		frames[1] = 0;
		frames[0] = 0;
		pendingAction = 0;
		pendingMoves = 0;
		selected = getSavedSelection(currentList);
		clampWindow();
	}

	/**
	 * index is a depth and field is 0 to 3 within its four-int frame.
	 */
	public final int getFrameValue(int index, byte field) {
		return frames[(index << 2) + field];
	}

	/**
	 * index is a depth. An out-of-range stored selection falls back to the first item, and an
	 * empty list gives null.
	 */
	public final MenuItem getItem(int index) {
		Vector list = items[frames[index << 2]];
		if (list.size() > 0) {
			index = getFrameValue(index, (byte) 1);
			if (index < 0 || index >= list.size())
				index = 0;
			return (MenuItem) list.elementAt(index);
		}
		return null;
	}

	/**
	 * Updates every stacked frame showing list index, the remembered value, and the live selection
	 * when that list is on top.
	 */
	public final void setSelection(int index, int sel) {
		for (int i = 0; i <= depth; ++i)
			if (index == getFrameValue(i, (byte) 0))
				frames[(i << 2) + 1] = sel;
		savedSelections[index] = sel;
		if (currentList == index) {
			selected = sel;
			clampWindow();
		}
	}

	private void moveSelection(int delta) {
		// Adding size before the modulo wraps -1 from row 0 to the last row, so size 5 gives 4.
		// The list must be non-empty, as handleInput ensures.
		selected = (selected + delta + items[currentList].size()) % items[currentList].size();
		clampWindow();
		textScrollOffset = 0;
	}

	/**
	 * Wraps an out-of-range selection, pulls the window back when it runs past the list end, then
	 * scrolls just enough to keep selected inside [firstVisible, endVisible). With 4 rows,
	 * selected 6 and window 0 to 4, the window becomes 3 to 7.
	 */
	private void clampWindow() {
		int size = items[currentList].size();
		if (selected < 0)
			selected = size - 1;
		if (selected >= size)
			selected = 0;
		if (firstVisible <= 0) {
			firstVisible = 0;
			endVisible = layout[currentList][1];
		}
		while (firstVisible > 0 && size < endVisible) {
			--firstVisible;
			endVisible = firstVisible + layout[currentList][1];
		}
		if (selected < firstVisible) {
			firstVisible = selected;
			endVisible = firstVisible + layout[currentList][1];
		}
		if (selected >= endVisible) {
			endVisible = selected + 1;
			firstVisible = endVisible - layout[currentList][1];
		}
	}

	public final int handleInput() {
		// Queued enter and back moves run first, and each pendingMoves unit turns into one more
		// back step.
		while (pendingAction != 0 || pendingMoves > 0) {
			// A negative target state enters nothing.
			if (this.pendingAction > 0 && this.targetList >= 0) {
				// The current depth's scroll window is saved before pushing, so a later back
				// restores it.
				this.frames[(this.depth << 2) + 2] = this.firstVisible;
				this.frames[(this.depth << 2) + 3] = this.endVisible;
				++this.depth;
				this.currentList = this.targetList;
				this.selected = this.getSavedSelection(this.currentList);
				this.frames[this.depth << 2] = this.currentList;
				this.frames[(this.depth << 2) + 1] = this.selected;
				this.firstVisible = 0;
				this.clampWindow();
			}
			if (this.pendingAction < 0) {
				this.frameFlags[this.depth] = false;
				--this.depth;
				this.currentList = this.frames[this.depth << 2];
				this.selected = this.frames[(this.depth << 2) + 1];
				this.firstVisible = this.frames[(this.depth << 2) + 2];
				this.endVisible = this.frames[(this.depth << 2) + 3];
			}
			this.pendingAction = 0;
			this.textScrollOffset = 0;
			if (pendingMoves > 0) {
				pendingAction = -1;
				pendingMoves--;
			}
		}
		clampWindow();
		// The top frame always mirrors the live selection, because paint and getItem read it from
		// frames.
		frames[(depth << 2) + 1] = selected;
		if (items[currentList].size() > 0) {
			// Keys 2 and 3 move up and down; keys 4 and 5 do too only when keyRepeat is on.
			if (KeyInput.isPressed(2) || keyRepeat && KeyInput.isPressed(4)) {
				if (upRepeatState < 2 || ++upRepeatCount > 3)
					upRepeatState = ++upRepeatState % 3;
				if (upRepeatState == 1) {
					moveSelection(-1);
					return 1;
				}
			} else {
				this.upRepeatState = 0;
				this.upRepeatCount = 0;
			}
			if (KeyInput.isPressed(3) || keyRepeat && KeyInput.isPressed(5)) {
				if (downRepeatState < 2 || ++downRepeatCount > 3)
					downRepeatState = ++downRepeatState % 3;
				if (downRepeatState == 1) {
					moveSelection(1);
					return 1;
				}
			} else {
				this.downRepeatState = 0;
				this.downRepeatCount = 0;
			}
			if (KeyInput.isPressed(6)) {
				KeyInput.clear();
				this.pendingAction = 1;
				// The selected item's state names the list to open next.
				this.targetList = ((MenuItem) items[currentList].elementAt(selected)).state;
				this.savedSelections[currentList] = selected;
				return 2;
			}
		}
		if (KeyInput.isPressed(7)) {
			KeyInput.clear();
			// At depth 0 nothing is popped, but 3 is still returned so the caller can close the
			// menu.
			if (depth > 0)
				this.pendingAction = -1;
			this.savedSelections[currentList] = selected;
			return 3;
		}
		if (KeyInput.isPressed(9)) {
			KeyInput.clear();
			// Pages by the description row count and wraps to the first page once the next page
			// would start at or past detailLines, which paint records.
			if (this.textScrollOffset + this.layout[this.currentList][2] < detailLines) {
				textScrollOffset += layout[currentList][2];
			} else
				textScrollOffset = 0;
			return 1;
		}
		return 0;
	}

	public final void paint(GameScene screen, Graphics g) {
		for (int i = 0; i <= depth; ++i) {
			int listIndex;
			// Lower depths use their stored frame values; only the top depth uses the live
			// selection and window.
			if (screen.isFrameShown(i)) {
				listIndex = frames[(i << 2)];
				int sel = (i == depth) ? selected : frames[(i << 2) + 1];
				int first = (i == depth) ? firstVisible : frames[(i << 2) + 2];
				int end = (i == depth) ? endVisible : frames[(i << 2) + 3];
				Vector list = items[listIndex];
				innerWidth = layout[listIndex][0];
				innerHeight = layout[listIndex][1] * rowHeight;
				detailHeight = layout[listIndex][2];
				if (detailHeight != 0)
					innerHeight += detailHeight * rowHeight + (margin << 1);
				innerY = layout[listIndex][6] == -1 ? (ScreenConfig.height - innerHeight) / 2 : layout[listIndex][6];
				innerX = layout[listIndex][5] == -1 ? (ScreenConfig.width - innerWidth) / 2 : layout[listIndex][5];
				// The outer box adds inset sideways, padding vertically and margin on both. With
				// innerWidth 100, inset 5 and margin 5, outerWidth is 120 and outerX is innerX -
				// 10.
				outerWidth = innerWidth + 2 * inset + 2 * margin;
				outerHeight = innerHeight + 2 * padding + 2 * margin;
				outerX = innerX - inset - margin;
				outerY = innerY - padding - margin;
				TileSheet cursorImg = GameData.getSprite(6026);
				// Centers the cursor graphic vertically within a row.
				int cursor = (ScreenConfig.lineHeight + 2 - cursorImg.getTileHeight()) / 2;
				int flags = layout[listIndex][7];
				// When the scene handles this depth itself, all default drawing is skipped.
				if (!screen.handleOverlay(g, i)) {
					if ((flags & 16) != 0)
						GraphicsUtil.fillBox(g, outerX, outerY, outerWidth, outerHeight, 2);
					// A 5-pixel scroll bar appears only when the list has more items than visible
					// rows, and rows narrow to make room for it.
					scrollMarkWidth = list.size() > layout[listIndex][1] ? 5 : 0;
					if (scrollMarkWidth > 0) {
						int scrollX = innerX + innerWidth;
						if ((flags & 16) == 0)
							scrollX -= 3;
						int barHeight = layout[listIndex][1] * rowHeight;
						GraphicsUtil.drawScrollBar(g, scrollX, innerY, barHeight, first, layout[listIndex][1], list.size());
					}
					MenuItem selectedItem = null;
					for (int row = first, line = 0; row < list.size() && row < end; ++row, ++line) {
						int rowY = 1 + line * rowHeight;
						int textX = innerX + 3;
						int textY = innerY + rowY;
						MenuItem menuItem = (MenuItem) list.elementAt(row);
						g.setColor(16777215);
						// Flag 4 draws the cursor; the last cursor row becomes the item whose
						// description is shown.
						if ((flags & 4) != 0 && (sel == row || frameFlags[i])) {
							GraphicsUtil.drawCursor(g, innerX + 4, textY + cursor,
								layout[listIndex][0] - scrollMarkWidth - 8);
							selectedItem = menuItem;
						}
						// A true result from drawPart replaces the default icon, label, number and
						// detail for that row.
						if (!screen.drawPart(g, i, menuItem, row, textX, textY - 2)) {
							int offset = 0;
							if ((flags & 8) != 0) {
								TileSheet icon = GameData.getSprite(menuItem.attrs[0]);
								icon.drawTileAt(g, menuItem.attrs[1], textX - 1, textY + 1);
								offset = icon.getTileWidth() + 2;
							}
							if ((flags & 1) != 0)
								if (layout[listIndex][4] == 0) {
									GraphicsUtil.drawText(menuItem.label, 999, 0, 99, g, textX + offset, textY - 2, ScreenConfig.textOutline);
									offset += GraphicsUtil.stringWidth(menuItem.label);
								} else {
									int labelX = innerX
										+ (innerWidth - scrollMarkWidth - GraphicsUtil.stringWidth(menuItem.label)) / 2;
									GraphicsUtil.drawText(menuItem.label, 999, 0, 99, g, labelX + 1, textY - 2, ScreenConfig.textOutline);
									offset = innerX + (innerWidth - scrollMarkWidth - GraphicsUtil
										.stringWidth(menuItem.label)) / 2
										+ 1
										+ GraphicsUtil.stringWidth(menuItem.label) - textX;
								}
							if ((flags & 2) != 0) {
								int number;
								// 9999 means the item shows no number.
								if ((number = menuItem.attrs[2]) != 9999)
									GraphicsUtil.drawNumber(number, false, 2, g, textX + innerWidth - scrollMarkWidth
										- 6, textY);
							}
							String detail;
							if ((flags & 32) != 0 && (detail = menuItem.detail) != null)
								GraphicsUtil.drawText(detail, 999, 0, 99, g, textX + offset
									+ menuItem.attrs[3] - 5, textY, ScreenConfig.textOutline);
						}
						screen.drawAt(g, i, menuItem, textX, textY);
					}
					if ((flags & 16) != 0)
						GraphicsUtil.drawBorder(g, outerX, outerY, outerWidth, outerHeight, 0);
					if (selectedItem != null && !screen.drawSelected(g, i, selectedItem))
						if (detailHeight > 0) {
							int descY = outerY + layout[listIndex][1] * rowHeight + 8;
							if ((flags & 16) == 0) {
								g.setColor(15855839);
								g.drawLine(innerX - 8 - 1, descY + 1, innerX + innerWidth + 8, descY + 4);
							}
							String menuDesc;
							if ((menuDesc = selectedItem.detail) != null) {
								g.setColor(16777215);
								// The number of lines drawn is stored so key 9 knows when to wrap
								// back to the first page.
								detailLines = GraphicsUtil.drawText(menuDesc, innerWidth - 4, textScrollOffset,
									detailHeight, g, innerX + 3, descY + 16 - 1, ScreenConfig.textOutline);
							}
						}
				}
			}
		}
	}

	public final void setOuterY(int y) {
		this.outerY = y;
		// innerY is kept in step with padding and margin.
		this.innerY = this.outerY + this.padding + this.margin;
	}
}
