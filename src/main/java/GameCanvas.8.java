import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static Actor[] frames;
   static short[] pressedKeys = new short[10];
    
   static byte[] flag;
   static int cursorIndex;
   static int menuIndex2;
   static int tempX;
   static byte[][] textData;
   private static int cacheRow;
   private static int cacheCol;
   static byte cacheSprite;
   private static byte cacheSlot;
   private static byte argIndex;
   private static int cacheLength;
   private static int[] lineEnds;
   static int[] lineWidths;
   private static byte[] lineFonts;
   static int lineCount;
   private static int[] blockStarts;
   private static int[] blockLineStarts;
   private static int[] blockHeights;
   private static int[] blockMaxWidths;
   private static byte[] blockArgs;
   private static byte[] blockFonts;
   private static byte[] blockStyles;
   private static int blockCount2;
   private static int[] argValues;
   static byte[] pendingDigits;
   
   public static int layoutWidth(Sprite[] fonts, Sprite tiles, int textIndex, int col, int startFont, int maxWidth, int maxHeight, int block) {
      // The layout is reused while the same text row and column are requested; any other request
      // resets the shared line and block state. Each layout leaves blockCount2 at 1 or more, so
      // the check below lays out again only after a reset.
      if (textIndex != cacheRow || col != cacheCol) {
         blockCount2 = 0;
         lineCount = 0;
         cacheRow = textIndex;
         cacheCol = col;
         cacheSprite = (byte)startFont;
         cacheLength = fonts[startFont].frameCount();
         cacheSlot = 0;
         argIndex = 0;
      }

      if (0 >= blockCount2) {
         int textStartPos = textStart(textIndex, col);
         int textLength = textSize(textIndex, col, textStartPos);
         int segmentStart = blockCount2 == 0 ? textStartPos : lineEnds[blockLineStarts[blockCount2]] + 1;
         int segmentLength = blockCount2 == 0 ? textLength : textStartPos + textLength - segmentStart;
         layoutSegment(fonts, (Sprite)null, textData[textIndex], segmentStart, segmentLength, maxWidth, maxHeight, 0);
      }

      // Width of the widest line in the first block only.
      return blockMaxWidths[0];
   }

   /**
    * Uses the same cache as layoutWidth but always for text row 1, and returns the first block's
    * height.
    */
   private static int layoutHeight(Sprite[] fonts, Sprite tiles, int textIndex, int col, int startFont, int maxWidth, int maxHeight, int block) {
      if (1 != cacheRow || col != cacheCol) {
         blockCount2 = 0;
         lineCount = 0;
         cacheRow = 1;
         cacheCol = col;
         cacheSprite = (byte)startFont;
         cacheLength = fonts[startFont].frameCount();
         cacheSlot = 0;
         argIndex = 0;
      }

      if (0 >= blockCount2) {
         int textStartPos = textStart(1, col);
         int textLength = textSize(1, col, textStartPos);
         int segmentStart = blockCount2 == 0 ? textStartPos : lineEnds[blockLineStarts[blockCount2]] + 1;
         int segmentLength = blockCount2 == 0 ? textLength : textStartPos + textLength - segmentStart;
         layoutSegment(fonts, (Sprite)null, textData[1], segmentStart, segmentLength, maxWidth, maxHeight, 0);
      }

      return blockHeights[0];
   }

   /**
    * Draws one page (block) of wrapped text inside maxWidth by maxHeight. Block -1 lays out
    * everything as a single page with a height limit of 1000. Returns true when this block reaches
    * the end of the text, meaning it is the last page.
    */
   public static boolean drawWrapped(Graphics g, Sprite[] fonts, int slot, Sprite tiles, byte[] text, int start, int length, int x, int y, int maxWidth, int maxHeight, int block, int align) {
      blockCount2 = 0;
      lineCount = 0;
      cacheRow = 0;
      cacheCol = 0;
      cacheLength = fonts[cacheSprite].frameCount();
      cacheSlot = slot > -1?(byte)slot:(byte)0;
      argIndex = 0;
      int originalX = x;
      Sprite.beginDraw(g);
      if (block >= blockCount2 || block == -1) {
         int blockStartPos = blockCount2 == 0 ? start : lineEnds[blockLineStarts[blockCount2]] + 1;
         int blockLen = blockCount2 == 0 ? length : start + length - blockStartPos;
         if (block == -1) {
            maxHeight = 1000;
            block = 0;
         }

         layoutSegment(fonts, tiles, text, blockStartPos, blockLen, maxWidth, maxHeight, block);
      }

      // Vertical alignment: bit 16 keeps the top, bit 32 aligns to the bottom, otherwise the block
      // is centred. Horizontally, bit 8 aligns right, bit 1 centres, otherwise lines are
      // left-aligned.
      if ((align & 16) == 0) {
         if ((align & 32) != 0) {
            y += maxHeight - blockHeights[block];
         } else {
            y += maxHeight - blockHeights[block] >> 1;
         }
      }

      // Drawing starts with the font and argument index in force at the block's start, so a later
      // page shows the right font and numbers. Both are restored afterwards.
      byte savedArg = argIndex;
      argIndex = blockArgs[block];
      byte savedFont = cacheSprite;
      cacheSprite = blockFonts[block];
      int blockEnd = blockLineStarts[block + 1];

      for(int line = blockLineStarts[block]; line < blockEnd; ++line) {
         if ((align & 8) != 0) {
            x = originalX + maxWidth - lineWidths[line];
         } else if ((align & 1) != 0) {
            x = originalX + (maxWidth - lineWidths[line] >> 1);
         }

         // Each line after the first starts one byte past the previous line's end, skipping the
         // break character or space.
         int lineStart = line == 0?start:lineEnds[line - 1] + 1;
         int lineHeight = getLineHeight(fonts[lineFonts[line]]);
         // The line is pushed down by the difference between its tallest font and the current one,
         // so glyphs of different fonts share a bottom edge.
         drawSegment(fonts, tiles, text, lineStart, lineEnds[line] - lineStart, x, y + (lineHeight - getLineHeight(fonts[cacheSprite])));
         if (line < blockEnd - 1) {
            // Line pitch is the tallest font's height plus cacheLength, the same step used when
            // measuring blocks.
            y += cacheLength + lineHeight;
         }
      }

      argIndex = savedArg;
      cacheSprite = savedFont;
      return blockStarts[block + 1] == start + length;
   }

   /**
    * Lays out text from start to start+length into lines and into pages (blocks) of at most
    * maxWidth by maxHeight, adding to the shared line and block arrays. It returns early once a
    * block past stopBlock has been started, so only the pages up to the requested one are
    * measured.
    */
   private static int layoutSegment(Sprite[] fonts, Sprite tiles, byte[] text, int start, int length, int maxWidth, int maxHeight, int stopBlock) {
      int spare = 0;
      int end = start + length;
      int lastSpace = 0;
      int widthAtSpace = 0;
      byte fontAtSpace = 0;
      byte argAtSpace = 0;
      int spareWidth = 0;
      byte savedFont = cacheSprite;
      byte savedStyle = cacheSlot;
      byte savedArg = argIndex;
      boolean lineBreak = false;
      boolean firstLine = false;
      int fontHeight = getLineHeight(fonts[cacheSprite]);
      // A fresh layout seeds line 0 and block 0 with the current font and part.
      if (lineCount == 0) {
         lineWidths[0] = 0;
         blockStarts[0] = 0;
         blockLineStarts[0] = 0;
         blockFonts[0] = savedFont;
         blockArgs[0] = 0;
         lineFonts[0] = savedFont;
         blockStyles[0] = savedStyle;
         firstLine = true;
      }

      // Markup handled here: % with optional digits and then n inserts the next argValues entry,
      // %i a tile, %f and %p switch font and part, %j forces a new block, and %% is a literal
      // percent. A backslash followed by n, or a newline byte, ends the line.
      for(int pos = start; pos < end; pos += isTwoByteChar(text, pos), ++pos) {
         int ch;
         // Code points from 1040 upward are shifted down by 816, so 1040 becomes 224, and 1025
         // becomes 223. drawSegment applies the same mapping, so measured and drawn glyphs agree.
         if ((ch = decodeUtf8Char(text, pos)) >= 1040) {
            ch -= 816;
         }

         if (ch == 1025) {
            ch = 223;
         }

         if (ch > 32) {
            int glyph;
            if (ch == 37) {
               ++pos;
               int next = text[pos] & 0xFF;
               int count = -1;

               // A digit count after % pads the number to that many zero-glyph widths. The digits
               // themselves are measured only when no count was given, so %3n always measures
               // three digits wide.
               for(; next >= '0' && next <= '9'; next = text[pos] & 0xFF) {
                  if (count < 0) {
                     count = 0;
                  }

                  count = count * 10 + (next - 48);
                  ++pos;
               }

               // width of the zero padding
               for(int i = 0; i < count; ++i) {
                  glyph = Sprite.charMap[48] & 255;
                  // start is reused for glyph offsets and so feeds the final return value
                  start = getGlyphOffset(fonts[cacheSprite], glyph);
                  lineWidths[lineCount] += getGlyphWidth(fonts[cacheSprite], glyph) - start + fonts[cacheSprite].spacing[0];
               }

               ch = text[pos] & 255;
               if (ch == 110) {
                  if (count == -1) {
                     int digits = GameLogic.writeDigits(argValues[argIndex], 10, -1);

                     for(int i = 0; i < digits; ++i) {
                        glyph = Sprite.charMap[pendingDigits[i]] & 255;
                        start = getGlyphOffset(fonts[cacheSprite], glyph);
                        lineWidths[lineCount] += getGlyphWidth(fonts[cacheSprite], glyph) - start + fonts[cacheSprite].spacing[0];
                     }
                  }

                  ++argIndex;
               } else if (ch == 105) {
                  int tileId;
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;

                     for(tileId = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9'; tileId = tileId * 10 + text[pos] - 48) {
                        ++pos;
                     }
                  } else {
                     tileId = argValues[argIndex];
                     ++argIndex;
                  }

                  // When tiles is null, as in the width and height queries, inline tiles add no
                  // width.
                  if (tiles != null && tileId < tiles.tileIds.length) {
                     int[] info = GameLogic.getTileInfo(tiles, tileId);
                     lineWidths[lineCount] += info[2] - info[0] + fonts[cacheSprite].spacing[0];
                  }
               } else if (ch == 102) {
                  ++pos;
                  int fontIndex = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     fontIndex = fontIndex * 10 + text[pos] - 48;
                  }

                  if (fontIndex < fonts.length) {
                     int newHeight = fontHeight = getLineHeight(fonts[fontIndex]);
                     int currentHeight = getLineHeight(fonts[lineFonts[lineCount]]);
                     // lineFonts keeps the tallest font used on the line; drawWrapped spaces lines
                     // by it. Out-of-range font indices are ignored.
                     if (newHeight > currentHeight) {
                        lineFonts[lineCount] = (byte)fontIndex;
                     }

                     cacheSprite = (byte)fontIndex;
                     cacheSlot = 0;
                  }
               } else if (ch == 112) {
                  ++pos;
                  int part = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     part = part * 10 + text[pos] - 48;
                  }

                  if (part < fonts[cacheSprite].partCount) {
                     cacheSlot = (byte)part;
                  }
               } else if (ch == 106) {
                  ++pos;
                  lineEnds[lineCount] = pos;
                  lineWidths[lineCount] = widthAtSpace;
                  lineFonts[lineCount] = fontAtSpace;
                  argIndex = argAtSpace;
                  lineWidths[lineCount] -= fonts[cacheSprite].spacing[0];
                  if (firstLine) {
                     blockHeights[blockCount2] = fonts[lineFonts[lineCount]].lineHeight[0] & 255;
                  } else {
                     blockHeights[blockCount2] += cacheLength + (fonts[lineFonts[lineCount]].lineHeight[0] & 255);
                  }

                  ensureBlockCapacity();
                  blockStarts[blockCount2] = lineEnds[lineCount] + 1;
                  blockLineStarts[blockCount2] = lineCount + 1;
                  blockArgs[blockCount2] = argIndex;
                  blockFonts[blockCount2] = cacheSprite;
                  blockStyles[blockCount2] = cacheSlot;
                  firstLine = true;
                  if (pos < end - 1) {
                     ensureLineCapacity();
                     lineWidths[lineCount] = 0;
                     lineFonts[lineCount] = cacheSprite;
                     lastSpace = 0;
                  }

                  if (stopBlock < blockCount2) {
                     return pos;
                  }

                  savedFont = cacheSprite;
                  savedStyle = cacheSlot;
                  savedArg = argIndex;
               } else if (ch == 37) {
                  glyph = Sprite.charMap[ch] & 255;
                  start = getGlyphOffset(fonts[cacheSprite], glyph);
                  lineWidths[lineCount] += getGlyphWidth(fonts[cacheSprite], glyph) - start + fonts[cacheSprite].spacing[0];
               }
            } else if (ch == 92 && (text[pos + 1] & 255) == 110) {
               ++pos;
               lineEnds[lineCount] = pos;
               lineBreak = true;
            } else {
               glyph = Sprite.charMap[ch] & 255;
               start = getGlyphOffset(fonts[cacheSprite], glyph);
               lineWidths[lineCount] += getGlyphWidth(fonts[cacheSprite], glyph) - start + fonts[cacheSprite].spacing[0];
            }

            // Wrapping rewinds to the last space and restores the width, tallest font and argument
            // index saved there. With no space on the line, an overlong word stays on one line.
            if (lineWidths[lineCount] > maxWidth && lastSpace > 0) {
               lineEnds[lineCount] = lastSpace;
               lineWidths[lineCount] = widthAtSpace;
               lineFonts[lineCount] = fontAtSpace;
               argIndex = argAtSpace;
               pos = lastSpace;
               lineBreak = true;
            }
         } else if (ch == 32) {
            // Snapshot taken in case the line has to wrap back to this space.
            lastSpace = pos;
            widthAtSpace = lineWidths[lineCount];
            fontAtSpace = lineFonts[lineCount];
            argAtSpace = argIndex;
            lineWidths[lineCount] += getGlyphWidth(fonts[cacheSprite], 0) + fonts[cacheSprite].spacing[0];
         } else if (ch == 10) {
            lineEnds[lineCount] = pos;
            lineBreak = true;
         }

         int extraBytes = isTwoByteChar(text, pos);
         // Ends the line on the last byte of the range, counting the extra byte of a two-byte
         // character, so the final line is always recorded.
         if (pos + extraBytes == end - 1) {
            lineEnds[lineCount] = end;
            lineBreak = true;
         }

         if (lineBreak) {
            lineWidths[lineCount] -= fonts[cacheSprite].spacing[0];
            if (firstLine) {
               blockHeights[blockCount2] = fontHeight;
               blockMaxWidths[blockCount2] = lineWidths[lineCount];
               firstLine = false;
            } else {
               int lineStep = cacheLength + fontHeight;
               blockHeights[blockCount2] += lineStep;
               // If this line would overflow the page, it becomes the first line of a new block.
               // That block starts just after the previous line's end and takes the font, part and
               // argument index in force when the line began.
               if (blockHeights[blockCount2] > maxHeight) {
                  blockHeights[blockCount2] -= lineStep;
                  ensureBlockCapacity();
                  blockStarts[blockCount2] = lineEnds[lineCount - 1] + 1;
                  blockLineStarts[blockCount2] = lineCount;
                  blockHeights[blockCount2] = fontHeight;
                  blockMaxWidths[blockCount2] = lineWidths[lineCount];
                  blockArgs[blockCount2] = savedArg;
                  blockFonts[blockCount2] = savedFont;
                  blockStyles[blockCount2] = savedStyle;
               } else if (lineWidths[lineCount] > blockMaxWidths[blockCount2]) {
                  blockMaxWidths[blockCount2] = lineWidths[lineCount];
               }
            }

            // A new line entry is opened only when more text follows, so lineCount ends on the
            // last real line; drawTextAligned reads its width there.
            if (pos + extraBytes < end - 1) {
               ensureLineCapacity();
               lineWidths[lineCount] = 0;
               lineFonts[lineCount] = cacheSprite;
               lastSpace = 0;
            }

            if (stopBlock < blockCount2) {
               return pos;
            }

            // State at the start of the next line, used if that line has to open a new block.
            savedFont = cacheSprite;
            savedStyle = cacheSlot;
            savedArg = argIndex;
            lineBreak = false;
         }
      }

      // Closes the range with a sentinel block, so blockStarts[b + 1] and blockLineStarts[b + 1]
      // bound every block b.
      ensureBlockCapacity();
      blockStarts[blockCount2] = end;
      blockLineStarts[blockCount2] = lineCount + 1;
      return start + length;
   }
   
   static int getGlyphWidth(Sprite font, int index) {
      int spare = 0;
      int[] bounds = new int[4];
      font.measureGlyph(bounds, index, 0, 0, 0);
      return bounds[2] - bounds[0];
   }
   
   static int getGlyphOffset(Sprite font, int index) {
      int[] bounds = new int[4];
      font.measureGlyph(bounds, index, 0, 0, 0);
      return bounds[0];
   }

   private static int getLineHeight(Sprite font) {
      return font.lineHeight[0] & 255;
   }
   
   /**
    * Draws one line without wrapping. Glyph advances use the same width, offset and spacing sum as
    * layoutSegment, so drawn lines match measured widths.
    */
   private static void drawSegment(Sprite[] fonts, Sprite tiles, byte[] text, int start, int length, int x, int y) {
      int currentX = x;
      y -= fonts[cacheSprite].ascent[0];
      int lineHeight = getLineHeight(fonts[cacheSprite]);
      int end = start + length;

      int ch;
      int digitOffset;
      int glyphOffset;
      for(int pos = start; pos < end; pos += isTwoByteChar(text, pos), ++pos) {
         if ((ch = decodeUtf8Char(text, pos)) >= 1040) {
            ch -= 816;
         }

         if (ch == 1025) {
            ch = 223;
         }

         if(ch > 32) {
            int drawCount;
            int tileId;
            if(ch == 37) {
               ++pos;

               for(drawCount = -1; (tileId = text[pos] & 255) >= 48 && tileId <= 57; ++pos) {
                  if(drawCount < 0) {
                     drawCount = 0;
                  }

                  drawCount = drawCount * 10 + (tileId - 48);
               }

               if(tileId == 110) {
                  tileId = GameLogic.writeDigits(argValues[argIndex], 10, drawCount);

                  // Leading '0' digits are skipped while more than one pad position remains, and
                  // the first nonzero digit stops the skipping, so the number is right-aligned
                  // within its measured width. With a pad of 3 and digits 0, 0, 7, only the 7 is
                  // drawn, at the third position.
                  for(int i = 0; i < tileId; ++i) {
                     if(pendingDigits[i] != 48) {
                        drawCount = 0;
                     }

                     int glyphIndex = Sprite.charMap[pendingDigits[i]] & 255;
                     if(drawCount <= 1) {
                        fonts[cacheSprite].drawGlyph(glyphIndex, currentX, y, 0);
                     }

                     digitOffset = getGlyphOffset(fonts[cacheSprite], glyphIndex);
                     currentX += getGlyphWidth(fonts[cacheSprite], glyphIndex) - digitOffset + fonts[cacheSprite].spacing[0];
                     --drawCount;
                  }

                  ++argIndex;
               } else if(tileId == 105) {
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;

                     for(tileId = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9'; tileId = tileId * 10 + text[pos] - 48) {
                        ++pos;
                     }
                  } else {
                     tileId = argValues[argIndex];
                     ++argIndex;
                  }

                  if(tiles != null && tileId < tiles.tileIds.length) {
                     tiles.drawGlyph(tileId, currentX, y, 0);
                     int[] info = GameLogic.getTileInfo(tiles, tileId);
                     currentX += info[2] - info[0] + fonts[cacheSprite].spacing[0];
                  }
               } else if(tileId == 102) {
                  ++pos;
                  tileId = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     tileId = tileId * 10 + text[pos] - 48;
                  }

                  if(tileId < fonts.length) {
                     // Switching font moves y by the height difference so the new font shares the
                     // old one's bottom edge; the part resets to 0, as in layoutSegment.
                     y += lineHeight - getLineHeight(fonts[tileId]);
                     cacheSprite = (byte)tileId;
                     fonts[tileId].setPart(0);
                  }

                  lineHeight = getLineHeight(fonts[cacheSprite]);
               } else if(tileId == 112) {
                  ++pos;
                  tileId = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     tileId = tileId * 10 + text[pos] - 48;
                  }

                  if(tileId < fonts[cacheSprite].partCount) {
                     fonts[cacheSprite].setPart(tileId);
                  }
               } else if(tileId == 106) {
                  // Only the marker is skipped here; the block break was already handled during
                  // layout.
                  ++pos;
               } else if(tileId == 37) {
                  drawCount = Sprite.charMap[tileId] & 255;
                  fonts[cacheSprite].drawGlyph(drawCount, currentX, y, 0);
                  glyphOffset = getGlyphOffset(fonts[cacheSprite], drawCount);
                  currentX += getGlyphWidth(fonts[cacheSprite], drawCount) - glyphOffset + fonts[cacheSprite].spacing[0];
               }
            } else if(ch == 92 && (text[pos + 1] & 255) == 110) {
               currentX = x;
               ++pos;
            } else {
               drawCount = Sprite.charMap[ch] & 255;
               fonts[cacheSprite].drawGlyph(drawCount, currentX, y, 0);
               glyphOffset = getGlyphOffset(fonts[cacheSprite], drawCount);
               currentX += getGlyphWidth(fonts[cacheSprite], drawCount) - glyphOffset + fonts[cacheSprite].spacing[0];
            }
         }else if (ch == 32 || ch == 10) {
            currentX += getGlyphWidth(fonts[cacheSprite], 0) + fonts[cacheSprite].spacing[0];
         }
      }

   }

   /**
    * Advances lineCount and grows the line arrays by 50 when lineCount reaches their length, so
    * index lineCount is always valid afterwards. The old arrays are dropped and collected before
    * the new ones are installed.
    */
   static void ensureLineCapacity() {
      ++lineCount;
      int originalSize = lineEnds.length;
      if (lineCount >= originalSize) {
         int newSize = originalSize + 50;
         int[][] newIntArrays = new int[2][newSize];
         byte[] newFonts = new byte[newSize];

         for(int i = 0; i < originalSize; ++i) {
            newIntArrays[0][i] = lineEnds[i];
            newIntArrays[1][i] = lineWidths[i];
            newFonts[i] = lineFonts[i];
         }

         lineEnds = null;
         lineWidths = null;
         lineFonts = null;
         System.gc();
         lineEnds = newIntArrays[0];
         lineWidths = newIntArrays[1];
         lineFonts = newFonts;
      }
   }

   /**
    * Works like ensureLineCapacity for the block arrays, growing them by 15; blockCount2 advances
    * on every call.
    */
   private static void ensureBlockCapacity() {
      ++blockCount2;
      int originalSize = blockStarts.length;
      if(blockCount2 >= originalSize) {
         int newSize = originalSize + 15;
         int[][] newIntArrays = new int[4][newSize];
         byte[][] newByteArrays = new byte[3][newSize];

         for(int i = 0; i < originalSize; ++i) {
            newIntArrays[0][i] = blockStarts[i];
            newIntArrays[1][i] = blockLineStarts[i];
            newIntArrays[2][i] = blockHeights[i];
            newIntArrays[3][i] = blockMaxWidths[i];
            newByteArrays[0][i] = blockArgs[i];
            newByteArrays[1][i] = blockFonts[i];
            newByteArrays[2][i] = blockStyles[i];
         }

         blockStarts = null;
         blockLineStarts = null;
         blockHeights = null;
         blockMaxWidths = null;
         blockArgs = null;
         blockFonts = null;
         blockStyles = null;
         System.gc();
         blockStarts = newIntArrays[0];
         blockLineStarts = newIntArrays[1];
         blockHeights = newIntArrays[2];
         blockMaxWidths = newIntArrays[3];
         blockArgs = newByteArrays[0];
         blockFonts = newByteArrays[1];
         blockStyles = newByteArrays[2];
      }

   }
   
   /**
    * Setting cacheRow to -1 invalidates the layout cached by layoutWidth and layoutHeight, since
    * this call overwrites the shared arrays.
    */
   static void drawLayout(Graphics g, Sprite[] fonts, Sprite tiles, int index, int col, int font, int x, int y, int align) {
      int start = textStart(index, col);
      int size = textSize(index, col, start);
      lineCount = 0;
      blockCount2 = 0;
      argIndex = 0;
      cacheRow = -1;
      cacheSprite = (byte)font;
      drawTextAligned(g, fonts, (Sprite)null, textData[index], start, size, x, y, align);
   }
   
   static void drawText(Graphics g, Sprite[] fonts, byte[] text, int font, int part, int x, int y, int align) {
      int length = text.length;
      lineCount = 0;
      blockCount2 = 0;
      argIndex = 0;
      cacheRow = -1;
      cacheSprite = (byte)font;
      cacheSlot = (byte)part;
      drawTextAligned(g, fonts, (Sprite)null, text, 0, length, x, y, align);
   }
   
   private static void drawTextAligned(Graphics g, Sprite[] fonts, Sprite tiles, byte[] text, int start, int length, int x, int y, int align) {
      Sprite.beginDraw(g);
      // 0x2B covers bits 1, 2, 8 and 32, the only alignments that need the text measured first.
      // The text is laid out within 240 by 320, and argIndex is reset because measuring consumed
      // the arguments.
      if((align & 0x2B) != 0) {
         layoutSegment(fonts, tiles, text, start, length, 240, 320, 0);
         argIndex = 0;
         if((align & 8) != 0) {
            // Uses the width of the last laid-out line.
            x -= lineWidths[lineCount];
         } else if((align & 1) != 0) {
            x -= lineWidths[lineCount] >> 1;
         }

         if((align & 0x20) != 0) {
            y -= fonts[cacheSprite].lineHeight[0] & 255;
         } else if((align & 2) != 0) {
            y -= (fonts[cacheSprite].lineHeight[0] & 255) >> 1;
         }
      }

      drawSegment(fonts, tiles, text, start, length, x, y);
   }

}
