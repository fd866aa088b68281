package app.text;

import android.content.Intent;

/**
 * Small string and intent helpers.
 */
public class TextHelper {
    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder newStringBuilder(String s) {
        return new StringBuilder(s);
    }

    /* sb 后接 a、b，返回整个字符串 */
    public static String appendAll(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static Intent createIntentWithFlags(int flags) {
        return new Intent().addFlags(flags);
    }
}
