/*
 * Runs fifteen small timed games, numbered by stage, on a 240 by 320 screen, in one of three modes
 * held in state: a round of random unlocked games, a challenge streak, or a single game.
 * setupRound picks distinct games whose levelFlags entry is positive, and loadStage loads the
 * current game's assets and starting values into static fields that each game reads in its own
 * way. While active, handleInput latches keys, update moves timers and objects, evaluate sets won,
 * and render draws and moves some objects itself. When active falls, update waits 20 frames, then
 * finishRound frees assets, books the result and starts the next game or leaves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MiniGamePanel {
    /**
     * Host canvas: frameStart gives the clock for elapsed, pendingAction carries steering keys
     * from handleInput to update and render, and interpreter shows end-of-round captions.
     */
    GameCanvas game;
    /**
     * MenuItem entries whose index is a position among the unlocked games, not a stage number;
     * filled by setupRound and read in order by loadStage.
     */
    Vector picks;
    /**
     * Next entry of picks that loadStage reads in round mode; finishRound compares it with
     * pickTotal to decide whether the round goes on.
     */
    int pickIndex;
    /**
     * Unlock level per stage: 0 keeps a game out of random rounds, any positive value lets it in,
     * and a 20-win challenge streak raises 1 to 2, 2 to 3 and 3 to 4.
     */
    static int[] levelFlags;
    /**
     * Display names, indexed like levelFlags and stage.
     */
    static String[] levelNames;
    /**
     * Resource names handed to AnimatedSprite.load, indexed by stage; stage 4 loads plain images
     * instead, so loadStage does not read its empty entry.
     */
    String[] levelIds = {"breakfast", "lookforegg", "frog", "skip", "", "drivenail", "killinsect", "beans", "kickmouse",
            "rush", "shakehands", "sparrow", "firewood", "cat", "ball"};
    /**
     * Second argument to AnimatedSprite.load, with the same per-stage values as levelIds.
     */
    String[] levelCodes = {"breakfast", "lookforegg", "frog", "skip", "", "drivenail", "killinsect", "beans", "kickmouse",
            "rush", "shakehands", "sparrow", "firewood", "cat", "ball"};
    /**
     * Sprites kept between frames and created only when null in loadStage; finishRound clears them
     * so the next game loads its own sheets instead of reusing the last one's.
     */
    static AnimatedSprite girlSprite;
    static AnimatedSprite mainSprite;
    static AnimatedSprite secondSprite;
    static AnimatedSprite thirdSprite;
    /**
     * Stage 2 stores its leaf image here and stage 4 its selection marker sheet, cut as a 24-pixel
     * cell; finishRound clears it between games.
     */
    static Image lotusImage;
    /**
     * Stage 4 fruit sheet, cut into 46-pixel cells three to a row.
     */
    static Image fruitImage;
    /**
     * Label drawn before the countdown; unlike the other images it is not cleared by finishRound,
     * so it is loaded once.
     */
    static Image timeImage;
    /**
     * Per-object x positions for the current game; stages that use it allocate their own length in
     * loadStage.
     */
    static int[] xs;
    static int[] ys;
    /**
     * Per-object state codes whose meaning depends on stage, for example 0 down, 1 up, 2 hit in
     * stage 8, the three group sizes in stage 2, or the three slots being swapped in stage 1.
     */
    static int[] states;
    /**
     * Per-object horizontal steps in stages 6 and 11; in stage 1 it instead holds the four fixed
     * home x positions of the slots.
     */
    static int[] velX;
    /**
     * Per-object vertical steps: stage 11 movement, and the falling step of each hit target in
     * stage 7.
     */
    static int[] velY;
    /**
     * Stage 4: four distinct fruit cell numbers 0 to 17, shown as a 2 by 2 grid; count says which
     * one scrolls past.
     */
    static int[] pickOrder;
    // consecutive wins in challenge mode
    static int winStreak;
    // 0 = round of random mini games, 1 = challenge streak, 2 = single game
    static int state;
    /**
     * Number of stages with a positive levelFlags entry at setupRound time; bounds the random
     * pick.
     */
    static int activeCount;
    /**
     * Games to play this round, copied from GameCanvas.farmLevel.
     */
    static int pickTotal;
    /**
     * Latched fire press: set by handleInput and cleared by the stage's own update, evaluate or by
     * finishRound, so most stages ignore fire until the current action has played out.
     */
    static boolean pressed;
    /**
     * 0 for normal, 1 for hard; chosen from harvestRound in round mode and by win count in
     * challenge mode, and it picks speeds, ranges and limits in loadStage.
     */
    static int difficulty;
    /**
     * Stage-specific counter: the hidden slot in stage 1, the object total in stage 2, jumps or
     * throws, objects present, attempts left, or the cue state in stage 13.
     */
    static int count;
    /**
     * Stage-specific choice or divisor: chosen slot or number in stages 1, 2 and 4, jumps made in
     * stage 3, key direction 1 to 4 in stage 8, bar divisor in stage 12, cue length in stage 13.
     */
    static int cursor;
    /**
     * Swaps still to play in stage 1 before the player may choose.
     */
    static int swapsLeft;
    /**
     * Horizontal step per frame in most stages; render flips its sign where objects bounce.
     */
    static int speed;
    /**
     * Vertical step per frame; stages with falls add to it each frame to accelerate and negate it
     * to bounce.
     */
    static int moveStep;
    /**
     * Stage 11 fall step for caught objects, grown by 3 per caught object each frame.
     */
    static int accum;
    /**
     * Seconds allowed, shown as timeLimit minus elapsed; in stage 3 it is the count-down before
     * play starts.
     */
    static int timeLimit;
    static int posX;
    static int posY;
    /**
     * Hit window in pixels, compared as a half-width in most stages; stage 4 uses it as the full
     * width of the viewing slit.
     */
    static int range;
    /**
     * Vertical hit window in stages 9 and 14.
     */
    static int rangeY;
    /**
     * frameStart value when loadStage finished; elapsed is measured from it.
     */
    long startTime;
    long nowTime;
    /**
     * Whole seconds since startTime, recomputed at the top of each update.
     */
    int elapsed;
    /**
     * Frame counter for short delays: the 20-frame result pause, press pulses and end-of-game
     * waits; several stages share it, so evaluate zeroes it before a wait starts.
     */
    int frameTimer;
    /**
     * Frame counter each stage uses for its own cycle, such as the bar level in stage 12 or pop
     * timing in stage 8.
     */
    int tick;
    /**
     * Step of the current game's sequence, 0 at start; what each value means differs per stage.
     */
    int phase;
    /**
     * Result of the current game, read by render for the win or lose image and by finishRound.
     */
    boolean won;
    /**
     * Stage 1: true while a swap is moving, false when the next swap must be chosen.
     */
    boolean busy;
    /**
     * True while the current game accepts input and runs its logic; static so evaluate, update and
     * render can all end the game.
     */
    static boolean active;
    // index of the running mini game
    static int stage;
    /**
     * Fixed target or player position for the current stage; finishRound zeroes it.
     */
    int targetX;
    int targetY;
    /**
     * Calls each sprite frame is held, minus one: with 2 a frame lasts three drawSprite calls.
     * Stage 3 hard sets 1 and finishRound puts back 2.
     */
    int animSpeed;
    
    /**
     * Keeps the host canvas; no assets load until setupRound or loadStage.
     */
    public MiniGamePanel(GameCanvas canvas) {
        this.picks = new Vector();
        this.pickIndex = 0;
        this.animSpeed = 2;
        this.game = canvas;
    }
    
    /**
     * Starts a round in mode 0: counts unlocked games, draws pickTotal distinct positions among
     * them into picks, makes sure the result images and digits are loaded, and loads the first
     * pick.
     */
    void setupRound() {
        // farmLevel is the number of games in the round; with fewer than 1, nothing is set up.
        if (GameCanvas.farmLevel < 1) {
            return ;
        }
        // Hard games only in a harvest round.
        if (!GameCanvas.harvestRound) {
            difficulty = 0;
        } else {
            difficulty = 1;
        }
        // A fresh Vector per round, so earlier picks don't count as repeats.
        this.picks = new Vector();
        pickTotal = GameCanvas.farmLevel;
        if (pickTotal == 0) {
            return ;
        }
        // Count the games that may be picked; picks hold a position among these, and loadStage
        // turns it back into a stage.
        activeCount = 0;
        for (int i = 0 ; i < levelFlags.length ; i++) {
            if (levelFlags[i] > 0) {
                activeCount += 1;
            }
        }
        // With no game unlocked nothing is picked and no stage is loaded.
        if (activeCount <= 0) {
            return ;
        }
        // Draws until pickTotal distinct values exist, so it only ends when pickTotal is at most
        // activeCount; a repeat is reported on the console and dropped.
        while (this.picks.size() < pickTotal) {
            // Math.abs of the remainder stays in 0 to activeCount-1: with activeCount 5 a draw of
            // -12 gives -2, so 2.
            int index = Math.abs(GameCanvas.random.nextInt() % activeCount);
            for (int j = 0 ; j < this.picks.size() ; j++) {
                if (index == ((MenuItem)this.picks.elementAt(j)).index) {
                    System.out.println("重复" + index);
                    index = -1;
                }
            }
            if (index > -1) {
                MenuItem item = new MenuItem();
                item.index = index;
                this.picks.addElement(item);
            }
        }
        // Result images belong to BattleScene and are loaded once if absent; render needs them
        // whenever a game ends.
        if (BattleScene.lostImage == null) {
            BattleScene.lostImage = GameCanvas.loadImage("lost", 5, null);
        }
        if (BattleScene.winnerImage == null) {
            BattleScene.winnerImage = GameCanvas.loadImage("winner", 5, null);
        }
        if (GameCanvas.bigDigits == null) {
            GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
        }
        // Start at the first pick; loadStage advances pickIndex as it reads.
        this.pickIndex = 0;
        loadStage();
    }
    
    /**
     * Sets up the current game: in mode 0 it turns the next pick into a stage, in mode 1 it sets
     * difficulty from the streak, then it loads any missing sprites and images, sets the stage's
     * starting values and marks it active with a fresh clock.
     */
    void loadStage() {
        if (state == 0) {
            int index = ((MenuItem)this.picks.elementAt(this.pickIndex)).index;
            int j = -1;
            // map the picked index onto the n-th unlocked game
            for (int i = 0 ; i < levelFlags.length ; i++) {
                if (levelFlags[i] > 0) {
                    j += 1;
                }
                // j counts unlocked games seen so far, so the first match is the index-th unlocked
                // one. With flags {0,1,0,1,...} and index 1, j becomes 0 at stage 1 and 1 at stage
                // 3, so stage is 3.
                if (j == index) {
                    stage = i;
                    break;
                  } 
              }
            if (!GameCanvas.harvestRound) {
                difficulty = 0;
            } else {
                difficulty = 1;
            }
            // Counts the pick as used, so finishRound can tell when pickTotal games are done.
            this.pickIndex += 1;
        } else if (state == 1) {
            // Challenge mode keeps the stage already set and only chooses difficulty; mode 2
            // changes neither here.
            difficulty = 0;
            // Every fifth challenge game is hard, at winStreak 4, 9, 14 and 19.
            if ((winStreak + 1) % 5 == 0) {
                difficulty = 1;
            }
        }
        // Each game starts as not won; evaluate or a timeout decides.
        this.won = false;
        if (timeImage == null) {
            timeImage = GameCanvas.loadImage("time", 1, null);
        }
        // Each case loads only the assets that are null and sets the fields its update, evaluate
        // and render read; a field not set here keeps what finishRound left, mostly 0.
        switch(stage) {
            case 0:
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (thirdSprite == null) {
                thirdSprite = new AnimatedSprite(0);
                thirdSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 0: posX sweeps between 25 and 200 in render, the dropped object starts at y
            // 120 above targetX 110, and the catch is judged near targetY 220 with posX within
            // range of 110.
            moveStep = 0;
            posX = 100;
            posY = 120;
            this.targetX = 110;
            this.targetY = 220;
            timeLimit = 7;
            if (difficulty == 0) {
                speed = 5;
                range = 30;
            } else {
                speed = 8;
                range = 20;
            }
            break;
            case 1:
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            this.phase = 0;
            // Stage 1: four slot objects lower from y 140 to targetY 190 in steps of 3, then
            // swapsLeft swaps run at speed pixels a frame.
            moveStep = 3;
            xs = new int[] {20, 80, 140, 200};
            ys = new int[] {140, 140, 140, 140};
            // Home x of each slot; xs is reset to these at the start of each swap.
            velX = new int[] {20, 80, 140, 200};
            cursor = 0;
            posY = 140;
            this.targetY = 190;
            this.busy = false;
            // Slot hiding the item, 0 to 3.
            count = Math.abs(GameCanvas.random.nextInt() % 4);
            // Holds the slots of the current swap; filled in update.
            states = new int[3];
            if (difficulty == 0) {
                speed = 10;
                swapsLeft = 6;
            } else {
                speed = 20;
                swapsLeft = 8;
            }
            break;
            case 2:
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (lotusImage == null) {
                lotusImage = GameCanvas.loadImage("lotusleaf", 1, null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 2: six start positions, one per possible object; object i uses entry i.
            xs = new int[] {15, 30, 16, 15, 30, 16};
            ys = new int[] {250, 220, 190, 250, 220, 190};
            // Total of 4 to 6 objects, split into up to three groups that cross the screen one
            // after another.
            count = Math.abs(GameCanvas.random.nextInt() % 3) + 4;
            states = new int[3];
            states[0] = Math.abs(GameCanvas.random.nextInt() % 2) + 1;
            // The first group has 1 or 2; if the rest fits in 3 it becomes the second group and
            // the third is empty, otherwise the second takes 2 or 3 and the third the remainder.
            // Example: count 6, first 1, so 5 remain, second 2 or 3 and third 3 or 2.
            if (count - states[0] <= 3) {
                states[1] = count - states[0];
                states[2] = 0;
            } else {
                states[1] = Math.abs(GameCanvas.random.nextInt() % 2) + 2;
                states[2] = count - states[0] - states[1];
            }
            cursor = 0;
            // speed and moveStep are the per-frame right and upward steps of the moving group.
            if (difficulty == 0) {
                speed = 10;
                moveStep = 5;
            } else {
                speed = 20;
                moveStep = 10;
            }
            break;
            case 3:
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load("nixitiao", "nixitiao", null);
            }
            if (thirdSprite == null) {
                thirdSprite = new AnimatedSprite(0);
                thirdSprite.load("nanzhu", "nanzhu", null);
            }
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load("girl", "girl", null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 3: timeLimit is a 2-second count-down before play; posY 190 is the resting
            // height, 10 below targetY, and a jump rises until 3 above targetY and falls back.
            timeLimit = 2;
            this.targetY = 180;
            posY = 190;
            moveStep = 2;
            // count is the number of jumps needed to win: 5, or 10 on hard with animSpeed 1 so the
            // sprites animate faster.
            if (difficulty == 0) {
                count = 5;
            } else {
                count = 10;
                this.animSpeed = 1;
            }
            break;
            case 4:
            // Stage 4 uses only images; the marker sheet goes into lotusImage.
            if (lotusImage == null) {
                lotusImage = GameCanvas.loadImage("xo", 1, null);
            }
            if (fruitImage == null) {
                fruitImage = GameCanvas.loadImage("fruit", 1, null);
            }
            pickOrder = new int[4];
            Vector picked = new Vector();
            // four distinct fruits out of 18
            while (picked.size() < 4) {
                int j = Math.abs(GameCanvas.random.nextInt() % 18);
                for (int i3 = 0; i3 < picked.size(); ++i3) {
                    if (j == ((MenuItem)picked.elementAt(i3)).index) {
                        j = -1;
                    }
                }
                if (j > -1) {
                    MenuItem item = new MenuItem();
                    item.index = j;
                    picked.addElement(item);
                }
            }
            // Copy the picks into pickOrder; grid cell k of the answer screen shows pickOrder[k].
            for (int i1 = 0; i1 < picked.size(); ++i1) {
                pickOrder[i1] = ((MenuItem)picked.elementAt(i1)).index;
            }
            
            // The fruit that scrolls past the slit; the answer is right when cursor ends on this
            // grid cell.
            count = (Math.abs(GameCanvas.random.nextInt() % 4));
            // The fruit starts at x 10 and moves speed a frame; normal has a wider slit and a
            // slower fruit than hard.
            posX = 10;
            phase = 0;
            if (difficulty == 0) {
                timeLimit = 5;
                speed = 15;
                range = 100;
            } else {
                timeLimit = 10;
                speed = 25;
                range = 60;
            }
            break;
            case 5:
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 5: posX sweeps at y 100, the drop accelerates from moveStep 15, and a landing
            // within range of targetX 110 wins.
            moveStep = 15;
            posX = 100;
            posY = 100;
            this.targetX = 110;
            this.targetY = 260;
            if (difficulty == 0) {
                timeLimit = 10;
                speed = 8;
                range = 25;
            } else {
                timeLimit = 5;
                speed = 12;
                range = 20;
            }
            break;
            case 6:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 6: count objects move by velX until struck; a strike hits those within range
            // 30 of the player at targetX.
            timeLimit = 10;
            if (difficulty == 0) {
                count = 3;
                velX = new int[] {5, -6, 4};
                xs = new int[] {120, 50, 200};
                states = new int[] {0, 0, 0};
            } else {
                count = 6;
                velX = new int[] {-10, 12, 8, -8, 11, -9};
                xs = new int[] {130, 40, 200, 100, 70, 165};
                states = new int[] {0, 0, 0, 0, 0, 0};
            }
            // The strike starts at y 130 and moves moveStep down a frame.
            moveStep = 10;
            posY = 130;
            range = 30;
            this.targetX = 110;
            this.targetY = 250;
            break;
            case 7:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 7: five throws for three targets at fixed x; posX sweeps and a throw hits any
            // standing target within 25 of it.
            count = 5;
            states = new int[] {0, 0, 0};
            this.targetX = 110;
            this.targetY = 200;
            xs = new int[] {60, 110, 160};
            ys = new int[] {160, 150, 158};
            // Initial upward step of a hit target's fall arc; render adds 3 each frame.
            velY = new int[] {-20, -20, -20};
            posX = 100;
            range = 25;
            timeLimit = 10;
            if (difficulty == 0) {
                speed = 10;
            } else {
                speed = 15;
            }
            break;
            case 8:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 8: four places at top, bottom, left and right, matching cursor 1 to 4 set by
            // up, down, left and right; each state is 0 down, 1 up, 2 hit.
            count = 4;
            cursor = 0;
            states = new int[] {0, 0, 0, 0};
            xs = new int[] {110, 115, 40, 190};
            ys = new int[] {100, 250, 165, 165};
            this.targetX = 115;
            this.targetY = 150;
            if (difficulty == 0) {
                timeLimit = 20;
            } else {
                timeLimit = 20;
            }
            break;
            case 9:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 9: count objects to push out of the field; the player moves speed 8 across and
            // moveStep 10 up and down, and pushes what lies within range 60 by rangeY 70.
            if (difficulty == 0) {
                timeLimit = 15;
                count = 10;
            } else {
                timeLimit = 15;
                count = 20;
            }
            posX = 115;
            posY = 150;
            range = 60;
            rangeY = 70;
            speed = 8;
            moveStep = 10;
            xs = new int[count];
            ys = new int[count];
            states = new int[count];
            // Random start points with x 5 to 234 and y 5 to 214.
            for (int i1 = 0; i1 < count; ++i1) {
                int k = Math.abs(GameCanvas.random.nextInt() % 230) + 5;
                int j = Math.abs(GameCanvas.random.nextInt() % 210) + 5;
                xs[i1] = k;
                ys[i1] = j;
                states[i1] = 0;
            }
            break;
            case 10:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (secondSprite == null) {
                secondSprite = new AnimatedSprite(0);
                secondSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            posX = 60;
            this.targetX = 115;
            this.targetY = 230;
            range = 40;
            states = new int[] {0};
            if (difficulty == 0) {
                timeLimit = 10;
                speed = 10;
            } else {
                timeLimit = 5;
                speed = 15;
            }
            break;
            case 11:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 11: the player at targetX, targetY moves 10 per key frame; three objects
            // wander with steps of speed across and moveStep up and down.
            if (difficulty == 0) {
                speed = 2;
                moveStep = 2;
                timeLimit = 15;
            } else {
                speed = 4;
                moveStep = 4;
                timeLimit = 15;
            }
            this.targetX = 115;
            this.targetY = 177;
            range = 15;
            rangeY = 25;
            // accum is the fall step of caught objects.
            accum = 0;
            count = 3;
            states = new int[count];
            xs = new int[count];
            ys = new int[count];
            velX = new int[count];
            velY = new int[count];
            // Random facing 0 or 1 and positions x 5 to 234, y 5 to 214; velX and velY stay 0
            // until update picks directions.
            for (int i2 = 0 ; i2 < count ; i2++) {
                states[i2] = Math.abs(GameCanvas.random.nextInt() % 2);
                xs[i2] = Math.abs(GameCanvas.random.nextInt() % 230) + 5;
                ys[i2] = Math.abs(GameCanvas.random.nextInt() % 210) + 5;
            }
            break;
            case 12:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 12: two attempts; states[0] is the green limit of the power bar, and cursor
            // divides tick so the hard bar fills twice as fast.
            moveStep = 20;
            posX = 65;
            posY = 160;
            this.targetX = 70;
            this.targetY = 255;
            count = 2;
            states = new int[] {5, 3, 2};
            if (difficulty == 0) {
                timeLimit = 10;
                cursor = 2;
            } else {
                timeLimit = 5;
                cursor = 1;
            }
            break;
            case 13:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (mainSprite == null) {
                mainSprite = new AnimatedSprite(0);
                mainSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            // Stage 13: count 0 waits, 1 shows the cue, 2 and 3 show a caught or missed press;
            // cursor is how long the cue stays.
            count = 0;
            this.targetX = 115;
            this.targetY = 200;
            cursor = 5;
            if (difficulty == 0) {
                timeLimit = 10;
            } else {
                timeLimit = 5;
            }
            break;
            case 14:
            if (girlSprite == null) {
                girlSprite = new AnimatedSprite(0);
                girlSprite.load(this.levelIds[stage], this.levelCodes[stage], null);
            }
            if (GameCanvas.bigDigits == null) {
                GameCanvas.bigDigits = GameCanvas.loadImage("num1", 4, null);
            }
            count = 0;
            // Stage 14: the falling object starts at a random x of 20 to 210 and y 50.
            posX = Math.abs(GameCanvas.random.nextInt() % 191) + 20;
            posY = 50;
            xs = new int[1];
            ys = new int[1];
            moveStep = 10;
            // Target x is random within 25 to 205 on normal or 20 to 210 on hard; a landing wins
            // inside range across and rangeY above targetY.
            if (difficulty == 0) {
                range = 25;
                rangeY = 40;
                this.targetY = 310;
                moveStep = 5;
                this.targetX = (Math.abs(GameCanvas.random.nextInt() % 181) + 25);
            } else {
                range = 20;
                rangeY = 30;
                this.targetY = 320;
                moveStep = 8;
                this.targetX = (Math.abs(GameCanvas.random.nextInt() % 191) + 20);
            }
        }
        GameCanvas.screenState = 46;
        // the key that started the game counts only when pressed again
        GameCanvas.keysHeld = 0;
        active = true;
        // The clock starts only after loading, so asset loading does not eat into timeLimit.
        this.startTime = this.game.frameStart;
        if (BattleScene.lostImage == null) {
            BattleScene.lostImage = GameCanvas.loadImage("lost", 5, null);
        }
        if (BattleScene.winnerImage == null) {
            BattleScene.winnerImage = GameCanvas.loadImage("winner", 5, null);
        }
    }
    
    /**
     * Advances the current game one frame. While active is false it only counts the result pause
     * and then calls finishRound; otherwise the stage's case applies timeouts, moves objects, and
     * calls evaluate where a game is judged by position rather than by key.
     */
    void update() {
        this.nowTime = this.game.frameStart;
        // frameStart difference divided by 1000 and truncated, so timeLimit 7 runs out once the
        // difference reaches 8000.
        this.elapsed = (int) ((this.nowTime - this.startTime) / 1000L);
        if (!active) {
            // Result pause of 21 calls when frameTimer starts at 0, during which render shows the
            // win or lose image.
            if (this.frameTimer < 20) {
                this.frameTimer += 1;
            } else {
                finishRound();
                this.frameTimer = 0;
            }
        } else {
            switch (stage) {
                case 0:
                // Running out of time loses; a drop that lands in the same frame still calls
                // evaluate below and replaces won.
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // The dropped object falls in render; once it is within 10 of targetY the catch is
                // judged once, as evaluate ends the game.
                if ((pressed) && 
                  (posY >= this.targetY - 10)) {
                    evaluate();
                }
                break;
                case 1:
                // Phase 0: wait 10 frames, then lower posY and all slot objects together by
                // moveStep until targetY, then start swapping.
                if (this.phase == 0) {
                    if (this.tick < 10) {
                        this.tick += 1;
                    } else if (posY < this.targetY) {
                        posY += moveStep;
                        for (int i = 0; i < ys.length; ++i) {
                            ys[i] = posY;
                        }
                      } else {
                        posY = this.targetY;
                        this.phase = 1;
                        this.tick = 0;
                    }
                }
                if (this.phase == 1) {
                    int index;
                    if (!this.busy) {
                        // choose the next swap of cups
                        states[0] = Math.abs(GameCanvas.random.nextInt() % 3);
                        states[1] = Math.abs(GameCanvas.random.nextInt() % 3);
                        while (states[1] == states[0]) {
                            states[1] = Math.abs(GameCanvas.random.nextInt() % 3);
                          }
                        // Sort the two slots without a temporary: with 2 and 0, states[0] becomes
                        // 2, states[1] 2-0 = 2, states[0] 2-2 = 0, giving {0, 2}.
                        if (states[0] > states[1]) {
                            states[0] += states[1];
                            states[1] = (states[0] - states[1]);
                            states[0] = (states[0] - states[1]);
                        }
                        // Third slot is the one after states[1], or sometimes 3 when states[1] is
                        // 1, so it is 2 or 3. The three rotate: the object at states[0] goes to
                        // states[2]'s home, states[1]'s to states[0]'s and states[2]'s to
                        // states[1]'s.
                        states[2] = (states[1] + 1);
                        if ((states[2] == 2) && 
                          (Math.abs(GameCanvas.random.nextInt() % 2) == 0)) {
                            states[2] += 1;
                          }
                        // The hidden slot follows the rotation: with slots {0, 1, 2} and the item
                        // at 0 it moves to 2.
                        if (states[0] == count) {
                            count = states[2];
                        } else if (states[1] == count) {
                            count = states[0];
                        } else if (states[2] == count) {
                            count = states[1];
                          }
                        // Put each object back on its home x. The objects look alike in render, so
                        // after every swap index and slot agree again and only count needs to
                        // track the item.
                        for (index = 0; index < velX.length; ++index) {
                            xs[index] = velX[index];
                        }
                        this.busy = true;
                      } else if (states[0] != states[1]) {
                        // The right-moving object rises 5 a frame up to the midpoint and sinks
                        // after it, then snaps to its new home once it reaches or passes it; the
                        // two left movers arc the opposite way.
                        if (xs[states[0]] < velX[states[2]]) {
                            if (xs[states[0]] < (velX[states[2]] + velX[states[0]]) / 2) {
                                ys[states[0]] -= 5;
                              } else {
                                ys[states[0]] += 5;
                              }
                            xs[states[0]] += speed;
                          } else {
                            xs[states[0]] = velX[states[2]];
                          }
                        if (xs[states[1]] > velX[states[0]]) {
                            if (xs[states[1]] > (velX[states[1]] + velX[states[0]]) / 2) {
                                ys[states[1]] += 5;
                              } else {
                                ys[states[1]] -= 5;
                              }
                            xs[states[1]] -= speed;
                          } else {
                            xs[states[1]] = velX[states[0]];
                          }
                        if (xs[states[2]] > velX[states[1]]) {
                            if (xs[states[2]] > (velX[states[2]] + velX[states[1]]) / 2) {
                                ys[states[2]] += 5;
                              } else {
                                ys[states[2]] -= 5;
                              }
                            xs[states[2]] -= speed;
                          } else {
                            xs[states[2]] = velX[states[1]];
                          }
                        // All three settled: flatten them to targetY and count the swap; after the
                        // last one phase 2 lets handleInput move cursor.
                        if ((xs[states[0]] == velX[states[2]]) && 
                          (xs[states[1]] == velX[states[0]]) && 
                          (xs[states[2]] == velX[states[1]])) {
                            ys[states[0]] = this.targetY;
                            ys[states[1]] = this.targetY;
                            ys[states[2]] = this.targetY;
                            this.busy = false;
                            swapsLeft -= 1;
                            if (swapsLeft <= 0) {
                                this.phase = 2;
                              }
                          }
                      }
                  }
                // Phase 3, set by evaluate: raise the objects by moveStep until 50 above targetY
                // to show the item, then end the game.
                if (this.phase == 3)
                    if (posY > this.targetY - 50) {
                        posY -= moveStep;
                        for (int i = 0; i < ys.length; ++i) {
                            ys[i] = posY;
                        }
                      } else {
                        active = false;
                        this.tick = 0;
                    }
                break;
                case 2:
                // Phase 0 moves the first group for 8*(2-difficulty)+1 frames, 17 or 9, without
                // checking its position; later groups move until their first and last member pass
                // x 240.
                if (this.phase == 0) {
                    for (int i = 0; i < states[0]; ++i) {
                        xs[i] += speed;
                        ys[i] -= moveStep;
                    }
                    this.tick += 1;
                    if (this.tick > 8 * (2 - difficulty)) {
                        this.tick = 0;
                        this.phase = 1;
                    }
                  } else if (this.phase == 1) {
                    int i = states[0];
                    while (i < states[0] + states[1]) {
                        xs[i] += speed;
                        ys[i] -= moveStep;
                        ++i;
                    }
                    // An empty third group skips straight to phase 3, where handleInput takes the
                    // player's count.
                    if ((xs[states[0]] > 240) && 
                      (xs[(states[0] + states[1] - 1)] > 240)) {
                        this.phase = 2;
                        if (states[2] == 0) {
                            this.phase = 3;
                          }
                      }
                  } else if (this.phase == 2) {
                    int i = states[0] + states[1];
                    while (i < count) {
                        xs[i] += speed;
                        ys[i] -= moveStep;
                        ++i;
                    }
                    if ((xs[(states[0] + states[1])] > 240) && 
                      (xs[(count - 1)] > 240)) {
                        this.phase = 3;
                      }
                  }
                break;
                case 3:
                // Nothing moves until the 2-second count-down is over; then phase 1 shows the jump
                // count.
                if ((this.elapsed > timeLimit) && 
                  (active)) {
                    this.phase = 1;
                    // A jump: posY climbs by moveStep until below targetY-3, the step is negated
                    // so it falls, and once past targetY+10 it is clamped at 190 and pressed
                    // clears. With moveStep 2: 190, 188, ..., 176, then 178, ..., 192, clamped to
                    // 190.
                    if (pressed) {
                        posY -= moveStep;
                        if (posY < this.targetY - 3) {
                            moveStep *= -1;
                          }
                        if (posY > this.targetY + 10) {
                            moveStep *= -1;
                            posY = (this.targetY + 10);
                            pressed = false;
                          }
                      }
                    // On mainSprite's frame 11 evaluate checks whether the player is at the rest
                    // height.
                    if (mainSprite.frameIndex == 11) {
                        evaluate();
                      }
                    // Enough jumps counted and the last one landed: win.
                    if ((cursor >= count) && (!pressed)) {
                        this.won = true;
                        active = false;
                      }
                  }
                break;
                case 4:
                // Precedence makes this (240+range)>>1, the slit's right edge: 170 on normal, 150
                // on hard; once posX passes it, phase 1 shows the grid.
                if (posX > 240 + range >> 1) {
                    this.phase = 1;
                  } else {
                    posX += speed;
                  }
                break;
                case 5:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // Once the dropped object is within 100 of targetY it is judged once and parked at
                // targetY-100 for the phase 1 pause.
                if ((pressed) && 
                  (posY > this.targetY - 100)) {
                    evaluate();
                    this.phase = 1;
                    posY = (this.targetY - 100);
                  }
                // 15-frame pause so render shows the landing before the game ends.
                if (this.phase == 1) {
                    if (this.frameTimer < 15) {
                        this.frameTimer += 1;
                      } else {
                        this.frameTimer = 0;
                        active = false;
                      }
                  }
                break;
                case 6:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // The player moves 10 a frame between 30 and 210 while pendingAction holds a
                // direction.
                if (this.game.pendingAction == 2) {
                    if (this.targetX < 210) {
                        this.targetX += 10;
                      }
                  } else if (this.game.pendingAction == 1) {
                    if (this.targetX > 30) {
                        this.targetX -= 10;
                      }
                  }
                // The strike speeds up by 3 per frame; at y 240 it hits and goes back up at that
                // speed to y 70.
                if (pressed) {
                    posY += moveStep;
                    if (moveStep > 0) {
                        moveStep += 3;
                      }
                    if (posY >= this.targetY - 10) {
                        evaluate();
                        moveStep *= -1;
                      } else if (posY <= 70) {
                        posY = 70;
                        pressed = false;
                        moveStep = 1;
                      }
                  }
                break;
                case 7:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                break;
                case 8:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // After a strike, wait 10 frames with cursor set before accepting another; render
                // shows the strike meanwhile.
                if (cursor != 0) {
                    if (this.frameTimer < 10) {
                        this.frameTimer += 1;
                      } else {
                        cursor = 0;
                        this.frameTimer = 0;
                      }
                  } else if (this.tick < 59) {
                    this.tick += 1;
                    if (difficulty == 0) {
                        if (this.tick % 20 < 9) {
                            if (this.tick % 20 == 1) {
                                this.phase = (Math.abs(GameCanvas.random.nextInt() % 4));
                              }
                            while (states[this.phase] == 2) {
                                this.phase = (Math.abs(GameCanvas.random.nextInt() % 4));
                              }
                          }
                        if (this.tick % 20 == 11) {
                            if (states[this.phase] != 2) {
                                states[this.phase] = 1;
                              }
                          } else if (this.tick % 20 == 1) {
                            for (int i = 0; i < count; ++i) {
                                if (states[i] != 2) {
                                    states[i] = 0;
                                  }
                            }
                          }
                      } else {
                        if (this.tick % 10 < 5) {
                            if (this.tick % 10 == 1) {
                                this.phase = (Math.abs(GameCanvas.random.nextInt() % 4));
                              }
                            while (states[this.phase] == 2) {
                                this.phase = (Math.abs(GameCanvas.random.nextInt() % 4));
                              }
                          }
                        if (this.tick % 10 == 6) {
                            if (states[this.phase] != 2) {
                                states[this.phase] = 1;
                              }
                          } else if (this.tick % 10 == 1) {
                            for (int i = 0; i < count; ++i) {
                                if (states[i] != 2) {
                                    states[i] = 0;
                                  }
                            }
                          }
                      }
                  } else {
                    this.tick = 0;
                  }
                break;
                case 9:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // Keys move the player within x 20 to 210 and y 80 to 260; evaluate then runs
                // every frame to push objects.
                if (this.game.pendingAction == 1) {
                    if (posY > 80) {
                        posY -= moveStep;
                      }
                  } else if (this.game.pendingAction == 2) {
                    if (posY < 260) {
                        posY += moveStep;
                      }
                  } else if (this.game.pendingAction == 3) {
                    if (posX > 20) {
                        posX -= speed;
                      }
                  } else if (this.game.pendingAction == 4) {
                    if (posX < 210) {
                        posX += speed;
                      }
                  }
                evaluate();
                break;
                case 10:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    // states[0] 2 makes render show the failed pose after a timeout.
                    states[0] = 2;
                    active = false;
                }
                break;
                case 11:
                // Timeout does not end the game at once; phase 1 runs the 10-frame wait below with
                // won false.
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    this.phase = 1;
                }
                if (this.game.pendingAction == 1) {
                    if (this.targetY > 90) {
                        this.targetY -= 10;
                      }
                  } else if (this.game.pendingAction == 2) {
                    if (this.targetY < 260) {
                        this.targetY += 10;
                      }
                  } else if (this.game.pendingAction == 3) {
                    if (this.targetX > 15) {
                        this.targetX -= 10;
                      }
                  } else if (this.game.pendingAction == 4) {
                    if (this.targetX < 215) {
                        this.targetX += 10;
                      }
                  }
                this.tick += 1;
                if (this.tick > 60) {
                    this.tick = 0;
                }
                // A press shows the action pose for 4 frames through frameTimer, which phase 1
                // then reuses for its wait.
                if (pressed) {
                    if (this.frameTimer < 3) {
                        this.frameTimer += 1;
                      } else {
                        pressed = false;
                        this.frameTimer = 0;
                      }
                  }
                if (this.phase == 1) {
                    if (this.frameTimer < 10) {
                        this.frameTimer += 1;
                      } else {
                        active = false;
                        this.frameTimer = 0;
                      }
                  }
                // pick new random directions twice a second
                if (this.tick % 30 == 0) {
                    for (int i = 0; i < count; ++i) {
                        // nextInt % 4 is -3 to 3: positive means moving right by speed with facing
                        // state 1, otherwise left with state 0, and likewise up or down by
                        // moveStep; caught objects keep state 2.
                        velX[i] = (GameCanvas.random.nextInt() % 4);
                        velY[i] = (GameCanvas.random.nextInt() % 4);
                        if (velX[i] > 0) {
                            velX[i] = speed;
                            if (states[i] != 2) {
                                states[i] = 1;
                              }
                          } else {
                            velX[i] = (0 - speed);
                            if (states[i] != 2) {
                                states[i] = 0;
                              }
                          }
                        if (velY[i] > 0) {
                            velY[i] = moveStep;
                          } else {
                            velY[i] = (0 - moveStep);
                          }
                      }
                  }
                // Free objects move and bounce off x 10 and 215 and y 70 and 260, turning their
                // facing state; caught ones fall, all sharing accum, which grows by 3 for each of
                // them per frame.
                for (int i = 0; i < count; ++i) {
                    if (states[i] != 2) {
                        xs[i] += velX[i];
                        ys[i] += velY[i];
                        if (xs[i] < 10) {
                            xs[i] = 10;
                            velX[i] = Math.abs(velX[i]);
                            if (states[i] != 2) {
                                states[i] = 1;
                              }
                          }
                        if (xs[i] > 215) {
                            xs[i] = 215;
                            velX[i] = (0 - Math.abs(velX[i]));
                            if (states[i] != 2) {
                                states[i] = 0;
                              }
                          }
                        if (ys[i] < 70) {
                            ys[i] = 70;
                            velY[i] = Math.abs(velY[i]);
                          }
                        if (ys[i] > 260) {
                            ys[i] = 260;
                            velY[i] = (0 - Math.abs(velY[i]));
                          }
                      } else {
                        ys[i] += accum;
                        accum += 3;
                      }
                  }
                break;
                case 12:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // Bar level is tick / cursor % 11, 0 to 10: with cursor 2, tick 21 gives 10 and
                // tick 22 gives 0. At level 0 the green limit is rerolled to 5 to 7.
                if (this.tick / cursor % 11 == 0) {
                    states[0] = Math.abs(GameCanvas.random.nextInt() % 3) + 5;
                  }
                // The bar freezes while pressed, so the level at the press stays on screen.
                if (!pressed) {
                    this.tick += 1;
                  }
                if (this.tick > 22) {
                    this.tick = 0;
                  }
                // The pressed sprite falls from 160 by a step growing by 10 and stops at
                // targetY-70 = 185; on a miss it waits there 15 frames, then resets for the next
                // attempt. Example: 160, 180, then 210 clamped to 185.
                if (pressed) {
                    posY += moveStep;
                    moveStep += 10;
                    if (posY > this.targetY - 70) {
                        if (this.won) {
                            posY = (this.targetY - 70);
                          } else if (this.frameTimer < 15) {
                            this.frameTimer += 1;
                            posY = (this.targetY - 70);
                          } else {
                            this.frameTimer = 0;
                            this.tick = 0;
                            posY = 160;
                            moveStep = 20;
                            pressed = false;
                          }
                      }
                  }
                // Won or out of attempts: 15-frame pause, then end.
                if (this.phase == 1) {
                    if (this.frameTimer < 15){
                        this.frameTimer += 1;
                      } else {
                        this.frameTimer = 0;
                        active = false;
                      }
                  }
                break;
                case 13:
                if (this.elapsed > timeLimit) {
                    this.won = false;
                    active = false;
                }
                // tick runs 1 to 21 then wraps to 0; at each wrap an idle cue turns on and a new
                // length is drawn.
                this.tick += 1;
                if (this.tick > 20) {
                    this.tick = 0;
                    if (count == 0) {
                        count = 1;
                      }
                    
                    // Random 0 to 5 plus 8 on normal or 3 on hard, so the cue lasts 8 to 13 or 3
                    // to 8 frames.
                    cursor = (Math.abs(GameCanvas.random.nextInt() % 6) + 5 * (1 - difficulty) + 3);
                  }
                // The cue turns off when tick reaches its length, so a press only wins while count
                // is 1.
                if ((this.tick == cursor) && (count == 1)) {
                    count = 0;
                  }
                if (this.phase == 1) {
                    if (this.frameTimer < 15){
                        this.frameTimer += 1;
                      } else {
                        this.frameTimer = 0;
                        active = false;
                      }
                  }
                break;
                case 14:
                // Phase 0: the object falls moveStep a frame, left and right shift it by 5 within
                // 20 to 210, the trailing piece sits 20 to the far side of the turn and 30 above,
                // and evaluate checks the landing each frame.
                if (this.phase == 0) {
                    posY += moveStep;
                    if (this.game.pendingAction == 1) {
                        posX -= 5;
                        if (posX < 20) {
                            posX = 20;
                          }
                        xs[0] = (posX + 20);
                      } else if (this.game.pendingAction == 2) {
                        posX += 5;
                        if (posX > 210) {
                            posX = 210;
                          }
                        xs[0] = (posX - 20);
                      } else {
                        xs[0] = posX;
                      }
                    ys[0] = (posY - 30);
                    evaluate();
                  } else if (this.phase == 1) {
                    // Phase 1: keep falling with a growing step for 16 frames, sliding a winning
                    // object towards targetX by 3 until within 5, then end.
                    this.tick += 1;
                    if (this.won) {
                        if (posX > this.targetX + 5) {
                            posX -= 3;
                          } else if (posX < this.targetX - 5) {
                            posX += 3;
                          }
                      }
                    posY += moveStep;
                    moveStep += 1;
                    if (this.tick > 15) {
                        active = false;
                        this.tick = 0;
                      }
                  }
                break;
              }
          }
    }
    
    /**
     * Turns keys into game actions: fire mostly latches pressed or calls evaluate, while
     * directions set cursor or the host's pendingAction, which update and render read.
     */
    void handleInput() {
        // Right soft key in challenge mode leaves at once; finishRound books the current won
        // value.
        if ((GameCanvas.isRightSoftHeld()) && (state == 1)) {
            finishRound();
          }
        // Keys are ignored during the result pause.
        if (!active) {
            return ;
        }
        switch (stage) {
            case 0:
            case 5:
            // Fire starts the drop; update and render do the rest.
            if (GameCanvas.isFireHeld()) {
                pressed = true;
            }
            break;
            case 1:
            // Choice only after the last swap; left and right wrap cursor over 0 to 3.
            if (this.phase == 2) {
                if (GameCanvas.isFireHeld()) {
                    pressed = true;
                    evaluate();
                } else if (GameCanvas.isLeftHeld()) {
                    cursor -= 1;
                    if (cursor < 0) {
                        cursor = 3;
                      }
                  } else if (GameCanvas.isRightHeld()) {
                    cursor += 1;
                    if (cursor > 3) {
                        cursor = 0;
                      }
                  }
              }
            break;
            case 2:
            // In the answer phase up raises the guess with no upper bound and down lowers it to no
            // less than 0.
            if (this.phase == 3) {
                if (GameCanvas.isFireHeld()) {
                    pressed = true;
                    evaluate();
                } else if (GameCanvas.isUpHeld()) {
                    cursor += 1;
                  } else if (GameCanvas.isDownHeld()) {
                    cursor -= 1;
                    if (cursor < 0) {
                        cursor = 0;
                      }
                  }
              }
            break;
            case 3:
            // A jump is taken only after the count-down and once the previous one has landed; each
            // counts in cursor.
            if ((this.phase == 1) && 
              (GameCanvas.isFireHeld()) && 
              (!pressed)) {
                pressed = true;
                cursor += 1;
              }
            break;
            case 4:
            // Grid is 0 1 over 2 3: up and down swap rows by adding or taking 2, left and right
            // step through 0 to 3 and wrap.
            if (this.phase == 1) {
                if (GameCanvas.isFireHeld()) {
                    pressed = true;
                    evaluate();
                } else if (GameCanvas.isUpHeld()) {
                    if (cursor > 1) {
                        cursor -= 2;
                      } else {
                        cursor += 2;
                      }
                  } else if (GameCanvas.isDownHeld()) {
                    if (cursor > 1) {
                        cursor -= 2;
                      } else {
                        cursor += 2;
                      }
                  } else if (GameCanvas.isRightHeld()) {
                    cursor += 1;
                    if (cursor > 3) {
                        cursor = 0;
                      }
                  } else if (GameCanvas.isLeftHeld()) {
                    cursor -= 1;
                    if (cursor < 0) {
                        cursor = 3;
                      }
                  }
              }
            break;
            case 6:
            // Fire starts a strike; otherwise right and left set pendingAction 2 and 1 for update.
            if (GameCanvas.isFireHeld()) {
                if (!pressed) {
                    pressed = true;
                  }
              } else if (GameCanvas.isRightHeld()) {
                this.game.pendingAction = 2;
              } else if (GameCanvas.isLeftHeld()) {
                this.game.pendingAction = 1;
              }
            break;
            case 7:
            // Each throw uses one of count and is judged at once.
            if ((GameCanvas.isFireHeld()) && 
              (!pressed)) {
                pressed = true;
                count -= 1;
                evaluate();
              }
            break;
            case 8:
            // A strike is taken only when cursor is 0, outside the cooldown in update; up, down,
            // left and right give 1 to 4.
            if (GameCanvas.isUpHeld()) {
                if (cursor == 0) {
                    cursor = 1;
                    evaluate();
                  }
              } else if (GameCanvas.isDownHeld()) {
                if (cursor == 0) {
                    cursor = 2;
                    evaluate();
                  }
              } else if (GameCanvas.isLeftHeld()) {
                if (cursor == 0) {
                    cursor = 3;
                    evaluate();
                  }
              } else if ((GameCanvas.isRightHeld()) && 
              (cursor == 0)) {
                cursor = 4;
                evaluate();
              }
            break;
            case 9:
            // pendingAction 1 to 4 stand for up, down, left and right in update and render.
            if (GameCanvas.isUpHeld()) {
                this.game.pendingAction = 1;
              } else if (GameCanvas.isDownHeld()) {
                this.game.pendingAction = 2;
              } else if (GameCanvas.isLeftHeld()) {
                this.game.pendingAction = 3;
              } else if (GameCanvas.isRightHeld()) {
                this.game.pendingAction = 4;
              }
            break;
            case 10:
            case 12:
            case 13:
            // Stages 10 and 13 do not clear pressed before the game ends, so they take a single
            // press; stage 12 clears it after each attempt.
            if ((GameCanvas.isFireHeld()) && 
              (!pressed)) {
                pressed = true;
                evaluate();
              }
            break;
            case 11:
            // Direction keys take priority; fire only counts when none is held.
            if (GameCanvas.isUpHeld()) {
                this.game.pendingAction = 1;
              } else if (GameCanvas.isDownHeld()) {
                this.game.pendingAction = 2;
              } else if (GameCanvas.isLeftHeld()) {
                this.game.pendingAction = 3;
              } else if (GameCanvas.isRightHeld()) {
                this.game.pendingAction = 4;
              } else if ((GameCanvas.isFireHeld()) && 
              (!pressed)) {
                pressed = true;
                evaluate();
              }
            break;
            case 14:
            // pendingAction 1 and 2 steer the falling object left and right.
            if (GameCanvas.isLeftHeld()) {
                this.game.pendingAction = 1;
              } else if (GameCanvas.isRightHeld()) {
                this.game.pendingAction = 2;
              }
            break;
          }
    }
    
    /**
     * Decides the current game's result from positions and choices and, depending on the stage,
     * ends it at once, moves to a closing phase, or leaves it running for another try.
     */
    void evaluate() {
        switch (stage) {
            case 0:
            // Win when posX is within range of targetX: range 30 and targetX 110 accept posX 81 to
            // 139.
            if ((this.targetX > posX - range) && 
              (this.targetX < posX + range)) {
                this.won = true;
              } else {
                this.won = false;
              }
            active = false;
            break;
            case 1:
            if (cursor == count) {
                this.won = true;
              } else {
                this.won = false;
              }
            // Phase 3 raises the objects to show the item before the game ends.
            this.phase = 3;
            break;
            case 2:
            case 4:
            // Stage 2 compares the chosen number with the total; stage 4 compares the grid cell
            // with the fruit that scrolled past.
            if (cursor == count) {
                this.won = true;
              } else {
                this.won = false;
              }
            active = false;
            break;
            case 3:
            // posY above targetY+9 means the player is at the rest height 190, so a press caught
            // on frame 11 mid-jump survives.
            if ((mainSprite.frameIndex == 11) && 
              (posY > this.targetY + 9)) {
                this.won = false;
                active = false;
              }
            break;
            case 5:
            // Only sets won; update's phase 1 wait ends the game. Range 25 around 110 accepts posX
            // 86 to 134.
            if ((posX < this.targetX + range) && 
              (posX > this.targetX - range)) {
                this.won = true;
              } else {
                this.won = false;
              }
            break;
            case 6:
            // Marks each object within range of the player as hit; the game is won once none is
            // left at 0, otherwise play goes on.
            boolean allDone = true;
            for (int i = 0; i < count; ++i) {
                if ((xs[i] < this.targetX + range) && 
                  (xs[i] > this.targetX - range)) {
                    states[i] = 1;
                  }
                if (states[i] == 0) {
                    allDone = false;
                  }
            }
            if (allDone) {
                this.won = true;
                active = false;
              } else {
                this.won = false;
              }
            break;
            case 7:
            // Hits each standing target within range of posX; all three hit wins, and when the
            // last throw (count 0) leaves any standing, or count went below 0, the game is lost.
            allDone = true;
            for (int i = 0; i < 3; ++i) {
                if ((posX < xs[i] + range) && 
                  (posX > xs[i] - range) && 
                  (states[i] == 0)) {
                    states[i] = 1;
                  }
                if (states[i] == 0) {
                    allDone = false;
                  }
            }
            if (count > 0) {
                if (allDone) {
                    this.won = true;
                    active = false;
                  } else {
                    this.won = false;
                  }
              } else if (count == 0) {
                if (allDone) {
                    this.won = true;
                    active = false;
                  } else {
                    this.won = false;
                    active = false;
                  }
              } else {
                this.won = false;
                active = false;
              }
            pressed = false;
            break;
            case 8:
            allDone = true;
            // cursor 1 to 4 maps to place 0 to 3; only a raised place becomes hit, so striking a
            // lowered one just costs the cooldown. Four hits win.
            if (states[(cursor - 1)] == 1) {
                states[(cursor - 1)] = 2;
              }
            for (int i = 0; i < count; ++i) {
                if (states[i] != 2) {
                    allDone = false;
                  }
            }
            if (allDone) {
                this.won = true;
                this.frameTimer = 0;
                active = false;
              } else {
                this.won = false;
              }
            break;
            case 9:
            allDone = true;
            // Objects outside x 0 to 240 or y 50 to 270 count as gone (5), those outside the
            // player's range box as idle (0), and the rest are pushed one step away, a vertical
            // push replacing a horizontal one in states. All gone wins.
            for (int i = 0; i < count; ++i) {
                if ((xs[i] > 240) || 
                  (xs[i] < 0) || 
                  (ys[i] > 270) || 
                  (ys[i] < 50)) {
                    states[i] = 5;
                  } else if ((Math.abs(xs[i] - posX) >= range) || 
                  (Math.abs(ys[i] - posY) >= rangeY)) {
                    states[i] = 0;
                  } else {
                    // Example: player at (115, 150), object at (100, 150): 100 lies between 55 and
                    // 115, so it gets state 3 and moves to 92, and neither vertical test holds at
                    // equal y.
                    if ((xs[i] > posX - range) && 
                      (xs[i] < posX)) {
                        states[i] = 3;
                        xs[i] -= speed;
                      }
                    if ((xs[i] < posX + range) && 
                      (xs[i] > posX)) {
                        states[i] = 4;
                        xs[i] += speed;
                      }
                    if ((ys[i] < posY + rangeY) && 
                      (ys[i] > posY)) {
                        states[i] = 2;
                        ys[i] += moveStep;
                      }
                    if ((ys[i] > posY - rangeY) && 
                      (ys[i] < posY)) {
                        states[i] = 1;
                        ys[i] -= moveStep;
                      }
                  }
                if (states[i] != 5) {
                    allDone = false;
                  }
            }
            if (allDone) {
                this.won = true;
                this.frameTimer = 0;
                active = false;
              } else {
                this.won = false;
              }
            break;
            case 10:
            // Win when posX is strictly between targetX and targetX+range, 116 to 154; states[0] 1
            // or 2 picks the pose render shows.
            if ((posX > this.targetX) && 
              (posX < this.targetX + range)) {
                states[0] = 1;
                this.won = true;
              } else {
                states[0] = 2;
                this.won = false;
              }
            this.frameTimer = 0;
            active = false;
            break;
            case 11:
            allDone = true;
            // Catches each object within 25 across and from 35 above to 15 below the player,
            // restarting the shared fall step; all caught starts the phase 1 win pause.
            for (int i = 0; i < count; ++i) {
                if ((Math.abs(xs[i] - this.targetX) < 25) && 
                  (ys[i] < this.targetY + 15) && 
                  (ys[i] > this.targetY - 35)) {
                    states[i] = 2;
                    accum = 0;
                  }
                if (states[i] != 2) {
                    allDone = false;
                  }
            }
            if (allDone) {
                this.phase = 1;
                this.won = true;
                this.frameTimer = 0;
              } else {
                this.won = false;
              }
            break;
            case 12:
            // Only a full bar, level 10, wins. Each press uses an attempt, and a win or the last
            // attempt starts the phase 1 pause.
            if (this.tick / cursor % 11 > 9) {
                this.won = true;
              } else {
                this.won = false;
              }
            count -= 1;
            this.frameTimer = 0;
            if ((this.won) || (count <= 0)) {
                this.phase = 1;
              }
            break;
            case 13:
            // A press during the cue wins, a press with no cue loses; count 2 and 3 pick the pose
            // render shows.
            if (count == 1) {
                count = 2;
                this.won = true;
              } else if (count == 0) {
                count = 3;
                this.won = false;
              }
            this.frameTimer = 0;
            this.phase = 1;
            break;
            case 14:
            // With normal values a landing needs posX within 25 of targetX and posY above 270;
            // falling past targetY without that loses.
            if ((posX > this.targetX - range) && 
              (posX < this.targetX + range) && 
              (posY > this.targetY - rangeY)){
                this.won = true;
                this.frameTimer = 0;
                this.phase = 1;
              } else {
                if (posY > this.targetY) {
                    this.won = false;
                    this.frameTimer = 0;
                    this.phase = 1;
                  }
              }
            break;
          }
    }
    
    /**
     * Draws the current game on a 240 by 320 screen and, for stages 0, 5, 6, 7 and 10, also
     * advances their sweeping or falling objects, so those move once per render call. After the
     * game ends it overlays the win or lose image.
     */
    void render(Graphics g) {
        // Except stage 14, which tiles the whole screen itself, the playfield is rows 50 to 270
        // with black bands above and below.
        if (stage != 14) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 50);
            g.fillRect(0, 270, 240, 50);
            GameCanvas.fillTiles(g, 0, 50, 240, 220);
            // Timer here for stages that have one; stages 6 and 9 draw it after their sprites so
            // it stays on top, and stages 1 to 4 show none or their own.
            if ((stage != 1) && 
              (stage != 2) && 
              (stage != 3) && 
              (stage != 4) && 
              (stage != 6) && 
              (stage != 9)) {
                ImageLoader.drawImage(g, timeImage, 70, 10, 0);
                GameCanvas.drawNumber(g, GameCanvas.bigDigits, timeLimit - this.elapsed, 70 + timeImage.getWidth(), 13, 6);
              }
          }
        switch (stage) {
            case 0:
            // Difficulty picks the animation of the sweeping sprite.
            if (difficulty == 0) {
                drawSprite(g, mainSprite, (byte)0, posX, this.targetY, true);
              } else {
                drawSprite(g, mainSprite, (byte)1, posX, this.targetY, true);
              }
            // Before fire the dropper waits at targetX; after it the object falls from there with
            // a step growing by 2 each call until evaluate ends the game, and a catch is drawn at
            // posX.
            if (!pressed) {
                drawSprite(g, secondSprite, (byte)2, this.targetX, 120, true);
              } else {
                drawSprite(g, secondSprite, (byte)4, this.targetX, 120, false);
                if ((!active) && 
                  (this.won)) {
                    drawSprite(g, thirdSprite, (byte)6, posX, this.targetY - 10, false);
                  } else {
                    drawSprite(g, thirdSprite, (byte)5, this.targetX, posY, true);
                    posY += moveStep;
                    moveStep += 2;
                  }
              }
            // posX bounces between 25 and 200: it is clamped and the direction flipped before the
            // step.
            if (active) {
                if (posX > 200) {
                    posX = 200;
                    speed *= -1;
                  }
                if (posX < 25) {
                    posX = 25;
                    speed *= -1;
                  }
                posX += speed;
              }
            break;
            case 1:
            // While the objects are up, the item is drawn at its slot's home x.
            if ((this.phase == 0) || (this.phase == 3)) {
                drawSprite(g, mainSprite, (byte)0, velX[count] + 2, this.targetY, true);
              }
            for (int i = 0; i < 4; ++i) {
                drawSprite(g, mainSprite, (byte)1, xs[i], ys[i], true);
              }
            if (this.phase == 2) {
                // Pointer over the chosen slot during the answer phase.
                drawSprite(g, secondSprite, (byte)2, velX[cursor], this.targetY - 40, true);
              }
            break;
            case 2:
            // (240 - width) >> 1 centres the image, and its bottom sits on the 50-pixel lower
            // band.
            ImageLoader.drawImage(g, lotusImage, (240 - lotusImage.getWidth() >> 1), 320 - lotusImage.getHeight() - 50, 0);
            if (this.phase == 0) {
                for (int i = 0; i < states[0]; ++i) {
                    drawSprite(g, mainSprite, (byte)0, xs[i], ys[i], true);
                  }
              } else if (this.phase == 1) {
                int i = states[0];
                while (i < states[0] + states[1]) {
                    drawSprite(g, mainSprite, (byte)0, xs[i], ys[i], true);
                    ++i;
                  }
              } else if (this.phase == 2) {
                int i = states[0] + states[1];
                while (i < states[0] + states[1] + states[2]) {
                    drawSprite(g, mainSprite, (byte)0, xs[i], ys[i], true);
                    ++i;
                  }
              } else {
                // Answer phase: prompt text at the top and the current guess below it.
                g.setClip(0, 0, 240, 320);
                ImageLoader.drawText(g, "按上下键选择青蛙数量", (240 - GameCanvas.smallFont.stringWidth("按上下键选择青蛙数量")) / 2, 5, 16776960, 0);
                GameCanvas.drawNumber(g, GameCanvas.bigDigits, cursor, 100, 30, 6);
              }
            break;
            case 3:
            drawSprite(g, girlSprite, (byte)3, 26, this.targetY - 5, true);
            drawSprite(g, thirdSprite, (byte)2, 210, this.targetY - 5, true);
            if (this.phase == 0) {
                GameCanvas.drawNumber(g, GameCanvas.bigDigits, timeLimit - this.elapsed, 120, 0, 6);
                mainSprite.draw(g, (byte)0, 120, this.targetY);
                drawSprite(g, secondSprite, (byte)0, 120, posY, true);
              } else {
                GameCanvas.drawNumber(g, GameCanvas.bigDigits, cursor, 120, 35, 6);
                // Before mainSprite reaches frame 6 secondSprite is drawn over it, from frame 6
                // under it, so the two appear to pass each other.
                if (mainSprite.frameIndex < 6) {
                    drawSprite(g, mainSprite, (byte)0, 120, this.targetY, true);
                    drawSprite(g, secondSprite, (byte)0, 120, posY, true);
                  } else {
                    drawSprite(g, secondSprite, (byte)0, 120, posY, true);
                    drawSprite(g, mainSprite, (byte)0, 120, this.targetY, true);
                  }
              }
            break;
            case 4:
            // Viewing slit: a white band range wide centred on screen, the fruit drawn at posX,
            // then black over both sides so only the part inside shows. With range 100 the band is
            // x 70 to 170.
            if (this.phase == 0) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 50, 240, 220);
                g.setColor(-1);
                g.fillRect((240 - range >> 1), 0, range, 320);
                // Cell n of the sheet is at column n%3, row n/3, 46 pixels each: n 7 gives source
                // (46, 92).
                ImageLoader.drawRegion(g, fruitImage, pickOrder[count] % 3 * 46, pickOrder[count] / 3 * 46, 46, 46, 0, posX, 150);
                g.setColor(0);
                g.fillRect(0, 0, (240 - range >> 1), 320);
                g.fillRect((240 + range >> 1), 0, (240 - range >> 1), 320);
              } else {
                ImageLoader.drawRegion(g, fruitImage, pickOrder[0] % 3 * 46, pickOrder[0] / 3 * 46, 46, 46, 0, 50, 100);
                ImageLoader.drawRegion(g, fruitImage, pickOrder[1] % 3 * 46, pickOrder[1] / 3 * 46, 46, 46, 0, 140, 100);
                ImageLoader.drawRegion(g, fruitImage, pickOrder[2] % 3 * 46, pickOrder[2] / 3 * 46, 46, 46, 0, 50, 190);
                ImageLoader.drawRegion(g, fruitImage, pickOrder[3] % 3 * 46, pickOrder[3] / 3 * 46, 46, 46, 0, 140, 190);
                // Marker for cursor at x 61 or 151 and y 111 or 201.
                ImageLoader.drawRegion(g, lotusImage, 24, 0, 24, 24, 0, 61 + cursor % 2 * 90, 111 + cursor / 2 * 90);
              }
            break;
            case 5:
            // Before fire posX bounces off 25 and 200 by flipping speed whenever it is outside.
            if (!pressed) {
                drawSprite(g, mainSprite, (byte)0, posX, posY, true);
                drawSprite(g, secondSprite, (byte)4, this.targetX, this.targetY, true);
                if ((posX > 200) || (posX < 25)) {
                    speed *= -1;
                  }
                posX += speed;
              } else if (!active) {
                if (this.won) {
                    if (this.frameTimer < 10) {
                        drawSprite(g, mainSprite, (byte)5, this.targetX, this.targetY, true);
                      } else {
                        drawSprite(g, mainSprite, (byte)2, this.targetX, this.targetY - 70, true);
                      }
                  } else {
                    drawSprite(g, secondSprite, (byte)3, this.targetX, this.targetY - 70, true);
                  }
              } else {
                // Falling: posY grows by a step that rises by 5 each call while posX keeps
                // sweeping.
                if (this.phase == 0) {
                    drawSprite(g, mainSprite, (byte)0, posX, posY, true);
                    posY += moveStep;
                    moveStep += 5;
                    if ((posX > 200) || (posX < 25)) {
                        speed *= -1;
                      }
                    posX += speed;
                  } else if (this.won) {
                    drawSprite(g, mainSprite, (byte)1, posX, this.targetY - 95, true);
                  } else {
                    drawSprite(g, mainSprite, (byte)1, posX, this.targetY - 40, true);
                  }
                drawSprite(g, secondSprite, (byte)4, this.targetX, this.targetY, true);
              }
            break;
            case 6:
            if (!pressed) {
                drawSprite(g, mainSprite, (byte)5, this.targetX, this.targetY, true);
              } else {
                drawSprite(g, mainSprite, (byte)6, this.targetX, this.targetY, true);
              }
            // Hit objects use girlSprite animation 4 and stop; the others face by their side of
            // the strike window and bounce off x 10 and 230.
            for (int i = 0; i < count; ++i) {
                if (states[i] == 1) {
                    drawSprite(g, girlSprite, (byte)4, xs[i], this.targetY, true);
                  } else if (xs[i] > this.targetX + range) {
                    drawSprite(g, mainSprite, (byte)2, xs[i], this.targetY, true);
                  } else if (xs[i] < this.targetX - range) {
                    drawSprite(g, mainSprite, (byte)3, xs[i], this.targetY, true);
                  } else {
                    drawSprite(g, mainSprite, (byte)1, xs[i], this.targetY, true);
                  }
                if ((xs[i] > 230) || (xs[i] < 10)) {
                    velX[i] *= -1;
                  }
                if (states[i] == 0) {
                    xs[i] += velX[i];
                  }
              }
            // The striking sprite at the player's x and posY, then the top band and timer redrawn
            // over anything that reached it.
            drawSprite(g, mainSprite, (byte)0, this.targetX, posY, true);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 50);
            ImageLoader.drawImage(g, timeImage, 70, 10, 0);
            GameCanvas.drawNumber(g, GameCanvas.bigDigits, timeLimit - this.elapsed, 70 + timeImage.getWidth(), 13, 6);
            break;
            case 7:
            drawSprite(g, girlSprite, (byte)5, posX, this.targetY, true);
            drawSprite(g, girlSprite, (byte)0, this.targetX, this.targetY, true);
            // A hit target is drawn falling from its spot: ys grows by velY, which starts at -20
            // and gains 3 a call, until below 340.
            for (int i = 0; i < 3; ++i) {
                if (states[i] == 1) {
                    drawSprite(g, girlSprite, (byte)(i + 1), this.targetX, this.targetY, true);
                    if (ys[i] < 340) {
                        drawSprite(g, girlSprite, (byte)6, xs[i], ys[i], true);
                        ys[i] += velY[i];
                        velY[i] += 3;
                      }
                  }
              }
            drawSprite(g, girlSprite, (byte)4, posX, this.targetY, true);
            // posX sweeps only while the game runs and no throw is being judged.
            if ((active) && 
              (!pressed)) {
                if ((posX > 200) || (posX < 25)) {
                    speed *= -1;
                  }
                posX += speed;
              }
            break;
            case 8:
            // Places are drawn by state: down, up or hit.
            for (int i = 0; i < count; ++i) {
                if (states[i] == 0) {
                    drawSprite(g, girlSprite, (byte)0, xs[i], ys[i], true);
                  } else if (states[i] == 1) {
                    drawSprite(g, mainSprite, (byte)1, xs[i], ys[i], true);
                  } else if (states[i] == 2) {
                    drawSprite(g, mainSprite, (byte)2, xs[i], ys[i], true);
                  }
              }
            // Idle player at targetX, or the strike over the chosen place during cooldown, offset
            // 5 right and 35 up.
            if (cursor == 0) {
                drawSprite(g, secondSprite, (byte)3, this.targetX, this.targetY, true);
              } else if (cursor < 5) {
                drawSprite(g, mainSprite, (byte)4, xs[(cursor - 1)] + 5, ys[(cursor - 1)] - 35, true);
              }
            break;
            case 9:
            // Objects show push direction 1 to 4 or idle; gone ones (5) are not drawn.
            for (int i = 0; i < count; ++i) {
                if (states[i] == 1) {
                    drawSprite(g, mainSprite, (byte)5, xs[i], ys[i], true);
                  } else if (states[i] == 2) {
                    drawSprite(g, mainSprite, (byte)3, xs[i], ys[i], true);
                  } else if (states[i] == 3) {
                    drawSprite(g, mainSprite, (byte)4, xs[i], ys[i], true);
                  } else if (states[i] == 4) {
                    drawSprite(g, mainSprite, (byte)6, xs[i], ys[i], true);
                  } else if (states[i] != 5) {
                    drawSprite(g, girlSprite, (byte)2, xs[i], ys[i], true);
                  }
              }
            // Moving pose while pendingAction is non-zero.
            if (this.game.pendingAction == 0) {
                drawSprite(g, mainSprite, (byte)0, posX, posY, true);
              } else {
                drawSprite(g, secondSprite, (byte)1, posX, posY, true);
              }
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 50);
            g.fillRect(0, 270, 240, 50);
            ImageLoader.drawImage(g, timeImage, 70, 10, 0);
            GameCanvas.drawNumber(g, GameCanvas.bigDigits, timeLimit - this.elapsed, 70 + timeImage.getWidth(), 13, 6);
            break;
            case 10:
            // states[0] picks the waiting, success or failure pose.
            if (states[0] == 0) {
                drawSprite(g, girlSprite, (byte)0, this.targetX, this.targetY, true);
              } else if (states[0] == 1) {
                drawSprite(g, mainSprite, (byte)1, this.targetX, this.targetY, true);
              } else {
                drawSprite(g, secondSprite, (byte)2, this.targetX, this.targetY, true);
              }
            drawSprite(g, girlSprite, (byte)5, this.targetX + 20, this.targetY, true);
            if (!this.won) {
                drawSprite(g, girlSprite, (byte)3, posX, this.targetY - 15, true);
              } else {
                drawSprite(g, girlSprite, (byte)3, posX, this.targetY - 7, true);
              }
            drawSprite(g, girlSprite, (byte)4, this.targetX + 20, this.targetY, true);
            // posX sweeps between 50 and 200 while the game runs.
            if (active) {
                if ((posX > 200) || (posX < 50)) {
                    speed *= -1;
                  }
                posX += speed;
              }
            break;
            case 11:
            for (int i = 0; i < count; ++i) {
                if (states[i] == 0) {
                    drawSprite(g, girlSprite, (byte)2, xs[i], ys[i], true);
                  } else if (states[i] == 1) {
                    drawSprite(g, girlSprite, (byte)3, xs[i], ys[i], true);
                  } else if (states[i] == 2) {
                    drawSprite(g, girlSprite, (byte)4, xs[i], ys[i], true);
                  }
              }
            if (!pressed) {
                drawSprite(g, mainSprite, (byte)0, this.targetX, this.targetY, true);
              } else {
                drawSprite(g, mainSprite, (byte)1, this.targetX, this.targetY, true);
              }
            break;
            case 12:
            g.setClip(0, 0, 240, 320);
            g.setColor(-1);
            // Bar frame at the right edge; each level adds two 8-pixel segments 10 pixels apart,
            // upwards from y 253.
            g.drawRect(190, 60, 30, 203);
            // power bar
            for (int i = 0; i < this.tick / cursor % 11; ++i) {
                // Levels below states[0] are green, below 9 orange, the rest red.
                if (i < states[0]) {
                    g.setColor(GameCanvas.greenColor);
                  } else if (i < 9) {
                    g.setColor(GameCanvas.orangeColor);
                  } else {
                    g.setColor(GameCanvas.redColor);
                  }
                g.fillRect(192, 253 - i * 2 * 10, 27, 8);
                g.fillRect(192, 253 - (i * 2 + 1) * 10, 27, 8);
              }
            if (!this.won) {
                drawSprite(g, mainSprite, (byte)2, this.targetX, this.targetY, true);
              } else {
                drawSprite(g, mainSprite, (byte)3, this.targetX, this.targetY, true);
              }
            // The idle pose sits 30 right of the start of the pressed sprite.
            if (!pressed) {
                drawSprite(g, girlSprite, (byte)0, posX + 30, posY, true);
              } else {
                drawSprite(g, mainSprite, (byte)1, posX, posY, true);
              }
            break;
            case 13:
            // count picks the pose: idle, cue, caught with mainSprite 4, or missed with mainSprite
            // 3 offset.
            if (count == 0) {
                drawSprite(g, girlSprite, (byte)0, this.targetX, this.targetY, true);
              } else if (count == 1) {
                drawSprite(g, girlSprite, (byte)1, this.targetX, this.targetY, true);
              } else if (count == 2) {
                drawSprite(g, girlSprite, (byte)2, this.targetX, this.targetY, true);
                drawSprite(g, mainSprite, (byte)4, this.targetX, this.targetY, true);
              } else if (count == 3) {
                drawSprite(g, girlSprite, (byte)0, this.targetX, this.targetY, true);
                drawSprite(g, mainSprite, (byte)3, this.targetX + 10, this.targetY - 20, true);
              }
            break;
            case 14:
            // Full-screen background; the target's look depends on difficulty.
            GameCanvas.fillTiles(g, 0, 0, 240, 320);
            if (difficulty == 0) {
                drawSprite(g, girlSprite, (byte)0, this.targetX, this.targetY, true);
              } else {
                drawSprite(g, girlSprite, (byte)1, this.targetX, this.targetY, true);
              }
            // The trailing piece's animation follows the steering direction.
            if (this.game.pendingAction == 0) {
                drawSprite(g, girlSprite, (byte)4, xs[0], ys[0], true);
                drawSprite(g, girlSprite, (byte)2, posX, posY, true);
              } else if (this.game.pendingAction == 1) {
                drawSprite(g, girlSprite, (byte)5, xs[0], ys[0], true);
                drawSprite(g, girlSprite, (byte)2, posX, posY, true);
              } else if (this.game.pendingAction == 2) {
                drawSprite(g, girlSprite, (byte)3, xs[0], ys[0], true);
                drawSprite(g, girlSprite, (byte)2, posX, posY, true);
              }
            break;
          }
        // Result image in the lower band, or centred for stage 14, which has no bands.
        if (!active) {
            if (stage != 14) {
                if (this.won) {
                    ImageLoader.drawImage(g, BattleScene.winnerImage, (240 - BattleScene.winnerImage.getWidth() >> 1), 275, 0);
                  } else {
                    ImageLoader.drawImage(g, BattleScene.lostImage, (240 - BattleScene.lostImage.getWidth() >> 1), 275, 0);
                  }
              } else if (this.won) {
                ImageLoader.drawImage(g, BattleScene.winnerImage, (240 - BattleScene.winnerImage.getWidth() >> 1), 320 - BattleScene.winnerImage.getHeight() >> 1, 0);
              } else {
                ImageLoader.drawImage(g, BattleScene.lostImage, (240 - BattleScene.lostImage.getWidth() >> 1), 320 - BattleScene.lostImage.getHeight() >> 1, 0);
              }
          }
    }
    
    // draws one animation of a sprite and advances its frame
    void drawSprite(Graphics g, AnimatedSprite sprite, byte frameIndex, int x, int y, boolean loop) {
        // No sprite means nothing is drawn and no frame advances.
        if (sprite == null) {
            return ;
        }
        // Frame count of the chosen animation; frameIndex belongs to the sprite, not the
        // animation, so it returns to 0 first if another animation left it out of range.
        int j = sprite.sheet.actions[frameIndex].frameCount;
        if (sprite.frameIndex > j - 1) {
            sprite.frameIndex = 0;
        }
        sprite.draw(g, frameIndex, x, y);
        // The frame advances every animSpeed+1 calls: with 2, three calls per frame.
        if (sprite.frameTick < this.animSpeed) {
            sprite.frameTick++;
          } else {
            sprite.frameTick = 0;
            sprite.frameIndex++;
          }
        // Past the end a looping animation restarts and a one-shot holds its last frame.
        if (sprite.frameIndex > j - 1) {
            if (loop) {
                sprite.frameIndex = 0;
              } else {
                sprite.frameIndex = j - 1;
              }
          }
    }
    
    /**
     * Ends the current game: resets shared fields and frees sprites, digits and stage images, then
     * acts on the mode. A single game returns to mode 0 and screen state 18; a challenge counts
     * the streak and reloads the stage, rewards 20 wins or goes to screen state 53 on a loss; a
     * round books the result and loads the next pick or closes the round.
     */
    void finishRound() {
        pressed = false;
        this.targetX = 0;
        this.targetY = 0;
        this.phase = 0;
        this.frameTimer = 0;
        this.tick = 0;
        // Assets are nulled before any loadStage below, so the next game loads its own sheets.
        GameCanvas.bigDigits = null;
        girlSprite = null;
        mainSprite = null;
        secondSprite = null;
        thirdSprite = null;
        lotusImage = null;
        fruitImage = null;
        difficulty = 0;
        speed = 0;
        timeLimit = 0;
        posX = 0;
        posY = 0;
        range = 0;
        rangeY = 0;
        cursor = 0;
        count = 0;
        swapsLeft = 0;
        // Undo stage 3's hard-mode animation speed.
        if (this.animSpeed == 1) {
            this.animSpeed = 2;
          }
        if (state == 2) {
            state = 0;
            GameCanvas.screenState = 18;
          } else if (state == 1) {
            // A win extends the streak; the 20th in a row raises the stage's unlock level and
            // starts a new streak, otherwise the next challenge game loads with the same stage.
            if (this.won) {
                winStreak += 1;
                if (winStreak >= 20) {
                    if (levelFlags[stage] == 1) {
                        levelFlags[stage] = 2;
                        // Going from 1 to 2 also adds a field; at level 4 the flag stays and only
                        // the streak resets.
                        GameCanvas.fieldsUnlocked += 1;
                        this.game.interpreter.showCaption("挑战成功！可以开垦新的田地！", 0, true, false);
                        GameCanvas.previousState = 18;
                      } else if (levelFlags[stage] == 2) {
                        levelFlags[stage] = 3;
                        this.game.interpreter.showCaption("挑战成功！", 0, true, false);
                        GameCanvas.previousState = 18;
                      } else if (levelFlags[stage] == 3) {
                        levelFlags[stage] = 4;
                        this.game.interpreter.showCaption("挑战成功！", 0, true, false);
                        GameCanvas.previousState = 18;
                      }
                    GameCanvas.bgImage = null;
                    winStreak = 0;
                  } else {
                    loadStage();
                  }
              } else {
                // A loss ends the challenge and resets the streak.
                winStreak = 0;
                GameCanvas.screenState = 53;
              }
          } else if (state == 0) {
            // Round mode: each game adds to wins or losses.
            if (this.won) {
                GameCanvas.miniGameWins += 1;
              } else {
                GameCanvas.miniGameLosses += 1;
                // In a harvest round a loss takes one unit from a random colour that still has
                // some.
                if (GameCanvas.harvestRound) {
                    if ((GameCanvas.colorHarvest[0] <= 0) && 
                      (GameCanvas.colorHarvest[1] <= 0) && 
                      (GameCanvas.colorHarvest[2] <= 0)) {
                        GameCanvas.colorHarvest[0] = 0;
                        GameCanvas.colorHarvest[1] = 0;
                        GameCanvas.colorHarvest[2] = 0;
                      } else {
                        // Start at a random colour and step forward cyclically to one above 0:
                        // with {0, 2, 0} and start 2 it wraps to 0, then stops at 1, leaving {0,
                        // 1, 0}. The loop needs a positive entry, which the check above ensures.
                        int i = Math.abs(GameCanvas.random.nextInt() % 3);
                        while (GameCanvas.colorHarvest[i] <= 0) {
                            i += 1;
                            if (i > 2) {
                                i = 0;
                              }
                          }
                        if (GameCanvas.colorHarvest[i] > 0) {
                            GameCanvas.colorHarvest[i] -= 1;
                          }
                      }
                  }
              }
            // More picks left: load the next game; otherwise close the round.
            if (this.pickIndex < pickTotal) {
                loadStage();
              } else {
                // A normal round ends with a random event 1 to 4, named from CropEvent.eventNames
                // in a caption.
                if (!GameCanvas.harvestRound) {
                    CropEvent.choice = (Math.abs(GameCanvas.random.nextInt() % 4) + 1);
                    this.game.interpreter.showCaption("田地" + CropEvent.eventNames[(CropEvent.choice - 1)], 0, true, false);
                    GameCanvas.pendingMusicChange = true;
                    GameCanvas.previousState = 18;
                  } else {
                    // A harvest round returns to screen state 18 and sets interpreter state 4,
                    // farmStage 1 and cropX 0.
                    GameCanvas.screenState = 18;
                    this.game.interpreter.setState(4);
                    GameCanvas.farmStage = 1;
                    this.game.cropX = 0;
                  }
              }
          }
        // Asks the VM to collect the freed images.
        System.gc();
    }
    
    static {
        // All games start locked, so setupRound picks nothing until an entry is raised.
        levelFlags = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Display names per stage, in the same order as levelFlags.
        levelNames = new String[] {"早餐", "鸡蛋哪去了", "数青蛙", "跳绳", "猜果子", "钉钉子", "虫子歼灭战", "挤豆子", "打地鼠 ", "赶跑", "握手", "打麻雀", "劈柴", "小猫快睡觉", "滚粪球"};
    }
}
