/*
 * Static drawing and state helpers for a fight on a 240x320 MIDP Graphics: the HUD, the timed
 * round-result panel, lesson prompts, coach messages and overlays. It also resets, scores and
 * restores the fighters between rounds. All shared state lives in static fields of Game, chiefly
 * leftActor, playerTwo, their state arrays, roundScores and the sprite and font tables.
 * recordRoundResult fills one roundScores column per round, and drawResultPanel later reveals
 * those columns step by step as time passes from Game.phaseTimer. releaseResources ends the fight
 * and nulls both fighters, so the drawing methods that read them must not run after it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has no instance state; every method is static and works only through Game's shared fields.
 */
final class BattleRenderer {

    /* =========================
       ROUND RESULT SCREEN
       ========================= */

    static void drawBattleScreen(Graphics g) {
        // The scene goes down first so the HUD and actor 54, drawn after it, sit on top.
        GameLoop.renderScene(g, true);
        drawBattleHud(g);               // draw HUD
        // Actor 54 is painted only between just after 250 ms and 2000 ms past phaseTimer. For
        // example, it shows at 1000 ms and not at 2500 ms.
        if (System.currentTimeMillis() - Game.phaseTimer > 250) {
            if (System.currentTimeMillis() - Game.phaseTimer <= 2000) {
                Game.actors[54].paint(g);
            }

        }
    }

    /**
     * Each call redraws the whole screen, so it must run every frame for the timed reveal to
     * advance. Several branches at the end return early after choosing the soft-key bar.
     */
    static void drawResultPanel(Graphics g) {
        GameLoop.renderScene(g, true);

        drawBattleHud(g);

        // The panel origin is offset from hudOffset and hudBase. Every text position below is this
        // origin plus an anchor read from frame 1 of sheet 109.
        int panelX = Game.hudOffset - 119;
        int panelY = Game.hudBase - 102;

        // once a negative score is shown, the following rounds are no longer revealed
        boolean p1Surrender = false;
        boolean p2Surrender = false;
        // Fight types 4, 5 and 6 skip the whole score panel and get only the state[35] overlay,
        // the banner and the soft keys.
        if (Game.fightType != 4
                && Game.fightType != 5
                && Game.fightType != 6) {
            // From the uses below, anchors 1 to 4 hold the round headers, 7 to 10 and 13 to 16
            // hold the per-round scores, 11 and 17 hold the totals, and 6 and 12 hold the names.
            Game.spriteSheets[109].drawFrame(g, 0, panelX, panelY, 0);

            Game.fontSprites[1].setPalette(0);
            // The palette is font-sprite state that persists between draws, so it is set again
            // before each text that needs a different colour.
            Game.drawLayout(g, Game.fontSprites, null, 9, 37, 1, panelX + GameLogic.getNthMarkX(109, 1, 18), panelY + GameLogic.getNthMarkY(109, 1, 18), 20);

            Game.fontSprites[1].setPalette(1);
            Game.drawLayout(g, Game.fontSprites, null, 9, 38, 0, panelX + GameLogic.getNthMarkX(109, 1, 0), panelY + GameLogic.getNthMarkY(109, 1, 0), 20);

            // Writes the round numbers 1 to 4 at anchors 1 to 4.
            for (int i = 1; i <= 4; i++) {
                Game.fontSprites[0].drawString(g, "" + i, panelX + GameLogic.getNthMarkX(109, 1, i), panelY + GameLogic.getNthMarkY(109, 1, i), 20);
            }

            Game.drawLayout(g, Game.fontSprites, null, 9, 39, 0, panelX + GameLogic.getNthMarkX(109, 1, 5), panelY + GameLogic.getNthMarkY(109, 1, 5), 20);
            // scores are revealed one after another, 200 ms apart
            if (System.currentTimeMillis() > Game.phaseTimer + 200) {
                // A non-negative score is drawn as digits. A negative one draws text 40 three
                // pixels left of the anchor instead and sets that side's flag.
                if (Game.roundScores[0][0] >= 0) {
                    Game.fontSprites[0].drawString(g, "" + Game.roundScores[0][0], panelX + GameLogic.getNthMarkX(109, 1, 7), panelY + GameLogic.getNthMarkY(109, 1, 7), 20);
                } else {
                    Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 7) - 3, panelY + GameLogic.getNthMarkY(109, 1, 7), 20);
                    p1Surrender = true;
                }
            }
            if (System.currentTimeMillis() > Game.phaseTimer + 400) {
                if (Game.roundScores[1][0] >= 0) {
                    Game.fontSprites[0].drawString(g, "" + Game.roundScores[1][0], panelX + GameLogic.getNthMarkX(109, 1, 13), panelY + GameLogic.getNthMarkY(109, 1, 13), 20);
                } else {
                    Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 13) - 3, panelY + GameLogic.getNthMarkY(109, 1, 13), 20);
                    p2Surrender = true;
                }
            }

            // The flags are tested only once per pair, so both scores of the pair where a negative
            // appears are still drawn. For example, a -1 for the left side in round 1 still shows
            // the right round-1 score but hides rounds 2 to 4 for both sides.
            if (!p1Surrender && !p2Surrender) {
                if (System.currentTimeMillis() > Game.phaseTimer + 600) {
                    if (Game.roundScores[0][1] >= 0) {
                        Game.fontSprites[0].drawString(g, "" + Game.roundScores[0][1], panelX + GameLogic.getNthMarkX(109, 1, 8), panelY + GameLogic.getNthMarkY(109, 1, 8), 20);
                    } else {
                        Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 8) - 3, panelY + GameLogic.getNthMarkY(109, 1, 8), 20);
                        p1Surrender = true;
                    }
                }
                if (System.currentTimeMillis() > Game.phaseTimer + 800) {
                    if (Game.roundScores[1][1] >= 0) {
                        Game.fontSprites[0].drawString(g, "" + Game.roundScores[1][1], panelX + GameLogic.getNthMarkX(109, 1, 14), panelY + GameLogic.getNthMarkY(109, 1, 14), 20);
                    } else {
                        Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 14) - 3, panelY + GameLogic.getNthMarkY(109, 1, 14), 20);
                        p2Surrender = true;
                    }
                }
            }

            if (!p1Surrender && !p2Surrender) {
                if (System.currentTimeMillis() > Game.phaseTimer + 1000) {
                    if (Game.roundScores[0][2] >= 0) {
                        Game.fontSprites[0].drawString(g, "" + Game.roundScores[0][2], panelX + GameLogic.getNthMarkX(109, 1, 9), panelY + GameLogic.getNthMarkY(109, 1, 9), 20);
                    } else {
                        Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 9) - 3, panelY + GameLogic.getNthMarkY(109, 1, 9), 20);
                        p1Surrender = true;
                    }
                }

                if (System.currentTimeMillis() > Game.phaseTimer + 1200) {
                    if (Game.roundScores[1][2] >= 0) {
                        Game.fontSprites[0].drawString(g, "" + Game.roundScores[1][2], panelX + GameLogic.getNthMarkX(109, 1, 15), panelY + GameLogic.getNthMarkY(109, 1, 15), 20);
                    } else {
                        Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 15) - 3, panelY + GameLogic.getNthMarkY(109, 1, 15), 20);
                        p2Surrender = true;

                    }
                }
            }
            // Round 4 is the last pair, so a negative score here sets no flag.
            if (!p1Surrender && !p2Surrender) {
                if (System.currentTimeMillis() > Game.phaseTimer + 1400) {
                    if (Game.roundScores[0][3] >= 0) {
                        Game.fontSprites[0].drawString(g, "" + Game.roundScores[0][3], panelX + GameLogic.getNthMarkX(109, 1, 10), panelY + GameLogic.getNthMarkY(109, 1, 10), 20);
                    } else {
                        Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 10) - 3, panelY + GameLogic.getNthMarkY(109, 1, 10), 20);
                    }
                }
                if (System.currentTimeMillis() > Game.phaseTimer + 1600) {
                    if (Game.roundScores[1][3] >= 0) {
                        Game.fontSprites[0].drawString(g, "" + Game.roundScores[1][3], panelX + GameLogic.getNthMarkX(109, 1, 16), panelY + GameLogic.getNthMarkY(109, 1, 16), 20);
                    } else {
                        Game.drawLayout(g, Game.fontSprites, null, 9, 40, 0, panelX + GameLogic.getNthMarkX(109, 1, 16) - 3, panelY + GameLogic.getNthMarkY(109, 1, 16), 20);
                    }
                }

            }

            // The totals in column 4 are revealed last and are not affected by the flags: the left
            // total at 1800 ms in palette 2, the right at 2000 ms in palette 1.
            if (System.currentTimeMillis() > Game.phaseTimer + 1800) {
                Game.fontSprites[0].setPalette(2);
                Game.fontSprites[0].drawString(g, "" + Game.roundScores[0][4], panelX + GameLogic.getNthMarkX(109, 1, 11), panelY + GameLogic.getNthMarkY(109, 1, 11), 20);
            }

            if (System.currentTimeMillis() > Game.phaseTimer + 2000) {
                Game.fontSprites[0].setPalette(1);
                Game.fontSprites[0].drawString(g, "" + Game.roundScores[1][4], panelX + GameLogic.getNthMarkX(109, 1, 17), panelY + GameLogic.getNthMarkY(109, 1, 17), 20);
            }

            // state[9] is the fighter's row in boxerTable, and the name is drawn from that row.
            drawBoxerNamePlain(g, Game.leftActor.state[9], 2, 0,
                    panelX + GameLogic.getNthMarkX(109, 1, 6) - 1,
                    panelY + GameLogic.getNthMarkY(109, 1, 6),
                    Graphics.TOP | Graphics.LEFT);

            drawBoxerNamePlain(g, Game.playerTwo.state[9], 1, 0,
                    panelX + GameLogic.getNthMarkX(109, 1, 12) - 1,
                    panelY + GameLogic.getNthMarkY(109, 1, 12),
                    Graphics.TOP | Graphics.LEFT);
        }
        // Uses the same state[35] threshold that recordRoundResult uses to zero a score.
        if (Game.leftActor.state[35] >= 3) {
            // Frame 75 of sheet 97 is drawn at the origin, and text 69 is fitted into its bounding
            // box. getFrameBounds fills two corners, so the width and height are the differences
            // of those coordinates.
            Game.spriteSheets[97].drawFrame(g, 75, 0, 0, 0);
            int[] bounds = new int[4];
            Game.spriteSheets[97].getFrameBounds(bounds, 75, 0, 0, 0);
            Game.fontSprites[1].setPalette(1);
            Game.drawCachedIndexed(g, Game.fontSprites, 1, null, 0x9, 69, 1, bounds[0], bounds[1],
                    bounds[2] - bounds[0], bounds[3] - bounds[1], 0, 3);
        }

        Game.fontSprites[1].setPalette(0);
        // pendingOutcome 0 or 1 picks banner text 64 or 65. Any other value, such as the -1 set by
        // releaseResources, draws no banner.
        switch (Game.pendingOutcome) {
            case 0:
                drawRoundBanner(g, 64);
                break;

            case 1:
                drawRoundBanner(g, 65);
                break;

        }
        // An active slot overrides every other soft-key choice and ends the call.
        if (Game.hasActiveSlot()) {
            Game.drawStatusBarFull(1, -1, 1, 78, -1, -1, true);
            return;
        }
        if (!Game.restartPromptOpen) {
            if (Game.fightType != 4
                    && Game.fightType != 5
                    && Game.fightType != 6) {
                // Integer division truncates toward zero, so this holds only for a bannerX from -2
                // to 2. For example, a bannerX of -5 gives 1, and the bar is drawn without the
                // second key.
                if (-Game.bannerX / 3 == 0) {
                    Game.drawStatusBarFull(1, 26, 1, 76, 9, 2, true);
                    return;
                }
            }
            Game.drawStatusBarFull(1, 26, -1, -1, -1, -1, true);
            return;
        } else {
            // The restart prompt clears a black band from y 57 with width 240 and height 263,
            // which reaches the bottom of the 320-pixel screen. Text 103 is then fitted in a 230
            // by 320 box.
            g.setColor(0);
            g.fillRect(0, 0x39, 0xf0, 0x107);
            Game.drawCachedIndexed(g, Game.fontSprites, 0, null, 9, 103, 1, 5, 0, 0xe6, 0x140, 0, 3);
            Game.drawStatusBar(1, 45, 1, 44, true);
            return;
        }
    }

    /**
     * Nothing past the background is drawn once advanceStep leaves lessonStep negative.
     */
    static void drawLessonTask(Graphics g) {
        GameLoop.renderScene(g, true);
        // The clip is reset after the scene so the prompt and soft keys can draw anywhere on the
        // screen.
        g.setClip(0, 0, 240, 320);

        Game.drawFightSoftKeys();
        if (Game.lessonStep < 0) {
            return;
        }
        // Prompts are hidden while pauseTimer is positive or a change to state 110 is pending. The
        // HUD or idle sprite at the end is still drawn.
        if (Game.pauseTimer <= 0 && Game.pendingState != 110) {
            // Column 20 of the current step row selects the prompt type. Values other than 0, 1
            // and 2 draw no prompt.
            switch (Game.lessonSteps[Game.lessonStep][20]) {
                case 0:
                case 1:
                    int distance;
                    // Types 0 and 1 show their line only while playerTwo's state[3] minus
                    // leftActor's is below column 26 of the step.
                    if ((distance = Game.playerTwo.state[3]
                            - Game.leftActor.state[3]) < Game.lessonSteps[Game.lessonStep][26]) {
                        // The text follows the animation: it is placed at anchor 0 of the
                        // sheet-102 frame that actor 76 is showing, and column 24 gives its text
                        // id.
                        Game.actors[76].paint(g);
                        int frameIndex = Game.actors[76].spriteSheet.animFrameId(Game.actors[76].animId, Game.actors[76].animFrame);
                        int textX = GameLogic.getNthMarkX(102, frameIndex, 0);
                        int textY = GameLogic.getNthMarkY(102, frameIndex, 0);
                        Game.fontSprites[1].setPalette(0);
                        Game.drawLayout(g, Game.fontSprites, null, 12, Game.lessonSteps[Game.lessonStep][24], 1, textX, textY, 1);
                        break;
                    }
                    break;

                case 2:
                    // Only the remaining combo entries are drawn, from comboStep up to
                    // comboLength. Entry i takes its text id from column 21 + 2i and its position
                    // from anchor i. For example, comboStep 1 and comboLength 3 draw columns 23
                    // and 25 at anchors 1 and 2.
                    int frameIndex = Game.actors[76].spriteSheet.animFrameId(Game.actors[76].animId, Game.actors[76].animFrame);
                    Game.actors[76].paint(g);
                    Game.fontSprites[1].setPalette(0);
                    for (int i = Game.comboStep; i < Game.comboLength; i++) {
                        Game.drawLayout(g, Game.fontSprites, null, 12, Game.lessonSteps[Game.lessonStep][21 + i * 2], 1, GameLogic.getNthMarkX(102, frameIndex, i),
                                GameLogic.getNthMarkY(102, frameIndex, i), 1);
                    }

                    break;
            }
        }

        // Column 10 of the step set to 1 shows the full HUD. Any other value shows the idle sprite
        // instead.
        if (Game.lessonSteps[Game.lessonStep][10] == 1) {
            drawBattleHud(g);
        } else {
            drawIdleSprite(g);
        }
    }

    /**
     * Searches rows strictly after lessonStep for a column 11 value equal to the argument,
     * returning -1 when none matches. With lessonStep -1 the search starts at row 0.
     */
    static int findNextIndex(int surrender) {
        // The first match is returned, so when several rows share the value, the nearest later row
        // wins.
        for (int i = Game.lessonStep + 1; i < Game.lessonSteps.length; i++) {
            if (Game.lessonSteps[i][11] == surrender) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Resets the clip to the full screen. It then draws frame 82 of sheet 97 at the origin and
     * layout text 28 at that frame's anchor 0.
     */
    static void drawIdleSprite(Graphics g) {
        g.setClip(0, 0, 240, 320);

        int textX = GameLogic.getNthMarkX(97, 82, 0);
        int textY = GameLogic.getNthMarkY(97, 82, 0);
        Game.spriteSheets[97].drawFrame(g, 82, 0, 0, 0);
        Game.fontSprites[1].setPalette(0);
        Game.drawLayout(g, Game.fontSprites, null, 1, 28, 1, textX, textY, 1);
    }

    static void drawCoachMessage(Graphics g) {

        // Anchors 0 and 1 of frame 3 of sheet 127 are the corners of the text box. Anchor 2 places
        // frame 0 of sheet 123 + scriptValue, and anchor 3 places frame 1 of sheet 127.
        int x1 = GameLogic.getNthMarkX(127, 3, 0);
        int y1 = GameLogic.getNthMarkY(127, 3, 0);

        int x2 = GameLogic.getNthMarkX(127, 3, 1);
        int y2 = GameLogic.getNthMarkY(127, 3, 1);

        int x3 = GameLogic.getNthMarkX(127, 3, 2);
        int y3 = GameLogic.getNthMarkY(127, 3, 2);

        int x4 = GameLogic.getNthMarkX(127, 3, 3);
        int y4 = GameLogic.getNthMarkY(127, 3, 3);

        Game.spriteSheets[127].drawFrame(g, 3, 0, 0, 0);

        // scriptValue must keep 123 + scriptValue inside spriteSheets and point to a loaded sheet.
        Game.spriteSheets[123 + Game.scriptValue].drawFrame(g, 0, x3, y3, 0);
        Game.spriteSheets[127].drawFrame(g, 1, x4, y4, 0);

        // A negative messageId hides the box. The return value records whether the current page is
        // the last, which updateCoachMessage reads.
        if (Game.scriptState >= 0) {

            // The box size is x2 - x1 by y2 - y1. scriptTick selects the page to draw, and
            // updateCoachMessage advances it.
            Game.messageFinished = Game.drawCachedIndexed(
                    g,
                    Game.fontSprites,
                    0,
                    null,
                    12,
                    Game.scriptState,
                    0,
                    x1,
                    y1,
                    x2 - x1,
                    y2 - y1,
                    Game.scriptTick,
                    3
            );
        }
    }

    /**
     * Each fresh press of either key mask plays clip 6. It then closes the message if the last
     * page was drawn, or turns to the next page otherwise. It relies on the messageFinished value
     * left by the most recent drawCoachMessage.
     */
    static void updateCoachMessage() {

        if (GameLogic.isJustPressed(32768)
                || GameLogic.isJustPressed(16416)) {

            SoundPlayer.playClip(6);

            if (Game.messageFinished) {

                // Setting scriptState to -1 makes drawCoachMessage skip the text box from then on.
                Game.scriptState = -1;

            } else {

                Game.scriptTick++;
            }
        }
    }

    /**
     * Puts a fighter back at its round-start position and pose. It then adjusts health and energy
     * for fight type 4 and for carried-over stats, and finally queues move 0. A null actor is
     * ignored.
     */
    static void initCombatant(Boxer actor) {

        if (actor == null) {
            return;
        }

        actor.state[1] = 0;
        actor.state[2] = 0;

        // In mode 4 from challengeLevel 1 on, every fighter except leftActor is placed from 500
        // instead of startX. state[3] and state[4] always start equal.
        if (Game.fightType == 4 && Game.levelIndex > 0 && actor != Game.leftActor) {
            // The position is a base minus state[19] times state[29]. For example, a base of 500
            // with 1 and 40 gives 460.
            actor.state[3] =
                    500
                            - (actor.state[19] * actor.state[29]);
            actor.state[4] =
                    500
                            - (actor.state[19] * actor.state[29]);
        } else {
            actor.state[3] =
                    Game.centerX
                            - (actor.state[19] * actor.state[29]);
            actor.state[4] =
                    Game.centerX
                            - (actor.state[19] * actor.state[29]);
        }
        // state[5] and state[6] both start at 175, just as state[3] and state[4] start equal.
        actor.state[5] = 175;
        actor.state[6] =
                actor.state[5];

        actor.state[7] = 0;
        actor.state[16] = 0;
        actor.state[17] = 0;
        actor.state[20] = 0;
        actor.state[22] = 0;

        actor.state[18] = 0;

        // In mode 4 the second fighter starts with its table health scaled by handicapPercent[0],
        // so 1000 at 80 gives 800. The keepStats block below overwrites this when currentRound is 0.
        if (Game.fightType == 4 && actor == Game.playerTwo) {
            // Multiplying before dividing keeps the percentage exact down to the integer result.
            actor.state[14] = (Game.boxerTable[actor.state[9]][26] * Game.handicapPercent[0]) / 100;
            actor.state[12] = (actor.state[14]);
        }

        // currentRound 0 restores health and energy fully from the table. A currentRound of 1, 2 or any
        // other value uses a floor of 50%, 35% or 15% of state[10].
        if (Game.keepStats) {
            if (Game.currentRound == 0) {
                // Column 26 sets state[14], [12] and [10], and column 27 sets state[15], [13] and
                // [11]. Each pair therefore starts equal and at the table maximum.
                actor.state[14] = Game.boxerTable[actor.state[9]][26];
                actor.state[15] = Game.boxerTable[actor.state[9]][27];

                actor.state[12] = Game.boxerTable[actor.state[9]][26];
                actor.state[10] =
                        Game.boxerTable[actor.state[9]][26];

                actor.state[13] = Game.boxerTable[actor.state[9]][27];
                actor.state[11] =
                        Game.boxerTable[actor.state[9]][27];
            } else {
                // For example, currentRound 3 falls to the last branch and gives a floor of 15%.
                int floorPercent = 0;
                if (Game.currentRound == 1) {
                    floorPercent = 50;
                } else if (Game.currentRound == 2) {
                    floorPercent = 35;
                } else {
                    floorPercent = 15;
                }
                // Health is only raised to the floor, never lowered. With state[10]=200 and
                // currentRound 2 the floor is 70.
                if (actor.state[12] < actor.state[10] * floorPercent / 100) {
                    // state[14] and state[12] are raised together, so the health bar starts with
                    // no trailing segment.
                    actor.state[14] = actor.state[10] * floorPercent / 100;
                    actor.state[12] =
                            actor.state[10] * floorPercent / 100;
                }
                // The shift binds looser than the subtraction, so this is state[13] plus half the
                // gap to state[11]. For state[13]=40 and state[11]=100 it gives 70. It must run
                // before state[13] is updated below.
                actor.state[15] =
                        actor.state[13]
                                + (actor
                                .state[11] - actor
                                .state[13] >> 1);
                // Moves state[13] 60% of the way toward the table maximum, so 40 toward 100 gives
                // 40 + 60*60/100 = 76.
                actor.state[13] =
                        actor.state[13]
                                + (Game.boxerTable[actor.state[9]][27] - actor.state[13])
                                * 60 / 100;
            }
        }

        // The move is queued only after all state is set, so it starts from the new position.
        GameLogic.queueMove(actor, 0);
    }

    /**
     * Ends a fight. It stops sound and releases sheets 2 and 3, which must be loaded since release
     * is called on them directly. It drops actors 1 and 2 and the movers, clears buffers and level
     * data, and loads the next scene by fight type. Finally it nulls both fighters and asks for
     * garbage collection.
     */
    static void releaseResources() {
        // pendingOutcome -1 means drawResultPanel draws no banner afterwards.
        Game.pendingOutcome = -1;
        Game.battleState = 999;

        SoundPlayer.stopClip();

        Game.spriteSheets[2].release();
        Game.spriteSheets[2] = null;

        Game.spriteSheets[3].release();
        Game.spriteSheets[3] = null;

        Game.actors[1] = null;
        Game.actors[2] = null;

        // The movers are cleared before the fighters are nulled at the end, since both references
        // are needed here.
        Game.leftActor.mover = null;
        Game.playerTwo.mover = null;

        Game.fillBackBuffer(0);
        Game.clearLevelData();

        // Every listed type except 1 returns to scene 7 with menu 1. An unlisted value loads no
        // scene.
        switch (Game.fightType) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                Game.fillBackBuffer(0);
                Game.actionPressed = true;

                Game.loadScene(7, true);
                Game.currentMenu = 1;
                break;

            case 1:
                // With a selection and no skip, the promo opens when wasSelected and
                // Promo.finished are both set, and scene 8 with hub 80 is entered otherwise.
                // Without them it returns to the menu and clears skipContinue so the skip applies
                // only once.
                if (Game.hasSelection && !Game.skipContinue) {
                    if (Game.wasSelected && Promo.finished) {
                        Game.openPromo();
                    } else {
                        Game.loadScene(8, true);
                        Profile.enterHub(80);
                    }
                } else {
                    Game.loadScene(7, true);
                    Game.currentMenu = 1;
                    Game.skipContinue = false;
                }
                break;
        }

        // The saved cursor is restored only when menu 1 was chosen above.
        if (Game.currentMenu == 1) {
            Game.menuCursor = Game.savedMenuCursor;
        }

        Game.leftActor = null;
        Game.playerTwo = null;

        // System.gc is only a request to the VM.
        System.gc();
    }

    /**
     * true updates leftActor from leftKnockdowns; false updates playerTwo from rightKnockdowns. Unlike initCombatant,
     * this sets health to 50%, 35% or 15% of state[10] even when it is already higher.
     */
    static void restorePlayerHealth(boolean leftSide) {
        int n = 0;

        if (leftSide) {
            int percent;
            // One knockdown gives 50%, two give 35%, and any other count, including 0, gives 15%.
            // For example, state[10] of 200 with two knockdowns sets both state[12] and state[14]
            // to 70.
            if (Game.leftKnockdowns == 1) {
                percent = 50;
            } else if (Game.leftKnockdowns == 2) {
                percent = 35;
            } else {
                percent = 15;
            }

            Game.leftActor.state[12] =
                    Game.leftActor.state[10] * percent / 100;
            Game.leftActor.state[14] = Game.leftActor.state[10] * percent / 100;

        } else {
            int percent = 0;
            if (Game.rightKnockdowns == 1) {
                percent = 50;
            } else if (Game.rightKnockdowns == 2) {
                percent = 35;
            } else {
                percent = 15;
            }

            Game.playerTwo.state[12] =
                    Game.playerTwo.state[10] * percent / 100;
            Game.playerTwo.state[14] =
                    Game.playerTwo.state[10] * percent / 100;
        }
    }

    static void drawPauseSoftKey() {

        // While the game is paused this draws nothing.
        if (!Game.gamePaused) {

            Game.drawStatusBar(1, 26, -1, -1, true);
        }
    }

    /**
     * Each side starts at 10 minus its drag count, and both counts are cleared so the next round
     * starts from zero. For example, leftRoundKnockdowns 3, a one-point penalty and state[35] of 1 give 10 -
     * 3 - 1 - 1 = 5.
     */
    static void recordRoundResult(int index) {

        // index picks the roundScores column and must be within each row. drawResultPanel reveals
        // columns 0 to 3 as rounds.
        Game.roundScores[0][index] = 10 - Game.leftRoundKnockdowns;
        Game.roundScores[1][index] = 10 - Game.rightRoundKnockdowns;

        // Health as an integer percentage of state[10], which must not be zero.
        int leftHP = 100 * Game.leftActor.state[14] / Game.leftActor.state[10];

        int rightHP = 100 * Game.playerTwo.state[14] / Game.playerTwo.state[10];

        // The drag counts are cleared only after both scores have used them.
        Game.leftRoundKnockdowns = 0;
        Game.rightRoundKnockdowns = 0;

        // At most one side loses a point. The right side loses it when the left percentage is
        // higher; otherwise the left loses it only if its state[18] is lower.
        if (leftHP > rightHP) {
            Game.roundScores[1][index]--;
        } else if (Game.leftActor.state[18] < Game.playerTwo.state[18]) {
            Game.roundScores[0][index]--;
        }

        // Each point of state[35] costs one more point, on top of the drags and the health
        // penalty.
        Game.roundScores[0][index] -= Game.leftActor.state[35];
        Game.roundScores[1][index] -= Game.playerTwo.state[35];

        // Only the first matching rule applies. playerTwo's state[35] check wins over leftActor's,
        // and a knockout of leftActor is checked before one of playerTwo. A -1 set here is what
        // stops the reveal in drawResultPanel.
        if (Game.playerTwo.state[35] >= 3) {
            Game.roundScores[1][index] = 0;
        } else if (Game.leftActor.state[35] >= 3) {
            Game.roundScores[0][index] = 0;

        } else if (GameLogic.isDefeated(Game.leftActor)) {
            Game.roundScores[0][index] = -1;
        } else if (GameLogic.isDefeated(Game.playerTwo)) {
            Game.roundScores[1][index] = -1;
        }

        Game.roundScores[0][index] = Game.roundScores[0][index];
        Game.roundScores[1][index] = Game.roundScores[1][index];
    }

    /**
     * Fighters that are absent, or whose state[14] is 0, are not updated. The flag passed is false
     * only while battleState is 40.
     */
    static void updateHealthBars() {

        if (Game.leftActor != null
                && Game.leftActor.state[14] != 0) {

            // Health is recovered before energy, and the left fighter is handled before the right.
            GameLogic.recoverHealth(
                    Game.leftActor,
                    Game.battleState != 40
            );

            GameLogic.recoverEnergy(
                    Game.leftActor,
                    Game.battleState != 40
            );
        }

        if (Game.playerTwo != null
                && Game.playerTwo.state[14] != 0) {

            GameLogic.recoverHealth(
                    Game.playerTwo,
                    Game.battleState != 40
            );

            GameLogic.recoverEnergy(
                    Game.playerTwo,
                    Game.battleState != 40
            );
        }
    }

    // ==================================================
    // NAME TEXT DRAWING
    // ==================================================

    static void drawBoxerName(Graphics g,
                             int itemIndex,
                             int frame,
                             int fontIndex,
                             int x,
                             int y,
                             int anchor) {

        // The palette comes from the frame argument and is set before either branch, so both paths
        // use it.
        Game.fontSprites[fontIndex].setPalette(frame);

        // Item 1 may draw the profile name through encodeName. Every other item takes text id
        // boxerTable column 0 plus one.
        if (itemIndex == 1 && Profile.playerName != "") {

            Game.drawText(g,
                    Game.fontSprites,
                    Profile.encodeName(Profile.playerName),
                    fontIndex,
                    frame,
                    x,
                    y,
                    anchor);

        } else {

            // The text id is boxerTable column 0 plus one. For example, a column value of 4 draws
            // text 5 of layout set 5.
            Game.drawLayout(g,
                    Game.fontSprites,
                    null,
                    5,
                    Game.boxerTable[itemIndex][0] + 1,
                    fontIndex,
                    x,
                    y,
                    anchor);
        }
    }

    // always draws with the first font and a fixed top-left anchor
    private static void drawBoxerNamePlain(Graphics g,
                                         int itemIndex,
                                         int frame,
                                         int fontIndex,
                                         int x,
                                         int y,
                                         int anchor) {

        Game.fontSprites[0].setPalette(frame);

        // The profile name is drawn here as a plain string, not through encodeName as in
        // drawBoxerName.
        if (itemIndex == 1 && Profile.playerName != "") {

            // 20 is Graphics.TOP | Graphics.LEFT (16 + 4), which is why the anchor argument has no
            // effect here.
            Game.fontSprites[0].drawString(g,
                    "" + Profile.playerName,
                    x,
                    y,
                    20);

        } else {

            Game.drawLayout(g,
                    Game.fontSprites,
                    null,
                    5,
                    Game.boxerTable[itemIndex][0] + 1,
                    0,
                    x,
                    y,
                    20);
        }
    }

    static int randomLoseAnim() {
        // The parity of nextRandom picks 51 for even and 48 for odd.
        switch (Game.nextRandom() % 2) {
            case 0:
                return 51;

            case 1:
                return 48;
        }
        return 0;
    }

    // picks one of six ids without repeating until all have been used
    static int nextWinAnim() {
        // When every flag is set, all are cleared so a new cycle of six begins. The do loop then
        // draws again until it lands on a clear flag.
        boolean found = false;
        for (int i = 0; i < Game.usedWinAnims.length; i++) {
            if (!Game.usedWinAnims[i]) {
                found = true;
            }
        }
        if (!found) {
            for (int i = 0; i < Game.usedWinAnims.length; i++) {
                Game.usedWinAnims[i] = false;
            }
        }
        int value;
        do {
            value = Game.nextRandom() % 6;
        } while (Game.usedWinAnims[value]);

        // The chosen flag is marked before mapping, so it cannot come up again in this cycle.
        Game.usedWinAnims[value] = true;

        // Index 0 maps to 46 and indexes 1 to 5 map to 79 to 83.
        switch (value) {
            case 0:
                return 46;

            case 1:
                return 79;

            case 2:
                return 80;

            case 3:
                return 81;

            case 4:
                return 82;

            case 5:
                return 83;

        }
        return 0;
    }

    private static void drawRoundBanner(Graphics g, int type) {
        // Frame 74 of sheet 97 is drawn at the origin, and the text id given as type is fitted
        // into that frame's bounding box.
        Game.spriteSheets[97].drawFrame(g, 74, 0, 0, 0);
        int[] bounds = new int[4];
        Game.spriteSheets[97].getFrameBounds(bounds, 74, 0, 0, 0);
        Game.drawCachedIndexed(g, Game.fontSprites, 0, null, 9, type, 1, bounds[0],
                bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1],
                0, 3);
    }

    /**
     * A fighter with state[35] of 3 or more loses first, with the left one checked before the
     * right. Otherwise a tie in totals counts for the left.
     */
    static boolean isPlayerAhead() {
        if (Game.leftActor.state[35] >= 3) {
            return false;
        }
        if (Game.playerTwo.state[35] >= 3) {
            return true;
        }
        if (Game.roundScores[0][4] >= Game.roundScores[1][4]) {
            return true;
        }
        return false;
    }

    static void drawOverlays(Graphics graphics) {

        // The hit effect is drawn first and the damage popup last, so the popup sits on top.
        if (Game.animPlaying) {
            Game.actors[Game.animIndex].paint(graphics);
        }
        if (Game.fadeActive) {
            Graphics g = graphics;
            if (!Game.fadeActive) {
                return;
            }
            // A fadeAlpha whose top byte is zero ends the fade by clearing fadeActive.
            if ((Game.fadeAlpha & 0xff000000) != 0) {
                if ((Game.fadeAlpha & 0xff000000) == 0) {
                    g.setColor(Game.fadeAlpha);
                    g.fillRect(Game.fadeX, Game.fadeY, Game.fadeWidth, Game.fadeHeight);
                }
            } else {
                Game.fadeActive = false;
            }
        }
        if (Game.damagePopupActive) {
            // A non-negative value uses text 2 and a negative one uses text 3. The value itself is
            // passed as text argument 0.
            int textId = Game.damagePopupValue >= 0 ? 2 : 3;
            Game.setTextArg(0, Game.damagePopupValue);
            Game.drawCachedSimple(graphics, Game.fontSprites, null, 6, textId, 1, Game.damagePopupX,
                    Game.damagePopupY, 100, 20, 0, 20);
        }
    }

    static void showSideMessage(int index, int slot) {
        // Slot 0 is the left side and any other value is the right. Resetting the time restarts
        // that callout's display timing.
        if (slot == 0) {
            Game.leftCalloutIndex = index;
            Game.leftCalloutTime = 0;
        } else {
            Game.rightCalloutIndex = index;
            Game.rightCalloutTime = 0;
        }
    }

    static void startHitEffect(int type, boolean isPlayer, int spriteX, int spriteY) {
        // Flip 0 is used for the player's side and flip 1 for the other.
        Game.animFlip = isPlayer ? 0
                : 1;
        // Type 0 starts nothing. Types 1 to 3 select actor 68 and restart its animation 1, and
        // other non-zero types reuse the previous animIndex.
        if (type != 0) {
            switch (type) {
                case 1:
                case 2:
                case 3:
                    Game.animIndex = 68;
                    Game.animDelay = 0;

                    Game.actors[Game.animIndex].playAnim(1, 0);
                    break;
            }
            // Whatever the type, the delay ends up 5 once the effect starts.
            Game.animDelay = 5;
            Game.animPlaying = true;

            Game.actors[Game.animIndex].flip = Game.animFlip;
            Game.actors[Game.animIndex].setPosition(spriteX, spriteY);
        }
    }

    static void startSlowMotion(int time, int shift) {
        // Both values are stored as given. stopSlowMotion below sets both back to 0.
        Game.slowMotionTime = time;
        Game.slowMotionShift = shift;
    }

    static void stopSlowMotion() {
        Game.slowMotionTime = 0;
        Game.slowMotionShift = 0;
    }

    static void startFullScreenWipe(int direction) {
        // Runs a 300 ms wipe over the full 240x320 screen through startColorWipe.
        startColorWipe(300, 0, 0, 240, 320);
    }

    // only the start y and the height are taken from the arguments
    static void startColorWipe(int time, int x, int y, int width, int height) {
        // A fade already running is not restarted or changed. The top byte starts at 1, which
        // drawOverlays treats as active because it is non-zero.
        if (!Game.fadeActive) {
            Game.fadeActive = true;
            Game.fadeIn = false;
            Game.fadeAlpha = 0x1000000;
            Game.fadeTime = time;
            Game.fadeDuration = time;
            Game.fadeX = 0;
            Game.fadeY = y;
            Game.fadeWidth = 240;
            Game.fadeHeight = height;
        }
    }

    static void startBlackWipe(int direction) {
        int height = 320;
        int width = 240;
        int x = 0;
        int y = 0;
        int time = 300;
        // Like startColorWipe, this is ignored while a fade runs. It covers the full screen for
        // 300 ms with top byte 0xff and fadeIn set.
        if (!Game.fadeActive) {
            Game.fadeActive = true;
            Game.fadeIn = true;
            Game.fadeAlpha = 0xff000000;
            Game.fadeTime = time;
            Game.fadeDuration = time;
            Game.fadeX = x;
            Game.fadeY = y;
            Game.fadeWidth = width;
            Game.fadeHeight = height;
        }
    }

    private static void drawPlayerHealthBar(Graphics graphics, int ignored1, int ignored2, int ignored3, boolean ignoredFlag, int current, int trailing,
                                            int max, boolean mirrored) {
        // Frame 9 is the background, frame 7 the fill clipped to the current value, and frame 10
        // the part beyond the trailing value. Mirrored bars are drawn at x 240 with transform 1.
        graphics.setClip(0, 0, 0xf0, 0x140);
        Game.spriteSheets[89].drawFrame(graphics, 9, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);


        // max must not be zero. For example, current 50, healthBarWidth 100 and max 200 give 25,
        // placed at x 12, or at 240 - 25 - 12 = 203 when mirrored.
        int fillWidth = current * Game.healthBarWidth / max;
        int fillX = 12;
        if (mirrored) {
            fillX = 240 - fillWidth - 12;
        }
        graphics.setClip(fillX, 0, fillWidth, 320);
        Game.spriteSheets[89].drawFrame(graphics, 7, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);

        int trailWidth;
        // Frame 10 is drawn only when the trailing width is less than the full bar. When mirrored,
        // a trailing width of 60 becomes 180, so the clip runs from -12 to 168, which is left of
        // the trailing edge.
        if ((trailWidth = trailing * Game.healthBarWidth / max) < Game.healthBarWidth) {
            trailWidth = mirrored ? (240 - trailWidth) : trailWidth;
            graphics.setClip(mirrored ? -12 : trailWidth + 12, 0, mirrored ? trailWidth : 240, 320);
            Game.spriteSheets[89].drawFrame(graphics, 10, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);
        }
    }

    private static void drawEnergyBar(Graphics graphics, int ignored1, int ignored2, int ignored3, boolean ignoredFlag, int current, int trailing,
                                      int max, boolean mirrored) {
        graphics.setClip(0, 0, 240, 320);
        Game.spriteSheets[89].drawFrame(graphics, 13, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);
        // blink while energy is below a seventh of the maximum
        if (Game.blinkCounter % 4 < 2 && current < max / 7) {
            Game.spriteSheets[89].drawFrame(graphics, 12, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);
        }
        Game.blinkCounter++;
        // Here the width is multiplied before the division, with the same result as for the health
        // bar. Frame 11 is the fill and frame 14 the trailing part.
        int fillWidth = Game.energyBarWidth * current / max;
        int fillX = 12;
        if (mirrored) {
            fillX = 240 - fillWidth - 12;
        }
        graphics.setClip(fillX, 0, fillWidth, 320);


        Game.spriteSheets[89].drawFrame(graphics, 11, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);

        int trailWidth;
        if ((trailWidth = trailing * Game.energyBarWidth / max) < Game.energyBarWidth) {
            trailWidth = mirrored ? (240 - trailWidth) : trailWidth;
            graphics.setClip(mirrored ? -12 : (trailWidth + 12), 0, mirrored ? trailWidth : 240, 320);
            Game.spriteSheets[89].drawFrame(graphics, 14, mirrored ? 240 : 0, 0, mirrored ? 1 : 0);
        }
    }

    /**
     * The left fighter is drawn unmirrored and the right mirrored. The maximums come from
     * boxerTable columns 26 and 27, the same ones initCombatant restores from.
     */
    static void drawBattleHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        Game.fontSprites[0].setPalette(0);


        if (Game.leftActor != null) {
            // state[14] is the filled length and state[12] the trailing length. Energy uses
            // state[15] and state[13] in the same way.
            drawPlayerHealthBar(graphics, 0, 0, 0, false, Game.leftActor.state[14],
                    Game.leftActor.state[12], Game.boxerTable[Game.leftActor.state[9]][26], false);

            drawEnergyBar(graphics, 0, 0, 0, false,
                    Game.leftActor.state[15],
                    Game.leftActor.state[13],
                    Game.boxerTable[Game.leftActor.state[9]][27],
                    false);
        }


        if (Game.playerTwo != null) {
            drawPlayerHealthBar(graphics, 0, 0, 0, false, Game.playerTwo.state[14],
                    Game.playerTwo.state[12], Game.boxerTable[Game.playerTwo.state[9]][26], true);
            drawEnergyBar(graphics, 0, 0, 0, false,
                    Game.playerTwo.state[15],
                    Game.playerTwo.state[13],
                    Game.boxerTable[Game.playerTwo.state[9]][27],
                    true);
        }
        graphics.setClip(0, 0, 240, 320);

        Game.spriteSheets[89].drawFrame(graphics, 0, 120, 0, 0);
        Game.spriteSheets[89].drawFrame(graphics, 1, 120, 0, 0);

        // The names read both fighters directly, so both must be non-null here even though the
        // bars above allow either to be missing.
        drawBoxerName(graphics, Game.leftActor.state[9], 1, 0, 12, 7,
                Graphics.TOP | Graphics.LEFT);
        drawBoxerName(graphics, Game.playerTwo.state[9], 1, 0, 228, 7,
                Graphics.TOP | Graphics.RIGHT);

        // A currentRound of 0 to 3 selects frames 3 to 6, and any larger value also uses 6.
        Game.spriteSheets[89].drawFrame(graphics, (Game.currentRound < 4 ? 3 + Game.currentRound : 6), 120, 0, 0);

        Game.fontSprites[0].setPalette(0);
        // Negative seconds are clamped to 0. Minutes below 10 get a leading zero, and seconds are
        // padded the same way. For example, 75500 ms shows as 01 : 15 and 65000 ms as 01 : 05.
        int totalMillis = (int) Game.roundTimer;
        int seconds = (totalMillis / 1000 < 0) ? 0 :
                totalMillis / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        String minText = null;
        if (minutes < 10) {
            minText = "0" + minutes;
        } else {
            minText = minutes + "";
        }
        String timeStr = (seconds < 10) ? minText + " : 0" + seconds : minText + " : " + seconds;
        Game.fontSprites[0].drawString(graphics, "" + timeStr, 120, 15,
                Graphics.TOP | Graphics.HCENTER);

    }

}
