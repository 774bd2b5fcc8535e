package lib.shared.text.builder;

/**
 * Building steps shared by the toString methods of the UI field snapshots.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    public static StringBuilder newBuilder(String start) {
        StringBuilder builder = new StringBuilder();
        builder.append(start);
        return builder;
    }

    /**
     * Appends the value, then the closing character, then the next label.
     */
    public static void appendAll(StringBuilder builder, String value, char close, String next) {
        builder.append(value);
        builder.append(close);
        builder.append(next);
    }
}
