/*
 * Builds an X509TrustManager that accepts a certificate chain as soon as any one of several
 * underlying trust managers accepts it, then installs it as the JVM default TLS context and the
 * HttpsURLConnection socket factory. install assembles the managers in this order: the JRE default
 * store, the operating system stores unless SSL.useOsKeystore is false, and certificates named by
 * the SSL.CustomTrustedCertificates preference. Each loader returns null on failure, and the
 * constructor drops those nulls. The loaders append diagnostics to a shared static StringBuilder.
 * The check methods write it out as a warning and clear it only when every manager rejects a
 * chain.
 */
package com.nordedex.geneious.security;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

    /**
     * Kept in insertion order, so the JRE default manager is tried first and the custom
     * certificate manager last.
     */
    private final List<X509TrustManager> trustManagers;

    private CustomTrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The first manager that accepts the chain ends the check. Each rejection is logged only
        // at fine level and does not stop the loop.
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
            	Logs.fine(e.getMessage());
            }
        }

        // Reached only when every manager rejected the chain, or when the list is empty, in which
        // case everything is rejected. The accumulated loader diagnostics are written out here.
        Logs.warning(log.toString());
        
        // Clearing the buffer means the next failure reports only the diagnostics appended after
        // this one.
        log.setLength(0);
        throw new CertificateException("None of the TrustManagers trust this client certificate chain, please contact support");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
            	Logs.fine(e.getMessage());
            }
        }
        
        Logs.warning(log.toString());

        log.setLength(0);
        throw new CertificateException("None of the TrustManagers trust this server certificate chain, please contact support");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers from all managers are concatenated in order, and duplicates are kept.
        List<X509Certificate> certs = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            if (trustManager != null) {
                certs.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
            }
        }
        return certs.toArray(new X509Certificate[0]);
    }

    private static X509TrustManager getDefaultTrustManager() {
        // With a null KeyStore, TrustManagerFactory.init falls back to the JRE's default trust
        // store.
        return createTrustManager((KeyStore)null);
    }

    private static X509TrustManager getKeychainTrustManager() {
        // Reads the macOS Keychain through the Apple provider. The result is null if the store is
        // unavailable or empty.
        return loadKeyStoreTrustManager("KeychainStore", "Apple");
    }

    private static List<X509TrustManager> getWindowsTrustManagers() {
        // Reads both the Windows personal (MY) and ROOT stores. Either entry may be null, and the
        // constructor discards it later.
        return Arrays.asList(loadKeyStoreTrustManager("Windows-MY", "SunMSCAPI"), loadKeyStoreTrustManager("Windows-ROOT", "SunMSCAPI"));
    }

    private static X509TrustManager getLinuxTrustManager() {
        /////////////////////////////////////////////////////
        ////////// Loading of common cert stores ////////////

        String[] trustStorePaths = new String[] {
                // Paths most commonly used on Linux for a cacerts trust store
                "/etc/pki/java/cacerts",
                "/etc/ssl/certs/java/cacerts",
        };

        KeyStore trustStore = null;
        
        // Paths are tried in order, and the first one that loads successfully wins. A failed load
        // resets trustStore to null, so the next path is tried.
        for (String path : trustStorePaths) {
            FileInputStream is = null;
            try {
                File certFile = new File(path);
                if (certFile.isFile()) {
                    is = new FileInputStream(path);
                    trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(is, null);
                    // The stream is cleared after closing so the finally block has nothing left to
                    // close. On an exception it is still open, and attemptClose closes it.
                    is.close();
                    is = null;
                }
            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            	Logs.warning("Failed to load Linux cert store from " + path + "\n" + 
                        StringUtilities.formatStackTrace(e));
                trustStore = null;
            } finally {
                GeneralUtilities.attemptClose(is);
            }

            if (trustStore != null) {
                break;
            }
        }
        
        // When neither path yields a store, createTrustManager receives null and falls back to the
        // JRE default store, duplicating the first manager.
        if(trustStore == null) {
        	log.append(System.currentTimeMillis()).append(":No trust stores found");
        }
        
        return createTrustManager(trustStore);
    }

    private static String getCustomCertificatesPreference() {
        return UserEditablePreferences.getStringSettingIfNotPresent(CUSTOM_CERTIFICATES_PREFERENCE, "");
    }

    @Nonnull
    private static List<String> readCertificates(String input) {
        // Precedence: a regular file ending in .cer, then a directory, and otherwise the
        // preference value itself is treated as certificate text.
        File fOrD = new File(input);
        try {
            if(fOrD.isFile() && fOrD.getName().endsWith(".cer")) {
                return Collections.singletonList(Files.readString(fOrD.toPath()));
            }

            if(fOrD.isDirectory()) {
                // Lists only the directory's direct entries, not subdirectories, and keeps regular
                // files whose names end in .cer. Each file's full text becomes one list entry.
                DirectoryStream<Path> paths = Files.newDirectoryStream(fOrD.toPath(), path -> path.toFile().isFile() && path.toFile().getName().endsWith(".cer"));
                List<String> certs = new ArrayList<String>();
                for (Path path : paths) {
                    certs.add(Files.readString(path));
                }
                return certs;
            }
            
            // Otherwise treat the value as certificate text
            String pemString = input.replace(' ', '\n');
            // The replacement above also splits BEGIN/END CERTIFICATE markers, so restore them
            pemString = pemString.replace("BEGIN\nCERTIFICATE", "BEGIN CERTIFICATE");
            pemString = pemString.replace("END\nCERTIFICATE", "END CERTIFICATE");
            // For example, "-----BEGIN CERTIFICATE----- AAA BBB -----END CERTIFICATE-----" becomes
            // the two markers and the lines AAA and BBB, each on its own line, which is the
            // line-based PEM layout.
            return Collections.singletonList(pemString);
        } catch (IOException e) {
        	Logs.severe("Failed to load custom cert(s) from preferences with reason: " + e.getMessage());
        	
        	log.append(System.currentTimeMillis()).append(":Error parsing or loading a cert from preferences\n")
				.append(e.getMessage()).append(Arrays.toString(e.getStackTrace()));
		
			// A read failure yields an empty list, which createKeyStore treats as having no custom
			// certificates.
			return List.of();
        }
    }

    private static List<X509TrustManager> getOsTrustManagers() {
        // The first matching platform wins. An unrecognised OS contributes no managers, so only
        // the default and custom ones remain.
        if (SystemUtilities.isLinux()) {
            return Collections.singletonList(getLinuxTrustManager());
        } else if (SystemUtilities.isMac()) {
            return Collections.singletonList(getKeychainTrustManager());
        } else if (SystemUtilities.isWindows()) {
            return getWindowsTrustManagers();
        } else {
            return Collections.emptyList();
        }

    }
    
    private static X509TrustManager getCustomTrustManager() {
        KeyStore trustStore = createKeyStore(getCustomCertificatesPreference());
        
        // Null means no usable custom certificates. The constructor filters it out.
        return trustStore != null ? createTrustManager(trustStore) : null;
    }

    private static KeyStore createKeyStore(String preferenceValue) {
        List<String> certValuesFromPreference = readCertificates(preferenceValue);
        if(certValuesFromPreference.isEmpty()) {
            return null;
        }

        KeyStore store;
        try {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty in-memory store for the certificates to be added to.
            store.load(null);

            for (String certValueFromPreference : certValuesFromPreference) {
                ByteArrayInputStream is = new ByteArrayInputStream(certValueFromPreference.getBytes(StandardCharsets.UTF_8));
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // One input string may hold several certificates, and all of them are added.
                Collection<X509Certificate> certs = (Collection<X509Certificate>)cf.generateCertificates(is);
                if (certs.isEmpty()) {
                    continue;
                }

                for (X509Certificate cert : certs) {
                    // A random UUID alias keeps entries from different files or blocks from
                    // overwriting each other.
                    String certAliasName = "Cert-" + UUID.randomUUID();
                    try {
                        store.setCertificateEntry(certAliasName, cert);
                    } catch (KeyStoreException e) {
                        log.append(System.currentTimeMillis()).append(":Error parsing or loading a cert from preferences\n").append(e.getMessage()).append(Arrays.toString(e.getStackTrace()));
                        e.printStackTrace();
                    }
                }
            }

            // A store that ends up with no entries returns null rather than a manager that trusts
            // nothing.
            if(store.size() == 0) {
                return null;
            }

            return store;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Logs.warning("Failed to load certs from preferences\n" + StringUtilities.formatStackTrace(e));
            return null;
        }
    }

    
    private static X509TrustManager loadKeyStoreTrustManager(String keystore, String provider) {
        try {
            KeyStore ks;
            if (provider == null) {
                ks = KeyStore.getInstance(keystore);
            } else {
                ks = KeyStore.getInstance(keystore, provider);
            }
            ks.load(null);

            // Empty platform stores are skipped and produce null instead of a manager.
            if (ks.size() > 0) {
            	Logs.info("Loading Keystore type=" + keystore + " provider=" + provider);
                return createTrustManager(ks);
            } else {
            	Logs.info("Not loading the keystore because no keys in Keystore type=" + keystore + " provider=" + provider);
            	return null;
            }
        } catch (KeyStoreException | NoSuchProviderException | CertificateException | NoSuchAlgorithmException | IOException e) {
        	Logs.warning("Error loading Keystore type=" + keystore + " provider=" + provider, e.getMessage());
            return null;
        }
    }

	/**
	 * Builds a factory with the platform default algorithm, initialises it with the store, and
	 * returns the first X509TrustManager it produces. Failures return null, with details kept in
	 * the shared log.
	 */
	private static X509TrustManager createTrustManager(KeyStore store) {
        TrustManagerFactory trustFact;
        
		try {
			trustFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			log.append(System.currentTimeMillis()).append(":Error initializing trust manager factory, can usually be ignored provided some vital cases succeeded\n")
				.append(e.getMessage()).append(Arrays.toString(e.getStackTrace()));
			
			return null;
		}
		log.append(System.currentTimeMillis()).append(":Successfully initialized trust manager factory\n");

        try {
			trustFact.init(store);
		} catch (KeyStoreException e) {
			log.append(System.currentTimeMillis()).append(":Error loading keystore into trust manager factory, can usually be ignored provided some vital cases succeeded\n")
			.append(e.getMessage()).append(Arrays.toString(e.getStackTrace()));
		
			return null;
		}
        log.append(System.currentTimeMillis()).append(":Successfully loaded keystore into trust manager factory\n");


        X509TrustManager x509Tm = null;
        // If the factory yields no X509TrustManager, null is returned and later filtered out.
        for (javax.net.ssl.TrustManager tm : trustFact.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                x509Tm = (X509TrustManager) tm;
                break;
            }
        }

        return x509Tm;
    }


    private static final String CUSTOM_CERTIFICATES_PREFERENCE = "SSL.CustomTrustedCertificates";
    
    /**
     * Shared by all the static loaders and by both check methods. It grows until a check fails and
     * clears it.
     */
    private static StringBuilder log = new StringBuilder();

    public static void install() {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        // Load default custom trust store (the jre cacert file) first
        trustManagers.add(CustomTrustManager.getDefaultTrustManager());

        // Add the OS trust stores unless the preference disables them
        boolean usePlatformKeystore = UserEditablePreferences.getBooleanSettingIfNotPresent("SSL.useOsKeystore", true);
        if (usePlatformKeystore) {
            trustManagers.addAll(CustomTrustManager.getOsTrustManagers());
        }

        // Add custom certs from preferences
        trustManagers.add(CustomTrustManager.getCustomTrustManager());

        X509TrustManager customTrustManager = new CustomTrustManager(trustManagers);

        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave those choices to the installed
            // provider defaults. Only the trust decision is replaced.
            tls.init(null, new TrustManager[]{ customTrustManager },null);
            // Both defaults are set, so HttpsURLConnection and code that uses
            // SSLContext.getDefault go through the composite manager. If creation fails, the
            // previous defaults stay in place and only a warning is logged.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            SSLContext.setDefault(tls);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Logs.warning("Failed to set custom trust-store " + e.getMessage());
        }
    }
}
