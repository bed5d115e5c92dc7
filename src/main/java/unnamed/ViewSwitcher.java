/*
 * Creates one child scene from param when activated (0, 1 or 2) and forwards update and paint to
 * it. On deactivation it deactivates the child, drops it and requests garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 视图切换器，根据模式创建并切换子视图
public final class ViewSwitcher extends GameScene {
	private GameScene view;

	public ViewSwitcher(GameCanvas canvas) {
		super(canvas);
	}

	public final void setActive(boolean active) {
		if (active) {
			switch (this.param) {
				case 0:
					view = new StageScene(canvas);
					break;

				case 1:
					view = new MenuScreen(canvas);
					break;

				case 2:
					view = new GameView(canvas);
					break;
			}

			view.setActive(true);
		} else {
			view.setActive(false);
			view = null;
			System.gc();
		}
	}

	public final void update() {
		// Between deactivation and the next activation there is no child, so nothing runs.
		if (view != null)
			view.update();
	}

	public final void paint(Graphics g) {
		if (view != null)
			view.paint(g);
	}
}
