/*
 * Checks that AdresseDeConnexion.depuisPoigneeDeMain cuts the handshake host down to a lowercase
 * name. It drops the port, a trailing dot and anything from the first NUL, and gives empty for
 * null or when nothing is left.
 */
package siwa.myriade.myriade.services.adresses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** L'adresse de la poignée de main : sans port, sans ce qui suit un NUL, en minuscules. */
class AdresseDeConnexionTest {

    @Test
    void ladresseEstNettoyee() {
        assertEquals(Optional.of("nord.exemple.fr"), AdresseDeConnexion.depuisPoigneeDeMain("Nord.Exemple.FR.:25565"));
        assertEquals(Optional.of("nord.exemple.fr"), AdresseDeConnexion.depuisPoigneeDeMain("nord.exemple.fr\0FML\0"));
        // A bracketed IPv6 literal keeps its brackets; only the :25565 after the closing bracket
        // goes.
        assertEquals(Optional.of("[::1]"), AdresseDeConnexion.depuisPoigneeDeMain("[::1]:25565"));
        assertEquals(Optional.empty(), AdresseDeConnexion.depuisPoigneeDeMain(" "));
        assertEquals(Optional.empty(), AdresseDeConnexion.depuisPoigneeDeMain("\0nord"));
        assertEquals(Optional.empty(), AdresseDeConnexion.depuisPoigneeDeMain(null));
    }
}
