/**
 * 战斗中角色头上升起的伤害/回复数字, 显示 8 帧 (BattleScreen).
 */
class FloatingNumber {

    int x;
    int y;
    boolean highlighted;
    int colorIndex;
    /**
     * The one value shown, whether damage or healing.
     */
    int value;
    // 0..7
    int frame;
}
