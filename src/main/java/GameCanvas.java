import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen, for every stage but the games (20 and 21): the logo (0), the main menu (100),
 * the end of a game (14), a failed score upload (11) and the exit (10).
 */
public final class GameCanvas extends GameUtil {
	public static String playerName;
	public static int level;
	// GameScreen.addActor puts actors made outside a game here.
	public static Actor[] pendingActors = new Actor[10];
	private static boolean musicLoaded;
	// Menu rows by string id: 0 new game, 1 continue, 2 score mode, 3 exit.
	private int[] rows;
	private int cursor;
	private String[] lines;

	public final void onEnter() {
		if (!musicLoaded) {
			loadMusic();
			musicLoaded = true;
		}
		maybePlayTrack(0);
		loadStrings("main_menu.txt");
		setSoftKeys(null, cmdNext);
		if (stage == 100) {
			// Continue is offered while a level mode game is saved in recordData[0].
			rows = recordData[0] != 0 ? new int[] {0, 1, 2, 3} : new int[] {0, 2, 3};
		} else if (stage == 14 && GameScreen.gameMode == 0) {
			// A level was completed: keep what the next level reads, then go on to it.
			final int next = level + 1;
			recordData[7] = (byte) GameScreen.player.ammo[1];
			recordData[8] = (byte) GameScreen.player.ammo[2];
			recordData[9] = (byte) (Actor.maxHealth[GameScreen.player.spriteId] == Layout.maxHealth ? 1 : 0);
			if (recordData[1129] < next) {
				recordData[1129] = (byte) next;
			}
			writeInt24(GameScreen.bonusPoints, 1132 + 3 * next);
			saveRecord();
			if (level < 7) {
				level = next;
				nextStage = 21;
			} else {
				nextStage = 100;
			}
		} else if (stage == 14 || stage == 11) {
			lines = new String[] {getString(6) + playerName, getString(4) + GameScreen.score};
			if (stage == 11) {
				lines = new String[] {getString(5), lines[0], lines[1]};
			}
		}
	}

	public final void onTick() {
		// Nothing more once a switch is under way.
		if (nextStage >= 0) {
			return;
		}
		if (stage == 0 && frameCounter > 20) {
			nextStage = 100;
		} else if (stage == 100) {
			if (pressedKey == Canvas.UP) {
				cursor = (cursor + rows.length - 1) % rows.length;
			} else if (pressedKey == Canvas.DOWN) {
				cursor = (cursor + 1) % rows.length;
			} else if (pressedKey == Canvas.FIRE) {
				switch (rows[cursor]) {
				case 0:
					level = 0;
					nextStage = 21;
					break;
				case 1:
					// recordData[0] is 1 + (3 * level + recordData[2]) * 2.
					level = ((recordData[0] - 1) / 2 - recordData[2]) / 3;
					nextStage = 21;
					break;
				case 2:
					nextStage = 20;
					break;
				default:
					nextStage = 10;
					break;
				}
			}
		} else if ((stage == 14 || stage == 11) && pressedKey != 0) {
			nextStage = 100;
		}
	}

	public final void onPaint(final Graphics g) {
		GameScreen.drawTiles(g, 0, 0, screenWidth, screenHeight, 0);
		if (stage == 0) {
			drawFrame(g, 1, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		String[] shown = lines;
		if (stage == 100) {
			shown = new String[rows.length];
			for (int k = 0; k < rows.length; ++k) {
				shown[k] = getString(rows[k]);
			}
		}
		if (shown == null) {
			return;
		}
		int width = 0;
		for (int k = 0; k < shown.length; ++k) {
			width = Math.max(width, defaultFont.stringWidth(shown[k]));
		}
		width += 10;
		final int height = shown.length * (fontHeight + 1) + 4;
		final int left = (screenWidth - width) / 2;
		final int top = (screenHeight - height) / 2;
		g.setColor(6160384);
		g.fillRect(left, top, width, height);
		g.setColor(16776960);
		g.drawRect(left, top, width, height);
		for (int k = 0; k < shown.length; ++k) {
			if (stage == 100 && k == cursor) {
				g.setColor(13238272);
				g.fillRect(left + 2, top + 2 + k * (fontHeight + 1), width - 3, fontHeight);
			}
			g.setColor(stage == 100 && k != cursor ? 8947848 : 16777215);
			g.drawString(shown[k], screenWidth / 2, top + 2 + k * (fontHeight + 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Breaks text into lines that fit the screen in defaultFont. Chinese has no spaces, so a line
	 * may break between any two characters.
	 */
	public static final String[] wrapTextToScreen(final String text) {
		final Vector found = new Vector();
		int start = 0;
		for (int end = 1; end <= text.length(); ++end) {
			if (end == text.length() || defaultFont.substringWidth(text, start, end + 1 - start) > screenWidth - 8) {
				found.addElement(text.substring(start, end));
				start = end;
			}
		}
		final String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}
}
