/*
 * Plays looping sprite animations placed on a 16-pixel tile grid. Each instance holds an animation
 * index, a tile position and its own current frame, while every instance shares the static image
 * and animation tables. draw renders the current frame's pieces through GameCanvas.graphics
 * relative to Hero's camera, then advances the frame, so it must run while a paint has that
 * Graphics set.
 */
import javax.microedition.lcdui.Image;

class AnimationPlayer {

    /**
     * The row comes before the column: tileY is the second argument and tileX the third.
     */
    AnimationPlayer(short animIndex, int tileY, int tileX) {

        this.animIndex = animIndex;
        this.tileY = tileY;
        this.tileX = tileX;
    }

    // fields
    // image pools & animation data
    public static Image[] tileImages;
    public static Image[] frameImages;
    public static short[][] spriteRegions;
    /**
     * Indexed [animation][frame]; a frame is a flat run of (sprite id, x offset, y offset)
     * triplets, and a spriteRegions row holds image index, x, y, width, height and an optional
     * transform.
     */
    public static short[][][] animations;
    // index in frameImages of the shared sheet whose sprites are cut into tileImages (LoadScreen.enter)
    public static int sharedImageIndex;

    // animation state
    int animIndex;
    int tileX;
    int tileY;
    int frame;

    // temporary per-piece values
    int spriteId;
    int offsetX;
    int offsetY;
    int imageIndex;
    int regionX;
    int regionY;
    int regionWidth;
    int regionHeight;
    int screenX;
    int screenY;

    public void draw() {
        int partCount;
        // 计算每帧中，组成所需要绘制的图象的数量
        GameCanvas.graphics.setClip(0, 0, 360, 360);
        partCount = animations[animIndex][frame].length / 3;
        for (int i = 0; i < partCount; ++i) {
            spriteId = animations[animIndex][frame][i * 3];
            offsetX = animations[animIndex][frame][i * 3 + 1]
                  * 1;
            offsetY = animations[animIndex][frame][i * 3 + 2]
                  * 1;

            imageIndex = spriteRegions[spriteId][0];
            regionX = spriteRegions[spriteId][1] * 1;
            regionY = spriteRegions[spriteId][2]
                  * 1;
            regionWidth = spriteRegions[spriteId][3] * 1;
            regionHeight = spriteRegions[spriteId][4]
                  * 1;
            // 判断垂直起始点和水平起始点在屏幕内，才进行绘制
            screenX = tileX * 16 - regionWidth
                  / 2 + offsetX + 8;
            screenY = tileY * 16 - regionHeight
                  / 2 + offsetY + 8;
            if (screenX > Hero.cameraX - regionWidth
                    && screenX < Hero.cameraX
                  + 360
                    && screenY > Hero.cameraY - regionHeight
                    && screenY < Hero.cameraY
                  + 360) {
                GameCanvas.graphics.drawRegion(frameImages[imageIndex],
                        regionX, regionY, regionWidth, regionHeight,
                        spriteRegions[spriteId].length < 6 ? 0
                                : (int) spriteRegions[spriteId][5],
                        screenX - Hero.cameraX, screenY
                              - Hero.cameraY, 0);
            }
        }

        // 绘制完每帧的图象之后，切换到下一帧
        frame = ++frame % animations[animIndex].length;

    }

}
