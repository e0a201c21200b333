package siwa.myriade.myriade.modeles.zaaps;

/**
 * Des coordonnées entières dans un monde.
 */
public record Point(int x, int y, int z) {
}
