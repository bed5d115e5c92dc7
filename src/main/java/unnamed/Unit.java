/*
 * A battle unit built from a UnitRecord, in which each stat is a five-int row and most checks read
 * column 3, the effective value, recomputed as (base + bonus) * percent / 100. Attacks, skills and
 * items change stat 3 (capped by stat 2) and stat 5 (capped by stat 4) and record the deltas in
 * hpChange and spChange. Timed status effects adjust stats through getBoostedStat and are counted
 * down by tickStatus. collectSkills levels the unit from Constants.levelTable and lists skills to
 * offer, while save and load stream stats, skills, equipment and knockedOut in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Unit {
	
	public int typeId;
	public int imageId;
	public String name;
	public int rank;
	public int recordId;
	
	public SpriteAnimator battle;
	
	public int slot;
	
	public boolean knockedOut;
	public boolean alive = true;
	public boolean ranAway = false;
	
	public boolean isPlayer;
	
	public short[] skillIds;
	// per stat: mode (1 = flat, otherwise percent), amount, remaining turns
	private int[][] statusEffects = new int[19][3];
	
	// per stat: base, bonus, percent, effective value, extra
	public int[][] stats = new int[19][];
	public short[] equipIds = new short[5];
	
	public short[] drops;
	public int skillCursor;
	public int hpChange, spChange;
	
	private Unit() { }
	
	public Unit(int recordId, boolean isPlayer) {
		UnitRecord base = GameData.getUnitRecord(recordId);		
		
		this.typeId = base.values[0];
		this.imageId = 5000 + this.typeId;
		this.isPlayer = isPlayer;
		this.rank = base.values[1];
		this.recordId = recordId;
		this.name = base.name;
		stats = new int[19][];
		
		// values from index 2 on fill stats rows from 0, each with bonus 0, percent 100 and an
		// effective value equal to base.
		for (int i = 2; i < base.values.length; i++) {
			stats[i - 2] = new int[] {base.values[i], 0, 100, base.values[i], 0};
		}
		
		if (isPlayer) {
			if (FeatureFlags.isActive((byte) 7, 0)) {
				int mhp = getStat(2, 0), hp = getStat(3, 0);
				setStat(2, (int)0, (mhp * 110) / 100, true);
				setStat(3, (int)0, (hp * 110) / 100, true);
			}
		}
		
		if (!isPlayer) {
			// levelTable row recordId - 1 holds the start level at 0 and then 8 ints per level;
			// for start level 5 and level 7 the entry is (2 << 3) + 1 = 17.
			int lvl = getStat(0, 0), expStart = Constants.levelTable[recordId - 1][(lvl - Constants.levelTable[recordId - 1][0] << 3) + 1];
			setStat(1, 0, expStart, true);
		}
		
		if (base.skillIds != null) {
			// Player arrays match the record length, while enemies and units without record skills
			// get 24 slots.
			skillIds = isPlayer ? new short[base.skillIds.length] : new short[24];
			for (int i = 0; i < base.skillIds.length; i++) {
				skillIds[i] = base.skillIds[i];
			}
		} else {
			skillIds = new short[24];
		}
		
		drops = base.drops;
		
		battle = new SpriteAnimator(this);
	}
	
	public final void tickStatus(boolean clear) {
		for (int i = 0; i < statusEffects.length; i++) {
			if (clear) {
				statusEffects[i][2] = 0;
			} else if (statusEffects[i][2] > 0) {
				statusEffects[i][2]--;
			}
		}
	}
	
	public final int getStat(int type, int which) {
		return stats[type][which];
	}
	
	public final void setStat(int type, int which, int val, boolean absolute) {
		if (absolute) {
			stats[type][which] = val;
		} else {
			stats[type][which] += val;
		}
	}
	
	public final void save(DataOutputStream dos) {
		try {
			for (int i = 0; i < stats.length; i++) {
				ItemsUtil.writeIntArray(dos, stats[i]);
			}
			
			ItemsUtil.writeShortArray(dos, skillIds);
			ItemsUtil.writeShortArray(dos, equipIds);
			dos.writeBoolean(knockedOut);
		} catch (Exception ex) {
			throw new RuntimeException();
		}
	}
	
	public final void load(DataInputStream dis) {
		try {
			for (int i = 0; i < stats.length; i++) {
				stats[i] = ItemsUtil.readIntArray(dis);
			}
			
			skillIds = ItemsUtil.readShortArray(dis);
			equipIds = ItemsUtil.readShortArray(dis);
			knockedOut = dis.readBoolean();
		} catch (Exception ex) {
			throw new RuntimeException();
		}
	}
	
	public final int getBoostedStat(int statType) {
	    int stat = stats[statType][3];
	    // Applies only while turns remain: mode 1 adds the amount, and any other mode treats it as
	    // a percent, so -20 on 50 gives 40.
	    if (statusEffects[statType][2] > 0) {
	        if (statusEffects[statType][0] == 1) {
	            stat += statusEffects[statType][1];
	        } else {
	            stat = (stat * (100 + statusEffects[statType][1])) / 100;
	        }
	    }
	    return stat;
	}
	
	public final void applyAttack(Unit o, int dir) {
		// The attacker's boosted stat 6 minus this unit's stat 8, negated and multiplied by dir;
		// 30 against 10 with dir 1 gives -20.
		int dmg = -(o.getBoostedStat(6) - getBoostedStat(8)) * dir;
		if (o.isPlayer && FeatureFlags.isActive((byte) 8, 0)) {
			dmg = -((o.getBoostedStat(6) * 104) / 100 - getBoostedStat(8)) * dir;
		}
		// A defence above the attack leaves no base damage, only the random extra.
		dmg = dmg > 0 ? 0 : dmg;
		dmg -= ItemsUtil.random(3) + 1;
		int newDmg = dmg;
		
		// extra damage from stats 14 to 17 that the attacker has flagged

		for (int i = 14; i <= 17; i++) {
			if (o.getStat(i, 4) != 0) {
				int aff = getStat(i, 3);
				newDmg += (dmg * aff) / 100;
			}
		}
		
		int hp = getStat(3, 0);
		int maxHp = getStat(2, 3);
		hp += newDmg;
		hp = ItemsUtil.clamp(hp, maxHp);
		
		// The delta is taken after clamping, so it can be smaller than the computed damage.
		hpChange = hp - getStat(3, 0);
		setStat(3, 0, hp, true);
		spChange = 0;
	}

	public final void applyAction(Unit o, FishItem sk) {
		short get;
		if ((get = sk.params[5]) != 0) {
			int dmg = 0;
			
			// On the same side this heals, flat when params[4] is 1 and otherwise as a percent of
			// stat 2's effective value.
			if (o.isPlayer == isPlayer) {
				dmg = sk.params[4] == 1 ? get : (getStat(2, 3) * get) / 100;
				
				if ((sk.type - 20) % 4 > 1) {
					knockedOut = false;
				}
			} else {
				// Against an opponent the damage is flat, or the attack formula scaled by
				// params[5] percent, plus a percent taken from the stat named in params[3].
				if (sk.params[4] == 1) {
					dmg = -get;
				} else {
					int off = -(o.getBoostedStat(6) - getBoostedStat(8)) * get / 100;
					if (o.isPlayer && FeatureFlags.isActive((byte) 8, 0)) {
						off = -((o.getBoostedStat(6) * 104) / 100 - getBoostedStat(8)) * get / 100;
					}
					off = off > 0 ? 0 : off;
					off -= ItemsUtil.random(3) + 1;
					dmg = off;
					short addType;
					if ((addType = sk.params[3]) != 0) {
						dmg += (off * getStat(addType, 3)) / 100;
					}
				}
			}
			
			int hp = getStat(3, 0);
			int maxHp = getStat(2, 3);
			hp += dmg;
			hp = ItemsUtil.clamp(hp, maxHp);
			
			hpChange = hp - getStat(3, 0);
			setStat(3, 0, hp, true);
		} else {
			hpChange = 0;
		}
		
		int sp;
		// The sign of params[7] flips against opponents; params[6] 1 means flat, and any other
		// value means a percent of stat 4's effective value.
		if ((sp = sk.params[7]) != 0) {
			sp = o.isPlayer == this.isPlayer ? sp : -sp;
			if (sk.params[6] == 1) {
				sp = ItemsUtil.clamp(getStat(5, 0) + sp, getStat(4, 3));
			} else {
				int ms = getStat(4, 3);
				sp = ItemsUtil.clamp(getStat(5, 0) + (ms * sp) / 100, ms);
			}
			
			spChange = sp - getStat(5, 0);
			setStat(5, 0, sp, true);
		} else {
			spChange = 0;
		}
		
		// Groups of four give the stat index, then the mode, amount and turns; a new effect on a
		// stat replaces the old one.
		for (int i = 0; sk.effects != null && i < sk.effects.length; i += 4) {
			for (int j = 0; j < 3; j++) {
				statusEffects[sk.effects[i]][j] = sk.effects[i + j + 1];
			}
		}
		
		if (getStat(10, 4) != 0) {
			setStat(10, 4, getBoostedStat(10), true);
		}
	}

	public final void applyGrowth(FishItem sk) {
		if (sk.type % 4 > 1) {
			knockedOut = false;
		}
		
		short amount;
		if ((amount = sk.params[3]) != 0) {
			int hp = sk.params[2] == 1 ? amount : (getStat(2, 3) * amount) / 100;
			int ms = getStat(2, 3);
			hp = getStat(3, 0) + hp;
			hp = ItemsUtil.clamp(hp, ms);
			
			hpChange = hp - getStat(3, 0);
			setStat(3, 0, hp, true);
		} else {
			hpChange = 0;
		}
		
		if ((amount = sk.params[5]) != 0) {
			int value = sk.params[4] == 1 ? amount : (getStat(4, 3) * amount) / 100;
			int ms = getStat(4, 3);
			value = getStat(5, 0) + value;
			value = ItemsUtil.clamp(value, ms);
			
			spChange = value - getStat(5, 0);
			setStat(5, 0, value, true);
		} else {
			spChange = 0;
		}

		// Pairs of stat and amount add to the stat's base and recompute column 3, so the change
		// outlasts the timed effects.
		for (int i = 6; i < sk.params.length; i += 2) {
			setStat(sk.params[i], 0, sk.params[i + 1], false);
			setStat(sk.params[i], 3, (getStat(sk.params[i], 0) + getStat(sk.params[i], 1)) * getStat(sk.params[i], 2) / 100, true);
		}

		for (int i = 0; sk.effects != null && i < sk.effects.length; i += 4) {
			for (int j = 0; j < 3; j++) {
				statusEffects[sk.effects[i]][j] = sk.effects[i + j + 1];
			}
		}
		
		if (getStat(10, 4) != 0) {
			setStat(10, 4, getBoostedStat(10), true);
		}
	}

	/**
	 * The slot is itm.type - 10 and holds the item id; equipping first unequips the current item,
	 * and unequipping subtracts the id back to 0.
	 */
	public final void setEquipped(FishItem itm, boolean equip) {
		int m = 1;
		
		if (equip) {
			if (equipIds[itm.type - 10] > 0) {
				setEquipped(GameData.getItem(equipIds[itm.type - 10]), false);
			}
		} else {
			m = -1;
		}
		itm.usedCount += m;
		equipIds[itm.type - 10] += m * itm.id;

		// Triples of stat, column and amount, with stat -1 skipped; m flips the sign so
		// unequipping reverses the change.
		for (int i = 3, end = itm.params != null ? itm.params.length : 0; i < end; i += 3) {
			if (itm.params[i] == -1) continue;
			setStat(itm.params[i], itm.params[i + 1], itm.params[i + 2] * m, false);
			setStat(itm.params[i], 3, (getStat(itm.params[i], 0)
									+ getStat(itm.params[i], 1)) * getStat(itm.params[i], 2) / 100, true);
		}
		
		// Current values are cut back when the new maxima are lower.
		if (getStat(3, 0) > getStat(2, 3)) {
			setStat(3, 0, getStat(2, 3), true);
		}
		
		if (getStat(5, 0) > getStat(4, 3)) {
			setStat(5, 0, getStat(4, 3), true);
		}
	}

	/**
	 * Returns false without changes when toLevel is below the current level; each step reads 8
	 * table entries, recomputes effective values from row 2 up and refills stats 3 and 5.
	 */
	public final boolean collectSkills(int toLevel, Vector possible) {
		int lvl = getStat(0, 0);
		
		if (toLevel < lvl) return false;
		
		for (int i = 0, cnt = toLevel - lvl; i < cnt; i++) {
			lvl++;

			int slv = Constants.levelTable[recordId - 1][0];
			int entry = (lvl - slv << 3) + 1;
			
			setStat(0, 0, lvl, true);
			// Column 4 keeps leftover experience modulo the old requirement, e.g. 130 with 100
			// needed leaves 30.
			setStat(1, 4, getStat(1, 4) % getStat(1, 0), true);
			setStat(1, 0, Constants.levelTable[recordId - 1][entry], true);
			setStat(2, 0, Constants.levelTable[recordId - 1][entry + 1], false);
			setStat(4, 0, Constants.levelTable[recordId - 1][entry + 2], false);
			
			setStat(6, 0, Constants.levelTable[recordId - 1][entry + 3], false);
			setStat(7, 0, Constants.levelTable[recordId - 1][entry + 4], false);
			setStat(8, 0, Constants.levelTable[recordId - 1][entry + 5], false);
			setStat(12, 0, Constants.levelTable[recordId - 1][entry + 6], false);
			setStat(10, 0, Constants.levelTable[recordId - 1][entry + 7], false);
			
			for (int j = 2; j < stats.length; j++) {
				stats[j][3] = (stats[j][0] + stats[j][1]) * stats[j][2] / 100;
			}
			
			setStat(3, 0, getStat(2, 3), true);
			setStat(5, 0, getStat(4, 3), true);
			
			knockedOut = false;
		}
		
		short[] skills = Constants.skillTable[recordId];
		
		int slv = getStat(0, 0);
		
		// pairs of (required level, skill id): skills of the current level, plus earlier ones not yet known
		for (int i = 0; i < skills.length; i += 2) {
			if (skills[i] <= slv) {
				FishItem sk = GameData.getItem(skills[i + 1]);
				
				// A skill of exactly the current level is always offered, and a lower one only
				// when skillIds lacks its id.
				if (skills[i] != slv) {
					if (skills[i] < slv) {
						boolean has = false;
						int id = sk.id;
						
						for (int j = 0; j < skillIds.length; j++) {
							if (skillIds[j] != id) continue;
							has = true;
							break;
						}
						
						if (has) continue;
					} else {
						continue;
					}
				}
				
				possible.addElement(new Integer(sk.id));
			}
		}
		
		return true;
	}
}
