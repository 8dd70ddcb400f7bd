/**
 * Programme principal du serveur
 * usage : [Port] (defaut : 7777)
 */
public class MainMultiple {
	/**
	 * Uses the single argument as the port when it parses as an integer, otherwise 7777; for
	 * example "8080" gives 8080, while "abc", no argument or two arguments all give 7777.
	 */
	public static void main(String[] args) {
		int port;

		if (args.length == 1) {
			try {
				port = Integer.parseInt(args[0]);
				System.out.println("Serveur démarré sur le port " + port);
				new ServeurMultiple().run(port);
			}
			catch (NumberFormatException e) {
				System.out.println("Argument non compréhensible; serveur démarré sur le port 7777");
				new ServeurMultiple().run(7777);
			}
		}
		else {
			System.out.println("Serveur démarré sur le port 7777");
			new ServeurMultiple().run(7777);
		}
	}
}
