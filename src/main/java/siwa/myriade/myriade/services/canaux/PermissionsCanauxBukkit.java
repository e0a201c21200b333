package siwa.myriade.myriade.services.canaux;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

import siwa.myriade.myriade.modeles.canaux.Canal;

/**
 * Les permissions des canaux, declarees aupres de Bukkit.
 */
public final class PermissionsCanauxBukkit implements IPermissionsCanaux
{
	private final PluginManager plugins;

	/** Ce que cette instance a declare, avec la valeur par defaut. */
	private final Map<String, PermissionDefault> declarees = new HashMap<>();

	public PermissionsCanauxBukkit(final PluginManager plugins)
	{
		this.plugins = plugins;
	}

	@Override
	public void synchroniser(final List<Canal> canaux)
	{
		// On construit d'abord tout l'ensemble desire, puis on le confronte
		// a ce que l'on a declare : on n'y touche que pour ce qui a change.
		final Map<String, Permission> voulues = new HashMap<>();
		for (final Canal canal : canaux)
		{
			// If two canaux share permission names, the later one overwrites the earlier in
			// voulues.
			final Permission lire = new Permission(canal.permissionLire(),
					"Lire le canal " + canal.nomComplet() + " (Myriade).", defaut(canal.lectureOuverte()));

			voulues.put(canal.permissionLire(), lire);

			final Permission ecrire = new Permission(canal.permissionEcrire(),
					"Ecrire dans le canal " + canal.nomComplet() + " (Myriade).", defaut(canal.ecritureOuverte()));
			voulues.put(canal.permissionEcrire(), ecrire);
		}

		// Ce que l'on a declare et qui n'est plus voulu est retire.
		for (final String ancienne : List.copyOf(this.declarees.keySet()))
		{
			// Only names this instance recorded are removed. Permissions declared elsewhere are
			// never removed here.
			if (!voulues.containsKey(ancienne))
			{
				this.plugins.removePermission(ancienne);
				this.declarees.remove(ancienne);
			}
		}

		for (final Permission voulue : voulues.values())
		{
			// A permission already registered by someone else is adopted. Its default is aligned
			// and it is recorded, so a later removal also unregisters it.
			final Permission existante = this.plugins.getPermission(voulue.getName());
			if (existante == null)
			{
				this.plugins.addPermission(voulue);
			}
			else if (existante.getDefault() != voulue.getDefault())
			{
				// Deja la : on ne touche qu'au defaut s'il a change.
				existante.setDefault(voulue.getDefault());
			}
			this.declarees.put(voulue.getName(), voulue.getDefault());
		}

	}

	@Override
	public void retirerTout()
	{
		// Removes only the names recorded by this instance, then forgets them.
		this.declarees.keySet().forEach(this.plugins::removePermission);
		this.declarees.clear();
	}

	/** Ouvert : tout le monde detient la permission par defaut ; ferme :
	 *  il faut l'attribuer soi-meme. */
	private static PermissionDefault defaut(final boolean ouvert)
	{
		return ouvert ? PermissionDefault.TRUE : PermissionDefault.FALSE;
	}
}
