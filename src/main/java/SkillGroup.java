/**
 * A skill as the menus show it (name and description by id): its MP cost, targeting, the status it
 * may inflict, and its steps. /bin/skillGroup.bin.
 */
class SkillGroup {

    short id;

    // 0 敌方，1 己方；1 为全体，其余为单体
    byte targetTeam;
    byte targetMode;

    // steps[i] = {skill id, power, formula kind, actor animation}; the first stepCount rows are used
    byte stepCount;
    /**
     * Rows past stepCount may exist and are ignored, so steps.length is not the step count.
     */
    short[][] steps;

    /**
     * MP taken per use; the battle test's Fire costs 5.
     */
    short mpCost;

    // 附加状态：类型、几率(%)、回合数、数值
    byte effectType;
    byte effectChance;
    short effectDuration;
    byte effectValue;
}
