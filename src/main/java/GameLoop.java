/*
 * Runs one frame of game logic and drawing for a boxing game, dispatching on Game.gameState to
 * startup, scene loading, pause, menus, a battle state machine and character select. update() and
 * render() both work on the shared static fields of Game: update moves the states forward and sets
 * dirty, and render draws the matching screen and clears dirty for every state. Battle logic pairs
 * pendingState with battleState, so each entry action runs once and a per-state body runs every
 * frame. Camera helpers ease the view with fixed-point factors scaled by frame time and place both
 * fighter sprites in screen space. Select helpers step a highlight over boxer ids, skip locked ids
 * and swap placeholder previews for loaded sprites.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds no fields of its own; everything it reads or writes lives on Game, on the actors, or in
 * the helper classes it calls.
 */
final class GameLoop {

	/**
	 * Advances the current gameState by one frame. Timing uses Game.frameDelta, the frame's
	 * elapsed time, and the code treats 41 of it as the normal frame. After the switch,
	 * notifications are updated and frameCounter is incremented for every state, including the
	 * exit state 99.
	 */
	static void update() {
		switch (Game.gameState) {
		case 0: // startup: settings, records and application properties
			// Every timer slot starts at -1L before sound clips, records and promo data are set
			// up.
			for(int i = 0; i < Game.timerSlots.length; i++) {
				Game.timerSlots[i] = -1L;
			}
			
			SoundPlayer.initClips(21);
			
			// Record slot 3 is ensured here, before loadRecord(3) below reads it into saveFlags.
			Game.ensureRecords(3);
			
			// Promo is initialised before its finished flag is read here and later on the score
			// screen, where it gates the bonus screen 122.
			Promo.init(GloftKOFI.midlet);
			if(Promo.finished) Game.actionTable[1][7] = 6;
			
			Game.readAppProperties();
			Game.saveFlags = Game.loadRecord(3);

			String value;
			if ((value = GloftKOFI.midlet.getAppProperty("DISABLE_BLOOD")) != null)
				Integer.parseInt(value);
			// getAppProperty returns null when the descriptor lacks the key, so keySuffix falls
			// back to the literal "x.x.x".
			if ((value = GloftKOFI.midlet.getAppProperty("MIDlet-Version")) != null)
				Game.keySuffix = value;
			else Game.keySuffix = "x.x.x";
			
			// Substate 1 of state 1 allocates the sprite and actor pools on the next frame.
			Game.enterState(1, 1);
			break;
		case 1: // scene setup and script execution
			switch (Game.gameSubState) {
			case 1: // graphics and sprite pool setup
				// Each entry into substate 1 replaces the pools with fresh arrays: 230 sprite
				// sheets, 3 font sheets and 100 actors.
				Game.spriteSheets = new Sprite[230];
				Game.fontSprites = new Sprite[3];
				Game.actors = new Actor[100];
				// Any old back buffer is released and a collection requested before the new 288 by
				// 320 buffer is created, so the two are not held at once.
				if(Game.backBuffer != null) {
					Game.releaseBackBuffer();
					System.gc();
				}
				Game.bgWidth = 240;
				Game.bgHeight = 248;
				Game.actionPressed = true;
				Game.createBackBuffer(288, 320);
				Game.fillBackBuffer(0);
				Game.initDirtyRects();
				Game.loadScene(0, false);
				Game.enterState(Game.gameState, 2);
				break;
			case 2: // run the script until it reports completion
				// runScript is called again and again within this single frame, and only a true
				// result ends the loop.
				for(boolean done = false; !done; done = Game.runScript()) {}
				break;
			case 3: // logo animation, then the next scene
				// Substate 3 plays actors[0]. Once finished, its last frame is painted into the
				// cleared back buffer before scene 1 loads; until then it advances one step per
				// frame.
				if(Game.actors[0].isFinished()) {
					Game.fillBackBuffer(0);
					Game.actors[0].paint(Game.backBufferGraphics);
					Game.loadScene(1, true);
				} else {
					Game.actors[0].advance();
				}
				break;
			}
			break;
		case 2: // script execution
			Game.runScript();
			break;
		case 3: // pause
			// Any set bit in inputMask leaves pause: the profile is saved, spriteSheets[1] (the
			// image the pause screen draws) is released and nulled, and setScreen(1, 0) runs with
			// soundEnabled false for that one call only.
			if(Game.inputMask != 0) {
				Profile.save();
				if(Game.spriteSheets[1] != null) {
					Game.spriteSheets[1].release();
					Game.spriteSheets[1] = null;
				}
				Game.soundEnabled = false;
				Game.setScreen(1, 0);
				Game.soundEnabled = true;
			}
			break;
		case 4:
			Game.updateMenu();
			break;
		case 5:
			Profile.update(Game.frameDelta);
			break;
		case 6: // battle
			// Mask 0x10000 pauses the battle unless already paused or in states 70, 81, 91, 101 or
			// 122; state 70 reads the same mask itself for its restart prompt and pause.
			if(GameLogic.isJustPressed(0x10000) && !Game.gamePaused && Game.battleState != 70 && Game.battleState != 81 && Game.battleState != 91 && Game.battleState != 101 && Game.battleState != 122)
				setPaused(true);
			// Everything below is skipped while paused, so timers, fighters and the battle state
			// stay frozen.
			if(!Game.gamePaused) {
				Game.updateTimers();
				// A forced result applies once the fight has reached state 40 or beyond, except in
				// the ending states listed, which stop it from being re-applied every frame.
				if((Game.autoWin || Game.autoLose) && Game.battleState >= 40 && Game.battleState != 70 && Game.battleState != 80 && Game.battleState != 81 && Game.battleState != 100 && Game.battleState != 101 && Game.battleState != 90 && Game.battleState != 91) {
					// hasSelection is set for every fight type except 4 and 5, and for type 4 only
					// when levelIndex is the last entry of levelTable[0].
					if(Game.fightType != 4 && Game.fightType != 5 || Game.fightType == 4 && Game.levelIndex == Game.levelTable[0].length - 1 || Game.fightType == 6 && 0 == Game.stepTable[0].length) Game.hasSelection = true;
					// The losing side's state[14] is zeroed; state[14] is the value compared as
					// state[14] * 100 / state[10] when choosing camera and result poses.
					if(Game.autoWin) Game.playerTwo.state[14] = 0; else if(Game.autoLose) Game.leftActor.state[14] = 0;
					// Types 4 and 5 do not jump to the score display, and a pending 122 is not
					// overwritten.
					if(Game.fightType != 4 && Game.fightType != 5 && Game.pendingState != 122) Game.pendingState = 70;
				}
				// Battle state machine. pendingState asks for a state, and the entry code below
				// runs once, on the frame it differs from battleState. The per-frame body for
				// battleState then runs in the same frame. A pendingState set inside a body only
				// takes effect on the next frame.
				if(Game.pendingState != Game.battleState) {
					switch(Game.pendingState) {
					case 20: startRound(); break;
					case 30: resetPositions(); break;
					case 31: setReadyAnim(); break;
					case 32: setFightAnim(); break;
					case 33:
						// Entry to 33, reached from state 20 after the first round or when the
						// intro is skipped. The reposition block mirrors resetPositions but starts
						// idle animation 0 and gives state 33 a 2000 ms countdown in phaseTimer.
						Game.cameraMode = 2;
						if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[54].playAnim(Game.currentRound, 0);
						Game.leftActor.mover.playAnim(0, 0);
						Game.playerTwo.mover.playAnim(0, 0);
						if(Game.currentRound > 0 || Game.repositionPending) {
							Game.repositionPending = false;
							// Each fighter is placed at centerX - state[19] * state[29]; for
							// example centerX 320, state[19] 1 and state[29] 40 put the fighter at
							// 280.
							Game.leftActor.state[3] = Game.centerX - Game.leftActor.state[19] * Game.leftActor.state[29];
							Game.playerTwo.state[3] = Game.centerX - Game.playerTwo.state[19] * Game.playerTwo.state[29];
							Game.fadeActive = false;
							BattleRenderer.startBlackWipe(300);
							// The goal is the fighters' midpoint minus 120, half the 240 px
							// screen, because actors are drawn at world x minus cameraX, so the
							// midpoint lands at screen x 120.
							setCameraX((Game.leftActor.state[3] + Game.playerTwo.state[3] >> 1) - 120);
							setCameraAngle(0);
							Game.phaseTimer = 2000L;
						}
						break;
					case 40:
						// resetRoundState reads soundPending before it is set true here, so clip 9
						// plays on entry only if the flag was already set; state 61 clears it
						// before returning to 40, so the return after a get-up is silent.
						resetRoundState();
						Game.soundPending = true;
						break;
					case 50:
						startTimeOver();
						break;
					case 51:
						prepareResult();
						break;
					case 60:
						setWinnerState();
						break;
					case 61:
						// For fight type 2 every earlier entry helper runs in order within this
						// frame, so round setup, result poses and camera are in place before the
						// get-up sequence; the left mover then plays animation 49.
						if(Game.fightType == 2) {
							startRound();
							resetPositions();
							setReadyAnim();
							setFightAnim();
							resetRoundState();
							startTimeOver();
							prepareResult();
							setWinnerState();
							updateCamera(Game.leftActor, Game.playerTwo);
							Game.leftActor.mover.playAnim(49, 0);
						}
						// phaseTimer becomes a wall-clock stamp; renderState for 61 compares the
						// current time with it plus 300 and plus 600.
						Game.phaseTimer = System.currentTimeMillis();
						// leftKnockdowns++ passes the count before the increment to startGetUp.
						Game.startGetUp(Game.leftKnockdowns++);
						Game.leftRoundKnockdowns += 1;
						break;
					case 62: {
						short seq = Game.moveTable[Game.playerTwo.state[1]][30];
						Game.playerTwo.mover.playAnim(seq, 0);
						Game.phaseTimer = 0L;
						Game.timeLeft = 10000L;
						// knockdownHoldFrame is a random frame of the knockdown animation, and moveTime a
						// random wait below half of timeLeft: 0..4999 ms out of 10000.
						Game.knockdownHoldFrame = Game.nextRandom() % Game.playerTwo.mover.spriteSheet.getAnimFrameCount(seq);
						Game.moveTime = Game.nextRandom() % (int)(Game.timeLeft / 2L);
						break;
					}
					case 63:
						// Entry to 63, where the opponent rises. Fight type 3 refills playerTwo's
						// state[14] and state[12] from boxerTable column 26 and state[15] and
						// state[13] from column 27.
						Game.playerTwo.mover.playAnim(Game.moveTable[Game.playerTwo.state[1]][30], 0);
						Game.phaseTimer = 0L;
						if(Game.fightType == 3) {
							Game.playerTwo.state[14] = Game.boxerTable[Game.playerTwo.state[9]][26];
							Game.playerTwo.state[12] = Game.boxerTable[Game.playerTwo.state[9]][26];
							Game.playerTwo.state[15] = Game.boxerTable[Game.playerTwo.state[9]][27];
							Game.playerTwo.state[13] = Game.boxerTable[Game.playerTwo.state[9]][27];
						}
						Game.timeLeft = 10000L;
						// moveTime is the remainder modulo 10000 / 3 = 3333, so the wait before
						// playerTwo moves stays below 3333 ms; knockdownHoldFrame is the full
						// frame count of the current animation.
						Game.moveTime = Game.nextRandom() % (int)(Game.timeLeft / 3L);
						Game.knockdownHoldFrame = Game.playerTwo.mover.spriteSheet.getAnimFrameCount(Game.playerTwo.mover.animId);
						break;
					case 64:
						// Entry to the knockout. phaseTimer is stamped for the timeline in state
						// 64, and the round is recorded first.
						Game.phaseTimer = System.currentTimeMillis();
						Game.fadeActive = false;
						BattleRenderer.recordRoundResult(Game.currentRound);
						// Integer percentages decide the camera: left 50 of 100 is 50, right 300
						// of 1000 is 30, so mode 1 follows the right fighter. The camera follows
						// the side with the lower percentage, and a tie gives mode 0, the left
						// side. Both state[10] values must be non-zero.
						if(Game.leftActor.state[14] * 100 / Game.leftActor.state[10] > Game.playerTwo.state[14] * 100 / Game.playerTwo.state[10]) Game.cameraMode = 1; else Game.cameraMode = 0;
						Game.actors[54].setPosition(120, 124);
						Game.actors[54].playAnim(6, 0);
						break;
					case 70: // score display
						// Entry to the score display. rankBefore, rankAfter and matchRecorded are
						// cleared so the profile can record this match once.
						Game.rankBefore = 0;
						Game.rankAfter = 0;
						Game.matchRecorded = false;
						Game.leftActor.state[3] = Game.centerX - Game.leftActor.state[19] * Game.leftActor.state[29];
						Game.playerTwo.state[3] = Game.centerX - Game.playerTwo.state[19] * Game.playerTwo.state[29];
						Game.fadeActive = false;
						BattleRenderer.startBlackWipe(300);
						setCameraX((Game.leftActor.state[3] + Game.playerTwo.state[3] >> 1) - 120);
						setCameraAngle(0);
						Game.phaseTimer = System.currentTimeMillis();
						// hudOffset starts at -119 and eases toward 120 in the body over the first
						// 500 ms, then is pinned to 119.
						Game.hudOffset = -119;
						Game.hudBase = 160;
						Game.hasSelection = true;
						Game.leftActor.mover.setAnim(0);
						Game.playerTwo.mover.setAnim(0);
						updateCamera(Game.leftActor, Game.playerTwo);
						if(!Game.autoWin && !Game.autoLose) {
							// Column 4 of each roundScores row holds the total. Only non-negative
							// round entries are added, and the total is not cleared here;
							// startRound zeroes all five columns when round 0 starts.
							for(int l = 0; l < 4; l++) {
								if(Game.roundScores[0][l] >= 0) Game.roundScores[0][4] += Game.roundScores[0][l];
								if(Game.roundScores[1][l] >= 0) Game.roundScores[1][4] += Game.roundScores[1][l];
							}
							// A tied total takes one point from the right side's first round and
							// its total, so 28 against 28 becomes 28 against 27 and the display
							// never shows a draw.
							if(Game.roundScores[0][4] == Game.roundScores[1][4]) {
								Game.roundScores[1][0]--;
								Game.roundScores[1][4]--;
							}
						} else {
							for(int l = 0; l < 4; l++) {
								// With autoWin or autoLose the result is fixed: 10 per round
								// and 40 in total to one side, and that side's state[18] set to
								// 100.
								Game.roundScores[0][l] = Game.autoWin ? 10 : 0;
								Game.roundScores[1][l] = Game.autoWin ? 0 : 10;
							}
							Game.roundScores[0][4] = Game.autoWin ? 40 : 0;
							Game.roundScores[1][4] = Game.autoWin ? 0 : 40;
							Game.leftActor.state[18] = Game.autoWin ? 100 : 0;
							Game.playerTwo.state[18] = Game.autoWin ? 0 : 100;
						}
						Game.bannerX = -Game.centerX;
						// Wins count and bonus unlocks are tried only for fight types 0 and 1 when
						// BattleRenderer reports the player ahead; pendingOutcome 1 also unlocks
						// Board cell [2][1]. Any other result clears pendingOutcome to -1.
						if(BattleRenderer.isPlayerAhead() && (Game.fightType == 1 || Game.fightType == 0)) {
							Game.winCount++;
							GameLogic.tryUnlockBonus(1);
							GameLogic.tryUnlockBonus(3);
							GameLogic.tryUnlockBonus(6);
							GameLogic.tryUnlockBonus(7);
							GameLogic.tryUnlockBonus(8);
							GameLogic.tryUnlockBonus(9);
							GameLogic.tryUnlockBonus(10);
							GameLogic.tryUnlockBonus(12);
							switch(Game.pendingOutcome) {
							case 1: Board.unlockedGrid[2][1] = true; break;
							}
						} else {
							Game.pendingOutcome = -1;
						}
						// The restart prompt always starts closed on this screen.
						Game.restartPromptOpen = false;
						break;
					case 110: { // scripted lesson step
						// Entry to a lesson step. Row lessonSteps[lessonStep] supplies scriptValue
						// from column 12, start x values from columns 3 and 6 (a negative value
						// keeps the current x), AI rules from column 9 and the first scriptState
						// from column 0.
						Game.scriptValue = Game.lessonSteps[Game.lessonStep][12];
						// pauseTimer gives state 111 a 400 ms wait, during which only the movers
						// animate, before the task is checked.
						Game.pauseTimer = 400;
						short leftX = Game.lessonSteps[Game.lessonStep][3];
						short rightX = Game.lessonSteps[Game.lessonStep][6];
						if(leftX >= 0) {
							Game.leftActor.state[4] = leftX;
							Game.leftActor.state[3] = leftX;
						}
						if(rightX >= 0) {
							Game.playerTwo.state[4] = rightX;
							Game.playerTwo.state[3] = rightX;
						}
						Game.leftActor.mover.setAnim(0);
						Game.leftActor.state[1] = 0;
						Game.leftActor.state[2] = 0;
						Game.playerTwo.mover.setAnim(0);
						Game.playerTwo.state[1] = 0;
						Game.playerTwo.state[2] = 0;
						// Both fighters are reset to animation 0 and moves 0 before the AI rules
						// are loaded for playerTwo's state[9], the same index used into
						// boxerTable.
						Game.loadAiRules(Game.lessonSteps[Game.lessonStep][9], Game.playerTwo.state[9]);
						Game.scriptState = Game.lessonSteps[Game.lessonStep][0];
						Game.scriptTick = 0;
						break;
					}
					case 111: // scripted lesson: task set-up
						// Column 20 picks the task kind. Kinds 0 and 1 show hint animation 5 plus
						// column 25 on actors[76]; kind 2 is a sequence of 2 steps when column 25
						// is -1 and 3 otherwise, with hint animation 8 for 3 steps and 11 for 2.
						// Other kinds leave actors[76] as it was.
						switch(Game.lessonSteps[Game.lessonStep][20]) {
						case 0:
						case 1:
							Game.actors[76].setAnim(5 + Game.lessonSteps[Game.lessonStep][25]);
							break;
						case 2: // move sequence
							Game.comboStep = 0;
							if(Game.lessonSteps[Game.lessonStep][25] == -1) Game.comboLength = 2;
							else Game.comboLength = 3;
							if(Game.comboLength == 3) Game.actors[76].setAnim(8);
							else Game.actors[76].setAnim(11);
							break;
						}
						break;
					case 112: // scripted lesson: task done
						// On success scriptState comes from column 1, on failure from column 2;
						// the following states wait for it to drop below 0.
						Game.scriptState = Game.lessonSteps[Game.lessonStep][1];
						Game.scriptTick = 0;
						Game.leftActor.mover.setAnim(0);
						Game.playerTwo.mover.setAnim(0);
						BattleRenderer.stopSlowMotion();
						Game.cinematicActive = false;
						break;
					case 113: // scripted lesson: task failed
						Game.scriptState = Game.lessonSteps[Game.lessonStep][2];
						Game.scriptTick = 0;
						Game.leftActor.mover.setAnim(0);
						Game.playerTwo.mover.setAnim(0);
						break;
					case 999:
						// 999 only runs this entry action; the per-frame switch below has no case
						// for it.
						BattleRenderer.releaseResources();
						break;
					}
					// Copying pendingState here is what makes each entry action run once.
					Game.battleState = Game.pendingState;
				}
				// phaseTimer changes role by state: a countdown in ms in 20, 33 and 51, a counter
				// rising from 0 in 40, 62 and 63, and a System.currentTimeMillis() stamp in 60,
				// 61, 64 and 70.
				switch(Game.battleState) {
				case 20: { // round start
					// Mask 0x8000 skips the round intro: the clip stops and the state jumps
					// straight to 30 in round 0 or 33 later, with repositionPending set so the
					// entry action places the fighters.
					if(GameLogic.isJustPressed(0x8000)) { SoundPlayer.stopClip(); Game.pendingState = Game.currentRound == 0 ? 30 : 33; Game.repositionPending = true; }
					Game.phaseTimer -= Game.frameDelta;
					updateCamera(null, null);
					// frame-time dependent speeds in 8.8 fixed point
					int delta = (int)Game.frameDelta - 41 << 8;
					// speed is 32000 at a 41 ms frame and 64000 at 100 ms: delta is (100 - 41) <<
					// 8 = 15104, (15104 << 8) / 0x3b00 is 256, and 256 * 32000 >> 8 adds 32000.
					// Frames shorter than 41 ms give a negative delta and a lower speed.
					int speed = 32000 + ((delta << 8) / 0x3b00 * 32000 >> 8);
					int frameTime = (int)Game.frameDelta << 8;
					// 0x2900 is 41 << 8, so step is frameDelta relative to 41 ms in 8.8: 256 at 41
					// ms and 512 at 82 ms.
					int step = (frameTime << 8) / 0x2900;
					if(Game.actors[57].posX < 0) {
						// Moves actors[57] toward x = 0 by a frame-time share of the remaining
						// distance: 1/8 at 41 ms, 1/4 at 100 ms. From -240 the first 41 ms frame
						// moves it by 30.
						Game.actors[57].posX += (speed << 8) / 256000 * (-Game.actors[57].posX << 8) >> 8 >> 8;
						if(Game.actors[57].posX > 0) Game.actors[57].posX = 0;
					}
					// Apart from the approach above, posX gains step >> 1, 128 at 41 ms, every
					// frame, and the goal angle drops by step >> 8, 1 at 41 ms.
					Game.actors[57].posX += step >> 1;
					Game.cameraGoalAngle -= step >> 8;
					// The full-screen wipe starts in the last 300 ms of the 4000 ms set by
					// startRound, and only while fadeActive is false.
					if(Game.phaseTimer < 300L && !Game.fadeActive) BattleRenderer.startFullScreenWipe(300);
					if(Game.phaseTimer <= 0L) {
						if(Game.currentRound == 0) Game.pendingState = 30; else Game.pendingState = 33;
					}
					BattleRenderer.updateHealthBars();
					break;
				}

				case 30: // fighters walk in
					if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[54].update(Game.frameDelta);
					// Each fighter walks frameDelta / 10 px per frame toward the other, 4 px at 41
					// ms.
					Game.leftActor.state[3] += Game.frameDelta / 10L;
					Game.playerTwo.state[3] -= Game.frameDelta / 10L;
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					updateCamera(Game.leftActor, Game.playerTwo);
					// The walk ends when the gap is below 1.5 times the left fighter's state[29]:
					// with state[29] 40, a gap under 60 moves on to 31.
					if(Game.playerTwo.state[3] - Game.leftActor.state[3] < Game.leftActor.state[29] + (Game.leftActor.state[29] >> 1)) Game.pendingState = 31;
					break;

				case 31:
					if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[54].update(Game.frameDelta);
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					// State 31 lasts as long as the left mover's ready animation 45 started by
					// setReadyAnim.
					if(Game.leftActor.mover.isFinished()) Game.pendingState = 32;
					break;

				case 32: // fighters step back to their start positions
					if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[54].update(Game.frameDelta);
					// The fighters step apart by frameDelta >> 3 each, 5 px at 41 ms, until the
					// left one is back at its start x; the animId check sets animation 0 only
					// once.
					if(Game.leftActor.state[3] > Game.centerX - Game.leftActor.state[19] * Game.leftActor.state[29]) {
						Game.leftActor.state[3] -= Game.frameDelta >> 3;
						Game.playerTwo.state[3] += Game.frameDelta >> 3;
					} else if(Game.leftActor.mover.animId != 0) {
						Game.leftActor.mover.setAnim(0);
						Game.playerTwo.mover.setAnim(0);
					}
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					updateCamera(Game.leftActor, Game.playerTwo);
					// Fight types other than 4, 5 and 6 also wait for actors[54] to finish before
					// the fight starts.
					if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
						if(Game.leftActor.state[3] <= Game.centerX - Game.leftActor.state[19] * Game.leftActor.state[29] && Game.actors[54].isFinished()) Game.pendingState = 40;
					} else {
						if(Game.leftActor.state[3] <= Game.centerX - Game.leftActor.state[19] * Game.leftActor.state[29]) Game.pendingState = 40;
					}
					break;

				case 33:
					// The 2000 ms countdown from the entry action ends state 33.
					Game.phaseTimer -= Game.frameDelta;
					if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[54].update(Game.frameDelta);
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					updateCamera(Game.leftActor, Game.playerTwo);
					if(Game.phaseTimer <= 0L) Game.pendingState = 40;
					break;

				case 40: // fight
					// For its first 3500 ms, counted from 0 by resetRoundState, the banner closes
					// a third of its gap to 240 each frame: from 540 it goes to 440, then 374.
					if(Game.phaseTimer < 3500L) {
						Game.bannerX += (240 - Game.bannerX) / 3;
						Game.phaseTimer += Game.frameDelta;
					}
					updateCamera(Game.leftActor, Game.playerTwo);
					Game.matchElapsed += Game.frameDelta;
					// roundTimer counts down from 60000 for most types, up for type 4, and does
					// not move for type 3.
					if(Game.fightType != 3 && Game.fightType != 4) Game.roundTimer -= Game.frameDelta;
					if(Game.fightType == 4) Game.roundTimer += Game.frameDelta;
					// An event fires once roundTimer minus 1000 drops below its time, so clip 10
					// plays 1000 ms before roundTimer reaches it. Only one index advances per
					// frame, so several overdue events play over successive frames.
					if(Game.nextEventIndex < Game.eventTimes.length && Game.eventTimes[Game.nextEventIndex] > Game.roundTimer - 1000L && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
						Game.nextEventIndex++;
						SoundPlayer.playClip(10);
					}
					if(Game.introPlayed && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[62].update(Game.frameDelta);
					if(Game.leftActor.state[1] == 62 || Game.leftActor.state[1] == 63) Game.actors[76].update(Game.frameDelta);
					// The end-of-round cue has three windows: 1500 to 1000 ms starts it, 1000 to
					// 500 ms switches actors[62] to animation 0, and 500 ms or below to animation
					// 2. Each flag fires once and resetRoundState clears them. The later steps
					// need introPlayed, so a frame that jumps past the first window skips all
					// three.
					if(!Game.introPlayed && !Game.countdownStarted && Game.roundTimer <= 1500L && Game.roundTimer > 1000L && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
						SoundPlayer.playClip(9);
						Game.introPlayed = true;
						Game.actors[62].playAnim(1, 0);
						Game.actors[62].setPosition(GameLogic.getNthMarkX(102, 25, 3), GameLogic.getNthMarkY(102, 25, 3));
						Game.countdownStarted = true;
					}
					if(Game.introPlayed && !Game.countdown10Shown && Game.roundTimer <= 1000L && Game.roundTimer > 500L && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
						Game.actors[62].playAnim(0, -1);
						Game.countdown10Shown = true;
					}
					if(Game.introPlayed && !Game.countdown5Shown && Game.roundTimer <= 500L && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
						Game.actors[62].playAnim(2, -1);
						Game.countdown5Shown = true;
					}
					if(Game.bonusTextTimer >= 0L) {
						Game.bonusTextTimer -= Game.frameDelta;
						// The bonus text rises by bonusTextTimer >> 7 px per frame: 7 px at 1000 ms,
						// slowing toward 0.
						Game.bonusTextY -= Game.bonusTextTimer >> 7;
					}
					// In fight type 6 a pending bonus shows its text for 1000 ms, starting at
					// (120, 100) and rising as the timer runs down.
					if(Game.fightType == 6 && Game.bonusPending) {
						Game.bonusPending = false;
						Game.bonusTextTimer = 1000L;
						Game.bonusTextX = 120;
						Game.bonusTextY = 100;
					}
					// A fighter's state[35] reaching 3 records the round and ends the match at the
					// score display; startRound zeroes state[35] each round.
					if(Game.leftActor != null) {
						Game.leftActor.update();
						if(Game.leftActor.state[35] >= 3) {
							BattleRenderer.recordRoundResult(Game.currentRound);
							Game.pendingState = 70;
						}
					}
					if(Game.playerTwo != null) {
						Game.playerTwo.update();
						if(Game.playerTwo.state[35] >= 3) {
							BattleRenderer.recordRoundResult(Game.currentRound);
							Game.pendingState = 70;
						}
					}
					// Later checks in this body overwrite pendingState set earlier in the same
					// frame, so a knockdown here outranks the state[35] result above, and a
					// time-out below outranks both.
					if(Game.playerTwo != null && (GameLogic.isDefeated(Game.playerTwo) || GameLogic.isDefeated(Game.leftActor))) {
						GameLogic.setMode(Game.leftActor, 1);
						GameLogic.setMode(Game.playerTwo, 1);
						Game.phaseTimer = System.currentTimeMillis();
						Game.pendingState = 60;
					}
					// On time-out, types other than 5 and 6 go to 50 when the fighters are closer
					// than twice state[29] so they step apart first, and straight to 51 otherwise:
					// with state[29] 40, a gap under 80 goes to 50.
					if(Game.roundTimer <= 0L && Game.fightType != 6 && Game.fightType != 5) {
						Game.introPlayed = false;
						Game.phaseTimer = System.currentTimeMillis();
						if(Game.playerTwo.state[3] - Game.leftActor.state[3] < (Game.leftActor.state[29] << 1)) Game.pendingState = 50;
						else Game.pendingState = 51;
					} else if(Game.fightType == 6) {
						// Fight type 6 ends once roundHits reaches stepTable[0][0][1], through a
						// 600 ms finishTimer: full-screen wipe while at least 300 ms remain after
						// subtracting the frame, a black wipe between 300 and 0, then 70. At 41 ms
						// frames the values run 559, 518 and on.
						if(Game.roundHits >= Game.stepTable[0][0][1]) {
							if(Game.finishTimer == 0L) {
								Game.finishTimer = 600L;
							} else if((Game.finishTimer -= Game.frameDelta) >= 300L) {
								BattleRenderer.startFullScreenWipe(300);
							} else if(Game.finishTimer < 300L && Game.finishTimer > 0L) {
								BattleRenderer.startBlackWipe(300);
							} else {
								Game.finishTimer = 0L;
								Game.pendingState = 70;
							}
						}
					} else if(Game.fightType == 5 && Game.roundTimer <= 0L) Game.pendingState = 91;
					BattleRenderer.updateHealthBars();
					break;

				case 50: // time over: fighters step apart
					// After a time-out the fighters step apart by frameDelta / 10 each until the
					// gap reaches twice state[29], with the left x kept at 65 or above and the
					// right at 574 or below.
					Game.actors[54].update(Game.frameDelta);
					if(Game.playerTwo.state[3] - Game.leftActor.state[3] < (Game.leftActor.state[29] << 1)) {
						Game.leftActor.state[3] -= Game.frameDelta / 10L;
						Game.playerTwo.state[3] += Game.frameDelta / 10L;
						Game.leftActor.mover.update(Game.frameDelta);
						Game.playerTwo.mover.update(Game.frameDelta);
						if(Game.leftActor.state[3] < 65) Game.leftActor.state[3] = 65;
						if(Game.playerTwo.state[3] > 574) Game.playerTwo.state[3] = 574;
					} else {
						Game.pendingState = 51;
					}
					updateCamera(Game.leftActor, Game.playerTwo);
					break;

				case 51: // round result poses
					// prepareResult set a 2000 ms countdown. actors[54] animates while more than
					// 300 ms remain, and the wipe only precedes another round, not the score
					// display after round index 3.
					if(Game.phaseTimer > 300L) Game.actors[54].update(Game.frameDelta);
					if(Game.phaseTimer <= 300L && !Game.fadeActive && Game.currentRound < 3) BattleRenderer.startFullScreenWipe(300);
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					updateCamera(Game.leftActor, Game.playerTwo);
					// The next round needs both the countdown at 0 and the left fighter's result
					// pose finished.
					if(Game.phaseTimer <= 0L && Game.leftActor.mover.isFinished()) {
						Game.phaseTimer = System.currentTimeMillis();
						// currentRound is the round index 0..3. After the fourth round the match goes
						// to the score display.
						Game.currentRound++;
						if(Game.currentRound < 4) Game.pendingState = 20;
						else Game.pendingState = 70;
					}
					Game.phaseTimer -= Game.frameDelta;
					break;

				case 60: // knockdown: decide what follows
					updateCamera(Game.leftActor, Game.playerTwo);
					// Both fighters keep updating during the 2000 ms after the knockdown stamp set
					// in state 40.
					if(Game.leftActor != null) GameLogic.updateActor(Game.leftActor);
					if(Game.playerTwo != null) GameLogic.updateActor(Game.playerTwo);
					if(System.currentTimeMillis() - Game.phaseTimer > 2000L) {
						SoundPlayer.playClip(14);
						// A downed left fighter always takes this branch first, whatever the
						// opponent's state.
						if(GameLogic.isDefeated(Game.leftActor)) {
							// leftKnockdowns counts count-ins; it is incremented when state 61 is entered.
							// From the third one on, a knockdown of the left fighter goes straight
							// to 64.
							Game.pendingState = Game.leftKnockdowns < 3 ? 61 : 64;
							break;
						}
						// Fight type 4 skips all of this and goes to 64. Types 3 and 6 always let
						// the opponent rise in 63, and type 6 also refills its state[14] and
						// state[12] from boxerTable column 26 and state[15] and state[13] from
						// column 27.
						if(Game.fightType != 4) {
							if(Game.fightType == 3 || Game.fightType == 6) {
								Game.pendingState = 63;
								if(Game.fightType == 6) {
									Game.playerTwo.state[14] = Game.boxerTable[Game.playerTwo.state[9]][26];
									Game.playerTwo.state[12] = Game.boxerTable[Game.playerTwo.state[9]][26];
									Game.playerTwo.state[15] = Game.boxerTable[Game.playerTwo.state[9]][27];
									Game.playerTwo.state[13] = Game.boxerTable[Game.playerTwo.state[9]][27];
								}
								break;
							}
							// rightKnockdowns counts knockdowns handled here. Only its first and second
							// values get a chance roll; the third and later go to 64.
							if(Game.rightKnockdowns > 3) {
								Game.rightKnockdowns++;
								Game.rightRoundKnockdowns++;
							} else {
								Game.rightKnockdowns++;
								Game.rightRoundKnockdowns++;
								if(Game.rightKnockdowns < 3) {
									boolean getsUp;
									if(Game.rightKnockdowns <= 2) {
										// Chance is a percentage. For example, a getUpChance of 30
										// plus tier bonus 2 * 5 gives 40, so nextRandom() % 100 <
										// 40 gets up.
										int chance = Game.getUpChance[Game.difficultyLevel][Game.rightKnockdowns - 1] + Profile.getTierBonus(Profile.getHealthTier(Game.boxerTable[Game.playerTwo.state[9]][26])) * 5;
										getsUp = Game.nextRandom() % 100 < chance;
									} else {
										getsUp = false;
									}
									// A successful roll lets the opponent rise in 63. Otherwise
									// one more random value is drawn and the count with the
									// opponent's AI runs in 62.
									if(getsUp) {
										Game.pendingState = 63;
										break;
									}
									Game.nextRandom();
									Game.pendingState = 62;
									break;
								}
							}
						}
						// Every path that does not break lands here: fight type 4, and a third or
						// later knockdown of the opponent.
						Game.pendingState = 64;
					}
					break;

				case 61:
					// The round clock keeps running during the count but stops at 0.
					if((Game.roundTimer -= Game.frameDelta) <= 0L) Game.roundTimer = 0L;
					// updateGetUp drives the get-up until it sets getUpStep to 99, with the camera
					// pinned to centerX. Afterwards the camera returns to savedCameraX and
					// savedCameraAngle, then success resumes the fight with health restored and no
					// clip, and failure goes to the knockout. Fight type 2 releases the battle
					// resources instead.
					if(Game.getUpStep != 99) {
						GameLogic.updateGetUp();
						Game.cameraX = Game.centerX;
						Game.cameraGoalX = Game.centerX;
					} else {
						setCameraX(Game.savedCameraX);
						setCameraAngle(Game.savedCameraAngle);
						if(Game.fightType != 2) {
							Game.hideBanner = false;
							if(Game.getUpSucceeded) {
								BattleRenderer.restorePlayerHealth(true);
								GameLogic.setMode(Game.leftActor, 0);
								GameLogic.setMode(Game.playerTwo, 0);
								Game.pendingState = 40;
								Game.soundPending = false;
							} else {
								Game.pendingState = 64;
							}
						} else {
							BattleRenderer.releaseResources();
						}
					}
					break;

				case 62:
					updateCamera(Game.leftActor, Game.playerTwo);
					if((Game.roundTimer -= Game.frameDelta) <= 0L) Game.roundTimer = 0L;
					// The opponent stays still for moveTime ms, holds until frame knockdownHoldFrame of the
					// knockdown animation, then runs its AI. The state ends at 64 once timeLeft
					// reaches 0.
					if(Game.phaseTimer > Game.moveTime) {
						if(Game.playerTwo.mover.animFrame < Game.knockdownHoldFrame && Game.playerTwo.mover.animId == Game.moveTable[Game.playerTwo.state[1]][30]) {
							GameLogic.updateActor(Game.playerTwo);
						} else {
							Boxer.updateAi(Game.playerTwo);
							GameLogic.updateActor(Game.playerTwo);
							if(Game.timeLeft <= 0L) Game.pendingState = 64;
						}
					}
					GameLogic.updateActor(Game.leftActor);
					// timeLeft runs through GameLogic.decayTimer each frame, while phaseTimer
					// counts up from the 0 set on entry and is compared with moveTime.
					Game.timeLeft = GameLogic.decayTimer(Game.timeLeft, 1);
					Game.phaseTimer += Game.frameDelta;
					break;

				case 63:
					if((Game.roundTimer -= Game.frameDelta) <= 0L) Game.roundTimer = 0L;
					// The get-up ends after 10000 ms of phaseTimer or when playerTwo's animation
					// finishes: health is restored with false, both modes go back to 0, playerTwo
					// queues its state[7] move, and the fight resumes. playerTwo then gets one
					// update in that frame; before that point it only updates once moveTime has
					// passed.
					if(Game.phaseTimer >= 10000L || Game.playerTwo.mover.isFinished()) {
						BattleRenderer.restorePlayerHealth(false);
						Game.hideBanner = false;
						GameLogic.setMode(Game.leftActor, 0);
						GameLogic.setMode(Game.playerTwo, 0);
						GameLogic.queueMove(Game.playerTwo, Game.playerTwo.state[7]);
						Game.pendingState = 40;
						GameLogic.updateActor(Game.playerTwo);
					} else if(Game.phaseTimer > Game.moveTime) {
						GameLogic.updateActor(Game.playerTwo);
					}
					GameLogic.updateActor(Game.leftActor);
					Game.timeLeft = GameLogic.decayTimer(Game.timeLeft, 1);
					Game.phaseTimer += Game.frameDelta;
					break;

				case 64: // knockout
					updateCamera(Game.leftActor, Game.playerTwo);
					if((Game.roundTimer -= Game.frameDelta) <= 0L) Game.roundTimer = 0L;
					if(Game.leftActor != null) Game.leftActor.mover.update(Game.frameDelta);
					if(Game.playerTwo != null) Game.playerTwo.mover.update(Game.frameDelta);
					// Knockout timeline from phaseTimer: actors[54] runs after 250 ms, one shake
					// at 750, fade-out from 1700, then the next state at 2000.
					if(System.currentTimeMillis() - Game.phaseTimer > 250L) Game.actors[54].update(Game.frameDelta);
					if(System.currentTimeMillis() - Game.phaseTimer > 750L && !Game.hitSoundPlayed) {
						startShake(10);
						Game.hitSoundPlayed = true;
					}
					if(System.currentTimeMillis() - Game.phaseTimer > 2000L) Game.cameraMode = Game.playerTwo.state[14] <= 0 ? 0 : 1;
					if(System.currentTimeMillis() - Game.phaseTimer > 1700L) BattleRenderer.startFullScreenWipe(300);
					if(System.currentTimeMillis() - Game.phaseTimer > 2000L) {
						Game.cameraMode = 0;
						// At 2000 ms fight type 4 goes to 80 while the left side leads and more
						// levels remain; on the last level levelIndex is raised and it goes to 81,
						// as does a loss. With levelTable[0].length 3, indexes 0 and 1 go to 80
						// and index 2 becomes 3 before 81. Type 5 goes to 90 and the rest to the
						// score display.
						if(Game.fightType == 4 || Game.fightType == 5) {
							if(Game.fightType == 4) {
								if(Game.leftActor.state[14] * 100 / Game.leftActor.state[10] > Game.playerTwo.state[14] * 100 / Game.playerTwo.state[10]) {
									if(Game.levelIndex < Game.levelTable[0].length - 1) Game.pendingState = 80;
									else {
										Game.levelIndex++;
										Game.pendingState = 81;
									}
								} else Game.pendingState = 81;
							} else if(Game.fightType == 5) Game.pendingState = 90;
						} else {
							Game.pendingState = 70;
						}
					}
					break;

				case 70: // score display
					// While restartPromptOpen, confirm restarts the match from round 0 and back only closes
					// the prompt.
					if(Game.restartPromptOpen) {
						if(GameLogic.isJustPressed(0x8000)) {
							Game.leftKnockdowns = Game.leftRoundKnockdowns = Game.rightKnockdowns = Game.rightRoundKnockdowns = Game.currentRound = 0;
							Game.restartPromptOpen = false;
							Game.pendingState = 20;
						} else if(GameLogic.isJustPressed(0x10000)) {
							Game.restartPromptOpen = false;
						}
						break;
					}
					// After 1800 ms for types other than 4, 5 and 6, or at once for type 5, the
					// idle fighters get win and lose animations and clip 3 or 4. Once they
					// animate, the banner closes a third of its gap to 0 each frame: from -320 it
					// goes to -214.
					if(System.currentTimeMillis() > Game.phaseTimer + 1800L && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6 || System.currentTimeMillis() > Game.phaseTimer && Game.fightType == 5) {
						if(Game.leftActor.mover.animId == 0 && Game.playerTwo.mover.animId == 0) {
							if(BattleRenderer.isPlayerAhead()) {
								SoundPlayer.playClip(3);
								Game.leftActor.mover.playAnim(BattleRenderer.nextWinAnim(), 0);
								Game.playerTwo.mover.playAnim(BattleRenderer.randomLoseAnim(), 0);
							} else {
								SoundPlayer.playClip(4);
								Game.playerTwo.mover.playAnim(BattleRenderer.nextWinAnim(), 0);
								Game.leftActor.mover.playAnim(BattleRenderer.randomLoseAnim(), 0);
							}
						} else {
							Game.bannerX += -Game.bannerX / 3;
						}
					}
					if(Game.fightType == 5 || Game.fightType == 6) Game.bannerX += -Game.bannerX / 3;
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					// For the first 500 ms the HUD eases by (120 - hudOffset) * frameDelta / 80:
					// from -119 at 41 ms it moves by 122 to 3, then by 59 to 62.
					if(System.currentTimeMillis() < Game.phaseTimer + 500L) {
						Game.hudOffset += (120 - Game.hudOffset) * Game.frameDelta / 80L;
					} else {
						Game.hudOffset = 119;
						// Input counts only after 500 ms. Mask 0x1 opens the restart prompt when
						// no slot is active; 0x8000 or 0x4020 leaves the screen; 0x10000 pauses.
						if(GameLogic.isJustPressed(0x1) && !Game.hasActiveSlot()) {
							Game.restartPromptOpen = true;
						} else if(GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) {
							// Leaving also needs the banner settled: -bannerX / 3 is 0 only while
							// bannerX is between -2 and 2 in integer division.
							if(!Game.hasActiveSlot() && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6 && -Game.bannerX / 3 == 0) {
								if(Game.fightType == 1) {
									// matchRecorded makes recordMatch run only once for this
									// display, even if confirm is pressed again.
									if(!Game.matchRecorded) {
										Game.rankBefore = Profile.stats[1][6];
										Profile.recordMatch(Game.roundScores, GameLogic.isDefeated(Game.playerTwo) || GameLogic.isDefeated(Game.leftActor));
										Game.rankAfter = Profile.stats[1][6];
										Game.matchRecorded = true;
									}
									// stats[1][6] is read around recordMatch; a change from 2 to 1
									// with bonusShown 0 and Promo finished sends the match to 122
									// once, since bonusShown becomes 1.
									if(Game.rankBefore == 2 && Game.rankAfter == 1 && Profile.bonusShown == 0 && Promo.finished) {
										Game.wasSelected = true;
										Profile.bonusShown = 1;
										Game.pendingState = 122;
										break;
									}
								}
								// Counters and the round index go back to 0 before the resources
								// are released, so the next match starts fresh.
								Game.leftKnockdowns = Game.leftRoundKnockdowns = Game.rightKnockdowns = Game.rightRoundKnockdowns = Game.currentRound = 0;
								BattleRenderer.releaseResources();
							}
						} else if(!Game.hasActiveSlot() && GameLogic.isJustPressed(0x10000)) setPaused(true);
					}
					break;

				case 110:
					updateCamera(Game.leftActor, Game.playerTwo);
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					BattleRenderer.updateCoachMessage();
					// The step's coaching part ends when scriptState drops below 0, then the task
					// starts in 111.
					if(Game.scriptState < 0) Game.pendingState = 111;
					break;

				case 111: // scripted lesson: wait for the player's move
					// Mask 0x8000 moves on to the next lesson step without checking the task;
					// findNextIndex(0) returning a negative value ends the lesson at 999.
					if(GameLogic.isJustPressed(0x8000)) {
						SoundPlayer.playClip(6);
						Game.lessonStep = BattleRenderer.findNextIndex(0);
						if(Game.lessonStep >= 0) Game.pendingState = 110;
						else Game.pendingState = 999;
					} else if(Game.pauseTimer > 0) {
						Game.pauseTimer -= (int)Game.frameDelta;
						Game.leftActor.mover.update(Game.frameDelta);
						Game.playerTwo.mover.update(Game.frameDelta);
					} else {
						Game.leftActor.update();
						Game.playerTwo.update();
						updateCamera(Game.leftActor, Game.playerTwo);
						switch(Game.lessonSteps[Game.lessonStep][20]) {
						case 0:
						case 1:
						case 2:
							Game.actors[76].update(Game.frameDelta);
							break;
						}
						boolean success = false;
						boolean failed = false;
						switch(Game.lessonSteps[Game.lessonStep][20]) {
						case 0: { // a single move
							short move = Game.lessonSteps[Game.lessonStep][21];
							// Success needs the current move state[1] to equal column 21, or
							// column 21 to be -1; state[31] to be 1 unless column 23 is 0; and
							// state[2] non-negative and not an attack. Otherwise message 15 shows
							// when an attack or a type-3 move is followed by a type-0 move.
							if(Game.leftActor.state[1] != move && move != -1 || Game.leftActor.state[31] != 1 && Game.lessonSteps[Game.lessonStep][23] != 0 || Game.leftActor.state[2] < 0 || GameLogic.isAttackMove(Game.leftActor.state[2])) {
								if((GameLogic.isAttackMove(Game.leftActor.state[1]) || Game.moveTable[Game.leftActor.state[1]][0] == 3) && Game.leftActor.state[2] >= 0 && Game.moveTable[Game.leftActor.state[2]][0] == 0) BattleRenderer.showSideMessage(15, 0);
							} else {
								success = true;
							}
							// Failure is flagged when the current move's moveTable column 0 is
							// non-zero, column 22 is 0 and state[2] is non-negative; success is
							// checked first below, so it wins when both are set.
							if(Game.moveTable[Game.leftActor.state[1]][0] != 0 && Game.lessonSteps[Game.lessonStep][22] == 0 && Game.leftActor.state[2] >= 0) failed = true;
							break;
						}
						case 1: { // reach a position range
							short minX = Game.lessonSteps[Game.lessonStep][21];
							short maxX = Game.lessonSteps[Game.lessonStep][22];
							// Both bounds are exclusive: minX 100 and maxX 140 accept x from 101
							// to 139.
							if(Game.leftActor.state[3] > minX && Game.leftActor.state[3] < maxX) success = true;
							break;
						}
						case 2: { // move sequence
							short move = 0;
							// The moves are read from columns 22, 24 and 26 for steps 0, 1 and 2;
							// from step 3 on the expected move is 0.
							if(Game.comboStep < 3) move = Game.lessonSteps[Game.lessonStep][22 + 2 * Game.comboStep];
							// A match advances comboStep and moves the hint to animation 8 or 11
							// plus the new step.
							if(Game.leftActor.state[1] == move && ++Game.comboStep < Game.comboLength) {
								if(Game.comboLength == 3) Game.actors[76].setAnim(8 + Game.comboStep); else Game.actors[76].setAnim(11 + Game.comboStep);
							}
							// Another move playing with a different state[2] part-way through
							// resets the sequence to step 0 and its first hint.
							if(Game.leftActor.state[1] != move && Game.leftActor.state[2] >= 0 && Game.leftActor.state[2] != move && Game.comboStep < Game.comboLength && Game.comboStep > 0) {
								BattleRenderer.showSideMessage(15, 0);
								Game.comboStep = 0;
								if(Game.comboLength == 3) Game.actors[76].setAnim(8); else Game.actors[76].setAnim(11);
							}
							// Success needs every step done and state[2] non-negative.
							if(Game.comboStep >= Game.comboLength && Game.leftActor.state[2] >= 0) success = true;
							break;
						}
						}
						if(success) {
							BattleRenderer.showSideMessage(14, 0);
							Game.pendingState = 112;
						} else if(failed) {
							BattleRenderer.showSideMessage(15, 0);
							Game.pendingState = 113;
						}
					}
					break;

				case 112:
					updateCamera(Game.leftActor, Game.playerTwo);
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					BattleRenderer.updateCoachMessage();
					if(Game.scriptState < 0) {
						Game.lessonStep = BattleRenderer.findNextIndex(0);
						if(Game.lessonStep >= 0) {
							Game.pendingState = 110;
						} else {
							Game.pendingState = 999;
						}
					}
					break;

				case 113:
					updateCamera(Game.leftActor, Game.playerTwo);
					Game.leftActor.mover.update(Game.frameDelta);
					Game.playerTwo.mover.update(Game.frameDelta);
					BattleRenderer.updateCoachMessage();
					// lessonStep is left unchanged, so 110 runs the same step's setup again.
					if(Game.scriptState < 0) Game.pendingState = 110;
					break;

				case 122:
					Game.handleSoftKey();
					break;
				}
				// slideOffset drops by frameDelta >> 2, 10 at 41 ms, while positive, and is not
				// clamped, so it can end just below 0.
				if(Game.slideOffset > 0) Game.slideOffset -= Game.frameDelta >> 2;
			}
			break;
		case 7: // character select
			// selectFrameCount drives the blink of the custom-boxer marker in render, which shows
			// while selectFrameCount % 8 is below 4.
			Game.selectFrameCount++;
			if(Game.pendingSelectStep != Game.selectStep && Game.pendingSelectStep != Game.selectStep) {
				// Only step 1 has an entry action: preview positions come from marks 6 and 19 of
				// sheet 97 frame 31, raised by 100 px, with actors[2] drawn flipped on the right.
				switch(Game.pendingSelectStep) {
				case 1:
					Game.dirty = true;
					Game.previewLeftX = GameLogic.getNthMarkX(97, 31, 6);
					Game.previewLeftY = GameLogic.getNthMarkY(97, 31, 6);
					Game.previewRightX = GameLogic.getNthMarkX(97, 31, 19);
					Game.previewRightY = GameLogic.getNthMarkY(97, 31, 19);
					Game.previewLeftY -= 100;
					Game.previewRightY -= 100;
					Game.actors[58].setAnim(1);
					Game.actors[1].setAnim(0);
					Game.actors[1].setX(Game.previewLeftX);
					Game.actors[1].setY(Game.previewLeftY);
					Game.actors[2].setAnim(0);
					Game.actors[2].setX(Game.previewRightX);
					Game.actors[2].setY(Game.previewRightY);
					Game.actors[2].flip = 1;
					break;
				}
				Game.selectStep = Game.pendingSelectStep;
			}
			switch(Game.selectStep) {
			case 1:
				Game.previewLoadTimer = (int)(Game.previewLoadTimer + Game.frameDelta);
				Game.actors[1].update(Game.frameDelta);
				Game.actors[2].update(Game.frameDelta);
				// break input leaves the input handling only; the easing, preview swap and
				// roulette below still run this frame.
				input: {
					// Only one input mode is handled per frame, in this order: urlChecked,
					// resetPending, waiting after the roulette, the not-enough-money notice, then
					// normal navigation.
					if(Game.urlChecked) {
						if(GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) {
							Game.urlChecked = false;
							if(Game.selectMode == 3) {
								SoundPlayer.playClip(6);
								Game.rightBoxerId = Game.highlightedBoxerId;
								enterLevel();
							}
						}
					} else if(Game.resetPending) {
						// Masks 0x404 and 0x900 toggle menuIndex between 0 and 1; confirming 0
						// calls readAppUrl, confirming 1 in mode 3 enters the level, and either
						// clears resetPending.
						if(GameLogic.isJustPressed(0x404) || GameLogic.isJustPressed(0x900)) {
							if(Game.menuIndex == 0) Game.menuIndex = 1; else Game.menuIndex = 0;
						}
						if(GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) {
							if(Game.menuIndex == 0) Game.readAppUrl();
							else if(Game.selectMode == 3) {
								SoundPlayer.playClip(6);
								Game.rightBoxerId = Game.highlightedBoxerId;
								enterLevel();
							}
							Game.resetPending = false;
						}
					} else if(Game.rouletteTimer <= 0 && Game.selectMode == 1 && Game.pickingSide == 1) {
						if((GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) && !Game.isLocked(Game.highlightedBoxerId)) {
							Game.rightBoxerId = Game.highlightedBoxerId;
							enterLevel();
						}
						if(GameLogic.isJustPressed(0x10000)) {
							Game.pickingSide = 0;
							Game.highlightedBoxerId = Game.leftBoxerId;
							Game.previewBoxerId = Game.leftBoxerId;
							Game.rouletteTimer = 0;
						}
					} else if(Game.notEnoughMoneyShown) {
						if(GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) Game.notEnoughMoneyShown = false;
					} else {
						// Mask 0x1010 steps back. The mode 1 left side cycles 9, 33, 23 and back
						// to 9; mode 2 walks opponentIds backward with wrap-around; other modes
						// walk ids from the last one down to 1, never 0, skipping locked ids and
						// the other side's id. Modes 3 and 4 do not move.
						if(GameLogic.isJustPressed(0x1010)) {
							if(Game.feeDialogOpen) break input;
							Game.dirty = true;
							if(Game.selectMode != 3 && Game.selectMode != 4) {
								if(Game.selectMode == 1 && Game.pickingSide == 0) {
									if(Game.highlightedBoxerId <= 9) {
										Game.highlightedBoxerId = 33;
									} else if(Game.highlightedBoxerId == 23) {
										Game.highlightedBoxerId = 9;
									} else if(Game.highlightedBoxerId >= 33) {
										Game.highlightedBoxerId = 23;
									}
								} else if(Game.selectMode == 2) {
									if(--Game.opponentCursor < 0) {
										Game.opponentCursor = Profile.opponentIds.length - 1;
									}
									Game.highlightedBoxerId = Profile.opponentIds[Game.opponentCursor];
								} else {
									if(Game.highlightedBoxerId > 1) {
										Game.highlightedBoxerId--;
									} else {
										Game.highlightedBoxerId = Game.boxerTable.length - 1;
									}
									// The skip runs before and after stepping past the other
									// side's id, because that step can land on a locked id or on
									// 0.
									skipUnavailablePrev();
									if(Game.pickingSide == 0) {
										if(Game.highlightedBoxerId == Game.rightBoxerId) {
											Game.highlightedBoxerId--;
										}
									} else if(Game.pickingSide == 1 && Game.highlightedBoxerId == Game.leftBoxerId) {
										Game.highlightedBoxerId--;
									}
									skipUnavailablePrev();
									if(Game.highlightedBoxerId < 1) {
										Game.highlightedBoxerId = Game.boxerTable.length - 1;
									}
								}
								// Every change of highlight shows the placeholder and restarts the
								// 100 ms load delay.
								showLoadingPreview();
								Game.previewLoadTimer = 0;
							}
						} else if(GameLogic.isJustPressed(0x2040)) {
							if(Game.feeDialogOpen) break input;
							Game.dirty = true;
							moveSelectionNext();
						}
						// Back and confirm are ignored while the active side still shows the
						// spriteSheets[100] placeholder.
						if((Game.actors[1].spriteSheet != Game.spriteSheets[100] || Game.pickingSide != 0) && (Game.actors[2].spriteSheet != Game.spriteSheets[100] || Game.pickingSide != 1)) {
							if(GameLogic.isJustPressed(0x10000)) {
								// Mask 0x10000 first closes an open fee dialog. Otherwise on the
								// left side it ends select with scene 7, on the right side it
								// returns to the left; mode 4 loads scene 7 with menuEntry 1;
								// modes 2 and 3 load scene 8.
								if(Game.feeDialogOpen) {
									Game.feeDialogOpen = false;
									break input;
								}
								if(Game.selectMode != 2 && Game.selectMode != 3 && Game.selectMode != 4) {
									if(Game.pickingSide == 0) {
										Game.endFlag = true;
										Game.loadScene(7, true);
									} else if(Game.pickingSide == 1) {
										Game.pickingSide = 0;
										Game.highlightedBoxerId = Game.leftBoxerId;
										Game.previewBoxerId = Game.leftBoxerId;
									}
								} else if(Game.selectMode == 4) {
									Game.loadScene(7, true);
									Game.menuEntry = 1;
								} else {
									Game.loadScene(8, true);
								}
								Game.dirty = true;
							}
							if((GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) && (!Game.isLocked(Game.highlightedBoxerId) || Game.selectMode == 3)) {
								// In mode 2 the first confirm only opens the cost dialog (feeDialogOpen).
								// The second confirm goes on to choose.
								if(!Game.feeDialogOpen && Game.selectMode == 2) {
									Game.feeDialogOpen = true;
									break input;
								}
								// The pick proceeds when the profile has the character unlocked,
								// when bonusActive is set, or in any mode but 0; isLocked still
								// opens the unlock prompt.
								if(Profile.unlockedCharacters[Game.highlightedBoxerId] == 1 || Game.bonusActive || Game.selectMode != 0) {
									Game.feeDialogOpen = false;
									Game.dirty = true;
									if(Game.isLocked(Game.highlightedBoxerId)) {
										Game.openUnlockPrompt();
										break input;
									}
									if(Game.pickingSide == 0) {
										Game.pickingSide = 1;
										// rightBoxerId 0 means no opponent has been chosen yet, so the
										// right side starts at 4.
										if(Game.rightBoxerId == 0) {
											showLoadingPreview();
											Game.previewLoadTimer = 0;
											Game.rightBoxerId = 4;
											Game.highlightedBoxerId = 4;
											Game.previewBoxerId = 0;
										} else {
											Game.highlightedBoxerId = Game.rightBoxerId;
											Game.previewBoxerId = Game.rightBoxerId;
										}
										// The right side never starts on the left side's id: with
										// left 4 on the first pass, right becomes 5.
										if(Game.rightBoxerId == Game.leftBoxerId) {
											Game.highlightedBoxerId = ++Game.rightBoxerId;
											Game.previewBoxerId = Game.rightBoxerId;
										}
										// Starts a 2000 ms roulette: while rouletteTimer counts down
										// the selection steps every frame, then a random pick is
										// made below.
										if(Game.selectMode == 1) Game.rouletteTimer = 2000;
									} else if(Game.pickingSide == 1 && Game.selectMode != 1) {
										Game.rightBoxerId = Game.highlightedBoxerId;
										enterLevel();
									}
								}
							}
						}
						// Mask 1 in modes 0, 1 and -1 opens the Board for ids 2 and 3 and the
						// unlock prompt for locked ids. In modes 2, 3 and 4 it flips comparePage,
						// placing the incoming panel off-screen at -200, 440 or 520 so render
						// eases it in.
						if(GameLogic.isJustPressed(1) && !Game.feeDialogOpen) {
							if(Game.selectMode != 2 && Game.selectMode != 3 && Game.selectMode != 4) {
								if(isCustomBoxer(Game.highlightedBoxerId)) {
									Board.show(Game.highlightedBoxerId, 2);
								}
								if(Game.isLocked(Game.highlightedBoxerId) && Game.selectMode != 3) {
									Game.openUnlockPrompt();
								}
							} else if(Game.comparePage == 0) {
								Game.comparePage = 1;
								Game.compareLeftX = -200;
								Game.compareRightX = 240 + 200;
								Game.compareBarY = 320 + 200;
								Game.compareNameX = -200;
							} else {
								Game.teamIconX = 240 + 200;
								Game.statsLeftX = -200;
								Game.statsRightX = 240 + 200;
								Game.comparePage = 0;
							}
						}
					}
				}
				// slideOffset closes a quarter of its distance to 0 each frame: 100 becomes 75,
				// then 57.
				Game.slideOffset += -Game.slideOffset / 4;
				Game.actors[58].update(Game.frameDelta);
				// displayIndex is the number shown next to itemCount: 1, 2 and 3 for ids 9, 23 and
				// 33 on the mode 1 left side, the cursor plus 1 in mode 2, and the id itself
				// otherwise.
				if(Game.selectMode == 1 && Game.pickingSide == 0) {
					if(Game.highlightedBoxerId == 23) Game.displayIndex = 2;
					else if(Game.highlightedBoxerId == 33) Game.displayIndex = 3;
					else if(Game.highlightedBoxerId == 9) Game.displayIndex = 1;
				} else if(Game.selectMode == 2) {
					Game.displayIndex = Game.opponentCursor + 1;
				} else {
					Game.displayIndex = Game.highlightedBoxerId;
				}
				// the placeholder preview is swapped for the real character after a short delay
				if(Game.previewLoadTimer > 100 && (Game.actors[1].spriteSheet == Game.spriteSheets[100] && Game.pickingSide == 0 || Game.actors[2].spriteSheet == Game.spriteSheets[100] && Game.pickingSide == 1)) {
					Game.previewLoadTimer = 0;
					// The left preview loads into sheet 2 and the right into sheet 3 through
					// applyTemplate. reloadBoth forces both once, and a collection is requested
					// after the swap.
					if(Game.pickingSide == 0 || Game.reloadBoth) {
						Game.applyTemplate(Game.spriteSheets[2], Game.leftBoxerId, false, 0);
						Game.actors[1] = new Actor(Game.spriteSheets[2], 0, 0, null);
						Game.actors[1].setAnim(0);
						Game.actors[1].setX(Game.previewLeftX);
						Game.actors[1].setY(Game.previewLeftY);
					}
					if(Game.pickingSide == 1 || Game.reloadBoth) {
						Game.applyTemplate(Game.spriteSheets[3], Game.rightBoxerId, false, 0);
						Game.actors[2] = new Actor(Game.spriteSheets[3], 0, 0, null);
						Game.actors[2].setAnim(0);
						Game.actors[2].setX(Game.previewRightX);
						Game.actors[2].setY(Game.previewRightY);
						Game.actors[2].flip = 1;
					}
					if(Game.reloadBoth) Game.reloadBoth = false;
					System.gc();
					Game.previewBoxerId = Game.highlightedBoxerId;
				}
				// random opponent roulette
				if(Game.selectMode == 1 && Game.pickingSide == 1 && Game.rouletteTimer > 0) {
					// While rouletteTimer runs, the highlight steps on every frame as the visible
					// spin.
					Game.rouletteTimer = (int)(Game.rouletteTimer - Game.frameDelta);
					Game.dirty = true;
					moveSelectionNext();
					if(Game.rouletteTimer <= 0) {
						int from = 0;
						int to = 0;
						// The left id must be 9, 23 or 33, the three values the mode 1 left-side
						// cycle visits; otherwise to - from is 0. For left 23, 18 + nextRandom() %
						// 11 gives 18 to 28, plus 1 if it equals the left id.
						switch(Game.leftBoxerId) {
						case 9: from = 4; to = 18; break;
						case 23: from = 18; to = 29; break;
						case 33: from = 29; to = 39; break;
						}
						if((Game.highlightedBoxerId = from + Game.nextRandom() % (to - from)) == Game.leftBoxerId) Game.highlightedBoxerId++;
						if(Game.highlightedBoxerId > Game.boxerTable.length - 1) Game.highlightedBoxerId = 1;
						showLoadingPreview();
						// previewLoadTimer above 100 makes the placeholder swap below happen on the next
						// frame instead of after the usual delay.
						Game.previewLoadTimer = 999;
					}
				}
				break;
			}
			break;
		case 8:
			GameLogic.updateGetUp();
			break;
		case 12:
			Board.update();
			break;
		case 13:
			// Mask 0x4020 leaves this screen for state 4, substate 0.
			if((Game.inputMask & 0x4020) != 0) {
				Game.enterState(4, 0);
			}
			break;
		case 14:
			Game.updateHelp();
			break;
		case 16: {
			int key = 0;
			// The first matching mask wins, in the order listed; with no input the key is 0. A
			// true result from Promo.handleKey returns to scene 1 with endFlag and
			// returningFromPromo set.
			if(Game.inputMask != 0) {
				if((Game.inputMask & 0x404) != 0) key = 21;
				else if((Game.inputMask & 0x900) != 0) key = 32;
				else if((Game.inputMask & 0x1010) != 0) key = 23;
				else if((Game.inputMask & 0x2040) != 0) key = 24;
				else if((Game.inputMask & 0x10000) != 0) key = 26;
				else if((Game.inputMask & 0x4020) != 0 || (Game.inputMask & 0x8000) != 0) key = 25;
				else if((Game.inputMask & 0x80000) != 0) key = 11;
			}
			if(Promo.handleKey(key)) {
				Game.fillBackBuffer(0);
				Game.hasLoadingSprite = false;
				Game.loadScene(1, true);
				Game.endFlag = true;
				Game.returningFromPromo = true;
			}
			break;
		}
		case 17: { // bonus list
			int unlockedCount = 0;
			for(int j = 0; j < Game.bonusTable.length; j++) {
				if(Game.bonusTable[j][8] == 1) unlockedCount++;
			}
			// Integer percent of bonuses whose column 8 is 1: 5 of 12 gives 41. bonusTable must
			// not be empty.
			Game.unlockPercent = unlockedCount * 100 / Game.bonusTable.length;
			// The cursor moves on a press or a long hold and stays within 0 and the last index.
			// Mask 0x10000 returns to the menu unless 0x8000 or 0x4020 was pressed in the same
			// frame.
			if(GameLogic.isJustPressed(0x404) || GameLogic.isLongHeld(0x404)) {
				if(Game.listCursor > 0) Game.listCursor--;
			} else if(GameLogic.isJustPressed(0x900) || GameLogic.isLongHeld(0x900)) {
				if(Game.listCursor < Game.bonusTable.length - 1) Game.listCursor++;
			} else if(!GameLogic.isJustPressed(0x8000) && !GameLogic.isJustPressed(0x4020) && GameLogic.isJustPressed(0x10000)) {
				Game.enterState(4);
				Game.setScreen(1, 0);
			}
			// cameraY is reused as the list scroll and closes a third of its gap to
			// listScrollTarget each frame.
			Game.cameraY += (Game.listScrollTarget - Game.cameraY) / 3;
			break;
		}
		case 18:
			Game.updateAbout();
			break;
		case 19:
			Game.checkSkipKey();
			break;
		case 99: // exit
			GloftKOFI.midlet.destroyApp(true);
			break;
		}
		GameLogic.updateNotifications();
		Game.frameCounter++;
	}

	/**
	 * Draws the current gameState onto screenGraphics. dirty is cleared at the end for every
	 * state, so a dirty flag set in update gets one full redraw.
	 */
	static void render() {
		switch (Game.gameState) {
		case 0:
			clearScreen(Game.screenGraphics);
			break;
		case 1: {
			// clearScreen makes states 2 and 19 paint actors[0] over their scene.
			Game.clearScreen = true;
			Graphics g = Game.screenGraphics;
			if(Game.dirty) {
				if(Game.gameSubState == 3) {
					Game.drawBackBuffer(g);
					Game.resetDirtyRects();
				} else {
					clearScreen(g);
				}
				Game.dirty = false;
			}
			// flushDirtyRects runs before actors[0] is painted and addDirtyRect after, so
			// rectangles recorded in one frame are handled at the start of the next.
			if(Game.gameSubState == 3) {
				Game.flushDirtyRects(g);
				Game.actors[0].paint(g);
				Game.addDirtyRect(Game.actors[0]);
			}
			break;
		}
		case 2:
			Game.paintScene(Game.screenGraphics);
			if(Game.clearScreen) Game.actors[0].paint(Game.screenGraphics);
			break;
		case 3: { // pause
			Game.clearScreen = false;
			Graphics g = Game.screenGraphics;
			// The pause image is drawn when dirty or in frames 4 to 7 of every 8, and the text in
			// frames 0 to 3, so the two alternate.
			if(Game.dirty || Game.frameCounter % 8 >= 4) {
				Game.spriteSheets[1].drawFrame(g, 0, 120, 160, 0);
				Game.dirty = false;
			}
			if(Game.frameCounter % 8 < 4) {
				Game.fontSprites[0].setPalette(0);
				Game.drawLayout(g, Game.fontSprites, null, 0, 8, 0, 120, 280, 1);
			}
			break;
		}
		case 4:
			Game.returningFromPromo = false;
			Game.drawMainMenu(Game.screenGraphics);
			if(!Game.gamePaused) GameLogic.drawNotifications(Game.screenGraphics);
			break;
		case 5:
			Profile.paint();
			break;
		case 6: // battle
			renderState(Game.screenGraphics);
			if(Game.pendingState != 122 && Game.battleState != 122) GameLogic.drawNotifications(Game.screenGraphics);
			break;
		case 7: { // character select
			Graphics g = Game.screenGraphics;
			// Without dirty the clip starts at y 55 and runs 265 px to the bottom, so the top
			// strip is not redrawn.
			if(!Game.dirty) g.setClip(0, 55, 240, 265);
			Game.drawBackBuffer(g);
			Game.spriteSheets[97].drawFrame(g, 29, 0, 0, 0);
			switch(Game.selectStep) {
			case 1: {
				Game.actors[1].paint(g);
				Game.actors[2].paint(g);
				// layout positions are read once
				if(Game.titleX == -100) {
					Game.titleX = GameLogic.getNthMarkX(97, 31, 0);
					Game.titleY = GameLogic.getNthMarkY(97, 31, 0);
					Game.costLabelX = GameLogic.getNthMarkX(97, 31, 2);
					Game.costLabelY = GameLogic.getNthMarkY(97, 31, 2);
					Game.portraitLeftX = GameLogic.getNthMarkX(97, 31, 3);
					Game.portraitLeftY = GameLogic.getNthMarkY(97, 31, 3);
					Game.nameLeftX = GameLogic.getNthMarkX(97, 31, 4);
					Game.nameLeftY = GameLogic.getNthMarkY(97, 31, 4);
					Game.rankBoxLeftX = GameLogic.getNthMarkX(97, 31, 5);
					Game.rankBoxLeftY = GameLogic.getNthMarkY(97, 31, 5);
					Game.statsLeftTargetX = GameLogic.getNthMarkX(97, 31, 8);
					Game.statLabel1Y = GameLogic.getNthMarkY(97, 31, 8);
					Game.statLabel2Y = GameLogic.getNthMarkY(97, 31, 9);
					Game.statLabel3Y = GameLogic.getNthMarkY(97, 31, 10);
					Game.statBar1Y = GameLogic.getNthMarkY(97, 31, 11);
					Game.statBar2Y = GameLogic.getNthMarkY(97, 31, 12);
					Game.statBar3Y = GameLogic.getNthMarkY(97, 31, 13);
					Game.costValueX = GameLogic.getNthMarkX(97, 31, 15);
					Game.costValueY = GameLogic.getNthMarkY(97, 31, 15);
					Game.portraitRightX = GameLogic.getNthMarkX(97, 31, 16);
					Game.portraitRightY = GameLogic.getNthMarkY(97, 31, 16);
					Game.nameRightX = GameLogic.getNthMarkX(97, 31, 17);
					Game.nameRightY = GameLogic.getNthMarkY(97, 31, 17);
					Game.rankBoxRightX = GameLogic.getNthMarkX(97, 31, 18);
					Game.rankBoxRightY = GameLogic.getNthMarkY(97, 31, 18);
					Game.statsRightTargetX = GameLogic.getNthMarkX(97, 31, 21);
					Game.statLabel1RightY = GameLogic.getNthMarkY(97, 31, 21);
					Game.statLabel2RightY = GameLogic.getNthMarkY(97, 31, 22);
					Game.statLabel3RightY = GameLogic.getNthMarkY(97, 31, 23);
					Game.statBar1RightY = GameLogic.getNthMarkY(97, 31, 24);
					Game.statBar2RightY = GameLogic.getNthMarkY(97, 31, 25);
					Game.statBar3RightY = GameLogic.getNthMarkY(97, 31, 26);
					Game.cursorLeftX = GameLogic.getNthMarkX(97, 31, 27);
					Game.cursorLeftY = GameLogic.getNthMarkY(97, 31, 27);
					Game.cursorRightX = GameLogic.getNthMarkX(97, 31, 28);
					Game.cursorRightY = GameLogic.getNthMarkY(97, 31, 28);
					Game.iconLeftX = GameLogic.getNthMarkX(97, 31, 29);
					Game.iconLeftY = GameLogic.getNthMarkY(97, 31, 29);
					Game.iconRightX = GameLogic.getNthMarkX(97, 31, 30);
					Game.iconRightY = GameLogic.getNthMarkY(97, 31, 30);
					Game.rankTextLeftX = GameLogic.getNthMarkX(97, 31, 32);
					Game.rankTextLeftY = GameLogic.getNthMarkY(97, 31, 32);
					Game.rankTextRightX = GameLogic.getNthMarkX(97, 31, 31);
					Game.rankTextRightY = GameLogic.getNthMarkY(97, 31, 31);
					Game.teamIconTargetX = GameLogic.getNthMarkX(97, 31, 33);
					Game.teamIconY = GameLogic.getNthMarkY(97, 31, 33);
					Game.indexLeftX = GameLogic.getNthMarkX(97, 31, 34);
					Game.indexLeftY = GameLogic.getNthMarkY(97, 31, 34);
					Game.indexRightX = GameLogic.getNthMarkX(97, 31, 35);
					Game.indexRightY = GameLogic.getNthMarkY(97, 31, 35);
					Game.hintX = GameLogic.getNthMarkX(97, 31, 36);
					Game.hintY = GameLogic.getNthMarkY(97, 31, 36);
				}
				int leftId = Game.leftBoxerId;
				int rightId = Game.rightBoxerId;
				// The highlighted id stands in for the side being picked, so the panel shows the
				// candidate before it is chosen.
				if(Game.pickingSide == 0) leftId = Game.highlightedBoxerId;
				else if(Game.pickingSide == 1) rightId = Game.highlightedBoxerId;
				switch(Game.selectMode) {
				case -1:
				case 0:
				case 1: {
					int titleText = 0;
					if(Game.pickingSide == 0) titleText = 34; else titleText = 35;
					Game.drawLayout(g, Game.fontSprites, null, 1, titleText, 1, Game.titleX, Game.titleY, 1);
					break;
				}
				case 2:
					Game.drawLayout(g, Game.fontSprites, null, 4, 64, 1, Game.titleX, Game.titleY, 1);
					break;
				case 3:
					Game.fontSprites[1].setPalette(0);
					// Mode 3 takes its title text from column 5 of the rankTable row at
					// stats[1][15].
					Game.drawLayout(g, Game.fontSprites, null, 4, Profile.rankTable[Profile.stats[1][15]][5], 1, Game.titleX, Game.titleY, 1);
					break;
				case 4:
					Game.drawLayout(g, Game.fontSprites, null, 4, 313, 1, Game.titleX, Game.titleY, 1);
					break;
				}
				g.setClip(0, 0, 240, 320);
				if(Game.selectMode == 2) {
					Game.setTextArg(0, Profile.stats[1][13]);
					Game.drawLayout(g, Game.fontSprites, null, 1, 63, 0, Game.costLabelX, Game.costLabelY, 4);
					// matchFee is the average of baseCost over each side's stat [6]. With baseCost
					// 600 and stats 2 and 3 it is (300 + 200) / 2 = 250. Both stats must be
					// non-zero.
					Game.matchFee = (Game.baseCost / Profile.stats[leftId][6] + Game.baseCost / Profile.stats[rightId][6]) / 2;
					Game.setTextArg(0, Game.matchFee);
					int costText = 0;
					// Cost text 61 in palette 1 shows when the left side's stats[6] is above the
					// right side's; otherwise text 62 in palette 0.
					if(Profile.stats[leftId][6] > Profile.stats[rightId][6]) { costText = 61; Game.fontSprites[0].setPalette(1); } else {
						costText = 62; Game.fontSprites[0].setPalette(0);
					}
					Game.drawLayout(g, Game.fontSprites, null, 1, costText, 0, Game.costValueX, Game.costValueY, 8);
					Game.fontSprites[0].setPalette(0);
				}
				if(Game.selectMode == 3 || Game.selectMode == 2 || Game.selectMode == 4) {
					Game.fontSprites[0].setPalette(0);
					Game.drawLayout(g, Game.fontSprites, null, 1, 74, 0, Game.rankBoxLeftX, Game.rankBoxLeftY, 1);
					Game.fontSprites[1].setPalette(0);
					Game.fontSprites[1].drawText(Profile.stats[leftId][6] + "", Game.rankTextLeftX, Game.rankTextLeftY, 1);
					if(rightId > 0) {
						Game.drawLayout(g, Game.fontSprites, null, 1, 74, 0, Game.rankBoxRightX, Game.rankBoxRightY, 1);
						Game.fontSprites[1].setPalette(0);
						Game.fontSprites[1].drawText(Profile.stats[rightId][6] + "", Game.rankTextRightX, Game.rankTextRightY, 1);
					}
				}
				Game.fontSprites[0].setPalette(0);
				// The portrait frame comes from boxerTable column 1; right-side items are drawn
				// only when rightId is above 0, since 0 means none chosen.
				Game.spriteSheets[96].drawFrame(g, Game.boxerTable[leftId][1], Game.portraitLeftX, Game.portraitLeftY, 0);
				if(rightId > 0) Game.spriteSheets[96].drawFrame(g, Game.boxerTable[rightId][1], Game.portraitRightX, Game.portraitRightY, 0);
				BattleRenderer.drawBoxerName(g, leftId, 0, 1, Game.nameLeftX, Game.nameLeftY, 4);
				if(rightId > 0) BattleRenderer.drawBoxerName(g, rightId, 0, 1, Game.nameRightX, Game.nameRightY, 8);
				// Page 1 pushes the stat columns and team icon off-screen; page 0 brings them back
				// to their marks.
				if(Game.comparePage == 1) {
					Game.statsLeftTargetX = -200;
					Game.statsRightTargetX = 240 + 200;
					Game.teamIconTargetX = 240 + 200;
				} else {
					Game.statsLeftTargetX = GameLogic.getNthMarkX(97, 31, 8);
					Game.statsRightTargetX = GameLogic.getNthMarkX(97, 31, 21);
					Game.teamIconTargetX = GameLogic.getNthMarkX(97, 31, 33);
				}
				// Modes other than 2, 3 and 4 snap the stats into place; those modes ease them by
				// a third per frame and show hint 138 or 139 only while no dialog is open.
				if(Game.selectMode != 2 && Game.selectMode != 3 && Game.selectMode != 4) {
					Game.statsLeftX = Game.statsLeftTargetX;
					Game.statsRightX = Game.statsRightTargetX;
				} else {
					Game.statsLeftX += (Game.statsLeftTargetX - Game.statsLeftX) / 3;
					Game.statsRightX += (Game.statsRightTargetX - Game.statsRightX) / 3;
					Game.teamIconX += (Game.teamIconTargetX - Game.teamIconX) / 3;
					if (Game.feeDialogOpen || Game.notEnoughMoneyShown || Game.urlChecked || Game.resetPending) {
					} else if (Game.comparePage == 0) {
						Game.drawLayout(g, Game.fontSprites, null, 1, 138, 0, Game.hintX, Game.hintY, 1);
					} else {
						Game.drawLayout(g, Game.fontSprites, null, 1, 139, 0, Game.hintX, Game.hintY, 1);
					}
				}
				Game.drawLayout(g, Game.fontSprites, null, 1, 58, 0, Game.statsLeftX, Game.statLabel1Y, 8);
				// Three gauges per side: boxerTable column 29 on 80 to 200, column 26 on 800 to
				// 3000 and column 28 on 100 to 150, from sheet 116 frame 0 on the left and frame
				// 2, filled leftwards, on the right.
				drawGauge(g, true, 80, 200, Game.boxerTable[leftId][29], Game.statsLeftX, Game.statBar1Y, 116, 0);
				Game.drawLayout(g, Game.fontSprites, null, 1, 59, 0, Game.statsLeftX, Game.statLabel2Y, 8);
				drawGauge(g, true, 800, 3000, Game.boxerTable[leftId][26], Game.statsLeftX, Game.statBar2Y, 116, 0);
				Game.drawLayout(g, Game.fontSprites, null, 1, 60, 0, Game.statsLeftX, Game.statLabel3Y, 8);
				drawGauge(g, true, 100, 150, Game.boxerTable[leftId][28], Game.statsLeftX, Game.statBar3Y, 116, 0);
				if(rightId > 0) {
					Game.drawLayout(g, Game.fontSprites, null, 1, 58, 0, Game.statsRightX, Game.statLabel1RightY, 4);
					drawGauge(g, false, 80, 200, Game.boxerTable[rightId][29], Game.statsRightX, Game.statBar1RightY, 116, 2);
					Game.drawLayout(g, Game.fontSprites, null, 1, 59, 0, Game.statsRightX, Game.statLabel2RightY, 4);
					drawGauge(g, false, 800, 3000, Game.boxerTable[rightId][26], Game.statsRightX, Game.statBar2RightY, 116, 2);
					Game.drawLayout(g, Game.fontSprites, null, 1, 60, 0, Game.statsRightX, Game.statLabel3RightY, 4);
					drawGauge(g, false, 100, 150, Game.boxerTable[rightId][28], Game.statsRightX, Game.statBar3RightY, 116, 2);
				}
				// side-by-side comparison of both characters
				if(Game.selectMode == 2 || Game.selectMode == 3 || Game.selectMode == 4) {
					int labelX = GameLogic.getNthMarkX(97, 32, 0);
					int label1Y = GameLogic.getNthMarkY(97, 32, 0);
					int label2Y = GameLogic.getNthMarkY(97, 32, 1);
					int label3Y = GameLogic.getNthMarkY(97, 32, 2);
					int valueX = GameLogic.getNthMarkX(97, 32, 3);
					int value1Y = GameLogic.getNthMarkY(97, 32, 3);
					int value2Y = GameLogic.getNthMarkY(97, 32, 4);
					int value3Y = GameLogic.getNthMarkY(97, 32, 5);
					int rightLabel1Y = GameLogic.getNthMarkY(97, 32, 6);
					int rightLabel2Y = GameLogic.getNthMarkY(97, 32, 7);
					int rightLabel3Y = GameLogic.getNthMarkY(97, 32, 8);
					int rightValue1Y = GameLogic.getNthMarkY(97, 32, 9);
					int rightValue2Y = GameLogic.getNthMarkY(97, 32, 10);
					int rightValue3Y = GameLogic.getNthMarkY(97, 32, 11);
					int bar1X = GameLogic.getNthMarkX(97, 32, 12);
					int bar1Y = GameLogic.getNthMarkY(97, 32, 12);
					int bar2X = GameLogic.getNthMarkX(97, 32, 13);
					int bar2Y = GameLogic.getNthMarkY(97, 32, 13);
					int bar3X = GameLogic.getNthMarkX(97, 32, 14);
					int nameY = GameLogic.getNthMarkY(97, 32, 15);
					// Values sit at the same offset from their labels, added on the left and
					// subtracted on the mirrored right.
					int valueOffset = valueX - labelX;
					int barSpacing = bar2Y - bar1Y;
					int leftTarget;
					int rightTarget;
					int barTarget;
					int nameTarget;
					// Page 0 sends the comparison panel off-screen, and page 1 sends it to marks
					// of sheet 97 frame 32.
					if(Game.comparePage == 0) {
						leftTarget = -100;
						rightTarget = 240 + 100;
						barTarget = 320;
						nameTarget = -200;
					} else {
						leftTarget = GameLogic.getNthMarkX(97, 32, 0);
						rightTarget = GameLogic.getNthMarkX(97, 32, 6);
						barTarget = GameLogic.getNthMarkY(97, 32, 12);
						nameTarget = GameLogic.getNthMarkX(97, 32, 15);
					}
					Game.compareLeftX += (leftTarget - Game.compareLeftX) / 3;
					Game.compareRightX += (rightTarget - Game.compareRightX) / 3;
					Game.compareNameX += (nameTarget - Game.compareNameX) / 3;
					Game.fontSprites[0].setPalette(0);
					Game.drawLayout(g, Game.fontSprites, null, 1, 135, 0, Game.compareLeftX, label1Y, 4);
					Game.drawLayout(g, Game.fontSprites, null, 1, 136, 0, Game.compareLeftX, label2Y, 4);
					Game.drawLayout(g, Game.fontSprites, null, 1, 137, 0, Game.compareLeftX, label3Y, 4);
					Game.drawLayout(g, Game.fontSprites, null, 1, 135, 0, Game.compareRightX, rightLabel1Y, 8);
					Game.drawLayout(g, Game.fontSprites, null, 1, 136, 0, Game.compareRightX, rightLabel2Y, 8);
					Game.drawLayout(g, Game.fontSprites, null, 1, 137, 0, Game.compareRightX, rightLabel3Y, 8);
					Game.fontSprites[1].setPalette(1);
					Game.drawLayout(g, Game.fontSprites, null, 11, Game.boxerTable[rightId][39], 1, Game.compareNameX, nameY, 8);
					short left1 = Game.boxerTable[leftId][33];
					short left2 = Game.boxerTable[leftId][34];
					short left3 = Game.boxerTable[leftId][35];
					short right1 = Game.boxerTable[rightId][33];
					short right2 = Game.boxerTable[rightId][34];
					short right3 = Game.boxerTable[rightId][35];
					Game.fontSprites[0].drawText(left1 + "", Game.compareLeftX + valueOffset, value1Y, 8);
					Game.fontSprites[0].drawText(left2 + "", Game.compareLeftX + valueOffset, value2Y, 8);
					Game.fontSprites[0].drawText(left3 + "", Game.compareLeftX + valueOffset, value3Y, 8);
					Game.fontSprites[0].drawText(right1 + "", Game.compareRightX - valueOffset, rightValue1Y, 4);
					Game.fontSprites[0].drawText(right2 + "", Game.compareRightX - valueOffset, rightValue2Y, 4);
					Game.fontSprites[0].drawText(right3 + "", Game.compareRightX - valueOffset, rightValue3Y, 4);
					Game.compareBarY += (barTarget - Game.compareBarY) / 3;
					// drawGauge resets the clip to the full screen when it ends, so the 300 px
					// clip is set again before each call.
					g.setClip(0, 0, 240, 320 - 20);
					// Each bar shows the left side's share of both values: 30 against 10 fills 30
					// / 40, three quarters. Two zeros hit drawGauge's zero-range case and fill
					// half.
					drawGauge(g, true, 0, left1 + right1, left1, bar1X, Game.compareBarY, 120, 65);
					g.setClip(0, 0, 240, 320 - 20);
					drawGauge(g, true, 0, left2 + right2, left2, bar2X, Game.compareBarY + barSpacing, 120, 65);
					g.setClip(0, 0, 240, 320 - 20);
					drawGauge(g, true, 0, left3 + right3, left3, bar3X, Game.compareBarY + barSpacing * 2, 120, 65);
				}
				int pointerX = 0;
				int pointerY = 0;
				int iconX = 0;
				int iconY = 0;
				int indexX = 0;
				int indexY = 0;
				// The pointer, icon and index follow the side being picked; fight type 1 also
				// shows the right side's team icon, frame 61 plus boxerTable column 38.
				if(Game.pickingSide == 0) {
					pointerX = Game.cursorLeftX;
					pointerY = Game.cursorLeftY;
					iconX = Game.iconLeftX;
					iconY = Game.iconLeftY;
					indexX = Game.indexLeftX;
					indexY = Game.indexLeftY;
				} else {
					pointerX = Game.cursorRightX;
					pointerY = Game.cursorRightY;
					iconX = Game.iconRightX;
					iconY = Game.iconRightY;
					indexX = Game.indexRightX;
					indexY = Game.indexRightY;
					if(Game.fightType == 1) {
						Game.spriteSheets[97].drawFrame(g, 61 + Game.boxerTable[rightId][38], Game.teamIconX, Game.teamIconY, 1);
					}
				}
				// The counter is hidden on the right side in modes 1, 3 and 4.
				if(Game.selectMode != 3 && Game.selectMode != 4 && Game.selectMode != 1 || Game.pickingSide == 0) {
					Game.fontSprites[1].setPalette(0);
					Game.setTextArg(0, Game.displayIndex);
					Game.setTextArg(1, Game.itemCount);
					Game.drawLayout(g, Game.fontSprites, null, 1, 80, 0, indexX, indexY, 1);
				}
				// While the placeholder shows, text 38 sits beside the icon; afterwards come the
				// blinking custom marker, a lock marker outside mode 3 and a soft-key panel chosen
				// by dialog and lock state.
				if(Game.actors[1].spriteSheet == Game.spriteSheets[100] && Game.pickingSide == 0 || Game.actors[2].spriteSheet == Game.spriteSheets[100] && Game.pickingSide == 1) {
					Game.drawLayout(g, Game.fontSprites, null, 1, 38, 0, iconX + 22, iconY, 1);
				} else {
					if(isCustomBoxer(Game.previewBoxerId) && Game.selectFrameCount % 8 < 4) Game.drawCachedSimple(g, Game.fontSprites, null, 1, 42, 0, iconX, iconY, 60, 50, 0, 17);
					if(Game.isLocked(Game.previewBoxerId) && Game.selectMode != 3) Game.drawCachedSimple(g, Game.fontSprites, null, 1, 160, 0, iconX, iconY, 60, 50, 0, 17);
					if (Game.urlChecked || Game.resetPending || Game.notEnoughMoneyShown) {
						Game.drawPanel(-1, -1, 1, 76);
					} else if(Game.isLocked(Game.highlightedBoxerId) && Game.selectMode != 3) {
						Game.drawPanel(1, 1, -1, -1);
					} else {
						Game.drawPanel(1, 1, 1, 0);
					}
				}
				if(Profile.unlockedCharacters[Game.highlightedBoxerId] == 0 && !Game.bonusActive && Game.selectMode == 0) Game.drawPanel(1, 1, -1, -1);
				// The pointer actors[58] is hidden in modes 3 and 4, and on the right side in mode
				// 1, where the roulette picks.
				if(Game.selectMode != 3 && Game.selectMode != 4 && (Game.pickingSide == 0 || Game.selectMode != 1)) {
					Game.actors[58].setX(pointerX);
					Game.actors[58].setY(pointerY);
					Game.actors[58].paint(g);
				}
				break;
			}
			}
			// Overlays are drawn in this order of precedence: fee dialog, not-enough-money notice,
			// reset dialog, then the url screen. The fee dialog uses the same id substitution as
			// above and the matchFee computed for mode 2.
			if(Game.feeDialogOpen) {
				int leftId = Game.leftBoxerId;
				int rightId = Game.rightBoxerId;
				if(Game.pickingSide == 0) leftId = Game.highlightedBoxerId;
				else if(Game.pickingSide == 1) rightId = Game.highlightedBoxerId;
				int titleX = GameLogic.getNthMarkX(97, 45, 0);
				int titleY = GameLogic.getNthMarkY(97, 45, 0);
				int costX = GameLogic.getNthMarkX(97, 45, 1);
				int costY = GameLogic.getNthMarkY(97, 45, 1);
				int promptX = GameLogic.getNthMarkX(97, 45, 2);
				int promptY = GameLogic.getNthMarkY(97, 45, 2);
				Game.spriteSheets[97].drawFrame(g, 45, 0, 0, 0);
				Game.fontSprites[1].setPalette(0);
				Game.drawLayout(g, Game.fontSprites, null, 1, 140, 1, titleX, titleY, 8);
				Game.setTextArg(0, Game.matchFee);
				int costText = 0;
				if(Profile.stats[leftId][6] > Profile.stats[rightId][6]) { costText = 61; Game.fontSprites[1].setPalette(1); } else {
					costText = 62; Game.fontSprites[1].setPalette(0);
				}
				Game.drawLayout(g, Game.fontSprites, null, 1, costText, 1, costX, costY, 8);
				Game.fontSprites[1].setPalette(0);
				Game.drawLayout(g, Game.fontSprites, null, 1, 118, 1, promptX, promptY, 4);
			} else if (Game.notEnoughMoneyShown) {
				int titleX = GameLogic.getNthMarkX(97, 44, 0);
				int titleY = GameLogic.getNthMarkY(97, 44, 0);
				int textX = GameLogic.getNthMarkX(97, 44, 1);
				int textY = GameLogic.getNthMarkY(97, 44, 1);
				Game.spriteSheets[97].drawFrame(g, 44, 0, 0, 0);
				Game.drawLayout(g, Game.fontSprites, null, 1, 158, 1, titleX, titleY, 1);
				Game.drawLayout(g, Game.fontSprites, null, 1, 159, 0, textX, textY, 1);
			} else if (Game.resetPending) {
				Game.drawResetDialog(g);
			} else if (Game.urlChecked) {
				Game.drawIntro(g);
			}
			// The clip is reset to the full screen before notifications draw over everything.
			g.setClip(0, 0, 240, 320);
			GameLogic.drawNotifications(Game.screenGraphics);
			break;
		}
		case 8:
			GameLogic.drawGetUp(Game.screenGraphics);
			GameLogic.drawNotifications(Game.screenGraphics);
			break;
		case 12:
			Board.paint(Game.screenGraphics);
			GameLogic.drawNotifications(Game.screenGraphics);
			break;
		case 13: {
			Graphics g = Game.screenGraphics;
			// State 13 repaints only on frames where dirty is set.
			if(Game.dirty) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				Game.drawCachedSimple(g, Game.fontSprites, null, 1, 0, 0, 0, 145, 240, 30, 0, 33);
				Game.drawCachedSimple(g, Game.fontSprites, null, 1, 50, 0, 0, 175, 240, 30, 0, 33);
			}
			GameLogic.drawNotifications(Game.screenGraphics);
			break;
		}
		case 14:
			Game.drawHelp(Game.screenGraphics);
			GameLogic.drawNotifications(Game.screenGraphics);
			break;
		case 16: {
			Graphics g = Game.screenGraphics;
			Promo.paint(g);
			// The progress overlay blacks out the promo screen and shows Promo.progress out of
			// Promo.progressMax.
			if(Promo.showOverlay) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				Promo.drawProgress(g, 160, 180, Promo.progress, Promo.progressMax);
				Game.drawLayout(g, Game.fontSprites, null, 0, 0, 0, 120, 156, 33);
			}
			break;
		}
		case 17: { // bonus list
			Graphics g = Game.screenGraphics;
			Game.drawBackBuffer(g);
			Game.spriteSheets[97].drawFrame(g, 76, 0, 0, 0);
			int titleX = GameLogic.getNthMarkX(97, 76, 0);
			int titleY = GameLogic.getNthMarkY(97, 76, 0);
			int percentX = GameLogic.getNthMarkX(97, 76, 1);
			int percentY = GameLogic.getNthMarkY(97, 76, 1);
			int textX = GameLogic.getNthMarkX(97, 76, 2);
			int textY = GameLogic.getNthMarkY(97, 76, 2);
			int textRight = GameLogic.getNthMarkX(97, 76, 3);
			int textBottom = GameLogic.getNthMarkY(97, 76, 3);
			int upArrowX = GameLogic.getNthMarkX(97, 76, 6);
			int upArrowY = GameLogic.getNthMarkY(97, 76, 6);
			int downArrowX = GameLogic.getNthMarkX(97, 76, 7);
			int downArrowY = GameLogic.getNthMarkY(97, 76, 7);
			Game.drawLayout(g, Game.fontSprites, null, 1, 114, 0, titleX, titleY, 20);
			Game.setTextArg(0, Game.unlockPercent);
			Game.drawLayout(g, Game.fontSprites, null, 1, 115, 0, percentX, percentY, 24);
			short textId = Game.bonusTable[Game.listCursor][2];
			// The description box spans marks 2 to 3: its width is textRight - textX and its
			// height textBottom - textY.
			Game.drawCachedIndexed(g, Game.fontSprites, 0, null, 10, textId, 0, textX, textY, textRight - textX, textBottom - textY, 0, 6);
			GameLogic.drawBonusList(g);
			Game.drawLayout(g, Game.fontSprites, null, 1, 113, 1, 120, 5, 17);
			// The arrows show only when entries exist above or below, animated by frameCounter
			// modulo each arrow's frame count.
			if(Game.listCursor > 0) {
				int frameCount = Game.spriteSheets[97].getAnimFrameCount(10);
				Game.spriteSheets[97].paintAnimFrame(g, 10, Game.frameCounter % frameCount, upArrowX, upArrowY, 0);
			}
			if(Game.listCursor < Game.bonusTable.length - 1) {
				int frameCount = Game.spriteSheets[97].getAnimFrameCount(9);
				Game.spriteSheets[97].paintAnimFrame(g, 9, Game.frameCounter % frameCount, downArrowX, downArrowY, 0);
			}
			Game.drawPanel(1, 1, -1, -1);
			GameLogic.drawNotifications(Game.screenGraphics);
			break;
		}
		case 18:
			Game.drawAbout(Game.screenGraphics);
			break;
		case 19:
			Game.paintScene(Game.screenGraphics);
			if(Game.clearScreen) Game.actors[0].paint(Game.screenGraphics);
			break;
		}
		Game.dirty = false;
	}

	static void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Pausing saves gameState, switches to screen 3, resets slideOffset, stops the clip and forces
	 * a redraw; unpausing re-enters the saved state. A call that leaves gamePaused unchanged only
	 * rewrites it and running, which always end up opposite.
	 */
	static void setPaused(boolean paused) {
		if(!Game.gamePaused && paused) {
			Game.stateBeforePause = Game.gameState;
			Game.setScreen(3, 0);
			Game.slideOffset = 0;
			SoundPlayer.stopClip();
			Game.dirty = true;
		}
		if(Game.gamePaused && !paused) Game.enterState(Game.stateBeforePause);
		Game.gamePaused = paused;
		Game.running = !paused;
	}

	/**
	 * The top set is four pairs of 2 px bands starting at y 126, 148, 170 and 192; the bottom set
	 * is three pairs of 4 px bands at 177, 220 and 263.
	 */
	private static void drawStripes(Graphics g, boolean top) {
		if(top) {
			drawBand(g, 3035248, 1450301, 126, 2);
			drawBand(g, 6367265, 4332570, 148, 2);
			drawBand(g, 7499876, 3682607, 170, 2);
			drawBand(g, 6367265, 4332570, 192, 2);
			return;
		} else {
			drawBand(g, 4088193, 2568782, 177, 4);
			drawBand(g, 7485490, 5451051, 220, 4);
			drawBand(g, 8618357, 4800831, 263, 4);
			return;
		}
	}

	/**
	 * Fills a full-width band of colorA at y and one of colorB just below it, each h px high; -1
	 * for either colour draws nothing.
	 */
	private static void drawBand(Graphics g, int colorA, int colorB, int y, int h) {
		if(colorA == -1 || colorB == -1) return;
		g.setColor(colorA);
		g.fillRect(0, y, 240, h);
		g.setColor(colorB);
		g.fillRect(0, y + h, 240, h);
	}

	// shows the placeholder sprite while the selected character is loaded
	private static void showLoadingPreview() {
		// Besides the placeholder, the highlight is copied into leftBoxerId or rightBoxerId here,
		// so moving the highlight also changes the chosen id.
		if(Game.pickingSide == 0) {
			Game.actors[1] = new Actor(Game.spriteSheets[100], 0, 0, null);
			Game.actors[1].setAnim(0);
			Game.actors[1].setX(Game.previewLeftX);
			Game.actors[1].setY(Game.previewLeftY);
			Game.leftBoxerId = Game.highlightedBoxerId;
		} else {
			Game.actors[2] = new Actor(Game.spriteSheets[100], 0, 0, null);
			Game.actors[2].setAnim(0);
			Game.actors[2].setX(Game.previewRightX);
			Game.actors[2].setY(Game.previewRightY);
			Game.actors[2].flip = 1;
			Game.rightBoxerId = Game.highlightedBoxerId;
		}
	}

	/**
	 * Draws frame frameIndex as the empty gauge, then frameIndex + 1 clipped to the filled width
	 * cur * full / range, with full taken from the frame bounds. For 80 to 200 with value 140 and
	 * full 100, 60 * 100 / 120 gives 50. A zero range fills half, and the clip is reset to the
	 * full screen at the end.
	 */
	private static void drawGauge(Graphics g, boolean left, int minVal, int maxVal, int value, int originX, int originY, int layerIndex, int frameIndex) {
		int bounds[] = new int[4];
		Game.spriteSheets[layerIndex].getFrameBounds(bounds, frameIndex, 0, 0, 0);
		int full = bounds[2] - bounds[0];
		int range = maxVal - minVal;
		int cur = value - minVal;
		if(range == 0) {
			range = 2;
			cur = 1;
		}
		int clipW = cur * full / range;
		Game.spriteSheets[layerIndex].drawFrame(g, frameIndex, originX, originY, 0);
		if(left) {
			// The clip is 40 px high around originY; a left gauge fills rightwards from originX, a
			// right gauge ends at originX.
			g.clipRect(originX, originY - 20, clipW, 40);
		} else {
			g.clipRect(originX - clipW, originY - 20, clipW, 40);
		}
		Game.spriteSheets[layerIndex].drawFrame(g, frameIndex + 1, originX, originY, 0);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Mirror of the backward step: the mode 1 left side cycles 9, 23, 33 and back to 9, mode 2
	 * walks opponentIds forward with wrap-around, and other modes walk ids from 1 to the last one.
	 * Modes 3 and 4 do nothing.
	 */
	private static void moveSelectionNext() {
		if(Game.selectMode != 3 && Game.selectMode != 4) {
			if(Game.selectMode == 1 && Game.pickingSide == 0) {
				if(Game.highlightedBoxerId <= 9) {
					Game.highlightedBoxerId = 23;
				} else if(Game.highlightedBoxerId == 23) {
					Game.highlightedBoxerId = 33;
				} else if(Game.highlightedBoxerId >= 33) {
					Game.highlightedBoxerId = 9;
				}
			} else if(Game.selectMode == 2) {
				if(++Game.opponentCursor >= Profile.opponentIds.length) {
					Game.opponentCursor = 0;
				}
				Game.highlightedBoxerId = Profile.opponentIds[Game.opponentCursor];
			} else {
				if(Game.highlightedBoxerId < Game.boxerTable.length - 1) {
					Game.highlightedBoxerId++;
				} else {
					Game.highlightedBoxerId = 1;
				}
				skipUnavailableNext();
				if(Game.pickingSide == 0) {
					if(Game.highlightedBoxerId == Game.rightBoxerId) {
						Game.highlightedBoxerId++;
					}
				} else if(Game.pickingSide == 1 && Game.highlightedBoxerId == Game.leftBoxerId) {
					Game.highlightedBoxerId++;
				}
				skipUnavailableNext();
				if(Game.highlightedBoxerId > Game.boxerTable.length - 1) {
					Game.highlightedBoxerId = 1;
				}
			}
			showLoadingPreview();
			Game.previewLoadTimer = 0;
		}
	}

	/**
	 * bonusActive lets locked ids be highlighted. Otherwise the search wraps past the last id to
	 * 1, and needs at least one unlocked id from 1 upward, or it never stops.
	 */
	private static void skipUnavailableNext() {
		if(Game.bonusActive)
			return;
		if(Game.highlightedBoxerId > Game.boxerTable.length - 1) {
			Game.highlightedBoxerId = 1;
		}
		while(Profile.unlockedCharacters[Game.highlightedBoxerId] == 0) {
			if(++Game.highlightedBoxerId > Game.boxerTable.length - 1) {
				Game.highlightedBoxerId = 1;
			}
		}
	}

	/**
	 * Backward version of the skip, wrapping below 1 to the last id, with the same need for at
	 * least one unlocked id.
	 */
	private static void skipUnavailablePrev() {
		if(Game.bonusActive)
			return;
		if(Game.highlightedBoxerId < 1) {
			Game.highlightedBoxerId = Game.boxerTable.length - 1;
		}
		while(Profile.unlockedCharacters[Game.highlightedBoxerId] == 0) {
			if(--Game.highlightedBoxerId < 1) {
				Game.highlightedBoxerId = Game.boxerTable.length - 1;
			}
		}
	}

	/**
	 * Builds the script table for the selected level with both ids and loads it as a scene; mode 2
	 * first checks money and stores the opponent cursor in Profile.
	 */
	private static void enterLevel() {
		int leftId = Game.leftBoxerId;
		int rightId = Game.rightBoxerId;
		if(Game.selectMode == 2) {
			// In mode 2 the match is blocked and the loaded notice shown when stats row 1's value
			// [6] is at least the opponent's and its [13] is below the cost in matchFee. Confirm at
			// the loaded branch clears it.
			if(Profile.stats[1][6] >= Profile.stats[rightId][6]
			&& Profile.stats[1][13] < Game.matchFee) {
				Game.notEnoughMoneyShown = true;
				return;
			}
			Profile.opponentIndex = Game.opponentCursor;
		}
		Game.tipCategory = 0;
		int[][] scene = Game.buildScriptTable(0, Game.selectedLevel, leftId, rightId, 1, true);
		Game.loadScene(scene, true);
	}

	/**
	 * True only for ids 2 and 3, which show the blinking marker and open the Board.
	 */
	private static boolean isCustomBoxer(int levelId) {
		if(levelId != 2 && levelId != 3) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sets the camera goal from cameraMode: mode 0 keeps the left fighter at screen x 60, mode 1
	 * the right one at 180, mode 2 their midpoint at 120. right must be non-null whenever left is,
	 * for modes 1 and 2. With left null only the shake, sway, easing and background scroll run.
	 */
	static void updateCamera(Boxer left, Boxer right) {
		if(left != null) {
			switch (Game.cameraMode) {
			case 0: // follow the left fighter
				Game.cameraGoalX = left.state[3] - 60;
				break;
			case 1: // follow the right fighter
				Game.cameraGoalX = right.state[3] - 180;
				break;
			case 2: // centre between both fighters
				Game.cameraGoalX = (left.state[3] + right.state[3] >> 1) - 120;
				break;
			}
		}
		if(Game.shaking) {
			// The shake lasts 250 ms from shakeStart. The offset is added to cameraX and its sign
			// flipped each frame, so the view jitters both ways while easing pulls it back.
			if((Game.shakeElapsed = System.currentTimeMillis() - Game.shakeStart) < 250L) {
				Game.cameraX += Game.shakeOffset;
				Game.shakeOffset = -Game.shakeOffset;
			} else {
				Game.shaking = false;
			}
		}
		// A slow sway: swayPhase moves 128 per frame between -2560 and 5120, so >> 8 adds -10 to
		// +20 px to cameraGoalX. Each sweep takes 60 frames.
		Game.cameraGoalX += Game.swayPhase >> 8;
		if(Game.swayDir == 0) Game.swayPhase += 128; else Game.swayPhase -= 128;
		if(Game.swayPhase > 5120) Game.swayDir = 1;
		if(Game.swayPhase < -2560) Game.swayDir = 0;
		// frame-time dependent easing factors in 8.8 fixed point
		int delta = (int)Game.frameDelta - 41 << 8;
		// scale is 0 at a 41 ms frame and 256, 1.0 in 8.8, at 100 ms, so the easing factors double
		// there.
		int scale = (delta << 8) / 0x3b00;
		int easeX = 32000 + (scale * 32000 >> 8);
		int easeY = 64000 + (scale * 64000 >> 8);
		// Fixed-point easing: (easeX << 8) / 256000 gives a factor out of 256, and the two >> 8
		// shifts undo the scaling. At 41 ms that factor is 32, so cameraX closes 1/8 of the gap
		// each frame; a gap of 80 moves it by 10. cameraPanAngle uses a factor of 64, which is 1/4.
		Game.cameraX += (easeX << 8) / 256000 * (Game.cameraGoalX - Game.cameraX << 8) >> 8 >> 8;
		Game.cameraPanAngle += (easeY << 8) / 256000 * (Game.cameraGoalAngle - Game.cameraPanAngle << 8) >> 8 >> 8;
		// Clamping runs after easing, so a goal beyond the layer edges is never reached.
		if(Game.cameraX < 0) {
			Game.cameraX = 0;
		}
		// cameraX is kept within 0 to layerWidths[mainLayer] inclusive.
		if(Game.cameraX >= Game.layerWidths[Game.mainLayer]) {
			Game.cameraX = Game.layerWidths[Game.mainLayer];
		}
		// The angle wraps into 0..360. cameraPanAngle shifts by the same 360 so the eased gap to cameraGoalAngle
		// is unchanged and the view does not jump.
		if(Game.cameraGoalAngle > 360) {
			Game.cameraGoalAngle -= 360;
			Game.cameraPanAngle -= 360;
		}
		if(Game.cameraGoalAngle < 0) {
			Game.cameraGoalAngle += 360;
			Game.cameraPanAngle += 360;
		}
		// Actors are placed in screen space: world x minus the camera's cameraX.
		if(left != null) {
			Game.primaryActor.mover.setPosition(left.state[3] - Game.cameraX, left.state[5]);
		}
		if(right != null) {
			Game.secondaryActor.mover.setPosition(right.state[3] - Game.cameraX, right.state[5]);
		}
		// decide which fighter is drawn on top
		if(left != null && right != null) {
			// Later rules override earlier ones, and the last match wins, so column 0 values 6 and
			// 7 on the secondary fighter outrank all the others. 0 paints the primary fighter
			// last, on top; 1 paints the secondary one on top.
			Game.topFighter = 0;
			if(Game.primaryActor.state[1] == -1 || Game.secondaryActor.state[1] == -1) {
				Game.topFighter = 0;
			} else {
				if(Game.moveTable[Game.secondaryActor.state[1]][0] == 2) Game.topFighter = 1;
				if(Game.moveTable[Game.primaryActor.state[1]][0] == 2 && (Game.moveTable[Game.primaryActor.state[1]][13] == 3 || Game.moveTable[Game.primaryActor.state[1]][13] == 0)) Game.topFighter = 1;
				if(Game.moveTable[Game.secondaryActor.state[1]][0] != 2 && Game.moveTable[Game.secondaryActor.state[1]][19] > 0) Game.topFighter = 1;
				if(Game.moveTable[Game.primaryActor.state[1]][0] != 2 && Game.moveTable[Game.primaryActor.state[1]][19] > 0) Game.topFighter = 0;
				if(Game.secondaryActor.state[1] == 63) Game.topFighter = 1;
				if(Game.moveTable[Game.primaryActor.state[1]][0] == 7 || Game.moveTable[Game.primaryActor.state[1]][0] == 6) Game.topFighter = 0;
				if(Game.moveTable[Game.secondaryActor.state[1]][0] == 7 || Game.moveTable[Game.secondaryActor.state[1]][0] == 6) Game.topFighter = 1;
			}
		}
		// The background scrolls to the eased cameraX and pan angle every call, fighters or not.
		Game.scrollBackground(Game.cameraX, 0, Game.cameraPanAngle);
	}

	/**
	 * A running shake is never restarted or extended; the offset keeps its size and flips sign
	 * each frame in updateCamera.
	 */
	static void startShake(int offset) {
		if(!Game.shaking) {
			Game.shakeStart = System.currentTimeMillis();
			Game.shaking = true;
			Game.shakeOffset = offset;
		}
	}

	/**
	 * Only the goal changes, so the view eases toward the new angle.
	 */
	static void addCameraAngle(int delta) {
		Game.cameraGoalAngle += delta;
	}

	/**
	 * Setting both values snaps the view without easing. Java's remainder keeps a negative sign:
	 * -30 stays -30, and updateCamera then wraps it to 330.
	 */
	static void setCameraAngle(int angle) {
		Game.cameraPanAngle = Game.cameraGoalAngle = angle % 360;
	}

	/**
	 * Setting both values snaps the camera with no easing.
	 */
	static void setCameraX(int x) {
		Game.cameraGoalX = x;
		Game.cameraX = x;
	}

	/**
	 * Paints in this order: background, gradient bar, top stripes, fighters by topFighter, the
	 * score banner, then letterbox, callouts and bottom stripes outside state 61.
	 */
	static void renderScene(Graphics g, boolean drawFighters) {
		Game.drawBackground(g);
		GameLogic.fillGradientBar(g, 0, 240, 240, 65, 4812165, 13561087);
		drawStripes(g, true);
		if(drawFighters) {
			if(Game.topFighter == 0) {
				if(Game.secondaryActor != null)
					Game.secondaryActor.paint(g);
				if(Game.primaryActor != null)
					Game.primaryActor.paint(g);
			} else {
				if(Game.primaryActor != null)
					Game.primaryActor.paint(g);
				if(Game.secondaryActor != null)
					Game.secondaryActor.paint(g);
			}
		}
		// The banner uses the same 1800 ms delay as the win poses in update, with types 5 and 6
		// shown at once. Type 6 picks the win banner when the left side's state[14] is above 0,
		// the others when BattleRenderer reports the player ahead.
		if(Game.battleState == 70 && (System.currentTimeMillis() > Game.phaseTimer + 1800L || Game.fightType == 5 || Game.fightType == 6)) {
			int bannerFrame = 0;
			int bannerText = 0;
			if(Game.fightType != 6 && BattleRenderer.isPlayerAhead() || Game.fightType == 6 && Game.leftActor.state[14] > 0) {
				bannerFrame = 46;
				bannerText = 42;
			} else {
				bannerFrame = 47;
				bannerText = 43;
			}
			int textX = GameLogic.getNthMarkX(97, bannerFrame, 0);
			int textY = GameLogic.getNthMarkY(97, bannerFrame, 0);
			Game.spriteSheets[97].drawFrame(g, bannerFrame, Game.bannerX, 0, 0);
			Game.fontSprites[1].setPalette(0);
			Game.drawLayout(g, Game.fontSprites, null, 9, bannerText, 1, textX + Game.bannerX, textY, 8);
		}
		if(Game.battleState != 61) {
			// The letterbox bars sit inside the 248 px band from y 57: one at the top and one
			// ending at y 305.
			if(Game.letterboxHeight > 0 && Game.cinematicActive) {
				g.setColor(0);
				g.fillRect(0, 57, 240, Game.letterboxHeight);
				g.fillRect(0, 57 + 248 - Game.letterboxHeight, 240, Game.letterboxHeight);
			}
			if(Game.leftCalloutIndex != -1 && Game.rightCalloutIndex == -1) {
				int x = 10;
				// The hit text slides in from the left: x is -117 at leftCalloutTime 2000 and 10 at 1873.
				if(Game.leftCalloutTime > 1873) x -= 127 - (2000 - Game.leftCalloutTime);
				Game.fontSprites[1].setPalette(0);
				Game.drawLayout(g, Game.fontSprites, null, 9, 3 + (Game.leftCalloutIndex << 1), 1, x, 60, 20);
				Game.drawLayout(g, Game.fontSprites, null, 9, 4 + (Game.leftCalloutIndex << 1), 0, x, 60 + 22, 20);
			}
			if(Game.rightCalloutIndex != -1 && Game.leftCalloutIndex == -1) {
				int x = 240 - 10;
				// Mirror of the left text: x is 357 at rightCalloutTime 2000 and 230 at 1873.
				if(Game.rightCalloutTime > 1873) x += 127 - (2000 - Game.rightCalloutTime);
				Game.fontSprites[1].setPalette(0);
				Game.drawLayout(g, Game.fontSprites, null, 9, 3 + (Game.rightCalloutIndex << 1), 1, x, 60, 24);
				Game.drawLayout(g, Game.fontSprites, null, 9, 4 + (Game.rightCalloutIndex << 1), 0, x, 60 + 22, 24);
			}
			if(Game.centerCalloutId > -1) {
				Game.drawLayout(g, Game.fontSprites, null, 9, Game.centerCalloutId, 1, 120, 100, 17);
				if(Game.centerCalloutTime < 127) Game.layoutLine(Game.fontSprites[1], 9, Game.centerCalloutId);
				if(Game.centerCalloutTime > 873) Game.layoutLine(Game.fontSprites[1], 9, Game.centerCalloutId);
			}
			drawStripes(g, false);
		}
	}

	/**
	 * Draws the battle screen for battleState, then overlays and the letterbox for every state,
	 * including ones with no case here.
	 */
	static void renderState(Graphics g) {
		Game.fontSprites[0].setPalette(0);
		switch(Game.battleState) {
		case 30:
		case 31:
		case 32:
		case 33:
			renderRoundIntro(g);
			BattleRenderer.drawPauseSoftKey();
			break;
		case 70: // score display
			BattleRenderer.drawResultPanel(g);
			break;
		case 20: // round start
			renderScene(g, false);
			g.setClip(0, 0, 240, 320);
			Game.spriteSheets[97].drawFrame(g, 7, 0, 0, 0);
			Game.actors[57].paint(g);
			if(!Game.gamePaused)
				Game.drawStatusBar(1, 26, 1, 39, true);
			break;
		case 40: // fight
			renderScene(g, true);
			if(Game.introPlayed && Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
				Game.actors[62].paint(g);
				Game.fontSprites[1].setPalette(0);
				Game.fontSprites[1].drawString(g, "BACK TO YOUR CORNERS", 120, 160, 17);
			}
			if(Game.leftActor.state[1] == 62 || Game.leftActor.state[1] == 63)
				Game.actors[76].paint(g);
			if(Game.fightType == 6 && Game.bonusTextTimer >= 0L) {
				Game.fontSprites[1].setPalette(Game.bonusTextColor);
				// The value gets an explicit sign: 7 prints as "+7" and -5 as "-5".
				Game.fontSprites[1].drawString(g, Game.bonusValue <= 0 ? "-" + -Game.bonusValue : "+" + Game.bonusValue, Game.bonusTextX, Game.bonusTextY, 20);
			}
			BattleRenderer.drawBattleHud(g);
			BattleRenderer.drawPauseSoftKey();
			break;
		case 51:
			renderScene(g, true);
			BattleRenderer.drawBattleHud(g);
			// The first time round index 3 is drawn here, currentRound is lowered for this draw and
			// raised again after. cursorY goes 0, 1, 2, so this happens only once.
			if(Game.currentRound == 3 && Game.cursorY == 0) {
				Game.currentRound--;
				Game.cursorY++;
			}
			Game.fontSprites[1].setPalette(0);
			// Text 90 shows from round index 3 on, 89 before it.
			Game.drawLayout(g, Game.fontSprites, null, 9, Game.currentRound >= 3 ? 90 : 89, 1, 120, 124, 3);
			if(Game.cursorY == 1) {
				Game.currentRound++;
				Game.cursorY++;
			}
			break;

		case 50:
			renderScene(g, true);
			BattleRenderer.drawBattleHud(g);
			Game.fontSprites[1].setPalette(0);
			Game.drawLayout(g, Game.fontSprites, null, 9, Game.currentRound >= 3 ? 90 : 89, 1, 120, 124, 3);
			break;

		case 60:
			renderScene(g, true);
			BattleRenderer.drawBattleHud(g);
			BattleRenderer.drawPauseSoftKey();
			break;

		case 61:
			// The count screen shows the scene for the first 300 ms after the stamp and the get-up
			// view with the sceneTimer countdown after 600 ms; in between only the soft key is
			// drawn.
			if(System.currentTimeMillis() <= Game.phaseTimer + 300L) {
				renderScene(g, true);
				BattleRenderer.drawBattleHud(g);
			}
			if(System.currentTimeMillis() > Game.phaseTimer + 600L) {
				GameLogic.drawGetUp(g);
				BattleRenderer.drawBattleHud(g);
				GameLogic.drawCountdown(g, Game.sceneTimer);
			}
			BattleRenderer.drawPauseSoftKey();
			break;

		case 62:
			renderScene(g, true);
			BattleRenderer.drawBattleHud(g);
			GameLogic.drawCountdown(g, Game.timeLeft);
			BattleRenderer.drawPauseSoftKey();
			break;

		case 63:
			renderScene(g, true);
			BattleRenderer.drawBattleHud(g);
			GameLogic.drawCountdown(g, Game.timeLeft);
			BattleRenderer.drawPauseSoftKey();
			break;

		case 64: // knockout
			BattleRenderer.drawBattleScreen(g);
			BattleRenderer.drawPauseSoftKey();
			break;

		case 110:
			renderScene(g, true);
			g.setClip(0, 0, 240, 320);
			BattleRenderer.drawCoachMessage(g);
			BattleRenderer.drawIdleSprite(g);
			BattleRenderer.drawPauseSoftKey();
			Game.drawStatusBarFull(-1, -1, 1, 78, -1, -1, false);
			break;
		case 112:
			renderScene(g, true);
			g.setClip(0, 0, 240, 320);
			BattleRenderer.drawIdleSprite(g);
			BattleRenderer.drawCoachMessage(g);
			BattleRenderer.drawPauseSoftKey();
			Game.drawStatusBarFull(-1, -1, 1, 78, -1, -1, false);
			break;
		case 113:
			renderScene(g, true);
			g.setClip(0, 0, 240, 320);
			BattleRenderer.drawIdleSprite(g);
			BattleRenderer.drawCoachMessage(g);
			BattleRenderer.drawPauseSoftKey();
			break;
		case 111:
			BattleRenderer.drawLessonTask(g);
			break;

		case 122:
			Game.drawChampionScreen(g);
			break;

		default:
			break;
		}
		BattleRenderer.drawOverlays(g);
		if(Game.letterboxHeight > 0 && Game.cinematicActive) {
			g.setColor(0);
			g.fillRect(0, 57, 240, Game.letterboxHeight);
			g.fillRect(0, 305 - Game.letterboxHeight, 240, Game.letterboxHeight);
		}
	}

	/**
	 * Resets both fighters to move 0 and animation 0, clears the first combo entry, hides the
	 * banner and starts the intro sprite at x -240. Scores are zeroed only for round 0, so the
	 * totals collect across rounds. State 20 gets 4000 ms, and the round clock starts at 60000.
	 */
	static void startRound() {
		Game.leftActor.mover.setAnim(0);
		Game.leftActor.state[1] = 0;
		Game.leftActor.state[2] = 0;
		Game.playerTwo.mover.setAnim(0);
		Game.playerTwo.state[1] = 0;
		Game.playerTwo.state[2] = 0;
		Boxer.comboBuffer[0] = -1;
		Game.hideBanner = true;
		// The intro animation is currentRound + palette[26] * 4: round 2 with palette[26] 1 plays
		// animation 6.
		Game.actors[57].playAnim(Game.currentRound + (Game.palette[26] << 2), 0);
		Game.actors[57].setPosition(-240, 160);
		SoundPlayer.playClip(5);
		Game.cameraMode = 2;
		setCameraX(Game.centerX);
		setCameraAngle(0);
		Game.fadeActive = false;
		BattleRenderer.startBlackWipe(300);
		if(Game.currentRound == 0) {
			for(int i = 0; i <= 4; i++) {
				Game.roundScores[0][i] = 0;
				Game.roundScores[1][i] = 0;
			}
		}
		BattleRenderer.initCombatant(Game.leftActor);
		BattleRenderer.initCombatant(Game.playerTwo);
		Game.phaseTimer = 4000L;
		Game.roundTimer = 60000L;
		Game.nextEventIndex = 0;
		Game.roundIntroPending = true;
		Game.leftActor.state[35] = 0;
		Game.playerTwo.state[35] = 0;
	}

	/**
	 * The same placement as the entry to 33, with animation 23; the camera is centred on the
	 * midpoint again either way.
	 */
	static void resetPositions() {
		Game.cameraMode = 2;
		if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) Game.actors[54].playAnim(Game.currentRound, 0);
		if(Game.currentRound > 0 || Game.repositionPending) {
			Game.repositionPending = false;
			Game.leftActor.state[3] = Game.centerX - Game.leftActor.state[19] * Game.leftActor.state[29];
			Game.playerTwo.state[3] = Game.centerX - Game.playerTwo.state[19] * Game.playerTwo.state[29];
			Game.fadeActive = false;
			BattleRenderer.startBlackWipe(300);
			setCameraX((Game.leftActor.state[3] + Game.playerTwo.state[3] >> 1) - 120);
			setCameraAngle(0);
			Game.leftActor.mover.setAnim(23);
			Game.playerTwo.mover.setAnim(23);
		}
		setCameraX((Game.leftActor.state[3] + Game.playerTwo.state[3] >> 1) - 120);
		setCameraAngle(0);
	}

	/**
	 * State 31 waits for the left fighter to finish animation 45.
	 */
	static void setReadyAnim() {
		Game.leftActor.mover.playAnim(45, 0);
		Game.playerTwo.mover.playAnim(45, 0);
	}
	
	static void setFightAnim() {
		Game.leftActor.mover.setAnim(26);
		Game.playerTwo.mover.setAnim(26);
	}

	/**
	 * Draws the scene and HUD, then for types other than 4, 5 and 6 the round caption, text 91 +
	 * currentRound.
	 */
	private static void renderRoundIntro(Graphics g) {
		renderScene(g, true);
		BattleRenderer.drawBattleHud(g);
		if(Game.fightType != 4 && Game.fightType != 5 && Game.fightType != 6) {
			if(!Game.actors[54].isFinished())
				Game.fontSprites[1].setPalette(0);
			Game.drawLayout(g, Game.fontSprites, null, 9, Game.currentRound == 0 ? 91 : 91 + Game.currentRound, 1, 120, 62, 3);
		}
	}

	/**
	 * The clip plays only when soundPending is already set. Both fighters start the animation from
	 * moveTable row 0, the cue flags are cleared, phaseTimer counts up from 0 and the banner
	 * starts off-screen at 540. Round 0 also resets the match counters.
	 */
	static void resetRoundState() {
		if(Game.soundPending) {
			SoundPlayer.playClip(9);
		}
		Game.leftActor.mover.playAnim(Game.moveTable[0][1], Game.moveTable[0][4]);
		Game.playerTwo.mover.playAnim(Game.moveTable[0][1], Game.moveTable[0][4]);
		Game.cameraMode = 0;
		Game.introPlayed = false;
		Game.countdown5Shown = false;
		Game.countdown10Shown = false;
		Game.countdownStarted = false;
		Game.phaseTimer = 0L;
		Game.bannerX = 540;
		Game.actors[76].setAnim(13);
		if(Game.currentRound == 0) {
			Game.pendingOutcome = -1;
			Game.roundReady = true;
			Game.roundLocked = false;
			Game.roundCount = 0;
			Game.matchElapsed = 0;
		}
	}

	/**
	 * Round index 3 or beyond gets animation 7 and earlier rounds animation 4, at (120, 62). Both
	 * fighters then switch to animation 23 and mode 99, the camera centres and slow motion stops.
	 */
	static void startTimeOver() {
		if(Game.roundIntroPending) {
			Game.actors[54].playAnim(Game.currentRound >= 3 ? 7 : 4, 0);
			Game.actors[54].setPosition(120, 62);
			// Cleared here so prepareResult does not replay the round animation once startTimeOver
			// has shown it.
			Game.roundIntroPending = false;
		}
		Game.leftActor.mover.setAnim(23);
		Game.playerTwo.mover.setAnim(23);
		GameLogic.setMode(Game.leftActor, 99);
		GameLogic.setMode(Game.playerTwo, 99);
		setCameraX((Game.leftActor.state[3] + Game.playerTwo.state[3] >> 1) - 120);
		BattleRenderer.stopSlowMotion();
		Game.cinematicActive = false;
	}

	/**
	 * Integer percentages pick the result poses: left 600 of 1000 is 60 and right 500 of 800 is
	 * 62, so the right side gets animation 47. A tie or a left lead gives the left side 47, and
	 * state 51 gets a 2000 ms countdown.
	 */
	static void prepareResult() {
		if(Game.roundIntroPending) {
			Game.actors[54].playAnim(Game.currentRound >= 3 ? 7 : 4, 0);
			Game.actors[54].setPosition(120, 62);
		}
		BattleRenderer.recordRoundResult(Game.currentRound);
		int leftHealth = Game.leftActor.state[14] * 100 / Game.leftActor.state[10];
		int rightHealth = Game.playerTwo.state[14] * 100 / Game.playerTwo.state[10];
		int leftAnim = 0;
		int rightAnim = 0;
		if(rightHealth > leftHealth) {
			leftAnim = BattleRenderer.randomLoseAnim();
			rightAnim = 47;
		} else {
			leftAnim = 47;
			rightAnim = BattleRenderer.randomLoseAnim();
		}
		Game.leftActor.mover.playAnim(leftAnim, 0);
		Game.playerTwo.mover.playAnim(rightAnim, 0);
		Game.phaseTimer = 2000L;
	}

	/**
	 * The stamp starts the 2000 ms wait in state 60. The camera choice matches the knockout entry:
	 * mode 1 when the left percentage is higher, mode 0 otherwise.
	 */
	static void setWinnerState() {
		Game.phaseTimer = System.currentTimeMillis();
		if(Game.leftActor.state[14] * 100 / Game.leftActor.state[10] > Game.playerTwo.state[14] * 100 / Game.playerTwo.state[10]) Game.cameraMode = 1; else Game.cameraMode = 0;
	}
}
