/**
 * Touch handling for each screen. A tap is matched against fixed hotspots, and the key code that
 * hotspot stands for is passed to that screen's key handler, so taps and keys share the same
 * handling.
 */
public class GameScreen extends GameCanvas {

    public EventDef[] events;

    /**
     * -1 means no event is selected. Anything indexing events with it must run only after it has
     * been set.
     */
    public static short currentEvent = -1;
    public short[] primaryIds;
    public short[] secondaryIds;

    public static byte difficulty;
    public static byte fadeType;
    public static byte pageIndex2;
    public static byte optionIndex;
    public static byte cursor;
    public static byte channel;
    public static byte temp2;
    public static byte modeFlag;
    public static byte cursorRow;
    // key codes of the left and right soft keys
    int cancelCode = -6;
    int backCode = -7;

    private void handleDetailInput(int x, int y) {
        if (menuOpen) {
            int j = hitTestGrid(x, y, 100, 174, 160, 16 * rowsVisible, rowsVisible, true);
            // The item count comes from the party member at the cursor, so the list length changes
            // with cursor. The portrait below is redrawn on every tap, not only when the row
            // changes.
            moveCursor(rowsVisible, j, (int) this.units[this.partyOrder[cursor]].entryCount, this.scrollPos,
                    true);
            drawImage(spriteFrames[3][this.units[this.partyOrder[cursor]].entries[this.scrollPos][0]], 148, 32, 0);
            // The arrow hotspots to the left and right send -3 and -4, the same codes the other
            // screens use for left and right.
            if (isInside(x, y, 94, 106, 12, 17)) {
                handleDrawKey(-3);
            }
            if (isInside(x, y, 179, 106, 12, 17)) {
                handleDrawKey(-4);
            }
        } else {
            int l = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (l >= 0) {
                // Tapping a different cell selects it and redraws. Tapping the cell that is
                // already selected confirms it as key -6, so confirming takes two taps.
                if (difficulty != l) {
                    // shift the offset by the same step and keep it within 0..6
                    fadeType += l - difficulty;
                    if (fadeType >= 0) {
                        fadeType %= 7;
                    } else {
                        fadeType += 7;
                    }
                    difficulty = (byte) l;
                    showCurrentScreen();
                } else {
                    handleDrawKey(-6);
                }
            }
            if (isInside(x, y, 98, 79, 25, 21)) {
                handleDrawKey(-3);
            }
            if (isInside(x, y, 237, 79, 25, 21)) {
                handleDrawKey(-4);
            }
        }
        // The two bottom corners act as the soft keys. The left one sends cancelCode and the right
        // one sends backCode.
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleDrawKey(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleDrawKey(this.backCode);
        }
    }

    private void handleSubPanelInput(int x, int y) {
        if (isInside(x, y, 146, 101, 67, 29)) {
            handleColumnKey(-6);
        }
        if (isInside(x, y, 122, 106, 25, 21)) {
            handleColumnKey(-3);
        }
        if (isInside(x, y, 212, 106, 25, 21)) {
            handleColumnKey(-4);
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleColumnKey(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleColumnKey(this.backCode);
        }
    }

    /**
     * The coordinates are ignored, so a tap anywhere acts as key -6. The other onCancel methods
     * follow the same rule.
     */
    private void onCancelHint(int x, int y) {
        handleHintKey(-6);
    }

    private void onCancelUndo(int x, int y) {
        handleUndoKey(-6);
    }

    private void onCancelRedo(int x, int y) {
        handleRedoKey(-6);
    }

    private void handleTypeSelector(int x, int y) {
        int j = hitTestGrid(x, y, 96, 102, 63, 18, 3, false);
        if (j >= 0 && this.highlight != j) {
            this.highlight = (byte) j;
            switch (this.highlight) {
                case 0:
                    collectSlotItems(units.length + 2);
                    break;
                case 1:
                    collectEquipment(units.length + 2);
                    break;
                case 2:
                    collectAccessories(units.length + 2);
                    break;
                case 3:
                    collectConsumables(units.length + 2);
                    break;
            }
            // The list was just rebuilt, so an old scroll position could point past its end. Both
            // positions restart at the top.
            this.scrollPos = 0;
            this.scrollOffset = 0;
            // An empty list leaves selectedItem null. The null check below then skips moveCursor
            // and elementAt, so an empty list is never indexed.
            if (!this.displayList.isEmpty()) {
                this.selectedItem = (Equipment) this.displayList.elementAt(0);
                drawImage(this.spriteFrames[5][this.selectedItem.iconIndex], 148, 32, 0);
            } else {
                this.selectedItem = null;
            }
        }
        // The list area is 16 px per visible row, so the grid height grows with rowsVisible.
        int k = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            // The old position is kept so the item icon is redrawn only when the cursor actually
            // moved onto another row.
            previousScrollPos = this.scrollPos;
            moveCursor(rowsVisible, k, this.displayList.size(), this.scrollPos,
                    true);
            // Only a hit on a row (k >= 0) refreshes the selection. Taps elsewhere leave
            // selectedItem as it is.
            if (k >= 0 && previousScrollPos != this.scrollPos) {
                this.selectedItem = (Equipment) this.displayList.elementAt(this.scrollPos);
                drawImage(this.spriteFrames[5][this.selectedItem.iconIndex], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleTypeSelectorKey(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleTypeSelectorKey(this.backCode);
        }
        // The button under the list sends key code 51 to the same handler that gets the soft keys.
        if (isInside(x, y, 144, 213, 71, 13)) {
            handleTypeSelectorKey(51);
        }
    }

    private void onCancelTableEnd(int x, int y) {
        handleTableEnd(-6);
    }

    private void handleListPanelInput(int x, int y) {
        int j = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            previousScrollPos = this.scrollPos;
            moveCursor(rowsVisible, j, this.displayList.size(), this.scrollPos,
                    true);
            if (j >= 0 && previousScrollPos != this.scrollPos) {
                this.selectedItem = (Equipment) this.displayList.elementAt(this.scrollPos);
                drawImage(this.spriteFrames[5][this.selectedItem.iconIndex], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleListKey(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleListKey(this.backCode);
        }
        if (isInside(x, y, 144, 213, 71, 13)) {
            handleListKey(51);
        }
    }

    private void onCancelPileEnd(int x, int y) {
        handlePileEnd(-6);
    }

    private void onCancelFoundation(int x, int y) {
        handleFoundationKey(-6);
    }

    private void onCancelWaste(int x, int y) {
        handleWasteKey(-6);
    }

    private void handleSideArrows(int x, int y) {
        // These boxes sit on the left edge and at x 346..360 on the right, not in the bottom
        // corners, yet they still send the two soft-key codes.
        if (isInside(x, y, 0, 173, 14, 14)) {
            handleDropKey(this.cancelCode);
        }
        if (isInside(x, y, 346, 173, 14, 14)) {
            handleDropKey(this.backCode);
        }
    }

    private void onCancelSettings(int x, int y) {
        handleSettingsKey(-6);
    }

    private void handleTypeSelector2(int x, int y) {
        int j = hitTestGrid(x, y, 96, 102, 63, 18, 3, false);
        if (j >= 0 && this.highlight != j) {
            // Same rebuild as handleTypeSelector, except the collectors get units.length + 3.
            this.highlight = (byte) j;
            switch (this.highlight) {
                case 0:
                    collectSlotItems(units.length + 3);
                    break;
                case 1:
                    collectEquipment(units.length + 3);
                    break;
                case 2:
                    collectAccessories(units.length + 3);
                    break;
                case 3:
                    collectConsumables(units.length + 3);
                    break;
            }
            this.scrollPos = 0;
            this.scrollOffset = 0;
            if (!this.displayList.isEmpty()) {
                this.selectedItem = (Equipment) this.displayList.elementAt(0);
                drawImage(this.spriteFrames[5][this.selectedItem.iconIndex], 148, 32, 0);
            } else {
                this.selectedItem = null;
            }
        }
        int k = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            previousScrollPos = this.scrollPos;
            moveCursor(rowsVisible, k, this.displayList.size(), this.scrollPos,
                    true);
            if (k >= 0 && previousScrollPos != this.scrollPos) {
                this.selectedItem = (Equipment) this.displayList.elementAt(this.scrollPos);
                drawImage(this.spriteFrames[5][this.selectedItem.iconIndex], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleStockKey(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleStockKey(this.backCode);
        }
        if (isInside(x, y, 144, 213, 71, 13)) {
            handleStockKey(51);
        }
    }

    private void onCancelStockEnd(int x, int y) {
        handleStockEnd(-6);
    }

    private void handleSideArrowsB(int x, int y) {
        if (isInside(x, y, 0, 173, 14, 14)) {
            handleTransferKey(this.cancelCode);
        }
        if (isInside(x, y, 346, 173, 14, 14)) {
            handleTransferKey(this.backCode);
        }
    }

    private void onCancelReturn(int x, int y) {
        handleReturnKey(-6);
    }

    private void handleTabInput(int x, int y) {
        if (menuOpen) {
            if (isInside(x, y, 122, 106, 25, 21)) {
                handleCardKey(-3);
            }
            if (isInside(x, y, 212, 106, 25, 21)) {
                handleCardKey(-4);
            }
        } else {
            int k = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (k >= 0) {
                // Same two-tap rule and the same wrap into 0..6 as in handleDetailInput.
                if (difficulty != k) {
                    fadeType += k - difficulty;
                    if (fadeType >= 0) {
                        fadeType %= 7;
                    } else {
                        fadeType += 7;
                    }
                    difficulty = (byte) k;
                    showCurrentScreen();
                } else {
                    handleCardKey(-6);
                }
            }
            if (isInside(x, y, 98, 79, 25, 21)) {
                handleCardKey(-3);
            }
            if (isInside(x, y, 237, 79, 25, 21)) {
                handleCardKey(-4);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleCardKey(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleCardKey(this.backCode);
        }
    }

    private void handleGridInput(int x, int y) {
        if (menuOpen) {
            int j = hitTestGrid(x, y, 96, 169, 89, 96, 4, true);
            // Same two-tap rule as the difficulty row: a first tap on a cell selects it and a
            // second tap confirms.
            if (j >= 0) {
                if (channel != j) {
                    channel = (byte) j;
                } else {
                    keyTrackMenu(-6);
                }
            }
            if (isInside(x, y, 94, 106, 12, 17)) {
                keyTrackMenu(-3);
            }
            if (isInside(x, y, 179, 106, 12, 17)) {
                keyTrackMenu(-4);
            }
        } else {
            int l = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (l >= 0) {
                if (difficulty != l) {
                    fadeType += l - difficulty;
                    if (fadeType >= 0) {
                        fadeType %= 7;
                    } else {
                        fadeType += 7;
                    }
                    difficulty = (byte) l;
                    showCurrentScreen();
                } else {
                    keyTrackMenu(-6);
                }
            }
            if (isInside(x, y, 98, 79, 25, 21)) {
                keyTrackMenu(-3);
            }
            if (isInside(x, y, 237, 79, 25, 21)) {
                keyTrackMenu(-4);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyTrackMenu(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyTrackMenu(this.backCode);
        }
    }

    private void onCancelReturnToMenu(int x, int y) {
        keyReturnToMenu(-6);
    }

    private void handleListInputB(int x, int y) {
        int j = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            previousScrollPos = this.scrollPos;
            moveCursor(rowsVisible, j, this.displayList.size(), this.scrollPos,
                    true);
            if (j >= 0 && previousScrollPos != this.scrollPos) {
                this.selectedItem = (Equipment) this.displayList.elementAt(this.scrollPos);
                drawImage(this.spriteFrames[5][this.selectedItem.iconIndex], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyItemList(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyItemList(this.backCode);
        }
        if (isInside(x, y, 144, 213, 71, 13)) {
            keyItemList(51);
        }
    }

    private void onCancelConfirmItem(int x, int y) {
        keyConfirmItem(-6);
    }

    private void handleModeInput(int x, int y) {
        if (menuOpen) {
            int k = hitTestGrid(x, y, 100, 126, 160, 16 * rowsVisible, rowsVisible, true);
            if (k >= 0) {
                previousScrollPos = this.scrollPos;
                // Each list is used only when it is non-empty, so an empty id array is never
                // indexed. scrollPos is shared by both lists.
                if (cursorRow == 0 && this.primaryIds.length > 0) {
                    moveCursor(rowsVisible, k, this.primaryIds.length, this.scrollPos,
                            true);
                    if (previousScrollPos != this.scrollPos) {
                        drawImage(this.spriteFrames[18][this.primaryIds[this.scrollPos]],
                                148, 76, 0);
                    }
                } else if (cursorRow == 1 && this.secondaryIds.length > 0) {
                    moveCursor(rowsVisible, k, this.secondaryIds.length, this.scrollPos,
                            true);
                    if (previousScrollPos != this.scrollPos) {
                        drawImage(this.spriteFrames[18][this.secondaryIds[this.scrollPos]],
                                148, 76, 0);
                    }
                }
            }

            int l = hitTestGrid(x, y, 120, 100, 120, 20, 2, false);
            // Switching rows redraws the preview from the newly chosen list at the current
            // scrollPos. scrollPos is not reset here.
            if (l >= 0 && l != cursorRow) {
                cursorRow = (byte) l;
                if (cursorRow == 0 && this.primaryIds.length > 0) {
                    drawImage(this.spriteFrames[18][this.primaryIds[this.scrollPos]], 148, 76, 0);
                } else if (cursorRow == 1 && this.secondaryIds.length > 0) {
                    drawImage(this.spriteFrames[18][this.secondaryIds[this.scrollPos]], 148, 76, 0);
                }
            }
        } else {
            int j = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (j >= 0) {
                // Same two-tap rule and wrap into 0..6. Here the second tap goes to keyToggleList.
                if (difficulty != j) {
                    fadeType += j - difficulty;
                    if (fadeType >= 0) {
                        fadeType %= 7;
                    } else {
                        fadeType += 7;
                    }
                    difficulty = (byte) j;
                    showCurrentScreen();
                } else {
                    keyToggleList(-6);
                }
            }
            if (isInside(x, y, 98, 79, 25, 21)) {
                keyToggleList(-3);
            }
            if (isInside(x, y, 237, 79, 25, 21)) {
                keyToggleList(-4);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyToggleList(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyToggleList(this.backCode);
        }
    }

    private void handleSortInput(int x, int y) {
        int j = hitTestGrid(x, y, 106, 103, 148, 152, 4, true);
        if (j >= 0) {
            // A first tap on a cell selects that page and a second tap confirms it as -6.
            if (pageIndex2 != j) {
                pageIndex2 = (byte) j;
            } else {
                keyPageSelect(-6);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyPageSelect(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyPageSelect(this.backCode);
        }
    }

    private void handleFilterInput(int x, int y) {
        int k = hitTestGrid(x, y, 106, 147, 148, 80, 2, true);
        if (k >= 0) {
            // The two option rows are 40 px each. Tapping the current option again confirms it.
            if (optionIndex != k) {
                optionIndex = (byte) k;
            } else {
                keyToggleOption(-6);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyToggleOption(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyToggleOption(this.backCode);
        }
    }

    private void handleAdjustInput(int x, int y) {
        // Small 9 x 11 arrows on either side of the value step it with -3 and -4.
        if (isInside(x, y, 130, 96, 9, 11)) {
            keyStepOption(-3);
        }
        if (isInside(x, y, 220, 96, 9, 11)) {
            keyStepOption(-4);
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyStepOption(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyStepOption(this.backCode);
        }
    }

    private void handleGroupPreview(int x, int y) {
        // Rows here are 32 px each. currentEvent must already be a valid index into events,
        // because its initial -1 would fail here.
        int j = hitTestGrid(x, y, 103, 130, 156, 32 * rowsVisible, rowsVisible, true);
        moveCursor(rowsVisible, j, this.events[currentEvent].lines.length, this.scrollPos,
                true);
    }

    private void handleMenuButtons(int x, int y) {
        // The hotspots sit left, right, above and below a centre, sending -3, -4, -1 and -2 in
        // that order. Only these four set skipNextClick; the two soft-key corners below do not.
        if (isInside(x, y, 96, 183, 23, 21)) {
            exitToMainMenu(-3);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 241, 183, 23, 21)) {
            exitToMainMenu(-4);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 170, 118, 21, 23)) {
            exitToMainMenu(-1);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 170, 245, 21, 23)) {
            exitToMainMenu(-2);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            exitToMainMenu(this.cancelCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            exitToMainMenu(this.backCode);
        }
    }

    private void onCancelCloseDialog(int x, int y) {
        keyCloseDialog(-6);
    }

    private void handleFooterInput(int x, int y) {
        // The boxes span x 0..65 and 295..360 and reach y 360, so they fill the bottom corners of
        // a 360 px square area.
        if (isInside(x, y, 0, 333, 65, 27)) {
            keyOpenDetails(this.cancelCode);
        }
        if (isInside(x, y, 295, 333, 65, 27)) {
            keyOpenDetails(this.backCode);
        }
    }
}
