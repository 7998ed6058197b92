package shz.core.msg;

/**
 * 失败信息
 */
public interface FailureMsg {
    /**
     * 错误码
     *
     * @return int
     */
    int code();

    /**
     * 错误信息
     *
     * @return {@link String}
     */
    String msg();

    /**
     * 创建失败信息
     *
     * @param code 错误码
     * @param msg  错误信息
     * @return {@link FailureMsg}
     */
    static FailureMsg of(int code, String msg) {
        // The values are captured as given, so msg may be null; two instances with equal values
        // are not equal objects.
        return new FailureMsg() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
