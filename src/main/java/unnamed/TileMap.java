/*
 * Loads a tile map from a packed resource into one short array and paints its tiles through cached
 * tile sets. The array starts with the draw, tile and group counts. Then come seven-short tile
 * records, two-short group records and five-short draw records, followed by the four-short cell
 * data and three-short group-entry data that those records point into. Queries and painting index
 * the array by offsets computed from the counts. clearCache must run before load, and initLayout
 * before any mirrored painting.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends SlotStore {
	private final static int SLOT_SHORTS = 0;

	private final static int SLOT_COUNTS = 1;

	private final static int SLOT_TILESETS = 2;

	private final static int OFF_TILE_COUNT = 1;

	private final static int OFF_GROUP_COUNT = 2;

	/**
	 * Tile record fields in order: two coordinates, two sizes, base tile index or -1, start of its
	 * cells, and cell count.
	 */
	private final static int tile_record_stride = 7;

	private final static int TILE_BASE_INDEX = 4;

	private final static int TILE_DATA_OFFSET = 5;

	private final static int TILE_CELL_RECORD_COUNT = 6;

	/**
	 * Draw records hold op, two source values, width and height. The source values are a tile-set
	 * region position, or a colour split into halves when op is 240 or more.
	 */
	private final static int cell_draw_data_stride = 5;

	/**
	 * Cell records hold draw record index, x offset, y offset and transform.
	 */
	private final static int cell_instance_stride = 4;

	private final static short DRAW_OP_FILLED_RECT = 253;

	private final static short DRAW_OP_RECT_OUTLINE = 254;

	private static short[] layout;
	private static Hashtable tileSetCache;

	public final static void initLayout() {
		// Index is a cell's own transform and the value is the one used when the tile is drawn
		// mirrored, so 0 becomes 2 and 2 becomes 1.
		layout = new short[] { 2, 7, 1, 4, 0, 5, 3, 6 };
	}

	private TileMap(final short[] shortData, final int[] cellCounts, final TileSet[] tileSets) {
		super(3);
		setSlot(SLOT_SHORTS, shortData);
		setSlot(SLOT_COUNTS, cellCounts);
		setSlot(SLOT_TILESETS, tileSets);
	}

	private static int headerSize() {
		return 3;
	}

	private static int groupTableOffset(final short[] r) {
		return 3 + r[OFF_TILE_COUNT] * tile_record_stride;
	}

	private static int drawTableOffset(final short[] r) {
		return 3 + r[OFF_TILE_COUNT] * tile_record_stride + r[OFF_GROUP_COUNT] * 2;
	}

	private static int tileCount(final short[] r) {
		return r[OFF_TILE_COUNT];
	}

	/**
	 * Returns out, filled by searchCells, when the tile has a cell using draw record
	 * componentType. It returns null when no cell does or when out is null.
	 */
	public final int[] matchTileCells(final int[] out, final int tileIndex, final int componentType) {
		return this.searchCells(out, tileIndex, componentType, 0) >= 0 ? out : null;
	}

	/**
	 * When out is given, scans the tile's cells from startFrom and writes the first match's x and
	 * y offsets and its draw record's width and height. It then returns that cell index, or -1 if
	 * nothing matches. When out is null, it counts the matching cells instead.
	 */
	public final int searchCells(final int[] out, final int tileIndex, final int componentType, final int startFrom) {
		int count = 0;
		final short[] r = this.getShorts();
		final int dataOffset = headerSize();
		final int tileBase = dataOffset + tileIndex * tile_record_stride;
		final int cellStart = r[tileBase + TILE_DATA_OFFSET];
		final int cellCount = r[tileBase + TILE_CELL_RECORD_COUNT];
		for (int i = startFrom; i < cellCount; ++i) {
			final int cellPos = cellStart + i * cell_instance_stride;
			final short component = r[cellPos + 0];
			if (component == componentType) {
				if (out != null) {
					out[0] = r[cellPos + 1];
					out[1] = r[cellPos + 2];
					final int drawTable = drawTableOffset(r);
					final int drawPos = drawTable + component * cell_draw_data_stride;
					out[2] = r[drawPos + 3];
					out[3] = r[drawPos + 4];
					return i;
				} else {
					++count;
				}
			}
		}
		return out != null ? -1 : count;
	}

	/**
	 * Picks the nth cell of tile tableIndex, counting from 0, whose draw record index is not in
	 * excluded; component stays -1 if there is none. It then walks group groupIndex and returns
	 * the first entry whose tile holds that draw record, shifted by offset modulo the entry count.
	 * For example, a match at entry 3 of 4 with offset 2 returns 1. resultRect receives that
	 * cell's rectangle.
	 */
	public final int lookupCell(final short[] excluded, final int tableIndex, final int groupIndex, final int[] resultRect,
			final int offset, final int nth) {
		short component = -1;
		final short[] r = this.getShorts();
		final int dataOffset = headerSize();
		final int tileBase = dataOffset + tableIndex * tile_record_stride;
		final short cellStart = r[tileBase + TILE_DATA_OFFSET];
		final short cellCount = r[tileBase + TILE_CELL_RECORD_COUNT];
		int found = 0;
		int cell = 0;
		// Pick the nth cell component that is not in the excluded list
		outer: while (cell < cellCount) {
			final short candidate = r[cellStart + cell * cell_instance_stride + 0];
			int k = 0;
			while (true) {
				if (k < excluded.length) {
					if (candidate != excluded[k]) {
						++k;
						continue;
					}
				} else {
					if (nth == found) {
						component = candidate;
						break;
					}
					++found;
				}
				++cell;
				continue outer;
			}
			break;
		}
		final int groupTable = groupTableOffset(r);
		final int groupPos = groupTable + groupIndex * 2;
		final short entryCount = r[groupPos + 1];
		final short entryStart = r[groupPos + 0];
		for (int entry = 0; entry < entryCount; ++entry) {
			if (this.matchTileCells(resultRect, r[entryStart + entry * 3 + 0], component) != null) {
				return (entry + offset) % entryCount;
			}
		}
		return -1;
	}

	private short[] getShorts() {
		return (short[]) this.getSlot(SLOT_SHORTS);
	}

	private TileSet[] getTileSets() {
		return (TileSet[]) this.getSlot(SLOT_TILESETS);
	}

	/**
	 * A null out gets a new rectangle. An index outside 0 to tileCount returns a fresh zero
	 * rectangle from Rect.rectOf rather than out.
	 */
	public final int[] getTileRect(final int tileIndex, int[] out) {
		if (out == null) {
			out = Rect.newRect();
		}
		final short[] r = this.getShorts();
		if (tileIndex >= 0 && tileIndex < tileCount(r)) {
			final int dataOffset = headerSize();
			final int tileBase = dataOffset + tileIndex * tile_record_stride;
			out[0] = r[tileBase + 0];
			out[1] = r[tileBase + 1];
			out[2] = r[tileBase + 2];
			out[3] = r[tileBase + 3];
			return out;
		}
		return Rect.rectOf(0, 0, 0, 0);
	}

	/**
	 * Returns bit 1 when some tile-set region was drawn, and bit 2 when a tile set was missing or
	 * tileIndex is negative. The base tile, if any, is painted first at the same position and
	 * transform, so this tile's cells land on top.
	 */
	public final int paintTile(final Graphics g, final int tileIndex, int sourceIndex, final int x, final int y,
			final int transform) {
		if (tileIndex < 0) {
			return 2;
		}
		final short[] r = this.getShorts();
		int result = 0;
		if (sourceIndex == -1) {
			sourceIndex = tileIndex;
		}
		final int dataOffset = headerSize();
		final int tileBase = dataOffset + tileIndex * tile_record_stride;
		final short baseTile = r[tileBase + TILE_BASE_INDEX];
		if (baseTile != -1) {
			result = 0 | this.paintTile(g, baseTile, sourceIndex, x, y, transform);
		}
		final int cellStart = r[tileBase + TILE_DATA_OFFSET];
		final int cellCount = r[tileBase + TILE_CELL_RECORD_COUNT];
		final TileSet[] tileSets = this.getTileSets();
		final int drawTable = drawTableOffset(r);
		for (int i = 0; i < cellCount; ++i) {
			final int cellPos = cellStart + i * cell_instance_stride;
			short cellTransform = r[cellPos + 3];
			final int drawPos = drawTable + r[cellPos + 0] * cell_draw_data_stride;
			final short srcX = r[drawPos + 1];
			final short srcY = r[drawPos + 2];
			final short width = r[drawPos + 3];
			final short height = r[drawPos + 4];
			final short op = r[drawPos + 0];
			int drawX;
			int drawY;
			// Transforms 2, 3, 4 and 7 take the mirrored branch; all others offset the cell by
			// plain addition.
			if (transform != 2 && transform != 3 && transform != 7 && transform != 4) {
				drawX = r[cellPos + 1] + x;
				drawY = r[cellPos + 2] + y;
			} else {
				// Mirrored: flip the cell around x and remap its own transform
				drawX = x - (r[cellPos + 1] + width);
				drawY = r[cellPos + 2] + y;
				cellTransform = TileMap.layout[cellTransform];
			}
			if (op >= 240) {
				// Rectangle ops keep the colour split over the two source fields
				if (op == TileMap.DRAW_OP_RECT_OUTLINE) {
					// The low 16 bits come from the first field and the high bits from the second,
					// which rejoins the colour split made at load.
					g.setColor((srcX & 0xFFFF) | (srcY << 16));
					g.drawRect(drawX, drawY, width, height);
				} else if (op == TileMap.DRAW_OP_FILLED_RECT) {
					g.setColor((srcX & 0xFFFF) | (srcY << 16));
					g.fillRect(drawX, drawY, width, height);
				}
			} else {
				// An op index past the tile-set array ends painting and returns the bits gathered
				// so far.
				if (op >= tileSets.length) {
					return result;
				}
				final TileSet tileSet = tileSets[op];
				if (tileSet != null) {
					result |= 1;
					tileSet.drawRegion(g, srcX, srcY, width, height, cellTransform, drawX, drawY);
				} else {
					result |= 2;
				}
			}
		}
		return result;
	}

	public final static void clearCache() {
		// loadTileSets looks tile sets up in this table. Until it exists, each lookup throws
		// inside that method's try, and that tile set stays null.
		if (TileMap.tileSetCache != null) {
			TileMap.tileSetCache.clear();
		} else {
			TileMap.tileSetCache = new Hashtable();
		}
		ScaledCanvas.collectGarbage();
	}

	public final static TileMap load(final String filename, final String tilesetList) {
		return loadWithOffsets(filename, tilesetList, 0, 0, 0, 0, 0, null, 0, 0);
	}

	private static TileMap loadWithOffsets(final String filename, final String imageFiles, final int cellSize1,
			final int cellSize2, final int cellSize3, final int cellSize4, final int cellSize5,
			final short[] preAllocated, final int storeCount, final int storeOffset) {
		return loadFromStream(filename, imageFiles, (byte[][]) null,
				null, cellSize1, cellSize2, cellSize3, cellSize4, cellSize5, preAllocated,
				storeCount, storeOffset, null);
	}

	/**
	 * Splits on commas and keeps empty parts, so "a,,b" gives three parts with an empty middle
	 * one. A null or empty string gives an empty array.
	 */
	private static final String[] splitCsv(final String data) {
		int count = 0;
		if (data != null && data.length() != 0) {
			count = 1;
			int comma = -1;
			while ((comma = data.indexOf(44, comma + 1)) != -1) {
				++count;
			}
		}
		final String[] parts = new String[count];
		int index = 0;
		for (int i = 0; i < count; ++i) {
			int end;
			if ((end = data.indexOf(44, index)) == -1) {
				end = data.length();
			}
			parts[i] = data.substring(index, end);
			index = end + 1;
		}
		return parts;
	}

	private final static TileSet[] loadTileSets(final String[] keys, final TileSet[] alreadyLoaded,
			final byte[][] rawData) {
		// No names gives null rather than an empty array. Each entry comes from alreadyLoaded,
		// else from the cache by name, else from bytes copied out of rawData or read from the
		// named resource. A failure leaves that entry null, and new sets are cached by name for
		// later maps.
		final TileSet[] tileSets = (keys.length != 0) ? (new TileSet[keys.length]) : null;
		for (int i = 0; i < keys.length; ++i) {
			if (isCancelled()) {
				return null;
			}
			if (alreadyLoaded != null) {
				tileSets[i] = alreadyLoaded[i];
			} else {
				try {
					final String key = keys[i];
					tileSets[i] = (TileSet) TileMap.tileSetCache.get(key);
					if (tileSets[i] == null) {
						byte[] bytes;
						if (rawData != null && rawData[i] != null) {
							bytes = new byte[rawData[i].length];
							System.arraycopy(rawData[i], 0, bytes, 0, rawData[i].length);
						} else {
							bytes = ResourceLoader2.loadBytes(keys[i]);
						}
						tileSets[i] = new TileSet(bytes);
						TileMap.tileSetCache.put(key, (Object) tileSets[i]);
					}
				} catch (Exception ex) {
				}
			}
		}
		return tileSets;
	}

	/**
	 * Always false, so no cancellation branch runs.
	 */
	private static boolean isCancelled() {
		return false;
	}

	private static TileMap loadFromStream(final String filename, final String tilesetList, final byte[][] rawTileData,
			final TileSet[] preloadedTileSets, final int cellSize1, final int cellSize2, final int cellSize3,
			final int cellSize4, final int cellSize5, short[] preAllocated, final int storeCount,
			final int storeOffset, final int[] componentMasksIn) {
		if (isCancelled()) {
			return null;
		}
		final String[] tileSetNames = splitCsv(tilesetList);
		final TileSet[] tileSets = loadTileSets(tileSetNames, preloadedTileSets, rawTileData);
		if (isCancelled()) {
			return null;
		}
		TileMap result = null;
		try {
			final DataInputStream in = ResourceLoader2.openResource(filename);
			try {
				parse: {
					// The first value sizes the array as 3 plus that many shorts when no array is
					// passed in.
					final int total = DataReader.readValue(in, 1);
					if (preAllocated == null) {
						preAllocated = new short[3 + total];
					}
					int[] componentMasks = null;
					if (tileSets != null) {
						componentMasks = (tileSets.length != 0) ? (new int[tileSets.length]) : null;
					}
					// Two-bit field widths for the values that follow
					final int widths = DataReader.readValue(in, 1);
					// Width fields by bit position: 0-1 draw index, 2-3 region position, 4-5
					// region size, 6-7 tile index, 8-9 tile coordinates, 10-11 tile size, 12-13
					// cell count, and 14-15 cell offset.
					final int drawIndexWidth = widths >>> 0 & 3;
					final int drawCount = DataReader.readValue(in, drawIndexWidth);
					preAllocated[0] = (short) drawCount;
					final int tileIndexWidth = widths >>> 6 & 3;
					final int tileCount = DataReader.readValue(in, tileIndexWidth);
					preAllocated[OFF_TILE_COUNT] = (short) tileCount;
					final int groupCount = DataReader.readValue(in, 1);
					preAllocated[OFF_GROUP_COUNT] = (short) groupCount;
					final int regionPosWidth = widths >>> 2 & 3;
					final int regionSizeWidth = widths >>> 4 & 3;
					int dataPos;
					// Draw records start right after the space reserved for the tile and group
					// tables, which is the offset drawTableOffset recomputes.
					final int drawBase = dataPos = 3 + tile_record_stride * tileCount + 2 * groupCount;
					for (int i = 0; i < drawCount; ++i) {
						final int op = DataReader.readValue(in, 0);
						preAllocated[dataPos++] = (short) op;
						if (op < 240) {
							if (tileSets != null && op < tileSets.length && tileSets[op] != null) {
								tileSets[op].addReference();
								tileSets[op].ensureLoaded();
							}
							preAllocated[dataPos++] = (short) DataReader.readValue(in, regionPosWidth);
							preAllocated[dataPos++] = (short) DataReader.readValue(in, regionPosWidth);
						} else {
							// Colour ops read one four-wide value and store its low and high 16
							// bits in the two source fields.
							final int color = DataReader.readValue(in, 4);
							preAllocated[dataPos++] = (short) (color & 0xFFFF);
							preAllocated[dataPos++] = (short) (color >> 16);
						}
						preAllocated[dataPos++] = (short) DataReader.readValue(in, regionSizeWidth);
						preAllocated[dataPos++] = (short) DataReader.readValue(in, regionSizeWidth);
					}
					if (isCancelled()) {
						break parse;
					}
					final int cellCountWidth = widths >>> 12 & 3;
					final int tileCoordWidth = widths >>> 8 & 3;
					final int tileSizeWidth = widths >>> 10 & 3;
					final int cellOffsetWidth = widths >>> 14 & 3;
					int tilePos = 3;
					for (int t = 0; t < tileCount; ++t) {
						final short cellCount = (short) DataReader.readValue(in, cellCountWidth);
						preAllocated[tilePos++] = (short) DataReader.readValue(in, tileCoordWidth);
						preAllocated[tilePos++] = (short) DataReader.readValue(in, tileCoordWidth);
						preAllocated[tilePos++] = (short) DataReader.readValue(in, tileSizeWidth);
						preAllocated[tilePos++] = (short) DataReader.readValue(in, tileSizeWidth);
						preAllocated[tilePos++] = (short) DataReader.readValue(in, tileIndexWidth);
						// Cells are appended at the running data position, so each tile record
						// points at its own contiguous cell block.
						preAllocated[tilePos++] = (short) dataPos;
						preAllocated[tilePos++] = cellCount;
						for (short c = 0; c < cellCount; ++c) {
							final short drawIndex = (short) DataReader.readValue(in, drawIndexWidth);
							preAllocated[dataPos++] = drawIndex;
							preAllocated[dataPos++] = (short) DataReader.readValue(in, cellOffsetWidth);
							preAllocated[dataPos++] = (short) DataReader.readValue(in, cellOffsetWidth);
							final short flags = (short) DataReader.readValue(in, 0);
							final short tileSetIndex = preAllocated[drawBase + drawIndex * cell_draw_data_stride + 0];
							if (componentMasks != null && tileSetIndex < componentMasks.length) {
								componentMasks[tileSetIndex] |= flags;
							}
							// Flag values that are not one of the single bits in flagsToTransform
							// become transform 0.
							preAllocated[dataPos++] = (short) flagsToTransform(flags);
						}
					}
					if (isCancelled()) {
						break parse;
					}
					for (int group = 0; group < groupCount; ++group) {
						final short entryCount = (short) DataReader.readValue(in, 1);
						// tilePos carries on past the last tile record, so group records land at 3
						// plus 7 times tileCount, where groupTableOffset looks.
						preAllocated[tilePos++] = (short) dataPos;
						preAllocated[tilePos++] = entryCount;
						for (short e = 0; e < entryCount; ++e) {
							preAllocated[dataPos++] = (short) DataReader.readValue(in, tileIndexWidth);
							preAllocated[dataPos++] = (short) DataReader.readValue(in, 1);
							preAllocated[dataPos++] = (short) flagsToTransform(DataReader.readValue(in, 0));
						}
					}
					// Reached only after every section is read; a cancelled parse breaks out first
					// and leaves result null.
					result = new TileMap(preAllocated, null, tileSets);
				}
			} catch (Throwable t) {
				// The stream is closed on both paths. An exception is then caught below, and the
				// method returns result, which is still null when parsing failed.
				in.close();
				throw t;
			}
			in.close();
			return result;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Maps a single flag bit to a transform number, for example 16 to 2 and 64 to 1; zero or any
	 * other value gives 0.
	 */
	private static int flagsToTransform(final int flags) {
		switch (flags) {
		case 2: {
			return 5;
		}
		case 4: {
			return 3;
		}
		case 8: {
			return 6;
		}
		case 16: {
			return 2;
		}
		case 32: {
			return 7;
		}
		case 64: {
			return 1;
		}
		case 128: {
			return 4;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Group entries hold tile index, value and transform, selected by field 0, 1 or 2; getCellAt
	 * reads field 1.
	 */
	public final int getCellValue(final int groupIndex, final int entryIndex, final int field) {
		final short[] shorts = this.getShorts();
		final int groupBase = groupTableOffset(shorts) + groupIndex * 2 + 0;
		return shorts[shorts[groupBase] + entryIndex * 3 + field];
	}

	public final int getCellAt(final int groupIndex, final int entryIndex) {
		return this.getCellValue(groupIndex, entryIndex, 1);
	}

	public final int getCellCount(final int groupIndex) {
		final short[] shorts = this.getShorts();
		return shorts[groupTableOffset(shorts) + groupIndex * 2 + 1];
	}
}
