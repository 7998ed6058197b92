package shz.core;

import java.util.Map;

/**
 * 空值帮助
 */
public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * 是否为 null 或只含空白字符
     *
     * @param cs 字符序列
     * @return boolean
     */
    public static boolean isBlank(CharSequence cs) {
        // null is blank, and so is an empty sequence because the loop never runs.
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); ++i) {
            // Character.isWhitespace is false for non-breaking spaces, so a string of them is not
            // blank.
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否含非空白字符
     *
     * @param cs 字符序列
     * @return boolean
     */
    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * 是否含有元素
     *
     * @param map 映射
     * @return boolean
     */
    public static boolean nonBlank(Map<?, ?> map) {
        // For maps, blank means empty; a map holding only null values still counts as non-blank.
        return nonEmpty(map);
    }

    /**
     * 是否为 null 或空
     *
     * @param map 映射
     * @return boolean
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 是否含有元素
     *
     * @param map 映射
     * @return boolean
     */
    public static boolean nonEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * 是否为 null 或空
     *
     * @param array 数组
     * @return boolean
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
