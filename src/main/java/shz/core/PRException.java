package shz.core;

import java.util.function.Consumer;

import shz.core.model.Response;
import shz.core.msg.FailureMsg;

/**
 * 携带失败信息的运行时异常
 */
public final class PRException extends RuntimeException {
    private final FailureMsg msg;

    private PRException(FailureMsg msg, Throwable cause) {
        super(msg.msg(), cause);
        this.msg = msg;
    }

    /**
     * 转为 PRException,其他异常作为服务端失败(500)包装
     *
     * @param t 错误
     * @return {@link PRException}
     */
    public static PRException of(Throwable t) {
        // An existing PRException is returned as is, so its code survives rewrapping; any other
        // throwable becomes code 500 with its message, which may be null.
        return t instanceof PRException ? (PRException) t : new PRException(FailureMsg.of(500, t.getMessage()), t);
    }

    /**
     * 失败信息
     *
     * @return {@link FailureMsg}
     */
    public FailureMsg msg() {
        return msg;
    }

    /**
     * 异常捕获
     *
     * @param consumer 异常消费
     * @param <T>      the type parameter
     * @return 失败响应
     */
    public <T> Response<T> exceptionCaught(Consumer<PRException> consumer) {
        // The consumer runs first, e.g. for logging, and the failure response then carries the
        // same code and message.
        consumer.accept(this);
        return Response.fail(msg);
    }
}
