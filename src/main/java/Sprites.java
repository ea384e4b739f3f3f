import javax.microedition.lcdui.game.Sprite;

final class Sprites {
    int[] tileX = new int[30];
    int[] tileY = new int[30];
    int[] posX = new int[30];
    private int[] posY = new int[30];
    byte[] speedX = new byte[30];
    byte[] offsetX = new byte[30];
    byte[] accelX = new byte[30];
    byte[] moveMode = new byte[30];
    private byte[] moveParam = new byte[30];
    private byte[] lifeTimer = new byte[30];
    byte[] stepCount = new byte[30];
    byte[] frameFlag = new byte[30];
    Sprite[] sprites = new Sprite[30];
    byte[] spriteWidth = new byte[30];
    byte[] spriteHeight = new byte[30];
    boolean[] active = new boolean[30];

    // A posX value of -1979 marks a free slot
    final int spawn(int x, int y, int mode, int owner) {
        for (int i = this.posX.length - 1; i >= 0; i--) {
            if (this.posX[i] == -1979) {
                this.posX[i] = x << 2;
                this.posY[i] = y << 2;
                this.tileX[i] = x;
                this.tileY[i] = y;
                this.speedX[i] = 24;
                this.offsetX[i] = 0;
                this.accelX[i] = 0;
                this.moveMode[i] = (byte)mode;
                this.moveParam[i] = (byte)owner;
                this.lifeTimer[i] = 30;
                this.stepCount[i] = 1;
                this.sprites[i] = null;
                return i;
            }
        }
        return -1;
    }

    final void setSprite(int i, Sprite sprite) {
        this.sprites[i] = sprite;
        this.spriteWidth[i] = (byte)sprite.getWidth();
        this.spriteHeight[i] = (byte)sprite.getHeight();
        this.frameFlag[i] = 0;
    }

    final void update() {
        if (MainGameCanvas.gameState != 6 && MainGameCanvas.gameState != 22) return;
        for (int i = this.posX.length - 1; i >= 0; i--) {
            if (this.posX[i] != -1979) {
                this.frameFlag[i] = (byte)(this.frameFlag[i] == 0 ? 1 : 0);
                this.lifeTimer[i]--;
                this.offsetX[i] += this.accelX[i];
                if (this.moveMode[i] == 2)
                    this.posY[i] -= this.speedX[i];
                if (this.moveMode[i] == 3)
                    this.posY[i] += this.speedX[i];
                if (this.moveMode[i] == 0) {
                    this.posX[i] -= this.speedX[i];
                    this.posY[i] += this.offsetX[i];
                }
                if (this.moveMode[i] == 1) {
                    this.posX[i] += this.speedX[i];
                    this.posY[i] += this.offsetX[i];
                }
                this.tileX[i] = this.posX[i] >> 2;
                this.tileY[i] = this.posY[i] >> 2;
                boolean killed = false;
                byte terrainType;
                if ((terrainType = MainGameCanvas.level.collisionAtTile(tileX[i] / 24, tileY[i] / 24)) == 1 || terrainType == 2 && tileY[i] % 24 <= 6)
                    killed = true;
                if (lifeTimer[i] == 0)
                    killed = true;
                if (killed) {
                    if (active[i])
                        MainGameCanvas.level.spawnBurst(tileX[i], tileY[i], 15983453, 20, GameAssets.sprites[205], false);
                    posX[i] = -1979;
                } else if (this.moveParam[i] == 0) {
                    boolean hit = false;
                    for (int u = MainGameCanvas.level.enemies.fixedX.length - 1; u >= 0; u--) {
                        if (MainGameCanvas.level.enemies.fixedX[u] != -1979 && MainGameCanvas.level.enemies.state[u] != 0) {
                            if (MainGameCanvas.level.enemies.kind[u] == 31 && (MainGameCanvas.level.enemies.state[u] == 8 || MainGameCanvas.level.enemies.state[u] == 23 && MainGameCanvas.level.enemies.timer[u] > 40)) {
                                int distX = Math.abs(tileX[i] + spriteWidth[i] / 2 - (MainGameCanvas.level.enemies.x[u] + MainGameCanvas.level.enemies.halfWidth[u]));
                                int distY = Math.abs(tileY[i] + spriteHeight[i] / 2 - (MainGameCanvas.level.enemies.y[u] + MainGameCanvas.level.enemies.height[u] / 2));
                                int radius = MainGameCanvas.level.enemies.halfWidth[u] + Math.abs(MainGameCanvas.level.enemies.animPhase[u]);
                                if (distX <= radius && distY <= radius) {
                                    MainGameCanvas.level.spawnBurst(tileX[i], tileY[i], 15983453, 20, GameAssets.sprites[205], false);
                                    posX[i] = -1979;
                                    hit = true;
                                    break;
                                }
                            }
                            int ry = tileY[i] - MainGameCanvas.level.enemies.y[u];
                            if (ry >= 0 && ry <= MainGameCanvas.level.enemies.height[u]) {
                                int rx = tileX[i] - MainGameCanvas.level.enemies.x[u];
                                if (rx >= 0 && rx <= MainGameCanvas.level.enemies.width[u]) {
                                    MainGameCanvas.level.enemies.onHit(u, stepCount[i], moveMode[i]);
                                    int points = MainGameCanvas.level.enemies.getDamage(u);
                                    MainGameCanvas.level.player.addScore(points);
                                    MainGameCanvas.level.addPopup(tileX[i], tileY[i], points);
                                    MainGameCanvas.level.spawnBurst(tileX[i], tileY[i], 15983453, 20, GameAssets.sprites[205], false);
                                    posX[i] = -1979;
                                    hit = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (hit) continue;
                } else if (this.moveParam[i] == 1 && active[i]) {
                    int hy = MainGameCanvas.level.player.pixelY - (tileY[i] + spriteHeight[i] / 2);
                    if (hy >= 0 && hy <= MainGameCanvas.level.player.collisionH) {
                        int hx = Math.abs(tileX[i] - MainGameCanvas.level.player.pixelX);
                        if (hx <= MainGameCanvas.level.player.contactHalfWidth) {
                            MainGameCanvas.level.player.hit(stepCount[i]);
                            MainGameCanvas.level.spawnBurst(tileX[i], tileY[i], 15983453, 20, GameAssets.sprites[205], false);
                            posX[i] = -1979;
                        }
                    }
                }
            }
        }
    }
}
