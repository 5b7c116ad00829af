/*
 * Compiles the single source file given to the constructor with the Eclipse compiler through the
 * standard javax.tools API, passing the inherited argument list plus -nowarn. Compiler messages go
 * to a StringWriter; when compilation fails they are logged and copied into the inherited result
 * buffer, and the boolean from the compilation task is returned.
 */
package corelogic.spi.process.compiler;

import fenlevex.log.Logger;

import java.io.File;
import java.io.StringWriter;

import javax.tools.StandardJavaFileManager;

import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

/**
 *
 * Eclipse 컴파일러를 이용한 컴파일
 *
 */
public class ToolJavaCompiler extends JavaCompiler{
    private static final String LOG_ID = "<EclipseJavaCompiler> ";

    /**
     * 생성자
     * @param sourceFile 소스 파일명
     */
    ToolJavaCompiler(String sourceFile){
        super(sourceFile);
    }

    /**
     * 컴파일 실행
     */
    public boolean execute() {
        javax.tools.JavaCompiler javac = new EclipseCompiler();
        StandardJavaFileManager sjfm = javac.getStandardFileManager(null, null, null);

        Iterable files;
        File [] javaFiles = { new File(sourceFile) };
        files = sjfm.getJavaFileObjects(javaFiles);

        argList.add("-nowarn");
        StringWriter sw = new StringWriter();

        javax.tools.JavaCompiler.CompilationTask compilationTask =
            javac.getTask(sw, null, null, argList, null, files);

        boolean result = compilationTask.call();
        // The result buffer is only written on failure, so after a successful compile this method
        // leaves it as it was.
        if(!result) {
            Logger.err.println(sw.toString());
            this.result = new StringBuffer(sw.toString());
        }

        return result;
    }

}
