import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The primary rendering and input-handling game surface
public final class MainGameCanvas extends GameCanvas implements Runnable {
    static Image splashImage;
    private static Image fadeImage;
    private static Runtime runtime = Runtime.getRuntime();
    static final StringBuffer textBuffer = new StringBuffer();
    static int gameState;
    private static int delayTimer = 3000;
    private static long lastFrameTime = 0L;
    private Thread gameThread;
    private static int lastGameAction = 9999;
    // bit 2 = up, 4 = left, 0x20 = right, 0x40 = down, 0x100 = fire
    static int keyFlags = 0;
    private static boolean keyHeld = false;
    private static int lastKeyCode = 0;
    private static boolean softLeftHeld;
    private static boolean softRightHeld;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int menuShake = 0;
    private static int leftArrowTimer = 0;
    private static int rightArrowTimer = 0;
    private int screenWidth = 240;
    private int angle;
    private int[] mapNodeX;
    private int[] mapNodeY;
    private static int animTick = 0;
    private static int repaintTotal = 0;
    private static int repaintsLeft = 0;
    private boolean needsRepaint;
    private static RecordStore settingsStore = null;
    private static RecordStore saveStore = null;
    private static NetClient menuScreen = null;
    private static boolean hasSave;
    private static int menuSelection;
    private static int settingsSelection;
    private static int optionCount = 5;
    static SoundManager soundManager = null;
    static Thread workerThread = null;
    static GameWorld level = null;
    static TextPager messageBox = null;
    static boolean messageShown = false;
    static int canvasWidth = 0;
    static int canvasHeight = 0;
    static int canvasX = 0;
    static int canvasY = 0;
    static int transitionTime = 0;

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
                        if (delayTimer > 0) {
                            delayTimer -= 35;
                            continue;
                        }
                        GameAssets.menuBackground = App.loadImage("/s.png");
                        GameAssets.cornerLogo = App.loadImage("/214");
                        gameState = 3;
                        repaintTotal = 5;
                        repaintsLeft = 0;
                        do {
                            repaintsLeft++;
                            repaint();
                            serviceRepaints();
                        } while (repaintsLeft < repaintTotal);
                        gameState = 18;
                        splashImage = null;
                        System.gc();
                        repaint();
                        break;
                    }
                case 3:
                    gameState = 18;
                    repaint();
                    break;
                case 6:
                    {
                        GameWorld world = level;
                        if (!messageShown && gameState == 6) {
                            if (world.cutsceneActive && world.tickCounter >= 0) {
                                world.tickCounter += 35;
                                int sinceFirst;
                                if ((sinceFirst = world.tickCounter - 500) > 0 && sinceFirst <= 35) {
                                    world.cutsceneEvent(163);
                                }
                                int sinceSecond;
                                if ((sinceSecond = world.tickCounter - 1250) > 0 && sinceSecond <= 35) {
                                    world.cutsceneEvent(151);
                                }
                                int sinceThird;
                                if ((sinceThird = world.tickCounter - 2500) > 0 && sinceThird <= 35) {
                                    world.cutsceneEvent(147);
                                }
                                if (world.tickCounter > 3500) {
                                    EntityTable objects = world.objects;
                                    objects.posX[objects.exitIndex]--;
                                    objects.posY[objects.exitIndex] -= 3;
                                    world.spawnBurst(objects.posX[objects.exitIndex] + objects.width[objects.exitIndex] / 2,
                                            objects.posY[objects.exitIndex] + objects.height[objects.exitIndex], 15983453, 12,
                                            GameAssets.sprites[205], false);
                                    if (objects.posX[objects.exitIndex] - world.camX < -48
                                            || objects.posY[objects.exitIndex] - world.camY < -72) {
                                        (messageBox = new TextPager()).load("/end2.d", 320 - 2 * GameAssets.panelCapHeight, true);
                                        soundManager.playEndingMusic();
                                        world.cutsceneActive = false;
                                    }
                                }
                            }
                            if (gameState == 6) {
                                world.player.playTime += 35;
                                if (world.player.exitState <= 0) {
                                    world.levelIndex++;
                                    if (world.levelIndex != 11) {
                                        for (int slot = 0; slot < 20; slot++) {
                                            deleteStore(new StringBuffer().append("l").append(slot).toString());
                                        }
                                        gameState = 7;
                                        world.resultsTimer = 1000;
                                        soundManager.playResultsMusic();
                                    }
                                }
                            }
                            Player2 player = world.player;
                            playerUpdate: {
                                if (gameState == 6 || gameState == 22) {
                                    if (level.cutsceneActive) {
                                        if (player.animFrame < player.frameCount - 1) {
                                            if (player.animKind != 1 || player.velX != 0) {
                                                player.animFrame++;
                                            }
                                        } else {
                                            player.animFrame = 0;
                                        }
                                    } else {
                                        player.moveLeft = (keyFlags & 4) != 0;
                                        player.moveRight = (keyFlags & 0x20) != 0;
                                        player.jumpPressed = (keyFlags & 2) != 0;
                                        player.actionPressed = (keyFlags & 0x40) != 0;
                                        player.attackPressed = (keyFlags & 0x100) != 0;
                                        if (player.invulnTimer > 0) {
                                            player.invulnTimer--;
                                        }
                                        if (player.actionCooldown > 0) {
                                            player.actionCooldown--;
                                        }
                                        if (player.hitCooldown > 0) {
                                            player.hitCooldown--;
                                        }
                                        if (player.lives > 0 && !player.attacking) {
                                            if (player.moveLeft) {
                                                if (player.facing == 1) {
                                                    player.facing = 0;
                                                    player.setAnim(1);
                                                } else if (player.facing == 0) {
                                                    if (player.velX > -65) {
                                                        player.velX -= 14;
                                                    }
                                                    player.setAnim(1);
                                                }
                                            } else if (player.moveRight) {
                                                if (player.facing == 0) {
                                                    player.facing = 1;
                                                    player.setAnim(1);
                                                } else if (player.facing == 1) {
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
                                            if (player.velY < 0 && !player.jumpPressed) {
                                                player.jumpTimer = 0;
                                            }
                                            if (player.jumpPressed) {
                                                if (player.onGround) {
                                                    player.jumpTimer = 4;
                                                    player.velY = -120;
                                                }
                                                if (player.jumpTimer > 0) {
                                                    if (player.jumpTimer == 1) {
                                                        player.velY = -130;
                                                    }
                                                    player.jumpTimer--;
                                                    if (player.animKind == 0) {
                                                        player.setAnim(1);
                                                        player.animFrame = 0;
                                                    }
                                                }
                                            }
                                            if (player.actionPressed) {
                                                if (level.objects.nearbyIndex != -1979) {
                                                    (messageBox = new TextPager())
                                                            .load(new StringBuffer().append("/")
                                                            .append(level.objects.phase[level.objects.nearbyIndex]).append(".d")
                                                            .toString(), 320 - 2 * GameAssets.panelCapHeight, true);
                                                }
                                                int found;
                                                if ((found = level.objects.findAt(player.posX, player.posY)) != -1) {
                                                    int index = found;
                                                    boolean unlocked = level.objects.requirement[index] == 0;
                                                    if (!unlocked) {
                                                        unlocked = level.player.keys[level.objects.requirement[index] - 1] == 1;
                                                    }
                                                    if (unlocked) {
                                                        byte entry = level.objects.target[index];
                                                        if (level.objects.value[index] != 0) {
                                                            // door leading to another level
                                                            player.velX = 0;
                                                            player.velY = 0;
                                                            player.keepInventory = level.levelIndex > 10;
                                                            int nextLevel = level.objects.value[index] - 1;
                                                            player.keepInventory = player.keepInventory || nextLevel > 10;
                                                            if (!player.keepInventory) {
                                                                if (Player2.canUseExit()) {
                                                                    level.levelIndex = nextLevel - 1;
                                                                    player.exitState = -1;
                                                                    gameState = 6;
                                                                }
                                                            } else {
                                                                gameState = 14;
                                                                MainMidlet.gameCanvas.saveGame(new StringBuffer().append("l").append(level.levelIndex)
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
                                                            if ((linked = level.objects.findLinkedDoor(index)) != -1) {
                                                                int oldCamY = level.camY;
                                                                level.cameraShift = 0;
                                                                player.moveTo(level.objects.posX[linked] + level.objects.width[linked] / 2 << 4,
                                                                        level.objects.posY[linked] + level.objects.height[linked] - 2 << 4,
                                                                        false);
                                                                player.updateCamera();
                                                                level.cameraShift = level.camY - oldCamY;
                                                            }
                                                            keyFlags = 0;
                                                        }
                                                    } else {
                                                        level.addMessage(TextRenderer.getString("32"), 140);
                                                        soundManager.playSound(4, 10, 2);
                                                        keyFlags = 0;
                                                    }
                                                }
                                                if (player.actionCooldown == 0) {
                                                    player.actionCooldown = 5;
                                                    if (player.animKind == 0) {
                                                        player.setAnim(1);
                                                        player.animFrame = 0;
                                                    }
                                                }
                                            }
                                        }
                                        if (player.groundIndex != -1979) {
                                            if (player.velY > 0) {
                                                player.velY = 0;
                                            }
                                        } else if (player.velY < 65) {
                                            player.velY += 14;
                                        }
                                        int nextX = player.fixedX + player.velX;
                                        int nextY = player.fixedY + player.velY;
                                        player.moveTo(nextX, nextY, true);
                                        if (player.posY - 2 * player.spriteHeight > level.levelBottom) {
                                            player.respawn();
                                            int point = level.nearestSpawnPoint(player.safeX, player.safeY);
                                            player.moveTo(level.pointX[point] << 4, level.pointY[point] << 4, false);
                                        } else if (player.airTime >= 240) {
                                            player.airTime = 0;
                                            player.respawn();
                                            int point = level.nearestSpawnPoint(player.safeX, player.safeY);
                                            player.moveTo(level.pointX[point] << 4, level.pointY[point] << 4, false);
                                        } else {
                                            player.frameCount = 1;
                                            switch (player.animKind) {
                                                case 0:
                                                case 3:
                                                    player.frameCount = 10;
                                                    break;
                                                case 1:
                                                    player.frameCount = 12;
                                                    break;
                                                case 4:
                                                    player.frameCount = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (player.animFrame < player.frameCount - 1) {
                                                if (player.animKind != 1 || player.velX != 0) {
                                                    player.animFrame++;
                                                }
                                            } else {
                                                player.animFrame = 0;
                                            }
                                            if (player.charge > 0 && !player.attacking) {
                                                if (player.charge < 20 && player.attackPressed && player.magic > -1) {
                                                    player.charge++;
                                                    int dir = player.facing == 1 ? -1 : 1;
                                                    level.spawnAttackParticles(player.posX + 12 * dir, player.posY, 5, false);
                                                }
                                                if (!player.attackPressed) {
                                                    player.setAnim(4);
                                                    player.attacking = true;
                                                    player.animFrame = 0;
                                                }
                                            } else {
                                                if (player.attacking) {
                                                    if (player.animFrame != 2 && player.animFrame != 3 || player.attackDelay <= 0) {
                                                        if (player.animFrame == 3) {
                                                            byte dir = player.facing;
                                                            if (player.charge > 5 && player.magic > 0) {
                                                                int shot = level.projectiles.spawn(player.posX
                                                                        + 17 * (player.facing == 0 ? -1 : 1), player.posY - 14, dir,
                                                                        0);
                                                                if (player.charge == 20 && player.magic >= 3) {
                                                                    soundManager.playSound(0, 0, 2);
                                                                    if (shot != -1) {
                                                                        level.projectiles.setSprite(shot, GameAssets.sprites[173]);
                                                                        level.projectiles.power[shot] = 5;
                                                                    }
                                                                    player.useMagic(3);
                                                                } else if (player.charge > 10 && player.magic >= 2) {
                                                                    soundManager.playSound(0, 0, 2);
                                                                    if (shot != -1) {
                                                                        level.projectiles.setSprite(shot, GameAssets.sprites[172]);
                                                                        level.projectiles.power[shot] = 2;
                                                                    }
                                                                    player.useMagic(2);
                                                                } else {
                                                                    soundManager.playSound(0, 1, 2);
                                                                    if (shot != -1) {
                                                                        level.projectiles.setSprite(shot, GameAssets.sprites[171]);
                                                                    }
                                                                    player.useMagic(1);
                                                                }
                                                            }
                                                        }
                                                        if (player.animFrame == 0) {
                                                            player.charge = 0;
                                                            player.attacking = false;
                                                            if (player.animKind == 4) {
                                                                player.setAnim(0);
                                                            }
                                                        }
                                                        break playerUpdate;
                                                    }
                                                    player.attackDelay--;
                                                    break playerUpdate;
                                                }
                                                if (player.attackPressed) {
                                                    player.animFrame = 0;
                                                    player.attacking = false;
                                                    player.charge = 1;
                                                    break playerUpdate;
                                                }
                                            }
                                            if (player.animKind != 0 && player.velX == 0 && player.onGround && !player.attacking) {
                                                player.setAnim(0);
                                                player.animFrame = 0;
                                            }
                                        }
                                    }
                                }
                            }
                            Player2 current = world.player;
                            current.hitting = current.attacking && (current.animFrame == 2 || current.animFrame == 3)
                                    && current.attackDelay <= 0;
                            world.objects.update();
                            world.projectiles.update();
                            world.pickups.update();
                            world.enemies.update();
                            world.update();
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
                        if (!GameAssets.loaded) {
                            soundManager.playTitleMusic();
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

    private static void updateKeyFlags(int keyCode) {
        softLeftHeld = keyHeld && Math.abs(keyCode) == Math.abs(-6);
        softRightHeld = keyHeld && Math.abs(keyCode) == Math.abs(-7);
        fireHeld = keyHeld && (keyCode == 53 || lastGameAction == 8);
        leftHeld = keyHeld && (keyCode == 52 || lastGameAction == 2);
        rightHeld = keyHeld && (keyCode == 54 || lastGameAction == 5);
        upHeld = keyHeld && (keyCode == 50 || lastGameAction == 1);
        downHeld = keyHeld && (keyCode == 56 || lastGameAction == 6);
    }

    private void clearKeyState() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        lastGameAction = 9999;
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(lastKeyCode);
        }
        int code = lastKeyCode;
        switch (gameState) {
            case 2:
            case 18:
                updateKeyFlags(code);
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
                    SoundManager.sfxEnabled = true;
                    if (SoundManager.sfxVolume <= 0) {
                        SoundManager.sfxVolume = 70;
                    }
                    saveSettings();
                    soundManager.playTitleMusic();
                    gameState = 1;
                    delayTimer = 3000;
                }
                if (Math.abs(code) == Math.abs(-7)) {
                    SoundManager.musicEnabled = false;
                    SoundManager.musicVolume = 0;
                    SoundManager.sfxEnabled = false;
                    SoundManager.sfxVolume = 0;
                    saveSettings();
                    gameState = 1;
                    delayTimer = 3000;
                }
                clearKeyState();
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
        code = lastKeyCode;
        updateKeyFlags(code);
        switch (gameState) {
            case 4:
                if (leftHeld) {
                    leftArrowTimer = 6;
                    menuShake = 0;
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
                    menuShake = 0;
                    menuSelection = menuSelection < optionCount - 1 ? menuSelection + 1 : hasSave ? 0 : 1;
                    clearKeyState();
                    break;
                }
                if (fireHeld) {
                    applyMenuSelection();
                    if (gameState != 0) {
                        clearKeyState();
                    }
                }
                break;
            case 8:
            case 20:
                if (fireHeld && settingsSelection == 3) {
                    saveSettings();
                    gameState = 4;
                    soundManager.playTitleMusic();
                    clearKeyState();
                    break;
                }
                if (leftHeld) {
                    leftArrowTimer = 6;
                    menuShake = 0;
                    if (settingsSelection > 0) {
                        settingsSelection--;
                    } else {
                        settingsSelection = 3;
                    }
                    clearKeyState();
                }
                if (rightHeld) {
                    rightArrowTimer = 6;
                    menuShake = 0;
                    if (settingsSelection < 3) {
                        settingsSelection++;
                    } else {
                        settingsSelection = 0;
                    }
                    clearKeyState();
                }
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
                            SoundManager.sfxEnabled = true;
                        } else if (SoundManager.sfxVolume == 30) {
                            SoundManager.sfxVolume = 70;
                        } else if (SoundManager.sfxVolume == 70) {
                            SoundManager.sfxVolume = 100;
                        } else if (SoundManager.sfxVolume == 100) {
                            SoundManager.sfxVolume = 0;
                            SoundManager.sfxEnabled = false;
                        }
                        soundManager.applySfxVolume();
                    }
                    if (settingsSelection == 2 && (SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled)) {
                        SoundManager.vibrate(200);
                    }
                    clearKeyState();
                }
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
                            SoundManager.sfxEnabled = false;
                        } else if (SoundManager.sfxVolume == 0) {
                            SoundManager.sfxVolume = 100;
                            SoundManager.sfxEnabled = true;
                        }
                        soundManager.applySfxVolume();
                    }
                    if (settingsSelection == 2) {
                        SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
                    }
                    clearKeyState();
                }
                break;
            case 11:
                {
                    moveDialogSelection();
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
        code = lastKeyCode;
        updateKeyFlags(code);
        switch (gameState) {
            case 6:
                if (messageShown) {
                    moveDialogSelection();
                    if (fireHeld) {
                        String path = messageBox.path;
                        messageBox.release();
                        messageBox = null;
                        System.gc();
                        level.hudDirty = true;
                        if (path.compareTo("/end1.d") == 0) {
                            level.tickCounter = 0;
                        }
                        if (path.compareTo("/end2.d") == 0) {
                            MainMidlet.gameCanvas.finishGame();
                        }
                    }
                    return;
                }
                if (code == 57) {
                    keyFlags = (keyFlags | 0x40 | 0x20) & ~6;
                } else if (code == 51) {
                    keyFlags = (keyFlags | 2 | 0x20) & ~0x44;
                } else if (code == 55) {
                    keyFlags = (keyFlags | 0x40 | 4) & ~0x22;
                } else if (code == 49) {
                    keyFlags = (keyFlags | 2 | 4) & ~0x60;
                } else if (code != 56 && lastGameAction != 6) {
                    if (code != 50 && lastGameAction != 1) {
                        if (code != 52 && lastGameAction != 2) {
                            if (code != 54 && lastGameAction != 5) {
                                if (code == 53 || lastGameAction == 8) {
                                    keyFlags += 256;
                                }
                            } else {
                                keyFlags = (keyFlags | 0x20) & ~4;
                            }
                        } else {
                            keyFlags = (keyFlags | 4) & ~0x20;
                        }
                    } else {
                        keyFlags |= 2;
                    }
                } else {
                    keyFlags |= 0x40;
                }
                if (!softLeftHeld && !softRightHeld || level.cutsceneActive) {
                    break;
                }
                exitToMenu(false);
                return;
            case 7:
                if (!softRightHeld && !fireHeld) {
                    break;
                }
                showLevelIntro(false);
                (workerThread = new RedrawThread(this)).start();
                Thread.yield();
                return;
            case 13:
                moveDialogSelection();
                return;
            case 15:
                moveDialogSelection();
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
                if (fireHeld) {
                    GameAssets.finaleImage = null;
                    GameAssets.orbitImage = null;
                    GameAssets.captionImage = null;
                    finishGame();
                }
                break;
            default:
                break;
        }
    }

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
                messageBox.layout(320 - 2 * GameAssets.panelCapHeight, true);
                messageBox.showArrows = false;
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
            Display.getDisplay(MainMidlet.instance).setCurrent(menuScreen);
            menuScreen.show();
            Thread.yield();
            return;
        }
        if (menuSelection == 5) {
            gameState = 0;
            MainMidlet.quit();
        }
    }

    private void moveDialogSelection() {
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

    protected final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastGameAction = getGameAction(keyCode);
        }
        if (keyCode == 57) {
            keyFlags &= ~0x60;
        } else if (keyCode == 51) {
            keyFlags &= ~0x22;
        } else if (keyCode == 55) {
            keyFlags &= ~0x44;
        } else if (keyCode == 49) {
            keyFlags &= ~6;
        } else if (keyCode != 56 && lastGameAction != 6) {
            if (keyCode != 50 && lastGameAction != 1) {
                if (keyCode != 52 && lastGameAction != 2) {
                    if (keyCode != 54 && lastGameAction != 5) {
                        if (keyCode == 53 || lastGameAction == 8) {
                            keyFlags &= ~0x100;
                        }
                    } else {
                        keyFlags &= ~0x20;
                    }
                } else {
                    keyFlags &= ~4;
                }
            } else {
                keyFlags &= ~2;
            }
        } else {
            keyFlags &= ~0x40;
        }
        keyHeld = false;
        updateKeyFlags(keyCode);
    }

    private void drawLeftSoftKey(Graphics g, String text) {
        int height = GameAssets.sprites[209].getHeight();
        int y = 320 - height;
        drawBar(g, 0, y, 104);
        int textWidth = TextRenderer.textWidth(text);
        g.setColor(16763392);
        TextRenderer.drawText(text, (104 - textWidth) / 2, y + (height - TextRenderer.lineHeight) / 2, g);
    }

    private void drawRightSoftKey(Graphics g, String text) {
        int height = GameAssets.sprites[209].getHeight();
        int y = 320 - height;
        drawBar(g, 136, y, 104);
        int textWidth = TextRenderer.textWidth(text);
        g.setColor(16763392);
        TextRenderer.drawText(text, 240 - (textWidth + 104) / 2, y + (height - TextRenderer.lineHeight) / 2, g);
    }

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

    final void drawTransition(Graphics g, int height) {
        canvasHeight = height;
        canvasY = (320 - canvasHeight) / 2;
        g.setClip(0, 0, 240, 320);
        int shrink = 0;
        if (transitionTime > 500) {
            shrink = ((transitionTime - 500) / 10 << 8 << 8) / 12800 * (height << 8) >> 8 >> 8;
        }
        if (transitionTime < 1000) {
            drawDialogFrame(g, canvasY + shrink / 2, canvasHeight - shrink);
            g.setClip(canvasX + 6, canvasY + 6, canvasWidth - 12, canvasHeight - shrink - 12);
        }
    }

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
        if (menuShake < 3) {
            menuShake++;
            return;
        }
        menuShake = -3;
    }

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

    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (GameAssets.menuBackground != null) {
            g.drawImage(GameAssets.menuBackground, 240, 0, 24);
        }
    }

    private static void drawArrows(Graphics g, int x, int y) {
        updateArrowShake();
        int leftShake = 0;
        if (leftArrowTimer > 0) {
            leftShake = Math.abs(menuShake);
        }
        Math.abs(menuShake);
        Sprite sprite;
        (sprite = GameAssets.sprites[210]).setTransform(0);
        sprite.setPosition(x - leftShake, y);
        sprite.paint(g);
        int rightShake = 0;
        if (rightArrowTimer > 0) {
            rightShake = Math.abs(menuShake);
        }
        sprite.setTransform(2);
        sprite.setPosition(240 - x - sprite.getWidth() + rightShake, y);
        sprite.paint(g);
    }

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

    private void drawGameWorld(Graphics g) {
        g.setClip(0, level.hudOffset, 240, 320);
        if (GameAssets.backdropImage != null) {
            g.drawImage(GameAssets.backdropImage, 0, 0, 20);
        }
        GameWorld.layers.paint(g, -level.camX, -level.camY + level.hudOffset);
        GameWorld world = level;
        for (int row = world.gridPlaneA.length - 1; row >= 0; row--) {
            if (world.slotFlags[row] != -1979) {
                for (int col = world.gridPlaneA[row].length - 1; col >= 0; col--) {
                    if (world.gridPlaneA[row][col] != -1979) {
                        int drawY = world.gridPlaneB[row][col] - level.camY;
                        if (world.gridPlaneG[row][col] < 4) {
                            GameAssets.sprites[176].setFrame(3);
                        } else if (world.gridPlaneG[row][col] < 8) {
                            GameAssets.sprites[176].setFrame(2);
                        } else if (world.gridPlaneG[row][col] < 12) {
                            GameAssets.sprites[176].setFrame(1);
                        } else {
                            GameAssets.sprites[176].setFrame(0);
                        }
                        GameAssets.sprites[176].setPosition(world.gridPlaneA[row][col] - level.camX, drawY);
                        GameAssets.sprites[176].paint(g);
                    }
                }
            }
        }
        EntityTable objects = level.objects;
        for (int i = objects.posX.length - 1; i >= 0; i--) {
            if (objects.posX[i] != -1979) {
                objects.visible[i] = false;
                int x = objects.posX[i];
                int y = objects.posY[i] + level.hudOffset;
                if (objects.kind[i] != '\u00cb') {
                    int checkX = x;
                    int checkWidth = objects.width[i];
                    char kind;
                    if (EntityTable.isFlyingType(kind = objects.kind[i])) {
                        checkX -= 24;
                        checkWidth += 48;
                    }
                    if (isOnScreen(checkX, y, checkWidth, objects.height[i])) {
                        objects.visible[i] = true;
                        if (kind == '\u00d5') {
                            y -= Math.abs(level.player.pulse / 2);
                            objects.sprites[i].setFrame(objects.value[i]);
                        }
                        if (kind == '\u00cc') {
                            objects.sprites[i].setFrame(objects.value[i]);
                        }
                        objects.sprites[i].setPosition(x - level.camX, y - level.camY);
                        if (EntityTable.isGroundType(kind)) {
                            int frame = 0;
                            if (objects.fade[i] <= 0) {
                                frame = Math.abs(objects.fade[i] / 2);
                            }
                            objects.sprites[i].setFrame(frame);
                        }
                        if (EntityTable.isShooterType(kind)) {
                            objects.sprites[i].setFrame(objects.value[i] / (EntityTable.shootDelay(kind) == 5 ? 3 : 7));
                            if (kind == '\u00b3') {
                                if (objects.requirement[i] == 1) {
                                    objects.sprites[i].setTransform(0);
                                } else {
                                    objects.sprites[i].setTransform(2);
                                }
                                int bobY = y + Math.abs(objects.value[i] - 7) / 2;
                                objects.sprites[i].setPosition(x - level.camX, bobY - level.camY);
                            }
                        } else if (EntityTable.isPickupType(kind)) {
                            objects.sprites[i].setFrame(objects.toggle[i]);
                        } else if (EntityTable.isFlyingType(kind)) {
                            if (objects.value[i] > 0) {
                                objects.sprites[i].setFrame(1);
                                objects.value[i]--;
                            } else if (objects.toggle[i] == 0) {
                                objects.sprites[i].setFrame(2);
                            } else {
                                objects.sprites[i].setFrame(0);
                            }
                            if (objects.requirement[i] > 0) {
                                if (kind == 'I') {
                                    objects.overlaySprite = GameAssets.sprites[66 + objects.requirement[i] - 1];
                                }
                                if (kind == 'h') {
                                    objects.overlaySprite = GameAssets.sprites[89 + objects.requirement[i] - 1];
                                }
                                if (objects.overlaySprite != null) {
                                    objects.overlaySprite.setPosition(objects.posX[i] - objects.overlaySprite.getWidth() - level.camX,
                                            objects.posY[i] - level.camY + level.hudOffset + 16);
                                    objects.overlaySprite.paint(g);
                                }
                            }
                        } else if (EntityTable.isSolidType(kind)) {
                            if (objects.requirement[i] > 0) {
                                if (kind == '8') {
                                    objects.overlaySprite = GameAssets.sprites[66 + objects.requirement[i] - 1];
                                }
                                if (kind == 'W') {
                                    objects.overlaySprite = GameAssets.sprites[89 + objects.requirement[i] - 1];
                                }
                                if (objects.overlaySprite != null) {
                                    objects.overlaySprite.setPosition(objects.posX[i] + (objects.width[i] - objects.overlaySprite.getWidth()) / 2 - level.camX,
                                            objects.posY[i] - level.camY + level.hudOffset - objects.overlaySprite.getHeight());
                                    objects.overlaySprite.paint(g);
                                }
                            }
                        } else if (EntityTable.isSpecialType(kind)) {
                            objects.sprites[i].setFrame(objects.phase[i]);
                        }
                        objects.sprites[i].paint(g);
                        // bouncing marker above interactive objects
                        if (EntityTable.isSolidType(kind)) {
                            int lift = Math.abs(level.player.pulse / 2) + (objects.overlaySprite != null ? objects.overlaySprite.getHeight() : 0);
                            boolean low = level.player.pulse < 0;
                            GameAssets.frameSprite.setFrame(low ? 4 : 10);
                            GameAssets.frameSprite.setPosition(x - level.camX + (objects.width[i] - GameAssets.frameWidth) / 2, y - level.camY - lift - GameAssets.frameHeight);
                            GameAssets.frameSprite.paint(g);
                        } else if (EntityTable.isPickupType(kind)) {
                            int lift = Math.abs(level.player.pulse / 2);
                            boolean low = level.player.pulse < 0;
                            GameAssets.frameSprite.setFrame(low ? 4 : 8);
                            GameAssets.frameSprite.setPosition(x - level.camX, y - objects.height[i] - level.camY - lift);
                            GameAssets.frameSprite.paint(g);
                        } else if (kind == '\u00b3' && level.levelIndex != 10) {
                            Math.abs(level.player.pulse / 2);
                            boolean low = level.player.pulse < 0;
                            GameAssets.frameSprite.setFrame(low ? 5 : 10);
                            GameAssets.frameSprite.setPosition(x - level.camX + GameAssets.frameHalfWidth, y - GameAssets.frameHeight - level.camY);
                            GameAssets.frameSprite.paint(g);
                        }
                    }
                }
            }
        }
        Enemies enemies = level.enemies;
        for (int i = enemies.fixedX.length - 1; i >= 0; i--) {
            if (enemies.fixedX[i] != -1979) {
                enemies.visible[i] = false;
                int x = enemies.posX[i];
                int y = enemies.posY[i];
                enemies.currentState = enemies.state[i];
                enemies.currentKind = enemies.kind[i];
                if (enemies.currentKind >= 24 && enemies.facing[i] == 0 && enemies.currentState != 2) {
                    x -= enemies.sprites[i].getWidth() - GameAssets.sprites[enemies.currentKind].getWidth();
                }
                if (enemies.hitTimer[i] < 0) {
                    int sparkX = enemies.posX[i] + enemies.width[i] / 2;
                    int sparkY = enemies.posY[i] - 10;
                    Sprite spark = GameAssets.sprites[205];
                    int slot;
                    for (int n = 1; n >= 0
                            && (slot = level.spawnParticle(sparkX + App.randomSigned(6), sparkY + App.randomSigned(4), 0, 0, 0, 0, 2 + App.randomInt(3), 16777215, false)) != -1; n--) {
                        level.particleLife[slot] = 2 + App.randomInt(3);
                        if (spark != null) {
                            level.particleSprite[slot] = spark;
                            level.particleFrame[slot] = App.randomInt(level.particleSprite[slot].getRawFrameCount());
                        }
                    }
                }
                if (enemies.currentKind == 31) {
                    if (enemies.currentState != 6) {
                        y += Math.abs(enemies.bobPhase[i] / 2);
                    }
                    if (!enemies.bossIntroPending) {
                        // arena borders of the boss fight
                        enemies.bossIntroTimer = 1000;
                        int left = enemies.rangeStart[i] - level.camX;
                        if (level.levelIndex == 5) {
                            left -= 48;
                        }
                        if (level.levelIndex == 10) {
                            left -= 12;
                        }
                        int right = enemies.rangeEnd[i] - level.camX;
                        if (level.levelIndex == 5) {
                            right += 48;
                        }
                        if (level.levelIndex == 10) {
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
                enemies.visible[i] = true;
                if (enemies.currentKind == 21 || onScreen) {
                    int drawX = x - level.camX;
                    int drawY = y - (level.camY - level.hudOffset);
                    if (enemies.currentKind == 31 && enemies.bossIntroPending) {
                        int dx = Math.abs(level.player.posX - (enemies.posX[i] + enemies.width[i] / 2));
                        int dy = Math.abs(level.player.posY - enemies.posY[i]);
                        if (dx <= 160 && dy <= enemies.height[i] + level.player.spriteHeight) {
                            if (enemies.bossIntroTimer > 0) {
                                enemies.bossIntroTimer -= 35;
                            } else {
                                (messageBox = new TextPager()).load("/200.d", 320 - 2 * GameAssets.panelCapHeight, true);
                                enemies.bossIntroPending = false;
                            }
                        }
                    }
                    if (enemies.currentKind == 21 && enemies.currentState == 2) {
                        g.setColor(7896435);
                        int centerX = enemies.width[i] / 2 - level.camX;
                        g.drawLine(enemies.posX[i] + centerX, enemies.rangeStart[i] - level.camY + level.hudOffset, enemies.posX[i] + centerX,
                                enemies.posY[i] - level.camY + enemies.height[i] / 2 + level.hudOffset);
                    }
                    if (enemies.facing[i] == 1) {
                        enemies.sprites[i].setTransform(0);
                    } else {
                        enemies.sprites[i].setTransform(2);
                    }
                    boolean draw = true;
                    int frameIndex;
                    if (enemies.currentState == 1) {
                        frameIndex = 0;
                        draw = enemies.frame[i] / 3 < 3;
                    } else if (enemies.currentState == 4) {
                        frameIndex = enemies.frame[i] / 2;
                    } else {
                        frameIndex = enemies.frame[i] / 3;
                    }
                    if (draw) {
                        enemies.sprites[i].setFrame(frameIndex);
                        enemies.sprites[i].setPosition(drawX, drawY);
                        enemies.sprites[i].paint(g);
                        if (level.player.hintActive != 0 && onScreen) {
                            level.player.hintActive = 0;
                            level.player.hint2Timer = 5000;
                        }
                    }
                    if (enemies.currentState == 1) {
                        int dustFrame = enemies.frame[i] / 3;
                        GameAssets.sprites[177].setFrame(dustFrame);
                        GameAssets.sprites[177].setPosition(drawX + (enemies.width[i] - GameAssets.sprites[177].getWidth()) / 2,
                                drawY + (enemies.height[i] - GameAssets.sprites[177].getHeight()));
                        GameAssets.sprites[177].paint(g);
                    }
                    if (enemies.currentState != 0 && enemies.currentKind == 31) {
                        int barX = (enemies.fixedX[i] >> 4) - level.camX;
                        int barY = enemies.posY[i] - level.camY + level.hudOffset;
                        if ((enemies.state[i] == 8 || enemies.state[i] == 23) && enemies.state[i] == 23 && enemies.timer[i] >= 40) {
                            // ring of fireballs around the boss
                            int centerX = barX + enemies.width[i] / 2;
                            int centerY = barY + enemies.width[i] / 2 + Math.abs(enemies.bobPhase[i] / 2);
                            int halfWidth = GameAssets.sprites[173].getWidth() / 2;
                            int halfHeight = GameAssets.sprites[173].getHeight() / 2;
                            int playerX = level.player.posX - level.camX;
                            int playerY = level.player.posY - level.camY + level.hudOffset;
                            for (int n = 0; n < 10; n++) {
                                int radius = enemies.width[i] / 2 + Math.abs(enemies.bobPhase[i]);
                                int offsetX = App.cos(n * 36 + Math.abs(enemies.bobPhase[i]) + 5) * radius >> 8;
                                int offsetY = App.sin(n * 36 + Math.abs(enemies.bobPhase[i]) + 5) * radius >> 8;
                                g.fillRect(centerX - 3 + offsetX, centerY - 3 + offsetY, 7, 7);
                                GameAssets.sprites[173].setPosition(centerX - halfWidth + offsetX, centerY - halfHeight + offsetY);
                                GameAssets.sprites[173].paint(g);
                                int distX = Math.abs(centerX - playerX);
                                int distY = Math.abs(centerY - playerY);
                                if (distX <= level.player.reach && distY <= 0) {
                                    level.player.velY = -130;
                                    level.player.hurt(10);
                                }
                            }
                        }
                        int healthWidth = (enemies.health[i] << 8 << 8) / (Enemies.maxHealth((char) enemies.currentKind) << 8) * (enemies.width[i] << 8) >> 8 >> 8;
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
        TriggerManager pickups = level.pickups;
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
                        g.drawImage(pickups.images[i], drawX, drawY, 3);
                    }
                }
            }
        }
        Sprites projectiles = level.projectiles;
        g.setColor(16777215);
        for (int i = projectiles.slots.length - 1; i >= 0; i--) {
            if (projectiles.slots[i] != -1979) {
                projectiles.visible[i] = false;
                byte width = projectiles.width[i];
                byte height = projectiles.height[i];
                int x = projectiles.posX[i];
                int y = projectiles.posY[i];
                if (isOnScreen(x - width / 2, y - height / 2, width, height)) {
                    projectiles.visible[i] = true;
                    int drawX = x - level.camX;
                    int drawY = y - level.camY + level.hudOffset;
                    if (projectiles.sprites[i] != null) {
                        if (projectiles.facing[i] == 1) {
                            projectiles.sprites[i].setTransform(0);
                        } else {
                            projectiles.sprites[i].setTransform(2);
                        }
                        projectiles.sprites[i].setFrame(projectiles.frame[i]);
                        projectiles.sprites[i].setPosition(drawX, drawY);
                        projectiles.sprites[i].paint(g);
                    }
                }
            }
        }
        Player2 player = level.player;
        if (player.invulnTimer % 2 != 1) {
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
            if (player.facing == 1) {
                player.sprite.setTransform(0);
            } else {
                player.sprite.setTransform(2);
            }
            int drawX = player.posX - level.camX - player.halfWidth;
            int drawY = player.posY - level.camY - player.spriteHeight + 6 + level.hudOffset;
            if (player.attacking) {
                drawX += 17 * (player.facing == 0 ? -1 : 1);
            }
            player.sprite.setFrame(frame);
            player.sprite.setPosition(drawX, drawY);
            player.sprite.paint(g);
            if (!player.attacking && player.charge > 5 && player.magic > 0) {
                // charge glow in front of the player
                Sprite glow;
                if (player.charge == 20 && player.magic >= 3) {
                    glow = GameAssets.sprites[173];
                } else if (player.charge > 10 && player.magic >= 2) {
                    glow = GameAssets.sprites[172];
                } else {
                    glow = GameAssets.sprites[171];
                }
                glow.setPosition(drawX + ((player.facing == 0 ? player.spriteWidth + 5 - glow.getWidth() : -5) + App.randomSigned(3)),
                        drawY + (14 + App.randomSigned(3)));
                glow.paint(g);
            }
            if (player.pulse < 10) {
                player.pulse++;
            } else {
                player.pulse = -10;
            }
            if (player.hintTimer > 0) {
                int bob = Math.abs(player.pulse / 2);
                boolean low = player.pulse < 0;
                GameAssets.frameSprite.setFrame(low ? 0 : 7);
                GameAssets.frameSprite.setPosition(drawX - player.halfWidth - bob, drawY + player.markerOffsetY);
                GameAssets.frameSprite.paint(g);
                GameAssets.frameSprite.setFrame(low ? 14 : 12);
                GameAssets.frameSprite.setPosition(drawX - player.halfWidth - bob, drawY - GameAssets.frameHeight - bob);
                GameAssets.frameSprite.paint(g);
                GameAssets.frameSprite.setFrame(low ? 1 : 9);
                GameAssets.frameSprite.setPosition(drawX + player.spriteWidth + bob, drawY + player.markerOffsetY);
                GameAssets.frameSprite.paint(g);
                GameAssets.frameSprite.setFrame(low ? 15 : 13);
                GameAssets.frameSprite.setPosition(drawX + player.spriteWidth + bob, drawY - GameAssets.frameHeight - bob);
                GameAssets.frameSprite.paint(g);
                GameAssets.frameSprite.setFrame(low ? 2 : 6);
                GameAssets.frameSprite.setPosition(drawX + GameAssets.frameWidth / 2, drawY - GameAssets.frameHeight - bob);
                GameAssets.frameSprite.paint(g);
                player.hintTimer -= 35;
            }
            if (player.hint2Timer > 0) {
                int bob = Math.abs(player.pulse / 2);
                boolean low = player.pulse < 0;
                GameAssets.frameSprite.setFrame(low ? 3 : 8);
                GameAssets.frameSprite.setPosition(drawX + GameAssets.frameWidth / 2, drawY - GameAssets.frameHeight - bob);
                GameAssets.frameSprite.paint(g);
                player.hint2Timer -= 35;
            }
        }
        level.drawEffects(g, false);
        level.drawOverlay(g);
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
        for (int i = world.messageSlot.length - 1; i >= 0; i--) {
            if (world.messageSlot[i] != -1979) {
                int capWidth = GameAssets.popupCapWidth;
                int boxHeight = GameAssets.popupHeight;
                if (world.messageWidth[i] == -1) {
                    world.messageWidth[i] = g.getFont().stringWidth(world.messageText[i]) + capWidth * 4;
                }
                int boxWidth = world.messageWidth[i];
                // slides in from the left edge
                int boxX = -boxWidth + ((boxWidth << 4) / 100 * world.slideCurve[world.messageStep[i]] >> 4);
                int boxY = world.messageY[i];
                g.setColor(5453861);
                g.fillRect(boxX + 9, boxY + 4, boxWidth - 18, boxHeight - 8);
                g.setColor(7621684);
                g.fillRect(boxX + 9, boxY + 6, boxWidth - 18, boxHeight - 12);
                g.setColor(10054481);
                g.fillRect(boxX + 9, boxY + 4, boxWidth - 18, 2);
                g.setColor(0);
                g.drawRect(boxX + 9, boxY + 3, boxWidth - 18, boxHeight - 7);
                GameAssets.popupCapSprite.setFrame(0);
                GameAssets.popupCapSprite.setPosition(boxX, boxY);
                GameAssets.popupCapSprite.paint(g);
                GameAssets.popupCapSprite.setFrame(1);
                GameAssets.popupCapSprite.setPosition(boxX + boxWidth - GameAssets.popupCapWidth, boxY);
                GameAssets.popupCapSprite.paint(g);
                g.setColor(15973731);
                g.drawString(world.messageText[i], boxX + capWidth * 2, boxY + (boxHeight - g.getFont().getHeight()) / 2, 20);
            }
        }
        g.setClip(0, level.hudOffset, 240, 320);
        Sprite sparkle = GameAssets.sprites[175];
        g.setColor(16776960);
        for (int i = world.pointX.length - 1; i >= 0; i--) {
            if (world.pointX[i] != -1979 && world.pointHits[i] > 0 && world.pointHits[i] != 666) {
                boolean onScreen;
                if ((onScreen = isOnScreen(world.pointX[i] - 10, world.pointY[i] - 10, 20, 20)) && level.player.hitting) {
                    int playerX = level.player.posX;
                    int playerY = level.player.posY;
                    int hitX = playerX + 17 * (level.player.facing == 0 ? -1 : 1);
                    int dy;
                    if (Math.abs(hitX - world.pointX[i]) <= (level.player.spriteWidth / 3 << 1) + 10
                            && (dy = playerY - world.pointY[i]) >= 0 && dy <= 20) {
                        soundManager.playSound(0, 9, 2);
                        level.pickups.spawnSparkle(world.pointX[i], world.pointY[i], 0);
                        world.pointHits[i]--;
                        if (world.pointHits[i] == 0) {
                            level.player.pointsCleared++;
                        }
                        level.player.attackDelay = 2;
                    }
                }
                if (world.pointAnim[i] == -1979) {
                    world.pointAnim[i] = -App.randomInt(20) * (App.randomInt(5) + 5);
                } else if (world.pointAnim[i] < 0) {
                    world.pointAnim[i]++;
                } else if (onScreen) {
                    if (world.pointAnim[i] < 9) {
                        sparkle.setPosition(world.pointX[i] - level.camX, world.pointY[i] - level.camY + level.hudOffset);
                        sparkle.setFrame(world.pointAnim[i] / 3);
                        sparkle.paint(g);
                        world.pointAnim[i]++;
                    } else {
                        world.pointAnim[i] = -1979;
                    }
                }
            }
        }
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
            g.drawImage(GameAssets.images[212], 6, 0, 20);
            int x = 7 + GameAssets.bannerWidth;
            textBuffer.setLength(0);
            textBuffer.append("x");
            textBuffer.append(level.player.lives);
            TextRenderer.drawDigits(textBuffer.toString(), x, 3, g);
            int barX = x + ((GameAssets.digitWidth << 1) + 1);
            g.setClip(0, 0, 240, 320);
            int barY = 2;
            int barHeight = 6;
            if (level.player.magic == -1) {
                barY += 2;
                barHeight = 8;
            }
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
            for (int key = 0; key < 4; key++) {
                if (level.player.keys[key] == 1) {
                    g.drawImage(GameAssets.images[key + 140], barX, 2, 20);
                    barX += 6;
                }
            }
            textBuffer.setLength(0);
            textBuffer.append(level.player.score);
            int scoreX = 240 - (textBuffer.length() * GameAssets.digitWidth + 4);
            TextRenderer.drawDigits(textBuffer.toString(), scoreX, 3, g);
            level.hudDirty = false;
        }
        if (messageShown) {
            messageBox.paint(g);
        }
    }

    private void drawMap(Graphics g) {
        g.setColor(8703479);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(GameAssets.mapImage, 120, 160, 3);
        Sprite marker = GameAssets.sprites[211];
        if (animTick < 8) {
            animTick++;
        } else {
            animTick = 0;
        }
        for (int i = mapNodeX.length - 1; i >= 0; i--) {
            int reached;
            if ((reached = level.levelIndex) > 10) {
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
            marker.setFrame(reached >= i ? 1 : 0);
            marker.setPosition(mapNodeX[i], mapNodeY[i]);
            if (reached != i || animTick <= 4) {
                marker.paint(g);
            }
        }
    }

    private void flushRepaints() {
        do {
            repaintsLeft--;
            repaint();
            serviceRepaints();
        } while (repaintsLeft > 0);
    }

    public final void paint(Graphics g) {
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        g.setFont(TextRenderer.font);
        switch (gameState) {
            case 6:
                drawGameWorld(g);
                break;
            case 7:
                {
                    drawGameWorld(g);
                    g.setClip(0, 0, 240, 320);
                    level.drawOverlay(g);
                    int capHeight = GameAssets.panelCapHeight;
                    int boxHeight = 320 - capHeight * 2;
                    int shrink = 0;
                    int lineY = GameAssets.panelCapHeight + 5 + capHeight;
                    if (level.resultsTimer > 500) {
                        shrink = ((level.resultsTimer - 500) / 10 << 8 << 8) / 12800 * (boxHeight << 8) >> 8 >> 8;
                    }
                    drawDialogFrame(g, capHeight + shrink / 2, boxHeight - shrink);
                    if (shrink == 0) {
                        g.setFont(Font.getFont(0, 0, 16));
                        int lineHeight = g.getFont().getHeight() + 1;
                        g.setColor(15653834);
                        int blink = (level.resultsTimer / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
                        // rows of the results table appear one after another
                        int rows = 5 - ((level.resultsTimer << 8 << 8) / 128000 * 1280 >> 8 >> 8);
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
                            g.drawString(textBuffer.toString(), 220, lineY, 24);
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
                            g.drawString(textBuffer.toString(), 220, lineY, 24);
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
                            textBuffer.append(level.player.pointsCleared);
                            textBuffer.append("/");
                            textBuffer.append(level.player.pointTotal);
                            g.drawString(textBuffer.toString(), 220, lineY, 24);
                            if (rows == 3 && level.player.pointsCleared > 0 && level.player.pointsCleared == level.player.pointTotal) {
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
                            g.drawString(textBuffer.toString(), 220, lineY, 24);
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
                            int minutes = (totalSeconds = level.player.playTime / 1000) / 60;
                            int seconds = totalSeconds % 60;
                            textBuffer.append(minutes);
                            textBuffer.append(":");
                            if (seconds < 10) {
                                textBuffer.append("0");
                            }
                            textBuffer.append(seconds);
                            g.drawString(textBuffer.toString(), 220, lineY, 24);
                        }
                        g.setClip(0, 0, 240, 320);
                        g.setFont(Font.getFont(0, 0, 8));
                    }
                    if (level.resultsTimer > 0) {
                        level.resultsTimer -= 35;
                    }
                    if (level.resultsTimer < 0) {
                        level.resultsTimer = 0;
                    }
                    if (level.resultsTimer == 0) {
                        GameAssets.frameSprite.setFrame(8);
                        GameAssets.frameSprite.setPosition((240 - GameAssets.frameWidth) / 2, (320 - boxHeight) / 2 + boxHeight - GameAssets.frameHeight);
                        GameAssets.frameSprite.paint(g);
                    }
                    g.setClip(0, 0, 240, 320);
                    level.drawEffects(g, true);
                    break;
                }
            case 13:
                drawMap(g);
                if (messageShown) {
                    messageBox.paint(g);
                }
                g.drawImage(GameAssets.cornerLogo, 237, 317, 40);
                break;
            case 15:
                {
                    drawMap(g);
                    if (messageShown) {
                        messageBox.paint(g);
                        break;
                    }
                    String hint = TextRenderer.getString("41");
                    int barHeight = GameAssets.barHeight;
                    int barY = 320 - barHeight;
                    GameAssets.barSprite.setFrame(0);
                    GameAssets.barSprite.setPosition(136, barY);
                    GameAssets.barSprite.paint(g);
                    GameAssets.barSprite.setFrame(1);
                    int barX = 136 + GameAssets.barTileWidth;
                    do {
                        GameAssets.barSprite.setPosition(barX, barY);
                        GameAssets.barSprite.paint(g);
                    } while ((barX += GameAssets.barTileWidth) < 240);
                    int hintWidth = TextRenderer.textWidth(hint);
                    g.setColor(5261894);
                    barHeight += 7;
                    TextRenderer.drawText(hint, 240 - (hintWidth + 92) / 2, barY + (barHeight - TextRenderer.lineHeight) / 2, g);
                    break;
                }
            case 16:
                {
                    if (GameAssets.backdropImage != null) {
                        g.drawImage(GameAssets.backdropImage, 0, 0, 20);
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
                    if (angle < 360) {
                        angle += 10;
                    } else {
                        angle -= 360;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(GameAssets.finaleImage, 120, 160, 3);
                    for (int i = 0; i < 3; i++) {
                        int x = 106 + (App.cos(angle + i * 120) * 52 >> 8);
                        int y = 105 + (App.sin(angle + i * 120) * 52 >> 8) / 2;
                        g.drawImage(GameAssets.orbitImage, x, y, 3);
                    }
                    g.drawImage(GameAssets.captionImage, 120, 160 + GameAssets.finaleImage.getHeight() / 2 + GameAssets.captionImage.getHeight(), 17);
                    break;
                }
            default:
                break;
        }
        switch (gameState) {
            case 4:
                {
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
                    getWidth();
                    getWidth();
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
                        if (SoundManager.vibrationEnabled) {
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
                    int rise = (repaintsLeft << 8 << 8) / (repaintTotal << 8) * 54272 >> 8 >> 8;
                    g.drawImage(splashImage, 120, 160 - rise, 3);
                    break;
                }
            case 2:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    int shakeX = 0;
                    int shakeY = 0;
                    if (repaintsLeft > 0) {
                        shakeX = App.randomSigned(4);
                        shakeY = App.randomSigned(4);
                    }
                    g.drawImage(splashImage, shakeX + 120, shakeY + 160, 3);
                    break;
                }
            case 3:
                {
                    // fade the menu background in over the splash
                    g.drawImage(splashImage, 120, 160, 3);
                    int alpha = (repaintsLeft << 8 << 8) / (repaintTotal << 8) * 65280 >> 8 >> 8;
                    Image source = GameAssets.menuBackground;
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
                    g.drawImage(fadeImage, 0, 0, 20);
                    break;
                }
            case 18:
                drawBackground(g);
                g.drawImage(GameAssets.cornerLogo, 237, 317, 40);
                break;
            case 21:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(15963649);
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
        needsRepaint = true;
    }

    private static void resetSoundDefaults() {
        SoundManager.sfxEnabled = true;
        SoundManager.sfxVolume = 30;
        SoundManager.musicEnabled = true;
        SoundManager.musicVolume = 30;
        SoundManager.vibrationEnabled = true;
    }

    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(SoundManager.sfxEnabled);
            out.writeByte(SoundManager.sfxVolume);
            out.writeBoolean(SoundManager.musicEnabled);
            out.writeByte(SoundManager.musicVolume);
            out.writeBoolean(SoundManager.vibrationEnabled);
            settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    public final void saveGame(String storeName) {
        deleteStore(storeName);
        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level.levelIndex);
            Player2 player = level.player;
            GameWorld world = level;
            for (int i = world.blockState.length - 1; i >= 0; i--) {
                if (world.blockState[i] != -1) {
                    world.blockState[i] = world.blockOriginal[i];
                    world.restoreBlock(i);
                }
            }
            try {
                out.writeInt(player.posX);
                out.writeInt(player.posY);
                out.writeInt(player.safeX);
                out.writeInt(player.safeY);
                out.writeInt(player.velX);
                out.writeInt(player.velY);
                out.writeInt(player.invulnTimer);
                out.writeByte(player.health);
                out.writeByte(player.magic);
                out.writeInt(player.score);
                out.writeByte(player.lives);
                out.writeInt(player.airTime);
                for (int i = 0; i < 4; i++) {
                    out.writeByte(player.keys[i]);
                }
                for (int i = 0; i < 8; i++) {
                    out.writeByte(player.itemIds[i]);
                    out.writeByte(player.itemCounts[i]);
                    out.writeByte(player.itemTimers[i]);
                }
                out.writeInt(player.enemiesDefeated);
                out.writeInt(player.enemyTotal);
                out.writeInt(player.itemsFound);
                out.writeInt(player.itemTotal);
                out.writeInt(player.pointsCleared);
                out.writeInt(player.pointTotal);
                out.writeInt(player.bonusCount);
                out.writeInt(player.playTime);
                out.writeInt(player.hintTimer);
                out.writeInt(player.hintActive);
                out.writeInt(player.hint2Timer);
            } catch (Throwable t) {
            }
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
                        out.writeInt(enemies.posY[i]);
                        out.writeInt(enemies.rangeStart[i]);
                        out.writeInt(enemies.homePos[i]);
                        out.writeInt(enemies.rangeEnd[i]);
                        out.writeByte(enemies.frame[i]);
                        out.writeByte(enemies.kind[i]);
                        out.writeByte(enemies.facing[i]);
                        out.writeByte(enemies.state[i]);
                        out.writeByte(enemies.timer[i]);
                        out.writeByte(enemies.health[i]);
                        out.writeByte(enemies.subState[i]);
                        out.writeInt(enemies.hitTimer[i]);
                        out.writeByte(enemies.cooldown[i]);
                        out.writeByte(enemies.pattern[i]);
                        out.writeByte(enemies.loot[i]);
                    }
                }
                out.writeBoolean(enemies.bossIntroPending);
                out.writeInt(enemies.bossIntroTimer);
            } catch (Throwable t) {
            }
            TriggerManager pickups = level.pickups;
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
                        out.writeByte(pickups.value[i]);
                        out.writeChar(pickups.kind[i]);
                        out.writeByte(pickups.bob[i]);
                    }
                }
            } catch (Throwable t) {
            }
            EntityTable objects = level.objects;
            int objectCount = 0;
            try {
                for (int i = 0; i < 200; i++) {
                    if (objects.posX[i] != -1979) {
                        objectCount++;
                    }
                }
                out.writeInt(objectCount);
                for (int i = 0; i < 200; i++) {
                    if (objects.posX[i] != -1979) {
                        out.writeInt(objects.posX[i]);
                        if (objects.kind[i] == '\u00cb') {
                            out.writeInt(objects.posY[i] + 72);
                        } else {
                            out.writeInt(objects.posY[i]);
                        }
                        out.writeChar(objects.kind[i]);
                        out.writeByte(objects.value[i]);
                        out.writeByte(objects.fade[i]);
                        out.writeByte(objects.target[i]);
                        char kind;
                        if ((kind = objects.kind[i]) == '\u00b3') {
                            out.writeChar(objects.phase[i]);
                        } else if (EntityTable.isMovingType(kind)) {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.toggle[i]);
                            out.writeInt(objects.pathX1[i]);
                            out.writeInt(objects.pathY1[i]);
                            out.writeInt(objects.pathX2[i]);
                            out.writeInt(objects.pathY2[i]);
                            out.writeChar(objects.requirement[i]);
                        } else if (EntityTable.isPickupType(kind)) {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.toggle[i]);
                        } else if (EntityTable.isSpecialType(kind)) {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.toggle[i]);
                            out.writeChar(objects.value[i]);
                            out.writeChar(objects.requirement[i]);
                            out.writeChar(objects.phase[i]);
                        } else if (EntityTable.isFlyingType(kind)) {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.toggle[i]);
                            out.writeChar(objects.requirement[i]);
                        } else if (EntityTable.isSolidType(kind)) {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.requirement[i]);
                            out.writeChar(objects.value[i]);
                            out.writeChar(objects.target[i]);
                        } else if (EntityTable.isSwitchType(kind)) {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.toggle[i]);
                            out.writeChar(objects.value[i]);
                            out.writeChar(objects.requirement[i]);
                        } else if (EntityTable.isLockedType(kind)) {
                            out.writeChar(objects.requirement[i]);
                        } else if (kind == '\u00cb') {
                            out.writeChar(objects.linkId[i]);
                            out.writeChar(objects.toggle[i]);
                        } else if (kind == '\u00d5' || kind == '\u00cc') {
                            out.writeChar(objects.value[i]);
                        }
                    }
                }
            } catch (Throwable t) {
            }
            try {
                for (int i = world.pointHits.length - 1; i >= 0; i--) {
                    out.writeInt(world.pointHits[i]);
                }
            } catch (Throwable t) {
            }
            out.writeBoolean(level.cutsceneActive);
            out.writeInt(level.tickCounter);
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

    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final boolean loadGame(String storeName, int entry, boolean resume) {
        try {
            RecordEnumeration records;
            int recordId = (records = (saveStore = RecordStore.openRecordStore(storeName, false))
                    .enumerateRecords(null, null, false)).nextRecordId();
            byte[] record = saveStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            boolean wasBonusStage = level.levelIndex > 10;
            level.levelIndex = in.readByte();
            boolean bonusStage = wasBonusStage || level.levelIndex > 10;
            initLevel(!bonusStage, entry);
            Player2 player = level.player;
            // entering a bonus stage keeps the current stats
            boolean keepStats = bonusStage && !resume;
            try {
                int savedX = in.readInt();
                int savedY = in.readInt();
                if (entry == -1) {
                    player.posX = savedX;
                    player.posY = savedY;
                    player.moveTo(player.posX << 4, player.posY << 4, false);
                }
                player.safeX = in.readInt();
                player.safeY = in.readInt();
                player.velX = in.readInt();
                player.velY = in.readInt();
                player.invulnTimer = in.readInt();
                byte health = in.readByte();
                byte magic = in.readByte();
                int score = in.readInt();
                byte lives = in.readByte();
                if (!keepStats) {
                    player.health = health;
                    player.magic = magic;
                    player.score = score;
                    player.lives = lives;
                }
                player.airTime = in.readInt();
                for (int i = 0; i < 4; i++) {
                    byte key = in.readByte();
                    if (!keepStats) {
                        player.keys[i] = key;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    player.itemIds[i] = in.readByte();
                    player.itemCounts[i] = in.readByte();
                    player.itemTimers[i] = in.readByte();
                }
                player.enemiesDefeated = in.readInt();
                player.enemyTotal = in.readInt();
                player.itemsFound = in.readInt();
                player.itemTotal = in.readInt();
                player.pointsCleared = in.readInt();
                player.pointTotal = in.readInt();
                player.bonusCount = in.readInt();
                player.playTime = in.readInt();
                player.hintTimer = in.readInt();
                player.hintActive = in.readInt();
                player.hint2Timer = in.readInt();
            } catch (Throwable t) {
            }
            Enemies enemies = level.enemies;
            clear(enemies.fixedX);
            try {
                int enemyCount = in.readInt();
                for (int i = 0; i < enemyCount; i++) {
                    enemies.fixedX[i] = in.readInt();
                    enemies.posY[i] = in.readInt();
                    enemies.posX[i] = enemies.fixedX[i] >> 4;
                    enemies.rowY[i] = enemies.posY[i] >> 4;
                    enemies.rangeStart[i] = in.readInt();
                    enemies.homePos[i] = in.readInt();
                    enemies.rangeEnd[i] = in.readInt();
                    enemies.frame[i] = in.readByte();
                    enemies.kind[i] = (char) in.readByte();
                    enemies.facing[i] = in.readByte();
                    enemies.state[i] = in.readByte();
                    enemies.timer[i] = in.readByte();
                    enemies.health[i] = in.readByte();
                    enemies.subState[i] = in.readByte();
                    enemies.hitTimer[i] = in.readInt();
                    enemies.cooldown[i] = in.readByte();
                    enemies.pattern[i] = in.readByte();
                    enemies.loot[i] = in.readByte();
                    enemies.refresh(i);
                }
                enemies.bossIntroPending = in.readBoolean();
                enemies.bossIntroTimer = in.readInt();
            } catch (Throwable t) {
            }
            TriggerManager pickups = level.pickups;
            clear(pickups.posX);
            try {
                int pickupCount = in.readInt();
                for (int i = 0; i < pickupCount; i++) {
                    pickups.posX[i] = in.readInt();
                    pickups.posY[i] = in.readInt();
                    pickups.speedX[i] = in.readByte();
                    pickups.speedY[i] = in.readByte();
                    pickups.lifeTimer[i] = in.readInt();
                    pickups.value[i] = in.readByte();
                    pickups.kind[i] = in.readChar();
                    pickups.bob[i] = in.readByte();
                    pickups.refresh(i);
                }
            } catch (Throwable t) {
            }
            EntityTable objects = level.objects;
            clear(objects.posX);
            try {
                int objectCount = in.readInt();
                for (int i = 0; i < objectCount; i++) {
                    objects.posX[i] = in.readInt();
                    objects.posY[i] = in.readInt();
                    objects.fixedX[i] = objects.posX[i] << 4;
                    objects.fixedY[i] = objects.posY[i] << 4;
                    objects.kind[i] = in.readChar();
                    objects.value[i] = in.readByte();
                    objects.fade[i] = in.readByte();
                    objects.target[i] = in.readByte();
                    char kind;
                    if ((kind = objects.kind[i]) == '\u00b3') {
                        objects.phase[i] = (byte) in.readChar();
                    } else if (EntityTable.isMovingType(kind)) {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.toggle[i] = (byte) in.readChar();
                        objects.pathX1[i] = in.readInt();
                        objects.pathY1[i] = in.readInt();
                        objects.pathX2[i] = in.readInt();
                        objects.pathY2[i] = in.readInt();
                        objects.requirement[i] = (byte) in.readChar();
                    } else if (EntityTable.isPickupType(kind)) {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.toggle[i] = (byte) in.readChar();
                    } else if (EntityTable.isSpecialType(kind)) {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.toggle[i] = (byte) in.readChar();
                        objects.value[i] = (byte) in.readChar();
                        objects.requirement[i] = (byte) in.readChar();
                        objects.phase[i] = (byte) in.readChar();
                    } else if (EntityTable.isFlyingType(kind)) {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.toggle[i] = (byte) in.readChar();
                        objects.requirement[i] = (byte) in.readChar();
                    } else if (EntityTable.isSolidType(kind)) {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.requirement[i] = (byte) in.readChar();
                        objects.value[i] = (byte) in.readChar();
                        objects.target[i] = (byte) in.readChar();
                    } else if (EntityTable.isSwitchType(kind)) {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.toggle[i] = (byte) in.readChar();
                        objects.value[i] = (byte) in.readChar();
                        objects.requirement[i] = (byte) in.readChar();
                    } else if (EntityTable.isLockedType(kind)) {
                        objects.requirement[i] = (byte) in.readChar();
                    } else if (kind == '\u00cb') {
                        objects.linkId[i] = (byte) in.readChar();
                        objects.toggle[i] = (byte) in.readChar();
                    } else if (kind == '\u00d5' || kind == '\u00cc') {
                        objects.value[i] = (byte) in.readChar();
                    }
                    objects.refresh(i);
                }
            } catch (Throwable t) {
            }
            GameWorld world = level;
            try {
                for (int i = world.pointHits.length - 1; i >= 0; i--) {
                    world.pointHits[i] = in.readInt();
                }
            } catch (Throwable t) {
            }
            level.cutsceneActive = in.readBoolean();
            level.tickCounter = in.readInt();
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
        return false;
    }

    public static boolean storeExists(String storeName) {
        boolean found;
        try {
            RecordEnumeration records;
            found = (records = (saveStore = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null, false))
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

    private void createScoreScreen() {
        int listHeight = (320 - ((TextRenderer.lineHeight + 2) + 4) - 2 * GameAssets.panelCapHeight) / TextRenderer.lineHeight * TextRenderer.lineHeight;
        NetClient screen = new NetClient("Felix2", this, TextRenderer.font, -6, -7, 1, canvasX + 5, GameAssets.panelCapHeight, canvasWidth - 10, listHeight);
        menuScreen = screen;
        screen.titleX += 10;
        menuScreen.listX += 10;
        menuScreen.listWidth -= 20;
        menuScreen.entryX += 10;
        menuScreen.inputX += 10;
        menuScreen.inputWidth -= 20;
        menuScreen.setListTop(menuScreen.topY + 6 + TextRenderer.font.getHeight());
        menuScreen.textColor = 5261894;
        menuScreen.borderColor = 5261894;
        menuScreen.highlightX = canvasX + 10;
        menuScreen.highlightWidth = canvasWidth - 20;
        menuScreen.highlightColor = 15653834;
    }

    public final void drawMenuBackground(Graphics g) {
        drawBackground(g);
        drawDialogFrame(g, 0, 320 - ((TextRenderer.lineHeight + 2) + 4) - 5);
    }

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

    public final void showTitleScreen() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        menuScreen = null;
        App.collectGarbage();
        menuSelection = 2;
        showMainMenu(false);
    }

    public MainGameCanvas() {
        super(false);
        this.angle = 0;
        this.mapNodeX = new int[]{40, 78, 75, 98, 109, 145, 162, 162, 177, 165, 166};
        this.mapNodeY = new int[]{166, 170, 127, 100, 146, 196, 168, 145, 126, 102, 201};
        this.needsRepaint = true;
        setFullScreenMode(true);
        App.resourceClass = ((Object) this).getClass();
        soundManager = new SoundManager();
    }

    public final void initGame() {
        menuSelection = 1;
        settingsSelection = 0;
        resetSoundDefaults();
        boolean loaded = true;
        try {
            RecordEnumeration records;
            int recordId = (records = (settingsStore = RecordStore.openRecordStore("A", false))
                    .enumerateRecords(null, null, false)).nextRecordId();
            byte[] record = settingsStore.getRecord(recordId);
            DataInputStream in;
            SoundManager.sfxEnabled = (in = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            SoundManager.sfxVolume = in.readByte();
            SoundManager.musicEnabled = in.readBoolean();
            SoundManager.musicVolume = in.readByte();
            SoundManager.vibrationEnabled = in.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Throwable t) {
            loaded = false;
        }
        if (!loaded) {
            resetSoundDefaults();
            try {
                if ((settingsStore = RecordStore.openRecordStore("A", true)).getNumRecords() == 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(bytes)).writeBoolean(SoundManager.sfxEnabled);
                    out.writeByte(SoundManager.sfxVolume);
                    out.writeBoolean(SoundManager.musicEnabled);
                    out.writeByte(SoundManager.musicVolume);
                    out.writeBoolean(SoundManager.vibrationEnabled);
                    settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        optionCount++;
        (GameAssets.sprites = new Sprite[215])[209] = App.loadSprite("/209", 2, 1);
        GameAssets.loadMenuAssets();
        gameState = 1;
        gameState = 21;
        gameState = 21;
    }

    protected final void showNotify() {
        repaint();
        serviceRepaints();
    }

    protected final void hideNotify() {
        if (gameState == 6 && !level.cutsceneActive) {
            exitToMenu(true);
        }
    }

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

    private void showLevelIntro(boolean resume) {
        GameAssets.mapImage = App.loadImage("/map.png");
        (messageBox = new TextPager())
                .load(new StringBuffer().append("/").append(100 + level.levelIndex).append(".d").toString(), 320 - 2 * GameAssets.panelCapHeight, !resume);
        GameAssets.pagerScroll = 0;
        gameState = 13;
        repaint();
        serviceRepaints();
        soundManager.playGameMusic();
    }

    final void initLevel(boolean resume, int entry) {
        gameState = 0;
        GameAssets.loadLevelAssets(level.levelIndex);
        GameWorld world = level;
        Player2 player = world.player;
        player.facing = 1;
        player.velX = 0;
        player.velY = 10;
        player.animFrame = 0;
        player.invulnTimer = 0;
        player.actionCooldown = 0;
        player.exitState = 10;
        player.jumpTimer = 0;
        player.airTime = 0;
        level.cameraShift = 0;
        player.enemiesDefeated = 0;
        player.setAnim(0);
        if (!player.keepInventory) {
            player.health = 20;
            if (player.magic >= 0) {
                player.magic = 10;
            }
            for (int i = player.keys.length - 1; i >= 0; i--) {
                player.keys[i] = 0;
            }
            for (int i = player.itemCounts.length - 1; i >= 0; i--) {
                player.itemCounts[i] = 0;
            }
            for (int i = player.itemIds.length - 1; i >= 0; i--) {
                player.itemIds[i] = 0;
            }
            for (int i = player.itemTimers.length - 1; i >= 0; i--) {
                player.itemTimers[i] = 0;
            }
        }
        if (level.levelIndex == 0) {
            player.hintTimer = 5000;
            player.hintActive = 1;
        }
        player.hitWidth = (GameAssets.sprites[10].getWidth() << 4) / 6 * 3 >> 4;
        player.hitHeight = (GameAssets.sprites[10].getHeight() << 4) / 9 * 6 >> 4;
        player.reach = player.hitWidth / 2;
        world.hudOffset = GameAssets.hudHeight;
        clear(world.projectiles.slots);
        clear(world.enemies.fixedX);
        clear(world.pickups.posX);
        clear(world.objects.posX);
        clear(world.messageSlot);
        clear(world.popupX);
        for (int i = world.blockState.length - 1; i >= 0; i--) {
            world.blockState[i] = -1;
        }
        clear(world.particleX);
        Sprite[] particles = world.particleSprite;
        for (int i = 0; i < particles.length; i++) {
            particles[i] = null;
        }
        App.collectGarbage();
        clear(world.slotFlags);
        for (int row = world.gridPlaneA.length - 1; row >= 0; row--) {
            clear(world.gridPlaneA[row]);
        }
        App.collectGarbage();
        world.backgroundColor = 12509940;
        switch (world.levelIndex) {
            case 5:
            case 10:
                world.backgroundColor = 16758407;
                break;
            default:
                break;
        }
        world.loadLevel(world.levelIndex);
        world.player.bonusCount = 0;
        world.player.enemyTotal = 0;
        for (int i = world.enemies.fixedX.length - 1; i >= 0; i--) {
            if (world.enemies.fixedX[i] != -1979) {
                world.player.enemyTotal++;
            }
        }
        Player2 current = world.player;
        current.moveTo(current.fixedX, current.fixedY + current.velY, true);
        level.hudDirty = true;
        level.camX = -1;
        // place the player at the door matching the entry id, if any
        EntityTable objects = level.objects;
        int door = -1;
        for (int i = 199; i >= 0; i--) {
            if (objects.posX[i] != -1979 && EntityTable.isSolidType(objects.kind[i]) && objects.linkId[i] != 0 && objects.linkId[i] == entry) {
                door = i;
                break;
            }
        }
        if (door != -1) {
            level.player.moveTo(level.objects.posX[door] + level.objects.width[door] / 2 << 4, level.objects.posY[door] + level.objects.height[door] - 2 << 4, false);
        }
        gameState = resume ? 15 : 0;
    }

    private void exitToMenu(boolean silent) {
        System.out.println(new StringBuffer().append(Thread.currentThread()).append(" gameToMainMenu() - in ")
                .append(Thread.activeCount()).toString());
        gameState = 0;
        if (level.player.health <= 0) {
            level.player.respawn();
            return;
        }
        saveGame("B");
        SoundManager.stopMusic();
        SoundManager.stopSounds();
        showMainMenu(silent);
        System.out.println(new StringBuffer().append(Thread.currentThread()).append(" gameToMainMenu() - out ")
                .append(Thread.activeCount()).toString());
    }

    private void showMainMenu(boolean silent) {
        gameState = 0;
        if (level != null) {
            level.releaseResources();
            level = null;
            System.gc();
        }
        GameAssets.loadMenuAssets();
        if (GameAssets.menuBackground == null) {
            GameAssets.menuBackground = App.loadImage("/s.png");
        }
        hasSave = storeExists("B");
        menuSelection = 0;
        if (!hasSave) {
            menuSelection = 1;
        }
        if (!silent) {
            soundManager.playTitleMusic();
        }
        gameState = 4;
        repaint();
        serviceRepaints();
    }

    static final void clear(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = -1979;
        }
    }

    static final boolean containsValue(int[] values, int needle) {
        for (int value : values) {
            if (value == needle) {
                return true;
            }
        }
        return false;
    }

    private void finishGame() {
        gameState = 0;
        SoundManager.stopMusic();
        int finalScore = level.player.score;
        deleteStore("B");
        level.releaseResources();
        App.collectGarbage();
        GameAssets.loadMenuAssets();
        createScoreScreen();
        if (menuScreen.isHighScore(finalScore)) {
            NetClient screen = menuScreen;
            if (screen.isHighScore(finalScore)) {
                screen.selectTable(0);
                screen.insertEntry(-1, screen.entryCount, "", finalScore, true, false);
                screen.moveCursor(screen.cellX[screen.row][screen.column], screen.cellY[screen.row][screen.column], 0);
                screen.mode = 2;
            }
            Display.getDisplay(MainMidlet.instance).setCurrent(menuScreen);
            menuScreen.show();
            Thread.yield();
        } else {
            menuScreen = null;
            App.collectGarbage();
        }
        showMainMenu(false);
        menuSelection = hasSave ? 0 : 1;
    }
}
