package siwa.myriade.myriade.services.presence;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.modeles.presence.StatutServeur;

/** Presence de ce serveur aupres du service de transfert : l'annuaire des serveurs, ou se prend
 * un transfert. Deux gestes seulement : battre (avec l'instantane des joueurs) et se retirer.
 * En cas de refus ou de panne, le battement suivant peut reussir.
 *
 * @see {@link PresenceService}
 * */
public interface IPresenceService {

    /** Un battement. true si le service a confirme la presence, false sinon (refus, panne :
     * ce serveur n'est alors pas visible, mais le battement suivant peut reussir). */
    CompletableFuture<Boolean> battre();

    /** Passe le serveur en ligne et signale immediatement sa presence. true si le battement initial
     * a reussi. Un appel suivant ne bat pas : il repond si un battement a deja reussi. */
    CompletableFuture<Boolean> marquerEnLigne();

    /** Se retire : statut ARRET aupres du service, puis retrait. Bloquant et borne dans le temps. */
    void arreter();

    /** Statut courant de ce serveur. */
    StatutServeur statut();

    /** Dernier battement reussi. Empty tant que le serveur n'a pas encore annonce sa presence. */
    Optional<Instant> dernierBattementReussi();
}
