/*
 * Runs the main menu scene, beginning with a one-time sound prompt and then a nested menu of eight
 * lists. Before the prompt is answered, update and paint work only on soundMenu; answering sets
 * the static introFinished flag and starts the menu music. After that, update reads the current
 * list id and selected row from menuController and reacts when handleInput returns 2, by opening
 * lists, loading saves, running canvas scripts or changing settings. paint copies the background
 * that setActive drew into the shared buffer and animates the logo, then lets menuController
 * paint. menuController calls back into handleOverlay and isFrameShown to draw the selector and
 * the scrolling help and credits pages.
 */
package unnamed;

import engine.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单
 */
public final class MenuScreen extends GameScene {
    /**
     * Each vector is one list of menuController, in the order passed to it: update and
     * handleOverlay treat list id 0 as options, 1 saves, 2 help, 3 sound level, 4 proxy, 5
     * credits, 6 story and 7 gallery.
     */
    private Vector optionItems = new Vector();
    private Vector saveItems = new Vector();
    private Vector helpItems = new Vector();
    private Vector soundLevelItems = new Vector();
    private Vector proxyItems = new Vector();
    private Vector storyItems = new Vector();
    private Vector galleryItems = new Vector();
    private Vector creditsItems = new Vector();
    
    /**
     * Logo animation state: -1 waits, 0 slides the logo up, 1 bounces it, 2 holds it with animated
     * characters. setActive resets it to -1, and paint moves it to 0 on the 20th painted frame.
     */
    private byte introPhase;
    private int introY;
    private int introStep;
    private int introFrames;
    
    /**
     * Both items are shared instances; lockedItem is added once for every locked story or gallery
     * row, so all those rows are the same object.
     */
    private final MenuItem defaultItem = new MenuItem(GameData.getString(GameData.STR_EMPTY), GameData.getString(GameData.STR_EMPTY), -1);
    private final MenuItem lockedItem = new MenuItem(GameData.getString(GameData.STR_LOCKED), GameData.getString(GameData.STR_EMPTY), -1);
    
    /**
     * Rows that fit in the screen height minus 20, capped at 7. With height 208 and lineHeight 16
     * that is 188/16 = 11, capped to 7; with height 120 it is 100/16 = 6. Field initializers run
     * before the constructor body, so these are ready for the layout table.
     */
    private int galleryRows = (ScreenConfig.height - 20) / ScreenConfig.lineHeight > 7 ? 7 : (ScreenConfig.height - 20) / ScreenConfig.lineHeight;
    private int storyRows = (ScreenConfig.height - 20) / ScreenConfig.lineHeight > 7 ? 7 : (ScreenConfig.height - 20) / ScreenConfig.lineHeight;
    
    private NestedMenu menuController;
    
    /**
     * Help page state: scrollOffset stays between (viewH - textHeight) and 0, scrollSpeed is +1,
     * -1 or 0, and scrollTimer paces steps between update and handleOverlay.
     */
    private String helpText = Constants.helpText;
    private int scrollTimer = 0;
    private int scrollOffset;
    private int scrollSpeed;
    private int scrollHold;
    
    private Vector soundItems = new Vector();
    private NestedMenu soundMenu;
    
    /**
     * Counts updates and drives the blinking loading text, the arrow animation and the character
     * frames.
     */
    private int frameCounter;
    /**
     * Static, so it carries over to later MenuScreen instances, and the sound prompt is not shown
     * again once it has been answered.
     */
    private static boolean introFinished = false;
    /**
     * True after a story image script has been started from list 6; a second selection then ends
     * the image instead of starting another.
     */
    private boolean storyViewing = false;
    private int creditsOffset;
    private int creditsSpeed;
    private int creditsTimer;
    private int creditsHold;
    /**
     * Set while waiting for the result of event 9 sent to unlock a story entry; checked at the end
     * of update.
     */
    private boolean pendingUnlock = false;
    
    /** ============================================
     * Constructor
     * ============================================ */
    public MenuScreen(GameCanvas canvas) {
        super(canvas);
        
        // The second value of each layout row matches the entry count of the fixed lists (3 saves,
        // 3 sound levels, 2 proxy choices) and is the row cap for the story and gallery lists.
        menuController = new NestedMenu(
            new Vector[] {optionItems, saveItems, helpItems, soundLevelItems, proxyItems, creditsItems, storyItems, galleryItems},
            new int[][] {
                new int[] {104, 1, 0, 1, 0, -1, -1, 0},
                new int[] {104, 3, 0, 1, 0, -1, -1, 53},
                new int[] {120, 1, 0, 1, 1, -1, -1, 0},
                new int[] {48, 3, 0, 1, 1, -1, -1, 21},
                new int[] {48, 2, 0, 1, 1, -1, -1, 21},
                new int[] {120, 1, 0, 1, 1, -1, -1, 0},
                new int[] {140, storyRows, 0, 1, 0, -1, -1, 21},
                new int[] {140, galleryRows, 0, 1, 0, -1, -1, 21}
            });
        
        // Single-list menu used only by the first-run sound prompt, so its list id is always 0.
        soundMenu = new NestedMenu(
            new Vector[] {soundItems},
            new int[][] {new int[] {80, 2, 0, 1, 1, -1, -1, 21}});
        
        // The loop indexes optionItems by mainActions, so mainLabels must give at least as many
        // items as mainActions has entries. Actions 12 and 13 get states 6 and 7, the same numbers
        // as the story and gallery list ids.
        ItemsUtil.fill(optionItems, Constants.mainLabels, null, Constants.mainHelp);
        for (int i = 0; i < Constants.mainActions.length; i++) {
            MenuItem item = (MenuItem) optionItems.elementAt(i);
            if (Constants.mainActions[i] == 12) {
                item.state = 6;
            } else if (Constants.mainActions[i] == 13) {
                item.state = 7;
            }
        }
        
        ItemsUtil.fill(saveItems, new String[] {
            GameData.getString(GameData.STR_RECORD_FIRST),
            GameData.getString(GameData.STR_RECORD_SECOND),
            GameData.getString(GameData.STR_RECORD_THIRD)
        }, null, null);
        
        // Save rows are 0-based while slot numbers passed to SaveManager are 1-based. Only slots
        // with more than zero time played get a time string and attrs[3] set to 10; empty slots
        // keep their defaults.
        for (int i = 0; i < 3; i++) {
            MenuItem item = (MenuItem) saveItems.elementAt(i);
            if (SaveManager.getTimePlayed(i + 1) > 0L) {
                item.detail = SaveManager.getTimePlayedString(i + 1);
                item.attrs[3] = 10;
            }
        }
        
        // The help list holds one placeholder item only; the help text itself is drawn by
        // handleOverlay for list 2.
        defaultItem.state = -1;
        helpItems.addElement(defaultItem);
        
        ItemsUtil.fill(soundLevelItems, new String[] {
            GameData.getString(GameData.STR_SOUND_OFF),
            GameData.getString(GameData.STR_SOUND_LOW),
            GameData.getString(GameData.STR_SOUND_HIGH)
        }, null, null);
        
        // Row 0 is direct and row 1 is proxy; update stores value != 0 into useProxy.
        ItemsUtil.fill(proxyItems, new String[] {"直连", "代理"}, null, null);
        ItemsUtil.fill(soundItems, new String[] {"开启声音", "关闭声音"}, null, null);
        
        // 不支持音乐时跳过声音选择
        if (ScreenConfig.soundMode == 0) {
            introFinished = true;
        } else {
            // Preselects the prompt row from the saved level: a level of 0 selects row 1 (sound
            // off), and any other level selects row 0 (sound on).
            int soundIndex = GameCanvas2.soundLevel == 0 ? 1 : 0;
            soundMenu.setSelection(0, soundIndex);
        }
    }
    
    /**
     * Activating picks option row 1 when any of the three records exists, clears keys and rebuilds
     * the background and logo start position. Deactivating stops music, empties the story and
     * gallery lists (they are rebuilt from unlock data when opened) and releases sprites.
     */
    public final void setActive(boolean active) {
        if (active) {
            if (ItemsUtil.readData("record1") != null || ItemsUtil.readData("record2") != null || ItemsUtil.readData("record3") != null) {
                menuController.setSelection(0, 1);
            }
            
            KeyInput.clear();
            frameCounter = 0;
            storyViewing = false;
            
            if (introFinished) {
                // Music starts here only after the prompt has been answered; otherwise update
                // starts it when the prompt is answered.
                MusicPlayer.play("19.mid", -1);
            }
            
            GraphicsUtil.prepareBuffer();
            Graphics g = GraphicsUtil.buffer;
            
            // The background is drawn once into the shared buffer and its sprite is released right
            // away; paint copies the buffer each frame instead of redrawing the sprite.
            TileSheet bg = GameData.getSprite(6106);
            bg.drawTileAt(g, 0, 0, 0);
            GameData.releaseSprite(6106);
            
            TileSheet logo = GameData.getSprite(6109);
            // Starts the logo below the bottom edge. With height 208 and a 60-pixel tile, introY
            // is 263. Phase 0 then climbs 15 per frame until introY drops below 208 - 60 - 30 =
            // 118, which takes 10 frames and ends at 113.
            introY = logo.getTileHeight() - 5 + ScreenConfig.height;
            introPhase = -1;
            introStep = 0;
            introFrames = 0;
            System.gc();
        } else {
            MusicPlayer.stop();
            storyItems.removeAllElements();
            galleryItems.removeAllElements();
            GameData.releaseSprite(6106);
            GameData.releaseSprite(6105);
            GameData.releaseSprite(6063);
            GameData.releaseSprite(6062);
            System.gc();
        }
    }
    
    /**
     * Until introFinished is set, only the sound prompt handles input and the method returns
     * early, so the main menu never sees those keys.
     */
    public final void update() {
        frameCounter++;
        
        if (!introFinished) {
            if (canvas.isReady()) {
                int result = soundMenu.handleInput();
                int value = soundMenu.getFrameValue(0, (byte) 1);
                
                // A result of 2 on row 0 turns sound on, raising a stored level of 0 to 1, so
                // volume is 33 or 66. Any other result of 2 or more mutes the sound and stores
                // level 0.
                if (result >= 2) {
                    if (result == 2 && value == 0) {
                        if (GameCanvas2.soundLevel == 0) {
                            GameCanvas2.soundLevel = 1;
                        }
                        MusicPlayer.setVolume(GameCanvas2.soundLevel * 33);
                    } else {
                        MusicPlayer.setVolume(0);
                        GameCanvas2.soundLevel = 0;
                    }
                    introFinished = true;
                    MusicPlayer.play("19.mid", -1);
                    KeyInput.clear();
                }
            }
            return;
        }
        
        if (canvas.isReady()) {
            // listId is the id of the deepest open frame and value is its selected row; both are
            // read after handleInput, so they reflect this frame's navigation.
            int result = menuController.handleInput();
            int depth = menuController.depth;
            int listId = menuController.getFrameValue(depth, (byte) 0);
            int value = menuController.getFrameValue(depth, (byte) 1);
            
            switch (listId) {
                case 0:
                    if (result == 2) {
                        switch (Constants.mainActions[value]) {
                            case 1:
                                SaveManager.resetTimer(0L);
                                canvas.runScript(new String[] {"trigger", "0"}, false);
                                break;
                            case 2:
                                // The highlighted save row is derived from
                                // SaveManager.getTimePlayed(0) minus one.
                                menuController.setSelection(1, (int) SaveManager.getTimePlayed(0) - 1);
                                break;
                            case 3:
                                if (ScreenConfig.soundMode == 0) {
                                    canvas.showMessage(-1, 0, "不支持音乐", null, true);
                                    // Choosing sound settings without music support shows a
                                    // message and sets pendingMoves to 1, as the sub-lists do
                                    // after a choice.
                                    menuController.pendingMoves = 1;
                                } else {
                                    menuController.setSelection(3, GameCanvas2.soundLevel);
                                }
                                break;
                            case 9:
                                scrollHold = 1;
                                break;
                            case 10:
                                // The scene finishes only if requestLaunch returns true, after a
                                // one-second pause; an interrupted sleep is ignored.
                                if (GameMIDlet.requestLaunch(Constants.platformKey)) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }
                                    canvas.finish();
                                }
                                break;
                            case 11:
                                canvas.finish();
                                break;
                            case 12:
                                refreshStoryItems();
                                break;
                            case 13:
                                // Builds one row for each gallery index, a named item when present
                                // and lockedItem otherwise, so the row index equals the index that
                                // case 7 checks in galleryPresent.
                                galleryItems.removeAllElements();
                                int count = GameData.galleryNames.length;
                                for (int i = 0; i < count; i++) {
                                    if (GameData.galleryPresent[i]) {
                                        MenuItem item = new MenuItem(GameData.galleryNames[i], GameData.getString(GameData.STR_EMPTY), -1);
                                        galleryItems.addElement(item);
                                    } else {
                                        galleryItems.addElement(lockedItem);
                                    }
                                }
                                break;
                            case 14:
                                creditsHold = 1;
                                break;
                        }
                    }
                    break;
                case 1:
                    if (result == 2) {
                        String error = SaveManager.loadRecord(value + 1, null);
                        if (error != null) {
                            canvas.showMessage(-1, 0, error, null, true);
                        }
                    }
                    break;
                case 2:
                    // A new scroll step starts only when scrollTimer is 0. The timer goes from 3
                    // to 4 here, handleOverlay applies one step at 4 and sets it to 1, and the
                    // next update falls to the else branch and resets it to 0, so steps come at
                    // most every other update.
                    if (KeyInput.isPressed(2) && scrollTimer == 0) {
                        scrollSpeed = 1;
                        scrollTimer = 3;
                    } else if (KeyInput.isPressed(3) && scrollTimer == 0) {
                        scrollSpeed = -1;
                        scrollTimer = 3;
                    } else {
                        scrollSpeed = 0;
                    }
                    
                    if (scrollSpeed != 0) {
                        scrollTimer++;
                        scrollHold = 2;
                    } else {
                        scrollTimer = 0;
                    }
                    
                    if (result == 2) {
                        menuController.pendingMoves = 1;
                    }
                    break;
                case 3:
                    if (result == 2) {
                        MusicPlayer.setVolume(value * 33);
                        MusicPlayer.play("19.mid", -1);
                        GameCanvas2.soundLevel = value;
                        menuController.pendingMoves = 1;
                    }
                    break;
                case 4:
                    if (result == 2) {
                        GameCanvas2.useProxy = value != 0;
                        menuController.pendingMoves = 1;
                    }
                    break;
                case 5:
                    if (KeyInput.isPressed(2) && creditsTimer == 0) {
                        creditsSpeed = 1;
                        creditsTimer = 3;
                    } else if (KeyInput.isPressed(3) && creditsTimer == 0) {
                        creditsSpeed = -1;
                        creditsTimer = 3;
                    } else {
                        creditsSpeed = 0;
                    }
                    
                    if (creditsSpeed != 0) {
                        creditsTimer++;
                        creditsHold = 2;
                    } else {
                        creditsTimer = 0;
                    }
                    
                    if (result == 2) {
                        menuController.pendingMoves = 1;
                    }
                    break;
                case 6:
                    if (result == 2) {
                        // unlockStates 1 shows the image, 2 needs a ticket or the result of event
                        // 9, and 0 shows a message. The early returns skip the pendingUnlock check
                        // for this frame.
                        if (GameData.unlockStates[value] == 1 && !storyViewing) {
                            canvas.runScript(new String[] {
                                "image", String.valueOf(GameData.unlockIds[value]), "200", "0", "0", "0"
                            }, false);
                            canvas.runScript(new String[] {"black", "200"}, false);
                            canvas.runScript(new String[] {"image"}, false);
                            storyViewing = true;
                            return;
                        } else if (GameData.unlockStates[value] == 2) {
                            if (GameData.hasTicket) {
                                // With a ticket, the entry is unlocked permanently before its
                                // image script runs.
                                GameData.unlockStates[value] = 1;
                                canvas.runScript(new String[] {
                                    "image", String.valueOf(GameData.unlockIds[value]), "200", "0", "0", "0"
                                }, false);
                                canvas.runScript(new String[] {"black", "200"}, false);
                                canvas.runScript(new String[] {"image"}, false);
                                storyViewing = true;
                                return;
                            } else {
                                canvas.sendEvent(9, new int[] {0});
                                pendingUnlock = true;
                                return;
                            }
                        } else if (GameData.unlockStates[value] == 0) {
                            canvas.showMessage(-1, 0, "还未通过剧情无法查看", null, false);
                            return;
                        } else if (storyViewing && canvas.imageState > 0) {
                            canvas.imageState = 1;
                            storyViewing = false;
                            return;
                        } else if (canvas.imageState == 0) {
                            storyViewing = false;
                        }
                    }
                    break;
                case 7:
                    // Locked gallery rows do nothing; present entries launch the mini script with
                    // three icon strings, after returnToMap is cleared.
                    if (result == 2 && GameData.galleryPresent[value]) {
                        GameLevel.returnToMap = false;
                        canvas.runScript(new String[] {
                            "mini", GameData.miniIcons[value][0], GameData.miniIcons[value][1], GameData.miniIcons[value][2]
                        }, false);
                    }
                    break;
            }
            
            // Once the event completes, the entry selected in this frame is unlocked on success,
            // and the story list is rebuilt either way so its rows match the new states.
            if (pendingUnlock && canvas.isEventDone()) {
                if (canvas.eventSucceeded) {
                    GameData.unlockStates[value] = 1;
                }
                pendingUnlock = false;
                refreshStoryItems();
            }
        }
    }
    
    /**
     * Adds one row for each story index in states 0, 1 or 2, so a row index matches the
     * unlockStates index used in update; states 0 and 2 both show lockedItem.
     */
    private void refreshStoryItems() {
        storyItems.removeAllElements();
        int count = GameData.storyNames.length;
        for (int i = 0; i < count; i++) {
            if (GameData.unlockStates[i] == 1) {
                MenuItem item = new MenuItem(GameData.storyNames[i], GameData.getString(GameData.STR_EMPTY), -1);
                storyItems.addElement(item);
            } else if (GameData.unlockStates[i] == 0) {
                storyItems.addElement(lockedItem);
            } else if (GameData.unlockStates[i] == 2) {
                storyItems.addElement(lockedItem);
            }
        }
    }
    
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        
        if (!introFinished) {
            // Before the intro ends, only the prompt is drawn, and the white loading text is
            // hidden on every frame where frameCounter is a multiple of 10, so it blinks.
            GraphicsUtil.drawBackground(g, 0, false);
            soundMenu.paint(this, g);
            GraphicsUtil.endFrame(g);
            
            g.setColor(16777215);
            String loading = GameData.getString(GameData.STR_LOADING);
            if (frameCounter % 10 != 0) {
                // Centred horizontally and placed 10 pixels below the prompt box.
                GraphicsUtil.drawText(loading, 0, 0, 0, g, (ScreenConfig.width - GraphicsUtil.stringWidth(loading)) / 2, soundMenu.outerY + soundMenu.outerHeight + 10, ScreenConfig.textOutline);
            }
            return;
        }
        
        GraphicsUtil.drawBuffer(g, 0, 0, 0, 0, ScreenConfig.width, ScreenConfig.height);
        
        TileSheet logo = GameData.getSprite(6109);
        TileSheet char1 = GameData.getSprite(6110);
        
        // introFrames keeps counting, but only the value 20 has an effect, so phase 0 starts
        // exactly once for each activation.
        introFrames++;
        if (introFrames == 20) {
            introPhase = 0;
        }
        
        if (introPhase == 0) {
            introY -= 15;
            logo.drawTile(g, (ScreenConfig.width - logo.getTileWidth()) / 2, introY);
            if (introY < ScreenConfig.height - logo.getTileHeight() - 30) {
                introPhase = 1;
            }
        } else if (introPhase == 1) {
            logo.drawTile(g, (ScreenConfig.width - logo.getTileWidth()) / 2, introY);
            // introStep 0 lowers the logo by 10, step 1 raises it back, step 2 does nothing, steps
            // 3 and 4 repeat the bounce, and step 5 moves to phase 2 with introY back at its end
            // value.
            if (introStep % 3 == 0) {
                introY += 10;
            } else if (introStep % 3 == 1) {
                introY -= 10;
            } else if (introStep % 3 == 2 && introStep > 2) {
                introPhase = 2;
            }
            introStep++;
        } else if (introPhase == 2) {
            logo.drawTile(g, (ScreenConfig.width - logo.getTileWidth()) / 2, introY);
            // Each character cycles tiles 0 to 2, changing every 6 frames, and the +1 to +3
            // offsets stagger them. At frameCounter 10 the tiles are 1, 2, 1 and 2.
            char1.drawTileAt(g, frameCounter / 6 % 3, 120, introY + 18);
            char1.drawTileAt(g, (frameCounter + 2) / 6 % 3, 120, introY + 48);
            char1.drawTileAt(g, (frameCounter + 1) / 6 % 3, 77, introY + 36);
            char1.drawTileAt(g, (frameCounter + 3) / 6 % 3, 44, introY + 42);
        }
        
        GraphicsUtil.drawBackground(g, 0, false);
        menuController.paint(this, g);
        GraphicsUtil.endFrame(g);
        
        // Soft keys are drawn only when a sub-list is open.
        if (menuController.depth != 0) {
            GraphicsUtil.drawSoftKeys(g, ScreenConfig.height);
        }
    }
    
    /**
     * Returns true for the list ids it draws itself (0, 2 and 5), and false for all others and
     * always before the intro ends.
     */
    public final boolean handleOverlay(Graphics g, int frameIndex) {
        if (!introFinished) {
            return false;
        }
        
        switch (menuController.getFrameValue(frameIndex, (byte) 0)) {
            case 0:
                // The selector tile comes from frameIndices for the top-level row; the two arrows
                // flank it and switch between tiles 0 and 1 every 4 frames.
                int selection = menuController.getFrameValue(0, (byte) 1);
                TileSheet selector = GameData.getSprite(6062);
                int x = (ScreenConfig.width - selector.getTileWidth()) / 2 + 1;
                int y = ScreenConfig.height - 30;
                selector.drawTileAt(g, Constants.frameIndices[selection], x, y);
                TileSheet arrow = GameData.getSprite(6105);
                arrow.drawTileAt(g, frameCounter / 4 % 2, x - arrow.getTileWidth(), y);
                arrow.drawTileAt(g, frameCounter / 4 % 2, x + selector.getTileWidth(), y);
                return true;
            case 2:
                // Undoes the scale offset so the page covers the whole screen; the matching
                // translate at the end must stay paired with it, or later drawing would be
                // shifted.
                if (ScreenConfig.scaled) {
                    g.translate(-ScreenConfig.shiftX, -ScreenConfig.shiftY);
                }
                
                int textHeight;
                int w = ScreenConfig.width;
                int h = ScreenConfig.height;
                // Visible lines; with height 208 and lineHeight 16 this is 12.
                int viewH = (h - 10) / ScreenConfig.lineHeight;
                
                scrollHold = 1;
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                GraphicsUtil.fillBox(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
                GraphicsUtil.drawBorder(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);
                textHeight = GraphicsUtil.drawText(helpText, w - 20, -scrollOffset, viewH, g, 5, 5, ScreenConfig.textOutline);
                
                // Applies the step that update scheduled and clamps it. With viewH 12 and
                // textHeight 30 the offset stays between -18 and 0; text shorter than the view is
                // pinned at 0.
                if (scrollTimer > 3) {
                    scrollOffset += scrollSpeed;
                    if (scrollOffset < viewH - textHeight) {
                        scrollOffset = viewH - textHeight;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    scrollTimer = 1;
                }
                
                GraphicsUtil.drawScrollBar(g, w - 5, 3, h - 6, -scrollOffset, viewH, textHeight);
                
                if (scrollHold > 0) {
                    scrollHold--;
                }
                
                if (ScreenConfig.scaled) {
                    g.translate(ScreenConfig.shiftX, ScreenConfig.shiftY);
                }
                return true;
            case 5:
                if (ScreenConfig.scaled) {
                    g.translate(-ScreenConfig.shiftX, -ScreenConfig.shiftY);
                }
                
                // These locals were declared in case 2 and share the switch scope, so they are
                // assigned again here before use.
                w = ScreenConfig.width;
                h = ScreenConfig.height;
                viewH = (h - 10) / ScreenConfig.lineHeight;
                
                creditsHold = 1;
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                GraphicsUtil.fillBox(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 1);
                GraphicsUtil.drawBorder(g, 0, 0, ScreenConfig.width, ScreenConfig.height, 0);
                textHeight = GraphicsUtil.drawText(Constants.creditsText, w - 20, -creditsOffset, viewH, g, 5, 5, ScreenConfig.textOutline);
                
                // Same pacing and clamping as the help page, using the credits counters.
                if (creditsTimer > 3) {
                    creditsOffset += creditsSpeed;
                    if (creditsOffset < viewH - textHeight) {
                        creditsOffset = viewH - textHeight;
                    }
                    if (creditsOffset > 0) {
                        creditsOffset = 0;
                    }
                    creditsTimer = 1;
                }
                
                GraphicsUtil.drawScrollBar(g, w - 5, 3, h - 6, -creditsOffset, viewH, textHeight);
                
                if (creditsHold > 0) {
                    creditsHold--;
                }
                
                if (ScreenConfig.scaled) {
                    g.translate(ScreenConfig.shiftX, ScreenConfig.shiftY);
                }
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Only the top-level frame and the deepest open frame are shown; at depth 2, frames 0 and 2
     * are drawn and frame 1 is not.
     */
    public final boolean isFrameShown(int frameIndex) {
        return frameIndex == 0 || frameIndex == menuController.depth;
    }
}
