/**
 * Holds the level's state in static fields only. Each entity is an int[31] row of entities. Slot 4
 * is x and slot 5 is y, with 4096 units per tile (>> 12) and 256 units per pixel row (>> 8).
 */
public final class GameLevel implements GameFonts {
   static int screenHeight;
   static int screenWidth;
   static int cameraY2;
   private static byte[] randomTable;
   private static int randomIndex;
   private static int lastCheck;
   private static int attackTimer;
   private static byte[][] tileOwners;
   private static short[][] tileFlags;
   private static byte[][] frameData;
   private static byte[] keyBuffer;
   private static int frameCounter;
   private static int mapWidth;
   private static int mapWidth2;
   private static int worldHeight;
   private static int baseRow;
   private static int playerIndex;
   private static int playerX;
   private static int playerY;
   private static int playerFacing;
   private static int[][] entities;
   private static int actionState;
   private static int animPhase;
   private static short flagBits;
   private static boolean climbBlocked;
   private static int jumpCharge;
   private static int hitCooldown;
   private static int eventFlags;

   static {
      randomTable = new byte[256];
      keyBuffer = new byte[24];
      // At most 64 entities. Every index passed to the methods below must stay under 64.
      entities = new int[64][31];
   }

   private static void updateEntity(int index) {
      // Bit 64 makes this setup run only once per entity, on its first update.
      if ((entities[index][9] & 64) == 0) {
         entities[index][9] |= 64;
         entities[index][6] = 32;
         if (index == playerIndex) {
            startScript(index, 5);
         }
      }

      int keys = GameEngine.keysNow;
      switch(entities[index][2]) {
      case 0:
         if (index == playerIndex) {
            int startX = entities[index][4];
            int facing = entities[index][9] & 32;
            if (tryMove(index, keys, true)) {
               // Record the position before the move, then restore the moved state
               int movedX = entities[index][4];
               int speedX = entities[index][18];
               entities[index][4] = startX;
               entities[index][18] = 0;
               pushRollback();
               entities[index][4] = movedX;
               entities[index][18] = speedX;
               // Starts the fall with an upward speed of 768 units per frame. setState(…, 6, …)
               // also records the current y as the fall start.
               entities[index][19] = -768;
               setState(index, 6, 11);
               hitCooldown = 50;
               break;
            }

            if ((keys & 16388) != 0 && !climbBlocked && (tileHeightAt(entities[index][4], entities[index][5] - 256) & 16) != 0) {
               setState(index, 3, 19);
               // Steps one pixel row (256) into the climbable tile, so state 3 sees bit 16 on its
               // first frame.
               entities[index][5] -= 256;
               // Centres x in its tile column. For example, 13000 becomes 12288 + 2048 = 14336.
               entities[index][4] = (entities[index][4] & -4096) + 2048;
               entities[index][18] = 0;
            }

            if ((keys & 1048584) != 0 && (tileHeightAt(entities[index][4], entities[index][5] + 256) & 16) != 0) {
               setState(index, 3, 19);
               entities[index][5] += 256;
               entities[index][4] = (entities[index][4] & -4096) + 2048;
               entities[index][18] = 0;
            }

            // Only replays the turn sequence if tryMove changed the facing bit (32) and the state
            // is still 0.
            if (entities[index][2] == 0 && (entities[index][9] & 32) != facing) {
               setSequence(index, 13);
            }
         }
         break;
      case 3:
         if (index == playerIndex) {
            // Bit 1048576 means "moved this frame". It is cleared first and set again only while a
            // direction key is held.
            entities[index][9] &= -1048577;
            if ((keys & 16388) != 0) {
               entities[index][9] |= 1048576;
               entities[index][5] -= 768;
               // Once the new y leaves tiles with bit 16, the entity is settled onto the row and
               // the state goes back to 0.
               if ((tileHeightAt(entities[index][4], entities[index][5]) & 16) == 0) {
                  settleUnitY(index);
                  setState(index, 0, 0);
               }
            }

            if ((keys & 1048584) != 0) {
               entities[index][9] |= 1048576;
               entities[index][5] += 768;
               if ((tileHeightAt(entities[index][4], entities[index][5]) & 16) == 0) {
                  settleUnitY(index);
                  setState(index, 0, 0);
               }
            }
         }

         if ((entities[index][9] & 1048576) == 0) {
            entities[index][28] = 1;
         }
         break;
      case 4:
         if (index == playerIndex) {
            int carried = entities[index][16];
            tryMove(index, keys, true);
            if ((flagBits & 128) == 0) {
               lastCheck = 10;
               if ((GameEngine.keysChanged & 131600) != 0) {
                  setState(index, 5, 7);
                  setSequence(carried, 7);
                  markBlockFlags(index, 32);
               }
            }

            if ((GameEngine.keysChanged & 1048584) != 0) {
               detachTarget(index);
               // Set directly rather than through setState, so no sequence is started for state
               // 17.
               entities[index][2] = 17;
            }
         }
         break;
      case 5:
         if (index == playerIndex) {
            int carried = entities[index][16];
            if ((GameEngine.keysChanged & 16777216) != 0) {
               int oldFlags = entities[index][9];
               if ((keys & 65537) != 0) {
                  entities[index][9] |= 32;
               }

               if ((keys & 262146) != 0) {
                  entities[index][9] &= -33;
               }

               if (oldFlags != entities[index][9] && (flagBits & 512) != 0) {
                  markBlockFlags(index, 128);
               }
            }

            int facing = entities[index][9] & 32;
            tryMove(index, keys, true);
            // Puts back the facing from before tryMove, so moving while in state 5 never turns the
            // entity.
            entities[index][9] = entities[index][9] & -33 | facing;
            if ((flagBits & 256) == 0) {
               attackTimer = 11;
               if ((GameEngine.keysChanged & 1024) != 0) {
                  setState(index, 4, 10);
                  setSequence(carried, 10);
                  GameEngine.keysChanged &= -1025;
               }
            }

            if ((flagBits & 512) == 0) {
               if ((keys & 1064972) != 0) {
                  markBlockFlags(index, 128);
                  // Per-frame change of slot 6 is jumpCharge >> 4. That is 1 for the first 8
                  // frames held (16..30), then 2 from 32, and so on. Releasing the keys resets it.
                  if (jumpCharge == 0) {
                     jumpCharge = 16;
                  } else {
                     jumpCharge += 2;
                  }
               } else {
                  jumpCharge = 0;
               }

               if ((keys & 16388) != 0) {
                  entities[index][6] -= jumpCharge >> 4;
               }

               if ((keys & 1048584) != 0) {
                  entities[index][6] += jumpCharge >> 4;
               }

               entities[index][6] = clamp(entities[index][6], 0, 96);
            }

            if ((flagBits & 64) == 0) {
               lastCheck = 12;
               if ((GameEngine.keysChanged & 131600) != 0) {
                  pushRollback();
                  hitCooldown = 50;
                  // Picks frame 171 or 172. The & 255 wraps randomIndex over the 256-entry table.
                  setSpriteFrame(index, 171 + (randomTable[randomIndex++ & 255] & 1));
                  entities[index][10] = 0;
                  entities[index][16] = -1;
                  entities[index][17] = 0;
                  // Both sides of the carry link are cleared before the carried entity gets its
                  // own state and owner (slot 14).
                  entities[carried][16] = -1;
                  setState(index, 0, 6);
                  setState(carried, 6, 11);
                  setVelocityFromAngle(index, carried, -1);
                  entities[carried][14] = index;
                  entities[carried][20] = entities[index][20];
                  entities[carried][9] |= 8388608;
                  markBlockFlags(carried, 16384);
                  if ((entities[carried][9] & 512) != 0) {
                     markBlockFlags(index, 4096);
                  }
               }
            }
         }
         break;
      case 6:
         if (updatePhysics(index, false)) {
            setState(index, 0, 0);
         } else if (index == playerIndex) {
            tryMove(index, keys, false);
         }
         break;
      case 16:
         entities[index][2] = 2;
         break;
      case 17:
         if ((keys & 1048584) == 0) {
            entities[index][2] = 0;
         }
         break;
      case 18:
         playerIndex = index;
         playerFacing = 0;
         setState(index, 0, 4);
         break;
      case 30:
         if ((entities[index][29] & 16) != 0) {
            entities[index][18] = 0;
            entities[index][19] = -2048;
            entities[index][2] = 31;
            if (index == playerIndex && (eventFlags & 524288) != 0) {
               findNextTarget();
            }
         }
         break;
      case 31:
         // Falls with gravity of 256 per frame. It is flagged with bit 1 once it is more than 1.5
         // screen heights below baseRow, measured in pixels.
         entities[index][5] += entities[index][19];
         entities[index][19] += 256;
         if ((entities[index][5] >> 8) - baseRow > screenHeight * 3 / 2) {
            entities[index][9] |= 1;
            if (index == playerIndex) {
               findNextTarget();
            }
         }
         break;
      default:
         break;
      }

      entities[index][10]++;
      entities[index][20] = findZone(index);
      countSpriteAt(index);
      if (entities[index][2] == 4 || entities[index][2] == 5) {
         int carried = entities[index][16];
         if ((entities[carried][9] & 512) != 0 && entities[carried][0] != 14) {
            // Called a second time when the carried entity has bit 512 and is not type 14.
            countSpriteAt(index);
         }
      }

      enterZone(index);
      if (index == playerIndex) {
         int state = entities[index][2];
         if (state == 2) {
            setState(index, 0, 4);
         }

         if (state == 0 || state == 4 || state == 6) {
            playerFacing = (entities[index][9] & 32) != 0 ? -1 : 1;
         }
      } else {
         if (entities[index][2] == 0) {
            setState(index, 2, 3);
         }

         if (entities[index][2] == 15) {
            setSequence(index, 3);
         }
      }

      if ((entities[index][9] & 1048576) != 0) {
         switch(entities[index][22]) {
         case 1:
            setStateAnim(index, 12);
            break;
         case 9:
            setStateAnim(index, 9);
            return;
         case 22:
            setStateAnim(index, 22);
         }
      } else {
         switch(entities[index][22]) {
         case 10:
            setStateAnim(index, 8);
            break;
         case 13:
            setStateAnim(index, 0);
            break;
         case 23:
            setStateAnim(index, 21);
         }
      }

   }

   private static void setFlipped(int index, boolean flipped) {
      int[] entity = entities[index];
      // Bit 4 inverts the requested flip. The sound plays only when bit 65536 actually changes.
      if ((entity[9] & 4) != 0) {
         flipped = !flipped;
      }

      int oldFlags = entity[9];
      int newFlags = flipped ? oldFlags | 65536 : oldFlags & -65537;
      if (oldFlags != newFlags) {
         entity[9] = newFlags;
         GameEngine.loadSound(24);
      }

   }

   private static void setState(int index, int state, int sequence) {
      entities[index][2] = state;
      // Falling states record the start y in slot 11 and reset the frame counter in slot 10.
      // updatePhysics measures the fall distance from slot 11.
      if (state == 6 || state == 7) {
         entities[index][11] = entities[index][5];
         entities[index][10] = 0;
      }

      if (state == 30) {
         entities[index][9] |= 1024;
         if (entities[index][0] == 10 || entities[index][0] == 13) {
            detachTarget(index);
            // detachTarget may change the state, so 30 is written again after it.
            entities[index][2] = state;
         }
      }

      // Unlike setSequence, the sequence only starts here when bit 256 is set.
      if ((entities[index][9] & 256) != 0) {
         startScript(index, GameScreen.metaTable[entities[index][0]][5] + sequence);
      }

   }

   private static void setStateAnim(int index, int sequence) {
      setSequence(index, sequence);
      if (entities[index][2] == 4) {
         int carried = entities[index][16];
         switch(sequence) {
         case 8:
            setSequence(carried, 8);
            break;
         case 9:
            setSequence(carried, 9);
            break;
         case 21:
            setSequence(carried, 4);
            break;
         case 22:
            setSequence(carried, 5);
         }
      }

   }

   private static void setSequence(int index, int sequence) {
      startScript(index, GameScreen.metaTable[entities[index][0]][5] + sequence);
   }

   /**
    * Inverse of setSequence: the sequence number relative to the type's base in metaTable column
    * 5.
    */
   private static int getOffset(int index) {
      return entities[index][22] - GameScreen.metaTable[entities[index][0]][5];
   }

   /**
    * Left wins over right when both are held. Speed grows by 128 per frame up to 1024 either way.
    * With no key, or with flagBits bit 2 set, it decays by 256 per frame to 0. Returns
    * moveHorizontal's edge result, or false when the entity is not moving.
    */
   private static boolean tryMove(int index, int keys, boolean checkEdge) {
      entities[index][9] &= -1048577;
      if ((flagBits & 2) == 0) {
         if ((keys & 65537) != 0) {
            // 1048608 is 1048576 | 32: "moved" plus facing left.
            entities[index][9] |= 1048608;
            entities[index][18] = clamp(entities[index][18] - 128, -1024, 0);
            return moveHorizontal(index, checkEdge, entities[index][18]);
         }

         if ((keys & 262146) != 0) {
            entities[index][9] |= 1048576;
            entities[index][9] &= -33;
            entities[index][18] = clamp(entities[index][18] + 128, 0, 1024);
            return moveHorizontal(index, checkEdge, entities[index][18]);
         }
      }

      if (entities[index][18] != 0) {
         if (entities[index][18] > 0) {
            entities[index][18] = clamp(entities[index][18] - 256, 0, 1024);
         } else {
            entities[index][18] = clamp(entities[index][18] + 256, -1024, 0);
         }

         return moveHorizontal(index, checkEdge, entities[index][18]);
      } else {
         return false;
      }
   }

   /**
    * Returns true only when checkEdge is set and the tile under the leading side is open. In that
    * case x is pulled back to the edge of its previous tile. Hitting a solid tile or the map
    * bounds also pulls x back, and sets bit 32768.
    */
   private static boolean moveHorizontal(int index, boolean checkEdge, int dx) {
      if ((entities[index][29] & 4) != 0) {
         return false;
      } else {
         entities[index][4] += dx;
         // Collision is probed 1024 units, a quarter tile, either side of the centre.
         int left = entities[index][4] - 1024;
         int right = entities[index][4] + 1024;
         if (left >= 0 && right < mapWidth2) {
            short leftTile = tileHeightAt(left, entities[index][5]);
            short rightTile = tileHeightAt(right, entities[index][5]);
            int solidMask = 1;
            if (entities[index][0] == 14) {
               // Type 14 also treats tile bit 64 as solid.
               solidMask = 65;
            }

            if (((leftTile | rightTile) & solidMask) == 0) {
               // Report walking off an edge when the tile below the leading side is open
               if (checkEdge) {
                  if (dx < 0) {
                     if ((tileHeightAt(left, entities[index][5] + 256) & solidMask) == 0) {
                        adjustX(index, dx, 1024);
                        return true;
                     }
                  } else if ((tileHeightAt(right, entities[index][5] + 256) & solidMask) == 0) {
                     adjustX(index, dx, 1024);
                     return true;
                  }
               }

               return false;
            } else {
               adjustX(index, dx, 1024);
               entities[index][9] |= 32768;
               return false;
            }
         } else {
            adjustX(index, dx, 1024);
            entities[index][9] |= 32768;
            return false;
         }
      }
   }

   /**
    * Clamps x back inside the tile it came from, keeping margin units from the side it was moving
    * toward. With previous x 13000 and margin 1024: moving right gives 16383 - 1024 = 15359,
    * moving left gives 12288 + 1024 = 13312.
    */
   private static void adjustX(int index, int dx, int margin) {
      int previousX = entities[index][4] - dx;
      int snappedX;
      if (dx > 0) {
         snappedX = (previousX & -4096 | 4095) - margin;
      } else {
         snappedX = (previousX & -4096) + margin;
      }

      entities[index][4] = snappedX;
   }

   private static boolean updatePhysics(int index, boolean bounce) {
      int x = entities[index][4];
      int oldY = entities[index][5];
      boolean breaksTiles = (entities[index][9] & 128) != 0 && entities[index][2] != 7;
      int typeFlags = entities[index][9];
      if (entities[index][0] == 1) {
         // Type 1 uses the flags of the type it holds (slot 17) from metaTable column 6.
         typeFlags = GameScreen.metaTable[entities[index][17]][6];
      }

      entities[index][5] += entities[index][19];
      // Gravity is 128 per frame, with the fall speed capped at 3840.
      entities[index][19] += 128;
      if (entities[index][19] > 3840) {
         entities[index][19] = 3840;
      }

      int rawY = entities[index][5];
      // Slot 11 follows the highest point reached, so fall distance counts from the apex and not
      // from the take-off.
      if (entities[index][5] < entities[index][11]) {
         entities[index][11] = entities[index][5];
      }

      if (entities[index][5] < 0) {
         entities[index][5] = 0;
      } else if (entities[index][5] >= worldHeight) {
         if (entities[index][0] == 10) {
            entities[index][19] = 0;
            setState(index, 30, 15);
            return false;
         }

         if ((typeFlags & 512) != 0) {
            entities[index][19] = 0;
            if (entities[index][0] != 1) {
               setState(index, 30, 15);
               int owner = entities[index][14];
               if (owner != -1) {
                  releaseEntity(owner);
               }
            }

            actionState = 8;
            return false;
         }

         if (entities[index][0] != 1) {
            entities[index][9] |= 1;
         }

         actionState = 8;
         return false;
      }

      int y = entities[index][5];
      short tile;
      if (((tile = tileHeightAt(x, entities[index][5])) & 1) != 0
            && !(entities[index][0] == 1 && (tile & 64) != 0 && entities[index][17] != 14)) {
         if (breaksTiles && checkLanding(x, y)) {
            if (entities[index][0] == 19) {
               startBomb(index);
               return true;
            }

            if (entities[index][0] == 1 && entities[index][17] == 19) {
               actionState = 5;
               return true;
            }

            return false;
         }

         // Slow contact (speed under 128) restores the previous y instead of settling onto the
         // tile.
         if (entities[index][19] < 128) {
            entities[index][5] = oldY;
            entities[index][19] = 0;
            if (entities[index][0] == 18) {
               return true;
            }

            if (entities[index][0] == 19) {
               startBomb(index);
               return true;
            }

            int heldType;
            if (entities[index][0] == 1 && ((heldType = entities[index][17]) == 18 || heldType == 19)) {
               actionState = 5;
               return true;
            }

            return false;
         }

         if (breaksTiles && checkLanding(x, y)) {
            if (entities[index][0] == 19) {
               startBomb(index);
               return true;
            }

            if (entities[index][0] == 1 && entities[index][17] == 19) {
               actionState = 5;
               return true;
            }

            return false;
         }

         settle: {
            if (entities[index][0] == 1 && entities[index][17] != 14) {
               int[] entity = entities[index];
               // Scans down one pixel row at a time to the first solid tile. It then climbs back
               // up while the tile is solid without bit 64, stopping above y 0. If nothing solid
               // is found before worldHeight, it backs up one row.
               do {
                  if ((tileHeightAt(entity[4], entity[5]) & 1) != 0) {
                     // Climb back up out of the solid tiles
                     boolean done = false;
                     while (!done) {
                        short below;
                        if (((below = tileHeightAt(entity[4], entity[5])) & 1) != 0 && (below & 64) == 0) {
                           entity[5] -= 256;
                           if (entity[5] >= 0) {
                              continue;
                           }
                        }

                        done = true;
                     }

                     break settle;
                  }

                  entity[5] += 256;
               } while (entity[5] < worldHeight);

               entity[5] -= 256;
            } else {
               settleUnitY(index);
            }
         }

         if ((tile & 1280) != 0) {
            if ((tile & 256) != 0) {
               // A bit-256 tile only bounces when landing at 1280 or faster. A bit-1024 tile
               // always bounces.
               bounce = entities[index][19] >= 1280;
            }

            if ((tile & 1024) != 0) {
               bounce = true;
            }

            byte kind;
            if (entities[index][0] != 1 && entities[index][0] != 2 && ((kind = tileKindAt(x, rawY)) & 128) != 0) {
               setSequence(kind & 127, 1);
               SpriteEffects.spawnBurst(x, y, x >> 12, y >> 12, 2, 2, 8, 0, 3, 0);
            }
         }

         int fallDistance = entities[index][5] - entities[index][11];
         // 20224 units is 79 pixel rows. Type 14, or anything holding type 14, gets a sideways
         // push of 512 after a fall that long.
         if ((entities[index][0] == 14 || entities[index][17] == 14) && fallDistance >= 20224) {
            if ((entities[index][9] & 32) != 0) {
               entities[index][18] = -512;
            } else {
               entities[index][18] = 512;
            }
         }

         if (bounce) {
            entities[index][9] |= 33554432;
            if ((typeFlags & 512) != 0) {
               if (fallDistance > 20224 && (tile & 1280) == 0 && entities[index][0] != 14 && entities[index][17] != 14) {
                  entities[index][19] = 0;
                  if (entities[index][0] != 1) {
                     setState(index, 30, 15);
                     int owner = entities[index][14];
                     if (owner != -1) {
                        releaseEntity(owner);
                     }
                  }

                  actionState = 8;
                  return true;
               }

               entities[index][11] = entities[index][5];
            }

            if ((tile & 1024) != 0 && entities[index][2] != 7) {
               // Reflects the speed with a 256 loss. For example, landing at 2048 leaves at -1792.
               entities[index][19] = 256 - entities[index][19];
               if (entities[index][0] != 1) {
                  GameEngine.loadSound(23);
               }
            } else if ((tile & 256) != 0 && entities[index][2] != 7) {
               entities[index][19] = -768;
            } else {
               if (entities[index][0] != 1 && entities[index][0] != 2) {
                  SpriteEffects.spawnEffectOffset(10, entities[index][4], entities[index][5], entities[index][18], -entities[index][19]);
               }

               if (entities[index][0] == 21 && entities[index][2] == 6 || entities[index][0] == 1 && entities[index][17] == 21) {
                  // Half-speed rebound, but always at least 1024 upward. For example, 1000 gives
                  // -500, which becomes -1024.
                  int rebound = -(entities[index][19] >> 1);
                  if (rebound > -1024) {
                     rebound = -1024;
                  }

                  entities[index][19] = rebound;
                  return false;
               }

               if (entities[index][0] != 14 && entities[index][17] != 14 || fallDistance < 20224) {
                  entities[index][19] = -(entities[index][19] >> 2);
               } else {
                  entities[index][19] = -(entities[index][19] / 2);
               }
            }

            // Rebounds weaker than 256 come to rest and count as a landing (actionState 1).
            if (entities[index][19] > -256) {
               entities[index][19] = 0;
               actionState = 1;
               if (entities[index][0] == 19 && entities[index][2] != 7 && (tile & 1280) == 0) {
                  startBomb(index);
               }

               return true;
            }

            if ((tile & 1280) == 0) {
               if (entities[index][0] == 19 && entities[index][2] != 7) {
                  startBomb(index);
                  return true;
               }

               if (entities[index][0] == 1 && entities[index][17] == 19) {
                  actionState = 6;
                  return true;
               }
            }

            return false;
         }

         entities[index][19] = -(entities[index][19] - 128 >> 2);
         if (entities[index][19] < 256) {
            entities[index][19] = 0;
            actionState = 1;
            return true;
         }
      }

      return false;
   }

   private static boolean isClearPath(int from, int to) {
      // Fails for targets in state 30. Sight works only along a single tile row.
      if (entities[to][2] == 30) {
         return false;
      }

      int row = entities[from][5] >> 12;
      if (row != entities[to][5] >> 12) {
         return false;
      }

      int fromColumn = entities[from][4] >> 12;
      int toColumn = entities[to][4] >> 12;
      int startColumn;
      int endColumn;
      if (entities[from][0] == 15) {
         // This type only sees in the direction it faces
         if ((entities[from][9] & 32) != 0) {
            startColumn = toColumn;
            endColumn = fromColumn;
         } else {
            startColumn = fromColumn;
            endColumn = toColumn;
         }

         if (startColumn > endColumn) {
            return false;
         }
      } else if (fromColumn < toColumn) {
         startColumn = fromColumn;
         endColumn = toColumn;
      } else {
         startColumn = toColumn;
         endColumn = fromColumn;
      }

      if (startColumn < 0) {
         startColumn = 0;
      }

      if (endColumn > mapWidth) {
         endColumn = mapWidth - 1;
      }

      for (int column = startColumn; column <= endColumn; column++) {
         if ((tileFlags[column][row] & 1) != 0) {
            return false;
         }
      }

      return true;
   }

   private static void startBomb(int index) {
      // Does nothing until animPhase reaches 4. Bit 65536 makes the fuse start only once.
      if (animPhase < 4) {
         return;
      }

      int[] entity = entities[index];
      if ((entity[9] & 65536) == 0) {
         GameEngine.logPairLong("Start Bomb: ", index);
         entity[9] |= 65536;
         int fuse = 1;
         // A positive slot 30 overrides the per-type fuse: 200 for type 17, 60 for type 18, 1
         // otherwise.
         if (entity[30] > 0) {
            fuse = entity[30];
         } else {
            switch(entity[0]) {
            case 17:
               fuse = 200;
               break;
            case 18:
               fuse = 60;
               break;
            default:
               break;
            }
         }

         entity[6] = fuse;
         entity[8] = 0;
      }
   }

   private static void setCursor(int x, int y, boolean snap) {
      playerX = x;
      playerY = y;
   }

   private static void setCursorToEntity(int index) {
      setCursor(entities[index][4], entities[index][5], true);
   }
}
