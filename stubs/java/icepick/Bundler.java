// Stand-in for Icepick's Bundler (not served by a registry): the checked-in helpers only declare
// an empty map of these custom (de)serialisers.
package icepick;

public interface Bundler<T> {
}
