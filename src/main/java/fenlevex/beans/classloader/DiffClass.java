/*
 * Compares, for each class named by a .java file under a source tree, how many public methods,
 * public fields and public constructors it has when loaded from two different class paths, and
 * prints a line for each mismatch. main first walks the source tree with getJavaPath to collect
 * dotted class names. It then builds two loaders that share the same optional lib jars, and loads
 * each name through both. A class missing from either path is reported and skipped; other failures
 * print a stack trace, and the loop goes on.
 */
package fenlevex.beans.classloader;

import fenlevex.util.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DiffClass {

	private DiffClass() {
	}

	/**
	 * 比对两个class路径下同名class的方法、字段、构造函数数量是否一致
	 */
	public static void main(String[] args) throws Exception {
		// args[] ... 源码路径,class路径1,class路径2, lib路径
		String srcPath = args[0];
		List<String> result = new ArrayList<String>();
		DiffClass.getJavaPath(srcPath, "", result);

		String classPath1 = args[1];
		String classPath2 = args[2];

		List<String> libPathList = new ArrayList<String>();
		// Jars are added only when a fourth argument is given. A name qualifies when ".jar"
		// appears after its first character, so "a.jar" counts but ".jar" does not.
		if (args.length == 4) {
			String libPath = args[3];
			File libF = new File(libPath);
			for (File f : libF.listFiles()) {
				if (f.getName().indexOf(".jar") > 0) {
					libPathList.add(f.getCanonicalPath());
				}
			}
		}
		// Each loader gets its own class path first and then the same jars, so only the two class
		// paths differ between them.
		ReverseClassLoader l1 = new ReverseClassLoader();
		l1.addClassPath(classPath1);
		for (String p : libPathList) {
			l1.addClassPath(p);
		}
		ReverseClassLoader l2 = new ReverseClassLoader();
		l2.addClassPath(classPath2);
		for (String p : libPathList) {
			l2.addClassPath(p);
		}
		for (String className : result) {
			try {
				Class c1 = l1.loadClass(className);
				// getMethods counts public methods including inherited ones, so a changed
				// superclass can also produce a mismatch.
				Method[] m1 = c1.getMethods();
				Class c2 = l2.loadClass(className);
				Method[] m2 = c2.getMethods();
				// 比较方法
				if (m1.length != m2.length) {
					System.out.println("Diff method :" + className+" "+ m1.length +" "+ m2.length);
					// Only method names are printed, not signatures, so overloads show up as
					// repeated names.
					for (Method mm : m1) {
						System.out.println(" [#1 class] " + mm.getName());
					}
					for (Method mm : m2) {
						System.out.println(" [#2 class] " + mm.getName());
					}
				}

				// 比较字段
				if (c1.getFields().length != c2.getFields().length) {					
					System.out.println("Diff field :" + className+" "+ c1.getFields().length +" "+ c2.getFields().length);

				}

				// 比较构造函数
				if (c1.getConstructors().length != c2.getConstructors().length) {
					System.out.println("Diff construct :" + className+" "+ c1.getConstructors().length +" "+ c2.getConstructors().length);
				}

			} catch (java.lang.ClassNotFoundException cnf) {
				System.out.println(className + " ClassNotFoundException  ");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(className + " error  " + e.toString());
			}
		}
	}

	// 递归获得所有java文件路径对应的class名
	private static void getJavaPath(String rootPath, String parentPath, List<String> result) {

		// parentPath starts empty and grows as "/dir" segments. For root src and file
		// src/com/a/B.java, parentPath is "/com/a", path becomes "/com/a/B", the leading slash is
		// dropped, and the result is "com.a.B".
		File f = new File(rootPath + parentPath);
		File[] files = f.listFiles();

		for (File fi : files) {
			String fileName = fi.getName();
			if (fi.isDirectory()) {
				// Subversion metadata folders are skipped so they add no class names.
				if (!fileName.equals(".svn")) {
					getJavaPath(rootPath, parentPath + "/" + fileName, result);
				}
			} else {
				if (fileName.indexOf(".java") > 0) {
					String path = parentPath + "/" + StringUtil.replaceStr(fileName, ".java", "");
					if (path.indexOf("/") == 0) {
						path = path.substring(1);
					}
					path = StringUtil.replaceStr(path, "/", ".");
					result.add(path);
				}
			}

		}
	}
}
