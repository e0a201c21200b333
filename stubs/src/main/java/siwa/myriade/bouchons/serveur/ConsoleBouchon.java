// Bouchon du serveur Paper (l'hôte) : la console ; ses mots jouent aussi la part des clients (joueurs, ping).
package siwa.myriade.bouchons.serveur;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

final class ConsoleBouchon implements ConsoleCommandSender {

    private static final List<String> AIDE = List.of(
            "aide",
            "rejoindre <pseudo> [transfere] [adresse <hote[:port]>] [bedrock]",
            "quitter <pseudo>",
            "cmd <pseudo> <commande sans slash...>",
            "dire <pseudo> <message...>",
            "aller <pseudo> <x> <y> <z> [monde]",
            "teleporter <pseudo> <x> <y> <z> [monde]",
            "donner <pseudo> <MATERIAL> [quantite]",
            "cliquer <pseudo> <case> [droit|shift]",
            "clic <pseudo> <gauche|droit> <x> <y> <z>",
            "inventaire <pseudo>",
            "monter <pseudo> <ENTITYTYPE>",
            "mode <pseudo> <GAMEMODE>",
            "ping",
            "recu <pseudo>",
            "tab <pseudo>",
            "placeholders <pseudo> <texte...>",
            "op <pseudo> / deop <pseudo>",
            "permission <pseudo> <permission> [true|false]",
            "completer <pseudo|console> <ligne...>",
            "entites",
            "services",
            "echo <texte...>",
            "stop",
            "(tout le reste : une commande de la console, ex. myriade etat)");

    private final ServeurPaperBouchon serveur;

    ConsoleBouchon(ServeurPaperBouchon serveur) {
        this.serveur = serveur;
    }

    /** Lit stdin sur son propre fil ; chaque ligne est menée à son terme avant la suivante. */
    void ecouter() {
        Thread lecteur = new Thread(() -> {
            try (BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String ligne;
                while ((ligne = entree.readLine()) != null) {
                    if (!ligne.isBlank()) {
                        executer(ligne.stripLeading());
                    }
                }
            } catch (IOException fermee) {
                ServeurPaperBouchon.JOURNAL.log(Level.WARNING, "Console fermee", fermee);
            }
        }, "Console");
        lecteur.setDaemon(true);
        lecteur.start();
    }

    /** Pré-connexion, tchat et ping hors du fil principal (comme chez Paper) ; le reste dessus. */
    private void executer(String ligne) {
        String[] mots = ligne.split("\\s+");
        try {
            // Unlike a Paper console, which dispatches each line as a server command, this stub
            // first matches the first word against the words listed in AIDE, which act out what
            // players and a ping would do. Only a line whose first word is none of them reaches
            // command dispatch, through the default branch of surLeFilPrincipal.
            switch (mots[0]) {
                case "rejoindre" -> rejoindre(mots);
                case "dire" -> joueur(mots, 3).chat(reste(ligne, 2));
                case "ping" -> ServeurPaperBouchon.ecrire(serveur.ping());
                default -> serveur.ordonnanceur.attendreSurLeFilPrincipal(() -> {
                    try {
                        surLeFilPrincipal(ligne, mots);
                    } catch (IllegalArgumentException | IndexOutOfBoundsException erreur) {
                        ServeurPaperBouchon.JOURNAL.warning(erreur.getMessage() + " (aide : la liste des mots)");
                    }
                });
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException erreur) {
            ServeurPaperBouchon.JOURNAL.warning(erreur.getMessage() + " (aide : la liste des mots)");
        } catch (RuntimeException panne) {
            ServeurPaperBouchon.JOURNAL.log(Level.SEVERE, "Erreur sur la ligne : " + ligne, panne);
        }
    }

    private void rejoindre(String[] mots) {
        String pseudo = mots[1];
        boolean transfere = false;
        boolean bedrock = false;
        String adresse = "127.0.0.1:" + serveur.port;
        for (int i = 2; i < mots.length; i++) {
            switch (mots[i]) {
                case "transfere" -> transfere = true;
                case "bedrock" -> bedrock = true;
                case "adresse" -> {
                    adresse = mots[++i];
                    if (!adresse.contains(":")) {
                        adresse += ":" + serveur.port;
                    }
                }
                default -> throw new IllegalArgumentException("Mot inconnu apres rejoindre : " + mots[i]);
            }
        }
        serveur.rejoindre(pseudo, transfere, adresse, bedrock);
    }

    private void surLeFilPrincipal(String ligne, String[] mots) {
        switch (mots[0]) {
            case "aide" -> AIDE.forEach(mot -> ServeurPaperBouchon.ecrire("aide : " + mot));
            case "echo" -> ServeurPaperBouchon.ecrire(reste(ligne, 1));
            case "stop" -> serveur.arreter();
            case "quitter" -> serveur.deconnecter(joueur(mots, 2));
            case "cmd" -> joueur(mots, 3).performCommand(reste(ligne, 2));
            case "aller" -> joueur(mots, 5).marcher(lieu(mots));
            case "teleporter" -> joueur(mots, 5).teleporter(lieu(mots), false);
            case "donner" -> {
                ItemStack objet = new ItemStack(Material.valueOf(mots[2].toUpperCase(Locale.ROOT)),
                        mots.length > 3 ? Integer.parseInt(mots[3]) : 1);
                JoueurBouchon joueur = joueur(mots, 3);
                joueur.getInventory().addItem(objet).values()
                        .forEach(reste -> joueur.getWorld().dropItemNaturally(joueur.getLocation(), reste));
            }
            case "cliquer" -> joueur(mots, 3).cliquer(Integer.parseInt(mots[2]));
            case "clic" -> {
                // Un clic sur un bloc, l'objet de la main en main : PlayerInteractEvent.
                JoueurBouchon joueur = joueur(mots, 6);
                serveur.gestionnaire.callEvent(new PlayerInteractEvent(joueur,
                        mots[2].equals("droit") ? Action.RIGHT_CLICK_BLOCK
                                : Action.LEFT_CLICK_BLOCK,
                        joueur.getInventory().getItemInMainHand(), joueur.getWorld().getBlockAt(
                        Integer.parseInt(mots[3]), Integer.parseInt(mots[4]), Integer.parseInt(mots[5])),
                        EquipmentSlot.HAND));
            }
            case "inventaire" -> joueur(mots, 2).montrerInventaires();
            case "monter" -> joueur(mots, 3).monter(EntityType.valueOf(mots[2].toUpperCase(Locale.ROOT)));
            case "mode" -> joueur(mots, 3).changerDeMode(GameMode.valueOf(mots[2].toUpperCase(Locale.ROOT)));
            case "recu" -> joueur(mots, 2).montrerRecu();
            case "tab" -> joueur(mots, 2).montrerTab();
            case "placeholders" -> {
                OfflinePlayer cible = serveur.getPlayerExact(mots[1]);
                if (cible == null) {
                    cible = new HorsLigne(ServeurPaperBouchon.uuidDe(mots[1]));
                }
                ServeurPaperBouchon.ecrire(PlaceholderAPI.setPlaceholders(cible, reste(ligne, 2)));
            }
            case "op", "deop" -> {
                if (mots[0].equals("op")) {
                    serveur.ops.add(ServeurPaperBouchon.uuidDe(mots[1]));
                } else {
                    serveur.ops.remove(ServeurPaperBouchon.uuidDe(mots[1]));
                }
                ServeurPaperBouchon.JOURNAL.info(mots[1] + (mots[0].equals("op") ? " est op" : " n'est plus op"));
            }
            case "permission" -> {
                boolean valeur = mots.length < 4 || Boolean.parseBoolean(mots[3]);
                serveur.accordees.computeIfAbsent(ServeurPaperBouchon.uuidDe(mots[1]),
                        u -> new java.util.concurrent.ConcurrentHashMap<>()).put(mots[2].toLowerCase(Locale.ROOT), valeur);
                ServeurPaperBouchon.JOURNAL.info(mots[1] + " : " + mots[2] + " = " + valeur);
            }
            case "completer" -> {
                CommandSender qui = mots[1].equals("console") ? this : joueur(mots, 3);
                ServeurPaperBouchon.ecrire("completions : " + String.join(", ", serveur.completer(qui, reste(ligne, 2))));
            }
            case "entites" -> serveur.getWorlds().forEach(m -> ((MondeBouchon) m).lister());
            case "services" -> serveur.gestionnaire.listerServices();
            default -> serveur.executerCommande(this, ligne);
        }
    }

    private JoueurBouchon joueur(String[] mots, int minimum) {
        if (mots.length < minimum) {
            throw new IllegalArgumentException("Il manque des mots : " + String.join(" ", mots));
        }
        JoueurBouchon joueur = serveur.joueur(mots[1]);
        if (joueur == null) {
            throw new IllegalArgumentException("Joueur absent : " + mots[1]);
        }
        return joueur;
    }

    private Location lieu(String[] mots) {
        World monde = mots.length > 5 ? serveur.getWorld(mots[5]) : serveur.joueur(mots[1]).getWorld();
        if (monde == null) {
            throw new IllegalArgumentException("Monde inconnu : " + mots[5]);
        }
        Location depuis = serveur.joueur(mots[1]).getLocation();
        return new Location(monde, Double.parseDouble(mots[2]), Double.parseDouble(mots[3]),
                Double.parseDouble(mots[4]), depuis.getYaw(), depuis.getPitch());
    }

    /** La ligne à partir du n-ième mot (0 : le premier). */
    private static String reste(String ligne, int n) {
        String[] mots = ligne.split("\\s+", n + 1);
        if (mots.length <= n) {
            throw new IllegalArgumentException("Il manque du texte : " + ligne);
        }
        return mots[n];
    }

    /** Un joueur absent, pour les placeholders. */
    private record HorsLigne(java.util.UUID getUniqueId) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public Location getLocation() {
            return null;
        }
    }

    // --- ConsoleCommandSender ---

    @Override
    public void sendMessage(Component message) {
        Arrays.stream(ServeurPaperBouchon.texte(message).split("\n", -1))
                .forEach(ligne -> ServeurPaperBouchon.ecrire("console > " + ligne));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return serveur;
    }

    @Override
    public boolean hasPermission(String nom) {
        return serveur.gestionnaire.aLaPermission(nom, true, java.util.Map.of());
    }
}
