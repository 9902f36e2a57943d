/*
 * Feeds entries through one queue to a single dispatcher thread, which hands each entry to a
 * thread pool or, when there is no pool, runs it itself. execute adds to the queue. The dispatcher
 * loop takes entries until started turns false or a newer dispatcher replaces it. comsumeTask is
 * the step subclasses override to change how an entry reaches the pool. stopAction clears the
 * queue, shuts down the pool and interrupts the dispatcher.
 */
package sacred.alliance.magic.core.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 带有线程池的实现<br>但是对所有任务队列只有一个<br>适用于负责任务量不大<br>处理比较安全的任务<br>
 * 
 */
public class PooledExecutor<T> extends AbstractExecutor<T>
{
    protected BlockingQueue<T> queue         = null;
    /**
     * A capacity of 0 or below gives an unbounded queue. With a bound, execute throws
     * IllegalStateException once the queue is full.
     */
    private int                queueCapacity = 1000;
    private ThreadPoolExecutor threadPool    = null;
    private int                corePoolSize  = 16;
    private int                maximumPoolSize = 100;
    private long               keepAliveMillisTime = 60000;
    private String             threadName    = this.getClass().getSimpleName();
    private volatile Thread    task;

    public PooledExecutor()
    {
    }

    protected void startAction()
    {
        if (queueCapacity > 0)
            queue = new LinkedBlockingQueue<T>(queueCapacity);
        else
            queue = new LinkedBlockingQueue<T>();
        // A pool is built only when core is at least 1 and max above 1; otherwise entries run on
        // the dispatcher. The SynchronousQueue holds nothing, so once maximumPoolSize threads are
        // busy, CallerRunsPolicy runs the task on the dispatcher, which stops taking from the
        // queue until that task ends.
        if (corePoolSize >= 1 && maximumPoolSize > 1)
        {
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveMillisTime, TimeUnit.MILLISECONDS,
                                                new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
        }
        // task is assigned before start, so the new thread passes its own identity check in the
        // loop.
        task = new Thread(new Task());
        task.setName(this.threadName);
        task.start();
    }

    public void monitorPrint()
    {
        logger.info(threadName + " queueSize=" + this.size());
    }

    protected void stopAction()
    {
        if (null != queue)
        {
            queue.clear();
        }
        if (null != threadPool)
            threadPool.shutdown();
        // wakes the dispatcher from take, so that it sees the stop
        if (null != task)
            task.interrupt();
    }

    @Override
    public void execute(final T entry)
    {
        // Before startAction the queue is null, so execute throws NullPointerException.
        queue.add(entry);
    }

    protected void comsumeTask(final ThreadPoolExecutor threadPool, final T entry)
    {
        threadPool.execute(new Runnable()
        {
            public void run()
            {
                mainAction(entry);
            }
        });
    }

    private class Task implements Runnable
    {
        @Override
        public void run()
        {
            // a dispatcher that a restart has replaced ends too
            while (started.get() && Thread.currentThread() == task)
            {
                try
                {
                    T entry = queue.take();
                    if (null == entry)
                        continue;
                    if (null == threadPool)
                    {
                        mainAction(entry);
                    } else
                    {
                        comsumeTask(threadPool, entry);
                    }
                } catch (InterruptedException ex)
                {
                    // stopAction's wake-up; the loop ends once started is false
                } catch (Exception ex)
                {
                    // Other exceptions are logged, and the dispatcher goes on to the next entry.
                    logger.error("", ex);
                }
            }
        }
    }

    public void setQueueCapacity(int queueCapacity)
    {
        this.queueCapacity = queueCapacity;
    }

    public void setCorePoolSize(int corePoolSize)
    {
        this.corePoolSize = corePoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize)
    {
        this.maximumPoolSize = maximumPoolSize;
    }

    public void setKeepAliveMillisTime(long keepAliveMillisTime)
    {
        this.keepAliveMillisTime = keepAliveMillisTime;
    }

    public void setThreadName(String threadName)
    {
        this.threadName = threadName;
    }

    public int size()
    {
        // Returns 0 before the first start.
        if (null == queue)
            return 0;
        return queue.size();
    }

    @Override
    public void addCumulate(String key)
    {
    }
}
