/*
 * Turns the address a player connected through into a one-time arrival at the zaap bearing that
 * address. noterConnexion records the address per player UUID with a timestamp. entreeAPrendre
 * later removes that record and returns a zaap only if the record is at most 60 seconds old,
 * differs from the address remembered from the previous visit, and maps to a zaap with an arrival
 * point. Each readable address is also reported to the server-data client, at most once per
 * address every 10 minutes.
 */
package siwa.myriade.myriade.services.adresses;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.services.zaaps.IZaapsService;
import siwa.myriade.myriade.webClients.data.serveurs.IServeursDataWebClient;

public final class EntreesParAdresseService implements IEntreesParAdresse {

    /** Au-delà de ce délai, une connexion notée n'ouvre plus d'entrée. */
    private static final Duration DUREE_D_ATTENTE = Duration.ofSeconds(60);

    /** Une même adresse n'est pas signalée plus souvent que cela. */
    private static final Duration INTERVALLE_DE_SIGNALEMENT = Duration.ofMinutes(10);

    /** Nombre d'adresses retenues avant de remettre la liste à zéro. */
    private static final int ADRESSES_SIGNALEES_MAX = 500;

    private final IZaapsService zaaps;
    private final IMemoireDesAdresses memoire;
    private final IServeursDataWebClient serveursData;
    private final IJournal journal;
    private final Clock horloge;
    /**
     * Pending connections, one per player: a later noterConnexion replaces the entry, and
     * entreeAPrendre or oublier consumes it.
     */
    private final Map<UUID, Connexion> connexions = new ConcurrentHashMap<>();
    private final Map<String, Instant> signalees = new ConcurrentHashMap<>();

    public EntreesParAdresseService(
            IZaapsService zaaps,
            IMemoireDesAdresses memoire,
            IServeursDataWebClient serveursData,
            IJournal journal,
            Clock horloge) {
        this.zaaps = zaaps;
        this.memoire = memoire;
        this.serveursData = serveursData;
        this.journal = journal;
        this.horloge = horloge;
    }

    @Override
    public void noterConnexion(UUID joueur, String adresseBrute) {
        var maintenant = horloge.instant();
        // Stale entries are purged only when a new connection is noted, which keeps the map
        // limited to recent connections.
        connexions.values().removeIf(connexion -> connexion.estPerimee(maintenant));

        var adresse = AdresseDeConnexion.depuisPoigneeDeMain(adresseBrute);
        journal.debug(CategorieDebug.ACCUEIL, () -> "Connexion de " + joueur + " par "
                + (adresse.isPresent() ? adresse.get() : "une adresse illisible (" + adresseBrute + ")") + ".");
        if (adresse.isEmpty()) {
            // An unreadable address also drops any earlier pending entry for this player, so an
            // old address cannot be used.
            connexions.remove(joueur);
            return;
        }
        connexions.put(joueur, new Connexion(adresse.get(), maintenant));
        // Reporting happens for every readable address, whether or not a zaap bears it.
        signaler(adresse.get(), maintenant);
    }

    @Override
    public Optional<Zaap> entreeAPrendre(Player joueur) {
        // Une entrée ne se prend qu'une fois.
        var connexion = connexions.remove(joueur.getUniqueId());
        // Staleness is checked again because the purge runs only in noterConnexion; an entry
        // exactly 60 seconds old still counts.
        if (connexion == null || connexion.estPerimee(horloge.instant())) {
            return Optional.empty();
        }
        var adresse = connexion.adresse();

        // Un joueur qui revient par la même adresse que la fois d'avant reprend là où il était.
        var precedente = memoire.derniere(joueur);
        // The new address is remembered before any check below, so it becomes the comparison point
        // even when no zaap is found. Connecting by A after B yields A's zaap, and a second A
        // yields nothing.
        memoire.retenir(joueur, adresse);
        if (precedente.isPresent() && precedente.get().equals(adresse)) {
            journal.debug(CategorieDebug.ACCUEIL, () -> joueur.getName() + " revient par " + adresse
                    + ", comme la fois d'avant : il reprend la ou il etait.");
            return Optional.empty();
        }

        var zaap = zaaps.parAdresse(adresse);
        if (zaap.isEmpty()) {
            journal.debug(CategorieDebug.ACCUEIL, () -> "Aucun zaap de ce serveur ne porte l'adresse "
                    + adresse + " : " + joueur.getName() + " arrive comme d'habitude.");
            return Optional.empty();
        }
        if (zaap.get().pointArrivee() == null) {
            journal.avertir("Le zaap " + zaap.get().nom() + " porte l'adresse " + adresse
                    + " mais n'a pas de point d'arrivee : " + joueur.getName() + " arrive comme d'habitude.");
            return Optional.empty();
        }
        journal.debug(CategorieDebug.ACCUEIL, () -> joueur.getName() + " se connecte par " + adresse
                + (precedente.isPresent() ? " (et non plus " + precedente.get() + ")" : " pour la premiere fois")
                + " : il arrive au zaap " + zaap.get().nom() + ".");
        return zaap;
    }

    @Override
    public void oublier(UUID joueur) {
        connexions.remove(joueur);
    }

    private void signaler(String adresse, Instant maintenant) {
        var derniere = signalees.get(adresse);
        // A report within the last 10 minutes skips this one; at exactly 10 minutes compareTo
        // returns 0 and the address is reported again.
        if (derniere != null && Duration.between(derniere, maintenant).compareTo(INTERVALLE_DE_SIGNALEMENT) < 0) {
            return;
        }
        // Clearing the whole map lets every address be reported again at once.
        if (signalees.size() >= ADRESSES_SIGNALEES_MAX) {
            // Plafond atteint : on repart d'une liste vide.
            signalees.clear();
        }
        // The time is stored before the asynchronous call completes, so a failed report is not
        // retried for 10 minutes; failures are only logged.
        signalees.put(adresse, maintenant);
        serveursData.signalerConnexion(adresse).thenAccept(reponse -> {
            if (!reponse.estSucces()) {
                journal.debug(CategorieDebug.ACCUEIL, () -> "Connexion par " + adresse + " non signalee : "
                        + reponse.descriptionErreur());
            }
        });
    }

    private record Connexion(String adresse, Instant le) {

        boolean estPerimee(Instant maintenant) {
            return Duration.between(le, maintenant).compareTo(DUREE_D_ATTENTE) > 0;
        }
    }
}
