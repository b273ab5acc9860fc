/**
 * 脚本特效 (命令 16、25): 在格子 (x, y) 上播放 spriteId 的动画组 targetX, targetY 不为 0 时镜像.
 * wait 每画一帧减 1, 命令在它为 0 时结束; -1 为一直播放.
 */
class Effect {

    short eventId;
    short x;
    short y;
    short spriteId;
    byte targetX;
    byte targetY;
    int wait;
    boolean active;
    int frame;

    // over: 画在叠加层之上的列表 (位置算法相同)
    void draw(boolean over) {
        if (!active) {
            return;
        }
        // Anchored at the tile centre (x + 8, y + 8), unlike actors at the bottom centre; frame
        // keeps the next step.
        frame = GameEngine.sceneData.drawFrame(x + 8 - Hero.cameraX, y + 8 - Hero.cameraY, spriteId, targetX, frame, targetY != 0);
        // wait stops at 0, and -1 is never changed.
        if (wait > 0) {
            --wait;
        }
    }
}
