package siwa.myriade.myriade.modeles.douane;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Trois listes de la douane : les colis en attente de depart, les colis a remettre a leur
 * destinataire, et les colis refuses rendus au joueur. Chaque modification rend une copie.
 */
public record NotesDouane(
    // colis en attente de depart
    List<Depart> departs,
    // identifiants des colis a remettre
    List<String> remises,
    // colis refuses, rendus au joueur
    List<Rendu> rendus) {

  /** Trois listes vides. */
  public static final NotesDouane VIDES = new NotesDouane(List.of(), List.of(), List.of());

  /**
   * Every list is copied immutable. A null list becomes empty, so estVide and the helpers never
   * meet null.
   */
  public NotesDouane {
    departs = departs == null ? List.of() : List.copyOf(departs);
    remises = remises == null ? List.of() : List.copyOf(remises);
    rendus = rendus == null ? List.of() : List.copyOf(rendus);
  }

  /** Vrai si les trois listes sont vides. */
  public boolean estVide() {
    return departs.isEmpty() && remises.isEmpty() && rendus.isEmpty();
  }

  /** Ajoute {@code depart} en fin de liste. */
  public NotesDouane avecDepart(Depart depart) {
    return new NotesDouane(ajoute(departs, depart), remises, rendus);
  }

  /** Retire le depart du colis {@code idColis}. */
  public NotesDouane sansDepart(String idColis) {
    // Every depart with this id is removed. If none matches, an equal copy is returned.
    return new NotesDouane(retire(departs, depart -> depart.idColis().equals(idColis)), remises, rendus);
  }

  /** Note un colis a remettre a son destinataire, sans doublon. */
  public NotesDouane avecRemise(String idColis) {
    // The id is removed before it is appended, so noting it again moves it to the end instead of
    // duplicating it.
    return new NotesDouane(departs, ajoute(retire(remises, idColis::equals), idColis), rendus);
  }

  /** Retire la remise du colis {@code idColis}. */
  public NotesDouane sansRemise(String idColis) {
    return new NotesDouane(departs, retire(remises, idColis::equals), rendus);
  }

  /**
   * Passe un colis des departs aux rendus, avec la raison du refus.
   */
  public NotesDouane renduAuJoueur(Depart depart, String raison) {
    // The rendu is built from the depart passed in, not from the stored one. It is added even when
    // no stored depart carries that id.
    return new NotesDouane(
        retire(departs, note -> note.idColis().equals(depart.idColis())),
        remises,
        ajoute(rendus, new Rendu(depart.idColis(), depart.nomDestination(), depart.cases(), depart.objets(), raison)));
  }

  /** Retire le rendu du colis {@code idColis}. */
  public NotesDouane sansRendu(String idColis) {
    return new NotesDouane(departs, remises, retire(rendus, rendu -> rendu.idColis().equals(idColis)));
  }

  /** Copie de la liste avec {@code element} ajoute a la fin. */
  private static <T> List<T> ajoute(List<T> liste, T element) {
    // The result is mutable, but the constructor copies it again, so the record stays immutable.
    List<T> copie = new ArrayList<>(liste);
    copie.add(element);
    return copie;
  }

  /** La liste sans les elements qui correspondent a {@code critere}. */
  private static <T> List<T> retire(List<T> liste, Predicate<T> critere) {
    // toList returns an unmodifiable list, and the original list is left untouched.
    return liste.stream().filter(critere.negate()).toList();
  }

  /**
   * Un colis en attente de depart.
   *
   * @param cases le nombre de cases du colis
   */
  public record Depart(
      String idColis,
      String uuidJoueur,
      String pseudoJoueur,
      int idServeurDestination,
      String nomDestination,
      int versionDonnees,
      int cases,
      String objets) {}

  /**
   * Un colis refuse, rendu au joueur.
   *
   * @param raison la raison du refus
   */
  public record Rendu(String idColis, String nomDestination, int cases, String objets, String raison) {}
}
