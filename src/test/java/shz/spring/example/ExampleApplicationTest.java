package shz.spring.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import shz.spring.filter.ReusableRequestFilter.ReusableRequestWrapper;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {
    @Autowired
    private TestRestTemplate rest;

    private JSONObject json(HttpMethod method, String path, String body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class).getBody());
    }

    @Test
    void exceptionHandlerAnswersEachFailure(CapturedOutput output) {
        assertThat(json(HttpMethod.POST, "/users", "{\"name\":\"\"}", "content-type", "application/json"))
                .containsEntry("code", 400).containsEntry("msg", "名称不能为空");
        assertThat(json(HttpMethod.POST, "/users", "{", "content-type", "application/json"))
                .containsEntry("code", 400).containsEntry("msg", "请求数据格式错误");
        assertThat(json(HttpMethod.GET, "/users", null)).containsEntry("code", 400).containsEntry("msg", "不支持的请求方法");
        assertThat(json(HttpMethod.GET, "/fail", null)).containsEntry("code", 500).containsEntry("msg", "示例失败");
        assertThat(output).contains("Caused by: java.lang.IllegalStateException: 示例失败");
        assertThat(json(HttpMethod.POST, "/users", "{\"name\":\"张三\"}", "content-type", "application/json"))
                .containsEntry("name", "张三");
    }

    @Test
    void exceptionHandlerTurnsOff() {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .web(WebApplicationType.NONE).run("--spring.handler.exception=false")) {
            assertThat(context.getBeansWithAnnotation(RestControllerAdvice.class)).isEmpty();
        }
    }

    @Test
    void requestBodyIsReadTwice() {
        assertThat(json(HttpMethod.POST, "/echo", "{\"city\":\"Beijing\"}", "content-type", "application/json"))
                .containsEntry("body", "{\"city\":\"Beijing\"}").containsEntry("again", "{\"city\":\"Beijing\"}");
        assertThat(json(HttpMethod.POST, "/echo", "hello", "content-type", "text/plain"))
                .containsEntry("body", "hello").containsEntry("again", "hello");
        assertThat(JSON.parseObject(json(HttpMethod.GET, "/echo?city=Beijing&day=1", null).getString("again")))
                .containsOnly(entry("city", "Beijing"), entry("day", "1"));
    }

    @Test
    void requestTellsIpAndAjax() {
        assertThat(json(HttpMethod.GET, "/echo", null, "accept", "*/*")).containsEntry("ip", "127.0.0.1").containsEntry("ajax", false);
        assertThat(json(HttpMethod.GET, "/echo", null, "x-forwarded-for", "10.1.2.3", "accept", "application/json"))
                .containsEntry("ip", "10.1.2.3").containsEntry("ajax", true);
        assertThat(json(HttpMethod.GET, "/echo", null, "accept", "*/*", "x-requested-with", "XMLHttpRequest")).containsEntry("ajax", true);
    }

    @Test
    void wrapperAnswersParametersFromItsCopy() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCharacterEncoding("UTF-8");
        request.addParameter("a", "1");
        Map<String, Object> extra = new HashMap<>();
        extra.put("b", "2");
        extra.put("c", new String[]{"3", "4"});
        extra.put("d", 5);
        ReusableRequestWrapper wrapper = new ReusableRequestWrapper(request, extra);
        assertThat(wrapper.getParameter("a")).isEqualTo("1");
        assertThat(wrapper.getParameter("b")).isEqualTo("2");
        assertThat(wrapper.getParameterValues("c")).containsExactly("3", "4");
        assertThat(wrapper.getParameter("d")).isEqualTo("5");
        assertThat(wrapper.getParameter("x")).isNull();
        assertThat(wrapper.getParameterValues("x")).isEmpty();
    }
}
