/**
 * 常量接口
 */
interface Shared
        extends TextMetrics {
}
