package com.nordedex.iseek.license;

/**
 * Reads what a set of preference entries hold, taking the first entry that can be read: licences are stored in
 * several places, so that one lost or damaged copy doesn't lose the licence.
 *
 * @param <T> what is read
 */
abstract class EntryReader<T> {

    /**
     * @param systemScope whether the entry is one of the entries that any user may write
     * @param state       what the entry holds
     * @return what was read, or null if the entry can't be used
     */
    protected abstract T read(boolean systemScope, String state) throws InvalidLicenseException;

    /**
     * @return what the first usable entry holds; null if no entry holds anything
     * @throws InvalidLicenseException if entries hold something but none can be read
     */
    T readFirst(PreferenceEntry[] entries) throws InvalidLicenseException {
        boolean found = false;
        for (PreferenceEntry entry : entries) {
            String state = entry.load("");
            if (state.isEmpty()) {
                continue;
            }
            found = true;
            T result = read(entry.isSystemScope(), state);
            if (result != null) {
                return result;
            }
        }
        if (found) {
            throw new InvalidLicenseException("The stored license could not be read.");
        }
        return null;
    }
}
