/*
 * Runs a named BLD on a Connection from DefaultConnectionFactory. A non-DataSet input is first
 * turned into a DataSet from its readable JavaBean properties, and for a non-DataSet output the
 * result keys are copied back into matching writable properties. Each run opens its own connection
 * and interaction and closes both.
 */
package fenlevex.data;

import fenlevex.data.cci.Connection;
import fenlevex.data.cci.DefaultConnectionFactory;
import fenlevex.data.cci.Interaction;
import fenlevex.http.WebController;
import fenlevex.util.BeanUtil;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import javax.servlet.http.HttpServletRequest;

/**
 * BLD 실행 bean. 애플리케이션 ConnectionFactory(corelogic.connectionFactory)의 Connection 으로 BLD를 실행한다.
 * DataSet 이 아닌 입출력 객체는 JavaBean 속성으로 DataSet 과 주고받는다.
 */
public class InteractionBean
{
	public InteractionBean()
	{
	}

	public DataSet execute(String bld, Object input) throws ResourceException
	{
		return run(bld, toDataSet(input), null);
	}

	public void execute(String bld, Object input, Object output) throws ResourceException
	{
		// A DataSet output is filled in place by the interaction; any other object gets a fresh
		// result that is then bound by property name.
		if(output instanceof DataSet)
		{
			run(bld, toDataSet(input), (DataSet)output);
			return;
		}

		DataSet result = run(bld, toDataSet(input), null);
		try
		{
			for(PropertyDescriptor pd : Introspector.getBeanInfo(output.getClass()).getPropertyDescriptors())
			{
				// Only properties with a setter and at least one result row are set, from row 0;
				// the rest keep their current value.
				if(pd.getWriteMethod() != null && result.getCount(pd.getName()) > 0)
				{
					BeanUtil.setBeanProperty(output, pd.getName(), result.get(pd.getName()));
				}
			}
		}
		catch(Exception e)
		{
			throw new ResourceException(bld + " output bind error. " + e.toString(), e);
		}
	}

	// output 이 null 이면 Interaction 이 만든 출력을 반환한다.
	private DataSet run(String bld, DataSet input, DataSet output) throws ResourceException
	{
		Connection conn = DefaultConnectionFactory.getConnection();
		try
		{
			Interaction interact = conn.createInteraction();
			try
			{
				// A null output lets the interaction build and return its own result DataSet.
				if(output == null) return interact.execute(bld, input);

				interact.execute(bld, input, output);
				return output;
			}
			finally
			{
				// The nested finally blocks close the interaction before the connection, also when
				// execute throws.
				interact.close();
			}
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * 요청 파라미터로 입력 DataSet 을 만든다.
	 */
	public DataSet getDataSet(HttpServletRequest req)
	{
		DataSet input = new DataSet();
		WebController.bind(req, input);
		return input;
	}

	private DataSet toDataSet(Object input) throws ResourceException
	{
		if(input instanceof DataSet) return (DataSet)input;

		DataSet ds = new DataSet();
		try
		{
			// Stopping introspection at Object leaves out the class property that comes from
			// getClass.
			for(PropertyDescriptor pd : Introspector.getBeanInfo(input.getClass(), Object.class).getPropertyDescriptors())
			{
				if(pd.getReadMethod() == null) continue;

				Object val = pd.getReadMethod().invoke(input);
				if(val != null) ds.put(pd.getName(), val);
			}
		}
		catch(Exception e)
		{
			throw new ResourceException("input bind error. " + e.toString(), e);
		}
		return ds;
	}
}
