/*
 * Shared base for every game screen: static fields hold the game's global state (party units,
 * stacked inventory, the filtered displayList, images, paginated text slots, sound players,
 * save-slot summaries), and the methods supply drawing, list navigation, equipment and save/load
 * routines that subclasses call from their tick and input handlers. Inventory helpers fill
 * displayList, and the list drawers render it using scrollPos and scrollOffset, which
 * moveSelection and moveCursor keep consistent. saveSlot and loadSlot write and read one fixed
 * field sequence in record store "RMS", whose records 1 to 3 loadRecords creates on first use.
 * Playback keeps at most one track's Player open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Static fields are shared by every screen subclass, so inventory, selection or image changes made
 * by one screen are what the next screen draws. Instance fields hold each screen's own state
 * number, cursor and layout.
 */
abstract class GameCanvas {
    static GameScreenCanvas midlet;
    static Graphics graphics;
    /**
     * changeState resets this to false on every state transition.
     */
    static boolean dirty;
    static boolean redrawScene;
    static SpriteRenderer spriteRenderer;
    /**
     * Current state number, stored by changeState after onEvent has seen the old value. Many
     * drawing methods pick their layout from it together with side.
     */
    byte state;
    byte selection;
    byte mode;
    byte phase;
    int frameCount;
    /**
     * drawFlash shows its full-screen red only on even values, so stepping this by one per frame
     * makes the flash blink.
     */
    int blinkTick;
    int scrollX;
    static Image[] uiImages;
    static Image[] panelImages;
    static Image[] itemImages;
    static Image[] buttonImages;
    static Image[] digitImages;
    static Image[] effectImages;
    /**
     * Text sprite data indexed [group][entry] and handed to spriteRenderer.drawSprite. In the code
     * here, group 4 is indexed by item id, group 2 by skill id, and groups 0 and 1 by nameIndex
     * for side 0 units and for all other units.
     */
    static int[][][][] spriteFrames;
    /**
     * textPages, textLineCounts and textScrolls are parallel arrays over the same text slots: the
     * paginated lines, how many lines fit, and the scroll start. allocateTextSlots sizes all three
     * and setTextLines fills one slot.
     */
    static int[][][][] textPages;
    static int[] textLineCounts;
    static int[] textScrolls;
    int pageIndex;
    /**
     * Frame count written into a save slot as its time; drawSaveSlots turns it into hours, minutes
     * and seconds.
     */
    static long playTime;
    public static boolean soundEnabled;
    /**
     * -1 stands for no track yet.
     */
    static byte lastTrack = -1;
    static byte trackId;
    public byte side;
    public byte[] directions = {-1, 0, 1, 0};
    /**
     * Summaries of the three save slots, where index i matches record id i+1. loadRecords first
     * sets every level to -1, and an unused record holds only that single -1 byte, so
     * drawSaveSlots shows level and map only when the level is above zero.
     */
    public static byte[] slotLevels = new byte[3];
    public static long[] slotTimes = new long[3];
    public static short[] slotMapNames = new short[3];
    public static byte selectedSlot;
    /**
     * When true, the shop and info panels raise the category button at index highlight and give
     * the list its selection arrow.
     */
    public static boolean menuOpen;
    /**
     * scrollPos is the selected index in the whole list and scrollOffset the index of the first
     * visible row. moveSelection adjusts scrollOffset and moveCursor writes scrollPos; the list
     * drawers compare the selection with the offset to find the highlighted row.
     */
    public short scrollPos;
    public short scrollOffset;
    public byte highlight;
    public short savedScrollPos;
    public short savedScrollOffset;
    public byte savedHighlight;
    public byte screenEffect = 0;
    /**
     * One Player per track number, null until loadSound builds it. playTrack closes and clears the
     * previous track's entry, so at most one stays allocated.
     */
    public static Player[] players = new Player[GameConstants.tableShorts[13]];
    /**
     * Index of the track whose Player is open, or -1 when none is open.
     */
    public static int currentTrack = -1;
    public static int currentLoops = 0;
    /**
     * Every hero, indexed by unit id. The inventory, equipment and save helpers read all entries
     * without null checks, so each slot must hold a Hero; loadSlot replaces all of them with new
     * ones before it reads.
     */
    public static Hero[] units = new Hero[GameConstants.tableShorts[5]];
    /**
     * Unit ids in party order. The party loops here read only the first partySize entries, but
     * saveSlot writes the whole array.
     */
    public static short[] partyOrder = new short[GameConstants.tableShorts[6]];
    public static int partySize;
    public static int reserves;
    public static short selectedUnit;
    public static Item selectedItem;
    /**
     * Item stacks, where an entry's count is its stack size. addItem and addItemById never raise a
     * count past 99. Equipment that is not some unit's base piece gets its own entry, so its
     * socket state is kept apart.
     */
    public static Vector inventory = new Vector();
    /**
     * Filtered list rebuilt by the collect methods. Most entries are the same objects held in
     * inventory, so changing them changes the inventory. Fresh Items made for base equipment or
     * catalog entries are not in inventory.
     */
    public static Vector displayList = new Vector();
    /**
     * Scratch enumerator and current item shared by all inventory helpers. Each helper sets
     * iterItem to null before it returns.
     */
    public static Enumeration enumerator;
    public static Item iterItem;
    public static Item itemInUse;
    /**
     * Item whose price drawMessageBar shows in state 41.
     */
    public static Item socketItem;
    public int effectTimer = -1;
    public short lastScrollPos;
    /**
     * Set by setLayout: the number of rows that fit the view, and the left and top margins that
     * center them. The list drawers stop after rowsVisible rows.
     */
    int rowsVisible;
    int leftOffset;
    int topOffset;
    static int tickCounter;
    /**
     * Animation frame returned by sceneData.drawFrame in drawMapOverlay. It is passed back on the
     * next call so the animation advances.
     */
    public int overlayAnimFrame;
    /**
     * Cloud and dust positions in world coordinates, each stored as [x, y]. Each array is created
     * on the first update call and kept between calls.
     */
    public int[][] cloudPositions;
    public int[][] dustPositions;

    public GameCanvas() {}

    public abstract void setMidlet(GameScreenCanvas screen);

    public abstract void tick();

    public abstract void onEvent(byte from, byte to);

    /**
     * Returns null instead of throwing when the resource cannot be read, so an image array can
     * hold null entries that later draws must not reach.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ioex) {
            return null;
        }
    }

    /**
     * Negative indices are skipped. Setting an entry to null lets loadImages read that image again
     * on a later call.
     */
    public void clearImages(Image[] dst, int[] idx) {
        for (int i = 0; i < idx.length; i++) {
            if (idx[i] >= 0) {
                dst[idx[i]] = null;
            }
        }
    }

    /**
     * Builds the path "/" + path + "/" + index + ".png", so path "ui" with idx {3, -1} loads only
     * "/ui/3.png" into dst[3]. Entries already loaded and negative indices are skipped, which
     * makes repeated calls cheap.
     */
    public void loadImages(Image[] dst, int[] idx, String path) {
        for (int i = 0; i < idx.length; i++) {
            if (idx[i] >= 0 && dst[idx[i]] == null) {
                dst[idx[i]] = loadImage(new StringBuffer().append("/").append(path).append("/").append(idx[i]).append(".png").toString());
            }
        }
    }

    public abstract void handleKey(int key);

    public abstract void releaseKey(int key);

    public abstract void onPointerPress(int x, int y);

    public abstract void onPointerRelease(int x, int y);

    /**
     * Splits the rectangle into cellCount equal bands and returns the first band that holds the
     * point, or -1. widthAxis true stacks the bands vertically by splitting height; false places
     * them side by side. With oy 100, height 60 and 3 cells each band is 20 high, so py 125 falls
     * in 120..140 and returns 1. Edges are inclusive, so a point on a shared edge goes to the
     * lower index. Band size uses integer division, so leftover pixels at the far end belong to no
     * band.
     */
    public int hitTestGrid(int px, int py, int ox, int oy,
                           int width, int height, int cellCount, boolean widthAxis) {
        for (int i = 0; i < cellCount; i++) {
            if (widthAxis) {
                if (px >= ox && px <= ox + width &&
                    py >= oy + height / cellCount * i &&
                    py <= oy + height / cellCount * (i + 1)) {
                    return i;
                }
            } else if (px >= ox + width / cellCount * i &&
                       px <= ox + width / cellCount * (i + 1) &&
                       py >= oy && py <= oy + height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Edges are inclusive, so the hit area is width+1 by height+1 pixels.
     */
    public boolean isInside(int px, int py, int ox, int oy, int width, int height) {
        if (px >= ox && px <= ox + width && py >= oy && py <= oy + height) {
            return true;
        }
        return false;
    }

    public abstract void onShow();

    public abstract void onHide();

    public void changeState(byte oldState, byte newState) {
        // onEvent runs before state changes, so the subclass can still read the old state through
        // the field as well as through the parameter.
        onEvent(oldState, newState);
        state = newState;
        dirty = false;
        // Returning side 0 to state 0 makes the mission manager run trigger(-1).
        if (side == 0 && newState == 0) {
            midlet.missionManager.trigger(-1);
        }
    }

    /**
     * Moves a list selection with wraparound and keeps scrollOffset showing it. Keys -4 and -2
     * step forward, -3 and -1 step back, and other keys leave idx unchanged; an empty list (total
     * 0) is skipped, which avoids modulo by zero. With total 5 and visible 3: forward from 1 to 2
     * makes idx - offset = 2 > 1, so offset becomes 1; forward from 4 wraps to 0 with offset 0;
     * back from 0 wraps to 4 with offset 2. The new index is returned, and scrollOffset changes on
     * the instance.
     */
    public short moveSelection(int dir, int total, int visible, short idx) {
        switch (dir) {
            case -4:
            case -2:
                if (total > 0) {
                    idx = (short)((idx + 1) % total);
                    if (idx == total - 1) {
                        // Landing on the last item, including by wrapping, puts it on the bottom
                        // row. With fewer items than rows the difference would be negative, so the
                        // offset is pinned to 0.
                        scrollOffset = (short)(total - visible);
                        if (total < visible) {
                            scrollOffset = 0;
                            break;
                        }
                    } else if (idx == 0) {
                        scrollOffset = 0;
                        break;
                    } else if (idx - scrollOffset > visible - 2 &&
                               scrollOffset < total - visible) {
                        // Scrolls one row once the selection would reach the last visible row, and
                        // only while rows remain below it. The selection therefore stays above the
                        // bottom row until the end of the list.
                        scrollOffset++;
                    }
                }
                break;
            case -3:
            case -1:
                if (total > 0) {
                    // Adding total before subtracting keeps the value non-negative, so % wraps
                    // index 0 to total-1.
                    idx = (short)((idx + total - 1) % total);
                    if (idx == 0) {
                        scrollOffset = 0;
                        break;
                    } else if (idx == total - 1) {
                        scrollOffset = (short)(total - visible);
                        if (total < visible) {
                            scrollOffset = 0;
                            break;
                        }
                    } else if (idx == (visible < 3 ? scrollOffset - 1 : scrollOffset) &&
                               scrollOffset > 0) {
                        // With three or more visible rows the list scrolls up when the selection
                        // reaches the top row. With fewer rows the test uses the row above the top
                        // instead.
                        scrollOffset--;
                    }
                }
                break;
            default:
                break;
        }
        return idx;
    }

    /**
     * Maps a touch on visible row cursor to an absolute list index, stored in scrollPos and
     * returned. Touching the row already selected sends confirm key -6 through handleKey. Touching
     * the top row while scrolled, or the bottom row while more rows follow, sets scrollPos one
     * step short and sends a move key (-1/-2 horizontal, -3/-4 vertical), so the subclass's key
     * path moves one step and scrolls. With offset 2 and visible 4, a touch on row 0 sets
     * scrollPos to 3 and then calls handleKey(-3). A cursor outside 0..maxItems-1 leaves
     * currentPos unchanged.
     */
    public short moveCursor(int visible, int cursor, int maxItems, short currentPos, boolean horizontal) {
        scrollPos = currentPos;
        if (maxItems > cursor && cursor >= 0) {
            if (scrollOffset > 0) {
                if (scrollPos != cursor + scrollOffset) {
                    if (cursor == 0) {
                        scrollPos = (short)(cursor + scrollOffset + 1);
                        if (horizontal) handleKey(-1);
                        else handleKey(-3);
                    } else if (cursor == visible - 1 && maxItems > visible + scrollOffset) {
                        scrollPos = (short)(cursor + scrollOffset - 1);
                        if (horizontal) handleKey(-2);
                        else handleKey(-4);
                    } else {
                        scrollPos = (short)(cursor + scrollOffset);
                    }
                } else {
                    handleKey(-6);
                }
            } else if (scrollOffset == 0) {
                if (scrollPos != cursor) {
                    // With no scroll yet, touching the bottom row scrolls only when the list is
                    // longer than the view.
                    if (cursor == visible - 1 && maxItems > visible) {
                        scrollPos = (short)(cursor - 1);
                        if (horizontal) handleKey(-2);
                        else handleKey(-4);
                    } else {
                        scrollPos = (short)cursor;
                    }
                } else {
                    handleKey(-6);
                }
            }
        }
        return scrollPos;
    }

    /**
     * Adds one item of template templateId to inventory, stacking on the first entry with that id.
     * Equipment types 0 to 7 stack only when the id is some unit's base piece; any other equipment
     * gets a new entry, so each piece keeps its own sockets and bonuses. All other types always
     * stack. Stacks stop at 99: adding a 100th leaves the count at 99 and adds nothing, because
     * createNew is already false. Every unit entry is read, so none may be null.
     */
    public static void addItemById(short templateId) {
        boolean createNew = true;
        if (inventory.size() != 0) {
            enumerator = inventory.elements();
            while (enumerator.hasMoreElements()) {
                iterItem = (Item)enumerator.nextElement();
                // Only the first entry with a matching id is examined; the break below ends the
                // search whatever the outcome.
                if (templateId != iterItem.id) continue;
                boolean needsOwnEntry = true;
                if (iterItem.type == 0 || iterItem.type == 1 || iterItem.type == 2 || iterItem.type == 3 || iterItem.type == 4 || iterItem.type == 5 || iterItem.type == 6 || iterItem.type == 7) {
                    for (int k = 0; k < units.length; ++k) {
                        if (iterItem.id != units[k].baseWeaponId && iterItem.id != units[k].baseArmorId && iterItem.id != units[k].baseAccessoryId && iterItem.id != units[k].baseCharmId)
                            continue;
                        needsOwnEntry = false;
                        break;
                    }
                } else {
                    needsOwnEntry = false;
                }
                if (!needsOwnEntry) {
                    createNew = false;
                    if (iterItem.count < 99) {
                        iterItem.count++;
                    }
                }
                break;
            }
            // Reached both when no id matched and when the match was non-base equipment.
            if (createNew) {
                iterItem = new Item();
                iterItem.init(templateId);
                inventory.addElement(iterItem);
            }
        } else {
            iterItem = new Item();
            iterItem.init(templateId);
            inventory.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same stacking rules as addItemById, but tested on newItem's own type. When a new entry is
     * needed the given object itself is stored, not a copy, so the caller's Item becomes the
     * inventory entry. When it stacks, only the existing count grows and newItem is not kept.
     */
    public static void addItem(Item newItem) {
        boolean createNew = true;
        if (inventory.size() != 0) {
            enumerator = inventory.elements();
            while (enumerator.hasMoreElements()) {
                iterItem = (Item)enumerator.nextElement();
                if (newItem.id != iterItem.id) continue;
                boolean needsOwnEntry = true;
                if (newItem.type == 0 || newItem.type == 1 || newItem.type == 2 || newItem.type == 3 || newItem.type == 4 || newItem.type == 5 || newItem.type == 6 || newItem.type == 7) {
                    for (int k = 0; k < units.length; ++k) {
                        if (newItem.id != units[k].baseWeaponId && newItem.id != units[k].baseArmorId && newItem.id != units[k].baseAccessoryId && newItem.id != units[k].baseCharmId)
                            continue;
                        needsOwnEntry = false;
                        break;
                    }
                } else {
                    needsOwnEntry = false;
                }
                if (!needsOwnEntry) {
                    createNew = false;
                    if (iterItem.count < 99) {
                        iterItem.count++;
                    }
                }
                break;
            }
            if (createNew) {
                inventory.addElement(newItem);
            }
        } else {
            inventory.addElement(newItem);
        }
        iterItem = null;
    }

    /**
     * Takes one from the first entry with this id, and removes the entry when its count is one. An
     * id that is not present changes nothing. The removal during enumeration is followed at once
     * by break, so the enumerator is never advanced after the Vector changes.
     */
    public static void removeItemById(short templateId) {
        enumerator = inventory.elements();
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (templateId != iterItem.id) continue;
            if (iterItem.count > 1) {
                iterItem.count--;
            } else {
                inventory.removeElement(iterItem);
            }
            break;
        }
        iterItem = null;
    }

    /**
     * Like removeItemById but matches by reference, so when several separate entries share one
     * equipment id only the given piece loses a count.
     */
    public static void removeItem(Item target) {
        enumerator = inventory.elements();
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (target != iterItem) continue;
            if (iterItem.count > 1) {
                iterItem.count--;
            } else {
                inventory.removeElement(iterItem);
            }
            break;
        }
        iterItem = null;
    }

    /**
     * A reference test, not an id test: a fresh Item built from the same id is not found.
     */
    public static boolean containsItem(Item target) {
        enumerator = inventory.elements();
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (target == iterItem) {
                iterItem = null;
                return true;
            }
        }
        iterItem = null;
        return false;
    }

    /**
     * Rebuilds displayList for weapons, with slot choosing the mode. Below units.length, it is
     * that unit's list: when a non-base weapon is worn, a fresh base weapon first, then the worn
     * weapon, then inventory items of the unit's weaponType other than its base id. Equal to
     * units.length, it lists weapons worn by party members that are not base pieces, then
     * inventory types 0 to 2 that are no unit's base weapon; units.length+1 gives only the
     * inventory part. units.length+2 lists types 0 to 2 with a free socket, and units.length+3
     * those with a socket in use.
     */
    public static void collectSlotItems(int slot) {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        enumerator = inventory.elements();
        if (slot < units.length) {
            if (units[slot] != null && units[slot].weapon != null) {
                // The base weapon row lets the list offer a return to the default piece. Its Item
                // is fresh and not in inventory.
                if (units[slot].weaponId != units[slot].baseWeaponId) {
                    iterItem = new Item();
                    iterItem.init(units[slot].baseWeaponId);
                    displayList.addElement(iterItem);
                }
                displayList.addElement(units[slot].weapon);
            }
        } else if (slot == units.length) {
            for (int p = 0; p < partySize; ++p) {
                if (units[partyOrder[p]] == null || units[partyOrder[p]].weaponId == units[partyOrder[p]].baseWeaponId) continue;
                displayList.addElement(units[partyOrder[p]].weapon);
            }
        }
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (slot < units.length) {
                if (iterItem.type == units[slot].weaponType && iterItem.id != units[slot].baseWeaponId) {
                    displayList.addElement(iterItem);
                }
            } else if (slot <= units.length + 1) {
                if (iterItem.type == 0 || iterItem.type == 1 || iterItem.type == 2) {
                    boolean inUse = false;
                    for (int k = 0; k < units.length; ++k) {
                        if (iterItem.id != units[k].baseWeaponId) continue;
                        inUse = true;
                        break;
                    }
                    if (!inUse) {
                        displayList.addElement(iterItem);
                    }
                }
            } else if (slot == units.length + 2) {
                if ((iterItem.type == 0 || iterItem.type == 1 || iterItem.type == 2) && iterItem.socketCount > 0 && iterItem.socketsUsed < iterItem.socketCount) {
                    displayList.addElement(iterItem);
                }
            } else if (slot == units.length + 3 && (iterItem.type == 0 || iterItem.type == 1 || iterItem.type == 2) && iterItem.socketsUsed > 0) {
                displayList.addElement(iterItem);
            }
        }
        iterItem = null;
    }

    /**
     * Armor counterpart of collectSlotItems, with the same slot modes and order, using armorType,
     * the base armor ids and inventory types 3 and 4.
     */
    public static void collectEquipment(int slot) {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        enumerator = inventory.elements();
        if (slot < units.length) {
            if (units[slot] != null && units[slot].armor != null) {
                if (units[slot].armorId != units[slot].baseArmorId) {
                    iterItem = new Item();
                    iterItem.init(units[slot].baseArmorId);
                    displayList.addElement(iterItem);
                }
                displayList.addElement(units[slot].armor);
            }
        } else if (slot == units.length) {
            for (int p = 0; p < partySize; ++p) {
                if (units[partyOrder[p]] == null || units[partyOrder[p]].armorId == units[partyOrder[p]].baseArmorId) continue;
                displayList.addElement(units[partyOrder[p]].armor);
            }
        }
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (slot < units.length) {
                if (iterItem.type == units[slot].armorType && iterItem.id != units[slot].baseArmorId) {
                    displayList.addElement(iterItem);
                }
            } else if (slot <= units.length + 1) {
                if (iterItem.type == 3 || iterItem.type == 4) {
                    boolean inUse = false;
                    for (int k = 0; k < units.length; ++k) {
                        if (iterItem.id != units[k].baseArmorId) continue;
                        inUse = true;
                        break;
                    }
                    if (!inUse) {
                        displayList.addElement(iterItem);
                    }
                }
            } else if (slot == units.length + 2) {
                if ((iterItem.type == 3 || iterItem.type == 4) && iterItem.socketCount > 0 && iterItem.socketsUsed < iterItem.socketCount) {
                    displayList.addElement(iterItem);
                }
            } else if (slot == units.length + 3 && (iterItem.type == 3 || iterItem.type == 4) && iterItem.socketsUsed > 0) {
                displayList.addElement(iterItem);
            }
        }
        iterItem = null;
    }

    /**
     * Accessory counterpart of collectSlotItems, using accessoryType, the base accessory ids and
     * inventory types 5 and 6.
     */
    public static void collectAccessories(int slot) {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        enumerator = inventory.elements();
        if (slot < units.length) {
            if (units[slot] != null && units[slot].accessory != null) {
                if (units[slot].accessoryId != units[slot].baseAccessoryId) {
                    iterItem = new Item();
                    iterItem.init(units[slot].baseAccessoryId);
                    displayList.addElement(iterItem);
                }
                displayList.addElement(units[slot].accessory);
            }
        } else if (slot == units.length) {
            for (int p = 0; p < partySize; ++p) {
                if (units[partyOrder[p]] == null || units[partyOrder[p]].accessoryId == units[partyOrder[p]].baseAccessoryId) continue;
                displayList.addElement(units[partyOrder[p]].accessory);
            }
        }
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (slot < units.length) {
                if (iterItem.type == units[slot].accessoryType && iterItem.id != units[slot].baseAccessoryId) {
                    displayList.addElement(iterItem);
                }
            } else if (slot <= units.length + 1) {
                if (iterItem.type == 5 || iterItem.type == 6) {
                    boolean inUse = false;
                    for (int k = 0; k < units.length; ++k) {
                        if (iterItem.id != units[k].baseAccessoryId) continue;
                        inUse = true;
                        break;
                    }
                    if (!inUse) {
                        displayList.addElement(iterItem);
                    }
                }
            } else if (slot == units.length + 2) {
                if ((iterItem.type == 5 || iterItem.type == 6) && iterItem.socketCount > 0 && iterItem.socketsUsed < iterItem.socketCount) {
                    displayList.addElement(iterItem);
                }
            } else if (slot == units.length + 3 && (iterItem.type == 5 || iterItem.type == 6) && iterItem.socketsUsed > 0) {
                displayList.addElement(iterItem);
            }
        }
        iterItem = null;
    }

    /**
     * Counterpart of collectSlotItems for the fourth equipment slot. It uses the unit's charm
     * fields, charmType, the base charm ids and inventory type 7.
     */
    public static void collectConsumables(int slot) {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        enumerator = inventory.elements();
        if (slot < units.length) {
            if (units[slot] != null && units[slot].charm != null) {
                if (units[slot].charmId != units[slot].baseCharmId) {
                    iterItem = new Item();
                    iterItem.init(units[slot].baseCharmId);
                    displayList.addElement(iterItem);
                }
                displayList.addElement(units[slot].charm);
            }
        } else if (slot == units.length) {
            for (int p = 0; p < partySize; ++p) {
                if (units[partyOrder[p]] == null || units[partyOrder[p]].charmId == units[partyOrder[p]].baseCharmId) continue;
                displayList.addElement(units[partyOrder[p]].charm);
            }
        }
        while (enumerator.hasMoreElements()) {
            iterItem = (Item)enumerator.nextElement();
            if (slot < units.length) {
                if (iterItem.type == units[slot].charmType && iterItem.id != units[slot].baseCharmId) {
                    displayList.addElement(iterItem);
                }
            } else if (slot <= units.length + 1) {
                if (iterItem.type == 7) {
                    boolean inUse = false;
                    for (int k = 0; k < units.length; ++k) {
                        if (iterItem.id != units[k].baseCharmId) continue;
                        inUse = true;
                        break;
                    }
                    if (!inUse) {
                        displayList.addElement(iterItem);
                    }
                }
            } else if (slot == units.length + 2) {
                if (iterItem.type == 7 && iterItem.socketCount > 0 && iterItem.socketsUsed < iterItem.socketCount) {
                    displayList.addElement(iterItem);
                }
            } else if (slot == units.length + 3 && iterItem.type == 7 && iterItem.socketsUsed > 0) {
                displayList.addElement(iterItem);
            }
        }
        iterItem = null;
    }

    /**
     * Category 0 lists inventory types 13 to 16 together, and categories 1 to 4 list type 13, 14,
     * 15 or 16 alone. Any other category leaves displayList empty.
     */
    public static void collectByCategory(int category) {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int idx = 0; idx < inventory.size(); ++idx) {
            iterItem = (Item)inventory.elementAt(idx);
            switch (category) {
                case 0: {
                    if (iterItem.type != 13 && iterItem.type != 14 && iterItem.type != 15 && iterItem.type != 16) break;
                    displayList.addElement(iterItem);
                    break;
                }
                case 1: {
                    if (iterItem.type != 13) break;
                    displayList.addElement(iterItem);
                    break;
                }
                case 2: {
                    if (iterItem.type != 14) break;
                    displayList.addElement(iterItem);
                    break;
                }
                case 3: {
                    if (iterItem.type != 15) break;
                    displayList.addElement(iterItem);
                    break;
                }
                case 4: {
                    if (iterItem.type != 16) break;
                    displayList.addElement(iterItem);
                    break;
                }
            }
        }
        iterItem = null;
    }

    /**
     * Lists only inventory entries of type 12. The switch has that one case, so the missing break
     * changes nothing.
     */
    public static void collectWeapons() {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int idx = 0; idx < inventory.size(); ++idx) {
            iterItem = (Item)inventory.elementAt(idx);
            switch (iterItem.type) {
                case 12: {
                    displayList.addElement(iterItem);
                }
            }
        }
        iterItem = null;
    }

    /**
     * Lists only inventory entries of type 17.
     */
    public static void collectArmor() {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int idx = 0; idx < inventory.size(); ++idx) {
            iterItem = (Item)inventory.elementAt(idx);
            switch (iterItem.type) {
                case 17: {
                    displayList.addElement(iterItem);
                }
            }
        }
        iterItem = null;
    }

    /**
     * Lists inventory entries of types 8 to 11; the cases fall through to one shared add.
     */
    public static void collectPotions() {
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int idx = 0; idx < inventory.size(); ++idx) {
            iterItem = (Item)inventory.elementAt(idx);
            switch (iterItem.type) {
                case 8: 
                case 9: 
                case 10: 
                case 11: {
                    displayList.addElement(iterItem);
                }
            }
        }
        iterItem = null;
    }

    /**
     * entry is a pair {item id, type}. When the type is 0, 1 or 2, a fresh Item is built from the
     * id and appended. Unlike the collect methods above, this never clears displayList, so calling
     * it once per catalog entry builds one combined list.
     */
    public static void collectType012(short[] entry) {
        if (entry[1] == 0 || entry[1] == 1 || entry[1] == 2) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same as collectType012, for types 3 and 4.
     */
    public static void collectType34(short[] entry) {
        if (entry[1] == 3 || entry[1] == 4) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same as collectType012, for types 5 and 6.
     */
    public static void collectType56(short[] entry) {
        if (entry[1] == 5 || entry[1] == 6) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same as collectType012, for type 7.
     */
    public static void collectType7(short[] entry) {
        if (entry[1] == 7) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same as collectType012, for types 8 to 11.
     */
    public static void collectType8to11(short[] entry) {
        if (entry[1] == 8 || entry[1] == 9 || entry[1] == 10 || entry[1] == 11) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same as collectType012, for types 13 to 16.
     */
    public static void collectType13to16(short[] entry) {
        if (entry[1] == 13 || entry[1] == 14 || entry[1] == 15 || entry[1] == 16) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Same as collectType012, for type 12.
     */
    public static void collectType12(short[] entry) {
        if (entry[1] == 12) {
            iterItem = new Item();
            iterItem.init(entry[0]);
            displayList.addElement(iterItem);
        }
        iterItem = null;
    }

    /**
     * Replaces itemCounts with a single zero entry. drawSlotList draws one row per entry, so one
     * row remains.
     */
    public static void resetSlotCounts() {
        GameScreen.itemCounts = new int[1];
        GameScreen.itemCounts[0] = 0;
    }

    /**
     * Puts item on GameScreen.currentEntry in the first slot whose type matches, checked in the
     * order weapon, armor, accessory, charm. The piece taken off goes back to inventory through
     * addItem, and its bonuses are subtracted. The new piece is taken out with removeItem (by
     * reference), and its bonuses are added; type 7 also sets or clears charmEffect and moves
     * charmPower. Finally hp and mp are clamped into 0..max: with maxHp 150 including a +30 piece
     * and hp 140, swapping to a +0 piece gives maxHp 120 and hp 120.
     */
    public static void equipItem(Item item) {
        Item replaced = null;
        if (item.type == GameScreen.currentEntry.weaponType) {
            replaced = GameScreen.currentEntry.weapon;
            GameScreen.currentEntry.weapon = item;
            GameScreen.currentEntry.weaponId = item.id;
        } else if (item.type == GameScreen.currentEntry.armorType) {
            replaced = GameScreen.currentEntry.armor;
            GameScreen.currentEntry.armor = item;
            GameScreen.currentEntry.armorId = item.id;
        } else if (item.type == GameScreen.currentEntry.accessoryType) {
            replaced = GameScreen.currentEntry.accessory;
            GameScreen.currentEntry.accessory = item;
            GameScreen.currentEntry.accessoryId = item.id;
        } else if (item.type == GameScreen.currentEntry.charmType) {
            replaced = GameScreen.currentEntry.charm;
            GameScreen.currentEntry.charm = item;
            GameScreen.currentEntry.charmId = item.id;
        }
        // The subtraction happens after the replaced piece is back in inventory, so stat totals
        // and inventory change together.
        if (replaced != null) {
            addItem(replaced);
            GameScreen.currentEntry.maxHp -= replaced.hpBonus;
            GameScreen.currentEntry.maxMp -= replaced.mpBonus;
            GameScreen.currentEntry.attack -= replaced.attackBonus;
            GameScreen.currentEntry.defense -= replaced.defenseBonus;
            GameScreen.currentEntry.magic -= replaced.magicBonus;
            GameScreen.currentEntry.resist -= replaced.resistBonus;
            GameScreen.currentEntry.speed -= replaced.speedBonus;
            GameScreen.currentEntry.luck -= replaced.luckBonus;
            if (replaced.type == 7) {
                GameScreen.currentEntry.charmEffect = 0;
                GameScreen.currentEntry.charmPower -= replaced.effectPower;
            }
        }
        removeItem(item);
        GameScreen.currentEntry.maxHp += item.hpBonus;
        GameScreen.currentEntry.maxMp += item.mpBonus;
        GameScreen.currentEntry.attack += item.attackBonus;
        GameScreen.currentEntry.defense += item.defenseBonus;
        GameScreen.currentEntry.magic += item.magicBonus;
        GameScreen.currentEntry.resist += item.resistBonus;
        GameScreen.currentEntry.speed += item.speedBonus;
        GameScreen.currentEntry.luck += item.luckBonus;
        if (item.type == 7) {
            GameScreen.currentEntry.charmEffect = item.effectId;
            GameScreen.currentEntry.charmPower += item.effectPower;
        }
        // updateStats runs before the clamp, so the clamp uses whatever maxima it settles on.
        GameScreen.currentEntry.updateStats();
        GameScreen.currentEntry.hp = Math.max(0, Math.min(GameScreen.currentEntry.hp, GameScreen.currentEntry.maxHp));
        GameScreen.currentEntry.mp = (short)Math.max(0, Math.min((int)GameScreen.currentEntry.mp, (int)GameScreen.currentEntry.maxMp));
    }

    /**
     * Applies one consumable to each Actor2 in targets. Type 11 sets alive. Type 10 adds every
     * bonus to the matching stat for good, and heroes (side 0) then run updateStats. For all
     * types, hpBonus and mpBonus are then added to hp and mp (subtracted for type 12) and clamped
     * to 0..max, so hpBonus 50 on hp 80 of 100 gives 100. One unit of the item id is removed at
     * the end, however many targets there were.
     */
    public static void applyItemEffect(Vector targets, Item item) {
        for (int i = 0; i < targets.size(); ++i) {
            Actor2 target = (Actor2)targets.elementAt(i);
            if (item.type == 11) {
                target.alive = true;
            }
            if (item.type == 10) {
                target.maxHp += item.hpBonus != 0 ? (int)item.hpBonus : 0;
                target.maxMp += item.mpBonus != 0 ? (int)item.mpBonus : 0;
                target.attack += item.attackBonus != 0 ? (int)item.attackBonus : 0;
                target.defense += item.defenseBonus != 0 ? (int)item.defenseBonus : 0;
                target.magic += item.magicBonus != 0 ? (int)item.magicBonus : 0;
                target.resist += item.resistBonus != 0 ? (int)item.resistBonus : 0;
                target.speed += item.speedBonus != 0 ? (int)item.speedBonus : 0;
                target.luck += item.luckBonus != 0 ? (int)item.luckBonus : 0;
                if (target.side == 0) {
                    ((Hero)target).updateStats();
                }
            }
            target.hp += item.type == 12 ? -item.hpBonus : item.hpBonus;
            target.mp += item.type == 12 ? -item.mpBonus : (int)item.mpBonus;
            target.hp = Math.max(0, Math.min(target.hp, target.maxHp));
            target.mp = (short)Math.max(0, Math.min((int)target.mp, (int)target.maxMp));
        }
        removeItemById(item.id);
    }

    /**
     * Fills socket index slot of parent with a fresh Item built from child's id, but only while
     * socketsUsed is below socketCount; whatever the slot held is overwritten. The socketed
     * piece's bonuses and effectPower are added to parent, its effectId replaces parent's, and one
     * child is taken out of inventory by reference. Because the bonuses are folded into parent,
     * saveSlot stores the totals and loadSlot rebuilds sockets by id alone.
     */
    public static void attachSubItem(Item parent, int slot, Item child) {
        if (parent.socketsUsed < parent.socketCount) {
            ++parent.socketsUsed;
            Item slotItem = new Item();
            slotItem.init(child.id);
            parent.sockets[slot] = slotItem;
            parent.hpBonus += parent.sockets[slot].hpBonus;
            parent.mpBonus += parent.sockets[slot].mpBonus;
            parent.attackBonus += parent.sockets[slot].attackBonus;
            parent.defenseBonus += parent.sockets[slot].defenseBonus;
            parent.magicBonus += parent.sockets[slot].magicBonus;
            parent.resistBonus += parent.sockets[slot].resistBonus;
            parent.speedBonus += parent.sockets[slot].speedBonus;
            parent.luckBonus += parent.sockets[slot].luckBonus;
            parent.effectId = parent.sockets[slot].effectId;
            parent.effectPower += parent.sockets[slot].effectPower;
            removeItem(child);
        }
    }

    /**
     * Reverses attachSubItem for socket slot, which must hold an item. Each bonus is lowered by
     * the socket's value but not below 0, so attack 12 with a +5 socket becomes 7. effectId is
     * cleared only when no sockets remain in use. The removed socket item is dropped here and is
     * not returned to inventory.
     */
    public static void detachSubItem(Item parent, int slot) {
        if (parent.socketsUsed > 0) {
            --parent.socketsUsed;
            parent.hpBonus = (short)Math.max(0, (int)parent.hpBonus - parent.sockets[slot].hpBonus);
            parent.mpBonus = (short)Math.max(0, (int)parent.mpBonus - parent.sockets[slot].mpBonus);
            parent.attackBonus = (short)Math.max(0, (int)parent.attackBonus - parent.sockets[slot].attackBonus);
            parent.defenseBonus = (short)Math.max(0, (int)parent.defenseBonus - parent.sockets[slot].defenseBonus);
            parent.magicBonus = (short)Math.max(0, (int)parent.magicBonus - parent.sockets[slot].magicBonus);
            parent.resistBonus = (short)Math.max(0, (int)parent.resistBonus - parent.sockets[slot].resistBonus);
            parent.speedBonus = (short)Math.max(0, (int)parent.speedBonus - parent.sockets[slot].speedBonus);
            parent.luckBonus = (short)Math.max(0, (int)parent.luckBonus - parent.sockets[slot].luckBonus);
            if (parent.socketsUsed == 0) {
                parent.effectId = 0;
            }
            parent.effectPower = (byte)Math.max(0, (int)parent.effectPower - parent.sockets[slot].effectPower);
            parent.sockets[slot] = null;
        }
    }

    /**
     * Sums Combat.calcSupport over the skill group's steps whose skill has targetSide 1. It then
     * heals target by the total, up to maxHp, and charges the caster mpCost, not below 0. Two such
     * steps giving 30 and 20 heal 50.
     */
    public void applySkillEffect(Actor2 caster, Actor2 target, int skillId) {
        int power = 0;
        for (int i = 0; i < GameConstants.skillGroups[skillId].stepCount; ++i) {
            if (GameConstants.skills[GameConstants.skillGroups[skillId].steps[i][0]].targetSide != 1) continue;
            power += Combat.calcSupport(caster, GameConstants.skillGroups[skillId].steps[i][1]);
        }
        target.hp = Math.min(target.maxHp, target.hp + power);
        caster.mp = (short)Math.max(0, (int)caster.mp - GameConstants.skillGroups[skillId].mpCost);
    }

    /**
     * Counts how many successive odd numbers 1, 3, 5 ... can be subtracted, which gives the floor
     * of the square root; the pre-decrement supplies the 1. For 10 the value goes 9, 6, 1, -6 and
     * the result is 3; for 8 it goes 7, 4, -1 and the result is 2. Zero and negative inputs return
     * 0.
     */
    public static int integerSqrt(int n) {
        int root = 0;
        int offset = 3;
        --n;
        while (n >= 0) {
            n -= offset;
            offset += 2;
            ++root;
        }
        return root;
    }

    /**
     * Draws the w by h region of img that starts at srcX, srcY at destX, destY. It clips to the
     * destination and shifts the whole image, which picks one cell from a sprite sheet. The clip
     * is left narrowed, so later draws that need the full screen reset it first.
     */
    public static void drawClippedImage(Image img, int destX, int destY, int w, int h, int srcX, int srcY) {
        graphics.setClip(destX, destY, w, h);
        graphics.drawImage(img, destX - srcX, destY - srcY, 0);
    }

    /**
     * The outline uses w-1 and h-1 because drawRect covers one pixel more than its size, which
     * would fall outside the clip.
     */
    public static void drawColoredBox(boolean filled, int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        if (filled) {
            graphics.fillRect(x, y, w, h);
        } else {
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Draws img once or twice as a pair that wobbles apart and together. Orientations 0 and 1 move
     * along x and 2 and 3 along y, since orientation/2 selects the axis. Flags 4 or 16 draw the
     * first copy shifted back by wobble; flags 8 or 32 draw the second copy at span - size +
     * wobble past the first position, with a second transform so it faces the other way. Flags 12
     * draw both.
     */
    public static void drawAnimatedIcon(Image img, int orientation, int cx, int cy, int span, int flags) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        // frameCounter/3 % 5 gives 0..4, |2 - v| turns that into 2,1,0,1,2, and subtracting 2
        // again and taking the absolute value gives 0,1,2,1,0.
        int wobble = Math.abs(Math.abs(2 - midlet.frameCounter / 3 % 5) - 2);
        int[] transforms = {0, 2, 2, 0, 5, 6, 7, 4};
        // Full-screen clip, because an earlier drawClippedImage may have left a small one.
        graphics.setClip(0, 0, 360, 360);
        if ((flags & 4) != 0 || (flags & 0x10) != 0) {
            graphics.drawRegion(img, 0, 0, iw, ih,
                transforms[orientation * 2], cx - wobble *
                (1 - orientation / 2), cy - wobble * (orientation / 2), 0);
        }
        if ((flags & 8) != 0 || (flags & 0x20) != 0) {
            graphics.drawRegion(img, 0, 0, iw, ih,
                transforms[orientation * 2 + 1],
                cx + (span - iw + wobble) * (1 - orientation / 2),
                cy + (span - ih + wobble) * (orientation / 2), 0);
        }
    }

    /**
     * Anchor 0 draws with the top-left corner at x, y. Any other value uses 17, which is
     * Graphics.HCENTER | Graphics.TOP and centers the string on x.
     */
    public static void drawText(String text, int color, Font font, int x, int y, int anchor) {
        graphics.setClip(0, 0, 360, 360);
        graphics.setColor(color);
        graphics.setFont(font);
        if (anchor == 0) {
            graphics.drawString(text, x, y, 0);
        } else {
            graphics.drawString(text, x, y, 17);
        }
    }

    /**
     * Draws text slot page centered vertically in the box. The block height is the smaller of the
     * page's line count and its visible count, times LINE_HEIGHT, or one line when the page has a
     * single line; the top sits (height - block)/2 + 2 down. A page of 4 lines with 2 visible
     * therefore centers 2 lines. anchor 0 starts the text at x; otherwise it is centered on x +
     * width/2.
     */
    public static void drawPagedText(int x, int y, int width, int height,
                                     int page, int anchor, int mode,
                                     int unusedArg, int color, boolean unusedFlag) {
        int pageHeight = (textPages[page].length > 1 ?
            (textPages[page].length < textLineCounts[page] ?
                textPages[page].length : textLineCounts[page]) : 1) * SpriteRenderer.LINE_HEIGHT;
        spriteRenderer.drawTextLines(textPages[page], textLineCounts[page],
            textScrolls[page],
            anchor == 0 ? x : x + width / 2,
            y + (height - pageHeight) / 2 + 2,
            anchor, mode, unusedArg, color,
            unusedFlag);
    }

    /**
     * A centered value other than 0 makes x the horizontal center, so x 180 with w 100 fills from
     * 130. The clip is first reset to the full 360 by 360 screen.
     */
    public static void fillColoredRect(int color, int x, int y, int w, int h, int centered) {
        graphics.setClip(0, 0, 360, 360);
        graphics.setColor(color);
        if (centered == 0) {
            graphics.fillRect(x, y, w, h);
        } else {
            graphics.fillRect(x - w / 2, y, w, h);
        }
    }

    /**
     * Draws an empty 115-pixel bar (3-pixel cap, 109-pixel body, mirrored cap) from the sheet row
     * at y 33, then overlays the filled part for row 0 hp, 1 mp or 2 exp. Fill width is 109 *
     * value / max, multiplied first so small values are not rounded to zero early: hp 50 of 200
     * gives 27 pixels. The overlay is skipped when the value is 0 or below, and a positive value
     * needs a non-zero maximum.
     */
    public void drawStatBar(int x, int y, Actor2 unit, int row) {
        switch (row) {
            case 0: {
                drawClippedImage(uiImages[17], x, y, 3, 11, 0, 33);
                drawClippedImage(uiImages[0], x + 3, y, 109, 11, 0, 33);
                graphics.setClip(0, 0, 360, 360);
                // Transform 2 mirrors the left cap so it closes the right end.
                graphics.drawRegion(uiImages[17], 0, 33, 3, 11, 2, x + 112, y, 0);
                if (unit.hp <= 0) break;
                drawClippedImage(uiImages[17], x, y, 3, 11, 0, 11);
                drawClippedImage(uiImages[0], x + 3, y, 109 * unit.hp / unit.maxHp, 11, 0, 11);
                graphics.setClip(0, 0, 360, 360);
                graphics.drawRegion(uiImages[17], 0, 11, 3, 11, 2, x + 3 + 109 * unit.hp / unit.maxHp, y, 0);
                break;
            }
            case 1: {
                drawClippedImage(uiImages[17], x, y, 3, 11, 0, 33);
                drawClippedImage(uiImages[0], x + 3, y, 109, 11, 0, 33);
                graphics.setClip(0, 0, 360, 360);
                graphics.drawRegion(uiImages[17], 0, 33, 3, 11, 2, x + 112, y, 0);
                if (unit.mp <= 0) break;
                drawClippedImage(uiImages[17], x, y, 3, 11, 0, 22);
                drawClippedImage(uiImages[0], x + 3, y, 109 * unit.mp / unit.maxMp, 11, 0, 22);
                graphics.setClip(0, 0, 360, 360);
                graphics.drawRegion(uiImages[17], 0, 22, 3, 11, 2, x + 3 + 109 * unit.mp / unit.maxMp, y, 0);
                break;
            }
            case 2: {
                drawClippedImage(uiImages[17], x, y, 3, 11, 0, 33);
                drawClippedImage(uiImages[0], x + 3, y, 109, 11, 0, 33);
                graphics.setClip(0, 0, 360, 360);
                graphics.drawRegion(uiImages[17], 0, 33, 3, 11, 2, x + 112, y, 0);
                if (unit.exp <= 0) break;
                drawClippedImage(uiImages[17], x, y, 3, 11, 0, 0);
                drawClippedImage(uiImages[0], x + 3, y, 109 * unit.exp / unit.nextExp, 11, 0, 0);
                graphics.setClip(0, 0, 360, 360);
                graphics.drawRegion(uiImages[17], 0, 0, 3, 11, 2, x + 3 + 109 * unit.exp / unit.nextExp, y, 0);
                break;
            }
        }
    }

    /**
     * symbolSheet holds four cells side by side, and cell symbolIndex is drawn at x. With
     * valueCount 1 the value ends at x when align is 0 and otherwise starts after the symbol. With
     * any other count, value ends at x and maxValue starts after the symbol, so the symbol
     * separates the two numbers.
     */
    public void drawHudEntry(int x, int y, Image digitSheet, Image symbolSheet,
                             int valueCount, int align, int symbolIndex, int value, int maxValue) {
        int symbolWidth = symbolSheet.getWidth() / 4;
        drawClippedImage(symbolSheet, x, y, symbolWidth, symbolSheet.getHeight(), symbolIndex * symbolWidth, 0);
        if (valueCount == 1) {
            if (align == 0) {
                drawNumber(value, x, y, 0, digitSheet);
            } else {
                drawNumberLeftAligned(value, x + symbolWidth, y, 0, digitSheet);
            }
        } else {
            drawNumber(value, x, y, 0, digitSheet);
            drawNumberLeftAligned(maxValue, x + symbolWidth, y, 0, digitSheet);
        }
    }

    /**
     * Rows match drawStatBar (0 hp, 1 mp, 2 exp), each shown as value, symbol cell 3, then
     * maximum.
     */
    public void drawStatNumbers(int x, int y, Actor2 unit, int row) {
        switch (row) {
            case 0: {
                drawHudEntry(x, y, uiImages[16], uiImages[5], 2, -1, 3, unit.hp, unit.maxHp);
                break;
            }
            case 1: {
                drawHudEntry(x, y, uiImages[16], uiImages[5], 2, -1, 3, unit.mp, unit.maxMp);
                break;
            }
            case 2: {
                drawHudEntry(x, y, uiImages[16], uiImages[5], 2, -1, 3, unit.exp, unit.nextExp);
                break;
            }
        }
    }

    /**
     * Draws five filled rectangles, each inset one pixel more, with the innermost inset 4 and
     * filled with innerColor. A 15 by 15 ornament then goes at each corner, pushed 4 pixels
     * outside the box. For a 360 by 36 panel the inner fill is 352 by 28 at x+4, y+4.
     */
    public void drawPanelFrame(int x, int y, int w, int h, int innerColor) {
        fillColoredRect(0, x, y, w, h, 0);
        fillColoredRect(9450752, x + 1, y + 1, w - 2, h - 2, 0);
        fillColoredRect(16776306, x + 2, y + 2, w - 4, h - 4, 0);
        fillColoredRect(9450752, x + 3, y + 3, w - 6, h - 6, 0);
        fillColoredRect(innerColor, x + 4, y + 4, w - 8, h - 8, 0);
        // corner ornaments, mirrored per corner
        graphics.drawRegion(uiImages[2], 0, 0, 15, 15, 0, x - 4, y - 4, 0);
        graphics.drawRegion(uiImages[2], 0, 0, 15, 15, 2, x + w - 12, y - 4, 0);
        graphics.drawRegion(uiImages[2], 0, 0, 15, 15, 1, x - 4, y + h - 12, 0);
        graphics.drawRegion(uiImages[2], 0, 0, 15, 15, 3, x + w - 12, y + h - 12, 0);
    }

    /**
     * A 36-pixel bar across the screen with text centered at x 180. In states 41 and 46 of side 0,
     * badges mark both ends. State 41 also shows socketItem's price, so socketItem must be set
     * there.
     */
    public void drawMessageBar(int[][] text) {
        drawPanelFrame(0, 162, 360, 36, 16776306);
        spriteRenderer.drawSprite(text, 180, 174, 2, -1, 0, 0, true);
        if (side == 0 && (state == 41 || state == 46)) {
            drawNumberBadge(0, 173, 0);
            drawNumberBadge(346, 173, 1);
            if (state == 41) {
                drawNumberLeftAligned(socketItem.price, 88, 175, 0, uiImages[16]);
            }
        }
    }

    /**
     * The frame is the lines' height plus 20 and is centered on the 360-pixel screen. The first
     * line is drawn 12 pixels below the frame top: 10 of margin plus 2.
     */
    public void drawDialog(int[][][] lines) {
        drawPanelFrame(0, (360 - lines.length * SpriteRenderer.LINE_HEIGHT - 20) / 2, 360, lines.length * SpriteRenderer.LINE_HEIGHT + 20, 16776306);
        for (int i = 0; i < lines.length; ++i) {
            spriteRenderer.drawSprite(lines[i], 180, (360 - lines.length * SpriteRenderer.LINE_HEIGHT) / 2 + 2 + i * SpriteRenderer.LINE_HEIGHT, 2, -1, 0, 0, true);
        }
    }

    public void drawGold(int x, int y) {
        spriteRenderer.drawSprite(spriteFrames[20][20], x, y, 0, 1, 0, 16767280, true);
        drawNumberLeftAligned(Hero.gold, x + 30, y + 2, 0, uiImages[19]);
    }

    /**
     * Uses sprite group 0 for side 0 units and group 1 for all others, both indexed by nameIndex.
     */
    public void drawUnitPortrait(int x, int y, Actor2 unit) {
        if (unit.side == 0) {
            spriteRenderer.drawSprite(spriteFrames[0][unit.nameIndex], x, y, 0, 1, 0, 0xFFFFFF, true);
        } else {
            spriteRenderer.drawSprite(spriteFrames[1][unit.nameIndex], x, y, 0, 1, 0, 0xFFFFFF, true);
        }
    }

    public void drawLevel(int level, int x, int y) {
        spriteRenderer.drawSprite(spriteFrames[20][0], x, y, 0, 1, 0, 16041772, true);
        drawNumberLeftAligned(level, x + 25, y + 1, 0, uiImages[16]);
    }

    /**
     * When unselected, crops row faceIndex of uiImages[1] at 29 pixels per row, so faceIndex 2
     * reads from y 58. When selected, draws an animation frame through sceneData. Heroes always
     * start from frame 0 and return early, while monsters store the returned frame in animFrame so
     * the next call continues the animation.
     */
    public void drawStatusPanel(int x, int y, Actor2 unit, boolean selected) {
        if (!selected) {
            drawClippedImage(uiImages[1], x, y, 67, 29, 0, 29 * unit.faceIndex);
        } else {
            if (unit.side == 0) {
                GameEngine.sceneData.drawFrame(x, y, ((Hero)unit).animId, 0, 0, true);
                return;
            }
            ((Monster)unit).animFrame = GameEngine.sceneData.drawFrame(x, y,
                ((Monster)unit).spriteKind, 0,
                ((Monster)unit).animFrame, false);
        }
    }

    /**
     * Two rows 20 pixels apart, hp then mp. Each label comes from uiImages[4] at row 0 or 14.
     */
    public void drawAllStatRows(int x, int y, Actor2 unit) {
        for (int i = 0; i < 2; ++i) {
            drawClippedImage(uiImages[15], x, y + i * 20, 170, 20, 0, 0);
            drawClippedImage(uiImages[4], x + 5, y + 2 + i * 20, 26, 14, 0, i * 14);
            drawStatBar(x + 37, y + 5 + i * 20, unit, i);
            drawStatNumbers(x + 93, y + 5 + i * 20, unit, i);
        }
    }

    /**
     * Shows four of seven menu pages as 28-pixel tabs, rotated so the tab at tabPosition shows
     * menuPage. The label index is (menuPage + 7 - tabPosition + i) % 7, so menuPage 5 at
     * tabPosition 1 shows pages 4, 5, 6, 0. When the tabs are not active the current tab gets a
     * filled highlight; when active, moving arrows and a cursor image mark it instead.
     */
    public void drawMenuTabs(int x, int y, boolean tabsActive) {
        if (tabsActive) {
            drawAnimatedIcon(uiImages[13], 1, x + 4, y - 1, 164, 12);
        }
        fillColoredRect(0, x + 29, y, 114, 18, 0);
        for (int i = 0; i < 4; ++i) {
            fillColoredRect(0, x + 30 + i * 28, y, 28, 18, 0);
            fillColoredRect(9450752, x + 31 + i * 28, y + 1, 26, 16, 0);
            if (!tabsActive && i == GameScreen.tabPosition) {
                fillColoredRect(15248741, x + 31 + i * 28, y + 1, 26, 17, 0);
            }
            drawClippedImage(uiImages[10], x + 32 + i * 28, y + 2, 24, 14, 0, (GameScreen.menuPage + 7 - GameScreen.tabPosition + i) % 7 * 14);
        }
        if (tabsActive) {
            drawClippedImage(uiImages[11], x + 28 + GameScreen.tabPosition * 28, y - 2, 32, 32, 0, 0);
        }
    }

    /**
     * rowsVisible is how many whole rows fit, and the leftover height is split to center them. A
     * view 92 high with 16-pixel rows gives 5 rows and a top margin of 12/2 = 6. An item wider
     * than the view gets left margin 0 instead of a negative one.
     */
    public void setLayout(int viewW, int viewH, int itemW, int itemH) {
        rowsVisible = viewH / itemH;
        leftOffset = (viewW - itemW) / 2 < 0 ? 0 : (viewW - itemW) / 2;
        topOffset = viewH % itemH / 2;
    }

    /**
     * Replaces slot idx and resets its scroll to the start.
     */
    public void setTextLines(int[][] lines, int maxW, int height, int idx) {
        textPages[idx] = spriteRenderer.paginate(lines, maxW);
        textLineCounts[idx] = spriteRenderer.lineCount(height);
        textScrolls[idx] = 0;
    }

    /**
     * The new arrays discard every slot filled before, so setTextLines must be called again
     * afterward.
     */
    public void allocateTextSlots(int count) {
        textPages = new int[count][][][];
        textLineCounts = new int[count];
        textScrolls = new int[count];
    }

    /**
     * Rows are 32 pixels tall and row i reads text slot i + offset, so slot numbers must match
     * list positions. The selected row gets a 144-wide highlight and an arrow that shifts one
     * pixel every 3 frames. Text is centered at +72 and vertically within the row. Drawing stops
     * after rowsVisible rows even when pageSize is larger.
     */
    public void drawTextPage(int x, int y, int pageSize, int selected, int offset) {
        for (int i = 0; i < pageSize; ++i) {
            if (i == selected - offset) {
                fillColoredRect(16776306, x + leftOffset, y + topOffset + i * 2 * 16, 144, 32, 0);
                spriteRenderer.drawTextLines(textPages[i + offset], textLineCounts[i + offset],
                    textScrolls[i + offset], x + leftOffset + 72,
                    y + topOffset + i * 2 * 16 + (32 - (
                    textPages[i + offset].length > 1 ?
                    textLineCounts[i + offset] : 1) * SpriteRenderer.LINE_HEIGHT) / 2 + 2,
                    2, -1, 0, 0, true);
                drawClippedImage(uiImages[12], x - midlet.frameCounter / 3 % 2,
                    y + topOffset + i * 2 * 16 + 10, 9, 11, 0, 0);
            } else {
                spriteRenderer.drawTextLines(textPages[i + offset], textLineCounts[i + offset],
                    textScrolls[i + offset], x + leftOffset + 72,
                    y + topOffset + i * 2 * 16 + (32 - (
                    textPages[i + offset].length > 1 ?
                    textLineCounts[i + offset] : 1) * SpriteRenderer.LINE_HEIGHT) / 2 + 2,
                    2, -1, 0, 0, true);
            }
            // The stop test counts drawn rows, so a list longer than the view simply ends at its
            // bottom row.
            if (i == rowsVisible - 1) break;
        }
    }

    /**
     * Draws 16-pixel rows with text centered at +80. missionIds[offset + i] picks each label, so
     * pageSize must not exceed the ids left after offset. Highlight and arrow appear only when
     * showArrow is set.
     */
    public void drawMissionList(int x, int y, int pageSize, int selected, int offset, short[] missionIds, boolean showArrow) {
        for (int i = 0; i < pageSize; ++i) {
            int id = missionIds[offset + i];
            if (i == selected - offset) {
                if (showArrow) {
                    fillColoredRect(16776306, x + leftOffset, y + topOffset + i * 16, 160, 16, 0);
                }
                spriteRenderer.drawSprite(spriteFrames[11][id], x + leftOffset + 80,
                    y + topOffset + i * 16 + 2, 2, -1, 0, 0, true);
                if (showArrow) {
                    drawClippedImage(uiImages[12], x + 5 - midlet.frameCounter / 3 % 2,
                        y + topOffset + i * 16 + 2, 9, 11, 0, 0);
                }
            } else {
                spriteRenderer.drawSprite(spriteFrames[11][id], x + leftOffset + 80,
                    y + topOffset + i * 16 + 2, 2, -1, 0, 0, true);
            }
            if (i == rowsVisible - 1) break;
        }
    }

    /**
     * Each row shows the item label at the left and its count at +63. The selected row gets a
     * 78-wide highlight.
     */
    public void drawEquipList(int x, int y, int pageSize, int selected, int offset, Item[] items) {
        for (int i = 0; i < pageSize; ++i) {
            if (i == selected - offset) {
                fillColoredRect(16776306, x + leftOffset, y + topOffset + i * 16, 78, 16, 0);
            }
            spriteRenderer.drawSprite(spriteFrames[4][items[i + offset].id], x + leftOffset,
                y + topOffset + i * 16 + 2, 0, -1, 0, 0, true);
            drawHudEntry(x + leftOffset + 63, y + topOffset + i * 16 + 3,
                uiImages[16], uiImages[5], 1, 1, 2, items[i + offset].count, -1);
            if (i == rowsVisible - 1) break;
        }
    }

    /**
     * skills[n][0] is the skill id. Its mp cost is drawn right-aligned, ending at +152, on every
     * row.
     */
    public void drawSkillList(int x, int y, int pageSize, int selected, int offset, short[][] skills, boolean showArrow) {
        for (int i = 0; i < pageSize; ++i) {
            if (i == selected - offset) {
                if (showArrow) {
                    fillColoredRect(16776306, x + leftOffset, y + topOffset + i * 16, 160, 16, 0);
                }
                spriteRenderer.drawSprite(spriteFrames[2][skills[i + offset][0]],
                    x + leftOffset + 15, y + topOffset + i * 16 + 2, 0, -1, 0, 0, true);
                if (showArrow) {
                    drawClippedImage(uiImages[12], x + 5 - midlet.frameCounter / 3 % 2,
                        y + topOffset + i * 16 + 2, 9, 11, 0, 0);
                }
            } else {
                spriteRenderer.drawSprite(spriteFrames[2][skills[i + offset][0]],
                    x + leftOffset + 15, y + topOffset + i * 16 + 2, 0, -1, 0, 0, true);
            }
            drawNumber(GameConstants.skillGroups[skills[i + offset][0]].mpCost, x + leftOffset + 152,
                y + topOffset + i * 16 + 3, 0, uiImages[16]);
            if (i == rowsVisible - 1) break;
        }
    }

    /**
     * pageSize is the total item count, and rowsVisible ends the loop. An empty list draws only
     * the highlight and arrow on the first row. The right-hand column depends on state: a count, a
     * check mark, or nothing.
     */
    public void drawInventoryList(int x, int y, int pageSize, int selected, int offset, Vector items, boolean showArrow) {
        // Returning here avoids calling elementAt on an empty Vector.
        if (pageSize == 0) {
            if (showArrow) {
                fillColoredRect(16776306, x + leftOffset, y + topOffset, 160, 16, 0);
                drawClippedImage(uiImages[12], x + 5 - midlet.frameCounter / 3 % 2, y + topOffset + 2, 9, 11, 0, 0);
            }
            return;
        }
        for (int i = 0; i < pageSize; ++i) {
            Item item = (Item)items.elementAt(offset + i);
            if (i == selected - offset) {
                if (showArrow) {
                    fillColoredRect(16776306, x + leftOffset, y + topOffset + i * 16, 160, 16, 0);
                }
                spriteRenderer.drawSprite(spriteFrames[4][item.id], x + leftOffset + 15,
                    y + topOffset + i * 16 + 2, 0, -1, 0, 0, true);
                if (showArrow) {
                    drawClippedImage(uiImages[12], x + 5 - midlet.frameCounter / 3 % 2,
                        y + topOffset + i * 16 + 2, 9, 11, 0, 0);
                }
            } else {
                spriteRenderer.drawSprite(spriteFrames[4][item.id], x + leftOffset + 15,
                    y + topOffset + i * 16 + 2, 0, -1, 0, 0, true);
            }
            // State 14 lists one hero's slot in the order the collect methods build it. When a
            // non-base piece is worn, the base piece is row 0 and the worn piece row 1; otherwise
            // the worn piece is row 0. drawSlotStatus receives that row index to mark with a
            // check.
            if (side == 0 && state == 14) {
                switch (GameScreen.equipSlotIndex) {
                    case 0: {
                        if (GameScreen.currentEntry.weaponId == GameScreen.currentEntry.baseWeaponId) {
                            drawSlotStatus(i, offset, x, y, item.count, 0);
                        } else {
                            drawSlotStatus(i, offset, x, y, item.count, 1);
                        }
                        break;
                    }
                    case 1: {
                        if (GameScreen.currentEntry.armorId == GameScreen.currentEntry.baseArmorId) {
                            drawSlotStatus(i, offset, x, y, item.count, 0);
                        } else {
                            drawSlotStatus(i, offset, x, y, item.count, 1);
                        }
                        break;
                    }
                    case 2: {
                        if (GameScreen.currentEntry.accessoryId == GameScreen.currentEntry.baseAccessoryId) {
                            drawSlotStatus(i, offset, x, y, item.count, 0);
                        } else {
                            drawSlotStatus(i, offset, x, y, item.count, 1);
                        }
                        break;
                    }
                    case 3: {
                        if (GameScreen.currentEntry.charmId == GameScreen.currentEntry.baseCharmId) {
                            drawSlotStatus(i, offset, x, y, item.count, 0);
                        } else {
                            drawSlotStatus(i, offset, x, y, item.count, 1);
                        }
                        break;
                    }
                }
            } else if (side == 0 && (state == 15 || state == 25
                || state == 27 || state == 30 || state == 24
                || state == 28 || state == 26 || state == 29)) {
                // States 15 and 24 to 30 pick the column from the category in highlight. Counts
                // are hidden in states 24, 26, 28 and 29 and shown in 25, 27 and 30. In state 15,
                // equipment categories 0 to 3 mark the worn pieces instead.
                switch (highlight) {
                    case 0: {
                        if (state == 25 || state == 24 || state == 28
                            || state == 26 || state == 27 || state == 29
                            || state == 30) {
                            if (state != 24 && state != 28
                                && state != 26 && state != 29) {
                                drawHudEntry(x + leftOffset + 135, y + topOffset + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, item.count, -1);
                            }
                            break;
                        }
                        // Counts party members wearing a non-base weapon. The party list built
                        // with slot == units.length puts those pieces first, so the first
                        // equippedCount rows get a check.
                        int equippedCount = 0;
                        for (int p = 0; p < partySize; ++p) {
                            if (units[partyOrder[p]].weaponId != units[partyOrder[p]].baseWeaponId)
                                equippedCount++;
                        }
                        drawPartySlotStatus(i, offset, x, y, item.count, equippedCount);
                        break;
                    }
                    case 1: {
                        if (state == 25 || state == 24 || state == 28
                            || state == 26 || state == 27 || state == 29
                            || state == 30) {
                            if (state != 24 && state != 28
                                && state != 26 && state != 29) {
                                drawHudEntry(x + leftOffset + 135, y + topOffset + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, item.count, -1);
                            }
                            break;
                        }
                        int equippedCount = 0;
                        for (int p = 0; p < partySize; ++p) {
                            if (units[partyOrder[p]].armorId == units[partyOrder[p]].baseArmorId)
                                continue;
                            equippedCount++;
                        }
                        drawPartySlotStatus(i, offset, x, y, item.count, equippedCount);
                        break;
                    }
                    case 2: {
                        if (state == 25 || state == 24 || state == 28
                            || state == 26 || state == 27 || state == 29
                            || state == 30) {
                            if (state != 24 && state != 28
                                && state != 26 && state != 29) {
                                drawHudEntry(x + leftOffset + 135, y + topOffset + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, item.count, -1);
                            }
                            break;
                        }
                        int equippedCount = 0;
                        for (int p = 0; p < partySize; ++p) {
                            if (units[partyOrder[p]].accessoryId == units[partyOrder[p]].baseAccessoryId)
                                continue;
                            equippedCount++;
                        }
                        drawPartySlotStatus(i, offset, x, y, item.count, equippedCount);
                        break;
                    }
                    case 3: {
                        if (state == 25 || state == 24 || state == 28
                            || state == 26 || state == 27 || state == 29
                            || state == 30) {
                            if (state != 24 && state != 28
                                && state != 26 && state != 29) {
                                drawHudEntry(x + leftOffset + 135, y + topOffset + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, item.count, -1);
                            }
                            break;
                        }
                        int equippedCount = 0;
                        for (int p = 0; p < partySize; ++p) {
                            if (units[partyOrder[p]].charmId == units[partyOrder[p]].baseCharmId)
                                continue;
                            equippedCount++;
                        }
                        drawPartySlotStatus(i, offset, x, y, item.count, equippedCount);
                        break;
                    }
                    // Non-equipment categories always show counts, except in states 24, 26, 28 and
                    // 29.
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        if (state != 24 && state != 28 && state != 26 && state != 29) {
                            drawHudEntry(x + leftOffset + 135, y + topOffset + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    }
                }
            } else {
                drawHudEntry(x + leftOffset + 135, y + topOffset + i * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, item.count, -1);
            }
            if (i == rowsVisible - 1) break;
        }
    }

    /**
     * The row equal to equippedIndex is the worn piece and gets the check icon, and later rows
     * show counts. Rows before it, the base-piece option, show nothing.
     */
    private void drawSlotStatus(int row, int offset, int x, int y, byte value, int equippedIndex) {
        if (row + offset == equippedIndex) {
            drawClippedImage(uiImages[23], x + leftOffset + 135, y + topOffset + row * 16 + 2, 11, 11, 0, 0);
        } else if (row + offset > equippedIndex) {
            drawHudEntry(x + leftOffset + 135, y + topOffset + row * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, value, -1);
        }
    }

    /**
     * Rows before equippedCount are worn pieces and get the check; the rest show counts.
     */
    private void drawPartySlotStatus(int row, int offset, int x, int y, byte value, int equippedCount) {
        if (row + offset < equippedCount) {
            drawClippedImage(uiImages[23], x + leftOffset + 135, y + topOffset + row * 16 + 2, 11, 11, 0, 0);
        } else {
            drawHudEntry(x + leftOffset + 135, y + topOffset + row * 16 + 3, uiImages[16], uiImages[5], 1, 1, 2, value, -1);
        }
    }

    /**
     * In descriptionMode 0, lists up to four positive bonuses in a two-column grid; otherwise
     * draws text slot 0 as a paged description. Grid position n goes to column n%2 (80 pixels
     * apart) and row n/2 (15 apart), so positive hp, attack and speed land at left top, right top
     * and left second row. Zero or negative bonuses are left out, and the method returns after the
     * fourth one shown.
     */
    public void drawItemInfo(int x, int y, Item item) {
        int shownCount;
        if (item.descriptionMode == 0) {
            int baseX = x + 10;
            int baseY = y + 154;
            shownCount = 0;
            int idx = 0;
            if (item.hpBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 0);
                drawNumberLeftAligned(item.hpBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.mpBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 14);
                drawNumberLeftAligned(item.mpBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.attackBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 28);
                drawNumberLeftAligned(item.attackBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.defenseBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 42);
                drawNumberLeftAligned(item.defenseBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.magicBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 56);
                drawNumberLeftAligned(item.magicBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.resistBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 70);
                drawNumberLeftAligned(item.resistBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.speedBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 84);
                drawNumberLeftAligned(item.speedBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
            if (item.luckBonus > 0) {
                fillColoredRect(15248741, baseX + 30 + 80 * (idx % 2), baseY + 15 * (idx / 2), 42, 14, 0);
                drawClippedImage(uiImages[4], baseX + 80 * (idx % 2), baseY + 15 * (idx / 2), 26, 14, 0, 98);
                drawNumberLeftAligned(item.luckBonus, baseX + 37 + 80 * (idx % 2), baseY + 3 + 15 * (idx / 2), 0, uiImages[16]);
                ++idx;
                if (++shownCount >= 4) {
                    return;
                }
            }
        } else {
            drawPagedText(x + 8 + 6, y + 152, 148, 32, 0, 0, -1, 0, 0xFFFFFF, true);
        }
    }

    /**
     * A null entry draws nothing. Only Item entries get the body; anything else draws just the
     * frame and title. The socket row shows the socket at index GameScreen.menuDelay when one is
     * filled there.
     */
    public void drawDetailPanel(int x, int y, Object entry) {
        if (entry == null) {
            return;
        }
        drawFrame(x, y);
        drawPanelFrame(x + 14, y + 5, 148, 18, 16776306);
        spriteRenderer.drawSprite(spriteFrames[20][21], x + 88, y + 8, 2, 1, 0, 16041772, true);
        if (entry instanceof Item) {
            drawBox(x + 4, y + 26, 168, 67, 9450752);
            drawItemStats((Item)entry, x + 10, y + 30);
            fillColoredRect(9450752, x + 20, y + 95, 136, 20, 0);
            fillColoredRect(15769418, x + 21, y + 96, 134, 18, 0);
            if (((Item)entry).sockets != null && ((Item)entry).sockets[GameScreen.menuDelay] != null) {
                spriteRenderer.drawSprite(spriteFrames[20][16], x + 40, y + 99, 0, 1, 0, 16041772, true);
                spriteRenderer.drawSprite(spriteFrames[4][((Item)entry).sockets[GameScreen.menuDelay].id],
                    x + 75, y + 99, 0, -1, 0, 0, true);
            }
            drawPanelFrame(x + 4, y + 117, 168, 68, 9450752);
            drawPagedText(x + 4 + 6, y + 119, 152, 64, 0, 0, -1, 0, 0xFFFFFF, true);
        }
    }

    /**
     * Same grid as drawItemInfo but with no cap, so all eight bonuses can fill four rows.
     */
    public void drawItemStats(Item item, int x, int y) {
        if (item == null) {
            return;
        }
        int col = 0;
        if (item.hpBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 0);
            drawNumberLeftAligned(item.hpBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.mpBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 14);
            drawNumberLeftAligned(item.mpBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.attackBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 28);
            drawNumberLeftAligned(item.attackBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.defenseBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 42);
            drawNumberLeftAligned(item.defenseBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.magicBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 56);
            drawNumberLeftAligned(item.magicBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.resistBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 70);
            drawNumberLeftAligned(item.resistBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.speedBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 84);
            drawNumberLeftAligned(item.speedBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
        if (item.luckBonus > 0) {
            fillColoredRect(15248741, x + 30 + 80 * (col % 2), y + 15 * (col / 2), 42, 14, 0);
            drawClippedImage(uiImages[4], x + 80 * (col % 2), y + 15 * (col / 2), 26, 14, 0, 98);
            drawNumberLeftAligned(item.luckBonus, x + 37 + 80 * (col % 2), y + 3 + 15 * (col / 2), 0, uiImages[16]);
            ++col;
        }
    }

    public void drawTopBanner(int x, int y) {
        drawClippedImage(uiImages[14], x, y, 71, 13, 0, 0);
    }

    /**
     * idx picks a 14-pixel row of uiImages[3]. Callers use 0 on the left and 1 on the right.
     */
    public void drawNumberBadge(int x, int y, int idx) {
        drawClippedImage(uiImages[3], x, y, 14, 14, 0, idx * 14);
    }

    /**
     * Draws four 28-pixel cells of uiImages[18] at the screen corners, taken from x 0, 28, 56 and
     * 84 of the sheet.
     */
    public void drawCornerIcons() {
        drawClippedImage(uiImages[18], 5, 327, 28, 28, 56, 0);
        drawClippedImage(uiImages[18], 327, 327, 28, 28, 84, 0);
        drawClippedImage(uiImages[18], 5, 5, 28, 28, 0, 0);
        drawClippedImage(uiImages[18], 327, 5, 28, 28, 28, 0);
    }

    /**
     * Draws the fixed 176 by 204 panel that most screens use, which is why their centered items
     * sit at x + 88. The border extends 4 pixels outside x, y, the corner ornaments are 31 by 30,
     * and badges 0 and 1 sit in the bottom corners.
     */
    public void drawFrame(int x, int y) {
        fillColoredRect(0, x - 4, y - 4, 184, 212, 0);
        fillColoredRect(16304718, x - 3, y - 3, 182, 210, 0);
        fillColoredRect(9117184, x - 2, y - 2, 180, 208, 0);
        fillColoredRect(0, x, y, 176, 204, 0);
        fillColoredRect(15248741, x + 1, y + 1, 174, 202, 0);
        graphics.drawRegion(uiImages[8], 0, 0, 31, 30, 0, x - 11, y - 11, 0);
        graphics.drawRegion(uiImages[8], 0, 0, 31, 30, 2, x + 176 - 21, y - 11, 0);
        graphics.drawRegion(uiImages[8], 0, 0, 31, 30, 1, x - 11, y + 204 - 20, 0);
        graphics.drawRegion(uiImages[8], 0, 0, 31, 30, 3, x + 176 - 21, y + 204 - 20, 0);
        drawNumberBadge(x, y + 204 - 14, 0);
        drawNumberBadge(x + 176 - 14, y + 204 - 14, 1);
    }

    /**
     * The same five rings as drawPanelFrame, without the corner ornaments.
     */
    public void drawBox(int x, int y, int w, int h, int innerColor) {
        fillColoredRect(0, x, y, w, h, 0);
        fillColoredRect(9450752, x + 1, y + 1, w - 2, h - 2, 0);
        fillColoredRect(16776306, x + 2, y + 2, w - 4, h - 4, 0);
        fillColoredRect(9450752, x + 3, y + 3, w - 6, h - 6, 0);
        fillColoredRect(innerColor, x + 4, y + 4, w - 8, h - 8, 0);
    }

    /**
     * Character sheet for any unit: face, label, level, hp and mp rows, the skill list scrolled by
     * scrollPos and scrollOffset, and description slot 0. Only side 0 gets menu tabs and the
     * selection arrows.
     */
    public void drawCharacterScreen(Actor2 unit, int x, int y, boolean selected) {
        drawFrame(x, y);
        drawStatusPanel(x + 20, y + 23, unit, false);
        if (side == 0 && selected) {
            drawAnimatedIcon(uiImages[12], 1, x + 6, y + 32, 95, 12);
        }
        drawUnitPortrait(x + 105, y + 24, unit);
        drawLevel(unit.level, x + 105, y + 40);
        drawAllStatRows(x + 6, y + 52, unit);
        drawBox(x + 4, y + 92, 168, 60, 15769418);
        drawSkillList(x + 8, y + 96, unit.skillCount, scrollPos, scrollOffset, unit.skillEntries, selected);
        drawBox(x + 4, y + 153, 168, 38, 9450752);
        drawPagedText(x + 8 + 6, y + 156, 148, 32, 0, 0, -1, 0, 0xFFFFFF, true);
        if (side == 0) {
            drawMenuTabs(x + 2, y + 2, !selected);
        } else {
            fillColoredRect(15248741, x + 3, y + 3, 170, 18, 0);
        }
    }

    /**
     * Equipment view of GameScreen.currentEntry. It draws four slot rows 24 pixels apart (weapon,
     * armor, accessory, charm), then the hero's animation clipped to the lower right area, with
     * its frame stored back.
     */
    public void drawPlayerScreen(int x, int y, boolean selected) {
        drawFrame(x, y);
        drawStatusPanel(x + 20, y + 23, GameScreen.currentEntry, false);
        if (selected) {
            drawAnimatedIcon(uiImages[12], 1, x + 6, y + 32, 95, 12);
        }
        drawUnitPortrait(x + 105, y + 24, (Actor2)GameScreen.currentEntry);
        drawLevel(GameScreen.currentEntry.level, x + 105, y + 40);
        drawAllStatRows(x + 6, y + 52, GameScreen.currentEntry);
        for (int i = 0; i < 4; ++i) {
            drawBox(x + 4, y + 93 + i * 24, 20, 20, 9450752);
            drawBox(x + 24, y + 93 + i * 24, 69, 20, 15769418);
            switch (i) {
                case 0: {
                    drawSlotRow(x, y, i, GameScreen.currentEntry.weapon, selected);
                    break;
                }
                case 1: {
                    drawSlotRow(x, y, i, GameScreen.currentEntry.armor, selected);
                    break;
                }
                case 2: {
                    drawSlotRow(x, y, i, GameScreen.currentEntry.accessory, selected);
                    break;
                }
                case 3: {
                    drawSlotRow(x, y, i, GameScreen.currentEntry.charm, selected);
                    break;
                }
            }
        }
        // The clip keeps the animation inside the 77 by 92 area to the right of the slot rows.
        graphics.setClip(x + 95, y + 93, 77, 92);
        GameScreen.currentEntry.animFrame = GameEngine.sceneData.drawFrame(x + 133, y + 164,
            GameScreen.currentEntry.animId, 0,
            GameScreen.currentEntry.animFrame, true);
        drawMenuTabs(x + 2, y + 2, !selected);
    }

    /**
     * Highlights row i when it is the selected equip slot. The item label is drawn only when the
     * piece is no unit's base equipment, so a base piece leaves the row with just its slot icon.
     * item must not be null.
     */
    private void drawSlotRow(int x, int y, int i, Item item, boolean selected) {
        if (i == GameScreen.equipSlotIndex && selected) {
            fillColoredRect(16776306, x + 28, y + 97 + i * 24, 61, 12, 0);
        }
        spriteRenderer.drawSprite(spriteFrames[20][10 + i], x + 8, y + 98 + i * 24, 0, 1, 0, 0xFFFFFF, true);
        boolean isAssigned = true;
        for (int j = 0; j < units.length; ++j) {
            if (item.id != units[j].baseWeaponId &&
                item.id != units[j].baseArmorId &&
                item.id != units[j].baseAccessoryId &&
                item.id != units[j].baseCharmId) continue;
            isAssigned = false;
            break;
        }
        if (isAssigned) {
            spriteRenderer.drawSprite(spriteFrames[4][item.id], x + 59, y + 98 + i * 24,
                2, -1, 0, 0, true);
        }
    }

    /**
     * Draws the list from displayList, then the selected item's stats or description below it.
     */
    public void drawItemScreen(int x, int y, boolean selected) {
        drawFrame(x, y);
        drawBox(x + 4, y + 43, 168, 92, 15769418);
        drawInventoryList(x + 8, y + 47, displayList.size(), scrollPos, scrollOffset, displayList, selected);
        drawTopBanner(x + 88 - 36, y + 204 - 69);
        drawBox(x + 4, y + 149, 168, 38, 9450752);
        if (selectedItem != null) {
            drawItemInfo(x, y, selectedItem);
        }
        drawMenuTabs(x + 2, y + 2, !selected);
    }

    /**
     * Eight category buttons sit 21 pixels apart, and the one at highlight is raised while
     * menuOpen is set. In states 24 to 30 a header replaces the menu tabs. It shows the selected
     * item's price in states 24, 26, 28 and 29, or its sale value in 25, 27 and 30.
     */
    public void drawShopScreen(int x, int y) {
        drawFrame(x, y);
        drawBox(x + 4, y + 43, 168, 92, 15769418);
        for (int i = 0; i < 8; ++i) {
            boolean active = i == highlight && menuOpen;
            fillColoredRect(0, x + 5 + 21 * i, y + 24, 19, 18, 0);
            fillColoredRect(9450752, x + 6 + 21 * i, y + 25, 17, 16, 0);
            if (active) {
                fillColoredRect(0, x + 4 + 21 * i, y + 23, 21, 21, 0);
                fillColoredRect(9450752, x + 5 + 21 * i, y + 24, 19, 21, 0);
                fillColoredRect(16776306, x + 6 + 21 * i, y + 25, 17, 21, 0);
                fillColoredRect(9450752, x + 7 + 21 * i, y + 26, 15, 21, 0);
                fillColoredRect(15769418, x + 8 + 21 * i, y + 27, 13, 21, 0);
            }
            // The active button's label is tinted differently from the others.
            spriteRenderer.drawSprite(spriteFrames[20][10 + i], x + 5 + 4 + 21 * i, y + 24 + 3, 0, 1, 0, active ? 8839700 : 16041772, true);
        }
        drawInventoryList(x + 8, y + 47, displayList.size(), scrollPos, scrollOffset, displayList, menuOpen);
        drawTopBanner(x + 88 - 36, y + 204 - 69);
        drawBox(x + 4, y + 149, 168, 38, 9450752);
        if (selectedItem != null) {
            drawItemInfo(x, y, selectedItem);
        }
        drawGold(x + 57, y + 204 - 15);
        if (side == 0) {
            if (state != 25 && state != 27 && state != 30 && state != 24 && state != 28 && state != 26 && state != 29) {
                drawMenuTabs(x + 2, y + 2, !menuOpen);
            } else {
                drawBox(x + 4, y + 2, 168, 20, 9450752);
                spriteRenderer.drawSprite(spriteFrames[20][1], x + 88 - 32, y + 7, 0, 1, 0, 16041772, true);
                if (menuOpen && selectedItem != null) {
                    if (state != 25 && state != 27 && state != 30) {
                        if (state == 24 || state == 28 || state == 26 || state == 29) {
                            drawNumberLeftAligned(selectedItem.price, x + 88 + 8, y + 8, 0, uiImages[16]);
                        }
                    } else {
                        // selling pays a quarter of the price
                        drawNumberLeftAligned(selectedItem.price / 4, x + 88 + 8, y + 8, 0, uiImages[16]);
                    }
                }
            }
        } else {
            fillColoredRect(15248741, x + 3, y + 3, 170, 18, 0);
        }
    }

    /**
     * Shows GameScreen.tradeQuantity in a box between wobbling arrows, then GameScreen.totalPrice
     * at the right.
     */
    public void drawQuantityBar(int x, int y, int w, int h) {
        int labelShift = 0;
        int countShift = 0;
        int totalShift = 0;
        drawPanelFrame(x, y, w, h, 16776306);
        spriteRenderer.drawSprite(spriteFrames[20][23], x + 45 - labelShift, y + (h - 12) / 2, 0, 1, 0, 0xFFFFFF, true);
        fillColoredRect(9450752, x + 95 - countShift, y + (h - 16) / 2, 20, 16, 0);
        drawAnimatedIcon(uiImages[12], 1, x + 80 - countShift, y + 15, 48, 12);
        drawNumber(GameScreen.tradeQuantity, x + 112 - countShift, y + 15, 0, uiImages[16]);
        spriteRenderer.drawSprite(spriteFrames[20][22], x + w - 95 + totalShift, y + (h - 12) / 2, 0, 1, 0, 16239656, true);
        drawNumberLeftAligned(GameScreen.totalPrice, x + w - 65 + totalShift, y + 15, 0, uiImages[16]);
        drawNumberBadge(x, y + (h - 14) / 2, 0);
        drawNumberBadge(x + w - 14, y + (h - 14) / 2, 1);
    }

    /**
     * Same layout as drawShopScreen with a fixed title: sprite 12 of group 6 in states 36, 44, 46
     * and 48, and sprite 13 otherwise.
     */
    public void drawInfoPanel(int x, int y) {
        drawFrame(x, y);
        drawBox(x + 4, y + 43, 168, 92, 15769418);
        for (int i = 0; i < 8; ++i) {
            boolean active = i == highlight && menuOpen;
            fillColoredRect(0, x + 5 + 21 * i, y + 24, 19, 18, 0);
            fillColoredRect(9450752, x + 6 + 21 * i, y + 25, 17, 16, 0);
            if (active) {
                fillColoredRect(0, x + 4 + 21 * i, y + 23, 21, 21, 0);
                fillColoredRect(9450752, x + 5 + 21 * i, y + 24, 19, 21, 0);
                fillColoredRect(16776306, x + 6 + 21 * i, y + 25, 17, 21, 0);
                fillColoredRect(9450752, x + 7 + 21 * i, y + 26, 15, 21, 0);
                fillColoredRect(15769418, x + 8 + 21 * i, y + 27, 13, 21, 0);
            }
            spriteRenderer.drawSprite(spriteFrames[20][10 + i], x + 5 + 4 + 21 * i, y + 24 + 3, 0, 1, 0, active ? 8839700 : 16041772, true);
        }
        drawInventoryList(x + 8, y + 47, displayList.size(), scrollPos, scrollOffset, displayList, menuOpen);
        drawTopBanner(x + 88 - 36, y + 204 - 69);
        drawBox(x + 4, y + 149, 168, 38, 9450752);
        if (selectedItem != null) {
            drawItemInfo(x, y, selectedItem);
        }
        drawGold(x + 57, y + 204 - 15);
        drawBox(x + 4, y + 2, 168, 20, 9450752);
        if (state != 36 && state != 44 && state != 46 && state != 48) {
            spriteRenderer.drawSprite(spriteFrames[6][13], x + 88, y + 7, 2, 1, 0, 16041772, true);
        } else {
            spriteRenderer.drawSprite(spriteFrames[6][12], x + 88, y + 7, 2, 1, 0, 16041772, true);
        }
    }

    /**
     * Panel with a title, the experience and gold from Monster.expReward and goldDrop, and the
     * loot list when BattleScreen.lootArray is set.
     */
    public void drawBattleResult(int x, int y, int w, int h) {
        drawPanelFrame(x, y, w, h, 15769418);
        spriteRenderer.drawSprite(spriteFrames[20][25], x + w / 2, y + 7, 2, 1, 0, 0xFFFFFF, true);
        spriteRenderer.drawSprite(spriteFrames[20][24], x + 13, y + 22, 0, 1, 0, 0xFFFFFF, true);
        drawNumberLeftAligned(Monster.expReward, x + 45, y + 23, 0, uiImages[16]);
        spriteRenderer.drawSprite(spriteFrames[20][20], x + 13, y + 40, 0, 1, 0, 0xFFFFFF, true);
        drawNumberLeftAligned(Monster.goldDrop, x + 45, y + 41, 0, uiImages[16]);
        if (BattleScreen.lootArray != null) {
            drawEquipList(x + 12, y + 58, BattleScreen.lootArray.length, scrollPos, scrollOffset, BattleScreen.lootArray);
        }
        drawNumberBadge(x, y + h - 14, 0);
        drawNumberBadge(x + w - 14, y + h - 14, 1);
    }

    /**
     * Level-up sheet with exp bar, hp and mp rows and six stat rows. As battleScreen.animFrame
     * runs from 1 to 36, a "+gain" entry with an arrow appears for one more stat every six frames.
     * Frame 15 lands in the magic case and falls through to defense and attack.
     */
    public void drawUnitDetail(int x, int y, Hero hero) {
        drawFrame(x, y);
        drawStatusPanel(x + 10, y + 5, hero, false);
        drawUnitPortrait(x + 95, y + 6, (Actor2)hero);
        drawLevel(hero.level, x + 95, y + 22);
        spriteRenderer.drawSprite(spriteFrames[20][24], x + 12, y + 38, 0, 1, 0, 16041772, true);
        drawStatBar(x + 88 - 43, y + 39, hero, 2);
        drawStatNumbers(x + 88 + 6, y + 40, hero, 2);
        drawAllStatRows(x + 6, y + 52, hero);
        drawBox(x + 6, y + 92, 164, 96, 9450752);
        for (int i = 0; i < 6; ++i) {
            drawClippedImage(uiImages[4], x + 12, y + 95 + i * 15, 26, 14, 0, (i + 2) * 14);
            fillColoredRect(9450752, x + 40, y + 95 + i * 15, 120, 15, 0);
            fillColoredRect(15248741, x + 40, y + 96 + i * 15, 120, 13, 0);
        }
        // Each stat is shown minus that class's level gain from GameConstants.levelGains, so with
        // the "+gain" entry beside it the two add up to the current value.
        drawNumber(hero.attack - GameConstants.levelGains[hero.classIndex][2], x + 69, y + 98, 0, uiImages[16]);
        drawNumber(hero.defense - GameConstants.levelGains[hero.classIndex][3], x + 69, y + 113, 0, uiImages[16]);
        drawNumber(hero.magic - GameConstants.levelGains[hero.classIndex][4], x + 69, y + 128, 0, uiImages[16]);
        drawNumber(hero.resist - GameConstants.levelGains[hero.classIndex][5], x + 69, y + 143, 0, uiImages[16]);
        drawNumber(hero.speed - GameConstants.levelGains[hero.classIndex][6], x + 69, y + 158, 0, uiImages[16]);
        drawNumber(hero.luck - GameConstants.levelGains[hero.classIndex][7], x + 69, y + 173, 0, uiImages[16]);
        // the battle's 36-frame level-up count: later frames fall through to also show every earlier stat row
        switch (midlet.battleScreen.animFrame) {
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                drawHudEntry(x + 85, y + 173, uiImages[16], uiImages[5], 1, 1, 0, GameConstants.levelGains[hero.classIndex][7], -1);
                drawAnimatedIcon(uiImages[12], 3, x + 125, y + 174, 0, 16);
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                drawHudEntry(x + 85, y + 158, uiImages[16], uiImages[5], 1, 1, 0, GameConstants.levelGains[hero.classIndex][6], -1);
                drawAnimatedIcon(uiImages[12], 3, x + 125, y + 159, 0, 16);
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                drawHudEntry(x + 85, y + 143, uiImages[16], uiImages[5], 1, 1, 0, GameConstants.levelGains[hero.classIndex][5], -1);
                drawAnimatedIcon(uiImages[12], 3, x + 125, y + 144, 0, 16);
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                drawHudEntry(x + 85, y + 128, uiImages[16], uiImages[5], 1, 1, 0, GameConstants.levelGains[hero.classIndex][4], -1);
                drawAnimatedIcon(uiImages[12], 3, x + 125, y + 129, 0, 16);
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                drawHudEntry(x + 85, y + 113, uiImages[16], uiImages[5], 1, 1, 0, GameConstants.levelGains[hero.classIndex][3], -1);
                drawAnimatedIcon(uiImages[12], 3, x + 125, y + 114, 0, 16);
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                drawHudEntry(x + 85, y + 98, uiImages[16], uiImages[5], 1, 1, 0, GameConstants.levelGains[hero.classIndex][2], -1);
                drawAnimatedIcon(uiImages[12], 3, x + 125, y + 99, 0, 16);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the skill at skillCount-1, the newest entry, so skillCount must be at least 1.
     */
    public void drawNewSkillNotice(int x, int y, int w, int h, Hero hero) {
        drawPanelFrame(x, y, w, h, 16776306);
        spriteRenderer.drawSprite(spriteFrames[20][26], x + w / 2, y + (h - 32) / 2 + 2, 2, -1, 0, 0, true);
        spriteRenderer.drawSprite(spriteFrames[2][hero.skillEntries[hero.skillCount - 1][0]], x + w / 2, y + h / 2 + 2, 2, -1, 0, 16711680, true);
    }

    /**
     * index is a position in partyOrder, not a unit id. Six stats sit in two columns 77 pixels
     * apart and three rows 20 apart, with exp at the bottom. viewMode 0 adds menu tabs; other
     * values add a title.
     */
    public void drawPartyMember(int x, int y, byte index, int viewMode, boolean selected) {
        drawFrame(x, y);
        drawStatusPanel(x + 54, y + 23, units[partyOrder[index]], false);
        if (selected) {
            drawAnimatedIcon(uiImages[13], 1, x + 30, y + 28, 115, 12);
        }
        drawUnitPortrait(x + 30, y + 55, (Actor2)units[partyOrder[index]]);
        drawLevel(units[partyOrder[index]].level, x + 105, y + 55);
        drawAllStatRows(x + 6, y + 68, units[partyOrder[index]]);
        drawBox(x + 6, y + 112, 164, 70, 9450752);
        for (int i = 0; i < 6; ++i) {
            drawClippedImage(uiImages[4], x + 12 + (i % 2 == 0 ? 0 : 77), y + 119 + i / 2 * 20, 26, 14, 0, (i + 2) * 14);
            fillColoredRect(15248741, x + 47 + (i % 2 == 0 ? 0 : 77), y + 120 + i / 2 * 20, 30, 13, 0);
        }
        drawNumber(units[partyOrder[index]].attack, x + 76, y + 122, 0, uiImages[16]);
        drawNumber(units[partyOrder[index]].defense, x + 153, y + 122, 0, uiImages[16]);
        drawNumber(units[partyOrder[index]].magic, x + 76, y + 142, 0, uiImages[16]);
        drawNumber(units[partyOrder[index]].resist, x + 153, y + 142, 0, uiImages[16]);
        drawNumber(units[partyOrder[index]].speed, x + 76, y + 162, 0, uiImages[16]);
        drawNumber(units[partyOrder[index]].luck, x + 153, y + 162, 0, uiImages[16]);
        drawStatBar(x + 88 - 57, y + 204 - 17, units[partyOrder[index]], 2);
        drawStatNumbers(x + 88 - 4, y + 204 - 16, units[partyOrder[index]], 2);
        if (viewMode == 0) {
            drawMenuTabs(x + 2, y + 2, !selected);
        } else {
            fillColoredRect(15248741, x + 3, y + 3, 170, 18, 0);
            spriteRenderer.drawSprite(spriteFrames[6][8], x + 88, y + 7, 2, 1, 0, 16041772, true);
        }
    }

    /**
     * cursorRow 0 picks the primary mission list and 1 the secondary one, with a box behind the
     * chosen header. The list and description slot 0 appear only when that list is not empty. Menu
     * tabs show when side is 0 and selection is not 0; otherwise a title shows.
     */
    public void drawSettings(int x, int y, boolean selected) {
        drawFrame(x, y);
        if (GameScreen.cursorRow == 0 && selected) {
            drawBox(x + 88 - 55, y + 22, 50, 20, 9450752);
        } else if (GameScreen.cursorRow == 1 && selected) {
            drawBox(x + 88 + 5, y + 22, 50, 20, 9450752);
        }
        spriteRenderer.drawSprite(spriteFrames[20][8], x + 88 - 30, y + 26, 2, 1, 0, 16765702, true);
        spriteRenderer.drawSprite(spriteFrames[20][9], x + 88 + 30, y + 26, 2, 1, 0, 16765702, true);
        drawBox(x + 4, y + 44, 168, 56, 15769418);
        drawBox(x + 4, y + 103, 168, 84, 9450752);
        if (GameScreen.cursorRow == 0 && midlet.missionManager.primaryIds.length > 0 ||
            GameScreen.cursorRow == 1 && midlet.missionManager.secondaryIds.length > 0) {
            drawMissionList(x + 8, y + 48, GameScreen.cursorRow == 0 ?
                midlet.missionManager.primaryIds.length : midlet.missionManager.secondaryIds.length,
                scrollPos, scrollOffset,
                GameScreen.cursorRow == 0 ? midlet.missionManager.primaryIds :
                midlet.missionManager.secondaryIds, selected);
            drawPagedText(x + 8 + 6, y + 107, 148, 76, 0, 0, -1, 0, 0xFFFFFF, true);
        }
        if (side == 0 && selection != 0) {
            drawMenuTabs(x + 2, y + 2, !selected);
        } else {
            fillColoredRect(9117184, x + 3, y + 3, 170, 18, 0);
            spriteRenderer.drawSprite(spriteFrames[20][28], x + 88, y + 6, 2, 1, 0, 16765702, true);
        }
    }

    /**
     * Four options 38 pixels apart, with GameScreen.selectedPage getting the raised frame.
     */
    public void drawPageTabs(int x, int y) {
        drawFrame(x, y);
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.selectedPage == i) {
                drawPanelFrame(x + 14, y + 30 + i * 38, 148, 28, 16776306);
            } else {
                drawBox(x + 14, y + 30 + i * 38, 148, 28, 15769418);
            }
            spriteRenderer.drawSprite(spriteFrames[13][i], x + 88, y + 30 + 8 + i * 38,
                2, 1, 0, 0xFFFFFF, true);
        }
    }

    /**
     * A title plus two options 40 pixels apart, with selectedTab raised.
     */
    public void drawSaveTabs(int x, int y, int selectedTab) {
        drawFrame(x, y);
        drawPanelFrame(x + 14, y + 10, 148, 28, 16776306);
        spriteRenderer.drawSprite(spriteFrames[13][2], x + 88, y + 10 + 8,
            2, 1, 0, 16041772, true);
        for (int i = 0; i < 2; ++i) {
            if (selectedTab == i) {
                drawPanelFrame(x + 14, y + 75 + i * 40, 148, 28, 16776306);
            } else {
                drawBox(x + 14, y + 75 + i * 40, 148, 28, 15769418);
            }
            spriteRenderer.drawSprite(spriteFrames[14][i], x + 88, y + 75 + 8 + i * 40,
                2, 1, 0, 0xFFFFFF, true);
        }
    }

    /**
     * Uses title sprite topic*2 of group 16 and text slot topic, so slot numbers follow topic
     * numbers.
     */
    public void drawHelpPage(int x, int y, byte topic) {
        drawFrame(x, y);
        drawPanelFrame(x + 14, y + 10, 148, 28, 16776306);
        spriteRenderer.drawSprite(spriteFrames[16][topic * 2], x + 88, y + 10 + 8, 2, 1, 0, 16041772, true);
        drawAnimatedIcon(uiImages[12], 1, x + 88 - 50, y + 18, 100, 12);
        drawBox(x + 4, y + 43, 168, 145, 15769418);
        drawPagedText(x + 8 + 6, y + 43, 148, 136, topic, 0, -1, 0, 0, true);
    }

    /**
     * Side 0 shows two header labels, boxing the right one in states 8 and 64 and the left one
     * otherwise; side 1 shows one centered label. Each slot shows its time as h:mm:ss. For 93750
     * frames: 3750 seconds gives 30 seconds, 93750/1500 % 60 = 2 minutes, and 93750/90000 = 1
     * hour, so 1:02:30. Level and map label show only for a slot whose level is above 0.
     */
    public void drawSaveSlots(int x, int y, boolean selected) {
        drawFrame(x, y);
        if (side == 0 && selected) {
            if (state != 8 && state != 64) {
                drawBox(x + 88 - 55, y + 26, 50, 20, 9450752);
            } else {
                drawBox(x + 88 + 5, y + 26, 50, 20, 9450752);
            }
        } else if (side == 1) {
            drawBox(x + 88 - 25, y + 26, 50, 20, 9450752);
        }
        if (side == 0) {
            spriteRenderer.drawSprite(spriteFrames[20][18], x + 88 - 30, y + 30, 2, 1, 0, 16765702, true);
            spriteRenderer.drawSprite(spriteFrames[20][19], x + 88 + 30, y + 30, 2, 1, 0, 16765702, true);
        } else if (side == 1) {
            spriteRenderer.drawSprite(spriteFrames[20][19], x + 88, y + 30, 2, 1, 0, 16765702, true);
        }
        for (int i = 0; i < 3; ++i) {
            if (i == selectedSlot && selected) {
                drawPanelFrame(x + 13, y + 51 + 32 * i, 150, 27, 16776306);
            } else {
                drawBox(x + 13, y + 51 + 32 * i, 150, 27, 15769418);
            }
            // Slot labels are 14-pixel rows of uiImages[20], one per slot index.
            drawClippedImage(uiImages[20], x + 28, y + 57 + i * 32, 40, 14, 0, 14 * i);
            drawClippedImage(uiImages[22], x + 100, y + 61 + i * 32, 4, 9, 0, 0);
            drawClippedImage(uiImages[22], x + 125, y + 61 + i * 32, 4, 9, 0, 0);
            // play time is counted in frames at 25 per second
            drawNumberRight((int)(slotTimes[i] / 25L % 60L), x + 147, y + 60 + i * 32, 1, uiImages[16]);
            drawNumberRight((int)(slotTimes[i] / 1500L % 60L), x + 122, y + 60 + i * 32, 1, uiImages[16]);
            drawNumberRight((int)(slotTimes[i] / 90000L), x + 97, y + 60 + i * 32, 1, uiImages[16]);
        }
        drawBox(x + 5, y + 204 - 57, 166, 40, 15769418);
        // An unused or unread slot has level -1, so its details are left blank.
        if (slotLevels[selectedSlot] > 0) {
            drawLevel(slotLevels[selectedSlot], x + 88 - 20, y + 204 - 52);
            spriteRenderer.drawSprite(spriteFrames[19][slotMapNames[selectedSlot]], x + 88, y + 204 - 35, 2, 0, 0, 0xFFFFFF, true);
        }
        if (side == 0) {
            drawMenuTabs(x + 2, y + 2, !selected);
        } else {
            fillColoredRect(9117184, x + 3, y + 3, 170, 18, 0);
            spriteRenderer.drawSprite(spriteFrames[20][27], x + 88, y + 6, 2, 1, 0, 16765702, true);
        }
    }

    /**
     * Draws one 18-pixel row per itemCounts entry, centered in 166 pixels, so three rows start
     * (166 - 54)/2 = 56 pixels below y + 22. The row at scrollPos is highlighted, brighter and
     * with an arrow when selected.
     */
    public void drawSlotList(int x, int y, boolean selected) {
        drawFrame(x, y);
        for (int i = 0; i < GameScreen.itemCounts.length; ++i) {
            if (i == scrollPos) {
                fillColoredRect(selected ? 16776306 : 9450752, x + 10, y + 22 + (166 - 18 * GameScreen.itemCounts.length) / 2 + 18 * i + 1, 156, 16, 0);
                if (selected) {
                    drawClippedImage(uiImages[12], x + 12 - midlet.frameCounter / 3 % 2, y + 22 + (166 - 18 * GameScreen.itemCounts.length) / 2 + 18 * i + 3, 9, 11, 0, 0);
                }
            }
            spriteRenderer.drawSprite(spriteFrames[21][i], x + 88,
                y + 22 + (166 - 18 * GameScreen.itemCounts.length) / 2 + 18 * i + 1 + 2, 2, -1, 0,
                selected && i == scrollPos ? 0 :
                0xFFFFFF, true);
        }
        drawMenuTabs(x + 2, y + 2, !selected);
    }

    public void drawBlackout() {
        fillColoredRect(0, 0, 0, 360, 360, 0);
    }

    /**
     * blackScreen takes priority. Otherwise side 0 in state 6 flashes red on even blinkTick and
     * draws nothing on odd ticks; every other case draws black.
     */
    public void drawFlash() {
        if (midlet.blackScreen) {
            fillColoredRect(0, 0, 0, 360, 360, 0);
        } else if (side == 0 && state == 6) {
            if (blinkTick % 2 == 0) {
                fillColoredRect(0xFF0000, 0, 0, 360, 360, 0);
            }
        } else {
            fillColoredRect(0, 0, 0, 360, 360, 0);
        }
    }

    /**
     * In the sheet, cell d-1 holds digit d for 1 to 9 and cell 9 holds zero. Digits are drawn
     * right to left ending at x, each step moving numW + spacing left. Values below 10 first get a
     * zero cell two widths left, so 7 reads "07" and 0 reads "00".
     */
    public void drawNumberRight(int value, int x, int y, int spacing, Image img) {
        int numW = img.getWidth() / 10;
        int numH = img.getHeight();
        if (value / 10 == 0) {
            drawClippedImage(img, x - numW - numW, y, numW, numH, 9 * numW, 0);
        }
        if (value == 0) {
            drawClippedImage(img, x - numW, y, numW, numH, 9 * numW, 0);
        } else {
            int digits = 0;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= numW + spacing;
                if (digit != 0) {
                    drawClippedImage(img, x, y, numW, numH, (digit - 1) * numW, 0);
                } else {
                    drawClippedImage(img, x, y, numW, numH, 9 * numW, 0);
                }
                ++digits;
            }
        }
    }

    /**
     * Right-aligned like drawNumberRight but without padding. 0 draws one zero cell ending at x,
     * and the loop draws nothing for negatives.
     */
    public void drawNumber(int value, int x, int y, int spacing, Image img) {
        int numW = img.getWidth() / 10;
        int numH = img.getHeight();
        if (value == 0) {
            drawClippedImage(img, x - numW, y, numW, numH, 9 * numW, 0);
        } else {
            int digits = 0;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= numW + spacing;
                if (digit != 0) {
                    drawClippedImage(img, x, y, numW, numH, (digit - 1) * numW, 0);
                } else {
                    drawClippedImage(img, x, y, numW, numH, 9 * numW, 0);
                }
                ++digits;
            }
        }
    }

    /**
     * Starts the number at x by computing its right end from digitCount first. For 305 with numW 8
     * and spacing 0, 5 goes at x+16, 0 at x+8 and 3 at x. Spacing is multiplied by numW in that
     * start, so only spacing 0 lines up exactly with x. Negatives draw nothing.
     */
    public void drawNumberLeftAligned(int value, int x, int y, int spacing, Image img) {
        int numW = img.getWidth() / 10;
        int numH = img.getHeight();
        int digits = digitCount(value);
        if (value == 0) {
            drawClippedImage(img, x, y, numW, numH, 9 * numW, 0);
        } else {
            int offset = x + (digits + spacing) * numW;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                offset -= numW + spacing;
                if (digit != 0) {
                    drawClippedImage(img, offset, y, numW, numH, (digit - 1) * numW, 0);
                    continue;
                }
                drawClippedImage(img, offset, y, numW, numH, 9 * numW, 0);
            }
        }
    }

    /**
     * Zero and negative values count as one digit.
     */
    public int digitCount(int value) {
        int digits = 0;
        while (value > 0) {
            value /= 10;
            ++digits;
        }
        if (digits == 0) {
            ++digits;
        }
        return digits;
    }

    public void drawIntro() {
        fillColoredRect(0, 0, 0, 360, 360, 0);
        int blinkIndex = frameCount % SpriteRenderer.blinkColors.length;
        // The last line drawn is frameCount/12, capped at the final line once all are revealed.
        for (int i = 0; i <= (frameCount < spriteFrames[17].length * 12 ? frameCount / 12 :
            spriteFrames[17].length - 1); ++i) {
            spriteRenderer.drawSprite(spriteFrames[17][i], 180,
                (360 - spriteFrames[17].length * SpriteRenderer.LINE_HEIGHT) / 2 + 2 + i * SpriteRenderer.LINE_HEIGHT, 2, -1, 0, i ==
                frameCount / 12 && frameCount < spriteFrames[17].length * 12 ?
                SpriteRenderer.blinkColors[blinkIndex] : 0xFFFFFF, true);
        }
        ++frameCount;
    }

    /**
     * When the current command has resourceId 0 or more, that image from digitImages is centered
     * at y 16, and the page's lines are centered in the 344 pixels below it. Otherwise the lines
     * are centered on the whole screen.
     */
    public void drawLevelIntro() {
        fillColoredRect(0, 0, 0, 360, 360, 0);
        if (midlet.missionManager.commands[GameScreen.groupStart].resourceId >= 0) {
            drawClippedImage(digitImages[midlet.missionManager.commands[GameScreen.groupStart].resourceId],
                (360 - digitImages[midlet.missionManager.commands[GameScreen.groupStart].resourceId].getWidth()) / 2,
                16, digitImages[midlet.missionManager.commands[GameScreen.groupStart].resourceId].getWidth(),
                digitImages[midlet.missionManager.commands[GameScreen.groupStart].resourceId].getHeight(), 0, 0);
            int lineCount = midlet.missionManager.animState.pageLines[midlet.missionManager.animState.currentPage].length;
            int i = 0;
            while (i < lineCount) {
                spriteRenderer.drawSprite(midlet.missionManager.animState.pageLines[midlet.missionManager.animState.currentPage][i],
                    180, 16 + digitImages[midlet.missionManager.commands[GameScreen.groupStart].resourceId].getHeight() +
                    (344 - digitImages[midlet.missionManager.commands[GameScreen.groupStart].resourceId].getHeight() - lineCount * SpriteRenderer.LINE_HEIGHT) / 2 + i * SpriteRenderer.LINE_HEIGHT, 2, -1, 0, 0xFFFFFF, true);
                ++i;
            }
        } else {
            int lineCount = midlet.missionManager.animState.pageLines[midlet.missionManager.animState.currentPage].length;
            int i = 0;
            while (i < lineCount) {
                spriteRenderer.drawSprite(midlet.missionManager.animState.pageLines[midlet.missionManager.animState.currentPage][i],
                    180, (360 - lineCount * SpriteRenderer.LINE_HEIGHT) / 2 + i * SpriteRenderer.LINE_HEIGHT, 2, -1, 0, 0xFFFFFF, true);
                ++i;
            }
        }
    }

    /**
     * Black bars slide in from top and bottom as borderStep goes from 0 to 10, each bar
     * rotationStep tall. A 45-pixel tile strip runs along each inner edge, the bottom one drawn
     * with transform 3. With rotationStep 60 and borderStep 5, the top bar spans y -45..15 and the
     * bottom bar starts at 345. Four 120-pixel tiles cover the 360-pixel width.
     */
    public void drawScrollingHeader() {
        fillColoredRect(0, 0, -midlet.missionManager.rotationStep +
            midlet.missionManager.rotationStep *
            midlet.missionManager.borderStep / 10 - 15, 360, midlet.missionManager.rotationStep, 0);
        fillColoredRect(0, 0, 360 - midlet.missionManager.rotationStep *
            midlet.missionManager.borderStep / 10 + 15, 360, midlet.missionManager.rotationStep, 0);
        int tileCount = 4;
        int col = 0;
        while (col < tileCount) {
            drawClippedImage(uiImages[24], col * 120,
                midlet.missionManager.rotationStep - midlet.missionManager.rotationStep +
                midlet.missionManager.rotationStep *
                midlet.missionManager.borderStep / 10 - 15, 120, 45, 0, 0);
            graphics.setClip(0, 0, 360, 360);
            graphics.drawRegion(uiImages[24], 0, 0, 120, 45, 3,
                col * 120, 315 - midlet.missionManager.rotationStep * midlet.missionManager.borderStep / 10 + 15, 0);
            ++col;
        }
    }

    /**
     * Shows labels 2 and 3 of group 20, with GameScreen.dialogStep raised.
     */
    public void drawTwoTabs(int x, int y) {
        drawFrame(x, y);
        for (int i = 0; i < 2; ++i) {
            if (GameScreen.dialogStep == i) {
                drawPanelFrame(x + 14, y + 65 + i * 38, 148, 28, 16776306);
            } else {
                drawBox(x + 14, y + 65 + i * 38, 148, 28, 15769418);
            }
            spriteRenderer.drawSprite(spriteFrames[20][i + 2], x + 88, y + 65 + 8 + i * 38, 2, 1, 0, 0xFFFFFF, true);
        }
    }

    /**
     * Same as drawTwoTabs, with four labels 2 to 5 and rows starting higher.
     */
    public void drawFourTabs(int x, int y) {
        drawFrame(x, y);
        for (int i = 0; i < 4; ++i) {
            if (GameScreen.dialogStep == i) {
                drawPanelFrame(x + 14, y + 30 + i * 38, 148, 28, 16776306);
            } else {
                drawBox(x + 14, y + 30 + i * 38, 148, 28, 15769418);
            }
            spriteRenderer.drawSprite(spriteFrames[20][i + 2], x + 88, y + 30 + 8 + i * 38,
                2, 1, 0, 0xFFFFFF,true);
        }
    }

    /**
     * Side 0 draws the speaker at the left edge and side 1 at the right edge, mirrored. The frame
     * comes from pageInfo column 2 of the current page, and only portraitHeight affects placement.
     */
    public void drawSpeakerPortrait(short portraitSide, int portraitWidth, int portraitHeight) {
        switch (portraitSide) {
            case 0: {
                GameEngine.sceneData.drawFrame(0, 360 - portraitHeight,
                    midlet.missionManager.animState.pendingSprite,
                    midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][2], 0, false);
                break;
            }
            case 1: {
                GameEngine.sceneData.drawFrame(360, 360 - portraitHeight,
                    midlet.missionManager.animState.pendingSprite,
                    midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][2], 0, true);
                break;
            }
        }
    }

    /**
     * pageInfo column 1 is the name label, where 0 means no name. With a portrait, a name on the
     * left-portrait side moves 110 pixels right to clear it.
     */
    public void drawSpeakerName(short portraitSide, int x, int y) {
        if (midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][1] == 0) {
            return;
        }
        if (midlet.missionManager.animState.pendingSprite != -1) {
            spriteRenderer.drawSprite(spriteFrames[7][midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][1]],
                x + (portraitSide == 0 ? 110 : 0), y, 0, 1, 0, 16757760, true);
        } else {
            spriteRenderer.drawSprite(spriteFrames[7][midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][1]],
                x, y, 0, 1, 0, 0, true);
        }
    }

    /**
     * Text slot 0 starts at y 322, or at 314 when there is no name so it takes the name's space.
     * With a left portrait it moves 110 pixels right.
     */
    public void drawDialogueText() {
        int yShift = 0;
        if (midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][1] == 0) {
            yShift = 8;
        }
        if (midlet.missionManager.animState.pendingSprite != -1) {
            spriteRenderer.drawTextLines(textPages[0], textLineCounts[0], textScrolls[0],
                8 + (midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][3] ==
                0 ? 110 : 0), 322 - yShift, 0, -1, 0, 0, true);
        } else {
            spriteRenderer.drawTextLines(textPages[0], textLineCounts[0], textScrolls[0],
                8, 322 - yShift, 0, -1, 0, 0, true);
        }
    }

    /**
     * Order matters: the box first, then the portrait over it, then name and text, then the
     * wobbling arrow at the bottom center.
     */
    public void drawDialogueBox() {
        drawPanelFrame(0, 296, 360, 64, 15248741);
        if (midlet.missionManager.animState.pendingSprite != -1) {
            drawSpeakerPortrait(midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][3], 110, 130);
        }
        drawSpeakerName(midlet.missionManager.animState.pageInfo[midlet.missionManager.animState.currentPage][3], 8, 306);
        drawDialogueText();
        drawAnimatedIcon(uiImages[12], 2, 175, 353, 0, 16);
    }

    /**
     * The row count comes from the current event's targets, and drawTextPage reads text slot n for
     * row n, so the slots must be filled per target.
     */
    public void drawItemPanel(int x, int y, int w, int h) {
        drawPanelFrame(x, y, w, h, 9450752);
        drawBox(x + 10, y + 8, w - 20, 104, 15769418);
        drawTextPage(x + 11, y + 11, midlet.missionManager.events[GameScreen.currentEvent].targets.length, scrollPos, scrollOffset);
    }

    /**
     * Renders the scene into the separate Graphics g, translated so view 396 is centered plus pan
     * and offset, then undoes that translation. It then draws primary and secondary markers and
     * the animated cursor in the same coordinates, and finally draws bg centered on screen. Each
     * marker pair in the Vectors is two Integers, x then y. Arrows appear on the sides where the
     * limits lie beyond ox and oy.
     */
    public void drawMapView(int x, int y, Image bg, Graphics g, int w, int h, int ox, int oy, int lowX, int highX, int lowY, int highY, int panX, int panY, int cursorX, int cursorY, Vector primaryDots, Vector secondaryDots) {
        drawFrame(x, y);
        drawPanelFrame(x + 14, y + 10, 148, 28, 16776306);
        spriteRenderer.drawSprite(spriteFrames[20][33], x + 88, y + 10 + 8, 2, 1, 0, 16041772, true);
        int bx = x + (176 - w) / 2;
        int by = y + 35 + (169 - h) / 2;
        g.setClip(0, 0, w, h);
        g.setColor(15248741);
        g.fillRect(0, 0, w, h);
        GameEngine.sceneData.clearView(0);
        GameEngine.sceneData.setView(396, 0, 0);
        g.translate(w / 2 + panX + ox, h / 2 + panY + oy);
        g.setClip(-720, -360, 1440, 720);
        GameEngine.sceneData.render(g, 396);
        // Undoing the translation lets the marker and cursor positions below be given in plain
        // image coordinates.
        g.translate(-(w / 2 + panX + ox), -(h / 2 + panY + oy));
        for (int i = 0; i < primaryDots.size(); i += 2) {
            // Unboxing needs every element of both Vectors to be an Integer, and each Vector needs
            // an even size.
            int dotX = (Integer)primaryDots.elementAt(i);
            int dotY = (Integer)primaryDots.elementAt(i + 1);
            g.setClip(w / 2 + panX + ox + dotX - 3, h / 2 + panY + oy + dotY - 7, 6, 14);
            g.drawImage(uiImages[21],
                w / 2 + panX + ox + dotX - 3, h / 2 + panY + oy + dotY - 7, 0);
        }
        for (int i = 0; i < secondaryDots.size(); i += 2) {
            int dotX = (Integer)secondaryDots.elementAt(i);
            int dotY = (Integer)secondaryDots.elementAt(i + 1);
            g.setClip(w / 2 + panX + ox + dotX - 3, h / 2 + panY + oy + dotY - 7, 6, 14);
            // Secondary markers shift the image 6 pixels left inside the same 6-pixel clip, which
            // shows the sheet's second cell.
            g.drawImage(uiImages[21],
                w / 2 + panX + ox + dotX - 3 - 6, h / 2 + panY + oy + dotY - 7, 0);
        }
        g.setClip(w / 2 + cursorX - 16 + ox, h / 2 + cursorY - 20 + oy, 33, 33);
        // The cursor sheet has five 33-pixel frames, advancing one frame every 4 frames.
        g.drawImage(uiImages[6],
            w / 2 + cursorX - 16 + ox - midlet.frameCounter / 4 % 5 * 33, h / 2 + cursorY - 20 + oy, 0);
        graphics.setClip(0, 0, 360, 360);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
        graphics.drawImage(bg, w / 2 + bx, h / 2 + by, 3);
        if (highX > ox) {
            drawAnimatedIcon(uiImages[13], 1, x + 4, y + 105, 168, 4);
        }
        if (lowX < ox) {
            drawAnimatedIcon(uiImages[13], 1, x + 4, y + 105, 168, 8);
        }
        if (highY > oy) {
            drawAnimatedIcon(uiImages[13], 3, x + 88 - 10, y + 40, 150, 16);
        }
        if (lowY < oy) {
            drawAnimatedIcon(uiImages[13], 3, x + 88 - 10, y + 40, 150, 32);
        }
    }

    public void drawMapOverlay() {
        overlayAnimFrame = GameEngine.sceneData.drawFrame(0, 0, 397, 0, overlayAnimFrame, false);
    }

    /**
     * Places two clouds across the camera view on the first call: cloud 0 in the band 192..256
     * below the camera top and cloud 1 in 256..320. Each call draws them and moves them 1 pixel
     * left. Once a cloud is fully past the left edge it returns at the right edge or 180 pixels
     * beyond, at a new height in its band.
     */
    public void updateClouds() {
        if (cloudPositions == null) {
            cloudPositions = new int[2][2];
            for (int i = 0; i < cloudPositions.length; ++i) {
                cloudPositions[i][0] = GameScreenCanvas.randomInt(Hero.cameraX, Hero.cameraX + 360);
                cloudPositions[i][1] = GameScreenCanvas.randomInt(
                    Hero.cameraY + 192 + (i % 2 == 0 ? 0 : 64),
                    Hero.cameraY + 192 + (i % 2 == 0 ? 0 : 64) + 64);
            }
        }
        for (int i = 0; i < cloudPositions.length; ++i) {
            drawClippedImage(uiImages[7], cloudPositions[i][0] - Hero.cameraX,
                cloudPositions[i][1] - Hero.cameraY, 154, 49, 0, 0);
            int[] position = cloudPositions[i];
            position[0] = position[0] - 1;
            // The cloud stays until x drops below cameraX - 154, its width, which means its right
            // edge has left the screen.
            if (cloudPositions[i][0] >= Hero.cameraX - 154) continue;
            // A coin flip between the right screen edge and 180 pixels beyond it staggers the
            // clouds' return.
            if (GameScreenCanvas.randomInt(0, 1) % 2 == 0) {
                cloudPositions[i][0] = Hero.cameraX + 540;
            } else {
                cloudPositions[i][0] = Hero.cameraX + 360;
            }
            cloudPositions[i][1] = GameScreenCanvas.randomInt(
                Hero.cameraY + 192 + (i % 2 == 0 ? 0 : 64),
                Hero.cameraY + 192 + (i % 2 == 0 ? 0 : 64) + 64);
        }
    }

    /**
     * Fifteen motes start in the square 120..600 right of and below the camera. Even motes drift 1
     * to 4 pixels up and left per call, odd ones 1 to 6, and each uses frame (frameCounter/8 + i)
     * % 6 so they animate out of step. A mote fully past the left or top edge respawns, and motes
     * come back in from the right or bottom.
     */
    public void updateDust() {
        if (dustPositions == null) {
            dustPositions = new int[15][2];
            for (int i = 0; i < dustPositions.length; ++i) {
                dustPositions[i][0] = GameScreenCanvas.randomInt(
                    Hero.cameraX + 120,
                    Hero.cameraX + 600);
                dustPositions[i][1] = GameScreenCanvas.randomInt(
                    Hero.cameraY + 120,
                    Hero.cameraY + 600);
            }
        }
        for (int i = 0; i < dustPositions.length; ++i) {
            drawClippedImage(uiImages[9], dustPositions[i][0] - Hero.cameraX,
                dustPositions[i][1] - Hero.cameraY, 17, 17,
                (midlet.frameCounter / 8 + i) % 6 * 17, 0);
            if (i % 2 == 0) {
                int[] position = dustPositions[i];
                position[0] = position[0] - GameScreenCanvas.randomInt(1, 4);
                position = dustPositions[i];
                position[1] = position[1] - GameScreenCanvas.randomInt(1, 4);
            } else {
                int[] position = dustPositions[i];
                position[0] = position[0] - GameScreenCanvas.randomInt(1, 6);
                position = dustPositions[i];
                position[1] = position[1] - GameScreenCanvas.randomInt(1, 6);
            }
            // A mote is kept while it still overlaps the screen, 17 pixels being its size; only
            // motes gone off the left or top are moved.
            if (dustPositions[i][0] - Hero.cameraX + 17 >= 0 && dustPositions[i][1] - Hero.cameraY + 17 >= 0) continue;
            dustPositions[i][0] = GameScreenCanvas.randomInt(
                Hero.cameraX + 120,
                Hero.cameraX + 600);
            // A mote respawned right of the screen gets any height on screen; otherwise it is
            // placed below the screen.
            if (dustPositions[i][0] > Hero.cameraX + 360) {
                dustPositions[i][1] = GameScreenCanvas.randomInt(
                    Hero.cameraY + 120,
                    Hero.cameraY + 360);
                continue;
            }
            dustPositions[i][1] = GameScreenCanvas.randomInt(
                Hero.cameraY + 360,
                Hero.cameraY + 600);
        }
    }

    /**
     * Fills the slot summaries from records 1 to 3 of "RMS". On first run the store is empty, so
     * three one-byte records of -1 are added, which lets saveSlot later overwrite each id with
     * setRecord. A record longer than one byte is a save holding the level, play time and map
     * label id. On any exception the trace is printed and unread slots stay -1.
     */
    public void loadRecords() {
        for (int i = 0; i < slotLevels.length; ++i) {
            slotLevels[i] = -1;
        }
        ByteArrayInputStream inStream = null;
        DataInputStream dataInStream = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("RMS", true);
            if (recordStore.getNumRecords() == 0) {
                for (int i = 0; i < 3; ++i) {
                    byte[] buf = new byte[1];
                    buf[0] = -1;
                    recordStore.addRecord(buf, 0, buf.length);
                }
                recordStore.closeRecordStore();
                recordStore = null;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            for (int i = 0; i < 3; ++i) {
                byte[] buf = recordStore.getRecord(i + 1);
                // The first byte is the slot level, -1 for an unused record.
                slotLevels[i] = buf[0];
                if (buf.length != 1) {
                    inStream = new ByteArrayInputStream(buf);
                    dataInStream = new DataInputStream(inStream);
                    // Skips the level byte already taken from buf[0].
                    dataInStream.skipBytes(1);
                    slotTimes[i] = dataInStream.readLong();
                    slotMapNames[i] = dataInStream.readShort();
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        dataInStream = null;
        inStream = null;
    }

    /**
     * Writes the whole game into record targetSlot+1 in one fixed field order, which loadSlot
     * reads back in the same order, so any field added here must be added there at the same
     * position. Table-driven lengths (flags, partyOrder, skills, sockets, actor arrays) are
     * written without counts, so changing those tables makes older saves unreadable.
     */
    public void saveSlot(int targetSlot) {
        byte[] data = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            slotLevels[targetSlot] = units[selectedUnit].level;
            slotTimes[targetSlot] = playTime;
            slotMapNames[targetSlot] = GameScreen.gameState.currentMap.nameId;
            int i;
            // Level, time and map label id come first because loadRecords reads exactly these
            // three from every record.
            dos.writeByte(slotLevels[targetSlot]);
            dos.writeLong(slotTimes[targetSlot]);
            dos.writeShort(slotMapNames[targetSlot]);
            dos.writeShort(selectedUnit);
            dos.writeShort(units[selectedUnit].tileX);
            dos.writeShort(units[selectedUnit].tileY);
            dos.writeByte(units[selectedUnit].facing);
            dos.writeInt(Hero.gold);
            dos.writeShort(GameScreen.gameState.currentMap.mapId);
            // One boolean per flag with no count stored; loadSlot reads GameConstants.flags.length
            // values back.
            for (i = 0; i < GameConstants.flags.length; ++i) {
                dos.writeBoolean(GameConstants.flags[i]);
            }
            dos.writeByte(partySize);
            dos.writeByte(reserves);
            for (i = 0; i < partyOrder.length; ++i) {
                dos.writeShort(partyOrder[i]);
            }
            for (i = 0; i < units.length; ++i) {
                dos.writeShort(units[i].faceIndex);
                dos.writeShort(units[i].resourceId);
                dos.writeShort(units[i].animId);
                dos.writeShort(units[i].spriteKind);
                dos.writeByte(units[i].level);
                for (int j = 0; j < units[i].skillEntries.length; ++j) {
                    for (int k = 0; k < units[i].skillEntries[j].length; ++k) {
                        dos.writeShort(units[i].skillEntries[j][k]);
                    }
                }
                dos.writeByte(units[i].skillCount);
                dos.writeShort(units[i].weaponId);
                dos.writeShort(units[i].weapon.hpBonus);
                dos.writeShort(units[i].weapon.mpBonus);
                dos.writeShort(units[i].weapon.attackBonus);
                dos.writeShort(units[i].weapon.defenseBonus);
                dos.writeShort(units[i].weapon.magicBonus);
                dos.writeShort(units[i].weapon.resistBonus);
                dos.writeShort(units[i].weapon.speedBonus);
                dos.writeShort(units[i].weapon.luckBonus);
                dos.writeByte(units[i].weapon.effectId);
                dos.writeByte(units[i].weapon.effectPower);
                dos.writeByte(units[i].weapon.socketsUsed);
                // Socket ids (-1 for empty) are written only when the item has a socket array.
                // loadSlot reads them only when init gives the same id a socket array, so the
                // socket layout must follow from the id alone.
                if (units[i].weapon.sockets != null) {
                    for (int j = 0; j < units[i].weapon.sockets.length; ++j) {
                        if (units[i].weapon.sockets[j] != null) {
                            dos.writeShort(units[i].weapon.sockets[j].id);
                            continue;
                        }
                        dos.writeShort(-1);
                    }
                }
                dos.writeShort(units[i].armorId);
                dos.writeShort(units[i].armor.hpBonus);
                dos.writeShort(units[i].armor.mpBonus);
                dos.writeShort(units[i].armor.attackBonus);
                dos.writeShort(units[i].armor.defenseBonus);
                dos.writeShort(units[i].armor.magicBonus);
                dos.writeShort(units[i].armor.resistBonus);
                dos.writeShort(units[i].armor.speedBonus);
                dos.writeShort(units[i].armor.luckBonus);
                dos.writeByte(units[i].armor.effectId);
                dos.writeByte(units[i].armor.effectPower);
                dos.writeByte(units[i].armor.socketsUsed);
                if (units[i].armor.sockets != null) {
                    for (int j = 0; j < units[i].armor.sockets.length; ++j) {
                        if (units[i].armor.sockets[j] != null) {
                            dos.writeShort(units[i].armor.sockets[j].id);
                            continue;
                        }
                        dos.writeShort(-1);
                    }
                }
                dos.writeShort(units[i].accessoryId);
                dos.writeShort(units[i].accessory.hpBonus);
                dos.writeShort(units[i].accessory.mpBonus);
                dos.writeShort(units[i].accessory.attackBonus);
                dos.writeShort(units[i].accessory.defenseBonus);
                dos.writeShort(units[i].accessory.magicBonus);
                dos.writeShort(units[i].accessory.resistBonus);
                dos.writeShort(units[i].accessory.speedBonus);
                dos.writeShort(units[i].accessory.luckBonus);
                dos.writeByte(units[i].accessory.effectId);
                dos.writeByte(units[i].accessory.effectPower);
                dos.writeByte(units[i].accessory.socketsUsed);
                if (units[i].accessory.sockets != null) {
                    for (int j = 0; j < units[i].accessory.sockets.length; ++j) {
                        if (units[i].accessory.sockets[j] != null) {
                            dos.writeShort(units[i].accessory.sockets[j].id);
                            continue;
                        }
                        dos.writeShort(-1);
                    }
                }
                dos.writeShort(units[i].charmId);
                dos.writeShort(units[i].charm.hpBonus);
                dos.writeShort(units[i].charm.mpBonus);
                dos.writeShort(units[i].charm.attackBonus);
                dos.writeShort(units[i].charm.defenseBonus);
                dos.writeShort(units[i].charm.magicBonus);
                dos.writeShort(units[i].charm.resistBonus);
                dos.writeShort(units[i].charm.speedBonus);
                dos.writeShort(units[i].charm.luckBonus);
                dos.writeByte(units[i].charm.effectId);
                dos.writeByte(units[i].charm.effectPower);
                dos.writeByte(units[i].charm.socketsUsed);
                if (units[i].charm.sockets != null) {
                    for (int j = 0; j < units[i].charm.sockets.length; ++j) {
                        if (units[i].charm.sockets[j] != null) {
                            dos.writeShort(units[i].charm.sockets[j].id);
                            continue;
                        }
                        dos.writeShort(-1);
                    }
                }
                dos.writeByte(units[i].weaponType);
                dos.writeByte(units[i].armorType);
                dos.writeByte(units[i].accessoryType);
                dos.writeByte(units[i].charmType);
                dos.writeShort(units[i].baseWeaponId);
                dos.writeShort(units[i].baseArmorId);
                dos.writeShort(units[i].baseAccessoryId);
                dos.writeShort(units[i].baseCharmId);
                dos.writeInt(units[i].hp);
                dos.writeShort(units[i].mp);
                dos.writeInt(units[i].maxHp);
                dos.writeShort(units[i].maxMp);
                dos.writeByte(units[i].charmEffect);
                dos.writeByte(units[i].charmPower);
                dos.writeShort(units[i].attack);
                dos.writeShort(units[i].defense);
                dos.writeShort(units[i].magic);
                dos.writeShort(units[i].resist);
                dos.writeShort(units[i].speed);
                dos.writeShort(units[i].luck);
                dos.writeInt(units[i].exp);
                dos.writeInt(units[i].nextExp);
                dos.writeBoolean(units[i].visible);
                dos.writeBoolean(units[i].inParty);
                dos.writeByte(units[i].kind);
                // levelTier is static but written once per unit. loadSlot reads it back per unit,
                // so the last value read wins.
                dos.writeByte(Hero.levelTier);
            }
            // The inventory is written as a count, then for each item its id, the bonus block for
            // equipment types 0 to 7 only, and the stack count.
            short itemCount = (short)inventory.size();
            dos.writeShort(itemCount);
            for (i = 0; i < itemCount; ++i) {
                Item item = (Item)inventory.elementAt(i);
                dos.writeShort(item.id);
                switch (item.type) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        dos.writeShort(item.hpBonus);
                        dos.writeShort(item.mpBonus);
                        dos.writeShort(item.attackBonus);
                        dos.writeShort(item.defenseBonus);
                        dos.writeShort(item.magicBonus);
                        dos.writeShort(item.resistBonus);
                        dos.writeShort(item.speedBonus);
                        dos.writeShort(item.luckBonus);
                        dos.writeByte(item.effectId);
                        dos.writeByte(item.effectPower);
                        dos.writeByte(item.socketsUsed);
                        if (item.sockets != null) {
                            for (int j = 0; j < item.sockets.length; ++j) {
                                if (item.sockets[j] != null) {
                                    dos.writeShort(item.sockets[j].id);
                                    continue;
                                }
                                dos.writeShort(-1);
                            }
                        }
                    }
                }
                dos.writeByte(item.count);
            }
            for (i = 0; i < Actor.actorVisible.length; ++i) {
                dos.writeBoolean(Actor.actorVisible[i]);
            }
            for (i = 0; i < Actor.actorAlive.length; ++i) {
                dos.writeBoolean(Actor.actorAlive[i]);
            }
            for (i = 0; i < Actor.actionLists.length; ++i) {
                for (int k = 0; k < Actor.actionLists[i].length; ++k) {
                    dos.writeShort(Actor.actionLists[i][k]);
                }
            }
            dos.writeShort(midlet.missionManager.activeEvents.size());
            for (i = 0; i < midlet.missionManager.activeEvents.size(); ++i) {
                dos.writeInt((Integer)midlet.missionManager.activeEvents.elementAt(i));
            }
            for (i = 0; i < midlet.missionManager.events.length; ++i) {
                dos.writeByte(midlet.missionManager.events[i].active);
            }
            for (i = 0; i < GameScreen.dirtyFlags.length; ++i) {
                dos.writeInt(GameScreen.dirtyFlags[i]);
            }
            // The slot for index i is saved only when its bit is set, in word i/31 with mask
            // 0x40000000 >>> (i % 31), since >>> binds tighter than &. Index 33 tests word 1 with
            // mask 0x10000000. Bit 31 is never used, so the > 0 test is never fooled by a negative
            // word.
            for (i = 0; i < GameScreen.slots.length; ++i) {
                // 31 map flags are packed into each int of the visited bitmask
                int flagWord = i / 31;
                int flagBit = i % 31;
                if ((GameScreen.dirtyFlags[flagWord] & 0x40000000 >>> flagBit) > 0) {
                    dos.writeInt(GameScreen.slots[i].state);
                    dos.writeInt(GameScreen.slots[i].entries.length);
                    for (int j = 0; j < GameScreen.slots[i].entries.length; ++j) {
                        for (int k = 0; k < GameScreen.slots[i].entries[j].length; ++k) {
                            dos.writeShort(GameScreen.slots[i].entries[j][k]);
                        }
                    }
                }
            }
            // Actor pixel positions come last because loadSlot can apply them only after
            // startMission has built the map.
            for (i = 0; i < GameScreen.gameState.currentMap.actors.length; ++i) {
                dos.writeShort(GameScreen.gameState.currentMap.actors[i].x);
                dos.writeShort(GameScreen.gameState.currentMap.actors[i].y);
            }
            // DataOutputStream writes straight through to the byte stream, so the array is
            // complete before close.
            data = bos.toByteArray();
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Record targetSlot+1 must already exist, which loadRecords ensures. Failures here return
        // without any notice.
        try {
            RecordStore rs = RecordStore.openRecordStore("RMS", true);
            rs.setRecord(targetSlot + 1, data, 0, data.length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception ex) {
            return;
        }
        data = null;
    }

    /**
     * Reads record targetSlot+1 and rebuilds all state in saveSlot's order. It returns false when
     * the store is missing or empty, the record cannot be read, or parsing throws. Every unit is
     * replaced by a new Hero before parsing, so a failed parse leaves fresh units behind.
     */
    public boolean loadSlot(int targetSlot) {
        ByteArrayInputStream inStream = null;
        DataInputStream dataInStream = null;
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            try {
                recordStore = RecordStore.openRecordStore("RMS", false);
                if (recordStore.getNumRecords() == 0) {
                    return false;
                }
                data = recordStore.getRecord(targetSlot + 1);
            } catch (RecordStoreException ex) {
                return false;
            }
        } finally {
            // The store is closed here whether reading succeeded or returned false.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
            }
        }
        inStream = new ByteArrayInputStream(data);
        dataInStream = new DataInputStream(inStream);
        for (int i = 0; i < units.length; ++i) {
            units[i] = new Hero();
        }
        try {
            int j;
            int i;
            // The slot level is skipped; each unit's level is read in its own block.
            dataInStream.readByte();
            playTime = dataInStream.readLong();
            short placeNameId = dataInStream.readShort();
            selectedUnit = dataInStream.readShort();
            units[selectedUnit].tileX = dataInStream.readShort();
            units[selectedUnit].tileY = dataInStream.readShort();
            units[selectedUnit].facing = dataInStream.readByte();
            Hero.gold = dataInStream.readInt();
            short mapId = dataInStream.readShort();
            for (i = 0; i < GameConstants.flags.length; ++i) {
                GameConstants.flags[i] = dataInStream.readBoolean();
            }
            partySize = dataInStream.readByte();
            reserves = dataInStream.readByte();
            for (i = 0; i < partyOrder.length; ++i) {
                partyOrder[i] = dataInStream.readShort();
            }
            for (i = 0; i < units.length; ++i) {
                // classIndex and nameIndex are not saved; both are set to the unit's array
                // position.
                units[i].classIndex = units[i].nameIndex = (short)i;
                units[i].faceIndex = dataInStream.readShort();
                units[i].resourceId = dataInStream.readShort();
                units[i].animId = dataInStream.readShort();
                units[i].spriteKind = dataInStream.readShort();
                units[i].level = dataInStream.readByte();
                // Sized from GameConstants.tableShorts[8] by 2, which must match the shape
                // saveSlot wrote.
                units[i].skillEntries = new short[GameConstants.tableShorts[8]][2];
                for (j = 0; j < units[i].skillEntries.length; ++j) {
                    for (int k = 0; k < units[i].skillEntries[j].length; ++k) {
                        units[i].skillEntries[j][k] = dataInStream.readShort();
                    }
                }
                units[i].skillCount = dataInStream.readByte();
                units[i].weaponId = dataInStream.readShort();
                units[i].weapon = new Item();
                // init supplies the type and socket array for the id, and the saved bonuses then
                // overwrite its defaults. Those saved bonuses already include socket additions, so
                // the sockets below are rebuilt by id without adding their bonuses again.
                units[i].weapon.init(units[i].weaponId);
                units[i].weapon.hpBonus = dataInStream.readShort();
                units[i].weapon.mpBonus = dataInStream.readShort();
                units[i].weapon.attackBonus = dataInStream.readShort();
                units[i].weapon.defenseBonus = dataInStream.readShort();
                units[i].weapon.magicBonus = dataInStream.readShort();
                units[i].weapon.resistBonus = dataInStream.readShort();
                units[i].weapon.speedBonus = dataInStream.readShort();
                units[i].weapon.luckBonus = dataInStream.readShort();
                units[i].weapon.effectId = dataInStream.readByte();
                units[i].weapon.effectPower = dataInStream.readByte();
                units[i].weapon.socketsUsed = dataInStream.readByte();
                if (units[i].weapon.sockets != null) {
                    for (j = 0; j < units[i].weapon.sockets.length; ++j) {
                        short subId = dataInStream.readShort();
                        if (subId < 0) continue;
                        units[i].weapon.sockets[j] = new Item();
                        units[i].weapon.sockets[j].id = subId;
                        units[i].weapon.sockets[j].init(units[i].weapon.sockets[j].id);
                    }
                }
                units[i].armorId = dataInStream.readShort();
                units[i].armor = new Item();
                units[i].armor.init(units[i].armorId);
                units[i].armor.hpBonus = dataInStream.readShort();
                units[i].armor.mpBonus = dataInStream.readShort();
                units[i].armor.attackBonus = dataInStream.readShort();
                units[i].armor.defenseBonus = dataInStream.readShort();
                units[i].armor.magicBonus = dataInStream.readShort();
                units[i].armor.resistBonus = dataInStream.readShort();
                units[i].armor.speedBonus = dataInStream.readShort();
                units[i].armor.luckBonus = dataInStream.readShort();
                units[i].armor.effectId = dataInStream.readByte();
                units[i].armor.effectPower = dataInStream.readByte();
                units[i].armor.socketsUsed = dataInStream.readByte();
                if (units[i].armor.sockets != null) {
                    for (j = 0; j < units[i].armor.sockets.length; ++j) {
                        short subId = dataInStream.readShort();
                        if (subId < 0) continue;
                        units[i].armor.sockets[j] = new Item();
                        units[i].armor.sockets[j].id = subId;
                        units[i].armor.sockets[j].init(units[i].armor.sockets[j].id);
                    }
                }
                units[i].accessoryId = dataInStream.readShort();
                units[i].accessory = new Item();
                units[i].accessory.init(units[i].accessoryId);
                units[i].accessory.hpBonus = dataInStream.readShort();
                units[i].accessory.mpBonus = dataInStream.readShort();
                units[i].accessory.attackBonus = dataInStream.readShort();
                units[i].accessory.defenseBonus = dataInStream.readShort();
                units[i].accessory.magicBonus = dataInStream.readShort();
                units[i].accessory.resistBonus = dataInStream.readShort();
                units[i].accessory.speedBonus = dataInStream.readShort();
                units[i].accessory.luckBonus = dataInStream.readShort();
                units[i].accessory.effectId = dataInStream.readByte();
                units[i].accessory.effectPower = dataInStream.readByte();
                units[i].accessory.socketsUsed = dataInStream.readByte();
                if (units[i].accessory.sockets != null) {
                    for (j = 0; j < units[i].accessory.sockets.length; ++j) {
                        short subId = dataInStream.readShort();
                        if (subId < 0) continue;
                        units[i].accessory.sockets[j] = new Item();
                        units[i].accessory.sockets[j].id = subId;
                        units[i].accessory.sockets[j].init(units[i].accessory.sockets[j].id);
                    }
                }
                units[i].charmId = dataInStream.readShort();
                units[i].charm = new Item();
                units[i].charm.init(units[i].charmId);
                units[i].charm.hpBonus = dataInStream.readShort();
                units[i].charm.mpBonus = dataInStream.readShort();
                units[i].charm.attackBonus = dataInStream.readShort();
                units[i].charm.defenseBonus = dataInStream.readShort();
                units[i].charm.magicBonus = dataInStream.readShort();
                units[i].charm.resistBonus = dataInStream.readShort();
                units[i].charm.speedBonus = dataInStream.readShort();
                units[i].charm.luckBonus = dataInStream.readShort();
                units[i].charm.effectId = dataInStream.readByte();
                units[i].charm.effectPower = dataInStream.readByte();
                units[i].charm.socketsUsed = dataInStream.readByte();
                if (units[i].charm.sockets != null) {
                    for (j = 0; j < units[i].charm.sockets.length; ++j) {
                        short subId = dataInStream.readShort();
                        if (subId < 0) continue;
                        units[i].charm.sockets[j] = new Item();
                        units[i].charm.sockets[j].id = subId;
                        units[i].charm.sockets[j].init(units[i].charm.sockets[j].id);
                    }
                }
                units[i].weaponType = dataInStream.readByte();
                units[i].armorType = dataInStream.readByte();
                units[i].accessoryType = dataInStream.readByte();
                units[i].charmType = dataInStream.readByte();
                units[i].baseWeaponId = dataInStream.readShort();
                units[i].baseArmorId = dataInStream.readShort();
                units[i].baseAccessoryId = dataInStream.readShort();
                units[i].baseCharmId = dataInStream.readShort();
                // The hp, mp and stat values read next are assigned after setEquipment, so the
                // saved numbers are the ones that remain.
                units[i].setEquipment(units[i].weapon, units[i].armor, units[i].accessory, units[i].charm);
                units[i].hp = dataInStream.readInt();
                units[i].mp = dataInStream.readShort();
                units[i].maxHp = dataInStream.readInt();
                units[i].maxMp = dataInStream.readShort();
                units[i].charmEffect = dataInStream.readByte();
                units[i].charmPower = dataInStream.readByte();
                units[i].attack = dataInStream.readShort();
                units[i].defense = dataInStream.readShort();
                units[i].magic = dataInStream.readShort();
                units[i].resist = dataInStream.readShort();
                units[i].speed = dataInStream.readShort();
                units[i].luck = dataInStream.readShort();
                units[i].exp = dataInStream.readInt();
                units[i].nextExp = dataInStream.readInt();
                units[i].visible = dataInStream.readBoolean();
                units[i].inParty = dataInStream.readBoolean();
                units[i].kind = dataInStream.readByte();
                Hero.levelTier = dataInStream.readByte();
            }
            // The inventory is cleared only here, after all units are parsed; an earlier failure
            // leaves the old inventory in place.
            inventory.removeAllElements();
            short itemCount = dataInStream.readShort();
            for (i = 0; i < itemCount; ++i) {
                Item newItem = new Item();
                newItem.id = dataInStream.readShort();
                newItem.init(newItem.id);
                // The type from init decides whether a bonus block follows, mirroring saveSlot's
                // switch.
                switch (newItem.type) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        newItem.hpBonus = dataInStream.readShort();
                        newItem.mpBonus = dataInStream.readShort();
                        newItem.attackBonus = dataInStream.readShort();
                        newItem.defenseBonus = dataInStream.readShort();
                        newItem.magicBonus = dataInStream.readShort();
                        newItem.resistBonus = dataInStream.readShort();
                        newItem.speedBonus = dataInStream.readShort();
                        newItem.luckBonus = dataInStream.readShort();
                        newItem.effectId = dataInStream.readByte();
                        newItem.effectPower = dataInStream.readByte();
                        newItem.socketsUsed = dataInStream.readByte();
                        if (newItem.sockets == null) break;
                        for (j = 0; j < newItem.sockets.length; ++j) {
                            short subId = dataInStream.readShort();
                            if (subId < 0) continue;
                            newItem.sockets[j] = new Item();
                            newItem.sockets[j].id = subId;
                            newItem.sockets[j].init(newItem.sockets[j].id);
                        }
                        break;
                    }
                }
                newItem.count = dataInStream.readByte();
                inventory.addElement(newItem);
                newItem = null;
            }
            for (i = 0; i < Actor.actorVisible.length; ++i) {
                Actor.actorVisible[i] = dataInStream.readBoolean();
            }
            for (i = 0; i < Actor.actorAlive.length; ++i) {
                Actor.actorAlive[i] = dataInStream.readBoolean();
            }
            for (i = 0; i < Actor.actionLists.length; ++i) {
                for (j = 0; j < Actor.actionLists[i].length; ++j) {
                    Actor.actionLists[i][j] = dataInStream.readShort();
                }
            }
            // Running flags, the active event list, hotspots and the selection are cleared first,
            // so activate starts from an empty set. The saved per-event active bytes are applied
            // after activation.
            for (i = 0; i < midlet.missionManager.events.length; ++i) {
                midlet.missionManager.events[i].running = 0;
            }
            midlet.missionManager.activeEvents.removeAllElements();
            midlet.missionManager.hotspots.removeAllElements();
            midlet.missionManager.selectedIndex = -1;
            short activeEventCount = dataInStream.readShort();
            for (i = 0; i < activeEventCount; ++i) {
                int eventId = dataInStream.readInt();
                midlet.missionManager.activate(eventId);
            }
            for (i = 0; i < midlet.missionManager.events.length; ++i) {
                midlet.missionManager.events[i].active = dataInStream.readByte();
            }
            for (i = 0; i < GameScreen.dirtyFlags.length; ++i) {
                GameScreen.dirtyFlags[i] = dataInStream.readInt();
            }
            // Every slot gets a new MissionSlot, but only those with their bit set read state and
            // entries, each entry being five shorts.
            for (i = 0; i < GameScreen.slots.length; ++i) {
                GameScreen.slots[i] = new MissionSlot();
                int flagWord = i / 31;
                int flagBit = i % 31;
                if ((GameScreen.dirtyFlags[flagWord] & 0x40000000 >>> flagBit) <= 0) continue;
                GameScreen.slots[i].state = dataInStream.readInt();
                int entryCount = dataInStream.readInt();
                GameScreen.slots[i].entries = new short[entryCount][5];
                for (j = 0; j < GameScreen.slots[i].entries.length; ++j) {
                    for (int k = 0; k < GameScreen.slots[i].entries[j].length; ++k) {
                        GameScreen.slots[i].entries[j][k] = dataInStream.readShort();
                    }
                }
            }
            // startMission puts the leader on the map's start tile, so the saved place is kept aside
            short tileX = units[selectedUnit].tileX, tileY = units[selectedUnit].tileY;
            byte facing = units[selectedUnit].facing;
            // Starts the saved map at placeNameId, then restores the leader's saved tile and
            // facing over the start position.
            midlet.missionManager.startMission(mapId, placeNameId);
            units[selectedUnit].placed = true;
            units[selectedUnit].setPosition(tileX, tileY, facing);
            // The tile is the pixel position divided by 16, so x 200 gives tile 12. The map must
            // have the same actor count it had when saved.
            for (i = 0; i < GameScreen.gameState.currentMap.actors.length; ++i) {
                GameScreen.gameState.currentMap.actors[i].x = dataInStream.readShort();
                GameScreen.gameState.currentMap.actors[i].y = dataInStream.readShort();
                GameScreen.gameState.currentMap.actors[i].tileX = (short)(GameScreen.gameState.currentMap.actors[i].x / 16);
                GameScreen.gameState.currentMap.actors[i].tileY = (short)(GameScreen.gameState.currentMap.actors[i].y / 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        dataInStream = null;
        inStream = null;
        return true;
    }

    /**
     * Stops only players in the STARTED state. An exception from any player ends the loop and
     * leaves later players as they were.
     */
    public void stopAllSounds() {
        try {
            for (int i = 0; i < players.length; ++i) {
                if (players[i] == null || players[i].getState() != Player.STARTED) continue;
                players[i].stop();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Does nothing while sound is off. Otherwise it stops everything and closes the current
     * track's Player so only one stays allocated. It then builds the new Player if needed,
     * realizes and prefetches it, sets its loop count and starts it; setLoopCount(-1) loops
     * forever. A failure before currentTrack is set returns silently and leaves it at -1.
     */
    public void playTrack(int track, int loops) {
        if (!soundEnabled) {
            return;
        }
        stopAllSounds();
        if (currentTrack >= 0) {
            if (players[currentTrack] != null) {
                players[currentTrack].close();
            }
            players[currentTrack] = null;
            currentTrack = -1;
        }
        currentLoops = loops;
        try {
            if (players[track] == null) {
                loadSound(track);
            }
            players[track].realize();
            players[track].prefetch();
            currentTrack = track;
            if (players[track] != null) {
                players[track].setLoopCount(loops);
                players[track].start();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Tracks are MIDI resources at "/sound/<track>.mid".
     */
    private void loadSound(int track) {
        players[track] = loadPlayer(new StringBuffer().append("/sound/").append(track).append(".mid").toString(), "audio/midi");
    }

    /**
     * Returns null, after printing the trace, when the player cannot be created.
     */
    private Player loadPlayer(String path, String mimeType) {
        InputStream resourceStream = getClass().getResourceAsStream(path);
        Player soundPlayer = null;
        try {
            soundPlayer = Manager.createPlayer(resourceStream, mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return soundPlayer;
    }

    /**
     * Stores column 2 of row index of GameConstants.tableBytes as the track id.
     */
    public void setTrack(int index) {
        trackId = GameConstants.tableBytes[index][2];
    }

    /**
     * Asks the device to open a fixed web address through the MIDlet's platformRequest. If no
     * handler exists, the trace is only printed.
     */
    public void openPlatformLink() {
        try {
            midlet.app.platformRequest("http://portal.example/go/more");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
