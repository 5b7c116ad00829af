/*
 * Defines the contract for writing generated page source for a transaction code to a writer.
 */
package corelogic.transform.sourcecode;

import java.io.PrintWriter;
import java.util.Properties;

public interface SourceCodeGenerator {
	public void generate(String trcode, PrintWriter writer,Properties props, String realPath);
}
