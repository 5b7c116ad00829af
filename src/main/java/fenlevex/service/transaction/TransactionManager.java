/*
 * Common contract for the JDBC and JTA managers: begin, then commit or rollback.
 */
package fenlevex.service.transaction;

public interface TransactionManager {

	public void begin();

	public void commit();

	public void rollback();
}
