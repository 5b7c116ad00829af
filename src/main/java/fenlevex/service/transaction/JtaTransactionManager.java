/*
 * Drives a container UserTransaction found at java:comp/UserTransaction and mirrors its state in
 * the thread's ID_TRANSACTION_MODE flag. Checked JTA exceptions from begin, commit and rollback
 * are rethrown wrapped in ServiceException.
 */
package fenlevex.service.transaction;

import fenlevex.log.Logger;
import fenlevex.service.ServiceException;
import fenlevex.service.session.ThreadSession;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class JtaTransactionManager implements TransactionManager {

	private InitialContext ctx;
	private UserTransaction ut;

	/**
	 * Looks up through the supplied context. The no-argument form creates its own InitialContext
	 * and keeps it.
	 */
	public JtaTransactionManager(InitialContext ctx) throws NamingException {
		this.ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
	}

	public JtaTransactionManager() throws NamingException {
		this.ctx = new InitialContext();
		this.ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
	}

	public void begin() {
		Logger.dummy.println("TX[JTA] BEGIN");
		try {
			ut.begin();
			// The flag is set only after ut.begin succeeds.
			ThreadSession.getInstance().setAttribute(ThreadSession.ID_TRANSACTION_MODE, true); // Flag On
		} catch (SystemException se) {
			throw new ServiceException(se);
		} catch (NotSupportedException nse) {
			throw new ServiceException(nse);
		}
	}

	public void rollback() {
		Logger.dummy.println("TX[JTA] ROLLBACK");
		// The flag is removed before ut.rollback, so it is off even if the rollback throws.
		ThreadSession.getInstance().removeAttribute(ThreadSession.ID_TRANSACTION_MODE); // Flag Off
		try {
			ut.rollback();
		} catch (SystemException se) {
			throw new ServiceException(se);
		}
	}

	public void commit() {
		Logger.dummy.println("TX[JTA] COMMIT");
		// As with rollback, the flag is already off if commit throws.
		ThreadSession.getInstance().removeAttribute(ThreadSession.ID_TRANSACTION_MODE); // Flag Off
		try {
			ut.commit();
		} catch (SystemException se) {
			throw new ServiceException(se);
		} catch (HeuristicRollbackException he) {
			throw new ServiceException(he);
		} catch (HeuristicMixedException hme) {
			throw new ServiceException(hme);
		} catch (RollbackException re) {
			throw new ServiceException(re);
		}
	}
}
