package siwa.myriade.myriade.integrations;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import siwa.myriade.myriade.dtos.transfert.annuaire.ServeurVisibleDTO;
import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.tab.VueDuReseau;
import siwa.myriade.myriade.services.tchat.TchatService;

/**
 * Les placeholders {@code %myriade_...%} de PlaceholderAPI, lus sur ce que les services savent déjà.
 *
 * <p>Les types de PlaceholderAPI ne sont touchés que par {@link Expansion} : sans PlaceholderAPI,
 * seul {@link #estPresent} est appelé et rien ne les charge.
 */
public final class PlaceholderApi {

	private PlaceholderApi() {}

	public static boolean estPresent(PluginManager gestionnaire) {
		return gestionnaire.isPluginEnabled("PlaceholderAPI");
	}

	/**
	 * Inscrit l'expansion {@code myriade}.
	 *
	 * @return de quoi la désinscrire.
	 */
	public static Runnable brancher(String version, IServeurLocalService serveurLocal,
			IAnnuaireService annuaire, TchatService tchat, VueDuReseau vue) {
		var expansion = new Expansion(version, serveurLocal, annuaire, tchat, vue);
		expansion.register();
		return expansion::unregister;
	}

	/** Une valeur absente (pas de canal, joueur introuvable...) répond vide ; un placeholder inconnu, null. */
	private static final class Expansion extends PlaceholderExpansion {

		private final String version;
		private final IServeurLocalService serveurLocal;
		private final IAnnuaireService annuaire;
		private final TchatService tchat;
		private final VueDuReseau vue;

		Expansion(String version, IServeurLocalService serveurLocal, IAnnuaireService annuaire,
				TchatService tchat, VueDuReseau vue) {
			this.version = version;
			this.serveurLocal = serveurLocal;
			this.annuaire = annuaire;
			this.tchat = tchat;
			this.vue = vue;
		}

		@Override
		public String getIdentifier() {
			return "myriade";
		}

		@Override
		public String getAuthor() {
			return "Siwa";
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public boolean persist() {
			return true; // survit au rechargement de PlaceholderAPI
		}

		@Override
		public String onRequest(OfflinePlayer joueur, String parametres) {
			String cle = parametres.toLowerCase(Locale.ROOT);
			switch (cle) {
				case "serveur": return serveurLocal.nom();
				case "canal": return joueur instanceof Player enLigne
					? tchat.canalActif(enLigne).map(Canal::nomComplet).orElse("") : "";
				case "joueurs_reseau", "tab_total": return String.valueOf(vue.total());
				case "tab_reseau": return vue.nomDuReseau().orElse("");
				case "tab_ici": return String.valueOf(vue.joueursIci().size());
				case "tab_ailleurs": return String.valueOf(vue.joueursAilleurs().size());
				default: break;
			}
			// Le nom qui suit le préfixe garde sa casse ; les noms se comparent sans elle.
			if (cle.startsWith("joueurs_")) {
				return joueursSur(parametres.substring("joueurs_".length()));
			}
			if (cle.startsWith("ou_")) {
				return ouEst(parametres.substring("ou_".length()));
			}
			return null;
		}

		private String joueursSur(String nomServeur) {
			if (nomServeur.equalsIgnoreCase(serveurLocal.nom())) {
				return String.valueOf(vue.joueursIci().size());
			}
			return annuaire.nombreDeJoueursSur(nomServeur).map(String::valueOf).orElse("");
		}

		private String ouEst(String pseudo) {
			// Les joueurs cachés d'ici ne sont pas montrés, l'annuaire ne les voit pas ailleurs.
			if (vue.joueursIci().stream().anyMatch(ici -> ici.pseudo().equalsIgnoreCase(pseudo))) {
				return serveurLocal.nom();
			}
			return annuaire.serveurOuEst(pseudo).map(ServeurVisibleDTO::nom).orElse("");
		}
	}
}
