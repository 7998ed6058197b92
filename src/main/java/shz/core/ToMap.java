package shz.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * 映射构建
 *
 * @param <K> the type parameter for 键
 * @param <V> the type parameter for 值
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(int initialCapacity) {
        // A negative capacity makes HashMap throw IllegalArgumentException.
        map = new HashMap<>(initialCapacity);
    }

    /**
     * 指定容量
     *
     * @param initialCapacity 初始容量
     * @param <K>             the type parameter
     * @param <V>             the type parameter
     * @return {@link ToMap}
     */
    public static <K, V> ToMap<K, V> get(int initialCapacity) {
        return new ToMap<>(initialCapacity);
    }

    /**
     * 构建可变映射
     *
     * @return {@link Map}
     */
    public Map<K, V> build() {
        // Returns the backing map itself, not a copy, so later changes are seen by every holder.
        return map;
    }

    /**
     * 以指定容量收集流,键重复时后者覆盖前者
     *
     * @param stream          流
     * @param keyMapper       键映射
     * @param valueMapper     值映射
     * @param initialCapacity 初始容量
     * @param <T>             the type parameter
     * @param <K>             the type parameter
     * @param <V>             the type parameter
     * @return {@link Map}
     */
    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends V> valueMapper, int initialCapacity) {
        Map<K, V> result = ToMap.<K, V>get(initialCapacity).build();
        // Later duplicates overwrite earlier ones, unlike Collectors.toMap, which throws; null
        // keys and values are accepted.
        stream.forEach(t -> result.put(keyMapper.apply(t), valueMapper.apply(t)));
        return result;
    }
}
