/*
 * Runs entries through a pipeline that limits how many are processed at once. put gives each entry
 * a ticket number in queueingMap and appends it to bufferQueue. A daemon consumer thread waits
 * until fewer than maxProcessCapability entries are in flight, takes the next entry and hands it
 * to the executor. The executor's finally callback lowers the in-flight count, signals the
 * consumer through the full condition and drops the key from processingSet. A ticket is
 * lastTakeFormBuffer plus the queued count plus one, and doProcess moves lastTakeFormBuffer to the
 * ticket of each entry it takes. setProcessExecutor must be called before start, since init
 * registers the callback on that executor.
 */
package sacred.alliance.magic.module.queue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Callback;
import sacred.alliance.magic.core.executor.Executor;

public abstract class AbstractQueueCenter<T> implements QueueCenter<T> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Lock lock = new ReentrantLock();
    /**
     * Guards queueingMap and processingSet together, so a key check sees queued and in-process
     * state as one consistent pair.
     */
    private final Lock statusLock = new ReentrantLock();
    /**
     * The consumer awaits this while the in-flight count is at capacity, and the finally callback
     * signals it.
     */
    private final Condition full = lock.newCondition();
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Counts entries handed to the executor whose finally callback has not yet run.
     */
    private AtomicInteger processingNum = new AtomicInteger(0);
    private int maxProcessCapability = 10;
    private Executor<T> processExecutor;
    private BlockingQueue<T> bufferQueue = new LinkedBlockingQueue<T>();
    /**
     * Ticket of the entry most recently taken from the buffer; get subtracts it from a stored
     * ticket to give a position.
     */
    private volatile int lastTakeFormBuffer = 0;
    private Map<String,Integer> queueingMap = new ConcurrentHashMap<String, Integer>();
    private Set<String> processingSet = new HashSet<String>();
    /**
     * The current consumer thread; ConsumerTask compares itself against it so that a replaced
     * consumer exits.
     */
    private volatile Thread task;

    public void setProcessExecutor(Executor<T> processExecutor) {
        this.processExecutor = processExecutor;
    }

    private class QueueCallback implements Callback<T>{

        private QueueCenter<T> center;

        public QueueCallback(QueueCenter<T> queueCenter){
            this.center = queueCenter;
        }

        @Override
        public void callback(T entry) {
            try {
                lock.lock();
                // The count is lowered first and then compared: with capacity 10 and 10 in flight,
                // it drops to 9, 10 > 9, and the waiting consumer is woken.
                if (maxProcessCapability > processingNum.decrementAndGet()) {
                    full.signal();
                }
            }finally {
                lock.unlock();
            }

            // 移除处理中标记
            try {
                statusLock.lock();

                String key = center.getKey(entry);
                processingSet.remove(key);
            }finally {
                statusLock.unlock();
            }

        }
    }


    protected void init() {
        // Without this callback the in-flight count would never fall, and the consumer would block
        // for good once capacity is reached.
        processExecutor.setFinallyCallback(new QueueCallback(this));

        task = new Thread(new ConsumerTask());
        task.setDaemon(true);
        task.start();
    }

    public void start(){
        // Only the call that flips the flag from false to true starts a consumer, so repeated
        // start calls do not create extra threads.
        if(started.compareAndSet(false,true)){
            init();
        }
    }

    public void stop(){
        // Clears the flag and wakes the consumer from a pending await or take, so that it leaves
        // its loop.
        if(started.compareAndSet(true,false)){
            task.interrupt();
        }
    }

    /**
     * 默认不具备插队功能
     * @param entry
     *            对象
     * @return 一直返回false
     */
    @Override
    public boolean isPriority(T entry){
        return false;
    }


    @Override
    public boolean isInQueueCenter(T entry) {
        try {
            statusLock.lock();
            String key = getKey(entry);
            return queueingMap.containsKey(key) || processingSet.contains(key);
        }finally {
            statusLock.unlock();
        }
    }


    /**
     *
     * @param entry
     *            处理对象
     * @return
     */
    @Override
    public int put(T entry){

        // 若为优先级对象，则插队处理
        if(isPriority(entry)){
            // Priority entries skip the buffer and the capacity wait, but doProcess still counts
            // them as in flight.
            doProcess(entry);
            return 0;
        }

        try{
            statusLock.lock();
            int queueingSize = queueingMap.size();

            boolean isFull = isProcessFull();

            int pos = 0;
            // [最后进入缓冲池的位置] - [上次取出的位置] = [排队人数]
            // 若不存在排队人数，不论是否满，则直接当前位置置为0
            // 若存在排队人数，则判断是否处理满 ，若满，则排队位置顺延序列
            if(queueingSize > 0 && isFull){
                // Example: with 3 keys queued and 10 of 10 slots busy, this returns 4; with a free
                // slot or an empty queue it returns 0.
                pos = queueingSize + 1;
            }

            // Example: with lastTakeFormBuffer 5 and 2 keys queued, the stored ticket is 8, so get
            // reports 3 until entries are taken.
            queueingMap.put(getKey(entry), lastTakeFormBuffer + queueingSize + 1);
            bufferQueue.add(entry);
            return pos;
        }finally {
            statusLock.unlock();
        }

    }

    @Override
    public int getMaxProcessCapability() {
        return maxProcessCapability;
    }


    @Override
    public void setMaxProcessCapability(int processCapability) {
        maxProcessCapability = processCapability;
    }

    private void doProcess(T entry){
        if (null != entry) {
            // The count rises before execution, so isProcessFull includes this entry at once.
            processingNum.incrementAndGet();

            // 存储处理中标记
            try {
                statusLock.lock();

                String key = getKey(entry);
                Integer pos = queueingMap.remove(key);
                if(null!=pos){
                    // A priority entry that was never put has no ticket and leaves
                    // lastTakeFormBuffer unchanged.
                    lastTakeFormBuffer=pos;
                }
                processingSet.add(key);
            }finally {
                statusLock.unlock();
            }

            processExecutor.execute(entry);
        }
    }

    private boolean isProcessFull(){
        return processingNum.get()>= maxProcessCapability;
    }

    private class ConsumerTask implements Runnable{

        @Override
        public void run() {
            // a consumer that a restart has replaced ends too
            while (started.get() && Thread.currentThread() == task){
                try {
                    lock.lock();
                    try {
                        // The count is checked again after each wakeup, spurious ones included.
                        while (processingNum.get() >= maxProcessCapability) {
                            // 等待处理完成，进行下一个任务
                            full.await();
                        }
                    }finally {
                        lock.unlock();
                    }

                    // Blocks while the buffer is empty; stop's interrupt releases it.
                    T entry = bufferQueue.take();

                    doProcess(entry);

                }catch (InterruptedException ex){
                    // stop's wake-up; the loop ends once started is false
                }catch (Exception ex){
                    logger.error("", ex);
                }

            }
        }
    }


    @Override
    public int get(T entry) {
        Integer pos = queueingMap.get(getKey(entry));
        if(null==pos)
            return 0;
        // Example: ticket 8 with lastTakeFormBuffer 6 gives 2; zero or negative results are
        // clamped to 0.
        int value = pos - lastTakeFormBuffer;
        return value>0?value:0;
    }

    @Override
    public int queueingSize() {
        // Counts only buffered entries, not those in flight.
        return bufferQueue.size();
    }
}
