import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// The main game class extends GameCanvas for low-level graphics and runs the game loop in a background thread
public final class DiceGame extends GameCanvas implements Runnable, CommandListener {
	// References to mobile framework and display
	static Startup startup;
	static Display display;
	static Graphics graphics = null;
	// Thread driving the game loop
	private static Thread gameThread;
	public static boolean running = false;
	// Screen dimensions and redraw flag
	public static int screenWidth;
	public static int screenHeight;
	public static boolean redraw;
	public static boolean boardDirty;

	/**
	 * Default constructor - creates the game canvas and seeds the random generator.
	 */
	public DiceGame() throws IOException {
		super(false);

		gameStarted = false;
		screenState = SPLASH_DUMB;
		menuMax = EXIT;
		redraw = true;
		startTime = System.currentTimeMillis();
		random = new Random(startTime);
		graphics = null;
		gameThread = null;
	}

	/**
	 * Called by the framework to initialize the canvas - sets up fullscreen mode,
	 * loads palette, score submitter, high scores, and starts the game thread.
	 */
	public final void initialize() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		new Palette("/pal");
		scoreUploader = new ScoreSubmitter();
		scoreUploader.setUserId(1);
		scoreUploader.setPassword("PASSWORD");
		scoreUploader.setGameId(2);
		loadHighScores();
		startGameThread();
	}

	/** Starts the background game thread if not already running. */
	public final void startGameThread() {
		// The null check stops a second loop thread from starting when showNotify is called while
		// one is already running.
		if (gameThread == null) {
			gameThread = new Thread(this);
			running = true;
			gameThread.start();
		}
	}

	/** Pauses the game and signals the game thread to stop. */
	public final void stopThread() {
		pauseGame();
		// The run loop checks this flag once per frame, so the old thread can still finish the
		// frame it is drawing after this returns.
		running = false;
		// important to free the references
		gameThread = null;
	}

	/**
	 * Main game loop - renders a frame and sleeps to hold about 20 frames per second.
	 */
	public final void run() {
		// holds the number of milliseconds to sleep after the current frame
		int time = 0;
		graphics = getGraphics();
		// timer for FPS measurement starts here
		fpsTimer = System.currentTimeMillis();
		// loops until the thread recieves a stop signal or a newer loop thread replaces it
		while (running && gameThread == Thread.currentThread()) {
			frameStartTime = System.currentTimeMillis();
			if (screenState == GAME_PLAY) {
				drawGameplay();
			} else {
				drawScreen();
			}
			flushGraphics();
			frameEndTime = System.currentTimeMillis();
			// stores this value to know when 1 second has passed
			if (frameEndTime - fpsTimer > 1000) {
				fpsTimer = System.currentTimeMillis();
				// restarts the frame counter
				fps = 0;
			} else {
				// increases frames since last FPS update
				fps++;
			}
			// if the frame was drawn in under 50 miliseconds
			if (frameEndTime - frameStartTime < GFX_DELAY) {
				// subtracts the amount of time to the 20fps time, then adds a safety bit of 2
				time = GFX_DELAY + 2 - (((int) (frameEndTime - frameStartTime)));
			} else {
				// Slow frames still sleep briefly so other threads, such as key events, get time
				// to run.
				time = 2;
			}
			try {
				Thread.sleep(time);
			} catch (InterruptedException ie) {
			}
		}
		// Scores are written once the loop exits, so stopping the thread also persists the table.
		saveHighScores();
	}

	/**
	 * Routes to the appropriate screen-drawing method based on the current state.
	 * Handles transitions between splash, menus, character select, gameplay, and scoreboard.
	 */
	public final void drawScreen() {
		switch (screenState) {
		// dumb splash
		case SPLASH_DUMB:
			screenWidth = getWidth();
			screenHeight = getHeight();
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			try {
				graphics.drawImage(Image.createImage("/lg"), (screenWidth >> 1) - 36, (screenHeight >> 1) - 22, 0);
			} catch (IOException ie) {
			}
			// The logo stays up for at least two seconds; resources and soft keys are set up only
			// then, because drawing the other screens needs them.
			if (frameEndTime - startTime > 2000) {
				detectSoftKeys();
				loadResources();
				showTitle();
			}
			break;
		// game menu
		case MENU_DISPLAY:
			int width = screenWidth >> 1;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// redraw intro screen
			graphics.setColor(170);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// only animate when active screen
			if (idleTimer > 0) {
				idleTimer--;
			} else {
				// restarts the menu animation cycle
				idleTimer = 400;
			}
			if (blinkTimer > 0) {
				blinkTimer--;
			} else {
				// blinkTimer cycles from 24 down to 0; drawHighScores hides the new entry while it
				// is at 15 or more.
				blinkTimer = BLINK_RATE << 1;
			}
			// if menu animation time is more than half
			if (idleTimer > (MENU_TIMEOUT >> 1)) {
				graphics.setClip(width - 64, 0, 128, 64);
				graphics.drawImage(titleImage, width - 64, 0, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// else draw high scores
			} else {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawHighScores();
			}
			// draw background on bottom
			for (int i = (screenWidth >> 4) + 1; --i >= 0;) {
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT - 6, 16, 16);
				graphics.drawImage(effectsImage, (i << 4) - 48, screenHeight - CITY_HEIGHT - 6, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT, 16, CITY_HEIGHT);
				graphics.drawImage(surroundImage, (i << 4) - 26, screenHeight - CITY_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
			// jittery menu letters up-down
			bobY += bobStep;
			// bobY swings between -4 and 3, giving the selected menu item its up-down motion.
			if (bobY >= 3) {
				bobStep = -1;
			} else {
				if (bobY < -3) {
					bobStep = 1;
				}
			}
			if (menuIndex == RESUME) {
				graphics.setClip(width - 40, 80 + bobY, 16, 16);
				graphics.drawImage(titleImage, width - 40, 16 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				if (menuMin == RESUME) {
					graphics.setClip(width - 40, 80, 16, 16);
					graphics.drawImage(titleImage, width - 40 - 64, 16, Graphics.TOP | Graphics.LEFT);
				}
			}
			// With the resume entry shown, the remaining items shift right by 8 to keep the row
			// centred.
			if (menuMin == RESUME) {
				width += 8;
			}
			if (menuIndex == NEW_GAME) {
				graphics.setClip(width - 28, 80 + bobY, 16, 16);
				graphics.drawImage(titleImage, width - 44, 16 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(width - 28, 80, 16, 16);
				graphics.drawImage(titleImage, width - 28 - 80, 16, Graphics.TOP | Graphics.LEFT);
			}
			if (menuIndex == HELP) {
				graphics.setClip(width - 8, 80 + bobY, 16, 16);
				graphics.drawImage(titleImage, width - 40, 16 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(width - 8, 80, 16, 16);
				graphics.drawImage(titleImage, width - 104, 16, Graphics.TOP | Graphics.LEFT);
			}
			if (menuIndex == EXIT) {
				graphics.setClip(width + 12, 80 + bobY, 16, 16);
				graphics.drawImage(titleImage, width - 36, 16 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(width + 12, 80, 16, 16);
				graphics.drawImage(titleImage, width - 100, 16, Graphics.TOP | Graphics.LEFT);
			}
			switch (menuIndex) {
			case NEW_GAME:
				drawText("NEW GAME", -1, 70);
				break;
			case RESUME:
				if (gameStarted) {
					drawText("UNPAUSE", -1, 70);
				}
				break;
			case HELP:
				drawText("INSTRUCTIONS", -1, 70);
				break;
			case EXIT:
			default:
				drawText("QUIT", -1, 70);
			}
			if (UP_PRESSED || LEFT_PRESSED) {
				// Latches make a held key move the selection one step only; it moves again only
				// after the key is released.
				if (!upLatched) {
					// menu navigation
					if (menuIndex > menuMin) {
						// one unit down
						menuIndex--;
					}
					upLatched = true;
				}
			} else {
				upLatched = false;
			}
			if (DOWN_PRESSED || RIGHT_PRESSED) {
				if (!downLatched) {
					// menu navigation
					if (menuIndex < menuMax) {
						// one unit up
						menuIndex++;
					}
					downLatched = true;
				}
			} else {
				downLatched = false;
			}
			// fireHeld is cleared only when the key is released, so one press triggers one action
			// even across several frames.
			if (FIRE_PRESSED && !fireHeld) {
				fireHeld = true;
				switch (menuIndex) {
				case NEW_GAME:
					level = 0;
					player.clearScoreDigits();
					// character select
					menuIndex = 0;
					screenState = SELECT_KID;
					redraw = true;
					break;
				case RESUME:
					if (gameStarted) {
						// resume game
						System.gc();
						redraw = true;
						screenState = GAME_PLAY;
					}
					break;
				case HELP:
					// controlls menu
					screenState = INSTRUCTIONS;
					redraw = true;
					menuIndex = 0;
					moveTimer = 0;
					break;
				case EXIT:
				default:
					startup.exit();
				}
			}
			break;
		case SELECT_KID:
			collectGarbage();
			System.gc();
			moveTimer = SPEED_START;
			player.reset(3);
			pendingDrops = 0;
			gameOver = false;
			// Rows run down to 0, so the top row is cleared too; the bottom row at index rowCount
			// is not cleared here.
			for (int i = rowCount; --i >= 0;) {
				for (int j = COLUMNS; --j >= 0;) {
					// resets board content
					boardCells[i * COLUMNS + j] = EMPTY;
					// resets dice tray
					rollHistory[j] = EMPTY;
				}
			}
			tickCounter = 0;
			gameStarted = true;
			// Screens 128 pixels high or less skip character choice and keep the default sprite
			// loaded in loadResources.
			if (screenHeight > 128) {
				// chooses a character
				screenState = SELECT_CHARACTER;
			} else {
				// skips the chooser on small screen devices
				screenState = GAME_PLAY;
			}
			menuIndex = 1;
			// Direction flags are cleared so a key still held from the menu does not move the
			// player on the first play frame.
			LEFT_PRESSED = false;
			RIGHT_PRESSED = false;
			UP_PRESSED = false;
			DOWN_PRESSED = false;
			break;
		case SELECT_CHARACTER:
			bobY += bobStep;
			if (bobY >= 3) {
				bobStep = -1;
			} else {
				if (bobY < -3) {
					bobStep = 1;
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(170);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			width = screenWidth >> 1;
			graphics.setClip(width - 64, 0, 128, 64);
			graphics.drawImage(titleImage, width - 64, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// background
			for (int i = (screenWidth >> 4) + 1; --i >= 0;) {
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT - 6, 16, 16);
				graphics.drawImage(effectsImage, (i << 4) - 48, screenHeight - CITY_HEIGHT - 6, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT, 16, CITY_HEIGHT);
				graphics.drawImage(surroundImage, (i << 4) - 26, screenHeight - CITY_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
			drawText("CHARACTER", -1, 96);
			if (menuIndex == 1) {
				graphics.setClip(width - 32, 70 + bobY, 16, 16);
				graphics.drawImage(linesImage, width - 32, 54 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(width - 32, 70, 12, 12);
				graphics.drawImage(linesImage, width - 32 - 48, 70 - 16, Graphics.TOP | Graphics.LEFT);
			}
			if (menuIndex == 2) {
				graphics.setClip(width - 8, 70 + bobY, 16, 16);
				graphics.drawImage(linesImage, width - 24, 54 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(width - 8, 70, 12, 12);
				graphics.drawImage(linesImage, width - 68, 70 - 16, Graphics.TOP | Graphics.LEFT);
			}
			if (menuIndex == 3) {
				graphics.setClip(width + 16, 70 + bobY, 16, 16);
				graphics.drawImage(linesImage, width - 16, 54 + bobY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(width + 16, 70, 12, 12);
				graphics.drawImage(linesImage, width - 56, 70 - 16, Graphics.TOP | Graphics.LEFT);
			}
			if (UP_PRESSED || LEFT_PRESSED) {
				if (!upLatched) {
					// menu navigation
					if (menuIndex > 1) {
						// one unit down
						menuIndex--;
					}
					upLatched = true;
				}
			} else {
				upLatched = false;
			}
			if (DOWN_PRESSED || RIGHT_PRESSED) {
				if (!downLatched) {
					// menu navigation
					if (menuIndex < 3) {
						// one unit up
						menuIndex++;
					}
					downLatched = true;
				}
			} else {
				downLatched = false;
			}
			if (FIRE_PRESSED && !fireHeld) {
				fireHeld = true;
				loadKidImage(menuIndex);
				// starts gameplay
				screenState = GAME_PLAY;
			}
			break;
		case INSTRUCTIONS:
			// The instructions are static, so the screen is repainted only after a page change
			// sets redraw.
			if (redraw) {
				width = screenWidth >> 1;
				graphics.setColor(170);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// background
				for (int i = (screenWidth >> 4) + 1; --i >= 0;) {
					graphics.setClip(i << 4, screenHeight - CITY_HEIGHT - 6, 16, 16);
					graphics.drawImage(effectsImage, (i << 4) - 48, screenHeight - CITY_HEIGHT - 6, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(i << 4, screenHeight - CITY_HEIGHT, 16, CITY_HEIGHT);
					graphics.drawImage(surroundImage, (i << 4) - 26, screenHeight - CITY_HEIGHT, Graphics.TOP | Graphics.LEFT);
				}
				int textX = width - 64;
				// depending on active instruction screen
				switch (menuIndex) {
				case 0:
					drawText("GAMEPLAY", -1, 0);
					drawText("SELECT DICE", -1, 10);
					drawText("SHOOT AT TOP", -1, 20);
					drawText("CLEAR LINES", -1, 30);
					drawText("USE COMBOS FOR", -1, 40);
					drawText("MULTIPLE LINES", -1, 50);
					break;
				case 1:
					// controls menu
					drawText("CONTROLLS", -1, 0);
					graphics.setClip(textX + 5, 10, 16, 16);
					graphics.drawImage(kidImage, textX + 5, -6, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawText("4 LEFT", textX + 20, 10);
					drawText("6 RIGHT", textX + 20, 20);
					drawText("5 DICE SELECT", textX + 20, 30);
					drawText("8 SHOOT DICE", textX + 20, 40);
					drawText("9 COMBO", textX + 20, 50);
					break;
				case 2:
					drawText("WINNING COMBOS", -1, 0);
					textX += 20;
					drawDieFace(textX + 0, 10, 1);
					drawDieFace(textX + 8, 10, 2);
					drawDieFace(textX + 16, 10, 3);
					drawDieFace(textX + 24, 10, 4);
					drawDieFace(textX + 32, 10, 5);
					drawDieFace(textX + 40, 10, 6);
					drawComboMark(textX + 48, 10, 5);
					drawDieFace(textX + 0, 20, 3);
					drawDieFace(textX + 8, 20, 3);
					drawDieFace(textX + 16, 20, 3);
					drawDieFace(textX + 24, 20, 3);
					drawDieFace(textX + 32, 20, 3);
					drawDieFace(textX + 40, 20, 3);
					drawComboMark(textX + 48, 20, 4);
					drawDieFace(textX + 0, 30, 6);
					drawDieFace(textX + 8, 30, 6);
					drawDieFace(textX + 16, 30, 1);
					drawDieFace(textX + 24, 30, 1);
					drawDieFace(textX + 32, 30, 2);
					drawDieFace(textX + 40, 30, 2);
					drawComboMark(textX + 48, 30, 3);
					drawDieFace(textX + 0, 40, 5);
					drawDieFace(textX + 8, 40, 5);
					drawDieFace(textX + 16, 40, 5);
					drawDieFace(textX + 24, 40, 5);
					drawDieFace(textX + 32, 40, 5);
					drawComboMark(textX + 48, 40, 3);
					drawDieFace(textX + 0, 50, 2);
					drawDieFace(textX + 8, 50, 3);
					drawDieFace(textX + 16, 50, 4);
					drawDieFace(textX + 24, 50, 5);
					drawDieFace(textX + 32, 50, 6);
					drawComboMark(textX + 48, 50, 3);
					drawDieFace(textX + 0, 60, 4);
					drawDieFace(textX + 8, 60, 4);
					drawDieFace(textX + 16, 60, 4);
					drawDieFace(textX + 24, 60, 4);
					drawComboMark(textX + 48, 60, 2);
					drawDieFace(textX + 0, 70, 1);
					drawDieFace(textX + 8, 70, 1);
					drawDieFace(textX + 16, 70, 1);
					drawComboMark(textX + 48, 70, 1);
					break;
				}
				redraw = false;
			}
			if (FIRE_PRESSED && !fireHeld) {
				fireHeld = true;
				// Fire steps through pages 0, 1 and 2; fire on the last page returns to the title.
				if (menuIndex < 2) {
					menuIndex++;
					redraw = true;
				} else {
					showTitle();
				}
			}
			break;
		case UPLOAD_SCORE:
			// The upload state waits on the submitter; once finished, its message becomes the
			// stored name, cut to six characters to fit the table.
			if (scoreUploader.finished) {
				highScoreNames[newScoreSlot] = scoreUploader.message;
				if (highScoreNames[newScoreSlot].length() > 6) {
					// truncates if needed
					highScoreNames[newScoreSlot] = highScoreNames[newScoreSlot].substring(0, 6);
				}
				saveHighScores();
				showTitle();
				break;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(170);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawText("UPLOADING", -1, 72);
			for (int i = (screenWidth >> 4) + 1; --i >= 0;) {
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT - 6, 16, 16);
				graphics.drawImage(effectsImage, (i << 4) - 48, screenHeight - CITY_HEIGHT - 6, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT, 16, CITY_HEIGHT);
				graphics.drawImage(surroundImage, (i << 4) - 74, screenHeight - CITY_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws and updates the main gameplay screen including the board, sprites,
	 * player, combos, and handles shooting/dropping logic.
	 */
	public final void drawGameplay() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The sky, city strip and board frame are painted only after a screen change; each frame
		// then repaints just the parts that change.
		if (redraw) {
			graphics.setColor(0x98, 0xCB, 0xFE);
			graphics.fillRect(0, 0, screenWidth, screenHeight - CITY_HEIGHT);
			for (int i = (screenWidth >> 4) + 1; --i >= 0;) {
				graphics.setClip(i << 4, screenHeight - CITY_HEIGHT, 16, CITY_HEIGHT);
				graphics.drawImage(surroundImage, (i << 4) - (10 + (level << 4)), screenHeight - CITY_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// backplane
			graphics.setColor(0, 0, 0);
			graphics.fillRect(boardX + 5, boardY, (COLUMNS << 4), rowCount << 4);
			// The side walls run two rows past rowCount so they also border the bottom row and the
			// player strip.
			for (int i = rowCount + 2; --i >= 0;) {
				graphics.setClip(boardX, boardY + (i << 4), 5, 16);
				graphics.drawImage(surroundImage, boardX, boardY + (i << 4) - 16, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(boardX + (COLUMNS << 4) + 5, boardY + (i << 4), 5, 16);
				graphics.drawImage(surroundImage, boardX + (COLUMNS << 4), boardY + (i << 4) - 16, Graphics.TOP | Graphics.LEFT);
			}
			// The top border is drawn only when the board was moved down by 5 pixels, which leaves
			// room for it.
			if (boardY > 4) {
				for (int i = COLUMNS + 1; --i >= 0;) {
					if (i == COLUMNS) {
						graphics.setClip(boardX + (i << 4), boardY - 5, 10, 5);
					} else {
						graphics.setClip(boardX + (i << 4), boardY - 5, 16, 5);
					}
					graphics.drawImage(surroundImage, boardX + (i << 4), boardY - 53, Graphics.TOP | Graphics.LEFT);
				}
			}
			boardDirty = true;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// paint board hole background graphic
		graphics.drawImage(tiles[CUBES], boardX + 5, boardBottomY, Graphics.TOP | Graphics.LEFT);
		redraw = false;
		// tickCounter cycles 3, 2, 1, 0, so row clearing from combos runs on one frame in four.
		if (tickCounter > 0) {
			tickCounter--;
		} else {
			tickCounter = GFX_RATIO;
		}
		if (!gameOver) {
			// player movement
			if (LEFT_PRESSED) {
				// Movement starts only while the player is within the COLUMNS columns; posX runs
				// from 0 to (COLUMNS - 1) * 16 pixels.
				if (player.posX > 0) {
					player.direction = -DIRECTION_SPEED;
				}
			} else {
				if (RIGHT_PRESSED) {
					if (player.posX < ((COLUMNS - 1) << 4)) {
						player.direction = DIRECTION_SPEED;
					}
				}
			}
			// cycles the selected die face
			if (FIRE_PRESSED && !fireHeld) {
				player.selectedFace++;
				// The selected face wraps from 6 back to 1, so 0 (EMPTY) and 7 (BLANK) are never
				// chosen.
				if (player.selectedFace == BLANK) {
					player.selectedFace = 1;
				}
				fireHeld = true;
			}
			if (DOWN_PRESSED || UP_PRESSED) {
				// only when no die is in flight
				if (player.shotFace == 0) {
					player.shoot();
				}
			}
			// special combo shooting
			if (nineKeyPressed && comboCount != 0) {
				pendingDrops += comboCount;
				comboCount = 0;
				for (int i = COLUMNS; --i >= 0;) {
					rollHistory[i] = EMPTY;
				}
				player.frame = 0;
				player.facing = 16;
				player.idleTimer = COMBO_SHOT_TIMEOUT;
			}
			if (pendingDrops > 0 && tickCounter == 1) {
				graphics.setColor(0, 0, 0);
				boolean clearedAbove = false;
				// Scanning from the top row down, only the first occupied row found is cleared;
				// clearedAbove then blocks the rows below it for this tick.
				for (int i = rowCount; --i >= 0;) {
					// vertical cells
					if (!clearedAbove) {
						for (int j = COLUMNS; --j >= 0;) {
							// horizontal cells
							if (boardCells[i * COLUMNS + j] != EMPTY) {
								clearedAbove = true;
							}
						}
						if (clearedAbove) {
							// clears the lowest occupied row
							for (int j = COLUMNS; --j >= 0;) {
								// The cell is set to empty before it is read back, so every
								// cleared cell is painted as a black square.
								boardCells[i * COLUMNS + j] = EMPTY;
								int cubeType = boardCells[i * COLUMNS + j];
								if (cubeType == EMPTY) {
									graphics.fillRect(boardX + 5 + (j << 4), boardY + (i << 4), 16, 16);
								} else {
									graphics.drawImage(tiles[cubeType], boardX + 5 + (j << 4), boardY + (i << 4), Graphics.TOP | Graphics.LEFT);
								}
							}
							player.addToScore(0, 0, 0, COLUMNS, 0);
							pendingDrops--;
							player.tickCountdown();
							if (pendingDrops == 0) {
								// When the last pending clear empties row 0, the row timer is set
								// one short of the limit so a new row comes next frame.
								if (i == 0) {
									moveTimer = player.rowDelay - 1;
								}
							}
						}
					}
				}
				// With the board already empty, the remaining drops are dropped and the row timer
				// is set to its limit.
				if (!clearedAbove) {
					moveTimer = player.rowDelay;
					pendingDrops = 0;
				}
			}
		}
		try {
			// updates the backplane matrix
			if (boardDirty) {
				graphics.setColor(0, 0, 0);
				for (int i = rowCount; --i >= 0;) {
					// iterates through the rows of the board
					for (int j = COLUMNS; --j >= 0;) {
						// iterates through the columns of the board
						// receives the value of the cube coordinates
						int cubeType = boardCells[i * COLUMNS + j];
						if (cubeType == EMPTY) {
							graphics.fillRect(boardX + 5 + (j << 4), boardY + (i << 4), 16, 16);
						} else {
							// paints the cubes
							graphics.drawImage(tiles[cubeType], boardX + 5 + (j << 4), boardY + (i << 4), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				boardDirty = false;
			}
			// draws the roll history (the small box the right side of screen)
			graphics.setColor(0x98, 0xCB, 0xFE);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < COLUMNS; i++) {
				int cubeType = rollHistory[i];
				// While a combo is ready the history flashes, showing BLANK tiles on every other
				// value of moveTimer.
				if (comboCount != 0 && moveTimer % 2 == 0 && cubeType != EMPTY) {
					cubeType = BLANK;
				}
				if (cubeType == EMPTY) {
					graphics.fillRect(boardX + (COLUMNS << 4) + 16, boardY + (i << 4), 16, 16);
				} else {
					graphics.drawImage(tiles[cubeType], boardX + (COLUMNS << 4) + 16, boardY + (i << 4), Graphics.TOP | Graphics.LEFT);
				}
			}
			graphics.setClip(boardX + 110, boardY + 110, 16, 16);
			// The combo indicator picks one 16 pixel frame of the lines image for each comboCount
			// value.
			graphics.drawImage(linesImage, boardX + 110 - (comboCount << 4), boardY + 110, Graphics.TOP
					| Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// ticks above zero means the game over sequence is running; when it nears its end the
			// score is finalised and the table is checked.
			if (player.ticks > 0) {
				player.ticks--;
				if (player.ticks < 2) {
					player.updateScoreValue();
					checkHighScore();
				}
				drawText("GAME OVER", boardX + 12, (screenHeight >> 1) - (player.ticks >> 1));
				boardDirty = true;
				if (player.frameTimer > 0) {
					player.frameTimer--;
				} else {
					player.frameTimer = 2;
					if (player.facing == 0) {
						player.facing = 16;
					} else {
						player.facing = 0;
					}
					player.frame = 64;
				}
			} else {
				player.updateMovement();
			}
			// prevTargetX at -1 means no cell from the last shot needs repainting; it is reset
			// once the repaint is done.
			if (player.prevTargetX >= 0) {
				int gameCellX = player.prevTargetX >> 4;
				int gameCellY = player.prevTargetY >> 4;
				if (gameCellY < rowCount + 2) {
					graphics.drawImage(tiles[boardCells[(gameCellY) * COLUMNS + gameCellX]], boardX + 5 + (gameCellX << 4), boardY + (gameCellY << 4),
							Graphics.TOP | Graphics.LEFT);
				}
				player.prevTargetX = -1;
			}
			// draws the row of pieces at the bottom of the board
			for (int i = COLUMNS; --i >= 0;) {
				int cubeType = boardCells[rowCount * COLUMNS + i];
				graphics.drawImage(tiles[cubeType], boardX + 5 + (i << 4), boardY + (rowCount << 4), Graphics.TOP | Graphics.LEFT);
			}
			int px = boardX + 5 + player.posX;
			int py = boardBottomY - 16;
			// draws the selected die above the player
			graphics.drawImage(tiles[player.selectedFace], px, py, Graphics.TOP | Graphics.LEFT);
			if (player.shotFace != 0) {
				int gameCellX = player.targetX >> 4;
				int gameCellY = player.targetY >> 4;
				// A flying die is tested against the board only when it lines up exactly with a 16
				// pixel row.
				if (player.targetY % 16 == 0 && player.targetY >= 0) {
					// if board intersect
					int cubeType = boardCells[(gameCellY) * COLUMNS + gameCellX];
					// If the cell reached is empty, the cell in the next row is tested, so the die
					// hits the first cube in its path.
					if (cubeType == EMPTY) {
						cubeType = boardCells[(gameCellY + 1) * COLUMNS + gameCellX];
						gameCellY++;
					}
					if (cubeType != EMPTY) {
						// Only a cube with the same face as the shot die is removed and recorded;
						// a cube with another face just stops the die.
						if (cubeType == player.shotFace) {
							boardCells[(gameCellY) * COLUMNS + gameCellX] = EMPTY;
							addRoll(cubeType);
							player.addToScore(0, 0, 0, 1, 0);
						}
						// checks whether the hit row is now empty
						boolean rowEmpty = true;
						for (int i = COLUMNS; --i >= 0;) {
							if (boardCells[(gameCellY) * COLUMNS + i] != EMPTY) {
								rowEmpty = false;
							}
						}
						if (rowEmpty) {
							player.tickCountdown();
						}
						player.shotFace = 0;
						sprites.add(new Ticker(player.targetX, player.targetY, 0));
					}
				}
				if (player.shotFace != 0) {
					px = boardX + 5 + (player.targetX);
					py = boardY + (player.targetY);
					graphics.drawImage(tiles[player.shotFace], px, py, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (screenHeight > 128) {
				px = boardX + 5 + (player.posX);
				py = boardBottomY - 6;
				// draws the small player characters on the large screen versions
				graphics.setClip(px, py, 16, 16);
				graphics.drawImage(kidImage, px - player.frame, py - player.facing, Graphics.TOP | Graphics.LEFT);
			}
			drawSprites();
		} catch (Exception exception) {
		}
		moveTimer++;
		// A new row is added each time moveTimer passes player.rowDelay; while an old shot cell still
		// waits to be repainted the row is held back by one frame.
		if (moveTimer > player.rowDelay) {
			if (player.prevTargetX < 0) {
				moveTimer = 0;
				// adds the new row of cubes at the top
				if (!gameOver) {
					advanceRows();
				}
			} else {
				moveTimer = player.rowDelay - 1;
			}
		}
	}

	/** Cleanly shuts down the game by clearing resources and stopping the loop. */
	public final void quitGame() {
		collectGarbage();
		sprites.clear();
		System.gc();
		running = false;
	}

	/**
	 * Called when a key is pressed - updates the input flags and the cheat code sequence.
	 *
	 * @param keyCode the integer code of the key pressed
	 */
	protected final void keyPressed(int keyCode) {
		// ignored while the splash is shown
		if (screenState == SPLASH_DUMB) {
			return;
		}
		// A key code of 0 means no soft key was found, so the checks are skipped.
		if (leftSoftKey != 0x0) {
			if (keyCode == leftSoftKey) {
				showTitle();
			}
		}
		if (rightSoftKey != 0x0) {
			if (keyCode == rightSoftKey) {
				showTitle();
			}
		}
		if (screenState == MENU_DISPLAY) {
			if (keyCode == '*') {
				// In the menu '*' restarts cheat entry at slot 0 and '#' checks the four stored
				// keys.
				cheatPos = 0;
			} else if (keyCode == '#') {
				checkCheatCode();
			}
		}
		switch (getGameAction(keyCode)) {
		case UP:
			// up key press
			UP_PRESSED = true;
			break;
		case FIRE:
			// fire key press
			FIRE_PRESSED = true;
			break;
		case DOWN:
			// down key press
			DOWN_PRESSED = true;
			break;
		case LEFT:
			// left key press
			LEFT_PRESSED = true;
			break;
		case RIGHT:
			// right key press
			RIGHT_PRESSED = true;
			break;
		}
		switch (keyCode) {
		case KEY_NUM2:
			UP_PRESSED = true;
			// Each number key writes its digit into the four-slot cheat buffer, which wraps back
			// to slot 0 after slot 3.
			cheatKeys[cheatPos] = 2;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM3:
			UP_PRESSED = true;
			RIGHT_PRESSED = true;
			cheatKeys[cheatPos] = 3;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM4:
			LEFT_PRESSED = true;
			cheatKeys[cheatPos] = 4;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM5:
			FIRE_PRESSED = true;
			cheatKeys[cheatPos] = 5;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM6:
			RIGHT_PRESSED = true;
			cheatKeys[cheatPos] = 6;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM7:
			LEFT_PRESSED = true;
			DOWN_PRESSED = true;
			cheatKeys[cheatPos] = 7;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM8:
			DOWN_PRESSED = true;
			cheatKeys[cheatPos] = 8;
			cheatPos++;
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM1:
			LEFT_PRESSED = true;
			UP_PRESSED = true;
			cheatKeys[cheatPos] = 1;
			cheatPos++;
			// handle the keys position pointer
			if (cheatPos > 3) {
				cheatPos = 0;
			}
			break;
		case KEY_NUM9:
			nineKeyPressed = true;
			cheatKeys[cheatPos] = 9;
			cheatPos++;
			// handle the keys position pointer
			if (cheatPos > 3) {
				// reset when pointer outbounds
				cheatPos = 0;
			}
		}
	}

	/**
	 * Called when a key is released - resets movement/action flags and handles menu returns.
	 *
	 * @param keyCode the integer code of the key released
	 */
	protected final void keyReleased(int keyCode) {
		// ignored while the splash is shown
		if (screenState == SPLASH_DUMB) {
			return;
		}
		// quit game key
		if (keyCode == KEY_STAR && screenState == GAME_PLAY) {
			// quit directly
			showTitle();
		}
		switch (getGameAction(keyCode)) {
		// force release
		case UP:
			UP_PRESSED = false;
			break;
		case DOWN:
			DOWN_PRESSED = false;
			break;
		case RIGHT:
			RIGHT_PRESSED = false;
			break;
		case LEFT:
			LEFT_PRESSED = false;
			break;
		case FIRE:
			fireHeld = false;
			FIRE_PRESSED = false;
		}
		switch (keyCode) {
		case KEY_NUM9:
			nineKeyPressed = false;
			break;
		case KEY_NUM1:
			LEFT_PRESSED = false;
			UP_PRESSED = false;
			break;
		case KEY_NUM3:
			UP_PRESSED = false;
			RIGHT_PRESSED = false;
			break;
		case KEY_NUM7:
			DOWN_PRESSED = false;
			LEFT_PRESSED = false;
			break;
		case KEY_NUM8:
			DOWN_PRESSED = false;
			break;
		case KEY_NUM5:
			fireHeld = false;
			FIRE_PRESSED = false;
			break;
		case KEY_NUM2:
			UP_PRESSED = false;
			break;
		case KEY_NUM4:
			LEFT_PRESSED = false;
			break;
		case KEY_NUM6:
			RIGHT_PRESSED = false;
			break;
		}
	}

	/** Called when the app goes to background - stops the game thread. */
	protected final void hideNotify() {
		stopThread();
	}

	/** Called when the app returns to foreground - restarts the game thread. */
	protected final void showNotify() {
		startGameThread();
	}

	/** Pauses and closes the current screen, switching the main menu. */
	public final void pauseGame() {
		redraw = true;
		if (screenState == GAME_PLAY) {
			showTitle();
			// When fire is still down as play pauses, marking it held stops that press from also
			// picking a menu item.
			if (FIRE_PRESSED) {
				fireHeld = true;
			}
		}
	}

	/** Requests the garbage collector to free memory. */
	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Draws text using the custom bitmap font image, optionally centred.
	 *
	 * @param text the string to draw
	 * @param xPos x coordinate (-1 to center)
	 * @param yPos y coordinate of the text
	 */
	public static final void drawText(String text, int xPos, int yPos) {
		int textLen = text.length();
		if (xPos == -1) {
			// sets alignment
			xPos = (screenWidth >> 1) - 4 + ((textLen - 1) << 2);
		} else {
			// An explicit xPos is the left edge, so it is moved to the right end before the
			// backward drawing loop.
			xPos += textLen << 3;
		}
		while (--textLen >= 0) {
			char tmpChar;
			// skips new lines and spaces
			if ((tmpChar = text.charAt(textLen)) == '\n' || tmpChar == ' ') {
				xPos -= 8;
				continue;
			}
			// char ready to draw on screen
			char charIndex;
			// if it's a number or uppercase alphabet character
			if (tmpChar > '@') {
				// Codes above '@' are shifted by one more than the rest, so the font strip has no
				// cell for '@' and letters follow the digits directly.
				charIndex = (char) (tmpChar - 33);
			} else {
				charIndex = (char) (tmpChar - 32);
			}
			// clips FONT image to draw one character
			graphics.setClip(xPos, yPos, 8, 8);
			// The font image holds 16 characters per 8 pixel row, so the low four bits pick the
			// column and the rest pick the row.
			graphics.drawImage(fontImage, xPos - ((charIndex & 0x0F) << 3), yPos - ((charIndex >> 4) << 3), Graphics.TOP | Graphics.LEFT);
			// modifies next x coordinate
			xPos -= 8;
		}
	}

	/** Loads high scores and player name from persistent storage into arrays. */
	public static final void loadHighScores() {
		SaveStore record = new SaveStore("Dice");
		highScores = new int[MAX_SCORES];
		highScoreNames = new String[MAX_SCORES];
		newScoreSlot = 0;
		try {
			// checks if the record store exists
			if (record.load()) {
				for (int i = 0; i < MAX_SCORES; i++) {
					highScores[i] = record.in.readInt();
					// Names are read back in lower case; drawHighScores turns them to upper case
					// for the font.
					highScoreNames[i] = record.in.readUTF().toLowerCase();
				}
				playerName = record.in.readUTF();
			} else {
				// With no saved record, the default table is written straight away, in the same
				// order as loadHighScores reads it.
				for (int i = 0; i < MAX_SCORES; i++) {
					highScores[i] = 0;
					highScoreNames[i] = "pix";
					record.out.writeInt(0);
					record.out.writeUTF("pix");
				}
				record.out.writeUTF(playerName);
				record.save();
			}
		} catch (Exception exception) {
		}
	}

	/** Saves high scores and player name to persistent storage. */
	public static final void saveHighScores() {
		SaveStore record = new SaveStore("Dice");
		try {
			for (int i = 0; i < MAX_SCORES; i++) {
				record.out.writeInt(highScores[i]);
				record.out.writeUTF(highScoreNames[i]);
			}
			record.out.writeUTF(playerName);
			record.save();
		} catch (Exception exception) {
		}
	}

	/** Draws the high scores list on the title screen, blinking the new entry if active. */
	public static final void drawHighScores() {
		drawText("HI-SCORES:", -1, 3);
		for (int i = MAX_SCORES; --i >= 0;) {
			if (i == newScoreSlot) {
				if (blinkTimer >= (BLINK_RATE + 3)) {
					continue;
				}
			}
			String toScr;
			// Scores are padded with leading zeros to seven digits, so 1234 becomes "0001234".
			for (toScr = Integer.toString(highScores[i]); toScr.length() < 7; toScr = new StringBuffer().append("0").append(toScr).toString()) {
			}
			drawText((new StringBuffer().append(toScr).append("...").append(highScoreNames[i]).toString()).toUpperCase(), -1, 12 + (i << 3));
		}
	}

	/**
	 * Checks if the current score is a new high score, updating the list if necessary,
	 * and prompts for name entry if needed.
	 */
	public final void checkHighScore() {
		// A slot of 10 lies past the table, so no entry blinks unless a new score is placed.
		newScoreSlot = 10;
		boolean newScore = false;
		gameStarted = false;
		// Scanning from the lowest entry to the best leaves newScoreSlot at the highest rank the
		// score reaches; ties rank above the older score.
		for (int i = MAX_SCORES - 1; i >= 0; i--) {
			if (player.score >= highScores[i]) {
				newScore = true;
				newScoreSlot = i;
			}
		}
		if (newScore) {
			// Entries from the new slot down shift one place and the last one drops off.
			for (int i = MAX_SCORES - 2; i >= newScoreSlot; i--) {
				highScores[i + 1] = highScores[i];
				highScoreNames[i + 1] = highScoreNames[i];
			}
			highScores[newScoreSlot] = player.score;
			highScoreNames[newScoreSlot] = "";
			nameForm = new NameEntryForm(playerName);
			nameForm.setCommandListener(this);
			startup.display.setCurrent(nameForm);
			screenState = UPLOAD_SCORE;
		} else {
			saveHighScores();
			showTitle();
		}
	}

	/** Loads all game images from resources (tiles, effects, fonts, etc.). */
	public static final void loadResources() {
		cheatKeys = new byte[4];
		cheatEnabled = false;
		// Indexes 0 to 7 are 16 pixel cells cut from the first row of dice.png; index 8 (CUBES) is
		// the 96 pixel wide second row, used as the strip under the board.
		tiles = new Image[CUBES + 1];
		int i = CUBES;
		while (--i >= 0) {
			// creates the blank die tiles
			tiles[i] = Image.createImage(16, 16);
		}
		tiles[CUBES] = Image.createImage(96, 16);
		try {
			i = CUBES;
			while (--i >= 0) {
				tiles[i].getGraphics().drawImage(Image.createImage("/dice.png"), -(i << 4), 0, Graphics.TOP | Graphics.LEFT);
			}
			tiles[CUBES].getGraphics().drawImage(Image.createImage("/dice.png"), 0, -16, Graphics.TOP | Graphics.LEFT);
			effectsImage = Image.createImage("/fx.png");
			surroundImage = Image.createImage("/surround.png");
			linesImage = Image.createImage("/lines.png");
			fontImage = Image.createImage("/ft.png");
		} catch (IOException ioExc) {
		}
		loadKidImage(1);
		titleImage = Image.createImage(128, 80);
		sprites = new SpriteList();
		// 18 rows of 6 cells cover screens up to 288 pixels high, since rowCount is at most
		// screenHeight / 16.
		boardCells = new int[18 * COLUMNS];
		rollHistory = new int[COLUMNS];
		boardX = (screenWidth >> 1) - 64;
		rowCount = screenHeight >> 4;
		boardY = 0;
		boardBottomY = screenHeight;
		// Screens taller than 128 pixels give up one row; taller than 144 give up two and move the
		// board down 5 pixels to make room for the top border.
		if (rowCount > 7) {
			rowCount--;
			if (rowCount > 7) {
				rowCount--;
				boardY = 5;
			}
			boardBottomY = boardY + (rowCount << 4) + 16;
		}
		player = new Player();
	}

	/**
	 * Shows the title screen - loads the big title image, sets up menu with/without
	 * resume option and resets timers.
	 */
	public static final void showTitle() {
		System.gc();
		try {
			titleImage = Image.createImage("/tit.png");
		} catch (IOException ioExc) {
		}
		idleTimer = MENU_TIMEOUT;
		blinkTimer = BLINK_RATE;
		if (gameStarted) {
			// enables RESUME option
			menuMin = RESUME;
		} else {
			menuMin = NEW_GAME;
		}
		menuIndex = menuMin;
		bobY = 0;
		bobStep = 1;
		screenState = MENU_DISPLAY;
		System.gc();
	}

	/** Checks the entered cheat sequence and toggles cheat mode with vibration feedback. */
	public final void checkCheatCode() {
		// The sequence 4, 6, 3, 1 toggles cheat mode on each entry and vibrates to confirm.
		if ((cheatKeys[0] == 4) && (cheatKeys[1] == 6) && (cheatKeys[2] == 3) && (cheatKeys[3] == 1)) {
			// secret cheat mode activation
			cheatEnabled = !cheatEnabled;
			vibrate(100);
		}
		if ((cheatKeys[0] == 7) && (cheatKeys[1] == 9) && (cheatKeys[2] == 7) && (cheatKeys[3] == 7)) {
			// vibrates the device
			vibrate(100);
		}
	}

	/** Adds a new row of random cubes at the top of the board and checks for game over. */
	public static final void advanceRows() {
		int i = COLUMNS;
		while (--i >= 0) {
			// Any occupied cell in the last playable row means the shift below would push a cube
			// off the board, so the game ends instead of advancing.
			if (boardCells[i + COLUMNS * (rowCount - 1)] != EMPTY) {
				gameOver = true;
			}
		}
		boardDirty = true;
		if (gameOver) {
			player.ticks = GAME_OVER_TICKS;
			player.frame = 64;
			return;
		}
		// moves the rows down by one
		i = rowCount;
		// Rows are copied from the bottom upward so each source row is read before it is
		// overwritten; the loop stops at 1 because row 0 is refilled afterwards.
		while (--i >= 1) {
			// vertical cells
			for (int j = COLUMNS; --j >= 0;) {
				// horizontal cells
				boardCells[i * COLUMNS + j] = boardCells[(i - 1) * COLUMNS + j];
			}
		}
		// adds a full row of random cubes
		for (i = COLUMNS; --i >= 0;) {
			// Shifting left then unsigned right by one clears the sign bit, so the modulo is never
			// negative and each new cell is a face from 1 to 6.
			boardCells[i] = 1 + ((random.nextInt() << 1 >>> 1) % 6);
		}
	}

	/** Adds a rolled die value to the history queue and re-evaluates combos. */
	public static final void addRoll(int value) {
		// The history acts as a queue of COLUMNS entries: the oldest roll at index 0 drops out and
		// the new roll goes into the last slot.
		for (int i = 0; i < COLUMNS - 1; i++) {
			rollHistory[i] = rollHistory[i + 1];
		}
		rollHistory[COLUMNS - 1] = value;
		boardDirty = true;
		scoreCombo();
	}

	/** Evaluates the current roll history for special combo patterns (4-of-kind, straights, etc.). */
	public static final void scoreCombo() {
		comboCount = 0;
		// The checks run in rising order of value and each later match overwrites comboCount, so
		// the last matching rule decides the result.
		if (rollHistory[5] == 6 && rollHistory[4] == 5 && rollHistory[3] == 4) {
			comboCount = 3;
		}
		// A five-long straight from 2 to 6 scores 3 when the oldest roll is not 1; the full 1
		// to 6 straight is handled next and scores 5.
		if (rollHistory[0] != 1 && rollHistory[1] == 2 && rollHistory[2] == 3 && rollHistory[3] == 4 && rollHistory[4] == 5 && rollHistory[5] == 6) {
			comboCount = 3;
		}
		if (rollHistory[0] == 1 && rollHistory[1] == 2 && rollHistory[2] == 3 && rollHistory[3] == 4 && rollHistory[4] == 5 && rollHistory[5] == 6) {
			comboCount = 5;
		}
		// Runs of equal faces at the newest end of the history are checked after the straights, so
		// a matching run overrides a straight score.
		if (rollHistory[3] == rollHistory[4] && rollHistory[4] == rollHistory[5]) {
			comboCount = 1;
			if (rollHistory[2] == rollHistory[3]) {
				comboCount = 2;
				if (rollHistory[1] == rollHistory[2]) {
					comboCount = 3;
					if (rollHistory[0] == rollHistory[1]) {
						comboCount = 4;
					}
				}
			}
		}
		// Three pairs count only when the pairs differ from each other and the first two pairs are
		// not empty, so a cleared history of zeros never scores.
		if (rollHistory[0] == rollHistory[1] && rollHistory[2] == rollHistory[3] && rollHistory[4] == rollHistory[5]) {
			if (rollHistory[0] != rollHistory[2] && rollHistory[3] != rollHistory[4] && rollHistory[5] != rollHistory[0]) {
				if (rollHistory[0] != 0 && rollHistory[2] != 0) {
					comboCount = 3;
				}
			}
		}
	}

	/** Updates and renders all active hit effect sprites. */
	public static final void drawSprites() {
		Ticker sprite;
		// The list is walked from the end so removeAt does not shift entries not yet visited.
		for (int i = sprites.count; --i >= 0;) {
			if ((sprite = sprites.get(i)) == null)
				continue;
			sprite.advance();
			if (sprite.finished) {
				// A finished effect repaints the board cell under it before removal.
				int cubeType = boardCells[(sprite.x >> 4) + (sprite.y >> 4) * COLUMNS];
				int px = boardX + 5 + (sprite.x);
				int py = boardY + (sprite.y);
				graphics.setClip(px, py, 16, 16);
				graphics.drawImage(tiles[cubeType], px, py, Graphics.TOP | Graphics.LEFT);
				sprites.removeAt(i);
			} else {
				int px = boardX + 5 + (sprite.x);
				int py = boardY + (sprite.y);
				graphics.setClip(px, py, 16, sprite.height);
				graphics.drawImage(effectsImage, px - (sprite.progress << 4), py - sprite.phase, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Draws a single die face using the fontImage tiles at the given position. */
	public final void drawDieFace(int cx, int cy, int value) {
		graphics.setClip(cx, cy, 8, 8);
		graphics.drawImage(fontImage, cx - (72 + (value << 3)), cy - 24, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a combo's value mark at the given position. */
	public final void drawComboMark(int cx, int cy, int length) {
		cy++;
		graphics.setClip(cx, cy, 5, 5);
		graphics.drawImage(fontImage, cx - (70 + (length * 5)), cy - 32, Graphics.TOP | Graphics.LEFT);
		cx += 2;
		graphics.setClip(cx + 5, cy, 22, 5);
		graphics.drawImage(fontImage, cx - (70 - 42), cy - 32, Graphics.TOP | Graphics.LEFT);
	}

	/** Loads the selected character sprite image based on the menu index. */
	public static final void loadKidImage(int itemSelected) {
		try {
			kidImage = Image.createImage(new StringBuffer().append("/kid").append(itemSelected).append(".png").toString());
		} catch (IOException ioExc) {
		}
	}

	/**
	 * Handles commands from the high-score name entry dialog - stores the entered
	 * name and starts the score upload when the OK command is chosen.
	 *
	 * @param c the command that was triggered
	 * @param d the displayable screen that received the command
	 */
	public final void commandAction(Command c, Displayable d) {
		// Only the OK command is handled; the game screen comes back before the upload starts, and
		// the upload state then waits for it.
		if (c == NameEntryForm.okCommand) {
			startup.display.setCurrent(this);
			playerName = NameEntryForm.nameField.getString();
			nameForm = null;
			ScoreSubmitter.submitScore(playerName, highScores[newScoreSlot], Integer.toString(highScores[newScoreSlot]));
			scoreUploader.restart();
			screenState = UPLOAD_SCORE;
		}
	}

	/**
	 * Detects the device-specific left and right soft key codes by checking for
	 * Nokia, Siemens, and Motorola-specific classes or key names. Sets the
	 * leftSoftKey and rightSoftKey global variables.
	 */
	protected final void detectSoftKeys() {
		leftSoftKey = rightSoftKey = 0;
		try {
			// Soft key codes differ between handsets, so platform classes are probed first and key
			// names are searched only when none is found.
			Class.forName("com.siemens.mp.player.Light");
			leftSoftKey = -1;
			rightSoftKey = -4;
		} catch (ClassNotFoundException classExc) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					leftSoftKey = -21;
					rightSoftKey = -22;
				} else {
					leftSoftKey = 21;
					rightSoftKey = 22;
				}
			} catch (ClassNotFoundException classExc2) {
				try {
					Class.forName("com.nokia.mid.ui.FullCanvas");
					leftSoftKey = -6;
					rightSoftKey = -7;
				} catch (ClassNotFoundException classExc3) {
					try {
						if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
							leftSoftKey = 21;
							rightSoftKey = 22;
						}
						if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
							leftSoftKey = -6;
							rightSoftKey = -7;
						}
					} catch (Exception e) {
					}
					// Key names containing "SOFT" and "1" or "2" pick left and right; an error
					// while asking falls back to -6 or -7 for a key not found.
					for (int i = -127; i < 127; i++) {
						try {
							if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
								if (getKeyName(i).indexOf("1") >= 0) {
									leftSoftKey = i;
								}
								if (getKeyName(i).indexOf("2") >= 0) {
									rightSoftKey = i;
								}
							}
						} catch (Exception e) {
							if (leftSoftKey == 0) {
								leftSoftKey = -6;
							}
							if (rightSoftKey == 0) {
								rightSoftKey = -7;
							}
						}
					}
				}
			}
		}
	}

	/** Vibrates the device for the given duration in milliseconds. */
	public static final void vibrate(int mseconds) {
		try {
			display.vibrate(mseconds);
		} catch (Exception e) {
			// vibrate not supported
		}
	}

	// Timing and thread constants
	/** Target frame time in milliseconds. */
	public final static int GFX_DELAY = 50;
	/** Maximum number of high scores stored. */
	public final static int MAX_SCORES = 5;
	/** Steps per blink animation cycle. */
	public final static int BLINK_RATE = 12;
	/** Player idle timer value after a combo shot. */
	public final static int COMBO_SHOT_TIMEOUT = 8;
	/** Idle timeout for menu animations. */
	public final static int MENU_TIMEOUT = 300;
	/** Period of the frame tick counter. */
	public final static int GFX_RATIO = 3;
	/** Horizontal movement speed per frame. */
	public final static int DIRECTION_SPEED = 4;
	/** Initial value of the row timer. */
	public final static int SPEED_START = 100;
	/** Length of the game over sequence in frames. */
	public final static int GAME_OVER_TICKS = 50;
	/** Background city rendering height in pixels. */
	public final static int CITY_HEIGHT = 48;

	// Game columns count (constant width)
	public final static int COLUMNS = 6;

	// Cube type constants
	public final static int EMPTY = 0;
	public final static int BLANK = 7;
	public final static int CUBES = 8;

	// Screen state constants
	public final static byte SPLASH_DUMB = 0;
	public final static byte MENU_DISPLAY = 1;
	public final static byte SELECT_KID = 2;
	public final static byte SELECT_CHARACTER = 3;
	public final static byte GAME_PLAY = 4;
	public final static byte UPLOAD_SCORE = 5;
	public final static byte INSTRUCTIONS = 6;

	// Key input state flags
	public static boolean LEFT_PRESSED = false;
	public static boolean RIGHT_PRESSED = false;
	public static boolean UP_PRESSED = false;
	public static boolean FIRE_PRESSED = false;
	public static boolean DOWN_PRESSED = false;
	public static boolean nineKeyPressed = false;
	public static boolean fireHeld = false;

	// FPS monitoring variables
	public static long frameStartTime;
	public static long frameEndTime;
	public static long startTime;
	public static long fpsTimer;
	public static int fps;
	// Game flow and state flags
	public static byte screenState;
	public static boolean gameStarted;

	// Menu navigation constants
	public final static byte NEW_GAME = 1;
	public final static byte RESUME = 0;
	public final static byte HELP = 2;
	public final static byte EXIT = 3;

	// Cheat code handling variables
	public static byte[] cheatKeys;
	// random generator
	static Random random;
	// menu selection bounds and current item
	public static byte menuMin;
	public static byte menuIndex;
	public static byte menuMax;
	// latches for menu navigation keys
	static boolean upLatched = false;
	static boolean downLatched = false;
	// position in the cheat key sequence
	public static byte cheatPos;
	public static boolean cheatEnabled;
	// index 0 holds the best score
	public static int[] highScores;
	public static int newScoreSlot;
	public static String[] highScoreNames;
	// blink timer for the new high score entry
	public static int blinkTimer;
	static Image titleImage;
	public static int[] boardCells;
	public static int[] rollHistory;
	public static int comboCount;
	public static boolean gameOver;
	static byte tickCounter;
	static int moveTimer;
	static int idleTimer;
	// menu bobbing offset and step
	static int bobY;
	static int bobStep;
	public static int boardX;
	public static int boardY;
	public static int boardBottomY;
	public static int rowCount;
	// images
	static Image[] tiles;
	static Image fontImage;
	static Image linesImage;
	static Image surroundImage;
	static Image effectsImage;
	static Image kidImage;
	static SpriteList sprites;
	static byte level;
	static int pendingDrops;
	static Player player;
	private static NameEntryForm nameForm;
	private static ScoreSubmitter scoreUploader;
	static String playerName = "";
	public static int leftSoftKey;
	public static int rightSoftKey;
}
