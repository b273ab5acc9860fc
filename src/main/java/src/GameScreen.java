import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class GameScreen extends GameCanvas {
   public EventDef[] events;
   public Vector activeEvents = new Vector();
   public Vector hotspots = new Vector();
   /**
    * Index into hotspots of the area the player is in, or -1 for none; an area condition counts
    * only while this is 0 or more.
    */
   public int selectedIndex = -1;
   public static Entity[] slots = new Entity[GameConstants.tableShorts[7]];
   public static short currentEvent = -1;
   boolean redrawNeeded;
   public byte choiceIndex;
   /**
    * Step of the running event: 0 starts it, 1 or 2 evaluates its choices, 3 loads the chosen
    * script, 4 finishes it, -1 means idle.
    */
   public byte pendingAction = -1;
   public short[] primaryIds;
   public short[] secondaryIds;
   public Command[] commands;
   public byte[] eventData;
   public static byte groupSize;
   public static boolean flagSet;
   public int anchorY2;
   public static Actor activeMenu;
   public static Game gameState;
   public static int frameCounter;
   int cancelCode = -6;

   /**
    * Marks the event active and turns each of its area conditions into a hotspot. Tile values are
    * 1-based and 16 pixels wide, and the box reaches one tile past the size. For example, x 3, y
    * 2, width 1, height 1 gives left 32, top 16, right 64, bottom 48.
    */
   public void activate(int eventId) {
      // A nonzero slotTimes stops tickTimer from counting or activating this event again while it
      // is active.
      this.events[eventId].slotTimes = 1;
      this.activeEvents.addElement(new Integer(eventId));

      for(int i = 0; i < this.events[eventId].flags.length; ++i) {
         // Area conditions become hotspots: {id, left, top, right, bottom, event}
         if (this.events[eventId].flags[i][0] == 1) {
            int left = this.events[eventId].flags[i][2] * 16 - 16;
            int top = this.events[eventId].flags[i][3] * 16 - 16;
            int right = left + this.events[eventId].flags[i][4] * 16 + 16;
            int bottom = top + this.events[eventId].flags[i][5] * 16 + 16;
            int[] hotspot = new int[6];
            hotspot[0] = this.events[eventId].flags[i][1];
            hotspot[1] = left;
            hotspot[2] = top;
            hotspot[3] = right;
            hotspot[4] = bottom;
            hotspot[5] = eventId;
            this.hotspots.addElement(hotspot);
         }
      }

   }

   /**
    * A negative id tries the active events in activation order and stops at the first one that
    * starts. Only an explicit id is a direct attempt, and only a direct attempt can meet a type 0
    * condition.
    */
   public void trigger(int eventId) {
      this.units[this.selectedUnit].setStatus((byte)0, true);
      if (eventId < 0) {
         for(int i = 0; i < this.activeEvents.size() && !this.tryStart(((Integer)this.activeEvents.elementAt(i)).intValue(), false); ++i) {
         }
      } else {
         this.tryStart(eventId, true);
      }

   }

   private void setState(byte pendingAction) {
      this.pendingAction = pendingAction;
   }

   private boolean tryStart(int eventId, boolean direct) {
      int met = 0;

      // Every condition must hold, so an event with no conditions starts at once. A type 1
      // condition holds for any selected hotspot, not only one made by this event.
      for(int i = 0; i < this.events[eventId].flags.length; ++i) {
         switch(this.events[eventId].flags[i][0]) {
         case 0:
            if (direct && this.events[eventId].flags[i][1] == gameState.currentArea && activeMenu != null && this.events[eventId].flags[i][2] == activeMenu.id) {
               ++met;
            }
            break;
         case 1:
            if (this.selectedIndex >= 0) {
               ++met;
            }
            break;
         case 2:
            if (this.checkVariable(this.events[eventId].flags[i][1], this.events[eventId].flags[i][2], this.events[eventId].flags[i][3])) {
               ++met;
            }
            break;
         case 3:
            if (this.hasItems(this.events[eventId].flags[i][1], this.events[eventId].flags[i][2])) {
               ++met;
            }
            break;
         default:
            break;
         }
      }

      if (met >= this.events[eventId].flags.length) {
         currentEvent = (short)eventId;
         this.setState((byte)0);
         this.changeState(state, (byte)1);
         return true;
      } else {
         if (direct && this.units[this.selectedUnit].level >= 1 && activeMenu != null) {
            this.showMessage(slots[activeMenu.id].getMessageId(), slots[activeMenu.id].getMessageArg());
         }

         // A failed attempt drops the hotspot selection, so it cannot satisfy a later check.
         if (this.selectedIndex >= 0) {
            this.selectedIndex = -1;
         }

         return false;
      }
   }

   /**
    * Returns true only when some fired target is the event itself, because tickTimer returns true
    * only then. That result becomes redrawNeeded and keeps the event active in finishEvent.
    * choiceIndex is left at the last option taken, and update step 3 loads that option's script.
    */
   private boolean evaluateChoices(int eventId) {
      boolean result = false;
      switch(this.events[eventId].kind) {
      case 0:
         for(int i = 0; i < this.events[eventId].targets.length; ++i) {
            this.choiceIndex = (byte)i;
            if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
               result = true;
            }
         }
         break;
      case 1:
         // Kind 1 follows the menu row the player picked, and the row is reset for the next menu.
         this.choiceIndex = (byte)this.selectedIndexRow;
         if (this.tickTimer(eventId, this.events[eventId].targets[this.selectedIndexRow][0])) {
            result = true;
         }

         this.selectedIndexRow = 0;
         break;
      case 2:
         // Option type 0 checks item counts. Type k of 1 or more checks unit k-1, so {3, 1, 50}
         // asks whether unit 2 has stat2 of at least 50.
         for(int i = 0; i < this.events[eventId].options.length; ++i) {
            switch(this.events[eventId].options[i][0]) {
            case 0:
               if (this.hasItems(this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
               break;
            default:
               if (this.checkVariable(this.events[eventId].options[i][0] - 1, this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
            }
         }
         break;
      case 3:
         // Only the last option whose condition holds is taken
         boolean found = false;

         for(int i = this.events[eventId].options.length - 1; i >= 0; --i) {
            switch(this.events[eventId].options[i][0]) {
            case 0:
               if (this.hasItems(this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  found = true;
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
               break;
            default:
               if (this.checkVariable(this.events[eventId].options[i][0] - 1, this.events[eventId].options[i][1], this.events[eventId].options[i][2])) {
                  found = true;
                  this.choiceIndex = (byte)i;
                  if (this.tickTimer(eventId, this.events[eventId].targets[i][0])) {
                     result = true;
                  }
               }
            }

            if (found) {
               return result;
            }
         }
         return result;
      default:
         break;
      }

      return result;
   }

   /**
    * Runs only when no target pointed back at the event. Otherwise the event stays active and only
    * the hotspot selection is cleared.
    */
   private void finishEvent(int eventId) {
      if (!this.redrawNeeded) {
         this.events[eventId].slotTimes = 0;
         if (this.events[eventId].slot >= 0) {
            // Frees the slot. An actor in the area now shown is reset as well, so the scene
            // matches the slot.
            slots[this.events[eventId].slot].assignEvent(this.events[eventId].slot, this.events[eventId].owner, (short)-1, (byte)-1);
            if (gameState.currentArea == this.events[eventId].owner) {
               for(int i = 0; i < gameState.world.actors.length; ++i) {
                  if (gameState.world.actors[i].id == this.events[eventId].slot) {
                     gameState.world.actors[i].pendingCode = (byte)-1;
                     gameState.world.actors[i].animTicks = 0;
                     break;
                  }
               }
            }
         }

         for(int i = 0; i < this.activeEvents.size(); ++i) {
            if (((Integer)this.activeEvents.elementAt(i)).intValue() == eventId) {
               this.activeEvents.removeElementAt(i);
               if (this.selectedIndex >= 0) {
                  // The hotspot removed is the selected one, found by selectedIndex rather than by
                  // event id.
                  this.hotspots.removeElementAt(this.selectedIndex);
                  this.selectedIndex = -1;
               }
               break;
            }
         }

         // The latest still active event on the same slot takes the slot over
         for(int i = this.activeEvents.size() - 1; i >= 0; --i) {
            int other = ((Integer)this.activeEvents.elementAt(i)).intValue();
            if (this.events[other].slot >= 0 && this.events[other].owner == this.events[eventId].owner && this.events[other].slot == this.events[eventId].slot) {
               slots[this.events[other].slot].assignEvent(this.events[other].slot, this.events[other].owner, (short)other, (byte)(this.events[other].phase - 1));
               if (gameState.currentArea == this.events[other].owner) {
                  for(int j = 0; j < gameState.world.actors.length; ++j) {
                     if (gameState.world.actors[j].id == this.events[other].slot) {
                        gameState.world.actors[j].pendingCode = (byte)(this.events[other].phase - 1);
                        gameState.world.actors[j].animTicks = 0;
                        break;
                     }
                  }
               }
               break;
            }
         }

         // Extras with -1 in column 1 are skipped.
         for(int i = 0; i < this.events[eventId].extras.length; ++i) {
            if (this.events[eventId].extras[i][1] != -1) {
               slots[this.events[eventId].extras[i][1]].applyChange(this.events[eventId].extras[i][1], this.events[eventId].extras[i][0], this.events[eventId].extras[i][2], (byte)this.events[eventId].extras[i][3]);
            }
         }
         return;
      }

      this.selectedIndex = -1;
   }

   public void update(int eventId) {
      switch(this.pendingAction) {
      // Kind 1 shows a menu of its targets before choosing. Every other kind goes straight to step
      // 2.
      case 0:
         this.startMission(this.events[eventId].mission, this.events[eventId].missionSub);
         if (this.events[eventId].kind != 1) {
            this.setState((byte)2);
            break;
         } else {
            this.setState((byte)1);
            if (state == 1) {
               this.selectedIndexRow = 0;
               this.drawPos = 0;
               this.setLayout(154, 98, 142, 32);
               this.allocateTextSlots(this.events[currentEvent].targets.length);

               for(int i = 0; i < this.events[currentEvent].targets.length; ++i) {
                  short target = this.events[currentEvent].targets[i][0];
                  // A target that is 0 or more and not the event itself uses its own icon in row
                  // 11. The event itself uses row 10 frame 0, and a negative target t uses frame
                  // -t-1, so -3 gives frame 2.
                  if (target >= 0 && target != currentEvent) {
                     this.drawItemIcon(spriteFrames[11][target], 142, 32, i);
                  } else {
                     this.drawItemIcon(spriteFrames[10][target == currentEvent ? 0 : Math.abs(target) - 1], 142, 32, i);
                  }
               }

               this.changeState(state, (byte)2);
            }
         }
         break;
      case 1:
      case 2:
         this.redrawNeeded = this.evaluateChoices(eventId);
         this.setState((byte)3);
         break;
      case 3:
         if (this.events[eventId].targets.length > 0) {
            // Column 1 is the script id and column 2 its file number. load ignores -1 in either.
            this.load(this.events[eventId].targets[this.choiceIndex][1], (byte)this.events[eventId].targets[this.choiceIndex][2]);
            this.choiceIndex = 0;
         }

         this.setState((byte)4);
         break;
      case 4:
         this.finishEvent(eventId);
         this.redrawNeeded = false;
         currentEvent = -1;
         this.pendingAction = -1;
         this.changeState(state, (byte)0);
         break;
      default:
         break;
      }

   }

   /**
    * A negative target never fires, and a target equal to the event reports true without counting.
    * Any other target counts up only while inactive, and it activates when timer reaches interval:
    * with interval 3, on the third tick. An interval of 0 or 1 fires on the first tick.
    */
   private boolean tickTimer(int eventId, int targetId) {
      if (targetId < 0) {
         return false;
      } else if (targetId == eventId) {
         return true;
      } else {
         if (this.events[targetId].slotTimes == 0) {
            ++this.events[targetId].timer;
            if (this.events[targetId].timer >= this.events[targetId].interval) {
               this.events[targetId].timer = 0;
               this.activate(targetId);
               if (this.events[targetId].slot >= 0) {
                  // The target's phase is stored less one in both the slot and the shown actor,
                  // the same as in finishEvent.
                  slots[this.events[targetId].slot].assignEvent(this.events[targetId].slot, this.events[targetId].owner, (short)targetId, (byte)(this.events[targetId].phase - 1));
                  if (gameState.currentArea == this.events[targetId].owner) {
                     for(int i = 0; i < gameState.world.actors.length; ++i) {
                        if (gameState.world.actors[i].id == this.events[targetId].slot) {
                           gameState.world.actors[i].pendingCode = (byte)(this.events[targetId].phase - 1);
                           gameState.world.actors[i].animTicks = 0;
                           return false;
                        }
                     }
                     return false;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Counts of every stack with this id are added, so stacks of 2 and 3 meet a requirement of 5.
    * An empty inventory is false even when nothing is required.
    */
   private boolean hasItems(int itemId, int required) {
      if (inventory.size() != 0) {
         int total = 0;
         enumerator = inventory.elements();

         while(enumerator.hasMoreElements()) {
            this.iterItem = (Equipment)enumerator.nextElement();
            if (itemId == this.iterItem.id) {
               total += this.iterItem.count;
            }
         }

         this.iterItem = null;
         if (total >= required) {
            return true;
         }
      }

      return false;
   }

   /**
    * Variable 0 must match exactly; all the others pass at or above value. Variables 2 and 10 need
    * the unit to be a Camera, or the cast throws. Variables 11 and 12 are static and ignore the
    * unit.
    */
   private boolean checkVariable(int unit, int variable, int value) {
      switch(variable) {
      case 0:
         if (this.units[unit].stat1 == value) {
            return true;
         }
         break;
      case 1:
         if (this.units[unit].stat2 >= value) {
            return true;
         }
         break;
      case 2:
         if (((Camera)this.units[unit]).zoom >= value) {
            return true;
         }
         break;
      case 3:
         if (this.units[unit].stat3 >= value) {
            return true;
         }
         break;
      case 4:
         if (this.units[unit].stat4 >= value) {
            return true;
         }
         break;
      case 5:
         if (this.units[unit].stat5 >= value) {
            return true;
         }
         break;
      case 6:
         if (this.units[unit].stat6 >= value) {
            return true;
         }
         break;
      case 7:
         if (this.units[unit].stat7 >= value) {
            return true;
         }
         break;
      case 8:
         if (this.units[unit].stat8 >= value) {
            return true;
         }
         break;
      case 9:
         if (this.units[unit].stat9 >= value) {
            return true;
         }
         break;
      case 10:
         if (((Camera)this.units[unit]).pitch >= value) {
            return true;
         }
         break;
      case 11:
         if (Camera.turnCount >= value) {
            return true;
         }
         break;
      case 12:
         if (Camera.frameCount >= value) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Two passes, one to count and one to fill, give arrays of exact size in activation order. Only
    * events with active 1 are listed, and a group other than 0 or 1 is left out of both.
    */
   private void buildIdLists() {
      int primaryCount = 0;
      int secondaryCount = 0;

      int i;
      for(i = 0; i < this.activeEvents.size(); ++i) {
         int id = ((Integer)this.activeEvents.elementAt(i)).intValue();
         if (this.events[id].group == 0 && this.events[id].active == 1) {
            ++primaryCount;
         } else if (this.events[id].group == 1 && this.events[id].active == 1) {
            ++secondaryCount;
         }
      }

      this.primaryIds = new short[primaryCount];
      this.secondaryIds = new short[secondaryCount];
      int primaryPos = 0;
      int secondaryPos = 0;

      for(i = 0; i < this.activeEvents.size(); ++i) {
         int id = ((Integer)this.activeEvents.elementAt(i)).intValue();
         if (this.events[id].group == 0 && this.events[id].active == 1 && this.primaryIds.length > 0) {
            this.primaryIds[primaryPos] = (short)id;
            ++primaryPos;
         } else if (this.events[id].group == 1 && this.events[id].active == 1 && this.secondaryIds.length > 0) {
            this.secondaryIds[secondaryPos] = (short)id;
            ++secondaryPos;
         }
      }

   }

   /**
    * Resets the command group state before changing to state 3, which reads the new commands.
    */
   public void load(short eventId, byte fileId) {
      if (eventId != -1 && fileId != -1) {
         this.readEvents(eventId, fileId);
         groupSize = 1;
         flagSet = false;
         this.changeState(state, (byte)3);
      }
   }

   /**
    * Builds commands from the selected script. If any read throws, commands keeps its earlier
    * contents. eventData is dropped in every case.
    */
   private void readEvents(short eventId, byte fileId) {
      this.openEventFile(eventId, fileId);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.eventData));
      Vector list = new Vector();
      int offset = 0;

      try {
         // The loop ends once the summed record sizes reach the data length, not when the stream
         // runs out.
         while(offset < this.eventData.length) {
            Command command = new Command();
            command.type = stream.readShort();
            command.enabled = stream.readBoolean();
            switch(command.type) {
            case 0:
               command.kind = stream.readByte();
               command.target = stream.readShort();
               command.x = stream.readByte();
               command.y = stream.readByte();
               command.z = stream.readByte();
               command.count = stream.readShort();
               command.w = stream.readByte();
               command.h = stream.readByte();
               command.lane = stream.readByte();
               break;
            case 1:
               command.kind = stream.readByte();
               command.target = stream.readShort();
               command.ownerId = stream.readShort();
               command.slotId = stream.readShort();
               command.x = stream.readByte();
               command.lane = stream.readByte();
               break;
            case 2:
               command.kind = stream.readByte();
               command.target = stream.readShort();
               command.ownerId = stream.readShort();
               command.slotId = stream.readShort();
               command.z = stream.readByte();
               command.count = stream.readShort();
               command.w = stream.readByte();
               command.h = stream.readByte();
               command.flagA = stream.readBoolean();
               break;
            case 3:
               command.target = stream.readShort();
               break;
            case 4:
               command.kind = stream.readByte();
               command.target = stream.readShort();
               command.flagA = stream.readBoolean();
               break;
            case 5:
               command.target = stream.readShort();
               break;
            case 6:
               command.target = stream.readShort();
               break;
            case 7:
               command.target = stream.readShort();
               break;
            case 8:
               command.target = stream.readShort();
               command.amount = stream.readByte();
               break;
            case 9:
               command.itemId = stream.readShort();
               command.quantity = stream.readByte();
               break;
            case 10:
               command.itemId = stream.readShort();
               command.kindB = stream.readByte();
               command.quantity = stream.readByte();
               command.flagB = stream.readBoolean();
               command.flagC = stream.readBoolean();
               break;
            case 11:
               command.itemId = stream.readShort();
               command.quantity = stream.readByte();
               break;
            case 12:
               command.mode = stream.readByte();
               command.option = stream.readByte();
               command.duration = stream.readShort();
               break;
            case 13:
               command.listType = stream.readByte();

               // The array lengths are set by Command, so the record holds exactly that many
               // shorts.
               for(int i = 0; i < command.shorts1.length; ++i) {
                  command.shorts1[i] = stream.readShort();
               }

               for(int i = 0; i < command.shorts2.length; ++i) {
                  command.shorts2[i] = stream.readShort();
               }
               break;
            case 14:
               command.posX = stream.readShort();
               command.posY = stream.readShort();
               command.ownerId = stream.readShort();
               command.slotId = stream.readShort();
               command.x = stream.readByte();
               command.flagB = stream.readBoolean();
               command.flagC = stream.readBoolean();
               break;
            case 15:
               command.flagD = stream.readBoolean();
               command.index = stream.readByte();
               command.count = stream.readShort();
               break;
            case 16:
               command.destX = stream.readShort();
               command.destY = stream.readShort();
               command.destZ = stream.readShort();
               command.z = stream.readByte();
               command.count = stream.readShort();
               command.w = stream.readByte();
               break;
            case 17:
               command.fromIndex = stream.readByte();
               command.toIndex = stream.readByte();
               break;
            case 18:
               command.variableId = stream.readByte();
               command.subId = stream.readShort();
               command.value = stream.readInt();
               break;
            case 19:
               command.variableId = stream.readByte();
               command.value = stream.readInt();
               break;
            case 20:
            case 21:
            default:
               break;
            case 22:
               command.kind = stream.readByte();
               command.target = stream.readShort();
               command.step = stream.readByte();
               command.count = stream.readShort();
               break;
            case 23:
               command.variableId = stream.readByte();
               command.target = stream.readShort();
               command.subId = stream.readShort();
               command.value = stream.readInt();
               break;
            case 24:
               command.flagE = stream.readBoolean();
               break;
            case 25:
               command.destX = stream.readShort();
               command.destY = stream.readShort();
               command.destZ = stream.readShort();
               command.z = stream.readByte();
               command.count = stream.readShort();
               command.w = stream.readByte();
               break;
            case 26:
               command.target = stream.readShort();

               for(int i = 0; i < command.shorts1.length; ++i) {
                  command.shorts1[i] = stream.readShort();
               }
               break;
            case 27:
               command.ownerId = stream.readShort();
               command.slotId = stream.readShort();
               command.option = stream.readByte();
               break;
            case 28:
               command.variableId = stream.readByte();
               command.rangeMin = stream.readByte();
               command.rangeMax = stream.readByte();
               break;
            case 29:
               command.effect = stream.readByte();
               command.flagF = stream.readBoolean();
            }

            // Records are padded to a fixed size per command type
            offset += GameConstants.commandSizes[command.type];
            list.addElement(command);
         }

         this.commands = new Command[list.size()];

         for(int i = 0; i < this.commands.length; ++i) {
            this.commands[i] = (Command)list.elementAt(i);
         }

         list.removeAllElements();
         stream = null;
      } catch (Exception e) {
         return;
      } finally {
         this.eventData = null;
      }

   }

   private void openEventFile(short eventId, byte fileId) {
      // The file name is built from the number, so file 2 is /bin/event2.bin.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/bin/event").append(fileId).append(".bin").toString()));

      try {
         // Index entries: id, data length, offset of the data
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            if (eventId == stream.readShort()) {
               // The length is read first. The offset that follows is skipped from the end of this
               // entry, so the data lies that many bytes past it.
               this.eventData = new byte[stream.readInt()];
               stream.skip((long)stream.readInt());
               break;
            }

            // A non-matching entry skips its length and offset, 8 bytes, to reach the next id.
            stream.skip(8L);
         }

         stream.read(this.eventData);
         stream.close();
      } catch (Exception e) {
      }
   }
}
