/*
 * Maps request and response text character by character through two fixed 128-entry lookup tables
 * indexed by character code, where a zero entry leaves the character unchanged. decode applies the
 * table to a client request, splits it into three parts and URL-decodes the last part. encode and
 * decodeResponse apply the tables to whole strings. generate builds a fresh pair of tables from a
 * random shuffle and logs them as array literals, without touching the tables in use.
 */
package quararix.framework.rmi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * Client与Server通讯用的编码解码
 * 
 */
public class RMICoder {
    /**
     * 生成编码顺序
     */
    public static void generate() {
        // 原始字母序列
        String original = "0123456789ABCDEF!'()*-.GHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~";
        // The shuffle is Fisher–Yates: each step swaps the last unshuffled slot i-1 with a random
        // slot k in [0, i), so sort holds every character of original exactly once and the mapping
        // built below is a one-to-one permutation of that set.
        char[] chars = original.toCharArray();
        Random rand = new Random();

        // 随机打乱
        for (int i = chars.length; i > 1; i--) {
            char tmp = chars[i - 1];
            int k = rand.nextInt(i);
            chars[i - 1] = chars[k];
            chars[k] = tmp;
        }
        String sort = new String(chars);
        Logger.getLogger(RMICoder.class).info(sort);

        // Both arrays are indexed by character code, and every character of original is below 128,
        // so the indexing below stays in range; entries left at zero mark characters with no
        // mapping.
        byte[] encode = new byte[128];
        byte[] decode = new byte[128];
        Arrays.fill(encode, (byte) 0);
        Arrays.fill(decode, (byte) 0);

        for (int i = 0; i < sort.length(); i++) {
            char o = original.charAt(i);
            char s = sort.charAt(i);

            // encode sends the i-th original character to the i-th shuffled one and decode undoes
            // it, so decode[encode[c]] == c for every c in original.
            encode[o] = (byte) s;
            decode[s] = (byte) o;
        }

        // '+'保持不变, 空格解码为空格, '%'与'/'互换
        encode['+'] = '+';
        decode[' '] = ' ';
        encode['%'] = '/';
        decode['/'] = '%';

        // 输出编码表和解码表
        int len = 10;
        // Each value is logged on its own line, so the array literal has to be reassembled from
        // the log output.
        Logger.getLogger(RMICoder.class).info("var encode = [");
        for (int i = 0; i < encode.length; i += len) {
            for (int j = 0; j < len; j++) {
                if (i + j >= encode.length)
                    break;
                Logger.getLogger(RMICoder.class).info(encode[i + j] + ",");
            }
        }
        Logger.getLogger(RMICoder.class).info("];");
        Logger.getLogger(RMICoder.class).info("byte[] decode = new byte[] {");
        // Looping to encode.length also covers decode because both arrays have length 128.
        for (int i = 0; i < encode.length; i += len) {
            for (int j = 0; j < len; j++) {
                if (i + j >= encode.length)
                    break;
                Logger.getLogger(RMICoder.class).info(decode[i + j] + ",");
            }
        }
        Logger.getLogger(RMICoder.class).info("};");
    }

    private static byte[] encodeTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 32, 87, 0, 0, 0, 0, 0, 56, 97, 89, 84, 43, 0, 103, 106, 37, 113, 49, 121, 78, 114, 112, 110, 48, 76,
            55, 0, 0, 0, 0, 0, 0, 0, 40, 88, 120, 115, 41, 77, 107, 71, 104, 53, 52, 80, 54, 51, 65, 33, 117, 105, 108, 68,
            90, 66, 83, 122, 81, 86, 0, 0, 0, 0, 102, 0, 69, 119, 73, 109, 126, 45, 118, 100, 99, 82, 116, 75, 57, 39, 79,
            101, 46, 72, 42, 67, 50, 74, 111, 70, 95, 85, 0, 0, 0, 98, 0 };

    private static byte[] decodeTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 80, 0, 0, 0, 47, 0, 110, 65, 69, 115, 43, 0, 102, 113, 0, 55, 49, 117, 78, 75, 74, 77, 57,
            39, 109, 0, 0, 0, 0, 0, 0, 0, 79, 86, 116, 84, 97, 120, 72, 114, 99, 118, 108, 56, 70, 51, 111, 76, 89, 106,
            87, 42, 122, 90, 33, 66, 41, 85, 0, 0, 0, 0, 121, 0, 40, 126, 105, 104, 112, 95, 45, 73, 82, 46, 71, 83, 100,
            54, 119, 53, 48, 52, 68, 107, 81, 103, 98, 67, 50, 88, 0, 0, 0, 101, 0 };

    /**
     * 解码客户端请求, 以前两个空格或'+'分成三段, 最后一段再做URL解码
     * 
     * @param str
     *            编码后的字符串
     * @return 解码后的三段字符串
     */
    public static String[] decode(String str) {
        String s1 = null;
        String s2 = null;
        String s3 = null;
        char[] str_char = str.toCharArray();
        int last = 0;
        for (int i = 0; i < str_char.length; i++) {
            // The separator test below uses the table's output, so a raw character counts as a
            // separator only if its table entry is a space or '+'; an unmapped character yields 0
            // and never splits.
            char temp = (char) encodeTable[str_char[i]];
            if (temp != 0) { // 有编码,则转换
                str_char[i] = temp;
            }
            if (temp == ' ' || temp == '+') { // 分隔符
                // Only the first two separators split. For mapped text "a b c d", s1 is "a", s2 is
                // "b" and s3 is "c d" after URL decoding, so later separators stay in the last
                // part. With fewer than two separators, s1 or s2 stays null.
                if (s1 == null || s2 == null) {
                    if (s1 == null) {
                        s1 = new String(str_char, 0, i);
                    } else if (s2 == null) {
                        s2 = new String(str_char, last, i - last);
                    }
                    last = i + 1;
                }
            }
        }
        try {
            // URLDecoder also turns any '+' left in this tail into a space.
            s3 = URLDecoder.decode(new String(str_char, last, str_char.length - last), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
        }
        return new String[] { s1, s2, s3 };
    }

    /**
     * 轻量级的解码
     * 
     * @param str
     *            待解码的字符串
     * @return 解码后的字符串
     */
    public static String decodeResponse(String str) {
        char str_char[] = str.toCharArray();
        for (int i = 0; i < str_char.length; i++) {
            char temp = str_char[i];
            // Characters with codes of 128 or more are copied as they are, and '%' is never
            // replaced even when its table entry is non-zero.
            if (temp < decodeTable.length) {
                temp = (char) decodeTable[str_char[i]];
                if (temp != 0 && str_char[i] != '%') {
                    str_char[i] = temp;
                }
            }
        }
        return new String(str_char);
    }

    /**
     * 轻量级的编码
     * 
     * @param str
     *            待编码的字符串
     * @return 编码后的字符数组
     */
    public static char[] encode(String str) {
        char str_char[] = str.toCharArray();
        for (int i = 0; i < str_char.length; i++) {
            char temp = str_char[i];
            // '%' and '/' are never encoded; characters of 128 or above, or with a zero entry, are
            // copied unchanged.
            if (temp < encodeTable.length && temp != '%' && temp != '/') {
                temp = (char) encodeTable[str_char[i]];
                if (temp != 0) {
                    str_char[i] = temp;
                }
            }
        }
        // Returns the modified copy made by toCharArray, not a String.
        return str_char;
    }

    /**
     * Decodes one sample request and logs its three parts, one per log line.
     */
    public static void main(String[] args) throws Exception {
        String testStr = "W54p(hDIppkjp5w4kFwhQSp 4p_4pDIjp5w4k /JV/uucK7u'(1_hM'mM'K9K71Kim'm9KK'~N7iM/uu/ut7/ut/uu/JV/JT/uu/ut/uu/uu/ut/9V/uu/aJ/mV/Va/a'/O1/O'/u71/uu/NO/uuDIppk7/ux7/ux6QSS/uxiI(4kyDIwby7q56-/uu/ut/uu/aK/VV/OO/a'/O1/O'/a9/mV/m'1/uu/NO/uuDIppk7/ux7/ux6QSS/uxiI(4kyDIwby1q56-/uu/9T/utk4Qp/ut/9V/9T/JT";
        String[] strs = RMICoder.decode(testStr);
        for (String s : strs)
            Logger.getLogger(RMICoder.class).info(s);
    }
}
