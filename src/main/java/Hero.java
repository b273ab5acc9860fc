/**
 * 队员: general.bin 的一条记录 (GameScreen2.loadData) 或存档 (GameCanvas.loadSlot).
 * Statics: the view origin, the party's gold and the saved levelTier.
 */
class Hero extends Actor2 {

    // 视野左上角 (地图像素)
    static short cameraX;
    static short cameraY;
    // 金钱 (剧本命令 19 增减, 条件变量 12)
    static int gold;
    static byte levelTier;
    // 剧本全局变量: 命令 23 的第 11 项 / 条件变量 11; 最小为 0
    static int light;

    // 装备 (护符为第 4 件)
    Item weapon;
    Item armor;
    Item accessory;
    Item charm;
    short weaponId;
    short armorId;
    short accessoryId;
    short charmId;
    short baseWeaponId;
    short baseArmorId;
    short baseAccessoryId;
    short baseCharmId;
    // 各栏可装备的物品类型
    byte weaponType;
    byte armorType;
    byte accessoryType;
    byte charmType;
    byte charmEffect;
    byte charmPower;

    // 队员编号 (classStats 行)
    short classIndex;
    byte classId;
    byte rowType;
    byte colorIndex;

    // 地图上显示, 在队伍中, 读档后已放置
    boolean visible;
    boolean inParty;
    boolean placed;
    // 1 普通操控; 脚本可设别的值, timer 走完回到 1
    byte stance = 1;
    int timer;
    // -1 无, 2 朝面前的 NPC 走去
    int actionState = -1;
    // 战斗技能特效 .otr 编号, -1 为未载入
    short loadedId = -1;

    // 脚本变量
    byte moveStep;
    int coins;

    /**
     * Heroes always become visible here, while Monster's override sets onField instead.
     */
    void updateVisibility() {
        visible = true;
    }

    // 放到格子上; 当前操控的队员时镜头跟随
    void setPosition(int tx, int ty, int dir) {
        super.setPosition(tx, ty, dir);
        // Compared by identity with the unit at GameCanvas.selectedUnit, so only the controlled
        // hero moves the camera; other party members are placed without scrolling.
        if (this == GameCanvas.units[GameCanvas.selectedUnit]) {
            followCamera();
        }
    }

    // 地图上每帧 (当前操控的队员): 面前的 NPC, 镜头
    void update() {
        // Counts down once per frame. The frame it reaches zero restores stance 1, while a timer
        // already at 0 or below leaves stance alone.
        if (timer > 0 && --timer == 0) {
            stance = 1;
        }
        Actor ahead = null;
        // Looks for an actor ahead only when aligned to the 16-pixel grid. Mid-step, for example
        // at x = 40 (40 % 16 = 8), actorAhead is cleared to null.
        if (x % 16 == 0 && y % 16 == 0) {
            ahead = actorAt(tileX + GameConstants.dirX[facing], tileY + GameConstants.dirY[facing]);
        }
        GameScreen.actorAhead = ahead;
        // State 2 is set only when an actor is ahead and motion is 1; otherwise the state is -1.
        actionState = ahead != null && motion == 1 ? 2 : -1;
        followCamera();
    }

    // 没有要走的了: 不在行走且站在格子上
    boolean isFinished() {
        return motion != 1 && x % 16 == 0 && y % 16 == 0;
    }

    /**
     * Snaps the tile coordinates to the pixel position by integer division (x = 48 gives tileX 3),
     * then resets the action to 0.
     */
    void finishMove() {
        tileX = (short) (x / 16);
        tileY = (short) (y / 16);
        setAction((byte) 0, false);
    }

    void advance() {
        // Saves the position before the step so a hotspot fires only on an actual move onto a
        // tile, not on every frame spent standing on one.
        int oldX = x;
        int oldY = y;
        super.advance();
        if (this == GameCanvas.units[GameCanvas.selectedUnit]) {
            followCamera();
            // 走到一格上: 站进区域事件的热区时选中它并触发它的事件
            if ((x != oldX || y != oldY) && x % 16 == 0 && y % 16 == 0) {
                enterHotspot();
            }
        }
    }

    // GameScreen.hotspots 的元素 {地图, 左, 上, 右, 下, 事件} (GameScreen.activate)
    void enterHotspot() {
        // Scans only while missionManager.state is 0 and stops at the first matching area, so
        // where areas overlap only the earliest one in list order fires.
        GameScreen missionManager = GameCanvas.midlet.missionManager;
        for (int i = 0; missionManager.state == 0 && i < missionManager.hotspots.size(); ++i) {
            int[] area = (int[]) missionManager.hotspots.elementAt(i);
            // Left and top are inclusive and right and bottom exclusive, in map pixels; the area
            // must also belong to the current map.
            if (area[0] == GameScreen.gameState.currentMap.mapId && x >= area[1] && x < area[3] && y >= area[2] && y < area[4]) {
                // Records the matched area's index before its event area[5] runs.
                missionManager.selectedIndex = i;
                missionManager.trigger(area[5]);
                return;
            }
        }
    }

    void draw() {
        if (visible) {
            drawSprite();
        }
        // step is called whether or not the sprite was drawn.
        step();
    }

    // 以角色为中心, 不出地图
    void followCamera() {
        // The view is 360 pixels square. x + 8 is the hero's centre and minus 180 puts it
        // mid-view, then the result is clamped to between 0 and mapWidth - 360. On a 960-wide map,
        // x = 900 gives 728, which is capped at 600. A map narrower than 360 always gives 0.
        cameraX = (short) Math.max(0, Math.min(x + 8 - 180, GameScreen.gameState.currentMap.mapWidth - 360));
        cameraY = (short) Math.max(0, Math.min(y + 8 - 180, GameScreen.gameState.currentMap.mapHeight - 360));
    }

    // 穿上四件装备并加上它们的加成 (读档时随后恢复存档的属性)
    void setEquipment(Item newWeapon, Item newArmor, Item newAccessory, Item newCharm) {
        // Bonuses are only ever added here: the previous pieces' bonuses are not removed, so the
        // stats must already exclude them. None of the four items may be null.
        weapon = newWeapon;
        armor = newArmor;
        accessory = newAccessory;
        charm = newCharm;
        weaponId = newWeapon.id;
        armorId = newArmor.id;
        accessoryId = newAccessory.id;
        charmId = newCharm.id;
        weaponType = newWeapon.type;
        armorType = newArmor.type;
        accessoryType = newAccessory.type;
        charmType = newCharm.type;
        Item[] items = { newWeapon, newArmor, newAccessory, newCharm };
        for (int i = 0; i < items.length; ++i) {
            maxHp += items[i].hpBonus;
            maxMp += items[i].mpBonus;
            attack += items[i].attackBonus;
            defense += items[i].defenseBonus;
            magic += items[i].magicBonus;
            resist += items[i].resistBonus;
            speed += items[i].speedBonus;
            luck += items[i].luckBonus;
        }
        // 护符的特效
        if (newCharm.type == 7) {
            charmEffect = newCharm.effectId;
            charmPower += newCharm.effectPower;
        }
        // Recounts skills and clamps hp and mp, which matters when a bonus was negative.
        updateStats();
    }

    // 属性改变后: 按等级数已学技能, hp/mp 不超过上限 (装备加成由调用者处理)
    void updateStats() {
        // Counts skill rows in order and stops at the first row whose level is 0 or below, or
        // above the current level. With rows at levels 1, 6, 0, a level-5 hero gets skillCount 1
        // and a level-6 hero gets 2.
        skillCount = 0;
        for (int i = 0; i < skillEntries.length; ++i) {
            if (skillEntries[i][1] <= 0 || skillEntries[i][1] > level) {
                break;
            }
            skillCount = (byte) (i + 1);
        }
        hp = Math.min(hp, maxHp);
        mp = (short) Math.min(mp, maxMp);
    }

    // 升一级: 成长为 classStats 行 {hp, mp, 攻, 防, 魔, 抗, 速, 运}
    void levelUp() {
        short[] gain = GameConstants.levelGains[classIndex];
        // Subtracting the threshold instead of zeroing exp carries the surplus over to the next
        // level.
        exp -= nextExp;
        ++level;
        nextExp = expToNext(level);
        // hp and mp rise by the same gain as their maximums, so the amount missing stays the same.
        maxHp += gain[0];
        hp += gain[0];
        maxMp += gain[1];
        mp += gain[1];
        attack += gain[2];
        defense += gain[3];
        magic += gain[4];
        resist += gain[5];
        speed += gain[6];
        luck += gain[7];
        updateStats();
    }

    // 升到下一级所需经验 (与新游戏 GameScreen2.initPlayers 相同)
    int expToNext(int lv) {
        // Level 1 or below always needs 50. Above that, classIndex 0 needs 100 + 20 × lv and every
        // other class 110 + 20 × lv; level 5 for classIndex 0 needs 200.
        if (lv <= 1) {
            return 50;
        }
        return (classIndex == 0 ? 100 : 110) + 20 * lv;
    }

    // 战斗结束: 清掉战斗中的临时状态
    void clearBattleState() {
        defending = false;
        ready = true;
        onField = true;
        actionKind = 0;
        // alive is recomputed from hp, so a hero at 0 hp stays down after battle.
        alive = hp > 0;
    }

    // 完全恢复
    void reset() {
        // Restores hp and mp to their maximums and clears status; skill count and battle flags are
        // left untouched.
        hp = maxHp;
        mp = maxMp;
        alive = true;
        statusType = 0;
        statusTurns = 0;
    }
}
