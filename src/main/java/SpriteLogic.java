/*
 * Maintains the game's sprite lists and runs the per-kind sprite behaviour. Each frame,
 * updateVisibleSprites rebuilds Sprite.all from Sprite.listB, then updates it together with the
 * overflow list Sprite.listC. renderSprites then gathers the drawable sprites into Sprite.slots,
 * depth-sorts them and paints them. Kind-specific update routines link sprites together by calling
 * activate, stop or damage helpers on listB indices read from their params arrays. Further parts
 * run a small A* search on a cell grid and follow the resulting path, edit tile flags over
 * rectangles, and handle int-array records (node meters, progress bars, move states) through
 * static functions. All state lives in static fields of Sprite, World and GameCanvas, so
 * resetSpriteArrays must run before the frame routines and initPathGrid before any path search;
 * positions are fixed point with 8 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteLogic {
   /**
    * Direction codes run clockwise from 0 (up): 2 is right, 4 down, 6 left, and odd codes are
    * diagonals. A diagonal scales dist by 7/10, close to 1/sqrt2; for example dir 1 with dist 100
    * gives x + 70. Codes 0, 4 and any unknown value leave x unchanged.
    */
   static int offsetX(int x, int dir, int dist) {
      if(dir == 1 || dir == 3) {
         x += dist * 7 / 10;
      } else if(dir == 2) {
         x += dist;
      } else if(dir == 7 || dir == 5) {
         x -= dist * 7 / 10;
      } else if(dir == 6) {
         x -= dist;
      }

      return x;
   }

   /**
    * Uses the same direction codes as offsetX, with up as negative y; dir 1 with dist 100 gives y
    * - 70, so the two calls together move about 99 along the diagonal. Codes 2, 6 and unknown
    * values leave y unchanged.
    */
   static int offsetY(int y, int dir, int dist) {
      if(dir == 7 || dir == 1) {
         y -= dist * 7 / 10;
      } else if(dir == 0) {
         y -= dist;
      } else if(dir == 3 || dir == 5) {
         y += dist * 7 / 10;
      } else if(dir == 4) {
         y += dist;
      }

      return y;
   }

   // Offsets value by dist scaled with a sine factor (per mille) for one of 32 angle steps.
   static int offsetByAngle(int value, int angle, int dist) {
      // Angles 0 to 15 add the offset and 16 to 31 subtract it, so the second half of the circle
      // mirrors the first.
      int sign = angle < 16?1:-1;
      // Angles k, 16-k, 16+k and 32-k share one factor; for example angles 4, 12, 20 and 28 all
      // use 707, so dist 1000 moves value by +707 at 4 and 12 and by -707 at 20 and 28. Angles 0
      // and 16 match no case and leave value unchanged. The product is truncated before the sign
      // is applied, so the two halves stay exactly symmetric.
      if(angle != 1 && angle != 15 && angle != 31 && angle != 17) {
         if(angle != 2 && angle != 14 && angle != 30 && angle != 18) {
            if(angle != 3 && angle != 13 && angle != 29 && angle != 19) {
               if(angle != 4 && angle != 12 && angle != 28 && angle != 20) {
                  if(angle != 5 && angle != 11 && angle != 27 && angle != 21) {
                     if(angle != 6 && angle != 10 && angle != 26 && angle != 22) {
                        if(angle != 7 && angle != 9 && angle != 25 && angle != 23) {
                           if(angle == 8 || angle == 24) {
                              value += dist * 1000 / 1000 * sign;
                           }
                        } else {
                           value += dist * 981 / 1000 * sign;
                        }
                     } else {
                        value += dist * 923 / 1000 * sign;
                     }
                  } else {
                     value += dist * 831 / 1000 * sign;
                  }
               } else {
                  value += dist * 707 / 1000 * sign;
               }
            } else {
               value += dist * 556 / 1000 * sign;
            }
         } else {
            value += dist * 383 / 1000 * sign;
         }
      } else {
         value += dist * 195 / 1000 * sign;
      }

      return value;
   }

   /**
    * The sizes here are tied to other code: 80 matches the cap in updateVisibleSprites, and 15
    * matches the ring of effect sprites shifted in updateKind24. The slots array, sized by
    * Sprite.idLimit, must hold everything renderSprites gathers in one frame. It ends by filling
    * the pickup references from the current hero and boss.
    */
   static void resetSpriteArrays() {
      Sprite.all = new Sprite[80];
      Sprite.tmpList = new Sprite[15];
      Sprite.slots = new Sprite[Sprite.idLimit];
      Sprite.count = 0;
      Sprite.selected = null;
      Sprite.selectedTime = 0;
      assignTargetRefs();
   }

   /**
    * Drops every reference so the sprites can be collected. The frame routines read Sprite.all,
    * Sprite.slots and Sprite.listB without null checks, so these arrays must be allocated again
    * before updateVisibleSprites or renderSprites runs.
    */
   static void releaseSpriteArrays() {
      World.hero = null;
      Sprite.player = null;
      Sprite.all = null;
      Sprite.tmpList = null;
      Sprite.slots = null;
      Sprite.listC = null;
      Sprite.listB = null;
      Sprite.player = null;
      Sprite.pickups[0] = null;
      Sprite.pickups[1] = null;
      Sprite.pickups[2] = null;
      Sprite.gridCells = null;
      Sprite.selected = null;
      Sprite.paused = false;
      Sprite.lastOwner = null;
   }

   /**
    * Slot 0 is always cleared, and slot 1 always holds the hero. Slot 2 holds the boss only while
    * it exists and is active. Because updateVisibleSprites calls this every frame, a boss that
    * goes inactive leaves slot 2 within one frame.
    */
   private static void assignTargetRefs() {
      Sprite.pickups[0] = null;
      Sprite.pickups[1] = World.hero;
      if(World.boss != null && World.boss.active) {
         Sprite.pickups[2] = World.boss;
      } else {
         Sprite.pickups[2] = null;
      }

   }

   /**
    * Sprite.mapOriginX is reused here as the fill count of Sprite.slots. Sprites come from three
    * sources: running-task sprites that overlap the view, the visible list minus hidden or
    * inactive entries, and every active extra sprite. Entries from the first and third sources get
    * flag 8 so they take the full paint path below.
    */
   public static void renderSprites(Graphics graphics, int viewX, int viewY) {
      Sprite.mapOriginX = 0;
      int i;
      if(GameCanvas.taskRunning) {
         // Walks all 150 task-sprite entries from the highest index down; empty entries are
         // skipped.
         for(i = 149; i >= 0; --i) {
            if(GameCanvas.taskSprites[i] != null && spriteOverlaps(GameCanvas.taskSprites[i], GameCanvas.fixedBounds)) {
               GameCanvas.taskSprites[i].flags |= 8;
               Sprite.slots[Sprite.mapOriginX++] = GameCanvas.taskSprites[i];
            }
         }
      }

      for(i = 0; i < Sprite.count; ++i) {
         // Flag 8388608 is the bit that hideSprite sets and showSprite clears; hidden sprites
         // still update but are never drawn.
         if(Sprite.all[i] != null && (Sprite.all[i].flags & 8388608) == 0 && Sprite.all[i].active) {
            Sprite.slots[Sprite.mapOriginX++] = Sprite.all[i];
         }
      }

      if(Sprite.listC != null) {
         for(i = 0; i < Sprite.listC.length; ++i) {
            if(Sprite.listC[i] != null && Sprite.listC[i].active) {
               Sprite.listC[i].flags |= 8;
               Sprite.slots[Sprite.mapOriginX++] = Sprite.listC[i];
            }
         }
      }

      // With no gathered sprites, high is -1 and the sort only writes the null pivot back into
      // slot 0, so an empty frame is harmless. Targets are drawn after sorting and before any
      // sprite, so sprites paint over them.
      sortByDepth(Sprite.slots, 0, Sprite.mapOriginX - 1);
      Sprite.drawTargets(graphics, viewX, viewY);

      for(i = 0; i < Sprite.mapOriginX; ++i) {
         // A sprite without flag 8 that lies outside the fixed view is not painted, unless its
         // typeParam is 107. It only gets an off-screen pointer (when blocked and alive) and an
         // animation step, so its animation keeps time with on-screen sprites.
         if((Sprite.slots[i].flags & 8) == 0 && !spriteOverlaps(Sprite.slots[i], GameCanvas.fixedBounds) && Sprite.slots[i].typeParam != 107) {
            if(Sprite.slots[i].isBlocked() && Sprite.slots[i].health > 0) {
               int style = 1;
               // typeParam 9 selects style 0 for the pointer or icon; every other kind uses style
               // 1. The same choice is repeated in the painted branch.
               if(Sprite.slots[i].typeParam == 9) {
                  style = 0;
               }

               // The camera offsets (x minus 0, y minus 12) are the same ones drawLine and
               // drawTrajectory use to convert world positions to screen positions.
               Sprite.slots[i].drawPointer(GameCanvas.gc, GameCanvas.cameraX - 0, GameCanvas.cameraY - 12, style);
            }

            Sprite.slots[i].advanceFrame();
         } else {
            Sprite.slots[i].paint(graphics, viewX, viewY);
            if(Sprite.slots[i].isBlocked() && Sprite.slots[i].health > 0) {
               int style = 1;
               if(Sprite.slots[i].typeParam == 9) {
                  style = 0;
               }

               Sprite.slots[i].drawStatusIcon(GameCanvas.gc, GameCanvas.cameraX - 0, GameCanvas.cameraY - 12, style);
            }
         }

         // Each slot is cleared after use, so Sprite.slots holds no sprite references between
         // frames.
         Sprite.slots[i] = null;
      }

   }

   /**
    * In-place quicksort over list[low..high], using the first element as pivot. Sprites are
    * ordered ascending by colorKey, then state, then pos[1], so a lower layer paints first and,
    * within a layer, a sprite lower on screen paints over one above it. For example (colorKey,
    * state, y) entries A(1,0,50), B(0,0,90) and C(1,0,20) come out as B, C, A. Every entry in the
    * range must be non-null.
    */
   private static void sortByDepth(Sprite[] list, int low, int high) {
      Sprite pivot = list[low];
      int left = low;
      int right = high;

      while(left < right) {
         // Moves right leftward past entries that sort strictly after the pivot; an entry equal to
         // the pivot stops the scan and is moved to the left side.
         while(list[right].colorKey > pivot.colorKey || list[right].colorKey == pivot.colorKey && (list[right].state > pivot.state || list[right].state == pivot.state && list[right].pos[1] > pivot.pos[1]) && left < right) {
            --right;
         }

         list[left] = list[right];

         // Moves left rightward past entries that sort at or before the pivot, stopping when it
         // meets right.
         while(list[left].colorKey <= pivot.colorKey && (list[left].colorKey != pivot.colorKey || list[left].state <= pivot.state && (list[left].state != pivot.state || list[left].pos[1] <= pivot.pos[1]))) {
            if(left >= right) {
               break;
            }

            ++left;
         }

         list[right] = list[left];
      }

      // The pivot lands in its final position. Only sub-ranges of two or more entries recurse, so
      // single elements end the recursion.
      list[left] = pivot;
      if(left - 1 > low) {
         sortByDepth(list, low, left - 1);
      }

      if(high > left + 1) {
         sortByDepth(list, left + 1, high);
      }

   }

   /**
    * Refreshes the pickup references, rebuilds the visible list when it is due, updates the extra
    * and visible sprites unless keyDirty is set, and finally rolls the hit counters. The counters
    * roll even on frames where no sprite updates.
    */
   public static void updateVisibleSprites() {
      assignTargetRefs();
      // The visible list is rebuilt only on frames where playFrames bit 0 is clear; otherwise the
      // previous frame's list is updated again.
      if((GameCanvas.playFrames & 1) == 0) {
         Sprite.count = 0;
         int[] viewRect = GameCanvas.fixedBounds;
         int[] wideRect = GameCanvas.wideBounds;

         // Persistent sprites are always listed. Other sprites first lose flag 8. With flag 4 set
         // they are tested against the tight view and get flag 8 back when they overlap it;
         // otherwise they are tested against the wider area, which lets them update slightly
         // before they come on screen.
         for(int i = 0; i < Sprite.listB.length; ++i) {
            Sprite sprite;
            if((sprite = Sprite.listB[i]) != null) {
               if(sprite.active) {
                  boolean visible = false;
                  if(!sprite.persistent) {
                     sprite.flags &= -9;
                     if((sprite.flags & 4) != 0) {
                        if(visible = spriteOverlaps(sprite, viewRect)) {
                           sprite.flags |= 8;
                        }
                     } else {
                        visible = spriteOverlaps(sprite, wideRect);
                     }
                  }

                  if(sprite.persistent || visible) {
                     Sprite.all[Sprite.count] = sprite;
                     ++Sprite.count;
                     // Sprite.all holds 80 entries. Once it is full, the rest of listB is not
                     // scanned this frame, including the removal of dead entries.
                     if(Sprite.count >= 80) {
                        break;
                     }
                  }
               } else if(sprite.health == 0) {
                  Sprite.listB[i] = null;
               }
            }
         }
      }

      Sprite extra;
      int i;
      // While keyDirty is set no sprite updates, but the visible list above is still rebuilt.
      if(!GameCanvas.keyDirty) {
         if(Sprite.listC != null) {
            for(i = 0; i < Sprite.listC.length; ++i) {
               if((extra = Sprite.listC[i]) != null) {
                  if(extra.active) {
                     extra.update();
                  } else {
                     // Clearing inactive extra sprites here is what frees slots for
                     // addExtraSprite; extra sprites update before the visible list.
                     Sprite.listC[i] = null;
                  }
               }
            }
         }

         for(i = 0; i < Sprite.count; ++i) {
            Sprite.all[i].update();
         }
      }

      advanceFrameCounter();
   }

   /**
    * The 30-slot list is created on first use, and the sprite goes into the lowest free slot. When
    * all 30 slots are full, the sprite is not stored and so is never updated or drawn from this
    * list.
    */
   public static void addExtraSprite(Sprite sprite) {
      if(Sprite.listC == null) {
         Sprite.listC = new Sprite[30];
      }

      for(int i = 0; i < Sprite.listC.length; ++i) {
         if(Sprite.listC[i] == null) {
            Sprite.listC[i] = sprite;
            return;
         }
      }

   }

   /**
    * Entries 0 and 1 hold x and y shifted into fixed point. Entries 5 onward of source are copied
    * into entries 2 onward, so a source of length 9 fills state[2..5]. A source of 5 or fewer
    * entries leaves those four entries zero, and the copy relies on source holding at most 9
    * entries.
    */
   public static int[] createStateArray(int x, int y, int[] source) {
      int[] state;
      (state = new int[6])[0] = x << 8;
      state[1] = y << 8;
      if(source.length > 5) {
         for(int i = 0; i < source.length - 5; ++i) {
            state[i + 2] = source[i + 5];
         }
      }

      return state;
   }

   /**
    * A negative index is the "no sprite" value in params, so it reads as not alive; a missing
    * entry or zero health also reads as not alive.
    */
   private static boolean hasAliveSprite(int index) {
      if(index < 0) {
         return false;
      } else {
         return Sprite.listB[index] != null && Sprite.listB[index].health != 0;
      }
   }

   /**
    * Unlike hasAliveSprite, this checks the active flag, so a sprite that has been deactivated but
    * still has health counts as inactive.
    */
   private static boolean hasActiveSprite(int index) {
      if(index < 0) {
         return false;
      } else {
         return Sprite.listB[index] != null && Sprite.listB[index].active;
      }
   }

   /**
    * Setting active before initBehavior lets the behaviour setup see the sprite as active.
    * Negative or empty indices are ignored.
    */
   static void activateSprite(int index) {
      if(index >= 0 && Sprite.listB[index] != null) {
         Sprite.listB[index].active = true;
         Sprite.listB[index].initBehavior();
      }

   }

   /**
    * A persistent sprite stays in the visible list even when far off screen, so it keeps updating
    * everywhere.
    */
   static void activateSpriteFlagged(int index, boolean persistent) {
      if(index >= 0 && Sprite.listB[index] != null) {
         Sprite.listB[index].active = true;
         Sprite.listB[index].persistent = persistent;
         Sprite.listB[index].initBehavior();
      }

   }

   /**
    * Only clears the active flag; the sprite stays in listB and is removed later only if its
    * health is zero.
    */
   static void deactivateSprite(int index) {
      if(index >= 0 && Sprite.listB[index] != null) {
         Sprite.listB[index].active = false;
      }

   }

   private static void triggerSpriteAction(int index) {
      if(index >= 0 && Sprite.listB[index] != null) {
         Sprite.listB[index].stop();
      }

   }

   private static void applySpriteValue(int index, int amount) {
      if(index >= 0 && Sprite.listB[index] != null) {
         Sprite.listB[index].takeDamage(amount);
      }

   }

   static void showSprite(int index) {
      if(index >= 0 && Sprite.listB[index] != null) {
         // Clears the bit that renderSprites uses to skip drawing; updates are unaffected.
         Sprite.listB[index].flags = GameController.clearBits(Sprite.listB[index].flags, 8388608);
      }

   }

   static void hideSprite(int index) {
      if(index >= 0 && Sprite.listB[index] != null) {
         Sprite.listB[index].flags = GameController.orBits(Sprite.listB[index].flags, 8388608);
      }

   }

   /**
    * Negative indices mean "no template" and give null instead of indexing the bank.
    */
   static SpriteFont getTemplate(int index) {
      return index < 0?null:GameCanvas.spriteBank[index];
   }

   /**
    * The rectangle is in fixed point: shifting by 8 gives pixels and dividing by 16 gives tiles.
    * Any edge outside the map counts as blocked. Because integer division truncates toward zero,
    * pixels -15 to -1 map to tile 0 and are not treated as outside. For example left = -4096 gives
    * pixel -16, tile -1, and returns true.
    */
   public static boolean isBlocked(int left, int top, int right, int bottom) {
      left >>= 8;
      top >>= 8;
      right >>= 8;
      bottom >>= 8;
      left /= 16;
      top /= 16;
      right /= 16;
      bottom /= 16;
      if(left < 0 || right >= GameCanvas.mapWidth || top < 0 || bottom >= GameCanvas.mapHeight) {
         return true;
      } else {
         for(; top <= bottom; ++top) {
            for(int col = left; col <= right; ++col) {
               // A tile blocks when its layer-0 collision value has bit 8 set; the first such tile
               // found ends the scan.
               if((GameCanvas.collisionMap[GameController.tileIndex(0, col, top)] & 8) != 0) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Each edge is moved 8 pixels inward before the tile conversion, so only tiles whose centres
    * fall inside the area are affected. An area from pixel 0 to 40 gives tiles 0 to 2, whose
    * centres are 8, 24 and 40. The range is clamped to the map, and value 40 (bits 8 and 32) is
    * cleared on each tile.
    */
   public static void releaseArea(int[] area) {
      int left = (area[0] >> 8) + 8;
      int top = (area[1] >> 8) + 8;
      int right = (area[2] >> 8) - 8;
      int bottom = (area[3] >> 8) - 8;
      left /= 16;
      top /= 16;
      right /= 16;
      bottom /= 16;
      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      if(right >= GameCanvas.mapWidth) {
         right = GameCanvas.mapWidth - 1;
      }

      if(bottom >= GameCanvas.mapHeight) {
         bottom = GameCanvas.mapHeight - 1;
      }

      for(int col = left; col <= right; ++col) {
         for(int row = top; row <= bottom; ++row) {
            GameCanvas.clearTileFlag(col, row, 40);
         }
      }

   }

   /**
    * Picks tiles by the same centre rule and map clamp as releaseArea. When marked is true, bit 8
    * is set on each tile; otherwise updateTileFlags is called for each tile.
    */
   public static void setAreaMarked(boolean marked, int[] area) {
      int left = (area[0] >> 8) + 8;
      int top = (area[1] >> 8) + 8;
      int right = (area[2] >> 8) - 8;
      int bottom = (area[3] >> 8) - 8;
      left /= 16;
      top /= 16;
      right /= 16;
      bottom /= 16;
      if(left < 0) {
         left = 0;
      }

      if(top < 0) {
         top = 0;
      }

      if(right >= GameCanvas.mapWidth) {
         right = GameCanvas.mapWidth - 1;
      }

      if(bottom >= GameCanvas.mapHeight) {
         bottom = GameCanvas.mapHeight - 1;
      }

      for(int col = left; col <= right; ++col) {
         for(int row = top; row <= bottom; ++row) {
            if(marked) {
               GameController.setTileFlag(col, row, 8);
            } else {
               GameController.updateTileFlags(col, row);
            }
         }
      }

   }

   /**
    * A sprite with null bounds never overlaps, because rectsIntersect returns false for null.
    */
   static final boolean spriteOverlaps(Sprite sprite, int[] rect) {
      return rectsIntersect(sprite.bounds, rect);
   }

   // Cheap estimate of the distance between two points.
   protected static int approximateDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      if(dy >= dx) {
         return dy == 0?0:dy + (dx * dx * 110 / dy >> 8);
      } else {
         return dx == 0?0:dx + (dy * dy * 110 / dx >> 8);
      }
   }

   /**
    * Returns whether the segment touches the box; the box is copied into the shared Sprite.rect
    * scratch array, and the caller's array is not changed. The four nested tests first reject
    * segments whose two endpoints lie on the outside of the same edge.
    */
   public static boolean clipSegmentToRect(int[] box, int x1, int y1, int x2, int y2) {
      Sprite.rect[0] = box[0];
      Sprite.rect[1] = box[1];
      Sprite.rect[2] = box[2];
      Sprite.rect[3] = box[3];
      if(x1 >= Sprite.rect[0] || x2 >= Sprite.rect[0]) {
         if(x1 <= Sprite.rect[2] || x2 <= Sprite.rect[2]) {
            if(y1 >= Sprite.rect[1] || y2 >= Sprite.rect[1]) {
               if(y1 <= Sprite.rect[3] || y2 <= Sprite.rect[3]) {
                  // Moving the rectangle so the segment starts at the origin keeps the cross
                  // products below small and centred on the line.
                  Sprite.rect[0] -= x1;
                  Sprite.rect[1] -= y1;
                  Sprite.rect[2] -= x1;
                  Sprite.rect[3] -= y1;
                  int dx = x2 - x1;
                  int dy = y2 - y1;
                  // Side of the line on which each rectangle corner lies.
                  int side0 = dx * -Sprite.rect[1] + dy * Sprite.rect[0];
                  int side1 = dx * -Sprite.rect[3] + dy * Sprite.rect[0];
                  int side2 = dx * -Sprite.rect[1] + dy * Sprite.rect[2];
                  int side3 = dx * -Sprite.rect[3] + dy * Sprite.rect[2];
                  // The segment misses only when all four corners lie strictly on one side. A
                  // corner exactly on the line gives zero and counts as a hit. Example: box 0 to
                  // 10 and segment (-5,5) to (15,5) gives corner values +100 and -100, so it
                  // returns true.
                  return !(side0 < 0 && side1 < 0 && side2 < 0 && side3 < 0 || side0 > 0 && side1 > 0 && side2 > 0 && side3 > 0);
               } else {
                  return false;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Rectangles are [left, top, right, bottom] with inclusive edges, so rectangles that only share
    * an edge still intersect; a null rectangle never intersects.
    */
   static final boolean rectsIntersect(int[] first, int[] second) {
      return first != null && second != null?first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1]:false;
   }

   static boolean pointInRect(int x, int y, int[] rect) {
      return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
   }

   /**
    * Keeps one frame of hit history: the count gathered this frame becomes last frame's and
    * counting restarts at zero.
    */
   private static void advanceFrameCounter() {
      World.hitsLastFrame = World.hitsThisFrame;
      World.hitsThisFrame = 0;
   }

   /**
    * Creates the arcing shot run by updateKind23. Its path holds [0] progress, [1] and [2] start,
    * [3] and [4] target, and [5] fuse length. Directions 5 to 7 reuse the ANIM_DATA offsets of
    * directions 3 to 1 through 8 - dir. Phase 3 marks the flight, and it is set after the shot is
    * queued because addExtraSprite only stores the reference.
    */
   public static void spawnShot(int x, int y, int targetX, int targetY, int dir, Sprite owner) {
      Sprite shot;
      (shot = new Sprite(12, 1, x, y, 0, 23)).path = new int[6];
      shot.path[1] = x;
      shot.path[2] = y;
      shot.owner = owner;
      // An owner with typeParam 100 gets a fuse of 149 instead of 50; with steps of 10 per update
      // that means 15 updates on the ground instead of 5.
      if(owner.typeParam == 100) {
         shot.path[5] = 149;
      } else {
         shot.path[5] = 50;
      }

      if(dir < 5) {
         shot.path[1] += Sprite.ANIM_DATA[dir << 1] << 8;
         shot.path[2] += Sprite.ANIM_DATA[(dir << 1) + 1] << 8;
      } else {
         shot.path[1] += Sprite.ANIM_DATA[(byte)(8 - dir) << 1] << 8;
         shot.path[2] += Sprite.ANIM_DATA[((byte)(8 - dir) << 1) + 1] << 8;
      }

      // The shot starts at the launch offset, not at the owner's position, so the first
      // interpolated frame does not jump.
      shot.pos[0] = shot.path[1];
      shot.pos[1] = shot.path[2];
      shot.path[3] = targetX;
      shot.path[4] = targetY;
      addExtraSprite(shot);
      shot.phase = 3;
   }

   /**
    * Previews the shot's route as 16 short dashes, using the same launch offset as spawnShot. The
    * arc height is 6400 - (80 - step) squared: 0 at step 0, peaking at 6400 (25 pixels in fixed
    * point) at step 80 and falling to 1500 by the last dash at step 150. Subtracting it from y
    * bends the dots upward.
    */
   public static void drawTrajectory(Graphics graphics, int fromX, int fromY, int toX, int toY, int dir) {
      int startX;
      int startY;
      if(dir < 5) {
         startX = fromX + (Sprite.ANIM_DATA[dir << 1] << 8);
         startY = fromY + (Sprite.ANIM_DATA[(dir << 1) + 1] << 8);
      } else {
         byte mirrored = (byte)(8 - dir);
         startX = fromX + (Sprite.ANIM_DATA[mirrored << 1] << 8);
         startY = fromY + (Sprite.ANIM_DATA[(mirrored << 1) + 1] << 8);
      }

      for(int step = 0; step < 160; step += 10) {
         int x = startX + (toX - startX) * step / 160;
         int y = startY + (toY - startY) * step / 160;
         int arcY = y - (6400 - (80 - step) * (80 - step));
         graphics.setColor(65492);
         graphics.fillRect((x >> 8) - (GameCanvas.cameraX - 0), (arcY >> 8) - (GameCanvas.cameraY - 12), 2, 1);
      }

   }

   static void updateKind23(Sprite shot) {
      if(shot.phase == 3) {
         // Progress rises by 10 per update, so the flight takes 10 updates. Position is linear
         // between start and target, raised by 2500 - (50 - p) squared, which peaks at 2500 when p
         // is 50 and returns to 0 at p 100, so the shot lands exactly on the target. The equality
         // test works because progress only takes multiples of 10.
         shot.path[0] += 10;
         shot.pos[0] = shot.path[1] + (shot.path[3] - shot.path[1]) * shot.path[0] / 100;
         shot.pos[1] = shot.path[2] + (shot.path[4] - shot.path[2]) * shot.path[0] / 100;
         shot.pos[1] -= 2500 - (50 - shot.path[0]) * (50 - shot.path[0]);
         if(shot.path[0] == 100) {
            shot.phase = 0;
            shot.path[0] = 0;
            shot.setSequence(2);
         }
      } else {
         shot.path[0] += 10;
         // On the second ground update (progress 20), every listed sprite with typeParam 100
         // within 5120 of the shot is touched exactly once.
         if(shot.path[0] == 20) {
            for(int i = 0; i < Sprite.count; ++i) {
               Sprite target;
               if((target = Sprite.all[i]) != null && target.typeParam == 100 && target != null && target.health > 0 && Camera.isWithinRangeArrays(shot.pos, target.pos, 5120)) {
                  target.onTouch(shot);
               }
            }
         }

         // The shot explodes once progress reaches the fuse; with a fuse of 149 this happens at
         // 150.
         if(shot.path[0] >= shot.path[5]) {
            spawnEffect(shot.pos[0], shot.pos[1], 1);
            shot.active = false;
         }
      }

   }

   /**
    * Shows the remaining fuse only while the shot is on the ground. The number is (fuse -
    * progress) / 50 + 1; for a fuse of 149 it shows 3 at progress 0, 2 at 50 and 1 from 100, drawn
    * 6 pixels above the shot.
    */
   public static void drawCountdown(Graphics graphics, int viewX, int viewY, Sprite sprite) {
      if(sprite.phase != 0) {
         return;
      }

      int x = (sprite.pos[0] >> 8) - viewX;
      int y = (sprite.pos[1] >> 8) - viewY - 6;
      GameCanvas.font.selectPalette(0);
      GameCanvas.font.drawText(graphics, "" + ((sprite.path[5] - sprite.path[0]) / 50 + 1), x, y, 1);
   }

   /**
    * Effect types 0, 1, 6, 7 and 8 play sound 4, and other types are silent. The current frame is
    * stored in Sprite.kindCount, which updateExplosion reads to time knockback. If the extra list
    * is full, the effect is not queued but is still selected.
    */
   public static void spawnEffect(int x, int y, int type) {
      Sprite effect = new Sprite(6, type, x, y, 0, 24);
      if(type == 1) {
         GameCanvas.playSoundIndex(4);
      } else if(type == 6) {
         GameCanvas.playSoundIndex(4);
      } else if(type == 7) {
         GameCanvas.playSoundIndex(4);
      } else if(type == 8) {
         GameCanvas.playSoundIndex(4);
      } else if(type == 0) {
         GameCanvas.playSoundIndex(4);
      }

      Sprite.kindCount = GameCanvas.frameIndex;
      Camera.startShock(8);
      addExtraSprite(effect);
      Sprite.selectEntity(effect);
   }

   public static void spawnDefaultEffect(int x, int y) {
      spawnEffect(x, y, 0);
   }

   /**
    * Drives an explosion effect by animation frame. On frame 1 it adds a follow-up sprite; on
    * frame 2 it deals damage; when the animation ends the effect deactivates.
    */
   static void updateKind24(Sprite sprite) {
      if(sprite.animDone) {
         sprite.active = false;
      } else if(1 == sprite.frame) {
         // Sprite.tmpList is a 15-entry ring: the oldest entry is stopped, the rest shift down,
         // and the new sprite takes the last slot, so at most 15 follow-up sprites from this code
         // are alive at once.
         if(Sprite.tmpList[0] != null) {
            Sprite.tmpList[0].stop();
         }

         for(int i = 0; i < 14; ++i) {
            Sprite.tmpList[i] = Sprite.tmpList[i + 1];
         }

         Sprite.tmpList[14] = new Sprite(6, 2, sprite.pos[0], sprite.pos[1], 0, 40);
         addExtraSprite(Sprite.tmpList[14]);
         if(GameCanvas.cameraMode == 2) {
            GameController.setMode(0);
         }
      } else if(2 == sprite.frame) {
         // The damage depends on the sequence: 0 gives 501, 8 gives 2000, and 1 or any other
         // sequence gives 250.
         int damage;
         if(sprite.isInSequence(0)) {
            damage = 501;
         } else if(sprite.isInSequence(1)) {
            damage = 250;
         } else if(sprite.isInSequence(8)) {
            damage = 2000;
         } else {
            damage = 250;
         }

         // Bounds are refreshed first so the overlap test below uses the effect's current
         // position.
         sprite.syncBounds();

         for(int i = 0; i < Sprite.count; ++i) {
            Sprite target;
            // Only live sprites on the same colorKey layer, overlapping the effect and with
            // getExtra() null, are damaged; typeParams 104, 36 and 200 are excluded. Knockback
            // radius 16384 is 64 pixels in fixed point.
            if(((target = Sprite.all[i]) == null || target.typeParam != 104 && target.typeParam != 36 && target.typeParam != 200) && target != null && target.health > 0 && rectsIntersect(sprite.bounds, target.bounds) && target.getExtra() == null && sprite.colorKey == target.colorKey) {
               target.takeDamage(damage);
               tryApplyHit(GameController.makeVector(sprite.pos[0], sprite.pos[1]), 16384, 12288, target);
            }
         }
      }

   }

   /**
    * A trigger that waits on up to two listB indices in params[1] and params[2], where -1 means
    * unused, and then acts on every index from params[3] on. The mode is params[0] % 10, and
    * params[0] of 10 or more selects the stop variant of the action. Example: params {10, 4, -1,
    * 7, 8} waits until listB[4] is dead or missing, then stops listB[7] and listB[8].
    */
   static void updateKind12(Sprite trigger) {
      int ready = 1;
      int mode = trigger.params[0] % 10;

      int i;
      for(i = 1; i < 3; ++i) {
         // Modes 4 and 5 need the watched sprites inactive or active; other even modes need them
         // not alive, and other odd modes need them alive. Any watched index that fails its test
         // holds the trigger back.
         if(trigger.params[i] != -1 && (mode != 4 && mode != 5 && mode % 2 == 0 && hasAliveSprite(trigger.params[i]) || mode != 4 && mode != 5 && mode % 2 == 1 && !hasAliveSprite(trigger.params[i]) || mode == 4 && hasActiveSprite(trigger.params[i]) || mode == 5 && !hasActiveSprite(trigger.params[i]))) {
            ready = 0;
            break;
         }
      }

      if(ready != 0) {
         for(i = 3; i < trigger.params.length; ++i) {
            if(mode != 0 && mode != 1) {
               if(mode != 2 && mode != 3) {
                  if(mode != 4 && mode != 5) {
                     if(mode != 6 && mode != 7) {
                        if(mode == 8 || mode == 9) {
                           if(trigger.params[0] < 10) {
                              activateSpriteFlagged(trigger.params[i], true);
                           } else {
                              triggerSpriteAction(trigger.params[i]);
                           }
                        }
                     } else if(trigger.params[3] >= 0) {
                        GameController.loadStage(trigger.params[3], trigger.params[4]);
                        trigger.stop();
                     }
                  } else if(trigger.params[0] < 10) {
                     activateSprite(trigger.params[i]);
                  } else {
                     triggerSpriteAction(trigger.params[i]);
                  }
               } else if(trigger.params[i] >= 0) {
                  if(trigger.params[0] < 10) {
                     GameController.startTask(trigger.params[i]);
                  } else {
                     GameController.stopTask();
                  }
               }
            } else if(trigger.params[0] < 10) {
               activateSprite(trigger.params[i]);
            } else {
               triggerSpriteAction(trigger.params[i]);
            }
         }

         // Stopping the trigger after its actions makes it fire only once.
         trigger.stop();
      }

   }

   /**
    * An area trigger whose behaviour is chosen by params[0]: codes 9, 10 and 3 fire once when the
    * player enters; codes 11, 12 and 13 track the hero entering and leaving while the trigger is
    * active; code 5 waits for a given sprite; any other code applies an action list when its
    * watched sprite enters.
    */
   static void updateKind13(Sprite trigger) {
      if(trigger.params[0] == 9) {
         if(rectsIntersect(trigger.bounds, Sprite.player.bounds)) {
            trigger.stop();
            GameCanvas.storeCheckpoint();
         }

      } else if(trigger.params[0] == 10) {
         if(rectsIntersect(trigger.bounds, Sprite.player.bounds)) {
            MenuScreens.openCredits();
            trigger.stop();
         }

      } else if(trigger.params[0] == 3) {
         if(rectsIntersect(trigger.bounds, Sprite.player.bounds)) {
            GameController.loadStage(trigger.params[4], trigger.params[5]);
            trigger.stop();
         }

      } else if(trigger.active && trigger.params[0] == 11) {
         // While the hero is inside, the trigger claims hero.activeTrigger, copies params[4] into
         // linkedValue and keeps listB[params[3]] activated on every update. On leaving, only the
         // trigger the hero is linked to deactivates it and drops the link.
         if(rectsIntersect(trigger.bounds, World.hero.getBounds())) {
            World.hero.activeTrigger = trigger;
            World.hero.linkedValue = trigger.params[4];
            activateSprite(trigger.params[3]);
         }

         if(World.hero.activeTrigger == trigger && !rectsIntersect(trigger.bounds, World.hero.getBounds())) {
            deactivateSprite(trigger.params[3]);
            World.hero.activeTrigger = null;
         }

      } else if(trigger.active && trigger.params[0] == 12) {
         // params[4] names a listB sprite that becomes this trigger's owner on every update; a
         // negative value leaves the owner unchanged.
         if(trigger.params[4] >= 0) {
            trigger.owner = Sprite.listB[trigger.params[4]];
         }

         if(rectsIntersect(trigger.getBounds(), World.hero.getBounds())) {
            World.stateFlags = GameController.orBits(World.stateFlags, 4);
            World.hero.owner = trigger;
         } else if(World.hero.owner == trigger && World.hero.phase != 150) {
            World.stateFlags = GameController.clearBits(World.stateFlags, 4);
         }

         if(World.hero.owner == trigger && !rectsIntersect(trigger.getBounds(), World.hero.getBounds()) && World.hero.phase != 150) {
            World.hero.owner = null;
         }

      } else if(trigger.active && trigger.params[0] == 13) {
         // Unlike code 12, listB[params[4]] is deactivated on every update while the player is
         // outside, and flag bit 8 is cleared only when the hero was owned by this trigger.
         if(rectsIntersect(trigger.getBounds(), Sprite.player.bounds)) {
            World.stateFlags = GameController.orBits(World.stateFlags, 8);
            World.hero.owner = trigger;
            activateSprite(trigger.params[4]);
         } else {
            deactivateSprite(trigger.params[4]);
            if(World.hero.owner == trigger) {
               World.stateFlags = GameController.clearBits(World.stateFlags, 8);
               World.hero.owner = null;
            }
         }

      } else if(trigger.params[0] == 5) {
         // Code 5 fires when its bounds meet those of listB[params[3]]; onTick runs on that sprite
         // and the trigger stops.
         if(rectsIntersect(trigger.getBounds(), Sprite.listB[trigger.params[3]].bounds)) {
            Sprite.listB[trigger.params[3]].onTick();
            trigger.stop();
         }

      } else {
         int watchedIndex = trigger.params[3];
         // The watched sprite is listB[params[3]]; actions apply to params[4] onward: 0 activates,
         // 1 stops, 2 starts a task for non-negative entries, and 4 activates as persistent.
         if(hasAliveSprite(watchedIndex) && rectsIntersect(trigger.bounds, Sprite.listB[watchedIndex].bounds)) {
            for(int i = 4; i < trigger.params.length; ++i) {
               if(trigger.params[0] == 0) {
                  activateSprite(trigger.params[i]);
               } else if(trigger.params[0] == 1) {
                  triggerSpriteAction(trigger.params[i]);
               } else if(trigger.params[0] == 2) {
                  if(trigger.params[i] >= 0) {
                     GameController.startTask(trigger.params[i]);
                  }
               } else if(trigger.params[0] == 4) {
                  activateSpriteFlagged(trigger.params[i], true);
               }
            }

            // Codes 8 and above do not stop, so they repeat their actions on every update while
            // the overlap holds.
            if(trigger.params[0] < 8) {
               trigger.stop();
            }
         }

      }
   }

   public static int lookupTable(int row, int column) {
      return Sprite.KIND_TABLE[row][column];
   }

   /**
    * Node records are ten ints: [0] the kind, [1] and [2] the current values, [3] and [4]
    * exhausted flags, [5] the frame of the last step, [6] the recovery counter, and [7] and [8]
    * the amounts used, in fixed point. Columns of the kind's KIND_TABLE row give the interval (0),
    * the maximum values (2 and 3), the step (5) and the recovery delay (6).
    */
   public static int[] createNodeRecord(int kind) {
      int[] node;
      (node = new int[10])[0] = kind;
      initNodeRecord(node);
      return node;
   }

   public static int readNodeField(int[] node, int field) {
      int kind = node[0];
      return Sprite.KIND_TABLE[kind][field];
   }

   /**
    * Both values start at their table maximum, with flags, timers and used amounts cleared.
    */
   public static void initNodeRecord(int[] node) {
      int kind = node[0];
      node[1] = lookupTable(kind, 2);
      node[2] = lookupTable(kind, 3);
      node[3] = 0;
      node[4] = 0;
      node[5] = 0;
      node[6] = 0;
      node[7] = 0;
      node[8] = 0;
   }

   /**
    * Returns true only when a step was applied. A record with its second value exhausted is
    * frozen. One with its first value exhausted goes through resetNodeTimer instead. Otherwise a
    * step happens only once at least column 0 frames have passed since the last one.
    */
   public static boolean updateNodeState(int[] node) {
      if(node == null) {
         return false;
      } else if(node[4] == 1) {
         return false;
      } else if(node[3] == 1) {
         resetNodeTimer(node);
         return false;
      } else {
         int kind = node[0];
         if(GameCanvas.frameIndex - node[5] < lookupTable(kind, 0)) {
            return false;
         } else {
            // Both used amounts grow by the same step, and the values are recomputed as maximum
            // minus used. With maxima 30 and 50, the first value reaches 0 earlier, setting [3]
            // while [4] stays clear.
            int step = lookupTable(kind, 5);
            node[7] += step;
            node[8] += step;
            int usedFirst = GameController.fromFixed(node[7]);
            int usedSecond = GameController.fromFixed(node[8]);
            node[1] = lookupTable(kind, 2) - usedFirst;
            node[2] = lookupTable(kind, 3) - usedSecond;
            if(node[1] <= 0) {
               node[3] = 1;
               node[1] = 0;
            }

            if(node[2] <= 0) {
               node[4] = 1;
               node[2] = 0;
            }

            // The step time is recorded only when a step happens, so the interval is measured from
            // the last applied step.
            node[5] = GameCanvas.frameIndex;
            return true;
         }
      }
   }

   public static int getNodeY(int[] node) {
      return node[2];
   }

   /**
    * True only while the first value is exhausted and the second is not, which is the window in
    * which resetNodeTimer refills it.
    */
   public static boolean isNodeHorizontalDone(int[] node) {
      return node[3] == 1 && node[4] == 0;
   }

   public static boolean isNodeVerticalDone(int[] node) {
      return node[4] == 1;
   }

   /**
    * Returns true when the first value is refilled. Each call first counts [6] up to column 6;
    * with a delay of 3, calls one to three count and the fourth refills.
    */
   public static boolean resetNodeTimer(int[] node) {
      if(node[4] == 1) {
         return false;
      } else {
         int kind = node[0];
         if(node[6] < lookupTable(kind, 6)) {
            ++node[6];
            return false;
         } else {
            // The refill is the smaller of the current second value and the first maximum, so the
            // first value never exceeds the second.
            if(node[2] < lookupTable(kind, 2)) {
               node[1] = node[2];
            } else {
               node[1] = lookupTable(kind, 2);
            }

            // The used amounts are rebuilt from the new values so the next updateNodeState
            // continues from them.
            node[7] = GameController.toFixed(lookupTable(kind, 2) - node[1]);
            node[8] = GameController.toFixed(lookupTable(kind, 3) - node[2]);
            node[3] = 0;
            node[6] = 0;
            return true;
         }
      }
   }

   /**
    * Mode 2 raises both values; when the second would pass its maximum, both are set to that
    * maximum. Other modes raise only the second value, keeping the gap second minus first within
    * the difference of the maxima. With maxima 30 and 50, values 10 and 20 and amount 40, the
    * second becomes 30. Any change clears both exhausted flags; a null record returns false.
    */
   public static boolean adjustNodeValues(int[] node, int amount, int mode) {
      if(node != null) {
         int kind = node[0];
         switch(mode) {
         case 2:
            node[1] += amount;
            node[2] += amount;
            if(node[2] > lookupTable(kind, 3)) {
               node[1] = lookupTable(kind, 3);
               node[2] = lookupTable(kind, 3);
            }
            break;
         default:
            if(node[2] - node[1] + amount > lookupTable(kind, 3) - lookupTable(kind, 2)) {
               node[2] = lookupTable(kind, 3) - lookupTable(kind, 2) + node[1];
            } else {
               node[2] += amount;
            }
         }

         node[3] = 0;
         node[4] = 0;
         node[7] = GameController.toFixed(lookupTable(kind, 2) - node[1]);
         node[8] = GameController.toFixed(lookupTable(kind, 3) - node[2]);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only sprites of type 1 with typeParam 100 receive knockback; isSolid is then called and its
    * result is not used.
    */
   private static void tryApplyHit(int[] origin, int radius, int force, Sprite target) {
      if(target != null && target.type == 1 && target.typeParam == 100) {
         applyKnockback(origin, radius, force, target);
         target.isSolid();
      }
   }

   /**
    * Halving the velocity every update makes the push fade quickly; 1024 becomes 512, then 256.
    * Integer division truncates toward zero, so negative velocities fade the same way.
    */
   public static void updateExplosion(Sprite sprite) {
      sprite.velX /= 2;
      sprite.velY /= 2;
      if(GameController.isNearZero(sprite.velX) && GameController.isNearZero(sprite.velY)) {
         clearSpriteEnabled(sprite);
      }

      Logger.log("UpdateBlowUp vx = " + sprite.velX + ", vy = " + sprite.velY);
      // Movement continues only until the frame stored by spawnEffect has elapsed or the animation
      // ends; after that, the knockback state is cleared.
      if(!GameCanvas.hasElapsed(Sprite.kindCount, 1) && !sprite.animDone) {
         sprite.move();
      } else {
         clearSpriteEnabled(sprite);
      }

   }

   /**
    * Acts only while knockback flag 131072 is set, so onSpawn runs once per knockback even though
    * updateExplosion may call this several times.
    */
   private static void clearSpriteEnabled(Sprite sprite) {
      if(GameController.hasBits(sprite.flags, 131072)) {
         sprite.velX = 0;
         sprite.velY = 0;
         sprite.flags = GameController.clearBits(sprite.flags, 131072);
         sprite.onSpawn();
      }

   }

   /**
    * Pushes target away when it lies within radius, measured as a Manhattan distance, of origin.
    * Strength falls linearly to zero at the edge: radius 16384, force 12288 and distance 8192 give
    * 6144. A target exactly at origin is pushed straight with velY = force and faces direction 0.
    */
   private static void applyKnockback(int[] origin, int radius, int force, Sprite target) {
      int[] position;
      (position = GameController.newVector())[0] = target.pos[0];
      position[1] = target.pos[1];
      int[] offset;
      int distance;
      // A target out of range returns early without the knockback flag, so updateExplosion leaves
      // it alone.
      if((distance = GameController.manhattanLength(offset = GameController.differenceVector(position, origin))) > radius) {
         return;
      }

      // typeParams 101 and 103 to 106 get no velocity but are still flagged below.
      if(target.typeParam != 101 && target.typeParam != 103 && target.typeParam != 104 && target.typeParam != 105 && target.typeParam != 106) {
         if(distance == 0) {
            target.velY = force;
            target.dir = 0;
         } else {
            GameController.normalizeVector(offset);
            int strength = force * (radius - distance) / radius;
            GameController.scaleVector(strength, offset);
            target.velX = offset[0];
            target.velY = offset[1];
            target.dir = (byte)Camera.getOrientation8Way(origin, position);
         }
      }

      target.flags = GameController.orBits(target.flags, 131072);
   }

   static void updateKind22(Sprite sprite) {
      if(!sprite.active) {
         return;
      }

      if(rectsIntersect(sprite.getBounds(), Sprite.player.getBounds())) {
         // Only typeParam 22 resizes the player; every sprite of this kind stops once the player
         // touches it.
         if(sprite.typeParam == 22) {
            Sprite.player.onResize(2, 2);
         }

         sprite.stop();
      }
   }

   /**
    * The low byte of dir holds a pulse radius that shrinks to four fifths on each draw, and the
    * drawn radius never goes below health >> 8. Bit 256 of dir gives a one-draw white flash
    * (16777215 is RGB white); otherwise speed is the colour. With a floor of 10, a pulse of 12
    * becomes 9 and the marker draws at 10, so the call returns true.
    */
   static boolean drawMarker(Graphics graphics, int viewX, int viewY, Sprite sprite) {
      int x = (sprite.pos[0] >> 8) - viewX;
      int y = (sprite.pos[1] >> 8) - viewY;
      int pulse = sprite.dir & 255;
      int radius = Math.max(sprite.health >> 8, pulse);
      // The mask keeps every bit from 256 upward, including the flash bit, which is cleared only
      // after the colour is chosen.
      sprite.dir = sprite.dir & -256 | pulse * 4 / 5;
      // The clip stops drawing in the top 12 pixels of the screen, the same band the camera offset
      // elsewhere skips.
      graphics.setClip(0, 12, 176, 168);
      graphics.setColor((sprite.dir & 256) == 0?sprite.speed:16777215);
      sprite.dir &= -257;
      drawArrowMarks(graphics, x, y, radius);
      return radius == 10;
   }

   // Four small triangles pointing at the centre from radius away.
   private static void drawArrowMarks(Graphics graphics, int x, int y, int radius) {
      graphics.fillTriangle(x, y - radius, x - 3, y - radius - 3, x + 3, y - radius - 3);
      graphics.fillTriangle(x + radius, y, x + radius + 3, y - 3, x + radius + 3, y + 3);
      graphics.fillTriangle(x, y + radius, x - 3, y + radius + 3, x + 3, y + radius + 3);
      graphics.fillTriangle(x - radius, y, x - radius - 3, y - 3, x - radius - 3, y + 3);
   }

   /**
    * speed bounces between colorKey (lower bound) and maxHealth (upper bound) by the step in the
    * static Sprite.colorTemp. Because that step is shared, every sprite of this kind reverses the
    * same step value.
    */
   static void updateKind102(Sprite sprite) {
      sprite.speed += Sprite.colorTemp;
      if(sprite.speed >= sprite.maxHealth) {
         sprite.speed = sprite.maxHealth;
         Sprite.colorTemp = -Sprite.colorTemp;
      } else if(sprite.speed <= sprite.colorKey) {
         sprite.speed = sprite.colorKey;
         Sprite.colorTemp = -Sprite.colorTemp;
      }

      // The scroll offset grows 2 per update up to the hero's scrollLimit and never drops below 0.
      World.scrollOffset += 2;
      if(World.hero != null && World.scrollOffset > World.hero.scrollLimit) {
         World.scrollOffset = World.hero.scrollLimit;
      } else if(World.scrollOffset < 0) {
         World.scrollOffset = 0;
      }

      // Health is pinned to 2560; 2560 >> 8 is 10, the radius at which drawMarker reports done.
      sprite.health = 2560;
   }

   public static void updateKind27(Sprite sprite) {
      // Phase 0 idles until its animation ends, phase 1 walks, and phase 2 flees. Touching the
      // player or a non-zero Sprite.selectedTime switches any phase to 2.
      switch(sprite.phase) {
      case 0:
         if(!sprite.animDone) {
            return;
         }

         sprite.setPhaseValue(1);
         sprite.setFacing(8, 6);
         break;
      case 1:
         // Walking moves 1 pixel per update between params[1] on the left and params[0] on the
         // right, turning around at each limit. A dir that is neither 2 nor 6 is set to 2 at
         // random.
         if(sprite.dir == 2) {
            sprite.pos[0] += 256;
            if(sprite.pos[0] >= sprite.params[0]) {
               sprite.pos[0] = sprite.params[0];
               sprite.dir = sprite.dir == 2?6:2;
            }
         } else if(sprite.dir == 6) {
            sprite.pos[0] -= 256;
            if(sprite.pos[0] <= sprite.params[1]) {
               sprite.pos[0] = sprite.params[1];
               sprite.dir = sprite.dir == 2?6:2;
            }
         } else if(GameCanvas.randRange(0, 100) > 90) {
            sprite.dir = sprite.dir == 2?6:2;
         }

         sprite.setFacing(8, 6);
         // Each walking update has a random chance to return to idle, so the sprite pauses at
         // irregular points.
         if(GameCanvas.randRange(0, 100) > 80) {
            sprite.setPhaseValue(0);
            sprite.setFacing(7, 6);
         }
         break;
      case 2:
         // A fleeing sprite moves 6 pixels sideways and 4 pixels up per update and stops only once
         // it has left the wide view area.
         if(!spriteOverlaps(sprite, GameCanvas.wideBounds)) {
            sprite.stop();
         }

         int direction = 1;
         if(sprite.dir == 6) {
            direction = -1;
         }

         sprite.pos[0] += direction * 1536;
         sprite.pos[1] -= 1024;
         sprite.setFacing(9, 6);
      }

      if((rectsIntersect(sprite.bounds, Sprite.player.getBounds()) || Sprite.selectedTime > 0) && sprite.phase != 2) {
         sprite.setPhaseValue(2);
         Sprite.selectEntity(sprite);
      }

   }

   public static void copySpritePosition(int index) {
      World.hero.pos[0] = GameCanvas.taskSprites[index].pos[0];
      World.hero.pos[1] = GameCanvas.taskSprites[index].pos[1];
   }

   /**
    * Sets the grid used by searchPath: Sprite.hudX and hudY are the grid width and height in
    * cells, and frameCounter and scoreValue are the cell size used to divide pixel positions.
    * cells is read as row * hudX + col, with bit 8 meaning blocked. The 52-entry arrays hold the
    * 1-based open heap and per-node data; the 900-entry arrays cover a 30 by 30 search window.
    * Reset runs last so no stale marks remain.
    */
   public static void initPathGrid(int width, int height, int cellWidth, int cellHeight, byte[] cells) {
      Sprite.hudX = width;
      Sprite.hudY = height;
      Sprite.frameCounter = cellWidth;
      Sprite.scoreValue = cellHeight;
      Sprite.tileBytesA = cells;
      Sprite.tileShortsA = new short[52];
      Sprite.tileShortsB = new short[52];
      Sprite.tileShortsC = new short[52];
      Sprite.tileShortsF = new short[52];
      Sprite.tileShortsH = new short[52];
      Sprite.tileShortsD = new short[900];
      Sprite.tileShortsE = new short[900];
      Sprite.tileShortsG = new short[900];
      Sprite.tileBytesB = new byte[900];
      resetPathGrid();
   }

   /**
    * Marks are compared against a generation pair: a cell equal to targetPriority is closed in the
    * current search, and one equal to lastKey is open. Filling with -128 matches neither value.
    */
   private static void resetPathGrid() {
      int length = Sprite.tileBytesB.length;

      for(int i = 0; i < length; ++i) {
         Sprite.tileBytesB[i] = -128;
      }

      Sprite.targetPriority = -126;
      Sprite.lastKey = Sprite.targetPriority - 1;
   }

   public static void releasePathGrid() {
      Sprite.tileBytesA = null;
      Sprite.tileShortsA = null;
      Sprite.tileBytesB = null;
      Sprite.tileShortsB = null;
      Sprite.tileShortsC = null;
      Sprite.tileShortsD = null;
      Sprite.tileShortsE = null;
      Sprite.tileShortsF = null;
      Sprite.tileShortsG = null;
      Sprite.tileShortsH = null;
   }

   // Removes the top of a 1-based binary min-heap and returns the new size.
   private static int heapPop(int size, short[] heap, short[] scores) {
      --size;
      heap[1] = heap[size + 1];
      int smallest = 1;

      while(true) {
         int parent = smallest;
         if(2 * parent + 1 <= size) {
            if(scores[heap[parent]] >= scores[heap[2 * parent]]) {
               smallest = 2 * parent;
            }

            if(scores[heap[smallest]] >= scores[heap[2 * parent + 1]]) {
               smallest = 2 * parent + 1;
            }
         } else if(2 * parent <= size && scores[heap[parent]] >= scores[heap[2 * parent]]) {
            smallest = 2 * parent;
         }

         if(parent == smallest) {
            return size;
         }

         short swap = heap[parent];
         heap[parent] = heap[smallest];
         heap[smallest] = swap;
      }
   }

   // Moves the entry at position up the heap while it scores lower than its parent.
   private static void heapPush(int position, short[] heap, short[] scores) {
      // Rises while the entry scores no more than its parent, so ties move up; used both for new
      // nodes and for nodes whose score just dropped.
      for(int i = position; i != 1 && scores[heap[i]] <= scores[heap[i / 2]]; i /= 2) {
         short swap = heap[i / 2];
         heap[i / 2] = heap[i];
         heap[i] = swap;
      }

   }

   /**
    * A diagonal move is allowed only when both orthogonal cells beside it are free, so paths never
    * cut a blocked corner. Moving from (5,5) to (4,4) needs (4,5) and (5,4) free; straight moves
    * always pass.
    */
   private static boolean isDiagonalPassable(int col, int row, int fromCol, int fromRow) {
      boolean passable = true;
      if(col == fromCol - 1) {
         if(row == fromRow - 1) {
            if(!isCellFree(fromCol - 1, fromRow) || !isCellFree(fromCol, fromRow - 1)) {
               passable = false;
            }
         } else if(row == fromRow + 1 && (!isCellFree(fromCol, fromRow + 1) || !isCellFree(fromCol - 1, fromRow))) {
            passable = false;
         }
      } else if(col == fromCol + 1) {
         if(row == fromRow - 1) {
            if(!isCellFree(fromCol, fromRow - 1) || !isCellFree(fromCol + 1, fromRow)) {
               passable = false;
            }
         } else if(row == fromRow + 1 && (!isCellFree(fromCol + 1, fromRow) || !isCellFree(fromCol, fromRow + 1))) {
            passable = false;
         }
      }

      return passable;
   }

   /**
    * No range check is made; callers keep col and row inside the grid.
    */
   private static boolean isCellFree(int col, int row) {
      return !GameController.hasBits(Sprite.tileBytesA[row * Sprite.hudX + col], 8);
   }

   /**
    * Diagonal steps cost 14 and straight steps 10, close to 10 times sqrt2 and 10, added to the
    * parent's stored path cost.
    */
   private static short computeStepCost(int col, int row, int fromCol, int fromRow) {
      int step;
      if(Math.abs(col - fromCol) == 1 && Math.abs(row - fromRow) == 1) {
         step = 14;
      } else {
         step = 10;
      }

      return (short)(Sprite.getTileShort(Sprite.tileShortsG, fromCol, fromRow) + step);
   }

   /**
    * Manhattan distance times 10; from (2,3) to goal (5,7) this is 10 * (3 + 4) = 70.
    */
   private static short heuristicCost(int col, int row, int goalCol, int goalRow) {
      return (short)(10 * (Math.abs(col - goalCol) + Math.abs(row - goalRow)));
   }

   /**
    * Converts both points with fromFixed and returns searchPath's status code (1, 2 or 3), not a
    * length; the cells themselves come from takePathResult.
    */
   public static int findPathLength(int[] from, int[] to) {
      return searchPath(GameController.fromFixed(from[0]), GameController.fromFixed(from[1]), GameController.fromFixed(to[0]), GameController.fromFixed(to[1]));
   }

   /**
    * Hands over the last stored path and clears it, so each path is taken once; without a new
    * successful search the result is null.
    */
   public static int[] takePathResult() {
      int[] result = Sprite.tileInts;
      Sprite.tileInts = null;
      return result;
   }

   // A* search in a 30x30 cell window around the start; returns 1 when a path was stored,
   // 2 when none was found and 3 when start and goal share a cell.
   private static int searchPath(int startX, int startY, int goalX, int goalY) {
      short created = 0;
      // Start and goal become cells by dividing by the cell size set in initPathGrid.
      short startCol = (short)(startX / Sprite.frameCounter);
      short startRow = (short)(startY / Sprite.scoreValue);
      int goalCol = goalX / Sprite.frameCounter;
      int goalRow = goalY / Sprite.scoreValue;
      if(startCol == goalCol && startRow == goalRow) {
         return 3;
      } else if(!isCellFree(startCol, startRow)) {
         return 2;
      } else if(!isCellFree(goalCol, goalRow)) {
         return 2;
      } else {
         // Each search moves the generation pair up by 2, so marks from earlier searches never
         // match and the 900 marks need no clearing. The pair runs -124/-125 up to 126/125; once
         // targetPriority reaches 125 or more, the next search resets to the fill value, keeping
         // every mark inside the byte range.
         if(Sprite.targetPriority >= 125) {
            resetPathGrid();
         } else {
            Sprite.targetPriority += 2;
            Sprite.lastKey = Sprite.targetPriority - 1;
         }

         // The window origin is set 15 cells up and left of the start; a goal outside the
         // resulting 30 by 30 window fails at once with 2.
         Sprite.setMapOrigin(startCol - 15, startRow - 15);
         if(goalCol >= Sprite.originX && goalCol < Sprite.originX + 30 && goalRow >= Sprite.originY && goalRow < Sprite.originY + 30) {
            Sprite.setTileShort(Sprite.tileShortsG, startCol, startRow, (short)0);
            int openCount = 1;
            Sprite.tileShortsA[1] = 1;
            Sprite.tileShortsB[1] = startCol;
            Sprite.tileShortsC[1] = startRow;
            int result;

            while(true) {
               if(openCount == 0) {
                  result = 2;
                  break;
               }

               // The heap root is the open node with the lowest total score; it is closed before
               // its neighbours are examined, so it is not reopened.
               short curCol = Sprite.tileShortsB[Sprite.tileShortsA[1]];
               short curRow = Sprite.tileShortsC[Sprite.tileShortsA[1]];
               Sprite.setTileByte(Sprite.tileBytesB, curCol, curRow, (byte)Sprite.targetPriority);
               openCount = heapPop(openCount, Sprite.tileShortsA, Sprite.tileShortsF);

               for(int row = curRow - 1; row <= curRow + 1; ++row) {
                  for(int col = curCol - 1; col <= curCol + 1; ++col) {
                     // A neighbour is considered only when it lies inside both the window and the
                     // map, is not closed, is free and passes the corner rule; the current cell
                     // itself is skipped because it is closed.
                     if(col != Sprite.originX - 1 && row != Sprite.originY - 1 && col != Sprite.originX + 30 && row != Sprite.originY + 30 && col != -1 && row != -1 && col != Sprite.hudX && row != Sprite.hudY && Sprite.getTileByte(Sprite.tileBytesB, col, row) != Sprite.targetPriority && isCellFree(col, row) && isDiagonalPassable(col, row, curCol, curRow)) {
                        boolean isNew = false;
                        if(Sprite.getTileByte(Sprite.tileBytesB, col, row) != Sprite.lastKey) {
                           isNew = true;
                        }

                        if(isNew) {
                           // Node ids are capped at 51 so they fit the 52-entry arrays with index
                           // 0 unused; a search that would open more nodes gives up with 2.
                           if(++created >= 52) {
                              return 2;
                           }

                           int slot = openCount + 1;
                           Sprite.tileShortsA[slot] = created;
                           Sprite.tileShortsB[created] = (short)col;
                           Sprite.tileShortsC[created] = (short)row;
                           Sprite.setTileShort(Sprite.tileShortsG, col, row, computeStepCost(col, row, curCol, curRow));
                           Sprite.tileShortsH[Sprite.tileShortsA[slot]] = heuristicCost(col, row, goalCol, goalRow);
                           Sprite.tileShortsF[Sprite.tileShortsA[slot]] = (short)(Sprite.getTileShort(Sprite.tileShortsG, col, row) + Sprite.tileShortsH[Sprite.tileShortsA[slot]]);
                           Sprite.setTileShort(Sprite.tileShortsD, col, row, curCol);
                           Sprite.setTileShort(Sprite.tileShortsE, col, row, curRow);
                           heapPush(slot, Sprite.tileShortsA, Sprite.tileShortsF);
                           ++openCount;
                           Sprite.setTileByte(Sprite.tileBytesB, col, row, (byte)Sprite.lastKey);
                        } else {
                           // For an already open cell, a cheaper route replaces its parent and
                           // cost. Its heap entry is then found by a linear scan, rescored and
                           // moved up.
                           short cost = computeStepCost(col, row, curCol, curRow);
                           boolean better = false;
                           if(cost < Sprite.getTileShort(Sprite.tileShortsG, col, row)) {
                              better = true;
                           }

                           if(better) {
                              Sprite.setTileShort(Sprite.tileShortsD, col, row, curCol);
                              Sprite.setTileShort(Sprite.tileShortsE, col, row, curRow);
                              Sprite.setTileShort(Sprite.tileShortsG, col, row, cost);

                              for(int i = 1; i <= openCount; ++i) {
                                 if(Sprite.tileShortsB[Sprite.tileShortsA[i]] == col && Sprite.tileShortsC[Sprite.tileShortsA[i]] == row) {
                                    Sprite.tileShortsF[Sprite.tileShortsA[i]] = (short)(Sprite.getTileShort(Sprite.tileShortsG, col, row) + Sprite.tileShortsH[Sprite.tileShortsA[i]]);
                                    heapPush(i, Sprite.tileShortsA, Sprite.tileShortsF);
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               // The search ends as soon as the goal is opened, not when it is popped.
               if(Sprite.getTileByte(Sprite.tileBytesB, goalCol, goalRow) == Sprite.lastKey) {
                  result = 1;
                  break;
               }
            }

            if(result == 1) {
               short col = (short)goalCol;
               short row = (short)goalRow;
               int steps = 0;

               // Counts the steps by following parent links from the goal back to the start.
               do {
                  short parentCol = Sprite.getTileShort(Sprite.tileShortsD, col, row);
                  row = Sprite.getTileShort(Sprite.tileShortsE, col, row);
                  col = parentCol;
                  ++steps;
               } while(col != startCol || row != startRow);

               // The path is stored as col, row pairs from the first cell after the start to the
               // goal, excluding the start. Start (2,2) with goal (4,2) through (3,2) gives {3, 2,
               // 4, 2}.
               int[] path = new int[steps * 2];
               short stepCol = (short)goalCol;
               short stepRow = (short)goalRow;
               int index = steps * 2;
               short parentCol;

               do {
                  index -= 2;
                  path[index] = stepCol;
                  path[index + 1] = stepRow;
                  parentCol = Sprite.getTileShort(Sprite.tileShortsD, stepCol, stepRow);
                  stepRow = Sprite.getTileShort(Sprite.tileShortsE, stepCol, stepRow);
                  stepCol = parentCol;
               } while(parentCol != startCol || stepRow != startRow);

               Sprite.tileInts = path;
               return result;
            } else {
               return result;
            }
         } else {
            return 2;
         }
      }
   }

   /**
    * An index beyond half the array length gives -1.
    */
   private static int getPathX(int[] path, int index) {
      return index <= path.length / 2?path[index * 2 + 0]:-1;
   }

   private static int getPathY(int[] path, int index) {
      return index <= path.length / 2?path[index * 2 + 1]:-1;
   }

   /**
    * Move state: [0] the current node (-1 for the leg from the start point), [1] distance already
    * covered on that leg, [2] a call count, [3] and [4] the start point, and [5] and [6] the end
    * point.
    */
   public static int[] createMoveState() {
      return new int[7];
   }

   public static void initMoveState(int[] state, int[] start, int[] end) {
      state[0] = -1;
      state[1] = 0;
      state[2] = 0;
      state[3] = start[0];
      state[4] = start[1];
      state[5] = end[0];
      state[6] = end[1];
   }

   /**
    * Moves distance along a route made of the start point, the centre of each path cell and the
    * end point. It returns -1 for a null or finished path, 1 when the end is reached with out set
    * to the end point, and 0 with out set to the point reached. A cell centre is col * 4096 +
    * 2048, the middle of a 4096-unit cell, and leg lengths are Manhattan.
    */
   public static int advanceAlongPath(int[] path, int distance, int[] state, int[] out) {
      if(path == null) {
         return -1;
      } else {
         int nodeCount = path.length / 2;
         int node = state[0];
         int travelled = state[1];
         int segmentLength;
         if(node >= nodeCount) {
            return -1;
         } else {
            segmentLength = 0;
            int remaining = distance;
            int[] from = GameController.newVector();
            int[] to = GameController.newVector();
            int[] segment = GameController.newVector();
            int[] step = GameController.newVector();
            ++state[2];

            while(true) {
               if(node == -1) {
                  from[0] = state[3];
                  from[1] = state[4];
               } else {
                  from[0] = getPathX(path, node) * 4096 + 2048;
                  from[1] = getPathY(path, node) * 4096 + 2048;
               }

               if(node == nodeCount - 1) {
                  to[0] = state[5];
                  to[1] = state[6];
               } else {
                  to[0] = getPathX(path, node + 1) * 4096 + 2048;
                  to[1] = getPathY(path, node + 1) * 4096 + 2048;
               }

               GameController.subtractVector(to, from, segment);
               segmentLength = GameController.manhattanLength(segment);
               // If the distance fits in the current leg, the loop stops and the point is
               // interpolated below. Otherwise the leftover is carried on: with a leg of 4096,
               // 3000 already covered and a distance of 2000, the next leg starts with 2000 - 4096
               // + 3000 = 904.
               if(remaining + travelled <= segmentLength) {
                  break;
               }

               if(++node == nodeCount) {
                  out[0] = state[5];
                  out[1] = state[6];
                  return 1;
               }

               remaining = remaining - segmentLength + travelled;
               travelled = 0;
            }

            // The point is placed along the leg in proportion to the distance covered on it, which
            // is stored back so the next call resumes there.
            step[0] = segment[0] * (remaining + travelled) / segmentLength;
            step[1] = segment[1] * (remaining + travelled) / segmentLength;
            state[1] = GameController.manhattanLength(step);
            state[0] = node;
            Camera.addVectors(from, step, out);
            return 0;
         }
      }
   }

   public static void updateKind43(Sprite sprite) {
      // When dead, it shows hidden content in chapter 2 if no extra unit is held, stops once off
      // screen and releases the extra-unit slot if it holds it.
      if(sprite.health <= 0) {
         if(GameCanvas.chapter == 2 && !GameCanvas.hasExtra) {
            Sprite.showHidden = true;
         }

         if(!spriteOverlaps(sprite, GameCanvas.fixedBounds)) {
            sprite.stop();
         }

         sprite.setSequence(2);
         if(sprite.params[1] != 0 && GameCanvas.extraUnit == sprite) {
            GameCanvas.extraUnit = null;
            GameCanvas.hasExtra = false;
         }

      } else {
         // params[1] is the claim radius in units of 4096. A zero radius never claims, and an
         // already held slot is never taken over; moving out of range releases the slot if this
         // sprite holds it.
         if(Camera.isWithinRangeArrays(sprite.pos, Sprite.player.pos, sprite.params[1] * 4096)) {
            if(sprite.params[1] == 0 || GameCanvas.extraUnit != null) {
               return;
            }

            GameCanvas.hasExtra = true;
            GameCanvas.extraUnit = sprite;
         } else if(sprite.params[1] != 0 && GameCanvas.extraUnit == sprite) {
            GameCanvas.extraUnit = null;
            GameCanvas.hasExtra = false;
         }

      }
   }

   public static void updateKind36(Sprite sprite) {
      boolean blocked = false;

      for(int i = 0; i < Sprite.count; ++i) {
         // The first sprite of typeParam 1, 100, 9, 11 or 103 with frames loaded that is within
         // 4096 of this sprite, or whose bounds contain its position, sets it off.
         if(Sprite.all[i] != null && Sprite.all[i] != sprite && (Sprite.all[i].typeParam == 1 || Sprite.all[i].typeParam == 100 || Sprite.all[i].typeParam == 9 || Sprite.all[i].typeParam == 11 || Sprite.all[i].typeParam == 103) && Sprite.all[i].frames != null && (Camera.isWithinRangeArrays(sprite.pos, Sprite.all[i].pos, 4096) || pointInRect(sprite.pos[0], sprite.pos[1], Sprite.all[i].getBounds()))) {
            blocked = true;
            break;
         }
      }

      if(blocked) {
         spawnEffect(sprite.pos[0], sprite.pos[1], 6);
         sprite.stop();
      }

   }

   public static void updateKind34(Sprite sprite) {
      switch(sprite.phase) {
      case 0:
         sprite.setSequence(12);
         break;
      case 1:
      // Phases 1 to 3 share sequence 14; other phases keep their current sequence.
      case 2:
      case 3:
         sprite.setSequence(14);
      }

   }

   public static void updateKind33(Sprite sprite) {
      switch(sprite.phase) {
      case 0:
      case 2:
         // The sequence number comes from dialogFrames at prevKeys + 1, with the entry at prevKeys
         // + 2 added in phase 1.
         sprite.setSequence(GameCanvas.dialogFrames[GameCanvas.prevKeys + 1] + 0);
         break;
      case 1:
         sprite.setSequence(GameCanvas.dialogFrames[GameCanvas.prevKeys + 1] + GameCanvas.dialogFrames[GameCanvas.prevKeys + 2]);
      }

   }

   public static void setSpriteActiveFlag(Sprite sprite, boolean active) {
      if(sprite == null) {
         return;
      }

      sprite.active = active;
   }

   public static boolean isSpriteActive(Sprite sprite) {
      return sprite == null?false:sprite.active;
   }

   /**
    * Without bounds, the state holds just [value, delta] for the clamp helpers. With bounds, it
    * also stores a bar rectangle in pixels ([2] x, [3] y, [4] width, [5] height) and [6] the
    * colour. The bar reaches a third of the bounds width past each side, and it is 5 pixels tall
    * with its bottom 3 pixels above the top. Bounds 30 pixels wide give a bar from 10 pixels left
    * of the sprite, 50 pixels wide.
    */
   public static int[] createPathState(int value, int delta, int[] bounds, int color) {
      int[] state;
      if(bounds == null) {
         state = new int[2];
      } else {
         (state = new int[7])[6] = color;
         state[4] = (bounds[2] - bounds[0]) / 3;
         state[5] = 1280;
         state[2] = bounds[0] - state[4];
         state[3] = bounds[1] - state[5] - 768;
         state[4] += state[4] + (bounds[2] - bounds[0]);
         state[2] >>= 8;
         state[3] >>= 8;
         state[4] >>= 8;
         state[5] >>= 8;
      }

      state[0] = value;
      state[1] = delta;
      return state;
   }

   /**
    * Values are kept in 0 to 25600, the scale drawProgressBar treats as full.
    */
   public static void setClampedValue(int[] state, int value) {
      state[0] = value;
      if(state[0] > 25600) {
         state[0] = 25600;
      } else if(state[0] < 0) {
         state[0] = 0;
      }

   }

   public static void addClampedValue(int[] state) {
      state[0] += state[1];
      if(state[0] > 25600) {
         state[0] = 25600;
      } else if(state[0] < 0) {
         state[0] = 0;
      }

   }

   /**
    * The sign of the delta in state[1] selects which end counts: a rising state finishes at 25600
    * and a falling one at 0.
    */
   public static boolean isBoundReached(int[] state) {
      if(state[1] >= 0) {
         return state[0] >= 25600;
      } else {
         return state[0] <= 0;
      }
   }

   public static void drawProgressBar(int[] state, Graphics graphics, int viewX, int viewY) {
      if(state == null) {
         return;
      }

      graphics.setColor(state[6]);
      graphics.drawRect(state[2] - viewX, state[3] - viewY, state[4], state[5]);
      // The fill width is proportional to the value, so 12800 fills half the outline.
      graphics.fillRect(state[2] - viewX, state[3] - viewY, state[4] * state[0] / 25600, state[5]);
   }

   /**
    * The new timer becomes Sprite.lastOwner, which drawTimer and updateKind39 read. Its params
    * hold [0] duration, [1] action code and [2] the target index. Behaviour setup runs before
    * queueing, and if the extra list is full the timer is not queued.
    */
   static void spawnTimedSprite(int type, int variant, int x, int y, int duration, int action, int target) {
      Sprite.lastOwner = new Sprite(type, variant, x, y, 0, 39);
      Sprite.lastOwner.params = new int[4];
      Sprite.lastOwner.params[0] = duration;
      Sprite.lastOwner.params[1] = action;
      Sprite.lastOwner.params[2] = target;
      Sprite.lastOwner.persistent = true;
      Sprite.lastOwner.initBehavior();
      addExtraSprite(Sprite.lastOwner);
   }

   static void updateKind39(Sprite timer) {
      // The value falls from 25600 in proportion to the time since Sprite.lastSound over the
      // duration: a duration of 30000 with 15000 elapsed gives 12800. timer.path must already hold
      // a state array.
      setClampedValue(timer.path, 25600 - (GameCanvas.elapsedFrames - Sprite.lastSound) * 25600 / timer.params[0]);
      if(Sprite.lastOwner == null) {
         Sprite.lastOwner = timer;
      }

      if(isBoundReached(timer.path)) {
         // Action codes: 0 activates the target, 1 stops it, 2 deals 99999 damage, 3 explodes at
         // the timer and clears hasExtra, and 4 starts a task. The timer then stops and gives up
         // lastOwner, so it fires once.
         if(timer.params[1] == 0) {
            activateSprite(timer.params[2]);
         } else if(timer.params[1] == 1) {
            triggerSpriteAction(timer.params[2]);
         } else if(timer.params[1] == 2) {
            applySpriteValue(timer.params[2], 99999);
         } else if(timer.params[1] == 3) {
            spawnDefaultEffect(timer.pos[0], timer.pos[1]);
            GameCanvas.hasExtra = false;
         } else if(timer.params[1] == 4) {
            GameController.startTask(timer.params[2]);
         }

         timer.stop();
         Sprite.lastOwner = null;
      }

   }

   static void drawTimer(Graphics graphics) {
      SpriteFont icon;
      (icon = getTemplate(14)).drawFrame(graphics, 48, GameCanvas.frameIndex / 2 % icon.getFrameCount(48), 48, 7, 0, 0, 0);
      // Shows the remaining time divided by 1000, padded to three digits, so 7500 remaining shows
      // "007". Sprite.lastOwner must be set when this runs.
      Sprite.lastName = "" + (Sprite.lastOwner.params[0] - (GameCanvas.elapsedFrames - Sprite.lastSound)) / 1000;
      if(Sprite.lastName.length() == 2) {
         Sprite.lastName = "0" + Sprite.lastName;
      } else if(Sprite.lastName.length() == 1) {
         Sprite.lastName = "00" + Sprite.lastName;
      }

      GameCanvas.font.drawText(graphics, Sprite.lastName, 83, 33, 3);
   }

   static void handleSpriteRemoval(Sprite sprite) {
      // typeParams 11 and 103 leave a type 0 explosion. Type 28 leaves a type 1 explosion 8 pixels
      // higher, but only when params[1] is non-zero. Types 36 and 45 explode and stop; other kinds
      // do nothing.
      switch(sprite.typeParam) {
      case 11:
      case 103:
         spawnDefaultEffect(sprite.pos[0], sprite.pos[1]);
         break;
      case 28:
         if(sprite.params[1] != 0) {
            spawnEffect(sprite.pos[0], sprite.pos[1] - 2048, 1);
         }
         break;
      case 36:
      case 45:
         spawnEffect(sprite.pos[0], sprite.pos[1], 1);
         sprite.stop();
      }

   }

   static void updateKind47(Sprite sprite) {
      // nearTarget is set while overlapping but is not cleared on leaving; only nearPlayer goes
      // false.
      if(rectsIntersect(sprite.bounds, Sprite.player.bounds)) {
         World.nearPlayer = true;
         World.hero.nearTarget = sprite.owner;
      } else {
         World.nearPlayer = false;
      }

   }

   /**
    * Sprite.firstRun gates the spawning in updateKind48.
    */
   public static void enableTargeting() {
      Sprite.firstRun = true;
   }

   public static void disableTargeting() {
      Sprite.firstRun = false;
   }

   /**
    * path[0] is a spawn cooldown and path[1] the number of live children, which updateKind49
    * decrements. params[2] names the source sprite, and params[3] is both the child cap and the
    * spread in 16-pixel units.
    */
   public static void updateKind48(Sprite emitter) {
      if(emitter.path == null) {
         emitter.path = new int[2];
      }

      if(emitter.path[0] > 0) {
         --emitter.path[0];
      }

      int sourceIndex;
      if(hasAliveSprite(sourceIndex = emitter.params[2])) {
         if(emitter.path[0] != 0 && emitter.path[1] == emitter.params[3]) {
            return;
         }

         // A spawn is tried only on every fourth play frame, while the source overlaps the
         // emitter, the cap is not reached and firstRun is set.
         if((GameCanvas.playFrames & 3) == 0 && rectsIntersect(emitter.bounds, Sprite.listB[sourceIndex].bounds) && emitter.path[1] < emitter.params[3] && Sprite.firstRun) {
            // The child lands at the source position shifted randomly by up to params[3] * 16
            // pixels on each axis, then clamped into the emitter's bounds; params[3] of 2 gives up
            // to 32 pixels.
            int x = Sprite.listB[sourceIndex].pos[0] + (GameCanvas.randRange(-emitter.params[3] * 16, emitter.params[3] * 16) << 8);
            int y = Sprite.listB[sourceIndex].pos[1] + (GameCanvas.randRange(-emitter.params[3] * 16, emitter.params[3] * 16) << 8);
            if(x < emitter.bounds[0]) {
               x = emitter.bounds[0];
            } else if(x > emitter.bounds[2]) {
               x = emitter.bounds[2];
            }

            if(y < emitter.bounds[1]) {
               y = emitter.bounds[1];
            } else if(y > emitter.bounds[3]) {
               y = emitter.bounds[3];
            }

            emitter.spawnChild(x, y);
            ++emitter.path[1];
            emitter.path[0] = Sprite.countItems(12, 5, false);
         }
      }
   }

   static void updateKind49(Sprite sprite) {
      // On sequence 5, a type 8 effect appears a set number of frames before the animation ends.
      // Subtracting -25600 places both effects 100 pixels below the sprite.
      if(sprite.sequence == 5 && sprite.frame == sprite.totalFrameTime(sprite.sequence) - Sprite.countItems(6, 8, false)) {
         spawnEffect(sprite.pos[0], sprite.pos[1] - -25600, 8);
      } else if(sprite.animDone) {
         if(sprite.sequence == 5) {
            spawnEffect(sprite.pos[0], sprite.pos[1] - -25600, 1);
         } else if(sprite.sequence == 5) {
            World.resetSelection();
         }

         // Lowering the owner's child count frees room for the emitter to spawn again.
         if(sprite.owner != null && sprite.owner.path != null) {
            --sprite.owner.path[1];
         }

         sprite.active = false;
      }

   }

   static void updateKind50(Sprite target) {
      // While the hero is inside, the zone sets flag bit 16, becomes the selected target and takes
      // params[3] as the target count. A secondary target from params[2] is kept only when the
      // count is non-zero and that sprite is alive; otherwise the count drops to 0.
      if(rectsIntersect(target.getBounds(), World.hero.getBounds())) {
         World.stateFlags = GameController.orBits(World.stateFlags, 16);
         World.selectedTarget = target;
         World.targetCount = target.params[3];
         if(target.params[3] != 0 && target.params[2] >= 0 && hasAliveSprite(target.params[2])) {
            World.secondaryTarget = Sprite.listB[target.params[2]];
         } else {
            World.secondaryTarget = null;
            World.targetCount = 0;
         }
      } else if(World.selectedTarget == target) {
         World.stateFlags = GameController.clearBits(World.stateFlags, 16);
         World.selectedTarget = null;
         World.secondaryTarget = null;
         World.resetSelection();
      }

   }

   public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      // Converts fixed-point world points to screen pixels with the same camera offsets
      // renderSprites uses.
      graphics.drawLine((x1 >> 8) - (GameCanvas.cameraX - 0), (y1 >> 8) - (GameCanvas.cameraY - 12), (x2 >> 8) - (GameCanvas.cameraX - 0), (y2 >> 8) - (GameCanvas.cameraY - 12));
   }

   static void updateKind51(Sprite sprite) {
      // params[2] names the listB sprite to modify; an index past the list or an empty entry ends
      // the update.
      if(sprite.params[2] >= Sprite.listB.length) {
         return;
      }

      if(Sprite.listB[sprite.params[2]] == null) {
         return;
      }

      Sprite target = Sprite.listB[sprite.params[2]];
      if(rectsIntersect(sprite.bounds, target.bounds)) {
         // On overlap, params[3] is shifted into fixed point and written to the target's params[0]
         // when dir is 0, or params[7] when dir is 1; other dir values change nothing.
         switch(sprite.dir) {
         case 0:
            target.params[0] = sprite.params[3] << 8;
            break;
         case 1:
            target.params[7] = sprite.params[3] << 8;
            break;
         default:
            break;
         }
      }
   }

   static void updateKind55(Sprite sprite) {
      sprite.turnBy(Sprite.widthIndex);
      Sprite player;
      // Tests the segment from the sprite to the point in path[0] and path[1] against the player's
      // bounds; a hit puts a type 8 effect at both ends and stops the sprite.
      if(clipSegmentToRect((player = Sprite.player).getBounds(), sprite.pos[0], sprite.pos[1], sprite.path[0], sprite.path[1])) {
         spawnEffect(sprite.pos[0], sprite.pos[1], 8);
         spawnEffect(player.pos[0], player.pos[1], 8);
         sprite.stop();
      }

   }

   /**
    * sequence / 16 selects a row of tableA, which holds pairs of (sequence within the group,
    * tableB index); sequence 35 looks for 3 in row 2. The offset pair is read from that tableB
    * entry at twice the previous frame index. The result is the shared Sprite.tmpOffset,
    * overwritten by the next call; null means no offset is defined.
    */
   public static int[] lookupSpriteFrame(Sprite sprite) {
      if(sprite == null) {
         return null;
      }

      Sprite.tmpOffset[0] = 0;
      Sprite.tmpOffset[1] = 0;
      int group;
      if((group = sprite.sequence / 16) < Sprite.tableA.length && Sprite.tableA[group] != null) {
         int sequence = sprite.sequence % 16;
         int i;
         for(i = 0; i < Sprite.tableA[group].length && Sprite.tableA[group][i] != sequence; i += 2) {
         }

         if(i >= Sprite.tableA[group].length) {
            return null;
         }

         byte tableIndex;
         if((tableIndex = Sprite.tableA[group][i + 1]) < Sprite.tableB.length && Sprite.tableB[tableIndex] != null) {
            int offsetIndex;
            if((offsetIndex = Sprite.prevFrameIndex(sprite.frames, sprite.sequence, sprite.frame) << 1) >= Sprite.tableB[tableIndex].length) {
               return null;
            }

            Sprite.tmpOffset[0] = Sprite.tableB[tableIndex][offsetIndex];
            Sprite.tmpOffset[1] = Sprite.tableB[tableIndex][offsetIndex + 1];
            return Sprite.tmpOffset;
         }

         return null;
      }

      return null;
   }

   /**
    * The path presets are read by updateRotatedBounds: path[2] (32) is the box size in pixels and
    * path[3] (40) the reach factor.
    */
   public static Sprite createOwnedSprite(int type, int variant, int x, int y, int layer, int behavior, Sprite owner) {
      Sprite sprite;
      (sprite = new Sprite(type, variant, x, y, layer, behavior)).path = new int[8];
      sprite.path[0] = 3000;
      sprite.path[1] = 384;
      sprite.path[2] = 32;
      sprite.path[3] = 40;
      sprite.path[4] = 0;
      sprite.path[5] = 0;
      sprite.owner = owner;
      sprite.MASK |= 8;
      return sprite;
   }

   /**
    * Builds bounds from three equal boxes: one at the sprite and two pushed forward and backward
    * along the heading in the high byte of dir. That heading runs in 16 steps of 360/16 degrees.
    * Example: path[2] of 32 gives half-size 16 << 8 = 4096, so each box is 32 pixels square before
    * the trims.
    */
   public static void updateRotatedBounds(Sprite sprite) {
      Sprite.pointCount = 3;
      Sprite.focus = sprite.path[2] / 2 << 8;
      Sprite.cinematic = Sprite.focus;
      // Clears flag bits 262144 and 524288.
      sprite.flags &= -786433;
      int reachX = sprite.path[3] * Camera.sin((sprite.dir >> 8) * 360 / 16) / 3;
      int reachY = sprite.path[3] * Camera.cos((sprite.dir >> 8) * 360 / 16) / 3;
      int octant;
      // (heading + 4) % 8 picks a trim: 2 and 6 shorten the vertical reach to 90% and trim the box
      // by 2 pixels on both axes, 1 and 7 to 95% with 2 pixels off the height, 3 and 5 to 85% with
      // 2 pixels off the width, and 4 to 80%.
      if((octant = ((sprite.dir >> 8) + 4) % 8) != 2 && octant != 6) {
         if(octant != 1 && octant != 7) {
            if(octant != 3 && octant != 5) {
               if(octant == 4) {
                  reachY = reachY * 80 / 100;
               }
            } else {
               reachY = reachY * 85 / 100;
               Sprite.cinematic -= 256;
            }
         } else {
            reachY = reachY * 95 / 100;
            Sprite.focus -= 256;
         }
      } else {
         reachY = reachY * 90 / 100;
         Sprite.focus -= 256;
         Sprite.cinematic -= 256;
      }

      Sprite.pointWidth = Sprite.cinematic * 2;
      Sprite.pointHeight = Sprite.focus * 2;
      Sprite.pointX[0] = sprite.pos[0] - Sprite.cinematic;
      Sprite.pointY[0] = sprite.pos[1] - Sprite.focus;
      Sprite.pointX[1] = sprite.pos[0] + reachX - Sprite.cinematic;
      Sprite.pointY[1] = sprite.pos[1] - reachY - Sprite.focus;
      Sprite.pointX[2] = sprite.pos[0] - reachX - Sprite.cinematic;
      Sprite.pointY[2] = sprite.pos[1] + reachY - Sprite.focus;
      // The bounds are the union of the three boxes, so any heading is covered by a single
      // axis-aligned rectangle.
      sprite.bounds[0] = Math.min(Sprite.pointX[0], Math.min(Sprite.pointX[1], Sprite.pointX[2]));
      sprite.bounds[1] = Math.min(Sprite.pointY[0], Math.min(Sprite.pointY[1], Sprite.pointY[2]));
      sprite.bounds[2] = Math.max(Sprite.pointX[0] + Sprite.pointWidth, Math.max(Sprite.pointX[1] + Sprite.pointWidth, Sprite.pointX[2] + Sprite.pointWidth));
      sprite.bounds[3] = Math.max(Sprite.pointY[0] + Sprite.pointHeight, Math.max(Sprite.pointY[1] + Sprite.pointHeight, Sprite.pointY[2] + Sprite.pointHeight));
   }
}
