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

	/** The enemy nearest to the player. */
	static Actor enemy() {
		Actor p = GameScreen.player, nearest = null;
		for (int k = 0; k < count(4); k++) {
			Actor e = GameScreen.actorLayers[4][k];
			if (e != p && (nearest == null
					|| Math.abs(e.x - p.x) + Math.abs(e.y - p.y) < Math.abs(nearest.x - p.x) + Math.abs(nearest.y - p.y))) {
				nearest = e;
			}
		}
		return nearest;
	}

	/**
	 * Lines up with the nearest enemy, close enough for a shot from the player's centre to meet
	 * it, and fires; steps the other way when blocked, and aside when still blocked.
	 */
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
		boolean inColumn = Math.abs(dx) <= e.width / 2 + 1;
		if (inColumn || Math.abs(dy) <= e.height / 2 + 1) {
			hold(inColumn ? (dy < 0 ? UP : DOWN) : (dx < 0 ? LEFT : RIGHT), 1);
			tap(FIRE);
		} else {
			boolean across = Math.abs(dx) < Math.abs(dy);
			hold(across ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN), 1);
			if (p.x == x && p.y == y) {
				hold(across ? (dy < 0 ? UP : DOWN) : (dx < 0 ? LEFT : RIGHT), 1);
			}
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
		// The test's player is hardy while it fights (a heart it walks over lowers its lives to the
		// maximum, so they are set each step), so its aim alone decides the kills; it only lines up
		// and fires, so the objects, which could stop its shots for good, are taken away.
		Arrays.fill(GameScreen.actorLayers[3], null);
		for (int k = 0; k < 3000 && (Actor.kills < 4 || GameScreen.waveNumber < 1); k++) {
			GameScreen.player.lives = 100000;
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
