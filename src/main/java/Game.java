/*
 * Loads a map from its .map and .ff resource files into a fresh Game object and makes it
 * currentMap, while the same class also serves as the world that holds it. loadMap reads the
 * layout, layers and NPCs, then readGraphics refills AnimationPlayer's static images, sprite
 * regions and animations from the map's .ff file, and only after that is the ground painted into
 * one backdrop image from those tiles. The world's manFileId, channel and backdrop always belong
 * to the map loaded last. drawBackdrop blits that image under the camera, and tick copies each
 * NPC's mission-slot phase into its action.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world (GameScreen.gameState) and each loaded map: the world keeps the map now shown in
 * currentMap and the one left in previousMap, with the stage row (channel), map graphics file and
 * backdrop of the map shown; a map holds its id, name, NPCs/entities, props and size.
 */
class Game {

    /**
     * Passed on to every map Game that loadMap creates, so world and maps share one GameScreen.
     */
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

    /**
     * The same class is used for the world and for each map; a map object only uses mapId, nameId,
     * actors, layers and the size fields.
     */
    Game(GameScreen missionManager) {
        this.missionManager = missionManager;
    }

    /**
     * Loads map mapId, named entry (a row of spriteFrames[19]), into currentMap and places the
     * party at its start; mapId -1 keeps the map shown (an event that stays where it is:
     * startMission has just parked that map in previousMap). Files, big-endian:
     * /man/<mapId>.map: S manFileId, B channel (row of info1), S cols, S rows (16 px tiles),
     *   cols * rows x B tile (row by row; a sprite of the .ff cut from its shared sheet),
     *   B layerCount, per layer {S n, n x {S animation, S tileX, S tileY}} (layer 0 is ground),
     *   B actorCount, per NPC {S id, S .otr file, S tileX, S tileY, B facing, B kind, B team},
     *   S startX, S startY, B facing (the party's start place).
     * /man/<manFileId>.ff: B sharedImageIndex, B 0, S 0, S mgCount, mgCount x S id (/mg/<id>.png),
     *   S spriteCount, spriteCount x {B n, n x S: image, x, y, width, height[, transform]}
     *   (LoadScreen.enter re-reads it up to here after a battle), S animCount, per animation
     *   {S frameCount, per frame {S n, n x S: (sprite, dx, dy) triples}}.
     */
    void loadMap(short mapId, short entry) {
        // A negative id reads no file and leaves the party where it is; it just restores
        // previousMap, so previousMap must already hold a map or currentMap becomes null.
        if (mapId < 0) {
            currentMap = previousMap;
            return;
        }
        // The new map gets the layout, but manFileId, channel and backdrop are written on this
        // world object, not on the map.
        Game map = new Game(missionManager);
        map.mapId = mapId;
        map.nameId = entry;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/man/" + mapId + ".map"));
            manFileId = in.readShort();
            channel = in.readByte();
            int cols = in.readShort();
            int rows = in.readShort();
            // Tiles are 16 px, so a 20 x 15 map is 320 x 240 pixels; isFree divides by 16 again to
            // get the tile bounds.
            map.mapWidth = cols * 16;
            map.mapHeight = rows * 16;
            byte[] tiles = new byte[cols * rows];
            in.readFully(tiles);
            map.layers = new AnimationPlayer[in.readByte()][];
            for (int l = 0; l < map.layers.length; ++l) {
                map.layers[l] = new AnimationPlayer[in.readShort()];
                for (int i = 0; i < map.layers[l].length; ++i) {
                    short anim = in.readShort();
                    // tx is held in a local so the reads stay in file order: tileY is read inline
                    // as the second constructor argument and tx is passed third.
                    int tx = in.readShort();
                    map.layers[l][i] = new AnimationPlayer(anim, in.readShort(), tx);
                }
            }
            map.actors = new Actor[in.readByte()];
            for (int i = 0; i < map.actors.length; ++i) {
                Actor actor = new Actor();
                actor.id = in.readShort();
                actor.resourceId = in.readShort();
                int tx = in.readShort();
                int ty = in.readShort();
                byte facing = in.readByte();
                actor.kind = in.readByte();
                actor.team = in.readByte();
                actor.enabled = true;
                // Every NPC gets a fixed 16 x 16 size; setPosition then converts its tile to
                // pixels, clears any path or target and picks its animation set from facing.
                actor.width = 16;
                actor.height = 16;
                actor.setPosition(tx, ty, facing);
                map.actors[i] = actor;
            }
            int startX = in.readShort();
            int startY = in.readShort();
            byte startFacing = in.readByte();
            in.close();
            // Must come before the backdrop loop, because it fills AnimationPlayer.tileImages,
            // which the loop indexes.
            readGraphics();
            // 地面: 按格子画共享图切出的图块
            backdrop = Image.createImage(map.mapWidth, map.mapHeight);
            Graphics g = backdrop.getGraphics();
            for (int i = 0; i < tiles.length; ++i) {
                // Tile i sits at column i % cols and row i / cols; with cols 20, tile 45 is drawn
                // at (80, 32).
                g.drawImage(AnimationPlayer.tileImages[tiles[i]], i % cols * 16, i / cols * 16, 0);
            }
            // currentMap changes only after every read has succeeded, so an IOException keeps the
            // old map on screen, although manFileId and channel may already hold the new values.
            currentMap = map;
            // Places the selected party unit on the start tile read from the file.
            GameCanvas.units[GameCanvas.selectedUnit].setPosition(startX, startY, startFacing);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // /man/<manFileId>.ff: the prefix as LoadScreen.enter reads it, then the animations
    private void readGraphics() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/man/" + manFileId + ".ff"));
        AnimationPlayer.sharedImageIndex = in.readByte();
        // These two fields are read and dropped to keep the stream aligned.
        in.readByte();
        in.readShort();
        AnimationPlayer.frameImages = new Image[in.readShort()];
        for (int k = 0; k < AnimationPlayer.frameImages.length; ++k) {
            AnimationPlayer.frameImages[k] = GameCanvas.loadImage("/mg/" + in.readShort() + ".png");
        }
        AnimationPlayer.tileImages = new Image[in.readShort()];
        AnimationPlayer.spriteRegions = new short[AnimationPlayer.tileImages.length][];
        for (int j = 0; j < AnimationPlayer.tileImages.length; ++j) {
            short[] region = new short[in.readByte()];
            for (int t = 0; t < region.length; ++t) {
                region[t] = in.readShort();
            }
            AnimationPlayer.spriteRegions[j] = region;
            // 共享图上的精灵各自切成一张图 (同 LoadScreen.enter)
            if (region[0] == AnimationPlayer.sharedImageIndex) {
                AnimationPlayer.tileImages[j] = Image.createImage(region[3], region[4]);
                AnimationPlayer.tileImages[j].getGraphics().drawRegion(AnimationPlayer.frameImages[region[0]],
                        region[1], region[2], region[3], region[4], region.length < 6 ? 0 : (int) region[5], 0, 0, 0);
            }
        }
        // After cutting, the shared sheet's slot is set to null, so nothing can draw from that
        // sheet directly afterwards.
        AnimationPlayer.frameImages[AnimationPlayer.sharedImageIndex] = null;
        AnimationPlayer.animations = new short[in.readShort()][][];
        for (int a = 0; a < AnimationPlayer.animations.length; ++a) {
            AnimationPlayer.animations[a] = new short[in.readShort()][];
            for (int f = 0; f < AnimationPlayer.animations[a].length; ++f) {
                AnimationPlayer.animations[a][f] = new short[in.readShort()];
                for (int v = 0; v < AnimationPlayer.animations[a][f].length; ++v) {
                    AnimationPlayer.animations[a][f][v] = in.readShort();
                }
            }
        }
        in.close();
    }

    // 背景图随镜头移动，左上角对准 (camX, camY)
    void drawBackdrop(int camX, int camY) {
        // The clip is fixed at 360 x 360, and drawing at the negative camera position puts map
        // pixel (camX, camY) at the screen's top left.
        GameCanvas.graphics.setClip(0, 0, 360, 360);
        GameCanvas.graphics.drawImage(backdrop, -camX, -camY, 0);
    }

    /**
     * Runs while the field is being entered: every NPC of the map now shown takes the action its
     * mission slot holds for this area, as the event code does for the area on screen.
     */
    void tick() {
        // Slots are indexed by NPC id; only slots whose owner equals this map's id take effect,
        // and each restarts that NPC's action at frame 0.
        for (int i = 0; i < currentMap.actors.length; ++i) {
            MissionSlot slot = GameScreen.slots[currentMap.actors[i].id];
            if (slot.getOwner() == currentMap.mapId) {
                currentMap.actors[i].actionIndex = (byte) slot.getPhase();
                currentMap.actors[i].actionFrame = 0;
            }
        }
    }
}
