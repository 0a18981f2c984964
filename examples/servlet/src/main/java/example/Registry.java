package example;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the names it is given: a holder of a collection, and a resource that open() takes and
 * close() gives back.
 */
public class Registry {
	private final List<String> names = new ArrayList<String>();

	public Registry open(String name) {
		// Duplicates and null are kept; close drops them all.
		names.add(name);
		return this;
	}

	public void close() {
		names.clear();
	}
}
