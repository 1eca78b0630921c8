package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTileRenderer {
	/**
	 * image used to construct the image tile.
	 */
	Image image;
	 
	/**
	 * width of a single cell.
	 */
	int cellWidth;
	
	/**
	 * height of a single cell.
	 */
	int cellHeight;
	
	/**
	 * number of columns in the image.
	 */
	int columns;
	
	/**
	 * number of  rows in the image.
	 */
	int rows;
	
	/**
	 * position at which the image tile is drawn in screen co-ordinates
	 */
	int originX;
	
	/**
	 * position at which the image tile is drawn in screen co-ordinates
	 */
	int originY;
	
	/**
	 * left bounds of the clipping area
	 */
	int clipLeft;
	
	/**
	 * top bounds of the clipping area
	 */
	int clipTop;
	
	/**
	 *  right bounds of the clipping area
	 */
	int clipRight;
	
	/**
	 * bottom bounds of the clipping area
	 */
	int clipBottom;
	
	/**
	 * index number of the tile. valid range is [0..(columns*rows)-1]
	 */
	int index;
	
	/**
	 * number of number of times to draw the cell
	 */
	byte count;
	
	/**
	 * instance of direct graphics used for rendering the content
	 */
	DirectGraphics directGraphics;
	
	/**
	 * Creates a new <code>ImageTileRenderer</code> object for the given image.
	 *
	 * @param image image that holds the cells
	 * @param columns number of columns in the content
	 * @param rows number of rows in the content
	 */
	public ImageTileRenderer(final Image image, final int columns, final int rows) {
		this.count = 1;
		this.columns = columns;
		this.rows = rows;
		this.image = image;
		// Integer division drops leftover pixels; a 100-pixel-wide image with 3 columns gives
		// 33-pixel cells.
		this.cellWidth = this.image.getWidth()/columns;
    	this.cellHeight = this.image.getHeight()/rows;
	}
	
	/**
	 * draws the cells of the image tile repeatedly according to the derived
	 * count value for the x-derived and y-derived direction cell placements.
	 * @param g Graphics object where this tile is rendered to
	 * @return amount of cells drawn on screen
	 */
	public final int drawTiles(final Graphics g) {
		int cellsDrawn = 0, x, y, width, height, sourceX, sourceY, i;
		
		// Row-major cell lookup: with 4 columns, index 6 is column 2, row 1, so sourceX =
		// 2*cellWidth and sourceY = cellHeight.
		sourceX = this.index % this.columns * this.cellWidth;
		sourceY = this.index / this.columns * this.cellHeight;
		for (i = 0; i < this.count; i++) {
			x = this.originX;
			y = this.originY;
			width = this.cellWidth;
			height = this.cellHeight;
			if (x < this.clipLeft) {
				width -= (this.clipLeft - x);
				x = this.clipLeft;
			}
			// Trimming the left and top edges first lets the right and bottom checks below work on
			// the already shifted position.
			if (this.originY < this.clipTop) {
				height -= (this.clipTop - y);
				y = this.clipTop;
			}
			// Same as x + width > clipRight, written so the sum is never formed.
			if (x > this.clipRight - width) {
				width = this.clipRight - x;
			}
			if (y > this.clipBottom - height) {
				height = this.clipBottom - y;
			}
			// A cell wholly outside the clip area gets no draw call and is not counted.
			if (width <= 0 || height <= 0) {
				continue;
			}
			g.setClip(x, y, width, height);
			
			this.directGraphics = DirectUtils.getDirectGraphics(g);
			// The whole image is drawn shifted so that only the chosen cell falls inside the clip
			// set above.
			this.directGraphics.drawImage(this.image,
					                      this.originX - sourceX, this.originY - sourceY,
					                      0,
					                      0);
			cellsDrawn++;
		}
		
		return cellsDrawn;
	}
	
	/**
	 * sets the clip bounds within this <code>ImageTileRenderer</code> object.
	 * @param clipLeft left bounds of the clipping area
	 * @param clipTop top bounds of the clipping area
	 * @param clipRight right bounds of the clipping area
	 * @param clipBottom bottom bounds of the clipping area
	 */
	public final void setClipBounds(final int clipLeft, final int clipTop,
              final int clipRight, final int clipBottom) {
		this.clipLeft = clipLeft;
		this.clipTop = clipTop;
		this.clipRight = clipRight;
		this.clipBottom = clipBottom;
	}
}
