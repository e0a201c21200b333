/*
 * Loads portal models from a JSON stream into an unmodifiable map keyed by each model's JSON name,
 * then serves lookups by size and material. lire reads every entry under "modeles" and replaces
 * any block state that starts with end_gateway by the core state supplied by the caller. It then
 * freezes both the block lists and the map. modele rebuilds a key from its trimmed, lower-cased
 * inputs joined by an underscore, so it finds only entries whose JSON name has that form. tailles
 * and materiaux derive sorted lists without duplicates from the loaded models.
 */
package siwa.myriade.myriade.services.portails;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

import siwa.myriade.myriade.modeles.portails.ModelePortail;

public final class CataloguePortails {
    /** Chemin de la ressource du catalogue. */
    public static final String RESSOURCE = "portails/portails.json";

    /** Balise interrogee dans le catalogue : elle y designe le bloc du coeur. */
    private static final String BLOC_REMPLACE = "end_gateway";

    /**
     * Set once by the constructor; both factories pass unmodifiable maps, so the catalogue cannot
     * change after creation.
     */
    private final Map<String, ModelePortail> modeles;

    private CataloguePortails(Map<String, ModelePortail> modeles) {
        this.modeles = modeles;
    }

    /** Catalogue sans aucun modele. */
    public static CataloguePortails vide() {
        return new CataloguePortails(Map.of());
    }

    /** Un JSON corrompu remonte sous forme d'exception. */
    public static CataloguePortails lire(InputStream flux, String coeur) {
        // Any missing key or wrong JSON type below throws rather than skipping the entry, so a
        // single bad model fails the whole load.
        JsonObject racine = new Gson().fromJson(
                new InputStreamReader(flux, StandardCharsets.UTF_8), JsonObject.class);
        // The TreeMap keeps names sorted while filling, but Map.copyOf does not keep that order,
        // so modeles() iterates in no particular order.
        Map<String, ModelePortail> modeles = new TreeMap<>();
        JsonObject lus = racine.getAsJsonObject("modeles");

        for (String nom : lus.keySet()) {
            JsonObject m = lus.getAsJsonObject(nom);
            List<ModelePortail.BlocDeModele> blocs = new ArrayList<>();
            // Each block is an array [x, y, z, state]; for example a state "end_gateway" becomes
            // the core state, while any other state is kept as written.
            for (JsonElement brut : m.getAsJsonArray("blocs")) {
                JsonArray bloc = brut.getAsJsonArray();
                String etat = bloc.get(3).getAsString();
                blocs.add(new ModelePortail.BlocDeModele(
                        bloc.get(0).getAsInt(), bloc.get(1).getAsInt(), bloc.get(2).getAsInt(),
                        etat.startsWith(BLOC_REMPLACE) ? coeur : etat));
            }
            // Only the first three entries of dimensions and centre are read; fewer than three
            // throws.
            JsonArray dimensions = m.getAsJsonArray("dimensions");
            JsonArray centre = m.getAsJsonArray("centre");
            modeles.put(nom, new ModelePortail(
                    m.get("taille").getAsString(), m.get("materiau").getAsString(),
                    dimensions.get(0).getAsInt(), dimensions.get(1).getAsInt(), dimensions.get(2).getAsInt(),
                    new double[]{centre.get(0).getAsDouble(), centre.get(1).getAsDouble(), centre.get(2).getAsDouble()},
                    m.get("echelle_spirale").getAsDouble(), m.get("decalage_spirales").getAsDouble(),
                    List.copyOf(blocs)));
        }
        return new CataloguePortails(Map.copyOf(modeles));
    }

    public Optional<ModelePortail> modele(String taille, String materiau) {
        // Example: " Grand " and "Stone" give the key "grand_stone"; a null input counts as empty,
        // so null and "stone" give "_stone".
        return Optional.ofNullable(modeles.get(cle(taille) + "_" + cle(materiau)));
    }

    public Collection<ModelePortail> modeles() {
        // Returns the map's unmodifiable values view.
        return modeles.values();
    }

    /** Ordre alphabetique garanti. */
    public List<String> tailles() {
        // TreeSet removes duplicates and uses natural String order, which is case-sensitive, so
        // uppercase names sort before lowercase ones.
        return List.copyOf(new TreeSet<>(modeles.values().stream().map(ModelePortail::taille).toList()));
    }

    public List<String> materiaux() {
        // Same deduplication and ordering as tailles, applied to materials.
        return List.copyOf(new TreeSet<>(modeles.values().stream().map(ModelePortail::materiau).toList()));
    }

    public boolean estVide() {
        return modeles.isEmpty();
    }

    private static String cle(String saisie) {
        return saisie == null ? "" : saisie.trim().toLowerCase(Locale.ROOT);
    }
}
