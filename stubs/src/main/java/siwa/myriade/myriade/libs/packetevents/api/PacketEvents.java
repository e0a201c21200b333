// Stand-in of PacketEvents (relocated): the holder of the API in use.
package siwa.myriade.myriade.libs.packetevents.api;

public final class PacketEvents {

    private static volatile PacketEventsAPI api;

    private PacketEvents() {}

    public static void setAPI(PacketEventsAPI nouvelle) {
        api = nouvelle;
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }
}
