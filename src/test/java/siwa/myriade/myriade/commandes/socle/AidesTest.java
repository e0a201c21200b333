/*
 * Checks Aides.plusProche, which picks from a list of names the one a mistyped word most likely
 * meant, ignoring case, and gives an empty Optional when no name is close enough.
 */
package siwa.myriade.myriade.commandes.socle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Le « voulais-tu dire » : une faute de frappe retrouve son nom, un mot lointain aucun. */
class AidesTest {

    private static final List<String> NOMS = List.of("etat", "rafraichir", "recharger", "Terres-Sauvages");

    @Test
    void uneFauteDeFrappeRetrouveLeNomCasseIgnoree() {
        // Each hit is one slip away: two swapped final letters, a dropped final r in other case,
        // and a dropped final s in other case.
        assertEquals(Optional.of("rafraichir"), Aides.plusProche("rafraichri", NOMS));
        assertEquals(Optional.of("recharger"), Aides.plusProche("RECHARGE", NOMS));
        assertEquals(Optional.of("Terres-Sauvages"), Aides.plusProche("terres-sauvage", NOMS));
        assertEquals(Optional.empty(), Aides.plusProche("zaap", NOMS));
        assertEquals(Optional.empty(), Aides.plusProche("retirer", NOMS));
    }
}
