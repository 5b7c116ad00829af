/*
 * Handles JSON in three ways. It writes a DataSet through its toJSON method, writes a Throwable as
 * an object with a single "error" member, and parses a JSON request body into a DataSet. The
 * DataSet path wraps the caller's writer and only flushes it. The error path builds its own
 * buffered writer over the stream in the default encoding and closes that writer when done.
 * Request parsing gives null instead of failing, both for GET requests and for bodies that can't
 * be read or parsed.
 */
package corelogic.transform.impl;

import fenlevex.data.DataSet;
import fenlevex.data.schema.IOSchema;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.JSONUtil;
import fenlevex.util.json.JSONParser;

import corelogic.transform.ErrorTransformer;
import corelogic.transform.HttpRequestTransformer;
import corelogic.transform.TransformerBase;
import corelogic.transform.TransformerException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * JSON Transformer
 *
 */
public class JSONTransformerImpl extends TransformerBase
implements ErrorTransformer, HttpRequestTransformer {

    private static final String LOG_ID = "<l:JSONTransformerImpl> ";
    

    /**
     * 생성자
     */
    public JSONTransformerImpl() {
        Logger.debug.println(LOG_ID + "객체 생성");
    }

    public int transform(DataSet source, java.io.Writer writer)throws TransformerException{
        IOSchema schema = source.getIOSchema();

        try {
            PrintWriter pw = new PrintWriter(writer);
            this.printDataSet(source, schema, pw);
            writer.flush();
            // Always -1, whatever the size of the DataSet.
            return -1;
        } catch (IOException ioe) {
            throw new TransformerException("JSON transform error", ioe);
        }
    }

    /**
     * Error transformer 를 처리한다.
     * @param errObj 에러 객체
     * @param os 출력
     */
    public void transform(Throwable errObj, OutputStream os) throws IOException, TransformerException{
        // The buffered writer is encoded with getDefaultEncoding. The finally block passes it to
        // StreamUtil.closeStream even when printing throws.
        Writer writer = new BufferedWriter(new OutputStreamWriter(os, this.getDefaultEncoding()));
        try {
            Map map = new HashMap();
            // A Throwable without a message puts null under "error".
            map.put("error", errObj.getMessage());
            JSONUtil.printJSON(map, writer, null);
        }finally{
            StreamUtil.closeStream(writer);
        }
    }

    /**
     * HTTP request json input 데이터 형식을 파싱한다.  
     * @param bldName 비지니스 로직명
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    public DataSet transform(String bldName, HttpServletRequest req, HttpServletResponse resp)
        throws IOException, TransformerException{

        // A GET request returns null without reading the request body.
        if("GET".equals(req.getMethod())){
            return null;
        }        

        try{
            Reader reader = req.getReader();
            JSONParser ps = new JSONParser();
            DataSet ds = ps.parse(reader);
            ds.setDeepSearch(true);
            return ds;
        }catch(Throwable t){
            return null;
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
        source.toJSON(pw);
    }

}
