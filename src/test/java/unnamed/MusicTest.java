package unnamed;

import static org.junit.Assert.assertNotNull;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class MusicTest {
	/** a new game's map plays its music: the file MusicPlayer opens is a MIDI file on the classpath */
	@Test
	public void mapMusicIsFound() throws Exception {
		Game.newGame();
		String name = MusicPlayer.getCurrentName();
		assertNotNull("the map plays music", name);
		// The name is looked up under /audio on the classpath. getSequence throws if the data is
		// not MIDI.
		assertNotNull(name, MidiSystem.getSequence(MusicPlayer.class.getResourceAsStream("/audio/" + name)));
	}
}
