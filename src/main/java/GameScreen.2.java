import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏屏幕类 - 处理游戏过程中的场景、剧情、战斗等
public class GameScreen extends GameCanvas {

    public byte moveDir;
    public byte executionIndex;
    public byte activeSlot = -1;
    public static short baseLine;
    public static byte groupSize;
    public static boolean flagSet;
    // 特效事件列表
    public Vector effectsFirst = new Vector<>();
    public Vector effectsSecond = new Vector<>();
    public boolean hasBorder;
    public boolean reversed;
    public short rotationStep;
    public byte mode2;
    public Graphics graphics2;
    public int scrollX2;
    public int scrollY;
    public int clipLeft;
    public int clipHeight;
    public int clipBottom;
    public int anchorX;
    public int anchorY2;

    // 游戏数据
    public static Game gameState;

    // 选择状态
    public static byte cursorY;
    public static byte categoryIndex;
    public static byte cursorX;
    public static int menuIndex;
    public static byte direction;
    public static byte cursor;
    public static byte lastDirection;
    public static byte pageIndex;
    public static byte dialogStep;
    int frameOffset = -6;

    /**
     * Runs one step of a script command, chosen by command.type. Commands that take several frames
     * leave command.done false and are run again on later calls. For the others, done is set on
     * the first call. Both return and break end the call.
     */
    private void executeCommand(Command command) {
        Actor2 actor = null;

        switch (command.type) {
            case 0: {
                // 移动命令
                if (command.subType != 0) {
                    // When subType is nonzero, the actor is looked up by id among the map's
                    // actors. When it is zero, targetId indexes the actors array directly. If no
                    // map actor matches, actor stays null and the command finishes at once.
                    for (int i = 0; i < gameState.map.actors.length; ++i) {
                        if (gameState.map.actors[i].id == command.targetId) {
                            actor = gameState.map.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = actors[command.targetId];
                }

                if (actor != null) {
                    // A moveState of -1 means no wait is running. Only the first call copies
                    // command.wait, so later calls do not restart the countdown. A wait of -1
                    // leaves moveState at -1, which finishes the command on this call.
                    if (actor.moveState == -1) {
                        actor.moveState = command.wait;
                    }

                    actor.moveSpeed1 = command.speed2;
                    actor.setPose(command.pose, false);
                    actor.setHeading(command.heading);

                    if (command.motion == 0) {
                        actor.setAction((byte) 0, false);

                        if (actor.moveState == 0 && actor.moveDirR == 0) {
                            command.done = true;
                        } else if (actor.moveState == -1) {
                            command.done = true;
                        }
                    } else {
                        if (actor.moveMode != 1) {
                            actor.setAction((byte) 1, false);
                        } else {
                            actor.endFly();
                        }
                    }

                    if (command.done) {
                        actor.setPose(actor.startPose, false);
                        actor.moveState = -1;

                        // A speed of 0 clears the target with (-1, -1). Otherwise the target is
                        // kept, and moveDirR is set to the last frame index of the current action.
                        // For example, an action with 8 frames gives 7.
                        if (actor.moveSpeed1 == 0) {
                            actor.setTargetPosition((byte) -1, (byte) -1);
                        } else {
                            actor.setTargetPosition(command.targetX, command.targetY);
                            actor.moveDirR = GameEngine.resources.getCount(actor.modelFile, actor.action) - 1;
                        }
                    } else {
                        actor.setTargetPosition(command.targetX, command.targetY);
                    }
                } else {
                    command.done = true;
                }
                break;
            }

            case 1: {
                // 沿路径移动
                if (command.subType != 0) {
                    for (int i = 0; i < gameState.map.actors.length; ++i) {
                        if (gameState.map.actors[i].id == command.targetId) {
                            actor = gameState.map.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = actors[command.targetId];
                }

                if (actor != null) {
                    // Without a path, the actor first walks to its start tile in pixels, for
                    // example tile 3 gives 48. Only when moveTo returns true is it placed on the
                    // command's tile. The command is not finished on this branch.
                    if (actor.pathNodes == null) {
                        // 没有路径，移动到起始位置
                        if (actor.moveTo(actor.sx * 16, actor.sy * 16)) {
                            actor.setPose(command.pose, false);
                            actor.placeAt(command.tileX, command.tileY);
                            actor.updateVisibility();
                            actor.setAction((byte) 1, true);
                        }
                        break;
                    }

                    // Once pathIndex passes the last node, the pose and idle action are restored
                    // and the path is dropped before the command finishes.
                    if (actor.pathIndex >= actor.pathNodes.length) {
                        // 路径完成，回到初始状态
                        actor.setPose(actor.startPose, false);
                        actor.setHeading(command.heading);
                        actor.setAction((byte) 0, true);
                        actor.pathNodes = (int[][]) null;
                        command.done = true;
                        return;
                    } else {
                        // The third entry of each path node holds the heading for that leg.
                        actor.setHeading((byte) actor.pathNodes[actor.pathIndex][2]);
                        actor.setTargetPosition((byte) -1, (byte) -1);
                    }
                    actor.advance();
                } else {
                    command.done = true;
                }
                break;
            }

            case 2: {
                // 显示角色并移动
                if (command.subType != 0) {
                    // The static flags are indexed by id and written before the search. They
                    // change even when no map actor carries that id.
                    Actor.actorVisible[command.targetId] = true;

                    if (command.prep) {
                        Actor.actorAlive[command.targetId] = true;
                    } else {
                        Actor.actorAlive[command.targetId] = false;
                    }

                    for (int i = 0; i < gameState.map.actors.length; ++i) {
                        if (gameState.map.actors[i].id == command.targetId) {
                            actor = gameState.map.actors[i];
                            break;
                        }
                    }
                } else {
                    actors[command.targetId].visible = true;
                    actor = actors[command.targetId];
                }

                if (actor != null) {
                    actor.setPos(command.tileX, command.tileY);

                    if (actor.moveState == -1) {
                        actor.moveState = command.wait;
                    }

                    actor.moveSpeed1 = command.speed2;

                    if (actor.moveState == 0 && actor.moveDirR == 0) {
                        command.done = true;
                    } else if (actor.moveState == -1) {
                        command.done = true;
                    }

                    if (command.done) {
                        actor.moveState = -1;

                        if (actor.moveSpeed1 == 0) {
                            actor.setTargetPosition((byte) -1, (byte) -1);
                        } else {
                            actor.setTargetPosition(command.targetX, command.targetY);
                            actor.moveDirR = GameEngine.resources.getCount(actor.modelFile, actor.action) - 1;
                        }
                    } else {
                        actor.setTargetPosition(command.targetX, command.targetY);
                    }
                } else {
                    command.done = true;
                }
                break;
            }

            case 3: {
                // 在当前角色位置显示角色
                GameEngine.resources.load("/s/" + actors[command.targetId].modelFile + ".otr", actors[command.targetId].modelFile);
                actors[command.targetId].sx = actors[selectedUnit].sx;
                actors[command.targetId].sy = actors[selectedUnit].sy;
                actors[command.targetId].x = actors[selectedUnit].x;
                actors[command.targetId].y = actors[selectedUnit].y;
                actors[command.targetId].visible = true;
                actors[command.targetId].setAction((byte) 0, true);
                command.done = true;
                break;
            }

            case 4: {
                // 隐藏角色
                if (command.subType == 0) {
                    actors[command.targetId].visible = false;
                } else {
                    Actor.actorVisible[command.targetId] = false;

                    if (command.prep) {
                        Actor.actorAlive[command.targetId] = true;
                    } else {
                        Actor.actorAlive[command.targetId] = false;
                    }
                }

                command.done = true;
                break;
            }

            case 5: {
                // 切换当前操控角色
                actors[selectedUnit].visible = false;
                actors[selectedUnit].nextState = -1;
                GameEngine.resources.unload(actors[selectedUnit].modelFile);
                GameEngine.resources.load("/s/" + actors[command.targetId].modelFile + ".otr", actors[command.targetId].modelFile);
                actors[command.targetId].sx = actors[selectedUnit].sx;
                actors[command.targetId].sy = actors[selectedUnit].sy;
                actors[command.targetId].x = actors[selectedUnit].x;
                actors[command.targetId].y = actors[selectedUnit].y;
                actors[command.targetId].visible = true;
                actors[command.targetId].setHeading(actors[selectedUnit].heading);
                actors[command.targetId].setAction((byte) 0, true);
                selectedUnit = command.targetId;
                command.done = true;
                break;
            }

            case 6: {
                // 参加队伍
                partyOrder[partySize] = command.targetId;
                actors[partyOrder[partySize]].joined = true;
                partySize++;
                reserves++;
                command.done = true;
                break;
            }

            case 7: {
                // 离开队伍
                for (int i = 0; i < partyOrder.length; ++i) {
                    if (partyOrder[i] == command.targetId) {
                        if (i < partyOrder.length - 1) {
                            for (int j = i; j < partyOrder.length - 1; ++j) {
                                partyOrder[j] = partyOrder[j + 1];
                            }
                        }

                        if (actors[partyOrder[i]].joined) {
                            reserves--;
                        }

                        partySize--;
                        break;
                    }
                }
                command.done = true;
                break;
            }

            case 8: {
                // 设置角色状态
                actors[command.targetId].level = command.job;
                actors[command.targetId].stance = 6;
                actors[command.targetId].timer = 100;
                command.done = true;
                break;
            }

            case 9: {
                // 加载对话
                loadMissionData(command.missionId, "/bin/dialog" + command.dialogId + ".bin");
                selectAnimation();
                changeState(state, (byte) 5);
                command.done = true;
                break;
            }

            case 10: {
                // 加载对话并切换状态
                loadMissionData(command.missionId, "/bin/dialog" + command.dialogId + ".bin");
                spriteRenderer.setFade(16777215, 0);

                if (command.alternate) {
                    changeState(state, (byte) 59);
                } else {
                    changeState(state, (byte) 56);
                }

                command.done = true;
                break;
            }

            case 11: {
                // 加载对话并切换状态
                loadMissionData(command.missionId, "/bin/dialog" + command.dialogId + ".bin");
                changeState(state, (byte) 55);
                command.done = true;
                break;
            }

            case 12: {
                // 画面滚动
                if (command.count <= 0) {
                    command.done = true;
                    break;
                }

                if (command.distance <= 0) {
                    if (--command.count <= 0) {
                        command.done = true;
                    }
                    break;
                }

                if (command.firstRun) {
                    command.yaw = Camera.yaw;
                    command.pitch = Camera.pitch;
                    command.speed = command.distance;
                    // The total scroll is distance times count, for example 4 * 10 = 40 pixels.
                    command.distMoved = (short) (command.speed * command.count);
                    command.firstRun = false;
                }

                if (command.distMoved <= 0) {
                    command.done = true;
                    return;
                }

                // Within the last two steps' worth of distance, the speed halves on each call, for
                // example 4, 2, 1, 1. Because speed - speed / 2 keeps 1 at 1, the scroll never
                // stalls.
                if (command.distMoved <= command.distance * 2) {
                    command.speed -= command.speed / 2;
                }

                // Directions 0 and 2 move along pitch through dirY. Directions 1 and 3 move along
                // yaw through dirX.
                switch (command.direction) {
                    case 0:
                    case 2: {
                        command.pitch += command.speed * GameConstants.dirY[command.direction];

                        // The camera only follows while the value stays within 0 to mapHeight -
                        // 360. distMoved still drops, so the command ends even when the camera is
                        // held at an edge.
                        if (command.pitch >= 0 && command.pitch <= gameState.map.mapHeight - 360) {
                            Camera.pitch = command.pitch;
                        }

                        command.distMoved -= Math.abs(command.speed * GameConstants.dirY[command.direction]);
                        break;
                    }

                    case 1:
                    case 3: {
                        command.yaw += command.speed * GameConstants.dirX[command.direction];

                        if (command.yaw >= 0 && command.yaw <= gameState.map.mapWidth - 360) {
                            Camera.yaw = command.yaw;
                        }

                        command.distMoved -= Math.abs(command.speed * GameConstants.dirX[command.direction]);
                        break;
                    }
                }
                break;
            }

            case 13: {
                // 分配单位
                assignUnits(true, command.squadId, command.values);
                command.done = true;
                break;
            }

            case 14: {
                // 开始任务
                if (command.alternate) {
                    changeState(state, (byte) 61);
                    command.done = true;
                    break;
                }

                startMission(command.fromX, command.fromY);
                actors[selectedUnit].setPos(command.tileX, command.tileY, command.heading);
                actors[selectedUnit].nextState = -1;

                if (command.voiceId) {
                    midlet.menuScreen.open(this, midlet.missionManager, (byte) 60);
                } else {
                    midlet.menuScreen.open(this, midlet.missionManager, (byte) 3);
                }

                command.done = true;
                break;
            }

            case 15: {
                // 设置待执行动作
                if (pendingTarget == -1) {
                    // A pendingTarget of -1 means nothing is pending. reverseDir adds 5 to the
                    // index, so index 2 reversed gives 7. A wait of -1 finishes at once. On
                    // completion both fields return to their idle values.
                    pendingAction = (byte) ((command.reverseDir ? 5 : 0) + command.actionIndex);
                    pendingTarget = command.wait;

                    if (pendingTarget == -1) {
                        command.done = true;
                        return;
                    }
                }

                if (pendingTarget == 0) {
                    command.done = true;
                }

                if (command.done) {
                    pendingAction = 0;
                    pendingTarget = -1;
                }
                break;
            }

            case 16: {
                // 创建特效
                if (!command.started) {
                    SpriteEvent spriteEvent = new SpriteEvent();
                    // Each effect is tagged with baseLine + groupSize - 1, for example 10 + 3 - 1
                    // = 12. Later calls find it by this id and finish once its wait reaches 0.
                    // Positions are tiles times 16.
                    spriteEvent.eventId = (short) (baseLine + groupSize - 1);
                    effectsFirst.addElement(spriteEvent);
                    spriteEvent.x = (short) (command.col * 16);
                    spriteEvent.y = (short) (command.row * 16);
                    spriteEvent.modelId = command.fileId;
                    spriteEvent.targetX = command.targetX;
                    spriteEvent.wait = command.wait;
                    spriteEvent.targetY = command.targetY;
                    GameEngine.resources.load("/s/" + spriteEvent.modelId + ".otr", spriteEvent.modelId);
                    spriteEvent.active = true;
                    command.started = true;
                }

                // Only the first effect with a matching id is checked. When the command finishes,
                // that effect is deactivated.
                for (int i = 0; i < effectsFirst.size(); ++i) {
                    SpriteEvent spriteEvent = (SpriteEvent) effectsFirst.elementAt(i);
                    if (baseLine + groupSize - 1 == spriteEvent.eventId) {
                        if (spriteEvent.wait == 0) {
                            command.done = true;
                        }

                        if (command.done) {
                            spriteEvent.active = false;
                        }
                        break;
                    }
                }
                break;
            }

            case 17: {
                // 设置选择参数并切换状态
                cursorY = command.cursorValue;
                categoryIndex = command.categoryValue;
                dialogStep = 0;
                // selection keeps the state that was active before the switch. A cursorY of 0 goes
                // to state 22, any other value to 23.
                selection = state;

                if (cursorY == 0) {
                    changeState(state, (byte) 22);
                } else {
                    changeState(state, (byte) 23);
                }

                command.done = true;
                break;
            }

            case 18: {
                // 状态管理
                if (command.operation == 0) {
                    // Operation 0 enters the state amount times, any other value leaves it amount
                    // times. An amount of 0 or less does nothing.
                    for (int i = 0; i < command.amount; ++i) {
                        enterState(command.statId);
                    }
                } else {
                    for (int i = 0; i < command.amount; ++i) {
                        leaveState(command.statId);
                    }
                }

                command.done = true;
                break;
            }

            case 19: {
                // 调整 Camera.zoom，最小为 0
                if (command.operation == 0) {
                    // Only a decrease is floored at 0. An increase has no upper limit here.
                    Camera.zoom = Camera.zoom - command.amount < 0 ? 0 : Camera.zoom - command.amount;
                } else {
                    Camera.zoom += command.amount;
                }

                command.done = true;
                break;
            }

            case 20: {
                // 重置队伍成员
                for (int i = 0; i < partySize; ++i) {
                    actors[partyOrder[i]].reset();
                }
                command.done = true;
                break;
            }

            case 21: {
                // 播放音乐并切换状态
                playTrack(1, -1);
                frameCount = 0;
                spriteRenderer.setFade(0, 16777215);
                changeState(state, (byte) 54);
                command.done = true;
                break;
            }

            case 22: {
                // 设置角色旋转并等待
                if (command.subType != 0) {
                    for (int i = 0; i < gameState.map.actors.length; ++i) {
                        if (gameState.map.actors[i].id == command.targetId) {
                            actor = gameState.map.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = actors[command.targetId];
                }

                if (actor != null) {
                    // The rotation is stored as the command value minus 1 and is cleared to -1 on
                    // completion.
                    actor.rotation = (byte) (command.rotationValue - 1);

                    // A pendingStatus of -1 means no wait is running. waitFrames is zeroed when a
                    // wait starts and again when it ends. The command finishes once both
                    // pendingStatus and waitFrames are 0.
                    if (actor.pendingStatus == -1) {
                        actor.waitFrames = 0;
                        actor.pendingStatus = command.wait;

                        if (actor.pendingStatus == -1) {
                            command.done = true;
                            return;
                        }
                    }

                    if (actor.pendingStatus == 0 && actor.waitFrames == 0) {
                        command.done = true;
                    }

                    if (command.done) {
                        actor.rotation = -1;
                        actor.waitFrames = 0;
                        actor.pendingStatus = -1;
                    }
                } else {
                    command.done = true;
                }
                break;
            }

            case 23: {
                // 修改角色属性
                int value;
                // Operation 0 subtracts amount, any other value adds it.
                if (command.operation == 0) {
                    value = -1;
                } else {
                    value = 1;
                }

                Actor2 targetActor = actors[command.targetId];

                switch (command.statId) {
                    case 0: {
                        targetActor.moveStep = (byte) (value * command.amount);

                        if (targetActor.moveStep < 0) {
                            targetActor.moveStep = 0;
                        }
                        break;
                    }

                    case 1: {
                        targetActor.rank += value * command.amount;
                        // The rank is clamped to the range 0 to 99.
                        targetActor.rank = (byte) Math.max(0, Math.min(targetActor.rank, 99));
                        break;
                    }

                    case 2: {
                        targetActor.hp += value * command.amount;
                        targetActor.hp = Math.max(0, Math.min(targetActor.maxHp, 9999));
                        break;
                    }

                    case 3: {
                        targetActor.gold += value * command.amount;
                        targetActor.gold = (short) Math.max(0, Math.min(targetActor.maxGold, 9999));
                        break;
                    }

                    case 4:
                        targetActor.exp += value * command.amount;
                        break;

                    case 5:
                        targetActor.str += value * command.amount;
                        break;

                    case 6:
                        targetActor.dex += value * command.amount;
                        break;

                    case 7:
                        targetActor.agi += value * command.amount;
                        break;

                    case 8:
                        targetActor.wis += value * command.amount;
                        break;

                    case 9:
                        targetActor.luck += value * command.amount;
                        break;

                    case 10:
                        targetActor.coins += value * command.amount;
                        // coins and Camera.light are floored at 0 and have no upper bound.
                        if (targetActor.coins < 0) {
                            targetActor.coins = 0;
                        }
                        break;

                    case 11:
                        Camera.light += value * command.amount;
                        if (Camera.light < 0) {
                            Camera.light = 0;
                        }
                        break;
                }

                ((Camera) targetActor).apply();
                command.done = true;
                break;
            }

            case 24: {
                // 设置阵营 1 角色的标志
                if (command.enable) {
                    // Only actors on team 1 are touched. Their visible and alive flags are always
                    // set to the same value.
                    for (int i = 0; i < gameState.map.actors.length; ++i) {
                        if (gameState.map.actors[i].team == 1) {
                            Actor.actorVisible[gameState.map.actors[i].id] = true;
                            Actor.actorAlive[gameState.map.actors[i].id] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < gameState.map.actors.length; ++i) {
                        if (gameState.map.actors[i].team == 1) {
                            Actor.actorVisible[gameState.map.actors[i].id] = false;
                            Actor.actorAlive[gameState.map.actors[i].id] = false;
                        }
                    }
                }

                command.done = true;
                break;
            }

            case 25: {
                // 创建特效
                if (!command.started) {
                    SpriteEvent spriteEvent = new SpriteEvent();
                    spriteEvent.eventId = (short) (baseLine + groupSize - 1);
                    effectsSecond.addElement(spriteEvent);
                    spriteEvent.x = (short) (command.col * 16);
                    spriteEvent.y = (short) (command.row * 16);
                    spriteEvent.modelId = command.fileId;
                    spriteEvent.targetX = command.targetX;
                    spriteEvent.wait = command.wait;
                    spriteEvent.targetY = command.targetY;
                    GameEngine.resources.load("/s/" + spriteEvent.modelId + ".otr", spriteEvent.modelId);
                    spriteEvent.active = true;
                    command.started = true;
                }

                for (int i = 0; i < effectsSecond.size(); ++i) {
                    SpriteEvent spriteEvent = (SpriteEvent) effectsSecond.elementAt(i);
                    if (baseLine + groupSize - 1 == spriteEvent.eventId) {
                        if (spriteEvent.wait == 0) {
                            command.done = true;
                        }

                        if (command.done) {
                            spriteEvent.active = false;
                        }
                        break;
                    }
                }
                break;
            }

            case 26: {
                // 复制数值列表
                for (int i = 0; i < command.values.length; ++i) {
                    // The row for targetId must hold at least values.length entries. Entries past
                    // that length keep their old values.
                    Actor.actionLists[command.targetId][i] = command.values[i];
                }

                command.done = true;
                break;
            }

            case 27:
                // 滚屏移动
                if (command.firstRun) {
                    command.yaw = Camera.yaw;
                    command.pitch = Camera.pitch;
                    command.speed = command.distance;

                    // 计算目标位置（居中）
                    int targetX = command.tileX * 16 + 8;
                    int targetY = command.tileY * 16 + 8;
                    command.destX = (short) (targetX - 180 < 0 ? 0 : targetX - 180);
                    command.destY = (short) (targetY - 180 < 0 ? 0 : targetY - 180);

                    // 边界检查
                    if (gameState.map.mapWidth >= 360) {
                        command.destX = (short) (command.destX + 360 > gameState.map.mapWidth ? gameState.map.mapWidth - 360 : command.destX);
                    } else {
                        command.destX = (short) (command.destX + 360 > gameState.map.mapWidth ? 0 : command.destX);
                    }

                    if (gameState.map.mapHeight >= 360) {
                        command.destY = (short) (command.destY + 360 > gameState.map.mapHeight ? gameState.map.mapHeight - 360 : command.destY);
                    } else {
                        command.destY = (short) (command.destY + 360 > gameState.map.mapHeight ? 0 : command.destY);
                    }

                    command.firstRun = false;
                }

                int dx = command.yaw - command.destX;
                int dy = command.pitch - command.destY;

                // The command finishes only when both axes match the destination. The camera is
                // then snapped to the destination.
                if (dx == 0 && dy == 0) {
                    // 到达目标，完成
                    Camera.yaw = command.destX;
                    Camera.pitch = command.destY;
                    command.done = true;
                    break;
                }

                // 计算移动方向
                int dirX = dx < 0 ? 1 : -1;
                int dirY = dy < 0 ? 1 : -1;

                // The speed is split across the axes in proportion to |dx| and |dy|, scaled by
                // triangularIndex of the squared distance.
                int moveX = dirX * command.speed * Math.abs(dx) / triangularIndex(dx * dx + dy * dy);
                int moveY = dirY * command.speed * Math.abs(dy) / triangularIndex(dx * dx + dy * dy);

                // Each axis that still has distance left moves at least 1 pixel, so integer
                // division cannot stall the scroll.
                if (dx != 0) {
                    moveX = dirX * Math.max(1, Math.abs(moveX));
                }
                if (dy != 0) {
                    moveY = dirY * Math.max(1, Math.abs(moveY));
                }

                // The step is capped at the remaining distance, so the camera never passes the
                // destination.
                moveX = (byte) dirX * Math.min(Math.abs(moveX), Math.abs(dx));
                moveY = (byte) dirY * Math.min(Math.abs(moveY), Math.abs(dy));

                // 执行移动
                if (dx != 0) {
                    command.yaw += moveX;
                    command.yaw = command.yaw < 0 ? 0 : command.yaw;
                    Camera.yaw = (short) (command.yaw + 360 > gameState.map.mapWidth ? gameState.map.mapWidth - 360 : command.yaw);
                }

                if (dy != 0) {
                    command.pitch += moveY;
                    command.pitch = command.pitch < 0 ? 0 : command.pitch;
                    Camera.pitch = (short) (command.pitch + 360 > gameState.map.mapHeight ? gameState.map.mapHeight - 360 : command.pitch);
                }
                break;

            case 28:
                // 效果设置
                if (command.kind == 0) {
                    hasBorder = command.operation == 0;
                    if (hasBorder) {
                        // divisor must be nonzero, or the integer division throws
                        // ArithmeticException. A divisor of 8 gives a step of 45.
                        rotationStep = (short) (360 / command.divisor);
                    }
                } else {
                    reversed = command.operation == 0;
                    // A reversed effect uses mode 0, otherwise mode 11.
                    mode2 = (byte) (reversed ? 0 : 11);
                    rotationStep = (short) (360 / command.divisor);
                    changeState(state, (byte) 57);
                }
                command.done = true;
                break;

            case 29:
                // 设置标志
                GameConstants.flags[command.flagIndex] = command.flagValue;
                command.done = true;
                break;
        }
    }
}
