package siwa.myriade.myriade.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Particle;

/**
 * Effets sonores et tourbillons de particules joués lors des téléportations : activation, départ et arrivée. Une ligne d'effet illisible ou inconnue de Bukkit est écartée, sans faire échouer la lecture du reste.
 * @see ConfigurationMyriade
 */
public record ConfigurationEffets(Evenement activation, Evenement depart, Evenement arrivee) {

  /** Effets par défaut codés en dur. */
  public static ConfigurationEffets parDefaut() {
    // The defaults go through the same parser as configuration lines, so a line Bukkit rejects
    // here is silently dropped from the defaults as well.
    return new ConfigurationEffets(
        Evenement.de(List.of("block.beacon.power_select 0.7 1.6", "block.sculk_catalyst.bloom 1.0 1.2"), List.of("sculk_soul 14 0.6 0.9 0.6 0.03", "end_rod 24 0.8 1.2 0.8 0.04")),
        Evenement.de(List.of("entity.enderman.teleport 1.0 1.0", "entity.shulker.teleport 0.8 1.2"), List.of("portal 90 0.35 0.9 0.35 0.6", "reverse_portal 30 0.3 0.9 0.3 0.02")),
        Evenement.de(List.of("entity.shulker.teleport 1.0 0.9", "entity.enderman.teleport 0.5 1.5"), List.of("reverse_portal 70 0.3 0.9 0.3 0.06", "end_rod 12 0.4 0.8 0.4 0.02")));
  }

  /**
   * Le réglage d'un instant : un coupe-circuit, les sons et les particules. Sons et particules peuvent être vides.
   * @param actif coupe l'événement au complet si faux, même si des effets y sont décrits
   * @param sons les sons joués, vide si aucun
   * @param particules les tourbillons de particules, vides si aucun
   */
  public record Evenement(boolean actif, List<Son> sons, List<Nuee> particules) {

    static Evenement de(List<String> sons, List<String> particules) {
      List<Son> lusSons = new ArrayList<>();
      // Each unreadable line is dropped on its own. The event stays active even if every line is
      // dropped, and joue() then returns false.
      sons.forEach(ligne -> Son.lire(ligne).ifPresent(lusSons::add));
      List<Nuee> lusParticules = new ArrayList<>();
      particules.forEach(ligne -> Nuee.lire(ligne).ifPresent(lusParticules::add));
      // This factory always builds an active event. The copies are unmodifiable.
      return new Evenement(true, List.copyOf(lusSons), List.copyOf(lusParticules));
    }

    /** Vrai si l'événement est actif et porte au moins un son ou une particule. */
    public boolean joue() {
      return actif && (!sons.isEmpty() || !particules.isEmpty());
    }
  }

  /**
   * Un son, sous la forme lue : {@code clé volume hauteur}, les deux derniers facultatifs.
   * @param cle la clé du son, en minuscules
   * @param volume l'intensité du son
   * @param hauteur la hauteur de la note
   */
  public record Son(String cle, float volume, float hauteur) {

    static Optional<Son> lire(String ligne) {
      // Trimming before the split keeps leading spaces from producing an empty first token. A
      // blank line becomes [""], which the check below rejects.
      String[] morceaux = ligne == null ? new String[0] : ligne.trim().split("\\s+");
      if (morceaux.length < 1 || morceaux[0].isBlank()) {
        return Optional.empty();
      }
      try {
        // A missing volume or pitch defaults to 1, and tokens after the third are ignored. For
        // example, "block.beacon.power_select 0.7 1.6" gives volume 0.7 and pitch 1.6.
        float volume = morceaux.length > 1 ? Float.parseFloat(morceaux[1]) : 1F;
        float hauteur = morceaux.length > 2 ? Float.parseFloat(morceaux[2]) : 1F;
        // Locale.ROOT keeps lowercasing independent of the server's locale.
        return Optional.of(new Son(morceaux[0].toLowerCase(Locale.ROOT), volume, hauteur));
      } catch (NumberFormatException illisible) {
        return Optional.empty();
      }
    }
  }

  /**
   * Un tourbillon de particules, sous la forme lue : {@code nom quantité dx dy dz vitesse}, tous les derniers champs facultatifs.
   * @param particule la particule comme Bukkit la nomme
   * @param quantite le nombre de particules du tourbillon
   * @param dx l'étalement en X
   * @param dy l'étalement en Y
   * @param dz l'étalement en Z
   * @param vitesse la vitesse propre des particules
   */
  public record Nuee(Particle particule, int quantite, double dx, double dy, double dz, double vitesse) {

    static Optional<Nuee> lire(String ligne) {
      String[] morceaux = ligne == null ? new String[0] : ligne.trim().split("\\s+");
      if (morceaux.length < 1 || morceaux[0].isBlank()) {
        return Optional.empty();
      }
      try {
        // "minecraft:" is removed wherever it appears, so "minecraft:end_rod" becomes END_ROD.
        // Particle.valueOf throws IllegalArgumentException for an unknown name.
        Particle particule = Particle.valueOf(morceaux[0].replace("minecraft:", "").toUpperCase(Locale.ROOT));
        // Sans data supplémentaire seulement : une particule qui réclame des données est écartée.
        if (particule.getDataType() != Void.class) {
          return Optional.empty();
        }
        // Missing fields default to 10 particles, a spread of 0.3/0.6/0.3 and a speed of 0. For
        // example, "portal 90 0.35 0.9 0.35 0.6" fills every field.
        return Optional.of(new Nuee(
            particule,
            morceaux.length > 1 ? Integer.parseInt(morceaux[1]) : 10,
            morceaux.length > 2 ? Double.parseDouble(morceaux[2]) : .3,
            morceaux.length > 3 ? Double.parseDouble(morceaux[3]) : .6,
            morceaux.length > 4 ? Double.parseDouble(morceaux[4]) : .3,
            morceaux.length > 5 ? Double.parseDouble(morceaux[5]) : 0));
      } catch (IllegalArgumentException illisible) {
        // Un nom que Bukkit ne connaît pas ou un nombre illisible tombent au même endroit.
        return Optional.empty();
      }
    }
  }
}
