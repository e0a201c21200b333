package siwa.myriade.myriade.services.zaaps;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;

/**
 * Garde, pour chaque joueur, la zone de zaap courante et le dernier
 * déclenchement : on ne réagit qu'au moment où la zone change
 * (<em>edge-triggered</em>), et pas plus d'une fois par
 * {@code DELAI_ENTRE_DEUX_PASSAGES}.
 */
public final class PassagesZaapsService implements IPassagesZaapsService {

	/** Délai minimal entre deux déclenchements pour le même joueur. */
	private static final Duration DELAI_ENTRE_DEUX_PASSAGES = Duration.ofSeconds(3);

	private final IZaapsService zaaps;
	private final Clock horloge;
	private final IJournal journal;

	/** UUID du joueur → zaap dans lequel il se trouve. */
	private final Map<UUID, Integer> zoneCourante = new ConcurrentHashMap<>();

	/** UUID du joueur → dernier moment où un zaap s'est déclenché pour lui. */
	private final Map<UUID, Instant> dernierPassage = new ConcurrentHashMap<>();

	public PassagesZaapsService(IZaapsService zaaps, Clock horloge) {
		this(zaaps, horloge, IJournal.muet());
	}

	public PassagesZaapsService(IZaapsService zaaps, Clock horloge, IJournal journal) {
		this.zaaps = zaaps;
		this.horloge = horloge;
		this.journal = journal;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Zaap> surDeplacement(UUID joueur, String monde, int x, int y, int z) {
		// La zone se memorise meme quand le passage ne declenche rien.
		Optional<Zaap> ici = zaaps.zaapEn(monde, x, y, z);
		// This is read before the map is updated below, because vientDEntrer compares against it.
		var avant = zoneDe(joueur);
		if (ici.isEmpty()) {
			if (avant.isPresent()) {
				journal.debug(CategorieDebug.ZAAPS,
						() -> joueur + " sort de la zone du zaap #" + avant.getAsInt()
						+ " en " + monde + " " + x + " " + y + " " + z + ".");
			}
			// Leaving every zone clears the entry, so walking back into the same zaap counts as a
			// new entry.
			zoneCourante.remove(joueur);
			return Optional.empty();
		}
		Zaap zaap = ici.get();
		// This is stored before the checks below. After an entry that is ignored (switched off or
		// too soon), staying inside never triggers; the player has to leave and come back.
		zoneCourante.put(joueur, zaap.idZaap());

		boolean vientDEntrer = avant.isEmpty() || avant.getAsInt() != zaap.idZaap();
		if (!vientDEntrer) {
			return Optional.empty();
		}
		// Entrer dans un zaap qui ne peut pas se déclencher ne l'ouvre pas, et
		// ne consomme rien : le joueur peut en sortir et y revenir dans la
		// foulée, une fois le zaap rallumé ou sa destination enfin définie.
		if (!zaap.estFranchissable()) {
			journal.debug(CategorieDebug.ZAAPS,
					() -> joueur + " entre dans le zaap " + zaap.nom() + ", qui ne se declenche pas : "
					+ (!zaap.enMarche() ? "eteint" : "sans destination") + ".");
			return Optional.empty();
		}
		// Nouveau zaap : vérifier l'anti-rebond.
		Instant maintenant = horloge.instant();
		Instant precedent = dernierPassage.get(joueur);
		// Example: after a trigger at t = 10 s, an entry at 12.9 s is ignored. An entry at exactly
		// 13 s triggers, because the gap equals the delay and compareTo returns 0, not less.
		if (precedent != null
				&& Duration.between(precedent, maintenant).compareTo(DELAI_ENTRE_DEUX_PASSAGES) < 0) {
			journal.debug(CategorieDebug.ZAAPS,
					() -> joueur + " entre dans le zaap " + zaap.nom() + " moins de "
					+ DELAI_ENTRE_DEUX_PASSAGES.toSeconds() + " s apres un autre passage : ignore.");
			return Optional.empty();
		}

		// Only a real trigger records the time, so ignored entries never extend the delay.
		dernierPassage.put(joueur, maintenant);
		journal.debug(CategorieDebug.ZAAPS,
				() -> joueur + " entre dans le zaap " + zaap.nom() + " : declenchement.");
		return Optional.of(zaap);
	}

	/** {@inheritDoc} */
	@Override
	public void surArrivee(UUID joueur, String monde, int x, int y, int z) {
		// Landing inside a zaap records it as the current zone, so the next move inside it is not
		// an entry.
		zaaps.zaapEn(monde, x, y, z).ifPresentOrElse(
				zaap -> zoneCourante.put(joueur, zaap.idZaap()),
				() -> zoneCourante.remove(joueur));
	}

	/** {@inheritDoc} */
	@Override
	public void oublier(UUID joueur) {
		// Both maps are cleared, so a returning player starts with no zone and no pending delay.
		zoneCourante.remove(joueur);
		dernierPassage.remove(joueur);
	}

	private OptionalInt zoneDe(UUID joueur) {
		Integer id = zoneCourante.get(joueur);
		return id == null ? OptionalInt.empty() : OptionalInt.of(id);
	}
}
