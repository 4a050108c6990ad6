/*
 * Shared resource names and id tables that implementing classes inherit as constants; teamOrder is
 * built once, when the interface is initialised.
 */
package raltetor;

public interface GameConfig {
	String[] moduleNames = new String[]{"threepoint_game", "threepoint_ui", "threepoint_teams", "threepoint_upperdeck"};
	String[] dataFiles = new String[]{"/nok.bin"};
	String[] courtImages = new String[]{"/court1.png", "/court2.png", "/court3.png", "/court4.png", "/court5.png", "/jamdat.png", "/176x182_3pt_splash.png", "/splash_dark.png"};
	String[] fontNames = new String[]{"font_large_digital", "font_menu_white4", "font_score", "font_timer_white"};
	short[] teamOrder = buildTeamOrder();
	/**
	 * The first five court images, in the same order.
	 */
	String[] courtSet = new String[]{courtImages[0], courtImages[1], courtImages[2], courtImages[3], courtImages[4]};
	/**
	 * Negative ids are how SpriteSheet addresses composites: -1 selects composite 0 and -5 selects
	 * composite 4.
	 */
	short[] negativeIds = new short[]{-1, -2, -3, -4, -5};

	static short[] buildTeamOrder() {
		String[] names = new String[]{"Celtics", "Nets", "Knicks", "76ers", "Raptors", "Mavericks", "Rockets", "Grizzlies", "Hornets", "Spurs", "Hawks", "Bobcats", "Heat", "Magic", "Wizards", "Warriors", "Clippers", "Lakers", "Suns", "Kings", "Bulls", "Cavaliers", "Pistons", "Pacers", "Bucks", "Nuggets", "Timberwolves", "Trail Blazers", "Supersonics", "Jazz"};
		// A permutation of 0 to 29, with one entry per name above; it is returned as is.
		short[] order = new short[]{23, 0, 1, 12, 2, 22, 28, 20, 16, 8, 13, 27, 15, 9, 5, 10, 18, 19, 3, 11, 26, 29, 24, 7, 17, 6, 21, 14, 25, 4};
		return order;
	}
}
