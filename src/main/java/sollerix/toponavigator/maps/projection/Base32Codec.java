/*
 * Encodes bytes as base-32 text: each four bytes are packed big-endian into one unsigned 32-bit
 * number, written with the 32-symbol digits table, and the groups are joined by dashes. decode
 * splits on dashes and turns every group back into exactly four bytes, so both directions depend
 * on the table's order. A group whose value is zero encodes as empty text, which decodes to four
 * zero bytes.
 */
package sollerix.toponavigator.maps.projection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base-32 encoding of byte arrays in groups of four bytes
 */
public class Base32Codec {
    private static String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "A", "B", "C", "D", "E", "F", "G", "H", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y"};
    //I, J, O and Z are left out - conversion code is based on the array, so it has to be in order

    private static String encodeGroup(long acode) {
        // Builds the digits from least significant upward by prepending, five bits at a time: 256
        // yields 0 and then 8, so the result is 80.
        String result = "";
        long code = acode;
        while (code > 0) {
            long lowest = 0x1F & code;
            result = digits[(int) lowest] + result;
            code = code >> 5; //Divide by 32 - right shift instead
        }
        return result;
    }

    public static String encode(byte[] data) {
        String result = "";

        int remainder = data.length % 4;
        // Counts whole four-byte groups: 10 bytes give remainder 2 and groups 2.
        int groups = (data.length - remainder) / 4;
        int offset = 0;

        for (int i = 0; i < groups; i++) {
            long sum = 0;
            for (int j = 0; j < 4; j++) {
                sum = sum << 8;
                int byteValue = data[offset + j];
                // Java bytes are signed; adding 256 brings the value back into 0 to 255, so byte
                // -1 contributes 255.
                if (byteValue < 0) {
                    byteValue += 256;
                }
                sum += byteValue;
            }

            result += encodeGroup(sum);
            if ((i < groups - 1) || (remainder > 0)) {
                result += "-";
            }
            offset += 4;
        }

        return result;
    }

    public static byte[] decode(String encoded) {
        // String.split drops trailing empty strings, so a final dash adds no group.
        String[] parts = encoded.split("-");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (String group : parts) {
            try {
                stream.write(decodeGroup(group));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] result = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static byte[] decodeGroup(String group) {
        long result = 0;
        for (int i = 0; i < group.length(); i++) {
            result = result << 5;
            char c = group.charAt(i);
            // A character not found in the table adds nothing, as if it were digit 0.
            for (long j = 0; j < digits.length; j++) {
                if (digits[(int)j].charAt(0) == c) {
                    result += j;
                    break;
                }
            }
        }

        // Only the low 32 bits are kept, most significant byte first: 80 decodes to 256, giving
        // bytes 0, 0, 1, 0.
        byte[] resultB = new byte[4];
        resultB[3] = (byte)(result & 0xFF);
        resultB[2] = (byte)((result >> 8) & 0xFF);
        resultB[1] = (byte)((result >> 16) & 0xFF);
        resultB[0] = (byte)((result >> 24) & 0xFF);
        return resultB;
    }
}
