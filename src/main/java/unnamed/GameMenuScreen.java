/*
 * Drives the in-game pause menu: a NavigableMenu walks a fixed set of Vector pages, and update()
 * reacts to each confirmed choice by refilling the page that will be shown next. Those choices
 * cover party status, equipping, using and viewing bag items, saving, loading, sound and returning
 * to the title. init() must run before any other method because it builds every list and the menu
 * controller, and leave() drops them and unloads the portrait icons that loadCharacters cached.
 * Painting is split: paint() lays out the page, while drawItems and drawItemRow are called back by
 * the controller to draw the status, sound and item pages themselves.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen
  extends BaseCanvas
{
  /**
   * Category codes passed to ResourceCache.fillFleeItems when the item-use page is filled, both
   * from the main menu and after an item is used.
   */
  private static final short[] rootMenuCodes;
  /**
   * Category codes passed to fillFleeItems when the main menu's fourth entry opens the bag for
   * viewing.
   */
  private static final short[] bagMenuCodes;
  /**
   * One single-code row per equipment choice; update() picks the row by the cursor on page 5, so
   * that cursor must stay below five.
   */
  private static final short[][] choiceCodes;
  /**
   * Shared placeholder placed in every empty equipment slot, so one object can appear in several
   * rows at once.
   */
  private Item emptyItem;
  /**
   * Always inserted as row 0 of an equipment choice list; choosing it unequips the item in the
   * slot picked earlier.
   */
  private Item unequipItem;
  /**
   * Sole entry of the target list when the chosen item acts on the whole party.
   */
  private Item allUseItem;
  private Vector characterList;
  private Vector mainMenuItems;
  private Vector systemMenuItems;
  private Vector itemList;
  private Vector targetList;
  private Vector saveSlotList;
  private Vector footerItems;
  private Vector extraList;
  private NavigableMenu menuController;
  /**
   * Music slot and index saved when the sound page opens, so sound can resume there after being
   * unmuted; -1 until then.
   */
  private int pendingSaveIndex;
  private int pendingSaveSub;
  /**
   * Image ids of party portraits, indexed by actor position; -1 marks a slot with nothing to
   * unload.
   */
  private int[] iconIds;
  
  public GameMenuScreen()
  {
    this.emptyItem = null;
    this.unequipItem = null;
    this.allUseItem = null;
    this.characterList = null;
    this.mainMenuItems = null;
    this.systemMenuItems = null;
    this.itemList = null;
    this.targetList = null;
    this.saveSlotList = null;
    this.footerItems = null;
    this.extraList = null;
    this.menuController = null;
    this.pendingSaveIndex = -1;
    this.pendingSaveSub = -1;
    // Sized once by party size, so loadCharacters requires no more actors than this.
    this.iconIds = new int[GameUtil.partySize];
  }

  public final void init()
  {
    for (int i = 0; i < GameUtil.partySize; i++) {
      this.iconIds[i] = -1;
    }
    this.mainMenuItems = new Vector();
    this.systemMenuItems = new Vector();
    this.itemList = new Vector();
    this.targetList = new Vector();
    this.saveSlotList = new Vector();
    this.characterList = new Vector();
    this.footerItems = new Vector();
    this.extraList = new Vector();
    // The array order is fixed: the controller receives index 0 as null and each list after it,
    // and the page numbers tested below refer to these lists.
    this.menuController = new NavigableMenu(new Vector[] { null, this.mainMenuItems, this.systemMenuItems, this.itemList, this.targetList, this.saveSlotList, this.characterList, this.footerItems, this.extraList });
    
    this.allUseItem = new Item(0, (byte)0, "全体使用", "", 0, null, null);
    this.emptyItem = new Item(0, (byte)0, "无", "", 0, null, null);
    this.unequipItem = new Item(0, (byte)0, "卸下装备", "", 0, null, null);
    
    GameUtil.fillItemList(this.mainMenuItems, new String[] { "角色属性", "角色装备", "使用物品", "道具查看", "系统菜单" }, null, new int[] { 4, 4, 3, 3, 2 });
    GameUtil.fillItemList(this.systemMenuItems, new String[] { "继续游戏", "游戏帮助", "保存进度", "读取进度", "声音设置", "返回主菜单" }, null, new int[] { 0, 0, 0, 0, 8, 0 });
    
    int[] nums = new int[GameUtil.equipSlotCount];
    for (int i = 0; i < GameUtil.equipSlotCount; i++) {
      nums[i] = 3;
    }
    // Every equipment slot row is given the same value 3 in the number array passed to
    // fillItemList.
    GameUtil.fillItemList(this.saveSlotList, GameUtil.equipmentSlotNames, null, nums);
    
    ResourceCache.loadStrip("system_14", 3);
    // Two placeholder rows keep the footer list from being empty.
    this.footerItems.addElement(this.emptyItem);
    this.footerItems.addElement(this.emptyItem);
    
    this.menuController.reset();
  }

  /**
   * Releases everything init() built; the menu must be initialised again before reuse.
   */
  public final void leave() {
    this.mainMenuItems = null;
    this.systemMenuItems = null;
    this.itemList = null;
    this.targetList = null;
    this.saveSlotList = null;
    this.characterList = null;
    this.footerItems = null;
    this.extraList = null;
    this.menuController = null;
    this.allUseItem = null;
    this.emptyItem = null;
    this.unequipItem = null;
    
    // Only icons that loadCharacters actually cached are unloaded; init() resets the ids to -1 on
    // the next entry.
    for (int i = 0; i < GameUtil.partySize; i++) {
      if (this.iconIds[i] != -1) ResourceCache.unload("system_17_" + this.iconIds[i]);
    }
    System.gc();
  }

  /**
   * Rebuilds the list with one row per equipment slot, using the cached item for a positive id and
   * emptyItem otherwise.
   */
  private void fillItemSlots(Vector targetList, Level level, int itemType)
  {
    targetList.removeAllElements();
    for (int i = 0; i < GameUtil.equipSlotCount; i++) {
      Item item = this.emptyItem;
      if (level.equipIds[i] > 0)
        item = ResourceCache.getItem(level.equipIds[i]);
      item.subPage = 0;
      targetList.addElement(item);
    }
  }
  /**
   * Lists the party actors and also caches each one's portrait image under its key, so page 7 and
   * leave() can find it by actor position.
   */
  private void loadCharacters(Vector targetList, int selectedIndex) {
    targetList.removeAllElements();
    for (int i = 0; i < this.canvas.gameScreen.actors.size(); i++) {
      Level level = (Level)this.canvas.gameScreen.actors.elementAt(i);
      level.subPage = selectedIndex;
      targetList.addElement(level);
      
      Frame frame = ResourceCache.getFrame(level.portraitId);
      this.iconIds[i] = frame.ids[0];
      String key = "system_17_" + this.iconIds[i];
      ResourceCache.store(GameUtil.loadImage("/system/17_" + this.iconIds[i] + ".png"), key);
    }
  }

  /**
   * Only the sound page (8) reacts to keys here; every other page leaves input to the menu
   * controller.
   */
  public final void handleKey(int keyCode)
  {
    int code = mapKey(keyCode);
    switch (this.menuController.currentPage) {
    case 8:
      switch (code) {
      case -7:
        // Cancel discards changes: the volume falls back to the value saved when the page opened,
        // and mute state follows it, resuming the saved track if sound comes back on.
        KeyState.clear();
        GameUtil.soundVolume = GameUtil.defaultVolume;
        this.canvas.sound.setVolume(GameUtil.defaultVolume * 10);
        if (this.canvas.sound.muted && GameUtil.soundVolume > 0) {
          this.canvas.sound.setMuted(false);
          this.canvas.sound.playAt(this.pendingSaveIndex, this.pendingSaveSub);
        } else if (GameUtil.soundVolume <= 0) {
          this.canvas.sound.setMuted(true);
          this.canvas.sound.stopAll();
        } 
        
        // Asks the controller to step back one page on its next pass.
        this.menuController.pendingBacks = 1; break;
      case -6:
      case 8:
        boolean bool = true;
        if (GameUtil.soundVolume == 0) {
          // Confirm stores the setting with 0 when volume is zero and 1 otherwise.
          GameUtil.saveSetting(bool, this.canvas, 0);
        } else {
          GameUtil.saveSetting(bool, this.canvas, 1);
        } 
        KeyState.clear();
        this.menuController.pendingBacks = 1; break;
      case 5:
        // Volume steps from 0 to 9 and the player gets ten times that, so level 9 sets 90.
        if (GameUtil.soundVolume < 9) {
          GameUtil.soundVolume++;
          this.canvas.sound.setVolume(GameUtil.soundVolume * 10);
        } 
        
        if (this.canvas.sound.muted) {
          this.canvas.sound.setMuted(false);
          this.canvas.sound.playAt(this.pendingSaveIndex, this.pendingSaveSub);
        } 
        break;
      case 2:
        if (GameUtil.soundVolume > 0) {
          GameUtil.soundVolume--;
          this.canvas.sound.setVolume(GameUtil.soundVolume * 10);
        } 
        
        // Reaching zero mutes and stops playback; an already muted player is left alone.
        if (GameUtil.soundVolume > 0 || this.canvas.sound.muted) break;
        this.canvas.sound.setMuted(true);
        this.canvas.sound.stopAll();
        break;
      } 
    case 1: case 2: case 3: case 4: case 5: case 6:
    case 7:
      break;
    } 
    
  }

  public final void update()
  {
    // Menu input is ignored while a dialog is still showing.
    if (this.canvas.gameScreen.dialog.isIdle()) {
      int action = this.menuController.process();
      
      if (this.menuController.currentPage == 1 && 
        action == 2) {
        // Main menu entries: the first two list the party for the next page, each with its own
        // subPage value, and the next two fill the item list from different code sets.
        if (this.menuController.cursor == 0) loadCharacters(this.targetList, 6); 
        if (this.menuController.cursor == 1) loadCharacters(this.targetList, 5); 
        if (this.menuController.cursor == 2) ResourceCache.fillFleeItems(rootMenuCodes, this.itemList, 4); 
        if (this.menuController.cursor == 3) ResourceCache.fillFleeItems(bagMenuCodes, this.itemList, 0);
      } 

      
      if (this.menuController.currentPage == 1 && 
        action == 3) {
        // Action 3 on the main menu closes the menu and returns the game screen to state 4.
        this.canvas.gameScreen.changeState(4, 0);
      }

      
      if (this.menuController.currentPage == 2 && 
        action == 2) {
        switch (this.menuController.cursor) {
        case 0:
          this.canvas.gameScreen.changeState(4, 0);
          break;
        case 1:
          ErrorLog game = this.canvas;
          game.commandActor.mode = 0;
          this.canvas.setScreen(this.canvas.commandActor);
          break;
        case 2:
          if (this.canvas.gameScreen.saveGame(1, false)) {
            this.canvas.gameScreen.say(-1, "存档完成", null, true);
            this.canvas.gameScreen.changeState(4, 0);
          } else {
            this.canvas.gameScreen.say(-1, "此处不行", null, true);
          } 
          break;
        case 3:
          if (!this.canvas.gameScreen.loadGame(1))
            this.canvas.gameScreen.say(-1, "无效存档", null, true); 
          break;
        case 4:
          // Remembers the current track and volume so a cancel on the sound page can restore both.
          this.pendingSaveIndex = this.canvas.sound.slot;
          this.pendingSaveSub = this.canvas.sound.index;
          
          GameUtil.defaultVolume = GameUtil.soundVolume;
          break;
        case 5:
          this.canvas.sound.stopAll();
          // Stops all sound before the whole game is reset.
          this.canvas.resetGame();
          break;
        } 
      }

      
      if (this.menuController.currentPage == 3 && 
        action == 2) {
        // Looks one step back in the history to know which path reached this item page.
        int page = this.menuController.pageAt(1);
        int index = this.menuController.peekHistory(1);
        
        if (page == 1 && index == 2) {
          Item menuItem = (Item)this.menuController.selectedObject;
          // items meant for the whole party get a single all-use target
          if (menuItem.kind % 2 > 0) { this.targetList.removeAllElements();
            this.targetList.addElement(this.allUseItem); }
          else { loadCharacters(this.targetList, 0); }
        
        } 
        if (page == 5) {
          Level level = (Level)this.menuController.getPathItem(2);
          Item item = (Item)this.menuController.selectedObject;
          // Row 0 is unequipItem, so cursor 0 removes whatever sits in the slot chosen one page
          // back instead of equipping.
          if (this.menuController.cursor > 0) { level.equip(item, true); }
          else { level.equip(ResourceCache.getItem(level.equipIds[this.menuController.peekHistory(1)]), false); }
          
          // Refreshes the slot rows so the change shows after stepping back.
          fillItemSlots(this.characterList, level, 0);
          this.menuController.pendingBacks = 1;
        } 
      } 

      
      if (this.menuController.currentPage == 4 && 
        action == 2) {
        // On the target page, the previous page and row decide whether a character was chosen for
        // status, for equipment, or as the target of an item.
        int page = this.menuController.pageAt(1);
        int index = this.menuController.peekHistory(1);
        
        if (page == 1 && index == 0) loadCharacters(this.targetList, 7); 
        if (page == 1 && index == 1) fillItemSlots(this.characterList, (Level)this.menuController.selectedObject, 0);

        
        if (page == 3) {
          Item item = (Item)this.menuController.getPathItem(1);
          // Odd kind means the item applies to every actor; even kind applies to the chosen actor
          // only.
          if (item.kind % 2 > 0) {
            for (int i = 0; i < this.canvas.gameScreen.actors.size(); i++) {
              ((Level)this.canvas.gameScreen.actors.elementAt(i)).useItem(item);
            }
          } else {
            ((Level)this.menuController.selectedObject).useItem(item);
          } 
          // Removes one of the used item, then refills the list so used-up items drop out before
          // stepping back.
          ResourceCache.addItem(item.id, -1);
          ResourceCache.fillFleeItems(rootMenuCodes, this.itemList, 4);
          this.menuController.pendingBacks = 1;
        } 
      } 

      
      if (this.menuController.currentPage == 5 && 
        action == 2) {
        ResourceCache.fillFleeItems(choiceCodes[this.menuController.cursor], this.itemList, 0);
        
        // Lists the items of the chosen category, then keeps only those the actor can equip.
        Level level = (Level)this.menuController.getPathItem(1);
        for (int i = 0; i < this.itemList.size(); i++) {
          Item item = (Item)this.itemList.elementAt(i);
          short codeIndex = item.ys[1];
          // drop items meant for another job or with none left to equip
          if ((codeIndex != 0 && codeIndex != level.groupIndex) || item.count == item.usedCount) this.itemList.removeElementAt(i--);

        } 
        this.itemList.insertElementAt(this.unequipItem, 0);
      } 
    } 
  }

  public final void paint(Graphics graphics) {
    try {
      // Fixed 240x320 clip for the full screen; any exception while drawing is swallowed so one
      // bad frame does not stop the game.
      graphics.setClip(0, 0, 240, 320);

      this.canvas.scene.paint(graphics);
      
      switch (this.menuController.currentPage) {
      default:
        // Row count and top y passed to drawMenu differ by page; the equipment-choice page shows
        // one row per equipment slot.
        this.menuController.drawMenu(this, graphics, 5, 180);
        break;
      case 5:
        this.menuController.drawMenu(this, graphics, GameUtil.equipSlotCount, 180);
        break;
      case 3: case 6:
        this.menuController.drawMenu(this, graphics, 5, 180);
        break;
      case 4:
        this.menuController.drawMenu(this, graphics, 3, 50);
        break;
      } 
      
      if (GameScreen.cancelImage != null) {
        graphics.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT, so subtracting the image size pins it to the bottom-right corner.
        graphics.drawImage(GameScreen.cancelImage, 240 - GameScreen.cancelImage.getWidth(), 320 - GameScreen.cancelImage.getHeight(), 20);
      } 

      
      if (this.menuController.currentPage != 7 && 
        GameScreen.tokenImage != null) {
        graphics.drawImage(GameScreen.tokenImage, 0, 320 - GameScreen.tokenImage.getHeight(), 20);
      }
    }
    catch (Exception exception) {}
  }
  
  /**
   * Returns true when this method has drawn the page itself, which it does only for the sound page
   * and the status page.
   */
  public final boolean drawItems(Graphics graphics, Vector vector) {
    if (this.menuController.currentPage == 8) {
      GameUtil.drawSoundMenu(graphics);
      return true;
    } 
    
    if (this.menuController.currentPage == 7) {
      Level level = (Level)this.menuController.getPathItem(1);
      GameUtil.drawFramedRect(graphics, 32, 56, 176, 208, GameUtil.menuBorderColors);
      // Translating to the panel's corner lets every following coordinate be relative to it, and
      // the last step translates back.
      graphics.translate(32, 56);
      graphics.setColor(255, 255, 255);
      GameUtil.drawText(graphics, level.displayName, 4, 3);
      ResourceCache.getFont("system_14").draw(graphics, 56, 18);
      ResourceCache.getFont("system_15").draw(graphics, 9, 73);
      BitmapFont bitmapFont = ResourceCache.getFont("system_16");
      bitmapFont.drawClipped(graphics, level.groupIndex - 1, 80 - bitmapFont.getFrameWidth(), 20);
      GameUtil.drawNumber(graphics, "system_11", 148, 19, level.getStat(0, 0), false, false);
      GameUtil.drawNumber(graphics, "system_11", 112, 35, level.getStat(3, 0), false, false);
      GameUtil.drawNumber(graphics, "system_11", 150, 35, level.getStat(2, 3), false, false);
      GameUtil.drawNumber(graphics, "system_11", 112, 52, level.getStat(5, 0), false, false);
      GameUtil.drawNumber(graphics, "system_11", 150, 52, level.getStat(4, 3), false, false);
      // Each of these figures is the sum of the actor's getStat(n, 0) and getStat(n, 3).
      GameUtil.drawNumber(graphics, "system_11", 61, 72, level.getStat(6, 0) + level.getStat(6, 3), false, false);
      GameUtil.drawNumber(graphics, "system_11", 61, 91, level.getStat(8, 0) + level.getStat(8, 3), false, false);
      GameUtil.drawNumber(graphics, "system_11", 150, 81, level.getStat(7, 0) + level.getStat(7, 3), false, false);
      GameUtil.drawNumber(graphics, "system_11", 150, 100, level.getStat(9, 0) + level.getStat(9, 3), false, false);
      GameUtil.drawNumber(graphics, "system_11", 128, 147, level.getStat(1, 0), false, false);
      GameUtil.drawNumber(graphics, "system_11", 128, 166, this.canvas.gameScreen.money, false, false);
      // The portrait is found by the party row chosen one page back, matching the index used when
      // loadCharacters cached it.
      ResourceCache.getFont("system_17_" + this.iconIds[this.menuController.peekHistory(1)]).draw(graphics, 20, 40);
      graphics.translate(-32, -56);
      return true;
    } 
    return false;
  }
  
  public final boolean keepBackground(Graphics graphics) {
    return true;
  }
  
  public final boolean drawItemRow(Graphics graphics, int index, Object object, int x, int y) {
    int textOffset;
    graphics.setClip(0, 0, 240, 320);
    // Each row shows the item next to its slot name from characterList, centred in 74 pixels; a
    // 40-pixel name gets offset 17.
    if (this.menuController.currentPage == 5) {
      GameUtil.drawText(graphics, ((Item)object).title, x, y);
      String name = ((Item)this.characterList.elementAt(index)).title;
      textOffset = (74 - GameUtil.textWidth(name)) / 2;
      GameUtil.drawText(graphics, name, x + 36 + 5 + textOffset, y);
      return true;
    }  if (this.menuController.currentPage == 3) {
      Item item = (Item)object;
      
      // Half of 10, i.e. 5, lowers the count so it lines up with the text.
      int countOffset = Math.abs(10) / 2;
      
      int[] itemExtraData = GameUtil.drawItemIcon(graphics, x, y, item);
      int textX = itemExtraData[0];
      int iconWidth = itemExtraData[2];
      
      int showCount = 0;
      // When reached from the equip page the count shows copies not yet in use; it is never shown
      // below 1.
      if (this.menuController.pageAt(1) == 5) {
        showCount = item.count - item.usedCount;
      } else {
        showCount = item.count;
      }
      if (showCount <= 0) showCount = 1;
      
      String itemName = item.title;
      // Row 0 reached from the equip page is unequipItem, centred across 170 pixels with no count.
      if (this.menuController.pageAt(1) == 5 && index == 0) {
        textOffset = (170 - GameUtil.textWidth(itemName)) / 2;
        GameUtil.drawText(graphics, itemName, textX + textOffset, y);
      } else {
        textOffset = (120 - GameUtil.charSpacing * 3 - 10 - GameUtil.textWidth(itemName)) / 2; 
        GameUtil.drawText(graphics, itemName, textX + iconWidth + textOffset, y);
        GameUtil.drawNumber(graphics, "system_11", x + 180 - GameUtil.charSpacing * 3 - 10 - 5, y + countOffset, showCount, true, true);
      } 
      
      return true;
    } 
    
    return false;
  }

  
  static {
    short[] codes = new short[5];
    codes[0] = 0;
    codes[1] = 1;
    codes[2] = 2;
    codes[3] = 3;
    // The code 31 is shared with the last entry of bagMenuCodes.
    codes[4] = 31;
    rootMenuCodes = codes;

    codes = new short[13];
    codes[0] = 0;
    codes[1] = 1;
    codes[2] = 2;
    codes[3] = 3;
    codes[4] = 4;
    codes[5] = 5;
    codes[6] = 10;
    codes[7] = 11;
    codes[8] = 12;
    codes[9] = 13;
    codes[10] = 14;
    codes[11] = 30;
    codes[12] = 31;
    bagMenuCodes = codes;

    short[][] choices = new short[5][];
    
    codes = new short[1];
    codes[0] = 10;
    choices[0] = codes;
    
    codes = new short[1];
    codes[0] = 11;
    choices[1] = codes;
    
    codes = new short[1];
    codes[0] = 12;
    choices[2] = codes;
    
    codes = new short[1];
    codes[0] = 13;
    choices[3] = codes;
    
    codes = new short[1];
    codes[0] = 14;
    choices[4] = codes;
    
    choiceCodes = choices;
  }
}
