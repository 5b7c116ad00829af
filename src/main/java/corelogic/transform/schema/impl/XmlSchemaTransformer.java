/*
 * Sends the IOSchema file of a business logic as XML after removing the processor's script, sql,
 * cache, property, datasource and transaction-type entries. When the request carries a non-empty
 * "type" parameter, that value is put into the processor-info type attribute. The default and
 * properties attributes are then removed from the input and output fields. The document is printed
 * with DOMWriter in the response encoding, or utf-8 when no response is given.
 */
package corelogic.transform.schema.impl;

import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.DocBuilder;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;
import corelogic.transform.schema.SchemaTransformer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * IOSchema 정보를 XML 포맷의 스키마 표현으로 변환하는 역할을 담당한다. <br/>
 * IOSchema 파일에서 민감한 부분은 제거하고 나머지를 그대로 XML 포맷으로 출력한다.
 */
@SuppressWarnings("unchecked")
public class XmlSchemaTransformer implements SchemaTransformer {

	public int transform(BusinessLogicContext ctx, Writer writer,
			Map attributeMap) throws IOException, TransformerException {
		
		String enc = "utf-8";
		
		HttpServletResponse resp = (HttpServletResponse) attributeMap
				.get(HTTP_RESPONSE);
		if(resp != null){
			enc = resp.getCharacterEncoding();
		}

		try {
			File f = ctx.getIOSchemaFile();

			// Each call parses the file anew, so the removals below change only this in-memory
			// document and never the file.
			XmlDataSet xds = new XmlDataSet(DocBuilder.getDocument(f, false));

			// script, sql, cache, property, datasource, transaction-type 제거
			xds.remove("/transaction/processor-info/script");
			xds.remove("/transaction/processor-info/sql");
			xds.remove("/transaction/processor-info/cache");
			xds.remove("/transaction/processor-info/property");
			xds.remove("/transaction/processor-info/@datasource");
			xds.remove("/transaction/processor-info/transaction-type");

			HttpServletRequest req = (HttpServletRequest) attributeMap
					.get(HTTP_REQUEST);
			// The request must be present in attributeMap, because this call does not check it for
			// null.
			String type = req.getParameter("type");
			if (StringUtil.hasText(type)) {
				xds.put("/transaction/processor-info/@type", type);
				xds.remove("/transaction/input/block/field/@default");
				xds.remove("/transaction/input/block/field/@properties");
				xds.remove("/transaction/output/block/field/@default");
				xds.remove("/transaction/output/block/field/@properties");
			}

			DOMWriter dw = new DOMWriter(writer, false);
			dw.setXmlEncoding(enc);
			dw.print(xds.getDocument());
			
			return 0;

		} catch (IOException ioe) {
			// Write failures are rethrown unchanged; every other exception is wrapped in a
			// TransformerException.
			throw ioe;
		} catch (Exception e) {
			throw new TransformerException("error", e);
		}
	}

	public String getContentType() {
		return "text/xml";
	}

}
