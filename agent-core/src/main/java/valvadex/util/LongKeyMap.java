package valvadex.util;

/**
 * Unbounded long-keyed map: a LongKeyLinkedMap on which no max is set.
 */
public class LongKeyMap<V> extends LongKeyLinkedMap<V> {
}
