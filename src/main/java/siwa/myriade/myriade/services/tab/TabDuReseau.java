package siwa.myriade.myriade.services.tab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import siwa.myriade.myriade.modeles.presence.JoueurDuReseau;

/**
 * Tient a jour l'onglet de chaque joueur de CE serveur : les joueurs des
 * <em>autres</em> serveurs y sont glisses.
 *
 * <p>Une ligne qui change (serveur, pseudo, skin) est un autre enregistrement : l'ancienne
 * est retiree et la nouvelle ajoutee.
 */
public final class TabDuReseau {

    private final VueDuReseau vue;
    private final IEnvoiTab envoi;
    /** Les joueurs qui voient l'onglet. */
    private final Supplier<Set<UUID>> spectateurs;
    /** Ce que chaque spectateur a recu, ligne par ligne. */
    private final Map<UUID, Map<UUID, LigneDistante>> recues = new HashMap<>();
    /**
     * Le skin des joueurs distants, facultatif.
     */
    private final SkinsDuReseau skins;

    /**
     * @param vue
     *            la vue du reseau.
     * @param envoi
     *            l'ecriture des paquets.
     * @param spectateurs
     *            les joueurs branches sur CE serveur --- lus a chaque tour.
     */
    public TabDuReseau(
            final VueDuReseau vue,
            final IEnvoiTab envoi,
            final Supplier<Set<UUID>> spectateurs) {
        this(vue, envoi, spectateurs, null);
    }

    /**
     * @param vue
     *            la vue du reseau.
     * @param envoi
     *            l'ecriture des paquets.
     * @param spectateurs
     *            les joueurs branches sur CE serveur --- lus a chaque tour.
     * @param skins
     *            le skin des distants, ou {@code null} s'il n'y en a pas.
     */
    public TabDuReseau(
            final VueDuReseau vue,
            final IEnvoiTab envoi,
            final Supplier<Set<UUID>> spectateurs,
            final SkinsDuReseau skins) {
        this.skins = skins;
        this.vue = vue;
        this.envoi = envoi;
        this.spectateurs = spectateurs;
    }

    /**
     * Envoie a chaque spectateur les lignes a retirer et a ajouter depuis le tour precedent.
     */
    public void rafraichir() {
        final List<JoueurDuReseau> ailleurs = vue.joueursAilleurs();
        final Map<UUID, LigneDistante> voulues = new LinkedHashMap<>();
        // Several entries for the same player share one derived UUID. The first one in the
        // annuaire order wins.
        ailleurs.stream()
                .map(joueur -> LigneDistante.de(
                        joueur,
                        skins == null ? null : skins.de(joueur.uuid()).orElse(null)))
                .forEach(ligne -> voulues.putIfAbsent(ligne.uuidLigne(), ligne));
        // Le cache de skins ne garde que les joueurs encore montres.
        if (skins != null) {
            // This runs after this round's lookups, so requests just started for still-shown
            // players keep their keys.
            skins.garder(ailleurs.stream().map(JoueurDuReseau::uuid).collect(Collectors.toSet()));
        }

        // On oublie les spectateurs qui ne sont plus la.
        final Set<UUID> ici = spectateurs.get();
        // Departed spectators are dropped without a removal packet, since no client is left to
        // receive it.
        recues.keySet().retainAll(ici);

        for (final UUID spectateur : ici) {
            // A new spectator has no previous map, so every wanted line is sent as an addition.
            final Map<UUID, LigneDistante> avant = recues.getOrDefault(spectateur, Map.of());
            final List<UUID> retirees = new ArrayList<>();
            final List<LigneDistante> ajoutees = new ArrayList<>();
            // Une ligne recue qui n'est plus voulue telle quelle sort ; une ligne voulue qui
            // n'a pas ete recue telle quelle entre.
            avant.forEach((uuid, ligne) -> {
                // A changed line has the same UUID but a different record. It appears both here
                // and among the additions, and the removal is sent first.
                if (!ligne.equals(voulues.get(uuid))) {
                    retirees.add(uuid);
                }
            });
            voulues.forEach((uuid, ligne) -> {
                if (!ligne.equals(avant.get(uuid))) {
                    ajoutees.add(ligne);
                }
            });

            if (!retirees.isEmpty()) {
                envoi.retirer(spectateur, retirees);
            }
            if (!ajoutees.isEmpty()) {
                envoi.ajouter(spectateur, ajoutees);
            }
            // On memorise la carte du nouveau tour, pas les deltas.
            recues.put(spectateur, new HashMap<>(voulues));
        }
    }

    /**
     * Oublie un spectateur parti.
     *
     * @param spectateur
     *            l'UUID du spectateur parti.
     */
    public void oublier(final UUID spectateur) {
        recues.remove(spectateur);
    }

    /**
     * Retire toutes les lignes distantes de tous les onglets.
     */
    public void toutRetirer() {
        // After this, recues is empty, so the next rafraichir sends every line again as additions.
        recues.forEach((spectateur, lignes) -> {
            if (!lignes.isEmpty()) {
                envoi.retirer(spectateur, List.copyOf(lignes.keySet()));
            }
        });
        recues.clear();
    }

    /**
     * Le plus grand nombre de lignes distantes montrees a un seul spectateur.
     *
     * @return ce que l'onglet le plus peuple a recu.
     */
    public int lignesMontrees() {
        // 0 when no spectator has been recorded.
        return recues.values().stream().mapToInt(Map::size).max().orElse(0);
    }

    /**
     * Les lignes distantes qu'un spectateur a recues.
     *
     * @param spectateur
     *            le joueur qui voit l'onglet.
     * @return les lignes montrees ; vide s'il n'en a recu aucune.
     */
    Collection<LigneDistante> recuesPar(final UUID spectateur) {
        return recues.getOrDefault(spectateur, Map.of()).values();
    }
}
