/*
 * Static helpers for reading through getter chains that may hit a null link, and for matching an
 * object's class against a list. resolveOrElse and resolve both go through resolveOrNull, which
 * turns any NullPointerException thrown inside the supplier into null.
 */
package via.statemachine.utils;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Null-safe navigation over chains of getters: a NullPointerException raised inside the supplier
 * counts as an absent value.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static <T> T resolveOrNull(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public static <T> T resolveOrElse(Supplier<T> supplier, T other) {
        T value = resolveOrNull(supplier);
        // A supplier that simply returns null also yields other, not only one that throws.
        return value != null ? value : other;
    }

    public static <T> Optional<T> resolve(Supplier<T> supplier) {
        return Optional.ofNullable(resolveOrNull(supplier));
    }

    public static boolean isInstanceOfAny(Object object, Class<?>... classes) {
        if (object == null) {
            return false;
        }
        for (Class<?> clazz : classes) {
            if (clazz.isInstance(object)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExactInstanceOfAny(Object object, Class<?>... classes) {
        if (object == null) {
            return false;
        }
        for (Class<?> clazz : classes) {
            // A subclass instance fails here even where isInstanceOfAny would accept it.
            if (clazz == object.getClass()) {
                return true;
            }
        }
        return false;
    }
}
