/*
 * Writes JSONP output of the form name(...); where name comes from the _callback field of the
 * input DataSet. The JSON body comes from the transformer the factory returns for "json", which is
 * handed the same input DataSet and writes into the same PrintWriter. If that lookup gives null,
 * the DataSet's own toJSON is used instead. The input DataSet must be set before transform is
 * called, because the callback name is read from it.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.IOSchema;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.transform.Transformer;
import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;
import corelogic.transform.TransformerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * JSONP Transformer
 * <p>
 * JSON 출력을 callback 함수 호출로 감싸서 출력한다.
 * 
 */
public class JSONPTransformerImpl extends TransformerBase {

    private static final String LOG_ID = "<l:JSONPTransformerImpl> ";

    /**
     * 생성자
     */
    public JSONPTransformerImpl() {
        Logger.debug.println(LOG_ID + "객체 생성");
    }
    
    public String getContentType(){
        return "application/javascript; charset=" + getDefaultEncoding();
    }
    
    private String getCallBackFunctionName(){
        String callbackName = inputDs.getText("_callback");
        // 식별자 형식이 아닌 callback 이름은 스크립트 삽입을 막기 위해 기본값을 사용한다.
        if(!StringUtil.hasLength(callbackName) || !callbackName.matches("[A-Za-z_$][\\w$.]*")){
            callbackName = "callback";            
        }
        return callbackName;
    }

    public int transform(DataSet source, java.io.Writer writer)throws TransformerException{
        IOSchema schema = source.getIOSchema();        
        try {
            PrintWriter pw = new PrintWriter(writer);            
            this.printDataSet(source, schema, pw);
            writer.flush();
            // -1 is returned after the underlying writer is flushed. A TransformerException from
            // the json lookup is not caught here and passes to the caller.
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
    private void printDataSet(DataSet source, IOSchema schema, PrintWriter pw) throws IOException {
        pw.print(this.getCallBackFunctionName());
        pw.print("(");
        Transformer jsonTransformer = TransformerFactory.getInstance().getTransformer("json");
        if( jsonTransformer != null ){
            if(jsonTransformer instanceof TransformerBase){
                // 입력 데이터셋 전달
                ((TransformerBase)jsonTransformer).setInputDataSet(inputDs);
            }
            // The delegate writes into the same PrintWriter, so its JSON lands between the "("
            // already printed and the ");" printed next.
            jsonTransformer.transform(source, pw);
        }else{
            source.toJSON(pw);
        }
        pw.print(");");
        pw.flush();
           
    }

}
