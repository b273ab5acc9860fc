/**
 * One action step of a skill group (/bin/skill.bin, id = record index): the animation played on
 * the actor (primary) and on the targets (secondary), which side it aims at, and how the actor
 * moves before it plays.
 */
class Skill {

    /**
     * Matches the record index that the first column of SkillGroup.steps rows names.
     */
    short id;

    // 0 原地，1 走到目标前，2 画面中央，3 中央且与目标同一行
    byte effectKind;

    // 施放者身上的动画（.otr 编号），type 2 画在阵型中间
    boolean usesPrimary;
    short primaryIndex;
    byte primaryType;

    // 目标身上的动画
    short secondaryIndex;
    byte secondaryType;

    // 0 敌方，1 己方
    byte targetSide;
    // 画面效果（震动/闪光）
    byte timing;
}
