/*
 * Plays the configured particles and sounds for a player's departure, arrival and spectator
 * switches, and for a zaap's activation, which also briefly lights the air around the zaap. Each
 * public method checks a server-wide toggle, read from the supplier on every call, before handing
 * off to jouer. On activation, the centre comes from the whirlwind registry when it supplies one.
 * Nearby players then receive client-side light blocks, and a scheduled task sends the real blocks
 * back after the same duration.
 */
package siwa.myriade.myriade.services.effets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.configuration.ConfigurationEffets;
import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.zaaps.IZaapsService;

/**
 * L'exécution des effets visuels et sonores du transport et des zaaps.
 */
public final class EffetsService implements IEffetsService {

    /**
     * Raises each effect from the feet to about mid-body.
     */
    private static final double MI_HAUTEUR = 0.9;
    /**
     * Radius in blocks within which players see the temporary light; it is compared squared, so 48
     * gives 2304.
     */
    private static final int DISTANCE_LUEUR = 48;
    /**
     * Caps how many air cells are lit per activation, which bounds the block changes sent to each
     * player.
     */
    private static final int CASES_DE_LUEUR_MAX = 24;

    private final Server serveur;
    private final ConfigurationEffets configuration;
    /**
     * The supplier is read at each call, so changed server settings apply without rebuilding the
     * service.
     */
    private final Supplier<EffetsServeur> effets;
    private final IZaapsService zaaps;
    /**
     * May be null; activerZaap wraps it in an Optional before use.
     */
    private final TourbillonsZaaps tourbillons;
    private final IPlanificateur planificateur;
    private final IJournal journal;

    public EffetsService(Server serveur, ConfigurationEffets configuration,
            Supplier<EffetsServeur> effets,
            IZaapsService zaaps, TourbillonsZaaps tourbillons, IPlanificateur planificateur, IJournal journal) {
        this.serveur = serveur;
        this.configuration = configuration;
        this.effets = effets;
        this.zaaps = zaaps;
        this.tourbillons = tourbillons;
        this.planificateur = planificateur;
        this.journal = journal;
    }

    @Override
    public void depart(Player joueur) {
        // Players in spectator mode get no departure effect, whatever the toggle says.
        if (joueur.getGameMode() == GameMode.SPECTATOR || !effets.get().depart()) {
            return;
        }
        jouer(configuration.depart(), joueur.getLocation(), "depart de " + joueur.getName());
    }

    @Override
    public void arrivee(Player joueur) {
        if (joueur.getGameMode() == GameMode.SPECTATOR || !effets.get().arrivee()) {
            return;
        }
        jouer(configuration.arrivee(), joueur.getLocation(), "arrivee de " + joueur.getName());
    }

    @Override
    public void disparition(Location ou) {
        // Uses the departure event's configuration but is gated by the spectator toggle, not the
        // departure one.
        if (!effets.get().spectateur()) {
            return;
        }
        jouer(configuration.depart(), ou, "passage en spectateur");
    }

    @Override
    public void apparition(Location ou) {
        if (!effets.get().spectateur()) {
            return;
        }
        jouer(configuration.arrivee(), ou, "sortie du mode spectateur");
    }

    @Override
    public void activerZaap(int idZaap) {
        final var reglages = effets.get();
        if (!reglages.illumination()) {
            return;
        }

        final Optional<Zaap> zaap = zaaps.parId(idZaap);
        // A zaap with no detection zone gets neither sound nor light.
        if (zaap.isEmpty() || zaap.get().zone() == null) {
            return;
        }

        final World monde = serveur.getWorld(zaap.get().monde());
        if (monde == null) {
            return;
        }

        final int duree = reglages.dureeIlluminationTicks();
        // The whirlwind's location is used when the registry exists and activer returns one;
        // otherwise the centre falls back to the floor centre of the zone.
        final Location centre = Optional.ofNullable(tourbillons)
                .flatMap(tourbillons -> tourbillons.activer(idZaap, duree))
                .orElseGet(() -> centreDe(monde, zaap.get().zone()));

        jouer(configuration.activation(), centre, "activation du zaap " + zaap.get().nom());
        illuminer(monde, zaap.get().zone(), centre, duree);
    }

    private void jouer(ConfigurationEffets.Evenement evenement, Location ou, String motif) {
        // Disabled events, null locations and locations without a world are ignored silently.
        if (!evenement.joue() || ou == null || ou.getWorld() == null) {
            return;
        }

        // La ligne n'est assemblée que si le journal la demande.
        journal.debug(CategorieDebug.ZAAPS, () -> "Effet : " + motif + " en " + ou.getWorld().getName()
                + " " + ou.getBlockX() + " " + ou.getBlockY() + " " + ou.getBlockZ() + ".");

        final World monde = ou.getWorld();
        final Location corps = ou.clone().add(0.0, MI_HAUTEUR, 0.0);
        for (ConfigurationEffets.Nuee nuee : evenement.particules()) {
            monde.spawnParticle(nuee.particule(), corps, nuee.quantite(),
                    nuee.dx(), nuee.dy(), nuee.dz(), nuee.vitesse());
        }

        // With sounds off, particles still show; this toggle only skips the sound loop.
        if (!effets.get().sons()) {
            return;
        }

        for (ConfigurationEffets.Son son : evenement.sons()) {
            monde.playSound(corps, son.cle(), SoundCategory.PLAYERS, son.volume(), son.hauteur());
        }
    }

    private void illuminer(World monde, ZoneDeDetection zone, Location centre, int duree) {
        final List<Block> cases = new ArrayList<>();
        // The scan reaches one block past the zone on x and z and one above its top, but not below
        // its floor. Every loop stops at 24 cells, so the x, y, z order decides which cells are
        // kept.
        for (int x = zone.min().x() - 1; x <= zone.max().x() + 1 && cases.size() < CASES_DE_LUEUR_MAX; x++) {
            for (int y = zone.min().y(); y <= zone.max().y() + 1 && cases.size() < CASES_DE_LUEUR_MAX; y++) {
                for (int z = zone.min().z() - 1; z <= zone.max().z() + 1 && cases.size() < CASES_DE_LUEUR_MAX; z++) {
                    final Block bloc = monde.getBlockAt(x, y, z);
                    // Only air and cave air are lit, so no solid block is visually replaced.
                    if (bloc.getType() == Material.AIR || bloc.getType() == Material.CAVE_AIR) {
                        cases.add(bloc);
                    }
                }
            }
        }
        if (cases.isEmpty()) {
            return;
        }

        final BlockData lumiere = serveur.createBlockData(Material.LIGHT);
        // Sets the light to its highest level when the data is levelled.
        if (lumiere instanceof Levelled niveau) {
            niveau.setLevel(niveau.getMaximumLevel());
        }

        // The recipients are fixed here. Players who come near later see no light, and only these
        // players get the restore.
        final List<Player> proches = monde.getPlayers().stream()
                .filter(joueur -> joueur.getLocation().distanceSquared(centre) <= DISTANCE_LUEUR * DISTANCE_LUEUR)
                .toList();
        for (Player joueur : proches) {
            for (Block bloc : cases) {
                joueur.sendBlockChange(bloc.getLocation(), lumiere);
            }
        }

        // Ticks become milliseconds at 50 per tick, so 100 ticks gives 5000 ms.
        planificateur.apres(Duration.ofMillis(duree * 50L), () -> {
            for (Player joueur : proches) {
                // Players who went offline or changed world are skipped.
                if (!joueur.isOnline() || !joueur.getWorld().equals(monde)) {
                    continue;
                }
                for (Block bloc : cases) {
                    // Sends the block's data as it is at restore time, so any change made
                    // meanwhile shows.
                    joueur.sendBlockChange(bloc.getLocation(), bloc.getBlockData());
                }
            }
        });
    }

    /**
     * Adds 1 because max is inclusive: min x 10 and max x 12 give (10 + 12 + 1) / 2 = 11.5, the
     * middle of blocks 10 to 12. The height stays at the zone floor.
     */
    private static Location centreDe(World monde, ZoneDeDetection zone) {
        return new Location(monde,
                (zone.min().x() + zone.max().x() + 1) / 2.0,
                zone.min().y(),
                (zone.min().z() + zone.max().z() + 1) / 2.0);
    }
}
