/*
 * Writes the output blocks of a DataSet as plain text, one line per record, with the block's field
 * values separated by tab characters. transform gets the schema, wraps the writer and passes both
 * to printDataSet. printDataSet walks the output blocks in schema order and calls printBlockData
 * for each one, so blocks follow one another with no separator line.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;

import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 *출력 블록의 데이터를 탭으로 구분된 텍스트로 변환 처리한다.
 */
@SuppressWarnings("unchecked")
public class TabSplitTextTransformerImpl extends TransformerBase{
	private static String DELIMITER = ","; 
	public TabSplitTextTransformerImpl(){

	}

	public int transform(DataSet source , Writer writer)
		throws TransformerException{
		// DataSet의 출력 블록 데이터를 탭 구분 텍스트로 Writer에 기록한다.

		IOSchema schema = source.getIOSchema();

		try {
			PrintWriter pw = new PrintWriter(writer);
			printDataSet(source, schema, pw);
			// Only the underlying writer is flushed and nothing is closed, so the caller still
			// owns the stream.
			writer.flush();
			return -1;
		} catch (IOException ioe) {
			throw new TransformerException("JSON transform error", ioe);
		}
	}

	private void printDataSet(DataSet source, IOSchema schema, PrintWriter pw) throws IOException {
		source.unfixNull();
		Block[] blocks = schema.getOutputBlocks();
		for(int i=0; i<blocks.length; i++){
			printBlockData(source, blocks[i], pw);
		}
	}

	private void printBlockData(DataSet source, Block block, PrintWriter pw) throws IOException{
		Field[] fields = block.getFields();
		// A block with no fields prints nothing, not even an empty line.
		if(fields.length == 0) return ;

		String firstKeyName =  fields[0].getName();
		// The row count comes from the first field only; if it holds 3 values, three lines are
		// printed and every other field is read at indexes 0 to 2.
		int rowCount =source.getCount(firstKeyName);
		for(int j=0; j<rowCount; j++){
			for(int i=0; i < fields.length; i++){
				if(i > 0) pw.print("\t");
				String keyName = fields[i].getName();
				String val = source.getText(keyName, j);
				// A null value leaves its column empty, but the tab before it is still printed so
				// later columns keep their positions.
				if(val != null)pw.print(val);
			}
			pw.println("");
		}
	}

	public String getContentType(){
		return "text/txt; charset=euc-kr";
	}
}
