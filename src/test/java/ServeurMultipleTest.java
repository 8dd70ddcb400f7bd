/*
 * Tests a multi-client dish-ordering server end to end. Each test picks a free port, runs
 * MainMultiple.main on it in a daemon thread, and talks to it over sockets through Client. Client
 * retries connecting until the server listens, then reads replies line by line up to a marker
 * line. ensemble opens four clients that send many commands at once, which checks that concurrent
 * orders and additions keep exact counts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Chaque test démarre son serveur (plats neufs) par MainMultiple et lui parle par sockets
 */
class ServeurMultipleTest {

	static class Client {
		Socket socket;
		BufferedReader in;
		PrintWriter out;

		Client(int port) throws Exception {
			// Refused connections are retried because the server thread may not be listening yet:
			// 102 attempts 50 ms apart, about five seconds, before the exception is rethrown.
			for (int essai = 0; socket == null; essai++) {
				try {
					socket = new Socket("localhost", port);
				}
				catch (ConnectException e) {
					if (essai > 100) throw e;
					Thread.sleep(50);
				}
			}
			// A five-second read timeout makes a missing reply fail the test instead of hanging
			// it.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		/** lit les lignes jusqu'à celle qui contient fin */
		String lit(String fin) throws IOException {
			String s = "", ligne;
			do {
				ligne = in.readLine();
				// A null line means the server closed the connection before the marker; the
				// message shows what had been read.
				assertNotNull(ligne, "fin de connexion avant " + fin + " : " + s);
				s += ligne + "\n";
			} while (!ligne.contains(fin));
			return s;
		}

		String envoie(String commande, String fin) throws IOException {
			out.println(commande);
			return lit(fin);
		}
	}

	static int demarre() throws IOException {
		int port;
		// Port 0 lets the system choose a free port, which is released on close so that the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread serveur = new Thread(() -> MainMultiple.main(new String[] { "" + port }));
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		serveur.setDaemon(true);
		serveur.start();
		return port;
	}

	/** quatre clients envoient chacun n fois la commande en même temps ; rend leurs réponses */
	static String ensemble(int port, String commande, String fin, int n) throws Exception {
		Client[] clients = { new Client(port), new Client(port), new Client(port), new Client(port) };
		for (Client c : clients) {
			// All n commands are written before any reply is read, and print does not autoflush,
			// so the explicit flush sends them; the four clients' commands then reach the server
			// together.
			c.out.print((commande + "\n").repeat(n));
			c.out.flush();
		}
		String s = "";
		for (Client c : clients) {
			for (int i = 0; i < n; i++) {
				s += c.lit(fin);
			}
		}
		return s;
	}

	@Test
	void listeOmetLesPlatsEpuises() throws Exception {
		Client a = new Client(demarre());
		String liste = a.envoie("LISTE", "FINLISTE");
		for (String plat : new String[] { "crepe au jambon", "crepe vegetarienne", "crepe au sucre", "crepe bananes-chocolat" }) {
			assertTrue(liste.contains("  " + plat + "\n"), liste);
		}
		assertTrue(liste.endsWith("FINLISTE\n"), liste);
		// Ham starts at 5, so five orders succeed and the sixth reports it sold out.
		for (int i = 0; i < 5; i++) {
			assertTrue(a.envoie("COMMANDE crepe au jambon", "FINLISTE").contains("commandé"));
		}
		assertTrue(a.envoie("COMMANDE crepe au jambon", "FINLISTE").startsWith("Plat crepe au jambon épuisé\n"));
		liste = a.envoie("LISTE", "FINLISTE");
		assertFalse(liste.contains("jambon"), liste);
		assertTrue(liste.contains("  crepe au sucre\n"), liste);
	}

	@Test
	void quantiteDonneChaquePlat() throws Exception {
		String quantites = new Client(demarre()).envoie("QUANTITE", "FINLISTE");
		assertTrue(quantites.startsWith("Quantité de chacun des plats :\n"), quantites);
		assertTrue(quantites.contains("crepe au jambon\n5\n"), quantites);
	}

	@Test
	void commandeDiffuseLesQuantitesATous() throws Exception {
		int port = demarre();
		Client a = new Client(port), b = new Client(port);
		b.envoie("LISTE", "FINLISTE");
		String reponse = a.envoie("COMMANDE crepe au sucre", "FINLISTE");
		assertTrue(reponse.startsWith("Plat crepe au sucre commandé\n"), reponse);
		assertTrue(reponse.contains("crepe au sucre\n5\n"), reponse);
		// b sent nothing after LISTE yet still receives the new quantities, so an order is
		// broadcast to other clients.
		assertTrue(b.lit("FINLISTE").contains("crepe au sucre\n5\n"));
		assertTrue(a.envoie("COMMANDE crepe au fromage", "FINLISTE").startsWith("Plat crepe au fromage inconnu\n"));
		assertEquals("Commande inconnue : COMMANDE\n", a.envoie("COMMANDE", "inconnue"));
		// The order above left sugar at 5, and adding 295 makes 300, so the 4 × 100 = 400
		// concurrent orders must give exactly 300 successes and leave 0.
		a.envoie("AJOUT 295 crepe au sucre", "FINLISTE");
		String reponses = ensemble(port, "COMMANDE crepe au sucre", "Plat crepe", 100);
		// Each read stops at a reply's first line, which says either commandé or épuisé, and
		// splitting on the word then subtracting one counts its occurrences.
		assertEquals(300, reponses.split("commandé").length - 1);
		assertTrue(new Client(port).envoie("QUANTITE", "FINLISTE").contains("crepe au sucre\n0\n"));
	}

	@Test
	void ajoutAugmenteOuCreeUnPlat() throws Exception {
		int port = demarre();
		Client a = new Client(port);
		assertTrue(a.envoie("AJOUT 3 crepe au jambon", "FINLISTE").startsWith("Le plat crepe au jambon est maintenant en quantité 8\n"));
		assertTrue(a.envoie("AJOUT 2 crepe nature", "FINLISTE").contains("crepe nature\n2\n"));
		// A negative count or a missing dish name is answered as an unknown command.
		assertEquals("Commande inconnue : AJOUT -1 x\n", a.envoie("AJOUT -1 x", "inconnue"));
		assertEquals("Commande inconnue : AJOUT 2\n", a.envoie("AJOUT 2", "inconnue"));
		// Sugar starts at 6, so 400 concurrent additions of one must reach 406 if none is lost.
		ensemble(port, "AJOUT 1 crepe au sucre", "maintenant", 100);
		assertTrue(new Client(port).envoie("QUANTITE", "FINLISTE").contains("crepe au sucre\n406\n"));
	}

	@Test
	void motInconnu() throws Exception {
		assertEquals("Commande inconnue : BONJOUR\n", new Client(demarre()).envoie("BONJOUR tout le monde", "inconnue"));
	}

	@Test
	void logoutFermeLaConnexion() throws Exception {
		int port = demarre();
		Client a = new Client(port), b = new Client(port);
		b.out.println("LOGOUT");
		// null shows the server closed b's connection, while a still works and sees sugar drop
		// from 6 to 5.
		assertNull(b.in.readLine());
		assertTrue(a.envoie("COMMANDE crepe au sucre", "FINLISTE").contains("crepe au sucre\n5\n"));
	}
}
