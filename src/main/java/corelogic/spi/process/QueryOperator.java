/*
 * Serves as the base for running one stored query over JDBC; subclasses implement execute using
 * the helpers here. replaceSQL inserts ${key} values into the SQL text, and setValue binds named
 * fields from input or output rows according to their schema types. getValue reads result columns
 * by type code, and fetchResultSet copies result rows into output, stopping at max-rows. When
 * dbEncoding is set, strings are recoded through ISO-8859-1 on the way into and out of the
 * database; when it is null, strings pass through unchanged.
 */
package corelogic.spi.process;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.StoredQuery;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * BLD 쿼리(StoredQuery)를 JDBC 로 실행하는 오퍼레이터의 기반 클래스.
 * dbEncoding 이 주어지면 쿼리/문자값을 DB 인코딩(ISO-8859-1 바이트 표현)으로 변환한다.
 */
public abstract class QueryOperator extends StoredQuery
{
	/**
	 * Null when the no-argument constructor is used, which turns off all recoding.
	 */
	private String dbEncoding;
	/**
	 * 0 by default, and SqlQueryOperator applies it only when positive.
	 */
	private int fetchSize;
	private boolean loopQuery;

	public QueryOperator()
	{
	}

	public QueryOperator(String dbEncoding)
	{
		this.dbEncoding = dbEncoding;
	}

	/**
	 * 쿼리를 실행한다.
	 * @return 갱신 건수
	 */
	public abstract int execute(Connection conn, IOSchema schema, DataSet input, DataSet output) throws SQLException;

	public int getFetchSize()
	{
		return fetchSize;
	}

	public void setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
	}

	/**
	 * 입력 행마다 반복 실행하는 쿼리인지 여부
	 */
	public boolean isLoopQuery()
	{
		return loopQuery;
	}

	public void setLoopQuery(boolean loopQuery)
	{
		this.loopQuery = loopQuery;
	}

	/**
	 * 쿼리의 ${key} 를 ds 의 값으로 바꾼다. ds 에 없는 key 는 그대로 둔다.
	 */
	protected String replaceSQL(String sql, DataSet ds)
	{
		// Values are inserted into the SQL text itself before preparation. For example,
		// "id='${id}' AND x=${y}" with id="A" and no y becomes "id='A' AND x=${y}".
		StringBuffer buf = new StringBuffer();
		int from = 0;
		int stx = sql.indexOf("${");

		while(stx >= 0)
		{
			int etx = sql.indexOf('}', stx);
			// A "${" without a closing brace ends the scan, and the rest of the text is appended
			// unchanged.
			if(etx < 0) break;

			String key = sql.substring(stx + 2, etx);
			buf.append(sql.substring(from, stx));

			if(ds.getCount(key) > 0)
			{
				buf.append(ds.getText(key));
			}
			else
			{
				buf.append(sql.substring(stx, etx + 1));
			}

			from = etx + 1;
			stx = sql.indexOf("${", from);
		}
		buf.append(sql.substring(from));

		return buf.toString();
	}

	/**
	 * 문자열을 DB 인코딩으로 변환한다.
	 */
	protected String inputString(String str) throws SQLException
	{
		if(dbEncoding == null || str == null) return str;

		try
		{
			// The string's bytes in the DB encoding become one char per byte; outputString
			// reverses this. For example, with UTF-8 the single char "é" becomes two chars.
			return new String(str.getBytes(dbEncoding), "ISO-8859-1");
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new SQLException(uee.toString());
		}
	}

	// DB 인코딩 문자열을 자바 문자열로 변환한다.
	private String outputString(String str) throws SQLException
	{
		if(dbEncoding == null || str == null) return str;

		try
		{
			return new String(str.getBytes("ISO-8859-1"), dbEncoding);
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new SQLException(uee.toString());
		}
	}

	/**
	 * names 필드들의 rowIdx 번째 값을 순서대로 바인드한다. 입력에 없는 필드는 출력에서 찾는다.
	 * @return 다음 행이 남아 있으면 true
	 */
	protected boolean setValue(Connection conn, PreparedStatement pstmt, DataSet input, DataSet output,
			String[] names, int rowIdx, IOSchema schema) throws SQLException
	{
		boolean hasNext = false;

		for(int i = 0; i < names.length; i++)
		{
			String name = names[i];
			// Input is checked first and output second, so a value that an earlier query wrote to
			// output can be bound. A field found in neither is read from output with a count of 0.
			DataSet ds = (input.getCount(name) > 0) ? input : output;
			int count = ds.getCount(name);
			// The row is clamped to the field's last row: with count 3, rowIdx 5 reads row 2, and
			// count 0 reads row 0. A single-valued field therefore repeats on every loop pass.
			int row = Math.min(rowIdx, Math.max(count - 1, 0));

			// For fields a with 3 rows and b with 1 row, rowIdx 0 and 1 return true and rowIdx 2
			// returns false, so the update runs three times and reuses b.
			if(rowIdx + 1 < count) hasNext = true;

			Field field = schema.getInputField(name);
			if(field == null) field = schema.getOutputField(name);
			// A field missing from the schema is bound as a string (type 10). JDBC parameter
			// indexes are 1-based, hence i + 1.
			int type = (field == null) ? 10 : field.getType();

			switch(type)
			{
				case 30:
					pstmt.setInt(i + 1, ds.getInt(name, row, 0));
					break;
				case 40:
					pstmt.setLong(i + 1, ds.getLong(name, row, 0L));
					break;
				case 50:
					pstmt.setFloat(i + 1, ds.getFloat(name, row, 0.0F));
					break;
				case 60:
					pstmt.setDouble(i + 1, ds.getDouble(name, row, 0.0));
					break;
				default:
					pstmt.setString(i + 1, inputString(ds.getText(name, row)));
					break;
			}
		}
		return hasNext;
	}

	protected Object getValue(ResultSet rs, int fieldType, String col) throws SQLException
	{
		return getValue(rs, fieldType, rs.findColumn(col));
	}

	protected Object getValue(ResultSet rs, int fieldType, int colIdx) throws SQLException
	{
		// Unknown type codes fall through to string decoding. JDBC's getInt, getLong and similar
		// return 0 for SQL NULL, so such a column yields 0, not null.
		switch(fieldType)
		{
			case 13:
				return rs.getDate(colIdx);
			case 14:
				return rs.getTime(colIdx);
			case 30:
				return rs.getInt(colIdx);
			case 40:
				return rs.getLong(colIdx);
			case 50:
				return rs.getFloat(colIdx);
			case 60:
				return rs.getDouble(colIdx);
			default:
				return outputString(rs.getString(colIdx));
		}
	}

	/**
	 * 결과 행들을 출력 필드명(getProperty 순서 = 컬럼 순서)으로 output 에 넣는다.
	 * @return 읽은 행 수
	 */
	protected int fetchResultSet(ResultSet rs, DataSet output) throws SQLException
	{
		String[] names = getOutputFieldNames();
		IOSchema schema = output.getIOSchema();
		// Zero or a negative value means no limit; max-rows 10 over 25 result rows reads 10.
		int maxRows = (getMaxRows() > 0) ? getMaxRows() : Integer.MAX_VALUE;
		int row = 0;

		while(row < maxRows && rs.next())
		{
			for(int i = 0; i < names.length; i++)
			{
				// An empty name leaves column i + 1 unread but keeps the later names aligned with
				// their column positions.
				if(names[i].length() == 0) continue;

				// Without an output schema, every column is read as a string.
				Field field = (schema == null) ? null : schema.getOutputField(names[i]);
				int type = (field == null) ? 10 : field.getType();

				// Rows are written from index 0, so results replace rows 0..n-1 of the same output
				// fields.
				output.put(names[i], getValue(rs, type, i + 1), row);
			}
			row++;
		}
		return row;
	}
}
