/*
 * Runs the game on its own thread: each pass of run locks the SurfaceHolder's canvas, moves a
 * numbered state machine forward (level intro, play, scoring, win or loss, next level), draws the
 * frame and posts it. Touches arrive from another thread through onTouchEvent. Both it and each
 * frame hold the surfaceHolder monitor, so a touch never lands in the middle of a frame. During
 * play, tick paces frames and activates randomly picked ornaments at frame counts planned by
 * setupLevel and scheduleDrops. Status goes out to the Handler as Bundle strings. Call
 * startRunning before start, or run exits at once.
 */
package com.calvidor.christmastree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Almost every field is read or written both by the game thread and by callers of the public
 * methods. Those accesses are ordered only where a block holds surfaceHolder, lock or this.
 */
final class GameThread extends Thread {
    /**
     * Static, so every instance shares one size. It must be set before the first frame, because
     * the ornaments are built from it once, and level backgrounds are scaled to it.
     */
    static int screenWidth;
    static int screenHeight;
    // 3 = waiting for a touch, 4 = level intro, 5 = playing, 6 = level won,
    // 7 = advancing to the next level, 8 = level failed, 9 = paused
    int state = 1;
    public static int speedLevel = 0;
    public static int comboCount = 0;
    public boolean started = true;
    /**
     * Number of ornaments dropped in each level, indexed by level 0 to 19. loadLevelParams fills
     * it.
     */
    public int[] ballCounts = new int[20];
    /**
     * Percentage of a level's ornaments that must be hit to win. For example, level 3 needs 70
     * percent of 30, which is 21 hits.
     */
    public int[] goals = new int[20];
    public int tickCount = 0;
    int bonusCounter = 0;
    int score = 0;
    int stepCounter = 0;
    /**
     * Static scratch reference that the sparkle loops reassign as they iterate. It holds no state
     * of its own between frames.
     */
    public static Explosion currentSparkle = new Explosion();
    /**
     * Live Explosion effects. The touch handler adds to it, tick updates it, and each play frame
     * draws and then prunes it.
     */
    public ArrayList sparkles = new ArrayList();
    String scoreText = "";
    public Slot[] slots = new Slot[4];
    /**
     * Filled once with twelve ornaments in run's first frame. An ornament's position in this list
     * is also the key of its sound in playSound.
     */
    public ArrayList ornaments = new ArrayList();
    /**
     * Scratch field reassigned by drawOrnaments and tick. onTouchEvent uses its own local instead.
     */
    public Ornament currentOrnament = null;
    public boolean touchDown = false;
    public float touchX = 0.0F;
    public float touchY = 0.0F;
    public float ornamentOffsetX = 0.0F;
    public float ornamentOffsetY = 0.0F;
    public float pivotX = 0.0F;
    public float pivotY = 0.0F;
    public float scale = 0.0F;
    public float rotation = 0.0F;
    boolean loading = false;
    boolean finished = false;
    boolean leveled = false;
    boolean cleared = false;
    boolean scored = false;
    double lastFrameNanos = 0.0;
    double frameElapsedMs = 0.0;
    public Matrix matrix = new Matrix();
    public boolean quitting = false;
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean freeMode = false;
    private Vibrator vibrator;
    private Random random = new Random();
    /**
     * True until the first frame has decoded the bitmaps and built the sounds and ornaments. That
     * setup needs a locked canvas, so it happens on the game thread.
     */
    private boolean needsInit = true;
    /**
     * In state 4, true means this level's intro message has not yet been sent. It goes back to
     * true when the intro ends, ready for the next intro.
     */
    private boolean levelStart = true;
    /**
     * One-shot flag, so the playing state is sent once on entering state 5. States 6 and 8 set it
     * again.
     */
    private boolean gamingStatePending = true;
    private boolean paused = true;
    Boolean touchPressed = false;

    /**
     * Frames spent in the non-free intro. Play begins once it passes 65, and it is then zeroed.
     */
    private long frameCount;
    /**
     * Minimum spacing between ticks, in milliseconds. tick sleeps away whatever part of it has not
     * already passed.
     */
    private int frameDelayMs = 15;
    /**
     * Loop condition of run. startRunning sets it and stopThread clears it.
     */
    private boolean running = false;
    public Message message;
    /**
     * The same Bundle goes into every message. Keys put by earlier messages, such as "score" or
     * "level", ride along in later ones until togglePause swaps in a new Bundle.
     */
    public Bundle bundle = new Bundle();
    /**
     * Set once the last scheduled ornament has dropped. It starts the frame countdown to scoring
     * in run.
     */
    public boolean allPlaced = false;
    /**
     * Frames waited after the last drop. Scoring happens on the frame where this exceeds 50.
     */
    public int scoreDelayCounter;
    private double lastTickNanos;
    public String stateLabel = "";
    public String levelLabel = "";
    /**
     * Scratch values for tick. elapsedMs is the time since the previous tick, in milliseconds.
     */
    double nowNanos, elapsedMs;


    /**
     * Monitor guarding suspended. run waits on it between frames, and unlockDrawing wakes it.
     */
    private Object lock = new Object();
    private boolean suspended;


    public int lastTouchIndex = 0;

    MediaPlayer music;
    SoundPool soundPool;
    /**
     * Maps a sound key to its SoundPool sample id. Keys 0 to 11 are the ornaments, plus 15 and 20.
     */
    private HashMap soundIds;

    public GameView gameView;
    public MainActivity activity;

    private Bitmap backgroundBitmap, splashBitmap, menuBitmap, oneBitmap, twoBitmap, threeBitmap, fourBitmap, fiveBitmap, sixBitmap, sevenBitmap, eightBitmap, nineBitmap, tenBitmap, elevenBitmap, twelveBitmap, oneTouchedBitmap, twoTouchedBitmap, threeTouchedBitmap, fourTouchedBitmap, fiveTouchedBitmap, sixTouchedBitmap,
            sevenTouchedBitmap, eightTouchedBitmap, nineTouchedBitmap , tenTouchedBitmap , elevenTouchedBitmap, twelveTouchedBitmap, oneTargetBitmap, twoTargetBitmap, threeTargetBitmap, fourTargetBitmap, fiveTargetBitmap, sixTargetBitmap, sevenTargetBitmap, eightTargetBitmap, nineTargetBitmap, tenTargetBitmap, elevenTargetBitmap, twelveTargetBitmap;

    /**
     * Value passed to Ornament.activate for each drop, in drop order.
     */
    public long[] dropTimes;
    /**
     * The stepCounter value at which each drop fires. It strictly increases, because every gap
     * that setupLevel asks for is at least 10.
     */
    public int[] dropFrames;

    private SurfaceHolder surfaceHolder;

    private Context context;

    private Handler handler;

    /**
     * Index into ballCounts and goals. State 7 raises it, but never past 19, the last table entry.
     */
    public int level;

    /**
     * Index of the next drop in the schedule. It goes back to 0 once every drop has fired.
     */
    public int placedCount;
    /**
     * Taps on active ornaments in the current level. setupLevel zeroes it, and scoring compares it
     * with the goal.
     */
    public int hitCount;

    public Rect hitRect;


    /**
     * Stores the surface, context and handler. activity and gameView stay null until their setters
     * run. vibrationEnabled still holds its initial true here, so the vibrator is always fetched;
     * setOptions later changes only the flag.
     */
    public GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {

        this.surfaceHolder = surfaceHolder;
        this.context = context;
        this.activity = null;
        this.gameView = null;
        this.handler = handler;
        if (vibrationEnabled)
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }

    /**
     * Static, so it is usually called before any frame runs, because the first frame reads both
     * values.
     */
    public static void setScreenSize(int width, int height) {

        screenWidth = width;
        screenHeight = height;
    }

    // Fills drops [from, to) with random drop times and frame gaps; the first call also sets the first drop
    private void scheduleDrops(int from, int to, int minGap, int maxGap, int minTime, int maxTime) {

        // Only a range that starts at 1 places drop 0. It fires at frame 50 to 75 with a time of
        // 700 to 1000, and every later frame is an offset from it.
        if (from == 1) {
            int firstFrame = randomInt(50, 75);
            int firstTime = randomInt(700, 1000);
            dropTimes[0] = firstTime;
            dropFrames[0] = firstFrame;
        }

        // Each drop is the previous drop's frame plus a random gap. For example, level 0 has 5
        // balls: drop 0 at 60 with gaps 80, 90, 75 and 100 gives frames 60, 140, 230, 305 and 405.
        // An empty range, where from is already at or past to, sets nothing.
        for (; from < to; from++) {
            dropTimes[from] = randomInt(minTime, maxTime);
            if (from == 1) {
                dropFrames[from] = dropFrames[0] + randomInt(minGap, maxGap);
            } else {
                dropFrames[from] = dropFrames[from - 1] + randomInt(minGap, maxGap);
            }
        }
    }


    /**
     * Inclusive at both ends. For (0, 11), Math.random() times 12 lies in [0, 12), and truncating
     * it gives 0 through 11. This relies on min being no greater than max.
     */
    private static int randomInt(int min, int max) {
        return (int) (Math.random() * (max - min + 1) + min);
    }

    /**
     * Draws in list order, so later ornaments paint over earlier ones where they overlap.
     */
    private void drawOrnaments(Canvas canvas) {

        if (!ornaments.isEmpty()) {
            for (int i = 0; i < ornaments.size(); i++) {

                currentOrnament = (Ornament) this.ornaments.get(i);

                if (currentOrnament != null) {
                    currentOrnament.draw(canvas);
                }
            }
        }
    }


      /**
       * Builds an axis-aligned box from the ornament's left, top, width and height, each truncated
       * to int. Rect.contains counts the left and top edges as inside and the right and bottom
       * edges as outside.
       */
      private boolean hitTest(MotionEvent event, Ornament currentBall) {



        hitRect = new Rect((int) currentBall.getLeft(), (int) currentBall.getTop(), (int) (currentBall.getLeft() + currentBall.getWidth()), (int) (currentBall.getTop() + currentBall.getHeight()));

        if (hitRect.contains((int) event.getX(), (int) event.getY())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips sparkles that report not alive. Pruning happens separately in removeFinishedSparkles.
     */
    private void drawSparkles(Canvas canvas) {

        if (!sparkles.isEmpty()) {
            for (int i = 0; i < sparkles.size(); i++) {
                currentSparkle = (Explosion) this.sparkles.get(i);
                if (currentSparkle != null && currentSparkle.isAlive()) {
                    currentSparkle.draw(canvas);
                }
            }
        }
    }


    /**
     * Does nothing in free mode. Otherwise it clamps a negative field score to 0, pads it to five
     * digits (350 becomes "00350", 12345 stays "12345") and sends it together with the number of
     * ornaments still to drop.
     */
    private void updateScoreMessage(int score) {

        if (!freeMode) {
            if (this.score < 0) {
                this.score = 0;
            }
            if (score < 10) {
                scoreText = "0000" + this.score;
            }
            if (this.score >= 10 && this.score < 100) {
                scoreText = "000" + this.score;
            }
            if (this.score >= 100 && this.score < 1000) {
                scoreText = "00" + this.score;
            }
            if (this.score >= 1000 && this.score < 10000) {
                scoreText = "0" + this.score;
            }
            if (this.score >= 10000) {
                scoreText = "" + this.score;
            }

            message = handler.obtainMessage();
            bundle.putString("score", scoreText);

            // After the last drop, placedCount has been reset to 0 and allPlaced set, so the count
            // shows "0". Before the first drop it shows the full count. Between those it shows,
            // for example, 30 - 12 = "18".
            if (placedCount == 0 && allPlaced) {
                bundle.putString("ornament", "0");
            }
            if (placedCount == 0 && !allPlaced) {
                bundle.putString("ornament", "" + ballCounts[level]);
            }
            if (placedCount != 0) {
                bundle.putString("ornament", "" + (ballCounts[level] - placedCount));
            }


            message.setData(bundle);
            handler.sendMessage(message);
        }
    }


    /**
     * Plays at a third of the current media volume on both sides. For example, a stream volume of
     * 9 out of 15 gives 0.6, which plays at 0.2. The key must be one of those put in run's first
     * frame, and soundPool exists only if sound was enabled then.
     */
    private void playSound(int i) {

        if (soundEnabled) {

            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float leftVolume = volume / maxVolume;
            float rightVolume = leftVolume;
            leftVolume /= 3;
            rightVolume /= 3;
            soundPool.play((Integer) soundIds.get(i), leftVolume, rightVolume, 1, 0, 1.0f);
        }
    }

    /**
     * False when no player has been created yet, as well as when one exists but is stopped or
     * paused.
     */
    private boolean isMusicPlaying() {

        if (music != null) {
            if (music.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after each play frame is drawn, so a sparkle that finished is still drawn on the
     * frame it finishes.
     */
    private void removeFinishedSparkles() {
        if (!sparkles.isEmpty()) {
            for (int i = 0; i < sparkles.size(); i++) {
                if (sparkles.get(i) != null) {
                    currentSparkle = (Explosion) sparkles.get(i);
                    if (currentSparkle.isDone()) {
                        sparkles.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Walks from the end, so removing an element does not shift the indices that are still to be
     * visited.
     */
    private void clearSparkles() {

        if (!sparkles.isEmpty()) {
            for (int i = sparkles.size() - 1; i >= 0; i--) {
                if (sparkles.get(i) != null) {
                    currentSparkle = (Explosion) sparkles.get(i);
                    sparkles.remove(i);
                }
            }
        }
    }
    /**
     * Called only from run while in state 5, inside the surfaceHolder monitor. It paces the frame,
     * fires a scheduled drop when one is due, advances sparkles and resends the score.
     */
    private void tick() throws InterruptedException {


        // only the difference is converted to milliseconds below
        nowNanos = System.nanoTime();

        // Skips the whole tick, work included, when the stored stamp lies after the current
        // reading.
        if (lastTickNanos > nowNanos)
            return;


        // For example, 9.2 ms since the last tick leaves 15 - 9.2 = 5.8 ms, and the long cast
        // sleeps 5 ms. At 15 ms or more the thread only yields.
        elapsedMs = (nowNanos - lastTickNanos) / Math.pow(10, 6);

        if (elapsedMs < frameDelayMs) {
            // run is inside synchronized(surfaceHolder) while this sleeps, so any touch event
            // waits out the sleep too.
            synchronized (this) {
                Thread.sleep((long) (frameDelayMs - elapsedMs));
            }
        } else {
            Thread.yield();
        }


        switch (this.state) {
            case 5:

                // stepCounter rises by exactly one per tick and is compared for equality. Because
                // the drop frames strictly increase, each one is met once, in order.
                stepCounter++;
                if (stepCounter == this.dropFrames[placedCount]) {


                    Boolean run = true;
                    // Retries random indices until it finds an inactive ornament. This relies on
                    // at least one of the twelve being inactive, and on the list holding twelve,
                    // since the index can reach 11.
                    while (run) {
                        int index = randomInt(0, 11);
                        currentOrnament = (Ornament) this.ornaments.get(index);
                        if (!currentOrnament.isActive()) {
                            currentOrnament.activate(dropTimes[placedCount]);
                            if (vibrationEnabled) {
                                vibrator.vibrate(50);
                            }
                            run = false;
                        }
                    }
                    placedCount++;

                    // Resetting placedCount to 0 points the check back at dropFrames[0], which
                    // stepCounter has already passed. No further drop fires until stepCounter is
                    // zeroed in state 6 or 8.
                    if (placedCount >= ballCounts[level]) {
                        allPlaced = true;
                        placedCount = 0;
                    }
                }

                // Sparkles advance only here, so they stay frozen outside play.
                for (int i =0; i < sparkles.size(); i++) {
                    currentSparkle = (Explosion) this.sparkles.get(i);
                    if (currentSparkle != null) {
                        if (currentSparkle.isAlive()) {
                            currentSparkle.update();
                        }
                    }
                }

                // Sent on every tick, so the display also follows score changes made by touches.
                this.updateScoreMessage(this.score);


                break;

            default:
                break;

        }
        // nowNanos was read before the sleep, so the next tick's elapsed time includes this
        // tick's sleep and work.
        lastTickNanos = nowNanos;
    }


    /**
     * Zeroes hits and builds a fresh drop schedule sized to the level. The balls are split into
     * two to five consecutive ranges, each with its own gap and time range. For example, level 1
     * has 10 balls: drops 1 to 4 are 75 to 100 frames apart, and drops 5 to 9 are 25 to 30 apart.
     * Levels 0 to 8 use fixed ranges; levels 9 and up pick the ranges themselves at random.
     */
    private void setupLevel() {
        hitCount = 0;
        int balls = ballCounts[level];

        // Sized exactly to the level's ball count. placedCount resets on reaching that count, so
        // it never indexes past the end.
        dropTimes = new long[balls];
        dropFrames = new int[balls];

        if (level == 0) {
            scheduleDrops(1, balls, 75, 100, 800, 1200);
        }
        if (level == 1) {
            scheduleDrops(1, balls / 2, 75, 100, 700, 1000);
            scheduleDrops(balls / 2, balls, 25, 30, 700, 1000);
        }
        if (level == 2) {
            scheduleDrops(1, balls / 3, 75, 100, 700, 1000);
            scheduleDrops(balls / 3, balls / 3 + balls / 3, 50, 80, 500, 800);
            scheduleDrops(balls / 3 + balls / 3, balls, 25, 30, 700, 1000);
        }
        if (level == 3) {
            scheduleDrops(1, balls / 3, 75, 85, 500, 600);
            scheduleDrops(balls / 3, balls / 3 + balls / 3, 10, 30, 1000, 1500);
            scheduleDrops(balls / 3 + balls / 3, balls, 75, 95, 500, 700);
        }
        if (level == 4) {
            scheduleDrops(1, balls / 3, 30, 50, 500, 600);
            scheduleDrops(balls / 3, balls / 3 + balls / 3, 20, 40, 1000, 1500);
            scheduleDrops(balls / 3 + balls / 3, balls, 30, 50, 500, 800);
        }
        // With 50 balls, balls / 4 is 12, so the ranges are [1, 12), [12, 24), [24, 36) and [36,
        // 50). The last range absorbs the remainder left by integer division.
        if (level == 5) {
            scheduleDrops(1, balls / 4, 30, 50, 500, 700);
            scheduleDrops(balls / 4, balls / 4 + balls / 4, 20, 30, 1000, 1500);
            scheduleDrops(balls / 4 + balls / 4, balls / 4 + balls / 4 + balls / 4, 30, 50, 500, 800);
            scheduleDrops(balls / 4 + balls / 4 + balls / 4, balls, 20, 30, 800, 1000);
        }
        if (level == 6) {
            scheduleDrops(1, balls / 5, 10, 20, 500, 700);
            scheduleDrops(balls / 5, balls / 5 + balls / 5, 50, 80, 800, 1200);
            scheduleDrops(balls / 5 + balls / 5, balls / 5 + balls / 5 + balls / 5, 30, 50, 500, 1500);
            scheduleDrops(balls / 5 + balls / 5 + balls / 5, balls / 5 + balls / 5 + balls / 5 + balls / 5, 50, 80, 800, 1000);
            scheduleDrops(balls / 5 + balls / 5 + balls / 5 + balls / 5, balls, 20, 30, 800, 1000);
        }
        if (level == 7) {
            scheduleDrops(1, balls / 5, 10, 20, 1000, 1200);
            scheduleDrops(balls / 5, balls / 5 + balls / 5, 20, 40, 500, 1500);
            scheduleDrops(balls / 5 + balls / 5, balls / 5 + balls / 5 + balls / 5, 50, 100, 500, 1000);
            scheduleDrops(balls / 5 + balls / 5 + balls / 5, balls / 5 + balls / 5 + balls / 5 + balls / 5, 50, 100, 500, 600);
            scheduleDrops(balls / 5 + balls / 5 + balls / 5 + balls / 5, balls, 10, 20, 500, 1200);
        }
        if (level == 8) {
            scheduleDrops(1, balls / 5, 40, 50, 500, 800);
            scheduleDrops(balls / 5, balls / 5 + balls / 5, 40, 50, 800, 1000);
            scheduleDrops(balls / 5 + balls / 5, balls / 5 + balls / 5 + balls / 5, 10, 15, 900, 1000);
            scheduleDrops(balls / 5 + balls / 5 + balls / 5, balls / 5 + balls / 5 + balls / 5 + balls / 5, 50, 100, 500, 600);
            scheduleDrops(balls / 5 + balls / 5 + balls / 5 + balls / 5, balls, 10, 20, 500, 1200);
        }
        if (level >= 9 && level < 15) {
            // Each range bound is drawn once per level. The minimum draws never exceed the maximum
            // draws: gap 10 to 40 against 40 to 80, time 400 to 500 against 700 to 800. That keeps
            // randomInt's precondition.
            scheduleDrops(1, balls / 3, randomInt(10, 40), randomInt(40, 80), randomInt(400, 500), randomInt(700, 800));
            scheduleDrops(balls / 3, balls / 3 + balls / 3, randomInt(10, 15), randomInt(25, 30), randomInt(700, 800), randomInt(1000, 1200));
            scheduleDrops(balls / 3 + balls / 3, balls, randomInt(30, 50), randomInt(60, 80), randomInt(200, 500), randomInt(800, 1000));
        }
        if (level >= 15) {
            scheduleDrops(1, balls / 3, randomInt(10, 20), randomInt(30, 40), randomInt(600, 700), randomInt(800, 1000));
            scheduleDrops(balls / 3, balls / 3 + balls / 3, randomInt(10, 15), randomInt(50, 80), randomInt(500, 600), randomInt(700, 800));
            scheduleDrops(balls / 3 + balls / 3, balls, randomInt(30, 50), randomInt(50, 70), randomInt(200, 500), randomInt(800, 1200));
        }
    }

    /**
     * Fixed tables for levels 0 to 19. They are reloaded on every level intro and on resetGame.
     */
    private void loadLevelParams() {

        ballCounts[0] = 5;
        ballCounts[1] = 10;
        ballCounts[2] = 20;
        ballCounts[3]  = 30;
        ballCounts[4]  = 40;
        ballCounts[5]  = 50;
        ballCounts[6]  = 60;
        ballCounts[7]  = 70;
        ballCounts[8]  = 80;
        ballCounts[9]  = 100;
        ballCounts[10] = 110;
        ballCounts[11] = 120;
        ballCounts[12] = 130;
        ballCounts[13] = 140;
        ballCounts[14] = 150;
        ballCounts[15] = 160;
        ballCounts[16] = 170;
        ballCounts[17] = 180;
        ballCounts[18] = 190;
        ballCounts[19] = 200;

        goals[0] = 60;
        goals[1] = 60;
        goals[2] = 60;
        goals[3] = 70;
        goals[4] = 70;
        goals[5] = 70;
        goals[6] = 75;
        goals[7] = 75;
        goals[8]  = 75;
        goals[9]  = 75;
        goals[10] = 80;
        goals[11] = 80;
        goals[12] =  80;
        goals[13] =  80;
        goals[14] =  80;
        goals[15] =  80;
        goals[16] =  80;
        goals[17] =  85;
        goals[18] =  85;
        goals[19] =  85;
    }


    /**
     * Dereferences each ornament bitmap without a null check, so the first frame must already have
     * decoded them. Drawing a recycled bitmap throws, so this belongs after frames have stopped.
     */
    public final void recycleBitmaps() {

        this.oneBitmap.recycle();
        this.oneTouchedBitmap.recycle();
        this.twoBitmap.recycle();
        this.twoTouchedBitmap.recycle();
        this.threeBitmap.recycle();
        this.threeTouchedBitmap.recycle();
        this.fourBitmap.recycle();
        this.fourTouchedBitmap.recycle();
        this.fiveBitmap.recycle();
        this.fiveTouchedBitmap.recycle();
        this.sixBitmap.recycle();
        this.sixTouchedBitmap.recycle();
        this.sevenBitmap.recycle();
        this.sevenTouchedBitmap.recycle();
        this.eightBitmap.recycle();
        this.eightTouchedBitmap.recycle();
        this.nineBitmap.recycle();
        this.nineTouchedBitmap.recycle();
        this.tenBitmap.recycle();
        this.tenTouchedBitmap.recycle();
        this.elevenBitmap.recycle();
        this.elevenTouchedBitmap.recycle();
        this.twelveBitmap.recycle();
        this.twelveTouchedBitmap.recycle();

        this.oneTargetBitmap.recycle();
        this.twoTargetBitmap.recycle();
        this.threeTargetBitmap.recycle();
        this.fourTargetBitmap.recycle();
        this.fiveTargetBitmap.recycle();
        this.sixTargetBitmap.recycle();
        this.sevenTargetBitmap.recycle();
        this.eightTargetBitmap.recycle();
        this.nineTargetBitmap.recycle();
        this.tenTargetBitmap.recycle();
        this.elevenTargetBitmap.recycle();
        this.twelveTargetBitmap.recycle();


        if (soundPool != null)
            soundPool.release();

        System.gc();
    }

    public final void setLevel(int l) {
        level = l;

    }

    public final void setGameView(GameView gView) {

        gameView = gView;
    }

    /**
     * The activity is needed for saveProgress in startLevel, in state 7 and in exitGame, so it
     * must be set before any of those runs.
     */
    public final void setActivity(MainActivity act) {

        activity = act;

    }

    /**
     * The Boolean is unboxed on assignment, so a null argument throws.
     */
    public final void setFreeMode(Boolean freeMode) {
        this.freeMode = freeMode;
    }

    /**
     * Reads indices 0, 1 and 2 as sound, music and vibration. Whether the SoundPool gets built is
     * decided by soundEnabled at the first frame.
     */
    public final void setOptions(boolean[] options) {

        if (options[0]) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
        }

        if (options[1]) {
            musicEnabled = true;
        } else {
            musicEnabled = false;
        }

        if (options[2]) {
            vibrationEnabled = true;
        } else {
            vibrationEnabled = false;
        }

    }

    /**
     * Runs on the caller's thread, holding the same monitor as a frame, so its state, score and
     * list changes never interleave with one. It always returns true.
     */
    public final boolean onTouchEvent(MotionEvent e) {


        synchronized (surfaceHolder) {

            switch (state) {

                // A tap while waiting moves to the level intro, with levelStart set so that the
                // intro message is sent.
                case 3:
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        state = 5;
                        levelStart = true;
                        state = 4;
                    }

                    break;

                case 5:

                    // Tests every ornament under the finger. An active one gives +100, a hit, a
                    // sparkle and its own note. An inactive one gives -50 and the error sound. For
                    // example, a tap where an active and an inactive box overlap nets +50.
                    if (!freeMode && e.getAction() == MotionEvent.ACTION_DOWN && state == 5) {

                        touchDown = true;
                        touchX = e.getX();
                        touchY = e.getY();

                        for (int i = 0; i < ornaments.size(); i++) {

                            // a local: the game thread's frames set the field at the same time
                            Ornament currentOrnament = (Ornament) this.ornaments.get(i);

                            if (currentOrnament != null && hitTest(e, currentOrnament)) {
                                if (currentOrnament.isActive()) {
                                    score += 100;

                                    hitCount++;


                                    // Clears the ornament's activation fields directly, so it can
                                    // be hit only once per drop.
                                    currentOrnament.active = false;

                                    currentOrnament.activeStart = 0;

                                    currentOrnament.activeDuration = 0;

                                    sparkles.add(new Explosion((int) (currentOrnament.x), (int) (currentOrnament.y), Color.WHITE));
                                    currentOrnament.touch();
                                    playSound(i);
                                } else {

                                    currentOrnament.touch();
                                    score = score - 50;
                                    playSound(15);
                                }
                            }
                        }
                        // This break is reached only for a non-free ACTION_DOWN. Other actions
                        // fall through to the free-mode check and the ACTION_UP check.
                        break;
                    }
                    // In free mode, only the first ornament found under the finger sounds. The
                    // early return skips the touchPressed update below.
                    if (freeMode) {
                        if (e.getAction() == MotionEvent.ACTION_DOWN && state == 5) {

                            touchDown = true;
                            touchX = e.getX();
                            touchY = e.getY();

                            for (int i = 0; i < ornaments.size(); i++) {

                                // a local, as above
                                Ornament currentOrnament = (Ornament) this.ornaments.get(i);

                                if (currentOrnament != null && hitTest(e, currentOrnament)) {
                                    currentOrnament.touch();
                                    playSound(i);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Reached only in non-free mode for actions other than ACTION_DOWN.
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        touchDown = false;
                    }
                    break;


                // level won
                case 6:

                    // A tap after a win stops the jingle and moves to state 7, where run raises
                    // the level.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {

                        if (musicEnabled) {
                            if (music != null)
                                music.stop();
                        }
                        state = 7;
                    }

                    break;
                // level failed
                case 8:

                    // A tap after a loss returns to the intro with level unchanged, so the same
                    // level is replayed.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {

                        if (musicEnabled) {
                            if (music != null)
                                music.stop();
                        }
                        state = 4;

                    }

                    break;


                default:
                    break;

            }


            // Records a press outside play. Any non-down action clears it.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {

                if (state != 5) {

                    touchPressed = true;

                }
            } else {
                touchPressed = false;
            }

        }


        return true;


    }



    public final int getLevel() {
        return level;
    }

    public final void setScore(int s) {
        score = s;
    }

    public final int getScore() {
        return score;
    }

    /**
     * Restarts at the level intro with fresh tables. The tick stamp is set 5000 ns, which is 5 µs,
     * before now.
     */
    public final void resetGame() {

        synchronized (surfaceHolder) {
            lastTickNanos = System.nanoTime() - 5000;
            state = 4;
            loadLevelParams();
        }
    }

    /**
     * stopThread joins this thread, so this must be called from another thread; called from run,
     * it would wait on itself. Progress is saved before the loop stops.
     */
    public final void exitGame() {
        quitting = true;
        activity.saveProgress();
        stopThread();
        activity.finish();
    }

    /**
     * Restarts paused music and returns straight to play. It does not rebuild the schedule, so a
     * paused level continues where it was.
     */
    public final void resumeGame() {

        if (musicEnabled) {

            if (music != null) {
                if (!music.isPlaying()) {
                    music.start();
                }
            }
        }
        paused = false;
        state = 5;

    }

    /**
     * Unlike the state-4 intro path, this skips the intro frames and starts play on the next frame
     * with a brand-new schedule.
     */
    public final void startLevel() {

        setupLevel();
        // the new schedule starts from its first ball, as after a won or lost level
        stepCounter = placedCount = scoreDelayCounter = 0;
        allPlaced = false;

        paused = false;
        message = handler.obtainMessage();
        if (!freeMode) {
            bundle.putString("STATE", "STATE_GAMING");
        } else {
            bundle.putString("STATE", "STATE_GAMING_FREEMODE");
        }
        message.setData(bundle);
        handler.sendMessage(message);
        activity.saveProgress();
        state = 5;


        System.gc();

    }

    /**
     * Returns true when the call changed state: 5 to 9 (pause), 9 back to 5, 6 to 7 and 8 to 4.
     * Any other state returns false and sends nothing. The new Bundle becomes the shared one, so
     * later messages from other paths start without the older keys.
     */
    public final boolean togglePause() {

        boolean t = false;
        // its own message, which the game thread's frames can't swap out
        Message message = handler.obtainMessage();
        bundle = new Bundle();

        if (state == 5) {
            if (musicEnabled) {
                if (music != null) {
                    if (music.isPlaying()) {
                        music.pause();
                    }
                }
            }
            paused = true;
            state = 9;
            t = true;
            bundle.putString("STATE", "STATE_PAUSED");
            message.setData(bundle);
            handler.sendMessage(message);
        } else {

            if (state == 9) {
                resumeGame();
                t = true;
                if (!freeMode) {
                    bundle.putString("STATE", "STATE_GAMING");
                } else {
                    bundle.putString("STATE", "STATE_GAMING_FREEMODE");
                }
                message.setData(bundle);
                handler.sendMessage(message);
            } else {
                if (state == 6) {
                    if (musicEnabled) {
                        if (music != null)
                            music.stop();
                    }
                    t = true;
                    state = 7;
                } else {
                    if (state == 8) {
                        if (musicEnabled) {
                            if (music != null)
                                music.stop();
                        }
                        t = true;
                        state = 4;
                    }
                }
            }
        }


        return t;
    }


    /**
     * Does not stop the frame in progress. run finishes and posts it, then waits at the end of the
     * loop.
     */
    public final void lockDrawing() {
        synchronized (lock) {
            suspended = true;
        }
    }

    /**
     * notifyAll wakes run's wait, which rechecks suspended before drawing again.
     */
    public final void unlockDrawing() {
        synchronized (lock) {
            suspended = false;
            lock.notifyAll();
        }
    }


    public final void startRunning() {
        running = true;
    }

    /**
     * Stops and releases the music, clears running, then joins until run returns. An interrupt
     * only repeats the attempt. Music is released only when sound or music is enabled.
     */
    public final void stopThread() {

        boolean retry = true;
        while (retry) {
            try {
                if (musicEnabled || soundEnabled) {
                    if (music != null) {
                        music.stop();
                        music.release();
                        music = null;
                    }
                }

                running = false;
                this.join();
                retry = false;
            } catch (InterruptedException e) {
            }

        }
    }

    /**
     * Each pass locks the canvas, does setup and state work and drawing under the surfaceHolder
     * monitor, always posts the canvas, and then blocks while drawing is suspended.
     */
    @Override
    public final void run() {


        while (running) {

            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas(null);
            } catch (Throwable e) {

                if (canvas != null)
                    surfaceHolder.unlockCanvasAndPost(canvas);
                throw e;
            }

            try {
                synchronized (surfaceHolder) {



                    // Runs on the first frame only. It needs the canvas to size the splash
                    // background, and it builds the bitmaps, sounds and ornaments in that order,
                    // since the ornaments use the bitmaps.
                    if (needsInit) {

                        Resources res = context.getResources();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inDither = true;
                        splashBitmap = BitmapFactory.decodeResource(res, R.drawable.splash, options);
                        // The splash shows as the background until the first level intro replaces
                        // it.
                        this.backgroundBitmap = this.splashBitmap;
                        this.menuBitmap = BitmapFactory.decodeResource(res, R.drawable.menu, options);

                        this.oneBitmap = BitmapFactory.decodeResource(res, R.drawable.one, options);
                        this.oneTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.onetouched, options);

                        this.twoBitmap = BitmapFactory.decodeResource(res, R.drawable.two, options);
                        this.twoTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.twotouched, options);

                        this.threeBitmap = BitmapFactory.decodeResource(res, R.drawable.three, options);
                        this.threeTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.threetouched, options);

                        this.fourBitmap = BitmapFactory.decodeResource(res, R.drawable.four, options);
                        this.fourTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.fourtouched, options);

                        this.fiveBitmap = BitmapFactory.decodeResource(res, R.drawable.five, options);
                        this.fiveTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.fivetouched, options);

                        this.sixBitmap = BitmapFactory.decodeResource(res, R.drawable.six, options);
                        this.sixTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.sixtouched, options);

                        this.sevenBitmap = BitmapFactory.decodeResource(res, R.drawable.seven, options);
                        this.sevenTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.seventouched, options);

                        this.eightBitmap = BitmapFactory.decodeResource(res, R.drawable.eight, options);
                        this.eightTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.eighttouched, options);

                        this.nineBitmap = BitmapFactory.decodeResource(res, R.drawable.nine, options);
                        this.nineTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.ninetouched, options);

                        this.tenBitmap = BitmapFactory.decodeResource(res, R.drawable.ten, options);
                        this.tenTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.tentouched, options);

                        this.elevenBitmap = BitmapFactory.decodeResource(res, R.drawable.eleven, options);
                        this.elevenTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.eleventouched, options);

                        this.twelveBitmap = BitmapFactory.decodeResource(res, R.drawable.twelve, options);
                        this.twelveTouchedBitmap = BitmapFactory.decodeResource(res, R.drawable.twelvetouched, options);



                        this.oneTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.onetarget, options);
                        this.twoTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.twotarget, options);
                        this.threeTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.threetarget, options);
                        this.fourTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.fourtarget, options);
                        this.fiveTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.fivetarget, options);
                        this.sixTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.sixtarget, options);
                        this.sevenTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.seventarget, options);
                        this.eightTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.eighttarget, options);
                        this.nineTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.ninetarget, options);
                        this.tenTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.tentarget, options);
                        this.elevenTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.eleventarget, options);
                        this.twelveTargetBitmap = BitmapFactory.decodeResource(res, R.drawable.twelvetarget, options);


                        if (soundEnabled) {

                            // Allows up to 15 sounds at once on the media stream.
                            soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 100);

                            soundIds = new HashMap();

                            // Keys 0 to 11 line up with the ornament indices used in playSound(i).
                            // 15 is played on a wrong tap.
                            soundIds.put(11, soundPool.load(this.context, R.raw.b, 1));
                            soundIds.put(10, soundPool.load(this.context, R.raw.bb, 2));
                            soundIds.put(9, soundPool.load(this.context, R.raw.a, 3));
                            soundIds.put(8, soundPool.load(this.context, R.raw.gd, 4));
                            soundIds.put(7, soundPool.load(this.context, R.raw.g, 5));
                            soundIds.put(6, soundPool.load(this.context, R.raw.fd, 6));
                            soundIds.put(5, soundPool.load(this.context, R.raw.f, 7));
                            soundIds.put(4, soundPool.load(this.context, R.raw.e, 8));
                            soundIds.put(3, soundPool.load(this.context, R.raw.eb, 9));
                            soundIds.put(2, soundPool.load(this.context, R.raw.d, 10));
                            soundIds.put(1, soundPool.load(this.context, R.raw.db, 11));
                            soundIds.put(0, soundPool.load(this.context, R.raw.c, 12));

                            soundIds.put(15, soundPool.load(this.context, R.raw.error, 13));
                            soundIds.put(20, soundPool.load(this.context, R.raw.finger, 14));

                        }

                        // This order fixes each ornament's list index, which is also its sound key
                        // in soundIds.
                        ornaments.add(new Ornament(oneBitmap, oneTouchedBitmap, oneTargetBitmap, -45, 630, 206, 207, screenWidth, screenHeight, "1"));
                        ornaments.add(new Ornament(twoBitmap, twoTouchedBitmap, twoTargetBitmap, 204, 648, 209, 208, screenWidth, screenHeight, "2"));
                        ornaments.add(new Ornament(threeBitmap, threeTouchedBitmap, threeTargetBitmap, 440, 630, 209, 208, screenWidth, screenHeight, "3"));
                        ornaments.add(new Ornament(fourBitmap, fourTouchedBitmap, fourTargetBitmap, 27, 479, 187, 187, screenWidth, screenHeight, "4"));
                        ornaments.add(new Ornament(fiveBitmap, fiveTouchedBitmap, fiveTargetBitmap, 216, 488, 188, 187, screenWidth, screenHeight, "5"));
                        ornaments.add(new Ornament(sixBitmap, sixTouchedBitmap, sixTargetBitmap, 404, 477, 183, 183, screenWidth, screenHeight, "6"));
                        ornaments.add(new Ornament(sevenBitmap, sevenTouchedBitmap, sevenTargetBitmap, 108, 344, 160, 161, screenWidth, screenHeight, "7"));
                        ornaments.add(new Ornament(eightBitmap, eightTouchedBitmap, eightTargetBitmap, 232, 358, 161, 161, screenWidth, screenHeight, "8"));
                        ornaments.add(new Ornament(nineBitmap, nineTouchedBitmap, nineTargetBitmap, 356, 347, 164, 164, screenWidth, screenHeight, "9"));
                        ornaments.add(new Ornament(tenBitmap, tenTouchedBitmap, tenTargetBitmap, 303, 231, 144, 144, screenWidth, screenHeight, "10"));
                        ornaments.add(new Ornament(elevenBitmap, elevenTouchedBitmap, elevenTargetBitmap, 181, 229, 145, 145, screenWidth, screenHeight, "11"));
                        ornaments.add(new Ornament(twelveBitmap, twelveTouchedBitmap, twelveTargetBitmap, 239, 108, 145, 145, screenWidth, screenHeight, "12"));

                        // Scaled to the canvas here, while level backgrounds are scaled to
                        // screenWidth and screenHeight.
                        this.backgroundBitmap = Bitmap.createScaledBitmap(this.backgroundBitmap, canvas.getWidth(), canvas.getHeight(), true);
                        needsInit = false;

                    }


                    // On the first intro frame, recycles the previous background, reloads the
                    // tables, loads and scales the level background, and sends the level, ball
                    // count and goal. The level is padded to two digits: 7 becomes "07", 12 stays
                    // "12".
                    if (state == 4 && !freeMode) { //NOT FREE MODE

                        if (levelStart) {
                            backgroundBitmap.recycle();
                            loadLevelParams();
                            backgroundBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.background);
                            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, screenWidth, screenHeight, true);
                            message = handler.obtainMessage();
                            bundle.putString("STATE", "STATE_LEVELLING");
                            if (level < 10) {
                                bundle.putString("level", "0" + level);
                            } else {
                                bundle.putString("level", "" + level);
                            }
                            bundle.putString("balls", "" + ballCounts[level]);
                            bundle.putString("goal", "" + goals[level]);
                            message.setData(bundle);
                            handler.sendMessage(message);
                            levelStart = false;
                            System.gc();
                        }

                        // State 4 never calls tick, so these frames run unpaced. After the 66th
                        // frame, play starts with a new schedule and the score is shown.
                        frameCount++;
                        if (frameCount > 65) {
                            state = 5;
                            setupLevel();
                            updateScoreMessage(score);
                            levelStart = true;
                            frameCount = 0;
                        }

                    }


                    // Free mode skips the intro and the drop schedule entirely and goes straight
                    // to play.
                    if (state == 4 && freeMode && levelStart) { //FREE MODE COMMENCES HERE

                        backgroundBitmap.recycle();
                        backgroundBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.background);
                        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, screenWidth, screenHeight, true);
                        state = 5;
                        levelStart = true;
                        System.gc();

                    }


                    // When no track is playing, starts one chosen by level. Levels 0 and 1 share a
                    // track, and levels from 10 up pick one of ten at random.
                    if (state == 5 && !freeMode) {

                        if (musicEnabled) {

                            if (!isMusicPlaying()) {
                                if (music != null) {
                                    music.stop();
                                    music.release();
                                }

                                try {
                                    switch (level) {
                                        case 0:
                                            music = MediaPlayer.create(context, R.raw.one);


                                            break;
                                        case 1:
                                            music = MediaPlayer.create(context, R.raw.one);

                                            break;
                                        case 2:
                                            music = MediaPlayer.create(context, R.raw.two);

                                            break;
                                        case 3:
                                            music = MediaPlayer.create(context, R.raw.three);

                                            break;
                                        case 4:
                                            music = MediaPlayer.create(context, R.raw.four);
                                            break;
                                        case 5:
                                            music = MediaPlayer.create(context, R.raw.six);
                                            break;
                                        case 6:
                                            music = MediaPlayer.create(context, R.raw.seven);
                                            break;
                                        case 7:
                                            music = MediaPlayer.create(context, R.raw.eight);
                                            break;
                                        case 8:
                                            music = MediaPlayer.create(context, R.raw.nine);
                                            break;
                                        case 9:
                                            music = MediaPlayer.create(context, R.raw.ten);
                                            break;

                                        default:
                                            int index = randomInt(0, 9);
                                            switch (index) {
                                                case 0:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.one);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 1:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.two);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 2:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.three);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 3:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.four);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 4:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.five);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 5:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.six);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 6:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.seven);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 7:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.eight);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 8:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.nine);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 9:
                                                    try {
                                                        music = MediaPlayer.create(context, R.raw.ten);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                            }


                                            // Only the random branch sets the volume here. The
                                            // lines after the switch set it again for every case.
                                            this.music.setVolume(0.99f, 0.99f);
                                            break;

                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                this.music.setVolume(0.99f, 0.99f);
                                this.music.start();

                            }
                        }

                        // Sent once per play session, then cleared until the next win or loss.
                        if (gamingStatePending) {
                            message = handler.obtainMessage();
                            bundle.putString("STATE", "STATE_GAMING");
                            message.setData(bundle);
                            handler.sendMessage(message);
                            gamingStatePending = false;
                        }



                        // After the last drop, waits 51 frames, then sends the scores and decides.
                        // For example, 17 hits out of 30 reports 56 percent. Level 3 needs 70 * 30
                        // / 100 = 21 hits, so that is a loss and goes to state 8.
                        if (allPlaced) {

                            scoreDelayCounter++;
                            if (scoreDelayCounter > 50) {

                                message = handler.obtainMessage();
                                bundle.putString("STATE", "STATE_SCORING");
                                bundle.putString("balls", "" + ballCounts[level]);
                                bundle.putString("goal", "" + goals[level]);
                                int touched_percent = hitCount * 100 / ballCounts[level];
                                bundle.putString("touched",String.valueOf(touched_percent));
                                message.setData(bundle);
                                handler.sendMessage(message);


                                int goal_percent = goals[level];
                                int hitsNeeded = goal_percent * ballCounts[level] / 100;

                                if (hitCount >= hitsNeeded) {
                                    state = 6;
                                    // The win and loss tracks are gated by soundEnabled, and each
                                    // replaces any track that is playing.
                                    if (soundEnabled) {
                                        if (music != null) {
                                            music.stop();
                                            music.release();
                                        }
                                        music = MediaPlayer.create(context, R.raw.finnivoone);
                                        music.start();
                                    }

                                } else {
                                    state = 8;
                                    if (soundEnabled) {
                                        if (music != null) {
                                            music.stop();
                                            music.release();
                                        }
                                        music = MediaPlayer.create(context, R.raw.defaite);
                                        music.start();
                                    }
                                }
                                // Removes every sparkle, so none carry over into the next level.
                                this.clearSparkles();
                                System.gc();
                            }

                        }

                        // tick runs after the scoring check. On the frame that leaves play, it
                        // does no drop work, because its switch acts only in state 5.
                        try {
                            tick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }




                    }

                    // Free-mode play loops a randomly chosen track at a lower volume and sends the
                    // free-mode playing state once.
                    if (state == 5 && freeMode) {    //FREE MODE ONLY


                        if (musicEnabled) {

                            if (!isMusicPlaying()) {
                                if (music != null) {
                                    music.stop();
                                    music.release();
                                }

                                int index = randomInt(0, 9);
                                try {
                                    switch (index) {
                                        case 0:
                                            music = MediaPlayer.create(context, R.raw.one);

                                            break;
                                        case 1:
                                            music = MediaPlayer.create(context, R.raw.two);
                                            break;
                                        case 2:
                                            music = MediaPlayer.create(context, R.raw.three);

                                            break;
                                        case 3:
                                            music = MediaPlayer.create(context, R.raw.four);
                                            break;
                                        case 4:
                                            music = MediaPlayer.create(context, R.raw.five);

                                            break;
                                        case 5:
                                            music = MediaPlayer.create(context, R.raw.six);
                                            break;
                                        case 6:
                                            music = MediaPlayer.create(context, R.raw.seven);

                                            break;
                                        case 7:
                                            music = MediaPlayer.create(context, R.raw.eight);
                                            break;
                                        case 8:
                                            music = MediaPlayer.create(context, R.raw.nine);
                                            break;
                                        case 9:
                                            music = MediaPlayer.create(context, R.raw.ten);
                                            break;


                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                this.music.setVolume(0.69f, 0.69f);
                                this.music.start();
                                music.setLooping(true);
                            }
                        }
                        if (gamingStatePending) {
                            message = handler.obtainMessage();
                            bundle.putString("STATE", "STATE_GAMING_FREEMODE");
                            message.setData(bundle);
                            handler.sendMessage(message);
                            gamingStatePending = false;
                        }
                        try {
                            tick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Repeats every frame while waiting for a tap. It zeroes the counters so the
                    // next play starts its schedule from frame 0, and it re-arms the playing
                    // message.
                    if (state == 6 && !freeMode) {
                        allPlaced = false;
                        scoreDelayCounter = 0;
                        stepCounter = 0;
                        gamingStatePending = true;
                        System.gc();
                    }

                    if (state == 8 && !freeMode) {
                        allPlaced = false;
                        scoreDelayCounter = 0;
                        stepCounter = 0;
                        gamingStatePending = true;
                        System.gc();
                    }

                    // Advances the level, with 19 as the last; at 19 the same level repeats. It
                    // saves progress, stops the music and goes to the next intro.
                    if (state == 7 && !freeMode) {
                        if (level < 19) {
                            this.level++;
                        }
                        activity.saveProgress();
                        if (musicEnabled) {
                            if (music != null) {
                                music.stop();
                            }
                        }
                        state = 4;
                    }

                    // The background is drawn in every state. It is the splash until the first
                    // intro.
                    canvas.drawBitmap(backgroundBitmap, 0, 0, null);
                    canvas.save();


                    // Sparkles are drawn before the ornaments, so ornaments appear on top of them.
                    // Finished sparkles are pruned after drawing.
                    if (state == 5) {
                        drawSparkles(canvas);
                        drawOrnaments(canvas);
                          removeFinishedSparkles();


                    }

                    canvas.restore();

                }
            } finally {
                // Posted in finally, so the surface is released even when the frame body throws.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // Waits outside the surfaceHolder monitor, so touch events can still run while drawing
            // is suspended. An interrupt only prints and waits again.
            synchronized (lock) {
                while (suspended) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        System.out.println("Exception");
                    }
                }
            }
        }
    }
}
