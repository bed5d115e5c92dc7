/*
 * Runs one turn-based battle screen. setActive(true) loads the battle map and effect data, places
 * every unit given to addUnit on fixed slot coordinates, and queues the opening log lines.
 * setActive(false) releases sprites and restores the earlier music. Each frame, update() first
 * works through banners, messages and the four-line event log. It then either picks the next actor
 * by turn value, drives the NestedMenu for non-isPlayer actors or a skill script for isPlayer
 * actors, or steps an action's effect frames through runTurnStep until phase 4 settles knock-outs.
 * paint() and the NestedMenu callbacks (handleOverlay, drawPart, drawAt, isFrameShown) draw the
 * same shared state.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScene {

   /** 当前画面特效状态 */
   private int state;
   /** 当前状态持续的帧数 */
   private int frameTick;

   /**
    * Fixed list 0..5 passed both to GameData.collectItems when itemList is rebuilt and to
    * ItemsUtil.fillItemMenu when the item menu opens, so the two stay in step.
    */
   private static final short[] indexSequence = {0, 1, 2, 3, 4, 5};

   /**
    * Parsed as an integer to name the map resource, so a value such as "07" opens "7.map"; a
    * non-numeric value makes setActive(true) throw before anything loads.
    */
   public String mapId;
   /** 地图图块数据 */
   private byte[] mapData;

   /**
    * Both read from the map header; their product sizes mapData and is the tile span drawMapTile
    * renders.
    */
   private int mapWidth;
   private int mapHeight;
   /**
    * Starts true and is set again by setActive; drawMapTile clears it after rendering the map once
    * into the shared buffer, so later frames only blit.
    */
   private boolean needsRedraw = true;

   /**
    * Lines shown one at a time through canvas.showMessage, but only once eventQueue is empty;
    * cleared when the scene is deactivated.
    */
   public ObjectList messageQueue = new ObjectList(20);

   /**
    * Drained one line per update during settlement, before experience is handed out or the outcome
    * script runs.
    */
   public ObjectList popupQueue = new ObjectList(20);

   /**
    * All combatants in addUnit order; addUnit sets each unit's slot to its index here, so slot and
    * list index match.
    */
   private ObjectList units = new ObjectList(10);

   /**
    * Count of living non-isPlayer units. These sit on rightSlotPos, make up the menu-driven side,
    * and leftCount reaching zero ends the battle in defeat or triggers the revive offer.
    */
   private int leftCount;
   /**
    * Count of living isPlayer units. These sit on leftSlotPos and act from their skill scripts;
    * update recounts both sides before every turn.
    */
   private int rightCount;

   /**
    * The four lists handed to NestedMenu in this order, so list id 0 is commands, 1 skills, 2
    * items and 3 targets, as read back by getFrameValue(frame, 0).
    */
   private Vector commandMenu = new Vector();
   private Vector skillMenu = new Vector();
   private Vector itemMenu = new Vector();
   private Vector targetMenu = new Vector();
   /**
    * Pool of FishItem entries from rebuildItemList; MenuItem.index in the skill and item menus
    * points into it. Allocated on activation and set to null on deactivation.
    */
   private Vector itemList;

   /**
    * Same top edge as the event log box in paint: four font lines plus 8 pixels from the bottom.
    * For example, height 320 with fontHeight 16 gives 320 - 64 - 8 = 248.
    */
   private final short bottomBarY = (short) (ScreenConfig.height - (ScreenConfig.fontHeight << 2) - 8);

   private NestedMenu battleMenu = null;

   private int menuHeight = 48;

   private int menuOffset = 0;

   private int menuY = ScreenConfig.height - menuHeight - 1;

   private int slotWidth = 60;

   private int hintHeight = 22;

   private int hintOffset = 0;

   /**
    * Top of the command icon strip that handleOverlay draws. The current member's status card is
    * raised by hintHeight so that it sits above this strip.
    */
   private int hintY = ScreenConfig.height - hintHeight;

   /**
    * Baseline of the lowest unit row. For example, height 320 with menuHeight 48 gives 264.
    */
   private int gridBottom = ScreenConfig.height - menuHeight - 8;

   private int gridHeight = 60;

   /**
    * Vertical step between unit rows; with gridBottom 264 it is (264 - 60) / 2 = 102, giving rows
    * at 264, 162 and 60.
    */
   private int gridRowGap = (gridBottom - gridHeight) / 2;

   private short leftMargin = 35;

   /** 站位坐标 (x, y) */
   private short[] leftSlotPos = new short[] {
         (short) (leftMargin - 4), (short) (gridBottom - gridRowGap),
         leftMargin, (short) (gridBottom - 2 * gridRowGap),
         leftMargin, (short) gridBottom,
         leftMargin, (short) (gridBottom - 2 * gridRowGap),
         (short) (leftMargin - 10), (short) (gridBottom - gridRowGap),
         leftMargin, (short) gridBottom, };
   /**
    * Like leftSlotPos, this holds six (x, y) pairs for up to three units per side. A side of n
    * units uses pair offset n*n - n + 2*slot: one unit reads entries 0-1, two units read 2-3 and
    * 4-5, three units read 6-7, 8-9 and 10-11. A fourth unit on one side would index past the
    * array.
    */
   private short[] rightSlotPos = new short[] {
         (short) (ScreenConfig.width - leftMargin + 4), (short) (gridBottom - gridRowGap),
         (short) (ScreenConfig.width - leftMargin), (short) (gridBottom - 2 * gridRowGap + 15),
         (short) (ScreenConfig.width - leftMargin), (short) gridBottom,
         (short) (ScreenConfig.width - leftMargin), (short) (gridBottom - 2 * gridRowGap + 15),
         (short) (ScreenConfig.width - leftMargin + 10), (short) (gridBottom - gridRowGap),
         (short) (ScreenConfig.width - leftMargin), (short) gridBottom, };

   /**
    * Unit choosing or starting an action; null between turns, and setPhase clears it, so it is
    * only set from selection until selectAction runs.
    */
   private Unit currentUnit;
   /**
    * Actor of the action being animated. Unlike currentUnit it survives setPhase, so runTurnStep,
    * useItem and drawUnitsRow can still read it.
    */
   private Unit pendingUnit;

   private boolean fled;

   /**
    * Once set, update keeps returning until the event log is empty, then lowers canvas.sceneLevel
    * to leave the scene.
    */
   private boolean turnDone;

   /**
    * 0 while choosing, 1 attack, 2 skill, 3 consumable, 4 waiting for target animations before
    * knock-outs are settled.
    */
   private int phase;

   /**
    * Item or skill id used by phases 2 and 3; it is 0 for attacks.
    */
   private int actionId;

   /**
    * Short texts shown one at a time in the top banner, each for ten updates.
    */
   private ObjectList feedback = new ObjectList(30);

   /**
    * Battle log. paint shows its first four lines and key 6 discards up to four at once. While it
    * holds lines, update does nothing else.
    */
   private ObjectList eventQueue = new ObjectList(20);

   private String banner;

   /**
    * Targets of the current action; actorFlags holds each one's result at the same index, so an
    * action reaches at most four targets.
    */
   private Vector actors = new Vector(4);

   /**
    * Per target: 0 missed, 1 hit, and for attacks 2 or 3 when the extra roll against the
    * attacker's boosted stat 11 succeeds (2 for isPlayer targets, 3 otherwise).
    */
   private int[] actorFlags = new int[4];

   private String previousMusic;

   /**
    * Last selection per party index and list id, allocated fresh on each activation; it restores
    * the cursor when a list is reopened.
    */
   private int[][] lastSelection;

   /**
    * Five (dx, dy) pairs read at frameTick*2 while state is 2. After five frames the index reaches
    * 10 and the shake stops.
    */
   private static byte[] shakeOffsets = new byte[] { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };

   /**
    * Current effect frame as 5-byte records: sheet id, tile index, x offset, y offset and render
    * layer.
    */
   private byte[] effectData;

   private int effectAnchor, effectMode;

   private int bannerTimer, animTick, effectStep;

   /**
    * musicPlaying is true when a battle starts outside battleType 1, and update then restarts
    * "1.mid" once the message queue empties. flashing toggles on each flash state and hides the
    * map.
    */
   private boolean musicPlaying, flashing;

   /**
    * menuChoice 0 uses the command menu, 1 auto-attacks, 2 retreats. highlightMode 1 hides
    * pendingUnit and 2 hides its whole side.
    */
   private int flashType, highlightMode, menuChoice;

   /**
    * Revive dialog step: 0 shows the cost, 3 asks yes/no, 1 reads the answer, 2 waits for the
    * money event.
    */
   private int reviveStage;

   /**
    * -1, or an index into FeatureFlags.values[0] found during the victory level scan. It gates
    * whether pendingExp is applied on the next pass.
    */
   private int lastSkillIndex = -1;

   /**
    * Side sizes captured at activation, crossed over because isPlayer units use leftSlotPos.
    * Attack moves therefore keep using the starting layout after units fall.
    */
   private int leftRowSize, rightRowSize, attackFrames;

   private static String[] menuLabels = null;

   /**
    * False until runTurnStep has loaded the sheets for the current effect; reset when the effect
    * ends so the next effect loads its own.
    */
   private boolean effectLoaded = false;

   /**
    * Ids (sheet id + 4000) of effect sheets loaded by runTurnStep, released all together by
    * clearTempSprites.
    */
   private ObjectList tempSprites = new ObjectList(20);

   /**
    * Experience won this battle. Non-zero keeps the settlement pass alive for one more update,
    * which hands it to units and then sets turnDone.
    */
   private int pendingExp;

   /**
    * Only builds the menu structure. Units come through addUnit and combat starts with
    * setActive(true).
    */
   public BattleScene(final GameCanvas gamecvs) {
      super(gamecvs);
      menuLabels = new String[] { GameData.getString(GameData.STR_ATTACK), GameData.getString(GameData.STR_SKILL),
            GameData.getString(GameData.STR_ITEM), GameData.getString(GameData.STR_FLEE), };
      // One row of layout values per list id, given to NestedMenu together with the four lists.
      final int[][] tabStats = {
            { 34, 4, 0, 1, 1, 8, bottomBarY, 0 },
            { 164, 4, 0, 1, 0, 8, bottomBarY, 31 },
            { 164, 4, 0, 1, 0, 8, bottomBarY, 31 },
            { 127, 3, 0, 1, 0, 45, bottomBarY, 0 },
      };
      battleMenu = new NestedMenu(
                    new Vector[]
                    { commandMenu, skillMenu, itemMenu, targetMenu, }, tabStats);
      // The trailing array pairs with the four command labels. update later reads a confirmed
      // item's state as the frame to open next, and a negative value there is treated as 0.
      ItemsUtil.fill(commandMenu, menuLabels, null, new int[] { 3, 1, 2, -1 });
   }

   /**
    * Activation order matters: music, map, effects and unit sprites load before units are placed.
    * Deactivation releases sprites and resets counts, so addUnit must be called again before the
    * next activation.
    */
   public final void setActive(final boolean active) {
      if (active) {
         previousMusic = MusicPlayer.getCurrentName();
         MusicPlayer.stop();
      }
      if (active) {
         // Map file layout: width int, height int, one skipped byte, then width*height tile bytes.
         // A read failure is swallowed and leaves the rest of mapData zero.
         ItemsUtil.openResource("/mapdata/", "" + Integer.parseInt(mapId) + ".map");
         DataInputStream data = ItemsUtil.input;
         try {
            mapWidth = data.readInt();
            mapHeight = data.readInt();
            data.readByte();
            mapData = new byte[mapWidth * mapHeight];
            data.readFully(mapData, 0, mapWidth * mapHeight);
         } catch (Exception e) {}
         ItemsUtil.closeResource();
         System.gc();
      } else
      {
         mapData = null;
         System.gc();
      }
      System.gc();

      needsRedraw = true;
      if (!active) {
         // On deactivation, frees the sprites this scene draws for the status bar, menus and
         // digits, plus any effect sheets still held.
         GameData.releaseImages();
         clearTempSprites();
         GameData.releaseSprite(6045);
         GameData.releaseSprite(6075);
         GameData.releaseSprite(6046);
         GameData.releaseSprite(6051);
         GameData.releaseSprite(6037);
         GameData.releaseSprite(6032);
         System.gc();
      }
      if (active) {
         // Effect definitions load once and stay in GameData across battles.
         if (GameData.effects == null) {
            ItemsUtil.openResource("/", "effect.bin");
            GameData.loadEffects(ItemsUtil.input);
            ItemsUtil.closeResource();
            System.gc();
         }
         System.gc();
      }

      {
         final int n = units.count;
         for (int i = 0; i < n; ++i) {
            final Unit unit = (Unit) units.get(i);
            if (active) {
               // Each unit's battle sprite loads on activation. Deactivation also frees the sprite
               // at 3000 + imageId + 20.
               GameData.getSprite(unit.imageId);
            } else {
               GameData.releaseSprite(unit.imageId);
               GameData.releaseSprite(3000 + unit.imageId + 20);
            }
            System.gc();
         }
      }

      if (active) {
         // Raised here and lowered in update once turnDone is set and the log is empty.
         canvas.sceneLevel++;
         lastSelection = new int[4][5];
         setPhase(0, 0);
         feedback.clear();
         eventQueue.clear();

         reviveStage = 0;
         int playerSlot = 0;
         int enemySlot = 0;
         final int n = this.units.count;
         for (int idx = 0; idx < n; ++idx) {
            Unit unit;
            if ((unit = (Unit) this.units.get(idx)).isPlayer) {
               // Slot offset for isPlayer units. With rightCount 2 the two units take offsets 2
               // and 4, anchorX skips 1 so they stand in rows 0 and 2, and a lone unit is forced
               // into row 1.
               int pos = this.rightCount * this.rightCount - this.rightCount + (playerSlot << 1);
               unit.battle.anchorY = playerSlot;
               if (this.rightCount == 2 && playerSlot == 1) {
                  ++playerSlot;
               }

               unit.battle.anchorX = playerSlot++;
               if (this.rightCount == 1) {
                  unit.battle.anchorX = 1;
               }

               unit.battle.setPosition(this.leftSlotPos[pos], this.leftSlotPos[pos + 1]);
               // Only isPlayer units get an entry line; the battle-start line is appended after
               // all of them.
               this.eventQueue.add((new StringBuffer()).append(unit.name).append(GameData.getString(GameData.STR_APPEARS)).toString());
            } else {
               int pos = this.leftCount * this.leftCount - this.leftCount + (enemySlot << 1);
               unit.battle.anchorY = enemySlot;
               if (this.leftCount == 2 && enemySlot == 1) {
                  ++enemySlot;
               }

               unit.battle.anchorX = enemySlot++;
               if (this.leftCount == 1) {
                  unit.battle.anchorX = 1;
               }

               unit.battle.setPosition(this.rightSlotPos[pos], this.rightSlotPos[pos + 1]);
            }

            // Refreshes statuses, then loads each unit's turn value (stat 10, slot 4) from its
            // boosted stat 10 so that selectNextActor can order the first round.
            unit.tickStatus(true);
            unit.setStat(10, 4, unit.getBoostedStat(10), true);
         }

         this.eventQueue.add(GameData.getString(GameData.STR_BATTLE_START));
         this.flashing = false;
         this.leftRowSize = this.rightCount;
         this.rightRowSize = this.leftCount;
         this.menuChoice = 0;
         this.banner = null;
         this.itemList = new Vector();
         this.rebuildItemList();
      } else {
         this.messageQueue.clear();
         this.popupQueue.clear();
         this.units.clear();
         this.rightCount = 0;
         this.leftCount = 0;
         this.fled = false;
         this.turnDone = false;
         this.banner = null;
         this.itemList.removeAllElements();
         this.itemList = null;
      }
      System.gc();
      if (active) {
         if (this.canvas.battleType == 1) {
            MusicPlayer.play("2.mid", -1);
            this.musicPlaying = false;
         } else {
            MusicPlayer.play("1.mid", -1);
            this.musicPlaying = true;
         }
      } else if (this.previousMusic != null) {
         MusicPlayer.play(this.previousMusic, -1);
      } else {
         MusicPlayer.stop();
      }

   }

   /**
    * Clears and refills the shared item list: collectItems for indexSequence first, then each
    * party member's skills in party order. Menu indices are only valid until the next rebuild.
    */
   private void rebuildItemList() {
      Vector itemList = this.itemList;
      itemList.removeAllElements();
      GameData.collectItems(indexSequence, itemList);
      for (int i = 0; i < this.canvas.party.size(); ++i) {
         Unit member = (Unit) this.canvas.party.elementAt(i);
         GameData.collectSkills(member.skillIds, itemList);
      }

   }

   /**
    * Starting any phase drops currentUnit and restarts animTick. Callers that need the actor later
    * rely on pendingUnit instead.
    */
   private void setPhase(final int newPhase, final int newActionId) {
      this.phase = newPhase;
      this.actionId = newActionId;
      this.currentUnit = null;
      this.animTick = 0;
   }

   /**
    * frameTick counts frames within a screen state; the shake timing and one-frame colour flashes
    * in paint depend on it restarting here.
    */
   private void setMode(final int newState) {
      this.state = newState;
      this.frameTick = 0;
   }

   /**
    * Must run before setActive(true). Slot becomes the index in units, and the side counts it
    * raises decide the slot layout at activation.
    */
   public final void addUnit(final Unit unit) {
      unit.slot = this.units.count;
      if (unit.isPlayer) {
         ++this.rightCount;
      } else {
         ++this.leftCount;
      }

      unit.alive = true;
      unit.ranAway = false;
      this.units.add(unit);
   }

   /**
    * Fills a target list with living or knocked-out units of one side, leaving out units that
    * fled; each MenuItem.index is the unit's position in units.
    */
   private void collectUnits(final Vector vector, final boolean isPlayer, final boolean knockedOut) {
      MenuItem item;
      Unit unit;
      int idx;

      vector.removeAllElements();

      for (idx = 0; idx < units.count; ++idx) {

         unit = (Unit) units.get(idx);

         if (unit.isPlayer == isPlayer
               && unit.knockedOut == knockedOut
               && !unit.ranAway) {
            (item = new MenuItem(unit.name, "", 0)).index =
                  idx;
            vector.addElement(item);
         }
      }

   }

   /**
    * Draws ItemsUtil.random(n) over that side's living count and walks matching units, returning
    * the slot of the pick-th one. It throws RuntimeException when fewer matching units exist than
    * the draw.
    */
   private int pickUnitIndex(final boolean isPlayer) {
      final int n = isPlayer ? rightCount : leftCount;

      int pick = ItemsUtil.random(n);

      for (int i = 0; i < units.count; i++) {
         final Unit unit = (Unit) units.get(i);

         if ((unit.isPlayer == isPlayer)
               && !unit.ranAway
               && !unit.knockedOut) {
            if (pick == 0) {
               return unit.slot;
            }
            pick--;
         }
      }

      throw new RuntimeException();

   }

   /**
    * Returns -1 when the unit is not in the party.
    */
   private int indexOfUnit(final Unit unit) {
      for (int i = 0; i < canvas.party.size(); i++) {
         if (canvas.party.elementAt(i) == unit) {
            return i;
         }
      }
      return -1;
   }

   /**
    * target -1 picks every unit on currentUnit's side, -2 every unit on the other side, and any
    * other value the unit with that slot; knockedOut chooses live or knocked-out targets.
    * currentUnit must be set, and an attack needs at least one target.
    */
   private void selectAction(final int actionType, final int target, final boolean knockedOut,
         final int itemId) {

      highlightMode = 0;
      actors.removeAllElements();

      final FishItem item = GameData.getItem(itemId);
      switch (actionType) {
      // Skill and consumable names go to the banner; attacks show nothing.
      case 2:
         this.feedback.add(item.name);
         break;
      case 3:
         this.feedback.add(item.name);
         break;
      default:
         break;
      }

      for (int idx = 0; idx < units.count; ++idx) {
         final Unit unit = (Unit) units.get(idx);
         if ((target == -1 && currentUnit.isPlayer == unit.isPlayer
               || target == -2 && currentUnit.isPlayer != unit.isPlayer
               || target == unit.slot)
               && unit.knockedOut == knockedOut
               && !unit.ranAway) {
            actors.addElement(unit);
            final int actorIndex = actors.size() - 1;
            if (actionType == 1) {
               /** 闪避率受攻击方命中修正 */
               final int evadeChance = unit.getBoostedStat(12)
                  - unit.getBoostedStat(12)
                  * currentUnit.getBoostedStat(7)
                  / 100;
               if (ItemsUtil.random(100) > evadeChance) {
                  if (actionType == 1
                        && ItemsUtil.random(100) < currentUnit.getBoostedStat(11)) {
                     actorFlags[actorIndex] = unit.isPlayer ? 2 : 3;
                  } else {
                     actorFlags[actorIndex] = 1;
                  }
               } else {
                  actorFlags[actorIndex] = 0;
                  unit.battle.setState(3);
               }
            } else {
               actorFlags[actorIndex] = 1;
            }
         }
      }

      this.currentUnit.battle.mode = actionType;
      // Attacks move the actor next to the first target's slot, 50 or 73 pixels toward its own
      // side, using the row sizes from activation. Other actions step forward half of 16 or 32
      // pixels from the actor's own slot.
      if (actionType == 1) {
         final int offset = this.currentUnit.isPlayer ? 50 : 73;
         final Unit first = (Unit) this.actors.elementAt(0);
         if (this.currentUnit.isPlayer) {
            final int pos = this.rightRowSize * this.rightRowSize - this.rightRowSize + 2 * first.battle.anchorY;
            this.currentUnit.battle.drawX = this.rightSlotPos[pos] - offset;
            this.currentUnit.battle.drawY = this.rightSlotPos[pos + 1];
         } else {
            final int pos = this.leftRowSize * this.leftRowSize - this.leftRowSize + 2 * first.battle.anchorY;
            this.currentUnit.battle.drawX = this.leftSlotPos[pos] + offset;
            this.currentUnit.battle.drawY = this.leftSlotPos[pos + 1];
         }
      } else {
         final int offset = this.currentUnit.isPlayer ? 16 : 32;
         if (this.currentUnit.isPlayer) {
            final int pos = this.leftRowSize * this.leftRowSize - this.leftRowSize
                  + 2 * this.currentUnit.battle.anchorY;
            this.currentUnit.battle.drawX = this.leftSlotPos[pos] + offset / 2;
            this.currentUnit.battle.drawY = this.leftSlotPos[pos + 1];
         } else {
            final int pos = this.rightRowSize * this.rightRowSize - this.rightRowSize
                  + 2 * this.currentUnit.battle.anchorY;
            this.currentUnit.battle.drawX = this.rightSlotPos[pos] - offset / 2;
            this.currentUnit.battle.drawY = this.rightSlotPos[pos + 1];
         }
      }
      setPhase(actionType, itemId);
   }

   /**
    * Per-frame driver. It returns early at the first pending thing: banner, canvas not ready, a
    * message, log lines, or the end of the scene. Only after all of those does it settle the
    * battle, pick an actor, or advance the current action.
    */
   public final void update() {

      ++animTick;

      // Auto and retreat toggles only work while no log or message is pending. Retreat is refused
      // with a notice in battleType 0.
      if (this.eventQueue.count == 0
            && this.messageQueue.count == 0) {
         if (KeyInput.isPressed(1 << 3)) {
            KeyInput.clear();
            menuChoice = menuChoice == 0 ? 1 : 0;
            banner = null;
         }
         if (KeyInput.isPressed(9)) {
            KeyInput.clear();
            menuChoice = menuChoice == 0 ? 2 : 0;
            banner = null;
            if (canvas.battleType == 0 && menuChoice == 2) {
               canvas.showMessage(-1, 0, "无法撤退", null, true);
               menuChoice = 0;
            }
         }
      }
      // Each feedback text holds for ten updates, and nothing else advances meanwhile.
      if (this.feedback.count > 0 && bannerTimer == 0) {
         bannerTimer = 10;
         banner = (String) this.feedback.poll();
      }
      if (bannerTimer > 0) {
         if (--bannerTimer == 0)
         {
            this.banner = null;
         }
         return;
      }
      if (!this.canvas.isReady()) {
         return;
      }
      if (this.eventQueue.count == 0
            && this.messageQueue.count > 0) {
         this.canvas.showMessage(-1, 0, (String) this.messageQueue.poll(), null, false);
         return;
      }
      if (musicPlaying && this.messageQueue.count == 0) {
         musicPlaying = false;
         MusicPlayer.play("1.mid", -1);
      }
      // Log lines block the battle until a key 6 press discards up to four of them, which is one
      // shown page.
      if (this.eventQueue.count > 0) {
         if (KeyInput.isPressed(6)) {
            KeyInput.clear();

            for (int i = 0; i < 4
                  && this.eventQueue.count > 0; ++i) {
               this.eventQueue.poll();
            }
         }

         return;
      }
      if (this.turnDone
            && this.eventQueue.count == 0) {
         canvas.sceneLevel--;
         return;
      }
      // Between actions, recounts both sides. Units that fell or fled are removed from the count
      // and isPlayer ones are disabled; units no longer knocked out (such as revived ones) are
      // counted again.
      if (currentUnit == null
            && this.phase == 0) {
         /** 更新双方存活人数 */
         for (int idx = 0; idx < units.count; idx++) {
            final Unit unit = ((Unit) units.get(idx));

            if (unit.alive
                  && (unit.knockedOut || unit.ranAway)) {
               unit.alive = false;
               if (unit.isPlayer) {
                  unit.battle.enabled = false;
                  rightCount--;
               } else
               {
                  leftCount--;
               }
            }
            if (!unit.knockedOut
                  && !unit.alive
                  && !unit.ranAway)
            {
               unit.alive = true;
               if (unit.isPlayer) {
                  unit.battle.enabled = true;
                  rightCount++;
               } else
               {
                  leftCount++;
               }
            }
         }
         if (leftCount > 0
               && rightCount > 0) {
            selectNextActor();
            return;
         }

         /** 全灭后的复活流程 */
         boolean reviving = false;
         // Revive offer, only for gameMode 1 when feature 5 is on and the menu-driven side has
         // been wiped out without fleeing. It either runs the title script straight away or steps
         // through reviveStage across updates.
         if (leftCount == 0
               && !fled
               && this.canvas.gameMode == 1
               && FeatureFlags.enabled[5]) {
            if (FeatureFlags.options[5][0]) {
               // When that canvas property is present and flag 18 is unset, the title stage script
               // runs instead of the offer.
               if (this.canvas.properties.get("qqid") != null
                     && !GameData.isFlagSet(18)) {
                  canvas.clearState();
                  canvas.runScript(new String[] { "stage", String.valueOf(GameCanvas.TITLE),
                     String.valueOf(2) }, true);
                  turnDone = true;
                  reviving = true;
               } else if (this.reviveStage == 0) {
                  this.reviveStage = 3;
                  this.canvas.showMessage(-10, -1, "复活将扣除3000金钱。", null, false);
                  reviving = true;
               } else if (this.reviveStage == 3) {
                  reviveStage = 1;
                  canvas.showMessage(-10, -1, "是否复活?", "是 | 否", false);
                  reviving = true;
               } else if (reviveStage == 1) {
                  // choice 0 is the first option. Revival targets knocked-out units on the first
                  // party member's side with item 100, costing 3000 gold.
                  if (canvas.choice == 0) {
                     if (canvas.gold < 3000) {
                        canvas.showMessage(-1, -1, "金钱不足", null, true);
                        // With less than 3000 gold, event 12 is sent and stage 2 waits for it. On
                        // success the same revive runs, and every party member also gets
                        // applyReward(0, 2).
                        canvas.sendEvent(12, new int[] { 0, 3000 });
                        reviveStage = 2;
                        reviving = true;
                     } else {
                        reviveStage = 0;
                        pendingUnit = currentUnit = (Unit) canvas.party.elementAt(0);
                        menuChoice = 0;
                        banner = null;
                        rebuildItemList();
                        selectAction(3, -1, true, 100);
                        canvas.gold -= 3000;
                        reviving = true;
                     }
                  }
               } else if (reviveStage == 2) {
                  if (canvas.isEventDone()) {
                     reviveStage = 0;
                     if (this.canvas.eventSucceeded
                           || FeatureFlags.isActive((byte) 12, 0)) {
                        pendingUnit = currentUnit = (Unit) canvas.party.elementAt(0);
                        menuChoice = 0;
                        banner = null;
                        rebuildItemList();
                        selectAction(3, -1, true, 100);
                        canvas.gold -= 3000;
                        for (int i = 0; i < canvas.party.size(); ++i) {
                           Unit member = (Unit) canvas.party.elementAt(i);
                           canvas.applyReward(0, 2, member.recordId, true);
                        }

                        canvas.showMessage(-1, -1, "全体等级提升2级。", null, false);
                        reviving = true;
                     }
                  } else {
                     reviving = true;
                  }
               }
            }
         }
         if (reviving || this.turnDone) {
            return;
         }

         /** 战斗结算 */
         if (popupQueue.count > 0) {
            canvas.showMessage(-1, 0, (String) popupQueue.poll(), null, false);
         } else if (pendingExp > 0) {
            // Experience is applied when no cap index was found or its feature is active. Either
            // way pendingExp ends at 0 and turnDone is set.
            if (lastSkillIndex < 0
                  || FeatureFlags.isActive((byte) 0, lastSkillIndex)) {
               final Vector learned = new Vector();
               for (int idx = 0; idx < units.count; idx++) {
                  learned.removeAllElements();
                  final Unit unit;
                  if ((unit = (Unit) units.get(idx)).isPlayer) {
                     // The scan stops at the first isPlayer unit, so only non-isPlayer units added
                     // before it can gain experience.
                     break;
                  }

                  final int[] levelRow = Constants.levelTable[unit.recordId - 1];
                  // Level cap from the unit's level table row. For example, row[0] = 1 with 81
                  // entries gives 1 + 80/8 - 1 = 10.
                  final int levelCap = levelRow[0] + (levelRow.length - 1) / 8 - 1;
                  final int curLevel;
                  if ((curLevel = unit.getStat(0, 0)) < levelCap) {
                     unit.setStat(1, 4, pendingExp, false);
                     // A level-up line appears only when the experience threshold is met and
                     // collectSkills reports new skills for the next level; each one is taught
                     // through canvas.learnSkill.
                     if (unit.getStat(1, 4)
                           >= unit.getStat(1, 0)
                           && unit.collectSkills(curLevel + 1, learned)) {
                        eventQueue.add(unit.name
                              + "(等级提升");
                        for (int i = 0; i < learned.size(); ++i) {
                           final int skillId = ((Integer) learned.elementAt(i)).intValue();
                           FishItem skill = GameData.getItem(skillId);
                           this.canvas.learnSkill(unit.recordId, true, skillId);
                           this.eventQueue.add((new StringBuffer())
                                 .append("领悟(")
                                 .append(skill.name)
                                 .toString());
                        }
                     }
                  }
               }
               turnDone = true;
               pendingExp = 0;
            } else {
               turnDone = true;
               pendingExp = 0;
            }
         } else {
            // Picks the stage script: the title stage when the menu side lost without fleeing
            // outside gameMode 0, otherwise the map stage.
            if (!this.fled && leftCount <= 0
                  && this.canvas.gameMode != 0) {
               if (!fled
                     && leftCount == 0) {
                  canvas.clearState();
                  canvas.runScript(new String[] { "stage", String.valueOf(GameCanvas.TITLE),
                     String.valueOf(2) }, true);
                  turnDone = true;
               }
            } else {
               canvas.runScript(new String[] { "stage", String.valueOf(GameCanvas.MAP), "0" }, true);
            }
            if (fled) {
               canvas.battleResult = 0;
               eventQueue.add("逃离战斗");
               turnDone = true;
            } else if (leftCount > 0) {
               canvas.battleResult = 1;
               eventQueue.add(GameData.getString(GameData.STR_VICTORY));
               MusicPlayer.play("3.mid", 1);
               int totalExp = 0;
               int totalMoney = 0;
               ObjectStack drops = new ObjectStack(20);
               lastSkillIndex = 0;

               // Rewards come from isPlayer units that did not flee. Feature 2, or else feature 7,
               // scales experience by a percent, so 50 with value 150 gives 75. Money is doubled
               // under feature 2.
               for (int idx = 0; idx < units.count; ++idx) {
                  Unit unit;
                  if ((unit = (Unit) units.get(idx)).isPlayer
                        && !unit.ranAway) {
                     int exp = unit.getStat(1, 0);
                     if (FeatureFlags.isActive((byte) 2, 0)) {
                        totalExp += exp * FeatureFlags.values[2][0] / 100;
                     } else if (FeatureFlags.isActive((byte) 7, 0)) {
                        totalExp += exp * FeatureFlags.values[7][0] / 100;
                     } else {
                        totalExp += exp;
                     }

                     totalMoney += unit.getStat(18, 0);

                     /** 掉落表: 物品id, 掉落几率 */
                     for (int i = 0; unit.drops != null
                           && i < unit.drops.length; i += 2) {
                        if (ItemsUtil.random(100) < unit.drops[i + 1]) {
                           drops.add(unit.drops[i]);
                        }
                     }
                  }
               }
               eventQueue.add((new StringBuffer()).append("获得经验")
                     .append(totalExp).toString());
               pendingExp = totalExp;
               if (FeatureFlags.isActive((byte) 2, 0)) {
                  totalMoney <<= 1;
               }

               boolean capReached = false;
               Vector unused = new Vector();
               // Checks each non-isPlayer unit against a feature-defined level cap. lastSkillIndex
               // ends at -1 if the last unit checked is below its cap; a unit at a feature cap
               // stops the scan and raises capReached.
               for (int idx = 0; idx < units.count; idx++) {
                  unused.removeAllElements();
                  Unit unit;
                  if ((unit = (Unit) units.get(idx)).isPlayer) {
                     continue;
                  }

                  int curLevel = unit.getStat(0, 0);
                  final int[] levelRow = Constants.levelTable[unit.recordId - 1];
                  int levelCap = levelRow[0] + (levelRow.length - 1) / 8 - 1;
                  boolean limited = false;
                  int skillIndex;
                  if ((skillIndex = FeatureFlags.find(0, -1, curLevel, 2)) != -1) {
                     levelCap = FeatureFlags.values[0][skillIndex];
                     limited = true;
                     lastSkillIndex = skillIndex;
                  }

                  if (curLevel < levelCap) {
                     lastSkillIndex = -1;
                  } else if (limited) {
                     capReached = true;
                     break;
                  }
               }
               eventQueue.add((new StringBuffer()).append("获得金钱").append(totalMoney).toString());
               int moneyResult = canvas.addMoney(totalMoney, true, false);

               for (int i = 0; i < drops.count; ++i) {
                  FishItem drop = GameData.getItem(drops.get(i));
                  eventQueue.add((new StringBuffer()).append("获得(")
                        .append(drop.name).toString());
                  // An item already at 99 is not incremented; a notice line is logged instead.
                  if (drop.count >= 99) {
                     eventQueue.add("已达该物品上限");
                  } else {
                     GameData.addItemCount(drop.id, 1);
                  }
               }
               // A reached cap sends event 0 with its index. Otherwise event 1 is sent with the
               // money when addMoney did not return -1.
               if (capReached) {
                  canvas.sendEvent(0, new int[] { lastSkillIndex });
               } else if (moneyResult != -1) {
                  canvas.sendEvent(1, new int[] { 0, totalMoney });
               }
               // With no experience there is no later pass to set turnDone, so it is set here.
               if (this.pendingExp == 0) {
                  turnDone = true;
               }
            } else {
               canvas.battleResult = 0;
               eventQueue.add(GameData.getString(GameData.STR_DEFEAT));
               turnDone = true;
            }
            pendingUnit = null;
         }
      } else {
         // An action is running. Its effect frames and every target's battle animation must all
         // finish before phase 4 can settle.
         boolean turnAdvanced = true;
         int effectId = 0;
         switch (this.phase) {
         case 0:
            if (this.currentUnit != null) {
               if (this.canvas.isReady()) {
                  if (this.menuChoice == 0) {
                     // Key repeat is only on for the top command strip.
                     this.battleMenu.keyRepeat = this.battleMenu.depth == 0;
                     final int keyCode = this.battleMenu.handleInput();
                     final int frame = this.battleMenu.depth;
                     final int listId = this.battleMenu.getFrameValue(frame, (byte) 0);
                     final int selected = this.battleMenu.getFrameValue(frame, (byte) 1);
                     final MenuItem item = this.battleMenu.getItem(frame);
                     final Unit actor = this.currentUnit;
                     switch (listId) {
                     // Attack lists living isPlayer targets. Skill lists the actor's skills,
                     // marking those whose cost (params[2]) exceeds stat 5 with state -1. Item
                     // fills the item menu. Flee rolls only in battleType 1.
                     case 0: /** 指令: 攻击 技能 物品 逃跑 */
                        if (keyCode == 2) {
                           switch (selected) {
                           case 0:
                              this.collectUnits(targetMenu, true, false);
                              break;

                           case 1:
                              if (currentUnit.skillIds.length < 1) {
                                 battleMenu.pendingMoves = 1;
                                 break;
                              }
                              ItemsUtil.fillSkills(
                                    currentUnit.skillIds,
                                    itemList,
                                    skillMenu,
                                       3);
                              for (int i = 0; i < skillMenu.size(); i++) {
                                 /** 消耗不足的技能不可选 */
                                 MenuItem entry = (MenuItem) skillMenu
                                       .elementAt(i);
                                 FishItem actionItem = (FishItem) itemList
                                       .elementAt(entry.index);
                                 if (actionItem.params[2] > currentUnit
                                       .getStat(5,
                                       0))
                                 {
                                    entry.state = -1;
                                 }
                              }
                              break;

                           case 2:
                              ItemsUtil.fillItemMenu(indexSequence, itemList,
                                 itemMenu,
                                    3);
                              break;

                           case 3:
                              if (this.canvas.battleType == 1) {
                                 if (ItemsUtil.random(100) < this.currentUnit
                                       .getBoostedStat(13))
                                 {
                                    fled = true;
                                    leftCount = 0;
                                 } else
                                 {
                                    feedback
                                          .add(GameData.getString(GameData.STR_FLEE_FAILED));
                                 }
                                 this.currentUnit = null;
                              }
                              break;

                           default:
                              break;
                           }
                        }
                        break;
                     case 1:
                     case 2: /** 技能 / 物品 */
                        if (keyCode == 2 && item != null) {
                           if (item.state != -1) {
                              FishItem actionItem = (FishItem) itemList
                                    .elementAt(item.index);

                              // Skill types are stored 20 higher than item types. After that
                              // offset, types above 3 target isPlayer units, 2 and 3 target
                              // knocked-out units, and odd types hit a whole group; for example
                              // skill type 23 becomes 3.
                              int targetType = listId == 1 ?
                                    actionItem.type - 20
                                 : actionItem.type;
                              this.collectUnits(targetMenu, targetType > 3,
                                    targetType == 2 || targetType == 3);
                              /** 奇数类型作用于全体 */
                              this.battleMenu.frameFlags[this.battleMenu.depth + 1] =
                                actionItem.type % 2 > 0;
                              if (targetMenu.size() < 1) {
                                 battleMenu.pendingMoves = 1;
                              }
                              break;
                           }
                           // Reached only when the chosen entry has state -1; the entry is refused
                           // and a notice is shown.
                           this.canvas
                                 .showMessage(-1, 0, "\u5a9b\u80fd\u4e0d\u8db3", null, true);
                        }
                        break;
                     case 3: /** 选择目标 */
                        if (keyCode == 2) {
                           final int flags;
                           // The top-level selection decides the action: 0 attack, 1 skill (action
                           // 2), 2 item (action 3). For group items the target becomes -1 or -2,
                           // matching selectAction's side rules.
                           if ((flags = this.battleMenu.getFrameValue(0, (byte) 1)) == 0) {
                              selectAction(1, ((Unit) units.get(item.index)).slot, false, 0);
                              break;
                           }
                           MenuItem source;
                           if (flags > 0
                                 && (source = this.battleMenu.getItem(frame - 1)) != null) {
                              final FishItem actionItem = (FishItem) itemList.elementAt(source.index);
                              int targetType = flags == 1 ? actionItem.type - 20
                                    : actionItem.type;
                              int targetSlot = ((Unit) units.get(item.index)).slot;

                              if (targetType % 2 == 1) {
                                 targetSlot = targetType > 3 ? -2 : -1;
                              }

                              selectAction(flags == 2 ? 3 : 2, targetSlot, targetType == 2
                                    || targetType == 3, actionItem.id);
                           }
                        }
                        break;
                     default:
                        break;
                     }
                     // On confirm, reopens the next frame at its remembered row, or at row 0 when
                     // this list's choice changed. On back, stores the row that was left.
                     if (keyCode != 0) {
                        final int unitIndex = indexOfUnit(actor);
                        if (keyCode == 2) { /** 记住每层的上次选择 */
                           int nextFrame;
                           if ((nextFrame = item.state) < 0) {
                              nextFrame = 0;
                           }

                           if (lastSelection[unitIndex][listId] != selected) {
                              lastSelection[unitIndex][listId] = selected;
                              this.battleMenu.setSelection(nextFrame, 0);
                           } else {
                              battleMenu.setSelection(nextFrame,
                                 lastSelection[unitIndex][nextFrame]);
                           }
                        }
                        if (keyCode == 3) {
                           lastSelection[unitIndex][listId] = selected;
                        }
                     }
                  } else if (this.menuChoice == 1) {
                     /** 自动攻击首个可攻击的目标 */
                     int i = 0;
                     while (true) {
                        if (i >= this.units.count) {
                           throw new RuntimeException();
                        }
                        Unit unit = (Unit) this.units.get(i);
                        if (unit.isPlayer
                              && !unit.ranAway
                              && !unit.knockedOut) {
                           this.selectAction(1, unit.slot, false, 0);
                           break;
                        }
                        i++;
                     }
                  } else if (this.canvas.battleType == 1) {
                     if (ItemsUtil.random(100) < this.currentUnit
                           .getBoostedStat(13)) {
                        fled = true;
                        leftCount = 0;
                     } else {
                        feedback.add(GameData.getString(GameData.STR_FLEE_FAILED));
                     }
                     currentUnit = null;
                  }
               }
            }
            break;
         // The attack effect id depends on the attacker and the hit kind: isPlayer attackers use 2
         // or 3, others (recordId + 1) * 2 or that plus 1. For example, recordId 4 gives 10, or 11
         // when the flag is 2 or more.
         case 1:
            /** 普通攻击 */
            if (this.attackFrames == 0) {
               this.attackFrames = 1;
               this.pendingUnit.battle.frameIndex = 0;
            }

            boolean normalHit = actorFlags[0] < 2;

            if (this.pendingUnit.isPlayer) {
               effectId = normalHit ? 2
                     : 3;
               break;
            }
            effectId = normalHit ? this.pendingUnit.recordId + 1 << 1
                  : (this.pendingUnit.recordId + 1 << 1) + 1;
            break;
         case 2:
            // Skills and consumables take their effect id from params[1].
            effectId = GameData.getItem(this.actionId).params[1];
            break;
         case 3:
            effectId = GameData.getItem(this.actionId).params[1];
            break;
         default:
            break;
         }

         // With no effect, nothing is applied and effectStep is reset; otherwise runTurnStep
         // returns false while it still has frames to play.
         if (effectId != 0) {
            turnAdvanced = this.runTurnStep(true,
                  effectId);
         } else {
            effectStep = 0;
         }

         for (int i = 0; i < actors.size(); i++) {
            final Unit actor = (Unit) actors.elementAt(i);
            if (!actor.battle.advance()) {
               turnAdvanced = false;
            }
         }
         /** 动画结束后结算阵亡 */
         if (phase == 4
               && turnAdvanced) {
            Unit target;
            for (int i = 0; i < actors.size(); i++) {
               target = (Unit) actors.elementAt(i);
               target.spChange = 0;
               target.hpChange = 0;
               if (target.getStat(3, 0) == 0) {
                  target.knockedOut = true;
                  target.battle.enabled = false;
                  if (target.isPlayer) {
                     feedback.add(target.name
                           + "被消灭");
                  } else {
                     feedback.add(target.name
                           + "无法战斗");
                  }
               }
            }
            setMode(0);
            setPhase(0, 0);
            attackFrames = 0;
         }
      }
   }

   /**
    * Each call either waits out an attack's lead-in, shows the next effect frame, or applies the
    * outcome after the last frame and moves to phase 4. It returns false whenever a step ran.
    */
   private boolean runTurnStep(final boolean advanceFrame,
         final int effectId) {
      /** 载入特效图片 */
      if (this.effectLoaded == false) {
         this.clearTempSprites();
         int frameCount = GameData.getFrameCount(effectId);
         for (int i = 0; i < frameCount; i++) {
            byte[] imageIds = GameData.getFrame(effectId, i);
            if (imageIds != null) {
               for (int j = 0; j < imageIds.length; j += 5) {
                  byte sId = imageIds[j];
                  if (GameData.isLoaded(sId + 4000) == false) {
                     GameData.getEffectSheet(sId);
                     tempSprites.add(new Integer(sId + 4000));
                  }
               }
            }
         }
         this.effectLoaded = true;
      }

      // Attacks by isPlayer units wait until attackFrames reaches 7. Since update starts it at 1,
      // that means six calls before the first frame.
      int delayFrames = pendingUnit.isPlayer ? 7 : 1;
      boolean result = advanceFrame;
      if (this.phase != 1
            || ++attackFrames >= delayFrames) {
         if (this.effectStep >= GameData.getFrameCount(effectId)) {
            switch (this.phase) {
            case 1:
               // The attack result is applied only on a hit. The attacker always gets a bounce
               // offset of 5.
               if (actorFlags[0] > 0) {
                  Unit unit = (Unit) actors.elementAt(0);
                  unit.applyAttack(pendingUnit, actorFlags[0]);
                  unit.battle.setState(5);
               }

               pendingUnit.battle.bounceOffset = 5;
               break;
            case 2:
               this.useItem();
               break;
            case 3:
               this.consumeItem();
               break;
            default:
               break;
            }
            this.pendingUnit.battle.mode = 0;
            this.setPhase(4, 0);
            this.clearTempSprites();
            this.effectLoaded = false;
         } else {
            this.effectAnchor = GameData.getEffectAnchor(effectId);
            this.effectMode = GameData.getEffectMode(effectId);
            this.effectData = GameData.getFrame(effectId, this.effectStep);
            int frameAction;
            // A positive frame action sets a screen state such as shake or flash. A negative one
            // sets hit targets to the negated battle state and, outside attacks, missed targets to
            // state 4.
            if ((frameAction = GameData.getFrameAction(effectId, this.effectStep)) > 0) {
               this.setMode(frameAction);
            }
            if (frameAction < 0) {
               for (int i = 0; i < this.actors.size(); ++i) {
                  Unit target = (Unit) this.actors.elementAt(i);
                  if (this.actorFlags[i] > 0) {
                     target.battle.setState(-frameAction);
                  } else if (this.phase != 1) {
                     target.battle.setState(4);
                  }
               }
            }
         }
         result = false;
         effectStep++;
      }
      return result;
   }

   /**
    * Picks the living, non-fled unit with the highest turn value (stat 10, slot 4). When the best
    * value is 0, every unit's value is reloaded and statuses tick, and the search repeats. The
    * chosen unit's value is then spent.
    */
   private void selectNextActor() {
      Unit next;
      while (true) {

         next = (Unit) this.units.get(0);
         for (int i = 1; i < this.units.count; ++i) {
            Unit other = (Unit) this.units.get(i);
            if (!other.knockedOut
                  && !other.ranAway
                  && (other.getStat(10, 4) > next.getStat(10, 4)
                        || next.knockedOut
                        || next.ranAway)) {
               next = other;
            }
         }
         if (next.getStat(10, 4) != 0)
         {
            break;
         }
         /** 所有人行动值耗尽, 开始新回合 */
         for (int i = 0; i < this.units.count; ++i) {
            Unit unit = (Unit) this.units.get(i);
            unit.setStat(10, 4, unit.getBoostedStat(10),
                  true);
            unit.tickStatus(false);
         }
      }
      next.setStat(10, 4, 0, true);
      if (next.isPlayer) {
         try {
            // Blocks the calling thread for 300 ms before a scripted turn.
            Thread.sleep(300);
         } catch (Exception ex) {}
         Unit unit = next;
         if (this.canvas.battleType == 1
               && ItemsUtil.random(100) < unit.getBoostedStat(13)) {
            unit.ranAway = true;
            this.feedback.add((new StringBuffer()).append(unit.name)
                  .append(GameData.getString(GameData.STR_RAN_AWAY)).toString());
         } else
         {
            // skillIds acts as a script read at skillCursor. -1 flees; another negative value -N
            // picks one of the next N entries at random and moves the cursor past them. For
            // example, cursor 2 with -3 picks entry 3, 4 or 5 and ends at 6 after the wrap step.
            short skillId = unit.skillIds[unit.skillCursor];
            /** 负数: -1 逃走, 其它为随机跳转的范围 */
            if (skillId < 0) {
               if (skillId == -1) {
                  unit.ranAway = true;
                  this.feedback.add((new StringBuffer()).append(unit.name)
                        .append(GameData.getString(GameData.STR_RAN_AWAY)).toString());
                  this.pendingUnit = next;
                  return;
               }

               int range = -skillId;
               int pick = unit.skillCursor + ItemsUtil.random(range) + 1;
               unit.skillCursor += range;
               skillId = unit.skillIds[pick];
            }

            // Entry 0 attacks a random non-isPlayer unit. For skills, types below 22 aim at the
            // isPlayer side (one unit if even, all if odd) and others at the opposite side. An
            // unaffordable skill falls back to an attack.
            int actionType = skillId == 0 ? 1 : 2;
            int target = this.pickUnitIndex(false);
            if (actionType == 2) {
               FishItem skill;
               if ((skill = GameData.getItem(skillId)).params[2] <= unit
                     .getStat(5, 0)) {

                  if (skill.type < 22) {
                     target = skill.type % 2 == 0 ? this
                           .pickUnitIndex(true)
                        : -1;

                  } else {
                     target = skill.type % 2 == 0 ? this
                           .pickUnitIndex(false)
                        : -2;

                  }

               } else {
                  actionType = 1;
               }
            }
            unit.skillCursor = ++unit.skillCursor % unit.skillIds.length;
            this.currentUnit = unit;
            this.selectAction(actionType, target, false, skillId);
         }
      } else {
         // Non-isPlayer units choose through the menu, reset and placed on their last top-level
         // row.
         this.currentUnit = next;
         this.battleMenu.reset();
         this.battleMenu.setSelection(0, lastSelection[indexOfUnit(currentUnit)][0]);
      }

      this.pendingUnit = next;
   }

   /**
    * Applies the skill to each target that was hit, then subtracts its cost params[2] from the
    * caster's stat 5 even when every target missed.
    */
   private void useItem() {
      FishItem item = GameData.getItem(this.actionId);

      for (int i = 0; i < this.actors.size(); i++) {
         final Unit target = (Unit) this.actors.elementAt(i);
         if (this.actorFlags[i] > 0) {
            target.applyAction(pendingUnit, item);
            target.battle.setState(5);
         }
      }
      /** 扣除施法消耗 */
      pendingUnit.setStat(5, 0, -item.params[2], false);

   }

   /**
    * Applies growth to every target regardless of actorFlags, then takes one of the item away.
    */
   private void consumeItem() {
      FishItem item = GameData.getItem(this.actionId);

      for (int i = 0; i < actors.size(); i++) {
         Unit target;
         (target = (Unit) actors.elementAt(i)).applyGrowth(item);
         target.battle.setState(5);
      }

      GameData.addItemCount(item.id, -1);
   }

   /**
    * Draws, in reverse record order, the effect tiles whose layer byte equals renderLayer.
    * Positions depend on effectMode and effectAnchor, taken from the first target.
    */
   private void drawEffects(Graphics g,
         final int renderLayer)
   {
      if (this.effectData == null) {
         return;
      }

      for (int idx = this.effectData.length / 5 - 1; idx >= 0; --idx) {
         if (this.effectData[idx * 5 + 4] == renderLayer) {

            Unit target = (Unit) this.actors.elementAt(0);
            final int base = idx * 5;
            int x = this.effectData[base + 2];
            int y = this.effectData[base + 3];
            if (this.effectMode == 0)
            {
               TileSheet ts = GameData.getSprite(target.imageId);
               if (effectAnchor == 0)
               {
                  x += target.battle.posX + target.battle.drawX;
                  y += target.battle.posY + target.battle.drawY
                        - ts.getTileHeight() / 2;
               }
            } else if (this.effectAnchor == 0) {
               if (target.battle.drawX == 0 && target.battle.drawY == 0) {
                  x += target.battle.posX;
                  y += target.battle.posY;
               } else {
                  x += target.battle.drawX;
                  y += target.battle.drawY;
               }
            } else if (target.isPlayer) {
               x += this.leftMargin + 120 - 54;
               y += this.gridBottom - this.gridRowGap - 20;
            } else {
               x += ScreenConfig.width - 120 - this.leftMargin + 54;
               y += this.gridBottom - this.gridRowGap - 20;
            }

            TileSheet sheet;
            if ((sheet = GameData.getEffectSheet(this.effectData[base])) != null) {
               sheet.drawTileAt(g, this.effectData[base + 1], x, y);
            }
         }
      }

   }

   /**
    * Draws units whose anchorX equals row, in reverse list order. highlightMode 1 hides
    * pendingUnit and 2 hides pendingUnit's side; with draw false nothing is painted.
    */
   private void drawUnitsRow(final Graphics g, final int row,
         boolean draw) {
      Unit unit;
      for (int idx = units.count - 1; idx >= 0; --idx) {
         if ((unit = (Unit) units.get(idx)).battle.anchorX == row
               && (highlightMode < 2 || pendingUnit.isPlayer != unit.isPlayer)
               && (highlightMode != 1 || unit != pendingUnit)) {
            if (unit.isPlayer && draw) {
               unit.battle.paint(g);
            } else if (!unit.isPlayer && draw) {
               unit.battle.paint(g);
            }
         }
      }
   }

   public final void paint(final Graphics g) {

      // Flash states 7-10 each toggle the map off or on and remember their colour; 11 and 12
      // toggle unit hiding. Either way the state returns to 0 the same frame.
      if (this.state == 7
            || this.state == 10
            || this.state == 8
            || this.state == 9) {
         this.flashing = !this.flashing;
         flashType = state;
         this.setMode(0);
      }
      if (this.state == 11
            || this.state == 12) {
         this.highlightMode = this.highlightMode > 0 ? 0
               : this.state == 11 ? 1 : 2;
         this.setMode(0);
      }

      g.setClip(0, 0, ScreenConfig.width,
         ScreenConfig.height);
      // The backdrop colour stays from the last flash state. While flashing, the map is not drawn
      // over it, so that colour fills the screen.
      switch (this.flashType) {
      case 7:
         g.setColor(0);
         break;
      case 8:
         g.setColor(0xffffff);
         break;
      case 9:
         g.setColor(0xff0000);
         break;
      case 10:
         g.setColor(0x0000ff);
         break;
      default:
         break;
      }
      g.fillRect(0, 0, ScreenConfig.width,
       ScreenConfig.height);
      if (!this.flashing) {
         if (this.state == 2) {
            /** 震屏 */
            if (this.frameTick << 1 >= shakeOffsets.length) {
               this.setMode(0);
            } else {
               this.drawMapTile(g, shakeOffsets[this.frameTick << 1], shakeOffsets[(this.frameTick << 1) + 1]);
            }
         }

         if (this.state != 2) {
            this.drawMapTile(g, 0, 0);
         }
      }

      // Rows -1 to 2 are drawn back to front. Effect layers follow the first target's row when
      // anchored to it: with anchorX 1, layer 1 draws after row 1.
      for (int idx = 0; idx < 4; ++idx) {
         drawUnitsRow(g, idx - 1, true);
         drawUnitsRow(g, idx - 1, false);

         if (phase != 0)
         {
            final Unit first = (Unit) this.actors.elementAt(0);
            if (this.effectAnchor == 0) {
               this.drawEffects(g, idx - first.battle.anchorX);
            } else {
               this.drawEffects(g, idx);
            }
         }
      }

      {

         /** 队员状态栏 */
         final int depth = this.battleMenu.depth;
         int unitStep = 0;
         final int step = this.slotWidth + 1;
         int y;
         Unit member;

         final TileSheet digits = GameData.getSprite(6051);

         final TileSheet barIcons = GameData.getSprite(6032);

         final int barWidth = barIcons.getTileWidth() - 4;

         // One status card per party member, slotWidth wide and laid out at slotWidth + 1 steps.
         for (int idx = 0; idx < this.canvas.party.size(); ++idx) {
            member = (Unit) (this.canvas.party.elementAt(idx));

            /** 正在选择指令的角色上移 */
            if (member == this.currentUnit
                  && depth
                     == 0)
            {
               y = this.menuY
                     - this.hintHeight;

            } else
            {
               y = this.menuY;
            }
            GraphicsUtil.fillBox(g, unitStep, y, this.slotWidth, this.menuHeight,
               0);
            GraphicsUtil.drawBorder(g, unitStep, y, this.slotWidth, this.menuHeight,
               0);

            final int hp = member.getStat(3, 0);
            final int maxHp = member.getStat(2, 3);

            final TileSheet ts = GameData
                  .getSprite(3000 + member.typeId + 20);

            ts.drawTile(g, unitStep + (this.slotWidth -
                  ts.getTileWidth()) / 2, y + 4);

            barIcons.drawTileAt(g, 0, unitStep + 4,
               y + 7 + 22);
            barIcons.drawTileAt(g, 1, unitStep + 4,
               y + 7 + 30);

            if (hp > 0) {
               /** 血量低于30%时闪烁 */
               if ((hp * 100 / maxHp) < 30
                     && this.animTick / 4 % 2 == 1)
               {
                  GraphicsUtil.drawBlinkBar(member, g,
                           unitStep + 4 + 2,
                     y + 7 + 22 + 1, barWidth, 3);
               } else
               {
                  GraphicsUtil.drawCardBar(member, true, g,
                           unitStep + 4 + 2,
                     y + 7 + 22 + 1, barWidth, 3);
               }
            }

            // Counts the health digits so the number ends at the bar's right edge. For example,
            // 250 has 3 digits and starts 3 digit widths left of barWidth; values of 10000 or more
            // still count as 4.
            int hpCount = 0, spCount = 0;
            if (hp / 1000 > 0) {
               hpCount = 4;
            } else if (hp / 100 > 0) {
               hpCount = 3;
            } else if (hp / 10 > 0) {
               hpCount = 2;
            } else {
               hpCount = 1;
            }
            GraphicsUtil
                  .drawCardStat(member, true, true, g,
                     digits,
                        unitStep + barWidth - hpCount
                           * digits
                           .getTileWidth(),
                  y + 7 + 22 - 2);

            final int sp = member.getStat(5, 0);
            GraphicsUtil.drawCardBar(member, false, g, unitStep + 4 + 2,
               y + 7 + 30 + 1, barWidth, 3);

            if (sp / 1000 > 0) {
               spCount = 4;
            } else if (sp / 100 > 0) {
               spCount = 3;
            } else if (sp / 10 > 0) {
               spCount = 2;
            } else {
               spCount = 1;
            }
            GraphicsUtil
                  .drawCardStat(member, false, true, g,
                     digits, unitStep + barWidth
                        - spCount
                           * digits
                           .getTileWidth(),
                  y + 7 + 30 - 2);
            unitStep += step;
         }
      }

      g.setClip(0, 0, ScreenConfig.width,
         ScreenConfig.height);
      // Auto and retreat modes rewrite the banner every frame, so it stays up while either is on.
      if (this.menuChoice == 1) {
         this.banner = GameData
               .getString(GameData.STR_AUTO);
      } else if (this.menuChoice == 2) {
         this.banner = GameData
               .getString(GameData.STR_RETREAT);
      }

      if (this.banner != null) {

         GraphicsUtil
               .fillBox(g, 0, 0, ScreenConfig.width,
                  ScreenConfig.fontHeight
                  + 4, 0);
         GraphicsUtil.drawText(this.banner,
            ScreenConfig.width - 8, 0, 1, g,
               (ScreenConfig.width - GraphicsUtil
                     .stringWidth(this.banner)) / 2,
            2,
               ScreenConfig.textOutline);
         GraphicsUtil
               .drawBorder(g, 0, 0, ScreenConfig.width,
                  ScreenConfig.fontHeight
                  + 4, 0);
      }
      // The log box shares its top edge with bottomBarY and shows at most the first four queued
      // lines.
      if (this.eventQueue.count > 0) {
         /** 战斗信息, 每页4行 */
         final int rectWidth = ScreenConfig.width;
         final int rectY = ScreenConfig.height
               - (ScreenConfig.fontHeight
                     << 2) - 8;

         GraphicsUtil.fillBox(g, 0,
            rectY,
                  rectWidth,
                  (ScreenConfig.fontHeight << 2) + 8, 1);
         g.setColor(0xffffff);
         for (int line = 0; line < 4 && line < this.eventQueue.count; ++line) {
            String text = (String) this.eventQueue
                  .get(line);
            GraphicsUtil.drawText(text,
               rectWidth, 0, 1, g, 7,
                  rectY + 4
                     + line
                        * ScreenConfig.fontHeight,
               ScreenConfig.textOutline);
         }

         GraphicsUtil
               .drawBorder(g, 0, rectY,
                  rectWidth,
                  (ScreenConfig.fontHeight << 2) + 8, 0);

         /** 翻页箭头 */
         GameData
               .getSprite(6030)
               .drawTile(
                  g,
                  ScreenConfig.width / 2 - 5,
                  ScreenConfig.height - 12 + this.animTick % 4);
      }
      if (this.currentUnit != null) {
         this.battleMenu.paint(this, g);
      }

      /** 全屏闪色 */
      int r = 0, a = 0;
      // States 3-6 paint one frame of solid colour over everything, then return to state 0.
      switch (this.state) {
      case 3:
         r = 1;
         a = 0;
         break;
      case 4:
         r = 1;
         a = 16777215;
         break;
      case 5:
         r = 1;
         a = 16711680;
         break;
      case 6:
         r = 1;
         a = 255;
         break;
      default:
         break;
      }

      if (r != 0) {
         g.setColor(a);
         g.setClip(0, 0, ScreenConfig.width,
            ScreenConfig.height);
         g.fillRect(0, 0, ScreenConfig.width,
            ScreenConfig.height);
         this.setMode(0);
      }

      // Advanced once per paint; the shake reads it as its frame counter.
      ++this.frameTick;
      GraphicsUtil.drawSoftKeys(g, ScreenConfig.height);
   }

   /**
    * NestedMenu calls this while painting. idx 0 draws the command icon strip. The target list
    * draws arrows and a health readout. Skill and item lists draw the selected entry's
    * description. Returns true only for the strip and, when a cursor unit is found, for the target
    * list.
    */
   public final boolean handleOverlay(Graphics g, int idx) {
      int layer = battleMenu.depth;
      int listId = this.battleMenu
            .getFrameValue(layer, (byte) 0);
      if (idx == 0) {
         /** 指令栏 */
         GraphicsUtil.fillBox(g, 0, this.hintY,
            ScreenConfig.width,
            this.hintHeight, 1);
         GraphicsUtil.drawBorder(g, 0, this.hintY,
            ScreenConfig.width,
            this.hintHeight, 0);

         final int baseY1 = this.hintY +
               (this.hintHeight
                     -
                     ScreenConfig.iconHeight)
               / 2 + 1;

         final TileSheet at = GameData
               .getSprite(6045),
               sp = GameData
               .getSprite(6075);

         // Four equal columns. With width 240 each is 60 wide, and every icon is centred in its
         // column; the selected one gets a highlight tile behind it.
         final int gap = ScreenConfig.width / 4;
         final int cx = (gap - at.getTileWidth()) / 2;
         final int cy = (sp
               .getTileWidth()
               -
               at.getTileWidth())
               / 2,
               cy2 = (sp
                     .getTileHeight()
                     -
                     at.getTileHeight())
                     / 2 + 1;
         final int selected = this.battleMenu.getFrameValue(0, (byte) 1);

         for (int i = 0; i < 4; ++i) {
            final int ca = cx + gap * i;
            if (i == selected) {
               sp.drawTile(g, ca - cy, baseY1 - cy2);
            }
            at.drawTileAt(g, i, ca, baseY1);
         }
         return true;
      }
      if (listId != 2 && listId != 1) {
         if (listId == 3) {
            MenuItem item = this.battleMenu
                  .getItem(layer);
            Unit cursorUnit;
            if ((cursorUnit = (Unit) this.units
                  .get(item.index)) != null) {
               TileSheet slotTile = GameData.getSprite(6039);

               final int selected = this.battleMenu
                     .getFrameValue(layer,
                           (byte) 1);
               Unit target;
               MenuItem menuItem;

               /** 目标指示箭头 */
               for (int i = 0; i < this.targetMenu.size(); ++i) {
                  menuItem = (MenuItem) this.targetMenu
                        .elementAt(i);
                  target = (Unit) this.units.get(menuItem.index);
                  // A group action flags the target frame, so every listed target gets an arrow;
                  // otherwise only the selected one does. The arrows bob with animTick.
                  if (this.battleMenu.frameFlags[layer] ||
                        i == selected) {
                     final TileSheet ts = GameData
                           .getSprite(target.imageId);
                     final int d = this.animTick / 2 % 4;
                     slotTile.drawTileAt(
                        g,
                        cursorUnit.isPlayer ? 1 : 0,
                        cursorUnit.isPlayer ? target.battle.posX
                        + ts.getTileWidth()
                        / 2
                        + d : target.battle.posX
                        - 24
                        - slotTile.getTileWidth()
                        - d,
                        target.battle.posY
                        - ts.getTileHeight() /
                        2);
                  }
               }

               g.setClip(0, 0, ScreenConfig.width,
                  ScreenConfig.height);
               if (cursorUnit.isPlayer) {
                  final boolean expand = this.battleMenu.frameFlags[idx];
                  String rightWinName = expand ? "全体法术" : cursorUnit.name;
                  Vector rightWinMenu = this.battleMenu.items[this.battleMenu.frames[idx << 2]];
                  final int barWidth = GraphicsUtil.stringWidth(
                     "一二三四五")
                     + 6;

                  final int barTop = ScreenConfig.fontHeight
                        + 4;

                  GraphicsUtil.drawBox(g, 2, 1, barWidth - 3);

                  GraphicsUtil.drawText(rightWinName, 0, 0,
                     0, g, 5, 4, ScreenConfig.textOutline);

                  /** 目标血条 */
                  if (expand) {
                     for (int i = 0; i < rightWinMenu.size(); ++i) {
                        menuItem = (MenuItem) rightWinMenu
                              .elementAt(i);
                        target = (Unit) this.units
                              .get(menuItem.index);
                        final int maxHp = target
                              .getStat(2, 3);
                        final int hp = target
                              .getStat(3, 0);

                        // Filled width scales health to the bar; for example 30 of 120 on a
                        // 61-pixel bar fills 30 * 60 / 120 = 15.
                        drawBar(g, hp
                              * (barWidth - 1)
                              / maxHp,
                           barWidth - 1, 2,
                           barTop + 1 + i
                                 * 5);
                     }
                  } else
                  {
                     final int maxHp = cursorUnit.getStat(2, 3);
                     final int hp = cursorUnit.getStat(3, 0);

                     drawBar(g, hp
                           * (barWidth - 1)
                           / maxHp,
                        barWidth - 1, 2,
                        barTop + 1);
                  }
                  g.setClip(0, 0, ScreenConfig.width,
                     ScreenConfig.height);
               }
               return true;
            }
         }
         return false;
      }

      /** 技能/物品说明 */
      MenuItem entry = this.battleMenu.getItem(idx);
      if (entry == null) {
         return false;
      }

      final FishItem item = (FishItem) this.itemList
            .elementAt(entry.index);
      if (item != null) {
         GraphicsUtil
               .drawBox(
                  g,
                  3,
                  0,
                  ScreenConfig.width - 6);
         GraphicsUtil.drawText(item.description,
            ScreenConfig.width - 16,
            0, 1, g,
               8, 3,
            ScreenConfig.textOutline);
      }
      return false;
   }

   /**
    * Draws an outline, a background strip, then the fill; fillWidth is expected to stay within
    * width.
    */
   private static void drawBar(Graphics g, int fillWidth,
         int width, int x, int y) {
      /** 背景 */
      g.setColor(3606022);
      g.drawRect(1, y - 1, width + 1, 3);
      g.setColor(10032652);
      g.fillRect(2, y, width, 2);
      /** HP */
      g.setColor(15255650);
      g.fillRect(2, y, fillWidth, 2);
   }

   /**
    * Custom drawing only for skill entries marked unusable (state -1): icon params[0] and the name
    * in a dimmed colour. Returns true only then.
    */
   public final boolean drawPart(Graphics g, int depth,
         MenuItem item, int row, int itemX, int itemY) {
      FishItem consumable;
      if (this.battleMenu.getFrameValue(depth, (byte) 0) == 1
            && (consumable = (FishItem) this.itemList
                  .elementAt(item.index)) != null
            && item.state == -1) {
         /** 不可用的技能单独绘制 */
         short[] icon = consumable.params;
         int textOffset = 0;
         TileSheet icons;
         if (icon != null && (icons = GameData
               .getSprite(6046))
               != null) {
            icons.drawTileAt(g, icon[0],
               itemX - 1, itemY + 1);
            textOffset = icons.getTileWidth() + 2;
         }
         if (ScreenConfig.textOutline) {
            g.setColor(8623288);
         } else {
            g.setColor(1976379);
         }
         GraphicsUtil.drawString(g, consumable.name,
            itemX + textOffset, itemY,
            ScreenConfig.textOutline);
         return true;
      }
      return false;
   }

   /**
    * Right-aligns a number inside the list: the cost params[2] for skills, the owned count for
    * items.
    */
   public final void drawAt(Graphics g, int depth,
         MenuItem menuItem, int x, int y) {
      final int listId = this.battleMenu.getFrameValue(
         depth, (byte) 0);
      final int offset = this.battleMenu.innerWidth - this.battleMenu.scrollMarkWidth - 6;
      if (listId == 1) { /** 技能消耗 */
         g.setColor(16777215);
         GraphicsUtil
               .drawNumber(
                     ((FishItem) this.itemList
                           .elementAt(menuItem.index)).params[2],
                     false, 2,
                     g,
                     x + offset,
                     y);
         return;
      }
      if (listId == 2) { /** 物品数量 */
         GraphicsUtil.drawNumber(
            ((FishItem) this.itemList.elementAt(menuItem.index)).count,
            false, 2, g, x + offset, y);
         return;
      }
   }

   /**
    * Only the frame at the menu's current depth counts as shown.
    */
   public final boolean isFrameShown(int depth) {
      if (this.battleMenu.depth != depth) {
         return false;
      }
      return true;
   }

   /**
    * Renders the whole map into the shared buffer once, then copies the screen-sized area shifted
    * by x and y for the shake. If the tileset is missing, the flag is already cleared and no retry
    * happens.
    */
   private void drawMapTile(Graphics g, int x, int y) {
      if (this.needsRedraw) {
         this.needsRedraw = false;
         final TileSheet ts;
         if ((ts = GameData.getSprite(this.canvas.map.tilesetId)) != null) {

            GraphicsUtil.prepareBuffer();

            GraphicsUtil.renderTiles(ts, this.mapData, 0, 0, this.mapWidth, 0, 0, this.mapWidth,
               this.mapHeight);

         }
      }
      g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);

      GraphicsUtil.drawBuffer(g, x, y, x, y,
         ScreenConfig.width,
         ScreenConfig.height);
   }

   /**
    * Releases every recorded effect sheet, then empties the list so the next effect starts with
    * none recorded.
    */
   private void clearTempSprites() {
      while (this.tempSprites.count > 0) {
         GameData
               .releaseSprite(((Integer) this.tempSprites
                     .poll()).intValue());
      }
      System.gc();
      this.tempSprites.clear();
   }
}
