/**
 * 角色基类: 战斗单位 (BattleScreen) 与地图上的角色 (脚本移动、姿势、朝向).
 * Hero 是队员, Monster 是敌人, Actor 是地图 NPC.
 *
 * Map sprite (.otr resourceId) sets: pose 0 uses set motion * 4 + facing (0-3 idle, 4-7 walk, facing
 * 0 up, 1 right, 2 down, 3 left); pose p > 0 uses set 7 + p. A map character is drawn with its
 * anchor at the bottom centre of its tile, (x + 8, y + 16), minus the camera.
 */
abstract class Actor2 {

    // 属性
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    byte level;
    int exp;
    int nextExp;
    short attack;
    short defense;
    short magic;
    short resist;
    short speed;
    short luck;
    short accuracy;
    short evasion;

    // 已学技能 {技能组, 习得等级}; 敌人为 {技能组, 几率%}
    short[][] skillEntries;
    byte skillCount;

    // 名字/头像/菜单动画 (spriteFrames 行与 .otr 编号)
    short nameIndex;
    short faceIndex;
    short animId;
    int animFrame;
    // 战斗造型 .otr 编号
    short spriteKind;
    byte kind;
    byte team;

    // 战斗状态: side 0 我方, 2 敌方
    byte side;
    byte actionKind;
    // 阵位 0..2
    byte groupIndex;
    boolean alive = true;
    boolean ready = true;
    boolean onField = true;
    boolean defending;
    // 战斗中的位置与原位
    short posX;
    short posY;
    short homeX;
    short homeY;
    // 普通攻击所用的技能组 (0)
    short groupId;
    short poisonPerTurn;
    int initiative;
    int tiebreak;
    int effectLane;
    int statusType;
    int statusTurns;
    int statusFrame;
    int atkBonus;
    int defBonus;
    // 当前动画的帧 (战斗与地图共用)
    int spriteFrame;
    int animSet;

    // 地图: 像素位置 (格子左上角), 格子, 朝向
    short x;
    short y;
    short tileX;
    short tileY;
    byte facing;
    // 地图造型 .otr 编号与当前动画组
    short resourceId;
    byte action;
    byte pose;
    byte startPose;
    // 0 站立, 1 行走
    byte motion;
    byte moveMode;

    // 脚本命令的计时 (-1 为无)
    int waitCountdown = -1;
    int walkSpeed;
    int actionFramesLeft;
    /**
     * Number of frames between quarter turns; -1 means no turning.
     */
    byte rotation = -1;
    int pendingStatus = -1;
    int waitFrames;
    // 目标格 (-1 为无)
    byte destX = -1;
    byte destY = -1;
    // 路径 {x, y, 朝向} (像素)
    int[][] pathNodes;
    int pathIndex;

    // 剧情动作 (-1 为无) 及其帧
    byte actionIndex = -1;
    int actionFrame;

    // 在地图上显示
    abstract void updateVisibility();

    // ---- 战斗 ----

    // 换动画并从第 0 帧开始; BattleScreen 以帧回到 0 判断动画结束
    void setAnimation(byte set) {
        animSet = set;
        spriteFrame = 0;
    }

    // 向 (px, py) 走一步, 到达时返回 true
    boolean reachesPoint(int px, int py) {
        // Moves up to 8 px on each axis per call, both axes at once, and clamps so it never
        // overshoots: posX 100 toward 95 becomes 95.
        if (posX < px) {
            posX = (short) Math.min(px, posX + 8);
        } else if (posX > px) {
            posX = (short) Math.max(px, posX - 8);
        }
        if (posY < py) {
            posY = (short) Math.min(py, posY + 8);
        } else if (posY > py) {
            posY = (short) Math.max(py, posY - 8);
        }
        return posX == px && posY == py;
    }

    // 放到战斗阵位; 行动顺序按速度 (敌人的速度在 LoadScreen.readMonsterData 读入), 同值时我方与前排先
    void setPosition(short px, short py) {
        posX = px;
        posY = py;
        // 敌人此时尚未读入 hp
        alive = side == 2 || hp > 0;
        onField = true;
        ready = true;
        defending = false;
        effectLane = groupIndex;
        initiative = speed;
        tiebreak = side * 10 + groupIndex;
    }

    // ---- 地图 ----

    // 放到格子 (tx, ty), 面朝 dir
    void setPosition(int tx, int ty, int dir) {
        // Tile (3, 5) becomes pixel (48, 80); clearing the path and target stops any earlier walk
        // from carrying on.
        tileX = (short) tx;
        tileY = (short) ty;
        x = (short) (tx * 16);
        y = (short) (ty * 16);
        pathNodes = null;
        destX = -1;
        destY = -1;
        setFacing((byte) dir);
    }

    void setFacing(byte dir) {
        facing = dir;
        chooseAnimationSet(false);
    }

    // 0 站立, 1 行走
    void setAction(byte newMotion, boolean restart) {
        // The frame restarts only when asked and the motion really changes; setting the same
        // motion keeps the current frame.
        boolean changed = newMotion != motion;
        motion = newMotion;
        chooseAnimationSet(restart && changed);
    }

    void setPose(byte newPose, boolean restart) {
        pose = newPose;
        chooseAnimationSet(restart);
    }

    // 结束飞行, 改为行走
    void endFly() {
        moveMode = 0;
        setAction((byte) 1, false);
    }

    // 行走的目标格, (-1, -1) 清除
    void setTargetPosition(int tx, int ty) {
        destX = (byte) tx;
        destY = (byte) ty;
    }

    // 向像素点 (px, py) 走一步 (先横后竖), 到达时返回 true
    boolean moveTo(int px, int py) {
        // Falls back to 4 px when walkSpeed is 0 or less; x is finished before y moves, and facing
        // follows the axis being walked.
        int stepPixels = walkSpeed > 0 ? walkSpeed : 4;
        if (x != px) {
            setFacing((byte) (x < px ? 1 : 3));
            x = (short) (x < px ? Math.min(px, x + stepPixels) : Math.max(px, x - stepPixels));
        } else if (y != py) {
            setFacing((byte) (y < py ? 2 : 0));
            y = (short) (y < py ? Math.min(py, y + stepPixels) : Math.max(py, y - stepPixels));
        }
        // The tile is updated only when the pixel position lies exactly on the 16-px grid.
        if (x % 16 == 0 && y % 16 == 0) {
            tileX = (short) (x / 16);
            tileY = (short) (y / 16);
        }
        return x == px && y == py;
    }

    // 规划到格子 (tx, ty) 的路径: 先横后竖
    void planPathTo(int tx, int ty) {
        // At most two nodes; the vertical node starts from tx, where the horizontal one ends. From
        // tile (2, 3) to (5, 1) gives {80, 48, 1} then {80, 16, 0}; the same tile gives an empty
        // path.
        int[][] nodes = new int[2][];
        int nodeCount = 0;
        if (tx != tileX) {
            nodes[nodeCount++] = new int[] { tx * 16, tileY * 16, tx > tileX ? 1 : 3 };
        }
        if (ty != tileY) {
            nodes[nodeCount++] = new int[] { tx * 16, ty * 16, ty > tileY ? 2 : 0 };
        }
        pathNodes = new int[nodeCount][];
        System.arraycopy(nodes, 0, pathNodes, 0, nodeCount);
        pathIndex = 0;
    }

    // 走一步: 有路径时沿路径, 否则行走时向前一格 (格内时走完这格)
    void advance() {
        if (pathNodes != null) {
            // Once the path is used up, pathNodes stays set, so advance keeps returning here
            // without moving until setPosition clears it.
            if (pathIndex < pathNodes.length && moveTo(pathNodes[pathIndex][0], pathNodes[pathIndex][1])) {
                ++pathIndex;
            }
            return;
        }
        if (x % 16 == 0 && y % 16 == 0) {
            // On the grid a new step starts only while walking and only into a free tile; 4 px per
            // call means four calls per tile.
            if (motion != 1 || !isFree(tileX + GameConstants.dirX[facing], tileY + GameConstants.dirY[facing])) {
                return;
            }
            x += GameConstants.dirX[facing] * 4;
            y += GameConstants.dirY[facing] * 4;
        } else {
            // 格内: 离开 tileX/tileY 的这一步走完, 中途转向不改变它
            x += x > tileX * 16 ? 4 : x < tileX * 16 ? -4 : 0;
            y += y > tileY * 16 ? 4 : y < tileY * 16 ? -4 : 0;
        }
        if (x % 16 == 0 && y % 16 == 0) {
            tileX = (short) (x / 16);
            tileY = (short) (y / 16);
        }
    }

    // 地图内且没有 NPC 的格子
    boolean isFree(int tx, int ty) {
        // Only the map edge and NPCs block; party members are not checked here.
        return tx >= 0 && ty >= 0 && tx < GameScreen.gameState.currentMap.mapWidth / 16
                && ty < GameScreen.gameState.currentMap.mapHeight / 16 && actorAt(tx, ty) == null;
    }

    // 站在格子 (tx, ty) 上的 NPC (显示且存活)
    Actor actorAt(int tx, int ty) {
        // Returns the first match in array order; hidden or dead NPCs never block.
        Actor[] actors = GameScreen.gameState.currentMap.actors;
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].tileX == tx && actors[i].tileY == ty && Actor.actorVisible[actors[i].id]
                    && Actor.actorAlive[actors[i].id]) {
                return actors[i];
            }
        }
        return null;
    }

    // 画当前帧 (剧情动作优先)
    void drawSprite() {
        // A character on tile (2, 3), pixel (32, 48), is anchored at (40, 64) before the camera is
        // taken off.
        int sx = x + 8 - Hero.cameraX;
        int sy = y + 16 - Hero.cameraY;
        // drawFrame returns the next step, so storing it makes the following call draw the next
        // frame; it wraps to 0 after the last.
        if (actionIndex >= 0) {
            actionFrame = GameEngine.sceneData.drawFrame(sx, sy, resourceId, actionIndex, actionFrame, false);
        } else {
            spriteFrame = GameEngine.sceneData.drawFrame(sx, sy, resourceId, action, spriteFrame, false);
        }
    }

    // 每帧: 脚本计时、旋转、向目标格行走
    void step() {
        if (waitCountdown > 0) {
            --waitCountdown;
        }
        if (actionFramesLeft > 0) {
            --actionFramesLeft;
        }
        if (pendingStatus > 0) {
            --pendingStatus;
        }
        // rotation 帧转一次向
        if (rotation >= 0 && ++waitFrames > rotation) {
            waitFrames = 0;
            setFacing((byte) ((facing + 1) % 4));
        }
        // Walks toward the target only while motion is 1 and both target coordinates are set.
        if (motion == 1 && destX >= 0 && destY >= 0) {
            moveTo(destX * 16, destY * 16);
        }
    }

    // 按姿势/动作/朝向选动画组; 组变了 (或 restart) 从第 0 帧开始
    private void chooseAnimationSet(boolean restart) {
        // Pose 0, motion 1, facing 2 gives set 6 (walk down); pose 2 gives set 9 whatever the
        // facing.
        byte set = (byte) (pose > 0 ? 7 + pose : motion * 4 + facing);
        if (restart || set != action) {
            spriteFrame = 0;
        }
        action = set;
    }
}
