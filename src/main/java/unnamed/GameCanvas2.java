/*
 * Full-screen canvas that owns the game's single update and render thread and switches on a byte
 * state: 0 runs and paints a lazily built GameCanvas, 2 shows a pause screen until KeyInput
 * reports 6 pressed, and 1 only paints a loading message. The constructor loads game data and the
 * saved sound config, then starts the thread, which updates, calls repaint and serviceRepaints,
 * and sleeps to hold ScreenConfig.frameRate. Input callbacks forward to KeyInput, and hideNotify
 * pauses both the loop and the music. In scaled mode paint draws into an off-screen image and
 * copies each pixel into a 2x2 block before drawing it to the screen.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
	
	private GameMIDlet midlet;
	private GameCanvas game;
	
	/**
	 * Singleton guard: a second construction throws.
	 */
	private static GameCanvas2 instance = null;
	
	private boolean running;
	public static boolean debugMode;
	public static int soundLevel = 2;
	public static boolean useProxy = true;
	private boolean paused = false;
	
	/**
	 * Shared by run and paint: -1 until the constructor is done, then 0 scene, 1 loading, 2 pause.
	 */
	private byte state = -1;
	
	private int frameCounter, frameRate = 1;
	private Image backBuffer;
	private int[] pixels, doubledPixels;
	private Graphics bufferGraphics, screenGraphics;
	
	private TileSheet overlay;

	public GameCanvas2(GameMIDlet midlet) {
		if (instance != null) {
			throw new RuntimeException();
		}
		
		instance = this;
		this.midlet = midlet;
		
		setFullScreenMode(true);
		running = true;
		
		byte[] buf;
		GameData.init();
		Constants.prepare((buf = "Hime".getBytes()));
		Constants.setup(buf);
		Constants.load();
		Bootstrap.init(midlet);
		
		// Config record: byte 0 is the sound level and byte 1 the proxy flag; the defaults 2 and
		// true remain when nothing was read.
		if ((buf = ItemsUtil.readData("config")) != null) {
			soundLevel = buf[0];
			useProxy = buf[1] != 0;
		}
		
		// Volume is level times 40, so level 2 gives 80.
		MusicPlayer.setVolume(soundLevel * 40);
		
		GameMain.setup();
		
		state = 0;
		frameRate = ScreenConfig.frameRate;
		
		Thread th = new Thread(this);
		th.start();
		
		if (ScreenConfig.showOverlay) {
			overlay = GameData.getSprite(ScreenConfig.overlayId + 6000);
		}
	}
	
	protected final void pointerPressed(int x, int y) {
		KeyInput.pointerEvent(x, y, true);
	}
	
	protected final void pointerReleased(int x, int y) {
		KeyInput.pointerEvent(x, y, false);
	}
	
	public final void keyPressed(int k) {
		if (!paused) {
			KeyInput.keyEvent(true, k);
		}
	}
	
	public final void keyReleased(int k) {
		if (!paused) {
			KeyInput.keyEvent(false, k);
		}
	}
	
	public final void hideNotify() {
		paused = true;
		
		KeyInput.clear();
		MusicPlayer.pauseMusic();
		
		setState((byte)2);
	}
	
	/**
	 * Showing the canvas again does not leave state 2; only the key check in run does.
	 */
	public final void showNotify() {
		paused = false;
		
		repaint();
		serviceRepaints();
	}
	
	public final void run() {
		try {
			while (running) {
				if (!paused) {
					long startTime = System.currentTimeMillis();

					switch (state) {
						// scene
						case 0: {
							// The scene is built lazily on the loop thread, so paint checks game
							// for null.
							if (game == null) {
								game = new GameCanvas(this);
							}
							game.update();
							
							break;
						}
						
						// pause
						case 2: {
							if (KeyInput.isPressed(6)) {
								// Input is cleared before leaving pause so the resume key is not
								// also seen by the scene.
								KeyInput.clear();
								MusicPlayer.replay();
								
								setState((byte)0);
							}
							
							break;
						}
						
					}

					repaint();
					serviceRepaints();
					
					frameCounter++;

					if (frameCounter == frameRate * ScreenConfig.gcIntervalSeconds) {
						frameCounter = 0;
						System.gc();
					}

					long time;
					// Sleeps for the rest of the frame budget minus 7 ms: at 20 fps a 30 ms tick
					// sleeps 50 - 30 - 7 = 13 ms, and there is no sleep once the budget is used
					// up.
					if ((time = (1000 / frameRate) - System.currentTimeMillis() + startTime) - 7 > 0) {
						try {
							Thread.sleep(time - 7);
						} catch (Exception ex) { }
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (Exception ex) { }
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Reached when running goes false or an exception ends the loop; either way the app
		// closes.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
	
	protected final void paint(Graphics g) {
		g.setFont(ScreenConfig.font);
		
		Graphics working;
		
		// Scaled mode renders at logical size into a buffer created on the first paint and keeps
		// the real Graphics for the final copy.
		if (ScreenConfig.scaled) {
			if (ScreenConfig.scaled && backBuffer == null) {
				backBuffer = Image.createImage(ScreenConfig.width, ScreenConfig.height);
				pixels = new int[ScreenConfig.width * ScreenConfig.height];
				doubledPixels = new int[((ScreenConfig.width << 1) * ScreenConfig.height) << 1];
				
				bufferGraphics = backBuffer.getGraphics();
			}

			bufferGraphics.setFont(ScreenConfig.font);
			screenGraphics = g;
			working = bufferGraphics;
		} else {
			if (ScreenConfig.needsPrepare) {
				GraphicsUtil.prepare(g);
			}
			working = g;
		}

		switch (state) {
			case 0: {
				if (game != null) {
					game.paint(working);
				}
				break;
			}
			
			// loading
			case 1: {
				working.setColor(0x000000);
				working.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
				working.setColor(0xFFFFFF);
				working.drawString("读取中", ScreenConfig.width - (ScreenConfig.charWidth * 3) - 10, ScreenConfig.height - ScreenConfig.lineHeight + ScreenConfig.textOffset - 3, 0);
				
				break;
			}
			
			case 2: {
				working.setColor(0x000000);
				working.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
				working.setColor(0xFFFFFF);
				// Centres a two-line block vertically, with the title on the first line and the
				// hint on the second.
				int textY = (ScreenConfig.height - (((ScreenConfig.lineHeight << 1)))) / 2 + ScreenConfig.textOffset;
				int hintWidth = GraphicsUtil.stringWidth(GameData.getString(GameData.pauseHintId));
				if (game != null) {
					GraphicsUtil.drawText(GameData.getString(GameData.pauseTitleId), 0, 0, 1, working, (ScreenConfig.width - (ScreenConfig.charWidth << 2)) / 2, textY, ScreenConfig.textOutline);
					GraphicsUtil.drawText(GameData.getString(GameData.pauseHintId), 0, 0, 1, working, (ScreenConfig.width - hintWidth) / 2, textY + ScreenConfig.lineHeight, ScreenConfig.textOutline);
				}
				break;
			}
		}
		
		if (ScreenConfig.scaled) {
			backBuffer.getRGB(pixels, 0, ScreenConfig.width, 0, 0, ScreenConfig.width, ScreenConfig.height);
			
			// every source pixel is written twice on two output rows
			for (int i = 0, j = 0, row = 0; row < ScreenConfig.height; row++, i += ScreenConfig.width * ScreenConfig.scale << 1, j += ScreenConfig.width) {
				for (int k = 0, l = i, p2 = i + ScreenConfig.width * ScreenConfig.scale; k < ScreenConfig.width; k++) {
					doubledPixels[l++] = pixels[j + k];
					doubledPixels[l++] = pixels[j + k];
					doubledPixels[p2++] = pixels[j + k];
					doubledPixels[p2++] = pixels[j + k];
				}
			}
			
			// The translation stays on screenGraphics, so the overlay and KeyInput drawing below
			// use the shifted origin.
			screenGraphics.translate(ScreenConfig.shiftX, ScreenConfig.shiftY);
			screenGraphics.drawRGB(doubledPixels, 0, ScreenConfig.width * ScreenConfig.scale, 0, 0,
									ScreenConfig.width * ScreenConfig.scale, ScreenConfig.height * ScreenConfig.scale, false);
			working = screenGraphics;
		}
		
		GraphicsUtil.finish(working);
		
		// Overlay and key UI are drawn after the copy, so they are not enlarged.
		if (ScreenConfig.showOverlay) {
			overlay.drawTileAt(working, 0, 0, 0);
			overlay.drawTileAt(working, 1, 0, ScreenConfig.height - overlay.getTileHeight());
		}
		
		KeyInput.paint(working);

		frameCounter++;
		if (frameCounter == frameRate * ScreenConfig.gcIntervalSeconds) {
			frameCounter = 0;
			System.gc();
		}
	}
	
	/**
	 * Repaints synchronously, so the new state is on screen when this returns.
	 */
	public final void setState(byte state) {
		this.state = state;
		
		repaint();
		serviceRepaints();
	}
	
	public final void release() {
        GameData.release();
		game = null;
		
        System.gc();
	}
	
	/**
	 * Clearing running also ends the loop, which then destroys the midlet; the two bytes match
	 * what the constructor reads.
	 */
	public final void saveConfig() {
		running = false;
		ItemsUtil.writeData(new byte[] { (byte)soundLevel, (byte)(useProxy ? 1 : 0) }, "config", true);
	}
	
	public final String readAppProperty(String k) {
		return midlet.getAppProperty(k);
	}
}
