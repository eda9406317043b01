import javax.microedition.lcdui.Graphics;

/**
 * Holds no fields of its own; every method works on Game, Profile, the Boxer passed in or the
 * Graphics passed in.
 */
final class GameLogic {

    /**
     * Fills Game.pendingDigits with glyphs for value, most significant first, and returns
     * how many were written. A negative digits asks for the natural width. A fixed width pads with
     * the 0 glyph or keeps only the low digits: 7 with width 3 gives 0, 0, 7, and 1234 with width
     * 2 gives 3, 4. value is expected to be non-negative.
     */
    static int writeDigits(int value, int reserved, int digits) {
        // A negative width means "count the digits": the loop divides by 10 until nothing is left,
        // so 1234 takes four passes and gives 4.
        if (digits < 0) {
            int rest = value;
            digits = 0;
            while (rest >= 1) {
                rest /= 10;
                digits++;
            }
            // The counting loop never runs for 0, so without this the width would be 0 and nothing
            // would be written.
            if (value == 0) {
                digits = 1;
            }
        }
        // Digits are written from the right end backwards, taking value % 10 each time; once
        // position reaches 0 any higher digits are simply never written, which is how a fixed
        // width keeps only the low digits.
        int position = digits;
        while (position != 0) {
            // Game.pendingDigits must hold at least digits entries, or the first store goes out of
            // bounds.
            Game.pendingDigits[position - 1] = Game.digitGlyphs[value % 10];
            position--;
            value /= 10;
        }
        return digits;
    }

    /**
     * Turns a row-major byte run into a [column][row] grid: size[0] is the column count and
     * size[1] the row count, so data must hold columns × rows bytes. With 3 columns and 2 rows,
     * result[2][1] comes from data[1 × 3 + 2] = data[5].
     */
    static byte[][] transpose(byte[] data, byte[] size) {
        byte columns = size[0];
        byte rows = size[1];
        byte[][] result = new byte[columns][rows];

        for (int column = 0; column < columns; ++column) {
            for (int row = 0; row < rows; ++row) {
                result[column][row] = data[row * columns + column];
            }
        }

        return result;
    }

    /**
     * Draws a map stored as [column][row] with 32 × 32 pixel tiles. Rows always start at 0 and run
     * down to the row holding endY; columns run from the one holding startX to the one holding
     * endX.
     */
    static void drawTileMap(byte[][] map, Sprite tiles, int startX, int startY, int endX, int endY, int offsetY, int scrollX) {
        // An empty horizontal span or an endY of 0 draws nothing.
        if (startX != endX && 0 != endY) {
            int firstColumn = startX / 32;
            // endX and endY are treated as exclusive: endX 64 ends at column 1, while endX 65
            // reaches into column 2.
            int lastColumn = endX % 32 == 0 ? endX / 32 - 1 : endX / 32;
            int lastRow = endY % 32 == 0 ? endY / 32 - 1 : endY / 32;
            int width = Game.backBuffer.getWidth();
            int height = Game.backBuffer.getHeight();
            // Rows past the bottom of the map are cut off; columns are not, because they wrap
            // below.
            if (lastRow >= map[0].length) {
                lastRow = map[0].length - 1;
            }

            for (int row = 0; row <= lastRow; ++row) {
                for (int column = firstColumn; column <= lastColumn; ++column) {
                    // Columns wrap around the map width, so a wide span repeats the map
                    // horizontally.
                    int mapColumn = column % map.length;
                    int tileY = row << 5;
                    int tileX = column << 5;
                    int distanceX = tileX > scrollX ? tileX - scrollX : scrollX + Game.bgWidth - tileX - 32;
                    int distanceY = tileY > 0 ? tileY : Game.bgHeight - tileY - 32;
                    // A tile is drawn when scrollX is negative, or when one of the distances
                    // computed above reaches the background width or height, as long as the column
                    // and row are not negative; a cell of -1 is always left empty.
                    if ((scrollX < 0 || (distanceY >= Game.bgHeight || distanceX >= Game.bgWidth) && mapColumn >= 0 && row >= 0) && map[mapColumn][row] != -1) {
                        // The cell byte is masked to 0..255 to pick the frame, and the position is
                        // wrapped to the back buffer size before offsetY is added.
                        tiles.drawFrame(Game.backBufferGraphics, map[mapColumn][row] & 255, tileX % width, tileY % height + offsetY, 0);
                    }
                }
            }
        }
    }

    /**
     * Writes low byte first and returns the offset just past the written bytes, so writes can be
     * chained; 0x1234 stores 0x34 then 0x12.
     */
    static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >>> 8);
        return offset;
    }

    /**
     * Same little-endian order over four bytes, returning offset + 4.
     */
    static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >>> 8);
        buffer[offset++] = (byte)(value >>> 16);
        buffer[offset++] = (byte)(value >>> 24);
        return offset;
    }

    /**
     * Eight bytes, least significant first, returning offset + 8; each byte is shifted and masked
     * in long arithmetic before the narrowing casts.
     */
    static int writeLong(byte[] buffer, int offset, long value) {
        buffer[offset++] = (byte)((int)(value & 255L));
        buffer[offset++] = (byte)((int)(value >>> 8 & 255L));
        buffer[offset++] = (byte)((int)(value >>> 16 & 255L));
        buffer[offset++] = (byte)((int)(value >>> 24 & 255L));
        buffer[offset++] = (byte)((int)(value >>> 32 & 255L));
        buffer[offset++] = (byte)((int)(value >>> 40 & 255L));
        buffer[offset++] = (byte)((int)(value >>> 48 & 255L));
        buffer[offset++] = (byte)((int)(value >>> 56 & 255L));
        return offset;
    }

    /**
     * Each byte is masked with 255 so its sign does not spread into the upper bits; the final
     * short cast brings the sign back, so bytes 0xFF, 0xFF read as -1.
     */
    static short readShort(byte[] buffer, int offset) {
        return (short)((buffer[offset++] & 255) | (buffer[offset] & 255) << 8);
    }

    /**
     * Reverse of writeInt: four masked bytes, the last one landing in bits 24 to 31, so that byte
     * decides the sign.
     */
    static int readInt(byte[] buffer, int offset) {
        return (buffer[offset++] & 255) | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
    }

    static long readLong(byte[] buffer, int offset) {
        // Every byte is widened to long before shifting, since an int shift distance of 32 or more
        // would wrap around in Java and corrupt the upper half.
        return (long)(buffer[offset++] & 255) | (long)(buffer[offset++] & 255) << 8 | (long)(buffer[offset++] & 255) << 16 | (long)(buffer[offset++] & 255) << 24 | (long)(buffer[offset++] & 255) << 32 | (long)(buffer[offset++] & 255) << 40 | (long)(buffer[offset++] & 255) << 48 | (long)(buffer[offset] & 255) << 56;
    }

    /**
     * Zero and positive values pass through; Integer.MIN_VALUE has no positive counterpart, so its
     * negation overflows and it comes back negative.
     */
    static int absValue(int value) {
        if (value > 0) {
            return value;
        } else {
            return -value;
        }
    }

    /**
     * Returns the shared Game.tmpBounds, cleared to zeros and then filled by measure; a null
     * sprite leaves all zeros. The next call overwrites it, so callers that keep the values must
     * copy them.
     */
    static int[] frameBounds(Sprite sprite, int frame) {
        for (int index = 0; index < 4; ++index) {
            Game.tmpBounds[index] = 0;
        }

        if (sprite != null) {
            sprite.getFrameBounds(Game.tmpBounds, frame, 0, 0, 0);
        }

        return Game.tmpBounds;
    }

    /**
     * Fills a box of height lines, one horizontal line at a time, fading from topColor to
     * bottomColor; a bottomColor of -1 gives a single flat fill instead.
     */
    static void fillGradientBar(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        // colour channels are kept in 8.8 fixed point
        int red = (topColor & 0xff0000) >> 8;
        int green = topColor & 0xff00;
        int blue = (topColor & 0xff) << 8;
        if (bottomColor != -1) {
            int redStep = (((bottomColor & 0xff0000) >> 8) - red) / height;
            int greenStep = ((bottomColor & 0xff00) - green) / height;
            int blueStep = (((bottomColor & 0xff) << 8) - blue) / height;
            int lineY = y;

            for (int line = 0; line < height; ++line) {
                // Rebuilds 0xRRGGBB from the high byte of each 8.8 channel: red's high byte moves
                // up to bits 16 to 23, green's already sits in bits 8 to 15, blue's moves down to
                // bits 0 to 7.
                graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
                graphics.drawLine(x, lineY, x + width, lineY);
                red += redStep;
                green += greenStep;
                blue += blueStep;
                ++lineY;
            }
        } else {
            graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Walks the rectangles of frame in sprite sheet layer, counts only those with kind 1 and flag
     * 1, and returns the left edge of the one at zero-based position markIndex, or -1 when there
     * are not that many.
     */
    static int getNthMarkX(int layer, int frame, int markIndex) {
        int found = 0;

        for (int part = 0; part < Game.spriteSheets[layer].rectCount(frame); ++part) {
            if (Game.spriteSheets[layer].kindAt(frame, part) == 1 && Game.spriteSheets[layer].flag(frame, part) == 1) {
                if (found == markIndex) {
                    return Game.spriteSheets[layer].rectLeft(frame, part);
                }

                ++found;
            }
        }

        return -1;
    }

    /**
     * Same scan and same counting order as getNthMarkX, returning the top edge instead, so calling
     * both with the same arguments gives the two coordinates of one mark.
     */
    static int getNthMarkY(int layer, int frame, int markIndex) {
        int found = 0;

        for (int part = 0; part < Game.spriteSheets[layer].rectCount(frame); ++part) {
            if (Game.spriteSheets[layer].kindAt(frame, part) == 1 && Game.spriteSheets[layer].flag(frame, part) == 1) {
                if (found == markIndex) {
                    return Game.spriteSheets[layer].rectTop(frame, part);
                }

                ++found;
            }
        }

        return -1;
    }

    /**
     * Draws one row per Game.bonusTable entry inside the box spanned by marks 4 and 5 of frame 76
     * in sheet 97, 18 pixels apart with the first row 18 below the top, all shifted up by
     * Game.cameraY.
     */
    static void drawBonusList(Graphics graphics) {
        int left = getNthMarkX(97, 76, 4);
        int top = getNthMarkY(97, 76, 4);
        // The clip width and height come from mark 5 minus mark 4, so mark 5 has to lie right of
        // and below mark 4 for anything to show.
        graphics.setClip(left, top, getNthMarkX(97, 76, 5) - left, getNthMarkY(97, 76, 5) - top);
        int rowY = top + 18;

        for (int index = 0; index < Game.bonusTable.length; ++index) {
            int icon = 77;
            // Field 8 of an entry is 1 once tryUnlockBonus has unlocked it, which switches its
            // icon from frame 77 to frame 78.
            if (Game.bonusTable[index][8] == 1) {
                icon = 78;
            }

            // The icon width, bounds[2] - bounds[0], places both the cursor frame and the text 5
            // pixels past the icon's right edge.
            int[] bounds = new int[4];
            Game.spriteSheets[97].getFrameBounds(bounds, icon, 0, 0, 0);
            // For the selected row, listScrollTarget follows that row's offset from the first row,
            // except in the last four rows, where the previous target is kept; the selected row
            // also gets frame 79 beside its icon.
            if (Game.listCursor == index) {
                if (index < Game.bonusTable.length - 4) {
                    Game.listScrollTarget = rowY - top - 18;
                }

                Game.fontSprites[0].setPalette(0);
                Game.spriteSheets[97].drawFrame(graphics, 79, left + 10 + 5 + (bounds[2] - bounds[0]), rowY - Game.cameraY, 0);
            } else {
                Game.fontSprites[0].setPalette(0);
            }

            Game.spriteSheets[97].drawFrame(graphics, icon, left + 10, rowY - Game.cameraY, 0);
            // Field 1 of the entry is the text id passed to Game.drawLayout.
            Game.drawLayout(graphics, Game.fontSprites, null, 10, Game.bonusTable[index][1], 0, left + 10 + 5 + (bounds[2] - bounds[0]), rowY - Game.cameraY + 2, 20);
            rowY += 18;
        }

        // Puts the clip back to the full 240 × 320 area so later drawing is not cut to the list
        // box.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Looks for a still-locked entry (field 8 = 0) whose field 0 equals kind, using field 3 as its
     * threshold and field 4 as a second value. The first entry whose test passes is marked
     * unlocked, queued as a kind-0 notification and ends the call with true, so at most one entry
     * unlocks per call.
     */
    static boolean tryUnlockBonus(int kind) {
        boolean unlocked = false;
        int unlockedIndex = -1;

        for (int index = 0; index < Game.bonusTable.length; ++index) {
            if (Game.bonusTable[index][8] == 0 && Game.bonusTable[index][0] == kind) {
                short threshold = Game.bonusTable[index][3];
                short secondary = Game.bonusTable[index][4];
                // Reset for each candidate so a failed test on one entry cannot leave a pass from
                // the previous one.
                unlocked = false;
                switch (kind) {
                    case 0:
                        // Passes if any card row with field 0 = 2 and field 6 equal to the
                        // threshold has field 32 set to 1.
                        for (int card = 0; card < Profile.cardTable.length; ++card) {
                            if (Profile.cardTable[card][0] == 2 && Profile.cardTable[card][6] == threshold && Profile.cardTable[card][32] == 1) {
                                unlocked = true;
                                unlockedIndex = index;
                            }
                        }
                        break;
                    case 1:
                        if (Game.creditsTotal >= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 2:
                        // This test is "at or below", unlike the "at least" tests of most other
                        // kinds.
                        if (Profile.stats[1][6] <= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 3:
                        // Compares a percentage: with state[14] = 45 and state[10] = 150 the value
                        // is 45 × 100 / 150 = 30. A state[10] of 0 would throw
                        // ArithmeticException.
                        if (Game.leftActor.state[14] * 100 / Game.leftActor.state[10] >= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 4:
                        // The threshold is scaled by 100 before comparing, so a threshold of 5
                        // needs a stat of at least 500.
                        if (Profile.stats[1][13] >= threshold * 100) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 5:
                        if (Profile.knockoutWins >= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 6:
                        if (Game.hitFlag) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 7:
                        int leftType = Game.leftActor.state[9];
                        int rightType = Game.playerTwo.state[9];
                        // Needs both sides to match: the left actor's state[9] against field 4 and
                        // playerTwo's state[9] against field 3.
                        if (leftType == secondary && rightType == threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 8:
                        if (Game.poisonFlag) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 9:
                        // Strictly greater: a threshold of 3 needs at least 4.
                        if (Game.killCount > threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 10:
                        if (Game.leftKnockdowns >= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 11:
                        if (Profile.stars >= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 12:
                        // Game.matchElapsed is in milliseconds and is cut to whole seconds first:
                        // 95400 ms counts as 95.
                        if (Game.matchElapsed / 1000 <= threshold) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 13:
                        boolean allOwned = true;

                        // Fails as soon as one card row with field 0 = 2 still has field 32 = 0;
                        // with no such rows at all, the test passes.
                        for (int card = 0; card < Profile.cardTable.length; ++card) {
                            if (Profile.cardTable[card][0] == 2 && Profile.cardTable[card][32] == 0) {
                                allOwned = false;
                                break;
                            }
                        }

                        if (allOwned) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    case 14:
                        // Passes unless playerTwo is defeated in round 3.
                        if (!isDefeated(Game.playerTwo) || Game.currentRound != 3) {
                            unlocked = true;
                            unlockedIndex = index;
                        }
                        break;
                    default:
                        break;
                }

                if (unlocked) {
                    // The unlock is stored before the notification is queued; if every
                    // notification slot is busy the entry stays unlocked without any notification.
                    Game.bonusTable[unlockedIndex][8] = 1;
                    queueNotification(unlockedIndex, 0);
                    return unlocked;
                }
            }
        }

        // Reaches here only when no entry passed, so this is always false.
        return unlocked;
    }

    /**
     * Puts value into the first free notification slot (one whose state is below 0) and returns
     * its index. When every slot is taken it returns -1 and queues nothing. The slot starts at x =
     * slotHiddenX, slides toward 0 and shows for 4000 ms.
     */
    static int queueNotification(int value, int kind) {
        int slot = -1;
        int offset = 0;

        for (int index = 0; index < Game.slotStates.length; ++index) {
            if (Game.slotStates[index] < 0) {
                slot = index;
                break;
            }

            // Offset grows by 40 for each busy slot in front of the free one.
            offset += 40;
        }

        if (slot >= 0) {
            Game.slotStates[slot] = value;
            Game.slotKinds[slot] = kind;
            Game.slotTimers[slot] = 4000;
            Game.slotTargets[slot] = 0;
            Game.slotPos[slot] = Game.slotHiddenX;
            // A new slot aims at 124 + 20 × slot; slot 2 gets offset 80 and so 164 before the
            // shift below.
            Game.slotTargetY[slot] = 124 + offset / 2;
            // slotY starts at the unshifted target, so after the shift below the card eases 20
            // pixels upward into place.
            Game.slotY[slot] = Game.slotTargetY[slot];
            if (Game.slotKinds[slot] == 0) {
                // drawNotifications passes this value straight to Game.drawCachedIndexed for the
                // slot's text.
                Game.slotTextRows[slot] = 10;
            } else {
                Game.slotTextRows[slot] = 9;
            }

            // Moves every slot up to and including the new one 20 pixels up; slot 2 ends at a
            // target of 144, slot 0 at 104.
            for (int index = 0; index <= slot; ++index) {
                Game.slotTargetY[index] -= 20;
            }
        }

        return slot;
    }

    /**
     * Eases each busy slot toward its targets, counts its 4000 ms down by Game.frameDelta and
     * frees it after it has slid back out.
     */
    static void updateNotifications() {
        for (int slot = 0; slot < Game.slotStates.length; ++slot) {
            if (Game.slotStates[slot] >= 0) {
                // x closes a third of the remaining gap per call and y half of it; integer
                // division leaves x up to 2 short of its target and y up to 1 short, which is why
                // freeing allows a margin of 5.
                Game.slotPos[slot] += (Game.slotTargets[slot] - Game.slotPos[slot]) / 3;
                Game.slotY[slot] += (Game.slotTargetY[slot] - Game.slotY[slot]) / 2;
                // Either input mask ends every active slot early by sending it back to slotHiddenX.
                if (isJustPressed(32768) || isJustPressed(16416)) {
                    Game.slotTargets[slot] = Game.slotHiddenX;
                    Game.slotTimers[slot] = 0;
                }

                if (Game.slotTimers[slot] <= 0) {
                    // A slot is freed only once it has slid back within 5 of slotHiddenX.
                    if (Game.slotPos[slot] <= Game.slotHiddenX + 5) {
                        Game.slotStates[slot] = -1;

                        // Freeing a slot moves the targets of this and every later slot 20 pixels
                        // up again.
                        for (int index = slot; index < Game.slotStates.length; ++index) {
                            Game.slotTargetY[index] -= 20;
                        }
                    }
                } else {
                    Game.slotTimers[slot] = (int)(Game.slotTimers[slot] - Game.frameDelta);
                    // While a slot is in its first 300 ms this returns from the whole method, so
                    // slots after it are neither eased nor counted down on that call.
                    if (Game.slotTimers[slot] > 3700) {
                        return;
                    }
                }
            }
        }
    }

    static void drawNotifications(Graphics graphics) {
        for (int slot = 0; slot < Game.slotStates.length; ++slot) {
            if (Game.slotStates[slot] >= 0) {
                int frame;
                int textId;
                // Kind 0 holds a bonus index whose text id is field 1 of Game.bonusTable; any
                // other kind holds the text id itself. The two kinds also use frames 80 and 81 of
                // sheet 97.
                if (Game.slotKinds[slot] == 0) {
                    frame = 80;
                    textId = Game.bonusTable[Game.slotStates[slot]][1];
                } else {
                    frame = 81;
                    textId = Game.slotStates[slot];
                }

                // Marks 0 and 1 of the frame give the text box relative to the card, so the text
                // moves with slotPos and slotY.
                int left = getNthMarkX(97, frame, 0);
                int top = getNthMarkY(97, frame, 0);
                int right = getNthMarkX(97, frame, 1);
                int bottom = getNthMarkY(97, frame, 1);
                Game.spriteSheets[97].drawFrame(graphics, frame, Game.slotPos[slot], Game.slotY[slot], 0);
                Game.fontSprites[0].setPalette(0);
                Game.drawCachedIndexed(graphics, Game.fontSprites, 0, null, Game.slotTextRows[slot], textId, 0, left + Game.slotPos[slot], top + Game.slotY[slot], right - left, bottom - top, 0, 3);
            }
        }
    }

    /**
     * Per-frame update of the step machine driven by nextGetUpStep. When nextGetUpStep differs from
     * getUpStep, the entry actions for the new step run once, then getUpStep catches up.
     * sceneTimer decays at half the frame time in steps 0, 1, 2 and 10, and is left alone in any
     * other step.
     */
    public static void updateGetUp() {
        // Timers are advanced before any step logic, so a step entered on this call already sees
        // updated values.
        Game.updateTimers();
        if (Game.nextGetUpStep != Game.getUpStep) {
            switch (Game.nextGetUpStep) {
                case 0:
                    // Step 0 entry: the meter starts empty, roundWon is cleared and a 500 ms grace
                    // time is set for after success; Game.sceneTimer gets 10000 ms.
                    Game.energyLevel = 0;
                    Game.energyPeak = 0;
                    Game.roundWon = false;
                    Game.timeLeft = 500;
                    Actor mover = Game.leftActor.mover;
                    // Mover positions are 8.8 fixed point, so >> 8 gives whole pixels for
                    // actors[1].
                    Game.actors[1].setPosition(mover.posX >> 8, mover.posY >> 8);
                    if (Game.fightType != 2) {
                        // The meter animation comes from field 30 of the left actor's current
                        // move, or of move 42 when fightType is 2.
                        Game.actors[1].setAnim(Game.moveTable[Game.leftActor.state[1]][30]);
                    } else {
                        Game.actors[1].setAnim(Game.moveTable[42][30]);
                    }

                    Game.actors[66].setPosition(getNthMarkX(102, 25, 1), getNthMarkY(102, 25, 1));
                    Game.actors[66].playAnim(2, -1);
                    Game.sceneTimer = 10000L;
                    break;
                case 1:
                    Game.introTimer = 1000;
                    // Step 1 entry: a 1000 ms intro timer and a colour wipe starting together.
                    BattleRenderer.startColorWipe(1000, 0, 35, 240, 270);
                    break;
                case 2:
                    Game.fadeActive = false;
                    Game.introTimer = 1000;
                    // Step 2 entry picks a random sign for the start speed; direction * baseSpeed
                    // is shifted as a whole, so baseSpeed 40 gives ±10240, a curtain of 90 + 5 =
                    // 95 and a camera angle of ±20.
                    int direction = Game.nextRandom() % 2 == 0 ? 1 : -1;
                    Game.startSpeed = direction * Game.baseSpeed[Game.difficultyLevel] << 8;
                    Game.curtainHeight = 90 + absValue(Game.startSpeed >> 8 >> 3);
                    Game.prevAngle = Game.cameraAngle = Game.startSpeed >> 8 >> 1;
                    GameLoop.setCameraX(300);
                    GameLoop.setCameraAngle(Game.cameraAngle);
                    Game.actors[60].playAnim(0, -1);
                    Game.actors[60].setPosition(getNthMarkX(102, 26, 1), getNthMarkY(102, 26, 1));
                    break;
                case 99:
                    // Step 99 only stops the current clip on entry and has no per-frame work
                    // below.
                    SoundPlayer.stopClip();
                    break;
                default:
                    break;
            }

            Game.getUpStep = Game.nextGetUpStep;
        }

        switch (Game.getUpStep) {
            case 0:
                Game.actors[66].update(Game.frameDelta);
                // On each call with any bit of 16416 set in Game.inputMask, the meter gains
                // energyGain << 8 (whole units in 8.8), and energyPeak keeps the highest value
                // reached; with no input the addition is skipped entirely.
                if ((Game.inputMask & 16416) != 0 && (Game.energyLevel += Game.energyGain[Game.difficultyLevel] << 8) > Game.energyPeak) {
                    Game.energyPeak = Game.energyLevel;
                }

                // Drain is per second scaled by the frame time: energyDrain 20 over a 50 ms frame
                // gives (20 × 50 << 8) / 1000 = 256, one whole unit per call.
                int drain = (Game.energyDrain[Game.difficultyLevel] * (int)Game.frameDelta << 8) / 1000;
                if ((Game.energyLevel -= drain) < 0) {
                    Game.energyLevel = 0;
                }

                // 25600 is 100 whole units; reaching it also pins energyPeak there.
                if (Game.energyLevel > 25600) {
                    Game.energyLevel = 25600;
                    Game.energyPeak = 25600;
                }

                // actors[1] shows the frame for the peak in whole units, 0 to 100.
                Game.actors[1].seekFrame(Game.energyPeak >> 8, true);
                // Running out of scene time without a success sets the left actor's state[14] to
                // 0, switches its animation through updateAnimation and ends the sequence.
                if (Game.sceneTimer < 0L && !Game.getUpSucceeded) {
                    Game.getUpSucceeded = false;
                    Game.leftActor.state[14] = 0;
                    updateAnimation(Game.leftActor);
                    Game.nextGetUpStep = 99;
                } else {
                    // Once the round is won, the 500 ms grace time counts down and then ends the
                    // sequence; the countdown is skipped before a win.
                    if (Game.roundWon && (Game.timeLeft = (int)(Game.timeLeft - Game.frameDelta)) <= 0) {
                        Game.nextGetUpStep = 99;
                    }

                    // Reaching the whole-unit threshold for knockdownIndex wins the round and
                    // starts the 500 ms grace timer.
                    if (Game.energyLevel >= Game.thresholds[Game.knockdownIndex] << 8) {
                        Game.roundWon = true;
                        Game.getUpSucceeded = true;
                        // Move 0 is queued for the left actor; updateActor commits it on its next
                        // call.
                        queueMove(Game.leftActor, 0);
                        Game.actors[66].playAnim(3, 0);
                        SoundPlayer.stopClip();
                    }
                }

                Game.playerTwo.update();
                break;
            case 1:
                // After 1000 ms the intro hands over to step 2; this step decays sceneTimer and
                // returns, so it is not decayed a second time at the bottom.
                if ((Game.introTimer = (int)(Game.introTimer - Game.frameDelta)) < 0) {
                    Game.nextGetUpStep = 2;
                }

                Game.sceneTimer = decayTimer(Game.sceneTimer, 2);
                return;
            case 2:
                Game.introTimer = (int)(Game.introTimer - Game.frameDelta);
                // The curtain shrinks from 160 to 90 over the intro's second: at 500 ms left it is
                // 160 - 35 = 125, and once the timer goes negative it would fall below 90, hence
                // the clamp.
                if ((Game.curtainHeight = 160 + -70 * (1000 - Game.introTimer) / 1000) < 90) {
                    Game.curtainHeight = 90;
                }

                if (Game.introTimer < 0) {
                    Game.fadeActive = false;
                    Game.nextGetUpStep = 10;
                }

                GameLoop.setCameraX(300);
                GameLoop.setCameraAngle(Game.cameraAngle);
                Game.scrollBackground(Game.cameraX, 0, Game.cameraPanAngle);
                break;
            // Step 10 has no work of its own apart from the sceneTimer decay after the switch.
            case 10:
                break;
            default:
                return;
        }

        Game.sceneTimer = decayTimer(Game.sceneTimer, 2);
    }

    /**
     * Draws the step picked by Game.getUpStep; steps 10 and 99 draw nothing here.
     */
    public static void drawGetUp(Graphics graphics) {
        switch (Game.getUpStep) {
            case 0:
                GameLoop.renderScene(graphics, false);
                Game.playerTwo.paint(graphics);
                Game.actors[1].paint(graphics);
                // Maps whole meter units 0..100 to 0..164 pixels: 50 units give 82.
                int energyHeight = (Game.energyLevel >> 8) * 164 / 100;
                Game.spriteSheets[102].drawPart(11, getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0), 0);
                // The clip lets part 13 show only from the mark 0 baseline up by energyHeight, so
                // the fill grows upward with the meter; the full clip is restored right after.
                graphics.setClip(getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0) - energyHeight, 12, energyHeight + 1);
                Game.spriteSheets[102].drawPart(13, getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0), 0);
                graphics.setClip(0, 0, 240, 320);
                // The threshold marker uses the same 164-pixel scale, so the meter meets it
                // exactly when the threshold is reached.
                int thresholdHeight = Game.thresholds[Game.knockdownIndex] * 164 / 100;
                Game.spriteSheets[102].drawPart(14, getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0) - thresholdHeight, 0);
                Game.spriteSheets[102].drawPart(10, getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0), 0);
                Game.spriteSheets[102].drawPart(12, getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0) - energyHeight, 0);
                Game.spriteSheets[102].drawPart(15, getNthMarkX(102, 25, 0), getNthMarkY(102, 25, 0) - energyHeight, 0);
                Game.actors[66].paint(graphics);
                return;
            case 1:
                GameLoop.renderScene(graphics, false);
                Game.actors[1].paint(graphics);
                return;
            case 2:
                GameLoop.renderScene(graphics, false);
                // Takes the sub-second part of sceneTimer and counts it down as a percentage: 7350
                // ms gives 350 / 10 = 35, so frame 65 is shown.
                int percent = 100 - ((int)Game.sceneTimer - (int)Game.sceneTimer / 1000 * 1000) / 10;
                Game.actors[60].seekFrame(percent, true);
                Game.actors[60].paint(graphics);
                graphics.setColor(0);
                // Two black bars of curtainHeight each, one from the top edge and one ending at
                // the bottom edge of the 240 × 320 area.
                graphics.fillRect(0, 0, 240, Game.curtainHeight);
                graphics.fillRect(0, 320 - Game.curtainHeight, 240, Game.curtainHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Subtracts frameDelta / divisor with integer division, so divisor 2 turns a 33 ms frame into
     * 16.
     */
    static long decayTimer(long timer, int divisor) {
        return timer - Game.frameDelta / divisor;
    }

    static void drawCountdown(Graphics graphics, long time) {
        Game.fontSprites[1].setPalette(0);
        // Shows the seconds left out of ten: a time of 3400 ms shows 7.
        Game.fontSprites[1].drawString(graphics, "" + (10 - (int)time / 1000), 120, 104, 3);
    }

    /**
     * Queues move in state[2] for the next updateActor. While cinematicActive is set, only moves of kind
     * 6 or 7 are accepted, or any move while the actor is in move 28 or 29; other requests are
     * dropped.
     */
    static void queueMove(Boxer actor, int move) {
        if (Game.moveTable[move][0] == 6 || Game.moveTable[move][0] == 7 || actor.state[1] == 29 || actor.state[1] == 28 || !Game.cinematicActive) {
            actor.state[2] = move;
        }
    }

    /**
     * Per-frame update of one Boxer. A queued move in state[2] is committed first; a finished
     * non-looping move falls through to its follow-up; then input or AI picks new moves, the actor
     * moves and animates at speed state[21], and finally its hit box is tested against the
     * opponent's body boxes for damage and scoring. state[0] = 0 reads keys, any other value uses
     * the AI.
     */
    static void updateActor(Boxer actor) {
        // state[2] is -1 when nothing is queued.
        if (actor.state[2] >= 0) {
            // Counts in state[35] a kind-11 move that landed a clean hit (state[31] = 1), except
            // in fightType 6.
            if (Game.moveTable[actor.state[1]][0] == 11 && actor.state[31] == 1 && Game.fightType != 6) {
                actor.state[35]++;
            }

            // The left actor starting any new move after an attack with field 13 of 0, 1 or 2
            // clears Game.hitFlag.
            if (isAttackMove(actor.state[1]) && actor.state[0] == 0 && (Game.moveTable[actor.state[1]][13] == 1 || Game.moveTable[actor.state[1]][13] == 0 || Game.moveTable[actor.state[1]][13] == 2)) {
                Game.hitFlag = false;
            }

            if (isAttackMove(actor.state[1])) {
                actor.state[34] = 0;
            }

            // state[31] marks a clean hit of the current move and state[33] a recoil hold; both
            // belong to the previous move and are cleared here.
            actor.state[33] = 0;
            actor.state[31] = 0;
            // Queuing a non-attack ends a chain of clean hits counted in state[30]. A chain of 3
            // or more scores action 2 once for the left actor, and actionLocked stops further
            // chain scores until a scoring hit clears it.
            if (!isAttackMove(actor.state[2]) && !Game.actionLocked) {
                if (actor.state[30] >= 3) {
                    Game.actionLocked = true;
                    if (actor == Game.leftActor) {
                        addScore(actor, 2, false);
                    }
                }

                actor.state[30] = 0;
            }

            // A kind-5 move outside modes 2, 3 and 4 starts 5000 ms of slow motion, sets
            // cinematicActive and shows side message 3; for the left actor Game.killCount also
            // rises.
            if (Game.moveTable[actor.state[2]][0] == 5 && actor.state[22] != 2 && actor.state[22] != 4 && actor.state[22] != 3) {
                BattleRenderer.startSlowMotion(5000, 1);
                Game.cinematicActive = true;
                BattleRenderer.showSideMessage(3, actor.state[0]);
                if (actor.state[0] == 0) {
                    Game.killCount++;
                }
            }

            // The critical flag in state[26] only survives while state[27] is still running.
            if (actor.state[27] <= 0) {
                actor.state[26] = 0;
            }

            actor.state[24] = 0;
            // A non-negative field 5 becomes the follow-up move in state[7], which is queued when
            // this move's animation ends.
            if (Game.moveTable[actor.state[2]][5] >= 0) {
                actor.state[7] = Game.moveTable[actor.state[2]][5];
            }

            // A kind-0 move with an alternate animation in field 28 uses it while state[15] is
            // below a third of boxerTable field 27.
            if (Game.moveTable[actor.state[2]][0] == 0 && Game.moveTable[actor.state[2]][28] > 0 && actor.state[15] < Game.boxerTable[actor.state[9]][27] / 3) {
                actor.mover.playAnim(Game.moveTable[actor.state[2]][28], Game.moveTable[actor.state[2]][4]);
            } else {
                actor.mover.playAnim(Game.moveTable[actor.state[2]][1], Game.moveTable[actor.state[2]][4]);
            }

            if ((Game.moveTable[actor.state[2]][0] == 1 || Game.moveTable[actor.state[2]][0] == 6 || Game.moveTable[actor.state[2]][0] == 7) && Game.moveTable[actor.state[2]][15] != 0) {
                // Kinds 1, 6 and 7 shift the target x in state[4] by field 15 in the facing
                // direction state[19].
                actor.state[4] += Game.moveTable[actor.state[2]][15] * actor.state[19];
            }

            actor.state[1] = actor.state[2];
            actor.state[2] = -1;
            if (isAttackMove(actor.state[1])) {
                // Starting an attack costs energy: field 12 scaled by attackPct for the
                // difficulty.
                drainEnergy(actor, Game.moveTable[actor.state[1]][12] * Game.attackPct[Game.difficultyLevel] / 100);
            } else if (Game.moveTable[actor.state[1]][0] == 0) {
                GameLoop.addCameraAngle(Game.moveTable[actor.state[1]][19]);
                if (Game.moveTable[actor.state[1]][19] != 0) {
                    // Both actors are pushed by twice the move's camera turn toward the side with
                    // more room; 65 and 574 are the x limits enforced further down. With state[3]
                    // at 400, 335 > 174 gives -1, a push to the left.
                    int direction = actor.state[3] - 65 > 574 - actor.state[3] ? -1 : 1;
                    actor.state[4] += direction * (absValue(Game.moveTable[actor.state[1]][19]) << 1);
                    Boxer other = actor != Game.leftActor ? Game.leftActor : Game.playerTwo;
                    other.state[4] += direction * (absValue(Game.moveTable[actor.state[1]][19]) << 1);
                }
            }
        }

        // A finished animation whose move has field 4 = 0 falls through to its follow-up; kinds 6,
        // 7 and 8 are left to end some other way.
        if (actor.mover.isFinished() && Game.moveTable[actor.state[1]][4] == 0 && Game.moveTable[actor.state[1]][0] != 7 && Game.moveTable[actor.state[1]][0] != 6 && Game.moveTable[actor.state[1]][0] != 8) {
            // When a kind-9 move finishes, the side that ran it refills state[15] to state[13] and
            // the other side loses all of state[15] along with its recovery ramp in state[34].
            if (Game.moveTable[actor.state[1]][0] == 9) {
                Boxer gainer = Game.leftActor;
                Boxer drained = Game.playerTwo;
                BattleRenderer.showSideMessage(8, actor.state[0]);
                if (actor.state[0] == 1) {
                    drained = Game.leftActor;
                    gainer = Game.playerTwo;
                }

                if (gainer != null) {
                    gainer.state[15] = gainer.state[13];
                }

                if (drained != null) {
                    drained.state[15] = 0;
                    drained.state[34] = 0;
                }
            }

            queueMove(actor, actor.state[7]);
            actor.state[25] = -1;
            actor.state[24] = 0;
        }

        // facing is taken before the AI call below and drives the movement step later on.
        int facing = actor.state[19];
        Boxer opponent = null;
        // opponent stays null in modes 2, 3 and 4, and every later use of it sits under a check
        // that excludes those modes.
        if (actor.state[0] == 0) {
            if (actor.state[22] != 2 && actor.state[22] != 3 && actor.state[22] != 4) {
                opponent = Game.playerTwo;
            }
        } else {
            if (actor.state[22] == 0 || actor.state[22] == 1) {
                Boxer.updateAi(actor);
            }

            if (actor.state[22] != 2 && actor.state[22] != 4 && actor.state[22] != 3) {
                opponent = Game.leftActor;
            }
        }

        if (actor.state[22] == 0) {
            if (actor.state[1] != 62 && actor.state[1] != 63) {
                boolean triggered = false;
                if (actor.state[1] >= 0) {
                    // state[25] counts milliseconds since a press-type link matched; -1 means it
                    // is idle.
                    if (actor.state[25] >= 0) {
                        actor.state[25] = (int)(actor.state[25] + Game.frameDelta);
                    }

                    // The left actor triggers on a key release; the AI triggers when holdRemaining
                    // reaches 0, which is then set to -1 with holdTime 0 so it fires once.
                    if (actor.state[0] == 0) {
                        triggered = Game.wasKeyReleased();
                    } else if (Boxer.holdRemaining == 0) {
                        triggered = true;
                        Boxer.holdRemaining = -1;
                        Boxer.holdTime = 0;
                    }

                    if (triggered) {
                        if (isAttackMove(actor.state[1])) {
                            // a press close to the move's ideal timing makes it a critical hit
                            short timing = Game.moveTable[actor.state[1]][34];
                            int moveTime = actor.state[24];
                            // state[25] > 350 means the press matched at least 350 ms ago. With
                            // field 34 = 250 the window for state[24] is 151 to 349 ms;
                            // initActorBounds sets field 34 to half the time up to the first hit
                            // frame.
                            if (timing > 0 && actor.state[25] > 350 && timing - 100 < moveTime && timing + 100 > moveTime) {
                                actor.state[26] = 1;
                            }

                            // Triggering jumps an attack forward to frame field 9 if it has not
                            // got there yet, restarting the frame tick.
                            if (actor.mover.animFrame < Game.moveTable[actor.state[1]][9]) {
                                actor.mover.animFrame = Game.moveTable[actor.state[1]][9];
                                actor.mover.frameTick = 0;
                            }
                        }

                        actor.state[25] = -1;
                    }

                    // The input rows for the current move run from moveLinks[field 32] up to
                    // field 32 + field 33. A field 4 of 0 means the row range is ignored.
                    for (int tile = Game.moveTable[actor.state[1]][32]; tile < Game.moveTable[actor.state[1]][33] + Game.moveTable[actor.state[1]][32]; ++tile) {
                        int matched = -1;
                        // A link applies only while the animation frame lies within fields 3 and 4
                        // of its row.
                        if (actor.mover.animFrame >= Game.moveLinks[tile][3] && actor.mover.animFrame <= Game.moveLinks[tile][4] || Game.moveLinks[tile][4] == 0) {
                            boolean pressed;
                            boolean doubleTapped;
                            boolean held;
                            // The left actor reads pressed, double-tapped and held keys. The other
                            // actor reads Boxer.heldKey, where a hold needs more than 300 ms and
                            // a double tap never happens.
                            if (actor.state[0] == 0) {
                                pressed = isPressed(Game.keyMask(Game.moveLinks[tile][0]));
                                doubleTapped = isDoubleTapped(Game.keyMask(Game.moveLinks[tile][0]));
                                held = isLongHeld(Game.keyMask(Game.moveLinks[tile][0]));
                            } else {
                                pressed = Boxer.heldKey == Game.moveLinks[tile][0];
                                doubleTapped = false;
                                held = Boxer.heldKey == Game.moveLinks[tile][0] && Boxer.holdTime > 300;
                            }

                            // Link field 1 selects the input: 0 a press (which also starts
                            // state[25]), 1 a double tap, 2 a hold; a hold while state[27] runs
                            // also flags a critical.
                            switch (Game.moveLinks[tile][1]) {
                                case 0:
                                    if (pressed) {
                                        matched = tile;
                                        actor.state[25] = 0;
                                    }
                                    break;
                                case 1:
                                    if (doubleTapped) {
                                        matched = tile;
                                    }
                                    break;
                                case 2:
                                    if (held) {
                                        if (actor.state[27] > 0) {
                                            actor.state[26] = 1;
                                        }

                                        matched = tile;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (matched >= 0) {
                                if (actor.state[22] != 2 && actor.state[22] != 4 && actor.state[22] != 3) {
                                    // Key 4 pressed, or key 6 below, while the opponent is 100 to
                                    // 700 ms into an attack with field 13 of 0, 1 or 2 queues move
                                    // 29 (28 for key 6), but only inside boxerTable field 43
                                    // distance; out of range nothing is queued, and the break
                                    // still ends the link scan.
                                    if (Game.moveLinks[tile][0] == 4 && pressed && isAttackingLow(opponent)) {
                                        if (absValue(actor.state[4] - opponent.state[4]) < Game.boxerTable[actor.state[9]][43]) {
                                            queueMove(actor, 29);
                                        }
                                        break;
                                    }

                                    if (Game.moveLinks[tile][0] == 6 && pressed && isAttackingLow(opponent)) {
                                        if (absValue(actor.state[4] - opponent.state[4]) < Game.boxerTable[actor.state[9]][43]) {
                                            queueMove(actor, 28);
                                        }
                                        break;
                                    }

                                    // Key 6 held within the first 300 ms of the current move and
                                    // within 100 pixels queues move 61 and zeroes both state[32]
                                    // counters.
                                    if (Game.moveLinks[tile][0] == 6 && held && actor.state[24] < 300 && absValue(actor.state[4] - opponent.state[4]) < 100) {
                                        queueMove(actor, 61);
                                        actor.state[32] = 0;
                                        opponent.state[32] = 0;
                                        break;
                                    }

                                    // Linking out of move 28 or 29 flags a critical and gives 1000
                                    // ms of state[27].
                                    if (actor.state[1] == 29 || actor.state[1] == 28) {
                                        actor.state[26] = 1;
                                        actor.state[27] = 1000;
                                    }

                                    // Each break here ends the whole link scan, so the first
                                    // matching row wins.
                                    queueMove(actor, Game.moveLinks[tile][2]);
                                    break;
                                }

                                if (isPressed(Game.keyMask(4))) {
                                    queueMove(actor, 29);
                                    break;
                                }

                                queueMove(actor, Game.moveLinks[tile][2]);
                                break;
                            }
                        }
                    }

                    // The AI's heldKey is cleared once its hold has been consumed.
                    if (actor.state[0] == 1 && Boxer.holdRemaining == -1) {
                        Boxer.heldKey = -1;
                    }
                }
            } else {
                // During moves 62 and 63 the left actor adds 256 to state[32] per key release.
                if (actor.state[0] == 0) {
                    if (Game.wasKeyReleased()) {
                        actor.state[32] += 256;
                    }
                } else {
                    // The AI gains boxerTable field 36 presses of 256 per second, so rate 20 over
                    // a 50 ms frame adds 256. frameDelta × rate must stay below 32768, as the
                    // value ends up shifted left by 16.
                    int progress = (int)(Game.frameDelta * Game.boxerTable[actor.state[9]][36]) << 8;
                    actor.state[32] += (progress << 8) / 256000;
                }

                // Going past 1280, five releases' worth, queues move 64 for this actor and 65 for
                // the opponent, sets center callout 71 for 1000 ms and adds 15 % of state[11] to
                // state[15].
                if (actor.state[32] > 1280) {
                    queueMove(actor, 64);
                    queueMove(opponent, 65);
                    Game.centerCalloutId = 71;
                    Game.centerCalloutTime = 1000;
                    actor.state[15] += actor.state[11] * 15 / 100;
                }
            }
        }

        // state[23] comes from field 16 on a landed hit and is cleared once the animation passes
        // frame field 10.
        if (actor.state[23] > 0 && actor.mover.animFrame > Game.moveTable[actor.state[1]][10]) {
            actor.state[23] = -1;
        }

        // While state[27] runs, the actor uses rawFrameDelta instead of frameDelta. When it runs
        // out, the camera offset is reset and cinematicActive is cleared.
        int elapsed;
        if (actor.state[22] != 2 && actor.state[22] != 4 && actor.state[22] != 3 && actor.state[27] > 0) {
            elapsed = (int)Game.rawFrameDelta;
            actor.state[27] = (int)(actor.state[27] - Game.rawFrameDelta);
            if (actor.state[27] <= 0) {
                BattleRenderer.stopSlowMotion();
                Game.cinematicActive = false;
            }
        } else {
            elapsed = (int)Game.frameDelta;
        }

        // state[24] is the time into the current move; updateActor resets it to 0 whenever a
        // queued move is committed.
        actor.state[24] += elapsed;
        if (actor.state[22] != 4 && actor.state[22] != 3) {
            // At or above a seventh of boxerTable field 27, speed is field 28 × 256; below it,
            // speed is field 28 × 200, about 78 %. For example, 100 gives 25600 or 20000, and
            // 25600 counts as normal speed further down.
            if (actor.state[15] >= Game.boxerTable[actor.state[9]][27] / 7) {
                actor.state[21] = Game.boxerTable[actor.state[9]][28] << 8;
            } else {
                actor.state[21] = Game.boxerTable[actor.state[9]][28] * 200;
            }

            // The non-left side's speed is scaled by speedPct for the difficulty.
            if (actor.state[0] == 1) {
                actor.state[21] = actor.state[21] * Game.speedPct[Game.difficultyLevel] / 100;
            }
        }

        if (actor.state[22] != 2 && actor.state[22] != 4 && actor.state[22] != 3) {
            // distance is field 6 × elapsed << 8, and step turns it into 8.8 pixels over that
            // time. Field 6 = 100 over 50 ms gives step 1280 (5.0 pixels); speed 25600 makes a
            // factor of 256 and a move of 5 pixels, while speed 20000 makes 200 and 3 pixels after
            // truncation.
            int distance = (Game.moveTable[actor.state[1]][6] << 8) * (elapsed << 8) >> 8;
            int step = (distance << 8) / 256000;
            actor.state[4] += ((actor.state[21] << 8) / 25600 * step >> 8 >> 8) * facing;
            if (facing == 1) {
                // The actor cannot pass the opponent's x minus the opponent's state[29] gap on the
                // side it faces.
                if (actor.state[4] > opponent.state[4] - opponent.state[29]) {
                    actor.state[4] = opponent.state[4] - opponent.state[29];
                }
            } else if (actor.state[4] < opponent.state[4] + opponent.state[29]) {
                actor.state[4] = opponent.state[4] + opponent.state[29];
            }

            if (actor.state[4] < 65) {
                actor.state[4] = 65;
            }

            if (actor.state[4] > 574) {
                actor.state[4] = 574;
            }

            int frameOffset = elapsed - 41 << 8;
            // followRate sets how much of the gap between state[3] and state[4] is closed per
            // frame: 89 / 256, about 35 %, at 41 ms, and 153 / 256, about 60 %, at 100 ms. A
            // 100-pixel gap at 41 ms closes by 34.
            int followRate = 89600 + ((frameOffset << 8) / 15104 * 64000 >> 8);
            if (!Game.cinematicActive) {
                actor.state[3] += (followRate << 8) / 256000 * (actor.state[4] - actor.state[3] << 8) >> 8 >> 8;
            }
        }

        if (actor.state[22] != 1 && actor.state[22] != 4 && actor.state[22] != 3) {
            // state[33] holds a blocked attack on the frame before field 10 until it runs out.
            if (actor.state[33] <= 0) {
                // While cinematicActive is set and state[27] has expired, an attack freezes on the row
                // before field 10.
                if (Game.cinematicActive && actor.state[27] <= 0 && isAttackMove(actor.state[1]) && actor.mover.animFrame >= Game.moveTable[actor.state[1]][10] - 1) {
                    actor.mover.frameTick = 0;
                    actor.mover.animFrame = Game.moveTable[actor.state[1]][10] - 1;
                } else {
                    int speed = actor.state[21];
                    if (actor.state[1] == 62 || actor.state[1] == 63) {
                        // Moves 62 and 63 always animate at the normal 25600, whatever state[21]
                        // says.
                        speed = 25600;
                    }

                    actor.mover.update((speed << 8) / 25600 * (elapsed << 8) >> 8 >> 8);
                }
            } else {
                actor.mover.animFrame = Game.moveTable[actor.state[1]][10] - 1;
                actor.state[33] -= elapsed;
            }
        } else {
            // Modes 1, 3 and 4 advance the animation by plain elapsed time, without the speed
            // factor.
            actor.mover.update(elapsed);
        }

        // Clip 8 plays on the frame just after field 9, but only if nothing else is playing.
        if (isAttackMove(actor.state[1]) && actor.mover.animFrame == Game.moveTable[actor.state[1]][9] + 1 && !SoundPlayer.isPlaying()) {
            SoundPlayer.playClip(8);
        }

        long frameTime = elapsed;
        if (actor.state[22] != 2 && actor.state[22] != 4 && actor.state[22] != 3) {
            int hitLeft = 0;
            int hitTop = 0;
            int hitWidth = 0;
            int hitHeight = 0;
            // Takes the kind-2 box of the current frame as the hit box; with several, the last one
            // wins, and with none it stays a zero-sized box at 0, 0.
            int frame = actor.mover.spriteSheet.animFrameId(actor.mover.animId, actor.mover.animFrame);
            int boxCount = actor.mover.spriteSheet.rectCount(frame);

            for (int box = 0; box < boxCount; ++box) {
                if (actor.mover.spriteSheet.kindAt(frame, box) == 2) {
                    hitWidth = actor.mover.spriteSheet.rectWidth(frame, box);
                    hitHeight = actor.mover.spriteSheet.rectHeight(frame, box);
                    int offsetX = actor.mover.spriteSheet.rectLeft(frame, box);
                    // flip and the per-frame flag each mirror the box around the mover's x, so
                    // both set cancel out: offset 10 with width 20 becomes -30 once.
                    if (actor.mover.flip == 1) {
                        offsetX = -offsetX - hitWidth;
                    }

                    if (actor.mover.spriteSheet.aframeFlags[actor.mover.animFrame] == 1) {
                        offsetX = -offsetX - hitWidth;
                    }

                    hitLeft = (actor.mover.posX >> 8) + offsetX;
                    hitTop = (actor.mover.posY >> 8) + actor.mover.spriteSheet.rectTop(frame, box);
                }
            }

            // The opponent's kind-1 boxes are body boxes, mirrored the same way; the first overlap
            // counts and edges touching count as overlap.
            int targetFrame = opponent.mover.spriteSheet.animFrameId(opponent.mover.animId, opponent.mover.animFrame);
            boolean hit = false;

            for (int box = 0; box < opponent.mover.spriteSheet.rectCount(targetFrame); ++box) {
                if (opponent.mover.spriteSheet.kindAt(targetFrame, box) == 1) {
                    int bodyWidth = opponent.mover.spriteSheet.rectWidth(targetFrame, box);
                    int bodyHeight = opponent.mover.spriteSheet.rectHeight(targetFrame, box);
                    int offsetX = opponent.mover.spriteSheet.rectLeft(targetFrame, box);
                    if (opponent.mover.flip == 1) {
                        offsetX = -offsetX - bodyWidth;
                    }

                    if (opponent.mover.spriteSheet.aframeFlags[opponent.mover.animFrame] == 1) {
                        offsetX = -offsetX - bodyWidth;
                    }

                    int bodyLeft = (opponent.mover.posX >> 8) + offsetX;
                    int bodyTop = (opponent.mover.posY >> 8) + opponent.mover.spriteSheet.rectTop(targetFrame, box);
                    int hitRight = hitLeft + hitWidth;
                    int hitBottom = hitTop + hitHeight;
                    if (hitBottom >= bodyTop && hitTop <= bodyTop + bodyHeight && hitRight >= bodyLeft && hitLeft <= bodyLeft + bodyWidth) {
                        // The contact point is the hit box edge picked by the opponent's flip, at
                        // the vertical midpoint of the hit box.
                        Game.hitX = opponent.mover.flip == 1 ? hitRight : hitLeft;
                        Game.hitY = hitTop + hitBottom >> 1;
                        hit = true;
                        break;
                    }
                }
            }

            // state[8] counts down every frame and is set to 300 on each clean hit taken.
            opponent.state[8] = (int)(opponent.state[8] - frameTime);
            // A contact counts once per move (state[31]), not during a recoil hold (state[33]),
            // not while the opponent's state[27] runs, and during a cinematic only while the
            // actor's own state[27] runs.
            if (hit && actor.state[33] == 0 && actor.state[31] == 0 && opponent.state[27] <= 0 && (!Game.cinematicActive || actor.state[27] > 0)) {
                // An opponent in a kind-0 move with field 25 set ignores the hit entirely.
                if (Game.moveTable[opponent.state[1]][0] == 0 && Game.moveTable[opponent.state[1]][25] > 0) {
                    return;
                }

                // Contact from move 61 starts the 62/63 pair handled by the mash branch above
                // instead of dealing damage.
                if (actor.state[1] == 61) {
                    queueMove(actor, 62);
                    queueMove(opponent, 63);
                    return;
                }

                // Clip 11 plays on one contact in five by chance, and always on a critical.
                if (Game.nextRandom() % 100 < 20 || actor.state[26] == 1) {
                    SoundPlayer.playClip(11);
                }

                short baseDamage = Game.moveTable[actor.state[1]][7];
                short baseLastingDamage = Game.moveTable[actor.state[1]][8];
                short defence;
                // Attacks with field 13 below 3 meet the opponent's move field 2 as defence,
                // others field 3; penetration is what defence lets through.
                if (Game.moveTable[actor.state[1]][13] < 3) {
                    defence = Game.moveTable[opponent.state[1]][2];
                } else {
                    defence = Game.moveTable[opponent.state[1]][3];
                }

                int penetration = 100 - defence;
                int power = Game.boxerTable[actor.state[9]][29];
                if (actor.state[0] == 1) {
                    power = power * Game.dmgPct[Game.difficultyLevel] / 100;
                }

                // Base 20, defence 30 and power 120 give 70 × 120 / 100 = 84 and damage 20 × 84 /
                // 100 = 16. fullDamage ignores defence: 20 × 120 / 100 = 24, so blockedDamage is
                // 8.
                int damage = baseDamage * (penetration * power / 100) / 100;
                if (actor.state[0] == 1) {
                    damage = damage * Game.shieldPct[Game.difficultyLevel] / 100;
                }

                int lastingDamage = baseLastingDamage * (penetration * power / 100) / 100;
                if (actor.state[0] == 1) {
                    lastingDamage = lastingDamage * Game.shieldPct[Game.difficultyLevel] / 100;
                }

                int fullDamage = Game.moveTable[actor.state[1]][7] * power / 100;
                if (actor.state[0] == 1) {
                    fullDamage = fullDamage * Game.shieldPct[Game.difficultyLevel] / 100;
                }

                int blockedDamage = fullDamage - damage;
                // Kept for the scoring below, since a clean critical hit clears state[26].
                boolean critical = actor.state[26] == 1;
                // A critical doubles both damage parts and drains twice field 18 of the opponent's
                // energy.
                if (critical) {
                    damage <<= 1;
                    lastingDamage <<= 1;
                    drainEnergy(opponent, (Game.moveTable[actor.state[1]][18] << 1) * Game.attackPct[Game.difficultyLevel] / 100);
                }

                // No damage is applied in a fightType 7 lesson step whose field 10 is 0, or to the
                // left actor in fightType 5.
                if ((Game.fightType != 7 || Game.lessonSteps[Game.lessonStep][10] != 0) && (opponent != Game.leftActor || Game.fightType != 5)) {
                    if (opponent.state[14] > 0) {
                        // state[14] takes both parts and is clamped at 0, which starts the
                        // knockdown; state[12], the ceiling recoverHealth refills state[14] to,
                        // takes only the lasting part.
                        opponent.state[14] -= damage + lastingDamage;
                        if (opponent.state[14] <= 0) {
                            opponent.state[14] = 0;
                            Game.startKnockdown(opponent);
                        }
                    }

                    if (opponent.state[12] > 0) {
                        opponent.state[12] -= lastingDamage;
                        if (opponent.state[12] <= 0) {
                            opponent.state[12] = 0;
                        }
                    }
                }

                // For the left actor poisonFlag records whether this hit was critical;
                // tryUnlockBonus kind 8 reads it.
                if (actor.state[0] == 0) {
                    if (actor.state[26] == 1) {
                        Game.poisonFlag = true;
                    } else {
                        Game.poisonFlag = false;
                    }
                }

                // In fightType 3 the damage value is shown for 1000 ms at the contact point.
                if (Game.fightType == 3) {
                    Game.damagePopupActive = true;
                    Game.damagePopupTime = 1000;
                    Game.damagePopupX = Game.hitX;
                    Game.damagePopupY = Game.hitY;
                    Game.damagePopupValue = damage;
                }

                if (actor.state[27] > 0) {
                    BattleRenderer.stopSlowMotion();
                    actor.state[27] = 0;
                    Game.cinematicActive = false;
                }

                if (opponent.state[14] > 0) {
                    // Penetration above 50 counts as a clean hit; at 50 or below the hit is
                    // treated as blocked.
                    if (penetration > 50) {
                        SoundPlayer.playClip(15 + Game.nextRandom() % 4);
                        actor.state[31] = 1;
                        if (Game.moveTable[actor.state[1]][17] > 0) {
                            BattleRenderer.showSideMessage(Game.moveTable[actor.state[1]][17], actor.state[0]);
                        }

                        opponent.state[8] = 300;
                        // Chain messages 0, 1 and 2 go with the third, fourth and fifth clean hits
                        // in a row, since state[30] is raised only after the check.
                        if (actor.state[30] == 2) {
                            BattleRenderer.showSideMessage(0, actor.state[0]);
                        } else if (actor.state[30] == 3) {
                            BattleRenderer.showSideMessage(1, actor.state[0]);
                        } else if (actor.state[30] == 4) {
                            BattleRenderer.showSideMessage(2, actor.state[0]);
                        }

                        actor.state[30]++;
                        drainEnergy(opponent, Game.moveTable[actor.state[1]][18] * Game.attackPct[Game.difficultyLevel] / 100);
                        int move = actor.state[1];
                        // A clean hit cancels the opponent's state[27] timer and its moves 28 and
                        // 29, and clears cinematicActive.
                        if (opponent.state[27] > 0 || opponent.state[1] == 29 || opponent.state[1] == 28) {
                            BattleRenderer.stopSlowMotion();
                            opponent.state[27] = 0;
                            Game.cinematicActive = false;
                        }

                        // The opponent reacts with the attack's field 14; fields 19, 21 and 22 add
                        // a camera turn, a shake and slow motion, and field 15 knocks the opponent
                        // back against its own facing.
                        queueMove(opponent, Game.moveTable[move][14]);
                        if (Game.moveTable[move][19] != 0) {
                            GameLoop.addCameraAngle(Game.moveTable[move][19]);
                        }

                        if (Game.moveTable[move][21] > 0) {
                            GameLoop.startShake(Game.moveTable[move][21]);
                        }

                        if (Game.moveTable[move][22] > 0) {
                            BattleRenderer.startSlowMotion(Game.moveTable[move][22], 2);
                        }

                        if (Game.moveTable[move][15] > 0) {
                            opponent.state[4] -= Game.moveTable[move][15] * opponent.state[19];
                        }

                        // A critical clean hit shows message 4, fades the sound over 500 ms,
                        // flashes for 500 ms and uses up the critical flag.
                        if (actor.state[26] == 1) {
                            BattleRenderer.showSideMessage(4, actor.state[0]);
                            SoundPlayer.fadeOut(500);
                            Game.flashTime = 500;
                            actor.state[26] = 0;
                        }
                    } else {
                        // A blocked heavy hit (field 7 of 100 or more) against an opponent below a
                        // seventh of boxerTable field 27 energy, or any blocked move 19, switches
                        // the opponent to its move's field 31; otherwise an opponent in a kind-3
                        // move goes to its field 29.
                        if (Game.moveTable[actor.state[1]][7] >= 100 && (opponent.state[15] < Game.boxerTable[opponent.state[9]][27] / 7 || actor.state[1] == 19)) {
                            queueMove(opponent, Game.moveTable[opponent.state[1]][31]);
                        } else if (Game.moveTable[opponent.state[1]][0] == 3) {
                            queueMove(opponent, Game.moveTable[opponent.state[1]][29]);
                        }

                        // Pushback is blockedDamage / 20 pixels, so 8 blocked points move nothing
                        // and 60 move 3.
                        opponent.state[4] -= blockedDamage / 20 * opponent.state[19];
                        GameLoop.startShake(10);
                    }

                    if (penetration > 50) {
                        BattleRenderer.startHitEffect(Game.moveTable[actor.state[1]][11], true, Game.hitX, Game.hitY);
                    } else {
                        // A blocked attack is held on the frame before field 10 for 400 ms through
                        // state[33].
                        if (actor.state[33] == 0) {
                            actor.mover.animFrame = Game.moveTable[actor.state[1]][10] - 1;
                            actor.state[33] = 400;
                        }

                        BattleRenderer.startHitEffect(3, false, Game.hitX, Game.hitY);
                    }

                    if (Game.moveTable[actor.state[1]][16] >= 0) {
                        actor.state[23] = Game.moveTable[actor.state[1]][16];
                    }
                }

                // Scoring runs whenever a contact counted, even if the opponent's state[14] was
                // already 0; a critical scores action 3 and a heavy hit with field 7 above 100
                // scores action 1.
                if (critical) {
                    addScore(actor, 3, penetration <= 50);
                } else if (Game.moveTable[actor.state[1]][7] > 100) {
                    addScore(actor, 1, penetration <= 50);
                } else if (Game.fightType == 6 && Game.moveTable[actor.state[1]][0] == 11 && actor.state[31] == 1) {
                    addScore(actor, 4, penetration <= 50);
                } else {
                    addScore(actor, 0, penetration <= 50);
                }

                // A scoring hit lets the next chain of three score again.
                if (Game.actionLocked) {
                    Game.actionLocked = false;
                }

                return;
            }

            // A contact that cannot count clears cinematicActive and moves the attack one row past field
            // 10.
            if (hit && Game.cinematicActive && opponent.state[27] <= 0 && actor.state[27] <= 0) {
                BattleRenderer.stopSlowMotion();
                actor.state[27] = 0;
                actor.mover.animFrame = Game.moveTable[actor.state[1]][10] + 1;
                Game.cinematicActive = false;
            }
        }
    }

    /**
     * True only while the actor is 100 to 700 ms into an attack whose field 13 is 0, 1 or 2.
     */
    private static boolean isAttackingLow(Boxer actor) {
        if (actor.state[24] <= 700 && actor.state[24] >= 100) {
            boolean inRange = false;
            if (isAttackMove(actor.state[1]) && (Game.moveTable[actor.state[1]][13] == 1 || Game.moveTable[actor.state[1]][13] == 0 || Game.moveTable[actor.state[1]][13] == 2)) {
                inRange = true;
            }

            return inRange;
        } else {
            return false;
        }
    }

    /**
     * In updateActor, modes 2, 3 and 4 switch off opponent lookup, movement and collision, 3 and 4
     * also skip the speed update, and only mode 0 reads input.
     */
    static void setMode(Boxer actor, int mode) {
        actor.state[22] = mode;
    }

    /**
     * Acts only during moves with field 26 = 1; full jumps state[14] straight to the ceiling
     * state[12] and drops the stored fraction.
     */
    static void recoverHealth(Boxer actor, boolean full) {
        if (Game.moveTable[actor.state[1]][26] == 1) {
            if (!full) {
                int rate = Game.boxerTable[actor.state[9]][31] * (int)Game.frameDelta;
                // Regeneration runs at boxerTable field 31 × state[10] / 100 points per second.
                // With field 31 = 10, state[10] = 100 and a 50 ms frame, each call adds 128, which
                // is half a point, so one point lands every second frame.
                int gain = rate * actor.state[10] / 100 << 8;
                // state[16] keeps the fractional remainder in 8.8 fixed point
                int accumulated = actor.state[16] + (gain << 8) / 256000;
                // Keeps the low 8 bits as the carried fraction and adds the whole points to
                // state[14].
                actor.state[16] = accumulated - (accumulated >> 8 << 8);
                actor.state[14] += accumulated >> 8;
                if (actor.state[14] > actor.state[12]) {
                    actor.state[14] = actor.state[12];
                }
            } else {
                actor.state[14] = actor.state[12];
                actor.state[16] = 0;
            }
        }
    }

    /**
     * Regenerates state[15] toward state[13] during moves with field 27 set. The gain speeds up:
     * state[34] grows by 51200 / delay on every call and is added in full each time, until
     * something sets it back to 0, as drainEnergy does.
     */
    static void recoverEnergy(Boxer actor, boolean full) {
        if (Game.moveTable[actor.state[1]][27] == 1) {
            if (!full) {
                // The non-left side always uses 300; the left actor uses 600 on difficulty 2, 900
                // on difficulty 1 and 300 otherwise.
                int delay = 300;
                if (actor.state[0] == 0) {
                    if (Profile.difficulty == 2) {
                        delay = 600;
                    } else if (Profile.difficulty == 1) {
                        delay = 900;
                    }
                }

                // 51200 / delay is 170 for 300, 85 for 600 and 56 for 900; after ten calls at 170
                // the ramp is 1700, about 6.6 points per call.
                int increment = (51200 << 8) / (delay << 8);
                actor.state[34] += increment;
                int accumulated = actor.state[17] + actor.state[34];
                actor.state[17] = accumulated - (accumulated >> 8 << 8);
                actor.state[15] += accumulated >> 8;
                if (actor.state[15] > actor.state[13]) {
                    actor.state[15] = actor.state[13];
                }
            } else {
                actor.state[15] = actor.state[13];
                actor.state[17] = 0;
            }
        }
    }

    /**
     * Lowers state[15] by amount, clamped at 0, and restarts the recovery ramp in state[34]; an
     * actor already at 0 is left untouched, ramp included.
     */
    private static void drainEnergy(Boxer actor, int amount) {
        if (Game.fightType == 7 && Game.lessonSteps[Game.lessonStep][10] == 0) {
            return;
        }

        if (actor.state[15] > 0) {
            actor.state[34] = 0;
            actor.state[15] -= amount;
            if (actor.state[15] <= 0) {
                actor.state[15] = 0;
            }

            // The left actor gets side message 7 whenever a drain leaves it below a seventh of
            // state[11].
            if (actor.state[15] < actor.state[11] / 7 && actor.state[0] == 0) {
                BattleRenderer.showSideMessage(7, actor.state[0]);
            }
        }
    }

    /**
     * Only exactly 0 counts as defeated; updateActor clamps state[14] at 0 when a hit takes it
     * below.
     */
    static boolean isDefeated(Boxer actor) {
        if (actor.state[14] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For attack moves whose fields 9 and 10 are both 0, plays the animation step by step,
     * counting 41 ms per advance. The first frame with a hit box sets field 9 two frames earlier,
     * field 10 one frame later and field 34 to half the time so far; the next frame without a hit
     * box then becomes field 10. Hit boxes on frames 5 to 7 give 3, then 8, and 6 × 41 / 2 = 123.
     */
    static void initActorBounds(Boxer actor) {
        for (int move = 0; move < Game.moveTable.length; ++move) {
            if (isAttackMove(move)) {
                if (Game.moveTable[move][9] == 0 && Game.moveTable[move][10] == 0) {
                    int elapsed = 0;
                    boolean found = false;
                    // setAnim reuses the actor's own mover, so its animation is changed by this
                    // scan.
                    actor.mover.setAnim(Game.moveTable[move][1]);

                    // play the animation through to find the frames that carry a hit box
                    while (!actor.mover.isFinished()) {
                        int frame = actor.mover.spriteSheet.animFrameId(actor.mover.animId, actor.mover.animFrame);
                        boolean hasHitBox = false;
                        elapsed += 41;

                        for (int box = 0; box < actor.mover.spriteSheet.rectCount(frame); ++box) {
                            if (actor.mover.spriteSheet.kindAt(frame, box) == 2) {
                                hasHitBox = true;
                                break;
                            }
                        }

                        if (hasHitBox) {
                            if (!found) {
                                Game.moveTable[move][9] = (short)(actor.mover.animFrame - 2);
                                Game.moveTable[move][10] = (short)(actor.mover.animFrame + 1);
                                found = true;
                                Game.moveTable[move][34] = (short)(elapsed / 2);
                            }
                        } else if (found) {
                            Game.moveTable[move][10] = (short)actor.mover.animFrame;
                            break;
                        }

                        actor.mover.advance();
                    }
                } else {
                    // Otherwise field 34 becomes half the summed durations, at 41 ms per unit, of
                    // the frames before field 9; with field 9 at 0 the loop does not run and field
                    // 34 keeps its value.
                    int elapsed = 0;

                    for (int frame = 0; frame < Game.moveTable[move][9]; ++frame) {
                        elapsed += actor.mover.spriteSheet.frameDuration(Game.moveTable[move][1], frame) * 41;
                        Game.moveTable[move][34] = (short)(elapsed / 2);
                    }
                }
            }

            // Runs for every move, attack or not: link rows holding -777 in their frame bounds
            // take the move's field 10, after any value computed above.
            for (int tile = Game.moveTable[move][32]; tile < Game.moveTable[move][32] + Game.moveTable[move][33]; ++tile) {
                if (Game.moveLinks[tile][3] == -777) {
                    Game.moveLinks[tile][3] = Game.moveTable[move][10];
                }

                if (Game.moveLinks[tile][4] == -777) {
                    Game.moveLinks[tile][4] = Game.moveTable[move][10];
                }
            }
        }
    }

    /**
     * state[18] gains 1 for action 0, 2 for action 1, 1 for action 2 and 4 for action 3; action 4
     * adds nothing to it.
     */
    private static void addScore(Boxer actor, int action, boolean blocked) {
        switch (action) {
            case 0:
                actor.state[18]++;
                return;
            case 1:
                actor.state[18] += 2;
                return;
            case 2:
                actor.state[18]++;
                return;
            case 3:
                actor.state[18] += 4;
                return;
            case 4:
                // Action 4 counts only for an unblocked left actor in fightType 6 while roundTimer
                // is under 59000 ms, and lowers gaugeValue by 3, kept within 0 and
                // stepTable[0][0][1].
                if (Game.fightType == 6 && !blocked && actor == Game.leftActor) {
                    if (Game.roundTimer < 59000L) {
                        Game.bonusValue = -3;
                        if ((Game.gaugeValue += Game.bonusValue) > Game.stepTable[0][0][1]) {
                            Game.gaugeValue = Game.stepTable[0][0][1];
                        } else if (Game.gaugeValue < 0) {
                            Game.gaugeValue = 0;
                        }

                        Game.bonusTextColor = 1;
                        Game.bonusPending = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Swaps animation 49 for 86, 87 or 88 depending on whether its frame is below 11, below 24 or
     * later, and 50 for 91 or 92 split at frame 11; any other animation is left alone.
     */
    static void updateAnimation(Boxer actor) {
        if (actor.mover.animId == 49) {
            if (actor.mover.animFrame < 11) {
                actor.mover.playAnim(86, 0);
                return;
            }

            if (actor.mover.animFrame < 24) {
                actor.mover.playAnim(87, 0);
                return;
            }

            actor.mover.playAnim(88, 0);
            return;
        }

        if (actor.mover.animId == 50) {
            if (actor.mover.animFrame < 11) {
                actor.mover.playAnim(91, 0);
                return;
            }

            actor.mover.playAnim(92, 0);
        }
    }

    /**
     * Attacks are move kinds 2 and 11; -1, the empty queue value, is never an attack.
     */
    static boolean isAttackMove(int move) {
        if (move < 0) {
            return false;
        } else if (Game.moveTable[move][0] != 2 && Game.moveTable[move][0] != 11) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The sign is dropped first, so -3 and 3 both give 4096. Ids 1 to 7 map to bits 10 to 16, 42
     * to bit 18, 35 to bit 19 and 48 to 57 to bits 0 to 9; any other id gives 0.
     */
    public static int bitForId(int id) {
        int bit = 0;
        if (id < 0) {
            id = -id;
        }

        switch (id) {
            case 1:
                bit = 1024;
                break;
            case 2:
                bit = 2048;
                break;
            case 3:
                bit = 4096;
                break;
            case 4:
                bit = 8192;
                break;
            case 5:
                bit = 16384;
                break;
            case 6:
                bit = 32768;
                break;
            case 7:
                bit = 65536;
                break;
            case 35:
                bit = 524288;
                break;
            case 42:
                bit = 262144;
                break;
            case 48:
                bit = 1;
                break;
            case 49:
                bit = 2;
                break;
            case 50:
                bit = 4;
                break;
            case 51:
                bit = 8;
                break;
            case 52:
                bit = 16;
                break;
            case 53:
                bit = 32;
                break;
            case 54:
                bit = 64;
                break;
            case 55:
                bit = 128;
                break;
            case 56:
                bit = 256;
                break;
            case 57:
                bit = 512;
        }

        return bit;
    }

    /**
     * True when any bit of mask is set in Game.latchedState.
     */
    static boolean isPressed(int mask) {
        if ((Game.latchedState & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test against Game.doubleTapState.
     */
    static boolean isDoubleTapped(int mask) {
        if ((Game.doubleTapState & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test against Game.expiredState; updateActor uses it for held inputs.
     */
    static boolean isLongHeld(int mask) {
        if ((Game.expiredState & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test against Game.inputMask, the mask updateGetUp reads directly.
     */
    static boolean isJustPressed(int mask) {
        if ((Game.inputMask & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
