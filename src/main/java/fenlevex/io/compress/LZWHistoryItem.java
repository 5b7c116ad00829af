package fenlevex.io.compress;

/**
 *  The LZWHistoryItem class defines a data record for the history tables used
 *  in LZW compression and expansion.
 */
class LZWHistoryItem
{

  // Attributes
  private int code = -1;    // Indicates entry in use
  private int prefix = 0;   // Prefix to append
  private int append = 0;   // Character to append

  public int getCode()
  {
    return code;
  }

  public void setCode(int code)
  {
    this.code = code;
  }

  public int getPrefix()
  {
    return prefix;
  }

  public void setPrefix(int prefix)
  {
    this.prefix = prefix;
  }

  public int getAppend()
  {
    return append;
  }

  public void setAppend(int append)
  {
    this.append = append;
  }

  /**
   *  Default constructor
   */
  public LZWHistoryItem()
  {
    super();
  }

  /**
   *  This constructor provides set operations to quickly set each value in the
   *  class.
   *
   *  @param  aCode     The compression code.
   *  @param  aPrefix   The prefix code for the string built using this code.
   *  @param  aAppend   The appended character for the string built using this code.
   */
  public LZWHistoryItem(int aCode, int aPrefix, int aAppend)
  {
    this.code = aCode;
    this.prefix = aPrefix;
    this.append = aAppend;
  }
}
