/*
 * Holds one shared zero-length String array for use wherever an empty result is needed.
 */
package shz.core.constant;

/**
 * 数组常量
 */
public final class ArrayConstant {
    private ArrayConstant() {
        throw new IllegalStateException();
    }

    /**
     * 空字符串数组
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
