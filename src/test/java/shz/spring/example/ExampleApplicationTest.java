/*
 * Integration tests for the example application on a random port. Most send real HTTP requests
 * through TestRestTemplate and check the JSON, headers and bytes that come back; a few build
 * wrappers, exceptions or proxies directly. Log output is captured so a test can check what the
 * handlers logged. The tests cover the exception handler, the reusable request body, client IP and
 * ajax detection, the response writers, the api request client and annotation interception.
 */
package shz.spring.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.aop.framework.ProxyFactory;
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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.HandlerExceptionResolver;

import shz.spring.AspectAnnotationHandler;
import shz.spring.ServletHelp;
import shz.spring.filter.ReusableRequestFilter.ReusableRequestWrapper;

/**
 * RANDOM_PORT starts a real server, which the api request tests need because EchoRequest calls
 * back into it over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private HandlerExceptionResolver handlerExceptionResolver;

    /**
     * Runs before each test and gives every request a 5 second read timeout, so a response that
     * never arrives fails the test instead of hanging it.
     */
    @BeforeEach
    void timeOut() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setReadTimeout(5000);
        rest.getRestTemplate().setRequestFactory(factory);
    }

    /**
     * headers holds names and values in turn, so an odd count throws. The body is parsed as JSON
     * whatever the status, because TestRestTemplate returns 4xx and 5xx responses instead of
     * throwing; json(GET, "/fail", null) yields an object with code 500.
     */
    private JSONObject json(HttpMethod method, String path, String body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class).getBody());
    }

    @Test
    void exceptionHandlerAnswersEachFailure(CapturedOutput output) {
        // A blank name breaks the NotBlank rule, and the handler returns that rule's message.
        assertThat(json(HttpMethod.POST, "/users", "{\"name\":\"\"}", "content-type", "application/json"))
                .containsEntry("code", 400).containsEntry("msg", "名称不能为空");
        // A body that is not valid JSON is reported with a fixed data format message.
        assertThat(json(HttpMethod.POST, "/users", "{", "content-type", "application/json"))
                .containsEntry("code", 400).containsEntry("msg", "请求数据格式错误");
        // /users maps only POST, so a GET gets the unsupported method answer with code 400.
        assertThat(json(HttpMethod.GET, "/users", null)).containsEntry("code", 400).containsEntry("msg", "不支持的请求方法");
        assertThat(json(HttpMethod.GET, "/fail", null)).containsEntry("code", 500).containsEntry("msg", "示例失败");
        // The full cause reaches the log even though the client sees only the message.
        assertThat(output).contains("Caused by: java.lang.IllegalStateException: 示例失败");
        assertThat(json(HttpMethod.POST, "/users", "{\"name\":\"张三\"}", "content-type", "application/json"))
                .containsEntry("name", "张三");
        // This BindException has only a global error and no field error. It goes to the resolver
        // directly with a null handler, and the message must still come from that global error.
        BindException globalOnly = new BindException(new ExampleApplication.User(), "user");
        globalOnly.reject("same", "两次输入不一致");
        MockHttpServletResponse response = new MockHttpServletResponse();
        handlerExceptionResolver.resolveException(new MockHttpServletRequest(), response, null, globalOnly);
        assertThat(JSON.parseObject(new String(response.getContentAsByteArray(), StandardCharsets.UTF_8))).containsEntry("msg", "两次输入不一致");
    }

    @Test
    void exceptionHandlerTurnsOff() {
        // Starts a second context without a web server and with the exception handler switched
        // off; then no RestControllerAdvice bean may exist.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .web(WebApplicationType.NONE).run("--spring.handler.exception=false",
                // BeanContainer 持有静态环境,不让第二个上下文替换示例应用的
                "--spring.autoconfigure.exclude=shz.spring.BeanContainer")) {
            assertThat(context.getBeansWithAnnotation(RestControllerAdvice.class)).isEmpty();
        }
    }

    @Test
    void requestBodyIsReadTwice() {
        // The same JSON must reach both the bound parameter and the second read.
        assertThat(json(HttpMethod.POST, "/echo", "{\"city\":\"Beijing\"}", "content-type", "application/json"))
                .containsEntry("body", "{\"city\":\"Beijing\"}").containsEntry("again", "{\"city\":\"Beijing\"}");
        assertThat(json(HttpMethod.POST, "/echo", "hello", "content-type", "text/plain"))
                .containsEntry("body", "hello").containsEntry("again", "hello");
        // For a GET, the second read yields the query parameters as JSON. Query text is decoded,
        // and a name without = maps to an empty string.
        assertThat(JSON.parseObject(json(HttpMethod.GET, "/echo?city=北京&day=1&flag", null).getString("again")))
                .containsOnly(entry("city", "北京"), entry("day", "1"), entry("flag", ""));
        // For a form post, only the bound body is checked.
        assertThat(json(HttpMethod.POST, "/echo", "city=Beijing", "content-type", "application/x-www-form-urlencoded"))
                .containsEntry("body", "city=Beijing");
    }

    @Test
    void requestTellsIpAndAjax() {
        assertThat(json(HttpMethod.GET, "/echo", null, "accept", "*/*")).containsEntry("ip", "127.0.0.1").containsEntry("ajax", false);
        // The first address in x-forwarded-for wins, and an accept of application/json counts as
        // ajax.
        assertThat(json(HttpMethod.GET, "/echo", null, "x-forwarded-for", "10.1.2.3, 10.0.0.1", "accept", "application/json"))
                .containsEntry("ip", "10.1.2.3").containsEntry("ajax", true);
        assertThat(json(HttpMethod.GET, "/echo", null, "accept", "*/*", "x-requested-with", "XMLHttpRequest")).containsEntry("ajax", true);
    }

    @Test
    void wrapperAnswersParametersFromItsCopy() {
        // Runs on mock requests, without going through the server or the filter.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContentType("application/json");
        request.setContent("{\"a\":\"张\"}".getBytes(StandardCharsets.UTF_8));
        // A request that is not wrapped still yields its body as text.
        assertThat(ServletHelp.getRequestBody(request)).isEqualTo("{\"a\":\"张\"}");
        request.addParameter("a", "1");
        Map<String, Object> extra = new HashMap<>();
        extra.put("b", "2");
        extra.put("c", new String[]{"3", "4"});
        extra.put("d", 5);
        // Extra parameters of three kinds: a String, a String array and an Integer, which must
        // read back as the text 5.
        ReusableRequestWrapper wrapper = new ReusableRequestWrapper(request, extra);
        assertThat(wrapper.getParameter("a")).isEqualTo("1");
        assertThat(wrapper.getParameter("b")).isEqualTo("2");
        assertThat(wrapper.getParameterValues("c")).containsExactly("3", "4");
        assertThat(wrapper.getParameter("d")).isEqualTo("5");
        // An unknown name gives null for a single value and an empty array for all values.
        assertThat(wrapper.getParameter("x")).isNull();
        assertThat(wrapper.getParameterValues("x")).isEmpty();
        assertThat(wrapper.getParameterMap()).containsOnlyKeys("a", "b", "c", "d");
        assertThat(Collections.list(wrapper.getParameterNames())).containsOnly("a", "b", "c", "d");
        // Content that is not valid UTF-8 must come back byte for byte, even with a character
        // encoding set.
        MockHttpServletRequest upload = new MockHttpServletRequest();
        upload.setCharacterEncoding("UTF-8");
        upload.setContent(new byte[]{'a', (byte) 0xff});
        assertThat(new ReusableRequestWrapper(upload).getContentAsByteArray()).containsExactly('a', 0xff);
    }

    @Test
    void responseJsonWritesResultAndFailure(CapturedOutput output) {
        // deny writes a Response with code 400. The HTTP status, a JSON content type and a CORS
        // header of * must match it.
        ResponseEntity<String> deny = rest.getForEntity("/deny", String.class);
        assertThat(deny.getStatusCodeValue()).isEqualTo(400);
        assertThat(deny.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_JSON)).isTrue();
        assertThat(deny.getHeaders().getAccessControlAllowOrigin()).isEqualTo("*");
        assertThat(JSON.parseObject(deny.getBody())).containsEntry("code", 400).containsEntry("msg", "denied");
        // broken passes an exception. The response must have status 500 and a connection close
        // header, and the log must hold code:500,msg: with its message.
        ResponseEntity<String> broken = rest.getForEntity("/broken", String.class);
        assertThat(broken.getStatusCodeValue()).isEqualTo(500);
        assertThat(broken.getHeaders().getConnection()).contains("close");
        assertThat(JSON.parseObject(broken.getBody())).containsEntry("code", 500).containsEntry("msg", "示例损坏");
        assertThat(output).contains("code:500,msg:示例损坏");
    }

    @Test
    void responseViewWritesHtmlInItsCharset() {
        ResponseEntity<String> page = rest.getForEntity("/page", String.class);
        // The content type must equal text/html with charset utf-8 exactly, parameter included.
        assertThat(page.getHeaders().getContentType()).isEqualTo(MediaType.parseMediaType("text/html;charset=utf-8"));
        assertThat(page.getBody()).contains("你好,世界");
    }

    @Test
    void responseImageSendsWholeImage(@TempDir Path dir) throws IOException {
        // Pixel values vary with x and y, so each encoder gets a varied image. 200 by 120 is the
        // size checked after decoding.
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; ++x) {
            for (int y = 0; y < 120; ++y) {
                image.setRGB(x, y, x * 1234567 + y * 7654321);
            }
        }
        // The jpg is written through an ImageWriter with an explicit quality of 0.95. The loop
        // below then skips it because the file exists, and writes the other formats with default
        // settings.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        try (ImageOutputStream os = ImageIO.createImageOutputStream(dir.resolve("a.jpg").toFile())) {
            writer.setOutput(os);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        // Each pair is a file extension and the prefix the response content type must start with.
        String[][] types = {{"jpg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"}, {"bmp", "application/x-bmp"}};
        for (String[] type : types) {
            Path path = dir.resolve("a." + type[0]);
            if (!Files.exists(path)) {
                ImageIO.write(image, type[0], path.toFile());
            }
            ResponseEntity<byte[]> response = rest.getForEntity("/image?path={path}", byte[].class, path);
            assertThat(response.getHeaders().getContentType().toString()).startsWith(type[1]);
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(response.getBody()));
            // Decoding the body and matching the size shows the whole image arrived.
            assertThat(new int[]{read.getWidth(), read.getHeight()}).containsExactly(200, 120);
        }
    }

    @Test
    void downloadSendsFileFromOffset(@TempDir Path dir) throws IOException {
        // Byte i holds i cast to byte, so the data repeats every 256 bytes, and any shift from a
        // wrong offset shows up in the comparison.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) i;
        }
        Files.write(dir.resolve("a.bin"), data);
        // a.bin is already written, so only a.pdf starts with the ASCII bytes of %PDF. Only that
        // file must be sent as application/pdf.
        System.arraycopy("%PDF".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
        Files.write(dir.resolve("a.pdf"), data);
        for (String name : new String[]{"a.bin", "a.pdf"}) {
            for (int offset : new int[]{0, 1000}) {
                ResponseEntity<byte[]> response = rest.getForEntity("/download?path={path}&offset={offset}", byte[].class, dir.resolve(name), offset);
                assertThat(response.getHeaders().getContentType().toString()).startsWith(name.endsWith("pdf") ? "application/pdf" : "application/octet-stream");
                assertThat(response.getHeaders().getFirst("content-disposition")).isEqualTo("attachment; filename=" + name);
                // With offset 1000, the body must be bytes 1000 to 4999 of the file, 4000 bytes in
                // all.
                assertThat(response.getBody()).isEqualTo(Arrays.copyOfRange(Files.readAllBytes(dir.resolve(name)), offset, 5000));
            }
        }
    }

    @Test
    void apiRequestPostsJsonBody(CapturedOutput output) {
        // POST sends the City fields as a JSON body, which echo returns under body.
        assertThat(json(HttpMethod.GET, "/call?city=Beijing&method=POST", null)).containsEntry("body", "{\"city\":\"Beijing\"}");
        // The log must hold a line with the url, on any port, and the JSON body ending the line,
        // plus a separate response entry.
        assertThat(output).containsPattern("请求url:http://localhost:\\d+/echo,body:\\{\"city\":\"Beijing\"}\\R").contains(",响应:{");
    }

    @Test
    void apiRequestGetsWithQuery() {
        // GET sends no body, so body is null. The second read in echo shows the same data arrived
        // as query parameters.
        assertThat(json(HttpMethod.GET, "/call?city=Beijing&method=GET", null))
                .containsEntry("body", null).containsEntry("again", "{\"city\":\"Beijing\"}");
    }

    @Test
    void annotatedMethodIsIntercepted() {
        ResponseEntity<String> page = rest.getForEntity("/page", String.class);
        // Only page carries Intercepted, so only it gets the header, and the interceptor must
        // leave the written body intact.
        assertThat(page.getHeaders().getFirst("x-intercepted")).isEqualTo("page");
        assertThat(page.getBody()).isEqualTo("<html><body>你好,世界</body></html>");
        assertThat(rest.getForEntity("/deny", String.class).getHeaders()).doesNotContainKey("x-intercepted");
    }

    @Test
    void interceptorsRunInListOrderAroundTheCall() {
        List<String> calls = new ArrayList<>();
        // A handler built outside Spring, with two interceptors for the same annotation that each
        // record entry and exit.
        AspectAnnotationHandler handler = new AspectAnnotationHandler() {
            @Override
            protected List<InterceptorInfo<?>> interceptorInfoList() {
                return Arrays.asList(record("first"), record("second"));
            }

            private InterceptorInfo<ExampleApplication.Intercepted> record(String name) {
                return new InterceptorInfo<ExampleApplication.Intercepted>() {
                    @Override
                    public Object invoke(Method method, Object[] args, Supplier<Object> next) {
                        calls.add(name + " before " + method.getName());
                        Object result = next.get();
                        calls.add(name + " after");
                        return result;
                    }
                };
            }
        };
        // No container runs the bean lifecycle here, so the initialization callback is invoked
        // directly before use.
        handler.afterPropertiesSet();
        // ExampleController implements no interface, so ProxyFactory builds a class-based proxy,
        // which is what allows the cast below.
        ProxyFactory factory = new ProxyFactory(new ExampleApplication.ExampleController());
        factory.addAdvisor(handler);
        MockHttpServletResponse response = new MockHttpServletResponse();
        ((ExampleApplication.ExampleController) factory.getProxy()).page(response);
        // The first interceptor in the list wraps the second. Both run before the method in list
        // order and finish in reverse.
        assertThat(calls).containsExactly("first before page", "second before page", "second after", "first after");
        // A non-empty body shows the real method ran at the end of the chain.
        assertThat(response.getContentAsByteArray()).isNotEmpty();
    }
}
