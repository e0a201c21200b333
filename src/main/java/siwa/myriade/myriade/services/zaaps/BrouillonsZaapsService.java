/*
 * Keeps two independent per-player records in concurrent maps keyed by player UUID: the zaap
 * creation draft and the corner selection being traced. A player can have either without the
 * other; oublier clears both, while oublierSelection leaves the draft alone. The two read methods
 * at the end return snapshots rather than the live maps.
 */
package siwa.myriade.myriade.services.zaaps;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Selection;

public final class BrouillonsZaapsService implements IBrouillonsZaapsService {

	private final Map<UUID, BrouillonZaap> brouillons = new ConcurrentHashMap<>();
	private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public Optional<BrouillonZaap> brouillonDe(UUID joueur) {
		return Optional.ofNullable(brouillons.get(joueur));
	}

	/** {@inheritDoc} */
	@Override
	public BrouillonZaap commencer(UUID joueur, String nom, String monde) {
		BrouillonZaap brouillon = new BrouillonZaap(nom, monde);
		// put replaces any earlier draft for this player, which is how restarting discards the old
		// one; the selection is untouched.
		brouillons.put(joueur, brouillon);
		return brouillon;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<BrouillonZaap> abandonner(UUID joueur) {
		return Optional.ofNullable(brouillons.remove(joueur));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Selection> selectionDe(UUID joueur) {
		return Optional.ofNullable(selections.get(joueur));
	}

	/** {@inheritDoc} */
	@Override
	public Selection poserCoin(UUID joueur, int numero, String monde, Point coin) {
		// compute runs atomically for this key. With no selection yet it starts from
		// Selection.vide(monde), then applies avecCoin, stores the result and returns it.
		return selections.compute(joueur, (cle, existante) ->
				(existante == null ? Selection.vide(monde) : existante)
						.avecCoin(numero, monde, coin));
	}

	/** {@inheritDoc} */
	@Override
	public void oublier(UUID joueur) {
		brouillons.remove(joueur);
		selections.remove(joueur);
	}

	/** {@inheritDoc} */
	@Override
	public void oublierSelection(UUID joueur) {
		selections.remove(joueur);
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, Selection> selections() {
		// Map.copyOf gives an unmodifiable snapshot, so later changes are not reflected. It
		// accepts these maps because ConcurrentHashMap holds no null keys or values.
		return Map.copyOf(selections);
	}

	/** {@inheritDoc} */
	@Override
	public Map<UUID, BrouillonZaap> brouillons() {
		return Map.copyOf(brouillons);
	}
}
