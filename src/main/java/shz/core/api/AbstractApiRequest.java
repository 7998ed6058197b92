/*
 * Template for calling an HTTP API. request copies the data object's fields into a map, subclasses
 * turn that map into a url and a body, HttpHelp sends it, and subclasses parse the text into T.
 * The steps always run in this order: url, body, before, the call, after, analysis.
 */
package shz.core.api;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import shz.core.AccessibleHelp;
import shz.core.HttpHelp;
import shz.core.NullHelp;
import shz.core.PRException;

/**
 * api请求
 *
 * @param <D> the type parameter for 请求类型
 * @param <T> the type parameter for 响应类型
 */
public abstract class AbstractApiRequest<D, T extends ApiResponse> {
    /**
     * Resolved once per instance from the runtime subclass; it is null when the subclass leaves T
     * unbound.
     */
    @ApiIgnore
    protected final Class<T> tCls = AccessibleHelp.getParameterizedType(getClass(), AbstractApiRequest.class, "T");
    @ApiIgnore
    protected ApiRequestConfig config = new ApiRequestConfig();

    protected ApiRequestConfig getConfig() {
        return config;
    }

    protected String url(Map<String, Object> dataMap) {
        return config.getUrl();
    }

    protected abstract T analysis(String response);

    protected abstract String apiValue(String value);

    protected abstract String body(Map<String, Object> dataMap);

    protected abstract void before(String url, String body);

    protected abstract void after(String url, String body, String response);

    /**
     * 请求
     *
     * @param data 请求数据
     * @return 响应
     */
    public T request(D data) {
        // getConfig may be overridden to supply the configuration, and its result replaces the
        // field for this call and later ones.
        config = getConfig();
        Map<String, Object> dataMap = new HashMap<>();
        try {
            // Walks the data class and then each superclass. When two levels declare the same
            // field name, the higher class's value is put last and wins. Static fields are
            // included unless annotated.
            for (Class<?> c = data.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(ApiIgnore.class)) {
                        field.setAccessible(true);
                        Object value = field.get(data);
                        dataMap.put(field.getName(), value instanceof String ? apiValue((String) value) : value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
        String url = url(dataMap);
        String body = body(dataMap);
        before(url, body);
        // A blank host means a direct connection. Otherwise the port text must parse as an int, or
        // a NumberFormatException escapes.
        Proxy proxy = NullHelp.isBlank(config.getProxyHost()) ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxyHost(), Integer.parseInt(config.getProxyPort())));
        String response = HttpHelp.request(url, config.getMethod(), proxy, millis(config.getConnectTimeoutMills()), millis(config.getReadTimeoutMills()), body);
        after(url, body, response);
        return analysis(response);
    }

    /**
     * Blank or null timeout text becomes 0, which HttpHelp passes on as no limit.
     */
    private static int millis(String value) {
        return NullHelp.isBlank(value) ? 0 : Integer.parseInt(value);
    }
}
