package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import salvation.Salvation;

public final class GameCanvas extends Canvas implements Runnable, GameData {

	public boolean active;

	public int colCount;

	public Image[] menuImages;
	public Image[] effectImages;
	public Image[] effectImages2;

	public int[] tileValues;
	public int storyFlag;
	public int baseSpeed;
	public int[] colLefts;

	public Image[] actorImages;
	public Image[] enemyImages;
	public Image[] npcImages;
	public Image[] itemImages;
	public Image[] iconImages;
	public Image[] battleImages;
	public Image backgroundImage;
	public Image[] uiImages;

	public int frameTick;
	public int[] memberStates;

	public int textPage;
	public int nextTextPage;

	public int[] posX;
	public int[] posY;
	public int[] actorStates;
	public int[] actorHit;

	public Graphics g;
	public Font font;

	public int boxCols;
	public int fontHeight;
	public int lineHeight;

	public int eventId;
	public int eventMode;
	public int savedPosX;
	public int fadeStep;
	public int screenWidth;
	public int screenHeight;
	public int questStep;
	public int partySize;

	private static String[] stringTable;
	private static byte[] data;

	private int frameDelay;
	private long endTime;
	private static long elapsedTime;
	private static MIDlet midlet;
	private Image cachedImage;

	private byte formatVersion = 2;

	private final byte[] keyBuffer = new byte[256];
	private int frameCounter;
	private int lastPhase;
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int seed;
	private long byteCount;
	private int bufferLen;
	private byte[] block;
	private int[] bufferR;

	private static int stage = 0;

	private static int checksum2 = 3172577;
	private static long checksum3 = -1634563036;
	private static int checksum14 = -150754113;

	/**
	 * Khi tất cả thành viên đều ở trạng thái 4 thì chuyển sang bước tiếp theo
	 */
	public final void advanceQuest(int member) {
		updateMemberState(member);
		int done = 0;
		// The quest moves on only when all partySize members are in state 4; with partySize 0 it
		// moves on at once.
		for (int k = 0; k < partySize; k++) {
			if (memberStates[k] == 4) {
				done++;
			}
		}
		if (done < partySize) {
			return;
		}
		// Steps come in pairs: one call sets the next step, and a later call at that step starts
		// its event. Unlisted steps do nothing.
		switch (questStep) {
			case 0:
				setQuestStep(1);
				return;
			case 1:
				startEvent(1);
				return;
			case 6:
				startTransition(2);
				return;
			case 7:
				setQuestStep(8);
				return;
			case 8:
				startEvent(3);
				return;
			case 13:
				startEvent(11);
				return;
			case 14:
				setQuestStep(15);
				return;
			case 15:
				startEvent(6);
				return;
			case 20:
				startEvent(12);
				return;
			case 21:
				setQuestStep(22);
				return;
			case 22:
				startEvent(7);
				return;
			case 27:
				enterMap(51, (byte) 8, 28);
				return;
			case 28:
				setQuestStep(29);
				return;
			case 29:
				startEvent(8);
				return;
			case 34:
				storyFlag = 2;
				startEvent(9);
				return;
			case 35:
				setQuestStep(36);
				return;
			case 36:
				startEvent(10);
				break;
			default:
				break;
		}
	}

	public final void startEvent(int eventId) {
		this.eventId = eventId;
		eventMode = 0;
		changeState(32);
	}

	/**
	 * Unlike startEvent, this leaves the state unchanged.
	 */
	public final void startTransition(int eventId) {
		this.eventId = eventId;
		eventMode = 1;
		savedPosX = posX[0];
	}

	/**
	 * Phím xác nhận: sang trang hội thoại kế tiếp, hoặc kết thúc sự kiện
	 */
	public final void onKey(int key) {
		switch (key) {
			case 5:
			case 6:
			case 7:
			case 53:
				// Event 20 is the fade and ignores keys; it ends from drawEvent.
				if (eventId == 20) {
					return;
				}
				// -1 marks the last page.
				if (nextTextPage == -1) {
					finishEvent(eventId);
					return;
				}
				textPage = nextTextPage;
				break;
			default:
				break;
		}
	}

	public final void finishEvent(int id) {
		switch (id) {
			case 0:
				enterMap(11, (byte) 0, 0);
				return;
			case 1:
				enterMap(11, (byte) 0, 6);
				return;
			case 2:
				enterMap(42, (byte) 7, 7);
				return;
			case 3:
				enterMap(42, (byte) 7, 13);
				return;
			case 4:
				changeState(9);
				actorStates[0] = 31;
				actorHit[0] = 1;
				eventMode = 2;
				return;
			case 5:
				{
					changeState(9);
					showMessage(new StringBuffer(String.valueOf(itemName(37))).append("\u83b7\u5f97").toString(), 6);
					int slot;
					// The slot text is added only when the item is found in a slot.
					if ((slot = findItemSlot(-1, 37)) > -1) {
						appendMessage(slotText(slot), 6);
						return;
					}
					break;
				}
			case 6:
				enterMap(91, (byte) 13, 20);
				return;
			case 7:
				enterMap(52, (byte) 8, 27);
				return;
			case 8:
				enterMap(51, (byte) 7, 34);
				return;
			case 9:
				enterMap(121, (byte) 13, 35);
				return;
			case 10:
				enterMap(121, (byte) 0, 42);
				return;
			case 11:
				startTransition(4);
				changeState(9);
				return;
			case 12:
				enterMap(52, (byte) 8, 21);
				break;
			default:
				break;
		}
	}

	/**
	 * Vẽ khung hội thoại, hoặc hiệu ứng tối dần khi sự kiện 20
	 */
	public final void drawEvent() {
		if (eventId == 20) {
			// fadeStep grows by one per draw, and the map changes at 5. With screenHeight 320 each
			// band is 80 px, so step 4 covers the screen.
			fadeStep++;
			if (fadeStep == 5) {
				enterMap(91, (byte) 13, 14);
			}
			int band = screenHeight / 4;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, band * fadeStep);
			return;
		}
		int boxWidth = screenWidth - 1;
		// With lineHeight 16 the box is 62 px high and sits flush with the bottom.
		int boxHeight = lineHeight * 2 + 30;
		int boxLeft = 0;
		int boxTop = screenHeight - boxHeight;
		drawBox(0, boxTop, boxWidth, boxHeight, 1);
		nextTextPage = drawWrappedText(GameData.dialogTexts[eventId], textPage, 7, boxTop + 5, boxWidth - 14, boxHeight - 10, 2, 16777215, 4);
		String speaker = "\u5b50\u9f99";
		int labelWidth = font.stringWidth(speaker) + 20;
		int labelHeight = fontHeight + 12;
		int labelLeft = 0;
		// The speaker label sits 1 px above the dialog box.
		drawBox(0, boxTop - labelHeight - 1, labelWidth, labelHeight, 1);
		drawLabel(speaker, 10, boxTop - labelHeight + 5, 16777215, 20);
	}

	public final int findItemIndex(int itemId) {
		// Only the first 40 rows are searched; -1 means not found.
		for (int k = 0; k < 40; k++) {
			if (GameData.itemTable[k][0] == itemId) {
				return k;
			}
		}
		return -1;
	}

	public GameCanvas(MIDlet midlet, int flags) {
		this.frameDelay = 0x40;
		this.endTime = 2048L;
		elapsedTime = 0L;

		GameCanvas.midlet = midlet;
		// Assets load before the canvas is shown, and a failed load calls notifyDestroyed.
		loadAssets();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		new Thread(this).start();
	}

	private static final int hashString(String value) {
		byte[] bytes = value.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				// Bytes are read from last to first and sign-extended before the XOR. An empty
				// string hashes to 147, and the result depends on the default encoding.
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	public static long now() {
		// Until enable() raises stage to 1, the time reads 0 and the resource and display lookups
		// return null.
		if (stage >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : stage < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	public static InputStream loadResource(Class resourceBase, String name) {
		if (stage >= 1) {
			if (resourceBase != null) {
				return resourceBase.getResourceAsStream(name);
			}
			// Class.getResourceAsStream resolves names relative to the class package, so the
			// leading slash makes the name resolve from the jar root.
			if (!name.startsWith("/")) {
				name = "/" + name;
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}

	private String decodeString(String value) {
		char[] chars = new char[value.length()];
		value.getChars(0, value.length(), chars, 0);
		int key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			// Subtraction binds before XOR, so each char becomes (c - 1) ^ i for its position i.
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}

	/**
	 * Giải mã byte từ data với khóa 16 byte
	 */
	private byte[] getData() {
		try {
			byte[] key = new byte[16];
			// Each decoded string must yield at least 8 bytes, or the copy throws and getData
			// returns null.
			System.arraycopy(decodeString("g7g7b848").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("d97gc3hd").getBytes(), 0, key, 8, 8);
			return unpackData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gán giá trị String từ byte jar
	 */
	private void loadAssets() {
		try {
			data = this.getData();
			int index = 0;
			for (int i = 0; i < stringTable.length; i++) {
				// Each entry is the decimal text of a big-endian 4-byte int. The image starts at
				// offset 80, which leaves room for 20 entries.
				stringTable[i] = "" + 
					((data[index] & 0xff) << 24 | 
					 (data[index + 1] & 0xff) << 16 | 
					 (data[index + 2] & 0xff) << 8 | 
					 data[index + 3] & 0xff);
				index += 4;
			}
			cachedImage = Image.createImage(data, 80, data.length - 80);
			// Dropped once parsed; on any failure the MIDlet is closed.
			data = null;
			if (cachedImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Ghi byte
	 */
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		// The keystream position lives in frameCounter, lastPhase and keyBuffer, so consecutive
		// calls continue one stream until initKeyStream resets it.
		int i = this.frameCounter;
		int j = this.lastPhase;
		for (int k = 0; k < len; k++) {
			i = i + 1 & 0xff;
			j = j + this.keyBuffer[i] & 0xff;
			byte tmp = this.keyBuffer[i];
			this.keyBuffer[i] = this.keyBuffer[j];
			this.keyBuffer[j] = tmp;
			// Masking after the sum keeps the index in 0..255 even though the bytes are signed.
			dst[dstOff + k] = (byte) (src[srcOff + k] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 0xff]);
		}
		this.frameCounter = i;
		this.lastPhase = j;
	}

	/**
	 * Thuật toán SHA-1: khởi tạo trạng thái
	 */
	private final void sha1Init() {
		this.digestA = 0x67452301;
		this.digestB = 0xEFCDAB89;
		this.digestC = 0x98BADCFE;
		this.digestD = 0x10325476;
		this.seed = 0;
		this.byteCount = 0L;
		this.bufferLen = 0;
		// The fifth SHA-1 word is kept in seed, so the zero above is overwritten.
		this.seed = 0xC3D2E1F0;
		this.block = new byte[64];
		this.bufferR = new int[80];
	}

	private static int readInt(byte[] buffer, int offset) {
		return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8
				| buffer[offset + 3] & 0xFF;
	}

	private static void writeInt2(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	private void initKeyStream(byte[] key) {
		for (int i = 0; i < 256; i++) {
			this.keyBuffer[i] = (byte) i;
		}
		int i = 0;
		for (int x = 0; x < 256; x++) {
			// The key repeats cyclically; an empty key would throw on the modulo.
			i = i + this.keyBuffer[x] + key[x % key.length] & 0xff;
			byte tmp = this.keyBuffer[x];
			this.keyBuffer[x] = this.keyBuffer[i];
			this.keyBuffer[i] = tmp;
		}
		this.frameCounter = 0;
		this.lastPhase = 0;
	}

	/**
	 * Tops up a partly filled block first, hashes whole 64-byte blocks straight from the input,
	 * and buffers the rest for the next call or for sha1Finish.
	 */
	private final void sha1Update(byte[] buffer, int offset, int len) {
		if (this.bufferLen > 0) {
			int left = 64 - this.bufferLen;
			if (len >= left) {
				System.arraycopy(buffer, offset, this.block, this.bufferLen, left);
				sha1Block(this.block, 0);
				this.bufferLen = 0;
				offset += left;
				len -= left;
			}
		}
		while (len >= 64) {
			sha1Block(buffer, offset);
			offset += 64;
			len -= 64;
		}
		System.arraycopy(buffer, offset, this.block, this.bufferLen, len);
		this.bufferLen += len;
	}

	/**
	 * Giải mã dữ liệu bằng RC4 với khóa tạo từ SHA-1, rồi kiểm tra mã SHA-1 ở cuối
	 */
	private byte[] unpackData(byte[] part1, byte[] data) {
		// Layout: byte 0 is the format version, bytes 1 to 7 are mixed with the key to seed RC4,
		// and the rest is encrypted. Once decrypted, it holds a 4-byte result length, a 4-byte
		// flag that must be -1, the payload, and then a 20-byte SHA-1 over the first 8 raw bytes
		// plus everything decrypted before it. With len 136 the payload is 100 bytes and the
		// digest is tmp[108..128).
		int len = data.length;
		// 36 bytes is the smallest input: 8 raw header bytes, 8 decrypted header bytes, an empty
		// payload and the digest.
		if (len < 36 || data[0] != this.formatVersion) {
			throw new IllegalArgumentException();
		}
		sha1Init();
		sha1Update(data, 1, 7);
		sha1Update(part1, 0, part1.length);
		initKeyStream(sha1Digest());
		byte[] tmp = new byte[len - 8];
		rc4Crypt(data, 8, tmp, 0, len - 8);
		// The hash must be reset here, because sha1Finish drops the block buffer and a later
		// update would fail without sha1Init.
		sha1Init();
		sha1Update(data, 0, 8);
		sha1Update(tmp, 0, len - 28);
		byte[] digest = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (digest[i] != tmp[len - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int dataLen = readInt(tmp, 0);
		int flag = readInt(tmp, 4);
		// If dataLen is smaller than len - 36 the copy throws; if it is larger, the tail of the
		// result stays zero.
		byte[] result = new byte[dataLen];
		if (flag == -1) {
			System.arraycopy(tmp, 8, result, 0, len - 8 - 28);
			return result;
		}
		throw new IllegalArgumentException();
	}

	private final void sha1Block(byte[] block, int offset) {
		int[] wordBuffer = this.bufferR;
		for (int k = 0; k < 16; offset += 4, k++) {
			wordBuffer[k] = block[offset] << 24 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8
					| block[offset + 3] & 0xFF;
		}
		for (int k = 16; k < 80; k++) {
			int temp = wordBuffer[k - 3] ^ wordBuffer[k - 8] ^ wordBuffer[k - 14] ^ wordBuffer[k - 16];
			wordBuffer[k] = temp << 1 | temp >>> 31;
		}
		int temp1 = this.digestA;
		int temp2 = this.digestB;
		int temp3 = this.digestC;
		int temp4 = this.digestD;
		int temp5 = this.seed;

		int k = 0;
		while (k < 20) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 & temp3 | ~temp2 & temp4) + temp5 +
					wordBuffer[k] + 1518500249;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		while (k < 40) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 ^ temp3 ^ temp4) + temp5 +
					wordBuffer[k] + 1859775393;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		while (k < 60) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 & temp3 | temp2 & temp4 | temp3 & temp4) + temp5 +
					wordBuffer[k] + -1894007588;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		while (k < 80) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 ^ temp3 ^ temp4) + temp5 +
					wordBuffer[k] + -899497514;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		this.digestA += temp1;
		this.digestB += temp2;
		this.digestC += temp3;
		this.digestD += temp4;
		this.seed += temp5;
		// byteCount counts bits, 512 per 64-byte block, and sha1Finish writes it as the message
		// length.
		this.byteCount += 512L;
	}

	private final void sha1Finish(byte[] buffer, int offset) {
		byte[] block = this.block;
		if (block != null) {
			int i = this.bufferLen;
			// Bits already hashed plus 8 for each buffered byte.
			long totalBits = this.byteCount + (i << 3);
			block[i++] = (byte) 128;
			// After the 0x80 marker, 8 bytes must stay free for the length; past 56 bytes the
			// length moves into an extra block.
			if (i > 56) {
				while (i < 64) {
					block[i++] = 0;
				}
				sha1Block(block, 0);
				i = 0;
			}
			while (i < 56) {
				block[i++] = 0;
			}
			writeInt2(block, 56, (int) (totalBits >> 32));
			writeInt2(block, 60, (int) totalBits);
			sha1Block(block, 0);
			// With the buffers released, a second call only rewrites the same digest.
			this.block = null;
			this.bufferR = null;
		}
		writeInt2(buffer, offset, this.digestA);
		writeInt2(buffer, offset + 4, this.digestB);
		writeInt2(buffer, offset + 8, this.digestC);
		writeInt2(buffer, offset + 12, this.digestD);
		writeInt2(buffer, offset + 16, this.seed);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	public void shutdown() throws Exception {
		((Salvation) midlet).initialize();
		((Salvation) midlet).resume();
	}

	private void placeholder() {
	}

	/**
	 * Draws black copies one pixel up, left, right and down, then the white text on top as an
	 * outline. Anchor 20 is TOP|LEFT.
	 */
	private static final void DrawEffect(Graphics g, String str, int x, int y) {
		g.setColor(0);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(str, x, y, 20);
	}

	private void enable() {
		stage++;
	}

	// So sánh mã băm của chuỗi đã giải mã với giá trị lưu sẵn
	public static boolean verifyChecksum3() {
		// Returns true when the stored value differs from the hash minus elapsedTime.
		return checksum3 != hashString(stringTable[3]) - elapsedTime;
	}

	public static boolean verifyChecksum14() {
		return checksum14 != hashString(stringTable[14]) - elapsedTime;
	}

	public static boolean verifyChecksum2() {
		return checksum2 != hashString(stringTable[2]) - elapsedTime;
	}
}
