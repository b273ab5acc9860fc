/*
 * Runs the in-game screen as a state machine keyed on the byte state: handleKey, onPointerPress
 * and onPointerRelease send input to a handler for the current state, onShow draws the map scene
 * and then that state's panel, and onHide advances timed states and the free-play loop. Every
 * switch goes through changeState, after which onEvent releases the images of the state being left
 * and loads those of the state entered. Map events are activated, tested, stepped and finished
 * through activate, trigger, tryStart, update and finishEvent, with pendingAction as the step
 * counter. A chosen event loads a command script that readEvents parses and advanceSequence runs
 * group by group through executeCommand. The party, item, shop, skill, socket, save and option
 * menus share the static cursor, list and selection fields, so each handler must leave them as the
 * next state's handler expects.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏屏幕类 - 处理游戏过程中的场景、剧情、战斗等
/**
 * In-game screen: key handlers for the game's menu states and the visibility check for animations.
 * <p>
 * Touch handling for each screen. A tap is matched against fixed hotspots, and the key code that
 * hotspot stands for is passed to that screen's key handler, so taps and keys share the same
 * handling.
 */
public class GameScreen extends GameCanvas {

    /**
     * The step counter for states 9 and 10.
     */
    public byte saveStepCount;
    /**
     * Event table indexed by event id. Each entry supplies the conditions (flags), the choice
     * targets, the options, the extra slot changes, and the running, timer and interval counters
     * that the event methods below read and write.
     */
    public EventDef[] events;
    /**
     * Ids of activated events, boxed as Integer, kept in the order activate added them. trigger
     * tries them in that order. finishEvent searches from the end, so the most recently activated
     * event on a slot is the one that takes the slot over.
     */
    public Vector activeEvents = new Vector();
    /**
     * Area hotspots added by activate. Each is an int[6] of condition id, left, top, right, bottom
     * and event id, in pixels. finishEvent removes the entry at selectedIndex when it ends an
     * event.
     */
    public Vector hotspots = new Vector();
    /**
     * Index into hotspots of the area in use, or -1. While it is 0 or more, tryStart counts every
     * area condition as met. Both tryStart, on a failed start, and finishEvent put it back to -1.
     */
    public int selectedIndex = -1;
    /**
     * slots and dirtyFlags are both sized from GameConstants.tableShorts[7]. dirtyFlags holds one bit
     * per slot, 31 per int, rounded up: 62 slots take 2 ints and 63 take 3.
     */
    public static MissionSlot[] slots = new MissionSlot[GameConstants.tableShorts[7]];
    // 31 flags per int, one flag per slot
    public static int[] dirtyFlags = new int[GameConstants.tableShorts[7] / 31 + (GameConstants.tableShorts[7] % 31 == 0 ? 0 : 1)];
    /**
     * Id of the event that update is stepping, or -1 when none. tryStart sets it and update step 4
     * clears it. keyScrollList and handleScrollListInput index events with it, so it must hold a
     * valid id whenever states 1 and 2 are active.
     */
    public static short currentEvent = -1;
    /**
     * Holds the result of evaluateChoices in update. While it is true, finishEvent leaves the
     * event running, registered and holding its slot. update step 4 clears it, so it only covers
     * the event just finished.
     */
    boolean keepEventActive;
    /**
     * Row of the target taken by evaluateChoices. update step 3 reads targets[choiceIndex] to pick
     * the script to load, then sets it back to 0.
     */
    public byte choiceIndex;
    /**
     * Step of the running event: 0 starts it, 1 or 2 evaluates its choices, 3 loads the chosen
     * script, 4 finishes it, -1 means idle.
     * -1 is also the value reset() restores.
     */
    public byte pendingAction = -1;
    /**
     * Ids of active events in group 0 with active == 1. buildIdLists rebuilds it each time the
     * list panel (state 49) opens. keyToggleList and handleToggleListInput read it while cursorRow
     * is 0.
     */
    public short[] primaryIds;
    /**
     * Same as primaryIds for group 1, shown while cursorRow is 1.
     */
    public short[] secondaryIds;
    /**
     * Script parsed by readEvents and run by advanceSequence, or null when none is loaded.
     * refreshView clears it when a script ends. State 60 uses whether it is null to choose between
     * resuming the script (state 3) and free play (state 0).
     */
    public Command[] commands;
    /**
     * Raw bytes of one event script. openEventFile fills it and readEvents alone reads it,
     * clearing it in its finally block.
     */
    public byte[] eventData;
    // Index of the active command.
    public static short groupStart;
    /**
     * Set by advanceSequence once groupStart has passed the last command. updateState then closes
     * the script, and refreshView clears the flag for the next one.
     */
    public static boolean scriptFinished;
    /**
     * Number of commands in the running group, counting commands[groupStart] itself. load and
     * advanceSequence reset it to 1. Effects are tagged with groupStart + groupSize - 1, so it
     * also names the command an effect belongs to.
     */
    public static byte groupSize;
    /**
     * Set once advanceSequence has grown the group beyond one command. On the next call the whole
     * group is tested for completion instead of commands[groupStart] alone.
     */
    public static boolean groupChained;
    /**
     * Dialogue data for states 5, 55 and 56. loadMissionData fills pageLines and pageInfo, and the
     * dialogue key handlers move currentPage and currentLine through them. pendingSprite holds the
     * loaded portrait id, or -1.
     */
    public Menu animState = new Menu();
    // 特效事件列表
    public Vector effectsFirst = new Vector();
    /**
     * Effects from command type 25. Unlike effectsFirst, they are not depth sorted: drawScene
     * draws them after the map overlay with draw(true). advanceSequence releases the files of both
     * lists when a group finishes.
     */
    public Vector effectsSecond = new Vector();
    /**
     * While set, drawScene draws bars of height rotationStep at the top and bottom of the screen.
     * Command 28 sets it directly, or the state 57 ramp sets it on reaching 10.
     */
    public boolean hasBorder;
    public boolean reversed;
    /**
     * Bar height in pixels, computed as 360 / divisor by command 28. For example, a divisor of 8
     * gives 45.
     */
    public short rotationStep;
    /**
     * Ramp counter for state 57. It runs from 0 up to 10 when reversed is set, and from 11 down to
     * 0 otherwise.
     */
    public byte borderStep;
    /**
     * Off-screen 160 by 140 image for the map view (state 50). initMissionMap creates it and
     * releaseMissionMap drops it, together with backgroundGraphics.
     */
    public Image background;
    public Graphics backgroundGraphics;
    /**
     * Map view scroll in pixels. keyScrollView moves it in steps of 5 and clamps it to the bounds
     * below.
     */
    public int mapScrollX;
    public int mapScrollY;
    /**
     * Scroll bounds computed in initMissionMap from the bounds of frame 0 of resource 396, shifted
     * by the anchor.
     */
    public int minScrollX;
    public int maxScrollX;
    public int minScrollY;
    public int maxScrollY;
    /**
     * Negated centre of the map rectangle chosen for the current channel, so that rectangle's
     * centre lands on the view origin.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Position of the selected unit scaled into the chosen map rectangle and made relative to its
     * centre.
     */
    public int unitMarkerX;
    public int unitMarkerY;
    /**
     * Flat list of x, y Integer pairs giving the centres of markers for active group 0 events.
     * secondaryDots holds the same for other groups. initMissionMap fills both and
     * releaseMissionMap empties them.
     */
    public Vector primaryDots = new Vector();
    public Vector secondaryDots = new Vector();
    /**
     * Actor the selected unit can interact with, or null. onHide, handleMenuKey, onMainClick and
     * tryStart read it, and refreshView clears it.
     */
    public static Actor actorAhead;
    /**
     * Shared game state created in the constructor. It carries the current and previous maps, the
     * pending scene, the channel and the saved state.
     */
    public static Game gameState;
    public static byte listKind;
    /**
     * Quantity in the buy and sell dialogs (states 26 and 27). It never drops below 1, and
     * totalPrice is recomputed from it on every step.
     */
    public static byte tradeQuantity;
    public static byte categoryIndex;
    /**
     * Price shown in the quantity dialogs: unit price times quantity when buying, and price / 4
     * times quantity when selling.
     */
    public static int totalPrice;
    /**
     * Tab column highlighted on the menu strip, 0 to 3. menuPage is the actual screen index, 0 to
     * 6, and showCurrentScreen switches on menuPage.
     */
    public static byte tabPosition;
    /**
     * Screen index used by showCurrentScreen: 0 party card, 1 equipment, 2 skills, 3 inventory, 4
     * list panel, 5 save, 6 the list of state 73.
     */
    public static byte menuPage;
    /**
     * Row in the page select menu (state 51), 0 to 3, wrapping on the up and down codes.
     */
    public static byte selectedPage;
    /**
     * Row of the sound toggle (state 52, 0 or 1), or page of the help view (state 53, 0 to
     * tableShorts[14] - 1).
     */
    public static byte optionIndex;
    /**
     * Index into partyOrder of the member being shown or acting. lastCursor keeps the previous
     * value so its resources can be released or its panel redrawn.
     */
    public static byte cursor;
    public static byte lastCursor;
    /**
     * Index into partyOrder of the skill target in state 32. lastTargetCursor keeps the value from
     * before the last move.
     */
    public static byte targetCursor;
    public static byte lastTargetCursor;
    /**
     * Equipment slot 0 to 3 highlighted in state 12. On confirm it chooses which collector fills
     * the item list and which tab opens.
     */
    public static byte equipSlotIndex;
    /**
     * Unit shown on the equipment screen. Its animId file is loaded when state 12 is entered and
     * released when it is left, so it must not change in between except through keyEquipMenu,
     * which swaps the files itself.
     */
    public static Hero currentEntry;
    /**
     * Selected option in the two-option and four-option menus (states 22 and 23).
     */
    public static byte dialogStep;
    /**
     * Socket index used by the attach and detach screens. Every path that opens them sets it to 0.
     */
    public static byte menuDelay;
    /**
     * Which id list the state 49 panel shows: 0 for primaryIds, 1 for secondaryIds.
     */
    public static byte cursorRow;
    /**
     * Sort keys built and used within one drawScene call, then set back to null.
     */
    public static int[] drawOrder;
    /**
     * Set by onHide in state 54 once the ending has run long enough. exitToMainMenu acts on a key
     * only after that, and clears the flag.
     */
    private boolean exiting;
    /**
     * Row data for the list of state 73. Only its length is read here, as the row count.
     */
    public static int[] itemCounts;
    /**
     * Key code that the footer and corner buttons pass to the key handlers, so a tap runs the same
     * branch as that key. backCode below plays the same role for the other button.
     */
    int confirmCode = -6;
    int backCode = -7;

    /**
     * Creates the shared Game bound to this screen. gameState is static, so a second instance
     * replaces it for every reader of that field.
     */
    public GameScreen() {
        gameState = new Game(this);
        side = 0;
    }

    /**
     * Only free play (state 0) reacts to a released key. There, handleShortcutKey puts the unit
     * back to action 0, undoing the walking action the press set.
     */
    public void releaseKey(int keyCode) {
        switch (state) {
            case 0:
                handleShortcutKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a pressed key to the handler of the current state. Notice and detail states have
     * their own handlers. Timed states such as 9, 10 and the fades have none, so keys only clear
     * redrawScene in them.
     */
    public void handleKey(int keyCode) {
        switch (state) {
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
                handleSaveSlotKey(keyCode);
                break;
            case 8:
                handleLoadSlotKey(keyCode);
                break;
            case 11:
                handleCardKey(keyCode);
                break;
            case 12:
                keyEquipMenu(keyCode);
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
                handleUseItemKey(keyCode);
                break;
            case 19:
                handleHpFullNoticeKey(keyCode);
                break;
            case 20:
                handleMpFullNoticeKey(keyCode);
                break;
            case 21:
                handleNoItemNoticeKey(keyCode);
                break;
            case 22:
                handleTwoOptionMenuKey(keyCode);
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
                handleSkillKey(keyCode);
                break;
            case 32:
                handleSkillTargetKey(keyCode);
                break;
            case 33:
                handleTargetFullNoticeKey(keyCode);
                break;
            case 34:
                handleSkillNoMpNoticeKey(keyCode);
                break;
            case 35:
                handleTargetNoMpNoticeKey(keyCode);
                break;
            case 36:
                handleSocketListKey(keyCode);
                break;
            case 38:
                handleSubItemListKey(keyCode);
                break;
            case 39:
                handleNoGoldNoticeKey(keyCode);
                break;
            case 40:
                handleMismatchNoticeKey(keyCode);
                break;
            case 41:
                handleAttachConfirmKey(keyCode);
                break;
            case 43:
                handleAttachDoneKey(keyCode);
                break;
            case 44:
                handleDetachListKey(keyCode);
                break;
            case 46:
                handleDetachConfirmKey(keyCode);
                break;
            case 48:
                handleDetachDoneKey(keyCode);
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
                handleDialogKey(keyCode);
                break;
            case 56:
                advanceLevelIntro(keyCode);
                break;
            case 66:
                handleItemDetailKey(keyCode);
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
                handleSocketDetailKey(keyCode);
                break;
            case 71:
                handleSubItemDetailKey(keyCode);
                break;
            case 72:
                handleDetachDetailKey(keyCode);
                break;
            case 73:
                handleWorldSelectKey(keyCode);
                break;
            case 74:
                keyMainMenuPrompt(keyCode);
                break;
            default:
                // A key in a state without a handler clears redrawScene, so onShow skips drawScene
                // until onHide sets the flag again.
                redrawScene = false;
                break;
        }
    }

    /**
     * drawScene runs first, and only when redrawScene is set, which it then clears. The state's own
     * panel is drawn over the scene after that.
     */
    public void onShow() {
        if (redrawScene) {
            drawScene();
            redrawScene = false;
        }
        switch (state) {
            case 0:
                drawCornerIcons();
                break;
            case 2:
                // State 2 shows the event's choice list, laid out by update or updateState before
                // the switch to this state.
                drawItemPanel(92, 120, 176, 120);
                break;
            case 5:
                drawDialogueBox();
                break;
            case 6:
            case 59:
            case 61:
                drawFlash();
                break;
            case 7:
            case 8:
                // States 7 and 8 share one slot panel. Only the key handlers differ, saving in one
                // and loading in the other.
                drawSaveSlots(92, 78, menuOpen);
                break;
            case 9:
                drawSaveSlots(92, 78, menuOpen);
                // Notice states draw their owning panel again and add a message bar with the text
                // spriteFrames[6][pageIndex]. The handler sets pageIndex before changing state,
                // for example 6 in state 9 and 7 in state 10.
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 10:
                drawSaveSlots(92, 78, menuOpen);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 11:
                // The party card draws the member at cursor. The item-use states below pass 1
                // instead of 0 and always draw the panel focused.
                drawPartyMember(92, 78, cursor, 0, menuOpen);
                break;
            case 12:
                drawPlayerScreen(92, 78, menuOpen);
                break;
            case 13:
                drawPlayerScreen(92, 78, menuOpen);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 14:
                drawItemScreen(92, 78, true);
                break;
            case 15:
                drawShopScreen(92, 78);
                break;
            case 18:
                drawPartyMember(92, 78, cursor, 1, true);
                break;
            case 19:
            case 20:
            case 21:
                drawPartyMember(92, 78, cursor, 1, true);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 22:
                drawTwoTabs(92, 78);
                break;
            case 23:
                drawFourTabs(92, 78);
                break;
            case 24:
            case 25:
                drawShopScreen(92, 78);
                break;
            case 26:
            case 27:
                drawShopScreen(92, 78);
                drawQuantityBar(0, 160, 360, 40);
                break;
            case 28:
            case 29:
            case 30:
                drawShopScreen(92, 78);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 31:
                // The skill screen draws partyOrder[cursor], the caster, while the target states
                // below draw targetCursor.
                drawCharacterScreen(units[partyOrder[cursor]], 92, 78, menuOpen);
                break;
            case 32:
                drawPartyMember(92, 78, targetCursor, 1, true);
                break;
            case 33:
            case 35:
                drawPartyMember(92, 78, targetCursor, 1, true);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 34:
                drawCharacterScreen(units[partyOrder[cursor]], 92, 78, menuOpen);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 36:
            case 38:
            case 44:
                drawInfoPanel(92, 78);
                break;
            case 39:
            case 40:
            case 41:
            case 43:
            case 46:
            case 48:
                drawInfoPanel(92, 78);
                drawMessageBar(spriteFrames[6][pageIndex]);
                break;
            case 49:
                drawSettings(92, 78, menuOpen);
                break;
            case 50:
                // The map view passes all the geometry precomputed by initMissionMap. The 160 by
                // 140 size matches the background image created there.
                drawMapView(92, 78, background, backgroundGraphics, 160, 140, mapScrollX, mapScrollY, minScrollX, maxScrollX, minScrollY, maxScrollY, anchorX, anchorY, unitMarkerX, unitMarkerY, primaryDots, secondaryDots);
                break;
            case 51:
                drawPageTabs(92, 78);
                break;
            case 52:
                drawSaveTabs(92, 78, optionIndex);
                break;
            case 53:
                drawHelpPage(92, 78, optionIndex);
                break;
            case 54:
                // Until exiting is set the ending is drawn. After that the screen is filled with
                // colour 0 and spriteFrames[6][22] is drawn near its centre.
                if (!exiting) {
                    drawIntro();
                } else {
                    fillColoredRect(0, 0, 0, 360, 360, 0);
                    spriteRenderer.drawSprite(spriteFrames[6][22], 180, 174, 2, -1, 0, 0xFFFFFF, true);
                }
                break;
            case 55:
                // State 55 draws the dialogue held by the mission manager screen, not this
                // screen's own animState.
                drawDialog(midlet.missionManager.animState.pageLines[midlet.missionManager.animState.currentPage]);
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
                drawSaveSlots(92, 78, menuOpen);
                drawFlash();
                break;
            case 65:
                drawPageTabs(92, 78);
                drawFlash();
                break;
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                // All detail states draw selectedItem. The handlers that enter them first check
                // that it is not null.
                drawDetailPanel(92, 78, (Object) selectedItem);
                break;
            case 73:
                drawSlotList(92, 78, menuOpen);
                break;
            case 74:
                fillColoredRect(0, 0, 0, 360, 360, 0);
                // Return-to-menu prompt: one centred line on a full-screen fill, plus the two
                // corner badges that handleMainMenuPromptInput treats as its buttons.
                drawText("\u662f\u5426\u56de\u4e3b\u83dc\u5355", 0xFFFFFF, GameConstants.smallFont, 180, (360 - GameConstants.fontHeight) / 2, 17);
                drawNumberBadge(0, 347, 0);
                drawNumberBadge(342, 347, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Steps the current state once. Most cases set redrawScene so that the next onShow draws the full
     * scene first. Every counter is reset to 0 when it expires. So blinkTick > 5 ends on the 6th
     * step, saveStepCount > 21 on the 22nd, and frameCount >= 41 on the 41st.
     */
    public void onHide() {
        switch (this.state) {
            case 0:
                redrawScene = true;
                // Map actors update before the selected unit does, so the unit's logic in this
                // step sees their new state.
                activateReadyUnits();
                units[selectedUnit].update();
                // While an actor is ahead, the unit is set to action 0 on every step. The slot's
                // event or message starts only once the unit's stance and actionState reach 1 and
                // 2.
                if (actorAhead != null) {
                    // Once the selected unit is in stance 1 with actionState 2, the target slot's
                    // event runs if it has one (index >= 0). Otherwise the slot's own script is loaded.
                    if (units[selectedUnit].stance == 1 && units[selectedUnit].actionState == 2) {
                        if (slots[actorAhead.id].getEventIndex() >= 0) {
                            trigger(slots[actorAhead.id].getEventIndex());
                        } else {
                            load(slots[actorAhead.id].getMessageId(), slots[actorAhead.id].getMessageArg());
                        }
                    }
                    units[selectedUnit].setAction((byte) 0, true);
                } else if (units[selectedUnit].stance == 1) {
                    // With nothing ahead, a unit in stance 1 keeps advancing until isFinished
                    // reports true, and then finishMove ends the move.
                    if (units[selectedUnit].isFinished()) {
                        units[selectedUnit].finishMove();
                    } else {
                        units[selectedUnit].advance();
                    }
                }
                break;
            case 1:
                redrawScene = true;
                // State 1 steps the running event by one pendingAction stage per frame.
                update(currentEvent);
                break;
            case 3:
                redrawScene = true;
                // State 3 runs the command script. updateState leaves the state once the script
                // finishes.
                updateState();
                break;
            case 5:
            case 55:
                // Dialogue states only keep the scene redrawn; their keys move them on.
                redrawScene = true;
                break;
            case 6:
                redrawScene = true;
                // Six steps of flash, then the loading screen takes the game into battle, entering
                // battleScreen in state 0.
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    midlet.loadScreen.enter(this, midlet.battleScreen, (byte) 0);
                }
                break;
            case 9:
                redrawScene = true;
                // saveStepCount is the step counter here. After 22 steps the slot is saved, and
                // state 10 shows hint 7 for another 22 steps before returning to state 7.
                if (++saveStepCount > 21) {
                    saveStepCount = 0;
                    saveSlot(selectedSlot);
                    pageIndex = 7;
                    changeState(this.state, (byte) 10);
                }
                break;
            case 10:
                redrawScene = true;
                if (++saveStepCount > 21) {
                    saveStepCount = 0;
                    changeState(this.state, (byte) 7);
                }
                break;
            case 13:
                redrawScene = true;
                // A notice closes by itself after 41 steps unless a key closes it first. Each key
                // handler also zeroes frameCount, so the next notice starts counting from 0.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 12);
                }
                break;
            case 19:
            case 20:
            case 21:
                redrawScene = true;
                // The three item-use notices all return to the target picker, state 18.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 18);
                }
                break;
            case 28:
                redrawScene = true;
                // Purchase notices (28 for no money, 29 for a purchase made) return to the buy
                // list, and the sale notice (30) returns to the sell list.
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 24);
                }
                break;
            case 29:
                redrawScene = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 24);
                }
                break;
            case 30:
                redrawScene = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 25);
                }
                break;
            case 33:
                redrawScene = true;
                // The target notices 33 and 35 return to the target picker (32), and the skill
                // notice 34 returns to the skill list (31).
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 32);
                }
                break;
            case 34:
                redrawScene = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 31);
                }
                break;
            case 35:
                redrawScene = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 32);
                }
                break;
            case 39:
                redrawScene = true;
                // Socket notices 39 and 40 return to the sub-item list (38).
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 38);
                }
                break;
            case 40:
                redrawScene = true;
                if (++frameCount >= 41) {
                    frameCount = 0;
                    changeState(this.state, (byte) 38);
                }
                break;
            case 43:
                redrawScene = true;
                if (++frameCount >= 41) {
                    // When the attach notice times out, the socket list is rebuilt from scratch,
                    // just as handleAttachDoneKey does when a key closes the notice first.
                    scrollPos = 0;
                    scrollOffset = 0;
                    // socketItem must be non-null on entry, because its category is read before
                    // socketItem is replaced. Categories 0 to 2, 3 to 4, 5 to 6 and 7 pick the
                    // collector and set highlight to 0, 1, 2 or 3. Any other category leaves
                    // displayList and highlight as they were.
                    switch (socketItem.type) {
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
                    // An empty list leaves both socketItem and selectedItem null, so the list state
                    // reached next must cope with having no selection.
                    if (!displayList.isEmpty()) {
                        socketItem = selectedItem = (Item) displayList.elementAt(0);
                        setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0);
                    } else {
                        socketItem = selectedItem = null;
                    }
                    frameCount = 0;
                    changeState(this.state, (byte) 36);
                }
                break;
            case 48:
                redrawScene = true;
                // Detach notice: the same rebuild as above, but with the + 3 collectors and
                // menuDelay reset to 0, ending in state 44.
                if (++frameCount >= 41) {
                    menuDelay = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    switch (socketItem.type) {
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
                        socketItem = selectedItem = (Item) displayList.elementAt(0);
                        setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0);
                    } else {
                        socketItem = selectedItem = null;
                    }
                    frameCount = 0;
                    changeState(this.state, (byte) 44);
                }
                break;
            case 54:
                // Sets exiting once frameCount passes spriteFrames[17].length * 12 + 100, for
                // example 160 for 5 frames. This case neither advances frameCount nor sets
                // redrawScene.
                if (frameCount > spriteFrames[17].length * 12 + 100) {
                    exiting = true;
                }
                break;
            case 57:
                redrawScene = true;
                // borderStep ramps between 0 and 10. When reversed, it counts up and sets hasBorder on
                // reaching 10. Otherwise hasBorder is cleared at once and borderStep counts down to 0.
                // Both directions end in state 3.
                if (reversed) {
                    if (borderStep < 10) {
                        borderStep++;
                    } else {
                        hasBorder = true;
                        changeState(this.state, (byte) 3);
                    }
                } else {
                    hasBorder = false;
                    if (borderStep > 0) {
                        borderStep--;
                    } else {
                        changeState(this.state, (byte) 3);
                    }
                }
                break;
            case 58:
                redrawScene = true;
                // Blackout after a level intro, then back to the script in state 3.
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    changeState(this.state, (byte) 3);
                }
                break;
            case 59:
                redrawScene = true;
                // Flash into the level intro, state 56.
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    changeState(this.state, (byte) 56);
                }
                break;
            case 60:
                redrawScene = true;
                // After the blackout, play resumes in the script (state 3) when one is loaded, and
                // in free play (state 0) otherwise.
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    if (commands != null) {
                        changeState(this.state, (byte) 3);
                    } else {
                        changeState(this.state, (byte) 0);
                    }
                }
                break;
            case 61:
                redrawScene = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // Requires commands to be non-null and groupStart to be a valid index. The
                    // mission is started before the unit is moved to the command's position and
                    // its actionState reset. A repeating command opens the mission manager in
                    // state 60, any other in state 3.
                    startMission(commands[groupStart].fromX, commands[groupStart].fromY);
                    units[selectedUnit].setPosition(commands[groupStart].tileX, commands[groupStart].tileY, commands[groupStart].heading);
                    units[selectedUnit].actionState = -1;
                    if (commands[groupStart].withBlackout) {
                        midlet.loadScreen.enter(this, midlet.missionManager, (byte) 60);
                    } else {
                        midlet.loadScreen.enter(this, midlet.missionManager, (byte) 3);
                    }
                }
                break;
            case 62:
                // State 62 returns to free play on its first step, without a timer or redraw.
                changeState(this.state, (byte) 0);
                break;
            case 63:
                redrawScene = true;
                // Blackout after a save is loaded, then free play.
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    changeState(this.state, (byte) 0);
                }
                break;
            case 64:
                redrawScene = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // The slot is loaded before the loading screen starts, so the mission manager
                    // opens on the loaded data and then runs its own blackout state 63.
                    loadSlot(selectedSlot);
                    midlet.loadScreen.enter(this, midlet.missionManager, (byte) 63);
                }
                break;
            case 65:
                redrawScene = true;
                if (++blinkTick > 5) {
                    blinkTick = 0;
                    // Parking the current scene in previousMap hands its sprites to tick, which
                    // releases them and then clears the reference.
                    gameState.previousMap = gameState.currentMap;
                    // The script is cleared and the game reset before the title screen, so no
                    // running event, party or inventory is left behind.
                    midlet.missionManager.refreshView();
                    midlet.missionManager.reset();
                    midlet.loadScreen.enter(this, midlet.titleScreen, (byte) 12);
                }
                break;
            default:
                break;
        }
    }

    /**
     * midlet is static, so setting it here makes it visible to every reader of GameScreen.midlet.
     */
    public void setMidlet(GameScreenCanvas midlet) {
        GameScreen.midlet = midlet;
    }

    /**
     * Releases what the play scene holds: every unit's resource, the sprites of the scene parked
     * in previousMap, resources 399 and 397, and the listed ui images. System.gc() comes last so
     * that everything released can be collected.
     */
    public void tick() {
        for (int i = 0; i < units.length; i++) {
            // Each unit's file is released, whether or not the unit was shown in this scene.
            GameEngine.sceneData.releaseFile(units[i].resourceId);
        }
        // The sprites have to be released before previousMap is cleared, because after that no
        // reference is left to read their resource ids from.
        if (gameState.previousMap != null) {
            for (int i = 0; i < gameState.previousMap.actors.length; i++) {
                GameEngine.sceneData.releaseFile(gameState.previousMap.actors[i].resourceId);
            }
            gameState.previousMap = null;
        }
        // Any scene waiting to be shown is dropped as well, before the shared resources 399 and
        // 397 are released.
        gameState.pendingScene = null;
        GameEngine.sceneData.releaseFile(399);
        // The ui images of the save screens (10, 11, 16, 20 and 22) plus 7 and 9.
        int[] ids = {7, 9, 10, 11, 16, 20, 22};
        clearImages(uiImages, ids);
        GameEngine.sceneData.releaseFile(397);
        System.gc();
    }

    /**
     * Called after each state change. Only the listed states are full screens, and entering one
     * releases what the previous state loaded. Entering any other state, such as a notice, detail
     * view or fade, keeps the previous state's images so its panel can still be drawn underneath.
     * enterState runs in every case, so returning from a notice to its panel loads that panel's
     * images again.
     */
    public void onEvent(byte lastState, byte currentState) {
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
     * Undoes enterState for the same state: each case releases the ui image ids that enterState
     * loaded for it. State 5 releases the dialogue portrait, state 50 the whole map view, and
     * state 56 the intro image of the current command.
     */
    public void leaveState(byte state) {
        switch (state) {
            case 5:
                GameEngine.sceneData.releaseFile(animState.pendingSprite);
                animState.pendingSprite = -1;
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
                GameEngine.sceneData.releaseFile(currentEntry.animId);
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
                int[] ids = {commands[groupStart].resourceId};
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

    /**
     * Loads the resources a state draws with. The ui image lists must match leaveState case by
     * case, or images stay loaded after the state is left.
     */
    public void enterState(byte state) {
        switch (state) {
            case 5:
                // State 5 loads the portrait named by field 1 of the current page and lays out the
                // current line in one text slot. The width drops from 346 to 236 when a portrait
                // is shown.
                loadSegment((short) (301 + animState.pageInfo[animState.currentPage][1]));
                allocateTextSlots(1);
                setTextLines(animState.pageLines[animState.currentPage][animState.currentLine], 346 - (animState.pendingSprite != -1 ? 110 : 0), 32, 0);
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
                // The file is loaded under its own animId, which is the id leaveState(12)
                // releases. So currentEntry must be set before state 12 is entered and must not
                // change until that state is left.
                GameEngine.sceneData.loadFile("/s/" + currentEntry.animId + ".otr", currentEntry.animId);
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
                // Entering state 56 needs commands to be non-null and groupStart to be in range, and
                // leaveState(56) needs the same.
                int[] ids = {commands[groupStart].resourceId};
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


    /**
     * Runs one step of a script command. Commands that finish at once set done before returning.
     * Timed ones (walks, waits, scrolls, effects) are called again on every updateState until they
     * set done. Each case reads only the fields that readEvents filled for its type.
     */
    private void executeCommand(Command command) {
        Actor2 actor = null;

        switch (command.type) {
            // Types 0, 1 and 22 find their actor the same way: a nonzero subType searches the
            // current map's actors by id, and zero indexes units directly. When no map actor
            // matches, actor stays null and the command ends at once.
            case 0: {
                // 移动命令
                if (command.subType != 0) {
                    for (int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].id == command.targetId) {
                            actor = gameState.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = units[command.targetId];
                }

                if (actor != null) {
                    // A waitCountdown of -1 means no wait is running. Only the first call copies
                    // command.wait, so later calls do not restart the countdown. A wait of -1
                    // leaves waitCountdown at -1, which finishes the command on this call.
                    if (actor.waitCountdown == -1) {
                        actor.waitCountdown = command.wait;
                    }

                    // Speed, pose and facing are set again on every step, so the command keeps
                    // control of the actor until it finishes.
                    actor.walkSpeed = command.walkSpeed;
                    actor.setPose(command.pose, false);
                    actor.setFacing(command.heading);

                    // A motion of 0 makes the actor stand. Otherwise the actor walks, or ends a
                    // flight when its moveMode is 1.
                    if (command.motion == 0) {
                        actor.setAction((byte) 0, false);
                    } else {
                        if (actor.moveMode != 1) {
                            actor.setAction((byte) 1, false);
                        } else {
                            actor.endFly();
                        }
                    }

                    // Standing or walking, the command ends when the wait has run out.
                    if (actor.waitCountdown == 0 && actor.actionFramesLeft == 0) {
                        command.done = true;
                    } else if (actor.waitCountdown == -1) {
                        command.done = true;
                    }

                    if (command.done) {
                        // On completion the actor returns to its startPose, and the countdown is
                        // marked idle so the next command can start a new one.
                        actor.setPose(actor.startPose, false);
                        actor.waitCountdown = -1;

                        // A speed of 0 clears the target with (-1, -1). Otherwise the target is
                        // kept, and actionFramesLeft is set to the last frame index of the current action.
                        // For example, an action with 8 frames gives 7.
                        if (actor.walkSpeed == 0) {
                            actor.setTargetPosition((byte) -1, (byte) -1);
                        } else {
                            actor.setTargetPosition(command.targetX, command.targetY);
                            actor.actionFramesLeft = GameEngine.sceneData.getStepCount(actor.resourceId, actor.action) - 1;
                        }
                    } else {
                        // While the command is still running, the target position is set again on
                        // every step.
                        actor.setTargetPosition(command.targetX, command.targetY);
                    }
                } else {
                    command.done = true;
                }
                break;
            }

            case 1: {
                // 沿路径移动
                if (command.subType != 0) {
                    for (int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].id == command.targetId) {
                            actor = gameState.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = units[command.targetId];
                }

                if (actor != null) {
                    // With no path yet, the actor first snaps to its tile. Once moveTo returns
                    // true, the path to the command's tile is planned and walking starts. This
                    // call then ends without advancing.
                    if (actor.pathNodes == null) {
                        // 没有路径，移动到起始位置
                        if (actor.moveTo(actor.tileX * 16, actor.tileY * 16)) {
                            actor.setPose(command.pose, false);
                            actor.planPathTo(command.tileX, command.tileY);
                            actor.updateVisibility();
                            actor.setAction((byte) 1, true);
                        }
                        break;
                    }

                    // A pathIndex past the last node means the path has been walked. The actor
                    // stops, takes the command's heading and drops the path, so the next type 1
                    // command plans a new one.
                    if (actor.pathIndex >= actor.pathNodes.length) {
                        // 路径完成，回到初始状态
                        actor.setPose(actor.startPose, false);
                        actor.setFacing(command.heading);
                        actor.setAction((byte) 0, true);
                        actor.pathNodes = (int[][]) null;
                        command.done = true;
                        return;
                    } else {
                        // Element 2 of each path node is the facing to use. The target is cleared
                        // so that advance follows the path.
                        actor.setFacing((byte) actor.pathNodes[actor.pathIndex][2]);
                        actor.setTargetPosition((byte) -1, (byte) -1);
                    }
                    actor.advance();
                } else {
                    command.done = true;
                }
                break;
            }

            case 2: {
                // 显示角色并移动
                if (command.subType != 0) {
                    // For map actors, visibility and the alive flag live in the static Actor
                    // arrays indexed by id, so they hold even for actors not in the current map's
                    // list.
                    Actor.actorVisible[command.targetId] = true;

                    if (command.prep) {
                        Actor.actorAlive[command.targetId] = true;
                    } else {
                        Actor.actorAlive[command.targetId] = false;
                    }

                    for (int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].id == command.targetId) {
                            actor = gameState.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    units[command.targetId].visible = true;
                    actor = units[command.targetId];
                }

                if (actor != null) {
                    // The actor is placed on the command's tile at once, keeping its facing, and
                    // is then handled like type 0 apart from pose and action.
                    actor.setPosition(command.tileX, command.tileY, actor.facing);

                    if (actor.waitCountdown == -1) {
                        actor.waitCountdown = command.wait;
                    }

                    actor.walkSpeed = command.walkSpeed;

                    if (actor.waitCountdown == 0 && actor.actionFramesLeft == 0) {
                        command.done = true;
                    } else if (actor.waitCountdown == -1) {
                        command.done = true;
                    }

                    if (command.done) {
                        actor.waitCountdown = -1;

                        if (actor.walkSpeed == 0) {
                            actor.setTargetPosition((byte) -1, (byte) -1);
                        } else {
                            actor.setTargetPosition(command.targetX, command.targetY);
                            actor.actionFramesLeft = GameEngine.sceneData.getStepCount(actor.resourceId, actor.action) - 1;
                        }
                    } else {
                        actor.setTargetPosition(command.targetX, command.targetY);
                    }
                } else {
                    command.done = true;
                }
                break;
            }

            // Type 3 loads the unit's sprite file and places it on the selected unit's tile and
            // pixel position, visible and standing. selectedUnit does not change.
            case 3: {
                // 在当前角色位置显示角色
                GameEngine.sceneData.loadFile("/s/" + units[command.targetId].resourceId + ".otr", units[command.targetId].resourceId);
                units[command.targetId].tileX = units[selectedUnit].tileX;
                units[command.targetId].tileY = units[selectedUnit].tileY;
                units[command.targetId].x = units[selectedUnit].x;
                units[command.targetId].y = units[selectedUnit].y;
                units[command.targetId].visible = true;
                units[command.targetId].setAction((byte) 0, true);
                command.done = true;
                break;
            }

            case 4: {
                // 隐藏角色
                if (command.subType == 0) {
                    units[command.targetId].visible = false;
                } else {
                    Actor.actorVisible[command.targetId] = false;

                    if (command.prep) {
                        Actor.actorAlive[command.targetId] = true;
                    } else {
                        Actor.actorAlive[command.targetId] = false;
                    }
                }

                command.done = true;
                break;
            }

            // Type 5 hides the old unit, sets its actionState to -1 and releases its file before
            // the new one is loaded, so only one of the two files is held. selectedUnit changes
            // last, because the copy above reads the old unit.
            case 5: {
                // 切换当前操控角色
                units[selectedUnit].visible = false;
                units[selectedUnit].actionState = -1;
                GameEngine.sceneData.releaseFile(units[selectedUnit].resourceId);
                GameEngine.sceneData.loadFile("/s/" + units[command.targetId].resourceId + ".otr", units[command.targetId].resourceId);
                units[command.targetId].tileX = units[selectedUnit].tileX;
                units[command.targetId].tileY = units[selectedUnit].tileY;
                units[command.targetId].x = units[selectedUnit].x;
                units[command.targetId].y = units[selectedUnit].y;
                units[command.targetId].visible = true;
                units[command.targetId].setFacing(units[selectedUnit].facing);
                units[command.targetId].setAction((byte) 0, true);
                selectedUnit = command.targetId;
                command.done = true;
                break;
            }

            // Type 6 appends targetId to partyOrder at position partySize, so partyOrder must have
            // room. The unit is marked inParty and counted in reserves too.
            case 6: {
                // 参加队伍
                partyOrder[partySize] = command.targetId;
                units[partyOrder[partySize]].inParty = true;
                partySize++;
                reserves++;
                command.done = true;
                break;
            }

            // Type 7 removes the first match by shifting later entries left. The last entry keeps
            // its old value beyond partySize. reserves drops only for a member with inParty set. A
            // unit not in partyOrder changes nothing.
            case 7: {
                // 离开队伍
                for (int i = 0; i < partyOrder.length; ++i) {
                    if (partyOrder[i] == command.targetId) {
                        if (i < partyOrder.length - 1) {
                            for (int j = i; j < partyOrder.length - 1; ++j) {
                                partyOrder[j] = partyOrder[j + 1];
                            }
                        }

                        if (units[command.targetId].inParty) {
                            reserves--;
                        }

                        partySize--;
                        break;
                    }
                }
                command.done = true;
                break;
            }

            // Type 8 sets the unit's level and puts it in stance 6 with a timer of 100.
            case 8: {
                // 设置角色状态
                units[command.targetId].level = command.level;
                units[command.targetId].stance = 6;
                units[command.targetId].timer = 100;
                command.done = true;
                break;
            }

            // Type 9 loads the page set for the mission id and binds its animation target before
            // showing the dialogue in state 5.
            case 9: {
                // 加载对话
                loadMissionData(command.missionId, "/bin/dialog" + command.dialogId + ".bin");
                bindAnimationTarget();
                changeState(state, (byte) 5);
                command.done = true;
                break;
            }

            case 10: {
                // 加载对话并切换状态
                loadMissionData(command.missionId, "/bin/dialog" + command.dialogId + ".bin");
                // Type 10 starts a fade and goes to the level intro, passing through the flash
                // state 59 when alternate is set.
                spriteRenderer.setFade(16777215, 0);

                if (command.alternate) {
                    changeState(state, (byte) 59);
                } else {
                    changeState(state, (byte) 56);
                }

                command.done = true;
                break;
            }

            case 11: {
                // 加载对话并切换状态
                loadMissionData(command.missionId, "/bin/dialog" + command.dialogId + ".bin");
                // Type 11 shows the loaded dialogue in state 55, without binding an animation
                // target.
                changeState(state, (byte) 55);
                command.done = true;
                break;
            }

            // Type 12 scrolls the camera along one axis. On the first moving call it records the
            // camera, sets speed to distance and distMoved to distance * count, for example 4 * 10
            // = 40. With a distance of 0 or less it only decrements count once per call until
            // count reaches 0.
            case 12: {
                // 画面滚动
                if (command.count <= 0) {
                    command.done = true;
                    break;
                }

                if (command.distance <= 0) {
                    if (--command.count <= 0) {
                        command.done = true;
                    }
                    break;
                }

                if (command.firstRun) {
                    command.yaw = Hero.cameraX;
                    command.pitch = Hero.cameraY;
                    command.speed = command.distance;
                    command.distMoved = (short) (command.speed * command.count);
                    command.firstRun = false;
                }

                if (command.distMoved <= 0) {
                    command.done = true;
                    return;
                }

                // Once distMoved is within twice the distance, the speed halves on every call. It
                // rounds up because speed / 2 is subtracted, so it runs 4, 2, 1, 1 and never
                // reaches 0.
                if (command.distMoved <= command.distance * 2) {
                    command.speed -= command.speed / 2;
                }

                switch (command.direction) {
                    case 0:
                    case 2: {
                        command.pitch += command.speed * GameConstants.dirY[command.direction];

                        // The camera copies pitch only while pitch is inside 0 to mapHeight - 360,
                        // so it stops at the map edge while distMoved keeps counting down.
                        if (command.pitch >= 0 && command.pitch <= gameState.currentMap.mapHeight - 360) {
                            Hero.cameraY = command.pitch;
                        }

                        command.distMoved -= Math.abs(command.speed * GameConstants.dirY[command.direction]);
                        break;
                    }

                    case 1:
                    case 3: {
                        command.yaw += command.speed * GameConstants.dirX[command.direction];

                        if (command.yaw >= 0 && command.yaw <= gameState.currentMap.mapWidth - 360) {
                            Hero.cameraX = command.yaw;
                        }

                        command.distMoved -= Math.abs(command.speed * GameConstants.dirX[command.direction]);
                        break;
                    }
                }
                break;
            }

            // Type 13 sets up a battle with fixed enemies from the command's values. assignUnits
            // ends in state 6, which flashes and then enters battle.
            case 13: {
                // 分配单位
                assignUnits(true, command.squadId, command.values);
                command.done = true;
                break;
            }

            // Type 14 moves to another map. alternate defers the move to state 61, which flashes
            // first and then does what the lines below do.
            case 14: {
                // 开始任务
                if (command.alternate) {
                    changeState(state, (byte) 61);
                    command.done = true;
                    break;
                }

                // Loads the target map and places the unit. withBlackout makes the mission manager
                // open in state 60 instead of state 3.
                startMission(command.fromX, command.fromY);
                units[selectedUnit].setPosition(command.tileX, command.tileY, command.heading);
                units[selectedUnit].actionState = -1;

                if (command.withBlackout) {
                    midlet.loadScreen.enter(this, midlet.missionManager, (byte) 60);
                } else {
                    midlet.loadScreen.enter(this, midlet.missionManager, (byte) 3);
                }

                command.done = true;
                break;
            }

            case 15: {
                // 设置待执行动作
                if (effectTimer == -1) {
                    // An effectTimer of -1 means nothing is pending. reverseDir adds 5 to the
                    // index, so index 2 reversed gives 7. A wait of -1 finishes at once. On
                    // completion both fields return to their idle values.
                    screenEffect = (byte) ((command.reverseDir ? 5 : 0) + command.actionIndex);
                    effectTimer = command.wait;

                    if (effectTimer == -1) {
                        command.done = true;
                        return;
                    }
                }

                if (effectTimer == 0) {
                    command.done = true;
                }

                if (command.done) {
                    screenEffect = 0;
                    effectTimer = -1;
                }
                break;
            }

            case 16: {
                // 创建特效
                if (!command.started) {
                    Effect effect = new Effect();
                    // Each effect is tagged with groupStart + groupSize - 1, for example 10 + 3 - 1
                    // = 12. Later calls find it by this id and finish once its wait reaches 0.
                    // Positions are tiles times 16.
                    effect.eventId = (short) (groupStart + groupSize - 1);
                    effectsFirst.addElement(effect);
                    effect.x = (short) (command.col * 16);
                    effect.y = (short) (command.row * 16);
                    effect.spriteId = command.fileId;
                    effect.targetX = command.targetX;
                    effect.wait = command.wait;
                    effect.targetY = command.targetY;
                    GameEngine.sceneData.loadFile("/s/" + effect.spriteId + ".otr", effect.spriteId);
                    effect.active = true;
                    command.started = true;
                }

                for (int i = 0; i < effectsFirst.size(); ++i) {
                    Effect effect = (Effect) effectsFirst.elementAt(i);
                    if (groupStart + groupSize - 1 == effect.eventId) {
                        if (effect.wait == 0) {
                            command.done = true;
                        }

                        if (command.done) {
                            effect.active = false;
                        }
                        break;
                    }
                }
                break;
            }

            case 17: {
                // 设置选择参数并切换状态
                listKind = command.cursorValue;
                categoryIndex = command.categoryValue;
                dialogStep = 0;
                // selection keeps the state that was active before the switch. A listKind of 0 goes
                // to state 22, any other value to 23.
                selection = state;

                if (listKind == 0) {
                    changeState(state, (byte) 22);
                } else {
                    changeState(state, (byte) 23);
                }

                command.done = true;
                break;
            }

            case 18: {
                // 增减物品
                if (command.operation == 0) {
                    // Operation 0 adds the item amount times, any other value removes it amount
                    // times. An amount of 0 or less does nothing.
                    for (int i = 0; i < command.amount; ++i) {
                        addItemById(command.statId);
                    }
                } else {
                    for (int i = 0; i < command.amount; ++i) {
                        removeItemById(command.statId);
                    }
                }

                command.done = true;
                break;
            }

            // Type 19: operation 0 takes gold and floors it at 0 (100 - 150 gives 0). Any other
            // operation adds the amount.
            case 19: {
                // 调整 Hero.gold，最小为 0
                if (command.operation == 0) {
                    Hero.gold = Hero.gold - command.amount < 0 ? 0 : Hero.gold - command.amount;
                } else {
                    Hero.gold += command.amount;
                }

                command.done = true;
                break;
            }

            // Type 20 resets each current party member, in party order.
            case 20: {
                // 重置队伍成员
                for (int i = 0; i < partySize; ++i) {
                    units[partyOrder[i]].reset();
                }
                command.done = true;
                break;
            }

            // Type 21 starts track 1 and a fade, then enters the ending state 54 with frameCount
            // at 0 so onHide can time it.
            case 21: {
                // 播放音乐并切换状态
                playTrack(1, -1);
                frameCount = 0;
                spriteRenderer.setFade(0, 16777215);
                changeState(state, (byte) 54);
                command.done = true;
                break;
            }

            case 22: {
                // 设置角色旋转并等待
                if (command.subType != 0) {
                    for (int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].id == command.targetId) {
                            actor = gameState.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = units[command.targetId];
                }

                if (actor != null) {
                    // rotationValue is stored one lower, so 0 gives -1, the same value the command
                    // restores when it ends. A pendingStatus of -1 means no wait is running, as
                    // waitCountdown does for types 0 and 2.
                    actor.rotation = (byte) (command.rotationValue - 1);

                    if (actor.pendingStatus == -1) {
                        actor.waitFrames = 0;
                        actor.pendingStatus = command.wait;

                        if (actor.pendingStatus == -1) {
                            command.done = true;
                            return;
                        }
                    }

                    if (actor.pendingStatus == 0 && actor.waitFrames == 0) {
                        command.done = true;
                    }

                    if (command.done) {
                        actor.rotation = -1;
                        actor.waitFrames = 0;
                        actor.pendingStatus = -1;
                    }
                } else {
                    command.done = true;
                }
                break;
            }

            case 23: {
                // 修改角色属性
                int sign;
                // Type 23: operation 0 subtracts the amount and any other operation adds it. For
                // example, level 10 with operation 0 and amount 3 becomes 7.
                if (command.operation == 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }

                Hero targetActor = units[command.targetId];

                switch (command.statId) {
                    case 0: {
                        targetActor.moveStep = (byte) (targetActor.moveStep + sign * command.amount);

                        if (targetActor.moveStep < 0) {
                            targetActor.moveStep = 0;
                        }
                        break;
                    }

                    case 1: {
                        targetActor.level += sign * command.amount;
                        // The level is clamped to the range 0 to 99.
                        targetActor.level = (byte) Math.max(0, Math.min(targetActor.level, 99));
                        break;
                    }

                    case 2: {
                        targetActor.hp += sign * command.amount;
                        // hp is capped at maxHp or 9999, whichever is lower, and floored at 0. mp
                        // below is handled the same way.
                        targetActor.hp = Math.max(0, Math.min(targetActor.hp, Math.min(targetActor.maxHp, 9999)));
                        break;
                    }

                    case 3: {
                        targetActor.mp += sign * command.amount;
                        targetActor.mp = (short) Math.max(0, Math.min(targetActor.mp, Math.min(targetActor.maxMp, 9999)));
                        break;
                    }

                    case 4:
                        targetActor.exp += sign * command.amount;
                        break;

                    case 5:
                        targetActor.attack += sign * command.amount;
                        break;

                    case 6:
                        targetActor.accuracy += sign * command.amount;
                        break;

                    case 7:
                        targetActor.defense += sign * command.amount;
                        break;

                    case 8:
                        targetActor.magic += sign * command.amount;
                        break;

                    case 9:
                        targetActor.luck += sign * command.amount;
                        break;

                    case 10:
                        targetActor.coins += sign * command.amount;
                        // coins and Hero.light are floored at 0 and have no upper bound.
                        if (targetActor.coins < 0) {
                            targetActor.coins = 0;
                        }
                        break;

                    case 11:
                        Hero.light += sign * command.amount;
                        if (Hero.light < 0) {
                            Hero.light = 0;
                        }
                        break;
                }

                // Stats derived from the changed values are recomputed before the command ends.
                targetActor.updateStats();
                command.done = true;
                break;
            }

            // Type 24 touches only team 1 actors in the current map. enable sets both flags and
            // any other value clears them.
            case 24: {
                // 设置阵营 1 角色的标志
                if (command.enable) {
                    for (int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].team == 1) {
                            Actor.actorVisible[gameState.currentMap.actors[i].id] = true;
                            Actor.actorAlive[gameState.currentMap.actors[i].id] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].team == 1) {
                            Actor.actorVisible[gameState.currentMap.actors[i].id] = false;
                            Actor.actorAlive[gameState.currentMap.actors[i].id] = false;
                        }
                    }
                }

                command.done = true;
                break;
            }

            case 25: {
                // 创建特效
                if (!command.started) {
                    Effect effect = new Effect();
                    // Effects from type 25 get the same group tag as type 16, so both lists are
                    // searched by the running group.
                    effect.eventId = (short) (groupStart + groupSize - 1);
                    effectsSecond.addElement(effect);
                    effect.x = (short) (command.col * 16);
                    effect.y = (short) (command.row * 16);
                    effect.spriteId = command.fileId;
                    effect.targetX = command.targetX;
                    effect.wait = command.wait;
                    effect.targetY = command.targetY;
                    GameEngine.sceneData.loadFile("/s/" + effect.spriteId + ".otr", effect.spriteId);
                    effect.active = true;
                    command.started = true;
                }

                for (int i = 0; i < effectsSecond.size(); ++i) {
                    Effect effect = (Effect) effectsSecond.elementAt(i);
                    if (groupStart + groupSize - 1 == effect.eventId) {
                        if (effect.wait == 0) {
                            command.done = true;
                        }

                        if (command.done) {
                            effect.active = false;
                        }
                        break;
                    }
                }
                break;
            }

            // Type 26 copies every value of the command into the action list of targetId, which
            // must be at least as long.
            case 26: {
                // 复制数值列表
                for (int i = 0; i < command.values.length; ++i) {
                    Actor.actionLists[command.targetId][i] = command.values[i];
                }

                command.done = true;
                break;
            }

            case 27:
                // 滚屏移动
                if (command.firstRun) {
                    command.yaw = Hero.cameraX;
                    command.pitch = Hero.cameraY;
                    command.speed = command.distance;

                    // 计算目标位置（居中）
                    int targetX = command.tileX * 16 + 8;
                    int targetY = command.tileY * 16 + 8;
                    // The target is the tile centre minus half of the 360 screen, floored at 0.
                    // For example, tile 30 gives 488 - 180 = 308. On a 480 wide map, 308 + 360
                    // runs past the edge, so destX becomes 480 - 360 = 120. On a map narrower than
                    // the screen it becomes 0.
                    command.destX = (short) (targetX - 180 < 0 ? 0 : targetX - 180);
                    command.destY = (short) (targetY - 180 < 0 ? 0 : targetY - 180);

                    // 边界检查
                    if (gameState.currentMap.mapWidth >= 360) {
                        command.destX = (short) (command.destX + 360 > gameState.currentMap.mapWidth ? gameState.currentMap.mapWidth - 360 : command.destX);
                    } else {
                        command.destX = command.destX + 360 > gameState.currentMap.mapWidth ? 0 : command.destX;
                    }

                    if (gameState.currentMap.mapHeight >= 360) {
                        command.destY = (short) (command.destY + 360 > gameState.currentMap.mapHeight ? gameState.currentMap.mapHeight - 360 : command.destY);
                    } else {
                        command.destY = command.destY + 360 > gameState.currentMap.mapHeight ? 0 : command.destY;
                    }

                    command.firstRun = false;
                }

                int dx = command.yaw - command.destX;
                int dy = command.pitch - command.destY;

                // Once yaw and pitch reach the target, the camera is set exactly to it and the
                // command ends.
                if (dx == 0 && dy == 0) {
                    // 到达目标，完成
                    Hero.cameraX = command.destX;
                    Hero.cameraY = command.destY;
                    command.done = true;
                    break;
                }

                // 计算移动方向
                int dirX = dx < 0 ? 1 : -1;
                int dirY = dy < 0 ? 1 : -1;

                // The speed is split across the axes in proportion to |dx| and |dy|, scaled by
                // integerSqrt of the squared distance.
                int moveX = dirX * command.speed * Math.abs(dx) / integerSqrt(dx * dx + dy * dy);
                int moveY = dirY * command.speed * Math.abs(dy) / integerSqrt(dx * dx + dy * dy);

                // A moving axis moves at least 1 pixel per call and at most its remaining
                // distance, so the last step lands exactly on the target.
                if (dx != 0) {
                    moveX = dirX * Math.max(1, Math.abs(moveX));
                }
                if (dy != 0) {
                    moveY = dirY * Math.max(1, Math.abs(moveY));
                }

                moveX = (byte) dirX * Math.min(Math.abs(moveX), Math.abs(dx));
                moveY = (byte) dirY * Math.min(Math.abs(moveY), Math.abs(dy));

                // 执行移动
                if (dx != 0) {
                    command.yaw += moveX;
                    // The camera follows yaw, but is held at mapWidth - 360 near the right edge.
                    // Pitch below is handled the same way against mapHeight.
                    command.yaw = command.yaw < 0 ? 0 : command.yaw;
                    Hero.cameraX = (short) (command.yaw + 360 > gameState.currentMap.mapWidth ? gameState.currentMap.mapWidth - 360 : command.yaw);
                }

                if (dy != 0) {
                    command.pitch += moveY;
                    command.pitch = command.pitch < 0 ? 0 : command.pitch;
                    Hero.cameraY = (short) (command.pitch + 360 > gameState.currentMap.mapHeight ? gameState.currentMap.mapHeight - 360 : command.pitch);
                }
                break;

            // Type 28: kind 0 switches the bars at once. Any other kind animates them in state 57,
            // starting borderStep at 0 to grow or at 11 to shrink. Example: divisor 6 gives bars
            // 60 pixels high.
            case 28:
                // 效果设置
                if (command.kind == 0) {
                    hasBorder = command.operation == 0;
                    if (hasBorder) {
                        rotationStep = (short) (360 / command.divisor);
                    }
                } else {
                    reversed = command.operation == 0;
                    borderStep = (byte) (reversed ? 0 : 11);
                    rotationStep = (short) (360 / command.divisor);
                    changeState(state, (byte) 57);
                }
                command.done = true;
                break;

            // Type 29 writes a global flag. flags[0] is the one keyEquipMenu checks before opening
            // the equipment list.
            case 29:
                // 设置标志
                GameConstants.flags[command.flagIndex] = command.flagValue;
                command.done = true;
                break;
        }
    }

  /**
   * Runs the script one group at a time: groupStart is the first command of the current group, and
   * groupSize counts it plus the chained commands after it. Effects from a group are released only
   * when every command in that group has finished.
   */
  private void advanceSequence() {
    if (commands != null) {
      // A chained group ends only when every command in it is done. Until then groupSize falls
      // back to 1, and the loop below grows the group again, calling each unfinished command once
      // more.
      if (groupChained) {
        boolean allFinished = true;
        for (int i = 0; i < groupSize; i++)
          allFinished &= commands[groupStart + i].done; 
        if (allFinished) {
          for (int i = 0; i < effectsFirst.size(); i++) {
            Effect effect = (Effect)effectsFirst.elementAt(i);
            GameEngine.sceneData.releaseFile(effect.spriteId);
          } 
          for (int i = 0; i < effectsSecond.size(); i++) {
            Effect effect = (Effect)effectsSecond.elementAt(i);
            GameEngine.sceneData.releaseFile(effect.spriteId);
          } 
          effectsFirst.removeAllElements();
          effectsSecond.removeAllElements();
          // Effect files are released only when the whole group ends, because effects are found by
          // the group tag groupStart + groupSize - 1.
          groupStart = (short)(groupStart + groupSize);
        } 
        groupSize = 1;
        groupChained = false;
      } else if (commands[groupStart].done) {
        // A single command moves on as soon as it is done, releasing any effect files it loaded.
        for (int i = 0; i < effectsFirst.size(); i++) {
          Effect effect = (Effect)effectsFirst.elementAt(i);
          GameEngine.sceneData.releaseFile(effect.spriteId);
        } 
        for (int i = 0; i < effectsSecond.size(); i++) {
          Effect effect = (Effect)effectsSecond.elementAt(i);
          GameEngine.sceneData.releaseFile(effect.spriteId);
        } 
        effectsFirst.removeAllElements();
        effectsSecond.removeAllElements();
        groupStart = (short)(groupStart + 1);
      } 
      // Once every command has been consumed, scriptFinished is set and nothing more is executed.
      if (groupStart >= commands.length) {
        scriptFinished = true;
        return;
      } 
      // start the current command and every chained command that follows it
      while (groupStart < commands.length) {
        // Each pass calls the last command of the group so far, skipping done ones. If the next
        // command is chained, it joins the group and runs on the next pass. Example: groupStart 10
        // with 11 and 12 chained calls 10, 11 and 12 in one call and leaves groupSize at 3.
        if (!commands[groupStart + groupSize - 1].done)
          executeCommand(commands[groupStart + groupSize - 1]); 
        if (groupStart + groupSize == commands.length || !commands[groupStart + groupSize].chained)
          return; 
        groupSize++;
        groupChained = true;
      } 
    } 
  }
  
  /**
   * Runs the script one step from onHide in state 3. State 54, entered by command 21, keeps
   * control. When the script has finished, refreshView clears it. An event waiting at
   * pendingAction 1 then gets its choice list (state 2), any other pending step returns to state
   * 1, and free play resumes in state 0 otherwise.
   */
  public void updateState() {
    advanceSequence();
    if (state == 54)
      return; 
    if (scriptFinished) {
      refreshView();
      if (pendingAction != -1) {
        switch (pendingAction) {
          case 1:
            scrollPos = 0;
            scrollOffset = 0;
            setLayout(154, 98, 142, 32);
            allocateTextSlots(events[currentEvent].targets.length);
            for (int i = 0; i < events[currentEvent].targets.length; i++) {
              short choice = events[currentEvent].targets[i][0];
              // A target that is another event shows that event's label, spriteFrames[11][choice].
              // A target equal to the current event shows spriteFrames[10][0], and a negative one
              // shows spriteFrames[10][|choice| - 1], so -2 shows entry 1.
              if (choice >= 0 && choice != currentEvent) {
                setTextLines(spriteFrames[11][choice], 142, 32, i);
              } else {
                setTextLines(spriteFrames[10][(choice == currentEvent) ? 0 : (Math.abs(choice) - 1)], 142, 32, i);
              } 
            } 
            changeState(state, (byte)2);
            break;
          default:
            changeState(state, (byte)1);
            break;
        } 
      } else {
        changeState(state, (byte)0);
      } 
    } 
  }
  
  /**
   * Reads one page set into animState from a dialogue file. The file holds an id count, that many
   * ids, a table of as many ints, and then the records. Record k starts at the int stored at table
   * position k - 1, and record 0 starts at offset 0. An unknown id leaves animState as it was, and
   * any read error is ignored.
   */
  private void loadMissionData(short id, String path) {
    try {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
      boolean found = false;
      short count = dataInputStream.readShort();
      for (short index = 0; index < count; index++) {
        if (id == dataInputStream.readShort()) {
          found = true;
          // From here on, id holds the record index, not the dialogue id.
          id = index;
          dataInputStream.skip((count - 1 - index) * 2);
          break;
        } 
      } 
      if (!found) {
        dataInputStream.close();
        return; 
      }
      int offset = 0;
      if (id != 0) {
        // Skips to table entry id - 1 and reads where this record starts. It then reads one more
        // entry and skips the rest of the table, leaving the stream at the first record.
        dataInputStream.skip((id - 1) * 4);
        offset = dataInputStream.readInt();
      } 
      dataInputStream.readInt();
      dataInputStream.skip((count - id - 1) * 4);
      dataInputStream.skip(offset);
      // Local frameCount holds the number of pages and shadows the field of the same name.
      short frameCount = dataInputStream.readShort();
      animState.pageLines = new int[frameCount][][][];
      animState.pageInfo = new short[frameCount][7];
      // Each record has its own table of one int per page. It is skipped, and the pages are read
      // in order instead.
      dataInputStream.readInt();
      dataInputStream.skip((frameCount - 1) * 4);
      for (int frame = 0; frame < frameCount; frame++) {
        // Each page has seven header shorts followed by its lines. Each line is a list of ints,
        // then a byte length followed by length / 2 unsigned shorts. For example, a length of 10
        // gives 5 shorts.
        for (int field = 0; field < 7; field++)
          animState.pageInfo[frame][field] = dataInputStream.readShort(); 
        short partCount = dataInputStream.readShort();
        animState.pageLines[frame] = new int[partCount][2][];
        for (int part = 0; part < partCount; part++) {
          short valueCount = dataInputStream.readShort();
          animState.pageLines[frame][part][0] = new int[valueCount];
          for (int i = 0; i < valueCount; i++)
            animState.pageLines[frame][part][0][i] = dataInputStream.readInt(); 
          short shortCount = (short)(dataInputStream.readShort() / 2);
          animState.pageLines[frame][part][1] = new int[shortCount];
          for (int i = 0; i < shortCount; i++)
            animState.pageLines[frame][part][1][i] = dataInputStream.readUnsignedShort() & 0xFFFF; 
        } 
      } 
      dataInputStream.close();
      return;
    } catch (Exception exception) {}
  }
  
  /**
   * Field 5 of pageInfo selects the target and must be 0 or more to bind one. A nonzero field 4
   * means the target is found by map entity id; otherwise field 5 is an index into units.
   * Field 6 is a one-based action, so 0 becomes actionIndex -1.
   */
  private void bindAnimationTarget() {
    // The previous target stops its animation before a new one is chosen.
    if (animState.target != null) {
      animState.target.actionIndex = -1;
      animState.target.actionFrame = 0;
    } 
    if (animState.pageInfo[animState.currentPage][5] >= 0) {
      if (animState.pageInfo[animState.currentPage][4] != 0) {
        for (int i = 0; i < gameState.currentMap.actors.length; i++) {
          if (gameState.currentMap.actors[i].id == animState.pageInfo[animState.currentPage][5]) {
            animState.target = gameState.currentMap.actors[i];
            animState.target.actionIndex = (byte)(animState.pageInfo[animState.currentPage][6] - 1);
            animState.target.actionFrame = 0;
            return;
          } 
        } 
        // No map actor with that id: animState.target keeps the old reference, which has already
        // been stopped above.
        return;
      } 
      animState.target = units[animState.pageInfo[animState.currentPage][5]];
      animState.target.actionIndex = (byte)(animState.pageInfo[animState.currentPage][6] - 1);
      animState.target.actionFrame = 0;
    } 
  }
  
  /**
   * Swaps the dialogue portrait. The current one is released first, and the new id is loaded only
   * if it lies in 302 to 301 + tableShorts[15]. A field 1 of 0 gives 301, which is outside the
   * range, so the page has no portrait and pendingSprite stays -1. A field 1 of 3 loads 304.
   */
  private void loadSegment(short spriteId) {
    GameEngine.sceneData.releaseFile(animState.pendingSprite);
    animState.pendingSprite = -1;
    if (spriteId > 301 && spriteId <= 301 + GameConstants.tableShorts[15]) {
      animState.pendingSprite = spriteId;
      GameEngine.sceneData.loadFile("/s/" + animState.pendingSprite + ".otr", animState.pendingSprite);
    } 
  }
  
  /**
   * Prepares the map view for state 50. Frame 0 of resource 396 holds rectangles of 4 shorts each
   * (x, y, width, height), and column 3 of the channel's row in tableBytes picks the one for this
   * map. Markers of active events come from missionMAP.bin, which holds one rectangle index per
   * event id.
   */
  private void initMissionMap() {
    background = Image.createImage(160, 140);
    backgroundGraphics = background.getGraphics();
    GameEngine.sceneData.loadFile("/s/396.otr", 396);
    int[] imageIds = { 6, 21 };
    loadImages(uiImages, imageIds, "n");
    mapScrollY = 0;
    mapScrollX = 0;
    short[] rects = GameEngine.sceneData.getFrameRects(396, 0, 0);
    // The anchor is the negated centre of the rectangle. For example, x 40 with width 20 gives
    // -50.
    anchorX = -(rects[GameConstants.tableBytes[gameState.channel][3] * 4] + rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 2] / 2);
    anchorY = -(rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 1] + rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 3] / 2);
    // The unit's world position is scaled into the rectangle and then centred. With width 40, x
    // 240 on a 480 wide map gives 40 * 240 / 480 - 20 = 0, the middle.
    unitMarkerX = rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 2] * units[selectedUnit].x / gameState.currentMap.mapWidth - rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 2] / 2;
    unitMarkerY = rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 3] * units[selectedUnit].y / gameState.currentMap.mapHeight - rects[GameConstants.tableBytes[gameState.channel][3] * 4 + 3] / 2;
    short[] bounds = GameEngine.sceneData.getBounds(396, 0, 0);
    // Scroll limits are the frame bounds shifted by the anchor.
    minScrollX = bounds[0] - anchorX;
    maxScrollX = bounds[0] + bounds[2] - anchorX;
    minScrollY = bounds[1] - anchorY;
    maxScrollY = bounds[1] + bounds[3] - anchorY;
    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/missionMAP.bin"));
    try {
      // The file holds a count, one unused short, and then count marker indices indexed by event
      // id. A negative index means that event has no marker.
      short count = dataInputStream.readShort();
      dataInputStream.readShort();
      short[] markerIndices = new short[count];
      for (int i = 0; i < count; i++)
        markerIndices[i] = dataInputStream.readShort(); 
      dataInputStream.close();
      for (int i = 0; i < activeEvents.size(); i++) {
        int eventIndex = ((Integer)activeEvents.elementAt(i)).intValue();
        // Only events with active == 1 get a dot. Group 0 goes to primaryDots and every other
        // group to secondaryDots, each dot at the centre of its rectangle.
        if (events[eventIndex].active == 1)
          if (events[eventIndex].group == 0) {
            short marker = markerIndices[eventIndex];
            if (marker >= 0) {
              primaryDots.addElement(new Integer(rects[marker * 4] + rects[marker * 4 + 2] / 2));
              primaryDots.addElement(new Integer(rects[marker * 4 + 1] + rects[marker * 4 + 3] / 2));
            } 
          } else {
            short marker = markerIndices[eventIndex];
            if (marker >= 0) {
              secondaryDots.addElement(new Integer(rects[marker * 4] + rects[marker * 4 + 2] / 2));
              secondaryDots.addElement(new Integer(rects[marker * 4 + 1] + rects[marker * 4 + 3] / 2));
            } 
          }  
      } 
    } catch (IOException exception) {
      exception.printStackTrace();
    } 
  }
  
  /**
   * Undoes initMissionMap when state 50 is left: drops the image, releases resource 396 and ui
   * images 6 and 21, and empties both dot lists.
   */
  private void releaseMissionMap() {
    background = null;
    backgroundGraphics = null;
    GameEngine.sceneData.releaseFile(396);
    int[] imageIds = { 6, 21 };
    clearImages(uiImages, imageIds);
    primaryDots.removeAllElements();
    secondaryDots.removeAllElements();
  }
  
  /**
   * Loads another map. The current one is parked in previousMap so tick can release its actors'
   * sprites later, and currentMap is null while loadMap runs. The selected unit's pose is then
   * reset to 0.
   */
  public void startMission(short mapId, short entry) {
    if (gameState.currentMap != null)
      gameState.previousMap = gameState.currentMap; 
    gameState.currentMap = null;
    gameState.loadMap(mapId, entry);
    units[selectedUnit].setPose((byte)0, true);
  }
  
  /**
   * Every state change resets the selected unit's pose to 0 before the base class switches the
   * state and calls onEvent.
   */
  public void changeState(byte oldState, byte newState) {
    units[selectedUnit].setPose((byte)0, true);
    super.changeState(oldState, newState);
  }
  
  /**
   * Fills battleScreen's enemies and heroes and starts the battle flash (state 6). In random mode
   * enemyCount is unused and 1 to 3 enemies are drawn. In fixed mode enemyCount slots are made and
   * filled in order with the ids other than -1, whose number must not exceed enemyCount.
   */
  public void assignUnits(boolean fixedOrder, int enemyCount, short[] enemyIds) {
    int validIdCount = enemyIds.length;
    if (!fixedOrder) {
      midlet.battleScreen.enemies = new Monster[GameScreenCanvas.randomInt(1, 3)];
      int[] order = GameScreenCanvas.shuffledIndices(midlet.battleScreen.enemies.length);
      // Sorts the ids in descending order, so negative ids end up last and the first validIdCount
      // entries are the usable ones. randomInt then picks among those. The caller's array is
      // reordered in place.
      for (int i = 0; i < enemyIds.length - 1; i++) {
        for (int k = 0; k < enemyIds.length - 1 - i; k++) {
          if (enemyIds[k] < enemyIds[k + 1]) {
            short swap = enemyIds[k];
            enemyIds[k] = enemyIds[k + 1];
            enemyIds[k + 1] = swap;
          } 
        } 
      } 
      for (int i = 0; i < enemyIds.length; i++) {
        if (enemyIds[i] < 0)
          validIdCount--; 
      } 
      for (int i = 0; i < midlet.battleScreen.enemies.length; i++) {
        midlet.battleScreen.enemies[i] = new Monster();
        midlet.battleScreen.enemies[i].groupIndex = (byte)(order[i] - 1);
        midlet.battleScreen.enemies[i].setPosition(BattleScreen.leftSlots[midlet.battleScreen.enemies.length - 1][midlet.battleScreen.enemies[i].groupIndex][0], BattleScreen.leftSlots[midlet.battleScreen.enemies.length - 1][midlet.battleScreen.enemies[i].groupIndex][1]);
        midlet.battleScreen.enemies[i].homeX = midlet.battleScreen.enemies[i].posX;
        midlet.battleScreen.enemies[i].homeY = midlet.battleScreen.enemies[i].posY;
        midlet.battleScreen.enemies[i].nameIndex = enemyIds[GameScreenCanvas.randomInt(0, validIdCount - 1)];
      } 
      // Enemies are sorted by groupIndex, so the array order matches the placement order.
      for (int i = 0; i < midlet.battleScreen.enemies.length - 1; i++) {
        for (int k = 0; k < midlet.battleScreen.enemies.length - 1 - i; k++) {
          if (midlet.battleScreen.enemies[k].groupIndex > midlet.battleScreen.enemies[k + 1].groupIndex) {
            Monster swap = midlet.battleScreen.enemies[k];
            midlet.battleScreen.enemies[k] = midlet.battleScreen.enemies[k + 1];
            midlet.battleScreen.enemies[k + 1] = swap;
          } 
        } 
      } 
      BattleScreen.randomEncounter = true;
    } else {
      midlet.battleScreen.enemies = new Monster[enemyCount];
      int slot = 0;
      for (int i = 0; i < enemyIds.length; i++) {
        if (enemyIds[i] != -1) {
          midlet.battleScreen.enemies[slot] = new Monster();
          midlet.battleScreen.enemies[slot].groupIndex = (byte)slot;
          midlet.battleScreen.enemies[slot].setPosition(BattleScreen.leftSlots[midlet.battleScreen.enemies.length - 1][slot][0], BattleScreen.leftSlots[midlet.battleScreen.enemies.length - 1][slot][1]);
          midlet.battleScreen.enemies[slot].homeX = midlet.battleScreen.enemies[slot].posX;
          midlet.battleScreen.enemies[slot].homeY = midlet.battleScreen.enemies[slot].posY;
          midlet.battleScreen.enemies[slot].nameIndex = enemyIds[i];
          slot++;
        } 
      } 
      BattleScreen.randomEncounter = false;
    } 
    midlet.battleScreen.heroes = new Hero[reserves];
    int slot = 0;
    // Heroes are the party members with inParty set, taken in party order, one slot each, so
    // reserves must equal that count. With exactly three heroes the member comes from
    // partyOrder[(i + 2) % 3]: i = 0, 1, 2 picks positions 2, 0, 1, putting the last member first.
    for (int i = 0; i < partySize; i++) {
      if (units[partyOrder[i]].inParty) {
        if (midlet.battleScreen.heroes.length == 3) {
          midlet.battleScreen.heroes[slot] = units[partyOrder[(i + 2) % 3]];
        } else {
          midlet.battleScreen.heroes[slot] = units[partyOrder[i]];
        } 
        midlet.battleScreen.heroes[slot].groupIndex = (byte)slot;
        midlet.battleScreen.heroes[slot].setPosition(BattleScreen.rightSlots[reserves - 1][slot][0], BattleScreen.rightSlots[reserves - 1][slot][1]);
        midlet.battleScreen.heroes[slot].homeX = midlet.battleScreen.heroes[slot].posX;
        midlet.battleScreen.heroes[slot].homeY = midlet.battleScreen.heroes[slot].posY;
        slot++;
      } 
    } 
    // The map is parked in previousMap before battle, the same hand-off that startMission uses.
    gameState.previousMap = gameState.currentMap;
    changeState(state, (byte)6);
  }
  
  /**
   * Updates the map actors that are visible and have a size. Kind 0 needs only the visibility
   * flag, and kind 1 also needs enabled. Actors of any other kind are not updated here.
   */
  private void activateReadyUnits() {
    for (int i = 0; i < gameState.currentMap.actors.length; i++) {
      if ((gameState.currentMap.actors[i].kind == 0 && Actor.actorVisible[gameState.currentMap.actors[i].id]
          || gameState.currentMap.actors[i].kind == 1 && Actor.actorVisible[gameState.currentMap.actors[i].id] && gameState.currentMap.actors[i].enabled)
          && gameState.currentMap.actors[i].width > 0 && gameState.currentMap.actors[i].height > 0)
        gameState.currentMap.actors[i].update(); 
    } 
  }
  
  /**
   * Draws the map scene. A map smaller than the 360 screen is centred, so a 320 wide map gets an
   * offset of 20, and the margins are filled at the end. Actors, units, first-list effects and
   * upper-layer objects are merged into one sorted draw order, so objects lower on the map overlap
   * those above.
   */
  private void drawScene() {
    int offsetX = Math.max(0, (360 - gameState.currentMap.mapWidth) / 2);
    int offsetY = Math.max(0, (360 - gameState.currentMap.mapHeight) / 2);
    graphics.translate(offsetX, offsetY);
    Vector visible = new Vector();
    for (int i = 0; i < gameState.currentMap.actors.length; i++) {
      // Actors up to 16 pixels outside the camera view are kept, so sprites entering at the edge
      // are drawn.
      if (gameState.currentMap.actors[i].x >= Hero.cameraX - 16 && gameState.currentMap.actors[i].x < Hero.cameraX + 360 + 16
          && gameState.currentMap.actors[i].y >= Hero.cameraY - 16 && gameState.currentMap.actors[i].y < Hero.cameraY + 360 + 16)
        visible.addElement(gameState.currentMap.actors[i]); 
    } 
    Actor[] entities = new Actor[visible.size()];
    visible.copyInto(entities);
    visible.removeAllElements();
    Vector upperObjects = new Vector();
    Vector groundObjects = new Vector();
    // Objects on layer 0 are drawn flat before everything else. Objects on every other layer are
    // sorted together with the actors.
    for (int layer = 0; layer < gameState.currentMap.layers.length; layer++) {
      for (int i = 0; i < gameState.currentMap.layers[layer].length; i++) {
        if (hasVisibleTile(gameState.currentMap.layers[layer][i]))
          if (layer == 0) {
            groundObjects.addElement(gameState.currentMap.layers[layer][i]);
          } else {
            upperObjects.addElement(gameState.currentMap.layers[layer][i]);
          }  
      } 
    } 
    AnimationPlayer[] objects = new AnimationPlayer[upperObjects.size()];
    upperObjects.copyInto(objects);
    upperObjects.removeAllElements();
    // each key: index in the lowest three digits, kind in the thousands digit, position above
    drawOrder = new int[entities.length + objects.length + units.length + effectsFirst.size()];
    int slot = 0;
    // Example key: entity 3 at x 5, y 7 gets 3 + 50000 + 7000000 = 7050003. y weighs 100 times as
    // much as x, and the kind digit (0 to 3) tells the loop below which array the index belongs
    // to. Objects use their tile position times 16.
    for (int i = 0; i < entities.length; i++, slot++)
      drawOrder[slot] = i + entities[i].x * 10000 + entities[i].y * 1000000; 
    for (int i = 0; i < units.length; i++, slot++)
      drawOrder[slot] = i + 1000 + units[i].x * 10000 + units[i].y * 1000000; 
    for (int i = 0; i < effectsFirst.size(); i++, slot++)
      drawOrder[slot] = i + 2000 + ((Effect)effectsFirst.elementAt(i)).x * 10000 + ((Effect)effectsFirst.elementAt(i)).y * 1000000; 
    for (int i = 0; i < objects.length; i++, slot++)
      drawOrder[slot] = i + 3000 + objects[i].tileX * 16 * 10000 + objects[i].tileY * 16 * 1000000; 
    sortAscending(drawOrder);
    // screen shake
    if (screenEffect >= 5)
      if (midlet.frameCounter % 4 == 0) {
        graphics.translate(-2, -2);
      } else if (midlet.frameCounter % 4 == 1) {
        graphics.translate(2, 2);
      } else if (midlet.frameCounter % 4 == 2) {
        graphics.translate(2, -2);
      } else {
        graphics.translate(-2, 2);
      }  
    if (gameState.backdrop != null) {
      // The backdrop is drawn with the camera clamped to 0 or more, and the clamped values are
      // kept.
      Hero.cameraX = (short)Math.max(0, Hero.cameraX);
      Hero.cameraY = (short)Math.max(0, Hero.cameraY);
      gameState.drawBackdrop((int)Hero.cameraX, (int)Hero.cameraY);
    } 
    for (int i = 0; i < groundObjects.size(); i++)
      ((AnimationPlayer)groundObjects.elementAt(i)).draw(); 
    groundObjects.removeAllElements();
    for (int i = 0; i < drawOrder.length; i++) {
      if (drawOrder[i] / 1000 % 10 == 3) {
        objects[drawOrder[i] % 1000].draw();
      } else if (drawOrder[i] / 1000 % 10 == 2) {
        ((Effect)effectsFirst.elementAt(drawOrder[i] % 1000)).draw(false);
      } else if (drawOrder[i] / 1000 % 10 == 1) {
        units[drawOrder[i] % 1000].draw();
      } else if (drawOrder[i] / 1000 % 10 == 0) {
        entities[drawOrder[i] % 1000].draw();
      } 
    } 
    // Reverses this frame's shake offset, so the overlays and margins that follow are drawn
    // without shake.
    if (screenEffect >= 5)
      if (midlet.frameCounter % 4 == 0) {
        graphics.translate(2, 2);
      } else if (midlet.frameCounter % 4 == 1) {
        graphics.translate(-2, -2);
      } else if (midlet.frameCounter % 4 == 2) {
        graphics.translate(-2, 2);
      } else {
        graphics.translate(2, -2);
      }  
    // Column 1 of the channel's row picks the overlay drawn over the scene.
    switch (GameConstants.tableBytes[gameState.channel][1]) {
      case 1:
        drawMapOverlay();
        break;
      case 2:
        updateClouds();
        break;
      case 3:
        updateDust();
        break;
      default:
        break;
    } 
    for (int i = 0; i < effectsSecond.size(); i++)
      ((Effect)effectsSecond.elementAt(i)).draw(true); 
    // screenEffect % 5 picks a flash. Values 1 to 3 fill the screen with colors[value - 1] on
    // frames where frameCounter % 5 is 0 or 2. Value 4 fills with colors[1] and then colors[2] on
    // frames 0 and 1. Example: screenEffect 7 gives value 2, so the screen shakes and flashes
    // colors[1].
    switch (screenEffect % 5) {
      case 1:
      case 2:
      case 3:
        if (midlet.frameCounter % 5 != 0 && midlet.frameCounter % 5 != 2)
          break; 
        fillColoredRect(GameConstants.colors[screenEffect % 5 - 1], 0, 0, 360, 360, 0);
        break;
      case 4:
        if (midlet.frameCounter % 5 < 2)
          fillColoredRect(GameConstants.colors[1 + midlet.frameCounter % 5], 0, 0, 360, 360, 0); 
        break;
      default:
        break;
    } 
    // The translation is undone before the margins are filled, so the four fills cover the screen
    // outside the centred map.
    graphics.translate(-offsetX, -offsetY);
    fillColoredRect(0, 0, 0, 360, offsetY, 0);
    fillColoredRect(0, 0, 360 - offsetY, 360, offsetY, 0);
    fillColoredRect(0, 0, offsetY, offsetX, 360 - 2 * offsetY, 0);
    fillColoredRect(0, 360 - offsetX, offsetY, offsetX, 360 - 2 * offsetY, 0);
    // Each bar extends past the screen edge, and four 120 wide strips of uiImages[24] are drawn
    // along its inner edge, so the strips move with rotationStep.
    if (hasBorder) {
      fillColoredRect(0, 0, -15, 360, rotationStep, 0);
      fillColoredRect(0, 0, 360 - rotationStep + 15, 360, rotationStep, 0);
      int tiles = 4;
      for (int i = 0; i < tiles; i++) {
        drawClippedImage(uiImages[24], i * 120 * 1, rotationStep - 15, 120, 45, 0, 0);
        graphics.setClip(0, 0, 360, 360);
        graphics.drawRegion(uiImages[24], 0, 0, 120, 45, 3, i * 120 * 1, 315 - rotationStep + 15, 0);
      } 
    } 
    // effectTimer counts down once per drawn frame, and command 15 ends when it reaches 0.
    if (effectTimer > 0)
      effectTimer--; 
    drawOrder = null;
  }

	// True when any sprite piece of the animation's current frame overlaps the camera view.
	private boolean hasVisibleTile(AnimationPlayer anim) {
		// Each frame holds triples of sprite id, x offset and y offset, and spriteRegions gives
		// the image and region for a sprite. The fields of anim are overwritten for every piece
		// checked, so after a call they describe the last piece looked at.
		for (int i = 0; i < AnimationPlayer.animations[anim.animIndex][anim.frame].length / 3; i ++) {
			anim.spriteId = AnimationPlayer.animations[anim.animIndex][anim.frame][i * 3];
			anim.offsetX = AnimationPlayer.animations[anim.animIndex][anim.frame][(i * 3) + 1] * 1;
			anim.offsetY = AnimationPlayer.animations[anim.animIndex][anim.frame][(i * 3) + 2] * 1;
			anim.imageIndex = AnimationPlayer.spriteRegions[anim.spriteId][0];
			anim.regionX = AnimationPlayer.spriteRegions[anim.spriteId][1] * 1;
			anim.regionY = AnimationPlayer.spriteRegions[anim.spriteId][2] * 1;
			anim.regionWidth = AnimationPlayer.spriteRegions[anim.spriteId][3] * 1;
			anim.regionHeight = AnimationPlayer.spriteRegions[anim.spriteId][4] * 1;
			// Pieces are placed around the tile centre (tileX * 16 + 8) plus their offset. A piece
			// counts when any part of its region lies inside the 360 by 360 camera view.
			anim.screenX = (anim.tileX * 16 - anim.regionWidth / 2) + anim.offsetX + 8;
			anim.screenY = (anim.tileY * 16 - anim.regionHeight / 2) + anim.offsetY + 8;
			if (anim.screenX > Hero.cameraX - anim.regionWidth && anim.screenX < Hero.cameraX + 360 && anim.screenY > Hero.cameraY - anim.regionHeight && anim.screenY < Hero.cameraY + 360) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Insertion sort in place. Equal keys keep their order, because shifting stops at the first
	 * value less than or equal to current.
	 */
	public void sortAscending(int[] values) {
		for (int j = 1; j < values.length; j++) {
			int current = values[j];
			for (int k = j - 1; k >= 0; k--) {
				if (current >= values[k]) {
					values[k + 1] = current;
					break;
				}
				values[k + 1] = values[k];
				// No element smaller than or equal to current was found, so current goes to the front.
				if (k == 0) {
					values[0] = current;
				}
			}
		}
	}

	/**
	 * Stops the selected unit when any of the four direction codes is released, whatever its
	 * facing.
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

	/**
	 * Keys in free play. The four direction codes turn the unit (-1 to facing 0, -2 to 2, -3 to 3,
	 * -4 to 1) and start it walking. 49 opens the map view, 51 opens the list panel (menuPage 4)
	 * with its menu open, and -7 opens the party card (menuPage 0).
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case 51:
				// selection remembers the state to return to. menuOpen is set after
				// showCurrentScreen, because that call closes the menu.
				selection = state;
				tabPosition = 0;
				menuPage = 4;
				showCurrentScreen();
				menuOpen = true;
			break;
			case -1:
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
				changeState(state, (byte) 50);
			break;
			case -6:
				// Confirm interacts with actorAhead while the unit is in stance 1, stopping the
				// actor's animation first. Otherwise it opens the page select menu only when
				// midlet.pendingKey also holds -6, as onMainClick sets it around its corner
				// button.
				if (units[selectedUnit].stance == 1 && actorAhead != null) {
					actorAhead.actionIndex = -1;
					actorAhead.actionFrame = 0;
					// A non-negative trigger index runs that trigger. Otherwise the slot's own script
					// is loaded.
					if (slots[actorAhead.id].getEventIndex() >= 0) {
						trigger(slots[actorAhead.id].getEventIndex());
					} else {
						load(slots[actorAhead.id].getMessageId(), slots[actorAhead.id].getMessageArg());
					}
				} else if (midlet.pendingKey == -6) {
					selectedPage = 0;
					changeState(state, (byte) 51);
				}
			break;
			case -7:
				// The party card opens on tab 0, with selection set to -128 instead of a state.
				selection = -128;
				menuPage = 0;
				tabPosition = 0;
				showCurrentScreen();
			break;
		}
	}
	/**
	 * Any key except -2 closes the state 55 dialogue and resumes the script in state 3.
	 */
	private void handleDialogKey(int resolvedKey) {
		switch (resolvedKey) {
			case -2:
			break;
			default:
				animState.reset();
				changeState(state, (byte) 3);
		}
	}

	/**
	 * Pages through the dialogue of state 5. Each key except -2 scrolls the text by the number of
	 * lines shown. Once a line's text has scrolled past its end, the next line of the page starts,
	 * then the next page, and after the last page the dialogue ends and the script resumes.
	 * Example: with 5 lines shown and 8 lines in total, two presses pass the end.
	 */
	private void advanceScrollCursor(int keyCode) {
		switch (keyCode) {
			case -2:

			break;
			default:
				textScrolls[0] += textLineCounts[0];
				if (textScrolls[0] >= textPages[0].length) {
					if (animState.currentLine >= animState.pageLines[animState.currentPage].length - 1) {
						if (animState.currentPage >= animState.pageLines.length - 1) {
							if (animState.target != null) {
								animState.target.actionIndex = -1;
								animState.target.actionFrame = 0;
							}
							animState.reset();
							textPages = null;
							changeState(state, (byte) 3);
							return;
						} else {
							// A new page rebinds the animation target and swaps the portrait
							// before its first line is laid out.
							animState.currentPage++;
							animState.currentLine = 0;
							bindAnimationTarget();
							loadSegment((short)(301 + animState.pageInfo[animState.currentPage][1]));
						}
					} else animState.currentLine += 1;
					// Layout width is 346, or 236 when pendingSprite is not -1. This runs after
					// either a frame or a sequence advance.
					setTextLines(animState.pageLines[animState.currentPage][animState.currentLine], 346 - (animState.pendingSprite != -1 ? 110 : 0), 24 + 8, 0);
				}
		}
	}


	/**
	 * Two-option shop menu (state 22). Option 0 fills displayList from the ids in
	 * GameConstants.pathData[categoryIndex] and opens the buy list (24). Option 1 lists owned
	 * items and opens the sell list (25). mode keeps state 22, so back from either list returns
	 * here.
	 */
	private void handleTwoOptionMenuKey(int resolvedKey) {
		switch (resolvedKey) {
			case -1:
			case -2:
				dialogStep = (byte)(++dialogStep % 2);
			break;
			case -5:
			case -6:
				mode = state;
				menuOpen = true;
				switch (dialogStep) {
					case 0:


						displayList.removeAllElements();
						// categoryIndex picks both the starting tab and the collector. Categories
						// 3, 5 and 8 open on tab 0 with collectType012, category 9 on tab 6 with
						// collectType13to16, and every other listed category on tab 4 with
						// collectType8to11. An unlisted category leaves displayList empty.
						switch (categoryIndex) {
							case 0:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 1:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 2:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 3:
								highlight = 0;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType012(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 4:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 5:
								highlight = 0;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType012(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 6:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 7:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 8:
								highlight = 0;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType012(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 9:
								highlight = 6;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType13to16(GameConstants.pathData[categoryIndex][i]);
								}
							break;
						}
						scrollPos = 0;
						scrollOffset = 0;
						allocateTextSlots(1);
						setLayout(160, 84, 160, 16);
						// The first entry is selected and its description laid out. An empty list
						// leaves selectedItem null, which the list handlers check before moving.
						if(!displayList.isEmpty()) {
							selectedItem = (Item)displayList.elementAt(0);
							setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, (byte) 24);
						break;
					case 1:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						allocateTextSlots(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 1);
						if(!displayList.isEmpty()) {
							selectedItem = (Item)displayList.elementAt(0);
							setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, (byte) 25);
						break;
				}
			break;

			case -7:
				// Back returns to the state stored in selection. Returning to the list of state 73
				// reopens its menu on row 0.
				if(selection == 73) {
					menuOpen = true;
					scrollPos = 0;
				}
				changeState(state, selection);
		}
	}

	/**
	 * Four-option version of handleTwoOptionMenuKey. Options 2 and 3 also set socketItem and reset
	 * menuDelay.
	 */
	private void handleListMenuKey(int resolvedKey) {
		switch (resolvedKey) {
			case -1:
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
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 1:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 2:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 3:
								highlight = 0;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType012(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 4:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 5:
								highlight = 0;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType012(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 6:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 7:
								highlight = 4;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType8to11(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 8:
								highlight = 0;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType012(GameConstants.pathData[categoryIndex][i]);
								}
							break;
							case 9:
								highlight = 6;
								for(int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
									collectType13to16(GameConstants.pathData[categoryIndex][i]);
								}
							break;
						}
						scrollPos = 0;
						scrollOffset = 0;
						allocateTextSlots(1);
						setLayout(160, 84, 160, 16);
						if(!displayList.isEmpty()) {
							selectedItem = (Item)displayList.elementAt(0);
							setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, (byte) 24);
					break;
					case 1:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						allocateTextSlots(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 1);
						if(!displayList.isEmpty()) {
							selectedItem = (Item)displayList.elementAt(0);
							setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = null;
						}
						changeState(state, (byte) 25);
					break;
					// Options 2 and 3 open the attach and detach lists on tab 0 at socket 0. Both
					// start from the first item, which also becomes socketItem, the item whose
					// sockets are changed.
					case 2:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						menuDelay = 0;
						allocateTextSlots(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 2);
						if(!displayList.isEmpty()) {
							socketItem = selectedItem = (Item)displayList.elementAt(0);
							setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
						} else {
							selectedItem = socketItem = null;
						}
						changeState(state, (byte) 36);
					break;
					case 3:
						highlight = 0;


						scrollPos = 0;
						scrollOffset = 0;
						menuDelay = 0;
						allocateTextSlots(1);
						setLayout(160, 84, 160, 16);
						collectSlotItems(units.length + 3);
						if(!displayList.isEmpty()) {
							socketItem = selectedItem = (Item)displayList.elementAt(0);
							setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
						} else {
							socketItem = selectedItem = null;
						}
						changeState(state, (byte) 44);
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
	 * Steps through the level intro pages on any key except -2. After the last page, the command
	 * at groupStart decides: endsSequence goes to the blackout state 58, and otherwise the script
	 * resumes in state 3. commands must still be loaded at that point.
	 */
	private void advanceLevelIntro(int keyCode) {
		switch (keyCode) {
			case -2:

			break;
			default:
				if(animState.currentPage >= animState.pageLines.length - 1) {
					animState.reset();
					if(commands[groupStart].endsSequence) {
						changeState(state, (byte) 58);
					} else {
						changeState(state, (byte) 3);
					}
				} else animState.currentPage++;
		}
	}

	/**
	 * tabPosition is clamped to 0 to 3, while menuPage wraps over 0 to 6, so the two can drift
	 * apart. Every call switches the screen afterwards, even for keys not listed.
	 */
	private void handleScreenSwitchKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -1:
				if(tabPosition > 0) tabPosition--;
				menuPage = (byte)((menuPage + 6) % 7);
			break;
			case -4:
			case -2:
				if(tabPosition < 3) tabPosition++;
				menuPage = (byte)(++menuPage % 7);
			break;
		}
		showCurrentScreen();
	}

	/**
	 * Opens the screen chosen by menuPage, 0 to 6, with its menu closed. Other values do nothing.
	 */
	private void showCurrentScreen() {
		switch (menuPage) {
			case 5:
				menuOpen = false;
				loadRecords();
				selectedSlot = 0;
				changeState(state, (byte) 7);
			break;
			case 1:
				menuOpen = false;
				lastCursor = 0;
				cursor = 0;
				equipSlotIndex = 0;
				// currentEntry is set before the state change so that enterState(12) loads its
				// file.
				currentEntry = units[partyOrder[cursor]];
				changeState(state, (byte) 12);
			break;
			case 2:
				menuOpen = false;
				cursor = 0;
				scrollPos = 0;
				scrollOffset = 0;
				allocateTextSlots(1);
				// Needs the first party unit to have at least one skill entry.
				setTextLines(spriteFrames[3][units[partyOrder[cursor]].skillEntries[scrollPos][0]], 160 - 12, 48 - 16, 0);
				setLayout(160, 52, 160, 16);
				changeState(state, (byte) 31);
			break;
			case 0:
				menuOpen = false;
				lastCursor = 0;
				cursor =0;
				changeState(state, (byte) 11);
			break;
			case 3:
				menuOpen = false;

				highlight = 0;
				scrollPos = 0;
				scrollOffset = 0;
				menuDelay = 0;
				allocateTextSlots(1);
				setLayout(160, 84, 160, 16);
				// units.length as the argument selects the list used on the inventory screen. The
				// shop and socket screens pass units.length + 1 to + 3 instead.
				collectSlotItems(units.length);
				if(!displayList.isEmpty()) {
					selectedItem = (Item)displayList.elementAt(0);
					setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
				} else {
					selectedItem = null;
				}
				changeState(state, (byte) 15);
			break;
			case 6:
				menuOpen = false;
				scrollPos = 0;
				resetSlotCounts();
				changeState(state, (byte) 73);
			break;
			case 4:
				menuOpen = false;
				cursorRow = 0;
				scrollPos = 0;
				scrollOffset = 0;
				allocateTextSlots(1);
				setLayout(160, 48, 160, 16);
				// Both id lists are rebuilt from activeEvents each time the panel opens. The
				// description is laid out only when the first list has an entry.
				buildIdLists();
				if(primaryIds.length > 0) {
					setTextLines(spriteFrames[18][primaryIds[scrollPos]], 160 - 12, 80 - 4, 0);
				}
				changeState(state, (byte) 49);
			break;
		}
	}

	/**
	 * Save screen (state 7). With the menu closed, left and right change screen and confirm or
	 * down opens the slot list. With it open, up and down cycle slots 0 to 2, left or right
	 * switches to the load screen, and confirm enters state 9, which saves after 22 steps.
	 */
	private void handleSaveSlotKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -4:
				if (menuOpen) {
					loadRecords();
					selectedSlot = 0;
					changeState(state, (byte) 8);
				} else {
					handleScreenSwitchKey(resolvedKey);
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
					// Up wraps from slot 0 to slot 2, and down wraps from 2 back to 0.
					if(selectedSlot < 0) selectedSlot = 2;
				}
			break;
			case -5:
			case -6:
				if(!menuOpen) menuOpen = true;
				else {
					pageIndex = 6;
					changeState(state, (byte) 9);
				}
			break;
			case -7:
				if(menuOpen) {
					menuOpen = false;
				} else {
					changeState(state, (byte) 0);
				}
			break;
		}
	}

	/**
	 * Same pattern as handleSaveSlotKey, but keys -3 and -4 go to state 7.
	 */
	private void handleLoadSlotKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -4:
				if(menuOpen) {
	                loadRecords();
	                selectedSlot = 0;
	                changeState(state, (byte) 7);
				} else {
					handleScreenSwitchKey(resolvedKey);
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
					// Only a slot whose level is above -1 is loaded. On any other slot, confirm
					// does nothing.
					if(slotLevels[selectedSlot] > -1) {
						menuOpen = false;
						changeState(state, (byte) 64);
					}
				}
			break;
			case -7:
				if(menuOpen) {
					menuOpen = false;
				} else {
					changeState(state, (byte) 0);
				}
			break;
		}
	}

	/**
	 * List of state 73. Rows cycle over itemCounts.length. Only row 0 acts on confirm: it opens
	 * the two-option shop with category 6 and returns here on back.
	 */
	private void handleWorldSelectKey(int resolvedKey) {
		switch (resolvedKey) {
			case -3:
			case -4:
				if(!menuOpen) handleScreenSwitchKey(resolvedKey);
			break;
			case -2:
				if(!menuOpen) menuOpen = true;
				else {
					// Down wraps from the last row to 0, and up wraps from 0 to the last row.
					scrollPos = (short)(++scrollPos % itemCounts.length);
				}
			break;
			case -1:
				if(menuOpen) {
					scrollPos = (short)((scrollPos + itemCounts.length - 1) % itemCounts.length);
				}
			break;
			case -5:
			case -6:
				if(!menuOpen) {
					menuOpen = true;
				}
				else {
					switch (scrollPos) {
						case 0:
							listKind = 0;
							categoryIndex = 6;
							dialogStep = 0;
							selection = state;
							changeState(state, (byte) 22);
							break;
					}
				}
			break;
			case -7:
				if(menuOpen) {
					menuOpen = false;
				} else {
					changeState(state, (byte) 0);
				}
			break;
		}
	}

	/**
	 * Inventory screen (state 15). With the menu open, left and right cycle the eight tabs and
	 * rebuild displayList, up and down move the selection, 51 opens the detail view, and confirm
	 * on an item of type 8, 10 or 11 picks a member to use it on (state 18). With the menu closed,
	 * left and right change screen.
	 */
	private void handleItemKey(int resolvedKey) {
		switch (resolvedKey) {
			case 51: {
				if(menuOpen) {
					if(selectedItem != null) {
						setTextLines(spriteFrames[5][selectedItem.id], 160 - 8, 80 - 16, 0);
						changeState(state, (byte) 66);
					}
				}
				break;
			}
			case -2: {
				if(!menuOpen) menuOpen = true;
				else {

					if(selectedItem != null) {
						scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
						selectedItem = (Item)displayList.elementAt(scrollPos);
						setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
					}
				}
				break;
			}
			case -1: {
				if(menuOpen && selectedItem != null) {
					scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
					selectedItem = (Item)displayList.elementAt(scrollPos);
					setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
				}
				break;
			}
			case -3: {
				if(menuOpen) {
					// Adding 7 modulo 8 steps back one tab without going negative, so tab 0
					// becomes 7.
					highlight += 7;
					highlight %= 8;

					switch (highlight) {
						case 0:
							collectSlotItems(units.length);
						break;
						case 1:
							collectEquipment(units.length);
						break;
						case 2:
							collectAccessories(units.length);
						break;
						case 3:
							collectConsumables(units.length);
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
						case 7:
							collectArmor();
						break;
					}

					scrollPos = 0;
					scrollOffset = 0;

					if(!displayList.isEmpty()) {
						selectedItem = (Item)displayList.elementAt(0);
						setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
					} else {
						selectedItem = null;
					}
				} else {
					handleScreenSwitchKey(resolvedKey);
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
								collectEquipment(units.length);
							break;
							case 2:
								collectAccessories(units.length);
							break;
							case 3:
								collectConsumables(units.length);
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
							case 7:
								collectArmor();
							break;
						}

					scrollPos = 0;
					scrollOffset = 0;
					if(!displayList.isEmpty()) {
						selectedItem = (Item)displayList.elementAt(0);
						setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
					} else {
						selectedItem = null;
					}
				} else {
						handleScreenSwitchKey(resolvedKey);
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
						switch (selectedItem.type) {
							case 8:
							case 10:
							case 11:
								itemInUse = selectedItem;
								lastCursor = 0;
								cursor = 0;
								changeState(state, (byte) 18);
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
					changeState(state, (byte) 0);
				}
			}
			break;
			default: {

			}
		}
	}

	/**
	 * Closing the detail view lays the description out again at the list size of 148 by 32, since
	 * the detail view used 152 by 64.
	 */
	private void handleItemDetailKey(int keyCode) {
		switch (keyCode) {
			case -5:
			case -6:
			case -7: {
				setTextLines(spriteFrames[5][selectedItem.id], 160 - 12, 48 - 16, 0);
				changeState(state, (byte) 15);
			}
			break;
			default: {

			}
		}
	}

    /**
     * Handles keys while a party member is the target of itemInUse. The member is
     * units[partyOrder[cursor]].
     */
    private void handleUseItemKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 15);
                break;

            case -6:
            case -5:
                // With no itemInUse, confirm goes to state 21 on page 9 and applies nothing.
                if (itemInUse != null) {
                    // When current and points are both full, an item allowed to equip is refused
                    // first (state 19), so an item with both flags never reaches the use check.
                    // Type 10 items pass all three refusals and fall through to the apply
                    // step.
                    if (units[partyOrder[cursor]].hp == units[partyOrder[cursor]].maxHp &&
                        units[partyOrder[cursor]].mp == units[partyOrder[cursor]].maxMp) {

                        // Both values already at their maximum
                        if (itemInUse.hpBonus != 0 && itemInUse.type != 10) {
                            pageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 19);
                            return;
                        }
                        if (itemInUse.mpBonus != 0 && itemInUse.type != 10) {
                            pageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 20);
                            return;
                        }

                    } else if (units[partyOrder[cursor]].hp == units[partyOrder[cursor]].maxHp) {

                        // Only current already at max
                        if (itemInUse.hpBonus != 0 && itemInUse.mpBonus == 0 && itemInUse.type != 10) {
                            pageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 19);
                            return;
                        }

                    } else if (units[partyOrder[cursor]].mp == units[partyOrder[cursor]].maxMp &&
                        itemInUse.mpBonus != 0 && itemInUse.hpBonus == 0 && itemInUse.type != 10) {

                        // Only points already at max
                        pageIndex = 2;
                        frameCount = 0;
                        changeState(state, (byte) 20);
                        return;
                    }

                    // Apply item effect to target
                    Vector targetVec = new Vector();
                    targetVec.addElement(units[partyOrder[cursor]]);
                    // The effect is applied to the one member shown, and displayList is then
                    // rebuilt with collectPotions.
                    applyItemEffect(targetVec, selectedItem);

                    // Rebuild the list; drop the selection if the item is no longer listed
                    collectPotions();
                    // When the used item no longer appears in the rebuilt list, itemInUse is
                    // dropped and the first entry, if any, becomes the selection.
                    if (!containsItem(itemInUse)) {
                        itemInUse = null;
                        if (!displayList.isEmpty()) {
                            scrollPos = 0;
                            scrollOffset = 0;
                            selectedItem = (Item) displayList.elementAt(scrollPos);
                        } else {
                            selectedItem = null;
                        }
                    }
                } else {
                    pageIndex = 9;
                    frameCount = 0;
                    changeState(state, (byte) 21);
                }
                break;

            case -4:  // next party member
                lastCursor = cursor;
                // The cursor wraps around the party: with 3 members, forward from 2 goes to 0, and
                // backward from 0 goes to 2.
                cursor = (byte) ((cursor + 1) % partySize);
                break;

            case -3:  // previous party member
                lastCursor = cursor;
                cursor = (byte) ((cursor + partySize - 1) % partySize);
                break;
        }
    }

    /**
     * The confirm and back codes close the notice early and return to the skill list. frameCount
     * is zeroed, just as when the notice times out.
     */
    private void handleSkillNoMpNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 31);
                break;
        }
    }

    /**
     * Closes the caster's no-points notice (state 35) back to the target picker, state 32.
     */
    private void handleTargetNoMpNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
        }
    }

    /**
     * Closes the target-at-maximum notice (state 33) back to the target picker.
     */
    private void handleTargetFullNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
        }
    }

    /**
     * Closes the first item-use notice (state 19) back to the member picker, state 18.
     */
    private void handleHpFullNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 18);
                break;
        }
    }

    /**
     * Closes notice 20 back to the member picker, like notice 19.
     */
    private void handleMpFullNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 18);
                break;
        }
    }

    /**
     * Closes notice 21, shown when no item is in use, back to the member picker.
     */
    private void handleNoItemNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 18);
                break;
        }
    }

    /**
     * Uses a skill from one member (cursor, the caster) on another (targetCursor, the target). The
     * skill is the caster's skillEntries[scrollPos][0].
     */
    private void handleSkillTargetKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 31);
                break;

            case -6:
            case -5:
                // The caster's mp is checked against the skill cost first (notice 35 on page 1),
                // then the target's hp against its maximum (notice 33 on page 2). Only when both
                // pass is the skill applied, and the screen stays in state 32.
                if (units[partyOrder[cursor]].mp <
                        GameConstants.skillGroups[units[partyOrder[cursor]].skillEntries[scrollPos][0]].mpCost) {
                    // Not enough points
                    pageIndex = 1;
                    frameCount = 0;
                    changeState(state, (byte) 35);
                    break;

                } else if (units[partyOrder[targetCursor]].hp >=
                        units[partyOrder[targetCursor]].maxHp) {
                    // Target already at max
                    pageIndex = 2;
                    frameCount = 0;
                    changeState(state, (byte) 33);
                    break;
                }
                applySkillEffect(
                    units[partyOrder[cursor]],
                    units[partyOrder[targetCursor]],
                    units[partyOrder[cursor]].skillEntries[scrollPos][0]);
                break;

            case -4:  // next target in party
                lastTargetCursor = targetCursor;
                // lastTargetCursor keeps the previous target index. The backward step below adds
                // partySize so the index stays non-negative.
                targetCursor = (byte) ((targetCursor + 1) % partySize);
                break;

            case -3:  // previous target in party
                lastTargetCursor = targetCursor;
                targetCursor = (byte) ((targetCursor + partySize - 1) % partySize);
                break;
        }
    }

    /**
     * Skill list (state 31). With the menu open, up and down move through the member's skills,
     * left and right change member and restart at skill 0, and confirm opens the target picker.
     * Every member passed over must have at least one skill entry, since entry 0 is read at once.
     */
    private void handleSkillKey(int key) {
        switch (key) {
            case -7:
                if (menuOpen) {
                    menuOpen = false;
                } else {
                    changeState(state, (byte) 0);
                }
                break;

            case -6:
            case -5:
                if (!menuOpen) {
                    menuOpen = true;
                } else {
                    // Only skills with targetTeam 1 and targetMode 0 act on confirm; any other skill does
                    // nothing here.
                    if (GameConstants.skillGroups[units[partyOrder[cursor]].skillEntries[scrollPos][0]].targetTeam == 1 &&
                        GameConstants.skillGroups[units[partyOrder[cursor]].skillEntries[scrollPos][0]].targetMode == 0) {

                        if (units[partyOrder[cursor]].mp <
                            GameConstants.skillGroups[units[partyOrder[cursor]].skillEntries[scrollPos][0]].mpCost) {
                            // Not enough points
                            pageIndex = 1;
                            frameCount = 0;
                            changeState(state, (byte) 34);
                            break;
                        }
                        // The target picker starts at the first party member.
                        lastTargetCursor = 0;
                        targetCursor = 0;
                        changeState(state, (byte) 32);
                    }
                }
                break;

            case -4:
                if (menuOpen) {
                    scrollPos = 0;
                    scrollOffset = 0;
                    cursor = (byte) ((cursor + 1) % partySize);
                    setTextLines(
                        spriteFrames[3][units[partyOrder[cursor]].skillEntries[scrollPos][0]],
                        148, 32, 0);
                } else {
                    handleScreenSwitchKey(key);
                }
                break;

            case -3:
                if (menuOpen) {
                    scrollPos = 0;
                    scrollOffset = 0;
                    cursor = (byte) ((cursor + partySize - 1) % partySize);
                    setTextLines(
                        spriteFrames[3][units[partyOrder[cursor]].skillEntries[scrollPos][0]],
                        148, 32, 0);
                } else {
                    handleScreenSwitchKey(key);
                }
                break;

            case -2:
                if (!menuOpen) {
                    menuOpen = true;
                } else {
                    // Scrolling is bounded by the member's skillCount, and the icon follows the new
                    // row.
                    scrollPos = moveSelection(-2,
                        units[partyOrder[cursor]].skillCount, rowsVisible, scrollPos);
                    setTextLines(
                        spriteFrames[3][units[partyOrder[cursor]].skillEntries[scrollPos][0]],
                        148, 32, 0);
                }
                break;

            case -1:
                if (menuOpen) {
                    scrollPos = moveSelection(-1,
                        units[partyOrder[cursor]].skillCount, rowsVisible, scrollPos);
                    setTextLines(
                        spriteFrames[3][units[partyOrder[cursor]].skillEntries[scrollPos][0]],
                        148, 32, 0);
                }
                break;
        }
    }

    /**
     * Lists items for attaching a sub-item. Confirm saves scroll, offset and tab so that back in
     * handleSubItemListKey can restore them.
     */
    private void handleSocketListKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                displayList.removeAllElements();
                changeState(state, (byte) 23);
                break;

            case -6:
            case -5:
                if (selectedItem != null) {
                    // Saves the list position and tab so that back from the sub-item list can
                    // restore them.
                    savedScrollPos = scrollPos;
                    savedScrollOffset = scrollOffset;
                    savedHighlight = highlight;
                    socketItem = selectedItem;

                    // Only when this sub-slot is still empty
                    if (socketItem.sockets[menuDelay] == null) {
                        // The sub-item list opens on tab 6. socketItem's type picks the sub-item
                        // category that fits it: types 0 to 2 use category 1, types 3 and 4
                        // category 2, types 5 and 6 category 3, and type 7 category 4. Any other
                        // type leaves displayList unchanged.
                        highlight = 6;
                        scrollPos = 0;
                        scrollOffset = 0;
                        // Collect items matching the category
                        switch (socketItem.type) {
                            case 0: case 1: case 2:
                                collectByCategory(1);
                                break;
                            case 3: case 4:
                                collectByCategory(2);
                                break;
                            case 5: case 6:
                                collectByCategory(3);
                                break;
                            case 7:
                                collectByCategory(4);
                                break;
                        }

                        if (!displayList.isEmpty()) {
                            selectedItem = (Item) displayList.elementAt(0);
                            setTextLines(
                                spriteFrames[5][selectedItem.id],
                                148, 32, 0);
                        } else {
                            selectedItem = null;
                        }
                        changeState(state, (byte) 38);
                    }
                }
                break;

            case -4:  // next category tab
                // Tabs cycle 0, 1, 2, 3, then back to 0.
                highlight = (byte) (++highlight % 4);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 2);   break;
                    case 1: collectEquipment(units.length + 2);   break;
                    case 2: collectAccessories(units.length + 2); break;
                    case 3: collectConsumables(units.length + 2); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Item) displayList.elementAt(0);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -3:  // previous category tab
                // Adding 3 modulo 4 steps back one tab without going negative, so 0 becomes 3.
                highlight = (byte) ((highlight + 3) % 4);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 2);   break;
                    case 1: collectEquipment(units.length + 2);   break;
                    case 2: collectAccessories(units.length + 2); break;
                    case 3: collectConsumables(units.length + 2); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Item) displayList.elementAt(0);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -2:
                if (selectedItem != null) {
                    scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Item) displayList.elementAt(scrollPos);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                break;

            case -1:
                if (selectedItem != null) {
                    scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Item) displayList.elementAt(scrollPos);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                break;

            case 51:  // '3' key
                if (selectedItem != null) {
                    setTextLines(spriteFrames[5][selectedItem.id], 152, 64, 0);
                    changeState(state, (byte) 70);
                }
                break;
        }
    }

    /**
     * Reads selectedItem.id directly, so selectedItem must be non-null here. The '3' key
     * leaves the list only when an item is selected.
     */
    private void handleSocketDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0);
                changeState(state, (byte) 36);
                break;
        }
    }

    /**
     * Chooses the sub-item to attach to socketItem.
     */
    private void handleSubItemListKey(int key) {
        switch (key) {
            // Restores the list as it was before confirm, including the tab, and reselects
            // socketItem.
            case -7:  // restore the saved list state
                scrollPos = savedScrollPos;
                scrollOffset = savedScrollOffset;
                highlight = savedHighlight;

                switch (highlight) {
                    case 0: collectSlotItems(units.length + 2);   break;
                    case 1: collectEquipment(units.length + 2);   break;
                    case 2: collectAccessories(units.length + 2); break;
                    case 3: collectConsumables(units.length + 2); break;
                }

                selectedItem = socketItem;
                if (selectedItem != null) {
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                changeState(state, (byte) 36);
                break;

            case -6:
            case -5:
                if (selectedItem != null) {
                    // A candidate with a different effectId is refused (page 24) when socketItem's
                    // socketsUsed is non-zero. With socketsUsed 0, any effectId is accepted.
                    if (selectedItem.effectId != socketItem.effectId && socketItem.socketsUsed != 0) {
                        pageIndex = 24;
                        frameCount = 0;
                        changeState(state, (byte) 40);
                    } else {
                        // itemInUse keeps the chosen sub-item for the attach confirm in state 41,
                        // and page 14 is the question shown there.
                        itemInUse = selectedItem;
                        pageIndex = 14;
                        changeState(state, (byte) 41);
                    }
                }
                break;

            case -2:
                if (selectedItem != null) {
                    scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Item) displayList.elementAt(scrollPos);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                break;

            case -1:
                if (selectedItem != null) {
                    scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Item) displayList.elementAt(scrollPos);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                break;

            case 51:  // '3' key
                if (selectedItem != null) {
                    setTextLines(spriteFrames[5][selectedItem.id], 152, 64, 0);
                    changeState(state, (byte) 71);
                }
                break;
        }
    }

    private void handleSubItemDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0);
                changeState(state, (byte) 38);
                break;
        }
    }

    private void handleMismatchNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 38);
                break;
        }
    }

    private void handleNoGoldNoticeKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 38);
                break;
        }
    }

    /**
     * Confirms attaching itemInUse into sub-slot menuDelay of socketItem.
     */
    private void handleAttachConfirmKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 38);
                break;

            case -6:
            case -5:
                // Funds are checked before itemInUse, so a shortfall is reported even with nothing
                // chosen. Funds are taken only when itemInUse is set, and before the attach.
                if (Hero.gold < socketItem.price) {
                    pageIndex = 10;
                    frameCount = 0;
                    changeState(state, (byte) 39);
                    break;
                }
                if (itemInUse != null) {
                    Hero.gold -= socketItem.price;
                    // The sub-item goes into socket menuDelay, then the sub-item list for
                    // socketItem's category is rebuilt, so a used-up sub-item drops out.
                    attachSubItem(socketItem, menuDelay, itemInUse);

                    switch (socketItem.type) {
                        case 0: case 1: case 2:
                            collectByCategory(1);
                            break;
                        case 3: case 4:
                            collectByCategory(2);
                            break;
                        case 5: case 6:
                            collectByCategory(3);
                            break;
                        case 7:
                            collectByCategory(4);
                            break;
                    }

                    // Unlike the party screen, a vanished itemInUse is replaced by the new first
                    // entry. Both become null only when the list is empty.
                    if (!containsItem(itemInUse)) {
                        if (!displayList.isEmpty()) {
                            scrollPos = 0;
                            scrollOffset = 0;
                            selectedItem = (Item) displayList.elementAt(scrollPos);
                            itemInUse = selectedItem;
                        } else {
                            selectedItem = null;
                            itemInUse = null;
                        }
                    }
                    // The next socket list starts at socket 0, and page 16 announces the attach in
                    // state 43.
                    menuDelay = 0;
                    pageIndex = 16;
                    frameCount = 0;
                    changeState(state, (byte) 43);
                }
                break;
        }
    }

    /**
     * Returns to the item list on the tab that matches socketItem's category, so highlight and
     * displayList agree. socketItem becomes the first entry, or null when the list is empty.
     */
    private void handleAttachDoneKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                scrollPos = 0;
                scrollOffset = 0;
                switch (socketItem.type) {
                    case 0: case 1: case 2:
                        collectSlotItems(units.length + 2);
                        highlight = 0;
                        break;
                    case 3: case 4:
                        collectEquipment(units.length + 2);
                        highlight = 1;
                        break;
                    case 5: case 6:
                        collectAccessories(units.length + 2);
                        highlight = 2;
                        break;
                    case 7:
                        collectConsumables(units.length + 2);
                        highlight = 3;
                        break;
                }

                if (!displayList.isEmpty()) {
                    selectedItem = (Item) displayList.elementAt(0);
                    socketItem = selectedItem;
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                    socketItem = null;
                }
                frameCount = 0;
                changeState(state, (byte) 36);
                break;
        }
    }

    /**
     * Removing counterpart of handleSocketListKey. Confirm needs the sub-slot filled rather than empty,
     * and lists are collected with units.length + 3 instead of + 2.
     */
    private void handleDetachListKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                displayList.removeAllElements();
                changeState(state, (byte) 23);
                break;

            case -6:
            case -5:
                if (selectedItem != null) {
                    socketItem = selectedItem;

                    // Only when this sub-slot is filled
                    if (socketItem.sockets[menuDelay] != null) {
                        // Page 19 asks for confirmation of the detach in state 46.
                        pageIndex = 19;
                        changeState(state, (byte) 46);
                    }
                }
                break;

            case -4:  // next category tab
                // Same tab cycle as the attach screen: 0, 1, 2, 3, then back to 0.
                highlight = (byte) (++highlight % 4);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 3);   break;
                    case 1: collectEquipment(units.length + 3);   break;
                    case 2: collectAccessories(units.length + 3); break;
                    case 3: collectConsumables(units.length + 3); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Item) displayList.elementAt(0);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -3:  // previous category tab
                highlight = (byte) ((highlight + 3) % 4);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 3);   break;
                    case 1: collectEquipment(units.length + 3);   break;
                    case 2: collectAccessories(units.length + 3); break;
                    case 3: collectConsumables(units.length + 3); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Item) displayList.elementAt(0);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -2:
                if (selectedItem != null) {
                    scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Item) displayList.elementAt(scrollPos);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                break;

            case -1:
                if (selectedItem != null) {
                    scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Item) displayList.elementAt(scrollPos);
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                }
                break;

            case 51:  // '3' key
                if (selectedItem != null) {
                    setTextLines(spriteFrames[5][selectedItem.id], 152, 64, 0);
                    changeState(state, (byte) 72);
                }
                break;
        }
    }

    private void handleDetachDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0);
                changeState(state, (byte) 44);
                break;
        }
    }

    /**
     * Confirm detaches the sub-item at menuDelay from socketItem at once. No funds check is made
     * on this path.
     */
    private void handleDetachConfirmKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 44);
                break;

            case -6:
            case -5:
                detachSubItem(socketItem, menuDelay);
                pageIndex = 21;
                frameCount = 0;
                changeState(state, (byte) 48);
                break;
        }
    }

    /**
     * Same as handleAttachDoneKey, but also resets menuDelay to 0 and uses the + 3 collectors.
     */
    private void handleDetachDoneKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                menuDelay = 0;
                scrollPos = 0;
                scrollOffset = 0;
                switch (socketItem.type) {
                    case 0: case 1: case 2:
                        collectSlotItems(units.length + 3);
                        highlight = 0;
                        break;
                    case 3: case 4:
                        collectEquipment(units.length + 3);
                        highlight = 1;
                        break;
                    case 5: case 6:
                        collectAccessories(units.length + 3);
                        highlight = 2;
                        break;
                    case 7:
                        collectConsumables(units.length + 3);
                        highlight = 3;
                        break;
                }

                if (!displayList.isEmpty()) {
                    selectedItem = (Item) displayList.elementAt(0);
                    socketItem = selectedItem;
                    setTextLines(
                        spriteFrames[5][selectedItem.id],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                    socketItem = null;
                }
                frameCount = 0;
                changeState(state, (byte) 44);
                break;
        }
    }

    /**
     * Card screen. -2 opens the menu like confirm. Left and right step through party members only
     * while the menu is open; otherwise they go to handleScreenSwitchKey.
     */
    private void handleCardKey(int key) {
        switch (key) {
            case -7:
                if (menuOpen) {
                    menuOpen = false;
                } else {
                    changeState(state, (byte) 0);
                }
                break;

            case -6:
            case -5:
            case -2:
                if (!menuOpen) {
                    menuOpen = true;
                }
                break;

            case -4:
                if (menuOpen) {
                    lastCursor = cursor;
                    cursor = (byte) ((cursor + 1) % partySize);
                } else {
                    handleScreenSwitchKey(key);
                }
                break;

            case -3:
                if (menuOpen) {
                    lastCursor = cursor;
                    cursor = (byte) ((cursor + partySize - 1) % partySize);
                } else {
                    handleScreenSwitchKey(key);
                }
                break;
        }
    }

	/**
	 * Equipment screen (state 12). With the menu open, up and down pick one of four slots, left
	 * and right change member, and confirm opens the item list for the slot (state 14) when
	 * flags[0] is set, or notice 13 on page 25 when it is not.
	 */
	private void keyEquipMenu(int key) {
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
				if (GameConstants.flags[0]) {
					switch (equipSlotIndex) {
					case 0:
						// Here the collectors receive the member's unit index, where the other
						// screens pass units.length plus 0 to 3.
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
					allocateTextSlots(1);
					setLayout(160, 84, 160, 16);
					if (!displayList.isEmpty()) {
						selectedItem = (Item) displayList.elementAt(0);
						setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0);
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
				equipSlotIndex += 1;
				equipSlotIndex %= 4;
			}
			break;
		case -1:
			if (menuOpen) {
				// Adding 3 and taking the remainder mod 4 steps back one slot without a
				// negative remainder, so equipSlotIndex 0 goes to 3.
				equipSlotIndex += 3;
				equipSlotIndex %= 4;
			}
			break;
		case -4:
			if (menuOpen) {
				// Changing party member always returns to the first slot.
				equipSlotIndex = 0;
				lastCursor = cursor;
				cursor = (byte) ((cursor + 1) % partySize);
				currentEntry = units[partyOrder[cursor]];
				// The new member's file is loaded before the previous member's file is released,
				// matching the load in enterState(12) and the release in leaveState(12).
				GameEngine.sceneData.loadFile("/s/" + currentEntry.animId + ".otr",
						currentEntry.animId);
				GameEngine.sceneData.releaseFile(units[partyOrder[lastCursor]].animId);
			} else {
				handleScreenSwitchKey(key);
			}
			break;
		case -3:
			if (menuOpen) {
				equipSlotIndex = 0;
				lastCursor = cursor;
				cursor = (byte) ((cursor + partySize - 1) % partySize);
				currentEntry = units[partyOrder[cursor]];
				GameEngine.sceneData.loadFile("/s/" + currentEntry.animId + ".otr",
						currentEntry.animId);
				GameEngine.sceneData.releaseFile(units[partyOrder[lastCursor]].animId);
			} else {
				handleScreenSwitchKey(key);
			}
			break;
		}
	}

	/**
	 * Closes notice 13 back to the equipment screen.
	 */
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

	/**
	 * Confirm equips selectedItem unless it already sits in one of the member's four equipment
	 * fields, then returns to state 12 either way. Back returns without a change.
	 */
	private void keyItemList(int key) {
		switch (key) {
		case -5:
		case -6:
			if (selectedItem != currentEntry.weapon
					&& selectedItem != currentEntry.armor
					&& selectedItem != currentEntry.charm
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
				scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Item) displayList
						.elementAt(scrollPos);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case -2:
			if (selectedItem != null) {
				scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Item) displayList
						.elementAt(scrollPos);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case 51:
			if (selectedItem != null) {
				setTextLines(
						spriteFrames[5][selectedItem.id],
						152, 64, 0);
				changeState(state, (byte) 67);
			}
			break;
		}
	}

	/**
	 * Closes the item detail (state 67) back to the item list, restoring the list-size
	 * description.
	 */
	private void keyConfirmItem(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			setTextLines(spriteFrames[5][selectedItem.id],
					148, 32, 0);
			changeState(state, (byte) 14);
			break;
		}
	}

	/**
	 * Buy dialog (state 26). Confirm pays totalPrice when gold covers it and adds the item
	 * tradeQuantity times (notice 29, page 11). Otherwise nothing changes and notice 28 shows page
	 * 10. Example: price 30 and quantity 3 cost 90.
	 */
	private void keyBuyQuantity(int key) {
		switch (key) {
		case -5:
		case -6:
			if (Hero.gold >= totalPrice) {
				Hero.gold -= totalPrice;
				for (int i = 0; i < tradeQuantity; i++) {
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
			if (tradeQuantity > 1) {
				tradeQuantity -= 1;
				totalPrice = selectedItem.price * tradeQuantity;
			}
			break;
		case -4:
			// Quantity stays between 1 and 99, which fits in the byte tradeQuantity. Each step
			// recomputes the total as unit price times quantity.
			if (tradeQuantity < 99) {
				tradeQuantity += 1;
				totalPrice = selectedItem.price * tradeQuantity;
			}
			break;
		}
	}

	/**
	 * Sell dialog (state 27). Each unit sells for price / 4 rounded down, so price 30 sells three
	 * for 7 * 3 = 21. Confirm adds the total to gold and removes the item tradeQuantity times. If
	 * the stack is gone, the current tab's list is rebuilt and its first entry selected.
	 */
	private void keyTradeQuantity(int key) {
		switch (key) {
		case -5:
		case -6:
			pageIndex = 11;
			Hero.gold += totalPrice;
			for (int i = 0; i < tradeQuantity; i++) {
				removeItem(selectedItem);
			}
			if (!containsItem(selectedItem)) {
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
				if (!displayList.isEmpty()) {
					scrollPos = 0;
					scrollOffset = 0;
					selectedItem = (Item) displayList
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
			if (tradeQuantity > 1) {
				tradeQuantity -= 1;
				totalPrice = selectedItem.price / 4 * tradeQuantity;
			}
			break;
		case -4:
			// The quantity can rise only up to the count owned.
			if (selectedItem.count > tradeQuantity) {
				tradeQuantity += 1;
				totalPrice = selectedItem.price / 4 * tradeQuantity;
			}
			break;
		}
	}

	/**
	 * Closes the no-money notice (state 28) back to the buy list.
	 */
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

	/**
	 * Closes the purchase notice (state 29) back to the buy list.
	 */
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

	/**
	 * Closes the sale notice (state 30) back to the sell list.
	 */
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

	/**
	 * Buy list (state 24). Confirm opens the quantity dialog at quantity 1 and full price. Back
	 * clears the list and returns to mode, the option menu that opened it. Left and right cycle
	 * seven tabs, each rebuilding the list with one type filter over the category's ids.
	 */
	private void keyCategoryList(int key) {
		switch (key) {
		case -5:
		case -6:
			if (selectedItem != null) {
				tradeQuantity = 1;
				totalPrice = selectedItem.price;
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
				scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Item) displayList
						.elementAt(scrollPos);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case -1:
			if (selectedItem != null) {
				scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Item) displayList
						.elementAt(scrollPos);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case 51:
			if (selectedItem != null) {
				setTextLines(
						spriteFrames[5][selectedItem.id],
						152, 64, 0);
				changeState(state, (byte) 68);
			}
			break;
		case -3:
			// Adding 6 modulo 7 steps back one tab, so tab 0 becomes 6.
			highlight += 6;
			highlight %= 7;
			switch (highlight) {
			case 0:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				// Every filter rebuilds the list from the ids in GameConstants.pathData for the current
				// category. Only the method applied to each id differs.
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType012(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 1:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType34(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 2:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType56(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 3:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType7(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 4:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType8to11(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 5:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType12(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 6:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType13to16(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			}
			scrollPos = 0;
			scrollOffset = 0;
			if (!displayList.isEmpty()) {
				selectedItem = (Item) displayList
						.elementAt(0);
				setTextLines(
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
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType012(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 1:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType34(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 2:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType56(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 3:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType7(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 4:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType8to11(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 5:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType12(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			case 6:
				if (!displayList.isEmpty()) {
					displayList.removeAllElements();
				}
				for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) {
					collectType13to16(GameConstants.pathData[categoryIndex][i]);
				}
				break;
			}
			scrollPos = 0;
			scrollOffset = 0;
			if (!displayList.isEmpty()) {
				selectedItem = (Item) displayList
						.elementAt(0);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			} else {
				selectedItem = null;
			}
			break;
		}
	}

	/**
	 * Closes the buy item detail (state 68) back to the buy list.
	 */
	private void keyCloseSelection(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			setTextLines(spriteFrames[5][selectedItem.id],
					148, 32, 0);
			changeState(state, (byte) 24);
			break;
		}
	}

	/**
	 * Sell list (state 25). It works like keyCategoryList, but lists owned items with the
	 * units.length + 1 collectors and starts the sell dialog at a quarter of the price.
	 */
	private void keyShopCategory(int key) {
		switch (key) {
		case -5:
		case -6:
			if (selectedItem != null) {
				tradeQuantity = 1;
				totalPrice = selectedItem.price / 4;
				changeState(state, (byte) 27);
			}
			break;
		case -7:
			selectedItem = null;
			displayList.removeAllElements();
			changeState(state, mode);
			break;
		case -2:
			if (selectedItem != null) {
				scrollPos = moveSelection(-2, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Item) displayList
						.elementAt(scrollPos);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case -1:
			if (selectedItem != null) {
				scrollPos = moveSelection(-1, displayList.size(), rowsVisible, scrollPos);
				selectedItem = (Item) displayList
						.elementAt(scrollPos);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			}
			break;
		case 51:
			if (selectedItem != null) {
				setTextLines(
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
				selectedItem = (Item) displayList
						.elementAt(0);
				setTextLines(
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
				selectedItem = (Item) displayList
						.elementAt(0);
				setTextLines(
						spriteFrames[5][selectedItem.id],
						148, 32, 0);
			} else {
				selectedItem = null;
			}
			break;
		}
	}

	/**
	 * Closes the sell item detail (state 69) back to the sell list.
	 */
	private void keyCloseShop(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			setTextLines(spriteFrames[5][selectedItem.id],
					148, 32, 0);
			changeState(state, (byte) 25);
			break;
		}
	}

	/**
	 * Panel of state 49 with two id lists. Up and down scroll the list chosen by cursorRow and lay
	 * out the entry's text from spriteFrames[18]. Left and right switch lists while the menu is
	 * open, restarting at row 0, or change screen while it is closed.
	 */
	private void keyToggleList(int key) {
		switch (key) {
		case -5:
		case -6:
			if (!menuOpen) {
				menuOpen = true;
			}
			break;
		case -7:
			// Cancel only closes the panel while there are entries to show. With both id lists empty it
			// leaves for state 0 directly.
			if (menuOpen && primaryIds.length + secondaryIds.length != 0) {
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
					scrollPos = moveSelection(-2, primaryIds.length, rowsVisible, scrollPos);
					setTextLines(spriteFrames[18][primaryIds[scrollPos]],
							148, 76, 0);
				}
			} else if (cursorRow == 1 && secondaryIds.length > 0) {
				scrollPos = moveSelection(-2, secondaryIds.length,
						rowsVisible, scrollPos);
				setTextLines(spriteFrames[18][secondaryIds[scrollPos]],
						148, 76, 0);
			}
			break;
		case -1:
			if (menuOpen) {
				if (cursorRow == 0 && primaryIds.length > 0) {
					scrollPos = moveSelection(-1, primaryIds.length, rowsVisible, scrollPos);
					setTextLines(spriteFrames[18][primaryIds[scrollPos]],
							148, 76, 0);
				} else if (cursorRow == 1 && secondaryIds.length > 0) {
					scrollPos = moveSelection(-1, secondaryIds.length,
							rowsVisible, scrollPos);
					setTextLines(
							spriteFrames[18][secondaryIds[scrollPos]],
							148, 76, 0);
				}
			}
			break;
		case -4:
		case -3:
			if (menuOpen) {
				scrollPos = 0;
				scrollOffset = 0;
				if (cursorRow == 0) {
					cursorRow = 1;
					if (secondaryIds.length > 0) {
						setTextLines(spriteFrames[18][secondaryIds[scrollPos]],
								148, 76, 0);
					}
				} else {
					cursorRow = 0;
					if (primaryIds.length > 0) {
						setTextLines(spriteFrames[18][primaryIds[scrollPos]],
								148, 76, 0);
					}
				}
			} else {
				handleScreenSwitchKey(key);
			}
			break;
		}
	}

	/**
	 * Page select menu (state 51) with four rows wrapping both ways: 0 returns to play, 1 opens
	 * the help pages, 2 the sound toggle, 3 the return-to-menu prompt.
	 */
	private void keyPageSelect(int key) {
		switch (key) {
		case -7:
			changeState(state, (byte) 0);
			break;
		case -5:
		case -6:
			openSelectedPage();
			break;
		case -2:
			selectedPage = (byte) (selectedPage + 1);
			selectedPage = (byte) (selectedPage % 4);
			break;
		case -1:
			selectedPage = (byte) (selectedPage + 3);
			selectedPage = (byte) (selectedPage % 4);
			break;
		}
	}

	/**
	 * Opens the page chosen in the page select menu. Row 1 lays out all help pages before
	 * switching, and rows 1 and 2 start at option 0.
	 */
	private void openSelectedPage() {
		switch (selectedPage) {
		case 0:
			changeState(state, (byte) 0);
			break;
		case 1:
			optionIndex = 0;
			// Fills one text slot per help page, so keyStepOption only has to change optionIndex
			// to switch pages.
			allocateTextSlots(GameConstants.tableShorts[14]);
			// One icon is drawn per option, at frame i * 2 + 1. With three options the frames are
			// 1, 3 and 8.
			for (int i = 0; i < GameConstants.tableShorts[14]; i++) {
				int frameOffset = 0;
				// the last entry uses a different sprite frame
				if (i == GameConstants.tableShorts[14] - 1) {
					frameOffset = 3;
				}
				this.setTextLines(
						spriteFrames[16][(i * 2 + 1) + frameOffset],
						148, 130, i);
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

	/**
	 * Sound toggle (state 52). Row 0 turns sound on and, if it was off, restarts the channel's
	 * track. Row 1 turns sound off and stops every sound. Up and down swap between the two rows.
	 */
	private void keyToggleOption(int key) {
		switch (key) {
		case -7:
			changeState(state, (byte) 51);
			break;
		case -5:
		case -6:
			if (optionIndex == 0) {
				if (!soundEnabled) {
					soundEnabled = true;
					setTrack(gameState.channel);
					playTrack(trackId, -1);
				}
			} else {
				soundEnabled = false;
				stopAllSounds();
			}
			break;
		case -2:
		case -1:
			optionIndex = (byte) (++optionIndex % 2);
			break;
		}
	}

	/**
	 * Help pages (state 53) cycle over tableShorts[14] pages. With 3 pages, back from page 0 gives
	 * (0 + 2) % 3 = 2.
	 */
	private void keyStepOption(int key) {
		switch (key) {
		case -7:
		case -5:
		case -6:
			changeState(state, (byte) 51);
			break;
		case -3:
			optionIndex = (byte) ((optionIndex + (GameConstants.tableShorts[14] - 1)) %
					GameConstants.tableShorts[14]);
			break;
		case -4:
			optionIndex = (byte) (++optionIndex % GameConstants.tableShorts[14]);
			break;
		}
	}

	/**
	 * Ending screen (state 54). Once exiting is set, any key except -2 records the current state
	 * in savedState, clears the mission manager and opens the title screen in state 1.
	 */
	private void exitToMainMenu(int key) {
		if (key != -2) {
			if (exiting) {
				exiting = false;
				frameCount = 0;
				gameState.savedState = gameState.currentState;
				midlet.missionManager.reset();
				midlet.missionManager.refreshView();
				midlet.loadScreen.enter(this, midlet.titleScreen, (byte) 1);
			}
		}
	}

	private void keyScrollList(int key) {
		switch (key) {
		case -2:
			// The number of rows comes from the current event's targets. currentEvent starts at
			// -1, so it must hold a valid index before this state runs.
			scrollPos = moveSelection(-2, events[currentEvent].targets.length, rowsVisible, scrollPos);
			break;
		case -1:
			scrollPos = moveSelection(-1, events[currentEvent].targets.length, rowsVisible, scrollPos);
			break;
		case -5:
		case -6:
			// Confirm returns to state 1, where evaluateChoices of a kind 1 event takes scrollPos
			// as the chosen row.
			changeState(state, (byte) 1);
			break;
		}
	}

	/**
	 * Only -6 and -7 act. -6 goes to state 65, which flashes and then opens the title screen. -7
	 * goes back to the page select menu.
	 */
	private void keyMainMenuPrompt(int key) {
		switch (key) {
		case -6:
			changeState(state, (byte) 65);
			break;
		case -7:
			changeState(state, (byte) 51);
			break;
		}
	}

	/**
	 * Map view (state 50). Any confirm or back code leaves to free play, and the four direction
	 * codes scroll the view.
	 */
	private void keyScrollView(int key) {
		switch (key) {
		case -5:
		case -6:
		case -7:
			changeState(state, (byte) 0);
			break;
		case -3:
			// Each key moves the view 5 units. Here maxScrollX is the upper bound for mapScrollX and
			// minScrollX is the lower bound.
			mapScrollX += 5;
			mapScrollX = Math.min(maxScrollX, mapScrollX);
			break;
		case -4:
			mapScrollX -= 5;
			mapScrollX = Math.max(minScrollX, mapScrollX);
			break;
		case -1:
			// mapScrollY stays between minScrollY and maxScrollY.
			mapScrollY += 5;
			mapScrollY = Math.min(maxScrollY, mapScrollY);
			break;
		case -2:
			mapScrollY -= 5;
			mapScrollY = Math.max(minScrollY, mapScrollY);
			break;
		}
	}

	public void refreshView() {
		// The selected unit's actionState is set to -1, and the cached menu, commands and load flag
		// are cleared.
		units[selectedUnit].actionState = -1;
		groupStart = 0;
		scriptFinished = false;
		commands = null;
		actorAhead = null;
	}

    /**
     * Clears the party, inventory, camera, drops and border before a new game or on leaving to the
     * title screen. The entries of the drop list are set to null before the array itself is
     * dropped.
     */
    public void reset() {
		pendingAction = -1;
		partySize = 0;
		reserves = 0;
		Hero.cameraX = 0;
		Hero.cameraY = 0;    
		inventory.removeAllElements();
		displayList.removeAllElements();
		if (Monster.dropList != null) {
		    for (int i = 0; i < Monster.dropList.length; i++) Monster.dropList[i] = null;
		    Monster.dropList = null;
		}
		Monster.expReward = 0;
		Monster.goldDrop = 0;
		hasBorder = false;
		rotationStep = 0;
    }    
    public void onPointerRelease(int x, int y) {
    	// Only the main play state steers on release. Every other state clears redrawScene and ignores
    	// the release.
    	switch (state) {
	        case 0:
	            // Shift the touch into the centred play area
	            int startX = (Math.max(0, (360 - gameState.currentMap.mapWidth)/2));
	            int startY = (Math.max(0, (360 - gameState.currentMap.mapHeight)/2));
	            x -= startX; y -= startY;
	        	steerUnit(x, y);
	            break;
	        default:
	        	redrawScene = false;
	        	return;
	    }
    }
    /**
     * Turns the unit toward a touched point and starts it walking. The axis with the larger
     * distance from the unit's centre (x + 8, y + 8) wins, with ties going to x, and the unit
     * moves only when the touched 16-pixel cell differs from its own on that axis. Example: unit
     * at x 32, touch at world x 80 gives cell 5 against 2, so facing 1.
     */
    private void steerUnit(int x, int y) {
        boolean horizontal = false;
        byte direction = 0;
        
        // Move along the axis with the larger distance to the touched point
        if (Math.abs((x + Hero.cameraX) - (units[selectedUnit].x + 8)) >= Math.abs((y + Hero.cameraY) - (units[selectedUnit].y + 8))) {
            horizontal = true;
        }
        
        if (horizontal) {
            if (((x + Hero.cameraX)/16) > units[selectedUnit].x/16) {
                direction = 1;
                units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            } else if (((x + Hero.cameraX)/16) < units[selectedUnit].x/16) {
                direction = 3;
                units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            }
        } else {
            if (((y + Hero.cameraY)/16) > units[selectedUnit].y/16) {
                direction = 2;
                units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            } else if (((y + Hero.cameraY)/16) < units[selectedUnit].y/16) {
                direction = 0;
            	units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            }
        }
    }

    public void onPointerPress(int x, int y) {
        // Dispatches a touch by screen state. States without a case clear redrawScene and do nothing
        // else.
        switch (state) {
        case 0:
            onMainClick(x, y);
            break;
        case 2:
            handleScrollListInput(x, y);
            break;
        case 5:
            onCancelClick(x, y);
        	break;
        case 7:
            onSaveSlotClick(x, y);
    		break;
        case 8:
            onLoadSlotClick(x, y);
    		break;
        case 11:
            handleTabInput(x, y);
    		break;
        case 12:
            handleEquipMenuInput(x, y);
    		break;
        case 13:
            onCancelReturnToMenu(x, y);
    		break;
        case 14:
            handleItemListInput(x, y);
    		break;
        case 15:
            onInventoryClick(x, y);
    		break;
        case 18:
            onUseItemClick(x, y);
    		break;
        case 19:
            onHpFullNoticeClick(x, y);
    		break;
        case 20:
            onMpFullNoticeClick(x, y);
    		break;
        case 21:
            onNoItemNoticeClick(x, y);
    		break;
        case 22:
            onTwoOptionMenuClick(x, y);
    		break;
        case 23:
            onListMenuClick(x, y);
    		break;
        case 24:
            onCategoryListClick(x, y);
    		break;
        case 25:
            onShopCategoryClick(x, y);
    		break;
        case 26:
            onBuyQuantityClick(x, y);
    		break;
        case 27:
            onTradeQuantityClick(x, y);
    		break;
        case 28:
            onCloseNoticeClick(x, y);
    		break;
        case 29:
            onCloseDialogClick(x, y);
    		break;
        case 30:
            onCloseInfoClick(x, y);
    		break;
        case 31:
            handleSkillInput(x, y);
    		break;
        case 32:
            handleSkillTargetInput(x, y);
    		break;
        case 33:
            onCancelTargetFullNotice(x, y);
    		break;
        case 34:
            onCancelSkillNoMpNotice(x, y);
    		break;
        case 35:
            onCancelTargetNoMpNotice(x, y);
    		break;
        case 36:
            handleSocketListInput(x, y);
    		break;
        case 38:
            handleSubItemListInput(x, y);
    		break;
        case 39:
            onCancelNoGoldNotice(x, y);
    		break;
        case 40:
            onCancelMismatchNotice(x, y);
		break;
        case 41:
            handleAttachConfirmInput(x, y);
    		break;
        case 43:
            onCancelAttachDone(x, y);
    		break;
        case 44:
            handleDetachListInput(x, y);
    		break;
        case 46:
            handleDetachConfirmInput(x, y);
    		break;
        case 48:
            onCancelDetachDone(x, y);
    		break;
        case 49:
            handleToggleListInput(x, y);
    		break;
        case 50:
            handleScrollViewInput(x, y);
			break;
        case 51:
            handlePageSelectInput(x, y);
    		break;
        case 52:
            handleToggleOptionInput(x, y);
    		break;
        case 53:
            handleAdjustInput(x, y);
    		break;
        case 54:
            onCancelCloseDialog(x, y);
    		break;
        case 55:
            onDialogClick(x, y);
    		break;
        case 56:
            onLevelIntroClick(x, y);
    		break;
        case 66:
            onItemDetailClick(x, y);
    		break;
        case 67:
            onCancelConfirmItem(x, y);
    		break;
        case 68:
            onCloseSelectionClick(x, y);
    		break;
        case 69:
            onCloseShopClick(x, y);
    		break;
        case 70:
            onCancelSocketDetail(x, y);
    		break;
        case 71:
        	onCancelSubItemDetail(x, y);
    		break;
        case 72:
            onCancelDetachDetail(x, y);
    		break;
        case 73:
        	onItemPanelClick(x, y);
			break;
        case 74:
        	handleMainMenuPromptInput(x, y);
			break;
        default:
            redrawScene = false;
            return;
        }
    }
    
    private void onMainClick(int x, int y) {
        // Corner buttons first; any other touch steers the selected unit
        if (isInside(x, y, 327, 327, 28, 28) == true) { handleMenuKey(-7); return; }
        // With a stance-1 unit and an actor in actorAhead, touching that actor replaces the
        // bottom-left corner button.
        if (units[selectedUnit].stance == 1 && actorAhead != null) {
            int startX = Math.max(0, (360 - gameState.currentMap.mapWidth)/2);
            int startY = Math.max(0, (360 - gameState.currentMap.mapHeight)/2);
	        // Touch box for the menu actor is 16 wide and 48 tall and ends at its y. The camera
	        // and the centring offset move it from world to screen.
	        if (isInside(x, y, (actorAhead.x + 0) - Hero.cameraX + startX, (actorAhead.y + 0 - 48) - Hero.cameraY + startY, 16, 48) == true) {  handleMenuKey(-6); return; }
        } else {
            // pendingKey holds -6 only for the duration of the call, so handleMenuKey's page
            // select branch opens, and is then reset to 0.
            if (isInside(x, y, 5, 327, 28, 28) == true) { midlet.pendingKey = -6; handleMenuKey(-6); midlet.pendingKey = 0; return; }
        }
        // The top-left corner opens the map view (key 49) and the top-right corner the list panel
        // (key 51).
        if (isInside(x, y, 5, 5, 28, 28) == true) {handleMenuKey(49); return; }
        if (isInside(x, y, 327, 5, 28, 28) == true) {handleMenuKey(51); return; }            
        
        boolean horizontal = false;
        byte direction = 0;
        
        // The axis is chosen as in steerUnit: the larger distance from the unit's centre wins,
        // with ties going to x.
        if (Math.abs((x + Hero.cameraX) - (units[selectedUnit].x + 8)) >= Math.abs((y + Hero.cameraY) - (units[selectedUnit].y + 8))) {
            horizontal = true;
        }
        
        if (horizontal) {
            if (((x + Hero.cameraX)/16) > units[selectedUnit].x/16) {
                direction = 1;
                units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            } else if (((x + Hero.cameraX)/16) < units[selectedUnit].x/16) {
                direction = 3;
                units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            }
        } else {
            if (((y + Hero.cameraY)/16) > units[selectedUnit].y/16) {
                direction = 2;
                units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            } else if (((y + Hero.cameraY)/16) < units[selectedUnit].y/16) {
                direction = 0;
            	units[selectedUnit].setFacing(direction); units[selectedUnit].setAction((byte)1, true);
            }
        }
    }
    
    /**
     * Any tap in the state 5 dialogue advances it, like a key other than -2.
     */
    private void onCancelClick(int x, int y) {
    	advanceScrollCursor(-6);
    }
    
    private void onTwoOptionMenuClick(int x, int y) {
        // A tap on an option row selects it, and a tap on the row already selected confirms it.
        int itemIndex = hitTestGrid(x, y, 106, 138, 148, 76, 2, true);
        if (itemIndex >= 0) { if (dialogStep != itemIndex) { dialogStep = (byte)itemIndex;} else { handleTwoOptionMenuKey(-6); } }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        // The left footer button sends confirmCode and the right sends backCode. The boxes do not
        // overlap, so at most one fires.
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleTwoOptionMenuKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleTwoOptionMenuKey(backCode); }
    }
    
    private void onListMenuClick(int x, int y) {
        // Four rows in a 152-pixel box, with the same select-then-confirm rule.
        int itemIndex = hitTestGrid(x, y, 106, 103, 148, 152, 4, true);
        if (itemIndex >= 0) { if (dialogStep != itemIndex) { dialogStep = (byte)itemIndex;} else { handleListMenuKey(-6); } }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleListMenuKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleListMenuKey(backCode); }
    }
    
    private void onCategoryListClick(int x, int y) {
        // Seven tab cells in one row. Tapping a different tab rebuilds the list as the left and
        // right keys do. A row tap then moves the selection through moveCursor, and the 71 by 13
        // box sends key 51 to open the detail view.
        int tabIndex = hitTestGrid(x, y, 96, 102, 147, 18, 7, false);
        if (tabIndex >= 0 && highlight != tabIndex) {
            highlight = (byte)tabIndex;
            switch (highlight) {
            case 0:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType012(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 1:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType34(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 2:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType56(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 3:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType7(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 4:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType8to11(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 5:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType12(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 6:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { collectType13to16(GameConstants.pathData[categoryIndex][i]); }
                break;
            }
            scrollPos = 0; scrollOffset = 0;
            if (!displayList.isEmpty()) { selectedItem = (Item)displayList.elementAt(0); setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0); } else { selectedItem = null; }
        }
        
        int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        
        if (selectedItem != null) {
            // Remembers scrollPos so the selection and icon are redrawn only when moveCursor
            // actually moved it.
            lastScrollPos = scrollPos;
            moveCursor(rowsVisible, rowIndex, displayList.size(), scrollPos, true);
            if (rowIndex >= 0 && lastScrollPos != scrollPos) { selectedItem = (Item)displayList.elementAt(scrollPos); setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { keyCategoryList(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { keyCategoryList(backCode); }
        if (isInside(x, y, 144, 213, 71, 13) == true) { keyCategoryList(51); }
    }
    
    private void onCloseSelectionClick(int x, int y) {
    	keyCloseSelection(-6);
    }
    
    private void onBuyQuantityClick(int x, int y) {
        // The small arrows lower and raise the quantity, and the corner boxes beside the quantity
        // bar confirm or cancel.
        if (isInside(x, y, 80, 175, 9, 11) == true) { keyBuyQuantity(-3); }
        if (isInside(x, y, 118, 175, 9, 11) == true) { keyBuyQuantity(-4); }        
        if (isInside(x, y, 0, 167, 14, 14) == true) { keyBuyQuantity(confirmCode); }
        if (isInside(x, y, 346, 167, 14, 14) == true) { keyBuyQuantity(backCode); }
    }
    
    private void onCloseNoticeClick(int x, int y) {
        keyCloseNotice(-6);
    }
    
    private void onCloseDialogClick(int x, int y) {
    	keyCloseDialog(-6);
    }
    
    private void onSaveSlotClick(int x, int y) {
        if (menuOpen) {
            // With the slot list open, the three rows select and then confirm, and the strip above
            // switches screens. With it closed, the four tab cells and the arrows beside them
            // change screen.
            int itemIndex = hitTestGrid(x, y, 105, 129, 150, 96, 3, true);
            if (itemIndex >= 0) { if (selectedSlot != itemIndex) { selectedSlot = (byte)itemIndex;} else { handleSaveSlotKey(-6); } }
            int stripIndex = hitTestGrid(x, y, 120, 104, 120, 20, 2, false);
            if (stripIndex > 0) { handleSaveSlotKey(-3); }
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) { 
                // Shifts menuPage by the number of rows the tap moved and wraps it into 0..6.
                // Example: menuPage 5, tabPosition 1, tap row 3 gives 5 + 2 = 7, then 0. With
                // menuPage 0, tabPosition 3, tap row 0 gives -3, then 4. One +7 is enough because
                // rows are 0..3, so the sum never goes below -3 while menuPage starts in 0..6.
                // tabPosition must change only after the difference is taken.
                if (tabPosition != itemIndex) { menuPage += (itemIndex - tabPosition); if (menuPage >= 0) { menuPage %= 7; } else { menuPage += 7; } tabPosition = (byte)itemIndex; showCurrentScreen(); }
                else { handleSaveSlotKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleSaveSlotKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleSaveSlotKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleSaveSlotKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleSaveSlotKey(backCode); }
    }
    
    private void onLoadSlotClick(int x, int y) {
        if (menuOpen) {
            // Same layout as the save screen, sending the taps to the load handler.
            int itemIndex = hitTestGrid(x, y, 105, 129, 150, 96, 3, true);
            if (itemIndex >= 0) { if (selectedSlot != itemIndex) { selectedSlot = (byte)itemIndex;} else { handleLoadSlotKey(-6); } }
            int stripIndex = hitTestGrid(x, y, 120, 104, 120, 20, 2, false);
            if (stripIndex == 0) { handleLoadSlotKey(-3); }
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) {
                // Same wrap of menuPage into 0..6 as in the unit panel. tabPosition is assigned
                // only after the difference is used.
                if (tabPosition != itemIndex) { menuPage += (itemIndex - tabPosition); if (menuPage >= 0) { menuPage %= 7; } else { menuPage += 7; } tabPosition = (byte)itemIndex; showCurrentScreen(); }
                else { handleLoadSlotKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleLoadSlotKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleLoadSlotKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleLoadSlotKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleLoadSlotKey(backCode); }
    }
    
    private void onItemPanelClick(int x, int y) {
        if (menuOpen) {
            // The rows are centred vertically in a 166-pixel area, so fewer rows start lower.
            // Example: 3 rows start at y 100 + (166 - 54) / 2 + 3 = 159.
            int itemIndex = hitTestGrid(x, y, 180, 100 + (166 - (18 * itemCounts.length))/2 + 0 + 1 + 2, 156, 16 * itemCounts.length, itemCounts.length, true);
            moveCursor(rowsVisible, itemIndex, itemCounts.length, scrollPos, true);
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) { 
                // Same wrap of menuPage into 0..6. The order matters: the old tabPosition feeds the
                // difference.
                if (tabPosition != itemIndex) { menuPage += (itemIndex - tabPosition); if (menuPage >= 0) { menuPage %= 7; } else { menuPage += 7; } tabPosition = (byte)itemIndex; showCurrentScreen(); }
                else { handleWorldSelectKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleWorldSelectKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleWorldSelectKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleWorldSelectKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleWorldSelectKey(backCode); }
    }
    
    private void onShopCategoryClick(int x, int y) {
        // Same hit areas as onCategoryListClick, using the sell list's collectors.
        int tabIndex = hitTestGrid(x, y, 96, 102, 147, 18, 7, false);
        if (tabIndex >= 0 && highlight != tabIndex) {
            highlight = (byte)tabIndex;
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
            scrollPos = 0; scrollOffset = 0;
            if (!displayList.isEmpty()) { selectedItem = (Item)displayList.elementAt(0); setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0); } else { selectedItem = null; }
        }
        
        int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
    
        if (selectedItem != null) {
            lastScrollPos = scrollPos;
            moveCursor(rowsVisible, rowIndex, displayList.size(), scrollPos, true);
            if (rowIndex >= 0 && lastScrollPos != scrollPos) { selectedItem = (Item)displayList.elementAt(scrollPos); setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { keyShopCategory(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { keyShopCategory(backCode); }
        if (isInside(x, y, 144, 213, 71, 13) == true) { keyShopCategory(51); }
    }
    
    private void onCloseShopClick(int x, int y) {
        keyCloseShop(-6);
    }
    
    private void onTradeQuantityClick(int x, int y) {
        if (isInside(x, y, 80, 175, 9, 11) == true) { keyTradeQuantity(-3); }
        if (isInside(x, y, 118, 175, 9, 11) == true) { keyTradeQuantity(-4); }
        
        if (isInside(x, y, 0, 167, 14, 14) == true) { keyTradeQuantity(confirmCode); }
        if (isInside(x, y, 346, 167, 14, 14) == true) { keyTradeQuantity(backCode); }
    }
    
    private void onCloseInfoClick(int x, int y) {
    	keyCloseInfo(-6);
    }
    
    private void onLevelIntroClick(int x, int y) {
    	advanceLevelIntro(-6);
    }
    
    private void onDialogClick(int x, int y) {
    	handleDialogKey(-6);
    }
    
    private void onInventoryClick(int x, int y) {
        if (menuOpen) {
            int tabIndex = hitTestGrid(x, y, 96, 102, 168, 18, 8, false);
            if (tabIndex >= 0 && highlight != tabIndex) {
                highlight = (byte)tabIndex;
                switch (highlight) {
                case 0:
                    collectSlotItems(units.length);
                	break;
                case 1:
                    collectEquipment(units.length);
                	break;
                case 2:
                    collectAccessories(units.length);
                	break;
                case 3:
                    collectConsumables(units.length);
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
                case 7:
                    collectArmor();
                	break;
                }
                scrollPos = 0; scrollOffset = 0;
                if (!displayList.isEmpty()) { selectedItem = (Item)displayList.elementAt(0); setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0); } else { selectedItem = null; }
            }
        
            int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
            
            if (selectedItem != null) {
                lastScrollPos = scrollPos;
                moveCursor(rowsVisible, rowIndex, displayList.size(), scrollPos, true);
                if (rowIndex >= 0 && lastScrollPos != scrollPos) { selectedItem = (Item)displayList.elementAt(scrollPos); setTextLines(spriteFrames[5][selectedItem.id], 148, 32, 0); }
            }
        } else {
            int tabIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (tabIndex >= 0) { 
                // Same wrap of menuPage into 0..6 as the other panels.
                if (tabPosition != tabIndex) { menuPage += (tabIndex - tabPosition); if (menuPage >= 0) { menuPage %= 7; } else { menuPage += 7; } tabPosition = (byte)tabIndex; showCurrentScreen(); }
                else { handleItemKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleItemKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleItemKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleItemKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleItemKey(backCode); }
        if (isInside(x, y, 144, 213, 71, 13) == true) { handleItemKey(51); }
    }

    private void onItemDetailClick(int x, int y) {
        handleItemDetailKey(-6);
    }

    private void onUseItemClick(int x, int y) {
        // The centre box confirms using the item on the member shown, and the arrow boxes on
        // either side change member.
        if (isInside(x, y, 146, 101, 67, 29) == true) { handleUseItemKey(-6); }
        if (isInside(x, y, 122, 106, 25, 21) == true) { handleUseItemKey(-3); }
        if (isInside(x, y, 212, 106, 25, 21) == true) { handleUseItemKey(-4); }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleUseItemKey(confirmCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleUseItemKey(backCode); }
    }
    
    private void onHpFullNoticeClick(int x, int y) {
    	handleHpFullNoticeKey(-6);
    }
    
    private void onMpFullNoticeClick(int x, int y) {
    	handleMpFullNoticeKey(-6);
    }
    
    private void onNoItemNoticeClick(int x, int y) {
    	handleNoItemNoticeKey(-6);
    }

    private void handleSkillInput(int x, int y) {
        if (menuOpen) {
            // A row tap moves the skill selection, and the description is laid out again for
            // scrollPos whether or not it moved. The two small arrows change member.
            int rowIndex = hitTestGrid(x, y, 100, 174, 160, 16 * rowsVisible, rowsVisible, true);
            moveCursor(rowsVisible, rowIndex, (int) this.units[this.partyOrder[cursor]].skillCount, this.scrollPos,
                    true);
            setTextLines(spriteFrames[3][this.units[this.partyOrder[cursor]].skillEntries[this.scrollPos][0]], 148, 32, 0);
            if (isInside(x, y, 94, 106, 12, 17)) {
                handleSkillKey(-3);
            }
            if (isInside(x, y, 179, 106, 12, 17)) {
                handleSkillKey(-4);
            }
        } else {
            int tabIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (tabIndex >= 0) {
                if (tabPosition != tabIndex) {
                    // shift the offset by the same step and keep it within 0..6
                    menuPage += tabIndex - tabPosition;
                    if (menuPage >= 0) {
                        menuPage %= 7;
                    } else {
                        menuPage += 7;
                    }
                    tabPosition = (byte) tabIndex;
                    showCurrentScreen();
                } else {
                    handleSkillKey(-6);
                }
            }
            if (isInside(x, y, 98, 79, 25, 21)) {
                handleSkillKey(-3);
            }
            if (isInside(x, y, 237, 79, 25, 21)) {
                handleSkillKey(-4);
            }
        }
        // The two bottom corners act as the soft keys. The left one sends confirmCode and the right
        // one sends backCode.
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleSkillKey(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleSkillKey(this.backCode);
        }
    }

    private void handleSkillTargetInput(int x, int y) {
        // Same boxes as the item-use picker: the centre confirms, and the arrows change the
        // target.
        if (isInside(x, y, 146, 101, 67, 29)) {
            handleSkillTargetKey(-6);
        }
        if (isInside(x, y, 122, 106, 25, 21)) {
            handleSkillTargetKey(-3);
        }
        if (isInside(x, y, 212, 106, 25, 21)) {
            handleSkillTargetKey(-4);
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleSkillTargetKey(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleSkillTargetKey(this.backCode);
        }
    }

    private void onCancelSkillNoMpNotice(int x, int y) {
        handleSkillNoMpNoticeKey(-6);
    }

    private void onCancelTargetNoMpNotice(int x, int y) {
        handleTargetNoMpNoticeKey(-6);
    }

    private void onCancelTargetFullNotice(int x, int y) {
        handleTargetFullNoticeKey(-6);
    }

    private void handleSocketListInput(int x, int y) {
        // Tapping a different tab rebuilds the list with that tab's units.length + 2 collector,
        // then the row and footer taps work as on the other lists.
        int tabIndex = hitTestGrid(x, y, 96, 102, 63, 18, 3, false);
        if (tabIndex >= 0 && this.highlight != tabIndex) {
            this.highlight = (byte) tabIndex;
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
            this.scrollPos = 0;
            this.scrollOffset = 0;
            if (!this.displayList.isEmpty()) {
                this.selectedItem = (Item) this.displayList.elementAt(0);
                setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            } else {
                this.selectedItem = null;
            }
        }
        int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            lastScrollPos = this.scrollPos;
            moveCursor(rowsVisible, rowIndex, this.displayList.size(), this.scrollPos,
                    true);
            // Only a hit on a row (rowIndex >= 0) refreshes the selection. Taps elsewhere leave
            // selectedItem as it is.
            if (rowIndex >= 0 && lastScrollPos != this.scrollPos) {
                this.selectedItem = (Item) this.displayList.elementAt(this.scrollPos);
                setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleSocketListKey(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleSocketListKey(this.backCode);
        }
        if (isInside(x, y, 144, 213, 71, 13)) {
            handleSocketListKey(51);
        }
    }

    private void onCancelSocketDetail(int x, int y) {
        handleSocketDetailKey(-6);
    }

    private void handleSubItemListInput(int x, int y) {
        // No tabs here, only rows, the footer buttons and the detail box.
        int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            lastScrollPos = this.scrollPos;
            moveCursor(rowsVisible, rowIndex, this.displayList.size(), this.scrollPos,
                    true);
            if (rowIndex >= 0 && lastScrollPos != this.scrollPos) {
                this.selectedItem = (Item) this.displayList.elementAt(this.scrollPos);
                setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleSubItemListKey(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleSubItemListKey(this.backCode);
        }
        if (isInside(x, y, 144, 213, 71, 13)) {
            handleSubItemListKey(51);
        }
    }

    private void onCancelSubItemDetail(int x, int y) {
        handleSubItemDetailKey(-6);
    }

    private void onCancelMismatchNotice(int x, int y) {
        handleMismatchNoticeKey(-6);
    }

    private void onCancelNoGoldNotice(int x, int y) {
        handleNoGoldNoticeKey(-6);
    }

    private void handleAttachConfirmInput(int x, int y) {
        // The confirm and back boxes sit at the left and right edges at y 173, not in the footer
        // used by the list screens.
        if (isInside(x, y, 0, 173, 14, 14)) {
            handleAttachConfirmKey(this.confirmCode);
        }
        if (isInside(x, y, 346, 173, 14, 14)) {
            handleAttachConfirmKey(this.backCode);
        }
    }

    private void onCancelAttachDone(int x, int y) {
        handleAttachDoneKey(-6);
    }

    private void handleDetachListInput(int x, int y) {
        int tabIndex = hitTestGrid(x, y, 96, 102, 63, 18, 3, false);
        if (tabIndex >= 0 && this.highlight != tabIndex) {
            // Same rebuild as handleSocketListInput, except the collectors get units.length + 3.
            this.highlight = (byte) tabIndex;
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
                this.selectedItem = (Item) this.displayList.elementAt(0);
                setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            } else {
                this.selectedItem = null;
            }
        }
        int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            lastScrollPos = this.scrollPos;
            moveCursor(rowsVisible, rowIndex, this.displayList.size(), this.scrollPos,
                    true);
            if (rowIndex >= 0 && lastScrollPos != this.scrollPos) {
                this.selectedItem = (Item) this.displayList.elementAt(this.scrollPos);
                setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            handleDetachListKey(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleDetachListKey(this.backCode);
        }
        if (isInside(x, y, 144, 213, 71, 13)) {
            handleDetachListKey(51);
        }
    }

    private void onCancelDetachDetail(int x, int y) {
        handleDetachDetailKey(-6);
    }

    private void handleDetachConfirmInput(int x, int y) {
        if (isInside(x, y, 0, 173, 14, 14)) {
            handleDetachConfirmKey(this.confirmCode);
        }
        if (isInside(x, y, 346, 173, 14, 14)) {
            handleDetachConfirmKey(this.backCode);
        }
    }

    private void onCancelDetachDone(int x, int y) {
        handleDetachDoneKey(-6);
    }

    private void handleTabInput(int x, int y) {
        // Party card: with the menu open only the arrows act, changing member.
        if (menuOpen) {
            if (isInside(x, y, 122, 106, 25, 21)) {
                handleCardKey(-3);
            }
            if (isInside(x, y, 212, 106, 25, 21)) {
                handleCardKey(-4);
            }
        } else {
            int tabIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (tabIndex >= 0) {
                // Same two-tap rule and the same wrap into 0..6 as in handleSkillInput.
                if (tabPosition != tabIndex) {
                    menuPage += tabIndex - tabPosition;
                    if (menuPage >= 0) {
                        menuPage %= 7;
                    } else {
                        menuPage += 7;
                    }
                    tabPosition = (byte) tabIndex;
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
            handleCardKey(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            handleCardKey(this.backCode);
        }
    }

    private void handleEquipMenuInput(int x, int y) {
        if (menuOpen) {
            int slotIndex = hitTestGrid(x, y, 96, 169, 89, 96, 4, true);
            // Same two-tap rule as the tabPosition row: a first tap on a cell selects it and a
            // second tap confirms.
            if (slotIndex >= 0) {
                if (equipSlotIndex != slotIndex) {
                    equipSlotIndex = (byte) slotIndex;
                } else {
                    keyEquipMenu(-6);
                }
            }
            if (isInside(x, y, 94, 106, 12, 17)) {
                keyEquipMenu(-3);
            }
            if (isInside(x, y, 179, 106, 12, 17)) {
                keyEquipMenu(-4);
            }
        } else {
            int tabIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (tabIndex >= 0) {
                if (tabPosition != tabIndex) {
                    menuPage += tabIndex - tabPosition;
                    if (menuPage >= 0) {
                        menuPage %= 7;
                    } else {
                        menuPage += 7;
                    }
                    tabPosition = (byte) tabIndex;
                    showCurrentScreen();
                } else {
                    keyEquipMenu(-6);
                }
            }
            if (isInside(x, y, 98, 79, 25, 21)) {
                keyEquipMenu(-3);
            }
            if (isInside(x, y, 237, 79, 25, 21)) {
                keyEquipMenu(-4);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyEquipMenu(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyEquipMenu(this.backCode);
        }
    }

    private void onCancelReturnToMenu(int x, int y) {
        keyReturnToMenu(-6);
    }

    private void handleItemListInput(int x, int y) {
        // Item list of the equipment screen: rows, footer and detail box, no tabs.
        int rowIndex = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        if (this.selectedItem != null) {
            lastScrollPos = this.scrollPos;
            moveCursor(rowsVisible, rowIndex, this.displayList.size(), this.scrollPos,
                    true);
            if (rowIndex >= 0 && lastScrollPos != this.scrollPos) {
                this.selectedItem = (Item) this.displayList.elementAt(this.scrollPos);
                setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyItemList(this.confirmCode);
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

    private void handleToggleListInput(int x, int y) {
        if (menuOpen) {
            // A row tap moves within the list chosen by cursorRow and lays the text out again only
            // when the position changed.
            int rowIndex = hitTestGrid(x, y, 100, 126, 160, 16 * rowsVisible, rowsVisible, true);
            if (rowIndex >= 0) {
                lastScrollPos = this.scrollPos;
                if (cursorRow == 0 && this.primaryIds.length > 0) {
                    moveCursor(rowsVisible, rowIndex, this.primaryIds.length, this.scrollPos,
                            true);
                    if (lastScrollPos != this.scrollPos) {
                        setTextLines(this.spriteFrames[18][this.primaryIds[this.scrollPos]],
                                148, 76, 0);
                    }
                } else if (cursorRow == 1 && this.secondaryIds.length > 0) {
                    moveCursor(rowsVisible, rowIndex, this.secondaryIds.length, this.scrollPos,
                            true);
                    if (lastScrollPos != this.scrollPos) {
                        setTextLines(this.spriteFrames[18][this.secondaryIds[this.scrollPos]],
                                148, 76, 0);
                    }
                }
            }

            int listIndex = hitTestGrid(x, y, 120, 100, 120, 20, 2, false);
            // Switching rows resets scrolling, as the keys do, and redraws the preview from index 0
            // of the newly chosen list.
            if (listIndex >= 0 && listIndex != cursorRow) {
                cursorRow = (byte) listIndex;
                this.scrollPos = 0;
                this.scrollOffset = 0;
                if (cursorRow == 0 && this.primaryIds.length > 0) {
                    setTextLines(this.spriteFrames[18][this.primaryIds[this.scrollPos]], 148, 76, 0);
                } else if (cursorRow == 1 && this.secondaryIds.length > 0) {
                    setTextLines(this.spriteFrames[18][this.secondaryIds[this.scrollPos]], 148, 76, 0);
                }
            }
        } else {
            int tabIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (tabIndex >= 0) {
                if (tabPosition != tabIndex) {
                    menuPage += tabIndex - tabPosition;
                    if (menuPage >= 0) {
                        menuPage %= 7;
                    } else {
                        menuPage += 7;
                    }
                    tabPosition = (byte) tabIndex;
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
            keyToggleList(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyToggleList(this.backCode);
        }
    }

    private void handlePageSelectInput(int x, int y) {
        // Four rows, select then confirm, as in onListMenuClick.
        int pageRow = hitTestGrid(x, y, 106, 103, 148, 152, 4, true);
        if (pageRow >= 0) {
            if (selectedPage != pageRow) {
                selectedPage = (byte) pageRow;
            } else {
                keyPageSelect(-6);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyPageSelect(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyPageSelect(this.backCode);
        }
    }

    private void handleToggleOptionInput(int x, int y) {
        // Two rows. Tapping the row already selected applies it.
        int optionRow = hitTestGrid(x, y, 106, 147, 148, 80, 2, true);
        if (optionRow >= 0) {
            if (optionIndex != optionRow) {
                optionIndex = (byte) optionRow;
            } else {
                keyToggleOption(-6);
            }
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyToggleOption(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyToggleOption(this.backCode);
        }
    }

    private void handleAdjustInput(int x, int y) {
        // The two small arrows step the help page backward and forward.
        if (isInside(x, y, 130, 96, 9, 11)) {
            keyStepOption(-3);
        }
        if (isInside(x, y, 220, 96, 9, 11)) {
            keyStepOption(-4);
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyStepOption(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyStepOption(this.backCode);
        }
    }

    private void handleScrollListInput(int x, int y) {
        // Rows are 32 pixels tall here, and the row count comes from the current event's targets.
        int rowIndex = hitTestGrid(x, y, 103, 130, 156, 32 * rowsVisible, rowsVisible, true);
        moveCursor(rowsVisible, rowIndex, this.events[currentEvent].targets.length, this.scrollPos,
                true);
    }

    private void handleScrollViewInput(int x, int y) {
        // Each arrow box scrolls once and sets GameScreenCanvas.skipNextClick.
        if (isInside(x, y, 96, 183, 23, 21)) {
            keyScrollView(-3);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 241, 183, 23, 21)) {
            keyScrollView(-4);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 170, 118, 21, 23)) {
            keyScrollView(-1);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 170, 245, 21, 23)) {
            keyScrollView(-2);
            GameScreenCanvas.skipNextClick = true;
        }
        if (isInside(x, y, 92, 268, 14, 14)) {
            keyScrollView(this.confirmCode);
        }
        if (isInside(x, y, 254, 268, 14, 14)) {
            keyScrollView(this.backCode);
        }
    }

    /**
     * A tap on the ending screen acts as key -6, so it too waits for exiting.
     */
    private void onCancelCloseDialog(int x, int y) {
        exitToMainMenu(-6);
    }

    private void handleMainMenuPromptInput(int x, int y) {
        // The two bottom corner boxes match the badges drawn in state 74.
        if (isInside(x, y, 0, 333, 65, 27)) {
            keyMainMenuPrompt(this.confirmCode);
        }
        if (isInside(x, y, 295, 333, 65, 27)) {
            keyMainMenuPrompt(this.backCode);
        }
    }

   /**
    * Marks an event as running, adds it to activeEvents, and turns each of its area conditions
    * (type 1) into a hotspot.
    */
   public void activate(int eventId) {
      // A nonzero running stops tickTimer from counting or activating this event again while it
      // is active.
      this.events[eventId].running = 1;
      this.activeEvents.addElement(new Integer(eventId));

      for(int i = 0; i < this.events[eventId].flags.length; ++i) {
         // Area conditions become hotspots: {id, left, top, right, bottom, event}
         if (this.events[eventId].flags[i][0] == 1) {
            // Tile values become pixels with one tile of margin on each side. Example: column 3,
            // row 4, width 2, height 1 give left 32, top 48, right 80, bottom 80.
            int left = this.events[eventId].flags[i][2] * 16 - 16;
            int top = this.events[eventId].flags[i][3] * 16 - 16;
            int right = left + this.events[eventId].flags[i][4] * 16 + 16;
            int bottom = top + this.events[eventId].flags[i][5] * 16 + 16;
            int[] hotspot = new int[6];
            hotspot[0] = this.events[eventId].flags[i][1];
            hotspot[1] = left;
            hotspot[2] = top;
            hotspot[3] = right;
            hotspot[4] = bottom;
            hotspot[5] = eventId;
            this.hotspots.addElement(hotspot);
         }
      }

   }

   /**
    * Stops the unit, then tries to start an event. A negative id tries every active event in
    * activation order until one starts, with direct false, so map-actor conditions never pass. A
    * valid id tries that event alone with direct true.
    */
   public void trigger(int eventId) {
      this.units[this.selectedUnit].setAction((byte)0, true);
      if (eventId < 0) {
         for(int i = 0; i < this.activeEvents.size() && !this.tryStart(((Integer)this.activeEvents.elementAt(i)).intValue(), false); ++i) {
         }
      } else {
         this.tryStart(eventId, true);
      }

   }

   private void setPendingAction(byte pendingAction) {
      this.pendingAction = pendingAction;
   }

   /**
    * Starts an event only when every flag row counts once. Type 0 needs a direct call on the named
    * map facing the named actor, type 1 a hotspot in selectedIndex, type 2 a variable check, and
    * type 3 enough of an item. Any other type never counts. An event with no flag rows starts at
    * once.
    */
   private boolean tryStart(int eventId, boolean direct) {
      int met = 0;

      for(int i = 0; i < this.events[eventId].flags.length; ++i) {
         switch(this.events[eventId].flags[i][0]) {
         case 0:
            if (direct && this.events[eventId].flags[i][1] == gameState.currentMap.mapId && actorAhead != null && this.events[eventId].flags[i][2] == actorAhead.id) {
               ++met;
            }
            break;
         case 1:
            if (this.selectedIndex >= 0) {
               ++met;
            }
            break;
         case 2:
            if (this.checkVariable(this.events[eventId].flags[i][1], this.events[eventId].flags[i][2], this.events[eventId].flags[i][3])) {
               ++met;
            }
            break;
         case 3:
            if (this.hasItems(this.events[eventId].flags[i][1], this.events[eventId].flags[i][2])) {
               ++met;
            }
            break;
         default:
            break;
         }
      }

      if (met >= this.events[eventId].flags.length) {
         currentEvent = (short)eventId;
         this.setPendingAction((byte)0);
         this.changeState(state, (byte)1);
         return true;
      } else {
         // A direct try that fails falls back to the actor's own message when the unit's level is
         // 1 or more.
         if (direct && this.units[this.selectedUnit].level >= 1 && actorAhead != null) {
            this.load(slots[actorAhead.id].getMessageId(), slots[actorAhead.id].getMessageArg());
         }

         if (this.selectedIndex >= 0) {
            this.selectedIndex = -1;
         }

         return false;
      }
   }

   /**
    * Returns true only when some fired target is the event itself, because tickTimer returns true
    * only then. That result becomes keepEventActive and keeps the event active in finishEvent.
    * choiceIndex is left at the last option taken, and update step 3 loads that option's script.
    */
   private boolean evaluateChoices(int eventId) {
      boolean result = false;
      switch(this.events[eventId].kind) {
      // Kind 0 fires every target row in order, so choiceIndex ends on the last row. Kind 1 fires
      // only the row picked in the list.
      case 0:
         for(int i = 0; i < this.events[eventId].targets.length; ++i) {
            this.choiceIndex = (byte)i;
            if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
               result = true;
            }
         }
         break;
      case 1:
         this.choiceIndex = (byte)this.scrollPos;
         if (this.tickTimer(eventId, this.events[eventId].targets[this.scrollPos][0])) {
            result = true;
         }

         this.scrollPos = 0;
         break;
      // Kind 2 fires every option whose condition holds, in order. A condition type of 0 checks
      // items, and any other value n checks the variable of unit n - 1.
      case 2:
         for(int i = 0; i < this.events[eventId].options.length; ++i) {
            switch(this.events[eventId].options[i][0]) {
            case 0:
               if (this.hasItems(this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
               break;
            default:
               if (this.checkVariable(this.events[eventId].options[i][0] - 1, this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
            }
         }
         break;
      case 3:
         // Only the last option whose condition holds is taken
         boolean found = false;

         for(int i = this.events[eventId].options.length - 1; i >= 0; --i) {
            switch(this.events[eventId].options[i][0]) {
            case 0:
               if (this.hasItems(this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  found = true;
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
               break;
            default:
               if (this.checkVariable(this.events[eventId].options[i][0] - 1, this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  found = true;
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
            }

            if (found) {
               return result;
            }
         }
         return result;
      default:
         break;
      }

      return result;
   }

   /**
    * Ends an event unless keepEventActive is set. The slot is freed (event -1) and the matching
    * actor on the current map stops its animation. The event leaves activeEvents and drops its
    * hotspot, the latest other active event on the same slot takes the slot over, and each extra
    * with a slot other than -1 applies its change.
    */
   private void finishEvent(int eventId) {
      if (!this.keepEventActive) {
         this.events[eventId].running = 0;
         if (this.events[eventId].slot >= 0) {
            slots[this.events[eventId].slot].assign(this.events[eventId].slot, this.events[eventId].owner, (short)-1, (byte)-1);
            if (gameState.currentMap.mapId == this.events[eventId].owner) {
               for(int i = 0; i < gameState.currentMap.actors.length; ++i) {
                  if (gameState.currentMap.actors[i].id == this.events[eventId].slot) {
                     gameState.currentMap.actors[i].actionIndex = (byte)-1;
                     gameState.currentMap.actors[i].actionFrame = 0;
                     break;
                  }
               }
            }
         }

         for(int i = 0; i < this.activeEvents.size(); ++i) {
            if (((Integer)this.activeEvents.elementAt(i)).intValue() == eventId) {
               this.activeEvents.removeElementAt(i);
               if (this.selectedIndex >= 0) {
                  this.hotspots.removeElementAt(this.selectedIndex);
                  this.selectedIndex = -1;
               }
               break;
            }
         }

         // The latest still active event on the same slot takes the slot over
         for(int i = this.activeEvents.size() - 1; i >= 0; --i) {
            int other = ((Integer)this.activeEvents.elementAt(i)).intValue();
            if (this.events[other].slot >= 0 && this.events[other].owner == this.events[eventId].owner && this.events[other].slot == this.events[eventId].slot) {
               slots[this.events[other].slot].assign(this.events[other].slot, this.events[other].owner, (short)other, (byte)(this.events[other].phase - 1));
               if (gameState.currentMap.mapId == this.events[other].owner) {
                  for(int j = 0; j < gameState.currentMap.actors.length; ++j) {
                     if (gameState.currentMap.actors[j].id == this.events[other].slot) {
                        gameState.currentMap.actors[j].actionIndex = (byte)(this.events[other].phase - 1);
                        gameState.currentMap.actors[j].actionFrame = 0;
                        break;
                     }
                  }
               }
               break;
            }
         }

         for(int i = 0; i < this.events[eventId].extras.length; ++i) {
            if (this.events[eventId].extras[i][1] != -1) {
               slots[this.events[eventId].extras[i][1]].applyChange(this.events[eventId].extras[i][1], this.events[eventId].extras[i][0], this.events[eventId].extras[i][2], (byte)this.events[eventId].extras[i][3]);
            }
         }
         return;
      }

      // A kept event stays active, and only the hotspot index is cleared.
      this.selectedIndex = -1;
   }

   /**
    * Steps an event once per onHide in state 1, following pendingAction. Step 0 moves to the
    * event's mission and, for kind 1, shows the choice list. Steps 1 and 2 evaluate the choices.
    * Step 3 loads the chosen script, whose run in state 3 returns here through updateState. Step 4
    * finishes the event and returns to free play.
    */
   public void update(int eventId) {
      switch(this.pendingAction) {
      case 0:
         this.startMission(this.events[eventId].mission, this.events[eventId].missionSub);
         if (this.events[eventId].mission >= 0) {
            // Another map: the loading screen loads its sprites and comes back in this state.
            midlet.loadScreen.enter(this, midlet.missionManager, state);
         }
         // Events of any kind other than 1 skip the list and are evaluated on the next step. For
         // kind 1 the list is built here only while the state is still 1. updateState builds the
         // same list when a script finishes with pendingAction at 1.
         if (this.events[eventId].kind != 1) {
            this.setPendingAction((byte)2);
            break;
         } else {
            this.setPendingAction((byte)1);
            if (state == 1) {
               this.scrollPos = 0;
               this.scrollOffset = 0;
               this.setLayout(154, 98, 142, 32);
               this.allocateTextSlots(this.events[currentEvent].targets.length);

               for(int i = 0; i < this.events[currentEvent].targets.length; ++i) {
                  short target = this.events[currentEvent].targets[i][0];
                  if (target >= 0 && target != currentEvent) {
                     this.setTextLines(spriteFrames[11][target], 142, 32, i);
                  } else {
                     this.setTextLines(spriteFrames[10][target == currentEvent ? 0 : Math.abs(target) - 1], 142, 32, i);
                  }
               }

               this.changeState(state, (byte)2);
            }
         }
         break;
      case 1:
      case 2:
         this.keepEventActive = this.evaluateChoices(eventId);
         this.setPendingAction((byte)3);
         break;
      case 3:
         // An event with no targets loads nothing and goes straight to step 4.
         if (this.events[eventId].targets.length > 0) {
            this.load(this.events[eventId].targets[this.choiceIndex][1], (byte)this.events[eventId].targets[this.choiceIndex][2]);
            this.choiceIndex = 0;
         }

         this.setPendingAction((byte)4);
         break;
      case 4:
         this.finishEvent(eventId);
         this.keepEventActive = false;
         currentEvent = -1;
         this.pendingAction = -1;
         this.changeState(state, (byte)0);
         break;
      default:
         break;
      }

   }

   /**
    * Handles one fired target. A negative id does nothing, and the event itself returns true,
    * which keeps it active. Another event that is not running advances its timer and activates
    * when the timer reaches interval: with interval 3, the third firing activates it and resets
    * the timer to 0. Activation also assigns the target's slot and animation. Every case except
    * the event itself returns false.
    */
   private boolean tickTimer(int eventId, int targetId) {
      if (targetId < 0) {
         return false;
      } else if (targetId == eventId) {
         return true;
      } else {
         if (this.events[targetId].running == 0) {
            ++this.events[targetId].timer;
            if (this.events[targetId].timer >= this.events[targetId].interval) {
               this.events[targetId].timer = 0;
               this.activate(targetId);
               if (this.events[targetId].slot >= 0) {
                  slots[this.events[targetId].slot].assign(this.events[targetId].slot, this.events[targetId].owner, (short)targetId, (byte)(this.events[targetId].phase - 1));
                  if (gameState.currentMap.mapId == this.events[targetId].owner) {
                     for(int i = 0; i < gameState.currentMap.actors.length; ++i) {
                        if (gameState.currentMap.actors[i].id == this.events[targetId].slot) {
                           gameState.currentMap.actors[i].actionIndex = (byte)(this.events[targetId].phase - 1);
                           gameState.currentMap.actors[i].actionFrame = 0;
                           return false;
                        }
                     }
                     return false;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Sums count over every stack with the item id, so two stacks of 3 satisfy a requirement of 5.
    * An empty inventory returns false even for a requirement of 0.
    */
   private boolean hasItems(int itemId, int required) {
      if (inventory.size() != 0) {
         int total = 0;
         enumerator = inventory.elements();

         while(enumerator.hasMoreElements()) {
            this.iterItem = (Item)enumerator.nextElement();
            if (itemId == this.iterItem.id) {
               total += this.iterItem.count;
            }
         }

         this.iterItem = null;
         if (total >= required) {
            return true;
         }
      }

      return false;
   }

   /**
    * Variable 0 must match exactly; all the others pass at or above value.
    * Variables 11 and 12 are static and ignore the
    * unit.
    */
   private boolean checkVariable(int unit, int variable, int value) {
      switch(variable) {
      case 0:
         if (this.units[unit].moveStep == value) {
            return true;
         }
         break;
      case 1:
         if (this.units[unit].level >= value) {
            return true;
         }
         break;
      case 2:
         if (this.units[unit].hp >= value) {
            return true;
         }
         break;
      case 3:
         if (this.units[unit].mp >= value) {
            return true;
         }
         break;
      case 4:
         if (this.units[unit].exp >= value) {
            return true;
         }
         break;
      case 5:
         if (this.units[unit].attack >= value) {
            return true;
         }
         break;
      case 6:
         if (this.units[unit].accuracy >= value) {
            return true;
         }
         break;
      case 7:
         if (this.units[unit].defense >= value) {
            return true;
         }
         break;
      case 8:
         if (this.units[unit].magic >= value) {
            return true;
         }
         break;
      case 9:
         if (this.units[unit].luck >= value) {
            return true;
         }
         break;
      case 10:
         if (this.units[unit].coins >= value) {
            return true;
         }
         break;
      case 11:
         if (Hero.light >= value) {
            return true;
         }
         break;
      case 12:
         if (Hero.gold >= value) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Two passes over activeEvents. The first counts active group 0 and group 1 events to size the
    * arrays, and the second fills them in activation order. Events in other groups, or with active
    * other than 1, are left out.
    */
   private void buildIdLists() {
      int primaryCount = 0;
      int secondaryCount = 0;

      int i;
      for(i = 0; i < this.activeEvents.size(); ++i) {
         int id = ((Integer)this.activeEvents.elementAt(i)).intValue();
         if (this.events[id].group == 0 && this.events[id].active == 1) {
            ++primaryCount;
         } else if (this.events[id].group == 1 && this.events[id].active == 1) {
            ++secondaryCount;
         }
      }

      this.primaryIds = new short[primaryCount];
      this.secondaryIds = new short[secondaryCount];
      int primaryPos = 0;
      int secondaryPos = 0;

      for(i = 0; i < this.activeEvents.size(); ++i) {
         int id = ((Integer)this.activeEvents.elementAt(i)).intValue();
         if (this.events[id].group == 0 && this.events[id].active == 1 && this.primaryIds.length > 0) {
            this.primaryIds[primaryPos] = (short)id;
            ++primaryPos;
         } else if (this.events[id].group == 1 && this.events[id].active == 1 && this.secondaryIds.length > 0) {
            this.secondaryIds[secondaryPos] = (short)id;
            ++secondaryPos;
         }
      }

   }

   /**
    * Loads and starts a script unless either id is -1. The group counters restart at one command,
    * and groupStart is expected to be 0, as refreshView leaves it.
    */
   public void load(short eventId, byte fileId) {
      if (eventId != -1 && fileId != -1) {
         this.readEvents(eventId, fileId);
         groupSize = 1;
         groupChained = false;
         this.changeState(state, (byte)3);
      }
   }

   /**
    * Parses the script bytes into Command objects. Each record is a type short and a chained flag,
    * followed by type-specific fields in the layout executeCommand reads. The loop ends when the
    * summed sizes from commandSizes reach the data length. On a read error, commands is left as it
    * was.
    */
   private void readEvents(short eventId, byte fileId) {
      this.openEventFile(eventId, fileId);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.eventData));
      Vector commandList = new Vector();
      int offset = 0;

      try {
         while(offset < this.eventData.length) {
            Command command = new Command();
            command.type = stream.readShort();
            command.chained = stream.readBoolean();
            switch(command.type) {
            case 0:
               command.subType = stream.readByte();
               command.targetId = stream.readShort();
               command.heading = stream.readByte();
               command.motion = stream.readByte();
               command.targetX = stream.readByte();
               command.wait = stream.readShort();
               command.targetY = stream.readByte();
               command.walkSpeed = stream.readByte();
               command.pose = stream.readByte();
               break;
            case 1:
               command.subType = stream.readByte();
               command.targetId = stream.readShort();
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.heading = stream.readByte();
               command.pose = stream.readByte();
               break;
            case 2:
               command.subType = stream.readByte();
               command.targetId = stream.readShort();
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.targetX = stream.readByte();
               command.wait = stream.readShort();
               command.targetY = stream.readByte();
               command.walkSpeed = stream.readByte();
               command.prep = stream.readBoolean();
               break;
            case 3:
               command.targetId = stream.readShort();
               break;
            case 4:
               command.subType = stream.readByte();
               command.targetId = stream.readShort();
               command.prep = stream.readBoolean();
               break;
            case 5:
               command.targetId = stream.readShort();
               break;
            case 6:
               command.targetId = stream.readShort();
               break;
            case 7:
               command.targetId = stream.readShort();
               break;
            case 8:
               command.targetId = stream.readShort();
               command.level = stream.readByte();
               break;
            case 9:
               command.missionId = stream.readShort();
               command.dialogId = stream.readByte();
               break;
            case 10:
               command.missionId = stream.readShort();
               command.resourceId = stream.readByte();
               command.dialogId = stream.readByte();
               command.alternate = stream.readBoolean();
               command.endsSequence = stream.readBoolean();
               break;
            case 11:
               command.missionId = stream.readShort();
               command.dialogId = stream.readByte();
               break;
            case 12:
               command.direction = stream.readByte();
               command.distance = stream.readByte();
               command.count = stream.readShort();
               break;
            case 13:
               command.squadId = stream.readByte();

               for(int i = 0; i < command.values.length; ++i) {
                  command.values[i] = stream.readShort();
               }

               for(int i = 0; i < command.shorts2.length; ++i) {
                  command.shorts2[i] = stream.readShort();
               }
               break;
            case 14:
               command.fromX = stream.readShort();
               command.fromY = stream.readShort();
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.heading = stream.readByte();
               command.alternate = stream.readBoolean();
               command.withBlackout = stream.readBoolean();
               break;
            case 15:
               command.reverseDir = stream.readBoolean();
               command.actionIndex = stream.readByte();
               command.wait = stream.readShort();
               break;
            case 16:
               command.col = stream.readShort();
               command.row = stream.readShort();
               command.fileId = stream.readShort();
               command.targetX = stream.readByte();
               command.wait = stream.readShort();
               command.targetY = stream.readByte();
               break;
            case 17:
               command.cursorValue = stream.readByte();
               command.categoryValue = stream.readByte();
               break;
            case 18:
               command.operation = stream.readByte();
               command.statId = stream.readShort();
               command.amount = stream.readInt();
               break;
            case 19:
               command.operation = stream.readByte();
               command.amount = stream.readInt();
               break;
            case 20:
            case 21:
            default:
               break;
            case 22:
               command.subType = stream.readByte();
               command.targetId = stream.readShort();
               command.rotationValue = stream.readByte();
               command.wait = stream.readShort();
               break;
            case 23:
               command.operation = stream.readByte();
               command.targetId = stream.readShort();
               command.statId = stream.readShort();
               command.amount = stream.readInt();
               break;
            case 24:
               command.enable = stream.readBoolean();
               break;
            case 25:
               command.col = stream.readShort();
               command.row = stream.readShort();
               command.fileId = stream.readShort();
               command.targetX = stream.readByte();
               command.wait = stream.readShort();
               command.targetY = stream.readByte();
               break;
            case 26:
               command.targetId = stream.readShort();

               for(int i = 0; i < command.values.length; ++i) {
                  command.values[i] = stream.readShort();
               }
               break;
            case 27:
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.distance = stream.readByte();
               break;
            case 28:
               command.operation = stream.readByte();
               command.kind = stream.readByte();
               command.divisor = stream.readByte();
               break;
            case 29:
               command.flagIndex = stream.readByte();
               command.flagValue = stream.readBoolean();
            }

            // Records are padded to a fixed size per command type
            offset += GameConstants.commandSizes[command.type];
            commandList.addElement(command);
         }

         // Copies the parsed list into the array that advanceSequence indexes.
         this.commands = new Command[commandList.size()];

         for(int i = 0; i < this.commands.length; ++i) {
            this.commands[i] = (Command)commandList.elementAt(i);
         }

         commandList.removeAllElements();
         stream = null;
      } catch (Exception e) {
         return;
      } finally {
         this.eventData = null;
      }

   }

   /**
    * Finds a script in /bin/event<fileId>.bin. Each index entry is an id short, a length int and
    * an offset int, and unmatched entries are skipped as 8 bytes after their id. On a match, the
    * offset is skipped from just after that entry, and length bytes are read into eventData. Read
    * errors are ignored.
    */
   private void openEventFile(short eventId, byte fileId) {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/bin/event").append(fileId).append(".bin").toString()));

      try {
         // Index entries: id, data length, offset of the data
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            if (eventId == stream.readShort()) {
               this.eventData = new byte[stream.readInt()];
               stream.skip((long)stream.readInt());
               break;
            }

            stream.skip(8L);
         }

         stream.readFully(this.eventData);
         stream.close();
      } catch (Exception e) {
      }
   }

}
