package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Static holder for save slots, play-time bookkeeping and global state; setHost must be called
 * before loadRecord or saveRecord, which read host without a null check.
 */
public final class SaveManager {

    // keep reference to host for accessing game state
    private static GameCanvas host = null;

    private SaveManager() {}

    public static void setHost(GameCanvas h) {
        host = h;
    }

    // game play time for each of the 4 save slots, in ms
    private static long[] playTimes = new long[4];

    // last committed save slot (played time saved with this save)
    private static int lastCommittedSlot = 1;

    // internal things
    private static long timeLastResumed,timeBase;

    // formatted time cache
    private static String[] playTimeStrings = new String[4];

    /*
     * Save slot management
     */

    // get time for a slot
    public static long getTimePlayed(int slot) {
        return playTimes[slot];
    }

    // get formatted time for a slot
    public static String getTimePlayedString(int slot) {
    	return playTimeStrings[slot];
    }

    // get the save slot to be used
    public static int getLastCommittedSlot() {
    	return lastCommittedSlot;
    }

    // start time counting, call this when game starts
    public static void resetTimer(long mseconds) {
    	timeBase = mseconds;
    	timeLastResumed = System.currentTimeMillis();
    }

    // load timer (for continuing game) begin time counting
    public static void loadTimes(int slot) {
    	// The "time" data is shared by all slots: four longs in index order, as written by
    	// saveTimes.
    	byte[] bsDat = ItemsUtil.readData("time");
        // parse save data
        if (bsDat != null) {
            ByteArrayInputStream istr = new ByteArrayInputStream(bsDat);
            DataInputStream ds = new DataInputStream(istr);
            try {
                for (int i = 0; i < playTimes.length; i++) {
                    playTimes[i] = ds.readLong();
                    playTimeStrings[i] = formatTime(playTimes[i]);
                }
            } catch (Exception ex) {
                resetTimer(0);
            }
            // Slot 0 or -1 only refreshes the cached times; a positive slot also restarts counting
            // from that slot's stored time.
            if(slot>0){
                // continue counting from the slot's play time
            	resetTimer(playTimes[slot]);
            }
        }
    }

    // called by saveRecord to save the time
    private static void saveTimes(int slot) {
        // calculate the play time
        long curr = System.currentTimeMillis();
        // Example: timeBase 60000 and resumed 10000 ms ago gives 70000 ms.
        playTimes[slot] = curr - timeLastResumed + timeBase;
        playTimes[0]=slot; // cache the last saved slot
        playTimeStrings[slot] = formatTime(playTimes[slot]);

        // write times
        ByteArrayOutputStream bstr = new ByteArrayOutputStream();
        DataOutputStream ostr = new DataOutputStream(bstr);
        try {
            for (int i = 0; i < playTimes.length; i++) {
                // Every entry, including the slot number at index 0, is written as a non-negative
                // value.
                playTimes[i] = Math.abs(playTimes[i]); // fix negative value case
                ostr.writeLong(playTimes[i]);
            }
        } catch (Exception ex) {
        }
        byte[] bsData = bstr.toByteArray();
        ItemsUtil.writeData(bsData, "time", true);
    }

    /*
     * Save record load/save
     */

    // load the party, reserve and game data from a save slot
    // slot -1 holds only the units and the global data
    public static String loadRecord(int slot, java.io.DataInputStream istr) {
        try {
            // read the file
            byte[] bsDat = ItemsUtil.readData("record" + slot);
            // Missing or empty data is reported before any party or reserve unit is cleared.
            if (bsDat == null || bsDat.length < 1) {
                return "无效存档";
            }
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bsDat));
            // lv data of units
            Unit unit;
            int i, j;
            int n;
            // Each list is read as a count followed by, per unit, a record id and that unit's own
            // data; the order must match saveRecord.
            Vector[] unitLists = {
            		host.party,
            		host.reserveUnits
            };
            for (j = 0; j < unitLists.length; j++) {
                n = ds.readInt();
                unitLists[j].removeAllElements();
                for (i = 0; i < n; i++) {
                    unit = new Unit(ds.readInt(),false);
                    unit.load(ds);
                    unitLists[j].addElement(unit);
                }
            }
            // Slot -1 data ends after the units, the global data and the gold.
            if (slot == -1) {
                // global only
                GameData.loadGlobal(ds, false);
                host.gold = ds.readInt();
            } else {
                    // unit, level and inv data
                    host.restored = false;
                    GameData.loadItems(ds,false);
                    GameData.loadGlobal(ds, false);
                    // other data
                    GameMain.load(ds);
                    host.gold = ds.readInt();
                    host.playerName = ds.readUTF();
                    host.chapter = ds.readInt();
                    host.leader = ds.readByte();
                    host.logEntries = new Vector();
                    n = ds.readInt();
                    LogEntry e;
                    for (i = 0; i < n; i++) {
                        e = new LogEntry(0, null);
                        e.id = ds.readInt();
                        e.kind = ds.readInt();
                        e.text = ds.readUTF();
                        host.logEntries.addElement(e);
                    }
			        host.entryScene = ds.readInt();
			        host.entryX = ds.readInt();
			        host.entryY = ds.readInt();
			        host.entryDir = ds.readInt();
                    host.stepCount = ds.readInt(); // steps
                    host.turnCount = ds.readInt(); // turns
                    host.battleCount = ds.readInt(); // battles
                    host.eventCount = ds.readInt(); // events
                    host.scrollX = ds.readInt();
                    // The stored scene and position are applied first, then the map scene is
                    // entered, and only after that is the saved scroll offset set on host.map.
                    host.setEntry(host.entryScene, host.entryX, host.entryY, host.entryDir);
                    host.switchScene(GameCanvas.MAP, 0);
                    host.map.scrollX = host.scrollX;

                    // load the timer
                    loadTimes(slot);
                ds.close();
                // load the scene function
                if ((bsDat = ItemsUtil.readData("funcr" + slot)) != null) {
                	DataInputStream fs = new DataInputStream(new ByteArrayInputStream(bsDat));
                	FeatureFlags.load(fs);
                	fs.close();
                }
            }
        } catch (Exception ex) {
            return "读档失败";
        }
        // Updated only when loading succeeds; every failure returns a message and leaves it
        // unchanged.
        lastCommittedSlot = slot;
        return null;
    }

    // save the party, reserve and game data to a save slot, including scene and player position
    // slot -1 saves only the units and the global data
    public static String saveRecord(int slot, java.io.DataOutputStream ostr) {
        // check the scene to see if it is allowed to save game here
        GameMain playerUnit = host.map.getUnit(0);
        if (!host.map.saveAllowed) {
            return "此场景暂不能存档";
        }
    	// blockedTiles is a flat list of x, y pairs: {3,5,7,2} blocks tiles (3,5) and (7,2); an
    	// odd trailing value is ignored.
    	for (int i = 0; i < host.map.blockedTiles.length/2; i++) {
    		if (playerUnit.tileX == host.map.blockedTiles[i<<1]
    		&& playerUnit.tileY == host.map.blockedTiles[(i<<1)+1]) {
    			return "此位置暂不能存档";
    		}
    	}
        ByteArrayOutputStream bstr = new ByteArrayOutputStream(1024 * 10);
        DataOutputStream ds = new DataOutputStream(bstr);
        Unit unit;
        int i, j;
        try {
            Vector[] unitLists = {
            		host.party,
            		host.reserveUnits
            };
            for (j = 0; j < unitLists.length; j++) {
                ds.writeInt(unitLists[j].size());
                for (i = 0; i < unitLists[j].size(); i++) {
                    unit = (Unit) unitLists[j].elementAt(i);
                    ds.writeInt(unit.recordId);
                    unit.save(ds);
                }
            }
            if (slot == -1) {
                // global only
                GameData.saveGlobal(ds);
                ds.writeInt(host.gold);
            } else {

                    // unit, lv, inv data
                    GameData.saveItems(ds,false);
                    GameData.saveGlobal(ds);
                    // other data
                    GameMain.save(ds);
                    ds.writeInt(host.gold);
                    ds.writeUTF(host.playerName);
                    ds.writeInt(host.chapter);
                    ds.writeByte(host.leader);
                    ds.writeInt(host.logEntries.size());
                    LogEntry e;
                    for (i = 0; i < host.logEntries.size(); i++) {
                        e = (LogEntry) host.logEntries.elementAt(i);
                        ds.writeInt(e.id);
                        ds.writeInt(e.kind);
                        ds.writeUTF(e.text);
                    }

                    // save the position
                    ds.writeInt(host.map.sceneId);
                    ds.writeInt(playerUnit.tileX);
                    ds.writeInt(playerUnit.tileY);
                    ds.writeInt(playerUnit.facing);
                    ds.writeInt(host.stepCount);
                    ds.writeInt(host.turnCount);
                    ds.writeInt(host.battleCount);
                    ds.writeInt(host.eventCount);
                    ds.writeInt(host.map.scrollX);

                // write to record
                byte[] bsDat = bstr.toByteArray();
                // The record is written before the times and the flags, so a later failure leaves
                // this record already stored.
                boolean recordWritten = ItemsUtil.writeData(bsDat, "record" + slot, true);

                if (!recordWritten) {
                    return "文件错误";
                }

                // save playing time
                saveTimes(slot);

                // force a redraw
                GameMain u = host.map.getUnit(0);
                if (u != null) {
                    u.dirty = true;
                }
                ds.close();

                    // save functions
                    // get data
                    bstr = new ByteArrayOutputStream(400);
                    ds = new DataOutputStream(bstr);
                    FeatureFlags.save(ds);
                    // write to record
                    bsDat = bstr.toByteArray();
                    // If this write fails the record and times are already stored, but
                    // lastCommittedSlot keeps its old value.
                    boolean funcWritten = ItemsUtil.writeData(bsDat, "funcr" + slot, true);
                    ds.close();
                    if (!funcWritten) {
                        return "文件错误";
                    }

            }
        } catch (Exception ex) {
            return "存档失败";
        }

        lastCommittedSlot = slot;

        return null;
    }

    /*
     * Global state save/load
     */

    // save global state: opened and script status
    public static boolean saveGlobalState() {
        // Opened data comes before script data; loadGlobalState reads them in the same order.
        ByteArrayOutputStream bs = new ByteArrayOutputStream(1024 * 10);
        DataOutputStream ds = new DataOutputStream(bs);
        try {
            // save
            GameData.saveOpened(ds);
            GameData.saveScripts(ds);
            // write to file
            return ItemsUtil.writeData(
            	bs.toByteArray(),
                "opend", true
            );
        } catch (Exception ex) {
            return false;
        }
    }

    public static void loadGlobalState() {
        try {
            // read opened and script status
            byte[] bsDat = ItemsUtil.readData("opend");
            // Missing or empty data keeps the current opened and script state; read errors are
            // ignored.
            if (bsDat == null || bsDat.length < 1) {
                return;
            }
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bsDat));
            // get data
            GameData.loadOpened(ds);
            GameData.loadScripts(ds);
        } catch (Exception ex) {
        }
    }

    /*
     * Util
     */

    private static String formatTime(long milliseconds) {
        // Example: 3725000 ms is 3725 s, giving 1 hour and 2 minutes, shown as "1:2"; minutes are
        // not zero-padded.
        int secondsTotal = (int) (milliseconds / 1000);
        int mins = (secondsTotal / 60) % 60;
        int hours = secondsTotal / 3600;
        // Under one minute is shown as "0:1", never "0:0".
        if (mins == 0 && hours == 0) {
            mins = 1;
        }
        hours = ItemsUtil.clamp(hours, 99);
        return (hours) + ":" + (mins);
    }
}
