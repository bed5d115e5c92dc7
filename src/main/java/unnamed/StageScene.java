/*
 * Shows three sheets in turn, centred on white, then runs a script that switches to the title
 * stage. setActive(true) loads the sheets and restarts the sequence, and setActive(false) releases
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageScene extends GameScene {
	
	private int timer;
	private int stageIndex;
	private int[] stageIds = {
		6000,
		6001,
		6002
	};

	public StageScene(GameCanvas canvas) {
		super(canvas);
	}

	public final void setActive(boolean active) {
		if (active) {
			for (int i = 0; i < stageIds.length; i++) {
				GameData.getSprite(stageIds[i]);
			}
			stageIndex = 0;
			timer = 0;
		} else {
			for (int i = 0; i < stageIds.length; i++) {
				GameData.releaseSprite(stageIds[i]);
			}
			System.gc();
		}
	}

	public final void update() {
		// the last image stays twice as long
		int seconds = stageIndex == 2 ? 4 : 2;

		// Counted in ticks: at 30 fps a 2-second sheet advances on the first tick after 61 ticks,
		// when timer first exceeds 60.
		if (timer > ScreenConfig.frameRate * seconds) {
			if (stageIndex < stageIds.length - 1) {
				stageIndex++;
				timer = 0;
			} else {
				canvas.runScript(new String[] { "stage", String.valueOf(GameCanvas.TITLE), String.valueOf(1) }, false);
			}
		}
		timer++;
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);

		TileSheet sheet;
		
		if ((sheet = GameData.getSprite(stageIds[stageIndex])) != null) {
			sheet.drawTile(g, (ScreenConfig.width - sheet.getTileWidth()) / 2, (ScreenConfig.height - sheet.getTileHeight()) / 2);
		}
	}

}
