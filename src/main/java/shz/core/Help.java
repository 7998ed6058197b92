package shz.core;

/**
 * 通用帮助
 */
public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    /**
     * 格式化字符串
     *
     * @param format 格式
     * @param args   参数
     * @return {@link String}
     */
    public static String format(String format, Object... args) {
        // Throws IllegalFormatException just as String.format does when arguments don't fit.
        return String.format(format, args);
    }
}
