// Part of the Cloud Functions stand-in (see FirebaseFunctions): the server side of the app's
// callables, worked out from what their callers send and expect back, kept on this machine.
//   sendVerificationCodeToEmail {deviceToken, email}  -> e-mails a 6-digit code for this device
//   verifyVerificationCode {deviceToken, verification_code} -> a custom sign-in token (String);
//       one user id per e-mail address, so a new install signing in again finds its data
//   getServerUSN                                       -> the user's current update sequence number
//   handleUSN {doc_url, is_delete?}                    -> next USN, written into the document at
//       doc_url (with is_delete when deleting)
//   createVaultRecoveryKey {deviceToken, partial_password} -> keeps the vault recovery key
//   sendVaultRecoveryEmail {deviceToken}               -> e-mails the kept vault recovery key
//   sendAlbumRecoveryKeyToEmail                        -> e-mails a one-time album recovery key
//   verifyAlbumRecoveryKey {album_verification_code}   -> true, or INVALID_ARGUMENT
// "E-mail" is appended to <store>/mail/<address>.txt, the outbox a tester reads.
package com.google.firebase.functions;

import com.google.firebase.StandInStore;
import com.google.firebase.firestore.StandInDocuments;

import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class StandInServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInServer() { }

    /**
     * Any other exception thrown here, such as a file or JSON error, reaches the caller's task as
     * it is, whereas the Functions SDK reports server failures as a FirebaseFunctionsException
     * with code INTERNAL.
     */
    static Object handle(String name, Object data, String uid) throws Exception {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        synchronized (StandInStore.LOCK) {
            switch (name) {
                case "sendVerificationCodeToEmail":
                    return sendVerificationCode(text(args, "deviceToken"), text(args, "email"));
                case "verifyVerificationCode":
                    return verifyVerificationCode(text(args, "deviceToken"), text(args, "verification_code"));
                case "getServerUSN":
                    return currentUsn(signedIn(uid));
                case "handleUSN":
                    return handleUsn(signedIn(uid), text(args, "doc_url"), Boolean.TRUE.equals(args.get("is_delete")));
                case "createVaultRecoveryKey":
                    return createVaultRecoveryKey(signedIn(uid), text(args, "partial_password"));
                case "sendVaultRecoveryEmail":
                    return sendVaultRecoveryEmail(signedIn(uid));
                case "sendAlbumRecoveryKeyToEmail":
                    return sendAlbumRecoveryKey(signedIn(uid));
                case "verifyAlbumRecoveryKey":
                    return verifyAlbumRecoveryKey(signedIn(uid), text(args, "album_verification_code"));
                default:
                    throw new FirebaseFunctionsException("No such function: " + name,
                            FirebaseFunctionsException.Code.NOT_FOUND);
            }
        }
    }

    private static String text(Map<?, ?> args, String key) throws FirebaseFunctionsException {
        Object value = args.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new FirebaseFunctionsException("Missing argument: " + key,
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        return (String) value;
    }

    private static String signedIn(String uid) throws FirebaseFunctionsException {
        if (uid == null) {
            throw new FirebaseFunctionsException("The caller is not signed in.",
                    FirebaseFunctionsException.Code.UNAUTHENTICATED);
        }
        return uid;
    }

    private static File serverFile(String folder, String name) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest(name.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return new File(StandInStore.root("server/" + folder), hex + ".json");
    }

    private static JSONObject readJson(File file) throws Exception {
        return file.isFile() ? new JSONObject(StandInStore.readText(file)) : null;
    }

    private static void mail(String address, String text) throws Exception {
        File outbox = new File(StandInStore.root("mail"), address.replace('/', '_') + ".txt");
        StandInStore.appendText(outbox, new Date() + "\n" + text + "\n\n");
    }

    private static String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    private static String emailOf(String uid) throws Exception {
        JSONObject account = readJson(serverFile("users", uid));
        if (account == null) {
            throw new FirebaseFunctionsException("Unknown user.", FirebaseFunctionsException.Code.NOT_FOUND);
        }
        return account.getString("email");
    }

    private static Object sendVerificationCode(String deviceToken, String email) throws Exception {
        String code = digits(6);
        StandInStore.writeText(serverFile("verification", deviceToken),
                new JSONObject().put("email", email).put("code", code).toString());
        mail(email, "Your PhotoGuard verification code: " + code);
        return null;
    }

    private static Object verifyVerificationCode(String deviceToken, String code) throws Exception {
        File pendingFile = serverFile("verification", deviceToken);
        JSONObject pending = readJson(pendingFile);
        if (pending == null) {
            throw new FirebaseFunctionsException("No verification code was sent to this device.",
                    FirebaseFunctionsException.Code.FAILED_PRECONDITION);
        }
        if (!pending.getString("code").equals(code.trim())) {
            throw new FirebaseFunctionsException("The verification code is incorrect.",
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        pendingFile.delete();
        String email = pending.getString("email").trim().toLowerCase();
        File accountFile = serverFile("accounts", email);
        JSONObject account = readJson(accountFile);
        if (account == null) {
            String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            account = new JSONObject().put("uid", uid).put("email", email);
            StandInStore.writeText(accountFile, account.toString());
            StandInStore.writeText(serverFile("users", uid), account.toString());
        }
        String token = UUID.randomUUID().toString();
        StandInStore.writeText(new File(StandInStore.root("server/tokens"), token), account.toString());
        return token;
    }

    private static long currentUsn(String uid) throws Exception {
        Map<String, Object> user = StandInDocuments.read("users/" + uid);
        Object usn = user == null ? null : user.get("USN");
        return usn == null ? 0L : ((Number) usn).longValue();
    }

    private static Object handleUsn(String uid, String docUrl, boolean isDelete) throws Exception {
        String path = docUrl;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.startsWith("users/" + uid + "/")) {
            throw new FirebaseFunctionsException("The document belongs to another user.",
                    FirebaseFunctionsException.Code.PERMISSION_DENIED);
        }
        long usn = currentUsn(uid) + 1;
        Map<String, Object> user = StandInDocuments.read("users/" + uid);
        if (user == null) {
            user = new HashMap<>();
        }
        user.put("USN", usn);
        StandInDocuments.write("users/" + uid, user);

        Map<String, Object> document = StandInDocuments.read(path);
        if (document == null) {
            document = new HashMap<>();
        }
        document.put("USN", usn);
        if (isDelete) {
            document.put("is_delete", true);
        } else {
            document.remove("is_delete");
        }
        StandInDocuments.write(path, document);
        return usn;
    }

    private static Object createVaultRecoveryKey(String uid, String partialPassword) throws Exception {
        StandInStore.writeText(serverFile("vault_recovery", uid),
                new JSONObject().put("partial_password", partialPassword).toString());
        return null;
    }

    private static Object sendVaultRecoveryEmail(String uid) throws Exception {
        JSONObject recovery = readJson(serverFile("vault_recovery", uid));
        if (recovery == null) {
            throw new FirebaseFunctionsException("Vault recovery is not set up for this account.",
                    FirebaseFunctionsException.Code.NOT_FOUND);
        }
        mail(emailOf(uid), "Your PhotoGuard vault recovery key: " + recovery.getString("partial_password"));
        return null;
    }

    private static Object sendAlbumRecoveryKey(String uid) throws Exception {
        String code = digits(4);
        StandInStore.writeText(serverFile("album_recovery", uid), new JSONObject().put("code", code).toString());
        mail(emailOf(uid), "Your PhotoGuard album recovery key: " + code);
        return null;
    }

    private static Object verifyAlbumRecoveryKey(String uid, String code) throws Exception {
        File file = serverFile("album_recovery", uid);
        JSONObject recovery = readJson(file);
        if (recovery == null || !recovery.getString("code").equalsIgnoreCase(code.trim())) {
            throw new FirebaseFunctionsException("The recovery key is incorrect.",
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        file.delete();
        return true;
    }
}
