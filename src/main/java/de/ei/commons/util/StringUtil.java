package de.ei.commons.util;

/**
 * The {@link StringUtil} holds helpers for {@link String}s.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Checks whether a string is empty.
     *
     * @param value The string to check.
     * @return {@code true} if value is {@code null} or "".
     */
    public static boolean isEmpty(String value) {

        // The null check comes first, so null returns true instead of throwing.
        return value == null || value.isEmpty();
    }

}
