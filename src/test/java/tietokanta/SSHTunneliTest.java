/*
 * Tests SSHTunneli against a local SSH server and the MariaDB on port 15001. avaa and sulje run on
 * a background thread while the test thread answers the Swing dialogs they show. Each test gets a
 * temporary home directory that holds known_hosts and that user.home points to, so remembered
 * settings in ssh.ini start empty. A working tunnel is shown by reaching the database through the
 * local port, and a closed one by a refused connection.
 */
package tietokanta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tunnelin testit paikallista sshd:tä (127.0.0.1:22) ja MariaDB:tä (15001) vasten.
 * Testi vastaa ohjelman omiin dialogeihin näytöllä. Käyttäjän luo .ci/run.
 */
public class SSHTunneliTest {
	
	/**
	 * The account on the local SSH server; these values are typed into the login dialogs.
	 */
	private static final String KAYTTAJA = "tunnelitesti";
	private static final String SALASANA = "Tunneli-Salasana1";
	
	/**
	 * JUnit gives each test a new directory, so one test never sees another test's ssh.ini.
	 */
	@TempDir
	Path koti; // käyttäjän kotihakemisto: ssh.ini ja .ssh/known_hosts
	
	@BeforeEach
	public void kotihakemisto() throws Exception {
		// The .ssh directory must exist before the keyscan output can be redirected into it.
		Files.createDirectories(koti.resolve(".ssh"));
		// Writes the local server's host keys to known_hosts; waitFor ensures the file is complete
		// before the test starts.
		new ProcessBuilder("ssh-keyscan", "localhost").redirectOutput(koti.resolve(".ssh/known_hosts").toFile()).start().waitFor();
		// Set last, after the files exist, so SSHTunneli finds ssh.ini and known_hosts under the
		// temporary home.
		System.setProperty("user.home", koti.toString());
	}
	
	private Future<Object> taustalla(Callable<Object> tehtava) {
		// Each call gets its own thread, so the blocking avaa or sulje can wait on a dialog while
		// the test thread answers it.
		return Executors.newSingleThreadExecutor().submit(tehtava);
	}
	
	// Odottaa dialogia, jonka viesti annetaan, palauttaa sen kentän tekstin, kirjoittaa kenttään vastauksen (null: ei muuteta) ja painaa OK
	private String vastaa(String viesti, String vastaus) throws Exception {
		// Polls up to 400 times at 50 ms, about 20 seconds, then fails.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				// Matches only a showing dialog whose first content component is a JOptionPane
				// with exactly this message.
				if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane p
						&& viesti.equals(p.getMessage())) {
					JTextField kentta = etsi(p, JTextField.class);
					// The text is read before it is overwritten; this is how the second run checks
					// the prefilled values.
					String teksti = kentta == null ? null : kentta.getText();
					// Runs on the Swing event thread; invokeAndWait returns only after the click
					// has been handled.
					SwingUtilities.invokeAndWait(() -> {
						if (vastaus != null)
							kentta.setText(vastaus);
						// The first button found depth-first is taken as OK.
						etsi(p, JButton.class).doClick();
					});
					return teksti;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Dialogia ei näkynyt: " + viesti);
	}
	
	private static <T> T etsi(Container c, Class<T> tyyppi) {
		for (Component o : c.getComponents()) {
			// Searches depth first: a matching component is returned at once, other containers are
			// searched recursively, and anything else gives null, so the loop goes on.
			T loytyi = tyyppi.isInstance(o) ? tyyppi.cast(o) : o instanceof Container s ? etsi(s, tyyppi) : null;
			if (loytyi != null)
				return loytyi;
		}
		return null;
	}
	
	private Connection yhteys(int portti) throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:" + portti + "/esimerkki_kanta", "esimerkki.kayttaja", "SALASANA");
	}
	
	private void sulje(SSHTunneli tunneli) throws Exception {
		// sulje runs in the background because it shows a notice that must be clicked; get waits
		// up to 30 seconds and rethrows any failure.
		Future<Object> f = taustalla(() -> { tunneli.sulje(); return null; });
		vastaa("SSH tunneli suljettu.", null);
		f.get(30, TimeUnit.SECONDS);
	}
	
	@Test
	public void avaaMuistaaJaSulkee() throws Exception {
		try (Connection conn = yhteys(15001)) {
			// REPLACE keeps the seed from failing on a repeat run, since this test never clears
			// the table.
			conn.createStatement().executeUpdate("REPLACE INTO opintojakso VALUES ('T1', 'Tunnelit', 2)");
		}
		SSHTunneli tunneli = new SSHTunneli();
		Future<Object> f = taustalla(() -> { tunneli.avaa(); return null; });
		// In host : local port : remote port form, local port 15002 is forwarded to 15001.
		vastaa("Host : locPort : remPort", "localhost : 15002 : 15001");
		vastaa("Anna käyttäjätunnus", KAYTTAJA);
		vastaa("Anna salasana", SALASANA);
		f.get(60, TimeUnit.SECONDS);
		// Reading T1 through 15002 proves that traffic passes through the tunnel to the database.
		try (Connection conn = yhteys(15002); ResultSet rs = conn.createStatement().executeQuery("SELECT nimi FROM opintojakso WHERE tunnus = 'T1'")) {
			assertTrue(rs.next());
			assertEquals("Tunnelit", rs.getString(1));
		}
		sulje(tunneli);
		// A refused connection shows that the local port no longer listens.
		assertThrows(ConnectException.class, () -> new Socket("localhost", 15002).close());
		
		// Seuraava käynnistys tarjoaa ssh.ini:n tiedot, salasana peitettynä
		assertFalse(Files.readString(koti.resolve("ssh.ini")).contains(SALASANA));
		SSHTunneli toinen = new SSHTunneli();
		f = taustalla(() -> { toinen.avaa(); return null; });
		// Passing null keeps and returns the prefilled values; the password comes back as ten
		// asterisks, yet the tunnel still opens, so the masked entry is accepted.
		assertEquals("localhost : 15002 : 15001", vastaa("Host : locPort : remPort", null));
		assertEquals(KAYTTAJA, vastaa("Anna käyttäjätunnus", null));
		assertEquals("**********", vastaa("Anna salasana", null));
		f.get(60, TimeUnit.SECONDS);
		new Socket("localhost", 15002).close();
		sulje(toinen);
	}
	
	@Test
	public void vaaraSalasana() throws Exception {
		SSHTunneli tunneli = new SSHTunneli();
		Future<Object> f = taustalla(() -> { tunneli.avaa(); return null; });
		vastaa("Host : locPort : remPort", "localhost : 15003 : 15001");
		vastaa("Anna käyttäjätunnus", KAYTTAJA);
		vastaa("Anna salasana", "vaara");
		// With a wrong password avaa fails, the failure arrives wrapped in ExecutionException, and
		// no local port is left listening.
		assertThrows(ExecutionException.class, () -> f.get(60, TimeUnit.SECONDS));
		assertThrows(ConnectException.class, () -> new Socket("localhost", 15003).close());
	}
}
