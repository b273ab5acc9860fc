/**
 * For the walk and event tests: a new game (fresh in-memory record store) played to the field,
 * steps tile by tile, dialogue answered page by page.
 */
public abstract class MapPlayer extends GamePlayer {

    /**
     * Read on every call, so it follows map changes.
     */
    static Game map() {
        return GameScreen.gameState.currentMap;
    }

    /** The NPC with this id on the map shown. */
    static Actor npc(int id) {
        // Linear search over the map's actors by id; null when none has it.
        for (int i = 0; i < map().actors.length; ++i) {
            if (map().actors[i].id == id) {
                return map().actors[i];
            }
        }
        return null;
    }

    /** Stops the game loop's updates (it then paints only a hint), so the test may call in. */
    static void freeze() {
        // Waiting a frame before and two after clearing gameReady lets any update already in
        // progress finish before the test writes game state.
        frames(1);
        canvas.gameReady = false;
        frames(2);
    }

    static void unfreeze() {
        // Callers then wait for the field, as starts does.
        canvas.gameReady = true;
    }
}
