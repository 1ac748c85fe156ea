package callback;

/**
 * A view holder's callback; LanguageActivity's holder takes it as a parameter and ignores it
 * (always passed null).
 */
public interface ViewHolderCallback {
}
