import javax.microedition.lcdui.Image;

/**
 * The world (GameScreen.gameState) and each loaded map: the world keeps the map now shown in
 * currentMap and the one left in previousMap, with the stage row (channel), map graphics file and
 * backdrop of the map shown; a map holds its id, name, NPCs/entities, props and size.
 */
class Game {

    GameScreen missionManager;

    // 世界
    Game currentMap;
    Game previousMap;
    Game pendingScene;
    // GameConstants.tableBytes 的行：战斗背景、天气、音乐、小地图区域
    byte channel;
    // /man/<manFileId>.ff
    int manFileId;
    Image backdrop;
    int savedState;
    int currentState;

    // 地图
    short mapId;
    // spriteFrames[19] 中的地名
    short nameId;
    Actor[] actors;
    // layers[layer][i]，第 0 层画在最底下
    AnimationPlayer[][] layers;
    // 像素
    int mapWidth;
    int mapHeight;

    Game(GameScreen missionManager) {
        this.missionManager = missionManager;
    }

    void loadMap(short mapId, short entry) {
    }

    // 背景图随镜头移动，左上角对准 (camX, camY)
    void drawBackdrop(int camX, int camY) {
        GameCanvas.graphics.setClip(0, 0, 360, 360);
        GameCanvas.graphics.drawImage(backdrop, -camX, -camY, 0);
    }

    /**
     * Runs while the field is being entered: every NPC of the map now shown takes the action its
     * mission slot holds for this area, as the event code does for the area on screen.
     */
    void tick() {
        for (int i = 0; i < currentMap.actors.length; ++i) {
            MissionSlot slot = GameScreen.slots[currentMap.actors[i].id];
            if (slot.getOwner() == currentMap.mapId) {
                currentMap.actors[i].actionIndex = (byte) slot.getPhase();
                currentMap.actors[i].actionFrame = 0;
            }
        }
    }
}
