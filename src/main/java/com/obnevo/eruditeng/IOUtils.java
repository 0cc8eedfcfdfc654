/*
 * Copies a whole input stream to an output stream through 2048-byte buffers and returns the number
 * of bytes copied. Both streams are closed afterwards, even when reading or writing fails. Errors
 * while closing are logged instead of thrown, so they cannot hide a copy exception or replace the
 * result.
 */
package com.obnevo.eruditeng;

import com.obnevo.eruditeng.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Misc IO utilities
 *
 */
public class IOUtils {
    private IOUtils() {}
    private static final int BUFFER_SIZE = 2048;

    /**
     * The total is an int, so a copy longer than Integer.MAX_VALUE bytes gives an overflowed
     * count.
     */
    static public int copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        int size;
        int result = 0;
        in = new BufferedInputStream(in, BUFFER_SIZE);

        out = new BufferedOutputStream(out, BUFFER_SIZE);


        try {
            while ((size = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, size);
                result += size;
            }
            // Flushing before returning pushes the last buffered bytes into the caller's stream; a
            // failure here is thrown, whereas close failures are only logged.
            out.flush();
            return result;
        } finally {
            try {
                // Closing the buffered wrapper also closes the caller's stream, so callers must
                // not reuse either stream.
                out.close();
            } catch (IOException e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }
        }
    }
}
