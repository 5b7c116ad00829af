package fenlevex.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LZW class provides a Lempel-Ziv compression and expansion algorithm.
 * <P>
 * Compression is performed using the LZW algorithm without knowledge of the
 * nature of the data. An IllegalArgumentException will be thrown if an attempt
 * is made to expand data not compressed by the compress algorithm.
 */
public class LZW
{

  // The encoded data contains codes in the range from 0 through 4095
  // representing the indices in the hash table. Code 4095 is reserved to
  // represent end of data, thus 4094 is the maximum number of histories
  // in the hash table.
  private static final int SHIFTCOUNT = 4;
  private static final int MAXVALUE = (1 << (SHIFTCOUNT * 3)) - 1;
  // to define the string table size
  private static final int MAXCODE = MAXVALUE - 1;
  private static final int TABLESIZE = 5021;

  /**
   * Private default constructor to prevent instantiation.
   */
  private LZW()
  {
    // Do nothing
  }

  /**
   * Compress data from a input stream to a code output packer using LZW algorithm.
   * 
   * @param inRaw
   *        The data input stream
   * @param outComp
   *        The compressed data output packer.
   * @return The count of bytes read from the input stream.
   */
  public static int compress(InputStream inRaw, CodeOutputPacker outComp)
      throws IOException
  {
    int inctr = 0; 	// Input character count
    int nextCode = 0x100; 	// Next available compression code
    LZWHistoryItem[] history = new LZWHistoryItem[TABLESIZE]; // Compression table
    int oneCode, oneByte;

    // Get the first index (-1: empty input)
    oneCode = inRaw.read();
    if (-1 != oneCode)
      inctr++;
    
    // process input stream
    while (-1 != oneCode && -1 != (oneByte = inRaw.read()))
    {
      inctr++;
      int index = findMatch(history, oneCode, oneByte);
      if (history[index] != null)
      {
        // Code string found in table - Update the current code
        oneCode = history[index].getCode();
      }
      else
      {
        // End of input string found
        // Add concatenation to string table
        outComp.putN(oneCode);
        // limit of history buffer
        if (nextCode <= MAXCODE)
          history[index] = new LZWHistoryItem(nextCode++, oneCode, oneByte);
        oneCode = oneByte;
      }
    }
    // end of input
    // put trail (none for empty input)
    if (-1 != oneCode)
      outComp.putN(oneCode);
    outComp.putN(MAXVALUE);
    // flush
    outComp.flush();
    return (inctr);
  }

  /**
   * Compress data from a byte array to a code output packer using LZW algorithm.
   * 
   * @param inRaw
   *        The data input stream
   * @param outComp
   *        The compressed data output packer.
   * @return The count of bytes read from the input stream.
   * @throws IOException
   */
  public static int compress(byte[] inRaw, CodeOutputPacker outComp)
      throws IOException
  {
    return compress(inRaw, inRaw.length, outComp);
  }

  /**
   * Compress data from a byte array to a code output packer using LZW algorithm.
   * 
   * @param inRaw
   *        The data input stream
   * @param validCount
   *        The compressed data valid bytes count in the array.
   * @param outComp
   *        The compressed data output packer.
   * @return The count of bytes read from the input stream.
   * @throws IOException
   */
  public static int compress(byte[] inRaw, int validCount, CodeOutputPacker outComp)
      throws IOException
  {
    int inctr = 0; 	    // Input character count
    int nextCode = 0x100; 	  // Next available compression code
    LZWHistoryItem [] history=new LZWHistoryItem[TABLESIZE]; // Compression table

    // Get first index (-1: empty input)
    int oneCode=-1;
    if (inctr<inRaw.length && inctr<validCount)
      oneCode=inRaw[inctr++]&0xff;		// not negative number

    // process input
    while (inctr<inRaw.length && inctr<validCount)
    {
      int oneByte=inRaw[inctr++];
      oneByte&=0xff;		// not negative number
      // Get the table index
      int index = findMatch(history, oneCode, oneByte);

      if (history[index]!=null)
      {
        // Code string found in table - Update the current code
      	oneCode=history[index].getCode();
      }
      else
      {
        // End of string found
        // Add concatenation to string table
        outComp.putN(oneCode);
        // limit of History buffer
        if(nextCode<=MAXCODE)
          history[index]=new LZWHistoryItem(nextCode++,oneCode,oneByte);
        // prepare to set next
        oneCode=oneByte;
      }
    }
    // end of input
    // put trail (none for empty input)
    if (-1 != oneCode)
      outComp.putN(oneCode);
    outComp.putN(MAXVALUE);
    // flush
    outComp.flush();
    return(inctr);
  }

  /**
   * Search for a match in the history hashed tables based on the prefix and
   * append codes
   * 
   * @param history
   *        The history hash tables.
   * @param aPrefix
   *        The prefix code.
   * @param aCharacter
   *        The append byte.
   * @return The table index for the search key if found, otherwise the index
   *         of the empty slot where it can be stored.
   */
  private static int findMatch(LZWHistoryItem[] history, int aPrefix, int aCharacter)
  {
    int index, offset;

    // Set the index
    index = (aCharacter << SHIFTCOUNT) ^ aPrefix;

    // Search until a key is found
    if (index == 0)
      offset = 1;
    else
      offset = TABLESIZE - index;

    while (true)
    {
      // Is the key found?
      if ((null == history[index]) || ((history[index] != null) &&
        (history[index].getPrefix() == aPrefix) && (history[index].getAppend() == aCharacter)))
      {
        // (null == history[index])?
        // return index - found the table is empty
        // code string found - return the current index
        // otherwise loop again
        break;
      }
      // Get the next value
      index -= offset;
      // Wrap-around
      if (index < 0)
      {
        index += TABLESIZE;
      }
    }
    // end loop
    return (index);
  }

  /**
   * Expand data from a code input unpacker to an output stream using LZW algorithm.
   * 
   * @param inComp
   *        The compressed data input stream
   * @param outExp
   *        The expanded data output stream.
   * @return The number of bytes sent to the output stream
   */

  public static int expand(CodeInputUnpacker inComp, OutputStream outExp)
      throws IOException, IllegalArgumentException
  {
    int outctr = 0; 	  // Output character count
    LZWByteStack cStack = new LZWByteStack(); // Decompression stack
    LZWHistoryItem[] history = new LZWHistoryItem[TABLESIZE]; 	// Decompression table

    int nextCodeToPut = 0x100; 	// Next code to put into table

    // if token is greater MAXVALUE,then it is illegal.
    int oldCode;
    // Get the next code
    oldCode = inComp.getN();
    // the end code alone: empty data
    if (oldCode == MAXVALUE)
      return 0;
    // must be one byte
    if (oldCode > 0xff)
    {
      throw new IllegalArgumentException("Not LZW compressed data");
    }

    // put one character only
    int aChar = oldCode;
    outExp.write(aChar);
    outctr++;

    // Try loop to capture array index
    int currentCode;
    try
    {
      // Get loop
      while (MAXVALUE != (currentCode = inComp.getN()))
      {
        // not the end of data token
        // Translate the code to a string
        int charCount;

        // If the current code is not defined in the table,
        // use the previous character in the
        // output because it's a repetitious string.
        if (currentCode >= nextCodeToPut)
        {
          cStack.push(aChar);
          charCount = 1;
          charCount += decodeString(history, cStack, oldCode);
        }
        else
        {
          // Decode the current code into a string
          charCount = decodeString(history, cStack, currentCode);
        }
        // firstChar is the first byte in string
        aChar = cStack.pop();

        // Send the string to output
        outExp.write(aChar);
        outctr++;
        while (1 < charCount--)
        {
          outExp.write(cStack.pop());
          outctr++;
        }

        // Add the entry into the table

        if (nextCodeToPut <= MAXCODE)
        {
          history[nextCodeToPut] = new LZWHistoryItem(nextCodeToPut, oldCode, aChar); 	 // no wrap around
          nextCodeToPut++;

          // Update the oldCode
          oldCode = currentCode;
        }
      }
      // end of Get loop
      return (outctr);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Not LZW compressed data");
    }
  }

  /**
   * Expand data from a code input unpacker to an output byte array using LZW algorithm.
   * 
   * @param inComp
   *        The compressed data input stream
   * @param outExp
   *        The expanded data output array.
   * @return The number of bytes sent to the output stream
   * @throws IOException
   * @throws ArrayIndexOutOfBoundsException
   */
  public static int expand(CodeInputUnpacker inComp, byte[] outExp)
      throws IOException, IllegalArgumentException
  {
    int outctr = 0; 	// Output character count
    LZWByteStack cStack = new LZWByteStack(); // Decompression stack
    LZWHistoryItem[] history = new LZWHistoryItem[TABLESIZE]; // Decompression table

    int nextCodeToPut = 0x100; 	// Next code to put into table

    // if token is greater 0xfff,then it is illegal.
    int oldCode;

    // Get the next code
    oldCode = inComp.getN();
    // the end code alone: empty data
    if (oldCode == MAXVALUE)
      return 0;
    // must be one byte
    if (oldCode > 0xff)
    {
      throw new IllegalArgumentException("Not LZW compressed data");
    }

    // put one character only
    int aChar = oldCode;
    outExp[outctr++] = (byte) aChar;

    // Get loop
    int currentCode;
    try
    {
      while (MAXVALUE != (currentCode = inComp.getN()))
      {
        // not the end of data token
        // Translate the code to a string
        int charCount;

        // If the current code is not defined in the table,
        // use the previous character in the
        // output because it's a repetitious string.
        if (currentCode >= nextCodeToPut)
        {
          cStack.push(aChar);
          charCount = 1;
          charCount += decodeString(history, cStack, oldCode);
        }
        else
        {
          // Decode the current code into a string
          charCount = decodeString(history, cStack, currentCode);
        }
        // firstChar is the first byte in string
        aChar = cStack.pop();

        // Send the string to output
        outExp[outctr++] = (byte) aChar;
        while (1 < charCount--)
        {
          outExp[outctr++] = (byte) cStack.pop();
        }

        // Add the entry into the table
        if (nextCodeToPut <= MAXCODE)
        {
          history[nextCodeToPut] = new LZWHistoryItem(
              nextCodeToPut, oldCode, aChar);
          nextCodeToPut++;

          // Update the oldCode
          oldCode = currentCode;
        }
      }
      // end of Get loop
      return (outctr);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Not LZW compressed data");
    }
  }

  /**
   * Translate a string from the compression code and push it on a string stack.
   * 
   * @param history
   *        The decompression hash tables containing decomposition entries
   * @param cStack
   *        The string stack where translated characters are pushed.
   * @param aCode
   *        The compression code to translate
   * @return The number of characters pushed on to the string stack.
   */
  private static int decodeString(LZWHistoryItem[] history, LZWByteStack cStack, int aCode)
  {
    // Get the code
    int code = aCode;

    // Translate the code
    int count = 1;
    while (code > 0xff)
    { // Translate the code
      // Push the append character on

      cStack.push(history[code].getAppend());
      // Get the resulting prefix
      code = history[code].getPrefix();
      count++;
    }
    // Append the last code
    // Push the code onto the stack
    cStack.push((byte) code);
    return (count);
  }
}
