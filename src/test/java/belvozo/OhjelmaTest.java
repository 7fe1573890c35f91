/*
 * Runs the console program end to end against a MariaDB database on port 15001. Each test empties
 * the opintojakso table and seeds rows over JDBC. It then feeds a menu script through System.in,
 * runs Ohjelma.main and checks the text printed to System.out. Every script ends with the menu
 * choice 0.
 */
package belvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Valikon testit: syöte System.in:iin, tulos System.out:sta, tietokantana MariaDB portissa 15001
 */
public class OhjelmaTest {
	
	@BeforeEach
	public void tyhjenna() throws Exception {
		// Runs before every test, so rows seeded by one test never reach the next; tyhjaTaulu
		// depends on the table starting empty.
		suorita("DELETE FROM opintojakso");
	}
	
	private void suorita(String sql) throws Exception {
		// Opens a new connection for each statement; try-with-resources closes the statement and
		// the connection even when the SQL fails.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:15001/esimerkki_kanta", "esimerkki.kayttaja", "SALASANA");
				Statement lause = conn.createStatement()) {
			lause.executeUpdate(sql);
		}
	}
	
	// Ajaa ohjelman annetulla syötteellä ja palauttaa sen tulostuksen
	private String aja(String syote) {
		PrintStream vanha = System.out;
		ByteArrayOutputStream tulos = new ByteArrayOutputStream();
		// System.in is replaced and not restored; the next aja call replaces it again.
		System.setIn(new ByteArrayInputStream(syote.getBytes(StandardCharsets.UTF_8)));
		// Autoflush writes each println into the buffer at once, so nothing is lost when the
		// stream is swapped back.
		System.setOut(new PrintStream(tulos, true, StandardCharsets.UTF_8));
		try {
			Ohjelma.main(new String[0]);
		} finally {
			// Restoring in finally keeps later test output visible even if main throws.
			System.setOut(vanha);
		}
		return tulos.toString(StandardCharsets.UTF_8);
	}
	
	@Test
	public void listaTunnuksenMukaan() throws Exception {
		suorita("INSERT INTO opintojakso VALUES ('C3', 'Tietokannat', 5), ('A1', 'Ohjelmointi', 10), ('B2', 'Verkot', 3)");
		String tulos = aja("1\n0\n");
		// Rows are inserted as C3, A1, B2. indexOf gives -1 for a missing line, so a >= 0 with a <
		// b < c proves all three lines were printed, sorted A1, B2, C3.
		int a = tulos.indexOf("A1 Ohjelmointi 10 op"), b = tulos.indexOf("B2 Verkot 3 op"), c = tulos.indexOf("C3 Tietokannat 5 op");
		assertTrue(a >= 0 && a < b && b < c, tulos);
	}
	
	@Test
	public void haeTunnuksella() throws Exception {
		suorita("INSERT INTO opintojakso VALUES ('A1', 'Ohjelmointi', 10)");
		// Chooses 2 and searches A1, chooses 2 and searches X9, then quits with 0.
		String tulos = aja("2\nA1\n2\nX9\n0\n");
		assertTrue(tulos.contains("A1 Ohjelmointi 10 op"), tulos);
		assertTrue(tulos.contains("X9 opintojakso ei löytynyt"), tulos);
	}
	
	@Test
	public void tyhjaTaulu() {
		assertTrue(aja("1\n0\n").contains("ei ole yhtään opintojaksoa"));
	}
	
	@Test
	public void vaaraValintaJaLopetus() {
		String tulos = aja("5\nx\n0\n");
		// With limit -1, split keeps trailing empty pieces, so exactly 3 pieces mean the prompt
		// was printed twice, once for each bad entry, 5 and x.
		assertTrue(tulos.split("Anna luku väliltä 0-2", -1).length == 3, tulos);
	}
}
