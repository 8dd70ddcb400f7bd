/*
 * Runs a multi-client dish-ordering server: run fills the shared stock map, then accepts
 * connections forever, records each socket in allClients and starts a Communicate thread for it.
 * Each thread reads space-separated text commands line by line and answers on its own socket.
 * Orders and additions change plats under a lock on the map, then broadcast the full quantity list
 * to every open socket. initPlats must run before any thread reads plats, which run ensures by
 * calling it before the accept loop.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class ServeurMultiple {

	/**
	 * Thread de communication entre serveur et client
	 */
	class Communicate extends Thread {
		private Socket client;

		public Communicate(Socket client) {
			this.client = client;
		}

		public void sendToClient(String s) {
			System.out.println(s);
			Net.connectionOut(client).println(s);
		}

		/**
		 * Closed sockets are dropped from allClients while iterating, which the concurrent queue
		 * allows; every other socket gets the message.
		 */
		public void sendToAll(String s) {
			System.out.println(s);
			for (Socket c : allClients) {
				if (c.isClosed()) {
					allClients.remove(c);
				}
				else {
					Net.connectionOut(c).println(s);
				}
			}
		}

		/**
		 * Dishes whose stock is zero are left out, and the reply ends with the FINLISTE marker
		 * line.
		 */
		private void listePlats() {
			String s = "Liste des plats (non épuisés) :\n";
			for (Map.Entry<String,Integer> plat : plats.entrySet()) {
				if (plat.getValue() > 0) {
					s += "  " + plat.getKey() + "\n";
				}
			}
			sendToClient(s + FINLISTE);
		}

		/**
		 * multi chooses between broadcasting to all clients and replying only to the requester.
		 */
		private void quantitePlats(boolean multi) {
			String s = "Quantité de chacun des plats :\n";
			for (Map.Entry<String,Integer> plat : plats.entrySet()) {
				s += plat.getKey() + "\n" + plat.getValue() + "\n";
			}
			s += FINLISTE;
			if (multi) {
				sendToAll(s);
			}
			else {
				sendToClient(s);
			}
		}

		private void commandePlat(String nomplat) { 
			String s = "";
			// The lock makes the read, check and decrement one step, so two clients ordering the
			// last unit (n = 1) cannot both succeed.
			synchronized (plats) {
				Integer n = plats.get(nomplat);
				if (n == null) {
					s += "Plat " + nomplat + " inconnu";
				}
				else if ( n == 0 ) {
					s += "Plat " + nomplat + " épuisé";
				}
				else {
					plats.put(nomplat, n-1);
					s += "Plat " + nomplat + " commandé" ;
				}
			}
			sendToClient(s);
			// The broadcast happens after the lock is released, so other orders are not blocked
			// while sending.
			quantitePlats(true);
		}

		private void ajoutPlat(String nomplat, Integer quantite) {
			synchronized (plats) {
				Integer n = plats.get(nomplat);
				if (n != null) {
					// Quantities add to existing stock, for example 5 plus AJOUT 3 gives 8; an
					// unknown name creates a new dish.
					quantite += n;
				}
				plats.put(nomplat,quantite);
			}
			sendToClient("Le plat " + nomplat + " est maintenant en quantité " + quantite);
			quantitePlats(true);
		}

		public void run() {
			BufferedReader in = Net.connectionIn(client);
			String command;
			Scanner stringScanner;
			try {
				// The loop stops at end of stream or on a line exactly equal to LOGOUT.
				while ((command = in.readLine()) != null && !command.equals(LOGOUT)) {
					stringScanner = new Scanner(command);
					stringScanner.useDelimiter(" ");
					if (stringScanner.hasNext()) {
						String s = stringScanner.next();
						if (s.equals(LISTE)) {
							listePlats();
						}
						else if (s.equals(QUANTITE)) {
							quantitePlats(false);
						}
						else if (s.equals(COMMANDE)) {
							// The dish name is everything after "COMMANDE ", so it may contain
							// spaces: "COMMANDE crepe au sucre" orders "crepe au sucre".
							if (command.length() > COMMANDE.length()) {
								commandePlat(command.substring(COMMANDE.length()+1));
							}
							else {
								Net.connectionOut(client).println("Commande inconnue : " + command);
							}
						}
						else if (s.equals(AJOUT)) {
							if (stringScanner.hasNext()) {
								try {
									String as = stringScanner.next();
									Integer p = Integer.parseInt(as);
									// quantite negative ou nom de plat absent
									if (p < 0 || command.length() < AJOUT.length()+as.length()+2) {
										throw new NumberFormatException();
									}
									ajoutPlat(command.substring(AJOUT.length()+as.length()+2),p);
								}
								catch (NumberFormatException e) {
									Net.connectionOut(client).println("Commande inconnue : " + command);
								}
							}
							else {
								Net.connectionOut(client).println("Commande inconnue : " + command);
							}
						}
						else {
							Net.connectionOut(client).println("Commande inconnue : " + s);
						}
					}
					else {
						Net.connectionOut(client).println("Commande inconnue : " + command);
					}
				}
				System.out.println("Client déconnecté");
				client.close();
			}
			catch (IOException e) { }
		}
	}

	/** 
	 * Liste de tous les plats
	 * (crèpe au jambon, crèpe végétarienne, crèpe au sucre, crèpe bananes-chocolat)
	 */
	private ConcurrentMap<String,Integer> plats;

	/** 
	 * liste de tous sockets connectés
	 */
	private ConcurrentLinkedQueue<Socket> allClients = new ConcurrentLinkedQueue<Socket>();

	/** 
	 * Initialisation des plats
	 */
	private void initPlats() {
		plats = new ConcurrentHashMap<String,Integer>();
		plats.put("crepe au jambon",5);
		plats.put("crepe vegetarienne",10);
		plats.put("crepe au sucre",6);
		plats.put("crepe bananes-chocolat",8);
	}

	static final String LISTE = "LISTE";
	static final String QUANTITE = "QUANTITE";
	static final String COMMANDE = "COMMANDE";
	static final String AJOUT = "AJOUT";
	static final String LOGOUT = "LOGOUT";
	static final String FINLISTE = "FINLISTE";

	public void run(int port) {
		ServerSocket s = Net.createServer(port);
		Socket client;

		initPlats();
		while (true) {
			client = Net.acceptConnection(s);
			System.out.println("Client connecté");
			// The socket is registered before its thread starts, so it already receives broadcasts
			// from other clients.
			allClients.add(client);
			new Communicate(client).start();
		}
	}
}
