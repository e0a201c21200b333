// Bouchon du serveur Paper (l'hôte) : un joueur connecté ; ce qu'il reçoit s'écrit sur stdout, préfixé de son pseudo.
package siwa.myriade.bouchons.serveur;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import siwa.myriade.myriade.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import siwa.myriade.myriade.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;

final class JoueurBouchon extends EntiteBouchon implements Player {

    private static final ChatRenderer RENDU_PAR_DEFAUT = (source, nom, message, spectateur) ->
            Component.text("<").append(nom).append(Component.text("> ")).append(message);
    private static final int SONS_GARDES = 50;

    private final String pseudo;
    private final ObjetsBouchon.InventaireJoueur inventaire = new ObjetsBouchon.InventaireJoueur();
    private final Set<ProfileProperty> proprietes = new LinkedHashSet<>();
    private volatile Inventory ouvert;
    private volatile GameMode mode = GameMode.SURVIVAL;
    private volatile boolean enPartance;
    // Ce qu'il a reçu et que la console montre sur demande (recu, tab).
    private final Deque<String> sons = new ArrayDeque<>();
    private final Map<String, Integer> particules = new LinkedHashMap<>();
    private final Map<String, String> blocs = new LinkedHashMap<>();
    private final Map<UUID, String> lignesTab = new LinkedHashMap<>();

    JoueurBouchon(ServeurPaperBouchon serveur, String pseudo, UUID uuid, Location ou, ObjetsBouchon.Conteneur donnees) {
        super(serveur, EntityType.PLAYER, uuid, ou);
        this.pseudo = pseudo;
        this.donnees = donnees;
        spawnAt(ou);
    }

    // --- Données gardées entre les connexions (saveData) ---

    private static File fichier(ServeurPaperBouchon serveur, UUID uuid) {
        return new File(serveur.dossier, "world/playerdata/" + uuid + ".dat");
    }

    static ObjetsBouchon.Conteneur lireDonnees(ServeurPaperBouchon serveur, UUID uuid) {
        File lu = fichier(serveur, uuid);
        if (lu.exists()) {
            try (DataInputStream entree = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(lu.toPath())))) {
                return ObjetsBouchon.Conteneur.lire(entree);
            } catch (IOException | RuntimeException illisible) {
                ServeurPaperBouchon.JOURNAL.log(Level.WARNING, "Donnees illisibles : " + lu, illisible);
            }
        }
        return new ObjetsBouchon.Conteneur();
    }

    @Override
    public void saveData() {
        File vers = fichier(serveur, getUniqueId());
        try {
            ByteArrayOutputStream octets = new ByteArrayOutputStream();
            try (DataOutputStream sortie = new DataOutputStream(octets)) {
                donnees.ecrire(sortie);
            }
            Files.createDirectories(vers.getParentFile().toPath());
            Files.write(vers.toPath(), octets.toByteArray());
        } catch (IOException echec) {
            ServeurPaperBouchon.JOURNAL.log(Level.WARNING, "Impossible d'ecrire " + vers, echec);
        }
    }

    // --- Ce que fait le client (mots de la console) ---

    /** Un pas : PlayerMoveEvent ; en selle, c'est la monture qui avance, sans événement (le plugin sonde les cavaliers). */
    void marcher(Location vers) {
        if (getVehicle() instanceof EntiteBouchon monture) {
            monture.deplacer(vers);
            return;
        }
        PlayerMoveEvent pas = new PlayerMoveEvent(this, getLocation(), vers);
        serveur.gestionnaire.callEvent(pas);
        // A cancelled event still moves the player to getTo(); a real server sends the player back
        // to the starting location.
        deplacer(pas.getTo());
    }

    @Override
    void annoncerTeleportation(Location depart, Location arrivee) {
        serveur.gestionnaire.callEvent(new PlayerTeleportEvent(this, depart, arrivee));
    }

    void monter(EntityType type) {
        EntiteBouchon monture = EntiteBouchon.creer(serveur, type, UUID.randomUUID(), getLocation());
        monture.spawnAt(getLocation());
        monture.addPassenger(this);
    }

    void changerDeMode(GameMode nouveau) {
        serveur.gestionnaire.callEvent(new PlayerGameModeChangeEvent(this, nouveau));
        // The mode changes even when the event is cancelled, unlike a real server, which then
        // keeps the old mode.
        mode = nouveau;
    }

    /** Un clic dans la vue : les cases de l'inventaire ouvert d'abord, puis les siennes (rangées, puis barre). */
    void cliquer(int caseBrute) {
        InventoryView vue = getOpenInventory();
        Inventory haut = vue.getTopInventory();
        Inventory clique = null;
        int caseLocale = caseBrute;
        // With nothing open, the raw slot is used directly as the player-inventory index, whereas
        // a real server's default view puts the crafting and armor slots first.
        if (haut == inventaire) {
            clique = caseBrute >= 0 && caseBrute < inventaire.getSize() ? inventaire : null;
        } else if (caseBrute >= 0 && caseBrute < haut.getSize()) {
            clique = haut;
        } else if (caseBrute >= haut.getSize() && caseBrute < haut.getSize() + 36) {
            clique = inventaire;
            int bas = caseBrute - haut.getSize();
            caseLocale = bas < 27 ? bas + 9 : bas - 27;
        }
        InventoryClickEvent clic = new InventoryClickEvent(vue, clique, caseBrute, caseLocale,
                clique == null ? null : clique.getItem(caseLocale));
        // The event is only fired: no item moves whatever its outcome, while a real server
        // performs the click unless the event is cancelled.
        serveur.gestionnaire.callEvent(clic);
    }

    void montrerInventaires() {
        Inventory haut = getOpenInventory().getTopInventory();
        if (haut != inventaire) {
            ObjetsBouchon.Inventaire ouvertLa = (ObjetsBouchon.Inventaire) haut;
            ServeurPaperBouchon.ecrire(pseudo + " [inventaire ouvert] " + ServeurPaperBouchon.texte(ouvertLa.titre)
                    + " (" + haut.getSize() + " cases) : " + ouvertLa.decrire());
        }
        ServeurPaperBouchon.ecrire(pseudo + " [inventaire] " + inventaire.decrire());
    }

    synchronized void montrerRecu() {
        sons.forEach(son -> ServeurPaperBouchon.ecrire(pseudo + " [son] " + son));
        particules.forEach((p, n) -> ServeurPaperBouchon.ecrire(pseudo + " [particules] " + p + " x" + n));
        blocs.forEach((ou, bloc) -> ServeurPaperBouchon.ecrire(pseudo + " [bloc] " + ou + " = " + bloc));
        lignesTab.forEach((uuid, ligne) -> ServeurPaperBouchon.ecrire(pseudo + " [tab] " + uuid + " " + ligne));
        ServeurPaperBouchon.ecrire(pseudo + " [recu] " + sons.size() + " son(s), " + particules.size()
                + " sorte(s) de particules, " + blocs.size() + " bloc(s), " + lignesTab.size() + " ligne(s) de tab");
    }

    /** Ses lignes de tab : les joueurs de ce serveur, puis celles que le plugin a ajoutées (listées). */
    synchronized void montrerTab() {
        Set<String> noms = new LinkedHashSet<>();
        serveur.joueurs.forEach(j -> noms.add(j.getName()));
        lignesTab.values().stream().filter(l -> !l.contains("(cachee)")).map(l -> l.split(" ", 2)[0])
                .forEach(noms::add);
        ServeurPaperBouchon.ecrire("tab " + pseudo + " : " + String.join(", ", noms));
    }

    /** Les paquets du bouchon de PacketEvents : lignes de tab ajoutées, modifiées, retirées. */
    synchronized void recevoirPaquet(Object paquet) {
        if (paquet instanceof WrapperPlayServerPlayerInfoUpdate maj) {
            boolean ajout = maj.actions().contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER);
            for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo info : maj.entries()) {
                UUID uuid = info.profile().uuid();
                if (ajout || lignesTab.containsKey(uuid)) {
                    lignesTab.put(uuid, info.profile().name()
                            + (info.displayName() == null ? "" : " \"" + ServeurPaperBouchon.texte(info.displayName()) + "\"")
                            + (info.listed() ? "" : " (cachee)"));
                }
            }
        } else if (paquet instanceof WrapperPlayServerPlayerInfoRemove retrait) {
            retrait.profileIds().forEach(lignesTab::remove);
        }
    }

    synchronized void noterParticule(Particle particule, Location ou, int nombre) {
        particules.merge(particule + " a " + ou.getWorld().getName() + " " + ou.getBlockX() + " " + ou.getBlockY()
                + " " + ou.getBlockZ(), nombre, Integer::sum);
    }

    synchronized void noterSon(String son, Location ou) {
        if (sons.size() == SONS_GARDES) {
            sons.removeFirst();
        }
        sons.addLast(son + " a " + ou.getBlockX() + " " + ou.getBlockY() + " " + ou.getBlockZ());
    }

    void quitterLeMonde() {
        closeInventory();
        getPassengers().forEach(passager -> ((EntiteBouchon) passager).leaveVehicle());
        leaveVehicle();
        monde().retirer(this);
    }

    /** Une ligne tapée : commande si elle commence par /, sinon du tchat. */
    boolean performCommand(String ligne) {
        return serveur.executerCommande(this, ligne);
    }

    // --- Player ---

    @Override
    public String getName() {
        return pseudo;
    }

    @Override
    public Server getServer() {
        return serveur;
    }

    @Override
    public boolean isOnline() {
        return serveur.joueurs.contains(this);
    }

    @Override
    public boolean isValid() {
        return isOnline();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Un joueur ne se retire pas : il se deconnecte");
    }

    @Override
    public boolean hasPermission(String nom) {
        return serveur.gestionnaire.aLaPermission(nom, serveur.ops.contains(getUniqueId()),
                serveur.accordees.getOrDefault(getUniqueId(), Map.of()));
    }

    @Override
    public void sendMessage(Component message) {
        Arrays.stream(ServeurPaperBouchon.texte(message).split("\n", -1))
                .forEach(ligne -> ServeurPaperBouchon.ecrire(pseudo + " > " + ligne));
    }

    @Override
    public void sendActionBar(Component message) {
        ServeurPaperBouchon.ecrire(pseudo + " [barre] " + ServeurPaperBouchon.texte(message));
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return () -> proprietes;
    }

    @Override
    public boolean isSneaking() {
        // Always false, whatever the client does, unlike a real player, whose crouching state is
        // reported.
        return false;
    }

    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
            return;
        }
        Set<Audience> spectateurs = new LinkedHashSet<>(serveur.joueurs);
        spectateurs.add(serveur.console);
        AsyncChatEvent tchat = new AsyncChatEvent(this, spectateurs, RENDU_PAR_DEFAUT, Component.text(message));
        serveur.gestionnaire.callEvent(tchat);
        if (!tchat.isCancelled()) {
            Component nom = Component.text(pseudo);
            tchat.viewers().forEach(spectateur ->
                    spectateur.sendMessage(tchat.renderer().render(this, nom, tchat.message(), spectateur)));
        }
    }

    /** Le client part vers l'autre serveur ; la connexion se ferme au tick suivant. */
    @Override
    public void transfer(String hote, int port) {
        if (enPartance || !isOnline()) {
            return;
        }
        enPartance = true;
        ServeurPaperBouchon.ecrire(pseudo + " transfere vers " + hote + ":" + port);
        serveur.ordonnanceur.planifier(null, () -> serveur.deconnecter(this), 1, -1);
    }

    @Override
    public void playSound(Location ou, Sound son, float volume, float hauteur) {
        noterSon(son.getKey().asString(), ou);
    }

    @Override
    public synchronized void sendBlockChange(Location ou, BlockData donnees) {
        blocs.put(ou.getWorld().getName() + " " + ou.getBlockX() + " " + ou.getBlockY() + " " + ou.getBlockZ(),
                donnees.toString());
    }

    @Override
    public <T> void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                                  double vitesse, T donnees, boolean force) {
        if (donnees != null && !particule.getDataType().isInstance(donnees)
                || donnees == null && particule.getDataType() != Void.class) {
            throw new IllegalArgumentException("Donnees de " + particule + " : " + particule.getDataType().getSimpleName()
                    + " attendu");
        }
        noterParticule(particule, ou, nombre);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventaire;
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory haut = ouvert;
        return new ObjetsBouchon.Vue(haut == null ? inventaire : haut);
    }

    @Override
    public InventoryView openInventory(Inventory inventaireOuvert) {
        // No InventoryOpenEvent is fired and the previous inventory gets no InventoryCloseEvent,
        // unlike a real server, where the open can also be cancelled.
        ouvert = inventaireOuvert;
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        // Fires no InventoryCloseEvent, unlike a real server.
        ouvert = null;
    }

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    @Override
    String nomCourt() {
        return pseudo;
    }

    @Override
    String decrire() {
        return super.decrire() + " (joueur " + pseudo + ")";
    }

    @Override
    public String toString() {
        return "JoueurBouchon{" + pseudo + "}";
    }
}
