package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A party member or a battle unit, built from its /property.bin record. stats holds 13
 * attributes in 4 layers, stats[layer * 13 + attr]: 0 level, 1 experience (an enemy's reward),
 * 2 max HP (layer 3), 3 HP, 4 max MP (layer 3), 5 MP, 6 attack, 7 defence, 8 magic, 9 magic
 * defence (base in layer 0, equipment bonus in layer 3), 11 an enemy's gold, or below 0 the turns a
 * member sleeps, 12 below 0 the turns a member cannot cast; (11,3) and (12,3) above 0 double
 * the experience and gold.
 * A battle action is a queue of steps (type, param, value, extra) that BattleScreen runs one by
 * one: 1 attack, 2 magic, 3 item (param = target code, value = item id, extra 1 = aims at
 * defeated units), 4 number (value; extra 0 red damage, else green heal), 7 recoil, 9 flee.
 */
public final class Level {
    public static final int[] bounceTable = {4, 2, 1, -1, -2, -4};
    public int id;
    public boolean enemy;
    public String name;
    public String displayName;
    public String faceName;
    private int faceFrames;
    public int portraitId;
    public int groupIndex;
    public boolean needsReset, selected, removed, defeated, highlighted, active, flashing, showIcon, animating;
    public boolean visible = true;
    public int flashType, iconX, iconY, iconFrame;
    public int actionType, actionParam, actionValue, frameTick, pose, x, y, turnOrder, subPage;
    public short[] skills;
    public int skillIndex;
    public short[] drops;
    /**
     * 52 = 4 layers of 13 attributes, read as stats[layer * 13 + attr].
     */
    public int[] stats = new int[52];
    public int[] animFrames;
    public int animIndex;
    public short[] equipIds;
    private RoundRobinQueue units;
    private IntList steps = new IntList(16);
    private int stepIndex;
    private int phase;
    private Vector targets;

    /**
     * Record body: displayName, name (battle image key), faceName (effect strip key, "" = none) as
     * UTF; byte faceFrames; short portraitId; byte job; 13 shorts of layer 0 and 13 of layer 3;
     * then, each as a byte count and shorts, skills, drops (id, chance % pairs), animFrames (stat
     * indices) and the starting equipment, which a member gets and puts on.
     */
    public Level(int id, boolean enemy) {
        this.id = id;
        this.enemy = enemy;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceCache.units[id]));
            this.displayName = in.readUTF();
            this.name = in.readUTF();
            this.faceName = in.readUTF();
            // An empty key becomes null, which performAction and act take as no effect strip.
            if (this.faceName.length() == 0) {
                this.faceName = null;
            }
            this.faceFrames = in.readByte();
            this.portraitId = in.readShort();
            this.groupIndex = in.readByte();
            // layer steps 0 then 3, so the record never fills layers 1 and 2.
            for (int layer = 0; layer < 4; layer += 3) {
                for (int attr = 0; attr < 13; attr++) {
                    this.stats[layer * 13 + attr] = in.readShort();
                }
            }
            this.skills = ResourceCache.readShorts(in);
            this.drops = ResourceCache.readShorts(in);
            short[] frames = ResourceCache.readShorts(in);
            this.animFrames = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                this.animFrames[i] = frames[i];
            }
            short[] gear = ResourceCache.readShorts(in);
            this.equipIds = new short[GameUtil.equipSlotCount];
            // Enemies skip the starting equipment. A member gets each piece into the inventory
            // first, then puts it on, which raises its usedCount.
            for (int i = 0; i < gear.length && !enemy; i++) {
                ResourceCache.addItem(gear[i], 1);
                equip(ResourceCache.getItem(gear[i]), true);
            }
        } catch (IOException e) {
            ErrorLog.Fake(e);
        }
    }

    public final int getStat(int attr, int layer) {
        return this.stats[layer * 13 + attr];
    }

    // absolute sets the value, otherwise it is added. HP and MP stay within 0 and their maximum.
    public final void setStat(int attr, int layer, int value, boolean absolute) {
        int i = layer * 13 + attr;
        this.stats[i] = absolute ? value : this.stats[i] + value;
        clamp();
    }

    private void clamp() {
        for (int attr = 3; attr <= 5; attr += 2) {
            // 38 + attr is the maximum in layer 3: HP stats[3] against max HP stats[41] (3 * 13 +
            // 2), MP stats[5] against max MP stats[43].
            if (this.stats[attr] > this.stats[38 + attr]) {
                this.stats[attr] = this.stats[38 + attr];
            }
            if (this.stats[attr] < 0) {
                this.stats[attr] = 0;
            }
        }
    }

    private int total(int attr) {
        // 39 + attr is the same attribute in layer 3; attack 6 adds stats[45].
        return this.stats[attr] + this.stats[39 + attr];
    }

    /**
     * true when the unit joins or drops out of a battle: clears its steps, marks and statuses.
     * false at the start of every round: each status has one turn less to run.
     */
    public final void setSelected(boolean reset) {
        for (int attr = 11; attr <= 12; attr++) {
            // Only a negative value is a status in turns. It counts up toward 0, so -2 lasts two
            // rounds. Gold and the double-reward values are positive and untouched.
            if (this.stats[attr] < 0) {
                this.stats[attr] = reset ? 0 : this.stats[attr] + 1;
            }
        }
        if (reset) {
            this.steps.clear();
            this.stepIndex = 0;
            this.animating = false;
            this.flashing = false;
            this.showIcon = false;
            this.highlighted = false;
            this.active = false;
            this.skillIndex = 0;
        }
    }

    public final boolean hasAnimation() {
        for (int i = 0; i < this.animFrames.length; i++) {
            // animFrames holds stat indices; any of them below 0, a running status, counts.
            if (this.stats[this.animFrames[i]] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * kind 1 attack, 2 magic, 3 item; target is a turnOrder, -1 all members or -2 all enemies.
     * Magic costs its MP (xs[2]) and an item is used up here; the step is queued, and BattleScreen
     * starts it.
     */
    public final void performAction(int kind, RoundRobinQueue units, int target, boolean onDefeated, int itemId) {
        // Kept for collectTargets, which runs on a later tick.
        this.units = units;
        if (this.faceName != null) {
            // The strip is loaded before the step starts so act can draw its frames.
            ResourceCache.loadStrip(this.faceName, this.faceFrames);
        }
        if (kind == 1) {
            startAction(1, target, 0, 0);
            return;
        }
        if (kind == 2) {
            // MP is paid when the action is chosen; clamp stops it at 0 if too little is left.
            setStat(5, 0, -ResourceCache.getItem(itemId).xs[2], false);
        } else {
            // The item is gone at this point, even if the step later finds no target.
            ResourceCache.addItem(itemId, -1);
        }
        startAction(kind, target, itemId, onDefeated ? 1 : 0);
    }

    public final void startAction(int type, int param, int value, int extra) {
        // Four ints per step; advance reads them back in this order, so the layout must stay.
        this.steps.add(type);
        this.steps.add(param);
        this.steps.add(value);
        this.steps.add(extra);
    }

    public final boolean advance() {
        // All steps ran. Emptying the list lets new steps start at index 0 again.
        if (this.stepIndex >= this.steps.size) {
            this.steps.clear();
            this.stepIndex = 0;
            this.animating = false;
            return false;
        }
        int[] step = this.steps.values;
        this.actionType = step[this.stepIndex];
        this.actionParam = step[this.stepIndex + 1];
        this.actionValue = step[this.stepIndex + 2];
        // The fourth value is the step's extra: for an item step 1 means it aims at defeated
        // units, for a number step it picks red or green.
        this.flashType = step[this.stepIndex + 3];
        this.stepIndex += 4;
        this.frameTick = 0;
        this.phase = 0;
        this.animating = true;
        return true;
    }

    public final boolean checkAction(int target) {
        return act(target, null, 1);
    }

    public final boolean checkAction(int target, Item skill) {
        return act(target, skill, 2);
    }

    public final boolean checkTarget(int target, Item item) {
        return act(target, item, 3);
    }

    /**
     * One tick of an attack, magic or item step: an attacker walks 20 pixels forward first; the
     * effect strip plays over the first target, then the effect hits every target, and the
     * attacker walks back. Returns true when the step is over.
     */
    private boolean act(int target, Item item, int kind) {
        // Enemies stand on the opposite side, so they walk the other way.
        int dir = this.enemy ? -1 : 1;
        // Only an attack walks: 5 ticks of 4 pixels give the 20 pixels forward.
        int walk = kind == 1 ? 5 : 0;
        // Two ticks per strip frame. With no strip, 6 ticks pass as a pause.
        int show = this.faceName == null ? 6 : this.faceFrames * 2;
        // advance sets phase to 0, so every step starts at tick 0.
        int tick = this.phase++;
        if (tick == 0) {
            // Targets are chosen once, on the first tick; later ticks reuse them.
            this.targets = collectTargets(target, kind == 1, this.flashType > 0);
        }
        // No target: the step ends at once, without walking.
        if (this.targets.size() == 0) {
            return true;
        }
        if (tick < walk) {
            this.x -= 4 * dir;
            this.pose = 1;
            return false;
        }
        tick -= walk;
        if (tick < show) {
            Level first = (Level) this.targets.elementAt(0);
            this.showIcon = this.faceName != null;
            this.iconX = first.x;
            this.iconY = first.y;
            this.iconFrame = tick / 2;
            this.pose = kind == 1 ? 2 : 3;
            return false;
        }
        tick -= show;
        // Every target is hit on one single tick, between the strip and the walk back.
        if (tick == 0) {
            this.showIcon = false;
            for (int i = 0; i < this.targets.size(); i++) {
                hit((Level) this.targets.elementAt(i), item, kind);
            }
        }
        // tick counts from 0 again, so the walk back mirrors the 5 ticks forward.
        if (tick < walk) {
            this.x += 4 * dir;
            this.pose = 1;
            return false;
        }
        this.pose = 0;
        return true;
    }

    // The units the code aims at that are not removed and whose defeated flag is onDefeated; an
    // attack takes only the first of them.
    private Vector collectTargets(int target, boolean single, boolean onDefeated) {
        Vector out = new Vector();
        // An attack stops after the first match.
        for (int i = 0; i < this.units.items.size() && !(single && out.size() > 0); i++) {
            Level u = (Level) this.units.itemAt(i);
            // target >= 0 matches one turnOrder; -2 takes all enemies, -1 all members.
            if ((target >= 0 ? u.turnOrder == target : u.enemy == (target == -2)) && u.defeated == onDefeated && !u.removed) {
                out.addElement(u);
            }
        }
        return out;
    }

    /**
     * An opponent takes damage (attack: attack against half the defence; magic: xs[3] plus magic
     * against half the magic defence; item: xs[3]; plus up to a quarter more) and, if it is a
     * member, the statuses xs[11] and xs[12] as turns; an ally gets the item's help.
     */
    private void hit(Level t, Item item, int kind) {
        if (t.enemy == this.enemy) {
            // Same side: the ally gets a green number step showing the amount helped.
            t.startAction(4, 0, help(t, item, kind == 2), 1);
            return;
        }
        int damage = 0;
        if (kind == 1 || item.xs[3] > 0) {
            // Example: attack 30 against defence 20 gives 30 - 20 / 2 = 20 before the random part.
            damage = kind == 1 ? total(6) - t.total(7) / 2 : item.xs[3] + (kind == 2 ? total(8) - t.total(9) / 2 : 0);
            // At least 1, so every hit hurts.
            damage = Math.max(damage, 1);
            damage += GameUtil.randomInt(damage / 4 + 1);
            t.setStat(3, 0, -damage, false);
            // Read after clamp, so HP that would go negative shows as 0 and counts as defeated.
            t.defeated = t.getStat(3, 0) <= 0;
            // The recoil step is queued before the number, so it plays first.
            t.startAction(7, 0, 0, 0);
            t.startAction(4, 0, damage, 0);
        }
        // Statuses touch only members. They are stored negative so setSelected counts them down;
        // xs[11] = 3 becomes -3, three rounds asleep.
        if (kind != 1 && !t.enemy) {
            for (int attr = 11; attr <= 12; attr++) {
                if (item.xs[attr] > 0) {
                    t.stats[attr] = -item.xs[attr];
                }
            }
        }
    }

    /**
     * Heals xs[3] HP (magic adds half the caster's magic) and xs[5] MP, and cures the statuses
     * xs[11] and xs[12] name. Target codes 2 and 3 (kind % 10) revive and work only on defeated
     * units, the others only on the living. Returns the HP healed, or else the MP.
     */
    private int help(Level t, Item item, boolean magic) {
        int code = item.kind % 10;
        // Reviving items work only on defeated units and the others only on living ones. A
        // mismatch changes nothing and shows 0.
        if (t.defeated != (code == 2 || code == 3)) {
            return 0;
        }
        t.defeated = false;
        int hp = magic && item.xs[3] > 0 ? item.xs[3] + total(8) / 2 : item.xs[3];
        t.setStat(3, 0, hp, false);
        // A revive that heals nothing still leaves 1 HP.
        if (t.getStat(3, 0) <= 0) {
            t.setStat(3, 0, 1, true);
        }
        t.setStat(5, 0, item.xs[5], false);
        for (int attr = 11; attr <= 12; attr++) {
            // Only a running status, below 0, is cured.
            if (item.xs[attr] != 0 && t.stats[attr] < 0) {
                t.stats[attr] = 0;
            }
        }
        return hp > 0 ? hp : item.xs[5];
    }

    // Applies a usable item outside battle; the caller takes it from the inventory.
    public final void useItem(Item item) {
        help(this, item, false);
    }

    /**
     * Puts the item on in the slot of its kind (10-14), taking off what was there, or takes it
     * off; its xs[attr] are the bonuses in layer 3.
     */
    public final void equip(Item item, boolean on) {
        if (item == null) {
            return;
        }
        // Kinds 10..14 map to slots 0..4.
        int slot = item.kind - 10;
        if (on) {
            // What was in the slot comes off first, taking its bonuses out of layer 3. Id 0 gives
            // null, which is skipped.
            equip(ResourceCache.getItem(this.equipIds[slot]), false);
            this.equipIds[slot] = (short) item.id;
            item.usedCount++;
        } else {
            this.equipIds[slot] = 0;
            item.usedCount--;
        }
        for (int attr = 0; attr < item.xs.length; attr++) {
            // xs[attr] lands on stats[39 + attr], the same attribute in layer 3.
            this.stats[39 + attr] += on ? item.xs[attr] : -item.xs[attr];
        }
        // Taking off gear can lower max HP or MP below the current value; clamp cuts it.
        clamp();
    }

    public final void serialize(DataOutputStream out) throws IOException {
        // All 52 stats as ints, in the order deserialize reads them.
        for (int i = 0; i < this.stats.length; i++) {
            out.writeInt(this.stats[i]);
        }
        writeShorts(out, this.skills);
        writeShorts(out, this.equipIds);
        out.writeBoolean(this.defeated);
    }

    public final void deserialize(DataInputStream in) throws IOException {
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = in.readInt();
        }
        this.skills = ResourceCache.readShorts(in);
        this.equipIds = ResourceCache.readShorts(in);
        this.defeated = in.readBoolean();
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        // The count is one byte, the form readShorts reads back.
        out.writeByte(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }
}
