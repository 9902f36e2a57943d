/*
 * Hands out consecutive int ids under a lock, counting up from startIndex and negating them when
 * positive is false. start() applies the configured sign and resets the counter, so it must run
 * after the setters and before nextId().
 */
package sacred.alliance.magic.module.id;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 内置ID生成器 可以从0也可以从负数开始
 * 
 * 
 */
public class IntegerIdGenerator implements IdGenerator<Integer>
{
    private Lock lock = new ReentrantLock();

    private boolean positive = true;// true表示 id从0-maxIntegerId, false表示从minIntegerId-0

    private int startIndex = 0;

    /**
     * Field initialisation copies startIndex while it is still 0, so only start() picks up a
     * configured value.
     */
    private long currentIndex = startIndex;

    private int sign = 1;

    public Integer currentId() throws Exception
    {
        try
        {
            lock.lock();
            return sign * (int) currentIndex;

        }
        finally
        {
            lock.unlock();
        }
    }

    public Integer nextId() throws Exception
    {
        lock.lock();
        try
        {
            // The counter is a long, so passing Integer.MAX_VALUE can be detected before the cast.
            // It then restarts at startIndex, and that value itself is returned next.
            currentIndex = currentIndex + 1;
            if (currentIndex > Integer.MAX_VALUE) currentIndex = startIndex;
            return sign * (int) currentIndex;

        }
        finally
        {
            lock.unlock();
        }

    }

    /**
     * id 初始化的 地方
     */
    public void start() throws Exception
    {
        // With positive false and startIndex 0, nextId() returns -1, -2, and so on.
        if (!isPositive()) sign = -1;
        currentIndex = startIndex;

    }

    public void stop() throws Exception
    {
    }

    public boolean isPositive()
    {
        return positive;
    }

    public void setPositive(boolean positive)
    {
        this.positive = positive;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    @Override
    public int getStatus()
    {
        return 0;
    }

}
