package siwa.myriade.myriade.services.effets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.effets.TourbillonZaap;
import siwa.myriade.myriade.modeles.portails.Placement;
import siwa.myriade.myriade.modeles.portails.PortailPose;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.services.portails.IPosePortailsService;
import siwa.myriade.myriade.services.zaaps.IZaapsService;

/**
 * Toutes les spirales d'effet des zaaps de ce serveur, montees depuis le reglage du serveur
 * (vitesse, couleur, portee) et celui de chaque zaap (hauteur, avant, taille).
 * <p>
 * Les spirales prennent appui sur les pieces de decor reperees par
 * {@link siwa.myriade.myriade.services.portails.IPosePortailsService} : un centre et une
 * orientation. On en place une de chaque cote du plateau, face a face.
 * Sans piece correspondante, on retombe sur une estimation tiree de la zone du zaap.
 * <p>
 * Tout se reconstruit quand le reglage, les portails poses ou la liste des zaaps changent : les
 * spirales sont remplacees d'un bloc.
 */
public final class TourbillonsZaaps implements Runnable {

    private static final double ECHELLE_MIN = 0.25;
    private static final double ECHELLE_MAX = 1.0;

    private final Server serveur;
    private final IZaapsService zaaps;
    private final IPosePortailsService portails;
    private final Supplier<EffetsServeur> effets;
    private final IJournal journal;

    /**
     * Always replaced as a whole by an immutable map, never changed in place, so run() can iterate
     * it while activer() reads it.
     */
    private Map<Integer, List<SpiraleZaap>> spirales = Map.of();
    /**
     * Starts null, so the first call to reconstruireSiBesoin() always rebuilds.
     */
    private Object signature;

    public TourbillonsZaaps(Server serveur, IZaapsService zaaps, IPosePortailsService portails,
            Supplier<EffetsServeur> effets, IJournal journal) {
        this.serveur = serveur;
        this.zaaps = zaaps;
        this.portails = portails;
        this.effets = effets;
        this.journal = journal;
    }

    /**
     * Un tick : on rattrape les changements de reglage puis on avance toutes les spirales.
     */
    @Override
    public void run() {
        // The rebuild happens first, so the spirals advanced in this tick match the current
        // settings.
        reconstruireSiBesoin();
        for (List<SpiraleZaap> duZaap : spirales.values()) {
            duZaap.forEach(SpiraleZaap::tick);
        }
    }

    /**
     * Active toutes les spirales du zaap. Renvoie le centre de la premiere ; vide si le zaap
     * n'a pas de spirale.
     */
    public Optional<Location> activer(int idZaap, int ticks) {
        // An unknown zaap, or one without spirals, activates nothing and gets an empty result.
        reconstruireSiBesoin();
        List<SpiraleZaap> duZaap = spirales.getOrDefault(idZaap, List.of());
        duZaap.forEach(spirale -> spirale.activer(ticks));
        return duZaap.stream().findFirst().map(SpiraleZaap::centre);
    }

    /** Nombre de spirales montees pour ce zaap. */
    public int spiralesDe(int idZaap) {
        reconstruireSiBesoin();
        return spirales.getOrDefault(idZaap, List.of()).size();
    }

    private void reconstruireSiBesoin() {
        List<Zaap> tous = zaaps.zaaps();
        List<PortailPose> poses = portails.portailsPoses();
        EffetsServeur reglages = effets.get();
        // The snapshot is compared with equals. Any change in the zaaps, the placed portals or the
        // server settings rebuilds every spiral, not just the ones affected.
        List<Object> actuelle = List.of(tous, poses, reglages);
        if (actuelle.equals(signature)) {
            return;
        }
        Map<Integer, List<SpiraleZaap>> nouvelles = new HashMap<>();
        // With the swirl turned off, the map stays empty and every zaap reports 0 spirals.
        if (reglages.tourbillon()) {
            for (Zaap zaap : tous) {
                // A zone is required because both the portal lookup and the fallback estimate read
                // it.
                if (zaap.enMarche() && zaap.particulesActivees() && zaap.zone() != null) {
                    List<SpiraleZaap> duZaap = construire(zaap, reglages);
                    // A zaap whose world is not loaded gets no entry at all.
                    if (!duZaap.isEmpty()) {
                        nouvelles.put(zaap.idZaap(), duZaap);
                    }
                }
            }
        }
        spirales = Map.copyOf(nouvelles);
        // Set only after the new spirals are in place.
        signature = actuelle;
        journal.debug(CategorieDebug.ZAAPS, () -> "Tourbillons reconstruits : "
                + nouvelles.size() + " zaap(s), " + nouvelles.values().stream().mapToInt(List::size).sum()
                + " spirale(s).");
    }

    private List<SpiraleZaap> construire(Zaap zaap, EffetsServeur reglages) {
        World monde = serveur.getWorld(zaap.monde());
        if (monde == null) {
            return List.of();
        }
        TourbillonZaap reglage = zaap.tourbillon();
        double vitesse = SpiraleZaap.imagesParTick(reglage.vitesseOu(reglages));
        // The size is a percentage, so 100 gives 1.0 and 50 gives 0.5.
        double taille = reglage.taille() / 100.0;
        int distance = reglages.distance();

        Optional<Placement> placement = portails.portailDeZone(zaap.monde(), zaap.zone())
                .flatMap(portails::placementDe);
        if (placement.isPresent()) {
            Placement p = placement.get();
            SpiraleZaap.ThemeTourbillon theme = CouleursTourbillon.resoudre(
                    reglage.couleurOu(reglages), p.modele().materiau());
            double[] c = p.centre();
            double echelle = p.modele().echelleSpirale() * taille;
            float yaw = p.yaw();
            double radians = Math.toRadians(yaw);
            // Ecart de chaque spirale au centre : decalage du modele + ajustement "avant" du
            // zaap, jamais negatif.
            double ecart = Math.max(0.0, p.modele().decalageSpirales() + reglage.avant());
            // Offset along the facing direction taken from the yaw. With yaw 0 and a gap of 1.5,
            // dx = 0 and dz = 1.5. With yaw 90, dx = -1.5 and dz is about 0.
            double dx = -Math.sin(radians) * ecart;
            double dz = Math.cos(radians) * ecart;
            double y = c[1] + reglage.hauteur();
            List<SpiraleZaap> deux = new ArrayList<>();
            deux.add(new SpiraleZaap(new Location(monde, c[0] + dx, y, c[2] + dz),
                    yaw, echelle, theme, vitesse, distance));
            // Mirror of the first spiral across the centre, turned 180° so the two face each
            // other.
            deux.add(new SpiraleZaap(new Location(monde, c[0] - dx, y, c[2] - dz),
                    yaw + 180f, echelle, theme, vitesse, distance));
            return deux;
        }

        // Repli : estimation depuis la zone, sans materiau ni orientation connus.
        SpiraleZaap.ThemeTourbillon theme = CouleursTourbillon.resoudre(
                reglage.couleurOu(reglages), null);
        ZoneDeDetection zone = zaap.zone();
        // The bounds are inclusive blocks, so min 10 and max 14 give a width of 5.
        int largeurX = zone.max().x() - zone.min().x() + 1;
        int largeurZ = zone.max().z() - zone.min().z() + 1;
        int hauteur = zone.max().y() - zone.min().y() + 1;
        // On a tie, the width along X wins.
        boolean faceAuSud = largeurX >= largeurZ;
        int largeur = faceAuSud ? largeurX : largeurZ;
        // Half the smaller of width and height, divided by RAYON_MAX, is clamped to 0.25–1. The
        // size percentage is applied after the clamp, so it can go beyond those bounds.
        double echelle = Math.max(ECHELLE_MIN,
                Math.min(ECHELLE_MAX, Math.min(largeur, hauteur) / 2.0 / SpiraleZaap.RAYON_MAX)) * taille;
        // "avant" moves the centre along +Z when facing south (yaw 0) and along -X otherwise (yaw
        // 90).
        Location centre = new Location(monde,
                zone.min().x() + largeurX / 2.0 + (faceAuSud ? 0.0 : -reglage.avant()),
                zone.min().y() + hauteur / 2.0 + reglage.hauteur(),
                zone.min().z() + largeurZ / 2.0 + (faceAuSud ? reglage.avant() : 0.0));
        return List.of(new SpiraleZaap(centre, faceAuSud ? 0f : 90f, echelle, theme, vitesse, distance));
    }
}
