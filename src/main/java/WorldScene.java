/**
 * Runs one stage of play as a state machine held in the public state field: 0 loads the stage over
 * a few ticks, 1 hands ticks and keys to the shared game app, 2 shows a pause carousel or a help
 * text panel, 5 shows a scrollable overview map, 3 and 4 raise end-of-stage popups, and 6 shows
 * the results panel. reset loads the scene for stage and returns to state 0. tick, paint and
 * onKeyPressed each branch on state, so they must agree on its values. openResults writes the
 * stage outcome back into the saved player data, and onStep swaps the active screen for a shop or
 * game screen according to phase.
 */
public final class WorldScene extends BaseScreen {
   /**
    * Pause carousel; its layout is rebuilt each time the pause menu opens from state 1.
    */
   private CarouselMenu menu = new CarouselMenu();
   /**
    * True while state 2 shows the help text panel instead of the carousel; key 20 in that panel
    * clears it.
    */
   private boolean inText;
   /**
    * Top-left corner of the overview map view, in overview pixels where one pixel is eight world
    * units; set around the player when the map opens and moved by tick while pan bits are held.
    */
   private int cameraX;
   private int cameraY;
   /**
    * Map extent in overview pixels, tile count times 16 divided by 8; tick uses these to clamp the
    * far edges of panning.
    */
   private int scrollRangeX;
   private int scrollRangeY;
   /**
    * Bit set of held pan directions in the map overview: 4 left, 8 right, 1 up, 2 down, set on key
    * press and cleared on release.
    */
   private int panKeys;
   /**
    * Shared by the help text in the pause menu and the results summary in state 6; both paths
    * clear it before refilling.
    */
   private PanelLayer textPanel = new PanelLayer();
   private boolean busy;
   /**
    * Screen state read by paint, tick and onKeyPressed: 0 loading, 1 play, 2 pause, 3 and 4
    * end-of-stage popups, 5 map overview, 6 results.
    */
   public int state;
   /**
    * Stage index used to load the scene, to pick the overview's stage texts and to index
    * stageStates in openResults.
    */
   public int stage;

   protected final boolean onPause() {
      // Drops the six low held-key bits so movement does not carry on through the pause; the map
      // overview also forgets its pan bits.
      CMainApp.instance.app.player.heldKeys &= ~0x3f;
      if (this.state == 5) {
         this.panKeys = 0;
      }

      if (this.state == 1) {
         // Type 0 with key 20 is the pair onKeyPressed treats, in state 1, as opening the pause
         // carousel.
         this.handleKey(0, 20);
      }

      return true;
   }

   protected final boolean reset() {
      // Screen size, display flags and the stage's scene are set before state 0, so the loading
      // ticks build on the scene just loaded.
      CMainApp.instance.app.screenWidth = Renderer.getWidth();
      CMainApp.instance.app.screenHeight = Renderer.getHeight();
      CMainApp.instance.app.showWeapon = true;
      CMainApp.instance.app.showWalls = true;
      CMainApp.instance.app.cullHiddenWalls = true;
      CMainApp.instance.app.loadScene(this.stage);
      this.state = 0;
      this.busy = false;
      this.inText = false;
      return true;
   }

   protected final boolean paint() {
      int width = Renderer.getWidth();
      int height = Renderer.getHeight();
      if (this.state == 0) {
         // loading screen with a progress bar that fills over the loading ticks
         Renderer.fillRect(0, 0, width, height, 4199424);
         // The text starts a third of the spare width in, and the bar keeps that margin on both
         // sides: width 240 with text 90 wide gives barX 50 and barWidth 140.
         int barX = (width - Renderer.textWidth(CMainApp.instance.loadingText)) / 3;
         int textY = (height - Renderer.getFontHeight() - 30) / 2;
         Renderer.drawText(CMainApp.instance.loadingText, 0, -1, barX, textY, 16777215);
         int barY = textY + (Renderer.getFontHeight() + 10);
         int barWidth = width - (barX << 1);
         if (Renderer.graphics != null) {
            Renderer.graphics.setColor(16777215);
            Renderer.graphics.drawRect(barX, barY, barWidth, 20);
         }

         barX += 2;
         barY += 2;
         // The fill inside the 2-pixel border grows with ticks; with barWidth 140 it is 45 at tick
         // 1 and the full 136 by tick 3, since tick 4 leaves state 0.
         Renderer.fillRect(barX, barY, (barWidth - 4) * this.ticks / 3, 16, 16776960);
      } else if (this.state == 2) {
         Renderer.fillRect(0, 0, width, height, 0);
         if (this.inText) {
            this.textPanel.draw();
            // Sprite 1018 is read as eight stacked frames and the first one is drawn in the
            // bottom-right corner beside the text.
            Sprite sprite = ImageCache.loadImage(1018);
            int spriteWidth = sprite.width;
            int frameHeight = sprite.height / 8;
            Renderer.drawRegion(width - spriteWidth, height - frameHeight, spriteWidth, frameHeight, sprite, 0, frameHeight * 0, 0);
         } else {
            this.menu.draw();
         }
      } else if (this.state == 5) {
         // map overview
         Renderer.fillRect(0, 0, width, height, 0);
         // World positions are divided by 8 and offset by the camera; a map 64 tiles wide spans 64
         // << 4 = 1024 world units, shown as 128 pixels.
         GameMap map = CMainApp.instance.app.scene;
         int lineHeight = Renderer.getFontHeight();

         // Actors of kind 1 are drawn as segments from their start point to their end point.
         for(int index = 0; index < map.actorCount; ++index) {
            Actor actor;
            if ((actor = map.actors[index]).kind == 1) {
               Renderer.drawLine(actor.startX / 8 - this.cameraX, actor.startY / 8 - this.cameraY, actor.endX / 8 - this.cameraX, actor.endY / 8 - this.cameraY, 65280);
            }
         }

         int left = -this.cameraX;
         int top = -this.cameraY;
         int right = (map.width << 4) / 8 - this.cameraX;
         int bottom = (map.height << 4) / 8 - this.cameraY;
         // Outline of the whole map area.
         Renderer.drawLine(left, top, right, top, 16777215);
         Renderer.drawLine(left, top, left, bottom, 16777215);
         Renderer.drawLine(right, top, right, bottom, 16777215);
         Renderer.drawLine(left, bottom, right, bottom, 16777215);
         // The bounds rectangle is drawn only when it differs from the full map area.
         if (map.boundLeft != 0 || map.boundTop != 0 || map.boundWidth != map.width << 4 || map.boundHeight != map.height << 4) {
            int boundsLeft = map.boundLeft / 8 - this.cameraX;
            int boundsTop = map.boundTop / 8 - this.cameraY;
            int boundsRight = (map.boundLeft + map.boundWidth) / 8 - this.cameraX;
            int boundsBottom = (map.boundTop + map.boundHeight) / 8 - this.cameraY;
            Renderer.drawLine(boundsLeft, boundsTop, boundsRight, boundsTop, 16711680);
            Renderer.drawLine(boundsLeft, boundsTop, boundsLeft, boundsBottom, 16711680);
            Renderer.drawLine(boundsRight, boundsTop, boundsRight, boundsBottom, 16711680);
            Renderer.drawLine(boundsLeft, boundsBottom, boundsRight, boundsBottom, 16711680);
         }

         int playerX = CMainApp.instance.app.player.posX / 8 - this.cameraX;
         int playerY = CMainApp.instance.app.player.posY / 8 - this.cameraY;
         // The player square blinks: bit 2 of ticks is clear for four ticks, then set for four.
         if ((this.ticks & 4) == 0) {
            Renderer.fillRect(playerX - 5, playerY - 5, 10, 10, 16711680);
         }

         Renderer.drawLine(playerX, playerY, playerX + (16 * Trig.cos(CMainApp.instance.app.player.heading) >> 16), playerY + (16 * Trig.sin(CMainApp.instance.app.player.heading) >> 16), 16711680);
         Sprite marker = ImageCache.loadImage(103);

         for(int index = 0; index < map.actorCount; ++index) {
            Actor actor;
            // Kind 4 actors are skipped when their state is 32768; soldier types get a 3x3 dot
            // whose colour marks state 16384, other types a 15x13 marker whose row in sprite 103
            // is chosen by the map objective.
            if ((actor = map.actors[index]).kind == 4 && actor.state != 32768) {
               if (CMainApp.instance.app.unitTypes[actor.defIndex].soldier) {
                  Renderer.fillRect(actor.posX / 8 - this.cameraX - 1, actor.posY / 8 - this.cameraY - 1, 3, 3, actor.state == 16384 ? 16776960 : 255);
               } else {
                  Renderer.drawRegion(actor.posX / 8 - this.cameraX - 7, actor.posY / 8 - this.cameraY - 6, 15, 13, marker, 0, 13 * map.objective, 1);
               }
            }
         }

         // Stage info rows sit above the map's top-left corner, row 0 three lines up and row 2 one
         // line up, each value drawn right after its label.
         int textX = -this.cameraX;
         int textY = -this.cameraY;

         for(int row = 0; row < 3; ++row) {
            short[] label;
            short[] value;
            if (row == 0) {
               label = TextLoader.getText(2701);
               // Text ids are offsets from a base: difficulty picks from 1507, stage from 2101 and
               // 2401.
               value = TextLoader.getText(1507 + CMainApp.instance.app.player.difficulty);
            } else if (row == 1) {
               label = TextLoader.getText(2702);
               value = TextLoader.getText(2101 + this.stage);
            } else {
               label = TextLoader.getText(2703);
               value = TextLoader.getText(2401 + this.stage);
            }

            Renderer.drawText(label, 0, -1, textX, textY - lineHeight * (3 - row), 16777215);
            Renderer.drawText(value, 0, -1, textX + Renderer.textWidth(label), textY - lineHeight * (3 - row), 16777215);
         }

         // The legend starts one pixel below the map's bottom edge; its colours repeat, in order,
         // the values used above for the outline, kind 1 segments, the shared bounds and player
         // colour twice, soldier dots and state 16384 soldiers.
         int legendY = (map.height << 4) / 8 - this.cameraY + 1;
         int[] legendColors = new int[]{16777215, 65280, 16711680, 16711680, 255, 16776960};

         for(int row = 0; row < 6; ++row) {
            short[] legend = TextLoader.getText(row + 2751);
            Renderer.drawText(legend, 0, -1, textX, legendY + lineHeight * row, legendColors[row]);
         }
      } else {
         // Play, popup and results states draw the app's view; the corner sprite treats 1015 as
         // two columns by four rows and takes the right column of the last row.
         CMainApp.instance.app.render();
         Sprite sprite = ImageCache.loadImage(1015);
         int frameWidth = sprite.width / 2;
         int frameHeight = sprite.height / 4;
         Renderer.drawRegion(0, height - frameHeight, frameWidth, frameHeight, sprite, frameWidth, frameHeight * 3, 1);
         // The results panel is drawn over the game view.
         if (this.state == 6) {
            this.textPanel.draw();
         }
      }

      return true;
   }

   protected final boolean tick() {
      // ticks is counted before any branch, so the first tick after ticks is reset sees 1.
      ++this.ticks;
      if (this.state == 0) {
         // Each heavy build step runs on its own tick and paint draws the bar between them; tick 3
         // does no work, and tick 4 finishes and switches to play.
         switch(this.ticks) {
         case 1:
            CMainApp.instance.app.buildSkyBands();
            break;
         case 2:
            CMainApp.instance.app.buildGradients();
            break;
         case 4:
            CMainApp.instance.app.initMap();
            CMainApp.instance.app.playerDead = false;
            // The live player starts from the saved totals; openResults later subtracts these same
            // saved values to get the stage's gains.
            CMainApp.instance.app.player.money = CMainApp.instance.playerData.money;
            CMainApp.instance.app.player.kills = CMainApp.instance.playerData.kills;
            CMainApp.instance.app.player.headshots = CMainApp.instance.playerData.headshots;
            CMainApp.instance.app.player.damageTaken = CMainApp.instance.playerData.damageTaken;
            CMainApp.instance.app.player.experience = CMainApp.instance.playerData.experience;
            CMainApp.instance.app.player.difficulty = CMainApp.instance.playerData.difficulty;
            CMainApp.instance.app.player.weapon = 0;

            // Ten weapon slots and seven item slots are copied element by element from the saved
            // data.
            for(int index = 0; index < 10; ++index) {
               CMainApp.instance.app.player.ownedWeapons[index] = CMainApp.instance.playerData.ownedWeapons[index];
            }

            for(int index = 0; index < 7; ++index) {
               CMainApp.instance.app.player.ownedItems[index] = CMainApp.instance.playerData.ownedItems[index];
            }

            CMainApp.instance.app.rebuildOccupancy();
            // The app gets this screen as its state machine only once the map is ready, and state
            // 1 then routes ticks to app.update.
            CMainApp.instance.app.stateMachine = this;
            this.state = 1;
            break;
         default:
            break;
         }

         return true;
      }

      if (this.state == 1) {
         CMainApp.instance.app.update();
      } else if (this.state == 2) {
         if (this.inText) {
            this.textPanel.tick();
         } else {
            this.menu.tick();
         }
      } else if (this.state == 5) {
         int width = Renderer.getWidth();
         int height = Renderer.getHeight();
         int lineHeight = Renderer.getFontHeight();
         // Only one direction moves per tick, checked in the order left, right, up, down, by 8
         // pixels.
         if ((this.panKeys & 4) == 4) {
            this.cameraX -= 8;
            // Horizontal limits let either map edge reach the screen centre: cameraX stays between
            // -width/2 and scrollRangeX - width/2.
            if (this.cameraX < -width / 2) {
               this.cameraX = -width / 2;
            }
         } else if ((this.panKeys & 8) == 8) {
            this.cameraX += 8;
            if (this.cameraX > this.scrollRangeX - width / 2) {
               this.cameraX = this.scrollRangeX - width / 2;
            }
         } else if ((this.panKeys & 1) == 1) {
            this.cameraY -= 8;
            // The top limit leaves room for the three info rows above the map and the bottom limit
            // for the six legend rows below; with height 320, lineHeight 16 and scrollRangeY 128
            // the camera stays between -154 and 11.
            if (this.cameraY < -(height / 3 + lineHeight * 3)) {
               this.cameraY = -(height / 3 + lineHeight * 3);
            }
         } else if ((this.panKeys & 2) == 2) {
            this.cameraY += 8;
            if (this.cameraY > this.scrollRangeY - (height << 1) / 3 + lineHeight * 6) {
               this.cameraY = this.scrollRangeY - (height << 1) / 3 + lineHeight * 6;
            }
         }
      }

      if (this.state == 4) {
         // State 4 acts only on its first two ticks, so ticks must be 0 when it is entered: tick 1
         // raises the popup, tick 2 builds the results.
         if (this.ticks == 1) {
            int dialogId = 3008;
            // Dialog text depends on the scene objective; unknown objectives keep 3008, the same
            // as objective 0.
            switch(CMainApp.instance.app.scene.objective) {
            case 0:
               dialogId = 3008;
               break;
            case 1:
               dialogId = 3010;
               break;
            case 2:
               dialogId = 3009;
               break;
            case 3:
               dialogId = 3011;
               break;
            case 4:
               dialogId = 3001;
               break;
            default:
               break;
            }

            this.showPopup(3, 4, dialogId);
         } else if (this.ticks == 2) {
            this.openResults();
         }
      } else if (this.state == 3) {
         if (this.ticks == 0) {
            // Popup text depends on whether the player's hp has run out; the following tick starts
            // the transition with phase argument 1.
            if (CMainApp.instance.app.player.hp <= 0) {
               this.showPopup(3, 4, 3007);
            } else {
               this.showPopup(3, 4, 3002);
            }
         } else if (this.ticks == 1) {
            this.transition(2, 8, 1, true);
         }
      }

      return true;
   }

   protected final boolean onKeyPressed(int type, int key) {
      if (this.state == 1) {
         // In play every key goes to the app first, then keys 1, 13 and 20 of type 0 may switch
         // this screen's state.
         CMainApp.instance.app.onKey(type, key);
         switch(type) {
         case 0:
            switch(key) {
            case 1:
               // Key 1 opens the map overview centred on the player: at world position 1600,800 on
               // a 240x320 screen the camera starts at 200 - 120 = 80 and 100 - 160 = -60.
               this.state = 5;
               this.panKeys = 0;
               int playerX = CMainApp.instance.app.player.posX;
               int playerY = CMainApp.instance.app.player.posY;
               int mapX = playerX / 8;
               int mapY = playerY / 8;
               this.cameraX = mapX - Renderer.getWidth() / 2;
               this.cameraY = mapY - Renderer.getHeight() / 2;
               this.scrollRangeX = (CMainApp.instance.app.scene.width << 4) / 8;
               this.scrollRangeY = (CMainApp.instance.app.scene.height << 4) / 8;
               // Held movement bits are cleared so the player does not keep moving while the
               // overview is open.
               CMainApp.instance.app.player.heldKeys &= ~0x3f;
               return true;
            case 13:
            case 20:
               // Keys 13 and 20 build the pause carousel from sprite 1015, whose height holds four
               // stacked item rows, one per slot.
               int width = Renderer.getWidth();
               int height = Renderer.getHeight();
               Sprite sprite = ImageCache.loadImage(1015);
               this.menu.animating = true;
               this.menu.slotCount = 4;
               this.menu.visibleCount = 3;
               int itemHeight = sprite.height / 4;
               int itemWidth = sprite.width;
               int gap;
               // The gap is a tenth of the height left after five item heights, capped at 4:
               // height 320 and item height 40 give 12, capped to 4, so spacing is 44 and baseY is
               // (320 - 40) / 2 - 44 = 96.
               if ((gap = (height - itemHeight * 5) / 10) > 4) {
                  gap = 4;
               }

               this.menu.slotSpacing = gap + itemHeight;
               this.menu.baseY = (height - itemHeight) / 2 - this.menu.slotSpacing * (this.menu.visibleCount / 2);
               this.menu.centerX = width / 2;

               // Each slot takes its own row of sprite 1015 as its first layer; the second layer
               // is switched off with id -1 and zero size.
               for(int slot = 0; slot < 4; ++slot) {
                  this.menu.itemIds[slot][0] = 1015;
                  this.menu.itemOffsets[slot][0][0] = 0;
                  this.menu.itemOffsets[slot][0][1] = slot * itemHeight;
                  this.menu.itemSizes[slot][0][1] = itemHeight;
                  this.menu.itemLocked[slot] = true;
                  if (slot == 5) {
                     this.menu.itemSizes[slot][0][0] = 40;
                     this.menu.itemIds[slot][1] = 1015;
                     this.menu.itemOffsets[slot][1][0] = 0;
                     this.menu.itemOffsets[slot][1][1] = itemHeight * (CMainApp.instance.loading ? 0 : 1);
                     this.menu.itemSizes[slot][1][0] = 14;
                     this.menu.itemSizes[slot][1][1] = itemHeight;
                  } else {
                     this.menu.itemSizes[slot][0][0] = itemWidth;
                     this.menu.itemIds[slot][1] = -1;
                     this.menu.itemOffsets[slot][1][0] = 0;
                     this.menu.itemOffsets[slot][1][1] = 0;
                     this.menu.itemSizes[slot][1][0] = 0;
                     this.menu.itemSizes[slot][1][1] = 0;
                  }
               }

               // Selection starts on slot 0 and the menu goes active before state 2 takes over
               // drawing and keys.
               this.menu.scrollDirection = 0;
               this.menu.selectedIndex = 0;
               this.menu.previousIndex = 0;
               this.menu.idleTicks = 0;
               this.menu.active = true;
               this.state = 2;
               CMainApp.instance.app.player.heldKeys &= ~0x3f;
               return true;
            default:
               return false;
            }
         default:
            break;
         }
      } else {
         if (this.state == 2) {
            // The pause screen reacts only to key type 0.
            if (type != 0) {
               return false;
            }

            if (this.inText) {
               // While the help text is shown, keys go to the panel and key 20 returns to the
               // carousel.
               this.textPanel.handleKey(type, key);
               if (key == 20) {
                  this.inText = false;
               }

               return true;
            }

            int result;
            // Result 2 resumes play; result 3 confirms selectedIndex, where 0 resumes, 1 shows
            // help text, and 2 and 3 start transitions with phase arguments 1 and 2.
            if ((result = this.menu.handleKey(type, key)) == 2) {
               this.state = 1;
               this.menu.active = false;
               return true;
            }

            if (result == 3) {
               switch(this.menu.selectedIndex) {
               case 0:
                  this.state = 1;
                  this.menu.active = false;
                  return true;
               case 1:
                  this.textPanel.clear();
                  this.textPanel.visible = true;
                  this.inText = true;
                  int width = Renderer.getWidth();
                  int height = Renderer.getHeight();
                  this.textPanel.setLayout(4, 24, width - 8, height - 20 - 20 - 8, 4, 4);
                  this.textPanel.setFont(Renderer.getFont());
                  this.textPanel.setColor(16777215);

                  for(int textId = 1301; textId < 1309; ++textId) {
                     this.textPanel.addLine(TextLoader.getText(textId));
                  }

                  return true;
               case 2:
                  this.transition(2, 4, 1, true);
                  return true;
               case 3:
                  this.transition(2, 4, 2, true);
                  return true;
               case 5:
                  boolean enabled;
                  CMainApp.setLoading(enabled = !CMainApp.instance.loading);
                  this.menu.itemOffsets[5][1][1] = (enabled ? 0 : 1) * 15;
                  return true;
               default:
                  break;
               }
            }

            // Any other menu result is consumed without effect.
            return true;
         }

         if (this.state == 5) {
            // Keys 1, 13 and 20 of type 0 close the overview back to play; type 1 and type 2 keys
            // set and clear the pan bits that tick reads.
            switch(type) {
            case 0:
               switch(key) {
               case 1:
               case 13:
               case 20:
                  this.state = 1;
                  return true;
               default:
                  break;
               }
               break;
            case 1:
               switch(key) {
               case 14:
                  this.panKeys |= 4;
                  break;
               case 15:
                  this.panKeys |= 8;
                  break;
               case 16:
                  this.panKeys |= 1;
                  break;
               case 17:
                  this.panKeys |= 2;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(key) {
               case 14:
                  this.panKeys &= ~4;
                  break;
               case 15:
                  this.panKeys &= ~8;
                  break;
               case 16:
                  this.panKeys &= ~1;
                  break;
               case 17:
                  this.panKeys &= ~2;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }

            return true;
         }

         // In results, keys go to the panel first; only key 13 of type 0 that the panel does not
         // consume starts the transition with phase argument 1.
         if (this.state == 6 && !this.textPanel.handleKey(type, key) && type == 0 && key == 13) {
            this.transition(2, 4, 1, true);
            return true;
         }
      }

      return true;
   }

   // Fills the text panel with the stage summary, then stores the results and unlocks the next stages.
   private void openResults() {
      // Later rows reuse values from earlier ones, so rows must be built in order: row 3 needs the
      // kill and headshot gains, row 8 the money gain and reward.
      int killGain = 0;
      int headshotGain = 0;
      int reward = 0;
      int moneyGain = 0;
      int total = 0;
      if (this.textPanel == null) {
         this.textPanel = new PanelLayer();
      } else {
         this.textPanel.clear();
      }

      int width = Renderer.getWidth();
      int height = Renderer.getHeight();
      this.textPanel.setLayout(4, 24, width - 8, height - 20 - 20 - 8, 4, 4);
      this.textPanel.setFont(Renderer.getFont());
      this.textPanel.setColor(16777215);
      // One 64-entry buffer is zeroed and reused for each row; label, two spaces, number and
      // suffix must fit in it.
      short[] line = new short[64];

      for(int row = 0; row < 11; ++row) {
         short[] value = null;

         for(int index = 0; index < 64; ++index) {
            line[index] = 0;
         }

         short[] label = TextLoader.getText(row + 2901);
         if (row == 1) {
            // Gains are live player totals minus the saved totals copied in at load.
            killGain = CMainApp.instance.app.player.kills - CMainApp.instance.playerData.kills;
            value = TextLoader.formatNumber(killGain, -1);
         } else if (row == 2) {
            headshotGain = CMainApp.instance.app.player.headshots - CMainApp.instance.playerData.headshots;
            value = TextLoader.formatNumber(headshotGain, -1);
         } else if (row == 3) {
            int percent;
            // Headshot ratio as a whole percent, 0 when there were no kills: 3 headshots from 8
            // kills gives 300 / 8 = 37.
            if (killGain == 0) {
               percent = 0;
            } else {
               percent = headshotGain * 100 / killGain;
            }

            value = TextLoader.formatNumber(percent, -1);
         } else if (row == 4) {
            // Scene ticks are divided by 6 to get the seconds shown.
            int seconds = CMainApp.instance.app.scene.elapsedTicks / 6;
            value = TextLoader.formatNumber(seconds, -1);
         } else if (row == 5) {
            int damageGain = CMainApp.instance.app.player.damageTaken - CMainApp.instance.playerData.damageTaken;
            value = TextLoader.formatNumber(damageGain, -1);
         } else if (row == 6) {
            moneyGain = CMainApp.instance.app.player.money - CMainApp.instance.playerData.money;
            value = TextLoader.formatNumber(moneyGain, -1);
         } else if (row == 7) {
            // The scene reward is scaled by the percentage for the player's difficulty: 500 at 80
            // percent gives 400.
            reward = CMainApp.instance.app.scene.reward * CMainApp.instance.app.actorDefs[CMainApp.instance.app.player.difficulty].rewardPercent / 100;
            value = TextLoader.formatNumber(reward, -1);
         } else if (row == 8) {
            total = reward + moneyGain;
            value = TextLoader.formatNumber(total, -1);
         } else if (row == 9) {
            // Row 9 shows saved money plus this stage's total, the same value stored as money
            // below.
            int newTotal = CMainApp.instance.playerData.money + total;
            value = TextLoader.formatNumber(newTotal, -1);
         }

         int length;
         // Text arrays are read up to their first 0 or their end.
         for(length = 0; length < label.length && label[length] != 0; ++length) {
            line[length] = label[length];
         }

         if (value != null) {
            // Two spaces separate label and value.
            line[length++] = 32;
            line[length++] = 32;

            int valueLength;
            for(valueLength = 0; valueLength < value.length && value[valueLength] != 0; ++valueLength) {
               line[length + valueLength] = value[valueLength];
            }

            // '%' after the ratio, 'S' after the seconds
            if (row == 3) {
               line[length + valueLength] = 37;
            } else if (row == 4) {
               line[length + valueLength] = 83;
            }
         }

         int lineLength;
         // The line length is the first 0 in the buffer, so the panel gets an array with no
         // trailing zeros; rows 0 and 10 carry only their label.
         for(lineLength = 0; lineLength < line.length; ++lineLength) {
            if (line[lineLength] == 0) {
               break;
            }
         }

         short[] trimmed = new short[lineLength];

         for(int index = 0; index < lineLength; ++index) {
            trimmed[index] = line[index];
         }

         this.textPanel.addLine(trimmed);
      }

      this.state = 6;
      // Live money gains the same reward shown in row 7, which makes it equal to row 9's total
      // before it is saved.
      CMainApp.instance.app.player.money += CMainApp.instance.app.scene.reward * CMainApp.instance.app.actorDefs[CMainApp.instance.app.player.difficulty].rewardPercent / 100;
      CMainApp.instance.playerData.money = CMainApp.instance.app.player.money;
      CMainApp.instance.playerData.kills = CMainApp.instance.app.player.kills;
      CMainApp.instance.playerData.headshots = CMainApp.instance.app.player.headshots;
      CMainApp.instance.playerData.damageTaken = CMainApp.instance.app.player.damageTaken;
      // Saved experience is one more than the live value.
      CMainApp.instance.playerData.experience = CMainApp.instance.app.player.experience + 1;
      CMainApp.instance.playerData.difficulty = CMainApp.instance.app.player.difficulty;
      // The finished stage gets state 2 and each stage it unlocks gets state 1.
      CMainApp.instance.playerData.stageStates[this.stage] = 2;
      // Stage 8 unlocks stage 9, and stages 2 and 5, where stage + 1 is a multiple of 3, unlock
      // the next three, so 2 opens 3 to 5 and 5 opens 6 to 8; stage 9 and the others unlock
      // nothing.
      if (this.stage != 9) {
         if (this.stage == 8) {
            CMainApp.instance.playerData.stageStates[9] = 1;
         } else if ((this.stage + 1) % 3 == 0) {
            CMainApp.instance.playerData.stageStates[this.stage + 1] = 1;
            CMainApp.instance.playerData.stageStates[this.stage + 2] = 1;
            CMainApp.instance.playerData.stageStates[this.stage + 3] = 1;
         }
      }

   }

   protected final boolean onExit() {
      return true;
   }

   protected final boolean onStep() {
      // Phase 1 replaces the active screen with a shop screen and phase 2 with a game screen,
      // releasing the current one first; it returns false after a swap and true otherwise.
      switch(this.phase) {
      case 1:
         CMainApp.activeScreen.release();
         (CMainApp.activeScreen = new ShopScreen()).start();
         return false;
      case 2:
         CMainApp.activeScreen.release();
         (CMainApp.activeScreen = new GameScreen()).start();
         return false;
      default:
         return true;
      }
   }
}
