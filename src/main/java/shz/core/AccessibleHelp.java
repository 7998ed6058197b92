/*
 * Finds which concrete class a subclass binds to a named type parameter of a generic superclass.
 * It walks the superclass chain from the subclass upward and records each type variable's binding
 * as it goes.
 */
package shz.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * 反射帮助
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取子类绑定到父类泛型参数的类型
     *
     * @param cls        子类
     * @param superClass 父类
     * @param name       父类泛型参数名
     * @param <T>        the type parameter
     * @return {@link Class}, 未绑定具体类时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superClass, String name) {
        // Maps each superclass type variable to its argument as seen from cls. Because the walk
        // starts at cls, a lower class's bindings are already stored when a higher class passes
        // its own variable on.
        Map<Type, Type> bound = new HashMap<>();
        for (Class<?> c = cls; c != null && c != superClass; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                TypeVariable<?>[] variables = c.getSuperclass().getTypeParameters();
                Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
                for (int i = 0; i < variables.length; ++i) {
                    // An argument that is a type variable bound further down is replaced by that
                    // binding. For Sub extends Mid<Echo> and Mid<X> extends Base<City, X>, the
                    // first step stores X to Echo, and the second stores Base's second variable to
                    // Echo rather than to X.
                    bound.put(variables[i], bound.getOrDefault(arguments[i], arguments[i]));
                }
            }
        }
        for (TypeVariable<?> variable : superClass.getTypeParameters()) {
            if (variable.getName().equals(name)) {
                Type type = bound.get(variable);
                // A parameterized binding such as List<String> yields its raw class List. A
                // wildcard, an array, a still-unbound variable, or a cls that never reaches
                // superClass yields null.
                if (type instanceof ParameterizedType) {
                    type = ((ParameterizedType) type).getRawType();
                }
                return type instanceof Class ? (Class<T>) type : null;
            }
        }
        return null;
    }
}
