/*
 * Closes a Closeable, skipping null and swallowing IOException from close; runtime exceptions
 * still propagate.
 */
package com.melnovan.common.io;

import java.io.Closeable;
import java.io.IOException;

public class IoUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
