package siwa.myriade.myriade.services.effets;

import com.destroystokyo.paper.ParticleBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * L'effet visuel d'un zaap : une spirale en treize images, tracée dans le plan vertical face à l'orientation
 * donnée, peinte par une {@link Particle.DustTransition} (le trait se fond dans sa bordure), doublée
 * {@value #DECALAGE_ETINCELLES} bloc en avant d'étincelles de la teinte du thème. La spirale défile ; et,
 * pendant ce temps, un nuage émane du centre — plus dense quand le zaap vient d'être activé.
 */
public final class SpiraleZaap {

    /** Les points de chaque image de la spirale, en (gauche, haut) autour du centre, à l'échelle 1. */
    static final double[][][] IMAGES = {{{0.000, 0.000}, {0.009, 0.038}, {0.036, 0.071}, {0.079, 0.097}, {0.134, 0.111}, {0.197, 0.110}, {0.264, 0.093}, {0.328, 0.060}},
            {{0.384, 0.010}, {0.427, -0.055}, {0.451, -0.133}, {0.452, -0.219}, {0.427, -0.310}, {0.374, -0.401}, {0.292, -0.485}, {0.183, -0.558}},
            {{0.050, -0.614}, {-0.104, -0.649}, {-0.272, -0.657}, {-0.448, -0.637}, {-0.623, -0.586}, {-0.789, -0.504}, {-0.937, -0.392}, {-1.060, -0.252}},
            {{-1.148, -0.089}, {-1.196, 0.091}, {-1.199, 0.284}, {-1.151, 0.479}, {-1.053, 0.671}, {-0.905, 0.849}, {-0.709, 1.005}, {-0.471, 1.131}},
            {{-0.198, 1.220}, {0.100, 1.267}, {0.413, 1.265}, {0.728, 1.214}, {1.033, 1.111}, {1.315, 0.958}, {1.561, 0.759}, {1.759, 0.520}},
            {{1.898, 0.248}, {1.970, -0.048}, {1.969, -0.357}, {1.892, -0.667}, {1.737, -0.966}, {1.508, -1.241}, {1.209, -1.481}, {0.851, -1.674}},
            {{0.445, -1.812}, {0.004, -1.885}, {-0.455, -1.888}, {-0.916, -1.819}, {-1.360, -1.678}, {-1.769, -1.467}, {-2.127, -1.191}, {-2.416, -0.860}},
            {{-2.624, -0.483}, {-2.739, -0.075}, {-2.754, 0.352}, {-2.664, 0.779}, {-2.470, 1.192}, {-2.175, 1.574}, {-1.788, 1.908}, {-1.320, 2.181}},
            {{-0.787, 2.380}, {-0.207, 2.494}, {0.399, 2.518}, {1.008, 2.448}, {1.598, 2.282}, {2.144, 2.025}, {2.626, 1.684}, {3.022, 1.269}},
            {{3.316, 0.795}, {3.493, 0.277}, {3.542, -0.266}, {3.459, -0.814}, {3.244, -1.345}, {2.900, -1.840}, {2.439, -2.279}, {1.873, -2.643}},
            {{1.222, -2.917}, {0.509, -3.089}, {-0.241, -3.148}, {-1.001, -3.090}, {-1.742, -2.915}, {-2.435, -2.626}, {-3.052, -2.231}, {-3.570, -1.743}},
            {{-3.966, -1.179}, {-4.222, -0.557}, {-4.325, 0.100}, {-4.268, 0.768}, {-4.050, 1.422}, {-3.675, 2.037}, {-3.155, 2.589}, {-2.504, 3.056}},
            {{-1.746, 3.418}, {-0.907, 3.660}, {-0.016, 3.769}, {0.894, 3.740}, {1.789, 3.570}, {2.635, 3.263}, {3.399, 2.828}, {4.051, 2.278}}};

    /** Le plus grand écart au centre parmi les points de la spirale, à l'échelle 1. */
    public static final double RAYON_MAX = 4.648;

    /** L'écart, vers l'avant, entre le trait de la spirale et ses étincelles. */
    private static final double DECALAGE_ETINCELLES = 0.1;
    private static final float TAILLE_TRAIT = 2F;
    private static final float TAILLE_ETINCELLES = 0.8F;
    private static final float TAILLE_NUAGE = 1.5F;
    private static final int DISTANCE_VISIBILITE = 128;
    /** Le facteur de vitesse du défilé pendant une activation. */
    private static final int ACCELERATION = 3;
    /**
     * Indexed by speed minus one. The lowest value matches the floor set in the constructor.
     */
    private static final double[] IMAGES_PAR_VITESSE = { 1.0 / 3, 0.5, 1, 2, 3 };

    private final Location centre;
    private final Location[][] positionsTrait;
    private final Location[][] positionsEtincelles;
    private final Particle.DustTransition trait;
    private final Particle.DustTransition etincelles;
    private final Particle.DustOptions nuage;
    private final double imagesParTick;
    private final int distanceActivation;

    private int image;
    private double enAvance;
    private int activationRestante;

    public SpiraleZaap(Location centre, float yaw, double echelle, ThemeTourbillon theme, double imagesParTick, int distanceActivation) {
        // The clone means the caller's location can never move the spiral.
        this.centre = centre.clone();
        // Jamais moins d'un tiers d'image par tick, sans quoi la spirale resterait figée.
        this.imagesParTick = Math.max(1.0 / 3, imagesParTick);
        this.distanceActivation = distanceActivation;
        this.trait = new Particle.DustTransition(theme.spirale(), theme.fondu(), TAILLE_TRAIT);
        // Same start and end colour, so the sparks do not change hue.
        this.etincelles = new Particle.DustTransition(theme.etincelles(), theme.etincelles(), TAILLE_ETINCELLES);
        this.nuage = new Particle.DustOptions(theme.nuage(), TAILLE_NUAGE);

        // All positions are computed once here, so tick() only spawns particles.
        final Vector[] axes = axesLocaux(yaw);
        this.positionsTrait = new Location[IMAGES.length][];
        this.positionsEtincelles = new Location[IMAGES.length][];
        for (int i = 0; i < IMAGES.length; i++) {
            positionsTrait[i] = new Location[IMAGES[i].length];
            positionsEtincelles[i] = new Location[IMAGES[i].length];
            for (int j = 0; j < IMAGES[i].length; j++) {
                final double gauche = IMAGES[i][j][0] * echelle;
                final double haut = IMAGES[i][j][1] * echelle;
                positionsTrait[i][j] = local(axes, gauche, haut, 0);
                positionsEtincelles[i][j] = local(axes, gauche, haut, DECALAGE_ETINCELLES);
            }
        }
    }

    /** Le nombre d'images défilées par tick : un tiers, la moitié, une, deux ou trois, selon la vitesse de 1 à 5. */
    public static double imagesParTick(int vitesse) {
        // Out-of-range speeds are clamped: 0 behaves as 1 (a third of an image) and 9 as 5 (three
        // images).
        return IMAGES_PAR_VITESSE[Math.clamp(vitesse, 1, IMAGES_PAR_VITESSE.length) - 1];
    }

    /** Les tours complets par seconde à une vitesse donnée. */
    public static double toursParSeconde(int vitesse) {
        // For example, speed 3 gives 1 image per tick × 20 / 13 ≈ 1.54 turns per second.
        return imagesParTick(vitesse) * 20 / IMAGES.length;
    }

    public Location centre() {
        return centre.clone();
    }

    /** Allonge l'activation, sans la raccourcir. */
    public void activer(int ticks) {
        // A shorter request cannot cut a longer activation that is already running.
        activationRestante = Math.max(activationRestante, ticks);
    }

    public boolean estActivee() {
        return activationRestante > 0;
    }

    /** Fait défiler la spirale d'un tick, si quelqu'un est assez près pour la voir. */
    public void tick() {
        // With no world, nothing happens, and the activation does not count down either.
        final World monde = centre.getWorld();
        if (monde == null) {
            return;
        }

        final List<Player> spectateurs = new ArrayList<>();
        boolean quelquUnPres = false;
        // Players within 128 blocks receive the particles. Only those within distanceActivation
        // make the spiral advance.
        for (Player joueur : monde.getPlayers()) {
            final double carre = joueur.getLocation().distanceSquared(centre);
            if (carre > DISTANCE_VISIBILITE * DISTANCE_VISIBILITE) {
                continue;
            }
            spectateurs.add(joueur);
            // The cast to double keeps the square from overflowing int.
            quelquUnPres |= carre <= (double) distanceActivation * distanceActivation;
        }

        // The countdown runs even when nobody is near, so an activation expires on time.
        final boolean active = activationRestante > 0;
        if (active) {
            activationRestante--;
        }

        // With nobody near, the current image and the fractional progress stay frozen.
        if (!quelquUnPres) {
            return;
        }

        // The fractional remainder carries over between ticks. At 1/3 per tick one image is drawn
        // every third tick; activated, ×3 gives one image per tick.
        enAvance += active ? imagesParTick * ACCELERATION : imagesParTick;
        final int images = (int) enAvance;
        enAvance -= images;

        // At speed 5 while activated, nine images are drawn in a single tick.
        for (int n = 0; n < images; n++) {
            for (Location position : positionsTrait[image]) {
                new ParticleBuilder(Particle.DUST_COLOR_TRANSITION)
                        .location(position).count(1).offset(0, 0, 0).extra(0)
                        .data(trait).force(true).receivers(spectateurs).spawn();
            }
            for (Location position : positionsEtincelles[image]) {
                new ParticleBuilder(Particle.DUST_COLOR_TRANSITION)
                        .location(position).count(1).offset(0, 0, 0).extra(0)
                        .data(etincelles).force(true).receivers(spectateurs).spawn();
            }
            // Wraps to the first image after the thirteenth.
            image = (image + 1) % IMAGES.length;
        }

        // Le nuage s'épaissit pendant une activation
        new ParticleBuilder(Particle.DUST)
                .location(centre).count(active ? 12 : 3).offset(2, 2, 2).extra(0)
                .data(nuage).receivers(spectateurs).spawn();
    }

    private Location local(Vector[] axes, double gauche, double haut, double avant) {
        final Vector v = axes[0].clone().multiply(gauche)
                .add(axes[1].clone().multiply(haut))
                .add(axes[2].clone().multiply(avant));
        return centre.clone().add(v);
    }

    /** Repère (gauche, haut, avant) dont « avant » suit la direction horizontale du yaw donné. */
    static Vector[] axesLocaux(float yaw) {
        // The +90 turns yaw into the horizontal facing direction. Yaw 0 gives forward (0, 0, 1).
        final double cosinus = Math.cos(Math.toRadians(yaw + 90));
        final double sinus = Math.sin(Math.toRadians(yaw + 90));
        final Vector avant = new Vector(cosinus, 0, sinus);
        final Vector haut = new Vector(0, 1, 0);
        // For yaw 0, the cross product forward × up is (-1, 0, 0), so left is (1, 0, 0).
        final Vector gauche = avant.getCrossProduct(haut).multiply(-1);
        // The order must match local(), which reads axes[0] as left, axes[1] as up and axes[2] as
        // forward.
        return new Vector[] { gauche, haut, avant };
    }

    /** Les teintes du tourbillon d'un zaap : le trait de la spirale et son fondu, les étincelles et le nuage. */
    public record ThemeTourbillon(Color spirale, Color fondu, Color etincelles, Color nuage) {
    }
}
