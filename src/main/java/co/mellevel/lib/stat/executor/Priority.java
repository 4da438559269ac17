/*
 * Task priority constants in declaration order: IMMEDIATE, HIGH, NORMAL, LOW, then priority.
 */
package co.mellevel.lib.stat.executor;

public enum  Priority {
    /**
     * 马上执行的
     */
    IMMEDIATE,
    /**
     * 高优先级
     */
    HIGH,
    /**
     * 默认优先级
     */
    NORMAL,
    /**
     * 低优先级
     */
    LOW,

    priority
}
