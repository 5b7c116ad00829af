package fenlevex.http.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Multipart 요청의 파일 attachment처리를 위한 MultipartProcessor interface.
 */
public interface MultipartProcessor {
	/**
	 * initialize 작업을 수행한다.
	 * @param obj 필요한 객체를 전달한다. (optional)
	 */
	public void intialize(Object obj);
	
	/**
	 * OutputStream 객체를 얻는다.
	 * @param fieldName     요청컨탠츠의 field name
	 * @param filename      요청컨탠츠의 filename 
	 * @param contentType   요청컨탠츠의 contentType
	 * @return OutputStream 객체
	 */
	public OutputStream getOutputStream(String fieldName, 
			String filename, String contentType) throws IOException;

	/**
	 * InputStream 객체를 얻는다.
	 * @param fieldName 요청컨탠츠의 field name 
	 * @param seq       동일한 field name에 대해 seq로 구분한다.(seq는 0,1,2, ... 순으로 증가한다.)
	 * @return InputStream
	 */
	public InputStream getInputStream(String fieldName, int seq) throws IOException;

	/**
	 * 관련해서 open된 stream 객체를 close시킨다.
	 */
	public void close();

}
