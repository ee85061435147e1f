package unnamed;

/**
 * The application's checked exception: a failure that a screen reports to the user with its
 * message.
 */
public final class PaginationException extends Exception {
    public PaginationException() {
        super();
    }

    public PaginationException(String message) {
        super(message);
    }
}
