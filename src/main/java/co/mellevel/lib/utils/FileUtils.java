/*
 * Small blocking file helpers: text read from a path or stream, text written over a file, and Java
 * serialization of one object. Each method closes the stream it reads or writes, even when it
 * throws.
 */
package co.mellevel.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    public static String readString(String path, String charset) throws IOException {
        // The stream opened here is handed on and closed by the stream overload.
        return readString(new FileInputStream(path), charset);
    }

    /** Reads the stream to its end and closes it. */
    public static String readString(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end, and never 0 with a non-empty buffer, so the loop stops
            // only at the end.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // The bytes are decoded all at once, so a multibyte character split across two buffers
            // still decodes correctly.
            return out.toString(charset);
        } finally {
            VpnUtils.closeQuietly(in);
        }
    }

    /** Creates the parent folder when it is missing, and replaces the file. */
    public static void writeString(String path, String content, String charset) throws IOException {
        File file = new File(path);
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws.
        file.getParentFile().mkdirs();
        // An existing file is truncated, not appended to.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(charset));
        } finally {
            VpnUtils.closeQuietly(out);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T readObject(String path) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        try {
            // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
            // assignment, not here.
            return (T) in.readObject();
        } finally {
            VpnUtils.closeQuietly(in);
        }
    }

    public static void writeObject(String path, Object object) throws IOException {
        // The object and everything it references must be Serializable, as VpnServer and VpnConfig
        // are.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
        try {
            out.writeObject(object);
        } finally {
            VpnUtils.closeQuietly(out);
        }
    }
}
