package siwa.myriade.myriade.services.tab;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import siwa.myriade.myriade.modeles.presence.Skin;
import siwa.myriade.myriade.webClients.transfert.presence.IPresenceWebClient;

/**
 * Le skin des joueurs d'un <em>autre</em> serveur, demande au presence-service.
 *
 * <p>La demande est asynchrone : tant que la reponse n'est pas arrivee, le skin est vide.
 *
 * <p>Le cache est purge a chaque tour par {@link #garder}.
 */
public final class SkinsDuReseau {

    /**
     * Le delai au bout duquel l'ECHEC d'une demande ouvre un nouvel essai.
     *
     * <p>Un succes ne l'expire pas.
     */
    static final Duration NOUVEL_ESSAI = Duration.ofSeconds(30);

    /**
     * Une reponse datee.
     *
     * @param skin
     *            le skin rendu, ou {@code null} pour un echec.
     * @param le
     *            l'instant de la reponse, pour l'expirer.
     */
    private record Reponse(Skin skin, Instant le) {
    }

    private final IPresenceWebClient client;
    private final Clock horloge;
    /** Les reponses, par UUID en minuscules. */
    private final Map<String, Reponse> connus = new ConcurrentHashMap<>();
    private final Set<String> enCours = ConcurrentHashMap.newKeySet();

    /**
     * @param client
     *            le client du presence-service.
     * @param horloge
     *            l'horloge des reponses.
     */
    public SkinsDuReseau(final IPresenceWebClient client, final Clock horloge) {
        this.client = client;
        this.horloge = horloge;
    }

    /**
     * Le skin d'un joueur, s'il est connu.
     *
     * <p>Vide declenche une demande si aucune n'est en cours et qu'il n'y a pas de reponse,
     * ou seulement un echec expire.
     *
     * @param uuidJoueur
     *            l'UUID du joueur.
     * @return son skin, ou vide.
     */
    public Optional<Skin> de(final String uuidJoueur) {
        // Lowercase keys let both spellings of one UUID share a cache entry and an in-flight flag.
        final String cle = uuidJoueur.toLowerCase(Locale.ROOT);
        final Reponse reponse = connus.get(cle);
        // A success is returned until garder drops the UUID. NOUVEL_ESSAI never expires it.
        if (reponse != null && reponse.skin() != null) {
            return Optional.of(reponse.skin());
        }
        // Pas de reponse encore, ou seulement un echec qui a expire : on (re)demande. Le
        // drapeau evite deux requetes en cours pour le meme UUID.
        final boolean aDemander = reponse == null
                || Duration.between(reponse.le(), horloge.instant()).compareTo(NOUVEL_ESSAI) >= 0;
        // add is atomic, so only the first caller for a key starts a request.
        if (aDemander && enCours.add(cle)) {
            client.skin(cle).whenComplete((lue, panne) -> {
                // When panne is set, lue is never touched. A failed call, a missing body, value or
                // signature all count as a failure, which is stored dated so it can expire.
                final boolean trouvee = panne == null && lue.estSucces()
                        && lue.corps() != null && lue.corps().valeur() != null && lue.corps().signature() != null;
                // The response is stored before the flag is cleared. A concurrent call in between
                // then finds it instead of asking again. This also re-inserts keys that garder
                // dropped while the request ran.
                connus.put(cle, new Reponse(trouvee ? new Skin(lue.corps().valeur(), lue.corps().signature()) : null, horloge.instant()));
                enCours.remove(cle);
            });
        }
        return Optional.empty();
    }

    /**
     * Oublie les UUID qui ne sont plus montres.
     *
     * @param uuidsMontres
     *            les UUID des joueurs d'<em>ailleurs</em> que l'onglet montre ce tour-ci.
     */
    public void garder(final Set<String> uuidsMontres) {
        // Keys are lowercase while the shown UUIDs may not be, hence the case-insensitive match.
        connus.keySet().removeIf(uuid -> uuidsMontres.stream().noneMatch(uuid::equalsIgnoreCase));
    }
}
