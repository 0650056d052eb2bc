/*
 * Runs one level of a side-scrolling shooter. It reads a level stream into scroll entries and a
 * timed table of spawn events. Each tick it moves the player from key input and places up to eight
 * option slots by a formation pattern. It also fires shots, runs the enemy scripts, resolves hits,
 * pickups and scoring, and advances the scroll. Shots and enemies come from two fixed pools of 64
 * reusable Actors. The integer mode drives the player states: 0 play, 1 entry run, 2 blinking but
 * controllable, 3 exploding, 5 leaving. loadPatterns and levelData must be set before reset,
 * because loadLevel reads both through loseLife and loadPattern.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns all per-level state. Actors call back into it through onSpriteEvent and handleCue.
 */
public final class GameLevel {
   public ImageBank spriteSheet;
   public ImageBank levelData;
   public Image barIcon;
   public Image livesIcon;
   public Image numberFont;
   public int score;
   public int level;
   public int lives;
   /**
    * Increases by one each time nextLevel passes level 3.
    */
   public int world;
   // positions are fixed-point with 10 fractional bits
   private int playerX;
   private int playerY;
   private int animFrame;
   /**
    * -1, 0 or 1: shifts the player's frame pair by two frames, giving frames 47/48, 49/50 or
    * 51/52.
    */
   private int turn;
   /**
    * Index 0..5 into the pattern tables; each formation owns eight consecutive entries.
    */
   private int formation;
   /**
    * Next write position in the 32-entry move history; it wraps with % 32.
    */
   private int historyIndex;
   private int mode;
   /**
    * The main cannon fires when shotCounter wraps to 0, so every 3 ticks after reset.
    */
   private int shotInterval;
   private int shotCounter;
   /**
    * Each option fires when fireCounter wraps to 0, so every 7 ticks after reset.
    */
   private int fireInterval;
   private int fireCounter;
   private int stateTimer;
   // ring buffer of the player's recent moves, replayed by the option slots
   private int[] historyX;
   private int[] historyY;
   /**
    * Set to 10 when an option is gained; renderPlayer uses the damaged frame at 2 or less.
    */
   private int[] slotHealth;
   private int[] slotX;
   private int[] slotY;
   private int[] slotAngle;
   /**
    * slotDrawX/Y, slotDrawOffset and slotFrameAngle are recomputed every tick from slotX/Y and the
    * formation. Rendering and option fire both use them.
    */
   private int[] slotDrawX;
   private int[] slotDrawY;
   private int[] slotDrawOffset;
   private int[] slotFrameAngle;
   /**
    * Bit i set means option slot i is alive. Only these slots are drawn, fire and can be hit.
    */
   private int activeMask;
   private int rotation;
   /**
    * Bomb charge, capped at 400; the bomb key needs it full.
    */
   private int energy;
   /**
    * Counted during renderPlayer and read by the next update to speed up charging.
    */
   private int activeCount;
   private Actor[] shots;
   private Actor[] enemies;
   public SceneManager manager;
   private int entryCount;
   private int eventCount;
   /**
    * Per scroll entry: the pixels added to scroll each tick, and the ticks spent in that entry.
    */
   public byte[] scrollSteps;
   private short[] entryDelays;
   private byte[] entryTypes;
   /**
    * Ticks since the current scroll entry began; event times are matched against it.
    */
   private int eventTimer;
   private int scroll;
   private int eventIndex;
   private int entryIndex;
   /**
    * update finishes the level only when this is set and the enemy pool was empty.
    */
   public boolean levelComplete;
   private byte[] eventType;
   private byte[] eventParam;
   private short[] eventY;
   private short[] eventTime;
   private short[] patternX;
   private short[] patternY;
   private short[] patternAngle;
   private byte[] patternFlags;

   /**
    * Allocates every buffer at fixed size up front. Nothing is allocated during play.
    */
   public GameLevel(SceneManager manager) {
      this.manager = manager;
      this.slotHealth = new int[8];
      this.slotX = new int[8];
      this.slotY = new int[8];
      this.slotAngle = new int[8];
      this.slotDrawX = new int[8];
      this.slotDrawY = new int[8];
      this.slotDrawOffset = new int[8];
      this.slotFrameAngle = new int[8];
      this.historyX = new int[32];
      this.historyY = new int[32];
      this.shots = new Actor[64];

      // type -1 marks a free pool slot.
      for(int i = 0; i < 64; ++i) {
         this.shots[i] = new Actor(this);
      }

      this.enemies = new Actor[64];

      for(int i = 0; i < 64; ++i) {
         this.enemies[i] = new Actor(this);
      }

   }

   /**
    * Starts a new game at world 1, level 1. The lives, score and option fields are set after
    * loadLevel, so they replace what loadLevel's respawn left.
    */
   public final void reset() {
      this.world = 1;
      this.loadLevel(1);
      this.score = 0;
      this.fireInterval = 7;
      this.fireCounter = 0;
      this.shotInterval = 3;
      this.shotCounter = 0;
      this.stateTimer = 0;
      this.lives = 2;
      this.activeMask = 0;

      for(int i = 0; i < 8; ++i) {
         this.slotHealth[i] = 10;
      }

   }

   /**
    * Three levels make up a world. Level 3 goes to level 1 of the next world, so only level data
    * 0..2 is ever opened.
    */
   public final void nextLevel() {
      if(this.level >= 3) {
         ++this.world;
         this.level = 1;
      } else {
         ++this.level;
      }

      this.loadLevel(this.level);
      this.stateTimer = 0;
   }

   /**
    * Frees both pools at once. Slots are never compacted, so the pools keep their indices.
    */
   private void clearSprites() {
      for(int i = 0; i < 64; ++i) {
         this.shots[i].type = -1;
      }

      for(int i = 0; i < 64; ++i) {
         this.enemies[i].type = -1;
      }

   }

   // every 20000 points grants an extra life
   private void addScore(int points) {
      // Example: a score of 19800 plus 500 gives 20300, which crosses from band 0 into band 1 and
      // adds a life. A call gains at most one life, and none once lives reach 9.
      int oldBand = this.score / 20000;
      this.score += points;
      if(this.score / 20000 > oldBand && this.lives < 9) {
         ++this.lives;
      }

   }

   /**
    * Resets the level cursors, then parses the stream. The stream holds an unsigned-byte entry
    * count and a short event count, then per entry a byte step, a short delay and a byte type,
    * then per event a byte type, a byte param, a short y and a short time.
    */
   private void loadLevel(int level) {
      this.level = level;
      this.manager.bank.setFrame(this.level - 1);
      // The increment cancels loseLife's decrement, so the respawn reset costs no life.
      ++this.lives;
      this.loseLife();
      this.clearSprites();
      this.entryIndex = 0;
      this.eventTimer = 0;
      this.scroll = 0;
      this.eventIndex = 0;
      this.levelComplete = false;
      this.scrollSteps = null;
      this.entryDelays = null;
      this.entryTypes = null;
      this.eventType = null;
      this.eventParam = null;
      this.eventY = null;
      this.eventTime = null;
      // Level numbers start at 1 and the data index at 0.
      DataInputStream in = this.levelData.openLevel(level - 1);

      try {
         this.entryCount = in.readUnsignedByte();
         this.eventCount = in.readShort();
         this.scrollSteps = new byte[this.entryCount];
         this.entryDelays = new short[this.entryCount];
         this.entryTypes = new byte[this.entryCount];

         for(int i = 0; i < this.entryCount; ++i) {
            this.scrollSteps[i] = in.readByte();
            this.entryDelays[i] = in.readShort();
            this.entryTypes[i] = in.readByte();
         }

         this.eventType = new byte[this.eventCount];
         this.eventParam = new byte[this.eventCount];
         this.eventY = new short[this.eventCount];
         this.eventTime = new short[this.eventCount];

         for(int i = 0; i < this.eventCount; ++i) {
            this.eventType[i] = in.readByte();
            this.eventParam[i] = in.readByte();
            this.eventY[i] = in.readShort();
            this.eventTime[i] = in.readShort();
         }
      } catch (Exception e) {
      }

      this.levelData.close();
      // Each level opens with the task-start scene, in which updateTaskStart runs the entry
      // animation.
      this.manager.nextScene = SceneManager.SCENE_TASK_START;
   }

   /**
    * Draws in back-to-front order: background, player and options, enemies, shots, then the HUD on
    * top.
    */
   public final void render(Graphics g) {
      this.manager.fillScreen(g, 0);
      // Two copies 176 px apart wrap the background. With scroll 40, they are drawn at x -40 and x
      // 136. Anchor 20 is TOP|LEFT.
      g.drawImage(this.manager.bank.currentImage, -this.scroll, 44, 20);
      g.drawImage(this.manager.bank.currentImage, 176 - this.scroll, 44, 20);
      this.renderPlayer(g);

      for(int i = 0; i < 64; ++i) {
         if(this.enemies[i].type >= 0) {
            this.enemies[i].draw(g);
         }
      }

      for(int i = 0; i < 64; ++i) {
         if(this.shots[i].type >= 0) {
            this.shots[i].draw(g);
         }
      }

      this.renderHud(g);
   }

   private void renderHud(Graphics g) {
      g.drawImage(this.livesIcon, 56, 2, 24);
      SceneManager.drawClipped(g, this.numberFont, 56, 2, 0, this.lives * 11, 9, 11);
      g.drawImage(this.barIcon, 2, 210, 20);
      // Black strip over the uncharged part of the bar. Energy 400 gives width 0, energy 200 gives
      // 25 px, and energy 0 gives 50 px.
      int width = (400 - this.energy) * 50 / 400;
      g.setColor(0);
      g.fillRect(4, 212, width, 3);

      SceneManager.drawNumber(g, this.numberFont, this.score, 9, 95, 2, -1);
   }

   /**
    * Also recounts activeCount as a side effect. Fixed-point positions are shifted down by 10 and
    * drawn 68 px lower, centred with anchor 3 (HCENTER|VCENTER).
    */
   private void renderPlayer(Graphics g) {
      this.activeCount = 0;

      for(int i = 0; i < 8; ++i) {
         if((this.activeMask & 1 << i) != 0) {
            ++this.activeCount;
            // Frame 53 is a healthy option and frame 55 a damaged one.
            this.spriteSheet.setFrame(53 + (this.slotHealth[i] > 2?0:2));
            g.drawImage(this.spriteSheet.currentImage, this.slotDrawX[i] >> 10, (this.slotDrawY[i] >> 10) + 68, 3);
         }
      }

      switch(this.mode) {
      case 0:
         // animFrame changes on each render, so the two-frame animation follows the draw rate.
         ++this.animFrame;
         this.animFrame &= 1;
         this.spriteSheet.setFrame(49 + this.turn * 2 + this.animFrame);
         g.drawImage(this.spriteSheet.currentImage, this.playerX >> 10, (this.playerY >> 10) + 68, 3);
         return;
      case 1:
      case 2:
      case 5:
         // blink while respawning or leaving the level
         ++this.animFrame;
         this.animFrame &= 1;
         // Drawn only on every other render, always with the first frame of the pair.
         if(this.animFrame == 0) {
            this.spriteSheet.setFrame(49 + this.turn * 2 + this.animFrame);
            g.drawImage(this.spriteSheet.currentImage, this.playerX >> 10, (this.playerY >> 10) + 68, 3);
            return;
         }
         break;
      case 3:
         // The explosion cycles frames 3 to 6 using the low two bits of stateTimer.
         this.spriteSheet.setFrame(3 + (this.stateTimer & 3));
         g.drawImage(this.spriteSheet.currentImage, this.playerX >> 10, (this.playerY >> 10) + 68, 3);
      // Mode 4, and mode 3 after its draw, show no player.
      case 4:
      default:
         return;
      }
   }

   /**
    * Ignored in the odd modes 1, 3 and 5. The -1..-4 codes and the digit characters '1'..'9' map
    * to eight directions at 4 px per call.
    */
   public final void handleKey(int key) {
      if((this.mode & 1) == 1) {
         return;
      }

      switch(key) {
      case -4:
      case 54:
         this.turn = 0;
         this.moveBy(4096, 0);
         return;
      case -3:
      case 52:
         this.turn = 0;
         this.moveBy(-4096, 0);
         return;
      case -2:
      case 56:
         this.turn = 1;
         this.moveBy(0, 4096);
         return;
      case -1:
      case 50:
         this.turn = -1;
         this.moveBy(0, -4096);
         return;
      case 49:
         this.turn = -1;
         // 2896 is about 4096/√2, so a diagonal step also covers about 4 px.
         this.moveBy(-2896, -2896);
         return;
      case 51:
         this.turn = -1;
         this.moveBy(2896, -2896);
         return;
      case 55:
         this.turn = 1;
         this.moveBy(-2896, 2896);
         return;
      case 57:
         this.turn = 1;
         this.moveBy(2896, 2896);
         return;
      default:
         // Any other key still records a zero move, so the history ring gains one entry per call
         // even when the player stands still.
         this.turn = 0;
         this.moveBy(0, 0);
      }
   }

   /**
    * Clamps, moves and records the actual step in the history ring. Each check looks at the
    * position before the move, so the player can pass a limit by up to one step. Example: x at 158
    * px plus 4 px gives 162 px.
    */
   private void moveBy(int dx, int dy) {
      // The vertical range is 8..120 px.
      if(this.playerY <= 8192 && dy < 0) {
         dy = 0;
      }

      if(this.playerY >= 122880 && dy > 0) {
         dy = 0;
      }

      // The horizontal range is 16..160 px. In mode 5 the right limit is lifted so the player can
      // leave the screen.
      if(this.playerX <= 16384 && dx < 0) {
         dx = 0;
      }

      if(this.playerX >= 163840 && dx > 0 && this.mode != 5) {
         dx = 0;
      }

      this.playerX += dx;
      this.playerY += dy;
      // The delta after clamping is stored, so options replay what the player really moved.
      this.historyX[this.historyIndex] = dx;
      this.historyY[this.historyIndex] = dy;
      ++this.historyIndex;
      this.historyIndex %= 32;
   }

   /**
    * -6 requests the pause scene. '#' and '*' cycle the formation forward and back, since +5 mod 6
    * is -1. '0' fires the bomb.
    */
   public final void handleSoftKey(int key) {
      if((this.mode & 1) == 1) {
         return;
      }

      switch(key) {
      case -6:
         this.manager.nextScene = SceneManager.SCENE_PAUSE;
      default:
         break;
      case 35:
         ++this.formation;
         this.formation %= 6;
         // Rebuilds every slot around the player's current position.
         this.loadPattern(this.formation);
         return;
      case 42:
         this.formation += 5;
         this.formation %= 6;
         this.loadPattern(this.formation);
         return;
      case 48:
         if(this.energy < 400) {
            return;
         }

         // The bomb fires up to eight shots of type 8 in a column from y 8 to 120 px at the
         // player's x. It stops early if the shot pool is full.
         for(int y = 8; y < 128; y += 16) {
            int slot;
            if((slot = this.freeShotSlot()) < 0) {
               break;
            }

            this.shots[slot].init(8, -1, -1, this.playerX, y << 10, 6, -1, -1);
         }

         this.energy = 0;
      }

   }

   /**
    * Runs only the player and options until the manager's frame counter reaches 24, then switches
    * to the playing scene.
    */
   public final void updateTaskStart() {
      ++this.manager.frameCounter;
      this.updatePlayer();
      if(this.manager.frameCounter >= 24) {
         this.manager.nextScene = SceneManager.SCENE_PLAYING;
      }

   }

   /**
    * Keeps the player and options animating while no enemies or events are processed.
    */
   public final void onIdle() {
      ++this.manager.frameCounter;
      this.updatePlayer();
   }

   /**
    * Tick order: charge energy, move the player and fire the options, fire the main shot, then run
    * enemies, shots, option hits, player contact, events and scroll.
    */
   public final void update() {
      // Each active option speeds up charging. Three options add 4 per tick, so the bar fills from
      // 0 in 100 ticks.
      this.energy += this.activeCount + 1;
      if(this.energy > 400) {
         this.energy = 400;
      }

      this.updatePlayer();
      if((this.mode & 1) == 0) {
         ++this.shotCounter;
         this.shotCounter %= this.shotInterval;
         if(this.shotCounter == 0) {
            int slot;
            if((slot = this.freeShotSlot()) >= 0) {
               this.shots[slot].init(4, -1, -1, this.playerX, this.playerY, 6, -1, -1);
            }
         }
      }

      // Set from the pool state before this tick's removals and spawns.
      boolean noEnemies = true;

      for(int i = 0; i < 64; ++i) {
         if(this.enemies[i].type >= 0) {
            noEnemies = false;
            this.enemies[i].runScript();
            // Flag 1 removes an enemy once it leaves the playfield box; flag 8 makes it spawn
            // every spawnInterval ticks, so spawnInterval must not be zero.
            if((this.enemies[i].flags & 1) != 0 && !Actor.overlaps(this.enemies[i].posX, this.enemies[i].posY, -10240, 0, 190464, 131072)) {
               this.enemies[i].clearAction();
            } else if((this.enemies[i].flags & 8) != 0) {
               ++this.enemies[i].elapsed;
               this.enemies[i].elapsed %= this.enemies[i].spawnInterval;
               if(this.enemies[i].elapsed == 0) {
                  this.spawnEnemy(this.enemies[i]);
               }
            }
         }
      }

      for(int i = 0; i < 64; ++i) {
         if(this.shots[i].type >= 0) {
            this.shots[i].runScript();
            if(Actor.overlaps(this.shots[i].posX, this.shots[i].posY, 0, 0, 180224, 131072)) {
               int target = 0;

               while(target < 64) {
                  // Shots with flag 32 pierce: they hit every overlapping enemy and also hit
                  // enemies with flag 2. Other shots skip flag-2 enemies and stop at their first
                  // hit.
                  if(this.enemies[target].type >= 0 && ((this.shots[i].flags & 32) != 0 || (this.enemies[target].flags & 2) <= 0) && this.enemies[target].collidesWith(this.shots[i])) {
                     this.onShotHit(this.enemies[target], this.shots[i]);
                     if((this.shots[i].flags & 32) == 0) {
                        break;
                     }
                  }

                  ++target;
               }
            } else {
               this.shots[i].clearAction();
            }
         }
      }

      for(int i = 0; i < 8; ++i) {
         if((this.activeMask & 1 << i) != 0) {
            for(int j = 0; j < 64; ++j) {
               // Only enemies with flag 16 and positive damage hurt options, each costing
               // its damage in health and being removed on contact.
               if(this.enemies[j].type >= 0 && this.enemies[j].damage > 0 && (this.enemies[j].flags & 16) != 0 && this.enemies[j].overlapsBox(this.slotX[i], this.slotY[i], 2048, 2048)) {
                  this.slotHealth[i] -= this.enemies[j].damage;
                  this.enemies[j].clearAction();
                  if(this.slotHealth[i] <= 0) {
                     // Subtracting clears bit i, since the bit is known to be set.
                     this.activeMask -= 1 << i;
                     break;
                  }
               }
            }
         }
      }

      for(int i = 0; i < 64; ++i) {
         // Negative damage marks pickups handled in onPlayerContact; any positive value destroys
         // the player.
         if(this.enemies[i].type >= 0 && this.enemies[i].damage != 0 && this.enemies[i].overlapsBox(this.playerX, this.playerY, 12288, 3072)) {
            this.onPlayerContact(this.enemies[i]);
         }
      }

      // an event with zero y attaches a follow-up to the most recently spawned enemy
      int slot = 0;
      // The slot starts at 0, so a zero-y event before any spawn in this tick attaches to
      // enemies[0].
      int event = this.eventIndex;

      // event and eventIndex advance together. Only events at the cursor whose time equals the
      // current entry's tick count are processed.
      while(event < this.eventCount && this.eventTime[event] == this.eventTimer) {
         if(this.eventY[event] == 0) {
            this.enemies[slot].followUpEvent = event;
            ++this.eventIndex;
         } else {
            if((slot = this.freeEnemySlot()) < 0) {
               // When the pool is full, the loop stops with eventIndex left on this event. It runs
               // again only on a tick when its time matches the entry tick count.
               break;
            }

            if(this.eventY[event] > 0) {
               // A positive y spawns at x 176 px heading 4 at that y in px; a negative one
               // spawns at x 0 heading 6 at its magnitude.
               this.enemies[slot].init(this.eventType[event], event, this.eventParam[event], 180224, this.eventY[event] << 10, 4, 0, 0);
            } else {
               this.enemies[slot].init(this.eventType[event], event, this.eventParam[event], 0, -this.eventY[event] << 10, 6, 0, 0);
            }

            ++this.eventIndex;
         }

         ++event;
      }

      ++this.eventTimer;
      // After entryDelays ticks, the next entry starts, and the entries wrap back to the first.
      if(this.eventTimer >= this.entryDelays[this.entryIndex]) {
         this.eventTimer = 0;
         ++this.entryIndex;
         if(this.entryIndex >= this.entryCount) {
            this.entryIndex = 0;
         }
      }

      // Scroll stays below 176 for non-negative steps, which matches the two-copy background wrap.
      this.scroll += this.scrollSteps[this.entryIndex];
      this.scroll %= 176;
      if(noEnemies && this.levelComplete) {
         this.manager.nextScene = SceneManager.SCENE_TASK_COMPLETE;
         this.mode = 5;
         this.clearSprites();
      }

   }

   /**
    * Negative damage selects a pickup. -3 scores 500 and -2 scores 5000, each starting its own
    * script. -1 restores the lowest free option slot with health 10, and nothing is gained when
    * all eight are active.
    */
   private void onPlayerContact(Actor actor) {
      switch(actor.damage) {
      case -3:
         this.addScore(500);
         actor.startScript(15);
         return;
      case -2:
         this.addScore(5000);
         actor.startScript(16);
         return;
      case -1:
         for(int i = 0; i < 8; ++i) {
            if((this.activeMask & 1 << i) == 0) {
               this.activeMask |= 1 << i;
               this.slotHealth[i] = 10;
               break;
            }
         }

         actor.clearAction();
         return;
      default:
         // Has effect only in mode 0, so modes 1 and 2 cannot be hit.
         this.explode();
      }
   }

   /**
    * Steps the player's state machine, then moves, places and fires the options.
    */
   private void updatePlayer() {
      switch(this.mode) {
      // Entry run from x 0. On ticks 1..10 it moves right by 1..10 px, 55 px in all. On ticks
      // 11..24 it moves back 2 px each, ending at 27 px. Then 33 ticks of mode 2 follow before
      // mode 0.
      case 1:
         this.turn = 0;
         ++this.stateTimer;
         if(this.stateTimer < 11) {
            this.moveBy(this.stateTimer << 10, 0);
         } else {
            this.moveBy(-2048, 0);
         }

         if(this.stateTimer >= 24) {
            this.mode = 2;
            this.stateTimer = 0;
         }
         break;
      case 2:
         ++this.stateTimer;
         if(this.stateTimer > 32) {
            this.stateTimer = 0;
            this.mode = 0;
         }
         break;
      case 3:
         // After 9 exploding ticks, loseLife respawns the player or ends the game.
         ++this.stateTimer;
         if(this.stateTimer > 8) {
            this.loseLife();
         }
         break;
      case 4:
      default:
         break;
      case 5:
         this.turn = 0;
         // Leaving the level moves right 16 px per tick.
         this.moveBy(16384, 0);
      }

      if(this.formation == 0) {
         int index = this.historyIndex;

         // With formation 0 the slots trail as a snake: slots 0 and 1 replay the latest recorded
         // move, slots 2 and 3 the one before, and so on back through the ring.
         for(int i = 0; i < 8; ++i) {
            // Example: slot 0 reads historyIndex-1 and slot 2 reads historyIndex-2, each taken mod
            // 32.
            if((i & 1) == 0) {
               index += 31;
               index %= 32;
            }

            this.slotX[i] += this.historyX[index];
            this.slotY[i] += this.historyY[index];
         }
      } else {
         // Other formations apply only the latest move to every slot, so the formation moves
         // rigidly with the player.
         int last = (this.historyIndex + 31) % 32;

         for(int i = 0; i < 8; ++i) {
            this.slotX[i] += this.historyX[last];
            this.slotY[i] += this.historyY[last];
         }
      }

      // Each step is 15° in the angle formulas, so a full orbit takes 24 ticks.
      ++this.rotation;
      this.rotation %= 24;

      for(int i = 0; i < 8; ++i) {
         this.slotDrawX[i] = this.slotX[i];
         this.slotDrawY[i] = this.slotY[i];
         this.slotFrameAngle[i] = AngleTable.normalize(this.slotAngle[i]);
         this.slotDrawOffset[i] = 0;
         int dx = this.slotX[i] - this.playerX;
         int dy = this.slotY[i] - this.playerY;
         // Bit 6 of the flags gives reverse as 0 or 2. So 1 - reverse flips the spin sign, and
         // reverse * 45 adds a 90° phase. The low six bits pick the motion kind: 1, 2, 4 or 16.
         int reverse = (this.patternFlags[this.formation * 8 + i] & 64) >> 5;
         int angle;
         int spin;
         switch(this.patternFlags[this.formation * 8 + i] & 63) {
         case 1:
            // Formation 0 uses the slot's y offset as radius on both axes.
            if(this.formation == 0) {
               // The slot circles the player at radius |dy|, starting at 90° and stepping back 15°
               // per tick. The >> 10 removes the table's fixed-point scale.
               angle = AngleTable.normalize(-15 * (this.rotation % 24) + 90);
               this.slotDrawX[i] = AngleTable.cosOf(angle) * dy >> 10;
               this.slotDrawX[i] += this.playerX;
               this.slotDrawY[i] = dy * AngleTable.sinOf(angle) >> 10;
               this.slotDrawY[i] += this.playerY;
            } else {
               // Other formations orbit at a fixed radius, ignoring the slot's offset.
               spin = AngleTable.normalize(15 * (this.rotation % 24) * (1 - reverse));
               this.slotFrameAngle[i] = AngleTable.normalize(this.slotAngle[i] + spin);
               this.slotDrawX[i] = 24 * AngleTable.cosOf(this.slotFrameAngle[i]) + this.playerX;
               this.slotDrawY[i] = 24 * AngleTable.sinOf(this.slotFrameAngle[i]) + this.playerY;
            }
            break;
         case 2:
            // Only the facing turns. The slot keeps its position, and each slot's phase is offset
            // by 3 steps, or 45°.
            spin = AngleTable.normalize(15 * ((this.rotation + i * 3) % 24) * (1 - reverse));
            this.slotFrameAngle[i] = AngleTable.normalize(this.slotAngle[i] + spin);
            break;
         case 4:
            // x swings along the slot's own x offset, like a ring seen edge-on. The perpendicular
            // part goes into slotDrawOffset, and the facing points out from the player.
            angle = AngleTable.normalize(15 * (this.rotation % 24) + reverse * 45);
            this.slotDrawX[i] = AngleTable.cosOf(angle) * dx >> 10;
            this.slotDrawX[i] += this.playerX;
            this.slotDrawOffset[i] = dx * AngleTable.sinOf(angle) >> 10;
            this.slotFrameAngle[i] = AngleTable.angleTo(this.slotDrawX[i] - this.playerX, this.slotDrawY[i] - this.playerY);
            break;
         case 16:
            // Same as kind 4 but on the y axis. Slots whose base angle is 0 or 180 keep that
            // facing.
            angle = AngleTable.normalize(15 * (this.rotation % 24) + reverse * 45);
            this.slotDrawY[i] = AngleTable.cosOf(angle) * dy >> 10;
            this.slotDrawY[i] += this.playerY;
            this.slotDrawOffset[i] = dy * AngleTable.sinOf(angle) >> 10;
            if(this.slotFrameAngle[i] == 0 || this.slotFrameAngle[i] == 180) {
               continue;
            }

            this.slotFrameAngle[i] = AngleTable.angleTo(this.slotDrawX[i] - this.playerX, this.slotDrawY[i] - this.playerY);
         }
      }

      if((this.mode & 1) == 0) {
         ++this.fireCounter;
         this.fireCounter %= this.fireInterval;
         if(this.fireCounter == 0) {
            for(int i = 0; i < 8; ++i) {
               if((this.activeMask & 1 << i) != 0) {
                  int slot;
                  if((slot = this.freeShotSlot()) < 0) {
                     return;
                  }

                  // Each option's shot leaves from its drawn position along its frame angle.
                  this.shots[slot].init(3, -1, 3, this.slotDrawX[i], this.slotDrawY[i], 6, this.slotFrameAngle[i], 9);
               }
            }

         }
      }
   }

   /**
    * The options become type-11 actors running script 17 at their logical positions, and all
    * options are lost.
    */
   private void explode() {
      if(this.mode == 0) {
         this.mode = 3;

         for(int i = 0; i < 8; ++i) {
            if((this.activeMask & 1 << i) != 0) {
               int slot;
               if((slot = this.freeEnemySlot()) < 0) {
                  break;
               }

               this.enemies[slot].init(11, -1, 17, this.slotX[i], this.slotY[i], 4, 0, 0);
            }
         }

         this.activeMask = 0;
         this.stateTimer = 0;
      }
   }

   /**
    * Respawns at x 0, y 64 px in formation 0 with full energy. If lives run out it requests game
    * over and keeps lives at 0.
    */
   private void loseLife() {
      --this.lives;
      if(this.lives < 0) {
         this.manager.nextScene = SceneManager.SCENE_GAME_OVER;
         this.lives = 0;
      } else {
         this.mode = 1;
         this.playerX = 0;
         this.playerY = 65536;
         this.stateTimer = 0;
         this.activeCount = 0;
         this.loadPattern(0);
         // The next increment wraps this to 5 (101 % 24).
         this.rotation = 100;
      }

      this.energy = 400;
   }

   /**
    * Returns the lowest free index, or -1 when all 64 are in use. Every caller checks for -1.
    */
   private int freeShotSlot() {
      for(int i = 0; i < 64; ++i) {
         if(this.shots[i].type < 0) {
            return i;
         }
      }

      return -1;
   }

   private int freeEnemySlot() {
      for(int i = 0; i < 64; ++i) {
         if(this.enemies[i].type < 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Table values are shifted left by 2 into fixed point, so one unit is 1/256 px. Example: 2560
    * becomes a 10 px offset from the player.
    */
   private void loadPattern(int pattern) {
      this.formation = pattern;

      for(int i = 0; i < 8; ++i) {
         this.slotX[i] = (this.patternX[pattern * 8 + i] << 2) + this.playerX;
         this.slotY[i] = (this.patternY[pattern * 8 + i] << 2) + this.playerY;
         this.slotAngle[i] = AngleTable.normalize(this.patternAngle[pattern * 8 + i]);
      }

   }

   /**
    * Reads 48 records (six formations of eight slots), each a short x, a short y, a short angle
    * and a byte flags. A failed read leaves the later records at zero.
    */
   public final void loadPatterns(DataInputStream in) {
      this.patternX = new short[48];
      this.patternY = new short[48];
      this.patternAngle = new short[48];
      this.patternFlags = new byte[48];

      try {
         for(int i = 0; i < 48; ++i) {
            this.patternX[i] = in.readShort();
            this.patternY[i] = in.readShort();
            this.patternAngle[i] = in.readShort();
            this.patternFlags[i] = in.readByte();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Handles numbered events raised by an actor.
    */
   public final void onSpriteEvent(Actor actor, int event) {
      int slot;
      switch(event) {
      // A ring of eight type-7 actors at headings 0, 45 … 315. The source is removed only if all
      // eight spawned.
      case 58:
         for(int i = 0; i < 8; ++i) {
            if((slot = this.freeEnemySlot()) < 0) {
               return;
            }

            this.enemies[slot].init(7, -1, -1, actor.posX, actor.posY, 6, i * 45, 4);
         }

         actor.clearAction();
         return;
      case 68:
         for(int i = 0; i < 4; ++i) {
            if((slot = this.freeEnemySlot()) < 0) {
               return;
            }

            int random = SceneManager.nextRandom();
            // Random bits 0..4 and 8..12 each give an offset of -15..16 px. Example: 0x0A05 gives
            // x -10 px and y -5 px.
            this.enemies[slot].init(18, -1, 33, actor.posX + ((random & 31) - 15 << 10), actor.posY + (((random & 0x1f00) >> 8) - 15 << 10), 4, -1, -1);
         }

         actor.clearAction();
      default:
         break;
      case 101: {
         // The actor's y in pixels picks a row. The row sets its angle in 45° steps, and it moves
         // to (88, 64) px with its elapsed count staggered by 8 per row.
         int row = (actor.posY >> 10) - 1;
         actor.angle = AngleTable.normalize(row * 45);
         actor.posX = 90112;
         actor.posY = 65536;
         actor.elapsed = row * 8;
         return;
      }
      case 102: {
         int random = SceneManager.nextRandom();
         // On 3 ticks in 4 it steps 4 px toward the player's y, otherwise 4 px away. The result is
         // held within 16..112 px.
         if((random & 3) == 0) {
            actor.posY += this.playerY > actor.posY?-4096:4096;
         } else {
            actor.posY += this.playerY < actor.posY?-4096:4096;
         }

         if(actor.posY < 16384) {
            actor.posY = 16384;
         }

         if(actor.posY > 114688) {
            actor.posY = 114688;
         }

         // actor.spawnEvent must be a valid event index here.
         actor.frameOffset = (byte)(this.eventParam[actor.spawnEvent] - 41);
         return;
      }
      case 111:
         // The frame offset comes from the spawn event's param, four frames per step.
         actor.frameOffset = (byte)((this.eventParam[actor.spawnEvent] - 37) * 4);
      }

   }

   /**
    * Cue 1 turns an actor with a pending follow-up event into that event's actor in place and
    * returns false. Any other case returns true.
    */
   public final boolean handleCue(Actor actor, int cue) {
      boolean result = true;
      switch(cue) {
      case 1:
         if(actor.followUpEvent >= 0) {
            actor.init(this.eventType[actor.followUpEvent], actor.followUpEvent, this.eventParam[actor.followUpEvent], actor.posX, actor.posY, 4, 0, 0);
            result = false;
         }
      default:
         return result;
      }
   }

   /**
    * Called on each spawn-interval tick of a flag-8 enemy. Does nothing when the enemy pool is
    * full.
    */
   private void spawnEnemy(Actor actor) {
      int slot;
      if((slot = this.freeEnemySlot()) < 0) {
         return;
      }

      switch(actor.type) {
      case 21:
         // The child appears 16 px beside the parent, to the left for heading 4 and to the right
         // for heading 6. Its script follows the spawn event's param.
         this.enemies[slot].init(9, -1, 10 + (this.eventParam[actor.spawnEvent] - 41), actor.posX + (actor.heading - 5 << 14), actor.posY, actor.heading, -1, -1);
         return;
      case 22:
         switch(actor.scriptIndex) {
         case 46:
            this.enemies[slot].init(5, -1, 6, actor.posX - 28672, actor.posY, 4, -1, -1);
            return;
         case 47:
            this.enemies[slot].init(6, -1, 7, actor.posX, actor.posY + 16384, actor.heading, -1, -1);
         default:
            return;
         }
      default:
         // By default the spawner fires a type-3 shot aimed at the player's current position.
         int angle = AngleTable.angleTo(this.playerX - actor.posX, this.playerY - actor.posY);
         this.enemies[slot].init(3, -1, 4, actor.posX, actor.posY, 6, angle, 5);
      }
   }

   private void onShotHit(Actor target, Actor shot) {
      // Zeroing points makes any later kill of the same target score 0.
      target.hitPoints -= shot.damage;
      if(target.hitPoints <= 0) {
         // A kill scores points × 100 and starts action (1, 1).
         this.addScore(target.points * 100);
         target.setAction(1, 1);
         target.points = 0;
      } else {
         // A target that survives reacts by type: types 17 and 20 start a script, and types 21 and
         // 22 change their frame offset.
         switch(target.type) {
         case 17:
            target.startScript(31);
         default:
            break;
         case 20:
            target.startScript(40);
            break;
         case 21:
            target.frameOffset = 2;
            break;
         case 22:
            target.frameOffset = 1;
         }
      }

      // Piercing shots survive the hit and go on to further targets.
      if((shot.flags & 32) == 0) {
         shot.clearAction();
      }

   }
}
