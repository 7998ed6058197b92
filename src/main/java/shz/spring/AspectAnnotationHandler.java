/*
 * Spring AOP advisor that is also its own advice: a subclass supplies interceptors, each bound to
 * one annotation type, and any method carrying one of those annotations is wrapped. On a call, the
 * matching interceptors run in list order. Each one gets a supplier that continues the chain from
 * the next entry, and the last link calls the real method. The list is read only in
 * afterPropertiesSet, so matches and invoke rely on that callback having run first.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.beans.factory.InitializingBean;

import shz.core.AccessibleHelp;
import shz.core.PRException;

/**
 * 切面注解处理
 */
public abstract class AspectAnnotationHandler extends StaticMethodMatcherPointcutAdvisor implements MethodInterceptor, InitializingBean {
    /**
     * Null until afterPropertiesSet runs. List order sets the nesting: an earlier entry wraps
     * every later one that also matches.
     */
    private List<InterceptorInfo<?>> infos;

    protected AspectAnnotationHandler() {
        // Registering this as the advice makes the pointcut and the interceptor the same bean.
        setAdvice(this);
    }

    @Override
    public void afterPropertiesSet() {
        infos = interceptorInfoList();
    }

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        // Only annotations present on the Method object count; targetClass is not consulted.
        return infos.stream().anyMatch(info -> method.isAnnotationPresent(info.cls));
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        return proceed(invocation, 0);
    }

    /**
     * 从第 from 个拦截器起依次调用匹配的拦截器,最后调用方法本身
     */
    private Object proceed(MethodInvocation invocation, int from) throws Throwable {
        Method method = invocation.getMethod();
        // Example: infos [A, B, C] and a method annotated with A and C. A runs with a supplier
        // that resumes at index 1, B is skipped, C runs, and C's supplier resumes at 3 and reaches
        // invocation.proceed().
        for (int i = from; i < infos.size(); ++i) {
            if (method.isAnnotationPresent(infos.get(i).cls)) {
                // A separate final local is needed because the lambda cannot capture the changing
                // loop variable i.
                int next = i + 1;
                return infos.get(i).invoke(method, invocation.getArguments(), () -> {
                    try {
                        return proceed(invocation, next);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw PRException.of(t);
                    }
                });
            }
        }
        // Reached when no entry from index from onward matches, including when from equals
        // infos.size().
        return invocation.proceed();
    }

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
        /**
         * Resolved per instance from the runtime subclass's binding of type variable A; matches
         * and proceed test method annotations against it.
         */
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
