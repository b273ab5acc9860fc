/**
 * 敌人: LoadScreen.readMonsterData 读入 /bin/monster.bin 的一条记录 (nameIndex 为记录号).
 * Statics: the loot of the current battle.
 */
class Monster extends Actor2 {

    // 本场战斗的掉落、金钱与经验
    static Item[] dropList;
    static int goldDrop;
    static short expReward;

    short originalTypeId;
    short specialSoundId;
    byte airType;
    byte intType;
    byte imageIndex;
    // 击败后得到的金钱
    int reward;
    int expValue;
    short intC;
    short airC;
    // 掉落 {物品, 几率%}
    byte pairCount;
    short[][] dropTable;

    Monster() {
        side = 2;
        // 技能表的大小决定 readMonsterData 读多少
        skillEntries = new short[GameConstants.tableShorts[8]][2];
        // skillCount starts at the table's full length, so every row counts as usable, unlike
        // Hero, which counts rows by level.
        skillCount = (byte) skillEntries.length;
    }

    // 战场上的敌人总是显示
    void updateVisibility() {
        onField = true;
    }
}
