package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import shz.core.AccessibleHelp;

/**
 * 切面注解处理
 */
public abstract class AspectAnnotationHandler {
    /**
     * 拦截器信息列表
     *
     * @return {@link List}<{@link InterceptorInfo}<?>>
     */
    protected abstract List<InterceptorInfo<?>> interceptorInfoList();

    /**
     * 拦截器信息
     *
     * @param <A> the type parameter
     */
    protected static abstract class InterceptorInfo<A extends Annotation> {
        final Class<A> cls = AccessibleHelp.getParameterizedType(getClass(), InterceptorInfo.class, "A");

        /**
         * 调用
         *
         * @param method  方法
         * @param args    参数
         * @param handler 处理者
         * @return {@link Object}
         */
        public abstract Object invoke(Method method, Object[] args, Supplier<Object> handler);
    }
}
