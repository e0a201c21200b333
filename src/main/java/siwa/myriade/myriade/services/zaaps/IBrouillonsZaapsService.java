package siwa.myriade.myriade.services.zaaps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Selection;

/**
 * Ce que chaque joueur est en train de construire, ou de tracer.
 */
public interface IBrouillonsZaapsService {

	/** Le brouillon de ce joueur, s'il est en train de créer un zaap. */
	Optional<BrouillonZaap> brouillonDe(UUID joueur);

	/** Commence une création. Repart de zéro si une avait déjà commencé. */
	BrouillonZaap commencer(UUID joueur, String nom, String monde);

	/** Abandonne la création sans rien enregistrer, s'il y en a une. */
	Optional<BrouillonZaap> abandonner(UUID joueur);

	/** La zone qu'il trace, s'il en trace une. */
	Optional<Selection> selectionDe(UUID joueur);

	/** Pose un coin de la zone que trace ce joueur, et rend la zone obtenue. */
	Selection poserCoin(UUID joueur, int numero, String monde, Point coin);

	/** Oublie tout de ce joueur : création et zone. */
	void oublier(UUID joueur);

	/** Oublie la zone, garde la création en cours. */
	void oublierSelection(UUID joueur);

	/** Une copie des zones en cours de tracé. */
	Map<UUID, Selection> selections();

	/** Une copie des créations en cours. */
	Map<UUID, BrouillonZaap> brouillons();
}
