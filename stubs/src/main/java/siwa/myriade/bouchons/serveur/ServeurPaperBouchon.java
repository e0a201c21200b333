// Bouchon du serveur Paper (l'hôte) : démarre, charge le plugin depuis son jar, tient joueurs, mondes et réglages.
package siwa.myriade.bouchons.serveur;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.geyser.api.GeyserApi;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import siwa.myriade.myriade.libs.packetevents.api.manager.player.PlayerManager;

/**
 * Usage : --dossier DIR --plugin JAR [--port N] [--nom NOM] [--placeholderapi] [--geyser].
 * La console (stdin) fait le client : voir ConsoleBouchon ; tout s'écrit sur stdout, une ligne à la fois.
 */
public final class ServeurPaperBouchon implements Server, Server.Spigot {

    static final Logger JOURNAL = Logger.getLogger("serveur");
    private static final PrintStream SORTIE = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            StandardCharsets.UTF_8);

    final File dossier;
    final int port;
    private final String nom;
    private final boolean placeholderApi;
    private final boolean geyser;
    private final Properties proprietes = new Properties();
    private final YamlConfiguration spigotYml;
    private final YamlConfiguration paperYml;
    final OrdonnanceurBouchon ordonnanceur = new OrdonnanceurBouchon();
    final GestionnairePluginsBouchon gestionnaire = new GestionnairePluginsBouchon(this);
    final ObjetsBouchon objets = new ObjetsBouchon(this);
    final ConsoleBouchon console = new ConsoleBouchon(this);
    private final MondeBouchon monde;
    final List<JoueurBouchon> joueurs = new CopyOnWriteArrayList<>();
    /** Ce qui reste d'un pseudo entre ses connexions : données persistantes, op, permissions accordées. */
    final Map<UUID, ObjetsBouchon.Conteneur> donneesJoueurs = new ConcurrentHashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    final Map<UUID, Map<String, Boolean>> accordees = new ConcurrentHashMap<>();
    final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    JavaPlugin plugin;

    private ServeurPaperBouchon(File dossier, int port, String nom, boolean placeholderApi, boolean geyser) {
        this.dossier = dossier;
        this.port = port;
        this.nom = nom;
        this.placeholderApi = placeholderApi;
        this.geyser = geyser;
        File fichier = new File(dossier, "server.properties");
        if (fichier.exists()) {
            try (InputStream flux = new FileInputStream(fichier)) {
                proprietes.load(flux);
            } catch (IOException illisible) {
                JOURNAL.log(Level.WARNING, "server.properties illisible", illisible);
            }
        }
        spigotYml = lireYaml(new File(dossier, "spigot.yml"));
        paperYml = lireYaml(new File(dossier, "config/paper-global.yml"));
        monde = new MondeBouchon(this, "world");
    }

    public static void main(String[] args) throws Exception {
        File dossier = new File(".");
        File jar = null;
        int port = 25565;
        String nom = "paper";
        boolean papi = false;
        boolean geyser = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dossier" -> dossier = new File(args[++i]);
                case "--plugin" -> jar = new File(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--nom" -> nom = args[++i];
                case "--placeholderapi" -> papi = true;
                case "--geyser" -> geyser = true;
                default -> throw new IllegalArgumentException("Argument inconnu : " + args[i]);
            }
        }
        if (jar == null) {
            System.err.println("Usage : ServeurPaperBouchon --dossier DIR --plugin JAR [--port N] [--nom NOM]"
                    + " [--placeholderapi] [--geyser]");
            System.exit(2);
        }
        System.setOut(SORTIE);
        brancherLeJournal();
        ServeurPaperBouchon serveur = new ServeurPaperBouchon(dossier.getAbsoluteFile(), port, nom, papi, geyser);
        File plugin = jar.getAbsoluteFile();
        serveur.ordonnanceur.demarrer(() -> serveur.demarrer(plugin));
    }

    /** Sur le fil principal, avant le premier tick : pose le serveur, charge et active le plugin. */
    private void demarrer(File jar) {
        Bukkit.setServer(this);
        PlayerManager.livraison = (joueur, paquet) -> ((JoueurBouchon) joueur).recevoirPaquet(paquet);
        if (geyser) {
            installerGeyser();
        }
        JOURNAL.info("Demarrage de " + nom + " " + getMinecraftVersion() + " dans " + dossier);
        try {
            URLClassLoader chargeur = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    ServeurPaperBouchon.class.getClassLoader());
            URL yml = chargeur.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("plugin.yml absent de " + jar);
            }
            Map<String, Object> description;
            try (InputStream flux = yml.openStream()) {
                description = new Yaml(new SafeConstructor(new LoaderOptions())).load(flux);
            }
            String principale = String.valueOf(description.get("main"));
            JavaPlugin charge = (JavaPlugin) Class.forName(principale, true, chargeur).getDeclaredConstructor()
                    .newInstance();
            charge.init(this, description, new File(dossier, "plugins/" + description.get("name")), chargeur);
            plugin = charge;
            JOURNAL.info("Chargement de " + charge.getName() + " " + charge.getDescription().getVersion());
            charge.onLoad();
            charge.getDescription().getPermissions().forEach(permission -> {
                if (gestionnaire.getPermission(permission.getName()) == null) {
                    gestionnaire.addPermission(permission);
                }
            });
            JOURNAL.info("Activation de " + charge.getName());
            charge.setEnabled(true);
            try {
                charge.onEnable();
            } catch (RuntimeException | LinkageError panne) {
                charge.getLogger().log(Level.SEVERE, "Erreur a l'activation de " + charge.getName(), panne);
                desactiver();
            }
        } catch (Exception echec) {
            JOURNAL.log(Level.SEVERE, "Impossible de charger le plugin " + jar, echec);
        }
        JOURNAL.info("Pret (port " + port + ")");
        console.ecouter();
    }

    private void desactiver() {
        JavaPlugin actif = plugin;
        if (actif == null || !actif.isEnabled()) {
            return;
        }
        JOURNAL.info("Desactivation de " + actif.getName());
        actif.setEnabled(false);
        try {
            actif.onDisable();
        } catch (RuntimeException | LinkageError panne) {
            actif.getLogger().log(Level.SEVERE, "Erreur a la desactivation de " + actif.getName(), panne);
        }
        // Ce que le plugin a laisse inscrit lui-meme, avant que le serveur ne nettoie derriere lui.
        gestionnaire.listerServices();
        ordonnanceur.annulerTout(actif);
        org.bukkit.event.HandlerList.unregisterAll(actif);
        gestionnaire.unregisterAll(actif);
    }

    /** `stop` : le plugin est désactivé, puis les joueurs expulsés, puis le processus s'arrête. */
    void arreter() {
        JOURNAL.info("Arret du serveur");
        desactiver();
        joueurs.forEach(joueur -> expulser(joueur, "Serveur arrete"));
        Bukkit.setServer(null);
        SORTIE.flush();
        System.exit(0);
    }

    private void installerGeyser() {
        GeyserApi.setApi(new GeyserApi() {
            @Override
            public boolean isBedrockPlayer(UUID joueur) {
                return bedrock.contains(joueur);
            }

            @Override
            public boolean transfer(UUID joueur, String adresse, int port) {
                JoueurBouchon present = (JoueurBouchon) getPlayer(joueur);
                if (present == null || !bedrock.contains(joueur)) {
                    return false;
                }
                present.transfer(adresse, port);
                return true;
            }
        });
        FloodgateApi.setInstance(new FloodgateApi() {
            @Override
            public boolean isFloodgatePlayer(UUID joueur) {
                return bedrock.contains(joueur);
            }

            @Override
            public FloodgatePlayer getPlayer(UUID joueur) {
                return isFloodgatePlayer(joueur) ? (adresse, port) -> GeyserApi.api().transfer(joueur, adresse, port)
                        : null;
            }
        });
    }

    // --- Joueurs ---

    static UUID uuidDe(String pseudo) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + pseudo).getBytes(StandardCharsets.UTF_8));
    }

    /** Hors du fil principal : la pré-connexion ; puis, sur le fil principal, l'entrée au spawn. */
    void rejoindre(String pseudo, boolean transfere, String adresse, boolean bedrockJoueur) {
        UUID uuid = uuidDe(pseudo);
        if (getPlayer(uuid) != null) {
            JOURNAL.warning(pseudo + " est deja connecte");
            return;
        }
        gestionnaire.callEvent(new AsyncPlayerPreLoginEvent(pseudo, uuid, adresse, transfere));
        ordonnanceur.attendreSurLeFilPrincipal(() -> {
            if (bedrockJoueur) {
                bedrock.add(uuid);
            } else {
                bedrock.remove(uuid);
            }
            JoueurBouchon joueur = new JoueurBouchon(this, pseudo, uuid, monde.getSpawnLocation(),
                    donneesJoueurs.computeIfAbsent(uuid, u -> JoueurBouchon.lireDonnees(this, u)));
            joueurs.add(joueur);
            JOURNAL.info(pseudo + " a rejoint le serveur par " + adresse + (transfere ? ", transfere" : "")
                    + (bedrockJoueur ? ", Bedrock" : ""));
            gestionnaire.callEvent(new PlayerJoinEvent(joueur));
        });
    }

    /** Sur le fil principal : PlayerQuitEvent, puis le joueur quitte son monde et sa monture ; ses données sont écrites. */
    void deconnecter(JoueurBouchon joueur) {
        if (!joueurs.contains(joueur)) {
            return;
        }
        gestionnaire.callEvent(new PlayerQuitEvent(joueur));
        joueurs.remove(joueur);
        joueur.quitterLeMonde();
        joueur.saveData(); // comme Paper, les données du joueur s'écrivent quand il part
        JOURNAL.info(joueur.getName() + " a quitte le serveur");
    }

    void expulser(JoueurBouchon joueur, String raison) {
        ecrire(joueur.getName() + " expulse : " + raison);
        deconnecter(joueur);
    }

    JoueurBouchon joueur(String pseudo) {
        return (JoueurBouchon) getPlayerExact(pseudo);
    }

    /** Un client demande l'état du serveur : PaperServerListPingEvent, puis ce qu'il verrait. */
    String ping() {
        List<PaperServerListPingEvent.ListedPlayerInfo> apercu = new ArrayList<>();
        joueurs.forEach(j -> apercu.add(new PaperServerListPingEvent.ListedPlayerInfo(j.getName(), j.getUniqueId())));
        PaperServerListPingEvent ping = new PaperServerListPingEvent(joueurs.size(), false, apercu);
        gestionnaire.callEvent(ping);
        return "ping : " + ping.getNumPlayers() + "/" + getMaxPlayers() + " : " + ping.getListedPlayers().stream()
                .map(PaperServerListPingEvent.ListedPlayerInfo::name).collect(Collectors.joining(", "));
    }

    /** Exécute une ligne de commande (sans barre oblique) pour cet émetteur ; faux si elle est inconnue. */
    boolean executerCommande(CommandSender emetteur, String ligne) {
        String[] mots = ligne.trim().split(" ");
        String etiquette = mots[0].toLowerCase(Locale.ROOT);
        if (plugin != null && etiquette.startsWith(plugin.getName().toLowerCase(Locale.ROOT) + ":")) {
            etiquette = etiquette.substring(etiquette.indexOf(':') + 1);
        }
        PluginCommand commande = plugin == null ? null : plugin.getCommands().get(etiquette);
        if (commande == null) {
            emetteur.sendMessage(Component.text("Commande inconnue : " + mots[0] + "."));
            return false;
        }
        String[] arguments = java.util.Arrays.copyOfRange(mots, 1, mots.length);
        try {
            commande.execute(emetteur, etiquette, arguments);
        } catch (RuntimeException | LinkageError panne) {
            plugin.getLogger().log(Level.SEVERE, "Erreur non geree en executant la commande '" + ligne
                    + "' de " + plugin.getName(), panne);
            emetteur.sendMessage(Component.text("Une erreur interne est survenue en executant cette commande."));
        }
        return true;
    }

    /** Les propositions pour le dernier mot de la ligne (vide en fin de ligne : un mot à commencer). */
    List<String> completer(CommandSender emetteur, String ligne) {
        String[] mots = ligne.split(" ", -1);
        PluginCommand commande = plugin == null ? null : plugin.getCommands().get(mots[0].toLowerCase(Locale.ROOT));
        if (commande == null || mots.length < 2) {
            return List.of();
        }
        return commande.tabComplete(emetteur, mots[0], java.util.Arrays.copyOfRange(mots, 1, mots.length));
    }

    // --- Sortie et journal ---

    /** Une ligne sur stdout, écrite d'un bloc (les fils ne s'y mêlent pas). */
    static void ecrire(String ligne) {
        synchronized (SORTIE) {
            SORTIE.println(ligne);
        }
    }

    static String texte(Component composant) {
        return composant == null ? "" : PlainTextComponentSerializer.plainText().serialize(composant);
    }

    /** Le journal java.util.logging sur stdout : "[INFO] [nom du logger] message", puis la pile éventuelle. */
    private static void brancherLeJournal() {
        LogManager.getLogManager().reset();
        Logger racine = Logger.getLogger("");
        racine.setLevel(Level.INFO);
        racine.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord ligne) {
                int niveau = ligne.getLevel().intValue();
                if (niveau < Level.INFO.intValue()) {
                    return;
                }
                String nom = ligne.getLoggerName() == null || ligne.getLoggerName().isEmpty()
                        ? "serveur" : ligne.getLoggerName();
                StringBuilder texte = new StringBuilder("[")
                        .append(niveau >= Level.SEVERE.intValue() ? "ERROR" : niveau >= Level.WARNING.intValue()
                                ? "WARN" : "INFO")
                        .append("] [").append(nom).append("] ").append(format.formatMessage(ligne));
                if (ligne.getThrown() != null) {
                    StringWriter pile = new StringWriter();
                    ligne.getThrown().printStackTrace(new PrintWriter(pile));
                    texte.append(System.lineSeparator()).append(pile.toString().stripTrailing());
                }
                ecrire(texte.toString());
            }

            @Override
            public void flush() {
                SORTIE.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    private static YamlConfiguration lireYaml(File fichier) {
        return fichier.exists() ? YamlConfiguration.loadConfiguration(fichier) : new YamlConfiguration();
    }

    // --- Server ---

    @Override
    public String getName() {
        return nom;
    }

    @Override
    public String getMinecraftVersion() {
        // A fixed version string, whereas Paper reports the version of the game it is running.
        return "1.21.8";
    }

    @Override
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(proprietes.getProperty("online-mode", "true"));
    }

    @Override
    public int getMaxPlayers() {
        return Integer.parseInt(proprietes.getProperty("max-players", "20"));
    }

    @Override
    public boolean isAcceptingTransfers() {
        // When server.properties has no accepts-transfers entry this gives true, while the default
        // the vanilla server writes into that file is false.
        return Boolean.parseBoolean(proprietes.getProperty("accepts-transfers", "true"));
    }

    @Override
    public boolean isPrimaryThread() {
        return ordonnanceur.estFilPrincipal();
    }

    @Override
    public Spigot spigot() {
        return this;
    }

    @Override
    public YamlConfiguration getSpigotConfig() {
        return spigotYml;
    }

    @Override
    public YamlConfiguration getPaperConfig() {
        return paperYml;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, so later joins and quits don't show in it, unlike the live unmodifiable
        // view that Paper returns.
        return List.copyOf(joueurs);
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return joueurs.stream().filter(j -> j.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String pseudo) {
        return joueurs.stream().filter(j -> j.getName().equalsIgnoreCase(pseudo)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        // Only the one world built in the constructor exists here, whereas Paper lists every
        // loaded world.
        return List.of(monde);
    }

    @Override
    public World getWorld(String nomMonde) {
        // The name match is case-sensitive here, whereas CraftServer looks worlds up by their
        // lower-cased name.
        return monde.getName().equals(nomMonde) ? monde : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return gestionnaire;
    }

    /** PlaceholderAPI et Geyser ne sont « chargés » que si le serveur a été lancé avec eux. */
    boolean pluginTiers(String nomPlugin) {
        return switch (nomPlugin) {
            case "PlaceholderAPI" -> placeholderApi;
            case "Geyser-Spigot", "floodgate" -> geyser;
            default -> false;
        };
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ordonnanceur;
    }

    @Override
    public ServicesManager getServicesManager() {
        return gestionnaire;
    }

    @Override
    public UnsafeValues getUnsafe() {
        return objets;
    }

    @Override
    public ItemFactory getItemFactory() {
        return objets;
    }

    @Override
    public BlockData createBlockData(String etat) {
        return MondeBouchon.DonneesBloc.lire(etat);
    }

    @Override
    public BlockData createBlockData(Material type) {
        return MondeBouchon.DonneesBloc.lire(type.getKey().asString());
    }

    @Override
    public Inventory createInventory(InventoryHolder proprietaire, int taille) {
        return new ObjetsBouchon.Inventaire(proprietaire, taille, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder proprietaire, int taille, Component titre) {
        return new ObjetsBouchon.Inventaire(proprietaire, taille, titre);
    }

    /** Les tags d'objets du jeu, par suffixe du nom des types ("swords" : ..._SWORD). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registre, NamespacedKey cle, Class<T> type) {
        // Only item tags in the minecraft namespace asked for as Material are served; every other
        // registry, namespace or type gives null here, where Paper returns its own tag.
        if (!Tag.REGISTRY_ITEMS.equals(registre) || type != Material.class || !cle.getNamespace().equals("minecraft")) {
            return null;
        }
        // Membership comes from Material names rather than from the game's tag data: "pickaxes"
        // gives the suffix "_PICKAXE" and takes every Material ending that way. Only these six
        // tool keys and "arrows" are known, so a tag that Paper has, such as minecraft:logs, gives
        // null here.
        String suffixe = switch (cle.getKey()) {
            case "swords", "spears", "pickaxes", "axes", "shovels", "hoes" ->
                    "_" + cle.getKey().substring(0, cle.getKey().length() - 1).toUpperCase(Locale.ROOT);
            case "arrows" -> "ARROW";
            default -> null;
        };
        if (suffixe == null) {
            return null;
        }
        Set<Material> membres = java.util.EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            if (m.name().endsWith(suffixe)) {
                membres.add(m);
            }
        }
        return (Tag<T>) (Tag<Material>) membres::contains;
    }
}
