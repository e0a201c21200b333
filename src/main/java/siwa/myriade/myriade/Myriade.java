/*
 * Runs the plugin's whole life cycle on Bukkit: PacketEvents is loaded in onLoad, and the
 * configuration is read again by each demarrer. If config.yml has problems, all four commands are
 * bound to one inert executor. Otherwise the API key is checked asynchronously with a growing
 * retry wait. A successful reply leads to assembler, which builds the services, registers
 * listeners, commands and repeating tasks, then logs a startup report once the first reads finish
 * or time out. The generation counter lets late callbacks notice a teardown, and repeating tasks
 * are kept in taches so that demonter can cancel them before a reload restarts everything.
 */
package siwa.myriade.myriade;

import com.google.gson.Gson;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import siwa.myriade.myriade.api.IMyriadeApi;
import siwa.myriade.myriade.commandes.canal.CommandeCanal;
import siwa.myriade.myriade.commandes.douane.CommandeDouane;
import siwa.myriade.myriade.commandes.mtp.CommandeMtp;
import siwa.myriade.myriade.commandes.myriade.CommandeMyriade;
import siwa.myriade.myriade.commandes.myriade.SousCommandesAdministration;
import siwa.myriade.myriade.commandes.myriade.SousCommandesZaap;
import siwa.myriade.myriade.commandes.socle.CommandeInerte;
import siwa.myriade.myriade.configuration.ConfigurationEffets;
import siwa.myriade.myriade.configuration.ConfigurationMontures;
import siwa.myriade.myriade.configuration.ConfigurationMyriade;
import siwa.myriade.myriade.dtos.transfert.presence.AccueilDTO;
import siwa.myriade.myriade.ecouteurs.AccueilEcouteur;
import siwa.myriade.myriade.ecouteurs.AdressesEcouteur;
import siwa.myriade.myriade.ecouteurs.ArriveesEcouteur;
import siwa.myriade.myriade.ecouteurs.BaguetteEcouteur;
import siwa.myriade.myriade.ecouteurs.CompteurEcouteur;
import siwa.myriade.myriade.ecouteurs.DouaneEcouteur;
import siwa.myriade.myriade.ecouteurs.EffetsEcouteur;
import siwa.myriade.myriade.ecouteurs.TabEcouteur;
import siwa.myriade.myriade.ecouteurs.TchatEcouteur;
import siwa.myriade.myriade.ecouteurs.ZaapsEcouteur;
import siwa.myriade.myriade.integrations.PlaceholderApi;
import siwa.myriade.myriade.libs.packetevents.api.PacketEvents;
import siwa.myriade.myriade.libs.packetevents.impl.factory.spigot.SpigotPacketEventsBuilder;
import siwa.myriade.myriade.menus.douane.MenuDouane;
import siwa.myriade.myriade.menus.douane.MenusDouane;
import siwa.myriade.myriade.modeles.effets.EffetsServeur;
import siwa.myriade.myriade.modeles.montures.TypesDeCourrierMontures;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.journal.JournalPlugin;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.outils.taches.ITache;
import siwa.myriade.myriade.outils.taches.PlanificateurBukkit;
import siwa.myriade.myriade.services.accueil.AccueilService;
import siwa.myriade.myriade.services.accueil.DetectionProxy;
import siwa.myriade.myriade.services.accueil.SondeTransfert;
import siwa.myriade.myriade.services.adresses.EntreesParAdresseService;
import siwa.myriade.myriade.services.adresses.IEntreesParAdresse;
import siwa.myriade.myriade.services.adresses.MemoireDesAdressesPaper;
import siwa.myriade.myriade.services.annuaire.AnnuaireService;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.canaux.CanauxService;
import siwa.myriade.myriade.services.canaux.ICanauxService;
import siwa.myriade.myriade.services.canaux.IPermissionsCanaux;
import siwa.myriade.myriade.services.canaux.PermissionsCanauxBukkit;
import siwa.myriade.myriade.services.courrier.CourrierService;
import siwa.myriade.myriade.services.courrier.FluxCourrierService;
import siwa.myriade.myriade.services.courrier.ICourrierService;
import siwa.myriade.myriade.services.courrier.IFluxCourrierService;
import siwa.myriade.myriade.services.douane.DepartsEnAttenteFichiers;
import siwa.myriade.myriade.services.douane.DouaneService;
import siwa.myriade.myriade.services.douane.EnvironnementJeu;
import siwa.myriade.myriade.services.douane.IJoueurDouane;
import siwa.myriade.myriade.services.douane.JoueurDouanePaper;
import siwa.myriade.myriade.services.effets.EffetsService;
import siwa.myriade.myriade.services.effets.TourbillonsZaaps;
import siwa.myriade.myriade.services.etat.EtatDuPlugin;
import siwa.myriade.myriade.services.etat.LigneEtat;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.monde.MondeServiceBukkit;
import siwa.myriade.myriade.services.montures.ConsigneMonturesFichiers;
import siwa.myriade.myriade.services.montures.ExpeditionMonturesService;
import siwa.myriade.myriade.services.montures.ISerialiseurEntites;
import siwa.myriade.myriade.services.montures.ReceptionMonturesService;
import siwa.myriade.myriade.services.montures.SerialiseurEntitesPaper;
import siwa.myriade.myriade.services.portails.CataloguePortails;
import siwa.myriade.myriade.services.portails.IPosePortailsService;
import siwa.myriade.myriade.services.portails.PierresDesPortails;
import siwa.myriade.myriade.services.portails.PosePortailsService;
import siwa.myriade.myriade.services.presence.IPresenceService;
import siwa.myriade.myriade.services.presence.PresenceService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.serveur.ServeurLocalService;
import siwa.myriade.myriade.services.tab.CompteurDuReseau;
import siwa.myriade.myriade.services.tab.EnvoiTabPacketEvents;
import siwa.myriade.myriade.services.tab.SkinsDuReseau;
import siwa.myriade.myriade.services.tab.TabDuReseau;
import siwa.myriade.myriade.services.tab.VueDuReseau;
import siwa.myriade.myriade.services.tchat.TchatService;
import siwa.myriade.myriade.services.transferts.ArriveesService;
import siwa.myriade.myriade.services.transferts.ITransfertsService;
import siwa.myriade.myriade.services.transferts.TransfertsService;
import siwa.myriade.myriade.services.transport.Transporteur;
import siwa.myriade.myriade.services.transport.bedrock.IPasserelleBedrock;
import siwa.myriade.myriade.services.transport.bedrock.PasserellesBedrock;
import siwa.myriade.myriade.services.voyages.IOrdresDeVoyageService;
import siwa.myriade.myriade.services.voyages.OrdresDeVoyageService;
import siwa.myriade.myriade.services.zaaps.BaguetteDeZaap;
import siwa.myriade.myriade.services.zaaps.BrouillonsZaapsService;
import siwa.myriade.myriade.services.zaaps.IBrouillonsZaapsService;
import siwa.myriade.myriade.services.zaaps.IZaapsService;
import siwa.myriade.myriade.services.zaaps.PassagesZaapsService;
import siwa.myriade.myriade.services.zaaps.ZaapsService;
import siwa.myriade.myriade.services.zaaps.ZonesMontrees;
import siwa.myriade.myriade.taches.ParticulesZaapsTache;
import siwa.myriade.myriade.taches.ZaapsEnVehiculeTache;
import siwa.myriade.myriade.webClients.data.canaux.CanauxDataWebClient;
import siwa.myriade.myriade.webClients.data.douane.DouaneDataWebClient;
import siwa.myriade.myriade.webClients.data.serveurs.ServeursDataWebClient;
import siwa.myriade.myriade.webClients.data.zaaps.ZaapsDataWebClient;
import siwa.myriade.myriade.webClients.http.ClientHttpJson;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.transfert.annuaire.AnnuaireWebClient;
import siwa.myriade.myriade.webClients.transfert.courrier.CourrierWebClient;
import siwa.myriade.myriade.webClients.transfert.courrier.ICourrierWebClient;
import siwa.myriade.myriade.webClients.transfert.presence.PresenceWebClient;
import siwa.myriade.myriade.webClients.transfert.transferts.ITransfertsWebClient;
import siwa.myriade.myriade.webClients.transfert.transferts.TransfertsWebClient;

/**
 * Point d'entrée Bukkit de Myriade.
 *
 * <p>Lit la configuration, vérifie la clé API auprès du data-service,
 * puis construit les services, branche commandes, écouteurs et tâches ;
 * les défait à l'arrêt ou au rechargement.
 */
public final class Myriade extends JavaPlugin implements IMyriadeApi {

	/** Courrier du panel demandant de relire les réglages. */
	static final String TYPE_RELIRE = "myriade.serveur.relire.v1";

	/**
	 * Periods given to repeter for the zaap particle task, the in-vehicle zaap task and the single
	 * task that checks deadlines for expedition, reception and travel orders.
	 */
	private static final Duration INTERVALLE_PARTICULES = Duration.ofMillis(500);
	private static final Duration INTERVALLE_VEHICULES = Duration.ofMillis(200);
	private static final Duration INTERVALLE_ECHEANCES = Duration.ofSeconds(5);
	/**
	 * Both values go to SondeTransfert, as its connection delay and its silence window.
	 */
	private static final Duration DELAI_CONNEXION_SONDE = Duration.ofSeconds(3);
	private static final Duration SILENCE_SONDE = Duration.ofSeconds(5);

	/** Attente maximale de la première lecture avant d'écrire le bilan de démarrage. */
	private static final Duration ATTENTE_MAX_BILAN = Duration.ofSeconds(20);

	/**
	 * Target width of a report heading: name, one space, then dots, so the dotted part always ends
	 * at column 23. For "Effets" (6 chars) that gives 23 - 6 - 1 = 16 dots, and with the trailing
	 * space the prefix is 24 chars, which matches the 24-space indent of the zaap detail lines.
	 */
	private static final int LARGEUR_RUBRIQUE = 23;
	/**
	 * Period at which pending customs departures are retried, on top of the one retry run during
	 * assembly.
	 */
	private static final Duration INTERVALLE_DEPOTS_DOUANE = Duration.ofMinutes(1);
	/**
	 * Holds every task started through repeter for the current assembly; demonter cancels each one
	 * and empties the list, so a reload never leaves duplicate repeating tasks.
	 */
	private final List<ITache> taches = new ArrayList<>();
	/** Plafond de l'attente entre deux vérifications de la clé API. */
	private static final Duration ATTENTE_MAX_VERIFICATION = Duration.ofMinutes(5);
	/**
	 * Rebuilt from config.yml at each demarrer; recharger reads its problem list right after
	 * restarting to choose its message.
	 */
	private ConfigurationMyriade configuration;
	/**
	 * Stays 0 until the data-service reply gives the network id in assembler, and is reset to 0 on
	 * teardown; the public API returns it as is.
	 */
	private int idServeur;
	// Incrémentée à chaque démontage : un rappel asynchrone qui revient
	// d'une génération périmée ne fait plus rien.
	private int generation;

	/**
	 * Only created when config.yml has no problems, so it stays null while the plugin is inert for
	 * configuration reasons, and it is set back to null by demonter.
	 */
	private PlanificateurBukkit planificateur;
	/**
	 * These services are set only in assembler, after the key is accepted, and nulled by demonter;
	 * until then the public API getters return null.
	 */
	private IPresenceService presence;
	private IAnnuaireService annuaire;
	private ICourrierService courrier;
	private IFluxCourrierService flux;
	private ITransfertsService transferts;
	private ICanauxService canaux;
	private IPermissionsCanaux permissionsCanaux;
	/**
	 * Set only when PlaceholderAPI is present; running it unhooks the placeholders, and the state
	 * report checks whether it is non-null.
	 */
	private Runnable debrancherPlaceholders;
	/** PacketEvents est-il chargé sur ce serveur ? {@code false} : pas de tab partagé. */
	private boolean paquets;
	/** Le tab partagé, s'il est assemblé ; l'état du plugin compte ses lignes montrées. */
	private TabDuReseau tab;

	/**
	 * PacketEvents has to be registered and loaded during the load phase; paquets becomes true
	 * only if all three calls succeed, and LinkageError is caught as well so missing classes only
	 * disable the shared tab.
	 */
	@Override
	public void onLoad() {
		try {
			PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
			PacketEvents.getAPI().getSettings().checkForUpdates(false).bStats(false);
			PacketEvents.getAPI().load();
			this.paquets = true;
		} catch (RuntimeException | LinkageError panne) {
			// Un PacketEvents hors d'usage ne prive que du tab partagé :
			// le reste de Myriade démarre sans lui.
			getLogger().log(Level.WARNING, "PacketEvents ne se charge pas : pas de tab partage.", panne);
		}
	}

	/**
	 * init is only tried if loading worked; a failure clears paquets, so the tab is not built and
	 * onDisable does not call terminate. saveDefaultConfig writes config.yml if absent, before
	 * demarrer reads it.
	 */
	@Override
	public void onEnable() {
		if (this.paquets) {
			try {
				PacketEvents.getAPI().init();
			} catch (RuntimeException | LinkageError panne) {
				this.paquets = false;
				getLogger().log(Level.WARNING, "PacketEvents ne demarre pas : pas de tab partage.", panne);
			}
		}
		saveDefaultConfig();
		demarrer();
	}

	/**
	 * Teardown with arretDuServeur true also stops the presence service, which a reload leaves
	 * running.
	 */
	@Override
	public void onDisable() {
		demonter(true);
		if (this.paquets) {
			PacketEvents.getAPI().terminate();
		}
	}

	/**
	 * Startup path: read the configuration, log it, then either go inert on configuration problems
	 * or create the scheduler and HTTP client and start key verification; assembly itself happens
	 * later, from the verification callback.
	 */
	private void demarrer() {
		var debut = Instant.now(); // chronomètre le bilan de démarrage
		// Reading the file again means a reload picks up edits made to config.yml on disk.
		reloadConfig();
		this.configuration = ConfigurationMyriade.depuis(getConfig());

		var journal = new JournalPlugin(
			getLogger(), this.configuration.debug(),
			this.configuration.categoriesDebug());
		journal.info("Myriade " + getPluginMeta().getVersion() + " : demarrage sur "
			+ getServer().getName() + " " + getServer().getMinecraftVersion()
			+ ", Java " + Runtime.version().feature() + ".");
		decrireLaConfiguration(journal);
		this.configuration.avertissements().forEach(
			avertissement -> journal.avertir("config.yml : " + avertissement));

		// With any problem, no scheduler or HTTP client is built and nothing calls the services;
		// the inert executor offers a reload that runs as the console.
		var problemes = this.configuration.problemes();
		if (!problemes.isEmpty()) {
			configurationLue().forEach(journal::info);
			problemes.forEach(probleme -> journal.avertir("Configuration : " + probleme));
			journal.avertir("Myriade reste inerte jusqu'a correction de config.yml.");
			var inerte = new CommandeInerte(problemes, () -> recharger(getServer().getConsoleSender()));
			brancher("mtp", inerte);
			brancher("myriade", inerte);
			brancher("canal", inerte);
			brancher("douane", inerte);
			return;
		}

		// The scheduler comes first because the HTTP client is given its asynchronous executor.
		this.planificateur = new PlanificateurBukkit(this);
		IClientHttpJson http = new ClientHttpJson(
			this.planificateur.asynchrone(), this.configuration.delaiRequete(),
			new Gson(), this.configuration.identifiants(), journal);

		// La clé est vérifiée avant de construire quoi que ce soit : la
		// réponse du data-service donne l'id du serveur sur le réseau.
		journal.debug("Verification de la cle aupres du data-service...");
		// Starts at attempt 0 and captures the current generation, so replies that arrive after a
		// teardown are ignored.
		verifierPuisAssembler(journal, http, this.generation, 0, debut);
	}

	/** Écrit en debug la configuration lue, et signale les catégories de debug actives. */
	private void decrireLaConfiguration(JournalPlugin journal) {
		var config = this.configuration;
		configurationLue().forEach(journal::debug);
		journal.debug("Reglages : relus toutes les "
			+ config.intervalleZaaps().toSeconds() + " s, et aussitot qu'un " +
			"administrateur enregistre dans le panel (ou /myriade rafraichir).");
		var suivies = journal.suivies();
		if (!suivies.isEmpty()) {
			journal.info("Debug ACTIF : " + suivies.stream().sorted()
				.map(CategorieDebug::cle).collect(java.util.stream.Collectors.joining(", "))
				+ ". Chaque ligne commence par [debug:<categorie>] ; bavard, a couper une fois le probleme compris.");
		}
	}

	/**
	 * Two lines: where the services are reached, and whether a key is set; only the identifier is
	 * printed, never the key itself.
	 */
	private List<String> configurationLue() {
		var config = this.configuration;
		return List.of(
			"Services (jar " + config.services().environnement() + ") : data-service "
				+ config.urlDataService() + ", service de transfert " + config.urlServiceTransfert()
				+ (config.services().redirige()
					? " — rediriges par -Dmyriade.services.*, pour un essai." : "."),
				config.identifiants().estRenseigne()
					? "Authentification : identifiant " + config.identifiants().idServeurAlbespin()
						+ ", cle presente (jamais ecrite dans les journaux)."
					: "Authentification : aucune cle.");
	}

	/**
	 * One verification attempt: the commands are made inert, moi() is sent, and the reply is
	 * handled on the main thread. Success assembles; a 401, or a 403 with the ServeurNonRelie
	 * code, ends the attempts; any other failure schedules the next attempt.
	 */
	private void verifierPuisAssembler(
			JournalPlugin journal, IClientHttpJson http, int generation,
			int tentative, Instant debut) {
		var config = this.configuration;

		// Inerte tant que la clé n'est pas vérifiée.
		rendreInerte("Myriade verifie la cle API de ce serveur...",
			List.of("Verification aupres du data-service en cours."));

		new ServeursDataWebClient(http, config.urlDataService()).moi().thenAccept(
			reponse -> this.planificateur.surLeFilPrincipal(() -> {
				// A reload or shutdown between request and reply has raised the generation;
				// without this check a stale reply would assemble a second set of services.
				if (generation != this.generation) {
					return;
				}
				if (reponse.estSucces() && reponse.corps() != null) {
					int id = reponse.corps().id();
					journal.info("Authentifie : raccorde au reseau en tant que serveur "
						+ reponse.corps().nom() + " (id " + id + ").");
					// Attempt 0 is the first try, so the count logged is tentative + 1.
					if (tentative > 0) {
						journal.debug("Cle verifiee au bout de " + (tentative + 1) + " essais.");
					}
					assembler(journal, http, id, debut);
					return;
				}
				// Une clé refusée l'est pour de bon ; tout autre échec peut
				// n'être que momentané.
				if (reponse.statut() == 401) {
					// No retry is scheduled on this path: the plugin stays inert until a reload.
					refuserLeRaccordement(journal, List.of(
						"La cle API est refusee. A-t-elle ete renouvelee dans le panel ? "
						+ "Verifier authentification.identifiant et cle-api."));
					return;
				}
				// Clé valide, mais plus reliée à aucun serveur.
				if (reponse.statut() == 403 && "ServeurNonRelie".equals(reponse.codeErreur())) {
					// A 403 with any other error code is not caught here and falls through to the
					// retry path.
					refuserLeRaccordement(journal, List.of(
						"La cle est valide, mais n'ouvre plus aucun serveur Myriade "
						+ "(acces coupe, ou cle remplacee) : generer une nouvelle cle sur "
						+ "la fiche du serveur, dans le panel."));
					return;
				}
				// Attente croissante : 5 s, 10, 20… jusqu'au plafond.
				var attente = Duration.ofSeconds(
					Math.min(ATTENTE_MAX_VERIFICATION.toSeconds(), 5L << Math.min(tentative, 6)));
				if (tentative == 0) {
					// La configuration n'est écrite qu'au premier échec, pas à chaque essai.
					configurationLue().forEach(journal::info);
				}
				// The wait shown here is 5 s shifted left by the attempt, with the shift capped at
				// 6 and the result at 300 s: attempts 0 to 5 wait 5, 10, 20, 40, 80 and 160 s, and
				// attempt 6 and later wait 300 s (320 capped).
				journal.avertir("Verification de la cle impossible pour le moment ("
					+ reponse.descriptionErreur() + ") : nouvel essai dans "
					+ attente.toSeconds() + " s.");
				rendreInerte("Myriade ne peut pas encore verifier la cle API de ce serveur.",
					List.of("Derniere reponse : " + reponse.descriptionErreur(),
						"Nouvel essai dans " + attente.toSeconds() + " s."));
				// Scheduled directly with the Bukkit scheduler, not through repeter, so it is not
				// in taches; the generation check inside is what stops a retry after a teardown.
				// The delay is in ticks, at 50 ms per tick with a minimum of 1, so 300 s becomes
				// 6000 ticks.
				getServer().getScheduler().runTaskLater(this, () -> {
					if (generation == this.generation) {
						verifierPuisAssembler(journal, http, generation, tentative + 1, debut);
					}
				}, Math.max(1, attente.toMillis() / 50));
			}));
	}

	/** La clé est refusée : Myriade reste inerte jusqu'au prochain rechargement. */
	private void refuserLeRaccordement(IJournal journal, List<String> raisons) {
		configurationLue().forEach(journal::info);
		raisons.forEach(raison -> journal.avertir("Authentification : " + raison));
		journal.avertir("Myriade reste inerte : corriger config.yml, puis /myriade recharger.");
		rendreInerte("Myriade n'est pas raccorde au reseau : authentification refusee.", raisons);
	}

	/**
	 * Binds all four commands to one executor showing the finding and reasons; its reload action
	 * runs as the console, not as the player who typed the command.
	 */
	private void rendreInerte(String constat, List<String> raisons) {
		var inerte = new CommandeInerte(constat, raisons, () -> recharger(getServer().getConsoleSender()));
		brancher("mtp", inerte);
		brancher("myriade", inerte);
		brancher("canal", inerte);
		brancher("douane", inerte);
	}

	/** Démonte tout, relit la configuration et redémarre. */
	private void recharger(CommandSender demandeur) {
		// Everything is torn down before restarting; the message is then chosen from the resulting
		// state: assembled, awaiting key verification, or still incomplete configuration.
		demonter(false);
		demarrer();
		if (this.presence != null) {
			Messages.succes(demandeur, "Configuration relue, Myriade reassemble.");
		} else if (this.configuration.problemes().isEmpty()) {
			Messages.succes(demandeur, "Configuration relue : verification de la cle API en cours (/myriade etat).");
		} else {
			Messages.succes(demandeur, "Configuration relue, mais toujours incomplete : /myriade etat.");
		}
	}

	/** Défait tout ce que {@link #demarrer()} a posé, prêt à reposer. */
	private void demonter(boolean arretDuServeur) {
		// Bumped before anything else, so any asynchronous callback from the previous assembly
		// sees a different generation and does nothing.
		this.generation++;
		this.idServeur = 0;
		// Cancelling the repeating tasks first keeps them from calling services that are being
		// stopped just below.
		this.taches.forEach(ITache::annuler);
		this.taches.clear();
		if (this.flux != null) {
			this.flux.arreter();
		}
		// La présence n'est arrêtée qu'à l'arrêt du serveur, pas au rechargement.
		if (arretDuServeur && this.presence != null) {
			this.presence.arreter();
		}
		// Closed only after the tasks it started have been cancelled.
		if (this.planificateur != null) {
			this.planificateur.close();
		}
		// Removes the permissions set up for channels, so a reload starts without leftovers.
		if (this.permissionsCanaux != null) {
			this.permissionsCanaux.retirerTout();
		}
		if (this.debrancherPlaceholders != null) {
			this.debrancherPlaceholders.run();
		}
		// Takes the other servers' lines out of players' tab lists before the tab is dropped.
		if (this.tab != null) {
			this.tab.toutRetirer();
		}
		// Les menus de douane ouverts sont fermés avant de retirer leurs écouteurs.
		getServer().getOnlinePlayers().stream()
			.filter(joueur -> joueur.getOpenInventory().getTopInventory().getHolder()
				instanceof MenuDouane)
			.forEach(org.bukkit.entity.HumanEntity::closeInventory);
		// Removes every listener this plugin registered, those from assembler and assemblerDouane
		// included; customs menus were closed just before so that none stays open without its
		// listeners. Commands are not unbound here: the next demarrer rebinds all four.
		HandlerList.unregisterAll(this);
		// Drops the IMyriadeApi registration made at the end of assembler.
		getServer().getServicesManager().unregisterAll(this);
		// Nulling the fields makes the null checks above skip these services on the next teardown,
		// and makes the public API return null until the next assembly.
		this.planificateur = null;
		this.presence = null;
		this.annuaire = null;
		this.courrier = null;
		this.flux = null;
		this.transferts = null;
		this.canaux = null;
		this.permissionsCanaux = null;
		this.debrancherPlaceholders = null;
		this.tab = null;
	}

	/**
	 * Builds the whole service graph for the network id returned by the data-service, wires mail
	 * handlers, listeners and commands, starts the first reads and the repeating tasks, and starts
	 * the mail stream last.
	 */
	private void assembler(JournalPlugin journal, IClientHttpJson http, int id, Instant debut) {
		var config = this.configuration;
		// Set first so the public API reports the id while the rest is built.
		this.idServeur = id;
		// One UTC clock is shared by every service built below, so they all date events on the
		// same basis.
		Clock horloge = Clock.systemUTC();

		// Clients HTTP.
		var serveursData = new ServeursDataWebClient(http, config.urlDataService());
		var zaapsData = new ZaapsDataWebClient(http, config.urlDataService());
		ICourrierWebClient courrierClient = new CourrierWebClient(
			http, config.urlServiceTransfert());
		ITransfertsWebClient transfertsClient = new TransfertsWebClient(
			http, config.urlServiceTransfert());

		IMondeService monde = new MondeServiceBukkit(getServer());
		IPasserelleBedrock bedrock = PasserellesBedrock.detecter(getServer().getPluginManager(), journal);
		IServeurLocalService serveurLocal = new ServeurLocalService(id, serveursData, journal);
		IZaapsService zaaps = new ZaapsService(id, zaapsData, serveursData, journal);
		IBrouillonsZaapsService brouillons = new BrouillonsZaapsService();
		// Annuaire, courrier and flux live in fields because demonter stops them and the public
		// API returns them.
		this.annuaire = new AnnuaireService(id, new AnnuaireWebClient(http, config.urlServiceTransfert()), journal);
		this.courrier = new CourrierService(id, courrierClient, journal, horloge);
		this.flux = new FluxCourrierService(id, courrierClient, this.courrier, this.planificateur.asynchrone(), journal);
		ISerialiseurEntites serialiseur = new SerialiseurEntitesPaper();
		// Les réglages des montures sont relus à chaque appel, jamais gardés.
		java.util.function.Supplier<ConfigurationMontures> montures =
			() -> ConfigurationMontures.avec(serveurLocal.reglages());
		// Montures built on this server leave through this service; ones waiting for an answer are
		// kept in the montures-en-consigne folder.
		var expedition = new ExpeditionMonturesService(
			montures, serialiseur,
			new ConsigneMonturesFichiers(
				getDataFolder().toPath().resolve("montures-en-consigne"), journal),
			this.courrier, this.planificateur, getServer(), journal, horloge);
		// Receives montures from other servers; it shares the montures settings supplier and the
		// serializer with the expedition side.
		var reception = new ReceptionMonturesService(
			montures, serialiseur, this.courrier,
			monde, this.planificateur, journal, horloge);

		// L'accueil : proxy éventuel, transferts acceptés, sonde de transfert.
		java.util.Optional<String> proxy = DetectionProxy.detecter(getServer().spigot());
		// The protocol version of this server, handed to the welcome service along with the
		// detected proxy and whether transfers are accepted.
		int protocole = getServer().getUnsafe().getProtocolVersion();
		var accueil = new AccueilService(
			proxy, getServer()::isAcceptingTransfers, protocole, serveurLocal,
			new SondeTransfert(DELAI_CONNEXION_SONDE, SILENCE_SONDE),
			this.planificateur.asynchrone(), journal, horloge);
		proxy.ifPresent(nom -> journal.debug(CategorieDebug.ACCUEIL,
			() -> "Derriere un proxy " + nom + " (vu dans la configuration de Paper ou de Spigot) : "
			+ "chaque connexion demande au service de transfert si le joueur est attendu."));

		var presenceClient = new PresenceWebClient(http, config.urlServiceTransfert());
		// The presence service asks for the settings read time and the welcome state through
		// suppliers, so each call sees current values.
		this.presence = new PresenceService(
			id, presenceClient, monde, reception, serveurLocal::reglagesLusLe,
			() -> AccueilDTO.de(accueil.etat(), accueil.proxy()), journal);

		// Effets : réglages du panel, catalogue des portails posables du jar,
		// portails posés sur ce serveur.
		var effetsConfig = ConfigurationEffets.parDefaut();
		// Effect settings are read from serveurLocal at each call, so a settings refresh changes
		// effects without rebuilding anything.
		java.util.function.Supplier<EffetsServeur> reglagesEffets =
			() -> serveurLocal.reglages().effets();
		// Read once per assembly; a missing or unreadable resource gives an empty catalogue and
		// only disables portal placing.
		var catalogue = lireLeCatalogue(journal);
		// Portals placed on this server are kept in portails-poses.yml in the data folder.
		var portails = new PosePortailsService(
			catalogue, reglagesEffets, getServer(),
			new java.io.File(getDataFolder(), "portails-poses.yml"), journal, horloge);
		var tourbillons = new TourbillonsZaaps(
			getServer(), zaaps, portails, reglagesEffets, journal);
		var effets = new EffetsService(
			getServer(), effetsConfig, reglagesEffets, zaaps, tourbillons, this.planificateur, journal);

		// Transfers combine the zaaps, the world, the Bedrock-aware transporter, montures
		// expedition and effects.
		this.transferts = new TransfertsService(
			serveurLocal, zaaps, monde, transfertsClient, new Transporteur(bedrock, journal),
			expedition, this.planificateur, journal, effets);

		// Mémoire de la dernière adresse par laquelle chaque joueur est entré.
		IEntreesParAdresse entrees = new EntreesParAdresseService(
			zaaps,
			new MemoireDesAdressesPaper(new org.bukkit.NamespacedKey(this, "derniere-adresse")),
			serveursData, journal, horloge);

		// Handles players arriving from another server; it also feeds the per-address entry
		// memory.
		var arrivees = new ArriveesService(
			transfertsClient, monde, reception, serveurLocal, journal, horloge, effets, entrees);
		// Travel orders are driven by mail: the two handlers registered next receive orders and
		// reports.
		IOrdresDeVoyageService ordres = new OrdresDeVoyageService(
			serveurLocal, this.annuaire, this.courrier, monde, this.transferts,
			this.planificateur, journal, horloge);

		// Courriers des voyages et des montures.
		this.courrier.inscrire(OrdresDeVoyageService.TYPE_ORDRE, ordres::surOrdre);
		// Each mail type gets its handler here, before the mail stream is started at the end of
		// this method.
		this.courrier.inscrire(OrdresDeVoyageService.TYPE_COMPTE_RENDU, ordres::surCompteRendu);
		this.courrier.inscrire(TypesDeCourrierMontures.EN_VOYAGE, reception::surMontureEnVoyage);
		this.courrier.inscrire(TypesDeCourrierMontures.RECUE, expedition::surRecue);
		this.courrier.inscrire(TypesDeCourrierMontures.REFUSEE, expedition::surRefusee);

		var gestionnaire = getServer().getPluginManager();
		// Kept in a local because the in-vehicle zaap task below needs the same listener instance.
		var zaapsEcouteur = new ZaapsEcouteur(
			new PassagesZaapsService(zaaps, horloge, journal), this.transferts, brouillons);
		// Arrivals are told whether a proxy was detected, along with the Bedrock gateway.
		gestionnaire.registerEvents(new ArriveesEcouteur(arrivees, bedrock, proxy.isPresent(), journal), this);
		gestionnaire.registerEvents(new AdressesEcouteur(entrees), this);
		gestionnaire.registerEvents(new AccueilEcouteur(accueil), this);
		// The online UUID set is built again at each call, so the counter always sees the current
		// players.
		gestionnaire.registerEvents(new CompteurEcouteur(new CompteurDuReseau(
			serveurLocal, this.annuaire,
			() -> getServer().getOnlinePlayers().stream()
				.map(org.bukkit.OfflinePlayer::getUniqueId).collect(java.util.stream.Collectors.toSet()))), this);
		gestionnaire.registerEvents(new EffetsEcouteur(effets), this);
		gestionnaire.registerEvents(zaapsEcouteur, this);

		// Administration des zaaps : zones montrées et baguette.
		var montrees = new ZonesMontrees(horloge);
		// Wand items are marked with this plugin-scoped key.
		var baguette = new BaguetteDeZaap(
			new org.bukkit.NamespacedKey(this, "baguette"));
		// The zaap subcommands are used both by the wand listener and by the /myriade tree below.
		var commandesZaap = new SousCommandesZaap(
			zaaps, brouillons, serveurLocal, this.annuaire, portails,
			baguette, montrees, tourbillons, journal);
		gestionnaire.registerEvents(new BaguetteEcouteur(baguette, commandesZaap), this);
		// This replaces the inert executor that was bound while the key was being checked.
		brancher("mtp", new CommandeMtp(this.annuaire, this.transferts, monde, ordres));

		// Le tchat : canaux et messages.
		this.permissionsCanaux = new PermissionsCanauxBukkit(gestionnaire);
		// Channels are read from the data-service and drive the permissions registered through
		// permissionsCanaux.
		this.canaux = new CanauxService(
			id, new CanauxDataWebClient(http, config.urlDataService()), this.permissionsCanaux,
			this.planificateur, journal);
		var tchat = new TchatService(
			id, this.canaux, this.courrier, this.annuaire, serveurLocal,
			getServer(), this.planificateur, journal, horloge);
		// Chat messages from other servers arrive as mail of this type.
		this.courrier.inscrire("myriade.tchat.v1", tchat::recevoir);
		gestionnaire.registerEvents(new TchatEcouteur(tchat), this);
		brancher("canal", new CommandeCanal(tchat));

		// Registers the customs listener and command and starts its own repeating task, so the
		// scheduler must already exist.
		var douane = assemblerDouane(journal, http, serveurLocal, gestionnaire);

		// The state report gets suppliers for authentication, placeholders and extra lines, so
		// each /myriade etat reads live values.
		var etat = new EtatDuPlugin(
			config, serveurLocal, this.presence, this.annuaire, zaaps, this.flux, this.courrier,
			bedrock, montures, expedition, reception, this.canaux, accueil,
			() -> etatAuthentification(http),
			() -> this.debrancherPlaceholders != null, journal.suivies(), horloge,
			// Lignes d'état supplémentaires : douane, effets, tab partagé.
			List.of(douane::ligneEtat,
				() -> ligneDesEffets(reglagesEffets.get(), catalogue, portails),
				this::ligneDuTabPartage));
		// The reload callback receives the command sender, so recharger reports the outcome to
		// whoever asked.
		var administration = new SousCommandesAdministration(
			getPluginMeta().getVersion(), etat, serveurLocal, this.annuaire, zaaps, this.canaux,
			accueil, expedition, reception,
			// Le rechargement attend le tick suivant.
			demandeur -> this.planificateur.auProchainTick(() -> recharger(demandeur)), journal);

		// The /myriade tree combines the zaap group with the administration subcommands.
		brancher("myriade", new CommandeMyriade(CommandeMyriade.racine(commandesZaap.groupe(), administration)));

		// Registered only once assembly has succeeded; demonter unregisters it.
		getServer().getServicesManager().register(
			IMyriadeApi.class, this, this, ServicePriority.Normal);

		// Le tab partagé, seulement si PacketEvents est chargé ; la vue sert
		// aussi aux placeholders.
		var vue = new VueDuReseau(serveurLocal, this.annuaire, monde);
		// Without PacketEvents the tab stays null, and the view is still used by the placeholders.
		if (this.paquets) {
			var partage = new TabDuReseau(
				vue, new EnvoiTabPacketEvents(getServer()),
				() -> getServer().getOnlinePlayers().stream()
					.map(org.bukkit.OfflinePlayer::getUniqueId)
					.collect(java.util.stream.Collectors.toSet()),
				new SkinsDuReseau(presenceClient, horloge));
			this.tab = partage;
			// Tab events ask for a refresh on the next tick instead of refreshing inside the
			// event.
			gestionnaire.registerEvents(
				new TabEcouteur(partage, () -> this.planificateur.auProchainTick(partage::rafraichir)), this);
			// The tab is refreshed at the same period as the directory.
			repeter(partage::rafraichir, config.intervalleAnnuaire());
		}
		// When hooked, the returned Runnable is what demonter uses to unhook it.
		if (PlaceholderApi.estPresent(gestionnaire)) {
			this.debrancherPlaceholders = PlaceholderApi.brancher(
				getPluginMeta().getVersion(), serveurLocal, this.annuaire, tchat, vue);
			journal.debug("PlaceholderAPI branche : %myriade_serveur%, %myriade_canal%, "
				+ "%myriade_joueurs_reseau%, %myriade_joueurs_<serveur>%, "
				+ "%myriade_ou_<pseudo>%, %myriade_tab_...%.");
		}

		// L'annuaire n'est relu qu'après le premier battement.
		var premierBattement = new java.util.concurrent.CompletableFuture<Boolean>();
		// Completes true only when marquerEnLigne yields TRUE; a false result or a failure still
		// completes it with false, so the directory read below waits for the first heartbeat but
		// always happens.
		this.planificateur.auProchainTick(() -> this.presence.marquerEnLigne()
			.whenComplete((accepte, panne) -> premierBattement.complete(Boolean.TRUE.equals(accepte))));

		// Settings then a welcome check, zaaps, the directory after the first heartbeat, and
		// channels; if any of them fails, allOf fails too, but the report below still runs.
		var premiereLecture = java.util.concurrent.CompletableFuture.allOf(
			serveurLocal.rafraichir().thenCompose(lu -> accueil.verifier()),
			zaaps.rafraichir(),
			premierBattement.thenCompose(accepte -> this.annuaire.rafraichir()),
			this.canaux.rafraichir());

		// Le bilan n'est écrit que si aucun rechargement n'est passé entre-temps.
		int generationAssemblee = this.generation;

		// Bilan quand la première lecture est finie, ou au plus tard après l'attente maximale.
		premiereLecture.completeOnTimeout(null, ATTENTE_MAX_BILAN.toSeconds(), TimeUnit.SECONDS)
			.whenComplete((fini, panne) -> this.planificateur.surLeFilPrincipal(() -> {
				// The first reads are given at most 20 s; after that completeOnTimeout completes
				// with null and the report is written with whatever has been read by then.
				if (generationAssemblee == this.generation) {
					ecrireLeBilan(journal, etat, debut);
				}
			}));

		// The method reference binds this assembly's channel service now, so the task keeps that
		// instance even after the field is nulled.
		repeter(canaux::rafraichir, config.intervalleCanaux());

		// The handler below uses this local, not the field, which demonter sets to null.
		var canauxRelus = this.canaux;

		// A request from the panel to reread: settings, then a welcome check if needed, zaaps and
		// channels; returning true reports the mail as handled.
		this.courrier.inscrire(TYPE_RELIRE, enveloppe -> {
			journal.debug(CategorieDebug.GENERAL, () -> "Le panel demande de relire les reglages.");
			serveurLocal.rafraichir().thenRun(accueil::verifierSiUtile);
			zaaps.rafraichir();
			canauxRelus.rafraichir();
			return true;
		});

		// These references bind the current instances at scheduling time; each runs on the main
		// thread at its configured period.
		repeter(this.presence::battre, config.intervalleBattement());
		repeter(this.annuaire::rafraichir, config.intervalleAnnuaire());
		repeter(this.courrier::relever, config.intervalleRelevage());
		// Zaaps and server settings are refreshed together, and the welcome check runs after
		// settings arrive.
		repeter(() -> { zaaps.rafraichir(); serveurLocal.rafraichir().thenRun(accueil::verifierSiUtile); }, config.intervalleZaaps());
		repeter(
			new ParticulesZaapsTache(getServer(), zaaps, brouillons, portails, montrees, reglagesEffets),
			INTERVALLE_PARTICULES);
		// Le tourbillon tourne à chaque tick.
		repeter(tourbillons, Duration.ofMillis(50));
		repeter(new ZaapsEnVehiculeTache(getServer(), zaapsEcouteur), INTERVALLE_VEHICULES);
		// Une seule tâche pour les échéances des trois services.
		repeter(() -> { expedition.verifierEcheances(); reception.verifierEcheances(); ordres.verifierEcheances(); },
			INTERVALLE_ECHEANCES);

		// Started last, once every mail type has a handler.
		this.flux.demarrer();

		// Signale une seule fois qu'une clé a été refusée en cours de route.
		var refusSignale = new AtomicBoolean();
		// Checked at each heartbeat interval; compareAndSet on a flag created for this assembly
		// logs the refusal once, and a reload makes a fresh flag.
		repeter(() -> http.cleRefuseeLe().ifPresent(quand -> {
			if (refusSignale.compareAndSet(false, true)) {
				journal.avertir("La cle API de ce serveur a ete refusee : Myriade n'appelle "
					+ "plus les services. Corriger authentification.cle-api dans config.yml, "
					+ "puis /myriade recharger.");
			}
		}), config.intervalleBattement());
	}

	/**
	 * Le bilan de démarrage : une ligne par rubrique, les points à vérifier
	 * en avertissement, et la durée du démarrage.
	 */
	private void ecrireLeBilan(IJournal journal, EtatDuPlugin etat, Instant debut) {
		// Logs each state line and, under the zaaps line, one indented line per zaap; flagged
		// lines go out as warnings.
		List<LigneEtat> lignes = etat.lignes();
		List<LigneEtat> zaaps = etat.detailDesZaaps();
		// Flagged zaap details count as well, so a single bad zaap shows up in the final total.
		long aVerifier = lignes.stream().filter(LigneEtat::aVerifier).count()
			+ zaaps.stream().filter(LigneEtat::aVerifier).count();

		journal.info("===== Myriade " + getPluginMeta().getVersion() + " : bilan de demarrage =====");
		for (LigneEtat ligne : lignes) {
			ecrire(journal, rubrique(ligne.rubrique()) + ligne.texte(), ligne.aVerifier());
			// Sous la ligne résumée des zaaps : le détail, zaap par zaap.
			if ("Zaaps de ce serveur".equals(ligne.rubrique())) {
				// The 24-space indent lines the detail up with the text after a heading built by
				// rubrique, for names of up to 20 chars.
				zaaps.forEach(zaap -> ecrire(journal, " ".repeat(24) + "- " + zaap.texte(), zaap.aVerifier()));
			}
		}
		// Locale.ROOT keeps a dot as the decimal mark; 3456 ms gives "3.5".
		String duree = String.format(Locale.ROOT, "%.1f",
			Duration.between(debut, Instant.now()).toMillis() / 1000.0);
		journal.info("===== Pret en " + duree + " s — "
			+ (aVerifier == 0 ? "rien a signaler" : aVerifier + " point(s) a verifier, en avertissement ci-dessus") + " =====");
	}

	/** Le catalogue des portails posables, lu dans le jar ; vide s'il manque ou est illisible. */
	private CataloguePortails lireLeCatalogue(IJournal journal) {
		// getResource gives null when the resource is absent; try-with-resources accepts null and
		// closes nothing.
		try (java.io.InputStream flux = getResource(CataloguePortails.RESSOURCE)) {
			if (flux == null) {
				journal.avertir("Les portails posables manquent dans le jar : "
					+ "/myriade zaap poser est indisponible.");
				return CataloguePortails.vide();
			}
			return CataloguePortails.lire(flux, PierresDesPortails.COEUR_DU_CATALOGUE);
		} catch (java.io.IOException | RuntimeException illisible) {
			// Both read and parse failures land here and give an empty catalogue.
			journal.erreur("Portails posables illisibles : "
				+ "/myriade zaap poser est indisponible", illisible);
			return CataloguePortails.vide();
		}
	}

	/** Ligne d'état du tab partagé : PacketEvents s'est-il chargé, et combien de lignes sont montrées. */
	private LigneEtat ligneDuTabPartage() {
		// Flagged for checking when PacketEvents did not load, because the shared tab is then
		// never built.
		if (!this.paquets) {
			return LigneEtat.aVerifier("Tab partage",
				"indisponible : PacketEvents, embarque dans Myriade, ne s'est pas charge sur "
					+ "ce serveur (voir le journal au demarrage). Le nombre du menu multijoueur "
					+ "et les placeholders marchent sans lui");
		}
		TabDuReseau partage = this.tab;
		// The tab is null before assembly and after teardown, so 0 lines are reported then.
		int lignes = partage == null ? 0 : partage.lignesMontrees();
		return LigneEtat.ok("Tab partage", lignes == 0
			? "aucune ligne d'un autre serveur a montrer"
			: lignes + " ligne(s) d'autres serveurs dans le tab de chaque joueur");
	}

	/** La rubrique des effets : ce qui s'affiche, et avec quoi. */
	private static LigneEtat ligneDesEffets(
			EffetsServeur effets, CataloguePortails catalogue, IPosePortailsService portails) {
		// The first item is exactly one of three: particles off, whirlwind with its speed, or
		// frame; the optional items follow.
		List<String> actifs = new ArrayList<>();
		actifs.add(!effets.particules() ? "particules des zaaps coupees dans le panel"
			: effets.tourbillon() ? "tourbillon des zaaps (vitesse " + effets.vitesse() + ")"
			: "cadre des zaaps (style choisi dans le panel)");
		if (effets.illumination()) {
			actifs.add("illumination " + effets.dureeIllumination() + " s");
		}
		if (effets.depart() || effets.arrivee()) {
			actifs.add("depart et arrivee");
		}
		if (effets.spectateur()) {
			actifs.add("mode spectateur");
		}
		// Sound is listed only when switched off; the other options are listed only when on.
		if (!effets.sons()) {
			actifs.add("sans les sons");
		}
		// Adds the catalogue size, core and stained glass settings, and the count of portals
		// placed here.
		return LigneEtat.ok("Effets", String.join(", ", actifs)
			+ " — " + catalogue.modeles().size() + " portail(s) posable(s), coeur en "
			+ effets.coeur() + ", vitraux " + effets.vitraux()
			+ ", " + portails.portailsPoses().size() + " pose(s) sur ce serveur");
	}

	/**
	 * Pads with at least 2 dots; names of 21 chars or more therefore end past column 23.
	 */
	private static String rubrique(String nom) {
		return nom + " " + ".".repeat(Math.max(2, LARGEUR_RUBRIQUE - nom.length() - 1)) + " ";
	}

	/**
	 * Warning level for a flagged line, info otherwise, so flagged lines stand out in the log.
	 */
	private static void ecrire(IJournal journal, String texte, boolean aVerifier) {
		if (aVerifier) {
			journal.avertir(texte);
		} else {
			journal.info(texte);
		}
	}

	/**
	 * Builds the customs service with player wrappers, a pending-departures folder, a player
	 * lookup and a server-name lookup, then binds its listener and command and schedules its
	 * retries.
	 */
	private DouaneService assemblerDouane(
			IJournal journal, IClientHttpJson http,
			IServeurLocalService serveurLocal, org.bukkit.plugin.PluginManager gestionnaire) {
		// Each IJoueurDouane built below uses this same plugin-scoped key.
		var cle = new org.bukkit.NamespacedKey(this, "douane");
		java.util.function.Function<org.bukkit.entity.Player, IJoueurDouane> joueurs =
			joueur -> new JoueurDouanePaper(joueur, cle, journal);
		// Forcer les comptes vérifiés, si la configuration le demande.
		boolean force = getConfig().getBoolean("douane.forcer-comptes-verifies", false);
		// Forcing only adds a warning here; the flag is then ORed with the detection below.
		if (force) {
			journal.avertir("Douane : comptes consideres comme verifies (douane.forcer-comptes-verifies). "
				+ "A reserver a un serveur dont les comptes sont verifies d'une facon que le plugin "
				+ "ne voit pas.");
		}
		// L'environnement déclaré par la douane : comptes vérifiés, version
		// de données et proxy éventuel.
		int versionDonnees = getServer().getUnsafe().getDataVersion();
		// Accounts count as verified if forced or detected; the proxy name is null when none is
		// detected.
		var environnement = new EnvironnementJeu(
			force || DetectionProxy.comptesVerifies(getServer()),
			versionDonnees,
			DetectionProxy.detecter(getServer().spigot()).orElse(null));

		// A player who is not online gives an empty Optional; an unknown server id is shown as
		// "serveur <id>".
		var douane = new DouaneService(
			new DouaneDataWebClient(http, this.configuration.urlDataService()),
			serveurLocal,
			new DepartsEnAttenteFichiers(
				getDataFolder().toPath().resolve("douane-en-attente"), journal),
			uuid -> java.util.Optional.ofNullable(getServer().getPlayer(uuid)).map(joueurs),
			id -> this.annuaire.nomDuServeur(id).orElse("serveur " + id),
			this.planificateur, journal, environnement);

		// Menus share the customs service, the player wrapper and the scheduler.
		var menus = new MenusDouane(douane, joueurs, this.planificateur);
		gestionnaire.registerEvents(new DouaneEcouteur(douane, joueurs), this);
		brancher("douane", new CommandeDouane(menus));

		// The environment is declared once per assembly, and pending departures are retried at
		// once, then every minute.
		douane.declarerEnvironnement();
		douane.reprendreLesDeparts();
		// Les départs en attente sont repris une fois par minute.
		repeter(douane::reprendreLesDeparts, INTERVALLE_DEPOTS_DOUANE);
		// Les joueurs déjà là au rechargement n'entendront pas PlayerJoinEvent.
		getServer().getOnlinePlayers()
			.forEach(joueur -> douane.aLaConnexion(joueurs.apply(joueur)));
		// Returned so its state line can join the plugin report.
		return douane;
	}

	/**
	 * Every repeating task runs on the main thread and is kept for demonter; this needs the
	 * scheduler, so it is only called after it is built.
	 */
	private void repeter(Runnable action, Duration intervalle) {
		this.taches.add(this.planificateur.repeterSurLeFilPrincipal(action, intervalle));
	}

	/**
	 * The same object serves as executor and tab completer; a command missing from plugin.yml is
	 * logged as severe and skipped, not thrown.
	 */
	private void brancher(String nom, org.bukkit.command.TabExecutor executeur) {
		var commande = getCommand(nom);
		if (commande == null) {
			getLogger().severe("La commande " + nom + " n'est pas declaree dans plugin.yml.");
			return;
		}
		commande.setExecutor(executeur);
		commande.setTabCompleter(executeur);
	}

	/** La réponse de /myriade etat à « les appels partent-ils authentifiés ? ». */
	private String etatAuthentification(IClientHttpJson http) {
		// Three answers: no key configured, key refused since a given time, or key in use with its
		// identifier.
		if (!this.configuration.identifiants().estRenseigne()) {
			return "aucune cle API : appels anonymes, refuses des que les services "
				+ "exigent l'authentification";
		}
		return http.cleRefuseeLe()
			.map(quand -> "CLE REFUSEE depuis " + quand
				+ " — plus aucun appel ne part, corriger puis recharger")
			.orElse("cle du plugin, identifiant " + this.configuration.identifiants().idServeurAlbespin());
	}

	// --- API publique ---

	@Override
	public int idServeur() {
		// 0 while the plugin is not connected to the network.
		return this.idServeur;
	}

	@Override
	public ICourrierService courrier() {
		// null until the key is accepted and after teardown, like the other getters.
		return this.courrier;
	}

	@Override
	public IAnnuaireService annuaire() {
		return this.annuaire;
	}

	@Override
	public ITransfertsService transferts() {
		return this.transferts;
	}

	@Override
	public ICanauxService canaux() {
		return this.canaux;
	}
}
