/**
 * One mission/event rule of /bin/mission.bin: the conditions that start it, the targets it fires,
 * the slot it puts on an NPC, and its runtime state.
 */
class EventDef {

    // 记录在文件中的位置
    short index;
    short listIndex;
    short sortIndex;

    // 1: activated on a new game
    byte missionFlag;

    // 任务列表：group 0/1，active 为 1 时列出（存档保存）
    byte group;
    byte active;

    // 触发条件 {类型, 参数1..5}：0 对话，1 区域，2 变量，3 物品
    byte entryCount;
    /**
     * entryCount rows, each {type, five parameters}.
     */
    short[][] flags;

    // 开始时载入的地图
    short mission;
    short missionSub;

    // NPC slot it is shown on (<0 none), in area owner, with action phase - 1
    short owner;
    byte slot;
    byte phase;

    // activations needed before it becomes active
    byte interval;

    // 0 全部执行，1 菜单选择，2 按条件，3 最后一个满足条件的
    byte kind;

    // targets[i] = {event id, script id, event file no.}; options[i] = {0 items / k unit k-1, arg, arg}
    byte pathCount;
    /**
     * targets and options are paired by row i; pathCount gives the row count.
     */
    short[][] targets;
    short[][] options;

    byte pointCount;
    short[][] points;

    // extras[i] = {owner, slot, script id, file no.} for MissionSlot.applyChange
    byte ruleCount;
    /**
     * ruleCount rows of four shorts each.
     */
    short[][] extras;

    // 1 active, 0 idle
    byte running;
    int timer;
}
