/**
 * Runs a tabbed menu with six modes: player statistics (0), weapon purchase (1), item purchase
 * (2), save slots (3), stage selection (4) and a single launch entry (5). paint draws each mode
 * and onKeyPressed navigates it. The two share state through fields: when itemCount is 0, paint
 * measures the current view and stores its row count and visible rows in itemCount and
 * visibleRows. The key handlers use those values to wrap the cursor and clamp scrollOffset, so
 * code that changes the layout zeroes itemCount to force a re-measure. Modes 1 and 4 each have a
 * nested detail view, entered with confirm and left with the back key. Changing mode sets phase 2
 * and calls onStep, which clears scroll, cursor and sub-views and picks the soft key frames.
 */
public final class ShopScreen extends BaseScreen
{

  /**
   * Active tab, 0 to 5. It selects the branch in paint, in the key handler and in onStep, and also
   * the header sprite frame.
   */
  private int mode;
  /**
   * Selected row or entry in the current mode. In the weapon and stage detail views it stays fixed
   * and names the weapon or stage being shown, while up/down moves scrollOffset instead.
   */
  private int cursor;
  /**
   * Frame indices into sprite 1018 for the left ([0]) and right ([1]) soft key labels.
   */
  private int[] softKeys = new int[2];
  /**
   * Index of the first visible row. Depending on the view it follows the cursor or is moved
   * directly and clamped.
   */
  private int scrollOffset;
  /**
   * Row count of the current view, or 0 to ask the next paint to measure it. Until that paint
   * runs, the cursor wrap in list modes sees 0 rows and lands on 0.
   */
  private int itemCount;
  /**
   * Number of rows that fit on screen, recorded by paint together with itemCount.
   */
  private int visibleRows;
  /**
   * Set by the back key when leaving a top-level list, so that onStep's phase 2 skips its usual
   * per-mode soft key setup and uses frames 1 and 8 instead.
   */
  private boolean exiting;
  /**
   * True while mode 4 shows one stage's briefing instead of the stage list. savedStageScroll keeps
   * the list's scroll so the back key can restore it.
   */
  private boolean inStageBriefing;
  private int savedStageScroll;
  /**
   * True while mode 1 shows one weapon's stats instead of the weapon list. savedWeaponScroll keeps
   * the list scroll for the back key.
   */
  private boolean inWeaponDetail;
  private int savedWeaponScroll;

  /**
   * Base reward per stage, indexed by stage number (ten entries, matching the ten stage states).
   * Before display it is scaled by the difficulty's rewardPercent.
   */
  private static int[] stageRewards = { 9000, 12000, 15000, 17000, 20000, 23000, 26000,
      32000, 35000, 44000 };

  protected final boolean onPause()
  {
    return true;
  }

  /**
   * Puts the screen into the stage list with both sub-views closed and the cursor on the first
   * stage. This happens before the first paint, so itemCount keeps whatever value it had until the
   * next measure.
   */
  protected final boolean reset()
  {
    this.inStageBriefing = false;
    this.savedStageScroll = 0;
    this.inWeaponDetail = false;
    this.savedWeaponScroll = 0;
    this.exiting = false;
    this.mode = 4;
    this.cursor = 0;
    this.softKeys[0] = 6;
    this.softKeys[1] = 8;
    transition(1, 4, 0, true);
    return true;
  }

  /**
   * Draws the shared frame first: background, header, the two side sprites and the scroll track.
   * It then draws the branch for the current mode and sub-view, and finally the soft keys. Each
   * branch ends by measuring the view when itemCount is 0 and drawing the scroll slider in
   * proportion.
   */
  protected final boolean paint()
  {
    int width = Renderer.getWidth();
    int height = Renderer.getHeight();
    int lineHeight = Renderer.getFontHeight();
    int charWidth = Renderer.getCharWidth();
    int bgColor = 0x0A710A;
    int selColor = 0xDE9000;
    int textColor = 0x7BC92E;
    int rowColor = 0x055B05;
    Renderer.fillRect(0, 0, width, height, bgColor);
    Renderer.fillRect(0, 2, 62, 12, 0x2E00);
    Renderer.fillRect(0, 14, 61, 1, 0x2E00);
    Renderer.fillRect(0, 15, 60, 1, 0x2E00);
    int currentMode = this.mode;
    Sprite spr = ImageCache.loadImage(1030);
    int spriteW = spr.width;
    // Sprite 1030 stacks six equal frames vertically, one per mode. The source y offset frameH *
    // mode picks the frame.
    int frameH = spr.height / 6;
    Renderer.drawRegion(5, 2, spriteW, frameH, spr, 0, frameH * currentMode, 1);
    spr = ImageCache.loadImage(1031);
    int halfW = spr.width / 2;
    int spriteH = spr.height;
    // The two halves of sprite 1031 move one pixel inward and outward on alternate ticks, because
    // (ticks & 1) flips between 0 and 1.
    Renderer.drawRegion(0 + (this.ticks & 1), 5, halfW, spriteH, spr, 0, 0, 1);
    Renderer.drawRegion(57 - (this.ticks & 1), 5, halfW, spriteH, spr, halfW, 0, 1);
    Renderer.fillRect(4, 25, 7, height - 25 - 7, 0x2E00);
    Sprite scrollSpr = ImageCache.loadImage(1031);
    int scrollW = scrollSpr.width;
    // Here the same sprite is split vertically instead. Its top half caps the scroll track at y 20
    // and its bottom half caps it at height - 6.
    int scrollHalfH = scrollSpr.height / 2;
    Renderer.drawRegion(4, 20, scrollW, scrollHalfH, scrollSpr, 0, 0, 1);
    Renderer.drawRegion(4, height - 6, scrollW, scrollHalfH, scrollSpr, 0, scrollHalfH, 1);
    if (this.mode == 0)
    {
      int listWidth = width - 16 - 4;
      int listHeight = height - 20 - 4;
      int rowSpacing = lineHeight + 4;
      // Example: listHeight 184 with lineHeight 12 gives rowSpacing 16 and maxVisible 11. All
      // seven statistic rows then fit, and the full-length slider is drawn.
      int maxVisible = listHeight / rowSpacing;
      // The seven statistic rows are fixed. The loop stops at the last row or at the screen
      // bottom, whichever comes first.
      for (int i = 0; i + this.scrollOffset < 7 && i < maxVisible; i++)
      {
        int bgColor2 = rowColor;
        int fgColor2 = textColor;
        Renderer.fillRect(16, 21 + rowSpacing * i, listWidth, rowSpacing - 2, bgColor2);
        short[] nameChars = TextLoader.getText(i + 1401 + this.scrollOffset);
        Renderer.textWidth(nameChars);
        Renderer.drawText(nameChars, 0, -1, 18, 22 + rowSpacing * i, fgColor2);
        int statVal = 0;
        switch (i + this.scrollOffset)
        {
          // Row 0 shows a difficulty name instead of a number. It is the only row that skips
          // formatNumber below.
          case 0:
            nameChars = TextLoader.getText(1507 + CMainApp.instance.playerData.difficulty);
            break;
          case 1:
            statVal = CMainApp.instance.playerData.experience;
            break;
          case 2:
            statVal = CMainApp.instance.playerData.money;
            break;
          case 3:
            statVal = CMainApp.instance.playerData.kills;
            break;
          case 4:
            statVal = CMainApp.instance.playerData.headshots;
            break;
          case 5:
            // The zero check avoids a division by zero before any kill. Otherwise the ratio is
            // truncated: 30 headshots over 120 kills gives 30*100/120 = 25.
            if (CMainApp.instance.playerData.kills == 0)
            {
              statVal = 0;
              break;
            }
            statVal = CMainApp.instance.playerData.headshots * 100 / CMainApp.instance.playerData.kills;
            break;
          case 6:
            statVal = CMainApp.instance.playerData.damageTaken;
            break;
          default:
            break;
        }
        if (i + this.scrollOffset != 0)
        {
          nameChars = TextLoader.formatNumber(statVal, -1);
        }
        if (i + this.scrollOffset == 5)
        {
          // append a '%' sign to the ratio
          int len = TextLoader.length(nameChars);
          short[] arr2 = new short[len + 1];
          for (int j2 = 0; j2 < len; j2++)
          {
            arr2[j2] = nameChars[j2];
          }
          nameChars = arr2;
          arr2[len] = 37;
        }
        // Values are right-aligned. Their x is the list's right edge minus the text width minus a
        // 2 pixel margin.
        Renderer.drawText(nameChars, 0, -1, listWidth + 16 - Renderer.textWidth(nameChars) - 2, 22 + rowSpacing * i, fgColor2);
      }
      // Example of the slider below: height 208 gives a 176 pixel track. With maxVisible 5 of 7
      // rows, the bar is 176*5/7 = 125 high, and at scrollOffset 2 it starts at 25 + 176*2/7 = 75.
      if (this.itemCount == 0)
      {
        this.itemCount = 7;
        this.visibleRows = maxVisible;
      }
      if (maxVisible < 7)
      {
        int sliderBH = (height - 32) * maxVisible / 7;
        Renderer.fillRect(5, 25 + (height - 32) * this.scrollOffset / 7, 5, sliderBH, selColor);
      }
      else
      {
        Renderer.fillRect(5, 25, 5, height - 32, selColor);
      }
    }
    else if (this.mode == 1 && !this.inWeaponDetail)
    {
      int listWidth = width - 16 - 4;
      int listHeight = height - 20 - 20;
      int rowSpacing = lineHeight + 2;
      int maxVisible = listHeight / rowSpacing;
      // Iterates every weapon definition but draws only the first maxVisible rows from
      // scrollOffset. The row count itself comes from spriteDefCount below.
      for (int i = 0; i + this.scrollOffset < CMainApp.instance.app.spriteDefCount; i++)
      {
        if (i < maxVisible)
        {
          int bgColor2;
          int fgColor2;
          // The cursor row gets the darker background and the highlight text colour. Other rows
          // use the default pair.
          if (i + this.scrollOffset == this.cursor)
          {
            bgColor2 = 11776;
            fgColor2 = selColor;
          }
          else
          {
            bgColor2 = rowColor;
            fgColor2 = textColor;
          }
          Renderer.fillRect(16, 21 + rowSpacing * i, listWidth, rowSpacing - 2, bgColor2);
          // A yellow square marks weapons already bought. The name is therefore drawn one
          // lineHeight to the right.
          if (CMainApp.instance.playerData.ownedWeapons[i + this.scrollOffset] != 0)
          {
            Renderer.fillRect(18, 21 + rowSpacing * i + 2, lineHeight - 4, lineHeight - 4, 0xFFFF00);
          }
          short[] nameChars = TextLoader.getText(i + 1601 + this.scrollOffset);
          Renderer.drawText(nameChars, 0, -1, lineHeight + 16, 21 + rowSpacing * i, fgColor2);
        }
      }
      int totalCount = CMainApp.instance.app.spriteDefCount;
      if (this.itemCount == 0)
      {
        this.itemCount = totalCount;
        this.visibleRows = maxVisible;
      }
      if (maxVisible < totalCount)
      {
        int sliderBH = (height - 32) * maxVisible / totalCount;
        int sliderBY = 25 + (height - 32) * this.scrollOffset / totalCount;
        Renderer.fillRect(5, sliderBY, 5, sliderBH, selColor);
      }
      else
      {
        Renderer.fillRect(5, 25, 5, height - 32, selColor);
      }
    }
    else if (this.mode == 1 && this.inWeaponDetail)
    {
      // Weapon detail has ten fixed rows: name, description, five stat bars, price, money and an
      // optional owned notice. rowY starts at the top and advances only for drawn rows, so
      // scrolled-off rows take no space.
      int fillColor = 0xFFFF00;
      int rowY = 20;
      int usableW = width - 16 - 4;
      int availH = height - 20 - 20;
      int rowH2 = lineHeight + 2;
      int visRows = availH / rowH2;
      int rowBg = rowColor;
      int rowFg = textColor;
      // The bar track starts after a two-lineHeight label column and leaves a 4 pixel margin.
      int barTrackW = usableW - (lineHeight << 1) - 4;
      for (int i = 0; i < 10; i++)
      {
        if (i < this.scrollOffset || i >= this.scrollOffset + visRows)
          continue;
        Renderer.fillRect(16, rowY + 1, usableW, rowH2 - 2, rowBg);
        short[] nameChars;
        if (i == 0)
        {
          nameChars = TextLoader.getText(1601 + this.cursor);
          int textStartX = 16 + (usableW - Renderer.textWidth(nameChars)) / 2;
          Renderer.drawText(nameChars, 0, -1, textStartX, rowY + 1, rowFg);
        }
        else if (i == 1)
        {
          nameChars = TextLoader.getText(1701 + this.cursor);
          Renderer.drawText(nameChars, 0, -1, 18, rowY + 1, rowFg);
        }
        else if (i < 7)
        {
          // Rows 2 to 6 use labels 2001 to 2005, because the index is shifted down by the two
          // header rows.
          nameChars = TextLoader.getText(i + 2001 - 2);
          Renderer.drawText(nameChars, 0, -1, 18, rowY + 1, rowFg);
          int barMax;
          int curVal;
          if (i == 2)
          {
            curVal = CMainApp.instance.app.spriteDefs[this.cursor].damageBase;
            barMax = 250;
          }
          else if (i == 3)
          {
            curVal = CMainApp.instance.app.spriteDefs[this.cursor].maxRange;
            barMax = 1000;
          }
          else if (i == 4)
          {
            // Fire rate is shown as 1000 divided by fireDelay, so a shorter delay gives a longer
            // bar.
            curVal = 1000 / CMainApp.instance.app.spriteDefs[this.cursor].fireDelay;
            barMax = 1000;
          }
          else if (i == 5)
          {
            curVal = CMainApp.instance.app.spriteDefs[this.cursor].extraFrames[0];
            barMax = 30;
          }
          else
          {
            curVal = CMainApp.instance.app.spriteDefs[this.cursor].aimAngle;
            barMax = 100;
          }
          // Values above the scale are clamped to a full bar. Example: damageBase 100 on a 250
          // scale with an 80 pixel track fills 80*100/250 = 32 pixels.
          if (curVal > barMax)
          {
            curVal = barMax;
          }
          int barFillW = barTrackW * curVal / barMax;
          // A bar never shrinks below 1 pixel, so small nonzero or zero stats still show a sliver.
          if (barFillW == 0)
          {
            barFillW = 1;
          }
          Renderer.fillRect(20 + (lineHeight << 1), rowY + 4, barFillW, rowH2 - 8, fillColor);
        }
        else if (i == 7)
        {
          nameChars = TextLoader.getText(1901);
          int labelWidth = Renderer.textWidth(nameChars);
          Renderer.drawText(nameChars, 0, -1, 18, rowY + 1, rowFg);
          // The price scales with the difficulty's shopPricePercent. Example: price 500 at 120
          // percent costs 500*120/100 = 600. The purchase check in onKeyPressed uses the same
          // formula.
          int cost = CMainApp.instance.app.spriteDefs[this.cursor].price * CMainApp.instance.app.actorDefs[CMainApp.instance.playerData.difficulty].shopPricePercent / 100;
          nameChars = TextLoader.formatNumber(cost, -1);
          Renderer.drawText(nameChars, 0, -1, labelWidth + 18 + lineHeight, rowY + 1, rowFg);
        }
        else if (i == 8)
        {
          nameChars = TextLoader.getText(1902);
          int labelWidth = Renderer.textWidth(nameChars);
          Renderer.drawText(nameChars, 0, -1, 18, rowY + 1, rowFg);
          int gold = CMainApp.instance.playerData.money;
          nameChars = TextLoader.formatNumber(gold, -1);
          Renderer.drawText(nameChars, 0, -1, labelWidth + 18 + lineHeight, rowY + 1, rowFg);
        }
        else if (i == 9)
        {
          // Row 9 exists only for owned weapons. continue skips it and its rowY step, and it is
          // the last row, so the layout is unaffected.
          if (CMainApp.instance.playerData.ownedWeapons[this.cursor] == 0)
          {
            continue;
          }
          Renderer.fillRect(16, rowY + 1, usableW, rowH2 - 2, rowBg);
          nameChars = TextLoader.getText(1903);
          Renderer.drawText(nameChars, 0, -1, 18, rowY + 1, 0xFF0000);
        }
        rowY += rowH2;
      }
      int totalItems;
      // The owned notice adds a tenth row. This count decides whether the slider is partial.
      if (CMainApp.instance.playerData.ownedWeapons[this.cursor] != 0)
      {
        totalItems = 10;
      }
      else
      {
        totalItems = 9;
      }
      if (this.itemCount == 0)
      {
        this.itemCount = totalItems;
        this.visibleRows = visRows;
      }
      if (visRows < totalItems)
      {
        int sliderBH = (height - 32) * visRows / totalItems;
        int sliderBY = 25 + (height - 32) * this.scrollOffset / totalItems;
        Renderer.fillRect(5, sliderBY, 5, sliderBH, selColor);
      }
      else
      {
        Renderer.fillRect(5, 25, 5, height - 32, selColor);
      }
    }
    else if (this.mode == 2)
    {
      // Mode 2 shows one item at a time. The slider here reflects cursor position out of
      // itemDefCount rather than a scroll window.
      int sliderH = (height - 32) / CMainApp.instance.app.itemDefCount;
      int sliderY = 25 + (height - 32) * this.cursor / CMainApp.instance.app.itemDefCount;
      Renderer.fillRect(5, sliderY, 5, sliderH, selColor);
      int w = width - 16 - 4;
      int rowGap = 2;
      int rowH2 = lineHeight + rowGap;
      int rowBg = rowColor;
      int rowFg = textColor;
      Renderer.fillRect(16, 21, w, rowH2 - rowGap, rowBg);
      short[] nameChars = TextLoader.getText(1801 + this.cursor);
      Renderer.drawText(nameChars, 0, -1, 18, 21, rowFg);
      int ry = rowH2 + 20;
      Renderer.fillRect(16, ry + 1, w, rowH2 - rowGap, rowBg);
      nameChars = TextLoader.getText(1901);
      Renderer.drawText(nameChars, 0, -1, 18, ry + 1, rowFg);
      // Same scaled price formula as for weapons, using the item's base price.
      int price = CMainApp.instance.app.itemDefs[this.cursor].price * CMainApp.instance.app.actorDefs[CMainApp.instance.playerData.difficulty].shopPricePercent / 100;
      ry += rowH2;
      Renderer.fillRect(16, ry + 1, w, rowH2 - rowGap, rowBg);
      nameChars = TextLoader.formatNumber(price, -1);
      Renderer.drawText(nameChars, 0, -1, 18, ry + 1, rowFg);
      ry += rowH2;
      int usedW = width - 16 - 4;
      Renderer.fillRect(16, ry + 1, usedW, rowH2 - rowGap, rowBg);
      nameChars = TextLoader.getText(1902);
      int labelWidth = Renderer.textWidth(nameChars);
      Renderer.drawText(nameChars, 0, -1, 18, ry + 1, rowFg);
      int gold = CMainApp.instance.playerData.money;
      nameChars = TextLoader.formatNumber(gold, -1);
      Renderer.drawText(nameChars, 0, -1, labelWidth + 18 + lineHeight, ry + 1, rowFg);
      // The red owned notice row is added below the money row only when the item has been bought.
      if (CMainApp.instance.playerData.ownedItems[this.cursor] != 0)
      {
        ry += rowH2;
        Renderer.fillRect(16, ry + 1, usedW, rowH2 - rowGap, rowBg);
        nameChars = TextLoader.getText(1903);
        Renderer.drawText(nameChars, 0, -1, 18, ry + 1, 0xFF0000);
      }
    }
    else if (this.mode == 3)
    {
      int listWidth = width - 16 - 4;
      int boxH = height - 20 - 20;
      int rowSpacing = lineHeight + 4;
      int maxVisible = boxH / rowSpacing;
      // Save slot rows. Labels 1501 onward name the slots, and the status text comes from the slot
      // itself.
      for (int i = 0; i + this.scrollOffset < Settings.SLOTS && i < maxVisible; i++)
      {
        int rowBgColor;
        int rowFgColor;
        if (i + this.scrollOffset == this.cursor)
        {
          rowBgColor = 11776;
          rowFgColor = selColor;
        }
        else
        {
          rowBgColor = rowColor;
          rowFgColor = textColor;
        }
        Renderer.fillRect(16, 21 + rowSpacing * i, listWidth, rowSpacing - 2, rowBgColor);
        short[] nameChars = TextLoader.getText(i + 1501 + this.scrollOffset);
        int nameW = Renderer.textWidth(nameChars);
        Renderer.drawText(nameChars, 0, -1, 18, 22 + rowSpacing * i, rowFgColor);
        short[] slotChars;
        // An empty slot shows text 1506. A filled one shows the same difficulty name as statistics
        // row 0, using offset 1507 + difficulty.
        if (!CMainApp.instance.slots[i + this.scrollOffset].present)
        {
          slotChars = TextLoader.getText(1506);
        }
        else
        {
          slotChars = TextLoader.getText(1507 + CMainApp.instance.slots[i + this.scrollOffset].difficulty);
        }
        int slotX;
        // On narrow screens, where fewer than eight lineHeights fit across the list, the status
        // starts right after the slot name with no gap.
        if ((width - 16 - 4) / lineHeight >= 8)
        {
          slotX = nameW + 18 + lineHeight;
        }
        else
        {
          slotX = nameW + 18;
        }
        Renderer.drawText(slotChars, 0, -1, slotX, 22 + rowSpacing * i, rowFgColor);
      }
      if (this.itemCount == 0)
      {
        this.itemCount = Settings.SLOTS;
        this.visibleRows = maxVisible;
      }
      if (maxVisible < Settings.SLOTS)
      {
        int sliderBH = (height - 32) * maxVisible / Settings.SLOTS;
        int sliderBY = 25 + (height - 32) * this.scrollOffset / Settings.SLOTS;
        Renderer.fillRect(5, sliderBY, 5, sliderBH, selColor);
      }
      else
      {
        Renderer.fillRect(5, 25, 5, height - 32, selColor);
      }
    }
    else if (this.mode == 4 && !this.inStageBriefing)
    {
      int listWidth = width - 16 - 4;
      int innerH = height - 20 - 20;
      int rowSpacing = (lineHeight << 1) + 2;
      int maxVisible = innerH / rowSpacing;
      int i;
      // Only stages with a nonzero state are listed. The loop stops at the first zero state after
      // scrollOffset, so the list holds the leading run of nonzero stages.
      for (i = 0; i + this.scrollOffset < 10 && CMainApp.instance.playerData.stageStates[i + this.scrollOffset] != 0; i++)
      {
        if (i < maxVisible)
        {
          int rowBgColor;
          int rowFgColor;
          if (i + this.scrollOffset == this.cursor)
          {
            rowBgColor = 11776;
            rowFgColor = selColor;
          }
          else
          {
            rowBgColor = rowColor;
            rowFgColor = textColor;
          }
          Renderer.fillRect(16, 21 + rowSpacing * i, listWidth, rowSpacing - 2, rowBgColor);
          // Stage state 2 adds the yellow marker. State 1 lists the stage without it.
          if (CMainApp.instance.playerData.stageStates[i + this.scrollOffset] == 2)
          {
            Renderer.fillRect(18, 21 + rowSpacing * i + 2, lineHeight - 4, lineHeight - 4, 0xFFFF00);
          }
          short[] nameChars = TextLoader.getText(i + 2101 + this.scrollOffset);
          Renderer.textWidth(nameChars);
          Renderer.drawText(nameChars, 0, -1, lineHeight + 22 - 4, 21 + rowSpacing * i, rowFgColor);
          nameChars = TextLoader.getText(2201);
          int labelWidth = Renderer.textWidth(nameChars);
          Renderer.drawText(nameChars, 0, -1, lineHeight + 22 - 4, 21 + rowSpacing * i + lineHeight, rowFgColor);
          // Example: stage 0 with a rewardPercent of 150 shows 9000*150/100 = 13500. The briefing
          // computes the same value.
          int reward = stageRewards[i + this.scrollOffset] * CMainApp.instance.app.actorDefs[CMainApp.instance.playerData.difficulty].rewardPercent / 100;
          nameChars = TextLoader.formatNumber(reward, -1);
          Renderer.drawText(nameChars, 0, -1, lineHeight + 22 - 4 + labelWidth, 21 + rowSpacing * i + lineHeight, rowFgColor);
        }
      }
      // The loop counter plus scrollOffset is the number of listed stages, and it becomes
      // itemCount for cursor wrapping.
      int totalCount = i + this.scrollOffset;
      if (this.itemCount == 0)
      {
        this.itemCount = totalCount;
        this.visibleRows = maxVisible;
      }
      if (maxVisible < totalCount)
      {
        int sliderBH = (height - 32) * maxVisible / totalCount;
        int sliderBY = 25 + (height - 32) * this.scrollOffset / totalCount;
        Renderer.fillRect(5, sliderBY, 5, sliderBH, selColor);
      }
      else
      {
        Renderer.fillRect(5, 25, 5, height - 32, selColor);
      }
    }
    else if (this.mode == 4 && this.inStageBriefing)
    {
      int listWidth = width - 16 - 4;
      int listHeight = height - 20 - 20;
      int rowSpacing = lineHeight + 2;
      int maxVisible = listHeight / rowSpacing;
      // The briefing shifts all rows up by scrollOffset rows instead of skipping them. Rows above
      // the window are still stepped past, just not drawn.
      int rowY = 20 - this.scrollOffset * rowSpacing;
      short[] nameChars;
      for (int i = 0; i < 5; i++)
      {
        // Five fixed header rows: title, reward label with amount, text 2202, per-stage text 2401
        // + cursor, and text 2203.
        if (i >= this.scrollOffset && i < this.scrollOffset + maxVisible)
        {
          Renderer.fillRect(16, rowY + 1, listWidth, rowSpacing - 2, rowColor);
          int descIdx;
          if (i == 0)
          {
            descIdx = 2101 + this.cursor;
          }
          else if (i == 1)
          {
            descIdx = 2201;
          }
          else if (i == 2)
          {
            descIdx = 2202;
          }
          else if (i == 3)
          {
            descIdx = 2401 + this.cursor;
          }
          else
          {
            descIdx = 2203;
          }
          nameChars = TextLoader.getText(descIdx);
          int descW = Renderer.textWidth(nameChars);
          int descX;
          if (i == 0)
          {
            descX = 16 + (listWidth - descW) / 2;
          }
          else
          {
            descX = 18;
          }
          Renderer.drawText(nameChars, 0, -1, descX, rowY + 1, textColor);
          if (i == 1)
          {
            int reward = stageRewards[this.cursor] * CMainApp.instance.app.actorDefs[CMainApp.instance.playerData.difficulty].rewardPercent / 100;
            short[] rewardChars = TextLoader.formatNumber(reward, -1);
            // The reward amount follows directly after its label on the same row.
            Renderer.drawText(rewardChars, 0, -1, descX + descW, rowY + 1, textColor);
          }
        }
        rowY += rowSpacing;
      }
      int descIdx = 2301 + this.cursor;
      nameChars = TextLoader.getText(descIdx);
      // split the description into lines that fit the row width
      int charsPerLine;
      // Text that fits uses one line. Otherwise it is cut into fixed chunks of listWidth /
      // charWidth characters, with no regard for word boundaries.
      if (Renderer.textWidth(nameChars) <= listWidth)
      {
        charsPerLine = TextLoader.length(nameChars);
      }
      else
      {
        charsPerLine = listWidth / charWidth;
      }
      int totalChars = TextLoader.length(nameChars);
      // Ceiling division. For example, 45 characters at 20 per line give (45+19)/20 = 3 lines of
      // 20, 20 and 5 characters; the last slice takes the remainder.
      int lines = (totalChars + charsPerLine - 1) / charsPerLine;
      for (int line = 0; line < lines; line++)
      {
        short[] slice;
        if (line < lines - 1)
        {
          slice = new short[charsPerLine];
          System.arraycopy(nameChars, line * charsPerLine, slice, 0, charsPerLine);
        }
        else
        {
          slice = new short[totalChars - line * charsPerLine];
          System.arraycopy(nameChars, line * charsPerLine, slice, 0, totalChars - line * charsPerLine);
        }
        // Description lines count as rows 5 and up, so the visibility test adds 5 before comparing
        // with the scroll window.
        if (line + 5 >= this.scrollOffset && line + 5 < this.scrollOffset + maxVisible)
        {
          Renderer.fillRect(16, rowY + 1, listWidth, rowSpacing - 2, rowColor);
          Renderer.drawText(slice, 0, -1, 18, rowY + 1, textColor);
        }
        rowY += rowSpacing;
      }
      // The five header rows plus the wrapped lines set the scroll range used by the up/down keys.
      int totalRows = lines + 5;
      if (this.itemCount == 0)
      {
        this.itemCount = totalRows;
        this.visibleRows = maxVisible;
      }
      if (maxVisible < totalRows)
      {
        int sliderBH = (height - 32) * maxVisible / totalRows;
        int sliderBY = 25 + (height - 32) * this.scrollOffset / totalRows;
        Renderer.fillRect(5, sliderBY, 5, sliderBH, selColor);
      }
      else
      {
        Renderer.fillRect(5, 25, 5, height - 32, selColor);
      }
    }
    else if (this.mode == 5)
    {
      int listWidth = width - 16 - 4;
      int rowSpacing = lineHeight + 4;
      // Mode 5 has one entry and sets itemCount on every paint instead of waiting for it to reach
      // 0.
      this.itemCount = 1;
      for (int i = 0; i < 1; i++)
      {
        int rowBgColor;
        int rowFgColor;
        if (0 == this.cursor)
        {
          rowBgColor = 11776;
          rowFgColor = selColor;
        }
        else
        {
          rowBgColor = rowColor;
          rowFgColor = textColor;
        }
        Renderer.fillRect(16, 21 + 0, listWidth, rowSpacing - 2, rowBgColor);
        short[] nameChars = TextLoader.getText(2505);
        Renderer.drawText(nameChars, 0, -1, 18, 22 + 0, rowFgColor);
      }
      // With a single entry, the slider always fills the whole track.
      Renderer.fillRect(5, 25, 5, height - 32, selColor);
    }
    // soft key labels; frame 8 means no label
    int screenW = Renderer.getWidth();
    int screenH = Renderer.getHeight();
    Sprite keySpr = ImageCache.loadImage(1018);
    int keyW = keySpr.width;
    // Sprite 1018 stacks eight label frames. softKeys values pick the frame by multiplying by
    // keyH.
    int keyH = keySpr.height / 8;
    int keyY = screenH - keyH;
    if (this.softKeys[1] != 8)
    {
      // The right key sits flush with the right edge, and the left key sits at x 20. Both sit on
      // the bottom row.
      Renderer.drawRegion(screenW - keyW, keyY, keyW, keyH, keySpr, 0, this.softKeys[1] * keyH, 0);
    }
    if (this.softKeys[0] != 8)
    {
      Renderer.drawRegion(20, keyY, keyW, keyH, keySpr, 0, this.softKeys[0] * keyH, 0);
    }
    return true;
  }

  /**
   * Counts frames. paint uses the low bit for the side sprite jitter, and mode changes reset it to
   * 0.
   */
  protected final boolean tick()
  {
    this.ticks++;
    return true;
  }

  /**
   * Handles only event type 0. Confirm (13, 21) acts in the current mode, 14/15 change mode, 16/17
   * move and 20 goes back. Unknown key codes return false, and other event types return true
   * without action.
   */
  protected final boolean onKeyPressed(int type, int keyCode)
  {
    CMainApp app;
    GameEngine engine = (app = CMainApp.instance).app;
    if (type == 0)
    {
      int i;
      switch (keyCode)
      {
        case 13:
        case 21:
          int cost;
          switch (this.mode)
          {
            case 1:
              if (this.inWeaponDetail)
              {
                // In the detail view confirm buys the shown weapon. The checks run in order:
                // already owned, then not enough money, then purchase.
                cost = engine.spriteDefs[this.cursor].price * engine.actorDefs[app.playerData.difficulty].shopPricePercent / 100;
                if (app.playerData.ownedWeapons[this.cursor] != 0)
                {
                  showPopup(2, 4, 2601);
                }
                else if (app.playerData.money < cost)
                {
                  showPopup(2, 4, 2603);
                }
                else
                {
                  app.playerData.ownedWeapons[this.cursor] = 1;
                  app.playerData.money -= cost;
                  showPopup(2, 4, 2602);
                  // Owning the weapon adds the tenth detail row, so itemCount grows by one to keep
                  // the scroll clamp in step without a re-measure.
                  this.itemCount++;
                }
              }
              else
              {
                // In the list, confirm opens the detail view for the cursor's weapon. The list
                // scroll is saved and itemCount is zeroed so paint measures the detail layout.
                this.inWeaponDetail = true;
                this.savedWeaponScroll = this.scrollOffset;
                this.itemCount = 0;
                this.scrollOffset = 0;
                this.softKeys[0] = 3;
                this.softKeys[1] = 0;
              }
              break;
            case 2:
              cost = engine.itemDefs[this.cursor].price * engine.actorDefs[app.playerData.difficulty].shopPricePercent / 100;
              if (app.playerData.ownedItems[this.cursor] != 0)
              {
                showPopup(2, 4, 2601);
              }
              else if (app.playerData.money < cost)
              {
                showPopup(2, 4, 2603);
              }
              else
              {
                app.playerData.ownedItems[this.cursor] = 1;
                app.playerData.money -= cost;
                showPopup(2, 4, 2602);
              }
              break;
            case 3:
              // Copies the current player data into the chosen slot field by field. The arrays are
              // copied element by element into the slot's own arrays rather than by sharing
              // references.
              PlayerData src = app.playerData;
              PlayerData dst = app.slots[this.cursor];
              dst.present = src.present;
              dst.difficulty = src.difficulty;
              dst.kills = src.kills;
              dst.headshots = src.headshots;
              dst.reserved = src.reserved;
              dst.damageTaken = src.damageTaken;
              dst.experience = src.experience;
              dst.money = src.money;
              for (i = 0; i < 10; i++)
              {
                dst.stageStates[i] = src.stageStates[i];
              }
              for (i = 0; i < 10; i++)
              {
                dst.ownedWeapons[i] = src.ownedWeapons[i];
              }
              for (i = 0; i < 7; i++)
              {
                dst.ownedItems[i] = src.ownedItems[i];
              }
              // The confirmation popup appears only when Settings.save reports success. A failed
              // save shows nothing.
              if (Settings.save(app.slots))
              {
                showPopup(2, 4, 6);
              }
              break;
            case 4:
              // A second confirm from the briefing starts the transition for the stage at the
              // cursor. onStep's phase 1 for mode 4 then builds a WorldScene with that stage.
              if (this.inStageBriefing)
              {
                transition(2, 8, 1, true);
              }
              else
              {
                this.inStageBriefing = true;
                this.savedStageScroll = this.scrollOffset;
                this.itemCount = 0;
                this.scrollOffset = 0;
                this.softKeys[0] = 7;
                this.softKeys[1] = 0;
              }
              // Mode 4 returns here, but the result is the same true as the break path.
              return true;
            case 5:
              switch (this.cursor)
              {
                case 0:
                  transition(2, 4, 1, true);
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
          break;
        // 15 moves to the next mode and 14 to the previous one, wrapping between 0 and 5. onStep's
        // phase 2 then resets scroll, cursor, sub-views and soft keys for the new mode.
        case 14:
        case 15:
          int nextMode;
          if (keyCode == 15)
          {
            if (this.mode == 5)
            {
              nextMode = 0;
            }
            else
            {
              nextMode = this.mode + 1;
            }
          }
          else if (this.mode == 0)
          {
            nextMode = 5;
          }
          else
          {
            nextMode = this.mode - 1;
          }
          this.ticks = 0;
          this.phase = 2;
          this.mode = nextMode;
          onStep();
          return true;
        case 16:
        case 17:
          // In the weapon list the cursor wraps over itemCount, and scrollOffset follows it.
          // Example: with visibleRows 5 and scrollOffset 0, moving to 5 gives scrollOffset 5-5+1 =
          // 1.
          if (this.mode == 1 && !this.inWeaponDetail)
          {
            int cur = this.cursor;
            if (keyCode == 16)
            {
              cur--;
            }
            else
            {
              cur++;
            }
            if (cur >= this.itemCount)
            {
              this.cursor = 0;
            }
            else if (cur < 0)
            {
              this.cursor = this.itemCount - 1;
            }
            else
            {
              this.cursor = cur;
            }
            if (this.cursor < this.scrollOffset)
            {
              this.scrollOffset = this.cursor;
            }
            else if (this.cursor >= this.scrollOffset + this.visibleRows)
            {
              this.scrollOffset = this.cursor - this.visibleRows + 1;
            }
          }
          else if (this.mode == 1 && this.inWeaponDetail)
          {
            if (keyCode == 16)
            {
              this.scrollOffset--;
            }
            else
            {
              this.scrollOffset++;
            }
            // Upper clamp first, then lower. When the view has fewer rows than fit, itemCount -
            // visibleRows is negative, and the lower clamp leaves scrollOffset at 0.
            if (this.scrollOffset > this.itemCount - this.visibleRows)
            {
              this.scrollOffset = this.itemCount - this.visibleRows;
            }
            if (this.scrollOffset < 0)
            {
              this.scrollOffset = 0;
            }
          }
          else if (this.mode == 2)
          {
            int cur = this.cursor;
            if (keyCode == 16)
            {
              cur--;
            }
            else
            {
              cur++;
            }
            // Item mode wraps directly over itemDefCount and does not scroll.
            if (cur >= engine.itemDefCount)
            {
              this.cursor = 0;
            }
            else if (cur < 0)
            {
              this.cursor = engine.itemDefCount - 1;
            }
            else
            {
              this.cursor = cur;
            }
          }
          else if (this.mode == 3)
          {
            int cur = this.cursor;
            if (keyCode == 16)
            {
              cur--;
            }
            else
            {
              cur++;
            }
            // Moving up from the first slot jumps to slot 4.
            if (cur >= Settings.SLOTS)
            {
              this.cursor = 0;
            }
            else if (cur < 0)
            {
              this.cursor = 4;
            }
            else
            {
              this.cursor = cur;
            }
            if (this.cursor < this.scrollOffset)
            {
              this.scrollOffset = this.cursor;
            }
            else if (this.cursor >= this.scrollOffset + this.visibleRows)
            {
              this.scrollOffset = this.cursor - this.visibleRows + 1;
            }
          }
          else if (this.mode == 4 && !this.inStageBriefing)
          {
            int cur = this.cursor;
            if (keyCode == 16)
            {
              cur--;
            }
            else
            {
              cur++;
            }
            if (cur >= this.itemCount)
            {
              this.cursor = 0;
            }
            else if (cur < 0)
            {
              this.cursor = this.itemCount - 1;
            }
            else
            {
              this.cursor = cur;
            }
            if (this.cursor < this.scrollOffset)
            {
              this.scrollOffset = this.cursor;
            }
            else if (this.cursor >= this.scrollOffset + this.visibleRows)
            {
              this.scrollOffset = this.cursor - this.visibleRows + 1;
            }
          }
          else if (this.mode == 4 && this.inStageBriefing)
          {
            if (keyCode == 16)
            {
              this.scrollOffset--;
            }
            else
            {
              this.scrollOffset++;
            }
            if (this.scrollOffset > this.itemCount - this.visibleRows)
            {
              this.scrollOffset = this.itemCount - this.visibleRows;
            }
            if (this.scrollOffset < 0)
            {
              this.scrollOffset = 0;
            }
          }
          else if (this.mode == 0)
          {
            if (keyCode == 16)
            {
              this.scrollOffset--;
            }
            else
            {
              this.scrollOffset++;
            }
            // Statistics scroll over the fixed 7 rows, clamped the same way as the detail views.
            if (this.scrollOffset > 7 - this.visibleRows)
            {
              this.scrollOffset = 7 - this.visibleRows;
            }
            if (this.scrollOffset < 0)
            {
              this.scrollOffset = 0;
            }
          }
          else if (this.mode == 5)
          {
            if (keyCode == 16)
            {
              this.cursor--;
            }
            else
            {
              this.cursor++;
            }
            // Only one entry exists, so both directions keep the cursor at 0.
            if (this.cursor >= 1)
            {
              this.cursor = 0;
            }
            else if (this.cursor < 0)
            {
              this.cursor = 0;
            }
          }
          return true;
        // Back first closes an open detail view. It restores the saved list scroll and zeroes
        // itemCount so paint re-measures the list.
        case 20:
          if (this.mode == 4 && this.inStageBriefing)
          {
            this.inStageBriefing = false;
            this.itemCount = 0;
            this.scrollOffset = this.savedStageScroll;
            this.softKeys[0] = 6;
            this.softKeys[1] = 8;
          }
          else if (this.mode == 1 && this.inWeaponDetail)
          {
            this.inWeaponDetail = false;
            this.itemCount = 0;
            this.scrollOffset = this.savedWeaponScroll;
            this.softKeys[0] = 6;
            this.softKeys[1] = 8;
          }
          else
          {
            // From a top-level view, back switches to mode 5. exiting tells onStep to use the exit
            // soft keys and clears itself there.
            this.exiting = true;
            this.ticks = 0;
            this.phase = 2;
            this.mode = 5;
            onStep();
          }
          return true;
        default:
          return false;
      }
    }
    return true;
  }

  protected final boolean onExit()
  {
    return true;
  }

  /**
   * Phase 1 replaces the active screen for modes 4 and 5. Phase 2 resets per-mode state after a
   * mode change. Both return false, and any other phase returns true.
   */
  protected final boolean onStep()
  {
    switch (this.phase)
    {
      case 1:
        if (this.mode == 4)
        {
          int stageIdx = this.cursor;
          // The current active screen is released before the new one is created and started.
          CMainApp.activeScreen.release();
          CMainApp.activeScreen = new WorldScene();
          ((WorldScene) CMainApp.activeScreen).stage = stageIdx;
          CMainApp.activeScreen.start();
        }
        else if (this.mode == 5)
        {
          CMainApp.activeScreen.release();
          CMainApp.activeScreen = new GameScreen();
          CMainApp.activeScreen.start();
        }
        return false;
      case 2:
        // Zeroing itemCount makes the next paint measure the new mode, so the key handlers never
        // use counts from the previous view.
        this.scrollOffset = 0;
        this.itemCount = 0;
        this.ticks = 0;
        if (this.exiting)
        {
          this.cursor = 0;
          this.softKeys[0] = 1;
          this.softKeys[1] = 8;
          this.exiting = false;
        }
        else
        {
          // At most one sub-view can be open, since each belongs to a different mode, so clearing
          // whichever is set is enough.
          if (this.inStageBriefing)
          {
            this.inStageBriefing = false;
          }
          else if (this.inWeaponDetail)
          {
            this.inWeaponDetail = false;
          }
          this.cursor = 0;
          // Each mode picks its left soft key frame. The right key is hidden with frame 8 in every
          // mode.
          switch (this.mode)
          {
            case 0:
              this.softKeys[0] = 8;
              this.softKeys[1] = 8;
              break;
            case 1:
              this.softKeys[0] = 6;
              this.softKeys[1] = 8;
              break;
            case 2:
              this.softKeys[0] = 3;
              this.softKeys[1] = 8;
              break;
            case 3:
              this.softKeys[0] = 5;
              this.softKeys[1] = 8;
              break;
            case 4:
              this.softKeys[0] = 6;
              this.softKeys[1] = 8;
              break;
            case 5:
              this.softKeys[0] = 1;
              this.softKeys[1] = 8;
              break;
            default:
              break;
          }
        }
        return false;
      default:
        return true;
    }
  }
}
