/**
 * The event state of one NPC slot (an element of GameScreen.slots, index = the NPC's id). Only
 * state and entries are saved, and only for slots whose bit in GameScreen.dirtyFlags is set; a
 * fresh slot carries no event and no default script.
 */
class MissionSlot {

    // 当前挂着的事件号，-1 为无
    int state = -1;
    // 改动过的槽有一行：{slot, owner, phase, messageId, messageArg}
    short[][] entries = new short[0][5];

    /**
     * Puts event eventId (-1 frees the slot) on the NPC of area owner, shown with action phase.
     */
    void assign(int slot, int owner, short eventId, byte phase) {
        // state takes the event directly. row() then creates the saved row if needed and marks the
        // slot dirty, so even freeing the slot with -1 is saved.
        state = eventId;
        short[] row = row(slot);
        row[1] = (short) owner;
        row[2] = phase;
    }

    /**
     * Sets the script the NPC runs when it carries no event: script messageId of event file
     * messageArg, the arguments of GameScreen.load.
     */
    void applyChange(int slot, int owner, short messageId, byte messageArg) {
        // Only the owner and script columns change; state and phase keep their values.
        short[] row = row(slot);
        row[1] = (short) owner;
        row[3] = messageId;
        row[4] = messageArg;
    }

    int getEventIndex() {
        return state;
    }

    short getMessageId() {
        // These getters read row 0, so before any assign or applyChange they return -1.
        return entries.length > 0 ? entries[0][3] : (short) -1;
    }

    byte getMessageArg() {
        return entries.length > 0 ? (byte) entries[0][4] : (byte) -1;
    }

    int getOwner() {
        return entries.length > 0 ? entries[0][1] : -1;
    }

    int getPhase() {
        return entries.length > 0 ? entries[0][2] : -1;
    }

    // 第一次改动时建行，并在 dirtyFlags 中标记此槽，存档才会保存它
    private short[] row(int slot) {
        if (entries.length == 0) {
            // A new row holds -1 in every column except the slot, so a column never set reads as
            // -1.
            entries = new short[][] {{(short) slot, -1, -1, -1, -1}};
        }
        // Each int holds 31 slots on bits 30 down to 0. Slot 0 sets 0x40000000 in dirtyFlags[0],
        // and slot 33 sets 0x10000000 in dirtyFlags[1].
        GameScreen.dirtyFlags[slot / 31] |= 0x40000000 >>> slot % 31;
        return entries[0];
    }
}
