/*
 * Keeps one monitor per key, created on demand while monitoring is enabled and added to the
 * application's selector pool. Each runSelectJob call samples the rate from the monitor's
 * TransactionStatistics. It tracks the maximum, the latest value and the average of up to the last
 * 3600 samples. While monitoring is disabled, getInstance returns null and runSelectJob returns -1
 * without sampling.
 */
package fenlevex.service.performance;

import fenlevex.CoreApplication;
import fenlevex.pool.Selector;
import fenlevex.util.CollectionFactory;

import java.util.LinkedList;
import java.util.Map;

public class PerformanceMonitor implements Selector {
    public static final String WEBPAGE = "webpage";
    public static final String BLD = "bld";
    
    private static Map<String,PerformanceMonitor> instanceMap = CollectionFactory.getDefaultMap();
    private static boolean isRunning = false; 
    private TransactionStatistics statistics;
    private float maxTps=0.0F;
    private float avgTps=0.0F;
    private float lastTps=0.0F;
    
    private LinkedList<Float> tpmList= new LinkedList<Float>();
    
    protected PerformanceMonitor(){
    }
    
    /**
     * Synchronized so that two threads asking for the same key create and register only one
     * monitor.
     */
    public synchronized static PerformanceMonitor getInstance(String key){
        if(!isRunning) return null;
        
        PerformanceMonitor monitor = instanceMap.get(key);
        if(monitor==null){
            monitor = new PerformanceMonitor();
            instanceMap.put(key, monitor);
            CoreApplication.getInstance().getSelectorPool().addSelector(monitor);
        }
        return monitor;
    }
    
    public static void enable(){
        isRunning=true;
    }
    
    public static void disable(){
        isRunning=false;
    }

    
    
    public TransactionStatistics getTransactionStatistics(){
        if(statistics==null){
            statistics = new TransactionStatistics(); 
        }
        return statistics;
    }

    private void check(){
        TransactionStatistics ts = getTransactionStatistics();
        float tpm = ts.getTPS();
        if(maxTps<tpm) maxTps=tpm;
        
        tpmList.add(tpm);
        // The sample list is capped at 3600, so the 3601st sample evicts the oldest and the
        // average covers at most the last 3600 checks.
        if(tpmList.size()>3600){
            tpmList.removeFirst();
        }
        Float[] tpms = tpmList.toArray(new Float[tpmList.size()]);
        
        float sum=0;
        for(float tps: tpms){
            sum+=tps;
        }
        // This never divides by zero because a sample was just added. For example, samples 2.0,
        // 4.0 and 6.0 give an average of 4.0.
        avgTps = sum/tpms.length;
        lastTps=tpm;
        
    }

    public float getMaxTPS() {
        return maxTps;
    }

    public float getAvgTPS() {
        return avgTps;
    }

    public float getCurrentTPS() {
        return lastTps;
    }

    public long runSelectJob() throws InterruptedException {
        if(!isRunning) return -1;
        check();
        return 1000;
    }
    
    
    
    
}
