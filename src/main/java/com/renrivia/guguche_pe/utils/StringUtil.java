/*
 * Validation and text helpers for form input and index lists. It has regex checks for phone and
 * e-mail, and a full resident ID check that returns an error message or "". It also gives the
 * index key for a pinyin string and the items shared by several string lists.
 */
package com.renrivia.guguche_pe.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StringUtil {
    // 中国大陆手机号：1开头，第二位3-9，共11位
    public static boolean isPhone(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    /**
     * The surrounding commas let only a whole two-digit entry match, because the lookup also wraps
     * the code in commas.
     */
    private static final String PROVINCE_CODES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,"
            + "50,51,52,53,54,61,62,63,64,65,71,81,82,91,";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * 身份证号校验（15位或18位）。返回""表示有效，否则返回错误说明。
     */
    public static String IDCardValidate(String idCard) {
        if (idCard == null || !idCard.matches("\\d{15}|\\d{17}[0-9Xx]")) {
            return "身份证号码应为15位或18位";
        }
        // A 15-digit number has a two-digit year, so 19 goes in after the area code. For example,
        // 110105800101123 becomes 11010519800101123, and its birth date then reads 19800101.
        String id17 = idCard.length() == 15 ? idCard.substring(0, 6) + "19" + idCard.substring(6) : idCard.substring(0, 17);
        if (!PROVINCE_CODES.contains("," + id17.substring(0, 2) + ",")) {
            return "身份证地区编码错误";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Non-lenient parsing rejects impossible dates such as 19800230 instead of rolling them
        // into March.
        format.setLenient(false);
        try {
            Date birth = format.parse(id17.substring(6, 14));
            if (birth.after(new Date()) || Integer.parseInt(id17.substring(6, 10)) < 1900) {
                return "身份证生日无效";
            }
        } catch (ParseException e) {
            return "身份证生日无效";
        }
        if (idCard.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                // Each of the first 17 digits is multiplied by its weight, and sum % 11 picks the
                // expected last character from CHECK_CODES. For example, a remainder of 2 means X;
                // a lower-case x is accepted because it is upper-cased first.
                sum += (id17.charAt(i) - '0') * WEIGHTS[i];
            }
            if (Character.toUpperCase(idCard.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
                return "身份证校验码错误";
            }
        }
        return "";
    }

    /**
     * Index key of a pinyin or first letter: its first letter in upper case; the special rows'
     * keys "0", "1" and "2" give the side-bar entries "定", "近" and "热"; anything else gives "#".
     */
    public static String getAlpha(String str) {
        if (str == null || str.trim().length() == 0) {
            return "#";
        }
        str = str.trim();
        char c = str.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        } else if (str.equals("0")) {
            return "定";
        } else if (str.equals("1")) {
            return "近";
        } else if (str.equals("2")) {
            return "热";
        }
        return "#";
    }

    /**
     * The items present in every list, in the order of the first list, without repeats.
     */
    public static List<String> getSameData(List<List<String>> lists) {
        List<String> same = new ArrayList<>();
        // An empty outer list gives an empty result; with a single list the result is that list
        // without repeats.
        if (lists.isEmpty()) {
            return same;
        }
        for (String item : lists.get(0)) {
            // Starting from false for an item already added drops later copies from the first
            // list, and the inner loop stops at the first list that lacks the item.
            boolean inAll = !same.contains(item);
            for (int i = 1; i < lists.size() && inAll; i++) {
                inAll = lists.get(i).contains(item);
            }
            if (inAll) {
                same.add(item);
            }
        }
        return same;
    }
}
