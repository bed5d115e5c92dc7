/*
 * Moves and draws one Unit's sprite through timed poses. advance steps the current state by one
 * tick, taking horizontal velocity from tables that are mirrored for player units, or a vertical
 * offset for state 5. It returns true only once the state is back at 0. paint picks a tile and
 * position by mode, blinks the sprite when disabled, and then overlays a marker for state 4 or the
 * HP and SP change numbers for state 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 精灵动画播放器，根据状态播放动作帧并显示数值变化
public final class SpriteAnimator {
	private Unit host;
	public boolean enabled = true;
	/** X, Y coordinates (center bottom) */
	public int posX;
	public int posY;
	private int velX;
	private int velY;
	private int offsetY;
	/** Pose/animation state */
	private int state;
	/** Current step in animation sequence */
	private int stepIndex;
	private static byte[] jumpVelocities = {3, -2, 2, -1, 1, 0, 0, 0, 0};
	private static byte[] walkSteps = {1,-1,1,-1,1,-1,0};
	private static byte[] landOffsets = {0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0};
	private static byte[] shakeOffsets = {0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0};
	/** Drawing mode */
	public int mode = 0;
	public int drawX;
	public int drawY;
	public int anchorX;
	public int anchorY;
	private boolean stateDone;
	public int frameIndex;
	public int bounceOffset;
	private int blinkCount;
	private int tick = 0;

	public SpriteAnimator(Unit host) {
		this.host = host;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		velX = (velY = offsetY = 0);
	}

	public final void setState(int state) {
		this.state = state;
		stepIndex = 0;
		velX = velY = 0;
		stateDone = false;
	}

	/**
	 * Each state runs for a fixed number of ticks and then falls back to state 0.
	 */
	public final boolean advance() {
		switch (state) {
			case 0:
				velX = (velY = 0);
				break;

			case 1:
				if (stepIndex < jumpVelocities.length) {
					velX = jumpVelocities[stepIndex];
					velX = host.isPlayer ? -velX : velX;
					velY = 0;
				} else setState(0);
				break;

			case 2:
				if (stepIndex < walkSteps.length) {
					velX = walkSteps[stepIndex];
					velX = host.isPlayer ? -velX : velX;
					velY = 0;
				} else setState(0);
				break;

			case 3:
				if (stepIndex < 12) {
					// The first four ticks stand still, then the sprite moves 26 per tick.
					velX = stepIndex > 3 ? host.isPlayer ? -26 : 26 : 0;
					velY = 0;
				} else setState(0);
				break;

			case 4:
				if (stepIndex < 7) {
					velX = (velY = 0);
				} else
					setState(0);
				break;

			case 5:
				if (stepIndex < landOffsets.length) {
					// With no HP change, the HP pass is marked done at once, so the numbers drawn
					// belong to the SP change.
					if (host.hpChange == 0 && stepIndex == 0)
						stateDone = true;
					offsetY = landOffsets[stepIndex];
				} else {
					// A second pass of the offsets runs only when an SP change exists and the HP
					// pass was not skipped.
					if (stateDone || host.spChange == 0)
						setState(0);
					else {
						stateDone = true;
						stepIndex = 0;
					}
				}
				break;
		}
		stepIndex++;

		if (state == 0) return true;
		else return false;
	}

	public final void paint(Graphics g) {
		// A disabled player unit blinks for eight frames, hidden on the third and sixth, and is
		// not drawn afterwards.
		if (!enabled && host.isPlayer) {
			if (blinkCount > 7)
				return;

			blinkCount++;
			if (blinkCount % 3 == 0) return;
		}

		// Non-player units are drawn 5 pixels lower.
		int shiftY = host.isPlayer ? 0 : 5;
		int drawOffset = 0;
		int x = 0;
		int y = 0;
		int width;
		int height;
		int tileIndex = 0;
		TileSheet sheet;

		width = (sheet = GameData.getSprite(host.imageId)).getTileWidth();
		height = sheet.getTileHeight();

		tick++;
		// tick wraps after 100 so the modulo-20 blink below stays periodic.
		tick = tick > 100? 0 : tick;
		switch (mode) {
		case 0:
			drawX = 0;
			drawY = 0;
			if (!host.isPlayer && host.knockedOut) {
				tileIndex = 3;
			}
			else {
				// The bounce decays by 2 per frame down to 0, and it is mirrored for non-player
				// units.
				bounceOffset = bounceOffset - 2 >= 0 ? bounceOffset - 2 : 0;
				if (host.isPlayer) {
					tileIndex = 0;
					drawOffset = bounceOffset;
				}
				else {
					drawOffset = -bounceOffset;
					if (state == 1 || state == 2) {
						tileIndex = 2;
					} else if (tick % 20 == 0) {
						tileIndex = 1;
					} else
						tileIndex = 0;
				}
			}
			x = posX + velX - width / 2;
			y = posY - height;
			break;

		case 1:
			// Frames beyond the shake table add no shake.
			byte shake = (frameIndex < shakeOffsets.length) ? shakeOffsets[frameIndex] : 0;
			if (frameIndex > 3 && frameIndex <= 7) {
				tileIndex = 1;
				if (host.isPlayer) {
					tileIndex = 0;
				}

			}
			if (!host.isPlayer) {
				tileIndex = 0;
			}
			// The shake accumulates into drawX for player units only.
			drawX += host.isPlayer ? -shake : 0;
			frameIndex++;
			// falls through to the shared position calculation
		case 2:
		case 3:
		case 4:
			// Modes 1 to 4 place the sprite by drawX and drawY instead of posX and posY.
			x = drawX + velX - width / 2;
			y = drawY - height;
			break;
		}
		sheet.drawTileAt(g, tileIndex, x + drawOffset, y + shiftY);
		switch (state) {
		case 4:
			TileSheet tileSheet;
			if ((tileSheet = GameData.getSprite(6105)) != null)
				tileSheet.drawTile(g, posX - tileSheet.getTileWidth() / 2, posY + offsetY  - 7 - tileSheet.getTileHeight());
			break;
		case 5:
			if(host.hpChange != 0 || host.spChange != 0) {
				if(!stateDone) {
					// The sprite sheet for the number is chosen by the sign of the change.
					int sheetId = host.hpChange > 0 ? 6055 : 6054;
					GraphicsUtil.drawNumber(host.hpChange, 1, GameData.getSprite(sheetId), g, posX, posY + offsetY - 7);
				}
				else {
					int sheetId = host.spChange > 0 ? 6057 : 6056;
					GraphicsUtil.drawNumber(host.spChange, 1, GameData.getSprite(sheetId), g, posX, posY + offsetY - 7);
				}
			}
			break;
		}
	}
}
