package via.rider.infra.utils;

/**
 * Supplies a value on demand, for ObjectUtils to resolve.
 */
@FunctionalInterface
public interface Supplier<T> {
    T get();
}
