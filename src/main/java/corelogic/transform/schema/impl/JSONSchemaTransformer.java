/*
 * Writes a JSON-Schema-style object whose properties describe the output blocks of a business
 * logic, or its input blocks when the "mode" entry of attributeMap is "input". A block whose
 * iteration number is not 1 becomes a property named after the block, of type array, whose items
 * object lists the fields. A block with iteration number 1 is flattened, so its fields become
 * top-level properties. printJSON is the shared key/value writer that JSONBldTransformer also
 * uses.
 */
package corelogic.transform.schema.impl;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.util.JSONUtil;
import fenlevex.util.StringUtil;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;
import corelogic.transform.schema.SchemaTransformer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * IOSchema 정보를 JSON 포맷의 스키마 표현으로 변환하는 역할을 담당한다. <br/>
 */
@SuppressWarnings("unchecked")
public class JSONSchemaTransformer implements SchemaTransformer {

	public int transform(BusinessLogicContext ctx, Writer writer,
			Map attributeMap) throws IOException, TransformerException {
		
		writer.write("{");
		printJSON(writer, "type", "object", ",");
		printJSON(writer, "properties", "", "{");

		Block[] blocks = ctx.getIOSchema().getOutputBlocks();
		if("input".equals(attributeMap.get("mode"))){
			blocks = ctx.getIOSchema().getInputBlocks();
		}
		// The flag is carried across blocks, so the separator before each block or flattened field
		// depends on whether anything has already been written.
		boolean isPrintComma = false;
		for (Block b : blocks) {
			isPrintComma = transform(writer, b, isPrintComma);
		}

		writer.write("}");

		writer.write("}");
		
		return 0;
	}

	private boolean transform(Writer writer, Block b, boolean isPrintComma) throws IOException {
		boolean isArray = b.getIterationNum() != 1;

		if (isArray) {
			if (isPrintComma) {
				writer.write(",");
			}
			isPrintComma = true;

			writer.write(JSONUtil.getKeyText(b.getName()));
			writer.write(": {");
			printJSON(writer, "type", "array", ",");
			printJSON(writer, "items", "", "{");
			printJSON(writer, "type", "object", ",");
			printJSON(writer, "properties", "", "{");
		}

		int seq = 0;
		for (Field f : b.getFields()) {
			if (isArray) {
				// Inside an array's items the first field needs no comma; the flag stays true so
				// the next block or field is preceded by one.
				if (seq > 0) {
					writer.write(",");
					isPrintComma = true;
				}
			} else {
				if (isPrintComma) {
					writer.write(",");
				} else {
					isPrintComma = true;
				}
			}
			printJSON(writer, f.getName(), "", "{");

			printJSON(writer, "type", f.getTypeName(), ",");

			String label = f.getLabel();
			if (!StringUtil.hasText(label)) {
				label = f.getName();
			}
			// description is the last key of the field object, so nothing is written after it.
			printJSON(writer, "description", label, null);

			writer.write("}");
			seq++;
		}

		if (isArray) {

			// These close, in order, the inner properties, the items object and the block's own
			// object.
			writer.write("}");
			writer.write("}");
			writer.write("}");
		}
		return isPrintComma;
	}
	
	protected void printJSON(Writer writer, String key, String val, String postStr) throws IOException{
		// A null value writes nothing, not even the key or the suffix; an empty value writes the
		// key and colon without a value, so the caller can open a nested object or array through
		// postStr.
		if(val == null) return ;
		
		key = JSONUtil.getKeyText(key);
		// A key that cannot be converted writes nothing to the output.
		if(key == null){
			System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + key);
			return ;
		}
		writer.write(key);
		writer.write(":");
		if(StringUtil.hasText(val))
			writer.write(JSONUtil.getJSONText(val)); 
		
		if(StringUtil.hasText(postStr))
			writer.write(postStr);
	}
	
	public String getContentType() {
		return "application/json";
	}	
}
