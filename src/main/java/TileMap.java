/*
 * Loads a block-based tile map from a resource into mostly static tables shared by all instances.
 * It then answers collision queries and draws two tile layers and a parallax background onto a 128
 * by 128 pixel area. In the tables, blockIndex maps each block-grid cell to a block number plus
 * one, with 0 for an empty cell. blockX and blockY give each block's grid cell, and collision
 * holds four side flags per tile. loadMap fills the layer2Used and layer3Used flags that
 * loadLayers hands to AnimationLayer, and loadLayers sets the tile size that loadMap doubles when
 * Level.mirrorDraw is set. paintMap draws layer 2, then layer 3, then the subclass's drawContent.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class TileMap {
	/**
	 * Pixel scroll offsets; the drawing methods subtract them, with y measured upward from the
	 * bottom of the screen.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;
	public AnimationLayer[] layers;
	/**
	 * Size of the block grid; blockCols and blockRows are the tiles per block.
	 */
	public static byte blocksWide;
	public static byte blocksHigh;
	public static byte[][] blockIndex;
	public static int blockCols;
	public static int blockRows;
	public static int tileWidth;
	public static int tileHeight;
	public byte blockCount;
	public static byte[] blockX;
	public static byte[] blockY;
	/**
	 * Indexed as [block][localX][4 * localY + side].
	 */
	public static boolean[][][] collision;
	/**
	 * Indexed as [block][localX][localY] and holds the file's tile byte, which is the frame number
	 * plus one, so 0 marks an empty tile. A block with no layer-2 tiles has null.
	 */
	public byte[][][] layer2Tiles;
	public boolean[] layer2Used;
	public byte[][][] layer3Tiles;
	public boolean[] layer3Used;
	/**
	 * Per-block object ids and tile positions, with y flipped the same way as the tiles.
	 */
	public byte[][] objectIds;
	public byte[][] objectX;
	public byte[][] objectY;
	/**
	 * Set by raycast to the point where it found a solid flag.
	 */
	public static int hitX = 0;
	public static int hitY = 0;
	public Image skyImage;
	public Image hillImage;

	/**
	 * Returns the smallest positive getFrameWidth(i, 0) over all frames, or -1 when none is
	 * positive.
	 */
	public static int minFrameWidth(AnimationLayer layer) {
		int minValue = -1;

		for (int i = 0; i < layer.getFrameCount(); i++) {
			int value;
			if ((value = layer.getFrameWidth(i, 0)) > 0 && (value < minValue || minValue == -1)) {
				minValue = value;
			}
		}

		return minValue;
	}

	public static int minFrameHeight(AnimationLayer layer) {
		int minValue = -1;

		for (int i = 0; i < layer.getFrameCount(); i++) {
			int value;
			if ((value = layer.getFrameHeight(i, 0)) > 0 && (value < minValue || minValue == -1)) {
				minValue = value;
			}
		}

		return minValue;
	}

	/**
	 * Slot 0 stays null; the draw methods use only slots 1 and 2. The tile size comes from layer
	 * 2's smallest frame.
	 */
	public final void loadLayers(MIDlet midlet) {
		this.layers = new AnimationLayer[3];
		this.layers[1] = new AnimationLayer(midlet, "layer2.ani", "layer2", this.layer2Used, 128, 128);
		this.layers[2] = new AnimationLayer(midlet, "layer3.ani", "layer3", this.layer3Used, 128, 128);
		tileWidth = minFrameWidth(this.layers[1]);
		tileHeight = minFrameHeight(this.layers[1]);
	}

	/**
	 * Scroll and size fields are kept, but loadMap must run again before any collision or draw
	 * call.
	 */
	public final void releaseData() {
		this.layers = null;
		blockIndex = null;
		blockX = null;
		blockY = null;
		collision = null;
		this.layer2Used = null;
		this.layer3Used = null;
		this.layer2Tiles = null;
		this.layer3Tiles = null;
		this.objectIds = null;
		this.objectX = null;
		this.objectY = null;
	}

	/**
	 * The thrown exception ends loadMap through its catch.
	 */
	private static void throwInvalidMap() throws Exception {
		throw new Exception("Bledna mapa");
	}

	/**
	 * Any exception, including an invalid-map one, stops the load, leaves the tables partly filled
	 * and closes the streams without reporting the error.
	 */
	public final void loadMap(MIDlet midlet, String name) {
		InputStream input = null;
		DataInputStream dataInput = null;

		try {
			input = midlet.getClass().getResourceAsStream(name);
			dataInput = new DataInputStream(input);
			dataInput.readByte();
			dataInput.readByte();
			blocksWide = dataInput.readByte();
			blocksHigh = dataInput.readByte();
			blockCols = dataInput.readByte();
			blockRows = dataInput.readByte();
			dataInput.readByte();
			dataInput.readByte();
			// With mirrored drawing each tile covers twice the pixels.
			if (Level.mirrorDraw) {
				tileWidth *= 2;
				tileHeight *= 2;
			}

			dataInput.readByte();
			dataInput.readByte();
			dataInput.readByte();
			// The count is read as a short and narrowed to a byte.
			this.blockCount = (byte)dataInput.readShort();
			blockIndex = new byte[blocksWide][blocksHigh];
			blockX = new byte[this.blockCount];
			blockY = new byte[this.blockCount];
			// Four side flags are stored for each tile row.
			collision = new boolean[this.blockCount][blockCols][4 * blockRows];
			this.layer2Tiles = new byte[this.blockCount][][];
			this.layer3Tiles = new byte[this.blockCount][][];
			this.objectIds = new byte[this.blockCount][];
			this.objectX = new byte[this.blockCount][];
			this.objectY = new byte[this.blockCount][];
			this.layer2Used = new boolean[256];
			this.layer3Used = new boolean[256];

			for (int blockNo = 0; blockNo < this.blockCount; ++blockNo) {
				dataInput.readByte();
				dataInput.readByte();
				byte blockPosX = dataInput.readByte();
				byte blockPosY = dataInput.readByte();
				// Block rows are flipped: with blocksHigh 4, a blockPosY of 0 lands in row 3. The
				// stored value is blockNo + 1, so 0 still means empty.
				blockIndex[blockPosX][blocksHigh - blockPosY - 1] = (byte)(blockNo + 1);
				blockX[blockNo] = blockPosX;
				blockY[blockNo] = (byte)(blocksHigh - blockPosY - 1);
				short l2Count;
				// This section's count must be zero, or the map is rejected.
				if (dataInput.readShort() > 0) {
					throwInvalidMap();
				}

				if ((l2Count = dataInput.readShort()) > 0) {
					this.layer2Tiles[blockNo] = new byte[blockCols][blockRows];
				}

				byte packedByte;
				int tileIndex;
				for (int index = 0; index < l2Count; ++index) {
					packedByte = dataInput.readByte();
					short position = (short)dataInput.readUnsignedByte();
					// The byte is read signed; adding 256 brings it to 0..255 and the decrement
					// gives the frame index. For example, byte -1 gives 255 and frame 254, while
					// the raw byte is stored unchanged.
					tileIndex = packedByte;
					if (packedByte < 0) {
						tileIndex = packedByte + 256;
					}

					--tileIndex;
					this.layer2Used[tileIndex] = true;
					// position is the tile's row * blockCols + col. With blockCols 8, a
					// value of 19 gives col 3 and row 2, stored at row blockRows - 3.
					tileIndex = (byte)(position % blockCols);
					byte row = (byte)(position / blockCols);
					this.layer2Tiles[blockNo][tileIndex][blockRows - row - 1] = packedByte;
				}

				// After the entries, ceil(count / 4) bytes are skipped; 5 entries skip 2 bytes.
				byte l2Bytes = (byte)(l2Count % 4 == 0 ? l2Count / 4 : l2Count / 4 + 1);

				for (tileIndex = 0; tileIndex < l2Bytes; ++tileIndex) {
					dataInput.readByte();
				}

				// l2Count is reused here for the layer-3 count.
				if ((l2Count = dataInput.readShort()) > 0) {
					this.layer3Tiles[blockNo] = new byte[blockCols][blockRows];
				}

				for (tileIndex = 0; tileIndex < l2Count; ++tileIndex) {
					packedByte = dataInput.readByte();
					short position = (short)dataInput.readUnsignedByte();
					int layer3Tile = packedByte;
					if (packedByte < 0) {
						layer3Tile = packedByte + 256;
					}

					--layer3Tile;
					this.layer3Used[layer3Tile] = true;
					int tileX = (byte)(position % blockCols);
					int tileY = (byte)(position / blockCols);
					this.layer3Tiles[blockNo][tileX][blockRows - tileY - 1] = packedByte;
				}

				byte l3Bytes = (byte)(l2Count % 4 == 0 ? l2Count / 4 : l2Count / 4 + 1);

				for (tileIndex = 0; tileIndex < l3Bytes; ++tileIndex) {
					dataInput.readByte();
				}

				// Three more section counts must each be zero.
				if (dataInput.readShort() > 0) {
					throwInvalidMap();
				}

				if (dataInput.readShort() > 0) {
					throwInvalidMap();
				}

				if (dataInput.readShort() > 0) {
					throwInvalidMap();
				}

				// Each byte holds the collision flags of two tiles, one bit-reversed nibble per tile.
				for (tileIndex = 0; tileIndex < blockCols * blockRows / 2; ++tileIndex) {
					short flags = (short)dataInput.readUnsignedByte();
					int nibble = flags & 15;
					// Reverses the nibble's bit order, so a nibble of 0001 sets only side 3.
					int tile1Sides = nibble >> 3 & 1 | (nibble >> 2 & 1) << 1 | (nibble >> 1 & 1) << 2 | (nibble & 1) << 3;
					nibble = flags >> 4 & 15;
					int tile2Sides = nibble >> 3 & 1 | (nibble >> 2 & 1) << 1 | (nibble >> 1 & 1) << 2 | (nibble & 1) << 3;
					// Byte k covers tiles 2k and 2k+1 in row-major order with rows flipped. With
					// blockCols 8 and blockRows 8, k = 5 gives tiles at x 2 and 3 in row 6.
					int tile1X = tileIndex * 2 % blockCols;
					int tile2X = (tileIndex * 2 + 1) % blockCols;
					int tile1Y = blockRows - 1 - tileIndex * 2 / blockCols;
					int tile2Y = blockRows - 1 - (tileIndex * 2 + 1) / blockCols;
					collision[blockNo][tile1X][4 * tile1Y] = (tile1Sides & 1) == 1;
					collision[blockNo][tile1X][4 * tile1Y + 1] = (tile1Sides >> 1 & 1) == 1;
					collision[blockNo][tile1X][4 * tile1Y + 2] = (tile1Sides >> 2 & 1) == 1;
					collision[blockNo][tile1X][4 * tile1Y + 3] = (tile1Sides >> 3 & 1) == 1;
					collision[blockNo][tile2X][4 * tile2Y] = (tile2Sides & 1) == 1;
					collision[blockNo][tile2X][4 * tile2Y + 1] = (tile2Sides >> 1 & 1) == 1;
					collision[blockNo][tile2X][4 * tile2Y + 2] = (tile2Sides >> 2 & 1) == 1;
					collision[blockNo][tile2X][4 * tile2Y + 3] = (tile2Sides >> 3 & 1) == 1;
				}

				// Each object is an id, an x, a flipped y and a count of shorts, which are
				// skipped.
				short objects = dataInput.readShort();
				this.objectIds[blockNo] = new byte[objects];
				this.objectX[blockNo] = new byte[objects];
				this.objectY[blockNo] = new byte[objects];

				for (tileIndex = 0; tileIndex < objects; ++tileIndex) {
					this.objectIds[blockNo][tileIndex] = dataInput.readByte();
					this.objectX[blockNo][tileIndex] = dataInput.readByte();
					this.objectY[blockNo][tileIndex] = (byte)(blockRows - 1 - dataInput.readByte());
					byte subObjCount = dataInput.readByte();

					for (int subObj = 0; subObj < subObjCount; ++subObj) {
						dataInput.readShort();
					}
				}

				// Each block must end with a zero count.
				if (dataInput.readShort() > 0) {
					throwInvalidMap();
				}
			}

			dataInput.close();
			dataInput = null;
			input = null;
		} catch (Exception ex) {
			// Both streams are closed here, and errors from closing are ignored.
			if (input != null) {
				try {
					input.close();
				} catch (Exception closeEx) {
				}
			}

			if (dataInput != null) {
				try {
					dataInput.close();
				} catch (Exception closeEx) {
				}
			}
		}
	}

	/**
	 * x is in fixed point at 1024 per tile, and the multiply binds before the shift. With 4 blocks
	 * of 8 columns the map is 32 tiles, so the limit is 32768.
	 */
	public static final boolean isOutsideMap(int x) {
		return !(x >= 0 && x < blocksWide * blockCols << 10);
	}

	/**
	 * All four bounds are inclusive.
	 */
	public static final boolean isInsideRect(int x, int y, int rectX, int rectY, int rectEndX, int rectEndY) {
		return x >= rectX && x <= rectEndX && y >= rectY && y <= rectEndY;
	}

	// Walks the line one tile (1024 fixed-point units) at a time along its major axis.
	public static boolean raycast(int startX, int startY, int endX, int endY, int hitMask) {
		// When start equals end, only the end point is tested.
		if (startX != endX || startY != endY) {
			int slope;
			int sx;
			int sy;
			if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
				// The slope is the minor-axis change per 1024 units along the major axis. With dx
				// 4096 and dy 1024 the slope is 256.
				slope = (endY - startY << 10) / (endX - startX);
				if (endX > startX) {
					sx = startX;
					sy = startY;

					while (sx < endX) {
						if (isSolid(sx, sy, hitMask)) {
							hitX = sx;
							hitY = sy;
							return true;
						}

						sx += 1024;
						sy += slope;
					}
				} else {
					sx = startX;
					sy = startY;

					while (sx > endX) {
						if (isSolid(sx, sy, hitMask)) {
							hitX = sx;
							hitY = sy;
							return true;
						}

						sx -= 1024;
						// The slope already carries dx's sign, so subtracting it moves y the right
						// way. With dx -2048 and dy 1024 the slope is -512, and y rises 512 per
						// step.
						sy -= slope;
					}
				}
			} else {
				slope = (endX - startX << 10) / (endY - startY);
				if (endY > startY) {
					sx = startX;
					for (sy = startY; sy < endY; sy += 1024) {
						if (isSolid(sx, sy, hitMask)) {
							hitX = sx;
							hitY = sy;
							return true;
						}

						sx += slope;
					}
				} else {
					sx = startX;
					sy = startY;

					while (sy > endY) {
						if (isSolid(sx, sy, hitMask)) {
							hitX = sx;
							hitY = sy;
							return true;
						}

						sy -= 1024;
						sx -= slope;
					}
				}
			}
		}

		// The end point is tested last, since the loops stop before reaching it; on a miss hitX
		// and hitY keep their old values.
		if (isSolid(endX, endY, hitMask)) {
			hitX = endX;
			hitY = endY;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * x and y are fixed point, and side picks one of the four flags. Negative points, points past
	 * the map and points in empty blocks are never solid. With blockCols 8, x 9216 is tile 9 in
	 * block column 1, at local x 1.
	 */
	public static boolean isSolid(int x, int y, int side) {
		if (x >= 0 && y >= 0) {
			int tileX = x / 1024;
			int tileY = y / 1024;
			if (tileX < blocksWide * blockCols && tileY < blocksHigh * blockRows) {
				int blockNo;
				if ((blockNo = blockIndex[tileX / blockCols][tileY / blockRows] - 1) < 0) {
					return false;
				} else {
					int localX = tileX - blockX[blockNo] * blockCols;
					int localY = tileY - blockY[blockNo] * blockRows;
					int flagIndex = localY * 4 + side;
					return collision[blockNo][localX][flagIndex];
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Unlike isSolid this takes tile coordinates, and it expects a block in that cell.
	 */
	public static void setSolid(int x, int y, int side, boolean solid) {
		if (x >= 0 && y >= 0 && x < blocksWide * blockCols && y < blocksHigh * blockRows) {
			int blockNo = blockIndex[x / blockCols][y / blockRows] - 1;
			int localX = x - blockX[blockNo] * blockCols;
			int localY = y - blockY[blockNo] * blockRows;
			int flagIndex = localY * 4 + side;
			collision[blockNo][localX][flagIndex] = solid;
		}
	}

	public abstract void drawContent(Graphics graphics);

	/**
	 * Returns false when the tile's block is empty or has no layer-2 data, which lets paintMap
	 * skip the rest of that block. An empty tile inside a filled block still returns true.
	 */
	public final boolean drawLayer2Tile(Graphics graphics, int tileX, int tileY) {
		int blockNo;
		if ((blockNo = blockIndex[tileX / blockCols][tileY / blockRows] - 1) == -1) {
			return false;
		} else {
			if (this.layer2Tiles[blockNo] != null) {
				int localX = tileX % blockCols;
				int localY = tileY % blockRows;
				if (this.layer2Tiles[blockNo][localX][localY] != 0) {
					int tileIndex;
					if ((tileIndex = this.layer2Tiles[blockNo][localX][localY]) < 0) {
						tileIndex += 256;
					}

					--tileIndex;
					int screenX = tileX * tileWidth - scrollX;
					// Map y grows upward, so the tile's top is flipped against the 128-pixel
					// height. With tileHeight 16 and scrollY 0, tile row 0 is drawn at y 112.
					int screenY = 128 - ((tileY + 1) * tileHeight - scrollY);
					this.layers[1].drawFrame(tileIndex, screenX, screenY, graphics);
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Works like drawLayer2Tile but reads layer3Tiles and draws with layers[2].
	 */
	public final boolean drawLayer3Tile(Graphics graphics, int tileX, int tileY) {
		int blockNo;
		if ((blockNo = blockIndex[tileX / blockCols][tileY / blockRows] - 1) == -1) {
			return false;
		} else {
			if (this.layer3Tiles[blockNo] != null) {
				int localX = tileX % blockCols;
				int localY = tileY % blockRows;
				if (this.layer3Tiles[blockNo][localX][localY] != 0) {
					int tileIndex;
					if ((tileIndex = this.layer3Tiles[blockNo][localX][localY]) < 0) {
						tileIndex += 256;
					}

					--tileIndex;
					int screenX = tileX * tileWidth - scrollX;
					int screenY = 128 - ((tileY + 1) * tileHeight - scrollY);
					this.layers[2].drawFrame(tileIndex, screenX, screenY, graphics);
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Visible tile counts are rounded up. Rows run from the scroll tile to visibleRows + 2 above
	 * it, and columns from two left of the scroll tile to visibleCols right of it, all clamped to
	 * the map. With tileWidth 16 and scrollX 40 this is columns 0 to 10.
	 */
	public final void paintMap(Graphics graphics) {
		int firstRow = 0;
		int lastRow = 0;
		int firstCol = 0;
		int lastCol = 0;
		if (tileWidth > 0 && tileHeight > 0) {
			int visibleCols = 128 / tileWidth;
			int visibleRows = 128 / tileHeight;
			if (visibleCols * tileWidth < 128) {
				++visibleCols;
			}

			if (visibleRows * tileHeight < 128) {
				++visibleRows;
			}

			int screenTileX = scrollX / tileWidth;
			int screenTileY = scrollY / tileHeight;
			firstRow = lastRow = screenTileY;
			lastRow = screenTileY + visibleRows + 3 - 1;
			if (firstRow < 0) {
				firstRow = 0;
			}

			if (lastRow >= blocksHigh * blockRows) {
				lastRow = blocksHigh * blockRows - 1;
			}

			for (int tileY = firstRow; tileY <= lastRow; ++tileY) {
				firstCol = screenTileX - 3 + 1;
				lastCol = screenTileX + visibleCols;
				if (firstCol < 0) {
					firstCol = 0;
				}

				if (lastCol >= blocksWide * blockCols) {
					lastCol = blocksWide * blockCols - 1;
				}

				int tileX = firstCol;

				// An empty block skips straight to the next block column.
				while (tileX <= lastCol) {
					if (this.drawLayer2Tile(graphics, tileX, tileY)) {
						++tileX;
					} else {
						// Jumps to the first column of the next block; with blockCols 8, tileX 5
						// becomes 8.
						tileX = (tileX / blockCols + 1) * blockCols;
					}
				}
			}

			// A second pass draws layer 3 over layer 2.
			firstCol = firstRow = screenTileY;
			lastRow = screenTileY + visibleRows + 3 - 1;
			if (firstCol < 0) {
				firstRow = 0;
			}

			if (lastRow >= blocksHigh * blockRows) {
				lastRow = blocksHigh * blockRows - 1;
			}

			for (int tileY = firstRow; tileY <= lastRow; ++tileY) {
				firstCol = screenTileX - 3 + 1;
				lastCol = screenTileX + visibleCols;
				if (firstCol < 0) {
					firstCol = 0;
				}

				if (lastCol >= blocksWide * blockCols) {
					lastCol = blocksWide * blockCols - 1;
				}

				int tileX = firstCol;

				while (tileX <= lastCol) {
					if (this.drawLayer3Tile(graphics, tileX, tileY)) {
						++tileX;
					} else {
						tileX = (tileX / blockCols + 1) * blockCols;
					}
				}
			}
		}

		// drawContent runs even when the tile size is not set.
		this.drawContent(graphics);
	}

	/**
	 * The sky is tiled across the bottom of the screen, or a solid color is used when there is no
	 * sky image.
	 */
	public static void drawBackground(Image skyImage, Image hillImage, int scrollX, int scrollY, int backgroundColor, Graphics graphics) {
		if (skyImage != null) {
			// The sky's bottom edge sits on the screen's bottom edge, repeated every image width
			// from x 0.
			int skyScreenY = 128 - skyImage.getHeight();

			for (int currentSkyScreenX = 0; currentSkyScreenX < 128; currentSkyScreenX += skyImage.getWidth()) {
				SheriffCanvas.drawImageAligned(skyImage, currentSkyScreenX, skyScreenY, Graphics.TOP | Graphics.LEFT, graphics, Level.mirrorDraw);
			}
		} else {
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, 128, 128);
		}

		if (hillImage != null) {
			// Hills scroll at a third of the speed and start between one image width left of 0 and
			// 0. With scrollX 300 and width 64, 100 % 64 = 36 gives a start of -36.
			int startScreenX = -(scrollX / 3 % hillImage.getWidth());
			int hillScreenY;
			// The hills' bottom edge is at 128 + scrollY / 3, and they are drawn only if some part
			// overlaps the screen.
			if ((hillScreenY = 128 + scrollY / 3) > 0 && hillScreenY - hillImage.getHeight() < 128) {
				for (int currentStartScreenX = startScreenX; currentStartScreenX < 128; currentStartScreenX += hillImage.getWidth()) {
					SheriffCanvas.drawImageAligned(hillImage, currentStartScreenX, hillScreenY, Graphics.BOTTOM | Graphics.LEFT, graphics, Level.mirrorDraw);
				}
			}
		}
	}

	public final void paintBackground(int backgroundColor, Graphics graphics) {
		drawBackground(this.skyImage, this.hillImage, scrollX, scrollY, backgroundColor, graphics);
	}
}
