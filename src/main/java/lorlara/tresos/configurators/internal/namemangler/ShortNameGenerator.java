package lorlara.tresos.configurators.internal.namemangler;

import lorlara.tresos.lib2.api.log.APIException;

import java.util.Set;
import java.util.regex.Pattern;

/**
 *
 * Helper class which provides implementation of short name generating algorithm.
 * Short names are generated according to AUTOSAR naming pattern. Invalid chars are being
 * replaced and name is trimmed to maximum allowed length. If there is unique element
 * with the same short name as short name which is being created then incremental
 * index is being added to name till it becomes unique.
 * index is added digit by digit from the rightmost position, only if digit carry
 * in the index happens something is trimmed.
 * e.g.
 * variant 1: part_1
 * variant 2: part_2
 * ....
 * variant 10: part_10
 */
public class ShortNameGenerator {

    // nodes short names must start with A-z and can contain only alphanumerics
    // consecutive underscores are not allowed, but the name may end with an underscore
    private static final Pattern VALID_SHORT_NAME_PATTERN = Pattern.compile("[a-zA-Z]([a-zA-Z0-9]|_[a-zA-Z0-9])*_?"); //$NON-NLS-1$

    /**
     * Function covers naming restrictions of short names of AUTOSAR.
     * If short name is not compliant to those rules it will be converted to valid name.
     * <p>
     * Valid short names starts with ALPHABETIC, can contain 0-9.
     * For nodes being created management, forbidden char is replaced by '_'.
     *
     * @param shortName
     * @return string which is valid short name
     */
    private static String makeValidShortName(String shortName) {
        // Valid short names starts with ALPHABETIC, can contain 0-9.
        // For nodes being created management, forbidden char is replaced by '_'.
        StringBuilder b = new StringBuilder();
        // An empty input gives an empty result. Each input char adds at most one char, so the
        // output is never longer than the input.
        for (int index = 0; index < shortName.length(); index++) {
            char ch = shortName.charAt(index);
            if (index == 0) {
                // A non-letter first char is replaced rather than prefixed, so "1abc" becomes
                // "Aabc". Because a char is always appended here, the lookback below never reads
                // an empty builder.
                if (!isFirstCharOfNodeNameValidForIdentifiable(ch)) {
                    // use 'A' as replacement char
                    b.append('A');
                } else {
                    b.append(ch);
                }
            } else if (!isSubsequentCharOfNodeNameValidForIdentifiable(ch) || '_' == ch) {
                // several consecutive not-allowed chars or underscores
                // are replaced with one replacement char
                if (b.charAt(b.length() - 1) != '_') {
                    // Runs of forbidden chars or underscores collapse to one underscore, so
                    // "a--_b" becomes "a_b". A trailing underscore is kept, which the pattern
                    // allows.
                    b.append("_"); //$NON-NLS-1$
                }
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /**
     * Creates a name based on shortName that is not contained in usedNames.
     *
     * @param shortName
     *            base name from which other name will be mangled
     * @param usedNames
     *            the names already in use
     * @param maxNameLength
     *            the maximum length of the resulting name
     * @return name not contained in usedNames
     */
    private static String getUniqueName(String shortName, Set<String> usedNames, int maxNameLength) {
        String mangledShortName = shortName;
        boolean hasSuffixBeenAppended = false;
        long nIndex = 0L;
        int nIdxPos;
        while (usedNames.contains(mangledShortName) && Long.MAX_VALUE > nIndex) {
            // The tail is parsed only after this loop has added it. A name like "DIO_13" first
            // becomes "DIO_13_1", not "DIO_14".
            Long suffixIndex = hasSuffixBeenAppended ? getSuffixIndex(mangledShortName) : null;
            if (suffixIndex != null) {
                // The cut is at the old underscore, so the new index replaces the old one instead
                // of stacking.
                nIdxPos = mangledShortName.lastIndexOf("_"); //$NON-NLS-1$
                nIndex = suffixIndex + 1L;
                int decDigitsOfIndex = getNumberOfDecimalDigits(nIndex);
                /// if the suffix grows longer than the available space starting at the end of the input string
                // force a cut somewhere inside the input string to make the necessary room
                if (nIdxPos + decDigitsOfIndex >= maxNameLength) {
                    // When the index gains a digit at the limit, cut one char earlier. With limit
                    // 8, "abcdef_9" gives 6+2 >= 8, so the cut is at 5 and the result is
                    // "abcde_10".
                    nIdxPos = mangledShortName.length() - decDigitsOfIndex - 1;
                }
            } else {
                hasSuffixBeenAppended = true;
                // mangledShortName does not contain a suffix yet, so we can just append one
                nIndex += 1;
                int decDigitsOfIndex = getNumberOfDecimalDigits(nIndex);
                // if suffixed name would be short enough, keep the whole mangledShortName
                if (mangledShortName.length() + decDigitsOfIndex + 1 <= maxNameLength) {
                    // There is room for "_" plus the digits, so the whole name is kept and the
                    // suffix is appended.
                    nIdxPos = mangledShortName.length();
                } else {
                    // otherwise, if the suffix with underscore freshly attached would be too long, cut some
                    // characters from the input string, even if mangledShortName is an auto-generated string
                    // and thus the already-cut input may not have as many characters as it could
                    nIdxPos = maxNameLength - decDigitsOfIndex - 1;
                }
            }
            // cut the name at the computed position and append the index suffix
            mangledShortName = new StringBuilder(mangledShortName.substring(0, nIdxPos)).append("_").append(nIndex).toString(); //$NON-NLS-1$
        }

        // This is reached only if the loop stopped because the index hit the bound, not because a
        // free name was found.
        if (Long.MAX_VALUE <= nIndex) {
            // this is practically impossible - testing it will take ages
            throw new APIException("Could not generate mangled name for \"" + shortName + "\""); //$NON-NLS-1$//$NON-NLS-2$
        }

        return mangledShortName;
    }

    /**
     * Function implements helper functionality used for parsing mangled names.
     * Function can be useful if short name looks like R5UL or DIO_13.
     *
     * @param mangledName
     *            the mangled name to parse
     * @return the index part if exists , null otherwise.
     */
    private static Long getSuffixIndex(String mangledName) {
        Long ret = null;
        int nIdxPos;
        nIdxPos = mangledName.lastIndexOf("_"); //$NON-NLS-1$
        // With no underscore, lastIndexOf gives -1 and the whole name is parsed. A trailing
        // underscore leaves an empty tail, which parses to null.
        ret = safeGetLong(mangledName.substring(nIdxPos + 1, mangledName.length()));
        return ret;
    }

    private static Long safeGetLong(String sLong) {
        Long ret;
        try {
            ret = Long.parseLong(sLong);
        } catch (java.lang.NumberFormatException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Calculates number of decimal digits for given index.
     *
     * @param index
     * @return number of digits
     */
    private static int getNumberOfDecimalDigits(long index) {
        int ret = 1;
        // Examples: 9 gives 1 digit, 10 gives 2, 100 gives 3. Zero and negatives give 1.
        for (int nextNumWithOneMoreDigit = 10; nextNumWithOneMoreDigit <= index; nextNumWithOneMoreDigit *= 10) {
            ret++;
        }
        return ret;
    }

    /**
     * Checks whether the provided string fulfills which AUTOSAR short name rules.
     *
     * @param candidateShortName
     * @return true if valid short name false otherwise
     */
    private static boolean isValidShortName(String candidateShortName) {
        // matches() needs the whole string to fit the pattern, not just a prefix.
        return VALID_SHORT_NAME_PATTERN.matcher(candidateShortName).matches();
    }

    /**
     * Checks whether the first char of the provided short name is acceptable
     * according to AUTOSAR rules.
     *
     * @param candidateChar
     *            the first char of the supposed short name
     * @return true if valid short name false otherwise
     */
    private static boolean isFirstCharOfNodeNameValidForIdentifiable(char candidateChar) {
        // Only ASCII letters count. Accented or other Unicode letters are rejected.
        return (candidateChar >= 'A' && candidateChar <= 'Z' || candidateChar >= 'a' && candidateChar <= 'z');
    }

    /**
     * Checks whether the not-first char of the provided short name is acceptable
     * according to AUTOSAR rules.
     *
     * @param candidateChar
     *            the not-first char of the supposed short name
     * @return true if valid short name false otherwise
     */
    private static boolean isSubsequentCharOfNodeNameValidForIdentifiable(char candidateChar) {
        return (isFirstCharOfNodeNameValidForIdentifiable(candidateChar) || (candidateChar >= '0' && candidateChar <= '9') || '_' == candidateChar);
    }

    /**
     * Function returns short name which is unique in scope of container. If
     * proposed short name is unique, it is returned. If not, it performs
     * operation even trying to resign from proposed short name.
     *
     * @param baseName which is proposed as short name.
     * @param usedNames the name of already registered nodes
     * @param maxNameLength the maximum length of the short name
     * @return unique short name
     */
    public static String getUniqueAndValidShortName(String baseName, Set<String> usedNames, int maxNameLength) {
        String tmp = baseName;
        // if name is not valid, convert it to valid
        if (!isValidShortName(tmp)) {
            // Names that already fit the pattern are left untouched.
            tmp = makeValidShortName(tmp);
        }
        // before we seek for unique name, let's make base name not longer than name limit
        if (tmp.length() > maxNameLength) {
           // Cutting to two under the limit and adding "_1" gives exactly the limit. With limit 5,
           // "abcdefg" becomes "abc_1". This happens before any uniqueness check.
           tmp = tmp.substring(0, maxNameLength - 2) + "_1"; //$NON-NLS-1$
        }
        // finally, make the short name unique
        return getUniqueName(tmp, usedNames, maxNameLength);
    }

}
