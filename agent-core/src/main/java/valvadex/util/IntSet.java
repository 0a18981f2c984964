package valvadex.util;

/**
 * Unbounded int set: a LinkedSet on which no max is set.
 */
public class IntSet extends LinkedSet<Integer> {
}
