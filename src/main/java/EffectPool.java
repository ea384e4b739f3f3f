/*
 * Keeps up to 100 pickups in parallel arrays indexed by slot. add claims the highest free slot and
 * refresh caches its image and size. During game states 6 and 22, update ages drops, moves falling
 * ones, bobs resting ones and tests each against the player. A touched item goes to pickUp, which
 * applies its effect before the slot is freed. The pool reads the shared MainGameCanvas.gameState
 * and MainGameCanvas.level, so items added outside those states stay where they are placed and
 * never expire.
 */
import javax.microedition.lcdui.Image;

// The level's pickups: items placed by the level and items dropped in play (100 slots)
final class EffectPool {
    // A posX value of -1979 marks a free slot; positions are the item's centre in pixels
    int[] posX = new int[100];
    int[] posY = new int[100];
    byte[] speedX = new byte[100];
    byte[] speedY = new byte[100];
    // ticks left for a dropped item, -1979 = stays
    int[] lifeTimer = new int[100];
    // 1 = loose (falling), 0 = resting
    byte[] falling = new byte[100];
    // index into GameAssets.images: 140..143 keys, 144 and up treasures
    char[] kind = new char[100];
    /**
     * Resting items count from -5 up to 5, then restart at -5.
     */
    byte[] bob = new byte[100];
    Image[] images = new Image[100];
    byte[] width = new byte[100];
    byte[] height = new byte[100];
    /**
     * update picks up only items whose flag is set here.
     */
    boolean[] visible = new boolean[100];

    // Puts an item in a free slot; kind 0 is a random small gem. Items added in play are drops.
    final int add(int x, int y, int kind) {
        // Scans from slot 99 down, so the highest free slot is used; every field is reset because
        // a freed slot keeps its old values.
        for (int i = posX.length - 1; i >= 0; i--) {
            if (posX[i] == -1979) {
                if (kind == 0) {
                    // randomBelow(3) gives 0..2, so kind 0 becomes 131, 132 or 133.
                    kind = 131 + App.randomBelow(3);
                }
                posX[i] = x;
                posY[i] = y;
                this.kind[i] = (char) kind;
                speedX[i] = 0;
                speedY[i] = 0;
                falling[i] = 0;
                bob[i] = 0;
                lifeTimer[i] = -1979;
                // In play the item is tossed upward at 7 px per update, with a sideways speed of
                // -2..2 from randomSigned(3).
                if (MainGameCanvas.gameState == 6 || MainGameCanvas.gameState == 22) {
                    falling[i] = 1;
                    speedY[i] = -7;
                    speedX[i] = (byte) App.randomSigned(3);
                    // Kinds below 140 vanish after 150 updates; keys and treasures stay until
                    // taken.
                    if (kind < 140) {
                        lifeTimer[i] = 150;
                    }
                }
                // refresh must follow the kind write, as it looks the image up by kind.
                refresh(i);
                return i;
            }
        }
        // -1 means all 100 slots are taken; findKind signals "not found" with -1979 instead.
        return -1;
    }

    // The slot holding an item of this kind, or -1979
    final int findKind(int kind) {
        for (int i = posX.length - 1; i >= 0; i--) {
            if (posX[i] != -1979 && this.kind[i] == kind) {
                return i;
            }
        }
        return -1979;
    }

    /**
     * GameAssets.images must hold a loaded image for this slot's kind, since its width and height
     * are read here.
     */
    final void refresh(int i) {
        images[i] = GameAssets.images[kind[i]];
        width[i] = (byte) images[i].getWidth();
        height[i] = (byte) images[i].getHeight();
    }

    final void update() {
        if (MainGameCanvas.gameState != 6 && MainGameCanvas.gameState != 22) return;
        GameWorld level = MainGameCanvas.level;
        Player2 player = level.player;
        for (int i = posX.length - 1; i >= 0; i--) {
            if (posX[i] == -1979) continue;
            // Pre-decrement: a timer of 150 frees the slot on the 150th update.
            if (lifeTimer[i] != -1979 && --lifeTimer[i] <= 0) {
                posX[i] = -1979;
                continue;
            }
            if (falling[i] != 0) {
                // a drop flies, then falls onto a floor or a ledge
                if (speedY[i] < 8) speedY[i]++;
                // Probes the pixel just past the side the item moves toward; a type 1 tile there
                // cancels the horizontal step.
                int edge = posX[i] + speedX[i] + (speedX[i] < 0 ? -width[i] / 2 : width[i] / 2);
                if (level.collisionAtPixel(edge, posY[i]) == 1) {
                    speedX[i] = 0;
                }
                posX[i] += speedX[i];
                int bottom = posY[i] + speedY[i] + height[i] / 2;
                byte tile = level.collisionAtPixel(posX[i], bottom);
                // Lands only while moving down: on type 1 anywhere, on type 2 only when the bottom
                // lies within the top 7 px of its 24 px tile row.
                if (speedY[i] > 0 && (tile == 1 || tile == 2 && bottom % 24 <= 6)) {
                    // Snaps to 5 px above the tile row top, e.g. bottom 100 and height 10 give 100
                    // - 4 - 5 - 5 = 86.
                    posY[i] = bottom - bottom % 24 - height[i] / 2 - 5;
                    speedX[i] = 0;
                    speedY[i] = 0;
                    falling[i] = 0;
                } else {
                    posY[i] += speedY[i];
                }
                // Dropping below the map frees the slot.
                if (posY[i] > level.mapPixelHeight) {
                    posX[i] = -1979;
                    continue;
                }
            } else if (bob[i] < 5) {
                bob[i]++;
            } else {
                bob[i] = -5;
            }
            // Overlap: centres at most half the item width plus collisionHalfW apart, and posY
            // between pixelY - collisionH - h/2 and pixelY + h/2.
            int dy = player.pixelY - posY[i];
            if (visible[i] && Math.abs(posX[i] - player.pixelX) <= width[i] / 2 + player.collisionHalfW
                    && dy >= -height[i] / 2 && dy <= player.collisionH + height[i] / 2) {
                pickUp(i, level, player);
                posX[i] = -1979;
            }
        }
    }

    // What an item gives: keys, treasures, points, health, magic, a life
    private void pickUp(int i, GameWorld level, Player2 player) {
        // Screen coordinates for the flyer that shows the reward.
        int k = kind[i];
        int x = posX[i] - level.camX;
        int y = posY[i] - level.camY;
        MainGameCanvas.soundManager.playSoundAsync(0, 2, 2);
        level.spawnBurst(posX[i], posY[i], 0xF3E35D, 8, GameAssets.sprites[205], false);
        // Order matters: 144 and up are treasures, 140..143 keys (the flyer gets 0..3), lower
        // kinds give single effects.
        if (k >= 144) {
            player.itemsFound++;
            level.addFlyer(1, 100, x, y, 200, 0);
        } else if (k >= 140) {
            level.addFlyer(0, k - 140, x, y, 150, 0);
        } else if (k == 134) {
            // Health caps at 20 and magic at 10; a negative magic is left unchanged.
            player.health = Math.min(20, player.health + 5);
        } else if (k == 135) {
            if (player.magic >= 0) player.magic = Math.min(10, player.magic + 2);
        } else if (k == 136) {
            level.addFlyer(2, 1, x, y, 20, 0);
        } else if (k == 137) {
            player.magic = 10;
        } else if (k == 138) {
            player.health = 20;
        } else {
            player.bonusCount++;
            // Remaining kinds score points: 139 gives 100, the others (k - 130) * 10, so 131..133
            // give 10, 20 or 30.
            level.addFlyer(1, k == 139 ? 100 : (k - 130) * 10, x, y, 200, 0);
        }
        // Health, magic or counters may have changed, so the HUD is marked for redraw.
        level.hudDirty = true;
    }
}
