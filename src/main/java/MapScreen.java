/*
 * Runs the field map. loadStep loads a map, its monster kinds and its sprites from resources over
 * several calls. Then each update moves the hero from the last key, runs every sprite's state
 * machine, draws tiles, sprites and the HUD, and plays queued messages, menus and NPC dialogs.
 * keyPressed turns keys into actions by state: 1 is play, 2 and 3 the two menus, 11 a dialog, 12
 * the ending pages and 50 a message leading into a dialog. Most game data lives on the shared
 * GameScreen, whose menu screen changes screens. A message queue stalls play and, once empty,
 * applies pendingEvent: a map transition, a save or the ending.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * World positions are pixels on a grid of 20-pixel tiles, and screen positions subtract cameraX
 * and cameraY. Directions are 0 right, 1 up, 2 left and 3 down. An animation action index is
 * facing * 5 + pose, so each facing owns five actions.
 */
public final class MapScreen {
   // x/y pixel positions of the four town NPCs
   public short[] npcPositions = new short[]{102, 51, 162, 211, 322, 211, 242, 311};
   /**
    * Left edge of the view in world pixels. loadMap and movePlayer clamp it so the view stays
    * inside a map at least one screen wide.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Top-left of the hero in world pixels. Tile, exit and sprite-blocking checks treat the hero as
    * a 20 x 20 box, while sprite attacks test a 20 x 30 box starting 4 pixels higher.
    */
   public int playerX;
   public int playerY;
   /**
    * Hero position on screen. drawHero writes it each frame, and update reads it afterwards to
    * draw the swing effect at the same spot.
    */
   public int heroScreenX;
   public int heroScreenY;
   /**
    * FrameData objects in spawn-entry order, so element i came from spawnData entry i. It is null
    * on the town map and between loads, and spriteCount is then 0, so the per-sprite loops do not
    * touch it.
    */
   public Vector sprites;
   /**
    * One SpriteSheet per monster kind of the current map, indexed by a sprite's kindSlot, like
    * roleImages and kindInfo.
    */
   public SpriteSheet[] animations;
   public byte spriteCount;
   /**
    * Five bytes per monster kind of the map: kind, palette, role, attack delay and level. Each row
    * is handed to every FrameData built for that kind.
    */
   public byte[][] kindInfo = null;
   /**
    * Frames left for the enemy hp bar. hitSprite sets it to 15 on a non-fatal hit, and update
    * counts it down only while no message is queued.
    */
   public byte hpBarTimer;
   public int enemyHp;
   public int enemyMaxHp;
   /**
    * Chooses what a dialog does on confirm or after its last page. In a choice dialog, values
    * below 110 open page dialogAction - 83, so 101 opens 18. Values 10, 12, 13 and 14 queue
    * follow-up messages or travel. 110 and other values above 100 just close.
    */
   public int dialogAction;
   /**
    * True for NPC dialogs whose confirm key opens a screen and whose cancel key closes them. False
    * for story pages, which advance page by page and ignore cancel.
    */
   public boolean choiceDialog;
   /**
    * Index into scriptText of the first line of the page on show. Pages are three lines, so moving
    * on adds 3, and scriptId / 3 picks the speaker.
    */
   public int scriptId;
   /**
    * Pages still to show after the current one. Confirm decrements it, and at 0 the next confirm
    * ends the dialog.
    */
   public byte pagesLeft;
   /**
    * Read by update when the message queue empties. 10 returns the dead hero to town, 20 saves and
    * opens page 1, 9 starts the ending, and other positive values travel to town with a title. 0
    * does nothing.
    */
   public byte pendingEvent;
   /**
    * Tile sheet for the base layer. tileSheetOverlay either loads its own sheet or, when the map
    * names none, shares this image.
    */
   public Image tileSheetMain = null;
   public Image tileSheetOverlay = null;
   public Image[] roleImages = null;
   public Image effectImage = null;
   public Image interfaceImage = null;
   public Image numberImage = null;
   public Image skillImage = null;
   public Image hpMpImage = null;
   public Image npcImage = null;
   public Image menuBoxImage = null;
   public Image arrowImage = null;
   /**
    * Scratch grid of tiles already tried by moveSprite's path search. It is reallocated for each
    * search and also read by canWalk when avoidVisited is set.
    */
   public boolean[][] visited;
   /**
    * Stops hero input, sprite logic and sprite animation while a message, menu, dialog or the
    * ending is shown. Drawing goes on.
    */
   public boolean actionPending;
   /**
    * Highlighted menu entry, counted from 0. keyPressed wraps it modulo the entry count after each
    * menu key.
    */
   public byte menuCursor;
   /**
    * Last key code seen in play. It persists across frames, so updatePlayer repeats its action
    * until another key replaces it or an exit clears it to 0.
    */
   public byte lastKey;
   /**
    * Frames of screen shake. While it is above 0 the hero animation does not advance, odd values
    * flash the screen, and a queued message leaves the hero's pose alone.
    */
   public byte shakeTimer;
   /**
    * Set when a kill also closes a quest chapter, so that kill drops nothing. It is cleared after
    * every death.
    */
   public boolean skipDrop;
   public byte mapId;
   /**
    * Tile values indexed [column][row]. A negative value blocks both the hero and sprites;
    * drawTile reads the 16 bits as frames and transforms.
    */
   public short[][] tileGrid;
   public byte mapWidth;
   public byte mapHeight;
   public String mapName;
   public int backgroundColor;
   /**
    * Five bytes per exit: tile x and y, the target map, then the target tile x and y where the
    * hero appears.
    */
   public byte[] triggers;
   /**
    * Five bytes per sprite: its kind slot, then two alternative spawn tiles as x, y pairs. One of
    * the two is picked on every spawn.
    */
   public byte[] spawnData;
   public int pixelWidth;
   public int pixelHeight;
   /**
    * Pixel position the hero gets when loadStep loads mapId after a transition.
    */
   public int transitionX;
   public int transitionY;
   /**
    * Frame counter shared by several displays: how long the front message stays, the opening
    * animation of the dialog panel, and the delay in state 50.
    */
   public short messageTimer;
   public Vector messageQueue;
   /**
    * Pickup notices, drawn one at a time at the top right by drawFloatTexts.
    */
   public Vector floatTexts;
   public int floatTimer;
   /**
    * Ending page shown in state 12, from 0 to 3.
    */
   public byte endingPage;
   public GameScreen game;
   public Graphics graphics;
   /**
    * Selects what update draws and what keyPressed does. 0 marks the first load in loadStep.
    */
   public byte state;

   /**
    * The Graphics taken here is refreshed at the start of every update.
    */
   public MapScreen(GameScreen g) {
      this.game = g;
      this.graphics = this.game.graphics;
      this.messageQueue = new Vector(3, 1);
      this.floatTexts = new Vector(3, 1);
   }

   /**
    * Performs one loading step and returns step + 2, so a caller that feeds the result back visits
    * 4, 6 and 8; other steps do nothing. While state is 0 it builds the town map. Otherwise it
    * swaps to mapId at the transition position and spawns sprites on step 6, for monster maps
    * only.
    */
   public final byte loadStep(byte step) {
      if (this.state == 0) {
         switch(step) {
         case 4:
            // The first load starts in town, map 0, at pixel (100, 100). Falling through means
            // step 4 also loads the images that step 6 loads.
            this.loadMap(0, 100, 100);
            // falls through to load the interface images
         case 6:
            this.menuBoxImage = this.game.loadImage("/menubox.png", (byte)0);
            this.arrowImage = this.game.loadImage("/icon3.png", (byte)0);
            this.interfaceImage = this.game.loadImage("/interface.png", (byte)0);
            this.numberImage = this.game.loadImage("/num1.png", (byte)0);
            this.hpMpImage = this.game.loadImage("/hpmp.png", (byte)0);
            this.effectImage = this.game.loadImage("/effect0.png", (byte)0);
            this.skillImage = this.game.loadImage("/skill.png", (byte)0);
            break;
         case 8:
            // spawnSprites does nothing for map 0, so the first load spawns no sprites.
            this.spawnSprites();
            System.gc();
            break;
         default:
            break;
         }

         return (byte)(step + 2);
      }

      switch(step) {
      case 4:
         // Old images are dropped before new ones load. The hero image variant is appearance + 8
         // when appearance is above 0, otherwise 0.
         this.game.roleImage = null;
         this.game.roleImage = this.game.loadImage("role4.png", (byte)(this.game.appearance > 0 ? this.game.appearance + 8 : 0));
         this.tileSheetOverlay = null;
         this.tileSheetMain = null;
         // spriteCount is zeroed along with sprites. On the town map loadMap leaves the count
         // alone, so the per-sprite loops run zero times over the null vector.
         this.spriteCount = 0;
         this.sprites = null;
         this.roleImages = null;
         // startTransition stored mapId and the transition position.
         this.loadMap(this.mapId, this.transitionX, this.transitionY);
         break;
      case 6:
         if (this.mapId > 0) {
            this.spawnSprites();
         }
         break;
      default:
         break;
      }

      return (byte)(step + 2);
   }

   /**
    * One frame: the shake countdown, hero and sprite logic unless actionPending is set, then the
    * map, sprites and hero, then the overlay for the current state. In play the HUD comes next. A
    * queued message freezes play until the queue is empty, and then pendingEvent is applied.
    */
   public final void update() {
      this.graphics = this.game.graphics;
      if (this.shakeTimer > 0) {
         --this.shakeTimer;
      }

      if (!this.actionPending) {
         this.updatePlayer();
         this.updateSprites();
      }

      this.drawMap();
      this.drawSprites();
      if (this.state == 1) {
         if (this.game.pose == 3) {
            // The swing effect uses row 20 + facing at the hero's current frame, which drawHero
            // has just stored in frameIndex.
            this.game.spriteSheet.drawFrame(this.graphics, this.game.roleImage, this.heroScreenX + this.game.anchorX, this.heroScreenY + this.game.anchorY, this.game.spriteSheet.frameAt(20 + this.game.facing, this.game.frameIndex));
         }

         // drawMap leaves the bottom 20 pixels without tiles in play, and this strip is drawn over
         // that area.
         this.graphics.drawImage(this.interfaceImage, 0, GameScreen.screenHeight - this.interfaceImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         // Potion counts show as two 5-pixel digits taken from source x = digit * 5. Example
         // hpPotions 37: tens at x 136 from source 15, units at x 141 from source 35.
         GameScreen.drawRotated(136, GameScreen.screenHeight - 8, 5, 7, this.game.hpPotions / 10 * 5, 0, 6, this.numberImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         GameScreen.drawRotated(154, GameScreen.screenHeight - 8, 5, 7, this.game.mpPotions / 10 * 5, 0, 6, this.numberImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         GameScreen.drawRotated(141, GameScreen.screenHeight - 8, 5, 7, this.game.hpPotions % 10 * 5, 0, 6, this.numberImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         GameScreen.drawRotated(159, GameScreen.screenHeight - 8, 5, 7, this.game.mpPotions % 10 * 5, 0, 6, this.numberImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         // Bar widths scale the image width by the ratio: a 60-pixel image with hp 30 of maxHp 120
         // draws 15 pixels. maxHp and maxMp must be nonzero. The mp bar takes a 3-pixel strip of
         // the image starting at row 5.
         GameScreen.drawRotated(47, GameScreen.screenHeight - 16, this.hpMpImage.getWidth() * this.game.hp / this.game.maxHp, 5, 0, 0, 6, this.hpMpImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         GameScreen.drawRotated(47, GameScreen.screenHeight - 8, this.hpMpImage.getWidth() * this.game.mp / this.game.maxMp, 3, 0, 5, 6, this.hpMpImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         if (this.game.activeSkill > 0) {
            // activeSkill selects a 14-pixel skill icon, 1-based; 0 shows none.
            GameScreen.drawRotated(29, GameScreen.screenHeight - 18, 14, 14, 14 * (this.game.activeSkill - 1), 0, 6, this.skillImage, this.game.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         }

         if (this.messageQueue.size() <= 0) {
            if (this.hpBarTimer > 0) {
               this.graphics.setColor(-1);
               this.graphics.drawRect(4, 4, 36, 4);
               this.graphics.setColor(219, 30, 30);
               // Example: 20 hp of 70 draws 35 * 20 / 70 = 10 pixels. enemyMaxHp must be nonzero.
               this.graphics.fillRect(5, 5, 35 * this.enemyHp / this.enemyMaxHp, 3);
               --this.hpBarTimer;
            }

            this.drawFloatTexts();
            return;
         }

         // A queued message stops hero and sprite logic on the following frames. The flag is
         // cleared below once the last message is removed.
         this.actionPending = true;
         if (this.shakeTimer == 0) {
            this.game.pose = 0;
         }

         // The first message lasts the count its sender put in messageTimer; each later one gets
         // 10 frames.
         this.drawMessage();
         --this.messageTimer;
         if (this.messageTimer == 0) {
            this.messageQueue.removeElementAt(0);
            if (this.messageQueue.size() != 0) {
               this.messageTimer = 10;
               return;
            }

            this.actionPending = false;
            // Death respawn: back to town at (100, 120), facing down, with no title.
            if (this.pendingEvent == 10) {
               this.startTransition((byte)0, 100, 120, false);
               this.game.facing = 3;
               return;
            }

            if (this.pendingEvent == 20) {
               // Saves first. openScreen(1) then drops the map images and changes screen.
               this.saveGame();
               this.openScreen((byte)1);
               return;
            }

            if (this.pendingEvent == 9) {
               // actionPending stays set, so nothing moves behind the ending text.
               this.actionPending = true;
               this.game.endingText = this.game.loadTexts(true, 5);
               this.state = 12;
               return;
            }

            if (this.pendingEvent > 0) {
               // Other events, such as the chapter ends queued by updateSprites, travel to town at
               // (100, 100). startTransition takes the title from pendingEvent.
               this.hpBarTimer = 0;
               // Events 2 to 4 also raise appearance, which picks the hero image variant at the
               // next load.
               if (this.pendingEvent > 1 && this.pendingEvent < 5) {
                  ++this.game.appearance;
               }

               this.startTransition((byte)0, 100, 100, true);
               return;
            }
         }
      } else {
         if (this.state == 2) {
            this.drawMenu();
            return;
         }

         if (this.state == 3) {
            this.drawMenu();
            return;
         }

         if (this.state == 50) {
            // State 50 shows the front message until messageTimer reaches 10, then replaces it
            // with the dialog chosen by phase and questDone. The counter then stands at 11, past
            // the 1 to 8 range of the panel animation, so state 11 shows the dialog at once.
            if (this.messageTimer < 10) {
               this.drawMessage();
            } else {
               this.messageQueue.removeElementAt(0);
               // Example: phase 3 with questDone true gives offset 7, and scriptOffsets[7] and [8]
               // bound the pages.
               int offset = this.game.phase * 2 + (this.game.questDone ? 1 : 0);
               this.scriptId = this.game.scriptOffsets[offset];
               // Each page is 3 lines, so pagesLeft is the count of further pages. Example offsets
               // 30 and 39: (39 - 30) / 3 - 1 = 2.
               this.pagesLeft = (byte)((this.game.scriptOffsets[offset + 1] - this.game.scriptOffsets[offset]) / 3 - 1);
               // dialogAction 14 hands out the first kill quest when this dialog closes.
               this.dialogAction = 14;
               this.state = 11;
            }

            ++this.messageTimer;
            return;
         }

         if (this.state == 11) {
            if (this.messageTimer < 9 && this.messageTimer > 0) {
               // The panel grows from the centre before the text appears. messageTimer 8 draws it
               // 30 wide, each frame adds 16, and at 1 it is 142 wide. keyPressed sets 8 when an
               // NPC is addressed.
               this.game.menuScreen.drawPanel(GameScreen.screenWidth / 2 - 15 - (8 - this.messageTimer) * 8, GameScreen.screenHeight - 60 - 20, 30 + (8 - this.messageTimer) * 16, 60, -5676274);
               --this.messageTimer;
               return;
            }

            if (this.choiceDialog) {
               this.drawDialog((byte)0);
               return;
            }

            this.drawDialog((byte)1);
            return;
         }

         if (this.state == 12) {
            // Ending: one panel with six lines of endingText per page.
            this.game.menuScreen.drawPanel(14, 60, 148, 96, -5676274);
            this.graphics.setColor(-1);

            // Six lines per page; endingPage runs 0 to 3, so endingText needs at least 24 lines.
            for(int i = 0; i < 6; ++i) {
               this.graphics.drawString(this.game.endingText[i + this.endingPage * 6], 23, 67 + i * 14, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * In play, keys do nothing while messages are queued, though lastKey still updates. -6 and -7
    * open the menus, -5 talks to a town NPC, 1 uses skill 1, 2 opens page 6, and 3 and 4 drink
    * potions.
    */
   public final void keyPressed(int keyCode) {
      if (this.state == 1) {
         this.lastKey = (byte)keyCode;
         if (this.messageQueue.size() == 0) {
            switch(keyCode) {
            case -7:
            case -6:
               this.actionPending = true;
               this.menuCursor = 0;
               // -6 opens the three-entry menu (state 2), and -7 the four-entry one (state 3).
               this.state = (byte)(keyCode == -6 ? 2 : 3);
               break;
            case -5:
               if (this.mapId == 0) {
                  // Once touched is set it stays 1, and the loop breaks after handling it. The
                  // first NPC in index order that the probe reaches is the one that speaks.
                  int touched = 0;

                  for(int npc = 0; npc < 4; ++npc) {
                     // The probe is a small box on the hero's facing side. NPCs count as 20 x 20
                     // boxes at npcPositions.
                     switch(this.game.facing) {
                     case 0:
                        if (intersects(this.npcPositions[npc * 2], this.npcPositions[npc * 2 + 1], 20, 20, this.playerX + 18, this.playerY + 8, 6, 14)) {
                           touched = 1;
                        }
                        break;
                     case 1:
                        if (intersects(this.npcPositions[npc * 2], this.npcPositions[npc * 2 + 1], 20, 20, this.playerX + 7, this.playerY - 12, 6, 6)) {
                           touched = 1;
                        }
                        break;
                     case 2:
                        if (intersects(this.npcPositions[npc * 2], this.npcPositions[npc * 2 + 1], 20, 20, this.playerX - 4, this.playerY + 8, 6, 14)) {
                           touched = 1;
                        }
                        break;
                     case 3:
                        if (intersects(this.npcPositions[npc * 2], this.npcPositions[npc * 2 + 1], 20, 20, this.playerX + 7, this.playerY + 18, 6, 6)) {
                           touched = 1;
                        }
                        break;
                     default:
                        break;
                     }

                     if (touched != 0) {
                        this.actionPending = true;
                        // messageTimer 8 starts the panel-opening animation of state 11.
                        // dialogAction 110 makes the dialog just close unless a case below changes
                        // it.
                        this.messageTimer = 8;
                        this.state = 11;
                        this.dialogAction = 110;
                        switch(npc) {
                        case 0:
                           this.choiceDialog = false;
                           // Type 2 quests count held item ids equal to questTarget in the bag;
                           // type 1 quests count kills instead.
                           if (this.game.questType == 2) {
                              int count = 0;

                              for(int k = 0; k < this.game.bag.size(); ++k) {
                                 if (((Byte)this.game.bag.elementAt(k)).byteValue() == this.game.questTarget) {
                                    ++count;
                                 }
                              }

                              // Holding more than questCount also completes the quest. This code
                              // does not remove the items from the bag.
                              if (count >= this.game.questCount) {
                                 this.game.questDone = true;
                              }
                           }

                           // updateSprites sets phase to 60 after the final fight. Above 50, this
                           // NPC repeats script 270.
                           if (this.game.phase > 50) {
                              this.scriptId = 270;
                              break;
                           }

                           // The offset here is phase * 2 + 1 before the quest is done and + 2
                           // after, one entry past the index that state 50 uses. The page count
                           // comes from the gap to the next entry.
                           int offset = this.game.phase * 2 + (this.game.questDone ? 2 : 1);
                           this.scriptId = this.game.scriptOffsets[offset];
                           this.pagesLeft = (byte)((this.game.scriptOffsets[offset + 1] - this.game.scriptOffsets[offset]) / 3 - 1);
                           if (this.game.questDone) {
                              // Completion hands the quest in: phase moves on, the next quest is
                              // unpacked, and dialogText[4] is queued when the dialog closes.
                              this.dialogAction = 10;
                              ++this.game.phase;
                              // quest id packs level, type, target and count as decimal digits
                              int quest = this.game.questIds[this.game.phase];
                              // Example: 120101505 gives count 5, target 15, type 1 and level
                              // 12. The byte casts keep only the low 8 bits, so each part must fit
                              // a byte.
                              this.game.questCount = (byte)(quest % 100);
                              quest /= 100;
                              this.game.questTarget = (byte)(quest % 1000);
                              quest /= 1000;
                              this.game.questType = (byte)(quest % 100);
                              this.game.questLevel = (byte)(quest / 100);
                              this.game.questDone = false;
                              this.game.killCount = 0;
                           }
                           break;
                        case 1:
                           // NPCs 1 to 3 open choice dialogs whose confirm key opens screens 18,
                           // 19 and 20 (dialogAction - 83).
                           this.dialogAction = 101;
                           this.choiceDialog = true;
                           this.scriptId = 261;
                           break;
                        case 2:
                           // When the four skill levels sum to 24, this NPC gives the fixed script
                           // 273 instead of its choice.
                           if (this.game.skillLevels[0] + this.game.skillLevels[1] + this.game.skillLevels[2] + this.game.skillLevels[3] == 24) {
                              this.choiceDialog = false;
                              this.scriptId = 273;
                              break;
                           }

                           this.dialogAction = 102;
                           this.choiceDialog = true;
                           this.scriptId = 264;
                           break;
                        case 3:
                           this.dialogAction = 103;
                           this.choiceDialog = true;
                           this.scriptId = 267;
                           break;
                        default:
                           break;
                        }
                        break;
                     }
                  }
               }
               break;
            case 1:
               // Skill 1 trades skillCost MP for skillEffect HP, clamped to maxHp. Nothing happens
               // when MP is short.
               if (this.game.activeSkill == 1 && this.game.mp >= this.game.skillCost) {
                  this.game.hp += this.game.skillEffect;
                  if (this.game.hp > this.game.maxHp) {
                     this.game.hp = this.game.maxHp;
                  }

                  this.game.mp -= this.game.skillCost;
               }
               break;
            case 2:
               // Code 2 opens page 6, which is not below 2, so the map images are kept.
               this.openScreen((byte)6);
               break;
            case 3:
               if (this.game.hpPotions > 0) {
                  --this.game.hpPotions;
                  // A potion restores a quarter of the maximum by integer division: maxHp 150
                  // gives 37, then the clamp applies. mp potions work the same way.
                  this.game.hp += this.game.maxHp / 4;
                  if (this.game.hp > this.game.maxHp) {
                     this.game.hp = this.game.maxHp;
                  }
               }
               break;
            case 4:
               if (this.game.mpPotions > 0) {
                  --this.game.mpPotions;
                  this.game.mp += this.game.maxMp / 4;
                  if (this.game.mp > this.game.maxMp) {
                     this.game.mp = this.game.maxMp;
                  }
               }
               break;
            default:
               break;
            }

            return;
         }
      } else {
         // Menu keys: -7 closes, -6 or -5 picks, and -2 and -1 move the cursor. length is the
         // menu's entry count.
         if (this.state <= 3) {
            byte length;
            if (this.state == 2) {
               length = 3;
            } else {
               length = 4;
            }

            switch(keyCode) {
            case -7:
               // Closing restores the state kept in game.savedState and resets it to 1.
               this.state = this.game.savedState;
               this.game.savedState = 1;
               this.actionPending = false;
               break;
            case -6:
            case -5:
               byte selected;
               // selected runs 3-5 in state 2 and 6-9 in state 3. 5 saves, 3 closes the menu, and
               // 8 needs a learned skill. The rest open the page with that number.
               if ((selected = (byte)((this.state - 1) * 3 + this.menuCursor)) == 5) {
                  // Saving goes through a message: with pendingEvent 20, update saves once
                  // dialogText[33] has shown for 5 frames.
                  this.pendingEvent = 20;
                  this.messageTimer = 5;
                  this.messageQueue.addElement(this.game.dialogText[33]);
                  this.state = 1;
                  this.game.savedState = 1;
                  break;
               }

               if (selected == 8 && this.game.skillLevels[0] + this.game.skillLevels[1] + this.game.skillLevels[2] + this.game.skillLevels[3] == 0) {
                  this.messageTimer = 8;
                  this.messageQueue.addElement(this.game.dialogText[58]);
                  this.state = this.game.savedState;
                  this.game.savedState = 1;
                  this.actionPending = false;
                  break;
               }

               if (selected == 3) {
                  this.state = this.game.savedState;
                  this.game.savedState = 1;
                  this.actionPending = false;
                  break;
               }

               // The remaining picks are 4 from the first menu and 6, 7 or 9 from the second, plus
               // 8 once a skill is learned. Each opens the page with that number.
               this.openScreen(selected);
               break;
            case -2:
               ++this.menuCursor;
               break;
            case -1:
               // Adding length - 1 before the modulo moves up with wrap-around: cursor 0 in the
               // four-entry menu becomes 3.
               this.menuCursor += length - 1;
               break;
            default:
               break;
            }

            this.menuCursor = (byte)(this.menuCursor % length);
            return;
         }

         if (this.state == 11) {
            switch(keyCode) {
            case -7:
               // Only choice dialogs can be cancelled.
               if (this.choiceDialog) {
                  this.actionPending = false;
                  this.state = 1;
               }
               break;
            case -6:
            case -5:
               if (this.choiceDialog) {
                  if (this.dialogAction < 110) {
                     this.choiceDialog = false;
                     // Example: dialogAction 102 opens page 19. A choice dialog with dialogAction
                     // 110 or more stays open on confirm.
                     this.openScreen((byte)(this.dialogAction - 83));
                  }
                  break;
               }

               if (this.pagesLeft > 0) {
                  // Next page, three lines on.
                  this.scriptId += 3;
                  --this.pagesLeft;
                  break;
               }

               // After the last page, dialogAction decides what follows; values above 100 just
               // close.
               if (this.dialogAction <= 100) {
                  if (this.dialogAction == 10) {
                     // Action 10 follows a handed-in quest with dialogText[4]. Action 12 shows
                     // dialogText[96] before it.
                     this.messageTimer = 10;
                     this.messageQueue.addElement(this.game.dialogText[4]);
                  } else if (this.dialogAction == 12) {
                     this.messageTimer = 10;
                     this.messageQueue.addElement(this.game.dialogText[96]);
                     this.messageQueue.addElement(this.game.dialogText[4]);
                  } else if (this.dialogAction == 13) {
                     // Action 13 clears pendingEvent and returns to town at (100, 80), facing
                     // down, without a title.
                     this.pendingEvent = 0;
                     this.game.facing = 3;
                     this.startTransition((byte)0, 100, 80, false);
                  } else if (this.dialogAction == 14) {
                     // Action 14 sets the first quest: type 1, a kill quest, for 20 of kind 0 at
                     // level 1.
                     this.game.questLevel = 1;
                     this.game.questType = 1;
                     this.game.questTarget = 0;
                     this.game.questCount = 20;
                     this.messageQueue.addElement(this.game.dialogText[4]);
                     this.messageTimer = 10;
                  }
               }

               this.actionPending = false;
               this.state = 1;
               break;
            default:
               break;
            }

            return;
         }

         if (this.state == 12) {
            switch(keyCode) {
            case -6:
            case -5:
            case -2:
               // -6, -5 and -2 page through the ending. After page 3 the game saves, frees the
               // text, and openScreen(0) drops the map images and changes screen.
               if (this.endingPage < 3) {
                  ++this.endingPage;
                  return;
               }

               this.saveGame();
               this.game.endingText = null;
               this.openScreen((byte)0);
               break;
            default:
               break;
            }
         }
      }

   }

   private void updatePlayer() {
      // attackCooldown counts down every frame, stunned or not.
      if (this.game.attackCooldown != 0) {
         --this.game.attackCooldown;
      }

      // A nonzero stunTimer is a stun after a hit; input waits until it reaches 0.
      if (this.game.stunTimer == 0) {
         // lastKey holds until another key arrives, so the hero keeps walking each frame on a
         // direction code. Codes without a case keep the previous action. -4, -1, -3 and -2
         // set facings 0, 1, 2 and 3.
         switch(this.lastKey) {
         case -5:
            this.game.action = 10;
            break;
         case -4:
            this.game.facing = 0;
            this.game.action = 1;
            break;
         case -3:
            this.game.facing = 2;
            this.game.action = 1;
            break;
         case -2:
            this.game.facing = 3;
            this.game.action = 1;
            break;
         case -1:
            this.game.facing = 1;
            this.game.action = 1;
            break;
         case 0:
            this.game.action = 0;
            break;
         default:
            break;
         }

         // Action 3 comes from hitPlayer. lastKey overwrites it on the first frame without stun,
         // unless lastKey holds a code with no case.
         switch(this.game.action) {
         case 0:
            this.game.pose = 0;
            break;
         case 1:
            this.movePlayer();
            break;
         case 3:
            this.game.pose = 0;
            break;
         case 10:
            this.attack();
            break;
         default:
            break;
         }

         return;
      }

      // A stunned frame ignores lastKey and only counts the stun down.
      --this.game.stunTimer;
   }

   /**
    * When attackCooldown is 0 a swing starts: the best sprite in reach takes damage and the hero
    * turns toward it. Otherwise pose 3 gives way to pose 2 once its animation reports done.
    */
   private void attack() {
      if (this.game.attackCooldown == 0) {
         // target -1 means no sprite was in reach. The swing pose and the cooldown still apply.
         byte target = -1;
         int lowestHp = 9999;

         for(int i = 0; i < this.spriteCount; ++i) {
            FrameData sprite;
            // Only sprites in state 2 and up (on screen) qualify. Dying ones carry hp 9999, which
            // never passes the strict < against the starting 9999. Among the rest the lowest hp
            // wins.
            if ((sprite = (FrameData)this.sprites.elementAt(i)).state >= 2 && sprite.hp < lowestHp) {
               for(int j = 0; j < 4; ++j) {
                  // Each of the 4 attack boxes is x offset, width, y offset, height. The sprite
                  // box adds the facing's anchor to its body box.
                  if (intersects(this.playerX + this.game.anchorX + this.game.attackBoxes[j * 4], this.playerY + this.game.anchorY + this.game.attackBoxes[j * 4 + 2], this.game.attackBoxes[j * 4 + 1], this.game.attackBoxes[j * 4 + 3], sprite.x + sprite.anchors[sprite.facing * 2] + sprite.bodyBoxes[sprite.facing * 4], sprite.y + sprite.anchors[sprite.facing * 2 + 1] + sprite.bodyBoxes[sprite.facing * 4 + 2], sprite.bodyBoxes[sprite.facing * 4 + 1], sprite.bodyBoxes[sprite.facing * 4 + 3])) {
                     target = (byte)i;
                     lowestHp = sprite.hp;
                     break;
                  }
               }
            }
         }

         if (target != -1) {
            this.game.targetIndex = target;
            FrameData sprite = (FrameData)this.sprites.elementAt(this.game.targetIndex);
            // The hero turns toward the target before the hit.
            this.game.facing = facing(sprite.x, sprite.y, this.playerX, this.playerY);
            // Action 4 of the sprite's facing; state 6 returns it to chase on the next pass.
            // freezeTimer freezes it for 1 frame, or 4 with the activeSkill 2 skill.
            sprite.pose = 4;
            sprite.actionDone = this.animations[sprite.kindSlot].playAction(sprite.facing * 5 + 4, true, sprite.animState, sprite.actionDone);
            sprite.state = 6;
            sprite.freezeTimer = 1;
            if (this.game.activeSkill == 2) {
               sprite.freezeTimer += 3;
            }

            this.hitSprite(sprite);
         }

         this.game.pose = 3;
         // attackDelay frames must pass before the next swing. hitPlayer clears the cooldown
         // early.
         this.game.attackCooldown = this.game.attackDelay;
         return;
      }

      if (this.game.actionDone && this.game.pose == 3) {
         this.game.pose = 2;
      }

   }

   // direction (0 right, 1 up, 2 left, 3 down) that faces from the first point toward the second
   private static byte facing(int x, int y, int otherX, int otherY) {
      // Example: (100, 50) against (60, 50) gives quadrant 1 and, with dy 0, axis 1, so the result
      // is 0, right: the first point lies right of the second.
      int quadrant = 0;
      // quadrant ends as 1 to 4. 1 is the first point right of or level with the second and below
      // or level, 2 is left and below or level, 3 is right or level and above, and 4 is left and
      // above.
      if (x - otherX >= 0) {
         quadrant += 1;
      } else {
         quadrant += 2;
      }

      if (y - otherY >= 0) {
         quadrant += 0;
      } else {
         quadrant += 2;
      }

      int dx = Math.abs(x - otherX);
      int dy;
      int axis;
      // Axis 2 (vertical) is chosen when dx is at most dy, ties included; axis 1 when dy is 0 or
      // dx is larger. Example: dx 30 and dy 40 give 30000 / 40 = 750, so vertical.
      if ((dy = Math.abs(y - otherY)) != 0 && dx * 1000 / dy <= 1000) {
         axis = 2;
      } else {
         axis = 1;
      }

      byte result;
      if (quadrant == 1 && axis == 1 || quadrant == 3 && axis == 1) {
         result = 0;
      } else if (quadrant == 2 && axis == 1 || quadrant == 4 && axis == 1) {
         result = 2;
      } else if (quadrant == 1 && axis == 2 || quadrant == 2 && axis == 2) {
         result = 3;
      } else {
         result = 1;
      }

      return result;
   }

   private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      // Edges are inclusive, so boxes that only touch count as overlapping. a at x 0 with width 20
      // and b at x 20 overlap, since neither 0 > 20 + bw nor 20 > 0 + 20 holds.
      if (ax > bx + bw) {
         return false;
      } else if (bx > ax + aw) {
         return false;
      } else if (ay > by + bh) {
         return false;
      } else {
         return !(by > ay + ah);
      }
   }

   private boolean isOnScreen(FrameData sprite) {
      // Compares the sprite's body box for its facing with the camera rectangle.
      return intersects(sprite.x + sprite.anchors[sprite.facing * 2] + sprite.bodyBoxes[sprite.facing * 4], sprite.y + sprite.anchors[sprite.facing * 2 + 1] + sprite.bodyBoxes[sprite.facing * 4 + 2], sprite.bodyBoxes[sprite.facing * 4 + 1], sprite.bodyBoxes[sprite.facing * 4 + 3], this.cameraX, this.cameraY, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Near means inside a 58 x 58 box reaching 19 px round the sprite. wide adds a 100 x 20 and a
    * 20 x 100 strip two tiles out each way. role 10 or more always counts as near.
    */
   private boolean isNearPlayer(FrameData sprite, boolean wide) {
      if (sprite.role >= 10) {
         return true;
      } else if (wide) {
         if (!intersects(sprite.x - 20 + 1, sprite.y - 20 + 1, 58, 58, this.playerX, this.playerY, 20, 20) && !intersects(sprite.x - 40, sprite.y, 100, 20, this.playerX, this.playerY, 20, 20) && !intersects(sprite.x, sprite.y - 40, 20, 100, this.playerX, this.playerY, 20, 20)) {
            return false;
         } else {
            return true;
         }
      } else {
         return intersects(sprite.x - 20 + 1, sprite.y - 20 + 1, 58, 58, this.playerX, this.playerY, 20, 20);
      }
   }

   /**
    * Reach uses the sprite's attack box against the hero's 20 x 30 body, starting 4 px
    * above playerY. With turn set, it also tries the best direction toward the hero, or the best
    * two when they share no axis, and turns the sprite on success.
    */
   private boolean canHitPlayer(FrameData sprite, boolean turn) {
      if (intersects(sprite.x + sprite.anchors[sprite.facing * 2] + sprite.attackBoxes[sprite.facing * 4], sprite.y + sprite.anchors[sprite.facing * 2 + 1] + sprite.attackBoxes[sprite.facing * 4 + 2], sprite.attackBoxes[sprite.facing * 4 + 1], sprite.attackBoxes[sprite.facing * 4 + 3], this.playerX, this.playerY - 4, 20, 30)) {
         return true;
      } else {
         if (turn) {
            byte[] order = directionOrder(this.playerX, this.playerY, sprite.x, sprite.y);
            // An odd order[4] means the two points share exactly one axis, so one direction
            // suffices; otherwise the two best are tried. At the same position the order is all
            // zeros, so direction 0 is tried twice.
            int tries = order[4] % 2 == 1 ? 1 : 2;

            for(byte i = 0; i < tries; ++i) {
               if (intersects(sprite.x + sprite.anchors[order[i] * 2] + sprite.attackBoxes[order[i] * 4], sprite.y + sprite.anchors[order[i] * 2 + 1] + sprite.attackBoxes[order[i] * 4 + 2], sprite.attackBoxes[order[i] * 4 + 1], sprite.attackBoxes[order[i] * 4 + 3], this.playerX, this.playerY - 4, 20, 30)) {
                  sprite.facing = order[i];
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Walks the hero one 4-pixel step in the facing direction, unless an exit is touched first. A
    * sealed exit only queues messages; an open one starts a transition. checkMove may turn the
    * step sideways around a corner, and any live sprite in the way cancels it. Pose 1 is set
    * whenever no exit was touched, moved or not.
    */
   private void movePlayer() {
      boolean free = true;

      for(int index = 0; index < this.triggers.length; index += 5) {
         boolean touched = false;
         // Each facing probes a thin strip at the hero's leading edge against the exit tile's 20 x
         // 20 box. Triggers hold tile coordinates, hence the * 20.
         if (this.game.facing == 0 && intersects(this.triggers[index] * 20, this.triggers[index + 1] * 20, 20, 20, this.playerX + 12, this.playerY + 8, 1, 8)) {
            touched = true;
         }

         if (this.game.facing == 1 && intersects(this.triggers[index] * 20, this.triggers[index + 1] * 20, 20, 20, this.playerX + 4, this.playerY, 12, 1)) {
            touched = true;
         }

         if (this.game.facing == 2 && intersects(this.triggers[index] * 20, this.triggers[index + 1] * 20, 20, 20, this.playerX + 8, this.playerY + 8, 1, 8)) {
            touched = true;
         }

         if (this.game.facing == 3 && intersects(this.triggers[index] * 20, this.triggers[index + 1] * 20, 20, 20, this.playerX + 4, this.playerY + 20, 12, 1)) {
            touched = true;
         }

         if (touched) {
            int sealLevel = 0;
            // Maps 13 to 17 need skillLevels[3] of at least 1 to 5, and map 12 needs 6. A sealed
            // trigger queues messages and the hero stays put.
            if (this.triggers[index + 2] == 13 && this.game.skillLevels[3] < 1) {
               sealLevel = 1;
            } else if (this.triggers[index + 2] == 14 && this.game.skillLevels[3] < 2) {
               sealLevel = 2;
            } else if (this.triggers[index + 2] == 15 && this.game.skillLevels[3] < 3) {
               sealLevel = 3;
            } else if (this.triggers[index + 2] == 16 && this.game.skillLevels[3] < 4) {
               sealLevel = 4;
            } else if (this.triggers[index + 2] == 17 && this.game.skillLevels[3] < 5) {
               sealLevel = 5;
            } else if (this.triggers[index + 2] == 12 && this.game.skillLevels[3] < 6) {
               sealLevel = 6;
            }

            if (sealLevel > 0) {
               this.messageTimer = 10;
               if (sealLevel < 6) {
                  this.messageQueue.addElement("入口被封印!");
                  this.messageQueue.addElement("结界为" + this.game.dialogText[59 + sealLevel] + "级");
                  this.messageQueue.addElement("需要技能破解");
                  return;
               }

               this.messageQueue.addElement("武神庙地界!");
               this.messageQueue.addElement("闲人不得擅入");
               return;
            }

            // lastKey goes to 0, so on arrival the hero stands still instead of walking on.
            this.lastKey = 0;
            this.startTransition(this.triggers[index + 2], this.triggers[index + 3] * 20, this.triggers[index + 4] * 20, false);
            return;
         }
      }

      // direction can differ from facing when sliding around a corner. It is -1 when both probed
      // tiles are blocked.
      byte direction = this.checkMove(this.game.facing, this.playerX, this.playerY, (byte)4);

      for(int i = 0; i < this.spriteCount; ++i) {
         FrameData sprite;
         // Any sprite with state above 0 blocks, dying ones included; dead ones awaiting respawn
         // do not.
         if ((sprite = (FrameData)this.sprites.elementAt(i)).state > 0) {
            // The blocking strip lies on the side of the actual move direction. Sprites count as
            // 20 x 20 boxes at their x, y.
            switch(direction) {
            case 0:
               if (intersects(this.playerX + 20, this.playerY + 6, 1, 8, sprite.x, sprite.y, 20, 20)) {
                  free = false;
               }
               break;
            case 1:
               if (intersects(this.playerX + 6, this.playerY, 8, 1, sprite.x, sprite.y, 20, 20)) {
                  free = false;
               }
               break;
            case 2:
               if (intersects(this.playerX, this.playerY + 6, 1, 8, sprite.x, sprite.y, 20, 20)) {
                  free = false;
               }
               break;
            case 3:
               if (intersects(this.playerX + 6, this.playerY + 20, 8, 1, sprite.x, sprite.y, 20, 20)) {
                  free = false;
               }
               break;
            default:
               break;
            }
         }
      }

      if (direction >= 0 && free) {
         switch(direction) {
         case 0:
            // Camera x follows only while the hero is in the middle band. Example with screenWidth
            // 176 and pixelWidth 400: past cameraX 220 it snaps to 224; with playerX from 79 to
            // 302 it moves 4; at playerX 76 it moves 2 to catch up with the hero crossing the
            // centre.
            if (this.cameraX > this.pixelWidth - GameScreen.screenWidth - 4) {
               this.cameraX = this.pixelWidth - GameScreen.screenWidth;
            } else if (this.playerX > (GameScreen.screenWidth - 20) / 2 && this.playerX <= this.pixelWidth - (GameScreen.screenWidth + 20) / 2) {
               this.cameraX += 4;
            } else if (this.playerX <= this.pixelWidth - (GameScreen.screenWidth + 20) / 2 && this.playerX + 4 > (GameScreen.screenWidth - 20) / 2) {
               this.cameraX += (GameScreen.screenWidth - 20) / 2 - this.playerX;
            }

            // The hero stays between 0 and pixelWidth - 20; within 4 pixels of the edge it snaps
            // to it.
            if (this.playerX > this.pixelWidth - 20 - 4) {
               this.playerX = this.pixelWidth - 20;
            } else {
               this.playerX += 4;
            }
            break;
         case 1:
            // Moving up mirrors this: the camera snaps to 0 near the top and otherwise follows
            // inside the band. Left and down match right in the same way.
            if (this.cameraY < 4) {
               this.cameraY = 0;
            } else if (this.playerY >= (GameScreen.screenHeight - 20) / 2 && this.playerY <= this.pixelHeight - (GameScreen.screenHeight + 20) / 2) {
               this.cameraY -= 4;
            } else if (this.playerY >= (GameScreen.screenHeight - 20) / 2 && this.playerY - 4 < this.pixelHeight - (GameScreen.screenHeight + 20) / 2) {
               this.cameraY -= this.playerY - (this.pixelHeight - (GameScreen.screenHeight + 20) / 2);
            }

            if (this.playerY < 4) {
               this.playerY = 0;
            } else {
               this.playerY -= 4;
            }
            break;
         case 2:
            if (this.cameraX < 4) {
               this.cameraX = 0;
            } else if (this.playerX >= (GameScreen.screenWidth - 20) / 2 && this.playerX <= this.pixelWidth - (GameScreen.screenWidth + 20) / 2) {
               this.cameraX -= 4;
            } else if (this.playerX >= (GameScreen.screenWidth - 20) / 2 && this.playerX - 4 < this.pixelWidth - (GameScreen.screenWidth + 20) / 2) {
               this.cameraX -= this.playerX - (this.pixelWidth - (GameScreen.screenWidth + 20) / 2);
            }

            if (this.playerX < 4) {
               this.playerX = 0;
            } else {
               this.playerX -= 4;
            }
            break;
         case 3:
            if (this.cameraY > this.pixelHeight - GameScreen.screenHeight - 4) {
               this.cameraY = this.pixelHeight - GameScreen.screenHeight;
            } else if (this.playerY > (GameScreen.screenHeight - 20) / 2 && this.playerY <= this.pixelHeight - (GameScreen.screenHeight + 20) / 2) {
               this.cameraY += 4;
            } else if (this.playerY <= this.pixelHeight - (GameScreen.screenHeight + 20) / 2 && this.playerY + 4 > (GameScreen.screenHeight - 20) / 2) {
               this.cameraY += (GameScreen.screenHeight - 20) / 2 - this.playerY;
            }

            if (this.playerY > this.pixelHeight - 20 - 4) {
               this.playerY = this.pixelHeight - 20;
            } else {
               this.playerY += 4;
            }
            break;
         default:
            break;
         }
      }

      this.game.pose = 1;
   }

   // returns the direction the player can move in (sliding around corners) or -1 when blocked
   private byte checkMove(byte dir, int x, int y, byte step) {
      boolean firstOpen = true;
      boolean secondOpen = true;
      byte dx = 0;
      byte dy = 0;
      switch(dir) {
      case 0:
         dx = step;
         break;
      case 1:
         dy = (byte)(-step);
         break;
      case 2:
         dx = (byte)(-step);
         break;
      case 3:
         dy = step;
         break;
      default:
         break;
      }

      if (x + 20 + dx <= this.pixelWidth && y + 20 + dy <= this.pixelHeight) {
         switch(dir) {
         case 0:
            // Moving right checks the column past the hero's right edge at the top and bottom rows
            // the hero covers. Both open means move right; only the top open slides up (1), only
            // the bottom slides down (3). Example: y 30 straddles rows 1 and 2, found by 30 / 20
            // and 49 / 20.
            if (this.tileGrid[(x + 20) / 20][y / 20] < 0) {
               firstOpen = false;
            }

            if (this.tileGrid[(x + 20) / 20][(y + 20 - 1) / 20] < 0) {
               secondOpen = false;
            }

            if (firstOpen && secondOpen) {
               return 0;
            }

            if (firstOpen) {
               return 1;
            }

            if (secondOpen) {
               return 3;
            }

            return -1;
         case 1:
            // Up, left and down follow the same pattern, sliding toward whichever probed tile is
            // open.
            if (this.tileGrid[x / 20][(y - 1) / 20] < 0) {
               firstOpen = false;
            }

            if (this.tileGrid[(x + 20 - 1) / 20][(y - 1) / 20] < 0) {
               secondOpen = false;
            }

            if (firstOpen && secondOpen) {
               return 1;
            }

            if (firstOpen) {
               return 2;
            }

            if (secondOpen) {
               return 0;
            }

            return -1;
         case 2:
            if (this.tileGrid[(x - 1) / 20][y / 20] < 0) {
               firstOpen = false;
            }

            if (this.tileGrid[(x - 1) / 20][(y + 20 - 1) / 20] < 0) {
               secondOpen = false;
            }

            if (firstOpen && secondOpen) {
               return 2;
            }

            if (firstOpen) {
               return 1;
            }

            if (secondOpen) {
               return 3;
            }

            return -1;
         case 3:
            if (this.tileGrid[x / 20][(y + 20) / 20] < 0) {
               firstOpen = false;
            }

            if (this.tileGrid[(x + 20 - 1) / 20][(y + 20) / 20] < 0) {
               secondOpen = false;
            }

            if (firstOpen && secondOpen) {
               return 3;
            }

            if (firstOpen) {
               return 2;
            }

            if (secondOpen) {
               return 0;
            }

            return -1;
         default:
            break;
         }
      }

      return -1;
   }

   /**
    * Stores the destination for loadStep and asks menuScreen for page 30. With showTitle the title
    * comes from dialogText[15 + pendingEvent], so pendingEvent must still hold the event here.
    */
   private void startTransition(byte targetMap, int x, int y, boolean showTitle) {
      this.mapId = targetMap;
      this.transitionX = x;
      this.transitionY = y;
      this.game.pose = 0;
      if (showTitle) {
         this.game.menuScreen.mapChangeTitle = false;
         this.game.menuScreen.pageTitle = this.game.dialogText[15 + this.pendingEvent];
      } else {
         this.game.menuScreen.mapChangeTitle = true;
      }

      this.openScreen((byte)30);
   }

   /**
    * Pages 0 and 1 leave the map, so the map images are dropped first. Page 1 passes 100; page 0
    * becomes screen 1 with 0. screenState is set to 0 for every page.
    */
   private void openScreen(byte page) {
      if (page < 2) {
         this.tileSheetMain = null;
         this.tileSheetOverlay = null;
         this.roleImages = null;
         this.interfaceImage = null;
         this.effectImage = null;
         this.numberImage = null;
         if (page == 1) {
            this.game.menuScreen.changeScreen(page, (byte)100, true);
         } else {
            this.game.menuScreen.changeScreen((byte)1, (byte)0, true);
         }
      } else {
         this.game.menuScreen.changeScreen(page, (byte)0, true);
      }

      this.game.screenState = 0;
   }

   /**
    * Parses one map from map.bin: a header of offsets, then, at the map's offset, its size, tiles,
    * name, background colour index, tile sheets, exits and, for monster maps, kinds and spawn
    * entries. The town map loads NPC art and script text instead. A read error ends parsing
    * silently; fields read so far keep their values, and the position and camera code still runs.
    */
   private void loadMap(int id, int startX, int startY) {
      this.mapId = (byte)id;
      if (this.mapId == 0) {
         this.game.scriptText = this.game.loadTexts(true, 2);
      } else {
         this.game.scriptText = null;
      }

      this.npcImage = null;

      try {
         InputStream is = this.getClass().getResourceAsStream("/map.bin");
         DataInputStream dis = new DataInputStream(is);
         // header holds a table of 18 map offsets
         dis.skipBytes(2 * id);
         short offset = dis.readShort();
         dis.skipBytes(34 - 2 * id);
         dis.skipBytes(offset);
         this.mapWidth = dis.readByte();
         this.mapHeight = dis.readByte();
         // Tiles are stored row by row in the file but indexed [column][row].
         this.tileGrid = new short[this.mapWidth][this.mapHeight];

         for(int row = 0; row < this.mapHeight; ++row) {
            for(int column = 0; column < this.mapWidth; ++column) {
               this.tileGrid[column][row] = dis.readShort();
            }
         }

         this.mapName = dis.readUTF();
         this.backgroundColor = GameScreen.colorTable[dis.readByte()];
         // Java evaluates arguments left to right, so the sheet number is read before the byte
         // passed to loadImage.
         this.tileSheetMain = this.game.loadImage("/map" + dis.readByte() + ".png", dis.readByte());
         byte overlay;
         if ((overlay = dis.readByte()) >= 0) {
            this.tileSheetOverlay = this.game.loadImage("/map" + overlay + ".png", dis.readByte());
         } else {
            // A negative overlay number still has its byte consumed, which keeps the stream
            // aligned.
            dis.readByte();
            this.tileSheetOverlay = this.tileSheetMain;
         }

         // This byte is read and not used.
         dis.readByte();
         // Exit count, then five bytes per exit.
         this.triggers = new byte[dis.readByte() * 5];

         for(int i = 0; i < this.triggers.length; ++i) {
            this.triggers[i] = dis.readByte();
         }

         if (this.mapId > 0) {
            byte kinds = dis.readByte();
            this.kindInfo = new byte[kinds][5];
            this.animations = new SpriteSheet[kinds];
            this.roleImages = new Image[kinds];

            for(int i = 0; i < kinds; ++i) {
               // Kinds are stored 1-based. kind then indexes game's per-kind tables.
               byte kind = (byte)(dis.readByte() - 1);
               // monsterLevels holds two entries per kind; the second is used once questLevel
               // passes 40.
               byte level = this.game.questLevel > 40 ? this.game.monsterLevels[2 * kind + 1] : this.game.monsterLevels[2 * kind];
               this.kindInfo[i][0] = kind;
               this.kindInfo[i][1] = this.game.monsterPalettes[kind];
               this.kindInfo[i][2] = this.game.monsterRoles[kind];
               this.kindInfo[i][3] = this.game.monsterAttackDelays[kind];
               this.kindInfo[i][4] = level;
               this.animations[i] = new SpriteSheet(this.game);
               // Each kind reopens anime.bin from the start. monsterRoles % 10 picks both the
               // animation entry and the role image.
               this.animations[i].load(new DataInputStream(this.getClass().getResourceAsStream("/anime.bin")), this.kindInfo[i][2] % 10);
               this.roleImages[i] = this.game.loadImage("/role" + this.kindInfo[i][2] % 10 + ".png", this.kindInfo[i][1]);
            }

            this.spriteCount = dis.readByte();
            this.spawnData = new byte[this.spriteCount * 5];

            for(int i = 0; i < this.spawnData.length; ++i) {
               this.spawnData[i] = dis.readByte();
            }
         } else {
            this.npcImage = this.game.loadImage("/npc.png", (byte)0);
         }

         dis.close();
      } catch (Exception e) {
      }

      // Position and camera are set even when parsing failed.
      this.playerX = startX;
      this.playerY = startY;
      this.pixelWidth = 20 * this.mapWidth;
      this.pixelHeight = 20 * this.mapHeight;
      // The camera centres on the middle of the hero's 20 x 30 area: playerX 100 on a 176-wide
      // screen gives 110 - 88 = 22. The far-edge clamp runs last, so on a map narrower than the
      // screen it wins and cameraX goes below 0.
      this.cameraX = this.playerX + 10 - GameScreen.screenWidth / 2;
      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

      if (this.cameraX + GameScreen.screenWidth >= this.pixelWidth) {
         this.cameraX = this.pixelWidth - GameScreen.screenWidth;
      }

      this.cameraY = this.playerY + 15 - GameScreen.screenHeight / 2;
      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      if (this.cameraY + GameScreen.screenHeight >= this.pixelHeight) {
         this.cameraY = this.pixelHeight - GameScreen.screenHeight;
      }

   }

   /**
    * Builds one FrameData per spawn entry on monster maps, placed at one of the entry's two spawn
    * tiles.
    */
   private void spawnSprites() {
      if (this.mapId > 0) {
         this.sprites = new Vector(this.spriteCount);

         for(int i = 0; i < this.spriteCount; ++i) {
            byte spriteIndex = this.spawnData[i * 5];
            // The entry's first byte is the kind slot into kindInfo and animations, so it must be
            // below the map's kind count.
            FrameData sprite = new FrameData(this.kindInfo[spriteIndex], this.animations[spriteIndex]);
            // kindSlot indexes animations and roleImages; spawnIndex keeps the spawn entry, reused
            // on respawn.
            sprite.kindSlot = spriteIndex;
            sprite.spawnIndex = (byte)i;
            // each spawn entry has two alternative positions, picked at random
            int spriteOffset = i * 5 + Math.abs((int)System.currentTimeMillis() % 2) * 2 + 1;
            sprite.x = this.spawnData[spriteOffset] * 20;
            sprite.y = this.spawnData[spriteOffset + 1] * 20;
            if (this.isOnScreen(sprite)) {
               // state 2 if visible, 1 if off screen; facing 3 faces down.
               sprite.state = 2;
            } else {
               sprite.state = 1;
            }

            sprite.pose = 0;
            sprite.facing = 3;
            this.sprites.addElement(sprite);
         }
      }

   }

   /**
    * Per frame and per sprite: handle a death once (hp at or below 0), count down timers, then
    * run state as a state machine. States: 0 dead awaiting respawn, 1 off screen, 2 wandering, 3
    * chasing, 4 walking a step sequence, 5 attacking, 6 hurt, 7 dying.
    */
   private void updateSprites() {
      // Runs only on frames where update finds actionPending clear.
      for(int i = 0; i < this.spriteCount; ++i) {
         FrameData sprite;
         // Death is detected here, at the start of the sprite's pass; hitSprite only lowers hp.
         if ((sprite = (FrameData)this.sprites.elementAt(i)).hp <= 0) {
            sprite.state = 7;
            // hp 9999 keeps this block from running again and keeps attack from picking the
            // sprite.
            sprite.hp = 9999;
            sprite.dyingTimer = 10;
            sprite.freezeTimer = 0;
            // Quest credit stops once questDone is set, until the NPC hands the quest in.
            if (!this.game.questDone) {
               // Kill quests (type 1) count kills of kind questTarget into killCount until they
               // reach questCount.
               if (this.game.questType == 1 && sprite.kind == this.game.questTarget) {
                  ++this.game.killCount;
                  if (this.game.killCount == this.game.questCount) {
                     this.messageTimer = 10;
                     this.game.questDone = true;
                     // A questLevel ending in 9 closes a chapter: questLevel 29 gives pendingEvent
                     // 3, the next quest is unpacked at once, and skipDrop keeps this kill from
                     // dropping. Events 2 to 4 later raise the hero's appearance in update.
                     if (this.game.questLevel % 10 == 9) {
                        this.pendingEvent = (byte)(this.game.questLevel / 10 + 1);
                        ++this.game.phase;
                        int quest = this.game.questIds[this.game.phase];
                        this.game.questCount = (byte)(quest % 100);
                        quest /= 100;
                        this.game.questTarget = (byte)(quest % 1000);
                        quest /= 1000;
                        this.game.questType = (byte)(quest % 100);
                        this.game.questLevel = (byte)(quest / 100);
                        this.game.questDone = false;
                        this.game.killCount = 0;
                        this.messageQueue.addElement("杀死了" + this.game.monsterNames[sprite.kind] + "！");
                        this.messageQueue.addElement(this.game.dialogText[97] + this.game.dialogText[9 + this.pendingEvent] + this.game.dialogText[24]);
                        this.skipDrop = true;
                     } else {
                        // Other completions only announce; the quest is handed in at NPC 0.
                        this.messageQueue.addElement(this.game.dialogText[6]);
                     }
                  }
               }

               // Kind 16 beaten after phase 16: at phase 17 the quest line ends with phase 60 and
               // pendingEvent 9, which starts the ending; at any higher phase, phase goes up by
               // one.
               if (sprite.kind == 16 && this.game.phase > 16) {
                  this.messageTimer = 10;
                  this.messageQueue.addElement("击败心魔幻像");
                  if (this.game.phase == 17) {
                     this.game.phase = 60;
                     this.game.questCount = 0;
                     this.game.questTarget = 0;
                     this.game.questType = 0;
                     this.game.questLevel = 0;
                     this.game.questDone = false;
                     this.game.killCount = 0;
                     this.pendingEvent = 9;
                     this.messageQueue.addElement(this.game.dialogText[97] + this.game.dialogText[14] + this.game.dialogText[24]);
                  } else {
                     ++this.game.phase;
                     this.messageQueue.addElement("挑战级别上升");
                  }
               }
            }

            if (this.game.playerLevel < 50) {
               this.game.experience += sprite.expReward;
               // At most one level per kill; the remainder carries. Example: experience 90,
               // expNeeded 100, expReward 25 gives 115, a level up, and 15 kept. Nothing is gained
               // at playerLevel 50.
               if (this.game.experience >= this.game.expNeeded) {
                  this.game.experience -= this.game.expNeeded;
                  ++this.game.playerLevel;
                  this.game.refreshStats(false, false, true, true);
                  this.messageTimer = 10;
                  this.messageQueue.addElement(this.game.dialogText[95]);
               }
            }

            if (sprite.role >= 10) {
               // A sprite with role 10 or more shakes the screen for the 10 frames its dying
               // lasts.
               this.shakeTimer = sprite.dyingTimer;
            }

            byte itemId = 0;
            if (sprite.kind < 16 && !this.skipDrop) {
               // offset 160 switches to the second half of dropTable once questLevel passes 40.
               // dropTable therefore needs 320 entries, since the highest index is 15 * 10 + 9 +
               // 160 = 319.
               int offset = 0;
               if (this.game.questLevel > 40) {
                  offset = 160;
               }

               int chance;
               // Drop bands by chance: below 10 gives 125. 10 to 89 ending in 0 to 6 gives
               // drop-table slot chance / 10 - 1, so 43 gives slot 3. 90 to 99 ending 0 to 4 gives
               // 123, and 100 to 109 ending 0 to 4 gives 124. 99 itself gives 125. 110 to 149
               // ending in 0 gives slot 8, and 150 to 189 ending in 0 gives slot 9. Anything else
               // drops nothing.
               if ((chance = this.game.randomInt(7, 207)) < 10) {
                  itemId = 125;
               } else if (chance < 90 && chance % 10 < 7) {
                  itemId = this.game.dropTable[sprite.kind * 10 + (chance / 10 - 1) + offset];
               } else if (chance < 100 && chance % 10 < 5) {
                  itemId = 123;
               } else if (chance < 110 && chance % 10 < 5) {
                  itemId = 124;
               } else if (chance <= 100 && chance == 99) {
                  itemId = 125;
               } else if (chance < 150 && chance % 10 < 1) {
                  itemId = this.game.dropTable[sprite.kind * 10 + 8 + offset];
               } else if (chance < 190 && chance % 10 < 1) {
                  itemId = this.game.dropTable[sprite.kind * 10 + 9 + offset];
               }
            }

            this.skipDrop = false;
            // Ids 1-120 are items held as Byte objects in game.bag, capped at 30 so the save's
            // count byte holds the size. 123 adds to hpPotions and 124 to mpPotions, both capped
            // at 99 (two HUD digits). 125 adds stones up to 100.
            if (itemId > 0 && itemId <= 120) {
               if (this.game.bag.size() < 30) {
                  this.game.bag.addElement(new Byte(itemId));
                  this.floatTimer = 10;
                  // The item name is the first line of that item's text entry.
                  this.floatTexts.addElement(this.game.dialogText[97] + this.game.loadTexts(false, itemId)[0]);
               } else {
                  this.floatTimer = 10;
                  this.floatTexts.addElement(this.game.dialogText[31]);
               }
            } else if (itemId == 123 && this.game.hpPotions < 99) {
               ++this.game.hpPotions;
               this.floatTimer = 10;
               this.floatTexts.addElement(this.game.dialogText[97] + "治疗药水");
            } else if (itemId == 124 && this.game.mpPotions < 99) {
               ++this.game.mpPotions;
               this.floatTimer = 10;
               this.floatTexts.addElement(this.game.dialogText[97] + "魔力药水");
            } else if (itemId == 125 && this.game.stones < 100) {
               ++this.game.stones;
               this.floatTimer = 10;
               this.floatTexts.addElement(this.game.dialogText[97] + this.game.dialogText[32]);
            }
         }

         // cooldown counts down even while the sprite is frozen.
         if (sprite.cooldown != 0) {
            --sprite.cooldown;
         }

         // While freezeTimer is nonzero the sprite is frozen and its state machine does not run.
         if (sprite.freezeTimer != 0) {
            --sprite.freezeTimer;
         } else {
            switch(sprite.state) {
            case 0:
               // Sprites with role 10 or more never respawn.
               if (sprite.role < 10) {
                  if (sprite.respawnTimer == 0) {
                     // If the chosen spawn tile is in view, the sprite stays dead with
                     // respawnTimer 0 and retries the next frame with a fresh random pick.
                     int spawnOffset = sprite.spawnIndex * 5 + Math.abs((int)System.currentTimeMillis() % 2) * 2 + 1;
                     sprite.x = this.spawnData[spawnOffset] * 20;
                     sprite.y = this.spawnData[spawnOffset + 1] * 20;
                     if (!this.isOnScreen(sprite)) {
                        // Respawn restores full hp, replacing the 9999 marker set at death.
                        sprite.hp = sprite.maxHp;
                        sprite.pose = 0;
                        sprite.cooldown = 0;
                        sprite.respawnTimer = 50;
                        sprite.returnDirection = -1;
                        sprite.state = 1;
                     }
                     break;
                  }

                  --sprite.respawnTimer;
               }
               break;
            case 1:
               if (this.isOnScreen(sprite)) {
                  // An off-screen sprite does nothing until the view reaches it.
                  sprite.state = 2;
               }
               break;
            case 2:
               // Wandering sprites that leave the view go idle; near the hero they start chasing.
               if (!this.isOnScreen(sprite)) {
                  sprite.state = 1;
                  break;
               }

               if (this.isNearPlayer(sprite, false)) {
                  sprite.state = 3;
                  break;
               }

               if (sprite.pauseTimer == 0) {
                  byte dir;
                  // Values above 3 make the sprite idle for a randomInt(16, 24) pause instead of
                  // walking.
                  if ((dir = (byte)this.game.randomInt(0, 6)) > 3) {
                     sprite.pauseTimer = (byte)this.game.randomInt(16, 24);
                     sprite.pose = 0;
                     break;
                  }

                  // Without avoidVisited, canWalk does not read visited here.
                  if (this.canWalk(sprite.x / 20, sprite.y / 20, dir, false)) {
                     // returnDirection remembers the outward direction so the sprite walks one
                     // tile back afterwards.
                     sprite.returnDirection = dir;
                     sprite.state = 4;
                     sprite.stepSize = 1;
                     // stepsLeft counts the steps after this one: 20 / stepSize - 1. At 4 that is 4
                     // + 4 × 4 = 20 px, one tile. stepSize must be nonzero and divide 20 for walks
                     // end on the grid.
                     sprite.stepsLeft = (byte)(20 / sprite.stepSize - 1);
                     sprite.facing = dir;
                     // In state 4 moveSprite keeps the facing and takes the first step at once, so
                     // stepsLeft counts only the steps after it.
                     this.moveSprite(sprite);
                  }
                  break;
               }

               --sprite.pauseTimer;
               break;
            case 3:
               // Chasing stops once the hero leaves the wider area. The sprite turns toward the
               // hero and wanders again.
               if (!this.isNearPlayer(sprite, true)) {
                  sprite.state = 2;
                  sprite.facing = facing(this.playerX, this.playerY, sprite.x, sprite.y);
                  break;
               }

               if (this.canHitPlayer(sprite, true)) {
                  sprite.state = 5;
                  break;
               }

               // From state 3, moveSprite plans a step toward the hero: a path search on the grid,
               // or a step back onto the grid when off it.
               this.moveSprite(sprite);
               break;
            case 4:
               if (this.canHitPlayer(sprite, true)) {
                  sprite.state = 5;
                  break;
               }

               // stepSize equal to chaseSpeed marks a chase, so that walk ends back in state 3.
               if (sprite.stepSize == sprite.chaseSpeed) {
                  if (sprite.stepsLeft == 0) {
                     sprite.state = 3;
                     break;
                  }

                  this.moveSprite(sprite);
                  --sprite.stepsLeft;
                  break;
               }

               // A wandering walk that comes near the hero turns into a chase at chaseSpeed and
               // drops the return step.
               if (this.isNearPlayer(sprite, false)) {
                  sprite.state = 3;
                  sprite.returnDirection = -1;
                  sprite.stepSize = sprite.chaseSpeed;
                  break;
               }

               // A wander walk goes out one tile and back one, then state 2 resumes.
               if (sprite.stepsLeft == 0) {
                  if (sprite.returnDirection >= 0) {
                     sprite.stepsLeft = (byte)(20 / sprite.stepSize - 1);
                     // (returnDirection + 2) % 4 is the opposite direction.
                     sprite.facing = (byte)((sprite.returnDirection + 2) % 4);
                     this.moveSprite(sprite);
                     sprite.returnDirection = -1;
                     break;
                  }

                  sprite.state = 2;
                  break;
               }

               this.moveSprite(sprite);
               --sprite.stepsLeft;
               break;
            case 5:
               // actionDone is what playAction or advance last returned. Once action 2 reports it,
               // action 3 starts, cooldown takes attackDelay, and the hit lands only if the
               // hero is still in reach.
               if (sprite.actionDone && sprite.pose == 2) {
                  sprite.pose = 3;
                  sprite.cooldown = sprite.attackDelay;
                  if (this.canHitPlayer(sprite, false)) {
                     this.hitPlayer(sprite);
                  }
                  break;
               }

               if (sprite.actionDone && sprite.pose == 3) {
                  if (this.canHitPlayer(sprite, false)) {
                     sprite.pose = 2;
                     break;
                  }

                  sprite.state = 3;
                  sprite.pose = 0;
                  break;
               }

               // Action 2 restarts only after the cooldown has run out.
               if (sprite.cooldown == 0) {
                  sprite.pose = 2;
               }
               break;
            case 6:
               // Hurt lasts one pass after the freeze, then the sprite chases with pose 0.
               sprite.state = 3;
               sprite.pose = 0;
               break;
            case 7:
               // dyingTimer counts the dying frames down from 10. At 0 the sprite waits 50 frames
               // before respawning.
               if (sprite.dyingTimer == 0) {
                  sprite.state = 0;
                  sprite.respawnTimer = 50;
                  break;
               }

               --sprite.dyingTimer;
               break;
            default:
               break;
            }
         }
      }

   }

   // directions ordered by preference for moving from (fromX, fromY) toward (x, y); index 4 holds the relative position code
   private static byte[] directionOrder(int x, int y, int fromX, int fromY) {
      byte[] result = new byte[5];
      byte code = 0;
      // The code adds an x part (0 when x is greater, 1 equal, 2 smaller) to a y part (0, 3 or 6
      // the same way). Odd codes mean the points share exactly one axis.
      if (x - fromX == 0) {
         code = 1;
      } else if (x - fromX < 0) {
         code = 2;
      }

      if (y - fromY == 0) {
         code = (byte)(code + 3);
      } else if (y - fromY < 0) {
         code = (byte)(code + 6);
      }

      // Example: a target right of and below the start gives code 0, and if dx > dy the order is
      // right, down, up, left. Code 4, the same spot, has no case and leaves all zeros.
      switch(code) {
      case 0:
         if (Math.abs(x - fromX) > Math.abs(y - fromY)) {
            result[0] = 0;
            result[1] = 3;
            result[2] = 1;
            result[3] = 2;
         } else {
            result[0] = 3;
            result[1] = 0;
            result[2] = 2;
            result[3] = 1;
         }
         break;
      // Same column: code 1 has the target below, 7 above. Same row: 3 has it right, 5 left. Codes
      // 0, 2, 6 and 8 put the larger of |dx| and |dy| first.
      case 1:
         result[0] = 3;
         result[1] = 0;
         result[2] = 2;
         result[3] = 1;
         break;
      case 2:
         if (Math.abs(x - fromX) > Math.abs(y - fromY)) {
            result[0] = 2;
            result[1] = 3;
            result[2] = 1;
            result[3] = 0;
         } else {
            result[0] = 3;
            result[1] = 2;
            result[2] = 0;
            result[3] = 1;
         }
         break;
      case 3:
         result[0] = 0;
         result[1] = 3;
         result[2] = 1;
         result[3] = 2;
         break;
      case 5:
         result[0] = 2;
         result[1] = 3;
         result[2] = 1;
         result[3] = 0;
         break;
      case 6:
         if (Math.abs(x - fromX) > Math.abs(y - fromY)) {
            result[0] = 0;
            result[1] = 1;
            result[2] = 3;
            result[3] = 2;
         } else {
            result[0] = 1;
            result[1] = 0;
            result[2] = 2;
            result[3] = 3;
         }
         break;
      case 7:
         result[0] = 1;
         result[1] = 2;
         result[2] = 0;
         result[3] = 3;
         break;
      case 8:
         if (Math.abs(x - fromX) > Math.abs(y - fromY)) {
            result[0] = 2;
            result[1] = 1;
            result[2] = 3;
            result[3] = 0;
         } else {
            result[0] = 1;
            result[1] = 2;
            result[2] = 0;
            result[3] = 3;
         }
         break;
      default:
         break;
      }

      result[4] = code;
      return result;
   }

   /**
    * Tile (tileX, tileY) stepping in direction dir: outside the grid or onto a negative tile is
    * not walkable. With avoidVisited set a visited tile is not either, so visited must be
    * allocated first.
    */
   private boolean canWalk(int tileX, int tileY, int dir, boolean avoidVisited) {
      int dx = 0;
      int dy = 0;
      if (dir == 1) {
         dy = -1;
      }

      if (dir == 2) {
         dx = -1;
      }

      if (dir == 3) {
         dy = 1;
      }

      if (dir == 0) {
         dx = 1;
      }

      if (tileX + dx < 0 || tileX + dx >= this.mapWidth) {
         return false;
      } else if (tileY + dy < 0 || tileY + dy >= this.mapHeight) {
         return false;
      } else if (this.tileGrid[tileX + dx][tileY + dy] < 0) {
         return false;
      } else {
         // avoidVisited reads visited at the target tile, so visited must match the current map's
         // size.
         return !avoidVisited || !this.visited[tileX + dx][tileY + dy];
      }
   }

   /**
    * Fills the background, draws each tile touching the view, flashes during shake and adds the
    * town NPCs. In play the bottom 20 pixels get no tiles.
    */
   private void drawMap() {
      int width = GameScreen.screenWidth;
      int height = GameScreen.screenHeight;
      if (this.state == 1) {
         height -= 20;
      }

      this.graphics.setColor(this.backgroundColor);
      this.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Partial tiles at the edges: cameraX 45 gives offsetX 5 and tileX 2, so column 2 starts at
      // screen x -5. The camera must keep every touched column and row inside tileGrid.
      int offsetX = this.cameraX % 20;
      int offsetY = this.cameraY % 20;
      int tileX = this.cameraX / 20;
      int tileY = this.cameraY / 20;

      for(int x = -offsetX; x < width; x += 20) {
         for(int y = -offsetY; y < height; y += 20) {
            this.drawTile(x, y, tileX + (x + offsetX) / 20, tileY + (y + offsetY) / 20, this.game.graphics);
         }
      }

      // Odd shakeTimer values paint the whole screen over the tiles.
      if (this.shakeTimer > 0 && this.shakeTimer % 2 == 1) {
         this.graphics.setColor(-65536);
         this.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }

      if (this.mapId == 0 && this.npcImage != null) {
         // npc.png holds four equal frames side by side, one per NPC.
         for(int i = 0; i < 4; ++i) {
            GameScreen.drawRotated(this.npcPositions[i * 2] - this.cameraX, this.npcPositions[2 * i + 1] - this.cameraY, this.npcImage.getWidth() / 4, this.npcImage.getHeight(), i * this.npcImage.getWidth() / 4, 0, 6, this.npcImage, this.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
         }
      }

   }

   // a tile packs base frame (bits 0-3), base transform (4-7), overlay frame (8-11) and overlay transform (12-15)
   private void drawTile(int screenX, int screenY, int column, int row, Graphics g) {
      // Only the low 3 bits of each transform reach drawRotated, since (t << 1 & 15) >>> 1 equals
      // t & 7. Bit 3 of the base transform sends the base to the overlay sheet. Example: tile 419
      // has base frame 3 and base transform 10, so the overlay sheet with transform 2; its overlay
      // frame is 1 with transform 0.
      short baseTransform = (short)((this.tileGrid[column][row] & 240) >> 4);
      short overlayTransform = (short)((this.tileGrid[column][row] & '\uf000') >> 12);
      g.setColor(this.backgroundColor);
      // Background under each tile, so transparent pixels show the map colour.
      g.fillRect(screenX, screenY, 20, 20);
      if (baseTransform >> 3 == 0) {
         GameScreen.drawRotated(screenX, screenY, 20, 20, 20 * (this.tileGrid[column][row] & 15), 0, (baseTransform << 1 & 15) >>> 1, this.tileSheetMain, g, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
      } else {
         GameScreen.drawRotated(screenX, screenY, 20, 20, 20 * (this.tileGrid[column][row] & 15), 0, (baseTransform << 1 & 15) >>> 1, this.tileSheetOverlay, g, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
      }

      GameScreen.drawRotated(screenX, screenY, 20, 20, 20 * ((this.tileGrid[column][row] & 3840) >> 8), 0, (overlayTransform << 1 & 15) >>> 1, this.tileSheetOverlay, g, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
   }

   /**
    * Sprites above the hero's y draw first, then the hero, then the rest. Only state above 1 is
    * drawn.
    */
   private void drawSprites() {
      for(int i = 0; i < this.spriteCount; ++i) {
         FrameData sprite;
         if ((sprite = (FrameData)this.sprites.elementAt(i)).state > 1 && sprite.y < this.playerY) {
            this.drawSprite(sprite);
         }
      }

      this.drawHero(this.shakeTimer);

      for(int i = 0; i < this.spriteCount; ++i) {
         FrameData sprite;
         if ((sprite = (FrameData)this.sprites.elementAt(i)).state > 1 && sprite.y >= this.playerY) {
            this.drawSprite(sprite);
         }
      }

   }

   /**
    * Plays the action for facing and pose, draws the current frame, and keeps its index in
    * frameIndex for update's swing effect. The animation advances only when shake is 0, so the
    * hero freezes while the screen shakes.
    */
   private void drawHero(byte shake) {
      this.heroScreenX = this.playerX - this.cameraX;
      this.heroScreenY = this.playerY - this.cameraY;
      this.game.actionDone = this.game.spriteSheet.playAction(this.game.facing * 5 + this.game.pose, false, this.game.animState, this.game.actionDone);
      this.game.spriteSheet.drawFrame(this.graphics, this.game.roleImage, this.heroScreenX + this.game.anchorX, this.heroScreenY + this.game.anchorY, this.game.animState[0]);
      this.game.frameIndex = (byte)this.game.animState[2];
      if (shake == 0) {
         this.game.actionDone = this.game.spriteSheet.advance(this.game.animState);
      }

   }

   private void drawSprite(FrameData sprite) {
      int screenX = sprite.x - this.cameraX;
      int screenY = sprite.y - this.cameraY;
      // Dying sprites with role below 10 show an effect picked by dyingTimer (10-9, 8, 7, then 6
      // down). Others freeze on frame 0 of their facing's action 0.
      if (sprite.state == 7) {
         if (sprite.role < 10) {
            if (sprite.dyingTimer > 8) {
               GameScreen.drawRotated(screenX + sprite.anchors[sprite.facing * 2] - 5, screenY + sprite.anchors[sprite.facing * 2 + 1] - 27, 10, 27, 31, 1, 6, this.effectImage, this.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
               return;
            }

            if (sprite.dyingTimer > 7) {
               GameScreen.drawRotated(screenX + sprite.anchors[sprite.facing * 2] - 15, screenY + sprite.anchors[sprite.facing * 2 + 1] - 25, 30, 11, 1, 8, 6, this.effectImage, this.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
               return;
            }

            if (sprite.dyingTimer > 6) {
               GameScreen.drawRotated(screenX + sprite.anchors[sprite.facing * 2] - 15, screenY + sprite.anchors[sprite.facing * 2 + 1] - 15, 30, 11, 1, 8, 6, this.effectImage, this.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
               return;
            }

            GameScreen.drawRotated(screenX + sprite.anchors[sprite.facing * 2] - 15, screenY + sprite.anchors[sprite.facing * 2 + 1], 30, 7, 1, 1, 6, this.effectImage, this.graphics, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.TOP | Graphics.LEFT, this.game.directGraphics);
            return;
         }

         this.animations[sprite.kindSlot].drawFrame(this.graphics, this.roleImages[sprite.kindSlot], screenX + sprite.anchors[sprite.facing * 2], screenY + sprite.anchors[sprite.facing * 2 + 1], this.animations[sprite.kindSlot].frameAt(sprite.facing * 5 + 0, 0));
         return;
      }

      // Live sprites play facing * 5 + pose and draw frame animState[0].
      sprite.actionDone = this.animations[sprite.kindSlot].playAction(sprite.facing * 5 + sprite.pose, false, sprite.animState, sprite.actionDone);
      this.animations[sprite.kindSlot].drawFrame(this.graphics, this.roleImages[sprite.kindSlot], screenX + sprite.anchors[sprite.facing * 2], screenY + sprite.anchors[sprite.facing * 2 + 1], sprite.animState[0]);
      // Kind 16 attacking also draws the effect row 20 + facing at the current frame index.
      if (sprite.kind == 16 && sprite.pose == 3) {
         this.animations[sprite.kindSlot].drawFrame(this.graphics, this.roleImages[sprite.kindSlot], screenX + sprite.anchors[sprite.facing * 2], screenY + sprite.anchors[sprite.facing * 2 + 1], this.animations[sprite.kindSlot].frameAt(20 + sprite.facing, sprite.animState[2]));
      }

      // The animation does not advance while actionPending is set, so sprites hold still behind
      // messages.
      if (!this.actionPending) {
         sprite.actionDone = this.animations[sprite.kindSlot].advance(sprite.animState);
      }

   }

   // steps a chasing sprite toward the player, searching a tile path when it stands on the grid
   private void moveSprite(FrameData sprite) {
      // Four cases pick the facing and how far to walk. A walk in state 4 just continues. A sprite
      // exactly on a tile other than the hero's searches a path. One off the grid first walks back
      // onto a tile line. One on the hero's tile steps toward the hero's pixel position. Then it
      // moves step pixels along facing. Any exception ends the call, keeping changes made so far.
      try {
         int needsPath = 1;
         int found = 0;
         int[] goal = new int[4];
         int offsetX = this.playerX % 20;
         int offsetY = this.playerY % 20;
         int tileX = this.playerX / 20;
         int tileY = this.playerY / 20;
         int spriteTileX = sprite.x / 20;
         int spriteTileY = sprite.y / 20;
         // The goal is the hero's tile, or the next one when the hero overlaps it and that tile is
         // nearer the sprite. Example: playerX 47 (tile 2) with the sprite in tile 5 gives |2 - 5|
         // = 3 > |3 - 5| = 2, so tile 3.
         if (offsetX != 0 && Math.abs(tileX - spriteTileX) > Math.abs(tileX + 1 - spriteTileX)) {
            ++tileX;
            offsetX = 20 - offsetX;
         }

         if (offsetY != 0 && Math.abs(tileY - spriteTileY) > Math.abs(tileY + 1 - spriteTileY)) {
            ++tileY;
            offsetY = 20 - offsetY;
         }

         goal[0] = tileX;
         goal[1] = tileY;
         goal[2] = offsetX;
         goal[3] = offsetY;
         int goalX = goal[0];
         int goalY = goal[1];
         int startX = sprite.x / 20;
         int pathX = startX;
         int startY = sprite.y / 20;
         int pathY = startY;
         byte step = sprite.stepSize;
         if (goalX == startX && goalY == startY) {
            needsPath = 0;
         }

         // State 4 means a walk is under way: keep its direction and take the next step.
         if (sprite.state == 4) {
            found = 1;
         } else if (sprite.x % 20 == 0 && sprite.y % 20 == 0 && needsPath != 0) {
            // Depth-first search over tiles. From each tile it takes the first unvisited walkable
            // direction in directionOrder's preference toward the goal, marks tiles visited, and
            // backs up at dead ends. It stops on reaching the goal, after 51 passes, or when it
            // backs out of the start.
            this.visited = new boolean[this.mapWidth][this.mapHeight];
            byte budget = 50;
            byte depth = 0;
            byte[] path = new byte[50];

            do {
               this.visited[pathX][pathY] = true;
               int advanced = 0;
               byte[] order = directionOrder(goalX, goalY, pathX, pathY);
               int d = 0;

               while(d < 4) {
                  if (!this.canWalk(pathX, pathY, order[d], true)) {
                     ++d;
                     continue;
                  }

                  advanced = 1;
                  // path keeps direction + 1 per depth so each step can be undone.
                  path[depth] = (byte)(order[d] + 1);
                  // Offsets for direction d: x gets +1 for 0 and -1 for 2, and y gets -1 for 1 and
                  // +1 for 3. The undo below uses the opposite signs.
                  pathX += (order[d] + 1) % 2 * (order[d] / 2 * -2 + 1);
                  pathY += order[d] % 2 * (order[d] / 2 * 2 - 1);
                  ++depth;
                  break;
               }

               if (advanced != 0) {
                  if (pathX == goalX && pathY == goalY) {
                     found = 1;
                  }
               } else {
                  if (depth == 0) {
                     break;
                  }

                  // dead end: undo the last step
                  --depth;
                  int back = path[depth] - 1;
                  pathX += (back + 1) % 2 * (back / 2 * 2 - 1);
                  pathY += back % 2 * (back / 2 * -2 + 1);
               }
            } while(--budget >= 0 && found == 0);

            if (found != 0) {
               // Only the first step of the found path is used; the sprite walks that one tile in
               // state 4.
               sprite.facing = (byte)(path[0] - 1);
               sprite.stepsLeft = (byte)(20 / sprite.stepSize - 1);
               sprite.state = 4;
            }
         } else if (sprite.x % 20 != 0 || sprite.y % 20 != 0) {
            // Off the grid, the sprite walks to the next grid line in the first preferred
            // direction that has a distance left. With sprite.x % 20 equal to 7, right is 13
            // pixels and left 7.
            byte[] order = directionOrder(this.playerX, this.playerY, sprite.x, sprite.y);
            int distance = 0;

            for(int d = 0; d < 4; ++d) {
               switch(order[d]) {
               case 0:
                  distance = 20 - sprite.x % 20;
                  break;
               case 1:
                  distance = sprite.y % 20;
                  break;
               case 2:
                  distance = sprite.x % 20;
                  break;
               case 3:
                  distance = 20 - sprite.y % 20;
                  break;
               default:
                  break;
               }

               if (distance % 20 != 0) {
                  found = 1;
               }

               if (found != 0) {
                  sprite.facing = order[d];
                  if (distance % sprite.stepSize != 0) {
                     // Example: 13 px to go at stepSize 4 takes a 1-pixel step now plus 3 steps
                     // of 4. 12 px takes 4 now and 2 more.
                     step = (byte)(distance % sprite.stepSize);
                  }

                  sprite.stepsLeft = (byte)((distance - step) / sprite.stepSize);
                  sprite.state = 4;
                  break;
               }
            }
         } else {
            found = 1;
            // On the hero's own tile, it steps straight toward the hero's pixel position for a
            // tile's worth of steps.
            sprite.facing = directionOrder(this.playerX, this.playerY, sprite.x, sprite.y)[0];
            sprite.stepsLeft = (byte)(20 / sprite.stepSize - 1);
            sprite.state = 4;
         }

         if (found != 0) {
            sprite.pose = 1;
            // Same direction offsets as the search, scaled by step.
            sprite.x += (sprite.facing + 1) % 2 * (sprite.facing / 2 * -2 + 1) * step;
            sprite.y += sprite.facing % 2 * (sprite.facing / 2 * 2 - 1) * step;
         }
      } catch (Exception e) {
      }

   }

   /**
    * The sprite hits the hero: random(attackMin, attackMax) of the sprite minus random(defenseMin,
    * defenseMax) of the hero, at least 1.
    */
   private void hitPlayer(FrameData sprite) {
      // Attack roll minus defence roll, before skill 3 and the floor of 1.
      int damage = this.game.randomInt(sprite.attackMin, sprite.attackMax) - this.game.randomInt(this.game.defenseMin, this.game.defenseMax);
      if (this.game.activeSkill == 3 && this.game.mp >= this.game.skillCost) {
         // Skill 3 cuts damage by skillEffect percent for skillCost MP: 40 with 25 gives 30.
         damage = damage * (100 - this.game.skillEffect) / 100;
         this.game.mp -= this.game.skillCost;
      }

      if (damage < 1) {
         damage = 1;
      }

      this.game.hp -= damage;
      if (this.game.hp < 0) {
         this.game.hp = 0;
      }

      if (this.game.hp == 0) {
         this.game.pose = 0;
         // Death costs 15% of experience, so 200 becomes 170. pendingEvent 10 respawns the hero
         // once the messages end.
         this.game.experience = this.game.experience - this.game.experience * 15 / 100;
         this.hpBarTimer = 0;
         this.messageTimer = 10;
         this.messageQueue.addElement(this.game.dialogText[8]);
         this.messageQueue.addElement("损失部分经验");
         this.pendingEvent = 10;
         return;
      }

      // A hit stuns for at most one frame; a stun already running is not extended.
      if (this.game.stunTimer == 0) {
         this.game.stunTimer = 1;
      }

      // The hurt action facing * 5 + 4 is started right away through playAction. lastKey replaces
      // action 3 once the stun ends.
      this.game.action = 3;
      this.game.pose = 4;
      this.game.actionDone = this.game.spriteSheet.playAction(this.game.facing * 5 + 4, true, this.game.animState, this.game.actionDone);
      // Clearing the hero's attack cooldown lets a swing follow right after being hit.
      if (this.game.attackCooldown != 0) {
         this.game.attackCooldown = 0;
      }

   }

   /**
    * The hero hits the sprite. Skill 2 raises damage by skillEffect percent, so 40 with 50 gives
    * 60.
    * The bar's full value is maxHp, the same value hp gets on respawn.
    */
   private void hitSprite(FrameData sprite) {
      // The hero's attack roll minus the sprite's defence, then skill 2, then the floor of 1.
      int damage = this.game.randomInt(this.game.attackMin, this.game.attackMax) - sprite.defense;
      if (this.game.activeSkill == 2 && this.game.mp >= this.game.skillCost) {
         damage = damage * (this.game.skillEffect + 100) / 100;
         this.game.mp -= this.game.skillCost;
      }

      if (damage < 1) {
         damage = 1;
      }

      sprite.hp -= damage;
      // sprite.hp itself may go below 0; updateSprites treats hp at or below 0 as a death on its
      // next pass. The bar shows only after non-fatal hits.
      this.enemyHp = sprite.hp < 0 ? 0 : sprite.hp;
      this.enemyMaxHp = sprite.maxHp;
      if (this.enemyHp > 0) {
         this.hpBarTimer = 15;
      }

   }

   /**
    * Draws the open menu over the map: entries 22 pixels apart, the selected one drawn again in a
    * second colour with an arrow on each side, and labels in the two bottom corners.
    */
   private void drawMenu() {
      int boxX = GameScreen.screenWidth / 2 - this.menuBoxImage.getWidth() / 2;
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      this.graphics.drawImage(this.menuBoxImage, boxX, 45, Graphics.TOP | Graphics.LEFT);
      if (this.state == 2) {
         // State 2 lists dialogText[40] to [42]; state 3 lists dialogText[35] to [38] from a
         // higher start.
         for(int i = 0; i < 3; ++i) {
            this.game.drawOutlinedText(this.game.dialogText[40 + i], GameScreen.screenWidth / 2, 70 + i * 22, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
         }

         this.game.drawOutlinedText(this.game.dialogText[40 + this.menuCursor], GameScreen.screenWidth / 2, 70 + this.menuCursor * 22, -256, -16777216, Graphics.TOP | Graphics.HCENTER);
         GameScreen.drawRotated(GameScreen.screenWidth / 2 - 24 - this.arrowImage.getWidth() - 4 - 1, 70 + this.menuCursor * 22 + 6, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, 6, this.arrowImage, this.graphics, 0, 0, Graphics.VCENTER | Graphics.LEFT, this.game.directGraphics);
         GameScreen.drawRotated(GameScreen.screenWidth / 2 + 24 + 4, 70 + this.menuCursor * 22 + 6, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, 4, this.arrowImage, this.graphics, 0, 0, Graphics.VCENTER | Graphics.LEFT, this.game.directGraphics);
      } else {
         for(int i = 0; i < 4; ++i) {
            this.game.drawOutlinedText(this.game.dialogText[35 + i], GameScreen.screenWidth / 2, 59 + i * 22, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
         }

         this.game.drawOutlinedText(this.game.dialogText[35 + this.menuCursor], GameScreen.screenWidth / 2, 59 + this.menuCursor * 22, -256, -16777216, Graphics.TOP | Graphics.HCENTER);
         GameScreen.drawRotated(GameScreen.screenWidth / 2 - 24 - this.arrowImage.getWidth() - 4 - 1, 59 + this.menuCursor * 22 + 6, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, 6, this.arrowImage, this.graphics, 0, 0, Graphics.VCENTER | Graphics.LEFT, this.game.directGraphics);
         GameScreen.drawRotated(GameScreen.screenWidth / 2 + 24 + 4, 59 + this.menuCursor * 22 + 6, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, 4, this.arrowImage, this.graphics, 0, 0, Graphics.VCENTER | Graphics.LEFT, this.game.directGraphics);
      }

      this.game.menuScreen.drawPanel(0, GameScreen.screenHeight - 20, 30, 20, -5676274);
      this.game.drawOutlinedText(this.game.dialogText[20], 15, GameScreen.screenHeight - 16, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
      this.game.menuScreen.drawPanel(GameScreen.screenWidth - 30, GameScreen.screenHeight - 20, 30, 20, -5676274);
      this.game.drawOutlinedText(this.game.dialogText[21], GameScreen.screenWidth - 15, GameScreen.screenHeight - 16, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Shows the front pickup notice for 10 frames. After the last one, floatTimer 6 runs a
    * slide-out with the panel at screenWidth - 16 * floatTimer, so timer 5 puts it 80 pixels in
    * and 0 fully past the right edge.
    */
   private void drawFloatTexts() {
      if (this.floatTimer != 0) {
         if (this.floatTexts.size() > 0) {
            this.game.menuScreen.drawPanel(GameScreen.screenWidth - 96, 0, 96, 20, -5676274);
            this.game.drawOutlinedText((String)this.floatTexts.elementAt(0), GameScreen.screenWidth - 48, 4, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
            --this.floatTimer;
            if (this.floatTimer == 0) {
               this.floatTexts.removeElementAt(0);
               if (this.floatTexts.size() == 0) {
                  this.floatTimer = 6;
               } else {
                  this.floatTimer = 10;
               }
            }
         } else {
            --this.floatTimer;
            this.game.menuScreen.drawPanel(GameScreen.screenWidth - 16 * this.floatTimer, 0, 96, 20, -5676274);
         }
      }

   }

   /**
    * Draws the front of messageQueue, so the queue must not be empty while it is shown.
    */
   private void drawMessage() {
      this.game.menuScreen.drawPanel(GameScreen.screenWidth / 2 - 48, 80, 96, 20, -5676274);
      this.game.drawOutlinedText((String)this.messageQueue.elementAt(0), GameScreen.screenWidth / 2, 84, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * type 0 is a choice dialog with both corner labels. type 1 is a story page with only the left
    * label, taken from dialogText[22] instead of [20].
    */
   private void drawDialog(byte type) {
      int x = (GameScreen.screenWidth - 158) / 2;
      int y = GameScreen.screenHeight - 60 - 20;
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      this.game.menuScreen.drawPanel(x, y, 158, 60, -5676274);
      this.game.menuScreen.drawPanel(0, GameScreen.screenHeight - 20, 30, 20, -5676274);
      this.game.drawOutlinedText(this.game.dialogText[20 + type * 2], 15, GameScreen.screenHeight - 16, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
      if (type == 0) {
         this.game.menuScreen.drawPanel(GameScreen.screenWidth - 30, GameScreen.screenHeight - 20, 30, 20, -5676274);
         this.game.drawOutlinedText(this.game.dialogText[21], GameScreen.screenWidth - 15, GameScreen.screenHeight - 16, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
      }

      this.game.menuScreen.drawPanel(x, y - 17, 60, 20, -11195132);
      // One speaker entry per 3-line page: scriptSpeakers is indexed by scriptId / 3.
      this.game.drawOutlinedText(this.game.npcNames[this.game.scriptSpeakers[this.scriptId / 3]], x + 30, y - 13, -1, -16777216, Graphics.TOP | Graphics.HCENTER);

      for(int line = 0; line < 3; ++line) {
         // loadMap loads scriptText only for map 0 and sets it to null elsewhere.
         this.graphics.drawString(this.game.scriptText[this.scriptId + line], x + 8, y + 8 + line * 15, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void saveGame() {
      try {
         // Deleting first leaves a single record after addRecord. The exception raised when no
         // store exists yet is ignored.
         RecordStore.deleteRecordStore("wool");
      } catch (Exception e) {
      }

      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("wool", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(baos);
         // Field order and sizes define the record: 8 bytes, a boolean, 4 ints, the item count and
         // ids, then equipment and skill levels.
         out.writeByte(this.game.playerLevel);
         out.writeByte(this.game.appearance);
         out.writeByte(this.game.hpPotions);
         out.writeByte(this.game.mpPotions);
         out.writeByte(this.game.stones);
         out.writeByte(this.game.killCount);
         out.writeByte(this.game.phase);
         out.writeByte(this.game.activeSkill);
         out.writeBoolean(this.game.questDone);
         out.writeInt(this.game.experience);
         out.writeInt(this.game.gold);
         out.writeInt(this.game.hp);
         out.writeInt(this.game.mp);
         out.writeByte(this.game.bag.size());

         for(int i = 0; i < this.game.bag.size(); ++i) {
            out.writeByte(((Byte)this.game.bag.elementAt(i)).byteValue());
         }

         for(int i = 0; i < this.game.equipment.length; ++i) {
            // write(int) stores only the low 8 bits of each equipment value.
            out.write(this.game.equipment[i]);
         }

         for(int i = 0; i < this.game.skillLevels.length; ++i) {
            out.writeByte(this.game.skillLevels[i]);
         }

         // DataOutputStream writes straight into baos without buffering, so all bytes are already
         // in baos before close.
         byte[] data = baos.toByteArray();
         out.close();
         baos.close();
         rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
      } catch (Exception e) {
         // The store is closed all the same, so the next save can delete it.
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception closeError) {
         }
      }

   }

}
