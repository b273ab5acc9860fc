/**
 * 战斗规则: 伤害、治疗、暴击与闪避、逃跑、毒、经验与升级次数. 整数公式.
 * BattleScreen 以 formula 0..3 (技能组步骤第 2 列) 选用 calcDamage/calcSkillDamage/calcSupport/calcSecondary;
 * 结果 <= 0 显示 MISS.
 */
class Combat {

    // 攻击力: 攻击 + 状态加成 (atkBonus)
    static int attackOf(Actor2 attacker) {
        return attacker.attack + attacker.atkBonus;
    }

    // 防御力: 防御 + 状态加成 (defBonus); 防御姿势 (defending) 时加倍
    static int defenseOf(Actor2 defender) {
        int def = defender.defense + defender.defBonus;
        return defender.defending ? def * 2 : def;
    }

    // 随机浮动 90%..110%, 暴击 x3/2
    static int finish(int base, boolean crit) {
        // Base 20 with a roll of 105 gives 21, and a critical makes it 31; the result is never
        // below 1.
        int value = base * GameScreenCanvas.randomInt(90, 110) / 100;
        if (crit) {
            value = value * 3 / 2;
        }
        return Math.max(1, value);
    }

    // 普通攻击: 攻击 x2 - 防御, 加上等级
    static int calcDamage(Actor2 src, Actor2 dst, boolean crit) {
        // Attack 10, defense 8 (not defending), level 5 gives 17, which the roll turns into 15 to
        // 18.
        return finish(attackOf(src) * 2 - defenseOf(dst) + src.level, crit);
    }

    // 技能 (物理): 攻击加上技能威力, 减防御
    static int calcSkillDamage(Actor2 src, Actor2 dst, short power, boolean crit) {
        return finish(attackOf(src) * 2 + power - defenseOf(dst) + src.level, crit);
    }

    // 恢复: 魔力 + 威力 (不看目标)
    static int calcSupport(Actor2 src, short power) {
        // No random spread, no critical and no floor of 1 here.
        return power + src.magic * 2 + src.level;
    }

    // 法术: 魔力 x2 + 威力 - 抗性
    static int calcSecondary(Actor2 src, Actor2 dst, short power, boolean crit) {
        return finish(src.magic * 2 + power - dst.resist + src.level, crit);
    }

    // 暴击: 几率为运气的 1/4 %, 护符特效 1 另加其威力
    static boolean rollsCritical(Actor2 src) {
        int chance = src.luck / 4;
        // Units on side 0 are cast to Hero, so every side-0 unit must be a Hero.
        if (src.side == 0 && ((Hero) src).charmEffect == 1) {
            chance += ((Hero) src).charmPower;
        }
        return chance > GameScreenCanvas.randomInt(0, 99);
    }

    // 闪避: 5% + (目标速度 + 闪避 - 攻击者速度 - 命中) / 4, 在 0..50 之间
    static boolean evades(Actor2 src, Actor2 dst) {
        // Target speed 20 and evasion 10 against attacker speed 15 and accuracy 5 gives 5 + 10 / 4
        // = 7.
        int chance = 5 + (dst.speed + dst.evasion - src.speed - src.accuracy) / 4;
        chance = Math.max(0, Math.min(50, chance));
        return chance > GameScreenCanvas.randomInt(0, 99);
    }

    // 每回合毒伤: 最大 HP 的 percent %, 至少 1
    static int poisonDamage(byte percent, Actor2 dst) {
        // maxHp 250 at 3% gives 7, since the division truncates.
        return Math.max(1, dst.maxHp * percent / 100);
    }

    // 逃跑: 我方平均速度与敌方平均速度之差, 50% 为基数, 在 10..90 之间
    static boolean canFlee(Hero[] party, Monster[] enemies) {
        // Party average 30 against enemy average 20 gives 70 before clamping.
        int chance = 50 + (averageSpeed(party) - averageSpeed(enemies)) * 2;
        chance = Math.max(10, Math.min(90, chance));
        return chance > GameScreenCanvas.randomInt(0, 99);
    }

    // 存活单位的平均速度
    static int averageSpeed(Actor2[] units) {
        int sum = 0;
        int aliveCount = 0;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].alive) {
                sum += units[i].speed;
                ++aliveCount;
            }
        }
        // With no one alive it returns 0 instead of dividing by zero.
        return aliveCount == 0 ? 0 : sum / aliveCount;
    }

    // 每名队员得到的经验: 敌人的经验基数之和, 我方最高等级越高越少 (1 级时不减)
    static int expPerMember(Monster[] enemies, Actor2 highest) {
        int sum = 0;
        for (int i = 0; i < enemies.length; ++i) {
            sum += enemies[i].expValue;
        }
        // Enemy values summing to 50 give 50 at highest level 1 and 25 at level 11.
        return Math.max(1, sum * 10 / (9 + highest.level));
    }

    // 现有经验够升几级 (不改变队员; 最高 99 级)
    static int levelUpsDue(Hero hero) {
        int exp = hero.exp;
        int need = hero.nextExp;
        int levels = 0;
        // Spends exp level by level, asking expToNext for each next level, on local copies only.
        while (exp >= need && hero.level + levels < 99) {
            exp -= need;
            ++levels;
            need = hero.expToNext(hero.level + levels);
        }
        return levels;
    }
}
