/*
 * Builds query strings and sends a single HTTP request through HttpURLConnection. Every
 * IOException becomes a PRException, so callers handle one unchecked type.
 */
package shz.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP帮助
 */
public final class HttpHelp {
    private HttpHelp() {
        throw new IllegalStateException();
    }

    /**
     * 拼接url查询参数
     *
     * @param url    url
     * @param params 参数
     * @return {@link String}
     */
    public static String jointUrl(String url, Map<String, ?> params) {
        if (NullHelp.isEmpty(params)) {
            return url;
        }
        // The query starts with ?, or with & when the url already has one. Keys and values are
        // form-encoded in UTF-8, and a null value becomes the text null; url /p?x=1 with {a: "b
        // c"} gives /p?x=1&a=b+c.
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
        // Drops the trailing & left after the last pair.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 发送请求
     *
     * @param url            url
     * @param method         请求方法
     * @param proxy          代理
     * @param connectTimeout 连接超时毫秒,0 为不限
     * @param readTimeout    读取超时毫秒,0 为不限
     * @param body           请求体(UTF-8 JSON),可为 null
     * @return {@link String} 响应
     */
    public static String request(String url, String method, Proxy proxy, int connectTimeout, int readTimeout, String body) {
        try {
            // Callers pass Proxy.NO_PROXY for a direct connection. A timeout of 0 means no limit.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("content-type", "application/json; charset=utf-8");
                // The body stream is closed before the response is read, which completes the
                // upload.
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an error status, getInputStream throws an IOException, so such a response
            // surfaces as a PRException with code 500. The body is decoded as UTF-8 whatever
            // charset the server declares.
            try (InputStream is = connection.getInputStream()) {
                return new String(IOHelp.read(is), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
