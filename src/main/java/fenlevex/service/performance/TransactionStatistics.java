/*
 * Holds a list of transaction records, each with a timestamp and a response time, and derives a
 * rate over about the last five seconds. Reading the rate also prunes older records. Pruning stops
 * at the first recent record, so it assumes timestamps rise along the list. isOverLoad compares
 * the rate with a threshold using hysteresis. addCounting and getTPS are synchronized over the
 * shared list; isOverLoad updates its flag without locking.
 */
package fenlevex.service.performance;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TransactionStatistics implements Serializable {
    private LinkedList<TransactionInfo> transactionInfo;
    
    public TransactionStatistics() {
        transactionInfo = new LinkedList<TransactionInfo>();
    }
    
    public synchronized void addCounting(long time, long responseTime){
        transactionInfo.add(new TransactionInfo(time, responseTime));
    }
    
    public synchronized float getTPS(){
        int factor = 5; //second
        
        long t1 = System.currentTimeMillis();
        long preTime = t1-(1000*factor);
        
        long t2 = 0;
        try{
        // The loop ends by break at the first record inside the window, or by
        // NoSuchElementException from getFirst once the list is empty.
        for(TransactionInfo transactionInfo = this.transactionInfo.getFirst() ;
            transactionInfo != null;
            transactionInfo = this.transactionInfo.getFirst()){
            
            t2 = transactionInfo.getTransactionTime();
            
            
            if(t2 < preTime){ 
                this.transactionInfo.remove();
            }else{
                transactionInfo=null;
                break;
            }
        }
        }catch(NoSuchElementException nse){
            //end of list;
        }
        
        float tpm = this.transactionInfo.size(); // transactions remaining in the window
        // When the last examined record is over a second old, the rate is the count divided by
        // that age. For example, at t1=10000 with t2=7000, six records give 6/3.0 = 2.0.
        if(t2>0){
            long gap = t1 - t2;
            if(gap > 1000){
                float second = gap/1000F;
                return tpm/second;
            }
        }
        
        // Otherwise, including an empty list or a gap of one second or less, the count is divided
        // by the five-second window, so five records give 1.0.
        return this.transactionInfo.size()/ (float) factor;
    }
    
    
    private boolean isOverLoadFlag=false;
    private int maxTpm = 600;
    public void setMaxTpm(int maxTpm) {
        this.maxTpm = maxTpm;
    }

    public boolean isOverLoad(){
        float tpm = getTPS();
        if(!isOverLoadFlag){
            if(tpm > maxTpm){
                isOverLoadFlag=true;
            }
        }else{
            // Once tripped, the flag clears only below half the threshold. With 600, it sets above
            // 600 and resets below 300.
            if(tpm < (maxTpm/2.0F)){
                isOverLoadFlag=false;
            }
        }
        return isOverLoadFlag;
    }
    
    
    
    public static class TransactionInfo implements Serializable {
        private long transactionTime;
        private long responseTime;

        public TransactionInfo(long transactionTime, long responseTime) {
            this.transactionTime = transactionTime;
            this.responseTime = responseTime;
        }

        public long getTransactionTime() {
            return transactionTime;
        }

        public long getResponseTime() {
            return responseTime;
        }
    }
    
}
