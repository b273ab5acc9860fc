/**
 * One script command of /bin/event<N>.bin, read by GameScreen.readEvents and run by
 * GameScreen.executeCommand. Each type uses only some of the fields; the record of a type is
 * GameConstants.commandSizes[type] bytes long, which with 3 shorts in values and shorts2 is exactly
 * what readEvents reads.
 */
class Command {

    /**
     * Indexes GameConstants.commandSizes to size the record when reading.
     */
    short type;
    // runs together with the command before it
    boolean chained;

    // 执行状态
    boolean done;
    boolean started;
    /**
     * Only firstRun starts true; done and started begin false for each command.
     */
    boolean firstRun = true;

    // 0/1/2/4/22: 角色（subType 0 为队伍成员，否则按 id 找地图角色）
    byte subType;
    short targetId;
    byte heading;
    byte motion;
    byte pose;
    byte walkSpeed;
    short wait;
    byte targetX;
    byte targetY;
    short tileX;
    short tileY;
    boolean prep;

    // 8
    byte level;

    // 9/10/11: 对话
    short missionId;
    byte dialogId;
    byte resourceId;
    boolean alternate;
    boolean endsSequence;

    // 12/27: 镜头滚动
    byte direction;
    byte distance;
    short count;
    short yaw;
    short pitch;
    int speed;
    short distMoved;
    short destX;
    short destY;

    // 13/26
    byte squadId;
    /**
     * Both arrays always hold three shorts, allocated with each command whatever its type.
     */
    short[] values = new short[3];
    short[] shorts2 = new short[3];

    // 14: 切换地图
    short fromX;
    short fromY;
    boolean withBlackout;

    // 15
    boolean reverseDir;
    byte actionIndex;

    // 16/25: 特效
    short col;
    short row;
    short fileId;

    // 17
    byte cursorValue;
    byte categoryValue;

    // 18/19/23/28
    byte operation;
    short statId;
    /**
     * Unlike the other fields, an int, so it can go beyond the short range.
     */
    int amount;

    // 22
    byte rotationValue;

    // 24
    boolean enable;

    // 28
    byte kind;
    byte divisor;

    // 29
    byte flagIndex;
    boolean flagValue;
}
