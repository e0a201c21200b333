// Bouchon du serveur Paper (l'hôte) : les entités d'un monde (montures, bateaux, objets au sol), leurs passagers et leurs octets.
package siwa.myriade.bouchons.serveur;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import io.papermc.paper.entity.TeleportFlag;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

class EntiteBouchon implements Entity {

    final ServeurPaperBouchon serveur;
    private final EntityType type;
    private volatile UUID uuid;
    private volatile Location position;
    private volatile boolean apparue;
    private final List<EntiteBouchon> passagers = new CopyOnWriteArrayList<>();
    private volatile EntiteBouchon vehicule;
    ObjetsBouchon.Conteneur donnees = new ObjetsBouchon.Conteneur();

    EntiteBouchon(ServeurPaperBouchon serveur, EntityType type, UUID uuid, Location position) {
        this.serveur = serveur;
        this.type = type;
        this.uuid = uuid;
        this.position = position.clone();
    }

    /** Une entité de ce type, pas encore apparue. */
    static EntiteBouchon creer(ServeurPaperBouchon serveur, EntityType type, UUID uuid, Location ou) {
        return switch (type) {
            case DONKEY -> new Ane(serveur, uuid, ou);
            case OAK_CHEST_BOAT -> new BateauACoffre(serveur, uuid, ou);
            case ITEM -> new ObjetAuSol(serveur, uuid, ou, new ItemStack(org.bukkit.Material.AIR, 0));
            case PLAYER -> throw new IllegalArgumentException("Un joueur n'apparait qu'en se connectant");
            // Any other type gives a bare entity with none of that type's own interfaces, whereas
            // a real server returns for example a Horse for HORSE.
            default -> new EntiteBouchon(serveur, type, uuid, ou);
        };
    }

    /** Ses octets (UnsafeValues.serializeEntity) : type, uuid, position, données persistantes, contenu. */
    void ecrire(DataOutputStream sortie) throws IOException {
        // This field sequence is the stub's own layout, not the NBT-based bytes a real server
        // writes, so lire must read the same fields in this order.
        sortie.writeUTF(type.name());
        sortie.writeLong(uuid.getMostSignificantBits());
        sortie.writeLong(uuid.getLeastSignificantBits());
        Location ici = position;
        sortie.writeDouble(ici.getX());
        sortie.writeDouble(ici.getY());
        sortie.writeDouble(ici.getZ());
        sortie.writeFloat(ici.getYaw());
        sortie.writeFloat(ici.getPitch());
        donnees.ecrire(sortie);
        byte[] contenu = this instanceof org.bukkit.inventory.InventoryHolder coffre
                ? ItemStack.serializeItemsAsBytes(Arrays.asList(coffre.getInventory().getContents())) : new byte[0];
        sortie.writeBoolean(this instanceof Ane ane && ane.coffre);
        sortie.writeInt(contenu.length);
        sortie.write(contenu);
    }

    static EntiteBouchon lire(ServeurPaperBouchon serveur, DataInputStream entree, World monde, boolean garderUuid)
            throws IOException {
        EntityType type = EntityType.valueOf(entree.readUTF());
        UUID lu = new UUID(entree.readLong(), entree.readLong());
        Location ou = new Location(monde, entree.readDouble(), entree.readDouble(), entree.readDouble(),
                entree.readFloat(), entree.readFloat());
        EntiteBouchon entite = creer(serveur, type, garderUuid ? lu : UUID.randomUUID(), ou);
        entite.donnees = ObjetsBouchon.Conteneur.lire(entree);
        boolean coffre = entree.readBoolean();
        byte[] contenu = entree.readNBytes(entree.readInt());
        if (entite instanceof Ane ane) {
            ane.coffre = coffre;
        }
        if (contenu.length > 0 && entite instanceof org.bukkit.inventory.InventoryHolder porteur) {
            ItemStack[] objets = ItemStack.deserializeItemsFromBytes(contenu);
            for (int i = 0; i < objets.length && i < porteur.getInventory().getSize(); i++) {
                porteur.getInventory().setItem(i, objets[i]);
            }
        }
        return entite;
    }

    MondeBouchon monde() {
        return (MondeBouchon) position.getWorld();
    }

    /** Fait suivre ses passagers ; change de monde s'il le faut. */
    void deplacer(Location vers) {
        MondeBouchon avant = monde();
        position = vers.clone();
        if (apparue && avant != monde()) {
            avant.retirer(this);
            monde().ajouter(this);
        }
        passagers.forEach(passager -> passager.deplacer(vers));
    }

    /** Le joueur lance un événement de téléportation ; les autres entités passent. */
    void annoncerTeleportation(Location depart, Location arrivee) {
    }

    /** Sur le fil principal : comme Paper, une entité qui porte des passagers ne part qu'en les gardant. */
    boolean teleporter(Location vers, boolean garderPassagers) {
        if (!passagers.isEmpty() && !garderPassagers) {
            return false;
        }
        annoncerTeleportation(getLocation(), vers.clone());
        leaveVehicle();
        deplacer(vers);
        return true;
    }

    String decrire() {
        Location ici = position;
        return getType() + " " + uuid + " " + ici.getWorld().getName() + " " + ici.getX() + " " + ici.getY() + " "
                + ici.getZ() + " passagers : " + (passagers.isEmpty() ? "aucun"
                : passagers.stream().map(EntiteBouchon::nomCourt).collect(Collectors.joining(", ")));
    }

    String nomCourt() {
        return getType() + " " + uuid;
    }

    // --- Entity ---

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return position.clone();
    }

    @Override
    public World getWorld() {
        return position.getWorld();
    }

    @Override
    public boolean isValid() {
        return apparue;
    }

    @Override
    public void remove() {
        if (!apparue) {
            return;
        }
        apparue = false;
        passagers.forEach(EntiteBouchon::leaveVehicle);
        leaveVehicle();
        monde().retirer(this);
    }

    @Override
    public boolean spawnAt(Location ou) {
        if (apparue) {
            return false;
        }
        position = ou.clone();
        apparue = true;
        monde().ajouter(this);
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.copyOf(passagers);
    }

    @Override
    public boolean addPassenger(Entity passager) {
        EntiteBouchon monte = (EntiteBouchon) passager;
        if (monte == this || passagers.contains(monte) || !apparue || !monte.isValid()) {
            return false;
        }
        monte.leaveVehicle();
        monte.vehicule = this;
        monte.deplacer(getLocation());
        passagers.add(monte);
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicule;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicule != null;
    }

    @Override
    public boolean leaveVehicle() {
        EntiteBouchon porteur = vehicule;
        if (porteur == null) {
            return false;
        }
        porteur.passagers.remove(this);
        vehicule = null;
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location vers, PlayerTeleportEvent.TeleportCause cause,
                                                    TeleportFlag... drapeaux) {
        boolean garder = Arrays.asList(drapeaux).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS);
        if (serveur.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleporter(vers, garder));
        }
        CompletableFuture<Boolean> arrivee = new CompletableFuture<>();
        serveur.ordonnanceur.planifier(null, () -> arrivee.complete(teleporter(vers, garder)), 1, -1);
        return arrivee;
    }

    @Override
    public List<MetadataValue> getMetadata(String cle) {
        // Always empty, whatever was stored; a real server returns the values held under that key.
        return List.of();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return donnees;
    }

    /** Un âne : il peut porter un coffre. */
    static final class Ane extends EntiteBouchon implements ChestedHorse {
        boolean coffre;
        private final Inventory inventaire = new ObjetsBouchon.Inventaire(this, 17, null);

        Ane(ServeurPaperBouchon serveur, UUID uuid, Location ou) {
            super(serveur, EntityType.DONKEY, uuid, ou);
        }

        @Override
        public boolean isCarryingChest() {
            return coffre;
        }

        @Override
        public Inventory getInventory() {
            return inventaire;
        }
    }

    /** Un bateau à coffre, de 27 cases. */
    static final class BateauACoffre extends EntiteBouchon implements ChestBoat {
        private final Inventory inventaire = new ObjetsBouchon.Inventaire(this, 27, null);

        BateauACoffre(ServeurPaperBouchon serveur, UUID uuid, Location ou) {
            super(serveur, EntityType.OAK_CHEST_BOAT, uuid, ou);
        }

        @Override
        public Inventory getInventory() {
            return inventaire;
        }
    }

    /** Un objet posé au sol. */
    static final class ObjetAuSol extends EntiteBouchon implements Item {
        final ItemStack objet;

        ObjetAuSol(ServeurPaperBouchon serveur, UUID uuid, Location ou, ItemStack objet) {
            super(serveur, EntityType.ITEM, uuid, ou);
            this.objet = objet.clone();
        }

        @Override
        String decrire() {
            return super.decrire() + " objet : " + ObjetsBouchon.decrire(objet);
        }
    }
}
