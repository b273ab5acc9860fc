import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen {

    /**
     * Also used as the step counter for states 9 and 10.
     */
    public byte moveDir;
    public Panel[] panels;
    public Vector activeEvents = new Vector();
    public Vector hotspots = new Vector();
    public int selectedIndex = -1;
    /**
     * slots and dirtyFlags are both sized from GameConstants.sizes[7]. dirtyFlags holds one bit
     * per slot, 31 per int, rounded up: 62 slots take 2 ints and 63 take 3.
     */
    public static Entity[] slots = new Entity[GameConstants.sizes[7]];
    // 31 flags per int, one flag per slot
    public static int[] dirtyFlags = new int[GameConstants.sizes[7] / 31 + (GameConstants.sizes[7] % 31 == 0 ? 0 : 1)];
    public static short currentEvent = -1;
    boolean redrawNeeded;
    public byte npcIndex;
    public byte pendingAction = -1;
    public short[] primaryIds;
    public short[] secondaryIds;
    public Command[] commands;
    public byte[] eventData;
    public static short baseLine;
    public static boolean useTransform;
    public static byte tileW;
    public static boolean parentLine;
    public Menu animState = new Menu();
    public Vector effectsFirst = new Vector();
    public Vector effectsSecond = new Vector();
    public boolean hasBorder;
    public boolean reversed;
    public short transitionStep;
    public byte mode2;
    public Image background;
    public Graphics graphics2;
    public int scrollX2;
    public int scrollY;
    public int clipLeft;
    public int clipHeight;
    public int clipTop;
    public int clipBottom;
    public int anchorX;
    public int anchorY;
    public int anchorX2;
    public int anchorY2;
    public Vector listItems = new Vector();
    public Vector listLabels = new Vector();
    public static Actor activeMenu;
    public static Game gameState;
    public static byte dragOffsetX;
    public static byte cursorX;
    public static byte categoryIndex;
    public static int counter;
    public static byte fadeType;
    public static byte panelMode;
    public static byte pageIndex2;
    public static byte optionIndex;
    public static byte cursor;
    public static byte lastCursor;
    public static byte listOffset;
    public static byte lastDirection;
    public static byte channel;
    public static Camera currentEntry;
    public static byte dialogStep;
    public static byte menuDelay;
    public static byte cursorRow;
    public static int[] drawOrder;
    private boolean exiting;
    public static int[] layerOrder;
    int cancelCode = -6;
    int backCode = -7;

    /**
     * gameState is static, so each new GameScreen replaces the Game that every user of
     * GameScreen.gameState sees.
     */
    public GameScreen() {
        gameState = new Game(this);
        pendingState = 0;
    }

    /**
     * Only state 0 reacts to a key release.
     */
    public void releaseKey(int keyCode) {
        switch (currentState) {
            case 0:
                handleShortcutKey(keyCode);
                break;
            default:
                break;
        }
    }

    public void handleKey(int keyCode) {
        switch (currentState) {
            case 0:
                handleMenuKey(keyCode);
                break;
            case 2:
                keyScrollList(keyCode);
                break;
            case 5:
                advanceScrollCursor(keyCode);
                break;
            case 7:
                handleOptionsKey(keyCode);
                break;
            case 8:
                handleStageSelectKey(keyCode);
                break;
            case 11:
                handleCardKey(keyCode);
                break;
            case 12:
                keyTrackMenu(keyCode);
                break;
            case 13:
                keyReturnToMenu(keyCode);
                break;
            case 14:
                keyItemList(keyCode);
                break;
            case 15:
                handleItemKey(keyCode);
                break;
            case 18:
                handleStackKey(keyCode);
                break;
            case 19:
                handleDealKey(keyCode);
                break;
            case 20:
                handleResetKey(keyCode);
                break;
            case 21:
                handleQuitKey(keyCode);
                break;
            case 22:
                rebuildItemList(keyCode);
                break;
            case 23:
                handleListMenuKey(keyCode);
                break;
            case 24:
                keyCategoryList(keyCode);
                break;
            case 25:
                keyShopCategory(keyCode);
                break;
            case 26:
                keyBuyQuantity(keyCode);
                break;
            case 27:
                keyTradeQuantity(keyCode);
                break;
            case 28:
                keyCloseNotice(keyCode);
                break;
            case 29:
                keyCloseDialog(keyCode);
                break;
            case 30:
                keyCloseInfo(keyCode);
                break;
            case 31:
                handleDrawKey(keyCode);
                break;
            case 32:
                handleColumnKey(keyCode);
                break;
            case 33:
                handleRedoKey(keyCode);
                break;
            case 34:
                handleHintKey(keyCode);
                break;
            case 35:
                handleUndoKey(keyCode);
                break;
            case 36:
                handleTableKey(keyCode);
                break;
            case 38:
                handlePileKey(keyCode);
                break;
            case 39:
                handleWasteKey(keyCode);
                break;
            case 40:
                handleFoundationKey(keyCode);
                break;
            case 41:
                handleDropKey(keyCode);
                break;
            case 43:
                handleFlipKey(keyCode);
                break;
            case 44:
                handleStockKey(keyCode);
                break;
            case 46:
                handleTransferKey(keyCode);
                break;
            case 48:
                handleReturnKey(keyCode);
                break;
            case 49:
                keyToggleList(keyCode);
                break;
            case 50:
                keyScrollView(keyCode);
                break;
            case 51:
                keyPageSelect(keyCode);
                break;
            case 52:
                keyToggleOption(keyCode);
                break;
            case 53:
                keyStepOption(keyCode);
                break;
            case 54:
                exitToMainMenu(keyCode);
                break;
            case 55:
                handleSelectKey(keyCode);
                break;
            case 56:
                advanceNavigator(keyCode);
                break;
            case 66:
                handleConfirmKey(keyCode);
                break;
            case 67:
                keyConfirmItem(keyCode);
                break;
            case 68:
                keyCloseSelection(keyCode);
                break;
            case 69:
                keyCloseShop(keyCode);
                break;
            case 70:
                handleTableEnd(keyCode);
                break;
            case 71:
                handlePileEnd(keyCode);
                break;
            case 72:
                handleStockEnd(keyCode);
                break;
            case 73:
                handleWorldSelectKey(keyCode);
                break;
            case 74:
                keyOpenDetails(keyCode);
                break;
            default:
                // A key in a state without a handler clears soundOn, so onShow skips drawScene
                // until onHide sets the flag again.
                soundOn = false;
                break;
        }
    }

    /**
     * drawScene runs first, and only when soundOn is set, which it then clears. The state's own
     * panel is drawn over the scene after that.
     */
    public void onShow() {
        if (soundOn) {
            drawScene();
            soundOn = false;
        }
        switch (currentState) {
            case 0:
                drawCornerIcons();
                break;
            case 2:
                drawItemPanel(92, 120, 176, 120);
                break;
            case 5:
                drawBottomBar();
                break;
            case 6:
            case 59:
            case 61:
                drawFlash();
                break;
            case 7:
            case 8:
                drawPartyScreen(92, 78, menuOpen);
                break;
            case 9:
                drawPartyScreen(92, 78, menuOpen);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 10:
                drawPartyScreen(92, 78, menuOpen);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 11:
                drawUnitDetail(92, 78, cursor, 0, menuOpen);
                break;
            case 12:
                drawPlayerScreen(92, 78, menuOpen);
                break;
            case 13:
                drawPlayerScreen(92, 78, menuOpen);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 14:
                drawCaptionPanel(92, 78, true);
                break;
            case 15:
                drawMainPanel(92, 78);
                break;
            case 18:
                drawUnitDetail(92, 78, cursor, 1, true);
                break;
            case 19:
            case 20:
            case 21:
                drawUnitDetail(92, 78, cursor, 1, true);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 22:
                drawLabelPanel(92, 78);
                break;
            case 23:
                drawInfoPanel(92, 78);
                break;
            case 24:
            case 25:
                drawMainPanel(92, 78);
                break;
            case 26:
            case 27:
                drawMainPanel(92, 78);
                drawBackdrop(0, 160, 360, 40);
                break;
            case 28:
            case 29:
            case 30:
                drawMainPanel(92, 78);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 31:
                // In states 31 and 34, cursor must be a valid index into partyOrder.
                drawCharacterScreen(units[partyOrder[cursor]], 92, 78, menuOpen);
                break;
            case 32:
                drawUnitDetail(92, 78, listOffset, 1, true);
                break;
            case 33:
            case 35:
                drawUnitDetail(92, 78, listOffset, 1, true);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 34:
                drawCharacterScreen(units[partyOrder[cursor]], 92, 78, menuOpen);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 36:
            case 38:
            case 44:
                drawListPanel(92, 78);
                break;
            case 39:
            case 40:
            case 41:
            case 43:
            case 46:
            case 48:
                drawListPanel(92, 78);
                drawHint(spriteFrames[6][pageIndex]);
                break;
            case 49:
                drawSettings(92, 78, menuOpen);
                break;
            case 50:
                drawScrollingPanel(92, 78, background, graphics2, 160, 140, scrollX2, scrollY, clipLeft, clipHeight, clipTop, clipBottom, anchorX, anchorY, anchorX2, anchorY2, listItems, listLabels);
                break;
            case 51:
                drawGridPanel(92, 78);
                break;
            case 52:
                drawFooter(92, 78, optionIndex);
                break;
            case 53:
                drawGaugePanel(92, 78, optionIndex);
                break;
            case 54:
                if (!exiting) {
                    drawIntro();
                } else {
                    fillColoredRect(0, 0, 0, 360, 360, 0);
                    // The text is drawn at x = 180, half of the 360-wide area filled just above.
                    textRenderer.drawString(spriteFrames[6][22], 180, 174, 2, -1, 0, 0xFFFFFF, true);
                }
                break;
            case 55:
                drawIconRow(midlet.missionManager.animState.iconIds[midlet.missionManager.animState.selectedRow]);
                break;
            case 56:
                drawLevelIntro();
                break;
            case 57:
                drawScrollingHeader();
                break;
            case 58:
            case 60:
            case 62:
            case 63:
                drawBlackout();
                break;
            case 64:
                drawPartyScreen(92, 78, menuOpen);
                drawFlash();
                break;
            case 65:
                drawGridPanel(92, 78);
                drawFlash();
                break;
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                drawSelectedItem(92, 78, (Object) selectedItem);
                break;
            case 73:
                drawMenuPanel(92, 78, menuOpen);
                break;
            case 74:
                fillColoredRect(0, 0, 0, 360, 360, 0);
                // y = (360 - fontHeight) / 2 centres one line vertically, for example 172 for a
                // 16-pixel font.
                drawText("\u662f\u5426\u56de\u4e3b\u83dc\u5355", 0xFFFFFF, GameConstants.Music, 180, (360 - GameConstants.fontHeight) / 2, 17);
                drawNumberBadge(0, 347, 0);
                drawNumberBadge(342, 347, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Steps the current state once. Most cases set soundOn so that the next onShow draws the full
     * scene first. Every counter is reset to 0 when it expires. So blinkTick > 5 ends on the 6th
     * step, moveDir > 21 on the 22nd, and frameCount >= 41 on the 41st.
     */
    public void onHide() {
        switch (this.currentState) {
            case 0:
                soundOn = true;
                activateReadyUnits();
                units[selectedUnit].update();
                if (activeMenu != null) {
                    // The cast requires the selected unit to be a Camera. Once it is in mode 1
                    // with actionState 2, the target slot's event runs if it has one (index >= 0).
                    // Otherwise a pointer release is replayed at the slot's position.
                    if (((Camera) units[selectedUnit]).mode == 1 && units[selectedUnit].actionState == 2) {
                        if (slots[activeMenu.targetIndex].getEventIndex() >= 0) {
                            trigger(slots[activeMenu.targetIndex].getEventIndex());
                        } else {
                            onPointerRelease(slots[activeMenu.targetIndex].getPosX(), slots[activeMenu.targetIndex].getPosY());
                        }
                    }
                    units[selectedUnit].setDirection((byte) 0, true);
                } else if (((Camera) units[selectedUnit]).mode == 1) {
                    if (units[selectedUnit].isFinished()) {
                        units[selectedUnit].finishMove();
                    } else {
                        units[selectedUnit].advance();
                    }
                }
                break;
            case 1:
                soundOn = true;
                update(currentEvent);
                break;
            case 3:
                soundOn = true;
                updateState();
                break;
            case 5:
            case 55:
                soundOn = true;
                break;
            case 6:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // After 6 steps the title screen is opened in state 0.
                    midlet.menuScreen.openScreen(this, midlet.titleScreen, (byte) 0);
                }
                break;
            case 9:
                soundOn = true;
                // moveDir is reused here as a step counter. After 22 steps the slot is saved, and
                // state 10 shows hint 7 for another 22 steps before returning to state 7.
                if (++moveDir > 21) {
                    moveDir = 0;
                    saveSlot(selectedSlot);
                    pageIndex = 7;
                    changeState(this.currentState, (byte) 10);
                }
                break;
            case 10:
                soundOn = true;
                if (++moveDir > 21) {
                    moveDir = 0;
                    changeState(this.currentState, (byte) 7);
                }
                break;
            case 13:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 12);
                }
                break;
            case 19:
            case 20:
            case 21:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 18);
                }
                break;
            case 28:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 24);
                }
                break;
            case 29:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 24);
                }
                break;
            case 30:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 25);
                }
                break;
            case 33:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 32);
                }
                break;
            case 34:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 31);
                }
                break;
            case 35:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 32);
                }
                break;
            case 39:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 38);
                }
                break;
            case 40:
                soundOn = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.currentState, (byte) 38);
                }
                break;
            case 43:
                soundOn = true;
                if (++frameCount >= 41) {
                    scrollPos = 0;
                    scrollOffset = 0;
                    // encounter must be non-null on entry, because its category is read before
                    // encounter is replaced. Categories 0 to 2, 3 to 4, 5 to 6 and 7 pick the
                    // collector and set highlight to 0, 1, 2 or 3. Any other category leaves
                    // displayList and highlight as they were.
                    switch (encounter.category) {
                        case 0:
                        case 1:
                        case 2:
                            collectSlotItems(units.length + 2);
                            highlight = 0;
                            break;
                        case 3:
                        case 4:
                            collectEquipment(units.length + 2);
                            highlight = 1;
                            break;
                        case 5:
                        case 6:
                            collectAccessories(units.length + 2);
                            highlight = 2;
                            break;
                        case 7:
                            collectConsumables(units.length + 2);
                            highlight = 3;
                            break;
                        default:
                            break;
                    }
                    // An empty list leaves both encounter and selectedItem null, so the list state
                    // reached next must cope with having no selection.
                    if (!displayList.isEmpty()) {
                        encounter = selectedItem = (Equipment) displayList.elementAt(0);
                        setLayout(spriteFrames[5][selectedItem.iconId], 148, 32, 0);
                    } else {
                        encounter = selectedItem = null;
                    }
                    frameCount = 0;
                    changeState(this.currentState, (byte) 36);
                }
                break;
            case 48:
                soundOn = true;
                if (++frameCount >= 41) {
                    menuDelay = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    // Works like state 43, except that the collectors get units.length + 3 instead
                    // of + 2, menuDelay is also reset, and the next state is 44.
                    switch (encounter.category) {
                        case 0:
                        case 1:
                        case 2:
                            collectSlotItems(units.length + 3);
                            highlight = 0;
                            break;
                        case 3:
                        case 4:
                            collectEquipment(units.length + 3);
                            highlight = 1;
                            break;
                        case 5:
                        case 6:
                            collectAccessories(units.length + 3);
                            highlight = 2;
                            break;
                        case 7:
                            collectConsumables(units.length + 3);
                            highlight = 3;
                            break;
                        default:
                            break;
                    }
                    if (!displayList.isEmpty()) {
                        encounter = selectedItem = (Equipment) displayList.elementAt(0);
                        setLayout(spriteFrames[5][selectedItem.iconId], 148, 32, 0);
                    } else {
                        encounter = selectedItem = null;
                    }
                    frameCount = 0;
                    changeState(this.currentState, (byte) 44);
                }
                break;
            case 54:
                // Sets exiting once frameCount passes spriteFrames[17].length * 12 + 100, for
                // example 160 for 5 frames. This case neither advances frameCount nor sets
                // soundOn.
                if (frameCount > spriteFrames[17].length * 12 + 100) {
                    exiting = true;
                }
                break;
            case 57:
                soundOn = true;
                // mode2 ramps between 0 and 10. When reversed, it counts up and sets hasBorder on
                // reaching 10. Otherwise hasBorder is cleared at once and mode2 counts down to 0.
                // Both directions end in state 3.
                if (reversed) {
                    if (mode2 < 10) {
                        mode2++;
                    } else {
                        hasBorder = true;
                        changeState(this.currentState, (byte) 3);
                    }
                } else {
                    hasBorder = false;
                    if (mode2 > 0) {
                        mode2--;
                    } else {
                        changeState(this.currentState, (byte) 3);
                    }
                }
                break;
            case 58:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    changeState(this.currentState, (byte) 3);
                }
                break;
            case 59:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    changeState(this.currentState, (byte) 56);
                }
                break;
            case 60:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // Whether commands is set decides the next state: 3 when it is set, 0 when it
                    // is null.
                    if (commands != null) {
                        changeState(this.currentState, (byte) 3);
                    } else {
                        changeState(this.currentState, (byte) 0);
                    }
                }
                break;
            case 61:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // Requires commands to be non-null and baseLine to be a valid index. The
                    // pointer press is sent before the unit is moved to the command's position and
                    // its actionState reset. A repeating command opens the mission manager in
                    // state 60, any other in state 3.
                    onPointerPress(commands[baseLine].targetX, commands[baseLine].targetY);
                    units[selectedUnit].setPosition(commands[baseLine].posX, commands[baseLine].posY, commands[baseLine].facing);
                    units[selectedUnit].actionState = -1;
                    if (commands[baseLine].repeat) {
                        midlet.menuScreen.openScreen(this, midlet.missionManager, (byte) 60);
                    } else {
                        midlet.menuScreen.openScreen(this, midlet.missionManager, (byte) 3);
                    }
                }
                break;
            case 62:
                changeState(this.currentState, (byte) 0);
                break;
            case 63:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    changeState(this.currentState, (byte) 0);
                }
                break;
            case 64:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // The slot is loaded before the mission manager opens in state 63.
                    loadSlot(selectedSlot);
                    midlet.menuScreen.openScreen(this, midlet.missionManager, (byte) 63);
                }
                break;
            case 65:
                soundOn = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // Parking the current scene in previousScene hands its sprites to tick, which
                    // releases them and then clears the reference.
                    gameState.previousScene = gameState.currentScene;
                    midlet.missionManager.refreshView();
                    midlet.missionManager.reset();
                    midlet.menuScreen.openScreen(this, midlet.gameScreen, (byte) 12);
                }
                break;
            default:
                break;
        }
    }

    public void setMidlet(GameScreenCanvas midlet) {
        // midlet is static, so this sets it for every GameScreen at once.
        GameScreen.midlet = midlet;
    }

    /**
     * Releases what the play scene holds: every unit's resource, the sprites of the scene parked
     * in previousScene, resources 399 and 397, and the listed ui images. System.gc() comes last so
     * that everything released can be collected.
     */
    public void tick() {
        for (int i = 0; i < units.length; i++) {
            GameEngine.resourceLoader.releaseResource(units[i].resourceId);
        }
        // The sprites have to be released before previousScene is cleared, because after that no
        // reference is left to read their resource ids from.
        if (gameState.previousScene != null) {
            for (int i = 0; i < gameState.previousScene.sprites.length; i++) {
                GameEngine.resourceLoader.releaseResource(gameState.previousScene.sprites[i].resourceId);
            }
            gameState.previousScene = null;
        }
        gameState.pendingScene = null;
        GameEngine.resourceLoader.releaseResource(399);
        int[] ids2 = {7, 9, 10, 11, 16, 20, 22};
        clearImages(uiImages, ids2);
        GameEngine.resourceLoader.releaseResource(397);
        System.gc();
    }

    /**
     * Only a switch into one of the listed states releases the previous state's images. A switch
     * into any other state keeps them loaded, such as the hint states 9, 10, 13, 19 to 21, 33 to
     * 35 and 39 to 48. onShow draws those states with the same panel as the state they came from,
     * plus a hint on top. enterState runs on every switch.
     */
    public void changeState2(byte lastState, byte currentState) {
        switch (currentState) {
            case 0:
            case 1:
            case 3:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 22:
            case 23:
            case 24:
            case 25:
            case 31:
            case 32:
            case 36:
            case 44:
            case 49:
            case 51:
            case 52:
            case 53:
            case 58:
            case 73:
                leaveState(lastState);
                break;
            default:
                break;
        }
        enterState(currentState);
    }

    /**
     * Each case releases exactly the ids that the same case in enterState loads. A list changed in
     * one method has to be changed in the other too. Otherwise images stay loaded after the state
     * is left, or are released while a state still draws them.
     */
    public void leaveState(byte state) {
        switch (state) {
            case 5:
                GameEngine.resourceLoader.releaseResource(animState.loadedImageId);
                animState.loadedImageId = -1;
                break;
            case 7:
            case 8: {
                int[] ids = {10, 11, 16, 20, 22};
                clearImages(uiImages, ids);
                break;
            }
            case 11: {
                int[] ids = {0, 1, 4, 5, 10, 11, 15, 16, 17};
                clearImages(uiImages, ids);
                break;
            }
            case 12: {
                int[] ids = {0, 1, 4, 5, 10, 11, 15, 16, 17};
                clearImages(uiImages, ids);
                GameEngine.resourceLoader.releaseResource(currentEntry.fileId);
                break;
            }
            case 14: {
                int[] ids = {4, 5, 10, 11, 14, 16, 23};
                clearImages(uiImages, ids);
                break;
            }
            case 15: {
                int[] ids = {4, 5, 10, 11, 14, 16, 19, 23};
                clearImages(uiImages, ids);
                break;
            }
            case 18: {
                int[] ids = {0, 1, 4, 5, 15, 16, 17};
                clearImages(uiImages, ids);
                break;
            }
            case 24:
            case 25: {
                int[] ids = {4, 5, 10, 11, 14, 16, 19, 23};
                clearImages(uiImages, ids);
                break;
            }
            case 31: {
                int[] ids = {0, 1, 4, 5, 10, 11, 14, 15, 16, 17};
                clearImages(uiImages, ids);
                break;
            }
            case 32: {
                int[] ids = {0, 1, 4, 5, 15, 16, 17};
                clearImages(uiImages, ids);
                break;
            }
            case 36:
            case 44: {
                int[] ids = {4, 5, 10, 11, 14, 16, 19, 23};
                clearImages(uiImages, ids);
                break;
            }
            case 49: {
                int[] ids = {10, 11};
                clearImages(uiImages, ids);
                break;
            }
            case 50:
                releaseMissionMap();
                break;
            case 56: {
                int[] ids = {commands[baseLine].resourceId};
                clearImages(digitImages, ids);
                break;
            }
            case 73: {
                int[] ids = {10, 11};
                clearImages(uiImages, ids);
                break;
            }
            default:
                break;
        }
    }

    public void enterState(byte state) {
        switch (state) {
            case 5:
                // The segment id is 301 plus the second entry of the selected text row, for
                // example 301 + 4 = 305.
                loadSegment((short) (301 + animState.textIds[animState.selectedRow][1]));
                allocateTextSlots(1);
                // The layout x is 346, or 236 (346 - 110) while animState still holds an image
                // that leaveState(5) has not released.
                setLayout(animState.iconIds[animState.selectedRow][animState.selectedCol], 346 - (animState.loadedImageId != -1 ? 110 : 0), 32, 0);
                break;
            case 7:
            case 8: {
                int[] ids = {10, 11, 16, 20, 22};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 11: {
                int[] ids = {0, 1, 4, 5, 10, 11, 15, 16, 17};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 12: {
                int[] ids = {0, 1, 4, 5, 10, 11, 15, 16, 17};
                loadImages(uiImages, ids, "n");
                // The file is loaded under its own fileId, which is the id leaveState(12)
                // releases. So currentEntry must be set before state 12 is entered and must not
                // change until that state is left.
                GameEngine.resourceLoader.loadResource("/s/" + currentEntry.fileId + ".otr", currentEntry.fileId);
                break;
            }
            case 14: {
                int[] ids = {4, 5, 10, 11, 14, 16, 23};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 15: {
                int[] ids = {4, 5, 10, 11, 14, 16, 19, 23};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 18: {
                int[] ids = {0, 1, 4, 5, 15, 16, 17};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 24:
            case 25: {
                int[] ids = {4, 5, 10, 11, 14, 16, 19, 23};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 31: {
                int[] ids = {0, 1, 4, 5, 10, 11, 14, 15, 16, 17};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 32: {
                int[] ids = {0, 1, 4, 5, 15, 16, 17};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 36:
            case 44: {
                int[] ids = {4, 5, 10, 11, 14, 16, 19, 23};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 49: {
                int[] ids = {10, 11};
                loadImages(uiImages, ids, "n");
                break;
            }
            case 50:
                initMissionMap();
                break;
            case 56: {
                // Entering state 56 needs commands to be non-null and baseLine to be in range, and
                // leaveState(56) needs the same.
                int[] ids = {commands[baseLine].resourceId};
                loadImages(digitImages, ids, "cg");
                break;
            }
            case 73: {
                int[] ids = {10, 11};
                loadImages(uiImages, ids, "n");
                break;
            }
            default:
                break;
        }
    }

}
