package unnamed;

/**
 * A line of the story log shown in the party menu.
 */
public final class LogEntry {
	public int id;
	/** 0 the default line, 1 a note, 2 a quest */
	public int kind;
	public String text;

	public LogEntry(int kind, String text) {
		this.kind = kind;
		this.text = text;
	}
}
