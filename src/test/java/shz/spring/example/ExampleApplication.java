/*
 * Spring Boot application that ExampleApplicationTest drives. It registers a request filter and an
 * annotation interceptor, and each controller endpoint exercises one ServletHelp or api request
 * feature. The call endpoint sends an EchoRequest whose url leads back to this app's echo
 * endpoint. One request therefore passes through the api client, the filter and the echo handler.
 */
package shz.spring.example;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import shz.core.api.ApiResponse;
import shz.core.model.Response;
import shz.core.msg.ClientFailureMsg;
import shz.spring.AspectAnnotationHandler;
import shz.spring.DefaultApiRequest;
import shz.spring.ServletHelp;
import shz.spring.filter.ReusableRequestFilter;

/**
 * 示例应用
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The tests expect a request body to be readable twice, once by controller binding and again
     * through ServletHelp, and the echo endpoint relies on that.
     */
    @Bean
    ReusableRequestFilter reusableRequestFilter() {
        return new ReusableRequestFilter();
    }

    /**
     * Runtime retention is required so the annotation is visible through reflection on the method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Intercepted {
    }

    @Bean
    static AspectAnnotationHandler interceptedHandler() {
        return new AspectAnnotationHandler() {
            @Override
            protected List<InterceptorInfo<?>> interceptorInfoList() {
                return Collections.singletonList(new InterceptorInfo<Intercepted>() {
                    @Override
                    public Object invoke(Method method, Object[] args, Supplier<Object> handler) {
                        ServletHelp.getResponse().setHeader("x-intercepted", method.getName());
                        return handler.get();
                    }
                });
            }
        };
    }

    public static class User {
        /**
         * A blank name fails validation, and the tests expect this message in the 400 response.
         */
        @NotBlank(message = "名称不能为空")
        public String name;
    }

    public static class City {
        /**
         * The only field, so the api request data becomes a single city entry.
         */
        public final String city;

        City(String city) {
            this.city = city;
        }
    }

    /**
     * Its fields match the body and again keys that the echo endpoint returns.
     */
    public static class Echo implements ApiResponse {
        public String body;
        public String again;
    }

    public static class EchoRequest extends DefaultApiRequest<City, Echo> {
        public EchoRequest(String method) {
            // This is a placeholder, not a literal url; the test output shows it reaching this
            // app's /echo on the running port.
            config.setUrl("${example.api-url}");
            config.setMethod(method);
        }
    }

    @RestController
    public static class ExampleController {
        private static final Logger log = LoggerFactory.getLogger(ExampleController.class);

        @PostMapping("/users")
        public User users(@Valid @RequestBody User user) {
            return user;
        }

        @RequestMapping(path = "/echo", method = {RequestMethod.GET, RequestMethod.POST})
        public Map<String, Object> echo(@RequestBody(required = false) String body) {
            HttpServletRequest request = ServletHelp.getRequest();
            Map<String, Object> result = new HashMap<>();
            result.put("body", body);
            // Reads the body a second time after Spring has bound it. For a GET, the tests expect
            // the query parameters here as JSON.
            result.put("again", ServletHelp.getRequestBody(request));
            result.put("ip", ServletHelp.getIp(request));
            result.put("ajax", ServletHelp.isAjax(request));
            return result;
        }

        @GetMapping("/deny")
        public void deny(HttpServletResponse response) {
            // Writes a 400 failure as JSON instead of throwing.
            ServletHelp.responseJson(response, null, Response.fail(ClientFailureMsg.fail("denied")));
        }

        @GetMapping("/broken")
        public void broken(HttpServletResponse response) {
            // Passes an exception instead of a Response. The tests expect a 500 carrying its
            // message, a closed connection and a log line through log::warn.
            ServletHelp.responseJson(response, null, new IllegalStateException("示例损坏"), log::warn);
        }

        @Intercepted
        @GetMapping("/page")
        public void page(HttpServletResponse response) {
            ServletHelp.responseView(response, null, "<html><body>你好,世界</body></html>".getBytes(StandardCharsets.UTF_8));
        }

        @GetMapping("/image")
        public void image(HttpServletResponse response, @RequestParam String path) {
            ServletHelp.responseImage(response, null, path);
        }

        @GetMapping("/download")
        public void download(HttpServletResponse response, @RequestParam String path, @RequestParam long offset) {
            ServletHelp.download(response, null, path, offset);
        }

        @GetMapping("/call")
        public Echo call(@RequestParam String city, @RequestParam String method) {
            // method selects how the City data travels: as a JSON body for POST, or in the query
            // for GET.
            return new EchoRequest(method).request(new City(city));
        }

        @GetMapping("/fail")
        public void fail() {
            // Left to the global exception handling, which answers with code 500 and this message.
            throw new IllegalStateException("示例失败");
        }
    }
}
