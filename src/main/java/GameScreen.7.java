public class GameScreen extends GameCanvas {
    /**
     * -1 is also the value reset() restores.
     */
    public byte pendingAction = -1;
    public boolean hasBorder;
    public short rotationStep;
    public byte mode2;
    public int scrollY;
    public int clipLeft;
    public int clipHeight;
    public int clipBottom;
    public int anchorX;
    public int anchorY;
    public int anchorY2;
    public static Actor activeMenu;
    public static Game gameState;
    public static byte categoryIndex;
    public static int frameCounter;
    public static byte difficulty;
    public static byte fadeType;
    public static byte lastDirection;
    public static byte channel;
    public static byte dialogStep;
    public static byte menuDelay;
    public static byte cursorRow;
    public static int[] itemCounts;
    /**
     * Key codes sent by the footer buttons. -6 matches the code sent when a selected row is tapped
     * again.
     */
    int cancelCode = -6;
    int backCode = -7;
    
    /**
     * Restores per-session state: no pending action, empty party, inventory and display list,
     * camera at the origin, and no monster slots.
     */
    public void reset() {
		pendingAction = -1;
		partySize = 0;
		reserves = 0;
		Camera.offsetX = 0;
		Camera.offsetY = 0;    
		inventory.removeAllElements();
		displayList.removeAllElements();
		if (Monster.slots != null) {
		    // Slots are cleared one by one before the array is dropped. The count and index go
		    // back to 0 so the next fill starts empty.
		    for (int i = 0; i < Monster.slots.length; i++) Monster.slots[i] = null;
		    Monster.slots = null;
		}
		Monster.slotCount = 0;
		Monster.slotIndex = 0;
		hasBorder = false;
		rotationStep = 0;
    }    
    public void onPointerRelease(int x, int y) {
    	// Only the main play state steers on release. Every other state clears soundOn and ignores
    	// the release.
    	switch (state) {
	        case 0:
	            // Shift the touch into the centred play area
	            int startX = (Math.max(0, (360 - gameState.screen.width)/2));
	            int startY = (Math.max(0, (360 - gameState.screen.height)/2));
	            x -= startX; y -= startY;
	        	steerUnit(x, y);
	            break;
	        default:
	        	soundOn = false;
	        	return;
	    }
    }
    private void steerUnit(int x, int y) {
        boolean nextDirection = false;
        byte nextDirection2 = 0;
        
        // Move along the axis with the larger distance to the touched point
        if (Math.abs((x + Camera.x) - (units[selectedUnit].posX + 8)) >= Math.abs((y + Camera.y) - (units[selectedUnit].posY + 8))) {
            nextDirection = true;
        }
        
        if (nextDirection) {
            // Compares tile columns, so a touch inside the unit's own column does not move it. 1
            // steps toward larger x and 3 toward smaller x.
            if (((x + Camera.x)/16) > units[selectedUnit].posX/16) {
                nextDirection2 = 1;
                units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            } else if (((x + Camera.x)/16) < units[selectedUnit].posX/16) {
                nextDirection2 = 3;
                units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            }
        } else {
            // Compares tile rows. 2 steps toward larger y, 0 toward smaller y, and the same row
            // means no move.
            if (((y + Camera.y)/16) > units[selectedUnit].posY/16) {
                nextDirection2 = 2;
                units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            } else if (((y + Camera.y)/16) < units[selectedUnit].posY/16) {
                nextDirection2 = 0;
            	units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            }
        }
    }

    public void onPointerPress(int x, int y) {
        // Dispatches a touch by screen state. States without a case clear soundOn and do nothing
        // else.
        switch (state) {
        case 0:
            onMainClick(x, y);
            break;
        case 2:
            onState2Click(x, y);
            break;
        case 5:
            onCancelClick(x, y);
        	break;
        case 7:
            onUnitPanelClick(x, y);
    		break;
        case 8:
            onBuildPanelClick(x, y);
    		break;
        case 11:
            onState11Click(x, y);
    		break;
        case 12:
            onGridClick(x, y);
    		break;
        case 13:
            onState13Click(x, y);
    		break;
        case 14:
            onState14Click(x, y);
    		break;
        case 15:
            onCostPanelClick(x, y);
    		break;
        case 18:
            onResearchClick(x, y);
    		break;
        case 19:
            onLogClick(x, y);
    		break;
        case 20:
            onMapClick(x, y);
    		break;
        case 21:
            onMinimapClick(x, y);
    		break;
        case 22:
            onPageOneClick(x, y);
    		break;
        case 23:
            onPageTwoClick(x, y);
    		break;
        case 24:
            onListClick(x, y);
    		break;
        case 25:
            onSideListClick(x, y);
    		break;
        case 26:
            onMenuClick(x, y);
    		break;
        case 27:
            onSideMenuClick(x, y);
    		break;
        case 28:
            onRowClick(x, y);
    		break;
        case 29:
            onExtraClick(x, y);
    		break;
        case 30:
            onSideRowClick(x, y);
    		break;
        case 31:
            onState31Click(x, y);
    		break;
        case 32:
            onState32Click(x, y);
    		break;
        case 33:
            onCancelE(x, y);
    		break;
        case 34:
            onCancelD(x, y);
    		break;
        case 35:
            onCancelC(x, y);
    		break;
        case 36:
            onState36Click(x, y);
    		break;
        case 38:
            onState38Click(x, y);
    		break;
        case 39:
            onCancelP(x, y);
    		break;
        case 40:
            onCancelO(x, y);
		break;
        case 41:
            onState41Click(x, y);
    		break;
        case 43:
            onCancelR(x, y);
    		break;
        case 44:
            onState44Click(x, y);
    		break;
        case 46:
            onCancelT(x, y);
    		break;
        case 48:
            onCancelV(x, y);
    		break;
        case 49:
            onState49Click(x, y);
    		break;
        case 50:
            onMenuButtons(x, y);
			break;
        case 51:
            onState51Click(x, y);
    		break;
        case 52:
            onState52Click(x, y);
    		break;
        case 53:
            onState53Click(x, y);
    		break;
        case 54:
            onCancelAO(x, y);
    		break;
        case 55:
            onSideFilterClick(x, y);
    		break;
        case 56:
            onSideExtraClick(x, y);
    		break;
        case 66:
            onTradeClick(x, y);
    		break;
        case 67:
            onCancelAA(x, y);
    		break;
        case 68:
            onBackClick(x, y);
    		break;
        case 69:
            onSideBackClick(x, y);
    		break;
        case 70:
            onCancelL(x, y);
    		break;
        case 71:
        	onCancelN(x, y);
    		break;
        case 72:
            onCancelY(x, y);
    		break;
        case 73:
        	onItemPanelClick(x, y);
			break;
        case 74:
        	onInfoTabs(x, y);
			break;
        default:
            soundOn = false;
            return;
        }
    }
    
    private void onMainClick(int x, int y) {
        // Corner buttons first; any other touch steers the selected unit
        if (isInside(x, y, 327, 327, 28, 28) == true) { handleMenuKey(-7); return; }
        // With a team-1 unit and an actor in activeMenu, touching that actor replaces the
        // bottom-left corner button.
        if (units[selectedUnit].team == 1 && activeMenu != null) {
            int startX = Math.max(0, (360 - gameState.screen.width)/2);
            int startY = Math.max(0, (360 - gameState.screen.height)/2);
	        // Touch box for the menu actor is 16 wide and 48 tall and ends at its posY. The camera
	        // and the centring offset move it from world to screen.
	        if (isInside(x, y, (activeMenu.posX + 0) - Camera.x + startX, (activeMenu.posY + 0 - 48) - Camera.y + startY, 16, 48) == true) {  handleMenuKey(-6); return; }
        } else {
            // pendingKey holds -6 only for the duration of this call and is cleared to 0
            // afterwards.
            if (isInside(x, y, 5, 327, 28, 28) == true) { midlet.pendingKey = -6; handleMenuKey(-6); midlet.pendingKey = 0; return; }
        }
        // The top corners send 49 on the left and 51 on the right.
        if (isInside(x, y, 5, 5, 28, 28) == true) {handleMenuKey(49); return; }
        if (isInside(x, y, 327, 5, 28, 28) == true) {handleMenuKey(51); return; }            
        
        boolean nextDirection = false;
        byte nextDirection2 = 0;
        
        // Same axis choice as steerUnit, but on the raw touch coordinates with no centring offset.
        if (Math.abs((x + Camera.x) - (units[selectedUnit].posX + 8)) >= Math.abs((y + Camera.y) - (units[selectedUnit].posY + 8))) {
            nextDirection = true;
        }
        
        if (nextDirection) {
            if (((x + Camera.x)/16) > units[selectedUnit].posX/16) {
                nextDirection2 = 1;
                units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            } else if (((x + Camera.x)/16) < units[selectedUnit].posX/16) {
                nextDirection2 = 3;
                units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            }
        } else {
            if (((y + Camera.y)/16) > units[selectedUnit].posY/16) {
                nextDirection2 = 2;
                units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            } else if (((y + Camera.y)/16) < units[selectedUnit].posY/16) {
                nextDirection2 = 0;
            	units[selectedUnit].setDirection(nextDirection2); units[selectedUnit].startMove((byte)1, true);
            }
        }
    }
    
    private void onCancelClick(int x, int y) {
    	handleSpecialNav(-6);
    }
    
    private void onPageOneClick(int x, int y) {
        int itemIndex = hitTestGrid(x, y, 106, 138, 148, 76, 2, true);
        // The first tap on a row selects it. A second tap on the selected row confirms with -6.
        if (itemIndex >= 0) { if (dialogStep != itemIndex) { dialogStep = (byte)itemIndex;} else { handleItemKey(-6); } }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        // The left footer button sends cancelCode and the right sends backCode. The boxes do not
        // overlap, so at most one fires.
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleItemKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleItemKey(backCode); }
    }
    
    private void onPageTwoClick(int x, int y) {
        int itemIndex = hitTestGrid(x, y, 106, 103, 148, 152, 4, true);
        if (itemIndex >= 0) { if (dialogStep != itemIndex) { dialogStep = (byte)itemIndex;} else { handleItemListKey(-6); } }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleItemListKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleItemListKey(backCode); }
    }
    
    private void onListClick(int x, int y) {
        int itemIndex = hitTestGrid(x, y, 96, 102, 147, 18, 7, false);
        // The list is rebuilt only when the tab changes. Tapping the current tab again does
        // nothing here.
        if (itemIndex >= 0 && highlight != itemIndex) {
            highlight = (byte)itemIndex;
            switch (highlight) {
            case 0:
            	// Cleared before filling so each tab shows only its own entries.
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { addItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 1:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { removeItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 2:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { equipItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 3:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { sellItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 4:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { useItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 5:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { discardItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            case 6:
            	if (!displayList.isEmpty()) { displayList.removeAllElements(); } 
                for (int i = 0; i < GameConstants.pathData[categoryIndex].length; i++) { dropItem(GameConstants.pathData[categoryIndex][i]); }
                break;
            }
            // New contents start at the top, with the first entry selected and its icon drawn.
            // When the list is empty, nothing is selected.
            scrollPos = 0; scrollOffset = 0;
            if (!displayList.isEmpty()) { selectedItem = (Equipment)displayList.elementAt(0); drawItemIcon(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0); } else { selectedItem = null; }
        }
        
        // Rows are 16 pixels tall, and rowsVisible rows are hit-tested.
        int itemIndex2 = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
        
        // An empty list leaves selectedItem null, so the scroll bar and elementAt are skipped.
        if (selectedItem != null) {
            // Remembers scrollPos so the selection and icon are redrawn only when drawScrollBar
            // actually moved it.
            turnCount = scrollPos;
            drawScrollBar(rowsVisible, itemIndex2, displayList.size(), scrollPos, true);
            if (itemIndex2 >= 0 && turnCount != scrollPos) { selectedItem = (Equipment)displayList.elementAt(scrollPos); drawItemIcon(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleListMenuKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleListMenuKey(backCode); }
        // The box below the list sends 51.
        if (isInside(x, y, 144, 213, 71, 13) == true) { handleListMenuKey(51); }
    }
    
    private void onBackClick(int x, int y) {
    	handleReturnKey(-6);
    }
    
    private void onMenuClick(int x, int y) {
        // The arrow boxes send -3 and -4. The edge boxes at x 0 and 346 send the footer codes.
        if (isInside(x, y, 80, 175, 9, 11) == true) { handleOptionsKey(-3); }
        if (isInside(x, y, 118, 175, 9, 11) == true) { handleOptionsKey(-4); }        
        if (isInside(x, y, 0, 167, 14, 14) == true) { handleOptionsKey(cancelCode); }
        if (isInside(x, y, 346, 167, 14, 14) == true) { handleOptionsKey(backCode); }
    }
    
    private void onRowClick(int x, int y) {
        handleRowKey(-6);
    }
    
    private void onExtraClick(int x, int y) {
    	handleExtraKey(-6);
    }
    
    private void onUnitPanelClick(int x, int y) {
        if (menuOpen) {
            int itemIndex = hitTestGrid(x, y, 105, 129, 150, 96, 3, true);
            if (itemIndex >= 0) { if (selectedSlot != itemIndex) { selectedSlot = (byte)itemIndex;} else { handleStackKey(-6); } }
            int itemIndex2 = hitTestGrid(x, y, 120, 104, 120, 20, 2, false);
            // Only the second row of this two-row strip, index 1, sends -3.
            if (itemIndex2 > 0) { handleStackKey(-3); }
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) { 
                // Shifts fadeType by the number of rows the tap moved and wraps it into 0..6.
                // Example: fadeType 5, difficulty 1, tap row 3 gives 5 + 2 = 7, then 0. With
                // fadeType 0, difficulty 3, tap row 0 gives -3, then 4. One +7 is enough because
                // rows are 0..3, so the sum never goes below -3 while fadeType starts in 0..6.
                // difficulty must change only after the difference is taken.
                if (difficulty != itemIndex) { fadeType += (itemIndex - difficulty); if (fadeType >= 0) { fadeType %= 7; } else { fadeType += 7; } difficulty = (byte)itemIndex; showCurrentScreen(); }
                else { handleStackKey(-6); } 
            }
            // The left and right arrows beside the row list send -3 and -4.
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleStackKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleStackKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleStackKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleStackKey(backCode); }
    }
    
    private void onBuildPanelClick(int x, int y) {
        if (menuOpen) {
            int itemIndex = hitTestGrid(x, y, 105, 129, 150, 96, 3, true);
            if (itemIndex >= 0) { if (selectedSlot != itemIndex) { selectedSlot = (byte)itemIndex;} else { handleHintKey(-6); } }
            int itemIndex2 = hitTestGrid(x, y, 120, 104, 120, 20, 2, false);
            // Only the first row of this strip, index 0, sends -3.
            if (itemIndex2 == 0) { handleHintKey(-3); }
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) {
                // Same wrap of fadeType into 0..6 as in the unit panel. difficulty is assigned
                // only after the difference is used.
                if (difficulty != itemIndex) { fadeType += (itemIndex - difficulty); if (fadeType >= 0) { fadeType %= 7; } else { fadeType += 7; } difficulty = (byte)itemIndex; showCurrentScreen(); }
                else { handleHintKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleHintKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleHintKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleHintKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleHintKey(backCode); }
    }
    
    private void onItemPanelClick(int x, int y) {
        if (menuOpen) {
            // Centres itemCounts.length rows of 18 pixels in a 166-pixel area, plus 3. Example: 5
            // counts give 100 + (166 - 90) / 2 + 3 = 141. The hit area itself uses 16 pixels per
            // row.
            int itemIndex = hitTestGrid(x, y, 180, 100 + (166 - (18 * itemCounts.length))/2 + 0 + 1 + 2, 156, 16 * itemCounts.length, itemCounts.length, true);
            drawScrollBar(rowsVisible, itemIndex, itemCounts.length, scrollPos, true);
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) { 
                // Same wrap of fadeType into 0..6. The order matters: the old difficulty feeds the
                // difference.
                if (difficulty != itemIndex) { fadeType += (itemIndex - difficulty); if (fadeType >= 0) { fadeType %= 7; } else { fadeType += 7; } difficulty = (byte)itemIndex; showCurrentScreen(); }
                else { handleUndoKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleUndoKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleUndoKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleUndoKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleUndoKey(backCode); }
    }
    
    private void onSideListClick(int x, int y) {
        int itemIndex = hitTestGrid(x, y, 96, 102, 147, 18, 7, false);
        if (itemIndex >= 0 && highlight != itemIndex) {
            highlight = (byte)itemIndex;
            switch (highlight) {
            case 0:
                // Passes units.length + 1, one more than the cost panel passes for the same
                // categories.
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
            if (!displayList.isEmpty()) { selectedItem = (Equipment)displayList.elementAt(0); drawItemIcon(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0); } else { selectedItem = null; }
        }
        
        int itemIndex2 = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
    
        if (selectedItem != null) {
            turnCount = scrollPos;
            drawScrollBar(rowsVisible, itemIndex2, displayList.size(), scrollPos, true);
            if (itemIndex2 >= 0 && turnCount != scrollPos) { selectedItem = (Equipment)displayList.elementAt(scrollPos); drawItemIcon(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleSideArrows(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleSideArrows(backCode); }
        if (isInside(x, y, 144, 213, 71, 13) == true) { handleSideArrows(51); }
    }
    
    private void onSideBackClick(int x, int y) {
        handleSideArrowsB(-6);
    }
    
    private void onSideMenuClick(int x, int y) {
        if (isInside(x, y, 80, 175, 9, 11) == true) { handleWorldSelectKey(-3); }
        if (isInside(x, y, 118, 175, 9, 11) == true) { handleWorldSelectKey(-4); }
        
        if (isInside(x, y, 0, 167, 14, 14) == true) { handleWorldSelectKey(cancelCode); }
        if (isInside(x, y, 346, 167, 14, 14) == true) { handleWorldSelectKey(backCode); }
    }
    
    private void onSideRowClick(int x, int y) {
    	keyCloseInfo(-6);
    }
    
    private void onSideExtraClick(int x, int y) {
    	handleSideExtraKey(-6);
    }
    
    private void onSideFilterClick(int x, int y) {
    	handleConfirmKey(-6);
    }
    
    private void onCostPanelClick(int x, int y) {
        if (menuOpen) {
            int itemIndex = hitTestGrid(x, y, 96, 102, 168, 18, 8, false);
            if (itemIndex >= 0 && highlight != itemIndex) {
                highlight = (byte)itemIndex;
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
                if (!displayList.isEmpty()) { selectedItem = (Equipment)displayList.elementAt(0); drawItemIcon(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0); } else { selectedItem = null; }
            }
        
            int itemIndex2 = hitTestGrid(x, y, 100, 125, 160, 16 * rowsVisible, rowsVisible, true);
            
            if (selectedItem != null) {
                turnCount = scrollPos;
                drawScrollBar(rowsVisible, itemIndex2, displayList.size(), scrollPos, true);
                if (itemIndex2 >= 0 && turnCount != scrollPos) { selectedItem = (Equipment)displayList.elementAt(scrollPos); drawItemIcon(spriteFrames[5][selectedItem.iconIndex], 148, 32, 0); }
            }
        } else {
            int itemIndex = hitTestGrid(x, y, 124, 80, 112, 18, 4, false);
            if (itemIndex >= 0) { 
                // Same wrap of fadeType into 0..6 as the other panels.
                if (difficulty != itemIndex) { fadeType += (itemIndex - difficulty); if (fadeType >= 0) { fadeType %= 7; } else { fadeType += 7; } difficulty = (byte)itemIndex; showCurrentScreen(); }
                else { handleCostKey(-6); } 
            }
            if (isInside(x, y, 98, 79, 25, 21) == true) { handleCostKey(-3); }
            if (isInside(x, y, 237, 79, 25, 21) == true) { handleCostKey(-4); }
        }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleCostKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleCostKey(backCode); }
        if (isInside(x, y, 144, 213, 71, 13) == true) { handleCostKey(51); }
    }

    private void onTradeClick(int x, int y) {
        handleTradeKey(-6);
    }

    private void onResearchClick(int x, int y) {
        // The centre box confirms with -6, and the side arrows send -3 and -4.
        if (isInside(x, y, 146, 101, 67, 29) == true) { handleDealKey(-6); }
        if (isInside(x, y, 122, 106, 25, 21) == true) { handleDealKey(-3); }
        if (isInside(x, y, 212, 106, 25, 21) == true) { handleDealKey(-4); }
        
        int footerY = 268; int footerX1 = 92; int footerX2 = 254;
        if (isInside(x, y, footerX1, footerY, 14, 14) == true) { handleDealKey(cancelCode); }
        if (isInside(x, y, footerX2, footerY, 14, 14) == true) { handleDealKey(backCode); }
    }
    
    private void onLogClick(int x, int y) {
    	handleLogKey(-6);
    }
    
    private void onMapClick(int x, int y) {
    	handleResetKey(-6);
    }
    
    private void onMinimapClick(int x, int y) {
    	handleQuitKey(-6);
    }
}
