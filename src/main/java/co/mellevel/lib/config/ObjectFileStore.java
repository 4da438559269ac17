/*
 * Persists text and Java-serialized lists to files, either plainly or encrypted through
 * CryptoUtils' byte methods. Writers encode or serialize in memory, then writeBytes or
 * writeEncryptedBytes creates the parent directories and replaces the file. Readers copy the whole
 * file through a read-only memory map, decrypt it if needed, and then decode or deserialize it. An
 * encrypted file can only be read with a key whose first 24 characters match the writing key. The
 * list methods swallow every error, so callers see an empty list or an unwritten file rather than
 * an exception.
 */
package co.mellevel.lib.config;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ObjectFileStore {
    /**
     * Encodes with the named charset, or with the platform default when encoding is null or empty.
     * An empty string writes nothing, so an existing file keeps its old contents.
     */
    public static void writeText(String path, String data, String encoding) throws IOException {
        if (encoding != null && encoding.length() > 0) {
            writeBytes(path, data.getBytes(encoding));
        } else {
            writeBytes(path, data.getBytes(Charset.defaultCharset()));
        }
    }

    /**
     * Reads a list written by writeEncryptedList. A missing file, a failed decryption or a failed
     * deserialization each yield an empty list. Elements are cast to T unchecked, so a type
     * mismatch only shows up when the caller uses an element.
     */
    public static <T> ArrayList<T> readEncryptedList(Context context, String path, String encryptKey, String sharedPrefKey) {
        ArrayList<T> result = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            return result;
        }

        try {
            byte[] decryptedData = readEncryptedBytes(context, path, encryptKey, sharedPrefKey);
            if (decryptedData == null) {
                return result;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(decryptedData);
            ObjectInput in = new ObjectInputStream(bis);
            // The stored object must be an ArrayList; a list written as another List type fails
            // this cast, and the method then returns an empty list.
            result.addAll((ArrayList) in.readObject());
            in.close();
            bis.close();
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * The charset rule matches writeText, but writeEncryptedBytes swallows its own errors, so the
     * declared IOException can only come from an unknown encoding name.
     */
    public static void writeEncryptedText(String path, String data, String encoding, String encryptKey) throws IOException {
        if (!TextUtils.isEmpty(encoding)) {
            writeEncryptedBytes(path, data.getBytes(encoding), encryptKey);
        } else {
            writeEncryptedBytes(path, data.getBytes(Charset.defaultCharset()), encryptKey);
        }
    }

    /**
     * Unlike the list readers, this lets a missing file's FileNotFoundException reach the caller.
     */
    public static String readText(String path, String encoding) throws IOException {
        if (encoding == null || encoding.length() == 0) {
            return new String(readBytes(path), Charset.defaultCharset());
        } else {
            return new String(readBytes(path), encoding);
        }
    }

    public static <T> ArrayList<T> readList(String path) {
        ArrayList<T> result = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            return result;
        }

        try {
            byte[] data = readBytes(path);
            if (data == null) {
                return result;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInput in = new ObjectInputStream(bis);
            result.addAll((ArrayList) in.readObject());
            in.close();
            bis.close();
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Returns null when the file is missing or cannot be read or decrypted; an unknown encoding
     * name throws.
     */
    public static String readEncryptedText(Context context, String path, String encoding, String encryptKey, String sharedPrefKey) throws IOException {
        byte[] data = readEncryptedBytes(context, path, encryptKey, sharedPrefKey);
        if (data == null) {
            return null;
        }

        if (!TextUtils.isEmpty(encoding)) {
            return new String(data, encoding);
        } else {
            return new String(data, Charset.defaultCharset());
        }
    }

    private static byte[] readBytes(String path) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(path));
            FileChannel fc = fis.getChannel();
            // Maps the whole file read-only and copies it into a heap array whose length is the
            // file size cast to int.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            byte[] data = new byte[(int) fc.size()];
            bb.get(data);
            return data;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    private static void writeBytes(String path, byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }

        FileOutputStream fos = null;
        try {
            File file = new File(path);
            // Creates any missing parent directories; FileOutputStream then creates the file or
            // truncates an existing one.
            file.getParentFile().mkdirs();

            fos = new FileOutputStream(path);
            fos.write(data);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Returns the decrypted contents, or null when the file is missing, reading throws, or
     * CryptoUtils.decryptBytes rejects the key or data.
     */
    private static byte[] readEncryptedBytes(Context context, String path, String encryptKey, String sharedPrefKey) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(new File(path));
            FileChannel fc = fis.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            byte[] data = new byte[(int) fc.size()];
            bb.get(data);
            fis.close();

            return CryptoUtils.decryptBytes(context, data, encryptKey, sharedPrefKey);
        } catch (Exception e) {

        }

        return null;
    }

    private static void writeEncryptedBytes(String path, byte[] data, String encryptKey) {
        if (data == null || data.length == 0) {
            return;
        }

        File file = new File(path);
        file.getParentFile().mkdirs();

        try {
            // The stream truncates the file before encryption runs. If encryptBytes returns null
            // (a key under 24 characters or a cipher error), the file is left empty instead of
            // keeping its previous contents.
            FileOutputStream fos = new FileOutputStream(path);
            byte[] encryptedData = CryptoUtils.encryptBytes(data, encryptKey);
            if (encryptedData != null) {
                fos.write(encryptedData);
            }
            fos.close();
        } catch (Exception e) {

        }
    }

    /**
     * Uses Java serialization, so every element must be Serializable; on any failure nothing is
     * written. Read the file back with readEncryptedList and the same key.
     */
    public static <T> void writeEncryptedList(String path, List<T> list, String encryptKey) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(list);
            out.flush();

            byte[] data = bos.toByteArray();
            out.close();
            bos.close();

            writeEncryptedBytes(path, data, encryptKey);
        } catch (Exception ex) {

        }
    }

    /**
     * Unencrypted counterpart of writeEncryptedList, read back by readList; serialization and I/O
     * errors are swallowed.
     */
    public static <T> void writeList(String path, List<T> list) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(list);
            out.flush();

            byte[] data = bos.toByteArray();
            out.close();
            bos.close();

            writeBytes(path, data);
        } catch (Exception e) {

        }
    }
}
