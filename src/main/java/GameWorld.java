import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

final class GameWorld {

	// In the pooled arrays below, -1979 marks a free slot.
	int[] popupKind = new int[5];
	int[] popupX = new int[5];
	int[] popupY = new int[5];
	int[] popupTimer = new int[5];
	boolean[] popupActive = new boolean[5];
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
	private int[] projStartX = new int[10];
	private int[] projStartY = new int[10];
	private int[] projFrame = new int[10];
	int[] projProgress = new int[10];
	private int[] projStep = new int[10];
	int[] projDistance = new int[10];
	private int[] projKind = new int[10];
	private int[] projArg = new int[10];
	private int[] sparkColors = { 0xffe9c9, 0xfdc483, 0xf06f07 };
	int[] slotFlags = new int[10];
	int[][] gridPlaneA = new int[10][20];
	int[][] gridPlaneB = new int[10][20];
	int[][] gridPlaneC = new int[10][20];
	int[][] gridPlaneD = new int[10][20];
	int[][] gridPlaneE = new int[10][20];
	int[][] gridPlaneF = new int[10][20];
	int[][] gridPlaneG = new int[10][20];
	int[] nodeX = new int[50];
	int[] nodeY = new int[50];
	int[] nodeType = new int[50];
	int[] nodeFlag = new int[50];
	int[] msgState = new int[3];
	int[] msgStep = new int[3];
	private long[] msgTimer = new long[3];
	int[] msgY = new int[3];
	int[] msgSlot = new int[3];
	private int[] msgKey = new int[3];
	String[] msgText = new String[3];
	final int[] popupCurve = { 0, 5, 12, 25, 45, 83, 112, 95, 105, 100 };
	
	private int mapCols;
	private int mapRows;
	private byte[][] mapData = null;
	static LayerManager layerManager;
	private static TiledLayer mapLayer;
	private static TiledLayer overlayLayer;
	int spawnTick;
	private int mapTileCols;
	private int mapTileRows;
	int mapPixelWidth;
	int mapPixelHeight;
	int cameraLimit;
	boolean dirty;
	int camX;
	int shakeX;
	int camY;
	int shakeY;
	int hudOffset = 0;
	int pauseTicks;
	boolean isLoaded = false;
	int tickCounter = 0;

	Player2 player = new Player2();
	Enemies itemManager;
	EntityTable npcManager;
	EffectPool triggerManager;
	Sprites hud = new Sprites();

	final void addPopup(int x, int y, int value) {
		int slot;
		for (slot = popupKind.length - 1; slot >= 0; slot--) {
			if (popupKind[slot] == -1979) {
				popupKind[slot] = x;
				popupX[slot] = y;
				popupY[slot] = value;
				popupTimer[slot] = 10;
				popupActive[slot] = false;
				return;
			}
		}
	}

	final int addProjectile(int kind, int arg, int startX, int startY,
			int targetX, int targetY) {
		int slot;
		int dx;
		int dy;
		for (slot = projProgress.length - 1; slot >= 0; slot--) {
			if (projProgress[slot] == -1) {
				dx = startX - targetX;
				dy = startY - targetY;
				projKind[slot] = kind;
				projArg[slot] = arg;
				projStartX[slot] = startX;
				projStartY[slot] = startY;
				projDistance[slot] = App.sqrt((dx * dx) + (dy * dy));
				projStep[slot] = projDistance[slot] / 22;
				if (projStep[slot] < 1) {
					projStep[slot] = 1;
				}
				projFrame[slot] = 0;
				projProgress[slot] = 0;
				return slot;
			}
		}
		return -1;
	}

	final void updateProjectile(int i) {
		if (projProgress[i] < projDistance[i]) {
			projProgress[i] += projStep[i];
		} else {
			if (projKind[i] == 0) {
				MainGameCanvas.level.player.keys[projArg[i]] = 1;
				MainGameCanvas.level.dirty = true;
			}
			if (projKind[i] == 2) {
				MainGameCanvas.level.player.lives += projArg[i];
				MainGameCanvas.level.dirty = true;
			}
			if (projKind[i] == 1) {
				MainGameCanvas.level.player.addScore(projArg[i]);
			}
			projProgress[i] = -1;
		}
	}

	final void drawProjectiles(Graphics graphics) {
		int i, x, y;
		for (i = projProgress.length - 1; i >= 0; i--) {
			if (projProgress[i] != -1) {
				if (projKind[i] == 3) {
					projFrame[i]--;
				} else {
					projFrame[i] += 10;
				}
				x = projStartX[i]
						+ ((App.cos(projFrame[i]) * projProgress[i]) >> 8);
				y = projStartY[i]
						+ ((App.sin(projFrame[i]) * projProgress[i]) >> 8);
				spawnBurst(x, y, 0xf3e35d, 12, GameAssets.sprites[205], true);
				if (projKind[i] == 3) {
					graphics.drawImage(GameAssets.images[projArg[i]], x, y, Graphics.HCENTER | Graphics.TOP);
				}
				updateProjectile(i);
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
				particleLife[slot] = 5 + App.randomBelow(5);
				return slot;
			}
		}
		return -1;
	}

	final void drawParticles(Graphics graphics, boolean skipCamera) {
		int i, center, x, y, drawY;
		for (i = particleX.length - 1; i >= 0; i--) {
			if (particleX[i] != -1979) {
				if (particleLife[i] <= 0) {
					particleX[i] = -1979;
				} else {
					particleLife[i]--;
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
			vx = App.randomSigned(4) << 3;
			vy = App.randomSigned(4) << 3;
			if ((slot = addParticle(x, y, vx, vy, vx <= 0 ? -1 : 1,
					vy <= 0 ? -1 : 1, 2 + App.randomBelow(3), color, followsCamera)) == -1) {
				return;
			}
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
			if (vx == 0) {
				vx = App.randomBelow(10) > 5 ? 1 : -1;
			}
			vy = -(App.randomBelow(3) + 2 << 3);
			addParticle(x + App.randomSigned(3), y + App.randomSigned(3), vx, vy, vx <= 0 ? -1 : 1,
					3, App.randomBelow(2) + 1, sparkColors[App.randomBelow(3)], false);
		}
	}

	// Grid particles: row = emitter, planes A..G = x, y, vx, vy, ax, ay, age
	final int spawnParticle3d(int row, int x, int y, int vx, int vy, int ax, int ay) {
		int col;
		for (col = gridPlaneA[row].length - 1; col >= 0; col--) {
			if (gridPlaneA[row][col] == -1979) {
				gridPlaneA[row][col] = x;
				gridPlaneB[row][col] = y;
				gridPlaneC[row][col] = vx;
				gridPlaneD[row][col] = vy;
				gridPlaneE[row][col] = ax;
				gridPlaneF[row][col] = ay;
				gridPlaneG[row][col] = 0;
				return col;
			}
		}
		return -1;
	}

	final void updateParticles2d() {
		int row, col;
		for (row = gridPlaneA.length - 1; row >= 0; row--) {
			if (slotFlags[row] != -1979) {
				for (col = gridPlaneA[row].length - 1; col >= 0; col--) {
					if (gridPlaneA[row][col] != -1979) {
						if (++gridPlaneG[row][col] >= 16) {
							gridPlaneA[row][col] = -1979;
						} else {
							gridPlaneA[row][col] += gridPlaneC[row][col] / 10;
							gridPlaneB[row][col] += gridPlaneD[row][col] / 10;
							gridPlaneC[row][col] += gridPlaneE[row][col];
							gridPlaneD[row][col] += gridPlaneF[row][col];
						}
					}
				}
			}
		}
	}

	final int findNearestTarget(int x, int y) {
		int nearest = -1;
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
		if (MainGameCanvas.containsValue(msgKey, key)) {
			return;
		}
		int i;
		for (i = msgState.length - 1; i >= 0; i--) {
			if (msgState[i] == -1979) {
				msgY[i] = 25 + ((2 - i) * GameAssets.menuHeight);
				msgKey[i] = key;
				msgText[i] = text;
				msgSlot[i] = -1;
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
				if (msgState[i] == 0) {
					if (msgStep[i] < popupCurve.length - 1) {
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

	final byte getPixelCollision(int tileX, int tileY) {
		if (tileX < 0) {
			return 1;
		}
		if (tileY < 0) {
			return 1;
		}
		if (tileX >= mapCols) {
			return 1;
		}
		if (tileY >= mapRows) {
			return 0;
		}
		return mapData[tileX][tileY];
	}

	final byte getTileCollision(int pixelX, int pixelY) {
		int tileX = pixelX / 24;
		int tileY = pixelY / 24;
		if (tileX < 0) {
			return 1;
		}
		if (tileY < 0) {
			return 1;
		}
		if (tileX >= mapCols) {
			return 1;
		}
		if (tileY >= mapRows) {
			return 0;
		}
		return mapData[tileX][tileY];
	}

	final void loadLevel(int levelId) {
		InputStream resourceAsStream = null;
		DataInputStream stream;
		try {
			layerManager = new LayerManager();
			resourceAsStream = App.resourceClass.getResourceAsStream(new StringBuffer()
					.append("/").append(levelId).append(".b").toString());
			stream = new DataInputStream(resourceAsStream);
			char layerCount = stream.readChar();
			mapTileCols = stream.readChar();
			mapTileRows = stream.readChar();
			mapPixelWidth = mapTileCols * 24;
			mapPixelHeight = mapTileRows * 24;
			mapCols = (mapPixelWidth + 12) / 24;
			mapRows = (mapPixelHeight + 12) / 24;
			mapData = new byte[mapCols][mapRows];
			for (int layer = 0; layer < layerCount; layer++) {
				// per-section header
				stream.readChar();
				switch (layer) {
				case 0:
					stream.readChar();
					mapLayer = new TiledLayer(mapTileCols, mapTileRows,
							GameAssets.groupSheet, GameAssets.altTileWidth,
							GameAssets.altTileHeight);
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
					for (int row = 0; row < mapTileRows; row++) {
						for (int col = 0; col < mapTileCols; col++) {
							byte collision = stream.readByte();
							if (col >= 0 && row >= 0 && col < mapCols
									&& row < mapRows) {
								mapData[col][row] = collision;
							}
						}
					}
					break;
				case 3:
					short nodeCount = stream.readShort();
					MainGameCanvas.clear(nodeX);
					MainGameCanvas.clear(nodeType);
					MainGameCanvas.clear(nodeFlag);
					this.player.targetTotal = 0;
					this.player.targetsCleared = 0;
					this.player.itemTotal = 0;
					this.player.itemsFound = 0;
					for (int k = 0; k < nodeCount; k++) {
						char id = stream.readChar();
						nodeType[id] = stream.readChar();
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
						this.itemManager.fixedX[index] = x << 4;
						this.itemManager.x[index] = x;
						this.itemManager.leftLimit[index] = this.itemManager.x[index];
						this.itemManager.y[index] = y;
						this.itemManager.limitY[index] = y;
						this.itemManager.speed[index] = 20;
						this.itemManager.velocityY[index] = 0;
						this.itemManager.kind[index] = kind;
						this.itemManager.timer[index] = 0;
						this.itemManager.facing[index] = 0;
						this.itemManager.ammo[index] = (byte) (App.randomUnsigned(4) + 1);
						this.itemManager.cooldown[index] = 3;
						this.itemManager.animPhase[index] = 0;
						this.itemManager.extraA[index] = 0;
						this.itemManager.timer[index] = 10;
						this.itemManager.updateSprite(index);
						this.itemManager.hitPoints[index] = Enemies
								.getKindWeight(kind);
						this.itemManager.frame[index] = 0;
						this.itemManager.state[index] = 2;
						char nodeIndex = stream.readChar();
						this.itemManager.rightLimit[index] = nodeX[nodeIndex];
						if (this.itemManager.kind[index] == 20) {
							this.itemManager.state[index] = 5;
							this.itemManager.facing[index] = (byte) (App
									.randomBelow(4) + 4);
						}
						if (this.itemManager.kind[index] == 21) {
							this.itemManager.rightLimit[index] = nodeY[nodeIndex];
							this.itemManager.leftLimit[index] = y;
							this.itemManager.facing[index] = 3;
						}
					}
					this.itemManager.moveAll();
					short pickupCount = stream.readShort();
					for (int pickupIndex = 0; pickupIndex < pickupCount; pickupIndex++) {
						char pickupKind = stream.readChar();
						int pickupX = stream.readInt();
						int pickupY = stream.readInt();
						this.triggerManager.add(pickupX, pickupY, pickupKind);
						if (pickupKind >= 144) {
							this.player.itemTotal++;
						}
					}
					short entityCount = stream.readShort();
					for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
						char type = stream.readChar();
						int entityX = stream.readInt();
						int entityY = stream.readInt();
						int slot = this.npcManager.spawn(entityX, entityY, type, 30);
						this.npcManager.mode[slot] = -1;
						if (type == 179) {
							this.npcManager.mode[slot] = (byte) stream.readChar();
						} else if (EntityTable.isPlatformType(type)) {
							this.npcManager.group[slot] = (byte) stream.readChar();
							this.npcManager.flag[slot] = (byte) stream.readChar();
							char targetNode = stream.readChar();
							this.npcManager.targetX[slot] = nodeX[targetNode];
							this.npcManager.targetY[slot] = nodeY[targetNode];
							if (Math
									.abs(this.npcManager.prevY[slot]
											- this.npcManager.targetY[slot]) > 24) {
								this.npcManager.state[slot] = 2;
							}
						} else if (EntityTable.isPickupType(type)) {
							this.npcManager.group[slot] = (byte) stream.readChar();
							this.npcManager.flag[slot] = (byte) stream.readChar();
						} else if (EntityTable.isSpecialType(type)) {
							this.npcManager.group[slot] = (byte) stream.readChar();
							this.npcManager.flag[slot] = (byte) stream.readChar();
							this.npcManager.timer[slot] = (byte) stream.readChar();
							this.npcManager.state[slot] = (byte) stream.readChar();
							this.npcManager.mode[slot] = 0;
						} else if (EntityTable.isFlyingType(type)) {
							this.npcManager.group[slot] = (byte) stream.readChar();
							this.npcManager.flag[slot] = (byte) stream.readChar();
							this.npcManager.state[slot] = (byte) stream.readChar();
						} else if (EntityTable.isSolidType(type)) {
							this.npcManager.group[slot] = (byte) stream.readChar();
							this.npcManager.state[slot] = (byte) stream.readChar();
							this.npcManager.timer[slot] = (byte) stream.readChar();
							this.npcManager.direction[slot] = (byte) stream.readChar();
						} else if (EntityTable.isTurretType(type)) {
							this.npcManager.group[slot] = (byte) stream.readChar();
							this.npcManager.flag[slot] = (byte) stream.readChar();
							this.npcManager.timer[slot] = (byte) stream.readChar();
							this.npcManager.state[slot] = (byte) stream.readChar();
						} else if (EntityTable.isHazardType(type)) {
							this.npcManager.state[slot] = (byte) stream.readChar();
						} else {
							if (type == 203) {
								this.npcManager.group[slot] = (byte) stream.readChar();
								this.npcManager.flag[slot] = (byte) stream.readChar();
							}
							if (type == 213 || type == 204) {
								this.npcManager.timer[slot] = (byte) stream.readChar();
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
			this.player.move(spawnX << 4, spawnY << 4, false);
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
		itemManager = new Enemies();
		triggerManager = new EffectPool();
		npcManager = new EntityTable();
	}

	final void releaseResources() {
		mapLayer = null;
		overlayLayer = null;
		layerManager = null;
		player = null;
		hud = null;
		int[] ids = new int[] { 20, 21, 22, 23, 24, 32, 25, 33, 40, 26, 34,
				41, 27, 35, 42, 28, 36, 43, 29, 37, 44, 30, 38, 45, 31,
				39, 46 };
		for (int i = ids.length - 1; i >= 0; i--) {
			GameAssets.sprites[ids[i]] = null;
		}
		System.gc();
		itemManager = null;
		triggerManager = null;
		npcManager = null;
		System.gc();
	}

	final void addPlayerMarker(int imageIndex) {
		int targetX = player.pixelX + 72;
		int targetY = player.pixelY - 40;
		int slot = addProjectile(3, imageIndex, player.pixelX - camX,
				player.pixelY - camY, targetX - camX, targetY - camY);
		if (slot != -1) {
			projFrame[slot] = 30;
		}
	}
}
