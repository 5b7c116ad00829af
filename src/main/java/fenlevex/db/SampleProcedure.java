package fenlevex.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Derby 저장 프로시저 예제 (WEB-INF/fenlevex/db/create-tables.sql 의 FX_SAMPLE_ITEM_COUNT, BLD sample/dbms/itemCount).
 */
public class SampleProcedure
{
	/**
	 * @param namePrefix 이름 앞부분
	 * @param count OUT: 이름이 namePrefix 로 시작하는 FX_SAMPLE_ITEM 건수
	 */
	public static void countItem(String namePrefix, int[] count) throws SQLException
	{
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM FX_SAMPLE_ITEM WHERE NAME LIKE ?");
		try
		{
			pstmt.setString(1, namePrefix + "%");
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			count[0] = rs.getInt(1);
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
	}
}
