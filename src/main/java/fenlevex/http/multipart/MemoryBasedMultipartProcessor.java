package fenlevex.http.multipart;

import fenlevex.util.CollectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 메모리기반으로 작동하는 MultipartProcessor
 */
public class MemoryBasedMultipartProcessor implements MultipartProcessor {
	private Map<String, List> fieldMap = CollectionFactory.getDefaultMap();
		
	public void intialize(Object obj) {
	}

	/**
	 * OutputStream 객체를 얻는다.
	 * @param fieldName     요청컨탠츠의 field name
	 * @param filename      요청컨탠츠의 filename 
	 * @param contentType   요청컨탠츠의 contentType
	 * @return OutputStream 객체
	 */
	public OutputStream getOutputStream(String fieldName, 
		String filename, String contentType) throws IOException {
		List list  = fieldMap.get(fieldName);
		if (list == null) {
			list = new ArrayList();
			fieldMap.put(fieldName, list);
		} 
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		list.add(bos);
		return bos;
	}

	/**
	 * InputStream 객체를 얻는다.
	 * @param fieldName 요청컨탠츠의 field name 
	 * @param seq       동일한 field name에 대한 순번
	 * @return InputStream
	 */
	public InputStream getInputStream(String fieldName, int seq) throws IOException {
		List<ByteArrayOutputStream> list  = (List<ByteArrayOutputStream>) fieldMap.get(fieldName);
		if (list == null) {
			return null;
		} 
		ByteArrayOutputStream bos = list.get(seq);
		if (bos == null) {
			return null;
		}
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * 관련해서 open된 stream 객체를 close시킨다.
	 */
	public void close() {
		// Nothing to do.
	}
}
