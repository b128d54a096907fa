/*
 * Loads one map layer from a binary stream and draws it as an isometric world, with the hero and
 * the current script step on top. load reads the sections in a fixed order: a nibble-packed tile
 * grid, objects, a condition table, an action table, groups that tie condition indices to action
 * indices, a '|'-separated UTF-16 string table and an optional encounter list. render decides
 * whether the world is drawn and then overlays dialogue, a message or full-screen text for the
 * running action. drawWorld composes each frame in GameScreen.altBuffer and shares a cache with
 * GameScreen: backBuffer holds the last composite made at the rest position, keyed by cachedX,
 * cachedY and cachedLayer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

   /**
    * Tiles are indexed tiles[row][col], with rows bounded by mapHeight and columns by mapWidth;
    * isWalkable and drawWorld treat x as the row and y as the column.
    */
   public byte mapWidth;
   public byte mapHeight;
   public byte objectCount;
   /**
    * Compared with GameScreen.cachedLayer so that a cached background from another layer is never
    * reused.
    */
   private byte layer;
   /**
    * Each value is 0..15 from one nibble; the low three bits pick a tile sprite, with 7 meaning
    * empty, and only values below 7 are walkable.
    */
   public byte[][] tiles;
   public byte[] objectX;
   public byte[] objectY;
   public byte[] objectImage;
   /**
    * An object is drawn only while this is positive.
    */
   public byte[] objectVisible;
   /**
    * The map cell drawn at the base point (73,94); load does not set it.
    */
   public byte originX;
   public byte originY;
   public byte groupCount;
   private byte conditionCount;
   private byte actionCount;
   private byte stringCount;
   /**
    * Per group, lists of indices into the parallel condition arrays below; actions holds the same
    * for the action arrays.
    */
   public byte[][] conditions;
   public byte[][] actions;
   public byte[] groupTypes;
   /**
    * Type and arg1 arrays hold one entry per record; the arg2..arg4 arrays can be shorter, because
    * only the first N records carry those arguments.
    */
   public byte[] conditionType;
   public byte[] actionType;
   public byte[] conditionArg1;
   public byte[] conditionArg2;
   public byte[] conditionArg3;
   public byte[] conditionArg4;
   public byte[] actionArg1;
   public byte[] actionArg2;
   public byte[] actionArg3;
   public byte[] actionArg4;
   public String text;
   /**
    * Inclusive character bounds of each string-table entry within text.
    */
   public short[] textStart;
   public short[] textEnd;
   public byte encounterCount;
   public byte battleGround;
   public byte[] encounterEnemies;
   public byte[] encounterFrames;
   /**
    * Shared by every map; it draws and hit-tests tile and object images.
    */
   public static SpriteBank sprites;
   /**
    * Advanced on each drawWorld call that draws the hero: animTick cycles 0..7 for the rest
    * animation and animFrame cycles 0..3 for walking.
    */
   public int animTick = 0;
   public int animFrame = 0;
   /**
    * Timing strings, rewritten on each draw with the milliseconds spent in a stage.
    */
   public static String debugDrawBufText = "0";
   public static String debugDrawTiledText = "0";
   public static String debugObjectText = "0";
   public static String debugSaveText = "0";
   public static String debugPeopleText = "0";
   public static String debugScreenText = "0";


   /**
    * Reads sections strictly in stream order, so the data must match this layout exactly. Counts
    * are signed bytes, so a count above 127 reads negative and the array allocation throws
    * NegativeArraySizeException.
    */
   public void load(InputStream stream, byte layer) throws IOException {
      this.layer = layer;
      DataInputStream in = new DataInputStream(stream);
      // Height is read before width.
      this.mapHeight = in.readByte();
      this.mapWidth = in.readByte();
      this.tiles = new byte[this.mapHeight][this.mapWidth];
      // tiles are packed two per byte, high nibble first
      byte[] bytes = new byte[this.mapHeight * this.mapWidth + 1 >> 1];
      // Rounds up, e.g. 5 rows by 3 columns is 15 nibbles, which need (15+1)>>1 = 8 bytes; the
      // last low nibble goes unused.
      in.readFully(bytes);
      int index = 0;
      boolean shift = true;

      byte j;
      // The outer loop runs over columns and the inner one over rows, so consecutive nibbles fill
      // down one column before moving to the next.
      for(int y = 0; y < this.mapWidth; ++y) {
         for(j = 0; j < this.mapHeight; ++j) {
            // The byte is sign-extended before the shift, so the mask keeps only one nibble: 0xA3
            // gives 10 and then 3.
            this.tiles[j][y] = shift?(byte)(bytes[index] >>> 4 & 15):(byte)(bytes[index] & 15);
            // index moves on only after both nibbles of a byte are used.
            shift = !shift;
            if(shift) {
               ++index;
            }
         }
      }

      // Each object is four bytes: row, column, sprite and visibility.
      this.objectCount = in.readByte();
      this.objectX = new byte[this.objectCount];
      this.objectY = new byte[this.objectCount];
      this.objectImage = new byte[this.objectCount];
      this.objectVisible = new byte[this.objectCount];

      byte i;
      for(i = 0; i < this.objectCount; ++i) {
         this.objectX[i] = in.readByte();
         this.objectY[i] = in.readByte();
         this.objectImage[i] = in.readByte();
         this.objectVisible[i] = in.readByte();
      }

      // The total record count comes first, then how many leading records carry arg2, arg3 and
      // arg4.
      this.conditionCount = in.readByte();
      byte conditionArg2Count = in.readByte();
      byte conditionArg3Count = in.readByte();
      byte conditionArg4Count = in.readByte();
      this.conditionType = new byte[this.conditionCount];
      this.conditionArg1 = new byte[this.conditionCount];
      this.conditionArg2 = new byte[conditionArg2Count];
      this.conditionArg3 = new byte[conditionArg3Count];
      this.conditionArg4 = new byte[conditionArg4Count];

      // Type 1 records carry no first argument. The other three arguments are present only in the
      // first conditionArg2Count, conditionArg3Count and conditionArg4Count records.
      for(byte k = 0; k < this.conditionCount; ++k) {
         this.conditionType[k] = in.readByte();
         // A skipped arg1 stays 0 in the array.
         if(this.conditionType[k] != 1) {
            this.conditionArg1[k] = in.readByte();
         }

         if(k < conditionArg2Count) {
            this.conditionArg2[k] = in.readByte();
         }

         if(k < conditionArg3Count) {
            this.conditionArg3[k] = in.readByte();
         }

         if(k < conditionArg4Count) {
            this.conditionArg4[k] = in.readByte();
         }
      }

      this.actionCount = in.readByte();
      byte actionArg2Count = in.readByte();
      byte actionArg3Count = in.readByte();
      byte actionArg4Count = in.readByte();
      this.actionType = new byte[this.actionCount];
      this.actionArg1 = new byte[this.actionCount];
      this.actionArg2 = new byte[actionArg2Count];
      this.actionArg3 = new byte[actionArg3Count];
      this.actionArg4 = new byte[actionArg4Count];

      // Types 1 and 16 carry no first argument. The other three follow the same count rule as for
      // conditions.
      for(byte l = 0; l < this.actionCount; ++l) {
         this.actionType[l] = in.readByte();
         if(this.actionType[l] != 1 && this.actionType[l] != 16) {
            this.actionArg1[l] = in.readByte();
         }

         if(l < actionArg2Count) {
            this.actionArg2[l] = in.readByte();
         }

         if(l < actionArg3Count) {
            this.actionArg3[l] = in.readByte();
         }

         if(l < actionArg4Count) {
            this.actionArg4[l] = in.readByte();
         }
      }

      this.groupCount = in.readByte();
      this.conditions = new byte[this.groupCount][];
      this.actions = new byte[this.groupCount][];
      this.groupTypes = new byte[this.groupCount];

      // Each group is a type byte, a counted list of condition indices, then a counted list of
      // action indices.
      for(byte m = 0; m < this.groupCount; ++m) {
         // Group type, then the condition count and that many condition indices.
         this.groupTypes[m] = in.readByte();
         byte cc = in.readByte();
         this.conditions[m] = new byte[cc];

         byte n;
         for(n = 0; n < cc; ++n) {
            this.conditions[m][n] = in.readByte();
         }

         // n is reused here as the action count.
         n = in.readByte();
         this.actions[m] = new byte[n];

         for(byte o = 0; o < n; ++o) {
            this.actions[m][o] = in.readByte();
         }
      }

      // After the entry count comes the text length in bytes as a big-endian 16-bit value.
      this.stringCount = in.readByte();
      int high = in.readUnsignedByte();
      int low = in.readUnsignedByte();
      int len = (high << 8) + low;
      // Entry count plus one slots: the text must hold at most stringCount separators, or the
      // split below runs past the arrays.
      this.textStart = new short[this.stringCount + 1];
      this.textEnd = new short[this.stringCount + 1];
      byte[] tmp = new byte[len];
      in.readFully(tmp);
      StringBuffer ret = new StringBuffer();

      int p;
      // Each big-endian byte pair forms one UTF-16 char, so len must be even; bytes 0x00,0x41 give
      // 'A'. Casting to char keeps the low 16 bits, so a high byte of 0x80 or more still comes out
      // right.
      for(p = 0; p < len; p += 2) {
         ret.append((char)((tmp[p] << 8) + (tmp[p + 1] & 255)));
      }

      this.text = new String(ret);
      // entries of the string table are separated by '|'
      byte part = 0;
      short lastBar = -1;

      short s;
      // Walks the chars; for "ab|c", entry 0 is 0..1, the bar at 2 closes it, and entry 1 starts
      // at 3.
      for(s = 0; s < len >> 1; ++s) {
         if(ret.charAt(s) == 124) {
            this.textStart[part] = (short)(lastBar + 1);
            // An entry right before a bar can be empty, e.g. "|x" gives entry 0 as 0..-1, which
            // substring turns into "".
            this.textEnd[part] = (short)(s - 1);
            ++part;
            lastBar = s;
         }
      }

      // The text after the last bar, or the whole text if there is none, becomes the final entry.
      this.textStart[part] = (short)(lastBar + 1);
      this.textEnd[part] = (short)((len >> 1) - 1);
      this.encounterCount = in.readByte();
      // A byte with its top bit set reads negative and is treated like zero: nothing is read, and
      // the encounter arrays keep their earlier values.
      if(this.encounterCount > 0) {
         // high nibble is the battle ground's sprite, low nibble is the number of encounters
         this.battleGround = (byte)(this.encounterCount >> 4);
         this.encounterCount = (byte)(this.encounterCount & 15);
         // For example, 0x23 gives battleGround 2 and three enemy/frame pairs.
         this.encounterEnemies = new byte[this.encounterCount];
         this.encounterFrames = new byte[this.encounterCount];

         // s is reused as the encounter index; each encounter is an enemy byte followed by a frame
         // byte.
         for(s = 0; s < this.encounterCount; ++s) {
            this.encounterEnemies[s] = in.readByte();
            this.encounterFrames[s] = in.readByte();
         }
      }

   }

   /**
    * x is the row (bounded by mapHeight) and y the column; cells off the map are never walkable,
    * and tile values 7..15 block movement.
    */
   public boolean isWalkable(int x, int y) {
      return x >= 0 && y >= 0 && x < this.mapHeight && y < this.mapWidth?this.tiles[x][y] < 7:false;
   }


   /**
    * Builds the frame in altBuffer: world, then hero, then objects in front of the hero, and
    * finally copies it to graphics. When the hero is not at the rest cell, the world is drawn half
    * a tile (8,4) toward the move direction; dirs 1, 3, 5 and 7 set that shift, and 0, 2, 4 and 6
    * set none.
    */
   private void drawWorld(Graphics graphics, int dir, int x, int y) {

      byte baseX,baseY;
      int restView;

      // At the rest cell the view is unshifted, and only then may the cache be refreshed below.
      if(GameScreen.restX == x && GameScreen.restY == y) {
		    baseX = 73;
    		baseY = 94;
  		restView = 1;
      }else{
		    baseX = (byte)(73 + (dir == 1 || dir == 7?-8:0) + (dir == 3 || dir == 5?8:0));
    		baseY = (byte)(94 + (dir == 1 || dir == 3?-4:0) + (dir == 7 || dir == 5?4:0));
		    restView = 0;
      }

      long startTime = System.currentTimeMillis();

      // The whole 176x220 buffer is cleared black.
      Graphics altG = GameScreen.altBuffer.getGraphics();
      altG.setColor(0);
      altG.fillRect(0, 0, 176, 220);

      // redraw everything unless the cached background is only one tile away
      if(GameScreen.backBuffer == null || GameScreen.cachedLayer != this.layer || Math.abs(GameScreen.cachedX - this.originX) + Math.abs(GameScreen.cachedY - this.originY) > 1) {
        // Rows then columns, so a cell drawn later lies lower on screen and overlaps those drawn
        // before it.
        for(byte i = 0; i < this.mapHeight; ++i) {
          for(byte j = 0; j < this.mapWidth; ++j) {
            if((this.tiles[i][j] & 7) != 7) {
              // Cell (originX+1, originY) lands at (base+16, base+8); a column step gives (-16,
              // +8).
              this.sprites.draw(altG, this.tiles[i][j] & 7, baseX + (i - this.originX << 4) - (j - this.originY << 4), baseY + (i - this.originX << 3) + (j - this.originY << 3));
            }
          }
        }

        // Objects come after all tiles, so they appear above them.
        for(byte k = 0; k < this.objectCount; ++k) {
          if(this.objectVisible[k] > 0) {
            this.sprites.draw(altG, this.objectImage[k], baseX + ((this.objectX[k] - this.originX) << 4) - ((this.objectY[k] - this.originY) << 4), baseY + ((this.objectX[k] - this.originX) << 3) + ((this.objectY[k] - this.originY) << 3));
          }
        }

      }else {
        boolean objectDrawn = false;

     	// Shifts the cached image by the origin difference; cached (5,5) with origin (4,5) gives
     	// (16,8).
     	byte offsetX = (byte)((GameScreen.cachedX - this.originX << 4) - (GameScreen.cachedY - this.originY << 4));
		byte offsetY = (byte)((GameScreen.cachedX - this.originX << 3) + (GameScreen.cachedY - this.originY << 3));
		if(restView == 0) {
          // While walking, the cached image takes the same half-tile shift as the base point.
          byte shiftX = (byte)(-(dir == 1?8:0) - (dir == 7?8:0) + (dir == 3?8:0) + (dir == 5?8:0));
          byte shiftY = (byte)(-(dir == 1?4:0) + (dir == 7?4:0) - (dir == 3?4:0) + (dir == 5?4:0));
  		  offsetX += shiftX;
  		  offsetY += shiftY;
    	}

        altG.setColor(0);
        altG.fillRect(0, 0, 176, 220);
        // Anchor 20 is TOP|LEFT.
        altG.drawImage(GameScreen.backBuffer, offsetX, offsetY, 20);
        debugDrawBufText = "drawBufG: " + (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
		// When the origin is unchanged but the hero is mid-step, every clause below passes, so all
		// non-empty tiles are redrawn over the shifted cache.
		if(offsetX != 0 || offsetY != 0) {
	        for(byte l = 0; l < this.mapHeight; ++l) {
            	for(byte col = 0; col < this.mapWidth; ++col) {
              		if((this.tiles[l][col] & 7) != 7) {
						int screenX = baseX + (l - this.originX << 4) - (col - this.originY << 4);
         				int screenY = baseY + (l - this.originX << 3) + (col - this.originY << 3);
                 		// Each clause applies only for one direction the origin moved; e.g. when
                 		// cachedX > originX, only tiles with screenX < 16 or screenY < 8 pass,
                 		// i.e. the strip the shifted cache leaves uncovered.
                 		if((GameScreen.cachedX <= this.originX || screenX < 16 || screenY < 8) && (GameScreen.cachedY >= this.originY || screenX < 16 || screenY >= 194) && (GameScreen.cachedX >= this.originX || screenX >= 137 || screenY >= 194) && (GameScreen.cachedY <= this.originY || screenX >= 137 || screenY < 8)) {
                    		this.sprites.draw(altG, this.tiles[l][col] & 7, (short)screenX, (short)screenY);
                 		}
         		  	}
				}
	      	}
		}

        debugDrawTiledText = "drawTiled: " + (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();

        // Objects are redrawn only when the view moved or the layer changed.
        if(GameScreen.cachedX != this.originX || GameScreen.cachedY != this.originY || GameScreen.cachedLayer != this.layer) {
          for(byte obj = 0; obj < this.objectCount; ++obj) {
            if(this.objectVisible[obj] > 0) {
              short objX = (short)(baseX + (this.objectX[obj] - this.originX) * 16 - (this.objectY[obj] - this.originY) * 16);
              short objY = (short)(baseY + (this.objectX[obj] - this.originX) * 8 + (this.objectY[obj] - this.originY) * 8);
              // For each direction the origin moved, an object is drawn only if sprites.overlaps
              // is false for that direction's rectangle. Once one object is drawn, objectDrawn
              // makes every later visible object draw too, so later objects still overlap earlier
              // ones.
              if(objectDrawn || (GameScreen.cachedX <= this.originX || !this.sprites.overlaps(this.objectImage[obj], objX, objY, 16, 8, 175, 219)) && (GameScreen.cachedY >= this.originY || !this.sprites.overlaps(this.objectImage[obj], objX, objY, 16, 0, 175, 203)) && (GameScreen.cachedX >= this.originX || !this.sprites.overlaps(this.objectImage[obj], objX, objY, 0, 0, 145, 203)) && (GameScreen.cachedY <= this.originY || !this.sprites.overlaps(this.objectImage[obj], objX, objY, 0, 8, 145, 219))) {
                this.sprites.draw(altG, this.objectImage[obj], objX, objY);
                objectDrawn = true;
              }
            }
          }
        }
      }

      // The composite is saved before the hero is drawn, so backBuffer never holds the hero. The
      // cache keys are updated here only at the rest cell and only when the origin or layer
      // changed.
      if(restView != 0 && (GameScreen.cachedX != this.originX || GameScreen.cachedY != this.originY || GameScreen.cachedLayer != this.layer)) {
        GameScreen.cachedLayer = this.layer;
        GameScreen.cachedX = this.originX;
        GameScreen.cachedY = this.originY;
        graphics.drawImage(GameScreen.altBuffer, 0, 0, 20);
        debugObjectText = "drawObject: " + (System.currentTimeMillis() - startTime);
        long saveStart = System.currentTimeMillis();
        GameScreen.backBuffer.getGraphics().drawImage(GameScreen.altBuffer, 0, 0, 20);
        debugSaveText = "Save SB: " + (System.currentTimeMillis() - saveStart);
        startTime = System.currentTimeMillis();
      }

      // The hero is drawn only when its cell is on the map.
      if(x >= 0 && y >= 0 && x < this.mapHeight && y < this.mapWidth) {

        // Each counter wraps right after it is incremented, so animTick stays in 0..7 and
        // animFrame in 0..3.
        ++this.animTick;
        ++this.animFrame;
        if(this.animFrame == 4) {
          this.animFrame = 0;
        }

        if(this.animTick == 8) {
          this.animTick = 0;
        }

        // Placed from the fixed point (73,94), not the shifted base, so the world moves under the
        // hero during a step.
        int heroX = 73 + (x - this.originX << 4) - (y - this.originY << 4);
        int heroY = 94 + (x - this.originX << 3) + (y - this.originY << 3);
        // Dirs pair up into four sprite groups: 0-1 use frames 0..3, 2-3 use 4..7, 4-5 use 8..11
        // and 6-7 use 12..15. At rest the first two frames of a group alternate every four ticks,
        // and walking alternates the third and fourth every two. A dir of 8 or more draws no hero.
        if(dir < 2) {
          if(restView != 0) {
            if(this.animTick < 4) {
              GameScreen.manSprite.draw(altG, 0, heroX, heroY);
            } else if(this.animTick < 8) {
              GameScreen.manSprite.draw(altG, 1, heroX, heroY);
            } else {
              this.animTick = 0;
              GameScreen.manSprite.draw(altG, 0, heroX, heroY);
            }
          } else if(this.animFrame < 2) {
            GameScreen.manSprite.draw(altG, 2, heroX, heroY);
          } else if(this.animFrame < 4) {
            GameScreen.manSprite.draw(altG, 3, heroX, heroY);
          } else if(this.animFrame < 5) {
            GameScreen.manSprite.draw(altG, 1, heroX, heroY);
            this.animFrame = 0;
          } else {
            GameScreen.manSprite.draw(altG, 2, heroX, heroY);
            this.animFrame = 0;
          }
        } else if(dir < 4) {
          if(restView != 0) {
            if(this.animTick < 4) {
              GameScreen.manSprite.draw(altG, 4, heroX, heroY);
            } else if(this.animTick < 8) {
              GameScreen.manSprite.draw(altG, 5, heroX, heroY);
            } else {
              this.animTick = 0;
              GameScreen.manSprite.draw(altG, 4, heroX, heroY);
            }
          } else if(this.animFrame < 2) {
            GameScreen.manSprite.draw(altG, 6, heroX, heroY);
          } else if(this.animFrame < 4) {
            GameScreen.manSprite.draw(altG, 7, heroX, heroY);
          } else if(this.animFrame < 5) {
            GameScreen.manSprite.draw(altG, 5, heroX, heroY);
            this.animFrame = 0;
          } else {
            GameScreen.manSprite.draw(altG, 6, heroX, heroY);
            this.animFrame = 0;
          }
        } else if(dir < 6) {
          if(restView != 0) {
            if(this.animTick < 4) {
              GameScreen.manSprite.draw(altG, 8, heroX, heroY);
            } else if(this.animTick < 8) {
              GameScreen.manSprite.draw(altG, 9, heroX, heroY);
            } else {
              this.animTick = 0;
              GameScreen.manSprite.draw(altG, 8, heroX, heroY);
            }
          } else if(this.animFrame < 2) {
            GameScreen.manSprite.draw(altG, 10, heroX, heroY);
          } else if(this.animFrame < 4) {
            GameScreen.manSprite.draw(altG, 11, heroX, heroY);
          } else if(this.animFrame < 5) {
            GameScreen.manSprite.draw(altG, 9, heroX, heroY);
            this.animFrame = 0;
          } else {
            GameScreen.manSprite.draw(altG, 10, heroX, heroY);
            this.animFrame = 0;
          }
        } else if(dir < 8) {
          if(restView != 0) {
            if(this.animTick < 4) {
              GameScreen.manSprite.draw(altG, 12, heroX, heroY);
            } else if(this.animTick < 8) {
              GameScreen.manSprite.draw(altG, 13, heroX, heroY);
            } else {
              this.animTick = 0;
              GameScreen.manSprite.draw(altG, 12, heroX, heroY);

            }
          } else if(this.animFrame < 2) {
            GameScreen.manSprite.draw(altG, 14, heroX, heroY);
          } else if(this.animFrame < 4) {
            GameScreen.manSprite.draw(altG, 15, heroX, heroY);
          } else if(this.animFrame < 5) {

            GameScreen.manSprite.draw(altG, 13, heroX, heroY);
            this.animFrame = 0;
          } else {
            GameScreen.manSprite.draw(altG, 14, heroX, heroY);
            this.animFrame = 0;
          }
        }

        // redraw objects in front of the hero inside the hero's area
        altG.setClip(77, 77, 22, 40);

        // An object is redrawn over the hero only if it is visible, at or beyond the hero or rest
        // cell in both coordinates, on neither of those cells, and overlapsClip finds its sprite
        // meeting the hero's rectangle.
        for(byte obj = 0; obj < this.objectCount; ++obj) {
          if(this.objectVisible[obj] > 0 && (x <= this.objectX[obj] && y <= this.objectY[obj] || GameScreen.restX <= this.objectX[obj] && GameScreen.restY <= this.objectY[obj]) && (x != this.objectX[obj] || y != this.objectY[obj]) && (GameScreen.restX != this.objectX[obj] || GameScreen.restY != this.objectY[obj]) && this.sprites.overlapsClip(this.objectImage[obj], baseX + (this.objectX[obj] - this.originX << 4) - (this.objectY[obj] - this.originY << 4), baseY + (this.objectX[obj] - this.originX << 3) + (this.objectY[obj] - this.originY << 3), 77 + (x - this.originX << 4) - (y - this.originY << 4), 77 + (x - this.originX << 3) + (y - this.originY << 3), 98 + (x - this.originX << 4) - (y - this.originY << 4), 116 + (x - this.originX << 3) + (y - this.originY << 3))) {
            this.sprites.draw(altG, this.objectImage[obj], baseX + (this.objectX[obj] - this.originX << 4) - (this.objectY[obj] - this.originY << 4), baseY + (this.objectX[obj] - this.originX << 3) + (this.objectY[obj] - this.originY << 3));
          }
        }

        // Restores the full clip so later drawing is not confined to the hero's area.
        altG.setClip(0, 0, 176, 220);
    	}

      debugPeopleText = "draw People: " + (System.currentTimeMillis() - startTime);
      long screenStart = System.currentTimeMillis();
      graphics.drawImage(GameScreen.altBuffer, 0, 0, 20);
      debugScreenText = "draw Screen: " + (System.currentTimeMillis() - screenStart);
      // Checked after the frame is drawn; e.g. chapter 2 with passCount 1 sets screen 31.
      if(GameScreen.chapter >= 1 && GameScreen.passCount <= GameScreen.chapter - 1) {
         GameScreen.screen = 31;
      }

   }

   public void render(Graphics graphics, int dir, int x, int y) {
      // A type 8 step fills the whole screen itself, so the world is not drawn under it. scriptId
      // and scriptStep must index actions.
      if(GameScreen.instance.scriptId != -1 && this.actionType[this.actions[GameScreen.instance.scriptId][GameScreen.scriptStep]] == 8) {
         ;
      } else {
         this.drawWorld(graphics, dir, x, y);
      }

      // The overlay is drawn only while a script runs, on top of whatever the world drew.
      if(GameScreen.instance.scriptId == -1) {
         ;
      } else {
         // Index into the action tables for the current step of the running script.
         byte index = this.actions[GameScreen.instance.scriptId][GameScreen.scriptStep];
         int ypos;
         String text;
         switch(this.actionType[index]) {
         // Dialogue: speakers 1 and 2 prepend a speaker prefix ending in a full-width colon.
         case 6:
            // Top edge of the dialogue panel.
            ypos = 150;
            // The string index comes from actionArg2, so this action must be among the first
            // actionArg2Count records.
            text = this.text.substring(this.textStart[this.actionArg2[index]], this.textEnd[this.actionArg2[index]] + 1);
            if(this.actionArg1[index] == 1) {
               text = "迈克尔：" + text;
            }

            if(this.actionArg1[index] == 2) {
               text = "林肯：" + text;
            }

            GameScreen.drawPanel(graphics, 0, ypos + 1, 174, 218, true);
            // Each page holds two lines of textScale chars, and subIndex picks the page; with
            // textScale 10, page 1 covers chars 20..39, cut at the text's end.
            int offset = GameScreen.subIndex * GameScreen.textScale * 2;
            text = text.substring(offset, offset + (GameScreen.textScale << 1) < text.length()?offset + (GameScreen.textScale << 1):text.length());

            graphics.setColor(16777215);
            // Text is centered on textScale full-width chars, and two lines plus a quarter-line
            // gap are centered below ypos. With textScale 10, char width 16 and font height 16, x
            // = (176-160)>>1 = 8 and y = ((220-150-32-4)>>1)+150 = 167; a second line goes at 187.
            if(text.length() <= GameScreen.textScale) {
               graphics.drawString(text, 176 - GameScreen.textScale * GameScreen.font.charWidth('中') >> 1, (220 - ypos - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + ypos, 20);
            } else {
               graphics.drawString(text.substring(0, GameScreen.textScale), 176 - GameScreen.textScale * GameScreen.font.charWidth('中') >> 1, (220 - ypos - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + ypos, 20);
               graphics.drawString(text.substring(GameScreen.textScale, text.length()), 176 - GameScreen.textScale * GameScreen.font.charWidth('中') >> 1, (220 - ypos - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + ypos + GameScreen.font.getHeight() + (GameScreen.font.getHeight() >> 2), 20);
            }

            // highlight the speaker's name on the first page
            if(GameScreen.subIndex == 0) {
               graphics.setColor(13421670);
               // indexOf returns -1 when there is no prefix, giving an empty substring, so nothing
               // gets highlighted.
               graphics.drawString(text.substring(0, text.indexOf("：") + 1), 176 - GameScreen.textScale * GameScreen.font.charWidth('中') >> 1, (220 - ypos - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + ypos, 20);
            }
            break;
         case 7:
            // Here the first argument itself is the string index, not an index looked up through
            // actionArg2.
            ypos = this.actionArg1[index];
            text = this.text.substring(this.textStart[ypos], this.textEnd[ypos] + 1);
            // GameScreen.drawMessage handles layout for this type.
            GameScreen.drawMessage(graphics, text);
            break;
         // Draws the text on a blank black screen, centered at x 88 with anchor 17 (TOP|HCENTER).
         case 8:
            ypos = this.actionArg1[index];
            text = this.text.substring(this.textStart[ypos], this.textEnd[ypos] + 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16777215);

            byte i;
            for(i = 0; text.length() > GameScreen.textScale * i; ++i) {
               if(text.length() > GameScreen.textScale * (i + 1)) {
                  graphics.drawString(text.substring(GameScreen.textScale * i, GameScreen.textScale * (i + 1)), 88, (220 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + GameScreen.font.getHeight() * i, 17);
               } else {
                  graphics.drawString(text.substring(GameScreen.textScale * i, text.length()), 88, (220 - 2 * GameScreen.font.getHeight() - (GameScreen.font.getHeight() >> 2) >> 1) + GameScreen.font.getHeight() * i, 17);
               }
            }
         }

      }
   }
}
