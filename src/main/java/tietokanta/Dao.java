/*
 * Reads course units (code, name and credit points) from a MariaDB table over JDBC. Each public
 * query opens its own connection through yhdista, runs a prepared statement, turns rows into
 * Opintojakso objects with teeOpintojakso, and closes the connection. The finally blocks close the
 * connection again if an exception left it open. SQLException is the only checked failure passed
 * to callers, and a driver-loading failure is rewrapped as one.
 */
package tietokanta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kohdeluokat.Opintojakso;

public class Dao {

	
	/**
	 * Loading the driver class by name registers it before getConnection is called. Both kinds of
	 * failure are written to standard error. A loading failure, such as ClassNotFoundException or
	 * an instantiation error, becomes a new SQLException so callers only handle one type.
	 */
	private Connection yhdista() throws SQLException {
		//Asetukset toimiakseen ssh-tunelin kanssa kannettavan takana
		String JDBCAjuri = "org.mariadb.jdbc.Driver";
		String url = "jdbc:mariadb://localhost:15001/esimerkki_kanta"; //tietokantaan yhteyden ottava URL
		
		Connection tietokantayhteys = null; //JDBC:n Connection-olio, joka edustaa tietokantayhteyttä ja on samalla JDBC:n
										  //pääkäyttöliittymä
		try {
			// Avataan yhteys tietokantaan.
			Class.forName(JDBCAjuri).newInstance();
			tietokantayhteys = DriverManager.getConnection(url, "esimerkki.kayttaja", "SALASANA"); 
		} catch(SQLException sqlE) {  //Jos yhteyden muodostaminen ei onnistunut, 
			 					   //tulostetaan virhe ja heitetään poikkeus eteenpäin
			System.err.println("Tietokantayhteyden avaaminen ei onnistunut. " + url + "\n" + sqlE.getMessage() + " " + sqlE.toString() + "\n" );
			sqlE.printStackTrace();
			throw sqlE;
		}
		catch( Exception e ) { //Jos tietokanta-ajurin lataus ei onnistunut
			System.err.println("TIETOKANTALIITTYN VIRHETILANNE: JDBC:n omaa tietokanta-ajuria ei loydy.\n\n" +
					               e.getMessage() + " " + e.toString() + "\n");
			e.printStackTrace();
			System.out.print("\n");
			throw new SQLException("Tietokanta-ajuria ei loydy!");
		}
		return tietokantayhteys;
	}
	
	
	public Opintojakso haeOpintojakso(String tunnus) throws SQLException {
		Opintojakso opintojakso = null;
		//Suoritettava SQL-komento
		String sql = "SELECT tunnus, nimi, opintopisteet FROM opintojakso WHERE tunnus =?";
		PreparedStatement preparedStatement = null; //JDBC:n esikomentoliittymän kautta tapahtuvaa komentojen käyttöä varten
		ResultSet tulosjoukko = null; //Tietokannan palauttama tulosjoukko
		Connection conn = null; //JDBC:n yhteysolio
		
		try {  
			conn = yhdista();
			if(conn!=null) { 
				preparedStatement = conn.prepareStatement(sql);
				// The code is bound as a parameter rather than joined into the SQL text, so the
				// database compares it literally with the tunnus column.
				preparedStatement.setString(1, tunnus);
				tulosjoukko = preparedStatement.executeQuery();
				// Only the first row is read, so any further rows with the same code are ignored.
				// When there is no row at all, the method returns null.
				if(tulosjoukko!=null && tulosjoukko.next()) {
					opintojakso = teeOpintojakso(tulosjoukko);
					tulosjoukko.close();
					conn.close();
				}
				else { 
					conn.close();
					opintojakso = null;
				}
			}
		}
		catch(SQLException e) {
			throw e;
		} finally {
			
			// This runs on success and on failure alike. The isClosed check skips a second close
			// when the try block has already closed the connection.
			if (conn != null && !conn.isClosed()) {
				try {
					conn.close();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}
		return opintojakso;
	}
	
	
	public List<Opintojakso>  haeOpintojaksot() throws SQLException {
		
		Opintojakso opintojakso = null;
		// lista is created only when the first row arrives, so an empty table returns null rather
		// than an empty list, and callers test for null.
		List<Opintojakso> lista = null;
		
		//Suoritettava SQL-komento
		String sql ="SELECT tunnus, nimi, opintopisteet FROM opintojakso ORDER BY tunnus";
		
		PreparedStatement preparedStatement = null; //JDBC:n esikomentoliittymän kautta tapahtuvaa komentojen käyttöä varten
		ResultSet tulosjoukko = null; //Tietokannan palauttama tulosjoukko
		Connection conn = null; //JDBC:n yhteysolio
		try {
			conn = yhdista(); 
			//Olemme onnistuneet muodostamaan tietokantayhteyden, joten käytetään tietokantaa.
			if(conn!=null) { 
				//Valmistellaan tietokannan SQL-kielinen komento
				preparedStatement = conn.prepareStatement(sql);
				//Suoritetaan kysely ja otetaan vastaan SQL-kyselyn palauttama tulosjoukko.
				//Tämä tapahtuu siirtämällä tietokannan tulos ResultSetin käsiteltäväksi
				tulosjoukko = preparedStatement.executeQuery();
				
				//tulosjoukolle tehdään jotain tarpeen mukaan...
				if(tulosjoukko!=null) { //tarkistetaan saadun tulosjoukon olemassaolo, if-komennolla
					while(tulosjoukko.next()) { //käydään läpi tulosjoukko tulos kerrallaan 
						// kerätään tulos-rivin tiedot omaksi opintojakso-oliokseen
						opintojakso= teeOpintojakso(tulosjoukko);
						//lisätään oliot listaan
						if (lista==null) {
							lista = new ArrayList<Opintojakso>();
						}
						lista.add(opintojakso);
					}
					tulosjoukko.close(); // tulosjoukon lukeminen on nyt päättynyt, joten suljetaan se
					conn.close();
					return lista; 
					
				}
				else { //tulosjoukkoa ei ole olemassa, joten lopetetaan käsittely 
					conn.close();
					lista = null;
				}
			}
		}catch(SQLException e) {
			throw e;
		} finally {
			if (conn != null && !conn.isClosed()) {
				try {
					conn.close();
				}
				catch (Exception e) {
					throw e;
				}
			}
		}
		return lista; // metodi palauttaa nyt opintojakso -oliot
	}
	
	
	/**
	 * Maps the row the cursor is on by column name, so next() must already have returned true. A
	 * null result set yields null. Column read failures propagate unchanged.
	 */
	private Opintojakso teeOpintojakso(ResultSet tulosjoukko) throws SQLException {
		Opintojakso opintojakso = null;
		
		if (tulosjoukko != null) {
			try {
				String tunnus = tulosjoukko.getString("tunnus");
				String nimi = tulosjoukko.getString("nimi");
				int pisteet = tulosjoukko.getInt("opintopisteet");
				
				opintojakso= new Opintojakso(tunnus, nimi, pisteet);
				
			}catch(SQLException e) {
				throw e;
			}
		}
		return opintojakso;
	}
}
