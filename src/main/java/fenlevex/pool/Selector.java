package fenlevex.pool;

/**
 * SelectorPool에서 스케줄링되어 실행되는 작업 객체.
 * 코어프레임의 서브스레드 관리 기능들은 thread 생성 및 소멸 로직을 Selector에서 처리하지 않는다.
 * @see fenlevex.pool.SelectorPool
 */
public interface Selector {
	/**
	 * 더 이상 실행할 필요가 없을 때 리턴하여 종료함
	 */
	public static final long END_JOB = -1;

	/**
	 * Selector가 실행되는 즉시 다시 처리가 필요할 경우 사용함
	 */
	public static final long RUN_INSTANTLY = 0;
	
	/**
	 * Selector로 작성된 스케줄링 호출
	 * 
	 * @return 리턴값은 다시 run이 호출될 때까지 sleep 해야 하는 시간 (miliseconds)
	 * @throws InterruptedException 스케줄링 관련 처리 중 오류가 발생했을 때 예외 처리 사용.
	 * 예외가 catch되면 해당 Selector는 다시 실행되지 않는다.
	 */
	public long runSelectJob() throws InterruptedException;
}
