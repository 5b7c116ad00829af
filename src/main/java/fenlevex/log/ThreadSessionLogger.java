package fenlevex.log;

/**
 * {@link ThreadSession}에 사용자 정의 로그를 지원.
 */
public interface ThreadSessionLogger {

    /**
     * 스레드 세션에 담겨질 사용자 정의 로그 아이디
     */
    String ID = "ID:ul";

    /**
     * 사용자 정의 로그 문구 반환
     */
    String getLogString();
}
