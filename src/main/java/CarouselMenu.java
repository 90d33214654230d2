/**
 * Draws a vertical carousel of up to ten slots, each made of one image region or two side by side,
 * centred on centerX. handleKey moves selectedIndex with wrap-around and resets idleTicks; when
 * animating is set it also records a scrollDirection. tick counts idleTicks and ends the scroll
 * once they pass 3. draw reads these fields each frame and shifts the rows by a third of
 * slotSpacing per idle tick, so a move slides over three ticks before the highlight and arrows
 * return.
 */
public final class CarouselMenu {
	public boolean active;
	public int centerX;
	public int baseY;
	public int slotSpacing;
	public int slotCount;
	public int visibleCount;

	public boolean animating;

	/**
	 * An entry [slot][1] of -1 means the slot has no second part; every per-slot array holds ten
	 * slots, so slotCount and visibleCount must not exceed 10.
	 */
	public int[][]			itemIds     = new int[10][2]; // [slot][partIndex]  (partIndex 0=first part, 1=optional second part)
	public int[][][]		itemOffsets = new int[10][2][2]; // [slot][part][x,y]
	public int[][][]		itemSizes   = new int[10][2][2]; // [slot][part][w,h]

	public boolean[]		itemLocked  = new boolean[10];

	public int				scrollDirection; // 0=none, 1=previous, 2=next
	public int				selectedIndex;
	public int				previousIndex;
	public int				idleTicks;

	public final void draw() {
		final int lineColor = 0x7BC92E;
		int yStep = slotSpacing;
		int startY = baseY;
		int curIdx = selectedIndex;
		int prevIdx = previousIndex;
		int idle = idleTicks;
		int screenW = Renderer.getWidth();

		int startIdx;
		int textX;

		// If not animating, just draw current window
		if (!animating) {
			for (int i = 0; i < visibleCount; i++) {
				// Half the combined width of both parts is taken off centerX, so the pair is
				// centred as one unit.
				textX = centerX - ((itemSizes[i][0][0] + itemSizes[i][1][0]) >> 1);
				int y = startY + yStep * i;
				int itemIdx = i;

				if (i == selectedIndex) {
					Renderer.fillRect(centerX - (screenW >> 1) + 4, y - 1, screenW - 8, itemSizes[itemIdx][0][1] + 2, 0x005000);
				}
				Sprite spr = ImageCache.loadImage(itemIds[itemIdx][0]);
				Renderer.drawRegion(textX, y, itemSizes[itemIdx][0][0], itemSizes[itemIdx][0][1], spr, itemOffsets[itemIdx][0][0], itemOffsets[itemIdx][0][1], 1);

				if (itemIds[itemIdx][1] != -1) { // second part
					Sprite spr2 = ImageCache.loadImage(itemIds[itemIdx][1]);
					Renderer.drawRegion(textX + itemSizes[itemIdx][0][0], y,
							itemSizes[itemIdx][1][0], itemSizes[itemIdx][1][1], spr2, itemOffsets[itemIdx][1][0], itemOffsets[itemIdx][1][1], 1);
				}
			}
			return;
		}

		// Animating scroll
		if (scrollDirection == 1) {
			// Moving to the previous slot, the window is built around the new selection and starts
			// a full slotSpacing higher at idle 0. That leaves the old rows in place, and they
			// slide down by a third per tick until they settle at idle 3.
			startIdx = curIdx - (visibleCount >> 1);
			startY = (short) (startY - (yStep * (3 - idle)) / 3);
		} else if (scrollDirection == 2) {
			// Moving to the next slot, the window stays built around the old selection and rises
			// by a third of slotSpacing per tick. With slotSpacing 30 it is 0, 10, 20 and 30
			// pixels up at idle 0 to 3, which ends with the new selection in the middle row.
			startIdx = prevIdx - (visibleCount >> 1);
			startY = (short) (startY - (yStep * idle) / 3);
		} else {
			startIdx = curIdx - (visibleCount >> 1);
		}

		// Only one wrap is added. Example: visibleCount 5, slotCount 10 and selection 0 give
		// startIdx -2, which wraps to 8, so the rows show slots 8, 9, 0, 1, 2 with slot 0 in the
		// middle.
		if (startIdx < 0) startIdx += slotCount;

		// While scrolling, one extra row is drawn so the slot sliding in at the edge is covered;
		// at rest the loop stops after visibleCount rows.
		for (int i = 0; i < visibleCount + 1; i++) {
			if (scrollDirection == 0 && i == visibleCount) break;

			int itemIdx = startIdx + i;
			if (itemIdx >= slotCount) itemIdx -= slotCount;

			textX = centerX - ((itemSizes[itemIdx][0][0] + itemSizes[itemIdx][1][0]) >> 1);
			int y = startY + yStep * i;

			// draw selection highlight when not scrolling
			if (scrollDirection == 0 && i == (visibleCount >> 1)) {
				Renderer.fillRect(centerX - (screenW >> 1) + 4, y - 1, screenW - 8, itemSizes[itemIdx][0][1] + 2, 0x005000);
			}

			Sprite icon = ImageCache.loadImage(itemIds[itemIdx][0]);
			Renderer.drawRegion(textX, y, itemSizes[itemIdx][0][0], itemSizes[itemIdx][0][1], icon, itemOffsets[itemIdx][0][0], itemOffsets[itemIdx][0][1], 1);

			if (itemIds[itemIdx][1] != -1) {
				Sprite icon2 = ImageCache.loadImage(itemIds[itemIdx][1]);
				Renderer.drawRegion(textX + itemSizes[itemIdx][0][0], y,
						itemSizes[itemIdx][1][0], itemSizes[itemIdx][1][1], icon2, itemOffsets[itemIdx][1][0], itemOffsets[itemIdx][1][1], 1);
			}
		}

		// If we're not actively scrolling (scrollDirection==0), draw selection arrows + bounding bars
		if (scrollDirection != 0) return;

		// middleIndex wraps the same way as itemIdx, so the bottom line follows the height of the
		// selected slot's first part.
		int middleIndex = startIdx + (visibleCount / 2);
		if (middleIndex >= slotCount) middleIndex -= slotCount;

		int selectionY = startY + (visibleCount / 2) * yStep;
		int leftBox = centerX - (screenW >> 1) + 4;
		int rightBox = centerX - (screenW >> 1) + 4;

		// Image 1031 holds two halves stacked vertically: the top half is drawn above the
		// selection and the bottom half below it.
		Sprite arrows = ImageCache.loadImage(1031);
		int arrowW = arrows.width;
		int arrowH = arrows.height;

		// top arrow above selection
		int topBarY = selectionY - 2 - (arrowH >> 1) - (idle & 1);
		Renderer.drawRegion(centerX - (arrowW >> 1), topBarY, arrowW, arrowH >> 1, arrows, 0, 0, 1);

		// lines around the selection
		Renderer.fillRect(leftBox, selectionY - 2, screenW - 8, 1, lineColor);

		int bottomLineY = selectionY + itemSizes[middleIndex][0][1] + 1;
		Renderer.fillRect(rightBox, bottomLineY, screenW - 8, 1, lineColor);

		int bottomBarY = selectionY + itemSizes[middleIndex][0][1] + 2 + (idle & 1);
		Renderer.drawRegion(centerX - (arrowW >> 1), bottomBarY, arrowW, arrowH >> 1, arrows, 0, arrowH >> 1, 1);
	}

	public final void tick() {
		if (!active) return;

		idleTicks++;
		// If the increment overflows into negative values, idleTicks goes back to 0 and keeps
		// counting.
		if (idleTicks < 0) idleTicks = 0;

		// If animating and we have been animating enough frames, stop scrolling
		if (animating && scrollDirection != 0 && idleTicks > 3) {
			scrollDirection = 0;
		}
	}

	/**
	 * Only type 0 is handled. Returns 0 when inactive or for any other action; 1 after a move, or
	 * for 13 or 21 while a scroll is still running; 3 for 13 or 21 at rest; and 2 for 20.
	 */
	public final int handleKey(int type, int action) {
		if (!active) return 0;

		if (type == 0) {
			switch (action) {
			case 13:
			case 21:
				if (scrollDirection != 0) return 1;
				return 3;
			case 20:
				return 2;
			case 16:
				// previousIndex keeps the old slot because draw builds a forward scroll's window
				// from it; idleTicks restarts at 0 so the slide begins from its first step.
				previousIndex = selectedIndex;
				// Both moves wrap: from slot 0, action 16 goes to slotCount - 1, and from the last
				// slot, action 17 goes to 0.
				if (selectedIndex == 0) selectedIndex = slotCount - 1;
				else selectedIndex--;

				idleTicks = 0;
				if (animating) scrollDirection = 1;
				return 1;
			case 17:
				previousIndex = selectedIndex;
				if (selectedIndex == slotCount - 1) selectedIndex = 0;
				else selectedIndex++;

				idleTicks = 0;
				if (animating) scrollDirection = 2;
				return 1;
			}
		}
		return 0;
	}
}
