package siwa.myriade.myriade.services.montures;

import org.bukkit.entity.Entity;

import siwa.myriade.myriade.modeles.montures.MotifRefusMonture;

/**
 * Verdict préparé à l'embarquement, avant le départ du transfert.
 */
public sealed interface DecisionMonture {

    /** Le joueur n'a pas de monture sous ses pieds : rien à faire. */
    record AucuneMonture() implements DecisionMonture {
    }

    /**
     * La monture voyage. {@code versionDonnees} identifie le format des octets et voyage
     * avec eux.
     */
    record Emmenee(Entity monture, byte[] donnees, int versionDonnees) implements DecisionMonture {
    }

    /** La monture reste sur place, avec le motif du refus. */
    record Laissee(Entity monture, MotifRefusMonture motif) implements DecisionMonture {
    }
}
