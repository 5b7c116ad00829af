package fenlevex.data.schema;

public interface DataType
{
	/** 비즈니스 데이터가 사용되는 스코프 정의 */
	/** 용도. 어느 입력 이나 출력 의 스키마에 상관없이 사용 */
	public static int ANY 		= 0 ;
	/** 용도. 입력 값을 저장 */
	public static int INPUT 	= 1 ;
	/** 용도. 출력 값을 저장 */
	public static int OUTPUT 	= 2 ;

	/** 스코프 분류를 안할 경우 */
	public static String PUBLIC_ACCESS_STR = "public" ;
	public static String PRIVATE_ACCESS_STR = "private" ;
	
	public static short PUBLIC_ACCESS = 1 ;
	public static short PRIVATE_ACCESS = 0 ;
}
