/*
 * Checks the built frame images against the level kind's colours and checks that a game from the
 * menu takes its tuning from ADJUSTMENTS_0.txt and labels its soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Scanner;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest extends Phone {
	@BeforeClass
	public static void startPhone() {
		start();
	}

	/**
	 * getRGB returns ARGB; masking off alpha lets the checks compare plain 0xRRGGBB values.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void framesAreBuiltFromThePackedDataInTheLevelKindsColours() {
		play(0);
		// Level 0 is of kind 0, whose ground (group 15) is green; the shot shows it beside the player.
		Image screen = paintScreen();
		int[] groundKind0 = {0x33AA33, 0x44BB44, 0x33BB33, 0x44AA44};
		// Scroll is subtracted to turn level coordinates into screen ones; 30 right of the
		// player's left edge lands on ground.
		int x = GameScreen.player.x - GameScreen.scrollX + 30;
		int y = GameScreen.player.y - GameScreen.scrollY - 5;
		assertTrue(Arrays.stream(groundKind0).anyMatch(c -> c == pixel(screen, x, y)));
		Image tile = GameUtil.getImage(172);
		assertEquals(48, tile.getWidth());
		assertEquals(32, tile.getHeight());
		assertEquals(0x33AA33, pixel(tile, 20, 10));
		// Level kind 1 recolours the ground (sand) but not the player.
		GameScreen.levelKind = 1;
		assertEquals(0xDDBB66, pixel(GameUtil.getImage(172), 20, 10));
		assertEquals(0x2288FF, pixel(GameUtil.getImage(11), 5, 5));
		// Restoring kind 0 keeps later tests on the green colours.
		GameScreen.levelKind = 0;
		quitGame();
	}

	@Test
	public void aGameFromTheMenuHasTheTuningOfAdjustmentsAndLabelledKeys() {
		// The \A delimiter reads the file as one token; fields split on '|' are compared by index:
		// 3 and 4 health, 14 to 34 the three per-type tables, 35 heart, 43 bomb.
		String[] adjustments = new Scanner(getClass().getResourceAsStream("/ADJUSTMENTS_0.txt"), "UTF-8")
				.useDelimiter("\\A").next().split("\\|");
		// FIRE picks the first menu row, a new game, and the loading screen is checked before it
		// settles.
		tap(FIRE);
		until(() -> GameUtil.stage == 21 && settled(), 50);
		// The loading screen shows one of the loading tips.
		String tip = String.join("", GameScreen.loadingLines);
		assertTrue(tip, Arrays.asList(StringResources.lookup("STR_LOADING_MESSAGES")).contains(tip));
		untilStage(21);
		assertEquals(Integer.parseInt(adjustments[3]), Layout.baseHealth);
		assertEquals(Integer.parseInt(adjustments[4]), Layout.maxHealth);
		assertEquals(Layout.baseHealth, GameScreen.player.lives);
		assertEquals(Integer.parseInt(adjustments[6]), Actor.maxHealth[6]);
		for (int i = 0; i < 7; i++) {
			assertEquals(Integer.parseInt(adjustments[14 + i]), Actor.rangeTable[i]);
			assertEquals(Integer.parseInt(adjustments[21 + i]), Actor.speedTable[i]);
			assertEquals(Integer.parseInt(adjustments[28 + i]), Actor.damageTable[i]);
		}
		assertEquals(Integer.parseInt(adjustments[35]), Layout.heartValue);
		assertEquals(Integer.parseInt(adjustments[43]), Layout.bombValue);
		// In play the left key fires and the right one opens the menu, whose keys confirm and go back.
		assertEquals("射击", GameUtil.softKeys[0].getLabel());
		assertEquals("菜单", GameUtil.softKeys[1].getLabel());
		until(() -> GameScreen.popupLines == null, 10);
		tap(RIGHT_SOFT);
		assertEquals("确定", GameUtil.softKeys[0].getLabel());
		assertEquals("返回", GameUtil.softKeys[1].getLabel());
		assertEquals("继续游戏", GameUtil.getString(2));
		tap(RIGHT_SOFT);
		quitGame();
	}
}
