/*
 * Scores a password from 0 to 100. A listed common password scores 0 at once; otherwise
 * calculateScore adds points for length, character classes and met requirements, then subtracts
 * points for single-class passwords, adjacent same-class characters, symbols and repeated
 * substrings, and clamps the sum. The private helpers each count one feature with a loop or a
 * regular expression and share no state, so the result depends only on the input string.
 */
package eu.selvoza.passkeep.utils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calculated password strength.
 * <p/>
 * The Password strength is determined by security factors, such as, length,
 * certain words or patterns and its level of bruteforce resilience.
 * The higher the score calculated the stronger the password.
 */
public class PasswordStrength {

    /**
     * Matched by exact, case-sensitive equality in isCommonPassword, so "Password" or "qwerty1"
     * are not caught by this list.
     */
    private static final String COMMON_PASSWORDS[] = {"123456", "123456789", "qwerty", "12345678", "111111", "1234567890",
            "1234567", "password", "123123", "987654321", "qwertyuiop", "mynoob", "123321", "666666",
            "18atcskd2w", "7777777", "1q2w3e4r", "654321", "555555", "3rjs1la7qe", "google",
            "1q2w3e4r5t", "123qwe", "zxcvbnm", "1q2w3e", "football", "princess", "login",
            "welcome", "hello", "admin", "flower", "dragon", "sunshine", "master", "letmein", "solo",
            "monkey", "baseball", "dragon", "mustang", "shadow", "jesus", "batman", "superman", "michael",
            "photoshop", "access"};

    /**
     * Calculates the password strength based off of its complexity and common passwords checks.
     * <p>
     * The general rule is that the longer and wider range of character/symbol to number use
     * the better, lower score overall will be given based on negative points
     * </p>
     *
     * @param password the password to check
     * @return the score for the password between 0 and 100 The higher the score the less likely to be brute forced
     */
    public static int calculateScore(String password) {

        // An empty string is not listed; it gets -50 from five unmet requirements and is clamped
        // to 0.
        if (isCommonPassword(password)) {// result
            return 0;
        }
        /*
            Additions:
            Length:             length * 4
            Upper case letters: (length - upper case count) * 2, if there are any
            Lower case letters: (length - lower case count) * 2, if there are any
            Numbers:            number count * 4
            Symbols:            symbol count * 6
            Requirements:       requirement count * 2, if at least three are met

            Requirements: at least 8 characters, two lower case letters, one upper case letter,
            one number, two symbols

            Deductions:
            Fewer than three requirements met: (5 - requirement count) * 10
            Letters only:                      length
            Numbers only:                      length
            Consecutive upper case letters:    pairs * 2
            Consecutive lower case letters:    pairs * 2
            Consecutive numbers:               pairs * 2
            Symbols:                           symbol count * 3
            Repeated sequences:                repeated characters * 2
        */

        int score = 0;
        // Worked example for "Abc12!": 24 for length + 10 upper + 8 lower + 8 digits + 6 symbol =
        // 56. Three met requirements add 6, making 62. The pairs bc and 12 cost 2 each and the
        // symbol costs 3, giving 55, which getScoreColor shows as amber.
        int charNum = password.length();

        int additions = password.length() * 4;

        int nUpperCount = countUppercase(password);
        // Character.isUpperCase and isLowerCase accept any Unicode letter, while the requirement
        // patterns below accept only ASCII A-Z and a-z, so accented letters earn these points but
        // not the requirements.
        if (nUpperCount > 0) {
            additions += (password.length() - nUpperCount) * 2;
        }

        int nLowerCount = countLowercase(password);
        if (nLowerCount > 0) {
            additions += (password.length() - nLowerCount) * 2;
        }

        int nNumberCount = countDigits(password);
        additions += nNumberCount * 4;

        // Each symbol nets +3 in the end, since the same symbols lose 3 points each further down.
        int nSymbolCount = countSymbolsForBonus(password);
        additions += nSymbolCount * 6;


        int requirementCount = 0;
        if (password.length() > 7) {
            requirementCount++;
        }
        // matches needs the whole string, and each repetition of the group must hold a lowercase
        // letter, so this means at least two lowercase letters anywhere; the special-character
        // pattern likewise needs two symbols from its class.
        if (password.matches("(.*[a-z].*){2,}")) {// lowercase
            requirementCount++;
        }
        if (password.matches("(.*[A-Z].*){1,}")) {// uppercase
            requirementCount++;
        }
        if (password.matches("(.*[0-9].*){1,}")) {// number
            requirementCount++;
        }
        if (password.matches("(.*[~!@#$%^&+:|*()_-].*){2,}")) {// special chars
            requirementCount++;
        }

        // Two or fewer requirements met: deduct 10 points for each unmet requirement.
        // Otherwise add 2 points for each met requirement.
        if (requirementCount <= 2) {// less than 3 requirements met
            // Two met requirements give additions - 30, while three give additions + 6, so a third
            // met requirement is worth 36 points.
            score = additions - ((5 - requirementCount) * 10);

        } else {
            score = additions + (requirementCount * 2);
        }

        // calculate minus points now
        if (isAlphabetic(password)) { // all letters
            // isAlphabetic and isNumeric both match the empty string, where the deduction is 0.
            score -= charNum;
        }
        if (isNumeric(password)) { // all numbers
            score -= charNum;
        }

        // Two points are deducted for each pair of consecutive lowercase letters.
        score -= (countLowercasePairs(password) * 2);

        // Two points are deducted for each pair of consecutive uppercase letters.
        score -= (countUppercasePairs(password) * 2);

        // Two points are deducted for each pair of consecutive digits.
        score -= (countDigitPairs(password) * 2);

        // Three points are deducted for each symbol.
        score -= countSymbols(password) * 3;

        // If there are repeat characters or numbers, score is deducted two points for each repeated character.
        score -= countRepeatedSequences(password) * 2;


        // Clamping comes only after every deduction, so the sums before it may fall outside 0 to
        // 100.
        if (score > 100) {
            score = 100;
        }

        if (score < 0) {
            score = 0;
        }
        return score;
    }


    /**
     * See if password contains only letters
     *
     * @param password the password to test
     * @return whether the password contains only alphabetic letters
     */
    private static boolean isAlphabetic(String password) {
        return password.matches("^[a-zA-Z]*$");
    }

    /**
     * See if password contains only numbers
     *
     * @param password the password to test
     * @return whether the password contains only numbers
     */
    private static boolean isNumeric(String password) {
        return password.matches("^[0-9]*$");
    }

    /**
     * Count the pairs of lowercase alphabetic consecutive characters
     *
     * @param password the password to test
     * @return the number of pairs of two lowercase alphabetic consecutive characters
     */
    private static int countLowercasePairs(String password) {
        // The lookahead does not consume the second letter, so pairs overlap: "abc" counts 2 pairs
        // and "abcd" counts 3.
        Matcher m = Pattern.compile("([a-z])(?=[a-z])").matcher(password);
        int pairCount = 0;
        while (m.find())
            pairCount++;
        return pairCount;
    }

    /**
     * Count the pairs of uppercase alphabetic consecutive characters
     *
     * @param password the password to test
     * @return the number of pairs of two uppercase alphabetic consecutive characters
     */
    private static int countUppercasePairs(String password) {
        // Same overlapping count as countLowercasePairs, for A-Z.
        Matcher m = Pattern.compile("([A-Z])(?=[A-Z])").matcher(password);
        int pairCount = 0;
        while (m.find())
            pairCount++;
        return pairCount;
    }

    /**
     * count the pairs of digits in a string
     *
     * @param password the password for counting number pairs
     * @return the amount of pairs
     */
    private static int countDigitPairs(String password) {
        // Same overlapping count, for the digits 0-9.
        Matcher m = Pattern.compile("([0-9])(?=[0-9])").matcher(password);
        int pairCount = 0;
        while (m.find())
            pairCount++;
        return pairCount;
    }


    /**
     * Count the number of symbols in the password
     * Similar to {@link #countSymbolsForBonus(String password)}
     *
     * @param password the password to test
     * @return the number of symbols within the password
     */
    private static int countSymbols(String password) {

        // The class includes ':', '|' and '-' but not, for example, '.' or '?', so those
        // characters neither earn nor lose symbol points.
        Matcher m = Pattern.compile("[~!@#$%^&+:|*()_-]").matcher(password);
        int symbolCount = 0;
        while (m.find())
            symbolCount++;
        return symbolCount;
    }

    /**
     * Count the number of symbols for user bonus points
     *
     * @param password the password to test
     * @return the number of symbols within the password
     */
    private static int countSymbolsForBonus(String password) {
        // Uses the same class as countSymbols, so the two counts are always equal.
        Matcher m = Pattern.compile("[~!@#$%^&+:|*()_-]").matcher(password);
        int symbolCount = 0;
        while (m.find())
            symbolCount++;
        return symbolCount;
    }

    /**
     * Count repeated duplicate sequences of characters
     *
     * @param password the password to test
     * @return the amount of repeated sequences
     */
    private static int countRepeatedSequences(String password) {
        // Each match is a substring followed by one or more copies of itself, and it adds its
        // length minus one: "abab" matches whole and adds 3, "aaaa" also adds 3, and each costs 6
        // points in calculateScore.
        Matcher m = Pattern.compile("(.+)\\1+").matcher(password);
        int repeatedPatternsCount = 0;
        while (m.find())
            repeatedPatternsCount += m.group().length() - 1;
        return repeatedPatternsCount;
    }

    /**
     * Counts the upper case characters
     *
     * @param password string to check
     * @return the amount of uppercase characters
     */
    private static int countUppercase(String password) {
        int nUpperCount = 0;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isUpperCase(password.charAt(i))) {
                nUpperCount++;
            }
        }
        return nUpperCount;
    }

    /**
     * Counts the lower case characters
     *
     * @param password string to check
     * @return the amount of lowercase characters
     */
    private static int countLowercase(String password) {
        int nLowerCount = 0;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isLowerCase(password.charAt(i))) {
                nLowerCount++;
            }
        }
        return nLowerCount;
    }

    /**
     * Counts the number of digits in the password
     *
     * @param password the passwordto check
     * @return the number of digits
     */
    private static int countDigits(String password) {
        int nNumDigit = 0;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                nNumDigit++;
            }
        }
        return nNumDigit;
    }

    /**
     * Checks against known common passwords
     *
     * @param password the password to check
     * @return whether the password is a very common password
     */
    private static boolean isCommonPassword(String password) {
        return Arrays.asList(COMMON_PASSWORDS).contains(password);
    }
}
