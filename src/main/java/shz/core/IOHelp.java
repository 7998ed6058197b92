package shz.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * IO帮助
 */
public final class IOHelp {
    private IOHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取字符缓冲输入流
     *
     * @param is      输入流
     * @param charset 字符集
     * @return {@link BufferedReader}
     */
    public static BufferedReader getBr(InputStream is, Charset charset) {
        // Closing the reader also closes the given stream.
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * 获取文件的缓冲输入流
     *
     * @param file 文件
     * @return {@link BufferedInputStream}
     */
    public static BufferedInputStream getBis(File file) {
        // The caller must close the returned stream.
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 读取全部字符写入 writer
     *
     * @param br     字符输入流
     * @param writer 输出
     */
    public static void read(BufferedReader br, Writer writer) {
        // The writer is neither flushed nor closed here.
        char[] buffer = new char[1024];
        try {
            for (int len; (len = br.read(buffer)) != -1; ) {
                writer.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 读取全部字节
     *
     * @param is 输入流
     * @return byte[]
     */
    public static byte[] read(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads from the current position to the end; the stream is left open.
        read(is, 0L, 0L, baos, 1024, null, null);
        return baos.toByteArray();
    }

    /**
     * 跳过 offset 个字节后,分块复制 length 个字节(0 为直到末尾)到输出流
     *
     * @param is         输入流
     * @param offset     偏移量
     * @param length     长度
     * @param os         输出流
     * @param bufferSize 缓冲大小
     * @param progress   每块之后接收已复制的字节数,可为 null
     * @param stop       每块之前询问是否停止,可为 null
     */
    public static void read(InputStream is, long offset, long length, OutputStream os, int bufferSize, LongConsumer progress, BooleanSupplier stop) {
        byte[] buffer = new byte[bufferSize];
        long total = 0L;
        try {
            // skip may skip less than asked, so it repeats until offset is used up or skip returns
            // 0, as at end of stream; any remaining offset is then dropped.
            for (long skipped; offset > 0L && (skipped = is.skip(offset)) > 0L; ) {
                offset -= skipped;
            }
            // length of 0 or less copies to the end; otherwise each read is capped so total never
            // passes length, e.g. bufferSize 1024 and length 2500 read 1024, 1024, then 452.
            for (int len; (length <= 0L || total < length) && (stop == null || !stop.getAsBoolean())
                    && (len = is.read(buffer, 0, length <= 0L ? bufferSize : (int) Math.min(bufferSize, length - total))) != -1; ) {
                os.write(buffer, 0, len);
                total += len;
                if (progress != null) {
                    // progress gets the running total, not the size of the last chunk.
                    progress.accept(total);
                }
            }
            // Flushes but never closes; both streams stay with the caller.
            os.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 安静地关闭
     *
     * @param closeable 可关闭对象
     */
    public static void close(Closeable closeable) {
        // Errors on close are swallowed; null is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
