package siwa.myriade.myriade.services.canaux;

import java.util.List;

import siwa.myriade.myriade.modeles.canaux.Canal;

/**
 * Le miroir des droits de lire et d'ecrire les canaux dans les permissions
 * du serveur.
 */
public interface IPermissionsCanaux
{
	/** Deux permissions par canal, lire et ecrire, avec leur valeur par
	 *  defaut ; celles qui ne servent plus sont retirees. */
	void synchroniser(List<Canal> canaux);

	/** Retire toutes les permissions declarees. */
	void retirerTout();
}
