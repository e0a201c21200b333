package siwa.myriade.myriade.modeles.courrier;

import com.google.gson.JsonElement;

/**
 * Une enveloppe du courrier inter-serveur.
 */
public record Enveloppe(
    String reference,
    String idMessage,
    String type,
    int idExpediteur,
    // renseigne pour une diffusion
    Integer idReseau,
    Integer idCanal,
    JsonElement payload) {

  /** Enveloppe sans canal. */
  public Enveloppe(
      String reference, String idMessage, String type, int idExpediteur, Integer idReseau, JsonElement payload) {
    // idCanal is null here, but estUneDiffusion depends on idReseau alone, so this form can still
    // build a broadcast.
    this(reference, idMessage, type, idExpediteur, idReseau, null, payload);
  }

  /** Vrai si l'enveloppe est diffusee sur un reseau. */
  public boolean estUneDiffusion() {
    return idReseau != null;
  }
}
