/*
 * Base for the canvas's scenes: each holds the shared GameCanvas, the parameter from its last
 * activation, and its visibility and active flags. activate calls the subclass hook setActive only
 * when the active flag changes, so repeated calls with the same flag just update param. Subclasses
 * supply update and paint, and the remaining frame-index hooks default to drawing nothing,
 * returning false, or true for isFrameShown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScene
{
	/** 指向主游戏 Canvas 的引用 */
	public GameCanvas canvas;

	/** 激活时传入的参数 */
	public int param;

	/** 指明当前 Scene 是否可见 */
	public boolean visible = true;

	/** 指明当前 Scene 是否被激活 */
	boolean active;

	public GameScene(GameCanvas mainCanvas)
	{
		canvas = mainCanvas;
	}

    /**
     * 激活或停用Scene，状态改变时调用 setActive。
     */
	public final void activate(boolean active, int param)
	{
		if (this.active != active)
		{
			this.active = active;
			setActive(this.active);
		}
		this.param = param;
		System.gc();
	}

	public void setActive(boolean active){}

	public abstract void update();

	public abstract void paint(Graphics g);

	public boolean handleOverlay(Graphics g, int frameIndex){return false;}

	public boolean isFrameShown(int frameIndex)
	{return true;}

	public void drawAt(Graphics g, int frameIndex, MenuItem item, int x, int y)
	{}

	public boolean drawSelected(Graphics g, int frameIndex, MenuItem item)
	{return false;}

	public boolean drawPart(Graphics g, int frameIndex, MenuItem item, int row, int x, int y)
	{return false;}

}
