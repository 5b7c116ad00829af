/*
 * Produces a WSDL document for a business logic by filling a text template. The template is read
 * once, from the configured file path if one is set or otherwise from a classpath resource.
 * transform builds request and response XSDs with an XsdGenerator and substitutes them and the
 * schema description into the template. It caches the filled text on the IOSchema under BLD_WSDL,
 * so later calls skip generation. The service address and data namespace are filled in per call,
 * from the HTTP request in attributeMap, on a copy of the cached text.
 */
package corelogic.transform.schema.impl;

import fenlevex.data.schema.IOSchema;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;
import corelogic.transform.schema.SchemaTransformer;
import corelogic.transform.schema.XsdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("unchecked")
public class WsdlSchemaTransformer implements SchemaTransformer {

    private XsdGenerator xsdGenerator;
    private String wsdlTemplateFilePath;
    private String wsdlTemplateContent;

    /**
     * Without an injected generator, a new XsdGeneratorImpl is returned on each call, so no
     * generator state carries over between calls.
     */
    public XsdGenerator getXsdGenerator() {
        if (xsdGenerator == null)
            return new XsdGeneratorImpl();

        else
            return xsdGenerator;
    }

    public void setXsdGenerator(XsdGenerator xsdGenerator) {
        this.xsdGenerator = xsdGenerator;
    }

    public void setWsdlTemplateFilePath(String wsdlTemplateFilePath) {
        this.wsdlTemplateFilePath = wsdlTemplateFilePath;
    }

    /**
     * The text is read on the first call and reused after that. A failure while opening the source
     * is logged and leaves the field null, so the next call tries again. A failure while reading
     * lines is printed, and whatever was read up to that point is kept.
     */
    public String getWsdlTemplateContent() {
        if (wsdlTemplateContent == null) {
            Reader reader = null;
            try {
                if (wsdlTemplateFilePath == null) {
                    InputStream is = getClass().getClassLoader()
                            .getResourceAsStream(
                                    "corelogic/transform/schema/impl/wsdl_templates.txt");
                    // Neither reader names a charset, so the template is decoded with the platform
                    // default.
                    reader = new InputStreamReader(is);
                    Logger.debug
                            .println("<WsdlSchemaTransformer> default tempalte");
                } else {
                    Logger.debug
                            .println("<WsdlSchemaTransformer> user tempalte:"
                                    + wsdlTemplateFilePath);
                    reader = new FileReader(new File(wsdlTemplateFilePath));
                }
                StringBuffer content = new StringBuffer();

                BufferedReader bReader = null;
                try {
                    bReader = new BufferedReader(reader);
                    String line;
                    while ((line = bReader.readLine()) != null) {
                        // Each line is ended with \n, so a template saved with CRLF line endings
                        // comes out with LF only.
                        content.append(line + "\n");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                } finally {
                    StreamUtil.closeStream(bReader);
                }

                wsdlTemplateContent = content.toString();
            } catch (Exception e) {
                Logger.err
                        .println(
                                "<l:WsdlSchemaTransformer> getWsdlTemplateContent err",
                                e);
            } finally {
                StreamUtil.closeStream(reader);
            }
        }

        return wsdlTemplateContent;
    }

    public int transform(BusinessLogicContext ctx, Writer writer,
            Map attributeMap) throws IOException, TransformerException {

        String enc = "utf-8";

        HttpServletResponse resp = (HttpServletResponse) attributeMap
                .get(HTTP_RESPONSE);
        if (resp != null) {
            // The XML declaration uses the response's encoding when a response is given; otherwise
            // utf-8 stays.
            enc = resp.getCharacterEncoding();
        }

        IOSchema schema = ctx.getIOSchema();

        // A cached BLD_WSDL value already holds the XSDs and the description but still contains
        // the address and namespace placeholders.
        String xsd = (String) schema.getAttribute("BLD_WSDL");

        try {

            if (xsd == null) {

                String wsdl = getWsdlTemplateContent();
                XsdGenerator gen = getXsdGenerator();

                gen.setLocalName("xs");
                gen.setTargetNamespace(schema.getName());

                // The result for type 0 fills ${ws_req_xsd}; the second call, with type 1, fills
                // ${ws_resp_xsd}.
                String wsdl_req_xsd = gen.generate(schema, 0, null);

                wsdl = StringUtil.replaceStr(wsdl, "${ws_req_xsd}", wsdl_req_xsd);

                String wsdl_resp_xsd = gen.generate(schema, 1, null);
                wsdl = StringUtil.replaceStr(wsdl, "${ws_resp_xsd}", wsdl_resp_xsd);

                String doc = schema.getDescription();
                wsdl = StringUtil.replaceStr(wsdl, "${ws_doc}", doc);

                // the cached text is the same for every client; the address is the request's own
                schema.setAttribute("BLD_WSDL", wsdl);
                xsd = wsdl;
            }
            // The substitutions below work on local strings, so the cached attribute keeps its
            // ${ws_addr} and ${ws_ds_ns} placeholders for the next caller.
            String wsdl = xsd;
            HttpServletRequest req = (HttpServletRequest) attributeMap
                    .get(HTTP_REQUEST);
            // Without a request, both placeholders are written out unreplaced.
            if (req != null) {
                
            	String ws_addr = (String)req.getAttribute("ws_addr");
            	
            	if (!StringUtil.hasText(ws_addr)) {
                    // ws_addr 속성이 없으면 요청 URL로부터 SOAP 처리 주소를 만든다.
                    String reqUrl = req.getRequestURL().toString();
                    // For example, a request path ending in corelogic/ioschema/orders.wsdl becomes
                    // corelogic/process/orders.soap.
                    reqUrl = StringUtil.replaceStr(reqUrl, "corelogic/ioschema/", "corelogic/process/");
                    reqUrl = StringUtil.replaceStr(reqUrl, ".wsdl", ".soap");
                    ws_addr = reqUrl;
                }
                wsdl = StringUtil.replaceStr(wsdl, "${ws_addr}", ws_addr);
                
                wsdl = StringUtil.replaceStr(wsdl, "${ws_ds_ns}", ctx.getTargetNamespace());
            }

            xsd = wsdl;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during generation or substitution ends up here, before anything has been
            // written to the writer.
            throw new TransformerException("error", e);
        }

        // The declaration is written for each call, ahead of the cached text, so the encoding
        // follows the current response.
        writer.write("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n");
        writer.write(xsd);
        
        return 0;

    }

    public String getContentType() {
        return "text/xml";
    }

}
