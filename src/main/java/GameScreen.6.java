public class GameScreen extends GameCanvas {

	public short[] primaryIds;
	public short[] secondaryIds;
	public static short baseLine;
	public static boolean hasLoaded;
	public int clipTop, clipBottom;
	public int anchorX, anchorY;


	public int scrollX2, scrollY;

	public Command[] commands;
	public static short currentEvent = -1;
	public EventDef[] events;
	public static Actor activeMenu;
	public static Game gameState;
	public int clipLeft, clipHeight;
	public static byte categoryIndex;
	public static byte cursorMode;
	public static int frameCounter;
	public static byte pageIndex2;
	public static byte optionIndex;
	public static byte cursor;
	public static byte lastCursor;
	public static byte channel;
	public static Camera currentEntry;
	public static byte cursorRow;

	private boolean exiting;

	private void keyTrackMenu(int key) {
		switch (key) {
		case -7:
			if (menuOpen) {
				menuOpen = false;
			} else {
				changeState(state, (byte) 0);
			}
			break;
		case -5:
		case -6:
			if (!menuOpen) {
				menuOpen = true;
			} else {
				// highlight records which of the four collections was built, so later rebuilds in
				// the shop use the same one.
				if (GameData.flags[0]) {
					switch (channel) {
					case 0:
						GameCanvas.collectSlotItems(partyOrder[cursor]);
						highlight = 0;
						break;
					case 1:
						GameCanvas.collectEquipment(partyOrder[cursor]);
						highlight = 1;
						break;
					case 2:
						GameCanvas.collectAccessories(partyOrder[cursor]);
						highlight = 2;
						break;
					case 3:
						GameCanvas.collectConsumables(partyOrder[cursor]);
						highlight = 3;
						break;
					}
					scrollPos = 0;
					scrollOffset = 0;
					// The list starts at the top, and the first item's icon is drawn only when the
					// list has entries.
					allocateTextSlots(1);
					setLayout(160, 84, 160, 16);
					if (!displayList.isEmpty()) {
						selectedItem = (Equipment) displayList.elementAt(0);
						drawIcon(spriteFrames[5][selectedItem.id], 148, 32, 0);
					} else {
						selectedItem = null;
					}
					changeState(state, (byte) 14);
				} else {
					pageIndex = 25;
					frameCount = 0;
					changeState(state, (byte) 13);
				}
			}
			break;
		case -2:
			if (!menuOpen) {
				menuOpen = true;
			} else {
				channel += 1;
				channel %= 4;
			}
			break;
		case -1:
			if (menuOpen) {
				// Adding 3 and taking the remainder mod 4 steps back one channel without a
				// negative remainder, so channel 0 goes to 3.
				channel += 3;
				channel %= 4;
			}
			break;
		case -4:
			if (menuOpen) {
				// Changing party member always returns to the first channel.
				channel = 0;
				lastCursor = cursor;
				cursor = (byte) ((cursor + 1) % partySize);
				currentEntry = units[partyOrder[cursor]];
				// The newly selected member's sound is loaded before the previous member's is
				// unloaded.
				GameMidlet.sound.load("/s/" + currentEntry.name + ".otr",
						currentEntry.name);
				GameMidlet.sound.unload(units[partyOrder[lastCursor]].name);
			} else {
				handleVerticalKey(key);
			}
			break;
		case -3:
			if (menuOpen) {
				channel = 0;
				lastCursor = cursor;
				// Adding partySize before subtracting 1 keeps the value non-negative, so cursor 0
				// wraps to partySize - 1.
				cursor = (byte) ((cursor + partySize - 1) % partySize);
				currentEntry = units[partyOrder[cursor]];
				GameMidlet.sound.load("/s/" + currentEntry.name + ".otr",
						currentEntry.name);
				GameMidlet.sound.unload(units[partyOrder[lastCursor]].name);
			} else {
				handleVerticalKey(key);
			}
			break;
		}
	}

	private void keyReturnToMenu(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			frameCount = 0;
			changeState(state, (byte) 12);
			break;
		}
	}

	private void keyItemList(int key) {
		switch (key) {
		case -5:
		case -6:
			// Equipping happens only when the chosen item is not already in one of the four
			// equipped slots. The state returns to 12 either way.
			if (selectedItem != currentEntry.weapon
					&& selectedItem != currentEntry.armor
					&& selectedItem != currentEntry.shield
					&& selectedItem != currentEntry.accessory) {
				this.equipItem(selectedItem);
			}
			changeState(state, (byte) 12);
			break;
		case -7:
			changeState(state, (byte) 12);
			break;
		case -1:
			if (selectedItem != null) {
				scrollPos = setLayout(-1, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Equipment) displayList
						.elementAt(scrollPos);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case -2:
			if (selectedItem != null) {
				scrollPos = setLayout(-2, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Equipment) displayList
						.elementAt(scrollPos);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case 51:
			if (selectedItem != null) {
				// The detail view draws the icon at 152,64. State 67 is entered here only with a
				// non-null selection.
				drawIcon(
						spriteFrames[5][selectedItem.id],
						152, 64, 0);
				changeState(state, (byte) 67);
			}
			break;
		}
	}

	private void keyConfirmItem(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			// This puts the icon back at the list position 148,32 that the detail view moved.
			drawIcon(spriteFrames[5][selectedItem.id],
					148, 32, 0);
			changeState(state, (byte) 14);
			break;
		}
	}

	private void keyBuyQuantity(int key) {
		switch (key) {
		case -5:
		case -6:
			// The total price is charged once, and only if gold covers all of it. Then one copy is
			// added per unit of quantity, so buying 3 at price 30 costs 90 and calls addItemById
			// three times.
			if (Camera.gold >= frameCounter) {
				Camera.gold -= frameCounter;
				for (int i2 = 0; i2 < cursorMode; i2++) {
					addItemById(selectedItem.id);
				}
				pageIndex = 11;
				frameCount = 0;
				changeState(state, (byte) 29);
			} else {
				pageIndex = 10;
				frameCount = 0;
				changeState(state, (byte) 28);
			}
			break;
		case -7:
			changeState(state, (byte) 24);
			break;
		case -3:
			if (cursorMode > 1) {
				cursorMode -= 1;
				frameCounter = selectedItem.price * cursorMode;
			}
			break;
		case -4:
			// Quantity stays between 1 and 99, which fits in the byte cursorMode. Each step
			// recomputes the total as unit price times quantity.
			if (cursorMode < 99) {
				cursorMode += 1;
				frameCounter = selectedItem.price * cursorMode;
			}
			break;
		}
	}

	private void keyTradeQuantity(int key) {
		switch (key) {
		case -5:
		case -6:
			pageIndex = 11;
			Camera.gold += frameCounter;
			for (int i2 = 0; i2 < cursorMode; i2++) {
				removeItem(selectedItem);
			}
			// The list is rebuilt only once the last copy is gone, using the filter recorded in
			// highlight. Otherwise the sold item would still appear in the list.
			if (!containsItem(selectedItem)) {
				switch (highlight) {
				case 0:
					// The argument units.length + 1 matches the one keyShopCategory passes for the
					// same filters, so both screens build the same list.
					collectSlotItems(units.length + 1);
					break;
				case 1:
					collectEquipment(units.length + 1);
					break;
				case 2:
					collectAccessories(units.length + 1);
					break;
				case 3:
					collectConsumables(units.length + 1);
					break;
				case 4:
					collectPotions();
					break;
				case 5:
					collectWeapons();
					break;
				case 6:
					collectByCategory(0);
					break;
				}
				if (!displayList.isEmpty()) {
					scrollPos = 0;
					scrollOffset = 0;
					selectedItem = (Equipment) displayList
							.elementAt(scrollPos);
				} else {
					selectedItem = null;
				}
			}
			changeState(state, (byte) 30);
			break;
		case -7:
			changeState(state, (byte) 25);
			break;
		case -3:
			if (cursorMode > 1) {
				cursorMode -= 1;
				// Selling pays a quarter of the price per unit, using integer division. A price of
				// 30 gives 7 each, so 3 units pay 21, and any price below 4 pays nothing.
				frameCounter = selectedItem.price / 4 * cursorMode;
			}
			break;
		case -4:
			// The quantity can never exceed the stock held, so the removal loop below never asks
			// for more copies than exist.
			if (selectedItem.stock > cursorMode) {
				cursorMode += 1;
				frameCounter = selectedItem.price / 4 * cursorMode;
			}
			break;
		}
	}

	private void keyCloseNotice(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			frameCount = 0;
			changeState(state, (byte) 24);
			break;
		}
	}

	private void keyCloseDialog(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			frameCount = 0;
			changeState(state, (byte) 24);
			break;
		}
	}

	private void keyCloseInfo(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			frameCount = 0;
			changeState(state, (byte) 25);
			break;
		}
	}

	private void keyCategoryList(int key) {
		switch (key) {
		case -5:
		case -6:
			if (selectedItem != null) {
				// Buying starts at quantity 1 at the full price.
				cursorMode = 1;
				frameCounter = selectedItem.price;
				changeState(state, (byte) 26);
			}
			break;
		case -7:
			selectedItem = null;
			displayList.removeAllElements();
			changeState(state, mode);
			break;
		case -2:
			if (selectedItem != null) {
				scrollPos = setLayout(-2, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Equipment) displayList
						.elementAt(scrollPos);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case -1:
			if (selectedItem != null) {
				scrollPos = setLayout(-1, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Equipment) displayList
						.elementAt(scrollPos);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case 51:
			if (selectedItem != null) {
				drawIcon(
						spriteFrames[5][selectedItem.id],
						152, 64, 0);
				changeState(state, (byte) 68);
			}
			break;
		case -3:
			// Adding 6 and taking the remainder mod 7 steps back one filter without going
			// negative, so filter 0 wraps to 6.
			highlight += 6;
			highlight %= 7;
			switch (highlight) {
			case 0:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				// Every filter rebuilds the list from the ids in GameData.pathData for the current
				// category. Only the method applied to each id differs.
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					addItemById(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 1:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					removeItemById(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 2:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					loadSegment(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 3:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					toggleItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 4:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					sellItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 5:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					dropItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 6:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					buyItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			}
			// The view resets to the top after a filter change, and the first entry becomes the
			// selection. An empty result leaves the selection null, and the other keys check for
			// null before indexing the list.
			scrollPos = 0;
			scrollOffset = 0;
			if (!displayList.isEmpty()) {
				selectedItem = (Equipment) displayList
						.elementAt(0);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			} else {
				selectedItem = null;
			}
			break;
		case -4:
			highlight += 1;
			highlight %= 7;
			switch (highlight) {
			case 0:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					addItemById(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 1:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					removeItemById(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 2:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					loadSegment(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 3:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					toggleItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 4:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					sellItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 5:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					dropItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			case 6:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i2 = 0; i2 < GameData.pathData[categoryIndex].length; i2++) {
					buyItem(GameData.pathData[categoryIndex][i2]);
				}
				break;
			}
			scrollPos = 0;
			scrollOffset = 0;
			if (!displayList.isEmpty()) {
				selectedItem = (Equipment) displayList
						.elementAt(0);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			} else {
				selectedItem = null;
			}
			break;
		}
	}

	private void keyCloseSelection(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			drawIcon(spriteFrames[5][selectedItem.id],
					148, 32, 0);
			changeState(state, (byte) 24);
			break;
		}
	}

	private void keyShopCategory(int key) {
		switch (key) {
		case -5:
		case -6:
			if (selectedItem != null) {
				cursorMode = 1;
				// Selling starts at quantity 1 at a quarter of the price, matching
				// keyTradeQuantity.
				frameCounter = selectedItem.price / 4;
				changeState(state, (byte) 27);
			}
			break;
		case -7:
			// Leaving clears both the selection and the list, so the screen entered next starts
			// empty.
			selectedItem = null;
			displayList.removeAllElements();
			changeState(state, mode);
			break;
		case -2:
			if (selectedItem != null) {
				scrollPos = setLayout(-2, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Equipment) displayList
						.elementAt(scrollPos);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case -1:
			if (selectedItem != null) {
				scrollPos = setLayout(-1, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Equipment) displayList
						.elementAt(scrollPos);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case 51:
			if (selectedItem != null) {
				drawIcon(
						spriteFrames[5][selectedItem.id],
						152, 64, 0);
				changeState(state, (byte) 69);
			}
			break;
		case -3:
			highlight += 6;
			highlight %= 7;
			switch (highlight) {
			case 0:
				collectSlotItems(units.length + 1);
				break;
			case 1:
				collectEquipment(units.length + 1);
				break;
			case 2:
				collectAccessories(units.length + 1);
				break;
			case 3:
				collectConsumables(units.length + 1);
				break;
			case 4:
				collectPotions();
				break;
			case 5:
				collectWeapons();
				break;
			case 6:
				collectByCategory(0);
				break;
			}
			scrollPos = 0;
			scrollOffset = 0;
			if (!displayList.isEmpty()) {
				selectedItem = (Equipment) displayList
						.elementAt(0);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			} else {
				selectedItem = null;
			}
			break;
		case -4:
			highlight += 1;
			highlight %= 7;
			switch (highlight) {
			case 0:
				collectSlotItems(units.length + 1);
				break;
			case 1:
				collectEquipment(units.length + 1);
				break;
			case 2:
				collectAccessories(units.length + 1);
				break;
			case 3:
				collectConsumables(units.length + 1);
				break;
			case 4:
				collectPotions();
				break;
			case 5:
				collectWeapons();
				break;
			case 6:
				collectByCategory(0);
				break;
			}
			scrollPos = 0;
			scrollOffset = 0;
			if (!displayList.isEmpty()) {
				selectedItem = (Equipment) displayList
						.elementAt(0);
				drawIcon(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			} else {
				selectedItem = null;
			}
			break;
		}
	}

	private void keyCloseShop(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			drawIcon(spriteFrames[5][selectedItem.id],
					148, 32, 0);
			changeState(state, (byte) 25);
			break;
		}
	}

	private void keyToggleList(int key) {
		switch (key) {
		case -5:
		case -6:
			if (!menuOpen) {
				menuOpen = true;
			}
			break;
		case -7:
			// Cancel only closes the panel while there are entries to show. With listCount at 0 it
			// leaves for state 0 directly.
			if (menuOpen && listCount != 0) {
				menuOpen = false;
			} else {
				changeState(state, (byte) 0);
			}
			break;
		case -2:
			if (!menuOpen) {
				menuOpen = true;
			} else if (cursorRow == 0) {
				if (primaryIds.length > 0) {
					scrollPos = setLayout(-2, primaryIds.length, rowsVisible, scrollPos);
					drawIcon(spriteFrames[18][primaryIds[scrollPos]],
							148, 76, 0);
				}
			} else if (cursorRow == 1 && secondaryIds.length > 0) {
				scrollPos = setLayout(-2, secondaryIds.length,
						rowsVisible, scrollPos);
				drawIcon(spriteFrames[18][secondaryIds[scrollPos]],
						148, 76, 0);
			}
			break;
		case -1:
			if (menuOpen) {
				if (cursorRow == 0 && primaryIds.length > 0) {
					scrollPos = setLayout(-1, primaryIds.length, rowsVisible, scrollPos);
					drawIcon(spriteFrames[18][primaryIds[scrollPos]],
							148, 76, 0);
				} else if (cursorRow == 1 && secondaryIds.length > 0) {
					scrollPos = setLayout(-1, secondaryIds.length,
							rowsVisible, scrollPos);
					drawIcon(
							spriteFrames[18][secondaryIds[scrollPos]],
							148, 76, 0);
				}
			}
			break;
		case -4:
		case -3:
			if (menuOpen) {
				// Switching rows resets scrolling, so index 0 of the newly chosen row is drawn.
				// Each row's icon is drawn only when that row has ids.
				scrollPos = 0;
				scrollOffset = 0;
				if (cursorRow == 0) {
					cursorRow = 1;
					if (secondaryIds.length > 0) {
						drawIcon(spriteFrames[18][secondaryIds[scrollPos]],
								148, 76, 0);
					}
				} else {
					cursorRow = 0;
					if (primaryIds.length > 0) {
						drawIcon(spriteFrames[18][primaryIds[scrollPos]],
								148, 76, 0);
					}
				}
			} else {
				handleVerticalKey(key);
			}
			break;
		}
	}

	private void keyPageSelect(int key) {
		switch (key) {
		case -7:
			changeState(state, (byte) 0);
			break;
		case -5:
		case -6:
			resetCursor();
			break;
		case -2:
			pageIndex2 = (byte) (pageIndex2 + 1);
			pageIndex2 = (byte) (pageIndex2 % 4);
			break;
		case -1:
			// Adding 3 mod 4 steps back one page, so page 0 goes to page 3.
			pageIndex2 = (byte) (pageIndex2 + 3);
			pageIndex2 = (byte) (pageIndex2 % 4);
			break;
		}
	}

	private void resetCursor() {
		switch (pageIndex2) {
		case 0:
			changeState(state, (byte) 0);
			break;
		case 1:
			optionIndex = 0;
			allocateTextSlots(GameData.tableShorts[14]);
			// One icon is drawn per option, at frame i1 * 2 + 1. With three options the frames are
			// 1, 3 and 8.
			for (int i1 = 0; i1 < GameData.tableShorts[14]; i1++) {
				int i2 = 0;
				// the last entry uses a different sprite frame
				if (i1 == GameData.tableShorts[14] - 1) {
					i2 = 3;
				}
				this.drawIcon(
						spriteFrames[16][(i1 * 2 + 1) + i2],
						148, 130, i1);
			}
			changeState(state, (byte) 53);
			break;
		case 2:
			optionIndex = 0;
			changeState(state, (byte) 52);
			break;
		case 3:
			changeState(state, (byte) 74);
			break;
		}
	}

	private void keyToggleOption(int key) {
		switch (key) {
		case -7:
			changeState(state, (byte) 51);
			break;
		case -5:
		case -6:
			// Option 0 restarts the current music track only when sound was off, so confirming
			// again does not restart it. Any other option turns all sound off.
			if (optionIndex == 0) {
				if (!soundEnabled) {
					soundEnabled = true;
					setTrack(gameState.musicTrack);
					playTrack(trackId, -1);
				}
			} else {
				soundEnabled = false;
				stopAllSounds();
			}
			break;
		case -2:
		case -1:
			// With two options, moving either way toggles between 0 and 1.
			optionIndex = (byte) (++optionIndex % 2);
			break;
		}
	}

	private void keyStepOption(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			changeState(state, (byte) 51);
			break;
		case -3:
			// Adding count - 1 steps back with wraparound. With 4 options, option 0 goes to 3.
			optionIndex = (byte) ((optionIndex + (GameData.tableShorts[14] - 1)) %
					GameData.tableShorts[14]);
			break;
		case -4:
			optionIndex = (byte) (++optionIndex % GameData.tableShorts[14]);
			break;
		}
	}

	private void exitToMainMenu(int key) {
		if (key != -2) {
			// The flag is cleared before leaving, so a second key press cannot start the exit
			// twice. Key -2 never triggers the exit.
			if (exiting) {
				exiting = false;
				frameCount = 0;
				// The current state is saved before the mission manager is reset and cleared.
				gameState.savedState = gameState.currentState;
				midlet.missionManager.reset();
				midlet.missionManager.clear();
				midlet.menuScreen.enter(this, midlet.gameScreen, (byte) 1);
			}
		}
	}

	private void keyScrollList(int key) {
		switch (key) {
		case -2:
			// The number of rows comes from the current event's choices. currentEvent starts at
			// -1, so it must hold a valid index before this state runs.
			scrollPos = setLayout(-2, events[currentEvent].choices.length, rowsVisible, scrollPos);
			break;
		case -1:
			scrollPos = setLayout(-1, events[currentEvent].choices.length, rowsVisible, scrollPos);
			break;
		case -5:
		case -6:
			changeState(state, (byte) 1);
			break;
		}
	}

	private void keyOpenDetails(int key) {
		switch (key) {
		case -6:
			changeState(state, (byte) 65);
			break;
		case -7:
			changeState(state, (byte) 51);
			break;
		}
	}

	private void keyScrollView(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			changeState(state, (byte) 0);
			break;
		case -3:
			// Each key moves the view 5 units. Here clipHeight is the upper bound for scrollX2 and
			// clipLeft is the lower bound.
			scrollX2 += 5;
			scrollX2 = Math.min(clipHeight, scrollX2);
			break;
		case -4:
			scrollX2 -= 5;
			scrollX2 = Math.max(clipLeft, scrollX2);
			break;
		case -1:
			// scrollY stays between clipTop and clipBottom.
			scrollY += 5;
			scrollY = Math.min(clipBottom, scrollY);
			break;
		case -2:
			scrollY -= 5;
			scrollY = Math.max(clipTop, scrollY);
			break;
		}
	}

	public void refreshView() {
		// The selected unit's equipSlot is set to -1, and the cached menu, commands and load flag
		// are cleared.
		units[selectedUnit].equipSlot = -1;
		baseLine = 0;
		hasLoaded = false;
		commands = null;
		activeMenu = null;
	}
}
