// Bouchon du serveur Paper (l'hôte) : méta des objets, inventaires, données persistantes, et octets des objets et entités (UnsafeValues).
package siwa.myriade.bouchons.serveur;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class ObjetsBouchon implements ItemFactory, UnsafeValues {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final ServeurPaperBouchon serveur;

    ObjetsBouchon(ServeurPaperBouchon serveur) {
        this.serveur = serveur;
    }

    static String decrire(ItemStack objet) {
        ItemMeta meta = objet.hasItemMeta() ? objet.getItemMeta() : null;
        return objet.getType() + " x" + objet.getAmount()
                + (meta != null && meta.hasCustomName() ? " \"" + ServeurPaperBouchon.texte(((Meta) meta).nom) + "\"" : "");
    }

    @Override
    public ItemMeta getItemMeta(Material type) {
        // Every non-air type gets the same plain Meta, whereas Paper returns a meta subtype suited
        // to the material, such as a skull or potion meta.
        return type.isAir() ? null : new Meta();
    }

    @Override
    public int getProtocolVersion() {
        return 772;
    }

    @Override
    public int getDataVersion() {
        return 4440;
    }

    @Override
    public byte[] serializeEntity(Entity entite) {
        if (entite instanceof Player) {
            throw new IllegalArgumentException("Un joueur ne se serialise pas");
        }
        return octets(sortie -> ((EntiteBouchon) entite).ecrire(sortie));
    }

    @Override
    public Entity deserializeEntity(byte[] donnees, World monde, boolean garderUuid) {
        try (DataInputStream entree = new DataInputStream(new ByteArrayInputStream(donnees))) {
            return EntiteBouchon.lire(serveur, entree, monde, garderUuid);
        } catch (IOException | RuntimeException illisible) {
            throw new IllegalArgumentException("Entite illisible", illisible);
        }
    }

    /** Type, quantité, méta (nom et lore en MiniMessage, données persistantes) et composants connus. */
    @Override
    public byte[] serializeItem(ItemStack objet) {
        // The bytes follow a private layout of DataOutputStream fields rather than Paper's NBT
        // with its data version, so enchantments are lost on a round trip, and so is every
        // component other than container contents, bundle contents, item model and custom model
        // floats.
        return octets(sortie -> {
            sortie.writeUTF(objet.getType().name());
            sortie.writeInt(objet.getAmount());
            sortie.writeBoolean(objet.hasItemMeta());
            if (objet.hasItemMeta()) {
                Meta meta = (Meta) objet.getItemMeta();
                sortie.writeBoolean(meta.nom != null);
                if (meta.nom != null) {
                    sortie.writeUTF(MINI.serialize(meta.nom));
                }
                sortie.writeInt(meta.lore == null ? -1 : meta.lore.size());
                for (Component ligne : meta.lore == null ? List.<Component>of() : meta.lore) {
                    sortie.writeUTF(MINI.serialize(ligne));
                }
                // Only Byte and String values can be written, and any other persistent type throws
                // here, unlike Paper, which saves them all.
                meta.donnees.ecrire(sortie);
            }
            ecrireObjets(sortie, objet.hasData(DataComponentTypes.CONTAINER)
                    ? objet.getData(DataComponentTypes.CONTAINER).contents() : null);
            ecrireObjets(sortie, objet.hasData(DataComponentTypes.BUNDLE_CONTENTS)
                    ? objet.getData(DataComponentTypes.BUNDLE_CONTENTS).contents() : null);
            Key modele = objet.getData(DataComponentTypes.ITEM_MODEL);
            sortie.writeUTF(modele == null ? "" : modele.asString());
            CustomModelData donnees = objet.getData(DataComponentTypes.CUSTOM_MODEL_DATA);
            sortie.writeInt(donnees == null ? -1 : donnees.floats().size());
            for (Float f : donnees == null ? List.<Float>of() : donnees.floats()) {
                sortie.writeFloat(f);
            }
        });
    }

    @Override
    public ItemStack deserializeItem(byte[] octets) {
        try (DataInputStream entree = new DataInputStream(new ByteArrayInputStream(octets))) {
            ItemStack objet = new ItemStack(Material.valueOf(entree.readUTF()), entree.readInt());
            if (entree.readBoolean()) {
                Meta meta = new Meta();
                meta.nom = entree.readBoolean() ? MINI.deserialize(entree.readUTF()) : null;
                int lignes = entree.readInt();
                if (lignes >= 0) {
                    meta.lore = new ArrayList<>();
                    for (int i = 0; i < lignes; i++) {
                        meta.lore.add(MINI.deserialize(entree.readUTF()));
                    }
                }
                meta.donnees = Conteneur.lire(entree);
                objet.setItemMeta(meta);
            }
            List<ItemStack> contenu = lireObjets(entree);
            if (contenu != null) {
                objet.setData(DataComponentTypes.CONTAINER, new ItemContainerContents(contenu));
            }
            List<ItemStack> sac = lireObjets(entree);
            if (sac != null) {
                objet.setData(DataComponentTypes.BUNDLE_CONTENTS, new BundleContents(sac));
            }
            String modele = entree.readUTF();
            if (!modele.isEmpty()) {
                objet.setData(DataComponentTypes.ITEM_MODEL, Key.key(modele));
            }
            int nombre = entree.readInt();
            if (nombre >= 0) {
                List<Float> floats = new ArrayList<>();
                for (int i = 0; i < nombre; i++) {
                    floats.add(entree.readFloat());
                }
                objet.setData(DataComponentTypes.CUSTOM_MODEL_DATA, new CustomModelData(floats));
            }
            return objet;
        } catch (IOException | RuntimeException illisible) {
            throw new IllegalArgumentException("Objet illisible", illisible);
        }
    }

    private static void ecrireObjets(DataOutputStream sortie, List<ItemStack> objets) throws IOException {
        byte[] octets = objets == null ? new byte[0] : ItemStack.serializeItemsAsBytes(objets);
        sortie.writeInt(objets == null ? -1 : octets.length);
        sortie.write(octets);
    }

    private static List<ItemStack> lireObjets(DataInputStream entree) throws IOException {
        int longueur = entree.readInt();
        return longueur < 0 ? null : List.of(ItemStack.deserializeItemsFromBytes(entree.readNBytes(longueur)));
    }

    private interface Ecriture {
        void ecrire(DataOutputStream sortie) throws IOException;
    }

    private static byte[] octets(Ecriture ecriture) {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        try (DataOutputStream sortie = new DataOutputStream(octets)) {
            ecriture.ecrire(sortie);
        } catch (IOException impossible) {
            throw new java.io.UncheckedIOException(impossible);
        }
        return octets.toByteArray();
    }

    /** Données persistantes : clé -> valeur de la classe de son type. */
    static final class Conteneur implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> valeurs = new ConcurrentHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey cle, PersistentDataType<P, C> type, C valeur) {
            // The value is stored as given, and the type's conversion methods are never called, so
            // get returns the very object that was passed in; Paper stores the primitive form and
            // builds a new complex value on each read.
            if (!type.getComplexType().isInstance(valeur)) {
                throw new IllegalArgumentException("Valeur de " + cle + " pas du type " + type.getComplexType());
            }
            valeurs.put(cle, valeur);
        }

        @Override
        public <P, C> C get(NamespacedKey cle, PersistentDataType<P, C> type) {
            Object valeur = valeurs.get(cle);
            if (valeur != null && !type.getComplexType().isInstance(valeur)) {
                throw new IllegalArgumentException(cle + " n'est pas du type " + type.getComplexType().getSimpleName());
            }
            return type.getComplexType().cast(valeur);
        }

        @Override
        public <P, C> boolean has(NamespacedKey cle, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(valeurs.get(cle));
        }

        @Override
        public void remove(NamespacedKey cle) {
            valeurs.remove(cle);
        }

        @Override
        public boolean isEmpty() {
            return valeurs.isEmpty();
        }

        Conteneur copie() {
            Conteneur copie = new Conteneur();
            copie.valeurs.putAll(valeurs);
            return copie;
        }

        void ecrire(DataOutputStream sortie) throws IOException {
            Map<NamespacedKey, Object> lues = new LinkedHashMap<>(valeurs);
            sortie.writeInt(lues.size());
            for (Map.Entry<NamespacedKey, Object> e : lues.entrySet()) {
                sortie.writeUTF(e.getKey().asString());
                switch (e.getValue()) {
                    case Byte b -> { sortie.writeByte('B'); sortie.writeByte(b); }
                    case String s -> { sortie.writeByte('S'); sortie.writeUTF(s); }
                    default -> throw new IllegalArgumentException("Type non gere : " + e.getValue().getClass());
                }
            }
        }

        static Conteneur lire(DataInputStream entree) throws IOException {
            Conteneur lu = new Conteneur();
            for (int n = entree.readInt(); n > 0; n--) {
                String[] cle = entree.readUTF().split(":", 2);
                Object valeur = entree.readByte() == 'B' ? (Object) entree.readByte() : entree.readUTF();
                lu.valeurs.put(new NamespacedKey(cle[0], cle[1]), valeur);
            }
            return lu;
        }

        @Override
        public boolean equals(Object autre) {
            return autre instanceof Conteneur c && c.valeurs.equals(valeurs);
        }

        @Override
        public int hashCode() {
            return valeurs.hashCode();
        }
    }

    /** La méta d'un objet : nom, lore, enchantements, données persistantes. */
    static final class Meta implements ItemMeta {
        Component nom;
        List<Component> lore;
        private Map<Enchantment, Integer> enchantements = new LinkedHashMap<>();
        Conteneur donnees = new Conteneur();

        @Override
        public boolean hasCustomName() {
            return nom != null;
        }

        @Override
        public void displayName(Component nouveau) {
            nom = nouveau;
        }

        @Override
        public boolean hasLore() {
            return lore != null && !lore.isEmpty();
        }

        @Override
        public List<Component> lore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void lore(List<? extends Component> lignes) {
            lore = lignes == null ? null : new ArrayList<>(lignes);
        }

        @Override
        public Map<Enchantment, Integer> getEnchants() {
            return Map.copyOf(enchantements);
        }

        @Override
        public boolean hasAttributeModifiers() {
            // Always false, like isUnbreakable below, whatever the item holds, whereas Paper reads
            // both from the item.
            return false;
        }

        @Override
        public boolean isUnbreakable() {
            return false;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return donnees;
        }

        @Override
        public Meta clone() {
            try {
                Meta copie = (Meta) super.clone();
                copie.lore = lore == null ? null : new ArrayList<>(lore);
                copie.enchantements = new LinkedHashMap<>(enchantements);
                copie.donnees = donnees.copie();
                return copie;
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }

        @Override
        public boolean equals(Object autre) {
            return autre instanceof Meta m && Objects.equals(m.nom, nom) && Objects.equals(m.lore, lore)
                    && m.enchantements.equals(enchantements) && m.donnees.equals(donnees);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nom, lore, enchantements, donnees);
        }
    }

    /** Un inventaire : setItem en garde une copie, getItem rend l'objet gardé (comme le miroir de Paper). */
    static class Inventaire implements Inventory {
        private final InventoryHolder proprietaire;
        final Component titre;
        private final ItemStack[] cases;

        Inventaire(InventoryHolder proprietaire, int taille, Component titre) {
            this.proprietaire = proprietaire;
            this.titre = titre;
            this.cases = new ItemStack[taille];
        }

        /** Les cases où addItem range (toutes, sauf pour un joueur). */
        int rangement() {
            return cases.length;
        }

        @Override
        public int getSize() {
            return cases.length;
        }

        @Override
        public synchronized ItemStack getItem(int caseInventaire) {
            return cases[caseInventaire];
        }

        @Override
        public synchronized void setItem(int caseInventaire, ItemStack objet) {
            cases[caseInventaire] = objet == null || objet.isEmpty() ? null : objet.clone();
        }

        @Override
        public synchronized ItemStack[] getContents() {
            return cases.clone();
        }

        @Override
        public synchronized ItemStack[] getStorageContents() {
            return Arrays.copyOf(cases, rangement());
        }

        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... objets) {
            HashMap<Integer, ItemStack> restes = new HashMap<>();
            for (int i = 0; i < objets.length; i++) {
                ItemStack reste = objets[i].clone();
                int max = reste.getMaxStackSize();
                for (int c = 0; c < rangement() && reste.getAmount() > 0; c++) {
                    ItemStack la = cases[c];
                    if (la != null && la.getAmount() < max && semblables(la, reste)) {
                        int ajout = Math.min(reste.getAmount(), max - la.getAmount());
                        la.setAmount(la.getAmount() + ajout);
                        reste.setAmount(reste.getAmount() - ajout);
                    }
                }
                for (int c = 0; c < rangement() && reste.getAmount() > 0; c++) {
                    if (cases[c] == null) {
                        cases[c] = reste.clone();
                        cases[c].setAmount(Math.min(max, reste.getAmount()));
                        reste.setAmount(reste.getAmount() - cases[c].getAmount());
                    }
                }
                if (reste.getAmount() > 0) {
                    restes.put(i, reste);
                }
            }
            return restes;
        }

        private static boolean semblables(ItemStack a, ItemStack b) {
            ItemStack copie = a.clone();
            copie.setAmount(b.getAmount());
            return copie.equals(b);
        }

        @Override
        public synchronized boolean isEmpty() {
            return Arrays.stream(cases).allMatch(Objects::isNull);
        }

        @Override
        public InventoryHolder getHolder() {
            return proprietaire;
        }

        synchronized String decrire() {
            List<String> pleines = new ArrayList<>();
            for (int c = 0; c < cases.length; c++) {
                if (cases[c] != null) {
                    pleines.add(c + "=" + ObjetsBouchon.decrire(cases[c]));
                }
            }
            return pleines.isEmpty() ? "vide" : String.join(", ", pleines);
        }
    }

    /** L'inventaire d'un joueur : 36 cases de rangement (0-8 la barre), 4 d'armure, la seconde main. */
    static final class InventaireJoueur extends Inventaire implements PlayerInventory {
        InventaireJoueur() {
            // There is no holder and no title, whereas a real player inventory is held by its
            // player.
            super(null, 41, null);
        }

        @Override
        int rangement() {
            return 36;
        }

        @Override
        public ItemStack getItemInMainHand() {
            // Slot 0 is used whatever hotbar slot is selected, unlike Paper, which follows the
            // player's held slot.
            ItemStack enMain = getItem(0);
            return enMain == null ? ItemStack.empty() : enMain;
        }
    }

    /** Ce qu'un joueur voit : l'inventaire ouvert en haut (le sien en bas). */
    record Vue(Inventory haut) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return haut;
        }
    }
}
