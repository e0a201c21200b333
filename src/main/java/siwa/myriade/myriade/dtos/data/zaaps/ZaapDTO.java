/*
 * Zaap with its position, arrival point, detection zone, addresses and optional whirlwind display
 * settings. The shorter constructors chain: the nine-argument one calls the ten-argument one with
 * adresses null, which in turn passes tourbillon null to the canonical constructor.
 */
package siwa.myriade.myriade.dtos.data.zaaps;

import java.util.List;

/** Zaap d'un serveur */
public record ZaapDTO(
    int idZaap,
    int idServeur,
    String nom,
    String monde,
    DestinationDTO destination,
    PointDTO pointArrivee,
    ZoneDeDetectionDTO zoneDeDetection,
    boolean enMarche,
    boolean particulesActivees,
    List<String> adresses,
    TourbillonDTO tourbillon) {

  /** Réglages d'affichage du tourbillon. */
  public record TourbillonDTO(
      String couleur,
      Integer vitesse,
      double hauteur,
      double avant,
      Integer taille) {}

  /**
   * No whirlwind settings are given, so tourbillon() returns null.
   */
  public ZaapDTO(
      int idZaap,
      int idServeur,
      String nom,
      String monde,
      DestinationDTO destination,
      PointDTO pointArrivee,
      ZoneDeDetectionDTO zoneDeDetection,
      boolean enMarche,
      boolean particulesActivees,
      List<String> adresses) {
    this(
        idZaap,
        idServeur,
        nom,
        monde,
        destination,
        pointArrivee,
        zoneDeDetection,
        enMarche,
        particulesActivees,
        adresses,
        null);
  }

  /**
   * Both adresses and tourbillon end up null, so adresses() may return null rather than an empty
   * list.
   */
  public ZaapDTO(
      int idZaap,
      int idServeur,
      String nom,
      String monde,
      DestinationDTO destination,
      PointDTO pointArrivee,
      ZoneDeDetectionDTO zoneDeDetection,
      boolean enMarche,
      boolean particulesActivees) {
    this(
        idZaap,
        idServeur,
        nom,
        monde,
        destination,
        pointArrivee,
        zoneDeDetection,
        enMarche,
        particulesActivees,
        null);
  }
}
