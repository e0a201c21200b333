package siwa.myriade.myriade.services.tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import siwa.myriade.myriade.modeles.presence.JoueurDuReseau;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;

/**
 * Le compteur de joueurs du reseau, avec les lignes montrees au survol de l'onglet.
 */
public final class CompteurDuReseau {

    /**
     * Le nombre de lignes qui tiennent au survol, celles d'ici comprises.
     */
    static final int LIGNES_AU_SURVOL = 12;

    private final IServeurLocalService serveurLocal;
    private final IAnnuaireService annuaire;
    /** Les UUID des joueurs de CE serveur, lus a chaque compte pour ne pas les compter deux fois. */
    private final Supplier<Set<UUID>> joueursDIci;

    /**
     * Une ligne du survol.
     *
     * @param texte
     *            la ligne affichee dans l'infobulle.
     * @param uuid
     *            l'UUID du joueur que la ligne designe, nul s'il n'y en a pas.
     */
    public record Ligne(String texte, UUID uuid) {
    }

    /**
     * Le compte et les lignes a ajouter au survol.
     *
     * @param nombre
     *            le total (ici + ailleurs).
     * @param ajoutees
     *            les lignes des joueurs ailleurs.
     */
    public record Compte(int nombre, List<Ligne> ajoutees) {
    }

    /**
     * @param serveurLocal
     *            le serveur de ce plugin.
     * @param annuaire
     *            l'annuaire.
     * @param joueursDIci
     *            les UUID des joueurs de CE serveur, lus a chaque compte.
     */
    public CompteurDuReseau(
            final IServeurLocalService serveurLocal,
            final IAnnuaireService annuaire,
            final Supplier<Set<UUID>> joueursDIci) {
        this.serveurLocal = serveurLocal;
        this.annuaire = annuaire;
        this.joueursDIci = joueursDIci;
    }

    /**
     * Le compte du reseau.
     *
     * @param nombreDIci
     *            le nombre de joueurs d'ici.
     * @param lignesDIci
     *            le nombre de lignes deja prises au survol.
     * @return le compte ; vide hors reseau.
     */
    public Optional<Compte> compter(final int nombreDIci, final int lignesDIci) {
        // Empty as long as the settings show no network. joueursDIci is read anew on each call.
        return serveurLocal.reglages().reseauMontre()
                .map(idReseau -> composer(
                        nombreDIci,
                        lignesDIci,
                        annuaire.joueursAilleursDansLeReseau(idReseau),
                        joueursDIci.get()));
    }

    /**
     * Le calcul pur, sans l'annuaire.
     *
     * <p>Les joueurs {@code ailleurs} dont l'UUID est dans {@code ici} sont ecartes.
     *
     * @param nombreDIci
     *            le nombre de joueurs d'ici.
     * @param lignesDIci
     *            le nombre de lignes deja prises au survol.
     * @param ailleurs
     *            les joueurs montres par les autres serveurs.
     * @param ici
     *            les UUID des joueurs de CE serveur.
     */
    static Compte composer(
            final int nombreDIci,
            final int lignesDIci,
            final List<JoueurDuReseau> ailleurs,
            final Set<UUID> ici) {

        // Players with a missing or unreadable UUID are kept, since they cannot be matched against
        // ici.
        final List<JoueurDuReseau> autres = ailleurs.stream()
                .filter(joueur -> uuid(joueur.uuid()).map(uuid -> !ici.contains(uuid)).orElse(true))
                .toList();
        final List<Ligne> lignes = new ArrayList<>();
        // La place qui reste au survol apres les lignes d'ici.
        final int place = Math.max(0, LIGNES_AU_SURVOL - lignesDIci);
        // Si tout tient, on les liste toutes ; sinon on en garde une de moins pour la
        // ligne de resume.
        final int montres = autres.size() <= place ? autres.size() : Math.max(0, place - 1);
        // With LIGNES_AU_SURVOL 12 and 5 lines already taken, place is 7. With 7 others, all 7 are
        // listed. With 9 others, 6 are listed plus "… et 3 autres", which still makes 7 lines.
        // With place 0, nothing is added.
        for (final JoueurDuReseau joueur : autres.subList(0, montres)) {
            lignes.add(new Ligne(
                    "§7" + joueur.pseudo() + " §8· " + joueur.nomServeur(),
                    uuid(joueur.uuid()).orElseGet(() -> new UUID(0, 0))));
        }
        if (montres < autres.size() && place > 0) {
            lignes.add(new Ligne(
                    "§8… et " + (autres.size() - montres) + " autres sur le reseau",
                    // Sans UUID : personne a viser derriere « et les autres ».
                    new UUID(0, 0)));
        }
        // The total counts every other player, including those cut from the hover. The list is
        // returned unmodifiable.
        return new Compte(nombreDIci + autres.size(), List.copyOf(lignes));
    }

    /** L'UUID lu dans le texte, ou vide s'il est absent ou illisible. */
    private static Optional<UUID> uuid(final String texte) {
        try {
            // Both null and malformed text give empty. The parse exception never escapes.
            return texte == null ? Optional.empty() : Optional.of(UUID.fromString(texte.toLowerCase(Locale.ROOT)));
        } catch (final IllegalArgumentException illisible) {
            return Optional.empty();
        }
    }
}
