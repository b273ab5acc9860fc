/**
 * In-game screen: key handlers for the game's menu states and the visibility check for animations.
 */
public class GameScreen extends GameCanvas {
	public static Entity[] slots = new Entity[GameConstants.tableShorts[7]];
	public short[] primaryIds;
	public Command[] commands;
	// Index of the active command.
	public static short baseLine;
	public Menu scriptPlayer = new Menu();
	public byte pendingCode;
	public int scrollY;
	public int clipLeft;
	public int clipHeight;
	public int clipBottom;
	public int anchorX;
	public int anchorY;
	public int anchorY2;

	public static Actor activeMenu;
	public static byte listKind;
	public static byte categoryIndex;
	public static int frameCounter;
	public static byte difficulty;
	public static byte fadeType;
	public static byte pageIndex2;
	public static byte cursor;
	public static byte lastCursor;
	public static byte lastDirection;
	public static byte channel;
	public static Camera currentEntry;
	public static byte dialogStep;
	public static byte menuDelay;
	public static byte cursorRow;
	public static int[] itemCounts;

	// True when any sprite piece of the animation's current frame overlaps the camera view.
	private boolean hasVisibleTile(AnimationPlayer anim) {
		// Each frame row is a flat list of triples (spriteId, offsetX, offsetY), so the piece
		// count is length / 3. The loop writes each piece's data into anim's fields, so after it
		// returns they hold the last piece examined.
		for (int i = 0; i < AnimationPlayer.animations[anim.animIndex][anim.frame].length / 3; i ++) {
			anim.spriteId = AnimationPlayer.animations[anim.animIndex][anim.frame][i * 3];
			anim.offsetX = AnimationPlayer.animations[anim.animIndex][anim.frame][(i * 3) + 1] * 1;
			anim.offsetY = AnimationPlayer.animations[anim.animIndex][anim.frame][(i * 3) + 2] * 1;
			anim.imageIndex = AnimationPlayer.spriteRegions[anim.spriteId][0];
			anim.regionX = AnimationPlayer.spriteRegions[anim.spriteId][1] * 1;
			anim.regionY = AnimationPlayer.spriteRegions[anim.spriteId][2] * 1;
			anim.regionWidth = AnimationPlayer.spriteRegions[anim.spriteId][3] * 1;
			anim.regionHeight = AnimationPlayer.spriteRegions[anim.spriteId][4] * 1;
			// Pieces are centred on the middle of a 16-pixel tile. For example, tileX 3,
			// regionWidth 20 and offsetX 0 give 48 - 10 + 0 + 8 = 46.
			anim.screenX = (anim.tileX * 16 - anim.regionWidth / 2) + anim.offsetX + 8;
			anim.screenY = (anim.tileY * 16 - anim.regionHeight / 2) + anim.offsetY + 8;
			// The view spans 360 pixels right and down from the camera. The left and top bounds
			// subtract the piece size, so a piece hanging partly into view still counts. Because
			// the tests are strict, a piece that only touches an edge does not.
			if (anim.screenX > Camera.cameraX - anim.regionWidth && anim.screenX < Camera.cameraX + 360 && anim.screenY > Camera.cameraY - anim.regionHeight && anim.screenY < Camera.cameraY + 360) {
				return true;
			}
		}
		return false;
	}

	/**
	 * In-place insertion sort. It stops at the first element that is less than or equal to the
	 * current one, so equal values keep their order. For example, {3, 1, 2} becomes {1, 2, 3}.
	 * Arrays of length 0 or 1 are left unchanged.
	 */
	public void sortAscending(int[] a) {
		for (int j = 1; j < a.length; j++) {
			int th = a[j];
			for (int k = j - 1; k >= 0; k--) {
				if (th >= a[k]) {
					a[k + 1] = th;
					break;
				}
				a[k + 1] = a[k];
				// No element smaller than or equal to th was found, so th goes to the front.
				if (k == 0) {
					a[0] = th;
				}
			}
		}
	}

	/**
	 * Any of keys -1 to -4 sets action 0 on the selected unit. All other keys are ignored.
	 */
	private void handleShortcutKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case -2:
			case -3:
			case -4:
				units[selectedUnit].setAction((byte)0, true);
			break;
		}
	}

	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case 51:
				// Stores the current state in selection. The item-list handlers return to it on
				// key -7.
				selection = state;
				difficulty = 0;
				fadeType = 4;
				showCurrentScreen();
				menuOpen = true;
			break;
			case -1:
				// Keys -1, -2, -3 and -4 set facings 0, 2, 3 and 1 respectively. The facing is set
				// before action 1 starts.
				units[selectedUnit].setFacing((byte)0);
				units[selectedUnit].setAction((byte)1, true);
			break;
			case -2:
				units[selectedUnit].setFacing((byte)2);
				units[selectedUnit].setAction((byte)1, true);
			break;
			case -3:
				units[selectedUnit].setFacing((byte)3);
				units[selectedUnit].setAction((byte)1, true);
			break;
			case -4:
				units[selectedUnit].setFacing((byte)1);
				units[selectedUnit].setAction((byte)1, true);
			break;
			case 49:
				changeState(state, 50);
			break;
			case -6:
				// Clears the menu actor's pending target and wait before acting on its slot.
				if (units[selectedUnit].stance == 1 && activeMenu != null) {
					activeMenu.pendingTarget = -1;
					activeMenu.waitTicks = 0;
					// A non-negative trigger index runs that trigger. Otherwise the unit moves to
					// the slot's position.
					if (slots[activeMenu.slotIndex].triggerIndex() >= 0) {
						trigger(slots[activeMenu.slotIndex].triggerIndex());
					} else {
						moveTo(slots[activeMenu.slotIndex].posX(), slots[activeMenu.slotIndex].posY());
					}
				} else if (midlet.pendingKey == -6) {
					pageIndex2 = 0;
					changeState(state, 51);
				}
			break;
			case -7:
				selection = -128;
				fadeType = 0;
				difficulty = 0;
				showCurrentScreen();
			break;
		}
	}
	/**
	 * Key -2 is ignored. Any other key resets the script player and goes to state 3.
	 */
	private void handleSelectKey(int resolvedKey) {
		switch (resolvedKey) {
			case -2:
			break;
			default:
				scriptPlayer.reset();
				changeState(state, 3);
		}
	}

	/**
	 * Key -2 is ignored. Any other key scrolls the text by one step. Past the end of the page it
	 * moves to the next frame, then to the next sequence. After the last frame of the last
	 * sequence it releases the actor, drops the pages and goes to state 3.
	 */
	private void advanceScrollCursor(int keyCode) {
		switch (keyCode) {
			case -2:

			break;
			default:
				textScrolls[0] += scrollSteps[0];
				if (textScrolls[0] >= textPages[0].length) {
					if (scriptPlayer.frameIndex >= scriptPlayer.sequences[scriptPlayer.sequenceIndex].length - 1) {
						if (scriptPlayer.sequenceIndex >= scriptPlayer.sequences.length - 1) {
							if (scriptPlayer.activeActor != null) {
								scriptPlayer.activeActor.pendingTarget = -1;
								scriptPlayer.activeActor.waitTicks = 0;
							}
							scriptPlayer.reset();
							textPages = null;
							changeState(state, 3);
							return;
						} else {
							scriptPlayer.sequenceIndex++;
							scriptPlayer.frameIndex = 0;
							selectAnimation();
							// The segment id is 301 plus column 1 of the new sequence's table row.
							loadSegment((short)(301 + scriptPlayer.sequenceTable[scriptPlayer.sequenceIndex][1]));
						}
					} else scriptPlayer.frameIndex += 1;
					// Layout width is 346, or 236 when skipOffset is not -1. This runs after
					// either a frame or a sequence advance.
					setLayout(scriptPlayer.sequences[scriptPlayer.sequenceIndex][scriptPlayer.frameIndex], 346 - (scriptPlayer.skipOffset != -1 ? 110 : 0), 24 + 8, 0);
				}
		}
	}


	/**
	 * Two-option dialog. Keys -1 and -2 both toggle dialogStep between 0 and 1.
	 */
	private void rebuildItemList(int resolvedKey) {
		switch (resolvedKey) {
			case -1:
			case -2:
				dialogStep = (byte)(++dialogStep % 2);
			break;
			case -5:
			case -6:
				// Records the state being left before changeState.
				mode = state;
				menuOpen = true;
				switch (dialogStep) {
					case 0:


						// The list is cleared first. categoryIndex 0 to 9 picks the adder and
						// highlight; any other value leaves the list empty.
						displayList.removeAllElements();
						switch (categoryIndex) {
							case 0:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 1:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 2:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 3:
								highlight = 0;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addItemById(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 4:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 5:
								highlight = 0;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addItemById(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 6:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 7:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 8:
								highlight = 0;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addItemById(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 9:
								highlight = 6;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addConsumable(GameConstants.pathData[categoryIndex][e]);
								}
							break;
						}
						scrollPos = 0;
						scrollOffset = 0;
						setListMode(1);
						setLayout(160, 84, 160, 16);
						// selectedItem is null for an empty list, and later handlers test it
						// before use.
						if(!displayList.isEmpty()) {
							selectedItem = (Equipment)displayList.elementAt(0);
							setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, 24);
						break;
					case 1:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						setListMode(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 1);
						if(!displayList.isEmpty()) {
							selectedItem = (Equipment)displayList.elementAt(0);
							setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, 25);
						break;
				}
			break;

			case -7:
				// State 73 is the one opened by screen 6. Returning to it reopens its menu at the
				// top.
				if(selection == 73) {
					menuOpen = true;
					scrollPos = 0;
				}
				changeState(state, selection);
		}
	}

	/**
	 * Four-option version of rebuildItemList. Options 2 and 3 also set encounter and reset
	 * menuDelay.
	 */
	private void handleListMenuKey(int resolvedKey) {
		switch (resolvedKey) {
			case -1:
				// Adding 3 before mod 4 steps back without going negative: 0 becomes 3.
				dialogStep = (byte)((dialogStep + 3) % 4);
			break;
			case -2:
				dialogStep = (byte)(++dialogStep % 4);
			break;
			case -5:
			case -6:
				mode = state;
				menuOpen = true;
				switch (dialogStep) {
					case 0:

						displayList.removeAllElements();
						switch (categoryIndex) {
							case 0:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 1:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 2:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 3:
								highlight = 0;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addItemById(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 4:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 5:
								highlight = 0;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addItemById(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 6:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 7:
								highlight = 4;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addLootItem(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 8:
								highlight = 0;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addItemById(GameConstants.pathData[categoryIndex][e]);
								}
							break;
							case 9:
								highlight = 6;
								for(int e = 0; e < GameConstants.pathData[categoryIndex].length; e++) {
									addConsumable(GameConstants.pathData[categoryIndex][e]);
								}
							break;
						}
						scrollPos = 0;
						scrollOffset = 0;
						setListMode(1);
						setLayout(160, 84, 160, 16);
						if(!displayList.isEmpty()) {
							selectedItem = (Equipment)displayList.elementAt(0);
							setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, 24);
					break;
					case 1:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						setListMode(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 1);
						if(!displayList.isEmpty()) {
							selectedItem = (Equipment)displayList.elementAt(0);
							setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, 25);
					break;
					case 2:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						menuDelay = 0;
						setListMode(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 2);
						if(!displayList.isEmpty()) {
							encounter = selectedItem = (Equipment)displayList.elementAt(0);
							setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = encounter = null;
						}
						changeState(state, 36);
					break;
					case 3:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						menuDelay = 0;
						setListMode(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 3);
						if(!displayList.isEmpty()) {
							encounter = selectedItem = (Equipment)displayList.elementAt(0);
							setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
						} else {
							encounter = selectedItem = null;
						}
						changeState(state, 44);
					break;
				}
			break;
			case -7:
				if(selection == 73) {
					menuOpen = true;
					scrollPos = 0;
				}
				changeState(state, selection);
		}
	}

	/**
	 * Key -2 is ignored. Any other key advances one sequence. After the last sequence it goes to
	 * state 58 if the active command ends the sequence, otherwise to state 3.
	 */
	private void advanceNavigator(int keyCode) {
		switch (keyCode) {
			case -2:

			break;
			default:
				if(scriptPlayer.sequenceIndex >= scriptPlayer.sequences.length - 1) {
					scriptPlayer.reset();
					if(commands[baseLine].endsSequence) {
						changeState(state, 58);
					} else {
						changeState(state, 3);
					}
				} else scriptPlayer.sequenceIndex++;
		}
	}

	/**
	 * difficulty is clamped to 0 to 3, while fadeType wraps over 0 to 6, so the two can drift
	 * apart. Every call switches the screen afterwards, even for keys not listed.
	 */
	private void handleVerticalKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -1:
				if(difficulty > 0) difficulty--;
				// Adding 6 before mod 7 steps back one screen: 0 becomes 6.
				fadeType = (byte)((fadeType + 6) % 7);
			break;
			case -4:
			case -2:
				if(difficulty < 3) difficulty++;
				fadeType = (byte)(++fadeType % 7);
			break;
		}
		showCurrentScreen();
	}

	/**
	 * Opens the screen chosen by fadeType, 0 to 6, with its menu closed. Other values do nothing.
	 */
	private void showCurrentScreen() {
		switch (fadeType) {
			case 5:
				menuOpen = false;
				loadEquipmentSlots();
				selectedSlot = 0;
				changeState(state, 7);
			break;
			case 1:
				menuOpen = false;
				lastCursor = 0;
				cursor = 0;
				channel = 0;
				// cursor was just set to 0, so this is the first unit in party order.
				currentEntry = units[partyOrder[cursor]];
				changeState(state, 12);
			break;
			case 2:
				menuOpen = false;
				cursor = 0;
				scrollPos = 0;
				scrollOffset = 0;
				setListMode(1);
				// Needs the first party unit to have at least one item slot.
				setLayout(spriteFrames[3][units[partyOrder[cursor]].itemSlots[scrollPos][0]], 160 - 12, 48 - 16, 0);
				setLayout(160, 52, 160, 16);
				changeState(state, 31);
			break;
			case 0:
				menuOpen = false;
				lastCursor = 0;
				cursor =0;
				changeState(state, 11);
			break;
			case 3:
				menuOpen = false;

				highlight = 0;
				scrollPos = 0;
				scrollOffset = 0;
				menuDelay = 0;
				setListMode(1);
				setLayout(160, 84, 160, 16);
				collectSlotItems(units.length);
				if(!displayList.isEmpty()) {
					selectedItem = (Equipment)displayList.elementAt(0);
					setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
				} else {
					selectedItem = null;
				}
				changeState(state, 15);
			break;
			case 6:
				menuOpen = false;
				scrollPos = 0;
				resetSlotCounts();
				changeState(state, 73);
			break;
			case 4:
				menuOpen = false;
				cursorRow = 0;
				scrollPos = 0;
				scrollOffset = 0;
				setListMode(1);
				setLayout(160, 48, 160, 16);
				buildIdLists();
				// The icon is drawn only when primaryIds is non-empty after buildIdLists.
				if(primaryIds.length > 0) {
					setLayout(spriteFrames[18][primaryIds[scrollPos]], 160 - 12, 80 - 4, 0);
				}
				changeState(state, 49);
			break;
		}
	}

	/**
	 * Two-stage menu. With the menu closed, keys -2, -5 and -6 open it; key -1 does nothing; keys
	 * -3 and -4 switch screens; key -7 goes to state 0. With the menu open, keys -1 and -2 cycle
	 * selectedSlot over 0 to 2; keys -3 and -4 go to state 8; key -7 closes the menu.
	 */
	private void handleOptionsKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -4:
				if (menuOpen) {
					loadEquipmentSlots();
					selectedSlot = 0;
					changeState(state, 8);
				} else {
					handleVerticalKey(resolvedKey);
				}
			break;
			case -2:
				if(!menuOpen) menuOpen = true;
				else {
					selectedSlot++;
					if(selectedSlot > 2) selectedSlot = 0;
				}
			break;
			case -1:
				if(menuOpen) {
					selectedSlot--;
					if(selectedSlot < 0) selectedSlot = 2;
				}
			break;
			case -5:
			case -6:
				if(!menuOpen) menuOpen = true;
				else {
					pageIndex = 6;
					changeState(state, 9);
				}
			break;
			case -7:
				if(menuOpen) {
					menuOpen = false;
				} else {
					changeState(state, 0);
				}
			break;
		}
	}

	/**
	 * Same pattern as handleOptionsKey, but keys -3 and -4 go to state 7.
	 */
	private void handleStageSelectKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -4:
				if(menuOpen) {
	                loadEquipmentSlots();
	                selectedSlot = 0;
	                changeState(state, 7);
				} else {
					handleVerticalKey(resolvedKey);
				}
			break;
			case -2:
				if(!menuOpen) menuOpen = true;
				else {
					selectedSlot++;
					if(selectedSlot > 2) selectedSlot = 0;
				}
			break;
			case -1:
				if(menuOpen) {
					selectedSlot--;
					if(selectedSlot < 0) selectedSlot = 2;
				}
			break;
			case -5:
			case -6:
				if(!menuOpen) menuOpen = true;
				else {
					// Slots whose stage index is negative cannot be confirmed.
					if(StageIndexes.slotIndexes[selectedSlot] > -1) {
						menuOpen = false;
						changeState(state, 64);
					}
				}
			break;
			case -7:
				if(menuOpen) {
					menuOpen = false;
				} else {
					changeState(state, 0);
				}
			break;
		}
	}

	/**
	 * scrollPos wraps over itemCounts.length, so itemCounts must be non-empty, or the modulo
	 * divides by zero.
	 */
	private void handleWorldSelectKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -4:
				if(!menuOpen) handleVerticalKey(resolvedKey);
			break;
			case -2:
				if(!menuOpen) menuOpen = true;
				else {
					scrollPos = (short)(++scrollPos % itemCounts.length);
				}
			break;
			case -1:
				if(menuOpen) {
					// Adding the length before the modulo keeps the result non-negative. For
					// example, with length 4, 0 becomes 3.
					scrollPos = (short)((scrollPos + itemCounts.length - 1) % itemCounts.length);
				}
			break;
			case -5:
			case -6:
				if(!menuOpen) {
					menuOpen = true;
				}
				else {
					// Only entry 0 acts. It opens category 6 and saves the current state in
					// selection for the return on key -7.
					switch (scrollPos) {
						case 0:
							listKind = 0;
							categoryIndex = 6;
							dialogStep = 0;
							selection = state;
							changeState(state, 22);
							break;
					}
				}
			break;
			case -7:
				if(menuOpen) {
					menuOpen = false;
				} else {
					changeState(state, 0);
				}
			break;
		}
	}

	private void handleItemKey(int resolvedKey) {
		switch (resolvedKey) {
			case 51: {
				if(menuOpen) {
					if(selectedItem != null) {
						setLayout(spriteFrames[5][selectedItem.iconId], 160 - 8, 80 - 16, 0);
						changeState(state, 66);
					}
				}
				break;
			}
			case -2: {
				if(!menuOpen) menuOpen = true;
				else {

					// An empty list leaves selectedItem null, and elementAt would then throw.
					if(selectedItem != null) {
						scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
						selectedItem = (Equipment)displayList.elementAt(scrollPos);
						setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
					}
				}
				break;
			}
			case -1: {
				if(menuOpen && selectedItem != null) {
					scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
					selectedItem = (Equipment)displayList.elementAt(scrollPos);
					setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
				}
				break;
			}
			case -3: {
				if(menuOpen) {
					// Adding 7 then taking mod 8 steps back one of the eight filters: 0 becomes 7.
					highlight += 7;
					highlight %= 8;

					switch (highlight) {
						case 0:
							collectSlotItems(units.length);
						break;
						case 1:
							collectWeapons(units.length);
						break;
						case 2:
							collectEquipment(units.length);
						break;
						case 3:
							collectConsumables(units.length);
						break;
						case 4:
							collectPotions();
						break;
						case 5:
							collectMiscItems();
						break;
						case 6:
							collectByCategory(0);
						break;
						case 7:
							collectArmor();
						break;
					}

					// The refilled list may be shorter, so scrolling restarts at the top.
					scrollPos = 0;
					scrollOffset = 0;

					if(!displayList.isEmpty()) {
						selectedItem = (Equipment)displayList.elementAt(0);
						setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
					} else {
						selectedItem = null;
					}
				} else {
					handleVerticalKey(resolvedKey);
				}
			}
			break;
			case -4: {
				if(menuOpen) {
					highlight++;
					highlight %= 8;

						switch (highlight) {
							case 0:
								collectSlotItems(units.length);
							break;
							case 1:
								collectWeapons(units.length);
							break;
							case 2:
								collectEquipment(units.length);
							break;
							case 3:
								collectConsumables(units.length);
							break;
							case 4:
								collectPotions();
							break;
							case 5:
								collectMiscItems();
							break;
							case 6:
								collectByCategory(0);
							break;
							case 7:
								collectArmor();
							break;
						}

					scrollPos = 0;
					scrollOffset = 0;
					if(!displayList.isEmpty()) {
						selectedItem = (Equipment)displayList.elementAt(0);
						setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
					} else {
						selectedItem = null;
					}
				} else {
						handleVerticalKey(resolvedKey);
				}
			}
			break;
			case -5:
			case -6: {
				if(!menuOpen) {
					menuOpen = true;
				}
				else {
					if(selectedItem != null) {
						// Only kinds 8, 10 and 11 proceed to state 18. Other kinds are ignored.
						switch (selectedItem.kind) {
							case 8:
							case 10:
							case 11:
								tileItem = selectedItem;
								lastCursor = 0;
								cursor = 0;
								changeState(state, 18);
								break;
						}
					}
				}
			}
			break;
			case -7: {
				if(menuOpen) {
					menuOpen = false;
				} else {
					selectedItem = null;
					changeState(state, 0);
				}
			}
			break;
			default: {

			}
		}
	}

	/**
	 * Keys -5, -6 and -7 all return to state 15. selectedItem must be non-null here.
	 */
	private void handleConfirmKey(int keyCode) {
		switch (keyCode) {
			case -5:
			case -6:
			case -7: {
				setLayout(spriteFrames[5][selectedItem.iconId], 160 - 12, 48 - 16, 0);
				changeState(state, 15);
			}
			break;
			default: {

			}
		}
	}

}
