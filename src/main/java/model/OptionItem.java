/*
 * Wraps one option string from the camera so it can sit in a list and print as itself.
 */
package model;

/**
 * One choice of a camera option list (the 3031 reply), e.g. "3MIN".
 */
public class OptionItem {

    private final String value;

    public OptionItem(String value) {
        this.value = value;
    }

    /** The option's text as the camera sends it. */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the raw text, so anything that labels items by toString shows the camera's
        // string unchanged.
        return value;
    }
}
