/*
 * Release signer for the offline shell, a project tool kept with the stand-ins: signs the four
 * shell files of a folder as a release.json envelope that SignedShell verifies, with the project's
 * private key stubs/MMailer-UI.key.pem (its public half ships as assets/posta-offline/MMailer-UI.spki).
 * The stub server uses it for its newer release. Signing the shipped bundle again:
 * mvn -q test-compile exec:java -Dexec.mainClass=cz.brivadex.mmailer.host.SignRelease -Dexec.args="src/main/assets/posta-offline 2026121502"
 */
package cz.brivadex.mmailer.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignRelease {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        Map<String, byte[]> files = new java.util.HashMap<>();
        for (String name : SignedShell.NAMES) files.put(name, Files.readAllBytes(new File(folder, name).toPath()));
        Files.write(new File(folder, "release.json").toPath(), envelope(files, Long.parseLong(args[1])));
    }

    static PrivateKey key() throws Exception {
        String pem = new String(Files.readAllBytes(new File(System.getProperty("mmailer.stubs", "stubs"), "MMailer-UI.key.pem").toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** The envelope: the manifest (product, format, bridge, release, files) and its ECDSA signature, both Base64. */
    static byte[] envelope(Map<String, byte[]> files, long release) throws Exception {
        JSONArray listed = new JSONArray();
        for (String name : SignedShell.NAMES) listed.put(new JSONObject().put("name", name)
                .put("bytes", files.get(name).length).put("sha256", SignedShell.digest(files.get(name))));
        byte[] payload = new JSONObject().put("product", "SmartAdmin-MMailer").put("format", 1).put("bridge", 1)
                .put("release", release).put("files", listed).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key());
        signature.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
