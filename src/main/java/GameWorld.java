/*
 * Holds one level's world state: the tile map and collision grid read from a level resource, plus
 * fixed-size pools for score popups, spiral flyers, particles, grid puffs, map nodes and sliding
 * messages. Each pool claims the highest free slot on add and frees slots as their timers run out,
 * so a full pool quietly drops new entries. Per-frame update and draw methods advance these pools,
 * reaching the live level through MainGameCanvas.level for the camera, HUD offset and player.
 * loadLevel must run before any collision query, and releaseResources drops the level's objects
 * once play ends.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

final class GameWorld {

	// In the pooled arrays below, -1979 marks a free slot.
	int[] popupX = new int[5];
	int[] popupY = new int[5];
	int[] popupValue = new int[5];
	int[] popupTimer = new int[5];
	boolean[] popupFixed = new boolean[5];
	int[] particleX = new int[100];
	private int[] particleY = new int[100];
	private int[] particleVx = new int[100];
	private int[] particleVy = new int[100];
	private int[] particleAx = new int[100];
	private int[] particleAy = new int[100];
	private int[] particleColor = new int[100];
	private int[] particleSize = new int[100];
	int[] particleLife = new int[100];
	Sprite[] particleSprite = new Sprite[100];
	int[] particleFrame = new int[100];
	private boolean[] particleFollowsCamera = new boolean[100];
	private int[] flyerStartX = new int[10];
	private int[] flyerStartY = new int[10];
	private int[] flyerAngle = new int[10];
	int[] flyerProgress = new int[10];
	private int[] flyerStep = new int[10];
	int[] flyerDistance = new int[10];
	private int[] flyerKind = new int[10];
	private int[] flyerArg = new int[10];
	private int[] sparkColors = { 0xffe9c9, 0xfdc483, 0xf06f07 };
	int[] puffRowState = new int[10];
	int[][] puffX = new int[10][20];
	int[][] puffY = new int[10][20];
	int[][] puffVx = new int[10][20];
	int[][] puffVy = new int[10][20];
	int[][] puffAx = new int[10][20];
	int[][] puffAy = new int[10][20];
	int[][] puffAge = new int[10][20];
	/**
	 * Map nodes are indexed by the id stored in the level file, not in load order; enemies and
	 * platforms take their targets from these coordinates.
	 */
	int[] nodeX = new int[50];
	int[] nodeY = new int[50];
	int[] nodeType = new int[50];
	int[] nodeAnim = new int[50];
	int[] msgState = new int[3];
	int[] msgStep = new int[3];
	private long[] msgTimer = new long[3];
	int[] msgY = new int[3];
	int[] msgWidth = new int[3];
	private int[] msgKey = new int[3];
	String[] msgText = new String[3];
	/**
	 * Values rise past 100 to 112, dip to 95 and settle at 100, giving the slide an overshoot;
	 * msgStep indexes it from 0 to 9.
	 */
	final int[] slideCurve = { 0, 5, 12, 25, 45, 83, 112, 95, 105, 100 };
	
	private int collisionCols;
	private int collisionRows;
	private byte[][] collisionMap = null;
	static LayerManager layerManager;
	private static TiledLayer mapLayer;
	private static TiledLayer overlayLayer;
	int levelNumber;
	private int mapTileCols;
	private int mapTileRows;
	int mapPixelWidth;
	int mapPixelHeight;
	int backgroundColor;
	boolean hudDirty;
	int camX;
	int camTargetX;
	int camY;
	int camLagY;
	int hudOffset = 0;
	int resultsTimer;
	boolean endingActive = false;
	int endingTime = 0;

	Player2 player = new Player2();
	Enemies enemies;
	EntityTable entities;
	EffectPool pickups;
	Sprites projectiles = new Sprites();

	final void addPopup(int x, int y, int value) {
		int slot;
		for (slot = popupX.length - 1; slot >= 0; slot--) {
			if (popupX[slot] == -1979) {
				popupX[slot] = x;
				popupY[slot] = y;
				popupValue[slot] = value;
				// A new popup lasts 10 ticks; if all five slots are busy the popup is dropped.
				popupTimer[slot] = 10;
				popupFixed[slot] = false;
				return;
			}
		}
	}

	/**
	 * Only the distance between start and target is kept; the direction comes from the rotating
	 * angle in drawFlyers, so the flyer spirals outward from its start point. Returns the slot, or
	 * -1 when all ten are busy.
	 */
	final int addFlyer(int kind, int arg, int startX, int startY,
			int targetX, int targetY) {
		int slot;
		int dx;
		int dy;
		for (slot = flyerProgress.length - 1; slot >= 0; slot--) {
			if (flyerProgress[slot] == -1) {
				dx = startX - targetX;
				dy = startY - targetY;
				flyerKind[slot] = kind;
				flyerArg[slot] = arg;
				flyerStartX[slot] = startX;
				flyerStartY[slot] = startY;
				flyerDistance[slot] = App.sqrt((dx * dx) + (dy * dy));
				// The step is sized so that about 22 frames cover the distance: a distance of 110
				// gives a step of 5. Distances under 22 give 0, which is raised to 1 so progress
				// still advances.
				flyerStep[slot] = flyerDistance[slot] / 22;
				if (flyerStep[slot] < 1) {
					flyerStep[slot] = 1;
				}
				flyerAngle[slot] = 0;
				flyerProgress[slot] = 0;
				return slot;
			}
		}
		return -1;
	}

	final void updateFlyer(int i) {
		if (flyerProgress[i] < flyerDistance[i]) {
			flyerProgress[i] += flyerStep[i];
		} else {
			if (flyerKind[i] == 0) {
				MainGameCanvas.level.player.keys[flyerArg[i]] = 1;
				MainGameCanvas.level.hudDirty = true;
			}
			if (flyerKind[i] == 2) {
				MainGameCanvas.level.player.lives += flyerArg[i];
				MainGameCanvas.level.hudDirty = true;
			}
			if (flyerKind[i] == 1) {
				MainGameCanvas.level.player.addScore(flyerArg[i]);
			}
			flyerProgress[i] = -1;
		}
	}

	final void drawFlyers(Graphics graphics) {
		int i, x, y;
		for (i = flyerProgress.length - 1; i >= 0; i--) {
			if (flyerProgress[i] != -1) {
				// Kind 3 turns back slowly by one unit per frame, while other kinds sweep 10 units
				// per frame for a tighter spiral.
				if (flyerKind[i] == 3) {
					flyerAngle[i]--;
				} else {
					flyerAngle[i] += 10;
				}
				// The shift by 8 treats the sin and cos results as scaled by 256, so the radius
				// equals flyerProgress in pixels.
				x = flyerStartX[i]
						+ ((App.cos(flyerAngle[i]) * flyerProgress[i]) >> 8);
				y = flyerStartY[i]
						+ ((App.sin(flyerAngle[i]) * flyerProgress[i]) >> 8);
				// Each frame leaves 12 sparkle particles at the flyer's position; followsCamera is
				// true because flyer coordinates are already screen coordinates.
				spawnBurst(x, y, 0xf3e35d, 12, GameAssets.sprites[205], true);
				if (flyerKind[i] == 3) {
					graphics.drawImage(GameAssets.images[flyerArg[i]], x, y, Graphics.HCENTER | Graphics.TOP);
				}
				// Progress advances after drawing, so the frame in which the flyer arrives is
				// still drawn.
				updateFlyer(i);
			}
		}
	}

	final int addParticle(int x, int y, int vx, int vy, int ax, int ay,
			int size, int color, boolean followsCamera) {
		int slot;
		for (slot = particleX.length - 1; slot >= 0; slot--) {
			if (particleX[slot] == -1979) {
				particleSprite[slot] = null;
				particleFrame[slot] = 0;
				particleX[slot] = x;
				particleY[slot] = y;
				particleVx[slot] = vx;
				particleVy[slot] = vy;
				particleAx[slot] = ax;
				particleAy[slot] = ay;
				particleSize[slot] = size;
				particleColor[slot] = color;
				particleFollowsCamera[slot] = followsCamera;
				// Lifetime is 5 frames plus a random extra, so particles last only a few frames.
				particleLife[slot] = 5 + App.randomBelow(5);
				return slot;
			}
		}
		return -1;
	}

	/**
	 * skipCamera forces every particle to be drawn unshifted; without it, only particles added
	 * with followsCamera false are moved by the camera.
	 */
	final void drawParticles(Graphics graphics, boolean skipCamera) {
		int i, center, x, y, drawY;
		for (i = particleX.length - 1; i >= 0; i--) {
			if (particleX[i] != -1979) {
				if (particleLife[i] <= 0) {
					// A spent particle is freed here but not drawn on this pass.
					particleX[i] = -1979;
				} else {
					particleLife[i]--;
					// Velocity is in tenths of a pixel: vx 32 moves 3 pixels this frame, and then
					// acceleration is added for the next frame.
					particleX[i] += particleVx[i] / 10;
					particleY[i] += particleVy[i] / 10;
					particleVx[i] += particleAx[i];
					particleVy[i] += particleAy[i];
					center = particleSize[i] / 2;
					x = particleX[i];
					y = particleY[i];
					if (!particleFollowsCamera[i] && !skipCamera) {
						x -= MainGameCanvas.level.camX;
						y -= MainGameCanvas.level.camY;
					}
					if (particleSprite[i] != null) {
						// Sprite particles are offset by plus half their size, while rectangles
						// are drawn from minus half their size.
						particleSprite[i]
								.setPosition(x + center, y + center
										+ MainGameCanvas.level.hudOffset);
						particleSprite[i].setFrame(particleFrame[i]);
						particleSprite[i].paint(graphics);
					} else {
						drawY = y + MainGameCanvas.level.hudOffset;
						graphics.setColor(particleColor[i]);
						graphics.fillRect(x - center, drawY - center,
								particleSize[i], particleSize[i]);
					}
				}
			}
		}
	}

	final void spawnBurst(int x, int y, int color, int count, Sprite sprite,
			boolean followsCamera) {
		int i, vx, vy, slot;
		for (i = count - 1; i >= 0; i--) {
			// Velocities are multiples of 8, and each acceleration has the same sign as its
			// velocity, so particles speed up outward. A zero velocity receives an acceleration of
			// -1.
			vx = App.randomSigned(4) << 3;
			vy = App.randomSigned(4) << 3;
			if ((slot = addParticle(x, y, vx, vy, vx <= 0 ? -1 : 1,
					vy <= 0 ? -1 : 1, 2 + App.randomBelow(3), color, followsCamera)) == -1) {
				// A full pool stops the burst early, so later particles are not attempted.
				return;
			}
			// With a sprite, each particle starts on a random frame of that sprite instead of
			// drawing a colored rectangle.
			if (sprite != null) {
				particleSprite[slot] = sprite;
				particleFrame[slot] = App
						.randomBelow(particleSprite[slot].getRawFrameCount());
			}
		}
	}

	final void spawnSparks(int x, int y, int angle, boolean baseline) {
		int i, vx, vy;
		for (i = 4; i >= 0; i--) {
			vx = App.randomSigned(4) * 5;
			// A zero horizontal speed is replaced with 1 or -1 so every spark drifts sideways.
			if (vx == 0) {
				vx = App.randomBelow(10) > 5 ? 1 : -1;
			}
			// Addition binds tighter than shift, so this is -((r + 2) << 3); if r runs from 0 to 2
			// the upward speed is 16 to 32, and the acceleration of 3 pulls it back down.
			vy = -(App.randomBelow(3) + 2 << 3);
			addParticle(x + App.randomSigned(3), y + App.randomSigned(3), vx, vy, vx <= 0 ? -1 : 1,
					3, App.randomBelow(2) + 1, sparkColors[App.randomBelow(3)], false);
		}
	}

	// Grid particles: row = emitter, planes A..G = x, y, vx, vy, ax, ay, age
	final int spawnPuff(int row, int x, int y, int vx, int vy, int ax, int ay) {
		int col;
		for (col = puffX[row].length - 1; col >= 0; col--) {
			if (puffX[row][col] == -1979) {
				puffX[row][col] = x;
				puffY[row][col] = y;
				puffVx[row][col] = vx;
				puffVy[row][col] = vy;
				puffAx[row][col] = ax;
				puffAy[row][col] = ay;
				puffAge[row][col] = 0;
				return col;
			}
		}
		return -1;
	}

	final void updatePuffs() {
		int row, col;
		for (row = puffX.length - 1; row >= 0; row--) {
			// A row marked free in puffRowState is skipped whole, so its puffs neither age nor
			// move.
			if (puffRowState[row] != -1979) {
				for (col = puffX[row].length - 1; col >= 0; col--) {
					if (puffX[row][col] != -1979) {
						// Puffs age first and are freed on reaching 16, so a puff moves for 15
						// updates.
						if (++puffAge[row][col] >= 16) {
							puffX[row][col] = -1979;
						} else {
							puffX[row][col] += puffVx[row][col] / 10;
							puffY[row][col] += puffVy[row][col] / 10;
							puffVx[row][col] += puffAx[row][col];
							puffVy[row][col] += puffAy[row][col];
						}
					}
				}
			}
		}
	}

	/**
	 * Considers only nodes of type 666 and returns the index of the closest one, or -1 if there is
	 * none.
	 */
	final int findNearestRespawn(int x, int y) {
		int nearest = -1;
		// Starting at the map width means a node farther away than that is never chosen.
		int bestDist = MainGameCanvas.level.mapPixelWidth;
		int i, dx, dy, dist;
		for (i = nodeX.length - 1; i >= 0; i--) {
			if (nodeX[i] != -1979) {
				if (nodeType[i] == 666) {
					dx = Math.abs(x - nodeX[i]);
					dy = Math.abs(y - nodeY[i]);
					dist = App.sqrt((dx * dx) + (dy * dy));
					if (dist < bestDist) {
						bestDist = dist;
						nearest = i;
					}
				}
			}
		}
		return nearest;
	}

	final void addMessage(String text, int key) {
		// While a message with the same key is still showing, a repeat is ignored.
		if (MainGameCanvas.containsValue(msgKey, key)) {
			return;
		}
		int i;
		for (i = msgState.length - 1; i >= 0; i--) {
			if (msgState[i] == -1979) {
				// Slots fill from index 2 downward, so slot 2 sits at y 25, slot 1 one message
				// height lower, and slot 0 two heights lower.
				msgY[i] = 25 + ((2 - i) * GameAssets.messageHeight);
				msgKey[i] = key;
				msgText[i] = text;
				msgWidth[i] = -1;
				msgState[i] = 0;
				msgTimer[i] = 800;
				msgStep[i] = 0;
				return;
			}
		}
	}

	final void updateMessages() {
		int i;
		for (i = msgState.length - 1; i >= 0; i--) {
			if (msgState[i] != -1979) {
				// State 0 slides in over nine steps. State 1 holds while the timer counts down by
				// 35 per update, so about 23 updates from 800. State 2 slides back out and then
				// frees the slot and its key.
				if (msgState[i] == 0) {
					if (msgStep[i] < slideCurve.length - 1) {
						msgStep[i]++;
					} else {
						msgState[i] = 1;
					}
				} else if (msgState[i] == 1) {
					if (msgTimer[i] > 0) {
						msgTimer[i] -= 35;
					} else {
						msgState[i] = 2;
					}
				} else if (msgState[i] == 2) {
					if (msgStep[i] > 0) {
						msgStep[i]--;
					} else {
						msgState[i] = -1979;
						msgKey[i] = -1979;
					}
				}
			}
		}
	}

	/**
	 * Left, top and right of the map count as solid (1), while anything below the last row reads
	 * as empty (0).
	 */
	final byte collisionAtTile(int tileX, int tileY) {
		if (tileX < 0) {
			return 1;
		}
		if (tileY < 0) {
			return 1;
		}
		if (tileX >= collisionCols) {
			return 1;
		}
		if (tileY >= collisionRows) {
			return 0;
		}
		return collisionMap[tileX][tileY];
	}

	final byte collisionAtPixel(int pixelX, int pixelY) {
		// Tiles are 24 pixels, so pixel 50 is tile 2; division truncates toward zero, so pixels
		// from -23 to -1 land in tile 0.
		int tileX = pixelX / 24;
		int tileY = pixelY / 24;
		if (tileX < 0) {
			return 1;
		}
		if (tileY < 0) {
			return 1;
		}
		if (tileX >= collisionCols) {
			return 1;
		}
		if (tileY >= collisionRows) {
			return 0;
		}
		return collisionMap[tileX][tileY];
	}

	final void loadLevel(int levelId) {
		InputStream resourceAsStream = null;
		DataInputStream stream;
		try {
			layerManager = new LayerManager();
			// The resource name is the level id followed by .b, so level 3 loads /3.b.
			resourceAsStream = App.resourceClass.getResourceAsStream(new StringBuffer()
					.append("/").append(levelId).append(".b").toString());
			stream = new DataInputStream(resourceAsStream);
			// The header is three chars: section count, then map width and height in tiles.
			char layerCount = stream.readChar();
			mapTileCols = stream.readChar();
			mapTileRows = stream.readChar();
			mapPixelWidth = mapTileCols * 24;
			mapPixelHeight = mapTileRows * 24;
			// Adding 12 before dividing by a whole multiple of 24 gives back the tile count: 40
			// columns is 972 / 24 = 40.
			collisionCols = (mapPixelWidth + 12) / 24;
			collisionRows = (mapPixelHeight + 12) / 24;
			collisionMap = new byte[collisionCols][collisionRows];
			// Sections must appear in file order 0 to 3, and every section starts with a header
			// char that is skipped.
			for (int layer = 0; layer < layerCount; layer++) {
				// per-section header
				stream.readChar();
				switch (layer) {
				case 0:
					stream.readChar();
					mapLayer = new TiledLayer(mapTileCols, mapTileRows,
							GameAssets.groupSheet, GameAssets.altTileWidth,
							GameAssets.altTileHeight);
					// Tile data is stored column by column; zero cells are left unset.
					for (int col = 0; col < mapTileCols; col++) {
						for (int row = 0; row < mapTileRows; row++) {
							char tile;
							if ((tile = stream.readChar()) != 0) {
								mapLayer.setCell(col, row, tile);
							}
						}
					}
					break;
				case 1:
					stream.readChar();
					overlayLayer = new TiledLayer(mapTileCols, mapTileRows,
							GameAssets.altSheet, GameAssets.groupTileWidth,
							GameAssets.groupTileHeight);
					for (int col = 0; col < mapTileCols; col++) {
						for (int row = 0; row < mapTileRows; row++) {
							char tile = stream.readChar();
							overlayLayer.setCell(col, row, tile);
						}
					}
					break;
				case 2:
					// Collision bytes are stored row by row, unlike the tile layers, so the loop
					// order differs.
					for (int row = 0; row < mapTileRows; row++) {
						for (int col = 0; col < mapTileCols; col++) {
							byte collision = stream.readByte();
							if (col >= 0 && row >= 0 && col < collisionCols
									&& row < collisionRows) {
								collisionMap[col][row] = collision;
							}
						}
					}
					break;
				case 3:
					// Nodes must load before enemies and entities, because both look up node
					// coordinates by index.
					short nodeCount = stream.readShort();
					MainGameCanvas.clear(nodeX);
					MainGameCanvas.clear(nodeType);
					MainGameCanvas.clear(nodeAnim);
					this.player.targetTotal = 0;
					this.player.targetsCleared = 0;
					this.player.itemTotal = 0;
					this.player.itemsFound = 0;
					for (int k = 0; k < nodeCount; k++) {
						char id = stream.readChar();
						nodeType[id] = stream.readChar();
						// Every node with a positive type other than 666 counts toward
						// targetTotal.
						if (nodeType[id] > 0 && nodeType[id] != 666) {
							this.player.targetTotal++;
						}
						nodeX[id] = stream.readInt();
						nodeY[id] = stream.readInt();
					}
					short enemyCount = stream.readShort();
					for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
						char kind = stream.readChar();
						int x = stream.readInt();
						int y = stream.readInt();
						char index = stream.readChar();
						// fixedX holds x with 4 fractional bits, so 16 units make one pixel.
						this.enemies.fixedX[index] = x << 4;
						this.enemies.x[index] = x;
						this.enemies.leftLimit[index] = this.enemies.x[index];
						this.enemies.y[index] = y;
						this.enemies.homeY[index] = y;
						this.enemies.speed[index] = 20;
						this.enemies.velocityY[index] = 0;
						this.enemies.kind[index] = kind;
						this.enemies.timer[index] = 0;
						this.enemies.facing[index] = 0;
						this.enemies.lootLeft[index] = (byte) (App.randomUnsigned(4) + 1);
						this.enemies.stunCounter[index] = 3;
						this.enemies.animPhase[index] = 0;
						this.enemies.extraA[index] = 0;
						this.enemies.timer[index] = 10;
						this.enemies.updateSprite(index);
						this.enemies.hitPoints[index] = Enemies
								.maxHitPoints(kind);
						this.enemies.frame[index] = 0;
						this.enemies.state[index] = 2;
						char nodeIndex = stream.readChar();
						// A patrol runs from the spawn x to the x of the linked node.
						this.enemies.rightLimit[index] = nodeX[nodeIndex];
						if (this.enemies.kind[index] == 20) {
							this.enemies.state[index] = 5;
							this.enemies.facing[index] = (byte) (App
									.randomBelow(4) + 4);
						}
						// Kind 21 patrols vertically instead: its limits become the spawn y and
						// the node's y.
						if (this.enemies.kind[index] == 21) {
							this.enemies.rightLimit[index] = nodeY[nodeIndex];
							this.enemies.leftLimit[index] = y;
							this.enemies.facing[index] = 3;
						}
					}
					this.enemies.setStartPositions();
					short pickupCount = stream.readShort();
					for (int pickupIndex = 0; pickupIndex < pickupCount; pickupIndex++) {
						char pickupKind = stream.readChar();
						int pickupX = stream.readInt();
						int pickupY = stream.readInt();
						this.pickups.add(pickupX, pickupY, pickupKind);
						// Pickups of kind 144 and above count toward itemTotal.
						if (pickupKind >= 144) {
							this.player.itemTotal++;
						}
					}
					short entityCount = stream.readShort();
					for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
						char type = stream.readChar();
						int entityX = stream.readInt();
						int entityY = stream.readInt();
						int slot = this.entities.spawn(entityX, entityY, type, 30);
						// mode -1 is the default; the branches below read extra chars whose count
						// depends on the type, so the reads must match the file layout exactly.
						this.entities.mode[slot] = -1;
						if (type == 179) {
							this.entities.mode[slot] = (byte) stream.readChar();
						} else if (EntityTable.isPlatformType(type)) {
							this.entities.group[slot] = (byte) stream.readChar();
							this.entities.switchedOn[slot] = (byte) stream.readChar();
							char targetNode = stream.readChar();
							this.entities.targetX[slot] = nodeX[targetNode];
							this.entities.targetY[slot] = nodeY[targetNode];
							// A platform whose target lies more than one 24-pixel tile away
							// vertically starts in state 2.
							if (Math
									.abs(this.entities.originY[slot]
											- this.entities.targetY[slot]) > 24) {
								this.entities.state[slot] = 2;
							}
						} else if (EntityTable.isSwitchType(type)) {
							this.entities.group[slot] = (byte) stream.readChar();
							this.entities.switchedOn[slot] = (byte) stream.readChar();
						} else if (EntityTable.isTrapType(type)) {
							this.entities.group[slot] = (byte) stream.readChar();
							this.entities.switchedOn[slot] = (byte) stream.readChar();
							this.entities.timer[slot] = (byte) stream.readChar();
							this.entities.state[slot] = (byte) stream.readChar();
							this.entities.mode[slot] = 0;
						} else if (EntityTable.isGateType(type)) {
							this.entities.group[slot] = (byte) stream.readChar();
							this.entities.switchedOn[slot] = (byte) stream.readChar();
							this.entities.state[slot] = (byte) stream.readChar();
						} else if (EntityTable.isDoorType(type)) {
							this.entities.group[slot] = (byte) stream.readChar();
							this.entities.state[slot] = (byte) stream.readChar();
							this.entities.timer[slot] = (byte) stream.readChar();
							this.entities.targetGroup[slot] = (byte) stream.readChar();
						} else if (EntityTable.isTurretType(type)) {
							this.entities.group[slot] = (byte) stream.readChar();
							this.entities.switchedOn[slot] = (byte) stream.readChar();
							this.entities.timer[slot] = (byte) stream.readChar();
							this.entities.state[slot] = (byte) stream.readChar();
						} else if (EntityTable.isBreakableType(type)) {
							this.entities.state[slot] = (byte) stream.readChar();
						} else {
							if (type == 203) {
								this.entities.group[slot] = (byte) stream.readChar();
								this.entities.switchedOn[slot] = (byte) stream.readChar();
							}
							if (type == 213 || type == 204) {
								this.entities.timer[slot] = (byte) stream.readChar();
							}
						}
					}
					break;
				default:
					break;
				}
			}
			int spawnX = stream.readInt();
			int spawnY = stream.readInt();
			// The spawn point is stored in pixels and shifted into the player's 16-per-pixel
			// fixed-point form.
			this.player.move(spawnX << 4, spawnY << 4, false);
			// LayerManager draws the first appended layer on top, so the overlay covers the map.
			layerManager.append(overlayLayer);
			layerManager.append(mapLayer);
		} catch (Exception ignored) {
			return;
		} finally {
			if (resourceAsStream != null) {
				try {
					resourceAsStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	GameWorld() {
		enemies = new Enemies();
		pickups = new EffectPool();
		entities = new EntityTable();
	}

	final void releaseResources() {
		mapLayer = null;
		overlayLayer = null;
		layerManager = null;
		player = null;
		projectiles = null;
		// These are sprite slots 20 through 46 in an interleaved order.
		int[] ids = new int[] { 20, 21, 22, 23, 24, 32, 25, 33, 40, 26, 34,
				41, 27, 35, 42, 28, 36, 43, 29, 37, 44, 30, 38, 45, 31,
				39, 46 };
		for (int i = ids.length - 1; i >= 0; i--) {
			GameAssets.sprites[ids[i]] = null;
		}
		System.gc();
		enemies = null;
		pickups = null;
		entities = null;
		System.gc();
	}

	/**
	 * The flyer spirals out from the player's screen position toward a point 72 pixels right and
	 * 40 pixels up, starting at angle 30.
	 */
	final void addEndingFlyer(int imageIndex) {
		int targetX = player.pixelX + 72;
		int targetY = player.pixelY - 40;
		int slot = addFlyer(3, imageIndex, player.pixelX - camX,
				player.pixelY - camY, targetX - camX, targetY - camY);
		if (slot != -1) {
			flyerAngle[slot] = 30;
		}
	}
}
