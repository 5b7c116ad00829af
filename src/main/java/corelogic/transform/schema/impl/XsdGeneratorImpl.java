/*
 * Builds XSD text for a DataSet request or response from IOSchema blocks. generate returns one
 * nested element declaration string, in which each block is an optional element whose children are
 * its fields. The caller hands such strings to appendXsdText, and getXsdText wraps everything
 * appended so far in a schema element. The localName prefix, xs by default, is bound to the XML
 * Schema namespace and used on every declaration.
 */
package corelogic.transform.schema.impl;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import corelogic.transform.TransformerException;
import corelogic.transform.schema.XsdGenerator;

/**
 * IOSchema 의 블록과 필드로 SOAP 메시지의 XSD 요소 선언을 만든다.
 * <p>
 * 요청(type 0): getDataSet/dataset/{입력 블록}/{필드}<br/>
 * 응답(type 1): dataset/result/{출력 블록}/{필드}<br/>
 * (SoapTransformerImpl 이 읽고 쓰는 모양)
 */
public class XsdGeneratorImpl implements XsdGenerator
{
	private String targetNamespace;
	private String localName = "xs";
	private StringBuffer xsdText = new StringBuffer();

	public void setTargetNamespace(String targetNamespace)
	{
		this.targetNamespace = targetNamespace;
	}

	public void setLocalName(String localName)
	{
		this.localName = localName;
	}

	/**
	 * @param ioschema IOSchema
	 * @param type 0: 요청, 1: 응답
	 * @param loopXpathExpression 사용하지 않음
	 * @return XSD 요소 선언 텍스트
	 */
	public String generate(IOSchema ioschema, int type, String loopXpathExpression) throws TransformerException
	{
		// Any type other than 0 is treated as a response and uses the output blocks.
		Block[] blocks = (type == 0) ? ioschema.getInputBlocks() : ioschema.getOutputBlocks();
		String xs = localName + ":";

		StringBuffer buf = new StringBuffer();
		buf.append("<" + xs + "element name=\"" + ((type == 0) ? "getDataSet" : "dataset") + "\">");
		buf.append("<" + xs + "complexType><" + xs + "sequence>");
		buf.append("<" + xs + "element name=\"" + ((type == 0) ? "dataset" : "result") + "\">");
		buf.append("<" + xs + "complexType><" + xs + "sequence>");

		for (Block block : blocks)
		{
			// A block with iteration number 1 may appear at most once; any other value, including
			// 0, allows unbounded repeats.
			String maxOccurs = (block.getIterationNum() == 1) ? "1" : "unbounded";
			buf.append("<" + xs + "element name=\"" + block.getName() + "\" minOccurs=\"0\" maxOccurs=\"" + maxOccurs + "\">");
			buf.append("<" + xs + "complexType><" + xs + "sequence>");
			for (Field field : block.getFields())
			{
				// Each field is optional; with prefix xs, a field of type code 40 is declared as
				// xs:long.
				buf.append("<" + xs + "element name=\"" + field.getName() + "\" type=\"" + xs + getXsdType(field.getType()) + "\" minOccurs=\"0\"/>");
			}
			buf.append("</" + xs + "sequence></" + xs + "complexType>");
			buf.append("</" + xs + "element>");
		}

		buf.append("</" + xs + "sequence></" + xs + "complexType>");
		buf.append("</" + xs + "element>");
		buf.append("</" + xs + "sequence></" + xs + "complexType>");
		buf.append("</" + xs + "element>");
		return buf.toString();
	}

	public void appendXsdText(String text)
	{
		xsdText.append(text);
	}

	/**
	 * 덧붙인 선언들을 targetNamespace 의 schema 요소로 감싸서 반환한다.
	 */
	public String getXsdText() throws TransformerException
	{
		// The accumulated buffer is never cleared, so repeated calls return the same declarations
		// plus any appended since.
		return "<" + localName + ":schema xmlns:" + localName + "=\"http://www.w3.org/2001/XMLSchema\""
			+ " targetNamespace=\"" + targetNamespace + "\" elementFormDefault=\"qualified\">"
			+ xsdText + "</" + localName + ":schema>";
	}

	// Field 타입 코드 -> XSD 기본 타입
	private static String getXsdType(int type)
	{
		switch (type)
		{
			case 30:
				return "int";
			case 40:
				return "long";
			case 50:
				return "float";
			case 60:
				return "double";
			default:
				return "string";
		}
	}
}
