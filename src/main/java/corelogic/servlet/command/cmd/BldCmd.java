/*
 * Works with bld definitions kept as XML files under the BLD_ROOT_DIRECTORY attribute: it lists
 * them as HTML table rows, filters them by an XPath query, runs one through InteractionBean and
 * renders the output with a named transformer, or generates source code from one through a
 * generator bean. The subcommand comes from options[0] and every result goes to nextCommand.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;
import corelogic.transform.Transformer;
import corelogic.transform.TransformerFactory;
import corelogic.transform.sourcecode.SourceCodeGenerator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.w3c.dom.NodeList;

/**
 * vxml에 정의된 Bld를 테스트함.
 * <BR/>사용법) bld list
 * <BR/>사용법) bld query {xpath}
 * <BR/>사용법) bld run {vxml name} {transformer type}
 * <BR/>사용법) bld gen {vxml name} {generator type}
 * <BR/>bld run sample/sample-view
 */
public class BldCmd extends FrameworkCommand {
	
	private String mode;
	
	public BldCmd() {
		super();
	}
	
	@Override
	public void println(String msg) { 
		
		mode = options[0]; // gen | run | list | query
		
		if("gen".equals(mode)) {
			String bld = options[1];
			generate(bld,options[2]);
		} else if("run".equals(mode)) {
			String bld = options[1];
			runBld(bld,options[2]);
		} else if("list".equals(mode)) {
			// The optional second option names a subdirectory under the root; without it the whole
			// tree is listed with no XPath filter.
			String path = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
			String dir = "";
			try {
				dir = options[1];
			} catch(Exception e) { }
			this.listBld(new File(path, dir), dir, null);
		} else if("query".equals(mode)) {
			String path = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
			String dir = "";
			String xpath = null;
			try {
				xpath = options[1];
			} catch(Exception e) { }
			// query always walks from the root and keeps only files where the XPath matches at
			// least one node; with no XPath given, xpath stays null and every file is listed.
			this.listBld(new File(path), dir, xpath);
		}
	}
	
	private void listBld(File dir, String basePath, String xpath) {
		// A non-empty base path gains a trailing slash, so names come out as "sample/sample-view",
		// the form run accepts.
		if(StringUtil.hasLength(basePath)) {
			basePath += "/";
		} else {
			basePath = "";
		}
		for(File f : dir.listFiles()) {
			if(!f.isDirectory()) {
				String name = f.getName();
				// Keeps files whose first ".xml" ends the name: "sample-view.xml" has it at index
				// 11, and 15 - 4 = 11.
				if(name.indexOf(".xml") == (name.length()-4)) {
					try {
						if(StringUtil.hasLength(xpath)) {
							XmlDataSet xds = new XmlDataSet(f);
							// Binds the bld prefix so queries can address bld elements; any parse
							// or query error is swallowed and the file is listed anyway.
							xds.setProperty("xmlns:bld","http://www.cyber-i.com/xml/bld");
							NodeList nl = xds.getSearchNodeList(xpath);
							if(nl.getLength() == 0) {
								continue;
							}
						}
					} catch(Exception e) { } 
					
					String urlPath = StringUtil.replaceStr(f.getAbsolutePath(), "\\", "/");
					name = StringUtil.replaceStr(name, ".xml", "");
					nextCommand.println(
							"<tr><td>" + basePath + name + "</td><td>" + 
									"<a href='javascript:$.ajax({url:\"?f="+urlPath+"\"});'>" + f.getAbsolutePath() + "</a></td></tr>");
				}
			}
		}
		// subfolder
		for(File f : dir.listFiles()) {
			// Subdirectories are walked in a second pass, so each folder's own files print before
			// those of its subfolders.
			if(f.isDirectory()) {
				String name = f.getName();
				this.listBld(f, basePath + name, xpath);
			}
		}
	}

	public void runBld(String bldName, String type) {
		InteractionBean interact = new InteractionBean();
		DataSet input = new DataSet();
		
		StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);  
		try {
			// Runs with an empty input DataSet; transformer output and any stack trace share one
			// buffer, so errors appear in the command output.
			DataSet output = interact.execute(bldName, input);
			TransformerFactory tf = TransformerFactory.getInstance();
			Transformer trans = tf.getTransformer(type);
			trans.transform(output, pw);
			
		} catch(Exception e) {
			e.printStackTrace(pw);
		}
		if("html".equals(type)) {
			nextCommand.println(writer.toString());
		} else {
			nextCommand.println("\n" + writer.toString());
		}
	}

	private void generate(String bldName, String type) {
		// The bean id is built from the type, e.g. type X looks up "corelogic.sourceGenerator.X";
		// generation gets empty Properties and the WEB_CONTEXT_NAME attribute.
		SourceCodeGenerator codeGen = (SourceCodeGenerator) CoreApplication.getInstance().getBean("corelogic.sourceGenerator." + type);
		StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);  
        String contextPath = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
        codeGen.generate(bldName, pw, new Properties(), contextPath);
        nextCommand.println("\n" + writer.toString());
	}
}
