import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelModeTest extends Phone {
	@BeforeClass
	public static void startPhone() {
		start();
	}

	@Test
	public void levelZeroIsPlayedThroughIntoLevelOneAndContinueResumesIt() {
		// The player arrives, then walks up firing.
		play(0);
		assertEquals(0, GameCanvas.level);
		int lowest = GameScreen.player.lives;
		for (int k = 0; GameUtil.stage == 21 && k < 400; k++) {
			until(() -> GameScreen.popupLines == null || !inGame(), 10);
			GameUtil.owner.keyPressed(UP);
			tick(1);
			// It stops firing before the arrows (y 180), so that they are carried.
			if (k % 4 == 0 && GameScreen.player.y > 200) {
				tap(LEFT_SOFT);
			}
			lowest = Math.min(lowest, GameScreen.player.lives);
		}
		GameUtil.owner.keyReleased(UP);
		untilStage(21);
		assertEquals(1, GameCanvas.level);
		assertTrue("hit on the way", lowest < Layout.baseHealth);
		// Level 0 holds a key worth 500 and 8 arrows; what was not fired is carried.
		assertEquals(500, GameScreen.bonusPoints);
		assertEquals(8, GameUtil.recordData[7]);
		assertEquals(8, GameScreen.player.ammo[1]);
		assertEquals(1, GameUtil.recordData[1129]);
		quitGame();
		choose(1, 21);
		assertEquals(1, GameCanvas.level);
	}
}
