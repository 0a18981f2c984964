/*
 * Gathers the classes that the instrumenters want to transform, stored as dotted class names, and
 * tests a loaded Class against them. A class is included when its name is listed, matches a
 * pattern, or one of its directly declared interfaces is listed.
 */
package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valvadex.agent.asm.util.HookingSet;
import valvadex.util.StrMatch;
import valvadex.util.StringLinkedSet;

public class ReservedSet {
	public StringLinkedSet classes = new StringLinkedSet();
	public List<StrMatch> classMatch = new ArrayList<StrMatch>();
	public StringLinkedSet interfaces = new StringLinkedSet();

	/**
	 * Callers pass internal slash-separated names, and converting them lets include compare
	 * directly with Class.getName().
	 */
	public void addClass(String name) {
		classes.put(name.replace('/', '.'));
	}

	public void addInterface(String name) {
		this.interfaces.put(name.replace('/', '.'));
	}

	public void addClass(Set<String> set) {
		Iterator<String> itr = set.iterator();
		while (itr.hasNext()) {
			classes.put(itr.next().replace('/', '.'));
		}
	}

	/**
	 * Only the class patterns of the HookingSets are taken; a set whose classMatch is null adds
	 * nothing. Each pattern is copied with its slashes replaced by dots.
	 */
	public void addClass(List<HookingSet> target) {
		for (int i = 0; i < target.size(); i++) {
			StrMatch sm = target.get(i).classMatch;
			if (sm != null) {
				classMatch.add(new StrMatch(sm.getPattern().replace('/', '.')));
			}
		}
	}

	/**
	 * The checks run from cheapest to most costly: the exact name, then each pattern in order,
	 * then interfaces.
	 */
	public boolean include(Class cls) {
		String name = cls.getName();
		if (classes.contains(name)) {
			return true;
		}
		for (int i = 0; i < classMatch.size(); i++) {
			if (classMatch.get(i).include(name)) {
				return true;
			}
		}
		// getInterfaces returns only the interfaces the class itself declares, so an interface
		// reached through a superclass or a superinterface does not count.
		Class[] infList = cls.getInterfaces();
		for (int j = 0; j < infList.length; j++) {
			if (this.interfaces.contains(infList[j].getName()))
				return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return "ReservedSet [classes=" + classes + ", classMatch=" + classMatch + ", interfaces=" + interfaces + "]";
	}

}
