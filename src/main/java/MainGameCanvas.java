import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// The primary rendering and input-handling game surface
public final class MainGameCanvas extends GameCanvas implements Runnable {
    /**
     * Drawn by paint in states 1, 2 and 3; run sets it to null once the fade to the menu
     * background has finished, so no later screen can draw it.
     */
    static Image splashImage;
    /**
     * Rebuilt on every paint in state 3 from the menu background's pixels with a new alpha; the
     * field only holds the image from one fade step to the next.
     */
    private static Image fadeImage;
    private static Runtime runtime = Runtime.getRuntime();
    /**
     * Scratch buffer shared by the HUD, the damage popups and the results table; every use starts
     * with setLength(0), so text from an earlier use never carries over.
     */
    static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Selects both the tick in run and the screen in paint. Going by the code, 6 is live play, 7
     * the level results, 4 the main menu, 8 and 20 the settings, 11 the instructions, 13 the level
     * intro on the map, 15 the map before entering a level, 16 closing text pages, 17 game over,
     * 18 loading, 21 the sound prompt, 23 the new-game confirmation, 1 to 3 the splash, and 0 a
     * pause in which neither the tick nor paint does anything.
     */
    static int gameState;
    /**
     * Millisecond countdown, lowered by 35 per tick in states 2 and 18; pressing fire in those
     * states sets it to 0 so the wait ends on the next tick.
     */
    private static int delayTimer = 3000;
    /**
     * Time of the last tick that ran to its end; the 35 ms throttle in run measures from it, and a
     * pass skipped by the throttle leaves it unchanged.
     */
    private static long lastFrameTime = 0L;
    /**
     * run keeps looping only while this field names the thread running it, so assigning a
     * different thread or null ends the old loop after its current pass.
     */
    private Thread gameThread;
    /**
     * 9999 means no game action; keyPressed and keyReleased never call getGameAction for the two
     * soft keys, so a soft key always leaves this at 9999.
     */
    private static int lastGameAction = 9999;
    // the game keys held, as GameCanvas key-state bits (UP_PRESSED, LEFT_PRESSED, ...)
    static int keyFlags = 0;
    /**
     * True from keyPressed until keyReleased; while it is false, updateHeldKeys reports every held
     * flag as false whatever key code it is given.
     */
    private static boolean keyHeld = false;
    /**
     * Set to 9999 by clearKeyState, which marks the current press as consumed so the later
     * switches in keyPressed see no key.
     */
    private static int lastKeyCode = 0;
    /**
     * These seven flags are recomputed by updateHeldKeys from the latest key code and game action
     * alone, so they describe one key at a time, unlike keyFlags, which can hold several
     * directions at once.
     */
    private static boolean softLeftHeld;
    private static boolean softRightHeld;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    /**
     * Counts 0, 1, 2, 3, then jumps to -3 and climbs again; drawArrows uses its absolute value,
     * which gives a wobble of 0 to 3 pixels.
     */
    private static int arrowShake = 0;
    /**
     * Set to 6 when left or right is pressed in a menu; updateArrowShake lowers both timers once
     * per call, and the matching arrow wobbles only while its timer is above 0.
     */
    private static int leftArrowTimer = 0;
    private static int rightArrowTimer = 0;
    private int screenWidth = 240;
    /**
     * Degrees of the three orbiting images on the game-over screen, advanced by 10 on each paint
     * in state 17.
     */
    private int angle;
    /**
     * Screen positions of the 11 markers on the level map, indexed by level number 0 to 10;
     * mapNodeY has the matching vertical positions.
     */
    private int[] mapNodeX;
    private int[] mapNodeY;
    /**
     * Cycles 0 to 8 on each map paint; the current level's marker is hidden while it is above 4,
     * which makes that marker blink.
     */
    private static int animTick = 0;
    /**
     * repaintTotal and repaintsLeft drive the splash rise, the splash shake and the fade to the
     * menu; paint reads their ratio in states 1 and 3 and whether repaintsLeft is above 0 in state
     * 2.
     */
    private static int repaintTotal = 0;
    private static int repaintsLeft = 0;
    /**
     * Cleared at the start of paint and set again at its end, so a paint request that arrives
     * while another paint is running returns without drawing.
     */
    private boolean paintReady;
    private static RecordStore settingsStore = null;
    /**
     * One handle shared by saveGame, loadGame and storeExists; loadGame and storeExists set it
     * back to null when they finish.
     */
    private static RecordStore saveStore = null;
    private static NetClient scoreScreen = null;
    /**
     * Whether store B holds a record, refreshed by showMainMenu; when it is false, menu entry 0
     * cannot be selected and the left and right wrap skips it.
     */
    private static boolean hasSave;
    /**
     * Index of the main-menu entry: it picks the frame of the menu label sprite and the action in
     * applyMenuSelection.
     */
    private static int menuSelection;
    /**
     * 0 is the music volume, 1 the effects volume, 2 vibration and 3 the entry that saves and
     * leaves the settings screen.
     */
    private static int settingsSelection;
    /**
     * Starts at 5 and is raised to 6 by initGame, so the menu entries run from 0 to 5, and entry 5
     * quits.
     */
    private static int optionCount = 5;
    static SoundManager soundManager = null;
    /**
     * Holds the most recent loader thread started for a new game, a level change or the next level
     * intro.
     */
    static Thread workerThread = null;
    /**
     * The running level; null while the main menu is shown, because showMainMenu releases it and
     * clears this field.
     */
    static GameWorld level = null;
    /**
     * The current text pager; each path that closes it calls release, sets this field to null and
     * asks for garbage collection.
     */
    static TextPager messageBox = null;
    /**
     * While true, the gameplay tick skips all updates and, in state 6, keyPressed only pages the
     * message box.
     */
    static boolean messageShown = false;
    /**
     * dialogWidth and dialogX size the score screen and the clip set by drawTransition;
     * dialogHeight and dialogY are written by drawTransition itself.
     */
    static int dialogWidth = 0;
    static int dialogHeight = 0;
    static int dialogX = 0;
    static int dialogY = 0;
    /**
     * Milliseconds into a dialog transition: drawTransition starts shrinking the frame above 500
     * and stops drawing it at 1000, and state 23 hides its soft-key labels once the value is above
     * 500.
     */
    static int transitionTime = 0;

    /**
     * Game loop for the thread started from the sound prompt: it busy-waits with Thread.yield,
     * runs one tick of the current state at most every 35 ms while this canvas is the current
     * display, and stamps lastFrameTime after each tick so the next wait is measured from it.
     */
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            Thread.yield();
            // one tick every 35 ms, only while this canvas is on screen
            if (gameState != 3 && System.currentTimeMillis() - lastFrameTime < 35L
                    || Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
                continue;
            }
            switch (gameState) {
                case 2:
                    {
                        // The splash stays in state 2 until delayTimer has run down by 35 per
                        // tick, or until fire in keyPressed sets it to 0.
                        if (delayTimer > 0) {
                            delayTimer -= 35;
                            break;
                        }
                        // The menu background must be loaded before state 3 starts, because paint
                        // in that state copies its pixels to build each fade image.
                        GameAssets.backgroundImage = App.loadImage("/s.png");
                        GameAssets.logoImage = App.loadImage("/214");
                        gameState = 3;
                        // Counts repaintsLeft up from 1 to 5 and paints each step at once with
                        // serviceRepaints, so paint computes alpha as 255 times left over total:
                        // 50, 101, 152, 203 and finally 255.
                        repaintTotal = 5;
                        repaintsLeft = 0;
                        do {
                            repaintsLeft++;
                            repaint();
                            serviceRepaints();
                        } while (repaintsLeft < repaintTotal);
                        // After the fade, state 18 loads the remaining resources; the splash image
                        // is dropped here and collection requested, since nothing draws it again.
                        gameState = 18;
                        splashImage = null;
                        System.gc();
                        repaint();
                        break;
                    }
                case 3:
                    // Reached only if the loop finds state 3 still set, which moves it straight on
                    // to loading.
                    gameState = 18;
                    repaint();
                    break;
                case 6:
                    // the tick holds the canvas, so exitToMenu on the event thread cannot drop the level under it
                    synchronized (this) {
                        GameWorld world = level;
                        // Both conditions are tested again inside the lock, because exitToMenu may
                        // have changed gameState while this thread waited; an open message box
                        // freezes the whole world, including the pools updated at the end.
                        if (!messageShown && gameState == 6) {
                            // The closing sequence advances only while endingTime is not negative;
                            // keyPressed sets it to 0 when the /end1.d text is closed.
                            if (world.endingActive && world.endingTime >= 0) {
                                world.endingTime += 35;
                                int sinceFirst;
                                // endingTime grows by exactly 35 per tick, so each window of 1 to
                                // 35 ms past a mark matches exactly one tick; at the first mark,
                                // for example, 525 minus 500 is 25, while the tick before gives
                                // 490 minus 500, below the window.
                                if ((sinceFirst = world.endingTime - 500) > 0 && sinceFirst <= 35) {
                                    world.addEndingFlyer(163);
                                }
                                int sinceSecond;
                                if ((sinceSecond = world.endingTime - 1250) > 0 && sinceSecond <= 35) {
                                    world.addEndingFlyer(151);
                                }
                                int sinceThird;
                                if ((sinceThird = world.endingTime - 2500) > 0 && sinceThird <= 35) {
                                    world.addEndingFlyer(147);
                                }
                                // After 3500 ms the ending character drifts 1 pixel left and 3 up
                                // per tick, leaving a burst trail; once it is more than 48 pixels
                                // left of or 72 above the camera, the last text loads, the win
                                // music starts and the sequence ends.
                                if (world.endingTime > 3500) {
                                    EntityTable objects = world.entities;
                                    objects.posX[objects.endingNpc]--;
                                    objects.posY[objects.endingNpc] -= 3;
                                    world.spawnBurst(objects.posX[objects.endingNpc] + objects.width[objects.endingNpc] / 2,
                                            objects.posY[objects.endingNpc] + objects.height[objects.endingNpc], 15983453, 12,
                                            GameAssets.sprites[205], false);
                                    if (objects.posX[objects.endingNpc] - world.camX < -48
                                            || objects.posY[objects.endingNpc] - world.camY < -72) {
                                        (messageBox = new TextPager()).load("/end2.d", 320 - 2 * GameAssets.panelCapHeight, true);
                                        soundManager.playWinMusic();
                                        world.endingActive = false;
                                    }
                                }
                            }
                            // exitCountdown at 0 or below means the level is being left: the level
                            // number is raised here, and the door code sets it to the target minus
                            // one beforehand, so it lands on the door's level. Level 11 is not
                            // sent to the results screen, and the l0 to l19 snapshots are deleted
                            // before the results.
                            if (gameState == 6) {
                                // Play time grows by 35 ms per tick of live play only; the results
                                // table shows it as minutes and seconds.
                                world.player.playTime += 35;
                                if (world.player.exitCountdown <= 0) {
                                    world.levelNumber++;
                                    if (world.levelNumber != 11) {
                                        for (int slot = 0; slot < 20; slot++) {
                                            deleteStore(new StringBuffer().append("l").append(slot).toString());
                                        }
                                        gameState = 7;
                                        world.resultsTimer = 1000;
                                        soundManager.playLevelCompleteMusic();
                                    }
                                }
                            }
                            Player2 player = world.player;
                            // The labelled block lets the attack and charge branches leave with
                            // break, which skips the reset to the idle animation at its end.
                            playerUpdate: {
                                if (gameState == 6 || gameState == 22) {
                                    // During the closing sequence input is ignored and only the
                                    // animation advances; the walk animation, kind 1, holds its
                                    // frame while the player is not moving.
                                    if (level.endingActive) {
                                        if (player.animFrame < player.animLength - 1) {
                                            if (player.animKind != 1 || player.velX != 0) {
                                                player.animFrame++;
                                            }
                                        } else {
                                            player.animFrame = 0;
                                        }
                                    } else {
                                        // Reads keyFlags rather than the held flags, so a diagonal
                                        // key or two keys held at once can move and jump in the
                                        // same tick.
                                        player.leftHeld = (keyFlags & LEFT_PRESSED) != 0;
                                        player.rightHeld = (keyFlags & RIGHT_PRESSED) != 0;
                                        player.upHeld = (keyFlags & UP_PRESSED) != 0;
                                        player.downHeld = (keyFlags & DOWN_PRESSED) != 0;
                                        player.fireHeld = (keyFlags & FIRE_PRESSED) != 0;
                                        if (player.invincibilityTicks > 0) {
                                            player.invincibilityTicks--;
                                        }
                                        if (player.dropTimer > 0) {
                                            player.dropTimer--;
                                        }
                                        if (player.hurtTimer > 0) {
                                            player.hurtTimer--;
                                        }
                                        // Steering, jumping and doors work only with lives left
                                        // and no attack under way; gravity and movement below
                                        // still run in both cases.
                                        if (player.lives > 0 && !player.attacking) {
                                            // Pressing against the facing direction only turns the
                                            // player that tick; speed builds from the next tick.
                                            // Speed grows by 14 only while it is below 65 in size,
                                            // so from rest it goes 14, 28, 42, 56 and stops at 70.
                                            if (player.leftHeld) {
                                                if (player.direction == 1) {
                                                    player.direction = 0;
                                                    player.setAnim(1);
                                                } else if (player.direction == 0) {
                                                    if (player.velX > -65) {
                                                        player.velX -= 14;
                                                    }
                                                    player.setAnim(1);
                                                }
                                            } else if (player.rightHeld) {
                                                if (player.direction == 0) {
                                                    player.direction = 1;
                                                    player.setAnim(1);
                                                } else if (player.direction == 1) {
                                                    if (player.velX < 65) {
                                                        player.velX += 14;
                                                    }
                                                    player.setAnim(1);
                                                }
                                            } else if (player.velX < 0) {
                                                player.velX += 28;
                                                if (player.velX > 0) {
                                                    player.velX = 0;
                                                }
                                            } else if (player.velX > 0) {
                                                player.velX -= 28;
                                                if (player.velX < 0) {
                                                    player.velX = 0;
                                                }
                                            }
                                            // Letting go of up while still rising clears
                                            // jumpTimer, which cancels the late boost and gives a
                                            // shorter jump.
                                            if (player.fallSpeed < 0 && !player.upHeld) {
                                                player.jumpTimer = 0;
                                            }
                                            // Leaving the ground sets an upward speed of 120 and
                                            // jumpTimer 4; if up stays held, the counter drops 4
                                            // to 3, 3 to 2, 2 to 1, and on the fourth tick it
                                            // finds 1 and sets the upward speed to 130 before
                                            // dropping to 0.
                                            if (player.upHeld) {
                                                if (player.grounded) {
                                                    player.jumpTimer = 4;
                                                    player.fallSpeed = -120;
                                                }
                                                if (player.jumpTimer > 0) {
                                                    if (player.jumpTimer == 1) {
                                                        player.fallSpeed = -130;
                                                    }
                                                    player.jumpTimer--;
                                                    if (player.animKind == 0) {
                                                        player.setAnim(1);
                                                        player.animFrame = 0;
                                                    }
                                                }
                                            }
                                            if (player.downHeld) {
                                                // touchedNpc holds -1979 when no character is
                                                // touched; otherwise that character's mode value
                                                // names the text file, so mode 7 would open /7.d.
                                                if (level.entities.touchedNpc != -1979) {
                                                    (messageBox = new TextPager())
                                                            .load(new StringBuffer().append("/")
                                                            .append(level.entities.mode[level.entities.touchedNpc]).append(".d")
                                                            .toString(), 320 - 2 * GameAssets.panelCapHeight, true);
                                                }
                                                int index;
                                                // A door with state 0 needs no key; otherwise the
                                                // player must hold key number state minus one, so
                                                // state 2 checks keys[1].
                                                if ((index = level.entities.findDoorAt(player.pixelX, player.pixelY)) != -1) {
                                                    boolean unlocked = level.entities.state[index] == 0;
                                                    if (!unlocked) {
                                                        unlocked = level.player.keys[level.entities.state[index] - 1] == 1;
                                                    }
                                                    if (unlocked) {
                                                        // The entry id is this door's targetGroup; initLevel
                                                        // places the player at the door in the destination
                                                        // whose group equals it.
                                                        byte entry = level.entities.targetGroup[index];
                                                        if (level.entities.timer[index] != 0) {
                                                            // door leading to another level
                                                            player.velX = 0;
                                                            player.fallSpeed = 0;
                                                            // Stats are kept whenever the current or the target
                                                            // level is above 10, and timer minus one gives the
                                                            // target, so a door timer of 12 leads to level 11.
                                                            player.keepInventory = level.levelNumber > 10;
                                                            int nextLevel = level.entities.timer[index] - 1;
                                                            player.keepInventory = player.keepInventory || nextLevel > 10;
                                                            // Normal levels go through the exit path: with a
                                                            // door timer of 4 the target is 3, the level number
                                                            // is set to 2 here, and the next tick raises it to 3
                                                            // and shows the results. If checkRequiredItems
                                                            // fails, nothing happens.
                                                            if (!player.keepInventory) {
                                                                if (Player2.checkRequiredItems()) {
                                                                    level.levelNumber = nextLevel - 1;
                                                                    player.exitCountdown = -1;
                                                                    gameState = 6;
                                                                }
                                                            } else {
                                                                // State 14 has no case in run, so the world stops
                                                                // while the current level is saved to l plus its
                                                                // number; the target is then loaded from its own
                                                                // snapshot if one exists, or built by a
                                                                // StateChangeThread.
                                                                gameState = 14;
                                                                keyFlags = 0;
                                                                MainMidlet.gameCanvas.saveGame(new StringBuffer().append("l").append(level.levelNumber)
                                                                        .toString());
                                                                String storeName;
                                                                if (storeExists(storeName = new StringBuffer().append("l").append(nextLevel)
                                                                        .toString())) {
                                                                    MainMidlet.gameCanvas.loadGame(storeName, entry, false);
                                                                } else {
                                                                    (workerThread = new StateChangeThread(player, nextLevel, entry)).start();
                                                                    Thread.yield();
                                                                }
                                                            }
                                                        } else {
                                                            // door leading elsewhere in the same level
                                                            int linked;
                                                            // Moves the player to the horizontal middle of the
                                                            // linked door, 2 pixels above its bottom, converted
                                                            // to sixteenths of a pixel by the shift; camLagY
                                                            // then holds how far the camera jumped.
                                                            if ((linked = level.entities.findLinkedDoor(index)) != -1) {
                                                                int oldCamY = level.camY;
                                                                level.camLagY = 0;
                                                                player.move(level.entities.posX[linked] + level.entities.width[linked] / 2 << 4,
                                                                        level.entities.posY[linked] + level.entities.height[linked] - 2 << 4,
                                                                        false);
                                                                player.updateCamera();
                                                                level.camLagY = level.camY - oldCamY;
                                                            }
                                                            // Clearing keyFlags stops a still-held down key from
                                                            // using the destination door on the next tick.
                                                            keyFlags = 0;
                                                        }
                                                    } else {
                                                        // A locked door shows text 32 for 140, plays a sound
                                                        // and drops all held keys, so the message does not
                                                        // repeat every tick.
                                                        level.addMessage(TextRenderer.getString("32"), 140);
                                                        soundManager.playSoundAsync(4, 10, 2);
                                                        keyFlags = 0;
                                                    }
                                                }
                                                // Each down press while dropTimer is 0 starts it
                                                // again at 5 ticks; the timer is lowered once per
                                                // tick above.
                                                if (player.dropTimer == 0) {
                                                    player.dropTimer = 5;
                                                    if (player.animKind == 0) {
                                                        player.setAnim(1);
                                                        player.animFrame = 0;
                                                    }
                                                }
                                            }
                                        }
                                        // Standing on something cancels any downward speed; in the
                                        // air gravity adds 14 per tick while the speed is below
                                        // 65, so it stops at 70 as walking does.
                                        if (player.standingOn != -1979) {
                                            if (player.fallSpeed > 0) {
                                                player.fallSpeed = 0;
                                            }
                                        } else if (player.fallSpeed < 65) {
                                            player.fallSpeed += 14;
                                        }
                                        // posX and velX are in the sixteenth-of-a-pixel units that
                                        // move takes elsewhere as pixel << 4; true is passed for
                                        // this normal step, while the teleports in this class pass
                                        // false.
                                        int nextX = player.posX + player.velX;
                                        int nextY = player.posY + player.fallSpeed;
                                        player.move(nextX, nextY, true);
                                        // A life is lost when the player falls more than two
                                        // sprite heights below the map or has fallen 240 or more;
                                        // the player then reappears at the node nearest the last
                                        // ground position.
                                        if (player.pixelY - 2 * player.spriteHeight > level.mapPixelHeight) {
                                            player.loseLife();
                                            int point = level.findNearestRespawn(player.lastGroundX, player.lastGroundY);
                                            player.move(level.nodeX[point] << 4, level.nodeY[point] << 4, false);
                                        } else if (player.fallDistance >= 240) {
                                            player.fallDistance = 0;
                                            player.loseLife();
                                            int point = level.findNearestRespawn(player.lastGroundX, player.lastGroundY);
                                            player.move(level.nodeX[point] << 4, level.nodeY[point] << 4, false);
                                        } else {
                                            // Frame counts per animation: kinds 0 and 3 have 10
                                            // steps, 1 has 12, 4 has 8 and any other 1;
                                            // drawGameWorld divides the step by 5 or 2 to get the
                                            // sprite frame.
                                            player.animLength = 1;
                                            switch (player.animKind) {
                                                case 0:
                                                case 3:
                                                    player.animLength = 10;
                                                    break;
                                                case 1:
                                                    player.animLength = 12;
                                                    break;
                                                case 4:
                                                    player.animLength = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (player.animFrame < player.animLength - 1) {
                                                if (player.animKind != 1 || player.velX != 0) {
                                                    player.animFrame++;
                                                }
                                            } else {
                                                player.animFrame = 0;
                                            }
                                            // A charge grows by one per tick up to 20 while fire
                                            // is held, and only if magic is above -1, the value
                                            // that also hides the magic bar.
                                            if (player.charge > 0 && !player.attacking) {
                                                if (player.charge < 20 && player.fireHeld && player.magic > -1) {
                                                    player.charge++;
                                                    int dir = player.direction == 1 ? -1 : 1;
                                                    level.spawnSparks(player.pixelX + 12 * dir, player.pixelY, 5, false);
                                                }
                                                // Letting go of fire turns the charge into an attack
                                                // starting at step 0 of animation 4.
                                                if (!player.fireHeld) {
                                                    player.setAnim(4);
                                                    player.attacking = true;
                                                    player.animFrame = 0;
                                                }
                                            } else {
                                                // The attack runs through steps 0 to 7 of animation
                                                // 4; steps 2 and 3 are the hit window, and while
                                                // attackCooldown is above 0 in that window the step
                                                // is held and the cooldown lowered instead.
                                                if (player.attacking) {
                                                    if (player.animFrame != 2 && player.animFrame != 3 || player.attackCooldown <= 0) {
                                                        if (player.animFrame == 3) {
                                                            byte dir = player.direction;
                                                            // The shot leaves on step 3 if charge is above 5 and
                                                            // magic above 0: a full charge of 20 with 3 magic
                                                            // gives sprite 173 with damage 5 for 3 magic; above
                                                            // 10 with 2 magic gives sprite 172 with damage 2 for
                                                            // 2; otherwise sprite 171 costs 1.
                                                            if (player.charge > 5 && player.magic > 0) {
                                                                int shot = level.projectiles.spawn(player.pixelX
                                                                        + 17 * (player.direction == 0 ? -1 : 1), player.pixelY - 14, dir,
                                                                        0);
                                                                if (player.charge == 20 && player.magic >= 3) {
                                                                    soundManager.playSoundAsync(0, 0, 2);
                                                                    if (shot != -1) {
                                                                        level.projectiles.setSprite(shot, GameAssets.sprites[173]);
                                                                        level.projectiles.damage[shot] = 5;
                                                                    }
                                                                    player.useMagic(3);
                                                                } else if (player.charge > 10 && player.magic >= 2) {
                                                                    soundManager.playSoundAsync(0, 0, 2);
                                                                    if (shot != -1) {
                                                                        level.projectiles.setSprite(shot, GameAssets.sprites[172]);
                                                                        level.projectiles.damage[shot] = 2;
                                                                    }
                                                                    player.useMagic(2);
                                                                } else {
                                                                    soundManager.playSoundAsync(0, 1, 2);
                                                                    if (shot != -1) {
                                                                        level.projectiles.setSprite(shot, GameAssets.sprites[171]);
                                                                    }
                                                                    player.useMagic(1);
                                                                }
                                                            }
                                                        }
                                                        // Step 7 wraps to 0 on the next tick, which ends the
                                                        // attack, clears the charge and returns to the idle
                                                        // animation.
                                                        if (player.animFrame == 0) {
                                                            player.charge = 0;
                                                            player.attacking = false;
                                                            if (player.animKind == 4) {
                                                                player.setAnim(0);
                                                            }
                                                        }
                                                        break playerUpdate;
                                                    }
                                                    player.attackCooldown--;
                                                    break playerUpdate;
                                                }
                                                // Pressing fire with no charge and no attack starts
                                                // a charge at 1; holding it then grows the charge on
                                                // later ticks.
                                                if (player.fireHeld) {
                                                    player.animFrame = 0;
                                                    player.attacking = false;
                                                    player.charge = 1;
                                                    break playerUpdate;
                                                }
                                            }
                                            // A grounded, motionless player that is not attacking
                                            // falls back to the idle animation from its first
                                            // frame.
                                            if (player.animKind != 0 && player.velX == 0 && player.grounded && !player.attacking) {
                                                player.setAnim(0);
                                                player.animFrame = 0;
                                            }
                                        }
                                    }
                                }
                            }
                            // hitting is true only on attack steps 2 and 3 with no cooldown;
                            // drawGameWorld reads it to decide whether the player strikes a target
                            // node.
                            player.hitting = player.attacking && (player.animFrame == 2 || player.animFrame == 3)
                                    && player.attackCooldown <= 0;
                            // The level's pools move after the player every tick, so they react to
                            // the player's new position.
                            world.entities.update();
                            world.projectiles.update();
                            world.pickups.update();
                            world.enemies.updateEntities();
                            world.updateMessages();
                        }
                    }
                    // falls through to repaint
                case 4:
                case 8:
                case 11:
                case 15:
                case 16:
                case 17:
                case 23:
                    repaint();
                    break;
                case 7:
                    repaint();
                    break;
                case 18:
                    {
                        // Resources load on the first tick in state 18 only; after the splash
                        // delayTimer is already 0, so the menu opens at once, and continue skips
                        // stamping lastFrameTime.
                        if (!GameAssets.loaded) {
                            soundManager.ensureMusicPlaying();
                            GameAssets.loadResources();
                        }
                        if (delayTimer > 0) {
                            delayTimer -= 35;
                            break;
                        }
                        showMainMenu(false);
                        continue;
                    }
                default:
                    break;
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Soft keys are matched by absolute value, so key codes -6 and 6 both count as the left soft
     * key; every other flag accepts either its keypad digit or its game action. Passing 9999 with
     * no game action set clears all seven flags.
     */
    private static void updateHeldKeys(int keyCode) {
        softLeftHeld = keyHeld && Math.abs(keyCode) == Math.abs(-6);
        softRightHeld = keyHeld && Math.abs(keyCode) == Math.abs(-7);
        fireHeld = keyHeld && (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE);
        leftHeld = keyHeld && (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT);
        rightHeld = keyHeld && (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT);
        upHeld = keyHeld && (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP);
        downHeld = keyHeld && (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN);
    }

    /**
     * Consumes the current press: with the key code and game action at 9999, the later switches in
     * keyPressed and any code that reads the held flags see no key until the next event.
     */
    private void clearKeyState() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateHeldKeys(9999);
        repaint();
    }

    /**
     * Handles a press in three passes over gameState, for startup, menus and play; each pass
     * recomputes the held flags from lastKeyCode, so a state set by one pass is handled by the
     * next unless clearKeyState has consumed the key in between.
     */
    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        lastGameAction = 9999;
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(lastKeyCode);
        }
        // During the splash and loading, fire only cuts the remaining delay.
        int code = lastKeyCode;
        switch (gameState) {
            case 2:
            case 18:
                updateHeldKeys(code);
                if (fireHeld) {
                    delayTimer = 0;
                }
                break;
            case 21:
                // sound on/off prompt at startup
                if (Math.abs(code) == Math.abs(-6)) {
                    SoundManager.musicEnabled = true;
                    if (SoundManager.musicVolume <= 0) {
                        SoundManager.musicVolume = 70;
                    }
                    SoundManager.soundEnabled = true;
                    if (SoundManager.sfxVolume <= 0) {
                        SoundManager.sfxVolume = 70;
                    }
                    saveSettings();
                    soundManager.ensureMusicPlaying();
                    gameState = 1;
                    delayTimer = 3000;
                }
                if (Math.abs(code) == Math.abs(-7)) {
                    SoundManager.musicEnabled = false;
                    SoundManager.musicVolume = 0;
                    SoundManager.soundEnabled = false;
                    SoundManager.sfxVolume = 0;
                    saveSettings();
                    gameState = 1;
                    delayTimer = 3000;
                }
                clearKeyState();
                // After a choice, the game thread starts and two splash phases are painted on this
                // thread: 20 synchronous frames of the image rising in state 1, then state 2 with
                // a 6000 ms hold and 20 frames of shaking.
                if (gameState == 1) {
                    gameThread = new Thread(this);
                    gameThread.start();
                    repaintTotal = 20;
                    repaintsLeft = 20;
                    flushRepaints();
                    delayTimer = 6000;
                    gameState = 2;
                    repaintTotal = 20;
                    repaintsLeft = 20;
                    flushRepaints();
                }
                break;
            default:
                break;
        }
        // lastKeyCode is 9999 here if the first pass consumed the key, so a press that left the
        // sound prompt does not also act in the menu.
        code = lastKeyCode;
        updateHeldKeys(code);
        switch (gameState) {
            case 4:
                // Left steps down to the lowest allowed entry and then wraps to the last; without
                // a save the lowest is 1, so left from 1 goes to 5.
                if (leftHeld) {
                    leftArrowTimer = 6;
                    arrowShake = 0;
                    if (menuSelection > (hasSave ? 0 : 1)) {
                        menuSelection--;
                    } else {
                        menuSelection = optionCount - 1;
                    }
                    clearKeyState();
                    break;
                }
                if (rightHeld) {
                    rightArrowTimer = 6;
                    arrowShake = 0;
                    // Right past the last entry wraps to 0 with a save and to 1 without one.
                    menuSelection = menuSelection < optionCount - 1 ? menuSelection + 1 : hasSave ? 0 : 1;
                    clearKeyState();
                    break;
                }
                // Entries 2 and 5 leave gameState at 0 for the score screen or quitting, and then
                // the key state is not cleared.
                if (fireHeld) {
                    applyMenuSelection();
                    if (gameState != 0) {
                        clearKeyState();
                    }
                }
                break;
            case 8:
            case 20:
                // Fire on entry 3 saves the settings, restarts the menu music and returns to the
                // main menu.
                if (fireHeld && settingsSelection == 3) {
                    saveSettings();
                    gameState = 4;
                    soundManager.ensureMusicPlaying();
                    clearKeyState();
                    break;
                }
                // Left and right cycle the settings entries 0 to 3 with wraparound.
                if (leftHeld) {
                    leftArrowTimer = 6;
                    arrowShake = 0;
                    if (settingsSelection > 0) {
                        settingsSelection--;
                    } else {
                        settingsSelection = 3;
                    }
                    clearKeyState();
                }
                if (rightHeld) {
                    rightArrowTimer = 6;
                    arrowShake = 0;
                    if (settingsSelection < 3) {
                        settingsSelection++;
                    } else {
                        settingsSelection = 0;
                    }
                    clearKeyState();
                }
                // Up or fire raises a volume through 0, 30, 70, 100 and back to 0, turning it on
                // when it leaves 0 and off when it returns. Music takes the new level at once,
                // effects play a click at the new level, and vibration toggles and buzzes for 200
                // ms when it turns on.
                if (upHeld || fireHeld) {
                    if (settingsSelection == 0) {
                        if (SoundManager.musicVolume == 0) {
                            SoundManager.musicVolume = 30;
                            SoundManager.musicEnabled = true;
                        } else if (SoundManager.musicVolume == 30) {
                            SoundManager.musicVolume = 70;
                        } else if (SoundManager.musicVolume == 70) {
                            SoundManager.musicVolume = 100;
                        } else if (SoundManager.musicVolume == 100) {
                            SoundManager.musicVolume = 0;
                            SoundManager.musicEnabled = false;
                        }
                        SoundManager.setMusicVolume(SoundManager.musicVolume);
                    }
                    if (settingsSelection == 1) {
                        if (SoundManager.sfxVolume == 0) {
                            SoundManager.sfxVolume = 30;
                            SoundManager.soundEnabled = true;
                        } else if (SoundManager.sfxVolume == 30) {
                            SoundManager.sfxVolume = 70;
                        } else if (SoundManager.sfxVolume == 70) {
                            SoundManager.sfxVolume = 100;
                        } else if (SoundManager.sfxVolume == 100) {
                            SoundManager.sfxVolume = 0;
                            SoundManager.soundEnabled = false;
                        }
                        soundManager.playClick();
                    }
                    if (settingsSelection == 2 && (SoundManager.vibrateEnabled = !SoundManager.vibrateEnabled)) {
                        SoundManager.vibrate(200);
                    }
                    clearKeyState();
                }
                // Down runs the same steps backwards, so from 0 it jumps to 100 and turns the
                // sound on; vibration toggles without a test buzz.
                if (downHeld) {
                    if (settingsSelection == 0) {
                        if (SoundManager.musicVolume == 100) {
                            SoundManager.musicVolume = 70;
                        } else if (SoundManager.musicVolume == 70) {
                            SoundManager.musicVolume = 30;
                        } else if (SoundManager.musicVolume == 30) {
                            SoundManager.musicVolume = 0;
                            SoundManager.musicEnabled = false;
                        } else if (SoundManager.musicVolume == 0) {
                            SoundManager.musicVolume = 100;
                            SoundManager.musicEnabled = true;
                        }
                        SoundManager.setMusicVolume(SoundManager.musicVolume);
                    }
                    if (settingsSelection == 1) {
                        if (SoundManager.sfxVolume == 100) {
                            SoundManager.sfxVolume = 70;
                        } else if (SoundManager.sfxVolume == 70) {
                            SoundManager.sfxVolume = 30;
                        } else if (SoundManager.sfxVolume == 30) {
                            SoundManager.sfxVolume = 0;
                            SoundManager.soundEnabled = false;
                        } else if (SoundManager.sfxVolume == 0) {
                            SoundManager.sfxVolume = 100;
                            SoundManager.soundEnabled = true;
                        }
                        soundManager.playClick();
                    }
                    if (settingsSelection == 2) {
                        SoundManager.vibrateEnabled = !SoundManager.vibrateEnabled;
                    }
                    clearKeyState();
                }
                break;
            case 11:
                {
                    // Up and down page the instructions; fire or the left soft key close them and
                    // go back to the main menu.
                    pageMessageBox();
                    if (!fireHeld && !softLeftHeld) {
                        break;
                    }
                    messageBox.release();
                    messageBox = null;
                    System.gc();
                    menuSelection = 4;
                    showMainMenu(false);
                    clearKeyState();
                    break;
                }
            case 23:
                // The left soft key confirms a new game, which replaces the save; the right soft
                // key returns to the menu.
                if (softLeftHeld) {
                    messageBox.release();
                    messageBox = null;
                    System.gc();
                    startNewGame();
                    break;
                }
                if (softRightHeld) {
                    messageBox.release();
                    messageBox = null;
                    System.gc();
                    gameState = 4;
                    repaint();
                }
                break;
            default:
                break;
        }
        // Third pass, for play, the map, the results and the closing screens.
        code = lastKeyCode;
        updateHeldKeys(code);
        switch (gameState) {
            case 6:
                // While a text box is open during play, keys only page and close it; closing
                // /end1.d starts the closing sequence and closing /end2.d ends the game.
                if (messageShown) {
                    pageMessageBox();
                    if (fireHeld) {
                        String path = messageBox.path;
                        messageBox.release();
                        messageBox = null;
                        System.gc();
                        level.hudDirty = true;
                        if (path.compareTo("/end1.d") == 0) {
                            level.endingTime = 0;
                        }
                        if (path.compareTo("/end2.d") == 0) {
                            MainMidlet.gameCanvas.finishGame();
                        }
                    }
                    return;
                }
                // The diagonal keypad digits set two directions and clear the opposite two: 9 sets
                // down and right and clears up and left.
                if (code == Canvas.KEY_NUM9) {
                    keyFlags = (keyFlags | DOWN_PRESSED | RIGHT_PRESSED) & ~(UP_PRESSED | LEFT_PRESSED);
                } else if (code == Canvas.KEY_NUM3) {
                    keyFlags = (keyFlags | UP_PRESSED | RIGHT_PRESSED) & ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (code == Canvas.KEY_NUM7) {
                    keyFlags = (keyFlags | DOWN_PRESSED | LEFT_PRESSED) & ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (code == Canvas.KEY_NUM1) {
                    keyFlags = (keyFlags | UP_PRESSED | LEFT_PRESSED) & ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (code != Canvas.KEY_NUM8 && lastGameAction != Canvas.DOWN) {
                    if (code != Canvas.KEY_NUM2 && lastGameAction != Canvas.UP) {
                        if (code != Canvas.KEY_NUM4 && lastGameAction != Canvas.LEFT) {
                            if (code != Canvas.KEY_NUM6 && lastGameAction != Canvas.RIGHT) {
                                if (code == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
                                    keyFlags |= FIRE_PRESSED;
                                }
                            } else {
                                keyFlags = (keyFlags | RIGHT_PRESSED) & ~LEFT_PRESSED;
                            }
                        } else {
                            keyFlags = (keyFlags | LEFT_PRESSED) & ~RIGHT_PRESSED;
                        }
                    } else {
                        keyFlags |= UP_PRESSED;
                    }
                } else {
                    keyFlags |= DOWN_PRESSED;
                }
                // Either soft key leaves play for the main menu, which saves the game first,
                // except during the closing sequence.
                if (!softLeftHeld && !softRightHeld || level.endingActive) {
                    break;
                }
                exitToMenu(false);
                return;
            case 7:
                // On the results screen, fire or the right soft key show the next level's intro
                // and start a RedrawThread.
                if (!softRightHeld && !fireHeld) {
                    break;
                }
                showLevelIntro(false);
                (workerThread = new RedrawThread(this)).start();
                Thread.yield();
                return;
            case 13:
                // During the level intro keys only page the text.
                pageMessageBox();
                return;
            case 15:
                pageMessageBox();
                // Fire closes the intro text; with the text gone, the right soft key frees the
                // map, stops the music, switches to play and saves to store B.
                if (fireHeld) {
                    if (messageBox == null) {
                        break;
                    }
                    messageBox.release();
                    messageBox = null;
                    System.gc();
                }
                if (softRightHeld && !messageShown) {
                    if (messageBox != null) {
                        messageBox.release();
                        messageBox = null;
                    }
                    GameAssets.mapImage = null;
                    App.collectGarbage();
                    SoundManager.stopMusic();
                    gameState = 6;
                    saveGame("B");
                    clearKeyState();
                    return;
                }
                break;
            case 16:
                // Up and down page the closing text; fire or the right soft key close it and
                // finish the game.
                if (downHeld) {
                    if (messageBox.currentPage < messageBox.pageCount - 1) {
                        messageBox.currentPage++;
                        clearKeyState();
                    }
                } else if (upHeld && messageBox.currentPage > 0) {
                    messageBox.currentPage--;
                    clearKeyState();
                }
                if (!softRightHeld && !fireHeld) {
                    break;
                }
                messageBox.release();
                messageBox = null;
                System.gc();
                finishGame();
                return;
            case 17:
                // Fire drops the three game-over images before finishing the game.
                if (fireHeld) {
                    GameAssets.gameOverImage = null;
                    GameAssets.gameOverOrbitImage = null;
                    GameAssets.gameOverCaption = null;
                    finishGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the main-menu entry under menuSelection: 0, offered only with a save, builds a new
     * world, shows its intro and loads with NewGameLoader; 1 asks for confirmation when a save
     * exists; 2 opens the score screen; 3 the settings; 4 the instructions from /ins.d; and 5
     * quits. The console lines print free memory around the world's creation.
     */
    private void applyMenuSelection() {
        if (menuSelection == 0) {
            System.out.println(new StringBuffer().append("newGame() - in ").append(runtime.freeMemory()).toString());
            System.out.println(new StringBuffer().append("1 [").append(runtime.freeMemory()).append("]").toString());
            level = new GameWorld();
            System.out.println(new StringBuffer().append("2 [").append(runtime.freeMemory()).append("]").toString());
            showLevelIntro(true);
            System.out.println(new StringBuffer().append("3 [").append(runtime.freeMemory()).append("]").toString());
            (workerThread = new NewGameLoader(this)).start();
            Thread.yield();
            System.out.println(new StringBuffer().append("5 [").append(runtime.freeMemory()).append("]").toString());
        }
        if (menuSelection == 1) {
            if (hasSave) {
                (messageBox = new TextPager()).textBuffer.setLength(0);
                messageBox.textBuffer.append(TextRenderer.getString("40"));
                messageBox.textBuffer.append(" ");
                messageBox.init(320 - 2 * GameAssets.panelCapHeight, true);
                messageBox.showContinueMarker = false;
                gameState = 23;
                repaint();
                return;
            }
            startNewGame();
            return;
        }
        if (menuSelection == 4) {
            try {
                (messageBox = new TextPager()).load("/ins.d", 320 - 2 * GameAssets.panelCapHeight, true);
            } catch (Exception e) {
            }
            gameState = 11;
            return;
        }
        if (menuSelection == 3) {
            settingsSelection = 0;
            gameState = 8;
            return;
        }
        if (menuSelection == 2) {
            gameState = 0;
            createScoreScreen();
            Display.getDisplay(MainMidlet.instance).setCurrent(scoreScreen);
            scoreScreen.show();
            Thread.yield();
            return;
        }
        if (menuSelection == 5) {
            gameState = 0;
            MainMidlet.quit();
        }
    }

    /**
     * Moves the message box one page, within the range 0 to pageCount minus 1, and consumes the
     * key only when the page actually changes.
     */
    private void pageMessageBox() {
        if (messageBox == null) {
            return;
        }
        if (downHeld) {
            if (messageBox.currentPage < messageBox.pageCount - 1) {
                messageBox.currentPage++;
                clearKeyState();
                return;
            }
        } else if (upHeld && messageBox.currentPage > 0) {
            messageBox.currentPage--;
            clearKeyState();
        }
    }

    /**
     * Clears the keyFlags bits of the released key by the same digit and game-action rules as
     * keyPressed, so releasing 9 drops both right and down; then every held flag is cleared.
     */
    protected final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(keyCode);
        }
        if (keyCode == Canvas.KEY_NUM9) {
            keyFlags &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyFlags &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode != Canvas.KEY_NUM8 && lastGameAction != Canvas.DOWN) {
            if (keyCode != Canvas.KEY_NUM2 && lastGameAction != Canvas.UP) {
                if (keyCode != Canvas.KEY_NUM4 && lastGameAction != Canvas.LEFT) {
                    if (keyCode != Canvas.KEY_NUM6 && lastGameAction != Canvas.RIGHT) {
                        if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
                            keyFlags &= ~FIRE_PRESSED;
                        }
                    } else {
                        keyFlags &= ~RIGHT_PRESSED;
                    }
                } else {
                    keyFlags &= ~LEFT_PRESSED;
                }
            } else {
                keyFlags &= ~UP_PRESSED;
            }
        } else {
            keyFlags &= ~DOWN_PRESSED;
        }
        keyHeld = false;
        updateHeldKeys(keyCode);
    }

    /**
     * Draws a 104-pixel bar in the bottom-left corner with the text centred in it, using the
     * height of sprite 209 for the bar and the text line.
     */
    private void drawLeftSoftKey(Graphics g, String text) {
        int height = GameAssets.sprites[209].getHeight();
        int y = 320 - height;
        drawBar(g, 0, y, 104);
        int textWidth = TextRenderer.textWidth(text);
        g.setColor(16763392);
        TextRenderer.drawText(text, (104 - textWidth) / 2, y + (height - TextRenderer.lineHeight) / 2, g);
    }

    /**
     * The bar spans x 136 to 240; the text starts at 240 minus (width plus 104) / 2, which equals
     * 136 plus (104 minus width) / 2, so it is centred in the bar.
     */
    private void drawRightSoftKey(Graphics g, String text) {
        int height = GameAssets.sprites[209].getHeight();
        int y = 320 - height;
        drawBar(g, 136, y, 104);
        int textWidth = TextRenderer.textWidth(text);
        g.setColor(16763392);
        TextRenderer.drawText(text, 240 - (textWidth + 104) / 2, y + (height - TextRenderer.lineHeight) / 2, g);
    }

    /**
     * Draws the framed panel against the right edge of the screen, raising its height to at least
     * the two end caps; the body lies between the top cap, frame 0, and the bottom cap, frame 1.
     */
    private static void drawDialogFrame(Graphics g, int y, int height) {
        g.setClip(0, 0, 240, 320);
        if (height < 2 * GameAssets.panelCapHeight) {
            height = 2 * GameAssets.panelCapHeight;
        }
        int x = 240 - GameAssets.panelWidth;
        g.setColor(15982542);
        g.fillRect(x + 14, y + GameAssets.panelCapHeight, GameAssets.panelWidth - 28, height - 2 * GameAssets.panelCapHeight);
        g.setColor(11574154);
        g.drawRect(x + 13, y + GameAssets.panelCapHeight - 1, GameAssets.panelWidth - 28, height - 2 * GameAssets.panelCapHeight + 1);
        g.setColor(0);
        g.fillRect(x + 12, y + GameAssets.panelCapHeight, 1, height - 2 * GameAssets.panelCapHeight);
        g.fillRect(x + 12 + GameAssets.panelWidth - 28 + 2, y + GameAssets.panelCapHeight, 1, height - 2 * GameAssets.panelCapHeight);
        GameAssets.panelCapSprite.setFrame(0);
        GameAssets.panelCapSprite.setPosition(x, y);
        GameAssets.panelCapSprite.paint(g);
        GameAssets.panelCapSprite.setFrame(1);
        GameAssets.panelCapSprite.setPosition(x, y + height - GameAssets.panelCapHeight);
        GameAssets.panelCapSprite.paint(g);
    }

    /**
     * Centres a dialog of the given height and shrinks it toward its middle once transitionTime is
     * above 500: at 750 ms a height of 200 gives a shrink of 100, and at 1000 ms the full 200,
     * when the frame is no longer drawn. The clip is then set to the frame's inside, 6 pixels in
     * on each side.
     */
    final void drawTransition(Graphics g, int height) {
        dialogHeight = height;
        dialogY = (320 - dialogHeight) / 2;
        g.setClip(0, 0, 240, 320);
        int shrink = 0;
        if (transitionTime > 500) {
            shrink = ((transitionTime - 500) / 10 << 8 << 8) / 12800 * (height << 8) >> 8 >> 8;
        }
        if (transitionTime < 1000) {
            drawDialogFrame(g, dialogY + shrink / 2, dialogHeight - shrink);
            g.setClip(dialogX + 6, dialogY + 6, dialogWidth - 12, dialogHeight - shrink - 12);
        }
    }

    /**
     * Does nothing while both arrow timers are 0, so the wobble freezes wherever it is; otherwise
     * it lowers both timers and steps arrowShake.
     */
    private static void updateArrowShake() {
        if (leftArrowTimer == 0 && rightArrowTimer == 0) {
            return;
        }
        if (leftArrowTimer > 0) {
            leftArrowTimer--;
        }
        if (rightArrowTimer > 0) {
            rightArrowTimer--;
        }
        if (arrowShake < 3) {
            arrowShake++;
            return;
        }
        arrowShake = -3;
    }

    /**
     * Draws a bar of the given width from the two end frames of sprite 209 with three filled bands
     * between them, at the fixed offsets 1, 3 and 6 from the top.
     */
    private static void drawBar(Graphics g, int x, int y, int width) {
        Sprite sprite;
        int capWidth = (sprite = GameAssets.sprites[209]).getWidth();
        int height = sprite.getHeight();
        g.setColor(0);
        int innerX = x + capWidth;
        int innerWidth = width - capWidth * 2;
        g.fillRect(innerX, y + 1, innerWidth, height - 2);
        g.setColor(7548175);
        g.fillRect(innerX, y + 3, innerWidth, 3);
        g.setColor(3214592);
        g.fillRect(innerX, y + 6, innerWidth, 17);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(1);
        sprite.setPosition(x + width - capWidth, y);
        sprite.paint(g);
    }

    /**
     * Clears the full screen to black and draws the menu background against the top-right corner,
     * if it is loaded.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (GameAssets.backgroundImage != null) {
            g.drawImage(GameAssets.backgroundImage, 240, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Steps the wobble, then draws the arrow at x and its mirror at the same distance from the
     * right edge; each moves outward by the wobble only while its own timer runs.
     */
    private static void drawArrows(Graphics g, int x, int y) {
        updateArrowShake();
        int leftShake = 0;
        if (leftArrowTimer > 0) {
            leftShake = Math.abs(arrowShake);
        }
        Sprite sprite;
        (sprite = GameAssets.sprites[210]).setTransform(Sprite.TRANS_NONE);
        sprite.setPosition(x - leftShake, y);
        sprite.paint(g);
        int rightShake = 0;
        if (rightArrowTimer > 0) {
            rightShake = Math.abs(arrowShake);
        }
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(240 - x - sprite.getWidth() + rightShake, y);
        sprite.paint(g);
    }

    /**
     * Tests a world-space rectangle against the 240 by 320 camera view, counting rectangles that
     * just touch an edge as visible; state 22 treats everything as visible.
     */
    static final boolean isOnScreen(int x, int y, int width, int height) {
        if (gameState == 22) {
            return true;
        }
        if (x > level.camX + 240) {
            return false;
        }
        if (x + width < level.camX) {
            return false;
        }
        if (y > level.camY + 320) {
            return false;
        }
        if (y + height < level.camY) {
            return false;
        }
        return true;
    }

    /**
     * Draws the level in layers: backdrop, tile layers, puffs, entities, enemies, pickups,
     * projectiles, player, particles, popups, messages, target nodes, then the HUD and any text
     * box. Drawing also changes game state: active and visible flags, gate and popup timers,
     * target hits, hint timers and the player's pulse, so these advance once per paint.
     */
    private void drawGameWorld(Graphics g) {
        // World drawing is clipped below the HUD and shifted down by hudOffset, so world y 0
        // appears just under the HUD.
        g.setClip(0, level.hudOffset, 240, 320);
        if (GameAssets.backdropImage != null) {
            g.drawImage(GameAssets.backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        GameWorld.layerManager.paint(g, -level.camX, -level.camY + level.hudOffset);
        GameWorld world = level;
        // A puff shows frame 3 for ages 0 to 3, then frames 2, 1 and 0 every four more, holding
        // frame 0 from age 12.
        for (int row = world.puffX.length - 1; row >= 0; row--) {
            if (world.puffRowState[row] != -1979) {
                for (int col = world.puffX[row].length - 1; col >= 0; col--) {
                    if (world.puffX[row][col] != -1979) {
                        int drawY = world.puffY[row][col] - level.camY;
                        if (world.puffAge[row][col] < 4) {
                            GameAssets.sprites[176].setFrame(3);
                        } else if (world.puffAge[row][col] < 8) {
                            GameAssets.sprites[176].setFrame(2);
                        } else if (world.puffAge[row][col] < 12) {
                            GameAssets.sprites[176].setFrame(1);
                        } else {
                            GameAssets.sprites[176].setFrame(0);
                        }
                        GameAssets.sprites[176].setPosition(world.puffX[row][col] - level.camX, drawY);
                        GameAssets.sprites[176].paint(g);
                    }
                }
            }
        }
        EntityTable objects = level.entities;
        for (int i = objects.posX.length - 1; i >= 0; i--) {
            if (objects.posX[i] != -1979) {
                // Every entity is marked inactive first and active only if it is drawn this paint.
                objects.active[i] = false;
                int x = objects.posX[i];
                int y = objects.posY[i] + level.hudOffset;
                // One kind is never drawn in this loop; it is the same kind that saveGame stores
                // 72 pixels lower.
                if (objects.kind[i] != '\u00cb') {
                    int checkX = x;
                    int checkWidth = objects.width[i];
                    char kind;
                    // Gates count as visible while within 24 pixels either side of the view.
                    if (EntityTable.isGateType(kind = objects.kind[i])) {
                        checkX -= 24;
                        checkWidth += 48;
                    }
                    if (isOnScreen(checkX, y, checkWidth, objects.height[i])) {
                        objects.active[i] = true;
                        if (kind == '\u00d5') {
                            y -= Math.abs(level.player.pulse / 2);
                            objects.sprites[i].setFrame(objects.timer[i]);
                        }
                        if (kind == '\u00cc') {
                            objects.sprites[i].setFrame(objects.timer[i]);
                        }
                        objects.sprites[i].setPosition(x - level.camX, y - level.camY);
                        // Crumbling objects show frame 0 while health is above 0 and the size of
                        // health / 2 after that, so health -4 shows frame 2.
                        if (EntityTable.isCrumblingType(kind)) {
                            int frame = 0;
                            if (objects.health[i] <= 0) {
                                frame = Math.abs(objects.health[i] / 2);
                            }
                            objects.sprites[i].setFrame(frame);
                        }
                        if (EntityTable.isFacingType(kind)) {
                            // Facing objects show timer / 3 when their cycle length is 5 and timer
                            // / 7 otherwise; the mirrored kind bobs by |timer - 7| / 2 pixels.
                            objects.sprites[i].setFrame(objects.timer[i] / (EntityTable.cycleLength(kind) == 5 ? 3 : 7));
                            if (kind == '\u00b3') {
                                if (objects.state[i] == 1) {
                                    objects.sprites[i].setTransform(Sprite.TRANS_NONE);
                                } else {
                                    objects.sprites[i].setTransform(Sprite.TRANS_MIRROR);
                                }
                                int bobY = y + Math.abs(objects.timer[i] - 7) / 2;
                                objects.sprites[i].setPosition(x - level.camX, bobY - level.camY);
                            }
                        } else if (EntityTable.isSwitchType(kind)) {
                            objects.sprites[i].setFrame(objects.switchedOn[i]);
                        } else if (EntityTable.isGateType(kind)) {
                            // A gate shows frame 1 while its timer runs, counting down once per
                            // paint, then frame 2 when switched off and frame 0 when on; a gate
                            // that needs a key also shows that key's icon from sprite 66 or 89
                            // onward.
                            if (objects.timer[i] > 0) {
                                objects.sprites[i].setFrame(1);
                                objects.timer[i]--;
                            } else if (objects.switchedOn[i] == 0) {
                                objects.sprites[i].setFrame(2);
                            } else {
                                objects.sprites[i].setFrame(0);
                            }
                            if (objects.state[i] > 0) {
                                if (kind == 'I') {
                                    objects.keyIcon = GameAssets.sprites[66 + objects.state[i] - 1];
                                }
                                if (kind == 'h') {
                                    objects.keyIcon = GameAssets.sprites[89 + objects.state[i] - 1];
                                }
                                if (objects.keyIcon != null) {
                                    objects.keyIcon.setPosition(objects.posX[i] - objects.keyIcon.getWidth() - level.camX,
                                            objects.posY[i] - level.camY + level.hudOffset + 16);
                                    objects.keyIcon.paint(g);
                                }
                            }
                        } else if (EntityTable.isDoorType(kind)) {
                            // Locked doors show the needed key's icon centred above them, from the
                            // same two sprite ranges as gates.
                            if (objects.state[i] > 0) {
                                if (kind == '8') {
                                    objects.keyIcon = GameAssets.sprites[66 + objects.state[i] - 1];
                                }
                                if (kind == 'W') {
                                    objects.keyIcon = GameAssets.sprites[89 + objects.state[i] - 1];
                                }
                                if (objects.keyIcon != null) {
                                    objects.keyIcon.setPosition(objects.posX[i] + (objects.width[i] - objects.keyIcon.getWidth()) / 2 - level.camX,
                                            objects.posY[i] - level.camY + level.hudOffset - objects.keyIcon.getHeight());
                                    objects.keyIcon.paint(g);
                                }
                            }
                        } else if (EntityTable.isTrapType(kind)) {
                            objects.sprites[i].setFrame(objects.mode[i]);
                        }
                        objects.sprites[i].paint(g);
                        // bouncing marker above interactive objects
                        if (EntityTable.isDoorType(kind)) {
                            int lift = Math.abs(level.player.pulse / 2) + (objects.keyIcon != null ? objects.keyIcon.getHeight() : 0);
                            boolean low = level.player.pulse < 0;
                            GameAssets.markerSprite.setFrame(low ? 4 : 10);
                            GameAssets.markerSprite.setPosition(x - level.camX + (objects.width[i] - GameAssets.markerWidth) / 2, y - level.camY - lift - GameAssets.markerHeight);
                            GameAssets.markerSprite.paint(g);
                        } else if (EntityTable.isSwitchType(kind)) {
                            int lift = Math.abs(level.player.pulse / 2);
                            boolean low = level.player.pulse < 0;
                            GameAssets.markerSprite.setFrame(low ? 4 : 8);
                            GameAssets.markerSprite.setPosition(x - level.camX, y - objects.height[i] - level.camY - lift);
                            GameAssets.markerSprite.paint(g);
                        } else if (kind == '\u00b3' && level.levelNumber != 10) {
                            boolean low = level.player.pulse < 0;
                            GameAssets.markerSprite.setFrame(low ? 5 : 10);
                            GameAssets.markerSprite.setPosition(x - level.camX + GameAssets.markerHalfWidth, y - GameAssets.markerHeight - level.camY);
                            GameAssets.markerSprite.paint(g);
                        }
                    }
                }
            }
        }
        Enemies enemies = level.enemies;
        // Enemies are drawn from their pixel x and y; fixedX at -1979 marks an empty slot.
        for (int i = enemies.fixedX.length - 1; i >= 0; i--) {
            if (enemies.fixedX[i] != -1979) {
                enemies.canHitPlayer[i] = false;
                int x = enemies.x[i];
                int y = enemies.y[i];
                enemies.currentState = enemies.state[i];
                enemies.currentKind = enemies.kind[i];
                // Kinds from 24 up facing 0, except in state 2, move left by the difference
                // between the current sprite and the base sprite, so a wider frame grows away from
                // the enemy's anchor.
                if (enemies.currentKind >= 24 && enemies.facing[i] == 0 && enemies.currentState != 2) {
                    x -= enemies.sprite[i].getWidth() - GameAssets.sprites[enemies.currentKind].getWidth();
                }
                // A negative stunCounter adds up to two short-lived sparks above the enemy each
                // paint, stopping early if the particle pool is full.
                if (enemies.stunCounter[i] < 0) {
                    int sparkX = enemies.x[i] + enemies.width[i] / 2;
                    int sparkY = enemies.y[i] - 10;
                    Sprite spark = GameAssets.sprites[205];
                    int slot;
                    for (int n = 1; n >= 0
                            && (slot = level.addParticle(sparkX + App.randomSigned(6), sparkY + App.randomSigned(4), 0, 0, 0, 0, 2 + App.randomBelow(3), 16777215, false)) != -1; n--) {
                        level.particleLife[slot] = 2 + App.randomBelow(3);
                        if (spark != null) {
                            level.particleSprite[slot] = spark;
                            level.particleFrame[slot] = App.randomBelow(level.particleSprite[slot].getRawFrameCount());
                        }
                    }
                }
                // Kind 31 bobs by half its animPhase except in state 6 and, once its intro has
                // been shown, draws jagged borders; levels 5 and 10 widen them by the offsets
                // below.
                if (enemies.currentKind == 31) {
                    if (enemies.currentState != 6) {
                        y += Math.abs(enemies.animPhase[i] / 2);
                    }
                    if (!enemies.bossIntroPending) {
                        // arena borders of the boss fight
                        enemies.bossIntroDelay = 1000;
                        int left = enemies.leftLimit[i] - level.camX;
                        if (level.levelNumber == 5) {
                            left -= 48;
                        }
                        if (level.levelNumber == 10) {
                            left -= 12;
                        }
                        int right = enemies.rightLimit[i] - level.camX;
                        if (level.levelNumber == 5) {
                            right += 48;
                        }
                        if (level.levelNumber == 10) {
                            right += 192;
                        }
                        g.setColor(16151296);
                        Enemies.drawJaggedLine(g, 30, left, 0, left, 330);
                        Enemies.drawJaggedLine(g, 30, right, 0, right, 330);
                        g.setColor(16185001);
                        Enemies.drawJaggedLine(g, 30, left - 2, 0, left, 330);
                        Enemies.drawJaggedLine(g, 30, right - 2, 0, right, 330);
                        g.setColor(16174855);
                        Enemies.drawJaggedLine(g, 30, left + 2, 0, left, 330);
                        Enemies.drawJaggedLine(g, 30, right + 2, 0, right, 330);
                    }
                }
                boolean onScreen = isOnScreen(x, y, enemies.width[i], enemies.height[i]);
                enemies.canHitPlayer[i] = true;
                // Kind 21 is drawn even when off screen; on screen or not, every live enemy here
                // gets canHitPlayer set.
                if (enemies.currentKind == 21 || onScreen) {
                    int drawX = x - level.camX;
                    int drawY = y - (level.camY - level.hudOffset);
                    // The boss intro text /200.d opens once the player is within 160 pixels across
                    // and one boss-plus-player height vertically, after 1000 ms counted down by 35
                    // per paint.
                    if (enemies.currentKind == 31 && enemies.bossIntroPending) {
                        int dx = Math.abs(level.player.pixelX - (enemies.x[i] + enemies.width[i] / 2));
                        int dy = Math.abs(level.player.pixelY - enemies.y[i]);
                        if (dx <= 160 && dy <= enemies.height[i] + level.player.spriteHeight) {
                            if (enemies.bossIntroDelay > 0) {
                                enemies.bossIntroDelay -= 35;
                            } else {
                                (messageBox = new TextPager()).load("/200.d", 320 - 2 * GameAssets.panelCapHeight, true);
                                enemies.bossIntroPending = false;
                            }
                        }
                    }
                    // Kind 21 in state 2 draws a vertical line at its middle from the y held in
                    // leftLimit down to its centre.
                    if (enemies.currentKind == 21 && enemies.currentState == 2) {
                        g.setColor(7896435);
                        int centerX = enemies.width[i] / 2 - level.camX;
                        g.drawLine(enemies.x[i] + centerX, enemies.leftLimit[i] - level.camY + level.hudOffset, enemies.x[i] + centerX,
                                enemies.y[i] - level.camY + enemies.height[i] / 2 + level.hudOffset);
                    }
                    if (enemies.facing[i] == 1) {
                        enemies.sprite[i].setTransform(Sprite.TRANS_NONE);
                    } else {
                        enemies.sprite[i].setTransform(Sprite.TRANS_MIRROR);
                    }
                    boolean draw = true;
                    int frameIndex;
                    // State 1 uses frame 0 and is drawn only while frame / 3 is below 3; state 4
                    // uses frame / 2 and the rest frame / 3.
                    if (enemies.currentState == 1) {
                        frameIndex = 0;
                        draw = enemies.frame[i] / 3 < 3;
                    } else if (enemies.currentState == 4) {
                        frameIndex = enemies.frame[i] / 2;
                    } else {
                        frameIndex = enemies.frame[i] / 3;
                    }
                    if (draw) {
                        enemies.sprite[i].setFrame(frameIndex);
                        enemies.sprite[i].setPosition(drawX, drawY);
                        enemies.sprite[i].paint(g);
                        // The first enemy drawn on screen in level 0 turns the pending enemy hint
                        // into a 5000 ms marker over the player.
                        if (level.player.enemyHintPending != 0 && onScreen) {
                            level.player.enemyHintPending = 0;
                            level.player.enemyHintTimer = 5000;
                        }
                    }
                    // State 1 also draws dust frame frame / 3 centred at the enemy's feet.
                    if (enemies.currentState == 1) {
                        int dustFrame = enemies.frame[i] / 3;
                        GameAssets.sprites[177].setFrame(dustFrame);
                        GameAssets.sprites[177].setPosition(drawX + (enemies.width[i] - GameAssets.sprites[177].getWidth()) / 2,
                                drawY + (enemies.height[i] - GameAssets.sprites[177].getHeight()));
                        GameAssets.sprites[177].paint(g);
                    }
                    if (enemies.currentState != 0 && enemies.currentKind == 31) {
                        int barX = (enemies.fixedX[i] >> 4) - level.camX;
                        int barY = enemies.y[i] - level.camY + level.hudOffset;
                        // Ten fireballs sit 36 degrees apart on a ring whose radius grows with
                        // |animPhase|; a fireball at the player's exact height and within
                        // contactHalfWidth across knocks the player up and deals 10 damage.
                        if ((enemies.state[i] == 8 || enemies.state[i] == 23) && enemies.state[i] == 23 && enemies.timer[i] >= 40) {
                            // ring of fireballs around the boss
                            int centerX = barX + enemies.width[i] / 2;
                            int centerY = barY + enemies.width[i] / 2 + Math.abs(enemies.animPhase[i] / 2);
                            int halfWidth = GameAssets.sprites[173].getWidth() / 2;
                            int halfHeight = GameAssets.sprites[173].getHeight() / 2;
                            int playerX = level.player.pixelX - level.camX;
                            int playerY = level.player.pixelY - level.camY + level.hudOffset;
                            for (int n = 0; n < 10; n++) {
                                int radius = enemies.width[i] / 2 + Math.abs(enemies.animPhase[i]);
                                int offsetX = App.cos(n * 36 + Math.abs(enemies.animPhase[i]) + 5) * radius >> 8;
                                int offsetY = App.sin(n * 36 + Math.abs(enemies.animPhase[i]) + 5) * radius >> 8;
                                g.fillRect(centerX - 3 + offsetX, centerY - 3 + offsetY, 7, 7);
                                GameAssets.sprites[173].setPosition(centerX - halfWidth + offsetX, centerY - halfHeight + offsetY);
                                GameAssets.sprites[173].paint(g);
                                int distX = Math.abs(centerX - playerX);
                                int distY = Math.abs(centerY - playerY);
                                if (distX <= level.player.contactHalfWidth && distY <= 0) {
                                    level.player.fallSpeed = -130;
                                    level.player.hit(10);
                                }
                            }
                        }
                        // The health bar scales the bar width by hit points over maximum in 8-bit
                        // fixed point: 5 of 10 points on a 48-pixel boss gives 24 pixels.
                        int healthWidth = (enemies.hitPoints[i] << 8 << 8) / (Enemies.maxHitPoints((char) enemies.currentKind) << 8) * (enemies.width[i] << 8) >> 8 >> 8;
                        g.setColor(0);
                        g.fillRect(barX - 1, barY, enemies.width[i] + 2, 6);
                        g.setColor(14652481);
                        g.fillRect(barX, barY + 1, healthWidth, 4);
                        g.setColor(16573849);
                        g.fillRect(barX, barY + 1, healthWidth, 2);
                    }
                }
            }
        }
        EffectPool pickups = level.pickups;
        // Pickups with a limited life blink in their last 20 steps by skipping odd lifeTimer
        // values; -1979 means no limit, and images are drawn centred on the position.
        for (int i = 99; i >= 0; i--) {
            if (pickups.posX[i] != -1979) {
                pickups.visible[i] = false;
                int blink;
                if ((blink = pickups.lifeTimer[i]) == -1979 || blink >= 20 || blink % 2 != 1) {
                    int bob = Math.abs(pickups.bob[i]);
                    int x = pickups.posX[i];
                    int y = pickups.posY[i] + bob;
                    if (isOnScreen(x, y, pickups.width[i], pickups.height[i])) {
                        pickups.visible[i] = true;
                        int drawX = x - level.camX;
                        int drawY = y - level.camY + level.hudOffset;
                        g.drawImage(pickups.images[i], drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
        Sprites projectiles = level.projectiles;
        g.setColor(16777215);
        // Projectiles are positioned by their centre, so the visibility box is offset by half the
        // sprite size.
        for (int i = projectiles.fixedX.length - 1; i >= 0; i--) {
            if (projectiles.fixedX[i] != -1979) {
                projectiles.onScreen[i] = false;
                byte width = projectiles.spriteWidth[i];
                byte height = projectiles.spriteHeight[i];
                int x = projectiles.x[i];
                int y = projectiles.y[i];
                if (isOnScreen(x - width / 2, y - height / 2, width, height)) {
                    projectiles.onScreen[i] = true;
                    int drawX = x - level.camX;
                    int drawY = y - level.camY + level.hudOffset;
                    if (projectiles.sprites[i] != null) {
                        if (projectiles.direction[i] == 1) {
                            projectiles.sprites[i].setTransform(Sprite.TRANS_NONE);
                        } else {
                            projectiles.sprites[i].setTransform(Sprite.TRANS_MIRROR);
                        }
                        projectiles.sprites[i].setFrame(projectiles.frame[i]);
                        projectiles.sprites[i].setPosition(drawX, drawY);
                        projectiles.sprites[i].paint(g);
                    }
                }
            }
        }
        Player2 player = level.player;
        // Odd invincibility ticks skip the player's drawing, which makes the player flash; the
        // pulse and hint timers below only advance on frames where the player is drawn.
        if (player.invincibilityTicks % 2 != 1) {
            int frame = 0;
            switch (player.animKind) {
                case 0:
                    frame = player.animFrame / 5;
                    break;
                case 1:
                case 4:
                    frame = player.animFrame / 2;
                    break;
                default:
                    break;
            }
            if (player.direction == 1) {
                player.sprite.setTransform(Sprite.TRANS_NONE);
            } else {
                player.sprite.setTransform(Sprite.TRANS_MIRROR);
            }
            // The sprite is centred on pixelX with its bottom 6 pixels below pixelY, and moves 17
            // pixels forward during an attack, the same offset the shot and the target hits use.
            int drawX = player.pixelX - level.camX - player.spriteHalfWidth;
            int drawY = player.pixelY - level.camY - player.spriteHeight + 6 + level.hudOffset;
            if (player.attacking) {
                drawX += 17 * (player.direction == 0 ? -1 : 1);
            }
            player.sprite.setFrame(frame);
            player.sprite.setPosition(drawX, drawY);
            player.sprite.paint(g);
            if (!player.attacking && player.charge > 5 && player.magic > 0) {
                // charge glow in front of the player
                Sprite glow;
                // The glow uses the same charge and magic thresholds as the shot released on step
                // 3, so it shows which shot the release would fire.
                if (player.charge == 20 && player.magic >= 3) {
                    glow = GameAssets.sprites[173];
                } else if (player.charge > 10 && player.magic >= 2) {
                    glow = GameAssets.sprites[172];
                } else {
                    glow = GameAssets.sprites[171];
                }
                glow.setPosition(drawX + ((player.direction == 0 ? player.spriteWidth + 5 - glow.getWidth() : -5) + App.randomSigned(3)),
                        drawY + (14 + App.randomSigned(3)));
                glow.paint(g);
            }
            // The pulse runs from -10 to 10 and wraps; half its size bobs the markers, and its
            // sign picks between two marker frames.
            if (player.pulse < 10) {
                player.pulse++;
            } else {
                player.pulse = -10;
            }
            // The start hint draws five markers around the player for 5000 ms, counted down by 35
            // per drawn frame.
            if (player.startHintTimer > 0) {
                int bob = Math.abs(player.pulse / 2);
                boolean low = player.pulse < 0;
                GameAssets.markerSprite.setFrame(low ? 0 : 7);
                GameAssets.markerSprite.setPosition(drawX - player.spriteHalfWidth - bob, drawY + player.spriteHalfHeight);
                GameAssets.markerSprite.paint(g);
                GameAssets.markerSprite.setFrame(low ? 14 : 12);
                GameAssets.markerSprite.setPosition(drawX - player.spriteHalfWidth - bob, drawY - GameAssets.markerHeight - bob);
                GameAssets.markerSprite.paint(g);
                GameAssets.markerSprite.setFrame(low ? 1 : 9);
                GameAssets.markerSprite.setPosition(drawX + player.spriteWidth + bob, drawY + player.spriteHalfHeight);
                GameAssets.markerSprite.paint(g);
                GameAssets.markerSprite.setFrame(low ? 15 : 13);
                GameAssets.markerSprite.setPosition(drawX + player.spriteWidth + bob, drawY - GameAssets.markerHeight - bob);
                GameAssets.markerSprite.paint(g);
                GameAssets.markerSprite.setFrame(low ? 2 : 6);
                GameAssets.markerSprite.setPosition(drawX + GameAssets.markerWidth / 2, drawY - GameAssets.markerHeight - bob);
                GameAssets.markerSprite.paint(g);
                player.startHintTimer -= 35;
            }
            if (player.enemyHintTimer > 0) {
                int bob = Math.abs(player.pulse / 2);
                boolean low = player.pulse < 0;
                GameAssets.markerSprite.setFrame(low ? 3 : 8);
                GameAssets.markerSprite.setPosition(drawX + GameAssets.markerWidth / 2, drawY - GameAssets.markerHeight - bob);
                GameAssets.markerSprite.paint(g);
                player.enemyHintTimer -= 35;
            }
        }
        level.drawParticles(g, false);
        level.drawFlyers(g);
        // Popups rise 2 pixels per paint and are removed when their timer reaches 0; fixed popups
        // use screen coordinates and the others world coordinates.
        for (int i = world.popupX.length - 1; i >= 0; i--) {
            if (world.popupX[i] != -1979) {
                int x = world.popupX[i];
                int y = world.popupY[i];
                if (!world.popupFixed[i]) {
                    x -= level.camX;
                    y -= level.camY;
                }
                int drawY = y + level.hudOffset;
                textBuffer.setLength(0);
                textBuffer.append(world.popupValue[i]);
                TextRenderer.drawDigits(textBuffer.toString(), x, drawY, g);
                world.popupY[i] -= 2;
                world.popupTimer[i]--;
                if (world.popupTimer[i] <= 0) {
                    world.popupX[i] = -1979;
                }
            }
        }
        g.setClip(0, level.hudOffset, 240, 320);
        for (int i = world.msgState.length - 1; i >= 0; i--) {
            if (world.msgState[i] != -1979) {
                int capWidth = GameAssets.messageCapWidth;
                int boxHeight = GameAssets.messageHeight;
                // The width is measured on the first paint, when msgWidth is still -1, as the text
                // width plus four cap widths, and is kept afterwards.
                if (world.msgWidth[i] == -1) {
                    world.msgWidth[i] = g.getFont().stringWidth(world.msgText[i]) + capWidth * 4;
                }
                // The box starts one width left of the screen and slides right by slideCurve
                // percent of its width: a 100-pixel box at 50 percent gives x = -100 + 50 = -50.
                int boxWidth = world.msgWidth[i];
                // slides in from the left edge
                int boxX = -boxWidth + ((boxWidth << 4) / 100 * world.slideCurve[world.msgStep[i]] >> 4);
                int boxY = world.msgY[i];
                g.setColor(5453861);
                g.fillRect(boxX + 9, boxY + 4, boxWidth - 18, boxHeight - 8);
                g.setColor(7621684);
                g.fillRect(boxX + 9, boxY + 6, boxWidth - 18, boxHeight - 12);
                g.setColor(10054481);
                g.fillRect(boxX + 9, boxY + 4, boxWidth - 18, 2);
                g.setColor(0);
                g.drawRect(boxX + 9, boxY + 3, boxWidth - 18, boxHeight - 7);
                GameAssets.messageCapSprite.setFrame(0);
                GameAssets.messageCapSprite.setPosition(boxX, boxY);
                GameAssets.messageCapSprite.paint(g);
                GameAssets.messageCapSprite.setFrame(1);
                GameAssets.messageCapSprite.setPosition(boxX + boxWidth - GameAssets.messageCapWidth, boxY);
                GameAssets.messageCapSprite.paint(g);
                g.setColor(15973731);
                g.drawString(world.msgText[i], boxX + capWidth * 2, boxY + (boxHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, level.hudOffset, 240, 320);
        Sprite sparkle = GameAssets.sprites[175];
        g.setColor(16776960);
        // Target nodes with nodeType above 0 take hits, except type 666; nodeType counts the hits
        // still needed.
        for (int i = world.nodeX.length - 1; i >= 0; i--) {
            if (world.nodeX[i] != -1979 && world.nodeType[i] > 0 && world.nodeType[i] != 666) {
                boolean onScreen;
                // A hit needs the attack's strike point within two thirds of the sprite width plus
                // 10 pixels across and the node 0 to 20 pixels above the player; each hit drops a
                // pickup, lowers nodeType, counts a cleared target at 0 and sets a 2-tick cooldown
                // on the attack.
                if ((onScreen = isOnScreen(world.nodeX[i] - 10, world.nodeY[i] - 10, 20, 20)) && level.player.hitting) {
                    int playerX = level.player.pixelX;
                    int playerY = level.player.pixelY;
                    int hitX = playerX + 17 * (level.player.direction == 0 ? -1 : 1);
                    int dy;
                    if (Math.abs(hitX - world.nodeX[i]) <= (level.player.spriteWidth / 3 << 1) + 10
                            && (dy = playerY - world.nodeY[i]) >= 0 && dy <= 20) {
                        soundManager.playSoundAsync(0, 9, 2);
                        level.pickups.add(world.nodeX[i], world.nodeY[i], 0);
                        world.nodeType[i]--;
                        if (world.nodeType[i] == 0) {
                            level.player.targetsCleared++;
                        }
                        level.player.attackCooldown = 2;
                    }
                }
                // Each node sparkles in cycles: -1979 draws a random negative wait, the wait
                // counts up to 0, then frames 0 to 2 show over nine paints while on screen, and it
                // returns to -1979.
                if (world.nodeAnim[i] == -1979) {
                    world.nodeAnim[i] = -App.randomBelow(20) * (App.randomBelow(5) + 5);
                } else if (world.nodeAnim[i] < 0) {
                    world.nodeAnim[i]++;
                } else if (onScreen) {
                    if (world.nodeAnim[i] < 9) {
                        sparkle.setPosition(world.nodeX[i] - level.camX, world.nodeY[i] - level.camY + level.hudOffset);
                        sparkle.setFrame(world.nodeAnim[i] / 3);
                        sparkle.paint(g);
                        world.nodeAnim[i]++;
                    } else {
                        world.nodeAnim[i] = -1979;
                    }
                }
            }
        }
        // The HUD is redrawn only when hudDirty is set, so values changed without setting it stay
        // stale on screen until then.
        if (level.hudDirty) {
            int hudHeight = GameAssets.hudHeight;
            g.setClip(0, 0, 240, 320);
            g.setColor(15973731);
            g.fillRect(0, 0, 240, hudHeight);
            g.setColor(5647105);
            g.fillRect(0, hudHeight - 3, 240, 1);
            g.setColor(16573849);
            g.fillRect(0, hudHeight - 2, 240, 1);
            g.setColor(0);
            g.fillRect(0, hudHeight - 1, 240, 1);
            GameAssets.hudCapSprite.setFrame(0);
            GameAssets.hudCapSprite.setPosition(0, 0);
            GameAssets.hudCapSprite.paint(g);
            GameAssets.hudCapSprite.setFrame(1);
            GameAssets.hudCapSprite.setPosition(240 - GameAssets.hudCapWidth, 0);
            GameAssets.hudCapSprite.paint(g);
            g.drawImage(GameAssets.images[212], 6, 0, Graphics.TOP | Graphics.LEFT);
            int x = 7 + GameAssets.bannerWidth;
            textBuffer.setLength(0);
            textBuffer.append("x");
            textBuffer.append(level.player.lives);
            TextRenderer.drawDigits(textBuffer.toString(), x, 3, g);
            int barX = x + ((GameAssets.digitWidth << 1) + 1);
            g.setClip(0, 0, 240, 320);
            int barY = 2;
            int barHeight = 6;
            // With magic at -1 there is no magic bar, and the health bar moves down 2 pixels and
            // grows to 8 pixels tall.
            if (level.player.magic == -1) {
                barY += 2;
                barHeight = 8;
            }
            // Health is scaled to 58 pixels at 20 points: health 10 gives (10 << 16) / 5120 = 128,
            // then 128 * 14848 >> 16 = 29 pixels.
            int healthWidth = (level.player.health << 8 << 8) / 5120 * 14848 >> 8 >> 8;
            g.setColor(0);
            g.fillRect(barX + 1, barY, 58, barHeight);
            g.fillRect(barX, barY + 1, 60, barHeight - 2);
            g.setColor(3425588);
            g.fillRect(barX + 1, barY + 1, 58, barHeight - 2);
            g.setColor(10129017);
            g.fillRect(barX + 1, barY + 2, 58, barHeight > 6 ? 2 : 1);
            g.setColor(13576752);
            g.fillRect(barX + 1, barY + 1, healthWidth, barHeight - 2);
            g.setColor(15978929);
            g.fillRect(barX + 1, barY + 2, healthWidth, barHeight > 6 ? 2 : 1);
            if (level.player.magic != -1) {
                // Magic is scaled to 58 pixels at 10 points; magic 5 gives 29 pixels.
                int magicWidth = (level.player.magic << 8 << 8) / 2560 * 14848 >> 8 >> 8;
                g.setColor(0);
                g.fillRect(barX + 1, 9, 58, 6);
                g.fillRect(barX, 10, 60, 4);
                g.setColor(3425588);
                g.fillRect(barX + 1, 10, 58, 4);
                g.setColor(10129017);
                g.fillRect(barX + 1, 11, 58, 1);
                g.setColor(2970562);
                g.fillRect(barX + 1, 10, magicWidth, 4);
                g.setColor(14607333);
                g.fillRect(barX + 1, 11, magicWidth, 1);
            }
            barX += 62;
            // An icon is drawn for each key held, 6 pixels apart, after the bars.
            for (int key = 0; key < 4; key++) {
                if (level.player.keys[key] == 1) {
                    g.drawImage(GameAssets.images[key + 140], barX, 2, Graphics.TOP | Graphics.LEFT);
                    barX += 6;
                }
            }
            textBuffer.setLength(0);
            textBuffer.append(level.player.score);
            // The score is right-aligned 4 pixels from the edge using the fixed digit width.
            int scoreX = 240 - (textBuffer.length() * GameAssets.digitWidth + 4);
            TextRenderer.drawDigits(textBuffer.toString(), scoreX, 3, g);
            level.hudDirty = false;
        }
        if (messageShown) {
            messageBox.paint(g);
        }
    }

    /**
     * Draws the world map with one marker per level node: nodes up to the reached level use the
     * lit frame, and the reached node blinks.
     */
    private void drawMap(Graphics g) {
        g.setColor(8703479);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(GameAssets.mapImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        Sprite marker = GameAssets.sprites[211];
        if (animTick < 8) {
            animTick++;
        } else {
            animTick = 0;
        }
        for (int i = mapNodeX.length - 1; i >= 0; i--) {
            int reached;
            if ((reached = level.levelNumber) > 10) {
                // bonus stages map back onto the node they belong to
                switch (reached) {
                    case 11:
                        reached = 1;
                        break;
                    case 12:
                    case 13:
                    case 14:
                        reached = 2;
                        break;
                    case 15:
                        reached = 3;
                        break;
                    case 16:
                    case 17:
                        reached = 6;
                        break;
                    case 18:
                        reached = 9;
                        break;
                    default:
                        reached = 0;
                        break;
                }
            }
            // Levels above 10 count as the node they map to, so level 16 lights nodes 0 to 6 and
            // blinks node 6.
            marker.setFrame(reached >= i ? 1 : 0);
            marker.setPosition(mapNodeX[i], mapNodeY[i]);
            if (reached != i || animTick <= 4) {
                marker.paint(g);
            }
        }
    }

    /**
     * Paints one frame at a time on the calling thread, lowering repaintsLeft before each, until
     * it reaches 0; it always paints at least once.
     */
    private void flushRepaints() {
        do {
            repaintsLeft--;
            repaint();
            serviceRepaints();
        } while (repaintsLeft > 0);
    }

    /**
     * Draws the screen for gameState in three switches: play, map and closing screens first, then
     * menu screens, then the splash and the sound prompt; a state appears in at most one of them.
     */
    public final void paint(Graphics g) {
        if (!paintReady) {
            return;
        }
        paintReady = false;
        g.setFont(TextRenderer.font);
        switch (gameState) {
            case 6:
                drawGameWorld(g);
                break;
            case 7:
                {
                    // The results panel shrinks while resultsTimer is above 500 and shows its
                    // table once the shrink is 0.
                    drawGameWorld(g);
                    g.setClip(0, 0, 240, 320);
                    level.drawFlyers(g);
                    int capHeight = GameAssets.panelCapHeight;
                    int boxHeight = 320 - capHeight * 2;
                    int shrink = 0;
                    int lineY = GameAssets.panelCapHeight + 5 + capHeight;
                    if (level.resultsTimer > 500) {
                        shrink = ((level.resultsTimer - 500) / 10 << 8 << 8) / 12800 * (boxHeight << 8) >> 8 >> 8;
                    }
                    drawDialogFrame(g, capHeight + shrink / 2, boxHeight - shrink);
                    if (shrink == 0) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                        int lineHeight = g.getFont().getHeight() + 1;
                        g.setColor(15653834);
                        // blink is about resultsTimer / 5 and the newest row flashes when blink
                        // mod 20 is above 10. rows is 5 minus about resultsTimer / 100, rounded
                        // down: at 500 no row shows, at 250 three rows show and at 0 all five.
                        int blink = (level.resultsTimer / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
                        // rows of the results table appear one after another
                        int rows = 5 - ((level.resultsTimer << 8 << 8) / 128000 * 1280 >> 8 >> 8);
                        // A burst of stars appears beside a row while it is the newest one and its
                        // count is complete.
                        int starX = 220 - g.getFont().stringWidth("00");
                        if (rows > 0) {
                            g.setColor(5261894);
                            if (rows == 1 && blink % 20 > 10) {
                                g.setColor(12755590);
                            }
                            g.setClip(20, 0, 200, 320);
                            TextRenderer.drawLeftAligned(TextRenderer.getString("19"), lineY, g);
                            textBuffer.setLength(0);
                            textBuffer.append(level.player.enemiesDefeated);
                            textBuffer.append("/");
                            textBuffer.append(level.player.enemyTotal);
                            g.drawString(textBuffer.toString(), 220, lineY, Graphics.TOP | Graphics.RIGHT);
                            if (rows == 1 && level.player.enemiesDefeated == level.player.enemyTotal) {
                                level.spawnBurst(starX, lineY - lineHeight / 2, 15983453, 20, GameAssets.sprites[205], true);
                            }
                            lineY += lineHeight;
                        }
                        if (rows > 1) {
                            g.setColor(5261894);
                            if (rows == 2 && blink % 20 > 10) {
                                g.setColor(12755590);
                            }
                            TextRenderer.drawLeftAligned(TextRenderer.getString("20"), lineY, g);
                            textBuffer.setLength(0);
                            textBuffer.append(level.player.itemsFound);
                            textBuffer.append("/");
                            textBuffer.append(level.player.itemTotal);
                            g.drawString(textBuffer.toString(), 220, lineY, Graphics.TOP | Graphics.RIGHT);
                            if (rows == 2 && level.player.itemsFound > 0 && level.player.itemsFound == level.player.itemTotal) {
                                level.spawnBurst(starX, lineY - lineHeight / 2, 15983453, 20, GameAssets.sprites[205], true);
                            }
                            lineY += lineHeight;
                        }
                        if (rows > 2) {
                            g.setColor(5261894);
                            if (rows == 3 && blink % 20 > 10) {
                                g.setColor(12755590);
                            }
                            TextRenderer.drawLeftAligned(TextRenderer.getString("22"), lineY, g);
                            textBuffer.setLength(0);
                            textBuffer.append(level.player.targetsCleared);
                            textBuffer.append("/");
                            textBuffer.append(level.player.targetTotal);
                            g.drawString(textBuffer.toString(), 220, lineY, Graphics.TOP | Graphics.RIGHT);
                            if (rows == 3 && level.player.targetsCleared > 0 && level.player.targetsCleared == level.player.targetTotal) {
                                level.spawnBurst(starX, lineY - lineHeight / 2, 15983453, 20, GameAssets.sprites[205], true);
                            }
                            lineY += lineHeight;
                        }
                        if (rows > 3) {
                            g.setColor(5261894);
                            if (rows == 4 && blink % 20 > 10) {
                                g.setColor(12755590);
                            }
                            TextRenderer.drawLeftAligned(TextRenderer.getString("21"), lineY, g);
                            textBuffer.setLength(0);
                            textBuffer.append(level.player.bonusCount);
                            g.drawString(textBuffer.toString(), 220, lineY, Graphics.TOP | Graphics.RIGHT);
                            lineY += lineHeight;
                        }
                        if (rows > 4) {
                            g.setColor(5261894);
                            if (rows == 5 && blink % 20 > 10) {
                                g.setColor(12755590);
                            }
                            TextRenderer.drawLeftAligned(TextRenderer.getString("23"), lineY, g);
                            textBuffer.setLength(0);
                            int totalSeconds;
                            // Play time is shown as minutes and two-digit seconds: 125000 ms gives
                            // 2:05.
                            int minutes = (totalSeconds = level.player.playTime / 1000) / 60;
                            int seconds = totalSeconds % 60;
                            textBuffer.append(minutes);
                            textBuffer.append(":");
                            if (seconds < 10) {
                                textBuffer.append("0");
                            }
                            textBuffer.append(seconds);
                            g.drawString(textBuffer.toString(), 220, lineY, Graphics.TOP | Graphics.RIGHT);
                        }
                        g.setClip(0, 0, 240, 320);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    }
                    // resultsTimer runs down by 35 per paint and stops at 0, when the marker for
                    // continuing appears.
                    if (level.resultsTimer > 0) {
                        level.resultsTimer -= 35;
                    }
                    if (level.resultsTimer < 0) {
                        level.resultsTimer = 0;
                    }
                    if (level.resultsTimer == 0) {
                        GameAssets.markerSprite.setFrame(8);
                        GameAssets.markerSprite.setPosition((240 - GameAssets.markerWidth) / 2, (320 - boxHeight) / 2 + boxHeight - GameAssets.markerHeight);
                        GameAssets.markerSprite.paint(g);
                    }
                    g.setClip(0, 0, 240, 320);
                    level.drawParticles(g, true);
                    break;
                }
            case 13:
                drawMap(g);
                if (messageShown) {
                    messageBox.paint(g);
                }
                g.drawImage(GameAssets.logoImage, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 15:
                {
                    drawMap(g);
                    if (messageShown) {
                        messageBox.paint(g);
                        break;
                    }
                    // Without a text box, the map shows hint 41 on a bar tiled from x 136 to the
                    // right edge.
                    String hint = TextRenderer.getString("41");
                    int barHeight = GameAssets.hintBarHeight;
                    int barY = 320 - barHeight;
                    GameAssets.hintBarSprite.setFrame(0);
                    GameAssets.hintBarSprite.setPosition(136, barY);
                    GameAssets.hintBarSprite.paint(g);
                    GameAssets.hintBarSprite.setFrame(1);
                    int barX = 136 + GameAssets.hintBarTileWidth;
                    do {
                        GameAssets.hintBarSprite.setPosition(barX, barY);
                        GameAssets.hintBarSprite.paint(g);
                    } while ((barX += GameAssets.hintBarTileWidth) < 240);
                    int hintWidth = TextRenderer.textWidth(hint);
                    g.setColor(5261894);
                    barHeight += 7;
                    TextRenderer.drawText(hint, 240 - (hintWidth + 92) / 2, barY + (barHeight - TextRenderer.lineHeight) / 2, g);
                    break;
                }
            case 16:
                {
                    if (GameAssets.backdropImage != null) {
                        g.drawImage(GameAssets.backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(level.backgroundColor);
                        g.fillRect(0, 0, 240, 320);
                    }
                    try {
                        if (messageShown) {
                            messageBox.paint(g);
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            case 17:
                {
                    // Three images circle the point (106, 105), 120 degrees apart, on an ellipse
                    // 52 pixels wide and 26 tall, turning 10 degrees per paint.
                    if (angle < 360) {
                        angle += 10;
                    } else {
                        angle -= 360;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(GameAssets.gameOverImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    for (int i = 0; i < 3; i++) {
                        int x = 106 + (App.cos(angle + i * 120) * 52 >> 8);
                        int y = 105 + (App.sin(angle + i * 120) * 52 >> 8) / 2;
                        g.drawImage(GameAssets.gameOverOrbitImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.drawImage(GameAssets.gameOverCaption, 120, 160 + GameAssets.gameOverImage.getHeight() / 2 + GameAssets.gameOverCaption.getHeight(), Graphics.HCENTER | Graphics.TOP);
                    break;
                }
            default:
                break;
        }
        switch (gameState) {
            case 4:
                {
                    // The menu draws the bar with wobbling arrows and the label frame for the
                    // selected entry.
                    drawBackground(g);
                    Sprite bar;
                    int capWidth = (bar = GameAssets.sprites[209]).getWidth();
                    int barHeight = bar.getHeight();
                    int margin = capWidth;
                    int barY = 320 - margin - barHeight;
                    g.setClip(0, 0, 240, 320);
                    drawBar(g, margin, barY, 240 - margin * 2);
                    if (gameState != 4 && gameState != 8) {
                        break;
                    }
                    updateArrowShake();
                    drawArrows(g, margin + capWidth, barY + (barHeight - GameAssets.sprites[210].getHeight()) / 2);
                    int labelY = 320 - margin - barHeight + (barHeight - GameAssets.menuLabelHeight) / 2;
                    Sprite labels = GameAssets.menuLabelSprite;
                    labels.setFrame(menuSelection);
                    labels.setPosition((240 - GameAssets.menuLabelWidth) / 2, labelY);
                    labels.paint(g);
                    break;
                }
            case 8:
                {
                    // Settings show the option label with a volume frame: 1 for 0, 2 for 30, 3 for
                    // 70, 4 for 100; vibration uses frame 0 for on and 1 for off, and entry 3
                    // shows menu label 6.
                    drawBackground(g);
                    g.setClip(0, 0, 240, 320);
                    Sprite bar;
                    int capWidth = (bar = GameAssets.sprites[209]).getWidth();
                    int barHeight = bar.getHeight();
                    int margin = capWidth;
                    int barY = 320 - margin - barHeight;
                    int volumeY = 320 - margin - barHeight + (barHeight - GameAssets.menuLabelHeight) / 2;
                    int labelY = 320 - margin - barHeight + (barHeight - GameAssets.optionLabelHeight) / 2;
                    g.setClip(0, 0, 240, 320);
                    drawBar(g, margin, barY, 240 - margin * 2);
                    updateArrowShake();
                    drawArrows(g, capWidth << 1, barY + (barHeight - GameAssets.sprites[210].getHeight()) / 2);
                    g.setColor(61440);
                    int spacing = GameAssets.optionLabelWidth + 2;
                    int startX = (240 - (GameAssets.volumeWidth + spacing)) / 2;
                    if (settingsSelection == 0) {
                        GameAssets.optionLabelSprite.setFrame(2);
                        GameAssets.optionLabelSprite.setPosition(startX, labelY);
                        GameAssets.optionLabelSprite.paint(g);
                        if (SoundManager.musicVolume == 0) {
                            GameAssets.volumeSprite.setFrame(1);
                        }
                        if (SoundManager.musicVolume == 30) {
                            GameAssets.volumeSprite.setFrame(2);
                        }
                        if (SoundManager.musicVolume == 70) {
                            GameAssets.volumeSprite.setFrame(3);
                        }
                        if (SoundManager.musicVolume == 100) {
                            GameAssets.volumeSprite.setFrame(4);
                        }
                        GameAssets.volumeSprite.setPosition(startX + spacing, volumeY);
                        GameAssets.volumeSprite.paint(g);
                    }
                    if (settingsSelection == 1) {
                        GameAssets.optionLabelSprite.setFrame(3);
                        GameAssets.optionLabelSprite.setPosition(startX, labelY);
                        GameAssets.optionLabelSprite.paint(g);
                        if (SoundManager.sfxVolume == 0) {
                            GameAssets.volumeSprite.setFrame(1);
                        }
                        if (SoundManager.sfxVolume == 30) {
                            GameAssets.volumeSprite.setFrame(2);
                        }
                        if (SoundManager.sfxVolume == 70) {
                            GameAssets.volumeSprite.setFrame(3);
                        }
                        if (SoundManager.sfxVolume == 100) {
                            GameAssets.volumeSprite.setFrame(4);
                        }
                        GameAssets.volumeSprite.setPosition(startX + spacing, volumeY);
                        GameAssets.volumeSprite.paint(g);
                    }
                    if (settingsSelection == 2) {
                        GameAssets.optionLabelSprite.setFrame(4);
                        GameAssets.optionLabelSprite.setPosition(startX, labelY);
                        GameAssets.optionLabelSprite.paint(g);
                        if (SoundManager.vibrateEnabled) {
                            GameAssets.volumeSprite.setFrame(0);
                        } else {
                            GameAssets.volumeSprite.setFrame(1);
                        }
                        GameAssets.volumeSprite.setPosition(startX + spacing, volumeY);
                        GameAssets.volumeSprite.paint(g);
                    }
                    if (settingsSelection == 3) {
                        GameAssets.menuLabelSprite.setFrame(6);
                        GameAssets.menuLabelSprite.setPosition((240 - GameAssets.menuLabelWidth) / 2, volumeY);
                        GameAssets.menuLabelSprite.paint(g);
                    }
                    break;
                }
            case 11:
                {
                    drawBackground(g);
                    try {
                        if (messageShown) {
                            messageBox.paint(g);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    g.setClip(0, 0, 240, 320);
                    break;
                }
            case 23:
                drawBackground(g);
                messageBox.paint(g);
                g.setClip(0, 0, 240, 320);
                if (transitionTime <= 500) {
                    drawLeftSoftKey(g, TextRenderer.getString("17"));
                    drawRightSoftKey(g, TextRenderer.getString("18"));
                }
                break;
            default:
                break;
        }
        switch (gameState) {
            case 1:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // The splash rises by 212 times left over total pixels: repaintsLeft 19 of 20
                    // gives 201 pixels above centre, and 0 brings it to the centre.
                    int rise = (repaintsLeft << 8 << 8) / (repaintTotal << 8) * 54272 >> 8 >> 8;
                    g.drawImage(splashImage, 120, 160 - rise, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            case 2:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    int shakeX = 0;
                    int shakeY = 0;
                    // The splash shakes by up to 4 pixels each way only while repaintsLeft is
                    // above 0.
                    if (repaintsLeft > 0) {
                        shakeX = App.randomSigned(4);
                        shakeY = App.randomSigned(4);
                    }
                    g.drawImage(splashImage, shakeX + 120, shakeY + 160, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            case 3:
                {
                    // fade the menu background in over the splash
                    g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    // Each fade step sets the top byte of every copied background pixel to the
                    // same alpha and builds a new image from them, so the background covers the
                    // splash more with each step.
                    int alpha = (repaintsLeft << 8 << 8) / (repaintTotal << 8) * 65280 >> 8 >> 8;
                    Image source = GameAssets.backgroundImage;
                    int[] pixels = new int[source.getWidth() * source.getHeight()];
                    source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
                    int length = pixels.length;
                    while (true) {
                        int remaining = length;
                        length = remaining - 1;
                        if (remaining == 0) {
                            break;
                        }
                        pixels[length] = (pixels[length] & 0xffffff) + (alpha << 24);
                    }
                    fadeImage = Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
                    g.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            case 18:
                drawBackground(g);
                g.drawImage(GameAssets.logoImage, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 21:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(15963649);
                    // The sound prompt shows question 16 centred, with the two option labels in
                    // the bottom corners over the soft keys.
                    TextRenderer.drawCentered(TextRenderer.readStringTable("16"), (320 - TextRenderer.lineHeight) / 2, g);
                    GameAssets.optionLabelSprite.setFrame(0);
                    GameAssets.optionLabelSprite.setPosition(0, 320 - GameAssets.optionLabelHeight);
                    GameAssets.optionLabelSprite.paint(g);
                    GameAssets.optionLabelSprite.setFrame(1);
                    GameAssets.optionLabelSprite.setPosition(240 - GameAssets.optionLabelWidth, 320 - GameAssets.optionLabelHeight);
                    GameAssets.optionLabelSprite.paint(g);
                    break;
                }
            default:
                break;
        }
        paintReady = true;
    }

    /**
     * Used both before the settings are read and when the settings store cannot be read.
     */
    private static void resetSoundDefaults() {
        SoundManager.soundEnabled = true;
        SoundManager.sfxVolume = 30;
        SoundManager.musicEnabled = true;
        SoundManager.musicVolume = 30;
        SoundManager.vibrateEnabled = true;
    }

    /**
     * Writes record 1 of store A in the order effects on, effects volume, music on, music volume,
     * vibration, the order initGame reads; it does not create the store, and any failure is
     * ignored.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(SoundManager.soundEnabled);
            out.writeByte(SoundManager.sfxVolume);
            out.writeBoolean(SoundManager.musicEnabled);
            out.writeByte(SoundManager.musicVolume);
            out.writeBoolean(SoundManager.vibrateEnabled);
            settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    /**
     * Replaces the named store with one record holding the level, player, enemies, pickups,
     * entities, target nodes and ending state; loadGame reads the same fields in the same order. A
     * failure inside one section ends only that section, and the record is still added.
     */
    public final void saveGame(String storeName) {
        deleteStore(storeName);
        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level.levelNumber);
            Player2 player = level.player;
            GameWorld world = level;
            // Flyers still on their way are moved to their end first, so the saved state has none
            // in flight.
            for (int i = world.flyerProgress.length - 1; i >= 0; i--) {
                if (world.flyerProgress[i] != -1) {
                    world.flyerProgress[i] = world.flyerDistance[i];
                    world.updateFlyer(i);
                }
            }
            try {
                out.writeInt(player.pixelX);
                out.writeInt(player.pixelY);
                out.writeInt(player.lastGroundX);
                out.writeInt(player.lastGroundY);
                out.writeInt(player.velX);
                out.writeInt(player.fallSpeed);
                out.writeInt(player.invincibilityTicks);
                out.writeByte(player.health);
                out.writeByte(player.magic);
                out.writeInt(player.score);
                out.writeByte(player.lives);
                out.writeInt(player.fallDistance);
                for (int i = 0; i < 4; i++) {
                    out.writeByte(player.keys[i]);
                }
                for (int i = 0; i < 8; i++) {
                    out.writeByte(player.ropeItems[i]);
                    out.writeByte(player.ropeItemsRot[i]);
                    out.writeByte(player.ropeItemsLen[i]);
                }
                out.writeInt(player.enemiesDefeated);
                out.writeInt(player.enemyTotal);
                out.writeInt(player.itemsFound);
                out.writeInt(player.itemTotal);
                out.writeInt(player.targetsCleared);
                out.writeInt(player.targetTotal);
                out.writeInt(player.bonusCount);
                out.writeInt(player.playTime);
                out.writeInt(player.startHintTimer);
                out.writeInt(player.enemyHintPending);
                out.writeInt(player.enemyHintTimer);
            } catch (Throwable t) {
            }
            // Enemy records are preceded by their count, out of at most 50 slots, so loadGame
            // knows how many follow.
            Enemies enemies = level.enemies;
            int enemyCount = 0;
            try {
                for (int i = 0; i < 50; i++) {
                    if (enemies.fixedX[i] != -1979) {
                        enemyCount++;
                    }
                }
                out.writeInt(enemyCount);
                for (int i = 0; i < 50; i++) {
                    if (enemies.fixedX[i] != -1979) {
                        out.writeInt(enemies.fixedX[i]);
                        out.writeInt(enemies.y[i]);
                        out.writeInt(enemies.leftLimit[i]);
                        out.writeInt(enemies.homeY[i]);
                        out.writeInt(enemies.rightLimit[i]);
                        out.writeByte(enemies.frame[i]);
                        out.writeByte(enemies.kind[i]);
                        out.writeByte(enemies.facing[i]);
                        out.writeByte(enemies.state[i]);
                        out.writeByte(enemies.timer[i]);
                        out.writeByte(enemies.hitPoints[i]);
                        out.writeByte(enemies.lootLeft[i]);
                        out.writeInt(enemies.stunCounter[i]);
                        out.writeByte(enemies.extraA[i]);
                        out.writeByte(enemies.extraB[i]);
                        out.writeByte(enemies.speed[i]);
                    }
                }
                out.writeBoolean(enemies.bossIntroPending);
                out.writeInt(enemies.bossIntroDelay);
            } catch (Throwable t) {
            }
            EffectPool pickups = level.pickups;
            int pickupCount = 0;
            try {
                for (int i = 0; i < 100; i++) {
                    if (pickups.posX[i] != -1979) {
                        pickupCount++;
                    }
                }
                out.writeInt(pickupCount);
                for (int i = 0; i < 100; i++) {
                    if (pickups.posX[i] != -1979) {
                        out.writeInt(pickups.posX[i]);
                        out.writeInt(pickups.posY[i]);
                        out.writeByte(pickups.speedX[i]);
                        out.writeByte(pickups.speedY[i]);
                        out.writeInt(pickups.lifeTimer[i]);
                        out.writeByte(pickups.falling[i]);
                        out.writeChar(pickups.kind[i]);
                        out.writeByte(pickups.bob[i]);
                    }
                }
            } catch (Throwable t) {
            }
            // Entities of the kind not drawn in drawGameWorld are written 72 pixels lower than
            // they stand.
            EntityTable objects = level.entities;
            int objectCount = 0;
            try {
                for (int i = 0; i < EntityTable.MAX_ENTITIES; i++) {
                    if (objects.posX[i] != -1979) {
                        objectCount++;
                    }
                }
                out.writeInt(objectCount);
                for (int i = 0; i < EntityTable.MAX_ENTITIES; i++) {
                    if (objects.posX[i] != -1979) {
                        out.writeInt(objects.posX[i]);
                        if (objects.kind[i] == '\u00cb') {
                            out.writeInt(objects.posY[i] + 72);
                        } else {
                            out.writeInt(objects.posY[i]);
                        }
                        out.writeChar(objects.kind[i]);
                        out.writeByte(objects.timer[i]);
                        out.writeByte(objects.health[i]);
                        out.writeByte(objects.targetGroup[i]);
                        // The extra fields depend on kind, tested in this order; loadGame tests
                        // the same order, so a kind matching more than one test always uses the
                        // first match.
                        char kind;
                        if ((kind = objects.kind[i]) == '\u00b3') {
                            out.writeChar(objects.mode[i]);
                        } else if (EntityTable.isPlatformType(kind)) {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.switchedOn[i]);
                            out.writeInt(objects.originX[i]);
                            out.writeInt(objects.originY[i]);
                            out.writeInt(objects.targetX[i]);
                            out.writeInt(objects.targetY[i]);
                            out.writeChar(objects.state[i]);
                        } else if (EntityTable.isSwitchType(kind)) {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.switchedOn[i]);
                        } else if (EntityTable.isTrapType(kind)) {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.switchedOn[i]);
                            out.writeChar(objects.timer[i]);
                            out.writeChar(objects.state[i]);
                            out.writeChar(objects.mode[i]);
                        } else if (EntityTable.isGateType(kind)) {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.switchedOn[i]);
                            out.writeChar(objects.state[i]);
                        } else if (EntityTable.isDoorType(kind)) {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.state[i]);
                            out.writeChar(objects.timer[i]);
                            out.writeChar(objects.targetGroup[i]);
                        } else if (EntityTable.isTurretType(kind)) {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.switchedOn[i]);
                            out.writeChar(objects.timer[i]);
                            out.writeChar(objects.state[i]);
                        } else if (EntityTable.isBreakableType(kind)) {
                            out.writeChar(objects.state[i]);
                        } else if (kind == '\u00cb') {
                            out.writeChar(objects.group[i]);
                            out.writeChar(objects.switchedOn[i]);
                        } else if (kind == '\u00d5' || kind == '\u00cc') {
                            out.writeChar(objects.timer[i]);
                        }
                    }
                }
            } catch (Throwable t) {
            }
            // Target nodes are written from the last index to the first, and loadGame reads them
            // back in the same order.
            try {
                for (int i = world.nodeType.length - 1; i >= 0; i--) {
                    out.writeInt(world.nodeType[i]);
                }
            } catch (Throwable t) {
            }
            out.writeBoolean(level.endingActive);
            out.writeInt(level.endingTime);
            // deleteStore at the start leaves exactly this one record, the one loadGame reads
            // first.
            saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            return;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes the named store, ignoring any failure, such as a store that does not exist.
     */
    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Restores the snapshot in the named store into the current level: it reads the level number,
     * rebuilds the level with initLevel, then overwrites the player, enemies, pickups, entities,
     * nodes and ending state. It returns false only if the store or its first fields cannot be
     * read; a failure inside one section ends that section only.
     */
    public final boolean loadGame(String storeName, int entry, boolean resume) {
        try {
            int recordId = (saveStore = RecordStore.openRecordStore(storeName, false))
                    .enumerateRecords(null, null, false).nextRecordId();
            byte[] record = saveStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // A stage counts as a bonus stage if the player is coming from or going to a level
            // above 10.
            boolean wasBonusStage = level.levelNumber > 10;
            level.levelNumber = in.readByte();
            boolean bonusStage = wasBonusStage || level.levelNumber > 10;
            // initLevel places the player at the door matching entry; the position saved here is
            // applied only when entry is -1.
            initLevel(!bonusStage, entry);
            Player2 player = level.player;
            // entering a bonus stage keeps the current stats
            boolean keepStats = bonusStage && !resume;
            try {
                int savedX = in.readInt();
                int savedY = in.readInt();
                if (entry == -1) {
                    player.pixelX = savedX;
                    player.pixelY = savedY;
                    player.move(player.pixelX << 4, player.pixelY << 4, false);
                }
                player.lastGroundX = in.readInt();
                player.lastGroundY = in.readInt();
                player.velX = in.readInt();
                player.fallSpeed = in.readInt();
                player.invincibilityTicks = in.readInt();
                byte health = in.readByte();
                byte magic = in.readByte();
                int score = in.readInt();
                byte lives = in.readByte();
                // These values are still read when they are not applied, so the stream stays
                // aligned with the fields saveGame wrote.
                if (!keepStats) {
                    player.health = health;
                    player.magic = magic;
                    player.score = score;
                    player.lives = lives;
                }
                player.fallDistance = in.readInt();
                for (int i = 0; i < 4; i++) {
                    byte key = in.readByte();
                    if (!keepStats) {
                        player.keys[i] = key;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    player.ropeItems[i] = in.readByte();
                    player.ropeItemsRot[i] = in.readByte();
                    player.ropeItemsLen[i] = in.readByte();
                }
                player.enemiesDefeated = in.readInt();
                player.enemyTotal = in.readInt();
                player.itemsFound = in.readInt();
                player.itemTotal = in.readInt();
                player.targetsCleared = in.readInt();
                player.targetTotal = in.readInt();
                player.bonusCount = in.readInt();
                player.playTime = in.readInt();
                player.startHintTimer = in.readInt();
                player.enemyHintPending = in.readInt();
                player.enemyHintTimer = in.readInt();
            } catch (Throwable t) {
            }
            Enemies enemies = level.enemies;
            // Each pool is emptied before reading, so slots beyond the saved count stay empty.
            clear(enemies.fixedX);
            try {
                int enemyCount = in.readInt();
                for (int i = 0; i < enemyCount; i++) {
                    enemies.fixedX[i] = in.readInt();
                    enemies.y[i] = in.readInt();
                    // Enemies keep both coordinates: the saved fixed-point values, and pixel
                    // values shifted right by 4.
                    enemies.x[i] = enemies.fixedX[i] >> 4;
                    enemies.yPixel[i] = enemies.y[i] >> 4;
                    enemies.leftLimit[i] = in.readInt();
                    enemies.homeY[i] = in.readInt();
                    enemies.rightLimit[i] = in.readInt();
                    enemies.frame[i] = in.readByte();
                    enemies.kind[i] = (char) in.readByte();
                    enemies.facing[i] = in.readByte();
                    enemies.state[i] = in.readByte();
                    enemies.timer[i] = in.readByte();
                    enemies.hitPoints[i] = in.readByte();
                    enemies.lootLeft[i] = in.readByte();
                    enemies.stunCounter[i] = in.readInt();
                    enemies.extraA[i] = in.readByte();
                    enemies.extraB[i] = in.readByte();
                    enemies.speed[i] = in.readByte();
                    enemies.updateSprite(i);
                }
                enemies.bossIntroPending = in.readBoolean();
                enemies.bossIntroDelay = in.readInt();
            } catch (Throwable t) {
            }
            EffectPool pickups = level.pickups;
            clear(pickups.posX);
            try {
                int pickupCount = in.readInt();
                for (int i = 0; i < pickupCount; i++) {
                    pickups.posX[i] = in.readInt();
                    pickups.posY[i] = in.readInt();
                    pickups.speedX[i] = in.readByte();
                    pickups.speedY[i] = in.readByte();
                    pickups.lifeTimer[i] = in.readInt();
                    pickups.falling[i] = in.readByte();
                    pickups.kind[i] = in.readChar();
                    pickups.bob[i] = in.readByte();
                    pickups.refresh(i);
                }
            } catch (Throwable t) {
            }
            EntityTable objects = level.entities;
            clear(objects.posX);
            try {
                int objectCount = in.readInt();
                for (int i = 0; i < objectCount; i++) {
                    objects.posX[i] = in.readInt();
                    objects.posY[i] = in.readInt();
                    // Entities keep pixel positions, and fixed-point copies shifted left by 4.
                    objects.fixedX[i] = objects.posX[i] << 4;
                    objects.fixedY[i] = objects.posY[i] << 4;
                    objects.kind[i] = in.readChar();
                    objects.timer[i] = in.readByte();
                    objects.health[i] = in.readByte();
                    objects.targetGroup[i] = in.readByte();
                    char kind;
                    if ((kind = objects.kind[i]) == '\u00b3') {
                        objects.mode[i] = (byte) in.readChar();
                    } else if (EntityTable.isPlatformType(kind)) {
                        objects.group[i] = (byte) in.readChar();
                        objects.switchedOn[i] = (byte) in.readChar();
                        objects.originX[i] = in.readInt();
                        objects.originY[i] = in.readInt();
                        objects.targetX[i] = in.readInt();
                        objects.targetY[i] = in.readInt();
                        objects.state[i] = (byte) in.readChar();
                    } else if (EntityTable.isSwitchType(kind)) {
                        objects.group[i] = (byte) in.readChar();
                        objects.switchedOn[i] = (byte) in.readChar();
                    } else if (EntityTable.isTrapType(kind)) {
                        objects.group[i] = (byte) in.readChar();
                        objects.switchedOn[i] = (byte) in.readChar();
                        objects.timer[i] = (byte) in.readChar();
                        objects.state[i] = (byte) in.readChar();
                        objects.mode[i] = (byte) in.readChar();
                    } else if (EntityTable.isGateType(kind)) {
                        objects.group[i] = (byte) in.readChar();
                        objects.switchedOn[i] = (byte) in.readChar();
                        objects.state[i] = (byte) in.readChar();
                    } else if (EntityTable.isDoorType(kind)) {
                        objects.group[i] = (byte) in.readChar();
                        objects.state[i] = (byte) in.readChar();
                        objects.timer[i] = (byte) in.readChar();
                        objects.targetGroup[i] = (byte) in.readChar();
                    } else if (EntityTable.isTurretType(kind)) {
                        objects.group[i] = (byte) in.readChar();
                        objects.switchedOn[i] = (byte) in.readChar();
                        objects.timer[i] = (byte) in.readChar();
                        objects.state[i] = (byte) in.readChar();
                    } else if (EntityTable.isBreakableType(kind)) {
                        objects.state[i] = (byte) in.readChar();
                    } else if (kind == '\u00cb') {
                        objects.group[i] = (byte) in.readChar();
                        objects.switchedOn[i] = (byte) in.readChar();
                    } else if (kind == '\u00d5' || kind == '\u00cc') {
                        objects.timer[i] = (byte) in.readChar();
                    }
                    objects.initSprite(i);
                }
            } catch (Throwable t) {
            }
            GameWorld world = level;
            try {
                for (int i = world.nodeType.length - 1; i >= 0; i--) {
                    world.nodeType[i] = in.readInt();
                }
            } catch (Throwable t) {
            }
            level.endingActive = in.readBoolean();
            level.endingTime = in.readInt();
            // Resuming from the menu waits on the map in state 15; a level change goes straight
            // into play.
            gameState = resume ? 15 : 6;
            saveStore.closeRecordStore();
        } catch (Exception e) {
            return false;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
            saveStore = null;
            System.gc();
        }
        return true;
    }

    /**
     * True only if the named store opens without being created and holds at least one record; any
     * failure counts as false.
     */
    public static boolean storeExists(String storeName) {
        boolean found;
        try {
            found = (saveStore = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null, false)
                    .numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            App.collectGarbage();
        } catch (Exception e) {
            found = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        saveStore = null;
        App.collectGarbage();
        return found;
    }

    /**
     * Builds the score screen inside the dialog area; the list height is rounded down to whole
     * text lines, so with line height 16 and cap height 20 it is (320 - 22 - 40) / 16 * 16 = 256.
     */
    private void createScoreScreen() {
        int listHeight = (320 - ((TextRenderer.lineHeight + 2) + 4) - 2 * GameAssets.panelCapHeight) / TextRenderer.lineHeight * TextRenderer.lineHeight;
        scoreScreen = new NetClient("Felix2", this, TextRenderer.font, -6, -7, 1, dialogX + 5, GameAssets.panelCapHeight, dialogWidth - 10, listHeight);
        scoreScreen.titleX += 10;
        scoreScreen.listX += 10;
        scoreScreen.listWidth -= 20;
        scoreScreen.entryX += 10;
        scoreScreen.inputX += 10;
        scoreScreen.inputWidth -= 20;
        scoreScreen.setListTop(scoreScreen.topY + 6 + TextRenderer.font.getHeight());
        scoreScreen.textColor = 5261894;
        scoreScreen.borderColor = 5261894;
        scoreScreen.highlightX = dialogX + 10;
        scoreScreen.highlightWidth = dialogWidth - 20;
        scoreScreen.highlightColor = 15653834;
    }

    /**
     * The frame leaves room at the bottom for a soft-key bar one text line plus 11 pixels tall.
     */
    public final void drawMenuBackground(Graphics g) {
        drawBackground(g);
        drawDialogFrame(g, 0, 320 - ((TextRenderer.lineHeight + 2) + 4) - 5);
    }

    /**
     * Fills the box inside a 1-pixel border and leaves the border colour set for the caller's
     * text.
     */
    public final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(15653834);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(5261894);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(5261894);
    }

    public final void drawLeftSoftKeyLabel(Graphics g, String text) {
        g.setClip(0, 0, 240, 320);
        drawLeftSoftKey(g, text);
    }

    public final void drawRightSoftKeyLabel(Graphics g, String text) {
        drawRightSoftKey(g, text);
    }

    /**
     * Fills the row in one colour when editing, another when selected and a third otherwise, then
     * leaves the colour for the caller's text: one for the selected row and another for the rest.
     */
    public final void drawMenuItem(Graphics g, int x, int y, int width, int height, boolean selected, boolean editing) {
        if (editing) {
            g.setColor(11376775);
        } else if (selected) {
            g.setColor(15653834);
        } else {
            g.setColor(15982542);
        }
        g.fillRect(2, y + 2, width - 4, height - 4);
        if (selected) {
            g.setColor(16711680);
            return;
        }
        g.setColor(5261894);
    }

    /**
     * Maps menu ids 0 to 12 to entries of the string table, returning null for any other id.
     */
    public final String getMenuLabel(int id) {
        switch (id) {
            case 0:
                return TextRenderer.readStringTable("6");
            case 1:
                return TextRenderer.readStringTable("5");
            case 2:
                return TextRenderer.readStringTable("7");
            case 3:
                return TextRenderer.readStringTable("8");
            case 4:
                return TextRenderer.readStringTable("4");
            case 5:
                return TextRenderer.readStringTable("9");
            case 6:
                return TextRenderer.readStringTable("10");
            case 7:
                return TextRenderer.readStringTable("11");
            case 8:
                return TextRenderer.readStringTable("12");
            case 9:
                return TextRenderer.readStringTable("13");
            case 10:
                return TextRenderer.readStringTable("3");
            case 11:
                return TextRenderer.readStringTable("14");
            case 12:
                return TextRenderer.readStringTable("15");
            default:
                return null;
        }
    }

    /**
     * Shows this canvas again, drops the score screen and returns to the main menu.
     */
    public final void closeScoreScreen() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        scoreScreen = null;
        App.collectGarbage();
        menuSelection = 2;
        showMainMenu(false);
    }

    /**
     * Passing false keeps key events flowing to keyPressed and keyReleased; the map positions are
     * fixed and paint starts enabled.
     */
    public MainGameCanvas() {
        super(false);
        this.angle = 0;
        this.mapNodeX = new int[]{40, 78, 75, 98, 109, 145, 162, 162, 177, 165, 166};
        this.mapNodeY = new int[]{166, 170, 127, 100, 146, 196, 168, 145, 126, 102, 201};
        this.paintReady = true;
        setFullScreenMode(true);
        App.resourceClass = getClass();
        soundManager = new SoundManager();
    }

    /**
     * Prepares the startup: reads the sound settings from store A, or writes defaults into a fresh
     * store when they cannot be read, loads the bar and menu sprites, and opens the sound prompt.
     */
    public final void initGame() {
        menuSelection = 1;
        settingsSelection = 0;
        resetSoundDefaults();
        boolean loaded = true;
        try {
            int recordId = (settingsStore = RecordStore.openRecordStore("A", false))
                    .enumerateRecords(null, null, false).nextRecordId();
            byte[] record = settingsStore.getRecord(recordId);
            DataInputStream in;
            SoundManager.soundEnabled = (in = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            SoundManager.sfxVolume = in.readByte();
            SoundManager.musicEnabled = in.readBoolean();
            SoundManager.musicVolume = in.readByte();
            SoundManager.vibrateEnabled = in.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Throwable t) {
            loaded = false;
        }
        // On a read failure the defaults are restored, since a partial read may have changed some
        // settings; a record is added only when the store is empty, which gives it id 1 for
        // saveSettings.
        if (!loaded) {
            resetSoundDefaults();
            try {
                if ((settingsStore = RecordStore.openRecordStore("A", true)).getNumRecords() == 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(bytes)).writeBoolean(SoundManager.soundEnabled);
                    out.writeByte(SoundManager.sfxVolume);
                    out.writeBoolean(SoundManager.musicEnabled);
                    out.writeByte(SoundManager.musicVolume);
                    out.writeBoolean(SoundManager.vibrateEnabled);
                    settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        // Adds menu entry 5 by raising optionCount from 5 to 6.
        optionCount++;
        (GameAssets.sprites = new Sprite[215])[209] = App.loadSprite("/209", 2, 1);
        GameAssets.loadMenuSprites();
        gameState = 21;
    }

    /**
     * Asks for a repaint whenever the canvas becomes visible.
     */
    protected final void showNotify() {
        // no serviceRepaints() here: MicroEmulator calls showNotify before the canvas is current
        repaint();
    }

    /**
     * Leaving the screen during play, outside the closing sequence, saves and returns to the menu
     * without starting the menu music.
     */
    protected final void hideNotify() {
        if (gameState == 6 && !level.endingActive) {
            exitToMenu(true);
        }
    }

    /**
     * Starts a new game: creates a fresh world, shows the first intro on the map and loads the
     * level on a NewGameThread; the console lines print free memory.
     */
    private void startNewGame() {
        System.out.println(new StringBuffer().append("newGame() - in ").append(runtime.freeMemory()).toString());
        System.out.println(new StringBuffer().append("1 [").append(runtime.freeMemory()).append("]").toString());
        level = new GameWorld();
        System.out.println(new StringBuffer().append("2 [").append(runtime.freeMemory()).append("]").toString());
        showLevelIntro(false);
        System.out.println(new StringBuffer().append("3 [").append(runtime.freeMemory()).append("]").toString());
        (workerThread = new NewGameThread(this)).start();
        Thread.yield();
        System.out.println(new StringBuffer().append("5 [").append(runtime.freeMemory()).append("]").toString());
    }

    /**
     * Loads the map and the intro text /1NN.d for the level, so level 3 reads /103.d, then shows
     * state 13 at once and starts the game music.
     */
    private void showLevelIntro(boolean resume) {
        GameAssets.mapImage = App.loadImage("/map.png");
        (messageBox = new TextPager())
                .load(new StringBuffer().append("/").append(100 + level.levelNumber).append(".d").toString(), 320 - 2 * GameAssets.panelCapHeight, !resume);
        GameAssets.progress = 0;
        gameState = 13;
        repaint();
        serviceRepaints();
        soundManager.playGameMusic();
    }

    /**
     * Resets the player and every pool, loads the level, counts its enemies and places the player
     * at the door matching entry. The state is 0 while loading and ends as 15 when resume is true,
     * otherwise 0 for the caller to set.
     */
    final void initLevel(boolean resume, int entry) {
        gameState = 0;
        GameAssets.selectGroup(level.levelNumber);
        GameWorld world = level;
        Player2 player = world.player;
        player.direction = 1;
        player.velX = 0;
        player.fallSpeed = 10;
        player.animFrame = 0;
        player.invincibilityTicks = 0;
        player.dropTimer = 0;
        player.exitCountdown = 10;
        player.jumpTimer = 0;
        player.fallDistance = 0;
        level.camLagY = 0;
        player.enemiesDefeated = 0;
        player.setAnim(0);
        // Without kept stats the player starts with 20 health, 10 magic unless magic is -1, and no
        // keys or rope items.
        if (!player.keepInventory) {
            player.health = 20;
            if (player.magic >= 0) {
                player.magic = 10;
            }
            for (int i = player.keys.length - 1; i >= 0; i--) {
                player.keys[i] = 0;
            }
            for (int i = player.ropeItemsRot.length - 1; i >= 0; i--) {
                player.ropeItemsRot[i] = 0;
            }
            for (int i = player.ropeItems.length - 1; i >= 0; i--) {
                player.ropeItems[i] = 0;
            }
            for (int i = player.ropeItemsLen.length - 1; i >= 0; i--) {
                player.ropeItemsLen[i] = 0;
            }
        }
        // Level 0 turns on the start hint for 5000 ms and the enemy hint.
        if (level.levelNumber == 0) {
            player.startHintTimer = 5000;
            player.enemyHintPending = 1;
        }
        // The collision box uses half the width of sprite 10 and two thirds of its height: a 24 by
        // 36 sprite gives 12 and 24, and contactHalfWidth 6.
        player.collisionHalfW = (GameAssets.sprites[10].getWidth() << 4) / 6 * 3 >> 4;
        player.collisionH = (GameAssets.sprites[10].getHeight() << 4) / 9 * 6 >> 4;
        player.contactHalfWidth = player.collisionHalfW / 2;
        world.hudOffset = GameAssets.hudHeight;
        clear(world.projectiles.fixedX);
        clear(world.enemies.fixedX);
        clear(world.pickups.posX);
        clear(world.entities.posX);
        clear(world.msgState);
        clear(world.popupX);
        for (int i = world.flyerProgress.length - 1; i >= 0; i--) {
            world.flyerProgress[i] = -1;
        }
        clear(world.particleX);
        for (int i = 0; i < world.particleSprite.length; i++) {
            world.particleSprite[i] = null;
        }
        App.collectGarbage();
        clear(world.puffRowState);
        for (int row = world.puffX.length - 1; row >= 0; row--) {
            clear(world.puffX[row]);
        }
        App.collectGarbage();
        // Levels 5 and 10 use a different background colour from the others.
        world.backgroundColor = 12509940;
        switch (world.levelNumber) {
            case 5:
            case 10:
                world.backgroundColor = 16758407;
                break;
            default:
                break;
        }
        world.loadLevel(world.levelNumber);
        world.player.bonusCount = 0;
        world.player.enemyTotal = 0;
        // enemyTotal is counted from the enemies the level places, which the results show against
        // enemiesDefeated.
        for (int i = world.enemies.fixedX.length - 1; i >= 0; i--) {
            if (world.enemies.fixedX[i] != -1979) {
                world.player.enemyTotal++;
            }
        }
        // One gravity step settles the player onto the ground before the first tick.
        player.move(player.posX, player.posY + player.fallSpeed, true);
        level.hudDirty = true;
        level.camX = -1;
        // place the player at the door matching the entry id, if any
        EntityTable objects = level.entities;
        int door = -1;
        // Searches every entity for a door whose non-zero group equals entry; when none matches,
        // the player stays where loadLevel put them.
        for (int i = 199; i >= 0; i--) {
            if (objects.posX[i] != -1979 && EntityTable.isDoorType(objects.kind[i]) && objects.group[i] != 0 && objects.group[i] == entry) {
                door = i;
                break;
            }
        }
        if (door != -1) {
            level.player.move(level.entities.posX[door] + level.entities.width[door] / 2 << 4, level.entities.posY[door] + level.entities.height[door] - 2 << 4, false);
        }
        gameState = resume ? 15 : 0;
    }

    /**
     * Leaves play for the menu, synchronized with the gameplay tick. With no health left it only
     * takes a life and stays in state 0; otherwise it saves to store B, stops all sound and shows
     * the menu.
     */
    private synchronized void exitToMenu(boolean silent) {
        System.out.println(new StringBuffer().append(Thread.currentThread()).append(" gameToMainMenu() - in ")
                .append(Thread.activeCount()).toString());
        gameState = 0;
        if (level.player.health <= 0) {
            level.player.loseLife();
            return;
        }
        saveGame("B");
        SoundManager.stopMusic();
        SoundManager.stopSfx();
        showMainMenu(silent);
        System.out.println(new StringBuffer().append(Thread.currentThread()).append(" gameToMainMenu() - out ")
                .append(Thread.activeCount()).toString());
    }

    /**
     * Releases the level, loads the menu graphics, checks store B for a save, selects entry 0 if
     * there is one and 1 otherwise, and shows the menu.
     */
    private void showMainMenu(boolean silent) {
        gameState = 0;
        if (level != null) {
            level.releaseResources();
            level = null;
            System.gc();
        }
        GameAssets.loadMenuSprites();
        if (GameAssets.backgroundImage == null) {
            GameAssets.backgroundImage = App.loadImage("/s.png");
        }
        hasSave = storeExists("B");
        menuSelection = 0;
        if (!hasSave) {
            menuSelection = 1;
        }
        if (!silent) {
            soundManager.ensureMusicPlaying();
        }
        gameState = 4;
        repaint();
        serviceRepaints();
    }

    /**
     * Marks every slot as empty with -1979, the value the pools and draw loops treat as a free
     * slot.
     */
    static final void clear(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1979;
        }
    }

    /**
     * Linear search that returns true on the first matching value.
     */
    static final boolean containsValue(int[] values, int needle) {
        for (int value : values) {
            if (value == needle) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a game: deletes save B, releases the level and, when the score qualifies, inserts it
     * into the first table and opens the score screen in mode 2 for entering a name; either way
     * the menu is then set up under it.
     */
    private void finishGame() {
        gameState = 0;
        SoundManager.stopMusic();
        int finalScore = level.player.score;
        deleteStore("B");
        level.releaseResources();
        App.collectGarbage();
        GameAssets.loadMenuSprites();
        createScoreScreen();
        if (scoreScreen.isHighScore(finalScore)) {
            if (scoreScreen.isHighScore(finalScore)) {
                scoreScreen.selectTable(0);
                scoreScreen.insertEntry(-1, scoreScreen.playerName, "", finalScore, true, false);
                scoreScreen.moveCursor(scoreScreen.cellX[scoreScreen.row][scoreScreen.column], scoreScreen.cellY[scoreScreen.row][scoreScreen.column], 0);
                scoreScreen.mode = 2;
            }
            Display.getDisplay(MainMidlet.instance).setCurrent(scoreScreen);
            scoreScreen.show();
            Thread.yield();
        } else {
            scoreScreen = null;
            App.collectGarbage();
        }
        showMainMenu(false);
        menuSelection = hasSave ? 0 : 1;
    }
}
