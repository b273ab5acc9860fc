/*
 * Turns text into int-coded sprites and draws them. loadText reads a UTF-8 resource into a table
 * of sprites, paginate wraps one sprite into several by font width, and drawSprite and
 * drawTextLines rebuild a String from the codes and render it with an optional black outline or
 * shadow. Drawing always resets the clip to 360x360 and the font first, so it does not depend on
 * earlier drawing state. setFade fills the static blinkColors ramp that every instance shares; the
 * constructor sets it from black to white, so building another renderer overwrites it for all
 * users.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text sprites with GameConstants.smallFont on GameCanvas.graphics, clipped to the 360x360
 * area. A text sprite is int[2][]: [1] holds one UTF-16 code per character, [0] holds no text
 * (the dialog files may put ints there; loadText leaves it empty and nothing here reads it).
 * A table is int[][][], entry id -> text sprite.
 */
class SpriteRenderer {

    // colours of the line being revealed in the ending roll, a ramp set by setFade
    static int[] blinkColors = new int[8];
    // pixels from one line to the next
    static final int LINE_HEIGHT = 16;
    /**
     * The one empty first half shared by every sprite built here.
     */
    static final int[] NO_VALUES = new int[0];

    SpriteRenderer() {
        // Sets the initial black-to-white ramp. Because the array is static, every construction
        // resets it for all users.
        setFade(0, 0xFFFFFF);
    }

    /**
     * Text table format: /bin/<name> is UTF-8 text without a byte order mark, one entry per line
     * ('\n' ends a line, a '\r' before it is dropped); entry i is line i, drawn as written. A
     * missing file gives a table with no entries.
     */
    int[][][] loadText(String path) {
        Vector entries = new Vector();
        // A null stream skips reading entirely and returns a table with no entries.
        InputStream in = getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                // Reads one char at a time. Every '\r' is dropped wherever it appears, not only
                // before '\n'.
                while ((c = reader.read()) != -1) {
                    if (c == '\n') {
                        // An empty line still adds an entry, so entry ids stay equal to line
                        // numbers. For example, "a\n\nb" gives three entries: "a", "", "b".
                        entries.addElement(toSprite(line));
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
                // the last line may lack its '\n'
                if (line.length() > 0) {
                    entries.addElement(toSprite(line));
                }
                reader.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        int[][][] table = new int[entries.size()][][];
        entries.copyInto(table);
        return table;
    }

    private int[][] toSprite(StringBuffer line) {
        int[] codes = new int[line.length()];
        for (int i = 0; i < codes.length; i++) {
            // Each UTF-16 char becomes one int, so a character outside the basic plane takes two
            // codes.
            codes[i] = line.charAt(i);
        }
        return new int[][]{NO_VALUES, codes};
    }

    /**
     * anchor 0: x is the left edge, 2: x is the centre; y is the top. mode 1 outlines the text in
     * black, mode 0 gives it a black shadow, -1 draws it plain. unusedArg and unusedFlag change nothing.
     */
    void drawSprite(int[][] text, int x, int y, int anchor, int mode, int unusedArg, int color, boolean unusedFlag) {
        Graphics g = GameCanvas.graphics;
        // Only text[1] is read; text[0] is never looked at.
        char[] chars = new char[text[1].length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) text[1][i];
        }
        String string = new String(chars);
        int graphicsAnchor = anchor == 2 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        // The clip is reset on every call, replacing any clip the caller set.
        g.setClip(0, 0, 360, 360);
        g.setFont(GameConstants.smallFont);
        g.setColor(0);
        // Mode 1 draws four black copies offset one pixel left, right, up and down, then the
        // coloured text on top. Mode 0 draws one black copy at (+1, +1). Any other mode draws the
        // coloured text alone.
        if (mode == 1) {
            g.drawString(string, x - 1, y, graphicsAnchor);
            g.drawString(string, x + 1, y, graphicsAnchor);
            g.drawString(string, x, y - 1, graphicsAnchor);
            g.drawString(string, x, y + 1, graphicsAnchor);
        } else if (mode == 0) {
            g.drawString(string, x + 1, y + 1, graphicsAnchor);
        }
        g.setColor(color);
        g.drawString(string, x, y, graphicsAnchor);
    }

    // lines[first] .. lines[first + count - 1], one every LINE_HEIGHT pixels
    void drawTextLines(int[][][] lines, int count, int first, int x, int y, int anchor, int mode, int unusedArg, int color, boolean unusedFlag) {
        // Stops at the end of lines even when count is larger, so count may exceed the entries
        // left.
        for (int k = 0; k < count && first + k < lines.length; k++) {
            drawSprite(lines[first + k], x, y + k * LINE_HEIGHT, anchor, mode, unusedArg, color, unusedFlag);
        }
    }

    // Wraps one text sprite into lines no wider than maxWidth, after a space where the line has one.
    int[][][] paginate(int[][] text, int maxWidth) {
        Font font = GameConstants.smallFont;
        int[] codes = text[1];
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        int lastSpace = -1;
        for (int i = 0; i < codes.length; i++) {
            int charWidth = font.charWidth((char) codes[i]);
            // Breaks before the char that would overflow. The i > start test keeps at least one
            // char on every line, even a char wider than maxWidth, so no empty line is ever
            // emitted.
            if (width + charWidth > maxWidth && i > start) {
                // Breaks just after the last space, which stays at the end of the finished line;
                // with no space, the text is cut at i. With 6-pixel chars and maxWidth 30, "ab
                // cdef" overflows at 'e' (36 > 30), so it breaks after the space: "ab " and
                // "cdef".
                int end = lastSpace >= start ? lastSpace + 1 : i;
                lines.addElement(slice(codes, start, end));
                start = end;
                width = 0;
                // The chars between the break and i move onto the new line, so their widths are
                // summed again. In the example, 'c' and 'd' give 12.
                for (int j = start; j < i; j++) {
                    width += font.charWidth((char) codes[j]);
                }
            }
            if (codes[i] == ' ') {
                lastSpace = i;
            }
            width += charWidth;
        }
        // An empty text still gives one empty line, so the result always has at least one entry.
        if (start < codes.length || lines.size() == 0) {
            lines.addElement(slice(codes, start, codes.length));
        }
        int[][][] result = new int[lines.size()][][];
        lines.copyInto(result);
        return result;
    }

    private int[][] slice(int[] codes, int start, int end) {
        int[] part = new int[end - start];
        System.arraycopy(codes, start, part, 0, part.length);
        return new int[][]{NO_VALUES, part};
    }

    // lines that fit in a box of this height
    int lineCount(int height) {
        // Rounds down: a 50-pixel box holds 3 lines.
        return height / LINE_HEIGHT;
    }

    // blinkColors becomes a ramp from colour fromColor to colour toColor
    void setFade(int fromColor, int toColor) {
        // Each 8-bit channel is interpolated on its own with integer division: from + (to - from)
        // * i / 7. Entry 0 is exactly fromColor and entry 7 exactly toColor. A channel going from
        // 0 to 255 gives 0, 36, 72 and so on up to 255. Bits above the low 24 of either colour are
        // ignored.
        int last = blinkColors.length - 1;
        for (int i = 0; i <= last; i++) {
            int rgb = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = (fromColor >> shift) & 0xFF;
                int to = (toColor >> shift) & 0xFF;
                rgb |= (from + (to - from) * i / last) << shift;
            }
            blinkColors[i] = rgb;
        }
    }
}
