/*
 * Runs the game's main loop on a full-screen canvas. The constructor loads the binary tables and
 * text resources, builds the screens and makes the title screen current; a background thread then
 * calls update about every 40 ms while the canvas is visible. Input callbacks only record keys and
 * touch points, and update hands them to the current screen on the loop thread, lets that screen
 * do its per-tick work, then forces a synchronous paint. paint lends its Graphics to
 * GameCanvas.graphics for the length of the call and centers the 360x360 play area on a 640x360
 * display.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreenCanvas extends FullCanvas implements Runnable{

    GameAppBase app;

    final boolean started = false;

    // GameCanvas.drawFlash draws plain black while this is set
    boolean blackScreen;

    /**
     * Checked at the end of each update; once set, the loop stops and the application is
     * destroyed.
     */
    boolean exitRequested = false;

    // 当前画布
    public static GameCanvas currentScreen = null;

    // 线程运行
    Thread thread = null;
    // 开始时间
    private long startTime;
    // 消耗时间
    private long elapsedTime;
    private long markTime = -1;
    // 运作帧数
    public int frameCounter;

    //游戏各界面画布。
    GameScreen missionManager = null;
    BattleScreen battleScreen = null;

    GameScreen2 titleScreen = null;
    LoadScreen loadScreen = null;

    private static Random random = new Random();

    // 游戏准备好才绘制
    public boolean gameReady;
    // 画布可见
    private boolean visible;

    // 键驱动
    int pendingKey;
    int releasedKey;

    // 触摸
    int pointerX;
    int pointerY;
    boolean pointerPressed;
    boolean pointerDragged;
    boolean pointerReleased;

    // 不允许点下
    static boolean skipNextClick;
    // 宽屏幕
    static boolean wideScreen;

    protected GameScreenCanvas(GameAppBase app) {
        this.app = app;

        // Runs first because parseSkillGroup sizes its step table from GameConstants.tableShorts,
        // which this fills.
        loadInfoTables();

        // 各画布实例
        titleScreen = new GameScreen2();//游戏画布－－控制
        // The screens must exist before loadMissions, which stores its events in missionManager.
        loadScreen = new LoadScreen();
        missionManager = new GameScreen();
        battleScreen = new BattleScreen();

        loadMissions();
        loadEquipment();
        loadSkillGroups();
        loadSkills();

        // Image slots are allocated with fixed counts; nothing here loads them.
        GameCanvas.uiImages = new Image[25];
        GameCanvas.panelImages = new Image[1];
        GameCanvas.itemImages = new Image[1];
        GameCanvas.buttonImages = new Image[8];
        GameCanvas.digitImages = new Image[3];
        GameCanvas.effectImages = new Image[17];
        GameCanvas.spriteRenderer = new SpriteRenderer();
        // 22 slots, one for each text resource read by loadTexts.
        GameCanvas.spriteFrames = new int[22][][][];

        // Needs spriteRenderer and spriteFrames, so it has to come after they are created above.
        loadTexts();

        // 宽屏检测
        int width = getWidth();
        int height = getHeight();
        // Only exactly 640x360 counts as wide. sizeChanged later sets this flag from the new size.
        if ((width == 640) && (height == 360)) {
            wideScreen = true;
        } else {
            wideScreen = false;
        }

        // 控制画布首先运行。
        titleScreen.setMidlet(this);
        titleScreen.changeState((byte) 0x80, (byte) 7);

        currentScreen = titleScreen;

        // Starts ready, so the first paint draws the title screen rather than the prompt.
        gameReady = true;
    }

    /**
     * Returns a value from fromNum to toNum inclusive by dropping the sign of nextInt and taking
     * it modulo the range size: randomInt(2, 5) gives |r| % 4 + 2, one of 2 to 5.
     */
    public static int randomInt(int fromNum, int toNum) {
        int ranInt = random.nextInt();
        if (ranInt < 0)
            ranInt = -ranInt;
        return ranInt % (toNum + 1 - fromNum) + fromNum;
    }

    /**
     * Returns the numbers 1 to count (not 0 to count - 1) in partly shuffled order: each position
     * in the first half is swapped with a random position anywhere in the array. For count 4,
     * positions 0 and 1 are swapped once each, and the result is still some order of 1, 2, 3, 4.
     */
    public static int[] shuffledIndices(int count) {
        int[] indices = new int[count];
        for (int d = 0; d < indices.length; ++d)
            indices[d] = d + 1;
        for (int d = 0; d < indices.length / 2; ++d) {
            int heldIndex = indices[d];
            int swapIndex = randomInt(0, indices.length - 1);
            indices[d] = indices[swapIndex];
            indices[swapIndex] = heldIndex;
        }
        return indices;
    }

    /**
     * Reads four fixed-layout tables of big-endian shorts into GameConstants, each file starting
     * with a short header. A failed read prints the stack trace and stops there, so tables not yet
     * reached keep their previous values.
     */
    private void loadInfoTables() {
        DataInputStream infoIn1 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info1.bin"));
        DataInputStream infoIn2 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info2.bin"));
        DataInputStream infoIn3 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info3.bin"));
        DataInputStream infoIn4 = new DataInputStream(getClass()
                .getResourceAsStream("/bin/info4.bin"));

        try {
            // info1.bin
            GameConstants.tableBytes = new byte[infoIn1.readShort()][4];

            infoIn1.readShort();

            for (int c = 0; c < GameConstants.tableBytes.length; ++c)
                for (int s = 0; s < GameConstants.tableBytes[c].length; ++s)
                    GameConstants.tableBytes[c][s] = (byte) infoIn1
                            .readShort();

            // info2.bin
            infoIn2.readShort();
            infoIn2.readShort();
            GameConstants.tableShorts = new short[16];
            for (int s = 0; s < GameConstants.tableShorts.length; ++s)
                GameConstants.tableShorts[s] = infoIn2.readShort();

            // info3.bin
            GameConstants.pathData = new short[infoIn3.readShort()][][];

            short size = infoIn3.readShort();

            for (int d = 0; d < GameConstants.pathData.length; ++d) {
                GameConstants.pathData[d] = new short[infoIn3.readShort()][2];

                for (int e = 0; e < GameConstants.pathData[d].length; ++e) {
                    GameConstants.pathData[d][e][0] = infoIn3.readShort();
                    GameConstants.pathData[d][e][1] = infoIn3.readShort();
                }

                // Skips the padding so every record takes size bytes: with size 42 and 5 pairs, 2
                // + 20 = 22 bytes are read and 20 skipped.
                infoIn3
                        .skipBytes(size - 2
                                - GameConstants.pathData[d].length * 4);
            }

            // info4.bin
            GameConstants.levelGains = new short[infoIn4.readShort()][8];

            infoIn4.readShort();

            for (int d = 0; d < GameConstants.levelGains.length; ++d)
                for (int s = 0; s < GameConstants.levelGains[d].length; ++s)
                    GameConstants.levelGains[d][s] = infoIn4.readShort();

            infoIn1.close();
            infoIn2.close();
            infoIn3.close();
            infoIn4.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one EventDef per record of mission.bin. Every record has a fixed size: each variable
     * list has room for three entries, the used ones are read and the rest skipped, so the stream
     * stays aligned for the next record. Any exception ends loading without a message and keeps
     * the events built so far.
     */
    private void loadMissions() {

        DataInputStream binaryInput = new DataInputStream(getClass()
                .getResourceAsStream("/bin/mission.bin"));

        try {
            short count = binaryInput.readShort();

            missionManager.events = new EventDef[count];

            binaryInput.readShort();

            for (int m = 0; m < missionManager.events.length; ++m) {
                missionManager.events[m] = new EventDef();

                // All three indices start as the record's position in the file.
                missionManager.events[m].sortIndex = missionManager.events[m].listIndex = missionManager.events[m].index = (short) m;

                missionManager.events[m].group = binaryInput.readByte();
                missionManager.events[m].active = binaryInput.readByte();

                binaryInput.readShort();

                // 关卡是否可在列表选中
                missionManager.events[m].missionFlag = binaryInput
                        .readByte();

                // Events flagged 1 are added to missionIds as boxed Integer indices.
                if (missionManager.events[m].missionFlag == 1) {
                    GameConstants.missionIds.addElement(new Integer(m));
                }

                missionManager.events[m].entryCount = binaryInput
                        .readByte();
                // Negative counts clamp to 0, which also makes the skip below cover all three
                // slots, 33 bytes.
                if (missionManager.events[m].entryCount < 0)
                    missionManager.events[m].entryCount = 0;

                // Each entry is a byte widened into column 0 plus five shorts, 11 bytes: with 2
                // entries, 22 bytes are read and 11 skipped.
                missionManager.events[m].flags = new short[missionManager.events[m].entryCount][6];

                for (int f = 0; f < missionManager.events[m].flags.length; ++f) {
                    missionManager.events[m].flags[f][0] = (short) binaryInput
                            .readByte();

                    for (int t = 1; t < 6; ++t)
                        missionManager.events[m].flags[f][t] = binaryInput
                                .readShort();
                }
                // 跳过未使用的槽位，共3个，每个11字节
                binaryInput.skipBytes((3 - missionManager.events[m].entryCount) * 11);

                // The fixed fields between the lists take 2 + 2 + 1 + 2 + 1 + 1 + 1 = 10 bytes,
                // read in this order.
                missionManager.events[m].mission = binaryInput.readShort();
                missionManager.events[m].missionSub = binaryInput.readShort();
                missionManager.events[m].phase = binaryInput.readByte();
                missionManager.events[m].owner = binaryInput.readShort();
                missionManager.events[m].slot = binaryInput.readByte();
                missionManager.events[m].interval = binaryInput.readByte();

                missionManager.events[m].kind = binaryInput.readByte();

                // 路段数量
                missionManager.events[m].pathCount = binaryInput.readByte();
                if (missionManager.events[m].pathCount < 0)
                    missionManager.events[m].pathCount = 0;

                missionManager.events[m].targets = new short[missionManager.events[m].pathCount][3];
                // A target is two shorts and a byte, 5 bytes per slot.
                for (int p = 0; p < missionManager.events[m].targets.length; ++p) {
                    for (int s = 0; s < 2; ++s) {
                        // 路点坐标
                        missionManager.events[m].targets[p][s] = binaryInput
                                .readShort();
                    }
                    missionManager.events[m].targets[p][2] = (short) binaryInput
                            .readByte();
                }
                // 5*3=15
                binaryInput.skipBytes((3 - missionManager.events[m].pathCount) * 5);

                // The alternate-point block is always 15 bytes. It is parsed only when kind > 1
                // and otherwise skipped whole.
                if (missionManager.events[m].kind > 1) {
                    // Sized by pathCount, so options has one row per target.
                    missionManager.events[m].options = new short[missionManager.events[m].pathCount][3];
                    // Each alternate point is a byte followed by two shorts, the reverse order of
                    // targets.
                    for (int p = 0; p < missionManager.events[m].options.length; ++p) {

                        missionManager.events[m].options[p][0] = (short) binaryInput
                                .readByte();

                        for (int s = 1; s < 3; ++s)
                            missionManager.events[m].options[p][s] = binaryInput
                                    .readShort();
                    }

                    binaryInput.skipBytes((3 - missionManager.events[m].pathCount) * 5);
                } else
                    binaryInput.skipBytes(15);

                missionManager.events[m].pointCount = binaryInput.readByte();
                if (missionManager.events[m].pointCount < 0)
                    missionManager.events[m].pointCount = 0;

                missionManager.events[m].points = new short[missionManager.events[m].pointCount][2];

                // Each point is two shorts, 4 bytes per slot.
                for (int p = 0; p < missionManager.events[m].points.length; ++p)
                    for (int s = 0; s < 2; ++s)
                        missionManager.events[m].points[p][s] = binaryInput
                                .readShort();
                // 4*3=12
                binaryInput.skipBytes((3 - missionManager.events[m].pointCount) * 4);

                // Each rule is three shorts and then a byte kept in column 3, 7 bytes per slot.
                missionManager.events[m].ruleCount = binaryInput.readByte();
                if (missionManager.events[m].ruleCount < 0)
                    missionManager.events[m].ruleCount = 0;

                missionManager.events[m].extras = new short[missionManager.events[m].ruleCount][4];

                for (int p = 0; p < missionManager.events[m].extras.length; ++p) {
                    for (int s = 0; s < 3; ++s)
                        missionManager.events[m].extras[p][s] = binaryInput
                                .readShort();

                    missionManager.events[m].extras[p][3] = (short) binaryInput
                            .readByte();
                }
                // 7*3=21
                binaryInput.skipBytes((3 - missionManager.events[m].ruleCount) * 7);

            }

            binaryInput.close();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the equipment as one flat byte array of count fixed-size records, so record i starts
     * at offset i * Item.recordSize; readFully throws if the file is shorter than that.
     */
    private void loadEquipment() {
        DataInputStream binaryInput = new DataInputStream(getClass()
                .getResourceAsStream("/bin/equipment.bin"));

        try {
            short count = binaryInput.readShort();

            Item.recordSize = binaryInput.readShort();

            Item.records = new byte[count * Item.recordSize];

            binaryInput.readFully(Item.records, 0, Item.records.length);
            binaryInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads count records, whose size the header gives, into one reused buffer and decodes each
     * with parseSkillGroup; readFully refills the whole buffer each time, so no bytes of the
     * previous record remain.
     */
    private void loadSkillGroups() {
        DataInputStream binaryInput = new DataInputStream(getClass()
                .getResourceAsStream("/bin/skillGroup.bin"));

        try {
            short count = binaryInput.readShort();

            GameConstants.skillGroups = new SkillGroup[count];

            short size = binaryInput.readShort();
            byte[] recordData = new byte[size];

            for (int e = 0; e < count; ++e) {
                binaryInput.readFully(recordData);
                GameConstants.skillGroups[e] = new SkillGroup();
                parseSkillGroup(recordData, GameConstants.skillGroups[e]);
            }

            binaryInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes fields in file order from the start of one record and ignores any bytes after them.
     * With tableShorts[10] = 3, the steps take 3 * 4 * 2 = 24 bytes and the whole read covers 36.
     */
    private void parseSkillGroup(byte[] recordData, SkillGroup skillGroup)
            throws IOException {
        ByteArrayInputStream recordInput = new ByteArrayInputStream(recordData);
        DataInputStream recordDataInput = new DataInputStream(recordInput);

        skillGroup.id = recordDataInput.readShort();

        skillGroup.targetTeam = recordDataInput.readByte();

        skillGroup.targetMode = recordDataInput.readByte();

        // stepCount is kept as read; the steps array always has tableShorts[10] rows whatever its
        // value.
        skillGroup.stepCount = recordDataInput.readByte();

        // The step table size comes from info2.bin, so the two files must agree on the record layout.
        skillGroup.steps = new short[GameConstants.tableShorts[10]][4];
        for (int b = 0; b < skillGroup.steps.length; ++b)
            for (int s = 0; s < skillGroup.steps[b].length; ++s)
                skillGroup.steps[b][s] = recordDataInput.readShort();

        skillGroup.mpCost = recordDataInput.readShort();

        skillGroup.effectType = recordDataInput.readByte();
        skillGroup.effectChance = recordDataInput.readByte();

        skillGroup.effectDuration = recordDataInput.readShort();

        skillGroup.effectValue = recordDataInput.readByte();

        recordDataInput.close();
        recordInput.close();
    }

    /**
     * Works like loadSkillGroups, except that each skill's id is its position in the file, set
     * before parseSkill, which reads no id.
     */
    private void loadSkills() {
        DataInputStream binaryInput = new DataInputStream(getClass()
                .getResourceAsStream("/bin/skill.bin"));

        try {
            short count = binaryInput.readShort();
            GameConstants.skills = new Skill[count];

            short size = binaryInput.readShort();
            byte[] recordData = new byte[size];

            for (int e = 0; e < count; ++e) {
                binaryInput.readFully(recordData);
                GameConstants.skills[e] = new Skill();
                GameConstants.skills[e].id = (short) e;
                parseSkill(recordData, GameConstants.skills[e]);
            }

            binaryInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first 10 bytes of a record: byte, flag byte, short, byte, short, byte, byte, byte.
     */
    private void parseSkill(byte[] recordData, Skill skill)
            throws IOException {
        ByteArrayInputStream recordInput = new ByteArrayInputStream(recordData);
        DataInputStream recordDataInput = new DataInputStream(recordInput);

        skill.effectKind = recordDataInput.readByte();

        // Only a byte of exactly 1 sets usesPrimary.
        skill.usesPrimary = recordDataInput.readByte() == 1;

        skill.primaryIndex = recordDataInput.readShort();

        skill.primaryType = recordDataInput.readByte();

        skill.secondaryIndex = recordDataInput.readShort();

        skill.secondaryType = recordDataInput.readByte();

        skill.targetSide = recordDataInput.readByte();

        skill.timing = recordDataInput.readByte();

        recordDataInput.close();
        recordInput.close();
    }

    /**
     * Each resource goes to a fixed slot from 0 to 21, so reordering these lines changes which
     * text a slot index returns.
     */
    private void loadTexts() {
        GameCanvas.spriteFrames[0] = GameCanvas.spriteRenderer.loadText("/bin/generalName");
        GameCanvas.spriteFrames[1] = GameCanvas.spriteRenderer.loadText("/bin/monsterName");
        GameCanvas.spriteFrames[2] = GameCanvas.spriteRenderer.loadText("/bin/skillGroupName");
        GameCanvas.spriteFrames[3] = GameCanvas.spriteRenderer
                .loadText("/bin/skillGroupDiscription");
        GameCanvas.spriteFrames[4] = GameCanvas.spriteRenderer.loadText("/bin/equipmentName");
        GameCanvas.spriteFrames[5] = GameCanvas.spriteRenderer.loadText("/bin/equipmentDiscription");
        GameCanvas.spriteFrames[6] = GameCanvas.spriteRenderer.loadText("/bin/tip");
        GameCanvas.spriteFrames[7] = GameCanvas.spriteRenderer.loadText("/bin/dialogName");
        GameCanvas.spriteFrames[8] = GameCanvas.spriteRenderer.loadText("/bin/properties");// 属性
        GameCanvas.spriteFrames[9] = GameCanvas.spriteRenderer.loadText("/bin/state");// 状态
        GameCanvas.spriteFrames[10] = GameCanvas.spriteRenderer.loadText("/bin/switch");// 开关
        GameCanvas.spriteFrames[11] = GameCanvas.spriteRenderer.loadText("/bin/missionTitle");
        GameCanvas.spriteFrames[12] = GameCanvas.spriteRenderer.loadText("/bin/pageMenu");
        GameCanvas.spriteFrames[13] = GameCanvas.spriteRenderer.loadText("/bin/systemMenu");
        GameCanvas.spriteFrames[14] = GameCanvas.spriteRenderer.loadText("/bin/music");
        GameCanvas.spriteFrames[15] = GameCanvas.spriteRenderer.loadText("/bin/about");
        GameCanvas.spriteFrames[16] = GameCanvas.spriteRenderer.loadText("/bin/help");
        GameCanvas.spriteFrames[17] = GameCanvas.spriteRenderer.loadText("/bin/over");
        GameCanvas.spriteFrames[18] = GameCanvas.spriteRenderer.loadText("/bin/missionDiscription");
        GameCanvas.spriteFrames[19] = GameCanvas.spriteRenderer.loadText("/bin/mapName");
        GameCanvas.spriteFrames[20] = GameCanvas.spriteRenderer.loadText("/bin/sundry");
        GameCanvas.spriteFrames[21] = GameCanvas.spriteRenderer.loadText("/bin/sMStore");

        Runtime.getRuntime().gc();
    }

    /**
     * Marks the canvas visible, starts a loop thread if stop has cleared the old one, and resumes
     * music only for a track set to loop forever (currentLoops -1). After a hide, gameReady is
     * still false, so the prompt shows until input arrives.
     */
    protected void showNotify() {
        visible = true;

        elapsedTime = System.currentTimeMillis() - startTime;

        if (thread == null)
            start();

        if (GameCanvas.soundEnabled && GameCanvas.currentTrack >= 0
                && GameCanvas.currentLoops == -1) {
            // 使其循环播放。
            currentScreen.playTrack(GameCanvas.currentTrack, GameCanvas.currentLoops);
        }
    }

    /**
     * Stops sound, closes the current track's player and clears its slot, then pauses: a false
     * gameReady makes paint show the prompt, and a frameCounter of 0 starts the three-tick wait in
     * handleKeys.
     */
    protected void hideNotify() {
        visible = false;

        if (GameCanvas.soundEnabled && GameCanvas.currentTrack >= 0) {
            currentScreen.stopAllSounds();

            if (GameCanvas.players[GameCanvas.currentTrack] != null)
                GameCanvas.players[GameCanvas.currentTrack].close();

            GameCanvas.players[GameCanvas.currentTrack] = null;
        }

        gameReady = false;
        frameCounter = 0;
    }

    /**
     * Creates a new loop thread; run keeps going only while thread still refers to it.
     */
    public void start() {
        elapsedTime = System.currentTimeMillis() - startTime;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing thread ends run at its next loop check; the thread is not interrupted.
     */
    public void stop() {
        startTime = System.currentTimeMillis() - elapsedTime;
        thread = null;
    }

    /**
     * One tick, called from run: input first, then the current screen's per-tick call, then a
     * synchronous repaint, then the exit check.
     */
    public void update() {
        if (currentScreen == null)
            return;

        handleKeys();

        handlePointer();

        // Marked dirty before onHide, so a repaint happens unless that call clears the flag.
        GameCanvas.dirty = true;

        if (gameReady)
            currentScreen.onHide();

        if (GameCanvas.dirty) {
            // serviceRepaints blocks until paint has run, so each tick's drawing ends before the
            // next tick starts.
            repaint();
            serviceRepaints();
        }

        if (exitRequested) {
            stop();
            app.notifyDestroyed();
        }
        ++frameCounter;
        // The wait in handleKeys only needs the counter to reach 3 after a reset, so wrapping here
        // does not affect it.
        if (frameCounter > 10000)
            frameCounter = 0;

    }

    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    /**
     * Forwards recorded keys to currentScreen after normalizeKey. Outside state 50, one event is
     * handled per tick and a press takes priority, so a pending release waits until no press is
     * pending.
     */
    private void handleKeys() {
        if (GameCanvas.midlet.missionManager.state != 50) {

            if (pendingKey != 0) {
                GameCanvas.redrawScene = true;

                if (!gameReady) {
                    // An early press is held rather than dropped: pendingKey stays set until the
                    // fourth tick after hideNotify, when frameCounter reaches 3 (about 120 ms at
                    // 40 ms ticks), and that press only resumes the game and is not passed on.
                    if (frameCounter >= 3) {
                        gameReady = true;

                        if (GameCanvas.soundEnabled)
                            currentScreen.playTrack(GameCanvas.currentTrack, -1);
                        pendingKey = 0;
                    }
                } else {
                    currentScreen.handleKey(normalizeKey(pendingKey));
                    pendingKey = 0;
                }
            } else if (releasedKey != 0) {
                currentScreen.releaseKey(normalizeKey(releasedKey));
                releasedKey = 0;
            }
        } else {
            // 方向键保持按下状态，其余键只处理一次
            if (pendingKey != 0) {
                currentScreen.handleKey(normalizeKey(pendingKey));
                // Codes -1 to -4 stay pending, so handleKey runs every tick until the key's
                // release clears both fields.
                switch (normalizeKey(pendingKey)) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        break;
                    default:
                        pendingKey = 0;
                        break;
                }
            }
            if (releasedKey != 0) {
                currentScreen.releaseKey(normalizeKey(releasedKey));
                releasedKey = 0;
                pendingKey = 0;
            }
        }
    }

    /**
     * In wide mode the 360-pixel play area starts at x = (640 - 360) / 2 = 140, so a touch at x
     * 200 maps to 60.
     */
    protected void pointerPressed(int px, int py) {

        if (wideScreen) {
            pointerX = px - 140;
            pointerY = py;
        } else {
            pointerX = px;
            pointerY = py;
        }

        pointerPressed = true;
    }

    protected void pointerDragged(int px, int py) {

        if (wideScreen) {
            pointerX = px - 140;
            pointerY = py;
        } else {
            pointerX = px;
            pointerY = py;
        }

        pointerDragged = true;
    }

    protected void pointerReleased(int px, int py) {

        if (wideScreen) {
            pointerX = px - 140;
            pointerY = py;
        } else {
            pointerX = px;
            pointerY = py;
        }

        pointerReleased = true;
    }

    /**
     * Turns touch flags into screen calls. Outside state 50 it handles at most one kind per tick,
     * checking press, then drag, then release.
     */
    private void handlePointer() {
        if (GameCanvas.midlet.missionManager.state != 50) {

            if (pointerPressed) {
                GameCanvas.redrawScene = true;

                // A press on the load screen is consumed without effect.
                if (currentScreen != loadScreen) {
                    if (pointerPressed && !gameReady) {
                        gameReady = true;

                        if (GameCanvas.soundEnabled)
                            currentScreen.playTrack(GameCanvas.currentTrack, -1);
                    } else {
                        // A touch cancels any pending key press.
                        pendingKey = 0;
                        currentScreen.onPointerPress(pointerX, pointerY);
                    }
                }

                pointerPressed = false;
            } else if (pointerDragged) {
                GameCanvas.redrawScene = true;
                // Drags are delivered through onPointerRelease with the latest coordinates.
                currentScreen.onPointerRelease(pointerX, pointerY);
                pointerDragged = false;
            } else if (pointerReleased) {
                // A lift is reported as a release of key code -2.
                currentScreen.releaseKey(normalizeKey(-2));
                pointerReleased = false;
            }
        } else {
            // When skipNextClick is set, the press is delivered on this tick and again on the
            // next, because the flag is cleared in place of pointerPressed.
            if (pointerPressed) {
                currentScreen.onPointerPress(pointerX, pointerY);
                if (!skipNextClick)
                    pointerPressed = false;
                else
                    skipNextClick = false;
            } else if (pointerDragged) {

                GameCanvas.redrawScene = true;

                currentScreen.onPointerRelease(pointerX, pointerY);
                pointerDragged = false;
            }
            // Checked even after a press or drag in the same tick; a release also ends any press
            // that skipNextClick is still holding.
            if (pointerReleased) {
                currentScreen.releaseKey(normalizeKey(-2));
                pointerReleased = false;
                pointerPressed = false;
            }
        }
    }

    /**
     * Folds keypad digit codes onto the platform's negative key codes: 2, 8, 4 and 6 (50, 56, 52,
     * 54) become -1, -2, -3 and -4, and both 5 (53) and -5 become -6. Every other code, including
     * 49 and 51, passes through unchanged.
     */
    private int normalizeKey(int key) {

        switch (key) {
            case -1:
            case 50:
                return -1;
            case -2:
            case 56:
                return -2;
            case -3:
            case 52:
                return -3;
            case -4:
            case 54:
                return -4;
            case -5:
            case 53:
                return -6;
            case -6:
                return -6;
            case -7:
                return -7;
            case 49:
                return 49;
            case 51:
                return 51;
            default:
                return key;
        }
    }

    /**
     * Sets the wide flag from the new size, as the constructor does: only exactly 640x360 is wide.
     */
    protected void sizeChanged(int w, int h) {
        if ((w == 640) && (h == 360)) {

            wideScreen = true;
        } else {

            wideScreen = false;
        }

        super.sizeChanged(w, h);
    }

    /**
     * GameCanvas.graphics is valid only inside this call, so helpers that draw through it, such as
     * drawWrapped, must run from currentScreen.onShow.
     */
    protected void paint(Graphics g) {
        GameCanvas.graphics = g;

        if (wideScreen) {
            // Shifts the origin so that screens draw in 0 to 360 coordinates on a wide display.
            g.translate(140, 0);
        }

        if (!gameReady) {
            g.setClip(0, 0, 360, 360);
            g.setColor(0x000000);

            g.fillRect(0, 0, 360, 360);

            g.setColor(0xffffff);

            // Shows the last hint text centered in the play area; with fontHeight 12 its top is at
            // (360 - 12) / 2 = 174.
            g.drawString(
                    GameConstants.hintTexts[GameConstants.hintTexts.length - 1],
                    180, (360 - GameConstants.fontHeight) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        } else
            currentScreen.onShow();

        if (wideScreen) {
            // Undoes the shift, blacks out the two 140-pixel side bars and frames the play area
            // with two nested boxes.
            g.translate(-140, 0);

            g.setClip(0, 0, 640, 360);

            g.setColor(0x000000);
            g.fillRect(0, 0, 140, 360);
            g.fillRect(500, 0, 140, 360);

            GameCanvas.drawColoredBox(false, 0x38e8ff, 140, 0, 360, 360);
            GameCanvas.drawColoredBox(false, 0x1c518e, 141, 1, 358, 358);
        }

        // Cleared so that nothing draws through this Graphics after paint returns.
        GameCanvas.graphics = null;
    }

    /**
     * Paces ticks to about 40 ms: an update of 15 ms is followed by a 25 ms sleep, and one of 40
     * ms or more still sleeps 10 ms. playTime counts only visible ticks, and an interrupt ends the
     * loop.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == thread) {
                if (visible) {
                    ++GameCanvas.playTime;
                    long startTime = System.currentTimeMillis();
                    update();
                    long time = System.currentTimeMillis() - startTime;

                    if (time < 40)
                        Thread.sleep(40 - time);
                    else
                        Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    // 按宽度自动换行并分页绘制文字，scrollLines 为当前页号
    public int drawWrapped(String[] messages, int scrollLines, int color,
                           int drawX, int drawY, int width, int height, int anchor) {
        // Wraps messages into lines that fit width and draws only the lines of page scrollLines,
        // adding a <page/total> marker when there is more than one page.
        byte lineGap = 1;
        short messageIndex = 0;// 行计算
        int wrappedLines = 0;// 已经处理的总行数

        // 参数定义
        byte lineHeight = (byte) (GameConstants.charWidth + lineGap);
        int messageCount = messages.length;
        int charsPerLine = width / GameConstants.charWidth;
        int scrollLinesCount = (height / lineHeight) - 1;
        int startLine = scrollLinesCount * scrollLines;
        int drawnLines = 0;
        int currentPosition = 0;
        int lineStart = 0; // 单字符位置累加变量
        byte lineFitted = 0;
        int messageLength = 0;
        // 参数定义结束

        GameCanvas.graphics.setClip(drawX, drawY, width, height);

        GameCanvas.graphics.setColor(color);

        GameCanvas.graphics.setFont(GameConstants.smallFont);

        // 居中显示的单句，行数少于每页行数时，垂直居中并设置x 居中
        if (messageCount == 1 && (anchor == (Graphics.HCENTER | Graphics.TOP))) {
            // Counts lines by characters, not pixels; with fewer lines than a page, the block is
            // centered vertically in 360 and horizontally at x 180.
            int lineCount = messages[0].length() / charsPerLine;
            if (lineCount < scrollLinesCount) {
                drawY = ((360 - (lineHeight * lineCount)) / 2);// 字符串绘制Y
                drawX = 180;
            }
        }
        // 居中显示处理结束 ，x,y 设置完毕
        while (messageCount > messageIndex//
                && messageIndex < messageCount//
        ) {
            messageLength = messages[messageIndex].length();// 这次字符串的长度
            lineStart = 0;// 单字符位置累加变量
            while (messageLength > lineStart) {// 逐行截取当前字符串
                int lineChars = Math.min(messageLength - lineStart, charsPerLine);
                // Adjusts lineChars until the line fits within one character width of `width`, or
                // reaches the end of the string.
                while (lineFitted == 0) {// 循环截取，找到合适的长度
                    // With width 160 and charWidth 12, a 150-pixel line is accepted (at least
                    // 148), a 140-pixel line grows by one character, and a line wider than 160
                    // loses one.
                    int lineWidth = 0;
                    // 截取当前行的宽度
                    lineWidth = GameConstants.smallFont.substringWidth(
                            messages[messageIndex], lineStart, lineChars);
                    if (lineWidth > width) {// 如果超过设定的最大宽度，则回退一位
                        lineChars -= 1;
                        continue;
                    } else if ((lineWidth <= width)//
                            && (lineWidth >= (width - GameConstants.charWidth))//
                    ) {// 余量不足一个字符宽度时结束
                        lineFitted = 1;
                        continue;
                    } else if (lineStart + lineChars == messageLength) {
                        lineFitted = 1;
                        continue;
                    } else {// 前进一位
                        lineChars += 1;
                    }
                }
                // Every line is measured so that wrappedLines counts them all, but only lines from
                // startLine, up to one page, are drawn, each with the clip widened to the play
                // area.
                if ((wrappedLines - startLine >= 0) && (drawnLines < scrollLinesCount)) {
                    GameCanvas.graphics.setClip(0, 0, 360, 360);
                    GameCanvas.graphics.drawSubstring(messages[messageIndex],
                            lineStart, lineChars, drawX, drawY //
                                    + (drawnLines * lineHeight), anchor);
                    ++drawnLines;
                }
                ++wrappedLines;
                lineStart += lineChars;
                lineFitted = 0;// 初始化，进位判断。
            }
            ++messageIndex;
        }
        // With 20 wrapped lines and 9 per page, 20 / 9 + 1 = 3 pages, shown as <2/3> on page 1.
        int pageCount = (wrappedLines / scrollLinesCount) + 1;// 总页数

        if (pageCount > 1)
            GameCanvas.graphics.drawString("<" + (scrollLines + 1) + "/"
                            + pageCount + ">", drawX + (width / 2), //
                    drawY + height - lineHeight, Graphics.HCENTER
                            | Graphics.TOP);
        // currentPosition is never changed, so this always returns 0.
        return currentPosition;
    }

}
