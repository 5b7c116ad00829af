/*
 * Indexes business-logic XML documents into a database through named interactions and searches
 * that index. refresh stores one document read from BLD_ROOT_DIRECTORY as id plus .xml, while
 * refreshAll runs system/bld/delete and then walks the root directory recursively, storing each
 * .xml file. store reads name, description, author and processor type, passes each SQL query
 * through optimze to gather uppercase tokens and statement types, and inserts them via
 * system/bld/insert. search uppercases the sqlInfo filter before running system/bld/list.
 */
package corelogic.spi.admin;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.XmlDataSet;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * <pre>
 * 클래스 명  : DbmsBldManager
 * Description : DBMS 범용 BLD 화일 로딩 매니저
 * </pre>
 */
public class DbmsBldManager implements BldManager {

	@Override
	public boolean refresh(String bldId) {
		
		String bldRootPath = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
		// The id may contain slashes, matching the relative ids built by indexing, e.g. id a/b
		// maps to root/a/b.xml.
		String filepath = bldRootPath + "/" +  bldId + ".xml";
		try {
			store(bldId, new File(filepath));
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean refreshAll() {
		try {
			InteractionBean interact = new InteractionBean();
			// Stored entries are removed first so files gone from disk drop out of the index; an
			// exception afterwards leaves it partly rebuilt.
			interact.execute("system/bld/delete", new DataSet());
			String bldRootPath = CoreApplication.getInstance().getAttributeText("BLD_ROOT_DIRECTORY");
			File f = new File(bldRootPath);
			indexing("", f);
			return true;
		} catch (Exception e) {
			return false;
		}		
	}	
	
	private void store(String bldId, File f) throws IOException {

		try {
			XmlDataSet xds = new XmlDataSet(f, false);
			String name = xds.getText("/transaction/info/name");
			String desc = xds.getText("/transaction/info/description");
			String writer = xds.getText("/transaction/info/author");
			String type = xds.getText("/transaction/processor-info/@type");
			
			XMLReferer xref = new XMLReferer(xds);
			
			xref.lookup("/transaction/processor-info/sql/query");
			// Both sets are shared by every query of one document, so duplicate tokens collapse
			// and several statement types can be recorded.
			HashSet<String> keys = new HashSet<String>();	
			HashSet<String> types = new HashSet<String>();
			
			while(xref.next()) {
				String sql = xref.getText();
				optimze(sql, keys, types);
			}
			String optimizedSql = getText(keys);
			String optTypes = getText(types);
			// Cuts the joined token text to 4000 characters, which can split a token.
			if(optimizedSql.length() > 4000)
				optimizedSql = optimizedSql.substring(0, 4000);
			DataSet input = new DataSet();
			input.put("bldId", bldId);
			input.put("name", name);
			input.put("type", type);
			input.put("desc", desc);
			input.put("writer", writer);
			input.put("sqlInfo", optimizedSql);
			input.put("crudInfo", optTypes);
			
			InteractionBean interact = new InteractionBean();
			interact.execute("system/bld/insert", input);
		} catch(SAXException se) {
			
		}
	}
	private void indexing(String baseBldPath, File dir) throws IOException, SAXException {
		
		File files[] = dir.listFiles();
		
		for(File f : files) {
			String fileName = f.getName();
			
			// 버전관리 디렉토리는 건너뛴다.
			if(".svn".equals(fileName) || ".CVS".equals(fileName))
				continue;
				
			String bldId = fileName;
			
			// At the root baseBldPath is empty, so ids are bare file names; below it, directory
			// orders with file list.xml yields orders/list.xml.
			if(StringUtil.hasLength(baseBldPath))
				bldId = baseBldPath + "/" + fileName;
				
			if(f.isDirectory())
				indexing(bldId, f);
			else {
				if(bldId.indexOf(".xml") < 0)
					continue;
				
				bldId = StringUtil.replaceStr(bldId, ".xml", "");
				store(bldId, f);
			}
		}
		
	}
	@Override
	public DataSet search(DataSet queryDs) {
		InteractionBean interact = new InteractionBean();
		
		try {
			// Uppercasing matches the stored sqlInfo, whose tokens optimze uppercased; any
			// exception is printed and null returned.
			String val = queryDs.getText("sqlInfo").toUpperCase();
			queryDs.put("sqlInfo", val);
			return interact.execute("system/bld/list", queryDs);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private String getText(Set<String> set) {
		
		// Each element is followed by one space, so a set of A and B yields "A B " in HashSet
		// iteration order, which is unspecified.
		StringBuffer buf = new StringBuffer();
		Iterator<String> i = set.iterator();
		while(i.hasNext()) {
			buf.append(i.next()).append(" ");
 		}
		
		return buf.toString();
	}	
	/**
	 * Splits by newline, space and comma, uppercases each token, and returns the first SELECT,
	 * INSERT, UPDATE or DELETE seen, or null if none.
	 */
	public String optimze(String sql, Set<String> keys, Set<String> types) {
		String type = null;
		String[] lines = StringUtil.split(sql, "\n");
		String preToken = null;
		
		for(String line : lines) {
			
			if(!StringUtil.hasLength(line))
				continue;
			
			String words[] = StringUtil.split(line, " ");
			for(String word : words) {
				
				if(!StringUtil.hasLength(word))
					continue;
				
				String[] tokens = StringUtil.split(word, ",");
				for(String token : tokens) {
					
					if(!StringUtil.hasLength(token))
						continue;
					
					token = token.trim().toUpperCase(Locale.ENGLISH);
					// Once type is set, later statement keywords, e.g. a SELECT inside an INSERT,
					// skip these branches and are stored as keys; the first keyword itself is also
					// stored.
					if(type == null && "SELECT".equals(token))
						type = "SELECT";
					else if(type == null && "INSERT".equals(token))
						type = "INSERT";
					else if(type == null && "UPDATE".equals(token)) {
						// SELECT ... FOR UPDATE 는 UPDATE 로 보지 않는다.
						if("FOR".equals(preToken)) {
							// In SELECT ... FOR UPDATE, FOR was kept in preToken by the branch
							// below, so type stays unset and UPDATE is only stored as a key.
							;
						} else {
							type = "UPDATE";
						}
					}
					else if(type == null && "DELETE".equals(token))
						type = "DELETE";
					else if("WHERE".equals(token) || "FROM".equals(token) || "OUTTER".equals(token) || "INNER".equals(token)
					  || "INTO".equals(token) || "FOR".equals(token) || "JOIN".equals(token)
					  ||  token.indexOf(":") == 0 ) {
						// Clause words and tokens starting with ':' update preToken but are never
						// stored, e.g. :id is dropped.
						preToken = token;
						continue;
					}
					preToken = token;
					keys.add(token);
				}
			}			
		}
		// A query with no recognised keyword adds no type.
		if(type != null)
			types.add(type);
		return type;
	}	
}
