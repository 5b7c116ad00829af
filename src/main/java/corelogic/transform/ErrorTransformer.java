/*
 * Contract for writing a Throwable to an output stream.
 */
package corelogic.transform;

import java.io.IOException;
import java.io.OutputStream;

public interface ErrorTransformer {
    public void transform(Throwable errObj, OutputStream os) throws IOException, TransformerException;
}
