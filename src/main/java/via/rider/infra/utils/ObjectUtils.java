package via.rider.infra.utils;

/**
 * Null-safe resolution of chained getters: a chain that hits a null (a NullPointerException) or
 * fails a cast resolves to null or to the given fallback.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static <T> Optional<T> resolve(Supplier<T> supplier) {
        return Optional.ofNullable(resolveOrNull(supplier));
    }

    public static <T> T resolveOrNull(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (NullPointerException | ClassCastException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The supplied value, or other when it is null or cannot be resolved.
     */
    public static <T> T resolveOrElse(Supplier<T> supplier, T other) {
        T value = resolveOrNull(supplier);
        return value != null ? value : other;
    }

    /**
     * Whether object is an instance of one of classes, subclasses included.
     */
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

    /**
     * Whether object's class is exactly one of classes, subclasses not included.
     */
    public static boolean isExactInstanceOfAny(Object object, Class<?>... classes) {
        if (object == null) {
            return false;
        }
        for (Class<?> clazz : classes) {
            if (clazz.equals(object.getClass())) {
                return true;
            }
        }
        return false;
    }
}
