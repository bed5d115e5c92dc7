/*
 * Runs a mini-game loaded from a binary level record. setActive(true) reads the level, map and
 * sprite sheets and resets play, and setActive(false) releases them. update drives a four-phase
 * state machine (wait for a key, play, short pause, result panel), and paint draws whichever phase
 * is current. During play, scheduled objects spawn in list order into a six-slot pool and drift
 * with a shared velocity. They leave the pool when they exit the bounds or touch the player's hit
 * box, and a touch changes lives or distance. On exit it sets the canvas battle result and goes
 * either to the map stage or to the title scene.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Mini-game scene driven by serialized level data. Handles object spawning,
 * player movement and pickups, map rendering, and win/loss flows.
 */
public final class GameLevel extends GameScene {
    private String winText;
    private String loseText;
    private String savedMusic;
    private boolean won;
    /**
     * Phase shared by update and paint: 0 waits for a key, 1 is play, 2 is a short pause after the
     * outcome, 3 shows the result panel.
     */
    private byte state;
    /**
     * Player motion mode: 0 stands until key 2 starts a jump, 1 is airborne under gravity, 2 and 3
     * stand, 4 walks with x decreasing and 5 walks with x increasing.
     */
    private byte playerState;
    /**
     * Play rectangle as x, y, width, height; right and bottom edges are x+width and y+height.
     */
    private short[] levelBounds;
    /**
     * Ticks spent in the current phase; during play it is the spawn clock compared with each
     * object's field 0.
     */
    private int stateTimer;
    private String mapId;
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    private boolean mapLoaded;
    /**
     * Sum of kind-1 pickup amounts; an untimed level is won once it reaches goal.
     */
    private short distance;
    private short goal;
    /**
     * True means the level is won by outlasting every scheduled object; false means distance must
     * reach goal before the objects run out.
     */
    private boolean timed;
    private short lives;
    private byte startLives;
    /**
     * Width/height pairs, selected by an object's 1-based field 2.
     */
    private byte[] spriteSizes;
    /**
     * x/y pairs, selected by an object's 1-based field 1.
     */
    private short[] spawnPoints;
    /**
     * Per-tick direction shared by all objects, multiplied by each object's own speed field.
     */
    private byte velocityX;
    private byte velocityY;
    private short enemyCount;
    /**
     * Index of the next object to spawn; spawning only ever advances it by one.
     */
    private short nextEnemy;
    /**
     * Fields as this class uses them: 0 spawn tick, 1 spawn point (1-based), 2 size entry
     * (1-based), 3 speed, 4 kind (0 lives, 1 distance), 5 amount, 6 sprite frame (1-based).
     */
    private int[] enemyData;       // seven ints per object
    private byte maxActive;
    private short[] activeEnemies; // per slot: object index + 1 (0 = free), x, y
    private byte activeCount;
    private boolean hasPlayer;
    /**
     * x and y offset from the player's top-left corner, then width and height.
     */
    private byte[] hitBox;
    private short startX;
    private short startY;
    private short playerX;
    private short playerY;
    private byte speedX;
    private byte jumpSpeed;
    private byte gravity;
    /**
     * Vertical speed while airborne; it starts at jumpSpeed and gains gravity each tick.
     */
    private short jumpVel;
    private int enemySpriteId;
    private byte frameWidth;
    private byte frameHeight;
    private int playerSpriteId;
    private byte playerWidth;
    private byte playerHeight;
    private TileSheet enemySheet;
    private TileSheet playerSheet;
    /**
     * Index into animFrames rather than a tile number; paint adds the looked-up value to a base
     * tile chosen by motion mode.
     */
    private int animFrame;
    private int animLength;
    private byte[] animFrames;
    private byte extraX;
    private byte extraY;
    private byte extraW;
    private byte extraH;
    /**
     * Chooses the pickup effect sheet and its offset pair in faceOffsets; -1 hides the effect.
     */
    private byte facing;
    private int tick;
    /**
     * x/y pairs stepped once per painted frame, giving a four-frame effect.
     */
    private byte[] hitOffsets;
    private byte[] faceOffsets;
    private int offsetIndex;
    private int effectX;
    private int effectY;
    /**
     * 0 none, 1 one-frame full-screen fill, 2 a number that moves by flashOffsets.
     */
    private byte overlayType;
    private byte overlayStep;
    /**
     * Vertical shift for the overlay-2 number, one entry per painted frame.
     */
    private static byte[] flashOffsets = {0, -7, -10, 0, -3, -5, 0, 0};
    /**
     * Amount from the last positive distance pickup, drawn by overlay 2.
     */
    private int damage;

    /**
     * Sets only fixed tables and texts; level data is read later by setActive(true).
     */
    public GameLevel(GameCanvas canvas) {
        super(canvas);
        levelBounds = new short[4];
        hitBox = new byte[4];
        maxActive = 6;
        // Walk cycle over three tiles: 0, 1, 2, 1, then it repeats.
        animFrames = new byte[] {0, 1, 2, 1};
        animLength = animFrames.length;
        hitOffsets = new byte[] {0, 0, 0, -3, 0, -6, 0, -8};
        faceOffsets = new byte[] {0, -16, 16, 0, 0, 16, -16, 0};
        // Texts for the state-3 panel, wrapped at 120 pixels when drawn.
        winText = "\u606d\u559c\u8fc7\u5173\uff01\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3002";
        loseText = "\u6311\u6218\u5931\u8d25\u3002\u6309\u786e\u5b9a\u952e\u91cd\u8bd5\uff0c\u5176\u4ed6\u952e\u79bb\u5f00\u3002";
    }

    /**
     * Activation loads everything and raises the canvas counters that the exit branches in update
     * lower again; deactivation drops sheets and arrays and sets returnToMap.
     */
    public final void setActive(boolean active) {
        if (active) {
            // Saved so deactivation can resume this track; when none was saved, music is paused
            // instead.
            savedMusic = MusicPlayer.getCurrentName();
            MusicPlayer.pause();
            // The index is fixed at 0, so every activation reads level_0.bin.
            ItemsUtil.openResource("/mini/", new StringBuffer().append("level_").append(0).append(".bin").toString());
            DataInputStream input = ItemsUtil.input;

            try {
                // The fields must be read in exactly this order, because optional blocks and
                // counts decide where each later field sits in the stream.
                this.levelBounds[0] = input.readShort();
                this.levelBounds[1] = input.readShort();
                this.levelBounds[2] = input.readShort();
                this.levelBounds[3] = input.readShort();
                // A null mapId turns off both map loading and map drawing.
                if (input.readBoolean()) {
                    this.mapId = input.readUTF();
                } else {
                    this.mapId = null;
                }

                this.goal = input.readShort();
                this.timed = input.readBoolean();
                this.startLives = input.readByte();
                byte spriteCount = input.readByte();
                // Two bytes per entry; for example, a count of 3 gives six bytes, with widths at
                // even indexes and heights at odd ones.
                this.spriteSizes = new byte[spriteCount << 1];

                for (int index = 0; index < spriteCount << 1; index += 2) {
                    this.spriteSizes[index] = input.readByte();
                    this.spriteSizes[index + 1] = input.readByte();
                }

                byte spawnCount = input.readByte();
                this.spawnPoints = new short[spawnCount << 1];

                for (int index = 0; index < spawnCount << 1; index += 2) {
                    this.spawnPoints[index] = input.readShort();
                    this.spawnPoints[index + 1] = input.readShort();
                }

                this.velocityX = input.readByte();
                this.velocityY = input.readByte();
                String sheetName = input.readUTF();
                // The number after the first underscore is added to 1000; for example, a name
                // ending "_5" gives sprite id 1005.
                this.enemySpriteId = 1000 + Integer.parseInt(sheetName.substring(sheetName.indexOf("_") + 1));
                this.frameWidth = input.readByte();
                this.frameHeight = input.readByte();
                this.enemyCount = input.readShort();
                // Objects are stored in list order; spawning stops at the first object whose tick
                // has not come, so later ones wait behind it.
                this.enemyData = new int[this.enemyCount * 7];

                for (int index = 0; index < this.enemyCount; index++) {
                    this.enemyData[index * 7] = input.readInt();
                    this.enemyData[index * 7 + 1] = input.readInt();
                    this.enemyData[index * 7 + 2] = input.readInt();
                    this.enemyData[index * 7 + 3] = input.readInt();
                    this.enemyData[index * 7 + 4] = input.readInt();
                    this.enemyData[index * 7 + 5] = input.readInt();
                    this.enemyData[index * 7 + 6] = input.readInt();
                }

                this.hasPlayer = input.readBoolean();
                if (this.hasPlayer) {
                    this.startX = input.readShort();
                    this.startY = input.readShort();
                    this.speedX = input.readByte();
                    this.jumpSpeed = input.readByte();
                    // Fills all four hit-box bytes; gravity keeps its previous value when the flag
                    // is false.
                    input.read(this.hitBox);
                    if (input.readBoolean()) {
                        this.gravity = input.readByte();
                    }

                    String playerName = input.readUTF();
                    this.playerSpriteId = 1000 + Integer.parseInt(playerName.substring(playerName.indexOf("_") + 1));
                    this.playerWidth = input.readByte();
                    this.playerHeight = input.readByte();
                    this.playerState = input.readByte();
                }

                // This block is read and discarded only so the stream stays aligned for the fields
                // after it.
                if (input.readBoolean()) {
                    input.readShort();
                    input.readShort();
                    input.readUTF();
                    input.readByte();
                    input.readByte();
                    input.readByte();
                    input.readByte();
                }

                // Extra rectangle; its fields keep their earlier values when the flag is false.
                if (input.readBoolean()) {
                    this.extraX = input.readByte();
                    this.extraY = input.readByte();
                    this.extraW = input.readByte();
                    this.extraH = input.readByte();
                }
            } catch (Exception ex) {
            }

            ItemsUtil.closeResource();
            // loadMap needs mapId and the sprite ids read above, and resetLevel takes lives from
            // startLives, so both must follow the read.
            loadMap();
            this.resetLevel();
            // The exit branches in update's state 3 undo both increments.
            canvas.sceneLevel++;
            canvas.busyCount++;
        } else {
            enemySheet = null;
            this.playerSheet = null;
            // Releases the object and player sheets plus the fixed ids that paint and loadMap
            // request.
            GameData.releaseSprite(this.enemySpriteId);
            GameData.releaseSprite(this.playerSpriteId);
            GameData.releaseSprite(6073);
            GameData.releaseSprite(6074);
            GameData.releaseSprite(6055);
            GameData.releaseSprite(2012);
            GameData.releaseSprite(6072);
            GameData.releaseSprite(6076);
            GameData.releaseSprite(6032);
            GameData.releaseSprite(6037);
            this.spriteSizes = null;
            this.spawnPoints = null;
            this.enemyData = null;
            System.gc();
            // Deactivation resets the static flag to true, so an exit to the title has to be
            // requested again for each run.
            returnToMap = true;
        }

        // One track plays during the scene; on exit the saved track returns, or music pauses if
        // none was saved.
        if (active) {
            MusicPlayer.play("10.mid", -1);
        } else if (savedMusic != null) {
            MusicPlayer.play(savedMusic, -1);
        } else {
            MusicPlayer.pause();
        }

    }

    /**
     * Play runs in this order each tick: outcome check, pickups, bounds removal and movement,
     * spawning, then player input.
     */
    public final void update() {
        this.tick++;
        switch (this.state) {
        case 0:
            // Any key ends the intro; -1 means no key is down.
            if (KeyInput.getKey() != -1) {
                this.state = 1;
                return;
            }
            break;
        case 1: {
            int done;
            // Checks run in order, so an earlier rule wins over a later one; for example, an
            // untimed level that reaches goal is won even if lives hit zero on the same tick.
            if (this.timed && this.nextEnemy >= this.enemyCount && this.activeCount <= 0) {
                this.won = true;
                done = 1;
            } else if (!this.timed && this.distance >= this.goal) {
                this.won = true;
                done = 1;
            } else if (!this.timed && this.nextEnemy >= this.enemyCount && this.activeCount <= 0 && this.distance < this.goal) {
                this.won = false;
                done = 1;
            } else if (this.lives <= 0) {
                this.won = false;
                done = 1;
            } else {
                done = 0;
            }

            if (done != 0) {
                this.state = 2;
                this.stateTimer = 0;
                return;
            }

            // Counts only during play, so spawn ticks are measured from the end of the intro.
            this.stateTimer++;

            // pick up objects that overlap the player's hit box
            for (int slot = 0; slot < this.activeEnemies.length; slot += 3) {
                int enemy;
                // Slots store index+1, so a free slot gives -1 here and is skipped.
                if ((enemy = this.activeEnemies[slot] - 1) >= 0) {
                    int size = this.getEnemyValue(enemy, 2) - 1;
                    byte width = this.spriteSizes[size << 1];
                    byte height = this.spriteSizes[(size << 1) + 1];
                    // Object positions are centres; for example, x 50 with width 10 spans 45 to
                    // 55.
                    int left = this.activeEnemies[slot + 1] - width / 2;
                    int top = this.activeEnemies[slot + 2] - height / 2;
                    // The hit box hangs from the player's top-left corner, so it can be smaller
                    // than the sprite.
                    int boxX = this.playerX - this.playerWidth / 2 + this.hitBox[0];
                    int boxY = this.playerY - this.playerHeight / 2 + this.hitBox[1];
                    byte boxW = this.hitBox[2];
                    byte boxH = this.hitBox[3];
                    // Strict comparisons mean boxes that only share an edge do not count as
                    // touching.
                    if (left + width > boxX && left < boxX + boxW && top + height > boxY && top < boxY + boxH) {
                        int kind = this.getEnemyValue(enemy, 4);
                        int amount = this.getEnemyValue(enemy, 5);
                        // The effect anchors at the player's left edge, half a height above the
                        // sprite's top.
                        this.effectX = this.playerX - this.playerWidth / 2;
                        this.effectY = this.playerY - this.playerHeight;
                        // Kind 0 changes lives, and a loss also starts the full-screen overlay;
                        // kind 1 changes distance, and a gain starts the number overlay. Other
                        // kinds are removed with no effect.
                        if (kind == 0) {
                            this.lives += amount;
                            this.facing = (byte) (amount > 0 ? 2 : 3);
                            if (amount < 0) {
                                this.setOverlay((byte) 1);
                            }
                        } else if (kind == 1) {
                            this.distance += amount;
                            this.facing = (byte) (amount > 0 ? 0 : 1);
                            if (amount > 0) {
                                this.setOverlay((byte) 2);
                                this.damage = amount;
                            }
                        }

                        // Freed here, so the movement loop below skips it on this tick.
                        this.activeEnemies[slot] = 0;
                        this.activeCount--;
                    }
                }
            }

            // drop objects that left the level bounds, then move the rest
            for (int slot = 0; slot < this.activeEnemies.length; slot += 3) {
                int enemy;
                if ((enemy = this.activeEnemies[slot] - 1) >= 0) {
                    int size = this.getEnemyValue(enemy, 2) - 1;
                    byte width = this.spriteSizes[size << 1];
                    byte height = this.spriteSizes[(size << 1) + 1];
                    int left = this.activeEnemies[slot + 1] - width / 2;
                    int top = this.activeEnemies[slot + 2] - height / 2;
                    // Uses the position before this tick's move, so an object leaves one tick
                    // after crossing the edge.
                    if (left < this.levelBounds[0] || top < this.levelBounds[1] || top + height > this.levelBounds[3] + this.levelBounds[1] || left + width > this.levelBounds[2] + this.levelBounds[0]) {
                        this.activeEnemies[slot] = 0;
                        this.activeCount--;
                    }

                    // Step equals shared velocity times the object's speed; for example, velocityY
                    // 2 and speed 3 move it 6 pixels per tick.
                    this.activeEnemies[slot + 1] += this.velocityX * this.getEnemyValue(enemy, 3);
                    this.activeEnemies[slot + 2] += this.velocityY * this.getEnemyValue(enemy, 3);
                }
            }

            // spawn objects whose time has come into free slots
            for (int index = this.nextEnemy; index < this.enemyCount && this.getEnemyValue(index, 0) <= this.stateTimer && this.activeCount < this.maxActive; index++) {
                int slot = 0;
                // activeCount below maxActive means a free slot exists, so the scan finds one.
                while (slot < this.maxActive * 3) {
                    if (this.activeEnemies[slot] > 0) {
                        slot += 3;
                        continue;
                    }
                    this.activeEnemies[slot] = (short) (index + 1);
                    // 1-based; for example, a field value of 2 reads spawnPoints[2] and
                    // spawnPoints[3].
                    int spawn = this.getEnemyValue(index, 1) - 1;
                    this.activeEnemies[slot + 1] = this.spawnPoints[spawn << 1];
                    this.activeEnemies[slot + 2] = this.spawnPoints[(spawn << 1) + 1];
                    this.activeCount++;
                    this.nextEnemy++;
                    break;
                }
            }

            // Key 2 starts a jump from mode 0, key 4 moves x down and key 5 moves x up.
            if (this.hasPlayer) {
                switch (this.playerState) {
                case 0:
                    if (KeyInput.isPressed(2)) {
                        this.playerState = 1;
                        this.jumpVel = this.jumpSpeed;
                        this.animFrame = 1;
                        break;
                    }
                    break;
                case 1:
                    this.playerY += this.jumpVel;
                    // Gravity is added after the move; for example, jumpSpeed -8 with gravity 1
                    // moves y by -8, then -7, and so on.
                    this.jumpVel = (short) (this.jumpVel + this.gravity);
                    // Landing is when the sprite's bottom reaches the bottom edge of the bounds; y
                    // then snaps back to startY.
                    if (this.playerY + this.playerHeight / 2 >= this.levelBounds[1] + this.levelBounds[3]) {
                        this.playerState = 0;
                        this.animFrame = 0;
                        this.playerY = this.startY;
                    }
                    break;
                case 2:
                case 3:
                    if (KeyInput.isPressed(4)) {
                        this.playerState = 4;
                        this.animFrame = 1;
                        break;
                    }

                    if (KeyInput.isPressed(5)) {
                        this.playerState = 5;
                        this.animFrame = 1;
                        break;
                    }
                    break;
                case 4:
                    if (KeyInput.isPressed(4)) {
                        this.playerX -= this.speedX;
                        ++this.animFrame;
                        if (this.animFrame >= this.animLength) {
                            this.animFrame = 0;
                        }

                        // Reaching the left edge undoes the step and drops back to standing mode
                        // 2.
                        if (this.playerX - this.playerWidth / 2 <= this.levelBounds[0]) {
                            this.playerX += this.speedX;
                            this.playerState = 2;
                            this.animFrame = 0;
                        }
                    } else if (KeyInput.isPressed(5)) {
                        this.playerState = 5;
                        this.animFrame = 1;
                    } else {
                        this.playerState = 2;
                        this.animFrame = 0;
                    }
                    break;
                case 5:
                    if (KeyInput.isPressed(4)) {
                        this.playerState = 4;
                        this.animFrame = 1;
                        break;
                    }

                    if (KeyInput.isPressed(5)) {
                        this.playerX += this.speedX;
                        ++this.animFrame;
                        if (this.animFrame >= this.animLength) {
                            this.animFrame = 0;
                        }

                        // Reaching the right edge undoes the step and drops back to standing mode
                        // 3.
                        if (this.playerX + this.playerWidth / 2 >= this.levelBounds[0] + this.levelBounds[2]) {
                            this.playerX -= this.speedX;
                            this.playerState = 3;
                            this.animFrame = 0;
                        }
                    } else {
                        this.playerState = 3;
                        this.animFrame = 0;
                    }
                    break;
                default:
                    break;
                }
            }

            return;
        }
        case 2:
            ++this.stateTimer;
            if (this.stateTimer >= ScreenConfig.stepDelay) {
                this.state = 3;
                return;
            }
            break;
        case 3:
            ++this.stateTimer;
            // Keys have no effect until twice stepDelay ticks have passed in this phase.
            if (this.stateTimer >= 2 * ScreenConfig.stepDelay) {
                // A win exits on any key; battleResult is 2 when lives end equal to the starting
                // count, otherwise 1.
                if (this.won && KeyInput.getKey() != -1) {
                    canvas.sceneLevel--;
                    canvas.busyCount--;
                    if (this.lives == this.startLives) {
                        canvas.battleResult = 2;
                    } else {
                        canvas.battleResult = 1;
                    }

                    // returnToMap chooses between the map stage script and the title scene.
                    if (returnToMap) {
                        canvas.runScript(new String[]{"stage", String.valueOf(GameCanvas.MAP), "0"}, true);
                        return;
                    }

                    canvas.switchScene(GameCanvas.TITLE, 1);
                    return;
                }

                // After a loss, key 6 restarts from the intro with a full reset, and any other key
                // quits with battleResult 0.
                if (!this.won && KeyInput.isPressed(6)) {
                    this.state = 0;
                    this.resetLevel();
                    KeyInput.clear();
                    return;
                }

                if (!this.won && KeyInput.getKey() != -1) {
                    KeyInput.clear();
                    canvas.sceneLevel--;
                    canvas.busyCount--;
                    canvas.battleResult = 0;
                    if (returnToMap) {
                        canvas.runScript(new String[]{"stage", String.valueOf(GameCanvas.MAP), "0"}, true);
                        return;
                    }

                    canvas.switchScene(GameCanvas.TITLE, 1);
                    return;
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Draws the background, the optional map band, then the layer for the current phase; phases 1
     * and 2 share the play view.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        GraphicsUtil.drawBackground(g, this.tick % 52, false);
        if (this.mapId != null) {
            // Tiles render into the buffer once after a load; clearing mapLoaded makes later
            // frames skip this step.
            if (this.mapLoaded) {
                GraphicsUtil.prepareBuffer();
                this.mapLoaded = false;
                TileSheet mapSheet;
                if ((mapSheet = GameData.getSprite(2012)) != null) {
                    GraphicsUtil.renderTiles(mapSheet, this.mapData, 0, 0, this.mapWidth, 0, 0, this.mapWidth, this.mapHeight);
                }
            }

            // The band shrinks on screens shorter than 224; for example, height 208 gives cut 16
            // and a 16-pixel band at y 192.
            int cut = 224 - ScreenConfig.height;
            g.setClip(0, 192, ScreenConfig.width, 32 - cut);
            GraphicsUtil.drawBand(g, 0, ScreenConfig.height - cut, ScreenConfig.width, 32 - cut);
        }

        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        switch (this.state) {
        case 0: {
            g.setColor(12368272);
            int lines = GraphicsUtil.countLines(null, ScreenConfig.width - 20);
            // Centres the box vertically: top = (height - 20 - lines*lineHeight) / 2.
            int top = (ScreenConfig.height - 20 - lines * ScreenConfig.lineHeight) / 2;
            GraphicsUtil.fillBox(g, 0, top, ScreenConfig.width, lines * ScreenConfig.lineHeight + 10, 1);
            GraphicsUtil.drawBorder(g, 0, top, ScreenConfig.width, lines * ScreenConfig.lineHeight + 10, 0);
            GraphicsUtil.drawText(null, ScreenConfig.width - 10, 0, 0, g, 10, top + 5, ScreenConfig.textOutline);
            return;
        }
        case 1:
        case 2: {
            for (int slot = 0; slot < this.activeEnemies.length; slot += 3) {
                int enemy;
                if ((enemy = this.activeEnemies[slot] - 1) >= 0) {
                    int size = this.getEnemyValue(enemy, 2) - 1;
                    byte width = this.spriteSizes[size << 1];
                    byte height = this.spriteSizes[(size << 1) + 1];
                    int left = this.activeEnemies[slot + 1] - width / 2;
                    int top = this.activeEnemies[slot + 2] - height / 2;
                    int frame = this.getEnemyValue(enemy, 6) - 1;
                    if (this.enemySheet != null) {
                        // Centres a frame larger than the object box over it; for example, frame
                        // width 24 and object width 16 shift left by 4.
                        int drawX = left - (this.frameWidth - width) / 2;
                        int drawY = top - (this.frameHeight - height) / 2;
                        this.enemySheet.drawTileAt(g, frame, drawX, drawY);
                    }
                }
            }

            if (this.hasPlayer) {
                int baseFrame = 0;
                // Base tile by mode: 0 and 1 use 0, modes 3 and 5 use 3 or 2, and modes 2 and 4
                // use 9 or 6, taking the larger value on a three-column sheet; the walk-cycle
                // value is then added.
                if (this.playerState != 2 && this.playerState != 4) {
                    if (this.playerState == 3 || this.playerState == 5) {
                        if (this.playerSheet.getColumns() == 3) {
                            baseFrame = 3;
                        } else {
                            baseFrame = 2;
                        }
                    }
                } else if (this.playerSheet.getColumns() == 3) {
                    baseFrame = 9;
                } else {
                    baseFrame = 6;
                }

                this.playerSheet.drawTileAt(g, baseFrame + this.animFrames[this.animFrame], this.playerX - this.playerWidth / 2, this.playerY - this.playerHeight / 2);
            }

            // Facings 0 and 2 share one sheet and 1 and 3 share another; -1 draws no effect.
            TileSheet effectSheet = null;
            switch (this.facing) {
            case 0:
            case 2:
                effectSheet = GameData.getSprite(6073);
                break;
            case 1:
            case 3:
                effectSheet = GameData.getSprite(6074);
                break;
            default:
                break;
            }

            if (effectSheet != null) {
                // drawTile always draws tile 0, placed with the facing offset plus the current bob
                // offset; after four frames the effect hides itself.
                effectSheet.drawTile(g, this.effectX + this.faceOffsets[this.facing << 1] + this.hitOffsets[this.offsetIndex << 1], this.effectY + this.faceOffsets[(this.facing << 1) + 1] + this.hitOffsets[(this.offsetIndex << 1) + 1]);
                if (++this.offsetIndex >= this.hitOffsets.length / 2) {
                    this.offsetIndex = 0;
                    this.facing = -1;
                }
            }

            // The results are discarded; these calls only request the sheets from GameData.
            GameData.getSprite(6076);
            GameData.getSprite(6032);
            GameData.getSprite(6037);
            byte shift = 0;
            switch (this.overlayType) {
            case 1:
                // Overlay 1 fills the screen over everything drawn on one frame, then clears
                // itself on the next frame without drawing.
                if (this.overlayStep < 1) {
                    g.setColor(16711680);
                    g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                    g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                    this.overlayStep++;
                    return;
                }

                this.setOverlay((byte) 0);
                return;
            case 2: {
                // Each frame takes the next shift; after the eighth, the overlay resets, and the
                // number is still drawn once more with shift 0.
                if (this.overlayStep < flashOffsets.length) {
                    shift = flashOffsets[this.overlayStep++];
                } else {
                    this.setOverlay((byte) 0);
                }

                TileSheet digits = GameData.getSprite(6055);
                GraphicsUtil.drawNumber(this.damage, 0, digits, g, this.effectX, this.effectY + shift);
                break;
            }
            default:
                break;
            }
            return;
        }
        case 3: {
            g.setColor(12368272);
            if (this.won) {
                // A 140-pixel panel centred horizontally, with text wrapped at 120 pixels and
                // inset by 10.
                int lines = GraphicsUtil.countLines(this.winText, 120);
                int top = (ScreenConfig.height - 20 - lines * ScreenConfig.lineHeight) / 2;
                GraphicsUtil.fillBox(g, (ScreenConfig.width - 140) / 2, top, 140, lines * ScreenConfig.lineHeight + 20, 1);
                GraphicsUtil.drawBorder(g, (ScreenConfig.width - 140) / 2, top, 140, lines * ScreenConfig.lineHeight + 20, 0);
                GraphicsUtil.drawText(this.winText, 120, 0, lines, g, (ScreenConfig.width - 140) / 2 + 10, top + 5, ScreenConfig.textOutline);
                return;
            }

            int lines = GraphicsUtil.countLines(this.loseText, 120);
            int top = (ScreenConfig.height - 20 - lines * ScreenConfig.lineHeight) / 2;
            GraphicsUtil.fillBox(g, (ScreenConfig.width - 140) / 2, top, 140, lines * ScreenConfig.lineHeight + 20, 1);
            GraphicsUtil.drawBorder(g, (ScreenConfig.width - 140) / 2, top, 140, lines * ScreenConfig.lineHeight + 20, 0);
            GraphicsUtil.drawText(this.loseText, 120, 0, lines, g, (ScreenConfig.width - 140) / 2 + 10, top + 5, ScreenConfig.textOutline);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Parses mapId as a number, so "07" opens /mapdata/7.map, then fetches the object sheet and,
     * when the level has a player, the player sheet.
     */
    private void loadMap() {
        if (this.mapId != null) {
            ItemsUtil.openResource("/mapdata/", new StringBuffer().append(Integer.parseInt(this.mapId)).append(".map").toString());
            DataInputStream input = ItemsUtil.input;

            try {
                // Header is width and height as ints and one skipped byte, then width*height tile
                // bytes read in full.
                this.mapWidth = input.readInt();
                this.mapHeight = input.readInt();
                input.readByte();
                this.mapData = new byte[this.mapWidth * this.mapHeight];
                input.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
                // Set only after a complete read, so paint renders tiles only from a full map.
                this.mapLoaded = true;
            } catch (Exception ex) {
            }

            ItemsUtil.closeResource();
        }

        this.enemySheet = GameData.getSprite(this.enemySpriteId);
        if (this.hasPlayer) {
            this.playerSheet = GameData.getSprite(this.playerSpriteId);
        }

    }

    /**
     * Restores per-attempt state for a first run or a retry while keeping the loaded level; a
     * fresh slot array empties the pool.
     */
    private void resetLevel() {
        this.distance = 0;
        this.lives = this.startLives;
        this.activeEnemies = new short[this.maxActive * 3];
        if (this.hasPlayer) {
            this.playerX = this.startX;
            this.playerY = this.startY;
            this.animFrame = 0;
        }

        this.stateTimer = 0;
        this.state = 0;
        this.nextEnemy = 0;
        this.activeCount = 0;
    }

    /**
     * Reads field 0 to 6 of an object from the flat seven-int records.
     */
    private int getEnemyValue(int enemy, int field) {
        return this.enemyData[enemy * 7 + field];
    }

    /**
     * Choosing an overlay restarts its frame counter at 0.
     */
    private void setOverlay(byte type) {
        this.overlayType = type;
        this.overlayStep = 0;
    }

    /**
     * Static and shared; when false, exits switch to the title instead of running the map stage
     * script.
     */
    public static boolean returnToMap = true;
}
