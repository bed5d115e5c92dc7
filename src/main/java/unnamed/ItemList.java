/*
 * Keeps a growing list of FishItem entries with a selected index and draws it as a boxed menu,
 * with names on the left, two-digit counts on the right and the selected row in light blue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ItemList {
	
	Vector items;
	/**
	 * count mirrors items.size() after addItems, and render loops over count, so keep both in step
	 * when changing items.
	 */
	int selected, count;
	
	final FishingScene owner;

	public ItemList(FishingScene scene) {
		owner = scene;
		items = new Vector();
		selected = 0;
		count = 0;
	}
	
	public final void addItems(Vector add) {
		for (int i = 0; i < add.size(); i++) {
			items.addElement(add.elementAt(i));
		}
		count = items.size();
	}
	
	public final void render(Graphics g) {
		int textY, boxY;
		
		textY = ScreenConfig.height / 2 - ((ScreenConfig.lineHeight << 1)) - 4;
		boxY = textY - 2;

		// The black box is drawn even for an empty list, at zero height.
		GraphicsUtil.fillBox(g, 7, boxY, ScreenConfig.width - 20, (ScreenConfig.lineHeight + 2) * count, 0x000000);
		
		if (items.size() == 0) {
			return;
		}
		
		for (int i = 0; i < count; i++) {
			g.setColor(0xFFFFFF);
			if (i == selected) {
				g.setColor(0x22CEFF);
			}
			
			GraphicsUtil.drawString(g, ((FishItem)items.elementAt(i)).name, 10, textY + i * (ScreenConfig.lineHeight + 2), ScreenConfig.textOutline);
			GraphicsUtil.drawNumber(((FishItem)items.elementAt(i)).count, false, 2, g, ScreenConfig.width - 20 + 7 - 10, textY + i * (ScreenConfig.lineHeight + 2));
		}
		
		GraphicsUtil.drawBorder(g, 5, boxY - 2, ScreenConfig.width - 16, ((ScreenConfig.lineHeight + 2)) * count + 4, 0x000000);
	}

}
