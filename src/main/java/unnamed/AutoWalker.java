/*
 * Drives a player-controlled unit one tick at a time. tick turns the held key into a direction, a
 * step flag or a special action; tryAutoTurn reacts to a blocked step by sliding sideways or
 * bumping a unit; checkArrival runs once the unit lands on a tile. All three share state on the
 * GameMain host. reversing and savedDir carry a keyless walk or a side detour into the next tick,
 * and idle marks whether arrival work for the current step is still owed. onEnter resets that
 * state before the base behavior starts.
 */
package unnamed;

public final class AutoWalker extends AutoBehavior {
    public AutoWalker(GameCanvas world) {
        super(world);
    }

    /**
     * Clearing walking, reversing and savedDir here keeps a flip, a keyless walk or a detour left
     * over from an earlier run from firing on the first tick.
     */
    public final boolean onEnter(GameMain host) {
        host.walking = false;
        host.idle = true;
        GameMain.refresh();
        host.reversing = false;
        host.savedDir = -1;
        return super.onEnter(host);
    }

    public final void tick(GameMain host) {
        // walking makes this tick a pure 180-degree turn-and-step, e.g. dir 1 becomes (1+2)%4 = 3;
        // keys are not read, and the flag is cleared so this happens once.
        if (host.walking) {
            host.step = 1;
            host.dir = (byte)((host.dir + 2) % 4);
            host.setDir(host.dir);
            host.setStep((byte)1);
            host.walking = false;
        } else {
            byte heldKey = KeyInput.getKey();
            // startDir is kept so the reversal check below can tell whether this tick's key points
            // back the way the unit came.
            byte startDir = host.dir;
            // Moving is the default; every branch that should stand still sets step back to 0.
            host.step = 1;

            handleKey: {
                // Keys 7 and 1 only act once cooldown has run out; clearing the key stops the same
                // press being handled again next tick.
                if ((heldKey == 7 || heldKey == 1) && host.cooldown == 0) {
                    GameMain.doAction(1, 0);
                    host.step = 0;
                    KeyInput.clear();
                } else if (host.cooldown == 0 && heldKey == 0 && FeatureFlags.enabled[6]) {
                    canvas.runScript(new String[]{"trigger", String.valueOf(9)}, false);
                    host.step = 0;
                    KeyInput.clear();
                } else {
                    // Toggles the hiding sprite. With item 26 missing, nothing happens unless the
                    // player holds at least one of item 108; with item 26 held but no item 108, a
                    // message is shown instead. Either way the press is consumed and the unit does
                    // not move. If unlocked[4][0] is false, the key falls through to the checks
                    // below and, matching no direction, stops the unit.
                    if (heldKey == 9 && FeatureFlags.enabled[4]) {
                        int tradeRequiredRaw = 0;
                        if (FeatureFlags.unlocked[4][0]) {
                            if (!GameData.hasItem(26)) {
                                if (GameData.hasCount(108, 1)) {
                                    if (!GameMain.canHide) {
                                        canvas.showMessage(-1, 0, "本场景不能隐身", (String)null, true);
                                    } else if (GameMain.canHide && !GameMain.hidden) {
                                        host.nextSprite = 1049;
                                        GameMain.hidden = true;
                                    } else if (GameMain.hidden) {
                                        host.nextSprite = GameMain.playerSprite;
                                        GameMain.hidden = false;
                                    }
                                }
                            } else if (GameData.hasCount(108, 1)) {
                                if (!GameMain.canHide) {
                                    canvas.showMessage(-1, 0, "本场景不能隐身", (String)null, true);
                                } else if (GameMain.canHide && !GameMain.hidden) {
                                    host.nextSprite = 1049;
                                    GameMain.hidden = true;
                                } else if (GameMain.hidden) {
                                    host.nextSprite = GameMain.playerSprite;
                                    GameMain.hidden = false;
                                }
                            } else {
                                canvas.showMessage(-1, 0, "(温馨提示：)没有(媛星神杖)无法开启不遇敌！请进入(购买菜单)（左软键或触屏左下角）开启相关功能。", (String)null, false);
                            }

                            host.step = 0;
                            KeyInput.clear();
                            break handleKey;
                        }
                    }

                    if (heldKey == 8) {
                        // A press in scene mode 4 with item 26 held and no transition running
                        // records the current position and jumps to a fixed scene. While
                        // transitioning is set, the next press returns to returnScene at returnX,
                        // returnY and sets pendingExit. When neither case applies the key is still
                        // consumed and the unit stops.
                        if (GameMain.sceneMode == 4 && !GameMain.transitioning && GameData.hasItem(26)) {
                            GameMain.recordStep(GameMain.map.sceneId, host.posX, host.posY, host.dir, host.tileX, host.tileY);
                            canvas.runScript(new String[]{"scene", "128", "15", "28", "0"}, false);
                            host.step = 0;
                            GameMain.transitioning = true;
                        } else if (GameMain.transitioning) {
                            canvas.runScript(new String[]{"scene", String.valueOf(GameMain.returnScene), String.valueOf(GameMain.returnX), String.valueOf(GameMain.returnY), "0"}, false);
                            GameMain.transitioning = false;
                            host.step = 0;
                            GameMain.pendingExit = true;
                        }

                        host.step = 0;
                        KeyInput.clear();
                    } else if (heldKey == 2) {
                        host.dir = 0;
                    } else if (heldKey == 5) {
                        host.dir = 1;
                    } else if (heldKey == 3) {
                        host.dir = 2;
                    } else if (heldKey == 4) {
                        host.dir = 3;
                    } else if (!host.reversing) {
                        host.step = 0;
                    }
                }
            }

            // Pressing the direction opposite to startDir while reversing cancels the walk. For
            // example, startDir 1 and key 4 give dir 3 = (1+2)%4, so the unit keeps facing 1 and
            // stops.
            if (host.reversing && host.dir == (startDir + 2) % 4) {
                host.reversing = false;
                host.dir = startDir;
                host.step = 0;
                KeyInput.clear();
            }

            // A detour from tryAutoTurn is undone here: the heading held before the side turn
            // comes back and a step is forced, overriding whatever key was read this tick.
            if (host.savedDir >= 0) {
                host.dir = host.savedDir;
                host.step = 1;
                host.savedDir = -1;
            }

            // setDir is only called when stepping. idle goes false so the next checkArrival does
            // its work for this step.
            if (host.step == 0) {
                host.setStep((byte)0);
            } else {
                host.setStep((byte)1);
                host.setDir(host.dir);
                host.idle = false;
            }
        }

    }

    /**
     * Handles a blocked step. A negative cellIndex takes the side-turn path, where a side counts
     * as clear only if both the tile beside the unit and the tile diagonally ahead on that side
     * are walkable. A cellIndex of zero or more indexes the unit from map.getUnit, which is bumped
     * if it has an event. Returns true only when a side turn was taken.
     */
    public final boolean tryAutoTurn(GameMain host, int cellIndex) {
        byte turnDir = -1;
        if (cellIndex < 0) {
            short cx = host.tileX;
            short cy = host.tileY;
            int counterClockwiseClear = -1;
            int clockwiseClear = -1;
            switch (host.dir) {
                case 0:
                    if (ItemsUtil.canWalk(host, cx - 1, cy) && ItemsUtil.canWalk(host, cx - 1, cy - 1)) {
                        counterClockwiseClear = 3;
                    }

                    if (ItemsUtil.canWalk(host, cx + 1, cy) && ItemsUtil.canWalk(host, cx + 1, cy - 1)) {
                        clockwiseClear = 1;
                    }
                    break;
                case 1:
                    if (ItemsUtil.canWalk(host, cx, cy - 1) && ItemsUtil.canWalk(host, cx + 1, cy - 1)) {
                        counterClockwiseClear = 0;
                    }

                    if (ItemsUtil.canWalk(host, cx, cy + 1) && ItemsUtil.canWalk(host, cx + 1, cy + 1)) {
                        clockwiseClear = 2;
                    }
                    break;
                case 2:
                    if (ItemsUtil.canWalk(host, cx + 1, cy) && ItemsUtil.canWalk(host, cx + 1, cy + 1)) {
                        counterClockwiseClear = 1;
                    }

                    if (ItemsUtil.canWalk(host, cx - 1, cy) && ItemsUtil.canWalk(host, cx - 1, cy + 1)) {
                        clockwiseClear = 3;
                    }
                    break;
                case 3:
                    if (ItemsUtil.canWalk(host, cx, cy + 1) && ItemsUtil.canWalk(host, cx - 1, cy + 1)) {
                        counterClockwiseClear = 2;
                    }

                    if (ItemsUtil.canWalk(host, cx, cy - 1) && ItemsUtil.canWalk(host, cx - 1, cy - 1)) {
                        clockwiseClear = 0;
                    }
            }

            if (counterClockwiseClear >= 0 || clockwiseClear >= 0) {
                // When both sides are clear the larger direction wins: facing 0 with both open
                // gives max(3, 1) = 3. When only one side is clear the other is -1, so max picks
                // the clear one.
                turnDir = (byte)Math.max(counterClockwiseClear, clockwiseClear);
            }

            if (turnDir >= 0) {
                // savedDir lets the next tick restore the original heading after this one sideways
                // move.
                host.savedDir = host.dir;
                host.dir = turnDir;
                host.busy = false;
                host.setDir(turnDir);
                return true;
            }
        }

        // With no turn taken, the unit stops, any reversing walk ends, and idle is set so
        // checkArrival skips this position.
        if (cellIndex >= 0 || turnDir < 0) {
            host.reversing = false;
            host.idle = true;
            host.setStep((byte)0);
        }

        if (cellIndex >= 0) {
            GameMain target = GameMain.map.getUnit(cellIndex);
            if (target.event != null) {
                // The bumped unit gets the direction facing back at the host, e.g. host dir 1
                // gives 3.
                GameMain.bumpActor(cellIndex, (host.dir + 2) % 4);
            }
        }

        return false;
    }

    public final void checkArrival(GameMain host) {
        // idle works as a once-per-step latch: tick clears it when a step starts and this sets it
        // again, so arrival work runs once per step. A tile event cancels reversing and any detour
        // and drops the held key; otherwise the step is only counted.
        if (!host.idle) {
            host.idle = true;
            if (GameMain.runTileEvent(host.tileX, host.tileY)) {
                host.reversing = false;
                host.savedDir = -1;
                KeyInput.clear();
            } else {
                GameMain.countStep();
            }
        }

    }
}
