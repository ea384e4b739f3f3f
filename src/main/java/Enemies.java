/*
 * Runs a pool of up to 50 enemies stored as parallel arrays that share one slot index, where
 * fixedX holds x scaled by 16 and the value -1979 marks a free slot. updateEntities is the
 * per-tick driver. For each live slot it runs a state machine covering knock-away falls, the death
 * burst, patrolling, wall crawling, timed attacks and recovery. It also resolves the player's
 * strikes and body contact, and fires shots through the level's projectile pool. updateSprite must
 * run after any change of kind or state, because it lazily loads the shared images and refreshes
 * the cached width and height that the hit tests read. onHit applies damage and picks the next
 * state, and kind 31 additionally pushes the player back from its arena edges and starts the
 * ending through showEnding.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class Enemies {
   /**
    * Horizontal position in sixteenths of a pixel, so x is fixedX >> 4; any code that moves x
    * directly must write x << 4 back here, or the next walking step rebuilds x from a stale value.
    * Every loop skips slots holding -1979.
    */
   int[] fixedX = new int[50];
   /**
    * Vertical position in whole pixels, moved directly, unlike x.
    */
   int[] y = new int[50];
   /**
    * Left patrol bound in pixels for horizontal movers; for vertical movers (facing 2 and 3) it is
    * instead the upper y bound, and rightLimit is the lower one.
    */
   int[] leftLimit = new int[50];
   /**
    * Resting height: kind 24 climbs back down to it one pixel per tick, and the boss in state 7
    * rises until it is within 96 pixels above it.
    */
   int[] homeY = new int[50];
   int[] rightLimit = new int[50];
   /**
    * Pixel x, recomputed from fixedX after each horizontal step; only the wall-crawler writes it
    * directly and then resyncs fixedX.
    */
   int[] x = new int[50];
   /**
    * Written from y >> 4 only when a vertical mover steps upward.
    */
   int[] yPixel = new int[50];
   /**
    * Current animation frame; updateSprite resets it to 0 and advanceFrame wraps it at the count
    * chosen for the state and kind.
    */
   int[] frame = new int[50];
   /**
    * Movement direction: 0 decreases x and 1 increases it, 2 moves up and 3 moves down, and 4 to 7
    * are the wall-crawler's diagonal directions.
    */
   byte[] facing = new byte[50];
   /**
    * Enemy kind, compared against values 20 to 31; it also indexes GameAssets.sprites directly and
    * kindCounts at kind - 20.
    */
   char[] kind = new char[50];
   byte[] state = new byte[50];
   /**
    * Per-state countdown in ticks, held as a byte, so values above 127 do not fit; the longest
    * value set here is 80.
    */
   byte[] timer = new byte[50];
   /**
    * Remaining health; it can go below zero, and onHit uses the size of that overkill to choose
    * between the two defeat states.
    */
   byte[] hitPoints = new byte[50];
   /**
    * Number of further stomps that may still roll for a pickup drop.
    */
   byte[] lootLeft = new byte[50];
   /**
    * Positive values count the stomps left before a stun; negative values mean stunned and climb
    * by 35 per tick; getPoints halves the reward while this is negative.
    */
   int[] stunCounter = new int[50];
   /**
    * Boss bobbing phase, cycling from -8 up to 8; its absolute value rises and falls between 0 and
    * 8.
    */
   byte[] animPhase = new byte[50];
   byte[] extraA = new byte[50];
   byte[] extraB = new byte[50];
   /**
    * Horizontal speed in sixteenths of a pixel per tick; onHit overwrites it with plus or minus 48
    * for the knock-away fall.
    */
   byte[] speed = new byte[50];
   /**
    * Vertical speed in pixels per tick, used only by the falling states 0 and 24.
    */
   byte[] velocityY = new byte[50];
   /**
    * Width, half width and height are cached from the current image by updateSprite as bytes, so
    * they stay correct only while image sizes are at most 127 pixels.
    */
   byte[] width = new byte[50];
   byte[] halfWidth = new byte[50];
   byte[] height = new byte[50];
   /**
    * Image for each slot; updateSprite assigns the same object that GameAssets.sprites holds for
    * that kind and state, so slots of one kind share it.
    */
   Sprite[] sprite = new Sprite[50];
   /**
    * Only slots with this flag take part in the player strike and contact tests, and only those
    * slots skip the rest of the tick once their health is at or below zero.
    */
   boolean[] canHitPlayer = new boolean[50];
   /**
    * Twelve counters, one per kind 20 to 31, each bumped when that kind's images are first loaded.
    */
   private int[] kindCounts = new int[12];
   /**
    * Set by setStartPositions when a kind 31 slot exists; while it stays set, the boss neither
    * pushes the player at its arena edges nor runs its normal behaviour, only bobbing through
    * updateBoss.
    */
   boolean bossIntroPending;
   int bossIntroDelay;
   /**
    * Scratch copies of the state and kind of the slot being processed; advanceFrame and updateBoss
    * read them, so both must be set for the same slot before those are called.
    */
   int currentState;
   int currentKind;

   /**
    * Score for striking a slot: 10 for any kind not listed, more for higher kinds. The caller
    * multiplies the result by 2 for a strike from behind. Example: a stunned kind 31 gives 150 / 2
    * = 75, and a stunned kind 25 gives 30 / 2 = 15 because of integer division.
    */
   final int getPoints(int index) {
      int points = 10;
      switch(this.kind[index]) {
      case '\u0014':
      case '\u0018':
         points = 20;
         break;
      case '\u0019':
         points = 30;
         break;
      case '\u001a':
         points = 40;
         break;
      case '\u001b':
      case '\u001c':
         points = 50;
         break;
      case '\u001d':
         points = 70;
         break;
      case '\u001e':
         points = 80;
         break;
      case '\u001f':
         points = 150;
         break;
      }

      // A negative counter means the enemy is stunned, and stunned enemies are worth half.
      if(this.stunCounter[index] < 0) {
         points /= 2;
      }

      return points;
   }

   /**
    * Full health per kind, rising to 40 for kind 31. onHit compares the overkill against it, and
    * the boss phase changes trigger at half of it, 40 / 2 = 20.
    */
   static byte maxHitPoints(char enemyKind) {
      switch(enemyKind) {
      case '\u0014':
      case '\u0015':
      case '\u0016':
      case '\u0017':
      case '\u0018':
         return 1;
      case '\u0019':
      case '\u001a':
         return 2;
      case '\u001b':
      case '\u001c':
      case '\u001d':
         return 3;
      case '\u001e':
         return 4;
      case '\u001f':
         return 40;
      default:
         return 1;
      }
   }

   /**
    * Ticks an enemy waits after recovering before it may attack again; the value lands in timer,
    * which the patrol branch counts down only while the player is in range. Example: kinds 27 and
    * 29 wait 30 ticks, and kind 22 only 2.
    */
   private static int getAttackDelay(int enemyKind) {
      switch(enemyKind) {
      case 22:
         return 2;
      case 27:
      case 29:
         return 30;
      case 31:
         return 15;
      default:
         return 8;
      }
   }

   /**
    * Resting state after recovery. The boss returns to the phase it attacked from: state 22,
    * entered from 7, maps back to 7, and 23, entered from 8, maps back to 8. Every other case gets
    * state 2.
    */
   private int getIdleState(int index) {
      if(this.kind[index] == 31) {
         if(this.state[index] == 22) {
            return 7;
         }

         if(this.state[index] == 23) {
            return 8;
         }
      }

      return 2;
   }

   /**
    * Chooses the slot's image from its kind and state and loads the kind's images on first use. It
    * then caches the size and restarts the animation. The return value is -1 on every path.
    */
   final int updateSprite(int index) {
      this.currentState = this.state[index];
      char enemyKind = this.kind[index];
      // The attack image sits 8 entries above the base image and the hurt image 15 above; for
      // example kind 25 uses entries 25, 33 and 40, loaded from "/25", "/33" and "/40".
      int attackIndex = enemyKind + 8;
      int hurtIndex = enemyKind + 15;
      // Only the base image is tested, so the extra images for a kind are loaded together with it
      // the first time any slot of that kind is refreshed.
      if(GameAssets.sprites[enemyKind] == null) {
         ++this.kindCounts[enemyKind - 20];
         String path = (new StringBuffer()).append("/").append((int)enemyKind).toString();
         int frameCount;
         // The frame count passed to the loader depends on the kind: 4 for most kinds and 2 for
         // kinds 21, 22 and 31.
         switch(enemyKind) {
         case '\u0014':
         case '\u0017':
         case '\u0018':
         case '\u0019':
         case '\u001a':
         case '\u001b':
         case '\u001c':
         case '\u001d':
         case '\u001e':
            frameCount = 4;
            break;
         case '\u0015':
         case '\u0016':
         case '\u001f':
            frameCount = 2;
            break;
         default:
            frameCount = 1;
         }

         GameAssets.sprites[enemyKind] = App.loadSprite(path, frameCount, 1);
         // Only kinds 24 and above have an attack image, and only kinds 25 and above a hurt image,
         // so these guards keep lower kinds from loading entries they lack.
         if(enemyKind >= 24 && GameAssets.sprites[attackIndex] == null) {
            GameAssets.sprites[attackIndex] = App.loadSprite((new StringBuffer()).append("/").append(attackIndex).toString(), 1, 1);
         }

         if(enemyKind >= 25 && GameAssets.sprites[hurtIndex] == null) {
            GameAssets.sprites[hurtIndex] = App.loadSprite((new StringBuffer()).append("/").append(hurtIndex).toString(), 1, 1);
         }
      }

      this.sprite[index] = GameAssets.sprites[enemyKind];
      // Kind 24 shows its attack image while in state 20.
      if(enemyKind >= 24 && this.currentState == 20) {
         this.sprite[index] = GameAssets.sprites[attackIndex];
      }

      // For kinds 25 and above, states 9, 21, 22 and 23 show the attack image and state 3 the hurt
      // image; any other state keeps the base image chosen above.
      if(enemyKind >= 25) {
         if(this.currentState != 9 && this.currentState != 21 && this.currentState != 22 && this.currentState != 23) {
            if(this.currentState == 3) {
               this.sprite[index] = GameAssets.sprites[hurtIndex];
            }
         } else {
            this.sprite[index] = GameAssets.sprites[attackIndex];
         }
      }

      // The size must follow the image just picked, because the strike and contact tests shift the
      // body center by the difference between this width and the base image's width.
      this.width[index] = (byte)this.sprite[index].getWidth();
      this.halfWidth[index] = (byte)(this.width[index] / 2);
      this.height[index] = (byte)this.sprite[index].getHeight();
      // Restarting at frame 0 keeps the frame index inside the new animation's range.
      this.frame[index] = 0;
      return -1;
   }

   /**
    * Spreads enemies out once at level start. Each live slot is offset by a random amount bounded
    * by the span between its limits. Kind 21 is offset vertically, kinds 22 to 30 horizontally,
    * and kind 20 keeps its position. Kind 31 instead gets a facing and sets up the boss intro.
    */
   final void setStartPositions() {
      for(int index = this.fixedX.length - 1; index >= 0; --index) {
         // -1979 marks an unused slot
         if(this.fixedX[index] != -1979) {
            switch(this.kind[index]) {
            case '\u0015':
               // Kind 21 uses its limits as a vertical range and is shifted down by a random
               // amount within it.
               this.y[index] += App.randomBelow(this.rightLimit[index] - this.leftLimit[index]);
               break;
            case '\u0016':
            case '\u0017':
            case '\u0018':
            case '\u0019':
            case '\u001a':
            case '\u001b':
            case '\u001c':
            case '\u001d':
            case '\u001e':
               int range = this.rightLimit[index] - this.leftLimit[index];
               byte sign;
               // A reversed pair of limits gives a negative span, and the sign makes the random
               // offset negative as well.
               if(range < 0) {
                  sign = -1;
               } else {
                  sign = 1;
               }

               this.x[index] += App.randomBelow(range) * sign;
               // fixedX has to follow the new x; otherwise the first walking step rebuilds x from
               // fixedX and the random offset is lost.
               this.fixedX[index] = this.x[index] << 4;
               break;
            case '\u001f':
               // The boss normally faces right; on level 10 it starts at its right limit facing
               // left.
               this.facing[index] = 1;
               if(MainGameCanvas.level.levelNumber == 10) {
                  this.facing[index] = 0;
                  this.x[index] = this.rightLimit[index];
                  this.fixedX[index] = this.x[index] << 4;
               }

               // Starting the intro freezes the boss's normal behaviour until something clears the
               // flag.
               this.bossIntroPending = true;
               this.bossIntroDelay = 1000;
            }
         }
      }

   }

   /**
    * Runs only for kind 31 when its slot leaves the screen. On level 5 it sets the player's exit
    * countdown to -1. On other levels it empties the projectile, enemy and pickup pools, places
    * the player at node 39 facing right, and spawns the ending character 72 pixels right and 40
    * pixels above the player. It then snaps the camera and opens the ending text.
    */
   private void showEnding(int index) {
      if(this.kind[index] == 31) {
         if(MainGameCanvas.level.levelNumber == 5) {
            MainGameCanvas.level.player.exitCountdown = -1;
         } else {
            MainGameCanvas.level.player.animFrame = 0;
            MainGameCanvas.clear(MainGameCanvas.level.projectiles.fixedX);
            MainGameCanvas.clear(this.fixedX);
            MainGameCanvas.clear(MainGameCanvas.level.pickups.posX);
            MainGameCanvas.level.player.direction = 1;
            // Node coordinates are in pixels and the move call receives them shifted left by 4,
            // the same sixteenth-pixel scale used for positions here.
            MainGameCanvas.level.player.move(MainGameCanvas.level.nodeX[39] << 4, MainGameCanvas.level.nodeY[39] << 4, false);
            MainGameCanvas.level.player.setAnim(0);
            MainGameCanvas.level.entities.endingNpc = MainGameCanvas.level.entities.spawn(MainGameCanvas.level.player.pixelX + 72, MainGameCanvas.level.player.pixelY - 40, '\u00b3', 100);
            MainGameCanvas.level.camX = MainGameCanvas.level.camTargetX;
            MainGameCanvas.level.camLagY = 0;
            MainGameCanvas.level.endingActive = true;
            MainGameCanvas.level.endingTime = -1;
            MainGameCanvas.messageBox = new TextPager();
            // The text area is the 320-pixel screen height minus two panel caps.
            MainGameCanvas.messageBox.load("/end1.d", 320 - 2 * GameAssets.panelCapHeight, true);
         }
      }
   }

   /**
    * Frees a slot once its box lies wholly past the 240 by 320 view: it must be more than its
    * width beyond either side or more than its height above the top, but just below the bottom
    * edge is enough. Example: width 20, camX 100 and x 79 give screenX -21, which is below -20, so
    * the slot is freed.
    */
   private void killIfOffscreen(int index) {
      int screenX = this.x[index] - MainGameCanvas.level.camX;
      int screenY = this.y[index] - MainGameCanvas.level.camY;
      if(screenX < -this.width[index] || screenX > 240 + this.width[index] || screenY < -this.height[index] || screenY > 320) {
         this.fixedX[index] = -1979;
         // The freed slot keeps a random timer of at least 10 ticks.
         this.timer[index] = (byte)(10 + App.randomBelow(20));
         this.showEnding(index);
      }

   }

   /**
    * Advances the frame of a slot using the scratch currentState and currentKind, so those must
    * already describe this slot. States 2, 5, 6, 7 and 8 loop 12 frames, or 6 for kinds 21, 22 and
    * 31. State 1 loops 12 frames and state 4 loops 4 frames for kind 22. States 3, 9 and 20 loop 3
    * frames for kinds 25 to 30. Any other combination stays at frame 0.
    */
   private void advanceFrame(int index) {
      int frameCount = 0;
      if(this.currentState != 2 && this.currentState != 5 && this.currentState != 6 && this.currentState != 7) {
         if(this.currentState != 8) {
            if(this.currentState == 4) {
               switch(this.currentKind) {
               case 22:
                  frameCount = 4;
               default:
                  break;
               }
            } else if(this.currentState != 9 && this.currentState != 3 && this.currentState != 20) {
               if(this.currentState == 1) {
                  frameCount = 12;
               }
            } else {
               switch(this.currentKind) {
               case 25:
               case 26:
               case 27:
               case 28:
               case 29:
               case 30:
                  frameCount = 3;
               default:
                  break;
               }
            }
         } else {
            switch(this.currentKind) {
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
               frameCount = 12;
               break;
            case 21:
            case 22:
            case 31:
               frameCount = 6;
            default:
               break;
            }
         }
      } else {
         switch(this.currentKind) {
         case 20:
            frameCount = 12;
            break;
         case 21:
            frameCount = 6;
            break;
         case 22:
            frameCount = 6;
            break;
         case 23:
            frameCount = 12;
            break;
         case 24:
            frameCount = 12;
            break;
         case 25:
            frameCount = 12;
            break;
         case 26:
            frameCount = 12;
            break;
         case 27:
            frameCount = 12;
            break;
         case 28:
            frameCount = 12;
            break;
         case 29:
            frameCount = 12;
            break;
         case 30:
            frameCount = 12;
            break;
         case 31:
            frameCount = 6;
         }
      }

      // The frame runs from 0 to frameCount - 1 and then wraps; a count of 0 or 1 keeps it at 0.
      // Example: with 12 frames, frame 11 wraps to 0, which is how state 1 detects the end of its
      // burst.
      if(this.frame[index] < frameCount - 1) {
         ++this.frame[index];
      } else {
         this.frame[index] = 0;
      }

   }

   /**
    * Bobs the boss and, once the intro is over, applies its phase motion. During the intro this
    * only advances animPhase, because the phase branches are skipped.
    */
   private void updateBoss(int index) {
      // The phase climbs one step per call from -8 to 8 and then jumps back to -8, so a full cycle
      // is 17 calls.
      if(this.animPhase[index] < 8) {
         ++this.animPhase[index];
      } else {
         this.animPhase[index] = -8;
      }

      if(!this.bossIntroPending) {
         if(this.currentState == 7) {
            // In state 7 the boss rises 2 pixels per tick until it is no more than 96 pixels above
            // homeY.
            if(this.y[index] > this.homeY[index] - 96) {
               this.y[index] -= 2;
            }
         } else if(this.currentState == 8) {
            // In state 8 the boss turns toward the player, comparing against its own center, and
            // refreshes its image; updateSprite also resets the animation frame on every such
            // call.
            int centerX = this.x[index] + this.width[index] / 2;
            if(MainGameCanvas.level.player.pixelX < centerX) {
               this.facing[index] = 0;
            } else {
               this.facing[index] = 1;
            }

            this.updateSprite(index);
         }
      }

   }

   /**
    * Runs one tick for every live slot, and only while the game state is 6 or 22. The loop walks
    * slots from 49 down to 0. Each live slot falls into exactly one branch by state: 0 for the
    * knock-away fall, 1 for the death burst, 24 for the boss rising off, and any other state for
    * live behaviour. A continue ends the current slot's tick early.
    */
   final void updateEntities() {
      if(MainGameCanvas.gameState == 6 || MainGameCanvas.gameState == 22) {
         // The attack cooldown is cleared at the start of each tick and set to 2 again only when a
         // strike damages an enemy.
         MainGameCanvas.level.player.attackCooldown = 0;

         for(int index = this.fixedX.length - 1; index >= 0; --index) {
            if(this.fixedX[index] != -1979) {
               this.currentState = this.state[index];
               if(this.currentState == 0) {
                  // Gravity adds 2 per tick up to 20. Starting from onHit's -10, the enemy rises
                  // for 5 ticks and then falls, while a speed of 48 carries it 3 pixels sideways
                  // per tick until it leaves the screen.
                  if(this.velocityY[index] < 20) {
                     this.velocityY[index] += 2;
                  }

                  this.fixedX[index] += this.speed[index];
                  this.y[index] += this.velocityY[index];
                  this.x[index] = this.fixedX[index] >> 4;
                  this.killIfOffscreen(index);
               } else if(this.currentState == 1) {
                  this.advanceFrame(index);
                  if(this.frame[index] == 0) {
                     this.fixedX[index] = -1979;
                  }
               } else if(this.currentState == 24) {
                  if(this.velocityY[index] > -6) {
                     --this.velocityY[index];
                  }

                  this.fixedX[index] += this.speed[index];
                  this.y[index] += this.velocityY[index];
                  this.x[index] = this.fixedX[index] >> 4;
                  this.killIfOffscreen(index);
               } else {
                  // Live states. The boss arena check comes first, then the strike and contact
                  // tests for hittable slots, then stun recovery, and finally state-specific
                  // movement and attacks.
                  this.currentKind = this.kind[index];
                  if(this.kind[index] == 31 && !this.bossIntroPending) {
                     // The arena is the boss's patrol span widened by 48 on each side on level 5,
                     // and by 12 on the left and 192 on the right on level 10. A player within 24
                     // pixels of either edge is thrown inward and upward. Example: leftLimit 200
                     // on level 5 gives an edge at 152, so a player at pixelX 170, 18 pixels in,
                     // is pushed right.
                     int leftEdge = this.leftLimit[index];
                     if(MainGameCanvas.level.levelNumber == 5) {
                        leftEdge -= 48;
                     }

                     if(MainGameCanvas.level.levelNumber == 10) {
                        leftEdge -= 12;
                     }

                     int rightEdge = this.rightLimit[index];
                     if(MainGameCanvas.level.levelNumber == 5) {
                        rightEdge += 48;
                     }

                     if(MainGameCanvas.level.levelNumber == 10) {
                        rightEdge += 192;
                     }

                     // keep the player inside the boss arena
                     if(MainGameCanvas.level.player.pixelX - leftEdge <= 24) {
                        MainGameCanvas.level.player.velX = 130;
                        MainGameCanvas.level.player.fallSpeed = -130;
                     } else if(rightEdge - MainGameCanvas.level.player.pixelX <= 24) {
                        MainGameCanvas.level.player.velX = -130;
                        MainGameCanvas.level.player.fallSpeed = -130;
                     }
                  }

                  if(this.canHitPlayer[index]) {
                     contact: {
                        // A strike is tested at a point 17 pixels ahead of the player in the
                        // direction it faces.
                        if(MainGameCanvas.level.player.hitting) {
                           int playerX = MainGameCanvas.level.player.pixelX;
                           int playerY = MainGameCanvas.level.player.pixelY;
                           int attackX = playerX + 17 * (MainGameCanvas.level.player.direction == 0 ? -1 : 1);
                           int enemyCenter = this.x[index] + this.halfWidth[index];
                           // Kinds 24 and above may show a wider attack image, so outside state 2
                           // the body center is moved by the width difference in the facing
                           // direction. Example: a 48-pixel attack image over a 32-pixel base
                           // image, facing left, moves the center 16 pixels left.
                           if(this.kind[index] >= 24 && this.state[index] != 2) {
                              enemyCenter += (this.sprite[index].getWidth() - GameAssets.sprites[this.kind[index]].getWidth()) * (this.facing[index] == 0 ? -1 : 1);
                           }

                           boolean struck;
                           // Horizontal reach is two thirds of the player's sprite width, because
                           // the division binds before the shift: a width of 30 gives 30 / 3 << 1
                           // = 20 pixels either side of the center.
                           if(Math.abs(attackX - enemyCenter) > MainGameCanvas.level.player.spriteWidth / 3 << 1) {
                              struck = false;
                           } else {
                              // The player's y must lie from the enemy's top down to its height
                              // plus the player's collision height below it.
                              int reachY = playerY - this.y[index];
                              if(reachY < 0) {
                                 struck = false;
                              } else if(reachY > this.height[index] + MainGameCanvas.level.player.collisionH) {
                                 struck = false;
                              } else {
                                 int multiplier = 1;
                                 boolean damaged;
                                 // A strike from behind means the player faces the same way as the
                                 // enemy and stands behind it. Such a strike always damages the
                                 // enemy and doubles both points and damage. If the enemy still
                                 // had stomps left before a stun, it also turns toward the player
                                 // with a 2-tick timer. A strike from the front only damages
                                 // enemies in states below 9, and states 9 and above block it.
                                 if(MainGameCanvas.level.player.direction == 1) {
                                    if(MainGameCanvas.level.player.pixelX < this.x[index] && MainGameCanvas.level.player.direction == this.facing[index]) {
                                       if(this.stunCounter[index] > 0) {
                                          this.facing[index] = 0;
                                          this.timer[index] = 2;
                                       }

                                       damaged = true;
                                       multiplier = 2;
                                    } else {
                                       damaged = this.state[index] < 9;
                                    }
                                 } else if(MainGameCanvas.level.player.pixelX > this.x[index] && MainGameCanvas.level.player.direction == this.facing[index]) {
                                    if(this.stunCounter[index] > 0) {
                                       this.facing[index] = 1;
                                       this.timer[index] = 2;
                                    }

                                    damaged = true;
                                    multiplier = 2;
                                 } else {
                                    damaged = this.state[index] < 9;
                                 }

                                 if(!damaged) {
                                    // blocked: sparks at the weapon
                                    MainGameCanvas.soundManager.playSoundAsync(5, 11, 2);
                                    // Ten particles leave the strike point with random velocities
                                    // in steps of 3, and each one's sign arguments follow the
                                    // direction it was thrown.
                                    for(int spark = 9; spark >= 0; --spark) {
                                       int sparkX = App.randomSigned(4) * 3;
                                       int sparkY = App.randomSigned(4) * 3;
                                       MainGameCanvas.level.addParticle(attackX, playerY, sparkX, sparkY, sparkX <= 0 ? -1 : 1, sparkY <= 0 ? -1 : 1, 1, 16776960, false);
                                    }
                                 } else {
                                    // The multiplier also becomes the damage passed to onHit, so a
                                    // strike from behind removes 2 health. Example: a kind 26
                                    // enemy struck from behind gives 40 * 2 = 80 points and loses
                                    // 2 health.
                                    int amount = this.getPoints(index) * multiplier;
                                    MainGameCanvas.level.player.addScore(amount);
                                    MainGameCanvas.level.addPopup(this.x[index], this.y[index], amount);
                                    this.onHit(index, multiplier, MainGameCanvas.level.player.direction);
                                    MainGameCanvas.level.player.attackCooldown = 2;
                                 }

                                 // A strike counts as landed whether it was blocked or not, so the
                                 // body-contact test below is skipped for this tick.
                                 struck = true;
                              }
                           }

                           if(struck) {
                              break contact;
                           }
                        }

                        // Body contact uses the enemy's top-center box. For a wider image facing
                        // left, the center moves left by the whole width difference; no shift is
                        // applied when it faces right.
                        int playerX = MainGameCanvas.level.player.pixelX;
                        int playerY = MainGameCanvas.level.player.pixelY;
                        int bodyCenter = this.x[index] + this.halfWidth[index];
                        if(this.kind[index] >= 24 && this.facing[index] == 0 && this.state[index] != 2) {
                           bodyCenter -= this.sprite[index].getWidth() - GameAssets.sprites[this.kind[index]].getWidth();
                        }

                        int offsetX = playerX - bodyCenter;
                        int offsetY = playerY - this.y[index];
                        // The overlap needs the player's x within the enemy's half width plus the
                        // player's contact half width. The player's y must lie from the enemy's
                        // top down to its height plus half the player's sprite height.
                        if(Math.abs(offsetX) <= this.halfWidth[index] + MainGameCanvas.level.player.contactHalfWidth && offsetY >= 0 && offsetY <= this.height[index] + MainGameCanvas.level.player.spriteHalfHeight) {
                           // A falling player counts as stomping only when it lands on the upper
                           // half of kind 25, 26, 27, 29 or 30; any other contact falls through to
                           // damage below.
                           if(MainGameCanvas.level.player.fallSpeed > 0) {
                              MainGameCanvas.level.player.fallDistance = 0;
                              // landing on the upper half of the enemy
                              if(this.kind[index] > 24 && this.kind[index] != 28 && this.kind[index] != 31 && offsetY < this.height[index] / 2) {
                                 MainGameCanvas.level.spawnBurst(this.x[index] + this.width[index] / 2, this.y[index], 16777215, 10, GameAssets.sprites[205], false);
                                 // Each stomp uses up one stomp before a stun. At 0 the enemy is
                                 // stunned for 3000 plus up to 490 units, and at 35 per tick -3000
                                 // takes 86 ticks to reach 0 or more. If it is not already
                                 // resting, it is forced into its resting state with a fresh
                                 // attack delay.
                                 --this.stunCounter[index];
                                 if(this.stunCounter[index] == 0) {
                                    this.stunCounter[index] = -3000 - App.randomBelow(50) * 10;
                                    if(this.state[index] != this.getIdleState(index)) {
                                       this.timer[index] = (byte)getAttackDelay(this.kind[index]);
                                       this.state[index] = (byte)this.getIdleState(index);
                                       this.updateSprite(index);
                                    }
                                 }

                                 // The stomp bounces the player up and does no damage to it.
                                 MainGameCanvas.level.player.fallSpeed = -130;
                                 if(this.lootLeft[index] > 0) {
                                    --this.lootLeft[index];
                                    // Each stomp with loot left spends one, and drops a pickup at
                                    // the enemy's center when randomBelow(100) is under 40; type
                                    // 134 is chosen when a second roll exceeds 60, otherwise 135.
                                    if(App.randomBelow(100) < 40) {
                                       MainGameCanvas.level.pickups.add(this.x[index] + this.width[index] / 2, this.y[index] + this.height[index] / 2, App.randomBelow(100) > 60 ? 134 : 135);
                                    }
                                 }

                                 break contact;
                              }
                           }

                           // Contact damage grows with kind from 1 up to 5 for the boss and
                           // doubles in states 9 and above, so an attacking boss deals 10. The
                           // player is also bounced up.
                           MainGameCanvas.level.player.fallSpeed = -130;
                           int contactDamage = 0;
                           switch(this.kind[index]) {
                           case '\u0014':
                           case '\u0015':
                           case '\u0016':
                           case '\u0017':
                           case '\u0018':
                              contactDamage = 1;
                              break;
                           case '\u0019':
                           case '\u001a':
                              contactDamage = 2;
                              break;
                           case '\u001b':
                           case '\u001c':
                           case '\u001d':
                              contactDamage = 3;
                              break;
                           case '\u001e':
                              contactDamage = 4;
                              break;
                           case '\u001f':
                              contactDamage = 5;
                              break;
                           default:
                              break;
                           }

                           if(this.state[index] >= 9) {
                              contactDamage <<= 1;
                           }

                           MainGameCanvas.level.player.hit(contactDamage);
                        }
                     }

                     // A hittable slot at or below zero health skips movement for this tick; its
                     // next tick runs the defeat state set by onHit.
                     if(this.hitPoints[index] <= 0) {
                        continue;
                     }
                  }

                  // While stunned the enemy neither moves nor animates. The counter climbs by 35
                  // per tick, and once it reaches zero or more it is re-armed with 3 stomps until
                  // the next stun.
                  if(this.stunCounter[index] < 0) {
                     this.stunCounter[index] += 35;
                     if(this.stunCounter[index] >= 0) {
                        this.stunCounter[index] = 3;
                     }
                  } else if(this.currentKind == 31 && this.bossIntroPending) {
                     this.updateBoss(index);
                  } else {
                     this.advanceFrame(index);
                     // State 20 is kind 24's dive. It drops 5 pixels per tick while moving at
                     // twice its patrol speed and turning at its limits. When a solid tile lies 5
                     // pixels below its feet, it lands in state 2 with a 40-tick delay before its
                     // next attack.
                     if(this.state[index] == 20) {
                        if(MainGameCanvas.level.collisionAtPixel(this.x[index], this.y[index] + this.height[index] + 5) != 0) {
                           this.timer[index] = 40;
                           this.state[index] = 2;
                           this.updateSprite(index);
                        } else {
                           if(this.facing[index] == 1) {
                              if(this.x[index] + this.width[index] < this.rightLimit[index]) {
                                 this.fixedX[index] += this.speed[index] << 1;
                              } else {
                                 this.facing[index] = 0;
                              }

                              this.x[index] = this.fixedX[index] >> 4;
                           } else if(this.facing[index] == 0) {
                              if(this.x[index] > this.leftLimit[index]) {
                                 this.fixedX[index] -= this.speed[index] << 1;
                              } else {
                                 this.facing[index] = 1;
                              }

                              this.x[index] = this.fixedX[index] >> 4;
                           }

                           this.y[index] += 5;
                        }
                     } else if(this.state[index] == 5) {
                        // wall crawler: direction 4..7 follows the tile edges
                        byte direction = this.facing[index];
                        // The four neighbour tiles are sampled once before moving, one pixel
                        // outside each side of the box, measured at the top-left corner for the up
                        // and down checks.
                        byte leftTile = MainGameCanvas.level.collisionAtPixel(this.x[index] - 1, this.y[index]);
                        byte rightTile = MainGameCanvas.level.collisionAtPixel(this.x[index] + this.width[index] + 1, this.y[index]);
                        byte upperTile = MainGameCanvas.level.collisionAtPixel(this.x[index], this.y[index] - 1);
                        byte lowerTile = MainGameCanvas.level.collisionAtPixel(this.x[index], this.y[index] + this.height[index] + 1);
                        // Direction 4 moves left and up, 5 right and up, 7 left and down, and 6
                        // right and down. When the tile ahead horizontally is solid the crawler
                        // swaps its horizontal direction; when the tile ahead vertically is solid
                        // it swaps its vertical direction. Either turn ends the slot's tick at
                        // once.
                        if(direction == 4) {
                           if(leftTile != 0) {
                              this.facing[index] = 5;
                              continue;
                           }

                           --this.x[index];
                           if(upperTile != 0) {
                              this.facing[index] = 7;
                              continue;
                           }

                           --this.y[index];
                        } else if(direction == 5) {
                           if(rightTile != 0) {
                              this.facing[index] = 4;
                              continue;
                           }

                           ++this.x[index];
                           if(upperTile != 0) {
                              this.facing[index] = 6;
                              continue;
                           }

                           --this.y[index];
                        } else if(direction == 7) {
                           if(leftTile != 0) {
                              this.facing[index] = 6;
                              continue;
                           }

                           --this.x[index];
                           if(lowerTile != 0) {
                              this.facing[index] = 4;
                              continue;
                           }

                           ++this.y[index];
                        } else if(direction == 6) {
                           if(rightTile != 0) {
                              this.facing[index] = 7;
                              continue;
                           }

                           ++this.x[index];
                           if(lowerTile != 0) {
                              this.facing[index] = 5;
                              continue;
                           }

                           ++this.y[index];
                        }

                        // The crawler moves x directly, so fixedX is rebuilt from it.
                        this.fixedX[index] = this.x[index] << 4;
                     } else if(this.currentState != 2 && this.currentState != 4 && this.currentState != 6 && this.currentState != 7 && this.currentState != 8) {
                        // Timed states, such as the hurt state 3 and the attack states 9, 21, 22
                        // and 23: the timer counts down, shots fire at set timer values, and the
                        // enemy recovers when it reaches 0.
                        if(this.currentState != 2) {
                           if(this.timer[index] > 0) {
                              --this.timer[index];
                              // Kind 27 fires one shot, 2 damage, when its timer reaches 9. The
                              // shot starts 29 pixels in from the side it faces, and its y offset
                              // is 38 minus the shot image's height.
                              if(this.currentKind == 27) {
                                 if(this.timer[index] == 9) {
                                    int offsetX = this.facing[index] == 1 ? this.width[index] - 29 : 29;
                                    int offsetY = 38 - GameAssets.sprites[174].getHeight();
                                    int shot = MainGameCanvas.level.projectiles.spawn(this.x[index] + offsetX, this.y[index] + offsetY, this.facing[index], 1);
                                    // spawn returns -1 when the projectile pool has no room; the
                                    // shot is then dropped, but the burst effect still plays.
                                    if(shot != -1) {
                                       MainGameCanvas.level.projectiles.damage[shot] = 2;
                                       MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[174]);
                                    }

                                    MainGameCanvas.level.spawnBurst(this.x[index] + offsetX, this.y[index] + offsetY, 15983453, 20, GameAssets.sprites[205], false);
                                 }
                              } else if(this.currentKind == 29) {
                                 // Kind 29 lobs two shots, at timer 8 and timer 3, thrown upward
                                 // at 7 and then 9 with gravity 1, from different offsets.
                                 if(this.timer[index] == 8) {
                                    int offsetX = this.facing[index] == 1 ? this.width[index] - 20 : 20;
                                    int shot = MainGameCanvas.level.projectiles.spawn(this.x[index] + offsetX, this.y[index] + 16, this.facing[index], 1);
                                    if(shot != -1) {
                                       MainGameCanvas.level.projectiles.damage[shot] = 2;
                                       MainGameCanvas.level.projectiles.velocityY[shot] = -7;
                                       MainGameCanvas.level.projectiles.gravity[shot] = 1;
                                       MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[171]);
                                    }
                                    MainGameCanvas.level.spawnBurst(this.x[index] + offsetX, this.y[index] + 16, 15983453, 20, GameAssets.sprites[205], false);
                                 } else if(this.timer[index] == 3) {
                                    int offsetX = this.facing[index] == 1 ? this.width[index] - 34 : 34;
                                    int shot = MainGameCanvas.level.projectiles.spawn(this.x[index] + offsetX, this.y[index] + 14, this.facing[index], 1);
                                    if(shot != -1) {
                                       MainGameCanvas.level.projectiles.damage[shot] = 2;
                                       MainGameCanvas.level.projectiles.velocityY[shot] = -9;
                                       MainGameCanvas.level.projectiles.gravity[shot] = 1;
                                       MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[171]);
                                    }
                                    MainGameCanvas.level.spawnBurst(this.x[index] + offsetX, this.y[index] + 14, 15983453, 20, GameAssets.sprites[205], false);
                                 }
                              } else if(this.currentState == 21) {
                                 // The boss's state 21 fires one shot every 8 ticks. With a
                                 // 40-tick timer decremented before the test, it fires at 32, 24,
                                 // 16, 8 and 0, and the gravity timer / 6 + 2 is 7, 6, 4, 3 and 2,
                                 // so each shot arcs less than the one before.
                                 if(this.timer[index] % 8 == 0) {
                                    int offsetX = this.facing[index] == 1 ? this.width[index] - 5 : 5;
                                    int shot = MainGameCanvas.level.projectiles.spawn(this.x[index] + offsetX, this.y[index] + 21, this.facing[index], 1);
                                    if(shot != -1) {
                                       MainGameCanvas.level.projectiles.damage[shot] = 3;
                                       MainGameCanvas.level.projectiles.velocityY[shot] = -12;
                                       MainGameCanvas.level.projectiles.gravity[shot] = (byte)(this.timer[index] / 6 + 2);
                                       MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[172]);
                                    }
                                 }
                              } else if(this.currentState == 22) {
                                 // State 22 fires a pair every 8 ticks, thrown downward at 2 and
                                 // 7. Their gravity is timer / 4 + 2 and + 3, for example 10 and
                                 // 11 at timer 32.
                                 if(this.timer[index] % 8 == 0) {
                                    int offsetX = this.facing[index] == 1 ? this.width[index] - 5 : 5;
                                    int shot = MainGameCanvas.level.projectiles.spawn(this.x[index] + offsetX, this.y[index] + 21, this.facing[index], 1);
                                    if(shot != -1) {
                                       MainGameCanvas.level.projectiles.damage[shot] = 4;
                                       MainGameCanvas.level.projectiles.velocityY[shot] = 2;
                                       MainGameCanvas.level.projectiles.gravity[shot] = (byte)(this.timer[index] / 4 + 2);
                                       MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[173]);
                                    }
                                    int secondShot = MainGameCanvas.level.projectiles.spawn(this.x[index] + offsetX, this.y[index] + 21, this.facing[index], 1);
                                    if(secondShot != -1) {
                                       MainGameCanvas.level.projectiles.damage[secondShot] = 4;
                                       MainGameCanvas.level.projectiles.velocityY[secondShot] = 7;
                                       MainGameCanvas.level.projectiles.gravity[secondShot] = (byte)(this.timer[index] / 4 + 3);
                                       MainGameCanvas.level.projectiles.setSprite(secondShot, GameAssets.sprites[173]);
                                    }
                                 }
                              } else if(this.currentState == 23) {
                                 // ring of ten shots around the boss
                                 if(this.timer[index] >= 40 && this.timer[index] % 15 == 0) {
                                    // With an 80-tick timer this fires at 75, 60 and 45, three
                                    // rings in all. The ring centers on the boss, lowered by half
                                    // its bob, and its radius grows with the bob's absolute value.
                                    int centerX = this.x[index] + this.width[index] / 2;
                                    int centerY = this.y[index] + this.width[index] / 2 + Math.abs(this.animPhase[index] / 2);
                                    int halfShotWidth = GameAssets.sprites[173].getWidth() / 2;
                                    int halfShotHeight = GameAssets.sprites[173].getHeight() / 2;

                                    for(int shotIndex = 0; shotIndex < 10; ++shotIndex) {
                                       int radius = this.width[index] / 2 + Math.abs(this.animPhase[index]);
                                       // Shots sit 36 units apart, ten per ring, starting at an
                                       // angle offset by the bob plus 5. The App.cos and App.sin
                                       // results are multiplied by the radius and shifted right by
                                       // 8.
                                       int ringX = App.cos(shotIndex * 36 + Math.abs(this.animPhase[index]) + 5) * radius >> 8;
                                       int ringY = App.sin(shotIndex * 36 + Math.abs(this.animPhase[index]) + 5) * radius >> 8;
                                       int shot = MainGameCanvas.level.projectiles.spawn(centerX - halfShotWidth + ringX, centerY - halfShotHeight + ringY, this.facing[index], 1);
                                       if(shot != -1) {
                                          MainGameCanvas.level.projectiles.damage[shot] = 4;
                                          // Each shot moves outward at half its ring offset, with
                                          // the horizontal part negated when the boss faces left.
                                          MainGameCanvas.level.projectiles.speed[shot] = (byte)(ringX / 2 * (this.facing[index] == 0 ? -1 : 1));
                                          MainGameCanvas.level.projectiles.velocityY[shot] = (byte)(ringY / 2);
                                          MainGameCanvas.level.projectiles.setSprite(shot, GameAssets.sprites[173]);
                                       }
                                    }
                                 }
                              }
                           } else {
                              // When the boss's hurt timer runs out, a level 5 boss at or below
                              // half health, 20 of 40, switches once to state 7. A level 10 boss
                              // enters state 8, or state 7 with an attack delay once at half
                              // health. Either way the generic recovery below is skipped.
                              if(this.currentState == 3 && this.kind[index] == 31) {
                                 if(MainGameCanvas.level.levelNumber == 5 && this.state[index] != 7 && this.hitPoints[index] <= maxHitPoints(this.kind[index]) / 2) {
                                    this.state[index] = 7;
                                    this.updateSprite(index);
                                    continue;
                                 }

                                 if(MainGameCanvas.level.levelNumber == 10) {
                                    this.state[index] = 8;
                                    if(this.hitPoints[index] <= maxHitPoints(this.kind[index]) / 2) {
                                       this.timer[index] = (byte)getAttackDelay(this.kind[index]);
                                       this.state[index] = 7;
                                    }

                                    this.updateSprite(index);
                                    continue;
                                 }
                              }

                              // Recovery: wait the kind's attack delay and return to the resting
                              // state.
                              this.timer[index] = (byte)getAttackDelay(this.kind[index]);
                              this.state[index] = (byte)this.getIdleState(index);
                              this.updateSprite(index);
                           }
                        }
                     } else {
                        // Patrol states 2, 4, 6, 7 and 8. The offset to the player is measured
                        // from the enemy's bottom center.
                        int toPlayerX = MainGameCanvas.level.player.pixelX - (this.x[index] + this.halfWidth[index]);
                        int toPlayerY = MainGameCanvas.level.player.pixelY - (this.y[index] + this.height[index]);
                        boolean facingPlayer = false;
                        // Only the listed kinds can notice the player, and only when it stands on
                        // the side they face. Kinds 20, 21 and 23 keep this false, so they never
                        // start an attack.
                        switch(this.currentKind) {
                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                           if(this.facing[index] == 0) {
                              facingPlayer = toPlayerX < 0;
                           } else {
                              facingPlayer = toPlayerX > 0;
                           }
                           break;
                        default:
                           break;
                        }

                        // After a dive, kind 24 climbs back to homeY one pixel per tick.
                        if(this.kind[index] == 24 && this.y[index] > this.homeY[index]) {
                           --this.y[index];
                        }

                        // Walkers move speed sixteenths of a pixel per tick, doubled in state 4,
                        // and reverse at their limits. Example: speed 8 gives half a pixel per
                        // tick, or a full pixel per tick in state 4.
                        if(this.facing[index] == 1) {
                           if(this.x[index] + this.width[index] < this.rightLimit[index]) {
                              int step = 1;
                              if(this.state[index] == 4) {
                                 step = 2;
                              }

                              this.fixedX[index] += this.speed[index] * step;
                           } else {
                              this.facing[index] = 0;
                           }

                           this.x[index] = this.fixedX[index] >> 4;
                        } else if(this.facing[index] == 0) {
                           if(this.x[index] > this.leftLimit[index]) {
                              int step = 1;
                              if(this.state[index] == 4) {
                                 step = 2;
                              }

                              this.fixedX[index] -= this.speed[index] * step;
                           } else {
                              this.facing[index] = 1;
                           }

                           this.x[index] = this.fixedX[index] >> 4;
                        } else if(this.facing[index] == 2) {
                           if(this.y[index] > this.leftLimit[index]) {
                              --this.y[index];
                           } else {
                              this.facing[index] = 3;
                           }

                           this.yPixel[index] = this.y[index] >> 4;
                        } else if(this.facing[index] == 3) {
                           if(this.y[index] < this.rightLimit[index]) {
                              this.y[index] += 4;
                           } else {
                              this.facing[index] = 2;
                           }
                        }

                        if(this.currentKind == 31) {
                           this.updateBoss(index);
                        }

                        // Kind 22 sees the player only within 96 pixels horizontally and 24
                        // vertically.
                        if(this.currentKind == 22) {
                           facingPlayer = facingPlayer && Math.abs(toPlayerX) < 96 && Math.abs(toPlayerY) < 24;
                        }

                        boolean inRange;
                        // Detection windows: kind 24 needs the player below its feet by up to 96
                        // pixels and no more than 48 pixels ahead; kinds 27 and 29 use 96 by 48
                        // pixels; the boss uses 120 pixels across, with a vertical reach that
                        // depends on its phase; every other kind uses 48 by 24 pixels.
                        if(this.currentKind == 24) {
                           inRange = facingPlayer && (this.facing[index] == 0 ? toPlayerX > -48 : toPlayerX < 48) && toPlayerY > 0 && toPlayerY < 96;
                        } else if(this.currentKind != 27 && this.currentKind != 29) {
                           if(this.currentKind == 31) {
                              boolean inReach = Math.abs(toPlayerY) < this.height[index] + MainGameCanvas.level.player.spriteHeight;
                              if(this.currentState == 7) {
                                 inReach = Math.abs(toPlayerY) < this.height[index] + MainGameCanvas.level.player.spriteHeight || toPlayerY > -24 && toPlayerY < 120 + this.height[index];
                              }

                              if(this.currentState == 8) {
                                 inReach = Math.abs(toPlayerY) < 2 * this.height[index];
                              }

                              inRange = facingPlayer && Math.abs(toPlayerX) < 120 && inReach;
                           } else {
                              inRange = facingPlayer && Math.abs(toPlayerX) < 48 && Math.abs(toPlayerY) < 24;
                           }
                        } else {
                           inRange = facingPlayer && Math.abs(toPlayerX) < 96 && Math.abs(toPlayerY) < 48;
                        }

                        if(inRange) {
                           // The delay only counts down while the player stays in range; once it
                           // reaches 0, the attack state and its duration are set and the image is
                           // refreshed.
                           if(this.timer[index] > 0) {
                              --this.timer[index];
                           } else {
                              int attackState;
                              // The attack state depends on the kind: 4 for kind 22, 20 for kind
                              // 24, 9 for kinds 25 to 30, and for the boss 22 from phase 7, 23
                              // from phase 8, otherwise 21.
                              switch(this.kind[index]) {
                              case '\u0016':
                                 attackState = 4;
                                 break;
                              case '\u0018':
                                 attackState = 20;
                                 break;
                              case '\u0019':
                              case '\u001a':
                              case '\u001b':
                              case '\u001c':
                              case '\u001d':
                              case '\u001e':
                                 attackState = 9;
                                 break;
                              case '\u001f':
                                 if(this.state[index] == 7) {
                                    attackState = 22;
                                 } else if(this.state[index] == 8) {
                                    attackState = 23;
                                 } else {
                                    attackState = 21;
                                 }
                                 break;
                              default:
                                 attackState = 2;
                              }

                              this.state[index] = (byte)attackState;
                              int attackTime;
                              // Attack length in ticks: 15 for kind 22, 80 for the boss's ring
                              // attack, 40 for its other attacks, and 10 otherwise.
                              switch(this.kind[index]) {
                              case '\u0016':
                                 attackTime = 15;
                                 break;
                              case '\u001f':
                                 if(this.state[index] == 23) {
                                    attackTime = 80;
                                 } else {
                                    attackTime = 40;
                                 }
                                 break;
                              default:
                                 attackTime = 10;
                              }

                              this.timer[index] = (byte)attackTime;
                              this.updateSprite(index);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Subtracts damage and chooses the outcome. A defeated enemy is counted and usually knocked
    * away in state 0 or burst in place in state 1. The level 5 boss instead shows a message and
    * enters state 24. A survivor enters the 8-tick hurt state 3 and gets its image refreshed.
    */
   final void onHit(int index, int damage, int direction) {
      this.hitPoints[index] -= damage;
      if(this.hitPoints[index] <= 0) {
         ++MainGameCanvas.level.player.enemiesDefeated;
         switch(this.kind[index]) {
         case '\u0014':
         case '\u0015':
         case '\u0016':
         case '\u0017':
         case '\u0018':
            // Kinds 20 to 24 are always knocked away in state 0, however large the overkill.
            this.state[index] = 0;
            MainGameCanvas.soundManager.playSoundAsync(3, 9, 2);
            break;
         case '\u001f':
            // On level 5 the boss returns early, keeping its current speed for the state 24 exit;
            // on other levels it falls through to the generic handling.
            if(MainGameCanvas.level.levelNumber == 5) {
               MainGameCanvas.messageBox = new TextPager();
               MainGameCanvas.messageBox.load("/201.d", 320 - 2 * GameAssets.panelCapHeight, true);
               this.state[index] = 24;
               return;
            }
         default:
            byte defeatState;
            // An overkill at least as large as full health gives the in-place burst, state 1;
            // otherwise the enemy is knocked away in state 0. Example: a kind 25 enemy (full
            // health 2) at 2 health hit for 2 ends at 0, so state 0; hit for 4 it ends at -2, so
            // state 1.
            if(Math.abs(this.hitPoints[index]) >= maxHitPoints(this.kind[index])) {
               defeatState = 1;
            } else {
               defeatState = 0;
            }

            this.state[index] = defeatState;
            if(this.state[index] == 0) {
               MainGameCanvas.soundManager.playSoundAsync(2, 7, 2);
            }
            break;
         }

         byte sign = 1;
         if(direction == 0) {
            sign = -1;
         }

         // The knock-away moves 3 pixels per tick toward the side given by direction, starting
         // upward at 10 pixels per tick.
         this.speed[index] = (byte)(48 * sign);
         this.velocityY[index] = -10;
      } else {
         // Kinds 20 to 24 take hits silently; higher kinds play a hurt sound.
         switch(this.kind[index]) {
         case '\u0014':
         case '\u0015':
         case '\u0016':
         case '\u0017':
         case '\u0018':
            break;
         default:
            MainGameCanvas.soundManager.playSoundAsync(2, 6, 2);
         }

         this.state[index] = 3;
         this.timer[index] = 8;
         this.updateSprite(index);
      }

   }

   /**
    * Draws a randomly jittered line down from (fromX, fromY), advancing through the steps in 8.8
    * fixed point and drawing a segment to a jittered point after each random pause of up to 29
    * steps. The vertical span is the constant 330, and both ignored parameters are never read. The
    * step count is the larger of |deltaX| and 330, so each step moves at most one pixel on either
    * axis.
    */
   public static void drawJaggedLine(Graphics graphics, int ignoredFirst, int fromX, int fromY, int toX, int ignoredLast) {
      int deltaX = toX - fromX;
      int steps;
      if(Math.abs(deltaX) > Math.abs(330)) {
         steps = Math.abs(deltaX);
      } else {
         steps = Math.abs(330);
      }

      int gap = App.randomBelow(30);
      // 8.8 fixed-point steps along the line
      int stepX = (deltaX << 8 << 8) / (steps << 8);
      // Example: fromX 100 and toX 160 give deltaX 60 and 330 steps, so stepX is (60 << 16) / (330
      // << 8) = 46 and stepY is exactly 256, one pixel per step; after 330 steps x has advanced
      // about 59 pixels.
      int stepY = (330 << 8 << 8) / (steps << 8);
      int posX = fromX << 8;
      // The running y starts at 0 while fromY keeps the caller's value, so the first segment runs
      // from (fromX, fromY) to a point near the top.
      int posY = 0;
      graphics.drawLine(fromX, 0, fromX, 0);

      for(int step = 1; step <= steps; ++step) {
         posX += stepX;
         posY += stepY;
         if(gap > 0) {
            --gap;
         } else {
            gap = App.randomBelow(30);
            // Each new vertex is jittered by randomSigned(5) on both axes and becomes the start of
            // the next segment.
            int nextX = (posX >> 8) + App.randomSigned(5);
            int nextY = (posY >> 8) + App.randomSigned(5);
            graphics.drawLine(fromX, fromY, nextX, nextY);
            fromX = nextX;
            fromY = nextY;
         }
      }

   }

	
}
