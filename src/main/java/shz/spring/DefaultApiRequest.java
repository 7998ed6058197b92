/*
 * API request that passes its configuration values through BeanContainer.getExpressionProperty. It
 * builds the URL and body from a data map according to the HTTP method, parses the response as
 * JSON into the response type, and logs each call at info level. The method test is a prefix
 * check: a method starting with "P" sends its data as a JSON body, and any other method appends
 * the data to the URL.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.core.HttpHelp;
import shz.core.api.AbstractApiRequest;
import shz.core.api.ApiIgnore;
import shz.core.api.ApiRequestConfig;
import shz.core.api.ApiResponse;

/**
 * 默认的api请求
 *
 * @param <D> the type parameter for 请求类型
 * @param <T> the type parameter for 响应类型
 */
public class DefaultApiRequest<D, T extends ApiResponse> extends AbstractApiRequest<D, T> {
    @ApiIgnore
    protected static final Logger log = LoggerFactory.getLogger(DefaultApiRequest.class);

    protected T analysis(String response) {
        // tCls is the response class held by the superclass; fastjson maps the response text onto
        // it.
        return JSON.parseObject(response, tCls);
    }

    @Override
    protected ApiRequestConfig getConfig() {
        // Each config string is passed through getExpressionProperty and written back, so callers
        // see the processed values in place of the raw ones.
        ApiRequestConfig config = super.getConfig();
        config.setUrl(BeanContainer.getExpressionProperty(config.getUrl()));
        config.setMethod(BeanContainer.getExpressionProperty(config.getMethod()));
        config.setProxyHost(BeanContainer.getExpressionProperty(config.getProxyHost()));
        config.setProxyPort(BeanContainer.getExpressionProperty(config.getProxyPort()));
        config.setConnectTimeoutMills(BeanContainer.getExpressionProperty(config.getConnectTimeoutMills()));
        config.setReadTimeoutMills(BeanContainer.getExpressionProperty(config.getReadTimeoutMills()));
        return config;
    }

    protected String apiValue(String value) {
        return BeanContainer.getExpressionProperty(value);
    }

    @Override
    protected String url(Map<String, Object> dataMap) {
        String url = super.url(dataMap);
        // "POST", "PUT" and "PATCH" keep the URL as is, while "GET" or "DELETE" get dataMap joined
        // on by HttpHelp.jointUrl. The check is case-sensitive, so "post" takes the URL branch.
        return config.getMethod().startsWith("P") ? url : HttpHelp.jointUrl(url, dataMap);
    }

    protected String body(Map<String, Object> dataMap) {
        // Null for non-"P" methods and also for an empty map, so a POST with no data sends no body
        // instead of "{}".
        return !dataMap.isEmpty() && config.getMethod().startsWith("P") ? JSON.toJSONString(dataMap) : null;
    }

    protected void before(String url, String body) {
        if (log.isInfoEnabled()) {
            log.info("请求url:{},body:{}", url, body);
        }
    }

    protected void after(String url, String body, String response) {
        if (log.isInfoEnabled()) {
            log.info("请求url:{},body:{},响应:{}", url, body, response);
        }
    }
}
