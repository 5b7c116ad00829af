package fenlevex.http.multipart;

import fenlevex.util.CollectionFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 파일기반으로 작동하는 MultipartProcessor.
 */
public class FileBasedMultipartProcessor  implements MultipartProcessor {
	
	private Map<String, List> fieldMap = CollectionFactory.getDefaultMap();
	
	private List outputStreamList = new ArrayList();
	private String baseDirectory;
	
	/**
	 * 
	 * @param baseDirectory 업로드 파일이 위치할 곳의 directory name.
	 */
	public FileBasedMultipartProcessor(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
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
		// 디렉터리 경로를 제거하여 baseDirectory 밖으로 쓰지 않도록 한다.
		String safeName = (filename == null) ? null : new File(filename).getName();
		String filePath = baseDirectory + File.separator + safeName;
		// 같은 이름의 파일이 이미 있으면 번호를 붙여 앞의 업로드를 덮어쓰지 않는다.
		for (int i = 1; !new File(filePath).createNewFile(); i++)
			filePath = baseDirectory + File.separator + i + "_" + safeName;
		OutputStream os = new BufferedOutputStream(new FileOutputStream(filePath));
		outputStreamList.add(os);
		list.add(filePath);
		return os;
	}

	/**
	 * InputStream 객체를 얻는다.
	 * @param fieldName 요청컨탠츠의 field name 
	 * @param seq       동일한 field name에 대한 순번
	 * @return InputStream
	 */
	public InputStream getInputStream(String fieldName, int seq) throws IOException {
		List<String> list  = (List<String>) fieldMap.get(fieldName);
		if (list == null) {
			return null;
		} 
		String filePath = list.get(seq);
		if (filePath == null) {
			return null;
		}
		try {
			return new BufferedInputStream(new FileInputStream(filePath));
		} catch(FileNotFoundException fne) {
			return null;
		}
		
	}

	/**
	 * 관련해서 open된 stream 객체를 close시킨다.
	 */
	public void close() {
		for (int i = 0; i < outputStreamList.size(); i++) {
			OutputStream os = (OutputStream) outputStreamList.get(i);
			try {
				os.close();
			} catch(IOException ioe) {
				// Nothing to do.
			}
		}
	}
}
