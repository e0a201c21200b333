// Bouchon des services Myriade (data-service et service de transfert) : lecture et ecriture du JSON, erreurs.
package siwa.myriade.bouchons.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/** Outils JSON partages par le registre (data-service) et le relais (service de transfert). */
final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** Erreur rendue au plugin : statut HTTP, codeErreurMyriade et message. */
    static final class Erreur extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int statut;
        final String code;

        Erreur(int statut, String code, String message) {
            super(message);
            this.statut = statut;
            this.code = code;
        }

        JsonObject corps() {
            return obj("message", getMessage(), "codeErreurMyriade", code, "statusCode", statut);
        }
    }

    static Erreur erreur(int statut, String code, String message) {
        return new Erreur(statut, code, message);
    }

    static Erreur invalide(String message) {
        return new Erreur(400, "ValidationEntree", message);
    }

    /** Objet construit de paires cle, valeur ; une valeur nulle est omise. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                o.add((String) pairs[i], arbre(pairs[i + 1]));
            }
        }
        return o;
    }

    static JsonElement arbre(Object valeur) {
        return switch (valeur) {
            case JsonElement e -> e;
            case String s -> new JsonPrimitive(s);
            case Number n -> new JsonPrimitive(n);
            case Boolean b -> new JsonPrimitive(b);
            default -> GSON.toJsonTree(valeur);
        };
    }

    static JsonObject objet(JsonElement e, String quoi) {
        if (e == null || !e.isJsonObject()) {
            throw invalide(quoi + " : un objet JSON est attendu");
        }
        return e.getAsJsonObject();
    }

    static JsonElement champ(JsonObject o, String cle) {
        JsonElement e = o == null ? null : o.get(cle);
        return e == null || e.isJsonNull() ? null : e;
    }

    static String texte(JsonObject o, String cle) {
        JsonElement e = champ(o, cle);
        return e == null ? null : e.getAsString();
    }

    static String exiger(JsonObject o, String cle) {
        String t = texte(o, cle);
        if (t == null || t.isBlank()) {
            throw invalide(cle + " est obligatoire");
        }
        return t.trim();
    }

    static Integer entier(JsonObject o, String cle) {
        JsonElement e = champ(o, cle);
        try {
            return e == null ? null : e.getAsInt();
        } catch (RuntimeException illisible) {
            throw invalide(cle + " doit etre un entier");
        }
    }

    static int exigerEntier(JsonObject o, String cle) {
        Integer n = entier(o, cle);
        if (n == null) {
            throw invalide(cle + " est obligatoire");
        }
        return n;
    }

    static boolean vrai(JsonObject o, String cle, boolean parDefaut) {
        JsonElement e = champ(o, cle);
        return e == null ? parDefaut : e.getAsBoolean();
    }

    static List<Integer> entiers(JsonObject o, String cle) {
        List<Integer> liste = new ArrayList<>();
        JsonElement e = champ(o, cle);
        if (e != null) {
            e.getAsJsonArray().forEach(n -> liste.add(n.getAsInt()));
        }
        return liste;
    }

    static JsonArray tableau(Iterable<? extends JsonElement> elements) {
        JsonArray t = new JsonArray();
        elements.forEach(t::add);
        return t;
    }
}
