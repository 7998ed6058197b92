package shz.spring;

import org.springframework.core.env.Environment;

/**
 * Bean 容器,持有运行中的 Spring 环境
 */
public class BeanContainer {
    private static Environment environment;

    public BeanContainer(Environment environment) {
        // The constructor writes a static field, so the last container built wins across contexts.
        BeanContainer.environment = environment;
    }

    /**
     * 解析表达式中的 ${…} 占位符
     *
     * @param expression 表达式
     * @return {@link String}, null 时为 null
     */
    public static String getExpressionProperty(String expression) {
        // Before any container exists environment is null, and a non-null expression throws
        // NullPointerException.
        return expression == null ? null : environment.resolvePlaceholders(expression);
    }
}
