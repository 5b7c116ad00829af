/*
 * A checked exception, as a RemoteException subtype, that carries an integer error code and, for
 * the SQLException constructors, the SQLException itself. Those constructors prefix the message
 * with "SQLException:", preceded by trcode when one is given, and take the code from getErrorCode.
 * The other constructors leave the code at 0 unless it is passed in.
 */
package fenlevex.data;

import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * Defines a general exception type.<br>
 * This class carries an integer error code alongside the message and, when present,
 * the originating SQLException.
 */
public class ResourceException extends RemoteException {

    private static final long serialVersionUID = 1L;

    private SQLException sqle;
    private int errCode = 0;
    private Throwable error;

    public ResourceException() {
    }

    public ResourceException(SQLException sqle) {
        // Chains through the (String, Throwable) constructor, so the SQLException becomes both the
        // cause and the stored error that printStackTrace prints.
        this("SQLException:" + sqle.getMessage(), sqle);
        this.sqle = sqle;
        this.errCode = sqle.getErrorCode();
    }

    public ResourceException(SQLException sqle, String trcode) {
        this(trcode + " SQLException:" + sqle.getMessage(), sqle);
        this.sqle = sqle;
        this.errCode = sqle.getErrorCode();
    }

    public ResourceException(String msg) {
        super(msg);
    }

    public ResourceException(String msg, int errCode) {
        super(msg);
        this.errCode = errCode;
    }

    public ResourceException(Exception e) {
        this(e.getMessage(), e);
    }

    public ResourceException(String msg, Throwable cause) {
        super(msg, cause);
        this.error = cause;
    }

    public int getErrorCode() {
        return this.errCode;
    }

    @Override
    public void printStackTrace() {
        // When a cause was given, its stack trace is printed in place of this exception's own.
        if (error != null) {
            error.printStackTrace();
        } else {
            super.printStackTrace();
        }
    }

    public SQLException getSQLException() {
        return this.sqle;
    }
}
