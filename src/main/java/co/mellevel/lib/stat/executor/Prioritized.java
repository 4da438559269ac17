package co.mellevel.lib.stat.executor;

/**
 * 任务优先级接口
 */
public interface Prioritized {
    /**
     * 返回任务优先级
     */
    int getPriority();
}
