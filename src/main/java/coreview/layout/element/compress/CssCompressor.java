package coreview.layout.element.compress;

import fenlevex.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * CSS 압축기 (주석 및 불필요한 공백 제거)
 */
public class CssCompressor implements WebElementCompressor {

	private static final int EOF = -1;
	private static final int REGULAR = 0;
	private static final int SLASH = 1;
	private static final int STARTED_COMMENT = 2;
	private static final int STAR_IN_COMMENT = 3;
	private static final int OK_SKIP_SPACE = 4;
	private static final int START_HACK = 5;

	/**
	 * Compression method
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public void compress(Reader in, Writer out) throws IOException {

		// Starting in OK_SKIP_SPACE drops leading spaces; outCommentState records the state to
		// resume once a comment ends.
		int state = OK_SKIP_SPACE;
		int outCommentState = OK_SKIP_SPACE;
		int c;

		while ((c = in.read()) != EOF) {
			// Line breaks become spaces, but tabs and other control characters are dropped
			// outright, so "a\tb" becomes "ab".
			if (c == '\n' || c == '\r') {
				c = ' ';
			}
			if (c < ' ') {
				continue;
			}
			switch (state) {
			case REGULAR:
				break;
			case SLASH:
				if (c == '*') {
					state = STARTED_COMMENT;
					continue;
				}
				out.write('/');
				out.write(c);
				state = outCommentState;
				continue;
			case STARTED_COMMENT:
				if (c == '\\') {
					out.write('/');
					out.write('*');
					out.write('\\');
					state = START_HACK;
					continue;
				}
				if (c == '*') {
					state = STAR_IN_COMMENT;
				}
				continue;
			case STAR_IN_COMMENT:
				if (c == '/') {
					state = outCommentState;
					continue;
				}
				if (c == '*') {
					continue;
				}
				if (c == '\\') {
					out.write('/');
					out.write('*');
					state = START_HACK;
					continue;
				}
				state = STARTED_COMMENT;
				continue;
			case OK_SKIP_SPACE:
				if (c == ' ') {
					continue;
				}
				break;
			case START_HACK:
				if (c == '/') {
					state = outCommentState;
				}
				out.write(c);
				continue;
			default:
				continue;
			}

			if (c == '/') {
				state = SLASH;
				continue;
			}
			// A space or separator puts the machine into OK_SKIP_SPACE, so "p , a { color : red ;
			// }" comes out as "p ,a {color :red ;}".
			if (c != ' ' && c != '{' && c != ',' && c != ';'
					&& c != ':' && c != '}') {
				state = REGULAR;
				outCommentState = REGULAR;
			} else {
				state = OK_SKIP_SPACE;
				outCommentState = OK_SKIP_SPACE;
			}
			out.write(c);
		}
		out.flush();
	}

	/**
	 * FileReader decodes with the platform default charset; the reader is closed even if
	 * compression fails.
	 */
	public String compress(File f) throws IOException {
		Reader in = new FileReader(f);
		Writer out = new StringWriter();

		try {
			compress(in, out);
		} finally {
			in.close();
		}
		return out.toString();

	}

	public String compress(File[] files) throws IOException {
		StringBuffer buf = new StringBuffer();

		for (File f : files) {
			String result = compress(f);
			buf.append(result).append("\n");
		}

		return buf.toString();
	}

	/**
	 * css url 경로의 상대경로 치환을 위해 pathinfo 사용
	 */
	public String compress(File[] files, String[] pathInfo) throws IOException {
		StringBuffer buf = new StringBuffer();

		int seq = 0;
		for (File f : files) {
			String result = compress(f);
			try {
				// A missing entry, or one without a slash, lands in the outer catch and the file
				// is added without rewriting.
				String dir = pathInfo[seq];
				seq++;

				// For pathInfo "/css/sub/a.css", dir is "/css/sub" and parentDir is "/css/", so
				// ../img.png becomes /css/img.png; ../ must be replaced before ./, which it
				// contains.
				int slashIdx = dir.lastIndexOf("/");
				dir = dir.substring(0, slashIdx);
				try {
					int parentSlashIdx = dir.lastIndexOf("/");
					String parentDir = dir.substring(0, parentSlashIdx + 1);
					result = StringUtil.replaceStr(result, "../", parentDir);
				} catch (Exception ee) {

				}
				result = StringUtil.replaceStr(result, "./", dir + "/");
			} catch (Exception e) {

			}

			buf.append(result).append("\n");
		}

		return buf.toString();

	}

	public String compress(String s) {
		Reader in = new StringReader(s);
		Writer out = new StringWriter(s.length());

		try {
			compress(in, out);
		} catch (IOException e) {
			// Shouldn't happen
			throw new RuntimeException(e);
		}

		return out.toString();
	}

}
