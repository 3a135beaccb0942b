/*
 * Builds random passwords from character rules: each rule is a character list with a minimum
 * count, and every rule's characters also join one shared pool. generate places each rule's
 * required characters at random free positions in rule order, then fills the remaining positions
 * from the pool, drawing every choice from one SecureRandom. Configure the generator with the add
 * methods and setLength before calling generate; generatePassword does this from the user's
 * counts.
 */
package eu.selvoza.passkeep.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a new password based the on user set rules.
 * <p/>
 * The Character and number length and complexity is determined by the user themselves by giving them a list of common categories
 * and a number selector for increasing and decreasing the number of characters in the password.
 * <p/>
 * All Processing is down on a random instance.
 * </p>
 *
 * @see #addCharacterRule(List, int)
 */
public class PasswordGenerator {

    public static final String TAG = PasswordGenerator.class.getSimpleName();
    public static final char[] SYMBOLS = new char[]{'~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '_', '+'};

    /**
     * Stays 16 when setLength is never called.
     */
    private int length = 16;
    private List<Character> characters = new ArrayList<Character>();
    /**
     * Keys are the character lists themselves, so adding a list equal to an existing key replaces
     * its count, while addAll still appends the characters to the pool a second time.
     */
    private Map<List<Character>, Integer> characterRules = new LinkedHashMap<List<Character>, Integer>();
    private SecureRandom random = new SecureRandom();

    /**
     * Sets the overall output password length
     *
     * @param length number of characters password should be
     * @return this.
     */
    public PasswordGenerator setLength(int length) {
        this.length = length;
        return this;
    }

    public int getPoolSize() {
        return characters.size();
    }

    /**
     * Add a range of characters by a set a start and end letter
     * Example new range('x', 'z', 5) would add the characters 'x' 'y' 'z' to a list, and also ask this character list range
     * to be used at least 5 times over in the generated password
     *
     * @param start is the starting characters
     * @param end   is the end characters of the range
     * @param count each characters frequency
     * @return this
     */
    public PasswordGenerator addRange(char start, char end, int count) {
        // Both ends are inclusive, so 'a' to 'z' gives 26 characters; a start after the end gives
        // an empty list, and generate's nextInt(0) then throws if that rule's count is above 0.
        List<Character> range = new ArrayList<Character>(end - start + 1);
        for (char c = start; c <= end; c++) {
            range.add(c);
        }
        return addCharacterRule(range, count);
    }

    /**
     * This is used to add special characters or numbers
     * It adds every character within the string to a {@link #addCharacterRule(List, int)}.
     *
     * @param characters the characters to add
     * @param count      how many times to use the characters in the final generated password
     * @return this
     */
    public PasswordGenerator addCharacters(String characters, int count) {
        return addCharacterRule(toCharacterList(characters.toCharArray()), count);
    }

    /**
     * Adds the supplied character list to the {@link #addCharacterRule(List, int)} and tells
     * the {@link #addCharacterRule(List, int)} this character range should be used at least <code>count</code> amount of times
     *
     * @param characterList the character range or list to add
     * @param count         the amount of times to include this list or range in the generated password
     * @return this
     */
    public PasswordGenerator addCharacterRule(List<Character> characterList, int count) {
        // The pool keeps duplicates, so characters added through several rules are more likely to
        // be drawn in the fill step.
        characters.addAll(characterList);
        this.characterRules.put(characterList, count);
        return this;
    }

    /**
     * generate the password
     *
     * @return the resulting user wanted password
     */
    public String generate() {
        Character[] password = new Character[this.length];
        int j = 0;
        // Rules are served in insertion order and j caps the total at length, so when the counts
        // add up to more than the length, later rules lose characters: length 4 with 3 lowercase
        // and 3 uppercase gives 3 lowercase and 1 uppercase.
        for (Map.Entry<List<Character>, Integer> rule : this.characterRules.entrySet()) {
            int i = 0;
            while (i < rule.getValue() && j < this.length) {
                int index = this.random.nextInt(rule.getKey().size());
                char c = rule.getKey().get(index);
                placeCharacter(password, c);
                j++;
                i++;
            }
        }

        // fill in the blanks
        for (int i = 0; i < password.length; i++) {
            // Blanks are filled uniformly from the pool, so larger sets weigh more: with lowercase
            // and the 13 SYMBOLS added, a fill position is a letter with chance 26 in 39; if a
            // blank remains, an empty pool makes nextInt(0) throw.
            if (password[i] == null) {
                // add a random character from all possibilities
                password[i] = this.characters.get(this.random.nextInt(this.characters.size()));
            }
        }

        // create a string
        return joinCharacters(password);
    }

    /**
     * place a character in a random position within an array of already generated characters
     *
     * @param password the array of already generated characters
     * @param c        the character to place
     */
    private void placeCharacter(Character[] password, char c) {
        // Retries random positions until it finds a free one; this always ends because generate
        // places at most length required characters.
        int index = this.random.nextInt(password.length);
        while (password[index] != null) {
            index = this.random.nextInt(password.length);
        }
        password[index] = c;
    }

    /**
     * Creates an array list from a char array
     *
     * @param characters is the set of characters to add to the list
     * @return the resulting new character list
     */
    private ArrayList<Character> toCharacterList(char[] characters) {
        ArrayList<Character> characterList = new ArrayList<Character>();
        for (char c : characters) {
            characterList.add(c);
        }
        return characterList;
    }

    /**
     * join an array of characters into a string
     *
     * @param characters the array of character to join
     * @return the string of joined characters
     */
    private String joinCharacters(Character[] characters) {
        // Each Character goes through toString, which relies on generate having filled every slot
        // first.
        String string = "";
        for (Character c : characters) {
            string += c.toString();
        }
        return string;
    }

    /**
     * Generates the users creates a password
     * using the the specified parameters passed from user input
     *
     * @param lowerCount            - amount of lowercase characters
     * @param upperCount            - amount of uppercase characters
     * @param numberCount           - amount of number characters
     * @param specialChCount        - amount of special characters
     * @param isCustomSpecialChecked - whether custom special characters should be included
     * @param customSpecialCharacters - custom special character values
     * @param passwordLength        - length of whole password
     * @return the generated {@link String password}, or null if no characters were selected
     */

    public static String generatePassword(int lowerCount, int upperCount, int numberCount, int specialChCount, boolean isCustomSpecialChecked, String customSpecialCharacters, int passwordLength) {
        // Rules are added in the order lowercase, uppercase, special, digits, which is also the
        // order generate serves them, so digits are the first to be cut when the counts exceed the
        // length.
        PasswordGenerator generator = new PasswordGenerator();
        if (lowerCount > 0) {
            generator.addRange('a', 'z', lowerCount);
        }
        if (upperCount > 0) {
            generator.addRange('A', 'Z', upperCount);
        }
        // Default SYMBOLS are used only with a positive count and the custom box unchecked; with
        // the box checked, non-empty custom text is added with specialChCount even when that is 0,
        // which puts it in the fill pool with no required count.
        if (specialChCount > 0 && !isCustomSpecialChecked) {// uses default special characters
            generator.addCharacters(new String(SYMBOLS), specialChCount);
        } else {
            if (isCustomSpecialChecked && customSpecialCharacters != null && !customSpecialCharacters.isEmpty()) {// uses custom entered special characters
                generator.addCharacters(customSpecialCharacters, specialChCount);
            }
        }
        if (numberCount > 0) {
            generator.addRange('0', '9', numberCount);
        }
        // A null result means no rule was added; the pool check also keeps generate from drawing
        // from an empty pool.
        return generator.getPoolSize() != 0 ? generator.setLength(passwordLength).generate() : null;
    }
}
