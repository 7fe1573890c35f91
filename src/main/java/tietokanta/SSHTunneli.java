/*
 * Opens an SSH session with password login, adds a local port forward to a port on the server's
 * own localhost, and closes the session on request through a dialog. The saved user name, password
 * and tunnel spec are read from ssh.ini, offered as dialog defaults, and written back in a padded
 * form made by koristele and reversed by siivoa. avaa must run before sulje, because sulje uses
 * the session that avaa creates.
 */
package tietokanta;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * SSH-tunnelin avaaminen ja sulkeminen.
 * ssh.ini-tiedostoa käytetään tallentamaan käyttäjätunnus, salasana ja tunnelin tiedot
 */
public class SSHTunneli {

	 private Session session; // SSH-yhteys objecti
	 private String user; // SSH-tunnuksesi SSH-palvelimelle
	 private String password; // SSH-salasanasi SSH-palvelimelle
	 /**
	  * Holds the text host : locPort : remPort, which avaa splits on colons. It is also the third
	  * field stored in ssh.ini.
	  */
	 private String tunnelinTiedot; // SSH-tunnelin avaamisessa tarvittavat tiedot
	 private int locPort; // Paikallinen portti
	 private int remPort; // Etäportti
	 private String host = "mariadb.oppilaitos.example"; // Etäpalvelin
	 private int port = 22; // SSH-portti 
	 private String tiedosto = System.getProperty("user.home") +"/" + "ssh.ini"; // tiedosto, jossa on tunnus ja salasana
	 
	 /**
	  * SSH-tunnelin avaava metodi
	  * @throws Exception
	  */
	 public void avaa() throws Exception {
		 try {
			 lueTiedostosta(); // luetaan tunnus ja salasana tiedostosta
			 JSch jsch = new JSch(); // SSH-yhteysolio
			 jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts"); // tunnetut palvelinavaimet
			 // The forward's remote end is resolved on the SSH server, so connections to locPort
			 // reach a service running on that server itself.
			 String remHost = "localhost";
			 
			 // The previous spec is the dialog's default. For example, palvelin : 15001 : 3306
			 // gives host palvelin, locPort 15001 and remPort 3306. Cancelling returns null, and
			 // the split then throws. Fewer than three parts makes the index access throw.
			 tunnelinTiedot = (String)JOptionPane.showInputDialog(null, "Host : locPort : remPort","Tunnel specs",JOptionPane.QUESTION_MESSAGE, null,null, tunnelinTiedot);
			 String[] tiedot = tunnelinTiedot.split(":");
			 host = tiedot[0].trim();
			 locPort = Integer.parseInt(tiedot[1].trim());
			 remPort = Integer.parseInt(tiedot[2].trim());
			 
			 user = (String)JOptionPane.showInputDialog(null, "Anna käyttäjätunnus","User",JOptionPane.QUESTION_MESSAGE, null,null, user);
			 String showPass = "";
			 // When a password is already stored, the dialog shows ten asterisks instead of it.
			 // Returning them unchanged keeps the stored password, and any other text replaces it.
			 if (password != null)
				 showPass = "**********"; // tallennettua salasanaa ei näytetä ruudulla
			 String getPass = (String)JOptionPane.showInputDialog(null, "Anna salasana","Password",JOptionPane.QUESTION_MESSAGE, null,null, showPass);
			 if (!getPass.equals(showPass))
				 password = getPass; // otetaan käyttöön uusi salasana, jos sitä muutettiin
			 
			 // The values are saved before connecting, so what the user entered is kept even if
			 // the connection then fails.
			 kirjoitaTiedostoon(); // tiedot talteen koristeltuina

			 // yhteyden muodostaminen
			 session = jsch.getSession(user, host, port);
			 session.setPassword(password);

			 // With strict checking, connect fails unless the server's key is already in the
			 // known_hosts file set above.
			 session.setConfig("StrictHostKeyChecking", "yes");
			 session.connect();
			 session.setPortForwardingL(locPort, remHost, remPort);

		 } catch(Exception e) {
			 throw e;
		 }
	 }
	 
	 /**
	  * SSH-tunnelin sulkeva metodi
	  */
	 public void sulje() {
		 try {
			 // If avaa never created a session, this call throws, and the catch shows the failure
			 // dialog.
			 if (session.isConnected()) {
				 session.disconnect();
				 JFrame j = new JFrame();
				 j.setAlwaysOnTop(true);
				 j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				 // Places the window 310 pixels left of the right screen edge at the top; on a
				 // 1920-pixel-wide screen it lands at x = 1610. Closing the window exits the JVM.
				 j.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() - 310), 0);				 
				 j.setVisible(true);
				 JOptionPane.showMessageDialog(j, "SSH tunneli suljettu.");
			 }
		 } catch (Exception e) {
			 JOptionPane.showMessageDialog(null, "SSH tunnelin sulkeminen epäonnistui.");
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Metodi, joka lukee tietoja käyttäjän omasta kotihakemistosta löytyvästä tiedostosta
	  */
	 public void lueTiedostosta() {
		 // Expects one line of three fields joined by /:::/. A missing file or a malformed line is
		 // only printed, and the fields keep their previous values.
		 try (BufferedReader reader = new BufferedReader(new FileReader(tiedosto))) {
			 String lue = reader.readLine();
			 if (lue != null) {
				String[] teksti = lue.split("/:::/");
				user = siivoa(teksti[0]);
				password = siivoa(teksti[1]);
				tunnelinTiedot = siivoa(teksti[2]);
			 }
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Metodi, joka kirjoittaa käyttäjätunnuksen, salasanan ja tunnelin tiedot koristeltuina käyttäjän kotihakemistoon
	  */
	 public void kirjoitaTiedostoon() {
		 try {
		   BufferedWriter writer = new BufferedWriter(new FileWriter(tiedosto));
		   writer.write(koristele(user) + "/:::/" + koristele(password) + "/:::/" + koristele(tunnelinTiedot));
		   writer.close();
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Peittää merkkijonon satunnaisilla merkeillä: 100 merkkiparia alkuun ja loppuun
	  * sekä kaksi merkkiä jokaisen alkuperäisen merkin perään.
	  * @param merkkijono - käyttäjätunnus tai salasana
	  * @return - koristeltu käyttäjätunnus tai salasana
	  */
	 public String koristele(String merkkijono) {
		Random r = new Random();
		String paluu = "";
		String koriste = "abcdefghijklmnopqrstuvwxyz0123456789+-*/&[]{}()";
		// Each pass adds one random character and a colon, so the 100 passes give exactly the 200
		// characters that siivoa cuts off.
		for (int i = 0; i < 100; i++) {
			int no = r.nextInt(koriste.length()-1);
			paluu += koriste.substring(no, no+1) + ":";
		}
		// Every original character becomes three characters: itself, a random one and a colon. For
		// ab the result is 200 + 6 + 200 = 406 characters.
		for (int i = 0; i < merkkijono.length(); i++) {
			paluu += merkkijono.substring(i, i+1);
			int no = r.nextInt(koriste.length()-1);
			paluu += koriste.substring(no, no+1) + ":";
		}
		for (int i = 0; i < 100; i++) {
			int no = r.nextInt(koriste.length()-1);
			paluu += koriste.substring(no, no+1) + ":";
		}
		return paluu;
	 }
	 
	 /**
	  * Palauttaa käyttäjätunnuksen tai salasanan alkuperäisessä muodossaan
	  * @param merkkijono - käyttäjätunnus tai salasana
	  * @return - alkuperäisessä muodossaan oleva käyttäjätunnus tai salasana
	  */
	 public String siivoa(String merkkijono) {
		String paluu = "";
		// Removes the 200-character head and tail, then keeps every third character starting at
		// index 0. For ab, the middle a?:b?: yields indices 0 and 3, giving ab. Input shorter than
		// 400 characters throws.
		merkkijono = merkkijono.substring(200);
		merkkijono = merkkijono.substring(0, merkkijono.length()-200);
		for (int i = 0; i < merkkijono.length(); i+=3)
			paluu += merkkijono.substring(i, i+1);
		return paluu;
	 }
	 
	 /**
	  * Main metodi. Avaa SSH-tunnelin ja sulkee sen käyttäjän niin valitessa
	  * @param args - ei käytetä
	  */
	 public static void main(String[] args) {

		 SSHTunneli tunneli = new SSHTunneli();		 
		 try {
			 tunneli.avaa();
			 JFrame j = new JFrame();
			 j.setAlwaysOnTop(true);
			 j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			 j.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() - 310), 0);				 
			 j.setVisible(true);
			 // Only OK_OPTION closes the tunnel and exits. Any other answer, such as closing the
			 // dialog, leaves the session and the window open.
			 int option = JOptionPane.showConfirmDialog(j, "SSH tunneli avattu. Sulje tunneli?", "SSH tunneli (by AB)", JOptionPane.DEFAULT_OPTION);
			 if (option==JOptionPane.OK_OPTION) {
				 tunneli.sulje();
				 System.exit(0);
			 }	
		 } catch(Exception e) { 
			 // avaa rethrows every failure, including a cancelled dialog or an unknown host key,
			 // so each one ends here as a message.
			 JOptionPane.showMessageDialog(null, "SSH tunnelin avaaminen epäonnistui.\n[" + e.getMessage() + "]");
		 }
	 }

}
