/*
 * Contract with two overloads, deleting a Mitglied or a MitgliedsErweiterung.
 */
package de.bramezo.verein;

public interface DeleteHelper {

	void delete(Mitglied mitglied);

	void delete(MitgliedsErweiterung mitgliedsErweiterung);

}
