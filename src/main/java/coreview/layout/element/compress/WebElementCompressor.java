package coreview.layout.element.compress;

import java.io.File;
import java.io.IOException;

/**
 * 파일 압축기
 */
public interface WebElementCompressor
{

	public String compress(File f) throws IOException;


	public String compress(File[] files) throws IOException;

	/**
	 * 파일 압축 메소드 (css 파일인 경우 상대경로처리를 위한 pathInfo 추가)
	 * 
	 * @param files
	 * @param pathInfo
	 * @return 압축된 내용
	 */
	public String compress(File[] files, String[] pathInfo) throws IOException;
}
