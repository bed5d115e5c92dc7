package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet backed by a single image composed of equal-sized tiles.
 * Blits restore the caller's clip afterwards.
 */
public final class TileSheet {
    private Image sheetImage;      // backing image with tightly packed tiles
    private int tileWidth;         // width of one tile (pixels)
    private int tileHeight;        // height of one tile (pixels)
    private short[] originX;       // per-tile source X offset inside sheetImage
    private short[] originY;       // per-tile source Y offset inside sheetImage

    /**
     * Precompute per-tile source offsets based on the image dimensions and current tile size.
     */
    private void buildOffsets() {
        // Tiles are indexed row-major: with 3 columns, tile 4 is column 1, row 1.
        int cols = sheetImage.getWidth() / tileWidth;
        int rows = sheetImage.getHeight() / tileHeight;
        originX = new short[cols * rows];
        originY = new short[cols * rows];

        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                originX[index] = (short) (col * tileWidth);
                originY[index] = (short) (row * tileHeight);
                index++;
            }
        }
    }

    /**
     * Build a tile sheet from serialized stream data.
     * @param data   stream containing image
     * @param numTiles unused
     * @param tilesPerRow number of horizontal tiles
     * @param tilesPerColumn number of vertical tiles
     */
    public TileSheet(DataInputStream data, int numTiles, int tilesPerRow, int tilesPerColumn) {
        this.sheetImage = loadImage(data, -1);
        this.tileWidth = sheetImage.getWidth() / tilesPerRow;
        this.tileHeight = sheetImage.getHeight() / tilesPerColumn;
        buildOffsets();
    }

    /**
     * Reads into the shared ItemsUtil.buffer. A non-positive bytesToRead reads until end of stream
     * or until the buffer is full.
     */
    private static Image loadImage(DataInputStream data, int bytesToRead) {
        int size = 0;
        try {
            if (bytesToRead > 0) {
                data.readFully(ItemsUtil.buffer, 0, bytesToRead);
                size = bytesToRead;
            } else {
                int n;
                while ((n = data.read(ItemsUtil.buffer, size, ItemsUtil.buffer.length - size)) > 0) {
                    size += n;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }
        return Image.createImage(ItemsUtil.buffer, 0, size);
    }

    public final int getTileWidth() {
        return tileWidth;
    }

    public final int getTileHeight() {
        return tileHeight;
    }

    public final void drawTile(Graphics g, int x, int y) {
        drawTileClipped(g, 0, x, y, 0, 0, tileWidth, tileHeight);
    }

    /** Draw the specified tile index at the given position. */
    public final void drawTileAt(Graphics g, int tileIndex, int x, int y) {
        drawTileClipped(g, tileIndex, x, y, 0, 0, tileWidth, tileHeight);
    }

    /** Draw the whole image at (x, y), clipped to the given rectangle; the previous clip is restored. */
    public final void drawRegion(Graphics g, int x, int y, int width, int height) {
        saveClip(g);
        g.setClip(x, y, width, height);
        g.drawImage(sheetImage, x, y, 0);
        restoreClip(g);
    }

    /** Draw part of the first tile; srcY is ignored. */
    public final void drawTileSub(Graphics g, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        drawTileClipped(g, 0, dstX, dstY, srcX, 0, width, height);
    }

    /** Draw a clipped region of the specified tile. */
    public final void drawTileClipped(Graphics g, int tileIndex, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Draws the whole sheet shifted so the chosen tile lands at (x, y); the clip limits output
        // to that tile's region.
        int dstX = Math.max(x, x + clipX);
        int dstY = Math.max(y, y + clipY);
        int dstW = Math.min(tileWidth - clipX, clipWidth);
        int dstH = Math.min(tileHeight - clipY, clipHeight);

        saveClip(g);
        g.setClip(dstX, dstY, dstW, dstH);
        g.drawImage(sheetImage, x - originX[tileIndex], y - originY[tileIndex], 0);
        restoreClip(g);
    }

    /**
     * One static buffer, so save and restore pairs must not nest.
     */
    private static int[] savedClip = new int[4];

    private static void saveClip(Graphics g) {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Tile columns, not pixels.
     */
    public final int getColumns() {
        return sheetImage.getWidth() / tileWidth;
    }
}
