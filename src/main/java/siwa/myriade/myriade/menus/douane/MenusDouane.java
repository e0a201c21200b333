/*
 * Builds the customs chest menus a player moves through: the home screen, the list of destination
 * servers, composing a parcel, parcels waiting here, and parcels sent from here. Server data
 * arrives through futures from DouaneService, and each callback hops back to the main thread via
 * the scheduler. Each callback looks the player up again by UUID before drawing anything. Most
 * button clicks hand their navigation or service call to plusTard, so it runs on the next tick
 * instead of inside the click event. Counts and lists merge the server's view with the player's
 * local NotesDouane. Composition only records inventory slots, so items stay with the player until
 * DouaneService.envoyer takes them.
 */
package siwa.myriade.myriade.menus.douane;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import siwa.myriade.myriade.dtos.data.douane.ColisDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDuJoueurDTO;
import siwa.myriade.myriade.modeles.douane.FiltreDouane;
import siwa.myriade.myriade.modeles.douane.NotesDouane;
import siwa.myriade.myriade.modeles.douane.VerificationDouane;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.douane.DestinationDouane;
import siwa.myriade.myriade.services.douane.DouaneService;
import siwa.myriade.myriade.services.douane.IJoueurDouane;
import siwa.myriade.myriade.services.douane.ObjetsPaper;
import siwa.myriade.myriade.services.douane.SelectionInventaire;

/**
 * Les menus de la douane : accueil, destinations, composition d'un colis,
 * colis à retirer et colis envoyés.
 *
 * <p>Les objets choisis pendant la composition restent dans l'inventaire du
 * joueur ; ils ne le quittent qu'à l'envoi.</p>
 */
public final class MenusDouane {

    /**
     * The send permission controls the home send button and whether a sent parcel can be recalled.
     * The withdraw permission only controls the home withdraw button.
     */
    public static final String PERMISSION_ENVOYER = "myriade.douane.envoyer";
    public static final String PERMISSION_RETIRER = "myriade.douane.retirer";

    /** Cases du menu de composition réservées à l'aperçu du colis. */
    private static final int CASES_APERCU = 45;

    private final DouaneService douane;
    /**
     * Turns a Bukkit player into the customs-side player object. It is applied again each time
     * notes are read or a service call needs the player.
     */
    private final Function<Player, IJoueurDouane> joueurs;
    /**
     * Provides two things: a hop back to the main thread for future callbacks, and deferral to the
     * next tick for click actions.
     */
    private final IPlanificateur planificateur;

    public MenusDouane(DouaneService douane, Function<Player, IJoueurDouane> joueurs, IPlanificateur planificateur) {
        this.douane = douane;
        this.joueurs = joueurs;
        this.planificateur = planificateur;
    }

    // ---------------------------------------------------------------------
    // Accueil
    // ---------------------------------------------------------------------

    public void ouvrirAccueil(Player joueur) {
        // Only the UUID is carried into the callback. The player may have left by the time the
        // future completes, and Bukkit.getPlayer then returns null, so nothing opens.
        UUID uuid = joueur.getUniqueId();
        // The future may complete off the main thread, and Bukkit inventory and player calls must
        // run on the main thread, so the rest is posted there.
        this.douane.colisDuJoueur(uuid).thenAccept(resultat -> this.planificateur.surLeFilPrincipal(() -> {
            Player present = Bukkit.getPlayer(uuid);
            if (present == null) {
                return;
            }
            // A failure only warns. Unlike the destination list, home still opens, with the empty
            // lists built below.
            if (!resultat.estSucces()) {
                Messages.erreur(present, "La douane ne repond pas : " + resultat.phrase());
            }
            // Un échec rend un état vide : l'accueil s'ouvre tout de même.
            accueil(present, resultat.valeurSiSucces()
                    .orElse(new ColisDuJoueurDTO(List.of(), List.of())));
        }));
    }

    private void accueil(Player joueur, ColisDuJoueurDTO colis) {
        // Les colis notés localement s'ajoutent à ceux que connaît la douane, hors ceux déjà remis.
        NotesDouane notes = this.joueurs.apply(joueur).notes();
        // Server parcels already noted as handed over are dropped, then locally noted returns are
        // added. Example: 3 server parcels, one of them in remises, plus 2 rendus gives 2 + 2 = 4.
        int aRetirer = (int) colis.aRetirer().stream()
                .filter(unColisFiltre -> !notes.remises().contains(unColisFiltre.idColis()))
                .count() + notes.rendus().size();
        // No filtering here: every server parcel sent plus every locally noted departure.
        int envoyes = colis.envoyes().size() + notes.departs().size();

        // Three rows give slots 0–26. The three buttons sit mid-row at 11, 13 and 15, and the book
        // is centred below at 22.
        MenuDouane menu = new MenuDouane(3, "Douane");
        if (joueur.hasPermission(PERMISSION_ENVOYER)) {
            // Opening the next menu is deferred a tick, so it does not happen inside the click
            // event of the menu being replaced.
            menu.bouton(11, MenuDouane.icone(Material.CHEST, "Envoyer un colis", NamedTextColor.GOLD, List.of(
                    "Vers un autre serveur de tes reseaux.",
                    "Il t'y attendra, sans limite de temps.")),
                    clic -> plusTard(() -> ouvrirDestinations(joueur)));
        }
        if (joueur.hasPermission(PERMISSION_RETIRER)) {
            // The click passes along the same colis snapshot fetched for home, so the withdraw
            // list is not fetched again.
            menu.bouton(13, MenuDouane.icone(Material.BARREL,
                    "A retirer ici (" + aRetirer + ")",
                    aRetirer > 0 ? NamedTextColor.GREEN : NamedTextColor.GRAY,
                    List.of(aRetirer == 0
                            ? "Aucun colis ne t'attend ici."
                            : "Des colis t'attendent sur ce serveur.")),
                    clic -> plusTard(() -> aRetirer(joueur, colis)));
        }
        // Shown to every player whatever their permissions. Recall inside that list is still gated
        // by the send permission.
        menu.bouton(15, MenuDouane.icone(Material.MAP,
                "Colis envoyes (" + envoyes + ")", NamedTextColor.AQUA,
                List.of("Partis d'ici et pas encore retires.", "Tu peux les faire revenir.")),
                clic -> plusTard(() -> envoyes(joueur, colis)));

        menu.decor(22, MenuDouane.icone(Material.BOOK, "La douane", NamedTextColor.YELLOW, List.of(
                "Un colis ne voyage que si le serveur",
                "d'arrivee accepte ce qu'il contient.",
                "Il s'y retire avec /douane, en entier.")));
        menu.ouvrir(joueur);
    }

    // ---------------------------------------------------------------------
    // Liste des destinations
    // ---------------------------------------------------------------------

    private void ouvrirDestinations(Player joueur) {
        UUID uuid = joueur.getUniqueId();
        // Same main-thread and UUID pattern as home, but a failure closes the menu and stops
        // instead of drawing an empty list.
        this.douane.destinations().thenAccept(resultat -> this.planificateur.surLeFilPrincipal(() -> {
            Player present = Bukkit.getPlayer(uuid);
            if (present == null) {
                return;
            }
            if (!resultat.estSucces()) {
                present.closeInventory();
                Messages.erreur(present, "La douane ne repond pas : " + resultat.phrase());
                return;
            }
            destinations(present, resultat.valeur());
        }));
    }

    private void destinations(Player joueur, List<DestinationDouane> destinations) {
        // Row count is (n + 9) / 9, clamped to 1..6, which leaves room for the back arrow.
        // Example: n = 8 gives 17 / 9 = 1 row (8 servers plus the arrow); n = 9 gives 2 rows; n =
        // 0 gives 1 row.
        int lignes = Math.min(6, Math.max(1, (destinations.size() + 9) / 9));
        MenuDouane menu = new MenuDouane(lignes, "Envoyer vers...");
        int caseMenu = 0;
        for (DestinationDouane destination : destinations) {
            // With many destinations, 6 rows fill slots 0–52 and slot 53 is reserved. Any further
            // destinations are not shown.
            if (caseMenu >= lignes * 9 - 1) {
                break; // la dernière case reste libre : c'est là qu'attend la flèche retour
            }
            // An accepting destination opens composition with a new, empty selection each time it
            // is clicked.
            if (destination.accepte()) {
                menu.bouton(caseMenu, MenuDouane.icone(Material.ENDER_CHEST, destination.nom(), NamedTextColor.GREEN,
                                resume(destination.filtre())),
                        clic -> plusTard(() -> composition(joueur, destination, new SelectionInventaire())));
            } else {
                // A refusing destination becomes decor, so clicking it does nothing, and its lore
                // shows the reason.
                menu.decor(caseMenu, MenuDouane.icone(Material.GRAY_STAINED_GLASS_PANE, destination.nom(),
                        NamedTextColor.DARK_GRAY, List.of("Ne recoit pas tes colis :", destination.raison())));
            }
            caseMenu++;
        }
        // With no destinations, the menu has one row: the barrier goes in the middle slot 4 and
        // the arrow in slot 8.
        if (destinations.isEmpty()) {
            menu.decor(4, MenuDouane.icone(Material.BARRIER, "Aucun serveur", NamedTextColor.RED,
                    List.of("Ce serveur ne partage de reseau", "avec aucun autre.")));
        }
        menu.bouton(lignes * 9 - 1, retour(), clic -> plusTard(() -> ouvrirAccueil(joueur)));
        menu.ouvrir(joueur);
    }

    /**
     * Builds lore describing what a destination's filter lets through: categories, extra allowed
     * items, refused items, then the slot limit.
     */
    private static List<String> resume(FiltreDouane filtre) {
        List<String> lignes = new ArrayList<>();
        // Sorting uses the categories' own order before the labels are rewritten, so the displayed
        // text is not sorted alphabetically. A leading "les " or "la " is removed from each label.
        List<String> ouvertes = filtre.categories().stream()
                .sorted()
                .map(categorie -> categorie.libelle().replaceFirst("^(les|la) ", ""))
                .toList();
        // When no category is open, the filter only lets through the listed items.
        lignes.add("Accepte : " + (ouvertes.isEmpty()
                ? "seulement des objets precis" : String.join(", ", ouvertes)));
        if (!filtre.objetsAutorises().isEmpty()) {
            lignes.add("et : " + String.join(", ", filtre.objetsAutorises().stream().sorted().toList()));
        }
        if (!filtre.objetsRefuses().isEmpty()) {
            lignes.add("Refuse : " + String.join(", ", filtre.objetsRefuses().stream().sorted().toList()));
        }
        // The slot limit is the same casesMax that composition enforces when items are clicked.
        lignes.add(filtre.casesMax() + " cases au plus");
        lignes.add("Clique pour composer ton colis.");
        return lignes;
    }

    // ---------------------------------------------------------------------
    // Composition
    // ---------------------------------------------------------------------

    private void composition(Player joueur, DestinationDouane destination, SelectionInventaire selection) {
        new MenuComposition(joueur, destination, selection).ouvrir(joueur);
    }

    /**
     * Le joueur clique les objets de son inventaire pour les mettre dans le colis ;
     * chacun est vérifié contre le filtre de la destination.
     */
    private final class MenuComposition extends MenuDouane {

        private final Player joueur;
        private final DestinationDouane destination;
        private final SelectionInventaire selection;

        MenuComposition(Player joueur, DestinationDouane destination, SelectionInventaire selection) {
            // Six rows: slots 0–44 hold the parcel preview and the bottom row, 45–53, holds the
            // controls.
            super(6, "Colis pour " + destination.nom());
            this.joueur = joueur;
            this.destination = destination;
            this.selection = selection;
            // Drawn in the constructor so the inventory is already filled when ouvrir shows it.
            dessiner();
        }

        private void dessiner() {
            // The whole preview area is cleared first, actions included, so a removed item leaves
            // no stale icon or button behind.
            for (int i = 0; i < CASES_APERCU; i++) {
                vider(i);
            }
            int caseMenu = 0;
            // Chosen items fill preview slots in the map's iteration order. The captured key is
            // the player's inventory slot, not the preview slot, so removal targets the right
            // entry.
            for (Map.Entry<Integer, ItemStack> choisie : this.selection.choisies().entrySet()) {
                int caseInventaire = choisie.getKey();
                bouton(caseMenu++, MenuDouane.apercu(choisie.getValue(), List.of("",
                                "Dans le colis : clique pour l'en sortir."), NamedTextColor.YELLOW),
                        clic -> {
                            // Removal is followed by a full redraw, which packs the remaining
                            // items back from slot 0.
                            this.selection.retirer(caseInventaire);
                            dessiner();
                        });
            }
            int cases = this.selection.choisies().size();
            int max = this.destination.filtre().casesMax();
            // Going back fetches destinations again and discards this selection. Nothing is lost,
            // since items never left the inventory.
            bouton(45, retour(), clic -> plusTard(() -> ouvrirDestinations(this.joueur)));
            decor(47, MenuDouane.icone(Material.BOOK, "Compose ton colis", NamedTextColor.YELLOW, List.of(
                    "Clique les objets de ton inventaire",
                    "pour les mettre dans le colis.",
                    "Ils ne le quittent qu'a l'envoi.")));
            // The dye only signals whether the parcel is empty. The button always stays active,
            // and envoyer rejects an empty parcel itself.
            bouton(49, MenuDouane.icone(cases == 0 ? Material.GRAY_DYE : Material.LIME_DYE,
                            "Envoyer a " + this.destination.nom(),
                            cases == 0 ? NamedTextColor.GRAY : NamedTextColor.GREEN,
                            List.of(cases + "/" + max + " cases", "Il t'attendra la-bas : /douane.")),
                    clic -> envoyer());
            // Cancelling just closes the menu, since composition never moved any item.
            bouton(53, MenuDouane.icone(Material.BARRIER, "Annuler", NamedTextColor.RED,
                    List.of("Rien ne part.")), clic -> plusTard(this.joueur::closeInventory));
        }

        @Override
        protected void clicDansLInventaire(InventoryClickEvent evenement) {
            // Reached only for clicks outside the menu's own slots. Anything other than the
            // player's own inventory is ignored.
            if (!(evenement.getClickedInventory() instanceof PlayerInventory)) {
                return;
            }
            // Player-inventory slot numbers: 0–8 are the hotbar and 9–35 the main storage. The
            // check below keeps only that range.
            int caseInventaire = evenement.getSlot();
            ItemStack objet = evenement.getCurrentItem();
            if (caseInventaire < 0 || caseInventaire > 35 || objet == null || objet.isEmpty()) {
                return; // l'armure et la seconde main, c'est pas de la douane
            }
            // Clicking a slot that is already chosen toggles it out. This runs before the capacity
            // check, so removing works even when the parcel is full.
            if (this.selection.contient(caseInventaire)) {
                this.selection.retirer(caseInventaire);
                dessiner();
                return;
            }
            // Capacity is checked before the filter. Example: with casesMax 3 and 3 slots chosen,
            // a fourth item gets the full message whether or not the filter would accept it.
            if (this.selection.choisies().size() >= this.destination.filtre().casesMax()) {
                refuser("Ce colis est plein : " + this.destination.filtre().casesMax() + " cases au plus.");
                return;
            }
            // The item is described and checked against the destination filter. An empty Optional
            // means the item is allowed.
            Optional<String> refus = VerificationDouane.refus(
                    this.destination.filtre(), ObjetsPaper.decrire(objet));
            if (refus.isPresent()) {
                refuser(this.destination.nom() + " refuse : " + refus.get());
                return;
            }
            // Only the slot and item are recorded. The item stays in the player's inventory until
            // sending.
            this.selection.ajouter(caseInventaire, objet);
            this.joueur.playSound(this.joueur.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.4F);
            dessiner();
        }

        /**
         * A refusal shows its reason on the action bar and plays a low note. The selection and the
         * menu are left unchanged.
         */
        private void refuser(String raison) {
            Messages.barreDAction(this.joueur, raison, true);
            this.joueur.playSound(this.joueur.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6F, 0.8F);
        }

        private void envoyer() {
            if (this.selection.estVide()) {
                refuser("Ton colis est vide : clique des objets de ton inventaire.");
                return;
            }
            // Le menu se ferme avant que la douane ne prenne les objets.
            plusTard(() -> {
                this.joueur.closeInventory();
                // The send runs a tick later, outside the click event. DouaneService receives the
                // whole selection along with the customs player.
                MenusDouane.this.douane.envoyer(
                        MenusDouane.this.joueurs.apply(this.joueur), this.destination, this.selection);
            });
        }
    }

    // ---------------------------------------------------------------------
    // Retrait et colis envoyés
    // ---------------------------------------------------------------------

    /** Les colis qui attendent ici, hors ceux déjà remis, puis les colis non partis. */
    private void aRetirer(Player joueur, ColisDuJoueurDTO colis) {
        // Applies the same remises filter as the home counter, so the list matches the count shown
        // there, up to the 53-slot cap.
        NotesDouane notes = this.joueurs.apply(joueur).notes();
        List<ColisDTO> aRetirer = colis.aRetirer().stream()
                .filter(unColisFiltre -> !notes.remises().contains(unColisFiltre.idColis()))
                .toList();

        MenuDouane menu = new MenuDouane(6, "A retirer ici");
        int caseMenu = 0;
        for (ColisDTO unColis : aRetirer) {
            // The cap stops at slot 52, so slot 53 stays free for the back arrow.
            if (caseMenu >= 53) {
                break;
            }
            List<String> lignes = new ArrayList<>();
            // A returning parcel names the server it came back from, which is its destination. Any
            // other parcel names its origin.
            lignes.add(unColis.estRetour()
                    ? "Revenu de " + this.douane.nomDuServeur(unColis.idServeurDestination())
                    : "Venu de " + this.douane.nomDuServeur(unColis.idServeurOrigine()));
            // Refusal details appear only when the parcel carries some.
            if (unColis.detailRetour() != null) {
                lignes.add("Refuse : " + unColis.detailRetour());
            }
            lignes.add(unColis.cases() + " case(s) d'objets");
            lignes.add("Clique pour le retirer en entier.");
            // Each button captures its own ColisDTO from the snapshot passed in from home, and
            // withdrawal takes the parcel whole.
            menu.bouton(caseMenu++, MenuDouane.icone(Material.CHEST, "Colis", NamedTextColor.GREEN, lignes),
                    clic -> plusTard(() -> {
                        joueur.closeInventory();
                        MenusDouane.this.douane.retirer(MenusDouane.this.joueurs.apply(joueur), unColis);
                    }));
        }
        // Local returns come after the server parcels, on the same slot counter and under the same
        // cap.
        for (NotesDouane.Rendu rendu : notes.rendus()) {
            if (caseMenu >= 53) {
                break;
            }
            // A missing reason becomes an empty line, so the lore keeps a fixed shape.
            menu.bouton(caseMenu++, MenuDouane.icone(Material.CHEST, "Colis non parti", NamedTextColor.GOLD,
                            List.of("Pour " + rendu.nomDestination() + ", refuse :",
                                    rendu.raison() == null ? "" : rendu.raison(),
                                    rendu.cases() + " case(s) d'objets",
                                    "Clique pour le retirer en entier.")),
                    clic -> plusTard(() -> {
                        joueur.closeInventory();
                        MenusDouane.this.douane.retirerRendu(MenusDouane.this.joueurs.apply(joueur), rendu.idColis());
                    }));
        }
        // Zero means neither the server list nor the local notes produced a button.
        if (caseMenu == 0) {
            menu.decor(22, MenuDouane.icone(Material.BARRIER, "Rien a retirer ici",
                    NamedTextColor.GRAY, List.of("Aucun colis ne t'attend sur ce serveur.")));
        }
        // Unlike the other back buttons, this one is not passed through plusTard. The home menu
        // itself opens from ouvrirAccueil's fetch callback.
        menu.bouton(53, retour(), clic -> ouvrirAccueil(joueur));
        menu.ouvrir(joueur);
    }

    private void envoyes(Player joueur, ColisDuJoueurDTO colis) {
        NotesDouane notes = this.joueurs.apply(joueur).notes();
        MenuDouane menu = new MenuDouane(6, "Colis envoyes");
        int caseMenu = 0;
        for (ColisDTO unColis : colis.envoyes()) {
            if (caseMenu >= 53) {
                break;
            }
            String destination = this.douane.nomDuServeur(unColis.idServeurDestination());
            // A parcel can be recalled only in the exact state "DISPONIBLE", when it is not itself
            // a return, and when the player holds the send permission.
            boolean rappelable = "DISPONIBLE".equals(unColis.etat())
                    && !unColis.estRetour()
                    && joueur.hasPermission(PERMISSION_ENVOYER);
            // Wrapped in an ArrayList because the recall hint may be appended.
            List<String> lignes = new ArrayList<>(List.of("Vers " + destination,
                    unColis.cases() + " case(s) d'objets", etat(unColis)));
            if (rappelable) {
                lignes.add("Clique pour le faire revenir ici.");
                menu.bouton(caseMenu++, MenuDouane.icone(Material.PAPER, "Colis", NamedTextColor.AQUA, lignes),
                        clic -> plusTard(() -> {
                            joueur.closeInventory();
                            MenusDouane.this.douane.rappeler(MenusDouane.this.joueurs.apply(joueur), unColis.idColis());
                        }));
            } else {
                menu.decor(caseMenu++, MenuDouane.icone(Material.PAPER, "Colis", NamedTextColor.GRAY, lignes));
            }
        }
        // Local departures are shown only as decor. They have no server id yet, so they cannot be
        // recalled.
        for (NotesDouane.Depart depart : notes.departs()) {
            if (caseMenu >= 53) {
                break;
            }
            menu.decor(caseMenu++, MenuDouane.icone(Material.PAPER, "Colis",
                    NamedTextColor.GRAY, List.of("Vers " + depart.nomDestination(),
                            depart.cases() + " case(s) d'objets", "En route vers Myriade : il partira",
                            "des qu'elle repondra.")));
        }
        if (caseMenu == 0) {
            menu.decor(22, MenuDouane.icone(Material.BARRIER, "Aucun colis en route",
                    NamedTextColor.GRAY, List.of("Tout ce que tu as envoye d'ici", "a ete retire.")));
        }
        menu.bouton(53, retour(), clic -> ouvrirAccueil(joueur));
        menu.ouvrir(joueur);
    }

    /**
     * Maps known state names to sentences. Uppercasing with Locale.ROOT keeps the match
     * independent of the server's locale, and an unknown state is shown raw.
     */
    private static String etat(ColisDTO colis) {
        return switch (colis.etat().toUpperCase(Locale.ROOT)) {
            case "DISPONIBLE" -> "Attend que tu le retires la-bas.";
            case "EN_REMISE" -> "En cours de remise.";
            case "BLOQUE" -> "Bloque : un administrateur doit le debloquer.";
            default -> colis.etat();
        };
    }

    /** Reporte l'action au tick suivant. */
    private void plusTard(Runnable action) {
        // All deferred menu actions go through here.
        this.planificateur.auProchainTick(action);
    }

    /**
     * The shared back arrow has a name and an empty lore list.
     */
    private static ItemStack retour() {
        return MenuDouane.icone(Material.ARROW, "Retour", NamedTextColor.WHITE, List.of());
    }
}
