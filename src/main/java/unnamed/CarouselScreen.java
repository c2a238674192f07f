/*
 * Shows a scene painted by an ImageLayout, with numbered items and optional polylines on top, and
 * reports a chosen item as List.SELECT_COMMAND to the command listener. In normal mode the arrow
 * keys move selectedIndex, clampScroll brings that item into view, and a ScrollAnimator moves
 * scrollX and scrollY to the target over several ticks. In select mode the arrows pan the scene
 * instead, and grid mode then reselects the item nearest the view centre. A BlinkTask toggles
 * blinkOn every 500 ms, so paintContent draws the selected item on alternate ticks only. Both
 * timer tasks read and write the screen's state through the static accessors, and dispose cancels
 * both timers and stops painting.
 */
package unnamed;

import com.obvidor.mastermold.Main;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CarouselScreen extends BaseScreen {

	private Image image;
	private int[] origin;
	private int sceneId;
	private int sceneWidth;
	private int sceneHeight;
	private int scrollX;
	private int scrollY;
	private int[] itemCounts;
	private int labelSize;
	private int selectedIndex;
	private int textColor;
	private int labelColor;
	private int highlightColor;
	private int shadowColor;
	private boolean wrapAround = false;
	private int hitRadiusX;
	private int hitRadiusY;
	private Image[][] normalImages;
	private Image[][] selectedImages;
	private String[][] itemLabels;
	private int[][] itemX;
	private int[][] itemY;
	private int[][][] polyX;
	private int[][][] polyY;
	private ImageLayout renderer;
	private int polyCount = 0;
	private boolean[] polyVisible;
	private int[] polyColors;
	private int stepX;
	private int stepY;
	private boolean[] itemEnabled;
	private Command[][] itemCommands;
	private Timer blinkTimer;
	private Timer animTimer;
	private BlinkTask blinkTask;
	private ScrollAnimator scrollTask;
	private boolean blinkOn = true;
	private boolean blinkEnabled = true;
	private boolean autoAdvance = true;
	private boolean selectMode = false;
	private boolean gridMode = false;
	private boolean animating = false;
	private int savedScrollX;
	private int savedScrollY;
	private boolean destroyed = false;

	/**
	 * Each per-item array becomes the only row of a two-dimensional field, and every access reads
	 * row 0. The item count comes from itemX; itemY, labels, enabled and the image arrays are
	 * indexed by the same item numbers. commands[0] is the set shown for an enabled item,
	 * commands[1] the set for a disabled item or for no selection.
	 */
	public CarouselScreen(Image image, int iconAlign, ImageLayout renderer, int sceneId, String[] labels, Image[] normalImages, Image[] selectedImages, int[] itemX, int[] itemY, int[][] polyX, int[][] polyY, boolean[] enabled, boolean blinkEnabled, Command[][] commands) {
		super(false);
		this.sceneId = sceneId;
		this.image = image;
		this.itemLabels = new String[1][];
		this.itemLabels[0] = labels;
		this.itemX = new int[1][];
		this.itemX[0] = itemX;
		this.itemY = new int[1][];
		this.itemY[0] = itemY;
		this.polyX = new int[1][][];
		this.polyX[0] = polyX;
		this.polyY = new int[1][][];
		this.polyY[0] = polyY;
		this.itemCounts = new int[1];
		this.itemCounts[0] = this.itemX[0].length;
		this.blinkEnabled = blinkEnabled;
		this.itemEnabled = enabled;
		this.itemCommands = commands;
		this.renderer = renderer;
		this.normalImages = new Image[1][];
		this.normalImages[0] = normalImages;
		this.selectedImages = new Image[1][];
		this.selectedImages[0] = selectedImages;
		// The header starts with the first label, matching the default selectedIndex of 0.
		setContent(image, iconAlign, labels == null ? null : this.itemLabels[0][0]);
		onLayout();
	}

	/**
	 * Recomputes everything that depends on the body size and the renderer's scene size, then
	 * restarts blinking. A scene size of -1 on an axis means no bar and no clamping on that axis.
	 */
	public final void onLayout() {
		if(polyX != null) {
			int i;
			// A null polyline set at index i stays hidden. polyColors starts all zero until
			// setPolylineColor sets a colour.
			this.polyVisible = new boolean[polyX.length];
			this.polyColors = new int[polyX.length];
			for(i = 0; i < this.polyVisible.length; ++i) {
				if(polyX[i] != null) {
					this.polyVisible[i] = true;
				} else {
					this.polyVisible[i] = false;
				}
			}
		} else {
			this.polyVisible = null;
		}

		// labelSize is the diameter of the numbered fallback circle: the larger of the width of
		// two digits and one text line, plus 2. Example: stringWidth 14 and height 16 give 18.
		this.labelSize = this.textFont.stringWidth("88") + 2;
		if(this.textFont.getHeight() + 2 > this.labelSize) {
			this.labelSize = this.textFont.getHeight() + 2;
		}

		// Normal panning moves a quarter of the body per key press; setModes swaps in finer steps
		// for grid mode.
		this.stepX = this.contentWidth / 4;
		this.stepY = this.bodyHeight / 4;
		this.sceneWidth = renderer.getWidth();
		this.sceneHeight = renderer.getHeight();
		int actualWidth = this.contentWidth;
		int actualHeight = this.bodyHeight;
		// An axis scrolls when the scene is larger than the body, or within 8 pixels of it while
		// the other axis overflows, because the other axis's bar takes those 8 pixels. Example:
		// body 176 wide, scene 172 wide and taller than the body: 172 > 168, so horizontal
		// scrolling is on.
		boolean scrollX = this.sceneWidth > this.contentWidth || this.sceneWidth > this.contentWidth - 8 && this.sceneHeight > this.bodyHeight;
		if(this.sceneWidth == -1) {
			scrollX = false;
		}

		boolean scrollY = this.sceneHeight > this.bodyHeight || this.sceneHeight > this.bodyHeight - 8 && this.sceneWidth > this.contentWidth;
		if(this.sceneHeight == -1) {
			scrollY = false;
		}

		if(scrollY) {
			actualWidth -= 8;
			this.scrollY = 0;
		}

		if(scrollX) {
			actualHeight -= 8;
			this.scrollX = 0;
		} else if(this.sceneWidth == -1) {
			this.scrollX = 0;
		} else {
			// A scene that fits is centred; e.g. actualWidth 176 and sceneWidth 120 give scrollX
			// 28.
			this.scrollX = (actualWidth - this.sceneWidth) / 2;
		}

		if(!scrollY) {
			// With sceneHeight -1 the vertical offset keeps whatever value it already had.
			this.scrollY = this.sceneHeight == -1 ? this.scrollY : (actualHeight - this.sceneHeight) / 2;
		}

		if(scrollX) {
			// The horizontal bar's y is headerHeight + actualHeight, the row just below the body
			// shortened for it.
			this.setProgress(0, this.headerHeight + actualHeight, actualWidth, this.scrollX, this.sceneWidth);
		}

		if(scrollY) {
			this.setScrollbar(actualWidth, this.headerHeight, actualHeight, this.scrollY, this.sceneHeight);
		}

		// Every layout pass replaces any running BlinkTask with a new one.
		this.startBlink();
	}

	/**
	 * Draws nothing once dispose has set destroyed. The scroll offsets are re-clamped here on each
	 * paint, so other code may leave them slightly out of range.
	 */
	public final void paintContent(Graphics g) {
		if(!this.destroyed) {
			int initContentX0 = 0;
			int initContentY0 = 0;
			int wfin = this.contentWidth;
			int hfin = this.bodyHeight;
			if(this.sceneWidth != -1) {
				// A scene no wider than the body is centred through initContentX0 instead of
				// scrollX; e.g. body 176 and scene 150 give a 13-pixel inset.
				if(this.contentWidth >= this.sceneWidth) {
					this.scrollX = 0;
					wfin = this.sceneWidth;
					initContentX0 = (this.contentWidth - this.sceneWidth) / 2;
				} else if(-this.scrollX + wfin > this.sceneWidth) {
					this.scrollX = -(this.sceneWidth - wfin);
					if(this.scrollX > 0) {
						this.scrollX = 0;
						wfin = this.sceneWidth;
					}
				}
			}

			if(this.sceneHeight != -1) {
				if(this.bodyHeight >= this.sceneHeight) {
					this.scrollY = 0;
					hfin = this.sceneHeight;
					initContentY0 = (this.bodyHeight - this.sceneHeight) / 2;
				} else if(-this.scrollY + hfin > this.sceneHeight) {
					this.scrollY = -(this.sceneHeight - hfin);
					if(this.scrollY > 0) {
						this.scrollY = 0;
						hfin = this.sceneHeight;
					}
				}
			}

			// After the translation, drawing uses scene coordinates; paintLayout gets the visible
			// window as the negated scroll and returns an origin that is added to every item and
			// polyline coordinate.
			g.translate(this.scrollX, this.scrollY + this.headerHeight);
			this.origin = this.renderer.paintLayout(this.sceneId, g, -this.scrollX, -this.scrollY, wfin, hfin, initContentX0, initContentY0 + this.headerHeight);
			initContentX0 += this.origin[0];
			initContentY0 += this.origin[1];
			int yPos;
			int i;
			if(this.polyVisible != null) {
				for(i = 0; i < this.polyVisible.length; ++i) {
					if(this.polyVisible[i]) {
						int[][] xTable = this.polyX[i];
						int[][] yTable = this.polyY[i];
						this.drawPolylines(g, initContentX0, initContentY0, this.polyColors[i], yTable, xTable);
					}
				}
			}

			// Unselected items are drawn first so the selected one lands on top. The image is
			// centred on the item point. A null or missing image makes drawImage throw, and a
			// filled circle with the 1-based number is drawn instead.
			for(i = 0; i < this.itemX[0].length; ++i) {
				if(i != this.selectedIndex) {
					try {
						g.drawImage(this.selectedImages[0][i], initContentX0 + this.itemX[0][i], initContentY0 + this.itemY[0][i], Graphics.HCENTER | Graphics.VCENTER);
					} catch (Exception e) {
						g.setColor(this.shadowColor);
						g.fillArc(initContentX0 + this.itemX[0][i] - this.labelSize / 2, initContentY0 + this.itemY[0][i] - this.labelSize / 2, this.labelSize, this.labelSize, 0, 360);
						g.setColor(this.labelColor);
						g.setFont(this.font);
						g.drawString(String.valueOf(i + 1), initContentX0 + this.itemX[0][i], initContentY0 + this.itemY[0][i] - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			// When blinkOn is false the selected item is not drawn at all, since the loop above
			// skipped it; this produces the blink.
			if(this.blinkOn && this.selectedIndex != -1) {
				// In plain select mode the selected item uses the same image and colours as the
				// others; the highlight image and colours are used in every other case.
				if(this.selectMode && !this.gridMode) {
					try {
						g.drawImage(this.selectedImages[0][this.selectedIndex], initContentX0 + this.itemX[0][this.selectedIndex], initContentY0 + this.itemY[0][this.selectedIndex], Graphics.HCENTER | Graphics.VCENTER);
					} catch (Exception e) {
						g.setColor(this.shadowColor);
						g.fillArc(initContentX0 + this.itemX[0][this.selectedIndex] - this.labelSize / 2, initContentY0 + this.itemY[0][this.selectedIndex] - this.labelSize / 2, this.labelSize, this.labelSize, 0, 360);
						g.setColor(this.labelColor);
						g.setFont(this.font);
						g.drawString(String.valueOf(this.selectedIndex + 1), initContentX0 + this.itemX[0][this.selectedIndex], initContentY0 + this.itemY[0][this.selectedIndex] - this.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					try {
						g.drawImage(this.normalImages[0][this.selectedIndex], initContentX0 + this.itemX[0][this.selectedIndex], initContentY0 + this.itemY[0][this.selectedIndex], Graphics.HCENTER | Graphics.VCENTER);
					} catch (Exception e) {
						g.setColor(this.highlightColor);
						g.fillArc(initContentX0 + this.itemX[0][this.selectedIndex] - this.labelSize / 2, initContentY0 + this.itemY[0][this.selectedIndex] - this.labelSize / 2, this.labelSize, this.labelSize, 0, 360);
						g.setColor(this.textColor);
						g.setFont(this.textFont);
						g.drawString(String.valueOf(this.selectedIndex + 1), initContentX0 + this.itemX[0][this.selectedIndex], initContentY0 + this.itemY[0][this.selectedIndex] - this.textFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			if(this.selectMode && this.gridMode) {
				// Crosshair in the middle of the visible area
				g.setColor(this.highlightColor);
				// Undoing the translation finds the visible area, so this marks the centre of
				// the visible body. The marker is three pixels thick and reaches bodyHeight / 20
				// each way.
				int xPos = initContentX0 - g.getTranslateX() - this.origin[0] + this.contentWidth / 2;
				yPos = initContentY0 - g.getTranslateY() - this.origin[1] + this.headerHeight + this.bodyHeight / 2;
				int size = this.bodyHeight / 20;

				for(int p = -1; p < 2; ++p) {
					g.drawLine(xPos - size, yPos + p, xPos + size, yPos + p);
					g.drawLine(xPos + p, yPos - size, xPos + p, yPos + size);
				}
			}

		}
	}

	// Draws each polyline as thick segments, every segment filled with two triangles.
	private void drawPolylines(Graphics g, int initContentX0, int initContentY0, int col, int[][] yTable, int[][] xTable) {
		// The caller's colour is restored at the end so later drawing keeps its own colour.
		int savedColor = g.getColor();
		g.setColor(col);

		// Consecutive points form a segment; lines are not closed, and a line with fewer than two
		// points draws nothing.
		for(int line = 0; line < xTable.length; ++line) {
			for(int point = 1; point < xTable[line].length; ++point) {
				int x1 = initContentX0 + xTable[line][point - 1];
				int y1 = initContentY0 + yTable[line][point - 1];
				int x2 = initContentX0 + xTable[line][point];
				int y2 = initContentY0 + yTable[line][point];
				// Zero-length segments are skipped. Each segment becomes a band about 4 pixels
				// across: horizontal and vertical ones are offset straight across, and diagonal
				// ones by 2 on both axes, with the signs chosen so the offset runs across the
				// segment (down-right and up-left share one choice).
				if(x1 != x2 || y1 != y2) {
					if(y1 == y2) {
						g.fillTriangle(x1, y1 - 2, x2, y2 - 2, x1, y1 + 2);
						g.fillTriangle(x1, y1 + 2, x2, y2 - 2, x2, y2 + 2);
					} else if(x1 == x2) {
						g.fillTriangle(x1 - 2, y1, x1 + 2, y1, x2 - 2, y2);
						g.fillTriangle(x2 - 2, y2, x2 + 2, y2, x1 + 2, y1);
					} else if((x2 <= x1 || y2 >= y1) && (x1 <= x2 || y1 >= y2)) {
						g.fillTriangle(x1 + 2, y1 - 2, x1 - 2, y1 + 2, x2 + 2, y2 - 2);
						g.fillTriangle(x2 - 2, y2 + 2, x1 - 2, y1 + 2, x2 + 2, y2 - 2);
					} else {
						g.fillTriangle(x1 - 2, y1 - 2, x1 + 2, y1 + 2, x2 - 2, y2 - 2);
						g.fillTriangle(x1 + 2, y1 + 2, x2 + 2, y2 + 2, x2 - 2, y2 - 2);
					}
				}
			}
		}

		g.setColor(savedColor);
	}

	/**
	 * In select mode the arrows pan the scene; otherwise UP and RIGHT step forward through the
	 * items and LEFT and DOWN step back. FIRE reports List.SELECT_COMMAND only for a selected,
	 * enabled item, and in select mode only in grid mode.
	 */
	public final void onKey(int key) {
		int action;
		if(this.selectMode) {
			action = this.canvas.getGameAction(key);
			switch (action) {
				// LEFT and UP raise the offset, moving the view toward the scene's left or top.
				// The offset is capped at 0 unless the size is -1, in which case panning has no
				// limit.
				case Canvas.LEFT:
					if(this.sceneWidth > this.contentWidth || this.sceneWidth == -1) {
						this.scrollX += this.stepX;
						if(this.scrollX > 0 && this.sceneWidth != -1) {
							this.scrollX = 0;
						}

						if(this.sceneWidth != -1) {
							this.setProgressFilled(-this.scrollX);
						}
					}
					break;
				case Canvas.UP:
					if(this.sceneHeight > this.bodyHeight || this.sceneHeight == -1) {
						this.scrollY += this.stepY;
						if(this.scrollY > 0 && this.sceneHeight != -1) {
							this.scrollY = 0;
						}

						if(this.sceneHeight != -1) {
							this.setScrollFilled(-this.scrollY);
						}
					}
					break;
				case Canvas.RIGHT:
					if(this.sceneWidth > this.contentWidth || this.sceneWidth == -1) {
						this.scrollX -= this.stepX;
						// The lowest offset is contentWidth - sceneWidth, which puts the scene's
						// right edge at the view's right edge; e.g. 176 - 300 = -124.
						if(this.scrollX < this.contentWidth - this.sceneWidth && this.sceneWidth != -1) {
							this.scrollX = this.contentWidth - this.sceneWidth;
						}

						if(this.sceneWidth != -1) {
							this.setProgressFilled(-this.scrollX);
						}
					}
					break;
				case Canvas.DOWN:
					if(this.sceneHeight > this.bodyHeight || this.sceneHeight == -1) {
						this.scrollY -= this.stepY;
						if(this.scrollY < this.bodyHeight - this.sceneHeight && this.sceneHeight != -1) {
							this.scrollY = this.bodyHeight - this.sceneHeight;
						}

						if(this.sceneHeight != -1) {
							this.setScrollFilled(-this.scrollY);
						}
					}
					break;
				case Canvas.FIRE:
					if(this.gridMode && this.commandListener != null && this.selectedIndex != -1 && this.itemEnabled[this.selectedIndex]) {
						this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
					}
					break;
				default:
					break;
			}

			// After any pan, grid mode picks the nearest item again and swaps the commands to
			// match.
			if(action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
				if(this.selectMode && this.gridMode) {
					int nearest = this.findNearestItem();
					if(this.selectedIndex != nearest) {
						this.selectedIndex = nearest;
						// With no item near the centre the header label is empty and the disabled
						// command set is shown, matching the FIRE check.
						if(nearest == -1) {
							this.setContent(this.image, this.iconAlign, "");
							Main.setScreenCommands(this, this.itemCommands[1]);
						} else {
							this.setContent(this.image, this.iconAlign, this.itemLabels[0][this.selectedIndex]);
							if(this.itemEnabled[nearest]) {
								Main.setScreenCommands(this, this.itemCommands[0]);
							} else {
								Main.setScreenCommands(this, this.itemCommands[1]);
							}
						}
					}
				}

				// The repaint runs for every arrow press, even when the offset was already at its
				// limit.
				this.canvas.repaint();
			}
		} else {
			// A key pressed while a step animation runs only jumps that animation to its end; the
			// key itself is not handled further.
			if(this.autoAdvance && this.animating) {
				this.scrollTask.finish();
				this.scrollTask.cancel();
				this.animTimer.cancel();
				this.scrollTask = null;
				this.animTimer = null;
			} else {
				switch (this.canvas.getGameAction(key)) {
					case Canvas.UP:
					case Canvas.RIGHT:
						// Forward stepping stops at the last item unless wrapAround is set, in
						// which case it goes from the last item to 0.
						if(this.selectedIndex < this.itemCounts[0] - 1 || this.wrapAround) {
							// The old scroll is kept as the animation start. clampScroll then
							// changes scrollX and scrollY into the target, and ScrollAnimator
							// resets them to the start.
							this.savedScrollX = this.scrollX;
							this.savedScrollY = this.scrollY;
							if(this.selectedIndex < this.itemCounts[0] - 1) {
								++this.selectedIndex;
							} else if(this.wrapAround) {
								this.selectedIndex = 0;
							}

							this.setContent(this.image, this.iconAlign, this.itemLabels[0][this.selectedIndex]);
							if(this.itemEnabled[this.selectedIndex]) {
								Main.setScreenCommands(this, this.itemCommands[0]);
							} else {
								Main.setScreenCommands(this, this.itemCommands[1]);
							}

							this.clampScroll();
							// With autoAdvance the animator moves from the saved offsets to the
							// clamped ones; without it the new offsets apply at once and the bars
							// are updated here.
							if(this.autoAdvance) {
								this.startScrollAnimation(this.savedScrollX, this.savedScrollY, this.scrollX, this.scrollY);
							} else {
								if(this.progressVisible) {
									this.setProgressFilled(-this.scrollX);
								}

								if(this.scrollVisible) {
									this.setScrollFilled(-this.scrollY);
								}

								this.canvas.repaint();
							}
						}
						break;
					case Canvas.LEFT:
					case Canvas.DOWN:
						// Backward stepping mirrors this: from item 0 with wrapAround set it goes
						// to the last item.
						if(this.selectedIndex > 0 || this.wrapAround) {
							this.savedScrollX = this.scrollX;
							this.savedScrollY = this.scrollY;
							if(this.selectedIndex > 0) {
								--this.selectedIndex;
							} else if(this.wrapAround) {
								this.selectedIndex = this.itemCounts[0] - 1;
							}

							this.setContent(this.image, this.iconAlign, this.itemLabels[0][this.selectedIndex]);
							if(this.itemEnabled[this.selectedIndex]) {
								Main.setScreenCommands(this, this.itemCommands[0]);
							} else {
								Main.setScreenCommands(this, this.itemCommands[1]);
							}

							this.clampScroll();
							if(this.autoAdvance) {
								this.startScrollAnimation(this.savedScrollX, this.savedScrollY, this.scrollX, this.scrollY);
							} else {
								if(this.progressVisible) {
									this.setProgressFilled(-this.scrollX);
								}

								if(this.scrollVisible) {
									this.setScrollFilled(-this.scrollY);
								}

								this.canvas.repaint();
							}
						}
						break;
					case Canvas.FIRE:
						if(this.commandListener != null && this.selectedIndex != -1 && this.itemEnabled[this.selectedIndex]) {
							this.commandListener.commandAction(List.SELECT_COMMAND, this.canvas);
						}
						break;
					default:
						break;
				}
			}

		}
	}

	/**
	 * Each task and its timer are always set and cleared together, so checking the task is enough
	 * to guard the timer.
	 */
	public final void dispose() {
		this.destroyed = true;
		if(this.blinkTask != null) {
			this.blinkTask.cancel();
			this.blinkTimer.cancel();
			this.blinkTask = null;
			this.blinkTimer = null;
		}

		if(this.scrollTask != null) {
			this.scrollTask.cancel();
			this.animTimer.cancel();
			this.scrollTask = null;
			this.animTimer = null;
		}

	}

	public final void setColors(int textColor, int labelColor, int highlightColor, int shadowColor) {
		this.textColor = textColor;
		this.labelColor = labelColor;
		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
	}

	/**
	 * Replaces polyColors with one entry, the colour for polyline set 0. onLayout allocates a new
	 * zero-filled array, so a colour set before a later onLayout does not carry over.
	 */
	public final void setPolylineColor(int color) {
		this.polyColors = new int[1];
		this.polyColors[0] = color;
	}

	public final void setWrap(boolean wrap) {
		this.wrapAround = wrap;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	/**
	 * Selects an item without animation: updates the header label, scrolls it into view and
	 * refreshes the bars. The command set is not changed here, and index must be a valid item
	 * number because its label and coordinates are read at once.
	 */
	public final void setSelectedIndex(int index) {
		this.selectedIndex = index;
		this.setContent(this.image, this.iconAlign, this.itemLabels[0][index]);
		this.clampScroll();
		if(this.progressVisible) {
			this.setProgressFilled(-this.scrollX);
		}

		if(this.scrollVisible) {
			this.setScrollFilled(-this.scrollY);
		}

		this.canvas.repaint();
	}

	public final void setSelectMode(boolean selectMode) {
		this.setModes(selectMode, false);
	}

	// Scrolls so that the selected item stays inside the visible area.
	private void clampScroll() {
		// The margin kept around the item is half its image size, at least 30 pixels; with no
		// image it is 30 plus half the label circle.
		if(this.normalImages[0][this.selectedIndex] != null) {
			this.hitRadiusX = this.normalImages[0][this.selectedIndex].getWidth() / 2;
			if(this.hitRadiusX < 30) {
				this.hitRadiusX = 30;
			}

			this.hitRadiusY = this.normalImages[0][this.selectedIndex].getHeight() / 2;
			if(this.hitRadiusY < 30) {
				this.hitRadiusY = 30;
			}
		} else {
			this.hitRadiusX = 30 + this.labelSize / 2;
			this.hitRadiusY = 30 + this.labelSize / 2;
		}

		// If the item's left margin falls off the left edge, the offset puts it exactly at x = 0,
		// then caps that at 0 when the scene overflows. Example: itemX 10 and margin 30 give
		// scrollX 20, which becomes 0 for a wide scene.
		if(this.scrollX + this.itemX[0][this.selectedIndex] - this.hitRadiusX < 0) {
			this.scrollX = -this.itemX[0][this.selectedIndex] + this.hitRadiusX;
			if(this.scrollX > 0 && this.sceneWidth > this.contentWidth && this.sceneWidth != -1) {
				this.scrollX = 0;
			}
		} else if(this.scrollX + this.itemX[0][this.selectedIndex] + this.hitRadiusX > this.contentWidth - 1) {
			// Likewise the right margin lands at contentWidth - 1, with contentWidth - sceneWidth
			// as the lowest offset for a wide scene.
			this.scrollX = this.contentWidth - this.itemX[0][this.selectedIndex] - this.hitRadiusX - 1;
			if(this.scrollX < this.contentWidth - this.sceneWidth && this.sceneWidth > this.contentWidth && this.sceneWidth != -1) {
				this.scrollX = this.contentWidth - this.sceneWidth;
			}
		}

		if(this.scrollY + this.itemY[0][this.selectedIndex] - this.hitRadiusY < 0) {
			this.scrollY = -this.itemY[0][this.selectedIndex] + this.hitRadiusY;
			if(this.scrollY > 0 && this.sceneHeight > this.bodyHeight && this.sceneHeight != -1) {
				this.scrollY = 0;
			}
		} else if(this.scrollY + this.itemY[0][this.selectedIndex] + this.hitRadiusY > this.bodyHeight - 1) {
			this.scrollY = this.bodyHeight - this.itemY[0][this.selectedIndex] - this.hitRadiusY - 1;
			if(this.scrollY < this.bodyHeight - this.sceneHeight && this.sceneHeight > this.bodyHeight && this.sceneHeight != -1) {
				this.scrollY = this.bodyHeight - this.sceneHeight;
			}
		}

	}

	// Index of the item closest to the view centre within one step, or -1.
	private int findNearestItem() {
		// origin is set only by paintContent, so before the first paint no item can be found.
		if(this.origin == null) {
			return -1;
		} else {
			// cx and cy are the view centre in item coordinates: the negated scroll plus half the
			// body, minus the renderer origin.
			int cx = -this.scrollX + this.contentWidth / 2 - this.origin[0];
			int cy = -this.scrollY + this.bodyHeight / 2 - this.origin[1];
			int nearest = -1;
			double bestDistance = Double.MAX_VALUE;
			// Items farther than the distancia from (0, 0) to (stepX, stepY) are ignored, and
			// because the comparison is strict a tie keeps the lower index.
			double maxDistance = TextUtils.distancia(0.0D, 0.0D, this.stepX, this.stepY);

			for(int i = 0; i < this.itemCounts[0]; ++i) {
				double d = TextUtils.distancia(this.itemX[0][i], this.itemY[0][i], cx, cy);
				if(bestDistance > d && d <= maxDistance) {
					nearest = i;
					bestDistance = d;
				}
			}

			return nearest;
		}
	}

	/**
	 * Entering select mode stops blinking with blinkOn left true, so the selection stays visible.
	 * Leaving it with no item selected (grid mode can leave -1) selects item 0, because the enabled
	 * flag and label are read straight away.
	 */
	public final void setModes(boolean selectMode, boolean gridMode) {
		this.selectMode = selectMode;
		this.gridMode = gridMode;
		if(this.selectMode) {
			this.blinkOn = true;
			Command[] commands;
			if(this.blinkEnabled && this.blinkTask != null) {
				this.blinkTask.cancel();
				this.blinkTimer.cancel();
				this.blinkTask = null;
				this.blinkTimer = null;
			}

			if(this.gridMode) {
				// Grid mode pans a twentieth of the body per press instead of a quarter, e.g. 176
				// / 20 = 8 pixels. These finer steps stay until onLayout recomputes them.
				this.stepX = this.contentWidth / 20;
				this.stepY = this.bodyHeight / 20;
				this.selectedIndex = this.findNearestItem();
				this.setContent(this.image, this.iconAlign, this.selectedIndex == -1? "":this.itemLabels[0][this.selectedIndex]);
			} else {
				// Plain select mode calls setContent with no image and no label.
				this.setContent(null, 0, null);
			}

			commands = this.itemCommands[1];
			if(this.gridMode && this.selectedIndex != -1 && this.itemEnabled[this.selectedIndex]) {
				commands = this.itemCommands[0];
			}

			Main.setScreenCommands(this, commands);
			// An axis without a visible bar is recentred; e.g. body 176 and scene 150 give 13.
			if(!this.progressVisible && this.sceneWidth != -1) {
				this.scrollX = (this.contentWidth - this.sceneWidth) / 2;
			}

			if(!this.scrollVisible && this.sceneHeight != -1) {
				this.scrollY = (this.bodyHeight - this.sceneHeight) / 2;
			}

			if(this.scrollVisible) {
				this.setScrollbar(this.contentWidth, this.headerHeight, this.bodyHeight, -this.scrollY, this.sceneHeight);
			}

			this.canvas.repaint();
		} else {
			if(this.selectedIndex == -1) {
				this.selectedIndex = 0;
			}

			if(this.itemEnabled[this.selectedIndex]) {
				Main.setScreenCommands(this, this.itemCommands[0]);
			} else {
				Main.setScreenCommands(this, this.itemCommands[1]);
			}

			this.setContent(this.image, this.iconAlign, this.itemLabels[0][this.selectedIndex]);
			if(this.scrollVisible) {
				this.setScrollbar(this.contentWidth, this.headerHeight, this.bodyHeight, -this.scrollY, this.sceneHeight);
			}

			// clampScroll indexes by selectedIndex, so it runs only after -1 has been replaced.
			this.clampScroll();
			if(this.progressVisible) {
				this.setProgressFilled(-this.scrollX);
			}

			if(this.scrollVisible) {
				this.setScrollFilled(-this.scrollY);
			}

			this.canvas.repaint();
			// Blinking resumes only here and in onLayout.
			this.startBlink();
		}

	}

	public final void toggleSelectMode() {
		this.setModes(!this.selectMode, false);
	}

	/**
	 * Cancels any existing timer and task first so only one BlinkTask runs; its first toggle fires
	 * at once, then every 500 ms. Does nothing when the constructor turned blinking off.
	 */
	private void startBlink() {
		if(this.blinkEnabled) {
			if(this.blinkTimer != null) {
				this.blinkTimer.cancel();
				this.blinkTimer = null;
			}

			if(this.blinkTask != null) {
				this.blinkTask.cancel();
				this.blinkTask = null;
			}

			this.blinkTimer = new Timer();
			this.blinkTask = new BlinkTask(this, this.getCanvas());
			this.blinkTimer.schedule(this.blinkTask, 0L, 500L);
		}

	}

	/**
	 * Replaces any running animation with a new ScrollAnimator ticking every 100 ms. Its
	 * constructor sets scrollX and scrollY back to the start offsets before the first tick.
	 */
	private void startScrollAnimation(int startX, int startY, int endX, int endY) {
		if(this.animTimer != null) {
			this.animTimer.cancel();
			this.animTimer = null;
		}

		if(this.scrollTask != null) {
			this.scrollTask.cancel();
			this.scrollTask = null;
		}

		this.animTimer = new Timer();
		this.scrollTask = new ScrollAnimator(this, startX, startY, endX, endY);
		this.animTimer.schedule(this.scrollTask, 0L, 100L);
		// animating makes the next key press in onKey finish the animation instead of stepping;
		// the animator clears it when it ends.
		this.animating = true;
	}

	// Accessors used by the timer tasks.
	static boolean isBlinkOn(CarouselScreen screen) {
		return screen.blinkOn;
	}

	static void setBlinkOn(CarouselScreen screen, boolean blinkOn) {
		screen.blinkOn = blinkOn;
	}

	static void setScrollX(CarouselScreen screen, int scrollX) {
		screen.scrollX = scrollX;
	}

	static void setScrollY(CarouselScreen screen, int scrollY) {
		screen.scrollY = scrollY;
	}

	// Always clears the flag; the argument is not used.
	static void clearAnimating(CarouselScreen screen, boolean animating) {
		screen.animating = false;
	}

	static int getScrollX(CarouselScreen screen) {
		return screen.scrollX;
	}

	static int getScrollY(CarouselScreen screen) {
		return screen.scrollY;
	}

	static ImageLayout getRenderer(CarouselScreen screen) {
		return screen.renderer;
	}
}
