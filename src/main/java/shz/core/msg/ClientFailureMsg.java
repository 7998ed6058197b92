package shz.core.msg;

/**
 * 客户端失败信息
 */
public final class ClientFailureMsg {
    private ClientFailureMsg() {
        throw new IllegalStateException();
    }

    /**
     * 客户端失败(400)
     *
     * @param msg 错误信息
     * @return {@link FailureMsg}
     */
    public static FailureMsg fail(String msg) {
        // Code 400 marks a client failure, as opposed to the 500 that PRException.of uses.
        return FailureMsg.of(400, msg);
    }
}
