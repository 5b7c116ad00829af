package fenlevex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * ObjectInputStream으로 ClassLoader 변수를 사용가능하게 해준다.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {

	private ClassLoader cLoader;

	/**
	 * ClassLoaderObjectInputStream 생성자
	 * 
	 * @param classLoader	클래스로더 객체
	 * @param inputStream   입력 스트림
	 */
	public ClassLoaderObjectInputStream(ClassLoader classLoader,
			InputStream inputStream) throws IOException,
			StreamCorruptedException {

		super(inputStream);
		cLoader = classLoader;
	}

	/**
	 * 입력 스트림으로부터 클래스를 읽어온다. 여기에서는 지정된 클래스로더를 이용해 클래스를 읽어온다.
	 */
	@Override
	protected Class resolveClass(ObjectStreamClass objectStreamClass)
			throws IOException, ClassNotFoundException {

		Class clazz = Class.forName(objectStreamClass.getName(), false,
				cLoader);
		if (null != clazz) {
			return clazz;
		} 
		else {
			return super.resolveClass(objectStreamClass);
		}
	}
}
