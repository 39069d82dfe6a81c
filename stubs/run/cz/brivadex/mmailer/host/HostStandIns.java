/*
 * Stand-ins for the device's hosts, installed by the start example and the tests as the device
 * would have them: the Android Keystore (a JCA provider named AndroidKeyStore with a KeyStore and
 * an AES KeyGenerator honouring KeyGenParameterSpec, keys kept for the life of the process),
 * Google Play services (GoogleApiAvailabilityLight answers SUCCESS) and the WebView class loader
 * that androidx.webkit asks for the glue (see org.chromium.support_lib_glue). install also starts
 * the content providers that the manifest declares (Firebase's and WorkManager's initialisation,
 * the FileProviders), as the device does when the app starts; Robolectric leaves that out. The
 * active network is given validated Internet access, as a working connection has on the device.
 * The installed app is signed with the update test key (stubs/update-signing.p12), and the
 * package manager reads an archive's signers from its JAR signature, as the device does;
 * Robolectric's own parser gives none. The shadows are named in
 * src/test/resources/robolectric.properties.
 */
package cz.brivadex.mmailer.host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.security.keystore.KeyGenParameterSpec;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HostStandIns {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private HostStandIns() {}

    /**
     * Runs the main looper until the WebView has a page: the app picks its first page (the
     * mailbox or the offline shell) on its offline worker thread, as on the device.
     */
    public static void awaitPage(WebView web) throws InterruptedException {
        for (int i = 0; i < 500 && org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Registers the keystore provider (again, for the current Android class loader). */
    public static void install() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each run is a new app process, so the app's process-wide state starts afresh: its own,
        // and WorkManager's, which the manifest's startup provider below initialises again.
        String[][] singletons = {{MailState.class.getName(), "instance"}, {"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}};
        for (String[] singleton : singletons) {
            java.lang.reflect.Field state = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            state.setAccessible(true);
            state.set(null, null);
        }
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo info : providers) {
            ContentProvider provider = Class.forName(info.name).asSubclass(ContentProvider.class).getDeclaredConstructor().newInstance();
            provider.attachInfo(context, info);
            ShadowContentResolver.registerProviderInternal(info.authority, provider);
        }
        // The device's network: connected, with Internet access that the system has validated.
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        org.robolectric.Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
        // The installed app's signer: the update test key.
        KeyStore signing = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/update-signing.p12")) {
            signing.load(input, "changeit".toCharArray());
        }
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = signingInfo(new Signature[] {new Signature(signing.getCertificate("update").getEncoded())});
        Security.removeProvider("AndroidKeyStore");
        Provider provider = new Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {};
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", Generator.class.getName());
        Security.addProvider(provider);
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }

    /** Makes an AES key for the alias of a KeyGenParameterSpec and keeps it in the store. */
    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** Play services: present and current. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowPlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        org.robolectric.Shadows.shadowOf(info).setSignatures(signers);
        return info;
    }

    /** The package manager reads an archive's signers from its JAR signature, as the device does. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            int signing = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
            // A device parses the file each time; Robolectric's parser keeps what it once read
            // under a path, so it reads a fresh copy of the archive.
            PackageInfo info;
            File copy = null;
            try {
                copy = File.createTempFile("archive", ".apk");
                Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                info = super.getPackageArchiveInfo(copy.getPath(), flags & ~signing);
            } catch (IOException e) {
                return null;
            } finally {
                if (copy != null) copy.delete();
            }
            if (info == null || (flags & signing) == 0) return info;
            // Every entry outside META-INF must be signed by the same signers, and reading it
            // checks its digest; an unsigned or tampered archive does not parse, as on the device.
            CodeSigner[] signers = null;
            try (JarFile jar = new JarFile(path, true)) {
                byte[] buffer = new byte[8192];
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        while (in.read(buffer) >= 0) {}
                    }
                    if (entry.getCodeSigners() == null || (signers != null && !Arrays.equals(signers, entry.getCodeSigners()))) return null;
                    signers = entry.getCodeSigners();
                }
                if (signers == null) return null;
                Signature[] signatures = new Signature[signers.length];
                for (int i = 0; i < signers.length; i++)
                    signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
                info.signingInfo = signingInfo(signatures);
                return info;
            } catch (IOException | SecurityException | java.security.cert.CertificateEncodingException e) {
                return null;
            }
        }
    }

    /** The WebView class loader, where androidx.webkit looks up the glue. */
    @Implements(WebView.class)
    public static class ShadowGlueWebView extends ShadowWebView {
        @Implementation
        protected static ClassLoader getWebViewClassLoader() {
            return SupportLibReflectionUtil.class.getClassLoader();
        }
    }
}
