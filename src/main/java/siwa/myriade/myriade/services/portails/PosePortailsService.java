/*
 * Keeps one preview per player in memory, turns that preview into real blocks on poser, and
 * records every placed portal in a YAML file. The file is read once at construction and rewritten
 * in full after each placement or undo. apercevoir must come before poser, because poser consumes
 * the preview. Before building, poser captures the state of every block in the placement box and
 * pushes that capture onto a per-player undo stack, and defaire pops the newest capture and writes
 * it back. repeindre rebuilds a placement from a stored record through placementDe and rewrites
 * only its glass and core blocks with the current server settings.
 */
package siwa.myriade.myriade.services.portails;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.portails.ModelePortail;
import siwa.myriade.myriade.modeles.portails.Placement;
import siwa.myriade.myriade.modeles.portails.PortailPose;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;

/** Pose les portails dans le monde, les retire, et tient le livre des portails poses en jeu.
 *
 * Le cycle : /myriade zaap poser <taille> <materiau> prepare un apercu devant le joueur, puis
 * la pose le place pour de bon. Le portail pose est enregistre dans portails-poses.yml.
 * /myriade zaap defaire recule la derniere pose, bloc pour bloc, a l'identique.
 *
 * @see {@link CataloguePortails}
 * */
public final class PosePortailsService implements IPosePortailsService {

    /** Distance de pose devant le joueur. */
    static final int DISTANCE_DEVANT = 4;

    /** Nombre de poses annulables memorisees par joueur. */
    private static final int POSES_ANNULABLES = 5;

    /**
     * Used by placementDe to find a model again from the name stored in a record.
     */
    private final CataloguePortails catalogue;

    /**
     * Read once per poser or repeindre call, so every block of that call uses the same glass mode
     * and core setting.
     */
    private final Supplier<EffetsServeur> effets;

    private final Server serveur;

    /**
     * Read only by charger at construction and fully overwritten by each sauver.
     */
    private final File fichier;

    private final IJournal journal;

    /**
     * Stamps the time on each new record.
     */
    private final Clock horloge;

    /**
     * Holds at most one preview per player. A new apercevoir replaces the old one, and poser or
     * abandonner removes it.
     */
    private final Map<UUID, Apercu> apercus = new ConcurrentHashMap<>();

    /**
     * Newest placement sits at the head of each stack. These stacks are never saved, so they start
     * empty after a restart.
     */
    private final Map<UUID, Deque<PoseAnnulable>> annulables = new ConcurrentHashMap<>();

    /**
     * A copy-on-write list, so portailDeZone and sauver iterate a stable snapshot while placements
     * are added or removed.
     */
    private final List<PortailPose> poses = new CopyOnWriteArrayList<>();

    public PosePortailsService(CataloguePortails catalogue,
                               Supplier<EffetsServeur> effets,
                               Server serveur,
                               File fichier,
                               IJournal journal,
                               Clock horloge) {
        this.catalogue = catalogue;
        this.effets = effets;
        this.serveur = serveur;
        this.fichier = fichier;
        this.journal = journal;
        this.horloge = horloge;
        // Records are loaded here so that portailDeZone can answer before anything new is placed.
        charger();
    }

    @Override
    public CataloguePortails catalogue() {
        return catalogue;
    }

    @Override
    public Placement apercevoir(Player joueur, ModelePortail modele, Cible cible) {
        Location ici = joueur.getLocation();
        Placement placement = Placement.devant(ici.getWorld().getName(),
                new Point(ici.getBlockX(), ici.getBlockY(), ici.getBlockZ()),
                ici.getYaw(), modele, DISTANCE_DEVANT);
        // Replaces any preview the same player already had.
        apercus.put(joueur.getUniqueId(), new Apercu(placement, cible));
        journal.debug(CategorieDebug.ZAAPS, () -> joueur.getName() + " prepare le portail " + modele.nom()
                + " en " + placement.origine() + ", rotation " + placement.rotation()
                + ", zone " + placement.zone() + ".");
        return placement;
    }

    @Override
    public Optional<Apercu> apercuDe(UUID joueur) {
        return Optional.ofNullable(apercus.get(joueur));
    }

    @Override
    public Map<UUID, Apercu> apercus() {
        // Returns a snapshot, so later previews do not show up in it.
        return Map.copyOf(apercus);
    }

    @Override
    public void abandonner(UUID joueur) {
        apercus.remove(joueur);
    }

    @Override
    public Resultat<Apercu> poser(Player joueur) {
        // The preview is removed before any check, so a missing world still uses it up and the
        // player must prepare again.
        Apercu apercu = apercus.remove(joueur.getUniqueId());
        if (apercu == null) {
            return Resultat.echec("AucunApercu",
                    "Aucun portail en apercu : /myriade zaap poser <taille> <materiau>.");
        }
        Placement placement = apercu.placement();
        World monde = serveur.getWorld(placement.monde());
        if (monde == null) {
            return Resultat.echec("MondeIntrouvable", "Le monde " + placement.monde() + " n'est pas charge.");
        }

        // Captures every block in the inclusive box before anything changes. A box spanning 5 by 7
        // by 3 blocks gives 105 states, and defaire later writes all of them back.
        ZoneDeDetection boite = placement.boite();
        List<BlockState> avant = new ArrayList<>();
        for (int x = boite.min().x(); x <= boite.max().x(); x++) {
            for (int y = boite.min().y(); y <= boite.max().y(); y++) {
                for (int z = boite.min().z(); z <= boite.max().z(); z++) {
                    avant.add(monde.getBlockAt(x, y, z).getState());
                }
            }
        }
        /* La boite est videe au-dessus du sol avant la pose ; le defaire rend l'etat capture. */
        BlockData air = Material.AIR.createBlockData();
        // Only blocks above the origin layer are cleared. With an origin at y=64, blocks from y=65
        // up become air and layer 64 keeps its blocks. Physics is off, so neighbouring blocks do
        // not react.
        int sol = placement.origine().y() + 1;
        for (BlockState etat : avant) {
            if (etat.getY() >= sol) {
                etat.getBlock().setBlockData(air, false);
            }
        }

        // Counts model blocks whose state the server rejects; those positions stay as air.
        int ignores = 0;
        EffetsServeur reglages = effets.get();
        for (ModelePortail.BlocDeModele bloc : placement.modele().blocs()) {
            if (!placer(monde, placement, bloc, reglages)) {
                ignores++;
            }
        }
        if (ignores > 0) {
            /* Blocs inconnus de cette version : le portail sort avec ses trous. */
            journal.avertir(ignores + " bloc(s) du portail " + placement.modele().nom()
                    + " inconnus de cette version de Minecraft, laisses vides.");
        }

        // The record is added and saved before the undo entry exists, so the file holds it even if
        // nothing is ever undone.
        PortailPose pose = new PortailPose(placement.monde(), placement.origine(), placement.rotation(),
                placement.modele().nom(), placement.zone(), joueur.getName(), horloge.instant());
        poses.add(pose);
        sauver();

        // New entries go on the head and the oldest are dropped from the tail. With a limit of 5,
        // a sixth placement forgets the first.
        Deque<PoseAnnulable> pile = annulables.computeIfAbsent(joueur.getUniqueId(), cle -> new ArrayDeque<>());
        pile.push(new PoseAnnulable(pose, avant));
        while (pile.size() > POSES_ANNULABLES) {
            pile.removeLast();
        }

        journal.audit(joueur.getName() + " (" + joueur.getUniqueId() + ") a pose le portail "
                + placement.modele().nom() + " dans " + placement.monde() + ", boite "
                + point(boite.min()) + " -> " + point(boite.max()) + ".");
        // Success carries the consumed preview.
        return Resultat.succes(apercu);
    }

    @Override
    public Resultat<PortailPose> defaire(Player joueur) {
        Deque<PoseAnnulable> pile = annulables.get(joueur.getUniqueId());
        // Takes the newest capture. It is null when the player has no stack or the stack is empty.
        PoseAnnulable derniere = pile == null ? null : pile.poll();
        if (derniere == null) {
            return Resultat.echec("RienADefaire", "Aucune pose a defaire depuis le demarrage du serveur.");
        }
        // The forced update writes back the captured type and data even where the block has
        // changed since, without physics. This restores the whole box, including blocks above
        // ground that were cleared.
        for (BlockState etat : derniere.avant()) {
            etat.update(true, false);
        }
        // Removes the record matching this placement and rewrites the file.
        poses.remove(derniere.pose());
        sauver();
        journal.audit(joueur.getName() + " (" + joueur.getUniqueId() + ") a defait le portail "
                + derniere.pose().modele() + " pose en " + point(derniere.pose().origine()) + ".");
        return Resultat.succes(derniere.pose());
    }

    @Override
    public Optional<PortailPose> portailDeZone(String monde, ZoneDeDetection zone) {
        if (zone == null || monde == null) {
            return Optional.empty();
        }
        // When several records match, the earliest added wins.
        return poses.stream().filter(pose -> pose.correspondA(monde, zone)).findFirst();
    }

    @Override
    public List<PortailPose> portailsPoses() {
        return List.copyOf(poses);
    }

    @Override
    public Optional<Placement> placementDe(PortailPose pose) {
        // Splits at the first underscore only, so "a_b_c" gives "a" and "b_c". A name with no
        // underscore yields empty.
        String[] parties = pose.modele().split("_", 2);
        if (parties.length < 2) {
            return Optional.empty();
        }
        return catalogue.modele(parties[0], parties[1])
                .map(modele -> new Placement(pose.monde(), pose.origine(), pose.rotation(), modele));
    }

    @Override
    public Resultat<Integer> repeindre(PortailPose pose) {
        Optional<Placement> placement = placementDe(pose);
        if (placement.isEmpty()) {
            return Resultat.echec("ModeleInconnu", "Le modele " + pose.modele() + " n'est plus dans le catalogue.");
        }
        World monde = serveur.getWorld(pose.monde());
        if (monde == null) {
            return Resultat.echec("MondeIntrouvable", "Le monde " + pose.monde() + " n'est pas charge.");
        }
        EffetsServeur reglages = effets.get();
        int changes = 0;
        for (ModelePortail.BlocDeModele bloc : placement.get().modele().blocs()) {
            /* Seuls les vitraux et le coeur de sculk se repeignent ; le reste n'est pas touche. */
            String type = bloc.type();
            // A block is repaintable when its type is the catalogue's core, or when the type ends
            // in stained_glass or stained_glass_pane.
            boolean repeignable = type.equals(PierresDesPortails.COEUR_DU_CATALOGUE)
                    || type.endsWith("stained_glass")
                    || type.endsWith("stained_glass_pane");
            // Counts blocks rewritten, even if their state was already the same. Blocks the server
            // rejects are not counted.
            if (repeignable && placer(monde, placement.get(), bloc, reglages)) {
                changes++;
            }
        }
        journal.debug(CategorieDebug.ZAAPS, () -> "Portail " + pose.modele() + " en " + point(pose.origine())
                + " repeint : vitraux " + reglages.vitraux() + ", coeur en " + reglages.coeur() + ".");
        return Resultat.succes(changes);
    }

    /** Pose le bloc d'un modele a son emplacement monde. false si la version ne connait pas le
     * materiau : le bloc reste vide. */
    private boolean placer(World monde, Placement placement, ModelePortail.BlocDeModele bloc,
                           EffetsServeur reglages) {
        // Builds the state string from the model block, the model's material, whether the glass
        // mode equals "accordes", and the core setting.
        String etat = PierresDesPortails.habiller(bloc, placement.modele().materiau(),
                "accordes".equals(reglages.vitraux()), reglages.coeur());
        BlockData donnees;
        try {
            // The server throws IllegalArgumentException for a state it does not know. That case
            // returns false and leaves the position untouched.
            donnees = serveur.createBlockData("minecraft:" + etat);
        } catch (IllegalArgumentException inconnu) {
            return false;
        }
        // The block data is rotated to the placement's rotation, and the model-relative
        // coordinates are mapped to world coordinates.
        donnees.rotate(placement.rotation());
        Point ou = placement.versMonde(bloc.x(), bloc.y(), bloc.z());
        monde.getBlockAt(ou.x(), ou.y(), ou.z()).setBlockData(donnees, false);
        return true;
    }

    private void charger() {
        // With no file, the list of placements starts empty.
        if (!fichier.exists()) {
            return;
        }
        YamlConfiguration lu = YamlConfiguration.loadConfiguration(fichier);
        // Each entry is read on its own. A missing key or a non-number coordinate, an unknown
        // rotation name or an unparseable instant throws, and only that entry is logged and
        // skipped.
        for (Map<?, ?> entree : lu.getMapList("portails")) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> zone = (Map<String, Object>) entree.get("zone");
                poses.add(new PortailPose(
                        String.valueOf(entree.get("monde")),
                        new Point(entier(entree, "x"), entier(entree, "y"), entier(entree, "z")),
                        StructureRotation.valueOf(String.valueOf(entree.get("rotation"))),
                        String.valueOf(entree.get("modele")),
                        ZoneDeDetection.entre(point((Map<?, ?>) zone.get("min")), point((Map<?, ?>) zone.get("max"))),
                        String.valueOf(entree.get("pose-par")),
                        Instant.parse(String.valueOf(entree.get("le")))));
            } catch (RuntimeException illisible) {
                journal.avertir("portails-poses.yml : une entree illisible est ignoree (" + illisible + ").");
            }
        }
    }

    /**
     * Writes every record again, with a header, replacing the whole file.
     */
    private void sauver() {
        YamlConfiguration sortie = new YamlConfiguration();
        sortie.options().setHeader(List.of(
                "Portails de zaap poses en jeu (/myriade zaap poser). Tenu par le plugin :",
                "le tourbillon d'un zaap s'y cale quand leurs zones coincident."));
        List<Map<String, Object>> liste = new ArrayList<>();
        for (PortailPose pose : poses) {
            liste.add(Map.of(
                    "monde", pose.monde(),
                    "x", pose.origine().x(),
                    "y", pose.origine().y(),
                    "z", pose.origine().z(),
                    "rotation", pose.rotation().name(),
                    "modele", pose.modele(),
                    "zone", Map.of("min", enCarte(pose.zone().min()), "max", enCarte(pose.zone().max())),
                    "pose-par", pose.posePar(),
                    "le", pose.le().toString()));
        }
        sortie.set("portails", liste);
        try {
            sortie.save(fichier);
        } catch (IOException echec) {
            journal.erreur("portails-poses.yml non enregistre : les tourbillons des portails poses reprendront"
                    + " la forme de leur zone apres un redemarrage", echec);
        }
    }

    private static Map<String, Object> enCarte(Point point) {
        return Map.of("x", point.x(), "y", point.y(), "z", point.z());
    }

    private static Point point(Map<?, ?> carte) {
        return new Point(entier(carte, "x"), entier(carte, "y"), entier(carte, "z"));
    }

    private static int entier(Map<?, ?> carte, String cle) {
        // Accepts any Number that YAML produced. A missing key throws here, which charger catches.
        return ((Number) carte.get(cle)).intValue();
    }

    private static String point(Point point) {
        return point.x() + " " + point.y() + " " + point.z();
    }

    /**
     * Pairs a record with the block states captured before it was built, so that defaire can
     * restore both.
     */
    private record PoseAnnulable(PortailPose pose, List<BlockState> avant) {
    }
}
