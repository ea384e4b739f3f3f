/*
 * Holds a player's position, motion, health, lives, score and level statistics, and moves that
 * player through the tile map. Positions are fixed point: posX/posY carry 4 fractional bits, and
 * pixelX/pixelY are the same values shifted right by 4. move tests the target against 24-pixel
 * collision tiles and against the entity in standingOn, tracks fall distance for landing damage,
 * commits the position and then calls updateCamera. hit can lead to loseLife, which either
 * restores health or starts the game-over state. Changes to score, magic and health set
 * level.hudDirty.
 */
import javax.microedition.lcdui.game.Sprite;

final class Player2 {
    boolean grounded;
    byte animKind;
    byte direction;
    /**
     * Fixed point with 16 units per pixel; for example, posX 1600 is pixel 100.
     */
    int posX;
    int posY;
    int velX;
    int fallSpeed;
    int pushX;
    int pushY;
    int pixelX;
    int pixelY;
    /**
     * Pixel position recorded on each landing on a solid floor tile.
     */
    int lastGroundX;
    int lastGroundY;
    int animFrame;
    int animLength;
    byte jumpTimer;
    int hurtTimer;
    /**
     * While positive, hit does nothing; loseLife sets it to 40.
     */
    int invincibilityTicks;
    int health;
    int magic;
    int charge;
    int score;
    int lives;
    int dropTimer;
    int attackCooldown;
    /**
     * Entity index the player rests on; move compares it with -1979 and uses any other value to
     * index the entity tables.
     */
    int standingOn;
    /**
     * Pixels fallen since last landing; 144 or more costs 6 health on landing, and 120 or more
     * makes the camera lag.
     */
    int fallDistance;
    byte exitCountdown;
    byte contactState;
    byte[] keys = new byte[4];
    Sprite sprite;
    int spriteWidth;
    int spriteHeight;
    int spriteHalfWidth;
    int spriteHalfHeight;
    int contactHalfWidth;
    int collisionH;
    int collisionHalfW;
    boolean keepInventory;
    int enemiesDefeated;
    int enemyTotal;
    int itemsFound;
    int itemTotal;
    int targetsCleared;
    int targetTotal;
    int bonusCount;
    int playTime;
    int[] ropeItems = new int[8];
    int[] ropeItemsRot = new int[8];
    int[] ropeItemsLen = new int[8];
    int startHintTimer;
    int enemyHintPending;
    int enemyHintTimer;
    int pulse;
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean fireHeld;
    boolean attacking;
    boolean hitting;

    /**
     * With lives left, this restores 20 health and 40 invincible ticks. Otherwise it sets
     * gameState to 0, loads the game-over images, deletes store "B", starts the music and then
     * sets gameState to 17.
     */
    final void loseLife() {
        lives--;
        if (lives > 0) {
            invincibilityTicks = 40;
            health = 20;
            MainGameCanvas.level.hudDirty = true;
        } else {
            MainGameCanvas.gameState = 0;
            GameAssets.gameOverImage = App.loadImage("/igo.png");
            GameAssets.gameOverOrbitImage = App.loadImage("/igof.png");
            GameAssets.gameOverCaption = App.loadImage("/igot.png");
            MainGameCanvas.deleteStore("B");
            MainGameCanvas.soundManager.playGameOverMusic();
            MainGameCanvas.gameState = 17;
        }
        MainMidlet.gameCanvas.repaint();
    }

    /**
     * newX/newY are fixed-point targets. When collide is false or no lives remain, the move is
     * applied without any tile or entity checks.
     */
    final void move(int newX, int newY, boolean collide) {
        int targetX = newX >> 4;
        int targetY = newY >> 4;
        int movingLeft = newX < posX ? 1 : 0;
        int ridingUp;
        // ridingUp is set only when standing on an entity whose state is 2.
        if ((ridingUp = standingOn > 0 ? 1 : 0) != 0) {
            ridingUp = MainGameCanvas.level.entities.state[standingOn] == 2 ? 1 : 0;
        }
        // Side probe at the leading edge in the facing direction. Floor probe at the feet when
        // moving down or level and not riding; otherwise it is at head height.
        int probeX = targetX + collisionHalfW * (direction == 0 ? -1 : 1);
        int probeY = targetY - (targetY >= pixelY && ridingUp == 0 ? 0 : collisionH);
        grounded = false;
        byte sideTile;
        // A side tile of 0 or 3 at foot level is checked again at head level; a non-positive probe
        // uses column -1.
        if ((sideTile = MainGameCanvas.level.collisionAtTile(probeX > 0 ? probeX / 24 : -1, pixelY / 24)) == 0 || sideTile == 3) {
            sideTile = MainGameCanvas.level.collisionAtTile(probeX > 0 ? probeX / 24 : -1, (pixelY - collisionH) / 24);
        }
        int probeRow = probeY > 0 ? probeY / 24 : -1;
        byte floorTile;
        if ((floorTile = MainGameCanvas.level.collisionAtTile((pixelX - collisionHalfW) / 24, probeRow)) == 0 || floorTile == 3) {
            floorTile = MainGameCanvas.level.collisionAtTile((pixelX + collisionHalfW) / 24, probeRow);
        }
        if (lives > 0 && collide) {
            // && binds tighter than ||, so tile 1 always stops the player. Tile 2 stops the player
            // only while falling, with no dropTimer, within the top 6 pixels of the tile.
            if (floorTile == 1 || floorTile == 2 && dropTimer == 0 && probeY % 24 <= 6 && fallSpeed > 0) {
                if (standingOn > 0 && MainGameCanvas.level.entities.kind[standingOn] != '\u00cb') {
                    standingOn = 0;
                    dropTimer = 5;
                    return;
                }
                fallSpeed = 0;
                // Landing after a fall of 144 pixels or more, for example 150, costs 6 health
                // through hit.
                if (fallDistance >= 144) {
                    hit(6);
                }
                fallDistance = 0;
                if (newY > posY) {
                    grounded = true;
                    int overlap;
                    // Snap onto the top of the tile
                    if ((overlap = pixelY % 24) < 12) {
                        // For example, pixelY 250 has overlap 10, so pixelY becomes 239 and posY
                        // becomes 3824; an overlap of 12 or more is not snapped.
                        pixelY -= overlap + 1;
                        posY = pixelY << 4;
                    }
                    lastGroundX = pixelX;
                    lastGroundY = pixelY;
                }
                newY = posY;
            }
            if (sideTile == 1) {
                velX = 0;
                newX = posX;
            }
            // Resting on an entity. With no push, vertical motion stops; otherwise the push is
            // applied once (X doubled) and cleared.
            if (standingOn != -1979) {
                if (pushY == 0 && pushX == 0) {
                    fallSpeed = 0;
                    newY = posY;
                    grounded = true;
                    if (EntityTable.isCrumblingType(MainGameCanvas.level.entities.kind[standingOn])) {
                        contactState = 3;
                    }
                } else {
                    newX += 2 * pushX;
                    newY += pushY;
                    if (pushY > 0 && fallSpeed > 0) {
                        newY -= fallSpeed;
                    }
                    pushX = 0;
                    pushY = 0;
                    grounded = true;
                }
                if (fallDistance >= 144) {
                    hit(6);
                }
                fallDistance = 0;
            } else if (fallSpeed > 0) {
                fallDistance += targetY - pixelY;
            }
            // Contact state 0 blocks leftward moves and 1 blocks rightward ones. State 3 with
            // exitCountdown at or below 0 sets fallSpeed 10 while holding Y for this call; state 8
            // skips both checks.
            if (contactState != 8) {
                if (movingLeft != 0 && contactState == 0 || movingLeft == 0 && contactState == 1) {
                    velX = 0;
                    newX = posX;
                }
                if (contactState == 3 && exitCountdown <= 0) {
                    fallSpeed = 10;
                    newY = posY;
                    grounded = true;
                }
            }
        }
        // The position is committed before updateCamera, which reads pixelX and pixelY.
        posX = newX;
        posY = newY;
        pixelX = newX >> 4;
        pixelY = newY >> 4;
        updateCamera();
    }

    /**
     * Aims camTargetX so the player sits 80 pixels from the left when direction is 1 and 160 when
     * it is 0, clamped to the 240-pixel-wide map. A negative camX snaps straight to the target;
     * otherwise the camera steps |velX >> 4| + 3 pixels (7 for velX 64) without overshooting.
     */
    final void updateCamera() {
        if (direction == 1) {
            MainGameCanvas.level.camTargetX = pixelX - 80;
        }
        if (direction == 0) {
            MainGameCanvas.level.camTargetX = pixelX - 160;
        }
        if (MainGameCanvas.level.camTargetX < 0) {
            MainGameCanvas.level.camTargetX = 0;
        }
        if (MainGameCanvas.level.camTargetX + 240 > MainGameCanvas.level.mapPixelWidth) {
            MainGameCanvas.level.camTargetX = MainGameCanvas.level.mapPixelWidth - 240;
        }
        if (MainGameCanvas.level.camX < 0) {
            MainGameCanvas.level.camX = MainGameCanvas.level.camTargetX;
        } else {
            int speed = Math.abs(velX >> 4) + 3;
            if (MainGameCanvas.level.camX > MainGameCanvas.level.camTargetX) {
                MainGameCanvas.level.camX -= speed;
                if (MainGameCanvas.level.camX < MainGameCanvas.level.camTargetX) {
                    MainGameCanvas.level.camX = MainGameCanvas.level.camTargetX;
                }
            } else if (MainGameCanvas.level.camX < MainGameCanvas.level.camTargetX) {
                MainGameCanvas.level.camX += speed;
                if (MainGameCanvas.level.camX > MainGameCanvas.level.camTargetX) {
                    MainGameCanvas.level.camX = MainGameCanvas.level.camTargetX;
                }
            }
        }
        int viewHeight;
        // viewHeight is 320 minus the HUD offset, and the player is held two thirds of the way
        // down. For example, an offset of 20 gives a view of 300 and an anchor of 200.
        int anchor = (viewHeight = 320 - MainGameCanvas.level.hudOffset) - viewHeight / 3;
        MainGameCanvas.level.camY = pixelY - anchor;
        // During long falls the lag grows by 3 each call and pulls the view up. Afterwards it
        // shrinks toward zero by about lag*8/anchor per call, at least 2; for example, lag 900
        // with anchor 200 steps 36.
        if (fallDistance >= 120) {
            MainGameCanvas.level.camLagY += 3;
            MainGameCanvas.level.camY -= MainGameCanvas.level.camLagY;
        } else {
            if (MainGameCanvas.level.camLagY > 0) {
                int step;
                if ((step = (Math.abs(MainGameCanvas.level.camLagY) << 8 << 8) / (anchor << 8) << 11 >> 8 >> 8) < 2) {
                    step = 2;
                }
                MainGameCanvas.level.camLagY -= step;
                if (MainGameCanvas.level.camLagY < 0) {
                    MainGameCanvas.level.camLagY = 0;
                }
                MainGameCanvas.level.camY -= MainGameCanvas.level.camLagY;
            }
            if (MainGameCanvas.level.camLagY < 0) {
                int step;
                if ((step = (Math.abs(MainGameCanvas.level.camLagY) << 8 << 8) / (anchor << 8) << 11 >> 8 >> 8) < 2) {
                    step = 2;
                }
                MainGameCanvas.level.camLagY += step;
                if (MainGameCanvas.level.camLagY > 0) {
                    MainGameCanvas.level.camLagY = 0;
                }
                MainGameCanvas.level.camY -= MainGameCanvas.level.camLagY;
            }
        }
        // Clamped so the view stays inside the map's pixel height.
        if (MainGameCanvas.level.camY < 0) {
            MainGameCanvas.level.camY = 0;
        }
        if (MainGameCanvas.level.camY + viewHeight > MainGameCanvas.level.mapPixelHeight) {
            MainGameCanvas.level.camY = MainGameCanvas.level.mapPixelHeight - viewHeight;
        }
    }

    final void addScore(int amount) {
        score += amount;
        MainGameCanvas.level.hudDirty = true;
    }

    final void useMagic(int amount) {
        magic -= amount;
        if (magic < 0) {
            magic = 0;
        }
        MainGameCanvas.level.hudDirty = true;
    }

    /**
     * Ignored while invincible or during the 5-tick hurtTimer. Health is only reduced while
     * positive, and dropping to 0 or below calls loseLife.
     */
    final void hit(int amount) {
        if (invincibilityTicks > 0) {
            return;
        }
        if (hurtTimer > 0) {
            return;
        }
        SoundManager.vibrate(amount * 50);
        if (health > 0) {
            health -= amount;
            if (health <= 0) {
                loseLife();
            }
            MainGameCanvas.level.hudDirty = true;
            hurtTimer = 5;
        }
    }

    /**
     * Kinds 0 and 3 share sprite 10, 1 uses 11 and 4 uses 12; any other kind keeps the current
     * sprite, and its sizes are read again.
     */
    final void setAnim(int kind) {
        animKind = (byte) kind;
        switch (animKind) {
            case 0:
            case 3:
                sprite = GameAssets.sprites[10];
                break;
            case 1:
                sprite = GameAssets.sprites[11];
                break;
            case 4:
                sprite = GameAssets.sprites[12];
                break;
            default:
                break;
        }
        spriteWidth = sprite.getWidth();
        spriteHalfWidth = spriteWidth / 2;
        spriteHeight = sprite.getHeight();
        spriteHalfHeight = spriteHeight / 2;
    }

    /**
     * On levels 3, 8 and 9, returns false and posts message "35", "34" or "33" while findKind
     * finds pickup kind 163, 151 or 147 (a result other than -1979); on other levels it returns
     * true.
     */
    static boolean checkRequiredItems() {
        if (MainGameCanvas.level.levelNumber == 3) {
            if (MainGameCanvas.level.pickups.findKind(163) != -1979) {
                MainGameCanvas.level.addMessage(TextRenderer.getString("35"), 163);
                return false;
            }
        } else if (MainGameCanvas.level.levelNumber == 8) {
            if (MainGameCanvas.level.pickups.findKind(151) != -1979) {
                MainGameCanvas.level.addMessage(TextRenderer.getString("34"), 151);
                return false;
            }
        } else {
            if (MainGameCanvas.level.levelNumber == 9 && MainGameCanvas.level.pickups.findKind(147) != -1979) {
                MainGameCanvas.level.addMessage(TextRenderer.getString("33"), 147);
                return false;
            }
        }
        return true;
    }
}
