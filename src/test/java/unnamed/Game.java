package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a display, as the phone starts the MIDlet,
 * and drives it: frames run by the game's own thread, keys sent as the phone sends them.
 */
final class Game {
	static GameCanvas canvas;
	/** the scene the game started in, and whether the title menu followed */
	static int startScene = -1;
	static boolean menuReached;

	static synchronized GameCanvas start() throws Exception {
		// The emulator is started only once per run. Every test class gets this same game, so
		// static game state left by one test carries into the next.
		if (canvas == null) {
			// Headless.main runs on its own thread so that this thread can go on polling for the
			// map while the emulator runs.
			new Thread() {
				public void run() {
					Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "engine.GameMIDlet"});
				}
			}.start();
			long end = System.currentTimeMillis() + 20000;
			// This waits at most 20 seconds for the map and a scene id of 0 or more. If the map is
			// still null then, the next line throws a NullPointerException.
			while ((GameMain.map == null || GameMain.map.canvas.sceneId < 0) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			canvas = GameMain.map.canvas;
			startScene = canvas.sceneId;
			// This is false if the title's param never reaches 1 within ten seconds; start still
			// returns the canvas.
			menuReached = waitFor(new Condition() {
				public boolean holds() {
					return canvas.getScene(GameCanvas.TITLE).param == 1;
				}
			});
		}
		return canvas;
	}

	/** back to the title, then a new game: answers the sound prompt once, closes the opening message */
	static GameCanvas newGame() throws Exception {
		final GameCanvas c = start();
		waitFor(new Condition() {
			public boolean holds() {
				return c.sceneId != GameCanvas.TITLE || c.getScene(GameCanvas.TITLE).param == 1;
			}
		});
		closeMessages(c);
		// a battle or mini-game a failed test left behind
		c.sceneLevel = 0;
		c.busyCount = 0;
		reset(c);
		// This presses fire at most 30 times, about 10.5 seconds at 350 ms each, through the sound
		// prompt and opening message.
		for (int i = 0; i < 30 && c.sceneId != GameCanvas.MAP; i++) {
			press(-5);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return c.isReady();
			}
		});
		return c;
	}

	/** back to the title after a new game, with the cursor on its first option */
	static GameCanvas toTitle() throws Exception {
		GameCanvas c = newGame();
		reset(c);
		return c;
	}

	/** the game starts anew: the title, the party gone */
	static void reset(final GameCanvas c) throws Exception {
		c.runScript(new String[] {"reset"}, false);
		waitFor(new Condition() {
			public boolean holds() {
				return c.sceneId == GameCanvas.TITLE && c.party.size() == 0;
			}
		});
		Thread.sleep(300);
	}

	static boolean waitForScene(final GameCanvas c, final int id) throws Exception {
		return waitFor(new Condition() {
			public boolean holds() {
				return c.sceneId == id;
			}
		});
	}

	/** waits until the private byte field state of a scene holds value */
	static boolean waitForState(final Object scene, final int value) throws Exception {
		final java.lang.reflect.Field state = field(scene.getClass(), "state");
		return waitFor(new Condition() {
			public boolean holds() {
				try {
					// The field must be declared byte, as getByte on any other type throws instead
					// of returning false.
					return state.getByte(scene) == value;
				} catch (IllegalAccessException ex) {
					return false;
				}
			}
		});
	}

	/** a private field of a scene, to watch its state */
	static java.lang.reflect.Field field(Class type, String name) throws Exception {
		java.lang.reflect.Field x = type.getDeclaredField(name);
		x.setAccessible(true);
		return x;
	}

	/** fire until no message is open */
	static void closeMessages(GameCanvas c) throws Exception {
		for (int i = 0; i < 20 && !c.isReady(); i++) {
			press(-5);
		}
	}

	/** waits until cond holds, at most ten seconds */
	static boolean waitFor(Condition cond) throws Exception {
		// The condition is tested before the deadline, so one that already holds returns true at
		// once. Callers that ignore the false result carry on after ten seconds.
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
		// The codes are the phone's: -5 fire, -4 right, -2 down, -1 up, as the tests use them.
		KeyInput.keyEvent(true, code);
		Thread.sleep(200);
		KeyInput.keyEvent(false, code);
		Thread.sleep(150);
	}
}
