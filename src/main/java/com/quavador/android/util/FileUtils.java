/*
 * Closes a RandomAccessFile without throwing: a null argument is skipped and any IOException from
 * close is swallowed, so it fits in finally blocks.
 */
package com.quavador.android.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    private FileUtils() {

    }

    /**
     * 关闭文件，忽略 null 和关闭时的异常
     * 
     * @param file
     */
    public static void closeRandomAccessFileQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
