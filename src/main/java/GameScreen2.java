/*
 * Runs the game's front end on a 360x360 canvas: the startup logo chain, an animated intro, the
 * main menu and its sub-screens, a sound prompt, the exit dialogs, and the step that builds a new
 * game's party from a binary resource. The inherited state field selects what handleKey,
 * onPointerPress, onShow and onHide do. onShow draws the current state, and onHide advances its
 * counters and moves on through changeState. onEvent runs on each change: it releases the images
 * of the state being left for some targets, then loads the images the new state needs. Pointer
 * taps are turned into the same key codes the key handlers take, so both input paths share one set
 * of rules.
 */
import java.io.DataInputStream;

public class GameScreen2 extends GameCanvas {
	/**
	 * Cursor within the current screen: the menu entry 0–6 in state 1, the on/off choice in states
	 * 5 and 6, and the page in state 2. Leaving a sub-screen sets it back to the entry that opened
	 * it.
	 */
	private byte subState;
	/**
	 * ARGB buffer of 360*360 entries that exists only while state 13 is active. loadStateImages
	 * allocates it and releaseImages sets it to null.
	 */
	public int[] pixels;
	// ARGB fill colors for the fade overlay, from opaque black to fully transparent
	public int[] alphas = { 0xff000000, 0xef000000, 0xcc000000, 0xb2000000, 0x99000000, 0x7f000000, 0x66000000, 0x4c000000, 0x33000000, 0x00000000 };
	long elapsed = 0;
	/**
	 * Value placed in the seventh column of most stageTable rows.
	 */
	public static int holdFrames = 0x28;
	/**
	 * Row of stageTable that drawLanes renders. It is static, so every instance shares it, and
	 * onHide advances it in state -7.
	 */
	public static int stage = 0;
	int[] lanesA = { 0x00000023, 0x00000058, 0x0000008c };
	int[] lanesB = { 0x00000030, 0x00000077, 0x000000bf };
	int[] lanesC = { 0x00000033, 0x00000067, 0x0000009c };
	int[] lanesD = { 0x00000059, 0x000000a0, 0x000000e5 };
	int[] lanesE = { 0x0000004a, 0x000000b5, 0x0000011e };
	int[] offsetsA = { 0x00000010, 0x0000000e, 0x00000005, 0x00000001, 0xfffffffd, 0xfffffffe, 0x00000002 };
	int[] offsetsB = { 0x00000010, 0x0000000c, 0x00000002, 0xfffffff8, 0xfffffff4 };
	int[] offsetsC = { 0x00000012, 0x0000000f, 0xfffffffe, 0x00000000 };
	int lineGap = 72;
	// Each row holds an image index and a y-offset for each of the three lanes, followed by extra stage values
	public int[][] stageTable = {
		{ 5, offsetsA[6], 3, offsetsA[6], 4, offsetsA[6], 500 },
		{ 5, offsetsA[2], 3, offsetsA[2], 4, offsetsA[2], holdFrames },
		{ 5, offsetsA[1], 3, offsetsA[1], 4, offsetsA[1], holdFrames },
		{ 5, offsetsA[0], 3, offsetsA[0], 4, offsetsA[0], holdFrames, 5 },
		{ -1, offsetsC[0], -1, offsetsC[0], -1, offsetsC[0], holdFrames },
		{ -1, offsetsC[0], 8, offsetsC[0], -1, offsetsC[0], holdFrames },
		{ -1, offsetsC[0], 8, offsetsC[1], -1, offsetsC[0], holdFrames },
		{ -1, offsetsC[0], 8, offsetsC[2], -1, offsetsC[0], holdFrames },
		{ -1, offsetsC[0], 8, offsetsC[3], -1, offsetsC[0], holdFrames },
		{ -1, offsetsC[0], 8, offsetsC[0], -1, offsetsC[0], holdFrames },
		{ -1, offsetsC[0], 8, offsetsC[1], 8, offsetsC[0], holdFrames, 4 },
		{ -1, offsetsC[0], 8, offsetsC[2], 8, offsetsC[1], holdFrames },
		{ 8, offsetsC[0], 8, offsetsC[3], 8, offsetsC[2], holdFrames },
		{ 8, offsetsC[1], 8, offsetsC[0], 8, offsetsC[3], holdFrames },
		{ 8, offsetsC[2], 8, offsetsC[1], 8, offsetsC[0], holdFrames },
		{ 8, offsetsC[3], 8, offsetsC[2], 8, offsetsC[1], holdFrames },
		{ 8, offsetsC[0], 8, offsetsC[3], 8, offsetsC[2], holdFrames },
		{ 8, offsetsC[1], 8, offsetsC[0], 8, offsetsC[3], holdFrames },
		{ 8, offsetsC[2], 5, offsetsA[0], 8, offsetsC[0], holdFrames },
		{ 8, offsetsC[3], 5, offsetsA[1], 8, offsetsC[1], holdFrames },
		{ 8, offsetsC[0], 5, offsetsA[2], 8, offsetsC[2], holdFrames },
		{ 8, offsetsC[1], 5, offsetsA[3], 8, offsetsC[3], holdFrames },
		{ 8, offsetsC[2], 5, offsetsA[4], 8, offsetsC[0], holdFrames },
		{ 8, offsetsC[3], 5, offsetsA[5], 8, offsetsC[1], holdFrames },
		{ 6, offsetsA[0], 5, offsetsA[6], 8, offsetsC[2], holdFrames },
		{ 6, offsetsA[1], 5, offsetsA[6], 8, offsetsC[3], holdFrames },
		{ 6, offsetsA[2], 5, offsetsA[6], 8, offsetsC[0], holdFrames },
		{ 6, offsetsA[3], 5, offsetsA[6], 8, offsetsC[1], holdFrames },
		{ 6, offsetsA[4], 5, offsetsA[6], 8, offsetsC[2], holdFrames },
		{ 6, offsetsA[5], 5, offsetsA[6], 8, offsetsC[3], holdFrames },
		{ 7, offsetsA[0], 5, offsetsA[6], 6, offsetsA[6], holdFrames },
		{ 7, offsetsA[1], 5, offsetsA[6], 6, offsetsA[6], holdFrames },
		{ 7, offsetsA[2], 5, offsetsA[6], 6, offsetsA[6], holdFrames },
		{ 7, offsetsA[6], 5, offsetsA[6], 6, offsetsA[6], 1000 } };
	/**
	 * Size of the bottom-corner buttons. On the 360 canvas they sit at x 0 and x 360-49=311, both
	 * at y 360-22=338, which are the rectangles hitStart and hitConfirm test.
	 */
	int buttonWidth = 49;
	int buttonHeight = 22;
	/**
	 * Codes that taps on the left and right bottom buttons of the sub-screens are forwarded as, so
	 * a tap behaves like the matching key.
	 */
	int leftKey = -6;
	int rightKey = -7;

	public GameScreen2() {
		this.side = 1;
	}

	/**
	 * Passes the key to the handler of the current state. States without a case ignore keys.
	 */
	public void handleKey(int keyCode) {
		switch (this.state) {
			case -8 :
				this.handleStart(keyCode);
				break;

			case 1 :
				this.handleSelect(keyCode);
				break;

			case 2 :
				this.handleLevel(keyCode);
				break;

			case 3 :
				this.handleMenuNav(keyCode);
				break;

			case 4 :
				this.handlePause(keyCode);
				break;

			case 5 :
				this.handleOption(keyCode);
				break;

			case 6 :
				this.handleConfirm(keyCode);
				break;

			case 14 :
				this.handleEnd(keyCode);
				break;
		}

	}

	public void onShow() {
		switch (this.state) {
			case -8 :
				this.fillColoredRect(0, 0, 0, 360, 360, 0);
				// The image is centred on x 180 and centred vertically in the 360 height. The two
				// corner buttons follow at the buttonWidth by buttonHeight rectangles.
				this.drawClippedImage(this.effectImages[2], 180 - this.effectImages[2].getWidth() / 2, (360 - this.effectImages[2].getHeight()) / 2, this.effectImages[2].getWidth(), this.effectImages[2].getHeight(), 0, 0);
				this.drawClippedImage(this.effectImages[15], 0, 360 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
				this.drawClippedImage(this.effectImages[16], 360 - this.buttonWidth, 360 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
				break;

			case -7 :
				this.drawLanes();
				break;

			case -6 :
				this.drawLogo();
				break;

			case -2 :
			case -1 :
			case 0 :
				// States 0, -1 and -2 share this drawing. loadStateImages puts a different picture
				// into effectImages[0] for each of them.
				this.drawLogoAt((360 - this.effectImages[0].getWidth()) / 2, (360 - this.effectImages[0].getHeight()) / 2);
				break;

			case 1 :
				this.drawMenu();
				break;

			case 2 :
				this.drawSelect(92, 78);
				break;

			case 3 :
				this.drawSettings();
				break;

			case 4 :
				this.drawPanel(92, 78);
				break;

			case 5 :
				this.drawHelp();
				break;

			case 6 :
				this.drawFooter();
				break;

			case 7 :
				this.drawFlash();
				break;

			case 8 :
				this.drawBlackout();
				break;

			case 9 :
				this.drawResults();
				this.drawBlackout();
				break;

			case 10 :
				this.drawMenu();
				this.drawFlash();
				break;

			case 11 :
				this.drawSettings();
				this.drawFlash();
				break;

			case 12 :
				this.drawMenu();
				this.drawBlackout();
				break;

			case 13 :
				this.drawPixels();
				break;

			case 14 :
				this.drawExitDialog();
				break;
		}

	}

	/**
	 * Advances the timed states once per call; the counters are inherited fields shared between
	 * states, so each branch resets the one it used before leaving.
	 */
	public void onHide() {
		switch (this.state) {
			case -7 :
				// Trace: for the first 20 calls stage stays put. After that blinkTick stays above
				// 20, so stage rises by one on every call.
				++this.blinkTick;
				if (this.blinkTick > 20) {
					++stage;
				}

				// stageTable has 34 rows, so this hold begins at row 33. From then on blinkTick is
				// zeroed each call, so stage stops, and scrollX counts 51 calls before the switch
				// to the fade state 13.
				if (stage >= this.stageTable.length - 1) {
					this.blinkTick = 0;
					++this.scrollX;
					if (this.scrollX > 50) {
						this.scrollX = 0;
						if (this.soundEnabled) {
							this.playTrack(0, -1);
						}

						this.changeState(this.state, (byte) 13);
					}
				}
				break;

			case -6 :
				++this.blinkTick;
				if (this.blinkTick > 20) {
					this.blinkTick = 0;
					this.changeState(this.state, (byte) 6);
				}
				break;

			// Logo chain 0 -> -1 -> -2 -> 1. Each step waits until frameCount exceeds 50, that is
			// 51 calls, and zeroes it for the next step.
			case -2 :
				++this.frameCount;
				if (this.frameCount > 50) {
					this.frameCount = 0;
					if (this.soundEnabled) {
						this.playTrack(0, -1);
					}

					this.changeState(this.state, (byte) 1);
				}
				break;

			case -1 :
				++this.frameCount;
				if (this.frameCount > 50) {
					this.frameCount = 0;
					this.changeState(this.state, (byte) -2);
				}
				break;

			case 0 :
				++this.frameCount;
				if (this.frameCount > 50) {
					this.frameCount = 0;
					this.changeState(this.state, (byte) -1);
				}
				break;

			// Each of the states 7 to 12 waits 6 calls (blinkTick above 5) before acting.
			case 7 :
				++this.blinkTick;
				if (this.blinkTick > 5) {
					this.blinkTick = 0;
					this.changeState(this.state, (byte) -6);
				}
				break;

			case 8 :
				++this.blinkTick;
				if (this.blinkTick > 5) {
					this.blinkTick = 0;
					// Hands control to the title screen through the loading screen, with 9 as the
					// state it is to start in.
					this.midlet.loadScreen.enter(this, this.midlet.titleScreen, (byte) 9);
				}
				break;

			case 9 :
				++this.blinkTick;
				if (this.blinkTick > 5) {
					this.blinkTick = 0;
					this.subState = 0;
					this.frameCount = 0;
					this.changeState(this.state, (byte) 6);
				}
				break;

			case 10 :
				++this.blinkTick;
				if (this.blinkTick > 5) {
					this.blinkTick = 0;
					// Starting a new game: loadData rebuilds units, party, actor flags and mission
					// slots before the mission is started and the mission manager is entered with
					// 62.
					this.loadData();
					this.playTime = 0L;
					this.midlet.missionManager.startMission(GameConstants.tableShorts[0], GameConstants.tableShorts[1]);
					this.midlet.loadScreen.enter(this, this.midlet.missionManager, (byte) 62);
				}
				break;

			case 11 :
				++this.blinkTick;
				if (this.blinkTick > 5) {
					this.blinkTick = 0;
					this.subState = 0;
					// Reads the chosen save slot, then enters the mission manager with 63 instead
					// of 62.
					this.loadSlot(this.selectedSlot);
					this.midlet.loadScreen.enter(this, this.midlet.missionManager, (byte) 63);
				}
				break;

			case 12 :
				++this.blinkTick;
				if (this.blinkTick > 5) {
					this.blinkTick = 0;
					this.changeState(this.state, (byte) 1);
				}
				break;

			case 13 :
				// Fade: on calls with frameCount 0..9 the whole buffer is filled with
				// alphas[frameCount], from opaque to clear. On the 11th call frameCount is 10 and
				// the menu state 1 is entered.
				if (this.frameCount < 10) {
					for (int i = 0; i < this.pixels.length; ++i) {
						this.pixels[i] = this.alphas[this.frameCount];
					}

					++this.frameCount;
				} else {
					this.frameCount = 0;
					this.changeState(this.state, (byte) 1);
				}
		}

	}

	public void releaseKey(int keyCode) {
	}

	public void setMidlet(GameScreenCanvas midlet) {
		this.midlet = midlet;
	}

	/**
	 * Drops the item and UI images this screen uses, so they are reloaded the next time a state
	 * that needs them is entered.
	 */
	public void tick() {
		int[] itemIndexes = { 0 };
		this.clearImages(this.itemImages, itemIndexes);
		int[] uiIndexes = { 9, 16, 20, 22 };
		this.clearImages(this.uiImages, uiIndexes);
	}

	/**
	 * For the listed targets the case falls through: the images of fromState are released, then
	 * those of toState are loaded. Other targets only load, so the previous state's images stay in
	 * memory.
	 */
	public void onEvent(byte fromState, byte toState) {
		switch (toState) {
			case -8 :
			case -7 :
			case -6 :
			case -2 :
			case -1 :
			case 1 :
			case 13 :
				this.releaseImages(fromState);
			default :
				this.loadStateImages(toState);
		}
	}

	/**
	 * Clears the image slots, or the pixel buffer, that belong to the given state. States without
	 * a case keep everything.
	 */
	public void releaseImages(byte stateId) {
		switch (stateId) {
			case -8 :
				int[] startIndexes = { 2, 13, 14, 15, 16 };
				this.clearImages(this.effectImages, startIndexes);
				break;

			case -7 :
				int[] playIndexes = { 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
				this.clearImages(this.effectImages, playIndexes);
				break;

			case -6 :
			case -2 :
			case -1 :
				int[] logoIndexes = { 0 };
				this.clearImages(this.effectImages, logoIndexes);
				break;

			case 0 :
				this.effectImages[0] = null;
				break;

			case 3 :
				int[] configIndexes = { 16, 20, 22 };
				this.clearImages(this.uiImages, configIndexes);
				break;

			case 6 :
				int[] footerIndexes = { 0 };
				this.clearImages(this.effectImages, footerIndexes);
				break;

			case 13 :
				this.pixels = null;
				break;
		}

	}

	/**
	 * Loads the images a state draws. The third argument of loadImages names the resource folder,
	 * as the explicit "/sm/" path in the -7 case shows.
	 */
	public void loadStateImages(byte stateId) {
		switch (stateId) {
			case -8 :
				int[] startIndexes = { 2, 15, 16 };
				this.loadImages(this.effectImages, startIndexes, "logo");
				break;

			case -7 :
				int[] itemIndexes = { 0 };

				for (int i = 0; i < itemIndexes.length; ++i) {
					if (this.itemImages[itemIndexes[i]] == null) {
						// Loaded only when the slot is empty, so a second entry into -7 reuses the
						// background image.
						this.itemImages[itemIndexes[i]] = this.loadImage("/sm/" + itemIndexes[i] + ".png");
					}
				}

				int[] playIndexes = { 1, 3, 4, 5, 6, 7, 8, 9, 10 };
				this.loadImages(this.effectImages, playIndexes, "logo");
				int[] uiIndexes = { 2, 3, 8, 12, 13, 18, 24 };
				this.loadImages(this.uiImages, uiIndexes, "n");
				break;

			case -6 :
				int[] logoIndexes = { 0, 11, 12 };
				this.loadImages(this.effectImages, logoIndexes, "logo");
				break;

			case -2 :
				this.effectImages[0] = this.loadImage("/logo/2.png");
				break;

			case -1 :
				this.effectImages[0] = this.loadImage("/logo/1.png");
				break;

			case 0 :
				int[] flashIndexes = { 0 };
				this.loadImages(this.effectImages, flashIndexes, "logo");
				break;

			case 3 :
				int[] menuIndexes = { 16, 20, 22 };
				this.loadImages(this.uiImages, menuIndexes, "n");
				break;

			case 13 :
				this.pixels = new int[360 * 360];
				break;

			case 14 :
				int[] confirmIndexes = { 13, 14 };
				this.loadImages(this.effectImages, confirmIndexes, "logo");
		}

	}

	/**
	 * Main menu input. The confirm codes act on the highlighted entry out of seven; the two other
	 * codes move the cursor around the ring.
	 */
	private void handleSelect(int keyCode) {
		switch (keyCode) {
			case -6 :
			case -5 :
				switch (this.subState) {
					case 0 :
						this.changeState(this.state, (byte) 10);
						break;

					case 1 :
						this.loadRecords();
						this.selectedSlot = 0;
						this.changeState(this.state, (byte) 3);
						break;

					case 2 :
						this.openPlatformLink();
						break;

					case 3 :
						this.subState = 0;
						this.changeState(this.state, (byte) 5);
						break;

					case 4 :
						this.subState = 0;
						// Page texts are prepared here, one per page, before state 2 shows them.
						this.allocateTextSlots(GameConstants.tableShorts[14]);

						for (int i = 0; i < GameConstants.tableShorts[14]; ++i) {
							// Layout entries are taken at odd positions 1, 3, 5 and so on. With
							// three pages the last one, i = 2, moves from 5 to 8.
							int layoutIndex = 1 + (i * 2 + 0);
							// the last entry is taken three places further on
							if (i == GameConstants.tableShorts[14] - 1) {
								layoutIndex += 3;
							}

							this.setTextLines(this.spriteFrames[16][layoutIndex], 148, 130, i);
						}

						this.changeState(this.state, (byte) 2);
						break;

					case 5 :
						this.changeState(this.state, (byte) 4);
						break;

					case 6 :
						this.changeState(this.state, (byte) 14);
				}
				break;

			case -4 :
				// Forward step with wrap, so entry 6 goes to 0.
				this.subState = (byte) ((this.subState + 1) % 7);
				break;

			case -3 :
				// Adding 6 modulo 7 is one step back: from 0 the result is 6.
				this.subState = (byte) ((this.subState + 6) % 7);
		}

	}

	/**
	 * Save-slot list with three slots 0..2 that wrap in both directions.
	 */
	private void handleMenuNav(int keyCode) {
		switch (keyCode) {
			case -7 :
				// Returns to the menu with the cursor back on entry 1, the one that opened this
				// list.
				this.subState = 1;
				this.changeState(this.state, (byte) 1);
				break;

			case -6 :
			case -5 :
				// A slot whose slotLevels value is -1 or below cannot be loaded.
				if (slotLevels[this.selectedSlot] > -1) {
					this.changeState(this.state, (byte) 11);
				}
				break;

			case -2 :
				++this.selectedSlot;
				if (this.selectedSlot > 2) {
					this.selectedSlot = 0;
				}
				break;

			case -1 :
				--this.selectedSlot;
				if (this.selectedSlot < 0) {
					this.selectedSlot = 2;
				}
		}

	}

	/**
	 * Sound choice: option 0 turns sound on and option 1 turns it off. Confirming or going back
	 * both return to menu entry 3.
	 */
	private void handleOption(int keyCode) {
		switch (keyCode) {
			case -7 :
				this.subState = 3;
				this.changeState(this.state, (byte) 1);
				break;

			case -6 :
			case -5 :
				if (this.subState == 0) {
					if (!this.soundEnabled) {
						this.soundEnabled = true;
						// The track starts only when sound was off, so confirming "on" again does
						// not restart it.
						this.playTrack(0, -1);
					}
				} else {
					this.soundEnabled = false;
					this.stopAllSounds();
				}

				this.subState = 3;
				this.changeState(this.state, (byte) 1);
				break;

			case -2 :
			case -1 :
				// The two options alternate, 0 -> 1 -> 0.
				++this.subState;
				this.subState = (byte) (this.subState % 2);
		}

	}

	/**
	 * Paging through tableShorts[14] pages. Any of the three exit codes returns to menu entry 4.
	 */
	private void handleLevel(int keyCode) {
		switch (keyCode) {
			case -7 :
			case -6 :
			case -5 :
				this.subState = 4;
				this.changeState(this.state, (byte) 1);
				break;

			case -4 :
				// Forward with wrap: with N pages, page N-1 goes to 0.
				this.subState = (byte) (++this.subState % GameConstants.tableShorts[14]);
				break;

			case -3 :
				// Backward with wrap: with N = 4, page 0 becomes (0 + 3) % 4 = 3.
				this.subState = (byte) ((this.subState + (GameConstants.tableShorts[14] - 1)) % GameConstants.tableShorts[14]);
		}

	}

	/**
	 * Any of the three codes returns to the menu. subState is left untouched, so the cursor is
	 * still on entry 5.
	 */
	private void handlePause(int keyCode) {
		switch (keyCode) {
			case -7 :
			case -6 :
			case -5 :
				this.changeState(this.state, (byte) 1);
		}

	}

	/**
	 * Sound prompt. Either answer moves on to the intro state -7; only -6 leaves sound on.
	 */
	private void handleConfirm(int keyCode) {
		switch (keyCode) {
			case -7 :
				this.soundEnabled = false;
				this.stopAllSounds();
				this.changeState(this.state, (byte) -7);
				break;

			case -6 :
				if (!this.soundEnabled) {
					this.soundEnabled = true;
					this.playTrack(14, 1);
				}

				this.changeState(this.state, (byte) -7);
				break;

			case -4 :
			case -3 :
				++this.subState;
				this.subState = (byte) (this.subState % 2);
		}

	}

	/**
	 * Exit dialog: -7 goes to the start screen -8 and -6 returns to the menu.
	 */
	private void handleEnd(int keyCode) {
		switch (keyCode) {
			case -7 :
				this.changeState(this.state, (byte) -8);
				break;

			case -6 :
				this.changeState(this.state, (byte) 1);
		}

	}

	/**
	 * Every handled code sets exitRequested. -6 and -5 also call openPlatformLink first.
	 */
	private void handleStart(int keyCode) {
		switch (keyCode) {
			case -7 :
				this.midlet.exitRequested = true;
				break;

			case -6 :
			case -5 :
				this.midlet.exitRequested = true;
				this.openPlatformLink();
		}

	}

	/**
	 * Image 11 is centred in the top half. Image 0 is drawn from y 180, shifted 5 px left of
	 * centre: a width of 100 gives x 180 - 50 - 5 = 125.
	 */
	private void drawLogo() {
		int offsetX = 5;
		this.fillColoredRect(0, 0, 0, 360, 360, 0);
		this.drawClippedImage(this.effectImages[11], 180 - this.effectImages[11].getWidth() / 2, (180 - this.effectImages[11].getHeight()) / 2, this.effectImages[11].getWidth(), this.effectImages[11].getHeight(), 0, 0);
		int logoX = 180 - this.effectImages[0].getWidth() / 2 - offsetX;
		this.drawClippedImage(this.effectImages[0], logoX, 180 + 0, this.effectImages[0].getWidth(), this.effectImages[0].getHeight(), 0, 0);
	}

	/**
	 * Draws the three lanes of the current stageTable row over image 1. Column 2i holds lane i's
	 * image index, with -1 meaning nothing is drawn, and column 2i+1 holds its offset.
	 */
	private void drawLanes() {
		int laneOffset = 65;
		this.fillColoredRect(0, 0, 0, 360, 360, 0);
		this.drawClippedImage(this.effectImages[1], (360 - this.effectImages[1].getWidth()) / 2, 0, this.effectImages[1].getWidth(), this.effectImages[1].getHeight(), 0, 0);

		for (int i = 0; i < 3; ++i) {
			if (this.stageTable[stage][(i * 2 + 0)] != -1) {
				// The x comes from lanesE, except that image 6 always uses lane 0's x and image 7
				// always uses lane 2's x.
				int imageX = this.lanesE[i];
				if (this.stageTable[stage][(i * 2 + 0)] == 6) {
					imageX = this.lanesE[0];
				} else if (this.stageTable[stage][(i * 2 + 0)] == 7) {
					imageX = this.lanesE[2];
				}

				// For image 8 the offset picks what is drawn: offsetsC[0] (18) draws image 9 and
				// offsetsC[2] (-2) draws image 10, both at fixed heights. offsetsC[1] (15) draws
				// image 8 at y 165, and offsetsC[3] (0) matches no branch, so nothing is drawn.
				if (this.stageTable[stage][(i * 2 + 0)] == 8) {
					// Moves images 9 and 10 one pixel left in lanes 1 and 2.
					int[] extraOffsets = { 0, -1, -1 };
					if (this.stageTable[stage][(i * 2 + 1)] == this.offsetsC[0]) {
						this.graphics.drawImage(this.effectImages[9], imageX + extraOffsets[i], 72 + 1 + laneOffset, 17);
					} else if (this.stageTable[stage][(i * 2 + 1)] == this.offsetsC[1]) {
						this.graphics.drawImage(this.effectImages[this.stageTable[stage][(i * 2 + 0)]], imageX, 100 + laneOffset, 3);
					} else if (this.stageTable[stage][(i * 2 + 1)] == this.offsetsC[2]) {
						this.graphics.drawImage(this.effectImages[10], imageX + extraOffsets[i], 72 + laneOffset, 17);
					}
				} else {
					// The y is 100 plus the row's offset plus 65; offsetsA[6] = 2 gives 167 and
					// offsetsA[0] = 16 gives 181.
					this.graphics.drawImage(this.effectImages[this.stageTable[stage][(i * 2 + 0)]], imageX, 100 + this.stageTable[stage][(i * 2 + 1)] + laneOffset, 3);
				}
			}
		}

	}

	/**
	 * Corner images 13 and 14 are the ones loaded on entry to state 14, and they are placed with
	 * the buttonWidth by buttonHeight rectangles.
	 */
	public void drawExitDialog() {
		this.fillColoredRect(0, 0, 0, 360, 360, 0);
		this.midlet.drawWrapped(new String[] { "\u786e\u8ba4\u9000\u51fa" }, 0, 16777215, 13, 0, 334, 360, 17);
		this.drawClippedImage(this.effectImages[13], 0, 360 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
		this.drawClippedImage(this.effectImages[14], 360 - this.buttonWidth, 360 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
	}

	private void drawLogoAt(int x, int y) {
		this.fillColoredRect(0, 0, 0, 360, 360, 0);
		this.drawClippedImage(this.effectImages[0], x, y, this.effectImages[0].getWidth(), this.effectImages[0].getHeight(), 0, 0);
	}

	private void drawOptions(int centerX, int topY) {
		int width = 148;
		int height = 28;
		int innerColor = 16776306;
		// The frame is centred on centerX; its top sits 7 px above topY.
		this.drawPanelFrame(centerX - (width >> 1), topY - 7, width, height, innerColor);
		// The sprite is the frame of the current menu entry, drawn in a different colour when
		// subState is 2.
		this.spriteRenderer.drawSprite(this.spriteFrames[12][this.subState], centerX, topY + 1, 2, 1, 0, this.subState == 2 ? 16711680 : 16777215, true);
		int iconWidth = 112;
		int iconX = 124;
		this.drawAnimatedIcon(this.uiImages[13], 1, iconX, topY - 4, iconWidth, 12);
	}

	/**
	 * Draws four sprites from spriteFrames[20]: two centred at y 166 and 182 and two near the
	 * bottom corners.
	 */
	private void drawScores(int centerX, int topY) {
		this.spriteRenderer.drawSprite(this.spriteFrames[20][29], centerX, 166, 2, 1, 0, 65280, true);
		this.spriteRenderer.drawSprite(this.spriteFrames[20][30], centerX, 182, 2, 1, 0, 65280, true);
		this.spriteRenderer.drawSprite(this.spriteFrames[20][31], 12, 336, 0, 1, 0, 65280, true);
		this.spriteRenderer.drawSprite(this.spriteFrames[20][32], 336, 336, 0, 1, 0, 65280, true);
	}

	private void drawBackground() {
		this.drawClippedImage(this.itemImages[0], 0, 0, 360, 360, 0, 0);
	}

	private void drawMenu() {
		this.drawBackground();
		this.drawOptions(180, 326);
	}

	/**
	 * Before the fade buffer exists only the background is drawn. Once it exists, the buffer is
	 * drawn over the whole canvas with its alpha applied, so the menu background shows through as
	 * the fill clears.
	 */
	private void drawPixels() {
		this.drawBackground();
		if (this.pixels != null) {
			// The clip is set to the whole canvas so that all of the overlay is drawn.
			this.graphics.setClip(0, 0, 360, 360);
			this.graphics.drawRGB(this.pixels, 0, 360, 0, 0, 360, 360, true);
		}

	}

	private void drawSettings() {
		this.drawBackground();
		this.drawSaveSlots(92, 78, true);
	}

	private void drawHelp() {
		this.drawBackground();
		this.drawSaveTabs(92, 78, this.subState);
	}

	/**
	 * Draws the logo screen, then image 12 anchored to the bottom-left corner.
	 */
	public void drawFooter() {
		this.drawLogo();
		this.drawClippedImage(this.effectImages[12], 0, 360 - this.effectImages[12].getHeight(), this.effectImages[12].getWidth(), this.effectImages[12].getHeight(), 0, 0);
	}

	/**
	 * Draws on black, then calls updateDust.
	 */
	private void drawResults() {
		this.fillColoredRect(0, 0, 0, 360, 360, 0);
		this.drawScores(180, 174);
		this.updateDust();
	}

	private void drawSelect(int centerX, int topY) {
		this.drawBackground();
		this.drawHelpPage(centerX, topY, this.subState);
	}

	/**
	 * Draws a titled box with the lines of spriteFrames[15]. The loop below places line i at y =
	 * topY + 56 + (110 - n*LINE_HEIGHT)/2 + 2 + i*LINE_HEIGHT, where n is the number of lines.
	 */
	private void drawPanel(int centerX, int topY) {
		int panelWidth = 148;
		int panelHeight = 28;
		int innerColor = 16776306;
		int headerHeight = 43;
		int listHeightBase = 110;
		int innerPadding = 2;
		int itemHeight = SpriteRenderer.LINE_HEIGHT;
		this.drawBackground();
		this.drawFrame(centerX, topY);
		this.drawPanelFrame(centerX + 14, topY + 10, panelWidth, panelHeight, innerColor);
		this.spriteRenderer.drawSprite(this.spriteFrames[12][5], centerX + 88, topY + 10 + 8, 2, 1, 0, 16041772, true);
		this.drawBox(centerX + 4, topY + headerHeight, 168, listHeightBase + 35, 15769418);

		// lines are centered vertically in the list area
		for (int i = 0; i < this.spriteFrames[15].length; ++i) {
			this.spriteRenderer.drawSprite(this.spriteFrames[15][i], centerX + 88, topY + 56 + (listHeightBase - this.spriteFrames[15].length * itemHeight) / 2 + innerPadding + i * itemHeight, 2, -1, 0, 0, true);
		}

	}

	/**
	 * Builds a new game: creates fresh units, fills them from the binary file, then sets up party,
	 * actor flags and mission slots.
	 */
	private void loadData() {
		// Every unit is replaced before reading, so units past the file's record count stay as
		// fresh Hero objects.
		for (int i = 0; i < this.units.length; ++i) {
			this.units[i] = new Hero();
		}

		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

		try {
			// File layout: a record count, one ignored short, then per record an ignored short,
			// the stats in the order read below, and tableShorts[8] pairs of skill-entry shorts.
			short count = in.readShort();
			in.readShort();

			for (int i = 0; i < count; ++i) {
				in.readShort();
				// The index goes through a byte cast, so any index above 127 would wrap negative,
				// for example 130 becomes -126.
				this.units[i].classIndex = this.units[i].nameIndex = (short) ((byte) i);
				this.units[i].attack = in.readShort();
				this.units[i].defense = in.readShort();
				this.units[i].magic = in.readShort();
				this.units[i].luck = in.readShort();
				this.units[i].level = in.readByte();
				// exp and nextExp start from the same stored value; initPlayers later replaces
				// both.
				this.units[i].nextExp = this.units[i].exp = in.readInt();
				this.units[i].maxHp = this.units[i].hp = in.readShort();
				this.units[i].mp = in.readShort();
				this.units[i].maxMp = in.readShort();
				this.units[i].resist = in.readShort();
				this.units[i].speed = in.readShort();
				this.units[i].evasion = in.readShort();
				this.units[i].accuracy = in.readShort();
				this.units[i].kind = in.readByte();
				// the portrait animation is the file the battle loads for the member (302 + kind)
				this.units[i].animId = (short) (this.units[i].kind + 302);
				this.units[i].team = in.readByte();
				this.units[i].rowType = in.readByte();
				this.units[i].colorIndex = in.readByte();
				this.units[i].baseWeaponId = in.readShort();
				this.units[i].baseArmorId = in.readShort();
				this.units[i].baseAccessoryId = in.readShort();
				this.units[i].baseCharmId = in.readShort();
				this.units[i].weaponId = in.readShort();
				this.units[i].armorId = in.readShort();
				this.units[i].accessoryId = in.readShort();
				this.units[i].charmId = in.readShort();
				// a negative slot value falls back to the base item
				if (this.units[i].weaponId < 0) {
					this.units[i].weaponId = this.units[i].baseWeaponId;
				}

				this.units[i].weapon = new Item();
				this.units[i].weapon.init(this.units[i].weaponId);
				if (this.units[i].armorId < 0) {
					this.units[i].armorId = this.units[i].baseArmorId;
				}

				this.units[i].armor = new Item();
				this.units[i].armor.init(this.units[i].armorId);
				if (this.units[i].accessoryId < 0) {
					this.units[i].accessoryId = this.units[i].baseAccessoryId;
				}

				this.units[i].accessory = new Item();
				this.units[i].accessory.init(this.units[i].accessoryId);
				if (this.units[i].charmId < 0) {
					this.units[i].charmId = this.units[i].baseCharmId;
				}

				this.units[i].charm = new Item();
				this.units[i].charm.init(this.units[i].charmId);
				this.units[i].classId = in.readByte();
				// The number of skill entries per unit is tableShorts[8], and each entry holds two
				// shorts.
				this.units[i].skillEntries = new short[GameConstants.tableShorts[8]][2];

				for (int j = 0; j < this.units[i].skillEntries.length; ++j) {
					for (int k = 0; k < this.units[i].skillEntries[j].length; ++k) {
						this.units[i].skillEntries[j][k] = in.readShort();
					}
				}
			}

			// The stream is closed only when all reads succeed.
			in.close();
		} catch (Exception e) {
			// read errors are ignored
		}

		// These steps run even when reading failed part way, using whatever values were read.
		this.initPlayers();
		this.onLoadDone();
		this.resetFlags();
		this.resetSlots();
	}

	/**
	 * Equips every unit, zeroes exp and sets the threshold for the next level. The first unit then
	 * becomes the only party member.
	 */
	private void initPlayers() {
		for (int i = 0; i < this.units.length; ++i) {
			this.units[i].setEquipment(this.units[i].weapon, this.units[i].armor, this.units[i].accessory, this.units[i].charm);
			this.units[i].exp = 0;
			// For level above 1 nextExp grows 20 per level. Level 3 gives 160 for unit 0 and 170
			// for the others. Level 1 or below always gives 50.
			if (this.units[i].classIndex == 0) {
				this.units[i].nextExp = this.units[i].level > 1 ? 100 + 20 * this.units[i].level : 50;
			} else {
				this.units[i].nextExp = this.units[i].level > 1 ? 110 + 20 * this.units[i].level : 50;
			}
		}

		// loadData gives unit 0 a classIndex of 0, so unit 0 leads the party and is the selected
		// unit.
		this.partyOrder[0] = this.selectedUnit = this.units[0].classIndex;
		this.units[this.partyOrder[0]].inParty = true;
		// Both counters are incremented rather than set, so they build on whatever values they
		// held before.
		++this.partySize;
		++this.reserves;
	}

	private void onLoadDone() {
	}

	/**
	 * Clears the mission manager's running flags, active events, hotspots and selection. It then
	 * gives every slot a new MissionSlot and activates each event listed in missionIds.
	 */
	private void resetSlots() {
		for (int i = 0; i < this.midlet.missionManager.events.length; ++i) {
			this.midlet.missionManager.events[i].running = 0;
		}

		this.midlet.missionManager.activeEvents.removeAllElements();
		this.midlet.missionManager.hotspots.removeAllElements();
		this.midlet.missionManager.selectedIndex = -1;

		int i;
		for (i = 0; i < GameScreen.slots.length; ++i) {
			GameScreen.slots[i] = new MissionSlot();
		}

		for (i = 0; i < GameConstants.missionIds.size(); ++i) {
			int eventIndex = ((Integer) GameConstants.missionIds.elementAt(i)).intValue();
			this.midlet.missionManager.activate(eventIndex);
			// Events whose slot is negative are still activated but get no MissionSlot. The stored
			// step is phase - 1.
			if (this.midlet.missionManager.events[eventIndex].slot >= 0) {
				GameScreen.slots[this.midlet.missionManager.events[eventIndex].slot].assign(this.midlet.missionManager.events[eventIndex].slot, this.midlet.missionManager.events[eventIndex].owner, (short) eventIndex, (byte) (this.midlet.missionManager.events[eventIndex].phase - 1));
			}
		}

	}

	/**
	 * Makes the selected unit and every actor visible and alive, and fills every action list with
	 * -2.
	 */
	private void resetFlags() {
		this.units[this.selectedUnit].visible = true;

		int i;
		for (i = 0; i < Actor.actorVisible.length; ++i) {
			Actor.actorVisible[i] = true;
		}

		for (i = 0; i < Actor.actorAlive.length; ++i) {
			Actor.actorAlive[i] = true;
		}

		for (i = 0; i < Actor.actionLists.length; ++i) {
			for (int j = 0; j < Actor.actionLists[i].length; ++j) {
				Actor.actionLists[i][j] = -2;
			}
		}

	}

	public void onPointerRelease(int x, int y) {
	}

	/**
	 * Routes a tap to the hit test of the current state, with the same states as handleKey.
	 */
	public void onPointerPress(int x, int y) {
		switch (this.state) {
			case -8 :
				this.hitStart(x, y);
				break;

			case 1 :
				this.hitMenu(x, y);
				break;

			case 2 :
				this.hitGrid(x, y);
				break;

			case 3 :
				this.hitOptions(x, y);
				break;

			case 4 :
				this.hitBack(x, y);
				break;

			case 5 :
				this.hitSelect(x, y);
				break;

			case 6 :
				this.hitConfirm(x, y);
				break;

			case 14 :
				this.hitExit(x, y);
		}

	}

	/**
	 * The three areas are tested one after another: the centre button confirms and the two side
	 * arrows move the cursor.
	 */
	private void hitMenu(int x, int y) {
		if (this.isInside(x, y, 150, 326, 60, 20)) {
			this.handleSelect(-6);
		}

		if (this.isInside(x, y, 124, 324, 25, 21)) {
			this.handleSelect(-3);
		}

		if (this.isInside(x, y, 213, 324, 25, 21)) {
			this.handleSelect(-4);
		}

	}

	private void hitOptions(int x, int y) {
		// The first tap on a slot selects it; a tap on the slot already selected confirms it
		// through handleMenuNav.
		int index = this.hitTestGrid(x, y, 105, 129, 150, 96, 3, true);
		if (index >= 0) {
			if (this.selectedSlot != index) {
				this.selectedSlot = (byte) index;
			} else {
				this.handleMenuNav(-6);
			}
		}

		// The bottom buttons are 14 px squares at x 92 and x 254, forwarded as leftKey and
		// rightKey.
		if (this.isInside(x, y, 92, 268, 14, 14)) {
			this.handleMenuNav(this.leftKey);
		}

		if (this.isInside(x, y, 254, 268, 14, 14)) {
			this.handleMenuNav(this.rightKey);
		}

	}

	private void hitSelect(int x, int y) {
		// Same pattern for the two sound options: a tap on the highlighted option confirms it.
		int optionSelected = this.hitTestGrid(x, y, 106, 147, 148, 80, 2, true);
		if (optionSelected >= 0) {
			if (this.subState != optionSelected) {
				this.subState = (byte) optionSelected;
			} else {
				this.handleOption(-6);
			}
		}

		if (this.isInside(x, y, 92, 268, 14, 14)) {
			this.handleOption(this.leftKey);
		}

		if (this.isInside(x, y, 254, 268, 14, 14)) {
			this.handleOption(this.rightKey);
		}

	}

	/**
	 * The small arrows at x 130 and 220 page backward and forward. The bottom buttons leave the
	 * page view.
	 */
	private void hitGrid(int x, int y) {
		if (this.isInside(x, y, 130, 96, 9, 11)) {
			this.handleLevel(-3);
		}

		if (this.isInside(x, y, 220, 96, 9, 11)) {
			this.handleLevel(-4);
		}

		if (this.isInside(x, y, 92, 268, 14, 14)) {
			this.handleLevel(this.leftKey);
		}

		if (this.isInside(x, y, 254, 268, 14, 14)) {
			this.handleLevel(this.rightKey);
		}

	}

	/**
	 * A tap anywhere returns to the menu.
	 */
	private void hitBack(int x, int y) {
		this.handlePause(-6);
	}

	/**
	 * The top-left 12 px corner returns to the menu and the top-right corner leads to the start
	 * screen -8.
	 */
	private void hitExit(int x, int y) {
		if (this.isInside(x, y, 0, 348, 12, 12)) {
			this.handleEnd(-6);
		}

		if (this.isInside(x, y, 348, 348, 12, 12)) {
			this.handleEnd(-7);
		}

	}

	/**
	 * The left corner button sends -6, which also calls openPlatformLink. The right one sends -7,
	 * which only sets exitRequested.
	 */
	private void hitStart(int x, int y) {
		if (this.isInside(x, y, 0, 338, 49, 22)) {
			this.handleStart(-6);
		}

		if (this.isInside(x, y, 311, 338, 49, 22)) {
			this.handleStart(-7);
		}

	}

	/**
	 * The left corner button answers with sound on and the right one with sound off.
	 */
	private void hitConfirm(int x, int y) {
		if (this.isInside(x, y, 0, 338, 49, 22)) {
			this.handleConfirm(-6);
		}

		if (this.isInside(x, y, 311, 338, 49, 22)) {
			this.handleConfirm(-7);
		}

	}
}
