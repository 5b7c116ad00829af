/*
 * Holds a named SQL statement, its input and output field names, and a row limit. setSqlQuery
 * rewrites named binds into JDBC placeholders and records the bind names in order, so the i-th '?'
 * takes the value of the i-th input field name.
 */
package fenlevex.data.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * BLD의 &lt;sql&gt; 정보. 쿼리의 :field 바인드는 ? 로 바뀌고 입력 필드명이 된다.
 */
public class StoredQuery
{
	private String name;
	private String sqlQuery;
	private String[] inputFieldNames = new String[0];
	private String[] outputFieldNames = new String[0];
	private int maxRows;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSqlQuery()
	{
		return sqlQuery;
	}

	/**
	 * 쿼리를 설정한다. 따옴표 밖의 :field 는 ? 로 바꾸고 그 필드명들을 입력 필드명으로 한다.
	 */
	public void setSqlQuery(String query)
	{
		if(query == null)
		{
			sqlQuery = null;
			return;
		}

		StringBuffer buf = new StringBuffer();
		List<String> binds = new ArrayList<String>();
		boolean inQuote = false;
		int len = query.length();

		for(int i = 0; i < len; i++)
		{
			char c = query.charAt(i);

			if(c == '\'') inQuote = !inQuote;

			// For example, "WHERE ID = :id AND N = ':x' AND D::date" becomes "WHERE ID = ? AND N =
			// ':x' AND D::date" with inputs ["id"]. The quoted bind is kept as text. The '::' pair
			// is skipped because the character after the first ':' is not an identifier start, and
			// the second ':' is preceded by ':'.
			if(!inQuote && c == ':' && i + 1 < len && Character.isJavaIdentifierStart(query.charAt(i + 1))
					&& (i == 0 || query.charAt(i - 1) != ':'))
			{
				int e = i + 1;
				while(e < len && Character.isJavaIdentifierPart(query.charAt(e))) e++;

				binds.add(query.substring(i + 1, e));
				buf.append('?');
				i = e - 1;
			}
			else
			{
				buf.append(c);
			}
		}

		sqlQuery = buf.toString();
		// When there are no binds, the previous input field names stay, including any set by
		// setInputFieldNames.
		if(binds.size() > 0) inputFieldNames = binds.toArray(new String[binds.size()]);
	}

	public String[] getIntputFieldNames()
	{
		return inputFieldNames;
	}

	public void setInputFieldNames(String[] inputFieldNames)
	{
		this.inputFieldNames = inputFieldNames;
	}

	public String[] getOutputFieldNames()
	{
		return outputFieldNames;
	}

	public void setOutputFieldNames(String[] outputFieldNames)
	{
		this.outputFieldNames = outputFieldNames;
	}

	public int getMaxRows()
	{
		return maxRows;
	}

	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}
}
