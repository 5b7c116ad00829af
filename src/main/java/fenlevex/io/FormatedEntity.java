package fenlevex.io;

/**
 * Entity whose fields are read from and written to a fixed byte format by a BytesParser.
 */
public abstract class FormatedEntity extends Entity
{
	private static final long serialVersionUID = -3520117498376620118L;
}
