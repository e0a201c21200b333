// Bouchon de l'API Paper : section de configuration en mémoire, chemins pointés ("a.b.c").
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a concrete class here, whereas Bukkit declares ConfigurationSection as an interface
 * implemented by MemorySection, and here sub-sections are stored as plain maps.
 */
public class ConfigurationSection {

    /** Valeurs de la section ; une sous-section est une LinkedHashMap<String, Object>. */
    protected final Map<String, Object> valeurs;

    protected ConfigurationSection(Map<String, Object> valeurs) {
        this.valeurs = valeurs;
    }

    public Set<String> getKeys(boolean profond) {
        Set<String> cles = new LinkedHashSet<>();
        lister(valeurs, "", profond, cles);
        return cles;
    }

    private static void lister(Map<String, Object> carte, String prefixe, boolean profond, Set<String> cles) {
        carte.forEach((cle, valeur) -> {
            cles.add(prefixe + cle);
            if (profond && valeur instanceof Map<?, ?> sous) {
                lister(enSection(sous), prefixe + cle + ".", true, cles);
            }
        });
    }

    /** La valeur au chemin, ou null. */
    public Object get(String chemin) {
        Map<String, Object> carte = valeurs;
        String[] morceaux = chemin.split("\\.");
        for (int i = 0; i < morceaux.length - 1; i++) {
            if (!(carte.get(morceaux[i]) instanceof Map<?, ?> sous)) {
                return null;
            }
            carte = enSection(sous);
        }
        return carte.get(morceaux[morceaux.length - 1]);
    }

    /** Pose une valeur (null l'efface) ; une Map devient une sous-section. */
    public void set(String chemin, Object valeur) {
        Map<String, Object> carte = valeurs;
        String[] morceaux = chemin.split("\\.");
        for (int i = 0; i < morceaux.length - 1; i++) {
            Object sous = carte.get(morceaux[i]);
            if (!(sous instanceof Map<?, ?>)) {
                if (valeur == null) {
                    return;
                }
                sous = new LinkedHashMap<String, Object>();
                carte.put(morceaux[i], sous);
            }
            carte = enSection((Map<?, ?>) sous);
        }
        String derniere = morceaux[morceaux.length - 1];
        if (valeur == null) {
            carte.remove(derniere);
        } else {
            carte.put(derniere, valeur instanceof Map<?, ?> m ? copierSection(m) : valeur);
        }
    }

    public String getString(String chemin, String parDefaut) {
        Object valeur = get(chemin);
        return valeur == null || valeur instanceof Map<?, ?> ? parDefaut : valeur.toString();
    }

    public boolean getBoolean(String chemin, boolean parDefaut) {
        return get(chemin) instanceof Boolean b ? b : parDefaut;
    }

    /** Les éléments simples (textes, nombres, booléens) de la liste, en texte ; vide si absente. */
    public List<String> getStringList(String chemin) {
        List<String> textes = new ArrayList<>();
        if (get(chemin) instanceof List<?> liste) {
            for (Object element : liste) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    textes.add(element.toString());
                }
            }
        }
        return textes;
    }

    public List<Map<?, ?>> getMapList(String chemin) {
        List<Map<?, ?>> cartes = new ArrayList<>();
        if (get(chemin) instanceof List<?> liste) {
            for (Object element : liste) {
                if (element instanceof Map<?, ?> carte) {
                    cartes.add(carte);
                }
            }
        }
        return cartes;
    }

    public boolean isConfigurationSection(String chemin) {
        return get(chemin) instanceof Map<?, ?>;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> enSection(Map<?, ?> carte) {
        return (Map<String, Object>) carte;
    }

    /** Copie une carte lue (clés quelconques) en sections à clés textuelles, récursivement. */
    protected static Map<String, Object> copierSection(Map<?, ?> carte) {
        Map<String, Object> copie = new LinkedHashMap<>();
        carte.forEach((cle, valeur) ->
                copie.put(String.valueOf(cle), valeur instanceof Map<?, ?> sous ? copierSection(sous) : valeur));
        return copie;
    }
}
