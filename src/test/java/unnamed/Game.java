package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a display, as the phone starts the MIDlet,
 * and drives it: frames run by the game's own thread, keys sent as the phone sends them.
 */
final class Game {
	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			new Thread() {
				public void run() {
					Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "engine.GameMIDlet"});
				}
			}.start();
			long end = System.currentTimeMillis() + 20000;
			while ((GameMain.canvas == null || GameMain.canvas.canvas.sceneId < 0) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			canvas = GameMain.canvas.canvas;
		}
		return canvas;
	}

	/** waits until cond holds, at most ten seconds */
	static boolean waitFor(Condition cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	interface Condition {
		boolean holds();
	}

	/** holds the key of the phone for a few frames */
	static void press(int code) throws Exception {
		KeyInput.keyEvent(true, code);
		Thread.sleep(100);
		KeyInput.keyEvent(false, code);
		Thread.sleep(150);
	}
}
