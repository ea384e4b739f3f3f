/*
 * Keeps a pool of 30 projectiles in parallel arrays indexed by slot, where a fixedX of -1979 marks
 * the slot as free. spawn claims a slot and setSprite gives it an image and size; update then
 * moves every live projectile each tick, kills it on terrain or when its life runs out, and tests
 * it against enemies if its owner is 0 or against the player if its owner is 1. Positions are kept
 * in quarter-pixel units in fixedX and fixedY, with x and y holding the pixel values derived from
 * them.
 */
import javax.microedition.lcdui.game.Sprite;

final class Sprites {
    /**
     * Pixel position, recomputed from fixedX and fixedY on each update.
     */
    int[] x = new int[30];
    int[] y = new int[30];
    int[] fixedX = new int[30];
    private int[] fixedY = new int[30];
    /**
     * Quarter pixels per update; the spawn default of 24 moves 6 pixels per tick.
     */
    byte[] speed = new byte[30];
    byte[] velocityY = new byte[30];
    /**
     * Added to velocityY each tick, and velocityY only moves projectiles going in direction 0 or
     * 1.
     */
    byte[] gravity = new byte[30];
    /**
     * 0 moves left, 1 right, 2 decreases y and 3 increases y.
     */
    byte[] direction = new byte[30];
    /**
     * 0 can hit enemies, 1 can hit the player, any other value only meets terrain.
     */
    private byte[] owner = new byte[30];
    /**
     * Counts down each update, so a fresh projectile dies 30 ticks after spawn.
     */
    private byte[] lifeTimer = new byte[30];
    byte[] damage = new byte[30];
    byte[] frame = new byte[30];
    Sprite[] sprites = new Sprite[30];
    byte[] spriteWidth = new byte[30];
    byte[] spriteHeight = new byte[30];
    /**
     * Not changed here; it gates the burst on death and the test against the player.
     */
    boolean[] onScreen = new boolean[30];

    // A fixedX value of -1979 marks a free slot
    final int spawn(int x, int y, int direction, int owner) {
        // Scans from slot 29 down and takes the first free slot; returns -1 when all 30 are in
        // use.
        for (int i = this.fixedX.length - 1; i >= 0; i--) {
            if (this.fixedX[i] == -1979) {
                // Stored scaled by 4, e.g. x 100 becomes 400.
                this.fixedX[i] = x << 2;
                this.fixedY[i] = y << 2;
                this.x[i] = x;
                this.y[i] = y;
                this.speed[i] = 24;
                this.velocityY[i] = 0;
                this.gravity[i] = 0;
                this.direction[i] = (byte)direction;
                this.owner[i] = (byte)owner;
                this.lifeTimer[i] = 30;
                this.damage[i] = 1;
                // No image until setSprite is called, which also supplies the width and height
                // used by the hit tests.
                this.sprites[i] = null;
                return i;
            }
        }
        return -1;
    }

    final void setSprite(int i, Sprite sprite) {
        this.sprites[i] = sprite;
        // Sizes are stored as bytes and the animation frame restarts at 0.
        this.spriteWidth[i] = (byte)sprite.getWidth();
        this.spriteHeight[i] = (byte)sprite.getHeight();
        this.frame[i] = 0;
    }

    final void update() {
        // Projectiles only move in game states 6 and 22.
        if (MainGameCanvas.gameState != 6 && MainGameCanvas.gameState != 22) return;
        for (int i = this.fixedX.length - 1; i >= 0; i--) {
            if (this.fixedX[i] != -1979) {
                // Alternates the frame between 0 and 1 every tick.
                this.frame[i] = (byte)(this.frame[i] == 0 ? 1 : 0);
                this.lifeTimer[i]--;
                this.velocityY[i] += this.gravity[i];
                if (this.direction[i] == 2)
                    this.fixedY[i] -= this.speed[i];
                if (this.direction[i] == 3)
                    this.fixedY[i] += this.speed[i];
                if (this.direction[i] == 0) {
                    this.fixedX[i] -= this.speed[i];
                    this.fixedY[i] += this.velocityY[i];
                }
                if (this.direction[i] == 1) {
                    this.fixedX[i] += this.speed[i];
                    this.fixedY[i] += this.velocityY[i];
                }
                // Shifting right by 2 turns quarter pixels back into pixels; e.g. 403 gives 100.
                this.x[i] = this.fixedX[i] >> 2;
                this.y[i] = this.fixedY[i] >> 2;
                boolean killed = false;
                byte terrainType;
                // Tiles are 24 pixels: type 1 always kills, type 2 only while y lies in the top
                // seven pixels of its tile, e.g. y 50 is row 2 and 50 % 24 = 2, so it dies.
                if ((terrainType = MainGameCanvas.level.collisionAtTile(x[i] / 24, y[i] / 24)) == 1 || terrainType == 2 && y[i] % 24 <= 6)
                    killed = true;
                if (lifeTimer[i] == 0)
                    killed = true;
                if (killed) {
                    // The burst is drawn only when on screen, but the slot is freed either way.
                    if (onScreen[i])
                        MainGameCanvas.level.spawnBurst(x[i], y[i], 15983453, 20, GameAssets.sprites[205], false);
                    fixedX[i] = -1979;
                } else if (this.owner[i] == 0) {
                    boolean hit = false;
                    for (int u = MainGameCanvas.level.enemies.fixedX.length - 1; u >= 0; u--) {
                        if (MainGameCanvas.level.enemies.fixedX[u] != -1979 && MainGameCanvas.level.enemies.state[u] != 0) {
                            // Kind 31 in state 8, or in state 23 with timer over 40, absorbs a
                            // projectile whose center is within halfWidth plus the absolute
                            // animPhase of its center on both axes, giving no damage or score.
                            if (MainGameCanvas.level.enemies.kind[u] == 31 && (MainGameCanvas.level.enemies.state[u] == 8 || MainGameCanvas.level.enemies.state[u] == 23 && MainGameCanvas.level.enemies.timer[u] > 40)) {
                                int distX = Math.abs(x[i] + spriteWidth[i] / 2 - (MainGameCanvas.level.enemies.x[u] + MainGameCanvas.level.enemies.halfWidth[u]));
                                int distY = Math.abs(y[i] + spriteHeight[i] / 2 - (MainGameCanvas.level.enemies.y[u] + MainGameCanvas.level.enemies.height[u] / 2));
                                int radius = MainGameCanvas.level.enemies.halfWidth[u] + Math.abs(MainGameCanvas.level.enemies.animPhase[u]);
                                if (distX <= radius && distY <= radius) {
                                    MainGameCanvas.level.spawnBurst(x[i], y[i], 15983453, 20, GameAssets.sprites[205], false);
                                    fixedX[i] = -1979;
                                    hit = true;
                                    break;
                                }
                            }
                            // Otherwise the projectile's top-left point must lie inside the enemy
                            // rectangle, edges included.
                            int ry = y[i] - MainGameCanvas.level.enemies.y[u];
                            if (ry >= 0 && ry <= MainGameCanvas.level.enemies.height[u]) {
                                int rx = x[i] - MainGameCanvas.level.enemies.x[u];
                                if (rx >= 0 && rx <= MainGameCanvas.level.enemies.width[u]) {
                                    // A hit passes damage and direction to onHit, adds the enemy's
                                    // points to the score, shows them as a popup and frees the
                                    // slot; the loop stops at the first hit.
                                    MainGameCanvas.level.enemies.onHit(u, damage[i], direction[i]);
                                    int points = MainGameCanvas.level.enemies.getPoints(u);
                                    MainGameCanvas.level.player.addScore(points);
                                    MainGameCanvas.level.addPopup(x[i], y[i], points);
                                    MainGameCanvas.level.spawnBurst(x[i], y[i], 15983453, 20, GameAssets.sprites[205], false);
                                    fixedX[i] = -1979;
                                    hit = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (hit) continue;
                } else if (this.owner[i] == 1 && onScreen[i]) {
                    // The projectile's vertical center must lie at most collisionH above
                    // player.pixelY and not below it, and its x within contactHalfWidth of pixelX.
                    int hy = MainGameCanvas.level.player.pixelY - (y[i] + spriteHeight[i] / 2);
                    if (hy >= 0 && hy <= MainGameCanvas.level.player.collisionH) {
                        int hx = Math.abs(x[i] - MainGameCanvas.level.player.pixelX);
                        if (hx <= MainGameCanvas.level.player.contactHalfWidth) {
                            MainGameCanvas.level.player.hit(damage[i]);
                            MainGameCanvas.level.spawnBurst(x[i], y[i], 15983453, 20, GameAssets.sprites[205], false);
                            fixedX[i] = -1979;
                        }
                    }
                }
            }
        }
    }
}
