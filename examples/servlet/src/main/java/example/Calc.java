package example;

/**
 * A plain class of the application for the method hooks: a step, its arguments and return value,
 * its constructor, and a method that throws.
 */
public class Calc {
	private final String name;

	public Calc(String name) {
		this.name = name;
	}

	public int add(int a, int b) {
		return a + b;
	}

	public int divide(int a, int b) {
		// A b of 0 throws ArithmeticException, which MethodServlet relies on.
		return a / b;
	}

	public String toString() {
		return "Calc " + name;
	}
}
