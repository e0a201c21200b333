/*
 * Server of a network, with its owned zaaps, associated networks, admins and an optional settings
 * tree covering chat, mounts, customs, effects and tab. Shorter constructors delegate to fuller
 * ones and fill the missing trailing parts with null, so callers built on fewer fields still
 * compile while the absent sections read as null.
 */
package siwa.myriade.myriade.dtos.data.serveurs;

import java.util.List;

import siwa.myriade.myriade.dtos.data.douane.FiltreDouaneDTO;

/** Serveur Minecraft membre d'un réseau Myriade */
public record ServeurDTO(
    int id,
    String nom,
    String ip,
    Integer port,
    Integer portBedrock,
    List<Integer> idZaapsPossedes,
    List<Integer> idReseauxAssocies,
    List<String> uuidMinecraftAdmins,
    ReglagesDTO reglages) {

  /** Réglages d'un serveur. */
  public record ReglagesDTO(
      TchatDTO tchat,
      MonturesDTO montures,
      FiltreDouaneDTO douane,
      EffetsDTO effets,
      TabDTO tab) {

    /**
     * Only chat and mount settings; douane, effets and tab are null.
     */
    public ReglagesDTO(TchatDTO tchat, MonturesDTO montures) {
      this(tchat, montures, null, null, null);
    }

    /**
     * effets and tab are left null.
     */
    public ReglagesDTO(TchatDTO tchat, MonturesDTO montures, FiltreDouaneDTO douane) {
      this(tchat, montures, douane, null, null);
    }

    /**
     * Only tab is left null.
     */
    public ReglagesDTO(
        TchatDTO tchat,
        MonturesDTO montures,
        FiltreDouaneDTO douane,
        EffetsDTO effets) {
      this(tchat, montures, douane, effets, null);
    }
  }

  /** Réglages du tab. */
  public record TabDTO(Integer idReseau) {}

  /** Réglages des effets. */
  public record EffetsDTO(
      boolean particules,
      String style,
      String couleur,
      int vitesse,
      int distance,
      boolean illumination,
      int dureeIllumination,
      boolean depart,
      boolean arrivee,
      boolean spectateur,
      boolean sons,
      String vitraux,
      String coeur) {
  }

  /** Réglages de tchat. */
  public record TchatDTO(boolean actif) {}

  /** Réglages des montures. */
  public record MonturesDTO(
      boolean envoyer,
      List<String> typesEnvoyes,
      boolean recevoir,
      List<String> typesRecus,
      int attenteSecondes,
      Boolean teleportationsLocales) {

    /**
     * teleportationsLocales, a boxed Boolean, is null here, so readers must check it before
     * unboxing.
     */
    public MonturesDTO(
        boolean envoyer,
        List<String> typesEnvoyes,
        boolean recevoir,
        List<String> typesRecus,
        int attenteSecondes) {
      this(envoyer, typesEnvoyes, recevoir, typesRecus, attenteSecondes, null);
    }
  }

  /**
   * Builds a server without settings: reglages is null, so reglages() needs a null check before
   * any section is read.
   */
  public ServeurDTO(
      int id,
      String nom,
      String ip,
      Integer port,
      Integer portBedrock,
      List<Integer> idZaapsPossedes,
      List<Integer> idReseauxAssocies,
      List<String> uuidMinecraftAdmins) {
    this(id, nom, ip, port, portBedrock, idZaapsPossedes, idReseauxAssocies, uuidMinecraftAdmins,
        null);
  }
}
