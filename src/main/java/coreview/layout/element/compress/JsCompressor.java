/*
 * Minifies JavaScript with the Closure Compiler at one of three levels chosen at construction. The
 * options are built once and reused, while every compress call creates a fresh Compiler; the array
 * overload compiles all files as one unit and returns a single combined source.
 */
package coreview.layout.element.compress;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSSourceFile;
import com.google.javascript.jscomp.WarningLevel;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

/**
 * 파일 압축기
 * 
 */
public class JsCompressor implements WebElementCompressor
{
	private com.google.javascript.jscomp.Compiler compiler;
	private CompilerOptions options;

	public static final int LEVEL_WHITESPACE = 0;
	/** 1차 수준의 압축. 일반적으로 권장하는 레벨 */
	public static final int LEVEL_SIMPLE = 1;
	/** 적극적인 압축기법 */
	public static final int LEVEL_ADVANCED = 2;


	public JsCompressor()
	{
		this(LEVEL_WHITESPACE);
	}


	/**
	 * 압축수준 설정생성자
	 * 
	 * @param mode
	 *            LEVEL_XXX 값
	 */
	public JsCompressor(int mode)
	{
		// This is a static setting, so it applies to every Compiler instance, not just this one.
		com.google.javascript.jscomp.Compiler.setLoggingLevel(Level.WARNING);

		options = new CompilerOptions();

		// Any mode other than LEVEL_SIMPLE or LEVEL_ADVANCED, such as 5 or -1, falls back to
		// whitespace-only.
		if (mode == LEVEL_ADVANCED)
			CompilationLevel.ADVANCED_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
		else if (mode == LEVEL_SIMPLE)
			CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
		else
			CompilationLevel.WHITESPACE_ONLY.setOptionsForCompilationLevel(options);

		WarningLevel.QUIET.setOptionsForWarningLevel(options);
	}


	/**
	 * 파일 압축 메소드
	 * 
	 * @param f
	 * @return 압축된 소스
	 */
	public String compress(File f)
	{
		compiler = new com.google.javascript.jscomp.Compiler();

		JSSourceFile js = JSSourceFile.fromFile(f);

		// No externs are supplied, so ADVANCED mode may rename or drop references to names defined
		// outside the compiled files.
		compiler.compile(new JSSourceFile[0], new JSSourceFile[] { js }, options);

		return compiler.toSource();
	}


	public String compress(File[] files) throws IOException
	{
		compiler = new com.google.javascript.jscomp.Compiler();

		JSSourceFile[] src = new JSSourceFile[files.length];

		for (int i = 0; i < src.length; i++)
		{
			src[i] = JSSourceFile.fromFile(files[i]);
		}

		compiler.compile(new JSSourceFile[0], src, options);

		return compiler.toSource();
	}


	@Override
	public String compress(File[] files, String[] pathInfo) throws IOException
	{
		// pathInfo is ignored, so no relative URL rewriting happens for JavaScript.
		return compress(files);
	}
}
