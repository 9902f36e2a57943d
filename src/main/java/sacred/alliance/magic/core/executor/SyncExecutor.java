/*
 * Runs each entry on the calling thread through mainAction, with no queue or threads, so start and
 * stop do nothing and size is always 0.
 */
package sacred.alliance.magic.core.executor;

/**
 * 
 * 同步执行线程<br>用于实现同步<br>而不需要再去修改实现了
 * 
 */
public class SyncExecutor<T> extends AbstractExecutor<T>
{

    @Override
    protected void startAction()
    {

    }

    @Override
    protected void stopAction()
    {

    }

    @Override
    public void execute(T entry)
    {
        mainAction(entry);
    }

    public int size()
    {
        return 0;
    }
}
