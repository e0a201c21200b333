package siwa.myriade.myriade.services.accueil;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.modeles.accueil.EtatAccueil;

/**
 * La vigie des transferts entrants.
 *
 * <p>Un serveur qui n'accepte pas les transferts, ou un proxy devant lui qui ne les accepte pas,
 * expulse à l'arrivée le joueur envoyé par un zaap. Cette vigie transforme cet échec silencieux en
 * verdict énoncé.
 *
 * <p>L'ordre de lecture :
 *
 * <ol>
 *   <li>Pas de proxy : la config locale est souveraine.
 *   <li>Proxy : l'adresse vient du data-service et la preuve vient de la poignée de main de la
 *       sonde ({@link ISondeTransfert}).
 * </ol>
 */
public interface IAccueilService {

    /** Le proxy détecté, vide s'il n'y en a pas. */
    Optional<String> proxy();

    /** Le dernier verdict retenu. */
    EtatAccueil etat();

    /** Refait le point ; derrière un proxy, la sonde tourne en asynchrone. */
    CompletableFuture<EtatAccueil> verifier();

    /**
     * Refait le point si c'est utile : jamais vérifié, adresse qui a changé, ou verdict autre
     * qu'ACCEPTES assez ancien.
     */
    void verifierSiUtile();
}
