/*
 * Hosts one game object at a time and passes it the canvas's frames, key presses, painting and
 * visibility changes. The object is chosen from GameBase.state: a PlayerProfile for most states
 * and a Platform for 20 and 21. A switch is requested by setting GameBase.phase to the target
 * state. Each tick then runs a fade, and when the fade ends, initGameState2 builds the new object.
 * Painting draws the game, then any fade, then a soft key bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private static GameBase game;
	
	public final void init() {
		System.out.println("GameTopLevel onInit() In");
		setFullScreenMode(true);
		// The game area is made fontHeight + 2 pixels shorter than the canvas, leaving a strip at
		// the bottom for the soft key bar drawn in paint.
		GameBase.init(getWidth(),getHeight() - (GameBase.fontHeight + 2),this);

		GameBase.phase = 0;
		initGameState2();
		System.out.println("GameTopLevel onInit() Out");
	}
	
	public final void initGameState2() {
		System.out.println("GameTopLevel initGameState() In");
		// Phase becomes the new state, and -1 marks that no switch is pending; tick only fades
		// while phase is 0 or more.
		GameBase.state = GameBase.phase;
		GameBase.phase = -1;

		switch(GameBase.state) {
		// State 10 flags the application as finished but still falls through, so a PlayerProfile
		// is created and game is never left null.
		case 10:
			Application.finished = true;
			// falls through to the profile screen
		default:
			game = new PlayerProfile();
			break;
		case 20:
		case 21:
			game = new Platform();
			break;
		}
		game.update();
		GameBase.speed = 0;
		GameBase.mode = 0;
		GameBase.frameCount = 0;
		System.out.println("GameTopLevel initGameState() Out");
	}

	public final void tick() {
		GameBase.frameCount++;
		game.reset();
		GameBase.mode = 0;
		
		// A negative fadeStep means the fade has not begun; once stepFade returns true, the state
		// switch happens.
		if(GameBase.phase >= 0) {
			if(GameBase.fadeStep < 0) {
				GameBase.startFade();
			} else {
				if (GameBase.stepFade()) {
					initGameState2();
				}
			}
		}
		
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setFont(GameBase.font);
		g.setColor(0);
		
		game.paint(g);

		if(GameBase.fadeStep > 0) {
			GameBase.drawFade(g);
		}
		
		// The logo and states 101 and 102 keep the whole screen and get no soft key bar.
		switch(GameBase.state) {
		case 0:
		case 101:
		case 102:
			return;
		}

		// soft key bar below the game area
		g.setClip(0, GameBase.screenHeight, GameBase.screenWidth, getHeight() - GameBase.screenHeight);
		g.setColor(6160384);
		g.fillRect(0, GameBase.screenHeight, GameBase.screenWidth, getHeight() - GameBase.screenHeight);
		g.setColor(16776960);
		if(GameBase.softKeys != null && GameBase.softKeys[0] != null) {
			g.drawString(GameBase.softKeys[0].getLabel(), 1,getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(GameBase.softKeys != null && GameBase.softKeys[1] != null) {
			g.drawString(GameBase.softKeys[1].getLabel(), GameBase.screenWidth - 1,getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void keyPressed(int key) {
		if(GameBase.fadeStep > 0) return;
		
		int action = getGameAction(key);
		// Mode is cleared again on the next tick, and speed when the key is released.
		GameBase.mode = GameBase.speed = action;
		game.onKey(action);
	}

	public final void keyReleased(int key) {
		GameBase.speed = 0;
		game.tick();
	}

	public final void pointerDragged(int x, int y) {
		
	}

	public final void pointerPressed(int x, int y) {
		
	}

	public final void pointerReleased(int x, int y) {
		
	}

	public final void hideNotify() {
		GameBase.stopSound();
		if (GameBase.state == 21 || GameBase.state == 20) {
			try {
				Platform.onHide();
			} catch (Exception e) {
			}
		}

		Application.paused = true;
		GameBase.speed = 0;
		game.tick();
	}

	public final void showNotify() {
		Application.paused = false;
	}
	
	public final int getGameAction(int keyCode) {
		// swap the two soft keys in these states
		if(GameBase.state == 6 || GameBase.state == 4 || GameBase.state == 5) {
			if(keyCode == -7) {
				keyCode = -6;
			} else if(keyCode == -6) {
				keyCode = -7;
			}
		}
		// In a game whose soft keys are cmdUp and cmdLeft, the two soft key codes are swapped as
		// well.
		if((GameBase.state == 21 || GameBase.state == 20) && GameBase.softKeys[0] == GameBase.cmdUp && GameBase.softKeys[1] == GameBase.cmdLeft) {
			if(keyCode == -7) {
				keyCode = -6;
			} else if(keyCode == -6) {
				keyCode = -7;
			}
		}
		int action = 0;
		// super.getGameAction can throw for codes it does not know, so action stays 0.
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch(keyCode) {
	case -6:
	case KEY_NUM5: action = FIRE;  break;
	case KEY_POUND: action = KEY_POUND;  break;
	case KEY_STAR: action = KEY_STAR;  break;
	case KEY_NUM1:
	case KEY_NUM3:
	case KEY_NUM7:
	case KEY_NUM9:	action = 0; break;
	case KEY_NUM2:	action = UP;  break;
	case KEY_NUM4:	action = LEFT;  break;
	case KEY_NUM6:	action = RIGHT;  break;
	case KEY_NUM8:	action = DOWN;  break;
	default: break;
		}
		// Codes with no action are returned unchanged, and so is -7. For example, KEY_NUM1 gives
		// action 0, so its own code comes back, while -6 is returned as FIRE.
		return (action == 0 || keyCode == -7)?keyCode:action;
	}
}
