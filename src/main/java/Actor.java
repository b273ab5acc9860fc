/**
 * 地图 NPC / 地图物件 (Game.actors). id 索引下面按 NPC 编号的标志和 GameScreen.slots.
 * Flag array sizes: tableShorts[2] (visible), [3] (alive), [4] rows of 3 (action lists, -2 = empty).
 */
class Actor extends Actor2 {

    // 按 NPC 编号: 显示, 存活 (可交谈、挡路), 空闲时循环播放的动作组
    static boolean[] actorVisible = new boolean[GameConstants.tableShorts[2]];
    static boolean[] actorAlive = new boolean[GameConstants.tableShorts[3]];
    static short[][] actionLists = new short[GameConstants.tableShorts[4]][3];

    /**
     * Indexes actorVisible, actorAlive, actionLists and GameScreen.slots; actorAt also reads the
     * flags through it.
     */
    short id;
    boolean enabled;
    int width;
    int height;

    // 动作列表中的位置; 当前动作来自列表
    int listPos = -1;
    boolean fromList;

    void updateVisibility() {
        actorVisible[id] = true;
    }

    // 地图上每帧 (GameScreen 状态 0): 没有剧情动作时依次播放动作列表, 每个播完一遍换下一个
    void update() {
        // Returns while a script action is playing, or while a list action is still mid-play;
        // actionFrame back at 0 means drawFrame has wrapped after the last step, so the list moves
        // on.
        if (actionIndex >= 0 && (!fromList || actionFrame != 0)) {
            return;
        }
        short[] list = actionLists[id];
        // Tries each entry at most once, starting after listPos and skipping negative ones: for
        // list {5, -2, 7} with listPos 0, position 1 is skipped and position 2 starts action 7.
        for (int k = 0; k < list.length; ++k) {
            listPos = (listPos + 1) % list.length;
            if (list[listPos] >= 0) {
                actionIndex = (byte) list[listPos];
                actionFrame = 0;
                fromList = true;
                return;
            }
        }
        // With no playable entry, only an action that came from the list is cleared.
        if (fromList) {
            actionIndex = -1;
            fromList = false;
        }
    }

    void draw() {
        if (actorVisible[id]) {
            drawSprite();
        }
        // step runs even while the NPC is hidden, so its timers and walking go on.
        step();
    }
}
