/*
 * Rebuilds the offline sync configuration from the keychain and a selection of excluded accounts
 * and partly chosen folders, and checks the result against the per-account folder lists already
 * held in scope. apply first validates the selection, then walks each keychain account and keeps
 * the folders the selection allows. Each kept folder set must equal the scope entry for that
 * account, and no scope entry may be left over. With manual true, days, the size limit and the
 * file flag come from scope and the revision goes up by one; otherwise previous must hold the same
 * selection and supplies those settings.
 */
package cz.brivadex.mmailer.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineSelection {
    static JSONObject apply(JSONObject scope, JSONObject previous, JSONArray keychain, boolean manual) throws Exception {
        long revision = previous.optLong("selectionRevision");
        // The selection revision must match between scope and previous, so a selection built
        // against another revision is refused under selection_changed.
        OfflineEngine.need(scope.optLong("selectionRevision") == revision, "selection_changed");
        JSONObject selection = scope.getJSONObject("selection");
        Set<String> excluded = ids(selection.getJSONArray("excluded"));
        Map<String, Set<String>> partial = new HashMap<>();
        for (JSONObject item : OfflineEngine.array(selection, "partial")) {
            String account = OfflineEngine.id(item, "account");
            Set<String> folders = ids(item.getJSONArray("folders"));
            // A partial entry needs at least one folder, must not name an excluded account, and
            // may appear only once per account; a non-null result from put marks a duplicate.
            OfflineEngine.need(!folders.isEmpty() && !excluded.contains(account) && partial.put(account, folders) == null, "selection_changed");
        }
        if (!manual) {
            // Outside a manual change the selection itself must be unchanged, compared by its
            // serialized JSON text.
            OfflineEngine.need(previous.getJSONObject("selection").toString().equals(selection.toString()), "selection_changed");
        }

        Set<String> accounts = new HashSet<>();
        JSONArray synchronizedAccounts = new JSONArray();
        JSONArray scopes = new JSONArray();
        JSONObject currentScope = manual ? scope : previous;
        long days = currentScope.optLong("days");
        long maximum = currentScope.optLong("maxBytes");
        // Missing values read as 0 through optLong and pass; days above 365000 or any negative
        // value fail.
        OfflineEngine.need(days >= 0 && days <= 365000 && maximum >= 0, "invalid_scope");
        Map<String, Set<String>> scopeFolders = new HashMap<>();
        for (JSONObject item : OfflineEngine.array(scope, "scopes")) {
            OfflineEngine.need(scopeFolders.put(OfflineEngine.id(item, "account"), ids(item.getJSONArray("folders"))) == null, "selection_changed");
        }
        for (int a = 0; a < keychain.length(); a++) {
            JSONObject account = OfflineEngine.copy(keychain.getJSONObject(a));
            String id = OfflineEngine.id(account, "id");
            // Account ids must be unique across the whole keychain, and write must be a JSON
            // boolean; both are checked even for excluded accounts.
            OfflineEngine.need(accounts.add(id) && account.get("write") instanceof Boolean, "invalid_scope");
            if (excluded.contains(id)) {
                continue;
            }
            JSONArray rememberedFolders = new JSONArray();
            JSONArray folderIds = new JSONArray();
            Set<String> seenFolders = new HashSet<>();
            for (JSONObject folder : OfflineEngine.array(account, "folders")) {
                String folderId = OfflineEngine.id(folder, "id");
                OfflineEngine.need(seenFolders.add(folderId), "invalid_scope");
                // An account with no partial entry keeps every folder; with partial {a: [inbox]},
                // account a keeps only inbox.
                if (!partial.containsKey(id) || partial.get(id).contains(folderId)) {
                    rememberedFolders.put(folder);
                    folderIds.put(folderId);
                }
            }
            // An account left with no folders is dropped from both outputs and so must have no
            // scope entry.
            if (folderIds.length() == 0) {
                continue;
            }
            // remove both compares and consumes the scope entry, so the emptiness check after the
            // loop catches scope accounts that produced no folders here.
            OfflineEngine.need(ids(folderIds).equals(scopeFolders.remove(id)), "selection_changed");
            long attachment = account.optLong("max_attachment_bytes");
            // Limits outside 1 MiB to 100 MiB, including a missing value read as 0, become 25 MiB;
            // for example 500000 is replaced by 26214400.
            if (attachment < 1024 * 1024 || attachment > 100 * 1024 * 1024) {
                account.put("max_attachment_bytes", 25 * 1024 * 1024);
            }
            synchronizedAccounts.put(account.put("folders", rememberedFolders));
            scopes.put(OfflineEngine.obj("account", id, "folders", folderIds, "days", days));
        }
        OfflineEngine.need(scopeFolders.isEmpty(), "selection_changed");
        return OfflineEngine.obj(
                "accounts", synchronizedAccounts,
                "scopes", scopes,
                "files", currentScope.optBoolean("files"),
                "days", days,
                "maxBytes", maximum,
                "selection", selection,
                "selectionRevision", revision + (manual ? 1 : 0));
    }

    static Set<String> ids(JSONArray values) throws Exception {
        Set<String> result = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            String value = values.getString(i);
            // Each id must be a JSON string of 1 to 256 letters, digits, underscores or hyphens,
            // and none may repeat; a non-string fails the instanceof test.
            OfflineEngine.need(values.get(i) instanceof String && value.matches("[a-zA-Z0-9_-]{1,256}") && result.add(value), "selection_changed");
        }
        return result;
    }
}
