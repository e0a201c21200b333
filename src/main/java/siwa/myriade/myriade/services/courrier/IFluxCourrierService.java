package siwa.myriade.myriade.services.courrier;

/**
 * Abonnement au flux de courrier&nbsp;: les signaux reçus annoncent qu'il y a
 * quelque chose à relever, et déclenchent un relevage.
 */
public interface IFluxCourrierService
{
	/** Ouvre le flux et commence la distribution des signaux. */
	void demarrer();

	/** Ferme le flux et cesse la distribution. */
	void arreter();

	/** {@code true} tant que le flux est ouvert. */
	boolean estConnecte();
}
