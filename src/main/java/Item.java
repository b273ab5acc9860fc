/*
 * Item fields are copied out of one shared byte buffer: init(id) reads the id-th fixed-size record
 * field by field, in the order the record layout gives, then sizes the sockets array from
 * socketCount. records and recordSize must be set before any init call. Every Item reads the same
 * buffer, so changing records changes what later init calls produce.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One inventory entry or equipped piece, built from a template record of /bin/equipment.bin.
 * Types: 0-2 weapon, 3-4 armor, 5-6 accessory, 7 charm, 8-11 consumables (10 raises the maximums,
 * 11 may target fallen units), 12 attack items, 13-16 gems for the sockets of 0-2/3-4/5-6/7,
 * 17 other. Gems in the sockets add their bonuses to the parent.
 */
class Item {

    // equipment.bin 的全部记录，第 i 条从 i * recordSize 开始
    static byte[] records;
    /**
     * Bytes per record. init reads 32 bytes, and any bytes past those in a record are skipped.
     */
    static short recordSize;

    short id;
    byte type;
    // 堆叠数量，最多 99
    byte count;

    // 属性加成（消耗品为回复量）
    short hpBonus;
    short mpBonus;
    short attackBonus;
    short defenseBonus;
    short magicBonus;
    short resistBonus;
    short speedBonus;
    short luckBonus;

    // 护符/宝石的特效及其强度
    byte effectId;
    byte effectPower;

    // 镶嵌孔
    byte socketCount;
    byte socketsUsed;
    Item[] sockets;

    int price;
    // 0 shows the stats, anything else the description text
    byte descriptionMode;

    // 战斗中使用：目标阵营、单体/全体，附加状态
    byte targetTeam;
    byte targetMode;
    byte effectType;
    byte effectChance;
    short effectDuration;
    byte effectValue;

    /**
     * Record layout (big-endian, recordSize >= 32): B type, 8 x S bonuses (hp, mp, attack,
     * defense, magic, resist, speed, luck), B effectId, B effectPower, B socketCount, I price,
     * B descriptionMode, B targetTeam, B targetMode, B effectType, B effectChance,
     * S effectDuration, B effectValue.
     */
    void init(short id) {
        this.id = id;
        // Every new instance starts as a stack of one.
        count = 1;
        // The offset is id * recordSize, so id 3 with recordSize 40 starts at byte 120. The stream
        // is limited to that one record, so a record that is too short ends in an EOFException
        // instead of reading into the next record.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records, id * recordSize, recordSize));
        try {
            type = in.readByte();
            hpBonus = in.readShort();
            mpBonus = in.readShort();
            attackBonus = in.readShort();
            defenseBonus = in.readShort();
            magicBonus = in.readShort();
            resistBonus = in.readShort();
            speedBonus = in.readShort();
            luckBonus = in.readShort();
            effectId = in.readByte();
            effectPower = in.readByte();
            socketCount = in.readByte();
            price = in.readInt();
            descriptionMode = in.readByte();
            targetTeam = in.readByte();
            targetMode = in.readByte();
            effectType = in.readByte();
            effectChance = in.readByte();
            effectDuration = in.readShort();
            effectValue = in.readByte();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // No sockets gives null, not an empty array. A socketCount of zero or below both give
        // null, so callers must test for null before indexing.
        sockets = socketCount > 0 ? new Item[socketCount] : null;
    }
}
