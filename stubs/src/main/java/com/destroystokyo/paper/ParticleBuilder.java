// Bouchon de l'API Paper : prépare des particules puis les montre à des joueurs choisis.
package com.destroystokyo.paper;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

public final class ParticleBuilder {

    private final Particle particule;
    private Location ou;
    private int nombre = 1;
    private double dx;
    private double dy;
    private double dz;
    private double vitesse;
    private Object donnees;
    private boolean force;
    private List<Player> receveurs;

    public ParticleBuilder(Particle particule) {
        this.particule = particule;
    }

    public ParticleBuilder location(Location ou) {
        this.ou = ou.clone();
        return this;
    }

    public ParticleBuilder count(int nombre) {
        this.nombre = nombre;
        return this;
    }

    public ParticleBuilder offset(double dx, double dy, double dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        return this;
    }

    public ParticleBuilder extra(double vitesse) {
        this.vitesse = vitesse;
        return this;
    }

    public <T> ParticleBuilder data(T donnees) {
        this.donnees = donnees;
        return this;
    }

    public ParticleBuilder force(boolean force) {
        this.force = force;
        return this;
    }

    public ParticleBuilder receivers(List<Player> receveurs) {
        this.receveurs = receveurs == null ? null : List.copyOf(receveurs);
        return this;
    }

    /** Aux receveurs choisis, ou à tous les joueurs du monde s'il n'y en a pas. */
    public ParticleBuilder spawn() {
        if (ou == null) {
            throw new IllegalStateException("Particules sans position");
        }
        if (receveurs == null) {
            // With no receivers this stub drops the force flag, unlike Paper, which passes force
            // on to the world call for all players in the world.
            ou.getWorld().spawnParticle(particule, ou, nombre, dx, dy, dz, vitesse, donnees);
        } else {
            for (Player joueur : receveurs) {
                joueur.spawnParticle(particule, ou, nombre, dx, dy, dz, vitesse, donnees, force);
            }
        }
        return this;
    }
}
