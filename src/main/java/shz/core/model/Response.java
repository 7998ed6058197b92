package shz.core.model;

import shz.core.msg.FailureMsg;

/**
 * 响应
 *
 * @param <T> the type parameter for 数据类型
 */
public final class Response<T> {
    private final int code;
    private final String msg;
    private final T data;

    /**
     * Private; instances come only from factory methods such as fail.
     */
    private Response(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 失败响应
     *
     * @param msg 失败信息
     * @param <T> the type parameter
     * @return {@link Response}
     */
    public static <T> Response<T> fail(FailureMsg msg) {
        // A failure response never carries data.
        return new Response<>(msg.code(), msg.msg(), null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
