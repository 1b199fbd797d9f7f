/*
 * Runs the title screen as a small state machine: 1 is the main menu, 2 adjusts sound volume, 251
 * prepares a news page, and 250 shows and scrolls it. handleKey moves the menu cursor or changes
 * volume and scroll. update acts on the chosen menu row and builds the news layout, and paint
 * draws whatever the current state needs. init must run before painting because it loads the logo
 * and menu images and derives rowHeight from them. drawBackground hands this screen to the menu's
 * drawMenu, and drawItems draws the highlighted row using the positions computed in init.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseCanvas {
	
	/**
	 * Built over five pages: page 1 lists firstList and page 2 lists secondList; the other pages
	 * are null.
	 */
	private NavigableMenu menu;
	private int state = 1, menuX = 0, menuY = 0, rowHeight;
	private Vector firstList, secondList;
	private Image menuImage;
	private Image logoImage;
	/**
	 * True only when both GameUtil.marginX and marginY are non-zero. In that mode the highlight
	 * comes from the system_9 font image instead of a strip of the menu image.
	 */
	private boolean fontMenu = false;
	/**
	 * Indexed by menu row; update reads it for rows 4 and up.
	 */
	private String[] optionCodes;
	
		private static final String[] defaultOptions = new String[] {
			"1", "2", "3", "4", "5", "6"
		};
		/**
		 * Used when GameUtil.wapMenuRow is not 0. It adds code "7" and keeps an empty entry at
		 * index 2, so indices still line up with the menu rows.
		 */
		private static final String[] altOptions = new String[] {
			"1", "2", "", "4", "5", "7", "6"
		};
		
		/**
		 * Passed as the flags argument for either option set; only the entry at index 1 is
		 * non-zero.
		 */
		private static final int[] itemFlags = {0, 2, 0, 0, 0, 0, 0, 0, 0};
		/**
		 * Number of equal rows the menu image is split into, and the divisor for rowHeight.
		 */
		private int rowCount;
	
		private String url;
		private Image coverImage;
		private WrappedText textView;
		private int textWidth, panelHeight, textMargin, textTop;
		/**
		 * Non-null only when the chosen news entry has a non-empty URL; it enables both the left
		 * softkey and the OK action on the news page.
		 */
		private String downloadLabel;
	
	public MainScreen() {
		this.firstList = new Vector();
		this.secondList = new Vector();
		this.url = null;
		this.coverImage = null;
		this.downloadLabel = null;
		this.rowCount = 0;
		this.textTop = 0;
		this.textMargin = 0;
		this.panelHeight = 0;
		this.textWidth = 0;
		
		this.menu = new NavigableMenu(new Vector[] {null, this.firstList, this.secondList, null, null});

		this.firstList.removeAllElements();
		this.secondList.removeAllElements();

		// Page 2 gets three fixed labels with no flags.
		GameUtil.fillItemList(this.secondList, new String[]{"进度 1", "进度 2", "进度 3"}, null, null);
		
		if(GameUtil.wapMenuRow == 0) {
			GameUtil.fillItemList(this.firstList, defaultOptions, null, itemFlags);
			optionCodes = defaultOptions;
			rowCount = defaultOptions.length;
		} else {
			GameUtil.fillItemList(this.firstList, altOptions, null, itemFlags);
			optionCodes = altOptions;
			rowCount = altOptions.length;
		}
	}
	
	public final void init() {
		try {
			this.logoImage = GameUtil.loadImage("/logoback.png");
			this.menuImage = GameUtil.loadImage("/menu.png");

			if(!canvas.sound.isEmpty()) {
				canvas.sound.playAt(0, -1);
			}

			// Example: a 150 pixel tall menu image with six rows gives rowHeight 25; the alternate
			// set has seven rows. If loading fails, the catch leaves rowHeight at 0.
			this.rowHeight = this.menuImage.getHeight() / rowCount;
			// Centers the menu on the 240-wide screen, and places its default top one row plus 10
			// pixels above the bottom edge. Example: a 100-wide image with rowHeight 25 gives (70,
			// 285).
			this.menuX = (240 - this.menuImage.getWidth()) / 2;
			this.menuY = 320 - this.rowHeight - 10;

			if(GameUtil.marginX != 0 && GameUtil.marginY != 0) {
				this.fontMenu = true;
				ResourceCache.loadSingle("system_9");
			}
		} catch (Exception ex) {}
	}

	public final void handleKey(int key) {
		int mapped = mapKey(key);
		
		switch(this.state) {
			case 1: // Main menu navigation
				switch(mapped) {
					case 2: // Up
						this.menu.move(-1);
						break;
					case 5: // Down
						this.menu.move(1);
						break;
					default:
						break;
				}
				break;
				
			case 2: // Sound setting — navigate sound volume
				switch(mapped) {
					case -7: { // Cancel — restore the previous volume
						GameUtil.soundVolume = GameUtil.defaultVolume;
						canvas.sound.setVolume(GameUtil.defaultVolume * 10);
						if(canvas.sound.muted && GameUtil.defaultVolume > 0) {
							canvas.sound.setMuted(false);
							canvas.sound.playAt(0, -1);
						} else if(GameUtil.soundVolume <= 0) {
							canvas.sound.setMuted(true);
							canvas.sound.stopAll();
						}
						KeyState.clear();
						this.state = 1;
						break;
					}
					case -6: // OK
					case 8: // Select (center key)
						// The final argument is 0 when the volume is zero and 1 otherwise.
						if(GameUtil.soundVolume == 0) {
							GameUtil.saveSetting(true, this.canvas, 0);
						} else {
							GameUtil.saveSetting(true, this.canvas, 1);
						}
						KeyState.clear();
						this.state = 1;
						break;
					case 2: // Up — decrease volume (down to 0)
						if(GameUtil.soundVolume > 0) {
							GameUtil.soundVolume--;
							canvas.sound.setVolume(GameUtil.soundVolume * 10);
						}
						if(GameUtil.soundVolume <= 0 && !canvas.sound.muted) {
							canvas.sound.setMuted(true);
							canvas.sound.stopAll();
						}
						break;
					case 5: // Down — increase volume
						if(GameUtil.soundVolume < 9) {
							GameUtil.soundVolume++;
							canvas.sound.setVolume(GameUtil.soundVolume * 10);
						}
						if(canvas.sound.muted) {
							canvas.sound.setMuted(false);
							canvas.sound.playAt(0, -1);
						}
						break;
					default:
						break;
				}
				break;
				
			case 250: // News page interaction
				switch(mapped) {
					case 1: // Scroll text
					case 6: { // Scroll text
						WrappedText box = this.textView;
						if(mapped == 1) {
							// The textView was created in state 251 before the state became 250,
							// so it is non-null here.
							box.scroll(true);
						} else if(mapped == 6) {
							box.scroll(false);
						}
						break;
					}
						
					case -7: // Cancel — destroy game screen
						canvas.gameScreen.destroy();
						break;
					case -6: // OK
					case 8: // Select — open URL
						// Does nothing without a download label. A failed platform request is
						// ignored, and the screen is still destroyed.
						if(this.downloadLabel != null) {
							try {
								Midlet.instance.platformRequest(this.url);
							} catch (Exception ex) {}
							canvas.gameScreen.destroy();
						}
						break;
					default:
						break;
				}
				break;
		}
	}

	public final void leave() {
		this.logoImage = null;
		this.menuImage = null;

		canvas.sound.stopAll();
		KeyState.clear();
	}

	public final void update() {
		switch(this.state) {
			case 1: { // Main menu state — process selection
				MainScreen self = this;
				
				// Menu choices are processed only while the dialog is idle; an action of 2 on page
				// 1 runs the row at the cursor.
				if(this.canvas.gameScreen.dialog.isIdle()) {
					int action = self.menu.process();
					int selected = self.menu.cursor;
					
					if(action == 2) {
						if(self.menu.currentPage == 1) {
							switch(selected) {
								// Rows 0 to 3 act by position in both option sets. This is why the
								// empty code at index 2 of altOptions never needs to match
								// anything.
								case 0: // Run trigger 0
									self.canvas.gameScreen.queueCommands(new String[] {"trigger", "0"}, false);
									break;
								case 1: // Load save slot 1
									if(!self.canvas.gameScreen.loadGame(1)) {
										self.canvas.gameScreen.say(-1, "\u65E0\u6548\u5B58\u6863", null, true);
										// On a failed load, a message is shown and pendingBacks is
										// set to 1.
										self.menu.pendingBacks = 1;
									}
									break;
								case 2: // Show command actor in mode 0
									self.canvas.commandActor.mode = 0;
									self.canvas.setScreen(self.canvas.commandActor);
									break;
								case 3: // Show command actor in mode 1
									self.canvas.commandActor.mode = 1;
									self.canvas.setScreen(self.canvas.commandActor);
									break;
								default:
									// Codes are compared by reference. This matches because
									// optionCodes holds these same string constants.
									if(self.optionCodes[selected] == "5") {
										self.state = 2;
										GameUtil.defaultVolume = GameUtil.soundVolume;
										break;
									}
									// Code 7 acts only when wapMenuRow is exactly 1; with other
									// non-zero values that row does nothing here.
									if(GameUtil.wapMenuRow == 1 && self.optionCodes[selected] == "7") {
										try {
											String wapUrl = Midlet.getProperty("WAPURL");
											Midlet.instance.platformRequest(wapUrl);
										} catch (Exception ex) {}
										break;
									}
									if(self.optionCodes[selected] == "6") {
										if(GameScreen.news != null) {
											self.state = 251;
										} else {
											self.canvas.gameScreen.destroy();
										}
									}
									break;
							}
						}
					}
				}
				break;
			}
			case 3:
				break;
			case 251: { // Prepare news page data
				int bgColor = GameUtil.newsTextColor;
				this.textView = new WrappedText();
				this.textWidth = 238;
				this.panelHeight = 76;
				this.textMargin = 2;
				// Places the text panel above the bottom strip: 320 - 76 - 2 - 18 - 10 gives 214.
				this.textTop = (320 - this.panelHeight - 2 - 2 * 9) - 10;
				
				// news is read as triples: text at idx*3, URL at idx*3+1 and cover path at
				// idx*3+2. Six elements give two entries to pick from.
				int idx = GameUtil.randomInt(GameScreen.news.size() / 3);
				
				try {
					String coverPath;
					if((coverPath = (String)GameScreen.news.elementAt(idx * 3 + 2)).length() > 0) {
						// If the image fails to load, the exception skips both assignments, so the
						// previous coverImage and the default text color remain.
						this.coverImage = Image.createImage("/" + coverPath);
						bgColor = 0xFFFFFF;
					} else {
						this.coverImage = null;
						bgColor = GameUtil.newsTextColor;
					}
				} catch (Exception ignored) {}
				
				this.url = (String)GameScreen.news.elementAt(idx * 3 + 1);
				if(this.url != null) {
					this.downloadLabel = "\u4E0B\u8F7D";
				} else {
					this.downloadLabel = null;
				}
				// Both a null URL and an empty URL leave no download label.
				if(this.url == null || this.url.length() <= 0) {
					this.downloadLabel = null;
				}
				
				String content = (String)GameScreen.news.elementAt(idx * 3);
				WrappedText box = this.textView;
				int margin = this.textMargin;
				int top = this.textTop;
				int width = this.textWidth;
				int height = this.panelHeight;
				box.dirty = false;
				// The first layout uses the full width. If the lines exceed the visible rows,
				// dirty marks the layout for the scrollbar, and the second pass narrows the text
				// by the bar width.
				box.layoutText(content, margin, top, width, height, 1, bgColor, 20);
				
				// Text does not fit: lay it out again leaving room for the scrollbar
				if(box.pageRows < box.maxScroll) {
					box.dirty = true;
					box.layoutText(content, margin, top, width - box.margin, height, 1, bgColor, 20);
				}
				
				this.state = 250;
				break;
			}
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		switch(this.state) {
			case 1: // Main menu
				drawBackground(graphics);
				break;
			case 2: // Sound setting
				GameUtil.drawSoundMenu(graphics);
				break;
			case 3:
				break;
			case 250: { // News page
				graphics.setClip(0, 0, 240, 320);
				if(this.coverImage != null) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					// Centers the cover in the area above the panel, since the y expression
					// reduces to (textTop - height) / 2. Example: textTop 214 and a 100-pixel
					// cover give y = 57.
					graphics.drawImage(this.coverImage,
						(240 - this.coverImage.getWidth()) / 2,
						(320 - (320 - this.textTop) - this.coverImage.getHeight()) / 2,
						20);
				} else {
					drawBackground(graphics);
				}
				
				try {
					// Draw message panel background
					graphics.setColor(GameUtil.menuBorderColors[1] | 0xFF000000);
					graphics.fillRect(0, this.textTop - 2, 239, this.panelHeight + 2);
					
					// Draw panel border
					graphics.setColor(0xFFFFFF);
					graphics.drawRect(0, this.textTop - 2, 239, this.panelHeight + 2);
					
					// Render news text
					graphics.setColor(GameUtil.newsTextColor);
					WrappedText box = this.textView;
					Graphics g = graphics;
					g.setClip(0, 0, 240, 320);
					int y = box.height + box.topPadding;
					int x = 5;
					if((box.lineSpacing & 1) != 0) {
						x = (box.maxWidth - box.contentHeight) / 2 + box.width;
					}
					if((box.lineSpacing & 4) != 0) {
						x = box.width;
					}
					// Draws at most pageRows lines starting at scrollPos and stops at the last
					// line. Line i spans lineOffsets[2i] to lineOffsets[2i+1], and each line moves
					// down 18 plus pageStep pixels.
					for(int i = box.scrollPos; i < box.scrollPos + box.pageRows && i < box.maxScroll; ++i) {
						String line = box.text.substring(box.lineOffsets[i << 1], box.lineOffsets[(i << 1) + 1]);
						int lineW = GameUtil.textWidth(line);
						int centeredX = x;
						if((box.lineSpacing & 1) != 0) {
							centeredX += (box.contentHeight - lineW) / 2;
						}
						GameUtil.drawText(g, line, centeredX, y);
						y += (9 * 2 + 0) + box.pageStep;
					}
					
					// Scrollbar
					if(box.dirty && box.maxScroll > 0) {
						int barX = box.width + box.maxWidth + box.margin - 1;
						int barY = box.height;
						int barH = box.pageHeight;
						// Both values are percentages of the line count. Example: 10 lines, 4
						// visible and scrollPos 3 give a thumb top of 31 and a thumb size of 40.
						int scrollY = (box.scrollPos * 100) / box.maxScroll + 1;
						int thumbH = (box.pageRows * 100) / box.maxScroll;
						int trackX = barX - box.margin;
						int trackY = barY;
						box.scrollTop = barH;
						g.setClip(0, 0, 240, 320);
						int oldColor = g.getColor();
						g.setColor(box.textColor);
						g.fillRect(trackX, trackY, box.margin, barH);
						g.setColor(box.highlightColor);
						int cx = trackX + box.margin / 2;
						GameUtil.drawSlantedBar(g, cx, trackY + 2, box.innerMargin, box.innerRowHeight, 1);
						GameUtil.drawSlantedBar(g, cx, trackY + barH - 2, box.innerMargin, box.innerRowHeight, 2);
						int thumbX = trackX;
						int thumbY = barY;
						int scrollOff = scrollY;
						int savedColor = g.getColor();
						int usableH = box.scrollTop - (box.rowHeight * 2);
						// Percentages are scaled to the track height between the two arrow cells.
						// With usableH 60 the example puts the thumb 18 pixels below the upper
						// cell and makes it 24 tall. A zero height becomes 2, and a height is
						// capped at usableH.
						int tYPos = thumbY + box.rowHeight + Math.max(1, scrollOff * usableH / 100);
						int th = thumbH;
						th = th * usableH / 100;
						if(th == 0) th = 2;
						else if(th > usableH) th = usableH;
						g.setColor(0);
						g.fillRect(thumbX + 1, tYPos, box.margin - 1, th);
						g.setColor(savedColor);
						g.setColor(box.textColor);
						g.drawRect(trackX, trackY, box.margin, barH);
						// These lines separate the arrow cells at the top and bottom of the track
						// from the thumb area.
						g.drawLine(trackX, barY + box.rowHeight + 1, trackX + box.margin, barY + box.rowHeight + 1);
						g.drawLine(trackX, barY + box.scrollTop - box.rowHeight - 1, trackX + box.margin, barY + box.scrollTop - box.rowHeight - 1);
						g.setColor(oldColor);
					}
					
					// Draw softkeys
					graphics.setClip(0, 0, 240, 320);
					// The left softkey box and its label appear only when a URL exists; the right
					// exit key is always drawn.
					if(this.downloadLabel != null) {
						graphics.setColor(GameUtil.menuBorderColors[1] | 0xFF000000);
						graphics.fillRect(0, 320 - 23, 40, 23);
					}
					graphics.setColor(GameUtil.menuBorderColors[1] | 0xFF000000);
					graphics.fillRect(200, 320 - 23, 40, 23);
					graphics.setColor(GameUtil.newsTextColor);
					if(this.downloadLabel != null) {
						GameUtil.drawText(graphics, this.downloadLabel, 2, (320 - 23) + 2);
					}
					GameUtil.drawText(graphics, "\u9000\u51FA", 200 + 2, (320 - 23) + 2);
					break;
				} catch (Exception ignored) {}
				break;
			}
			case 252:
				break;
			case 253:
				break;
		}
	}

	public final boolean drawItems(Graphics graphics, Vector items) {
		graphics.setClip(0, 0, 240, 320);
		int selected = this.menu.cursor;
		int x, y;
		
		if(this.fontMenu) {
			// A non-zero configured position overrides the computed one: marginX and marginY in
			// font mode, frameWidth and frameHeight otherwise.
			x = GameUtil.marginX != 0 ? GameUtil.marginX : this.menuX;
			y = GameUtil.marginY != 0 ? GameUtil.marginY : this.menuY;
		} else {
			x = GameUtil.frameWidth != 0 ? GameUtil.frameWidth : this.menuX;
			y = GameUtil.frameHeight != 0 ? GameUtil.frameHeight : this.menuY;
		}
		
		// Draw selection arrows
		if(GameUtil.padding != 0 && !this.fontMenu) {
			graphics.setColor(this.canvas.gameScreen.titleArrowColor);
			GameUtil.drawSlantedBar(graphics, x + this.menuImage.getWidth() / 2, y - 6, 8, 8, 1);
			GameUtil.drawSlantedBar(graphics, x + this.menuImage.getWidth() / 2, y + this.rowHeight + 6, 8, 8, 2);
		}
		
		switch(this.menu.currentPage) {
			case 1: // Main menu page
				if(!this.fontMenu) {
					// Copies the row strip of the menu image at the cursor. Example: cursor 2 with
					// rowHeight 25 reads from source y 50.
					GameUtil.drawImageClipped(graphics, this.menuImage, x, y, 0, selected * this.rowHeight, this.menuImage.getWidth(), this.rowHeight);
				} else {
					// Draw highlighted menu item
					BitmapFont font = ResourceCache.getFont("system_9");
					// In font mode the whole font image moves down padding pixels per row.
					font.draw(graphics, x, y + selected * GameUtil.padding);
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.logoImage, 0, 0, 20);

		// In font mode the full menu image is drawn as a backdrop, by default 2 pixels up and left
		// of the menu position. Image mode shows only the highlighted strip through drawItems.
		if(this.fontMenu) {
			// Determine menu X position (with config override)
			int bgX;
			if(GameUtil.frameWidth != 0) {
				bgX = GameUtil.frameWidth;
			} else {
				bgX = this.menuX - 2;
			}

			// Determine menu Y position (with config override)
			int bgY;
			if(GameUtil.frameHeight != 0) {
				bgY = GameUtil.frameHeight;
			} else {
				bgY = this.menuY - 2;
			}

			graphics.drawImage(this.menuImage, bgX, bgY, 20);
		}

		// Draw menu items on top
		this.menu.drawMenu(this, graphics, 0, 0);
	}
}
