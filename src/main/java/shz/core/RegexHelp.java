package shz.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则帮助
 */
public final class RegexHelp {
    private RegexHelp() {
        throw new IllegalStateException();
    }

    /**
     * 从指定位置查找第一个匹配的分组
     *
     * @param input 输入
     * @param from  开始位置
     * @param regex 正则
     * @param group 分组
     * @return {@link String}, 没有匹配时为 null
     */
    public static String find(String input, int from, String regex, int group) {
        if (input == null) {
            return null;
        }
        // The pattern is compiled on every call.
        Matcher matcher = Pattern.compile(regex).matcher(input);
        // from must lie within input or find throws IndexOutOfBoundsException; a group that took
        // no part in the match also gives null.
        return matcher.find(from) ? matcher.group(group) : null;
    }
}
