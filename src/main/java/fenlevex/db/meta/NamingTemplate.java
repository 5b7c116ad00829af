package fenlevex.db.meta;

public interface NamingTemplate {
	/**
	 * 論理名を取得
	 *
	 * @param dbColumnName
	 *            DBカラム名
	 * @return 論理名
	 */
	public abstract String getLabel(String dbColumnName);

	/**
	 * コーディング名を取得
	 *
	 * @param dbColumnName
	 *            DBカラム名
	 * @return コーディング名
	 */
	public abstract String getJavaCodeName(String dbColumnName);
}
