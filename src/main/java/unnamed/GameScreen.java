/*
 * Runs a three-reel slot machine with a hold feature, a card-picking bonus round and levels bought
 * with credits, drawn with MIDP Graphics. The host canvas calls paint once per frame: paint draws
 * the screen for the current state, then runs that state's transition. In play, that transition
 * calls updatePhase, which steps the spin, win count-up and bonus phases against wall-clock
 * deadlines held in phaseEndTime. Key presses arrive through processKey, and taps arrive through
 * handlePointer or the touch-button tables checked inside paint. Both only change state, phase,
 * bet, holds and bonus cards, which the next paint acts on. Bet, credits and level are kept across
 * runs through AppController's saved fields and saveSettings.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Pay-table cells, three per row and eight rows. Each entry plus 6 is a pay-line symbol frame,
     * and 64 marks an empty cell. Row r pays PAYOUT_MULTIPLIERS[r], so row 0 (one symbol 0) shows
     * x2, row 1 (two of them) x5 and row 2 (three) x10, matching the rules in updatePhase.
     */
    public static final byte[] PAYTABLE_FRAMES;
    public static final int BACKGROUND_COUNT;
    /**
     * Bonus multiplier by step: a safe pick at bonusStep s makes the win bet ×
     * BONUS_MULTIPLIERS[s], e.g. bet 10 at step 3 gives 60. Index 0 is never read because a bonus
     * always starts at step 1, and index 8 is the last step.
     */
    public static final byte[] BONUS_MULTIPLIERS;
    /**
     * One byte per level, read unsigned and scaled by 100 in resetGame to give levelPrice; levels
     * past the end reuse the last entry.
     */
    public static final byte[] LEVEL_PRICES;
    /**
     * Indexes 0 and 1 pay one and two symbol-0s on the pay line; index s + 2 pays three of symbol
     * s, so three 5s pay 100 × bet.
     */
    public static final int[] PAYOUT_MULTIPLIERS;
    public static final int SCREEN_HEIGHT;
    public static final int SCREEN_WIDTH = AppController.getScreenWidth();
    /**
     * Count-up lengths in milliseconds: a triple of symbol s uses index s + 3, one or two
     * symbol-0s use 1 and 2, and a bonus collect at step s uses s − 1.
     */
    public static final long[] COUNT_DURATIONS;
    // Touch buttons, six values each: x, y, width, height, key code, game action
    public static final int[] PLAY_BUTTONS;
    /**
     * Same six-value layout as PLAY_BUTTONS: a 3 × 3 grid sending KEY_NUM1 to KEY_NUM9 (codes
     * 49–57) to pick cards, then two wide buttons sending KEY_NUM0 (48), which collects during the
     * bonus.
     */
    public static final int[] BONUS_BUTTONS;
    public SpriteSheet arrowSprite;
    public SpriteSheet background;
    /**
     * Outlives resetGame and feeds both the play screen and drawPayTable; buyNextLevel sets it to
     * null so the next reset builds the new level's image.
     */
    public SpriteSheet cachedBackground;
    public boolean cornerTouched;
    public SpriteSheet cardLabelSprite;
    public SpriteSheet cardSprite;
    public SpriteSheet symbolSprite;
    /**
     * Step of a round within state 3: 0 idle, 1 start spin, 2–4 reels stopping one by one, 5 hold
     * offered, 6 pause before count-up, 7 count-up, 8 out of credits, 9 bonus picking, 10 bonus
     * lost, 11 bonus intro, 12 short pause after crediting.
     */
    public int phase;
    /**
     * Deadline in System.currentTimeMillis time for the timed phases; phases 0, 5 and 9 wait for
     * input instead.
     */
    public long phaseEndTime;
    public SpriteSheet levelImage;
    public boolean resumed;
    public int payTableOffset;
    public SpriteSheet holdSprite;
    /**
     * Per-reel hold flags, toggled by keys 1–3 only in phase 5. A held reel is drawn still and
     * keeps its symbols in resetReels. When reel 1 or reel 2 is held, it stops together with the
     * reel before it.
     */
    public boolean[] held;
    public Image promoImage;
    public String promoTarget;
    public int level = AppController.currentLevel;
    /**
     * Nine bonus cards in row-major order. A value equal to bonusStep means the card can still be
     * picked. A lower positive value marks a card already picked safely at that step, and 0 marks
     * the revealed losing card.
     */
    public byte[] bonusCards;
    /**
     * Current pick number in the bonus, starting at 1; it selects the multiplier on a safe pick
     * and the count-up length on collect.
     */
    public int bonusStep;
    /**
     * Zero-based index of the card that ends the bonus with nothing credited, drawn once per bonus
     * round.
     */
    public int bonusLoseIndex;
    public int bet;
    /**
     * Values shown by the counters during phase 7 while win moves into credits; credits itself
     * changes only when the count-up ends.
     */
    public int displayedWin;
    public int displayedCredits;
    /**
     * Credits needed to buy the next level, recomputed from LEVEL_PRICES on every resetGame.
     */
    public int levelPrice;
    public int credits;
    public int win;
    public SpriteSheet digitSprite;
    /**
     * Number of coming frames in which the counters and hold lamps are repainted; markDirty raises
     * it and each play frame lowers it by one.
     */
    public int panelRedraws;
    /**
     * Number of coming frames in which the reel windows are repainted, counted like panelRedraws.
     */
    public int reelRedraws;
    /**
     * Screen state: 0 title, 1 promo, 2 entering play, 3 playing, 4 pause with pay table, 5
     * level-up message, 6 level picture, 8 loading text, 7 reload after level-up, 9 game over, 10
     * full restart, 11 end of game. paint draws for it and then runs its transition.
     */
    public int state;
    /**
     * Flipped once per frame on the text screens to blink prompts; drawPayTable and
     * drawCenteredText read it.
     */
    public boolean blinkOn;
    /**
     * Frame delay and state captured on entering pause (state 4) and put back by restoreState or
     * exitPause.
     */
    public int savedFrameDelay;
    /**
     * Set when phase 5 is offered, so the spin that follows a hold cannot offer another hold.
     */
    public boolean holdOffered;
    public int savedState;
    /**
     * Size of the reel frame image in bufferImage; reelWidth is the symbol width plus two border
     * pixels on each side.
     */
    public int reelHeight;
    public int reelWidth;
    /**
     * Symbols indexed [reel][row] with values 0–5; row 1 is the pay line checked in updatePhase.
     */
    public byte[][] reels;
    /**
     * When true, paint redraws the whole background before the panel; paint clears it after
     * drawing and markDirty sets it.
     */
    public boolean fullRedraw = true;
    /**
     * Count-up length in milliseconds, chosen when the win is decided; it is also the divisor in
     * phase 7.
     */
    public long countDuration;
    /**
     * True from the end of phase 11 until the bonus finishes; while it is set, paint draws the
     * card grid in place of the reels.
     */
    public boolean bonusActive;
    public String leftLabel;
    public String gameOverText;
    public String titleText;
    public String spareText;
    public String loadingText;
    public String continuePrompt;
    public String rightLabel;
    public String subtitleText;
    public String levelUpText;
    /**
     * Time of the last tap in play, used by the 400 ms double-tap pause in handlePointer.
     */
    public long lastTapTime;
    /**
     * Set for all reels at spin start and cleared reel by reel; paint draws random symbols for a
     * spinning reel that is not held.
     */
    public boolean[] spinning;
    /**
     * Read by the caller through getPendingAction; exitPause sets 3 and requestAd may set 15.
     */
    public int pendingAction = 0;
    public SpriteSheet panelIconSprite;
    public static Graphics bufferGraphics;
    /**
     * Static, so the reel frame built in resetGame is shared by every instance and built only on
     * the first reset.
     */
    public static Image bufferImage;
    /**
     * Width of every counter strip, set on the first play frame to three reel widths plus 8 and
     * then kept.
     */
    public static int panelWidth;

    static {
        SCREEN_HEIGHT = AppController.getScreenHeight();
        BACKGROUND_COUNT = GameCanvas.backgroundCount;
        // PLAY_BUTTONS holds six buttons: KEY_NUM0 (48) at the top, a large one over the reels
        // sending game action FIRE (8), KEY_NUM1–3 (49–51) for the holds, and one at the bottom
        // sending UP (1) to raise the bet.
        PLAY_BUTTONS = new int[]{30, 17, 116, 17, 48, 0, 30, 38, 116, 88, 0, 8, 30, 130, 36, 19, 49, 0, 70, 130, 36, 19, 50, 0,
                110, 130, 36, 19, 51, 0, 30, 153, 116, 17, 0, 1};
        BONUS_BUTTONS = new int[]{30, 38, 36, 26, 49, 0, 70, 38, 36, 26, 50, 0, 110, 38, 36, 26, 51, 0, 30, 68, 36, 26,
                52, 0, 70, 68, 36, 26, 53, 0, 110, 68, 36, 26, 54, 0, 30, 98, 36, 26, 55, 0, 70, 98, 36, 26, 56, 0, 110,
                98, 36, 26, 57, 0, 30, 153, 116, 17, 48, 0, 30, 174, 116, 17, 48, 0};
        LEVEL_PRICES = AppController.readResource("/k30.hex");
        PAYOUT_MULTIPLIERS = new int[]{2, 5, 10, 15, 20, 25, 50, 100};
        COUNT_DURATIONS = new long[]{500L, 1000L, 1500L, 2000L, 3000L, 3500L, 4000L, 4500L, 5000L};
        PAYTABLE_FRAMES = new byte[]{64, 64, 0, 64, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6};
        BONUS_MULTIPLIERS = new byte[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
        panelWidth = 0;
        bufferImage = null;
        bufferGraphics = null;
    }

    /**
     * Starts at the title through resetGame(true), which loads the saved bet and credits. If the
     * promo reports something to show, the game switches to the promo screen; otherwise it goes
     * through requestAd.
     */
    public GameScreen() {
        cornerTouched = false;
        reelWidth = 0;
        reelHeight = 0;
        cachedBackground = null;
        background = null;
        symbolSprite = null;
        holdSprite = null;
        digitSprite = null;
        panelIconSprite = null;
        cardSprite = null;
        cardLabelSprite = null;
        arrowSprite = null;
        reels = new byte[3][3];
        held = new boolean[]{false, false, false};
        spinning = new boolean[]{false, false, false};
        payTableOffset = 0;
        bonusCards = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
        bonusActive = false;
        // Must follow the array setup above, since resetGame writes held and spinning and fills
        // reels.
        resetGame(true);
        if (AppController.promo.tick()) {
            state = 1;
        } else {
            requestAd();
        }
        resetPointer();
    }

    public static final void drawOutline(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Ends the game when credits reach 0. The saved bet and credits go back to 5 and 50 so the
     * next full reset starts playable, and state 9 shows the game-over text.
     */
    public final void endGame() {
        AppController.savedBet = 5;
        AppController.savedCredits = 50;
        AppController.saveSettings();
        state = 9;
    }

    /**
     * Leaves pause by putting back the state and frame delay saved on entry; markDirty makes the
     * next frames repaint the whole play screen over the pay table.
     */
    public final void restoreState() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        state = savedState;
        resetPointer();
        markDirty();
        resumed = true;
    }

    /**
     * Called once per frame in state 3 from paint. Each call compares now with phaseEndTime and
     * moves on from the current phase at most once. The exception is a held reel, which makes the
     * call recurse straight into the next reel stop.
     */
    public final void updatePhase() {
        long now = System.currentTimeMillis();
        switch (phase) {
            case 1:
                // Starting a spin: all reels spin for 3 seconds, unheld reels get their new
                // symbols now, and the bet leaves credits at once.
                phase = 2;
                phaseEndTime = System.currentTimeMillis() + 3000L;
                spinning[0] = true;
                spinning[1] = true;
                spinning[2] = true;
                resetReels();
                credits -= bet;
                break;
            case 2:
                if (now > phaseEndTime) {
                    phase = 3;
                    spinning[0] = false;
                    // A held second reel stops in this same call: the recursion finds phase 3 with
                    // the old deadline already passed.
                    if (held[1]) {
                        updatePhase();
                        break;
                    }
                    phaseEndTime = now + 1000L;
                }
                break;
            case 3:
                if (now > phaseEndTime) {
                    phase = 4;
                    spinning[1] = false;
                    // Likewise a held third reel is settled in the same call, so the result is
                    // evaluated without waiting.
                    if (held[2]) {
                        updatePhase();
                        break;
                    }
                    phaseEndTime = now + 1000L;
                }
                break;
            case 4:
                if (now > phaseEndTime) {
                    spinning[2] = false;
                    byte[] counts = {0, 0, 0, 0, 0, 0, 0, 0};
                    win = 0;
                    // count the symbols on the middle row
                    for (int reel = 0; reel < 3; reel++) {
                        byte symbol = reels[reel][1];
                        counts[symbol]++;
                        // Only a triple reaches a count of 3. For example, three 4s pay
                        // PAYOUT_MULTIPLIERS[6] = 50 × bet and count up over COUNT_DURATIONS[7] =
                        // 4500 ms.
                        if (counts[symbol] == 3) {
                            win = PAYOUT_MULTIPLIERS[symbol + 2] * bet;
                            countDuration = COUNT_DURATIONS[symbol + 3];
                        }
                    }
                    // Without a triple, symbol 0 still pays: one gives 2 × bet over 1000 ms, and
                    // two give 5 × bet over 1500 ms. With bet 10 and a pay line of 0, 3, 0, the
                    // win is 50.
                    if (win == 0) {
                        if (counts[0] == 1) {
                            win = PAYOUT_MULTIPLIERS[0] * bet;
                            countDuration = COUNT_DURATIONS[1];
                        }
                        if (counts[0] == 2) {
                            win = PAYOUT_MULTIPLIERS[1] * bet;
                            countDuration = COUNT_DURATIONS[2];
                        }
                    }
                    // A win waits 2 seconds in phase 6 before the count-up starts.
                    if (win > 0) {
                        phase = 6;
                        phaseEndTime = System.currentTimeMillis() + 2000L;
                    } else {
                        // After a loss the bet is cut to what is left, e.g. bet 20 with 15 credits
                        // becomes 15. Zero credits ends the game through state 11.
                        if (bet > credits) {
                            bet = credits;
                        }
                        if (credits == 0) {
                            phase = 8;
                            state = 11;
                            break;
                        }
                        // A hold is offered on a losing spin when random(3) returns 1. It is never
                        // offered twice in a row, because holdOffered stays set through the next
                        // spin.
                        if (!holdOffered && AppController.random(3) == 1) {
                            holdOffered = true;
                            phase = 5;
                            break;
                        }
                        holdOffered = false;
                        held[0] = false;
                        held[1] = false;
                        held[2] = false;
                        // Otherwise the same random test can start the bonus. win starts at the
                        // bet, so collecting at once gives back the stake, and all cards reset to
                        // step 1.
                        if (AppController.random(3) == 1) {
                            phase = 11;
                            phaseEndTime = System.currentTimeMillis() + 500L;
                            bonusStep = 1;
                            bonusLoseIndex = AppController.random(9);
                            win = bet;
                            for (int card = 0; card < bonusCards.length; card++) {
                                bonusCards[card] = 1;
                            }
                            break;
                        }
                        phase = 0;
                    }
                }
                break;
            case 6:
                if (now > phaseEndTime) {
                    phase = 7;
                    phaseEndTime = System.currentTimeMillis() + countDuration;
                    displayedWin = win;
                    // Snapshot of the counters before phase 7 starts moving them.
                    displayedCredits = credits;
                }
                break;
            case 7:
                {
                    if (now > phaseEndTime) {
                        // Only here is the win added to credits; phase 12 then waits 200 ms before
                        // play resumes.
                        credits += win;
                        phase = 12;
                        phaseEndTime = System.currentTimeMillis() + 200L;
                        break;
                    }
                    // The shown win shrinks linearly with the time left. With win 50 over 1500 ms
                    // and 600 ms left, it shows 600 × 50 / 1500 = 20 won and credits + 30. The
                    // product is taken in long before the int cast.
                    int remaining = (int) ((phaseEndTime - now) * win / countDuration);
                    displayedWin = remaining;
                    displayedCredits = credits + win - remaining;
                    break;
                }
            case 11:
                // After the 500 ms bonus intro, picking starts and paint draws the card grid.
                if (now > phaseEndTime) {
                    phase = 9;
                    bonusActive = true;
                    markDirty();
                }
                break;
            case 12:
                // Ends a paid round and clears the holds. bonusActive is cleared here too, because
                // a bonus collect also ends through phases 6, 7 and 12.
                if (now > phaseEndTime) {
                    phase = 0;
                    bonusActive = false;
                    markDirty();
                    held[0] = false;
                    held[1] = false;
                    held[2] = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves from the pause screen: puts back the frame delay, saves bet and credits, and leaves
     * the exit itself to the caller through pendingAction 3.
     */
    public final void exitPause() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        saveProgress();
        pendingAction = 3;
    }

    /**
     * Prepares the play screen for the current level. True starts at the title with the saved bet
     * and credits; false goes straight to play and keeps the current ones. Sprites, the reel frame
     * and the texts load only while their fields are still empty, so repeated resets reuse them.
     */
    public final void resetGame(boolean fullReset) {
        state = fullReset ? 0 : 3;
        phase = 0;
        blinkOn = true;
        fullRedraw = true;
        levelImage = null;
        background = null;
        // The old images are dropped and collected before the new ones load, so both sets are
        // never held together.
        System.gc();
        if (cachedBackground == null) {
            // Level backgrounds cycle through BACKGROUND_COUNT images. cachedBackground survives
            // resets and is only cleared by buyNextLevel, so a new background is built only when
            // the level changes.
            cachedBackground = new SpriteSheet(320, 1 + (level - 1) % BACKGROUND_COUNT);
        }
        background = cachedBackground;
        // arrowSprite is loaded last, so it serves as the sign that the whole set exists.
        if (arrowSprite == null) {
            symbolSprite = SpriteSheet.loadCached("/k20.hex", 0);
            holdSprite = SpriteSheet.loadCached("/k21.hex", 64);
            digitSprite = SpriteSheet.loadCached("/k22.hex", 64);
            panelIconSprite = SpriteSheet.loadCached("/k23.hex", 64);
            cardSprite = SpriteSheet.loadCached("/k24.hex", 64);
            cardLabelSprite = SpriteSheet.loadCached("/k25.hex", 0);
            arrowSprite = SpriteSheet.get("/k15.hex");
        }
        for (int reel = 0; reel < 3; reel++) {
            held[reel] = false;
            spinning[reel] = false;
        }
        holdOffered = false;
        fullRedraw = true;
        panelRedraws = 2;
        reelRedraws = 2;
        // The byte is read unsigned and scaled: a stored 5 costs 500, and a stored -56 reads as
        // 200 and costs 20000. Level 1 uses the first entry.
        levelPrice = (LEVEL_PRICES[Math.min(level - 1, LEVEL_PRICES.length - 1)] & 0xff) * 100;
        if (fullReset) {
            bet = AppController.savedBet;
            credits = AppController.savedCredits;
        }
        // The reel frame image is static and built once per run.
        if (bufferImage == null) {
            SpriteSheet reelFrame = SpriteSheet.loadCached("/k26.hex", 64);
            reelWidth = 4 + symbolSprite.getFrameWidth();
            reelHeight = reelFrame.getFrameHeight();
            bufferImage = Image.createImage(reelWidth, reelHeight);
            bufferGraphics = bufferImage.getGraphics();
            // Each stamp of the frame at x = column overwrites the earlier stamps from that column
            // rightward, so column c keeps the left edge of its own stamp. The two outer columns
            // on each side use frame 0, and the columns under the symbol use frame 1.
            for (int column = 0; column < reelWidth; column++) {
                reelFrame.draw(bufferGraphics, column >= 2 && column < symbolSprite.getFrameWidth() + 2 ? 1 : 0, column, 0);
            }
        }
        // The holds were cleared above, so every reel gets fresh symbols.
        resetReels();
        // Each text group is guarded by the field it assigns last.
        if (continuePrompt == null) {
            loadingText = AppController.getText(11);
            leftLabel = AppController.getText(6);
            rightLabel = AppController.getText(16);
            continuePrompt = AppController.getText(8);
        }
        if (titleText == null) {
            spareText = AppController.getText(7);
            levelUpText = AppController.getText(9);
            gameOverText = AppController.getText(10);
            subtitleText = AppController.getText(13);
            titleText = AppController.getText(12);
        }
        // Play runs at frame delay 5. A pending pointer release is dropped so it cannot press a
        // button on the new screen.
        GameCanvas.setFrameDelay(5);
        AppController.canvas.released = false;
        // A reset with no credits goes to the game-over path on the next frame.
        if (credits == 0) {
            phase = 8;
            state = 11;
        }
    }

    /**
     * Maps keys to actions for the current state and phase; touch buttons and taps also arrive
     * here with key codes or game actions. The fire and back soft keys are compared first against
     * the codes set in GameCanvas, so they win over any digit key with the same code.
     */
    public final void processKey(int keyCode, int gameAction) {
        if (isFireKey(keyCode)) {
            // The fire soft key toggles pause, except on the level-up screens (5, 6) and the promo
            // (1). On the promo it acts as FIRE and dismisses the screen.
            if (state != 5 && state != 6 && state != 1) {
                if (state == 4) {
                    restoreState();
                } else {
                    pause(true);
                }
            }
            if (state == 1) {
                processKey(0, Canvas.FIRE);
            }
            return;
        }
        if (isBackKey(keyCode)) {
            // The back soft key leaves the game from pause and pauses otherwise; on the promo it
            // opens the promo link.
            if (state != 5 && state != 6 && state != 1) {
                if (state == 4) {
                    exitPause();
                } else {
                    pause(false);
                }
            }
            if (state == 1) {
                AppController.promo.openUrl(promoTarget);
            }
            return;
        }
        // Handled here so that outside phase 9, key 5 reaches the default branch and acts by its
        // game action.
        if (keyCode == Canvas.KEY_NUM5 && phase == 9) {
            pickCard(5);
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                // '*' adds the level price before buyNextLevel deducts it, so credits end up
                // unchanged.
                if (Overlay.cheatsEnabled) {
                    credits += levelPrice;
                    buyNextLevel();
                }
                break;
            case Canvas.KEY_NUM0:
                // Key '0' buys the next level in play when the game is idle or in the hold phase
                // with enough credits. Otherwise it collects, which only takes effect during a
                // bonus pick.
                if (state != 3 || phase != 0 && phase != 5 || levelPrice > credits) {
                    pickCard(0);
                    break;
                }
                buyNextLevel();
                break;
            case Canvas.KEY_NUM1:
                // In the hold phase keys 1–3 toggle the reel holds. pickCard does nothing outside
                // phase 9, so each key serves both roles.
                if (phase == 5) {
                    held[0] = !held[0];
                }
                pickCard(1);
                break;
            case Canvas.KEY_NUM2:
                if (phase == 5) {
                    held[1] = !held[1];
                }
                pickCard(2);
                break;
            case Canvas.KEY_NUM3:
                if (phase == 5) {
                    held[2] = !held[2];
                }
                pickCard(3);
                break;
            case Canvas.KEY_NUM4:
                pickCard(4);
                break;
            case Canvas.KEY_NUM6:
                pickCard(6);
                break;
            case Canvas.KEY_NUM7:
                pickCard(7);
                break;
            case Canvas.KEY_NUM8:
                pickCard(8);
                break;
            case Canvas.KEY_NUM9:
                pickCard(9);
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        // The bet steps by 5 and wraps to 5 once it would pass credits or 50, e.g.
                        // bet 30 with 30 credits becomes 5.
                        if (state == 3 && phase == 0) {
                            bet += 5;
                            if (bet > credits || bet > 50) {
                                bet = 5;
                            }
                        }
                        // In pause, UP and DOWN flip the pay table between rows 0–3 and rows 4–7.
                        if (state == 4) {
                            payTableOffset = 0;
                        }
                        break;
                    case Canvas.DOWN:
                        if (state == 3 && phase == 0 && bet > 5) {
                            bet -= 5;
                        }
                        if (state == 4) {
                            payTableOffset = 4;
                        }
                        break;
                    case Canvas.FIRE:
                        switch (state) {
                            case 0:
                                // The title moves to state 2, which paint turns into play on the
                                // next frame.
                                state = 2;
                                break;
                            case 1:
                                // Leaving the promo returns to the title and releases its image,
                                // so the next visit fetches a new one.
                                state = 0;
                                promoImage = null;
                                resetPointer();
                                markDirty();
                                break;
                            case 3:
                                switch (phase) {
                                    case 0:
                                    // FIRE spins from idle or after holds are chosen.
                                    case 5:
                                        phase = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                levelImage = null;
                                System.gc();
                                AppController.releaseResources();
                                // buyNextLevel already raised level, so this picks the id that the
                                // finished level's background used. The old image is dropped and
                                // collected before the load, so this field never holds both.
                                levelImage = SpriteSheet.getById(1 + (level - 2) % BACKGROUND_COUNT, 64);
                                state = 6;
                                break;
                            case 6:
                                // From the level picture, state 8 paints the loading text once
                                // before the reload.
                                state = 8;
                                break;
                            case 9:
                                // Game over leads to a full restart in state 10.
                                state = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public final boolean isFireKey(int keyCode) {
        return keyCode == GameCanvas.keyFire;
    }

    public final boolean isBackKey(int keyCode) {
        return keyCode == GameCanvas.keyBack;
    }

    public final void processKeyRelease(int keyCode, int gameAction) {
    }

    /**
     * Draws one frame, then advances the state. The play screen holds the level counter, the reels
     * or bonus cards with hold lamps, and the bet or win and credits counters, and the redraw
     * counters skip unchanged parts. The switch at the end runs each state's transition or text
     * overlay.
     */
    public final void paint(Graphics graphics) {
        // A press inside the 20 × 20 top-left corner arms this, and the next press outside the
        // corner calls buyNextLevel directly.
        if (Overlay.cheatsEnabled && AppController.canvas.pointerDown) {
            if (AppController.canvas.pointerX < 20 && AppController.canvas.pointerY < 20) {
                cornerTouched = true;
            } else if (cornerTouched) {
                cornerTouched = false;
                buyNextLevel();
            }
        }
        // The loading text is drawn in this frame, and the slow resetGame runs in the next one
        // through state 7, so the text stays on screen during the load.
        if (state == 8) {
            levelImage.draw(graphics, 0, 0, 0);
            AppController.drawText(graphics, loadingText, 10000,
                    (SCREEN_HEIGHT - AppController.font.getHeight() >> 1) - (Overlay.lineHeight >> 1));
            state = 7;
        } else {
            // State 7 draws nothing; its frame goes to the reload below.
            if (state != 7) {
                if (state == 6) {
                    levelImage.draw(graphics, 0, 0, 0);
                } else {
                    if (state != 4) {
                        if (fullRedraw) {
                            background.draw(graphics, 0, 0, 0);
                        }
                        if (panelWidth == 0) {
                            panelWidth = reelWidth * 3 + 8;
                        }
                        int reelsHeight = 4 + symbolSprite.getFrameHeight() * 3;
                        // Java subtracts before shifting, so this is (SCREEN_WIDTH − panelWidth) /
                        // 2; e.g. 176 − 128 gives 24.
                        int left = SCREEN_WIDTH - panelWidth >> 1;
                        int x = left;
                        // Centres the whole panel vertically. The 63 covers the 21-pixel level
                        // row, the 4-pixel gap under the hold lamps, the 21-pixel step to the
                        // credits row and that counter's 17-pixel height.
                        int y = SCREEN_HEIGHT - reelsHeight - 4 - holdSprite.getFrameHeight() - 63 >> 1;
                        // Toggles every 256 ms, since bit 8 of the millisecond clock flips at that
                        // rate.
                        boolean blink = ((int) (System.currentTimeMillis() >> 8) & 1) == 0;
                        int holdBlink = 0;
                        // Outside the spin phases the panel is repainted every frame. While reels
                        // stop, the reels are repainted every frame, and the panel count is raised
                        // here to offset the decrement below.
                        if (phase != 1 && phase != 2 && phase != 3 && phase != 4) {
                            panelRedraws = 2;
                        } else {
                            reelRedraws = 2;
                            panelRedraws++;
                        }
                        if (state == 5) {
                            blink = true;
                        }
                        if (panelRedraws > 0) {
                            // The level price blinks only when a level can be bought: in the idle
                            // or hold phase with enough credits.
                            drawCounter(graphics, x, y, 0, levelPrice, phase != 0 && phase != 5 || levelPrice > credits || blink);
                        }
                        y += 21;
                        if (phase == 5 && blink) {
                            holdBlink = 1;
                        }
                        if (bonusActive) {
                            drawBonusCards(graphics, x, y, blink);
                        }
                        for (int reel = 0; reel < 3; reel++) {
                            if (reelRedraws > 0 && !bonusActive) {
                                graphics.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
                            }
                            if (panelRedraws > 0) {
                                // Lamp frame 1 shows only for a reel that is neither held nor
                                // blinking in the hold offer; otherwise frame 0 shows.
                                holdSprite.draw(graphics, holdBlink == 0 && !held[reel] ? 1 : 0, x, y + reelsHeight + 4);
                            }
                            x += 2;
                            if (reelRedraws > 0 && !bonusActive) {
                                if (spinning[reel] && !held[reel]) {
                                    // A spinning reel shows three random symbols, one from each
                                    // six-frame row band. They are shifted up or down by a random
                                    // part of a frame height and clipped to the reel window, and
                                    // the clip is then reset to the full screen.
                                    int symbolY = y + 2 + AppController.random(symbolSprite.getFrameHeight() >> 1) - (symbolSprite.getFrameHeight() >> 2);
                                    setClipArea(graphics, x, y + 2, symbolSprite.getFrameWidth(), symbolSprite.getFrameHeight() * 3);
                                    symbolSprite.draw(graphics, AppController.random(6), x, symbolY);
                                    symbolSprite.draw(graphics, AppController.random(6) + 6, x, symbolY + symbolSprite.getFrameHeight());
                                    symbolSprite.draw(graphics, AppController.random(6) + 12, x, symbolY + (symbolSprite.getFrameHeight() << 1));
                                    setClipArea(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                } else {
                                    symbolSprite.draw(graphics, reels[reel][0], x, y + 2);
                                    symbolSprite.draw(graphics, reels[reel][1] + 6, x, y + 2 + symbolSprite.getFrameHeight());
                                    symbolSprite.draw(graphics, reels[reel][2] + 12, x, y + 2 + (symbolSprite.getFrameHeight() << 1));
                                }
                            }
                            // With the 2 added above, each reel advances x by its symbol width
                            // plus 8.
                            x += symbolSprite.getFrameWidth() + 2 + 4;
                        }
                        int counterY = y + (reelsHeight + 4 + holdSprite.getFrameHeight() + 4);
                        if (panelRedraws > 0) {
                            // The middle counter shows the bet with icon 1, or the win with icon 3
                            // in phases 6, 7 and 9, counting down in phase 7. It blinks in phases
                            // 0 and 6, except on the title screen.
                            drawCounter(graphics, left, counterY, phase != 7 && phase != 6 && phase != 9 ? 1 : 3,
                                    phase == 7 ? displayedWin : phase != 6 && phase != 9 ? bet : win,
                                    phase != 0 && phase != 6 || blink || state == 0);
                            counterY += 21;
                            drawCounter(graphics, left, counterY, 2, phase == 7 ? displayedCredits : credits, true);
                        }
                        if (reelRedraws > 0) {
                            reelRedraws--;
                        }
                        if (panelRedraws > 0) {
                            panelRedraws--;
                        }
                        fullRedraw = false;
                        if (state == 3) {
                            int pointerX = AppController.canvas.pointerX;
                            int pointerY = AppController.canvas.pointerY;
                            // Touch buttons work only in play, and the table switches to the card
                            // grid in phase 9.
                            int[] buttons = phase == 9 ? BONUS_BUTTONS : PLAY_BUTTONS;
                            for (int button = 0; button < buttons.length; button += 6) {
                                int bx = buttons[button];
                                int by = buttons[button + 1];
                                int bw = buttons[button + 2];
                                int bh = buttons[button + 3];
                                // The test is strict, so a tap exactly on a button's edge misses
                                // it.
                                if (pointerX > bx && pointerY > by && pointerX < bx + bw && pointerY < by + bh) {
                                    if (AppController.canvas.pointerDown) {
                                        graphics.setColor(16777215);
                                        drawOutline(graphics, bx - 2, by - 2, bw + 3, bh + 3);
                                        drawOutline(graphics, bx - 1, by - 1, bw + 1, bh + 1);
                                    }
                                    // A release inside the button sends its key code and game
                                    // action to processKey.
                                    if (AppController.canvas.released) {
                                        processKey(buttons[button + 4], buttons[button + 5]);
                                    }
                                    // Clearing lastTapTime keeps a button tap from counting toward
                                    // the double-tap pause in handlePointer.
                                    lastTapTime = 0L;
                                }
                            }
                            markDirty();
                        }
                    } else {
                        drawPayTable(graphics);
                    }
                    // A release is consumed once per painted frame, so one lift fires one action.
                    AppController.canvas.released = false;
                }
            }
            switch (state) {
                case 0:
                    // Text screens run at frame delay 200, so blinkOn toggles at that pace.
                    GameCanvas.setFrameDelay(200);
                    drawCenteredText(graphics, titleText, subtitleText, false);
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 1:
                    {
                        GameCanvas.setFrameDelay(200);
                        if (promoImage == null) {
                            // The promo image and target are fetched once per visit; a target of
                            // "-" leaves the right label empty.
                            promoImage = AppController.promo.nextImage();
                            promoTarget = AppController.promo.currentValue();
                        }
                        graphics.drawImage(promoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        String promoLabel = promoTarget.equalsIgnoreCase("-") ? "" : AppController.promo.getToken();
                        if (blinkOn) {
                            AppController.drawLeftLabel(graphics, leftLabel, 1, SCREEN_HEIGHT - Overlay.lineHeight - 1);
                            AppController.drawRightLabel(graphics, promoLabel,
                                    SCREEN_WIDTH - AppController.drawText(null, promoLabel, 0, 0) - 1,
                                    SCREEN_HEIGHT - Overlay.lineHeight - 1);
                        }
                        blinkOn = !blinkOn;
                        break;
                    }
                case 2:
                    GameCanvas.setFrameDelay(5);
                    // pauseRequested is cleared so a request made before play does not pause at
                    // once.
                    AppController.pauseRequested = false;
                    state = 3;
                    markDirty();
                    break;
                case 3:
                    // updatePhase may set state 11, which the next frame handles.
                    updatePhase();
                    if (AppController.pauseRequested) {
                        AppController.pauseRequested = false;
                        if (state != 4) {
                            savedState = state;
                            savedFrameDelay = GameCanvas.getFrameDelay();
                        }
                        state = 4;
                    }
                    break;
                case 4:
                    GameCanvas.setFrameDelay(200);
                    if (AppController.pauseRequested) {
                        AppController.pauseRequested = false;
                    }
                    if (blinkOn) {
                        AppController.drawLeftLabel(graphics, leftLabel, 1, SCREEN_HEIGHT - Overlay.lineHeight - 1);
                        AppController.drawRightLabel(graphics, rightLabel,
                                SCREEN_WIDTH - AppController.drawText(null, rightLabel, 0, 0) - 1,
                                SCREEN_HEIGHT - Overlay.lineHeight - 1);
                    }
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 5:
                    GameCanvas.setFrameDelay(200);
                    drawCenteredText(graphics, levelUpText, null, false);
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 6:
                    drawCenteredText(graphics, "", null, true);
                    blinkOn = !blinkOn;
                    break;
                case 7:
                    // After a level-up the game continues in play with the same bet and credits.
                    resetGame(false);
                    if (AppController.promo.tick()) {
                        state = 1;
                    } else {
                        requestAd();
                    }
                    break;
                case 9:
                    GameCanvas.setFrameDelay(200);
                    drawCenteredText(graphics, gameOverText, null, false);
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 10:
                    resetGame(true);
                    if (AppController.promo.tick()) {
                        state = 1;
                    } else {
                        requestAd();
                    }
                    break;
                case 11:
                    // endGame switches to state 9, the game-over text.
                    endGame();
                    markDirty();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the pause screen: a white band over the background with four pay-table rows of three
     * symbol cells and an "X n" multiplier, plus an arrow. A released tap inside the band flips
     * the page through processKey.
     */
    public final void drawPayTable(Graphics graphics) {
        cachedBackground.draw(graphics, 0, 0, 0);
        int tableHeight = 4 * symbolSprite.getFrameHeight();
        // Centres three symbols, a 5-pixel gap and four digit widths of text.
        int left = SCREEN_WIDTH - 3 * symbolSprite.getFrameWidth() - 5 - 4 * AppController.font.charWidth('0') >> 1;
        int rowY = SCREEN_HEIGHT - tableHeight - AppController.font.getHeight() - 1 >> 1;
        int arrowX = SCREEN_WIDTH - arrowSprite.getFrameWidth() >> 1;
        // The band starts 10 pixels above the first row and is 20 pixels taller than the rows.
        int boxY = rowY - 10;
        int boxHeight = tableHeight + 20;
        graphics.setColor(16777215);
        fillRectangle(graphics, 0, boxY, SCREEN_WIDTH, boxHeight);
        graphics.setColor(0);
        fillRectangle(graphics, 0, boxY - 1, SCREEN_WIDTH, 1);
        fillRectangle(graphics, 0, boxY + boxHeight, SCREEN_WIDTH, 1);
        if (blinkOn) {
            // On the first page the arrow (frame 1) sits at the band's bottom; on the second page
            // (frame 0) it sits at the top.
            if (payTableOffset == 0) {
                arrowSprite.draw(graphics, 1, arrowX, boxY + boxHeight - arrowSprite.getFrameHeight() - 2);
            } else {
                arrowSprite.draw(graphics, 0, arrowX, boxY + 2);
            }
        }
        for (int row = 0; row < 4; row++) {
            int x = left;
            for (int column = 0; column < 3; column++) {
                // Row r of page p reads PAYTABLE_FRAMES[(r + p) × 3 + column], e.g. row 1 of page
                // 4 uses entries 15–17; the + 6 picks the pay-line band.
                int frame = PAYTABLE_FRAMES[column + (row + payTableOffset) * 3] + 6;
                // entries of 64 leave the cell empty
                if (frame < 64) {
                    symbolSprite.draw(graphics, frame, x, rowY);
                }
                x += symbolSprite.getFrameWidth();
            }
            AppController.drawText(graphics, "X " + PAYOUT_MULTIPLIERS[row + payTableOffset], x + 5,
                    rowY + (symbolSprite.getFrameHeight() - AppController.font.getHeight() >> 1));
            rowY += symbolSprite.getFrameHeight();
        }
        int pointerX = AppController.canvas.pointerX;
        int pointerY = AppController.canvas.pointerY;
        if (AppController.canvas.released && pointerX >= 0 && pointerY >= boxY && pointerX <= SCREEN_WIDTH && pointerY <= boxY + boxHeight) {
            processKey(0, payTableOffset == 0 ? Canvas.DOWN : Canvas.UP);
        }
    }

    /**
     * Draws the 3 × 3 card grid at the reel position. Each card shows label frame 0 followed by
     * label frame value + 1, centred as a pair. It also ends phase 10 once its 2-second deadline
     * passes, since updatePhase has no case for that phase.
     */
    public final void drawBonusCards(Graphics graphics, int x, int y, boolean blink) {
        int cardY = y;
        int card = 0;
        int labelWidth = cardLabelSprite.frameWidthAt(0) + 1;
        for (int row = 0; row < 3; row++) {
            int cardX = x;
            for (int column = 0; column < 3; column++) {
                byte value = bonusCards[card++];
                int frame;
                if (phase == 10) {
                    frame = 0;
                    if (phaseEndTime < System.currentTimeMillis()) {
                        phase = 0;
                        bonusActive = false;
                        markDirty();
                    }
                } else {
                    // In phase 9 the cards that can still be picked flash between frames 0 and 1
                    // with blink.
                    frame = blink ? 0 : phase == 9 ? 1 : 0;
                }
                // The revealed losing card uses frame 2, and cards outside the current step use
                // frame 1.
                if (value == 0) {
                    frame = 2;
                } else if (bonusStep != value) {
                    frame = 1;
                }
                cardSprite.draw(graphics, frame, cardX, cardY);
                int labelX = cardX + (cardSprite.getFrameWidth() - labelWidth - cardLabelSprite.frameWidthAt(value + 1) >> 1);
                int labelY = cardY + (cardSprite.getFrameHeight() - cardLabelSprite.getFrameHeight() >> 1);
                cardLabelSprite.draw(graphics, 0, labelX, labelY);
                cardLabelSprite.draw(graphics, value + 1, labelX + labelWidth, labelY);
                cardX += cardSprite.getFrameWidth() + 4;
            }
            cardY += cardSprite.getFrameHeight() + 4;
        }
    }

    /**
     * Draws a 17-pixel black strip of panelWidth, then an icon, then the value as seven digits
     * from the millions down, with blanks for leading zeros. When not visible, five blank digits
     * replace the icon and all seven digits are blank.
     */
    public final void drawCounter(Graphics graphics, int x, int y, int icon, int value, boolean visible) {
        graphics.setColor(0);
        fillRectangle(graphics, x, y, panelWidth, 17);
        x += 5;
        y += 2;
        // digit frame 10 is drawn as a blank
        if (!visible) {
            for (int blank = 0; blank < 5; blank++) {
                digitSprite.draw(graphics, 10, x, y);
                x += digitSprite.getFrameWidth();
            }
        } else {
            panelIconSprite.draw(graphics, icon, x, y);
            x += panelIconSprite.getFrameWidth();
        }
        int leadingZero = 1;
        // For value 250 the digits are 0, 0, 0, 0, 2, 5, 0: the first four show as blanks and 2,
        // 5, 0 are drawn. Divisor 1 always clears the flag, so a value of 0 shows a single 0.
        for (int divisor = 1000000; divisor > 0; divisor /= 10) {
            int digit = value / divisor;
            if (digit > 0 || divisor == 1) {
                leadingZero = 0;
            }
            digitSprite.draw(graphics, visible && (digit != 0 || leadingZero != 1) ? digit : 10, x, y);
            x += digitSprite.getFrameWidth();
            value -= digit * divisor;
        }
    }

    /**
     * Draws one or two lines around the screen middle and, on blink, the continue prompt below
     * them or at the bottom edge. With one line the spacing is half a line pitch, so text and
     * prompt sit evenly about the middle; with two lines, a full pitch separates each.
     */
    public final void drawCenteredText(Graphics graphics, String first, String second, boolean promptAtBottom) {
        int offset = (Overlay.lineHeight + Overlay.lineGap) / (second == null ? 2 : 1);
        int middle = SCREEN_HEIGHT - Overlay.lineHeight >> 1;
        AppController.drawText(graphics, first, 10000, middle - offset);
        if (second != null) {
            AppController.drawText(graphics, second, 10000, middle);
        }
        if (blinkOn) {
            int promptY = middle + offset;
            if (promptAtBottom) {
                promptY = SCREEN_HEIGHT - Overlay.lineHeight - 1;
            }
            AppController.drawText(graphics, continuePrompt, 10000, promptY);
        }
    }

    // Picks three different symbols for every reel that is not held
    public final void resetReels() {
        for (int reel = 0; reel < 3; reel++) {
            // A held reel is left as it is, which is how held symbols survive the next spin.
            if (!held[reel]) {
                reels[reel][0] = (byte) AppController.random(6);
                do {
                    reels[reel][1] = (byte) AppController.random(6);
                } while (reels[reel][0] == reels[reel][1]);
                do {
                    reels[reel][2] = (byte) AppController.random(6);
                } while (reels[reel][0] == reels[reel][2] || reels[reel][1] == reels[reel][2]);
            }
        }
    }

    /**
     * Requests a repaint: the background on the next frame, and one more frame each for the panel
     * and reels.
     */
    public final void markDirty() {
        fullRedraw = true;
        panelRedraws++;
        reelRedraws++;
    }

    /**
     * Saves bet and credits, capping the bet to credits first. With no credits left it saves the
     * starting 5 and 50 instead, so the next game is playable.
     */
    public final void saveProgress() {
        if (bet > credits) {
            bet = credits;
        }
        if (credits > 0) {
            AppController.savedBet = bet;
            AppController.savedCredits = credits;
        } else {
            AppController.savedBet = 5;
            AppController.savedCredits = 50;
        }
        AppController.saveSettings();
    }

    /**
     * Handles a bonus pick in phase 9 and does nothing in any other phase. Card 0 collects: the
     * current win counts up over COUNT_DURATIONS[bonusStep − 1] through phases 6, 7 and 12. Cards
     * 1–9 pick index card − 1, but only if that card is still at the current step.
     */
    public final void pickCard(int card) {
        if (phase == 9) {
            if (card == 0) {
                countDuration = COUNT_DURATIONS[bonusStep - 1];
                phase = 6;
                phaseEndTime = System.currentTimeMillis() + countDuration;
            } else {
                card--;
                if (bonusCards[card] == bonusStep) {
                    // The losing card ends the bonus in phase 10 without crediting win; it is
                    // marked 0 and shown for 2 seconds.
                    if (card == bonusLoseIndex) {
                        phase = 10;
                        phaseEndTime = System.currentTimeMillis() + 2000L;
                        bonusCards[card] = 0;
                    } else {
                        // A safe pick sets the win from the step, e.g. bet 10 at step 2 gives 40.
                        win = bet * BONUS_MULTIPLIERS[bonusStep];
                        if (bonusStep != BONUS_MULTIPLIERS.length - 1) {
                            // All cards that can still be picked move up to the next step; the
                            // picked card is then put back at this step, so it can no longer be
                            // picked.
                            for (int other = 0; other < bonusCards.length; other++) {
                                if (bonusCards[other] == bonusStep) {
                                    bonusCards[other] = (byte) (bonusStep + 1);
                                }
                            }
                        } else {
                            // At step 8 every safe card has now been picked, so the loser is
                            // revealed and the win collected at once. The collect still reads
                            // bonusStep 8, giving 4500 ms.
                            bonusCards[bonusLoseIndex] = 0;
                            pickCard(0);
                        }
                        bonusCards[card] = (byte) bonusStep;
                        bonusStep++;
                    }
                }
            }
        }
    }

    public static final void setClipArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Enters the pay-table pause (state 4) unless the level picture is showing. State and frame
     * delay are saved only on the first entry, so pausing twice still resumes to the real state.
     */
    public final void pause(boolean autoPause) {
        if (state == 6) {
            return;
        }
        if (state != 4) {
            savedState = state;
            savedFrameDelay = GameCanvas.getFrameDelay();
        }
        state = 4;
    }

    public final void resetPointer() {
        AppController.canvas.setFireArea(0, 0, 0, 0);
        AppController.canvas.setBackArea(0, 0, 0, 0);
    }

    /**
     * The caller reads pendingAction through getPendingAction. It is set to 15 only when the
     * canvas shows no banner ad and the level is above the smaller of the promo free limit and 2.
     */
    public final void requestAd() {
        if (!AppController.canvas.adVisible && AppController.currentLevel > Math.min(AppController.promo.freeLimit, 2)) {
            pendingAction = 15;
        } else {
            AppController.proceed();
        }
    }

    public final boolean handlePointerPress(int x, int y, boolean inKeyArea) {
        return false;
    }

    /**
     * On the level-up screens any tap acts as FIRE and is reported handled. On the promo, taps are
     * left to the caller. On other screens outside play, a tap outside the key area acts as FIRE.
     * In play, a second tap within 400 ms pauses, and the tap is reported unhandled.
     */
    public final boolean handlePointer(int x, int y, boolean inKeyArea) {
        if (state != 5 && state != 6) {
            if (state == 1) {
                return false;
            }
            if (state != 3 && !inKeyArea) {
                processKey(0, Canvas.FIRE);
                return true;
            }
            if (state == 3) {
                long now = System.currentTimeMillis();
                // a double tap pauses the game
                if (now - lastTapTime < 400L) {
                    pause(true);
                }
                lastTapTime = now;
            }
            return false;
        }
        processKey(0, Canvas.FIRE);
        return true;
    }

    public final int getPendingAction() {
        return pendingAction;
    }

    /**
     * Raises and saves the level, takes levelPrice from credits, caps the bet, and shows the
     * level-up message. Clearing cachedBackground makes the next resetGame build the new level's
     * background.
     */
    public final void buyNextLevel() {
        AppController.currentLevel++;
        level++;
        AppController.saveSettings();
        credits -= levelPrice;
        if (bet > credits) {
            bet = credits;
        }
        state = 5;
        cachedBackground = null;
    }
}
