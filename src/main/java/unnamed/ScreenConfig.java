package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen and platform settings of the phone the game runs on.
 */
public final class ScreenConfig {
	/** logical screen size (the full-screen canvas) */
	public static final int width = 176;
	public static final int height = 220;

	/** pixel doubling for large screens, and where the doubled picture is placed */
	public static boolean scaled = false;
	public static int scale = 1;
	public static int shiftX = 0;
	public static int shiftY = 0;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	/**
	 * Each line adds 2 px of spacing below the font height.
	 */
	public static final int lineHeight = fontHeight + 2;
	/**
	 * This is the width of one CJK ideograph in the small system font.
	 */
	public static final int charWidth = font.charWidth('\u4e2d');
	public static final int textOffset = 0;
	public static final int iconHeight = 16;
	/** text style: true draws text with a dark outline */
	public static boolean textOutline = true;

	public static final int frameRate = 15;
	public static final int gcIntervalSeconds = 10;
	/**
	 * stepDelay is tied to frameRate, so changing the frame rate changes it too.
	 */
	public static final int stepDelay = frameRate;

	/** the phone plays MIDI: 1, or has no music: 0 */
	public static int soundMode = 1;
	/** the confirming soft key is the left one */
	public static boolean confirmOnLeft = true;

	public static boolean needsPrepare = true;
	public static boolean showOverlay = false;
	public static int overlayId = 0;
}
