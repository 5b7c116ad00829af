/*
 * Turns a rule text into a reflective method call that produces a default value for one field of a
 * DataSet row. The rule is a class name, then '#' or '.', then a method name and a parenthesized
 * argument list. parse must run before getValue. parse resolves the class through the shared
 * ClassFinder cache, picks a public method by name and argument count, converts quoted and
 * primitive literals once, and records every other argument as a FieldInfo. getValue copies those
 * literals, fills the FieldInfo slots from the dataset and row, and invokes the method with the
 * dataset's fixNull setting suspended.
 */
package fenlevex.data.schema.defaultVal;

import fenlevex.Configuration;
import fenlevex.ConfigurationException;
import fenlevex.data.DataSet;
import fenlevex.data.schema.DefaultValue;
import fenlevex.data.schema.Field;
import fenlevex.log.Logger;
import fenlevex.util.NumericUtil;
import fenlevex.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaDefaultValueProcess implements DefaultValue {
	private String ruleText;
	private Class[] paramTypes;
	private Object[] paramObjectArray;
	private Method reflectMethod;
	private Object instance;
	private List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();
	private Field field;
	public JavaDefaultValueProcess(Field field){
		this.field = field;
	}

	public void parse(String ruleText) throws IllegalArgumentException {
		this.ruleText = ruleText;
		try{

			// A rule without '(' gives -1 here, so the substring below throws and the catch at the
			// end reports it as a parse error.
			int openParen = ruleText.lastIndexOf("(");

			// class and method are separated by '#' or, failing that, the last '.'
			String pre = ruleText.substring(0, openParen);
			int separatorIndex = pre.lastIndexOf("#");
			if( separatorIndex < 0 ){
				separatorIndex = pre.lastIndexOf(".");
			}
			// methodName keeps the argument list. For "Util.today(0,0,1)", className is "Util" and
			// methodName is "today(0,0,1)".
			String className  = ruleText.substring(0, separatorIndex);
			String methodName = ruleText.substring(separatorIndex+1);

			Class cls = ClassFinder.getInstance().findClass(className);
			String method = methodName;
			int openIndex = method.indexOf("(");
			int closeIndex = method.indexOf(")");
			method = method.substring(0, openIndex);
			String params = methodName.substring(openIndex+1, closeIndex);
			String[] paramItems = StringUtil.split(params,",");
			// Only name and argument count are compared, so among overloads with the same count
			// the first one getMethods returns is used. getMethods lists public methods only,
			// inherited ones included.
			for( Method m : cls.getMethods() ){
				if (method.equals(m.getName() ) && m.getParameterTypes().length == paramItems.length ){
					reflectMethod = m;
					break;
				}
			}
			if (reflectMethod == null) {
				throw new IllegalArgumentException("["+ruleText+"] method not found. " + method);
			}

			paramTypes = reflectMethod.getParameterTypes();

			paramObjectArray = new Object[paramItems.length];
			for (int i=0; i < paramItems.length; i++) {
				String param = paramItems[i].trim();
				int quoteIndex = param.indexOf("'");
				Object val = null;
				// Lowercasing lets primitive names match. Wrapper types such as Integer keep their
				// qualified name, so they fall through to the number or field branches.
				String typeName = paramTypes[i].getName().toLowerCase();
				if( quoteIndex >= 0 ){
					// Every single quote is removed, so 'abc' becomes the String abc whatever the
					// parameter type.
					val = StringUtil.replaceStr(param, "'", "");
				}else{
					try{
						if ("int".equals(typeName) ){
							val = Integer.parseInt(param);
						}else if ("long".equals(typeName) ){
							val = Long.parseLong(param);
						}else if ("float".equals(typeName) ){
							val = Float.parseFloat(param);
						}else if ("double".equals(typeName) ){
							val = Double.parseDouble(param);
						}else if ("boolean".equals(typeName) ){
							val = Boolean.parseBoolean(param);
						}else if( NumericUtil.isNumber(param)){
							val = param;
						}else{
							// Other text, such as this.seq or a field name, is resolved per row. A
							// parameter type that FieldInfo cannot map throws again in the catch
							// below, which fails the whole parse.
							val = new FieldInfo(param, i, paramTypes[i]);
							fieldInfoList.add((FieldInfo)val );
						}
					}catch(Exception ee ){
						// not a literal: treat it as a field reference resolved at call time
						val = new FieldInfo(param, i, paramTypes[i]);
						fieldInfoList.add((FieldInfo)val );
					}

				}

				paramObjectArray[i] = val;
			}

			// A non-static method gets one instance, built here with the no-argument constructor
			// and reused by every getValue call.
			if (!Modifier.isStatic(reflectMethod.getModifiers()))  {
				instance = cls.newInstance();
			}else{
				instance = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("["+ruleText+"] parse error. " + e.toString());
		}

	}

	/**
	 * Copies the parsed arguments into a fresh array on each call, so the stored literals are
	 * never overwritten. The reserved names this.seq, this.dataset, this.map, this.value and
	 * this.input and the words true and false are checked before a name is read as a field.
	 */
	public Object getValue(DataSet dataset, int seq) {
		// fixNull is switched off for the call and turned back on in the finally block only if it
		// was on before.
		boolean changeFixNull = dataset.isFixNull();
		if( changeFixNull ){
			dataset.unfixNull();
		}

		Object[] params = new Object[paramObjectArray.length];
		if (params.length > 0) {
			System.arraycopy(paramObjectArray, 0, params, 0, params.length);

			for (FieldInfo f : fieldInfoList ) {
				int fieldSeq = f.getSequence();
				if( "this.seq".equals(f.getName() )){
					params[fieldSeq] = seq;
				}else if( "this.dataset".equals(f.getName() )){
					params[fieldSeq] = dataset;
				}else if( "this.map".equals(f.getName() )){
					params[fieldSeq] = dataset.toMap(seq);
				}else if( "this.value".equals(f.getName() )){
					// this.value reads the column of the field this rule belongs to. For a
					// text-kind parameter it passes the stored object rather than its text.
					params[fieldSeq] = getValue(dataset, field.getName(),seq,f.getFieldType(), true);
				}else if( "true".equals(f.getName() )){
					params[fieldSeq] = true;
				}else if( "false".equals(f.getName() )){
					params[fieldSeq] = false;
				}else if( "this.input".equals(f.getName() )){
					// this.input falls back to the dataset itself when there is no reference
					// dataset.
					DataSet input = dataset.getReferenceDataSet();
					if( input == null ){
						input = dataset;
					}
					params[fieldSeq] = input;
				}else{
					params[fieldSeq] = getValue(dataset, f.getName(),seq,f.getFieldType(), false);
				}
			}
		}



		// An exception from the target method is rethrown with the rule text and the original
		// cause. An access failure is only logged, and the method then returns null.
		try {
			return reflectMethod.invoke(instance, params);
		} catch (InvocationTargetException  ite ) {
			throw new IllegalArgumentException("["+ruleText+"]", ite.getTargetException());
		} catch (IllegalAccessException ie) {
			Logger.err.println("<f:JavaDefaultValueProcess> error [" + ruleText + "]", ie);
		}catch( IllegalArgumentException ile ){
			ile.printStackTrace();
			throw new IllegalArgumentException("["+ruleText+"] error");
		}finally{
			if( changeFixNull ){
				dataset.fixNull();
			}
		}
		return null;
	}

	/**
	 * Reads fieldName at seq in the form given by the FieldInfo code. Code 10 gives text, or the
	 * stored object when isOriginValue is set. Codes 30 to 60 read int, long, float and double,
	 * falling back to zero.
	 */
	private Object getValue(DataSet dataset, String fieldName, int seq, int fieldType, boolean isOriginValue) {

		// clamp seq to the last available row of the field
		int maxCount = dataset.getCount(fieldName);
		// With 3 rows and seq 5, row 2 is read. An empty column reads row 0.
		if ( maxCount <= seq) {
			if (maxCount == 0) {
				seq = 0;
			} else {
				seq = maxCount - 1;
			}
		}

		switch (fieldType) {
			case 10: {
				Object result;
				if( isOriginValue ){
					result = dataset.get(fieldName, seq);
				}else{
					result = dataset.getText(fieldName, seq);
				}
				return result;
			}
			case 30:
				return dataset.getInt(fieldName, seq, 0);
			case 40:
				return dataset.getLong(fieldName, seq, 0L);
			case 50:
				return dataset.getFloat(fieldName, seq, 0.0F);
			case 60:
				return dataset.getDouble(fieldName, seq, 0.0);

			default:
				return dataset.get(fieldName, seq);
		}

	}

	/**
	 * One argument slot filled per row: name is the argument text, sequence its position in the
	 * call, and fieldType a code derived from the parameter type.
	 */
	private class FieldInfo {
		private String name;
		private int sequence;
		private int fieldType;
		private Class paramType;

		private FieldInfo(String name, int seq, Class type) throws IllegalArgumentException {
			this.name = name;
			this.sequence = seq;
			this.paramType = type;
			String typeName = type.getName();

			// String, Object, DataSet and Map share code 10. Primitive and wrapper int, long,
			// float and double map to 30, 40, 50 and 60. Any other type, boolean included, is
			// rejected.
			if( type == String.class || type == Object.class || type == DataSet.class || type == Map.class ){
				fieldType = 10;
			}else if( type == Integer.class || "int".equals(typeName)){
				fieldType = 30;
			}else if( type == Long.class ||  "long".equals(typeName) ){
				fieldType = 40;
			}else if( type == Float.class ||  "float".equals(typeName) ){
				fieldType = 50;
			}else if( type == Double.class ||  "double".equals(typeName) ){
				fieldType = 60;
			}else{
				throw new IllegalArgumentException("not support parameter type["+ seq +"] " + type.getName());
			}
		}

		public String getName() {
			return name;
		}

		public int getSequence() {
			return sequence;
		}

		public int getFieldType() {
			return fieldType;
		}
	}


	/**
	 * Process-wide cache from rule class names to loaded classes. It is created lazily by the
	 * synchronized getInstance and shared by all parses.
	 */
	private static class ClassFinder {

		private String[] importPackages = new String[]{
				"fenlevex.data.schema.defaultVal.impl."
		};
		private Map<String, Class> classMap = new ConcurrentHashMap<String, Class>();
		private static ClassFinder instance;
		private ClassFinder() {
			try {
				// Configured packages are placed after the built-in impl package. Removing '*'
				// turns an entry ending in ".*" into a prefix ending in '.'. If the lookup fails,
				// the initial array is kept.
				String importPackageNames = Configuration.lookup("/resource/corelogic/ioSchema").getString("defaultVal-importPackageNames","");

				importPackageNames = StringUtil.removeStr(importPackageNames, "*");
				importPackageNames = "fenlevex.data.schema.defaultVal.impl.," + importPackageNames;
				importPackages = StringUtil.split(importPackageNames, ",");
			} catch (ConfigurationException cfe) {
			}

		}

		synchronized public static ClassFinder getInstance() {
			if( instance == null ){
				instance = new ClassFinder();
			}

			return instance;
		}

		public Class findClass(String name) throws ClassNotFoundException {
			Class c = classMap.get(name);
			if( c != null ){
				return c;
			}

			// A name with a dot after its first character is treated as fully qualified. If it is
			// not found, the exception propagates without trying the import packages.
			if( name.indexOf(".") > 0 ){
				c = Class.forName(name);
				classMap.put(name, c);
				return c;
			}

			// simple names are looked up in each import package in turn
			for (String packageName : importPackages) {
				try {
					// The first package that loads the name wins, so the built-in package takes
					// precedence over configured ones.
					c = Class.forName(packageName + name);
					classMap.put(name, c);
					return c;
				} catch (ClassNotFoundException cnfe) {
				}
			}
			throw new ClassNotFoundException(name);
		}

	}
}
