/*
 * Shows the game-over screen while active: setActive resets a frame counter and starts a tune, and
 * stops the music on leaving. update counts frames and, after the delay, turns a key press into
 * the reset script. paint draws the centered text over black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game-over view: after a lost battle, a key press leads back to the title.
 */
public final class GameView extends GameScene {
	private int timer;

	public GameView(GameCanvas canvas) {
		super(canvas);
	}

	public final void setActive(boolean active) {
		if (active) {
			timer = 0;
			MusicPlayer.play("13.mid", 1);
		} else {
			MusicPlayer.stop();
		}
	}

	public final void update() {
		timer++;
		// Keys count only once timer passes frameRate, about a second after opening;
		// KeyInput.clear then drops that press so the next screen does not see it.
		if (timer > ScreenConfig.frameRate && KeyInput.getKey() >= 0) {
			KeyInput.clear();
			canvas.runScript(new String[] {"reset"}, false);
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
		g.setColor(0xC02020);
		String over = "\u6e38\u620f\u7ed3\u675f";
		GraphicsUtil.drawString(g, over, (ScreenConfig.width - GraphicsUtil.stringWidth(over)) / 2, ScreenConfig.height / 2 - ScreenConfig.lineHeight, true);
		// The hint waits for the same delay, then blinks: timer / 8 % 2 is 0 on ticks 0-7, 16-23
		// and so on, so it shows 8 ticks and hides 8.
		if (timer > ScreenConfig.frameRate && timer / 8 % 2 == 0) {
			g.setColor(0xFFFFFF);
			String hint = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
			GraphicsUtil.drawString(g, hint, (ScreenConfig.width - GraphicsUtil.stringWidth(hint)) / 2, ScreenConfig.height / 2 + ScreenConfig.lineHeight, true);
		}
	}
}
