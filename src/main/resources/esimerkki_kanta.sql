-- Tietokanta, taulu ja käyttäjä, joita tietokanta.Dao käyttää
CREATE DATABASE IF NOT EXISTS esimerkki_kanta;
CREATE TABLE IF NOT EXISTS esimerkki_kanta.opintojakso (
	tunnus VARCHAR(20) PRIMARY KEY,
	nimi VARCHAR(100) NOT NULL,
	opintopisteet INT NOT NULL
);
CREATE USER IF NOT EXISTS 'esimerkki.kayttaja'@'%' IDENTIFIED BY 'SALASANA';
GRANT ALL PRIVILEGES ON esimerkki_kanta.* TO 'esimerkki.kayttaja'@'%';
