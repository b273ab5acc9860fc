/*
 * Loads .otr animation files into tables indexed by id, counts how many holders use each file, and
 * draws their steps. loadFile parses images, regions, frames and sets and precomputes hit-step
 * counts; releaseFile frees the tables when the last load is released. drawFrame draws one step on
 * the canvas graphics and returns the next step, so callers keep the step themselves and call once
 * per tick. The bounds helpers measure a step's frame, and a separate view list lets render redraw
 * chosen steps of one file into another Graphics.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the animation files /s/<id>.otr by id (0..399) and draws their frames.
 * A file has sets (animations); a set is a list of steps, one step per drawn tick; a step shows
 * one frame; a frame is a list of parts, each an image region drawn at an offset from (x, y).
 */
class GameEngine {

    /**
     * One shared instance; actors, effects and maps all draw through it.
     */
    static GameEngine sceneData = new GameEngine();

    static final int FILE_COUNT = 400;

    // [id][set]: {steps n, 0, 0, 0, stride flag, then the steps from column 5}
    short[][][] setRows = new short[FILE_COUNT][][];
    // [id][frame]: {part count p, hit flag, then p x (region, dx, dy)}
    short[][][] frameRows = new short[FILE_COUNT][][];
    // [id][set]: steps of the set whose frame is a hit frame
    int[][] hitStepCounts = new int[FILE_COUNT][];
    // [id][region]: {image, x, y, width, height}
    short[][][] regions = new short[FILE_COUNT][][];
    Image[][] images = new Image[FILE_COUNT][];
    // [id]: loads not yet released
    int[] loads = new int[FILE_COUNT];
    // views for render: {id, set, step}
    Vector views = new Vector();

    /**
     * .otr format, big-endian as DataInputStream reads it:
     *   S imageCount, imageCount x UTF image path (writeUTF: U16 byte length, then the bytes), e.g. "/s/300.png"
     *   S regionCount, regionCount x {S image, S x, S y, S width, S height}
     *   S frameCount, frameCount x {S length L, L x S row}; row = {S partCount p, S hit (>0: a hit
     *     frame), p x {S region, S dx, S dy}}, L = 2 + 3p; dx, dy: region top left from (x, y)
     *   S setCount, setCount x {S length L, L x S row}; row = {S steps n, S 0, S 0, S 0, S stride flag,
     *     then per step S frame (flag 0) or S frame, S mirror (flag not 0; mirror 1 flips that step)},
     *     L = 5 + n or 5 + 2n
     * A file already loaded under its id is not read again, but the load still counts: the file
     * stays until each load of it is released.
     */
    void loadFile(String path, int id) {
        // The count rises before the loaded check, so every loadFile call needs a matching
        // releaseFile, even one that reused a loaded file or whose read failed.
        loads[id]++;
        if (setRows[id] != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            Image[] fileImages = new Image[in.readShort()];
            for (int i = 0; i < fileImages.length; i++) {
                fileImages[i] = Image.createImage(in.readUTF());
            }
            short[][] fileRegions = new short[in.readShort()][5];
            for (int i = 0; i < fileRegions.length; i++) {
                for (int j = 0; j < 5; j++) {
                    fileRegions[i][j] = in.readShort();
                }
            }
            short[][] frames = readRows(in);
            short[][] sets = readRows(in);
            in.close();
            // For a set whose steps show frames 2, 3, 3, where only frame 3 has a positive hit
            // value, the count is 2.
            int[] hits = new int[sets.length];
            for (int set = 0; set < sets.length; set++) {
                // A set row with a mirror column stores two shorts per step, so step s is at
                // column 5 + 2s instead of 5 + s.
                int stride = sets[set][4] == 0 ? 1 : 2;
                for (int step = 0; step < sets[set][0]; step++) {
                    if (frames[sets[set][5 + step * stride]][1] > 0) {
                        hits[set]++;
                    }
                }
            }
            // The tables are stored only after the whole file is parsed, with setRows last,
            // because a non-null setRows marks the id as loaded; a failed read leaves it null, so
            // the next load tries again.
            images[id] = fileImages;
            regions[id] = fileRegions;
            frameRows[id] = frames;
            hitStepCounts[id] = hits;
            setRows[id] = sets;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    private short[][] readRows(DataInputStream in) throws IOException {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    // -1 means no file; the file is freed at the release of its last load
    void releaseFile(int id) {
        // Any count still above 0 after the decrement just returns, so only the last release frees
        // the file.
        if (id < 0 || --loads[id] > 0) {
            return;
        }
        // Also brings a count that went below zero back to 0.
        loads[id] = 0;
        setRows[id] = null;
        frameRows[id] = null;
        hitStepCounts[id] = null;
        regions[id] = null;
        images[id] = null;
    }

    // steps in the set
    int getStepCount(int id, int set) {
        return setRows[id][set][0];
    }

    // Draws the step on GameCanvas.graphics within its clip; returns the next step, 0 after the last.
    int drawFrame(int x, int y, int id, int set, int step, boolean mirror) {
        return draw(GameCanvas.graphics, x, y, id, set, step, mirror);
    }

    private int draw(Graphics g, int x, int y, int id, int set, int step, boolean mirror) {
        short[] anim = setRows[id][set];
        short[] frame = frameRows[id][frameOf(anim, step)];
        // A step's mirror flag toggles the caller's mirror, so a mirrored call on a mirrored step
        // draws unmirrored.
        if (anim[4] != 0 && anim[6 + step * 2] == 1) {
            mirror = !mirror;
        }
        // Mirrored, a part at x 100, dx 4, width 10 lands at 86..96, the reflection about x of
        // 104..114.
        for (int p = 0; p < frame[0]; p++) {
            short[] region = regions[id][frame[2 + p * 3]];
            int dx = frame[3 + p * 3];
            int dy = frame[4 + p * 3];
            // mirrored, the part is flipped about x
            g.drawRegion(images[id][region[0]], region[1], region[2], region[3], region[4],
                    mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    mirror ? x - dx - region[3] : x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
        }
        // After the last step it returns 0, which is how callers such as BattleScreen tell the set
        // has finished.
        return step + 1 < anim[0] ? step + 1 : 0;
    }

    private int frameOf(short[] anim, int step) {
        // With stride 2, step 3 reads its frame from column 11 and its mirror flag from column 12,
        // which is why draw uses 6 + step * 2.
        return anim[4] == 0 ? anim[5 + step] : anim[5 + step * 2];
    }

    // {x, y, width, height} of every part of the step's frame, unmirrored, from (0, 0)
    short[] getFrameRects(int id, int set, int step) {
        short[] frame = frameRows[id][frameOf(setRows[id][set], step)];
        // Four shorts per part: dx, dy, then the region's width and height.
        short[] rects = new short[frame[0] * 4];
        for (int p = 0; p < frame[0]; p++) {
            short[] region = regions[id][frame[2 + p * 3]];
            rects[p * 4] = frame[3 + p * 3];
            rects[p * 4 + 1] = frame[4 + p * 3];
            rects[p * 4 + 2] = region[3];
            rects[p * 4 + 3] = region[4];
        }
        return rects;
    }

    // {x, y, width, height} around all parts of the step's frame
    short[] getBounds(int id, int set, int step) {
        short[] rects = getFrameRects(id, set, step);
        // A frame with no parts gives an all-zero box.
        if (rects.length == 0) {
            return new short[4];
        }
        // Parts (0, 0, 10, 10) and (-4, 6, 8, 8) give left -4, top 0, right 10, bottom 14, so the
        // result is (-4, 0, 14, 14).
        int left = rects[0];
        int top = rects[1];
        int right = rects[0] + rects[2];
        int bottom = rects[1] + rects[3];
        for (int i = 4; i < rects.length; i += 4) {
            left = Math.min(left, rects[i]);
            top = Math.min(top, rects[i + 1]);
            right = Math.max(right, rects[i] + rects[i + 2]);
            bottom = Math.max(bottom, rects[i + 1] + rects[i + 3]);
        }
        return new short[]{(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
    }

    // keeps the first count views
    void clearView(int count) {
        // Views past count are dropped; views are then added after them with setView.
        views.setSize(count);
    }

    void setView(int id, int set, int step) {
        // Each view stores its id, set and step as shorts.
        views.addElement(new short[]{(short) id, (short) set, (short) step});
    }

    // draws the views of file id at the origin of g
    void render(Graphics g, int id) {
        for (int i = 0; i < views.size(); i++) {
            short[] view = (short[]) views.elementAt(i);
            // Only views of this file are drawn, at (0, 0) and unmirrored; the next step that draw
            // returns is thrown away, so a view stays on its step.
            if (view[0] == id) {
                draw(g, 0, 0, id, view[1], view[2], false);
            }
        }
    }
}
