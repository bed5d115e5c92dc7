package engine;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.MusicPlayer;

/**
 * The MIDlet the phone starts: shows the game's canvas.
 */
public class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;
	private GameCanvas2 canvas;

	protected void startApp() {
		Display display = Display.getDisplay(this);
		if (canvas == null) {
			instance = this;
			// a screen is current before the canvas: its showNotify repaints the current screen
			display.setCurrent(new Form(""));
			canvas = new GameCanvas2(this);
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
		MusicPlayer.pauseMusic();
	}

	public void destroyApp(boolean unconditional) {
		MusicPlayer.stop();
	}

	/** asks the phone to open url; true when the game must close first */
	public static boolean requestLaunch(String url) {
		try {
			return instance.platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			return false;
		}
	}
}
