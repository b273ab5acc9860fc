/*
 * Runs a staged loading screen between two GameCanvas screens. enter records the source and
 * target, rebuilds the sprite images when leaving a side-2 screen for any side but 1, and makes
 * this screen current. Each onHide call runs one step of stepLoading, chosen by the target's side.
 * onShow draws a progress bar scaled by the same step counter. When stepLoading reports no more
 * work, applyTransition hands the midlet to the target, makes it current and picks its music
 * track.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LoadScreen extends GameCanvas {

	/**
	 * Source and target of the current transition; toState.side selects both the loading sequence
	 * in stepLoading and the progress scale in drawHud.
	 */
	GameCanvas fromState, toState;
	/**
	 * Steps run so far for the current transition; each stepLoading call adds one, and onHide
	 * resets it to 0 once stepLoading returns false.
	 */
	public int step;

	public LoadScreen() {
		// applyTransition resumes lastTrack when the current screen still has side 3, which is the
		// case when toState is null.
		side = 3;
	}

	public void setMidlet(GameScreenCanvas midlet) {
		this.midlet = midlet;
	}

	/**
	 * Returns false and changes nothing when to is null; otherwise it stamps stateId into the
	 * target and makes this screen current with a fresh frame count.
	 */
	public boolean enter(GameCanvas from, GameCanvas to, byte stateId) {
		if (to == null)
			return false;
		fromState = from;
		toState = to;
		toState.state = stateId;
		if (fromState != null) {
			// The outgoing screen gets one last tick before any images are replaced.
			fromState.tick();
			// The side-2 path of stepLoading nulls every frame and tile image at its first step,
			// so leaving side 2 for a target other than side 1 rebuilds them here.
			if (fromState.side == 2 && toState.side != 1) {
				// reload the frame images and prebuild the regions of the shared image
				DataInputStream dis = new DataInputStream(getClass()
						.getResourceAsStream(
								"/man/" + GameScreen.gameState.manFileId + ".ff"));
				try {
					// Two header bytes and a short are skipped before the frame image count.
					dis.readByte();
					dis.readByte();
					dis.readShort();
					short mgCount = dis.readShort(); // mg count
					AnimationPlayer.frameImages = null;
					AnimationPlayer.frameImages = new Image[mgCount];
					for (int k = 0; k < mgCount; k++) {
						short imgId = dis.readShort(); // mg id
						AnimationPlayer.frameImages[k] = loadImage("/mg/" + imgId + ".png");
					}

					short spriteCount = dis.readShort(); // sprites count
					AnimationPlayer.tileImages = null;
					AnimationPlayer.tileImages = new Image[spriteCount];
					for (int j = 0; j < spriteCount; j++) {
						// The region shorts in the file are skipped; the rectangle comes from
						// spriteRegions, and regionsCount only decides whether column 5 is used.
						byte regionsCount = dis.readByte();
						for (int t = 0; t < regionsCount; t++) {
							dis.readShort();
						}
						// Only sprites cut from the AnimationPlayer.sharedImageIndex frame image are copied
						// into their own images. spriteRegions must have a row for every sprite
						// index the file lists.
						if (AnimationPlayer.spriteRegions[j][0] == AnimationPlayer.sharedImageIndex)
						{
							AnimationPlayer.tileImages[j] = Image
									.createImage(
											AnimationPlayer.spriteRegions[j][3],
											AnimationPlayer.spriteRegions[j][4]);
							
							
							// Copies the region at x [1], y [2], [3] wide and [4] high, to the
							// origin of the new image; with fewer than 6 region values the
							// transform is 0, otherwise it is [5].
							AnimationPlayer.tileImages[j].getGraphics().drawRegion(
									AnimationPlayer.frameImages[AnimationPlayer.spriteRegions[j][0]], AnimationPlayer.spriteRegions[j][1],
									AnimationPlayer.spriteRegions[j][2], AnimationPlayer.spriteRegions[j][3], AnimationPlayer.spriteRegions[j][4], 
									regionsCount<6?0:
										(int)AnimationPlayer.spriteRegions[j][5], 0, 0, 0);
						}
					}
					// Once every copy is made, the shared frame image is dropped, so its sprites
					// live on only in tileImages.
					AnimationPlayer.frameImages[AnimationPlayer.sharedImageIndex]= null;
					dis.close();
				} catch (IOException e) {
					// A read failure leaves the image arrays partly filled, and enter still
					// returns true.
					e.printStackTrace();
				}
			}
		}
		int[] ids = { 0 };
		// Panel image 0 (prefix l) is the animated image drawHud draws; onHide frees it again when
		// loading ends.
		loadImages(panelImages, ids, "l");
		GameScreenCanvas.currentScreen = this;
		dirty = false;
		frameCount = 0;
		return true;
	}

	/**
	 * Runs one step and returns true while that step did work. Side 0 has 4 steps, side 2 has 7
	 * and side 1 has 3. The next call returns false, and so does the first call for any other
	 * side.
	 */
	private boolean stepLoading() {
		step++;
		if (toState.side == 0) {
			if (step == 1) {
				for (int i = 0; i < units.length; i++) {
					// Only units that are visible or selected get their scene files, keyed by
					// resourceId.
					if (units[i].visible || i == selectedUnit)
						GameEngine.sceneData.loadFile
								("/s/" + units[i].resourceId + ".otr", units[i].resourceId);
				}
				return true;
			} else if (step == 2) {
				// tick runs before channel is read from the table.
				GameScreen.gameState.tick();
				// Column 1 of the channel's table row picks one extra asset: scene 397, ui image 7
				// or ui image 9. Other values load nothing.
				switch (GameConstants.tableBytes[GameScreen.gameState.channel][1]) {
				case 1:
					GameEngine.sceneData.loadFile("/s/397.otr", 397);
					break;
				case 2:
					int[] cloudIndexes = { 7 };
					loadImages(uiImages, cloudIndexes, "n");
					break;
				case 3:
					int[] dustIndexes = { 9 };
					loadImages(uiImages, dustIndexes, "n");
					break;
				}
				return true;
			} else if (step == 3) {
				// A null currentMap loads no actors but still counts as a step.
				if (GameScreen.gameState.currentMap != null) {
					for (int i = 0; i < GameScreen.gameState.currentMap.actors.length; i++) {
						GameEngine.sceneData.loadFile(
								"/s/"
										+ GameScreen.gameState.currentMap.actors[i].resourceId
										+ ".otr",
										GameScreen.gameState.currentMap.actors[i].resourceId);
					}
				}
				return true;
			} else if (step == 4) {
				GameEngine.sceneData.loadFile( "/s/399.otr", 399);
				return true;
			}
			// Reached at step 5 or later, after all four loads, just before returning false.
			System.gc();
		} else if (toState.side == 2) {
			if (step == 1) {
				// The lengths are read without null checks, so both arrays must exist when a
				// side-2 target loads.
				for (int i = 0; i < AnimationPlayer.frameImages.length; i++) {
					AnimationPlayer.frameImages[i] = null;
				}
				for (int i = 0; i < AnimationPlayer.tileImages.length; i++) {
					AnimationPlayer.tileImages[i] = null;
				}
				return true;
			} else if (step == 2) {
				// Must run before step 3, because loadUnitAnimations keys its scenes by
				// spriteKind, which readMonsterData sets.
				loadMonsters(midlet.battleScreen.enemies);
				return true;
			} else if (step == 3) {
				loadUnitAnimations();
				return true;
			} else if (step == 4) {
				int[] buttonIndexes = { 1, 2, 3, 4, 5, 6, 7 };
				// Slots that are already non-null keep their image; only empty ones are loaded
				// from /b/.
				for (int i = 0; i < buttonIndexes.length; i++) {
					if (buttonImages[buttonIndexes[i]] == null)
						buttonImages[buttonIndexes[i]] = loadImage("/b/" + buttonIndexes[i]
								+ ".png");
				}
				return true;
			} else if (step == 5) {
				int[] uiIndexes = { 0, 4, 5, 9, 15, 16, 17 };
				for (int i = 0; i < uiIndexes.length; i++) {
					if (uiImages[uiIndexes[i]] == null)
						uiImages[uiIndexes[i]] = loadImage("/n/" + uiIndexes[i]
								+ ".png");
				}
				return true;
			} else if (step == 6) {
				GameEngine.sceneData.loadFile("/s/398.otr", 398); 
				GameEngine.sceneData.loadFile("/s/300.otr", 300);
				loadHeroFiles();
				return true;
			} else if (step == 7) {
				// The background index comes from column 0 of the channel's table row and is
				// loaded only while fieldImage is null.
				if (BattleScreen.fieldImage == null) {
					BattleScreen.fieldImage = loadImage("/bg/" + GameConstants.tableBytes[GameScreen.gameState.channel][0] + ".png");
				}
				return true;
			}

		} else if (toState.side == 1) {
			if (step == 1) {
				if (AnimationPlayer.frameImages != null) {
					for (int i = 0; i < AnimationPlayer.frameImages.length; i++) {
						AnimationPlayer.frameImages[i] = null;
					}
				}
				if (AnimationPlayer.tileImages != null) {
					for (int i = 0; i < AnimationPlayer.tileImages.length; i++) {
						AnimationPlayer.tileImages[i] = null;
					}
				}
				return true;
			} else if (step == 2) {
				int[] itemIndexes = { 0 };
				for (int i = 0; i < itemIndexes.length; i++) {
					if (itemImages[itemIndexes[i]] == null)
						itemImages[itemIndexes[i]] = loadImage("/sm/" + itemIndexes[i]
						                                                + ".png");
				}
				int[] dustIndexes = { 9 };
				loadImages(uiImages, dustIndexes, "n");
				return true;
			} else if (step == 3) {
				// Does no work but keeps the step count at 3, so drawHud can show 33*3 = 99%
				// before the transition.
				return true;
			}
		}

		return false;
	}

	/**
	 * Fills each enemy from /bin/monster.bin, whose records follow a header of two shorts (the
	 * second is the record size) and are indexed by nameIndex. Only the index array is sorted, so
	 * enemies keeps its order.
	 */
	private void loadMonsters(Monster[] enemies) {

		int[] arrangedIds = new int[enemies.length];
		for (int k = 0; k < enemies.length; k++) {
			arrangedIds[k] = k;
		}

		// sort by type id so the records can be read in one forward pass
		for (int i = 0; i < enemies.length - 1; i++) {
			for (int j = 0; j < enemies.length - 1 - i; j++) {
				if (enemies[arrangedIds[j]].nameIndex > enemies[arrangedIds[j + 1]].nameIndex) {
					int heldId = arrangedIds[j];
					arrangedIds[j] = arrangedIds[j + 1];
					arrangedIds[j + 1] = heldId;
				}
			}
		}

		int recordSize;

		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
				"/bin" + "/monster" + ".bin"));

		try {

			dis.readShort();
			recordSize = dis.readShort(); // record size
			short lastNameIndex = 0;
			byte[] data = new byte[recordSize];
			for (int i = 0; i < arrangedIds.length; i++) {
				if (i == 0) {
					lastNameIndex = enemies[arrangedIds[i]].nameIndex;
					// Records are read in ascending nameIndex order, so the first skip jumps nameIndex
					// whole records. For example, with nameIndex values 2, 2, 5 and a record size of 40,
					// this skips 80 bytes and reads record 2.
					dis.skip(lastNameIndex * recordSize);
					dis.readFully(data);
				} else if (enemies[arrangedIds[i]].nameIndex - lastNameIndex > 0) {
					dis.skip((enemies[arrangedIds[i]].nameIndex - lastNameIndex - 1)
							* recordSize);
					dis.readFully(data);
				}
				lastNameIndex = enemies[arrangedIds[i]].nameIndex;
				readMonsterData(data, enemies[arrangedIds[i]]);
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills monster from one record in file order. nameIndex is copied to originalTypeId, and the
	 * pairs reward/expValue, hp/maxHp and initiative/speed each start equal.
	 */
	public void readMonsterData(byte[] monsterData, Monster monster)
			throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(monsterData);
		DataInputStream monsterIn = new DataInputStream(bais);
		monster.originalTypeId = monster.nameIndex;
		
		// The first short of the record is skipped.
		monsterIn.readShort();
		monster.spriteKind = monsterIn.readShort();
		monster.specialSoundId = monsterIn.readShort();
		monster.airType = monsterIn.readByte();
		monster.intType = monsterIn.readByte();
		monster.imageIndex = monsterIn.readByte();
		monster.reward = monster.expValue = monsterIn.readInt();
		monster.hp = monster.maxHp = monsterIn.readShort();
		monster.initiative = monster.speed = monsterIn.readShort();
		monster.defense = monsterIn.readShort();
		monster.intC = monsterIn.readShort();
		monster.airC = monsterIn.readShort();
		monster.attack = monsterIn.readShort();
		monster.magic = monsterIn.readShort();
		monster.accuracy = monsterIn.readShort();
		monster.evasion = monsterIn.readShort();

		// The fixed part of a record is 31 bytes, and after it come 4 bytes per pair. A record
		// shorter than this, plus the skill entries, throws EOFException, and loadMonsters then stops
		// reading the remaining monsters.
		monster.pairCount = (byte) GameConstants.tableShorts[9];
		monster.dropTable = new short[monster.pairCount][2];
		for (int a = 0; a < monster.dropTable.length; a++) {
			for (int b = 0; b < monster.dropTable[a].length; b++) {
				monster.dropTable[a][b] = monsterIn.readShort();
			}
		}
		// The skillEntries array's existing dimensions decide how many shorts are read, so they must
		// match the file layout.
		for (int c = 0; c < monster.skillEntries.length; c++) {
			for (int d = 0; d < monster.skillEntries[c].length; d++) {
				monster.skillEntries[c][d] = monsterIn.readShort();
			}
		}
		monsterIn.close();
		bais.close();
	}

	/**
	 * Loads one scene file per hero and per enemy, named and keyed by spriteKind; equal kinds are
	 * passed to loadFile again.
	 */
	public void loadUnitAnimations() {
		for (int t = 0; t < midlet.battleScreen.heroes.length; t++) {
			GameEngine.sceneData.loadFile("/s/"
					+ midlet.battleScreen.heroes[t].spriteKind + ".otr",
					midlet.battleScreen.heroes[t].spriteKind);
		}
		for (int t = 0; t < midlet.battleScreen.enemies.length; t++) {
			GameEngine.sceneData.loadFile("/s/"
					+ midlet.battleScreen.enemies[t].spriteKind + ".otr",
					midlet.battleScreen.enemies[t].spriteKind);
		}
		System.gc();
	}

	public void loadHeroFiles() {
		for (int t = 0; t < midlet.battleScreen.heroes.length; t++) {
			// A value of -1 marks an unassigned id. For example, kind 0 gets id 302, and the file
			// is loaded only on that first assignment.
			if (midlet.battleScreen.heroes[t].loadedId == -1) {
				midlet.battleScreen.heroes[t].loadedId = (short) (midlet.battleScreen.heroes[t].kind + 301 + 1);
				GameEngine.sceneData.loadFile("/s/"
						+ midlet.battleScreen.heroes[t].loadedId + ".otr",
						midlet.battleScreen.heroes[t].loadedId);
			}
		}
		System.gc();
	}

	public void onShow() {
			drawHud();
	}

	public void onHide() {
		// Each call does one loading step. Only after the last one is the step reset, the target
		// installed and the panel image freed.
		if (!stepLoading()) {
			step = 0;
			applyTransition();
			int[] ids = { 0 };
			clearImages(panelImages, ids);
		}
	}

	/**
	 * Loading advances through onHide, so tick and the input handlers do nothing.
	 */
	public void tick() {
	}

	@Override
	public void onEvent(byte fromStateId, byte toStateId) {
	}

	@Override
	public void handleKey(int key) {
	}

	@Override
	public void releaseKey(int keyCode) {
	}

	private void drawHud() {
		fillColoredRect(0, 0, 0, 360, 360, 0);
		drawBox(0, 160, 360, 40, 0x903500);
		// The visible width of panel image 0 cycles with frameCounter as 36 + 28*(n%6)/5 in
		// integer math, for example 36 at 0, 52 at 3 and 64 at 5.
		drawClippedImage(panelImages[0], 127, 145, 36+(28*(midlet.frameCounter%6)/5), 13, 0, 0);
		// A 300 by 6 trough with a black 298 by 4 inner bar; the coloured fill below grows over it
		// from x 31.
		fillColoredRect(0x470700, 30, 177, 300, 6, 0);
		fillColoredRect(0, 31, 178, 298, 4, 0);
		
		// Per-step amounts match each side's step count. Side 0 uses 25% and 74 px (4 steps, 296
		// of 298 px), side 2 uses 14% and 42 px (7 steps, 98%, 294 px), and side 1 uses 33% and 99
		// px (3 steps, 297 px).
		if (toState.side == 0) {
			drawText(""+25*step+"%", 0xe9c200, GameConstants.smallFont, 200, 162-GameConstants.fontHeight, 0);
			fillColoredRect(0xe9c200, 31, 178, 74*step, 4, 0);
		}
		else if(toState.side == 2){
			drawText(""+14*step+"%", 0xe9c200, GameConstants.smallFont, 200, 162-GameConstants.fontHeight, 0);
			fillColoredRect(0xe9c200, 31, 178, 42*step, 4, 0);
		}
		else if(toState.side == 1){
			drawText(""+33*step+"%", 0xe9c200, GameConstants.smallFont, 200, 162-GameConstants.fontHeight, 0);
			fillColoredRect(0xe9c200, 31, 178, 99*step, 4, 0);
		}
	}

	private void applyTransition() {
		if (toState != null) {
			toState.setMidlet(midlet);
			GameScreenCanvas.currentScreen = toState;
			dirty = false;
		}
		// For sides 0, 1 and 2 the track is chosen first and played only when it differs from
		// lastTrack, so moving between screens with the same music does not restart it.
		if (soundEnabled) {

			// Leaves lastTrack unchanged and plays nothing while it is -1.
			if (GameScreenCanvas.currentScreen.side == 3) {
				if (lastTrack != -1) {
					trackId = lastTrack;
					playTrack(trackId, -1);
				}
			} else if (GameScreenCanvas.currentScreen.side == 2) {
				trackId = 4;
				if (lastTrack != trackId) {
					lastTrack = trackId;
					playTrack(trackId, -1);
				}
			} else if (GameScreenCanvas.currentScreen.side == 0) {
				// setTrack chooses trackId from the channel, and it is then compared with
				// lastTrack like the fixed tracks.
				setTrack(GameScreen.gameState.channel);
				if (lastTrack != trackId) {
					lastTrack = trackId;
					playTrack(trackId, -1);
				}
			} else if (GameScreenCanvas.currentScreen.side == 1) {
				trackId = 0;
				if (lastTrack != trackId) {
					lastTrack = trackId;
					playTrack(trackId, -1);
				}
			}
		}
	}

	@Override
	public void onPointerRelease(int x, int y) {
	}

	@Override
	public void onPointerPress(int x, int y) {
	}

}
