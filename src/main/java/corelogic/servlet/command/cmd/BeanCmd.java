/*
 * Runs bean inspection subcommands picked by options[0]: listing registered beans as delimited
 * text or HTML table rows, locating a class file on the classpath, calling a bean method by
 * reflection, and reading or writing a bean property. Each subcommand fetches beans through the
 * CoreApplication singleton, reads its arguments by position from options, and sends its result
 * lines to nextCommand, the next stage of the command chain.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.beans.BeanFactory;
import fenlevex.util.BeanUtil;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 현재 등록되어 있는 Bean list를 나열함.
 * <BR/>사용법 [list | listOld | findClass {path} | call {beanid} {methodName} {parameter...} | get|set {bean} {property name} {value}]
 * <BR/>option이 detail인경우, 클래스명 및 해당 클래스 경로를 발생함.
 * <BR/>findClass {path} 명령은 path에 해당하는 클래스를 ClassPath에서 찾고, 해당 파일정보를 발생해줌.
 * <BR/>call admin reloadAll
 * <BR/>get corelogic.database.dbManager checkMonitoringTime
 * <BR/>set corelogic.database.dbManager checkMonitoringTime 300000
 */
public class BeanCmd extends FrameworkCommand {
	
	public BeanCmd() {
		super();
	}
	
	@Override
	public void println(String msg) {
		
		try {
			if("get".equals(options[0])) {
				this.getProperty();
				return;
			} else if("set".equals(options[0])) {
				this.setProperty();
				return;
			} else if("listOld".equals(options[0])) {
				this.listBeansOld();
				return;
			} else if("list".equals(options[0])) {
				this.listBeans();
				return;
			} else if("findClass".equals(options[0])) {
				this.findClass(options[1]);
				return;
			} else if("call".equals(options[0])) {
				this.callBeanMethod();
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		nextCommand.println("command error");
	}

	private void findClass(String reqName) {
		// For example "java.lang.String" becomes "/java/lang/String.class"; the leading slash
		// makes getResource search from the classpath root rather than this class's package.
		reqName = reqName.replace('.','/').trim();
		reqName = "/" + reqName + ".class";
		URL classUrl = getClass().getResource(reqName);
		if(classUrl == null) {
			nextCommand.println(reqName + " not found");
		} else {
			nextCommand.println(reqName + " " + classUrl.getFile());
		}
	}

	private void callBeanMethod() {
		String beanId = options[1];
		String methodName = options[2];
		// parameter
		List paramArray = new ArrayList();
		// Arguments from options[3] on become Integers when Integer.parseInt accepts them and stay
		// Strings otherwise, so "call b m 300 abc" passes [300, "abc"].
		for(int j = 3; j < options.length; j++) {
			String val = options[j];
			try {
				paramArray.add(Integer.valueOf(Integer.parseInt(val)));
			} catch(Exception e) {
				paramArray.add(val);
			}
		}
		
		try {
			Method reflectMethod = null;
			Object obj = CoreApplication.getInstance().getBean(beanId);
			Class cls = obj.getClass();
			// find method
			for(Method m : cls.getMethods()) {
				if(methodName.equals(m.getName()) && m.getParameterTypes().length == paramArray.size()) {
					reflectMethod = m;
					break;
				}
			}
			
			if(reflectMethod != null) {
				Object result = reflectMethod.invoke(obj, paramArray.toArray());
				nextCommand.println("get (#" + beanId + " method:" + methodName + ") value=" + result);
			} else {
				nextCommand.println("get (#" + beanId + " method:" + methodName + ") not found");
			}
		} catch(Exception e) {
			nextCommand.println(beanId + " " + methodName + " error " + e.getMessage());
		}
	
	}

	private void listBeansOld() {
		
		boolean detail = false;
		try {
			// A bare "listOld" has no options[1]; the swallowed exception leaves detail false.
			detail = "detail".equals(options[1]);
		} catch(ArrayIndexOutOfBoundsException ae) { }
		
		BeanFactory bf = CoreApplication.getInstance().getBeanFactory();
		String[] bx = CoreApplication.getInstance().getBeanDefinitionNames();			
		Arrays.sort(bx, String.CASE_INSENSITIVE_ORDER);			
		for(String b : bx) {
			Class c = bf.getType(b);
			String cn = c.getName();
			// Class resource name, e.g. "a.b.C" to "a/b/C.class", resolved in detail mode through
			// the class's own loader to show where it was loaded from.
			String rsrcNm = StringUtil.replaceStr(cn, ".", "/") + ".class";
			String filepath = bf.getBeanDefinitionFilePath(b);
			if(detail) {
				nextCommand.println(b + COL_DELIMITER + "[" + c.getName() + "]" + COL_DELIMITER + c.getClassLoader().getResource(rsrcNm) + COL_DELIMITER + filepath);
			} else {
				nextCommand.println(b + COL_DELIMITER + c.getName() + COL_DELIMITER + filepath);
			}
		}
		
	}

	/**
	 * Emits each bean as a ready HTML table row; because the line starts with "<", HttpPrintCmd
	 * writes it without text translation.
	 */
	private void listBeans() {
		
		boolean detail = false;
		try {
			detail = "detail".equals(options[1]);
		} catch(ArrayIndexOutOfBoundsException ae) { }
		
		BeanFactory bf = CoreApplication.getInstance().getBeanFactory();
		String[] bx = CoreApplication.getInstance().getBeanDefinitionNames();			
		Arrays.sort(bx, String.CASE_INSENSITIVE_ORDER);			
		for(String b : bx) {
			Class c = bf.getType(b);
			String cn = c.getName();
			String rsrcNm = StringUtil.replaceStr(cn, ".", "/") + ".class";
			String filepath = bf.getBeanDefinitionFilePath(b);
			// Backslashes become forward slashes so the file path can sit in the link's ajax URL
			// as the f parameter.
			String urlPath = StringUtil.replaceStr(filepath, "\\", "/");
			if(detail) {
				nextCommand.println("<tr><td>" + b + "</td><td>" + "[" + c.getName() + "]" + "</td><td>" + c.getClassLoader().getResource(rsrcNm) + "</td><td>" + filepath + "</td></tr>");
			} else {
				nextCommand.println("<tr><td>" + b + "</td><td>" + c.getName() + "</td><td>" + 
						"<a href='javascript:$.ajax({url:\"?f="+urlPath+"\"});'>" + filepath + "</a></td></tr>");
			}
		}
		
	}

	private void getProperty() {
		// Arguments are read outside the try, so missing ones reach println's handler; lookup or
		// BeanUtil failures print the bean, property and exception message instead.
		String beanId = options[1];
		String propertyName = options[2];
		try {
			Object obj = CoreApplication.getInstance().getBean(beanId);
			// custom property getter
			Object result = BeanUtil.getProperty(obj, propertyName);

			nextCommand.println("get (#" + beanId + " property:" + propertyName + ") value=" + result);
		} catch(Exception e) {
			nextCommand.println(beanId + " " + propertyName + " error " + e.getMessage());
		}
	}

	private void setProperty() {
		String beanId = options[1];
		String propertyName = options[2];
		// The value goes on as the raw string, and the success line echoes that string rather than
		// reading the property back.
		String value = options[3];
		try {
			Object obj = CoreApplication.getInstance().getBean(beanId);
			BeanUtil.setBeanProperty(obj, propertyName, value);
			nextCommand.println("set (#" + beanId + " property:" + propertyName + ") value=" + value + " OK");
		} catch(Exception e) {
			nextCommand.println(beanId + " " + propertyName + " error " + e.getMessage());
		}
	}
}
