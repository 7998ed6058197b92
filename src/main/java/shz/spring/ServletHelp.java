/*
 * Static helpers for servlet-based Spring MVC code. They fetch the request and response bound to
 * the current thread, find the client IP behind proxies, read a request body as JSON text, and
 * write JSON, HTML, image and file-download responses. Each writer first calls initHeaders, which
 * either copies the caller's headers or fills in default content-type, CORS and keep-alive headers
 * that are still blank; the writer then adjusts the content type for its own payload. I/O failures
 * are rethrown wrapped by PRException.of.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.core.FileHelp;
import shz.core.Help;
import shz.core.IOHelp;
import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.RegexHelp;
import shz.core.ToMap;
import shz.core.model.Response;
import shz.core.msg.FailureMsg;

/**
 * Servlet 请求帮助
 */
public final class ServletHelp {
    private ServletHelp() {
        // Throwing here stops even a reflective call from creating an instance.
        throw new IllegalStateException();
    }

    /**
     * 获取请求
     *
     * @return {@link HttpServletRequest}
     */
    public static HttpServletRequest getRequest() {
        // Attributes exist only on a thread bound to a request; elsewhere this returns null
        // instead of throwing.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }

    /**
     * 获取响应
     *
     * @return {@link HttpServletResponse}
     */
    public static HttpServletResponse getResponse() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getResponse();
    }

    /**
     * 得到ip
     *
     * @param request 请求
     * @return {@link String} ip
     */
    public static String getIp(HttpServletRequest request) {
        // Headers are tried in a fixed order and the first usable one wins. List-style headers
        // hold "client, proxy1, proxy2", so only the first entry is kept: "c1, p1" yields "c1".
        String ip;
        if (isIp(ip = request.getHeader("x-forwarded-for"))) {
            return ip.split(",")[0].trim();
        }
        if (isIp(ip = request.getHeader("proxy-client-ip"))) {
            return ip;
        }
        if (isIp(ip = request.getHeader("wl-proxy-client-ip"))) {
            return ip;
        }
        if (isIp(ip = request.getHeader("http_client_ip"))) {
            return ip;
        }
        if (isIp(ip = request.getHeader("http_x_forwarded_for"))) {
            return ip.split(",")[0].trim();
        }
        // Final fallback is the remote address, which is also cut to its first comma-separated
        // entry; a null address is returned as null.
        if ((ip = request.getRemoteAddr()) != null && ip.contains(",")) {
            return ip.substring(0, ip.indexOf(",")).trim();
        }
        return ip;
    }

    /**
     * 判断是否为ip
     *
     * @param ip ip
     * @return boolean
     */
    private static boolean isIp(String ip) {
        // Rejects null, empty and "unknown" in any case; no format check is made, so any other
        // text passes.
        return ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip);
    }

    /**
     * 查找请求是否为ajax请求
     *
     * @param request 请求
     * @return boolean
     */
    public static boolean isAjax(HttpServletRequest request) {
        String header = request.getHeader("accept");
        // Either an Accept header asking for JSON or an X-Requested-With value containing
        // xmlhttprequest counts as ajax. Both checks ignore case.
        if (header != null && header.toLowerCase().contains("application/json")) {
            return true;
        }
        header = request.getHeader("x-requested-with");
        return header != null && header.toLowerCase().contains("xmlhttprequest");
    }

    /**
     * 得到请求的json数据
     *
     * @param request 请求
     * @param query   是否解析查询参数，判断是否解析 {@code HttpServletRequest.getQueryString()}, <br>
     *                首先，会判断 ContentType满足 <tt>application/json</tt>,满足则直接返回正文数据，
     *                否则，判断该值为 true,则解析查询参数，否则，将返回 Body 数据，<br>
     *                该参数在有请求正文数据同时存在查询参数时尤其重要
     * @return {@link String}
     */
    public static String getRequestBody(HttpServletRequest request, boolean query) {
        if (request == null) {
            return null;
        }
        final String contentType = request.getContentType();
        // A JSON body is read directly from the input stream, using the request encoding or UTF-8
        // when none is set. This consumes the stream.
        if (contentType != null && contentType.toLowerCase().contains("application/json")) {
            try {
                StringWriter sw = new StringWriter();
                IOHelp.read(IOHelp.getBr(request.getInputStream(), Charset.forName(request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding())), sw);
                return sw.toString();
            } catch (IOException e) {
                throw PRException.of(e);
            }
        } else if (query) {
            final String queryString = request.getQueryString();
            if (NullHelp.nonBlank(queryString)) {
                // Query pairs become a JSON object: "a=1&b=x+y&c" gives a→"1", b→"x y", c→"". '+'
                // is turned into a space before percent-decoding, and the split limit of 2 keeps
                // any '=' inside a value.
                String[] array = queryString.split("&");
                return JSON.toJSONString(ToMap.explicitCollect(Arrays.stream(array).map(s -> s.split("=", 2)), kv -> StringUtils.uriDecode(kv[0].replace('+', ' '), StandardCharsets.UTF_8), kv -> kv.length > 1 ? StringUtils.uriDecode(kv[1].replace('+', ' '), StandardCharsets.UTF_8) : "", array.length));
            }
        }

        // Reached for a non-JSON body when query is false or the query string is blank. The cast
        // needs a ContentCachingRequestWrapper, otherwise a ClassCastException is thrown, and only
        // bytes already read through the wrapper are cached.
        ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper) request;
        try {
            return new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 得到请求的json数据
     *
     * @param request 请求
     * @return {@link String}
     */
    public static String getRequestBody(HttpServletRequest request) {
        // Falls back to parsing the query string when the body is not JSON.
        return getRequestBody(request, true);
    }

    /**
     * 响应json
     *
     * @param response 响应
     * @param headers  请求头
     * @param result   结果
     */
    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Response<?> result) {
        initHeaders(response, headers);
        final String contentType = response.getContentType();
        // A blank content type becomes JSON with UTF-8. An existing non-JSON type is kept, and a
        // second content-type header is added rather than replacing it.
        if (NullHelp.isBlank(contentType)) {
            response.setHeader("content-type", "application/json; charset=utf-8");
        } else if (!contentType.toLowerCase().contains("application/json")) {
            response.addHeader("content-type", "application/json");
        }
        // The HTTP status is the result's code, so that code must be a valid HTTP status.
        response.setStatus(result.getCode());
        // Try-with-resources closes the writer after the flush, which ends the response body.
        try (PrintWriter writer = response.getWriter()) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 初始化请求头
     *
     * @param response 响应
     * @param headers  请求头
     */
    public static void initHeaders(HttpServletResponse response, Map<String, String> headers) {
        // A non-blank headers map replaces every default below. Each default is set only if that
        // header is still blank, so values set earlier survive.
        if (NullHelp.nonBlank(headers)) {
            headers.forEach(response::setHeader);
        } else {
            if (NullHelp.isBlank(response.getHeader("content-type"))) {
                response.setHeader("content-type", "application/json; charset=utf-8");
            }
            if (NullHelp.isBlank(response.getHeader("access-control-allow-origin"))) {
                response.setHeader("access-control-allow-origin", "*");
            }
            if (NullHelp.isBlank(response.getHeader("access-control-allow-headers"))) {
                response.setHeader("access-control-allow-headers", "*");
            }
            if (NullHelp.isBlank(response.getHeader("access-control-allow-methods"))) {
                response.setHeader("access-control-allow-methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE, CONNECT");
            }
            if (NullHelp.isBlank(response.getHeader("access-control-allow-credentials"))) {
                response.setHeader("access-control-allow-credentials", "true");
            }
            if (NullHelp.isBlank(response.getHeader("connection"))) {
                response.setHeader("connection", "keep-alive");
            }
        }
    }

    /**
     * 响应json
     *
     * @param response 响应
     * @param headers  请求头
     * @param t        错误
     * @param consumer 错误消费
     */
    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Throwable t, Consumer<String> consumer) {
        // If a consumer is given, it gets a line of the form "code:…,msg:…,cause:…" built from the
        // failure message; the resulting Response is what gets sent.
        Response<Void> result = PRException.of(t).exceptionCaught(e -> {
            if (consumer != null) {
                FailureMsg msg = e.msg();
                consumer.accept(Help.format("code:%d,msg:%s,cause:%s", msg.code(), msg.msg(), e));
            }
        });
        initHeaders(response, headers);
        String connection = response.getHeader("connection");
        // initHeaders may have set keep-alive; that value is overwritten with close, and otherwise
        // a close header is appended.
        if (connection != null && connection.toLowerCase().contains("keep-alive")) {
            response.setHeader("connection", "close");
        } else {
            response.addHeader("connection", "close");
        }
        // Null headers makes initHeaders run again, but it only fills defaults that are still
        // blank, so the close header stays.
        responseJson(response, null, result);
    }

    /**
     * 响应视图
     *
     * @param response 响应
     * @param headers  请求头
     * @param bytes    实际数据
     */
    public static void responseView(HttpServletResponse response, Map<String, String> headers, byte[] bytes) {
        initHeaders(response, headers);
        String contentType = response.getContentType();
        if (contentType != null) {
            contentType = contentType.toLowerCase();
        }
        // A missing or JSON content type is switched to HTML with UTF-8; any other non-HTML type
        // gets an extra text/html header.
        if (contentType == null || contentType.contains("application/json")) {
            response.setHeader("content-type", "text/html; charset=utf-8");
        } else if (!contentType.contains("text/html")) {
            response.addHeader("content-type", "text/html");
        }
        try (PrintWriter writer = response.getWriter()) {
            // The charset comes from the final content type, e.g. "text/html; charset=GBK" yields
            // "GBK". Without one, the bytes are decoded as UTF-8.
            String charset = RegexHelp.find(response.getContentType(), 0, "(\"|;)\\s*charset=\\s*([\\w-]+)", 2);
            String msg;
            if (NullHelp.isBlank(charset)) {
                msg = new String(bytes, StandardCharsets.UTF_8);
            } else {
                msg = new String(bytes, Charset.forName(charset.toUpperCase(Locale.ENGLISH)));
            }
            writer.write(msg);
            writer.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 响应图片
     *
     * @param response 响应
     * @param headers  请求头
     * @param type     类型
     * @param is       输入流
     */
    public static void responseImage(HttpServletResponse response, Map<String, String> headers, String type, InputStream is) {
        initHeaders(response, headers);
        if (NullHelp.isBlank(type)) {
            // Without a type, the type is detected from the stream when mark is supported, and
            // "jpg" is assumed otherwise.
            type = is.markSupported() ? FileHelp.getFileType(is) : "jpg";
        }
        try (OutputStream os = response.getOutputStream()) {
            // The image is decoded and re-encoded by ImageIO in the given format. The input stream
            // is closed in finally, even on failure.
            response.setContentType(getContentType(type));
            ImageIO.write(ImageIO.read(is), type, os);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(is);
        }
    }

    /*文件类型*/
    public static String getContentType(String type) {
        // Matching is exact and case-sensitive, so "PNG" or any unlisted extension falls to the
        // octet-stream default.
        switch (type) {
            case "doc":
            case "docx":
                return "application/msword";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            case "pdf":
                return "application/pdf";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "img":
                return "application/x-img";
            case "bmp":
                return "application/x-bmp";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "png":
                return "image/png";
            case "svg":
                return "text/html";
            default:
                return "application/octet-stream;charset=ISO8859-1";
        }
    }

    /**
     * 响应图片
     *
     * @param response 响应
     * @param type     类型
     * @param path     文件路径
     */
    public static void responseImage(HttpServletResponse response, String type, String path) {
        // requireNonNull throws when FileHelp.findFile returns null for the path.
        File file = Objects.requireNonNull(FileHelp.findFile(path));
        responseImage(response, null, type, IOHelp.getBis(file));
    }

    /**
     * 文件下载
     *
     * @param response 响应
     * @param headers  请求头
     * @param type     类型
     * @param filename 文件名
     * @param is       输入流
     * @param offset   偏移量
     */
    public static void download(HttpServletResponse response, Map<String, String> headers, String type, String filename, InputStream is, long offset) {
        initHeaders(response, headers);
        if (NullHelp.isBlank(type)) {
            // A "*" type always maps to the octet-stream default in getContentType.
            type = is.markSupported() ? FileHelp.getFileType(is) : "*";
        }
        try {
            // The length is the available bytes minus the offset: 1000 available with offset 200
            // gives 800.
            response.setContentLength(is.available() - (int) offset);
            response.setContentType(getContentType(type));
            response.setHeader("Content-Disposition", "attachment; filename=" + filename);
            IOHelp.read(is, offset, 0L, response.getOutputStream(), 1024, null, null);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 文件下载
     *
     * @param response 响应
     * @param type     类型
     * @param path     文件路径
     * @param offset   偏移量
     */
    public static void download(HttpServletResponse response, String type, String path, long offset) {
        File file = Objects.requireNonNull(FileHelp.findFile(path));
        // The file's own name becomes the download filename.
        download(response, null, type, file.getName(), IOHelp.getBis(file), offset);
    }
}
