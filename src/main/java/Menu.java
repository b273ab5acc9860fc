/**
 * The dialogue / cut-scene script loaded from /bin/dialog<N>.bin: pages of text lines, each with a
 * row of 7 shorts ([1] speaker name, [2] portrait animation, [3] side, [4]-[6] the actor that acts).
 */
class Menu {

    // pageLines[page][line] = text sprite
    int[][][][] pageLines;
    short[][] pageInfo;

    // 当前页与页内的行
    int currentPage;
    int currentLine;

    // 头像动画 (.otr 编号)，-1 为无
    short pendingSprite = -1;

    // 正在表演的角色
    Actor2 target;

    /**
     * Rewinds to the first line of the first page. The loaded pages, pendingSprite and target are
     * kept.
     */
    void reset() {
        currentPage = 0;
        currentLine = 0;
    }
}
