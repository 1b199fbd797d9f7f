/*
 * Runs a turn-based battle on a 240x320 canvas, with enemies in a column at x 36 and player units
 * at x 190. Units are queued with addUnit before init, because init sizes the layout from the
 * per-side counts; init then loads images, saves the playing music and draws the static status
 * panel. Each tick, update runs a small dialog sequence driven by cheatState, then either picks
 * the next unit from the round-robin queue or steps the active player's NavigableMenu and each
 * unit's action animation. When one side has no counted units, update queues the result and
 * rewards once. paint draws the frame from the same unit state, and leave unloads everything and
 * restores the music.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseCanvas {
    public String mapPicName;
    BitmapFont mapImage;
    byte[] tiles = null;
    int mapWidth,mapHeight;
    /**
     * Per player slot, in the order player units appear in units, the first frame id of that
     * unit's portrait; it forms the "system_4_<id>" image names, and -1 marks an unfilled slot
     * when slotPortraits is set.
     */
    private int[] slotImageIds = null;
    /**
     * Top edge of the status panel, set from the height of the system_0 image in drawUnits; paint
     * also uses it as the command column's y when GameUtil.commandY is -1.
     */
    private int bottomY;
    public int mapPicId = 0;
    /**
     * Set when the dialog sequence in update finishes, so the next paint reruns markTargets once.
     */
    private boolean needsRedraw = false;
    /**
     * Order list passed to ResourceCache.fillFleeItems when the item page (menu page 3) is opened.
     */
    private short[] defaultOrder = new short[]{0,1,2,3,4,5};
    /**
     * Every battle unit in addUnit order; a unit's turnOrder is its index here, and next() walks
     * the queue turn by turn.
     */
    private RoundRobinQueue units = new RoundRobinQueue();
    /**
     * Counted living player (front) and enemy (back) units: addUnit raises them, and update lowers
     * or raises them as units fall or come back. init divides the 202-pixel column by them, and
     * the battle ends when either reaches zero.
     */
    private int frontCount,backCount;
    /**
     * Status-row layout values; drawUnits recomputes all five for each player unit before using
     * them, so these starting values are overwritten on the first draw.
     */
    private int nameX = 26;
    private int statY1 = 43;
    private int statX = 50;
    private int iconX = 0;
    private int statY2 = 54;
    /**
     * Menu pages 1 to 4: the command list, the skill list, the item list and the target list,
     * filled as the player moves through the commands.
     */
    private Vector attackChoices = null;
    private Vector itemChoices = null;
    private Vector fleeChoices = null;
    private Vector actionChoices = null;
    /**
     * Page 0 of the menu is null, so page numbers match the indexes of the vectors passed in init.
     */
    private NavigableMenu menu = null;
    /**
     * Player unit waiting for menu input; null while an enemy acts, while animations run, or once
     * the player's action has been issued.
     */
    private Level activeUnit;
    /**
     * unitActing blocks picking the next actor while any unit animates; escaped records a
     * successful flee; inactive makes paint draw only black during leave; resultShown makes the
     * end-of-battle result run once.
     */
    private boolean unitActing,escaped,inactive,resultShown;
    /**
     * animFrame counts 1, 2, 3, 0 and repeats, giving the command marker a small horizontal
     * wobble; animTicks counts paints since the current turn started.
     */
    private int animTicks,animFrame;
    /**
     * savedSlot and savedY hold the music position saved in init for leave to replay. cheatState
     * runs 0 to 4 through the dialog sequence started by key code 48.
     */
    private int savedSlot = -1,savedY = -1,cheatState = 0;

    /**
     * Ends the battle: it clears the menu pages, restores the music saved in init, unloads the
     * battle images, applies pending unit resets and empties the queue and counters so a new
     * battle starts again from addUnit.
     */
    public final void leave() {
        // With inactive set, paint fills the screen black instead of reading the menu and unit
        // state that is being cleared here.
        this.animFrame = 0;
        this.inactive = true;
        this.attackChoices = null;
        this.itemChoices = null;
        this.fleeChoices = null;
        this.actionChoices = null;
        this.menu = null;
        this.canvas.scene.dirty = true;
        this.canvas.sound.stopAll();
        // Must run before savedSlot and savedY are reset to -1 below.
        this.canvas.sound.playAt(savedSlot,savedY);
        this.tiles = null;
        this.savedSlot = -1;
        this.savedY = -1;
        ResourceCache.unload("system_2");
        ResourceCache.unload("system_4");
        ResourceCache.unload("system_1");
        ResourceCache.unload("system_8");
        ResourceCache.unload("system_0");
        ResourceCache.unload("system_6");
        ResourceCache.unload("system_7");
        // The queue is read here and cleared only after this loop, so each unit's images and
        // pending reset are still reachable.
        for(int i=0; i < this.units.items.size();i++) {
            Level u = (Level)this.units.itemAt(i);
            // needsReset is set in update when stepActor succeeds after experience is awarded; the
            // reset is applied here once, after the battle.
            if(u.needsReset) {
                this.canvas.gameScreen.resetActor(u);
                u.needsReset = false;
            }
            ResourceCache.unload(u.name);
            ResourceCache.unload(u.faceName);
        }
        if(GameUtil.slotPortraits) {
            // These images exist only when slotPortraits was set in initBattle, one per player slot
            // that got a portrait id; -1 marks a slot that was never filled.
            for(int i=0; i < GameUtil.partySize;i++) {
                if(this.slotImageIds[i] != -1) ResourceCache.unload("system_4_" + this.slotImageIds[i]);
            }
        }
        if(this.mapPicId != 0)  ResourceCache.unload("mappic_" + this.mapPicId);
        this.slotImageIds = null;
        // Clearing the queue and zeroing both counts lets the next battle's addUnit calls rebuild
        // turnOrder from 0.
        this.units.clear();
        this.frontCount = 0;
        this.backCount = 0;
        this.escaped = false;
        this.resultShown = false;
        this.inactive = false;
    }

    /**
     * Sets up a battle whose units were already queued. It builds the menu pages, saves and stops
     * the current music, loads the shared and per-unit images, places every unit, draws the static
     * panel into scene layer 0 and starts music slot 1. Any exception goes to ErrorLog.Fake and
     * ends init early.
     */
    public final void init() {
        try {
            this.cheatState = 0;
            // One slot per player unit. If more non-enemy units are added than
            // GameUtil.partySize, the store into this array throws.
            this.slotImageIds = new int[GameUtil.partySize];
            // Page 1 holds four commands; handleMenuAction reads cursor 0 as attack, 1 as skill, 2
            // as item and 3 as flee.
            this.attackChoices = new Vector(4);
            this.itemChoices = new Vector();
            this.fleeChoices = new Vector();
            this.actionChoices = new Vector(6);
            this.menu = new NavigableMenu(new Vector[]{null,this.attackChoices,this.itemChoices,this.fleeChoices,this.actionChoices});
            GameUtil.fillItemList(this.attackChoices,new String[]{"\u653b\u51fb",GameUtil.magicLabel,"\u7269\u54c1","\u9003\u8dd1"},null,new int[]{4,2,3,0});
            // The music position is read before stopAll, so leave can resume it where it was.
            this.savedSlot = this.canvas.sound.slot;
            this.savedY = this.canvas.sound.index;
            if(this.canvas.sound.isActive()) this.canvas.sound.stopAll();
            ResourceCache.loadStrip("system_2",-4);
            ResourceCache.loadSingle("system_0");
            ResourceCache.loadSingle("system_1");
            ResourceCache.loadStrip("system_5",11);
            ResourceCache.loadStrip("system_6",12);
            ResourceCache.loadStrip("system_7",12);
            ResourceCache.loadSingle("system_8");
            ResourceCache.loadSingle("system_9");
            // slotCounter counts only player units, so slot i belongs to the i-th player unit in
            // queue order, the same order drawUnits follows with its own counter.
            int slotCounter = 0;
            if(GameUtil.slotPortraits) {
                for(int i=0; i < GameUtil.partySize;i++) {
                    this.slotImageIds[i] = -1;
                }
            }
            int arr_count = 0;
            while(arr_count < this.units.items.size()) {
                Level u = (Level)this.units.itemAt(arr_count);
                // Enemies get a single image; player units get a frame strip plus a portrait frame
                // id.
                if(u.enemy) ResourceCache.loadSingle(u.name);
                else {
                    ResourceCache.loadStrip(u.name,7);
                    Frame frm = ResourceCache.getFrame(u.portraitId);
                    this.slotImageIds[slotCounter++] = frm.ids[0];
                    if(GameUtil.slotPortraits) {
                        String slotName = "system_4_" + frm.ids[0];
                        ResourceCache.store(GameUtil.loadImage("/system/4_" + frm.ids[0] + ".png"),slotName);
                    }
                }
                arr_count++;
            }
            // Balanced by the decrement in update when the battle result is reached.
            this.canvas.gameScreen.lockCount++;
            int frontIdx = 0;
            int backIdx = 0;
            // Each side shares a 202-pixel column starting at y 32, split into equal bands by that
            // side's count, and y is the sprite's bottom edge because paint draws at y minus the
            // frame height.
            for(int i=0; i < this.units.items.size();i++) {
                Level u = (Level)this.units.itemAt(i);
                int font_height = ResourceCache.getFont(u.name).getFrameHeight();
                if(u.enemy) {
                    int posx = 36;
                    // With exactly three on a side, the middle unit is pushed sideways by
                    // GameUtil.staggerOffset so the column is staggered.
                    if(this.backCount == 3 && backIdx == 1) {
                        posx = 36 + GameUtil.staggerOffset;
                    }
                    int offsety = 0;
                    // A sprite shorter than its band is centred in it. For example, with backCount
                    // 2 each band is 101 pixels; a 61-pixel enemy gets offset (101-61)/2 = 20, so
                    // the second enemy's y is 32+101+20+61 = 214.
                    if(202 / this.backCount > font_height) {
                        offsety = (202 / this.backCount - font_height) / 2;
                    } else {
                        // A sprite taller than its band gets a negative offset, so its bottom sits
                        // on the band's lower edge and it reaches upward into the band above.
                        offsety = 202 / this.backCount - font_height;
                    }
                    u.y = 32 + (202 / this.backCount) * backIdx + offsety + font_height;
                    u.x = posx;
                    backIdx++;
                }
                else {
                    // Player units mirror the enemy layout at x 190, and the stagger is subtracted
                    // instead of added.
                    int posx = 190;
                    if(this.frontCount == 3 && frontIdx == 1)
                        posx = 190 - GameUtil.staggerOffset;
                    int offsety = 0;
                    if(202 / this.frontCount > font_height) {
                        offsety = (202 / this.frontCount - font_height) / 2;
                    } else {
                        offsety = 202 / this.frontCount - font_height;
                    }
                    u.y = 32 + (202 / this.frontCount) * frontIdx + offsety + font_height;
                    u.x = posx;
                    frontIdx++;
                }
            }
            // The static pass draws the panel, the portraits and the values read with
            // getStat(...,3) once into the layer; paint redraws only the per-frame values.
            this.drawUnits(this.canvas.scene.layers[0],false);
            this.markTargets(this.canvas.scene.menuImages[0],false);
            this.canvas.sound.playAt(1,-1);
            return;
        } catch (Exception e) {
            ErrorLog.Fake(e);
            return;
        }
    }

    /**
     * Ignores keys while a dialog runs or no player unit is waiting. Key code 48 (the 0 key in
     * MIDP) on the command page starts the dialog sequence that update runs. On the command and
     * target pages, the mapped codes 2 and 5 move the cursor back and forward.
     */
    public final void handleKey(int keyCode) {
        if(!this.canvas.gameScreen.dialog.isIdle()) return;
        if(this.activeUnit == null) return;
        // Every guard must pass before cheatState is set: SMS enabled, image present, the unit's
        // getStat(0,0) below 49 and the property defined. The same checks, except the property,
        // decide whether paint shows GameUtil.cheatImage.
        if(this.cheatState == 0 && keyCode == 48 && this.menu.currentPage == 1) { //open a cheat
            if(!GameUtil.smsEnabled) return;
            if(GameUtil.cheatImage == null) return;
            if(this.activeUnit.getStat(0,0) >= 49) return;
            if(Midlet.getProperty("SMS-Cheat-Code0") == null) return;
            this.cheatState = 1;
            return;
        }
        if(this.menu.currentPage == 1 || this.menu.currentPage == 4) {
            int scan = this.mapKey(keyCode);
            if(scan == 2) {
                this.menu.move(-1);
                return;
            }
            if(scan == 5) {
                this.menu.move(1);
            }
        }
    }

    /**
     * Must be called before init, which lays out units from these counts. turnOrder is the unit's
     * index in the queue, so markTargets and performAction can name a unit by it.
     */
    public final void addUnit(Level u) {
        u.selected = true;
        // selected marks the unit as counted in frontCount or backCount; update uses it to know
        // when to uncount a fallen unit and when to recount one that comes back.
        u.turnOrder = this.units.items.size();
        if(u.enemy) this.backCount++;
        else this.frontCount++;
        u.setSelected(true);
        u.selected = true;
        u.removed = false;
        this.units.add(u);
    }

    /**
     * Refills out with the uncounted-removed units of one side (enemies true for enemies) whose
     * defeated flag equals guarded, so guarded true gathers defeated units. It resets each unit's
     * subPage and returns whether any unit was found; callers show a message when it is empty.
     */
    private boolean collectUnits(Vector out,boolean enemies,boolean guarded) {
        int unit_count = 0;
        out.removeAllElements();
        while(unit_count < this.units.items.size()) {
            Level u = (Level)this.units.itemAt(unit_count);
            if(u.enemy == enemies && u.defeated == guarded) {
                if(!u.removed) {
                    u.subPage = 0;
                    out.addElement(u);
                }
            }
            unit_count++;
        }
        if(out.size() > 0)
            return true;
        return false;
    }

    /**
     * rnd counts down over living player units in queue order and the matching unit's turnOrder is
     * returned. For example, with frontCount 3 and rnd 1, the first living player is skipped and
     * the second is returned. It returns -1 if the queue holds fewer than rnd+1 living player
     * units.
     */
    private int pickTargetIndex(boolean enemies) {
        // picks a random living unit of the player's side
        int rnd = GameUtil.randomInt(this.frontCount);
        int i = 0;
        while(i < this.units.items.size()) {
            Level u = (Level)this.units.itemAt(i);
            if(!u.enemy && !u.defeated) {
                if(rnd-- <= 0) return u.turnOrder;
            }
            i++;
        }
        return -1;
    }

    /**
     * Mode -1 selects all player units, -2 all enemies, and any other value the unit with that
     * turnOrder; -3 matches no unit and so clears every highlight. A selected unit is highlighted
     * only if its defeated flag equals guarded; otherwise it keeps its current flag.
     */
    private void markTargets(int mode,boolean guarded) {
        int unit_count = 0;
        while(unit_count < this.units.items.size()) {
            Level u = (Level)this.units.itemAt(unit_count);
            if((mode == -1 && !u.enemy) || (mode == -2 && u.enemy) || mode == u.turnOrder) {
                if(u.defeated == guarded) u.highlighted = true;
            } else {
                u.highlighted = false;
            }
            unit_count++;
        }
    }

    /**
     * Runs one menu step for the active player unit each tick, reading menu.process(). A result of
     * 2 is treated as a confirm, below 2 as cursor movement on the target page, and 3 as leaving
     * the target page. The turn ends when an action is issued or a flee is tried.
     */
    private void handleMenuAction() {
        if(!this.canvas.gameScreen.dialog.isIdle()) return;
        int result = this.menu.process();
        int idx = 0;
        // Attack fills the target page with living, not removed enemies.
        if(this.menu.currentPage == 1 && result == 2) {
            if(this.menu.cursor == 0)
                this.collectUnits(this.actionChoices,true,false);
            if(this.menu.cursor == 1 || this.menu.cursor == 2) {
                if(this.menu.cursor == 1) {
                    // A negative stats[12] blocks skills with a message. A unit with no skills
                    // gets another message. Otherwise the skill page lists the skills whose cost
                    // xs[2] does not exceed getStat(5,0), and a message is shown if none remain.
                    if(this.activeUnit.stats[12] < 0) {
                        this.canvas.gameScreen.say(-1,GameUtil.menuLabels[9],null,true);
                    }
                    else if(this.activeUnit.skills.length < 1) {
                        this.canvas.gameScreen.say(-1,GameUtil.menuLabels[10] + GameUtil.magicLabel,null,true);
                        this.menu.action = 0;
                    } else {
                        ResourceCache.fillItems(this.activeUnit.skills,this.itemChoices,4);
                        idx = 0;
                        // After removeElementAt the index is stepped back, so the element that
                        // shifted into that slot is still checked.
                        while(idx < this.itemChoices.size()) {
                            if(((Item)this.itemChoices.elementAt(idx)).xs[2] > this.activeUnit.getStat(5,0))
                                this.itemChoices.removeElementAt(idx--);
                            idx++;
                        }
                        if(this.itemChoices.size() < 1) {
                            this.canvas.gameScreen.say(-1,GameUtil.menuLabels[11],null,true);
                            this.menu.action = 0;
                        }
                    }
                } else {
                    ResourceCache.fillFleeItems(this.defaultOrder,this.fleeChoices,4);
                }
            }
            if(this.menu.cursor == 3) {
                // Fleeing is only possible when mapNumber is 1, and it succeeds when a roll of 0 to
                // 99 is at most GameUtil.escapeChance. On success, every living player unit starts
                // action 9, which slides it off screen and sets removed.
                if(this.canvas.gameScreen.mapNumber == 1 && GameUtil.randomInt(100) <= GameUtil.escapeChance) {
                    this.activeUnit.active = false;
                    this.activeUnit = null;
                    this.escaped = true;
                    idx = 0;
                    while(true) {
                        if(idx >= this.units.items.size())
                            return;
                        Level ulevel = (Level)this.units.itemAt(idx);
                        if(!ulevel.enemy && !ulevel.defeated) {
                            ulevel.startAction(9,0,0,0);
                            ulevel.advance();
                        }
                        idx++;
                    }
                }
                // A failed flee still uses up the unit's turn.
                this.activeUnit.active = false;
                this.activeUnit = null;
                this.canvas.gameScreen.say(-1,GameUtil.menuLabels[12],null,true);
            }
        }
        // Confirming a skill or item picks the target list from its mode (skills store kind plus
        // 20). A mode above 3 targets enemies, and mode % 4 above 1 targets defeated units. For
        // example, mode 2 lists defeated player units, mode 5 living enemies and mode 6 defeated
        // enemies.
        if((this.menu.currentPage == 2 || this.menu.currentPage == 3) && result == 2) {
            Item actitem = (Item)this.menu.selectedObject;
            int mode = 0;
            if(this.menu.currentPage == 2)
                mode = actitem.kind - 20;
            else mode = actitem.kind;
            if(!this.collectUnits(this.actionChoices,mode > 3,mode % 4 > 1)) {
                this.canvas.gameScreen.say(-1,GameUtil.menuLabels[11],null,true);
                this.menu.action = 0;
            }
        }
        // On the target page, pathState is the page chosen at depth 1, where 0 means the attack
        // command led here.
        if(this.menu.currentPage == 4) {
            int pathState = this.menu.pageAt(1);
            // While the cursor moves, an attack highlights the chosen enemy. For a skill or item,
            // kinds 1, 3, 21 and 23 highlight every player unit, kinds 5 and 25 every enemy, and
            // other kinds the chosen unit; act % 4 above 1 limits the highlight to defeated units.
            if(result < 2) {
                if(pathState == 0)
                    this.markTargets(((Level)this.menu.selectedObject).turnOrder,false);
                if(pathState > 0) {
                    Item item1 = (Item)this.menu.getPathItem(1);
                    int act = 0;
                    if(this.menu.currentPage == 2) {
                        act = item1.kind - 20;
                    } else {
                        act = (int)item1.kind;
                    }
                    int pageItemIndex = ((Level)this.menu.selectedObject).turnOrder;
                    if(act == 1 || act == 3 || act == 21 || act == 23) {
                        pageItemIndex = -1;
                    } else {
                        if(act == 5 || act == 25) {
                            pageItemIndex = -2;
                        }
                    }
                    this.markTargets(pageItemIndex,act % 4 > 1);
                }
            }
            // On confirm, the highlights are cleared and the action is issued. The command read by
            // peekHistory(2) plus one becomes the action type, so attack is 1, and the skill and
            // item commands become 2 and 3.
            if(result == 2) {
                this.markTargets(-3,false);
                int selectedAction;
                if((selectedAction = this.menu.peekHistory(2)) == 0) {
                    this.activeUnit.performAction(1,this.units,((Level)this.menu.selectedObject).turnOrder,false,0);
                }
                if(selectedAction > 0) {
                    Item chosenItem = (Item)this.menu.getPathItem(1);
                    int actCode = 0;
                    if(selectedAction == 1)
                        actCode = chosenItem.kind - 20;
                    else
                        actCode = (int)chosenItem.kind;
                    // Kinds 1 and 3 target all player units (-1), kind 5 all enemies (-2), and
                    // other kinds the selected unit. Kinds 2 and 3 also set targetAll, so kind 3
                    // gives target -1 with targetAll true.
                    int selected = ((Level)this.menu.selectedObject).turnOrder;
                    if(actCode == 1 || actCode == 3) {
                        selected = -1;
                    } else if(actCode == 5) {
                        selected = -2;
                    }
                    boolean targetAll = false;
                    if(actCode == 2 || actCode == 3) {
                        targetAll = true;
                    }
                    this.activeUnit.performAction(selectedAction + 1,this.units,selected,targetAll,chosenItem.id);
                }
                // Clearing activeUnit hands control back to update, which waits for the animations
                // before choosing the next unit.
                this.activeUnit.active = false;
                this.activeUnit = null;
            }
            // Leaving the target page also clears its highlights.
            if(result == 3) {
                this.markTargets(-3,false);
            }
        }
    }


    /**
     * Called every tick. Dialog states 1 to 3 return early, and state 4 returns until the dialog
     * is idle. When no unit is waiting or animating, it picks the next actor or settles the
     * battle; otherwise it steps the active player's menu and every unit's animation.
     */
    public final void update() {
        String current = null;
        String old = null;
        // State 1 queues a two-choice dialog, using the property text when it is set, and moves to
        // state 2 so the dialog is queued only once.
        if(this.cheatState == 1) {
            this.cheatState = 2;
            current = Midlet.getProperty("SMS-Cheat-Text0");
            if(current == null) current = "\u53d1\u9001\u77ed\u4fe1\u5168\u56de\u590d\uff1f";
            String[] asks = new String[]{"choose","-1",current,"\u5426|\u662f"};
            this.canvas.gameScreen.queueCommands(asks,true);
            this.canvas.gameScreen.runScript();
            return;
        }
        if(this.cheatState == 2) {
            if(!this.canvas.gameScreen.dialog.isIdle()) return;
            // result 1 is the second option of the choice list.
            if(this.canvas.gameScreen.result == 1) {
                String[] asks = new String[]{"info","\u53d1\u9001\u4e2d..","10","1"};
                this.canvas.gameScreen.queueCommands(asks,true);
                this.canvas.gameScreen.runScript();
                this.cheatState = 3;
            } else this.cheatState = 0;
            return;
        }
        // After the info dialog closes, tryCheatCode(0) decides the outcome. On success the active
        // unit is passed to addActor and an optional message is shown before state 4; otherwise
        // the sequence resets to 0.
        if(this.cheatState == 3) {
            if(!this.canvas.gameScreen.dialog.isIdle()) return;
            old = Midlet.getProperty("SMS-Cheat-Text2");
            if(GameUtil.tryCheatCode(0)) {
                this.canvas.gameScreen.addActor(this.activeUnit,-1);
                if(old != null) {
                    this.canvas.gameScreen.queueCommands(new String[]{"say","-1",old},true);
                    this.canvas.gameScreen.runScript();
                }
                this.cheatState = 4;
                return;
            }
            this.cheatState = 0;
            return;
        }
        // State 4 does not return, so the normal turn logic below runs in the same tick once the
        // dialog has closed.
        if(this.cheatState == 4) {
            if(!this.canvas.gameScreen.dialog.isIdle()) return;
            this.cheatState = 0;
            this.needsRedraw = true;
        }
        // A new actor is chosen only when the battle is not ending, no player is choosing and no
        // unit is animating.
        if(!this.inactive && this.activeUnit == null && !this.unitActing) {
            int i = 0;
            // Brings the counts up to date: a counted unit that is now defeated or removed is
            // uncounted, with enemies hidden and players set to pose 6, and an uncounted unit that
            // is alive again is counted back in.
            while(i < this.units.items.size()) {
                Level unit = (Level)this.units.itemAt(i);
                if(unit.selected && (unit.defeated || unit.removed)) {
                    unit.selected = false;
                    unit.setSelected(true);
                    if(unit.enemy) {
                        unit.visible = false;
                        this.backCount--;
                    }
                    else {
                        unit.pose = 6;
                        this.frontCount--;
                    }
                }
                if(!unit.defeated && !unit.selected && !unit.removed) {
                    unit.selected = true;
                    if(unit.enemy) {
                        unit.visible = true;
                        this.backCount++;
                    } else {
                        this.frontCount++;
                    }
                }
                i++;
            }
            // The battle goes on only while both sides still have a counted unit.
            if(this.frontCount > 0 && this.backCount > 0) {
                Level unit;
                // advance to the next unit able to act; a new round starts at the first unit
                do {
                    // The loop skips defeated units, removed units and units with a negative
                    // stats[11].
                    if((unit = (Level)this.units.next()) == this.units.itemAt(0)) {
                        for(int j=0; j < this.units.items.size(); j++) {
                            ((Level)this.units.itemAt(j)).setSelected(false);
                        }
                    }
                } while(unit.defeated || unit.removed || unit.stats[11] < 0);
                if(unit.enemy) {
                    // In mapNumber 1, an enemy flees with a chance of GameUtil.enemyFleeChance out of
                    // 100.
                    if(this.canvas.gameScreen.mapNumber == 1 && GameUtil.randomInt(100) < GameUtil.enemyFleeChance) {
                        unit.startAction(9,0,0,0);
                        unit.advance();
                    } else {
                        // An enemy uses its skills list in rotation, where id 0 means a plain
                        // attack on a random living player unit. A skill falls back to attack when
                        // the item is missing, its cost xs[2] is not below getStat(5,0), or
                        // stats[12] is negative.
                        short atk = unit.skills[unit.skillIndex];
                        int kind = atk == 0 ? 1 : 2;
                        int target = this.pickTargetIndex(false);
                        if(kind == 2) {
                            Item item = ResourceCache.getItem(atk);
                            if(item != null && item.xs[2] < unit.getStat(5,0) && unit.stats[12] >= 0) {
                                // Skill kinds above 21 hit a random player unit when even and all
                                // player units (-1) when odd. Kinds up to 21 target the enemy
                                // itself when even and all enemies (-2) when odd. For example,
                                // kind 23 gives -1, kind 22 a random player, kind 20 itself and
                                // kind 21 -2.
                                if(item.kind > 21) {
                                    target = item.kind % 2 == 0 ? this.pickTargetIndex(false) : -1;
                                } else {
                                    target = item.kind % 2 == 0 ? unit.turnOrder : -2;
                                }
                            } else {
                                kind = 1;
                            }
                        }
                        // The rotation advances even when the skill fell back to an attack.
                        unit.skillIndex = (unit.skillIndex + 1) % unit.skills.length;
                        unit.performAction(kind,this.units,target,false,atk);
                    }
                    // Set here so the next tick does not pick another actor before this enemy's
                    // animation is under way.
                    this.unitActing = true;
                } else {
                    // For a player unit the menu restarts at its first page, and handleMenuAction
                    // runs on following ticks until the action is issued.
                    this.menu.reset();
                    this.activeUnit = unit;
                    this.activeUnit.active = true;
                }
                this.animTicks = 0;
                return;
            }
            // Reached once one side has no counted units; resultShown stops it from running again.
            if(!this.resultShown) {
                this.resultShown = true;
                try {
                    // Balances the lockCount increment made in init.
                    this.canvas.gameScreen.lockCount--;
                    // A lost battle with spawnIndex set queues a reset; otherwise a stage
                    // command is queued.
                    if(!this.escaped && this.frontCount <= 0 && this.canvas.gameScreen.spawnIndex != 0) {
                        if(!this.escaped && this.frontCount == 0) {
                            this.canvas.sound.stopAll();
                            this.canvas.gameScreen.queueCommands(new String[]{"reset"},true);
                        }
                    }
                    else {
                        this.canvas.gameScreen.queueCommands(new String[]{"stage",String.valueOf(4),"0"},true);
                    }
                    // An escape gives result 0 and a message, with no rewards.
                    if(this.escaped) {
                        this.canvas.gameScreen.result = 0;
                        this.canvas.gameScreen.queueCommands(new String[]{"info",GameUtil.menuLabels[1]},true);
                        return;
                    }
                    // A win gives result 1. Experience, gold and drops come from enemies that were
                    // not removed, so enemies that fled give nothing, while defeated ones count.
                    if(this.frontCount > 0) {
                        this.canvas.gameScreen.result = 1;
                        int expSum = 0;
                        int goldSum = 0;
                        int enemyCount = 0;
                        int levelSum = 0;
                        IntList drops = new IntList(20);
                        int expRate = 1;
                        int goldRate = 1;
                        int arr_count = 0;
                        while(arr_count < this.units.items.size()) {
                            Level unit = (Level)this.units.itemAt(arr_count);
                            if(unit.enemy && !unit.removed) {
                                enemyCount++;
                                levelSum += unit.getStat(0,0);
                                expSum += unit.getStat(1,0);
                                goldSum += unit.getStat(11,0);
                                // drops holds pairs of item id and drop chance
                                for(int ans = 0; unit.drops != null && ans < unit.drops.length; ans += 2) {
                                    // Each drop pair is rolled on its own, and a chance of 100 or
                                    // more always drops.
                                    if(GameUtil.randomInt(100) < unit.drops[ans + 1])
                                        drops.add(unit.drops[ans]);
                                }
                            }
                            // Any living player unit with a positive stats[50] or stats[51]
                            // doubles experience or gold; more such units still give only a factor
                            // of 2.
                            if(!unit.enemy && !unit.defeated) {
                                if(unit.stats[50] > 0) expRate = 2;
                                if(unit.stats[51] > 0) goldRate = 2;
                            }
                            arr_count++;
                        }
                        // Each dropped item is added to the inventory one at a time, with its own
                        // message.
                        for(int ans = 0; ans < drops.size; ans++) {
                            Item item = ResourceCache.getItem(drops.values[ans]);
                            ResourceCache.addItem(item.id,1);
                            this.canvas.gameScreen.queueCommands(new String[]{"info",GameUtil.menuLabels[2] + item.title},true);
                        }
                        // For example, a goldSum of 30 with goldRate 2 adds 60 money and shows one
                        // message.
                        int gold = goldSum * goldRate;
                        this.canvas.gameScreen.money += gold;
                        if(gold > 0) {
                            this.canvas.gameScreen.queueCommands(new String[]{"info",GameUtil.menuLabels[3] + gold + "\\d"},true);
                        }
                        // Each living player unit gets the whole experience total; it is not split
                        // between them.
                        int exp = expSum * expRate;
                        for(int j = 0; j < this.units.items.size(); j++) {
                            Level unit = (Level)this.units.itemAt(j);
                            if(!unit.enemy && exp > 0 && !unit.defeated) {
                                int gained = exp;
                                // When levelSpread is set, a unit whose level is further than it from
                                // the average enemy level gets only 1 experience. For example,
                                // with a level sum of 30 over 3 enemies the average is 10; with
                                // levelSpread 5, a level 16 unit gets 1.
                                if(GameUtil.levelSpread > 0 && Math.abs(unit.getStat(0,0) - levelSum / enemyCount) > GameUtil.levelSpread)
                                    gained = 1;
                                unit.setStat(1,0,gained,false);
                                int remaining;
                                // When remainingCost is at most zero and stepActor accepts the
                                // unit, needsReset is set so leave resets the unit after the
                                // battle, and an extra message is queued.
                                if((remaining = GameUtil.remainingCost(unit)) <= 0 && this.canvas.gameScreen.stepActor(unit,remaining)) {
                                    unit.needsReset = true;
                                    this.canvas.gameScreen.queueCommands(new String[]{"info",unit.displayName + GameUtil.menuLabels[6]},true);
                                }
                                this.canvas.gameScreen.queueCommands(new String[]{"info",unit.displayName + GameUtil.menuLabels[7] + gained},true);
                            }
                        }
                        return;
                    }
                    // No living player units and no escape means a loss, with result 0.
                    this.canvas.gameScreen.result = 0;
                    this.canvas.gameScreen.queueCommands(new String[]{"info",GameUtil.menuLabels[8]},true);
                    return;
                }
                catch(Exception e2) {
                    return;
                }
            }
            return;
        }
        if(this.activeUnit != null) this.handleMenuAction();
        // Recomputed below from the units' animating flags.
        this.unitActing = false;
        int i = 0;
        while(i < this.units.items.size()) {
            Level unit = (Level)this.units.itemAt(i);
            unit.frameTick++;
            // An idle unit with no further step shows pose 0 when counted and pose 6 when fallen.
            if(!unit.animating && !unit.advance())
                unit.pose = unit.selected ? 0 : 6;
            if(unit.animating) {
                // Types 1 to 3 wait on checkAction or checkTarget, using the item from actionValue
                // where one is needed, and advance when the check passes. The other types are
                // timed by frameTick, and the enemy sign flips their direction.
                switch(unit.actionType) {
                    case 1: {
                        if(unit.checkAction(unit.actionParam))
                            unit.advance();
                        break;
                    }
                    case 2: {
                        if(unit.checkAction(unit.actionParam,ResourceCache.getItem(unit.actionValue)))
                            unit.advance();
                        break;
                    }
                    case 3: {
                        if(unit.checkTarget(unit.actionParam,ResourceCache.getItem(unit.actionValue)))
                            unit.advance();
                        break;
                    }
                    // For frameTick below 17, paint draws actionValue as a number that rises one
                    // pixel per tick above the unit.
                    case 4: {
                        if(unit.frameTick < 17) {
                            unit.pose = 0;
                            unit.flashing = true;
                            break;
                        }
                        unit.flashing = false;
                        unit.advance();
                        break;
                    }
                    // A shove of 4 times actionValue pixels per tick while frameTick is below 5,
                    // with players moving left toward the enemy column and enemies moving right.
                    case 5: {
                        if(unit.frameTick < 5) {
                            unit.x -= 4 * (unit.enemy ? -1 : 1) * unit.actionValue;
                            unit.pose = 0;
                            break;
                        }
                        unit.advance();
                        break;
                    }
                    // The same shove, applied vertically.
                    case 6: {
                        if(unit.frameTick < 5) {
                            unit.y -= 4 * (unit.enemy ? -1 : 1) * unit.actionValue;
                            unit.pose = 0;
                            break;
                        }
                        unit.advance();
                        break;
                    }
                    // Offsets from bounceTable are applied for frameTick 0 to 5 with pose 4, so
                    // bounceTable needs at least six entries.
                    case 7: {
                        if(unit.frameTick < 6) {
                            unit.x += unit.bounceTable[unit.frameTick] * (unit.enemy ? -1 : 1);
                            unit.pose = 4;
                            break;
                        }
                        unit.advance();
                        break;
                    }
                    // The unit jumps 20 pixels at frameTick 1 and moves back 4 pixels on the other
                    // ticks below 6; if those ticks run from 0 to 5, the five steps undo the jump.
                    case 8: {
                        if(unit.frameTick < 6) {
                            if(unit.frameTick == 1) {
                                unit.x += 20 * (unit.enemy ? -1 : 1);
                                unit.pose = 0;
                                break;
                            }
                            unit.x -= 4 * (unit.enemy ? -1 : 1);
                            break;
                        }
                        unit.advance();
                        break;
                    }
                    // A flee slides the unit 12 pixels per tick away from the other column for 8
                    // ticks, then sets removed, which update's count check then uncounts.
                    case 9: {
                        if(unit.frameTick < 8) {
                            unit.x += 12 * (unit.enemy ? -1 : 1);
                            unit.pose = 0;
                            break;
                        }
                        unit.removed = true;
                        unit.advance();
                        break;
                    }
                    default:
                        break;
                }
            }
            // Any unit still animating blocks update from choosing the next actor.
            if(unit.animating) {
                this.unitActing = true;
            }
            ++i;
        }
    }

    /**
     * Draws one frame: the background, each visible unit with its markers, numbers and icon, the
     * per-frame panel values, the command column, the menu and the corner images. Any exception
     * ends the frame early, and animTicks is then not counted.
     */
    public final void paint(Graphics g) {
        try {
            this.animFrame++;
            if(this.animFrame % 4 == 0) {
                this.animFrame = 0;
            }
            g.setColor(0,0,0);
            g.setClip(0,0,240,320);
            // While leave is running, only a black screen is drawn.
            if(this.inactive) {
                g.fillRect(0,0,240,320);
                return;
            }
            if(this.needsRedraw) {
                this.needsRedraw = false;
                this.markTargets(this.canvas.scene.menuImages[0],false);
            }
            // Anchor 20 is TOP|LEFT in MIDP Graphics.
            g.drawImage(this.canvas.scene.backgrounds[0],0,0,20);
            int unit_count = 0;
            while(unit_count < this.units.items.size()) {
                Level e_ = (Level)this.units.itemAt(unit_count);
                // A failure while drawing one unit skips only the rest of that unit.
                try {
                    if(e_.visible) {
                        int pos = 0;
                        int fw = 0;
                        BitmapFont fnt = ResourceCache.getFont(e_.name);
                        // The turn marker sits left of the active unit's sprite and wobbles by
                        // (frameTick % 3) * 2, so it moves 0, 2 or 4 pixels.
                        if(e_.active) {
                            g.setClip(0,0,240,320);
                            BitmapFont acmarker = ResourceCache.getFont("system_9");
                            pos = e_.x - fnt.getFrameWidth() / 2;
                            pos -= acmarker.getFrameWidth();
                            pos += (e_.frameTick % 3) << 1;
                            pos += GameUtil.markerOffsetX;
                            acmarker.draw(g,pos,e_.y - 20);
                        }
                        // The sprite is centred on x with its bottom at y; enemies draw the whole
                        // image and players the frame for their pose.
                        pos = e_.x - fnt.getFrameWidth() / 2;
                        fw = e_.y - fnt.getFrameHeight();
                        if(e_.enemy) fnt.draw(g,pos,fw);
                        else fnt.drawClipped(g,e_.pose,pos,fw);
                        // A flashType of 0 draws with the system_6 digits, and any other value
                        // with system_7.
                        if(e_.flashing) {
                            pos = e_.x;
                            fw = e_.y - e_.frameTick - 12;
                            if(e_.flashType == 0) {
                                g.setColor(255,0,0);
                                GameUtil.drawNumber(g,"system_6",pos,fw,e_.actionValue,true,false);
                            } else {
                                g.setColor(0,255,0);
                                GameUtil.drawNumber(g,"system_7",pos,fw,e_.actionValue,true,false);
                            }
                        }
                        // The target marker sits 4 pixels toward the opposite side and bobs by
                        // frameTick % 4.
                        if(e_.highlighted) {
                            g.setClip(0,0,240,320);
                            BitmapFont marker = ResourceCache.getFont("system_8");
                            pos = e_.enemy ? e_.x - 4 : e_.x + 4;
                            fw = e_.y - fnt.getFrameHeight() + e_.frameTick % 4;
                            marker.draw(g,pos,fw);
                        }
                        BitmapFont face;
                        if(e_.showIcon && (face = ResourceCache.getFont(e_.faceName)) != null) {
                            pos = e_.enemy ? e_.iconX - face.getFrameWidth() / 2 : e_.iconX - face.getFrameWidth() / 2 + 4;
                            fw = e_.iconY - face.getFrameHeight() - (fnt.getFrameHeight() - face.getFrameHeight()) / 2;
                            face.drawClipped(g,e_.iconFrame,pos,fw);
                        }
                        // animIndex moves on every 16 ticks and then skips entries whose stat is
                        // not negative, for at most one full cycle, so it stops on an entry with a
                        // negative stat if there is one.
                        if(e_.hasAnimation()) {
                            if(e_.frameTick % 16 == 15)
                                e_.animIndex = (e_.animIndex + 1) % e_.animFrames.length;
                            if(e_.stats[e_.animFrames[e_.animIndex]] >= 0) {
                                pos = 0;
                                while(pos < e_.animFrames.length && e_.stats[e_.animFrames[e_.animIndex]] >= 0) {
                                    e_.animIndex = (e_.animIndex + 1) % e_.animFrames.length;
                                    ++pos;
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {}
                ++unit_count;
            }
            // Draws the values that can change each frame over the static panel.
            this.drawUnits(g,true);
            // The marker goes beside the command row matching the history entry at the deepest
            // level, and rows are 20 pixels apart; -1 in commandX or commandY picks 195 and
            // bottomY.
            int typ = this.menu.peekHistory(this.menu.depth - 1);
            int pos = GameUtil.commandX;
            int fw = GameUtil.commandY;
            if(pos == -1) pos = 195;
            if(fw == -1) fw = this.bottomY;
            unit_count = 0;
            while(unit_count < 4) {
                ResourceCache.getFont("system_2").drawClipped(g,unit_count,pos,fw + 3 + unit_count * 20);
                if(unit_count == typ) {
                    ResourceCache.getFont("system_9").draw(g,pos - 18 + this.animFrame,fw + 8 + unit_count * 20);
                }
                unit_count++;
            }
            g.setClip(0,0,240,320);
            // On the target page, a kind whose value (less 20 above 20) is odd, as the
            // group-target kinds 1, 3 and 5 are, sets rebuildRequested.
            if(this.activeUnit != null) {
                if(this.menu.currentPage == 4) {
                    Item item = (Item)this.menu.getPathItem(1);
                    int kind = item.kind > 20 ? item.kind - 20 : (int)item.kind;
                    if(kind % 2 == 1) this.menu.rebuildRequested = true;
                }
                if(this.menu.currentPage == 2 || this.menu.currentPage == 3) {
                    this.menu.drawMenu(this,g,5,180);
                }
                else {
                    this.menu.drawMenu(this,g,3,-1);
                }
            }
            // The image is drawn without its first 56 columns, right-aligned 1 pixel from the
            // screen edge.
            if(GameUtil.smsEnabled && GameUtil.cheatImage != null && this.activeUnit != null && this.activeUnit.getStat(0,0) < 49) {
                int w = GameUtil.cheatImage.getWidth() - 56;
                GameUtil.drawImageClipped(g,GameUtil.cheatImage,240 - w - 1,0,56,0,w,GameUtil.cheatImage.getHeight());
            }
            // On pages past the command list, the cancel and token images sit in the bottom
            // corners, except on the target page while animPhase is 0.
            if(this.menu.currentPage > 1) {
                if(GameUtil.animPhase == 0 && this.menu.currentPage == 4) return;
                if(GameScreen.cancelImage != null) {
                    g.setClip(0,0,240,320);
                    pos = 240 - GameScreen.cancelImage.getWidth();
                    fw = 320 - GameScreen.cancelImage.getHeight();
                    g.drawImage(GameScreen.cancelImage,pos,fw,20);
                }
                if(GameScreen.tokenImage != null) {
                    fw = 320 - GameScreen.tokenImage.getHeight();
                    g.drawImage(GameScreen.tokenImage,0,fw,20);
                }
            }
            ++this.animTicks;
            return;
        } catch (Exception exception)
        {
            return;
        }
    }
    /**
     * When shadowEnabled is set, draws a 26-pixel framed bar with the text h and returns true;
     * otherwise it draws nothing and returns false.
     */
    public final boolean drawHeader(Graphics g,String h) {
        if(GameUtil.shadowEnabled)
        {
            GameUtil.drawFramedRect(g,0,0,240,26,GameUtil.menuBorderColors);
            g.setColor(GameUtil.textColor);
            GameUtil.drawText(g,h,4,4);
            return true;
        }
        return false;
    }
    /**
     * Returns true without setting originY while a dialog runs, on the target page during
     * animPhase 0, or at menu depth 1. Otherwise it centres the list above the panel and returns
     * false.
     */
    public final boolean drawItems(Graphics g,Vector items) {
        if(!this.canvas.gameScreen.dialog.isIdle()) return true;
        if(GameUtil.animPhase == 0 && this.menu.currentPage == 4) return true;
        if(this.menu.depth == 1) return true;
        BitmapFont font = ResourceCache.getFont("system_0");
        int h = font.getFrameHeight();
        // For example, a 60-pixel panel with 4 rows gives originY (320-60-10-80)/2 = 85.
        this.menu.originY = (320 - h - 10 - this.menu.pageCount() * 20) / 2;
        return false;
    }
    /**
     * On the skill and item pages, draws an Item's icon and its title centred in a 154-pixel area
     * after the icon. It adds the cost on the skill page and the count on the item page, then
     * returns true. It returns true for non-Item rows on those pages and false on every other
     * page.
     */
    public final boolean drawItemRow(Graphics g,int i,Object item,int x,int y) {
        int[] args = null;
        int iconX,actualX;
        String s;
        int idx = 0;
        if(GameUtil.animPhase == 0 && this.menu.currentPage == 4) return true;
        if(this.menu.currentPage == 2 || this.menu.currentPage == 3) {
            if(!(item instanceof Item)) {
                return true;
            }
            Item itm = (Item)item;
            args = GameUtil.drawItemIcon(g, x, y, itm);
            iconX = args[0];
            actualX = args[2];
            s = itm.title;
            // For example, with args[2] 20 and a 60-pixel title, the text starts (154-20-12-60)/2
            // = 31 pixels past args[0]+20.
            iconX = iconX + actualX + (154 - actualX - 12 - GameUtil.textWidth(s)) / 2;
            GameUtil.drawText(g,s,iconX,y);
            if(this.menu.currentPage == 2) {
                GameUtil.drawNumber(g,"system_11",x + 154,y + 5,itm.xs[2],false,false);
                BitmapFont star = ResourceCache.getFont("system_12");
                star.drawClipped(g, 1, (x + 180) - 25, y + 4);
            }
            if(this.menu.currentPage == 3) {
                idx = itm.count;
                // A count of zero or less is shown as 1.
                if(idx <= 0) {
                    idx = 1;
                }
                GameUtil.drawNumber(g,"system_11",x + 165,y + 5,idx,false,false);
            }
            return true;
        }
        return false;
    }
    /**
     * With flag false, or after an escape, it draws the static panel: the system_0 image, each
     * player's portrait, label and the values read with getStat(...,3). With flag true, or after
     * an escape, it draws the values read with getStat(...,0). Player units get 66-pixel slots
     * from the left.
     */
    private void drawUnits(Graphics g,boolean flag) {
        if(!flag || this.escaped) {
            BitmapFont panel = ResourceCache.getFont("system_0");
            // bottomY is set only in this static pass, which init runs before any paint reads it.
            this.bottomY = 320 - panel.getFrameHeight();
            panel.draw(g, 0, this.bottomY);
        }
        int i1 = 0;
        BitmapFont font = ResourceCache.getFont("system_1");
        BitmapFont font2 = ResourceCache.getFont("system_5");
        int x1 = 0;
        int count = 0;
        while(count < this.units.items.size()) {
            Level e = (Level)this.units.itemAt(count);
            if(!e.enemy) {
                // Layout is derived from the system_1 and system_5 frame sizes, so changing those
                // images moves every value in the row.
                this.nameX = x1 + font.getFrameWidth() + 1;
                this.statX = this.nameX + 7 * font2.getFrameWidth();
                this.iconX = this.nameX + 3 * font2.getFrameWidth();
                this.statY1 = this.bottomY + 45 - (font2.getFrameHeight() - font.getFrameHeight() / 2) / 2 - 1;
                this.statY2 = this.bottomY + 45 + font.getFrameHeight() / 2 - (font2.getFrameHeight() - font.getFrameHeight() / 2) / 2 + 2;
                if(!flag || this.escaped) {
                    if(!GameUtil.slotPortraits) {
                        g.setColor(110, 50, 24);
                        g.setClip(0,0,240,320);
                        BitmapFont portrait = ResourceCache.getFont(e.name);
                        // Without slot portraits, frame 0 of the unit's own strip is centred in
                        // the slot with its bottom 45 pixels below the panel top.
                        portrait.drawClipped(g, 0, x1 + (66 - portrait.getFrameWidth()) / 2, this.bottomY + 45 - portrait.getFrameHeight());
                    } else {
                        BitmapFont img2 = ResourceCache.getFont("system_4_" + this.slotImageIds[i1]);
                        img2.draw(g,x1 + (66 - img2.getFrameWidth()) / 2,this.bottomY + 12);
                    }
                    font.draw(g,x1,this.bottomY + 45);
                    GameUtil.drawNumber(g,"system_5",this.statX,this.statY1,e.getStat(2,3),false,false);
                    font2.drawClipped(g,10,this.iconX,this.statY1);
                    GameUtil.drawNumber(g,"system_5",this.statX,this.statY2,e.getStat(4,3),false,false);
                    font2.drawClipped(g,10,this.iconX,this.statY2);
                }
                if(this.escaped || flag) {
                    int x = this.nameX + 3 * font2.getFrameWidth();
                    GameUtil.drawNumber(g,"system_5",x,this.statY1,e.getStat(3,0),false,false);
                    GameUtil.drawNumber(g,"system_5",x,this.statY2,e.getStat(5,0),false,false);
                }
                ++i1;
                // The first slot starts at x 0 and later ones at 1 + 66 per slot, so the second is
                // at 67 and the third at 133.
                x1 = 1 + i1 * 66;
            }
            count++;
        }
    }
}
