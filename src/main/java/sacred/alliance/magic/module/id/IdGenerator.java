package sacred.alliance.magic.module.id;

/**
 * Id 产生器接口
 * 
 * 
 */
public interface IdGenerator<T>
{

    /**
     * 返回当前的id
     * 
     * @return
     * @throws GetIdFailException
     *             ,该异常表示,该ID从逻辑上所无效
     */
    public T currentId() throws Exception;

    /**
     * 返回下一个id
     * 
     * @return
     * @throws GetIdFailException
     *             ,该异常表示,该ID从逻辑上所无效
     */
    public T nextId() throws Exception;

    /**
     * Id 产生器初始化, 如果需要先去配置文件中去读某些初值,则应该在该函数中完成
     * 
     * @throws Exception
     */
    public void start() throws Exception;

    /**
     * Id 产生器停止,在服务器正常关闭之前调用 这里应该保留一些信息, 在start()中如果想利用一些信息的话, 应该在stop()中将信息保存起来
     * 
     * @throws Exception
     */
    public void stop() throws Exception;

    /**
     * The implementations here all return 0; the interface gives the value no meaning.
     */
    public int getStatus();

}
