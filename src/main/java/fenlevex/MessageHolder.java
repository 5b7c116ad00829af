/*
 * Looks up messages by group and code, and message lists by group.
 */
package fenlevex;

import java.util.List;

public interface MessageHolder {

	public abstract String getMessage(String grpCode, String code);

	public abstract List<String[]> getMessageList(String grpCode);

}
