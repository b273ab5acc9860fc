/**
 * The battle jobs' tests: a new game (fresh in-memory record store), played on the field to the
 * bandit in the forest, whose event script starts the battle (command 13).
 */
public abstract class BattlePlayer extends GamePlayer {

    /** New game, the elder, the gatekeeper, the forest, the bandit: the battle's first turn. */
    static void playToTheBandit() {
        newGameToTheForest();
        meetTheBandit();
    }

    /** From the forest's start, the bandit: the battle's first turn. */
    static void meetTheBandit() {
        // the bandit (16, 12)
        step(RIGHT, 13);
        // Talks to the bandit. talkThrough runs his dialogue until the event script starts the
        // battle.
        press(FIRE);
        talkThrough();
        // The battle counts as started once it is the current screen and its state is 2 or more.
        waitFor("the battle", () -> GameScreenCanvas.currentScreen == battle && battle.state >= 2);
    }

    /** Waits for the next party turn's command menu (true), or for the battle's end (false). */
    static boolean partyTurn() {
        // A party turn counts only once menuDelay reaches the step count looked up for (398, 0),
        // so the test never presses while the menu is still opening. States 14 and 20 end the wait
        // as the battle's end.
        waitFor("a party turn or the end", () -> battle.state == 4 && battle.heroTurn
                && battle.menuDelay >= GameEngine.sceneData.getStepCount(398, 0) || battle.state == 14 || battle.state == 20);
        return battle.state == 4;
    }

    /** Moves the command menu to an entry (0 attack, 1 skill, 2 defend, 3 item, 4 flee). */
    static void command(int entry) {
        // Steps right until the highlighted entry matches. If the menu never reaches the given
        // entry, this loop never ends.
        while (battle.menuIndex != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }
}
