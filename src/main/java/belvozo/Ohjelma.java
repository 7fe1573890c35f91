/*
 * Runs a console menu that reads a number from standard input until the user enters 0. Choice 1
 * lists every course unit and choice 2 looks one up by code, each through a new Dao, printing the
 * result or a connection message.
 */
package belvozo;

import java.sql.SQLException;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Scanner;

import kohdeluokat.Opintojakso;

import tietokanta.Dao;

public class Ohjelma {
	
	/**
	 * One Scanner is shared by the menu loop and haeOpintojakso, so the code read for a lookup
	 * comes from the same token stream as the menu numbers.
	 */
	private Scanner input = new Scanner(System.in);
	
	/**
	 * Ohjelman valikkorakenteen toimittava metodi
	 */
	public void aja() {
		// Defajetaan valikkokentän tiedot
		int valinta = -1;
		do {
			System.out.println("1) hae kaikki opintojaksot");
			System.out.println("2) hae tietty opintojakso");
			System.out.println("0) lopeta ");
			System.out.print("Valitse: ");
			try {
				valinta = input.nextInt();
			} catch (InputMismatchException e) {
				// Without discarding the bad token, nextInt would fail on it again on every pass
				// and the loop would never end. The -1 sends the choice to the default branch.
				input.next(); // ohitetaan muu kuin luku, jolloin näytetään sallittu väli
				valinta = -1;
			}
			
			// Suoritetaan sen mukaan, mitä valintoja on käytetty
			switch(valinta) {
			case 0: break;
			case 1: haeOpintojaksot(); break;
			case 2: haeOpintojakso(); break;
			default: System.out.println("Anna luku väliltä 0-2"); break;
			}
		} while (valinta != 0);
	}
	
	private void haeOpintojaksot() {
		Dao dao = new Dao();
		try {
			List<Opintojakso> lista = dao.haeOpintojaksot();
			// Dao returns null rather than an empty list when there are no rows, so null is the
			// empty case here.
			if (lista != null) {
				System.out.println("\nOpintojaksot:");
				for (int i = 0; i < lista.size(); i++) {
					System.out.println(lista.get(i));
				}
			} else
				System.out.println("Tioetokannassa ei ole yhtään opintojaksoa");
		} catch (SQLException e) {
			System.out.println("Tietokantaan ei saada yhteyttä, korjaamme vian tuotapikaa");
		}
	}
	
	private void haeOpintojakso() {
		System.out.print("Anna opintojakson tunnus: ");
		String tunnus = input.next();
		
		Dao dao = new Dao();
		try {
			Opintojakso opintojakso = dao.haeOpintojakso(tunnus);
			if (opintojakso != null) {
				System.out.println(opintojakso);
			} else
				System.out.println(tunnus + " opintojakso ei löytynyt");
		} catch (SQLException e) {
			System.out.println("Tietokantaan ei saada yhteyttä, korjaamme vian tuotapikaa");
		}
	}

	public static void main(String[] args) {
		Ohjelma ohj = new Ohjelma();
		ohj.aja();

	}

}
