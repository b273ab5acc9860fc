/*
 * Holds the game's shared static data: font metrics, direction deltas, the skill and mission
 * lists, and the binary tables that GameScreenCanvas fills at startup, plus the prompt texts shown
 * while the game waits for input.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class GameConstants{

    // 文字
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, 8);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, 16);
    static final byte fontHeight = (byte) smallFont.getHeight();
    static final byte charWidth = (byte) smallFont.charWidth('正');
    static final byte lineHeight = (byte) (fontHeight + 2);

    // 方向
    static final byte[] dirX = new byte[]{0, 1, 0, -1};
    /**
     * Indexed 0 to 3, the pairs are (0, -1), (1, 0), (0, 1) and (-1, 0), so direction d moves by
     * dirX[d] and dirY[d].
     */
    static final byte[] dirY = new byte[]{-1, 0, 1, 0};

    // 技能组
    static SkillGroup[] skillGroups;

    // 技能
    static Skill[] skills;

    // 颜色表
    static final int[] colors = {0xff0000, 0x000000, 0xffffff};

    static final byte[] commandSizes ={14, 12, 16, 05, 07, 05, 05, 05, 06,
            06, 9, 06, 07, 16, 14, 7, 13, 5, 10, 8, 3, 3, 9, 12, 4, 13, 11, 8, 6, 5};

    // 可在列表选中的关卡ID
    static Vector missionIds = new Vector();
    static boolean[] flags = {true};

    static short[][][] pathData;
    static short[][] levelGains;

    static byte[][] tableBytes;
    static short[] tableShorts;

    static final String[] hintTexts = {"请按任意键继续",
            "点击屏幕继续"};

}
