/*
 * Implements the in-game zaap subcommands: listing and inspecting zaaps, building a per-player
 * draft from wand or command corners, changing existing zaaps, placing built portals and
 * explaining the vortex effects. groupe wires each verb to a private handler through verbe, which
 * refuses non-player senders, and peutGerer gates every verb. Draft and corner state lives in the
 * drafts service and is keyed by player UUID, so creer, coin1/coin2, arrivee and destination can
 * come in any order before valider checks them all. Changes to stored zaaps go through the zaaps
 * service as futures of Resultat, which rendre turns into a success callback or an error phrase.
 * Successful changes are written to the audit log by tracer.
 */
package siwa.myriade.myriade.commandes.myriade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import siwa.myriade.myriade.commandes.socle.Aide;
import siwa.myriade.myriade.commandes.socle.Aides;
import siwa.myriade.myriade.commandes.socle.Completion;
import siwa.myriade.myriade.commandes.socle.GroupeDeSousCommandes;
import siwa.myriade.myriade.commandes.socle.SousCommande;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.effets.TourbillonZaap;
import siwa.myriade.myriade.modeles.portails.ModelePortail;
import siwa.myriade.myriade.modeles.portails.Placement;
import siwa.myriade.myriade.modeles.portails.PortailPose;
import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.Destination;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Selection;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.effets.CouleursTourbillon;
import siwa.myriade.myriade.services.effets.SpiraleZaap;
import siwa.myriade.myriade.services.effets.TourbillonsZaaps;
import siwa.myriade.myriade.services.portails.IPosePortailsService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.zaaps.BaguetteDeZaap;
import siwa.myriade.myriade.services.zaaps.IBrouillonsZaapsService;
import siwa.myriade.myriade.services.zaaps.IZaapsService;
import siwa.myriade.myriade.services.zaaps.ZonesMontrees;

/**
 * {@code /myriade zaap …} : la gestion des zaaps, en jeu. Le joueur construit un
 * brouillon de zaap (coins de zone à la baguette, arrivée où il se tient, destination),
 * puis le valide.
 *
 * <p>Permission : {@value PERMISSION}, ou administrateur du serveur local.
 */
public final class SousCommandesZaap {

    /**
     * Checked first by peutGerer. A sender without it still passes if it is a player listed among
     * the local server's administrators.
     */
    private static final String PERMISSION = "myriade.zaap.gerer";

    /**
     * Collaborators are injected once through the constructor and never reassigned. The handlers
     * share them, so draft, selection, shown-zone and pending-portal state is held by these
     * services, not by this class.
     */
    private final IZaapsService zaaps;
    private final IBrouillonsZaapsService brouillons;
    private final IServeurLocalService serveurLocal;
    private final IAnnuaireService annuaire;
    private final IPosePortailsService portails;
    private final BaguetteDeZaap baguette;
    private final ZonesMontrees montrees;
    private final TourbillonsZaaps tourbillons;
    private final IJournal journal;

    /**
     * @param zaaps       gestion des zaaps
     * @param brouillons  les brouillons et les coins
     * @param serveurLocal identité du serveur local
     * @param annuaire    annuaire (noms des serveurs et des zaaps distants)
     * @param portails    les portails posables (catalogue, pose, défaisance)
     * @param baguette    la baguette, émise par {@code /myriade zaap baguette}
     * @param montrees    les zones montrées à la commande
     * @param tourbillons le rendu des tourbillons
     * @param journal     l'audit des modifications ({@link IJournal#audit})
     */
    public SousCommandesZaap(IZaapsService zaaps,
                             IBrouillonsZaapsService brouillons,
                             IServeurLocalService serveurLocal,
                             IAnnuaireService annuaire,
                             IPosePortailsService portails,
                             BaguetteDeZaap baguette,
                             ZonesMontrees montrees,
                             TourbillonsZaaps tourbillons,
                             IJournal journal) {
        // Only stores the references. Nothing here calls the services, so the assignment order has
        // no effect.
        this.portails = portails;
        this.tourbillons = tourbillons;
        this.baguette = baguette;
        this.montrees = montrees;
        this.journal = journal;
        this.zaaps = zaaps;
        this.brouillons = brouillons;
        this.serveurLocal = serveurLocal;
        this.annuaire = annuaire;
    }

    /** Le groupe {@code zaap}. */
    public GroupeDeSousCommandes groupe() {
        // Each verb is built by verbe, so it runs only for a player; the group and each verb also
        // carry peutGerer. allumer and eteindre share one handler that differs only by its
        // boolean. coin1, coin2, baguette, brouillon, valider and annuler ignore their arguments.
        // Verbs that take a zaap name as first argument get completerZaap; the others get
        // completers that know their later positions.
        return new GroupeDeSousCommandes("zaap", AidesMyriade.ZAAP, this::peutGerer)
                .ajouter(verbe("liste", AidesMyriade.LISTE, this::liste))
                .ajouter(verbe("info", AidesMyriade.INFO, this::info).avecCompletion(this::completerZaap))
                .ajouter(verbe("creer", AidesMyriade.CREER, this::creer))
                .ajouter(verbe("baguette", AidesMyriade.BAGUETTE, (j, a) -> donnerBaguette(j)))
                .ajouter(verbe("coin1", AidesMyriade.COIN1, (j, a) -> coin(j, 1)))
                .ajouter(verbe("coin2", AidesMyriade.COIN2, (j, a) -> coin(j, 2)))
                .ajouter(verbe("voir", AidesMyriade.VOIR, this::voir).avecCompletion(this::completerVoir))
                .ajouter(verbe("effets", AidesMyriade.EFFETS, this::effets).avecCompletion(this::completerZaap))
                .ajouter(verbe("arrivee", AidesMyriade.ARRIVEE, this::arrivee).avecCompletion(this::completerZaap))
                .ajouter(verbe("destination", AidesMyriade.DESTINATION, this::destination).avecCompletion(this::completerDestination))
                .ajouter(verbe("brouillon", AidesMyriade.BROUILLON, (j, a) -> afficherBrouillon(j)))
                .ajouter(verbe("valider", AidesMyriade.VALIDER, (j, a) -> valider(j)))
                .ajouter(verbe("annuler", AidesMyriade.ANNULER, (j, a) -> annuler(j)))
                .ajouter(verbe("lier", AidesMyriade.LIER, this::lier).avecCompletion(this::completerLier))
                .ajouter(verbe("delier", AidesMyriade.DELIER, this::delier).avecCompletion(this::completerZaap))
                .ajouter(verbe("zone", AidesMyriade.ZONE, this::zone).avecCompletion(this::completerZaap))
                .ajouter(verbe("sans-zone", AidesMyriade.SANS_ZONE, this::sansZone).avecCompletion(this::completerZaap))
                .ajouter(verbe("sans-arrivee", AidesMyriade.SANS_ARRIVEE, this::sansArrivee).avecCompletion(this::completerZaap))
                .ajouter(verbe("allumer", AidesMyriade.ALLUMER, (j, a) -> allumer(j, a, true)).avecCompletion(this::completerZaap))
                .ajouter(verbe("eteindre", AidesMyriade.ETEINDRE, (j, a) -> allumer(j, a, false)).avecCompletion(this::completerZaap))
                .ajouter(verbe("particules", AidesMyriade.PARTICULES, this::particules).avecCompletion(this::completerParticules))
                .ajouter(verbe("renommer", AidesMyriade.RENOMMER, this::renommer).avecCompletion(this::completerZaap))
                .ajouter(verbe("supprimer", AidesMyriade.SUPPRIMER, this::supprimer).avecCompletion(this::completerZaap))
                .ajouter(verbe("aller", AidesMyriade.ALLER, this::aller).avecCompletion(this::completerZaap))
                .ajouter(verbe("poser", AidesMyriade.POSER, this::poser).avecCompletion(this::completerPoser));
    }

    /** @return vrai si l'émetteur a la permission ou s'il est administrateur du serveur */
    public boolean peutGerer(CommandSender emetteur) {
        // The permission alone is enough and skips the server lookup.
        if (emetteur.hasPermission(PERMISSION)) {
            return true;
        }
        // Only a Player has a UUID to compare. The administrators list is matched against the
        // UUID's string form, and an absent local server description yields false. So a console
        // without the permission is always refused.
        return emetteur instanceof Player joueur
                && serveurLocal.serveur()
                .map(serveur -> serveur.administrateurs().contains(joueur.getUniqueId().toString()))
                .orElse(false);
    }

    // ===================================================================
    // Lecture
    // ===================================================================

    private void liste(Player joueur, String[] args) {
        // Reads the full list once and uses it for both the count and the lines.
        List<Zaap> tous = zaaps.zaaps();
        // With no zaap, it prints a hint toward creer instead of a header with zero entries.
        if (tous.isEmpty()) {
            Messages.info(joueur, "Aucun zaap sur ce serveur. /myriade zaap creer <nom> pour commencer.");
            return;
        }
        Messages.info(joueur, tous.size() + " zaap(s) sur " + serveurLocal.nom() + " :");
        for (Zaap zaap : tous) {
            // One line per zaap: name, on/off state, then the destination text from
            // decrireDestination.
            Messages.detail(joueur, zaap.nom() + " — " + (zaap.enMarche() ? "allume" : "eteint")
                    + " — " + decrireDestination(zaap.destination()));
        }
    }

    /**
     * With no argument, the target is the zaap whose zone contains the player's block; with one,
     * the zaap with that name.
     */
    private void info(Player joueur, String[] args) {
        // Sans nom : le zaap dans lequel le joueur se tient.
        Optional<Zaap> zaap = args.length == 0 ? zaapIci(joueur) : zaaps.parNom(args[0]);
        if (zaap.isEmpty()) {
            // The error depends on why nothing was found. Standing outside every zone gets a usage
            // hint, while an unknown name gets suggestions from zaapInconnu.
            if (args.length == 0) {
                Messages.erreur(joueur, "Tu ne te tiens dans aucun zaap. /myriade zaap info <nom>");
            } else {
                zaapInconnu(joueur, args[0]);
            }
            return;
        }
        Zaap z = zaap.get();
        Messages.info(joueur, "Zaap " + z.nom() + " (id " + z.idZaap() + ")");
        Messages.detail(joueur, "Etat : " + (z.enMarche() ? "allume" : "eteint")
                + ", particules " + (z.particulesActivees() ? "visibles" : "masquees"));
        Messages.detail(joueur, "Monde : " + z.monde());
        // A zaap may have no zone. Otherwise it prints both corners and the volume in blocks.
        Messages.detail(joueur, "Zone : " + (z.zone() == null ? "aucune"
                : point(z.zone().min()) + " → " + point(z.zone().max()) + " (" + z.zone().volume() + " blocs)"));
        Messages.detail(joueur, "Arrivee : " + (z.pointArrivee() == null ? "aucune" : point(z.pointArrivee())));
        Messages.detail(joueur, "Destination : " + decrireDestination(z.destination()));
        Messages.detail(joueur, "Pour voir sa zone : /myriade zaap voir " + z.nom());
        // The reason printed (on, zone and destination) is only the message text. The actual test
        // is the model's estFranchissable.
        if (!z.estFranchissable()) {
            Messages.detail(joueur, "Ce zaap ne se declenche pas : il lui faut etre allume, une zone et une destination.");
        }
    }

    // ===================================================================
    // Brouillon
    // ===================================================================

    private void creer(Player joueur, String[] args) {
        // The name is the first argument. Any extra arguments are ignored.
        if (args.length < 1) {
            formeIncorrecte(joueur, "Il manque le nom du zaap.", AidesMyriade.CREER, "creer");
            return;
        }
        // Refuses a name already used by a stored zaap on this server.
        if (zaaps.parNom(args[0]).isPresent()) {
            Messages.erreur(joueur, "Un zaap porte deja ce nom sur ce serveur.");
            return;
        }
        // The draft is tied to the world the player stands in now. arrivee, valider and apercevoir
        // later compare against it.
        String monde = joueur.getWorld().getName();
        // Must be read before commencer. Starting a new draft replaces an existing one, and the
        // message reports that replacement.
        boolean remplace = brouillons.brouillonDe(joueur.getUniqueId()).isPresent();
        brouillons.commencer(joueur.getUniqueId(), args[0], monde);
        Messages.succes(joueur, "Brouillon du zaap « " + args[0] + " » commence dans " + monde
                + (remplace ? " (l'ancien brouillon est abandonne)." : "."));
        Messages.detail(joueur, "Ensuite : la zone avec la baguette (/myriade zaap baguette)"
                + " ou coin1 et coin2, puis arrivee et valider. Ou pose un portail tout fait : /myriade zaap poser.");
    }

    /**
     * Uses block coordinates of the player's position, which floor each axis: x = -0.3 gives block
     * -1.
     */
    private void coin(Player joueur, int numero) {
        var ici = joueur.getLocation();
        poserCoin(joueur, numero, ici.getWorld().getName(),
                new Point(ici.getBlockX(), ici.getBlockY(), ici.getBlockZ()));
    }

    /**
     * Pose un coin de la sélection du joueur à un point précis — par les coordonnées
     * ({@code /myriade zaap coin1|coin2}) ou par la baguette.
     *
     * <p>Un coin reposé au même endroit ne change rien et ne produit aucun message.
     */
    public void poserCoin(Player joueur, int numero, String monde, Point coin) {
        // Compares the new corner with the stored corner of the same number in the same world.
        // When they match, it returns before touching state or messaging, so repeated wand clicks
        // on one block stay silent.
        var avant = brouillons.selectionDe(joueur.getUniqueId());
        if (avant.isPresent() && avant.get().monde().equals(monde)
                && coin.equals(numero == 1 ? avant.get().premierCoin() : avant.get().secondCoin())) {
            return;
        }
        // The service returns the updated selection, which tells whether both corners are now set.
        var selection = brouillons.poserCoin(joueur.getUniqueId(), numero, monde, coin);
        Messages.succes(joueur, "Coin " + numero + " pose en " + point(coin) + ".");
        // With one corner missing, it names the other corner: after corner 1 it asks for corner 2
        // (right click), after corner 2 for corner 1 (left click).
        if (!selection.estComplete()) {
            Messages.detail(joueur, "Il manque le coin " + (numero == 1 ? 2 : 1)
                    + (numero == 1
                    ? " (clic droit avec la baguette, ou /myriade zaap coin2)."
                    : " (clic gauche avec la baguette, ou /myriade zaap coin1)."));
            return;
        }
        // Both corners are set here. The zone's min and max are the per-axis bounds, whatever
        // order the corners were clicked in.
        ZoneDeDetection zone = selection.zone();
        Messages.detail(joueur, "Zone : " + dimensions(zone) + " = " + zone.volume()
                + " blocs, de " + point(zone.min()) + " a " + point(zone.max()) + ", dessinee en vert.");
        // Un seul bloc de haut : si c'est le sol qui a été cliqué, les joueurs marchent
        // au-dessus sans jamais toucher la zone.
        if (zone.min().y() == zone.max().y()) {
            Messages.detail(joueur, "Attention : un seul bloc de haut. Si tu as clique le sol,"
                    + " les joueurs marchent au-dessus sans la toucher : clique un bloc plus"
                    + " haut pour l'un des coins.");
        }
        // Corners can exist without a draft. In that case the next step offered is applying them
        // to an existing zaap with zone.
        Messages.detail(joueur, brouillons.brouillonDe(joueur.getUniqueId()).isPresent()
                ? "Ensuite : /myriade zaap arrivee, puis valider."
                : "Pour l'appliquer a un zaap existant : /myriade zaap zone <nom>.");
    }

    /** Oublie la sélection de coins du joueur. @param joueur qui renonce aux coins */
    public void effacerCoins(Player joueur) {
        // Read before forgetting so the message can say whether there was anything to clear.
        boolean avait = brouillons.selectionDe(joueur.getUniqueId()).isPresent();
        brouillons.oublierSelection(joueur.getUniqueId());
        Messages.info(joueur, avait ? "Coins effaces." : "Aucun coin pose.");
    }

    private void donnerBaguette(Player joueur) {
        // Scans every inventory slot. If a wand is already there, it only repeats the usage help
        // and does not give a second one.
        for (ItemStack objet : joueur.getInventory().getContents()) {
            if (baguette.estUneBaguette(objet)) {
                Messages.info(joueur, "Tu as deja la baguette de zaap dans ton inventaire.");
                aideBaguette(joueur);
                return;
            }
        }
        // addItem renvoie le reste s'il ne tient pas : on le pose au sol plutôt que de le perdre.
        joueur.getInventory().addItem(baguette.creer())
                .values().forEach(reste -> joueur.getWorld().dropItem(joueur.getLocation(), reste));
        Messages.succes(joueur, "Baguette de zaap en main.");
        aideBaguette(joueur);
    }

    /**
     * The click bindings printed here describe the wand's behaviour, which is handled outside this
     * class.
     */
    private void aideBaguette(Player joueur) {
        Messages.detail(joueur, "Clic gauche sur un bloc : coin 1. Clic droit sur un bloc : coin 2."
                + " La zone s'affiche en vert.");
        Messages.detail(joueur, "Accroupi + clic droit : revoir en violet la zone du zaap vise,"
                + " ou du plus proche.");
        Messages.detail(joueur, "Accroupi + clic gauche : effacer tes coins.");
    }

    // ===================================================================
    // Voir les zaaps
    // ===================================================================

    private static final int PORTEE_VOIR = 64;

    /**
     * Keyword for voir that hides the shown zone. It is matched without case and offered by
     * completerVoir next to the zaap names.
     */
    private static final String CACHER = "cacher";

    /**
     * @param joueur  qui veut la vue
     * @param args    {@code []}, {@code [cacher]} ou {@code [nom]}
     */
    private void voir(Player joueur, String[] args) {
        // The keyword is tested before any name lookup, so it takes priority over a zaap name.
        if (args.length >= 1 && args[0].equalsIgnoreCase(CACHER)) {
            Messages.info(joueur, montrees.cacher(joueur.getUniqueId())
                    ? "Zone cachee." : "Aucune zone montree.");
            return;
        }
        // Typed commands have no targeted block, so vise is null. Resolution then falls back to
        // the containing zaap and then the nearest.
        montrerZone(joueur, args.length >= 1 ? args[0] : null, null);
    }

    /**
     * Montre en violet, le temps de {@link ZonesMontrees#DUREE}, la zone et l'arrivée d'un zaap.
     * Sans nom : celui {@code vise}, à défaut celui dans lequel le joueur se tient, à défaut le plus
     * proche à {@value #PORTEE_VOIR} blocs au plus.
     *
     * @param joueur le joueur
     * @param nom    le zaap à montrer, ou {@code null} pour celui visé / le plus proche
     * @param vise   le bloc regardé, ou {@code null} sans visée
     */
    public void montrerZone(Player joueur, String nom, Point vise) {
        // Zone coordinates only make sense in the player's current world, which later steps
        // compare against.
        String monde = joueur.getWorld().getName();
        Optional<Zaap> trouve;
        if (nom != null) {
            trouve = zaaps.parNom(nom);
            if (trouve.isEmpty()) {
                zaapInconnu(joueur, nom);
                return;
            }
        } else {
            // Optional.or is lazy. zaapIci runs only if the targeted block gave nothing, and
            // plusProche only if both gave nothing.
            trouve = Optional.ofNullable(vise)
                    .flatMap(v -> zaaps.zaapEn(monde, v.x(), v.y(), v.z()))
                    .or(() -> zaapIci(joueur))
                    .or(() -> plusProche(joueur));
            if (trouve.isEmpty()) {
                Messages.erreur(joueur, "Aucun zaap ici ni a moins de " + PORTEE_VOIR
                        + " blocs. /myriade zaap voir <nom>");
                return;
            }
        }
        Zaap zaap = trouve.get();
        // A zaap found by name can be in another world. It is refused instead of drawing its
        // coordinates in the player's world.
        if (!zaap.monde().equals(monde)) {
            // Les positions d'une zone ne veulent rien dire dans un autre monde.
            Messages.erreur(joueur, "Le zaap " + zaap.nom() + " est dans le monde " + zaap.monde()
                    + ".");
            return;
        }
        // The shown-zones service records which zaap this player sees. voir cacher later asks the
        // same service to clear it.
        montrees.montrer(joueur.getUniqueId(), zaap.idZaap());
        long secondes = ZonesMontrees.DUREE.toSeconds();
        // A zaap without a zone still has an arrival to show, so only the message changes.
        if (zaap.zone() == null) {
            Messages.info(joueur, zaap.nom() + " n'a pas de zone : il ne se franchit pas. Son "
                    + "arrivee est montree en violet " + secondes + " s.");
        } else {
            Messages.info(joueur, "Zone de " + zaap.nom() + " en violet pendant " + secondes
                    + " s : " + dimensions(zaap.zone()) + ", de " + point(zaap.zone().min())
                    + " a " + point(zaap.zone().max()) + ".");
        }
        Messages.detail(joueur, "Arrivee : " + (zaap.pointArrivee() == null
                ? "aucune (spawn du monde)" : point(zaap.pointArrivee()) + ", la colonne violette")
                + ". Ta selection en cours reste en vert.");
        Messages.detail(joueur, "/myriade zaap voir cacher pour l'effacer avant.");
    }

    /**
     * Le zaap du même monde le plus proche de la position du joueur, la distance étant
     * mesurée jusqu'au bord de sa zone.
     *
     * @return le plus proche sous {@value #PORTEE_VOIR} blocs, dans le même monde
     */
    private Optional<Zaap> plusProche(Player joueur) {
        var ici = joueur.getLocation();
        String monde = ici.getWorld().getName();
        Zaap meilleur = null;
        // Starts at the squared range, 64 × 64 = 4096. Comparing squared distances avoids a square
        // root and keeps only zaaps within 64 blocks.
        double meilleure = (double) PORTEE_VOIR * PORTEE_VOIR;
        for (Zaap zaap : zaaps.zaaps()) {
            // Zaaps in other worlds or without a zone are skipped, since there is no box to
            // measure.
            if (!zaap.monde().equals(monde) || zaap.zone() == null) {
                continue;
            }
            ZoneDeDetection zone = zaap.zone();
            // Gap along one axis between the player and the box. The box runs from min to max + 1
            // because corners are whole blocks. With min.x 10, max.x 12 and x 15.3: max(-5.3,
            // max(0, 2.3)) = 2.3. With x 11.5 it is 0; with x 8 it is 2.
            double dx = Math.max(zone.min().x() - ici.getX(),
                    Math.max(0, ici.getX() - (zone.max().x() + 1)));
            double dy = Math.max(zone.min().y() - ici.getY(),
                    Math.max(0, ici.getY() - (zone.max().y() + 1)));
            double dz = Math.max(zone.min().z() - ici.getZ(),
                    Math.max(0, ici.getZ() - (zone.max().z() + 1)));
            double distance = dx * dx + dy * dy + dz * dz;
            // Uses <=, so a zaap at exactly the current best distance replaces the earlier one.
            if (distance <= meilleure) {
                meilleure = distance;
                meilleur = zaap;
            }
        }
        return Optional.ofNullable(meilleur);
    }

    private List<String> completerVoir(CommandSender emetteur, String[] args) {
        // Only the first argument is completed: a zaap name or the hide keyword.
        if (args.length != 1) {
            return List.of();
        }
        var propositions = new ArrayList<>(
                zaaps.zaaps().stream().map(Zaap::nom).toList());
        propositions.add(CACHER);
        return Completion.filtrer(propositions, args[0]);
    }

    /** {@code 12 × 9 × 12} : les trois côtés, dans l'ordre X Y Z. */
    private static String dimensions(ZoneDeDetection zone) {
        // Corners are inclusive, hence + 1 per axis: min.x 0 and max.x 11 give 12.
        return (zone.max().x() - zone.min().x() + 1) + " × "
                + (zone.max().y() - zone.min().y() + 1) + " × "
                + (zone.max().z() - zone.min().z() + 1);
    }

    // ===================================================================
    // Construction du brouillon
    // ===================================================================

    private void arrivee(Player joueur, String[] args) {
        // The arrival is the block the player stands on, taken before choosing between the
        // named-zaap and draft branches.
        var ici = joueur.getLocation();
        var point = new Point(ici.getBlockX(), ici.getBlockY(), ici.getBlockZ());
        // With a name, it moves the arrival of that stored zaap right away. Without one, it sets
        // the arrival on the player's draft.
        if (args.length >= 1) {
            surZaap(joueur, args[0], zaap -> {
                // The point was taken in the player's world, so a zaap in another world is
                // refused.
                if (!zaap.monde().equals(ici.getWorld().getName())) {
                    Messages.erreur(joueur, "Le zaap " + zaap.nom() + " est dans le monde "
                            + zaap.monde() + ".");
                    return;
                }
                // The change is sent to the zaaps service, and the message and audit line appear
                // only on success.
                rendre(joueur, zaaps.deplacerArrivee(zaap, point), modifie -> {
                    Messages.succes(joueur, "Arrivee de " + modifie.nom() + " deplacee en "
                            + point(point) + ".");
                    tracer(joueur, "a deplace l'arrivee du zaap " + modifie.nom() + " en " + point(point));
                });
            });
            return;
        }
        Optional<BrouillonZaap> brouillon = brouillonExigeant(joueur);
        if (brouillon.isEmpty()) {
            return;
        }
        // The draft belongs to one world, so an arrival taken in another world is refused.
        if (!brouillon.get().monde().equals(ici.getWorld().getName())) {
            Messages.erreur(joueur, "Le brouillon est dans le monde " + brouillon.get().monde() + ".");
            return;
        }
        // The draft object is changed in place. valider later requires this point to be set.
        brouillon.get().definirPointArrivee(point);
        Messages.succes(joueur, "Point d'arrivee pose en " + point(point) + ".");
    }

    /**
     * First argument is the target server. An optional second names a zaap on it; null means the
     * server alone.
     */
    private void destination(Player joueur, String[] args) {
        if (args.length < 1) {
            formeIncorrecte(joueur, "Il manque le serveur de destination.", AidesMyriade.DESTINATION, "destination");
            return;
        }
        // The draft is fetched before resolving, and the success callback writes the destination
        // into that same draft.
        Optional<BrouillonZaap> brouillon = brouillonExigeant(joueur);
        if (brouillon.isEmpty()) {
            return;
        }
        // Resolving the names may fail, for example with an unknown server. rendre then prints the
        // service's phrase and leaves the draft unchanged.
        rendre(joueur, zaaps.resoudreDestination(args[0], args.length >= 2 ? args[1] : null),
                destination -> {
                    brouillon.get().definirDestination(destination);
                    Messages.succes(joueur, "Destination : " + destination.description() + ".");
                    Messages.detail(joueur, "Le data-service verifiera a la validation"
                            + " que les deux serveurs partagent un reseau.");
                });
    }

    /**
     * Both are read up front because the corner selection is printed even when there is no draft.
     */
    private void afficherBrouillon(Player joueur) {
        var brouillon = brouillons.brouillonDe(joueur.getUniqueId());
        var selection = brouillons.selectionDe(joueur.getUniqueId());
        if (brouillon.isEmpty()) {
            Messages.info(joueur, "Aucun brouillon. /myriade zaap creer <nom>");
        } else {
            BrouillonZaap b = brouillon.get();
            Messages.info(joueur, "Brouillon « " + b.nom() + " » dans " + b.monde());
            // Each missing draft field shows what is still to be done instead of a value.
            Messages.detail(joueur, "Arrivee : " + (b.pointArrivee() == null
                    ? "a poser" : point(b.pointArrivee())));
            Messages.detail(joueur, "Destination : " + (b.destination() == null
                    ? "aucune (zaap cree eteint)" : b.destination().description()));
        }
        // The explicit type argument makes map produce a String, so orElse can supply the text for
        // no corners.
        Messages.detail(joueur, "Selection : " + selection.<String>map(s -> s.monde()
                        + ", coin1 " + (s.premierCoin() == null ? "a poser" : point(s.premierCoin()))
                        + ", coin2 " + (s.secondCoin() == null ? "a poser" : point(s.secondCoin())))
                .orElse("aucun coin pose"));
    }

    /**
     * Checks run in order: draft, complete selection, same world as the draft, arrival set. The
     * first failure prints its message and stops. A destination is optional.
     */
    private void valider(Player joueur) {
        Optional<BrouillonZaap> brouillon = brouillonExigeant(joueur);
        if (brouillon.isEmpty()) {
            return;
        }
        BrouillonZaap b = brouillon.get();
        Optional<Selection> selection = brouillons.selectionDe(joueur.getUniqueId());
        // Both corners are needed, because the zone comes from the selection, not the draft.
        if (selection.isEmpty() || !selection.get().estComplete()) {
            Messages.erreur(joueur, "Il manque la zone : les deux coins, avec la baguette"
                    + " (/myriade zaap baguette) ou /myriade zaap coin1 puis coin2.");
            return;
        }
        if (!selection.get().monde().equals(b.monde())) {
            Messages.erreur(joueur, "Les coins sont dans " + selection.get().monde()
                    + ", le brouillon dans " + b.monde() + ".");
            return;
        }
        if (b.pointArrivee() == null) {
            Messages.erreur(joueur, "Il manque le point d'arrivee : /myriade zaap arrivee.");
            return;
        }
        Messages.info(joueur, "Creation de « " + b.nom() + " »...");
        // The draft is dropped only in the success callback. After a failed creation, the draft
        // and corners stay so the player can fix them and validate again.
        rendre(joueur, zaaps.creer(b, selection.get().zone()), cree -> {
            brouillons.oublier(joueur.getUniqueId());
            Messages.succes(joueur, "Zaap « " + cree.nom() + " » cree"
                    + (cree.enMarche() ? " et allume." : ", eteint."));
            tracer(joueur, "a cree le zaap " + cree.nom() + " (id " + cree.idZaap()
                    + ") dans " + cree.monde() + ", " + decrireDestination(cree.destination()));
            // A zaap validated without a destination leads nowhere. The player is shown lier then
            // allumer.
            if (cree.destination() == null) {
                Messages.detail(joueur, "Il ne mene nulle part : /myriade zaap lier "
                        + cree.nom() + " <serveur> [zaap], puis allumer.");
            }
        });
    }

    private void annuler(Player joueur) {
        // Read before oublier. The message counts either a draft or a corner selection as
        // something abandoned.
        boolean existait = brouillons.brouillonDe(joueur.getUniqueId()).isPresent()
                || brouillons.selectionDe(joueur.getUniqueId()).isPresent();
        brouillons.oublier(joueur.getUniqueId());
        Messages.info(joueur, existait ? "Brouillon et coins abandonnes." : "Aucun brouillon en cours.");
    }

    // ===================================================================
    // Sur un zaap existant
    // ===================================================================

    private void lier(Player joueur, String[] args) {
        // Needs the zaap and the server. An optional third argument names a zaap on that server.
        if (args.length < 2) {
            formeIncorrecte(joueur, "Il faut le zaap, puis le serveur ou il mene.", AidesMyriade.LIER, "lier");
            return;
        }
        // Two asynchronous steps. The destination is resolved first, and only a successful
        // resolution is passed to lier, whose own Resultat goes through rendre.
        surZaap(joueur, args[0], zaap -> zaaps
                .resoudreDestination(args[1], args.length >= 3 ? args[2] : null)
                .thenAccept(destination -> {
                    if (!destination.estSucces()) {
                        Messages.erreur(joueur, destination.phrase());
                        return;
                    }
                    rendre(joueur, zaaps.lier(zaap, destination.valeur()), modifie -> {
                        Messages.succes(joueur, modifie.nom() + " mene maintenant a "
                                + destination.valeur().description() + ".");
                        tracer(joueur, "a relie le zaap " + modifie.nom() + " a " + destination.valeur().description());
                        // Linking does not turn a zaap on, so an off zaap gets the allumer hint.
                        if (!modifie.enMarche()) {
                            Messages.detail(joueur, "Il est eteint : /myriade zaap allumer " + modifie.nom());
                        }
                    });
                }));
    }

    private void delier(Player joueur, String[] args) {
        // Removing the destination leaves zone and arrival untouched. The zaap stays listed as
        // leading nowhere.
        avecNom(joueur, args, AidesMyriade.DELIER, "delier", zaap -> rendre(
                joueur, zaaps.delier(zaap), modifie -> {
                    Messages.succes(joueur, modifie.nom() + " ne mene plus nulle part.");
                    tracer(joueur, "a retire la destination du zaap " + modifie.nom());
                }));
    }

    private void zone(Player joueur, String[] args) {
        avecNom(joueur, args, AidesMyriade.ZONE, "zone", zaap -> {
            // The new zone comes from the player's current corners, as in valider.
            Optional<Selection> selection = brouillons.selectionDe(joueur.getUniqueId());
            if (selection.isEmpty() || !selection.get().estComplete()) {
                Messages.erreur(joueur, "Pose d'abord les deux coins, avec la baguette"
                        + " (/myriade zaap baguette) ou /myriade zaap coin1 puis coin2."
                        + " /myriade zaap voir " + zaap.nom() + " montre l'ancienne zone.");
                return;
            }
            // Corners from another world cannot describe this zaap's zone.
            if (!selection.get().monde().equals(zaap.monde())) {
                Messages.erreur(joueur, "Tes coins sont dans " + selection.get().monde()
                        + ", le zaap dans " + zaap.monde() + ".");
                return;
            }
            // On success only the corner selection is forgotten. A draft the player may have is
            // kept.
            rendre(joueur, zaaps.redessinerZone(zaap, selection.get().zone()), modifie -> {
                brouillons.oublierSelection(joueur.getUniqueId());
                Messages.succes(joueur, "Zone de " + modifie.nom() + " redessinee ("
                        + modifie.zone().volume() + " blocs).");
                tracer(joueur, "a redessine la zone du zaap " + modifie.nom() + " : "
                        + point(modifie.zone().min()) + " -> " + point(modifie.zone().max()));
            });
        });
    }

    /**
     * One handler for both verbs. The flag picks the help entry and the help root used for usage
     * errors.
     */
    private void allumer(Player joueur, String[] args, boolean enMarche) {
        avecNom(joueur, args, enMarche ? AidesMyriade.ALLUMER : AidesMyriade.ETEINDRE,
                enMarche ? "allumer" : "eteindre",
                zaap -> rendre(joueur, zaaps.allumer(zaap, enMarche), modifie -> {
                    // The message uses the state returned by the service, not the requested flag.
                    Messages.succes(joueur, modifie.nom()
                            + (modifie.enMarche() ? " est allume." : " est eteint."));
                    tracer(joueur, (modifie.enMarche() ? "a allume" : "a eteint") + " le zaap " + modifie.nom());
                }));
    }

    private void particules(Player joueur, String[] args) {
        // The second argument must be oui or non in any case. Locale.ROOT keeps the lowercasing
        // independent of the server's default locale.
        if (args.length < 2 || !List.of("oui", "non").contains(args[1].toLowerCase(Locale.ROOT))) {
            formeIncorrecte(joueur, "Il faut le zaap, puis oui ou non.", AidesMyriade.PARTICULES, "particules");
            return;
        }
        // After that check, anything other than oui means non.
        boolean actives = args[1].equalsIgnoreCase("oui");
        surZaap(joueur, args[0], zaap -> rendre(
                joueur, zaaps.activerParticules(zaap, actives), modifie -> {
                    Messages.succes(joueur, "Particules de " + modifie.nom()
                            + (actives ? " visibles." : " masquees."));
                    tracer(joueur, (actives ? "a affiche" : "a masque") + " les particules du zaap " + modifie.nom());
                }));
    }

    private void renommer(Player joueur, String[] args) {
        if (args.length < 2) {
            formeIncorrecte(joueur, "Il faut le nom actuel, puis le nouveau.", AidesMyriade.RENOMMER, "renommer");
            return;
        }
        // Arguments are the current name and the new one; any later ones are ignored.
        surZaap(joueur, args[0], zaap -> rendre(
                joueur, zaaps.renommer(zaap, args[1]), modifie -> {
                    // zaap is the object from before the rename, so zaap.nom() is the old name and
                    // modifie.nom() the new one.
                    Messages.succes(joueur, zaap.nom() + " s'appelle maintenant " + modifie.nom() + ".");
                    tracer(joueur, "a renomme le zaap " + zaap.nom() + " en " + modifie.nom());
                }));
    }

    private void supprimer(Player joueur, String[] args) {
        avecNom(joueur, args, AidesMyriade.SUPPRIMER, "supprimer", zaap -> {
            // Deletion happens only when the second argument is confirmer in any case. Any other
            // call is a preview.
            boolean confirme = args.length >= 2 && args[1].equalsIgnoreCase("confirmer");
            if (confirme) {
                rendre(joueur, zaaps.supprimer(zaap), supprime -> {
                    Messages.succes(joueur, "Zaap « " + supprime.nom() + " » supprime.");
                    tracer(joueur, "a supprime le zaap " + supprime.nom() + " (id " + supprime.idZaap() + ")");
                });
                return;
            }
            // Sans confirmation : avertir des zaaps qui mènent ici et perdraient leur destination.
            rendre(joueur, zaaps.entrants(zaap), entrants -> {
                Messages.info(joueur, "Supprimer « " + zaap.nom() + " » ?");
                if (entrants.isEmpty()) {
                    Messages.detail(joueur, "Aucun zaap ne mene ici.");
                } else {
                    Messages.detail(joueur, entrants.size()
                            + " zaap(s) menent ici et ne meneront plus nulle part :");
                    for (Zaap entrant : entrants) {
                        // A server unknown to the directory is shown by its id, as #id.
                        Messages.detail(joueur, "- " + entrant.nom() + " (serveur "
                                + annuaire.nomDuServeur(entrant.idServeur())
                                  .orElse("#" + entrant.idServeur()) + ")");
                    }
                }
                Messages.detail(joueur, "Pour confirmer : /myriade zaap supprimer " + zaap.nom() + " confirmer");
            });
        });
    }

    private void sansZone(Player joueur, String[] args) {
        // Clearing the zone keeps the zaap as a destination, as the message says, but stops it
        // from being entered.
        avecNom(joueur, args, AidesMyriade.SANS_ZONE, "sans-zone", zaap -> rendre(
                joueur, zaaps.effacerZone(zaap), modifie -> {
                    Messages.succes(joueur, modifie.nom()
                            + " n'a plus de zone : il ne se franchit plus, mais reste une destination.");
                    tracer(joueur, "a retire la zone du zaap " + modifie.nom());
                }));
    }

    private void sansArrivee(Player joueur, String[] args) {
        // Without an arrival point, the message says arrivals land at the world spawn.
        avecNom(joueur, args, AidesMyriade.SANS_ARRIVEE, "sans-arrivee", zaap -> rendre(
                joueur, zaaps.effacerArrivee(zaap), modifie -> {
                    Messages.succes(joueur, modifie.nom()
                            + " n'a plus de point d'arrivee : on y arrive au spawn du monde.");
                    tracer(joueur, "a retire le point d'arrivee du zaap " + modifie.nom());
                }));
    }

    /** Inscrit au journal d'audit qui a modifié quoi. */
    private void tracer(Player joueur, String action) {
        // Each entry has the form "name (uuid) action." The UUID stays stable when a player
        // renames.
        journal.audit(joueur.getName() + " (" + joueur.getUniqueId() + ") " + action + ".");
    }

    private void aller(Player joueur, String[] args) {
        avecNom(joueur, args, AidesMyriade.ALLER, "aller", zaap -> {
            // aller needs a stored arrival. It does not require the zaap to be on, to have a zone
            // or to have a destination.
            if (zaap.pointArrivee() == null) {
                Messages.erreur(joueur, zaap.nom() + " n'a pas de point d'arrivee.");
                return;
            }
            // The world is looked up by the stored name. If no world with that name is loaded on
            // this server, it prints an error.
            World monde = joueur.getServer().getWorld(zaap.monde());
            if (monde == null) {
                Messages.erreur(joueur, "Le monde " + zaap.monde() + " n'existe pas sur ce serveur.");
                return;
            }
            // Centre du bloc d'arrivée.
            var point = zaap.pointArrivee();
            // Adds 0.5 on X and Z to land in the middle of the arrival block. Y stays the block's
            // base. The returned future is not waited on.
            joueur.teleportAsync(new Location(monde,
                    point.x() + 0.5, point.y(), point.z() + 0.5));
        });
    }

    // ===================================================================
    // Poser un portail bâti
    // ===================================================================

    /**
     * {@code /myriade zaap poser} : l'aperçu du portail devant le joueur, puis la pose.
     *
     * <ul>
     *   <li>{@code <taille> <materiau>} : brouillon du joueur ;</li>
     *   <li>{@code <taille> <materiau> <zaap>} : zaap existant ;</li>
     *   <li>{@code confirmer}, {@code abandonner}, {@code defaire} : la pose en cours ou la dernière ;</li>
     *   <li>{@code repeindre <zaap>} : repeint le portail posé d'un zaap.</li>
     * </ul>
     */
    private void poser(Player joueur, String[] args) {
        // With no arguments it prints the placement help.
        if (args.length == 0) {
            aideDePose(joueur);
            return;
        }
        // Les verbes de pose d'abord ; tout le reste est lu comme une taille et un matériau.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "confirmer" -> confirmerPose(joueur);
            case "abandonner" -> {
                portails.abandonner(joueur.getUniqueId());
                Messages.info(joueur, "Apercu abandonne : rien n'a ete pose.");
            }
            case "repeindre" -> repeindre(joueur, args);
            // defaire answers synchronously. Wrapping it in a completed future lets rendre handle
            // success and error the same way as the async operations.
            case "defaire" -> rendre(joueur, CompletableFuture.completedFuture(
                    portails.defaire(joueur)), pose -> {
                Messages.succes(joueur, "Portail " + pose.modele() + " retire : ce qu'il y"
                        + " avait avant est remis.");
                Messages.detail(joueur, "La zone et l'arrivee du zaap, elles, ne bougent pas.");
            });
            default -> apercevoir(joueur, args);
        }
    }

    private void aideDePose(Player joueur) {
        Messages.info(joueur, "Poser un portail des iles devant toi, face a toi :");
        Messages.detail(joueur, "/myriade zaap poser <taille> <materiau>          habille ton brouillon");
        Messages.detail(joueur, "/myriade zaap poser <taille> <materiau> <zaap>   habille un zaap existant");
        Messages.detail(joueur, "puis /myriade zaap poser confirmer (ou abandonner) ; defaire retire la derniere pose.");
        Messages.detail(joueur, "/myriade zaap poser repeindre <zaap> : ses vitraux et son coeur selon le panel.");
        // Sizes and materials are read from the portal catalogue each time, so the help follows
        // the catalogue's content.
        Messages.detail(joueur, "Tailles : " + String.join(", ", portails.catalogue().tailles())
                + " — materiaux : " + String.join(", ", portails.catalogue().materiaux()));
    }

    private void apercevoir(Player joueur, String[] args) {
        // Needs at least size and material. Fewer arguments fall back to the help.
        if (args.length < 2) {
            aideDePose(joueur);
            return;
        }
        // The catalogue maps a size and material pair to a model. An unknown pair prints an error
        // and the help.
        Optional<ModelePortail> modele = portails.catalogue().modele(args[0], args[1]);
        if (modele.isEmpty()) {
            Messages.erreur(joueur, "Aucun portail « " + args[0] + " " + args[1] + " ».");
            aideDePose(joueur);
            return;
        }
        String monde = joueur.getWorld().getName();
        IPosePortailsService.Cible cible;
        // A third argument targets an existing zaap by name. Otherwise the target is the player's
        // draft, which must exist.
        if (args.length >= 3) {
            Optional<Zaap> zaap = zaaps.parNom(args[2]);
            if (zaap.isEmpty()) {
                zaapInconnu(joueur, args[2]);
                return;
            }
            // Des positions n'ont de sens que dans leur monde.
            if (!zaap.get().monde().equals(monde)) {
                Messages.erreur(joueur, "Le zaap " + zaap.get().nom() + " est dans le monde "
                        + zaap.get().monde() + ".");
                return;
            }
            // The target keeps the zaap's id and name. confirmerPose later finds the zaap again by
            // that name.
            cible = new IPosePortailsService.Cible.ZaapExistant(
                    zaap.get().idZaap(), zaap.get().nom());
        } else {
            Optional<BrouillonZaap> brouillon = brouillons.brouillonDe(joueur.getUniqueId());
            if (brouillon.isEmpty()) {
                Messages.erreur(joueur, "Commence un brouillon (/myriade zaap creer <nom>),"
                        + " ou nomme le zaap a habiller : /myriade zaap poser "
                        + args[0] + " " + args[1] + " <zaap>.");
                return;
            }
            // The preview is built in front of the player, so the draft must be in the player's
            // current world.
            if (!brouillon.get().monde().equals(monde)) {
                Messages.erreur(joueur, "Le brouillon est dans le monde "
                        + brouillon.get().monde() + ".");
                return;
            }
            cible = new IPosePortailsService.Cible.Brouillon();
        }
        // The service builds the preview and keeps it pending for this player until confirmer or
        // abandonner. The returned Placement gives the volume of the box to be replaced.
        Placement placement = portails.apercevoir(joueur, modele.get(), cible);
        Messages.info(joueur, "Apercu du portail " + modele.get().nom()
                + " devant toi, face a toi.");
        Messages.detail(joueur, "Cadre blanc : ce qu'il occupera (" + placement.boite().volume()
                + " blocs, tout ce qui s'y trouve sera remplace ; sa base s'enfonce d'un bloc"
                + " dans le sol). Vert : sa zone de detection. Coeur : l'arrivee.");
        Messages.detail(joueur, "/myriade zaap poser confirmer, ou abandonner."
                + " Pour l'orienter autrement, tourne-toi et relance.");
    }

    private void confirmerPose(Player joueur) {
        // Places the pending preview synchronously. Without one, or on failure, it prints the
        // Resultat's phrase and changes no draft or zaap.
        Resultat<IPosePortailsService.Apercu> pose = portails.poser(joueur);
        if (!pose.estSucces()) {
            Messages.erreur(joueur, pose.phrase());
            return;
        }
        Placement placement = pose.valeur().placement();
        ZoneDeDetection zone = placement.zone();
        Point arrivee = placement.arrivee();
        Messages.succes(joueur, "Portail " + placement.modele().nom()
                + " pose. /myriade zaap poser defaire le retire.");
        tracer(joueur, "a pose le portail " + placement.modele().nom() + " dans "
                + placement.monde() + ", zone " + point(zone.min()) + " -> " + point(zone.max()));

        // La zone et l'arrivée du portail posé deviennent celles du brouillon ou du zaap.
        switch (pose.valeur().cible()) {
            case IPosePortailsService.Cible.Brouillon brouillon -> {
                // Setting corner 1 to the zone's min and corner 2 to its max makes the selection
                // give the portal's zone, so valider can use it.
                brouillons.poserCoin(joueur.getUniqueId(), 1, placement.monde(), zone.min());
                brouillons.poserCoin(joueur.getUniqueId(), 2, placement.monde(), zone.max());
                // If the draft was abandoned since the preview, ifPresent skips the arrival. The
                // corners are still set.
                brouillons.brouillonDe(joueur.getUniqueId())
                        .ifPresent(b -> b.definirPointArrivee(arrivee));
                Messages.detail(joueur, "Zone et arrivee reprises dans le brouillon."
                        + " Ensuite : /myriade zaap destination <serveur> [zaap], puis valider.");
            }
            // The zaap is found again by the name stored at preview time. The zone is redrawn
            // first, and the arrival is then moved on the zaap returned by that change.
            case IPosePortailsService.Cible.ZaapExistant existant -> surZaap(joueur, existant.nom(),
                    zaap -> rendre(joueur, zaaps.redessinerZone(zaap, zone),
                            avecZone -> rendre(joueur,
                                    zaaps.deplacerArrivee(avecZone, arrivee), modifie -> {
                                        Messages.detail(joueur, "Zone et arrivee de "
                                                + modifie.nom() + " calees sur le portail.");
                                        tracer(joueur, "a cale le zaap " + modifie.nom()
                                                + " sur le portail pose");
                                    })));
        }
    }

    /**
     * {@code /myriade zaap poser repeindre <zaap>} : repeint les vitraux et le coeur du portail
     * déjà posé selon les réglages d'effets du serveur.
     */
    private void repeindre(Player joueur, String[] args) {
        // args[0] is the word repeindre, so the zaap name is args[1].
        if (args.length < 2) {
            formeIncorrecte(joueur, "Il manque le zaap dont le portail est a repeindre.",
                    AidesMyriade.POSER, "poser");
            return;
        }
        surZaap(joueur, args[1], zaap -> {
            // The placed portal is found from the zaap's world and current zone. A zone redrawn
            // after placement finds none, as the error says.
            Optional<PortailPose> pose = portails.portailDeZone(zaap.monde(), zaap.zone());
            if (pose.isEmpty()) {
                Messages.erreur(joueur, zaap.nom() + " n'a pas de portail pose par"
                        + " /myriade zaap poser, ou sa zone a change depuis.");
                return;
            }
            // On success the Resultat carries the number of blocks repainted, shown in the
            // message.
            Resultat<Integer> repeint = portails.repeindre(pose.get());
            if (!repeint.estSucces()) {
                Messages.erreur(joueur, repeint.phrase());
                return;
            }
            // Les vitraux suivent le réglage `vitraux`, le coeur le réglage `coeur`.
            EffetsServeur effets = serveurLocal.reglages().effets();
            // The stained glass is described as matched to the stone only when the server setting
            // equals accordes. Any other value is reported as original.
            Messages.succes(joueur, "Portail de " + zaap.nom() + " repeint : "
                    + repeint.valeur() + " blocs, vitraux "
                    + ("accordes".equals(effets.vitraux()) ? "accordes a la pierre" : "d'origine")
                    + ", coeur en " + effets.coeur() + ".");
            tracer(joueur, "a repeint le portail du zaap " + zaap.nom());
        });
    }

    // ===================================================================
    // Les effets du tourbillon
    // ===================================================================

    /**
     * {@code /myriade zaap effets [nom]} : les réglages du tourbillon d'un zaap — couleur,
     * vitesse, place — et, s'il ne tourne pas, pourquoi.
     *
     * @param joueur le demandeur
     * @param args   {@code []} ou {@code [nom]}
     */
    private void effets(Player joueur, String[] args) {
        // With a name, only that zaap is used. Without one, it tries the zaap containing the
        // player, then the nearest within 64 blocks. There is no targeted-block step here.
        Optional<Zaap> trouve = args.length >= 1
                ? zaaps.parNom(args[0])
                : zaapIci(joueur).or(() -> plusProche(joueur));
        if (trouve.isEmpty()) {
            if (args.length >= 1) {
                zaapInconnu(joueur, args[0]);
            } else {
                Messages.erreur(joueur, "Aucun zaap ici ni a moins de " + PORTEE_VOIR
                        + " blocs. /myriade zaap effets <nom>");
            }
            return;
        }
        Zaap zaap = trouve.get();
        EffetsServeur effets = serveurLocal.reglages().effets();
        TourbillonZaap reglage = zaap.tourbillon();
        // Le matériau du portail posé sur la zone, s'il y en a un.
        String materiau = portails.portailDeZone(zaap.monde(), zaap.zone())
                .flatMap(portails::placementDe)
                .map(p -> p.modele().materiau())
                .orElse(null);
        Messages.info(joueur, "Tourbillon de " + zaap.nom()
                + (materiau == null ? " (sans portail pose)" : " (portail en " + materiau + ")")
                + " :");
        // couleurOu and vitesseOu take the server effects as fallback. A null per-zaap value means
        // the server's value is shown, which the suffix states.
        Messages.detail(joueur, "Couleur : " + CouleursTourbillon.decrire(
                reglage.couleurOu(effets), materiau) + (reglage.couleur() == null
                ? ", celle du serveur" : ", propre a ce zaap") + ".");
        int vitesse = reglage.vitesseOu(effets);
        // The speed is shown out of 5 with its turns per second in French format, with a comma as
        // decimal separator.
        Messages.detail(joueur, "Vitesse : " + vitesse + " sur 5"
                + ", soit " + String.format(Locale.FRANCE, "%.1f",
                SpiraleZaap.toursParSeconde(vitesse)) + " tour(s) par seconde"
                + (reglage.vitesse() == null ? ", celle du serveur" : ", propre a ce zaap") + ".");
        // The offsets go through decalage. The original spot is claimed only when height and
        // forward are both 0 and size is 100 %.
        Messages.detail(joueur, "Place : " + decalage(reglage.hauteur()) + " en hauteur, "
                + decalage(reglage.avant()) + " d'ecart au vitrail, taille " + reglage.taille()
                + " %" + (reglage.hauteur() == 0 && reglage.avant() == 0
                && reglage.taille() == 100
                ? " (a sa place d'origine)." : "."));
        // Pourquoi il ne tourne pas — le plus bloquant d'abord.
        String pourquoi =
                !effets.particules() ? "les particules des zaaps sont coupees pour tout le"
                        + " serveur (panel, fiche du serveur, Effets des zaaps)."
                : effets.cadre() ? "le serveur dessine le cadre de la zone au lieu du"
                        + " tourbillon (panel, Effets des zaaps)."
                : !zaap.enMarche() ? "le zaap est eteint : /myriade zaap allumer " + zaap.nom()
                : !zaap.particulesActivees()
                        ? "ses particules sont masquees : /myriade zaap particules "
                        + zaap.nom() + " oui"
                : zaap.zone() == null ? "il n'a pas de zone : trace-la avec la baguette,"
                        + " puis /myriade zaap zone " + zaap.nom() : null;
        if (pourquoi != null) {
            Messages.detail(joueur, "Il ne tourne pas : " + pourquoi);
        } else {
            // With no blocking reason, the live spiral count decides. Zero is reported as an
            // unloaded world.
            int spirales = tourbillons.spiralesDe(zaap.idZaap());
            Messages.detail(joueur, spirales == 0
                    ? "Il ne tourne pas : son monde n'est pas charge."
                    : spirales + " spirale(s) tournent, visibles des joueurs a moins de "
                    + effets.distance() + " blocs.");
        }
        Messages.detail(joueur, "Tout se regle dans le panel : fiche du zaap,"
                + " « Tourbillon » ; pour tout le serveur, fiche du serveur,"
                + " « Effets des zaaps ».");
    }

    /** {@code +0,5 bloc} / {@code -1 bloc} / {@code 0 bloc}. */
    private static String decalage(double blocs) {
        // Whole values print without decimals and others with one decimal in French format. 0.5
        // gives "+0,5 bloc", -1 gives "-1 bloc", 2 gives "+2 blocs".
        String nombre = blocs == Math.rint(blocs)
                ? String.valueOf((long) blocs)
                : String.format(Locale.FRANCE, "%.1f", blocs);
        // Only positive values get a plus sign. The plural starts at an absolute value of 2.
        return (blocs > 0 ? "+" : "") + nombre + " bloc" + (Math.abs(blocs) >= 2 ? "s" : "");
    }

    private List<String> completerPoser(CommandSender emetteur, String[] args) {
        // Completion follows the shapes poser accepts, by position.
        return switch (args.length) {
            case 1 -> {
                // First position: catalogue sizes plus the four verbs.
                var propositions = new ArrayList<>(portails.catalogue().tailles());
                propositions.addAll(List.of("confirmer", "abandonner", "defaire", "repeindre"));
                yield Completion.filtrer(propositions, args[0]);
            }
            // Second position: zaap names after repeindre, materials after a known size, and
            // nothing otherwise.
            case 2 -> args[0].equalsIgnoreCase("repeindre")
                    ? Completion.filtrer(
                    zaaps.zaaps().stream().map(Zaap::nom).toList(), args[1])
                    : portails.catalogue().tailles().contains(args[0].toLowerCase(Locale.ROOT))
                    ? Completion.filtrer(portails.catalogue().materiaux(), args[1])
                    : List.of();
            // Third position is the optional target zaap, offered only after a known size.
            case 3 -> portails.catalogue().tailles().contains(args[0].toLowerCase(Locale.ROOT))
                    ? Completion.filtrer(
                    zaaps.zaaps().stream().map(Zaap::nom).toList(), args[2])
                    : List.of();
            default -> List.of();
        };
    }

    // ===================================================================
    // Plomberie de présentation
    // ===================================================================

    /** Un verbe qui exige un joueur : la console n'a pas de position. */
    private SousCommande verbe(String nom, Aide aide, BiConsumer<Player, String[]> action) {
        // Each subcommand gets the same permission test as the group. A sender that is not a
        // player, such as the console, gets an error, since the handlers need a position and a
        // world.
        return SousCommande.de(nom, aide, this::peutGerer, (emetteur, args) -> {
            if (emetteur instanceof Player joueur) {
                action.accept(joueur, args);
            } else {
                Messages.erreur(emetteur, "Les zaaps se gerent en jeu : il faut une position.");
            }
        });
    }

    /** Un verbe qui agit sur un zaap nommé en premier argument. */
    private void avecNom(Player joueur, String[] args, Aide aide, String racine, Consumer<Zaap> action) {
        // A missing name prints the usage error with help for this verb. A present name goes
        // through surZaap.
        if (args.length < 1) {
            formeIncorrecte(joueur, "Il manque le nom du zaap.", aide, racine);
            return;
        }
        surZaap(joueur, args[0], action);
    }

    private void formeIncorrecte(Player joueur, String probleme, Aide aide, String racine) {
        // The help pointer is built from the verb's root, for example "/myriade zaap aide lier".
        Aides.formeIncorrecte(joueur, probleme, aide, "/myriade zaap aide " + racine);
    }

    /**
     * Resolves the name against this server's zaaps. The action runs only when a zaap is found;
     * otherwise zaapInconnu explains.
     */
    private void surZaap(Player joueur, String nom, Consumer<Zaap> action) {
        Optional<Zaap> zaap = zaaps.parNom(nom);
        if (zaap.isEmpty()) {
            zaapInconnu(joueur, nom);
            return;
        }
        action.accept(zaap.get());
    }

    private void zaapInconnu(Player joueur, String nom) {
        Messages.erreur(joueur, "Aucun zaap nomme « " + nom + " » sur ce serveur.");
        // Suggestions in order: the closest name if one is close enough, else every name, else a
        // hint to create the first zaap.
        List<String> noms = zaaps.zaaps().stream().map(Zaap::nom).toList();
        Optional<String> proche = Aides.plusProche(nom, noms);
        if (proche.isPresent()) {
            Messages.detail(joueur, "Voulais-tu dire « " + proche.get() + " » ?");
        } else if (!noms.isEmpty()) {
            Messages.detail(joueur, "Ses zaaps : " + String.join(", ", noms) + ".");
        } else {
            Messages.detail(joueur, "Ce serveur n'a encore aucun zaap : /myriade zaap creer <nom>.");
        }
    }

    /**
     * Prints the missing-draft error itself and still returns the Optional, so callers only test
     * isEmpty and return.
     */
    private Optional<BrouillonZaap> brouillonExigeant(Player joueur) {
        Optional<BrouillonZaap> brouillon = brouillons.brouillonDe(joueur.getUniqueId());
        if (brouillon.isEmpty()) {
            Messages.erreur(joueur, "Aucun brouillon en cours : /myriade zaap creer <nom>");
        }
        return brouillon;
    }

    /**
     * Looks up the zaap whose zone contains the player's block, in the player's world.
     */
    private Optional<Zaap> zaapIci(Player joueur) {
        var ici = joueur.getLocation();
        return zaaps.zaapEn(ici.getWorld().getName(),
                ici.getBlockX(), ici.getBlockY(), ici.getBlockZ());
    }

    /** Applique le résultat d'une opération : succès, ou la phrase d'erreur. */
    private <T> void rendre(Player joueur, CompletableFuture<Resultat<T>> operation,
                            Consumer<T> surSucces) {
        // The callback runs when the future completes. A successful Resultat passes its value to
        // surSucces, and any other prints its phrase to the player.
        operation.thenAccept(resultat -> {
            if (resultat.estSucces()) {
                surSucces.accept(resultat.valeur());
            } else {
                Messages.erreur(joueur, resultat.phrase());
            }
        });
    }

    private String decrireDestination(Destination destination) {
        // A null destination means the zaap leads nowhere.
        if (destination == null) {
            return "ne mene nulle part";
        }
        // The local server uses its own name. Others are looked up in the directory, with "serveur
        // #id" as fallback.
        String serveur = serveurLocal.estLocal(destination.idServeur())
                ? serveurLocal.nom()
                : annuaire.nomDuServeur(destination.idServeur())
                .orElse("serveur #" + destination.idServeur());
        // A destination to a server alone has no zaap part.
        if (destination.estServeurSeul()) {
            return "mene a " + serveur;
        }
        // A local target zaap is named from the local store, a remote one from the directory. Both
        // fall back to "zaap #id", giving for example "mene a Ile / zaap #7".
        String zaap = serveurLocal.estLocal(destination.idServeur())
                ? zaaps.parId(destination.idZaap())
                .map(Zaap::nom).orElse("zaap #" + destination.idZaap())
                : annuaire.nomDuZaap(destination.idZaap()).orElse("zaap #" + destination.idZaap());
        return "mene a " + serveur + " / " + zaap;
    }

    private static String point(Point p) {
        // Space-separated block coordinates, for example "12 64 -3".
        return p.x() + " " + p.y() + " " + p.z();
    }

    // --- Complétion -----------------------------------------------------

    private List<String> completerZaap(CommandSender emetteur, String[] args) {
        // Offers zaap names for the first argument only.
        return args.length == 1
                ? Completion.filtrer(zaaps.zaaps().stream().map(Zaap::nom).toList(), args[0])
                : List.of();
    }

    private List<String> completerDestination(CommandSender emetteur, String[] args) {
        return switch (args.length) {
            // Reachable server names first, then the lit zaaps of the server typed in the first
            // argument.
            case 1 -> Completion.filtrer(annuaire.nomsDesServeursJoignables(), args[0]);
            case 2 -> Completion.filtrer(annuaire.nomsDesZaapsAllumes(args[0]), args[1]);
            default -> List.of();
        };
    }

    private List<String> completerLier(CommandSender emetteur, String[] args) {
        return switch (args.length) {
            case 1 -> completerZaap(emetteur, args);
            // Same as the destination completion shifted by one, because the zaap being linked
            // comes first.
            case 2 -> Completion.filtrer(annuaire.nomsDesServeursJoignables(), args[1]);
            case 3 -> Completion.filtrer(annuaire.nomsDesZaapsAllumes(args[1]), args[2]);
            default -> List.of();
        };
    }

    private List<String> completerParticules(CommandSender emetteur, String[] args) {
        return switch (args.length) {
            case 1 -> completerZaap(emetteur, args);
            // After the zaap name, only the two accepted values are offered.
            case 2 -> Completion.filtrer(List.of("oui", "non"), args[1]);
            default -> List.of();
        };
    }
}
