package me.dortetia.talkingvillagers.core.util;

import java.util.Comparator;

/**
 * The order of pack versions, from oldest to newest, in the manner of semantic versioning.
 */
public final class Versions {

    /**
     * Compares dot-separated parts one by one: numbers by value, other parts by their characters,
     * and a number below any other part. Missing parts count as 0, so "1.2" equals "1.2.0" and
     * "1.10" is newer than "1.9". A pre-release after '-' is older than the same version without
     * one, so "2.0.0-beta" comes before "2.0.0". Build data after '+' is ignored.
     */
    public static final Comparator<String> COMPARATOR = Versions::compare;

    private Versions() {}

    private static int compare(String a, String b) {
        String left = stripBuild(a);
        String right = stripBuild(b);
        int leftDash = left.indexOf('-');
        int rightDash = right.indexOf('-');
        int result = compareParts(
                leftDash < 0 ? left : left.substring(0, leftDash),
                rightDash < 0 ? right : right.substring(0, rightDash), true);
        if (result != 0) return result;
        // Same release: having no pre-release is newer than having one.
        if (leftDash < 0 || rightDash < 0) return Boolean.compare(leftDash < 0, rightDash < 0);
        return compareParts(left.substring(leftDash + 1), right.substring(rightDash + 1), false);
    }

    private static String stripBuild(String version) {
        int plus = version.indexOf('+');
        return plus < 0 ? version : version.substring(0, plus);
    }

    /**
     * With {@code padZeros}, the shorter list is filled up with "0". Without it, as for
     * pre-releases, the shorter list is older when all its parts are equal, so "beta" comes
     * before "beta.1".
     */
    private static int compareParts(String a, String b, boolean padZeros) {
        String[] left = a.split("\\.", -1);
        String[] right = b.split("\\.", -1);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            if (!padZeros && (i >= left.length || i >= right.length)) {
                return Integer.compare(left.length, right.length);
            }
            int result = comparePart(i < left.length ? left[i] : "0", i < right.length ? right[i] : "0");
            if (result != 0) return result;
        }
        return 0;
    }

    private static int comparePart(String a, String b) {
        boolean leftNumber = isNumber(a);
        boolean rightNumber = isNumber(b);
        if (leftNumber && rightNumber) {
            // Leading zeros are dropped, then the longer number is the larger one. This needs no
            // parsing, so a part of 30 digits cannot overflow.
            String left = a.replaceFirst("^0+(?=.)", "");
            String right = b.replaceFirst("^0+(?=.)", "");
            return left.length() != right.length()
                    ? Integer.compare(left.length(), right.length())
                    : left.compareTo(right);
        }
        if (leftNumber || rightNumber) return leftNumber ? -1 : 1;
        return a.compareTo(b);
    }

    private static boolean isNumber(String part) {
        return !part.isEmpty() && part.chars().allMatch(c -> c >= '0' && c <= '9');
    }
}
