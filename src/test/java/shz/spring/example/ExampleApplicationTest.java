package shz.spring.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import org.springframework.web.bind.annotation.RestControllerAdvice;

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
}
