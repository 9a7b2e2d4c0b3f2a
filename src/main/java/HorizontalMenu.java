/*
 * A horizontally scrolling strip of labelled buttons near the bottom of the screen, driven by keys
 * or by pointer drags, taps and flings. setItems lays out the strip and must run first, since it
 * sets items and makes the menu active. Each frame, update turns input into selection, scroll
 * targets and pending actions, and tick animates them. The static scrollX is the scroll target and
 * scrollPos the drawn offset, which tick eases toward scrollX. After deferredAction counts down to
 * zero, tick closes the menu and activates the selected button.
 */
import javax.microedition.lcdui.Image;
import java.util.Vector;

public final class HorizontalMenu implements ActionListener {
	
	/** Index of the highlighted item, or -1 when no item is highlighted */
	public int selected;

	private int originX;
	
	private int originY;
	
	private int itemWidth;
	
	private int itemHeight;
	
	public boolean active;
	
	private int labelY;
	
	private Vector items;
	
	private Button backButton = new Button(Strings.BACK,0);
	private Button homeButton = null;
	
	private Button contextItem = null;

	private static Image itemImage = GameCanvas.loadImage("/hd/btnlBig0.png");
	private static Image selectedImage = GameCanvas.loadImage("/hd/btnlBig1.png");

	/**
	 * While true, neither a release outside the strip nor the close input closes the menu.
	 */
	boolean touchLocked;
	private boolean suppressTap;
	private int hitWidth;
	
	// items x position
	private static int scrollX;
	
	// drawing x position
	private static int scrollPos;

	private static int maxScroll;
	
	/**
	 * setItems sets this to 50 and tick halves it: 50, 25, 12, 6, 3, 1, 0.
	 */
	private static int lastPressedTime;
	
	
	private int dragFrames;
	private int dragStart;

	/**
	 * The last three pointer x positions, newest at index 0, used for per-frame drag distance and
	 * fling speed.
	 */
	private int[]touchHistory=  new int[3];
	private boolean dragging;
	
	/**
	 * Set when a press lands while a fling is still moving, so that touch only stops the fling and
	 * cannot select or start a new fling.
	 */
	private boolean dragFrozen;
	
	/**
	 * The number of ticks left before the menu closes and the selected button activates; 0 means
	 * nothing is pending.
	 */
	private int deferredAction;
	
	private int scrollDelta;
	/**
	 * The fractional part of the eased scroll step, in sixteenths of a pixel, kept between ticks.
	 */
	private int scrollCarry;
	
	/**
	 * Scaled by 100, so tick moves scrollX by velocity/100 pixels.
	 */
	private int velocity;	// velocidad de movimiento.
	/**
	 * While positive, a release outside the strip does not close the menu; update lowers it by one
	 * per call.
	 */
	public byte cooldown;
	
	// ----------------------------------------------------------------
	
	public HorizontalMenu() {
		if(GameCanvas.isTouch) {
			homeButton = null;
		} else {
			homeButton = new Button(Strings.CLOSE,GameCanvas.screenWidth-91 + 20, GameCanvas.screenHeight-MenuScreen.MARGIN + 1);
		}
	}
	
	// ----------------------------------------------------------------
	
	public final void setItems(Vector items) {
		touchLocked = false;
		suppressTap = false;
		ScreenManager.current = null;
		TouchHandler.reset();
		// An empty vector returns here, so the previous items, layout and active flag stay as they
		// were.
		if(items.size() == 0) {
			return;
		} else {
			this.items = items;
		}
		itemWidth = 60;
		itemHeight = 60;
		for(int i=0; i < items.size(); i++) {
			Button item = (Button)items.elementAt(i);
			// Labels wider than 52 px are wrapped into lines, which paint draws in place of text.
			if(Fonts.normal.width(item.text) > itemWidth-8) {
				item.lines = Fonts.normal.wrap(item.text,itemWidth-8);
			}
		}
		// Centers the strip, e.g. 320 px wide with 3 items: (320-180)/2 = 70. A strip wider than
		// the screen starts at x 1.
		originX = (GameCanvas.screenWidth-itemWidth*items.size()) / 2;
		if(originX <= 0) {
			originX = 1;
		}
		originY = (GameCanvas.screenHeight-itemHeight) - (Drawing.fontHeight+1);
		if(GameCanvas.isTouch) {
			originY -= 3;
		}
		
		labelY = originY;
		
		active = true;
		selected = 0;
		scrollX = 0;
		scrollPos = 0;
		lastPressedTime = 50;
		
		measureStrip();
		
		if(GameCanvas.isTouch) {
			selected = -1;
		}
		
	}

	/** Sets maxScroll and hitWidth from the number of items. */
	private void measureStrip() {
		// For example, 8 items on a 320 px screen give 480-320 = 160. The hit area is clamped to
		// the screen width less 2.
		maxScroll = (itemWidth*items.size())-GameCanvas.screenWidth;
		if(maxScroll<0) {
			maxScroll = 0;
		}
		hitWidth = (items.size()*itemWidth) - 1;
		if(hitWidth > GameCanvas.screenWidth-2) {
			hitWidth = GameCanvas.screenWidth-2;
		}
	}

	
	public final void update() {
		if(!active) {
			return;
		}
		
		if(cooldown > 0) {
			cooldown--;
		}
		
		boolean selectionChanged = false;
		if(GameCanvas.keyStates[2] || GameCanvas.keyStates[4]) {
			selectionChanged = true;
			
			// Moves the selection one item back, wrapping from the first item to the last.
			selected--;
			
			if(selected < 0) {
				selected = items.size()-1;
			}
		}
		else if(GameCanvas.keyStates[8] || GameCanvas.keyStates[6]) {
			selectionChanged = true;
			
			selected++;
			
			if(selected > items.size()-1) {
				selected = 0;
			}
		}
		else if(GameCanvas.keyStates[5]) {
			if(contextItem != null) {
				if(contextItem.action > 0) {
					if(contextItem.owner == Controller.getInstance()) {
						Controller.getInstance().handleAction(contextItem.action,contextItem.data);
					} else {
						onAction(contextItem.action,contextItem.data);
					}
				}
			}
			else {
				// With no context item, the selected button activates after 2 ticks.
				deferredAction = 2;
			}
		}
		else if(GameCanvas.keyStates[12]) {
			if(backButton.action > 0) {
				onAction(backButton.action,backButton.data);
			} else {
				deferredAction = 2;
			}
		}
		else if(!touchLocked && (GameCanvas.keyStates[13] || MenuScreen.wasActivated(homeButton))) {
			// Closes the menu without activating anything.
			active = false;
			TouchHandler.reset();
		}
		
		// Rebuilt every frame. It is only set when the selected label names a stored item of type
		// 2. Its owner is this menu, so its action 1000 is routed to onAction.
		contextItem = null;
		if(Controller.touchInput && !GameCanvas.isTouch && selected != -1) {
			Button selectedButton =  (Button)items.elementAt(selected);
			StoredItem item;
			if((item = ItemStore.getInstance().findByName(selectedButton.text)) != null && item.type == 2) {
				contextItem = new Button(Strings.USE,this,1000,item);
			}
		}
		
		if(selectionChanged) {
			// For example, selected 3 on a 320 px screen gives 180+60-160 = 80 before clamping. At
			// either end scrollPos jumps straight to the target, so a wrap does not ease across
			// the whole strip.
			scrollX = selected*itemWidth + itemWidth - (GameCanvas.screenWidth/2);
			
			if(scrollX > maxScroll) {
				scrollX = maxScroll;
			}
			if(scrollX < 0) {
				scrollX = 0;
			}
			if(selected == items.size()-1 || selected == 0) {
				scrollPos = scrollX;
			}
		}
	
		// A release outside the strip closes the menu with no action and consumes the release.
		if(cooldown <= 0 && !touchLocked && GameCanvas.pointerReleased && !GameCanvas.pointerInside(originX,originY,hitWidth,itemHeight) && !dragging) {
			dragStart = 0;
			dragFrames = 0;
			dragging = false;
			active = false;
			GameCanvas.pointerReleased = false;
			return;
		}
		
		if(GameCanvas.pointerDown) {
			if(!dragging && GameCanvas.pointerInside(originX,originY,hitWidth,itemHeight)) {
				for(int i=0; i < touchHistory.length; i++) {
					touchHistory[i] = GameCanvas.pointerX;
				}
				dragStart = GameCanvas.pointerX;
				dragging = true;
				dragFrozen = velocity != 0;
				velocity = 0;
			} else if(dragging) {
				dragFrames++;
				// A pointer held at its starting x for more than 5 frames selects the item under
				// it; -1000 stops this from firing twice. For example, scrollX 80, pointer 150 and
				// originX 1 give (80+149)/60 = 3.
				if(dragFrames > 5 && dragStart == GameCanvas.pointerX && !dragFrozen) {
					dragStart = -1000;
					selected = ((scrollX+GameCanvas.pointerX-originX)/itemWidth);
				}
				int dist;
				// Any movement since the last frame clears the selection.
				if((dist = GameCanvas.pointerX - touchHistory[0]) != 0 && selected != -1) {
					selected = -1;
				}
				for(int i=touchHistory.length-1; i > 0; i--) {
					touchHistory[i] = touchHistory[i-1];
				}
				touchHistory[0] = GameCanvas.pointerX;
				
				scrollX -= dist;
				if(scrollX < 0) {
					scrollX = 0;
				}
				if(scrollX > maxScroll) {
					scrollX = maxScroll;
				}
				// scrollX is clamped, but scrollPos may overshoot at half speed and tick then
				// eases it back.
				if(scrollPos < 0 || scrollPos > maxScroll) {
					dist /= 2;
				}
				scrollPos -= dist;
			}
		}
		if(GameCanvas.pointerReleased && dragging) {
			int dist = (GameCanvas.pointerX - touchHistory[0]);
			GameCanvas.pointerReleased = false;
			// A tap is under 20 px of movement in both the last frame and the whole drag. The item
			// under the pointer (the last one for a release just past the strip) activates after 10
			// ticks.
			if(MathUtil.abs(dist) < 20 && MathUtil.abs(GameCanvas.pointerX - dragStart) < 20 && !dragFrozen) {
				velocity = 0;
				scrollX = scrollPos;
				dragStart = -1000;
				selected = Math.min((scrollX+GameCanvas.pointerX-originX)/itemWidth, items.size()-1);
				dragFrames = 0;
				deferredAction = 10;
			}
			else if(selected != -1 && dragFrames > 5) {
				dragFrames = 0;
				deferredAction = 1;
			} 
			else if(selected == -1 && !dragFrozen) {
				if(scrollPos < 0) {
					scrollX = 0;
				}
				else if(scrollPos > maxScroll) {
					scrollX = maxScroll;
				}
				else {
					// Adds up the last three frames of movement. Only a total beyond ±10 counts,
					// and it is capped there, so a 15 px rightward flick gives velocity -1000.
					int sum = 0;
					sum += GameCanvas.pointerX - touchHistory[0];
					sum += touchHistory[0] - touchHistory[1];
					sum += touchHistory[1] - touchHistory[2];
					if(sum > 10) {
						sum = 10;
					} 
					else if(sum < -10) {
						sum = -10;
					} else {
						sum = 0;
					}
					velocity = -sum * 100;
				}
			}
			dragging = false;
			dragFrames = 0;
			GameCanvas.pointerReleased = false;
		}
		GameCanvas.flushInput();
		
		GameCanvas.advanceFrame();
	}

	
	public final void paint(ScaledGraphics g) {
		try {
			
			// Clears any translation, then shifts by scrollPos so items draw at their strip
			// positions.
			g.translate(-g.getOffsetX(),-g.getOffsetY());
			g.translate(-scrollPos,0);
			
			if(GameCanvas.isTouch) {
				for(int i=0; i < items.size(); i++) {
	
					if(i == selected) {
						g.drawImage(selectedImage,originX+(i*itemWidth)+1,labelY+1,0);
					} else {
						g.drawImage(itemImage,originX+(i*itemWidth)+1,labelY+1,0);
					}
					
					String[] label = ((Button)items.elementAt(i)).lines;
					if(label == null) {
						label = new String[] { ((Button)items.elementAt(i)).text };
					}
					// Centers the lines vertically at 14 px each, e.g. two lines in 60 px start
					// (60-28)/2+1 = 17 px down.
					int textY = labelY+(itemHeight-(label.length*14))/2+1;
					for(int j=0; j < label.length; j++) {
						if(Controller.touchInput) {
							boolean highlight = ItemStore.getInstance().containsName(label[j]);
							if(highlight) {
								// Names found in the item store blink, drawn in the highlight font
								// on ticks 6 to 9 of every 10.
								if(GameCanvas.tickCounter %10 > 5) {
									Fonts.highlight.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
								} else {
									Fonts.normal.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
								}
							}
							else {
								Fonts.normal.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
							}
						} else {
							Fonts.normal.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
						}
					}
					
				}
			} else {
		
				for(int i=0; i < items.size(); i++) {
	
					if(i == selected) {
						// Without touch, the strip and its labels are drawn 23 px higher.
						g.drawImage(selectedImage,originX+(i*itemWidth)+1,labelY+1-23,0);
					} else {
						g.drawImage(itemImage,originX+(i*itemWidth)+1,labelY+1-23,0);
					}
					
					String[] label = ((Button)items.elementAt(i)).lines;
					if(label == null) {
						label = new String[] { ((Button)items.elementAt(i)).text };
					}
					int textY = labelY+(itemHeight-(label.length*14))/2+1-23;
					for(int j=0; j < label.length; j++) {
						if(Controller.touchInput) {
							boolean highlight = ItemStore.getInstance().containsName(label[j]);
							if(highlight) {
								if(GameCanvas.tickCounter %10 > 5) {
									Fonts.highlight.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
								} else {
									Fonts.normal.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
								}
							}
							else {
								Fonts.normal.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
							}
						} else {
							Fonts.normal.draw(g,label[j],originX+(i*itemWidth)+(itemWidth/2) -2,textY + j*14,2);
						}
					}
					
				}
			}
			
			g.translate(-g.getOffsetX(),-g.getOffsetY());
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public final void tick() {
		if(velocity != 0 && !dragging) {
			// The fling speed decays by a tenth per tick, 1000, 900, 810 and so on, and stops
			// below 100. At an edge scrollX is clamped and the easing below brings scrollPos
			// there.
			scrollX += velocity/100;
			if(scrollX < 0) {
				scrollX = 0;
			}
			else if(scrollX > maxScroll) {
				scrollX = maxScroll;
			}
			else {
				scrollPos = scrollX;
			}
			velocity = velocity*9/10;
			if(velocity < 100 && velocity > -100) {
				velocity = 0;
			}
		}
		if(scrollPos != scrollX && !dragging) {
			// Moves scrollPos a quarter of the remaining gap and keeps the fraction. For example,
			// a gap of 10 adds 40 to the carry, so scrollPos moves 2 and the carry keeps 8.
			scrollDelta = (scrollX - scrollPos)<<2;
			scrollCarry += scrollDelta;
			scrollPos += (scrollCarry>>4);
			scrollCarry &= 0xF;
		}
		if(labelY > originY) {
			// Slides the labels up by half the remaining distance each tick, and by at least 1 px.
			int dist = (labelY-originY)/2;
			dist = dist > 0 ? dist : 1;
			labelY -= dist;
		}
		if(lastPressedTime != 0) {
			lastPressedTime >>= 1;
			if(lastPressedTime < 0) {
				lastPressedTime = 0;
			} 
		}
		if(deferredAction > 0) {
			deferredAction--;
			// Each pending tick clears Controller.touchInput. At zero the menu closes and
			// activates the selected button, if any is selected.
			Controller.touchInput = false;
			if(deferredAction == 0) {
				active= false;
				if(selected >= 0) {
					Button selectedItem = (Button)items.elementAt(selected);
					if(selectedItem != null) {
						selectedItem.activate();
					}
				}
			}
		}
	}
	
	public final void onAction(int action,Object data) {
		// Only action 1000 is handled. It deletes the stored item, then rebuilds the list from the
		// store: one button per stored item with action USE_ITEM and its index, then two fixed
		// buttons.
		if(action == 1000) {
			StoredItem item = (StoredItem)data;
			
			items.removeAllElements();
			
			ItemStore.getInstance().removeByName(item.name);
			// The item is also removed from the store's vector, so the rebuilt list no longer
			// shows it.
			ItemStore.getInstance().items.removeElement(item);
			for (int i=0; i < ItemStore.getInstance().items.size(); i++) {
				item = (StoredItem)ItemStore.getInstance().items.elementAt(i);
				items.addElement(new Button(item.name,null,Controller.USE_ITEM,new Integer(i)));
			}
			items.addElement(new Button(Strings.ITEM_FILTER,null,Controller.FILTER_PANEL,null));
			items.addElement(new Button(Strings.AUTO_PLAY,null,Controller.BEHAVIORS,null));
			
			for(int i=0; i < items.size(); i++) {
				Button button = (Button)items.elementAt(i);
				if(Fonts.normal.width(button.text) > itemWidth-8) {
					button.lines = Fonts.normal.wrap(button.text,itemWidth-8);
				}
			}
			
			measureStrip();
			
			// Scrolls to the selection as in update, since the rebuilt list may differ in length.
			scrollX = selected*itemWidth + itemWidth - (GameCanvas.screenWidth/2);
			
			if(scrollX > maxScroll) {
				scrollX = maxScroll;
			}
			if(scrollX < 0) {
				scrollX = 0;
			}
			if(selected == items.size()-1 || selected == 0) {
				scrollPos = scrollX;
			}
			
		}
	}
	
}
