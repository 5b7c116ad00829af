/*
 * Runs SecurityUtil.encrypt on a fixed string and prints the result to standard error.
 */
package fenlevex.util;

public class Test {
	
	public static void main(String[] args) {

		String encrypted = SecurityUtil.encrypt("password-placeholder");
		System.err.println("z="+encrypted);
	}
	
	
}
