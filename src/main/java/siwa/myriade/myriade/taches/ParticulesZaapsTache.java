/*
 * Each run draws particle outlines that only individual players see. There are four passes in a
 * fixed order. First come the frames of running zaaps for nearby players, which are drawn only
 * when the settings allow it. Then come placement previews, then the detection zones shown to
 * players in violet, and last each player's draft selection in green with a heart on the planned
 * anchor. Every pass skips players who are offline or whose world name differs from the target's.
 * Most outlines go through dessiner, which spawns one particle per point returned by Aretes.de.
 */
package siwa.myriade.myriade.taches;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.portails.Placement;
import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Selection;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;
import siwa.myriade.myriade.outils.geometrie.Aretes;
import siwa.myriade.myriade.services.portails.IPosePortailsService;
import siwa.myriade.myriade.services.zaaps.IBrouillonsZaapsService;
import siwa.myriade.myriade.services.zaaps.IZaapsService;
import siwa.myriade.myriade.services.zaaps.ZonesMontrees;

/** Affiche en particules les zaaps, les aperçus de pose, les zones montrées et les brouillons. */
public final class ParticulesZaapsTache implements Runnable {

    private final Server serveur;
    private final IZaapsService zaaps;
    private final IBrouillonsZaapsService brouillons;
    /**
     * Dust colour and size are shared by every DUST particle of the shown zones; the DUST particle
     * needs these options as its data argument.
     */
    private static final Particle.DustOptions VIOLET = new Particle.DustOptions(Color.fromRGB(151, 99, 211), 1.2f);
    private final IPosePortailsService portails;
    private final ZonesMontrees montrees;
    /**
     * Read once at the start of each run, so a settings change applies from the next run on.
     */
    private final Supplier<EffetsServeur> effets;

    public ParticulesZaapsTache(Server serveur, IZaapsService zaaps, IBrouillonsZaapsService brouillons,
                                IPosePortailsService portails, ZonesMontrees montrees, Supplier<EffetsServeur> effets) {
        this.serveur = serveur;
        this.zaaps = zaaps;
        this.brouillons = brouillons;
        this.portails = portails;
        this.montrees = montrees;
        this.effets = effets;
    }

    @Override
    public void run() {
        EffetsServeur reglages = this.effets.get();
        // Contour des zaaps en marche, pour les joueurs proches.
        if (reglages.cadre()) {
            for (Zaap zaap : this.zaaps.zaaps()) {
                // The null-zone check must come before drawing, since dessinerPourLesProches calls
                // methods on zaap.zone().
                if (!zaap.enMarche() || !zaap.particulesActivees() || zaap.zone() == null) continue;
                dessinerPourLesProches(zaap, reglages.distance());
            }
        }

        // Aperçus de pose : la boîte, le détecteur et l'ancre.
        dessinerLesApercus();

        // Les zones montrées : le détecteur dessiné en particules, en boucle tant
        // qu'on reste dans le monde du zaap.
        dessinerLesZonesMontrees();

        // Brouillons : sa sélection en vert, un cœur sur son ancre prévue.
        Map<UUID, BrouillonZaap> enCours = brouillons.brouillons();
        for (Map.Entry<UUID, Selection> e : brouillons.selections().entrySet()) {
            Player joueur = serveur.getPlayer(e.getKey());
            Selection sel = e.getValue();
            // getPlayer gives null for an offline player, and a selection is drawn only when the
            // player's world name equals the selection's world.
            if (joueur == null || !joueur.getWorld().getName().equals(sel.monde())) continue;
            if (sel.estComplete()) {
                dessiner(joueur, joueur.getWorld(), sel.zone(), Particle.HAPPY_VILLAGER);
            } else {
                // Sélection incomplète : le seul coin déjà posé.
                Point coin = sel.premierCoin() != null ? sel.premierCoin() : sel.secondCoin();
                if (coin != null) {
                    // A zone with both corners on the same point, so the outline marks the single
                    // placed corner.
                    dessiner(joueur, joueur.getWorld(), ZoneDeDetection.entre(coin, coin), Particle.HAPPY_VILLAGER);
                }
            }
            // Drafts are looked up by the same player UUID, so a heart appears only for players
            // who also have a selection and whose draft has an anchor.
            BrouillonZaap brouillon = enCours.get(e.getKey());
            if (brouillon != null && brouillon.pointArrivee() != null) {
                Point arrivee = brouillon.pointArrivee();
                // The heart sits at the block centre one block up: anchor (10, 64, -3) gives
                // (10.5, 65.0, -2.5), with count 1 and no spread.
                joueur.spawnParticle(Particle.HEART,
                        new Location(joueur.getWorld(), arrivee.x() + 0.5, arrivee.y() + 1.0, arrivee.z() + 0.5),
                        1, 0, 0, 0, 0);
            }
        }

    }

    /** Le contour de la boîte, celui du détecteur, un cœur sur l'ancre. */
    private void dessinerLesApercus() {
        for (Map.Entry<UUID, IPosePortailsService.Apercu> e : this.portails.apercus().entrySet()) {
            Player joueur = this.serveur.getPlayer(e.getKey());
            Placement placement = e.getValue().placement();
            if (joueur == null || !joueur.getWorld().getName().equals(placement.monde())) continue;
            // The box is drawn in END_ROD, the detection zone in HAPPY_VILLAGER, and the heart
            // follows the same centring as for drafts.
            dessiner(joueur, joueur.getWorld(), placement.boite(), Particle.END_ROD);
            dessiner(joueur, joueur.getWorld(), placement.zone(), Particle.HAPPY_VILLAGER);
            Point arrivee = placement.arrivee();
            joueur.spawnParticle(Particle.HEART,
                    new Location(joueur.getWorld(), arrivee.x() + 0.5, arrivee.y() + 1.0, arrivee.z() + 0.5),
                    1, 0, 0, 0, 0);
        }
    }

    /** Le détecteur montré à un joueur, en boucle tant qu'il reste dans le monde du zaap. */
    private void dessinerLesZonesMontrees() {
        for (Map.Entry<UUID, Integer> e : this.montrees.enCours().entrySet()) {
            Player joueur = this.serveur.getPlayer(e.getKey());
            // An id with no matching zaap becomes null and the entry is skipped for this run.
            Zaap zaap = this.zaaps.parId(e.getValue()).orElse(null);
            if (joueur == null || zaap == null || !joueur.getWorld().getName().equals(zaap.monde())) continue;
            // Le contour du détecteur, en violet.
            if (zaap.zone() != null) {
                // One Location is moved to each point instead of being allocated per particle.
                Location position = new Location(joueur.getWorld(), 0, 0, 0);
                for (double[] p : Aretes.de(zaap.zone())) {
                    position.set(p[0], p[1], p[2]);
                    joueur.spawnParticle(Particle.DUST, position, 1, 0, 0, 0, 0, VIOLET);
                }
            }
            // L'ancre — la place où le joueur apparaît à l'arrivée.
            if (zaap.pointArrivee() != null) {
                Point arrivee = zaap.pointArrivee();
                // Six particles spread 0.15 sideways and 0.5 vertically around the anchor centre
                // form a small violet column.
                joueur.spawnParticle(Particle.DUST,
                        new Location(joueur.getWorld(), arrivee.x() + 0.5, arrivee.y() + 1.0, arrivee.z() + 0.5),
                        6, 0.15, 0.5, 0.15, 0, VIOLET);
            }
        }
    }

    private void dessinerPourLesProches(Zaap zaap, int distance) {
        // The world is looked up by name; an unloaded or unknown world draws nothing.
        World monde = serveur.getWorld(zaap.monde());
        if (monde == null) return;
        List<Player> proches = monde.getPlayers().stream()
                .filter(joueur -> zaap.zone().estProcheDe(
                        joueur.getLocation().getX(), joueur.getLocation().getY(), joueur.getLocation().getZ(),
                        distance))
                .toList();
        for (Player joueur : proches) {
            dessiner(joueur, monde, zaap.zone(), Particle.END_ROD);
        }
    }

    /**
     * spawnParticle on the player shows the particles to that player only; a count of 1 with zero
     * offsets places each particle exactly on its edge point.
     */
    private void dessiner(Player joueur, World monde, ZoneDeDetection zone, Particle particule) {
        // Une particule par point des arêtes de la zone.
        Location position = new Location(monde, 0, 0, 0);
        for (double[] p : Aretes.de(zone)) {
            position.set(p[0], p[1], p[2]);
            joueur.spawnParticle(particule, position, 1, 0, 0, 0, 0);
        }
    }

}
