package info.done.standin;

/** Stand-in for the database sync web service. */
final class SyncService {
    static void register(StandInServer server) {
    }
}
