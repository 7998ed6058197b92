/*
 * Static helpers that name a file type from the first bytes of a stream and look up a file by
 * path.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件帮助
 */
public final class FileHelp {
    private FileHelp() {
        throw new IllegalStateException();
    }

    /**
     * 按魔数获取文件类型,读取后重置输入流
     *
     * @param is 支持 mark 的输入流
     * @return {@link String} jpg, png, gif, bmp, pdf, 未知类型为 *
     */
    public static String getFileType(InputStream is) {
        byte[] head = new byte[4];
        int len;
        try {
            // Marking before the read and resetting after it leaves the stream at its start for
            // the caller, so is must support mark.
            is.mark(head.length);
            len = is.read(head);
            is.reset();
        } catch (IOException e) {
            throw PRException.of(e);
        }
        StringBuilder hex = new StringBuilder();
        // One read may return fewer than 4 bytes, which makes the longer prefixes fail. On an
        // empty stream it returns -1, so no hex is built and the result is *.
        for (int i = 0; i < len; ++i) {
            hex.append(String.format("%02X", head[i]));
        }
        String magic = hex.toString();
        if (magic.startsWith("FFD8FF")) {
            return "jpg";
        } else if (magic.startsWith("89504E47")) {
            return "png";
        } else if (magic.startsWith("47494638")) {
            return "gif";
        } else if (magic.startsWith("424D")) {
            return "bmp";
        } else if (magic.startsWith("25504446")) {
            return "pdf";
        }
        return "*";
    }

    /**
     * 查找文件
     *
     * @param path 路径
     * @return {@link File}, 不存在时为 null
     */
    public static File findFile(String path) {
        File file = new File(path);
        return file.exists() ? file : null;
    }
}
