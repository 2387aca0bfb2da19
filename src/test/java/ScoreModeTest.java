import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreModeTest extends Phone {
	@BeforeClass
	public static void startPhone() {
		start();
	}

	static Actor enemy() {
		for (int k = 0; k < count(4); k++) {
			if (GameScreen.actorLayers[4][k] != GameScreen.player) {
				return GameScreen.actorLayers[4][k];
			}
		}
		return null;
	}

	/** Lines up with an enemy and fires at it, stepping aside when something is in the way. */
	static void fightOnce() {
		Actor p = GameScreen.player;
		Actor e = enemy();
		if (e == null) {
			tick(1);
			return;
		}
		int x = p.x, y = p.y;
		int dx = e.x + e.width / 2 - p.x - p.width / 2;
		int dy = e.y - e.height / 2 - p.y + p.height / 2;
		if (Math.abs(dx) <= 4 || Math.abs(dy) <= 6) {
			hold(Math.abs(dx) <= 4 ? (dy < 0 ? UP : DOWN) : (dx < 0 ? LEFT : RIGHT), 1);
			tap(FIRE);
		} else {
			hold(Math.abs(dx) < Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN), 1);
		}
		if (p.x == x && p.y == y) {
			hold(new int[] {UP, DOWN, LEFT, RIGHT}[GameUtil.randomInt(4)], 4);
		}
	}

	@Test
	public void enemiesComeFromTheEdgesWavesAppearKillsScoreAndDeathEndsInTheResult() {
		// Without a saved level the menu is new game, score mode, exit.
		choose(1, 20);
		until(() -> count(4) > 1, 50);
		Actor first = enemy();
		assertTrue("from an edge", first.x == 0 || first.x == GameScreen.levelWidth
				|| first.y == GameScreen.levelHeight || first.y == 25 + first.height);
		// The test's player is hardy while it fights, so its aim alone decides the kills; it only
		// lines up and fires, so the objects, which could stop its shots for good, are taken away.
		GameScreen.player.lives = 100000;
		Arrays.fill(GameScreen.actorLayers[3], null);
		for (int k = 0; k < 3000 && (Actor.kills < 4 || GameScreen.waveNumber < 1); k++) {
			fightOnce();
		}
		assertTrue(Actor.kills >= 4);
		assertTrue(GameScreen.score >= 400);
		assertEquals(1, GameScreen.waveNumber);
		assertTrue("wave pickups", count(1) > 0);
		// Standing still, the player is shot down; the paid revive fails and the end runs.
		GameScreen.player.lives = 20;
		until(() -> GameScreen.subState == 105, 3000);
		tap(LEFT_SOFT);
		tap(FIRE);
		untilStage(14);
		int score = GameScreen.score;
		assertTrue(score >= 400);
		tap(FIRE);
		untilStage(100);
	}

	@Test
	public void wavesBringAtMostTwoOfEachPickup() {
		choose(1, 20);
		for (int wave = 1; wave <= 3; wave++) {
			GameScreen.waveCooldown = 0;
			GameScreen.waveDelay = 0;
			tick(1);
			assertEquals(wave, GameScreen.waveNumber);
		}
		for (int id = 10; id <= 12; id++) {
			int n = 0;
			for (int k = 0; k < count(1); k++) {
				n += GameScreen.actorLayers[1][k].spriteId == id ? 1 : 0;
			}
			assertTrue(n <= 2);
		}
		assertTrue(count(1) > 3);
		quitGame();
	}
}
