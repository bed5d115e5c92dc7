/*
 * Static wrapper around one MIDP Player that plays MIDI files from /audio/. It remembers the
 * current name and loop count, so play can resume instead of reloading, replay can restart after a
 * pause, and setVolume can start the music again when volume rises from zero. Every public call
 * returns at once when ScreenConfig.soundMode is zero or less.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	private static Player player;
	private static String currentName;
	private static int currentLoop;
	private static int volume = 100;

	public static void setVolume(int v) {
		if (ScreenConfig.soundMode <= 0) {
			return;
		}
		try {
			// A volume of zero or less closes the player; raising it from zero reloads
			// currentName, because no player was kept.
			if (v > 0) {
				if (volume > 0) {
					volume = v;
					if (player != null) {
						((VolumeControl)player.getControl("VolumeControl")).setLevel(v);
					} else {
						play(currentName, -1);
					}
				} else {
					volume = v;
					play(currentName, -1);
				}
			} else {
				volume = v;
				stop();
			}
		} catch (Exception ex) {
			volume = v;
			if (v > 0) {
				play(currentName, -1);
			}
		}		
	}
	
	public static void play(String name, int loop) {
		if (ScreenConfig.soundMode <= 0) {
			return;
		}
		
		// The same track with the same loop count and a live player only resumes, keeping the play
		// position.
		if (currentName != null && player != null && currentName.equals(name) && currentLoop == loop) {
			resume();
		} else {
			if (name == null) {
				return;
			}
			if (player != null) {
				stop();
			}
			
			currentName = name;
			currentLoop = loop;
			
			// At volume 0 the name is still recorded but nothing is loaded, so a later setVolume
			// can start it.
			if (volume != 0) {
				try {
					InputStream in = name.getClass().getResourceAsStream("/audio/" + name);
					player = Manager.createPlayer(in, "audio/midi");
					player.realize();
					((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
					player.setLoopCount(loop);
					resume();
				} catch (Exception ex) {
					// On a load failure the name is forgotten, so replay does not retry the same
					// track.
					currentName = null;
					if (player != null) {
						player.close();
					}
					player = null;					
				}
			}
		}
	}
	
	private static void resume() {
		if (ScreenConfig.soundMode <= 0) {
			return;
		}
		try {
			if (player != null && !(player == null || player.getState() == Player.STARTED)) {
				player.start();
			}
		} catch (Exception ex) {
			player = null;
		}
	}
	
	public static void pause() {
		if (ScreenConfig.soundMode <= 0) {
			return;
		}
		try {
			if (player == null) {
				return;
			}

			player.stop();
		} catch (Exception ex) {
			player = null;
		}
	}
	
	public static void stop() {
		if (ScreenConfig.soundMode <= 0) {
			return;
		}
		if (player != null) {
			player.close();
		}
		player = null;
		
		System.gc();
	}
	
	public static void pauseMusic() {
		pause();
	}
	
	public static void replay() {
		play(currentName, -1);
	}

	public static String getCurrentName() {
		return currentName;
	}
	
}
