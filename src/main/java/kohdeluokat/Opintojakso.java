/*
 * Holds one course's code, name and credit count, set once in the constructor, and prints them as
 * one line.
 */
package kohdeluokat;

/**
 * Opintojakso-kohdeluokka: tunnus, nimi ja opintopisteet
 */
public class Opintojakso {
	
	private String tunnus; // opintojakson tunnus
	private String nimi; // opintojakson nimi
	private int opintopisteet; // opintojakson laajuus
	
	public Opintojakso(String tunnus, String nimi, int opintopisteet) {
		this.tunnus = tunnus;
		this.nimi = nimi;
		this.opintopisteet = opintopisteet;
	}
	
	@Override
	public String toString() {
		// For example, ("A1", "Ohjelmointi", 10) gives "A1 Ohjelmointi 10 op", the form the menu
		// tests search for.
		return tunnus + " " + nimi + " " + opintopisteet + " op";
	}
}
