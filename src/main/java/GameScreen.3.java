import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen {
  public MissionEvent[] events;
  
  public Vector activeEvents = new Vector();
  
  public static short currentEvent = -1;
  
  public byte pendingAction = -1;
  
  public ScriptCommand[] commands;
  
  public static short baseLine;
  
  public static boolean hasLoaded;
  
  public static byte groupSize;
  
  public static boolean flagSet;
  
  public AnimationScript animState = new AnimationScript();
  
  public Vector effectsFirst = new Vector();
  
  public Vector effectsSecond = new Vector();
  
  public boolean hasBorder;
  
  public short rotationStep;
  
  public byte mode2;
  
  public Image background;
  
  public Graphics graphics2;
  
  public int scrollX2;
  
  public int scrollY;
  
  public int clipLeft;
  
  public int clipHeight;
  
  public int clipTop;
  
  public int clipBottom;
  
  public int anchorX;
  
  public int anchorY;
  
  public int anchorX2;
  
  public int anchorY2;
  
  public Vector listItems = new Vector();
  
  public Vector listLabels = new Vector();
  
  public static World gameState;
  
  public static int frameCounter;
  
  public static byte lastDirection;
  
  public static byte channel;
  
  public static byte dialogStep;
  
  public static byte menuDelay;
  
  public static byte cursorRow;
  
  public static int[] drawOrder;
  
  /**
   * Runs the script one group at a time: baseLine is the first command of the current group, and
   * groupSize counts it plus the chained commands after it. Effects from a group are released only
   * when every command in that group has finished.
   */
  private void advanceSequence() {
    if (commands != null) {
      if (flagSet) {
        boolean allFinished = true;
        for (int i = 0; i < groupSize; i++)
          allFinished &= commands[baseLine + i].finished; 
        if (allFinished) {
          for (int i = 0; i < effectsFirst.size(); i++) {
            Effect effect = (Effect)effectsFirst.elementAt(i);
            ResourceManager.resources.release(effect.spriteId);
          } 
          for (int i = 0; i < effectsSecond.size(); i++) {
            Effect effect = (Effect)effectsSecond.elementAt(i);
            ResourceManager.resources.release(effect.spriteId);
          } 
          effectsFirst.removeAllElements();
          effectsSecond.removeAllElements();
          baseLine = (short)(baseLine + groupSize);
        } 
        // The group is rebuilt from size 1 every tick, so the loop below calls executeCommand
        // again on each unfinished member of the group, not only on the last one.
        groupSize = 1;
        flagSet = false;
      } else if (commands[baseLine].finished) {
        for (int i = 0; i < effectsFirst.size(); i++) {
          Effect effect = (Effect)effectsFirst.elementAt(i);
          ResourceManager.resources.release(effect.spriteId);
        } 
        for (int i = 0; i < effectsSecond.size(); i++) {
          Effect effect = (Effect)effectsSecond.elementAt(i);
          ResourceManager.resources.release(effect.spriteId);
        } 
        effectsFirst.removeAllElements();
        effectsSecond.removeAllElements();
        baseLine = (short)(baseLine + 1);
      } 
      // Once every command has been consumed, hasLoaded is set and nothing more is executed.
      if (baseLine >= commands.length) {
        hasLoaded = true;
        return;
      } 
      // start the current command and every chained command that follows it
      while (baseLine < commands.length) {
        // Each pass starts only the newest member of the group, so a command that has finished is
        // never executed again.
        if (!commands[baseLine + groupSize - 1].finished)
          executeCommand(commands[baseLine + groupSize - 1]); 
        // The group ends at the end of the array or at the first command that is not chained to
        // the one before it.
        if (baseLine + groupSize == commands.length || !commands[baseLine + groupSize].chained)
          return; 
        groupSize++;
        flagSet = true;
      } 
    } 
  }
  
  public void updateState() {
    advanceSequence();
    if (state == 54)
      return; 
    if (hasLoaded) {
      refreshView();
      if (pendingAction != -1) {
        switch (pendingAction) {
          case 1:
            scrollPos = 0;
            scrollOffset = 0;
            setLayout(154, 98, 142, 32);
            allocateTextSlots(events[currentEvent].choices.length);
            for (int i = 0; i < events[currentEvent].choices.length; i++) {
              short choice = events[currentEvent].choices[i][0];
              if (choice >= 0 && choice != currentEvent) {
                drawHudEntry(spriteFrames[11][choice], 142, 32, i);
              } else {
                drawHudEntry(spriteFrames[10][(choice == currentEvent) ? 0 : (Math.abs(choice) - 1)], 142, 32, i);
              } 
            } 
            changeState(state, (byte)2);
            break;
          default:
            changeState(state, (byte)1);
            break;
        } 
      } else {
        changeState(state, (byte)0);
      } 
    } 
  }
  
  /**
   * The file starts with a short count, then count shorts of ids, then count ints of end offsets.
   * An entry starts at the previous entry's end offset, or at 0 for the first entry. For example,
   * with count 5 and the id at index 2, one id pair is skipped, the end of entry 1 is read as the
   * offset, and two ints are skipped after entry 2.
   */
  private void loadMissionData(short id, String path) {
    try {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
      boolean found = false;
      short count = dataInputStream.readShort();
      for (short index = 0; index < count; index++) {
        if (id == dataInputStream.readShort()) {
          found = true;
          // From here on, id holds the table index, not the requested id.
          id = index;
          dataInputStream.skip((count - 1 - index) * 2);
          break;
        } 
      } 
      if (!found)
        return; 
      int offset = 0;
      if (id != 0) {
        dataInputStream.skip((id - 1) * 4);
        offset = dataInputStream.readInt();
      } 
      dataInputStream.readInt();
      dataInputStream.skip((count - id - 1) * 4);
      dataInputStream.skip(offset);
      short frameCount = dataInputStream.readShort();
      animState.frameData = new int[frameCount][][][];
      animState.frameInfo = new short[frameCount][7];
      // This skips a table of frameCount ints that is never used.
      dataInputStream.readInt();
      dataInputStream.skip((frameCount - 1) * 4);
      for (int frame = 0; frame < frameCount; frame++) {
        for (int field = 0; field < 7; field++)
          animState.frameInfo[frame][field] = dataInputStream.readShort(); 
        short partCount = dataInputStream.readShort();
        animState.frameData[frame] = new int[partCount][2][];
        for (int part = 0; part < partCount; part++) {
          short valueCount = dataInputStream.readShort();
          animState.frameData[frame][part][0] = new int[valueCount];
          for (int i = 0; i < valueCount; i++)
            animState.frameData[frame][part][0][i] = dataInputStream.readInt(); 
          // The stored length is in bytes, so a length of 6 gives 3 unsigned shorts.
          short shortCount = (short)(dataInputStream.readShort() / 2);
          animState.frameData[frame][part][1] = new int[shortCount];
          for (int i = 0; i < shortCount; i++)
            animState.frameData[frame][part][1][i] = dataInputStream.readUnsignedShort() & 0xFFFF; 
        } 
      } 
      dataInputStream.close();
      return;
    } catch (Exception exception) {}
  }
  
  /**
   * Field 5 of frameInfo selects the target and must be 0 or more to bind one. A nonzero field 4
   * means the target is found by map entity spriteId; otherwise field 5 is an index into units.
   * Field 6 is a one-based action, so 0 becomes actionIndex -1.
   */
  private void bindAnimationTarget() {
    // The previous target's action is cleared first, so it stops even when no new target is found.
    if (animState.target != null) {
      animState.target.actionIndex = -1;
      animState.target.actionFrame = 0;
    } 
    if (animState.frameInfo[animState.currentFrame][5] >= 0) {
      if (animState.frameInfo[animState.currentFrame][4] != 0) {
        for (int i = 0; i < gameState.currentMap.mapEntities.length; i++) {
          if (gameState.currentMap.mapEntities[i].spriteId == animState.frameInfo[animState.currentFrame][5]) {
            animState.target = gameState.currentMap.mapEntities[i];
            animState.target.actionIndex = (byte)(animState.frameInfo[animState.currentFrame][6] - 1);
            animState.target.actionFrame = 0;
            return;
          } 
        } 
        return;
      } 
      animState.target = units[animState.frameInfo[animState.currentFrame][5]];
      animState.target.actionIndex = (byte)(animState.frameInfo[animState.currentFrame][6] - 1);
      animState.target.actionFrame = 0;
    } 
  }
  
  private void loadSegment(short spriteId) {
    ResourceManager.resources.release(animState.pendingSprite);
    animState.pendingSprite = -1;
    // The previous sprite is always released. A new one is loaded only for ids in the range above
    // 301 and up to 301 plus tableShorts[15]; otherwise pendingSprite stays -1.
    if (spriteId > 301 && spriteId <= 301 + GameData.tableShorts[15]) {
      animState.pendingSprite = spriteId;
      ResourceManager.resources.load("/s/" + animState.pendingSprite + ".otr", animState.pendingSprite);
    } 
  }
  
  private void initMissionMap() {
    background = Image.createImage(160, 140);
    graphics2 = background.getGraphics();
    ResourceManager.resources.load("/s/396.otr", 396);
    int[] imageIds = { 6, 21 };
    loadImages(uiImages, imageIds, "n");
    scrollY = 0;
    scrollX2 = 0;
    short[] rects = ResourceManager.resources.getFrameRects(396, 0, 0);
    // Each rect is four shorts: x, y, width and height. The anchor is the negated centre of the
    // region chosen by tableBytes[channel][3].
    anchorX = -(rects[GameData.tableBytes[gameState.channel][3] * 4] + rects[GameData.tableBytes[gameState.channel][3] * 4 + 2] / 2);
    anchorY = -(rects[GameData.tableBytes[gameState.channel][3] * 4 + 1] + rects[GameData.tableBytes[gameState.channel][3] * 4 + 3] / 2);
    // This scales the unit position from map size to region size and centres it. For example,
    // width 80, unit x 300 and map width 600 give 80*300/600 - 40 = 0.
    anchorX2 = rects[GameData.tableBytes[gameState.channel][3] * 4 + 2] * units[selectedUnit].x / gameState.currentMap.width - rects[GameData.tableBytes[gameState.channel][3] * 4 + 2] / 2;
    anchorY2 = rects[GameData.tableBytes[gameState.channel][3] * 4 + 3] * units[selectedUnit].y / gameState.currentMap.height - rects[GameData.tableBytes[gameState.channel][3] * 4 + 3] / 2;
    short[] bounds = ResourceManager.resources.getBounds(396, 0, 0);
    clipLeft = bounds[0] - anchorX;
    clipHeight = bounds[0] + bounds[2] - anchorX;
    clipTop = bounds[1] - anchorY;
    clipBottom = bounds[1] + bounds[3] - anchorY;
    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/missionMAP.bin"));
    try {
      short count = dataInputStream.readShort();
      dataInputStream.readShort();
      short[] markerIndices = new short[count];
      for (int i = 0; i < count; i++)
        markerIndices[i] = dataInputStream.readShort(); 
      dataInputStream.close();
      // Only events with status 1 that have a marker of 0 or more add a point. The centre x and y
      // are appended as a pair. These lists are only emptied by releaseMissionMap, so calls to the
      // two methods should be paired.
      for (int i = 0; i < activeEvents.size(); i++) {
        int eventIndex = ((Integer)activeEvents.elementAt(i)).intValue();
        if (events[eventIndex].status == 1)
          if (events[eventIndex].kind == 0) {
            short marker = markerIndices[eventIndex];
            if (marker >= 0) {
              listItems.addElement(new Integer(rects[marker * 4] + rects[marker * 4 + 2] / 2));
              listItems.addElement(new Integer(rects[marker * 4 + 1] + rects[marker * 4 + 3] / 2));
            } 
          } else {
            short marker = markerIndices[eventIndex];
            if (marker >= 0) {
              listLabels.addElement(new Integer(rects[marker * 4] + rects[marker * 4 + 2] / 2));
              listLabels.addElement(new Integer(rects[marker * 4 + 1] + rects[marker * 4 + 3] / 2));
            } 
          }  
      } 
    } catch (IOException exception) {
      exception.printStackTrace();
    } 
  }
  
  private void releaseMissionMap() {
    background = null;
    graphics2 = null;
    ResourceManager.resources.release(396);
    int[] imageIds = { 6, 21 };
    clearImages(uiImages, imageIds);
    listItems.removeAllElements();
    listLabels.removeAllElements();
  }
  
  public void startMission(short mapId, short entry) {
    // previousMap is overwritten only when a map is actually loaded, so it is never replaced by
    // null.
    if (gameState.currentMap != null)
      gameState.previousMap = gameState.currentMap; 
    gameState.currentMap = null;
    gameState.loadMap(mapId, entry);
    units[selectedUnit].setPose((byte)0, true);
  }
  
  public void changeState(short newState, byte subState) {
    // Every state change puts the selected unit back in pose 0.
    units[selectedUnit].setPose((byte)0, true);
    setState(newState, subState);
  }
  
  /**
   * This sorts enemyIds in place, so the caller's array is reordered.
   */
  public void assignUnits(boolean fixedOrder, int enemyCount, short[] enemyIds) {
    int length = enemyIds.length;
    if (!fixedOrder) {
      midlet.battle.enemySlots = new Enemy[GameMidlet.randomInt(1, 3)];
      int[] order = GameMidlet.shuffledIndices(midlet.battle.enemySlots.length);
      // The descending sort moves negative ids to the end, so counting them lets the random pick
      // below use only the ids in front.
      for (int i = 0; i < enemyIds.length - 1; i++) {
        for (int k = 0; k < enemyIds.length - 1 - i; k++) {
          if (enemyIds[k] < enemyIds[k + 1]) {
            short swap = enemyIds[k];
            enemyIds[k] = enemyIds[k + 1];
            enemyIds[k + 1] = swap;
          } 
        } 
      } 
      for (int i = 0; i < enemyIds.length; i++) {
        if (enemyIds[i] < 0)
          length--; 
      } 
      for (int i = 0; i < midlet.battle.enemySlots.length; i++) {
        midlet.battle.enemySlots[i] = new Enemy();
        // The values from shuffledIndices are used as one-based slot numbers.
        midlet.battle.enemySlots[i].groupIndex = (byte)(order[i] - 1);
        midlet.battle.enemySlots[i].setPosition(BattleScreen.leftSlots[midlet.battle.enemySlots.length - 1][midlet.battle.enemySlots[i].groupIndex][0], BattleScreen.leftSlots[midlet.battle.enemySlots.length - 1][midlet.battle.enemySlots[i].groupIndex][1]);
        midlet.battle.enemySlots[i].homeX = midlet.battle.enemySlots[i].posX;
        midlet.battle.enemySlots[i].homeY = midlet.battle.enemySlots[i].posY;
        midlet.battle.enemySlots[i].spriteId = enemyIds[GameMidlet.randomInt(0, length - 1)];
      } 
      // This orders the enemies by slot so that array order matches screen position.
      for (int i = 0; i < midlet.battle.enemySlots.length - 1; i++) {
        for (int k = 0; k < midlet.battle.enemySlots.length - 1 - i; k++) {
          if (midlet.battle.enemySlots[k].groupIndex > midlet.battle.enemySlots[k + 1].groupIndex) {
            Enemy swap = midlet.battle.enemySlots[k];
            midlet.battle.enemySlots[k] = midlet.battle.enemySlots[k + 1];
            midlet.battle.enemySlots[k + 1] = swap;
          } 
        } 
      } 
      BattleScreen.randomEncounter = true;
    } else {
      // enemyCount must equal the number of ids that are not -1. Only -1 is skipped here, while
      // the random branch treats every negative id as absent.
      midlet.battle.enemySlots = new Enemy[enemyCount];
      int slot = 0;
      for (int i = 0; i < enemyIds.length; i++) {
        if (enemyIds[i] != -1) {
          midlet.battle.enemySlots[slot] = new Enemy();
          midlet.battle.enemySlots[slot].groupIndex = (byte)slot;
          midlet.battle.enemySlots[slot].setPosition(BattleScreen.leftSlots[midlet.battle.enemySlots.length - 1][slot][0], BattleScreen.leftSlots[midlet.battle.enemySlots.length - 1][slot][1]);
          midlet.battle.enemySlots[slot].homeX = midlet.battle.enemySlots[slot].posX;
          midlet.battle.enemySlots[slot].homeY = midlet.battle.enemySlots[slot].posY;
          midlet.battle.enemySlots[slot].spriteId = enemyIds[i];
          slot++;
        } 
      } 
      BattleScreen.randomEncounter = false;
    } 
    midlet.battle.partySlots = new Unit[partyCount];
    int slot = 0;
    for (int i = 0; i < partySize; i++) {
      if (units[partyOrder[i]].inParty) {
        // With exactly three party slots, slot i takes partyOrder[(i+2)%3], so positions 0, 1 and
        // 2 take members 2, 0 and 1.
        if (midlet.battle.partySlots.length == 3) {
          midlet.battle.partySlots[slot] = units[partyOrder[(i + 2) % 3]];
        } else {
          midlet.battle.partySlots[slot] = units[partyOrder[i]];
        } 
        midlet.battle.partySlots[slot].groupIndex = (byte)slot;
        midlet.battle.partySlots[slot].setPosition(BattleScreen.rightSlots[partyCount - 1][slot][0], BattleScreen.rightSlots[partyCount - 1][slot][1]);
        midlet.battle.partySlots[slot].homeX = midlet.battle.partySlots[slot].posX;
        midlet.battle.partySlots[slot].homeY = midlet.battle.partySlots[slot].posY;
        slot++;
      } 
    } 
    gameState.previousMap = gameState.currentMap;
    changeState(state, (byte)6);
  }
  
  private void activateReadyUnits() {
    for (int i = 0; i < gameState.currentMap.mapEntities.length; i++) {
      // Kind 0 needs only to be alive; kind 1 must also be enabled. Entities with zero size are
      // never drawn.
      if ((gameState.currentMap.mapEntities[i].kind == 0 && Entity.alive[gameState.currentMap.mapEntities[i].spriteId]
          || gameState.currentMap.mapEntities[i].kind == 1 && Entity.alive[gameState.currentMap.mapEntities[i].spriteId] && gameState.currentMap.mapEntities[i].enabled)
          && gameState.currentMap.mapEntities[i].width > 0 && gameState.currentMap.mapEntities[i].height > 0)
        gameState.currentMap.mapEntities[i].draw(); 
    } 
  }
  
  private void drawScene() {
    // Maps smaller than the 360 view are centred. For example, width 300 gives an offset of 30,
    // and the bars drawn later fill that margin.
    int offsetX = Math.max(0, (360 - gameState.currentMap.width) / 2);
    int offsetY = Math.max(0, (360 - gameState.currentMap.height) / 2);
    graphics.translate(offsetX, offsetY);
    Vector visible = new Vector();
    for (int i = 0; i < gameState.currentMap.mapEntities.length; i++) {
      // A 16-pixel margin keeps entities at the edge of the view from popping in.
      if (gameState.currentMap.mapEntities[i].x >= Unit.cameraX - 16 && gameState.currentMap.mapEntities[i].x < Unit.cameraX + 360 + 16
          && gameState.currentMap.mapEntities[i].y >= Unit.cameraY - 16 && gameState.currentMap.mapEntities[i].y < Unit.cameraY + 360 + 16)
        visible.addElement(gameState.currentMap.mapEntities[i]); 
    } 
    Entity[] entities = new Entity[visible.size()];
    visible.copyInto(entities);
    visible.removeAllElements();
    Vector upperObjects = new Vector();
    Vector groundObjects = new Vector();
    // Layer 0 is drawn first beneath everything; the other layers are depth-sorted with entities.
    for (int layer = 0; layer < gameState.currentMap.layers.length; layer++) {
      for (int i = 0; i < gameState.currentMap.layers[layer].length; i++) {
        if (hasVisibleTile(gameState.currentMap.layers[layer][i]))
          if (layer == 0) {
            groundObjects.addElement(gameState.currentMap.layers[layer][i]);
          } else {
            upperObjects.addElement(gameState.currentMap.layers[layer][i]);
          }  
      } 
    } 
    MapObject[] objects = new MapObject[upperObjects.size()];
    upperObjects.copyInto(objects);
    upperObjects.removeAllElements();
    // each key: index in the lowest three digits, kind in the thousands digit, position above
    drawOrder = new int[entities.length + objects.length + units.length + effectsFirst.size()];
    int slot = 0;
    for (int i = 0; i < entities.length; i++, slot++)
      drawOrder[slot] = i + entities[i].x * 10000 + entities[i].y * 1000000; 
    for (int i = 0; i < units.length; i++, slot++)
      drawOrder[slot] = i + 1000 + units[i].x * 10000 + units[i].y * 1000000; 
    for (int i = 0; i < effectsFirst.size(); i++, slot++)
      drawOrder[slot] = i + 2000 + ((Effect)effectsFirst.elementAt(i)).x * 10000 + ((Effect)effectsFirst.elementAt(i)).y * 1000000; 
    for (int i = 0; i < objects.length; i++, slot++)
      drawOrder[slot] = i + 3000 + objects[i].tileX * 16 * 10000 + objects[i].tileY * 16 * 1000000; 
    sortAscending(drawOrder);
    // screen shake
    if (animPhase >= 5)
      if (midlet.frameCount % 4 == 0) {
        graphics.translate(-2, -2);
      } else if (midlet.frameCount % 4 == 1) {
        graphics.translate(2, 2);
      } else if (midlet.frameCount % 4 == 2) {
        graphics.translate(2, -2);
      } else {
        graphics.translate(-2, 2);
      }  
    if (gameState.backdrop != null) {
      Unit.cameraX = (short)Math.max(0, Unit.cameraX);
      Unit.cameraY = (short)Math.max(0, Unit.cameraY);
      gameState.drawBackdrop((int)Unit.cameraX, (int)Unit.cameraY);
    } 
    for (int i = 0; i < groundObjects.size(); i++)
      ((MapObject)groundObjects.elementAt(i)).draw(); 
    groundObjects.removeAllElements();
    for (int i = 0; i < drawOrder.length; i++) {
      if (drawOrder[i] / 1000 % 10 == 3) {
        objects[drawOrder[i] % 1000].draw();
      } else if (drawOrder[i] / 1000 % 10 == 2) {
        ((Effect)effectsFirst.elementAt(drawOrder[i] % 1000)).draw(false);
      } else if (drawOrder[i] / 1000 % 10 == 1) {
        units[drawOrder[i] % 1000].draw();
      } else if (drawOrder[i] / 1000 % 10 == 0) {
        entities[drawOrder[i] % 1000].drawOnMap();
      } 
    } 
    // This undoes the shake offset applied before the scene, so overlays and bars are not shaken.
    // Both switches must stay mirrored.
    if (animPhase >= 5)
      if (midlet.frameCount % 4 == 0) {
        graphics.translate(2, 2);
      } else if (midlet.frameCount % 4 == 1) {
        graphics.translate(-2, -2);
      } else if (midlet.frameCount % 4 == 2) {
        graphics.translate(-2, 2);
      } else {
        graphics.translate(2, -2);
      }  
    switch (GameData.tableBytes[gameState.channel][1]) {
      case 1:
        drawPrimaryOverlay();
        break;
      case 2:
        drawSecondaryOverlay();
        break;
      case 3:
        drawTertiaryOverlay();
        break;
      default:
        break;
    } 
    for (int i = 0; i < effectsSecond.size(); i++)
      ((Effect)effectsSecond.elementAt(i)).draw(true); 
    // Phases 1 to 3 flash colors[phase-1] on two frames out of every five. Phase 4 alternates
    // between colors[1] and colors[2].
    switch (animPhase % 5) {
      case 1:
      case 2:
      case 3:
        if (midlet.frameCount % 5 != 0 && midlet.frameCount % 5 != 2)
          break; 
        fillColoredRect(GameData.colors[animPhase % 5 - 1], 0, 0, 360, 360, 0);
        break;
      case 4:
        if (midlet.frameCount % 5 < 2)
          fillColoredRect(GameData.colors[1 + midlet.frameCount % 5], 0, 0, 360, 360, 0); 
        break;
      default:
        break;
    } 
    graphics.translate(-offsetX, -offsetY);
    // The bars cover the margins left by centring: a band of offsetY at the top and bottom, and of
    // offsetX at each side.
    fillColoredRect(0, 0, 0, 360, offsetY, 0);
    fillColoredRect(0, 0, 360 - offsetY, 360, offsetY, 0);
    fillColoredRect(0, 0, offsetY, offsetX, 360 - 2 * offsetY, 0);
    fillColoredRect(0, 360 - offsetX, offsetY, offsetX, 360 - 2 * offsetY, 0);
    if (hasBorder) {
      // The bars grow with rotationStep.
      fillColoredRect(0, 0, -15, 360, rotationStep, 0);
      fillColoredRect(0, 0, 360 - rotationStep + 15, 360, rotationStep, 0);
      int tiles = 4;
      for (int i = 0; i < tiles; i++) {
        drawClippedImage(uiImages[24], i * 120 * 1, rotationStep - 15, 120, 45, 0, 0);
        // The full-screen clip is restored before the bottom strip. Transform 3 is
        // Sprite.TRANS_ROT180, which draws it upside down.
        graphics.setClip(0, 0, 360, 360);
        graphics.drawRegion(uiImages[24], 0, 0, 120, 45, 3, i * 120 * 1, 315 - rotationStep + 15, 0);
      } 
    } 
    if (animTicks > 0)
      animTicks--; 
    // drawOrder is only valid while drawScene is running.
    drawOrder = null;
  }
}
