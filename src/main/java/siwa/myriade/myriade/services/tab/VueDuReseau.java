package siwa.myriade.myriade.services.tab;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import siwa.myriade.myriade.modeles.presence.JoueurDuReseau;
import siwa.myriade.myriade.modeles.presence.JoueurPresent;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;

/**
 * Le reseau tel qu'il se montre dans l'onglet.
 *
 * <p>Aucun etat propre : tout est relu a chaque appel.
 */
public final class VueDuReseau {

    private final IServeurLocalService serveurLocal;
    private final IAnnuaireService annuaire;
    private final IMondeService monde;

    /**
     * @param serveurLocal
     *            ce serveur : c'est lui qui tranche si l'onglet voit un reseau.
     * @param annuaire
     *            l'annuaire, qui sait les joueurs d'un reseau.
     * @param monde
     *            le monde, qui sait ceux d'ici.
     */
    public VueDuReseau(
            final IServeurLocalService serveurLocal,
            final IAnnuaireService annuaire,
            final IMondeService monde) {
        this.serveurLocal = serveurLocal;
        this.annuaire = annuaire;
        this.monde = monde;
    }

    /**
     * Le nom du reseau montre.
     *
     * @return le nom du reseau, ou vide hors reseau ou si l'annuaire ne le connait pas.
     */
    public Optional<String> nomDuReseau() {
        return serveurLocal.reglages().reseauMontre().flatMap(annuaire::nomDuReseau);
    }

    /**
     * Les joueurs de CE serveur que l'onglet montre.
     *
     * @return les joueurs d'ici, joueurs caches exclus.
     */
    public List<JoueurPresent> joueursIci() {
        // Hidden players are left out of this list. joueursAilleurs still filters against all
        // connected players, hidden ones included.
        return monde.joueursConnectes().stream()
                .filter(joueur -> !joueur.cache())
                .toList();
    }

    /**
     * Les joueurs montres par les autres serveurs du reseau.
     *
     * @return les joueurs ailleurs, ceux connectes ici exclus, vide hors reseau.
     */
    public List<JoueurDuReseau> joueursAilleurs() {
        // Without a shown network there are no remote players, and the annuaire is not queried.
        final Optional<Integer> reseau = serveurLocal.reglages().reseauMontre();
        if (reseau.isEmpty()) {
            return List.of();
        }
        // On ecarte par UUID les joueurs connectes ici.
        final Set<String> ici = monde.joueursConnectes().stream()
                .map(joueur -> joueur.uuid().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        return annuaire.joueursAilleursDansLeReseau(reseau.get()).stream()
                .filter(joueur -> !ici.contains(joueur.uuid().toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Le compte total : ceux d'ici et ceux d'ailleurs.
     *
     * @return le nombre de joueurs du reseau montres.
     */
    public int total() {
        // Each half queries monde and annuaire again, so the two counts can come from slightly
        // different moments.
        return joueursIci().size() + joueursAilleurs().size();
    }
}
