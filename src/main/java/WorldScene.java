public final class WorldScene extends BaseScreen {
   private CarouselMenu menu = new CarouselMenu();
   private boolean inText;
   private int cameraX;
   private int cameraY;
   private int scrollRangeX;
   private int scrollRangeY;
   private int dragKeys;
   private PanelLayer textPanel = new PanelLayer();
   private boolean busy;
   public int state;
   public int stage;

   protected final boolean prepareFrame() {
      CMainApp.instance.app.activePlayer.stateFlags &= ~0x3f;
      if (this.state == 5) {
         this.dragKeys = 0;
      }

      if (this.state == 1) {
         this.handleKey(0, 20);
      }

      return true;
   }

   protected final boolean enter() {
      CMainApp.instance.app.width = Gfx.getWidth();
      CMainApp.instance.app.height = Gfx.getHeight();
      CMainApp.instance.app.showHud = true;
      CMainApp.instance.app.showWeapon = true;
      CMainApp.instance.app.showDebug = true;
      CMainApp.instance.app.loadStage(this.stage);
      this.state = 0;
      this.busy = false;
      this.inText = false;
      return true;
   }

   protected final boolean paint() {
      int width = Gfx.getWidth();
      int height = Gfx.getHeight();
      if (this.state == 0) {
         // loading screen with a progress bar that fills over the loading ticks
         Gfx.fillRect(0, 0, width, height, 4199424);
         int barX = (width - Gfx.textWidth(CMainApp.instance.extraSprites)) / 3;
         int textY = (height - Gfx.getFontHeight() - 30) / 2;
         Gfx.drawText(CMainApp.instance.extraSprites, 0, -1, barX, textY, 16777215);
         int barY = textY + (Gfx.getFontHeight() + 10);
         int barWidth = width - (barX << 1);
         if (Gfx.graphics != null) {
            Gfx.graphics.setColor(16777215);
            Gfx.graphics.drawRect(barX, barY, barWidth, 20);
         }

         barX += 2;
         barY += 2;
         Gfx.fillRect(barX, barY, (barWidth - 4) * this.ticks / 3, 16, 16776960);
      } else if (this.state == 2) {
         Gfx.fillRect(0, 0, width, height, 0);
         if (this.inText) {
            this.textPanel.draw();
            Sprite sprite = ImageCache.loadImage(1018);
            int spriteWidth = sprite.width;
            int frameHeight = sprite.height / 8;
            Gfx.drawSprite(width - spriteWidth, height - frameHeight, spriteWidth, frameHeight, sprite, 0, frameHeight * 0, 0);
         } else {
            this.menu.draw();
         }
      } else if (this.state == 5) {
         // map overview
         Gfx.fillRect(0, 0, width, height, 0);
         GameMap map = CMainApp.instance.app.map;
         int lineHeight = Gfx.getFontHeight();

         for(int index = 0; index < map.actorCount; ++index) {
            Actor actor;
            if ((actor = map.actors[index]).kind == 1) {
               Gfx.drawLine(actor.x1 / 8 - this.cameraX, actor.y1 / 8 - this.cameraY, actor.x2 / 8 - this.cameraX, actor.y2 / 8 - this.cameraY, 65280);
            }
         }

         int left = -this.cameraX;
         int top = -this.cameraY;
         int right = (map.widthTiles << 4) / 8 - this.cameraX;
         int bottom = (map.heightTiles << 4) / 8 - this.cameraY;
         Gfx.drawLine(left, top, right, top, 16777215);
         Gfx.drawLine(left, top, left, bottom, 16777215);
         Gfx.drawLine(right, top, right, bottom, 16777215);
         Gfx.drawLine(left, bottom, right, bottom, 16777215);
         if (map.boundsX != 0 || map.boundsY != 0 || map.boundsW != map.widthTiles << 4 || map.boundsH != map.heightTiles << 4) {
            int boundsLeft = map.boundsX / 8 - this.cameraX;
            int boundsTop = map.boundsY / 8 - this.cameraY;
            int boundsRight = (map.boundsX + map.boundsW) / 8 - this.cameraX;
            int boundsBottom = (map.boundsY + map.boundsH) / 8 - this.cameraY;
            Gfx.drawLine(boundsLeft, boundsTop, boundsRight, boundsTop, 16711680);
            Gfx.drawLine(boundsLeft, boundsTop, boundsLeft, boundsBottom, 16711680);
            Gfx.drawLine(boundsRight, boundsTop, boundsRight, boundsBottom, 16711680);
            Gfx.drawLine(boundsLeft, boundsBottom, boundsRight, boundsBottom, 16711680);
         }

         int playerX = CMainApp.instance.app.activePlayer.posX / 8 - this.cameraX;
         int playerY = CMainApp.instance.app.activePlayer.posY / 8 - this.cameraY;
         if ((this.ticks & 4) == 0) {
            Gfx.fillRect(playerX - 5, playerY - 5, 10, 10, 16711680);
         }

         Gfx.drawLine(playerX, playerY, playerX + (16 * Trig.cos(CMainApp.instance.app.activePlayer.layer) >> 16), playerY + (16 * Trig.sin(CMainApp.instance.app.activePlayer.layer) >> 16), 16711680);
         Sprite marker = ImageCache.loadImage(103);

         for(int index = 0; index < map.actorCount; ++index) {
            Actor actor;
            if ((actor = map.actors[index]).kind == 4 && actor.flagValue != 32768) {
               if (CMainApp.instance.app.items[actor.id].collected) {
                  Gfx.fillRect(actor.px / 8 - this.cameraX - 1, actor.py / 8 - this.cameraY - 1, 3, 3, actor.flagValue == 16384 ? 16776960 : 255);
               } else {
                  Gfx.drawSprite(actor.px / 8 - this.cameraX - 7, actor.py / 8 - this.cameraY - 6, 15, 13, marker, 0, 13 * map.variant, 1);
               }
            }
         }

         int textX = -this.cameraX;
         int textY = -this.cameraY;

         for(int row = 0; row < 3; ++row) {
            short[] label;
            short[] value;
            if (row == 0) {
               label = TextTable.loadText(2701);
               value = TextTable.loadText(1507 + CMainApp.instance.app.activePlayer.dataIndex);
            } else if (row == 1) {
               label = TextTable.loadText(2702);
               value = TextTable.loadText(2101 + this.stage);
            } else {
               label = TextTable.loadText(2703);
               value = TextTable.loadText(2401 + this.stage);
            }

            Gfx.drawText(label, 0, -1, textX, textY - lineHeight * (3 - row), 16777215);
            Gfx.drawText(value, 0, -1, textX + Gfx.textWidth(label), textY - lineHeight * (3 - row), 16777215);
         }

         int legendY = (map.heightTiles << 4) / 8 - this.cameraY + 1;
         int[] legendColors = new int[]{16777215, 65280, 16711680, 16711680, 255, 16776960};

         for(int row = 0; row < 6; ++row) {
            short[] legend = TextTable.loadText(row + 2751);
            Gfx.drawText(legend, 0, -1, textX, legendY + lineHeight * row, legendColors[row]);
         }
      } else {
         CMainApp.instance.app.drawScene();
         Sprite sprite = ImageCache.loadImage(1015);
         int frameWidth = sprite.width / 2;
         int frameHeight = sprite.height / 4;
         Gfx.drawSprite(0, height - frameHeight, frameWidth, frameHeight, sprite, frameWidth, frameHeight * 3, 1);
         if (this.state == 6) {
            this.textPanel.draw();
         }
      }

      return true;
   }

   protected final boolean tick() {
      ++this.ticks;
      if (this.state == 0) {
         switch(this.ticks) {
         case 1:
            CMainApp.instance.app.loadAssets();
            break;
         case 2:
            CMainApp.instance.app.loadLevel();
            break;
         case 4:
            CMainApp.instance.app.resetLevel();
            CMainApp.instance.app.playerDead = false;
            CMainApp.instance.app.activePlayer.cooldown = CMainApp.instance.tempPlayer.cooldown;
            CMainApp.instance.app.activePlayer.hitCount = CMainApp.instance.tempPlayer.hitCount;
            CMainApp.instance.app.activePlayer.score = CMainApp.instance.tempPlayer.score;
            CMainApp.instance.app.activePlayer.lives = CMainApp.instance.tempPlayer.lives;
            CMainApp.instance.app.activePlayer.energy = CMainApp.instance.tempPlayer.energy;
            CMainApp.instance.app.activePlayer.dataIndex = CMainApp.instance.tempPlayer.dataIndex;
            CMainApp.instance.app.activePlayer.animState = 0;

            for(int index = 0; index < 10; ++index) {
               CMainApp.instance.app.activePlayer.animFrames[index] = CMainApp.instance.tempPlayer.animFrames[index];
            }

            for(int index = 0; index < 7; ++index) {
               CMainApp.instance.app.activePlayer.itemSlots[index] = CMainApp.instance.tempPlayer.itemSlots[index];
            }

            CMainApp.instance.app.startLevel();
            CMainApp.instance.app.returnScreen = this;
            this.state = 1;
            break;
         default:
            break;
         }

         return true;
      }

      if (this.state == 1) {
         CMainApp.instance.app.handleTouch();
      } else if (this.state == 2) {
         if (this.inText) {
            this.textPanel.update();
         } else {
            this.menu.update();
         }
      } else if (this.state == 5) {
         int width = Gfx.getWidth();
         int height = Gfx.getHeight();
         int lineHeight = Gfx.getFontHeight();
         if ((this.dragKeys & 4) == 4) {
            this.cameraX -= 8;
            if (this.cameraX < -width / 2) {
               this.cameraX = -width / 2;
            }
         } else if ((this.dragKeys & 8) == 8) {
            this.cameraX += 8;
            if (this.cameraX > this.scrollRangeX - width / 2) {
               this.cameraX = this.scrollRangeX - width / 2;
            }
         } else if ((this.dragKeys & 1) == 1) {
            this.cameraY -= 8;
            if (this.cameraY < -(height / 3 + lineHeight * 3)) {
               this.cameraY = -(height / 3 + lineHeight * 3);
            }
         } else if ((this.dragKeys & 2) == 2) {
            this.cameraY += 8;
            if (this.cameraY > this.scrollRangeY - (height << 1) / 3 + lineHeight * 6) {
               this.cameraY = this.scrollRangeY - (height << 1) / 3 + lineHeight * 6;
            }
         }
      }

      if (this.state == 4) {
         if (this.ticks == 1) {
            int dialogId = 3008;
            switch(CMainApp.instance.app.map.variant) {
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

            this.openDialog(3, 4, dialogId);
         } else if (this.ticks == 2) {
            this.openAidDialog();
         }
      } else if (this.state == 3) {
         if (this.ticks == 0) {
            if (CMainApp.instance.app.activePlayer.visible <= 0) {
               this.openDialog(3, 4, 3007);
            } else {
               this.openDialog(3, 4, 3002);
            }
         } else if (this.ticks == 1) {
            this.openDialog(2, 8, 1, true);
         }
      }

      return true;
   }

   protected final boolean handleKey(int action, int key) {
      if (this.state == 1) {
         CMainApp.instance.app.handleKey(action, key);
         switch(action) {
         case 0:
            switch(key) {
            case 1:
               this.state = 5;
               this.dragKeys = 0;
               int playerX = CMainApp.instance.app.activePlayer.posX;
               int playerY = CMainApp.instance.app.activePlayer.posY;
               int mapX = playerX / 8;
               int mapY = playerY / 8;
               this.cameraX = mapX - Gfx.getWidth() / 2;
               this.cameraY = mapY - Gfx.getHeight() / 2;
               this.scrollRangeX = (CMainApp.instance.app.map.widthTiles << 4) / 8;
               this.scrollRangeY = (CMainApp.instance.app.map.heightTiles << 4) / 8;
               CMainApp.instance.app.activePlayer.stateFlags &= ~0x3f;
               return true;
            case 13:
            case 20:
               int width = Gfx.getWidth();
               int height = Gfx.getHeight();
               Sprite sprite = ImageCache.loadImage(1015);
               this.menu.needsBackground = true;
               this.menu.slotCount = 4;
               this.menu.visibleCount = 3;
               int itemHeight = sprite.height / 4;
               int itemWidth = sprite.width;
               int gap;
               if ((gap = (height - itemHeight * 5) / 10) > 4) {
                  gap = 4;
               }

               this.menu.slotSpacing = gap + itemHeight;
               this.menu.baseY = (height - itemHeight) / 2 - this.menu.slotSpacing * (this.menu.visibleCount / 2);
               this.menu.centerX = width / 2;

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

               this.menu.scrollDirection = 0;
               this.menu.selectedIndex = 0;
               this.menu.previousIndex = 0;
               this.menu.idleTicks = 0;
               this.menu.active = true;
               this.state = 2;
               CMainApp.instance.app.activePlayer.stateFlags &= ~0x3f;
               return true;
            default:
               return false;
            }
         default:
            break;
         }
      } else {
         if (this.state == 2) {
            if (action != 0) {
               return false;
            }

            if (this.inText) {
               this.textPanel.handleKey(action, key);
               if (key == 20) {
                  this.inText = false;
               }

               return true;
            }

            int result;
            if ((result = this.menu.handleKey(action, key)) == 2) {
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
                  this.textPanel.removeAll();
                  this.textPanel.visible = true;
                  this.inText = true;
                  int width = Gfx.getWidth();
                  int height = Gfx.getHeight();
                  this.textPanel.setLayout(4, 24, width - 8, height - 20 - 20 - 8, 4, 4);
                  this.textPanel.setLineHeight(Gfx.getFontHeight());
                  this.textPanel.setTextColor(16777215);

                  for(int textId = 1301; textId < 1309; ++textId) {
                     this.textPanel.addLine(TextTable.loadText(textId));
                  }

                  return true;
               case 2:
                  this.openDialog(2, 4, 1, true);
                  return true;
               case 3:
                  this.openDialog(2, 4, 2, true);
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

            return true;
         }

         if (this.state == 5) {
            switch(action) {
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
                  this.dragKeys |= 4;
                  break;
               case 15:
                  this.dragKeys |= 8;
                  break;
               case 16:
                  this.dragKeys |= 1;
                  break;
               case 17:
                  this.dragKeys |= 2;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(key) {
               case 14:
                  this.dragKeys &= ~4;
                  break;
               case 15:
                  this.dragKeys &= ~8;
                  break;
               case 16:
                  this.dragKeys &= ~1;
                  break;
               case 17:
                  this.dragKeys &= ~2;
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

         if (this.state == 6 && !this.textPanel.handleKey(action, key) && action == 0 && key == 13) {
            this.openDialog(2, 4, 1, true);
            return true;
         }
      }

      return true;
   }

   // Fills the text panel with the stage summary, then stores the results and unlocks the next stages.
   private void openAidDialog() {
      int hitGain = 0;
      int scoreGain = 0;
      int reward = 0;
      int cooldownGain = 0;
      int total = 0;
      if (this.textPanel == null) {
         this.textPanel = new PanelLayer();
      } else {
         this.textPanel.removeAll();
      }

      int width = Gfx.getWidth();
      int height = Gfx.getHeight();
      this.textPanel.setLayout(4, 24, width - 8, height - 20 - 20 - 8, 4, 4);
      this.textPanel.setLineHeight(Gfx.getFontHeight());
      this.textPanel.setTextColor(16777215);
      short[] line = new short[64];

      for(int row = 0; row < 11; ++row) {
         short[] value = null;

         for(int index = 0; index < 64; ++index) {
            line[index] = 0;
         }

         short[] label = TextTable.loadText(row + 2901);
         if (row == 1) {
            hitGain = CMainApp.instance.app.activePlayer.hitCount - CMainApp.instance.tempPlayer.hitCount;
            value = TextTable.numberText(hitGain, -1);
         } else if (row == 2) {
            scoreGain = CMainApp.instance.app.activePlayer.score - CMainApp.instance.tempPlayer.score;
            value = TextTable.numberText(scoreGain, -1);
         } else if (row == 3) {
            int percent;
            if (hitGain == 0) {
               percent = 0;
            } else {
               percent = scoreGain * 100 / hitGain;
            }

            value = TextTable.numberText(percent, -1);
         } else if (row == 4) {
            int price = CMainApp.instance.app.map.totalPrice / 6;
            value = TextTable.numberText(price, -1);
         } else if (row == 5) {
            int livesGain = CMainApp.instance.app.activePlayer.lives - CMainApp.instance.tempPlayer.lives;
            value = TextTable.numberText(livesGain, -1);
         } else if (row == 6) {
            cooldownGain = CMainApp.instance.app.activePlayer.cooldown - CMainApp.instance.tempPlayer.cooldown;
            value = TextTable.numberText(cooldownGain, -1);
         } else if (row == 7) {
            reward = CMainApp.instance.app.map.upgradeRate * CMainApp.instance.app.tiles[CMainApp.instance.app.activePlayer.dataIndex].rate / 100;
            value = TextTable.numberText(reward, -1);
         } else if (row == 8) {
            total = reward + cooldownGain;
            value = TextTable.numberText(total, -1);
         } else if (row == 9) {
            int newTotal = CMainApp.instance.tempPlayer.cooldown + total;
            value = TextTable.numberText(newTotal, -1);
         }

         int length;
         for(length = 0; length < label.length && label[length] != 0; ++length) {
            line[length] = label[length];
         }

         if (value != null) {
            line[length++] = 32;
            line[length++] = 32;

            int valueLength;
            for(valueLength = 0; valueLength < value.length && value[valueLength] != 0; ++valueLength) {
               line[length + valueLength] = value[valueLength];
            }

            // '%' after the ratio, 'S' after the price
            if (row == 3) {
               line[length + valueLength] = 37;
            } else if (row == 4) {
               line[length + valueLength] = 83;
            }
         }

         int lineLength;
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
      CMainApp.instance.app.activePlayer.cooldown += CMainApp.instance.app.map.upgradeRate * CMainApp.instance.app.tiles[CMainApp.instance.app.activePlayer.dataIndex].rate / 100;
      CMainApp.instance.tempPlayer.cooldown = CMainApp.instance.app.activePlayer.cooldown;
      CMainApp.instance.tempPlayer.hitCount = CMainApp.instance.app.activePlayer.hitCount;
      CMainApp.instance.tempPlayer.score = CMainApp.instance.app.activePlayer.score;
      CMainApp.instance.tempPlayer.lives = CMainApp.instance.app.activePlayer.lives;
      CMainApp.instance.tempPlayer.energy = CMainApp.instance.app.activePlayer.energy + 1;
      CMainApp.instance.tempPlayer.dataIndex = CMainApp.instance.app.activePlayer.dataIndex;
      CMainApp.instance.tempPlayer.stageStates[this.stage] = 2;
      if (this.stage != 9) {
         if (this.stage == 8) {
            CMainApp.instance.tempPlayer.stageStates[9] = 1;
         } else if ((this.stage + 1) % 3 == 0) {
            CMainApp.instance.tempPlayer.stageStates[this.stage + 1] = 1;
            CMainApp.instance.tempPlayer.stageStates[this.stage + 2] = 1;
            CMainApp.instance.tempPlayer.stageStates[this.stage + 3] = 1;
         }
      }

   }

   protected final boolean pause() {
      return true;
   }

   protected final boolean transition() {
      switch(this.nextScene) {
      case 1:
         CMainApp.currentScreen.release();
         (CMainApp.currentScreen = new ShopScreen()).activate();
         return false;
      case 2:
         CMainApp.currentScreen.release();
         (CMainApp.currentScreen = new GameScreen()).activate();
         return false;
      default:
         return true;
      }
   }
}
