/*
 * Global REST exception handler, active when RestControllerAdvice is on the classpath and
 * spring.handler.exception is "true" or absent. It converts any throwable into a Response. Binding
 * and validation errors, unreadable bodies and unsupported HTTP methods become client failures
 * with a warning log that carries the request URI. Anything else is wrapped by PRException and
 * logged at error level with its stack trace. For validation failures, only a single error message
 * is returned to the client.
 */
package shz.spring;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import shz.core.PRException;
import shz.core.model.Response;
import shz.core.msg.ClientFailureMsg;

/**
 * rest 类型异常处理
 */
@RestControllerAdvice
@ConditionalOnClass(RestControllerAdvice.class)
@ConditionalOnProperty(name = "spring.handler.exception", havingValue = "true", matchIfMissing = true)
class RestControllerExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(RestControllerExceptionHandler.class);

    /**
     * 异常捕获
     *
     * @param t       错误
     * @param request 请求
     * @return 响应 response
     */
    @ExceptionHandler(Throwable.class)
    Response<?> exceptionHandler(Throwable t, HttpServletRequest request) {
        // BindException and MethodArgumentNotValidException both expose a BindingResult, so both
        // are handled by the one branch below.
        BindingResult bindingResult = null;
        if (t instanceof BindException) {
            bindingResult = ((BindException) t).getBindingResult();
        } else if (t instanceof MethodArgumentNotValidException) {
            bindingResult = ((MethodArgumentNotValidException) t).getBindingResult();
        }
        if (bindingResult != null) {
            FieldError fieldError = bindingResult.getFieldError();
            // A field error is preferred; the object-level global error is used only when no field
            // failed.
            ObjectError error = fieldError != null ? fieldError : bindingResult.getGlobalError();
            // The assert is checked only when assertions are enabled; the code expects every
            // binding exception to carry at least one error.
            assert error != null;
            if (log.isWarnEnabled()) {
                // Logs the failing field name, or the object name when the error is global.
                log.warn("参数校验异常,field:{},msg:{},url:{}", fieldError != null ? fieldError.getField() : error.getObjectName(), error.getDefaultMessage(), request.getRequestURI());
            }
            return Response.fail(ClientFailureMsg.fail(error.getDefaultMessage()));
        } else if (t instanceof ConstraintViolationException) {
            ConstraintViolationException cve = (ConstraintViolationException) t;
            Set<ConstraintViolation<?>> cvs = cve.getConstraintViolations();
            // Only the first violation the set's iterator returns is reported; next() on an empty
            // set would throw NoSuchElementException.
            ConstraintViolation<?> cv = cvs.iterator().next();
            if (log.isWarnEnabled()) {
                log.warn("参数校验异常,msg:{},url:{}", cv.getMessage(), request.getRequestURI());
            }
            return Response.fail(ClientFailureMsg.fail(cv.getMessage()));
        } else if (t instanceof HttpMessageNotReadableException) {
            if (log.isWarnEnabled()) {
                log.warn("请求数据格式错误,url:{}", request.getRequestURI());
            }
            return Response.fail(ClientFailureMsg.fail("请求数据格式错误"));
        } else if (t instanceof HttpRequestMethodNotSupportedException) {
            if (log.isWarnEnabled()) {
                log.warn("不支持的请求方法,url:{}", request.getRequestURI());
            }
            return Response.fail(ClientFailureMsg.fail("不支持的请求方法"));
        }
        // Fallback for every other throwable: PRException.of wraps it, the callback logs it with
        // its stack trace, and exceptionCaught supplies the response.
        return PRException.of(t).exceptionCaught(e -> log.error(e.getMessage(), e));
    }
}
