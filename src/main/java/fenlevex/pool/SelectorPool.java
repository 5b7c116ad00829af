package fenlevex.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scheduling 로직과 subthread를 관리하는 클래스
 * @see fenlevex.pool.Selector
 */
public final class SelectorPool extends ThreadGroup {
	
	private static final int MAX_QUEUE_SIZE=Integer.MAX_VALUE/1000;
	private long executeTimeout = 30000;
	private String name;
	private boolean isWork=false;
	private int threadPriority = Thread.NORM_PRIORITY;
	private int initPoolSize = 1;
	private int maxPoolSize = 1;
	private AtomicInteger poolSize = new AtomicInteger(0);
	private BlockingQueue<SelectorBasket> jobQueue;
	private AtomicInteger runningCount = new AtomicInteger(0);
	private List<PoolingThread> threads = new ArrayList<PoolingThread>();
	private LazyAdder lazyAdder;
	
	/**
	 * 쓰레드풀 생성
	 * @param name 쓰레드풀 이름
	 * @param initPoolSize 초기 쓰레드 개수
	 * @param maxPoolSize 최대 쓰레드 개수
	 */
	public SelectorPool(String name, int initPoolSize, int maxPoolSize){
		this(name, initPoolSize, maxPoolSize, Thread.NORM_PRIORITY, 30000);
	}
	
	/**
	 * 쓰레드풀 생성
	 * @param name 쓰레드풀 이름
	 * @param initPoolSize 초기 쓰레드 개수
	 * @param maxPoolSize 최대 쓰레드 개수
	 * @param threadPriority 쓰레드 우선순위 (Thread.MAX_PRIORITY, Thread.NORM_PRIORITY, Thread.MIN_PRIORITY)
	 * @param executeTimeout ExcuteLimit Timeout (milisecond)
	 */
	public SelectorPool(String name, int initPoolSize, int maxPoolSize, int threadPriority, long executeTimeout){
		super("SelectorPool");		
		this.name = "fenlevex.pool.SelectorPool["+name+"]";
		this.initPoolSize = initPoolSize;
		this.maxPoolSize = maxPoolSize;
		this.threadPriority = threadPriority;
		this.executeTimeout = executeTimeout;
		jobQueue = new LinkedBlockingQueue<SelectorBasket>(MAX_QUEUE_SIZE);
		isWork = true;
		lazyAdder = new LazyAdder(this);
		lazyAdder.start();
		for(;increasePoolThread() && this.poolSize.get() < this.initPoolSize;){
		}
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public int getRunningObjectCount() {
		return runningCount.get();
	}

	public int getPoolThreadSize() {
		return poolSize.get();
	}
	
	public int getJobQueueSize(){
		return jobQueue.size();
	}

	/**
	 * @param sel 해당 selector를 selecting 하는 job을 추가한다
	 * @return 추가된 selector의 selection 처리는 non-blocking으로 수행된다. add의 리턴값은 단순히 selector 추가의 성공 여부를 나타냄
	 */
	public boolean addSelector(Selector sel){
		return addSelector(new SelectorBasket(sel));
	}
	
	public boolean addSelector(Selector sel, long delayTime){
		SelectorBasket sb = new SelectorBasket(sel);
		sb.setDelayTime(delayTime);
		return addSelector(sb);
	}
	
	/**
	 * @param sel 해당 selector를 selecting 하는 job을 추가한다
	 * @param waitForInsert selector 추가를 기다릴지 여부를 지정한다. true일 경우 selector를 추가하기 위한 queue의 공간이 없어 conjestion 현상이 게속될 경우 InterruptedException이 발생할 수 있음
	 * @return 추가된 selector의 selection 처리는 non-blocking으로 수행된다. add의 리턴값은 단순히 selector 추가의 성공 여부를 나타냄
	 */
	public boolean addSelector(Selector sel, boolean waitForInsert) throws InterruptedException{
		return addSelector(new SelectorBasket(sel), waitForInsert);
	}
	
	private boolean addSelector(SelectorBasket selBasket){
		boolean result = jobQueue.add(selBasket);
		if(result){
			runningCount.incrementAndGet();
			int sz = jobQueue.size();
			if(sz>1000){
				checkPoolThread();
			}			
		}else{
			checkPoolThread();
		}
		return result;
	}
	
	private boolean addSelector(SelectorBasket selBasket, boolean waitForInsert) throws InterruptedException{
		if(waitForInsert){ //blocking until selBasket is added
			jobQueue.put(selBasket);
			runningCount.incrementAndGet();
			int sz = jobQueue.size();
			if(sz>1000){
				checkPoolThread();
			}			
			return true;
		}else{
			return addSelector(selBasket);
		}
	}
	
	/**
	 * 새로운 일을 받지 않고, pool의 쓰레드들이 종료되기를 기다린 뒤 pool을 종료한다.
	 */
	public void stopTask(){
		isWork = false;
		int count = 0;
		while (poolSize.get() > 0) {
			waiting(10);
			if (++count > 1000) {
				break;
			}
		}

		try {
			super.destroy();
		} catch (IllegalThreadStateException ite) {
		}		
	}

	private void waiting(long t){
		try{Thread.sleep(t);}catch(InterruptedException e){}
	}
	
	/**
	 * 현재 큐에 들어와 있는 작업이 완료될 때까지 기다린다.
	 * @param timeout waiting time (miliseconds)
	 */
	public void waitingJob(long timeout){
		try{
			Thread.sleep(500);
			for (int i = 0; i < timeout / 100; i++) {
				if (getRunningObjectCount() > 0) {
					Thread.sleep(100);
					continue;
				} else if (getRunningObjectCount() == 0 && jobQueue.size() == 0) {
					break;
				}
			}
		}catch(Exception e){}
		long waitStart = System.currentTimeMillis();
		for(PoolingThread t : threads){
			t.interrupt();
		}
		while(runningCount.get() > 0){
			waiting(100);
			long gap = System.currentTimeMillis()-waitStart;
			if(gap > timeout && timeout > 0){
				break;
			}
		}
		long waitEnd = System.currentTimeMillis();
		long gap = waitEnd-waitStart;
		if(gap > 0){
			System.out.println(name + " wait time(milisecond) for async job : " + gap);
		}
	}
	
	/**
	 * 현재 큐에 들어와 있는 작업이 완료되기까지 기다린 후, 새로운 일을 받지 않고, pool을 종료한다.
	 * @param timeout waiting job timeout (miliseconds)
	 */
	public void stopWaitingJob(long timeout){
		waitingJob(timeout);
		stopTask();
	}
	
	private synchronized boolean increasePoolThread(){
		int crnPoolSize = poolSize.get();
		if(crnPoolSize<maxPoolSize){
			PoolingThread thread = new PoolingThread(this, threadPriority);
			threads.add(thread);
			poolSize.addAndGet(1);
			thread.setDaemon(true);
			if (crnPoolSize < 2 && maxPoolSize > 2)
				thread.setPackageFilter("fenlevex,corelogic,coreview");
			thread.start();
			return true;
		}
		return false;
	}
	
	private synchronized boolean decreasePoolThread(){
		if(poolSize.get() > initPoolSize){
			try{
				PoolingThread thread = threads.get(0);
				thread.stopTask();
				return true;
			}catch(Exception e){
			}
		}
		return false;
	}

	private synchronized boolean decreasePoolThread(PoolingThread t){
		poolSize.addAndGet(-1);
		return threads.remove(t);
	}
	
	private synchronized void checkPoolThread(){
		for(PoolingThread t : threads){
			if(t.isLongtermExecute()){
				t.stopTask();
			}
		}
	}
	
	private static class PoolingThread extends Thread {

		private SelectorPool parent;
		private boolean isWork = false;
		private int timeoutCount = 0;
		private int stoplessCount = 0;
		// 마지막 작업시간. executeTimeout 이상 지나면 long-execute 쓰레드로 처리함
		private long lastWorkTime = 0;
		private String id;
		private String packageFilter = null;

		public PoolingThread(SelectorPool parent, int threadPriority) {
			super(parent, "fenleVex:SelectorThreadPool-"+parent.poolSize);
			this.parent = parent;
			id = "fenleVex:SelectorThreadPool-"+parent.poolSize;
			setPriority(threadPriority);
		}
		
		private void stopTask() {
			isWork = false;
			interrupt();
		}

		private boolean isWorking() {
			if (!parent.isWork) {
				return false;
			}
			if (!isWork) {
				return false;
			}
			return true;
		}
		
		public void setPackageFilter(String packageFilter) {
			this.packageFilter = packageFilter;
		}

		// filter가 지정된 경우, selector 클래스의 최상위 패키지가 filter에 포함될 때만 처리
		public boolean isProcessing(Selector selector) {
			if (packageFilter == null)
				return true;
			
			String clssNm = selector.getClass().getName();
			int p = clssNm.indexOf(".");
			String firstPackageName = clssNm.substring(0, p);
			if (packageFilter.indexOf(firstPackageName) >= 0)
				return true;
			else
				return false;			
		}
		
		// 마지막 작업시간 이후 executeTimeout을 넘긴 쓰레드는 long-execute 쓰레드로 판단함
		public boolean isLongtermExecute(){
			if (lastWorkTime < 1 || parent.executeTimeout < 0){
				return false;
			}
			long sinceLastWork = System.currentTimeMillis() - lastWorkTime;
			if (sinceLastWork > parent.executeTimeout) {
				System.err.println(id + " delay " + sinceLastWork + " " + parent.executeTimeout + " " + lastWorkTime);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void run() {
			isWork = true;
			while(isWorking()){
				try {
					SelectorBasket selBasket = parent.jobQueue.poll(1, TimeUnit.SECONDS);
					lastWorkTime = System.currentTimeMillis();
					if (selBasket == null) {
						timeoutCount++;
						stoplessCount = 0;
					} else {
						timeoutCount = 0;
						stoplessCount++;
						long delaytime = 0;
						Selector slc = selBasket.getSelector();
						if (isProcessing(slc)) {
							if (selBasket.isExecute()) {
								try {
									while ((delaytime = slc.runSelectJob()) == Selector.RUN_INSTANTLY) {/* RUN_INSTANTLY이면 즉시 다시 실행 */
									}
								} finally {
									parent.runningCount.decrementAndGet();
								}
								if (delaytime >= 0) {
									//Selector가 END_JOB이 아니면, delaytime 만큼 기다린 뒤 다시 수행
									selBasket.setDelayTime(delaytime);
									parent.addSelector(selBasket);
								}
							} else {
								timeoutCount++;
								stoplessCount = 0;
								parent.runningCount.decrementAndGet();
								parent.lazyAdder.addSelectorBasket(selBasket);
							}
						} else {
							parent.jobQueue.add(selBasket);
						}
					}

					if (timeoutCount > 10) {
						parent.decreasePoolThread();
						timeoutCount = 0;
					} else if (stoplessCount > 1000) {
						parent.increasePoolThread();
						stoplessCount = 0;
					}
				} catch (InterruptedException ite) {
					// interrupted while waiting on the queue: no job was taken, so runningCount stays
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			parent.decreasePoolThread(this);
		}
	}
	
	private static class SelectorBasket{
		private Selector selector;
		private long delayTime = 0;
		private long checkTime;
		private SelectorBasket(Selector selector) {
			this.selector=selector;
		}
		
		private boolean isExecute(){
			if(delayTime == 0){
				return true;
			}else if(checkTime <= System.currentTimeMillis()){
				return true;
			}else{
				return false;
			}
		}
		
		private void setDelayTime(long delayTime){
			this.delayTime = delayTime;
			this.checkTime = System.currentTimeMillis() + delayTime;
		}
		
		private Selector getSelector(){
			return this.selector;
		}		
	}
	
	private static class LazyAdder extends Thread{
		private SelectorPool pool;
		private BlockingQueue<SelectorBasket> addList = new LinkedBlockingQueue<SelectorBasket>();
		LazyAdder(SelectorPool pool){
			this.pool = pool;
		}
		
		void addSelectorBasket(SelectorBasket sb){
			addList.add(sb);
		}
		
		public void run(){
			while(pool.isWork){
				try{
					SelectorBasket sb = addList.poll(1, TimeUnit.SECONDS);
					if(sb != null){
						if(sb.checkTime <= System.currentTimeMillis()){
							pool.addSelector(sb);
						}else{
							addList.add(sb);
							Thread.sleep(10);
						}
					}
				}catch(Exception e){
					try{Thread.sleep(200);}catch(Exception ee){}
				}
			}
			addList.clear();
		}
	}
}
