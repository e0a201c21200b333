// Bouchon du serveur Paper (l'hôte) : un monde en mémoire : ses blocs (données, états), ses entités, ses particules et sons.
package siwa.myriade.bouchons.serveur;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class MondeBouchon implements World {

    /** Portée des particules montrées à tous, comme en jeu. */
    private static final double PORTEE_PARTICULES = 32;

    private final ServeurPaperBouchon serveur;
    private final String nom;
    private final UUID uid;
    private final Map<Position, DonneesBloc> blocs = new ConcurrentHashMap<>();
    private final Map<UUID, EntiteBouchon> entites = new ConcurrentHashMap<>();

    private record Position(int x, int y, int z) {
    }

    private record Troncon(int x, int z) implements Chunk {
    }

    MondeBouchon(ServeurPaperBouchon serveur, String nom) {
        this.serveur = serveur;
        this.nom = nom;
        this.uid = UUID.nameUUIDFromBytes(("monde:" + nom).getBytes(StandardCharsets.UTF_8));
    }

    void ajouter(EntiteBouchon entite) {
        entites.put(entite.getUniqueId(), entite);
    }

    void retirer(EntiteBouchon entite) {
        entites.remove(entite.getUniqueId());
    }

    /** `entites` : une ligne par entité de ce monde. */
    void lister() {
        if (entites.isEmpty()) {
            ServeurPaperBouchon.ecrire("entites : aucune dans " + nom);
        }
        entites.values().forEach(e -> ServeurPaperBouchon.ecrire("entite " + e.decrire()));
    }

    @Override
    public String getName() {
        return nom;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Location getSpawnLocation() {
        // Always this fixed point, whereas Paper gives the spawn point stored for the world.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new Bloc(x, y, z);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> presents = new ArrayList<>();
        entites.values().forEach(e -> {
            if (e instanceof Player joueur) {
                presents.add(joueur);
            }
        });
        return presents;
    }

    @Override
    public Item dropItem(Location ou, ItemStack objet) {
        EntiteBouchon.ObjetAuSol pose = new EntiteBouchon.ObjetAuSol(serveur, UUID.randomUUID(), ou, objet);
        pose.spawnAt(ou);
        return pose;
    }

    @Override
    public Item dropItemNaturally(Location ou, ItemStack objet) {
        ThreadLocalRandom hasard = ThreadLocalRandom.current();
        return dropItem(ou.clone().add(hasard.nextDouble(-0.25, 0.25), 0, hasard.nextDouble(-0.25, 0.25)), objet);
    }

    /** Le tronçon, « chargé » au tick suivant, comme Paper le rend sur le fil principal. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(Location ou) {
        CompletableFuture<Chunk> charge = new CompletableFuture<>();
        // Nothing is loaded here: the future always completes one tick later with a record that
        // holds only the chunk coordinates, so block x=37 gives chunk x=2 (37 >> 4).
        serveur.ordonnanceur.planifier(null, () -> charge.complete(new Troncon(ou.getBlockX() >> 4, ou.getBlockZ() >> 4)),
                1, -1);
        return charge;
    }

    @Override
    public <T> void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                                  double vitesse, T donnees) {
        for (Player joueur : getPlayers()) {
            if (joueur.getLocation().distanceSquared(ou) <= PORTEE_PARTICULES * PORTEE_PARTICULES) {
                joueur.spawnParticle(particule, ou, nombre, dx, dy, dz, vitesse, donnees, false);
            }
        }
    }

    @Override
    public void playSound(Location ou, String son, SoundCategory categorie, float volume, float hauteur) {
        // Only the sound name and its place reach each nearby player, and the category, volume and
        // pitch are dropped, whereas Paper sends the sound to the client with all of them.
        double portee = 16 * Math.max(1, volume);
        for (Player joueur : getPlayers()) {
            if (joueur.getLocation().distanceSquared(ou) <= portee * portee) {
                ((JoueurBouchon) joueur).noterSon(son, ou);
            }
        }
    }

    /** Une case ; ses données sont lues dans le monde à chaque appel. */
    private final class Bloc implements Block {
        private final Position position;

        Bloc(int x, int y, int z) {
            this.position = new Position(x, y, z);
        }

        @Override
        public World getWorld() {
            return MondeBouchon.this;
        }

        @Override
        public int getX() {
            return position.x();
        }

        @Override
        public int getY() {
            return position.y();
        }

        @Override
        public int getZ() {
            return position.z();
        }

        @Override
        public Location getLocation() {
            return new Location(MondeBouchon.this, getX(), getY(), getZ());
        }

        @Override
        public Material getType() {
            return ((DonneesBloc) getBlockData()).type();
        }

        @Override
        public BlockData getBlockData() {
            DonneesBloc donnees = blocs.get(position);
            return donnees == null ? DonneesBloc.lire("minecraft:air") : donnees.copie();
        }

        @Override
        public void setBlockData(BlockData donnees, boolean physique) {
            // The physique flag is ignored and no neighbour updates happen, unlike Paper, which
            // applies physics when the flag is true.
            DonneesBloc posees = ((DonneesBloc) donnees).copie();
            if (posees.type() == Material.AIR) {
                blocs.remove(position);
            } else {
                blocs.put(position, posees);
            }
        }

        @Override
        public BlockState getState() {
            DonneesBloc gardees = (DonneesBloc) getBlockData();
            return new BlockState() {
                @Override
                public Block getBlock() {
                    return Bloc.this;
                }

                @Override
                public int getY() {
                    return position.y();
                }

                @Override
                public boolean update(boolean force, boolean physique) {
                    if (!force && getType() != gardees.type()) {
                        return false;
                    }
                    setBlockData(gardees, physique);
                    return true;
                }
            };
        }
    }

    /** Les données d'un bloc : "minecraft:stone_stairs[facing=east,half=top]". */
    static class DonneesBloc implements BlockData {
        private static final Pattern FORME = Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_/.-]+)(?:\\[(.*)])?");
        private static final List<String> CAPS = List.of("north", "east", "south", "west");

        private final String cle;
        final TreeMap<String, String> proprietes;

        DonneesBloc(String cle, TreeMap<String, String> proprietes) {
            this.cle = cle;
            this.proprietes = proprietes;
        }

        static DonneesBloc lire(String texte) {
            // Any key that matches the pattern is accepted, and only the properties written in the
            // text are kept, whereas Bukkit rejects unknown blocks and fills every missing state
            // with its default; so "minecraft:stone_stairs" and the same key with facing=north
            // differ here but not in Bukkit.
            Matcher lu = FORME.matcher(texte.trim().toLowerCase(Locale.ROOT));
            if (!lu.matches()) {
                throw new IllegalArgumentException("Donnees de bloc illisibles : " + texte);
            }
            String cle = (lu.group(1) == null ? "minecraft" : lu.group(1)) + ":" + lu.group(2);
            TreeMap<String, String> proprietes = new TreeMap<>();
            if (lu.group(3) != null && !lu.group(3).isEmpty()) {
                for (String paire : lu.group(3).split(",")) {
                    String[] kv = paire.split("=", 2);
                    if (kv.length != 2 || kv[0].isBlank() || kv[1].isBlank()) {
                        throw new IllegalArgumentException("Propriete illisible : " + paire + " dans " + texte);
                    }
                    proprietes.put(kv[0].trim(), kv[1].trim());
                }
            }
            return nouvelles(cle, proprietes);
        }

        private static DonneesBloc nouvelles(String cle, TreeMap<String, String> proprietes) {
            if (cle.equals("minecraft:light") || cle.equals("minecraft:water") || cle.equals("minecraft:lava")) {
                proprietes.putIfAbsent("level", cle.equals("minecraft:light") ? "15" : "0");
                return new DonneesNiveau(cle, proprietes);
            }
            return new DonneesBloc(cle, proprietes);
        }

        DonneesBloc copie() {
            return nouvelles(cle, new TreeMap<>(proprietes));
        }

        /** Le type, s'il est parmi ceux du bouchon de Material ; null sinon. */
        Material type() {
            if (!cle.startsWith("minecraft:")) {
                return null;
            }
            try {
                return Material.valueOf(cle.substring("minecraft:".length()).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException inconnu) {
                return null;
            }
        }

        /** Tourne les directions (facing, côtés north/east/...), l'axe et la rotation sur 16. */
        @Override
        public void rotate(StructureRotation rotation) {
            int quarts = rotation.ordinal(); // NONE, 90, 180, 270 dans le sens des aiguilles
            if (quarts == 0) {
                return;
            }
            String facing = proprietes.get("facing");
            if (facing != null && CAPS.contains(facing)) {
                proprietes.put("facing", CAPS.get((CAPS.indexOf(facing) + quarts) % 4));
            }
            Map<String, String> cotes = new TreeMap<>();
            for (String cap : CAPS) {
                String valeur = proprietes.remove(cap);
                if (valeur != null) {
                    cotes.put(CAPS.get((CAPS.indexOf(cap) + quarts) % 4), valeur);
                }
            }
            proprietes.putAll(cotes);
            String axe = proprietes.get("axis");
            if (quarts % 2 == 1 && axe != null && !axe.equals("y")) {
                proprietes.put("axis", axe.equals("x") ? "z" : "x");
            }
            String tour = proprietes.get("rotation");
            if (tour != null && tour.matches("\\d+")) {
                proprietes.put("rotation", String.valueOf((Integer.parseInt(tour) + 4 * quarts) % 16));
            }
        }

        @Override
        public boolean equals(Object autre) {
            return autre instanceof DonneesBloc d && d.toString().equals(toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            if (proprietes.isEmpty()) {
                return cle;
            }
            StringBuilder texte = new StringBuilder(cle).append('[');
            proprietes.forEach((k, v) -> texte.append(k).append('=').append(v).append(','));
            texte.setCharAt(texte.length() - 1, ']');
            return texte.toString();
        }
    }

    /** Lumière et liquides : un niveau de 0 à 15. */
    static final class DonneesNiveau extends DonneesBloc implements Levelled {
        DonneesNiveau(String cle, TreeMap<String, String> proprietes) {
            super(cle, proprietes);
        }

        @Override
        public void setLevel(int niveau) {
            if (niveau < 0 || niveau > getMaximumLevel()) {
                throw new IllegalArgumentException("Niveau hors de 0.." + getMaximumLevel() + " : " + niveau);
            }
            proprietes.put("level", String.valueOf(niveau));
        }

        @Override
        public int getMaximumLevel() {
            return 15;
        }
    }
}
