/*
 * Unchecked exception that carries either a plain text message or a DataSet of messages;
 * getMessageDataSet returns null when it was built from a String.
 */
package fenlevex.http;

import fenlevex.data.DataSet;

public class ValidationException extends RuntimeException {
    private DataSet msg;

    public ValidationException(DataSet msg) {
        this.msg = msg;
    }
    public ValidationException(String msg) { super(msg); }
    public DataSet getMessageDataSet() { return msg; }
}
