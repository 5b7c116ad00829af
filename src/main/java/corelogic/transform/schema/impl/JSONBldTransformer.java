/*
 * Describes both the input and the output blocks of a business logic's IOSchema as one JSON object
 * holding "input" and "output" arrays, with one entry per block. It uses the key/value writer
 * inherited from JSONSchemaTransformer. Each block entry carries its name, type, id, xpath,
 * non-empty properties and a fields array. attributeMap is not read.
 */
package corelogic.transform.schema.impl;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.util.StringUtil;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings("unchecked")
public class JSONBldTransformer extends JSONSchemaTransformer {
	public int transform(BusinessLogicContext ctx, Writer writer,
			Map attributeMap) throws IOException, TransformerException {

		writer.write("{");

		// An empty value makes printJSON write only the key text and a colon, followed by the
		// opening bracket given as the suffix.
		printJSON(writer, "input", "", "[");
		Block[] blocks = ctx.getIOSchema().getInputBlocks();

		boolean isFirst = true;
		for (Block b : blocks) {
			if (!isFirst) {
				writer.write(",");
			} else {
				isFirst = false;
			}

			transform(writer, b);
		}
		writer.write("]");

		writer.write(",");
		printJSON(writer, "output", "", "[");
		blocks = ctx.getIOSchema().getOutputBlocks();
		
		isFirst = true;
		for (Block b : blocks) {
			if (!isFirst) {
				writer.write(",");
			} else {
				isFirst = false;
			}

			transform(writer, b);
		}

		writer.write("]");

		writer.write("}");
		
		return 0;
	}
	
	private void transform(Writer writer, Block b) throws IOException{
		// A block counts as an array unless its iteration number is exactly 1, so both 0 and 5
		// give "array".
		boolean isArray = b.getIterationNum() != 1;

		String type = "object";
		if (isArray) {
			type = "array";
		}

		writer.write("{");
		printJSON(writer, "name", b.getName(), ",");
		printJSON(writer, "type", type, ",");
		// Each entry writes its own trailing comma, and printJSON writes nothing at all for a null
		// value, so a null id or xpath drops the key together with its comma.
		printJSON(writer, "id", b.getId(), ",");
		printJSON(writer, "xpath", b.getXpathExpression(), ",");

		Properties p = b.getProperties();
		if (p != null) {
			printJSON(writer, "properties", "", "");
			writer.write("{");
			Set<String> s = (Set<String>) (Set) p.keySet();

			boolean isFirst = true;
			for (String key : s) {
				// Properties with an empty value are skipped, and the comma flag changes only when
				// an entry is written, so skipped keys leave no separators behind.
				if (!StringUtil.hasLength(p.getProperty(key))) {
					continue;
				}
				if (!isFirst) {
					writer.write(",");
				} else {
					isFirst = false;
				}
				printJSON(writer, key, p.getProperty(key), "");
			}
			// The brace carries the comma because the "fields" key always follows.
			writer.write("},");
		}

		printJSON(writer, "fields", "", "[");

		int seq = 0;
		for (Field f : b.getFields()) {
			if (seq > 0)
				writer.write(",");

			writer.write("{");
			printJSON(writer, "name", f.getName(), ",");

			String label = f.getLabel();
			// A label without text falls back to the field name.
			if (!StringUtil.hasText(label)) {
				label = f.getName();
			}
			printJSON(writer, "label", label, ",");
			p = f.getProperties();
			if (p != null) {
				printJSON(writer, "properties", "", "");
				writer.write("{");
				Set<String> s = (Set<String>) (Set) p.keySet();

				boolean isFirst = true;
				for (String key : s) {
					String val = p.getProperty(key);
					if (!StringUtil.hasLength(val)) {
						continue;
					}
					if (!isFirst) {
						writer.write(",");
					} else {
						isFirst = false;
					}
					printJSON(writer, key, val, "");
				}
				writer.write("},");
			}

			// size and decimalPoint are written only when positive; a value of zero or below
			// leaves the key out.
			if (f.getSize() > 0) {
				printJSON(writer, "size", String.valueOf(f.getSize()), ",");
			}
			if (f.getDecimalPoint() > 0) {
				printJSON(writer, "decimalPoint", String.valueOf(f.getDecimalPoint()), ",");
			}

			printJSON(writer, "xpath", f.getXpathExpression(), ",");
			printJSON(writer, "format", f.getFormat(), ",");
			// type is the last key and is written without a suffix, right before the field object
			// closes.
			printJSON(writer, "type", f.getTypeName(), "");

			writer.write("}");

			seq++;
		}

		writer.write("]");
		
		writer.write("}");
	}
}
