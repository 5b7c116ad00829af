/*
 * Builds a SQL condition string with bind parameters from an input DataSet. check or equals tests
 * fields and sets lastCheck, and then adds its condition only when that test passed, while
 * appendAnd adds its condition in every case. The first condition is preceded by the prefix and
 * each later one by AND. Each ${field} becomes ?, and the field's text is added to parameters in
 * the same order.
 */
package fenlevex.data.schema;

import fenlevex.data.DataSet;
import fenlevex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DynamicQuery
{
	/**
	 * Holds the result of the latest check or equals until the next test, so several and calls can
	 * share one test.
	 */
	private boolean lastCheck = false ;
	private DataSet input ;
	private StringBuffer buf = new StringBuffer();
	private List<Object> parameters = new ArrayList<Object>();
	private String prefixQuery = "" ;
	/**
	 * Stays true until a condition is added, and selects whether the prefix or " AND " comes
	 * first.
	 */
	private boolean isFirst = true;
	
	public DynamicQuery(DataSet input)
	{
		this.input = input ;
	}

	public DynamicQuery check(String fieldName)
	{
		String lastValue = this.input.getText(fieldName);
		this.lastCheck = StringUtil.hasLength(lastValue);
		return this;
	}
	
	public DynamicQuery equals(String fieldName, String value)
	{
		String lastValue = this.input.getText(fieldName);
		this.lastCheck = lastValue != null && lastValue.equals(value);
		return this;
	}

	public DynamicQuery check(String[] fieldNames)
	{
		String lastValue = null ;
		this.lastCheck = true;
		for (String fieldName : fieldNames)
		{
			lastValue = this.input.getText(fieldName);
			if (!StringUtil.hasLength(lastValue))
			{
				this.lastCheck = false;
				break;
			}
		}

		return this;
	}
	
	/**
	 * Must be set before the first condition is added; a null or empty argument keeps the current
	 * prefix.
	 */
	public void prefix(String prefixQuery)
	{
		if(StringUtil.hasLength(prefixQuery)) this.prefixQuery = prefixQuery;

	}

	public void and(String sqlQuery)
	{
		boolean process = true;
		int fromIndex = 0;

		String query = sqlQuery;
		if (this.lastCheck)
		{
			if (this.isFirst)
			{
				this.buf.append(this.prefixQuery);
				this.isFirst = false;
			}
			else
			{
				this.buf.append(" AND ");
			}
			// replace each ${field} placeholder with a ? parameter that takes the field's text from the input
			while (process)
			{
				int stx = query.indexOf("${", fromIndex);
				if (stx < 0)
				{
					process = false;
					this.buf.append(query);
				}
				else
				{
					int etx = query.indexOf('}' , stx);
					String fieldName = query.substring(stx + 2, etx);

					this.buf.append(query.substring(0, stx));
					this.buf.append('?');
					this.parameters.add(this.input.getText(fieldName));

					// The rest of the text is scanned again from its start, so " x = 1${t1}5" with
					// t1 = v1 appends " x = 1?" and then "5", and adds v1 to parameters.
					query = query.substring(etx + 1);
				}
			}
		}
	}


	public void appendAnd(String sqlQuery)
	{
		boolean process = true;
		int fromIndex = 0;

		String query = sqlQuery;
		if (this.isFirst)
		{
			this.buf.append(this.prefixQuery);
			this.isFirst = false;
		}
		else
		{
			this.buf.append(" AND ");
		}
		while (process)
		{
			int stx = query.indexOf("${", fromIndex);
			if (stx < 0)
			{
				process = false;
				this.buf.append(query);
			}
			else
			{
				int etx = query.indexOf('}' , stx);
				String fieldName = query.substring(stx + 2, etx);

				this.buf.append(query.substring(0, stx));
				this.buf.append('?');
				this.parameters.add(this.input.getText(fieldName));

				query = query.substring(etx + 1);
			}
		}

	}

	/**
	 * Adds the text after a space without looking at lastCheck or isFirst, so it never adds the
	 * prefix or AND.
	 */
	public void append(String query)
	{
		this.buf.append(" ").append(query);
	}
	
	public String toString()
	{
		return buf.toString();
	}

	/**
	 * @return the values of the ? parameters of toString(), in their order
	 */
	public Object[] getParameters()
	{
		return parameters.toArray();
	}

	/**
	 * If t1 reads back as v1, this builds "WHERE x = 1234?567123123 AND  y = 1234?5677ghjghj" with
	 * parameters v1 and v1, and prints nothing.
	 */
	public static void main(String[] args)
	{
		DataSet input = new DataSet();
		input.put("t1", "v1");

		DynamicQuery q = new DynamicQuery(input);
		q.prefix("WHERE");
		q.check("t1").and(" x = 1234${t1}567123123");
		q.check("t1").and(" y = 1234${t1}5677ghjghj");
	}

	
}
