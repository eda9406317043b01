/*
 * Drives a fighter with a table-driven opponent AI and forwards its per-frame update and painting.
 * updateAi is called with the fighter to control and first counts down a shared cooldown. When no
 * sequence is queued, it evaluates rules from Game.aiRules each time the frame timer passes 100;
 * otherwise it plays back the move sequence held in comboBuffer. Rule conditions in
 * Game.aiConditions test Game.playerTwo and Game.leftActor, and weighted actions in Game.aiActions
 * can queue moves, switch the rule tag, start a key hold, set flags or load a sequence. All AI
 * state is static, so every Boxer shares one buffer, flag set, tag and cooldown.
 */
import javax.microedition.lcdui.Graphics;

final class Boxer {
	/**
	 * Sequence playback state: slot 0 is the Game.aiSequences row, or -1 for none; slot 1 is the
	 * last step index; slot 2 is the time spent in the current step; slot 3 is the current step.
	 * Only these four slots are used here.
	 */
	static int[] comboBuffer = new int[10];
	Actor mover;
	/**
	 * Per-fighter values read by index; the constructor stores the caller's array itself, so
	 * changes made through either reference are seen by both.
	 */
	int[] state;
	private int phase;

	static int holdTime = 0;
	static int heldKey = -1;
	static int holdRemaining = -1;
	/**
	 * Flags written by action type 3 and tested by condition type 19; the indices come straight
	 * from the tables and must stay below 20.
	 */
	private static final short[] flags = new short[20];
	
	private static int frameTimer = 0;
	private static int activeTag = 0;
	/**
	 * Time left before the AI acts again; it is decremented on every updateAi call and refilled by
	 * computeCooldown when a sequence finishes.
	 */
	private static int cooldown;
	/**
	 * Percent scale on the cooldown, indexed by Game.difficultyLevel 0 to 2.
	 */
	private static final int[] cooldownScale = new int[]{110, 100, 90};

	static void updateAi(Boxer caller) {
		// The decrement runs first because of short-circuit evaluation, so the cooldown keeps
		// falling even while state[22] is 1, the move is 62 or 63, or the game state is 3.
		if ((cooldown = (int)(cooldown - Game.frameDelta)) <= 0
				&& caller.state[22] != 1
				&& caller.state[1] != 62 && caller.state[1] != 63
				&& Game.gameState != 3 && !Game.aiDisabled) {
			if (heldKey > 0) {
				holdTime = (int) (holdTime + Game.frameDelta);
			}

			if (holdRemaining > 0 && (holdRemaining = (int) (holdRemaining - Game.frameDelta)) < 0) {
				holdRemaining = 0;
			}

			if (comboBuffer[0] == -1) {
				frameTimer = (int) (frameTimer + Game.frameDelta);

				// Rules are tried only after more than 100 units of frame time, and then only when
				// a roll falls under Game.aiChance for the current difficulty.
				if (frameTimer > 100) {
					frameTimer = 0;
					if (Game.aiChance[Game.difficultyLevel] > Game.nextRandom() % 100) {
						for (int rule = 0; rule < Game.aiRules.length; rule++) {
							// Tag 0 lets a rule apply whatever tag action type 1 last chose.
							// Columns 1 and 2 hold the first condition and the condition count,
							// and columns 3 and 4 hold the first action and the action count.
							if (Game.aiRules[rule][0] == activeTag || Game.aiRules[rule][0] == 0) {
								boolean allMatched = true;

								// Conditions are ANDed: the first one that fails ends the loop,
								// and a rule with zero conditions always matches.
								for (int cond = Game.aiRules[rule][1]; cond < Game.aiRules[rule][2] + Game.aiRules[rule][1]; cond++) {
									int matched = 0;
									switch (Game.aiConditions[cond][0]) {
										case 0:
											if (Game.playerTwo.state[3] - Game.leftActor.state[3] >= Game.aiConditions[cond][1] && Game.playerTwo.state[3] - Game.leftActor.state[3] <= Game.aiConditions[cond][2]) {
												matched = 1;
											}
											break;
										case 1:
											// A non-negative value must equal leftActor's move id.
											// A negative value -(k+1) instead matches any move
											// whose type in moveTable column 0 is k, so -3 matches
											// type 2.
											if (Game.aiConditions[cond][1] >= 0) {
												if (Game.leftActor.state[1] == Game.aiConditions[cond][1]) {
													// For a type 2 move, the match holds only before the
													// frame given in moveTable column 10.
													if (Game.moveTable[Game.leftActor.state[1]][0] == 2) {
														matched = Game.leftActor.mover.animFrame < Game.moveTable[Game.leftActor.state[1]][10] ? 1 : 0;
													} else {
														matched = 1;
													}
												} else {
													matched = 0;
												}
											} else {
												matched = Game.moveTable[Game.leftActor.state[1]][0] == -1 * (Game.aiConditions[cond][1] + 1) ? 1 : 0;
											}

											// Column 2 narrows the match: 1 accepts moveTable
											// column 13 values 0 to 2, 2 accepts 3 to 5, and any
											// other positive value rejects.
											if (matched != 0 && Game.aiConditions[cond][2] > 0) {
												matched = Game.aiConditions[cond][2] == 1
														&& (Game.moveTable[Game.leftActor.state[1]][13] == 1 || Game.moveTable[Game.leftActor.state[1]][13] == 2 || Game.moveTable[Game.leftActor.state[1]][13] == 0)
														|| Game.aiConditions[cond][2] == 2
														&& (Game.moveTable[Game.leftActor.state[1]][13] == 4 || Game.moveTable[Game.leftActor.state[1]][13] == 5 || Game.moveTable[Game.leftActor.state[1]][13] == 3) ? 1 : 0;
											}
											break;
										case 2:
											if (Game.aiConditions[cond][1] >= 0) {
												matched = Game.playerTwo.state[1] == Game.aiConditions[cond][1] ? 1 : 0;
											} else {
												matched = Game.moveTable[Game.playerTwo.state[1]][0] == -1 * (Game.aiConditions[cond][1] + 1) ? 1 : 0;
											}
											break;
										case 3:
											if (Game.nextRandom() % 100 < Game.aiConditions[cond][1]) {
												matched = 1;
											}
											break;
										case 4:
											matched = isHealthInRange(cond, Game.playerTwo, false) ? 1 : 0;
											break;
										case 5:
											matched = isHealthInRange(cond, Game.leftActor, false) ? 1 : 0;
											break;
										case 6:
											matched = isEnergyInRange(cond, Game.playerTwo, false) ? 1 : 0;
											break;
										case 7:
											matched = isEnergyInRange(cond, Game.leftActor, false) ? 1 : 0;
											break;
										case 8:
											matched = isHealthInRange(cond, Game.playerTwo, true) ? 1 : 0;
											break;
										case 9:
											matched = isHealthInRange(cond, Game.leftActor, true) ? 1 : 0;
											break;
										case 10:
											matched = isEnergyInRange(cond, Game.playerTwo, true) ? 1 : 0;
											break;
										case 11:
											matched = isEnergyInRange(cond, Game.leftActor, true) ? 1 : 0;
											break;
										case 12:
											matched = Game.aiConditions[cond][1] <= Game.currentRound && Game.currentRound <= Game.aiConditions[cond][2] ? 1 : 0;
											break;
										case 13:
											// The bounds are scaled by 1000, so bounds of 5 and 10
											// accept a roundTimer from 5000 to 10000 inclusive.
											matched = Game.aiConditions[cond][1] * 1000 <= Game.roundTimer && Game.roundTimer <= Game.aiConditions[cond][2] * 1000 ? 1 : 0;
											break;
										case 14:
											// True when playerTwo's state[3] lies within the
											// threshold of either 65 or 574.
											matched = Game.playerTwo.state[3] - 65 < Game.aiConditions[cond][1] || 574 - Game.playerTwo.state[3] < Game.aiConditions[cond][1] ? 1 : 0;
											break;
										case 15:
											matched = Game.leftActor.state[3] - 65 < Game.aiConditions[cond][1] || 574 - Game.leftActor.state[3] < Game.aiConditions[cond][1] ? 1 : 0;
											break;
										case 16:
											matched = Game.playerTwo.state[18] > Game.leftActor.state[18] ? 1 : 0;
											break;
										case 17:
											matched = Game.playerTwo.state[18] < Game.leftActor.state[18] ? 1 : 0;
											break;
										case 18:
											matched = Game.playerTwo.state[7] == Game.aiConditions[cond][1] ? 1 : 0;
											break;
										case 19: {
											// Checks that the given flags are set (-1 skips a flag)
											int firstSet = Game.aiConditions[cond][1] == -1 || flags[Game.aiConditions[cond][1]] == 1 ? 1 : 0;
											int secondSet = Game.aiConditions[cond][2] == -1 || flags[Game.aiConditions[cond][2]] == 1 ? 1 : 0;
											int thirdSet = Game.aiConditions[cond][3] == -1 || flags[Game.aiConditions[cond][3]] == 1 ? 1 : 0;
											int fourthSet = Game.aiConditions[cond][4] == -1 || flags[Game.aiConditions[cond][4]] == 1 ? 1 : 0;
											matched = firstSet & secondSet & thirdSet & fourthSet;
											break;
										}
										case 20: {
											int distance = caller.state[4] - 65;
											// Both bounds are exclusive here, unlike case 0.
											matched = Game.aiConditions[cond][1] < distance && Game.aiConditions[cond][2] > distance ? 1 : 0;
											break;
										}
										case 21: {
											int distance = 574 - caller.state[4];
											matched = Game.aiConditions[cond][1] < distance && Game.aiConditions[cond][2] > distance ? 1 : 0;
											break;
										}
										case 22: {
											// Both ratios are integer percentages, so state[10]
											// must not be 0.
											int otherRatio = Game.leftActor.state[14] * 100 / Game.leftActor.state[10];
											int ownRatio = Game.playerTwo.state[14] * 100 / Game.playerTwo.state[10];
											matched = ownRatio > otherRatio ? 1 : 0;
											break;
										}
										case 23: {
											int otherRatio = Game.leftActor.state[14] * 100 / Game.leftActor.state[10];
											int ownRatio = Game.playerTwo.state[14] * 100 / Game.playerTwo.state[10];
											matched = ownRatio < otherRatio ? 1 : 0;
											break;
										}
										case 24:
											matched = Game.moveTable[Game.leftActor.state[1]][0] == 9 ? 1 : 0;
											break;
										case 25:
											matched = Game.leftActor.state[33] > 0 ? 1 : 0;
											break;
										case 26:
											matched = Game.difficultyLevel == 0 ? 1 : 0;
											break;
										case 27:
											matched = Game.difficultyLevel == 1 ? 1 : 0;
											break;
										case 28:
											matched = Game.difficultyLevel == 2 ? 1 : 0;
									}

									if (matched == 0) {
										allMatched = false;
										break;
									}
								}

								if (allMatched) {
									// picks an action by the accumulated weights
									int roll = Game.nextRandom() % 100;
									int lower = 0;
									int upper = 0;

									for (int action = Game.aiRules[rule][3]; action < Game.aiRules[rule][4] + Game.aiRules[rule][3]; action++) {
										upper += Game.aiActions[action][7];
										if (roll > lower && roll < upper) {
											switch (Game.aiActions[action][0]) {
												case 0:
													// Queues the target move only if a link in the
													// current move's range (moveTable columns 32 and 33)
													// leads to it and the current frame lies inside the
													// link's window, or the window end is 0. Several
													// matching links queue it more than once.
													for (int link = Game.moveTable[caller.state[1]][32]; link < Game.moveTable[caller.state[1]][32] + Game.moveTable[caller.state[1]][33]; link++) {
														if (Game.moveLinks[link][2] == Game.aiActions[action][3]
																&& (caller.mover.animFrame >= Game.moveLinks[link][3] && caller.mover.animFrame <= Game.moveLinks[link][4] || Game.moveLinks[link][4] == 0)) {
															GameLogic.queueMove(caller, Game.aiActions[action][3]);
														}
													}
													break;
												case 1:
													activeTag = Game.aiActions[action][3];
													break;
												case 2:
													// A new hold starts only when no key is held and the
													// previous hold time has run out.
													if (heldKey == -1 && holdRemaining <= 0) {
														holdRemaining = Game.aiActions[action][4];
														heldKey = Game.aiActions[action][3];
														holdTime = 0;
													}
													break;
												case 3:    // seta flag
													flags[Game.aiActions[action][3]] = (short) Game.aiActions[action][4];
													break;
												case 4:
													// Starts the sequence in column 3 at step 0, with
													// column 4 as its last step index; playback begins
													// on the next call.
													comboBuffer[1] = Game.aiActions[action][4];
													comboBuffer[0] = Game.aiActions[action][3];
													comboBuffer[2] = 0;
													comboBuffer[3] = 0;
											}
										}

										lower = upper;
										// Once the weights pass 100, no later action can be
										// reached, so the rule ends here.
										if (upper > 100) {
											return;
										}
									}

									// Only the first rule whose conditions all hold acts; the
									// remaining rules are not tried this time.
									return;
								}
							}
						}
					}
				}
			} else {
				// runs the active move sequence
				if (caller.state[1] != Game.aiSequences[comboBuffer[0]][0 + 2 * comboBuffer[3]] && comboBuffer[2] != 0
						&& Game.moveTable[caller.state[1]][0] != 0) {
					comboBuffer[0] = -1;
					return;
				}

				// A step ends when its time (the odd entries of the sequence row) is used up and
				// the animation has reached moveTable column 10.
				if (comboBuffer[2] >= Game.aiSequences[comboBuffer[0]][1 + 2 * comboBuffer[3]] && caller.mover.animFrame >= Game.moveTable[caller.state[1]][10]) {
					// A type 2 move continues only if state[31] is non-zero; otherwise the
					// sequence is dropped.
					if (Game.moveTable[caller.state[1]][0] == 2 && caller.state[31] == 0) {
						comboBuffer[0] = -1;
						return;
					}

					comboBuffer[3]++;
					// A step index past comboBuffer[1] completes the sequence. For example, with a
					// last index of 2, steps 0, 1 and 2 run and reaching step 3 ends it.
					if (comboBuffer[3] > comboBuffer[1]) {
						comboBuffer[0] = -1;
						cooldown = computeCooldown(caller);
						return;
					}
					comboBuffer[2] = 0;
				}

				short move;
				// A negative move id also ends the sequence, and a cooldown is set.
				if ((move = Game.aiSequences[comboBuffer[0]][0 + 2 * comboBuffer[3]]) < 0) {
					comboBuffer[0] = -1;
					cooldown = computeCooldown(caller);
					comboBuffer[0] = -1;
					return;
				}

				// switches to the sequence's move, or restarts it when the timer is zero
				if (Game.moveTable[caller.state[1]][0] == 0 || caller.state[1] == move) {
					if (comboBuffer[2] == 0) {
						GameLogic.queueMove(caller, move);
					}
				} else {
					// From any other move type, the move is queued again on every call until the
					// switch takes effect.
					GameLogic.queueMove(caller, move);
				}

				comboBuffer[2] = (int) (comboBuffer[2] + Game.frameDelta);
			}
			return;
		}
	}

	/**
	 * In mode 0, compares state[14], or state[12] when useSecondary is set, as a fraction of
	 * state[10] against the percent bounds in columns 2 and 3, each divided by 25600 (100 shifted
	 * left by 8). Any other mode compares state[14] directly against the bounds. Both ends are
	 * inclusive.
	 */
	private static boolean isHealthInRange(int condition, Boxer fighter, boolean useSecondary) {
		int index = useSecondary ? 12 : 14;
		if (Game.aiConditions[condition][1] == 0) {
			int ratio = Game.fixedDiv(fighter.state[index] << 8, fighter.state[10] << 8);
			int lower = Game.fixedDiv(Game.aiConditions[condition][2] << 8, 25600);
			int upper = Game.fixedDiv(Game.aiConditions[condition][3] << 8, 25600);
			return upper >= ratio && ratio >= lower;
		} else {
			return Game.aiConditions[condition][3] >= fighter.state[14] && fighter.state[14] >= Game.aiConditions[condition][2];
		}
	}

	/**
	 * Uses the same scheme as isHealthInRange, with state[15] taken over state[11], or state[15]
	 * compared directly in the other mode.
	 */
	private static boolean isEnergyInRange(int condition, Boxer fighter, boolean useSecondary) {
		if (Game.aiConditions[condition][1] == 0) {
			int ratio = Game.fixedDiv(fighter.state[15] << 8, fighter.state[11] << 8);
			int lower = Game.fixedDiv(Game.aiConditions[condition][2] << 8, 25600);
			int upper = Game.fixedDiv(Game.aiConditions[condition][3] << 8, 25600);
			return upper >= ratio && ratio >= lower;
		} else {
			return Game.aiConditions[condition][3] >= fighter.state[15] && fighter.state[15] >= Game.aiConditions[condition][2];
		}
	}

	/**
	 * The base is boxerTable column 37 for the caller's state[9], scaled by cooldownScale, plus a
	 * jitter of (30 - r % 60) percent. With a base of 1000 on difficulty 0, the scaled value is
	 * 1100, and an r % 60 of 0 adds 330 for a total of 1430.
	 */
	private static int computeCooldown(Boxer caller) {
		int damage = Game.boxerTable[caller.state[9]][37] * cooldownScale[Game.difficultyLevel] / 100;
		return damage + damage * (30 - Game.nextRandom() % 60) / 100;
	}

	public Boxer(Actor mover, int characterClass, int team, int[] stats) {
		this.mover = mover;
		phase = 0;
		this.state = stats;
	}

	final void update() {
		// Phase 0 hands the frame to GameLogic.updateActor, 1 and 2 do nothing, and others advance
		// the animation.
		switch (phase) {
			default:
				this.mover.advance();
				break;
			case 0:
				GameLogic.updateActor(this);
				return;
			case 1:
			case 2:
				break;
		}
	}

	final void paint(Graphics graphics) {
		// Painting is skipped until the mover has a sprite sheet.
		if (mover != null && this.mover.spriteSheet != null) {
			this.mover.paint(graphics);
		}
	}
}
