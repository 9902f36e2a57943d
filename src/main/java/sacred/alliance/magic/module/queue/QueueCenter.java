package sacred.alliance.magic.module.queue;

/**
 * Queue of entries handled up to a capacity, reporting queue positions.
 */
public interface QueueCenter<T> {


    /**
     * 添加到队列中
     * @param entry
     * @return 返回处理中或者排队序号  0:处理中或当前任务无需排队
     */
    int put(T entry);


    /**
     * 获取所在队列位置
     * @param entry
     * @return 排队序号 0:处理中或当前任务无需排队
     */
    int get(T entry);


    /**
     * 是否为优先级对象
     * @return
     *         true:优先级对象
     *         false:非优先级
     */
    boolean isPriority(T entry);


    /**
     * True while the entry's key is waiting or being processed.
     */
    boolean isInQueueCenter(T entry);

    /**
     * 获取可处理的最大能力
     * @return
     */
    int getMaxProcessCapability();

    /**
     * 设置最大处理能力
     * @param processCapability
     */
    void setMaxProcessCapability(int processCapability);

    /**
     * Entries with equal keys share one tracking record.
     */
    String getKey(T entry);


    /**
     * 排队人数
     * @return
     */
    int queueingSize();

}
