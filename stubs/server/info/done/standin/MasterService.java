package info.done.standin;

/** Stand-in for the master web service (accounts, signup, geocoding, mail, support uploads). */
final class MasterService {
    static void register(StandInServer server) {
    }
}
