/*
 * Keeps a table of up to 50 scene items, one 19-int row each: stage slot indices in columns 0 to
 * 2, kind in 3 (0 means free), position in 4 and 5, size in 6 and 7, motion and grab state in 8 to
 * 15, draw order key in 16, next-row link in 17 and an order-follows-y flag in 18. loadItems fills
 * rows through createItem and then relinkOrder threads a list through column 17, sorted by column
 * 16, which drawItems walks. stepAll runs applyForces, applyPhysics and moveTowardTargets, driven
 * by the jumper's speeds. markHit sets grab flags, updateDrag moves only grabbed rows and checkHit
 * clears the flags. handleKeys, drawEditor and handleTouch form a small editor that moves the
 * selection or edits the selected row.
 */
import javax.microedition.lcdui.Graphics;

// Holds the scene's items (one int row per item, kind in column 3), steps
// their motion and draws an on-screen property editor for them when enabled.
public final class KeyframeEditor
{
    /**
     * view supplies key states and screen size, stage owns the slots and sprites that rows point
     * into, and jumper's speeds drive applyForces and moveTowardTargets.
     */
    JumperGame view;
    Stage stage;
    Character jumper;

    /**
     * Kind codes stored in column 3 of a row; every loop skips rows whose kind is 0.
     */
    static final int TYPE_POINT  = 1;
    static final int TYPE_BALL   = 2;
    static final int TYPE_LINE   = 3;
    static final int TYPE_ROPE   = 4;
    static final int TYPE_BOX    = 5;
    static final int TYPE_SPRING = 6;
    static final int TYPE_TEXT   = 7;

    static int defaultScale = 1;

    static int kindLoop  = TYPE_LINE;
    static int kindLink  = TYPE_BALL;
    static int kindRotate = TYPE_ROPE;
    static int kindSlide = TYPE_BOX;

    /**
     * Allocated as 50 by 19 in loadItems; it stays null before that, and drawEditor and
     * handleTouch return early in that case.
     */
    public int[][] items;

    /**
     * Head of the draw list that relinkOrder builds; drawItems starts here and follows column 17
     * until it reaches -1.
     */
    int firstItem;
    /**
     * createItem scans stage slot indices from searchStart up to, but not including, itemLimit for
     * empty slots, so item art only goes into slots 230 to 379.
     */
    int itemLimit = 380;
    int searchStart = 230;

    /**
     * enabled gates all key handling; recording is flipped by the star key and decides whether the
     * other keys edit items.
     */
    boolean enabled = true;
    boolean recording = false;

    /**
     * editMode takes values 0 to 3 (see nextEditMode): 0 moves the selection, 1 the position, 2
     * the pivot and 3 the order key. trackIndex is the row that the move methods change.
     */
    int editMode = 0;
    int trackIndex = 0;
    /**
     * detailOpen 0 shows the five-row list panel, and 1 shows the single-crosshair view with a
     * close square; selectedRow (0 to 4) picks the highlighted row and what the detail view shows.
     */
    int detailOpen = 0;
    int selectedItem = 0;
    int selectedRow = 0;

    int spare = 0;

    public KeyframeEditor(JumperGame view, Stage stage, Character jumper)
    {
        this.view = view;
        this.stage = stage;
        this.jumper = jumper;
    }

    public final void tick()
    {
        // The fire key calls this during recording, so an editor can step the simulation one tick
        // at a time.
        stepAll();
    }

    public final void moveDown(int step)
    {
        // All four move methods share this layout: mode 0 walks the selection to a live row, and
        // the other modes nudge one column of the tracked row.
        switch (editMode) {
            case 0:
                // The pre-increment means the search starts just after the current row; the modulo
                // wraps, so with 50 rows and trackIndex 49 the first row checked is (50 + 0) % 50
                // = 0.
                trackIndex++;
                for (int j = 0; j < items.length; j++) {
                    if (items[(trackIndex + j) % items.length][3] > 0) { trackIndex = (trackIndex + j) % items.length; break; }
                }
                break;
            // Screen y grows downward, so down adds to y and up subtracts.
            case 1: items[trackIndex][5] += step; break;
            case 2:
                // Only ball, box and rope rows use the pivot in columns 13 and 14, so other kinds
                // ignore mode 2.
                if (items[trackIndex][3] == TYPE_BALL || items[trackIndex][3] == TYPE_BOX
                        || items[trackIndex][3] == TYPE_ROPE) items[trackIndex][14] += step;
                break;
            case 3:
                // Column 18 set to 1 means the order key tracks y (see updateDrag), so it is
                // edited by hand only when that flag is 0. The draw list is not rebuilt here; the
                // new key takes effect the next time relinkOrder runs.
                if (items[trackIndex][18] == 0) items[trackIndex][16]++;
                break;
        }
    }

    public final boolean handleKeys()
    {
        if (enabled) {
            if (recording) {
                // trackIndex is copied in so the move methods act on the selected row, and copied
                // back after because mode 0 changes it.
                trackIndex = selectedItem;
                if (view.upPressed) moveUp(1);
                if (view.downPressed) moveDown(1);
                if (view.leftPressed) moveLeft(1);
                if (view.rightPressed) moveRight(1);
                if (view.firePressed) tick();
                if (view.zeroPressed) nextEditMode();
                selectedItem = trackIndex;
            }
            // The toggle runs after the edits, so the press that turns recording on processes no
            // other keys. A press that turns it off still applies the keys held in the same frame.
            if (view.starPressed) recording = !recording;
        }
        // True only while the editor owns the keys, so the caller can skip its normal input for
        // this frame.
        return enabled && recording;
    }

    public final void moveLeft(int step)
    {
        switch (editMode) {
            case 0:
                // Walks backward. Adding items.length keeps the modulo operand from going
                // negative, since Java's % keeps the sign: from row 0, trackIndex becomes -1 and
                // the first row checked is (-1 + 0 + 50) % 50 = 49.
                trackIndex--;
                for (int j = 0; j > -items.length; j--) {
                    if (items[(trackIndex + j + items.length) % items.length][3] > 0) { trackIndex = (trackIndex + j + items.length) % items.length; break; }
                }
                break;
            case 1: items[trackIndex][4] -= step; break;
            case 2:
                if (items[trackIndex][3] == TYPE_BALL || items[trackIndex][3] == TYPE_BOX
                        || items[trackIndex][3] == TYPE_ROPE) items[trackIndex][13] -= step;
                break;
            case 3:
                if (items[trackIndex][18] == 0)
                    items[trackIndex][16] -= items[trackIndex][16] > 0 ? 1 : 0;
                break;
        }
    }

    public final void moveRight(int step)
    {
        switch (editMode) {
            case 0:
                trackIndex++;
                for (int j = 0; j < items.length; j++) {
                    // Same forward search as moveDown, so right and down both select the next live
                    // row in mode 0.
                    if (items[(trackIndex + j) % items.length][3] > 0) { trackIndex = (trackIndex + j) % items.length; break; }
                }
                break;
            case 1: items[trackIndex][4] += step; break;
            case 2:
                if (items[trackIndex][3] == TYPE_BALL || items[trackIndex][3] == TYPE_BOX
                        || items[trackIndex][3] == TYPE_ROPE) items[trackIndex][13] += step;
                break;
            case 3:
                if (items[trackIndex][18] == 0) items[trackIndex][16]++;
                break;
        }
    }

    public final void moveUp(int step)
    {
        switch (editMode) {
            case 0:
                trackIndex--;
                for (int j = 0; j > -items.length; j--) {
                    // Same backward wrap as moveLeft; up and left both select the previous live
                    // row in mode 0.
                    if (items[(trackIndex + j + items.length) % items.length][3] > 0) { trackIndex = (trackIndex + j + items.length) % items.length; break; }
                }
                break;
            case 1: items[trackIndex][5] -= step; break;
            case 2:
                if (items[trackIndex][3] == TYPE_BALL || items[trackIndex][3] == TYPE_BOX
                        || items[trackIndex][3] == TYPE_ROPE) items[trackIndex][14] -= step;
                break;
            case 3:
                if (items[trackIndex][18] == 0)
                    items[trackIndex][16] -= items[trackIndex][16] > 0 ? 1 : 0;
                break;
        }
    }

    public final void nextEditMode()
    {
        // Cycles 0, 1, 2, 3 and back to 0: below 3 it adds 1, and at 3 it adds -3.
        editMode = editMode + (editMode < 3 ? 1 : -3);
    }

    private final void freeItem(int index)
    {
        // Gives a row's stage resources back according to its kind. Text rows hold an image slot
        // in column 0; the other kinds hold slot indices in columns 0 to 2, matching what
        // createItem claimed.
        switch (items[index][3]) {
            case TYPE_TEXT:
                stage.releaseSprite(items[index][0], false);
                break;
            case TYPE_BALL:
            case TYPE_LINE:
                for (int i = 0; i < 2; i++) stage.releaseSlot(items[index][i], false);
                break;
            case TYPE_SPRING:
                for (int i = 0; i < 3; i++) stage.releaseSlot(items[index][i], false);
                // the first two slots are released once more
                for (int i = 0; i < 2; i++) stage.releaseSlot(items[index][i], false);
                break;
            case TYPE_ROPE:
                for (int i = 0; i < 2; i++) stage.releaseSlot(items[index][i], false);
                stage.releaseSprite(items[index][0], false);
                break;
            case TYPE_BOX:
                for (int i = 0; i < 2; i++) stage.releaseSlot(items[index][i], false);
                // released once more
                for (int i = 0; i < 2; i++) stage.releaseSlot(items[index][i], false);
                break;
            case TYPE_POINT:
                for (int i = 0; i < 3; i++) stage.releaseSlot(items[index][i], false);
                break;
        }
        // Zeroing the kind is what frees the row: every loop and relinkOrder skip kind 0.
        items[index][3] = 0;
    }

    public final void freeAllItems()
    {
        // items must already be allocated; rows already free are skipped, so calling this twice
        // releases nothing the second time.
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] != 0) freeItem(i);
        }
    }

    private final void createItem(int index, int kind, int x, int y, String art, int lo, int hi, int minScale, int swing, int pivotX, int pivotY, int returnDivisor, int order)
    {
        // Only the text branch uses count: it scans every stage slot for a missing image, not the
        // searchStart to itemLimit range.
        int count = stage.slotCount;
        switch (kind) {
            case TYPE_POINT:
                // Claims three free slots, where a slot is free when its slotData array is empty,
                // and loads the same art into each. If no slot in the range is free, the column
                // keeps its old value.
                for (int i = 0; i < 3; i++) {
                    for (int j = searchStart; j < itemLimit; j++) {
                        if (stage.slotData[j].length == 0) {
                            stage.loadSlot(j, art, false);
                            items[index][i] = j;
                            break;
                        }
                    }
                }
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                // Size comes from the third slot, the one drawItems draws for a point.
                items[index][6] = stage.spriteWidth(items[index][2]);
                items[index][7] = stage.spriteHeight(items[index][2]);
                items[index][8] = 0;
                // Columns 9 and 10 bound y while dragging, and column 11 is the smallest scale
                // that refreshItem applies at the top of the screen.
                items[index][9] = lo;
                items[index][10] = hi;
                items[index][11] = minScale;
                // A negative order makes the key follow y and sets flag 18, so updateDrag keeps
                // the key equal to y. The list is drawn in ascending key order, so lower items
                // paint over higher ones.
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = order < 0 ? 1 : 0;
                refreshItem(index);
                break;
            case TYPE_BALL:
                for (int i = 0; i < 2; i++) {
                    for (int j = searchStart; j < itemLimit; j++) {
                        if (stage.slotData[j].length == 0) {
                            stage.loadSlot(j, art, false);
                            items[index][i] = j;
                            break;
                        }
                    }
                }
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                items[index][6] = stage.spriteWidth(items[index][1]);
                items[index][7] = stage.spriteHeight(items[index][1]);
                items[index][8] = 0;
                items[index][9] = 0;
                items[index][10] = 0;
                // Ball motion state: 8 is the angle, 9 the angular velocity, 10 the last
                // acceleration, 11 the swing strength, 12 the rest bias (used by ropes), and 13
                // and 14 the pivot.
                items[index][11] = swing;
                items[index][12] = 0;
                items[index][13] = pivotX;
                items[index][14] = pivotY;
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = 0;
                break;
            case TYPE_LINE:
                for (int i = 0; i < 2; i++) {
                    for (int j = searchStart; j < itemLimit; j++) {
                        if (stage.slotData[j].length == 0) {
                            stage.loadSlot(j, art, false);
                            items[index][i] = j;
                            break;
                        }
                    }
                }
                // A line needs no extra motion state; moveTowardTargets shifts its position
                // directly from the jumper's speed.
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                items[index][6] = stage.spriteWidth(items[index][1]);
                items[index][7] = stage.spriteHeight(items[index][1]);
                items[index][8] = 0;
                items[index][9] = 0;
                items[index][10] = 0;
                items[index][11] = 0;
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = 0;
                break;
            case TYPE_ROPE:
                for (int i = 0; i < 2; i++) {
                    for (int j = searchStart; j < itemLimit; j++) {
                        if (stage.slotData[j].length == 0) {
                            stage.loadSlot(j, art, false);
                            items[index][i] = j;
                            break;
                        }
                    }
                }
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                items[index][6] = stage.spriteWidth(items[index][1]);
                items[index][7] = stage.spriteHeight(items[index][1]);
                items[index][8] = 0;
                items[index][9] = 0;
                items[index][10] = 0;
                items[index][11] = swing;
                items[index][12] = 0;
                items[index][13] = pivotX;
                items[index][14] = pivotY;
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = 0;
                break;
            case TYPE_BOX:
                for (int i = 0; i < 2; i++) {
                    for (int j = searchStart; j < itemLimit; j++) {
                        if (stage.slotData[j].length == 0) {
                            stage.loadSlot(j, art, false);
                            items[index][i] = j;
                            break;
                        }
                    }
                }
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                items[index][6] = stage.spriteWidth(items[index][1]);
                items[index][7] = stage.spriteHeight(items[index][1]);
                items[index][8] = 0;
                items[index][9] = 0;
                items[index][10] = 0;
                items[index][11] = swing;
                items[index][12] = 0;
                items[index][13] = pivotX;
                items[index][14] = pivotY;
                // Column 15 is the box's grab flag, set by markHit and cleared by checkHit or
                // updateDrag; applyPhysics leaves a grabbed box alone.
                items[index][15] = 0;
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = 0;
                break;
            case TYPE_SPRING:
                for (int i = 0; i < 3; i++) {
                    for (int j = searchStart; j < itemLimit; j++) {
                        if (stage.slotData[j].length == 0) {
                            stage.loadSlot(j, art, false);
                            items[index][i] = j;
                            break;
                        }
                    }
                }
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                items[index][6] = stage.spriteWidth(items[index][2]);
                items[index][7] = stage.spriteHeight(items[index][2]);
                items[index][8] = 0;
                items[index][9] = lo;
                items[index][10] = hi;
                items[index][11] = minScale;
                // The spring's home point is its start position (columns 12 and 13). Column 14
                // divides the drag distance into a return speed, stored in 15 by updateDrag, so
                // returnDivisor must not be 0.
                items[index][12] = x;
                items[index][13] = y;
                items[index][14] = returnDivisor;
                items[index][15] = 0;
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = 0;
                refreshItem(index);
                break;
            case TYPE_TEXT:
                // Text art is loaded as a whole image into the first stage slot with no image, and
                // that slot's image size becomes the row size.
                for (int i = 0; i < count; i++) {
                    if (stage.slotImages[i] == null) {
                        stage.loadImage(i, art);
                        items[index][0] = i;
                        break;
                    }
                }
                items[index][3] = kind;
                items[index][4] = x;
                items[index][5] = y;
                items[index][6] = stage.imageWidth(items[index][0]);
                items[index][7] = stage.imageHeight(items[index][0]);
                items[index][16] = order < 0 ? y : order;
                items[index][17] = 0;
                items[index][18] = 0;
                break;
        }
    }

    public final void loadItems(String base, int[][] defs)
    {
        // A new 50-row table replaces any earlier one, so defs may hold at most 50 records and any
        // previous rows are dropped without being freed.
        items = new int[50][19];
        for (int n = 0; n < defs.length; n++) {
            int[] rec = defs[n];
            // Record layout: 0 kind, 1 and 2 position, 3 swing, 4 and 5 pivot, 6 minimum scale, 8
            // order, 9 return divisor. Art is named by row, so a base of "lvl" and row 3 load
            // "lvl3.png", and y is bounded by 0 and the screen height.
            createItem(n, rec[0], rec[1], rec[2], base + n + ".png", 0, view.screenHeight, rec[6], rec[3], rec[4], rec[5], rec[9], rec[8]);
        }
        // Runs once, after all rows exist, so the list covers every created item.
        relinkOrder();
    }

    public final void drawEditor(Graphics g)
    {
        if (items == null) return;
        if (detailOpen == 0) {
            int rows = 5;
            int type = items[selectedItem][3];
            int px = items[selectedItem][4];
            int py = items[selectedItem][5];
            int pz = items[selectedItem][16];
            int pw = items[selectedItem][6];
            int ph = items[selectedItem][7];
            int cx = items[selectedItem][13];
            int cy = items[selectedItem][14];

            // A blue crosshair marks the pivot, only for the kinds that swing about one.
            if (type == TYPE_BALL || type == TYPE_BOX || type == TYPE_ROPE) {
                g.setColor(0x0000FF);
                g.drawLine(cx, 0, cx, view.screenHeight);
                g.drawLine(0, cy, view.screenWidth, cy);
            }
            g.setColor(0x00FF00);
            g.drawLine(px, 0, px, view.screenHeight);
            g.drawLine(0, py, view.screenWidth, py);
            // The box is centred on the position using half sizes from >> 1, so an odd width such
            // as 31 gives a box 30 pixels wide.
            int x0 = px - (pw >> 1);
            int x1 = px + (pw >> 1);
            int y0 = py - (ph >> 1);
            int y1 = py + (ph >> 1);
            g.drawLine(x0, y0, x1, y0);
            g.drawLine(x0, y1, x1, y1);
            g.drawLine(x0, y0, x0, y1);
            g.drawLine(x1, y0, x1, y1);
            g.drawLine(0, py, view.screenWidth, py);

            // Rows sit 10 pixels apart starting at y = 20. They show index, kind, position, pivot
            // and order key. handleTouch repeats this exact geometry to hit-test, so both must
            // change together.
            int h = stage.lineHeight() + 4;
            for (int i = 0; i < rows; i++) {
                String s = i == 0 ? "" + selectedItem
                         : i == 1 ? "" + type
                         : i == 2 ? px + " x " + py
                         : i == 3 ? cx + " x " + cy
                         : "" + pz;
                int x = 20;
                int y = 20 + i * (h + 10);
                int w = stage.textWidth(s) + 4;
                g.setColor(selectedRow == i ? 0x88FF88 : 0xFFFFFF);
                g.fillRect(x, y, w, h);
                g.setColor(0x000000);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                stage.drawText(g, s, x + 2, y + 2);
                // Row 0 carries two 50-pixel buttons, red for the previous row and green for the
                // next. Their x depends on the row height h, not on the text width.
                if (i == 0) {
                    g.setColor(0x880000);
                    g.fillRect(x + h + 10, y, 50, h);
                    g.setColor(0x008800);
                    g.fillRect(x + h + 70, y, 50, h);
                }
            }
        } else {
            int pw = 50;
            int ph = 50;
            // In the detail view, row 2 tracks the position and row 3 the pivot. Any other row
            // falls back to the screen size, which puts the close square at the top left.
            int cx = selectedRow == 2 ? items[selectedItem][4] : selectedRow == 3 ? items[selectedItem][13] : view.screenWidth;
            int cy = selectedRow == 2 ? items[selectedItem][5] : selectedRow == 3 ? items[selectedItem][14] : view.screenHeight;
            int px = 20;
            int py = 20;
            // The 50 by 50 close square goes to the right edge when the point is in the left half
            // of the screen; for example, with a width of 240 and cx 100, x = 240 - 20 - 50 = 170.
            int x = cx < view.screenWidth >> 1 ? view.screenWidth - px - pw : px;
            int y = cx < view.screenHeight >> 1 ? view.screenHeight - py - ph : py;
            g.setColor(0x880000);
            g.fillRect(x, y, pw, ph);
            if (selectedRow == 2) {
                cx = items[selectedItem][4];
                cy = items[selectedItem][5];
                g.setColor(0x00FF00);
                g.drawLine(cx, 0, cx, view.screenHeight);
                g.drawLine(0, cy, view.screenWidth, cy);
            }
            if (selectedRow == 3) {
                cx = items[selectedItem][13];
                cy = items[selectedItem][14];
                g.setColor(0x0000FF);
                g.drawLine(cx, 0, cx, view.screenHeight);
                g.drawLine(0, cy, view.screenWidth, cy);
            }
        }
    }

    public final void handleTouch(int tx, int ty)
    {
        if (items == null) return;
        // Rebuilds the same row strings and widths as drawEditor so the touch rectangles match
        // what was drawn. All bounds are strict, so touches on an edge miss.
        if (detailOpen == 0) {
            int rows = 5;
            int type = items[selectedItem][3];
            int px = items[selectedItem][4];
            int py = items[selectedItem][5];
            int pz = items[selectedItem][16];
            int cx = items[selectedItem][13];
            int cy = items[selectedItem][14];

            int h = stage.lineHeight() + 4;
            for (int i = 0; i < rows; i++) {
                String s = i == 0 ? "" + selectedItem
                         : i == 1 ? "" + type
                         : i == 2 ? px + " x " + py
                         : i == 3 ? cx + " x " + cy
                         : "" + pz;
                int x = 20;
                int y = 20 + i * (h + 10);
                int w = stage.textWidth(s) + 4;
                // Rows 2 to 4 open the detail view; row 3 opens it only for ball, box and rope,
                // the kinds that have a pivot.
                if (i > 1) {
                    if (tx > x && tx < x + w && ty > y && ty < y + h) {
                        selectedRow = i;
                        if (i == 3) {
                            if (type == TYPE_BALL || type == TYPE_BOX || type == TYPE_ROPE) detailOpen = 1;
                        } else detailOpen = 1;
                    }
                } else if (i == 1) {
                    // Row 1 (kind) can only be highlighted; it opens nothing.
                    if (tx > x && tx < x + w && ty > y && ty < y + h) selectedRow = i;
                } else if (i == 0) {
                    if (tx > x + h + 10 && tx < x + h + 10 + 50 && ty > y && ty < y + h) {
                        selectedRow = i;
                        // The selection wraps and may land on free rows, whose kind shows as 0.
                        // Going back from 0 gives items.length - 1, which is 49.
                        selectedItem--;
                        selectedItem = selectedItem < 0 ? items.length - 1 : selectedItem;
                    }
                    if (tx > x + h + 70 && tx < x + h + 70 + 50 && ty > y && ty < y + h) {
                        selectedRow = i;
                        selectedItem++;
                        selectedItem = selectedItem > items.length - 1 ? 0 : selectedItem;
                    }
                }
            }
        } else {
            int pw = 50;
            int ph = 50;
            int cx = selectedRow == 2 ? items[selectedItem][4] : selectedRow == 3 ? items[selectedItem][13] : view.screenWidth;
            int cy = selectedRow == 2 ? items[selectedItem][5] : selectedRow == 3 ? items[selectedItem][14] : view.screenHeight;
            int px = 20;
            int py = 20;
            int x = cx < view.screenWidth >> 1 ? view.screenWidth - px - pw : px;
            int y = cx < view.screenHeight >> 1 ? view.screenHeight - py - ph : py;
            // Only a touch inside the close square returns to the list panel.
            if (tx > x && tx < x + pw && ty > y && ty < y + ph) detailOpen = 0;
        }
    }

    public final void drawItems(Graphics g, int anim)
    {
        // Walks the list relinkOrder built, so rows added or re-keyed since then are drawn in
        // their old place or not at all. Ball, line, rope and box draw column 1; point and spring
        // draw column 2.
        int i = firstItem;
        while (i >= 0) {
            switch (items[i][3]) {
                case TYPE_POINT:
                    stage.drawSprite(g, items[i][2], items[i][4], items[i][5], anim, false);
                    break;
                case TYPE_BALL:
                    stage.drawSprite(g, items[i][1], items[i][4], items[i][5], anim, false);
                    break;
                case TYPE_LINE:
                    stage.drawSprite(g, items[i][1], items[i][4], items[i][5], anim, false);
                    break;
                case TYPE_ROPE:
                    stage.drawSprite(g, items[i][1], items[i][4], items[i][5], anim, false);
                    break;
                case TYPE_BOX:
                    stage.drawSprite(g, items[i][1], items[i][4], items[i][5], anim, false);
                    break;
                case TYPE_SPRING:
                    stage.drawSprite(g, items[i][2], items[i][4], items[i][5], anim, false);
                    break;
                case TYPE_TEXT:
                    stage.drawItem(g, items[i][0], items[i][4], items[i][5], anim, false);
                    break;
            }
            // Column 17 holds the next row, and -1 ends the walk.
            i = items[i][17];
        }
    }

    private final void relinkOrder()
    {
        // -2 marks a row as not yet linked. Each pass of the loop picks the unlinked live row with
        // the smallest key and appends it, a selection sort costing up to n squared checks.
        for (int i = 0; i < items.length; i++) items[i][17] = -2;
        int prev = -1;
        int pick = 0;
        while (pick >= 0) {
            pick = -1;
            // Only keys below 10000 can be picked. The strict < keeps the lowest index first on
            // ties, so keys 40, 10, 40 in rows 0 to 2 link as 1, 0, 2.
            int best = 10000;
            for (int j = 0; j < items.length; j++) {
                if (items[j][17] != -2) continue;
                if (items[j][3] <= 0) continue;
                int z = items[j][16];
                if (z < best) { pick = j; best = z; }
            }
            if (pick >= 0) {
                if (prev < 0) {
                    firstItem = pick;
                    prev = pick;
                    // A new tail gets -1, which also stops the next pass from picking it again;
                    // the previous tail's -1 is overwritten with the link.
                    items[pick][17] = -1;
                } else {
                    items[prev][17] = pick;
                    prev = pick;
                    items[pick][17] = -1;
                }
            }
        }
    }

    private final void applyForces()
    {
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 0) continue;
            switch (items[i][3]) {
                case TYPE_BALL: {
                    // Precedence makes this swing * ((7 * |change in speedX|) >> 6). For example,
                    // swing 4 and a speed change of 10 give 70 >> 6 = 1, so k = 4.
                    int k = items[i][11] * (7 * Math.abs(jumper.speedX - jumper.prevSpeedX) >> 6);
                    // The kick goes in the direction of the current velocity, so a ball at
                    // velocity 0 is pushed negative.
                    items[i][9] += items[i][9] > 0 ? k : -k;
                    break;
                }
                case TYPE_ROPE:
                    // Sets the rope's rest bias against the jumper's horizontal speed;
                    // applyPhysics pulls the rope toward 4 times this value. Arithmetic shift
                    // rounds down, so small negative products give -1, not 0.
                    items[i][12] = -(items[i][11] * jumper.speedX >> 6);
                    break;
            }
        }
    }

    public final void checkHit(int tx, int ty, int rad)
    {
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 0) continue;
            switch (items[i][3]) {
                case TYPE_POINT:
                    if (stage.checkCollision(tx, ty, false, items[i][2], items[i][4], items[i][5], rad)) items[i][8] = 0;
                    break;
                case TYPE_BOX: {
                    // The box test moves the touch point back by the slot's stage offsets first,
                    // as markHit and updateDrag do, so all three agree on where a box is.
                    int cx = stage.offsets[items[i][1]][0];
                    int cy = stage.offsets[items[i][1]][1];
                    if (stage.checkCollision(tx - cx, ty - cy, false, items[i][1], items[i][4], items[i][5], rad)) items[i][15] = 0;
                    break;
                }
                case TYPE_SPRING:
                    if (stage.checkCollision(tx, ty, false, items[i][2], items[i][4], items[i][5], rad)) items[i][8] = 0;
                    break;
            }
        }
    }

    private final void moveTowardTargets()
    {
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 0) continue;
            switch (items[i][3]) {
                case TYPE_LINE: {
                    // Speed is shifted by 3 toward zero, then scaled by 10/32. A speed of 7 gives
                    // 4 and a move of 40 >> 5 = 1 pixel. A speed of 2 gives -1, a small move the
                    // other way.
                    int sx = jumper.speedX > 0 ? jumper.speedX - 3 : jumper.speedX + 3;
                    items[i][4] += 10 * sx >> 5;
                    // Clamping the centre between half the size and the screen edge minus half the
                    // size keeps the whole sprite on screen.
                    int minX = items[i][6] >> 1;
                    items[i][4] = items[i][4] < minX ? minX : items[i][4];
                    int maxX = view.screenWidth - (items[i][6] >> 1);
                    items[i][4] = items[i][4] > maxX ? maxX : items[i][4];
                    int sy = jumper.speedY > 0 ? jumper.speedY - 3 : jumper.speedY + 3;
                    items[i][5] += 10 * sy >> 5;
                    int minY = items[i][7] >> 1;
                    items[i][5] = items[i][5] < minY ? minY : items[i][5];
                    int maxY = view.screenHeight - (items[i][7] >> 1);
                    items[i][5] = items[i][5] > maxY ? maxY : items[i][5];
                    break;
                }
                case TYPE_SPRING: {
                    // A held spring (flag 8 set) stays where the finger put it; otherwise it
                    // returns home.
                    if (items[i][8] != 0) break;
                    int dx = items[i][12] - items[i][4];
                    int dy = items[i][13] - items[i][5];
                    if (dx == 0 && dy == 0) break;
                    // Moves up to column 15 pixels along the line to home. With dx 30, dy 40, a d
                    // of 50 and a speed of 10, stepX 300 / 50 = 6 and stepY 400 / 50 = 8.
                    int d = MathUtil.sqrt(dx * dx + dy * dy);
                    int m = d > items[i][15] ? items[i][15] : d;
                    int stepX = dx * m;
                    int stepY = dy * m;
                    // When the step would be under one pixel on both axes, or the speed is 0, the
                    // spring snaps to home, so it cannot stall just short of it.
                    if (d <= 0 || (Math.abs(stepX) < d && Math.abs(stepY) < d)) {
                        items[i][4] = items[i][12];
                        items[i][5] = items[i][13];
                    } else {
                        items[i][4] += stepX / d;
                        items[i][5] += stepY / d;
                    }
                    break;
                }
            }
        }
    }

    public final void updateDrag(int tx, int ty, int dx, int dy, int rad)
    {
        boolean reorder = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 0) continue;
            switch (items[i][3]) {
                case TYPE_POINT:
                    // Moves only grabbed points; flag 18 makes the order key follow the new y, and
                    // the list is rebuilt once after the loop.
                    if (items[i][8] != 1) break;
                    items[i][4] += dx;
                    items[i][5] += dy;
                    if (items[i][18] == 1) {
                        items[i][16] = items[i][5];
                        reorder = true;
                    }
                    int lo = items[i][9];
                    int hi = items[i][10];
                    // Reaching a y limit clamps to it and drops the grab, so the point stops
                    // following the finger.
                    if (items[i][5] < lo || items[i][5] > hi) {
                        items[i][5] = items[i][5] < lo ? lo : hi;
                        items[i][8] = 0;
                    }
                    // Rescales for the new y (see refreshItem).
                    refreshItem(i);
                    break;
                case TYPE_BOX: {
                    if (items[i][15] != 1) break;
                    // a and b are the old and new touch points relative to the pivot. cosang is
                    // the cosine between them in 256ths, built from absolute products, so it
                    // carries the size of the turn but not its direction.
                    int ax = tx - items[i][13];
                    int ay = ty - items[i][14];
                    int bx = tx + dx - items[i][13];
                    int by = ty + dy - items[i][14];
                    int az = MathUtil.sqrt(ax * ax + ay * ay);
                    int bz = MathUtil.sqrt(bx * bx + by * by);
                    int cosang = az * bz == 0 ? 255 : 256 * (Math.abs(ax) * Math.abs(bx) + Math.abs(ay) * Math.abs(by)) / (az * bz);
                    cosang = cosang < -255 ? -255 : cosang > 255 ? 255 : cosang;
                    // A zero-length vector gives no turn, and it also avoids dividing by zero on
                    // the line above.
                    int step = az * bz == 0 ? 0 : MathUtil.lookupAngle(cosang);
                    // The sign of this cross product of pivot minus new point and old minus new
                    // point gives the turn direction.
                    int cross = (items[i][13] - (tx + dx)) * (ty - (ty + dy)) - (items[i][14] - (ty + dy)) * (tx - (tx + dx));
                    if (cross < 0) step = -step;
                    items[i][8] += step;
                    stage.updateLink(items[i][0], items[i][1], items[i][4], items[i][5], items[i][13], items[i][14], items[i][8]);
                    int w = stage.offsets[items[i][1]][0];
                    int h = stage.offsets[items[i][1]][1];
                    // The grab ends when the dragged point leaves the box or the angle reaches
                    // plus or minus the swing in column 11; applyPhysics then takes over.
                    if (!stage.checkCollision(tx + dx - w, ty + dy - h, false, items[i][1], items[i][4], items[i][5], rad)) {
                        items[i][15] = 0;
                    }
                    if (items[i][8] > -items[i][11] && items[i][8] < items[i][11]) break;
                    items[i][15] = 0;
                    break;
                }
                case TYPE_SPRING:
                    if (items[i][8] != 1) break;
                    items[i][4] += dx;
                    items[i][5] += dy;
                    // Same y clamp and release as for points.
                    int lowY = items[i][9];
                    int highY = items[i][10];
                    if (items[i][5] < lowY || items[i][5] > highY) {
                        items[i][5] = items[i][5] < lowY ? lowY : highY;
                        items[i][8] = 0;
                    }
                    refreshItem(i);
                    int nx = items[i][12] - items[i][4];
                    int ny = items[i][13] - items[i][5];
                    int nz = MathUtil.sqrt(nx * nx + ny * ny);
                    // The return speed comes from the distance to home: 120 pixels with a divisor
                    // of 6 gives 20 pixels per step in moveTowardTargets.
                    items[i][15] = nz / items[i][14];
                    break;
            }
        }
        // One rebuild after the loop, however many points changed key.
        if (reorder) relinkOrder();
    }

    private final void applyPhysics()
    {
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 0) continue;
            switch (items[i][3]) {
                case TYPE_BALL: {
                    // Ball: acceleration is -angle/4, doubled when it opposes the velocity, and
                    // the velocity is zeroed whenever its sign flips. With angle 40 and velocity
                    // 3: acceleration -10, velocity 3 - 20 = -17, which flips and becomes 0. Next
                    // tick: velocity -10, angle 30.
                    items[i][10] = -(items[i][8] >> 2);
                    int old = items[i][9];
                    items[i][9] += items[i][9] * items[i][10] < 0 ? 2 * items[i][10] : items[i][10];
                    items[i][9] = items[i][9] * old < 0 ? 0 : items[i][9];
                    items[i][8] += items[i][9];
                    // Ball and rope pass the angle divided by 4, so column 8 holds a quarter-unit
                    // angle; the box passes it unscaled.
                    stage.updateLink(items[i][0], items[i][1], items[i][4], items[i][5], items[i][13], items[i][14], items[i][8] >> 2);
                    break;
                }
                case TYPE_ROPE: {
                    // Rope: minus binds before the shift, so this is -((angle - 4 * bias) >> 4),
                    // pulling toward the bias set by applyForces. Acceleration with the motion is
                    // halved rather than the opposing one doubled.
                    items[i][10] = -(items[i][8] - 4 * items[i][12] >> 4);
                    int old = items[i][9];
                    items[i][9] += items[i][9] * items[i][10] < 0 ? items[i][10] : items[i][10] >> 1;
                    items[i][9] = items[i][9] * old < 0 ? 0 : items[i][9];
                    items[i][8] += items[i][9];
                    stage.updateLink(items[i][0], items[i][1], items[i][4], items[i][5], items[i][13], items[i][14], items[i][8] >> 2);
                    break;
                }
                case TYPE_BOX:
                    // A grabbed box is turned only by updateDrag; it swings back toward angle 0
                    // once released.
                    if (items[i][15] != 0) break;
                    items[i][10] = -(items[i][8] >> 2);
                    int old = items[i][9];
                    items[i][9] += items[i][9] * items[i][10] < 0 ? items[i][10] : items[i][10] >> 1;
                    items[i][9] = items[i][9] * old < 0 ? 0 : items[i][9];
                    items[i][8] += items[i][9];
                    stage.updateLink(items[i][0], items[i][1], items[i][4], items[i][5], items[i][13], items[i][14], items[i][8]);
                    break;
            }
        }
    }

    public final void markHit(int tx, int ty, int rad)
    {
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 0) continue;
            switch (items[i][3]) {
                case TYPE_POINT:
                    if (stage.checkCollision(tx, ty, false, items[i][2], items[i][4], items[i][5], rad)) items[i][8] = 1;
                    break;
                case TYPE_BOX: {
                    int cx = stage.offsets[items[i][1]][0];
                    int cy = stage.offsets[items[i][1]][1];
                    if (stage.checkCollision(tx - cx, ty - cy, false, items[i][1], items[i][4], items[i][5], rad)) items[i][15] = 1;
                    break;
                }
                case TYPE_SPRING:
                    if (stage.checkCollision(tx, ty, false, items[i][2], items[i][4], items[i][5], rad)) items[i][8] = 1;
                    break;
            }
        }
    }

    final void refreshItem(int index)
    {
        int min = items[index][11];
        int pw = stage.spriteWidth(items[index][0]);
        int ph = stage.spriteHeight(items[index][0]);
        int s = min + (256 - min) * items[index][5] / view.screenHeight;
        // Scales the two slots in columns 1 and 2, while the stored size comes from the sprite in
        // column 0.
        stage.setScale(items[index][1], items[index][2], s, s);
        items[index][6] = pw;
        items[index][7] = ph;
    }

    public final void stepAll()
    {
        // Order matters: applyForces sets the ball kick and rope bias that applyPhysics reads in
        // the same tick.
        applyForces();
        applyPhysics();
        moveTowardTargets();
    }
}
