/*
 * Runs entries on a thread pool while keeping entries that share a key from running at the same
 * time, in the order they arrive. comsumeTask asks the support object built in startAction for
 * each entry's key. The first entry for a key creates a list in events and starts a Task. Later
 * entries either join that list or, when busyIgnore is set, go only to the notify object. The Task
 * drains its key's list one entry at a time and removes the key once the list is empty, all under
 * the one shared lock.
 */
package sacred.alliance.magic.core.executor;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * 带有独占性质的executor<br>实现Action之间的互斥<br>定义了一个主逻辑<br>和一个IGNORE_NOTIFY状态(这两个是一组参数)<br>在主逻辑之中，针对unique的类型进行一定限制<br>并且对于IgnoreNotify 中过的元素，进行指定操作
 * 
 */
public class MonomerSafedExecutor<T> extends PooledExecutor<T>
{
    /**
     * Maps each key that has a running Task to the entries waiting behind it; while a key is
     * present, a Task owns it.
     */
    private Map<String, LinkedList<T>>                  events                  = new ConcurrentHashMap<String, LinkedList<T>>();
    private MonomerSafeSupport<T>    monomerSafeSupport;
    /**
     * Guards events and its lists together. The Task gets this same lock, so checking, adding,
     * popping and removing a key each happen as one step.
     */
    private Lock                           lock                    = new ReentrantLock();
    private Class                                       monomerSafeSupportClass = null;
    private boolean                                     busyIgnore              = false;
    private BusyIgnoreNotify<T>         busyIgnoreNotify;
    private Class                                       busyIgnoreNotifyClass   = null;

    public int getEventKeyNum()
    {
        // Counts keys that have a running Task, not entries waiting in their lists.
        return events.size();
    }

    /**
     * 单独的反射 没有用asm
     * 
     * @param monomerSafeSupportClass
     */
    public void setMonomerSafeSupportClass(Class monomerSafeSupportClass)
    {
        this.monomerSafeSupportClass = monomerSafeSupportClass;
    }

    public void setBusyIgnore(boolean busyIgnore)
    {
        this.busyIgnore = busyIgnore;
    }

    public void setBusyIgnoreNotifyClass(Class busyIgnoreNotifyClass)
    {
        this.busyIgnoreNotifyClass = busyIgnoreNotifyClass;
    }

    protected void startAction()
    {
        if (null == monomerSafeSupportClass)
            throw new RuntimeException("MonomerSafedExecutor must set the monomerSafeSupportClass");
        try
        {
            // newInstance needs a public no-argument constructor; if it fails, start stops with a
            // RuntimeException.
            monomerSafeSupport = (MonomerSafeSupport<T>) monomerSafeSupportClass.newInstance();
        } catch (Exception ex)
        {
            throw new RuntimeException("newInstance for " + monomerSafeSupportClass + " failure", ex);
        }
        // Without busyIgnore, or without a notify class, busyIgnoreNotify stays null, and
        // IgnoreNotifyTask then does nothing with the entries it is given.
        if (this.busyIgnore && null != busyIgnoreNotifyClass)
        {
            try
            {
                busyIgnoreNotify = (BusyIgnoreNotify<T>) busyIgnoreNotifyClass.newInstance();
            } catch (Exception e)
            {
                throw new RuntimeException("newInstance for " + busyIgnoreNotifyClass + " failure", e);
            }
        }
        // The support objects are built before the parent starts its dispatcher, so no entry
        // reaches getKey while monomerSafeSupport is still null.
        super.startAction();
    }

    protected void stopAction()
    {
        super.stopAction();
        events.clear();
        monomerSafeSupport = null;
        // Clearing the class means setMonomerSafeSupportClass must be called again before a
        // restart, or startAction throws.
        monomerSafeSupportClass = null;
    }

    protected void comsumeTask(final ThreadPoolExecutor threadPool, final T entry)
    {
        String key = this.getKey(entry);
        // A null or blank key skips the mutual exclusion, and the entry runs like an unkeyed task
        // of the parent.
        if (null == key || 0 == key.trim().length())
        {
            super.comsumeTask(threadPool, entry);
            return;
        }
        boolean doTask = false;
        lock.lock();
        try
        {
            // Example: A1 with key "a" creates the list [A1] and starts a Task, which pops A1 and
            // leaves []. A2 with key "a", arriving while A1 runs, is appended to give [A2]. The
            // same Task picks A2 up after A1 finishes.
            if (!events.containsKey(key))
            {
                LinkedList<T> list = new LinkedList<T>();
                list.add(entry);
                events.put(key, list);
                doTask = true;
            } else
            {
                // With busyIgnore, an entry that arrives while its key is busy never runs
                // mainAction; it is only passed to the notify object on a pool thread.
                if (this.busyIgnore)
                    threadPool.execute(new IgnoreNotifyTask(entry));
                else
                    events.get(key).add(entry);
            }
        } finally
        {
            lock.unlock();
        }
        if (doTask)
        {
            // Executed after unlocking. If the pool's caller-runs policy runs the Task on this
            // thread, the lock is then not held through the whole drain.
            threadPool.execute(new Task(key, lock));
        }
    }

    private class IgnoreNotifyTask implements Runnable
    {
        private T entry;

        public IgnoreNotifyTask(T entry)
        {
            this.entry = entry;
        }

        @Override
        public void run()
        {
            if (null == this.entry || null == busyIgnoreNotify)
                return;
            busyIgnoreNotify.ignoreNotify(entry);
        }
    }

    private class Task implements Runnable
    {
        private String key;
        private Lock lock;

        public Task(String key, Lock lock)
        {
            this.key = key;
            this.lock = lock;
        }

        @Override
        public void run()
        {
            // Only the first pass pops here. Later passes reuse the entry popped by the same
            // locked step that checks for an empty list.
            T entry = null;
            while (true)
            {
                if (null == entry)
                {
                    lock.lock();
                    try
                    {
                        entry = pop(key);
                    } finally
                    {
                        lock.unlock();
                    }
                }
                done(entry);
                lock.lock();
                try
                {
                    // Popping and removing the key in one locked step means an entry added by
                    // comsumeTask is either seen here or, once the key is gone, starts a new Task.
                    entry = pop(key);
                    if (null == entry)
                    {
                        events.remove(key);
                        break;
                    }
                } finally
                {
                    lock.unlock();
                }
            }
        }
    }

    private String getKey(T entry)
    {
        return monomerSafeSupport.getKey(entry);
    }

    private T pop(String key)
    {
        LinkedList<T> list = events.get(key);
        // A missing or empty list gives null, which done skips and the loop treats as the end.
        if (null == list || 0 == list.size())
            return null;
        return list.pop();
    }

    private void done(T entry)
    {
        try
        {
            // Exceptions from mainAction are logged, so one failing entry does not end the drain
            // of its key.
            if (null != entry)
                mainAction(entry);
        } catch (Exception ex)
        {
            logger.error("", ex);
        }
    }
}
