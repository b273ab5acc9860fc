import java.util.Vector;

public class GameScreen extends GameCanvas {

    public int anchorX;
    public static byte cursor;
    public static byte lastCursor;
    public static byte listOffset;
    public static byte lastDirection;
    public static byte channel;
    public static byte dialogStep;
    public static byte menuDelay;
    public static byte cursorRow;

    /**
     * Handles keys while a party member is the target of tileItem. The member is
     * units[partyOrder[cursor]], cast to Camera to read current and max.
     */
    private void handleStackKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 15);
                break;

            case -6:
            case -5:
                // With no tileItem, confirm goes to state 21 on page 9 and applies nothing.
                if (tileItem != null) {
                    // When current and points are both full, an item allowed to equip is refused
                    // first (state 19), so an item with both flags never reaches the use check.
                    // Category 10 items pass all three refusals and fall through to the apply
                    // step.
                    if (((Camera) units[partyOrder[cursor]]).current == ((Camera) units[partyOrder[cursor]]).max &&
                        units[partyOrder[cursor]].points == units[partyOrder[cursor]].maxPoints) {

                        // Both values already at their maximum
                        if (tileItem.equipAllowed != 0 && tileItem.category != 10) {
                            pageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 19);
                            return;
                        }
                        if (tileItem.useAllowed != 0 && tileItem.category != 10) {
                            pageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 20);
                            return;
                        }

                    } else if (((Camera) units[partyOrder[cursor]]).current == ((Camera) units[partyOrder[cursor]]).max) {

                        // Only current already at max
                        if (tileItem.equipAllowed != 0 && tileItem.useAllowed == 0 && tileItem.category != 10) {
                            pageIndex = 2;
                            frameCount = 0;
                            changeState(state, (byte) 19);
                            return;
                        }

                    } else if (units[partyOrder[cursor]].points == units[partyOrder[cursor]].maxPoints &&
                        tileItem.useAllowed != 0 && tileItem.equipAllowed == 0 && tileItem.category != 10) {

                        // Only points already at max
                        pageIndex = 2;
                        frameCount = 0;
                        changeState(state, (byte) 20);
                        return;
                    }

                    // Apply item effect to target
                    Vector targetVec = new Vector();
                    targetVec.addElement(units[partyOrder[cursor]]);
                    applyItemEffect(targetVec, selectedItem);

                    // Rebuild the list; drop the selection if the item is no longer listed
                    collectPotions();
                    if (!containsItem(tileItem)) {
                        tileItem = null;
                        if (!displayList.isEmpty()) {
                            scrollPos = 0;
                            scrollOffset = 0;
                            selectedItem = (Equipment) displayList.elementAt(scrollPos);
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
                // Wraps forward: with partySize 4, cursor 3 becomes 0. lastCursor keeps the prior
                // value.
                cursor = (byte) ((cursor + 1) % partySize);
                break;

            case -3:  // previous party member
                lastCursor = cursor;
                // Adding partySize before the modulo keeps the result non-negative, since Java's %
                // keeps the sign. With partySize 4, cursor 0 gives 3, not -1.
                cursor = (byte) ((cursor + partySize - 1) % partySize);
                break;
        }
    }

    private void handleHintKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 31);
                break;
        }
    }

    private void handleUndoKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
        }
    }

    private void handleRedoKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 32);
                break;
        }
    }

    private void handleDealKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 18);
                break;
        }
    }

    private void handleResetKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 18);
                break;
        }
    }

    private void handleQuitKey(int key) {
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
     * Uses a skill from one member (cursor, the caster) on another (listOffset, the target). The
     * skill is the caster's skillIds[scrollPos][0].
     */
    private void handleColumnKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 31);
                break;

            case -6:
            case -5:
                // Cost is checked before the target, so a caster short of points sees page 1 even
                // when the target is also full.
                if (units[partyOrder[cursor]].points <
                        SkillTable.skillGroups[units[partyOrder[cursor]].skillIds[scrollPos][0]].cost) {
                    // Not enough points
                    pageIndex = 1;
                    frameCount = 0;
                    changeState(state, (byte) 35);
                    break;

                } else if (((Camera) units[partyOrder[listOffset]]).current >=
                        ((Camera) units[partyOrder[listOffset]]).max) {
                    // Target already at max
                    pageIndex = 2;
                    frameCount = 0;
                    changeState(state, (byte) 33);
                    break;
                }
                applySkillEffect(
                    units[partyOrder[cursor]],
                    units[partyOrder[listOffset]],
                    units[partyOrder[cursor]].skillIds[scrollPos][0]);
                break;

            case -4:  // next target in party
                lastDirection = listOffset;
                // lastDirection keeps the previous target index. The backward step below adds
                // partySize so the index stays non-negative.
                listOffset = (byte) ((listOffset + 1) % partySize);
                break;

            case -3:  // previous target in party
                lastDirection = listOffset;
                listOffset = (byte) ((listOffset + partySize - 1) % partySize);
                break;
        }
    }

    /**
     * Skill menu screen. Back first closes an open menu and leaves to state 0 only when the menu
     * is already closed. The first confirm or -2 only opens the menu.
     */
    private void handleDrawKey(int key) {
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
                    // Only skills with limit 1 and kind 0 act on confirm; any other skill does
                    // nothing here.
                    if (SkillTable.skillGroups[units[partyOrder[cursor]].skillIds[scrollPos][0]].limit == 1 &&
                        SkillTable.skillGroups[units[partyOrder[cursor]].skillIds[scrollPos][0]].kind == 0) {

                        if (units[partyOrder[cursor]].points <
                            SkillTable.skillGroups[units[partyOrder[cursor]].skillIds[scrollPos][0]].cost) {
                            // Not enough points
                            pageIndex = 1;
                            frameCount = 0;
                            changeState(state, (byte) 34);
                            break;
                        }
                        // Target choice restarts at the first party slot before entering state 32.
                        lastDirection = 0;
                        listOffset = 0;
                        changeState(state, (byte) 32);
                    }
                }
                break;

            case -4:
                if (menuOpen) {
                    // Scroll is reset before the icon lookup, so skillIds[scrollPos] reads the new
                    // member's first entry rather than a row carried over from the previous
                    // member.
                    scrollPos = 0;
                    scrollOffset = 0;
                    cursor = (byte) ((cursor + 1) % partySize);
                    setLayout(
                        spriteFrames[3][units[partyOrder[cursor]].skillIds[scrollPos][0]],
                        148, 32, 0);
                } else {
                    handleVerticalKey(key);
                }
                break;

            case -3:
                if (menuOpen) {
                    scrollPos = 0;
                    scrollOffset = 0;
                    cursor = (byte) ((cursor + partySize - 1) % partySize);
                    setLayout(
                        spriteFrames[3][units[partyOrder[cursor]].skillIds[scrollPos][0]],
                        148, 32, 0);
                } else {
                    handleVerticalKey(key);
                }
                break;

            case -2:
                if (!menuOpen) {
                    menuOpen = true;
                } else {
                    // Scrolling is bounded by the member's itemCount, and the icon follows the new
                    // row.
                    scrollPos = scrollIndex(-2,
                        units[partyOrder[cursor]].itemCount, rowsVisible, scrollPos);
                    setLayout(
                        spriteFrames[3][units[partyOrder[cursor]].skillIds[scrollPos][0]],
                        148, 32, 0);
                }
                break;

            case -1:
                if (menuOpen) {
                    scrollPos = scrollIndex(-1,
                        units[partyOrder[cursor]].itemCount, rowsVisible, scrollPos);
                    setLayout(
                        spriteFrames[3][units[partyOrder[cursor]].skillIds[scrollPos][0]],
                        148, 32, 0);
                }
                break;
        }
    }

    /**
     * Lists items for attaching a sub-item. Confirm saves scroll, offset and tab so that back in
     * handlePileKey can restore them.
     */
    private void handleTableKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                displayList.removeAllElements();
                changeState(state, (byte) 23);
                break;

            case -6:
            case -5:
                if (selectedItem != null) {
                    savedScrollPos = scrollPos;
                    savedScrollOffset = scrollOffset;
                    savedHighlight = highlight;
                    pendingItem = selectedItem;

                    // Only when this sub-slot is still empty
                    if (pendingItem.subItems[menuDelay] == null) {
                        highlight = 6;
                        scrollPos = 0;
                        scrollOffset = 0;
                        // Collect items matching the category
                        switch (pendingItem.category) {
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
                            selectedItem = (Equipment) displayList.elementAt(0);
                            setLayout(
                                spriteFrames[5][selectedItem.iconIndex],
                                148, 32, 0);
                        } else {
                            selectedItem = null;
                        }
                        changeState(state, (byte) 38);
                    }
                }
                break;

            case -4:  // next category tab
                // Tabs cycle 0, 1, 2, then back to 0.
                highlight = (byte) (++highlight % 3);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 2);   break;
                    case 1: collectEquipment(units.length + 2);   break;
                    case 2: collectAccessories(units.length + 2); break;
                    case 3: collectConsumables(units.length + 2); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Equipment) displayList.elementAt(0);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -3:  // previous category tab
                // Adding 2 modulo 3 steps back one tab without going negative, so 0 becomes 2.
                highlight = (byte) ((highlight + 2) % 3);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 2);   break;
                    case 1: collectEquipment(units.length + 2);   break;
                    case 2: collectAccessories(units.length + 2); break;
                    case 3: collectConsumables(units.length + 2); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Equipment) displayList.elementAt(0);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -2:
                if (selectedItem != null) {
                    // Scrolls only while something is selected, and the selection then follows
                    // scrollPos.
                    scrollPos = scrollIndex(-2, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Equipment) displayList.elementAt(scrollPos);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                break;

            case -1:
                if (selectedItem != null) {
                    scrollPos = scrollIndex(-1, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Equipment) displayList.elementAt(scrollPos);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                break;

            // Key '3' shows the selected item at 152, 64 in a separate state. The matching end
            // handler puts it back at 148, 32.
            case 51:  // '3' key
                if (selectedItem != null) {
                    setLayout(spriteFrames[5][selectedItem.iconIndex], 152, 64, 0);
                    changeState(state, (byte) 70);
                }
                break;
        }
    }

    /**
     * Reads selectedItem.iconIndex directly, so selectedItem must be non-null here. The '3' key
     * leaves the list only when an item is selected.
     */
    private void handleTableEnd(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setLayout(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0);
                changeState(state, (byte) 36);
                break;
        }
    }

    /**
     * Chooses the sub-item to attach to pendingItem.
     */
    private void handlePileKey(int key) {
        switch (key) {
            // Restores the list as it was before confirm, including the tab, and reselects
            // pendingItem.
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

                selectedItem = pendingItem;
                if (selectedItem != null) {
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                changeState(state, (byte) 36);
                break;

            case -6:
            case -5:
                if (selectedItem != null) {
                    // A candidate for a different slot is refused (page 24) when pendingItem's
                    // level is non-zero. With level 0, any slot is accepted.
                    if (selectedItem.slot != pendingItem.slot && pendingItem.level != 0) {
                        pageIndex = 24;
                        frameCount = 0;
                        changeState(state, (byte) 40);
                    } else {
                        tileItem = selectedItem;
                        pageIndex = 14;
                        changeState(state, (byte) 41);
                    }
                }
                break;

            case -2:
                if (selectedItem != null) {
                    scrollPos = scrollIndex(-2, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Equipment) displayList.elementAt(scrollPos);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                break;

            case -1:
                if (selectedItem != null) {
                    scrollPos = scrollIndex(-1, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Equipment) displayList.elementAt(scrollPos);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                break;

            case 51:  // '3' key
                if (selectedItem != null) {
                    setLayout(spriteFrames[5][selectedItem.iconIndex], 152, 64, 0);
                    changeState(state, (byte) 71);
                }
                break;
        }
    }

    private void handlePileEnd(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setLayout(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0);
                changeState(state, (byte) 38);
                break;
        }
    }

    private void handleFoundationKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameCount = 0;
                changeState(state, (byte) 38);
                break;
        }
    }

    private void handleWasteKey(int key) {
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
     * Confirms attaching tileItem into sub-slot menuDelay of pendingItem.
     */
    private void handleDropKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 38);
                break;

            case -6:
            case -5:
                // Funds are checked before tileItem, so a shortfall is reported even with nothing
                // chosen. Funds are taken only when tileItem is set, and before the attach.
                if (Camera.funds < pendingItem.price) {
                    pageIndex = 10;
                    frameCount = 0;
                    changeState(state, (byte) 39);
                    break;
                }
                if (tileItem != null) {
                    Camera.funds -= pendingItem.price;
                    attachSubItem(pendingItem, menuDelay, tileItem);

                    switch (pendingItem.category) {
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

                    // Unlike the party screen, a vanished tileItem is replaced by the new first
                    // entry. Both become null only when the list is empty.
                    if (!containsItem(tileItem)) {
                        if (!displayList.isEmpty()) {
                            scrollPos = 0;
                            scrollOffset = 0;
                            selectedItem = (Equipment) displayList.elementAt(scrollPos);
                            tileItem = selectedItem;
                        } else {
                            selectedItem = null;
                            tileItem = null;
                        }
                    }
                    // The sub-slot index goes back to 0 after a purchase.
                    menuDelay = 0;
                    pageIndex = 16;
                    frameCount = 0;
                    changeState(state, (byte) 43);
                }
                break;
        }
    }

    /**
     * Returns to the item list on the tab that matches pendingItem's category, so highlight and
     * displayList agree. pendingItem becomes the first entry, or null when the list is empty.
     */
    private void handleRecycleKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                scrollPos = 0;
                scrollOffset = 0;
                switch (pendingItem.category) {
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
                    selectedItem = (Equipment) displayList.elementAt(0);
                    pendingItem = selectedItem;
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                    pendingItem = null;
                }
                frameCount = 0;
                changeState(state, (byte) 36);
                break;
        }
    }

    /**
     * Removing counterpart of handleTableKey. Confirm needs the sub-slot filled rather than empty,
     * and lists are collected with units.length + 3 instead of + 2.
     */
    private void handleStockKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                displayList.removeAllElements();
                changeState(state, (byte) 23);
                break;

            case -6:
            case -5:
                if (selectedItem != null) {
                    pendingItem = selectedItem;

                    // Only when this sub-slot is filled
                    if (pendingItem.subItems[menuDelay] != null) {
                        pageIndex = 19;
                        changeState(state, (byte) 46);
                    }
                }
                break;

            case -4:  // next category tab
                // Same tab cycle as the attach screen: 0, 1, 2, then back to 0.
                highlight = (byte) (++highlight % 3);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 3);   break;
                    case 1: collectEquipment(units.length + 3);   break;
                    case 2: collectAccessories(units.length + 3); break;
                    case 3: collectConsumables(units.length + 3); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Equipment) displayList.elementAt(0);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -3:  // previous category tab
                highlight = (byte) ((highlight + 2) % 3);
                switch (highlight) {
                    case 0: collectSlotItems(units.length + 3);   break;
                    case 1: collectEquipment(units.length + 3);   break;
                    case 2: collectAccessories(units.length + 3); break;
                    case 3: collectConsumables(units.length + 3); break;
                }
                scrollPos = 0;
                scrollOffset = 0;
                if (!displayList.isEmpty()) {
                    selectedItem = (Equipment) displayList.elementAt(0);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                }
                break;

            case -2:
                if (selectedItem != null) {
                    scrollPos = scrollIndex(-2, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Equipment) displayList.elementAt(scrollPos);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                break;

            case -1:
                if (selectedItem != null) {
                    scrollPos = scrollIndex(-1, displayList.size(), rowsVisible, scrollPos);
                    selectedItem = (Equipment) displayList.elementAt(scrollPos);
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                }
                break;

            case 51:  // '3' key
                if (selectedItem != null) {
                    setLayout(spriteFrames[5][selectedItem.iconIndex], 152, 64, 0);
                    changeState(state, (byte) 72);
                }
                break;
        }
    }

    /**
     * Also needs a non-null selectedItem, as only the '3' key with a selection leads here.
     */
    private void handleStockEnd(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setLayout(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0);
                changeState(state, (byte) 44);
                break;
        }
    }

    /**
     * Confirm detaches the sub-item at menuDelay from pendingItem at once. No funds check is made
     * on this path.
     */
    private void handleTransferKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 44);
                break;

            case -6:
            case -5:
                detachSubItem(pendingItem, menuDelay);
                pageIndex = 21;
                frameCount = 0;
                changeState(state, (byte) 48);
                break;
        }
    }

    /**
     * Same as handleRecycleKey, but also resets menuDelay to 0 and uses the + 3 collectors.
     */
    private void handleReturnKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                menuDelay = 0;
                scrollPos = 0;
                scrollOffset = 0;
                switch (pendingItem.category) {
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
                    selectedItem = (Equipment) displayList.elementAt(0);
                    pendingItem = selectedItem;
                    setLayout(
                        spriteFrames[5][selectedItem.iconIndex],
                        148, 32, 0);
                } else {
                    selectedItem = null;
                    pendingItem = null;
                }
                frameCount = 0;
                changeState(state, (byte) 44);
                break;
        }
    }

    /**
     * Card screen. -2 opens the menu like confirm. Left and right step through party members only
     * while the menu is open; otherwise they go to handleVerticalKey.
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
                    handleVerticalKey(key);
                }
                break;

            case -3:
                if (menuOpen) {
                    lastCursor = cursor;
                    cursor = (byte) ((cursor + partySize - 1) % partySize);
                } else {
                    handleVerticalKey(key);
                }
                break;
        }
    }

}
