package corelogic.spi.process.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 자바 소스 컴파일러
 *
 */
public abstract class JavaCompiler
{
	protected String sourceFile;
	protected List<String> argList = new ArrayList<String>();
	protected StringBuffer result = new StringBuffer();

	/**
	 * 생성자
	 * @param sourceFile 소스 파일명
	 */
	public JavaCompiler(String sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	/**
	 * 컴파일러를 생성한다.
	 * @param sourceFile 소스 파일명
	 * @param classPath 클래스패스
	 * @param outputDir 클래스 파일 출력 디렉토리
	 * @return 컴파일러
	 */
	public static JavaCompiler getInstance(String sourceFile, String classPath, String outputDir)
	{
		JavaCompiler compiler = new ToolJavaCompiler(sourceFile);
		compiler.argList.add("-encoding");
		compiler.argList.add("UTF-8");
		compiler.argList.add("-classpath");
		compiler.argList.add(classPath);
		compiler.argList.add("-d");
		compiler.argList.add(outputDir);
		// 실행 중인 JVM 버전의 클래스 파일로 컴파일한다.
		compiler.argList.add("-source");
		compiler.argList.add(System.getProperty("java.specification.version"));
		compiler.argList.add("-target");
		compiler.argList.add(System.getProperty("java.specification.version"));
		return compiler;
	}

	/**
	 * 컴파일 실행
	 * @return 성공 여부
	 */
	public abstract boolean execute();

	/**
	 * 컴파일 결과(오류) 메시지
	 * @return 메시지
	 */
	public String getResult()
	{
		return result.toString();
	}
}
