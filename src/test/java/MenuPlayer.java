/**
 * For the field jobs' tests (menu, shop, save, world map): a new game in a fresh in-memory record
 * store, played to the field.
 */
public abstract class MenuPlayer extends GamePlayer {

    /** Fire through the title, New Game and the intro until the leader can walk. */
    static void newGameToField() {
        // Fire is pressed at every screen, up to 200 times, 5 frames apart, through the title, New
        // Game and the intro.
        startGame();
        for (int i = 0; i < 200 && !onField(); ++i) {
            press(FIRE);
            frames(5);
        }
        waitFor("the field", GamePlayer::onField);
    }

    /** Back (right soft key) until the field. */
    static void backToField() {
        // At most ten backs, 45 frames apart, giving each closing page time to go before the next
        // press.
        for (int i = 0; i < 10 && !onField(); ++i) {
            press(SOFT_RIGHT);
            frames(45);
        }
        waitFor("the field", GamePlayer::onField);
    }

    /** Holds a direction key until the condition holds. */
    static void walk(int key, Check until) {
        // Only keyPressed is sent, so the key is held until the condition holds; after the
        // release, 10 frames let the leader finish the step.
        canvas.keyPressed(key);
        waitFor("the walk", until);
        canvas.keyReleased(key);
        frames(10);
    }

    /** Walks from the start (5, 12) to the merchant and talks to her until her shop opens. */
    static void toTheMerchant() {
        // Targets are pixels at 16 per tile minus 8: the key is released half a tile short of tile
        // 14, at 14 * 16 - 8 = 216.
        walk(RIGHT, () -> leader().x >= 14 * 16 - 8);
        walk(DOWN, () -> leader().y >= 14 * 16 - 8);
        // Fire is pressed up to 10 times, 10 frames apart, until the shop's state 23.
        for (int i = 0; i < 10 && field.state != 23; ++i) {
            press(FIRE);
            frames(10);
        }
        waitFor("her shop", () -> field.state == 23);
    }

    /** The bag entry with this id, or null. */
    static Item inBag(int id) {
        // Returns the first entry with the id; of separate equipment entries only one is found.
        for (int i = 0; i < GameCanvas.inventory.size(); ++i) {
            Item item = (Item) GameCanvas.inventory.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
