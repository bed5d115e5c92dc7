package unnamed;

/**
 * One row of a menu list.
 */
public final class MenuItem {
	public String label;
	public String detail;
	/** the list this row leads to (-1: none), or a row state its screen sets */
	public int state;
	/** the object the row stands for, as an index into its screen's list; -1: none */
	public int index = -1;
	/** icon sheet, icon frame, number shown at the right (9999: none), offset of the detail text */
	public int[] attrs = {0, 0, 9999, 0};

	public MenuItem(String label, String detail, int state) {
		this.label = label;
		this.detail = detail;
		this.state = state;
	}
}
