/*
 * Gives entity beans reflective string rendering, field access by name and value-based equality.
 * toString lists the fields from ReflectUtil.getFields and falls back to getter methods when there
 * are none. hashCode and equals both work from the concatenated field values built by
 * toSimpleString, so two objects of the same class with the same field text are equal.
 */
package fenlevex.io;

import fenlevex.util.BeanUtil;
import fenlevex.util.ReflectUtil;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Entity Bean을 나타낸다.
 */
public abstract class Entity implements Serializable, Cloneable {

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		Class c = getClass();
		String fullname = c.getName();

		buf.append(fullname + ":{");

		Field fields[] = ReflectUtil.getFields(c);
		// With no fields the class-name prefix built so far is dropped and only the getter output
		// is returned.
		if(fields.length == 0) {
			return convertBeantoString();
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				if (i != 0) {
					buf.append(',');
				}
				buf.append(fields[i].getName() + '=');
				Object f = fields[i].get(this);
				Class fc = fields[i].getType();
				// Arrays are expanded element by element, so an int[] {1,2} renders as [1,2]; a
				// null array makes Array.getLength throw, which the catch below handles.
				if (fc.isArray()) {
					buf.append('[');
					int length = Array.getLength(f);
					for (int j = 0; j < length; j++) {
						if (j != 0) {
							buf.append(',');
						}
						Object element = Array.get(f, j);
						buf.append(String.valueOf(element));
					}
					buf.append(']');
				}
				else {
					buf.append(String.valueOf(f));
				}
			} catch (Exception e) {
				// A failure on one field is printed and skipped, leaving its name= text, so the
				// remaining fields still render.
				e.printStackTrace();			
			}
		}
		buf.append('}');
		return buf.toString();
	}

	private String convertBeantoString() {
		StringBuffer buf = new StringBuffer();

		Method[] getMethods = BeanUtil.getGetMethods(this.getClass());
		for (int i = 0; i < getMethods.length; i++) {
			try {
				String propertyName = getMethods[i].getName();
				if (i != 0) {
					buf.append(',');
				}
				// The key comes from the getter name converted to a property name, not from a
				// field.
				buf.append(BeanUtil.methodNameToPropertyName(propertyName) + '=');
				Object f = getMethods[i].invoke(this);
				Class fc = getMethods[i].getReturnType();
				if (fc.isArray()) {
					buf.append('[');
					int length = Array.getLength(f);
					for (int j = 0; j < length; j++) {
						if (j != 0) {
							buf.append(',');
						}
						Object element = Array.get(f, j);
						buf.append(String.valueOf(element));
					}
					buf.append(']');
				}
				else {
					buf.append(String.valueOf(f));
				}
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
		return buf.toString();		
	}	

	/**
	 * 필드이름에 해당하는 공개 필드의 값을 문자열로 반환한다. 실패하면 빈 문자열을 반환한다.
	 * @param fieldName 필드이름
	 * @return 필드값 문자열
	 */
	public String getString(String fieldName) {
		Class c = getClass();
		try {
			// getField finds only public fields, inherited ones included; a missing field or any
			// other failure yields an empty string, while a null value yields "null".
			Field field = c.getField(fieldName);
			return String.valueOf(field.get(this));
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * 파라미터로 받는 필드이름과 문자열을 엔터티 필드값으로 변경해 주는 메서드, 필드 타입을 이용해 if 비교를 한다.
	 * 
	 * @param fieldname 필드이름
	 * @param value		필드에 넣는 문자열
	 * @throws	NoSuchFieldException, IllegalAccessException, RuntimeException
	 */
	public void setString(String fieldname, String value)
			throws NoSuchFieldException, IllegalAccessException, RuntimeException {

		Class objectClass = this.getClass();
		Field field = objectClass.getField(fieldname);
		Class fieldClass = field.getType();
		// value must not be null; trimming lets padded input parse, so " 42 " sets an int field to
		// 42.
		String val = value.trim();

		try {
			if (fieldClass == long.class) {
				field.setLong(this, Long.parseLong(val));
			}
			else if (fieldClass == int.class) {
				field.setInt(this, Integer.parseInt(val));
			}
			else if (fieldClass == short.class) {
				field.setShort(this, Short.parseShort(val));
			}
			else if (fieldClass == float.class) {
				field.setFloat(this, Float.parseFloat(val));
			}
			else if (fieldClass == double.class) {
				field.setDouble(this, Double.parseDouble(val));
			}
			else if (fieldClass == char.class) {
				// A blank string sets the char to '\0'; otherwise only the first character is
				// kept.
				field.setChar(this, val.length() > 0 ? val.charAt(0) : '\0');
			}
			else if (fieldClass == byte.class) {
				field.setByte(this, Byte.parseByte(val));
			}
			else if (fieldClass == String.class) {
				field.set(this, val);
			}
			else {
				// Any other type, wrapper classes such as Integer included, is rejected; bad
				// numbers surface as NumberFormatException from the parse calls.
				throw new NoSuchFieldException("지원하는 타입이 아닙니다.");
			}
		} catch (IllegalAccessException e) {
			throw e;
		}
	}

	/**
	 * 파라미터로 받은 객체의 공개 필드들의 값을 문자열로 연결해서, 그 문자열을 반환한다.
	 * @param obj 파라마터로 받는 객체
	 * @return 각 필드의 값을 연결한 문자열
	 */
	private String toSimpleString(Object obj) {
		StringBuffer strBuf = new StringBuffer();

		try {
			Class c = obj.getClass();
			Field[] field = ReflectUtil.getFields(c);
			for (int j = 0; j < field.length; j++) {
				// Values are appended with no separator, so fields holding 1 and 23 give "123".
				strBuf.append(field[j].get(obj));
			}
		} catch (IllegalAccessException iae) {
		}

		return strBuf.toString();
	}

	public Object getClone() throws CloneNotSupportedException{
		return clone();
	}
	
	@Override
	public int hashCode(){
		String text = toSimpleString(this);
		int PRIME = 31;
		int result = 1;
		// The result is 31 plus the hash of the concatenated field text.
		result = PRIME * result + text.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj){
		if(obj == null)
			return false;
		if (this == obj)
			return true;
		String text = toSimpleString(this);
		String otherText = toSimpleString(obj);
		// Both texts are built first, but objects of different classes are still unequal whatever
		// their text.
		if (getClass() != obj.getClass())
			return false;
		if (!text.equals(otherText)) {
			return false;
		}
		return true;
	}

}
