package app.cloud.sync;

import android.util.Base64;

public class Base64Encoder {
    String prefix;

    public Base64Encoder(String _prefix) {
        this.prefix = _prefix;
    }

    /**
     * Encodes prefix + key as UTF-8; a null part becomes "null". DEFAULT wraps lines and ends with
     * a newline: "a" + "b" gives "YWI=\n". Any failure returns the literal "ERROR".
     */
    public String encodeWithPrefix(String key) {
        try {

            // Convert string to UTF-8 byte arrays
            byte[] data = (prefix + key).getBytes("UTF-8");

            // Encodes binary data using Base64 encoding scheme and returns a
            // byte array containing the encoded data.
            byte[] base64 = Base64.encode(data, Base64.DEFAULT);

            // Convert to a printable string
            return new String(base64, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();

            return "ERROR";
        }
    }
}
