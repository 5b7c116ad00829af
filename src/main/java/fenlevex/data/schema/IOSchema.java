/*
 * Collects a BLD's input and output blocks together with its runtime state: a processor template,
 * a processor class, attributes, and a map of DataSetBroker objects keyed by input values. The
 * constructor replaces null block arrays with empty ones and precomputes the output fields that
 * carry a "bld url" property. createProcessor needs both setProcessor and setProcessorClass to
 * have been called: it instantiates the class and copies the template's settings into the new
 * instance. getDataSetBroker turns an input DataSet into a text key, so requests with equal input
 * field values get the same broker.
 */
package fenlevex.data.schema;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

/**
 * BLD의 입출력 스키마와 처리기 정보.
 */
public class IOSchema implements Cloneable
{
	private String name;
	private Block[] inputBlocks;
	private Block[] outputBlocks;
	private Field[] bldExecuteFields;
	private Processor processor;
	private Class processorClass;
	/**
	 * ConcurrentHashMap rejects null keys and values, so calling setAttribute with a null value
	 * throws NullPointerException.
	 */
	private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Map<String, DataSetBroker> brokerMap = new ConcurrentHashMap<String, DataSetBroker>();
	private boolean singleton = true;
	private boolean enableHttpAccess;
	private boolean enableOpenApi;
	private String adapterTypeName;
	private String datasourceName;
	private String id;
	private String version;
	private String status;
	private String description;
	private String inputXmlText;
	private Node inputXmlNode;

	public IOSchema(String name, Block[] in, Block[] out)
	{
		this.name = name;
		this.inputBlocks = (in == null) ? new Block[0] : in;
		this.outputBlocks = (out == null) ? new Block[0] : out;

		List<Field> list = new ArrayList<Field>();
		for(Block block : outputBlocks)
		{
			for(Field field : block.getFields())
			{
				// The list is fixed here. Giving a field a "bld url" after construction does not
				// add it.
				if(field.getProperty("bld url") != null) list.add(field);
			}
		}
		bldExecuteFields = list.toArray(new Field[list.size()]);
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields shallowly, so the clone shares the block arrays, both maps
		// and the processor template with this schema.
		return super.clone();
	}

	public String getName()
	{
		return name;
	}

	public Block[] getInputBlocks()
	{
		return inputBlocks;
	}

	public Block[] getOutputBlocks()
	{
		return outputBlocks;
	}

	public Block getBlockById(String id)
	{
		// Input blocks are searched before output blocks and the first match wins. id must not be
		// null, and blocks whose id is null never match.
		for(Block[] blocks : new Block[][] { inputBlocks, outputBlocks })
		{
			for(Block block : blocks)
			{
				if(id.equals(block.getId())) return block;
			}
		}
		return null;
	}

	public Field getInputField(String name)
	{
		return getField(inputBlocks, name);
	}

	public Field getOutputField(String name)
	{
		return getField(outputBlocks, name);
	}

	private Field getField(Block[] blocks, String name)
	{
		for(Block block : blocks)
		{
			for(Field field : block.getFields())
			{
				if(name.equals(field.getName())) return field;
			}
		}
		return null;
	}

	/**
	 * "bld url" 속성으로 하위 BLD를 실행하는 출력 필드 목록.
	 */
	public Field[] getBldExecuteFieldArray()
	{
		return bldExecuteFields;
	}

	public Processor getProcessor()
	{
		return processor;
	}

	public void setProcessor(Processor processor)
	{
		this.processor = processor;
	}

	public void setProcessorClass(Class processorClass)
	{
		this.processorClass = processorClass;
	}

	/**
	 * 요청마다 처리기 클래스의 새 인스턴스를 만들어 설정을 넘겨준다.
	 */
	public Processor createProcessor() throws ResourceException
	{
		try
		{
			// The class needs a no-argument constructor. Only reflection failures are wrapped, so
			// a missing processor template surfaces as a NullPointerException from copyTo.
			Processor process = (Processor)processorClass.getDeclaredConstructor().newInstance();
			// copyTo assigns references, so every created processor shares the template's
			// Properties, cache manager and query array.
			processor.copyTo(process);
			return process;
		}
		catch(ReflectiveOperationException roe)
		{
			throw new ResourceException(name + " processor create error. " + roe.toString(), roe);
		}
	}

	public DataSet getOutputDataSetInstance()
	{
		return new DataSet();
	}

	/**
	 * 입력 필드 값이 같은 요청끼리 공유하는 DataSetBroker 를 반환한다.
	 */
	public DataSetBroker getDataSetBroker(DataSet input)
	{
		StringBuffer key = new StringBuffer();
		for(Block block : inputBlocks)
		{
			for(Field field : block.getFields())
			{
				key.append(field.getName()).append('=');

				int cnt = input.getCount(field.getName());
				for(int i = 0; i < cnt; i++)
				{
					// For example, field A with values x and y plus field B with no values gives
					// "A=|x^|y^B=". A null value appends the text "null".
					key.append('|').append(input.get(field.getName(), i)).append('^');
				}
			}
		}
		// computeIfAbsent creates at most one broker per key even under concurrent calls. Nothing
		// in this class removes entries, so the map grows with each distinct input.
		return brokerMap.computeIfAbsent(key.toString(), k -> new DataSetBroker());
	}

	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	public void setAttribute(String key, Object value)
	{
		attributes.put(key, value);
	}

	public boolean isSingleton()
	{
		return singleton;
	}

	public void setSingleton(boolean singleton)
	{
		this.singleton = singleton;
	}

	public boolean isEnableHttpAccess()
	{
		return enableHttpAccess;
	}

	public void setEnableHttpAccess(boolean enableHttpAccess)
	{
		this.enableHttpAccess = enableHttpAccess;
	}

	public void setEnableOpenApi(boolean enableOpenApi)
	{
		this.enableOpenApi = enableOpenApi;
	}

	public void setAdapterTypeName(String adapterTypeName)
	{
		this.adapterTypeName = adapterTypeName;
	}

	public void setDatasourceName(String datasourceName)
	{
		this.datasourceName = datasourceName;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setInputXmlText(String inputXmlText)
	{
		this.inputXmlText = inputXmlText;
	}

	public void setInputXmlNode(Node inputXmlNode)
	{
		this.inputXmlNode = inputXmlNode;
	}
}
