/*
 * Writes a DataSet as comma-separated text, one line per row and one column per field. transform
 * wraps the writer in a PrintWriter. printDataSet visits the schema's output blocks in order, and
 * printBlockData writes each block's rows. Lines from one block follow the previous block's lines
 * with no separator between them.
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
 * Comma Transformer. , 분리
 * 
 */
public class CommaTransformerImpl extends TransformerBase {

    private static String DELIMITER = ",";

    /**
     * The writer is flushed so that everything printed reaches it before -1 is returned, and an
     * IOException is rethrown wrapped in TransformerException.
     */
    public int transform(DataSet source, java.io.Writer writer)throws TransformerException{
        IOSchema schema = source.getIOSchema();        
        try {
            PrintWriter pw = new PrintWriter(writer);            
            this.printDataSet(source, schema, pw);
            writer.flush();
            return -1;
        } catch (IOException ioe) {
            throw new TransformerException("JSON transform error", ioe);
        }
    }

    /**
     * 데이터셋 전체를 출력한다.
     * @param source
     * @param schema
     * @param pw
     * @throws IOException
     */
    private void printDataSet(DataSet source, IOSchema schema, PrintWriter pw)
        throws IOException {
        source.unfixNull();
        
        Block blocks[] = schema.getOutputBlocks();
        for( int i = 0; i < blocks.length; i++ ){
            this.printBlockData(source, blocks[i], pw);
        }        
    }

    private void printBlockData(DataSet source, Block block, PrintWriter pw)
        throws IOException {
   
        Field fields[] = block.getFields();
        // A block with no fields writes nothing, since the row count is read from its first field.
        if( fields.length == 0 ){
            return;
        }
  
        String firstKeyName = fields[0].getName();
        
        // Only the first field sets the row count. If it has 3 values, 3 lines are written and
        // every other field is read at indexes 0 to 2, whatever its own count.
        int rowCount = source.getCount(firstKeyName);
        for( int j = 0; j < rowCount; j++ ){
            for( int i = 0; i < fields.length; i++ ){
                // The delimiter goes before every field except the first, so a 3-field row has 2
                // commas and no trailing comma.
                if( i > 0 ){
                    pw.print(DELIMITER);
                }
                String keyName = fields[i].getName();
                String val = source.getText(keyName, j);
                // A null value prints nothing, which leaves an empty column between the
                // delimiters.
                if(val != null){
                    // a value holding the delimiter, a quote or a line break is quoted (RFC 4180)
                    if(val.indexOf(DELIMITER) > -1 || val.indexOf('"') > -1 || val.indexOf('\n') > -1 || val.indexOf('\r') > -1){
                        // For example, say "hi", ok becomes "say ""hi"", ok": inner quotes are
                        // doubled and the whole value is wrapped in quotes.
                        val = "\"" + val.replace("\"", "\"\"") + "\"";
                    }
                    pw.print(val);
                }
            }
            // Each row ends with the PrintWriter's line separator, including the last row.
            pw.println("");
        }
    
    }

    public String getContentType(){
        return "text/txt; charset=euc-kr";
    }
}
