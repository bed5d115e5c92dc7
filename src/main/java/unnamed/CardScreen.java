/*
 * Runs the party menu screen on top of a NestedMenu. A main bar leads to party pages (equipment,
 * status, skills), an item list, and a system list (log, save, load, sound, help, quit). update
 * reads the menu's input result and the handler number of the current frame, rebuilds the Vector
 * behind the next frame from inventory, skillPool and the party, and applies chosen actions to
 * Unit objects. paint passes this object to menu.paint, and the public draw methods switch on the
 * same handler numbers. Static page art is drawn into GraphicsUtil.buffer only when needsRedraw is
 * set with a matching redrawMode. setActive(true) must run before update, because it builds
 * inventory and skillPool.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Party menu screen: status, equipment, skills, items and system options.
 */
public final class CardScreen extends GameScene {

    // ---- Menu system ----
    private NestedMenu menu;

    // ---- Menu data ----
    private Vector[] itemLists;
    /**
     * Frame numbers on tile sheet 6041, indexed by entry position in drawTabIcon. tabIcons serves
     * the three main-bar entries, secondaryIcons the three party entries, and tertiaryIcons the
     * six system entries, so each array length must match the size of its list.
     */
    private final byte[] tabIcons = {5, 0, 1};
    private final byte[] secondaryIcons = {4, 3, 2};
    private final byte[] tertiaryIcons = {6, 7, 8, 9, 11, 10};
    /**
     * Set by setActive(true). While it is false, update refuses the party and item entries of the
     * main bar and handleOverlay skips the member panels.
     */
    private boolean loaded;

    // ---- Member panels ----
    private int[] panelRect;            // {x, y, w, h}
    /**
     * Offsets are relative to a panel's origin. drawCardPanel fills this box with the portrait.
     * The name is drawn at innerRect[1] + innerRect[3] + 1 = 86 pixels below the panel top, and
     * the two animated arrows are centred on the box's height.
     */
    private int[] innerRect;            // {x, y, w, h} of the portrait box inside a panel

    // ---- Portrait and stat layout ----
    private byte[] iconWidths;
    /**
     * Offsets from the panel origin for the two stat rows under a portrait. [0],[1] are the icon
     * position (2, 115), [2] is the 16-pixel gap between the rows, [3],[4] offset the numbers,
     * [5],[6] offset the bars, and [7],[8] are the bar width and height (48 by 3).
     */
    private int[] statOffsets;

    // ---- Bottom menu layout ----
    private int[] listLayout;
    /**
     * Left edge of the submenu box drawn by drawListBox and of the icons drawn by drawPart for
     * handlers 1 and 3. update sets it to 3 for the party list and 91 for the system list.
     */
    private int listX;

    // ---- Equipment page rects ----
    // statSlots holds pairs of {stat index, icon frame}
    private int[] detailRect;
    /**
     * Rectangles of the equipment page, each {x, y, w, h}. The constructor chains them so they
     * share one-pixel edges: statRect sits right of detailRect, footerRect below statRect, and
     * infoRect below detailRect.
     */
    private int[] statRect, statSlots, footerRect, infoRect;

    // ---- Equipment slot labels ----
    private String[] slotTitles;
    /**
     * Fixed first entry of the equipment choice list. loadEquipChoices inserts it at index 0, so a
     * cmdId of 0 on that frame means removing the current equipment.
     */
    private MenuItem unequipItem;

    // ---- Skill page rects ----
    private int[] skillRect, skillInfoRect;

    // ---- Cost label ----
    private String costLabel;

    // ---- Item page rects ----
    private int[] bodyRect, bodyLayout;

    // ---- Navigation state ----
    private int detailCard;   // party member on the status page
    /**
     * Each page keeps its own member index, so moving between equipment, status and skills keeps
     * each page's choice. setActive(true) clamps all three to the last party index.
     */
    private int equipCard;    // party member on the equipment page
    private int itemGroup;    // selected item category tab
    private int skillCard;    // party member on the skill page

    // ---- Item categories per tab ----
    private short[][] itemGroups;

    // ---- Equipment categories per slot ----
    private short[][] equipGroups;

    // ---- Empty slot sentinel ----
    private final MenuItem emptyItem;

    // ---- Current slot index for equip ----
    private int slotIndex;

    // ---- Animation / counters ----
    private int frameTick;

    // ---- Temp stat arrays ----
    private int[] currentStats;
    /**
     * Both arrays have 19 entries, indexed by the stat ids stored in item params. handleOverlay
     * clears and refills them on every paint of the equipment choice frame: currentStats from the
     * equipped item and compareStats from the highlighted one.
     */
    private int[] compareStats;

    // ---- Log scroll ----
    private int scrollOffset;
    /**
     * scrollDir is the step (+1, -1 or 0) that update requests. scrollTimer arms and paces that
     * step, and handleOverlay applies the step once the timer passes 3. scrollFrames is
     * decremented after each log paint.
     */
    private int scrollDir;
    private int scrollTimer;
    private int scrollFrames;

    // ---- Log text ----
    private String logText;

    // ---- Save record slot ----
    private int recordIndex;

    private boolean pending;

    // ---- Inventory data ----
    private Vector inventory;
    /**
     * Skills of all party members, gathered by setActive(true). MenuItem.index values on the skill
     * frame point into this Vector.
     */
    private Vector skillPool;

    // ---- Redraw flags ----
    private boolean needsRedraw;
    /**
     * Selects which buffered page handleOverlay may redraw: 0 for the main panels, 2 for the item
     * page, 4 or 10 for equipment, 6 for skills. The initial -1 matches none of them.
     */
    private int redrawMode = -1;

    // ---- Help scroll ----
    private String helpText;
    /**
     * The help page copies the log viewer's scroll scheme: helpTimer paces steps of helpScrollDir,
     * and helpScroll is the zero-or-negative line offset. update sets helpAnimating to 1 or 2,
     * handleOverlay resets it to 1, and each help paint then counts it down.
     */
    private int helpTimer;
    private int helpScroll;
    private int helpScrollDir;
    private int helpAnimating;

    // ==================================================================
    // Constructor
    // ==================================================================

    public CardScreen(GameCanvas host) {
        super(host);
        this.recordIndex = 0;
        this.pending = false;
        this.helpText = Constants.helpText;

        // Member panels are 58 by 165 starting at (2, 16). The main overlay places panel i at x =
        // 57 * i + 2, that is 2, 59 and 116, so neighbouring panels share one border column.
        this.panelRect = new int[]{2, 16, 58, 165};
        this.innerRect = new int[]{5, 11, 46, 74};
        // Indexed by a member's recordId in drawCardPanel. Each value is both how far the portrait
        // is shifted left and the source x offset passed to drawTileSub, so a recordId must stay
        // below 5.
        this.iconWidths = new byte[]{26, 26, 26, 31, 26};

        this.statOffsets = new int[]{2, 115, 16, 8, -5, 2, 1, 48, 3};
        // [0] is the 44-pixel horizontal step between main-bar icons, [1] is the top of the bottom
        // bar (24 pixels above the screen bottom), and [2] is that bar's height.
        this.listLayout = new int[]{44, ScreenConfig.height - 24, 24};
        this.listX = 0;

        // Same x and width as a member panel but starting at y 2, and 124 tall, so the equipment
        // page shows one panel above infoRect.
        this.detailRect = new int[]{panelRect[0], 2, panelRect[2], 124};

        // Placed one pixel left of detailRect's right edge so borders overlap: x = 2 + 58 - 1 =
        // 59, width = screen width - 61, height 55.
        this.statRect = new int[]{
            detailRect[0] + detailRect[2] - 1, detailRect[1],
            ScreenConfig.width - (detailRect[0] + detailRect[2]) - 1, 55
        };
        // Six pairs, read as statSlots[2i] and statSlots[2i + 1]. The first is the stat index
        // passed to Unit.getStat, the second the tile frame on sheet 6043. The stat grids and the
        // comparison arrows all loop over statSlots.length / 2 rows.
        this.statSlots = new int[]{2, 0, 4, 1, 6, 2, 8, 3, 11, 4, 12, 5};
        // Fills the rest of detailRect's height under statRect: y = 2 + 55 - 1 = 56 and height =
        // 124 - 55 + 1 = 70. drawSelected writes the item detail text for handlers 4 and 10 here.
        this.footerRect = new int[]{
            statRect[0], statRect[1] + statRect[3] - 1,
            statRect[2], detailRect[3] - statRect[3] + 1
        };
        // Starts at y = 2 + 124 - 1 = 125, just under detailRect. It is four text lines tall
        // (lineHeight + 2 each) and is the outer y given to the menu by drawDetailPage.
        this.infoRect = new int[]{
            detailRect[0], detailRect[1] + detailRect[3] - 1,
            ScreenConfig.width - 4, 4 * (ScreenConfig.lineHeight + 2)
        };

        // Row labels for the four equipment slots, drawn by drawPart for handler 4 and indexed by
        // part, so the count must match the four slots built by loadCardItems.
        this.slotTitles = new String[]{
            GameData.getString(GameData.STR_SLOT_FIRST),
            GameData.getString(GameData.STR_SLOT_SECOND),
            GameData.getString(GameData.STR_SLOT_THIRD), "(\u5916\u88c5)"
        };

        // attrs[0] holds sprite id 6031 in the same position where fillMatchingItems stores 6046,
        // and attrs[1] holds frame 0 where it stores an item's params[0].
        this.unequipItem = new MenuItem(GameData.getString(GameData.STR_UNEQUIP), GameData.getString(GameData.STR_EMPTY), -1);
        this.unequipItem.attrs[0] = 6031;
        this.unequipItem.attrs[1] = 0;

        // Skill list box to the right of the member panel: x = 59, y = 16, width = screen width -
        // 61, height 95.
        this.skillRect = new int[]{
            panelRect[0] + panelRect[2] - 1, panelRect[1],
            ScreenConfig.width - (panelRect[0] + panelRect[2]) - 1, 95
        };
        // Placed under skillRect with a shared edge: y = 16 + 95 - 1 = 110. Height = 165 + 16 -
        // 111 - 1 + 30 = 99, so it reaches 30 pixels below the member panel. drawSelected writes
        // the cost and detail of the highlighted skill here.
        this.skillInfoRect = new int[]{
            skillRect[0], skillRect[1] + skillRect[3] - 1,
            skillRect[2], panelRect[3] + panelRect[1]
                - (skillRect[1] + skillRect[3]) - 1 + 30
        };

        // Drawn by drawSelected before the skill's params[2] value, which is the amount that case
        // 11 of update subtracts from stat 5.
        this.costLabel = "\u6d88\u8017\u7cbe\u529b:";

        // bodyRect is the 52-pixel tab strip of the item page. bodyLayout[0..3] is the list box
        // below it, from y 53 to the screen bottom. [4] is the y of the divider line, 3 *
        // (lineHeight + 4) above the bottom. [5] is the list's pixel height above that divider.
        // For example, with lineHeight 12, the divider sits 48 pixels above the bottom.
        this.bodyRect = new int[]{0, 0, ScreenConfig.width, 52};
        this.bodyLayout = new int[]{
            bodyRect[0], bodyRect[1] + bodyRect[3] + 1,
            bodyRect[2], ScreenConfig.height - bodyRect[3] - 1,
            ScreenConfig.height - 3 * (ScreenConfig.lineHeight + 4),
            ScreenConfig.height - bodyRect[3] - 3 * (ScreenConfig.lineHeight + 4)
        };

        // Item types accepted by each item tab, matched in fillMatchingItems. itemGroup indexes
        // this array, and its length (3) sets the wrap-around in update and the number of tab
        // boxes drawn.
        this.itemGroups = new short[][]{
            {0, 1, 2, 3}, {10, 11, 12, 13, 14, 15}, {30}
        };
        // One item type per equipment slot: slot i accepts only type 10 + i, through
        // loadEquipChoices.
        this.equipGroups = new short[][]{
            {10}, {11}, {12}, {13}
        };

        // A single shared placeholder for every empty equipment slot. drawPart recognises it by
        // comparing labels.
        this.emptyItem = new MenuItem(GameData.getString(GameData.STR_EMPTY), GameData.getString(GameData.STR_EMPTY), -1);
        this.slotIndex = 0;
        // Scratch buffers for the equipment comparison. They must hold every stat id that appears
        // in item params.
        this.currentStats = new int[19];
        this.compareStats = new int[19];

        // One Vector per menu frame id. Lists 2, 4, 6, 10 and 11 are rebuilt by the loaders and
        // cleared in setActive(false). The remaining lists are filled once below.
        this.itemLists = new Vector[14];
        for (int i = 0; i < itemLists.length; i++) {
            itemLists[i] = new Vector();
        }

        // Fourteen rows of eight values, one per entry of itemLists and in the same order, handed
        // to NestedMenu. Rows 2 and 6 take their first and later values from bodyLayout and
        // skillRect, so the item and skill lists line up with the boxes drawn behind them.
        int[][] menuDesc = new int[][]{
            {100, 3, 0, 1, 0, 0, 0, 0},
            {35, 3, 0, 1, 0, 1, 0, 0},
            {bodyLayout[2] - 10, bodyLayout[5] / ScreenConfig.lineHeight,
             2, 1, 0, bodyLayout[0] + 5,
             bodyLayout[1] + 6, 15},
            {35, 6, 0, 1, 0, 96, 0, 0},
            {160, 4, 2, 0, 0, 8, 135, 13},
            {67, 1, 0, 0, 0, 0, 0, 0},
            {skillRect[2] - 10, 3, 2, 1, 0,
             skillRect[0] + 5, skillRect[1] + 6, 13},
            {ScreenConfig.width, 1, 0, 0, 1, -1, -1, 0},
            {104, 3, 0, 1, 0, -1, -1, 53},
            {48, 3, 0, 1, 1, -1, -1, 21},
            {154, 3, 2, 0, 0, 12, 135, 15},
            {120, 3, 0, 1, 0, -1, -1, 21},
            {120, 1, 0, 1, 1, -1, -1, 0},
            {48, 2, 0, 0, 1, -1, -1, 21}
        };

        String[] mainMenu = {GameData.getString(GameData.STR_MENU_PARTY), GameData.getString(GameData.STR_MENU_ITEMS),
            GameData.getString(GameData.STR_MENU_SYSTEM)};
        String[] partyMenu = {GameData.getString(GameData.STR_MENU_EQUIP), GameData.getString(GameData.STR_MENU_STATUS),
            GameData.getString(GameData.STR_MENU_SKILLS)};
        String[] systemMenu = {
            GameData.getString(GameData.STR_MENU_LOG), GameData.getString(GameData.STR_MENU_SAVE), GameData.getString(GameData.STR_MENU_LOAD),
            GameData.getString(GameData.STR_MENU_SOUND), "\u5e2e\u52a9", GameData.getString(GameData.STR_MENU_QUIT)
        };

        // The trailing int arrays carry numbers that match the handler cases in update. Main-bar
        // entries give 1, 2, 3 (party, items, system). Party entries give 4, 5, 6. System entries
        // give 7, 8, 8, 9, 12, 13, so save and load share the record list 8, and quit goes
        // straight to the confirm case 13.
        ItemsUtil.fill(itemLists[0], mainMenu, null, new int[]{1, 2, 3});
        ItemsUtil.fill(itemLists[1], partyMenu, null, new int[]{4, 5, 6});
        ItemsUtil.fill(itemLists[3], systemMenu, null, new int[]{7, 8, 8, 9, 12, 13});
        ItemsUtil.fill(itemLists[13], new String[]{GameData.getString(GameData.STR_YES), GameData.getString(GameData.STR_NO)},
                      null, null);
        ItemsUtil.fill(itemLists[5], new String[]{GameData.getString(GameData.STR_EMPTY)}, null, new int[]{-1});
        // The three record entries each give 13, leading to the confirm case. refreshCounts later
        // fills in their detail text.
        ItemsUtil.fill(itemLists[8], new String[]{GameData.getString(GameData.STR_RECORD_FIRST),
                      GameData.getString(GameData.STR_RECORD_SECOND), GameData.getString(GameData.STR_RECORD_THIRD)},
                      null, new int[]{13, 13, 13});
        ItemsUtil.fill(itemLists[9], new String[]{GameData.getString(GameData.STR_SOUND_OFF),
                      GameData.getString(GameData.STR_SOUND_LOW), GameData.getString(GameData.STR_SOUND_HIGH)}, null, null);

        this.menu = new NestedMenu(itemLists, menuDesc);
        this.menu.margin = 2;

        this.visible = false;
    }

    // ==================================================================
    // Game-loop lifecycle
    // ==================================================================

    public final void setActive(boolean active) {
        // Entering resets the menu and rebuilds the data that the loaders and draw methods index
        // into. inventory and skillPool exist only while the screen is active.
        if (active) {
            menu.reset();
            int partySize = canvas.party.size();
            // Party size can shrink while the screen is inactive, so each remembered member index
            // is pulled back to the last valid one.
            if (detailCard >= partySize) detailCard = partySize - 1;
            if (equipCard >= partySize) equipCard = partySize - 1;
            if (skillCard >= partySize) skillCard = partySize - 1;

            pending = false;
            loaded = true;

            inventory = new Vector();
            GameData.collectItems(null, inventory);
            skillPool = new Vector();
            // Pools the skills of every party member. Skill frame entries store positions in this
            // combined Vector, not per-member positions.
            for (int i = 0; i < canvas.party.size(); i++) {
                Unit ce = (Unit) canvas.party.elementAt(i);
                GameData.collectSkills(ce.skillIds, skillPool);
            }

            // Mode 0 makes the first handleOverlay call for the main frame redraw the panel
            // buffer.
            needsRedraw = true;
            redrawMode = 0;
        } else {
            // Leaving drops the rebuilt data so nothing refers to old inventory positions. Lists
            // 0, 1, 3, 5, 8, 9 and 13 survive because they are built only once.
            logText = null;
            inventory.removeAllElements();
            inventory = null;
            skillPool.removeAllElements();
            skillPool = null;
            itemLists[2].removeAllElements();
            itemLists[4].removeAllElements();
            itemLists[6].removeAllElements();
            itemLists[10].removeAllElements();
            itemLists[11].removeAllElements();

            // Frees every sprite id that this screen fetches through GameData.getSprite, except
            // the portrait sheets (recordId + 3000).
            GameData.releaseSprite(6071);
            GameData.releaseSprite(6036);
            GameData.releaseSprite(6044);
            GameData.releaseSprite(6032);
            GameData.releaseSprite(6051);
            GameData.releaseSprite(6035);
            GameData.releaseSprite(6053);
            GameData.releaseSprite(6034);
            GameData.releaseSprite(6033);
            GameData.releaseSprite(6043);
            GameData.releaseSprite(6042);
            GameData.releaseSprite(6038);
            GameData.releaseSprite(6041);
            GameData.releaseSprite(6046);
            GameData.releaseSprite(6031);
            GameData.releaseSprite(6075);
        }

        // Restarts the counter that drives the arrow bobbing, the shimmer and the comparison arrow
        // animation.
        frameTick = 0;
    }

    // ==================================================================
    // Private loaders
    // ==================================================================

    private void refreshCounts() {
        // Save slots are numbered 1 to 3 in SaveManager but 0 to 2 in list 8, hence i + 1. Only
        // slots with a positive play time get detail text and attrs[3] set to 10, so empty slots
        // keep their original entries.
        for (int i = 0; i < 3; i++) {
            MenuItem item = (MenuItem) itemLists[8].elementAt(i);
            long saveTime = SaveManager.getTimePlayed(i + 1);
            if (saveTime > 0L) {
                item.detail = SaveManager.getTimePlayedString(i + 1);
                item.attrs[3] = 10;
            }
        }
    }

    /**
     * Builds list 4 with exactly four rows, one per equipment slot. Equipped ids are looked up by
     * scanning inventory for a matching id. The row's index then stores that inventory position,
     * so drawPart and the comparison code can fetch the item again.
     */
    private void loadCardItems(Unit card) {
        Vector slots = itemLists[4];
        slots.removeAllElements();

        for (int i = 0; i < 4; i++) {
            MenuItem entry = emptyItem;
            if (card.equipIds[i] > 0) {
                short equipId = card.equipIds[i];
                int equipIndex = -1;
                for (int j = 0; j < inventory.size(); j++) {
                    FishItem item = (FishItem) inventory.elementAt(j);
                    if (item != null && item.id == equipId) {
                        equipIndex = j;
                        break;
                    }
                }
                FishItem itemEntry = (FishItem) inventory.elementAt(equipIndex);
                MenuItem equipEntry = new MenuItem(itemEntry.name, itemEntry.description, 10);
                // Same icon scheme as fillMatchingItems: sprite 6046 and the item's params[0]
                // frame.
                equipEntry.attrs[0] = 6046;
                equipEntry.attrs[1] = itemEntry.params[0];
                equipEntry.index = equipIndex;
                entry = equipEntry;
            }
            // Set on both the new row and the shared emptyItem, so every row in list 4 ends with
            // state 10.
            entry.state = 10;
            slots.addElement(entry);
        }
    }

    /**
     * Item rows get a state from the item type. Types 10 to 12 get -2 (update shows a cannot-use
     * message). Other types above 4 get -1 (selection is ignored). Types 0 to 4 get 11. For
     * example, tab 1 gives -2 for types 10 to 12 and -1 for types 13 to 15, and tab 2's type 30
     * gives -1.
     */
    private void loadItemSlots(int groupIndex) {
        Vector slots = itemLists[2];
        fillMatchingItems(itemGroups[groupIndex], slots);

        for (int i = 0; i < slots.size(); i++) {
            MenuItem slot = (MenuItem) slots.elementAt(i);
            FishItem item = (FishItem) inventory.elementAt(slot.index);

            if (item.type >= 10 && item.type <= 12) {
                slot.state = -2;
            } else if (item.type > 4) {
                slot.state = -1;
            } else {
                slot.state = 11;
            }
        }
    }

    /**
     * Builds list 6 from the member's skills. A row becomes -1 when its cost (params[2]) exceeds
     * the member's current stat 5. It becomes -2 when the member is knocked out or the skill type
     * is above 23. The -2 test comes second, so it wins when both apply.
     */
    private void loadSkillSlots(Unit card) {
        Vector slots = itemLists[6];
        ItemsUtil.fillSkills(card.skillIds, skillPool, slots, 11);

        for (int i = 0; i < slots.size(); i++) {
            MenuItem slot = (MenuItem) slots.elementAt(i);
            FishItem item = (FishItem) skillPool.elementAt(slot.index);
            if (item.params[2] > card.getStat(5, 0)) {
                slot.state = -1;
            }
            if (card.knockedOut || item.type > 23) {
                slot.state = -2;
            }
        }
    }

    /**
     * Rebuilds target with one row per inventory entry that is non-null, has stock left (count
     * differs from usedCount) and has a type in categories. attrs[2] holds the remaining amount.
     * The break adds each item once even if categories repeats a type.
     */
    private void fillMatchingItems(short[] categories, Vector target) {
        target.removeAllElements();
        for (int i = 0; i < inventory.size(); i++) {
            FishItem item = (FishItem) inventory.elementAt(i);
            if (item == null || item.count == item.usedCount) continue;
            for (int j = 0; j < categories.length; j++) {
                if (item.type == categories[j]) {
                    MenuItem slot = new MenuItem(item.name,
                        item.description, -1);
                    slot.index = i;
                    slot.attrs[0] = 6046;
                    slot.attrs[1] = item.params[0];
                    slot.attrs[2] = item.count - item.usedCount;
                    target.addElement(slot);
                    break;
                }
            }
        }
    }

    /**
     * Lists the items of the slot's type and drops those whose params[1] names a rank other than
     * the member's (0 means any rank). Removing at i and then decrementing i re-checks the element
     * that shifts into that position. The unequip row is then placed first.
     */
    private void loadEquipChoices(Unit card, int equipIdx) {
        Vector slots = itemLists[10];
        fillMatchingItems(equipGroups[equipIdx], slots);

        for (int i = 0; i < slots.size(); i++) {
            MenuItem slot = (MenuItem) slots.elementAt(i);
            FishItem item = (FishItem) inventory.elementAt(slot.index);
            short requiredRank = item.params[1];
            if (requiredRank != 0 && requiredRank != card.rank) {
                slots.removeElementAt(i--);
            }
        }
        slots.insertElementAt(unequipItem, 0);
    }

    /**
     * Filter 0 keeps every member, 1 only members not knocked out, and 2 only knocked-out members.
     * Each row's index is the party position used by case 11 of update.
     */
    private void loadCardTargets(int filter) {
        Vector slots = itemLists[11];
        slots.removeAllElements();

        for (int i = 0; i < canvas.party.size(); i++) {
            Unit ce = (Unit) canvas.party.elementAt(i);
            if (filter == 0
                || (filter == 1 && !ce.knockedOut)
                || (filter == 2 && ce.knockedOut)) {
                MenuItem item = new MenuItem(ce.name, null, -1);
                item.index = i;
                slots.addElement(item);
            }
        }
    }

    // ==================================================================
    // Update — input handling
    // ==================================================================

    public final void update() {
        // Input is ignored until the canvas reports ready, and frameTick does not advance then.
        if (!canvas.isReady()) return;

        // handleInput runs before the frame is read, so handlerId and cmdId describe the frame
        // after any move it made. In the cases below, a result of 2 carries out the entry under
        // cmdId and a result of 3 is answered as leaving the frame.
        int result = menu.handleInput();
        int frame = menu.depth;
        int handlerId = menu.getFrameValue(frame, (byte) 0);
        int cmdId = menu.getFrameValue(frame, (byte) 1);
        MenuItem selected = menu.getItem(menu.depth);
        boolean moved = false;

        switch (handlerId) {

        // ---- 0: Main menu ----
        case 0:
            if (result == 2) {
                switch (cmdId) {
                case 0: // party submenu
                    if (!loaded) {
                        menu.pendingMoves = 1;
                        return;
                    }
                    listX = 3;
                    break;

                case 1: // item list
                    if (!loaded) {
                        menu.pendingMoves = 1;
                        return;
                    }
                    loadItemSlots(itemGroup);
                    needsRedraw = true;
                    redrawMode = 2;
                    break;

                case 2: // system submenu
                    // 3 + 2 * 44 = 91, which places the system box under the third main-bar icon
                    // (drawn at x = 10 + 88 = 98). The party box uses x = 3 under the first icon.
                    listX = 3 + (listLayout[0] << 1);
                    break;
                }
            } else if (result == 3) {
                // A result of 3 on the main bar leaves this screen for the map scene.
                canvas.switchScene(GameCanvas.MAP, 0);
            }
            break;

        // ---- 1: Party submenu ----
        case 1:
            if (result == 2) {
                switch (cmdId) {
                case 0:
                    // Rows are loaded here and redrawMode is set before the new frame paints, so
                    // drawDetailPage rebuilds its buffer for the current equipCard.
                    loadCardItems(
                        (Unit) canvas.party.elementAt(equipCard));
                    redrawMode = 4;
                    needsRedraw = true;
                    break;

                case 2:
                    loadSkillSlots(
                        (Unit) canvas.party.elementAt(skillCard));
                    needsRedraw = true;
                    redrawMode = 6;
                    break;
                }
            }
            break;

        // ---- 2: Item list ----
        case 2:
            // Keys 4 and 5 cycle the item tab with wrap-around: from tab 0, key 4 goes to tab 2.
            // Changing tabs resets the selection to the first row and reloads the rows.
            if (KeyInput.isPressed(4)) {
                if (--itemGroup < 0)
                    itemGroup = itemGroups.length - 1;
                moved = true;
            } else if (KeyInput.isPressed(5)) {
                if (++itemGroup >= itemGroups.length)
                    itemGroup = 0;
                moved = true;
            }
            if (moved) {
                KeyInput.clear();
                menu.setSelection(handlerId, 0);
                loadItemSlots(itemGroup);
                needsRedraw = true;
                redrawMode = 2;
            }
            if (result == 2) {
                FishItem item = (FishItem) inventory.elementAt(selected.index);
                // States come from loadItemSlots. -2 shows a message and -1 is ignored silently;
                // only other states go on to choose targets.
                if (selected.state == -2) {
                    canvas.showMessage(-1, 0,
                        GameData.getString(GameData.STR_CANNOT_USE_HERE), null, true);
                    return;
                } else if (selected.state == -1) {
                    return;
                }
                // Odd item types flag the next frame. case 11 uses the same oddness to apply the
                // item to every listed target instead of the highlighted one.
                menu.frameFlags[menu.depth + 1] =
                    (item.type % 2 > 0);
                // Types whose remainder mod 4 is 2 or 3 target knocked-out members, and the rest
                // target active members. For example, type 3 is odd and has remainder 3, so it
                // applies to every knocked-out member.
                if (item.type % 4 > 1) {
                    loadCardTargets(2);
                } else {
                    loadCardTargets(1);
                }
                // With no valid target, pendingMoves is set to 1 so the target frame is not left
                // open with an empty list.
                if (itemLists[11].size() < 1) {
                    menu.pendingMoves = 1;
                }
            } else if (result == 3) {
                needsRedraw = true;
                redrawMode = 0;
            }
            break;

        // ---- 3: System menu ----
        case 3:
            if (result == 2) {
                switch (cmdId) {
                case 0: // log
                    // Builds one text with the newest entry first, separated by "|". Kind 0 uses a
                    // fixed string and counts one line. Kinds 1 and 2 count wrapped lines at the
                    // body width. Only kind 2 lines add to skipLines, which sets the starting
                    // scroll.
                    StringBuffer buf = new StringBuffer();
                    Vector entries = canvas.logEntries;
                    int wrapWidth = ScreenConfig.width - 10
                        - (menu.inset << 1);
                    int skipLines = 0;
                    int totalLines = 0;

                    for (int i = entries.size() - 1; i >= 0; i--) {
                        LogEntry entry =
                            (LogEntry) entries.elementAt(i);
                        buf.append("# ");
                        switch (entry.kind) {
                        case 0:
                            buf.append(
                                GameData.getString(GameData.STR_LOG_DEFAULT));
                            totalLines++;
                            break;
                        case 1:
                            buf.append('(');
                            buf.append(entry.text);
                            buf.append(')');
                            totalLines += GraphicsUtil.countLines(
                                entry.text, wrapWidth);
                            break;
                        case 2:
                            buf.append('[');
                            buf.append(entry.text);
                            buf.append(')');
                            skipLines += GraphicsUtil.countLines(
                                entry.text, wrapWidth);
                            totalLines += GraphicsUtil.countLines(
                                entry.text, wrapWidth);
                            break;
                        }
                        if (i > 0) buf.append("|");
                    }

                    // Scroll offsets are zero or negative. This starts the view skipLines lines
                    // in, limited so it cannot pass the last page. For example, with 10 visible
                    // rows and 25 lines, the lowest offset is -15: a skipLines of 3 gives -3, and
                    // a skipLines of 20 is clamped to -15.
                    scrollOffset = -skipLines;
                    int bodyTop = menu.padding + 1;
                    int visibleH =
                        (ScreenConfig.height - bodyTop
                         - (menu.padding << 1))
                        / ScreenConfig.lineHeight;
                    if (scrollOffset < visibleH - totalLines) {
                        scrollOffset = visibleH - totalLines;
                    }
                    logText = buf.toString();
                    break;

                case 1: // save
                case 2: // load
                    // Save and load share list 8. The record labels are refreshed and the cursor
                    // goes to the last committed slot, turning SaveManager's 1-based number into a
                    // list index.
                    refreshCounts();
                    menu.setSelection(8,
                        SaveManager.getLastCommittedSlot() - 1);
                    break;

                case 3: // sound
                    // With soundMode 0, the sound list is not used: a message is shown and
                    // pendingMoves is set instead.
                    if (ScreenConfig.soundMode > 0) {
                        menu.setSelection(9, GameCanvas2.soundLevel);
                    } else {
                        canvas.showMessage(-1, 0, "\u4e0d\u652f\u6301\u97f3\u4e50", null, true);
                        menu.pendingMoves = 1;
                    }
                    break;

                case 4: // help
                    helpAnimating = 1;
                    break;
                }
            }
            break;

        // ---- 4: Equipment page ----
        case 4: {
            // Changing member reloads the four slot rows but keeps redrawMode, which is still 4
            // from entering the page. needsRedraw alone makes drawDetailPage repaint the new
            // member.
            if (KeyInput.isPressed(4)) {
                if (--equipCard < 0)
                    equipCard = canvas.party.size() - 1;
                moved = true;
            } else if (KeyInput.isPressed(5)) {
                if (++equipCard >= canvas.party.size())
                    equipCard = 0;
                moved = true;
            }
            if (moved) {
                KeyInput.clear();
                Unit ce = (Unit)
                    canvas.party.elementAt(equipCard);
                loadCardItems(ce);
                needsRedraw = true;
            }
            if (result == 2) {
                // cmdId is the slot row (0 to 3). It is kept in slotIndex because the choice frame
                // and its paint need to know which slot is being replaced.
                slotIndex = cmdId;
                Unit ce = (Unit)
                    canvas.party.elementAt(equipCard);
                loadEquipChoices(ce, slotIndex);
            } else if (result == 3) {
                needsRedraw = true;
                redrawMode = 0;
            }
            break;
        }

        // ---- 5: Status page ----
        case 5:
            // The status page draws straight from detailCard on every paint, so changing the index
            // is all this case needs.
            if (KeyInput.isPressed(4)) {
                if (--detailCard < 0)
                    detailCard = canvas.party.size() - 1;
                KeyInput.clear();
            } else if (KeyInput.isPressed(5)) {
                if (++detailCard >= canvas.party.size())
                    detailCard = 0;
                KeyInput.clear();
            }
            break;

        // ---- 6: Skill page ----
        case 6:
            // Same wrap-around as the item tabs, over party members. The list restarts at row 0
            // because a different member has different skills.
            if (KeyInput.isPressed(4)) {
                if (--skillCard < 0)
                    skillCard = canvas.party.size() - 1;
                moved = true;
            } else if (KeyInput.isPressed(5)) {
                if (++skillCard >= canvas.party.size())
                    skillCard = 0;
                moved = true;
            }
            if (moved) {
                KeyInput.clear();
                menu.setSelection(handlerId, 0);
                Unit ce = (Unit)
                    canvas.party.elementAt(skillCard);
                loadSkillSlots(ce);
                needsRedraw = true;
                redrawMode = 6;
            }
            if (result == 2) {
                if (selected.state == -1) {
                    canvas.showMessage(-1, 0, "\u5a9b\u80fd\u4e0d\u8db3",
                             null, true);
                    return;
                } else if (selected.state == -2) {
                    canvas.showMessage(-1, 0, "\u6b64\u65f6\u4e0d\u80fd\u4f7f\u7528",
                             null, true);
                    return;
                }
                // Target choice works as for items: odd types act on all listed targets, and types
                // with remainder 2 or 3 mod 4 pick knocked-out members.
                FishItem item = (FishItem) skillPool.elementAt(selected.index);
                menu.frameFlags[menu.depth + 1] =
                    (item.type % 2 > 0);
                if (item.type % 4 > 1) {
                    loadCardTargets(2);
                } else {
                    loadCardTargets(1);
                }
                if (itemLists[11].size() < 1) {
                    menu.pendingMoves = 1;
                }
            } else if (result == 3) {
                needsRedraw = true;
                redrawMode = 0;
            }
            break;

        // ---- 7: Log viewer ----
        case 7:
            // A step is armed only when scrollTimer is 0: it is set to 3 and then incremented to 4
            // here. handleOverlay applies the step once the timer exceeds 3 and sets it back to 1.
            // An update where neither key test succeeds clears it to 0.
            if (KeyInput.isPressed(2) && scrollTimer == 0) {
                scrollDir = 1;
                scrollTimer = 3;
            } else if (KeyInput.isPressed(3) && scrollTimer == 0) {
                scrollDir = -1;
                scrollTimer = 3;
            } else {
                scrollDir = 0;
            }
            if (scrollDir != 0) {
                scrollTimer++;
                scrollFrames = 2;
            } else {
                scrollTimer = 0;
            }
            if (result == 2) {
                menu.pendingMoves = 1;
            }
            break;

        // ---- 8: Save records ----
        case 8:
            if (result == 2) {
                // Record rows are 0-based, while SaveManager takes slots 1 to 3. The slot is kept
                // for the confirm frame that follows.
                recordIndex = cmdId + 1;
            }
            break;

        // ---- 9: Sound settings ----
        case 9:
            if (result == 2) {
                // Levels 0, 1, 2 map to volumes 0, 33 and 66. Level 0 stops playback, and higher
                // levels restart it.
                MusicPlayer.setVolume(cmdId * 33);
                GameCanvas2.soundLevel = cmdId;
                if (cmdId > 0) {
                    MusicPlayer.replay();
                } else {
                    MusicPlayer.stop();
                }
                menu.pendingMoves = 1;
            }
            break;

        // ---- 10: Equipment choice ----
        case 10: {
            Unit ce = (Unit)
                canvas.party.elementAt(equipCard);
            if (result == 2) {
                // cmdId 0 is the unequip row inserted by loadEquipChoices. Other rows are checked
                // against the item's last param, which must not exceed the member's stat 0.
                // Unequipping only acts when the slot currently holds something.
                if (cmdId > 0) {
                    FishItem item = (FishItem) inventory.elementAt(
                        selected.index);
                    if (item.params[item.params.length - 1]
                            > ce.getStat(0, 0)) {
                        canvas.showMessage(-1, 0,
                            "\u672a\u8fbe\u5230\u88c5\u5907\u7b49\u7ea7", null, true);
                        menu.pendingMoves = 1;
                    } else {
                        ce.setEquipped(item, true);
                    }
                } else if (ce.equipIds[slotIndex] > 0) {
                    FishItem prev = GameData.getItem(
                        ce.equipIds[slotIndex]);
                    ce.setEquipped(prev, false);
                }
                // The slot rows are reloaded after a change and after backing out, so the
                // equipment page shows the member's current items.
                loadCardItems(ce);
                menu.pendingMoves = 1;
                needsRedraw = true;
            } else if (result == 3) {
                loadCardItems(ce);
                needsRedraw = true;
            }
            break;
        }

        // ---- 11: Target selection ----
        case 11:
            if (result == 2) {
                // The frame one level up tells which list started the action: handler 2 means an
                // item, anything else means a skill. parentItem.index points into inventory or
                // skillPool accordingly.
                int parentHandler =
                    menu.getFrameValue(menu.depth - 1, (byte) 0);
                MenuItem parentItem =
                    menu.getItem(menu.depth - 1);

                if (parentItem != null) {
                    if (parentHandler == 2) {
                        // Item use
                        FishItem item = (FishItem)
                            inventory.elementAt(
                                parentItem.index);
                        if (item.type % 2 > 0) {
                            for (int i = 0;
                                 i < itemLists[11].size();
                                 i++) {
                                MenuItem slot =
                                    (MenuItem)
                                    itemLists[11]
                                        .elementAt(i);
                                Unit ce =
                                    (Unit)
                                    canvas.party
                                        .elementAt(
                                            slot.index);
                                ce.applyGrowth(item);
                            }
                        } else {
                            MenuItem slot = menu.getItem(
                                menu.depth);
                            Unit ce =
                                (Unit)
                                canvas.party.elementAt(
                                    slot.index);
                            ce.applyGrowth(item);
                        }
                        // Stock is reduced through GameData. When the item's count reaches 0 or
                        // less, its inventory entry is set to null, so fillMatchingItems skips it
                        // while the positions of other items stay the same.
                        GameData.addItemCount(item.id, -1);
                        if (item.count <= 0) {
                            inventory.setElementAt(null,
                                                    parentItem.index);
                        }
                        // Using the item with id 101 sets a flag on the canvas.
                        if (item.id == 101) {
                            canvas.keyItemUsed = true;
                        }
                        loadItemSlots(itemGroup);
                    } else {
                        // Skill use
                        FishItem item = (FishItem)
                            skillPool.elementAt(
                                parentItem.index);
                        Unit ce = (Unit)
                            canvas.party.elementAt(
                                skillCard);
                        // The cost is always paid by the member shown on the skill page
                        // (skillCard), even when the skill acts on others. That member is then
                        // passed as the source to applyAction.
                        ce.setStat(5, 0,
                                   -item.params[2], false);
                        if (item.type % 2 > 0) {
                            for (int i = 0;
                                 i < itemLists[11].size();
                                 i++) {
                                MenuItem slot =
                                    (MenuItem)
                                    itemLists[11]
                                        .elementAt(i);
                                Unit target =
                                    (Unit)
                                    canvas.party
                                        .elementAt(
                                            slot.index);
                                target.applyAction(ce, item);
                            }
                        } else {
                            MenuItem slot = menu.getItem(
                                menu.depth);
                            Unit target =
                                (Unit)
                                canvas.party.elementAt(
                                    slot.index);
                            target.applyAction(ce, item);
                        }
                        // Reloading recomputes the -1 and -2 states, since paying the cost may
                        // make other skills unaffordable.
                        loadSkillSlots(ce);
                    }
                }
                menu.pendingMoves = 1;
                needsRedraw = true;
            }
            break;

        // ---- 12: Help scroll ----
        case 12:
            // Same pacing as the log viewer, with helpTimer and helpScrollDir instead of
            // scrollTimer and scrollDir. handleOverlay case 12 applies the step.
            if (KeyInput.isPressed(2) && helpTimer == 0) {
                helpScrollDir = 1;
                helpTimer = 3;
            } else if (KeyInput.isPressed(3) && helpTimer == 0) {
                helpScrollDir = -1;
                helpTimer = 3;
            } else {
                helpScrollDir = 0;
            }
            if (helpScrollDir != 0) {
                helpTimer++;
                helpAnimating = 2;
            } else {
                helpTimer = 0;
            }
            if (result == 2) {
                menu.pendingMoves = 1;
            }
            break;

        // ---- 13: Confirm dialog ----
        case 13:
            if (result == 2) {
                if (cmdId == 0) {
                    // Quit opens this frame straight from the system list, while save and load
                    // reach it through list 8, one frame deeper. On that deeper path the system
                    // frame two levels up gives cmdId 1 for save and 2 for load. Any other path
                    // ends in canvas.finish().
                    if (menu.depth > 2) {
                        int mode = menu.getFrameValue(
                            menu.depth - 2, (byte) 1);
                        if (mode == 2) {
                            // Load game
                            String err = SaveManager.loadRecord(
                                recordIndex, null);
                            if (err != null) {
                                // One specific error text from loadRecord only sets pendingMoves.
                                // Any other error runs the "reset" script. A successful load
                                // returns without further action.
                                if (err.equals("\u65e0\u6548\u5b58\u6863")) {
                                    menu.pendingMoves = 1;
                                    return;
                                }
                                canvas.runScript(
                                    new String[]{"reset"},
                                    false);
                            }
                            return;
                        } else if (mode == 1) {
                            // Save game
                            String err = SaveManager.saveRecord(
                                recordIndex, null);
                            if (err == null) {
                                canvas.showMessage(-1, 0,
                                    GameData.getString(GameData.STR_SAVE_DONE),
                                    null, true);
                            } else {
                                canvas.showMessage(-1, 0, err,
                                    null, true);
                            }
                            // After a save, three pending moves are set and handleInput is called
                            // at once, so they are processed in this same update.
                            menu.pendingMoves = 3;
                            menu.handleInput();
                            return;
                        }
                    }
                    canvas.finish();
                } else {
                    menu.pendingMoves = 1;
                }
            }
            break;

        default:
            break;
        }

        frameTick++;
    }

    // ==================================================================
    // Paint
    // ==================================================================

    public final void paint(Graphics g) {
        // frameTick cycles the background shimmer through 0 to 51.
        int shimmer = frameTick % 52;
        GraphicsUtil.drawBackground(g, shimmer, true);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        GraphicsUtil.fillBox(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
        GraphicsUtil.drawBorder(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);

        int handlerId = menu.getFrameValue(menu.depth, (byte) 0);
        switch (handlerId) {
        // The main bar and the party and system submenus use 18-pixel rows. Every other frame uses
        // one text line per row. The row height must be set before menu.paint, because drawListBox
        // and drawPart read rowHeight.
        case 3:
            menu.rowHeight = 18;
            break;

        case 1:
            menu.rowHeight = 18;
            break;

        case 0:
            menu.rowHeight = 18;
            break;

        default:
            menu.rowHeight = ScreenConfig.lineHeight;
            break;
        }

        menu.paint(this, g);
        GraphicsUtil.endFrame(g);
        GraphicsUtil.drawSoftKeys(g, ScreenConfig.height);
    }

    // ==================================================================
    // Draw callbacks
    // ==================================================================

    public final boolean drawSelected(Graphics g, int frame,
                                       MenuItem item) {
        // Returns true only after drawing the highlighted row's details: the item detail under the
        // item list, the equipment detail in footerRect, or the skill cost and detail in
        // skillInfoRect.
        int handler = menu.getFrameValue(frame, (byte) 0);
        switch (handler) {
        case 2:
            GraphicsUtil.drawText(item.detail,
                   bodyLayout[2] - 6 - (menu.inset << 1), 0, 3,
                   g, bodyLayout[0] + menu.inset + 3,
                   bodyLayout[4] + 3, ScreenConfig.textOutline);
            return true;

        case 4:
        case 10:
            GraphicsUtil.drawText(item.detail,
                   footerRect[2] - 6 - (menu.inset << 1), 0, 3,
                   g, footerRect[0] + menu.inset + 3,
                   footerRect[1] + 3, ScreenConfig.textOutline);
            return true;

        case 6: {
            int x = skillInfoRect[0] + menu.inset + 3;
            int y = skillInfoRect[1] + 3;
            int w = skillInfoRect[2] - 6
                    - (menu.inset << 1);
            FishItem skill = (FishItem) skillPool.elementAt(item.index);
            GraphicsUtil.drawText(costLabel, 0, 0, 0, g, x, y,
                   ScreenConfig.textOutline);
            // The cost number is placed near the right edge of the text width, on the same line as
            // costLabel. The detail text starts one line lower.
            GraphicsUtil.drawNumber(skill.params[2], false, 2,
                   g, x + w - 2, y);
            y += ScreenConfig.lineHeight;
            GraphicsUtil.drawText(item.detail, w, 0, 3, g, x, y, ScreenConfig.textOutline);
            return true;
        }

        default:
            return false;
        }
    }

    public final void drawAt(Graphics g, int frame,
                              MenuItem item, int x, int y) {
        int handler = menu.getFrameValue(frame, (byte) 0);
        switch (handler) {
        case 2:
        case 10:
            if (item != unequipItem) return;
            break;

        // Target rows get two bars drawn three character widths to the right of the row's x, one 8
        // pixels under the other, each 48 by 3.
        case 11: {
            Unit card = (Unit)
                canvas.party.elementAt(item.index);
            TileSheet icons = GameData.getSprite(6032);
            int cx = x + (ScreenConfig.charWidth * 3 - 2);
            icons.drawTileAt(g, 0, cx, y + 1);
            icons.drawTileAt(g, 1, cx, y + 9);
            GraphicsUtil.drawCardBar(card, true, g, cx + 2, y + 2, 48, 3);
            GraphicsUtil.drawCardBar(card, false, g, cx + 2, y + 10,
                   48, 3);
            break;
        }

        default:
            break;
        }
    }

    public final boolean drawPart(Graphics g, int frame,
                                   MenuItem item, int part,
                                   int x, int y) {
        // selIdx is the frame's current selection, so the icon whose part equals it gets the
        // highlight sprite.
        int handler = menu.getFrameValue(frame, (byte) 0);
        int selIdx = menu.getFrameValue(frame, (byte) 1);

        switch (handler) {
        // Main-bar icons sit 44 pixels apart from x 10 (10, 54, 98), 6 pixels below the top of the
        // bottom bar.
        case 0:
            TileSheet tabSheet = GameData.getSprite(6041);
            drawTabIcon(g, (byte) 0, part,
                        10 + listLayout[0] * part,
                        listLayout[1] + 6,
                        selIdx == part);
            return true;

        case 1:
            tabSheet = GameData.getSprite(6041);
            // Submenu icons are centred in the menu's outer width starting at listX. They are
            // lifted by the list's height so they sit inside the box that drawListBox draws above
            // the bottom bar.
            drawTabIcon(g, (byte) 1, part,
                        listX + (menu.outerWidth
                                 - tabSheet.getTileWidth()) / 2,
                        y + (listLayout[1]
                             - itemLists[handler].size()
                               * menu.rowHeight - 3),
                        selIdx == part);
            return true;

        case 3:
            tabSheet = GameData.getSprite(6041);
            drawTabIcon(g, (byte) 3, part,
                        listX + (menu.outerWidth
                                 - tabSheet.getTileWidth()) / 2,
                        y + (listLayout[1]
                             - itemLists[handler].size()
                               * menu.rowHeight - 3),
                        selIdx == part);
            return true;

        case 4: {
            GraphicsUtil.drawText(slotTitles[part], 0, 0, 1, g,
                   x, y, ScreenConfig.textOutline);
            // Empty slots share emptyItem's label and show only the slot title. Equipped rows draw
            // the name in a colour picked by params[2] and the icon just left of the name, lineW
            // pixels from x. The previous colour is restored afterwards.
            if (!item.label.equals(emptyItem.label)) {
                FishItem equip = (FishItem)
                    inventory.elementAt(item.index);
                TileSheet sub = GameData.getSprite(6046);
                int lineW = sub.getTileWidth()
                            + (ScreenConfig.charWidth << 1)
                            + 6;
                int baseColor = g.getColor();
                g.setColor(Constants.qualityColors[equip.params[2]]);
                GraphicsUtil.drawText(equip.name, 0, 0, 1, g,
                       x + lineW, y, ScreenConfig.textOutline);
                g.setColor(baseColor);
                sub.drawTileAt(g, equip.params[0],
                               x + lineW - sub.getTileWidth(),
                               y + 1);
            }
            return true;
        }

        case 6: {
            FishItem skill = (FishItem) skillPool.elementAt(item.index);
            // Only skills whose state is negative (unaffordable or unusable) are drawn here, using
            // the darker colour for the current outline mode. Others return false.
            if (skill == null || item.state >= 0) return false;

            int textX = x;
            if (skill.params != null) {
                TileSheet iconSheet = GameData.getSprite(6046);
                iconSheet.drawTileAt(g,
                    skill.params[0], x - 1, y + 1);
                textX += iconSheet.getTileWidth() + 2;
            }
            if (ScreenConfig.textOutline) {
                g.setColor(8623288);
            } else {
                g.setColor(1976379);
            }
            GraphicsUtil.drawString(g, skill.name, textX, y, ScreenConfig.textOutline);
            return true;
        }

        case 10:
        default:
            return false;
        }
    }

    /**
     * Type selects the icon array (0, 1 or 3). Any other type draws nothing. The highlight sprite
     * is drawn first, 6 pixels left of and 3 above the icon, so the icon appears on top of it.
     */
    private void drawTabIcon(Graphics g, byte type, int part,
                              int x, int y, boolean selected) {
        byte[] iconMap = null;
        if (type == 0) {
            iconMap = tabIcons;
        } else if (type == 1) {
            iconMap = secondaryIcons;
        } else if (type == 3) {
            iconMap = tertiaryIcons;
        }
        if (iconMap == null) return;

        TileSheet tabSheet = GameData.getSprite(6041);
        if (selected) {
            TileSheet sel = GameData.getSprite(6075);
            sel.drawTile(g, x - 6, y - 3);
        }
        tabSheet.drawTileAt(g, iconMap[part], x, y);
    }

    // ==================================================================
    // Overlay methods
    // ==================================================================

    public final boolean handleOverlay(Graphics g, int frame) {
        int handler = menu.getFrameValue(frame, (byte) 0);
        // Key repeat is turned off for every frame and turned back on only for the main bar.
        menu.keyRepeat = false;

        switch (handler) {
        case 0: {
            menu.keyRepeat = true;
            // The main panels are painted into the shared buffer only when needsRedraw is set with
            // mode 0. Each later frame just copies the buffer with a 2-pixel inset.
            if (needsRedraw && redrawMode == 0) {
                GraphicsUtil.prepareBuffer();
                Graphics off = GraphicsUtil.buffer;
                off.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                GraphicsUtil.fillBox(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
                GraphicsUtil.drawBorder(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);
                for (int i = 0; i < 3; i++) {
                    // Panel i starts at x = 57 * i + 2. Empty panel frames are drawn even for
                    // missing members, so the layout keeps three slots.
                    int px = (panelRect[2] - 1) * i + panelRect[0];
                    int py = panelRect[1];
                    GraphicsUtil.fillBox(off, px + 1, py + 1, panelRect[2] - 2, panelRect[3] - 2, 0);
                    GraphicsUtil.drawBorder(off, px + 2, py + 2, panelRect[2] - 4, panelRect[3] - 4, 4);
                    Unit card;
                    if (loaded && i < canvas.party.size()
                            && (card = (Unit) canvas.party.elementAt(i)) != null) {
                        int recordId = card.recordId;
                        drawCardPanel(off, px, panelRect[1], panelRect[2], panelRect[3],
                                      card, recordId, false);
                        TileSheet statSheet = GameData.getSprite(6053);
                        TileSheet boxSheet = GameData.getSprite(6034);
                        boxSheet.drawTile(off, px + 2, py + 93);
                        GraphicsUtil.drawNumber(card.getStat(0, 0), 0, statSheet,
                               off, px + 2 + 24, py + 93 + 2);
                        int statX = px + statOffsets[0];
                        int statY = py + statOffsets[1];
                        TileSheet iconSheet = GameData.getSprite(6032);
                        iconSheet.drawTileAt(off, 0, statX, statY);
                        iconSheet.drawTileAt(off, 1, statX, statY + statOffsets[2]);
                        TileSheet digitSheet = GameData.getSprite(6051);
                        GraphicsUtil.drawCardStat(card, true, false, off, digitSheet,
                            statX + statOffsets[3], statY + statOffsets[4]);
                        GraphicsUtil.drawCardStat(card, false, false, off, digitSheet,
                            statX + statOffsets[3], statY + statOffsets[4] + statOffsets[2]);
                        GraphicsUtil.drawCardBar(card, true, off,
                            statX + statOffsets[5], statY + statOffsets[6],
                            statOffsets[7], statOffsets[8]);
                        GraphicsUtil.drawCardBar(card, false, off,
                            statX + statOffsets[5], statY + statOffsets[6] + statOffsets[2],
                            statOffsets[7], statOffsets[8]);
                        int classX = px + 2;
                        int classY = py + 147;
                        TileSheet classIcon = GameData.getSprite(6033);
                        int classW = classIcon.getTileWidth();
                        classIcon.drawTileAt(off, 0, classX, classY);
                        TileSheet valueSheet = GameData.getSprite(6051);
                        // The number next to the class icon is stat 1 at index 0 minus stat 1 at
                        // index 4. The status page shows the same difference.
                        GraphicsUtil.drawNumber(card.getStat(1, 0) - card.getStat(1, 4),
                            0, valueSheet, off, classX + classW + 2, classY + 2);
                    }
                }
                GraphicsUtil.fillBox(off, 0, listLayout[1], ScreenConfig.width, listLayout[2], 1);
                GraphicsUtil.drawBorder(off, 0, listLayout[1], ScreenConfig.width, listLayout[2], 0);
                GameData.getSprite(6035).drawTile(off, ScreenConfig.width - 26, ScreenConfig.height - 20);
                TileSheet goldSheet = GameData.getSprite(6051);
                // The gold amount is drawn 28 pixels from the right edge, under the icon at width
                // - 26.
                GraphicsUtil.drawNumber(canvas.gold, 2, goldSheet, off,
                    ScreenConfig.width - 28, ScreenConfig.height - 10);
                needsRedraw = false;
            }
            GraphicsUtil.drawBuffer(g, 0, 0, 2, 2,
                   ScreenConfig.width - 4, ScreenConfig.height - 4);
            return false;
        }

        case 2: {
            // The menu's outer y is moved to the list box top (bodyLayout[1]) every paint, not
            // only when the buffer is rebuilt.
            menu.setOuterY(bodyLayout[1]);
            if (needsRedraw && redrawMode == 2) {
                GraphicsUtil.prepareBuffer();
                Graphics off = GraphicsUtil.buffer;
                off.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                GraphicsUtil.fillBox(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
                GraphicsUtil.drawBorder(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);
                GraphicsUtil.fillColor(off, 0,
                       bodyRect[1] + bodyRect[3] - 1,
                       ScreenConfig.width, 5, 15395028);
                GraphicsUtil.fillBox(off, bodyRect[0], bodyRect[1],
                       bodyRect[2], bodyRect[3], 1);
                GraphicsUtil.drawBorder(off, bodyRect[0], bodyRect[1],
                       bodyRect[2], bodyRect[3], 0);

                TileSheet groupIcons = GameData.getSprite(6044);
                int gx = 35;
                // Tab boxes sit at x 35, 75 and 115. The selected tab uses frame i, and the others
                // use frame i + 3 of the same sheet.
                for (int i = 0; i < itemGroups.length; i++) {
                    GraphicsUtil.fillBox(off, gx - 4, 10,
                        groupIcons.getTileWidth() + 8,
                        groupIcons.getTileHeight() + 8, 1);
                    GraphicsUtil.drawBorder(off, gx - 4, 10,
                        groupIcons.getTileWidth() + 8,
                        groupIcons.getTileHeight() + 8, 0);
                    if (i == itemGroup) {
                        groupIcons.drawTileAt(off, i, gx, 14);
                    } else {
                        groupIcons.drawTileAt(off, i + 3, gx, 14);
                    }
                    gx += 40;
                }

                GraphicsUtil.fillBox(off, bodyLayout[0], bodyLayout[1],
                       bodyLayout[2], bodyLayout[3], 0);
                GraphicsUtil.drawBorder(off, bodyLayout[0], bodyLayout[1],
                       bodyLayout[2], bodyLayout[3], 0);
                GraphicsUtil.fillColor(off,
                       bodyLayout[0] + 1, bodyLayout[4],
                       bodyLayout[2] - 2, 1,
                       15395028);
                needsRedraw = false;
            }
            GraphicsUtil.drawBuffer(g, 0, 0, 1, 1,
                   ScreenConfig.width - 2, ScreenConfig.height - 2);
            return false;
        }

        // The status page is not buffered. It draws straight to g on every paint and returns true,
        // unlike the buffered pages.
        case 5: {
            Unit card = (Unit)
                canvas.party.elementAt(detailCard);
            int cx = panelRect[0];
            int cy = panelRect[1];

            drawCardPanel(g, panelRect[0], panelRect[1],
                          panelRect[2], panelRect[3],
                          card, card.recordId, true);

            g.setColor(2281215);
            GraphicsUtil.drawString(g, card.name,
                   panelRect[0] + 4,
                   cy + innerRect[1] + innerRect[3] + 1,
                   ScreenConfig.textOutline);

            int statY = cy + innerRect[1]
                         + innerRect[3] + 25;
            TileSheet statSheet = GameData.getSprite(6053);
            TileSheet boxSheet = GameData.getSprite(6034);
            boxSheet.drawTile(g, cx + 8, statY);
            GraphicsUtil.drawNumber(card.getStat(0, 0), 0, statSheet,
                   g, cx + 8 + 24, statY + 2);

            statY += 20;
            int sx = cx + 18;
            TileSheet classIcon = GameData.getSprite(6033);
            classIcon.drawTileAt(g, 0, sx, statY);
            GraphicsUtil.drawNumber(card.getStat(1, 0)
                       - card.getStat(1, 4),
                   1, statSheet, g, sx + 10, statY + 15);

            int topX = panelRect[0] + panelRect[2] - 1;
            int topY = panelRect[1];
            int topW = ScreenConfig.width - topX - 3;
            drawFrame(g, topX, topY, topW, panelRect[3], 4);

            int statY2 = topY + 24;
            int statX = topX + 8;
            TileSheet costSheet = GameData.getSprite(6043);
            TileSheet digitSheet = GameData.getSprite(6051);
            TileSheet labelSheet = GameData.getSprite(6042);
            // subH aligns the digit sheet with the taller icon sheet. The first two rows use
            // drawCardStat (row 0 with true); the remaining rows print getStat(statSlots[2i], 3).
            // Rows are 20 pixels apart.
            int subH = costSheet.getTileHeight() - digitSheet.getTileHeight() - 5;
            int rows = statSlots.length / 2;
            for (int i = 0; i < rows; i++) {
                costSheet.drawTileAt(g,
                    statSlots[(i << 1) + 1],
                    statX,
                    statY2 + i * 20 + 3);
                labelSheet.drawTileAt(g, i,
                    statX + 25,
                    statY2 + i * 20 + 3);
                if (i < 2) {
                    GraphicsUtil.drawCardStat(card, i == 0, false, g,
                           digitSheet,
                           statX + 58,
                           statY2 + i * 20 + subH + 2);
                } else {
                    GraphicsUtil.drawNumber(card.getStat(
                               statSlots[i << 1], 3),
                           0, digitSheet, g,
                           statX + 58,
                           statY2 + i * 20 + subH + 3);
                }
            }
            return true;
        }

        case 6: {
            // Skill page art (portrait, name, two stat rows with bars, list and info frames) is
            // buffered under mode 6. The arrows drawn after the copy are animated, so they are
            // drawn every frame.
            if (needsRedraw && redrawMode == 6) {
                GraphicsUtil.prepareBuffer();
                Graphics off = GraphicsUtil.buffer;
                off.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                GraphicsUtil.fillBox(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
                GraphicsUtil.drawBorder(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);

                Unit card = (Unit)
                    canvas.party.elementAt(skillCard);
                int cx = panelRect[0];
                int cy = panelRect[1];

                drawCardPanel(off, panelRect[0],
                              panelRect[1],
                              panelRect[2],
                              panelRect[3],
                              card, card.recordId, false);

                off.setColor(2281215);
                GraphicsUtil.drawString(off, card.name,
                       panelRect[0] + 4,
                       cy + innerRect[1]
                           + innerRect[3] + 1,
                       ScreenConfig.textOutline);

                int statX = cx + statOffsets[0];
                int statY = cy + statOffsets[1];
                TileSheet iconSheet = GameData.getSprite(6032);
                iconSheet.drawTileAt(off, 0,
                                     statX, statY);
                iconSheet.drawTileAt(off, 1,
                    statX, statY + statOffsets[2]);

                TileSheet digitSheet = GameData.getSprite(6051);
                GraphicsUtil.drawCardStat(card, true, false, off,
                    digitSheet,
                    statX + statOffsets[3],
                    statY + statOffsets[4]);
                GraphicsUtil.drawCardStat(card, false, false, off,
                    digitSheet,
                    statX + statOffsets[3],
                    statY + statOffsets[4]
                        + statOffsets[2]);
                GraphicsUtil.drawCardBar(card, true, off,
                       statX + statOffsets[5],
                       statY + statOffsets[6],
                       statOffsets[7], statOffsets[8]);
                GraphicsUtil.drawCardBar(card, false, off,
                       statX + statOffsets[5],
                       statY + statOffsets[6]
                           + statOffsets[2],
                       statOffsets[7], statOffsets[8]);

                drawFrame(off,
                          skillRect[0], skillRect[1],
                          skillRect[2], skillRect[3],
                          4);
                drawFrame(off,
                          skillInfoRect[0],
                          skillInfoRect[1],
                          skillInfoRect[2],
                          skillInfoRect[3],
                          4);
                needsRedraw = false;
            }
            GraphicsUtil.drawBuffer(g, 0, 0, 2, 2,
                   ScreenConfig.width - 4, ScreenConfig.height - 4);

            // (frameTick / 2) % 4 steps through 0 to 3. The left arrow moves left by that amount
            // and the right arrow moves right, changing every two frames.
            TileSheet arrowSheet = GameData.getSprite(6036);
            arrowSheet.drawTileAt(g, 0,
                panelRect[0] + innerRect[0] - 2
                    - (frameTick / 2) % 4,
                panelRect[1] + innerRect[1]
                    + (innerRect[3]
                       - arrowSheet.getTileHeight()) / 2);
            arrowSheet.drawTileAt(g, 1,
                panelRect[0] + innerRect[0]
                    + innerRect[2]
                    + (frameTick / 2) % 4 - 4,
                panelRect[1] + innerRect[1]
                    + (innerRect[3]
                       - arrowSheet.getTileHeight()) / 2);
            return false;
        }

        case 1: {
            drawListBox(g, itemLists[1]);
            return false;
        }

        case 3: {
            drawListBox(g, itemLists[3]);
            return false;
        }

        case 4: {
            drawDetailPage(g);
            return false;
        }

        case 10: {
            drawDetailPage(g);
            Unit card = (Unit)
                canvas.party.elementAt(equipCard);
            FishItem equipped =
                GameData.getItem(card.equipIds[slotIndex]);

            // Item params hold triples from index 3: the stat id at si and its value at si + 2,
            // with a stat id of -1 meaning none. For example, params {a, b, c, 2, x, 15} sets
            // currentStats[2] to 15.
            int si;
            for (si = 0; si < currentStats.length; si++) {
                currentStats[si] = 0;
            }
            if (equipped != null && equipped.params != null) {
                short[] es = equipped.params;
                for (si = 3; si < es.length; si += 3) {
                    if (es[si] != -1) {
                        currentStats[es[si]] = es[si + 2];
                    }
                }
            }

            MenuItem selected = menu.getItem(frame);
            if (selected == null) return false;

            // An index of -1 (the unequip row) leaves compareStats all zero, so it is compared as
            // equipping nothing.
            FishItem newItem = selected.index > -1 ?
                (FishItem) inventory.elementAt(selected.index) : null;
            for (si = 0; si < compareStats.length; si++) {
                compareStats[si] = 0;
            }
            if (newItem != null && newItem.params != null) {
                short[] ns = newItem.params;
                for (si = 3; si < ns.length; si += 3) {
                    if (ns[si] != -1) {
                        compareStats[ns[si]] = ns[si + 2];
                    }
                }
            }

            int sx = statRect[0] - 5 + 53;
            int sy = statRect[1];
            TileSheet arrowSheet = GameData.getSprite(6038);
            int rows = statSlots.length / 2;
            for (int i = 0; i < rows; i++) {
                // Frame 0 marks a higher value for the highlighted item, frame 1 a lower one, and
                // an equal value (frame 2) draws nothing. Arrows fill two columns 53 pixels apart
                // and move down one row of 16 after every second stat. They bob by 1 pixel every
                // four frames.
                int arrowFrame = 0;
                int statType = statSlots[i << 1];
                if (currentStats[statType]
                        == compareStats[statType]) {
                    arrowFrame = 2;
                }
                if (currentStats[statType]
                        > compareStats[statType]) {
                    arrowFrame = 1;
                }
                if (arrowFrame < 2) {
                    arrowSheet.drawTileAt(g, arrowFrame,
                        sx,
                        sy + 4 + frameTick / 4 % 2);
                }
                if (i % 2 == 1) {
                    sy += 16;
                    sx = statRect[0] - 5 + 53;
                } else {
                    sx += 53;
                }
            }
            return false;
        }

        case 7: {
            int rows = (ScreenConfig.height - 6) / ScreenConfig.lineHeight;
            int bodyTop = menu.padding + 1;
            int wrapWidth = ScreenConfig.width - 10
                            - (menu.inset << 1);
            int visibleH = ScreenConfig.height - bodyTop
                           - (menu.padding << 1);
            int visibleRows = visibleH / ScreenConfig.lineHeight;
            int sbarX = wrapWidth + 10 + 2;

            // scrollFrames is set to 1 on every paint, so the first branch runs: it clears the box
            // and draws from line -scrollOffset. totalH is the number of wrapped lines that
            // drawText returns.
            scrollFrames = 1;
            int totalH;
            if (scrollFrames == 1) {
                GraphicsUtil.fillBox(g, 3, 3,
                       ScreenConfig.width - 6, ScreenConfig.height - 6, 0);
                totalH = GraphicsUtil.drawText(
                    logText, wrapWidth - 4,
                    -scrollOffset, rows,
                    g, 10, bodyTop, ScreenConfig.textOutline);
            } else {
                totalH = GraphicsUtil.drawText(
                    logText, wrapWidth - 4,
                    99, rows,
                    g, 10, bodyTop, ScreenConfig.textOutline);
            }

            if (scrollTimer > 3) {
                scrollOffset += scrollDir;
                // Clamps the offset between visibleRows - totalH and 0, so a step cannot scroll
                // past either end. The timer is then set back to 1 to wait for the next armed
                // step.
                if (scrollOffset < visibleRows - totalH) {
                    scrollOffset = visibleRows - totalH;
                }
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                scrollTimer = 1;
            }

            if (scrollFrames == 1) {
                g.setColor(5136000);
                g.fillRect(sbarX - 5, 6, 3,
                           visibleH);
                g.setColor(9279140);
                // Thumb position and size are scaled from lines to pixels. For example, with
                // visibleH 150, totalH 30, 10 visible rows and offset -20, thumbY = 100 and thumbH
                // = 50. A thumb within 2 pixels of the bottom is stretched to reach it exactly,
                // hiding rounding gaps.
                int thumbY = -scrollOffset
                         * visibleH / totalH;
                int thumbH = visibleRows
                         * visibleH / totalH;
                if (Math.abs(thumbY + thumbH - visibleH) < 2) {
                    thumbH = visibleH - thumbY;
                }
                if (thumbH > visibleH) thumbH = visibleH;
                g.fillRect(sbarX - 5,
                           thumbY + 6, 3, thumbH);
            }
            if (scrollFrames > 0) {
                scrollFrames--;
            }
            return true;
        }

        case 8:
        case 9:
            return false;

        case 11:
            return false;

        case 12: {
            // The help page removes the scaling shift before drawing and restores it before
            // returning, so it covers the whole unshifted screen.
            if (ScreenConfig.scaled) {
                g.translate(-ScreenConfig.shiftX, -ScreenConfig.shiftY);
            }

            int width = ScreenConfig.width;
            int height = ScreenConfig.height;
            int rows = (height - 10) / ScreenConfig.lineHeight;
            helpAnimating = 1;
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            g.setColor(0);
            g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
            GraphicsUtil.fillBox(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
            GraphicsUtil.drawBorder(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);
            int totalH = GraphicsUtil.drawText(
                helpText, width - 20,
                -helpScroll, rows,
                g, 5, 5, ScreenConfig.textOutline);

            // Same stepping and clamping as the log viewer, using rows - totalH as the lowest
            // helpScroll.
            if (helpTimer > 3) {
                helpScroll += helpScrollDir;
                if (helpScroll < rows - totalH) {
                    helpScroll = rows - totalH;
                }
                if (helpScroll > 0) {
                    helpScroll = 0;
                }
                helpTimer = 1;
            }

            GraphicsUtil.drawScrollBar(g, width - 5, 3,
                   height - 6,
                   -helpScroll, rows,
                   totalH);

            if (helpAnimating > 0) {
                helpAnimating--;
            }

            if (ScreenConfig.scaled) {
                g.translate(ScreenConfig.shiftX, ScreenConfig.shiftY);
            }
            return true;
        }

        case 13:
            return false;

        default:
            return false;
        }
    }

    // ==================================================================
    // Shared draw helpers
    // ==================================================================

    private void drawDetailPage(Graphics g) {
        // Shared by the equipment page and its choice frame. The buffer is rebuilt under mode 4 or
        // 10, always for equipCard, and is then copied every frame with the animated arrows drawn
        // over it.
        menu.setOuterY(infoRect[1]);
        if (needsRedraw
            && (redrawMode == 4 || redrawMode == 10)) {
            GraphicsUtil.prepareBuffer();
            Graphics off = GraphicsUtil.buffer;
            off.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            GraphicsUtil.fillBox(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
            GraphicsUtil.drawBorder(off, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);

            Unit card = (Unit)
                canvas.party.elementAt(equipCard);
            drawCardPanel(off,
                detailRect[0], detailRect[1],
                detailRect[2], detailRect[3],
                card, card.recordId, false);

            drawFrame(off,
                statRect[0], statRect[1],
                statRect[2], statRect[3], 4);

            int sx = statRect[0] + 4;
            int sy = statRect[1] + 2;
            int row = 0;
            int col = 0;
            TileSheet costSheet = GameData.getSprite(6043);
            TileSheet digitSheet = GameData.getSprite(6051);
            int subH = costSheet.getTileHeight()
                       - digitSheet.getTileHeight() - 5;
            int rows = statSlots.length / 2;
            // The stat grid has two columns 55 pixels apart and rows 16 pixels apart. col wraps
            // after index 1, so six stats fill three rows.
            for (int i = 0; i < rows; i++) {
                costSheet.drawTileAt(off,
                    statSlots[(i << 1) + 1],
                    sx + col * 55, sy + row * 16);
                GraphicsUtil.drawNumber(card.getStat(
                           statSlots[i << 1], 3),
                       0, digitSheet, off,
                       sx + col * 55 + 20,
                       sy + row * 16 + subH);
                if (++col > 1) {
                    col = 0;
                    row++;
                }
            }

            drawFrame(off,
                footerRect[0], footerRect[1],
                footerRect[2], footerRect[3], 4);

            drawFrame(off,
                infoRect[0], infoRect[1],
                infoRect[2], infoRect[3], 4);
            needsRedraw = false;
        }
        GraphicsUtil.drawBuffer(g, 0, 0, 2, 2,
               ScreenConfig.width - 4, ScreenConfig.height - 4);

        TileSheet arrowSheet = GameData.getSprite(6036);
        arrowSheet.drawTileAt(g, 0,
            panelRect[0] + innerRect[0] - 2
                - (frameTick / 2) % 4,
            panelRect[1] + innerRect[1]
                + (innerRect[3]
                   - arrowSheet.getTileHeight()) / 2);
        arrowSheet.drawTileAt(g, 1,
            panelRect[0] + innerRect[0]
                + innerRect[2]
                + (frameTick / 2) % 4 - 4,
            panelRect[1] + innerRect[1]
                + (innerRect[3]
                   - arrowSheet.getTileHeight()) / 2);
    }

    /**
     * Fills the box with style 0, then draws the border one pixel inside it, using bgIndex as the
     * border style.
     */
    private static void drawFrame(Graphics g,
                                   int x, int y,
                                   int w, int h,
                                   int bgIndex) {
        GraphicsUtil.fillBox(g, x, y, w, h, 0);
        GraphicsUtil.drawBorder(g, x + 1, y + 1, w - 2, h - 2,
               bgIndex);
    }

    /**
     * The box ends at the top of the bottom bar and grows upward with the list. For example, 3
     * rows at 18 pixels give a height of 64, starting at listLayout[1] - 64. The border is 2
     * pixels taller than the fill.
     */
    private void drawListBox(Graphics g, Vector items) {
        int x = listX;
        int y = listLayout[1]
                - items.size() * menu.rowHeight - 10;
        int w = menu.outerWidth;
        int h = items.size() * menu.rowHeight + 10;

        GraphicsUtil.fillBox(g, x, y, w, h, 1);
        GraphicsUtil.drawBorder(g, x, y, w, h + 2, 0);
    }

    private static final int[] panelColors = {
        10460271, 0,
        0, 16777215,
        1, 1,
        14855769, 2,
        2
    };

    /**
     * The frame is always drawn, and a null card stops after it. The portrait comes from sprite
     * recordId + 3000, clipped to the gradient box inset by 2. A portrait shorter than the box is
     * pushed down so it sits on the box bottom. The selected flag adds the moving arrows.
     */
    private void drawCardPanel(Graphics g, int x, int y,
                                int w, int h,
                                Unit card,
                                int iconIdx,
                                boolean selected) {
        drawFrame(g, x, y, w, h, 4);
        if (card == null) return;

        int px = x + innerRect[0];
        int py = y + innerRect[1];
        int pw = innerRect[2];
        int ph = innerRect[3];
        GraphicsUtil.fillGradient(g, px, py, pw, ph, panelColors);
        px += 2;
        py += 2;
        pw -= 4;
        ph -= 4;

        TileSheet portrait = GameData.getSprite(
            iconIdx + 3000);
        int sx = px - iconWidths[iconIdx];
        int sy = ph - portrait.getTileHeight();
        if (sy > 0) py += sy;
        portrait.drawTileSub(g, sx, py,
                        iconWidths[iconIdx], 0,
                        pw, ph);

        if (selected) {
            TileSheet arrows = GameData.getSprite(6036);
            int idx = (frameTick / 2) % 4;
            arrows.drawTileAt(g, 0,
                x + innerRect[0] - 2 - idx,
                y + innerRect[1]
                + (innerRect[3]
                   - arrows.getTileHeight()) / 2);
            arrows.drawTileAt(g, 1,
                x + innerRect[0] + innerRect[2]
                + idx - 4,
                y + innerRect[1]
                + (innerRect[3]
                   - arrows.getTileHeight()) / 2);
        }
    }

    // ==================================================================
    // isFrameShown
    // ==================================================================

    public final boolean isFrameShown(int depth) {
        // The current frame is always shown. The item and skill lists stay visible under the
        // target frame (11), and the main bar stays visible under frames 1, 3, 8, 9 and 13. Every
        // other frame below the current one is hidden.
        int parentHandler = menu.getFrameValue(
            menu.depth, (byte) 0);
        int childHandler = menu.getFrameValue(
            depth, (byte) 0);

        if ((childHandler == 2 || childHandler == 6)
            && parentHandler == 11) {
            return true;
        }
        if (childHandler == 0
            && (parentHandler == 1
                || parentHandler == 3
                || parentHandler == 8
                || parentHandler == 13
                || parentHandler == 9)) {
            return true;
        }
        if (depth == menu.depth) {
            return true;
        }
        return false;
    }
}
