package siwa.myriade.myriade.services.zaaps;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Les zones de zaaps montrées à chaque joueur, chacune pendant
 * {@link #DUREE}, au bout de laquelle elle s'éteint toute seule.
 */
public final class ZonesMontrees {

	public static final Duration DUREE = Duration.ofSeconds(60);

	private final Clock horloge;
	private final Map<UUID, Montree> montrees = new ConcurrentHashMap<>();

	public ZonesMontrees(Clock horloge) {
		this.horloge = horloge;
	}

	/** Montre ce zaap à ce joueur, pendant {@link #DUREE} à compter de maintenant. */
	public void montrer(UUID joueur, int idZaap) {
		// Any zone already shown is replaced, so each player sees at most one zone at a time.
		montrees.put(joueur, new Montree(idZaap, horloge.instant().plus(DUREE)));
	}

	/** Cache tout de ce joueur. Rend {@code vrai} s'il avait quelque chose affiché. */
	public boolean cacher(UUID joueur) {
		return montrees.remove(joueur) != null;
	}

	/** Ce que chaque joueur a actuellement sous les yeux. */
	public Map<UUID, Integer> enCours() {
		Instant maintenant = horloge.instant();

		// Les zones expirées sont retirées au passage.
		montrees.values().removeIf(montree -> !montree.fin().isAfter(maintenant));

		Map<UUID, Integer> copie = new HashMap<>();
		// The caller gets a plain copy, and changing it does not affect what is shown.
		montrees.forEach((joueur, montree) -> copie.put(joueur, montree.idZaap()));
		return copie;
	}

	private record Montree(int idZaap, Instant fin) { }
}
