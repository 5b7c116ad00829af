/*
 * Packs text made of space-separated slash paths into a short Base64 string and back, and stores
 * text under a digest name. compress runs encode, which swaps listed words for STX codes, then
 * compressPaths, which moves path segments seen more than once into a lookup area joined by ETX and
 * ended by EOT and puts ENQ plus the segment's index in their place. The result is gzipped,
 * prefixed with a 4-byte little-endian length and Base64 encoded; decompress undoes these steps in
 * reverse, ending with decompressPaths and decode. digest writes text to a file named by its MD5
 * digest under the work directory, and undigest reads it back by that name.
 */
package fenlevex.util;

import fenlevex.Configuration;
import fenlevex.io.SmartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class TextZip {
	private static final String DIGEST_ALGORITHM = "MD5";

	private TextZip() {
	}

	/**
	 * Single-byte separators decoded with the platform default charset; decompressPaths splits on EOT
	 * and ETX, so text containing them unpacks differently.
	 */
	private static final String STX = new String(new byte[] { 0x02 });
	private static final String ETX = new String(new byte[] { 0x03 });
	private static final String EOT = new String(new byte[] { 0x04 });
	private static final String ENQ = new String(new byte[] { 0x05 });

	/*
	 * 자주 나오는 단어를 STX + 번호로 치환하는 표
	 */
	private static String[][] convertMap = {
			{ "lib", STX + 0x03 },
			{ "comm", STX + 0x04 },
			{ "web", STX + 0x05 },
			{ "data", STX + 0x06 },
			{ "line", STX + 0x07 },
			{ "grid", STX + 0x08 },
			{ "base", STX + 0x09 },
			{ "css", STX + 0x00 },
			{ "websocket", STX + 0x0A },
			{ "column", STX + 0x0B },
			{ "modules", STX + 0x0C },
			{ "visual", STX + 0x0D },
			{ "default", STX + 0x0E },
			{ "WEB-APP", STX + 0x0F },
			{ "util", STX + 0x10 },
			{ "jquery", STX + 0x11 },
			{ "underscore", STX + 0x12 },
			{ "modernizr", STX + 0x13 },
			{ "master", STX + 0x14 },
			{ "theme", STX + 0x15 },
			{ "chart", STX + 0x16 },
			{ "object", STX + 0x17 },
			{ "custom", STX + 0x18 },
			{ "templet", STX + 0x19 },
			{ "master", STX + 0x1A },
			{ "stock", STX + 0x1B } };

	/**
	 * Replaces words in table order; adding an int to a String appends its decimal text, so the
	 * code for "column" is STX followed by "11".
	 */
	private static String encode(String x) {
		for (int i = 0; i < convertMap.length; i++) {
			x = StringUtil.replaceStr(x, convertMap[i][0], convertMap[i][1]);
		}
		return x;
	}

	/**
	 * Reverses encode by swapping each code back to its word, walking the table in the same order.
	 */
	private static String decode(String x) {
		for (int i = 0; i < convertMap.length; i++) {
			x = StringUtil.replaceStr(x, convertMap[i][1], convertMap[i][0]);
		}

		return x;
	}

	/**
	 * 공백으로 나눈 경로들에서 두 번 이상 나오는 경로 항목을 앞쪽 목록에 모으고, 본문에서는 ENQ + 순번으로 대체함.
	 */
	private static String compressPaths(String x) {
		x = encode(x);

		// Counts every segment of every space-separated path, and repeats within one path count
		// too.
		Map<String, Integer> countMap = CollectionFactory.getDefaultMap();
		String[] lines = StringUtil.split(x, " ");
		List<String[]> itemArray = CollectionFactory.getDefaultList();
		for (String line : lines) {
			// 디렉토리별로 분석해야 되기때문에...
			String[] items = StringUtil.split(line, "/");
			itemArray.add(items);
			for (String key : items) {
				Integer count = countMap.get(key);
				if (count == null) {
					count = 1;
				} else {
					count = count + 1;
				}
				countMap.put(key, count);
			}
		}

		// Keys are copied first so entries can be removed or renumbered while walking them; from
		// here countMap holds each repeated segment's index instead of its count, matching its
		// position in the ETX-joined list.
		String[] keySet = countMap.keySet().toArray(new String[countMap.size()]);
		StringBuffer result = new StringBuffer();
		int seq = 0;
		for (String key : keySet) {
			int count = countMap.get(key);
			// 2회 이상 나온놈들은 넣도록 함.
			if (count > 1 && key.length() > 0) {
				if (result.length() > 0) {
					result.append(ETX);
				}
				result.append(key);
				countMap.put(key, seq);
				seq++;
			} else {
				countMap.remove(key);
			}
		}

		// LookUp Area와 데이타 테이블 Area 구분자 붙임...
		if (result.length() > 0)
			result.append(EOT);

		/*
		 * 대치할 내용 추가...
		 */
		int count = 0;
		// Rebuilds the body: "x/a x/b" gives the lookup "x", then EOT, then ENQ0/a ENQ0/b. An
		// empty first segment keeps the leading slash of "/a", while empty inner segments are
		// skipped, so "a//b" comes out as "a/b".
		for (String[] items : itemArray) {
			if (count != 0) {
				result.append(" ");
			}
			count++;

			boolean isFirst = true;
			for (String key : items) {
				if (!StringUtil.hasLength(key)) {
					if (isFirst) {
						isFirst = false;
					}
					continue;
				}

				Integer lookupIndex = countMap.get(key);
				if (!isFirst) {
					result.append("/");
				} else {
					isFirst = false;
				}

				if (lookupIndex != null) {
					result.append(ENQ + lookupIndex);
				} else {
					result.append(key);
				}
			}
		}

		return result.toString();
	}

	private static String decompressPaths(String x) {
		// Without EOT the whole text is body; otherwise each ENQ plus index is replaced by the
		// lookup entry at that index, highest index first so ENQ1 does not match inside ENQ10,
		// before decode runs.
		String[] items = StringUtil.split(x, EOT);
		String bodyText = items[0];
		if (items.length > 1) {
			bodyText = items[1];
			String[] preNames = StringUtil.split(items[0], ETX);
			for (int j = preNames.length - 1; j >= 0; j--) {
				bodyText = StringUtil.replaceStr(bodyText, ENQ + j,
						preNames[j]);
			}
		}
		bodyText = decode(bodyText);

		return bodyText;
	}

	/**
	 * Compresses a string
	 * 
	 * @param str
	 *            data to be compressed
	 * @return compressed string
	 */
	public static String compress(String str) {
		str = compressPaths(str);
		try {
			// The header holds the character count of the compressPaths output; decompress skips these
			// 4 bytes without reading them. The text is written as UTF-8, as decompress reads it.
			byte[] blockcopy = ByteBuffer.allocate(4)
					.order(ByteOrder.LITTLE_ENDIAN).putInt(str.length())
					.array();
			ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
			GZIPOutputStream gos = new GZIPOutputStream(os);
			gos.write(str.getBytes("UTF-8"));
			gos.close();
			os.close();
			byte[] compressed = new byte[4 + os.toByteArray().length];
			System.arraycopy(blockcopy, 0, compressed, 0, 4);
			System.arraycopy(os.toByteArray(), 0, compressed, 4,
					os.toByteArray().length);
			return new String(Base64.encode(compressed));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// On IOException the compressPaths output is returned instead of Base64.
			return str;
		}
	}

	/**
	 * Decompresses a string,
	 * 
	 * @param zipText
	 *            the compressed string data
	 * @return the Uncompressed string
	 */
	public static String decompress(String zipText) {
		try {
			byte compressed[] = Base64.decode(zipText.toCharArray());
			// Input that decodes to 4 bytes or fewer decompresses to an empty string.
			if (compressed.length <= 4)
				return "";
			GZIPInputStream gzipInputStream = new GZIPInputStream(
					new ByteArrayInputStream(compressed, 4,
							compressed.length - 4));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Transfer bytes from the compressed file to the output file
			int value = 0;
			while (value != -1) {
				value = gzipInputStream.read();
				if (value != -1)
					baos.write(value);
			}

			gzipInputStream.close();
			baos.close();
			// The unzipped bytes are decoded as UTF-8 before the lookup and word codes are
			// expanded.
			String sReturn = new String(baos.toByteArray(), "UTF-8");
			sReturn = decompressPaths(sReturn);

			return sReturn;

		} catch (IOException ioe) {
			ioe.printStackTrace();
			// On IOException, such as input that is not gzip data, the input is returned
			// unchanged.
			return zipText;
		}
	}

	/**
	 * 텍스트내용을 HashCode로 변환하고, 그 내용을 작업 디렉토리에 저장함.
	 * 
	 * @param msg
	 *            테스트 내용
	 * @return Digest After Return
	 */

	public static String digest(String msg) {
		try {
			MessageDigest md5 = MessageDigest.getInstance(DIGEST_ALGORITHM);
			byte[] pass = md5.digest(msg.getBytes());
			String digestMsg = new String(Base64.encode(pass));
			// '/' becomes '_' and '=' padding is removed so the digest works as a file name; the
			// same name is returned and is what undigest expects.
			digestMsg = StringUtil.replaceStr(digestMsg, "/", "_");
			digestMsg = StringUtil.removeStr(digestMsg, "=");

			String dir = Configuration.getInstance().getWorkDirPath()
					+ "/_work/textzip";
			SmartFile sf = new SmartFile(dir, digestMsg);
			sf.setContent(msg);
			sf.close();

			return digestMsg;
		} catch (NoSuchAlgorithmException ne) {
			// The result is null only when MD5 is unavailable.
			ne.printStackTrace();
		}

		return null;
	}

	/**
	 * digest로 저장된 텍스트내용을 HashCode로 찾아 반환함.
	 * 
	 * @param msg
	 *            digest 값
	 * @return 저장된 텍스트 내용
	 */

	public static String undigest(String msg) {
		String dir = Configuration.getInstance().getWorkDirPath()
				+ "/_work/textzip";
		String result = null;
		SmartFile sf = new SmartFile(dir, msg);

		try {
			// The file is closed even when reading throws.
			result = sf.getContent();
		} finally {
			sf.close();
		}

		return result;
	}
}
