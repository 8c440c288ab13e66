/*
 * Loads an animated sprite from a packed byte resource and draws its frames through MIDP Graphics.
 * The constructor reads a short header, then takes one of two paths: format 5 builds a composite
 * whose groups of parts are drawn by other SpriteSheet instances. Every other format reads frame
 * images or palette data, packed piece entries per row and animation sequences, after which
 * computeLayout unpacks the entries into per-row arrays and drops the packed bytes. Drawing runs
 * through findFrameIndex, which maps elapsed time to a frame and sets finished and currentFrame,
 * and then drawPieces, which places each piece with mirroring and rotation and passes it to
 * paintFrame.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SpriteSheet implements Resource {
	/**
	 * Index of the palette kept by readAssets; the other palettes in the stream are skipped.
	 */
	public byte selectedIndex = 0;
	public byte paletteCount;
	/**
	 * Used for non-negative formats: colorCount colors per palette, bitDepth as read, and scale,
	 * the number of times each color is repeated in colors.
	 */
	public int scale, colorCount, bitDepth;
	public int colors[];
	public byte frameData[];

	/**
	 * Holds each frame's start in frameData plus a final entry equal to its length, so frame i
	 * spans frameOffsets[i] up to frameOffsets[i + 1].
	 */
	public int frameOffsets[];
	/**
	 * Built on the first crc32 call and shared by all instances.
	 */
	private static int crcTable[];
	/**
	 * Largest frame area (width times height) seen, never lower than the maxPrimary passed in; it
	 * is raised only for non-negative formats.
	 */
	public int maxSize;
	/**
	 * Two values per frame, width then height, decoded by readFrameRect; only their low bytes are
	 * ever read back, through readUnsigned.
	 */
	public short bounds[] = null;
	public int frameCount;
	public Image images[];
	public short widths[], heights[];

	/**
	 * Byte offsets into packedData: row i's entries span frameStarts[i] up to frameStarts[i + 1],
	 * with frameStarts[0] fixed at 0.
	 */
	public short frameStarts[];
	/**
	 * Together with finished, left by the latest findFrameIndex call and reported back by the draw
	 * methods.
	 */
	public int currentFrame;

	/**
	 * Entries of 4 or 8 bytes each, held only until computeLayout unpacks them and sets this to
	 * null.
	 */
	public byte packedData[];

	public short primaryRects[][];
	public short secondaryRects[][];
	public short collisionBoxes[][];
	public short attackBoxes[][];
	/**
	 * Composite only: sheets looked up by name; partImages index this array, partFrames choose the
	 * row drawn from it, and partX and partY offset the part.
	 */
	private SpriteSheet subSprites[];
	private String names[];
	private byte nameCount;
	private byte groupSizes[], partImages[];
	private short partFrames[], partX[], partY[];
	private byte groupCount, subFrameCounts[];
	/**
	 * Composite only: two shorts per frame, a duration and then the group to draw.
	 */
	private short timings[];
	/**
	 * groupStarts gives each animation's first frame in timings; groupIndices[g] is the first part
	 * of group g.
	 */
	private byte groupStarts[], groupIndices[];
	/**
	 * Non-composite only: pairs of unsigned bytes, a row index into frameIndices and then a
	 * duration, with sequence s starting at animStarts[s].
	 */
	public short animFrames[];
	public short frameIndices[][];
	public short offsetX[][], offsetY[][];
	public byte transforms[][];
	public short frameWidths[], frameHeights[];
	/**
	 * Per-piece size, set only for wide entries; otherwise a piece takes its frame's size from
	 * frameWidths and frameHeights.
	 */
	public short pieceWidths[][], pieceHeights[][];
	/**
	 * Size of the bounding box around all pieces of a row.
	 */
	public short rowWidths[], rowHeights[];
	/**
	 * Sum of each sequence's frame durations, compared by findFrameIndex after time is divided by
	 * 10.
	 */
	public int animLengths[];
	public short animCount;
	public short animStarts[];
	public boolean finished;
	/**
	 * Bit 1 means a rectangle per row follows (primaryRects) and bit 2 means a second one does
	 * (secondaryRects).
	 */
	private byte flags;
	/**
	 * 5 selects the composite path; negative values carry Image frames and are the only ones
	 * paintFrame draws.
	 */
	public int format;
	/**
	 * 1 when each packed entry is 8 bytes with its own width and height; otherwise entries are 4
	 * bytes.
	 */
	private byte wideEntries;
	public byte frameFlags[];

	/**
	 * readComposite and readFrames catch their own exceptions, so a malformed body leaves a partly
	 * filled sheet instead of failing here. Any exception that does reach the catch is rethrown as
	 * a plain Exception that carries only the original's text.
	 */
	public SpriteSheet(byte resourceData[], int paletteIndex, int maxPrimary, boolean useWideEntries) throws Exception {
		try {
			if (useWideEntries)

				wideEntries = 1;
			// Must be set before readFrames, since readAssets picks the palette by this index.
			selectedIndex = (byte) paletteIndex;
			ByteArrayInputStream buffer = null;
			buffer = new ByteArrayInputStream(resourceData, 0, resourceData.length);

			DataInputStream dis = new DataInputStream(buffer);
			dis.readByte();

			format = dis.readByte();

			flags = dis.readByte();

			if (format == 5) {
				readComposite(dis);
			} else
				readFrames(maxPrimary, dis, useWideEntries);

		} catch (Exception e) {

			throw new Exception(e.toString());
		}
	}

	/**
	 * animStarts holds doubled offsets, so halving the span counts frame pairs: starts of 4 and 10
	 * give 3 frames. Only valid for non-composite sheets.
	 */
	public final int getSequenceLength(int sequenceIndex) {
		return (animStarts[sequenceIndex + 1] - animStarts[sequenceIndex]) / 2;
	}

	/**
	 * Swaps codes 1 and 2, keeps 0 and 3, and maps anything else to 0.
	 */
	public static int mapTransform(int programTransform) {
		switch (programTransform) {
			case 0:
				return 0;
			case 3:
				return 3;
			case 1:
				return 2;
			case 2:
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Stream order: an optional skipped block, frame assets, packed entries per row, sequences,
	 * the rectangle tables selected by flags, then per-animation flags and collision and attack
	 * boxes. A failure is printed and leaves later fields unset, while missing trailing flags or
	 * boxes are ignored.
	 */
	private void readFrames(int maxPrimary, DataInputStream dis, boolean isExtended) throws IOException {

		try {
			boolean hasExtra = dis.readBoolean();
			if (hasExtra)
				skipHeader(dis);
			frameCount = dis.readShort();

			maxSize = maxPrimary;
			readAssets(dis, frameCount);

			int numEntries = dis.readShort();

			frameStarts = new short[numEntries + 1];

			frameStarts[0] = 0;

			int i = 0;

			while (i < numEntries) {
				// Each stored value is scaled straight to a byte offset, so the stream holds
				// running end counts: stored 3 and 5 with 4-byte entries give {0, 12, 20}, so row
				// 0 has 3 entries and row 1 has 2.
				frameStarts[i + 1] = (short) (((isExtended) ? 8 : 4) * dis.readShort());
				i++;
			}

			// After the loop i equals numEntries, so the buffer ends where the last row ends.
			packedData = new byte[frameStarts[i]];
			dis.read(packedData);

			animCount = dis.readShort();

			frameFlags = new byte[animCount];
			animStarts = new short[animCount + 1];

			animStarts[0] = 0;

			// Doubled because every frame in animFrames takes two slots.
			for (i = 0; i < animCount; i++)
				animStarts[i + 1] = (short) (dis.readShort() * 2);

			byte idata[] = new byte[animStarts[i]];
			dis.read(idata);

			animFrames = new short[idata.length];

			// Bytes are widened as unsigned, so row indices and durations run from 0 to 255.
			for (i = 0; i < animFrames.length; i++)

				animFrames[i] = (short) (0xff & idata[i]);

			animLengths = new int[animStarts.length - 1];

			// Sums the odd slots, the durations: pairs (4, 3) and (7, 5) give a length of 8.
			for (i = 0; i < animLengths.length; i++) {
				animLengths[i] = 0;
				int max = (animStarts[i + 1] - animStarts[i]) / 2;

				for (int j = 0; j < max; j++)

					animLengths[i] += animFrames[animStarts[i] + j * 2 + 1];
			}

			if (hasRectTable()) {

				primaryRects = new short[numEntries][4];

				for (i = 0; i < numEntries; i++) {
					primaryRects[i][0] = dis.readShort();
					primaryRects[i][1] = dis.readShort();
					primaryRects[i][2] = dis.readShort();
					primaryRects[i][3] = dis.readShort();
				}

			}

			if (hasHitBoxes()) {

				secondaryRects = new short[numEntries][4];
				for (i = 0; i < numEntries; i++) {
					secondaryRects[i][0] = dis.readShort();
					secondaryRects[i][1] = dis.readShort();
					secondaryRects[i][2] = dis.readShort();
					secondaryRects[i][3] = dis.readShort();
				}

			}

			int l = 0;
			// An animation whose flag byte is missing keeps 0.
			try {

				while (l < animCount) {
					frameFlags[l] = dis.readByte();
					l++;
				}

			} catch (Exception _ex) {

			}

			try {
				// Both tables are allocated before reading, so if the stream ends part way the
				// remaining boxes stay zero.
				collisionBoxes = new short[animCount][4];
				attackBoxes = new short[animCount][4];

				for (int j1 = 0; j1 < animCount; j1++)
					for (i = 0; i < 4; i++)
						collisionBoxes[j1][i] = dis.readShort();

				for (int k1 = 0; k1 < animCount; k1++)
					for (i = 0; i < 4; i++)
						attackBoxes[k1][i] = dis.readShort();

			} catch (Exception exception) {

			}

			System.gc();
			computeLayout();
		} catch (Exception exception) {

			exception.printStackTrace();
		}

	}

	/**
	 * Unpacks each packed entry into frameIndices, offsetX, offsetY, transforms and, for wide
	 * entries, per-piece sizes, then measures each row's bounding box. It reads packedData, so it
	 * has to run once after readFrames fills it.
	 */
	private void computeLayout() {
		int numRects = 0;
		int numSequences = 0;
		int numPieces = 0;
		int numRows = 0;
		int numImages = 0;
		// Narrow entries carry no size, so frame sizes come from bounds, which readAssets must
		// already have filled.
		if (wideEntries != 1) {
			frameWidths = new short[frameCount];
			frameHeights = new short[frameCount];
			for (int j = 0; j < frameCount; j++) {
				frameWidths[j] = (short) getFrameWidth(j);
				frameHeights[j] = (short) getFrameHeight(j);
			}

		} else {
			pieceWidths = new short[frameStarts.length - 1][];
			pieceHeights = new short[frameStarts.length - 1][];
		}

		int k3 = (wideEntries != 1) ? SpriteSheet.ENTRY_BYTES_NORMAL : SpriteSheet.ENTRY_BYTES_EXTENDED;

		frameIndices = new short[frameStarts.length - 1][];

		offsetX = new short[frameStarts.length - 1][];
		offsetY = new short[frameStarts.length - 1][];
		transforms = new byte[frameStarts.length - 1][];
		rowWidths = new short[frameStarts.length - 1];
		rowHeights = new short[frameStarts.length - 1];
		for (int i = 0; i < frameStarts.length - 1; i++) {

			// A row holds (end minus start) divided by the entry size pieces.
			frameIndices[i] = new short[(frameStarts[i + 1] - frameStarts[i]) / k3];

			offsetX[i] = new short[(frameStarts[i + 1] - frameStarts[i]) / k3];
			offsetY[i] = new short[(frameStarts[i + 1] - frameStarts[i]) / k3];
			transforms[i] = new byte[(frameStarts[i + 1] - frameStarts[i]) / k3];

			if (wideEntries == 1) {

				pieceWidths[i] = new short[(frameStarts[i + 1] - frameStarts[i]) / k3];
				pieceHeights[i] = new short[(frameStarts[i + 1] - frameStarts[i]) / k3];
			}
		}
		for (int l = 0; l < frameStarts.length - 1; l++) {
			// Extremes start at the int limits so the first piece sets them; a row with no pieces
			// keeps them, and right - left wraps around to 1, giving width and height 1.
			int left = 0x7fffffff;
			int right = 0x80000000;
			int top = 0x7fffffff;
			int bottom = 0x80000000;
			int idx = 0;
			for (int j = frameStarts[l]; j < frameStarts[l + 1]; j += k3) {
				byte entry[] = getPackedEntry(j);
				frameIndices[l][idx] = decodeFrameIndex(entry);
				short ox = decodeOffsetX(entry);
				short oy = decodeOffsetY(entry);
				offsetX[l][idx] = ox;
				offsetY[l][idx] = oy;
				// Reads the entry's first byte directly from packedData.
				transforms[l][idx] = getTransform(j);
				if (wideEntries == 1) {
					pieceWidths[l][idx] = decodeWidth(entry);
					pieceHeights[l][idx] = decodeHeight(entry);
				}
				int pw = wideEntries != 1 ? frameWidths[frameIndices[l][idx]] : pieceWidths[l][idx];
				int ph = wideEntries != 1 ? frameHeights[frameIndices[l][idx]] : pieceHeights[l][idx];
				// Pieces at x 0 with width 10 and at x -4 with width 6 give left -4 and right 10,
				// so width 14.
				left = Math.min(left, ox);
				right = Math.max(right, ox + pw);
				top = Math.min(top, oy);
				bottom = Math.max(bottom, oy + ph);
				idx++;
			}

			rowWidths[l] = (short) (right - left);
			rowHeights[l] = (short) (bottom - top);
		}

		packedData = null;
	}

	/**
	 * Only the low byte of the stored value counts, 0 to 255.
	 */
	private int getFrameWidth(int i) {
		return readUnsigned(bounds, i << 1);
	}

	public final int getRowWidth(int i) {
		return rowWidths[i];
	}

	public final int getRowHeight(int i) {
		return rowHeights[i];
	}

	/**
	 * Skips 4 bytes, then reads an int n and skips 4n more bytes.
	 */
	private static void skipHeader(DataInputStream listSheet) throws IOException {

		listSheet.skipBytes(4);
		listSheet.skipBytes(listSheet.readInt() * 2 * 2);

	}

	/**
	 * Big-endian 16-bit value from two bytes.
	 */
	private static short readShortAt(byte src[], int i) {
		return (short) ((0xff & src[i]) << 8 | (0xff & src[i + 1]));

	}

	/**
	 * Builds a 10-bit signed value with src[i] as the low byte and two high bits in src[i + 1];
	 * when bit 1 (the sign) is set, bits 2 to 7 are flipped on. High 3 and low 0xF0 give -16, high
	 * 1 and low 0x10 give 272, and high 2 and low 0 give -512, so results run from -512 to 511.
	 */
	private static short readPackedShort(byte src[], int i) {

		byte byte1 = (byte) (src[i + 1] & 2);
		int j = 0;
		j = byte1 != 0 ? -1 : 0;

		return (short) ((byte) (src[i + 1] ^ j & 0xfc) << 8 & 0xff00 | (byte) (0xff & src[i]) & 0xff);

	}

	private void readAssets(DataInputStream listSheet, int numFrames) throws IOException {

		if (format < 0) {

			bounds = new short[numFrames << 2];

			for (int i = 0; i < numFrames; i++) {

				readFrameRect(listSheet, i);

			}

			// read() returns the byte unsigned, 0 to 255.
			paletteCount = (byte) listSheet.read();

			byte data[] = null;

			int size = 0;

			size = listSheet.readInt();
			data = new byte[size];

			// Skips the palettes before the selected one, reads it and skips the rest, so the
			// stream ends up past every palette either way.
			for (int i = 0; i < paletteCount; i++) {
				if (i == selectedIndex) {

					listSheet.read(data);
					listSheet.skip(size * (paletteCount - i - 1));
					break;
				}
				listSheet.skip(size);
			}

			byte[] idata = new byte[listSheet.readInt()];
			listSheet.read(idata);

			byte iend[] = new byte[listSheet.readInt()];
			listSheet.read(iend);

			int chunkCapacity = listSheet.readInt();

			// Laid out as idata, then the selected palette, then one frame's bytes, then iend;
			// chunkCapacity must cover the largest frame, because every frame is read into the
			// same space.
			byte buff[] = new byte[chunkCapacity + idata.length + data.length + iend.length];

			System.arraycopy(idata, 0, buff, 0, idata.length);

			System.arraycopy(data, 0, buff, idata.length, data.length);

			int x = 0, y = 0;
			images = new Image[numFrames];
			widths = new short[numFrames];
			heights = new short[numFrames];

			// Each frame reuses buff, overwriting the previous frame's bytes.
			for (int i = 0; i < numFrames; i++) {
				int k = i << 1;
				x = readUnsigned(bounds, k);
				y = readUnsigned(bounds, k + 1);

				images[i] = createFrameImage(listSheet, buff, idata, data, iend, x, y);
				widths[i] = (short) images[i].getWidth();
				heights[i] = (short) images[i].getHeight();
			}

		} else {

			// Two values per frame; max tracks the largest width times height from the same low
			// bytes readUnsigned returns.
			bounds = new short[numFrames << 1];

			int max = 0;
			for (int i = 0; i < numFrames; i++) {
				readFrameRect(listSheet, i);
				int area = (0xff & bounds[(i << 1)]) * (0xff & bounds[(i << 1) + 1]);

				max = area <= max ? max : area;
			}

			paletteCount = listSheet.readByte();

			colorCount = (0xff & listSheet.readByte());
			// A stored 0 stands for 256 colors.
			colorCount = colorCount != 0 ? colorCount : 256;

			bitDepth = (0xff & listSheet.readByte());
			// 2 << (bitDepth - 1) is 2 to the power bitDepth, for example 4 for bitDepth 2; a
			// bitDepth of 0 gives 1.
			scale = bitDepth != 0 ? (2 << bitDepth - 1) : 1;

			byte data[] = new byte[2 * paletteCount * colorCount];

			listSheet.read(data);

			colors = new int[paletteCount * colorCount * scale];

			for (int i = 0; i < paletteCount; i++) {
				int offset = i * colorCount * 2;
				int j = 0;

				while (j < colorCount) {

					int color = decodeColor(data, offset);

					for (int k = 0; k < scale; k++)
						colors[scale * colorCount * i + (scale * j + k)] = color;
					j++;
					offset += 2;
				}
			}

			int bufferSize = listSheet.readInt();

			frameOffsets = new int[numFrames + 1];
			for (int i = 0; i < numFrames; i++)
				frameOffsets[i] = listSheet.readInt();
			// Sentinel so the last frame's end can be read like any other.
			frameOffsets[numFrames] = bufferSize;

			frameData = new byte[bufferSize];
			for (int i = 0; i < bufferSize; i++)
				frameData[i] = listSheet.readByte();
			maxSize = max > maxSize ? max : maxSize;

			System.gc();
		}
	}

	/**
	 * Splits 3 bytes into two values: the high nibble of the first byte becomes bits 12 to 15 of
	 * the width above the second byte, and its low nibble does the same for the height above the
	 * third byte. Bytes 0x12, 0x34, 0x56 give 0x1034 and 0x2056, which readers mask to 52 and 86.
	 */
	private void readFrameRect(DataInputStream listSheet, int i) throws IOException {
		byte buff[] = new byte[3];
		listSheet.read(buff, 0, buff.length);

		byte key1 = (byte) (0xf0 & buff[0]);
		byte key2 = (byte) (buff[0] << 4);

		byte buff1[] = { key1, buff[1] };
		byte buff2[] = { key2, buff[2] };

		short x = readShortAt(buff1, 0);
		short y = readShortAt(buff2, 0);

		bounds[i << 1] = x;
		bounds[(i << 1) + 1] = y;
	}

	/**
	 * Reads a frame's length and bytes into buff after the header and palette, appends iend,
	 * writes the two frame values as big-endian ints at offsets 16 and 20, and stores a fresh CRC
	 * of the 17 bytes from offset 12 at 29. Image.createImage then decodes buff up to the end of
	 * iend.
	 */
	private static Image createFrameImage(DataInputStream listSheet, byte buff[], byte idata[], byte data[], byte iend[], int segment1, int segment2) throws IOException {

		int lenA = idata.length + data.length;

		int size = listSheet.readInt();

		listSheet.read(buff, lenA, size);

		System.arraycopy(iend, 0, buff, lenA + size, iend.length);

		writeIntAt(segment1, buff, 16);

		writeIntAt(segment2, buff, 20);

		long crc = crc32(buff, 12, 17);
		writeIntAt((int) crc, buff, 29);

		return Image.createImage(buff, 0, lenA + size + iend.length);
	}

	/**
	 * Big-endian: the most significant byte goes to dst[i].
	 */
	private static void writeIntAt(int num, byte dst[], int i) {
		dst[i] = (byte) ((0xff000000 & num) >> 24);
		dst[i + 1] = (byte) ((0xff0000 & num) >> 16);
		dst[i + 2] = (byte) ((0xff00 & num) >> 8);
		dst[i + 3] = (byte) (0xff & num);

	}

	/**
	 * Standard CRC-32 with the reflected polynomial 0xEDB88320: the table is built once, crc
	 * starts at all ones and is inverted at the end, and the result sits in the low 32 bits of the
	 * long.
	 */
	private static long crc32(byte b[], int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				int j = 8;
				while (--j >= 0)

					if ((c & 1) != 0)
						c = 0xedb88320 ^ c >>> 1;
					else
						c >>>= 1;

				crcTable[i] = c;
			}

		}
		int crc = -1;
		while (--len >= 0)

			crc = crcTable[(crc ^ b[off++]) & 0xff] ^ crc >>> 8;

		return (crc ^ 0xffffffff) & 0xffffffffL;
	}

	/**
	 * Reads sub-sheet names, groups of parts, then animations as (duration, group) frames, and
	 * derives running offsets and total lengths from them. Exceptions are printed, leaving later
	 * fields unset.
	 */
	private void readComposite(DataInputStream listSheet) {
		try {

			int i = 0;

			nameCount = listSheet.readByte();

			names = new String[nameCount];
			subSprites = new SpriteSheet[nameCount];

			for (; i < nameCount; i++) {

				// Each name is a length byte followed by that many 2-byte chars.
				final char charsName[] = new char[listSheet.readByte()];

				for (int j = 0; j < charsName.length; j++)

					charsName[j] = listSheet.readChar();

				names[i] = new String(charsName);

				subSprites[i] = ResourceCache.loadSprite(names[i]);
			}

			groupCount = listSheet.readByte();

			groupSizes = new byte[groupCount];

			listSheet.read(groupSizes);

			int max = 0;
			for (int j = 0; j < groupCount; j++)
				max += groupSizes[j];
			partImages = new byte[max];
			partFrames = new short[max];
			partX = new short[max];
			partY = new short[max];
			for (int j = 0; j < max; j++) {
				partImages[j] = listSheet.readByte();
				partFrames[j] = listSheet.readShort();
				partX[j] = listSheet.readShort();
				partY[j] = listSheet.readShort();
			}

			animCount = listSheet.readByte();

			subFrameCounts = new byte[animCount];

			listSheet.read(subFrameCounts);

			max = 0;
			for (int j = 0; j < animCount; j++)
				max += subFrameCounts[j];
			timings = new short[max * 2];
			for (int j = 0; j < max; j++) {
				timings[j * 2] = listSheet.readShort();
				timings[j * 2 + 1] = listSheet.readShort();
			}

			groupIndices = new byte[groupCount];
			for (int j = 0; j < groupCount; j++)
				groupIndices[j] = (byte) (j == 0 ? 0 : groupIndices[j - 1] + groupSizes[j - 1]);

			animLengths = new int[animCount];
			groupStarts = new byte[animCount];
			int frameIdx = 0;
			for (int j = 0; j < animCount; j++) {
				int len = 0;
				for (int k = 0; k < subFrameCounts[j]; k++, frameIdx++)
					len += timings[frameIdx * 2];
				animLengths[j] = len;
				// Running sum of subFrameCounts, the index of each animation's first frame in
				// timings.
				groupStarts[j] = j == 0 ? 0 : (byte) (subFrameCounts[j - 1] + groupStarts[j - 1]);
			}

			System.gc();
		} catch (Exception exeption) {

			exeption.printStackTrace();
		}
	}

	/**
	 * For plain sheets the pair index is turned into a row through animFrames; for composites
	 * findFrameIndex already returns a group. Returns -1 once a non-looping sequence has run out,
	 * else currentFrame.
	 */
	public final int drawAnimation(Graphics g, int sequenceIndex, long time, int x, int y, int transform, boolean loop) {
		int i = findFrameIndex(sequenceIndex, time, loop);
		drawPieces(g, format == 5 ? i : animFrames[i], x, y, transform);
		return finished ? -1 : currentFrame;
	}

	/**
	 * Draws a row, or for format 5 a group, directly; the return value reflects the last
	 * findFrameIndex call, not this draw.
	 */
	public final int drawFrame(Graphics g, int frameIdx, int x, int y, int transform) {

		if (format == 5) {
		}
		drawPieces(g, frameIdx, x, y, transform);
		return finished ? -1 : currentFrame;
	}

	/**
	 * Row shown at time; non-composite only, since it indexes animFrames.
	 */
	public final int getFrameBlock(int sequenceIndex, long time, boolean loop) {
		return animFrames[findFrameIndex(sequenceIndex, time, loop)];
	}

	/**
	 * Time is divided by 10, then wrapped by the sequence length when looping (a length of 0 would
	 * divide by zero) or clamped to it with finished set. Durations 3 and 5 with time 40: t is 4,
	 * after 3 frame becomes 1, after 8 the loop stops, so frame 1. Time 0 stays on frame 0, and a
	 * clamped 8 ends on the last frame.
	 */
	public final int findFrameIndex(int sequenceIndex, long time, boolean loop) {
		finished = false;
		time /= 10;
		if (loop) {
			time %= animLengths[sequenceIndex];
		}

		else if (time >= animLengths[sequenceIndex]) {
			finished = true;
			time = animLengths[sequenceIndex];
		}
		int frame = 0;

		if (format == 5) {

			frame = groupStarts[sequenceIndex];
		}

		for (int i = 0; i < time;) {

			i += format == 5 ? timings[(frame) * 2] : animFrames[animStarts[sequenceIndex] + frame * 2 + 1];

			if (i < time)
				frame++;
		}
		currentFrame = frame;

		// Composite returns the frame's group from timings; otherwise the index of its pair in
		// animFrames.
		return format == 5 ? timings[2 * frame + 1] : animStarts[sequenceIndex] + frame * 2;
	}

	private void drawPieces(Graphics g, int blockIdx, int xpos, int ypos, int transform) {

		if (format == 5) {
			// Each part recurses into its sub-sheet with the part's offset added and the same
			// transform.
			int blockStart = groupIndices[blockIdx];

			for (int i = 0; i < groupSizes[blockIdx]; i++) {
				short imgIdx = partFrames[blockStart + i];
				byte sheetIdx = partImages[blockStart + i];
				subSprites[sheetIdx].drawPieces(g, imgIdx, xpos + partX[blockStart + i], ypos + partY[blockStart + i], transform);
			}

			return;
		}

		for (int i = 0; i < frameIndices[blockIdx].length; i++) {
			int pieceX = offsetX[blockIdx][i];
			int pieceY = offsetY[blockIdx][i];

			// Mirrors offsets using the piece size: with code 2, dx 3 and width 10 become -13, so
			// the piece spans -13 to -3.
			if (transform != 0) {
				pieceX = applyFlipX(transform, wideEntries != 1 ? frameWidths[frameIndices[blockIdx][i]] : pieceWidths[blockIdx][i], pieceX);
				pieceY = applyFlipY(transform, wideEntries != 1 ? frameHeights[frameIndices[blockIdx][i]] : pieceHeights[blockIdx][i], pieceY);
			}

			// Codes 4 to 7 also swap the axes.
			if (transform == 5 || transform == 6 || transform == 4 || transform == 7) {
				int tmp = pieceX;
				pieceX = pieceY;
				pieceY = tmp;
			}

			// A piece turned by its own code 4 to 7 keeps its center while width and height trade
			// places: a 10x4 piece at (0, 0), centered at (5, 2), moves to (3, -3). Wide entries
			// skip this.
			if (wideEntries != 1)
				if (transforms[blockIdx][i] == 5 || transforms[blockIdx][i] == 6 || transforms[blockIdx][i] == 4 || transforms[blockIdx][i] == 7) {

					int offX = pieceX + (frameWidths[frameIndices[blockIdx][i]] >> 1);
					int offY = pieceY + (frameHeights[frameIndices[blockIdx][i]] >> 1);
					pieceX = offX - (frameHeights[frameIndices[blockIdx][i]] >> 1);
					pieceY = offY - (frameWidths[frameIndices[blockIdx][i]] >> 1);
				}

			// The sheet's transform and the piece's own are combined by XOR of their 3-bit codes.
			paintFrame(g, frameIndices[blockIdx][i], xpos + pieceX, ypos + pieceY, transform ^ transforms[blockIdx][i]);
		}
	}

	/**
	 * Usable only while packedData is set, so during computeLayout.
	 */
	private byte[] getPackedEntry(int i) {
		if (wideEntries != 1) {
			byte buf[] = new byte[SpriteSheet.ENTRY_BYTES_NORMAL];
			System.arraycopy(packedData, i, buf, 0, buf.length);
			return buf;
		}
		byte buf[] = new byte[SpriteSheet.ENTRY_BYTES_EXTENDED];
		System.arraycopy(packedData, i, buf, 0, buf.length);
		return buf;
	}

	private static final int ENTRY_BYTES_NORMAL = 4;
	private static final int ENTRY_BYTES_EXTENDED = 8;

	/**
	 * Byte 0 of an entry packs the frame index's high bit in bit 7, x's two high bits in bits 6
	 * and 5, y's in bits 4 and 3, and the piece transform in bits 2 to 0; bytes 1, 2 and 3 are the
	 * low bytes of index, x and y.
	 */
	private static short decodeOffsetY(byte e[]) {
		byte key = (byte) (e[0] >> 3);
		key &= 3;
		byte buf[] = { e[3], key };
		return readPackedShort(buf, 0);
	}

	private static short decodeOffsetX(byte e[]) {
		byte key = (byte) (e[0] >> 5);
		key &= 3;
		byte buf[] = { e[2], key };
		return readPackedShort(buf, 0);
	}

	/**
	 * Wide entries only: width is bytes 4 (low) and 5 (high, signed), height bytes 6 and 7.
	 */
	private static short decodeWidth(byte e[]) {
		return (short) ((e[5] << 8) + (e[4] & 0xff));
	}

	private static short decodeHeight(byte e[]) {
		return (short) ((e[7] << 8) + (e[6] & 0xff));
	}

	private byte getTransform(int i) {
		return (byte) (7 & packedData[i]);
	}

	/**
	 * The result runs from 0 to 511.
	 */
	private static short decodeFrameIndex(byte e[]) {
		byte hi = (byte) (e[0] >>> 7 & 1);
		hi &= 1;
		byte buf[] = { hi, e[1] };
		return readShortAt(buf, 0);
	}

	/**
	 * Codes 1, 3, 4 and 5 mirror vertically; applyFlipX mirrors horizontally for 2, 3, 4 and 6.
	 */
	private static int applyFlipY(int t, int h, int dy) {
		if (t == 1 || t == 3 || t == 5 || t == 4)
			dy = -dy - h;
		return dy;
	}

	private static int applyFlipX(int t, int w, int dx) {
		if (t == 2 || t == 3 || t == 6 || t == 4)
			dx = -dx - w;
		return dx;
	}

	/**
	 * Only negative formats hold Image frames; for other formats the call draws nothing.
	 */
	public final void paintFrame(Graphics g, int frameIdx, int x, int y, int transform) {
		if (format < 0) {
			drawImageFrame(g, frameIdx, x, y, transform);
		}

	}

	/**
	 * Transform 0 uses plain drawImage; any other code goes to drawRegion over the whole image,
	 * and exceptions are printed instead of thrown.
	 */
	private void drawImageFrame(Graphics g, int frameIdx, int x, int y, int transform) {
		try {
			if (transform != 0) {
				// swap the two mirrored quarter-turn transforms
				switch (transform) {
					case 7:
						transform = 4;
						break;
					case 4:
						transform = 7;
						break;
				}

				g.drawRegion(images[frameIdx], 0, 0, widths[frameIdx], heights[frameIdx], transform, x, y, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(images[frameIdx], x, y, Graphics.LEFT | Graphics.TOP);
			}
		} catch (Exception exception) {

			exception.printStackTrace();
		}
	}

	private int getFrameHeight(int i) {

		return readUnsigned(bounds, (i << 1) + 1);
	}

	/**
	 * Keeps only the low 8 bits, so values run from 0 to 255.
	 */
	private static int readUnsigned(short buf[], int i) {
		return 0xff & buf[i];
	}

	/**
	 * Expands a 16-bit color, four bits each of alpha, red, green and blue, to a 32-bit ARGB int
	 * by multiplying each nibble by 17 (0xF becomes 0xFF): bytes 0xF8, 0x42 give 0xFF884422.
	 */
	private static int decodeColor(byte src[], int i) {
		return ((0xf0 & src[i]) * 17 << 20) | ((0xf & src[i]) * 17 << 16) | ((0xf0 & src[i + 1]) * 17 << 4) | ((0xf & src[i + 1]) * 17);

	}

	private boolean hasRectTable() {

		if ((flags & 1) != 0)
			return true;

		return false;
	}

	private boolean hasHitBoxes() {

		if ((flags & 2) != 0)
			return true;

		return false;
	}

}
