/*
 * Turns SOAP requests into DataSets and DataSets into SOAP responses, reusing XmlTransformerImpl
 * to write the body. On input, a request with testDataType goes to InteractionBean. Any other
 * request body is parsed into an XmlDataSet whose default key prefix and postfix are XPath
 * fragments aimed inside the SOAP body. On output, the envelope, an empty header and a dataset
 * wrapper are written around the inherited transform, which uses root name "result". In both
 * directions the target namespace comes from the BusinessLogicContext found by business logic
 * name.
 */
package corelogic.transform.impl;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import corelogic.spi.management.BLContextFactory;
import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.HttpRequestTransformer;
import corelogic.transform.TransformerException;
import corelogic.transform.XmlTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * WebService 클라이언트로부터 받은 SOAP 메시지를 DataSet 으로 변환하고 DataSet으로부터 SOAP Message를
 * 생성한다.
 * 
 */
public class SoapTransformerImpl extends XmlTransformerImpl implements
    XmlTransformer, HttpRequestTransformer {

    /**
     * HTTP request 에서 SOAP XML 을 파싱하여 DataSet 을 생성한다.
     * @param bldName 비지니스 로직 명
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    public DataSet transform(String bldName, HttpServletRequest req,
        HttpServletResponse resp) throws IOException, TransformerException {
        // 테스트 데이터 요청이면 InteractionBean 으로 DataSet 을 생성한다.
        if (StringUtil.hasLength(req.getParameter("testDataType"))) {
            InteractionBean interact = new InteractionBean();
            return interact.getDataSet(req);
        }

        // The context is looked up before parsing, but its namespace is used only in
        // namespace-aware mode.
        BusinessLogicContext blContext = BLContextFactory.getInstance().getBusinessLogicContext(bldName);
        InputStream is = req.getInputStream();
        // Namespace awareness stays on unless ns-aware is exactly "false". A missing parameter or
        // "FALSE" keeps it on.
        boolean namespaceaware = !"false".equals(req.getParameter("ns-aware"));
        try {
            XmlDataSet xds = new XmlDataSet(is, namespaceaware);
            Config conf = Configuration.lookup("/resource/corelogic/webservice");
            String prefix = conf.getString("defaultPrefixXpath",
                "/soap:Envelope/soap:Body/q0:getDataSet/*/*/*[local-name()='");
            String postfix = conf.getString("defaultPostXpath", "']");
            if (namespaceaware) {
                // The soap and q0 prefixes used in the default XPath are bound here. Because q0 is
                // the target namespace, getDataSet must be in that namespace for the default path
                // to match.
                xds.setProperty("xmlns:soap",
                    "http://schemas.xmlsoap.org/soap/envelope/");
                xds.setProperty("xmlns:q0", blContext.getTargetNamespace());
                xds.setDefaultPrefixKeyName(prefix);
                xds.setDefaultPostKeyName(postfix);
            } else {
                // Without namespaces only the prefix "//" is set, and no postfix is set in this
                // branch.
                xds.setDefaultPrefixKeyName("//");
            }
            // The whole parsed XML is logged only when the packet logger is in print mode.
            if (Logger.packet.isPrintMode()) {
                Logger.packet.println(xds.toString());
            }

            return xds;
        } catch (SAXException se) {
            // Only a SAXException is converted. An IOException from reading the stream passes to
            // the caller unchanged.
            throw new TransformerException("request is not XML", se);
        }
    }

    /**
     * DataSet으로부터 SOAP Message를 생성한다.
     * 
     * @param input 데이터셋 입력
     * @param writer 출력 스트림
     * @return 출력 성공한 데이터셋의 건수
     * @throws IOException IO 에러
     * @throws TransformerException transform 에러
     */
    public int transform(DataSet input, java.io.Writer writer)
        throws IOException, TransformerException {
        // The context is found by the IOSchema name of the output DataSet, so that name must
        // identify a business logic.
        BusinessLogicContext blContext = BLContextFactory.getInstance().getBusinessLogicContext(
            input.getIOSchema().getName());

        // The declared encoding is getDefaultEncoding. This method does not check that the given
        // writer encodes in it.
        writer.write("<?xml version=\"1.0\" encoding=\"" + this.getDefaultEncoding() + "\"?>\n");
        writer.write("<soap:Envelope");
        writer.write(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        // The target namespace is declared as the default namespace on both the envelope and the
        // dataset element, so unprefixed result elements belong to it.
        writer.write(" xmlns=\"" + blContext.getTargetNamespace() + "\"");
        writer.write(" soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">");
        writer.write("<soap:Header></soap:Header>");
        writer.write("<soap:Body>");
        writer.write("<dataset xmlns=\"" + blContext.getTargetNamespace() + "\">");
        // The count returned to the caller is the one produced by the inherited transform.
        int result = transform("result", input, writer, false);
        writer.write("</dataset>");
        writer.write("</soap:Body>");
        writer.write("</soap:Envelope>");

        return result;
    }

}
