/**
 * Tuning values. GameScreen.onEnter sets the health and pickup values from ADJUSTMENTS_<n>.txt;
 * cheatHealth and unlockAll stay false.
 */
public final class Layout {
	public static int baseHealth;
	public static int maxHealth;
	// health a heart gives back
	public static int heartValue;
	public static int coinValue;
	public static int gemValue;
	// bonus points a key adds
	public static int keyValue;
	// damage a bomb does to every enemy on screen
	public static int bombValue;
	public static boolean cheatHealth;
	public static boolean unlockAll;
	// height of the tab drawLabel draws
	public static int layoutHeight = GameUtil.fontHeight + 4;
}
