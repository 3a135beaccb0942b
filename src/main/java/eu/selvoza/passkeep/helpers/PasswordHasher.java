package eu.selvoza.passkeep.helpers;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHasher {
    /**
     * The count is written into each hash and read back by verify, so changing it affects only new
     * hashes.
     */
    private static final int PBKDF2_ITERATIONS = 20000;

    /**
     * Returns a salted PBKDF2 hash of the input string with format [iterations]:[salt]:[hash] each is separated by `:` character
     *
     * @param password the password to hash
     * @return a salted PBKDF2 hash of the password
     */
    public static String hash(String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        return hashChars(password.toCharArray());
    }

    /**
     * Returns a salted PBKDF2 hash of the input char array with format [iterations]:[salt]:[hash] each is separated by `:` character
     *
     * @param password the password to hash
     * @return a salted PBKDF2 hash of the password
     */
    private static String hashChars(char[] password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Generate a random salt
        SecureRandom random = new SecureRandom();
        // A 24-byte salt and a 24-byte hash give 48 hex characters each, as in "20000:<48 hex>:<48
        // hex>".
        byte[] salt = new byte[24];
        random.nextBytes(salt);

        // Hash the password
        byte[] hash = PasswordHasher.pbkdf2(password, salt, PBKDF2_ITERATIONS, 24);
        // format iterations:salt:hash
        return PBKDF2_ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }

    /**
     * Validates a password using a hash.
     *
     * @param password        the password to check
     * @param correctHash the hash of the valid password
     * @return true if the password is correct, false if not
     */
    public static boolean verify(String password, String correctHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return verifyChars(password.toCharArray(), correctHash);
    }

    /**
     * Validates a password using a hash.
     *
     * @param password        the password to check
     * @param correctHash the hash of the valid password
     * @return true if the password is correct, false if not
     */
    private static boolean verifyChars(char[] password, String correctHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Decode the hash into its parameters
        String[] params = correctHash.split(":");

        // Expects exactly iterations:salt:hash. A malformed string throws NumberFormatException or
        // ArrayIndexOutOfBoundsException instead of returning false.
        int iterations = Integer.parseInt(params[0]);
        byte[] salt = fromHex(params[1]);
        byte[] hash = fromHex(params[2]);

        // Compute the hash of the provided password, using the same salt,
        // iteration count, and hash length
        byte[] testHash = pbkdf2(password, salt, iterations, hash.length);
        // Compare the hashes in constant time. The password is correct if
        // both hashes match.
        return slowEquals(hash, testHash);
    }

    /**
     * Compares two byte arrays in length-constant time. This comparison method
     * is used so that password hashes cannot be extracted from an on-line
     * system using a timing attack and then attacked off-line.
     *
     * @param a the first byte array
     * @param b the second byte array
     * @return true if both byte arrays are the same, false if not
     */
    private static boolean slowEquals(byte[] a, byte[] b) {
        // A length difference is folded into diff, so arrays of different lengths never match. The
        // loop covers only the shorter length.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++)
            diff |= a[i] ^ b[i];
        return diff == 0;
    }

    /**
     * Computes the PBKDF2 hash of a password.
     *
     * @param password   the password to hash.
     * @param salt       the salt
     * @param iterations the iteration count (slowness factor)
     * @param bytes      the length of the hash to compute in bytes
     * @return the PBDKF2 hash of the password
     */
    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBEKeySpec takes the key length in bits, so 24 bytes becomes 192.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return skf.generateSecret(spec).getEncoded();
    }

    /**
     * Converts a string of hexadecimal characters into a byte array.
     *
     * @param hex the hex string
     * @return the hex string decoded into a byte array
     */
    private static byte[] fromHex(String hex) {
        // For an odd-length string, the last character is ignored.
        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return binary;
    }

    /**
     * Converts a byte array into a hexadecimal string.
     *
     * @param array the byte array to convert
     * @return a length*2 character string encoding the byte array
     */
    private static String toHex(byte[] array) {
        // BigInteger drops leading zero bytes, so the result is left-padded. For {0x00, 0x0f}, "f"
        // is padded to "000f".
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0)
            return String.format("%0" + paddingLength + "d", 0) + hex;
        else
            return hex;
    }
}
