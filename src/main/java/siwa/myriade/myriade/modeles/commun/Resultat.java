package siwa.myriade.myriade.modeles.commun;

import java.util.Optional;
import java.util.function.Function;

import siwa.myriade.myriade.outils.messages.TraductionErreurs;

/**
 * Resultat d'une operation metier.
 *
 * <p>Porte soit une valeur (succes), soit un code d'erreur et sa phrase
 * traduite (echec).
 */
public record Resultat<T>(T valeur, String codeErreur, String phrase) {

  /** Succes porteur d'une valeur. */
  public static <T> Resultat<T> succes(T valeur) {
    return new Resultat<>(valeur, null, null);
  }

  /** Echec : le code est traduit en phrase. */
  public static <T> Resultat<T> echec(String codeErreur, String messageBrut) {
    return new Resultat<>(null, codeErreur, TraductionErreurs.phrase(codeErreur, messageBrut));
  }

  public boolean estSucces() {
    return codeErreur == null;
  }

  public Optional<T> valeurSiSucces() {
    // A success whose value is null gives an empty Optional, just like a failure.
    return estSucces() ? Optional.ofNullable(valeur) : Optional.empty();
  }

  /** Transforme la valeur d'un succes ; propage l'echec inchange. */
  public <U> Resultat<U> transformer(Function<T, U> transformation) {
    // The failure is rebuilt directly rather than through echec, because the raw message is not
    // kept and the phrase must be passed through unchanged.
    return estSucces() ? succes(transformation.apply(valeur)) : new Resultat<>(null, codeErreur, phrase);
  }

  /** Propage l'echec vers un autre type de resultat. */
  public <U> Resultat<U> commeEchec() {
    return new Resultat<>(null, codeErreur, phrase);
  }
}
