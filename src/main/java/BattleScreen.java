import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BattleScreen extends GameCanvas
{
    /**
     * Tap and walk points for a formation, indexed as [unit count - 1][slot][0 for x, 1 for y], so
     * leftSlots[2] holds the three points of a three-unit formation and leftSlots[2][1] is its
     * middle point at x 65, y 180. pointerUnit builds its hit boxes from these tables, and
     * walkToActionPoint and the wide effects use the middle slot of the three-unit formation.
     */
    public static short[][][] leftSlots = { { { 65, 180 } }, { { 40, 160 }, { 40, 200 } }, { { 40, 140 }, { 65, 180 }, { 40, 220 } } };
    /**
     * Mirror of leftSlots for the right-hand side with the same indexing; pointerUnit uses it when
     * the first candidate has side 0, and its middle three-unit slot is at x 295, y 180.
     */
    public static short[][][] rightSlots = { { { 295, 180 } }, { { 320, 160 }, { 320, 200 } }, { { 320, 140 }, { 295, 180 }, { 320, 220 } } };
    /**
     * Upward offsets for floating numbers, indexed by FloatingNumber.frame. Each entry is larger
     * than the one before, so drawFloatingNumber draws a number higher on each frame; frame has to
     * stay below the table length of 8, which is also the frame at which removeDeadEffects drops a
     * number.
     */
    static final int[] rowOffsets = { 0x38, 0x3e, 0x44, 0x4a, 0x50, 0x56, 0x5c, 0x62 };
    /**
     * finishPhase removes defeated enemies from turnOrder and unitsByRow but not from this array,
     * so loot, gold and experience in state 14 count every enemy that started the fight.
     */
    public Monster[] enemies;
    public Hero[] heroes;
    /**
     * Units still standing on each side. buildTurnOrder starts them at the array lengths, each
     * fall counts one down in updateSecondaryAnimation or checkTurnEnd, and type 11 items count
     * fallen targets back up. enemyCount reaching zero leads to state 14 and playerCount reaching
     * zero to state 20.
     */
    public int enemyCount;
    public int playerCount;
    /**
     * Units in initiative order, used to decide whose turn comes next; finishPhase removes faded
     * enemies from it, and unitIndex indexes it while turns are being taken.
     */
    public Vector turnOrder;
    /**
     * The same units as turnOrder sorted by posY. paintField draws in this order, resortUnits
     * re-sorts it while a unit walks, and the row scans in collectCasterRow and collectTargetRows
     * depend on that sorting.
     */
    public Vector unitsByRow;
    /**
     * Indexes turnOrder while units take turns; handleLootKey resets it to 0 and it then indexes
     * heroes through the experience and level-up states 15 to 18.
     */
    public int unitIndex;
    /**
     * Unit whose turn it is. setState, the handlers and onShow read it in most states, so
     * setMidlet sets it before the first update.
     */
    public Actor2 activeUnit;
    /**
     * True when activeUnit is not on side 2. Besides gating every key and tap handler, it decides
     * in states 2, 4 and 7 whether to wait for input or proceed automatically, and it flips which
     * array selectUnits returns and which side the wide effects and the walk target use.
     */
    public boolean heroTurn;
    /**
     * Unit performing the current action; prepareAction copies activeUnit into it when targeting
     * starts, and it stays set through the walk, animation and result states that follow.
     */
    public Actor2 actingUnit;
    /**
     * Units hit by the current step, built by chooseTargets. damageValues and targetBlocked are
     * indexed in the same order, and for items or steps that keep the first selection it is the
     * same Vector object as selectedTargets.
     */
    public Vector targets;
    /**
     * Targets picked in state 7 by prepareAction and the cursor handlers. Status effects in
     * applyActionResult land on these units, not on targets, so a later step that picks its own
     * targets does not change who receives the status.
     */
    public Vector selectedTargets;
    /**
     * Index into GameConstants.skillGroups for the action being performed; actionStep selects the
     * row of that group's steps table, whose column 0 names the skill loaded into currentAction.
     */
    public short actionGroup;
    public byte actionStep;
    /**
     * Skill row of the current step. applyActionResult releases its animation files and sets it to
     * null, and sets it again only when another step follows; paintField reads it only in state
     * 11.
     */
    public Skill currentAction;
    /**
     * Three lanes of FloatingNumber objects indexed by a unit's effectLane; lane 0 also carries
     * the status damage number of state 3. checkTurnEnd and finishAction wait for the lanes to
     * empty before moving on.
     */
    public Vector[] effects;
    /**
     * Rolled per step in chooseTargets for plain attacks and hostile skills and false otherwise.
     * It is passed to the damage formulas, selects the highlighted digit image, and switches a
     * plain attack's background effect to mode 1.
     */
    public boolean criticalHit;
    /**
     * One flag per target, true when Combat.evades succeeded; executeAction turns a blocked
     * target's amount into -1, which shows the miss image and leaves hp untouched.
     */
    public boolean[] targetBlocked;
    /**
     * First and last unit, in unitsByRow order, of the row holding the caster or each target.
     * Row-anchored layer 0 is drawn just before the first unit of the row and layer 1 just after
     * the last, so the animation sits behind and in front of that whole row.
     */
    public Vector casterRowFirst;
    public Vector targetRowFirst;
    public Vector casterRowLast;
    public Vector targetRowLast;
    /**
     * Done flags for the two layers of the primary and secondary animations, layer 1 being the
     * front and layer 0 the back; finishAction ends the step only when all four are set.
     */
    public boolean primaryFrontDone;
    public boolean secondaryFrontDone;
    public boolean primaryBackDone;
    public boolean secondaryBackDone;
    /**
     * Set once a hit frame of the primary animation is reached, or at once when the step has no
     * primary; before that the secondary animation is neither advanced nor drawn.
     */
    public boolean secondaryStarted;
    /**
     * Current step within each animation layer, advanced by paintField after drawing in state 11
     * and compared with getStepCount to set the matching done flag.
     */
    public int primaryFrontFrame;
    public int secondaryFrontFrame;
    public int primaryBackFrame;
    public int secondaryBackFrame;
    /**
     * Frame of the fade animation in file 301, reset on entering state 13 and advanced once per
     * paint; finishPhase removes faded enemies once it reaches that animation's step count.
     */
    public int fadeFrame;
    /**
     * Per-target amount applied on each hit frame of the secondary animation, already divided by
     * the hit count; -1 marks a miss or blocked target.
     */
    public int[] damageValues;
    /**
     * One flag per skill entry of an enemy, true when the group's mpCost is at most the unit's mp;
     * rebuilt on entering state 4 and read by updateEnemyTurn.
     */
    public boolean[] affordableSkills;
    /**
     * Point the walking unit heads for in state 10. The saved pair keeps the spot of a hostile
     * single-target step so that a later all-target step of the same group walks back to it.
     */
    public int walkTargetX;
    public int walkTargetY;
    public int savedWalkTargetX;
    public int savedWalkTargetY;
    public boolean walkTargetSaved;
    /**
     * Battle background drawn at y 22 by drawBackgroundStage; it has to be set before the first
     * paint, and tick sets it back to null.
     */
    public static Image fieldImage = null;
    /**
     * Highlighted command menu entry 0 to 4, copied into actionKind on confirm. Status 4 limits it
     * to 2 to 4, which is why setState starts such a unit at 2.
     */
    public byte menuIndex;
    /**
     * Leaving with command 4 works only when this is true and Combat.canFlee agrees.
     */
    public static boolean randomEncounter;
    /**
     * Static loot state: lootList holds one Item per distinct dropped id with its count, lootArray
     * is an array copy of it, and lootEnumeration and lootCurrent are scratch variables of
     * addLootItem and refreshLootArray.
     */
    public static Vector lootList;
    public static Enumeration lootEnumeration;
    public static Item lootCurrent;
    public static Item[] lootArray;
    /**
     * Level-ups still to show for the hero at unitIndex, taken from Combat.levelUpsDue;
     * handleLevelUpKey and handleNewSkillKey count it down one per confirm.
     */
    public int pendingLevelUps;
    /**
     * Frames of the command menu opening played so far, capped at the step count of layer 0 of
     * file 398; keys and taps in state 4 are ignored until it reaches that count.
     */
    public int menuDelay;
    /**
     * Frames played of the 36-frame level-up display in state 16.
     */
    public int animFrame;
    /**
     * These hold key codes. The tap handlers pass them to handleSkillListKey and handleItemKey, -6
     * acting as confirm and -7 as back.
     */
    int confirmKey = -6;
    int backKey = -7;

    public BattleScreen()
    {
        this.side = 2;
    }

    /**
     * Runs the entry work of nextState, then calls onEvent to swap state images, stores nextState
     * in state and clears dirty. curState is the state being left and several cases depend on it;
     * callers pass this.state, so re-entering the same state number repeats its entry work.
     */
    public void setState(byte curState, byte nextState)
    {
        switch (nextState)
        {
            // State 2 opens a unit's turn: a defend from the previous turn ends here, and onHide
            // then runs advanceTurn for status upkeep.
            case 2:
                this.activeUnit.defending = false;
                this.activeUnit.setAnimation((byte)0);
                break;
            case 3:
            {
                this.activeUnit.setAnimation((byte)2);
                this.activeUnit.ready = false;
                // The status damage number sits 15 px left of a side 0 unit and 15 px right of any
                // other, the same placement updateSecondaryAnimation uses for hits.
                FloatingNumber number = new FloatingNumber();
                number.x = this.activeUnit.posX + (this.activeUnit.side == 0 ? -15 : 15);
                number.y = this.activeUnit.posY;
                number.highlighted = false;
                number.colorIndex = 0;
                number.value = this.activeUnit.poisonPerTurn;
                number.frame = 0;
                this.effects[0].addElement(number);
                // Status 3 takes poisonPerTurn from hp, never going below 0. Death is handled by
                // checkTurnEnd once the animation is over.
                this.activeUnit.hp = Math.max(0, this.activeUnit.hp - this.activeUnit.poisonPerTurn);
                break;
            }
            case 4:
                this.menuIndex = 0;
                // State 4 is the command menu; a unit with status 4 may only use entries 2 to 4,
                // so its highlight starts at 2.
                if (this.activeUnit.statusType == 4)
                {
                    this.menuIndex = 2;
                }

                if (!this.heroTurn)
                {
                    // Enemies rebuild the flags each turn because mp changes; a skill entry whose
                    // group costs 12 mp is usable with mp 12 but not with mp 11.
                    this.affordableSkills = new boolean[this.activeUnit.skillCount];

                    for (int i = 0; i < this.activeUnit.skillCount; ++i)
                    {
                        if (GameConstants.skillGroups[this.activeUnit.skillEntries[i][0]].mpCost <= this.activeUnit.mp)
                        {
                            this.affordableSkills[i] = true;
                        }
                    }
                    break;
                }

                // For a hero the menu opening animation restarts, and updateEnemyTurn advances
                // menuDelay until keys are accepted.
                this.menuDelay = 0;
                break;
            case 5:
                // State 5 lists the active unit's skills from the top and shows the description of
                // entry 0, so the unit needs at least one skill entry.
                this.scrollPos = 0;
                this.scrollOffset = 0;
                this.allocateTextSlots(1);
                this.setTextLines(this.spriteFrames[3][this.activeUnit.skillEntries[this.scrollPos][0]], 148, 32, 0);
                this.setLayout(160, 52, 160, 16);
                break;
            case 6:
                // Coming back from the item card (state 22) keeps the open tab, scroll position
                // and selectedItem and only redraws the description; any other entry opens tab 4
                // and selects its first item, or null when that tab is empty.
                if (curState != 22)
                {
                    this.menuOpen = true;
                    this.scrollPos = 0;
                    this.scrollOffset = 0;
                    this.highlight = 4;
                    this.allocateTextSlots(1);
                    this.setLayout(160, 84, 160, 16);
                    this.collectPotions();
                    if (!this.displayList.isEmpty())
                    {
                        this.selectedItem = (Item)this.displayList.elementAt(0);
                        this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
                        break;
                    }

                    this.selectedItem = null;
                    break;
                }

                this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
                break;
            case 7:
                // State 7 is target selection; prepareAction makes the first choice.
                this.prepareAction();
                break;
            case 8:
                // phase remembers the state that raised the prompt so that handlePromptKey can
                // return there. pageIndex picks the prompt image that onShow draws.
                this.phase = curState;
                // Prompts raised from states 4, 5 and 7 use pages 0, 1 and 2; from any other state
                // the previous page is kept. Every branch returns after the same tail that ends
                // this method.
                switch (curState)
                {
                    case 4:
                        this.pageIndex = 0;
                        this.onEvent(curState, nextState);
                        this.state = nextState;
                        this.dirty = false;
                        return;
                    case 5:
                        this.pageIndex = 1;
                        this.onEvent(curState, nextState);
                        this.state = nextState;
                        this.dirty = false;
                        return;
                    case 7:
                        this.pageIndex = 2;
                        this.onEvent(curState, nextState);
                        this.state = nextState;
                        this.dirty = false;
                        return;
                    default:
                        this.onEvent(curState, nextState);
                        this.state = nextState;
                        this.dirty = false;
                        return;
                }
            case 10:
                // State 10 walks activeUnit to the walk target; phase records where the walk came
                // from so onHide knows what follows arrival: 9 leads to the action, 12 and 13 to
                // the next turn.
                this.phase = curState;
                this.activeUnit.setAnimation((byte)1);
                break;
            case 11:
                // State 11 plays the action; executeAction computes the amounts and prepares the
                // animations on entry.
                this.executeAction();
                break;
            case 12:
                // State 12 applies results; the background effect is cleared so it does not carry
                // into the walk home.
                this.actingUnit.ready = false;
                this.screenEffect = 0;
                this.effectTimer = 0;
                break;
            case 13:
                // State 13 fades out defeated units with animation file 301, which finishPhase
                // releases once the fade is over.
                this.fadeFrame = 0;
                GameEngine.sceneData.loadFile("/s/301.otr", 301);

                // Every fallen unit loses its buffs and status and takes pose 3. Only enemies
                // (side 2) leave the field, so only they fade and are removed later; fallen heroes
                // stay listed with hp 0.
                for (int i = 0; i < this.unitsByRow.size(); ++i)
                {
                    Actor2 unit = (Actor2)this.unitsByRow.elementAt(i);
                    if (!unit.alive)
                    {
                        unit.atkBonus = 0;
                        unit.defBonus = 0;
                        unit.poisonPerTurn = 0;
                        unit.statusTurns = 0;
                        unit.statusType = 0;
                        unit.setAnimation((byte)3);
                        if (unit.side == 2)
                        {
                            unit.onField = false;
                        }
                    }
                }
                break;
            case 14:
            {
                // State 14 is victory: page 3 of the message bar, with track 2 started only when
                // it is not already the last track played.
                this.pageIndex = 3;
                this.trackId = 2;
                if (this.lastTrack != this.trackId)
                {
                    this.lastTrack = this.trackId;
                    this.playTrack(this.trackId, 1);
                }

                // roll each enemy's drop table
                for (int i = 0; i < this.enemies.length; ++i)
                {
                    for (int j = 0; j < this.enemies[i].dropTable.length; ++j)
                    {
                        // A drop happens when a roll of 1 to 100 is at or below the entry's chance
                        // in column 1, so a chance of 30 drops on 30 of 100 rolls and a chance of
                        // 0 never drops; column 0 is the item id.
                        short dropId = -1;
                        if (GameScreenCanvas.randomInt(1, 100) <= this.enemies[i].dropTable[j][1] && this.enemies[i].dropTable[j][1] > 0)
                        {
                            dropId = this.enemies[i].dropTable[j][0];
                        }

                        if (dropId >= 0)
                        {
                            // Monster.dropList grows by one element per drop by copying the old
                            // array, so three drops from any enemies give a list of length 3 in
                            // roll order.
                            if (Monster.dropList == null)
                            {
                                Monster.dropList = new Item[1];
                                Monster.dropList[0] = new Item();
                                Monster.dropList[0].init(dropId);
                            }
                            else
                            {
                                Item[] grown = new Item[Monster.dropList.length + 1];
                                System.arraycopy(Monster.dropList, 0, grown, 0, Monster.dropList.length);
                                grown[grown.length - 1] = new Item();
                                grown[grown.length - 1].init(dropId);
                                Monster.dropList = null;
                                Monster.dropList = grown;
                            }
                        }
                    }
                }

                for (int i = 0; i < this.enemies.length; ++i)
                {
                    Monster.goldDrop += this.enemies[i].reward;
                }

                Actor2 highest = this.heroes[0];

                for (int i = 1; i < this.heroes.length; ++i)
                {
                    if (highest.level < this.heroes[i].level)
                    {
                        highest = this.heroes[i];
                    }
                }

                // expPerMember gets the highest-level unit of heroes. On a tie the earlier unit is
                // kept.
                Monster.expReward = (short)Combat.expPerMember(this.enemies, highest);
                // Keys are only read while heroTurn is true. It is set here because the last unit
                // to act may have been on side 2.
                this.heroTurn = true;
                break;
            }
            case 15:
                // State 15 hands out experience hero by hero from unitIndex. Fallen heroes and
                // heroes at level 99 are skipped, and unitIndex may run past the end, which onHide
                // turns into state 1.
                while (this.unitIndex < this.heroes.length && (!this.heroes[this.unitIndex].alive || this.heroes[this.unitIndex].level >= 99))
                {
                    ++this.unitIndex;
                }
                break;
            case 16:
                // State 16 applies one level to the hero at unitIndex on entry; re-entering it
                // from handleLevelUpKey applies the next level.
                this.heroes[this.unitIndex].levelUp();
                this.animFrame = 0;
                break;
            case 17:
                // State 17 shows the level-up message before state 16 shows the level itself.
                this.pageIndex = 5;
                break;
            case 19:
                // State 19 moves the drops into the bag and the loot summary and adds the gold.
                // refreshLootArray rebuilds the whole array on every pass, so after the loop
                // lootArray matches lootList.
                if (Monster.dropList != null)
                {
                    for (int i = 0; i < Monster.dropList.length; ++i)
                    {
                        // The bag gets its own item: addLootItem counts repeated drops on the
                        // list entry, which must not be an item the bag stacks onto as well.
                        GameCanvas.addItemById(Monster.dropList[i].id);
                        this.addLootItem(Monster.dropList[i]);
                        this.refreshLootArray();
                    }
                }

                Hero.gold += Monster.goldDrop;
                this.setLayout(78, 64, 78, 16);
                this.scrollPos = 0;
                this.scrollOffset = 0;
                break;
            case 20:
                // State 20 is defeat: page 4 and track 3; heroTurn is forced true so the defeat
                // message accepts a key even when an enemy made the last move.
                this.pageIndex = 4;
                this.trackId = 3;
                if (this.lastTrack != this.trackId)
                {
                    this.lastTrack = this.trackId;
                    this.playTrack(this.trackId, 1);
                }

                this.heroTurn = true;
                break;
            case 22:
                // State 22 shows the selected item's card, relaying the description for the wider
                // 152 by 64 text area.
                if (this.selectedItem != null)
                {
                    this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 152, 64, 0);
                }
                break;
            default:
                break;
        }

        this.onEvent(curState, nextState);
        this.state = nextState;
        this.dirty = false;
    }

    public void releaseKey(int key)
    {
    }

    public void handleKey(int key)
    {
        // heroTurn is true on turns of units not on side 2 and after states 14 and 20 are
        // entered. On other turns keys do nothing.
        if (!this.heroTurn)
        {
            return;
        }

        // Each listed state has its own handler; in any other state a key only clears redrawScene.
        switch (this.state)
        {
            case 4:
                this.handleMenuKey(key);
                break;
            case 5:
                this.handleSkillListKey(key);
                break;
            case 6:
                this.handleItemKey(key);
                break;
            case 7:
                this.handleUnitKey(key);
                break;
            case 8:
                this.handlePromptKey(key);
                break;
            case 14:
                this.handleVictoryKey(key);
                break;
            case 16:
                this.handleLevelUpKey(key);
                break;
            case 17:
                this.handleLevelUpMessageKey(key);
                break;
            case 18:
                this.handleNewSkillKey(key);
                break;
            case 19:
                this.handleLootKey(key);
                break;
            case 20:
                this.handleDefeatKey(key);
                break;
            case 22:
                this.handleItemCardKey(key);
                break;
            default:
                this.redrawScene = false;
                break;
        }
    }

    /**
     * Per-update logic of each state; transitions happen here or in the key handlers, while onShow
     * only draws. States 0, 1 and 21 wait six updates on blinkTick before moving on.
     */
    public void onHide()
    {
        switch (this.state)
        {
            case 0:
                // State 0 is the opening; after the wait the first unit's turn begins.
                this.redrawScene = true;
                if (++this.blinkTick > 5)
                {
                    this.blinkTick = 0;
                    this.setState(this.state, (byte)2);
                }
                break;
            case 1:
                // State 1 ends the battle after the experience pass or a successful escape.
                this.redrawScene = true;
                if (++this.blinkTick > 5)
                {
                    this.blinkTick = 0;
                    this.leaveBattle();
                }
                break;
            case 2:
                this.redrawScene = true;
                this.advanceTurn();
                break;
            case 3:
                // State 3 waits for the status damage pose and its number before deciding the
                // turn.
                this.checkTurnEnd();
                break;
            case 4:
                // State 4: an enemy picks its action on the first update, a hero waits for input
                // while the menu opens.
                this.redrawScene = true;
                this.updateEnemyTurn();
                break;
            case 7:
                if (this.heroTurn)
                {
                    return;
                }

                // An enemy confirms the target prepareAction chose without a cursor step;
                // walkTargetSaved is cleared as handleUnitKey does for heroes.
                this.walkTargetSaved = false;
                this.setState(this.state, (byte)9);
                break;
            case 9:
                this.chooseTargets();
                break;
            case 10:
            {
                this.redrawScene = true;
                // reachesPoint reports arrival at the walk target; the row order is rebuilt on
                // every update of the walk because posY can change.
                boolean arrived = false;
                if (this.activeUnit.reachesPoint(this.walkTargetX, this.walkTargetY))
                {
                    arrived = true;
                }

                this.resortUnits();
                if (arrived)
                {
                    // Phase 9 starts the action, 12 ends the turn, and 13 first checks for victory
                    // or defeat, since a unit fell during the action.
                    switch (this.phase)
                    {
                        case 9:
                            this.setState(this.state, (byte)11);
                            break;
                        case 12:
                            this.activeUnit.setAnimation((byte)0);
                            this.advanceToNextUnit();
                            break;
                        case 13:
                            if (this.enemyCount <= 0)
                            {
                                this.activeUnit.setAnimation((byte)0);
                                this.setState(this.state, (byte)14);
                                return;
                            }

                            if (this.playerCount <= 0)
                            {
                                this.activeUnit.setAnimation((byte)0);
                                this.setState(this.state, (byte)20);
                                return;
                            }

                            this.activeUnit.setAnimation((byte)0);
                            this.advanceToNextUnit();
                            break;
                        default:
                            break;
                    }
                }

                this.dirty = true;
                break;
            }
            case 11:
                this.finishAction();
                break;
            case 12:
                this.applyActionResult();
                break;
            case 13:
                this.finishPhase();
                break;
            case 15:
                // In state 15 unitIndex points at a hero that can gain experience, or past the end
                // when none are left.
                if (this.unitIndex >= this.heroes.length)
                {
                    this.setState(this.state, (byte)1);
                }
                else
                {
                    // Each unit that gets a pass receives expReward once, on its first update in
                    // state 15. pendingLevelUps counts the steps still to show.
                    this.heroes[this.unitIndex].exp += Monster.expReward;
                    // Combat.levelUpsDue gives how many levels the new total earns; state 17 then
                    // leads into state 16 for each of them.
                    this.pendingLevelUps = Combat.levelUpsDue(this.heroes[this.unitIndex]);
                    if (this.pendingLevelUps > 0)
                    {
                        this.setState(this.state, (byte)17);
                        return;
                    }

                    // No level-up: move to the next hero, and re-entering state 15 runs its skip
                    // loop again.
                    ++this.unitIndex;
                    if (this.unitIndex >= this.heroes.length)
                    {
                        this.setState(this.state, (byte)1);
                    }
                    else
                    {
                        this.setState(this.state, (byte)15);
                    }
                }
                break;
            case 16:
                // State 16 plays for 36 frames. handleLevelUpKey jumps to the end on the first
                // press.
                if (this.animFrame < 36)
                {
                    ++this.animFrame;
                }
                break;
            case 21:
                // State 21 leaves the defeat screen for the title screen after the wait,
                // refreshing and resetting missionManager first.
                this.redrawScene = true;
                if (++this.blinkTick > 5)
                {
                    this.blinkTick = 0;
                    this.midlet.missionManager.refreshView();
                    this.midlet.missionManager.reset();
                    this.midlet.loadScreen.enter(this, this.midlet.titleScreen, (byte)12);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state. Most states repaint the field only when redrawScene is set and then
     * clear it, while states 3, 7, 11 and 13 repaint it every frame because sprites, numbers, the
     * cursor or the fade change; the name bar and unit panel are drawn in every listed state.
     */
    public void onShow()
    {
        switch (this.state)
        {
            case 0:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawBlackout();
                break;
            case 1:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawFlash();
                break;
            case 2:
            case 10:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                break;
            case 3:
                this.paintField();
                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                break;
            case 4:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                // The command menu is drawn only on hero turns; an enemy leaves state 4 on its
                // first update.
                if (this.heroTurn)
                {
                    this.drawCommandMenu();
                }
                break;
            case 5:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawCharacterScreen(this.activeUnit, 92, 78, true);
                break;
            case 6:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawShopScreen(92, 78);
                break;
            case 7:
                this.paintField();
                // Target selection shows the panel of the first selected target and a badge at
                // 171, 280, the spot pointerUnit treats as the back button.
                this.drawMapNameBar((Actor2)this.selectedTargets.elementAt(0));
                this.drawUnitInfoBar((Actor2)this.selectedTargets.elementAt(0));
                this.drawNumberBadge(171, 280, 1);
                break;
            case 8:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                // The prompt keeps the panel that was on screen when it was raised: the active
                // unit for menu and skill prompts, the first selected target for target prompts.
                switch (this.phase)
                {
                    case 4:
                    case 5:
                        this.drawMapNameBar(this.activeUnit);
                        this.drawUnitInfoBar(this.activeUnit);
                        break;
                    case 7:
                        this.drawMapNameBar((Actor2)this.selectedTargets.elementAt(0));
                        this.drawUnitInfoBar((Actor2)this.selectedTargets.elementAt(0));
                        break;
                    default:
                        break;
                }

                // pageIndex, set in setState, picks the message image.
                this.drawMessageBar(this.spriteFrames[6][this.pageIndex]);
                break;
            case 11:
                this.paintField();
                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                break;
            case 13:
                this.paintField();
                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                break;
            case 14:
            case 20:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawMessageBar(this.spriteFrames[6][this.pageIndex]);
                break;
            case 16:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                // States 16 to 18 show the hero receiving experience, not activeUnit.
                this.drawMapNameBar(this.heroes[this.unitIndex]);
                this.drawUnitInfoBar(this.heroes[this.unitIndex]);
                this.drawUnitDetail(92, 78, this.heroes[this.unitIndex]);
                break;
            case 17:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.heroes[this.unitIndex]);
                this.drawUnitInfoBar(this.heroes[this.unitIndex]);
                this.drawMessageBar(this.spriteFrames[6][this.pageIndex]);
                break;
            case 18:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.heroes[this.unitIndex]);
                this.drawUnitInfoBar(this.heroes[this.unitIndex]);
                this.drawNewSkillNotice(0, 160, 360, 40, this.heroes[this.unitIndex]);
                break;
            case 19:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawBattleResult(129, 110, 102, 140);
                break;
            case 21:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                this.drawMessageBar(this.spriteFrames[6][this.pageIndex]);
                this.drawFlash();
                break;
            case 22:
                if (this.redrawScene)
                {
                    this.paintField();
                    this.redrawScene = false;
                }

                this.drawMapNameBar(this.activeUnit);
                this.drawUnitInfoBar(this.activeUnit);
                // The card reads selectedItem, which handleItemKey opens only when it is not null.
                this.drawDetailPanel(92, 78, (Object)this.selectedItem);
                break;
            default:
                break;
        }
    }

    /**
     * enemies and heroes must be set before this call. The first unit in initiative order opens
     * the battle.
     */
    public void setMidlet(GameScreenCanvas midlet)
    {
        this.midlet = midlet;
        this.buildTurnOrder();
        this.unitIndex = 0;
        this.activeUnit = (Actor2)this.turnOrder.elementAt(this.unitIndex);
        this.heroTurn = this.activeUnit.side != 2;
        this.menuIndex = 0;
        // One lane per effectLane value, so each unit's effectLane has to be 0, 1 or 2.
        this.effects = new Vector[3];

        for (int i = 0; i < this.effects.length; ++i)
        {
            this.effects[i] = new Vector();
        }
    }

    /**
     * Fills turnOrder and unitsByRow from heroes and enemies, resets each unit's pose and each
     * hero's defend flag, and starts both living counts at the array sizes.
     */
    private void buildTurnOrder()
    {
        // heroes fill the front of the array and enemies the rest before sorting.
        Actor2[] all = new Actor2[this.enemies.length + this.heroes.length];
        this.playerCount = (byte)this.heroes.length;

        for (int i = 0; i < this.heroes.length; ++i)
        {
            this.heroes[i].defending = false;
            this.heroes[i].setAnimation((byte)0);
            all[i] = this.heroes[i];
        }

        this.enemyCount = this.enemies.length;

        for (int i = 0; i < this.enemies.length; ++i)
        {
            this.enemies[i].setAnimation((byte)0);
            all[this.heroes.length + i] = this.enemies[i];
        }

        // bubble sort by initiative, ties broken by the lower tiebreak value
        boolean swap = false;

        // Higher initiative moves to the front: units with 8 and 5 end up as 8 then 5, and two
        // units with initiative 6 and tiebreaks 3 and 1 end up with the tiebreak 1 unit first.
        for (int i = 0; i < all.length - 1; ++i)
        {
            for (int j = 0; j < all.length - i - 1; ++j)
            {
                if (all[j].initiative < all[j + 1].initiative)
                {
                    swap = true;
                }
                else if (all[j].initiative == all[j + 1].initiative && all[j].tiebreak > all[j + 1].tiebreak)
                {
                    swap = true;
                }

                if (swap)
                {
                    Actor2 tmp = all[j];
                    all[j] = all[j + 1];
                    all[j + 1] = tmp;
                    swap = false;
                }
            }
        }

        this.turnOrder = new Vector();

        for (int i = 0; i < all.length; ++i)
        {
            this.turnOrder.addElement(all[i]);
        }

        // sortByRow reorders `all` in place, so turnOrder must be filled before this call.
        // Afterwards turnOrder keeps initiative order for taking turns and unitsByRow keeps row
        // order for drawing. The two vectors hold the same units in different orders.
        this.sortByRow(all);
        this.unitsByRow = new Vector();

        for (int i = 0; i < all.length; ++i)
        {
            this.unitsByRow.addElement(all[i]);
        }
    }

    /**
     * Re-sorts unitsByRow by copying it out, sorting and writing back into the same Vector; called
     * on every update of state 10.
     */
    private void resortUnits()
    {
        Actor2[] all = new Actor2[this.unitsByRow.size()];

        for (int i = 0; i < this.unitsByRow.size(); ++i)
        {
            all[i] = (Actor2)this.unitsByRow.elementAt(i);
        }

        this.sortByRow(all);

        for (int i = 0; i < all.length; ++i)
        {
            this.unitsByRow.setElementAt(all[i], i);
        }
    }

    // sorts by vertical position for drawing; the acting unit goes after others on the same row
    private void sortByRow(Actor2[] array)
    {
        boolean swap = false;

        for (int i = 0; i < array.length - 1; ++i)
        {
            for (int j = 0; j < array.length - i - 1; ++j)
            {
                if (array[j].posY > array[j + 1].posY)
                {
                    swap = true;
                }
                else if (array[j] == this.actingUnit && array[j].posY == array[j + 1].posY)
                {
                    swap = true;
                }

                if (swap)
                {
                    Actor2 tmp = array[j];
                    array[j] = array[j + 1];
                    array[j + 1] = tmp;
                    swap = false;
                }
            }
        }
    }

    private void advanceToNextUnit()
    {
        // The search starts just after the active unit and wraps with %=. With four units and the
        // active one at index 3, index 0 is checked next. An active unit that finishPhase took out
        // of turnOrder left the next unit at its index, unitIndex. At least one unit in turnOrder
        // must be alive or the loop never ends.
        int index = this.turnOrder.indexOf(this.activeUnit);
        this.unitIndex = index < 0 ? this.unitIndex : index + 1;

        // skip defeated units, wrapping around the turn order
        while (!((Actor2)this.turnOrder.elementAt(this.unitIndex %= this.turnOrder.size())).alive)
        {
            ++this.unitIndex;
        }

        this.activeUnit = (Actor2)this.turnOrder.elementAt(this.unitIndex);
        // heroTurn is recomputed for the new unit, and state 2 starts its turn.
        this.heroTurn = this.activeUnit.side != 2;
        this.setState(this.state, (byte)2);
    }

    /**
     * Drops numbers that have played their 8 frames from every lane; checkTurnEnd and finishAction
     * call it before testing whether the lanes are empty.
     */
    private void removeDeadEffects()
    {
        for (int i = 0; i < this.effects.length; ++i)
        {
            for (int j = 0; j < this.effects[i].size(); ++j)
            {
                FloatingNumber number = (FloatingNumber)this.effects[i].elementAt(j);
                if (number.frame >= 8)
                {
                    this.effects[i].removeElement(number);
                }
            }
        }
    }

    /**
     * Sets the done flags of the primary animation's two layers and, until the first hit frame,
     * watches both layers for one; that frame starts the secondary animation. Layer 1 is the front
     * layer and layer 0 the back layer, as drawRowEffectsFront and drawRowEffectsBack use them.
     */
    private void updatePrimaryAnimation()
    {
        if (this.primaryFrontFrame >= GameEngine.sceneData.getStepCount(this.currentAction.primaryIndex, 1))
        {
            this.primaryFrontDone = true;
        }

        if (this.primaryBackFrame >= GameEngine.sceneData.getStepCount(this.currentAction.primaryIndex, 0))
        {
            this.primaryBackDone = true;
        }

        // The hit test only runs until the first hit frame. After that secondaryStarted stays set
        // for the rest of the action.
        if (!this.secondaryStarted && (!this.primaryFrontDone || !this.primaryBackDone))
        {
            // a frame flagged as a hit starts the target-side animation
            boolean hitFrame = false;
            if (!this.primaryFrontDone)
            {
                short frameId;
                // Column 4 of setRows gives the stride of the frame list that starts at column
                // 5. When it is 0, move n reads column n + 5. Otherwise there are two columns per
                // move, so move 3 reads column 11.
                if (GameEngine.sceneData.setRows[this.currentAction.primaryIndex][1][4] == 0)
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.primaryIndex][1][this.primaryFrontFrame * 1 + 5];
                }
                else
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.primaryIndex][1][this.primaryFrontFrame * 2 + 5];
                }

                // A positive column 1 in frameRows marks a hit frame.
                if (GameEngine.sceneData.frameRows[this.currentAction.primaryIndex][frameId][1] > 0)
                {
                    hitFrame = true;
                }
            }

            if (!this.primaryBackDone)
            {
                short frameId;
                if (GameEngine.sceneData.setRows[this.currentAction.primaryIndex][0][4] == 0)
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.primaryIndex][0][this.primaryBackFrame * 1 + 5];
                }
                else
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.primaryIndex][0][this.primaryBackFrame * 2 + 5];
                }

                if (GameEngine.sceneData.frameRows[this.currentAction.primaryIndex][frameId][1] > 0)
                {
                    hitFrame = true;
                }
            }

            if (hitFrame)
            {
                this.secondaryStarted = true;
            }
        }
    }

    /**
     * Like updatePrimaryAnimation for the secondary animation, but every update that lands on a
     * hit frame applies one share of the step: each target gets its damageValues entry, a floating
     * number and a pose. An amount of 30 whose secondary counts three hit frames in hitStepCounts
     * was divided to 10 in executeAction, and each of the three hits takes 10 hp.
     */
    private void updateSecondaryAnimation()
    {
        if (this.secondaryFrontFrame >= GameEngine.sceneData.getStepCount(this.currentAction.secondaryIndex, 1))
        {
            this.secondaryFrontDone = true;
        }

        if (this.secondaryBackFrame >= GameEngine.sceneData.getStepCount(this.currentAction.secondaryIndex, 0))
        {
            this.secondaryBackDone = true;
        }

        if (!this.secondaryFrontDone || !this.secondaryBackDone)
        {
            boolean hitFrame = false;
            if (!this.secondaryFrontDone)
            {
                short frameId;
                if (GameEngine.sceneData.setRows[this.currentAction.secondaryIndex][1][4] == 0)
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.secondaryIndex][1][this.secondaryFrontFrame * 1 + 5];
                }
                else
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.secondaryIndex][1][this.secondaryFrontFrame * 2 + 5];
                }

                if (GameEngine.sceneData.frameRows[this.currentAction.secondaryIndex][frameId][1] > 0)
                {
                    hitFrame = true;
                }
            }

            if (!this.secondaryBackDone)
            {
                short frameId;
                if (GameEngine.sceneData.setRows[this.currentAction.secondaryIndex][0][4] == 0)
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.secondaryIndex][0][this.secondaryBackFrame * 1 + 5];
                }
                else
                {
                    frameId = GameEngine.sceneData.setRows[this.currentAction.secondaryIndex][0][this.secondaryBackFrame * 2 + 5];
                }

                if (GameEngine.sceneData.frameRows[this.currentAction.secondaryIndex][frameId][1] > 0)
                {
                    hitFrame = true;
                }
            }

            if (hitFrame)
            {
                // For items, applyItemEffect makes the stat change and hp is not adjusted below.
                // Type 11 items may pick fallen units (see prepareAction), so each fallen
                // target is counted back into playerCount first.
                if (this.actingUnit.actionKind == 3)
                {
                    if (this.selectedItem.type == 11)
                    {
                        for (int i = 0; i < this.targets.size(); ++i)
                        {
                            if (!((Actor2)this.targets.elementAt(i)).alive)
                            {
                                ++this.playerCount;
                            }
                        }
                    }

                    this.applyItemEffect(this.targets, this.selectedItem);
                }

                for (int i = 0; i < this.targets.size(); ++i)
                {
                    FloatingNumber number = new FloatingNumber();
                    // Numbers go 15 px left of side 0 targets and 15 px right of any other.
                    number.x = ((Actor2)this.targets.elementAt(i)).posX + (((Actor2)this.targets.elementAt(i)).side == 0 ? -15 : 15);
                    number.y = ((Actor2)this.targets.elementAt(i)).posY;
                    number.highlighted = this.criticalHit;
                    // colorIndex is 0 for hostile steps (targetSide 0) and 1 for targetSide 1 or
                    // 2; drawFloatingNumber turns it into digit image 4 or 6, one higher when
                    // criticalHit highlights it.
                    number.colorIndex = (this.currentAction.targetSide + 1) / 2;
                    number.value = this.damageValues[i];
                    number.frame = 0;
                    this.effects[((Actor2)this.targets.elementAt(i)).effectLane].addElement(number);
                    // A hostile hit plays pose 2 on the target and clears ready, so finishAction
                    // waits until paintField sees the pose end; targetSide 1 targets other than
                    // the actor go idle.
                    if (this.currentAction.targetSide == 0)
                    {
                        ((Actor2)this.targets.elementAt(i)).ready = false;
                        ((Actor2)this.targets.elementAt(i)).setAnimation((byte)2);
                    }
                    else if (this.currentAction.targetSide == 1 && (Actor2)this.targets.elementAt(i) != this.actingUnit)
                    {
                        ((Actor2)this.targets.elementAt(i)).ready = false;
                        ((Actor2)this.targets.elementAt(i)).setAnimation((byte)0);
                    }

                    if (this.actingUnit.actionKind != 3)
                    {
                        // A target already at 0 hp or a blocked target (-1) is skipped, so a
                        // fallen target is not counted out again by a later hit of the same step.
                        if (((Actor2)this.targets.elementAt(i)).hp <= 0 || this.damageValues[i] == -1)
                        {
                            continue;
                        }

                        // Hostile steps subtract; friendly steps add and clamp to maxHp, so hp 90
                        // of 100 healed by 25 ends at 100.
                        if (this.currentAction.targetSide == 0)
                        {
                            ((Actor2)this.targets.elementAt(i)).hp -= this.damageValues[i];
                        }
                        else
                        {
                            ((Actor2)this.targets.elementAt(i)).hp += this.damageValues[i];
                            ((Actor2)this.targets.elementAt(i)).hp = Math.min(((Actor2)this.targets.elementAt(i)).hp, ((Actor2)this.targets.elementAt(i)).maxHp);
                        }
                    }

                    // Reaching 0 clamps hp and counts the target out of its side; alive is cleared
                    // later by applyActionResult.
                    if (((Actor2)this.targets.elementAt(i)).hp <= 0)
                    {
                        ((Actor2)this.targets.elementAt(i)).hp = 0;
                        if (((Actor2)this.targets.elementAt(i)).side == 2)
                        {
                            --this.enemyCount;
                        }
                        else
                        {
                            --this.playerCount;
                        }
                    }
                }

                // screenEffect picks the background effect in drawBackgroundStage and effectTimer sets
                // its length in frames: 9 for timing 4, otherwise 6. A plain attack with
                // criticalHit always uses mode 1 for 6 frames.
                this.screenEffect = this.currentAction.timing;
                switch (this.screenEffect)
                {
                    case 4:
                        this.effectTimer = 9;
                        break;
                    default:
                        this.effectTimer = 6;
                        break;
                }

                if (this.criticalHit && this.actingUnit.actionKind == 0)
                {
                    this.screenEffect = 1;
                    this.effectTimer = 6;
                }
            }
        }
    }

    /**
     * Starts targeting for the chosen command. Team and mode come from selectedItem for items and
     * from the skill group otherwise; mode 1 selects candidates all at once, any other mode a
     * single one.
     */
    private void prepareAction()
    {
        // Builds the first selection for the target cursor in state 7. When heroTurn is false,
        // onHide confirms it on the next frame without input.
        this.actingUnit = this.activeUnit;
        // ready stays false until paintField sees the actor's action pose return to frame 0 in
        // state 11.
        this.actingUnit.ready = false;
        this.selectedTargets = null;
        this.selectedTargets = new Vector();
        byte targetTeam;
        byte targetMode;
        if (this.actingUnit.actionKind == 3)
        {
            targetTeam = this.selectedItem.targetTeam;
            targetMode = this.selectedItem.targetMode;
        }
        else
        {
            targetTeam = GameConstants.skillGroups[this.actionGroup].targetTeam;
            targetMode = GameConstants.skillGroups[this.actionGroup].targetMode;
        }

        Actor2[] candidates = this.selectUnits(targetTeam == 0);
        if (targetMode != 1)
        {
            int start = 0;
            if (!this.heroTurn)
            {
                start = GameScreenCanvas.randomInt(0, candidates.length - 1);
            }

            for (int i = 0; i < candidates.length; ++i)
            {
                // Type 11 items may pick fallen units; everything else takes the first living
                // candidate. A player's choice starts at index 0 and an enemy's at a random index,
                // wrapping around. If no candidate qualifies, selectedTargets stays empty.
                if (candidates[(i + start) % candidates.length].alive || this.actingUnit.actionKind == 3 && this.selectedItem.type == 11)
                {
                    this.selectedTargets.addElement(candidates[(i + start) % candidates.length]);
                    return;
                }
            }
            return;
        }

        // Mode 1 takes every living candidate in array order, or every candidate for type 11
        // items.
        for (int i = 0; i < candidates.length; ++i)
        {
            if (candidates[i].alive || this.actingUnit.actionKind == 3 && this.selectedItem.type == 11)
            {
                this.selectedTargets.addElement(candidates[i]);
            }
        }
    }

    private Actor2[] selectUnits(boolean targetOpponents)
    {
        // On a turn with heroTurn true, targetTeam 0 selects enemies and anything else selects
        // heroes. With heroTurn false the result is reversed, so team 0 always means the
        // actor's opponents.
        if (this.heroTurn ^ targetOpponents)
        {
            return this.heroes;
        }

        return this.enemies;
    }

    /**
     * Position of unit in array by identity, or -1 when it is absent.
     */
    private int indexOfUnit(Actor2[] array, Actor2 unit)
    {
        int index = -1;

        for (int i = 0; i < array.length; ++i)
        {
            if (array[i] == unit)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Moves the cursor forward with wrap-around to the next candidate that can be targeted,
     * stopping when the scan comes back to unit; in a three-unit array from index 2 it checks 0,
     * then 1. If no other candidate qualifies, unit is returned and the cursor stays. unit has to
     * be in array.
     */
    private Actor2 nextAvailableUnit(Actor2[] array, Actor2 unit)
    {
        int start = this.indexOfUnit(array, unit);

        for (int i = (start + 1) % array.length; i != start; i++, i %= array.length)
        {
            if (array[i].alive || this.actingUnit.actionKind == 3 && this.selectedItem.type == 11)
            {
                return array[i];
            }
        }

        return unit;
    }

    /**
     * Backward counterpart of nextAvailableUnit: from index 0 of three it checks 2, then 1, and
     * returns unit when neither qualifies.
     */
    private Actor2 previousAvailableUnit(Actor2[] array, Actor2 unit)
    {
        int start = this.indexOfUnit(array, unit);
        int i = start - 1;

        while (true)
        {
            if (i < 0)
            {
                i = array.length - 1;
            }

            if (i == start)
            {
                return unit;
            }

            if (array[i].alive || this.actingUnit.actionKind == 3 && this.selectedItem.type == 11)
            {
                return array[i];
            }

            --i;
        }
    }

    // picks the point the acting unit walks to for the action
    private void walkToActionPoint(int effectKind)
    {
        // Kind 0 walks back to the actor's own home point, 1 approaches the target, 2 goes to x
        // 180 at y 180 and 3 goes to x 180 on the first target's row; each of these then enters
        // state 10 with phase set to the current state.
        switch (effectKind)
        {
            case 0:
                this.walkTargetX = this.actingUnit.homeX;
                this.walkTargetY = this.actingUnit.homeY;
                this.setState(this.state, (byte)10);
                break;
            case 1:
                if (this.currentAction.secondaryType == 0)
                {
                    // This is the same test as in selectUnits, so it is true exactly when the
                    // targets come from heroes. The actor stops 48 px to the left of a hero
                    // target and 48 px to the right of an enemy; a target at x 320 puts walkTargetX
                    // at 272.
                    if (this.heroTurn ^ this.currentAction.targetSide == 0)
                    {
                        this.walkTargetX = ((Actor2)this.targets.elementAt(0)).posX - 48;
                    }
                    else
                    {
                        this.walkTargetX = ((Actor2)this.targets.elementAt(0)).posX + 48;
                    }

                    this.walkTargetY = ((Actor2)this.targets.elementAt(0)).posY;
                    // Only hostile single-target steps record the spot. A later step of the same
                    // group with a broader target type walks back to it instead of to the formation
                    // middle. walkTargetSaved is cleared whenever a new action is confirmed.
                    if (this.currentAction.targetSide == 0)
                    {
                        this.walkTargetSaved = true;
                        this.savedWalkTargetX = this.walkTargetX;
                        this.savedWalkTargetY = this.walkTargetY;
                    }
                }
                else if (this.walkTargetSaved)
                {
                    this.walkTargetX = this.savedWalkTargetX;
                    this.walkTargetY = this.savedWalkTargetY;
                }
                else
                {
                    // With no single target and no saved spot, the actor stops 48 px short of the
                    // middle slot of a three-unit formation on the target side. That is 295 - 48 =
                    // 247 facing heroes and 65 + 48 = 113 facing enemies, at y 180.
                    if (this.heroTurn ^ this.currentAction.targetSide == 0)
                    {
                        this.walkTargetX = rightSlots[2][1][0] - 48;
                    }
                    else
                    {
                        this.walkTargetX = leftSlots[2][1][0] + 48;
                    }

                    // y 180 is the row of the single-unit slot.
                    this.walkTargetY = leftSlots[0][0][1];
                }

                this.setState(this.state, (byte)10);
                break;
            case 2:
                // x 180 is half the 360 px width used by the screen fills.
                this.walkTargetX = 180;
                this.walkTargetY = leftSlots[0][0][1];
                this.setState(this.state, (byte)10);
                break;
            case 3:
                this.walkTargetX = 180;
                this.walkTargetY = ((Actor2)this.targets.elementAt(0)).posY;
                this.setState(this.state, (byte)10);
                break;
            default:
                break;
        }
    }

    /**
     * Entry work of state 11: sets the actor's pose, loads the animation files, computes each
     * target's per-hit amount and resets the animation counters and row lists that paintField and
     * finishAction read.
     */
    private void executeAction()
    {
        switch (this.activeUnit.actionKind)
        {
            case 0:
                this.activeUnit.setAnimation((byte)4);
                break;
            case 1:
            case 3:
                // Skills and items take the pose from column 3 of the current step row.
                this.activeUnit.setAnimation((byte)GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][3]);
                break;
            default:
                break;
        }

        if (this.currentAction.usesPrimary)
        {
            // Animation files load from /s/<index>.otr under their own index; applyActionResult
            // releases both when the step ends.
            GameEngine.sceneData.loadFile("/s/" + this.currentAction.primaryIndex + ".otr", this.currentAction.primaryIndex);
        }

        GameEngine.sceneData.loadFile("/s/" + this.currentAction.secondaryIndex + ".otr", this.currentAction.secondaryIndex);
        // One entry per target, in targets order. updateSecondaryAnimation reads it by the same
        // index when applying hits and creating numbers.
        this.damageValues = new int[this.targets.size()];

        for (int i = 0; i < this.damageValues.length; ++i)
        {
            int amount = 0;
            if (this.actingUnit.actionKind != 3)
            {
                // Column 2 of the step picks the formula and column 1 is its parameter: 0 plain
                // damage, 1 skill damage, 2 a support amount that ignores the target and its block
                // flag, 3 the secondary formula. A blocked target gets -1 from the hostile
                // formulas.
                switch (GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][2])
                {
                    case 0:
                        if (!this.targetBlocked[i])
                        {
                            amount = Combat.calcDamage(this.actingUnit, (Actor2)this.targets.elementAt(i), this.criticalHit);
                            break;
                        }
                        amount = -1;
                        break;
                    case 1:
                        if (!this.targetBlocked[i])
                        {
                            amount = Combat.calcSkillDamage(this.actingUnit, (Actor2)this.targets.elementAt(i), GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][1], this.criticalHit);
                            break;
                        }
                        amount = -1;
                        break;
                    case 2:
                        amount = Combat.calcSupport(this.actingUnit, GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][1]);
                        break;
                    case 3:
                        if (!this.targetBlocked[i])
                        {
                            amount = Combat.calcSecondary(this.actingUnit, (Actor2)this.targets.elementAt(i), GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][1], this.criticalHit);
                            break;
                        }
                        amount = -1;
                        break;
                    default:
                        break;
                }
            }
            else if (this.selectedItem.hpBonus > 0)
            {
                amount = this.selectedItem.hpBonus;
            }
            else if (this.selectedItem.mpBonus > 0)
            {
                amount = this.selectedItem.mpBonus;
            }
            else if (this.selectedItem.attackBonus > 0)
            {
                amount = this.selectedItem.attackBonus;
            }
            else if (this.selectedItem.defenseBonus > 0)
            {
                amount = this.selectedItem.defenseBonus;
            }
            else if (this.selectedItem.speedBonus > 0)
            {
                amount = this.selectedItem.speedBonus;
            }
            else if (this.selectedItem.magicBonus > 0)
            {
                amount = this.selectedItem.magicBonus;
            }
            else if (this.selectedItem.luckBonus > 0)
            {
                amount = this.selectedItem.luckBonus;
            }
            else if (this.selectedItem.resistBonus > 0)
            {
                amount = this.selectedItem.resistBonus;
            }

            // the amount is split across the hits of the secondary animation
            if (GameEngine.sceneData.hitStepCounts[this.currentAction.secondaryIndex][1] + GameEngine.sceneData.hitStepCounts[this.currentAction.secondaryIndex][0] > 0)
            {
                if (amount > 0)
                {
                    this.damageValues[i] = amount / (GameEngine.sceneData.hitStepCounts[this.currentAction.secondaryIndex][1] + GameEngine.sceneData.hitStepCounts[this.currentAction.secondaryIndex][0]);
                    this.damageValues[i] = Math.max(this.damageValues[i], 1);
                }
                else
                {
                    this.damageValues[i] = -1;
                }
            }
        }

        if (this.currentAction.usesPrimary)
        {
            // A layer with no steps starts done; without a primary animation the secondary starts
            // at once.
            this.primaryFrontDone = GameEngine.sceneData.getStepCount(this.currentAction.primaryIndex, 1) == 0;
            this.primaryBackDone = GameEngine.sceneData.getStepCount(this.currentAction.primaryIndex, 0) == 0;
            this.secondaryStarted = false;
        }
        else
        {
            this.primaryBackDone = true;
            this.primaryFrontDone = true;
            this.secondaryStarted = true;
        }

        this.secondaryFrontDone = GameEngine.sceneData.getStepCount(this.currentAction.secondaryIndex, 1) == 0;
        this.secondaryBackDone = GameEngine.sceneData.getStepCount(this.currentAction.secondaryIndex, 0) == 0;
        this.secondaryBackFrame = 0;
        this.primaryBackFrame = 0;
        this.secondaryFrontFrame = 0;
        this.primaryFrontFrame = 0;
        this.casterRowFirst = new Vector();
        this.casterRowLast = new Vector();
        this.targetRowFirst = new Vector();
        this.targetRowLast = new Vector();
        // The caster's row is needed only when a primary animation is drawn at the caster.
        if (this.currentAction.usesPrimary)
        {
            this.collectCasterRow();
        }

        this.collectTargetRows();
    }

    /**
     * Finds the first and last unit of the actor's row in unitsByRow and stores them as a single
     * pair, which drawRowEffectsBack and drawRowEffectsFront use to wrap the primary animation
     * around that row.
     */
    private void collectCasterRow()
    {
        Actor2 first = null;
        Actor2 last = null;
        this.casterRowFirst.removeAllElements();
        this.casterRowLast.removeAllElements();
        boolean inRow = false;

        // Relies on unitsByRow being sorted by posY, so the units in the actor's row form one run.
        // The scan stops at the first unit past that run.
        for (int i = 0; i < this.unitsByRow.size(); ++i)
        {
            Actor2 unit = (Actor2)this.unitsByRow.elementAt(i);
            if (!inRow)
            {
                if (unit.posY == this.actingUnit.posY)
                {
                    last = unit;
                    first = unit;
                    inRow = true;
                }
            }
            else
            {
                if (unit.posY != this.actingUnit.posY)
                {
                    this.casterRowFirst.addElement(first);
                    this.casterRowLast.addElement(last);
                    return;
                }

                last = unit;
            }
        }

        if (inRow)
        {
            this.casterRowFirst.addElement(first);
            this.casterRowLast.addElement(last);
        }
    }

    /**
     * Adds one first/last pair per target, in targets order, by scanning unitsByRow for that
     * target's posY; targets sharing a row add the same pair twice. paintField advances
     * targetIndex after each row-last unit while the secondary plays, so the row layers are drawn
     * at targets[targetIndex].
     */
    private void collectTargetRows()
    {
        Actor2 first = null;
        Actor2 last = null;
        this.targetRowFirst.removeAllElements();
        this.targetRowLast.removeAllElements();
        boolean inRow = false;

        for (int i = 0; i < this.targets.size(); ++i)
        {
            inRow = false;

            for (int j = 0; j < this.unitsByRow.size(); ++j)
            {
                Actor2 unit = (Actor2)this.unitsByRow.elementAt(j);
                if (!inRow)
                {
                    if (unit.posY == ((Actor2)this.targets.elementAt(i)).posY)
                    {
                        last = unit;
                        first = unit;
                        inRow = true;
                    }
                }
                else if (unit.posY != ((Actor2)this.targets.elementAt(i)).posY)
                {
                    this.targetRowFirst.addElement(first);
                    this.targetRowLast.addElement(last);
                    inRow = false;
                }
                else
                {
                    last = unit;
                }
            }

            if (inRow)
            {
                this.targetRowFirst.addElement(first);
                this.targetRowLast.addElement(last);
            }
        }
    }

    /**
     * Releases the sprite file named by each unit's spriteKind.
     */
    private void releaseImages()
    {
        for (int i = 0; i < this.heroes.length; ++i)
        {
            GameEngine.sceneData.releaseFile(this.heroes[i].spriteKind);
        }

        for (int i = 0; i < this.enemies.length; ++i)
        {
            GameEngine.sceneData.releaseFile(this.enemies[i].spriteKind);
        }
    }

    /**
     * Releases each hero's loadedId file and sets the id to -1.
     */
    private void releaseHeroFiles()
    {
        for (int i = 0; i < this.heroes.length; ++i)
        {
            GameEngine.sceneData.releaseFile(this.heroes[i].loadedId);
            this.heroes[i].loadedId = -1;
        }
    }

    /**
     * Clears per-battle state. turnOrder and unitsByRow are emptied in place while heroes, enemies
     * and effects are dropped, so new arrays and a setMidlet call are needed before the next
     * battle.
     */
    private void resetBattle()
    {
        this.menuIndex = 0;
        this.unitIndex = 0;
        this.activeUnit = null;
        this.currentAction = null;
        this.turnOrder.removeAllElements();
        this.unitsByRow.removeAllElements();
        this.heroes = null;
        this.enemies = null;

        for (int i = 0; i < this.effects.length; ++i)
        {
            this.effects[i] = null;
        }

        this.effects = null;
        // dropList, lootList, expReward and goldDrop are static. They must be cleared here or the
        // next battle would start with this battle's loot.
        if (Monster.dropList != null)
        {
            for (int i = 0; i < Monster.dropList.length; ++i)
            {
                Monster.dropList[i] = null;
            }

            Monster.dropList = null;
        }

        if (lootArray != null)
        {
            for (int i = 0; i < lootArray.length; ++i)
            {
                lootArray[i] = null;
            }

            lootArray = null;
        }

        lootList = null;
        Monster.expReward = 0;
        Monster.goldDrop = 0;
    }

    /**
     * Releases the battle's resources and resets it: the field image, listed button and UI images,
     * unit sprite files, file 398 (the command menu animation) and file 300 (the status overlays
     * drawn by paintField).
     */
    public void tick()
    {
        fieldImage = null;
        this.clearImages(this.buttonImages, new int[] { 1, 2, 3, 4, 5, 6, 7 });
        this.clearImages(this.uiImages, new int[] { 0, 4, 5, 9, 15, 16, 17 });
        // Order matters: releaseImages and releaseHeroFiles read heroes and enemies, which
        // resetBattle sets to null.
        this.releaseImages();
        this.releaseHeroFiles();
        GameEngine.sceneData.releaseFile(398);
        GameEngine.sceneData.releaseFile(300);
        this.resetBattle();
    }

    /**
     * Entering states 1, 4, 7, 15 or 16 frees the images of the state being left, and every entry
     * loads the images of the new state. Going from the item screen to its card (22) therefore
     * keeps the item images loaded, while going from 5 or 6 to 7 or back to 4 frees them.
     */
    public void onEvent(byte curState, byte nextState)
    {
        switch (nextState)
        {
            case 1:
            case 4:
            case 7:
            case 15:
            case 16:
                this.releaseStateImages(curState);
                break;
            default:
                break;
        }

        this.loadStateImages(nextState);
    }

    /**
     * Frees the UI images used by stateId. The index lists match loadStateImages entry by entry.
     */
    public void releaseStateImages(byte stateId)
    {
        switch (stateId)
        {
            case 5:
                this.clearImages(this.uiImages, new int[] { 1, 14 });
                break;
            case 6:
                this.clearImages(this.uiImages, new int[] { 14, 19, 23 });
                break;
            case 15:
            case 16:
                this.clearImages(this.uiImages, new int[] { 1 });
                break;
            default:
                break;
        }
    }

    /**
     * States 15 and 16 load UI image 1, which the skill list in state 5 uses as well.
     */
    public void loadStateImages(byte stateId)
    {
        switch (stateId)
        {
            case 5:
                this.loadImages(this.uiImages, new int[] { 1, 14 }, "n");
                break;
            case 6:
                this.loadImages(this.uiImages, new int[] { 14, 19, 23 }, "n");
                break;
            case 15:
            case 16:
                this.loadImages(this.uiImages, new int[] { 1 }, "n");
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the battle after the experience pass or an escape: every hero's battle-only state,
     * buffs and status are cleared, the selected map unit is put back on its tile with its facing,
     * and control passes to missionManager through loadScreen.
     */
    private void leaveBattle()
    {
        for (int i = 0; i < this.heroes.length; ++i)
        {
            this.heroes[i].clearBattleState();
            this.heroes[i].setAnimation((byte)0);
            this.heroes[i].spriteFrame = 0;
            this.heroes[i].atkBonus = 0;
            this.heroes[i].defBonus = 0;
            this.heroes[i].poisonPerTurn = 0;
            this.heroes[i].statusTurns = 0;
            this.heroes[i].statusType = 0;
        }

        this.units[this.selectedUnit].setPosition(this.units[this.selectedUnit].tileX, this.units[this.selectedUnit].tileY, this.units[this.selectedUnit].facing);
        this.midlet.loadScreen.enter(this, this.midlet.missionManager, (byte)60);
    }

    /**
     * Command menu keys, accepted only after the menu opening has played. -6 and -5 confirm, -4
     * increments and -3 decrements with wrap-around: 0 to 4 normally and 2 to 4 under status 4, so
     * 4 plus one gives 2 there.
     */
    private void handleMenuKey(int key)
    {
        if (this.menuDelay >= GameEngine.sceneData.getStepCount(398, 0))
        {
            switch (key)
            {
                case -6:
                case -5:
                    // The entry number becomes actionKind: 0 acts with the unit's own groupId, 1
                    // opens the skill list, 2 defends and ends the turn, 3 opens the items, and 4
                    // leaves the battle through state 1 when Combat.canFlee and randomEncounter
                    // allow.
                    this.activeUnit.actionKind = this.menuIndex;
                    switch (this.activeUnit.actionKind)
                    {
                        case 0:
                        {
                            this.actionGroup = this.activeUnit.groupId;
                            this.actionStep = 0;
                            short skillId = GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][0];
                            this.currentAction = GameConstants.skills[skillId];
                            this.setState(this.state, (byte)7);
                            break;
                        }
                        case 1:
                            this.setState(this.state, (byte)5);
                            break;
                        case 2:
                            // defending keeps pose 5 after hits until setState(2) clears it at this
                            // unit's next turn.
                            this.activeUnit.defending = true;
                            this.activeUnit.setAnimation((byte)5);
                            this.advanceToNextUnit();
                            break;
                        case 3:
                            this.setState(this.state, (byte)6);
                            break;
                        case 4:
                            if (Combat.canFlee(this.heroes, this.enemies) && randomEncounter)
                            {
                                this.setState(this.state, (byte)1);
                                break;
                            }

                            // A refused escape raises the prompt from state 4 (page 0), and
                            // handlePromptKey then ends the turn, so the attempt costs the turn.
                            this.setState(this.state, (byte)8);
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                    ++this.menuIndex;
                    if (this.activeUnit.statusType == 4)
                    {
                        if (this.menuIndex > 4)
                        {
                            this.menuIndex = 2;
                        }
                        break;
                    }

                    if (this.menuIndex > 4)
                    {
                        this.menuIndex = 0;
                    }
                    break;
                case -3:
                    --this.menuIndex;
                    if (this.activeUnit.statusType == 4)
                    {
                        if (this.menuIndex < 2)
                        {
                            this.menuIndex = 4;
                        }
                        break;
                    }

                    if (this.menuIndex < 0)
                    {
                        this.menuIndex = 4;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dismisses a prompt. For phase 4 the turn passes; otherwise the state that raised the prompt
     * is entered again and its entry work reruns, so the skill list scrolls back to the top and
     * target selection starts over.
     */
    private void handlePromptKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                if (this.phase == 4)
                {
                    this.advanceToNextUnit();
                    break;
                }

                this.setState(this.state, this.phase);
                break;
            default:
                break;
        }
    }

    /**
     * Skill list keys. A skill the unit cannot pay for raises the prompt; mp is charged only when
     * the target is confirmed in handleUnitKey, so backing out costs nothing. -2 and -1 move the
     * selection and refresh its description.
     */
    private void handleSkillListKey(int key)
    {
        switch (key)
        {
            case -7:
                this.setState(this.state, (byte)4);
                break;
            case -6:
            case -5:
            {
                if (this.activeUnit.mp < GameConstants.skillGroups[this.activeUnit.skillEntries[this.scrollPos][0]].mpCost)
                {
                    this.setState(this.state, (byte)8);
                    break;
                }

                this.actionGroup = this.activeUnit.skillEntries[this.scrollPos][0];
                this.actionStep = 0;
                short skillId = GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][0];
                this.currentAction = GameConstants.skills[skillId];
                this.setState(this.state, (byte)7);
                break;
            }
            case -2:
                this.scrollPos = this.moveSelection(-2, this.activeUnit.skillCount, this.rowsVisible, this.scrollPos);
                this.setTextLines(this.spriteFrames[3][this.activeUnit.skillEntries[this.scrollPos][0]], 148, 32, 0);
                break;
            case -1:
                this.scrollPos = this.moveSelection(-1, this.activeUnit.skillCount, this.rowsVisible, this.scrollPos);
                this.setTextLines(this.spriteFrames[3][this.activeUnit.skillEntries[this.scrollPos][0]], 148, 32, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Target keys. Candidates are rebuilt as in prepareAction; -7 returns to the screen the
     * command came from, -6 and -5 confirm and move to state 9, and -2 and -1 step a single target
     * forward or back. Mode 1 already selects everyone, so stepping is ignored.
     */
    private void handleUnitKey(int key)
    {
        byte targetTeam;
        byte targetMode;
        if (this.activeUnit.actionKind == 3)
        {
            targetTeam = this.selectedItem.targetTeam;
            targetMode = this.selectedItem.targetMode;
        }
        else
        {
            targetTeam = GameConstants.skillGroups[this.actionGroup].targetTeam;
            targetMode = GameConstants.skillGroups[this.actionGroup].targetMode;
        }

        Actor2[] candidates = this.selectUnits(targetTeam == 0);

        switch (key)
        {
            case -7:
                switch (this.activeUnit.actionKind)
                {
                    case 0:
                        this.setState(this.state, (byte)4);
                        break;
                    case 1:
                        this.setState(this.state, (byte)5);
                        break;
                    case 3:
                        this.setState(this.state, (byte)6);
                        break;
                    default:
                        break;
                }
                break;
            case -6:
            case -5:
                switch (this.activeUnit.actionKind)
                {
                    case 0:
                        this.walkTargetSaved = false;
                        this.setState(this.state, (byte)9);
                        break;
                    case 1:
                        // a healing skill is refused when every target is already at full health
                        if (targetTeam != 0 && GameConstants.skillGroups[this.actionGroup].effectType != 1 && GameConstants.skillGroups[this.actionGroup].effectType != 2)
                        {
                            boolean allFull = true;
                            for (int i = 0; i < this.selectedTargets.size(); ++i)
                            {
                                allFull &= ((Actor2)this.selectedTargets.elementAt(i)).hp >= ((Actor2)this.selectedTargets.elementAt(i)).maxHp;
                            }

                            if (allFull)
                            {
                                this.setState(this.state, (byte)8);
                                return;
                            }
                        }

                        // mp is charged only after the full-health check, so a refused skill costs
                        // nothing.
                        this.actingUnit.mp -= GameConstants.skillGroups[this.actionGroup].mpCost;
                        this.walkTargetSaved = false;
                        this.setState(this.state, (byte)9);
                        break;
                    case 3:
                        // Friendly items (except type 10 and status types 1 and 2) are refused
                        // when every selected target is already full in what the item restores.
                        // For items that restore both, targets must be full in both hp and mp.
                        if (targetTeam != 0 && this.selectedItem.type != 10 && this.selectedItem.effectType != 1 && this.selectedItem.effectType != 2)
                        {
                            boolean allFull = true;

                            if (this.selectedItem.hpBonus != 0 && this.selectedItem.mpBonus != 0)
                            {
                                for (int i = 0; i < this.selectedTargets.size(); ++i)
                                {
                                    if (((Actor2)this.selectedTargets.elementAt(i)).hp < ((Actor2)this.selectedTargets.elementAt(i)).maxHp
                                            || ((Actor2)this.selectedTargets.elementAt(i)).mp < ((Actor2)this.selectedTargets.elementAt(i)).maxMp)
                                    {
                                        allFull &= false;
                                    }
                                }
                            }
                            else if (this.selectedItem.hpBonus != 0 && this.selectedItem.mpBonus == 0)
                            {
                                for (int i = 0; i < this.selectedTargets.size(); ++i)
                                {
                                    if (((Actor2)this.selectedTargets.elementAt(i)).hp < ((Actor2)this.selectedTargets.elementAt(i)).maxHp)
                                    {
                                        allFull &= false;
                                    }
                                }
                            }
                            else if (this.selectedItem.mpBonus != 0 && this.selectedItem.hpBonus == 0)
                            {
                                for (int i = 0; i < this.selectedTargets.size(); ++i)
                                {
                                    if (((Actor2)this.selectedTargets.elementAt(i)).mp < ((Actor2)this.selectedTargets.elementAt(i)).maxMp)
                                    {
                                        allFull &= false;
                                    }
                                }
                            }

                            if (allFull)
                            {
                                this.setState(this.state, (byte)8);
                                return;
                            }
                        }

                        this.walkTargetSaved = false;
                        this.setState(this.state, (byte)9);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            {
                if (targetMode == 1)
                {
                    return;
                }

                Actor2 next = this.nextAvailableUnit(candidates, (Actor2)this.selectedTargets.elementAt(0));
                this.selectedTargets.removeAllElements();
                this.selectedTargets.addElement(next);
                break;
            }
            case -1:
            {
                if (targetMode == 1)
                {
                    return;
                }

                Actor2 previous = this.previousAvailableUnit(candidates, (Actor2)this.selectedTargets.elementAt(0));
                this.selectedTargets.removeAllElements();
                this.selectedTargets.addElement(previous);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Item screen keys: -4 and -3 switch between tab 4 (collectPotions) and tab 5 (collectWeapons)
     * and select the first entry, -2 and -1 move within the list, -6 and -5 use the item, and 51,
     * the MIDP code of the 3 key, opens its card. Nothing is used or opened while the tab is
     * empty.
     */
    private void handleItemKey(int key)
    {
        switch (key)
        {
            case -7:
                this.setState(this.state, (byte)4);
                break;
            case -6:
            case -5:
                if (this.selectedItem != null)
                {
                    // Type 12 items use the action group in tableShorts[12]; all others use
                    // tableShorts[11].
                    if (this.selectedItem.type != 12)
                    {
                        this.actionGroup = GameConstants.tableShorts[11];
                        this.actionStep = 0;
                        short skillId = GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][0];
                        this.currentAction = GameConstants.skills[skillId];
                    }
                    else
                    {
                        this.actionGroup = GameConstants.tableShorts[12];
                        this.actionStep = 0;
                        short skillId = GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][0];
                        this.currentAction = GameConstants.skills[skillId];
                    }

                    this.setState(this.state, (byte)7);
                }
                break;
            case -4:
            case -3:
                if (this.highlight == 4)
                {
                    this.highlight = 5;
                }
                else
                {
                    this.highlight = 4;
                }

                if (this.highlight == 4)
                {
                    this.collectPotions();
                }
                else
                {
                    this.collectWeapons();
                }

                this.scrollPos = 0;
                this.scrollOffset = 0;
                if (!this.displayList.isEmpty())
                {
                    this.selectedItem = (Item)this.displayList.elementAt(0);
                    this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
                    break;
                }

                this.selectedItem = null;
                break;
            case -2:
            case -1:
                if (this.selectedItem != null)
                {
                    this.scrollPos = this.moveSelection(key, this.displayList.size(), this.rowsVisible, this.scrollPos);
                    this.selectedItem = (Item)this.displayList.elementAt(this.scrollPos);
                    this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
                }
                break;
            case 51:
                if (this.selectedItem != null)
                {
                    this.setState(this.state, (byte)22);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the item card; because the state left is 22, the item screen keeps its selection.
     */
    private void handleItemCardKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                this.setState(this.state, (byte)6);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the loot summary starts the experience pass at the first hero.
     */
    private void handleLootKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                this.unitIndex = 0;
                this.setState(this.state, (byte)15);
                break;
            case -2:
                if (lootArray != null)
                {
                    this.scrollPos = this.moveSelection(-2, lootArray.length, this.rowsVisible, this.scrollPos);
                }
                break;
            case -1:
                if (lootArray != null)
                {
                    this.scrollPos = this.moveSelection(-1, lootArray.length, this.rowsVisible, this.scrollPos);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves from the level-up message to the level-up display.
     */
    private void handleLevelUpMessageKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                this.setState(this.state, (byte)16);
                break;
            default:
                break;
        }
    }

    /**
     * Once the display is done, a confirm key finishes the level: a new skill goes to state 18,
     * another pending level re-enters 16, otherwise the next hero's experience or the end of the
     * battle follows.
     */
    private void handleLevelUpKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                if (this.animFrame >= 36)
                {
                    // reaching a level listed in the skill table shows the new skill
                    for (int i = 0; i < this.heroes[this.unitIndex].skillEntries.length; ++i)
                    {
                        // Column 1 of each skill entry is compared with the hero's new level here;
                        // updateEnemyTurn reads the same column as a chance weight for enemies.
                        if (this.heroes[this.unitIndex].level == this.heroes[this.unitIndex].skillEntries[i][1])
                        {
                            this.setState(this.state, (byte)18);
                            return;
                        }
                    }

                    // With two pending levels, the first pass drops the count to 1 and re-enters
                    // state 16, which applies the second level; the next pass drops it to 0 and
                    // moves on. Level 99 stops the steps early.
                    --this.pendingLevelUps;
                    if (this.pendingLevelUps > 0 && this.heroes[this.unitIndex].level < 99)
                    {
                        this.setState(this.state, (byte)16);
                        break;
                    }

                    ++this.unitIndex;
                    if (this.unitIndex >= this.heroes.length)
                    {
                        this.setState(this.state, (byte)1);
                        break;
                    }

                    this.setState(this.state, (byte)15);
                    break;
                }

                this.animFrame = 36;
                break;
            default:
                break;
        }
    }

    private void handleNewSkillKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                // The same step handling as handleLevelUpKey, reached after a new skill has been
                // shown.
                --this.pendingLevelUps;
                if (this.pendingLevelUps > 0 && this.heroes[this.unitIndex].level < 99)
                {
                    this.setState(this.state, (byte)16);
                    break;
                }

                ++this.unitIndex;
                if (this.unitIndex >= this.heroes.length)
                {
                    this.setState(this.state, (byte)1);
                    break;
                }

                this.setState(this.state, (byte)15);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm keys move from the defeat message to the title transition in state 21.
     */
    private void handleDefeatKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                this.setState(this.state, (byte)21);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm keys move from the victory message to the loot summary in state 19.
     */
    private void handleVictoryKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                this.setState(this.state, (byte)19);
                break;
            default:
                break;
        }
    }

    /**
     * Status upkeep at the start of a turn. When statusTurns is 0 the buffs, poison and status are
     * cleared first; otherwise one turn is counted off. Status 5 with 2 turns skips two turns, and
     * on the third statusTurns is 0, the status clears and the unit acts.
     */
    private void advanceTurn()
    {
        if (this.activeUnit.statusTurns == 0)
        {
            this.activeUnit.atkBonus = 0;
            this.activeUnit.defBonus = 0;
            this.activeUnit.statusType = 0;
            this.activeUnit.poisonPerTurn = 0;
        }

        switch (this.activeUnit.statusType)
        {
            case 0:
                this.setState(this.state, (byte)4);
                return;
            // Status 3 deals poisonPerTurn in state 3 before the unit can act.
            case 3:
                --this.activeUnit.statusTurns;
                this.setState(this.state, (byte)3);
                break;
            // Status 4 lets a unit act with the restricted menu when heroTurn is true, and skips
            // the turn otherwise.
            case 4:
                --this.activeUnit.statusTurns;
                if (this.heroTurn)
                {
                    this.setState(this.state, (byte)4);
                    break;
                }

                this.advanceToNextUnit();
                break;
            // Status 5 loses the turn.
            case 5:
                --this.activeUnit.statusTurns;
                this.advanceToNextUnit();
                break;
            // Other statuses, such as 1 and 2 that set atkBonus and defBonus in applyActionResult,
            // only count down and let the unit act.
            default:
                --this.activeUnit.statusTurns;
                this.setState(this.state, (byte)4);
                break;
        }
    }

    /**
     * Ends state 3 once the status damage pose has ended (ready is set by paintField) and every
     * number lane is empty; a surviving unit then gets its command menu.
     */
    private void checkTurnEnd()
    {
        this.removeDeadEffects();
        if (this.activeUnit.ready)
        {
            boolean numbersFinished = true;
            for (int i = 0; i < this.effects.length; ++i)
            {
                numbersFinished = numbersFinished && this.effects[i].size() == 0;
            }

            if (numbersFinished)
            {
                if (this.activeUnit.hp > 0)
                {
                    this.setState(this.state, (byte)4);
                }
                else
                {
                    // This is death from status damage. The unit is marked dead and counted out
                    // here because this path never goes through updateSecondaryAnimation.
                    this.activeUnit.alive = false;
                    if (this.activeUnit.side == 2)
                    {
                        --this.enemyCount;
                    }
                    else
                    {
                        --this.playerCount;
                    }

                    this.setState(this.state, (byte)13);
                }
            }
        }
    }

    /**
     * Runs on each update in state 4. When heroTurn is false it picks the action at once.
     * Otherwise it only advances menuDelay, which plays the menu opening before keys are accepted.
     */
    private void updateEnemyTurn()
    {
        if (!this.heroTurn)
        {
            // pick a usable skill by weighted chance, otherwise a plain attack
            short groupId = -1;
            int roll = GameScreenCanvas.randomInt(1, 100);

            // Weighted pick among affordable skills, column 1 being each entry's chance out of
            // 100. With weights 30 and 50 and a roll of 70, the first entry fails and the roll
            // drops to 40, which falls within the second. Unaffordable entries do not use up the
            // roll, and rolls above the sum (81 to 100 here) fall through to the unit's groupId.
            for (int i = 0; i < this.activeUnit.skillCount; ++i)
            {
                if (this.affordableSkills[i])
                {
                    if (roll <= this.activeUnit.skillEntries[i][1])
                    {
                        this.activeUnit.actionKind = 1;
                        groupId = this.activeUnit.skillEntries[i][0];
                        break;
                    }

                    roll -= this.activeUnit.skillEntries[i][1];
                }
            }

            if (groupId == -1)
            {
                this.activeUnit.actionKind = 0;
                groupId = this.activeUnit.groupId;
            }

            this.actionGroup = groupId;
            this.actionStep = 0;
            short skillId = GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][0];
            this.currentAction = GameConstants.skills[skillId];
            if (this.activeUnit.actionKind == 1)
            {
                // Enemies pay mp when choosing, since their selection is confirmed without passing
                // through handleUnitKey.
                this.activeUnit.mp -= GameConstants.skillGroups[this.actionGroup].mpCost;
            }

            this.setState(this.state, (byte)7);
            return;
        }

        if (this.menuDelay < GameEngine.sceneData.getStepCount(398, 0))
        {
            ++this.menuDelay;
        }
    }

    /**
     * Entry work of state 9 for each step: fixes targets, rolls critical and block for hostile
     * steps and starts the walk.
     */
    private void chooseTargets()
    {
        this.targets = null;
        this.targets = new Vector();
        if (this.actingUnit.actionKind == 3)
        {
            this.criticalHit = false;
            this.targets = this.selectedTargets;
            this.walkToActionPoint(this.currentAction.effectKind);
            return;
        }

        // The state 7 selection is kept when the step aims at the group's team with the same
        // reach; (x + 1) / 2 maps 0 to 0 and both 1 and 2 to 1, so secondaryType 2 matches
        // targetMode 1. Otherwise the step picks its own targets: all living candidates when
        // secondaryType is not 0, a random living one for single steps with targetSide other than
        // 1, and the actor itself for single targetSide 1 steps.
        if (this.currentAction.targetSide == GameConstants.skillGroups[this.actionGroup].targetTeam && (this.currentAction.secondaryType + 1) / 2 == (GameConstants.skillGroups[this.actionGroup].targetMode + 1) / 2)
        {
            this.targets = this.selectedTargets;
        }
        else
        {
            Actor2[] candidates = this.selectUnits(this.currentAction.targetSide == 0);
            if (this.currentAction.secondaryType != 0)
            {
                for (int i = 0; i < candidates.length; ++i)
                {
                    if (candidates[i].alive)
                    {
                        this.targets.addElement(candidates[i]);
                    }
                }
            }
            else if (this.currentAction.targetSide != 1)
            {
                int start = GameScreenCanvas.randomInt(0, candidates.length - 1);

                for (int i = 0; i < candidates.length; ++i)
                {
                    if (candidates[(start + i) % candidates.length].alive)
                    {
                        this.targets.addElement(candidates[(start + i) % candidates.length]);
                        break;
                    }
                }
            }
            else
            {
                this.targets.addElement(this.actingUnit);
            }
        }

        // Block checks apply only to plain attacks and hostile skills. When criticalHit is set,
        // every targetBlocked entry stays false. Friendly skill steps are reset like items, so they
        // never show the previous action's critical digits or read its block flags.
        if (this.actingUnit.actionKind == 0 || this.actingUnit.actionKind == 1 && this.currentAction.targetSide == 0)
        {
            this.criticalHit = Combat.rollsCritical(this.actingUnit);
            this.targetBlocked = new boolean[this.targets.size()];
            if (!this.criticalHit)
            {
                for (int i = 0; i < this.targetBlocked.length; ++i)
                {
                    this.targetBlocked[i] = Combat.evades(this.actingUnit, (Actor2)this.targets.elementAt(i));
                }
            }
        }
        else
        {
            this.criticalHit = false;
            this.targetBlocked = new boolean[this.targets.size()];
        }

        this.walkToActionPoint(this.currentAction.effectKind);
    }

    /**
     * Runs each update of state 11: advances the animations, and moves to state 12 once all four
     * layers are done, the actor's pose has ended and, unless targetSide is 1, every target's hit
     * pose has ended.
     */
    private void finishAction()
    {
        // Once paintField has counted effectTimer down to 0, the background effect stops.
        if (this.effectTimer == 0)
        {
            this.screenEffect = 0;
        }

        this.removeDeadEffects();
        if (this.currentAction.usesPrimary)
        {
            this.updatePrimaryAnimation();
        }

        if (this.secondaryStarted)
        {
            this.updateSecondaryAnimation();
        }

        if (this.primaryFrontDone && this.secondaryFrontDone && this.primaryBackDone && this.secondaryBackDone && this.actingUnit.ready)
        {
            boolean stepFinished = true;
            if (this.currentAction.targetSide != 1)
            {
                for (int i = 0; i < this.targets.size(); ++i)
                {
                    stepFinished = stepFinished && ((Actor2)this.targets.elementAt(i)).ready;
                }
            }

            // the last step also waits for the floating numbers to finish
            if (this.activeUnit.actionKind == 3 || this.actionStep == GameConstants.skillGroups[this.actionGroup].stepCount - 1)
            {
                for (int i = 0; i < this.effects.length; ++i)
                {
                    stepFinished = stepFinished && this.effects[i].size() == 0;
                }

                if (!stepFinished)
                {
                    return;
                }
            }

            if (stepFinished)
            {
                this.setState(this.state, (byte)12);
            }
        }
    }

    /**
     * Entry work of state 12. Items resolve in one step; skills advance actionStep and either load
     * the next step's skill and return to state 9, or finish the group. A finished item or group
     * may apply its status, marks every unit at 0 hp as not alive, then fades defeated units in
     * state 13 or walks the actor home in state 10.
     */
    private void applyActionResult()
    {
        if (this.activeUnit.actionKind == 3)
        {
            // effectType 6 is not applied; otherwise effectChance is a percentage against a roll
            // of 0 to 99, so 25 applies on 25 of 100 rolls. The status goes to selectedTargets and
            // replaces whatever status they had.
            if (this.selectedItem.effectType != 6 && this.selectedItem.effectChance > GameScreenCanvas.randomInt(0, 99))
            {
                for (int i = 0; i < this.selectedTargets.size(); ++i)
                {
                    ((Actor2)this.selectedTargets.elementAt(i)).statusType = this.selectedItem.effectType;
                    ((Actor2)this.selectedTargets.elementAt(i)).statusTurns = this.selectedItem.effectDuration;
                    ((Actor2)this.selectedTargets.elementAt(i)).statusFrame = 0;
                    switch (this.selectedItem.effectType)
                    {
                        case 1:
                            ((Actor2)this.selectedTargets.elementAt(i)).atkBonus = this.selectedItem.effectValue;
                            break;
                        case 2:
                            ((Actor2)this.selectedTargets.elementAt(i)).defBonus = this.selectedItem.effectValue;
                            break;
                        case 3:
                            ((Actor2)this.selectedTargets.elementAt(i)).poisonPerTurn = (short)Combat.poisonDamage(this.selectedItem.effectValue, (Actor2)this.selectedTargets.elementAt(i));
                            break;
                        default:
                            break;
                    }
                }
            }

            GameEngine.sceneData.releaseFile(this.currentAction.primaryIndex);
            GameEngine.sceneData.releaseFile(this.currentAction.secondaryIndex);
            this.currentAction = null;
            boolean anyDefeated = false;

            // Any unit at 0 hp counts, including a hero who fell earlier and is still listed;
            // state 13 then finds every unit on the field and sends the actor home.
            for (int i = 0; i < this.unitsByRow.size(); ++i)
            {
                if (((Actor2)this.unitsByRow.elementAt(i)).hp <= 0)
                {
                    ((Actor2)this.unitsByRow.elementAt(i)).alive = false;
                    anyDefeated = true;
                }
            }

            if (anyDefeated)
            {
                this.setState(this.state, (byte)13);
                return;
            }

            this.walkTargetX = this.actingUnit.homeX;
            this.walkTargetY = this.actingUnit.homeY;
            this.setState(this.state, (byte)10);
        }
        else
        {
            GameEngine.sceneData.releaseFile(this.currentAction.primaryIndex);
            GameEngine.sceneData.releaseFile(this.currentAction.secondaryIndex);
            this.currentAction = null;
            ++this.actionStep;
            if (this.actionStep >= GameConstants.skillGroups[this.actionGroup].stepCount)
            {
                // The group's status roll works as for items, with the group's effectType,
                // effectChance, effectDuration and effectValue.
                if (GameConstants.skillGroups[this.actionGroup].effectType != 6 && GameConstants.skillGroups[this.actionGroup].effectChance > GameScreenCanvas.randomInt(0, 99))
                {
                    for (int i = 0; i < this.selectedTargets.size(); ++i)
                    {
                        ((Actor2)this.selectedTargets.elementAt(i)).statusType = GameConstants.skillGroups[this.actionGroup].effectType;
                        ((Actor2)this.selectedTargets.elementAt(i)).statusTurns = GameConstants.skillGroups[this.actionGroup].effectDuration;
                        ((Actor2)this.selectedTargets.elementAt(i)).statusFrame = 0;
                        switch (GameConstants.skillGroups[this.actionGroup].effectType)
                        {
                            case 1:
                                ((Actor2)this.selectedTargets.elementAt(i)).atkBonus = GameConstants.skillGroups[this.actionGroup].effectValue;
                                break;
                            case 2:
                                ((Actor2)this.selectedTargets.elementAt(i)).defBonus = GameConstants.skillGroups[this.actionGroup].effectValue;
                                break;
                            case 3:
                                ((Actor2)this.selectedTargets.elementAt(i)).poisonPerTurn = (short)Combat.poisonDamage(GameConstants.skillGroups[this.actionGroup].effectValue, (Actor2)this.selectedTargets.elementAt(i));
                                break;
                            default:
                                break;
                        }
                    }
                }

                boolean anyDefeated = false;

                for (int i = 0; i < this.unitsByRow.size(); ++i)
                {
                    if (((Actor2)this.unitsByRow.elementAt(i)).hp <= 0)
                    {
                        ((Actor2)this.unitsByRow.elementAt(i)).alive = false;
                        anyDefeated = true;
                    }
                }

                if (anyDefeated)
                {
                    this.setState(this.state, (byte)13);
                    return;
                }

                this.walkTargetX = this.actingUnit.homeX;
                this.walkTargetY = this.actingUnit.homeY;
                this.setState(this.state, (byte)10);
            }
            else
            {
                // The next step of the group keeps actingUnit and selectedTargets and returns to
                // state 9 to choose its own targets and walk.
                short skillId = GameConstants.skillGroups[this.actionGroup].steps[this.actionStep][0];
                this.currentAction = GameConstants.skills[skillId];
                this.setState(this.state, (byte)9);
            }
        }
    }

    /**
     * Runs each update of state 13. Until the fade has played, enemies that left the field keep
     * the field from being complete and nothing else happens; afterwards they are removed from
     * both vectors, file 301 is released, and the actor walks home with phase 13 or, when it fell
     * itself, the battle result or the next turn follows at once.
     */
    private void finishPhase()
    {
        // once the fade animation has played, drop defeated enemies from the field
        int i = 0;
        while (i < this.unitsByRow.size())
        {
            Actor2 unit = (Actor2)this.unitsByRow.elementAt(i);
            if (this.fadeFrame >= GameEngine.sceneData.getStepCount(301, 0) && !unit.onField)
            {
                this.unitsByRow.removeElement(unit);
                this.turnOrder.removeElement(unit);
                // No ++i here, because removal shifts the next unit into index i.
                continue;
            }

            ++i;
        }

        boolean allOnField = true;

        for (int j = 0; j < this.unitsByRow.size(); ++j)
        {
            Actor2 unit = (Actor2)this.unitsByRow.elementAt(j);
            allOnField = allOnField && unit.onField;
        }

        if (allOnField)
        {
            GameEngine.sceneData.releaseFile(301);
            if (this.activeUnit.alive)
            {
                this.walkTargetX = this.activeUnit.homeX;
                this.walkTargetY = this.activeUnit.homeY;
                this.setState(this.state, (byte)10);
            }
            else
            {
                if (this.enemyCount <= 0)
                {
                    this.setState(this.state, (byte)14);
                    return;
                }

                if (this.playerCount <= 0)
                {
                    this.setState(this.state, (byte)20);
                    return;
                }

                this.advanceToNextUnit();
            }
        }
    }

    /**
     * Draws the field for every state: background, wide back layers, then each unit in row order
     * with its row layers, sprite or fade frame, health bar, status overlay, numbers or cursor,
     * then the wide front layers and all numbers. In state 11 it also advances the animation
     * counters and marks units ready when their poses end.
     */
    private void paintField()
    {
        // screen shake
        if (this.screenEffect == 5)
        {
            // Mode 5 clears the screen and shifts the drawing origin by 4 px in a four-frame
            // cycle; the opposite translate after drawing restores it, so frame 0 moves by -4, -4
            // first and by 4, 4 at the end.
            this.fillColoredRect(0, 0, 0, 360, 360, 0);
            if (this.midlet.frameCounter % 4 == 0)
            {
                this.graphics.translate(-4, -4);
            }
            else if (this.midlet.frameCounter % 4 == 1)
            {
                this.graphics.translate(4, 4);
            }
            else if (this.midlet.frameCounter % 4 == 2)
            {
                this.graphics.translate(4, -4);
            }
            else
            {
                this.graphics.translate(-4, 4);
            }
        }

        this.drawBackgroundStage();
        if (this.state == 11)
        {
            this.drawWideEffectsBack();
        }

        // targetIndex pairs target rows with entries of targets as the loop passes each target
        // row's last unit.
        int targetIndex = 0;
        for (int i = 0; i < this.unitsByRow.size(); ++i)
        {
            Actor2 unit = (Actor2)this.unitsByRow.elementAt(i);
            if (this.state == 11)
            {
                // drawRowEffectsBack runs before the unit's own sprite and drawRowEffectsFront
                // runs after it. Layer 0 of a row-anchored animation is drawn behind every unit of
                // that row and layer 1 over them. This relies on unitsByRow being sorted by row.
                this.drawRowEffectsBack(unit, targetIndex);
            }

            if (this.state == 13)
            {
                if (unit.onField)
                {
                    unit.spriteFrame = GameEngine.sceneData.drawFrame(unit.posX, unit.posY, unit.spriteKind, unit.animSet, unit.spriteFrame, unit.side == 0);
                    this.drawHealthBar(unit);
                }
                else
                {
                    // A defeated enemy shows frame fadeFrame of the fade animation instead of its
                    // sprite.
                    GameEngine.sceneData.drawFrame(unit.posX, unit.posY, 301, 0, this.fadeFrame, false);
                }
            }
            else
            {
                unit.spriteFrame = GameEngine.sceneData.drawFrame(unit.posX, unit.posY, unit.spriteKind, unit.animSet, unit.spriteFrame, unit.side == 0);
            }

            if (this.state == 3)
            {
                // In state 3 the actor's status damage pose is over once its sprite frame is back
                // to 0; that sets ready for checkTurnEnd.
                if (this.activeUnit.spriteFrame == 0 && !this.activeUnit.ready)
                {
                    this.activeUnit.ready = true;
                    this.activeUnit.setAnimation((byte)0);
                }
            }
            else if (this.state == 11)
            {
                // A target with defending set returns to pose 5 instead of idle.
                if (this.targets.contains(unit) && unit.spriteFrame == 0 && !unit.ready)
                {
                    unit.ready = true;
                    if (unit.defending)
                    {
                        unit.setAnimation((byte)5);
                    }
                    else
                    {
                        unit.setAnimation((byte)0);
                    }
                }

                this.drawRowEffectsFront(unit, targetIndex);
                // Only row-anchored secondaries (type other than 2) step targetIndex, and only
                // while they are still playing.
                if (this.secondaryStarted && (!this.secondaryBackDone || !this.secondaryFrontDone) && this.currentAction.secondaryType != 2 && this.targetRowLast.contains(unit))
                {
                    ++targetIndex;
                }
            }

            // Health bars and status overlays are hidden while an action plays; in state 13 only
            // units still on the field show bars.
            if (this.state != 11)
            {
                if (this.state != 13)
                {
                    this.drawHealthBar(unit);
                }

                if (unit.statusType != 0)
                {
                    // The status overlay is layer statusType - 1 of file 300, with its own frame
                    // counter statusFrame.
                    unit.statusFrame = GameEngine.sceneData.drawFrame(unit.posX, unit.posY, 300, unit.statusType - 1, unit.statusFrame, unit.side == 0);
                }
            }

            if (this.state == 3)
            {
                if (unit == this.activeUnit)
                {
                    for (int j = 0; j < this.effects[0].size(); ++j)
                    {
                        FloatingNumber number = (FloatingNumber)this.effects[0].elementAt(j);
                        this.drawFloatingNumber(number);
                        ++number.frame;
                    }
                }
            }
            else if (this.state == 7 && this.selectedTargets.contains(unit))
            {
                // The cursor sits 10 px right of a side 2 unit or 35 px left of any other, 35 px
                // above it, and is mirrored for units not on side 2.
                this.drawCursor(unit.posX + (unit.side == 2 ? 10 : -35), unit.posY - 35, unit.side != 2);
            }
        }

        if (this.state == 11)
        {
            // The actor's action pose ending sets ready, which finishAction waits for.
            if (this.actingUnit.spriteFrame == 0 && !this.actingUnit.ready)
            {
                this.actingUnit.ready = true;
                this.actingUnit.setAnimation((byte)0);
            }

            this.drawWideEffectsFront();

            // Numbers are drawn after every unit so they sit on top, and each advances one frame
            // per paint.
            for (int i = 0; i < this.effects.length; ++i)
            {
                for (int j = 0; j < this.effects[i].size(); ++j)
                {
                    FloatingNumber number = (FloatingNumber)this.effects[i].elementAt(j);
                    this.drawFloatingNumber(number);
                    ++number.frame;
                }
            }

            // Counters advance after drawing, so frame 0 of each layer is the first shown.
            if (this.currentAction.usesPrimary)
            {
                if (!this.primaryFrontDone)
                {
                    ++this.primaryFrontFrame;
                }

                if (!this.primaryBackDone)
                {
                    ++this.primaryBackFrame;
                }
            }

            if (this.secondaryStarted)
            {
                if (!this.secondaryFrontDone)
                {
                    ++this.secondaryFrontFrame;
                }

                if (!this.secondaryBackDone)
                {
                    ++this.secondaryBackFrame;
                }
            }
        }
        else if (this.state == 13)
        {
            // fadeFrame advances by one per painted frame of state 13.
            ++this.fadeFrame;
        }

        if (this.screenEffect == 5)
        {
            if (this.midlet.frameCounter % 4 == 0)
            {
                this.graphics.translate(4, 4);
            }
            else if (this.midlet.frameCounter % 4 == 1)
            {
                this.graphics.translate(-4, -4);
            }
            else if (this.midlet.frameCounter % 4 == 2)
            {
                this.graphics.translate(-4, 4);
            }
            else
            {
                this.graphics.translate(4, -4);
            }
        }

        // effectTimer counts down once per painted frame and stops at 0. finishAction then returns
        // screenEffect to 0, which ends the timed background effect.
        this.effectTimer = Math.max(0, --this.effectTimer);
    }

    /**
     * Frame 18 by 5 px above the unit, offset by side; the inner bar is 16 px wide at full hp and
     * scales by integer division, so hp 30 of 120 gives 4 px. maxHp has to be above 0.
     */
    private void drawHealthBar(Actor2 unit)
    {
        this.fillColoredRect(0, unit.posX + (unit.side == 0 ? -15 : -3), unit.posY - 60, 18, 5, 0);
        this.fillColoredRect(16711680, unit.posX + (unit.side == 0 ? -14 : -2), unit.posY - 59, 16 * unit.hp / unit.maxHp, 3, 0);
    }

    /**
     * Screen-wide (type 2) animations are drawn at the middle slot of a three-unit formation and
     * mirrored when heroTurn is false. This method draws layer 0 before the units;
     * drawWideEffectsFront draws layer 1 after them.
     */
    private void drawWideEffectsBack()
    {
        if (this.currentAction.usesPrimary && !this.primaryBackDone && this.currentAction.primaryType == 2)
        {
            GameEngine.sceneData.drawFrame(this.heroTurn ? (int)rightSlots[2][1][0] : (int)leftSlots[2][1][0], this.heroTurn ? (int)rightSlots[2][1][1] : (int)leftSlots[2][1][1],
                    this.currentAction.primaryIndex, 0, this.primaryBackFrame, !this.heroTurn);
        }

        if (this.secondaryStarted && !this.secondaryBackDone && this.currentAction.secondaryType == 2)
        {
            GameEngine.sceneData.drawFrame(this.heroTurn ^ this.currentAction.targetSide == 0 ? (int)rightSlots[2][1][0] : (int)leftSlots[2][1][0],
                    this.heroTurn ^ this.currentAction.targetSide == 0 ? (int)rightSlots[2][1][1] : (int)leftSlots[2][1][1], this.currentAction.secondaryIndex, 0, this.secondaryBackFrame, !this.heroTurn);
        }
    }

    private void drawWideEffectsFront()
    {
        if (this.currentAction.usesPrimary && !this.primaryFrontDone && this.currentAction.primaryType == 2)
        {
            GameEngine.sceneData.drawFrame(this.heroTurn ? (int)rightSlots[2][1][0] : (int)leftSlots[2][1][0], this.heroTurn ? (int)rightSlots[2][1][1] : (int)leftSlots[2][1][1],
                    this.currentAction.primaryIndex, 1, this.primaryFrontFrame, !this.heroTurn);
        }

        if (this.secondaryStarted && !this.secondaryFrontDone && this.currentAction.secondaryType == 2)
        {
            // The secondary goes on the right-hand middle slot when heroTurn ^ (targetSide == 0)
            // holds, the same test selectUnits uses to return heroes, and on the left-hand one
            // otherwise.
            GameEngine.sceneData.drawFrame(this.heroTurn ^ this.currentAction.targetSide == 0 ? (int)rightSlots[2][1][0] : (int)leftSlots[2][1][0],
                    this.heroTurn ^ this.currentAction.targetSide == 0 ? (int)rightSlots[2][1][1] : (int)leftSlots[2][1][1], this.currentAction.secondaryIndex, 1, this.secondaryFrontFrame, !this.heroTurn);
        }
    }

    /**
     * Layer 0 of the primary is drawn at the actor when the loop reaches the first unit of the
     * actor's row, and layer 0 of the secondary at targets[targetIndex] at the first unit of that
     * target's row; both are mirrored when heroTurn is false.
     */
    private void drawRowEffectsBack(Actor2 unit, int targetIndex)
    {
        if (this.casterRowFirst.contains(unit) && this.currentAction.primaryType != 2 && this.currentAction.usesPrimary && !this.primaryBackDone)
        {
            GameEngine.sceneData.drawFrame(this.actingUnit.posX, this.actingUnit.posY, this.currentAction.primaryIndex, 0, this.primaryBackFrame, !this.heroTurn);
        }

        if (this.targetRowFirst.contains(unit) && this.currentAction.secondaryType != 2 && this.secondaryStarted && !this.secondaryBackDone)
        {
            GameEngine.sceneData.drawFrame(((Actor2)this.targets.elementAt(targetIndex)).posX, ((Actor2)this.targets.elementAt(targetIndex)).posY, this.currentAction.secondaryIndex, 0, this.secondaryBackFrame, !this.heroTurn);
        }
    }

    /**
     * Layer 1 counterpart of drawRowEffectsBack, drawn after the last unit of each row.
     */
    private void drawRowEffectsFront(Actor2 unit, int targetIndex)
    {
        if (this.casterRowLast.contains(unit) && !this.primaryFrontDone && this.currentAction.usesPrimary && this.currentAction.primaryType != 2)
        {
            GameEngine.sceneData.drawFrame(this.actingUnit.posX, this.actingUnit.posY, this.currentAction.primaryIndex, 1, this.primaryFrontFrame, !this.heroTurn);
        }

        if (this.targetRowLast.contains(unit) && this.currentAction.secondaryType != 2 && this.secondaryStarted && !this.secondaryFrontDone)
        {
            GameEngine.sceneData.drawFrame(((Actor2)this.targets.elementAt(targetIndex)).posX, ((Actor2)this.targets.elementAt(targetIndex)).posY, this.currentAction.secondaryIndex, 1, this.secondaryFrontFrame, !this.heroTurn);
        }
    }

    /**
     * Draws digits right to left from a strip of ten equal cells, centred on x: for 123 with 10 px
     * digits, 3 is drawn at x + 5, 2 at x - 5 and 1 at x - 15. The image is colorIndex * 2 + 4,
     * one higher when highlighted, and the number rises by rowOffsets[frame].
     */
    private void drawFloatingNumber(FloatingNumber number)
    {
        int digits = this.digitCount(number.value);
        int imageIndex = number.colorIndex * 2 + 4;
        int divisor = 1;
        if (number.value >= 0)
        {
            if (number.highlighted)
            {
                ++imageIndex;
            }

            int digitWidth = this.buttonImages[imageIndex].getWidth() / 10;
            int height = this.buttonImages[imageIndex].getHeight();

            for (int i = 0; i < digits; ++i)
            {
                int digit = number.value / divisor % 10;
                divisor *= 10;
                this.drawClippedImage(this.buttonImages[imageIndex], number.x + digits * digitWidth / 2 - (i + 1) * digitWidth, number.y - rowOffsets[number.frame], digitWidth, height, digit * digitWidth, 0);
            }
        }
        else
        {
            // negative values show the miss image
            this.drawClippedImage(this.buttonImages[3], number.x - this.buttonImages[3].getWidth() / 2, number.y - rowOffsets[number.frame], this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight(), 0, 0);
        }
    }

    /**
     * Modes 1 to 3 alternate colors[screenEffect - 1] with the field every other frame. Mode 4 shows
     * colors[1] and colors[2], then the field every third frame.
     */
    private void drawBackgroundStage()
    {
        if (this.screenEffect != 1 && this.screenEffect != 2 && this.screenEffect != 3)
        {
            if (this.screenEffect == 4)
            {
                if (this.midlet.frameCounter % 3 != 2)
                {
                    this.fillColoredRect(GameConstants.colors[1 + this.midlet.frameCounter % 3], 0, 0, 360, 360, 0);
                }
                else
                {
                    this.drawClippedImage(fieldImage, 0, 22, fieldImage.getWidth(), fieldImage.getHeight(), 0, 0);
                }
            }
            else
            {
                // Mode 0, mode 5 and any value outside 1 to 4 show the plain field image.
                this.drawClippedImage(fieldImage, 0, 22, fieldImage.getWidth(), fieldImage.getHeight(), 0, 0);
            }
        }
        else if (this.midlet.frameCounter % 2 == 0)
        {
            this.fillColoredRect(GameConstants.colors[this.screenEffect - 1], 0, 0, 360, 360, 0);
        }
        else
        {
            this.drawClippedImage(fieldImage, 0, 22, fieldImage.getWidth(), fieldImage.getHeight(), 0, 0);
        }
    }

    /**
     * Bottom panel: a black fill and frame from y 287 down, with the unit's status panel and card.
     */
    private void drawUnitInfoBar(Actor2 unit)
    {
        this.fillColoredRect(0, 0, 295, 360, 65, 0);
        this.drawPanelFrame(0, 287, 360, 73, 15248741);
        this.drawUnitPanel(unit);
    }

    /**
     * Top bar with the current map's name sprite centred at x 180.
     */
    private void drawMapNameBar(Actor2 unit)
    {
        this.fillColoredRect(0, 0, 0, 360, 24, 0);
        this.drawPanelFrame(0, 0, 360, 32, 15248741);
        this.spriteRenderer.drawSprite(this.spriteFrames[19][GameScreen.gameState.currentMap.nameId], 180, 10, 2, 1, 0, 16777215, true);
    }

    /**
     * The panel mirrors by side: side 0 units get the card at x 5 and the status icon at x 324,
     * others at x 70 and x 36.
     */
    private void drawUnitPanel(Actor2 unit)
    {
        this.drawStatusPanel(unit.side == 0 ? 380 : 35, unit.side == 0 ? 250 : 350, unit, true);
        this.drawUnitCard(unit, unit.side == 0 ? 5 : 70, 297);
        if (unit.statusType != 0)
        {
            this.spriteRenderer.drawSprite(this.spriteFrames[9][unit.statusType], unit.side == 0 ? 324 : 36, 320, 2, 1, 0, 16777215, true);
        }
    }

    private void drawUnitCard(Actor2 unit, int x, int y)
    {
        this.drawUnitPortrait(x, y, unit);
        this.drawLevel((int)unit.level, x + 65, y);
        this.drawAllStatRows(x - 2, y + 18, unit);
    }

    private void drawCommandMenu()
    {
        // While the opening plays, frames of layer 0 are shown. Afterwards layer menuIndex + 1
        // shows the highlighted entry. The unit card drawn just before leaves a digit-sized clip.
        this.graphics.setClip(0, 0, 360, 360);
        if (this.menuDelay <= GameEngine.sceneData.getStepCount(398, 0) - 1)
        {
            GameEngine.sceneData.drawFrame(79, 273, 398, 0, this.menuDelay, false);
        }
        else
        {
            GameEngine.sceneData.drawFrame(79, 273, 398, this.menuIndex + 1, 0, false);
        }
    }

    /**
     * The cursor bobs sideways by directions[(frameCounter / 4) % 4], a new offset every four
     * frames; the mirrored form uses drawRegion with transform 2, MIDP's TRANS_MIRROR, on the 28
     * px cell clipped to that area.
     */
    private void drawCursor(int x, int y, boolean mirrored)
    {
        if (!mirrored)
        {
            this.graphics.setClip(x + this.directions[this.midlet.frameCounter / 4 % 4], y, 28, 28);
            this.graphics.drawImage(this.buttonImages[2], x + this.directions[this.midlet.frameCounter / 4 % 4], y, 0);
        }
        else
        {
            this.graphics.setClip(x + this.directions[this.midlet.frameCounter / 4 % 4], y, 28, 28);
            this.graphics.drawRegion(this.buttonImages[2], 0, 0, 28, 28, 2, x + this.directions[this.midlet.frameCounter / 4 % 4], y, 0);
        }
    }

    /**
     * Adds one dropped item to lootList. lootEnumeration and lootCurrent are static scratch
     * fields, and lootCurrent is cleared before returning.
     */
    private void addLootItem(Item droppedItem)
    {
        boolean isNew = true;

        if (lootList != null)
        {
            lootEnumeration = lootList.elements();

            while (lootEnumeration.hasMoreElements())
            {
                lootCurrent = (Item)lootEnumeration.nextElement();
                // Drops with the same id share one entry, whose count goes up. A new entry
                // starts at count 1.
                if (droppedItem.id == lootCurrent.id)
                {
                    isNew = false;
                    ++lootCurrent.count;
                    break;
                }
            }

            if (isNew)
            {
                droppedItem.count = 1;
                lootList.addElement(droppedItem);
            }
        }
        else
        {
            lootList = new Vector();
            droppedItem.count = 1;
            lootList.addElement(droppedItem);
        }

        lootCurrent = null;
    }

    /**
     * Rebuilds lootArray as a fresh array in lootList order; drops A, B, A give lootList entries A
     * (count 2) and B (count 1) and a lootArray of length 2.
     */
    private void refreshLootArray()
    {
        if (lootList != null)
        {
            lootArray = new Item[lootList.size()];
            lootEnumeration = lootList.elements();
            int i = 0;

            while (lootEnumeration.hasMoreElements())
            {
                lootArray[i] = (Item)lootEnumeration.nextElement();
                ++i;
            }
        }
    }

    /**
     * On hero turns a release only clears redrawScene.
     */
    public void onPointerRelease(int x, int y)
    {
        if (!this.heroTurn)
        {
            return;
        }

        switch (this.state)
        {
            default:
                this.redrawScene = false;
                return;
        }
    }

    /**
     * Taps go to per-state handlers under the same heroTurn rule as keys; most handlers turn a tap
     * into the matching key code.
     */
    public void onPointerPress(int x, int y)
    {
        if (!this.heroTurn)
        {
            return;
        }

        switch (this.state)
        {
            case 4:
                this.pointerMenu(x, y);
                break;
            case 5:
                this.pointerSkillList(x, y);
                break;
            case 6:
                this.pointerItem(x, y);
                break;
            case 7:
                this.pointerUnit(x, y);
                break;
            case 8:
                this.pointerPrompt(x, y);
                break;
            case 14:
                this.pointerVictory(x, y);
                break;
            case 16:
                this.pointerLevelUp(x, y);
                break;
            case 17:
                this.pointerLevelUpMessage(x, y);
                break;
            case 18:
                this.pointerNewSkill(x, y);
                break;
            case 19:
                this.pointerLoot(x, y);
                break;
            case 20:
                this.pointerDefeat(x, y);
                break;
            case 22:
                this.pointerItemCard(x, y);
                break;
            default:
                this.redrawScene = false;
                break;
        }
    }

    /**
     * Taps are ignored until the menu opening has played. A tap on another entry only highlights
     * it, and a tap on the highlighted entry confirms it as key -6; under status 4 taps on entries
     * 0 and 1 do nothing.
     */
    private void pointerMenu(int x, int y)
    {
        if (this.menuDelay >= GameEngine.sceneData.getStepCount(398, 0))
        {
            if (this.activeUnit.statusType == 4)
            {
                int hit = this.hitTestGrid(x, y, 0, 263, 160, 20, 5, false);
                if (hit >= 2)
                {
                    if (this.menuIndex != hit)
                    {
                        this.menuIndex = (byte)hit;
                    }
                    else
                    {
                        this.handleMenuKey(-6);
                    }
                }
            }
            else
            {
                int hit = this.hitTestGrid(x, y, 0, 263, 160, 20, 5, false);
                if (hit >= 0)
                {
                    if (this.menuIndex != hit)
                    {
                        this.menuIndex = (byte)hit;
                    }
                    else
                    {
                        this.handleMenuKey(-6);
                    }
                }
            }
        }
    }

    /**
     * Any tap dismisses the prompt as key -6 would.
     */
    private void pointerPrompt(int x, int y)
    {
        this.handlePromptKey(-6);
    }

    /**
     * A tap in the list moves the cursor through moveCursor and refreshes the description; the 14
     * px boxes at x 92 and x 254, y 268, act as confirm and back.
     */
    private void pointerSkillList(int x, int y)
    {
        int hit = this.hitTestGrid(x, y, 100, 174, 160, 16 * this.rowsVisible, this.rowsVisible, true);
        this.moveCursor(this.rowsVisible, hit, (int)this.activeUnit.skillCount, this.scrollPos, true);
        this.setTextLines(this.spriteFrames[3][this.activeUnit.skillEntries[this.scrollPos][0]], 148, 32, 0);
        if (this.isInside(x, y, 92, 268, 14, 14))
        {
            this.handleSkillListKey(this.confirmKey);
        }
        if (this.isInside(x, y, 254, 268, 14, 14))
        {
            this.handleSkillListKey(this.backKey);
        }
    }

    /**
     * Tab hits 0 and 1 select tabs 4 and 5, and a tap on the tab already open changes nothing
     * there. A list tap changes selectedItem only when the cursor actually moved, and the boxes at
     * y 268 and at 144, 213 act as confirm, back and the card key 51.
     */
    private void pointerItem(int x, int y)
    {
        int tab = this.hitTestGrid(x, y, 96, 186, 42, 36, 2, false);
        if (tab >= 0 && this.highlight != tab + 4)
        {
            this.highlight = (byte)(tab + 4);
            if (this.highlight == 4)
            {
                this.collectPotions();
            }
            else
            {
                this.collectWeapons();
            }

            this.scrollPos = 0;
            this.scrollOffset = 0;
            if (!this.displayList.isEmpty())
            {
                this.selectedItem = (Item)this.displayList.elementAt(0);
                this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            }
            else
            {
                this.selectedItem = null;
            }
        }

        int row = this.hitTestGrid(x, y, 100, 125, 160, 16 * this.rowsVisible, this.rowsVisible, true);
        if (this.selectedItem != null)
        {
            this.lastScrollPos = this.scrollPos;
            this.moveCursor(this.rowsVisible, row, this.displayList.size(), this.scrollPos, true);
            if (row >= 0 && this.lastScrollPos != this.scrollPos)
            {
                this.selectedItem = (Item)this.displayList.elementAt(this.scrollPos);
                this.setTextLines(this.spriteFrames[5][this.selectedItem.id], 148, 32, 0);
            }
        }

        if (this.isInside(x, y, 92, 268, 14, 14))
        {
            this.handleItemKey(this.confirmKey);
        }
        if (this.isInside(x, y, 254, 268, 14, 14))
        {
            this.handleItemKey(this.backKey);
        }
        if (this.isInside(x, y, 144, 213, 71, 13))
        {
            this.handleItemKey(51);
        }
    }

    private void pointerItemCard(int x, int y)
    {
        this.handleItemCardKey(-6);
    }

    /**
     * Candidates are hit-tested at their formation slots, the formation size taken from the
     * candidate array so fallen units keep their places. Each box is 40 px wide and 60 px tall,
     * standing on the slot point: slot 40, 140 of a three-unit left formation gives x 20 to 60 and
     * y 80 to 140.
     */
    private void pointerUnit(int x, int y)
    {
        byte targetTeam;
        byte targetMode;
        if (this.activeUnit.actionKind == 3)
        {
            targetTeam = this.selectedItem.targetTeam;
            targetMode = this.selectedItem.targetMode;
        }
        else
        {
            targetTeam = GameConstants.skillGroups[this.actionGroup].targetTeam;
            targetMode = GameConstants.skillGroups[this.actionGroup].targetMode;
        }

        Actor2[] candidates = this.selectUnits(targetTeam == 0);
        short[][][] slots;
        // Side 0 candidates are tested against the right-hand slots.
        if (candidates[0].side == 0)
        {
            slots = rightSlots;
        }
        else
        {
            slots = leftSlots;
        }

        if (this.isInside(x, y, 171, 280, 18, 13))
        {
            this.handleUnitKey(-7);
            return;
        }

        if (targetMode != 1)
        {
            for (byte i = 0; i < candidates.length; ++i)
            {
                if (this.isInside(x, y, slots[candidates.length - 1][i][0] - 20, slots[candidates.length - 1][i][1] - 60, 40, 60))
                {
                    // With a single candidate any hit confirms; otherwise the first tap on a unit
                    // selects it and a second tap on the selected unit confirms. A tap on a unit
                    // that cannot be targeted does nothing.
                    if (candidates.length == 1)
                    {
                        this.handleUnitKey(-6);
                        return;
                    }

                    Actor2 current = (Actor2)this.selectedTargets.elementAt(0);
                    if (current != candidates[i] && (candidates[i].alive || this.actingUnit.actionKind == 3 && this.selectedItem.type == 11))
                    {
                        this.selectedTargets.removeAllElements();
                        this.selectedTargets.addElement(candidates[i]);
                        return;
                    }

                    if (current == candidates[i])
                    {
                        this.handleUnitKey(-6);
                    }
                    return;
                }
            }
            return;
        }

        // Mode 1 has all candidates selected already, so a tap on any of them confirms.
        for (byte i = 0; i < candidates.length; ++i)
        {
            if (this.isInside(x, y, slots[candidates.length - 1][i][0] - 20, slots[candidates.length - 1][i][1] - 60, 40, 60))
            {
                this.handleUnitKey(-6);
            }
        }
    }

    private void pointerDefeat(int x, int y)
    {
        this.handleDefeatKey(-6);
    }

    private void pointerVictory(int x, int y)
    {
        this.handleVictoryKey(-6);
    }

    /**
     * A tap on a list row moves the cursor; a tap elsewhere, or any tap when nothing dropped,
     * closes the summary as key -6.
     */
    private void pointerLoot(int x, int y)
    {
        int row = this.hitTestGrid(x, y, 141, 165, 78, 16 * this.rowsVisible, this.rowsVisible, true);
        if (row >= 0 && lootArray != null)
        {
            this.moveCursor(this.rowsVisible, row, lootArray.length, this.scrollPos, true);
        }
        else
        {
            this.handleLootKey(-6);
        }
    }

    private void pointerLevelUpMessage(int x, int y)
    {
        this.handleLevelUpMessageKey(-6);
    }

    /**
     * A tap acts as a confirm key: during the display it jumps to the end, afterwards it finishes
     * the level.
     */
    private void pointerLevelUp(int x, int y)
    {
        this.handleLevelUpKey(-6);
    }

    private void pointerNewSkill(int x, int y)
    {
        this.handleNewSkillKey(-6);
    }
}
