/**
 * Prints all environment variables, then delegates to Main.main with the same arguments.
 */
@SuppressWarnings("all")
public class Debug {
	public static void main(String[] args) throws Exception {
		System.out.println(System.getenv());
		Main.main(args);
	}
}
