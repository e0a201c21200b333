package siwa.myriade.myriade.configuration;

import java.time.Duration;

import siwa.myriade.myriade.modeles.montures.MotifsDeTypes;
import siwa.myriade.myriade.modeles.serveurs.ReglagesReseau;

/**
 * Les réglages des montures, tirés des réglages réseau du serveur.
 * Les types acceptés sont portés par {@link MotifsDeTypes}, que
 * le plugin consulte pour chaque entité.
 * @param teleportationsLocales vrai si les téléportations locales sont permises
 * @param envoyer envoyer une monture traverser
 * @param typesEnvoyes les types de montures envoyables
 * @param recevoir recevoir une monture traverser
 * @param typesRecus les types de montures acceptés à l'arrivée
 * @param attente le délai d'attente
 * @param tailleMaxOctets le poids au-delà duquel une monture ne traverse plus, en octets
 * @see MotifsDeTypes
 */
public record ConfigurationMontures(
 	boolean teleportationsLocales,
 	boolean envoyer,
 	MotifsDeTypes typesEnvoyes,
 	boolean recevoir,
 	MotifsDeTypes typesRecus,
 	Duration attente,
 	int tailleMaxOctets) {

 /** Le poids maximal avant qu'une monture ne traverse pas. */
 static final int TAILLE_MAX_OCTETS = 40_960;
	
 /** Les réglages tirés des réglages réseau. */
 public static ConfigurationMontures avec(ReglagesReseau reglages) {
 	// The size limit always comes from the constant. The network settings never change it.
 	return new ConfigurationMontures(
		reglages.teleportationsLocales(),
		reglages.envoyerMontures(),
		reglages.typesEnvoyes(),
		reglages.recevoirMontures(),
		reglages.typesRecus(),
		reglages.attente(),
		TAILLE_MAX_OCTETS);
 }

 /** Les réglages avec l'envoi et la réception de montures coupés. */
 public static ConfigurationMontures desactivees() {
 	// Local teleports stay allowed even here, and the wait is fixed at 60 seconds.
 	return new ConfigurationMontures(
		true, 
		false, 
		MotifsDeTypes.aucun(), 
		false, 
		MotifsDeTypes.aucun(),
		Duration.ofSeconds(60), 
		TAILLE_MAX_OCTETS);
 }

 /** Vrai si la monture se laisse emmener. */
 public boolean envoie(String typeEntite) {
	// Both the switch and the type pattern must agree. When the switch is off, the type is never
	// checked.
	return envoyer && typesEnvoyes.accepte(typeEntite);
 }

 /** Vrai si la monture est acceptée à l'arrivée. */
 public boolean recoit(String typeEntite) {
	return recevoir && typesRecus.accepte(typeEntite);
 }
}
