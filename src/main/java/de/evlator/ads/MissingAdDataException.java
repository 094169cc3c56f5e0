/*
 * Checked exception readRecords throws when the provider id is empty.
 */
package de.evlator.ads;

public class MissingAdDataException extends Exception {

    public MissingAdDataException() {
        super();
    }

    public MissingAdDataException(String message) {
        super(message);
    }
}
