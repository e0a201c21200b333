/*
 * Pairs a verdict with its explanation and an instant; enAttente leaves the instant null, and
 * refuse is true only for REFUSES.
 */
package siwa.myriade.myriade.modeles.accueil;

import java.time.Instant;

public record EtatAccueil(Verdict verdict, String explication, Instant le) {

  public enum Verdict { ACCEPTES, REFUSES, INCERTAIN, EN_ATTENTE }

  public static EtatAccueil enAttente(String explication) {
    return new EtatAccueil(Verdict.EN_ATTENTE, explication, null);
  }

  public boolean refuse() {
    return verdict == Verdict.REFUSES;
  }
}
