import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Controls the screen switching and drawing as well as the main update loop.
 */
public final class GameCanvas2 extends Canvas {

    private static GameUtil currentScreen;

    public final void initialize() {
        // enter full screen mode.
        setFullScreenMode(true);
        // The canvas height less one font line and 2 pixels is passed on, leaving the bottom strip
        // for the soft-key labels; for example, 320 with fontHeight 14 gives 304.
        GameUtil.init(getWidth(), getHeight() - (GameUtil.fontHeight + 2), this);
        // Stage 0 is requested as the first screen, and switchScreen reads it from nextStage.
        GameUtil.nextStage = 0;

        // switch into the first pane which will always be screen 0.
        switchScreen();
    }

    //========================================================
    // switches between screens
    //========================================================

    /**
     * Switches between game screens.
     */
    public final void switchScreen() {
        // clear cache age values.
        if (GameUtil.imageCacheAge != null) {
            for (int i = 0; i < GameUtil.imageCacheAge.length; i++) {
                GameUtil.imageCacheAge[i] = -1;
            }
        }

        // stage to switch to.
        int toStage = GameUtil.nextStage;
        GameUtil.stage = toStage;
        // A value of -1 means no switch is pending, because update only fades and switches while
        // nextStage is 0 or more.
        GameUtil.nextStage = -1;

        // switch to new pane.
        switch (toStage) {
        case 10:
            // Ends Application's loop, which then destroys the MIDlet.
            Application.finished = true;
            // falls through to the default screen.
        default:
            currentScreen = new GameCanvas();
            break;

		// Only stages 20 and 21 get a GameScreen; every other stage, including 10, gets a
		// GameCanvas, so currentScreen is never null after a switch.
		case 20:
		case 21:
            currentScreen = new GameScreen();
            break;
        }

        // initialize new pane.
        currentScreen.onEnter();

        // clear key state and frame counter.
		GameUtil.heldKey = GameUtil.pressedKey = 0;
		GameUtil.frameCounter = 0;
    }

    //========================================================
    // update game.
    //========================================================

    public final void update() {

		GameUtil.stopVibrate();

		// increment frame counter.
		GameUtil.frameCounter++;

		// screen update delegation.
		currentScreen.onTick();

		// clear latched key press.
		GameUtil.pressedKey = 0;

		// do screen switching with optional fading.
		if (GameUtil.nextStage >= 0) {
			// fade out.
			if (GameUtil.fadeStep < 0) {
				// A negative fadeStep means no fade is running, so this tick starts one and the
				// switch happens on a later tick once stepFade returns true.
				GameUtil.resetFade();
			} else if (GameUtil.stepFade()) {
				// switch once fully faded.
				switchScreen();
			}
		}

		repaint();
		// serviceRepaints waits for paint to finish, so each tick draws exactly one frame before
		// returning.
		serviceRepaints();
    }

    //========================================================
    // screen drawing
    //========================================================

    /**
     * Draws the game screen.
     *
     * @param g The give graphics object used to paint.
     */
    public final void paint(final Graphics g) {
        g.setFont(GameUtil.defaultFont);
        g.setColor(0x000000);
        currentScreen.onPaint(g);

		if (GameUtil.fadeStep > 0) {
			GameUtil.drawFade(g);
		}

		// draw soft keys.
		if (GameUtil.stage == 101 || GameUtil.stage == 102
			|| GameUtil.stage == 0)
			return;

		// fill the soft key area.
		g.setClip(0, GameUtil.screenHeight, GameUtil.screenWidth, getHeight() - GameUtil.screenHeight);
		g.setColor(0x5E0000);
		g.fillRect(0, GameUtil.screenHeight, GameUtil.screenWidth, getHeight() - GameUtil.screenHeight);
		g.setColor(0xFFFF00);

		if (GameUtil.softKeys != null && GameUtil.softKeys[0] != null) {
			g.drawString(GameUtil.softKeys[0].getLabel(), 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (GameUtil.softKeys != null && GameUtil.softKeys[1] != null) {
			g.drawString(GameUtil.softKeys[1].getLabel(), GameUtil.screenWidth - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
    }

    //========================================================
    // Input handling.
    //========================================================

    /**
     * Converts device codes to game codes.
     *
     * @param keyCode device key code.
     * @return converted game code.
     */
    public final int getGameAction(final int keyCode) {
		// in stages 4 to 6 the soft keys act as fire.
		if ((GameUtil.stage == 4 ||
			GameUtil.stage == 6 ||
			GameUtil.stage == 5) && (keyCode == -7 || keyCode == -11))
			return FIRE;

        int code = 0;
		// super.getGameAction throws for codes that are not valid key codes, and code then stays
		// 0.
		try {
        code = super.getGameAction(keyCode);
		} catch (Exception e) { };

        switch (keyCode) {
        case -6:
        case '5':
            code = FIRE;
            break;

        case '2':
            code = UP;
            break;

        case '8':
            code = DOWN;
            break;

        case '4':
            code = LEFT;
            break;

        case '6':
            code = RIGHT;
            break;

        case '1':
        case '3':
        case '7':
        case '9':
            // The diagonal keys map to 0, so the final return hands back the raw keyCode.
            code = 0;
            break;

		case '*':
			// These are the character values of '*' and '#', so those keys report their own code.
			code = KEY_STAR;
			break;

		case '#':
			code = KEY_POUND;
			break;

        default:
            break;
        }

		// -11 is reported as the right soft key code.
		if (keyCode == -11) {
			// This comes after the stage 4 to 6 check, so -11 there still returns FIRE.
			return -7;
		}

        // The right soft key -7 always returns itself, and any key without a game action returns
        // its raw code; '2' returns UP and '1' returns 49.
        return (code != 0 && keyCode != -7) ? code : keyCode;
    }

    /**
     * Key press event handler.
     *
     * @param keyCode device mapped key code.
     */
    public final void keyPressed(final int keyCode) {

		// don't register keys during fade.
		if (GameUtil.fadeStep > 0)
			return;

		// left soft key.
		if (keyCode == -6) {
			// The press and an immediate release are both delivered here, so heldKey is cleared
			// while pressedKey stays set until the next tick.
			GameUtil.heldKey = GameUtil.pressedKey = getGameAction(keyCode);
			currentScreen.onKey(GameUtil.heldKey);

			// simulate immediate key release.
			keyReleased(keyCode);
			return;
		}

		// set key code.
		GameUtil.heldKey = GameUtil.pressedKey = getGameAction(keyCode);
		currentScreen.onKey(GameUtil.heldKey);
    }

    /**
     * Key release event handler.
     *
     * @param keyCode released key code.
     */
    public final void keyReleased(final int keyCode) {
		GameUtil.heldKey = 0;
		currentScreen.onKeyRelease();
    }

    /*
     * Pointer drag event handler.
     *
     * @param x pointer x position.
     * @param y pointer y position.
     */
    public final void pointerDragged(final int x, final int y) {
    }

    /*
     * Pointer released event handler.
     *
     * @param x pointer x position.
     * @param y pointer y position.
     */
    public final void pointerReleased(final int x, final int y) {
    }

    /*
     * Pointer pressed event handler.
     *
     * @param x pointer x position.
     * @param y pointer y position.
     */
    public final void pointerPressed(final int x, final int y) {
    }

    /**
     * Handles suspending.
     */
    public final void hideNotify() {
		// pause a running game that shows no popup and no countdown.
		if ((GameUtil.stage == 21 ||
			GameUtil.stage == 20)  &&
			GameScreen.started && GameScreen.popupLines == null && GameScreen.endCountdown < 0)
			GameScreen.resetMenu();

		Application.paused = true;

		// handle standard suspend.
		GameUtil.heldKey = 0;
		// Releasing here keeps a key that was held during suspension from staying active.
		currentScreen.onKeyRelease();
    }

    /**
     * Handles resuming.
     */
    public final void showNotify() {
		Application.paused = false;
    }
}
