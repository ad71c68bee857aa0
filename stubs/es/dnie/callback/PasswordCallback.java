package es.dnie.callback;

/**
 * Stand-in for the DNIe library's callback: how the card's provider asks the user to confirm
 * the use of a key and for the PIN.
 */
public interface PasswordCallback {

    /**
     * @param keyId Name of the card key about to be used.
     * @return 0 when the user allows it, any other value when not.
     */
    int confirmKey(String keyId);

    /**
     * @param attemptsLeft PIN tries left on the card, or a negative number when unknown.
     * @return The PIN typed, empty when the user cancels.
     */
    char[] getPassword(int attemptsLeft);
}
