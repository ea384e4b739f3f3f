/*
 * Holds every live world object in parallel per-slot arrays; a slot counts as free while its posX
 * holds -1979. spawn claims the highest free slot and calls initSprite to size its box. Each
 * frame, update runs only in game states 6 and 22. It first resets the player's per-frame contact
 * fields. Then, for each occupied slot, it calls hitByPlayer and touchPlayer, which write results
 * back into those player fields, and then applies the per-kind movement or timers. A toggled
 * switch copies its new switchedOn value to every other slot with the same non-zero group.
 */
import javax.microedition.lcdui.game.Sprite;

// ── Entity data table — all active world objects ──────────────────────────
final class EntityTable {

    // Entity slot count
    static final int MAX_ENTITIES = 200;

    // ── Position & physics arrays (one slot per entity) ───────────────────
    int[]   posX        = new int[MAX_ENTITIES];
    int[]   posY        = new int[MAX_ENTITIES];
    /**
     * Fixed-point positions at 16 sub-units per pixel; moving platforms step these, and posX/posY
     * are rederived by shifting right 4.
     */
    int[]   fixedX      = new int[MAX_ENTITIES];
    int[]   fixedY      = new int[MAX_ENTITIES];
    /**
     * Spawn position, one end of a platform's travel range; targetX/targetY give the other end and
     * are zeroed by spawn.
     */
    int[]   originX     = new int[MAX_ENTITIES];
    int[]   originY     = new int[MAX_ENTITIES];
    int[]   targetX     = new int[MAX_ENTITIES];
    int[]   targetY     = new int[MAX_ENTITIES];
    /**
     * Meaning depends on kind: platform direction (0/1 along x, 2/3 along y), turret reload delay,
     * trap off-period, gate key number (1-based), pickup choice for breakables, and facing side.
     */
    byte[]  state       = new byte[MAX_ENTITIES];
    char[]  kind        = new char[MAX_ENTITIES];
    /**
     * Per-kind countdown or cycle counter; signed, so the '|' platform swings it between -10 and
     * 10.
     */
    byte[]  timer       = new byte[MAX_ENTITIES];
    /**
     * Non-zero means on; switches toggle it between 0 and 1 and copy it to linked slots.
     */
    byte[]  switchedOn  = new byte[MAX_ENTITIES];

    // ── Per-frame secondary arrays ────────────────────────────────────────
    byte[]  group       = new byte[MAX_ENTITIES];
    /**
     * Slots sharing a non-zero group are linked: a switch updates them all, and findLinkedDoor
     * matches a door's group against another slot's targetGroup.
     */
    byte[]  targetGroup = new byte[MAX_ENTITIES];
    /**
     * Byte-sized; crumbling platforms keep counting below zero as a removal delay.
     */
    byte[]  health      = new byte[MAX_ENTITIES];
    /**
     * Trap phase: 2, 1 and 0 cycle in update, and touchPlayer hurts the player whenever it is
     * non-zero.
     */
    byte[]  mode        = new byte[MAX_ENTITIES];
    /**
     * Only active slots take part in attack and touch checks, except the 'Ë' kind, which is always
     * touched.
     */
    boolean[] active    = new boolean[MAX_ENTITIES];

    // ── Rendering & collision data ────────────────────────────────────────
    Sprite[] sprites    = new Sprite[MAX_ENTITIES];
    byte[]  width       = new byte[MAX_ENTITIES];
    /**
     * Derived in initSprite from width; used for centre-based overlap and facing tests.
     */
    private byte[]  halfWidth   = new byte[MAX_ENTITIES];
    byte[]  height      = new byte[MAX_ENTITIES];

    // ── Special slot indices ──────────────────────────────────────────────
    int touchedNpc      = -1979;
    int endingNpc       = -1979;

    // ── Sprite reference ──────────────────────────────────────────────────
    Sprite keyIcon = null;

    // ── Initialise one entity's sprite, size, and collision box ──────────
    final void initSprite(int slotIdx) {
        // The kind character doubles as the index into GameAssets.sprites.
        sprites[slotIdx] = GameAssets.sprites[kind[slotIdx]];

        // The box is moved 72 up so its 96-pixel height ends near the spawn y; the emitter code in
        // update adds 72 back. For example, a spawn at y=200 gives posY=128, and puffs appear
        // around y=200.
        if (kind[slotIdx] == 'Ë') {              // tall box, shifted up by 72
            posY[slotIdx] -= 72;
            width[slotIdx]  = 24;
            height[slotIdx] = 96;
        } else if (kind[slotIdx] == 'Ì') {       // fixed tile-sized box
            width[slotIdx]  = 24;
            height[slotIdx] = 24;
        } else {
            // The box takes the sprite's own size, narrowed to a byte.
            width[slotIdx]  = (byte) sprites[slotIdx].getWidth();
            height[slotIdx] = (byte) sprites[slotIdx].getHeight();
        }

        // Integer halving, so a width of 25 gives 12.
        halfWidth[slotIdx] = (byte)(width[slotIdx] / 2);
    }

    // ── Spawn a new entity into the first free slot ───────────────────────
    // Returns the slot index, or -1 if the table is full.
    final int spawn(int x, int y, char kind, int health) {
        // A health of 0 selects the default of 30.
        if (health == 0) health = 30;
        // Scan from high to low index
        for (int i = posX.length - 1; i >= 0; i--) {
            if (posX[i] == -1979) {
                posX[i]   = x;
                posY[i]   = y;
                // Shifting left 4 multiplies by 16, so x=10 becomes 160 sub-units.
                fixedX[i] = x << 4;   // sub-pixel origin for fine movement
                fixedY[i] = y << 4;
                originX[i] = posX[i];
                originY[i] = posY[i];
                targetX[i] = 0;
                targetY[i] = 0;
                state[i]  = 0;
                this.kind[i]   = kind;
                this.health[i] = (byte) health;
                timer[i]  = 0;
                switchedOn[i] = 0;
                group[i]  = 0;
                targetGroup[i] = 0;
                // Must run after kind is stored, because initSprite reads kind and may shift posY.
                initSprite(i);
                return i;
            }
        }
        return -1;
    }

    // ── Entity kind classification helpers ───────────────────────────────

    // Platforms that wear down while the player stands on them.
    static boolean isCrumblingType(int kind) {
        switch (kind) {
            case 'G': case 'g':
                return true;
        }
        return false;
    }

    // Floor platforms that move along axis and can carry the player.
    static boolean isPlatformType(int kind) {
        switch (kind) {
            case '5': case 'X': case '{': case '|':
                return true;
        }
        return false;
    }

    // Objects that block the player's walk while closed; an item can open them.
    static boolean isGateType(int kind) {
        switch (kind) {
            case 'I': case 'h':
                return true;
        }
        return false;
    }

    // Timed objects that hurt the player while their mode is non-zero.
    static boolean isTrapType(int kind) {
        switch (kind) {
            case 'H': case '_': case '`':
                return true;
        }
        return false;
    }

    // Objects that turn toward the player and cycle a timer.
    static boolean isFacingType(int kind) {
        switch (kind) {
            case '4': case '³':
                return true;
        }
        return false;
    }

    // Returns the timer cycle length for a given entity kind (0 for other kinds).
    static int cycleLength(int kind) {
        // update counts timer up to this value and then back to 0, so '4' repeats every 6 frames
        // and '³' every 14.
        switch (kind) {
            case '4': return  5;
            case '³': return 13;
        }
        return 0;
    }

    // Switches the player can toggle; they update every entity of the same group.
    static boolean isSwitchType(int kind) {
        switch (kind) {
            case 'F': case 'a': case '}':
                return true;
        }
        return false;
    }

    // Turrets that fire a projectile while switched on.
    static boolean isTurretType(int kind) {
        switch (kind) {
            case '2': case '3': case ']': case '^':
                return true;
        }
        return false;
    }

    // Objects that the player's attack can destroy.
    static boolean isBreakableType(int kind) {
        switch (kind) {
            case '7': case ':': case '<': case '?':
            case 'i': case 'j': case 'q': case 'r': case 's':
                return true;
        }
        return false;
    }

    // Solid objects found by the position and group lookups below.
    static boolean isDoorType(int kind) {
        switch (kind) {
            case '8': case 'W':
                return true;
        }
        return false;
    }

    // ── Find the first solid entity within (width, height) of (cx, cy) ──
    // Loops high-to-low index.
    // Returns the entity index, or -1 if no hit.
    final int findDoorAt(int cx, int cy) {
        // Tests against the full width and height on either side of posX/posY rather than
        // half-sizes; the highest matching index wins.
        for (int i = MAX_ENTITIES - 1; i >= 0; i--) {
            if (posX[i] != -1979 && isDoorType(kind[i])
                    && Math.abs(posX[i] - cx) <= width[i]
                    && Math.abs(posY[i] - cy) <= height[i]) {
                return i;
            }
        }
        return -1;
    }

    // ── Find the first other solid entity whose non-zero group equals targetGroup[skipIndex] ──
    // Returns the entity index, or -1 if none.
    final int findLinkedDoor(int skipIndex) {
        // Scans upward. A door whose timer is non-zero is skipped. Group 0 never matches, because
        // group must be non-zero.
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (skipIndex != i && isDoorType(kind[i])
                    && timer[i] == 0
                    && group[i] != 0
                    && group[i] == targetGroup[skipIndex]) {
                return i;
            }
        }
        return -1;
    }

    // ── Compute the next-frame movement delta for a bouncing platform ─────
    // Moves in 24-unit steps along the axis chosen by state[index].
    // Returns the step (+24 or -24), or 0 when state turns at the boundary.
    private int computeMove(int slotIdx) {
        final int STEP = 24;
        // lo/hi and loY/hiY are ordered below so the target may lie on either side of the origin.
        int lo = originX[slotIdx];  int hi = targetX[slotIdx];
        int loY = originY[slotIdx]; int hiY = targetY[slotIdx];
        int step = 0;
        if (targetX[slotIdx] < originX[slotIdx])
            { lo = targetX[slotIdx]; hi = originX[slotIdx]; }
        if (targetY[slotIdx] < originY[slotIdx])
            { loY = targetY[slotIdx]; hiY = originY[slotIdx]; }

        // At each end, state flips and 0 is returned for that call, so the platform pauses one
        // step. With origin 100, target 148, posX 100 and state 0, the call sets state 1 and
        // returns 0; the next call returns +24. touchPlayer also calls this method, so the flip
        // can happen there.
        if (state[slotIdx] == 0) {
            if (posX[slotIdx] > lo) { step = -STEP; }
            else                    { state[slotIdx] = 1; }
        } else if (state[slotIdx] == 1) {
            if (posX[slotIdx] < hi) { step = STEP; }
            else                    { state[slotIdx] = 0; }
        } else if (state[slotIdx] == 2) {
            if (posY[slotIdx] > loY){ step = -STEP; }
            else                    { state[slotIdx] = 3; }
        } else if (state[slotIdx] == 3) {
            if (posY[slotIdx] < hiY){ step = STEP; }
            else                    { state[slotIdx] = 2; }
        }
        // update adds this value to the fixed-point position, so 24 sub-units move 1.5 pixels per
        // frame.
        return step;
    }

    // ── Iterate all entities and apply per-kind behaviour ──────────────────
    final void update() {
        // Only game states 6 and 22 run entity logic.
        if (MainGameCanvas.gameState != 6 && MainGameCanvas.gameState != 22) return;
        // These player fields are per-frame outputs: they are cleared here and set again by
        // touchPlayer in the loop below. A standingOn of -1979 means nothing is underfoot, and a
        // contactState of 8 means no gate contact.
        this.touchedNpc = -1979;
        MainGameCanvas.level.player.standingOn = -1979;
        MainGameCanvas.level.player.pushX = 0;
        MainGameCanvas.level.player.pushY = 0;
        MainGameCanvas.level.player.attackCooldown = 0;
        MainGameCanvas.level.player.contactState = 8;

        // Walks high to low, matching spawn's order; the same i stays in use for the hit, touch
        // and behaviour steps.
        for (int i = MAX_ENTITIES-1; i >= 0; i--) {
            // Free slots are skipped.
            if (posX[i] == -1979) continue;

            // ── Attack-radius check: is the player hitting this entity? ──────
            if (active[i] && MainGameCanvas.level.player.hitting) {
                // A destroyed entity already has posX set to -1979, so the rest of its processing
                // is skipped.
                if (hitByPlayer(i, MainGameCanvas.level.player.pixelX,
                        MainGameCanvas.level.player.pixelY)) continue;
            }

            // Touch runs before the per-kind movement, so the snap below (rider check) sees
            // standingOn set earlier in this frame.
            char c = kind[i];

            // ── Platform collision / ride logic ──────────────────────────────
            if (active[i] || c == 'Ë')
                touchPlayer(i, MainGameCanvas.level.player.pixelX, MainGameCanvas.level.player.pixelY);

            // ── Per-kind per-tick movement and behaviour ──────────────────────
            if (isCrumblingType(c)) {
                // Once worn down to 0, health keeps falling by one per frame: 0 becomes -5 over
                // five frames, and the slot is freed on the sixth.
                if (health[i] <= 0) {
                    if (health[i] > -5) { health[i]--;  }
                    else                  { posX[i] = -1979; }
                }
            } else if (isPlatformType(c)) {
                // Platforms move only while switched on.
                if (switchedOn[i] != 0) {
                    int move = computeMove(i);

                    // States 0/1 move along x and states 2/3 along y.
                    if (state[i] == 0 || state[i] == 1) fixedX[i] += move;
                    else                                fixedY[i] += move;

                    posX[i] = fixedX[i] >> 4;
                    posY[i] = fixedY[i] >> 4;

                    // The timer runs from 10 down to -10 and then resets, and posY is replaced by
                    // originY + |timer/2|. A timer of -7 gives -3, so the platform sits 3 pixels
                    // below its origin, bobbing between 0 and 5.
                    if (c == '|') {
                        if (timer[i] > -10) timer[i]--;
                        else                timer[i] = 10;
                        posY[i] = originY[i] + Math.abs(timer[i] / 2);
                    }

                    // Keeps a rider on top after the move by snapping the player to 1 below posY
                    // in both pixel and fixed-point form.
                    if (MainGameCanvas.level.player.standingOn == i) {
                        MainGameCanvas.level.player.pixelY     = posY[i] + 1;
                        MainGameCanvas.level.player.posY = MainGameCanvas.level.player.pixelY << 4;
                        MainGameCanvas.level.player.updateCamera();
                    }
                }
            } else if (isFacingType(c)) {
                // State 0 when the player is left of the centre, 1 otherwise.
                if (MainGameCanvas.level.player.pixelX < posX[i] + halfWidth[i]) state[i] = 0; else state[i] = 1;
                if (timer[i] < cycleLength(c)) timer[i]++;
                else                          timer[i] = 0;
            } else if (isTurretType(c)) {
                if (switchedOn[i] != 0) {
                    // The timer counts down the reload; at 0 the turret fires and reloads with the
                    // delay held in state[i].
                    if (timer[i] > 0) {
                        timer[i]--;
                    } else {
                        timer[i] = state[i];
                        int shot = -1;
                        // Each turret kind uses its own muzzle offset and a different third
                        // argument; the left-side kinds subtract the projectile sprite's width.
                        if (kind[i] == '2')
                            shot = MainGameCanvas.level.projectiles.spawn(posX[i] + 5 - GameAssets.sprites[170].getWidth(), posY[i] + 18, 0, 1);
                        else if (kind[i] == '3')
                            shot = MainGameCanvas.level.projectiles.spawn(posX[i] + 9, posY[i] + 18, 1, 1);
                        else if (kind[i] == ']')
                            shot = MainGameCanvas.level.projectiles.spawn(posX[i] + 6, posY[i] + 9, 1, 1);
                        else if (kind[i] == '^')
                            shot = MainGameCanvas.level.projectiles.spawn(posX[i] - GameAssets.sprites[170].getWidth(), posY[i] + 9, 0, 1);
                        // The projectile table returns -1 when it has no room, and then the shot
                        // is dropped.
                        if (shot != -1) {
                            MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[170]);
                            MainGameCanvas.level.projectiles.damage[shot] = 3;
                        }
                    }
                }
            }

            // ── Particle emitter 'Ë', only while near the player ─────────────
            if (kind[i] == 'Ë'
                    && Math.abs(posX[i] - MainGameCanvas.level.player.pixelX) <= 240
                    && Math.abs(posY[i] - MainGameCanvas.level.player.pixelY) <= 320) {
                // Emits only within 240 pixels horizontally and 320 vertically of the player.
                MainGameCanvas.level.puffRowState[0] = 0;
                // Upward speed is -10 × (3 + r); only speeds faster than -30 get a signed sideways
                // acceleration.
                int vy = -(10 * (3 + App.randomBelow(4)));
                int px = posX[i] + App.randomSigned(5);
                // Adding 72 undoes initSprite's upward shift, so puffs start at the spawn height.
                int py = posY[i] + 72 + App.randomSigned(5);
                int ax = (vy < -30 ? App.randomSigned(2) : App.randomBelow(1));
                int ay = 1 + App.randomBelow(2);
                MainGameCanvas.level.spawnPuff(0, px, py, 0, vy, ax, ay);
                MainGameCanvas.level.updatePuffs();
            }

            // ── Timed mode cycle for switched-on special entities ────────────
            if (isTrapType(c) && switchedOn[i] != 0) {
                // With state 0, the mode stays fixed (2 when switchedOn is 1). Otherwise it cycles
                // 2, 1, 0 and back. Modes 2 and 1 each last 3 frames (timer 2, 1, 0), and mode 0
                // lasts state+1 frames; for example, state 5 gives 6 harmless frames.
                if (state[i] == 0) {
                    mode[i] = (byte)(switchedOn[i] == 1 ? 2 : 0);
                } else if (mode[i] == 2) {
                    if (timer[i] > 0) timer[i]--;
                    else { timer[i] = 2; mode[i] = 1; }
                } else if (mode[i] == 1) {
                    if (timer[i] > 0) timer[i]--;
                    else { timer[i] = state[i]; mode[i] = 0; }
                } else if (mode[i] == 0) {
                    if (timer[i] > 0) timer[i]--;
                    else { timer[i] = 2; mode[i] = 2; }
                }
            }
        }

        // Refill the player's exit countdown unless it dropped below zero
        if (MainGameCanvas.level.player.exitCountdown >= 0) MainGameCanvas.level.player.exitCountdown = 10;
    }

    // ── Player attack against slot i; returns true if the entity was destroyed ──
    final boolean hitByPlayer(int i, int playerX, int playerY) {
        boolean defeated = false;
        int dy;
        // Free, already broken or inactive slots can't be hit.
        if (posX[i] == -1979 || health[i] <= 0 || !active[i]) return false;
        // The strike point is 17 pixels ahead of the player in the facing direction (direction 0
        // gives -17) and is compared with the entity's centre. The tolerance is
        // (spriteWidth/3)<<1, so a 30-wide sprite gives 20. Vertically, the player's y must lie
        // from posY down to posY + height + collisionH.
        if (Math.abs(playerX + 17 * (MainGameCanvas.level.player.direction == 0 ? -1 : 1)
                - (posX[i] + width[i] / 2)) <= (MainGameCanvas.level.player.spriteWidth / 3 << 1)
                && (dy = playerY - posY[i]) >= 0 && dy <= height[i] + MainGameCanvas.level.player.collisionH) {
            char c = kind[i];
            if (isBreakableType(c)) {
                // One hit removes 50, so the default health of 30 breaks at once (30 becomes -20).
                health[i] -= 50;
                if (health[i] <= 0) {
                    MainGameCanvas.soundManager.playSoundAsync(3, 9, 2);
                    // A state of 0 drops pickup type 0; any other state n drops 140 + n - 1, so
                    // state 1 gives 140.
                    MainGameCanvas.level.pickups.add(posX[i] + width[i] / 2, posY[i] + height[i],
                            state[i] == 0 ? 0 : 140 + state[i] - 1);
                    Sprite debris = GameAssets.sprites[206];
                    // The debris sprite depends on the current asset group.
                    if (GameAssets.currentGroup == 3) debris = GameAssets.sprites[207];
                    else if (GameAssets.currentGroup == 5) debris = GameAssets.sprites[208];
                    MainGameCanvas.level.spawnBurst(posX[i], posY[i], 0xFFFFFF, 10, debris,false);
                    // Frees the slot; update's loop then skips the rest of this entity.
                    posX[i] = -1979;
                    defeated = true;
                }
            } else if (isSwitchType(c) && MainGameCanvas.level.player.animFrame == 3) {
                // Switches toggle only on the frame whose player animFrame is 3.
                switchedOn[i] = (byte)((switchedOn[i] == 0) ? 1 : 0);
                MainGameCanvas.soundManager.playSoundAsync(4, 10, 2);
                // Group 0 means unlinked. Otherwise, every other occupied slot with the same group
                // takes the new value, whatever its kind, and kind-specific messages are looked up
                // by string key.
                if (group[i] != 0) {
                    for (int j = MAX_ENTITIES-1; j >= 0; j--) {
                        if (j != i && posX[j] != -1979 && group[j] == group[i]) {
                            switchedOn[j] = switchedOn[i];
                            char linkedKind = kind[j];
                            if (isPlatformType(kind[j]))
                                MainGameCanvas.level.addMessage(switchedOn[j] == 1
                                        ? TextRenderer.getString("24") : TextRenderer.getString("25"), kind[j]);
                            if (isTurretType(kind[j]))
                                MainGameCanvas.level.addMessage(switchedOn[j] == 1
                                        ? TextRenderer.getString("28") : TextRenderer.getString("29"), kind[j]);
                            if (isGateType(linkedKind)) {
                                // Sets a 3-step gate timer; touchPlayer keeps treating the gate as
                                // closed while the timer is positive.
                                timer[j] = 3;
                                MainGameCanvas.level.addMessage(switchedOn[j] == 1
                                        ? TextRenderer.getString("30") : TextRenderer.getString("31"), kind[j]);
                            }
                            if (isTrapType(linkedKind)) {
                                // Puts traps straight into the harmful mode 1 when on, or the
                                // harmless mode 0 when off.
                                mode[j] = (byte)(switchedOn[j] == 1 ? 1 : 0);
                                MainGameCanvas.level.addMessage(switchedOn[j] == 1
                                        ? TextRenderer.getString("26") : TextRenderer.getString("27"), kind[j]);
                            }
                        }
                    }
                }
            }
        }
        return defeated;
    }

    // ── Player landing detection & platform ride for entity slot ───────────────
    final void touchPlayer(int i, int playerX, int playerY) {
        int dx, dy;
        // Overlap test: the horizontal distance between the player and the entity's centre must be
        // at most halfWidth + contactHalfWidth, and dy runs from the entity's top down to height +
        // collisionH.
        if ((active[i] || kind[i] == 'Ë')
                && Math.abs(dx = playerX - (posX[i] + halfWidth[i]))
                <= halfWidth[i] + MainGameCanvas.level.player.contactHalfWidth && (dy = playerY - posY[i]) >= 0 && dy <= height[i] + MainGameCanvas.level.player.collisionH) {
            char c = kind[i];
            if (c == 'Ë') {
                // Acts only while the player isn't rising. pushY is -((1 + r) << 2), so r=2 pushes
                // up by 12.
                if (MainGameCanvas.level.player.fallSpeed >= 0) {
                    MainGameCanvas.level.player.standingOn = i;
                    MainGameCanvas.level.player.pushY = -(1 + App.randomBelow(5) << 2);

                }
            } else if (c == 'Ì') {
                // The exit counts down only while the required items are held; update refills the
                // countdown to 10 at its end unless it is already below zero.
                if (Player2.checkRequiredItems()) MainGameCanvas.level.player.exitCountdown--;
            } else if (isCrumblingType(c)) {
                // Lands only when falling, with dropTimer expired and the player within the top
                // quarter of the box. Each such frame takes 2 health, so 30 health reaches 0 after
                // 15 frames and update's removal delay starts.
                if (MainGameCanvas.level.player.fallSpeed >= 0 && MainGameCanvas.level.player.dropTimer <= 0
                        && Math.abs(dy) < height[i] / 4 && MainGameCanvas.level.player.fallSpeed > 0) {
                    MainGameCanvas.level.player.standingOn = i;
                    if (dy < height[i] / 2 && health[i] > 0) health[i] -= 2;
                }
            } else if (isPlatformType(c)) {
                // Lands within the top third. The current movement step is handed to the player as
                // pushX or pushY so the rider travels with the platform, then the player is
                // snapped onto its top.
                if (MainGameCanvas.level.player.fallSpeed >= 0 && MainGameCanvas.level.player.dropTimer <= 0
                        && Math.abs(dy) < height[i] / 3 && MainGameCanvas.level.player.fallSpeed > 0) {
                    MainGameCanvas.level.player.standingOn = i;
                    if (switchedOn[i] == 1) {
                        int move = computeMove(i);
                        if (state[i] == 0 || state[i] == 1) MainGameCanvas.level.player.pushX = move;
                        else MainGameCanvas.level.player.pushY = move;
                    }
                    MainGameCanvas.level.player.pixelY     = posY[i] + 1;
                    MainGameCanvas.level.player.posY = MainGameCanvas.level.player.pixelY << 4;
                    MainGameCanvas.level.player.updateCamera();
                }
            } else if (isTrapType(c)) {
                // Kind '_' hurts anywhere in the box; other traps hurt only when the player's top,
                // pixelY - collisionH, is at or above posY.
                if ((kind[i] == '_' || MainGameCanvas.level.player.pixelY - MainGameCanvas.level.player.collisionH <= posY[i])
                        && mode[i] != 0) {
                    MainGameCanvas.level.player.hit(1);
                }
            } else if (c == '³') {
                // update resets touchedNpc to -1979 each frame, so it names only a slot touched
                // this frame.
                touchedNpc = i;
            } else if (isGateType(c)) {
                // The gate blocks while it is off or during its timer after a toggle.
                if (switchedOn[i] == 0 || timer[i] > 0) {
                    boolean blocking = true;
                    // state[i] is a 1-based index into player.keys; holding that key opens the
                    // gate and lets the player through this frame.
                    if (state[i] != 0 && switchedOn[i] == 0
                            && MainGameCanvas.level.player.keys[state[i] - 1] == 1) {
                        switchedOn[i] = 1;
                        timer[i] = 3;
                        blocking = false;
                    }
                    if (blocking) {
                        // dx is nudged off 0 so the side is always decided: a player to the left
                        // gives contactState 1, to the right 0.
                        if (dx == 0)
                            if (playerX < posX[i]) --dx; else ++dx;
                        if (dx < 0) MainGameCanvas.level.player.contactState = 1;
                        if (dx > 0) MainGameCanvas.level.player.contactState = 0;
                    }
                }
            }
        }
    }

}
